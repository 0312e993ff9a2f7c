import javax.microedition.lcdui.Graphics;

/**
 * A turn-order screen run by phases. Phase 0 moves straight to 1, phase 1 picks the next actor,
 * and phase 2 waits for the rosters and the item bag before returning to 1.
 */
public class BaseScreen implements Focusable {
    public boolean dirty = false;
    public Controller controller;
    private int phase;
    private int baseValue;
    private int minCost = 999;
    private int selected;
    private int[] order;
    private int[] costs;
    private int turns;
    private boolean confirmed;
    private int side;
    private int target;
    private int pendingCount = 0;
    private Layout[] sprites;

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
        this.baseValue = 0;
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
        this.baseValue = 0;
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
     * Commits the current base value as the selection.
     */
    public final void select() {
        this.selected = this.baseValue;
        this.confirmed = true;
    }

    /**
     * Commits n as the selection, for callers that pick a slot other than the base value.
     */
    public final void select(int n) {
        this.selected = n;
        this.confirmed = true;
    }

    public final int getFocus() {
        return this.baseValue;
    }

    /**
     * Input is dropped while Controller.pendingActionFrames is non-zero, so the base value cannot change
     * during that delay.
     */
    public final void setFocus(int n) {
        if (Controller.pendingActionFrames == 0) {
            this.baseValue = n;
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

    public final boolean isStarted() {
        return this.dirty;
    }

    /**
     * Rolls the starting turn levels. minCost starts at 999 and is never reset, so it can only
     * fall across calls. Each level is rolled from the distance above the lowest value seen so
     * far.
     */
    public final void arrange() {
        int i = 0;
        int n = 0;
        int n2 = 100;
        int n3 = 100;
        final Board partyRoster = BattleScreen.getEnemyBoard();
        for (int j = 0; j < 3; ++j) {
            int n4;
            if ((n4 = BattleScreen.getStat(j, 9)) < this.minCost) {
                this.minCost = n4;
            }
            i += n4;
        }
        for (int k = 0; k < partyRoster.getSlotCount(); ++k) {
            int n5;
            if ((n5 = partyRoster.getCellLevel(k)) < this.minCost) {
                this.minCost = n5;
            }
            n += n5;
        }
        // n6 and n7 are percent windows on one roll. A roll below n6 sets the enemy base to 0
        // instead of 100, and a roll in the next n7 does the same for the party base. With the
        // defaults 10 and 5, a roll of 7 drops the enemy base and a roll of 12 drops the party
        // base.
        int n6 = 10;
        int n7 = 5;
        final int n8 = i - n;
        // If the party total beats the enemy total by more than 31, the first window doubles to
        // 20. If it trails by more than 21, the second window grows to 15.
        if (n8 > 31) {
            n6 = 20;
            n7 = 5;
        } else if (n8 < -21) {
            n6 = 10;
            n7 = 15;
        }
        int randomBelow = BattleScreen.randomBelow(100);
        // In a preset battle the roll is forced to 100, which is outside every window, so both sides
        // keep a base of 100 and no banner shows.
        if (BattleScreen.isPresetBattle()) {
            randomBelow = 100;
        }
        final int n9 = randomBelow;
        if (n9 < n6) {
            n3 = 0;
            BattleScreen.topBanner.showText(234);
        } else if (n9 < n6 + n7) {
            n2 = 0;
            BattleScreen.topBanner.showText(235);
        }
        for (int l = 0; l < 3; ++l) {
            BattleScreen.setRecordLevel(l, n2 + BattleScreen.rollBattleCounter(BattleScreen.getStat(l, 9) - this.minCost));
        }
        for (int n10 = 0; n10 < partyRoster.getSlotCount(); ++n10) {
            partyRoster.setTileIndex(n10, n3 + BattleScreen.rollBattleCounter(partyRoster.getCellLevel(n10) - this.minCost));
        }
        // Replaces the rolled level of party slot 2 with a fixed 114.
        if (BattleScreen.enemyTurnFlag) {
            BattleScreen.setRecordLevel(2, 114);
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
                int n;
                final Board enemyRoster = BattleScreen.getPartyBoard();
                final Board partyRoster = BattleScreen.getEnemyBoard();
                if (enemyRoster != null && partyRoster != null) {
                    if (partyRoster.hasAdvanced() && enemyRoster.hasMultiple()) {
                        int n2 = -1;
                        int n3 = -999;
                        enemyRoster.getBoardState().clearSlots();
                        partyRoster.getBoardState().clearSlots();
                        enemyRoster.selectSlotIndex(-1);
                        enemyRoster.setCursorK(-1);
                        partyRoster.selectSlotIndex(-1);
                        partyRoster.setCursorK(-1);
                        // There is one entry for each living and reserve unit. Entries never
                        // filled keep order -1 and cost -999.
                        this.order = new int[BattleScreen.countLiving() + BattleScreen.countReserve()];
                        this.costs = new int[this.order.length];
                        for (int i = 0; i < this.order.length; ++i) {
                            this.order[i] = -1;
                            this.costs[i] = -999;
                        }
                        // turn order sorted by record level, highest first; enemy slots are stored as index + 3
                        for (int j = 0; j < 3; ++j) {
                            if (!enemyRoster.isStopped(j)) {
                                int n4;
                                // n2 and n3 track the single highest level. With the strict
                                // comparison the first one found wins a tie, so a party member beats
                                // an enemy of equal level.
                                if ((n4 = BattleScreen.getRecordLevel(j)) > n3) {
                                    n3 = n4;
                                    n2 = j;
                                }
                                for (int k = 0; k < this.order.length; ++k) {
                                    // Because the comparison is strict, a unit equal to one
                                    // already placed goes after it, so party members, scanned first, win
                                    // ties. Shifting drops whatever falls off the end of the
                                    // array.
                                    if (n4 > this.costs[k]) {
                                        for (int l = this.order.length - 1; l > k; --l) {
                                            this.order[l] = this.order[l - 1];
                                            this.costs[l] = this.costs[l - 1];
                                        }
                                        this.order[k] = j;
                                        this.costs[k] = n4;
                                        break;
                                    }
                                }
                            }
                        }
                        for (int n5 = 0; n5 < partyRoster.getSlotCount(); ++n5) {
                            if (!partyRoster.isStopped(n5)) {
                                int n6;
                                if ((n6 = partyRoster.getTileIndex(n5)) > n3) {
                                    n3 = n6;
                                    n2 = n5 + 3;
                                }
                                for (int n7 = 0; n7 < this.order.length; ++n7) {
                                    if (n6 > this.costs[n7]) {
                                        for (int n8 = this.order.length - 1; n8 > n7; --n8) {
                                            this.order[n8] = this.order[n8 - 1];
                                            this.costs[n8] = this.costs[n8 - 1];
                                        }
                                        this.order[n7] = n5 + 3;
                                        this.costs[n7] = n6;
                                        break;
                                    }
                                }
                            }
                        }
                        int n9;
                        if (n2 < 3) {
                            n9 = 0;
                        } else {
                            n9 = 1;
                            n2 -= 3;
                        }
                        // If even the best level is negative, a new round starts: turns counts up
                        // and every active unit gains 100. The actor is already chosen by then,
                        // and its level is reset below from the old n3.
                        if (n3 < 0) {
                            ++this.turns;
                            for (int n10 = 0; n10 < 3; ++n10) {
                                if (!enemyRoster.isStopped(n10)) {
                                    BattleScreen.setRecordLevel(n10, BattleScreen.getRecordLevel(n10) + 100);
                                }
                            }
                            for (int n11 = 0; n11 < partyRoster.getSlotCount(); ++n11) {
                                if (!partyRoster.isStopped(n11)) {
                                    partyRoster.setTileIndex(n11, partyRoster.getTileIndex(n11) + 100);
                                }
                            }
                        }
                        if (n9 == 0) {
                            enemyRoster.setCursorK(n2);
                            enemyRoster.selectSlotIndex(-1);
                            partyRoster.setCursorK(-1);
                            // The actor's level is reduced by an evade roll based on its stat
                            // above minCost, which moves it back in the order.
                            BattleScreen.setRecordLevel(n2, n3 - BattleScreen.rollEvade(BattleScreen.getStat(n2, 9) - this.minCost));
                        } else if (n9 == 1) {
                            partyRoster.setCursorK(n2);
                            partyRoster.selectSlotIndex(-1);
                            enemyRoster.setCursorK(-1);
                            partyRoster.setTileIndex(n2, n3 - BattleScreen.rollEvade(partyRoster.getCellLevel(n2) - this.minCost));
                        }
                        this.side = n9;
                        // The target is always the opposite side: 0 means enemies, 1 means party.
                        this.target = ((this.side == 1) ? 0 : 1);
                        final BaseScreen baseScreen;
                        if ((baseScreen = this).order != null) {
                            final Sprite[] enemies = BattleScreen.getEnemies();
                            final Sprite[] partyMembers = BattleScreen.getPartyMembers();
                            final int length;
                            // The portrait list follows order. An entry below 3 uses
                            // enemies[entry], and any other entry uses partyMembers[entry - 3].
                            baseScreen.sprites = new Layout[length = baseScreen.order.length];
                            if (length != 0) {
                                Game.statusBar.dirty = true;
                            }
                            for (int n12 = 0; n12 < length; ++n12) {
                                final int n13;
                                if ((n13 = baseScreen.order[n12]) < 3) {
                                    baseScreen.sprites[n12] = enemies[n13].animSet;
                                } else {
                                    baseScreen.sprites[n12] = partyMembers[n13 - 3].animSet;
                                }
                            }
                        }
                        n = n9;
                    } else {
                        n = -1;
                    }
                } else {
                    // With a roster missing there is nothing to pick from; phase 1 runs again.
                    return;
                }
                // n stays -1 when a roster is not ready, and in that case the banner is kept.
                if (n != -1) {
                    BattleScreen.topBanner.reset();
                }
                final int turns = this.turns;
                BattleScreen.getPartyBoard().clearFocus();
                BattleScreen.getEnemyBoard().clearFocus();
                BattleScreen.getPartyBoard().clearSelection();
                BattleScreen.getEnemyBoard().clearSelection();
                final Region saveSlot = BattleScreen.getRegion();
                // A saveSlot.turn above 0 works as a turn limit. Once turns exceeds it, the battle
                // moves to state 6 when type is 0 and to state 7 otherwise.
                if (n != -1 && saveSlot != null && saveSlot.turn > 0 && turns > saveSlot.turn) {
                    this.setState(2);
                    if (saveSlot.type == 0) {
                        BattleScreen.setNextState(6);
                        return;
                    }
                    BattleScreen.setNextState(7);
                    return;
                }
                final Board partyRoster3 = BattleScreen.getEnemyBoard();
                final Board board = BattleScreen.getPartyBoard();
                // The enemy side is checked before the party side, so a win takes precedence when
                // both have no active units.
                if (partyRoster3.noneActive()) {
                    board.setState(59);
                    this.setState(2);
                    this.sprites = null;
                    return;
                }
                final int countLiving = BattleScreen.countLiving();
                // While both sides can still act, a party turn hands control to the command panel and
                // an enemy turn starts the enemy board at phase 26.
                if (!board.noneActive() && countLiving > 0) {
                    final GameScreen3 itemBag2 = BattleScreen.getItemBag();
                    if (n == 0) {
                        itemBag2.enter();
                        this.setState(2);
                        return;
                    }
                    if (n == 1) {
                        this.setState(2);
                        BattleScreen.getEnemyBoard().setState(26);
                    }
                    return;
                }
                BattleScreen.getItemBag().refresh();
                board.setState(60);
                this.setState(2);
                this.sprites = null;
                return;
            }
            case 2: {
                final BaseScreen enemyRoster2 = BattleScreen.getPartyBoard();
                final BaseScreen partyRoster2 = BattleScreen.getEnemyBoard();
                final BaseScreen itemBag = BattleScreen.getItemBag();
                // Turn selection resumes only when the enemy roster is in phase 2, the party
                // roster in phase 2 or 3, and the item bag in phase 1.
                if (enemyRoster2.phase == 2
                        && (partyRoster2.phase == 2 || partyRoster2.phase == 3)
                        && itemBag.phase == 1) {
                    this.setState(1);
                }
                return;
            }
            default:
                break;
        }
    }

    public void paint(final Graphics graphics) {
        if (this.sprites == null) {
            return;
        }
        // The clip reaches 30 pixels above the origin so the portrait bar there can be drawn.
        graphics.setClip(0, -30, 240, 400);
        // During enemy turn step 0, the strip is blanked and the bar is drawn only on frames 0 to
        // 9 of each 20-frame cycle, which makes it blink.
        if (BattleScreen.enemyTurnFlag && BattleScreen.enemyTurnCount == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, -30, 240, 30);
            if (Game.frameCounter % 20 > 9) {
                return;
            }
        }
        final Layout fontData = BattleScreen.getHudLayout();
        // Icons are 20 pixels apart and centred on x 120. With four icons the first starts at 120
        // - 40 = 80.
        final int n = 120 - this.sprites.length * 20 / 2;
        final int top = fontData.getY(55, 0);
        final int width = fontData.getFrameX(55, 0, 1);
        final int height = fontData.getFrameY(55, 0, 1);
        fontData.drawFrame(55, 0, 0, 0);
        fontData.drawFrame(100, n, top, 0);
        for (int i = 0; i < this.sprites.length; ++i) {
            final int n2 = n + i * 20;
            if (this.order[i] < 3) {
                fontData.drawFrame(98, n2, top, 0);
                // Each portrait is clipped to the frame of sprite 55, inset by one pixel. The wide
                // clip is then restored for the next icon.
                graphics.setClip(n2 + 1, top + 1, width, height);
                this.sprites[i].drawAnim(18, 0, n2 + 1, top + 1, 0);
                graphics.setClip(0, -30, 240, 400);
                if (BattleScreen.getPartyBoard().isHovered(this.order[i])) {
                    Game.statusBar.dirty = true;
                    fontData.drawFrame(106, n2, top, 0);
                }
            } else {
                final int n3 = BattleScreen.getEnemyBoard().animTable[this.order[i] - 3][2];
                fontData.drawFrame(99, n2, top, 0);
                // party portraits blink during these enemy turn steps
                if (BattleScreen.enemyTurnFlag && (BattleScreen.enemyTurnCount == 2 || BattleScreen.enemyTurnCount == 8) && Game.frameCounter % 20 > 9) {
                    continue;
                }
                graphics.setClip(n2 + 1, top + 1, width, height);
                this.sprites[i].drawAnim(n3, 0, n2 + 1, top + 1, 0);
                graphics.setClip(0, -30, 240, 400);
                if (!BattleScreen.getEnemyBoard().isHovered(this.order[i] - 3)) {
                    continue;
                }
                Game.statusBar.dirty = true;
                fontData.drawFrame(106, n2, top, 0);
            }
        }
        // Leaves the clip at the 240 by 336 area for later drawing.
        graphics.setClip(0, 0, 240, 336);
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
        this.sprites = null;
        this.order = null;
    }

    public void onTick() {
    }
}
