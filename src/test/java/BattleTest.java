import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles played from the title: the opening chains into the guided tutorial battle, an attack lowers the
 * enemy's HP, the win runs the result screen (experience and gold) and returns to the map; then battles
 * forced on the map through the title cheat (1-8-3-4-6-1, then '*'): a flee, wins over several enemies with
 * their drops, and a loss through the debug screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    private static int goldBefore;

    @BeforeClass
    public static void toTutorialBattle() throws Exception {
        Emulator.start();
        // Title: intro, "Enable sound?", press start, then the main menu.
        assertTrue(Emulator.waitFor(() -> Game.screens.root instanceof CoverScreen, 300));
        Emulator.ticks(120);
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(10);
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(10);
        // The title cheat 1-8-3-4-6-1; its '8' also moves the cursor down onto New Game.
        int[] cheat = {49, 56, 51, 52, 54, 49};
        for (int k : cheat) {
            Emulator.press(k);
        }
        assertTrue(Game.cheatMode);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> GameFlow.instance != null, 200));
        goldBefore = -1;
    }

    private static Board enemies() {
        return BattleScreen.getEnemyBoard();
    }

    private static int enemyHp() {
        int sum = 0;
        for (int i = 0; i < enemies().getSlotCount(); i++) {
            sum += enemies().isStopped(i) ? 0 : enemyHpAt(i);
        }
        return sum;
    }

    private static int enemyHpAt(int i) {
        return enemies().getCell(i).hp;
    }

    @Test
    public void a1TutorialBattleAttackWinResultAndBackToMap() throws Exception {
        // Paging the opening dialogue with fire reaches the tutorial battle (encounter 0, guided).
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance != null, 60));
        assertEquals(2, GameFlow.instance.getState());
        assertTrue(BattleScreen.isFirstBattle());
        assertTrue(BattleScreen.enemyTurnFlag);
        goldBefore = Game.gameData.getGold();
        int expBefore = Game.gameData.getExp(0);
        int hp = enemyHp();
        // The first guided steps are attack and its target; the enemy loses HP.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null || enemyHp() < hp, 20));
        // Keep confirming through defend, skill and the enemy's turn up to the item's target pick (step 11),
        // which the back key passes; the enemy is kept at 1 HP until the guided steps end.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.enemyTurnCount == 11
                && BattleScreen.getItemBag().getState() == 9, 100));
        assertTrue(enemyHp() > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        // The last texts end the guidance; the next attack wins, the result screen counts exp and gold.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> !BattleScreen.enemyTurnFlag, 40));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 200));
        assertTrue(Game.gameData.getExp(0) > expBefore);
        assertTrue(Game.gameData.getGold() > goldBefore);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 60));
    }

    @Test
    public void a2ForcedBattleOnTheMapThenFlee() throws Exception {
        assertTrue(goldBefore >= 0 && GameFlow.instance.getState() == 1);
        // With cheats on, '*' on the map opens a battle of the default region (BattleScreen(-1)).
        Emulator.press(42);
        assertTrue(Emulator.waitFor(() -> BattleScreen.instance != null, 60));
        assertTrue(!BattleScreen.isPresetBattle());
        assertTrue(enemies().getSlotCount() >= 1);
        // Wait for the command panel, then the right soft key flees (rolled; retried each turn).
        assertTrue(Emulator.pressUntil(Emulator.RIGHT_SOFT, () -> BattleScreen.instance == null, 400));
        assertTrue(Emulator.waitFor(() -> GameFlow.instance.getState() == 1, 200));
    }

    @Test
    public void a3ForcedBattlesWonByAttacksUpToOneOfSeveralEnemiesAndItsDrops() throws Exception {
        int count = 0;
        for (int tries = 0; tries < 6 && count < 2; tries++) {
            assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
            count = enemies().getSlotCount();
            EntryTable party = BattleScreen.getPartyBoard().getBoardState();
            int potions = Game.gameData.getItemCount(143) + Game.gameData.getItemCount(144)
                    + Game.gameData.getItemCount(146);
            // Fire attacks; every kill ends its fade, so the win reaches the result pages.
            assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 800));
            // Each drop rolled at a kill is awarded by the result screen.
            assertEquals(potions + party.dropCount, Game.gameData.getItemCount(143)
                    + Game.gameData.getItemCount(144) + Game.gameData.getItemCount(146));
            assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
        }
        assertTrue(count >= 2);
    }

    @Test
    public void a4DebugScreenOpensAgainAndLoseBattleEndsInTown() throws Exception {
        assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
        assertTrue(Emulator.waitFor(() -> BattleScreen.getItemBag().getState() == 2, 400));
        // '*' toggles the debug screen (which stops the battle) open and shut, each time.
        for (int k = 0; k < 3; k++) {
            Emulator.press(42);
            assertTrue(!BattleScreen.instance.isFinished());
            Emulator.press(42);
            assertTrue(BattleScreen.instance.isFinished());
        }
        // LOSE BATTLE (third row) downs the party; the loss ends the battle and the default event runs.
        Emulator.press(42);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> BattleScreen.instance == null, 600));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
    }
}
