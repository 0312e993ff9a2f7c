/*
 * Plays the party menu and the monster book through the running emulator, starting each test from
 * the town map in GameFlow state 1. Every test first calls toMap, so it does not depend on where
 * the previous test left the game, though all tests share one game and its GameData. The helpers
 * read private fields of GameFlow, GameScreen and CardScreen by reflection to find the cursor, the
 * listed ids and the menu state. Several tests set HP, MP, items or slots directly before pressing
 * keys, and two restore what they change in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/**
 * The party menu (GameScreen, opened with the left soft key on the map) and the monster book, played from the
 * title through Quick Start.
 */
public class PartyMenuTest {

    /** From wherever the last test left the game, back on the map with the menu closed. */
    private static void toMap() throws Exception {
        Emulator.start();
        // Up to 400 tries, each a press plus 5 frames: back (right soft) while a menu dialog is
        // open, otherwise fire, which steps through any running dialogue or event.
        for (int i = 0; i < 400 && !onMap(); i++) {
            Emulator.press(menu() != null ? Emulator.RIGHT_SOFT : Emulator.FIRE);
            Emulator.ticks(5);
        }
        assertTrue(onMap());
    }

    private static boolean onMap() {
        // State 1 is the plain map: opening the menu moves GameFlow to state 5 (see
        // menuOpensOnTheMapAndClosesBackToIt), so onMap is false while the menu is up.
        return GameFlow.instance != null && Game.screens.root == GameFlow.instance && GameFlow.instance.getState() == 1;
    }

