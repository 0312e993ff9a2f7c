import javax.microedition.lcdui.Graphics;

/**
 * A turn-order screen run by phases. Phase 0 moves straight to 1, phase 1 picks the next actor,
 * and phase 2 waits for the two boards and the command panel before returning to 1.
 */
public class BaseScreen implements Focusable {
    public boolean dirty = false;
    public Controller controller;
    private int phase;
    private int focus;
    private int minCost = 999;
    private int selected;
    private int[] order;
    private int[] levels;
    private int turns;
    private boolean confirmed;
    private int side;
    private int target;
    private int pendingCount = 0;
    private Layout[] portraits;

    /**
     * Only this constructor starts turns at 1 and marks side and target as unset with -1. The
     * no-argument form leaves all three at 0.
     */
    BaseScreen(int n) {
        this.selected = -1;
        this.side = -1;
        this.target = -1;
        this.turns = 1;
    }

    BaseScreen() {
        this.selected = -1;
    }

    public final void clearFocus() {
        this.selected = -1;
        this.focus = 0;
    }

    public final boolean hasSelection() {
        return this.selected != -1;
    }

    public final int getSelection() {
        return this.selected;
    }

    public final void selectSlotIndex(int n) {
        this.selected = n;
    }

    public final void clearSelection() {
        this.selected = -1;
        this.focus = 0;
        this.confirmed = false;
    }

    /**
     * Unlike clearSelection, this leaves confirmed true, so a cancel still counts as a decision, just
     * with no selection.
     */
    public final void cancel() {
        this.selected = -1;
        this.confirmed = true;
    }

    /**
     * Commits the current focus as the selection.
     */
    public final void select() {
        this.selected = this.focus;
        this.confirmed = true;
    }

    /**
     * Commits n as the selection, for callers that pick a slot other than the focus.
     */
    public final void select(int n) {
        this.selected = n;
        this.confirmed = true;
    }

    public final int getFocus() {
        return this.focus;
    }

    /**
     * Input is dropped while Controller.pendingActionFrames is non-zero, so the focus cannot change
     * during that delay.
     */
    public final void setFocus(int n) {
        if (Controller.pendingActionFrames == 0) {
            this.focus = n;
        }
    }

    public final boolean isConfirmed() {
        return this.confirmed;
    }

    public final void setState(int n) {
        this.dirty = true;
        this.phase = n;
    }

    public final int getState() {
        return this.phase;
    }

