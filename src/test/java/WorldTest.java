import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town and the world (GameFlow, GameMap, MemoryManager), played in order in one game: control after the
 * opening, walking, a chest, the switch, the restore point, the villager, the exit to the world map and its
 * travel, the path to the dungeon with its overview and leave, and last a new game's opening up to its battle.
 * The town is map 1 (18x22 cells, spawn at cell (8,10)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // the title's first row, Quick Start: the opening event, then event 100/3 hands control over
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance != null && GameFlow.instance.getState() == 1;
            }
        }, 300));
    }

    /** Walks the player (holding the key) until the position is within 6 px of (x, y) or it stops moving. */
    static void walkTo(final int x, final int y) throws Exception {
        for (int axis = 0; axis < 2; axis++) {
            final int a = axis;
            final int target = a == 0 ? x : y;
            int[] p = pos();
            if (Math.abs(p[a] - target) <= 6) {
                continue;
            }
            int key = a == 0 ? (target > p[0] ? Emulator.RIGHT : Emulator.LEFT)
                    : (target > p[1] ? Emulator.DOWN : Emulator.UP);
            GloftNNJA.game.keyPressed(key);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    return Math.abs(pos()[a] - target) <= 6;
                }
            }, 300);
            GloftNNJA.game.keyReleased(key);
            Emulator.ticks(3);
        }
    }

    static int[] pos() {
        int[] p = new int[2];
        GameFlow.memoryManager.fetchPosition(p);
        return p;
    }

    static boolean flowState(final int s, int frames) throws Exception {
        return Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance != null && GameFlow.instance.getState() == s;
            }
        }, frames);
    }

    static boolean pressUntilState(int key, final int s) throws Exception {
        return Emulator.pressUntil(key, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.getState() == s;
            }
        }, 30);
    }

    /** Pages dialogue with fire until it is gone. */
    static void closeDialog() throws Exception {
        Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return !Game.dialog.isBusy();
            }
        }, 10);
        Emulator.ticks(5);
    }

    @Test
    public void b_quickStartReturnsControlAtTheSpawnPoint() throws Exception {
        assertEquals(3, GameFlow.instance.eventMinor);
        assertEquals(1, GameFlow.instance.getWorld());
        int[] p = pos();
        assertEquals(8 * 24 + 12, p[0]);
        assertEquals(10 * 24 + 12, p[1]);
    }

    @Test
    public void c_walkingMovesThePlayerAndTheCamera() throws Exception {
        int camX = GameMap.instance.getCameraX();
        walkTo(320, 252);
        assertEquals(320, pos()[0], 6);
        assertTrue(GameMap.instance.getCameraX() > camX);
        walkTo(-50, 252);
        assertTrue(pos()[0] >= 0 && pos()[0] < 24);
        assertEquals(0, GameMap.instance.getCameraX());
    }

    @Test
    public void d_chestGivesItsItemOnce() throws Exception {
        walkTo(300, 200);
        walkTo(300, 160);
        int before = Game.gameData.getItemCount(143);
        Emulator.press(Emulator.FIRE);
        assertEquals(before + 1, Game.gameData.getItemCount(143));
        closeDialog();
        Emulator.press(Emulator.FIRE);
        closeDialog();
        assertEquals(before + 1, Game.gameData.getItemCount(143));
    }

    @Test
    public void e_switchIsUsed() throws Exception {
        walkTo(348, 240);
        walkTo(348, 222);
        int n = GameMap.instance.findCatchTarget(pos(), new int[2]);
        assertTrue(n >= 0);
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(30);
        assertTrue(Game.gameData.isSwitchUsed(GameFlow.instance.getStage(), n));
        assertTrue(flowState(1, 100));
    }

    @Test
    public void f_restorePointRefills() throws Exception {
        walkTo(252, 370);
        walkTo(252, 396);
        Game.gameData.setGold(100);
        Emulator.press(Emulator.FIRE);
        assertEquals(100 + 9999, Game.gameData.getGold());
        closeDialog();
    }

    @Test
    public void g_villagerTalks() throws Exception {
        java.lang.reflect.Field f = GameMap.class.getDeclaredField("dynamicObjects");
        f.setAccessible(true);
        Creature v = ((Creature[]) f.get(GameMap.instance))[0];
        int[] cp = new int[2];
        for (int i = 0; i < 20 && GameMap.instance.findDynamicAt(pos()) == null; i++) {
            v.getPosition(cp);
            walkTo(cp[0], cp[1] + 16);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(3);
        assertTrue(Game.dialog.isBusy());
        closeDialog();
    }

    @Test
    public void h_exitOpensTheWorldMapThatTravels() throws Exception {
        walkTo(8 * 24 + 12, 19 * 24);
        walkTo(8 * 24 + 12, 21 * 24 + 12);
        assertTrue(flowState(6, 100));
        // left soft picks option 0, fire the second place (world 2); the way back picks the first (town)
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(flowState(1, 200));
        assertEquals(2, GameFlow.instance.getWorld());
        assertTrue(pressUntilState(Emulator.RIGHT_SOFT, 6));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        assertTrue(flowState(1, 200));
        assertEquals(1, GameFlow.instance.getWorld());
    }

    @Test
    public void i_pathLeadsToTheDungeonWithOverviewAndLeave() throws Exception {
        walkTo(2 * 24 + 12, 3 * 24 + 12);
        walkTo(2 * 24 + 12, 2 * 24 + 12);
        assertTrue(flowState(3, 100));
        assertEquals(6, GameFlow.instance.eventMinor);
        closeDialog();
        assertTrue(flowState(1, 200));
        assertEquals(10, GameFlow.instance.getWorld());
        assertTrue(pressUntilState(Emulator.RIGHT_SOFT, 8));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.ticks(5);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(flowState(1, 300));
        assertEquals(1, GameFlow.instance.getWorld());
    }

    @Test
    public void z_newGamePlaysOpeningThenTutorialBattle() throws Exception {
        // what the title's New Game row does
        Game.gameData.newGame(100);
        Game.setScene(1, true);
        assertTrue(flowState(3, 200));
        assertEquals(0, GameFlow.instance.eventMinor);
        assertEquals(1, GameFlow.instance.getWorld());
        // the first page stays until fire; the second page, then the prologue 100/1 and its battle
        Emulator.ticks(30);
        assertEquals(0, GameFlow.instance.eventMinor);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.eventMinor == 1;
            }
        }, 20));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.getState() == 2;
            }
        }, 20));
    }
}
