/*
 * Plays saving and loading on the one running emulator, in method-name order, so each test starts
 * where the one before left the game and the "SaveData" store. The tests steer with key presses,
 * read private screen and dialog fields through TitleTest.field, and check slots 0 to 2 with
 * BattleScreen.loadSaveFile and Game.isValidSave. a_ needs a store with no valid save. The record
 * b_ writes into slot 0, with gold 1234, is what c_, ca_ and d_ expect to find. cc_ empties the
 * store and rebuilds it from copies taken first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving from the in-game system menu (J35), empty slots, and continuing from the title (J5). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @Test
    public void a_emptySlotsReadEmptyAndTitleHasNoContinue() throws Exception {
        Emulator.start();
        // Cover state 2 is waited for before any key, since earlier presses are not counted as
        // menu input; two fires then reach state 4, the title menu.
        assertTrue(Emulator.waitFor(TitleTest.cover("state", 2), 600));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, TitleTest.cover("state"));
        for (int slot = 0; slot < 3; slot++) {
            assertFalse(Game.isValidSave(BattleScreen.loadSaveFile("SaveData", slot)));
        }
        assertFalse(((Boolean) TitleTest.field(Game.screens.root, "hasSaveData")).booleanValue());
        // With no save one press of UP puts the cursor on row 1, while c_ finds it on row 0 once a
        // save exists.
        Emulator.press(Emulator.UP);
        assertEquals(1, TitleTest.cover("selectedIndex"));
    }

    @Test
    public void b_saveFromSystemMenuRestoresIntoFreshState() throws Exception {
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, TitleTest.flowState(1), 80));
        // These values differ from a new game's, so the imported record can only match if it was
        // really written.
        Game.gameData.setGold(1234);
        Game.gameData.addItem(1, 3);
        Game.gameData.setEvent(100, 40);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // Load on an empty slot does nothing.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, ((Integer) TitleTest.field(TitleTest.field(GameFlow.instance, "dialog"), "phase")).intValue());
        // Back out, step up to Save and pick slot 0; phase 6 marks a finished write.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, ((Integer) TitleTest.field(TitleTest.field(GameFlow.instance, "dialog"), "phase")).intValue());
        byte[] record = BattleScreen.loadSaveFile("SaveData", 0);
        assertTrue(Game.isValidSave(record));
        // Slot 1 stays invalid, so only the chosen slot was written.
        assertFalse(Game.isValidSave(BattleScreen.loadSaveFile("SaveData", 1)));

        // The record is imported into a separate GameData, so each field is compared with the live
        // Game.gameData.
        GameData g = new GameData();
        g.importState(record);
        GameData s = Game.gameData;
        for (int m = 0; m < GameData.MEMBERS; m++) {
            assertEquals(s.getMember(m), g.getMember(m));
            assertEquals(s.getLevel(m), g.getLevel(m));
            assertEquals(s.getHp(m), g.getHp(m));
            assertEquals(s.getSlotIndex(m), g.getSlotIndex(m));
        }
        for (int id = 0; id < s.getMaxItemId(); id++) {
            assertEquals(s.getItemCount(id), g.getItemCount(id));
        }
        assertEquals(1234, g.getGold());
        assertTrue(g.checkEvent(100, 40));
        // Event 100/2 was never set in this test; it passes only if flags set earlier in play go
        // into the save too.
        assertTrue(g.checkEvent(100, 2));
        assertEquals(s.getMapId(), g.getMapId());
        // The saved world, level and stage must equal GameFlow's position at the moment of saving.
        assertEquals(GameFlow.instance.getWorld(), g.getSavedWorld());
        assertEquals(GameFlow.instance.getLevel(), g.getSavedLevel());
        assertEquals(GameFlow.instance.getStage(), g.getSavedStage());
        Emulator.press(Emulator.FIRE);
        backToMap();
    }

    @Test
    public void c_continueFromTitleRestoresTheSave() throws Exception {
        // The position is taken before going back to the title, where GameFlow may no longer hold
        // it.
        int world = GameFlow.instance.getWorld();
        int level = GameFlow.instance.getLevel();
        TitleTest.backToTitle();
        assertTrue(((Boolean) TitleTest.field(Game.screens.root, "hasSaveData")).booleanValue());
        assertEquals(0, TitleTest.cover("selectedIndex"));
        // The live gold and item count are changed, so only a real load can bring back 1234 and at
        // least 3.
        Game.gameData.setGold(1);
        Game.gameData.setItemCount(1, 0);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, TitleTest.cover("state"));
        // An empty slot is not loaded.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // Phase stays 0 on the empty slot; phase 1 follows only after picking the saved slot 0.
        assertEquals(0, TitleTest.cover("phase"));
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, TitleTest.cover("phase"));
        assertEquals(1234, Game.gameData.getGold());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(TitleTest.flowState(1), 40));
        assertEquals(world, GameFlow.instance.getWorld());
        assertEquals(level, GameFlow.instance.getLevel());
        assertTrue(Game.gameData.getItemCount(1) >= 3);
        assertTrue(Game.gameData.checkEvent(100, 40));
    }

    /** From the map: the menu, its System row, then Save: the slot list on slot 1. */
    static void openSlotList() throws Exception {
        // Left soft opens the menu, UP wraps to the System row, and the two fires pick Save and
        // open the slot list.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
    }

    /** From the slot list, back through the menus to the map. */
    static void backToMap() throws Exception {
        // Three backs leave the slot list, the System menu and the main menu, in that order.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(TitleTest.flowState(1), 20));
    }

    /**
     * Reads the private phase of GameFlow's dialog, which tells each step of saving or loading
     * apart.
     */
    static int menuPhase() throws Exception {
        return ((Integer) TitleTest.field(TitleTest.field(GameFlow.instance, "dialog"), "phase")).intValue();
    }

    @Test
    public void ca_occupiedSlotAsksBeforeOverwriteAndLoadInGameRestoresIt() throws Exception {
        // A copy of slot 0's bytes, so that keeping the old save is checked byte for byte.
        byte[] before = BattleScreen.loadSaveFile("SaveData", 0);
        int count = Game.gameData.getItemCount(1);
        Game.gameData.setItemCount(1, 0);
        Game.gameData.setGold(1);
        openSlotList();
        // Slot 0 is taken, so fire opens the overwrite question (phase 4) instead of saving.
        Emulator.press(Emulator.FIRE);
        // "No" is preselected: the old save stays.
        assertEquals(4, menuPhase());
        Emulator.press(Emulator.FIRE);
        assertEquals(1, menuPhase());
        assertTrue(java.util.Arrays.equals(before, BattleScreen.loadSaveFile("SaveData", 0)));
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // Phase 5 is the load question; UP selects yes, and phase 7 shows the load is done.
        assertEquals(5, menuPhase());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, menuPhase());
        assertEquals(count, Game.gameData.getItemCount(1));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(TitleTest.flowState(1), 40));
        assertEquals(count, Game.gameData.getItemCount(1));
        assertEquals(1234, Game.gameData.getGold());
    }

    @Test
    public void cb_saveKeepsTheMapCellAndTheEntranceKey() throws Exception {
        Emulator.hold(Emulator.RIGHT, 12);
        Emulator.hold(Emulator.DOWN, 12);
        int[] cell = new int[4];
        GameMap.instance.getCursorCell(cell);
        // A nonzero cell rules out a record that merely kept its zero defaults.
        assertTrue(cell[0] != 0 || cell[1] != 0);
        openSlotList();
        // Slot 1 is empty, so fire saves straight away without an overwrite question.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, menuPhase());
        GameData g = new GameData();
        g.importState(BattleScreen.loadSaveFile("SaveData", 1));
        assertTrue(java.util.Arrays.equals(cell, g.getCursorCell()));
        assertEquals(GameFlow.instance.getSpawnKey(), g.getSpawnPoint());
        Emulator.press(Emulator.FIRE);
        backToMap();
    }

    @Test
    public void cc_aSaveThatIsNotWrittenIsNotShownAsSaved() throws Exception {
        byte[][] before = new byte[3][];
        for (int slot = 0; slot < 3; slot++) {
            before[slot] = BattleScreen.loadSaveFile("SaveData", slot);
        }
        // Slot 0's record is gone from the store, so writing it fails.
        RecordStore store = RecordStore.openRecordStore("SaveData", false);
        // Slot 0 is record 1 in the store, since record ids in a record store start at 1.
        store.deleteRecord(1);
        store.closeRecordStore();
        openSlotList();
        Emulator.press(Emulator.FIRE);
        // The failed write leaves phase 1 instead of reaching 6, the saved phase.
        assertEquals(1, menuPhase());
        backToMap();
        // A new store gives out ids from 1 again, so adding the copies in order puts them back as
        // records 1 to 3.
        RecordStore.deleteRecordStore("SaveData");
        store = RecordStore.openRecordStore("SaveData", true);
        for (int slot = 0; slot < 3; slot++) {
            store.addRecord(before[slot], 0, before[slot].length);
        }
        store.closeRecordStore();
    }

    @Test
    public void d_newGameAfterAContinueStartsFreshAndKeepsTheSave() throws Exception {
        TitleTest.backToTitle();
        TitleTest.selectRow(2);
        Emulator.press(Emulator.FIRE);
        // Flow state 3 is the scripted opening that New Game starts with.
        assertTrue(Emulator.waitFor(TitleTest.flowState(3), 20));
        assertEquals(100, Game.gameData.getMapId());
        assertFalse(Game.gameData.checkEvent(100, 40));
        assertFalse(Game.gameData.checkEvent(100, 2));
        assertFalse(CoverScreen.skipIntro);
        // Starting over must leave slot 0's record valid.
        assertTrue(Game.isValidSave(BattleScreen.loadSaveFile("SaveData", 0)));
    }
}