    public final void advance() {
        ++this.phase;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    /**
     * Rolls the starting turn levels. minCost starts at 999 and is never reset, so it can only
     * fall across calls. Each level is rolled from the distance above the lowest value seen so
     * far.
     */
    public final void arrange() {
        int partyTotal = 0;
        int enemyTotal = 0;
        int partyBase = 100;
        int enemyBase = 100;
        final Board enemies = BattleScreen.getEnemyBoard();
        for (int j = 0; j < 3; ++j) {
            int speed;
            if ((speed = BattleScreen.getStat(j, 9)) < this.minCost) {
                this.minCost = speed;
            }
            partyTotal += speed;
        }
        for (int k = 0; k < enemies.getSlotCount(); ++k) {
            int level;
            if ((level = enemies.getCellLevel(k)) < this.minCost) {
                this.minCost = level;
            }
            enemyTotal += level;
        }
        // enemyWindow and partyWindow are percent windows on one roll. A roll below enemyWindow
        // sets the enemy base to 0 instead of 100, and a roll in the next partyWindow does the
        // same for the party base. With the defaults 10 and 5, a roll of 7 drops the enemy base
        // and a roll of 12 drops the party base.
        int enemyWindow = 10;
        int partyWindow = 5;
        final int difference = partyTotal - enemyTotal;
        // If the party total beats the enemy total by more than 31, the first window doubles to
        // 20. If it trails by more than 21, the second window grows to 15.
        if (difference > 31) {
            enemyWindow = 20;
            partyWindow = 5;
        } else if (difference < -21) {
            enemyWindow = 10;
            partyWindow = 15;
        }
        int rolled = BattleScreen.randomBelow(100);
        // In a preset battle the roll is forced to 100, which is outside every window, so both sides
        // keep a base of 100 and no banner shows.
        if (BattleScreen.isPresetBattle()) {
            rolled = 100;
        }
        final int roll = rolled;
        if (roll < enemyWindow) {
            enemyBase = 0;
            BattleScreen.topBanner.showText(234);
        } else if (roll < enemyWindow + partyWindow) {
            partyBase = 0;
            BattleScreen.topBanner.showText(235);
        }
        for (int l = 0; l < 3; ++l) {
            BattleScreen.setBattleCounter(l, partyBase + BattleScreen.rollBattleCounter(BattleScreen.getStat(l, 9) - this.minCost));
        }
        for (int k = 0; k < enemies.getSlotCount(); ++k) {
            enemies.setTurnLevel(k, enemyBase + BattleScreen.rollBattleCounter(enemies.getCellLevel(k) - this.minCost));
        }
        // Replaces the rolled level of party slot 2 with a fixed 114.
        if (BattleScreen.tutorialActive) {
            BattleScreen.setBattleCounter(2, 114);
        }
    }

    public final int getSide() {
        return this.side;
    }

    public final void setSide(int side) {
        this.side = side;
    }

    public final int getTarget() {
        return this.target;
    }

    public final void setTargetSide(int target) {
        this.target = target;
    }

    public void update() {
        switch (this.phase) {
            case 0: {
                this.advance();
                return;
            }
            case 1: {
                int actingSide;
                final Board party = BattleScreen.getPartyBoard();
                final Board enemies = BattleScreen.getEnemyBoard();
                if (party != null && enemies != null) {
                    if (enemies.hasAdvanced() && party.hasAdvanced()) {
                        int actor = -1;
                        int bestLevel = -999;
                        party.getBoardState().clearSlots();
                        enemies.getBoardState().clearSlots();
                        party.selectSlotIndex(-1);
                        party.setCursor(-1);
                        enemies.selectSlotIndex(-1);
                        enemies.setCursor(-1);
                        // There is one entry for each living and reserve unit. Entries never
                        // filled keep order -1 and level -999.
                        this.order = new int[BattleScreen.countLivingMembers() + BattleScreen.countLivingEnemies()];
                        this.levels = new int[this.order.length];
                        for (int i = 0; i < this.order.length; ++i) {
                            this.order[i] = -1;
                            this.levels[i] = -999;
                        }
                        // turn order sorted by battle counter, highest first; enemy slots are stored as index + 3
                        for (int j = 0; j < 3; ++j) {
                            if (!party.isStopped(j)) {
                                int level;
                                // actor and bestLevel track the single highest level. With the strict
                                // comparison the first one found wins a tie, so a party member beats
                                // an enemy of equal level.
                                if ((level = BattleScreen.getBattleCounter(j)) > bestLevel) {
                                    bestLevel = level;
                                    actor = j;
                                }
                                for (int k = 0; k < this.order.length; ++k) {
                                    // Because the comparison is strict, a unit equal to one
                                    // already placed goes after it, so party members, scanned first, win
                                    // ties. Shifting drops whatever falls off the end of the
                                    // array.
                                    if (level > this.levels[k]) {
                                        for (int l = this.order.length - 1; l > k; --l) {
                                            this.order[l] = this.order[l - 1];
                                            this.levels[l] = this.levels[l - 1];
                                        }
                                        this.order[k] = j;
                                        this.levels[k] = level;
                                        break;
                                    }
                                }
                            }
                        }
                        for (int slot = 0; slot < enemies.getSlotCount(); ++slot) {
                            if (!enemies.isStopped(slot)) {
                                int level;
                                if ((level = enemies.getTurnLevel(slot)) > bestLevel) {
                                    bestLevel = level;
                                    actor = slot + 3;
                                }
                                for (int k = 0; k < this.order.length; ++k) {
                                    if (level > this.levels[k]) {
                                        for (int l = this.order.length - 1; l > k; --l) {
                                            this.order[l] = this.order[l - 1];
                                            this.levels[l] = this.levels[l - 1];
                                        }
                                        this.order[k] = slot + 3;
                                        this.levels[k] = level;
                                        break;
                                    }
                                }
                            }
                        }
                        int pickedSide;
                        if (actor < 3) {
                            pickedSide = 0;
                        } else {
                            pickedSide = 1;
                            actor -= 3;
                        }
                        // If even the best level is negative, a new round starts: turns counts up
                        // and every active unit gains 100. The actor is already chosen by then,
                        // and its level is reset below from the old bestLevel.
                        if (bestLevel < 0) {
                            ++this.turns;
                            for (int j = 0; j < 3; ++j) {
                                if (!party.isStopped(j)) {
                                    BattleScreen.setBattleCounter(j, BattleScreen.getBattleCounter(j) + 100);
                                }
                            }
                            for (int slot = 0; slot < enemies.getSlotCount(); ++slot) {
                                if (!enemies.isStopped(slot)) {
                                    enemies.setTurnLevel(slot, enemies.getTurnLevel(slot) + 100);
                                }
                            }
                        }
                        if (pickedSide == 0) {
                            party.setCursor(actor);
                            party.selectSlotIndex(-1);
                            enemies.setCursor(-1);
                            // The actor's level is reduced by an evade roll based on its stat
                            // above minCost, which moves it back in the order.
                            BattleScreen.setBattleCounter(actor, bestLevel - BattleScreen.rollEvade(BattleScreen.getStat(actor, 9) - this.minCost));
                        } else if (pickedSide == 1) {
                            enemies.setCursor(actor);
                            enemies.selectSlotIndex(-1);
                            party.setCursor(-1);
                            enemies.setTurnLevel(actor, bestLevel - BattleScreen.rollEvade(enemies.getCellLevel(actor) - this.minCost));
                        }
                        this.side = pickedSide;
                        // The target is always the opposite side: 0 means enemies, 1 means party.
                        this.target = ((this.side == 1) ? 0 : 1);
                        final BaseScreen baseScreen;
                        if ((baseScreen = this).order != null) {
                            final Sprite[] memberSprites = BattleScreen.getMemberSprites();
                            final Sprite[] enemySprites = BattleScreen.getEnemySprites();
                            final int length;
                            // The portrait list follows order. An entry below 3 uses
                            // memberSprites[entry], and any other entry uses enemySprites[entry - 3].
                            baseScreen.portraits = new Layout[length = baseScreen.order.length];
                            if (length != 0) {
                                Game.statusBar.dirty = true;
                            }
                            for (int i = 0; i < length; ++i) {
                                final int entry;
                                if ((entry = baseScreen.order[i]) < 3) {
                                    baseScreen.portraits[i] = memberSprites[entry].animSet;
                                } else {
                                    baseScreen.portraits[i] = enemySprites[entry - 3].animSet;
                                }
                            }
                        }
                        actingSide = pickedSide;
                    } else {
                        actingSide = -1;
                    }
                } else {
                    // With a roster missing there is nothing to pick from; phase 1 runs again.
                    return;
                }
                // actingSide stays -1 when a roster is not ready, and in that case the banner is kept.
                if (actingSide != -1) {
                    BattleScreen.topBanner.reset();
                }
                final int turns = this.turns;
                BattleScreen.getPartyBoard().clearFocus();
                BattleScreen.getEnemyBoard().clearFocus();
                BattleScreen.getPartyBoard().clearSelection();
                BattleScreen.getEnemyBoard().clearSelection();
                final Region region = BattleScreen.getRegion();
                // A region.turn above 0 works as a turn limit. Once turns exceeds it, the battle
                // moves to state 6 when type is 0 and to state 7 otherwise.
                if (actingSide != -1 && region != null && region.turn > 0 && turns > region.turn) {
                    this.setState(2);
                    if (region.type == 0) {
                        BattleScreen.setNextState(6);
                        return;
                    }
                    BattleScreen.setNextState(7);
                    return;
                }
                final Board enemyBoard = BattleScreen.getEnemyBoard();
                final Board partyBoard = BattleScreen.getPartyBoard();
                // The enemy side is checked before the party side, so a win takes precedence when
                // both have no active units.
                if (enemyBoard.noneActive()) {
                    partyBoard.setState(59);
                    this.setState(2);
                    this.portraits = null;
                    return;
                }
                final int livingMembers = BattleScreen.countLivingMembers();
                // While both sides can still act, a party turn hands control to the command panel and
                // an enemy turn starts the enemy board at phase 26.
                if (!partyBoard.noneActive() && livingMembers > 0) {
                    final GameScreen3 commandPanel = BattleScreen.getCommandPanel();
                    if (actingSide == 0) {
                        commandPanel.enter();
                        this.setState(2);
                        return;
                    }
                    if (actingSide == 1) {
                        this.setState(2);
                        BattleScreen.getEnemyBoard().setState(26);
                    }
                    return;
                }
                BattleScreen.getCommandPanel().refresh();
                partyBoard.setState(60);
                this.setState(2);
                this.portraits = null;
                return;
            }
            case 2: {
                final BaseScreen party = BattleScreen.getPartyBoard();
                final BaseScreen enemies = BattleScreen.getEnemyBoard();
                final BaseScreen commandPanel = BattleScreen.getCommandPanel();
                // Turn selection resumes only when the party board is in phase 2, the enemy
                // board in phase 2 or 3, and the command panel in phase 1.
                if (party.phase == 2
                        && (enemies.phase == 2 || enemies.phase == 3)
                        && commandPanel.phase == 1) {
                    this.setState(1);
                }
                return;
            }
            default:
                break;
        }
    }

    public void paint(final Graphics graphics) {
        if (this.portraits == null) {
            return;
        }
        // The clip reaches 30 pixels above the origin so the portrait bar there can be drawn.
        graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
        // During enemy turn step 0, the strip is blanked and the bar is drawn only on frames 0 to
        // 9 of each 20-frame cycle, which makes it blink.
        if (BattleScreen.tutorialActive && BattleScreen.tutorialStep == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, -30, Game.WIDTH, 30);
            if (Game.frameCounter % 20 > 9) {
                return;
            }
        }
        final Layout hud = BattleScreen.getHudLayout();
        // Icons are 20 pixels apart and centred on x 120. With four icons the first starts at 120
        // - 40 = 80.
        final int left = 120 - this.portraits.length * 20 / 2;
        final int top = hud.getY(55, 0);
        final int width = hud.getFrameX(55, 0, 1);
        final int height = hud.getFrameY(55, 0, 1);
        hud.drawFrame(55, 0, 0, 0);
        hud.drawFrame(100, left, top, 0);
        for (int i = 0; i < this.portraits.length; ++i) {
            final int x = left + i * 20;
            if (this.order[i] < 3) {
                hud.drawFrame(98, x, top, 0);
                // Each portrait is clipped to the frame of sprite 55, inset by one pixel. The wide
                // clip is then restored for the next icon.
                graphics.setClip(x + 1, top + 1, width, height);
                this.portraits[i].drawAnim(18, 0, x + 1, top + 1, 0);
                graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
                if (BattleScreen.getPartyBoard().isHovered(this.order[i])) {
                    Game.statusBar.dirty = true;
                    hud.drawFrame(106, x, top, 0);
                }
            } else {
                final int anim = BattleScreen.getEnemyBoard().animTable[this.order[i] - 3][2];
                hud.drawFrame(99, x, top, 0);
                // party portraits blink during these enemy turn steps
                if (BattleScreen.tutorialActive && (BattleScreen.tutorialStep == 2 || BattleScreen.tutorialStep == 8) && Game.frameCounter % 20 > 9) {
                    continue;
                }
                graphics.setClip(x + 1, top + 1, width, height);
                this.portraits[i].drawAnim(anim, 0, x + 1, top + 1, 0);
                graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
                if (!BattleScreen.getEnemyBoard().isHovered(this.order[i] - 3)) {
                    continue;
                }
                Game.statusBar.dirty = true;
                hud.drawFrame(106, x, top, 0);
            }
        }
        // Leaves the clip at the 240 by 336 area for later drawing.
        graphics.setClip(0, 0, Game.WIDTH, 336);
    }

    /**
     * Drops a pending selection after a phase change; the focus stays where it was.
     */
    public final void updateSelection() {
        this.selected = -1;
        this.confirmed = false;
    }

    /**
     * Asks for the portrait strip in the status bar to be redrawn.
     */
    public final void refreshLayout() {
        Game.statusBar.dirty = true;
    }

    /**
     * Drops the portrait list; subclasses release their own resources.
     */
    public void release() {
        this.portraits = null;
        this.order = null;
    }

    public void onTick() {
    }
}
