/*
 * Runs one side of a turn-based battle frame by frame, either the party row or the enemy row. Both
 * rows are driven by the BaseScreen state number: update runs the party state machine, and
 * updateArena, reached through update, runs the enemy one. Each action follows the same path.
 * Targets are flagged in boardState.targeted, planOutcomes stores pending damage or healing, then
 * startEffects and startPopups build per-slot animations that launchEffects starts. Damage is
 * committed through applyDamage or applyHits only after the per-frame recomputation clears
 * effectsRunning and popupsRunning. States often call the other board's planning, effect and
 * setState methods, so the two boards hand control back and forth during one action. Static
 * helpers at the end load and query the shared monster definition table.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Battle row of up to three units. The no-argument constructor builds the party board (mode 0),
 * which reads and writes member stats through BattleScreen. The (pattern, enemyIds) constructor builds
 * the enemy board (mode 1), which holds Monster cells. Nearly every method branches on mode, and
 * one board often drives the other board's state, effects and popups. Member stats are read by
 * index: 1 and 2 act as current and maximum HP, 3 and 4 as current and maximum MP, and 9 is passed
 * as accuracy.
 */
public final class Board extends BaseScreen implements Focusable {
    /**
     * guarding[i] marks a guarding member. It is set by command 2 and cleared at that member's next
     * turn.
     */
    public boolean[] guarding;
    /**
     * Selects the party (0) or enemy (1) behaviour of almost every method. Each constructor
     * assigns it only as its last step, so any method that the enemy constructor calls still runs
     * with the default 0.
     */
    private int mode = 0;
    /**
     * Holds the touch group id of the member areas, set in updateTargetPick.
     */
    int memberGroup = -1;
    /**
     * Current step of tick, from 0 to 4. It persists across frames, so one step can wait for an
     * animation or popup over several calls; it returns to 0 when step 4 ends or when poison
     * knocks out a monster.
     */
    private int statusStep;
    /**
     * Set by tick when the actor is under status 6, or when the status-5 roll fails. The enemy
     * state 26 reads it to skip the monster's action and then clears it.
     */
    public boolean actionCancelled;
    /**
     * Party board: one sprite per member index, null where the member has no portrait. Enemy
     * board: one sprite per slot, placed at its spritePos pair.
     */
    private Sprite[] unitSprites;
    /**
     * One target cursor per slot, each built from the font layout with animation 4. drawCursors
     * decides which of them are visible for the current action's target type.
     */
    private Sprite[] cursorSprites;
    /**
     * Party board: the portrait layout for each member index. Enemy board: one layout per entry of
     * distinctEnemyIds, which indexOfEnemyId maps slots onto.
     */
    private Layout[] images;
    /**
     * One StatusEffects per slot, holding status numbers such as the ailment icons 3..9. Its has,
     * add, remove and clear calls drive both status processing and icon drawing.
     */
    public StatusEffects[] animators;
    /**
     * Per-slot BattleEffect records from the last startEffects call, or null when none are active.
     * The per-frame recomputation in update and updateArena derives effectsRunning from it.
     */
    private BattleEffect[] effects;
    /**
     * Per-slot damage, heal or message popups, or null when none are active. tick treats null as a
     * sign that its current step has not yet created its popup.
     */
    private NumberPopup[] slotPopups;
    /**
     * Per-slot outcome flags and amounts for the action in progress, plus effectsRunning,
     * popupsRunning and actionKind. The other board often reads and writes this table directly.
     */
    private EntryTable boardState;
    /**
     * Home positions as x,y pairs, entry 2i for x and 2i+1 for y. Sprites that move toward a
     * target are interpolated from or back to these and snapped here when the move ends.
     */
    private int[] spritePos;
    /**
     * Slot order, filled by buildOrder so that entry i holds i.
     */
    private int[] slotOrder;
    private int[] recoveryAnims;
    /**
     * Index of the acting unit on this board, or -1. setCursor accepts only -1 or an index below
     * slotCount.
     */
    private int cursor;
    /**
     * Fallback result of firstActiveSlot when no slot is targeted. It is kept by setTarget and
     * cleared to -1 by setTarget(-1).
     */
    private int lastTarget;
    /**
     * Attack animation chosen when the actor starts a strike (31, or 32 for hit level 2). The
     * hit-frame checks read it, so it must be set before states 16 and 107 run.
     */
    private int attackAnim;
    /**
     * These four pairs are static and shared by both boards. They hold only positions computed and
     * used within one update call, and no state keeps a value in them across frames.
     */
    private static int[] scratchA = new int[2];
    private static int[] scratchB = new int[2];
    private static int[] scratchC = new int[2];
    private static int[] scratchD = new int[2];
    /**
     * Latched once the attack animation reaches its hit frame. States 15 and 106 clear it before
     * the wait in 16 and 107, and enemy state 7 clears it before the wait in state 8.
     */
    private boolean hitFrameReached;
    /**
     * Static frame counter for moves and short waits (states 13, 17, 37, 104, 108, 110). Because
     * it is static, both boards share it; each state that starts a move resets it to 0.
     */
    private static int moveCount = 0;
    /**
     * Per-slot hint sprite that is created once a slot has taken two hits, then advanced through
     * animations 10..13 as its remaining HP drops. It is drawn by paintOverlay.
     */
    private Sprite[] hints;
    /**
     * Hint stage per slot: 0 for no hint, then 1..4 as each threshold is passed.
     */
    private int[] hintStages;
    /**
     * Hits counted per slot since the last hint stage change. Each stage change resets it to 0.
     */
    private int[] hitCounts;
    /**
     * Amount animated so far for each slot's HP bar, or -1 where no bar is shown. It is null
     * outside the damage phases, and the party branch of tick creates it for poison.
     */
    public int[] progress = null;
    /**
     * Frame counter for the waits in states 59 and 60. Both states reach their next step after 20
     * counted frames.
     */
    private int idleTicks;
    /**
     * Shared table of monster records filled by loadMonsterDefs. It is read by findTileValue,
     * getActiveRecords, countUnlocked and getRecords.
     */
    static PlayerData[] monsterDefs;
    private static boolean paused = false;
    /**
     * Row index into Focusable.slotOffsets and Focusable.slotPositions. It fixes each slot's group
     * (0 or 1) and the starting point of the enemy slot positions.
     */
    private int slotPattern;
    /**
     * Number of slots on this board. It stays 3 for the party and is set from getCountFor(pattern)
     * in the enemy constructor, where it must be set before initCursors.
     */
    private int slotCount = 3;
    /**
     * Enemy board only: the Monster for each slot, holding hp, mp, maxHp, stat multipliers and
     * template data.
     */
    private Monster[] cells;
    /**
     * Enemy board only: one PartyFormation per slot that chooses the monster's next action
     * (chooseSlot, then current) and marks its targets.
     */
    private PartyFormation[] formations;
    /**
     * Enemy ids collected from the constructor's id list. images, digits and animTable are sized
     * by this array, and indexOfEnemyId searches it.
     */
    private int[] distinctEnemyIds;
    /**
     * Enemy id of each slot, used by paintOverlay to find the layout for that slot's shadow.
     */
    private int[] slotEnemyIds;
    /**
     * Four-int scratch rectangle (left, top, right, bottom) used for dirty marking and label boxes
     * while painting. updateArena replaces it with each sprite's computeBounds result.
     */
    private int[] tmpBox;
    private int[] shadowBox;
    private int[] tmpPos;
    /**
     * Per-slot short value stored by setTurnLevel and read by getTurnLevel. This class never reads
     * it itself.
     */
    private short[] turnLevels;
    /**
     * Animation table for ordinary enemies, read by role: [0] resting, [1] resting below a quarter
     * of max HP, [3] first animation, [4] dodge or missed reaction, [5] hurt, [6] critical hurt,
     * [7] non-attack action and [8] attack.
     */
    public static final int[] modeSlots = { 0, 1, 2, 3, 4, 6, 7, 8, 9 };
    /**
     * Animation table for enemy id 2100, with the same role positions as modeSlots.
     */
    public static final int[] tileOrder = { 1, 2, 18, 12, 15, 26, 27, 10, 31 };
    /**
     * Enemy board: per-row animation table, either modeSlots or tileOrder, that maps a role
     * position to an animation number. Rows are filled per distinct id and read with slot indexes.
     */
    public int[][] animTable = null;
    /**
     * These values serve as candidate enemy ids when no enemy id list is given.
     */
    private static final int[] defaultEnemyIds = { 1000, 1010, 1020, 1030, 1040, 1050 };
    /**
     * Enemy ids drawn at random from defaultEnemyIds when the constructor gets a null list. The
     * board then uses them as its id list.
     */
    private int[] randomEnemyIds;
    /**
     * Per distinct enemy id, a value taken from the id's last character. It is passed to
     * loadPalette as the variant and to initCells as the variants array.
     */
    private int[] digits;
    /**
     * When true, paint draws each living monster's name, element icon and HP bar. Enemy state 1
     * turns it on during the opening and off once every sprite rests.
     */
    private boolean showNames;
    /**
     * Per-slot visible height of a defeated monster, drawn clipped by paint. State 21 sets it to
     * the sprite height, state 30 shrinks it each frame, and state 30 nulls it when nothing is
     * fading.
     */
    private int[] fadeHeights;
    /**
     * Per-slot defeat animation sprites created in state 21, unless low detail is on. They are
     * advanced in states 30 and 59 and drawn in paintOverlay.
     */
    private Sprite[] deathSprites;
    /**
     * Layout for the defeat sprites. It is loaded lazily from record 14 on the first knockout and
     * then reused.
     */
    private Layout deathImage;
    /**
     * When true, getActiveRecords and getRecords return every record in their category, including
     * undefeated ones.
     */
    public static boolean showAll = false;
    /**
     * Slot or group under the enemy target cursor. updateTargetPick moves and wraps it, and
     * setTargetIndex sets it directly.
     */
    private int targetIndex = 0;
    /**
     * Chooses the touch cursor image in updateTargetPick: 4 when 0, and 29 otherwise.
     */
    private int tier = 0;
    /**
     * Raised by prepare and lowered by finish. paint draws cursors only while it is set, and
     * isHovered returns false while it is clear.
     */
    private boolean choosing;

