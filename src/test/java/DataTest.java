/*
 * Checks the game's data files by reading them with the game's own loaders once the emulator is
 * running. The helpers turn resource bytes into Layouts, either a whole file or one record of it.
 * A further helper reads private GameMap fields by reflection. Each test looks at one kind of
 * data: the /binEN tables, the map records, the sprite files and the event packs. Two tests change
 * shared game state (the paused loop with the loaded map, and the selected quest pack) and put it
 * back in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each data file read through the game's own readers, checked for what the game then looks up in it. */
public class DataTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before every test, because the static tables these tests read (Game.items,
        // Game.text, Game.skills) are filled only by the started game.
        Emulator.start();
    }

    private static Layout layout(byte[] data) {
        Layout l = new Layout();
        l.load(data, 0);
        return l;
    }

    private static Layout record(String file, int r) {
        // readRecord cuts record r out of the whole resource, so the Layout parses that one record
        // from offset 0.
        return layout(BattleScreen.readRecord(BattleScreen.loadResource(file), r));
    }

    private static Object field(Object o, String name) throws Exception {
        // The field is always looked up on GameMap.class, so o must be a GameMap.
        Field f = GameMap.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** /binEN as initBinaryData read it at start: the item, monster, drop and encounter tables a battle uses. */
    @Test
    public void binENTablesHoldWhatTheBattleLooksUp() throws Exception {
        ItemTable items = Game.items;
        assertEquals("Potion", new String(items.getName(143)));
        assertTrue(items.healsHp(143) && items.isBattleUsable(143) && items.isUsable(143));
        assertEquals(50, items.getMinPower(143));
        assertEquals(60, items.getMaxPower(143));
        assertTrue(items.healsMp(144));
        assertEquals("Smoke Ball", new String(items.getName(158)));
        assertTrue(items.isBattleUsable(158));
        assertFalse(items.isUsable(158));
        assertEquals(7, items.targetOf(158));
        assertEquals("Sword", new String(Game.equipment.getName(0)));
        assertEquals("Fire", new String(Game.skills.getName(0)));
        String[] names = {"Slime", "Bat", "Rat", "Wolf", "Imp", "Snake"};
        for (int id = 100; id <= 105; id++) {
            // Monster ids 100..105 map to tile values 1..6 (id - 99), e.g. Slime 100 gives 1.
            assertEquals(id - 99, Board.findTileValue(id, 0));
            assertEquals(names[id - 100], new String(Board.monsterDefs[id - 100].name));
            assertArrayEquals(new int[] {143, 144, 146}, ItemLists.getItems(id, 0));
        }
        // buildRegion is private and static, so it is made accessible and invoked with a null
        // receiver.
        Method build = BattleScreen.class.getDeclaredMethod("buildRegion", int.class);
        build.setAccessible(true);
        Region guardian = (Region) build.invoke(null, 18);
        assertArrayEquals(new int[] {1060}, guardian.enemyIds);
        assertEquals(1, guardian.type);
        Region tutorial = (Region) build.invoke(null, 0);
        assertArrayEquals(new int[] {1000}, tutorial.enemyIds);
        assertEquals(2, tutorial.type);
        assertEquals(343, Game.text.getPageCount());
        char[] buf = new char[40];
        // copyLine returns the count of chars it copied into buf, and that count bounds each
        // String.
        assertEquals("Hero 1", new String(buf, 0, Game.text.copyLine(0, buf, 0)));
        assertEquals("Quick Start", new String(buf, 0, Game.text.copyLine(181, buf, 0)));
        assertEquals("Craft", new String(buf, 0, Game.text.copyLine(342, buf, 0)));
    }

    /** All 62 map records of /map0../map8 load through GameMap.loadMap in a running game, each with its spawn point. */
    @Test
    public void everyMapRecordLoads() throws Exception {
        ScriptTest.newGame();
        Game.paused = true;
        // Pausing and then waiting 300 ms stops the game loop from drawing or updating the map
        // while loadMap replaces its state.
        Thread.sleep(300);
        try {
            GameMap map = GameFlow.mapView;
            for (int i = 0; i < 62; i++) {
                map.loadMap(i, 0);
                int w = ((Integer) field(map, "mapWidth")).intValue();
                int h = ((Integer) field(map, "mapHeight")).intValue();
                // Map record 1 is 18 by 22 cells and every other record is 10 by 14.
                assertEquals("map " + i, i == 1 ? 18 : 10, w);
                assertEquals("map " + i, i == 1 ? 22 : 14, h);
                int[][] events = (int[][]) field(map, "cellEvents");
                // Map 1 has 9 cell events, map 10 has 6 and the rest have 1; the first event's
                // first value is 3 in every map.
                assertEquals("map " + i, i == 1 ? 9 : i == 10 ? 6 : 1, events.length);
                assertEquals("map " + i, 3, events[0][0]);
                assertEquals(1, ((Layout[]) field(map, "tileSprites")).length);
            }
            // Reloads the world and level the game is on, so it resumes on its own map and not on
            // record 61.
            map.loadMap(GameFlow.instance.getWorld(), GameFlow.instance.getLevel());
        } finally {
            // The finally block points Layout back at the game's graphics and unpauses the loop,
            // even when an assertion failed.
            Layout.setGraphics(Game.graphics);
            Game.paused = false;
        }
    }

    /** The sprite files load as Layouts (their PNGs decode) and hold the frames, anims and markers their users read. */
    @Test
    public void spriteFilesLoadAsLayouts() {
        for (int r = 0; r < 10; r++) {
            assertEquals(24, record("/MC", r).getWidth(99));
        }
        for (int r = 0; r < 6; r++) {
            assertTrue(record("/MOJ", r).frameCount(19) > 0);
        }
        for (int r = 0; r < 15; r++) {
            assertTrue(record("/TVC", r).frameCount(29) > 0);
        }
        assertEquals(3, record("/EFT", 0).frameCount(99));
        assertTrue(record("/EFT", 1).getWidth(2) > 0);
        record("/EFT", 12).selectPalette(7);
        assertTrue(record("/EFT", 13).frameCount(1) > 0);
        assertTrue(record("/EFT", 14).frameCount(7) > 0);
        assertTrue(record("/EFT", 15).getWidth(9) > 0);
        for (int id = 100; id <= 107; id++) {
            Layout monster = layout(BattleScreen.loadResource("/SC" + id));
            assertNotNull(BattleScreen.findRect(monster, 2));
            monster.selectPalette(9);
        }
        for (int h = 0; h < 5; h++) {
            Layout hero = layout(BattleScreen.loadResource("/hero" + h));
            assertNotNull(BattleScreen.findRect(hero, 2));
            assertTrue(hero.frameCount(11) > 0);
        }
        assertEquals(9, layout(BattleScreen.loadResource("/MB")).getModuleCount(12));
        assertTrue(record("/MM", 0).frameCount(0) > 0);
        assertEquals(240, record("/MM", 1).getWidth(0));
        Layout font = record("/MM", 3);
        // The font is record 3 of /MM with record 4 loaded over it. TextMeasure advances by glyph
        // width over 96 frames, so each frame 0..95 needs a positive width.
        font.load(BattleScreen.readRecord(BattleScreen.loadResource("/MM"), 4));
        font.selectPalette(6);
        for (int g = 0; g < 96; g++) {
            assertTrue(font.getWidth(g) > 0);
        }
    }

    /** The /ev_* packs index their events through DataPack (shared packs by version); lone events are files. */
    @Test
    public void eventPacksHoldTheirEvents() {
        // {version selected, event major, minor}: 101 shares pack 100, 103 pack 102, 107 pack 106, 214 pack 200.
        int[][] events = {{100, 100, 0}, {101, 100, 1}, {100, 100, 3}, {100, 100, 10}, {103, 103, 17},
            {102, 102, 0}, {106, 106, 0}, {107, 107, 32}, {214, 200, 0}, {300, 300, 0}};
        try {
            for (int[] e : events) {
                // The selected version decides which pack readFile(major, minor) searches, e.g.
                // version 101 with major 100 reads pack 100.
                DataPack.selectQuestPack(e[0]);
                byte[] data = DataPack.readFile(e[1], e[2]);
                assertNotNull(e[1] + "/" + e[2], data);
                assertTrue(data[0] == 1 || data[0] == 10);
                assertEquals(0, data[data.length - 1]);
            }
            // Pack 300 holds no minor 1, so readFile returns null.
            assertNull(DataPack.readFile(300, 1));
            for (int minor : new int[] {5, 6, 10, 11}) {
                // Minors are padded to three digits: 5 gives "/evt_100_005.evt" and 10 gives
                // "/evt_100_010.evt".
                assertNotNull(BattleScreen.loadResource("/evt_100_0" + (minor < 10 ? "0" : "") + minor + ".evt"));
            }
        } finally {
            // Selecting pack 100 again leaves later tests with the same pack selection as the game
            // start.
            DataPack.selectQuestPack(100);
        }
    }
}
