/*
 * Plays the title screen on one emulated game that keeps running across tests, through key
 * presses, taps and frame waits. JUnit runs the tests in name order, so each test starts where the
 * last one stopped: a_ starts the emulator, and the sound option and unlock flags set early carry
 * into later tests. Checks read the title screen's private fields by reflection through
 * cover(name), and flowState watches the game flow once play begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title screen jobs (J1-J10), played in order on one running game from its first frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    /**
     * getDeclaredField searches only the object's own runtime class, so an inherited field throws
     * NoSuchFieldException; Field.get boxes primitive fields, which is why callers cast to Integer
     * or Boolean.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Returns -1 whenever another screen is root, so it matches none of the indexes or states the
     * tests expect while the title is gone.
     */
    static int cover(String name) throws Exception {
        Object root = Game.screens.root;
        return root instanceof CoverScreen ? ((Integer) field(root, name)).intValue() : -1;
    }

    /**
     * Any reflection failure counts as "not yet", so waitFor and pressUntil keep polling through a
     * screen change instead of throwing.
     */
    static Emulator.Condition cover(final String name, final int value) {
        return new Emulator.Condition() {
            public boolean holds() {
                try {
                    return cover(name) == value;
                } catch (Exception e) {
                    return false;
                }
            }
        };
    }

    static Emulator.Condition flowState(final int value) {
        return new Emulator.Condition() {
            public boolean holds() {
                return Game.screens.root instanceof GameFlow && GameFlow.instance.getState() == value;
            }
        };
    }

    /** Moves the main-menu cursor to row (stepping over hidden rows as the player does). */
    static void selectRow(int row) throws Exception {
        // The direction comes from the current row. Hidden or locked rows make the index jump, so
        // the loop stops on the target rather than counting presses; after 10 presses without
        // reaching it the assert fails.
        int key = cover("selectedIndex") < row ? Emulator.DOWN : Emulator.UP;
        assertTrue(Emulator.pressUntil(key, cover("selectedIndex", row), 10));
    }

    /** From the map: party menu, System, Title, Yes. */
    static void backToTitle() throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 5; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // State 4 is the title menu, as b_ shows after start is pressed.
        assertTrue(Emulator.waitFor(cover("state", 4), 20));
    }

    @Test
    public void a_introThenSoundPromptYesTurnsSoundOn() throws Exception {
        // Must run first: every later test uses this game.
        Emulator.start();
        // State 1 is reached after the intro (up to 400 waits), then the sound prompt, state 2.
        assertTrue(Emulator.waitFor(cover("state", 1), 400));
        assertTrue(Emulator.waitFor(cover("state", 2), 120));
        // "No" is preselected; up picks "Yes".
        assertEquals(1, cover("selectedIndex"));
        Emulator.press(Emulator.UP);
        assertEquals(0, cover("selectedIndex"));
        // Confirming the prompt moves on to state 3 with sound on, which d_ relies on.
        Emulator.press(Emulator.FIRE);
        assertEquals(3, cover("state"));
        assertTrue(Game.gameData.isSoundOn());
    }

    @Test
    public void b_pressStartOpensMenuWithoutContinueRow() throws Exception {
        // With no save the Continue row stays hidden, so the cursor starts on row 1.
        Emulator.press(Emulator.FIRE);
        assertEquals(4, cover("state"));
        assertEquals(0, cover("phase"));
        assertFalse(((Boolean) field(Game.screens.root, "hasSaveData")).booleanValue());
        assertEquals(1, cover("selectedIndex"));
    }

    @Test
    public void c_menuCursorSkipsLockedRowAndStopsAtEnds() throws Exception {
        // Row 0 is hidden, so UP from row 1 stays put.
        Emulator.press(Emulator.UP);
        assertEquals(1, cover("selectedIndex"));
        Emulator.press(Emulator.DOWN);
        // Two presses go 1, 2, 4, stepping over locked row 3.
        Emulator.press(Emulator.DOWN);
        assertEquals(4, cover("selectedIndex"));
        for (int i = 0; i < 6; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Three of the six presses reach row 7; the rest stop at the end, since chapter row 8 only
        // appears after i_ unlocks it.
        assertEquals(7, cover("selectedIndex"));
        selectRow(2);
        Emulator.press(Emulator.DOWN);
        assertEquals(4, cover("selectedIndex"));
    }

    @Test
    public void d_soundRowTogglesOption() throws Exception {
        selectRow(4);
        // Each FIRE flips the option without leaving the menu; the second press turns sound back
        // on so later tests start as before.
        Emulator.press(Emulator.FIRE);
        assertFalse(Game.gameData.isSoundOn());
        assertEquals(0, cover("phase"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Game.gameData.isSoundOn());
    }

    @Test
    public void da_tapOnARowSelectsItAndOpensItAfterTheBlink() throws Exception {
        Layout ui = Game.gameData.getLayout();
        // Without a save the rows start 20 px higher; Help is the fourth visible row (row 3 is locked).
        int x = ui.getX(123, 1) + Game.uiSprite.getWidth(4) / 2;
        int y = ui.getY(123, 1) - 20 + 4 * 26 + Game.uiSprite.getHeight(4) / 2 + 30;
        // The tap lands mid-row on Help; selectedIndex updates at once, and the help page (phase
        // 2) opens only after the blink.
        Emulator.tap(x, y);
        assertEquals(5, cover("selectedIndex"));
        assertTrue(Emulator.waitFor(cover("phase", 2), 60));
        Emulator.tap(210, 380);
        assertTrue(Emulator.waitFor(cover("phase", 0), 60));
    }

    /**
     * A tap whose zone asks for a delay (touch state 2 packed in its region) fires 40 controller updates later on
     * the zone that queued it: here action 28 sets the title's save slot to the tapped child, 1. Every frame runs
     * the status bar's controller too, which counts the delay down as well. The loop is paused meanwhile.
     */
    @Test
    public void db_delayedTapActionReadsTheZoneThatQueuedIt() throws Exception {
        // Pausing and sleeping stops the frame loop, so only the explicit update calls below
        // advance the delay.
        Game.paused = true;
        Thread.sleep(300);
        CoverScreen title = (CoverScreen) Game.screens.root;
        int slot = cover("saveSlot");
        try {
            Controller c = new Controller(title);
            int zone = c.addImageButton(1, 5, 3, 28, 28, 28, 0, 2);
            c.fillRow(1, zone, 2, 0, 100, 50, 50, 0, 60, 0);
            Controller.touchReleased(80, 120);
            c.update();
            // The first update plus 20 loops gives 21 updates of this controller and 20 of the
            // status bar, 41 countdown steps in all, one past the 40-step delay.
            for (int i = 0; i < 20; i++) {
                c.update();
                Game.statusBar.controller.update();
            }
            assertEquals(1, cover("saveSlot"));
        } finally {
            // Runs even after a failed assert, so static touch state, the slot and the running
            // loop are restored for later tests.
            Controller.reset();
            title.setSlot(slot);
            Game.paused = false;
        }
    }

    @Test
    public void e_helpTabsWrapAndPagesStopAtEnds() throws Exception {
        selectRow(5);
        Emulator.press(Emulator.FIRE);
        assertEquals(2, cover("phase"));
        // Nine presses stop at 6, the last entry of the first tab.
        for (int i = 0; i < 9; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(6, cover("subCursor"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, cover("subPage"));
        assertEquals(0, cover("subCursor"));
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        // Three presses stop at 1, the second tab's last entry.
        assertEquals(1, cover("subCursor"));
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        // Two presses from tab 1 go to 0 and then wrap to 4.
        assertEquals(4, cover("subPage"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, cover("subPage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, cover("phase"));
    }

    @Test
    public void f_aboutShowsJadVersionAndPagesWrap() throws Exception {
        selectRow(6);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, cover("phase"));
        assertEquals(0, cover("aboutPage"));
        // Two frames let the page write its text into textBuffer before it is read.
        Emulator.ticks(2);
        String version = GloftNNJA.midlet.getAppProperty("MIDlet-Version");
        assertTrue(new String((char[]) field(Game.screens.root, "textBuffer")).indexOf(version) > 0);
        // LEFT on page 0 wraps to page 6, and RIGHT wraps back.
        Emulator.press(Emulator.LEFT);
        assertEquals(6, cover("aboutPage"));
        Emulator.press(Emulator.RIGHT);
        assertEquals(0, cover("aboutPage"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, cover("phase"));
    }

    @Test
    public void g_exitPromptNoReturnsToMenu() throws Exception {
        selectRow(7);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, cover("phase"));
        // The prompt's choice starts at 1; FIRE takes it as No, so the game keeps running. z_
        // presses UP first to pick Yes.
        assertEquals(1, cover("saveSlot"));
        Emulator.press(Emulator.FIRE);
        assertEquals(0, cover("phase"));
        assertTrue(Game.running);
    }

    @Test
    public void h_quickStartSkipsTheOpening() throws Exception {
        selectRow(1);
        Emulator.press(Emulator.FIRE);
        // Flow state 3 is the opening event; FIRE pages it until state 1, field control.
        assertTrue(Emulator.waitFor(flowState(3), 20));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, flowState(1), 80));
        assertEquals(100, Game.gameData.getMapId());
        assertTrue(Game.gameData.checkEvent(100, 38));
        assertTrue(Game.gameData.checkEvent(100, 2));
        // Reading the skip flag back as false shows it is cleared once used.
        assertFalse(CoverScreen.skipIntro);
        backToTitle();
    }

    /**
     * Ten taps on the top-right corner add the chapter select; the last chapter's closing event (cell 8,8 of the
     * town) asks to save: yes opens the slot list, and after the save the title comes back.
     */
    @Test
    public void i_endOfTheStoryAsksToSaveThenReturnsToTheTitle() throws Exception {
        // Ten taps on the top-right corner set the unlock flag, which adds row 8.
        for (int i = 0; i < 10; i++) {
            Emulator.tap(220, 10);
        }
        assertTrue(CoverScreen.cheatUnlocked);
        selectRow(8);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, cover("state"));
        for (int i = 0; i < 7; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, flowState(1), 80));
        assertEquals(107, Game.gameData.getMapId());
        // 204 = 8 * 24 + 12, the centre of cell (8,8), where the closing event sits.
        Emulator.walkTo(204, 204);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, flowState(5), 40));
        Object dialog = field(GameFlow.instance, "dialog");
        assertEquals(8, ((Integer) field(dialog, "phase")).intValue());
        assertEquals(8, ((Integer) field(dialog, "state")).intValue());
        // Yes moves the dialog to the slot list (phase 1); a second FIRE saves to slot 0 (phase
        // 6).
        Emulator.press(Emulator.FIRE);
        assertEquals(1, ((Integer) field(dialog, "phase")).intValue());
        Emulator.press(Emulator.FIRE);
        assertEquals(6, ((Integer) field(dialog, "phase")).intValue());
        assertTrue(Game.isValidSave(BattleScreen.loadSaveFile("SaveData", 0)));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(cover("state", 4), 60));
    }

    @Test
    public void z_exitSavesTheSoundOptionAndEndsTheMidlet() throws Exception {
        // Sound goes off here, so the store must hold "off" when the next game state reads it.
        selectRow(4);
        Emulator.press(Emulator.FIRE);
        assertFalse(Game.gameData.isSoundOn());
        selectRow(7);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        // The frame after "Yes" ends the MIDlet, and frames stop.
        GloftNNJA.game.keyPressed(Emulator.FIRE);
        // One frame handles the queued key and ends the MIDlet.
        Emulator.ticks(1);
        assertFalse(Game.running);
        // Polls for up to 100 x 20 ms = 2 s for the loop to mark itself paused.
        for (int i = 0; i < 100 && !Game.paused; i++) {
            Thread.sleep(20);
        }
        assertTrue(Game.paused);
        // A fresh game state reads the option back from the store.
        assertFalse(new GameData().isSoundOn());
    }
}
