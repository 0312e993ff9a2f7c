/*
 * Runs one turn-based battle between the player's party and an enemy group, and also holds static
 * helpers for combat rolls, drawing, byte buffers, rectangles, resources and record stores. The
 * constructor builds a Region from an encounter id, or takes the default region for id -1. init
 * then copies each party member's saved HP, MP and stats into a per-member battle array and
 * creates the two boards, the command panel, the turn order and the result screen. update steps a
 * numbered state machine; when it leaves the switch by break it calls owner.onPointer, and the
 * outcome is already in region.result. onStart and onStop do the painting and, in cheat mode, run
 * the debug menu. Damage, critical, escape, drop and growth rolls share one Random and read member
 * stats through getStat, and saveUnit writes the battle copy back to the save data.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static, so building a second battle overwrites the first one's boards and
 * arrays. The encounter table must be loaded by initBinaryData before any id other than -1 is
 * passed to the constructor.
 */
public final class BattleScreen extends GameObject implements Focusable {
    /**
     * Set by init only while it is still null, and cleared by release. init reads popup records 12
     * and 13 through this reference rather than through this.
     */
    public static BattleScreen instance;
    /**
     * Configuration of the current battle. Its type selects the tutorial and the mode checks, and
     * its result field carries the outcome that update writes (1, 2 or 3) back to the caller
     * through getResult.
     */
    private static Region region;
    private static Board partyBoard;
    private static Board enemyBoard;
    /**
     * Tracks which side acts and which side is targeted; currentSide and targetSide read from it.
     */
    private static BaseScreen turnOrder;
    private static GameScreen3 commandPanel;
    /**
     * True when init received a Region built from an encounter id, false when it fell back to the
     * default region.
     */
    private static boolean presetBattle;
    /**
     * Reset to false by init and by every debug action that closes the menu.
     */
    static boolean cheatUsed = false;
    private static int tick = 0;
    private static int delay = 1000;
    /**
     * -1 means the debug menu is closed; otherwise it is the highlighted row or page index on
     * debugPage. update returns early while it is 0 or more, and isFinished reports true only at
     * -1.
     */
    private static int debugCursor = -1;
    /**
     * Selects the debug page: 0 is the main list, 1 the encounter picker and 2 the status viewer.
     */
    private static int debugPage = 0;
    /**
     * Number of repetitions for the LEVEL UP row. The key handling in onStop keeps it within
     * 1..99.
     */
    private static int levelUpCount = 1;
    /**
     * Row labels for debug page 0. Row 8 is drawn a second time with MemoryManager.cheatActive
     * appended to it.
     */
    private static String[] debugItems = {"BATTLE TEST", "WIN  BATTLE", "LOSE BATTLE", "STATUS VIEW", "LEVEL UP ",
            "LEVEL UP 5", "LEVEL UP 30", "LEVEL UP EXP", "CheatPCMove: "};
    private GameScreen2 resultScreen;
    public static TextRenderer topBanner;
    public static TextRenderer bottomBanner;
    /**
     * -1 for the default region, otherwise the encounter id; isFirstBattle and isBattle25 compare
     * against it.
     */
    private static int battleId = -1;
    /**
     * Contents of /EFT, a series of length-prefixed records that getRecord slices with readRecord.
     */
    private byte[] effectData;
    /**
     * buildRegion sets this for encounter type 2. While it is true, killEnabled and
     * partyKillEnabled return false and onStop draws the bottom banner.
     */
    static boolean tutorialActive;
    /**
     * onStop reads it to lay out the tutorial banner: step 14 moves the frame and the text, and
     * only some steps show the animated cursor.
     */
    static int tutorialStep;
    /**
     * Encounter table parsed from section 10 of /binEN. buildRegion and the debug picker look
     * entries up here by id or by position.
     */
    private static ShopData[] encounters;
    /**
     * Current step of the update state machine. Writes go through a short cast, and setNextState
     * lets code outside update move it.
     */
    private static int state;
    private static int command = 0;
    /**
     * Battle copy of each member's stats, with 26 slots each. init and loadUnit fill slot 1 HP, 2
     * max HP, 3 MP, 4 max MP, 5 power, 6 magic power, 7 defense, 8 magic defense, 9 speed and 10
     * luck. saveUnit writes back only slots 1..10.
     */
    private static short[][] stats;
    /**
     * Per-member counter that init rolls from the battle copy of speed through counterTable.
     */
    private static short[] battleCounters;
    /**
     * Three row values, starting as 0, 1, 0, that setFormationRow and getFormationRow write and
     * read by index.
     */
    private static byte[] formationRows;
    /**
     * Percent multipliers per member and stat, starting at 100. getStat scales stats by them and
     * applyStatRate clamps them. Entry 25 instead holds the raw evasion value that evasionOf
     * returns.
     */
    private static short[][] statRates;
    /**
     * How many turns each rate change has lasted. applyStatRate starts a count at 1,
     * updateStatRates ages it, and 0 means the rate was reset.
     */
    private static short[][] rateTurns;
    /**
     * When a member's entry is true, getStat cuts stats 5..10 to 70 percent after the rate
     * scaling.
     */
    public static boolean[] weakened;
    /**
     * Maps a growth result index to a stat number, with -1 for indexes that have no stat;
     * getGrowthStat reads it.
     */
    private static int[] growthStats;
    /**
     * Each growth table has seven rows. Columns 0 and 1 give the HP range, 2 and 3 the MP range,
     * and 4 the flat gain for the other stats. Columns 5..12 are per-row percent weights that
     * pickRow sums for HP, MP, power, magic power, defense, magic defense, speed and luck.
     */
    private static int[][] growthDefault;
    /**
     * applyGrowth uses this table when findSlot returns 1; growth2, growth3 and growth4 go with
     * slots 2, 3 and 4, and any other slot uses growthDefault.
     */
    private static int[][] growth1;
    private static int[][] growth2;
    private static int[][] growth3;
    private static int[][] growth4;
    /**
     * Gains from the last applyGrowth call, at index 1 for HP, 3 for MP and 7..12 for the other
     * stats. Every other index is zeroed at the start of each call.
     */
    private static int[] lastGrowth;
    /**
     * Rows of {highest speed, minimum, upper bound}. rollBattleCounter uses the first row whose
     * speed limit is at least the member's speed.
     */
    private static int[][] counterTable;
    /**
     * Rows of {low, high, percent}. The magic power minus magic defense difference selects a
     * percent for magic damage, and the percent stays 100 when no row covers the difference.
     */
    private static int[][] magicRateTable;
    /**
     * Rows of {highest attack, threshold, low, high} for computeSkillDamage. When the damage is at
     * or below the threshold, a draw from low up to high - 1 replaces it.
     */
    private static int[][] minDamageTable;
    /**
     * Four {base, upper} ranges that rollPortion picks from by rank.
     */
    private static int[][] encounterRanges;
    private static final Font font;
    private static int fontHeight;
    private static int lineHeight;
    private static int halfLine;
    /**
     * Pairs of {fill, outline} packed RGB colors that drawText selects by colorSet.
     */
    private static final int[][] textColors;
    /**
     * rollEscape reads this table in pairs. Entries 0 and 2 are speed-difference limits, scaled by
     * 100 when compared. Entries 1, 3 and 5 are the escape percents for the three bands.
     */
    private static int[] escapeTable;
    private static int[] tempRect;
    /**
     * loadPalette zeroes this 18-entry buffer before each call and passes it to Layout.load.
     */
    private static int[] paletteBuffer;
    /**
     * Shared by every roll in this class; seedRandom reseeds it from the clock.
     */
    private static Random random;
    /**
     * Scratch space for drawValue's digits, also handed out by getCharBuffer. It holds 100 chars.
     */
    private static char[] charBuffer;

    static {
        int[] screenRect = {0, 0, 240, 320};
        formationRows = new byte[]{0, 1, 0};
        int[] iconIds = {255, 256, 257, 258, 259, 240, 241, 260, 225, 226, 261, 95, 263};
        growthStats = new int[]{1, 2, 3, 4, -1, -1, -1, 5, 6, 7, 8, 9, 10};
        growthDefault = new int[][]{{25, 35, 3, 5, 0, 0, 75, 0, 3, 0, 0, 0, 25},
                {40, 50, 5, 7, 1, 10, 25, 35, 36, 37, 30, 25, 30}, {50, 60, 7, 9, 3, 35, 0, 45, 36, 60, 30, 35, 40},
                {60, 70, 9, 11, 5, 35, 0, 20, 25, 3, 40, 40, 5}, {65, 75, 11, 13, 7, 15, 0, 0, 0, 0, 0, 0, 0},
                {75, 85, 14, 16, 9, 5, 0, 0, 0, 0, 0, 0, 0}, {90, 110, 17, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0}};
        growth1 = new int[][]{{25, 35, 3, 5, 0, 5, 25, 15, 0, 5, 0, 0, 20}, {40, 50, 5, 7, 1, 30, 30, 60, 5, 65, 0, 0, 35},
                {50, 60, 7, 9, 3, 40, 25, 25, 25, 30, 30, 25, 25}, {60, 70, 9, 11, 5, 20, 20, 0, 50, 0, 35, 30, 20},
                {65, 75, 11, 13, 7, 5, 0, 0, 20, 0, 25, 45, 0}, {75, 85, 14, 16, 9, 0, 0, 0, 0, 0, 10, 0, 0},
                {90, 110, 17, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0}};
        growth2 = new int[][]{{25, 35, 3, 5, 0, 0, 75, 0, 0, 0, 0, 0, 20}, {40, 50, 5, 7, 1, 3, 25, 55, 25, 35, 25, 20, 35},
                {50, 60, 7, 9, 3, 12, 0, 45, 25, 35, 75, 35, 35}, {60, 70, 9, 11, 5, 25, 0, 0, 35, 25, 0, 45, 10},
                {65, 75, 11, 13, 7, 40, 0, 0, 15, 5, 0, 0, 0}, {75, 85, 14, 16, 9, 20, 0, 0, 0, 3, 0, 0, 0},
                {90, 110, 17, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0}};
        growth3 = new int[][]{{25, 35, 3, 5, 0, 45, 0, 50, 0, 20, 0, 10, 10},
                {40, 50, 5, 7, 1, 30, 20, 50, 0, 70, 5, 30, 35}, {50, 60, 7, 9, 3, 25, 40, 0, 10, 10, 5, 35, 30},
                {60, 70, 9, 11, 5, 0, 35, 0, 20, 0, 10, 25, 20}, {65, 75, 11, 13, 7, 0, 5, 0, 30, 0, 35, 0, 5},
                {75, 85, 14, 16, 9, 0, 0, 0, 40, 0, 45, 0, 0}, {90, 110, 17, 19, 11, 0, 0, 0, 0, 0, 0, 0, 0}};
        growth4 = new int[][]{{25, 35, 3, 5, 0, 0, 100, 0, 30, 0, 15, 30, 40},
                {40, 50, 5, 7, 1, 0, 0, 0, 55, 0, 60, 50, 60}, {50, 60, 7, 9, 3, 0, 0, 20, 15, 30, 25, 20, 0},
                {60, 70, 9, 11, 5, 0, 0, 30, 0, 35, 0, 0, 0}, {65, 75, 11, 13, 7, 15, 0, 40, 0, 25, 0, 0, 0},
                {75, 85, 14, 16, 9, 30, 0, 10, 0, 10, 0, 0, 0}, {90, 110, 17, 19, 11, 55, 0, 0, 0, 0, 0, 0, 0}};
        lastGrowth = new int[13];
        counterTable = new int[][]{{29, 1, 8}, {59, 1, 12}, {89, 1, 13}, {119, 2, 14}, {149, 2, 14}, {179, 2, 14}, {209, 3, 16},
                {239, 3, 16}, {269, 3, 16}, {299, 4, 16}, {329, 4, 16}, {359, 4, 16}, {389, 5, 18}, {419, 5, 18},
                {449, 5, 18}, {479, 6, 18}, {509, 6, 18}, {539, 6, 18}, {569, 7, 20}, {599, 7, 20}, {629, 7, 20},
                {659, 8, 20}, {689, 8, 20}, {719, 8, 20}, {749, 9, 20}, {779, 9, 20}, {809, 9, 20}, {839, 10, 22},
                {869, 10, 22}, {899, 10, 22}, {929, 10, 24}, {959, 10, 24}, {989, 10, 24}, {9999, 12, 24}};
        magicRateTable = new int[][]{{-999, -201, 10}, {-200, -101, 50}, {-100, -51, 70}, {-50, -1, 90}, {0, 0, 100}, {1, 50, 110},
                {51, 100, 130}, {101, 200, 150}, {201, 999, 200}};
        minDamageTable = new int[][]{{49, 0, 1, 8}, {75, 5, 5, 16}, {99, 16, 16, 24}, {149, 36, 36, 50}, {199, 48, 48, 64},
                {9999, 56, 56, 80}};
        encounterRanges = new int[][]{{3, 8}, {5, 10}, {3, 12}, {7, 12}};
        Font.getFont(32, 0, 0);
        Font.getFont(32, 0, 16);
        textColors = new int[][]{{0, 12566463}, {16777215, 16711680}, {621604, 10420151}, {16777215, 9869055}};
        int[][] altColors = {{0, 12566463}, {13500482, 16750296}, {621604, 10420151}, {255, 9869055}};
        int[] slotIds = {3, 4, 5, 6, 7, 8, 9};
        escapeTable = new int[]{-20, 50, 30, 75, 31, 95};
        int[] cursorOffsets = {2, 4, 2, 4, 2, 4, 1, 1, 2, 4, 2, 4, -1, -1, 2, 4};
        tempRect = new int[4];
        paletteBuffer = new int[18];
        // Font.getFont(32, 0, 8) asks MIDP for a proportional, plain, small font. The line metrics
        // below come from its height.
        fontHeight = (font = Font.getFont(32, 0, 8)).getHeight();
        BattleScreen.font.charWidth(' ');
        // lineHeight is the font height plus 2 and halfLine is half of that. For example, a
        // 14-pixel font gives 16 and 8.
        halfLine = (lineHeight = fontHeight + 2) >> 1;
        random = new Random();
        charBuffer = new char[100];
    }

    public static Region getRegion() {
        return region;
    }

    public static boolean isPresetBattle() {
        return presetBattle;
    }

    /**
     * Enemies and members brought to 0 HP fall, except during the guided tutorial, which keeps
     * them at 1 HP until its last step. The other switches keep full detail and no forced HP bars.
     */
    public static boolean killEnabled() {
        return !tutorialActive;
    }

    public static boolean partyKillEnabled() {
        return !tutorialActive;
    }

    public static boolean lowDetail() {
        return false;
    }

    public static boolean forceBars() {
        return false;
    }

