import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The opening events of /ev_100 as a New Game plays them through GameFlow and ScriptRunner: event 100/0 talks in
 * the dialogue window and chains to 100/1, which talks and asks GameFlow for battle 0 (the tutorial).
 * The methods run in order, each playing on from where the game is.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {


    /** From the title: sound prompt, press start, then the menu row below Quick Start (New Game). */
    static void newGame() throws Exception {
        // The game may already be running. Once it is in GameFlow, tests play on from there
        // instead of going through the title again.
        Emulator.start();
        if (Game.screens.root instanceof GameFlow) {
            return;
        }
        // Sound prompt, then two fires reach the title menu (state 4).
        assertTrue(Emulator.waitFor(TitleTest.cover("state", 2), 400));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, TitleTest.cover("state"));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // State 3 is GameFlow running event scripts.
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.screens.root instanceof GameFlow && GameFlow.instance.getState() == 3;
            }
        }, 100));
    }

    /**
     * Text of dialogue line n. copyLine returns how many chars it wrote.
     */
    static String line(int n) {
        char[] buf = new char[200];
        return new String(buf, 0, Game.dialog.copyLine(n, buf, 0));
    }

    /** White text pixels (ink colour 0) in the dialogue window rows of the screen. */
    static int inkInWindow() {
        int[] px = new int[240 * 80];
        // Rows 250 to 329, across the full 240-pixel width.
        Game.backBuffer.getRGB(px, 0, 240, 0, 250, 240, 80);
        int n = 0;
        for (int p : px) {
            // Alpha is masked off, so only pure white RGB counts.
            if ((p & 0xFFFFFF) == 0xFFFFFF) {
                n++;
            }
        }
        return n;
    }

    /** Whether node is in the screen tree below n (children and later siblings). */
    static boolean inTree(GameObject n, GameObject node) {
        // Goes down the firstChild chain, checking each node and, by recursion, its later
        // siblings.
        for (; n != null; n = n.firstChild) {
            if (n == node || inTree(n.nextSibling, node)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void test1MessageShownInTheDialogueWindow() throws Exception {
        newGame();
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // More than 20 white pixels means text has been drawn.
                return inkInWindow() > 20;
            }
        }, 60));
        assertEquals(3, GameFlow.instance.getState());
        assertTrue(Game.gameData.checkEvent(100, 0));
        assertTrue(Game.dialog.isSpeaking());
        assertEquals("What a quiet morning in town.", line(0));
        // Event 100/1 is not flagged until the first script ends.
        assertFalse(Game.gameData.checkEvent(100, 1));
    }

    @Test
    public void test2ChainedEventRunsAfterTheScript() throws Exception {
        newGame();
        int gold = Game.gameData.getGold();
        // Fire pages the dialogue until the chained event 100/1 is flagged, within at most 20
        // presses.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return Game.gameData.checkEvent(100, 1);
            }
        }, 20));
        assertEquals(3, GameFlow.instance.getState());
        assertEquals("One of them is here. Let's fight!", line(0));
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.dialog.isSpeaking();
            }
        }, 40));
        // A New Game starts with no gold.
        assertEquals(0, gold);
    }

    @Test
    public void test3BattleRequestReachesGameFlow() throws Exception {
        newGame();
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                // State 2 is the battle.
                return GameFlow.instance.getState() == 2;
            }
        }, 30));
        assertTrue(Game.gameData.checkEvent(100, 1));
        assertFalse(Game.gameData.checkEvent(100, 3));
        assertNotNull(BattleScreen.instance);
        assertTrue(BattleScreen.tutorialActive);
        // The battle screen must be attached below the root, not just created.
        assertTrue(inTree(Game.screens.root, BattleScreen.instance));
    }
}
