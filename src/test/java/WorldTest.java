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
        // Every job continues from the previous one's place and state in this one game, so the
        // name order matters.
        assertTrue(Emulator.intoTown());
    }

    static boolean pressUntilState(int key, final int s) throws Exception {
        return Emulator.pressUntil(key, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.getState() == s;
            }
        }, 30);
    }

    /**
     * Opens the world map from the field, steps right to the quest marker n (1 the main quest, 2 the side quest),
     * picks it with the left soft key and departs with fire: the quest's dungeon (world 10) comes up.
     */
    static void departToTheDungeon(int n) throws Exception {
        assertTrue(pressUntilState(Emulator.RIGHT_SOFT, 6));
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < n; i++) {
            Emulator.press(Emulator.RIGHT);
        }
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.flowState(1, 300));
        assertEquals(10, GameFlow.instance.getWorld());
    }

    /** From a quest's dungeon, the system menu's first row leaves it for the town (world 1). */
    static void returnToTown() throws Exception {
        assertTrue(pressUntilState(Emulator.RIGHT_SOFT, 8));
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.ticks(5);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.flowState(1, 300));
        assertEquals(1, GameFlow.instance.getWorld());
    }

    /** Pages dialogue with fire until it is gone. */
    static void closeDialog() throws Exception {
        // Does not assert: after 10 presses it goes on whether or not the dialogue closed; the
        // five ticks let the box close.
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
        int[] p = Emulator.playerPos();
        // Spawn cell (8,10): 8 * 24 + 12 = 204 and 10 * 24 + 12 = 252, the cell centre.
        assertEquals(8 * 24 + 12, p[0]);
        assertEquals(10 * 24 + 12, p[1]);
    }

    /** The opening's end (GameFlow.resetView) shows the villager: its sprite is not hidden (draw flag 0x8000). */
    @Test
    public void ba_villagerIsShownAfterTheOpening() throws Exception {
        java.lang.reflect.Field f = GameMap.class.getDeclaredField("dynamicObjects");
        f.setAccessible(true);
        java.lang.reflect.Field d = Creature.class.getDeclaredField("drawer");
        d.setAccessible(true);
        // The villager is entry 0, the town's one NPC event; bit 0x8000 set would hide it.
        assertEquals(0, ((Sprite) d.get(((Creature[]) f.get(GameMap.instance))[0])).getDrawFlags() & 0x8000);
    }

    @Test
    public void c_walkingMovesThePlayerAndTheCamera() throws Exception {
        int camX = GameMap.instance.getCameraX();
        // along row 12, out of the villager's reach: it could block the way
        Emulator.walkTo(8 * 24 + 12, 300);
        Emulator.walkTo(320, 300);
        assertEquals(320, Emulator.playerPos()[0], 6);
        assertTrue(GameMap.instance.getCameraX() > camX);
        Emulator.walkTo(0, 300);
        // At x 0 the player stays in the first cell (0..23) and the camera clamps at 0.
        assertTrue(Emulator.playerPos()[0] >= 0 && Emulator.playerPos()[0] < 24);
        assertEquals(0, GameMap.instance.getCameraX());
    }

    @Test
    public void d_chestGivesItsItemOnce() throws Exception {
        Emulator.walkTo(300, 200);
        // Up column 12 toward the chest at cell (12,6), pixels 288..311 x 144..167.
        Emulator.walkTo(300, 160);
        int before = Game.gameData.getItemCount(143);
        Emulator.press(Emulator.FIRE);
        assertEquals(before + 1, Game.gameData.getItemCount(143));
        closeDialog();
        // Opening the emptied chest again must not add a second item.
        Emulator.press(Emulator.FIRE);
        closeDialog();
        assertEquals(before + 1, Game.gameData.getItemCount(143));
    }

    @Test
    public void e_switchIsUsed() throws Exception {
        Emulator.walkTo(348, 240);
        // Just below the switch at cell (14,8): 14 * 24 + 12 = 348, and row 8 ends at 215.
        Emulator.walkTo(348, 222);
        // Index of the switch in reach; isSwitchUsed is keyed by it.
        int n = GameMap.instance.findCatchTarget(Emulator.playerPos(), new int[2]);
        assertTrue(n >= 0);
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(30);
        // The switch works only because event 100/3 set flag 3.
        assertTrue(Game.gameData.isSwitchUsed(GameFlow.instance.getStage(), n));
        assertTrue(Emulator.flowState(1, 100));
    }

    @Test
    public void ea_ledgeJumpsThePlayerUpAndAside() throws Exception {
        Emulator.walkTo(366, 150);
        Emulator.walkTo(366, 40);
        // The ledge at cell (15,4) moves the player 48 px left: 366 - 48 = 318, within 6 px.
        assertEquals(366 - 48, Emulator.playerPos()[0], 6);
        Emulator.walkTo(348, 222);
    }

    @Test
    public void f_restorePointRefills() throws Exception {
        Emulator.walkTo(252, 370);
        // The restore point's cell (10,16): 10 * 24 + 12 = 252, 16 * 24 + 12 = 396.
        Emulator.walkTo(252, 396);
        // HP 1 and MP 0 make the refill visible; gold is checked after to show the refill costs
        // nothing.
        Game.gameData.setGold(100);
        Game.gameData.setHp(0, 1);
        Game.gameData.setMp(0, 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(100, Game.gameData.getGold());
        assertEquals(Game.gameData.getMaxHp(0), Game.gameData.getHp(0));
        assertEquals(Game.gameData.getMaxMp(0), Game.gameData.getMp(0));
        closeDialog();
    }

    @Test
    public void g_villagerTalks() throws Exception {
        java.lang.reflect.Field f = GameMap.class.getDeclaredField("dynamicObjects");
        f.setAccessible(true);
        Creature v = ((Creature[]) f.get(GameMap.instance))[0];
        int[] cp = new int[2];
        // The villager wanders, so the target 16 px below it is renewed on each try, up to 20.
        for (int i = 0; i < 20 && GameMap.instance.findDynamicAt(Emulator.playerPos()) == null; i++) {
            v.getPosition(cp);
            Emulator.walkTo(cp[0], cp[1] + 16);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(3);
        assertTrue(Game.dialog.isBusy());
        closeDialog();
    }

    @Test
    public void h_exitOpensTheWorldMapThatTravels() throws Exception {
        // The exit is cell (8,21), y 21 * 24 + 12 = 516; the first walk goes down column 8 to row
        // 19 (456).
        Emulator.walkTo(8 * 24 + 12, 19 * 24);
        Emulator.walkTo(8 * 24 + 12, 21 * 24 + 12);
        assertTrue(Emulator.flowState(6, 100));
        // left soft picks option 0, fire the second place (world 2); the way back picks the first (town)
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.flowState(1, 200));
        assertEquals(2, GameFlow.instance.getWorld());
        assertTrue(pressUntilState(Emulator.RIGHT_SOFT, 6));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.flowState(1, 200));
        assertEquals(1, GameFlow.instance.getWorld());
    }

    @Test
    public void i_pathLeadsToTheDungeonWithOverviewAndLeave() throws Exception {
        Emulator.walkTo(2 * 24 + 12, 3 * 24 + 12);
        // The path event sits at cell (2,2), centre 60,60, stepped onto from row 3.
        Emulator.walkTo(2 * 24 + 12, 2 * 24 + 12);
        assertTrue(Emulator.flowState(3, 100));
        assertEquals(6, GameFlow.instance.eventMinor);
        closeDialog();
        assertTrue(Emulator.flowState(1, 200));
        assertEquals(10, GameFlow.instance.getWorld());
        // the return to town keeps the money
        Game.gameData.setGold(77);
        returnToTown();
        assertEquals(77, Game.gameData.getGold());
    }

    /**
     * The cave guardian (encounter 18) has a limit of 8 turns: holding out past it (fleeing always fails in a
     * preset battle) ends the battle with result 3, which goes on as the won path (event 100/11). Random battles
     * are switched off on the way.
     */
    @Test
    public void j_guardianBattleEndsAtItsTurnLimitOnTheWonPath() throws Exception {
        Game.cheatMode = true;
        // cheatMode is cleared at the end; noEncounter stays on for the later jobs.
        Game.noEncounter = true;
        // the path's one-time overview was seen in i_: the world map departs on the main quest to the cave
        departToTheDungeon(1);
        Emulator.walkTo(4 * 24 + 12, 2 * 24 + 12);
        assertTrue(pressUntilState(Emulator.FIRE, 2));
        // 8 is encounter 18's turn limit.
        assertEquals(8, BattleScreen.getRegion().turn);
        final java.lang.reflect.Field turns = BaseScreen.class.getDeclaredField("turns");
        turns.setAccessible(true);
        // seen: the last turn count and living party members while the battle ran
        final int[] seen = new int[2];
        // Right soft each frame until the battle screen is gone, up to 600; while it lives, seen
        // keeps the latest turn count and living members.
        assertTrue(Emulator.pressUntil(Emulator.RIGHT_SOFT, new Emulator.Condition() {
            public boolean holds() {
                if (BattleScreen.instance == null) {
                    return true;
                }
                try {
                    seen[0] = turns.getInt(BattleScreen.getTurnOrder());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                seen[1] = BattleScreen.countLivingMembers();
                return false;
            }
        }, 600));
        // The turn count goes one past the limit of 8 before the battle ends.
        assertEquals(9, seen[0]);
        assertTrue(seen[1] > 0);
        // Result 3 takes battle 18's won chain, minor 11.
        assertEquals(11, GameFlow.instance.eventMinor);
        assertTrue(pressUntilState(Emulator.FIRE, 1));
        Game.cheatMode = false;
    }

    /** A map object on a screen's chain, as GameMap's creatures are; it records its release. */
    static final class Node extends GameObject {
        boolean released;

        public void update() {
        }

        public void onStart() {
        }

        public void onStop() {
        }

        public void release() {
            released = true;
        }

        public boolean isFinished() {
            return false;
        }

        public void onPointer(int x, int y) {
        }
    }

    /**
     * GameMap drops its creatures first to last: removing the head of the map's chain hands the chain to the next
     * one and releases the head alone; a removed root with a follower gives root to it.
     */
    @Test
    public void y_removingTheFirstOfSeveralObjectsKeepsTheOthersOnTheChain() throws Exception {
        NodeTree tree = new NodeTree();
        Node map = new Node(), a = new Node(), b = new Node(), c = new Node(), next = new Node();
        // map is the root; a, b and c become its children in that order.
        tree.addChild(map);
        NodeTree.attachChild(a, map);
        NodeTree.attachChild(b, map);
        NodeTree.attachChild(c, map);
        tree.removeNode(a);
        assertTrue(map.firstChild == b && b.nextSibling == c);
        assertTrue(a.released && !b.released && !c.released);
        tree.removeNode(b);
        assertTrue(map.firstChild == c && !c.released);
        tree.addChild(next);
        // Removing the root releases its remaining child c and hands the root to its sibling next.
        tree.removeNode(map);
        assertTrue(tree.root == next && !next.released && c.released);
    }

    @Test
    public void z_newGamePlaysOpeningThenTutorialBattle() throws Exception {
        // what the title's New Game row does
        Game.gameData.newGame(100);
        Game.setScene(1, true);
        assertTrue(Emulator.flowState(3, 200));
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