    /** Animation of the enemy death effect (archive record 14) for enemy slot index, 0..3. */
    public static int deathAnimation(int index) {
        return enemyBoard.getCell(index).template.rank;
    }

    /** Effect kind of an enemy action's animation id, numbered like the skills' (id + 1). */
    public static int effectAnimation(int animation) {
        return animation + 1;
    }

    /** Slot of the current (or last) target on the side targetSide names. */
    public static int getTargetIndex() {
        return (targetSide() == 0 ? partyBoard : enemyBoard).firstActiveSlot();
    }

    /** False when the player already holds 99 of item, the most a stack takes. */
    public static boolean canObtain(int item) {
        return Game.gameData.getItemCount(item) < 99;
    }

    public static boolean isBattle25() {
        return battleId == 25;
    }

    public static boolean isFirstBattle() {
        return battleId == 0;
    }

    /**
     * Creates a controller bound to this object and records the id for isFirstBattle and
     * isBattle25. It then builds the battle either from the encounter table or, for -1, from the
     * default region. For any other id, buildRegion falls back to entry 0 when the id is not in
     * the table.
     */
    BattleScreen(int id) {
        controller = new Controller(this);
        BattleScreen.battleId = id;
        if (id == -1) {
            init((Region) null);
            return;
        }
        init(buildRegion(id));
    }

    /**
     * Loads /EFT and settles the region. It copies each member that has a slot into stats and
     * rolls the battle counters. It then loads the number popup layouts and creates fresh boards
     * and screens. config is non-null before the enemy board is built from its pattern and enemy
     * ids.
     */
    private void init(Region config) {
        effectData = loadResource("/EFT");
        // Both flags are reset on every init, including the in-place rebuild from the debug
        // encounter picker.
        cheatUsed = false;
        presetBattle = false;
        if (config != null) {
            presetBattle = true;
            BattleScreen.region = config;
            // Result 0 means the battle is still undecided; update later writes 1, 2 or 3.
            config.result = 0;
        } else {
            Region created = ItemLists.createDefaultRegion();
            config = created;
            BattleScreen.region = created;
            created.result = 0;
        }
        if (instance == null) {
            instance = this;
        }
        // Arrays are made for every member index, even those not in the party. Rates start at 100
        // percent, so getStat returns the raw stat until a buff is applied.
        battleCounters = new short[GameData.MEMBERS];
        stats = new short[GameData.MEMBERS][];
        statRates = new short[GameData.MEMBERS][];
        rateTurns = new short[GameData.MEMBERS][];
        weakened = new boolean[GameData.MEMBERS];
        for (int i = 0; i < GameData.MEMBERS; i++) {
            stats[i] = new short[26];
            statRates[i] = new short[26];
            for (int j = 0; j < statRates[i].length; j++) {
                statRates[i][j] = 100;
            }
            rateTurns[i] = new short[26];
        }
        // Members with no save slot keep all-zero stats.
        for (int i = 0; i < GameData.MEMBERS; i++) {
            int slot;
            if ((slot = findSlot(i)) >= 0) {
                stats[i][1] = (short) Game.gameData.getHp(slot);
                stats[i][2] = (short) Game.gameData.getMaxHp(slot);
                stats[i][3] = (short) Game.gameData.getMp(slot);
                stats[i][4] = (short) Game.gameData.getMaxMp(slot);
                stats[i][5] = (short) Game.gameData.getPower(slot);
                stats[i][6] = (short) Game.gameData.getMagicPower(slot);
                stats[i][7] = (short) Game.gameData.getDefense(slot);
                stats[i][8] = (short) Game.gameData.getMagicDefense(slot);
                stats[i][9] = (short) Game.gameData.getSpeed(slot);
                stats[i][10] = (short) Game.gameData.getLuck(slot);
            }
        }
        // The counter is rolled from the battle copy of speed, stats[i][9], so this loop must come
        // after the copy loop above.
        for (int i = 0; i < battleCounters.length; i++) {
            if (findSlot(i) >= 0) {
                battleCounters[i] = (short) rollBattleCounter(stats[i][9]);
            }
        }
        EffectPool.init();
        // Any exception from reading or loading records 12 and 13 is swallowed, and setup carries
        // on.
        try {
            byte[] digitRecord = instance.getRecord(12);
            (NumberPopup.digits = new Layout()).load(digitRecord, 0);
            byte[] effectRecord = instance.getRecord(13);
            (NumberPopup.effects = new Layout()).load(effectRecord, 0);
        } catch (Exception e) {
        }
        NumberPopup.finished = false;
        turnOrder = new BaseScreen(0);
        commandPanel = new GameScreen3();
        partyBoard = new Board();
        // For preset battles, enemyIds holds the enemyId * 10 + level values written by
        // buildRegion.
        enemyBoard = new Board(config.pattern, config.enemyIds);
        resultScreen = new GameScreen2();
        // The state restarts at 0, so the next update begins with the fade.
        state = (short) 0;
        topBanner = new TextRenderer();
        bottomBanner = new TextRenderer();
        turnOrder.setState(0);
    }

    /**
     * Returns a copy of the given /EFT record; readRecord describes the layout.
     */
    public final byte[] getRecord(int index) {
        return readRecord(effectData, index);
    }

    /**
     * Frees the boards, screens, popups and stat arrays and clears instance. After this the board
     * and panel getters return null, so code that reads the battle must wait until init runs
     * again.
     */
    public final void release() {
        Game.statusBar.setTitle(-1, 0);
        region = null;
        enemyBoard.release();
        partyBoard.release();
        commandPanel.release();
        turnOrder.release();
        enemyBoard = null;
        partyBoard = null;
        commandPanel = null;
        turnOrder = null;
        EffectPool.release();
        NumberPopup.digits = null;
        NumberPopup.effects = null;
        NumberPopup.finished = false;
        stats = null;
        battleCounters = null;
        instance = null;
        resultScreen.release();
        resultScreen = null;
        topBanner = null;
        bottomBanner = null;
        System.gc();
    }

    public final void onPointer(int x, int y) {
    }

    /**
     * State machine: 0 starts the fade, 1 runs the battle, 5 settles a win or a flee, 6 and 7 write
     * results 1 and 3, 8 shows the result screen, and 9 just exits. Leaving via break hands
     * control back to owner.
     */
    public final void update() {
        // In cheat mode, pending controller id 0 or key bit 0x40000 toggles the debug menu. While
        // the menu is open, the controller still updates but the battle state machine does not
        // advance.
        if (Game.cheatMode) {
            if (Controller.isPendingId(0) || (Game.keysPressed & 0x40000) != 0) {
                if (-1 == debugCursor) {
                    setDebugMenuOpen(true);
                } else {
                    setDebugMenuOpen(false);
                }
            }
            controller.update();
            if (debugCursor >= 0) {
                return;
            }
        }
        switch (state) {
            case 0:
                // Fade 4 is started once. State 1 then waits for the fade to end before it updates
                // any battle object.
                Game.gameData.startFade(4, false);
                state++;
                return;
            case 1:
                if (!Game.gameData.isFading()) {
                    commandPanel.update();
                    partyBoard.update();
                    enemyBoard.update();
                    turnOrder.update();
                }
                return;
            case 5:
                Game.statusBar.setTabs(72, 72);
                if (!Game.gameData.isFading()) {
                    topBanner.reset();
                    // After a flee (enemies still standing) the base stats are copied back into
                    // stats and saved with the HP and MP left, so battle buffs are dropped.
                    if (!enemyBoard.noneActive()) {
                        for (int i = 0; i < GameData.MEMBERS; i++) {
                            if (Board.isAssigned(i)) {
                                loadUnit(i);
                                saveUnit(i);
                            }
                        }
                        region.result = 2;
                        break;
                    }
                    // On a win, state 8 runs the result screen before result 2 is written.
                    state = (short) 8;
                    Game.statusBar.setTitle(233, 1);
                    Game.playSound(27, false);
                    return;
                }
                return;
            // States 6 and 7 give every battle object one last update, then write result 1 or 3
            // and leave through break.
            case 6:
                commandPanel.update();
                partyBoard.update();
                enemyBoard.update();
                turnOrder.update();
                region.result = 1;
                break;
            case 7:
                commandPanel.update();
                partyBoard.update();
                enemyBoard.update();
                turnOrder.update();
                region.result = 3;
                break;
            case 8:
                Game.statusBar.setTabs(243, 72);
                // Whenever the result screen is idle it restarts and a fade 0 begins. When
                // updateResult returns -1, the battle ends with result 2.
                if (resultScreen.isIdle()) {
                    resultScreen.restart();
                    Game.gameData.startFade(0, false);
                }
                if (resultScreen.updateResult() == -1) {
                    region.result = 2;
                    break;
                }
                return;
            // State 9 leaves at once without writing a result; the default case ignores unknown
            // states.
            case 9:
                break;
            default:
                return;
        }
        // By this point region.result holds the outcome, so the owner can read it through
        // getResult.
        owner.onPointer(0, 0);
    }

    /**
     * Sets the shared graphics for layouts when a layout exists. Once the battle has started
     * (state above 0), it paints the overlays of both boards.
     */
    public final void onStart() {
        if (Game.gameData.getLayout() != null) {
            Layout.setGraphics(Game.graphics);
        }
        if (state <= 0) {
            return;
        }
        partyBoard.paintOverlay(Game.graphics);
        enemyBoard.paintOverlay(Game.graphics);
    }