    /**
     * With a null owner this reads a static field, which is how menuState reads GameScreen.state.
     */
    private static Object field(Object owner, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static GameScreen menu() throws Exception {
        // Returns null before GameFlow exists, so toMap can call it while the game is still
        // starting.
        return GameFlow.instance == null ? null : (GameScreen) field(GameFlow.instance, GameFlow.class, "dialog");
    }

    private static int menuInt(String name) throws Exception {
        return ((Integer) field(menu(), GameScreen.class, name)).intValue();
    }

    private static int menuState() throws Exception {
        return ((Integer) field(null, GameScreen.class, "state")).intValue();
    }

    /** Whether the menu is in state s; false while the menu is not there. */
    private static boolean menuStateIs(int s) {
        // A reflection exception counts as false, because Condition.holds cannot throw checked
        // exceptions and this is used inside waitFor lambdas.
        try {
            return menuState() == s;
        } catch (Exception e) {
            return false;
        }
    }

    /** Opens the menu and confirms main entry `entry` (0 items .. 5 system). */
    private static void openEntry(int entry) throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        for (int i = 0; i < entry; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        // Confirming main entry e puts the menu in state e + 1; for example, entry 2 (quests)
        // gives state 3.
        assertEquals(entry + 1, menuState());
    }

    @Test
    public void menuOpensOnTheMapAndClosesBackToIt() throws Exception {
        toMap();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(5, GameFlow.instance.getState());
        // The opening key must not also confirm the first entry.
        assertEquals(0, menuState());
        Emulator.press(Emulator.RIGHT_SOFT);
        // A method reference works as a Condition, which has a single method.
        assertTrue(Emulator.waitFor(PartyMenuTest::onMap, 30));
        assertNull(menu());
    }

    @Test
    public void tappingAMainMenuRowOpensThatEntry() throws Exception {
        toMap();
        Emulator.press(Emulator.LEFT_SOFT);
        Layout l = Game.gameData.getLayout();
        // Rows are 40 apart from layout 153 part 0; the screen is 30 below the play area.
        Emulator.tap(l.getX(0x99, 0) + 20, l.getY(0x99, 0) + 2 * 40 + 15 + 30);
        assertTrue(Emulator.waitFor(() -> menuStateIs(3), 30));
    }

    /** A press that comes after this frame's touch was read is not lost: held on the Quests row, it opens Quests. */
    @Test
    public void aPressHeldOnARowOpensThatRow() throws Exception {
        toMap();
        Emulator.press(Emulator.LEFT_SOFT);
        Layout l = Game.gameData.getLayout();
        int x = l.getX(0x99, 0) + 20;
        int y = l.getY(0x99, 0) + 2 * 40 + 15 + 30;
        // Pausing and sleeping lets the loop stop, so the press below lands between two frames.
        Game.paused = true;
        Thread.sleep(200);
        GloftNNJA.game.pointerPressed(x, y);
        // the end of the frame the press came in
        Controller.reset();
        Game.paused = false;
        Emulator.ticks(6);
        GloftNNJA.game.pointerReleased(x, y);
        assertTrue(Emulator.waitFor(() -> menuStateIs(3), 30));
    }

    @Test
    public void potionHealsTheMemberAndIsConsumed() throws Exception {
        toMap();
        GameData g = Game.gameData;
        // HP is lowered to 10 so the potion has room to heal.
        g.setHp(0, 10);
        openEntry(0);
        Emulator.press(Emulator.FIRE);
        // The first fire opens the item list; itemIds[0] is the row the cursor starts on.
        int item = ((int[]) field(menu(), GameScreen.class, "itemIds"))[0];
        int before = g.getItemCount(item);
        assertTrue(Game.items.healsHp(item));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(g.getHp(0) > 10);
        assertEquals(before - 1, g.getItemCount(item));
    }

    @Test
    public void healingIsRefusedAtFullHpAndCappedAtMax() throws Exception {
        toMap();
        GameData g = Game.gameData;
        // One HP below max, so a single potion must stop exactly at max.
        g.setHp(0, g.getMaxHp(0) - 1);
        openEntry(0);
        Emulator.press(Emulator.FIRE);
        int item = ((int[]) field(menu(), GameScreen.class, "itemIds"))[0];
        // Two more units are added so that the third fire fails because HP is full, not because
        // the stock is empty.
        g.addItem(item, 2);
        int before = g.getItemCount(item);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(g.getMaxHp(0), g.getHp(0));
        assertEquals(before - 1, g.getItemCount(item));
        Emulator.press(Emulator.FIRE);
        assertEquals(before - 1, g.getItemCount(item));
    }

    @Test
    public void charmStartsTheEncounterEffectWhichRunsOut() throws Exception {
        toMap();
        GameData g = Game.gameData;
        // Clears any running effect, so the charm is free to start.
        g.startEffect(0);
        g.addItem(159, 2);
        openEntry(0);
        Emulator.press(Emulator.FIRE);
        int[] ids = (int[]) field(menu(), GameScreen.class, "itemIds");
        // The selected id is itemIds[scrollIndex + row]; up to 5 downs are tried until it is the
        // charm, 159.
        for (int i = 0; i < 5 && ids[menuInt("scrollIndex") + menuInt("row")] != 159; i++) {
            Emulator.press(Emulator.DOWN);
        }
        int before = g.getItemCount(159);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(before - 1, g.getItemCount(159));
        // The top two bits of the step counter mark which effect runs; 0x4000 is the charm's.
        assertEquals(0x4000, g.getEffectSteps() & 0xc000);
        // While it runs, a second charm is refused.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(before - 1, g.getItemCount(159));
        // Bounded at 0x4000 ticks, so a counter that never reaches zero ends the loop and fails
        // the assert below.
        for (int i = 0; i < 0x4000 && g.getEffectSteps() != 0; i++) {
            g.tickEffect();
        }
        assertEquals(0, g.getEffectSteps());
    }

    @Test
    public void equippingAWeaponChangesItAndTheAttack() throws Exception {
        toMap();
        GameData g = Game.gameData;
        int old = g.getItemAt(0, 4);
        // Slot 4 of member 0 is the weapon; the test picks whichever of 7 and 15 is not equipped
        // now.
        int weapon = old == 7 ? 15 : 7;
        g.addEquipment(weapon, 1);
        openEntry(1);
        Emulator.press(Emulator.FIRE);
        int[] stats = (int[]) field(menu(), GameScreen.class, "stats");
        // The same array is read again after equipping, so the last assert passes only if the menu
        // updates it in place.
        int attack = stats[0] + stats[6];
        int[] ids = (int[]) field(menu(), GameScreen.class, "itemIds");
        // The equipment list tracks its scroll position in offset, while the item and skill lists
        // use scrollIndex.
        for (int i = 0; i < 5 && ids[menuInt("offset") + menuInt("row")] != weapon; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(weapon, g.getItemAt(0, 4));
        assertEquals(0, g.getEquipCount(weapon));
        assertEquals(1, g.getEquipCount(old));
        assertTrue(stats[0] + stats[6] != attack);
    }

    @Test
    public void fieldSkillHealsAndCostsMp() throws Exception {
        toMap();
        GameData g = Game.gameData;
        g.setHp(0, 10);
        g.setMp(0, g.getMaxMp(0));
        openEntry(3);
        Emulator.press(Emulator.FIRE);
        int[] ids = (int[]) field(menu(), GameScreen.class, "itemIds");
        // Moves down at most 6 rows, until the skill under scrollIndex + subCursor is usable.
        for (int i = 0; i < 6 && !Game.skills.isUsable(ids[menuInt("scrollIndex") + menuInt("subCursor")]); i++) {
            Emulator.press(Emulator.DOWN);
        }
        int skill = ids[menuInt("scrollIndex") + menuInt("subCursor")];
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(g.getHp(0) > 10);
        // MP starts full, so it must end exactly one skill price below max.
        assertEquals(g.getMaxMp(0) - Game.skills.getPrice(skill), g.getMp(0));
    }

    @Test
    public void formationSwapsTwoMembersSlots() throws Exception {
        toMap();
        GameData g = Game.gameData;
        int a = -1;
        int b = -1;
        // Finds the members in slots 0 and 1 among the five; both must be found for the swap
        // asserts to mean anything.
        for (int m = 0; m < 5; m++) {
            if (g.getSlotIndex(m) == 0) {
                a = m;
            } else if (g.getSlotIndex(m) == 1) {
                b = m;
            }
        }
        openEntry(4);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, g.getSlotIndex(a));
        assertEquals(0, g.getSlotIndex(b));
    }

    @Test
    public void questsShowTheMainQuest() throws Exception {
        toMap();
        openEntry(2);
        Emulator.press(Emulator.FIRE);
        // State 9 shows the main quest; back returns to the quest list, state 3.
        assertEquals(9, menuState());
        assertTrue(Game.gameData.getMainQuest() >= 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(3, menuState());
    }

    @Test
    public void monsterBookShowsADefeatedMonster() throws Exception {
        toMap();
        // What a won battle records: the defeated Monster's monsterDefs entry.
        Game.gameData.recordDefeat(1);
        assertNull(Board.getActiveRecords()[0]);
        assertNotNull(Board.getActiveRecords()[1]);
        openEntry(5);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        CardScreen book = (CardScreen) field(menu(), GameScreen.class, "cardScreen");
        assertNotNull(book);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, ((Integer) field(book, CardScreen.class, "m_state")).intValue());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        // Two backs leave the card and the book, landing on the system entry's state, 6.
        assertEquals(6, menuState());
    }

    /**
     * Hiding the left soft key (resetLeft, as the monster book does each frame) drops the bar's touch zones: none is
     * left under a press where the map's "Menu" key was. The loop is paused meanwhile.
     */
    @Test
    public void hiddenLeftSoftKeyNoLongerTakesPresses() throws Exception {
        toMap();
        Emulator.ticks(3);
        Game.paused = true;
        Thread.sleep(300);
        try {
            Game.statusBar.resetLeft(72);
            // A press near the bottom left, where the map's Menu soft key is.
            Game.pressX = 30;
            Game.pressY = 350;
            for (int i = 0; i < 2; i++) {
                assertTrue(!Game.statusBar.controller.isButtonHit(1, i));
            }
        } finally {
            // Moves the press far off screen, so no later frame sees a stale touch.
            Game.pressX = -999;
            Game.pressY = -999;
            // Restores the map's soft keys, which resetLeft changed.
            GameFlow.instance.setSoftKeys();
            Game.paused = false;
        }
    }

    /** In cheat mode '*' on the Equip row gives every equipment id up to 245. */
    @Test
    public void cheatOnTheEquipRowGivesEveryEquipment() throws Exception {
        toMap();
        Game.cheatMode = true;
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.press(Emulator.DOWN);
        // Key code 42 is '*'.
        Emulator.press(42);
        // Cheat mode is turned off right after the key, so later tests run without it.
        Game.cheatMode = false;
        assertTrue(Game.gameData.getEquipCount(245) > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
    }

    /** With member 2 out of the formation, the formation screen shows the members again when opened a second time. */
    @Test
    public void formationShowsTheMembersAgainWithMemberTwoNotPlaced() throws Exception {
        toMap();
        GameData g = Game.gameData;
        int slot = g.getSlotIndex(2);
        // Takes member 2 out of the formation; the old slot is put back in finally, even when an
        // assert fails.
        g.setSlotIndex(2, -1);
        try {
            openEntry(4);
            Emulator.press(Emulator.RIGHT_SOFT);
            for (int i = 0; i < 4; i++) {
                Emulator.press(Emulator.DOWN);
            }
            Emulator.press(Emulator.FIRE);
            // State 5 is the formation page (entry 4).
            assertEquals(5, menuState());
            Sprite member0 = ((Sprite[]) field(menu(), GameScreen.class, "memberSprites"))[0];
            // Bit 32768 must be clear on member 0's sprite after the formation page is reopened.
            assertEquals(0, member0.getDrawFlags() & 32768);
        } finally {
            g.setSlotIndex(2, slot);
        }
    }
}
