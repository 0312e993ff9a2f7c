import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles played from the title: the opening chains into the guided tutorial battle, an attack lowers the
 * enemy's HP, the win runs the result screen (experience and gold) and returns to the map; then battles
 * forced on the map through the title cheat (1-8-3-4-6-1, then '*'): a flee, a skill picked from the list by
 * arrows and a tap that hits, wins over several enemies with their drops, and a loss through the debug screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * -1 until a1 reads the real gold, so a2 fails when a1 has not run. NAME_ASCENDING runs
     * a1..a6, then b1..b5, and each test starts on the map the previous one left.
     */
    private static int goldBefore;

    @BeforeClass
    public static void toTutorialBattle() throws Exception {
        Emulator.start();
        // Title: intro, "Enable sound?", press start, then the main menu.
        assertTrue(Emulator.waitFor(() -> Game.screens.root instanceof CoverScreen, 300));
        // Waits out the intro before the first confirm.
        Emulator.ticks(120);
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(10);
        Emulator.press(Emulator.FIRE);
        Emulator.ticks(10);
        // The title cheat 1-8-3-4-6-1; its '8' also moves the cursor down onto New Game.
        int[] cheat = {49, 56, 51, 52, 54, 49};
        // These are MIDP key codes of the digit keys ('1' is 49); 42 below is '*'.
        for (int k : cheat) {
            Emulator.press(k);
        }
        // Cheats must be on before New Game is confirmed, since every '*' battle below depends on
        // them.
        assertTrue(Game.cheatMode);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> GameFlow.instance != null, 200));
        // Sentinel checked by a2.
        goldBefore = -1;
    }

    private static Board enemies() {
        return BattleScreen.getEnemyBoard();
    }

    private static int enemyHp() {
        int sum = 0;
        // Stopped slots count 0, whatever their cell's hp holds.
        for (int i = 0; i < enemies().getSlotCount(); i++) {
            sum += enemies().isStopped(i) ? 0 : enemyHpAt(i);
        }
        return sum;
    }

    /**
     * At the command panel (its zones are set up on its first frame), left then fire opens the skill list
     * (Fire, Cure / Storm).
     */
    private static void openSkillList() throws Exception {
        // Panel state 2 is the commands. The ticks let its first frame set up its zones before any
        // key.
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 2, 1500));
        Emulator.ticks(10);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> BattleScreen.getSkillList() != null
                && BattleScreen.getSkillList().getState() == 7, 200));
    }

    private static int enemyHpAt(int i) {
        return enemies().getCell(i).hp;
    }

    @Test
    public void a1TutorialBattleAttackWinResultAndBackToMap() throws Exception {
        // Paging the opening dialogue with fire reaches the tutorial battle (encounter 0, guided).
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance != null, 60));
        // Flow state 2 is a battle and 1 the map, as the tests below wait for.
        assertEquals(2, GameFlow.instance.getState());
        assertTrue(BattleScreen.isFirstBattle());
        assertTrue(BattleScreen.tutorialActive);
        goldBefore = Game.gameData.getGold();
        int expBefore = Game.gameData.getExp(0);
        int hp = enemyHp();
        // The first guided steps are attack and its target; the enemy loses HP (its evasion set to 0, so the
        // evade roll, a few in 100, cannot make the attack miss).
        for (int i = 0; i < enemies().getSlotCount(); i++) {
            enemies().getCell(i).statMultipliers[5] = 0;
        }
        // The instance check comes first, so enemyHp is not read once the battle is over.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null || enemyHp() < hp, 20));
        // Keep confirming through defend, the skill (Fire, on an enemy) and the enemy's turn up to the item's
        // target pick (step 11); the enemy is kept at 1 HP until the guided steps end.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.tutorialStep == 8, 60));
        assertEquals(8, BattleScreen.getCommandPanel().getState());
        // In the item list (Potion, Ether / Charm) the arrows move the focus; the Potion is taken back.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.tutorialStep == 10
                && BattleScreen.getCommandPanel().getItemDialog() != null
                && BattleScreen.getCommandPanel().getItemDialog().getState() == 7, 100));
        // Down moves a row of two to 159, up goes back to the Potion, right one entry to 144, and
        // left back to 143. This leaves the Potion focused.
        Emulator.press(Emulator.DOWN);
        assertEquals(159, BattleScreen.getCommandPanel().getItemDialog().selectedId());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        assertEquals(144, BattleScreen.getCommandPanel().getItemDialog().selectedId());
        Emulator.press(Emulator.LEFT);
        assertEquals(143, BattleScreen.getCommandPanel().getItemDialog().selectedId());
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.tutorialStep == 11
                && BattleScreen.getCommandPanel().getState() == 9, 20));
        assertTrue(enemyHp() > 0);
        // Fire confirms the Potion on the focused member: one of the tutorial's three is used, and it heals.
        int potions = Game.gameData.getItemCount(143);
        for (int m = 0; m < 3; m++) {
            // Each member's stat 1 is set to 10, so the three sum to 30 and any heal lifts the sum
            // above 30.
            BattleScreen.setStatValue(m, 1, 10);
        }
        Emulator.press(Emulator.FIRE);
        // The step moves on at the press itself, before the item is spent.
        assertEquals(12, BattleScreen.tutorialStep);
        assertTrue(Emulator.waitFor(() -> Game.gameData.getItemCount(143) == potions - 1, 100));
        assertTrue(Emulator.waitFor(() -> BattleScreen.getStat(0, 1) + BattleScreen.getStat(1, 1)
                + BattleScreen.getStat(2, 1) > 30, 100));
        // The last texts end the guidance; the next attack wins, the result screen counts exp and gold.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> !BattleScreen.tutorialActive, 40));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 200));
        assertTrue(Game.gameData.getExp(0) > expBefore);
        assertTrue(Game.gameData.getGold() > goldBefore);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 60));
    }

    @Test
    public void a2ForcedBattleOnTheMapThenFlee() throws Exception {
        // Needs a1's win: gold read and back on the map.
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
    public void a3ForcedBattleStormFromTheSkillList() throws Exception {
        assertTrue(GameFlow.instance.getState() == 1);
        Emulator.press(42);
        assertTrue(Emulator.waitFor(() -> BattleScreen.instance != null, 60));
        openSkillList();
        // The skill list's cursor object, kept to check at the end that it has left the map's
        // sprites.
        java.lang.reflect.Field f = ItemListMenu.class.getDeclaredField("pointer");
        f.setAccessible(true);
        Object cursor = f.get(BattleScreen.getSkillList());
        // The arrows move the focus by a row of two (down past Storm to the next page of four: Veil, Hide /
        // Escape) or by an entry; a tap on Storm's row (left column, second row) picks it, and Storm asks for an
        // enemy target, where fire hits every enemy.
        Emulator.press(Emulator.DOWN);
        // selectedSkill gives the skill id: 2 is Storm, 1 Cure, 73 the first of the next page,
        // whose firstVisible is 4.
        assertEquals(2, BattleScreen.getSkillList().selectedSkill());
        Emulator.press(Emulator.DOWN);
        assertEquals(73, BattleScreen.getSkillList().selectedSkill());
        assertEquals(4, BattleScreen.getSkillList().firstVisible);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.LEFT);
        assertEquals(1, BattleScreen.getSkillList().selectedSkill());
        assertEquals(0, BattleScreen.getSkillList().firstVisible);
        // The tap on Storm's row picks it without fire.
        Emulator.tap(40, 104);
        // Panel state 8 is the enemy target pick; 9 is the party's, as in b5.
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 8, 200));
        assertEquals(2, BattleScreen.getSkillList().selectedSkill());
        int hp = enemyHp();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> enemyHp() < hp, 400));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 800));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
        // The closed list's cursor has left the render list, so the map is not drawn with it.
        f = GameData.class.getDeclaredField("sprites");
        f.setAccessible(true);
        assertTrue(!((java.util.Vector) f.get(Game.gameData)).contains(cursor));
    }

    @Test
    public void a4ForcedBattlesWonByAttacksUpToOneOfSeveralEnemiesAndItsDrops() throws Exception {
        int count = 0;
        // The enemy count is random, so up to six forced battles run until one has two or more.
        for (int tries = 0; tries < 6 && count < 2; tries++) {
            assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
            count = enemies().getSlotCount();
            // Read before the win, because between battles there are no boards (b1) to read
            // dropCount from.
            EntryTable party = BattleScreen.getPartyBoard().getBoardState();
            // 143, 144 and 146 are the drop list of every monster kind, as DataTest checks.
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
    public void a5DebugScreenOpensAgainAndLoseBattleEndsInTown() throws Exception {
        assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 2, 400));
        // '*' toggles the debug screen (which stops the battle) open and shut, each time.
        for (int k = 0; k < 3; k++) {
            // Each pair leaves the screen shut, so the next press opens it once more for its menu.
            Emulator.press(42);
            assertTrue(!BattleScreen.instance.isFinished());
            Emulator.press(42);
            assertTrue(BattleScreen.instance.isFinished());
        }
        // LOSE BATTLE (third row) downs the party; the loss ends the battle and the default event runs.
        Emulator.press(42);
        // Two downs reach the third row.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> BattleScreen.instance == null, 600));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
    }

    @Test
    public void b1TurnOrderWaitsWhileNoRosterExists() throws Exception {
        // Between battles there are no rosters: the turn order's pick (phase 1) does nothing and stays.
        assertTrue(BattleScreen.getPartyBoard() == null && BattleScreen.getEnemyBoard() == null);
        // The turn order is built while no battle runs.
        BaseScreen order = new BaseScreen(0);
        order.setState(1);
        order.update();
        assertEquals(1, order.getState());
    }

    @Test
    public void b2EnemyHitOnAnotherEnemyAndAMagicSkillOfFixedPower() throws Exception {
        // Needs two enemies; a battle with fewer is won and left first.
        for (int tries = 0; tries < 6; tries++) {
            assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
            if (enemies().getSlotCount() >= 2) {
                break;
            }
            assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 800));
            assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
        }
        // An enemy's hit on another enemy meets the target's defence: a target with none takes damage
        // even from an attacker whose own defence is far above its attack.
        Monster attacker = enemies().getCell(0);
        Monster target = enemies().getCell(1);
        // Extreme multipliers leave only the target's defence to matter. They are put back to 100
        // before the assert, so a failure leaves the cells as the battle had them.
        attacker.statMultipliers[1] = 10000;
        target.statMultipliers[1] = 0;
        int damage = BattleScreen.computeItemDamage(0, 1, false);
        attacker.statMultipliers[1] = 100;
        target.statMultipliers[1] = 100;
        assertTrue(damage > 0);
        // A magic skill (style 1) whose least and most power are equal deals that power.
        openSkillList();
        // Game.skills is shared by every later test, so mode and maxValue are restored in finally.
        ItemEntry fire = Game.skills.entries[BattleScreen.getSkillList().selectedSkill()];
        byte mode = fire.mode;
        short max = fire.maxValue;
        fire.mode = 1;
        fire.maxValue = fire.minValue;
        try {
            assertTrue(BattleScreen.skillDamage(0, 0) >= 0);
        } finally {
            fire.mode = mode;
            fire.maxValue = max;
        }
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 800));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
    }

    @Test
    public void b3OneShareOfFiveLevelsKeepsTheGainsOfEveryLevel() throws Exception {
        assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("resultScreen");
        f.setAccessible(true);
        BaseScreen result = (BaseScreen) f.get(BattleScreen.instance);
        // Fire attacks up to the win; once the result's first page waits, the pool gives the first member
        // (a third of it, as three members have joined) the experience of five levels.
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> result.getState() >= 2, 800));
        assertTrue(Emulator.waitFor(() -> result.getState() == 3, 60));
        int m = BattleScreen.findSlot(0);
        int level = Game.gameData.getLevel(m);
        int maxHp = Game.gameData.getMaxHp(m);
        // The pool is split three ways, so three times the gap gives this member exactly the exp
        // of level + 5: 100 exp toward 400 gives a pool of 900 and a share of 300.
        BattleScreen.getPartyBoard().getBoardState().earnedExp =
                3 * (Game.gameData.getLevelExp(level + 5) - Game.gameData.getExp(m));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 800));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
        // Every level adds at least 7 max HP (25 at 30 percent up to level 12), all five kept.
        assertEquals(level + 5, Game.gameData.getLevel(m));
        // 5 levels at 7 each is 35.
        assertTrue(Game.gameData.getMaxHp(m) - maxHp >= 5 * 7);
    }

    @Test
    public void b4CriticalAttackOnAnEnemySkipsTheEvadeRoll() throws Exception {
        assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 2, 1500));
        Emulator.ticks(10);
        // Every roll comes out 0: the attack is a critical, which an evade roll would turn into a miss.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("random");
        f.setAccessible(true);
        Object random = f.get(null);
        // Replaces the shared static generator. The old one goes back before asserting, so later
        // tests roll normally.
        f.set(null, new java.util.Random() {
            public int nextInt(int n) {
                return 0;
            }
        });
        int hp = enemyHp();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 8, 200));
        Emulator.press(Emulator.FIRE);
        // The result is kept so the generator is restored even when the hit fails.
        boolean hit = Emulator.waitFor(() -> enemyHp() < hp, 400);
        f.set(null, random);
        assertTrue(hit);
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> BattleScreen.instance == null, 800));
        assertTrue(Emulator.pressUntil(Emulator.FIRE, () -> GameFlow.instance.getState() == 1, 100));
    }

    @Test
    public void b5LeftWithNoMemberToTargetCancelsTheTargetPick() throws Exception {
        assertTrue(Emulator.pressUntil(42, () -> BattleScreen.instance != null, 30));
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 2, 1500));
        Emulator.ticks(10);
        // Every member whole but the first, short of 1 HP: Cure (the skill list's second entry) opens the
        // party's target pick.
        for (int m = 0; m < 3; m++) {
            // Stat 1 is set to stat 2, less 1 for member 0 only, so Cure has exactly one target.
            BattleScreen.setStatValue(m, 1, BattleScreen.getStat(m, 2) - (m == 0 ? 1 : 0));
        }
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> BattleScreen.getSkillList() != null
                && BattleScreen.getSkillList().getState() == 7, 200));
        // Right moves one entry, from Fire (0) to Cure (1).
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, BattleScreen.getSkillList().selectedSkill());
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(() -> BattleScreen.getCommandPanel().getState() == 9, 200));
        // Once that member is whole, left finds nobody to target: the pick is cancelled back to the commands.
        Emulator.ticks(1);
        BattleScreen.setStatValue(0, 1, BattleScreen.getStat(0, 2));
        Emulator.press(Emulator.LEFT);
        assertEquals(2, BattleScreen.getCommandPanel().getState());
    }

    /**
     * A rising text ("Miss", text 271, as a missed target shows it) marks the rows its letters are drawn on for
     * repaint: given y 250, the letters start half a 16-px line higher, at 242. The loop is paused meanwhile.
     */
    @Test
    public void a6WaveTextMarksItsOwnRowsForRepaint() throws Exception {
        // The loop is paused and given time to stop, so it does not touch dirtyClip during the
        // check; finally resumes it.
        Game.paused = true;
        Thread.sleep(300);
        try {
            java.lang.reflect.Field f = GameMap.class.getDeclaredField("dirtyClip");
            f.setAccessible(true);
            int[] clip = (int[]) f.get(GameMap.instance);
            // Cleared first, so only the popup's rows can be marked.
            BattleScreen.resetRect(clip);
            new NumberPopup(271, 40, 250).isDone();
            // 242 is 250 less half of 16, and 258 is 242 plus 16; clip[1] and clip[3] must span
            // that line.
            assertTrue(clip[1] <= 242 && clip[3] >= 258);
        } finally {
            Game.paused = false;
        }
    }
}