    /**
     * Paints one frame. State 8 draws the result screen, state 9 draws nothing, and other states
     * draw the turn order, the enemy board, the party board and the command panel in that order,
     * so later ones draw over earlier ones. The top banner, the tutorial banner and any open debug
     * page follow. Debug-page key input is handled here during painting, not in update.
     */
    public final void onStop() {
        if (state <= 0) {
            return;
        }
        switch (state) {
            case 8:
                resultScreen.paint(Game.graphics);
                break;
            case 9:
                return;
            default:
                turnOrder.paint(Game.graphics);
                enemyBoard.paint(Game.graphics);
                partyBoard.paint(Game.graphics);
                commandPanel.paint(Game.graphics);
                break;
        }
        if (topBanner != null) {
            TextRenderer box = topBanner;
            if (box.visible) {
                // The banner's rectangle comes from frame 57 of its layout. It goes through
                // markDirty, and so on to GameMap, before the banner is drawn.
                box.layout.getFrameRect(box.rect, 57, 0, 0, 0);
                int[] rect = box.rect;
                rect[0] = rect[0];
                int[] rect2 = box.rect;
                rect2[2] = rect2[2];
                markDirty(box.rect);
                box.layout.drawFrame(57, 0, 0, 0);
                if (box.text != null) {
                    // A textLength of -1 means the whole text; the first time the text is drawn,
                    // it is fixed to the array length.
                    if (box.textLength == -1) {
                        box.textLength = box.text.length;
                    }
                    Game.text.drawBouncingText(box.text, 0, box.textLength, box.layout.getX(57, 1), box.layout.getY(57, 1), 0, 2, 110, 12);
                    // The icon, the label and the item rating are drawn only when set: iconId not
                    // -1, label not null, itemId not -1. The label ends 10 pixels left of the
                    // rating position.
                    if (box.iconId != -1) {
                        box.layout.drawFrame(box.iconId, box.layout.getX(57, 2), box.layout.getY(57, 2), 0);
                    }
                    if (box.label != null) {
                        Game.text.drawTextAligned(box.label, 0, box.label.length, box.layout.getX(57, 4) - 10, box.layout.getY(57, 3), 0, 10);
                    }
                    if (box.itemId != -1) {
                        ItemListMenu.drawRating(box.itemId, box.layout.getX(57, 4), box.layout.getY(57, 4));
                    }
                }
            }
        }
        TextRenderer info;
        // The tutorial banner shows only while the tutorial runs and the command panel is in
        // neither state 1 nor state 3.
        if (bottomBanner != null && commandPanel.getState() != 1 && commandPanel.getState() != 3 && (info = bottomBanner).visible && tutorialActive) {
            info.layout.getFrameRect(info.rect, 0, 0, 0, 0);
            int[] rect = info.rect;
            rect[0] = rect[0];
            int[] rect2 = info.rect;
            rect2[2] = rect2[2];
            markDirty(info.rect);
            int bottomY = info.layout.getY(0, 3);
            int topY = info.layout.getY(0, 0);
            // At step 14 the banner uses frame 175 and is moved vertically by the gap between
            // anchors 0 and 3, and the text sits at anchor 3. Other steps use frame 0, put the
            // text at anchor 0 and draw the extra UI sprite frame 49.
            info.layout.drawFrame(tutorialStep != 14 ? 0 : 175, 0, -3 - (tutorialStep == 14 ? topY - bottomY : 0), 0);
            if (info.textLength != -1 && info.text != null) {
                Game.text.drawSimple(info.text, info.textLength, 20, tutorialStep == 14 ? bottomY : topY, 0, 20);
            }
            if (tutorialStep != 14) {
                Game.uiSprite.drawFrame(49, info.layout.getX(0, 2), info.layout.getY(0, 2), 0);
            }
            // The animated cursor shows on steps below 1, on steps 5 and 6, and on steps above 11.
            // It sits at x 232, and its y follows the step-14 shift.
            if (tutorialStep < 1 || tutorialStep == 5 || tutorialStep == 6 || tutorialStep > 11) {
                info.cursor.setPos(232, 324 - (tutorialStep == 14 ? topY - bottomY : 0));
                info.cursor.advanceFrame();
                info.cursor.draw(Game.graphics);
            }
        }
        if (debugCursor >= 0) {
            switch (debugPage) {
                case 0: {
                    if (-1 != debugCursor) {
                        setColorRgb(Game.graphics, 0);
                        // Page 0 fills a box one lineHeight tall per item, then draws each label
                        // outlined when it is the highlighted row.
                        int step = lineHeight;
                        Game.graphics.fillRect(20, 20, 160, step * debugItems.length);
                        for (int i = 0; i < debugItems.length; i++) {
                            drawText(Game.graphics, debugItems[i], 36, 20 + i * step, 0, 1, i == debugCursor);
                        }
                        // Row 8 is drawn again over its plain label with the cheat flag appended.
                        // Row 4 also gets the current level-up count at x 90.
                        drawText(Game.graphics, debugItems[8] + MemoryManager.cheatActive, 36, 20 + step * 8, 0, 1, 8 == debugCursor);
                        drawText(Game.graphics, String.valueOf(levelUpCount), 90, 20 + step * 4, 0, 1, 4 == debugCursor);
                        // While row 4 is highlighted, key bits change the count by 1, 10 or 50 per
                        // press, and the result is clamped to 1..99. For example, 95 plus 50 gives
                        // 145, which is clamped to 99.
                        if (debugCursor == 4) {
                            if ((Game.keysPressed & 0x1002) != 0) {
                                levelUpCount--;
                            } else if ((Game.keysPressed & 0x2008) != 0) {
                                levelUpCount++;
                            } else if ((Game.keysPressed & 0x10) != 0) {
                                levelUpCount -= 10;
                            } else if ((Game.keysPressed & 0x40) != 0) {
                                levelUpCount += 10;
                            } else if ((Game.keysPressed & 0x80) != 0) {
                                levelUpCount -= 50;
                            } else if ((Game.keysPressed & 0x200) != 0) {
                                levelUpCount += 50;
                            }
                            if (levelUpCount > 99) {
                                levelUpCount = 99;
                            } else if (levelUpCount < 1) {
                                levelUpCount = 1;
                            }
                        }
                        int touched;
                        // When the controller reports a touched icon button, a touch row is
                        // registered for each item, lineHeight apart.
                        if (debugCursor >= 0 && (touched = controller.addIconButton(1, 14, 0, 69, 4, 69)) != -1) {
                            controller.fillRow(1, touched, debugItems.length, 0, 20, 160, step, 0, 0, step);
                        }
                        if (isUpPressed()) {
                            // Up and down clamp the cursor to the nine rows instead of wrapping.
                            // Each returns at once, so a move and a selection never happen in the
                            // same frame.
                            debugCursor = --debugCursor >= 0 ? debugCursor : 0;
                            return;
                        }
                        if (isDownPressed()) {
                            debugCursor = ++debugCursor < debugItems.length ? debugCursor : debugItems.length - 1;
                            return;
                        }
                        // Key bit 2 or a select key runs the highlighted row.
                        if ((Game.keysPressed & 2) != 0 || isSelectPressed()) {
                            GameScreen3 view = commandPanel;
                            BaseScreen order = turnOrder;
                            BaseScreen enemies = enemyBoard;
                            BaseScreen party = partyBoard;
                            switch (debugCursor) {
                                // Row 0 opens page 1, the encounter picker, at its first entry.
                                case 0:
                                    debugCursor = 0;
                                    debugPage = 1;
                                    controller.reset();
                                    return;
                                // Row 1 sets every enemy's HP to 0, then forces the panel, party,
                                // enemies and turn order into states 1, 2, 3 and 2. Row 2 uses the
                                // same sequence after zeroing the party's HP.
                                case 1: {
                                    debugCursor = -1;
                                    cheatUsed = false;
                                    Board board = enemyBoard;
                                    for (int i = 0; i < board.getSlotCount(); i++) {
                                        board.getCell(i).setHp(0);
                                    }
                                    view.setState(1);
                                    party.setState(2);
                                    enemies.setState(3);
                                    view.updateSelection();
                                    view.refresh();
                                    order.setState(2);
                                    return;
                                }
                                case 2:
                                    debugCursor = -1;
                                    cheatUsed = false;
                                    // HP (stat 1) is set to 0 for every member index, whether
                                    // assigned or not.
                                    for (int i = 0; i < GameData.MEMBERS; i++) {
                                        setStatValue(i, 1, 0);
                                    }
                                    view.setState(1);
                                    party.setState(2);
                                    enemies.setState(3);
                                    view.updateSelection();
                                    view.refresh();
                                    order.setState(2);
                                    return;
                                // Row 3 opens page 2, the status viewer, at member 0.
                                case 3:
                                    debugCursor = 0;
                                    debugPage = 2;
                                    Game.statusBar.setTabs(72, 73);
                                    controller.reset();
                                    return;
                                case 4:
                                    // Each repetition grows the stats, refills HP and MP, saves,
                                    // and raises the level by one; setLevel ignores levels of
                                    // 100 or more.
                                    for (int n = 0; n < levelUpCount; n++) {
                                        // applyGrowth reads the level before setLevel raises it,
                                        // so each repetition scales HP by the level at its start.
                                        // For example, a count of 3 on a level-10 member rolls
                                        // growth at levels 10, 11 and 12 and ends at 13. saveUnit
                                        // stores the refilled HP and MP along with the new stats.
                                        for (int slot = 0; slot < GameData.MEMBERS; slot++) {
                                            if (Board.isAssigned(slot)) {
                                                applyGrowth(slot, true);
                                                restoreHp(slot);
                                                restoreMp(slot);
                                                int level = getLevel(slot);
                                                addStat(slot, 0, 1);
                                                saveUnit(slot);
                                                setLevel(slot, level + 1);
                                            }
                                        }
                                    }
                                    debugCursor = -1;
                                    cheatUsed = false;
                                    return;
                                // Rows 5 and 6 repeat the same growth step a fixed 5 and 30 times;
                                // levelUpCount is not used.
                                case 5:
                                    for (int n = 0; n < 5; n++) {
                                        for (int slot = 0; slot < GameData.MEMBERS; slot++) {
                                            if (Board.isAssigned(slot)) {
                                                applyGrowth(slot, true);
                                                restoreHp(slot);
                                                restoreMp(slot);
                                                int level = getLevel(slot);
                                                addStat(slot, 0, 1);
                                                saveUnit(slot);
                                                setLevel(slot, level + 1);
                                            }
                                        }
                                    }
                                    debugCursor = -1;
                                    cheatUsed = false;
                                    return;
                                case 6:
                                    for (int n = 0; n < 30; n++) {
                                        for (int slot = 0; slot < GameData.MEMBERS; slot++) {
                                            if (Board.isAssigned(slot)) {
                                                applyGrowth(slot, true);
                                                restoreHp(slot);
                                                restoreMp(slot);
                                                int level = getLevel(slot);
                                                addStat(slot, 0, 1);
                                                saveUnit(slot);
                                                setLevel(slot, level + 1);
                                            }
                                        }
                                    }
                                    debugCursor = -1;
                                    cheatUsed = false;
                                    return;
                                // Row 7 refills HP and MP, then sets each member's experience to
                                // one below the value getNextExp gives for the member's slot.
                                case 7:
                                    for (int slot = 0; slot < GameData.MEMBERS; slot++) {
                                        if (Board.isAssigned(slot)) {
                                            restoreHp(slot);
                                            restoreMp(slot);
                                            int member = findSlot(slot);
                                            setExp(slot, Game.gameData.getNextExp(member) - 1);
                                        }
                                    }
                                    debugCursor = -1;
                                    cheatUsed = false;
                                    return;
                                // Row 8 only flips the cheat flag and keeps the menu open.
                                case 8:
                                    MemoryManager.cheatActive = !MemoryManager.cheatActive;
                                    return;
                                default:
                                    return;
                            }
                        }
                    }
                    return;
                }
                case 1:
                    drawEncounterSelect();
                    return;
                // The status viewer: left and right cycle through three member pages and then one
                // page per enemy slot, wrapping at both ends. For example, with 2 enemy slots
                // there are 5 pages, and pressing right on page 4 returns to page 0.
                case 2: {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(10, 10, 220, 210);
                    Game.graphics.setColor(16777215);
                    if (isRightPressed()) {
                        debugCursor++;
                    } else if (isLeftPressed()) {
                        debugCursor--;
                    }
                    int total = 3 + enemyBoard.getSlotCount();
                    if (debugCursor < 0) {
                        debugCursor = total - 1;
                    } else if (debugCursor >= total) {
                        debugCursor = 0;
                    }
                    // Select resets the cursor to 0 and goes back to page 0, but the rest of this
                    // frame still draws the status of member 0.
                    if (isSelectPressed()) {
                        debugCursor = 0;
                        debugPage = 0;
                    }
                    if (debugCursor < 3) {
                        // The name comes from text line findSlot(cursor). The numbers come from
                        // getStat, so rate buffs and the weakened cut are included.
                        int slot = findSlot(debugCursor);
                        char[] name = new char[8];
                        Game.text.copyLine(slot + 0, name, 0);
                        Game.graphics.drawString("NAME:", 20, 20, 0);
                        Game.graphics.drawChars(name, 0, 8, 60, 20, 0);
                        Game.graphics.drawString("LEVEL:" + getLevel(debugCursor), 20, 34, 0);
                        Game.graphics.drawString("MAXHP:" + getStat(debugCursor, 2), 20, 48, 0);
                        Game.graphics.drawString("HP:" + getStat(debugCursor, 1), 20, 62, 0);
                        Game.graphics.drawString("MAXMP:" + getStat(debugCursor, 4), 20, 76, 0);
                        Game.graphics.drawString("MP:" + getStat(debugCursor, 3), 20, 90, 0);
                        Game.graphics.drawString("POW:" + getStat(debugCursor, 5), 20, 104, 0);
                        Game.graphics.drawString("DEF:" + getStat(debugCursor, 7), 20, 118, 0);
                        Game.graphics.drawString("MPOW:" + getStat(debugCursor, 6), 20, 132, 0);
                        Game.graphics.drawString("MDEF:" + getStat(debugCursor, 8), 20, 146, 0);
                        Game.graphics.drawString("SPEED:" + getStat(debugCursor, 9), 20, 160, 0);
                        Game.graphics.drawString("LUCK:" + getStat(debugCursor, 10), 20, 174, 0);
                        Game.graphics.drawString("AVOID:" + evasionOf(debugCursor), 20, 188, 0);
                        Game.graphics.drawString("BTTLCOUNTER:" + battleCounters[debugCursor], 20, 202, 0);
                        // The soft key sets the shown member's HP to 1; the enemy branch below
                        // does the same for the enemy.
                        if (isSoftKeyPressed()) {
                            Game.statusBar.setTabs(72, 72);
                            setStatValue(debugCursor, 1, 1);
                        }
                    } else {
                        int index = debugCursor - 3;
                        Monster monster = enemyBoard.getCell(index);
                        char[] name = monster.template.name;
                        Game.graphics.drawString("NAME:", 20, 20, 0);
                        Game.graphics.drawChars(name, 0, name.length, 50, 20, 0);
                        Game.graphics.drawString("MAXHP:" + monster.maxHp, 20, 34, 0);
                        Game.graphics.drawString("HP:" + monster.hp, 20, 48, 0);
                        Game.graphics.drawString("MAXMP:" + monster.maxMp, 20, 62, 0);
                        Game.graphics.drawString("MP:" + monster.mp, 20, 76, 0);
                        Game.graphics.drawString("POW:" + monster.getAttack(), 20, 90, 0);
                        Game.graphics.drawString("DEF:" + monster.getDefense(), 20, 104, 0);
                        Game.graphics.drawString("MPOW:" + monster.getMagic(), 20, 118, 0);
                        // MDEF shows getRange, the same value skillDamage uses as an enemy's magic
                        // defense.
                        Game.graphics.drawString("MDEF:" + monster.getRange(), 20, 132, 0);
                        Game.graphics.drawString("SPEED:" + monster.getSpeed(), 20, 146, 0);
                        Game.graphics.drawString("LUCK:" + monster.getLuck(), 20, 160, 0);
                        Game.graphics.drawString("AVOID:" + monster.statMultipliers[5], 20, 174, 0);
                        Game.graphics.drawString("BTTLCOUNTER:" + enemyBoard.getTurnLevel(index), 20, 188, 0);
                        if (isSoftKeyPressed()) {
                            Game.statusBar.setTabs(72, 72);
                            monster.setHp(1);
                        }
                    }
                    Game.graphics.fillTriangle(150, 20, 130, 40, 170, 40);
                    Game.graphics.fillTriangle(130, 70, 170, 70, 150, 90);
                    Game.graphics.fillRect(130, 120, 80, 20);
                    Game.graphics.setColor(0);
                    Game.graphics.drawString("OK", 160, 122, 0);
                    // When the icon button is active, touch areas are added over the arrows and
                    // the OK box, using the rectangles filled above.
                    if (controller.addIconButton(1, 15, 0, 69, 4, 69) != -1) {
                        controller.addButton(1, 130, 20, 40, 20, 0, 3, 0, 64, 3, 64);
                        controller.addButton(1, 130, 70, 40, 20, 0, 5, 0, 64, 5, 64);
                        controller.addButton(1, 130, 120, 80, 20, 0, 4, 0, 64, 4, 64);
                    }
                    if (isSelectPressed()) {
                        controller.reset();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static GameScreen3 getCommandPanel() {
        return commandPanel;
    }

    public static BaseScreen getTurnOrder() {
        return turnOrder;
    }

    public static Board getPartyBoard() {
        return partyBoard;
    }

    public static Board getEnemyBoard() {
        return enemyBoard;
    }

    /**
     * Opening puts the cursor on row 0. Closing sets it to -1, which also makes isFinished return
     * true.
     */
    private static void setDebugMenuOpen(boolean open) {
        if (!open) {
            debugCursor = -1;
            return;
        }
        debugCursor = 0;
    }

    /**
     * The encounter picker. Select rebuilds this battle in place from the highlighted entry.
     * Otherwise repeated keys move the cursor by 1, 10 or 50, it wraps, and the entry's id,
     * pattern, enemies with levels, type and turn are listed.
     */
    private void drawEncounterSelect() {
        Game.graphics.setColor(0);
        int y = 20;
        Game.graphics.fillRect(10, 10, 220, 140);
        ShopData[] list = encounters;
        if (isSelectPressed()) {
            // buildRegion runs before release; it may switch the tutorial on. release clears
            // instance, which lets init make this object instance again.
            Region config = buildRegion(list[debugCursor].id);
            release();
            init(config);
            debugCursor = -1;
            debugPage = 0;
            return;
        }
        // Moves of 1, 10 and 50 can combine in one frame because each pair is checked separately.
        // Going out of range jumps to the other end instead of clamping: on a 120-entry list,
        // moving back 50 from entry 0 lands on entry 119.
        if ((Game.keysRepeated & 0x2008) != 0) {
            debugCursor++;
        } else if ((Game.keysRepeated & 0x1002) != 0) {
            debugCursor--;
        }
        if ((Game.keysRepeated & 0x10) != 0) {
            debugCursor -= 10;
        } else if ((Game.keysRepeated & 0x40) != 0) {
            debugCursor += 10;
        }
        if ((Game.keysRepeated & 0x80) != 0) {
            debugCursor -= 50;
        } else if ((Game.keysRepeated & 0x200) != 0) {
            debugCursor += 50;
        }
        if (debugCursor < 0) {
            debugCursor = list.length - 1;
        } else if (debugCursor >= list.length) {
            debugCursor = 0;
        }
        // Only the first getCountFor(pattern) enemies of the entry are listed.
        int count = getCountFor(list[debugCursor].pattern);
        Game.graphics.setColor(16777215);
        Game.graphics.drawString("ID:" + list[debugCursor].id, 20, 20, 0);
        y += 14;
        Game.graphics.drawString("Pattern:" + list[debugCursor].pattern, 20, 34, 0);
        y += 14;
        for (int i = 0; i < count; i++) {
            Game.graphics.drawString("EnemyID[" + i + "]:" + list[debugCursor].enemyIds[i]
                    + "-" + list[debugCursor].enemyLevels[i], 20, y, 0);
            y += 14;
        }
        Game.graphics.drawString("Type:" + list[debugCursor].type, 20, y, 0);
        y += 14;
        Game.graphics.drawString("Turn:" + list[debugCursor].turn, 20, y, 0);
        Game.graphics.fillTriangle(150, 20, 130, 40, 170, 40);
        Game.graphics.fillTriangle(130, 70, 170, 70, 150, 90);
        Game.graphics.fillTriangle(200, 20, 180, 40, 220, 40);
        Game.graphics.fillTriangle(180, 70, 220, 70, 200, 90);
        Game.graphics.fillRect(130, 120, 80, 20);
        Game.graphics.drawString("+-10", 140, 50, 0);
        Game.graphics.drawString("+-1", 190, 50, 0);
        Game.graphics.setColor(0);
        Game.graphics.drawString("OK", 160, 122, 0);
        // The touch areas match the two pairs of arrows and the OK box drawn above.
        if (controller.addIconButton(1, 15, 0, 69, 4, 69) != -1) {
            controller.addButton(1, 130, 20, 40, 20, 0, 3, 0, 64, 3, 64);
            controller.addButton(1, 130, 70, 40, 20, 0, 5, 0, 64, 5, 64);
            controller.addButton(1, 180, 20, 40, 20, 0, 0, 0, 64, 0, 64);
            controller.addButton(1, 180, 70, 40, 20, 0, 2, 0, 64, 2, 64);
            controller.addButton(1, 130, 120, 80, 20, 0, 4, 0, 64, 4, 64);
        }
    }

    /**
     * Reports whether debugCursor is -1, the value written when the menu closes or a finishing
     * debug action runs.
     */
    public final boolean isFinished() {
        return debugCursor == -1;
    }

    /**
     * Writes debugCursor directly: -1 closes the debug menu, and 0 or more opens it at that row.
     */
    public static void setSelectedIndex(int index) {
        debugCursor = index;
    }

    /**
     * Finds the first encounter whose id matches and falls back to entry 0 when none does. Each
     * enemy is packed as enemyId * 10 + level, so enemy 12 at level 3 becomes 123. Encounter type
     * 2 turns the tutorial on at step 0.
     */
    private static Region buildRegion(int id) {
        Region result = new Region();
        int index = 0;
        for (int i = 0; i < encounters.length; i++) {
            // Masking with 0xff reads the stored byte as unsigned, so ids 128..255 can still
            // match.
            if ((encounters[i].id & 0xff) == id) {
                index = i;
                break;
            }
        }
        byte pattern;
        // Only the first getCountFor(pattern) ids are copied; a pattern beyond unitSizes gives no
        // enemies.
        int count = getCountFor(pattern = encounters[index].pattern);
        result.pattern = pattern;
        result.enemyIds = new int[count];
        for (int i = 0; i < count; i++) {
            short enemyId = encounters[index].enemyIds[i];
            byte level = encounters[index].enemyLevels[i];
            result.enemyIds[i] = enemyId * 10 + level;
        }
        result.type = encounters[index].type;
        if (result.type == 2) {
            tutorialActive = true;
            tutorialStep = 0;
        }
        result.turn = encounters[index].turn;
        return result;
    }

    /**
     * The battle index is turned into a save slot with findSlot before the read; setLevel, getExp
     * and setExp do the same.
     */
    public static int getLevel(int index) {
        return Game.gameData.getLevel(findSlot(index));
    }

    public static void setLevel(int index, int level) {
        // The write is skipped for 100 and above, so the level stops at 99.
        if (level < 100) {
            Game.gameData.setLevel(findSlot(index), level);
        }
    }

    public static int getExp(int index) {
        return Game.gameData.getExp(findSlot(index));
    }

    public static void setExp(int index, int value) {
        Game.gameData.setExp(findSlot(index), value);
    }

    public static void addPlayerGold(int index) {
        Game.gameData.addGold(1);
    }

    public static int getPlayerGold() {
        return Game.gameData.getGold();
    }

    public static void setCommand(int value) {
        command = value;
    }

    public static int actionType() {
        return command;
    }

    public static int currentSide() {
        return turnOrder.getSide();
    }

    public static int targetSide() {
        return turnOrder.getTarget();
    }

    /**
     * A rectangle with zero width or zero height is widened by one pixel on that axis, in the
     * caller's array, unless both sides are zero. For example, {5, 8, 5, 20} becomes {5, 8, 6,
     * 20}, while {5, 8, 5, 8} passes unchanged.
     */
    public static void markDirty(int[] rect) {
        if (rect[0] == rect[2] && rect[1] != rect[3]) {
            rect[2]++;
        }
        if (rect[1] == rect[3] && rect[0] != rect[2]) {
            rect[3]++;
        }
        GameMap.instance.markDirty(rect);
    }

    public static int getEarnedExp() {
        return partyBoard.getBoardState().earnedExp;
    }

    public static void reduceEarnedExp(int amount) {
        partyBoard.getBoardState().earnedExp -= amount;
    }

    public static int getEarnedGold() {
        return partyBoard.getBoardState().earnedGold;
    }

    public static void decrementEarnedGold(int amount) {
        partyBoard.getBoardState().earnedGold--;
    }

    public static void addSprite(Sprite sprite) {
        Game.gameData.addSprite(sprite);
    }

    public static void removeSprite(Sprite sprite) {
        Game.gameData.removeSprite(sprite);
    }

    /**
     * Advances the sprite one frame, then recomputes its bounds for the new frame.
     */
    public static void animate(Sprite sprite) {
        sprite.advanceFrame();
        sprite.computeBounds();
    }

    /**
     * Maps a battle member index to the save slot that holds it. Stored values 0..2 map to
     * themselves, 3..5 map to 0..2, and 6 or more map to the value minus 3, so 4 maps to 1 and 7
     * to 4. The first matching slot wins, and -1 means the member is not in the party.
     */
    public static int findSlot(int index) {
        for (int i = 0; i < GameData.MEMBERS; i++) {
            if (Game.gameData.getMember(i) != -1) {
                int member;
                if (Game.gameData.getMember(i) >= 6) {
                    member = Game.gameData.getMember(i) - 6 + 3;
                } else if (Game.gameData.getMember(i) >= 3) {
                    member = Game.gameData.getMember(i) - 3;
                } else {
                    member = Game.gameData.getMember(i);
                }
                if (index == member) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Reads the raw member value of the member's slot: 0..2 count as party slots, 3 and above do
     * not.
     */
    public static boolean isPartySlot(int index) {
        return Game.gameData.getMember(findSlot(index)) < 3;
    }

    public static int countLivingMembers() {
        return countAlive(true);
    }

    static boolean isMemberAlive(int index) {
        return !partyBoard.isStopped(index);
    }

    private static boolean isEnemyAlive(int index) {
        return !enemyBoard.isStopped(index);
    }

    /**
     * The flag is ignored. Counts living party members among the first three slots;
     * isMemberAlive is the same test as !isStopped, so it is checked twice.
     */
    public static int countAlive(boolean unused) {
        int count = 0;
        Board board = partyBoard;
        for (int i = 0; i < 3; i++) {
            if (Board.isAssigned(i) && !board.isStopped(i) && isMemberAlive(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts enemy slots that are not stopped.
     */
    public static int countLivingEnemies() {
        int count = 0;
        Board board = enemyBoard;
        for (int i = 0; i < board.getSlotCount(); i++) {
            if (!board.isStopped(i) && isEnemyAlive(i)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Picks the side in proportion to living units, then a random living unit on that side, and
     * records the side in turnOrder. For example, 2 living members and 3 living enemies give the
     * party a 2 in 5 chance. There must be at least one living unit, since Random.nextInt rejects
     * a bound of 0.
     */
    public static int pickNextActor() {
        int partyCount = countAlive(true);
        int total = partyCount + countLivingEnemies();
        int actor;
        if (random.nextInt(total) < partyCount) {
            actor = pickRandomMember();
            turnOrder.setSide(0);
        } else {
            Board board = enemyBoard;
            int count = countLivingEnemies();
            int size = board.getSlotCount();
            int picked;
            found: {
                if (count != 0 && count != 0) {
                    // target is a rank among the living enemies; the loop counts living slots
                    // until it reaches that rank. For example, with slots 0 and 2 alive, target 1
                    // returns slot 2. Slot 0 is the fallback if the walk runs out, and -1 means
                    // nobody is alive.
                    int target = randomInt(count);
                    int seen = 0;
                    for (int i = 0; i < size && seen < count; i++) {
                        if (!board.isStopped(i) && isEnemyAlive(i)) {
                            if (target == seen) {
                                picked = i;
                                break found;
                            }
                            seen++;
                        }
                    }
                    picked = 0;
                } else {
                    picked = -1;
                }
            }
            actor = picked;
            turnOrder.setSide(1);
        }
        return actor;
    }

    /**
     * Same ranked walk as in pickNextActor, over the first three party slots. It returns -1 when
     * no member is alive.
     */
    public static int pickRandomMember() {
        Board board = partyBoard;
        int count;
        if ((count = countAlive(true)) != 0 && count != 0) {
            int target = randomInt(count);
            int seen = 0;
            for (int i = 0; i < 3 && seen < count; i++) {
                if (!board.isStopped(i) && isMemberAlive(i)) {
                    if (target == seen) {
                        return i;
                    }
                    seen++;
                }
            }
            return 0;
        }
        return -1;
    }

    /**
     * Charges the selected skill's price from the acting member's MP unless that member's
     * free-cast count is above zero. When MP is short, nothing is charged and nothing reports it.
     */
    public static void spendSkillMp() {
        ItemListMenu skillMenu = commandPanel.getSkillList();
        int cursor = partyBoard.getCursor();
        if (partyBoard.getBoardState().freeCast[cursor] <= 0) {
            int skillId = skillMenu.selectedSkill();
            int cost = Game.skills.getPrice(skillId);
            int mp = getStat(cursor, 3);
            if (cost <= mp) {
                setStatValue(cursor, 3, mp - cost);
            }
        }
    }

    public static int actingMember() {
        return partyBoard.getCursor();
    }

    public static int actingEnemy() {
        return enemyBoard.getCursor();
    }

    public static int actorIndex() {
        return enemyBoard.firstActiveSlot();
    }

    /**
     * Returns the sprite of the first active enemy slot, or null when the sprite array is missing
     * or no slot is active.
     */
    public static Sprite focusedSprite() {
        Sprite[] sprites = enemyBoard.getSprites();
        Board board = enemyBoard;
        if (sprites != null && board != null) {
            int index;
            if ((index = actorIndex()) == -1) {
                return null;
            }
            return sprites[index];
        }
        return null;
    }

    public static ItemListMenu getSkillList() {
        return commandPanel.getSkillList();
    }

    public static Header getEnemyAction(int index) {
        return enemyBoard.getSlot(index).current();
    }

    public static ItemMenu getItemDialog() {
        return commandPanel.getItemDialog();
    }

    /**
     * The index is checked only against the array length; an index past the end gives null.
     */
    public static Sprite getEnemy(int index) {
        Sprite[] sprites = enemyBoard.getSprites();
        if (index < sprites.length) {
            return sprites[index];
        }
        return null;
    }

    public static Sprite memberSprite(int index) {
        Sprite[] sprites = partyBoard.getSprites();
        if (index < sprites.length) {
            return sprites[index];
        }
        return null;
    }

    public static Sprite[] getMemberSprites() {
        return partyBoard.getSprites();
    }

    public static Sprite[] getEnemySprites() {
        return enemyBoard.getSprites();
    }

    public static Layout getFontData() {
        return Game.gameData.getLayout();
    }

    public static Layout getHudLayout() {
        return Game.gameData.getIconLayout();
    }

    /**
     * update handles 5 (settle a win or a flee), 6 and 7 (end with result 1 or 3), 8 (result
     * screen) and 9 (plain exit).
     */
    public static void setNextState(int next) {
        state = (short) next;
    }

    /**
     * Bounds are read as {left, top, right, bottom}; spriteHeight uses the vertical pair in the
     * same way.
     */
    public static int spriteWidth(Sprite sprite) {
        int[] bounds = sprite.computeBounds();
        return bounds[2] - bounds[0];
    }

    public static int spriteHeight(Sprite sprite) {
        int[] bounds = sprite.computeBounds();
        return bounds[3] - bounds[1];
    }

    /**
     * False for region types 2 and 3; isNotBattleMode is false for types 1 and 3, so type 3 fails
     * both checks.
     */
    public static boolean isNotCombatMode() {
        Region config;
        return (config = region).type != 2 && config.type != 3;
    }

    public static boolean isNotBattleMode() {
        Region config;
        return (config = region).type != 1 && config.type != 3;
    }

    public static void setBattleCounter(int index, int value) {
        battleCounters[index] = (short) value;
    }

    public static int getBattleCounter(int index) {
        return battleCounters[index];
    }

    /**
     * Reloads the saved maximums and other stats into the battle copy but keeps the current HP and
     * MP, so in-battle stat changes are lost.
     */
    public static void loadUnit(int index) {
        int slot = findSlot(index);
        stats[index][2] = (short) Game.gameData.getMaxHp(slot);
        stats[index][4] = (short) Game.gameData.getMaxMp(slot);
        stats[index][5] = (short) Game.gameData.getPower(slot);
        stats[index][6] = (short) Game.gameData.getMagicPower(slot);
        stats[index][7] = (short) Game.gameData.getDefense(slot);
        stats[index][8] = (short) Game.gameData.getMagicDefense(slot);
        stats[index][9] = (short) Game.gameData.getSpeed(slot);
        stats[index][10] = (short) Game.gameData.getLuck(slot);
    }

    /**
     * Only slots 1..10 of the battle copy are written back to the member's save slot.
     */
    public static void saveUnit(int index) {
        int slot = findSlot(index);
        Game.gameData.setHp(slot, stats[index][1]);
        Game.gameData.setMaxHp(slot, stats[index][2]);
        Game.gameData.setMp(slot, stats[index][3]);
        Game.gameData.setMaxMp(slot, stats[index][4]);
        Game.gameData.setPower(slot, stats[index][5]);
        Game.gameData.setMagicPower(slot, stats[index][6]);
        Game.gameData.setDefense(slot, stats[index][7]);
        Game.gameData.setMagicDefense(slot, stats[index][8]);
        Game.gameData.setSpeed(slot, stats[index][9]);
        Game.gameData.setLuck(slot, stats[index][10]);
    }

    /**
     * Adds an equipment item's bonuses to the battle copy: the attack bonus to slot 5, the defense
     * bonus to slot 7 and getHpBonus to slot 8. An extra bonus then goes to stat bonusStat + 5;
     * for example, bonusStat 4 adds to slot 9. A negative bonusStat adds no extra bonus.
     */
    public static void addStatBonuses(int item, int index) {
        stats[index][5] += Game.equipment.getAtkBonus(item);
        stats[index][7] += Game.equipment.getDefBonus(item);
        stats[index][8] += Game.equipment.getHpBonus(item);
        int bonusStat;
        if ((bonusStat = Game.equipment.getBonusStat(item)) >= 0) {
            stats[index][bonusStat + 5] += Game.equipment.getBonus(item);
        }
    }

    public static void addStat(int index, int stat, int amount) {
        stats[index][stat] += amount;
    }

    /**
     * Applies the rate as a percentage, then the weakened cut for stats 5..10, with integer
     * division at each step. For example, power 57 at rate 150 gives 85, or 59 when weakened. A
     * rate of 0, which applyStatRate allows for defense and magic defense, skips the scaling, so
     * the stat reads at full value.
     */
    public static int getStat(int index, int stat) {
        int value = stats[index][stat];
        if (statRates[index][stat] != 0) {
            value = value * statRates[index][stat] / 100;
        }
        if (weakened[index] && 5 <= stat && stat <= 10) {
            value = value * 70 / 100;
        }
        return value;
    }

    /**
     * Entry 25 holds the value passed to applyStatRate, not a percentage.
     */
    public static int evasionOf(int index) {
        return statRates[index][25];
    }

    public static void setStatValue(int index, int stat, int value) {
        stats[index][stat] = (short) value;
    }

    public static void setFormationRow(int index, int value) {
        formationRows[index] = (byte) value;
    }

    public static int getFormationRow(int index) {
        return formationRows[index];
    }

    /**
     * Starts the turn count at 1. Stat 25 is set outright. Any other rate is shifted by amount and
     * clamped to at most 200 and at least 50, or at least 0 for defense and magic defense. For
     * example, rate 100 with amount -70 gives 30: raised to 50 for power, kept at 30 for defense.
     */
    public static void applyStatRate(int index, int stat, int amount) {
        rateTurns[index][stat] = 1;
        if (stat == 25) {
            statRates[index][stat] = (short) amount;
            return;
        }
        statRates[index][stat] += (short) amount;
        int minimum = 50;
        if (stat == 7 || stat == 8) {
            minimum = 0;
        }
        if (statRates[index][stat] > 200) {
            statRates[index][stat] = 200;
            return;
        }
        if (statRates[index][stat] < minimum) {
            statRates[index][stat] = (short) minimum;
        }
    }

    /**
     * Ages every rate slot of one member, including ones never changed. A draw of 0..99 at or
     * below the keep chance adds a turn; otherwise the rate goes back to 100 and its count to 0.
     * Counts 1 and 2 always survive, 3 survives 86 times in 100, 4 survives 51 times in 100 and 5
     * once in 100. Counts 0 and 6 or more use chance 0, so only a draw of 0 moves them up.
     */
    public static void updateStatRates(int index) {
        for (int i = 0; i < statRates[index].length; i++) {
            int keepChance = 0;
            switch (rateTurns[index][i]) {
                case 1:
                    keepChance = 100;
                    break;
                case 2:
                    keepChance = 100;
                    break;
                case 3:
                    keepChance = 85;
                    break;
                case 4:
                    keepChance = 50;
                    break;
                case 5:
                    keepChance = 0;
                    break;
                default:
                    break;
            }
            if (random.nextInt(100) <= keepChance) {
                rateTurns[index][i]++;
            } else {
                rateTurns[index][i] = 0;
                statRates[index][i] = 100;
            }
        }
    }

    static int getLastGrowth(int index) {
        return lastGrowth[index];
    }

    static int getGrowthStat(int index) {
        return growthStats[index];
    }

    /**
     * Fills lastGrowth without changing any stat.
     */
    static void previewGrowth(int index) {
        applyGrowth(index, false);
    }

    /**
     * Adds each row's weight to a running sum and returns the first row whose sum exceeds a random
     * draw in 0..99, taking a new draw for each row. Row 0 is returned when no row exceeds its
     * draw. For example, weights 25, 40, 35 with draws 60 then 10 pick row 1.
     */
    private static int pickRow(int[][] table, int column) {
        int sum = 0;
        for (int i = 0; i < table.length; i++) {
            if ((sum += table[i][column]) > randomInt(100)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Rolls one level of growth. For each stat a row is picked by that stat's weight column. HP
     * and MP take a random value from the row's range, and the other stats take the row's column-4
     * gain plus 0..2 unless row 0 was picked. Gains are always stored in lastGrowth and are added
     * to stats only when apply is true.
     */
    private static void applyGrowth(int index, boolean apply) {
        int[][] table;
        // The table is chosen by party slot, and the level below is read from that slot too.
        switch (findSlot(index)) {
            case 1:
                table = growth1;
                break;
            case 2:
                table = growth2;
                break;
            case 3:
                table = growth3;
                break;
            case 4:
                table = growth4;
                break;
            default:
                table = growthDefault;
                break;
        }
        // lastGrowth is zeroed first, so indexes that no stat writes stay 0.
        for (int i = 0; i < lastGrowth.length; i++) {
            lastGrowth[i] = 0;
        }
        int hpRow = pickRow(table, 5);
        int hpGain = 0;
        int mpGain = 0;
        int hpMin = table[hpRow][0];
        int hpMax = table[hpRow][1];
        int hpSpan = hpMax - hpMin;
        int level;
        int scale;
        // The HP gain is scaled by level: 30 percent up to 12, 60 up to 24, 100 up to 55 and 150
        // above. For example, row 2 (50..60) at level 20 with a draw of 4 gives (50 + 4) * 60 /
        // 100 = 32.
        if ((level = getLevel(index)) <= 12) {
            scale = 30;
        } else if (level <= 24) {
            scale = 60;
        } else if (level <= 55) {
            scale = 100;
        } else {
            scale = 150;
        }
        // Before scaling, the HP gain runs from hpMin up to hpMax - 1; a span of 0 or less leaves
        // it 0.
        if (hpSpan > 0) {
            hpGain = (hpMin + randomInt(hpSpan)) * scale / 100;
        }
        lastGrowth[1] = hpGain;
        if (apply) {
            addStat(index, 2, hpGain);
        }
        int mpRow = pickRow(table, 6);
        int mpMin = table[mpRow][2];
        int mpMax = table[mpRow][3];
        int mpSpan;
        // MP is not scaled by level. For example, row 3 (9..11) gives 9 or 10.
        if ((mpSpan = mpMax - mpMin) > 0) {
            mpGain = mpMin + randomInt(mpSpan);
        }
        lastGrowth[3] = mpGain;
        if (apply) {
            addStat(index, 4, mpGain);
        }
        int powerRow = pickRow(table, 7);
        // Row 0 gives exactly its column-4 value, which is 0 in every table; higher rows add a
        // random 0..2. For example, row 3 gives 5..7.
        int powerGain = table[powerRow][4] + (powerRow != 0 ? random.nextInt(3) : 0);
        lastGrowth[7] = powerGain;
        if (apply) {
            addStat(index, 5, powerGain);
        }
        int magicRow = pickRow(table, 8);
        int magicGain = table[magicRow][4] + (magicRow != 0 ? random.nextInt(3) : 0);
        lastGrowth[8] = magicGain;
        if (apply) {
            addStat(index, 6, magicGain);
        }
        int defenseRow = pickRow(table, 9);
        int defenseGain = table[defenseRow][4] + (defenseRow != 0 ? random.nextInt(3) : 0);
        lastGrowth[9] = defenseGain;
        if (apply) {
            addStat(index, 7, defenseGain);
        }
        int magicDefenseRow = pickRow(table, 10);
        int magicDefenseGain = table[magicDefenseRow][4] + (magicDefenseRow != 0 ? random.nextInt(3) : 0);
        lastGrowth[10] = magicDefenseGain;
        if (apply) {
            addStat(index, 8, magicDefenseGain);
        }
        int speedRow = pickRow(table, 11);
        int speedGain = table[speedRow][4] + (speedRow != 0 ? random.nextInt(3) : 0);
        lastGrowth[11] = speedGain;
        if (apply) {
            addStat(index, 9, speedGain);
        }
        int luckRow = pickRow(table, 12);
        int luckGain = table[luckRow][4] + (luckRow != 0 ? random.nextInt(3) : 0);
        lastGrowth[12] = luckGain;
        if (apply) {
            addStat(index, 10, luckGain);
        }
    }

    /**
     * Max HP is read through getStat, so rate and weakened scaling of stat 2 also set the refilled
     * HP; restoreMp works the same way for MP.
     */
    private static void restoreHp(int index) {
        setStatValue(index, 1, getStat(index, 2));
    }

    private static void restoreMp(int index) {
        setStatValue(index, 3, getStat(index, 4));
    }

    /**
     * A member's element is its save slot number for slots 0..4. Other slots, and members not in
     * the party, get element 5.
     */
    private static int getElement(int index) {
        int slot;
        if ((slot = findSlot(index)) >= 0 && slot < 5) {
            return slot + 0;
        }
        return 5;
    }

    public static int lineHeight() {
        return lineHeight;
    }

    /**
     * Adds twice each of the first count unit sizes and stops at the end of the table. For
     * example, sizes 1, 2, 3 with count 2 give 6.
     */
    public static int sumFlags(int count) {
        int sum = 0;
        for (int i = 0; i < count && i < Focusable.unitSizes.length; i++) {
            sum += Focusable.unitSizes[i] << 1;
        }
        return sum;
    }

    /**
     * Returns 0 for a bound of 0 or below instead of passing it to Random, which would reject it.
     */
    static final int randomInt(int bound) {
        if (bound > 0) {
            return random.nextInt(bound);
        }
        return 0;
    }

    /**
     * Picks the first counterTable row whose speed limit covers speed and draws from its minimum
     * up to its bound - 1. For example, speed 100 falls in {119, 2, 14} and gives 2..13. Speeds
     * above 9999 match no row and give 0.
     */
    public static int rollBattleCounter(int speed) {
        int counter = 0;
        for (int i = 0; i < counterTable.length; i++) {
            if (speed <= counterTable[i][0]) {
                int min = counterTable[i][1];
                int span = counterTable[i][2] - counterTable[i][1];
                counter = min + random.nextInt(span);
                break;
            }
        }
        return counter;
    }

    /**
     * A quarter of value, capped at 50 and shifted by -5..+5, is subtracted from 100. For example,
     * value 120 gives a quarter of 30 and a result of 65..75; any value of 200 or more gives
     * 45..55.
     */
    public static int rollEvade(int value) {
        int quarter;
        if ((quarter = value / 4) > 50) {
            quarter = 50;
        }
        return 100 - (quarter - 5 + random.nextInt(11));
    }

    /**
     * The rate is scaled by 3, 5 or 7 hundredths when the attacker's level is above, equal to or
     * below the target's. For example, rate 400 gives a 12, 20 or 28 percent hit chance.
     */
    public static boolean rollHit(int attackerLevel, int targetLevel, int rate) {
        boolean hit;
        if (attackerLevel > targetLevel) {
            hit = random.nextInt(100) < rate * 3 / 100;
        } else if (attackerLevel == targetLevel) {
            hit = random.nextInt(100) < rate * 5 / 100;
        } else {
            hit = random.nextInt(100) < rate * 7 / 100;
        }
        return hit;
    }

    static boolean isGone(Sprite sprite) {
        return (sprite.getFlags() & 0x8000) != 0;
    }

    /**
     * Starts at 3 percent and adds 1 when the member's power beats the enemy's defense and 1 when
     * the member's luck beats the enemy's, so 3 to 5 percent.
     */
    public static boolean rollMemberCritical(int index, int enemy) {
        int percent = 3;
        Board board;
        int defense = (board = enemyBoard).getCell(enemy).getDefense();
        if (getStat(index, 5) > defense) {
            percent++;
        }
        int luck = board.getCell(enemy).getLuck();
        if (getStat(index, 10) > luck) {
            percent++;
        }
        return chance(percent);
    }

    /**
     * The same 3 to 5 percent scheme, comparing the enemy's attack with the member's defense and
     * luck with luck.
     */
    public static boolean rollEnemyCritical(int enemy, int index) {
        int percent = 3;
        Board board;
        if ((board = enemyBoard).getCell(enemy).getAttack() > getStat(index, 7)) {
            percent++;
        }
        if (board.getCell(enemy).getLuck() > getStat(index, 10)) {
            percent++;
        }
        return chance(percent);
    }

    /**
     * The same scheme between two members: power against the target's defense, and luck against
     * luck.
     */
    public static boolean rollAllyCritical(int index, int target) {
        int percent = 3;
        if (getStat(index, 5) > getStat(target, 7)) {
            percent++;
        }
        if (getStat(index, 10) > getStat(target, 10)) {
            percent++;
        }
        return chance(percent);
    }

    /**
     * Compares the average speed of the party with that of the enemies, counting only units that
     * are not stopped, and looks up an escape percent by the difference. Each side needs at least
     * one counted unit, since each average divides by its count. The averages are integer-divided
     * before the times-100 scaling.
     */
    public static boolean rollEscape() {
        int partyCount = 0;
        int partySpeed = 0;
        int enemyCount = 0;
        int enemySpeed = 0;
        Board party = partyBoard;
        Board enemies = enemyBoard;
        for (int i = 0; i < 3; i++) {
            if (!party.isStopped(i)) {
                if (Board.isAssigned(i)) {
                    partyCount++;
                    partySpeed += getStat(i, 9);
                }
            }
        }
        int size = enemies.getSlotCount();
        for (int i = 0; i < size; i++) {
            if (!enemies.isStopped(i)) {
                enemyCount++;
                enemySpeed += enemies.getCell(i).getSpeed();
            }
        }
        // For example, party speeds 30 and 41 average 35 and one enemy has speed 60. The
        // difference is 3500 - 6000 = -2500, which is at or below -2000, so the escape succeeds
        // for rolls 50..99. Differences up to 3000 use 75 percent, and higher ones 95.
        int difference = partySpeed / partyCount * 100 - enemySpeed / enemyCount * 100;
        int roll = random.nextInt(100);
        if (difference <= escapeTable[0] * 100) {
            if (100 - roll <= escapeTable[1]) {
                return true;
            }
        } else if (difference <= escapeTable[2] * 100) {
            if (100 - roll <= escapeTable[3]) {
                return true;
            }
        } else if (100 - roll <= escapeTable[5]) {
            return true;
        }
        return false;
    }

    /**
     * Both elements go through elementIndex, and the affinity table is read as rows of six
     * columns.
     */
    private static int getAffinity(int attackElement, int targetElement) {
        int row = Focusable.elementIndex[attackElement];
        int column = Focusable.elementIndex[targetElement];
        return Focusable.affinity[row * 6 + column];
    }

    /**
     * A member's physical hit on an enemy. The attack is power * 22 minus a draw below power * 2,
     * so it lies between power * 20 + 1 and power * 22. For example, power 10, defense 8, affinity
     * 100, no critical and a draw of 5 give attack 215 and (215 - 80) * 100 / 1000 = 13 before
     * applyReduction. A result of 0 or less becomes 1..5.
     */
    public static int computeHit(int index, int enemy, boolean critical) {
        Board board = enemyBoard;
        int power = getStat(index, 5);
        int defense = board.getCell(enemy).getDefense();
        int affinity = getAffinity(getElement(index), board.getCell(enemy).getElement());
        int attack = power * 20 + (power << 1) - random.nextInt(power << 1);
        int multiplier = 1;
        if (critical) {
            multiplier = 2;
        }
        int damage;
        if ((damage = applyReduction(index, enemy, (attack - defense * 10) * affinity * multiplier / 1000)) <= 0) {
            return 1 + random.nextInt(5);
        }
        return damage;
    }

    /**
     * An enemy skill against a member. Guarding doubles defense and multiplies magic defense by
     * 1.5. Kinds 0 and 4 use a power of 200..219 plus a value from the skill's range, and kind 4
     * takes the enemy's own element and goes through applyReduction. Kind 1 scales the skill's
     * range by magicRateTable. Both use an element rate of 20 when strong against the target's
     * element, 3 when weak and 10 otherwise. Other kinds give 0 before the floor step.
     */
    public static int computeSkillDamage(int enemy, int index, Header skill, boolean guarded) {
        Board board = enemyBoard;
        int type = skill.getKind();
        int targetElement = getElement(index);
        int attack = board.getCell(enemy).getAttack();
        int defense = getStat(index, 7);
        int damage = 0;
        int magicPower = board.getCell(enemy).getMagic();
        int magicDefense = getStat(index, 8);
        if (guarded) {
            defense <<= 1;
            magicDefense = (int) (magicDefense * 1.5);
        }
        switch (type) {
            case 0:
            case 4: {
                short min = (short) skill.getMinPower();
                short max = (short) skill.getMaxPower();
                int element;
                if (type == 0) {
                    element = skill.getElement();
                } else {
                    element = board.getCell(enemy).getElement();
                }
                int base = 200 + random.nextInt(20);
                int power;
                if (max != min) {
                    power = base + (min + random.nextInt(max - min));
                } else {
                    power = base + min;
                }
                int strong = getStrongElement(element);
                int weak = getWeakElement(element);
                int rate;
                if (strong == targetElement) {
                    rate = 20;
                } else if (weak == targetElement) {
                    rate = 3;
                } else {
                    rate = 10;
                }
                // For example, attack 30, power 240, defense 20 and rate 10 give (7200 - 2000) *
                // 10 / 1000 = 52.
                damage = (attack * power - defense * 100) * rate / 1000;
                if (type == 4) {
                    damage = applyReduction(index, enemy, damage);
                }
                break;
            }
            case 1: {
                int magicRate = 100;
                // For example, magic power 80 against magic defense 60 is a difference of 20,
                // which falls in {1, 50, 110} and gives 110 percent. Differences outside -999..999
                // keep 100.
                int difference = magicPower - magicDefense;
                for (int i = 0; i < magicRateTable.length; i++) {
                    if (magicRateTable[i][0] <= difference && difference <= magicRateTable[i][1]) {
                        magicRate = magicRateTable[i][2];
                        break;
                    }
                }
                int strong = getStrongElement(skill.getElement());
                int weak = getWeakElement(skill.getElement());
                int rate;
                if (strong == targetElement) {
                    rate = 20;
                } else if (weak == targetElement) {
                    rate = 3;
                } else {
                    rate = 10;
                }
                short min = (short) skill.getMinPower();
                damage = (min + randomInt(skill.getMaxPower() - min)) * magicRate * rate / 1000;
                break;
            }
            default:
                break;
        }
        // The floor row is chosen by the enemy's attack, not by the damage. For example, attack 60
        // selects {75, 5, 5, 16}, so a damage of 5 or less becomes 5..15.
        int result = damage;
        int threshold = 0;
        int low = 0;
        int high = 0;
        for (int i = 0; i < minDamageTable.length; i++) {
            if (attack <= minDamageTable[i][0]) {
                threshold = minDamageTable[i][1];
                low = minDamageTable[i][2];
                high = minDamageTable[i][3];
                break;
            }
        }
        if (result <= threshold) {
            return low + random.nextInt(high - low);
        }
        return result;
    }

    /**
     * Member against member: power of index and defense of target are read through getStat, and
     * the attack formula is the one computeHit uses. There is no reduction step, and a result of 0
     * or less returns 0.
     */
    public static int computeMagicDamage(int index, int target, boolean critical) {
        int power = getStat(index, 5);
        int defense = getStat(target, 7);
        int targetElement = getElement(target);
        int affinity = getAffinity(getElement(index), targetElement);
        int attack = power * 20 + (power << 1) - random.nextInt(power << 1);
        int multiplier = 1;
        if (critical) {
            multiplier = 2;
        }
        int damage;
        if ((damage = (attack - defense * 10) * affinity * multiplier / 1000) <= 0) {
            return 0;
        }
        return damage;
    }

    /**
     * Both the attacker and the target are enemy board cells. When the target's current action has
     * type 8, the damage is divided by 3 and a critical does not double it; otherwise the divisor
     * is 1 and a critical doubles. Results of 0 or less return 0.
     */
    public static int computeItemDamage(int enemy, int target, boolean critical) {
        Board board;
        int power = (board = enemyBoard).getCell(enemy).getAttack();
        int defense = board.getCell(target).getDefense();
        int targetElement = board.getCell(target).getElement();
        int affinity = getAffinity(board.getCell(enemy).getElement(), targetElement);
        int divisor = 3;
        int special;
        if ((special = getEnemyAction(target).getType() == 8 ? 1 : 0) == 0) {
            divisor = 1;
        }
        int attack = power * 20 + (power << 1) - random.nextInt(power << 1);
        int multiplier = 1;
        if (special == 0 && critical) {
            multiplier = 2;
        }
        int damage;
        if ((damage = (attack - defense * 10) * affinity * multiplier / (divisor * 1000)) <= 0) {
            return 0;
        }
        return damage;
    }

    /**
     * Returns 1 for the values 3 and 19 and 0 for all others.
     */
    public static int isFlagSet(int value) {
        if (value != 3 && value != 19) {
            return 0;
        }
        return 1;
    }

    /**
     * Draws from the minimum up to the maximum minus 1 of the acting enemy's current skill, or
     * exactly the minimum when both are equal.
     */
    public static int rollEnemySkillPower() {
        int cursor = actingEnemy();
        Header skill = enemyBoard.getSlot(cursor).current();
        short min = (short) skill.getMinPower();
        short max = (short) skill.getMaxPower();
        int value = min;
        if (max != min) {
            value = min + random.nextInt(max - min);
        }
        return value;
    }

    /**
     * Applies two separate 20 percent cuts. The first applies when index is not a party slot while
     * any member among the first three that is not stopped is one. The second applies when the
     * enemy is not in a front slot while any enemy that is not stopped is. For example, damage 50
     * with both cuts gives 50 * 60 / 100 = 30.
     */
    private static int applyReduction(int index, int enemy, int damage) {
        int percent = 100;
        Board party = partyBoard;
        if (!isPartySlot(index)) {
            int guarded = 0;
            for (int i = 0; i < 3; i++) {
                if (!party.isStopped(i) && isPartySlot(i)) {
                    guarded = 1;
                }
            }
            if (guarded != 0) {
                percent -= 20;
            }
        }
        Board enemies;
        if (!(enemies = enemyBoard).isFrontSlot(enemy)) {
            int guarded = 0;
            for (int i = 0; i < enemies.getSlotCount(); i++) {
                if (!enemies.isStopped(i) && enemies.isFrontSlot(i)) {
                    guarded = 1;
                }
            }
            if (guarded != 0) {
                percent -= 20;
            }
        }
        return damage * percent / 100;
    }

    /**
     * A member's skill result against target. The skill's target type and the acting side decide
     * whether target is read as a member or as an enemy slot. Style 0 follows the physical formula
     * and style 1 the magical one used for enemy skills. Style 2 heals, and style 3 gives 0.
     */
    public static int skillDamage(int index, int target) {
        Board board = enemyBoard;
        int selected = commandPanel.getSkillList().selectedSkill();
        int targetType = Game.skills.targetOf(selected);
        int side = turnOrder.getSide();
        int power;
        int magicPower;
        int defense;
        int magicDefense;
        int targetElement;
        // Types 0 and 1 read target as a member when the side is 0, and types 2..6 when the side
        // is not 0. Type 8 and above always read a member, and type 7 always reads an enemy slot.
        if ((targetType < 2 ? side : targetType < 5 ? side != 0 ? 0 : 1 : targetType < 7 ? side == 0 ? 1 : 0 : targetType != 7 ? 0 : -1) == 0) {
            power = getStat(index, 5);
            magicPower = getStat(index, 6);
            defense = getStat(target, 7);
            magicDefense = getStat(target, 8);
            targetElement = getElement(target);
        } else {
            power = getStat(index, 5);
            magicPower = getStat(index, 6);
            defense = board.getCell(target).getDefense();
            magicDefense = board.getCell(target).getRange();
            targetElement = board.getCell(target).getElement();
        }
        int damage = 0;
        int skillId = commandPanel.getSkillList().selectedSkill();
        int effect = Game.skills.styleOf(skillId);
        int element = Game.skills.getElement(skillId);
        switch (effect) {
            case 0: {
                int min = Game.skills.getMinPower(skillId);
                int max = Game.skills.getMaxPower(skillId);
                int base = 200 + random.nextInt(20);
                int total;
                if (max != min) {
                    total = base + (min + random.nextInt(max - min));
                } else {
                    total = base + min;
                }
                int strong = getStrongElement(element);
                int weak = getWeakElement(element);
                int rate;
                if (strong == targetElement) {
                    rate = 20;
                } else if (weak == targetElement) {
                    rate = 3;
                } else {
                    rate = 10;
                }
                damage = (power * total - defense * 100) * rate / 1000;
                break;
            }
            case 1: {
                int magicRate = 100;
                int difference = magicPower - magicDefense;
                for (int i = 0; i < magicRateTable.length; i++) {
                    if (magicRateTable[i][0] <= difference && difference <= magicRateTable[i][1]) {
                        magicRate = magicRateTable[i][2];
                        break;
                    }
                }
                int strong = getStrongElement(element);
                int weak = getWeakElement(element);
                int rate;
                if (strong == targetElement) {
                    rate = 20;
                } else if (weak == targetElement) {
                    rate = 3;
                } else {
                    rate = 10;
                }
                int min = Game.skills.getMinPower(skillId);
                int span = Game.skills.getMaxPower(skillId) - min;
                damage = (min + randomInt(span)) * magicRate * rate / 1000;
                break;
            }
            // The span adds 1, so the maximum itself can be rolled. The heal is capped at the
            // missing HP, read from the member stats of target; for example, max HP 120, HP 100
            // and a roll of 35 give 20.
            case 2: {
                int min = Game.skills.getMinPower(skillId);
                int span = Game.skills.getMaxPower(skillId) - min + 1;
                damage = min + random.nextInt(span);
                int maxHp = getStat(target, 2);
                int hp = getStat(target, 1);
                if (maxHp < hp + damage) {
                    damage = maxHp - hp;
                }
                break;
            }
            case 3:
                damage = 0;
                break;
            default:
                break;
        }
        return damage;
    }

    /**
     * Amount for the selected item used on member index. Style 2 restores HP and style 3 restores
     * MP, each drawn from min..max inclusive and capped at what is missing; other styles give 0.
     * min and max are read as unsigned 16-bit values from the entry at itemId modulo the table
     * size. For example, max MP 50, MP 45 and a draw of 20 give 5.
     */
    public static int rollItem(int index) {
        int amount = 0;
        int itemId = commandPanel.getItemDialog().selectedId();
        int effect = Game.items.styleOf(itemId);
        int min = Game.items.entries[itemId % Game.items.entries.length].minValue & 0xffff;
        int max = Game.items.entries[itemId % Game.items.entries.length].maxValue & 0xffff;
        switch (effect) {
            case 2: {
                amount = min + random.nextInt(max - min + 1);
                int maxHp = getStat(index, 2);
                int hp = getStat(index, 1);
                if (maxHp < hp + amount) {
                    amount = maxHp - hp;
                }
                break;
            }
            case 3: {
                amount = min + random.nextInt(max - min + 1);
                int maxMp = getStat(index, 4);
                int mp = getStat(index, 3);
                if (maxMp < mp + amount) {
                    amount = maxMp - mp;
                }
                break;
            }
            case 4:
                amount = 0;
                break;
            default:
                break;
        }
        return amount;
    }

    /**
     * Element 0 is strong against 2, 1 against 4, 2 against 1, 3 against 0 and 4 against 3.
     * Element 5 gives -1, which matches no target, and other values give 0.
     */
    private static int getStrongElement(int element) {
        int result = 0;
        switch (element) {
            case 0:
                result = 2;
                break;
            case 1:
                result = 4;
                break;
            case 2:
                result = 1;
                break;
            case 3:
                result = 0;
                break;
            case 4:
                result = 3;
                break;
            case 5:
                result = -1;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Element 0 is weak against 3, 1 against 2, 2 against 0, 3 against 4 and 4 against 1. Element
     * 5 gives -1 and other values 0; callers test strong before weak.
     */
    private static int getWeakElement(int element) {
        int result = 0;
        switch (element) {
            case 0:
                result = 3;
                break;
            case 1:
                result = 2;
                break;
            case 2:
                result = 0;
                break;
            case 3:
                result = 4;
                break;
            case 4:
                result = 1;
                break;
            case 5:
                result = -1;
                break;
            default:
                break;
        }
        return result;
    }

    public static int lerp(int step, int total, int from, int to) {
        return from + (to - from) * (step / 4);
    }

    /**
     * Blends two points by step/total as a whole percent; a total of 0 or less gives the start
     * point. For example, from (0, 0) to (50, 10) at step 1 of 3 uses 33 percent and gives (16,
     * 3).
     */
    public static void interpolate(int step, int total, int[] from, int[] to, int[] out) {
        int percent = total <= 0 ? 0 : step * 100 / total;
        out[0] = from[0] * 100 + (to[0] - from[0]) * percent;
        out[1] = from[1] * 100 + (to[1] - from[1]) * percent;
        out[0] /= 100;
        out[1] /= 100;
    }

    public static void drawNumber(Layout layout, int value, int x, int y, int align, int digits) {
        drawNumber(layout, value, x, y, align, digits, 9);
    }

    /**
     * Draws value as digit frames starting at baseFrame, skipping leading zeros but always drawing
     * the last digit. For 42 in 4 digits, align 4 puts the digits at x and x + width, align 8 at x
     * - 2 * width and x - width, and other aligns at x + 2 * width and x + 3 * width. Values wider
     * than digits lose their top digits.
     */
    public static void drawNumber(Layout layout, int value, int x, int y, int align, int digits, int baseFrame) {
        int width = layout.getWidth(baseFrame);
        int drawX = x;
        if (align == 8) {
            drawX = x - width * digits;
        }
        int divisor = 1;
        for (int i = 0; i < digits - 1; i++) {
            divisor *= 10;
        }
        int started = 0;
        for (int i = 0; i < digits; i++) {
            int digit = value / divisor % 10;
            divisor /= 10;
            if (started == 0 && digit == 0 && i != digits - 1) {
                if (align == 4) {
                    drawX -= width;
                }
            } else if (started != 0 || digit != 0 || i == digits - 1) {
                started = 1;
                layout.drawFrame(baseFrame + digit, drawX + i * width, y, 0);
            }
        }
    }

    /**
     * Splits a packed 0xRRGGBB value into the three channel arguments MIDP takes.
     */
    private static void setColorRgb(Graphics graphics, int color) {
        graphics.setColor(color >>> 16 & 0xff, color >>> 8 & 0xff, color & 0xff);
    }

    /**
     * Draws a 2-pixel-high bar, one pixel right and down, filled in proportion to value/max
     * through a clip. Two specific colors draw layout frames 118 and 119 instead of a flat fill.
     * Nothing is drawn when value or max is 0, and value is capped at max. For example, width 40,
     * value 30 and max 120 fill 10 pixels. The clip is then reset to the full width and 336 rows.
     */
    public static void drawBar(Graphics graphics, int x, int y, int width, int value, int max, int color) {
        if (value != 0 && max != 0) {
            if (value > max) {
                value = max;
            }
            int filled = width * value / max;
            Layout layout = Game.gameData.getLayout();
            y++;
            x++;
            graphics.setClip(x, y, filled, 2);
            if (color == 2206520) {
                layout.drawFrame(118, x, y, 0);
            } else if (color == 15425792) {
                layout.drawFrame(119, x, y, 0);
            } else {
                graphics.setColor(color >>> 16 & 0xff, color >>> 8 & 0xff, color & 0xff);
                graphics.fillRect(x, y, filled, 2);
            }
            graphics.setClip(0, 0, Game.WIDTH, 336);
            return;
        }
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * When outlined, the outline color is drawn at the four one-pixel offsets before the fill
     * color goes on top. Anchor 20 is TOP | LEFT in MIDP.
     */
    private static void drawText(Graphics graphics, String text, int x, int y, int anchor, int colorSet, boolean outlined) {
        if (text == null) {
            return;
        }
        graphics.setFont(font);
        font.stringWidth(text);
        if (1 >= textColors.length) {
            colorSet = 0;
        }
        if (outlined) {
            setColorRgb(graphics, textColors[colorSet][1]);
            graphics.drawString(text, x + 1, y, 20);
            graphics.drawString(text, x - 1, y, 20);
            graphics.drawString(text, x, y + 1, 20);
            graphics.drawString(text, x, y - 1, 20);
        }
        setColorRgb(graphics, textColors[colorSet][0]);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Returns the position within frame of the first module whose type byte is 253, or -1 when
     * there is none.
     */
    private static int findMarker(Layout layout, int frame, int marker) {
        int count = layout.getModuleCount(frame);
        for (int i = 0; i < count; i++) {
            int module;
            int type;
            if ((module = layout.getModuleIndex(frame, i)) >= 0 && (type = layout.moduleTypes[module] & 0xff) == 253 && type >= 253) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a two-element {x, y} for the marker module, or null when frame has no marker.
     */
    public static int[] findRect(Layout layout, int frame) {
        int[] position = new int[2];
        int module;
        if ((module = findMarker(layout, frame, 253)) == -1) {
            return null;
        }
        position[0] = layout.getX(frame, module);
        position[1] = layout.getY(frame, module);
        return position;
    }

    public static void loadFrameRect(Layout layout, int frame, int[] rect) {
        layout.getFrameRect(rect, 2, 0, 0, 0);
    }

    /**
     * Chooses frame 0, 1 or 2 of target by half the width of the source's first animation frame:
     * above 34 gives 2, above 30 gives 1, otherwise 0. For example, width 64 gives 1. x is shifted
     * by the source's offset for that animation frame.
     */
    public static void drawGlyphRow(Layout target, int unused, Layout source, int anim, int frame, int x, int y) {
        int halfWidth = source.getWidth(source.getAnimFrame(0, 0)) / 2;
        int size = 0;
        if (halfWidth > 34) {
            size = 2;
        } else if (halfWidth > 30) {
            size = 1;
        }
        target.drawFrame(size + 0, x + source.frameOffsets[source.animStarts[anim] + frame], y, 0);
    }

    /**
     * True when frame lies within the animation and that frame contains a marker module.
     */
    public static boolean hasGlyph(Layout layout, int anim, int frame) {
        return frame < layout.frameCount(anim) && -1 != findMarker(layout, layout.getAnimFrame(anim, frame), 253);
    }

    public static void clearChars(char[] chars, int offset, int length, char fill) {
        for (int i = 0; i < length; i++) {
            chars[i + 0] = '\0';
        }
    }

    public static boolean isUpPressed() {
        return (Game.keysPressed & 0x404) != 0;
    }

    public static boolean isDownPressed() {
        return (Game.keysPressed & 0x900) != 0;
    }

    public static boolean isLeftPressed() {
        return (Game.keysPressed & 0x1010) != 0;
    }

    public static boolean isRightPressed() {
        return (Game.keysPressed & 0x2040) != 0;
    }

    /**
     * The key masks overlap: bit 0x10000 makes isSelectPressed and isBackPressed both true.
     */
    public static boolean isSelectPressed() {
        return (Game.keysPressed & 0x14020) != 0;
    }

    public static boolean isSoftKeyPressed() {
        return (Game.keysPressed & 0x8000) != 0;
    }

    public static boolean isBackPressed() {
        return (Game.keysPressed & 0x10000) != 0;
    }

    /**
     * Enemy count for a formation pattern, or 0 for a pattern beyond the table.
     */
    public static int getCountFor(int pattern) {
        if (pattern < Focusable.unitSizes.length) {
            return Focusable.unitSizes[pattern];
        }
        return 0;
    }

    /**
     * Passes 1 << bits colors to Layout.load with the zeroed buffer; for example, bits 4 means 16
     * colors.
     */
    public static void loadPalette(Layout layout, byte[] data, int bits) {
        for (int i = 0; i < paletteBuffer.length; i++) {
            paletteBuffer[i] = 0;
        }
        layout.load(data, 0, 1 << bits, paletteBuffer, false);
    }

    /**
     * Buckets value/max into 0 (at most 33 percent), 1 (at most 66) or 2, or returns 2 directly
     * when full. For example, 40 of 90 is 44 percent, level 1. max must not be 0 unless full is
     * true, since integer division by zero throws.
     */
    static int hitLevel(boolean full, int max, int value) {
        if (full) {
            return 2;
        }
        int percent;
        if ((percent = value * 100 / max) <= 33) {
            return 0;
        }
        if (percent <= 66) {
            return 1;
        }
        return 2;
    }

    /**
     * Only on the party's turn (side 0): the template's rarity is the percent chance of a drop. A
     * drop is taken from drop 0 in 61 of 100 cases, drop 1 in 30 and drop 2 in 9, and it is
     * appended to the board state's list. The drop's price is returned, and 0 when nothing drops.
     * The drops array must have room for one more.
     */
    public static int rollEncounterItem(int enemy) {
        int value = 0;
        Monster monster = enemyBoard.getCell(enemy);
        EntryTable status = partyBoard.getBoardState();
        if (turnOrder.getSide() == 0) {
            int roll = random.nextInt(100);
            if (roll < monster.template.rarity) {
                int pick;
                if ((pick = random.nextInt(100)) <= 60) {
                    status.drops[status.dropCount] = monster.getDrop(0);
                } else if (pick <= 90) {
                    status.drops[status.dropCount] = monster.getDrop(1);
                } else {
                    status.drops[status.dropCount] = monster.getDrop(2);
                }
                value = Game.items.getPrice(status.drops[status.dropCount]);
                status.dropCount++;
            } else {
                value = 0;
            }
        }
        return value;
    }

    public static int getResult() {
        return region.result;
    }

    /**
     * A rank 0..3, with chances of 61, 25, 10 and 4 in 100, picks a range, and a draw from its
     * base up to upper - 1 is scaled by percent. Results above 150 are replaced by 120..180. For
     * example, percent 1000 with rank 0 and a draw of 5 gives 50.
     */
    public static int rollPortion(int percent) {
        int roll;
        int rank;
        if ((roll = random.nextInt(100)) <= 60) {
            rank = 0;
        } else if (roll <= 85) {
            rank = 1;
        } else if (roll <= 95) {
            rank = 2;
        } else {
            rank = 3;
        }
        int base = encounterRanges[rank][0];
        int span = encounterRanges[rank][1] - encounterRanges[rank][0];
        int value;
        if ((value = percent * (base + random.nextInt(span)) / 100) <= 150) {
            return value;
        }
        return 120 + random.nextInt(61);
    }

    static void seedRandom() {
        random.setSeed(System.currentTimeMillis());
    }

    static void fillBytes(byte[] data, int offset, int length, byte value) {
        for (int i = 0; i < length; i++) {
            data[i + 0] = value;
        }
    }

    static void fillInts(int[] data, int offset, int length, int value) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = value;
        }
    }

    static void clearObjects(Object[] data, int offset, int length, Object value) {
        for (int i = 0; i < length; i++) {
            data[i + 0] = null;
        }
    }

    /**
     * Bits count from the low bit of byte 0; for example, index 10 is bit 2 of byte 1. clearBit
     * and testBit use the same layout.
     */
    static void setBit(byte[] bits, int index) {
        bits[index / 8] |= 1 << index % 8;
    }

    static void clearBit(byte[] bits, int index) {
        bits[index / 8] &= ~(1 << index % 8);
    }

    static boolean testBit(byte[] bits, int index) {
        return (bits[index / 8] & 1 << index % 8) != 0;
    }

    /**
     * Zero counts as positive and gives 1.
     */
    static int signum(int value) {
        if (value >= 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Unlike randomInt, this passes bound straight to Random, which rejects 0 or below.
     */
    static int randomBelow(int bound) {
        return random.nextInt(bound);
    }

    static boolean chance(int percent) {
        return random.nextInt(100) < percent;
    }

    /**
     * Big-endian signed 32-bit read at an absolute offset. The length prefixes of /binEN and /EFT
     * and the PNG chunk lengths are read with it.
     */
    static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xff) << 24 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 8 | data[offset] & 0xff;
    }

    /**
     * Little-endian signed 16-bit read. For example, bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF
     * give -1.
     */
    static int readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    static int readShortAt(byte[] data, int offset) {
        // Big-endian 16-bit read, the opposite byte order to readShort.
        return (short) (data[offset + 1] & 0xff | (data[offset] & 0xff) << 8);
    }

    /**
     * Signed: bytes 128..255 come back as negative values.
     */
    static int readByte(byte[] data, int offset) {
        return data[offset];
    }

    /** Absolute-offset unsigned byte read. */
    static int readUnsignedByte(byte[] data, int offset) {
        return data[offset] & 0xff;
    }

    /** Absolute-offset little-endian unsigned 16-bit read. */
    static int readUnsignedShort(byte[] data, int offset) {
        return readChar(data, offset);
    }

    /**
     * Little-endian 16-bit read; the char cast keeps the result in 0..65535.
     */
    static char readChar(byte[] data, int offset) {
        return (char) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    static void writeShortAt(byte[] data, int offset, short value) {
        // Little-endian write, matching readShort rather than readShortAt.
        data[offset++] = (byte) value;
        data[offset] = (byte) (value >> 8);
    }

    public static void resetRect(int[] rect) {
        fillInts(rect, 0, 4, 0);
    }

    /**
     * Rectangles are {left, top, right, bottom}, and a valid one has positive width and height.
     */
    public static boolean isValidRect(int[] rect) {
        return rect[0] < rect[2] && rect[1] < rect[3];
    }

    /**
     * Edges that only touch count as overlapping, but both rectangles must be valid. For example,
     * {0, 0, 10, 10} and {10, 0, 20, 10} intersect.
     */
    static boolean intersects(int[] first, int[] second) {
        if (first[0] <= second[2] && first[2] >= second[0] && first[1] <= second[3] && first[3] >= second[1]) {
            if (isValidRect(first) && isValidRect(second)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The right and bottom edges count as inside.
     */
    static boolean containsPoint(int[] rect, int x, int y) {
        if (!isValidRect(rect)) {
            return false;
        }
        if (x < rect[0]) {
            return false;
        }
        if (x > rect[2]) {
            return false;
        }
        if (y < rect[1]) {
            return false;
        }
        if (y > rect[3]) {
            return false;
        }
        return true;
    }

    /**
     * An invalid other is ignored and an invalid rect becomes a copy of other; otherwise rect
     * grows to cover both.
     */
    public static void unionRect(int[] rect, int[] other) {
        if (!isValidRect(other)) {
            return;
        }
        if (!isValidRect(rect)) {
            System.arraycopy(other, 0, rect, 0, 4);
            return;
        }
        if (rect[0] > other[0]) {
            rect[0] = other[0];
        }
        if (rect[1] > other[1]) {
            rect[1] = other[1];
        }
        if (rect[2] < other[2]) {
            rect[2] = other[2];
        }
        if (rect[3] < other[3]) {
            rect[3] = other[3];
        }
    }

    /**
     * When the rectangles do not intersect, rect is zeroed, which isValidRect then rejects;
     * otherwise rect shrinks to the overlap.
     */
    public static void clipRect(int[] rect, int[] other) {
        if (!intersects(rect, other)) {
            fillInts(rect, 0, 4, 0);
            return;
        }
        if (rect[0] < other[0]) {
            rect[0] = other[0];
        }
        if (rect[1] < other[1]) {
            rect[1] = other[1];
        }
        if (rect[2] > other[2]) {
            rect[2] = other[2];
        }
        if (rect[3] > other[3]) {
            rect[3] = other[3];
        }
    }

    // Scales the PLTE chunk of an in-memory PNG by per-channel percentages and rewrites its CRC.
    public static void tintPalette(byte[] png, int offset, int size, int red, int green, int blue) {
        int redScale = red & 0xff;
        int greenScale = green & 0xff;
        int blueScale = blue & 0xff;
        // Percents are read as unsigned bytes, so 100 for every channel changes nothing and values
        // up to 255 can brighten.
        if (redScale == 100 && greenScale == 100 && blueScale == 100) {
            return;
        }
        int length;
        // Chunks start after the 8-byte PNG signature. Each is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, so from the type the loop steps length + 8 bytes to the next
        // chunk.
        for (int pos = 8; pos < size; pos += length + 4 + 4) {
            length = readInt(png, pos + 0);
            pos += 4;
            if (png[pos + 0] == 80 && png[pos + 0 + 1] == 76 && png[pos + 0 + 2] == 84 && png[pos + 0 + 3] == 69) {
                for (int i = 0; i < length; i++) {
                    int channel = png[pos + 0 + 4 + i] & 0xff;
                    int component;
                    int scaled;
                    if ((component = i % 3) == 0) {
                        scaled = channel * redScale;
                    } else if (component == 1) {
                        scaled = channel * greenScale;
                    } else {
                        scaled = channel * blueScale;
                    }
                    int result;
                    // Palette entries are RGB triples, so i % 3 picks the channel. For example, a
                    // red byte of 200 at 150 percent gives 300, which is clamped to 255.
                    if ((result = scaled / 100) > 255) {
                        result = 255;
                    }
                    png[pos + 0 + 4 + i] = (byte) result;
                }
                // The CRC covers the 4 type bytes plus the data and is written big-endian right
                // after the data, as PNG requires. The standard CRC-32 table is rebuilt on each
                // call, and only the first PLTE chunk is changed.
                int crcLength = length + 4;
                int crcStart = pos + 0;
                int[] table = new int[256];
                for (int n = 0; n < 256; n++) {
                    int c = n;
                    for (int k = 0; k < 8; k++) {
                        if ((c & 1) != 0) {
                            c = 0xedb88320 ^ c >>> 1;
                        } else {
                            c >>>= 1;
                        }
                    }
                    table[n] = c;
                }
                int crc = -1;
                for (int n = 0; n < crcLength; n++) {
                    crc = table[(crc ^ png[crcStart + n]) & 0xff] ^ crc >>> 8;
                }
                int checksum = ~crc;
                png[crcStart + crcLength] = (byte) (checksum >>> 24);
                png[crcStart + crcLength + 1] = (byte) (checksum >> 16);
                png[crcStart + crcLength + 2] = (byte) (checksum >> 8);
                png[crcStart + crcLength + 3] = (byte) checksum;
                return;
            }
        }
    }

    /**
     * Reads a classpath resource whole, sized by available(). A missing resource prints a message
     * and returns null, and any exception prints its stack trace.
     */
    public static byte[] loadResource(String path) {
        byte[] data = null;
        try {
            InputStream input;
            if ((input = path.getClass().getResourceAsStream(path)) == null) {
                System.out.println("Can not load file:" + path);
            }
            if (input != null) {
                DataInputStream stream = new DataInputStream(input);
                data = new byte[stream.available()];
                stream.readFully(data);
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Each write helper stores little-endian and returns the number of bytes it wrote, so callers
     * advance their offset by the result; writeInt always returns 4.
     */
    public static int writeBool(byte[] data, int offset, boolean value) {
        int start = offset;
        data[offset++] = (byte) (value ? 1 : 0);
        return offset - start;
    }

    public static int writeByte(byte[] data, int offset, byte value) {
        int start = offset;
        data[offset++] = value;
        return offset - start;
    }

    public static int writeShort(byte[] data, int offset, short value) {
        int start = offset;
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >> 8);
        return offset - start;
    }

    public static int writeInt(byte[] data, int offset, int value) {
        int start = offset;
        data[offset++] = (byte) value;
        data[offset++] = (byte) (value >> 8);
        data[offset++] = (byte) (value >> 16);
        data[offset++] = (byte) (value >>> 24);
        return offset - start;
    }

    /**
     * Values are written raw with no length prefix; readBytes reads them back into an array of the
     * same length.
     */
    public static int writeBytes(byte[] data, int offset, byte[] values) {
        int length = values.length;
        System.arraycopy(values, 0, data, offset, length);
        return length;
    }

    /**
     * Writes 4 bytes per value, matching readIntArr.
     */
    public static int writeInts(byte[] data, int offset, int[] values) {
        int start = offset;
        for (int value : values) {
            offset += writeInt(data, offset, value);
        }
        return offset - start;
    }

    /**
     * Rows are concatenated without lengths, so readRows needs rows of the same sizes to read them
     * back.
     */
    public static int writeRows(byte[] data, int offset, byte[][] rows) {
        int written = 0;
        int count = rows.length;
        for (int i = 0; i < count; i++) {
            int length = rows[i].length;
            System.arraycopy(rows[i], 0, data, offset, length);
            offset += length;
            written += length;
        }
        return written;
    }

    /**
     * The cursor readers keep the position in cursor[0] and move it past what they read. readBool
     * treats any nonzero byte as true.
     */
    public static boolean readBool(byte[] data, int[] cursor) {
        if (data[cursor[0]++] == 0) {
            return false;
        }
        return true;
    }

    public static byte readByte(byte[] data, int[] cursor) {
        return data[cursor[0]++];
    }

    public static short readShort(byte[] data, int[] cursor) {
        return (short) (data[cursor[0]++] & 0xff | (data[cursor[0]++] & 0xff) << 8);
    }

    /**
     * Little-endian, the opposite byte order to the absolute readInt.
     */
    public static int readIntCursor(byte[] data, int[] cursor) {
        return data[cursor[0]++] & 0xff | (data[cursor[0]++] & 0xff) << 8 | (data[cursor[0]++] & 0xff) << 16 | (data[cursor[0]++] & 0xff) << 24;
    }

    public static int[] readIntArr(byte[] data, int[] cursor, int[] values) {
        int length = values.length;
        for (int i = 0; i < length; i++) {
            values[i] = readIntCursor(data, cursor);
        }
        return values;
    }

    public static byte[] readBytes(byte[] data, int[] cursor, byte[] values) {
        int length = values.length;
        System.arraycopy(data, cursor[0], values, 0, length);
        cursor[0] += length;
        return values;
    }

    public static byte[][] readRows(byte[] data, int[] cursor, byte[][] rows) {
        int count = rows.length;
        for (int i = 0; i < count; i++) {
            int length = rows[i].length;
            System.arraycopy(data, cursor[0], rows[i], 0, length);
            cursor[0] += length;
        }
        return rows;
    }

    /**
     * Writes value as ASCII digits without leading zeros, always keeping the last digit, and
     * returns the count. For example, 7 with 3 digits writes "7" and returns 1, and 1234 with 3
     * digits writes "234".
     */
    public static int formatNumber(int value, int digits, char[] out, int offset) {
        int divisor = 1;
        for (int i = 0; i < digits - 1; i++) {
            divisor *= 10;
        }
        int written = 0;
        int started = 0;
        for (int i = 0; i < digits; i++) {
            int digit = value / divisor % 10;
            divisor /= 10;
            if (started != 0 || digit != 0 || i == digits - 1) {
                started = 1;
                out[offset + written] = (char) (digit + 48);
                written++;
            }
        }
        return written;
    }

    /**
     * Builds the digits in charBuffer like formatNumber, keeping zeros when leadingZeros is set.
     * The text moves 4 pixels right per dropped digit; for example, 42 in 4 digits draws "42" at x
     * + 8.
     */
    public static void drawValue(int value, int x, int y, int digits, int anchor, boolean leadingZeros) {
        int divisor = 1;
        for (int i = 0; i < digits - 1; i++) {
            divisor *= 10;
        }
        int written = 0;
        boolean started = leadingZeros;
        for (int i = 0; i < digits; i++) {
            int digit = value / divisor % 10;
            divisor /= 10;
            if (started || digit != 0 || i == digits - 1) {
                started = true;
                charBuffer[written++] = (char) (digit + 48);
            }
        }
        Game.text.drawTextAligned(charBuffer, 0, written, x + (digits - written << 2), y, anchor, 0);
    }

    public static char[] getCharBuffer() {
        return charBuffer;
    }

    /**
     * Parses /binEN: each section is a big-endian 4-byte length followed by its bytes and goes to
     * the loader for its section number. pos always moves on by the stated length, so however much
     * a loader reads does not shift the next section.
     */
    static void initBinaryData(boolean unused) {
        System.out.println("InitializeBIN");
        byte[] data = loadResource("/binEN");
        int pos = 0;
        byte[] firstPart = null;
        byte[] secondPart = null;
        // The file holds 19 length-prefixed sections in a fixed order.
        for (int section = 0; section < 19; section++) {
            int length = readInt(data, pos);
            pos += 4;
            switch (section) {
                case 0:
                    Game.quests.load(data, pos);
                    break;
                case 1:
                    Game.items.load(data, pos);
                    break;
                case 2:
                    Game.equipment.load(data, pos);
                    break;
                case 3:
                    Game.skills.load(data, pos);
                    break;
                case 4:
                    Creature.loadFrames(data, pos);
                    break;
                case 5:
                    Game.gameData.loadMemberData(data, pos, length);
                    break;
                case 6:
                    Game.gameData.loadMemberNames(data, pos, length);
                    break;
                case 7:
                    PartyFormation.loadProfiles(data, pos);
                    break;
                case 8:
                    ItemLists.load(data, pos);
                    break;
                case 9:
                    Board.loadMonsterDefs(data, pos);
                    break;
                case 10: {
                    int offset = pos;
                    // The encounter table is a little-endian count followed by entries of id,
                    // pattern, 16-bit enemy ids, byte levels, type and turn. How many ids and
                    // levels are read follows the ShopData array sizes.
                    int count = readShort(data, offset);
                    offset += 2;
                    encounters = new ShopData[count];
                    for (int i = 0; i < count; i++) {
                        ShopData entry = new ShopData();
                        encounters[i] = entry;
                        entry.id = (byte) readByte(data, offset);
                        offset++;
                        entry.pattern = (byte) readByte(data, offset);
                        offset++;
                        for (int j = 0; j < entry.enemyIds.length; j++) {
                            entry.enemyIds[j] = (short) readShort(data, offset);
                            offset += 2;
                        }
                        for (int j = 0; j < entry.enemyLevels.length; j++) {
                            entry.enemyLevels[j] = (byte) readByte(data, offset);
                            offset++;
                        }
                        entry.type = (byte) readByte(data, offset);
                        offset++;
                        entry.turn = (byte) readByte(data, offset);
                        offset++;
                    }
                    break;
                }
                case 11:
                    firstPart = new byte[length];
                    System.arraycopy(data, pos, firstPart, 0, length);
                    Game.text.loadFont(firstPart);
                    break;
                case 12:
                    firstPart = new byte[length];
                    System.arraycopy(data, pos, firstPart, 0, length);
                    Creature.setSource(firstPart, null);
                    break;
                // Sections 13, 14 and 15 form the UI layout, and 16, 17 and 18 the icon layout.
                // firstPart and secondPart hold the first two parts until the third arrives, so
                // the section order matters.
                case 13:
                    firstPart = new byte[length];
                    System.arraycopy(data, pos, firstPart, 0, length);
                    break;
                case 14:
                    secondPart = new byte[length];
                    System.arraycopy(data, pos, secondPart, 0, length);
                    break;
                case 15: {
                    byte[] thirdPart = new byte[length];
                    System.arraycopy(data, pos, thirdPart, 0, length);
                    Game.gameData.setUiLayoutData(firstPart, secondPart, thirdPart);
                    // A status bar with no UI layout yet gets this one, with its shown tabs and
                    // title reset to -1. Its layout is replaced either way, and initLayouts runs
                    // after the data is set.
                    Game.statusBar.setTabs(72, 72);
                    StatusBar hud;
                    if ((hud = Game.statusBar).uiLayout == null) {
                        hud.uiLayout = Game.gameData.getLayout();
                        hud.shownLeft = -1;
                        hud.shownRight = -1;
                        hud.titleTextId = -1;
                    }
                    hud.layout = Game.gameData.getLayout();
                    Game.gameData.initLayouts();
                    break;
                }
                case 16:
                    firstPart = new byte[length];
                    System.arraycopy(data, pos, firstPart, 0, length);
                    break;
                case 17:
                    secondPart = new byte[length];
                    System.arraycopy(data, pos, secondPart, 0, length);
                    break;
                case 18: {
                    byte[] thirdPart = new byte[length];
                    System.arraycopy(data, pos, thirdPart, 0, length);
                    Game.gameData.setIconLayoutData(firstPart, secondPart, thirdPart);
                    break;
                }
                default:
                    break;
            }
            pos += length;
        }
    }

    /**
     * Skips index records, each a big-endian length followed by its bytes, and returns a copy of
     * the next one. For example, lengths 10 and 6 put record 1's data at byte 18.
     */
    static byte[] readRecord(byte[] data, int index) {
        int pos = 0;
        for (int i = 0; i < index; i++) {
            int length = readInt(data, pos);
            pos += 4;
            pos += length;
        }
        int length = readInt(data, pos);
        pos += 4;
        byte[] record = new byte[length];
        System.arraycopy(data, pos, record, 0, length);
        return record;
    }

    static byte[] identity(byte[] data) {
        return data;
    }

    /**
     * Errors while closing are ignored.
     */
    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
            return;
        } catch (RecordStoreException e) {
            return;
        }
    }

    /**
     * MIDP record IDs start at 1, so index 0 reads record 1. The store is created if absent. Too
     * few records or any store error returns null.
     */
    static byte[] loadSaveFile(String name, int index) {
        byte[] data = null;
        RecordStore store = null;
        try {
            RecordStore opened = RecordStore.openRecordStore(name, true);
            store = opened;
            if (opened.getNumRecords() > index) {
                data = store.getRecord(index + 1);
            }
        } catch (RecordStoreException e) {
            data = null;
        }
        closeStore(store);
        return data;
    }

    /** Returns false when the record could not be written. */
    static boolean writeSaveFile(String name, byte[] data, int index) {
        // Overwrites record index + 1 when it exists; otherwise it appends a new record, which
        // takes whatever ID the store assigns next.
        boolean written = true;
        RecordStore store = null;
        try {
            RecordStore opened = RecordStore.openRecordStore(name, true);
            store = opened;
            if (opened.getNumRecords() > index) {
                store.setRecord(index + 1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
            written = false;
        }
        closeStore(store);
        return written;
    }

    /**
     * The first time, it creates SaveData with three zeroed records of GameData.SAVE_SIZE bytes,
     * so indexes 0..2 then find records 1..3.
     */
    static void initSaveStore() {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore("SaveData", true)).getNumRecords() == 0) {
                byte[] empty = new byte[GameData.SAVE_SIZE];
                for (int i = 0; i < 3; i++) {
                    store.addRecord(empty, 0, empty.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        closeStore(store);
    }

    /**
     * Compares names exactly; listRecordStores returns null when the MIDlet has no stores.
     */
    public static boolean hasRecordStore(String name) {
        String[] names;
        if ((names = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < names.length; i++) {
                if (name.compareTo(names[i]) == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
