import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quest board (ResultScreen) in the zone at the cell (16,13) of the town: its tabs, the details, and accepting
 * a quest, which becomes the side quest with a target map, and finishing it in the dungeon. In name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestBoardTest {
    /** The open side quest of the data ("Lost Parcel"); the main quests 100 and 107 stay off the board. */
    private static final int SIDE = 200;
    /** The side quest that opens once SIDE is cleared. */
    private static final int NEXT = 201;
    /** A side quest locked until the main quest passes 100. */
    private static final int LOCKED = 202;

    @BeforeClass
    public static void intoTown() throws Exception {
        // Runs once for the class. The tests share game state and run in name order: accepting,
        // then tabs (with SIDE already taken), then finishing it.
        assertTrue(Emulator.intoTown());
    }

    static Object board() throws Exception {
        Field f = GameFlow.class.getDeclaredField("resultScreen");
        f.setAccessible(true);
        // Null once the board has closed.
        return f.get(GameFlow.instance);
    }

    static int boardInt(String name) throws Exception {
        Field f = ResultScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(board());
    }

    static int[] listed() throws Exception {
        Field f = ResultScreen.class.getDeclaredField("questIds");
        f.setAccessible(true);
        // Only the first questCount entries are valid.
        int[] ids = new int[boardInt("questCount")];
        System.arraycopy((int[]) f.get(board()), 0, ids, 0, ids.length);
        return ids;
    }

    /** Walks to the board, greets with fire and waits until it is up. */
    static void open() throws Exception {
        // Cell (16,13) at 24 px per cell, centred: 16*24+12 = 396, 13*24+12 = 324.
        Emulator.walkTo(396, 324);
        Emulator.press(Emulator.FIRE);
        // The first fire greets; fire is sent again until state 7 (the board), at most 40 times.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, new Emulator.Condition() {
            public boolean holds() {
                return GameFlow.instance.getState() == 7;
            }
        }, 40));
        Emulator.ticks(3);
    }

    /** Back closes the board; the map runs again and the story flags of the main quest are kept. */
    @Test
    public void tabsFilterTheQuestsAndBackClosesKeepingTheStory() throws Exception {
        assertTrue(Game.gameData.checkEvent(100, 2));
        open();
        assertEquals(0, boardInt("tabIndex"));
        assertEquals(1, listed().length);
        assertEquals(SIDE, listed()[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, boardInt("tabIndex"));
        assertEquals(0, listed().length);
        // Fire on the empty tab leaves the board in state 0.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, boardInt("state"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(2, boardInt("tabIndex"));
        assertEquals(3, listed().length);
        // The third quest needs a later chapter: its details end in the locked message.
        assertEquals(LOCKED, listed()[2]);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // The first fire opens the details; the second reaches the locked message (state 3).
        Emulator.press(Emulator.FIRE);
        assertEquals(3, boardInt("state"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, boardInt("state"));
        // Three tabs: the left soft key cycles 2 back to 0.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(0, boardInt("tabIndex"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.flowState(1, 10));
        assertNull(board());
        assertTrue(Game.gameData.checkEvent(100, 2));
        // Flags 2 and 5 of event 100 survive closing the board.
        assertTrue(Game.gameData.checkEvent(100, 5));
    }

    /** Fire shows the details, fire asks (on "no"), "no" keeps things, "yes" takes the quest and closes. */
    @Test
    public void acceptingAQuestMakesItTheSideQuest() throws Exception {
        // Clears the side quest so that taking SIDE can be seen.
        Game.gameData.setSideQuest(-1);
        open();
        Emulator.press(Emulator.FIRE);
        assertEquals(1, boardInt("state"));
        Emulator.press(Emulator.FIRE);
        assertEquals(2, boardInt("state"));
        // The question starts on "no" (1); up moves to "yes" (0).
        assertEquals(1, boardInt("subSelection"));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, boardInt("state"));
        assertEquals(-1, Game.gameData.getSideQuest());
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.UP);
        assertEquals(0, boardInt("subSelection"));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.flowState(1, 10));
        assertEquals(SIDE, Game.gameData.getSideQuest());
        assertTrue(Game.gameData.isQuestRecorded(SIDE));
        // Taking the quest sets the target marker to 0.
        assertEquals(0, Game.gameData.getTargetMarker());
        assertFalse(Game.gameData.isQuestCleared(SIDE));
    }

    /**
     * Departing on the side quest from the world map leads to its dungeon; its box there runs the quest's event,
     * which clears it: back in town the board lists it as done, and the quest that needs it is open.
     */
    @Test
    public void theAcceptedQuestIsFinishedAtItsBoxInTheDungeon() throws Exception {
        assertEquals(SIDE, Game.gameData.getSideQuest());
        WorldTest.departToTheDungeon(2);
        // In the dungeon the map id equals the quest id.
        assertEquals(SIDE, Game.gameData.getMapId());
        // a battle after the departure runs (forced with '*' under the cheat) and is fled
        Game.cheatMode = true;
        Emulator.press(42);
        assertTrue(Emulator.waitFor(() -> BattleScreen.instance != null, 60));
        assertTrue(Emulator.pressUntil(Emulator.RIGHT_SOFT, () -> BattleScreen.instance == null, 400));
        assertTrue(Emulator.flowState(1, 200));
        Game.cheatMode = false;
        // bit 15 of the charm counter keeps random battles away on the walk
        Game.gameData.startEffect(0x8000);
        int before = Game.gameData.getItemCount(143);
        // Cells are 24 px: first to (204,192), then up the same column to (204,132) in front of
        // the box.
        Emulator.walkTo(8 * 24 + 12, 8 * 24);
        Emulator.walkTo(8 * 24 + 12, 5 * 24 + 12);
        Emulator.press(Emulator.FIRE);
        // State 3 is the event dialog the box runs.
        assertTrue(Emulator.flowState(3, 100));
        WorldTest.closeDialog();
        assertTrue(Emulator.flowState(1, 200));
        assertTrue(Game.gameData.isQuestCleared(SIDE));
        assertEquals(before + 1, Game.gameData.getItemCount(143));
        assertEquals(-1, Game.gameData.getSideQuest());
        assertEquals(100, Game.gameData.getMapId());
        // leave the dungeon for the town
        WorldTest.returnToTown();
        open();
        // Tab 0 now lists only NEXT; the next tab lists SIDE as done.
        assertEquals(1, listed().length);
        assertEquals(NEXT, listed()[0]);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(1, listed().length);
        assertEquals(SIDE, listed()[0]);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.flowState(1, 10));
    }
}