    Board() {
        // Starts with no chosen attack and no latched hit frame, so state 16 cannot proceed on a
        // stale hit frame.
        attackAnim = 0;
        hitFrameReached = false;
        try {
            unitSprites = new Sprite[3];
            images = new Layout[3];
            guarding = new boolean[3];
            spritePos = new int[6];
            recoveryAnims = new int[3];
            // recoveryAnims holds a per-member animation id: state 22 applies it to finished hit
            // reactions. 1 is the idle animation.
            for (int i = 0; i < recoveryAnims.length; i++) {
                recoveryAnims[i] = 1;
            }
            // Front and back spot coordinates are split out of Focusable.positions so that each
            // member's home spot can be picked by its formation row.
            int[] frontPos = new int[6];
            int[] backPos = new int[6];
            // positions holds x,y pairs: entries 0..5 for the three front spots and 6..11 for the
            // three back spots.
            for (int i = 0; i < 2; i++) {
                if (i == 0) {
                    int[] target = frontPos;
                    for (int j = 0; j < 3; j++) {
                        target[j << 1] = Focusable.positions[j << 1];
                        target[(j << 1) + 1] = Focusable.positions[(j << 1) + 1];
                    }
                } else {
                    int[] target = backPos;
                    for (int j = 0; j < 3; j++) {
                        target[j << 1] = Focusable.positions[6 + (j << 1)];
                        target[(j << 1) + 1] = Focusable.positions[6 + (j << 1) + 1];
                    }
                }
            }
            // Stores each member's formation row from its stored slot index. Indexes 0..2 give row
            // 0 at that position, and 3..5 give row 1 at index minus 3; for example index 4 calls
            // setFormationRow(1, 1).
            for (int i = 0; i < 3; i++) {
                int memberId = BattleScreen.findSlot(i);
                if (Game.gameData.getSlotIndex(memberId) >= 0
                        && Game.gameData.getSlotIndex(memberId) < 6) {
                    BattleScreen.setFormationRow(Game.gameData.getSlotIndex(memberId) < 3 ? Game.gameData.getSlotIndex(memberId) : Game.gameData.getSlotIndex(memberId) - 3,
                            (Game.gameData.getSlotIndex(memberId) < 3 ? 1 : 0) != 0 ? 0 : 1);
                }
            }
            // Only members on the field (slot index 0..5) get a home position here.
            for (int i = 0; i < 3; i++) {
                if (isActiveSlot(i)) {
                    int index = i << 1;
                    // Row 0 from getFormationRow takes the front spot of the member's own index. Members not
                    // on the field keep (0, 0).
                    if (BattleScreen.getFormationRow(i) == 0) {
                        spritePos[index] = frontPos[index];
                        spritePos[index + 1] = frontPos[index + 1];
                    } else {
                        spritePos[index] = backPos[index];
                        spritePos[index + 1] = backPos[index + 1];
                    }
                }
            }
            // Runs while slotCount still holds its default 3, so the party always gets three
            // cursors.
            initCursors();
            // A fresh outcome table. resetAll is called before any action can read it.
            boardState = new EntryTable();
            boardState.resetAll();
            // No member is acting and nothing has been targeted yet.
            cursor = -1;
            lastTarget = -1;
            for (int i = 0; i < 3; i++) {
                int portrait;
                if ((portrait = BattleScreen.findSlot(i)) != -1) {
                    // Cached portraits are shared and retained. Otherwise the image is loaded with
                    // character 5 of Game.pathBuffer replaced by the slot digit '0'..'2'.
                    images[i] = Game.gameData.getHeroLayout(portrait);
                    if (images[i] != null) {
                        images[i].loadImages();
                    } else {
                        Game.pathBuffer[5] = (char) (i + 48);
                        byte[] data = BattleScreen.loadResource(new String(Game.pathBuffer));
                        images[i] = new Layout();
                        images[i].load(data, 0);
                    }
                    // The sprite starts with animation 12; update state 0 waits for every living
                    // member to finish it before moving to state 1.
                    unitSprites[i] = new Sprite(images[i], 0, 0);
                    unitSprites[i].setAnimChecked(12);
                    unitSprites[i].setPos(spritePos[i << 1], spritePos[(i << 1) + 1]);
                    BattleScreen.addSprite(unitSprites[i]);
                }
            }
            // Reached only when nothing above threw, because the whole setup shares one try block.
            animators = new StatusEffects[3];
            // Every slot gets an animator, even where unitSprites stays null because the member has
            // no portrait.
            for (int i = 0; i < animators.length; i++) {
                animators[i] = new StatusEffects(unitSprites[i]);
            }
            // The party's slotOrder is the identity order 0, 1, 2.
            buildOrder();
            // Adds the stat bonuses of each living on-field member's equipped items before the
            // battle starts.
            applyEquipment();
            hints = new Sprite[3];
            hintStages = new int[3];
            hitCounts = new int[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The Controller collects the touch buttons that updateTargetPick registers.
        controller = new Controller(this);
        mode = 0;
    }

    /**
     * True when slot i maps to a member whose stored slot index is 0 or more. Unlike isActiveSlot,
     * it places no upper limit on that index.
     */
    public static boolean isAssigned(int i) {
        int memberId;
        if ((memberId = BattleScreen.findSlot(i)) < 0) {
            return false;
        }
        if (Game.gameData.getSlotIndex(memberId) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for members whose stored slot index is 0..5, that is, members placed in the front
     * or back row. Index 6 or more counts as off the field.
     */
    public static boolean isActiveSlot(int i) {
        int memberId;
        if ((memberId = BattleScreen.findSlot(i)) < 0) {
            return false;
        }
        int position;
        if ((position = Game.gameData.getSlotIndex(memberId)) < 0) {
            return false;
        }
        if (position < 6) {
            return true;
        }
        return false;
    }

    /**
     * True when no unit on this board can still act. On the party board only assigned, on-field
     * members with HP above 0 count as alive; on the enemy board it is any cell with hp above 0.
     * The loop runs over unitSprites.length.
     */
    public final boolean noneActive() {
        for (int i = 0; i < unitSprites.length; i++) {
            if (mode == 0 && isAssigned(i) && isActiveSlot(i) && BattleScreen.getStat(i, 1) > 0
                    || mode == 1 && cells[i].hp > 0)
                return false;
        }
        return true;
    }

    /**
     * True when no counted unit is down. Off-field party members are skipped, so a party whose
     * only down member is off the field still gives true.
     */
    public final boolean allActive() {
        for (int i = 0; i < unitSprites.length; i++) {
            if (mode == 0 && isAssigned(i) && isActiveSlot(i) && BattleScreen.getStat(i, 1) <= 0
                    || mode == 1 && cells[i].hp <= 0)
                return false;
        }
        return true;
    }

    /**
     * Compares stat 1 with stat 2 for every slot through BattleScreen, so it is meaningful for
     * party members only.
     */
    public final boolean allFullHp() {
        for (int i = 0; i < unitSprites.length; i++)
            if (BattleScreen.getStat(i, 1) != BattleScreen.getStat(i, 2))
                return false;
        return true;
    }

    /**
     * Same check as allFullHp, using stats 3 and 4.
     */
    public final boolean allFullMp() {
        for (int i = 0; i < unitSprites.length; i++)
            if (BattleScreen.getStat(i, 3) != BattleScreen.getStat(i, 4))
                return false;
        return true;
    }

    /**
     * True when the unit's HP is 0 or below: stat 1 on the party board, cells[i].hp on the enemy
     * board.
     */
    public final boolean isStopped(int i) {
        if (mode == 0) {
            if (BattleScreen.getStat(i, 1) <= 0)
                return true;
            return false;
        }
        if (cells[i].hp <= 0)
            return true;
        return false;
    }

    /**
     * Animation 20 is the one update state 3 forces on the member whose turn it is.
     */
    public final boolean isSpinning(int i) {
        if (unitSprites[i].getAnimNo() == 20)
            return true;
        return false;
    }

    /**
     * True when the slot carries status 8. A missing animator counts as not having it.
     */
    public final boolean isHighlighted(int i) {
        if (animators[i] != null)
            return animators[i].has(8);
        return false;
    }

    /**
     * True when the slot carries status 7. Enemy state 8 then ignores the chosen target and picks
     * one at random.
     */
    public final boolean isMarked(int i) {
        if (animators[i] != null)
            return animators[i].has(7);
        return false;
    }

    /**
     * Called once by the party constructor.
     */
    private void buildOrder() {
        slotOrder = new int[3];
        for (int i = 0; i < slotOrder.length; i++)
            slotOrder[i] = i;
    }

    /**
     * Starts every targeted slot's effect and clears its 0x8000 flag so that it can show. The
     * method always returns true, and untargeted slots keep no record, so they are skipped.
     */
    private boolean launchEffects() {
        EntryTable state = boardState;
        for (int i = 0; i < effects.length; i++) {
            if (state.targeted[i]) {
                effects[i].start();
                effects[i].clearFlags(32768);
            }
        }
        return true;
    }

    /**
     * Fills the pending outcome of the current action for each targeted slot of this board. That
     * covers damage in damage, healing in heals and healing, critical, hitLevels for the popup,
     * and applied when damage will be committed. HP is not touched here.
     */
    private void planOutcomes() {
        // Enemy board as receiver. On side 0 the acting party member is the party board's cursor;
        // otherwise the acting monster is this board's own cursor.
        if (mode == 1) {
            Board party = BattleScreen.getPartyBoard();
            EntryTable state = boardState;
            int count = slotCount;
            if (BattleScreen.currentSide() == 0) {
                int actor = party.cursor;
                int actionType = BattleScreen.actionType();
                for (int i = 0; i < count; i++) {
                    // applied is cleared for every slot first, so only later steps mark damage as
                    // ready to commit.
                    state.applied[i] = false;
                    if (!isStopped(i) && state.targeted[i]) {
                        // actionType 1 is a skill, and its damage is clamped at 0. Any other type
                        // is a plain attack, which rolls a critical first and passes it to
                        // computeHit.
                        if (1 == actionType) {
                            state.damage[i] = BattleScreen.skillDamage(actor, i);
                            if (state.damage[i] < 0)
                                state.damage[i] = 0;
                        } else {
                            state.critical[i] = BattleScreen.rollMemberCritical(actor, i);
                            state.damage[i] = BattleScreen.computeHit(actor, i, state.critical[i]);
                        }
                        // The hit level is computed against the monster's maxHp and later chooses
                        // the popup and attack animation; state 13 picks animation 32 when it is
                        // 2.
                        state.hitLevels[i] = BattleScreen.hitLevel(state.critical[i], cells[i].maxHp, state.damage[i]);
                    } else
                        state.damage[i] = 0;
                }
            } else {
                int actor = cursor;
                for (int i = 0; i < count; i++) {
                    if (!isStopped(i) && state.targeted[i]) {
                        // A monster acting on its own row. Kind 2 heals, kind 3 has no amount, and
                        // every other kind deals item-style damage that is marked applied.
                        int enemy = BattleScreen.actingMember();
                        Header action;
                        if ((action = formations[enemy].current()).getKind() == 2) {
                            state.heals[i] = BattleScreen.rollEnemySkillPower();
                            // Healing is capped at the missing HP. With maxHp 100, hp 90 and a
                            // roll of 25, heals becomes 10.
                            if (cells[i].maxHp < cells[i].hp + state.heals[i]) {
                                state.heals[i] = cells[i].maxHp - cells[i].hp;
                            }
                            state.healing[i] = true;
                            state.hitLevels[i] = BattleScreen.hitLevel(false, cells[i].maxHp, state.heals[i]);
                        } else if (action.getKind() == 3) {
                            state.damage[i] = 0;
                            state.applied[i] = false;
                        } else {
                            state.damage[i] = BattleScreen.computeItemDamage(actor, i, state.critical[i]);
                            state.applied[i] = true;
                            state.hitLevels[i] = BattleScreen.hitLevel(false, cells[i].maxHp, state.damage[i]);
                        }
                    } else {
                        state.applied[i] = false;
                        state.damage[i] = 0;
                    }
                }
            }
            return;
        }
        // Party board as receiver. Side 1 is a monster's action against the party; the else branch
        // is a party member's action on the party.
        Board enemies = BattleScreen.getEnemyBoard();
        if (BattleScreen.currentSide() == 1) {
            int actor = enemies.cursor;
            for (int i = 0; i < 3; i++) {
                if (boardState.targeted[i]) {
                    int maxHp = BattleScreen.getStat(i, 2);
                    int enemyCursor = enemies.cursor;
                    Header action;
                    int kind = (action = enemies.formations[enemyCursor].current()).getKind();
                    // actionKind receives the action's rate value here.
                    boardState.actionKind = action.getRate();
                    switch (kind) {
                    case 0:
                    case 1:
                        // Kinds 0 and 1 use computeSkillDamage with the target's guard flag. Kind
                        // 4 first rolls a critical against the party and then uses the same damage
                        // call.
                        boardState.damage[i] = BattleScreen.computeSkillDamage(actor, i, action, guarding[i]);
                        boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.damage[i]);
                        break;
                    case 3:
                        boardState.damage[i] = 0;
                        break;
                    case 4:
                        boardState.critical[i] = BattleScreen.rollEnemyCritical(actor, i);
                        boardState.damage[i] = BattleScreen.computeSkillDamage(actor, i, action, guarding[i]);
                        boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.damage[i]);
                        break;
                    default:
                        break;
                    }
                    // Every targeted member is marked applied on this side, even for kind 3, whose
                    // damage is 0.
                    boardState.applied[i] = true;
                }
            }
        } else {
            int actionType = BattleScreen.actionType();
            int actor = cursor;
            for (int i = 0; i < 3; i++) {
                if (boardState.targeted[i]) {
                    int maxHp = BattleScreen.getStat(i, 2);
                    int maxMp = BattleScreen.getStat(i, 4);
                    // actionType 0 is an attack on a party member. It always commits damage, with
                    // a critical rolled against allies.
                    if (actionType == 0) {
                        boardState.applied[i] = true;
                        boardState.critical[i] = BattleScreen.rollAllyCritical(actor, i);
                        boardState.damage[i] = BattleScreen.computeMagicDamage(actor, i, boardState.critical[i]);
                        boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.damage[i]);
                    } else if (actionType == 1) {
                        int skillId = BattleScreen.getSkillList().selectedSkill();
                        if (Game.skills.healsHp(skillId)) {
                            boardState.healing[i] = true;
                            boardState.heals[i] = BattleScreen.skillDamage(actor, i);
                            boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.heals[i]);
                        } else if (26 == Game.skills.effectOf(skillId)) {
                            boardState.healing[i] = true;
                            boardState.heals[i] = BattleScreen.getStat(i, 2) / 2;
                            boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.heals[i]);
                        } else if (27 == Game.skills.effectOf(skillId)) {
                            boardState.healing[i] = true;
                            boardState.heals[i] = BattleScreen.getStat(i, 2);
                            boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.heals[i]);
                        } else {
                            boardState.applied[i] = true;
                            boardState.damage[i] = BattleScreen.skillDamage(actor, i);
                            boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.damage[i]);
                        }
                    } else {
                        int itemId = BattleScreen.getItemDialog().selectedId();
                        int style = Game.items.styleOf(itemId);
                        int effect = Game.items.effectOf(itemId);
                        // Item styles 2 and 3 are rolled heals; every other style follows the
                        // 26/27 heal rules or deals rolled damage.
                        if (style != 2 && style != 3) {
                            if (26 == effect) {
                                boardState.healing[i] = true;
                                boardState.heals[i] = BattleScreen.getStat(i, 2) / 2;
                                boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.heals[i]);
                            } else if (27 == effect) {
                                boardState.healing[i] = true;
                                boardState.heals[i] = BattleScreen.getStat(i, 2);
                                boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.heals[i]);
                            } else {
                                boardState.applied[i] = true;
                                boardState.damage[i] = BattleScreen.rollItem(i);
                                boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.damage[i]);
                            }
                        } else {
                            boardState.healing[i] = true;
                            boardState.heals[i] = BattleScreen.rollItem(i);
                            // Style 2 scales its hit level by max HP and style 3 by max MP,
                            // matching the stat that state 103 restores.
                            if (style == 2) {
                                boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxHp, boardState.heals[i]);
                            } else {
                                boardState.hitLevels[i] = BattleScreen.hitLevel(boardState.critical[i], maxMp, boardState.heals[i]);
                            }
                        }
                    }
                }
            }
        }
    }

    private void startEffects(Sprite source, int kind, int variant) {
        // Enemy board: one record per targeted slot. Untargeted slots lose applied, so their
        // pending damage is never committed.
        if (mode == 1) {
            int count;
            BattleEffect[] records = new BattleEffect[count = slotCount];
            Board party = BattleScreen.getPartyBoard();
            EntryTable state = boardState;
            int actor;
            if (BattleScreen.currentSide() == 0) {
                actor = party.cursor;
            } else {
                actor = cursor;
            }
            for (int i = 0; i < count; i++) {
                if (!state.targeted[i])
                    state.applied[i] = false;
                else {
                    records[i] = new BattleEffect(actor, source, kind, state.hitLevels[i], i, variant);
                    records[i].setTarget(unitSprites[i]);
                    // Records start with flag 0x8000 set. launchEffects starts them and clears that
                    // flag, so every startEffects call must be followed by launchEffects.
                    records[i].setFlags(32768);
                }
            }
            // effectsRunning is raised at once, so a state that checks it on this same frame keeps
            // waiting until the per-frame recomputation sees finished records.
            state.effectsRunning = true;
            effects = records;
            return;
        }
        // Party board. On side 1 down members are skipped; on other sides down members still get
        // records, which the revive effects need.
        BattleEffect[] records = new BattleEffect[3];
        EntryTable state = boardState;
        Board enemies = BattleScreen.getEnemyBoard();
        int enemyActor = enemies.cursor;
        int actor = cursor;
        int side = BattleScreen.currentSide();
        for (int i = 0; i < 3; i++)
            if ((!isStopped(i) || side != 1) && state.targeted[i]) {
                // Variant -1 uses the shorter BattleEffect constructor, which always credits the
                // enemy cursor as the source.
                if (variant != -1) {
                    records[i] = new BattleEffect(side == 1 ? enemyActor : actor, source, kind, state.hitLevels[i], i, variant);
                } else
                    records[i] = new BattleEffect(enemyActor, source, kind, state.hitLevels[i], i);
                records[i].setTarget(BattleScreen.memberSprite(i));
                records[i].setFlags(32768);
            }
        effects = records;
    }

    /**
     * Builds one popup per targeted slot from the amounts set by planOutcomes. It clears damage
     * and applied, and on the party board heals and healing, for every slot that is not targeted.
     */
    private void startPopups(Sprite source, int kind, boolean critical) {
        EntryTable state = boardState;
        int count;
        NumberPopup[] popups = new NumberPopup[count = slotCount];
        for (int i = 0; i < count; i++) {
            if (state.targeted[i]) {
                if (state.healing[i]) {
                    // Healing from an item of style 3 uses popup style 3. Other heals use style 1,
                    // and damage uses style 0.
                    if (mode == 0 && BattleScreen.actionType() == 3 && Game.items.styleOf(BattleScreen.getItemDialog().selectedId()) == 3) {
                        popups[i] = new NumberPopup(source, kind, state.heals[i], state.hitLevels[i], critical, 3);
                    } else
                        popups[i] = new NumberPopup(source, kind, state.heals[i], state.hitLevels[i], critical, 1);
                } else
                    popups[i] = new NumberPopup(source, kind, state.damage[i], state.hitLevels[i], critical, 0);
                // On the enemy board a slot that shows a popup is also marked applied, so
                // applyHits and drawProgress treat its damage as pending.
                if (mode == 1) {
                    state.applied[i] = true;
                    popups[i].view = BattleScreen.getEnemy(i);
                } else {
                    popups[i].view = BattleScreen.memberSprite(i);
                }
            } else {
                state.damage[i] = 0;
                state.applied[i] = false;
                if (mode == 0) {
                    state.heals[i] = 0;
                    state.healing[i] = false;
                }
            }
        }
        slotPopups = popups;
        // Only the enemy board raises popupsRunning here. The party board relies on the
        // recomputation at the end of update.
        if (mode != 0)
            state.popupsRunning = true;
    }

    /**
     * Party board: fills targeted for the current action and returns the target type used. Types
     * that do not aim at the party clear selection and focus and return to state 1.
     */
    public final int applyInput() {
        int actionType = BattleScreen.actionType();
        int targetType = 0;
        if (BattleScreen.currentSide() == 1) {
            // With a monster acting, readInput only returns the stored actionKind: 0 targets one
            // random member, and 4 targets every living on-field member.
            switch (targetType = readInput()) {
            case 0: {
                for (int i = 0; i < 3; i++)
                    boardState.targeted[i] = false;
                int enemyTarget = BattleScreen.pickRandomMember();
                boardState.targeted[enemyTarget] = true;
                break;
            }
            case 4:
                for (int i = 0; i < 3; i++) {
                    if (isActiveSlot(i))
                        if (!isStopped(i))
                            boardState.targeted[i] = true;
                        else
                            boardState.targeted[i] = false;
                }
                break;
            default:
                clearSelection();
                clearFocus();
                setState(1);
                break;
            }
        } else {
            EntryTable state = boardState;
            if (actionType == 0) {
                // For an attack readInput stores and returns 2, and only the selected member
                // becomes targeted, and only when alive.
                targetType = readInput();
                int selected;
                if ((selected = getSelection()) != -1) {
                    for (int i = 0; i < 3; i++)
                        if (i == selected) {
                            if (!isStopped(i))
                                state.targeted[selected] = true;
                        } else
                            state.targeted[i] = false;
                }
            } else if (1 == actionType || 3 == actionType) {
                if (1 == actionType) {
                    int skillId = BattleScreen.getSkillList().selectedSkill();
                    targetType = Game.skills.targetOf(skillId);
                } else {
                    int itemId = BattleScreen.getItemDialog().selectedId();
                    targetType = Game.items.targetOf(itemId);
                }
                // Type 1 covers every living on-field member. Types 2..8 aim elsewhere and end
                // target picking; any other type targets the single selected on-field member.
                switch (targetType) {
                case 1:
                    for (int i = 0; i < 3; i++) {
                        if (isActiveSlot(i))
                            if (!isStopped(i))
                                state.targeted[i] = true;
                            else
                                state.targeted[i] = false;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    clearSelection();
                    clearFocus();
                    setState(1);
                    break;
                default: {
                    int selected;
                    if ((selected = getSelection()) != -1) {
                        for (int i = 0; i < 3; i++) {
                            if (isActiveSlot(i)) {
                                if (i == selected) {
                                    state.targeted[selected] = true;
                                } else
                                    state.targeted[i] = false;
                            }
                        }
                    }
                    break;
                }
                }
            }
        }
        return targetType;
    }

    /**
     * Draws the cursors that match the current action's target type. Once a selection exists, only
     * multi-target types keep drawing.
     */
    private void drawCursors(Graphics graphics) {
        if (mode == 1) {
            int focus;
            if ((focus = getFocus()) != -1) {
                int actionType = BattleScreen.actionType();
                int hasSelection = getSelection() >= 0 ? 1 : 0;
                // A plain attack shows a single cursor at the focus until a slot is selected.
                if (actionType == 0) {
                    if (hasSelection == 0 && focus >= 0)
                        cursorSprites[focus].draw(graphics);
                    return;
                }
                int targetType;
                if (actionType == 1) {
                    int skillId = BattleScreen.getSkillList().selectedSkill();
                    targetType = Game.skills.targetOf(skillId);
                } else {
                    int itemId = BattleScreen.getItemDialog().selectedId();
                    targetType = Game.items.targetOf(itemId);
                }
                switch (targetType) {
                case 2:
                case 5:
                case 6:
                    if (hasSelection == 0 && focus >= 0) {
                        cursorSprites[focus].draw(graphics);
                        return;
                    }
                    break;
                // Group targeting draws a cursor on every living slot of the focused group, where
                // focus 0 or 1 names the group in Focusable.slotOffsets.
                case 3:
                    if (hasSelection == 0) {
                        if (focus == 0) {
                            for (int i = 0; i < slotCount; i++) {
                                if (Focusable.slotOffsets[slotPattern][i] == 0 && !isStopped(i)) {
                                    cursorSprites[i].draw(graphics);
                                }
                            }
                            break;
                        }
                        if (focus == 1) {
                            for (int i = 0; i < slotCount; i++) {
                                if (1 == Focusable.slotOffsets[slotPattern][i] && !isStopped(i)) {
                                    cursorSprites[i].draw(graphics);
                                }
                            }
                        }
                    }
                    break;
                // Types 4 and 8 mark every living monster at once.
                case 4:
                case 8:
                    if (hasSelection == 0) {
                        for (int i = 0; i < slotCount; i++) {
                            if (!isStopped(i)) {
                                cursorSprites[i].draw(graphics);
                            }
                        }
                    }
                    break;
                default:
                    return;
                }
            }
            return;
        }
        int selected = getSelection();
        int targetType = 0;
        if (BattleScreen.actionType() == 1) {
            int skillId = BattleScreen.getSkillList().selectedSkill();
            targetType = Game.skills.targetOf(skillId);
        } else if (BattleScreen.actionType() == 3) {
            int itemId = BattleScreen.getItemDialog().selectedId();
            targetType = Game.items.targetOf(itemId);
        }
        // For a single-target party action only the focused cursor shows. Any other type shows a
        // cursor over every living member.
        if (targetType == 0) {
            int focus;
            if ((focus = getFocus()) >= 0 && selected < 0) {
                cursorSprites[focus].draw(graphics);
                return;
            }
        } else
            for (int i = 0; i < 3; i++)
                if (!isStopped(i))
                    cursorSprites[i].draw(graphics);
    }

    /**
     * Tells paint whether a slot's name is drawn in the highlighted style. In group mode a slot is
     * compared by its group number, and kind 4 highlights every slot.
     */
    public final boolean isHovered(int i) {
        if (mode == 1) {
            int slot = i;
            if (isChoosing()) {
                if (boardState.actionKind == 3)
                    slot = Focusable.slotOffsets[slotPattern][slot];
                else if (boardState.actionKind == 4)
                    return true;
                if (getFocus() == slot)
                    return true;
            }
            return false;
        }
        if (!isChoosing())
            return false;
        int targetType = 0;
        if (BattleScreen.actionType() == 1) {
            int skillId = BattleScreen.getSkillList().selectedSkill();
            targetType = Game.skills.targetOf(skillId);
        } else if (BattleScreen.actionType() == 3) {
            int itemId = BattleScreen.getItemDialog().selectedId();
            targetType = Game.items.targetOf(itemId);
        }
        if (targetType == 1)
            return true;
        if (getFocus() == i)
            return true;
        return false;
    }

    public final EntryTable getBoardState() {
        return boardState;
    }

    /**
     * When a party member acts, the enemy board marks its selection as the target and both boards
     * store actionKind 2. With a monster acting nothing changes and the stored kind is returned.
     */
    private int readInput() {
        int selected = getSelection();
        if (BattleScreen.currentSide() != 1) {
            if (mode == 1) {
                setTarget(selected);
                boardState.targeted[selected] = true;
            }
            boardState.actionKind = 2;
        }
        return boardState.actionKind;
    }

    /**
     * Stores the selected skill's target type in this board's actionKind, which isHovered and
     * updateTargetPick read, and returns it.
     */
    public final int storeSkillTargetType() {
        int skillId = BattleScreen.getSkillList().selectedSkill();
        boardState.actionKind = Game.skills.targetOf(skillId);
        return boardState.actionKind;
    }

    /**
     * Applies a stat raise to every targeted slot. Enemy board: the acting monster's effect 13..18
     * picks Monster stat 0..5. Party board: the selected skill's effect 13..18 picks rate index 5,
     * 6, 7, 8, 9 or 25.
     */
    private void raiseStats() {
        if (mode == 1) {
            Board enemies = BattleScreen.getEnemyBoard();
            int enemy = BattleScreen.actingMember();
            Header action;
            int effect = (action = enemies.formations[enemy].current()).getEffect();
            int status = 0;
            switch (effect) {
            case 13:
                status = 0;
                break;
            case 14:
                status = 1;
                break;
            case 15:
                status = 2;
                break;
            case 16:
                status = 3;
                break;
            case 17:
                status = 4;
                break;
            case 18:
                status = 5;
                break;
            default:
                break;
            }
            int min = action.getMinPower();
            // The bonus is min plus randomInt(max - min + 1). With power 5..8 the call is
            // randomInt(4), and the same amount goes to every target.
            int amount = min + BattleScreen.randomInt(action.getMaxPower() - min + 1);
            for (int i = 0; i < slotCount; i++) {
                if (boardState.targeted[i]) {
                    cells[i].addStatBonus(status, amount);
                }
            }
            return;
        }
        int skillId = BattleScreen.getSkillList().selectedSkill();
        int effect = Game.skills.effectOf(skillId);
        int status = 0;
        switch (effect) {
        case 13:
            status = 5;
            break;
        case 14:
            status = 6;
            break;
        case 15:
            status = 7;
            break;
        case 16:
            status = 8;
            break;
        case 17:
            status = 9;
            break;
        case 18:
            status = 25;
            break;
        default:
            break;
        }
        int min = Game.skills.getMinPower(skillId);
        int amount = min + BattleScreen.randomInt(Game.skills.getMaxPower(skillId) - min + 1);
        for (int i = 0; i < 3; i++) {
            if (boardState.targeted[i]) {
                BattleScreen.applyStatRate(i, status, amount);
            }
        }
    }

    /**
     * Mirror of raiseStats for effects 8..12 with a negated amount. Here the enemy board reads the
     * party's selected skill, and the party board reads the acting monster's action.
     */
    private void lowerStats() {
        if (mode == 1) {
            int skillId = BattleScreen.getSkillList().selectedSkill();
            int effect = Game.skills.effectOf(skillId);
            int status = 0;
            switch (effect) {
            case 8:
                status = 0;
                break;
            case 9:
                status = 1;
                break;
            case 10:
                status = 2;
                break;
            case 11:
                status = 3;
                break;
            case 12:
                status = 4;
                break;
            default:
                break;
            }
            int min = Game.skills.getMinPower(skillId);
            int amount = -(min + BattleScreen.randomInt(Game.skills.getMaxPower(skillId) - min + 1));
            for (int i = 0; i < slotCount; i++) {
                // A down slot is dropped without counting as a miss, so the popup loops show
                // nothing for it.
                if (isStopped(i)) {
                    boardState.targeted[i] = false;
                    boardState.missed[i] = false;
                } else if (boardState.targeted[i]) {
                    // Each target rolls separately. A roll below the skill's chance applies the
                    // lowered stat; otherwise the target becomes missed and untargeted, so a popup
                    // of type 271 shows for it.
                    if (BattleScreen.randomInt(100) < Game.skills.chanceOf(skillId)) {
                        cells[i].addStatBonus(status, amount);
                    } else {
                        boardState.targeted[i] = false;
                        boardState.missed[i] = true;
                    }
                }
            }
            return;
        }
        Board enemies = BattleScreen.getEnemyBoard();
        int enemy = BattleScreen.actingMember();
        Header action;
        int effect = (action = enemies.formations[enemy].current()).getEffect();
        int status = 0;
        switch (effect) {
        case 8:
            status = 5;
            break;
        case 9:
            status = 6;
            break;
        case 10:
            status = 7;
            break;
        case 11:
            status = 8;
            break;
        case 12:
            status = 9;
            break;
        default:
            break;
        }
        int min = action.getMinPower();
        int amount = -(min + BattleScreen.randomInt(action.getMaxPower() - min + 1));
        for (int i = 0; i < 3; i++) {
            if (isStopped(i)) {
                boardState.targeted[i] = false;
                boardState.missed[i] = false;
            } else if (boardState.targeted[i]) {
                // On the party side the success chance is the acting monster's rate instead of a
                // skill chance.
                if (BattleScreen.randomInt(100) < action.getRate())
                    BattleScreen.applyStatRate(i, status, amount);
                else {
                    boardState.targeted[i] = false;
                    boardState.missed[i] = true;
                }
            }
        }
    }

    /**
     * Turns the ailment outcomes set in state 102 or 31 into icons. Only the first ailment found
     * at 4 is shown, because of the else-if chain, as status icon 3..9 in field order from poison
     * to curse. In mode 1 any -1 makes the target immune, and every other target without an
     * inflicted ailment counts as missed. Targets that were not inflicted lose targeted, so the
     * popup loops in states 111 and 34 pick popup 271 (missed) or 272 (immune) for them.
     */
    private void applyAilments() {
        for (int i = 0; i < slotCount; i++) {
            if (!isStopped(i) && boardState.targeted[i]) {
                int inflicted = 0;
                if (boardState.poison[i] == 4) {
                    animators[i].add(3);
                    inflicted = 1;
                } else if (boardState.paralysis[i] == 4) {
                    animators[i].add(4);
                    inflicted = 1;
                } else if (boardState.sleep[i] == 4) {
                    animators[i].add(5);
                    inflicted = 1;
                } else if (boardState.silence[i] == 4) {
                    animators[i].add(6);
                    inflicted = 1;
                } else if (boardState.confusion[i] == 4) {
                    animators[i].add(7);
                    inflicted = 1;
                } else if (boardState.blindness[i] == 4) {
                    animators[i].add(8);
                    inflicted = 1;
                } else if (boardState.curse[i] == 4) {
                    animators[i].add(9);
                    inflicted = 1;
                } else if (mode == 1
                        && (boardState.poison[i] == -1
                                || boardState.paralysis[i] == -1
                                || boardState.sleep[i] == -1
                                || boardState.silence[i] == -1
                                || boardState.confusion[i] == -1
                                || boardState.blindness[i] == -1 || boardState.curse[i] == -1)) {
                    boardState.immune[i] = true;
                    boardState.targeted[i] = false;
                } else {
                    boardState.missed[i] = true;
                    boardState.targeted[i] = false;
                }
                // A party member who gets an ailment plays animation 46, the resting animation
                // used while icons are present.
                if (mode == 0 && inflicted != 0) {
                    unitSprites[i].setAnimForce(46);
                }
            } else
                boardState.targeted[i] = false;
        }
    }

    /**
     * For each targeted slot, cure effects 19..24 remove status 3, 4, 5, 7, 8 or 9, effect 25
     * clears every status, and 26 and 27 start animation 17. No single cure removes status 6. The
     * sound plays even when nothing is targeted.
     */
    private void applyCureEffect(int effect) {
        for (int i = 0; i < 3; i++) {
            if (boardState.targeted[i]) {
                switch (effect) {
                case 19:
                    animators[i].remove(3);
                    break;
                case 20:
                    animators[i].remove(4);
                    break;
                case 21:
                    animators[i].remove(5);
                    break;
                case 22:
                    animators[i].remove(7);
                    break;
                case 23:
                    animators[i].remove(8);
                    break;
                case 24:
                    animators[i].remove(9);
                    break;
                case 25:
                    animators[i].clear();
                    break;
                case 26:
                case 27:
                    unitSprites[i].setAnimForce(17);
                    break;
                default:
                    break;
                }
            }
        }
        Game.playSound(11, false);
    }

    /**
     * Start-of-turn status processing for the actor at cursor, one step per call. Step 0 is turn
     * start, 1 is poison (icon 3), 2 is MP drain (icon 4), 3 is the status-5 check and 4 is
     * wrap-up. Steps re-run on later calls until their animation and popup finish. Returns true
     * only when step 4 completes, and step 4 resets statusStep to 0.
     */
    public final boolean tick() {
        if (mode == 1) {
            int actor = cursor;
            boolean finished = false;
            switch (statusStep) {
            case 0:
                // Status 6 at turn start sets actionCancelled, which makes state 26 return to idle
                // instead of letting the monster act.
                if (animators[actor].has(6))
                    actionCancelled = true;
                animators[actor].startTurn();
                statusStep++;
                break;
            case 1:
                if (!animators[actor].has(3)) {
                    statusStep++;
                    break;
                }
                if (slotPopups == null) {
                    // Poison takes a portion of maximum HP, and ten times that while hasFlag(2).
                    // HP drops at once, before the popup finishes.
                    int damage = BattleScreen.rollPortion(cells[actor].maxHp);
                    if (cells[actor].hasFlag(2))
                        damage *= 10;
                    slotPopups = new NumberPopup[4];
                    // The popup array has four entries, so any slot index up to 3 fits.
                    slotPopups[actor] = new NumberPopup(unitSprites[actor], 7, damage, 1, 0);
                    cells[actor].setHp(cells[actor].hp - damage);
                    // The hurt animation (role 5) plays while the popup counts up. The step does
                    // not move on until that animation ends and the popup is done.
                    unitSprites[actor].setAnimForce(animTable[actor][5]);
                    animators[actor].current = 3;
                }
                // Once the hurt animation finishes the sprite returns to its resting animation, so
                // on later frames only the popup is awaited.
                if (unitSprites[actor].getAnimNo() != animTable[actor][0]) {
                    if (!unitSprites[actor].isAnimFinished())
                        break;
                    unitSprites[actor].setAnimForce(animTable[actor][0]);
                }
                if (!boardState.popupsRunning) {
                    slotPopups[actor] = null;
                    slotPopups = null;
                    animators[actor].current = 0;
                    // With killEnabled the monster is flagged knocked out, statusStep resets and the
                    // board moves to state 21; otherwise it keeps 1 HP. tick returns false in both
                    // cases.
                    if (isStopped(actor)) {
                        if (BattleScreen.killEnabled()) {
                            boardState.knockedOut[actor] = true;
                            statusStep = 0;
                            setState(21);
                            break;
                        }
                        cells[actor].setHp(1);
                        break;
                    }
                    statusStep++;
                }
                break;
            case 2:
                if (!animators[actor].has(4)) {
                    statusStep++;
                    break;
                }
                if (slotPopups == null) {
                    int drain = BattleScreen.rollPortion(cells[actor].maxMp);
                    slotPopups = new NumberPopup[4];
                    slotPopups[actor] = new NumberPopup(unitSprites[actor], 7, drain, 1, 2);
                    cells[actor].setMp(cells[actor].mp - drain);
                    // MP drain repeats the poison pattern but lowers mp without a knockout check.
                    unitSprites[actor].setAnimForce(animTable[actor][5]);
                    animators[actor].current = 4;
                }
                if (unitSprites[actor].getAnimNo() != animTable[actor][0]) {
                    if (!unitSprites[actor].isAnimFinished())
                        break;
                    unitSprites[actor].setAnimForce(animTable[actor][0]);
                }
                if (!boardState.popupsRunning) {
                    slotPopups[actor] = null;
                    slotPopups = null;
                    animators[actor].current = 0;
                    statusStep++;
                }
                break;
            case 3:
                if (!animators[actor].has(5)) {
                    statusStep++;
                    break;
                }
                // A sprite that already plays the hurt animation is in the middle of a failed
                // roll, so the roll is not repeated while it finishes.
                if (unitSprites[actor].getAnimNo() != animTable[actor][5]) {
                    // A roll of 70 or less lets the actor act normally. Otherwise the hit
                    // animation plays and actionCancelled cancels this turn's action.
                    if (BattleScreen.randomInt(100) <= 70) {
                        statusStep++;
                        break;
                    }
                    unitSprites[actor].setAnimForce(animTable[actor][5]);
                    animators[actor].current = 5;
                    actionCancelled = true;
                }
                if (unitSprites[actor].getAnimNo() != animTable[actor][0]) {
                    if (!unitSprites[actor].isAnimFinished())
                        break;
                    unitSprites[actor].setAnimForce(animTable[actor][0]);
                }
                animators[actor].current = 0;
                statusStep++;
                break;
            case 4: {
                Monster monster = cells[actor];
                // The weakened flag follows status 6 at the end of the monster's turn.
                monster.weakened = animators[actor].has(6);
                for (int i = 0; i < monster.statMultipliers.length; i++) {
                    int chance = 0;
                    // Each stat rate survives the turn with a chance that depends on how many
                    // turns it has lasted: 100 for turns 1 and 2, 85 for turn 3, 50 for turn 4 and
                    // 0 for turn 5. A failed roll resets the multiplier to 100.
                    switch (monster.rateTurns[i]) {
                    case 1:
                        chance = 100;
                        break;
                    case 2:
                        chance = 100;
                        break;
                    case 3:
                        chance = 85;
                        break;
                    case 4:
                        chance = 50;
                        break;
                    case 5:
                        chance = 0;
                        break;
                    default:
                        break;
                    }
                    // The check is roll <= chance, so the 0 chance at turn 5 still succeeds when
                    // the roll is exactly 0, if randomInt can return 0.
                    if (BattleScreen.randomInt(100) <= chance)
                        monster.rateTurns[i]++;
                    else {
                        monster.rateTurns[i] = 0;
                        monster.statMultipliers[i] = 100;
                    }
                }
                finished = true;
                statusStep = 0;
                break;
            }
            default:
                break;
            }
            return finished;
        }
        int actor = cursor;
        boolean finished = false;
        // The member's command choice is reset on every call, before any status step runs.
        BattleScreen.setCommand(0);
        switch (statusStep) {
        case 0:
            if (animators[actor].has(6))
                actionCancelled = true;
            animators[actor].startTurn();
            statusStep++;
            break;
        case 1:
            if (!animators[actor].has(3)) {
                statusStep++;
                break;
            }
            if (slotPopups == null) {
                // Party poison damage is stored in boardState.damage first. It is subtracted from
                // HP only after the popup ends, unlike the enemy branch, which subtracts at once.
                boardState.damage[actor] = BattleScreen.rollPortion(BattleScreen.getStat(actor, 2));
                // slotPopups is allocated only on the first frame of the step; null means the step
                // has not started.
                slotPopups = new NumberPopup[3];
                slotPopups[actor] = new NumberPopup(unitSprites[actor], 7, boardState.damage[actor], 1, 0);
                unitSprites[actor].setAnimForce(26);
                animators[actor].current = 3;
            }
            // progress is created on the first frame with only the actor's bar active, at 0; other
            // members get -1 so that no bar is drawn for them.
            if (progress == null) {
                progress = new int[3];
                for (int i = 0; i < 3; i++)
                    if (actor != i)
                        progress[i] = -1;
            } else {
                // The bar grows by a sixth of the damage per frame and is capped at the full
                // amount. Damage 30 grows 5 per frame and is full after 6 frames; damage under 6
                // never grows.
                progress[actor] += boardState.damage[actor] / 6;
                if (progress[actor] > boardState.damage[actor])
                    progress[actor] = boardState.damage[actor];
            }
            if (unitSprites[actor].isAnimFinished()) {
                // While waiting for the popup the member holds animation 46, the resting animation
                // used while icons are present.
                unitSprites[actor].setAnimForce(46);
                if (!boardState.popupsRunning) {
                    slotPopups[actor] = null;
                    slotPopups = null;
                    animators[actor].current = 0;
                    BattleScreen.setStatValue(actor, 1, BattleScreen.getStat(actor, 1) - boardState.damage[actor]);
                    boardState.damage[actor] = 0;
                    progress = null;
                    // Poison that empties HP knocks the member out only when partyKillEnabled.
                    // Otherwise the member stays at 1 HP and the turn goes on.
                    if (BattleScreen.getStat(actor, 1) <= 0) {
                        if (BattleScreen.partyKillEnabled()) {
                            setState(1);
                            actionCancelled = true;
                            finished = true;
                            BattleScreen.setStatValue(actor, 1, 0);
                        } else {
                            BattleScreen.setStatValue(actor, 1, 1);
                        }
                    }
                    statusStep++;
                }
            }
            break;
        case 2:
            if (!animators[actor].has(4)) {
                statusStep++;
                break;
            }
            if (slotPopups == null) {
                int drain = BattleScreen.rollPortion(BattleScreen.getStat(actor, 4));
                slotPopups = new NumberPopup[3];
                slotPopups[actor] = new NumberPopup(unitSprites[actor], 7, drain, 1, 2);
                int mp;
                // MP is clamped at 0. With 5 MP and a drain of 8 it becomes 0, not -3.
                if ((mp = BattleScreen.getStat(actor, 3)) <= drain)
                    BattleScreen.setStatValue(actor, 3, 0);
                else
                    BattleScreen.setStatValue(actor, 3, mp - drain);
                unitSprites[actor].setAnimForce(26);
                animators[actor].current = 4;
            }
            if (unitSprites[actor].isAnimFinished()) {
                unitSprites[actor].setAnimForce(46);
                if (!boardState.popupsRunning) {
                    slotPopups[actor] = null;
                    slotPopups = null;
                    animators[actor].current = 0;
                    statusStep++;
                }
            }
            break;
        case 3:
            if (!animators[actor].has(5)) {
                statusStep++;
                break;
            }
            // Animation 26 is the member's hurt animation. A member already playing it is
            // finishing a failed status-5 roll, so no new roll is made.
            if (unitSprites[actor].getAnimNo() != 26) {
                if (BattleScreen.randomInt(100) <= 70) {
                    statusStep++;
                    break;
                }
                unitSprites[actor].setAnimForce(26);
                animators[actor].current = 5;
                actionCancelled = true;
            }
            if (unitSprites[actor].isAnimFinished()) {
                unitSprites[actor].setAnimForce(46);
                animators[actor].current = 0;
                statusStep++;
            }
            break;
        case 4:
            // The weakened flag follows status 9 (curse) at the end of the member's
            // turn, and the stat rates run their turn count.
            if (animators[actor].has(9))
                BattleScreen.weakened[actor] = true;
            else
                BattleScreen.weakened[actor] = false;
            // updateStatRates counts down the member's stat rate turns, the party-side equivalent
            // of the enemy step 4 loop.
            BattleScreen.updateStatRates(actor);
            finished = true;
            statusStep = 0;
            break;
        default:
            break;
        }
        return finished;
    }

    /**
     * Updates every slot's icon each frame. On the party board, down members and every member
     * during state 59 first lose all statuses, including status 6.
     */
    private void updateAnimators() {
        if (animators != null) {
            for (int i = 0; i < animators.length; i++) {
                if (mode == 0 && (isStopped(i) || getState() == 59) && animators[i].hasAny()) {
                    animators[i].clear();
                    animators[i].remove(6);
                }
                if (animators[i] != null)
                    animators[i].update();
            }
        }
    }

    /**
     * Icons are skipped for sprites carrying draw flag 0x8000, which state 21 sets on defeated
     * monsters.
     */
    private void drawAnimators(Graphics graphics) {
        if (animators != null)
            for (int i = 0; i < animators.length; i++)
                if (animators[i] != null) {
                    StatusEffects statusEffects = animators[i];
                    if (statusEffects.count != 0 && (statusEffects.owner.getFlags() & 0x8000) == 0)
                        statusEffects.icon.draw(graphics);
                }
    }

    /**
     * Removes this board's sprites from BattleScreen and drops its references, so the board cannot
     * be used afterwards. Mode 0 also releases cached portraits through Game.gameData. The
     * static StatusEffects.icons is cleared for every board.
     */
    public final void release() {
        // Enemy sprites stay in their array until the array itself is dropped, while party sprites
        // and portraits are nulled one by one.
        for (int i = 0; i < slotCount; i++) {
            BattleScreen.removeSprite(unitSprites[i]);
            if (mode == 0) {
                unitSprites[i] = null;
                images[i] = null;
            }
        }
        unitSprites = null;
        images = null;
        spritePos = null;
        slotOrder = null;
        recoveryAnims = null;
        clearEffects();
        // The static icon table is cleared whenever a board with animators is released, so any
        // other live board loses it too.
        if (animators != null && StatusEffects.icons != null) {
            StatusEffects.icons = null;
        }
        animators = null;
        cursorSprites = null;
        if (mode == 0) {
            Game.gameData.unloadAll();
        } else {
            distinctEnemyIds = null;
            slotEnemyIds = null;
            tmpBox = null;
            shadowBox = null;
            tmpPos = null;
            turnLevels = null;
        }
        if (formations != null) {
            for (int i = 0; i < formations.length; i++) {
                formations[i].release();
                formations[i] = null;
            }
        }
        formations = null;
        cells = null;
        randomEnemyIds = null;
        digits = null;
        boardState = null;
        cursorSprites = null;
    }

    /**
     * Per-frame target selection. Returns 1 when a target is confirmed, and -1 on back (not
     * while cheatUsed) or, in mode 0, when no member can be targeted. Returns 0 otherwise.
     */
    public final int updateTargetPick() {
        // Enemy board target picking runs only while some monster is alive.
        if (mode == 1) {
            if (!noneActive()) {
                EntryTable state = boardState;
                int target = targetIndex;
                int actionType = BattleScreen.actionType();
                // Group-targeting skills move between groups 0 and 1 and skip a group with no
                // living slot. targeted then covers every living slot of the focused group.
                if (1 == actionType && 3 == state.actionKind) {
                    // Left and Up move to the previous group or slot, Right and Down to the next.
                    // If no key is pressed and the current choice is down or empty, it jumps
                    // forward to a living one.
                    if (BattleScreen.isLeftPressed()) {
                        target = prevLiveGroup(target);
                        Game.playSound(5, false);
                    } else if (BattleScreen.isRightPressed()) {
                        target = nextLiveGroup(target);
                        Game.playSound(5, false);
                    } else if (BattleScreen.isUpPressed()) {
                        target = prevLiveGroup(target);
                        Game.playSound(5, false);
                    } else if (BattleScreen.isDownPressed()) {
                        target = nextLiveGroup(target);
                        Game.playSound(5, false);
                    } else if (!hasGroupAlive(target))
                        target = nextLiveGroup(target);
                    // In group mode every living slot of the focused group is targeted on every
                    // frame and all other slots are untargeted.
                    EntryTable selection = boardState;
                    for (int i = 0; i < slotCount; i++) {
                        int inGroup;
                        if (boardState.actionKind == 3 && !isStopped(i)) {
                            int focus = getFocus();
                            inGroup = groupOf(i) == focus ? 1 : 0;
                        } else
                            inGroup = 0;
                        if (inGroup != 0)
                            selection.targeted[i] = true;
                        else
                            selection.targeted[i] = false;
                    }
                } else if (BattleScreen.isLeftPressed()) {
                    target = prevAlive(target);
                    Game.playSound(5, false);
                } else if (BattleScreen.isRightPressed()) {
                    target = nextAlive(target);
                    Game.playSound(5, false);
                } else if (BattleScreen.isUpPressed()) {
                    target = prevAlive(target);
                    Game.playSound(5, false);
                } else if (BattleScreen.isDownPressed()) {
                    target = nextAlive(target);
                    Game.playSound(5, false);
                } else if (isStopped(target)) {
                    target = nextAlive(target);
                    Game.playSound(5, false);
                }
                // Out-of-range results wrap. A group below 0 goes to the last live group, and 2 or
                // above goes to the first; a slot below 0 goes to the last living slot, and
                // slotCount or above goes to the first.
                if (1 == actionType && 3 == state.actionKind) {
                    if (target < 0)
                        target = prevLiveGroup(2);
                    else if (target >= 2)
                        target = nextLiveGroup(-1);
                    setFocus(target);
                } else {
                    if (target < 0)
                        target = prevAlive(slotCount);
                    else if (target >= slotCount)
                        target = nextAlive(-1);
                    setFocus(target);
                }
                targetIndex = target;
                int group;
                // When the controller returns a group id rather than -1, one touch zone is added
                // per slot over the sprite bounds, using cursor image 4 for tier 0 and 29
                // otherwise.
                if ((group = controller.addIconButton(1, 14, 2, 30, -1, 30)) != -1) {
                    int count = slotCount;
                    int cursorImage;
                    if (tier == 0)
                        cursorImage = 4;
                    else
                        cursorImage = 29;
                    for (int i = 0; i < count; i++) {
                        int[] bounds = unitSprites[i].getBounds();
                        controller.addChildZone(1, group, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0, -1, -1, -1, cursorImage, -1);
                    }
                }
                if (target >= 0) {
                    for (int i = 0; i < slotCount; i++) {
                        // Cursors sit 8 pixels left of and 20 above the sprite, but never start
                        // left of x 22. A sprite at x 20 gives 20 - 8 - 22 = -10, so its cursor is
                        // placed at x 22.
                        if (spritePos[i << 1] - 8 - 22 < 0)
                            cursorSprites[i].setPos(22, spritePos[(i << 1) + 1] - 20);
                        else
                            cursorSprites[i].setPos(spritePos[i << 1] - 8, spritePos[(i << 1) + 1] - 20);
                        refreshSprite(cursorSprites[i]);
                    }
                }
                controller.update();
                // Clearing dirty after the controller update leaves the repaint to the dirty
                // rectangles this board marks.
                dirty = false;
                if (!isConfirmed()) {
                    // Attacks also make the focus the target; skills only select it. selectTargets
                    // then fills targeted from the selection.
                    if (BattleScreen.isSelectPressed()) {
                        Game.playSound(3, false);
                        if (actionType == 0) {
                            int focus = getFocus();
                            select(focus);
                            setTarget(focus);
                        } else if (1 == actionType)
                            select(getFocus());
                        selectTargets();
                        clearSelection();
                        clearFocus();
                        return 1;
                    }
                    if (!BattleScreen.cheatUsed && BattleScreen.isSoftKeyPressed()) {
                        clearSelection();
                        clearFocus();
                        return -1;
                    }
                }
            }
            return 0;
        }
        // Party board target picking. The soft key backs out at once unless cheatUsed is set.
        if (!BattleScreen.cheatUsed && BattleScreen.isSoftKeyPressed())
            return -1;
        int selected = getSelection();
        int focus = getFocus();
        boolean forward = true;
        // Left and Right shift the focus by one. findTargetable then keeps walking in the same
        // direction past members the action cannot target.
        if (BattleScreen.isLeftPressed()) {
            Game.playSound(5, false);
            focus--;
            forward = false;
        } else if (BattleScreen.isRightPressed()) {
            Game.playSound(5, false);
            focus++;
            forward = true;
        }
        int group;
        // The member touch zones are registered once. memberGroup keeps their group id for the
        // touch check below.
        if ((group = controller.addIconButton(1, 15, -1, 32, 4, 32)) != -1) {
            memberGroup = group;
            int length = unitSprites.length;
            for (int i = 0; i < length; i++) {
                int[] bounds = unitSprites[i].getBounds();
                controller.addLayerButton(1, group, bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1], 0);
            }
        }
        int slot;
        if ((slot = findTargetable(focus, forward)) == -1)
            return -1;
        setFocus(slot);
        int actionType = BattleScreen.actionType();
        controller.update();
        dirty = false;
        // Only skills and items can target party members, so only they confirm here. applyInput
        // then fills targeted from the chosen member.
        if (1 == actionType || 3 == actionType) {
            // The fire or left soft key confirms the focus; a touch (its release sends '5') only when the
            // touched area's index equals the current focus.
            if (BattleScreen.isSelectPressed() && ((Game.keysPressed & 0x14000) != 0 || memberGroup >= 0 && controller.getButton(1, memberGroup).getSelectedIndex() == getFocus())) {
                Game.playSound(3, false);
                int chosen = getFocus();
                clearFocus();
                select(chosen);
                applyInput();
                return 1;
            }
            if (isChoosing() && selected < 0) {
                for (int i = 0; i < 3; i++) {
                    refreshSprite(cursorSprites[i]);
                    // Cursors are repositioned above each member's home spot each frame while no
                    // member is selected, without the left-edge clamp used on the enemy board.
                    cursorSprites[i].setPos(spritePos[i << 1] - 8, spritePos[(i << 1) + 1] - 20);
                }
            }
        }
        return 0;
    }

    /**
     * True when the current skill or item cannot be used on member i. Revive effects 26 and 27
     * need a down member; any other effect needs a living one, and HP or MP healing is refused
     * when that stat is full. For example an MP item is refused for a member at 40/40 MP.
     */
    public final boolean isUntargetable(int i) {
        boolean healsMp = false;
        int effect;
        boolean healsHp;
        if (1 == BattleScreen.actionType()) {
            int skillId = BattleScreen.getSkillList().selectedSkill();
            effect = Game.skills.effectOf(skillId);
            healsHp = Game.skills.healsHp(skillId);
        } else {
            int itemId = BattleScreen.getItemDialog().selectedId();
            effect = Game.items.effectOf(itemId);
            healsHp = Game.items.healsHp(itemId);
            healsMp = Game.items.healsMp(itemId);
        }
        boolean blocked = false;
        if (effect != 26 && effect != 27) {
            if (isStopped(i))
                blocked = true;
            if (healsHp && BattleScreen.getStat(i, 1) == BattleScreen.getStat(i, 2))
                blocked = true;
            if (healsMp && BattleScreen.getStat(i, 3) == BattleScreen.getStat(i, 4))
                blocked = true;
        } else if (!isStopped(i))
            blocked = true;
        return blocked;
    }

    /**
     * Searches from position i in the given direction for a targetable member, using i mod 3; a
     * negative position wraps by 3, so -1 is slot 2. Positions past 5 or below -3 (two laps) give
     * -1. Focus 2 moving right tests position 3, which is slot 0.
     */
    private int findTargetable(int i, boolean forward) {
        while (true) {
            int start = i;
            // Position i runs from -3 to 5 so that the search can circle the three slots at most
            // twice in either direction before it gives up.
            if (i > 5 || i < -3)
                return -1;
            int slot;
            if (start < 0)
                slot = start + 3;
            else
                slot = start % 3;
            boolean healsMp = false;
            int effect;
            boolean healsHp;
            if (1 == BattleScreen.actionType()) {
                int skillId = BattleScreen.getSkillList().selectedSkill();
                effect = Game.skills.effectOf(skillId);
                healsHp = Game.skills.healsHp(skillId);
            } else {
                int itemId = BattleScreen.getItemDialog().selectedId();
                effect = Game.items.effectOf(itemId);
                healsHp = Game.items.healsHp(itemId);
                healsMp = Game.items.healsMp(itemId);
            }
            int blocked = 0;
            if (effect != 26 && effect != 27) {
                if (isStopped(slot))
                    blocked = 1;
                if (healsHp && BattleScreen.getStat(slot, 1) == BattleScreen.getStat(slot, 2))
                    blocked = 1;
                if (healsMp && BattleScreen.getStat(slot, 3) == BattleScreen.getStat(slot, 4))
                    blocked = 1;
            } else if (!isStopped(slot)) {
                blocked = 1;
            }
            if (blocked == 0)
                return slot;
            if (forward) {
                i++;
                continue;
            }
            i--;
        }
    }

    /**
     * Starts hit reactions for targeted slots. Members are checked for a knockout one at a time,
     * so a lethal hit plays animation 3 and clears all statuses before the guard or hurt
     * animations are considered.
     */
    private void startHitReactions() {
        for (int i = 0; i < slotCount; i++) {
            if (boardState.targeted[i]) {
                if (mode == 0 && isActiveSlot(i)) {
                    Sprite sprite = BattleScreen.memberSprite(i);
                    if (checkKnockout(i)) {
                        sprite.setAnimForce(3);
                        animators[i].clear();
                        animators[i].remove(6);
                    } else if (guarding[i])
                        sprite.setAnimForce(8);
                    else if (boardState.targeted[i]) {
                        // Animation 27 is used only for a critical hit that did not miss; every
                        // other hit plays 26. Each hit also counts toward the hint stages in
                        // update.
                        if (boardState.critical[i] && !boardState.missed[i])
                            sprite.setAnimForce(27);
                        else
                            sprite.setAnimForce(26);
                        hitCounts[i]++;
                    }
                } else if (mode == 1) {
                    unitSprites[i].setAnimChecked(animTable[i][5]);
                }
            }
        }
    }

    /**
     * Lowers a member's HP by the damage. Damage above current HP gives 0 only when
     * partyKillEnabled, and 1 otherwise. Damage equal to HP always gives 0 (HP 10, damage 10), and
     * negative damage heals with no upper cap (damage -20 adds 20).
     */
    private static void applyDamage(int member, int damage) {
        if (damage > BattleScreen.getStat(member, 1)) {
            if (BattleScreen.partyKillEnabled()) {
                BattleScreen.setStatValue(member, 1, 0);
                return;
            }
            BattleScreen.setStatValue(member, 1, 1);
            return;
        }
        BattleScreen.setStatValue(member, 1, BattleScreen.getStat(member, 1) - damage);
    }

    /**
     * Gives each living on-field member the stat bonuses of the items in equipment positions 0..5,
     * where 255 marks an empty position. The items are counted first so that the array fits
     * exactly.
     */
    private void applyEquipment() {
        for (int i = 0; i < 3; i++)
            if (isActiveSlot(i) && !isStopped(i)) {
                int memberId = BattleScreen.findSlot(i);
                int found = 0;
                for (int j = 0; j <= 5; j++) {
                    if (Game.gameData.getItemAt(memberId, j) != 255)
                        found++;
                }
                int[] equipment = new int[found];
                int next = 0;
                for (int j = 0; j <= 5; j++) {
                    int item;
                    if ((item = Game.gameData.getItemAt(memberId, j)) != 255)
                        equipment[next++] = item;
                }
                for (int j = 0; j < equipment.length; j++)
                    BattleScreen.addStatBonuses(equipment[j], i);
            }
    }

    /**
     * Advances every on-field member's animation except skip, which callers pass as the member
     * currently driven by its own state.
     */
    private void animateMembers(int skip) {
        for (int i = 0; i < 3; i++) {
            int current;
            int next = current = unitSprites[i].getAnimNo();
            if (i != skip && isActiveSlot(i))
                if (isStopped(i)) {
                    // A down member plays 3 once, then holds 4; a member already on 17 keeps
                    // playing it.
                    if (current != 3 && current != 4 && current != 17)
                        unitSprites[i].setAnimChecked(3);
                    else if (current == 3) {
                        BattleScreen.animate(unitSprites[i]);
                        if (unitSprites[i].isAnimFinished())
                            unitSprites[i].setAnimChecked(4);
                    } else if (current != 4)
                        BattleScreen.animate(unitSprites[i]);
                } else {
                    BattleScreen.animate(unitSprites[i]);
                    if (21 == current)
                        next = 21;
                    else if (current == 1) {
                        int hp = BattleScreen.getStat(i, 1);
                        if (hp < BattleScreen.getStat(i, 2) / 4)
                            next = 2;
                        else if (animators[i].hasAny())
                            next = 46;
                        else
                            next = 1;
                    }
                    if (unitSprites[i].isAnimFinished())
                        unitSprites[i].setAnimChecked(next);
                }
        }
    }

    /**
     * Turns the chosen command into a state. 0 attacks through state 11, 1 uses a skill through
     * 100, 2 guards at once, 3 tries to flee through 5, and 4 uses an item through 113.
     */
    public final void onAction(int i) {
        switch (i) {
        case 0:
            setState(11);
            return;
        case 1:
            setState(100);
            return;
        case 2: {
            int actor = cursor;
            unitSprites[actor].setAnimForce(21);
            clearSelection();
            // The guard flag stays set until state 3 clears it at the member's next turn.
            // planOutcomes passes it to computeSkillDamage.
            guarding[actor] = true;
            setState(1);
            return;
        }
        case 3:
            setState(5);
            break;
        case 4:
            setState(113);
            return;
        default:
            break;
        }
    }

    public final void update() {
        if (mode == 1) {
            updateArena();
            return;
        }
        // Each member's current bounds are marked dirty every frame before anything moves, so the
        // previous position is repainted too.
        for (int i = 0; i < 3; i++) {
            BattleScreen.markDirty(unitSprites[i].computeBounds());
        }
        int state;
        // Status icons are not updated during state 0.
        if ((state = getState()) > 0)
            updateAnimators();
        try {
            switch (state) {
            case 0: {
                // Opening state: it waits until every living member has finished animation 12.
                animateMembers(-1);
                int waiting = 0;
                for (int i = 0; i < 3; i++)
                    if (!isStopped(i)) {
                        if (unitSprites[i].getAnimNo() != 12)
                            unitSprites[i].setAnimForce(12);
                        if (!unitSprites[i].isAnimFinished())
                            waiting = 1;
                    }
                if (waiting == 0)
                    setState(1);
                break;
            }
            case 1: {
                // Sets each on-field member's resting animation from scratch: 4 when down, 21 when
                // guarding, 2 below a quarter of max HP, 46 with icons, and 1 otherwise.
                for (int i = 0; i < 3; i++) {
                    if (isActiveSlot(i)) {
                        if (isStopped(i))
                            unitSprites[i].setAnimChecked(4);
                        else if (guarding[i])
                            unitSprites[i].setAnimChecked(21);
                        else {
                            int anim = 1;
                            int hp = BattleScreen.getStat(i, 1);
                            if (hp < BattleScreen.getStat(i, 2) / 4)
                                anim = 2;
                            else if (animators[i].hasAny())
                                anim = 46;
                            unitSprites[i].setAnimForce(anim);
                        }
                        BattleScreen.animate(unitSprites[i]);
                    }
                }
                setState(2);
                break;
            }
            case 2:
                animateMembers(-1);
                break;
            // Start of a member's turn: the actor plays animation 20 and loses the guard from its
            // previous turn.
            case 3: {
                animateMembers(-1);
                int actor = cursor;
                if (unitSprites[actor].getAnimNo() != 20)
                    unitSprites[actor].setAnimForce(20);
                guarding[actor] = false;
                break;
            }
            case 5: {
                animateMembers(-1);
                boolean fled = false;
                // In a preset battle no flee roll is made, so fleeing always fails.
                if (!BattleScreen.isPresetBattle())
                    fled = BattleScreen.rollEscape();
                if (!fled) {
                    setState(10);
                    break;
                }
                for (int i = 0; i < 3; i++)
                    if (!isStopped(i) && isActiveSlot(i))
                        unitSprites[i].setAnimForce(14);
                setState(7);
                break;
            }
            // Forced flee for escape skills and items: no roll is made.
            case 6:
                animateMembers(-1);
                for (int i = 0; i < 3; i++)
                    if (!isStopped(i) && isActiveSlot(i))
                        unitSprites[i].setAnimForce(14);
                setState(7);
                break;
            case 7: {
                BattleScreen.topBanner.showText(229);
                // Waits until each on-field member is down or has finished the run animation.
                // countAlive(true) gives how many are needed.
                int needed = BattleScreen.countAlive(true);
                int done = 0;
                for (int i = 0; i < 3; i++) {
                    Sprite sprite = unitSprites[i];
                    if (isActiveSlot(i)) {
                        if (isStopped(i))
                            done++;
                        else {
                            BattleScreen.animate(sprite);
                            if (sprite.isAnimFinished())
                                done++;
                        }
                    }
                }
                if (done >= needed)
                    setState(9);
                break;
            }
            // Down members are set to 1 HP before leaving the battle with next state 5.
            case 9:
                for (int i = 0; i < 3; i++)
                    if (isStopped(i))
                        BattleScreen.setStatValue(i, 1, 1);
                animateMembers(-1);
                BattleScreen.setNextState(5);
                break;
            case 10: {
                animateMembers(-1);
                int actor = cursor;
                // A failed flee shows message 230 and plays animation 16 once, then returns to
                // state 1.
                if (unitSprites[actor].getAnimNo() != 16) {
                    BattleScreen.topBanner.showText(230);
                    unitSprites[actor].setAnimForce(16);
                    break;
                }
                if (unitSprites[actor].isAnimFinished())
                    setState(1);
                break;
            }
            // Start of an attack: animation 30, then an approach to the enemy row (state 13) or to
            // a party member (state 104).
            case 11: {
                animateMembers(-1);
                int actor = cursor;
                if (-1 != actor) {
                    moveCount = 0;
                    unitSprites[actor].setAnimForce(30);
                    if (BattleScreen.targetSide() == 0) {
                        setState(104);
                        break;
                    }
                    setState(13);
                }
                break;
            }
            case 13: {
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                // The approach takes 3 steps, plus one when the actor's slot is not a party slot
                // and one when the first targeted monster is not in the front group. With both
                // extras, moveCount runs 0..5, which takes six frames.
                int steps = 3;
                if (!BattleScreen.isPartySlot(actor))
                    steps++;
                if (!BattleScreen.getEnemyBoard().isFrontSlot(BattleScreen.getEnemyBoard().firstActiveSlot()))
                    steps++;
                animateMembers(-1);
                scratchA[0] = spritePos[actor << 1];
                scratchA[1] = spritePos[(actor << 1) + 1];
                if (moveCount <= steps) {
                    Sprite focused;
                    (focused = BattleScreen.focusedSprite()).copyPosTo(scratchB);
                    int targetWidth = BattleScreen.spriteWidth(focused);
                    int actorWidth = BattleScreen.spriteWidth(sprite);
                    // The actor stops beside the target, offset by half of each sprite's width.
                    scratchB[0] += targetWidth / 2 + actorWidth / 2;
                    BattleScreen.interpolate(moveCount, steps, scratchA, scratchB, scratchC);
                    sprite.setPosFrom(scratchC);
                    BattleScreen.animate(sprite);
                    moveCount++;
                    break;
                }
                // Outcomes are planned when the actor arrives, so the attack animation can depend
                // on the target's hit level.
                BattleScreen.getEnemyBoard().planOutcomes();
                moveCount = 0;
                // Hit level 2 on the target selects attack animation 32 instead of 31.
                // attackAnim keeps that choice for the hit-frame check.
                if (BattleScreen.getEnemyBoard().boardState.hitLevels[BattleScreen.actorIndex()] == 2) {
                    attackAnim = 32;
                    sprite.setAnimForce(32);
                } else {
                    attackAnim = 31;
                    sprite.setAnimForce(31);
                }
                setState(14);
                break;
            }
            case 14: {
                int actor = cursor;
                animateMembers(actor);
                Board enemies = BattleScreen.getEnemyBoard();
                int target = BattleScreen.actorIndex();
                BattleScreen.animate(unitSprites[actor]);
                // A non-critical hit rolls for a miss from the actor's stat 9, the monster's level
                // and its evasion multiplier. A critical skips the roll and keeps the missed value
                // it already has.
                if (!enemies.boardState.critical[target]) {
                    EntryTable enemyState = enemies.boardState;
                    int accuracy = BattleScreen.getStat(actor, 9);
                    int level = enemies.cells[target].getLevel();
                    int evasion = enemies.cells[target].statMultipliers[5];
                    enemyState.missed[target] = BattleScreen.rollHit(accuracy, level, evasion);
                }
                // The enemy HP bars start here at 0 for targeted slots that did not miss.
                enemies.initProgress();
                setState(15);
                break;
            }
            case 15:
                animateMembers(-1);
                hitFrameReached = false;
                setState(16);
                break;
            case 16: {
                animateMembers(-1);
                Board enemies = BattleScreen.getEnemyBoard();
                int actor = cursor;
                Sprite sprite;
                int frame = (sprite = unitSprites[actor]).getFrameNo();
                // hitFrameReached latches once the hit frame of attackAnim's animation is reached. The
                // attack proceeds on that frame or when the animation ends, whichever comes first.
                // attackAnim must hold the animation started in state 13 (31 or 32).
                if (!hitFrameReached)
                    hitFrameReached = BattleScreen.hasGlyph(images[actor], attackAnim, frame);
                if (!hitFrameReached && !sprite.isAnimFinished())
                    break;
                // On the hit frame the enemy board enters state 18 to react, and the damage popups
                // start from the attacker's sprite.
                enemies.setState(18);
                enemies.startPopups(sprite, 6, false);
                moveCount = 0;
                setState(17);
                break;
            }
            case 17:
                animateMembers(-1);
                // Holds for a few frames after the hit before the return trip. moveCount reaches 5
                // on the sixth call.
                if (moveCount >= 5) {
                    setState(36);
                    break;
                }
                moveCount++;
                break;
            // Entered through enemy state 31. Missed or negative pending damage becomes 0 before
            // state 22 waits and commits it.
            case 21: {
                animateMembers(-1);
                Board party = BattleScreen.getPartyBoard();
                EntryTable partyState = party.boardState;
                for (int i = 0; i < 3; i++)
                    if (partyState.missed[i] || partyState.damage[i] < 0)
                        partyState.damage[i] = 0;
                setState(22);
                break;
            }
            case 22: {
                if (progress == null)
                    initProgress();
                animateMembers(-1);
                int animating = 0;
                for (int i = 0; i < 3; i++) {
                    if (isActiveSlot(i) && boardState.applied[i]) {
                        Sprite sprite;
                        int anim = (sprite = BattleScreen.memberSprite(i)).getAnimNo();
                        // Finished hit reactions (26..28) switch to the animation stored in
                        // recoveryAnims. Damage is applied only after every reaction has ended and all
                        // effects and popups are done.
                        if (sprite.isAnimFinished() && anim >= 26 && anim <= 28) {
                            animating = 1;
                            sprite.setAnimChecked(recoveryAnims[i]);
                        }
                    }
                    if (progress[i] != -1 && boardState.damage[i] != 0 && slotPopups != null && slotPopups[i] != null) {
                        // Each frame adds damage / (popup length - 8). Damage 40 with a popup of
                        // length 16 adds 5 per frame, capped at 40.
                        progress[i] += boardState.damage[i] / (slotPopups[i].animator.getAnimLength() - 8);
                        if (progress[i] > boardState.damage[i])
                            progress[i] = boardState.damage[i];
                    }
                }
                // Damage is committed only when no reaction is still switching, and when effects
                // and popups on this board are done.
                if (animating == 0 && !boardState.effectsRunning && !boardState.popupsRunning) {
                    for (int i = 0; i < 3; i++)
                        if (boardState.applied[i]) {
                            applyDamage(i, boardState.damage[i]);
                            boardState.damage[i] = 0;
                        }
                    setState(23);
                }
                break;
            }
            case 23:
                // progress is dropped here so the bars stop drawing before the turn returns to
                // state 1.
                progress = null;
                animateMembers(-1);
                setState(1);
                break;
            case 36: {
                animateMembers(-1);
                int actor = cursor;
                moveCount = 0;
                // Animation 13 plays during the return trip of state 37.
                unitSprites[actor].setAnimForce(13);
                setState(37);
                break;
            }
            case 37: {
                animateMembers(-1);
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                scratchB[0] = spritePos[actor << 1];
                scratchB[1] = spritePos[(actor << 1) + 1];
                // The step count matches state 13, so the return takes the same number of frames
                // as the approach.
                int steps = 3;
                if (!BattleScreen.isPartySlot(actor))
                    steps++;
                if (!BattleScreen.getEnemyBoard().isFrontSlot(BattleScreen.getEnemyBoard().firstActiveSlot()))
                    steps++;
                if (moveCount <= steps) {
                    Sprite focused;
                    // With no focused sprite the actor snaps straight home instead of
                    // interpolating back.
                    if ((focused = BattleScreen.focusedSprite()) == null)
                        sprite.setPosFrom(scratchB);
                    else {
                        focused.copyPosTo(scratchA);
                        int targetWidth = BattleScreen.spriteWidth(focused);
                        int actorWidth = BattleScreen.spriteWidth(unitSprites[actor]);
                        scratchA[0] += targetWidth / 2 + actorWidth / 2;
                        BattleScreen.interpolate(moveCount, steps, scratchA, scratchB, scratchC);
                        sprite.setPosFrom(scratchC);
                    }
                } else
                    setState(38);
                moveCount++;
                break;
            }
            case 38: {
                // A party-targeted attack, entered from states 109 and 110, keeps this board's
                // effects until they finish.
                if (BattleScreen.targetSide() == 0) {
                    // When allies were targeted, this waits for their effects and popups before
                    // clearing them.
                    if (boardState.effectsRunning || boardState.popupsRunning)
                        break;
                    clearEffects();
                }
                int actor = cursor;
                animateMembers(-1);
                Sprite sprite = unitSprites[actor];
                scratchA[0] = spritePos[actor << 1];
                scratchA[1] = spritePos[(actor << 1) + 1];
                // The actor is snapped exactly to its home spot so that interpolation leaves no
                // offset.
                sprite.setPosFrom(scratchA);
                BaseScreen menu = BattleScreen.getTurnOrder();
                BaseScreen enemies = BattleScreen.getEnemyBoard();
                BaseScreen info = BattleScreen.getCommandPanel();
                menu.clearSelection();
                info.clearSelection();
                enemies.clearSelection();
                enemies.clearFocus();
                clearSelection();
                setState(1);
                break;
            }
            // A monster's attack missed: each targeted on-field member plays dodge animation 15.
            // Enemy state 31 enters this state.
            case 52: {
                animateMembers(-1);
                Board party = BattleScreen.getPartyBoard();
                EntryTable partyState = party.boardState;
                for (int i = 0; i < 3; i++)
                    if (isActiveSlot(i) && partyState.targeted[i]) {
                        BattleScreen.memberSprite(i).setAnimForce(15);
                    }
                setState(53);
                break;
            }
            case 53: {
                animateMembers(-1);
                Board party = BattleScreen.getPartyBoard();
                int waiting = 0;
                for (int i = 0; i < 3; i++) {
                    Sprite sprite = BattleScreen.memberSprite(i);
                    int anim = sprite.getAnimNo();
                    if (sprite.isAnimFinished()) {
                        if (anim == 15)
                            sprite.setAnimForce(1);
                    } else if (anim == 15)
                        waiting = 1;
                }
                // Once no dodge is still playing, each targeted member gets a popup of type 271 at
                // its sprite position.
                if (waiting == 0) {
                    slotPopups = new NumberPopup[3];
                    for (int i = 0; i < 3; i++)
                        if (boardState.targeted[i]) {
                            party.unitSprites[i].copyPosTo(scratchD);
                            slotPopups[i] = new NumberPopup(271, scratchD[0], scratchD[1]);
                            boardState.applied[i] = true;
                        }
                    setState(54);
                }
                break;
            }
            case 54:
                animateMembers(-1);
                setState(55);
                break;
            case 55: {
                animateMembers(-1);
                int waiting = 0;
                for (int i = 0; i < 3; i++) {
                    // Waits for every popup to finish, then releases them and returns to state 1.
                    if (slotPopups[i] != null && !slotPopups[i].isDone())
                        waiting = 1;
                }
                if (waiting == 0) {
                    for (int i = 0; i < 3; i++)
                        if (slotPopups[i] != null) {
                            slotPopups[i].release();
                            slotPopups[i] = null;
                        }
                    slotPopups = null;
                    clearSelection();
                    setState(1);
                }
                break;
            }
            case 59: {
                BattleScreen.topBanner.reset();
                // Closing sequence: each living on-field member plays animation 11 once. In low
                // detail the wait is cut off after 20 frames.
                int done = 0;
                int leftmost = Game.WIDTH;
                for (int i = 0; i < 3; i++) {
                    if (isStopped(i))
                        done++;
                    else if (isActiveSlot(i)) {
                        if (unitSprites[i].getAnimNo() != 11) {
                            unitSprites[i].setAnimForce(11);
                            BattleScreen.animate(unitSprites[i]);
                            idleTicks = 0;
                        } else if (unitSprites[i].isAnimFinished())
                            done++;
                        else
                            BattleScreen.animate(unitSprites[i]);
                    }
                    // leftmost collects the smallest left edge over all three members, and enemy
                    // defeat sprites to the right of it keep animating.
                    int[] rect = unitSprites[i].computeBounds();
                    if (leftmost > rect[0])
                        leftmost = rect[0];
                }
                if (BattleScreen.lowDetail() && idleTicks >= 20)
                    done = 3;
                else
                    idleTicks++;
                Board enemies = BattleScreen.getEnemyBoard();
                int i = 0;
                while (true) {
                    if (i >= enemies.slotCount)
                        break;
                    if (enemies.unitSprites[i].getPosX() > leftmost) {
                        if (enemies.deathSprites[i] != null) {
                            BattleScreen.markDirty(enemies.deathSprites[i].computeBounds());
                            int anim;
                            // A finished defeat animation numbered below 4 continues with the
                            // animation numbered 4 higher; others just advance a frame.
                            if ((anim = enemies.deathSprites[i].getAnimNo()) < 4 && enemies.deathSprites[i].isAnimFinished())
                                enemies.deathSprites[i].setAnimChecked(anim + 4);
                            else
                                enemies.deathSprites[i].advanceFrame();
                        }
                    }
                    i++;
                }
                // Down members are revived to 1 HP, then the next state 5 and fade 2 begin.
                if (done >= 3) {
                    for (int j = 0; j < 3; j++)
                        if (isStopped(j))
                            BattleScreen.setStatValue(j, 1, 1);
                    BattleScreen.setNextState(5);
                    Game.gameData.startFade(2, true);
                }
                break;
            }
            // Waits for every member's animation to finish, counts 20 more frames, then starts
            // fade 3 and state 114.
            case 60: {
                animateMembers(-1);
                int waiting = 0;
                for (int i = 0; i < 3; i++)
                    if (!unitSprites[i].isAnimFinished())
                        waiting = 1;
                if (waiting == 0) {
                    if (idleTicks >= 20) {
                        Game.gameData.startFade(3, true);
                        setState(114);
                        break;
                    }
                    idleTicks++;
                }
                break;
            }
            case 100: {
                animateMembers(-1);
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                int skillId = BattleScreen.getSkillList().selectedSkill();
                // Skills of style 0 use the strike animation 31, and other styles use the casting
                // animation 10.
                if (Game.skills.styleOf(skillId) == 0)
                    sprite.setAnimForce(31);
                else
                    sprite.setAnimForce(10);
                setState(101);
                break;
            }
            case 101: {
                animateMembers(-1);
                int actor = cursor;
                // The cost is paid only when the wind-up ends: MP for a skill, or one item removed
                // and its id shown on the banner.
                if (unitSprites[actor].isAnimFinished()) {
                    if (BattleScreen.actionType() == 1)
                        BattleScreen.spendSkillMp();
                    else {
                        Game.gameData.removeItem(BattleScreen.getItemDialog().selectedId(), 1);
                        BattleScreen.topBanner.showNumber(BattleScreen.getItemDialog().selectedId());
                    }
                    BattleScreen.getEnemyBoard().initProgress();
                    setState(102);
                }
                break;
            }
            case 102: {
                animateMembers(-1);
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                int animation = 0;
                int actionId;
                int targetType;
                int effect;
                if (BattleScreen.actionType() == 1) {
                    actionId = BattleScreen.getSkillList().selectedSkill();
                    animation = Game.skills.animationOf(actionId);
                    targetType = Game.skills.targetOf(actionId);
                    effect = Game.skills.effectOf(actionId);
                } else {
                    actionId = BattleScreen.getItemDialog().selectedId();
                    targetType = Game.items.targetOf(actionId);
                    effect = Game.items.effectOf(actionId);
                }
                Board enemies = BattleScreen.getEnemyBoard();
                // Target types other than 0, 1 and 7 aim at the enemy row, which enters state 18
                // to react. Types 0, 1 and 7 resolve on the party board at once.
                if (targetType != 1 && targetType != 0 && targetType != 7) {
                    int statusEffect;
                    int chance;
                    if (BattleScreen.actionType() == 1) {
                        statusEffect = Game.skills.effectOf(actionId);
                        chance = Game.skills.chanceOf(actionId);
                    } else {
                        statusEffect = Game.items.effectOf(actionId);
                        ItemTable table = Game.items;
                        // The item's chance is read from its table entry, taken as an unsigned
                        // byte at index itemId modulo the table length.
                        int index = actionId % table.entries.length;
                        chance = table.entries[index].chance & 0xff;
                    }
                    if (statusEffect > 0) {
                        for (int i = 0; i < enemies.slotCount; i++) {
                            if (enemies.boardState.targeted[i]) {
                                // One roll is made per targeted monster, even for status effects
                                // outside 1..7, which ignore it.
                                int roll = BattleScreen.randomInt(100);
                                // Status slots use 4 for inflicted and -1 for resisted, and
                                // applyAilments reads them later. Each ailment needs the matching
                                // hasFlag flag (4, 8, 16, 32, 64, 128); poison needs 1 or 2.
                                // Without the flag the slot becomes -1. With it, a roll below
                                // chance sets 4, and otherwise the slot keeps its value.
                                switch (statusEffect) {
                                case 1:
                                    if (!enemies.cells[i].hasFlag(1) && !enemies.cells[i].hasFlag(2)) {
                                        enemies.boardState.poison[i] = -1;
                                        break;
                                    }
                                    if (roll < chance)
                                        enemies.boardState.poison[i] = 4;
                                    break;
                                case 2:
                                    if (enemies.cells[i].hasFlag(4)) {
                                        if (roll < chance)
                                            enemies.boardState.paralysis[i] = 4;
                                        break;
                                    }
                                    enemies.boardState.paralysis[i] = -1;
                                    break;
                                case 3:
                                    if (enemies.cells[i].hasFlag(8)) {
                                        if (roll < chance)
                                            enemies.boardState.sleep[i] = 4;
                                        break;
                                    }
                                    enemies.boardState.sleep[i] = -1;
                                    break;
                                case 4:
                                    if (enemies.cells[i].hasFlag(16)) {
                                        if (roll < chance)
                                            enemies.boardState.silence[i] = 4;
                                        break;
                                    }
                                    enemies.boardState.silence[i] = -1;
                                    break;
                                case 5:
                                    if (enemies.cells[i].hasFlag(32)) {
                                        if (roll < chance)
                                            enemies.boardState.confusion[i] = 4;
                                        break;
                                    }
                                    enemies.boardState.confusion[i] = -1;
                                    break;
                                case 6:
                                    if (enemies.cells[i].hasFlag(64)) {
                                        if (roll < chance)
                                            enemies.boardState.blindness[i] = 4;
                                        break;
                                    }
                                    enemies.boardState.blindness[i] = -1;
                                    break;
                                case 7:
                                    if (enemies.cells[i].hasFlag(128)) {
                                        if (roll < chance)
                                            enemies.boardState.curse[i] = 4;
                                        break;
                                    }
                                    enemies.boardState.curse[i] = -1;
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                    }
                    enemies.setState(18);
                } else {
                    // Type 7 targets all three members without planning any amounts, so only
                    // effects and cures apply.
                    if (targetType == 7) {
                        for (int i = 0; i < 3; i++)
                            boardState.targeted[i] = true;
                    } else {
                        planOutcomes();
                    }
                    // The effect kind is the skill's animation plus 1. Items keep animation 0, so
                    // they use kind 1.
                    startEffects(sprite, animation + 1, -1);
                    startPopups(sprite, 6, false);
                    launchEffects();
                    // applyCureEffect handles cures and revives on the party side.
                    applyCureEffect(effect);
                }
                setState(103);
                break;
            }
            case 103: {
                animateMembers(-1);
                Board enemies = BattleScreen.getEnemyBoard();
                int actionId;
                int targetType;
                int effect;
                int escapeId;
                if (BattleScreen.actionType() == 1) {
                    actionId = BattleScreen.getSkillList().selectedSkill();
                    targetType = Game.skills.targetOf(actionId);
                    effect = Game.skills.effectOf(actionId);
                    escapeId = 74;
                } else {
                    actionId = BattleScreen.getItemDialog().selectedId();
                    targetType = Game.items.targetOf(actionId);
                    effect = Game.items.effectOf(actionId);
                    escapeId = 158;
                }
                EntryTable targetState;
                BattleEffect[] records;
                NumberPopup[] popups;
                if (targetType != 1 && targetType != 0 && targetType != 7) {
                    targetState = enemies.boardState;
                    records = enemies.effects;
                    popups = enemies.slotPopups;
                } else {
                    targetState = boardState;
                    records = effects;
                    popups = slotPopups;
                }
                // The state waits while any record in the receiving board's effect array is
                // unfinished.
                int running = 0;
                for (int i = 0; i < records.length; i++)
                    if (records[i] != null && !records[i].isDone())
                        running = 1;
                if (running == 0) {
                    // For party-side actions popups already exist from state 102. For enemy-side
                    // actions this is where enemy outcomes, popups and hit reactions start.
                    if (popups == null) {
                        enemies.planOutcomes();
                        enemies.startPopups(unitSprites[cursor], 6, false);
                        enemies.startHitReactions();
                    }
                    if (!targetState.effectsRunning && !targetState.popupsRunning) {
                        int i = 0;
                        while (true) {
                            int hurting;
                            // Also waits until no monster is still playing its hurt animation.
                            if (i < enemies.slotCount) {
                                if (enemies.unitSprites[i].getAnimNo() != enemies.animTable[i][5]) {
                                    i++;
                                    continue;
                                }
                                hurting = 1;
                            } else {
                                hurting = 0;
                            }
                            if (hurting == 0) {
                                // Escape actions (skill 74, item 158) leave through the flee
                                // states instead of returning to idle. State 6 skips the flee roll
                                // and state 5 rolls it; in a preset battle state 5 always ends in
                                // the failure message.
                                if (actionId == escapeId) {
                                    if (!BattleScreen.isPresetBattle())
                                        setState(6);
                                    else
                                        setState(5);
                                    clearEffects();
                                    break;
                                }
                                BaseScreen menu = BattleScreen.getTurnOrder();
                                BaseScreen info = BattleScreen.getCommandPanel();
                                // Enemy-side actions only restore the actor's position. Party-side
                                // actions commit each applied member's damage and each heal.
                                if (targetType != 1 && targetType != 0) {
                                    enemies.clearEffects();
                                    int actor = cursor;
                                    Sprite sprite = unitSprites[actor];
                                    scratchA[0] = spritePos[actor << 1];
                                    scratchA[1] = spritePos[(actor << 1) + 1];
                                    sprite.setPosFrom(scratchA);
                                } else {
                                    clearEffects();
                                    for (int j = 0; j < 3; j++) {
                                        if (targetState.applied[j]) {
                                            applyDamage(j, targetState.damage[j]);
                                        }
                                        if (targetState.healing[j]) {
                                            int heal = targetState.heals[j];
                                            int member = j;
                                            int amount;
                                            // A heal is applied as negative damage. A heal of 30
                                            // becomes -30, so applyDamage adds 30, and a style-3
                                            // item adds 30 MP because MP minus -30 is MP plus 30.
                                            if (heal > 0)
                                                amount = heal * -1;
                                            else
                                                amount = heal;
                                            if (BattleScreen.actionType() == 3 && Game.items.styleOf(BattleScreen.getItemDialog().selectedId()) == 3) {
                                                if (amount > BattleScreen.getStat(member, 3))
                                                    BattleScreen.setStatValue(member, 3, 0);
                                                else
                                                    BattleScreen.setStatValue(member, 3, BattleScreen.getStat(member, 3) - amount);
                                            } else {
                                                applyDamage(member, amount);
                                            }
                                        }
                                    }
                                }
                                menu.clearSelection();
                                info.clearSelection();
                                clearSelection();
                                // Ailment and stat effects 1..18, and target types 5 and 6, go on
                                // to the secondary effect phase in state 111.
                                if (effect >= 1 && effect <= 18 || targetType == 5 || targetType == 6) {
                                    setState(111);
                                    break;
                                }
                                setState(1);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case 104: {
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                animateMembers(-1);
                // The actor approaches the first targeted member unless the actor is that member,
                // in which case it attacks in place.
                if (actor == firstActiveSlot()) {
                    setState(105);
                    break;
                }
                scratchA[0] = spritePos[actor << 1];
                scratchA[1] = spritePos[(actor << 1) + 1];
                if (moveCount <= 2) {
                    Sprite target;
                    (target = unitSprites[firstActiveSlot()]).copyPosTo(scratchB);
                    int targetWidth = BattleScreen.spriteWidth(target);
                    int actorWidth = BattleScreen.spriteWidth(sprite);
                    // The actor stops to the left of the target, offset by half of each sprite's
                    // width, after two interpolation steps.
                    scratchB[0] = scratchB[0] - targetWidth / 2 - actorWidth / 2;
                    BattleScreen.interpolate(moveCount, 2, scratchA, scratchB, scratchC);
                    sprite.setPosFrom(scratchC);
                    BattleScreen.animate(sprite);
                    moveCount++;
                    break;
                }
                moveCount = 0;
                attackAnim = 31;
                sprite.setAnimForce(31);
                setState(105);
                break;
            }
            case 105: {
                int actor = cursor;
                animateMembers(actor);
                int target = firstActiveSlot();
                Sprite sprite = unitSprites[actor];
                // Draw flag 1 is cleared while the actor faces a party member, and state 109
                // restores it.
                if (actor != target)
                    sprite.resetDrawFlags(1);
                BattleScreen.animate(sprite);
                // The roll uses the actor's own critical flag and compares its stat 9 with the
                // target's stat 9 and evasion; the result goes into missed for the target.
                if (!boardState.critical[actor]) {
                    int accuracy = BattleScreen.getStat(actor, 9);
                    int targetAccuracy = BattleScreen.getStat(firstActiveSlot(), 9);
                    int evasion = BattleScreen.evasionOf(firstActiveSlot());
                    boardState.missed[target] = BattleScreen.rollHit(accuracy, targetAccuracy, evasion);
                }
                setState(106);
                break;
            }
            case 106:
                animateMembers(-1);
                hitFrameReached = false;
                setState(107);
                break;
            case 107: {
                animateMembers(-1);
                int actor = cursor;
                Sprite sprite;
                int frame = (sprite = unitSprites[actor]).getFrameNo();
                if (!hitFrameReached)
                    hitFrameReached = BattleScreen.hasGlyph(images[actor], attackAnim, frame);
                if (!hitFrameReached && !sprite.isAnimFinished())
                    break;
                // The target member's hurt animation starts on the hit frame, together with
                // outcome planning, critical-style popups and effects of kind 5.
                unitSprites[firstActiveSlot()].setAnimForce(26);
                planOutcomes();
                startPopups(sprite, 6, true);
                startEffects(sprite, 5, -1);
                launchEffects();
                moveCount = 0;
                setState(108);
                break;
            }
            case 108:
                animateMembers(-1);
                if (moveCount >= 5) {
                    setState(109);
                    break;
                }
                moveCount++;
                break;
            case 109: {
                animateMembers(-1);
                int actor;
                // When the actor hit itself it stays in place: damage is committed once its
                // animation ends and state 38 follows.
                if ((actor = cursor) == firstActiveSlot()) {
                    if (unitSprites[actor].isAnimFinished()) {
                        applyDamage(firstActiveSlot(), boardState.damage[firstActiveSlot()]);
                        setState(38);
                    }
                    break;
                }
                moveCount = 0;
                unitSprites[actor].setAnimForce(13);
                unitSprites[actor].removeDrawFlags(1);
                setState(110);
                break;
            }
            case 110: {
                animateMembers(-1);
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                scratchB[0] = spritePos[actor << 1];
                scratchB[1] = spritePos[(actor << 1) + 1];
                if (moveCount <= 2) {
                    Sprite target;
                    if ((target = unitSprites[firstActiveSlot()]) == null)
                        sprite.setPosFrom(scratchB);
                    else {
                        target.copyPosTo(scratchA);
                        int targetWidth = BattleScreen.spriteWidth(target);
                        int actorWidth = BattleScreen.spriteWidth(sprite);
                        scratchA[0] = scratchA[0] - targetWidth / 2 - actorWidth / 2;
                        BattleScreen.interpolate(moveCount, 2, scratchA, scratchB, scratchC);
                        sprite.setPosFrom(scratchC);
                    }
                } else {
                    // Damage to the party target is committed only after the return trip ends.
                    applyDamage(firstActiveSlot(), boardState.damage[firstActiveSlot()]);
                    setState(38);
                }
                moveCount++;
                break;
            }
            case 111: {
                animateMembers(-1);
                int targetType;
                int effect;
                if (BattleScreen.actionType() == 1) {
                    int skillId = BattleScreen.getSkillList().selectedSkill();
                    targetType = Game.skills.targetOf(skillId);
                    effect = Game.skills.effectOf(skillId);
                } else {
                    int itemId = BattleScreen.getItemDialog().selectedId();
                    targetType = Game.items.targetOf(itemId);
                    effect = Game.items.effectOf(itemId);
                }
                int actor = BattleScreen.actorIndex();
                Board enemies = BattleScreen.getEnemyBoard();
                EntryTable targetState;
                // Target types 2, 3 and 4 read the enemy table; any other type reads the party
                // table.
                if (targetType != 2 && targetType != 3 && targetType != 4) {
                    targetState = boardState;
                } else {
                    targetState = enemies.boardState;
                }
                // Type 5 targets the acting member alone and type 6 targets every living member,
                // in addition to any targets already set.
                if (targetType == 5)
                    targetState.targeted[actor] = true;
                else if (targetType == 6)
                    for (int i = 0; i < 3; i++)
                        if (!isStopped(i))
                            targetState.targeted[i] = true;
                int popupId;
                switch (effect) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Ailments 1..7 use popups 264..270 in order; for example effect 3 gives 266.
                    // Lowering and raising the same stat share one popup, such as 8 and 13 sharing
                    // 98.
                    popupId = 264 + (effect - 1);
                    break;
                case 8:
                case 13:
                    popupId = 98;
                    break;
                case 9:
                case 14:
                    popupId = 92;
                    break;
                case 10:
                case 15:
                    popupId = 100;
                    break;
                case 11:
                case 16:
                    popupId = 261;
                    break;
                case 12:
                case 17:
                    popupId = 95;
                    break;
                case 18:
                    popupId = 262;
                    break;
                default:
                    popupId = -1;
                    break;
                }
                int variant;
                // Variant 0 lowers stats, 1 raises them, 3 inflicts ailments, and -1 covers every
                // other effect.
                if (effect >= 8 && effect <= 12)
                    variant = 0;
                else if (effect >= 13 && effect <= 18)
                    variant = 1;
                else if (effect >= 1 && effect <= 7)
                    variant = 3;
                else
                    variant = -1;
                if (targetType == 2 || targetType == 3 || targetType == 4) {
                    if (variant == 0) {
                        Game.playSound(12, false);
                        // lowerStats and applyAilments may drop targets or mark them missed or
                        // immune, so they run before popups are chosen.
                        enemies.lowerStats();
                    } else if (variant == 3) {
                        Game.playSound(11, false);
                        enemies.applyAilments();
                    }
                    enemies.startEffects(unitSprites[actor], 9, variant);
                    BattleEffect[] records = enemies.effects;
                    NumberPopup[] popups = new NumberPopup[enemies.slotCount];
                    Sprite[] enemySprites = enemies.unitSprites;
                    int i = 0;
                    while (true) {
                        if (i >= enemies.slotCount)
                            break;
                        // A miss shows popup 271, a success shows the effect popup anchored on its
                        // record, and an immune slot shows 272. A slot with none of these flags
                        // gets no popup.
                        if (targetState.missed[i])
                            popups[i] = new NumberPopup(271, enemySprites[i].getPosX(), enemySprites[i].getPosY());
                        else if (targetState.targeted[i])
                            popups[i] = new NumberPopup(popupId, records[i]);
                        else if (targetState.immune[i])
                            popups[i] = new NumberPopup(272, enemySprites[i].getPosX(), enemySprites[i].getPosY());
                        i++;
                    }
                    enemies.slotPopups = popups;
                    enemies.launchEffects();
                } else {
                    // On the party side raises run for variant 1 and cures or revives for -1.
                    // Lowering and ailments are not applied to the party here.
                    if (variant == 1)
                        raiseStats();
                    else if (variant == -1)
                        applyCureEffect(effect);
                    startEffects(unitSprites[actor], 9, variant);
                    // Party-side popups are made only when the effect has a popup id, so cures and
                    // revives show none.
                    if (popupId != -1) {
                        slotPopups = new NumberPopup[3];
                        for (int i = 0; i < 3; i++)
                            if (targetState.missed[i])
                                slotPopups[i] = new NumberPopup(271, unitSprites[i].getPosX(), unitSprites[i].getPosY());
                            else if (targetState.targeted[i])
                                slotPopups[i] = new NumberPopup(popupId, effects[i]);
                            else if (targetState.immune[i])
                                slotPopups[i] = new NumberPopup(272, unitSprites[i].getPosX(), unitSprites[i].getPosY());
                    }
                    launchEffects();
                }
                setState(112);
                break;
            }
            case 112: {
                animateMembers(-1);
                int targetType;
                if (BattleScreen.actionType() == 1) {
                    int skillId = BattleScreen.getSkillList().selectedSkill();
                    targetType = Game.skills.targetOf(skillId);
                } else {
                    int itemId = BattleScreen.getItemDialog().selectedId();
                    targetType = Game.items.targetOf(itemId);
                }
                Board enemies = BattleScreen.getEnemyBoard();
                EntryTable targetState;
                // The waiting board is chosen by the target type: party for 0, 1, 5 and 6, and
                // enemy otherwise.
                if (targetType != 5 && targetType != 6 && targetType != 0 && targetType != 1) {
                    targetState = enemies.boardState;
                } else {
                    targetState = boardState;
                }
                if (!targetState.effectsRunning && !targetState.popupsRunning) {
                    BaseScreen menu = BattleScreen.getTurnOrder();
                    BaseScreen info = BattleScreen.getCommandPanel();
                    if (targetType != 5 && targetType != 6 && targetType != 0 && targetType != 1) {
                        enemies.clearEffects();
                        int actor = cursor;
                        Sprite sprite = unitSprites[actor];
                        scratchA[0] = spritePos[actor << 1];
                        scratchA[1] = spritePos[(actor << 1) + 1];
                        sprite.setPosFrom(scratchA);
                    } else {
                        clearEffects();
                    }
                    menu.clearSelection();
                    info.clearSelection();
                    clearSelection();
                    setState(1);
                }
                break;
            }
            case 113: {
                animateMembers(-1);
                int actor = cursor;
                // An item is used with animation 9 and then follows the skill path from state 101,
                // which removes the item.
                unitSprites[actor].setAnimForce(9);
                setState(101);
                break;
            }
            case 114:
                // Leaves for next state 6 once the fade has ended.
                if (!Game.gameData.isFading())
                    BattleScreen.setNextState(6);
                break;
            default:
                break;
            }
            // effectsRunning and popupsRunning are rebuilt from the records every frame. A null
            // array keeps the previous flag value.
            if (effects != null) {
                boardState.effectsRunning = false;
                for (int i = 0; i < effects.length; i++)
                    if (effects[i] != null && !effects[i].isFinished())
                        boardState.effectsRunning = true;
            }
            if (slotPopups != null) {
                boardState.popupsRunning = false;
                for (int i = 0; i < slotPopups.length; i++)
                    if (slotPopups[i] != null && !slotPopups[i].isDone())
                        boardState.popupsRunning = true;
            }
            if (!BattleScreen.lowDetail())
                for (int i = 0; i < 3; i++) {
                    if (hints[i] != null && !hints[i].isAnimFinished()) {
                        BattleScreen.markDirty(hints[i].computeBounds());
                        hints[i].advanceFrame();
                    }
                    // A down member that had reached a hint stage plays hint animation 14 and
                    // starts over at stage 0.
                    if (isStopped(i) && hintStages[i] >= 1) {
                        hints[i].setAnimChecked(14);
                        hitCounts[i] = 0;
                        hintStages[i] = 0;
                    } else {
                        // The percentage counts pending damage as already taken. With 50 HP, 10
                        // pending and max 100 it is 40, so two more hits at stage 2 move the hint
                        // on.
                        int percent = (BattleScreen.getStat(i, 1) - boardState.damage[i]) * 100 / BattleScreen.getStat(i, 2);
                        switch (hintStages[i]) {
                        case 0:
                            // Stage 0 creates the hint after two hits; stages 1, 2 and 3 also need
                            // remaining HP at or below 60, 40 and 20 percent.
                            if (hitCounts[i] >= 2) {
                                hints[i] = new Sprite(EffectPool.image(0), unitSprites[i].getPosX(), unitSprites[i].getPosY());
                                hints[i].resetDrawFlags(1);
                                hints[i].setAnimChecked(10);
                                hitCounts[i] = 0;
                                hintStages[i] = 1;
                            }
                            break;
                        case 1:
                            if (hitCounts[i] >= 2 && percent <= 60) {
                                hints[i].setAnimChecked(11);
                                hitCounts[i] = 0;
                                hintStages[i]++;
                            }
                            break;
                        case 2:
                            if (hitCounts[i] >= 2 && percent <= 40) {
                                hints[i].setAnimChecked(12);
                                hitCounts[i] = 0;
                                hintStages[i]++;
                            }
                            break;
                        case 3:
                            if (hitCounts[i] >= 2 && percent <= 20) {
                                hints[i].setAnimChecked(13);
                                hitCounts[i] = 0;
                                hintStages[i]++;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Disposes of every effect and releases every popup, nulls both arrays, and marks the whole
     * screen rectangle dirty so their pixels are cleared.
     */
    private void clearEffects() {
        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    effects[i].dispose();
                    effects[i] = null;
                }
            }
        }
        effects = null;
        if (slotPopups != null) {
            for (int i = 0; i < slotPopups.length; i++) {
                if (slotPopups[i] != null) {
                    slotPopups[i].release();
                    slotPopups[i] = null;
                }
            }
        }
        slotPopups = null;
        BattleScreen.markDirty(GameMap.screenRect);
    }

    /**
     * Enemy board overlay: hints, then shadows unless in low detail, then defeat sprites, drawn in
     * that order.
     */
    public final void paintOverlay(Graphics graphics) {
        if (mode == 1) {
            for (int i = 0; i < slotCount; i++)
                if (hints[i] != null)
                    hints[i].draw(graphics);
            Layout shadow;
            if (!BattleScreen.lowDetail() && (shadow = EffectPool.shadowImage()) != null) {
                for (int i = 0; i < slotCount; i++) {
                    Sprite sprite;
                    (sprite = unitSprites[i]).copyPosTo(tmpPos);
                    // Shadows skip removed sprites and enemy id 2100. Each uses the image of the
                    // slot's enemy id and the sprite's current animation and frame.
                    if (!BattleScreen.isGone(sprite) && distinctEnemyIds[i] != 2100) {
                        int anim = sprite.getAnimNo();
                        int frame = sprite.getFrameNo();
                        int index = indexOfEnemyId(slotEnemyIds[i]);
                        // Each shadow is drawn from the slot's layout, current animation and frame
                        // at the sprite position.
                        BattleScreen.drawGlyphRow(shadow, 0, images[index], anim, frame, tmpPos[0], tmpPos[1]);
                    }
                }
            }
            for (int i = 0; i < slotCount; i++)
                if (deathSprites[i] != null)
                    deathSprites[i].draw(graphics);
            return;
        }
        for (int i = 0; i < 3; i++)
            if (hints[i] != null)
                hints[i].draw(graphics);
    }

    public final void paint(Graphics graphics) {
        if (mode == 1) {
            try {
                drawAnimators(graphics);
                EntryTable state = boardState;
                if (effects != null) {
                    for (int i = 0; i < effects.length; i++)
                        if (state.targeted[i] && effects[i] != null && !effects[i].isHidden())
                            effects[i].paint(graphics);
                }
                if (slotPopups != null) {
                    for (int i = 0; i < slotPopups.length; i++)
                        if (slotPopups[i] != null) {
                            // A missed or negative pending damage is zeroed while its popup is
                            // painted, so drawProgress does not show it.
                            if (state.missed[i] || state.damage[i] < 0)
                                state.damage[i] = 0;
                            slotPopups[i].paint(graphics);
                        }
                }
                if (showNames) {
                    for (int i = 0; i < slotCount; i++)
                        if (!isStopped(i)) {
                            unitSprites[i].copyPosTo(tmpPos);
                            // The label's y is capped at 200, so a monster lower on screen still
                            // has its name drawn.
                            tmpPos[1] = tmpPos[1] > 200 ? 200 : tmpPos[1];
                            tmpPos[1] = tmpPos[1];
                            BattleScreen.textWidth(new String(cells[i].template.name));
                            tmpBox[0] = tmpPos[0] - 16 + 11;
                            tmpBox[1] = tmpPos[1];
                            tmpBox[2] = tmpBox[0] - 2;
                            tmpBox[3] = tmpBox[1] + BattleScreen.lineHeight();
                            BattleScreen.markDirty(tmpBox);
                            // The box is pushed right when the 13-pixel element icon would start
                            // left of 0.
                            int shift = tmpBox[0] - 13 < 0 ? -(tmpBox[0] - 13) : 0;
                            graphics.setColor(0);
                            int width = TextMeasure.stringWidth(cells[i].template.name, 0, cells[i].template.name.length);
                            int height = TextMeasure.measureHeight(cells[i].template.name, 0, cells[i].template.name.length, width);
                            graphics.fillRect(tmpBox[0] + shift - 2, tmpBox[1], width + 4, height);
                            // Hovered names use text style 6 instead of 5.
                            if (isHovered(i))
                                Game.text.drawTextAligned(cells[i].template.name, 0, cells[i].template.name.length,
                                        tmpBox[0] + shift, tmpBox[1], 6, 0);
                            else
                                Game.text.drawTextAligned(cells[i].template.name, 0, cells[i].template.name.length,
                                        tmpBox[0] + shift, tmpBox[1], 5, 0);
                            // Element 5 shows no icon; other elements use frame 37 plus their
                            // entry in Constants.elementIcons.
                            if (cells[i].getElement() != 5)
                                BattleScreen.getFontData().drawFrame(37 + Constants.elementIcons[cells[i].getElement()], tmpBox[0] - 13 + shift, tmpBox[1], 0);
                            // HP bars are 45 pixels wide and hidden in a preset battle unless
                            // forceBars is set.
                            if (!BattleScreen.isPresetBattle() || BattleScreen.forceBars()) {
                                BattleScreen.getFontData().drawFrame(95, tmpBox[0], tmpPos[1] + 14, 0);
                                BattleScreen.drawBar(graphics, tmpBox[0], tmpPos[1] + 14, 45, cells[i].hp,
                                        cells[i].maxHp, 2206520);
                            }
                        }
                }
                if (isChoosing())
                    drawCursors(graphics);
                // A defeated monster is redrawn from frame 0 of its current animation, clipped to
                // its fadeHeights value, so it seems to shrink from the bottom up.
                if (fadeHeights != null) {
                    for (int i = 0; i < slotCount; i++) {
                        if (fadeHeights[i] > 0) {
                            int x = unitSprites[i].getPosX();
                            int y = unitSprites[i].getPosY();
                            int spriteFlags = unitSprites[i].getFlags();
                            int anim = unitSprites[i].getAnimNo();
                            unitSprites[i].animSet.frameBounds(tmpBox, anim, 0, x, y, 0);
                            BattleScreen.markDirty(tmpBox);
                            int width = tmpBox[2] - tmpBox[0];
                            graphics.setClip(tmpBox[0], tmpBox[1] - 1, width, fadeHeights[i]);
                            unitSprites[i].animSet.drawAnim(anim, 0, x, y, spriteFlags);
                            // The clip is reset to the full width and 336 pixels of height after
                            // each fading sprite.
                            graphics.setClip(0, 0, Game.WIDTH, 336);
                        }
                    }
                }
                // HP bars follow the same preset-battle rule as the name labels.
                if ((!BattleScreen.isPresetBattle() || BattleScreen.forceBars()) && progress != null)
                    drawProgress(graphics);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // The party board draws icons, cursors, layer 1 of its effects and popups. At most three
        // entries of each array are painted.
        drawAnimators(graphics);
        if (isChoosing())
            drawCursors(graphics);
        if (effects != null) {
            for (int i = 0; i < 3 && i < effects.length; i++) {
                if (effects[i] != null)
                    effects[i].paintLayer(graphics, 1);
            }
        }
        if (slotPopups != null) {
            for (int i = 0; i < 3 && i < slotPopups.length; i++) {
                if (slotPopups[i] != null)
                    slotPopups[i].paint(graphics);
            }
        }
    }

    /**
     * Moves the focus to member i only when it is not already there and the current action can
     * target that member.
     */
    public final void focusIfTargetable(int i) {
        if (getFocus() != i && !isUntargetable(i))
            setFocus(i);
    }

    /**
     * Writes a fixed line to standard output; no method of this class calls it.
     */
    public static void printBanner() {
        System.out.println(" YEH, YOU SCREWED ! ");
    }

    /**
     * Reads count records one after another from data starting at offset. Each record is an id
     * short, level byte, name length byte and two bytes per name character, then ten stat shorts,
     * value and rank bytes, one byte per skill, element, exp and gold shorts, rarity, tier and
     * category bytes, a price short and one byte per drop.
     */
    public static void loadMonsterDefs(byte[] data, int offset) {
        int count = BattleScreen.readShort(data, offset);
        offset += 2;
        monsterDefs = new PlayerData[count];
        for (int i = 0; i < count; i++) {
            PlayerData def = new PlayerData();
            monsterDefs[i] = def;
            int pos = offset;
            def.monsterId = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.level = (byte) BattleScreen.readByte(data, pos);
            pos++;
            int nameLength = BattleScreen.readByte(data, pos);
            pos++;
            def.name = new char[nameLength];
            for (int j = 0; j < nameLength; j++) {
                def.name[j] = BattleScreen.readChar(data, pos);
                pos += 2;
            }
            def.stats.minHp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.maxHp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.minMp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.maxMp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.attack = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.defense = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.speed = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.magic = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.luck = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.stats.range = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.value = (byte) BattleScreen.readByte(data, pos);
            pos++;
            def.rank = (byte) BattleScreen.readByte(data, pos);
            pos++;
            for (int j = 0; j < def.skills.length; j++) {
                def.skills[j] = (byte) BattleScreen.readByte(data, pos);
                pos++;
            }
            def.element = (byte) BattleScreen.readByte(data, pos);
            pos++;
            def.exp = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.gold = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            def.rarity = (byte) BattleScreen.readByte(data, pos);
            pos++;
            def.tier = (byte) BattleScreen.readByte(data, pos);
            pos++;
            def.category = (byte) BattleScreen.readByte(data, pos);
            pos++;
            def.price = (short) BattleScreen.readShort(data, pos);
            pos += 2;
            for (int j = 0; j < def.drops.length; j++) {
                def.drops[j] = (byte) BattleScreen.readByte(data, pos);
                pos++;
            }
            // offset moves to the end of each record, so every record must be read in full before
            // the next one starts.
            offset = pos;
        }
    }

    /**
     * Enemy bars start at 0 for every targeted slot that did not miss; every other slot gets -1,
     * which drawProgress skips.
     */
    private void initProgress() {
        progress = new int[slotCount];
        for (int i = 0; i < slotCount; i++)
            if (boardState.targeted[i] && !boardState.missed[i])
                progress[i] = 0;
            else
                progress[i] = -1;
    }

    /**
     * Returns the value of the first record with both this id and this level, or 0 when none
     * matches.
     */
    public static int findTileValue(int id, int level) {
        for (int i = 0; i < monsterDefs.length; i++)
            if (monsterDefs[i].monsterId == id && monsterDefs[i].level == level)
                return monsterDefs[i].value;
        return 0;
    }

    /**
     * Returns every category 1 record in table order. Undefeated ones become null unless showAll
     * is set, so the result length equals the number of category 1 records.
     */
    public static PlayerData[] getActiveRecords() {
        int count = 0;
        PlayerData[] found = new PlayerData[monsterDefs.length];
        for (int i = 0; i < monsterDefs.length; i++)
            if (monsterDefs[i].category == 1) {
                if (!Game.gameData.isDefeated(i) && !showAll)
                    found[count] = null;
                else
                    found[count] = monsterDefs[i];
                count++;
            }
        PlayerData[] result = new PlayerData[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Category 1 defeats count 1 and category 2 defeats count 3; two category 1 and one category 2
     * defeats give 5.
     */
    public static int countUnlocked() {
        int total = 0;
        for (int i = 0; i < monsterDefs.length; i++)
            if (Game.gameData.isDefeated(i)) {
                if (monsterDefs[i].category == 1)
                    total++;
                else if (monsterDefs[i].category == 2)
                    total += 3;
            }
        return total;
    }

    public static PlayerData[] getRecords() {
        int count = 0;
        PlayerData[] found = new PlayerData[monsterDefs.length];
        for (int i = 0; i < monsterDefs.length; i++)
            if (monsterDefs[i].category == 2) {
                if (!Game.gameData.isDefeated(i) && !showAll)
                    found[count] = null;
                else
                    found[count] = monsterDefs[i];
                count++;
            }
        PlayerData[] result = new PlayerData[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    /**
     * Enemy board: turns the selection or focus into targeted flags and returns the target type.
     * Types it does not handle clear selection and focus and move this board to state 3.
     */
    public final int selectTargets() {
        int actionType = BattleScreen.actionType();
        int side = BattleScreen.currentSide();
        int targetType = 0;
        EntryTable state = boardState;
        if (side == 1) {
            // With a monster acting, every listed kind targets every living monster.
            switch (targetType = readInput()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
                for (int i = 0; i < slotCount; i++)
                    if (!isStopped(i))
                        state.targeted[i] = true;
                    else
                        state.targeted[i] = false;
                break;
            default:
                clearSelection();
                clearFocus();
                setState(3);
                break;
            }
        } else {
            Board party = BattleScreen.getPartyBoard();
            // The party board's actionKind is what gets stored here: the skill's target type, or 2
            // for an attack.
            if (1 == actionType)
                targetType = party.storeSkillTargetType();
            else if (actionType == 0)
                targetType = party.readInput();
            if (1 == actionType) {
                switch (targetType) {
                case 2:
                case 5:
                case 6: {
                    int selected;
                    if ((selected = getSelection()) != -1) {
                        // Single targets: only the selected slot is targeted, and only when it is
                        // alive.
                        for (int i = 0; i < slotCount; i++)
                            if (i == selected) {
                                if (!isStopped(selected))
                                    state.targeted[selected] = true;
                            } else {
                                state.targeted[i] = false;
                            }
                    }
                    break;
                }
                // For a group target, living slots of the focused group become targeted and the
                // other living slots are hidden. Downed slots keep their flag.
                case 3: {
                    int focus = getFocus();
                    for (int i = 0; i < slotCount; i++)
                        if (!isStopped(i)) {
                            if (groupOf(i) == focus)
                                state.targeted[i] = true;
                            else
                                state.targeted[i] = false;
                        }
                    break;
                }
                // Type 4 targets every living monster and untargets every down one.
                case 4:
                    for (int i = 0; i < slotCount; i++)
                        if (!isStopped(i))
                            state.targeted[i] = true;
                        else
                            state.targeted[i] = false;
                    break;
                default:
                    clearSelection();
                    clearFocus();
                    setState(3);
                    break;
                }
            } else {
                int selected;
                // An attack targets only the selected living monster. Items leave the flags
                // unchanged.
                if (actionType == 0 && (selected = getSelection()) != -1) {
                    for (int i = 0; i < slotCount; i++)
                        if (i == selected) {
                            if (!isStopped(selected))
                                state.targeted[selected] = true;
                        } else {
                            state.targeted[i] = false;
                        }
                }
            }
        }
        return targetType;
    }

    public final void setShowNames(boolean showNames) {
        this.showNames = showNames;
    }

    /** True from prepare until finish, while the player picks a target on this board. */
    public final boolean isChoosing() {
        return choosing;
    }

    public final void prepare() {
        choosing = true;
    }

    public final void finish() {
        choosing = false;
    }

    /** True while slot i holds a pending defend. */
    public final boolean isGuarding(int i) {
        return guarding[i];
    }

    /**
     * True when the slot belongs to group 0 in this board's Focusable.slotOffsets row.
     */
    public final boolean isFrontSlot(int i) {
        if (Focusable.slotOffsets[slotPattern][i] == 0)
            return true;
        return false;
    }

    private void initCells(int[] enemyIds, int[] variants) {
        int[] monsterIds = new int[enemyIds.length];
        // The monster id is the enemy id without its last digit (1012 gives 101), and variants
        // supplies the last-digit value. enemyIds and variants need at least slotCount entries.
        for (int i = 0; i < enemyIds.length; i++)
            monsterIds[i] = enemyIds[i] / 10;
        // One Monster and one PartyFormation per slot. The formation reads the monster template's
        // skill list.
        cells = new Monster[slotCount];
        formations = new PartyFormation[slotCount];
        for (int i = 0; i < slotCount; i++) {
            cells[i] = new Monster(monsterIds[i], variants[i]);
            formations[i] = new PartyFormation(i, cells[i].template.skills);
        }
    }

    /**
     * Builds slotCount cursors on animation 4 from the font layout, so slotCount must be final
     * before it runs.
     */
    private void initCursors() {
        Layout ui = BattleScreen.getFontData();
        cursorSprites = new Sprite[slotCount];
        for (int i = 0; i < slotCount; i++) {
            cursorSprites[i] = new Sprite(ui, 0, 0);
            cursorSprites[i].setAnimChecked(4);
        }
    }

    public final PartyFormation getSlot(int i) {
        return formations[i];
    }

    private int groupOf(int i) {
        return Focusable.slotOffsets[slotPattern][i];
    }

    /**
     * Group 0 or 1 is alive when it has a living slot. Group 2 is alive only when both groups have
     * one.
     */
    private boolean hasGroupAlive(int group) {
        boolean frontAlive = false;
        boolean backAlive = false;
        for (int i = 0; i < Focusable.slotOffsets[slotPattern].length; i++) {
            if (!frontAlive && group == 0 && Focusable.slotOffsets[slotPattern][i] == 0 && !isStopped(i))
                frontAlive = true;
            if (!backAlive && group == 1 && 1 == Focusable.slotOffsets[slotPattern][i] && !isStopped(i))
                backAlive = true;
        }
        boolean result;
        if (group == 2)
            result = frontAlive && backAlive;
        else if (group == 1)
            result = backAlive;
        else
            result = frontAlive;
        return result;
    }

    /**
     * Keeps the first three decimal digits of an enemy id: 1012 becomes 101 and 2100 becomes
     * 210. Numbers with fewer than three digits give 100, and any result below 100 is raised to
     * 100.
     */
    private static int firstThreeDigits(int number) {
        String text = new StringBuffer().append("").append(number).toString();
        String zeros = "";
        if (text.length() == 3)
            return number;
        int value;
        if (text.length() > 3) {
            if ((value = Integer.parseInt(text.substring(0, 3))) < 100)
                value = 100;
        } else {
            for (int i = 0; i < 3 - text.length(); i++)
                zeros = new StringBuffer().append("0").append(zeros).toString();
            if ((value = Integer.parseInt(zeros)) < 100)
                value = 100;
        }
        return value;
    }

    Board(int pattern, int[] enemyIds) {
        // The enemy board starts without a registered touch group.
        memberGroup = -1;
        int[] order = enemyIds;
        try {
            slotPattern = pattern;
            // getCountFor(pattern) gives the slot count, and sumFlags(pattern) gives the start
            // offset in slotPositions.
            int count = BattleScreen.getCountFor(pattern);
            // Slot positions come as x,y pairs in Focusable.slotPositions, starting at
            // sumFlags(pattern).
            spritePos = new int[count << 1];
            int offset = BattleScreen.sumFlags(pattern);
            for (int i = 0; i < count; i++) {
                spritePos[i << 1] = Focusable.slotPositions[offset + (i << 1)];
                spritePos[(i << 1) + 1] = Focusable.slotPositions[offset + (i << 1) + 1];
            }
            int slots = BattleScreen.getCountFor(slotPattern);
            // slotCount must be set before initCursors, which sizes cursorSprites from it.
            slotCount = slots;
            initCursors();
            boardState = new EntryTable();
            boardState.resetAll();
            cursor = -1;
            // Both the acting slot and the last target start unset.
            lastTarget = -1;
            tmpBox = new int[4];
            shadowBox = new int[4];
            tmpPos = new int[2];
            unitSprites = new Sprite[slots];
            // With no id list, every slot receives a random default id, and that array then serves
            // as the list.
            if (order == null) {
                randomEnemyIds = new int[slotCount];
                for (int i = 0; i < randomEnemyIds.length; i++) {
                    // With no enemy id list, each slot gets one of the six defaultEnemyIds values at random.
                    int pick = BattleScreen.randomInt(defaultEnemyIds.length);
                    randomEnemyIds[i] = defaultEnemyIds[pick];
                }
                order = randomEnemyIds;
            }
            int[] source = order;
            int[] unique = new int[order.length];
            for (int i = 0; i < unique.length; i++)
                unique[i] = -1;
            int found = 0;
            for (int i = 0; i < source.length; i++) {
                for (int j = 0; j <= found; j++) {
                    if (unique[j] != source[i]) {
                        unique[found] = source[i];
                        found++;
                        break;
                    }
                }
            }
            // distinctEnemyIds receives the first found entries of unique; the layout, digit and
            // animation arrays are sized from it.
            int[] distinct = new int[found];
            for (int i = 0; i < distinct.length; i++)
                distinct[i] = unique[i];
            distinctEnemyIds = distinct;
            digits = new int[distinctEnemyIds.length];
            animTable = new int[distinctEnemyIds.length][];
            for (int i = 0; i < digits.length; i++) {
                int enemyId = distinctEnemyIds[i];
                String text;
                char lastChar;
                int digit;
                // last character of the enemy id read as a base-36 digit
                if ((lastChar = (text = new StringBuffer().append("").append(enemyId).toString()).charAt(text.length() - 1)) >= 'a'
                        && lastChar <= 'Z') {
                    if (lastChar >= 'A')
                        digit = lastChar + 10 - 65;
                    else
                        digit = lastChar + 10 - 97;
                } else
                    digit = lastChar - 48;
                digits[i] = digit;
            }
            images = new Layout[distinctEnemyIds.length];
            for (int i = 0; i < distinctEnemyIds.length; i++) {
                // Enemy id 2100 shares cached image 4 (retained, or loaded when not cached), uses the
                // tileOrder table and is drawn flipped. Its shadow is never drawn.
                if (distinctEnemyIds[i] == 2100) {
                    images[i] = Game.gameData.getHeroLayout(4);
                    if (images[i] != null)
                        images[i].loadImages();
                    else {
                        Game.pathBuffer[5] = '4';
                        byte[] data = BattleScreen.loadResource(new String(Game.pathBuffer));
                        images[i] = new Layout();
                        images[i].load(data, 0);
                    }
                    animTable[i] = tileOrder;
                } else {
                    int resource;
                    // Ids whose first three digits are 200, 202 or 203 share resource 201, and 208
                    // maps to 207. For example id 2031 loads "/SC201".
                    if ((resource = firstThreeDigits(distinctEnemyIds[i])) == 200 || resource == 202 || resource == 203)
                        resource = 201;
                    switch (resource) {
                    case 208:
                        resource = 207;
                        break;
                    default:
                        break;
                    }
                    byte[] data = BattleScreen.loadResource(new StringBuffer().append("/SC").append(resource).toString());
                    if (resource == 208)
                        data = BattleScreen.identity(data);
                    images[i] = new Layout();
                    // The tint is turned off before each palette load, so the layout uses the
                    // palette variant from digits unchanged.
                    Layout.setTint(false, 0, 0, 0);
                    BattleScreen.loadPalette(images[i], data, digits[i]);
                    animTable[i] = modeSlots;
                }
            }
            slotEnemyIds = new int[slots];
            for (int i = 0; i < slots; i++) {
                slotEnemyIds[i] = order[i];
                int index = indexOfEnemyId(order[i]);
                // Each slot's sprite uses the image of its enemy id through indexOfEnemyId.
                unitSprites[i] = new Sprite(images[index], 0, 0);
                // Each slot starts on role 3 of its animation row.
                unitSprites[i].setAnimChecked(animTable[i][3]);
                if (distinctEnemyIds[i] == 2100)
                    unitSprites[i].resetDrawFlags(1);
            }
            // Sprites are placed at their home positions and added to the screen only after all of
            // them exist.
            for (int i = 0; i < slots; i++) {
                int index = i << 1;
                unitSprites[i].setPos(spritePos[index], spritePos[index + 1]);
                BattleScreen.addSprite(unitSprites[i]);
            }
            // Cells are built from the full id list, so enemyIds must hold at least slotCount
            // entries.
            initCells(order, digits);
            turnLevels = new short[slots];
            // One animator per slot, tied to that slot's sprite, so drawAnimators can hide icons
            // of defeated monsters.
            animators = new StatusEffects[slots];
            for (int i = 0; i < slots; i++)
                animators[i] = new StatusEffects(unitSprites[i]);
            deathSprites = new Sprite[slotCount];
            hints = new Sprite[slotCount];
            hintStages = new int[slotCount];
            hitCounts = new int[slotCount];
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The controller is created even if setup threw, and mode becomes 1 only now.
        controller = new Controller(this);
        mode = 1;
    }

    public final void setTurnLevel(int i, int value) {
        turnLevels[i] = (short) value;
    }

    public final int getTurnLevel(int i) {
        return turnLevels[i];
    }

    public final Sprite[] getSprites() {
        return unitSprites;
    }

    /**
     * Returns the first targeted slot, or lastTarget when no slot is targeted.
     */
    public final int firstActiveSlot() {
        // Scans slots in index order, so when several slots are targeted the lowest index wins.
        EntryTable state = boardState;
        for (int i = 0; i < slotCount; i++) {
            if (state.targeted[i]) {
                return i;
            }
        }
        return lastTarget;
    }

    /**
     * -1 only clears lastTarget and returns false. In mode 0 the target becomes the only targeted
     * slot. Out-of-range targets change nothing.
     */
    public final boolean setTarget(int target) {
        // -1 leaves every flag as it is; only the remembered target is cleared.
        if (target == -1) {
            lastTarget = target;
        } else if (target < slotCount) {
            if (mode == 0) {
                for (int i = 0; i < 3; i++) {
                    boardState.applied[i] = false;
                    boardState.targeted[i] = false;
                }
                boardState.targeted[target] = true;
            }
            lastTarget = target;
            // The target is always marked applied. On the enemy board other slots keep their
            // flags, so several targets can build up.
            boardState.applied[target] = true;
            return true;
        }
        return false;
    }

    public final int getCursor() {
        return cursor;
    }

    /**
     * Returns true only for an index below slotCount. -1 clears the cursor and returns false, and
     * any other value leaves it unchanged.
     */
    public final boolean setCursor(int value) {
        if (value == -1) {
            cursor = value;
        } else if (slotCount > value) {
            cursor = value;
            return true;
        }
        return false;
    }

    public final int getSlotCount() {
        return slotCount;
    }

    /**
     * Flags each living slot whose pending damage reaches its HP as knocked out and reports
     * whether any was. only checks a single slot, and -1 checks all. With killEnabled off it
     * returns false and flags nothing; HP 12 with damage 12 counts as a knockout.
     */
    private boolean checkKnockout(int only) {
        EntryTable state = boardState;
        if (!BattleScreen.killEnabled())
            return false;
        boolean knocked = false;
        int end = slotCount;
        int start = 0;
        if (only != -1) {
            start = only;
            end = only + 1;
        }
        for (int i = start; i < end; i++) {
            if (!isStopped(i)) {
                int damage = state.damage[i];
                int hp;
                if (mode == 0) {
                    hp = BattleScreen.getStat(i, 1);
                } else {
                    hp = cells[i].hp;
                }
                if (damage >= hp) {
                    state.knockedOut[i] = true;
                    knocked = true;
                }
            }
        }
        return knocked;
    }

    private void applyHits() {
        EntryTable state = boardState;
        for (int i = 0; i < slotCount; i++) {
            if (!isStopped(i) && !BattleScreen.isGone(unitSprites[i])) {
                int damage;
                if (state.healing[i])
                    damage = -state.heals[i];
                else
                    damage = state.damage[i];
                int hp = cells[i].hp;
                // Heals enter as negative damage. Damage that reaches HP sets 0 and knockedOut
                // only when killEnabled is set; otherwise it leaves 1 HP. damage and heals of
                // every processed slot are then zeroed, so a repeated call changes nothing.
                if (damage >= hp) {
                    if (BattleScreen.killEnabled()) {
                        cells[i].setHp(0);
                        state.knockedOut[i] = true;
                    } else {
                        cells[i].setHp(1);
                    }
                } else
                    cells[i].setHp(hp - damage);
                state.damage[i] = 0;
                state.heals[i] = 0;
            }
        }
    }

    public final Monster getCell(int i) {
        return cells[i];
    }

    public final int getCellMp(int i) {
        return cells[i].mp;
    }

    public final int getCellElement(int i) {
        return cells[i].template.element & 0xff;
    }

    public final int getCellLevel(int i) {
        return cells[i].getLevel();
    }

    /**
     * Moves to the next group that has a living slot, wrapping to group 0. From group 1 with both
     * groups alive it returns 0; when nothing is alive it returns i + 1, and callers wrap that
     * value.
     */
    private int nextLiveGroup(int i) {
        i++;
        for (int group = i; group < 2; group++)
            if (hasGroupAlive(group))
                return group;
        for (int group = 0; group <= i; group++)
            if (hasGroupAlive(group))
                return group;
        return i;
    }

    /**
     * Moves to the previous group that has a living slot, searching downward first and then from
     * group 1. When nothing is found it returns i - 1, which callers wrap.
     */
    private int prevLiveGroup(int i) {
        i--;
        for (int group = i; group >= 0; group--)
            if (hasGroupAlive(group))
                return group;
        for (int group = 1; group >= i; group--)
            if (hasGroupAlive(group))
                return group;
        return i;
    }

    /**
     * Returns the next living slot after i, wrapping to slot 0. With three slots, starting at 2,
     * slot 0 down and slot 1 alive, it returns 1.
     */
    private int nextAlive(int i) {
        i++;
        for (int slot = i; slot < slotCount; slot++)
            if (!isStopped(slot))
                return slot;
        for (int slot = 0; slot <= i; slot++)
            if (!isStopped(slot))
                return slot;
        return i;
    }

    /**
     * Returns the previous living slot before i, wrapping to the last slot. When nothing is found
     * the moved index is returned and the caller wraps it.
     */
    private int prevAlive(int i) {
        i--;
        for (int slot = i; slot >= 0; slot--)
            if (!isStopped(slot))
                return slot;
        for (int slot = slotCount - 1; slot >= i; slot--)
            if (!isStopped(slot))
                return slot;
        return i;
    }

    /**
     * Targets the first living monster, in the same sequence as selectSlot: focus, select,
     * setTarget, selectTargets, then clearing the selection.
     */
    public final void selectFirst() {
        for (int i = 0; i < slotCount; i++)
            if (!isStopped(i)) {
                setFocus(i);
                select(i);
                setTarget(i);
                selectTargets();
                clearSelection();
                return;
            }
    }

    /**
     * Targets slot i directly, living or not. selectTargets still targets only living slots.
     */
    public final void selectSlot(int i) {
        setFocus(i);
        select(i);
        setTarget(i);
        selectTargets();
        clearSelection();
    }

    /**
     * Advances a sprite and loops its current animation. A removed sprite is only marked dirty so
     * that its old area is repainted.
     */
    private static void refreshSprite(Sprite sprite) {
        int anim = sprite.getAnimNo();
        if (BattleScreen.isGone(sprite)) {
            BattleScreen.markDirty(sprite.computeBounds());
            return;
        }
        BattleScreen.markDirty(sprite.computeBounds());
        BattleScreen.animate(sprite);
        if (sprite.isAnimFinished())
            sprite.setAnimChecked(anim);
    }

    /**
     * True once the board is past states 0 and 1.
     */
    public final boolean hasAdvanced() {
        if (1 < getState())
            return true;
        return false;
    }

    /**
     * Enemy idle pass: each sprite on its resting animation switches to role 1 when hp is under a
     * quarter of maxHp. With maxHp 80 that means hp under 20. A finished animation falls back to
     * the resting one.
     */
    private void animateIdle(int skip) {
        for (int i = 0; i < unitSprites.length; i++) {
            int anim = unitSprites[i].getAnimNo();
            int next = animTable[i][0];
            if (i != -1) {
                if (BattleScreen.isGone(unitSprites[i])) {
                    BattleScreen.markDirty(unitSprites[i].computeBounds());
                } else {
                    if ((anim == animTable[i][0] || anim == animTable[i][1]) && cells[i].hp < cells[i].maxHp / 4)
                        next = animTable[i][1];
                    if (unitSprites[i].isAnimFinished() || anim == animTable[i][0])
                        unitSprites[i].setAnimChecked(next);
                    BattleScreen.animate(unitSprites[i]);
                }
            }
        }
    }

    private void updateArena() {
        for (int i = 0; i < slotCount; i++) {
            // Each sprite's dirty area is widened 10 pixels left and 48 pixels down so that the
            // name label and HP bar below it are repainted too.
            tmpBox = unitSprites[i].computeBounds();
            tmpBox[0] -= 10;
            tmpBox[3] += 48;
            BattleScreen.markDirty(tmpBox);
        }
        int state = getState();
        try {
            if (state > 0) {
                Layout shadow;
                // Shadow areas are marked dirty only for living, visible monsters, each through
                // the frame rectangle of the shadow image.
                if ((shadow = EffectPool.shadowImage()) != null)
                    for (int i = 0; i < slotCount; i++) {
                        Sprite sprite;
                        if ((sprite = unitSprites[i]) != null && !isStopped(i) && !BattleScreen.isGone(sprite)) {
                            BattleScreen.loadFrameRect(shadow, 2, shadowBox);
                            BattleScreen.markDirty(shadowBox);
                        }
                    }
                updateAnimators();
            }
            switch (state) {
            // State 0 moves to 1 and falls through to the idle animation on the same frame.
            case 0:
                setState(1);
            case 3:
            case 4:
            case 6:
            case 24:
            case 25:
                animateIdle(-1);
                break;
            case 1: {
                animateIdle(-1);
                showNames = true;
                // Opening state: names show until every sprite rests on role 0, then state 3 hides
                // them.
                for (int i = 0; i < unitSprites.length; i++)
                    if (unitSprites[i].isAnimFinished() && unitSprites[i].getAnimNo() != animTable[i][0])
                        unitSprites[i].setAnimForce(animTable[i][0]);
                int settled = 1;
                for (int i = 0; i < unitSprites.length; i++)
                    if (unitSprites[i].getAnimNo() != animTable[i][0])
                        settled = 0;
                if (settled != 0) {
                    setState(3);
                    showNames = false;
                }
                break;
            }
            case 2:
                animateIdle(-1);
                setState(3);
                break;
            case 7: {
                int actor;
                if ((actor = cursor) >= 0) {
                    // hitFrameReached resets before state 8 waits for the hit frame.
                    hitFrameReached = false;
                    // The monster picks its action first. Kinds 0 and 4 play the attack animation
                    // (role 8), and other kinds play role 7.
                    formations[actor].chooseSlot();
                    if (formations[actor].current().getKind() != 0) {
                        if (formations[actor].current().getKind() != 4)
                            unitSprites[actor].setAnimForce(animTable[actor][7]);
                        else
                            unitSprites[actor].setAnimForce(animTable[actor][8]);
                    } else {
                        unitSprites[actor].setAnimForce(animTable[actor][8]);
                    }
                    TextRenderer message = BattleScreen.topBanner;
                    Header action = formations[actor].current();
                    message.visible = true;
                    // The banner shows the action's label. An element icon is added when the
                    // element is not 5: for kind 4 it is the acting monster's own element, and for
                    // others the action's element.
                    message.text = action.label;
                    TextRenderer.mode = 0;
                    if (action.getKind() == 4) {
                        Board enemies = BattleScreen.getEnemyBoard();
                        int enemyCursor = enemies.cursor;
                        int element;
                        if ((element = enemies.cells[enemyCursor].getElement()) != 5) {
                            TextRenderer.mode = 1;
                            message.iconId = Constants.elementIcons[element] + 37;
                            message.itemId = element;
                        }
                    } else if (action.getElement() != 5) {
                        TextRenderer.mode = 1;
                        message.iconId = Constants.elementIcons[action.getElement()] + 37;
                        message.itemId = action.getElement();
                    }
                    setState(8);
                }
                break;
            }
            case 8: {
                animateIdle(-1);
                int actor = cursor;
                int frame = unitSprites[actor].getFrameNo();
                // The enemy hit frame is looked up in animation 9 of images[actor].
                if (!hitFrameReached)
                    hitFrameReached = BattleScreen.hasGlyph(images[actor], 9, frame);
                if (!hitFrameReached && !unitSprites[actor].isAnimFinished())
                    break;
                Header action = formations[actor].current();
                // The action's MP cost is deducted when the hit frame is reached, before any
                // target is marked.
                cells[actor].setMp(cells[actor].mp - action.getCost());
                // A marked actor (status 7) ignores its chosen target and uses
                // BattleScreen.pickRandomMember on the side that targetSide names.
                if (isMarked(actor)) {
                    int target = BattleScreen.pickRandomMember();
                    if (BattleScreen.targetSide() == 0) {
                        BattleScreen.getPartyBoard().boardState.targeted[target] = true;
                        setState(31);
                        break;
                    }
                    boardState.targeted[target] = true;
                    setState(32);
                    break;
                }
                // Target types 0, 4, 7, 8 and 10 mark targets on the party table and continue in
                // state 31. Every other type marks this board's own table and continues in state
                // 32.
                if (action.getTargetType() != 0 && action.getTargetType() != 4 && action.getTargetType() != 7 && action.getTargetType() != 8 && action.getTargetType() != 10) {
                    formations[actor].markTargets(boardState);
                    setState(32);
                    break;
                }
                EntryTable partyState = BattleScreen.getPartyBoard().boardState;
                formations[actor].markTargets(partyState);
                setState(31);
                break;
            }
            case 11: {
                animateIdle(-1);
                Board party = BattleScreen.getPartyBoard();
                EntryTable partyState = party.boardState;
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                Header action = formations[actor].current();
                BattleEffect[] records = party.effects;
                NumberPopup[] popups = party.slotPopups;
                int running = 0;
                // Waits for the party's effect records whose kind is not 0. Then popups and hit
                // reactions start on the party board once.
                for (int i = 0; i < records.length; i++)
                    if (records[i] != null && records[i].getKind() != 0 && !records[i].isDone())
                        running = 1;
                if (running == 0) {
                    if (popups == null) {
                        party.startPopups(sprite, 6, true);
                        party.startHitReactions();
                    }
                    if (!partyState.effectsRunning && !partyState.popupsRunning) {
                        clearSelection();
                        int effect = action.getEffect();
                        party.clearEffects();
                        // Ailment and stat effects 1..18 go on to the secondary effect phase in
                        // state 34; others end the turn in state 2.
                        if (effect >= 1 && effect <= 18) {
                            setState(34);
                            break;
                        }
                        setState(2);
                    }
                }
                break;
            }
            case 18: {
                animateIdle(-1);
                EntryTable ownState = boardState;
                Sprite focused = BattleScreen.focusedSprite();
                for (int i = 0; i < unitSprites.length; i++) {
                    if (ownState.targeted[i]) {
                        // A missed monster plays its dodge animation (role 4) and gets popup 271
                        // at the focused sprite. The popup array is rebuilt for each missed slot.
                        if (ownState.missed[i]) {
                            unitSprites[i].setAnimChecked(animTable[i][4]);
                            slotPopups = new NumberPopup[slotCount];
                            slotPopups[i] = new NumberPopup(271, focused.getPosX(), focused.getPosY());
                        } else {
                            // startEffects is called inside the loop, once per hit slot, and each
                            // call builds a fresh record array for every targeted slot.
                            startEffects(focused, 7, -1);
                            launchEffects();
                            if (BattleScreen.actionType() == 0) {
                                if (ownState.critical[i])
                                    unitSprites[i].setAnimChecked(animTable[i][6]);
                                else
                                    unitSprites[i].setAnimChecked(animTable[i][5]);
                                // Only plain attacks count toward the hint stages.
                                hitCounts[i]++;
                            }
                        }
                    }
                }
                setState(19);
                break;
            }
            case 19: {
                animateIdle(-1);
                int hurting = 0;
                for (int i = 0; i < unitSprites.length; i++) {
                    int anim = unitSprites[i].getAnimNo();
                    // Any monster still playing a hurt, critical or dodge animation keeps the
                    // state waiting, and each one returns to rest when it finishes.
                    if (animTable[i][5] == anim || animTable[i][6] == anim || animTable[i][4] == anim) {
                        hurting = 1;
                        if (unitSprites[i].isAnimFinished())
                            unitSprites[i].setAnimChecked(animTable[i][0]);
                    }
                    int amount = boardState.damage[i];
                    if (boardState.healing[i])
                        amount = boardState.heals[i];
                    if (progress[i] != -1 && amount != 0 && slotPopups != null && slotPopups[i] != null) {
                        // The bar grows by the amount divided by (popup length - 8) per frame,
                        // using heals for healing slots, and is capped at that amount.
                        progress[i] += amount / (slotPopups[i].animator.getAnimLength() - 8);
                        if (progress[i] > amount)
                            progress[i] = amount;
                    }
                }
                EntryTable ownState = boardState;
                if (hurting == 0 && !ownState.effectsRunning && !ownState.popupsRunning) {
                    int side = BattleScreen.currentSide();
                    int actionType = BattleScreen.actionType();
                    clearEffects();
                    progress = null;
                    // checkKnockout must run before applyHits, which zeroes the pending damage it
                    // compares against HP.
                    if (!checkKnockout(-1)) {
                        applyHits();
                        if (side == 0 && actionType == 0) {
                            setState(2);
                            break;
                        }
                        // A party member's plain attack ends in state 2; other actions clear the
                        // shared selections in state 20 first.
                        setState(20);
                        break;
                    }
                    applyHits();
                    setState(21);
                }
                break;
            }
            case 20: {
                animateIdle(-1);
                BaseScreen menu = BattleScreen.getTurnOrder();
                BaseScreen info = BattleScreen.getCommandPanel();
                BaseScreen party = BattleScreen.getPartyBoard();
                menu.clearSelection();
                info.clearSelection();
                party.clearSelection();
                party.clearFocus();
                clearSelection();
                setState(2);
                break;
            }
            case 21: {
                animateIdle(-1);
                Board party = BattleScreen.getPartyBoard();
                EntryTable partyState = party.boardState;
                EntryTable ownState = boardState;
                fadeHeights = new int[slotCount];
                for (int i = 0; i < slotCount; i++) {
                    if (!BattleScreen.isGone(unitSprites[i]) && ownState.knockedOut[i]) {
                        // Rewards are read as unsigned 16-bit values and added to the party table.
                        // The defeat is recorded by the monster's index.
                        int exp = cells[i].template.exp & 0xffff;
                        partyState.earnedExp += exp;
                        int gold = cells[i].template.gold & 0xffff;
                        partyState.earnedGold += gold;
                        BattleScreen.rollEncounterItem(i);
                        int deathAnim = BattleScreen.deathAnimation(i);
                        Sprite sprite = unitSprites[i];
                        fadeHeights[i] = BattleScreen.spriteHeight(sprite);
                        // Draw flag 0x8000 hides the monster's icons in drawAnimators while paint
                        // draws its fading copy.
                        sprite.addDrawFlags(32768);
                        Game.gameData.recordDefeat(cells[i].index);
                        if (!BattleScreen.lowDetail()) {
                            if (deathImage == null) {
                                byte[] data = BattleScreen.instance.getRecord(14);
                                deathImage = new Layout();
                                deathImage.load(data, 0);
                            }
                            int x = sprite.getPosX();
                            int y = sprite.getPosY();
                            deathSprites[i] = new Sprite(deathImage, x, y);
                            deathSprites[i].setAnimChecked(deathAnim);
                        }
                    }
                }
                Game.playSound(2, false);
                setState(30);
                break;
            }
            case 22: {
                animateIdle(-1);
                Board enemies = BattleScreen.getEnemyBoard();
                EntryTable enemyState = enemies.boardState;
                // Living monsters targeted on the enemy table play their dodge animation (role 4)
                // and then wait in state 19.
                for (int i = 0; i < slotCount; i++)
                    if (!isStopped(i) && enemyState.targeted[i])
                        unitSprites[i].setAnimChecked(animTable[i][4]);
                setState(19);
                break;
            }
            case 23:
                // Sprites playing animation 4 advance until done and then rest; removed sprites
                // are only marked dirty.
                for (int i = 0; i < unitSprites.length; i++) {
                    if (BattleScreen.isGone(unitSprites[i])) {
                        BattleScreen.markDirty(unitSprites[i].computeBounds());
                    } else if (4 == unitSprites[i].getAnimNo()) {
                        BattleScreen.animate(unitSprites[i]);
                        if (unitSprites[i].isAnimFinished())
                            unitSprites[i].setAnimChecked(animTable[i][0]);
                    }
                }
                setState(2);
                break;
            case 26:
                animateIdle(-1);
                // After the status step, actionCancelled skips the action (back to idle) and is cleared.
                // Otherwise the monster chooses an action in state 7.
                if (tick()) {
                    if (actionCancelled) {
                        setState(2);
                        actionCancelled = false;
                        break;
                    }
                    setState(7);
                }
                break;
            case 30: {
                animateIdle(-1);
                int fading = 0;
                for (int i = 0; i < slotCount; i++) {
                    if (fadeHeights[i] > 0) {
                        BattleScreen.markDirty(unitSprites[i].computeBounds());
                        // The height is measured with flag 0x8000 removed and the flag is put back
                        // at once. Each frame removes an eighth, so a 64-pixel sprite fades in
                        // eight frames.
                        unitSprites[i].removeDrawFlags(32768);
                        int height = BattleScreen.spriteHeight(unitSprites[i]);
                        unitSprites[i].addDrawFlags(32768);
                        fadeHeights[i] -= height / 8;
                        fading = 1;
                    }
                }
                for (int i = 0; i < slotCount; i++) {
                    if (deathSprites[i] != null) {
                        BattleScreen.markDirty(deathSprites[i].computeBounds());
                        deathSprites[i].advanceFrame();
                        if (!deathSprites[i].isAnimFinished())
                            fading = 1;
                    }
                }
                // The fade ends once every fade height is 0 or below and every defeat sprite has
                // finished.
                if (fading == 0) {
                    int side = BattleScreen.currentSide();
                    int actionType = BattleScreen.actionType();
                    fadeHeights = null;
                    if (side == 0 && actionType == 0) {
                        setState(2);
                        break;
                    }
                    setState(20);
                }
                break;
            }
            case 31: {
                animateIdle(-1);
                int actor = cursor;
                Board party = BattleScreen.getPartyBoard();
                EntryTable partyState = party.boardState;
                Header action = formations[actor].current();
                int target = -1;
                for (int i = 0; i < 3; i++) {
                    // For an attack (kind 4) each targeted member gets a hit roll from the
                    // monster's level, the member's stat 9 and the member's evasion.
                    if (isActiveSlot(i) && partyState.targeted[i] && action.getKind() == 4 && partyState.targeted[i]) {
                        target = i;
                        int accuracy = BattleScreen.getStat(i, 9);
                        int level = cells[actor].getLevel();
                        int evasion = BattleScreen.evasionOf(i);
                        // While cheatUsed is set, enemy attacks on the party never miss.
                        if (BattleScreen.cheatUsed) {
                            partyState.missed[i] = false;
                        } else {
                            partyState.missed[i] = BattleScreen.rollHit(level, accuracy, evasion);
                        }
                    }
                }
                // A miss sends the party board to its dodge states (52..55) and ends this
                // monster's turn.
                if (action.getKind() == 4 && target != -1 && partyState.missed[target]) {
                    clearSelection();
                    setState(2);
                    party.setState(52);
                    break;
                }
                Sprite sprite = unitSprites[actor];
                int animation = BattleScreen.effectAnimation(action.getAnimation());
                party.planOutcomes();
                party.startEffects(sprite, animation, -1);
                party.launchEffects();
                // The party board's state 21 zeroes missed damage and then waits in 22 to commit
                // the planned damage.
                party.setState(21);
                int effect = action.getEffect();
                int rate = action.getRate();
                if (effect > 0) {
                    for (int i = 0; i < 3; i++) {
                        // Each visible target rolls separately. A rate above the roll inflicts the
                        // ailment, stored as 4 for applyAilments.
                        if (party.boardState.targeted[i] && rate > BattleScreen.randomInt(100)) {
                            switch (effect) {
                            case 1:
                                party.boardState.poison[i] = 4;
                                break;
                            case 2:
                                party.boardState.paralysis[i] = 4;
                                break;
                            case 3:
                                party.boardState.sleep[i] = 4;
                                break;
                            case 4:
                                party.boardState.silence[i] = 4;
                                break;
                            case 5:
                                party.boardState.confusion[i] = 4;
                                break;
                            case 6:
                                party.boardState.blindness[i] = 4;
                                break;
                            case 7:
                                party.boardState.curse[i] = 4;
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
                // State 11 waits for the party's effects and popups to finish.
                setState(11);
                break;
            }
            case 32: {
                animateIdle(-1);
                int actor = cursor;
                Header action = formations[actor].current();
                int target = -1;
                for (int i = 0; i < slotCount; i++) {
                    // An attack on another monster rolls its hit from the attacker's level, the
                    // target's level and the target's evasion multiplier.
                    if (boardState.targeted[i] && action.getKind() == 4 && boardState.targeted[i]) {
                        target = i;
                        int targetLevel = cells[i].getLevel();
                        int actorLevel = cells[actor].getLevel();
                        int evasion = cells[i].statMultipliers[5];
                        boardState.missed[i] = BattleScreen.rollHit(actorLevel, targetLevel, evasion);
                    }
                }
                if (action.getKind() == 4 && target != -1 && boardState.missed[target]) {
                    clearSelection();
                    setState(2);
                    break;
                }
                Sprite sprite = unitSprites[actor];
                int animation = BattleScreen.effectAnimation(action.getAnimation());
                startEffects(sprite, animation, -1);
                launchEffects();
                // Bars start once the targets are marked, so state 33 can count them up while
                // effects play.
                initProgress();
                setState(33);
                break;
            }
            case 33: {
                animateIdle(-1);
                int actor = cursor;
                Sprite sprite = unitSprites[actor];
                BattleEffect[] records = effects;
                NumberPopup[] popups = slotPopups;
                Header action = formations[actor].current();
                for (int i = 0; i < unitSprites.length; i++) {
                    int amount = boardState.damage[i];
                    if (boardState.healing[i])
                        amount = boardState.heals[i];
                    if (progress[i] != -1 && amount != 0 && slotPopups != null && slotPopups[i] != null) {
                        progress[i] += amount / (slotPopups[i].animator.getAnimLength() - 8);
                        if (progress[i] > amount)
                            progress[i] = amount;
                    }
                }
                int running = 0;
                for (int i = 0; i < records.length; i++)
                    if (records[i] != null && records[i].getKind() != 0 && !records[i].isDone())
                        running = 1;
                if (running == 0) {
                    if (popups == null) {
                        planOutcomes();
                        startPopups(sprite, 6, false);
                        // Kinds 2 and 3 (heal and no amount) play no hit reaction.
                        if (action.getKind() != 2 && action.getKind() != 3)
                            startHitReactions();
                    }
                    if (!boardState.effectsRunning && !boardState.popupsRunning) {
                        clearSelection();
                        clearEffects();
                        progress = null;
                        if (!checkKnockout(-1)) {
                            applyHits();
                            int effect;
                            // Only stat effects 8..18 reach the secondary phase here; ailments on
                            // monsters end the turn.
                            if ((effect = action.getEffect()) >= 8 && effect <= 18) {
                                setState(34);
                                break;
                            }
                            clearEffects();
                            setState(2);
                            break;
                        }
                        applyHits();
                        setState(21);
                    }
                }
                break;
            }
            case 34: {
                animateIdle(-1);
                int enemy = BattleScreen.actingMember();
                Header action;
                int targetType = (action = formations[enemy].current()).getTargetType();
                int effect = action.getEffect();
                Board party = BattleScreen.getPartyBoard();
                EntryTable targetState;
                // Target types 0 and 4 apply the secondary effect to the party; every other type
                // applies it to this board.
                if (targetType != 0 && targetType != 4) {
                    targetState = boardState;
                } else {
                    targetState = party.boardState;
                }
                // Type 7 targets the acting monster itself, and types 8 and 10 target every living
                // monster.
                if (targetType == 7)
                    targetState.targeted[enemy] = true;
                else if (targetType == 8 || targetType == 10)
                    for (int i = 0; i < slotCount; i++)
                        if (!isStopped(i))
                            targetState.targeted[i] = true;
                int popupId = 0;
                switch (effect) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    popupId = 264 + (effect - 1);
                    break;
                case 8:
                case 13:
                    popupId = 98;
                    break;
                case 9:
                case 14:
                    popupId = 92;
                    break;
                case 10:
                case 15:
                    popupId = 100;
                    break;
                case 11:
                case 16:
                    popupId = 261;
                    break;
                case 12:
                case 17:
                    popupId = 95;
                    break;
                case 18:
                    popupId = 262;
                    break;
                default:
                    break;
                }
                int variant;
                if (effect >= 8 && effect <= 12)
                    variant = 0;
                else if (effect >= 13 && effect <= 18)
                    variant = 1;
                else if (effect >= 1 && effect <= 7)
                    variant = 3;
                else
                    variant = -1;
                if (targetType != 0 && targetType != 4) {
                    // On its own side a monster always applies raiseStats, whatever the variant.
                    raiseStats();
                    startEffects(unitSprites[enemy], 9, variant);
                    slotPopups = new NumberPopup[4];
                    for (int i = 0; i < slotCount; i++) {
                        if (targetState.targeted[i])
                            slotPopups[i] = new NumberPopup(popupId, effects[i]);
                        else if (targetState.missed[i])
                            slotPopups[i] = new NumberPopup(271, unitSprites[i].getPosX(), unitSprites[i].getPosY());
                    }
                    launchEffects();
                } else {
                    // On the party side, stat lowering or ailments run before popups are chosen,
                    // and both play sound 12.
                    if (variant == 0) {
                        Game.playSound(12, false);
                        party.lowerStats();
                    } else if (variant == 3) {
                        Game.playSound(12, false);
                        party.applyAilments();
                    }
                    party.startEffects(unitSprites[enemy], 9, variant);
                    BattleEffect[] records = party.effects;
                    NumberPopup[] popups = new NumberPopup[3];
                    // Missed popups on the party side are placed at the sprites returned by
                    // BattleScreen.getEnemySprites.
                    Sprite[] members = BattleScreen.getEnemySprites();
                    for (int i = 0; i < 3; i++) {
                        if (targetState.targeted[i])
                            popups[i] = new NumberPopup(popupId, records[i]);
                        else if (targetState.missed[i])
                            popups[i] = new NumberPopup(271, members[i].getPosX(), members[i].getPosY());
                    }
                    party.slotPopups = popups;
                    party.launchEffects();
                }
                setState(35);
                break;
            }
            case 35: {
                animateIdle(-1);
                int enemy = BattleScreen.actingMember();
                int targetType = formations[enemy].current().getTargetType();
                Board party = BattleScreen.getPartyBoard();
                EntryTable targetState;
                if (targetType != 0 && targetType != 4) {
                    targetState = boardState;
                } else {
                    targetState = party.boardState;
                }
                // Waits for the receiving board's effects and popups, then clears them and the
                // shared selections and ends the turn in state 2.
                if (!targetState.effectsRunning && !targetState.popupsRunning) {
                    BaseScreen menu = BattleScreen.getTurnOrder();
                    BaseScreen info = BattleScreen.getCommandPanel();
                    if (targetType != 0 && targetType != 4)
                        clearEffects();
                    else
                        party.clearEffects();
                    menu.clearSelection();
                    info.clearSelection();
                    clearSelection();
                    setState(2);
                }
                break;
            }
            default:
                break;
            }
            // Enemy copy of the per-frame recomputation of the running flags from effects and
            // slotPopups.
            if (effects != null) {
                boardState.effectsRunning = false;
                for (int i = 0; i < effects.length; i++)
                    if (effects[i] != null && !effects[i].isFinished())
                        boardState.effectsRunning = true;
            }
            if (slotPopups != null) {
                boardState.popupsRunning = false;
                for (int i = 0; i < slotPopups.length; i++)
                    if (slotPopups[i] != null && !slotPopups[i].isDone())
                        boardState.popupsRunning = true;
            }
            if (!BattleScreen.lowDetail())
                for (int i = 0; i < slotCount; i++) {
                    if (hints[i] != null && !hints[i].isAnimFinished()) {
                        BattleScreen.markDirty(hints[i].computeBounds());
                        hints[i].advanceFrame();
                    }
                    // Unlike the party board, a down monster's hint stage and hit count are kept.
                    if (isStopped(i) && hintStages[i] >= 1) {
                        hints[i].setAnimChecked(14);
                    } else {
                        // The percentage counts pending damage as already taken: hp 30, damage 6
                        // and maxHp 60 give 40.
                        int percent = (cells[i].hp - boardState.damage[i]) * 100 / cells[i].maxHp;
                        switch (hintStages[i]) {
                        case 0:
                            if (hitCounts[i] >= 2) {
                                hints[i] = new Sprite(EffectPool.image(0), unitSprites[i].getPosX(), unitSprites[i].getPosY());
                                hints[i].setAnimChecked(10);
                                hitCounts[i] = 0;
                                hintStages[i] = 1;
                            }
                            break;
                        case 1:
                            if (hitCounts[i] >= 2 && percent <= 60) {
                                hints[i].setAnimChecked(11);
                                hitCounts[i] = 0;
                                hintStages[i]++;
                            }
                            break;
                        case 2:
                            if (hitCounts[i] >= 2 && percent <= 40) {
                                hints[i].setAnimChecked(12);
                                hitCounts[i] = 0;
                                hintStages[i]++;
                            }
                            break;
                        case 3:
                            if (hitCounts[i] >= 2 && percent <= 20) {
                                hints[i].setAnimChecked(13);
                                hitCounts[i] = 0;
                                hintStages[i]++;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Returns 0 when the enemy id is not listed, so such a slot uses the first image.
     */
    private int indexOfEnemyId(int enemyId) {
        for (int i = 0; i < distinctEnemyIds.length; i++)
            if (enemyId == distinctEnemyIds[i])
                return i;
        return 0;
    }

    /**
     * Draws a two-layer HP bar for each slot with an active progress value. A heal shows the
     * target HP behind the amount healed so far. Damage shows the amount taken so far behind the
     * final HP: with hp 80, damage 30 and progress 10 the bars end at 70 and 50.
     */
    private void drawProgress(Graphics graphics) {
        for (int i = 0; i < progress.length; i++) {
            if (progress[i] != -1) {
                unitSprites[i].copyPosTo(tmpPos);
                String name = new String(cells[i].template.name);
                tmpPos[1] = tmpPos[1];
                BattleScreen.textWidth(name);
                tmpBox[0] = tmpPos[0] - 16 + 13;
                tmpBox[1] = tmpPos[1];
                tmpBox[2] = tmpBox[0] - 2;
                tmpBox[3] = tmpBox[1] + BattleScreen.lineHeight();
                BattleScreen.markDirty(tmpBox);
                BattleScreen.getFontData().drawFrame(95, tmpBox[0], tmpPos[1] + 12, 0);
                if (boardState.healing[i]) {
                    BattleScreen.drawBar(graphics, tmpBox[0], tmpPos[1] + 12, 45, cells[i].hp + boardState.heals[i], cells[i].maxHp, 16711680);
                    BattleScreen.drawBar(graphics, tmpBox[0], tmpPos[1] + 12, 45, cells[i].hp + progress[i], cells[i].maxHp, 2206520);
                } else {
                    BattleScreen.drawBar(graphics, tmpBox[0], tmpPos[1] + 12, 45, cells[i].hp - progress[i], cells[i].maxHp, 16711680);
                    // Damage that is not marked applied leaves the front bar at the current hp.
                    if (boardState.applied[i]) {
                        BattleScreen.drawBar(graphics, tmpBox[0], tmpPos[1] + 12, 45, cells[i].hp - boardState.damage[i], cells[i].maxHp, 2206520);
                    } else {
                        BattleScreen.drawBar(graphics, tmpBox[0], tmpPos[1] + 12, 45, cells[i].hp, cells[i].maxHp, 2206520);
                    }
                }
            }
        }
    }

    /**
     * Sets the enemy cursor position directly. In group mode a living front slot selects group 0
     * while group 0 is alive, otherwise group 1 is chosen when alive. Elsewhere only a living slot
     * is accepted, and a down slot leaves targetIndex unchanged.
     */
    public final void setTargetIndex(int target) {
        int actionType = BattleScreen.actionType();
        EntryTable state = boardState;
        if (1 == actionType && 3 == state.actionKind) {
            int inFront = 0;
            if (Focusable.slotOffsets[slotPattern][target] == 0 && !isStopped(target))
                inFront = 1;
            if (inFront != 0 && hasGroupAlive(0)) {
                targetIndex = 0;
                return;
            }
            if (hasGroupAlive(1)) {
                targetIndex = 1;
                return;
            }
        } else if (!isStopped(target))
            targetIndex = target;
    }

    /**
     * Any value other than 0 switches the touch cursor image from 4 to 29.
     */
    public final void setTier(int tier) {
        this.tier = tier;
    }

    public final int getTier() {
        return tier;
    }
}
