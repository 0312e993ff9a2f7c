import javax.microedition.lcdui.Graphics;

/** Battle result screen.
 *  Shares the battle's experience pool out among the active party slots, shows
 *  the stat gains of every slot that levels up, and finally awards the dropped
 *  items to the player.
 */
public final class GameScreen2 extends BaseScreen implements Focusable {

    private Layout layout;
    private Sprite sprite;
    private static char[] textBuffer = new char[64];
    private int idleFrames;
    private boolean showDropPage = false;
    private int[] expShares = null;
    private int[][] gains = null;
    private int[][] extras = new int[GameData.MEMBERS][];
    private boolean[] levelledUp = new boolean[GameData.MEMBERS];
    private boolean showLevelUpPage = false;
    private static int[] layoutPos = new int[12];

    GameScreen2() {
        idleFrames = 0;
        gains = new int[GameData.MEMBERS][13];
        layout = Game.gameData.getLayout();
        sprite = new Sprite(layout, 0, 0);
        sprite.setFrame(13);
        for (int i = 0; i < 6; i++) {
            // The positions of the six slot-panel elements are cached as x,y pairs, so
            // layoutPos[2i] is x and layoutPos[2i+1] is y.
            layoutPos[i << 1]     = layout.getX(0x45, 0 + i);
            layoutPos[(i << 1) + 1] = layout.getY(0x45, 0 + i);
        }
        controller = new Controller(this);
    }

    public final void onEnter() {}

    public final boolean isIdle() {
        if (0 == getState()) return true;
        return false;
    }

    public final void restart() {
        idleFrames = 0;
        setState(2);
    }

    /** Advance one frame of the result sequence.
     *  @return {@code -1} once the drops have been awarded and the screen is finished, otherwise {@code 0}
     */
    public final int updateResult() {
        int cur = getState();
        int result = 0;
        switch (cur) {
            case 0:
                idleFrames = 0;
                setState(1);
                break;
            case 2:
                // wait up to 30 frames unless the fire key is released earlier
                if (!BattleScreen.isSelectPressed() && idleFrames < 30) {
                    ++idleFrames;
                }
                else {
                    idleFrames = 0;
                    setState(3);
                }
                break;
            case 3: {
                showDropPage = true;
                result = 0;
                if (BattleScreen.isSelectPressed()) {
                    Game.playSound(3, false);
                    showDropPage = false;
                    setState(5);
                }
                break;
            }
            case 5: {
                // work out each active slot's share of the experience pool once
                if (expShares == null) {
                    int totalExp = BattleScreen.getEarnedExp();
                    expShares = new int[GameData.MEMBERS];
                    for (int slot = 0; slot < GameData.MEMBERS; slot++) {
                        if (!Board.isActiveSlot(slot)) continue;
                        boolean doubled = BattleScreen.isMemberAlive(slot);
                        int share = 0;
                        int unlocked = 0;
                        if (Game.gameData.isActive(0)) unlocked++;
                        if (Game.gameData.isActive(1)) unlocked++;
                        if (Game.gameData.isActive(2)) unlocked++;
                        if (Game.gameData.isActive(3)) unlocked++;
                        if (Game.gameData.isActive(4)) unlocked++;
                        // The share depends on how many of the five party members are unlocked,
                        // not on how many slots are active. For example, a pool of 700 with four
                        // unlocked gives 100 each, or 200 for a bonus slot; with five unlocked it
                        // gives 87, or 175 for a bonus slot. For one to three, bonus makes no
                        // difference.
                        switch (unlocked) {
                            case 1: case 2: case 3:
                                share = totalExp / unlocked;
                                break;
                            case 4:
                                if (doubled) share = (totalExp / 7) << 1;
                                else share = totalExp / 7;
                                break;
                            case 5:
                                if (doubled) share = totalExp >>> 2;
                                else share = totalExp >>> 3;
                                break;
                        }
                        expShares[slot] = share;
                        BattleScreen.loadUnit(slot);
                    }
                }
                int remaining = BattleScreen.getEarnedGold();
                // Each remaining count moves one gold from the battle's earnings to the money. While
                // fire is held several are processed in one frame; otherwise only one per frame.
                while (remaining > 0) {
                    BattleScreen.addPlayerGold(1);
                    BattleScreen.decrementEarnedGold(1);
                    --remaining;
                    if (!BattleScreen.isSelectPressed()) break;
                }
                int pool = BattleScreen.getEarnedExp();
                loop: while (pool > 0) {
                    int rounds = 0;
                    for (int slot = 0; slot < GameData.MEMBERS; slot++) {
                        if (!Board.isActiveSlot(slot)) continue;
                        int lv = BattleScreen.getLevel(slot);
                        int unitId = BattleScreen.findSlot(slot);
                        int needed = Game.gameData.getNextExp(unitId);
                        if (expShares[slot] == 0) continue;
                        if (lv >= 99) {
                            ++rounds;
                            --expShares[slot];
                            // Slots already at level 99 still consume their share, one point per
                            // round, but gain no experience and never level up.
                            continue;
                        }
                        int exp = BattleScreen.getExp(slot);
                        BattleScreen.setExp(slot, exp + 1);
                        ++rounds;
                        --expShares[slot];
                        // A slot levels up only when its experience reaches the cap returned by
                        // getNextExp for its unit id; below that the loop moves on to the next slot.
                        if (exp + 1 < needed) continue;
                        // slot levels up: record the stat gains, clamped to the stat caps
                        levelledUp[slot] = true;
                        int unit = slot;
                        GameScreen2 game = this;
                        int oldLevel;
                        // The level is read before levelUp, so oldLevel + 1 below is the new level.
                        if ((oldLevel = BattleScreen.getLevel(unit)) < 99) {
                            BattleScreen.previewGrowth(unit);
                            for (int k = 0; k < 13; k++) {
                                int gain = BattleScreen.getLastGrowth(k);
                                int stat = BattleScreen.getGrowthStat(k);
                                if (gain > 0 && stat >= 0) {
                                    int current = BattleScreen.getStat(unit, stat) + game.gains[unit][stat];
                                    // Stats 2 and 4 are capped at 9999, and all other stats at
                                    // 999. The recorded gain is cut so that current plus the gains
                                    // recorded so far never exceeds the cap. For example, at 995
                                    // with a gain of 10 only 4 is recorded.
                                    int cap = stat == 2 || stat == 4 ? 9999 : 999;
                                    if (current + gain > cap) {
                                        gain = cap - current;
                                    }
                                    // The gains are only recorded here, each level-up adding to
                                    // the ones before it. They are added to the unit in state 12
                                    // after the player dismisses the page, so the level-up page
                                    // shows the values from before the gain.
                                    game.gains[unit][stat] += gain;
                                }
                            }
                        }
                        BattleScreen.addStat(unit, 0, 1);
                        BattleScreen.setLevel(unit, oldLevel + 1);
                        // Only one level-up is handled per pass, so the gains are recorded for a
                        // single slot before the round ends and the totals are adjusted.
                        break;
                    }
                    // The pool shrinks by the number of points handed out this round. If no slot
                    // took any, every share is used up and the whole leftover pool is removed, so
                    // the loop cannot spin forever.
                    BattleScreen.reduceEarnedExp(rounds);
                    if (rounds == 0) {
                        BattleScreen.reduceEarnedExp(pool);
                    }
                    pool = BattleScreen.getEarnedExp();
                    // Distribution continues within one frame only while the fire key is held;
                    // otherwise it proceeds one round per frame so the numbers visibly count.
                    if (!BattleScreen.isSelectPressed()) break loop;
                }
                // The screen leaves state 5 only when both the kill counter and the experience
                // pool are exhausted. Any slot that levelled up sends it to the level-up page
                // (state 11) before the drop page.
                if (remaining == 0 && pool == 0) {
                    for (int i = 0; i < GameData.MEMBERS; i++) {
                        if (levelledUp[i]) {
                            setState(11);
                            Game.playSound(22, false);
                            // Returning here skips controller.update for this frame.
                            return 0;
                        }
                    }
                    setState(8);
                }
                break;
            }
            case 8: {
                // waiting for a key to open the drop page (state 9)
                result = 0;
                if (BattleScreen.isSelectPressed()) {
                    Game.playSound(3, false);
                    setState(9);
                }
                break;
            }
            case 9: {
                // save the units, award the dropped items, then finish
                Board party = BattleScreen.getPartyBoard();
                EntryTable entries = party.getBoardState();
                int i = 0;
                while (i < GameData.MEMBERS) {
                    // The active units are saved before the items are awarded.
                    if (Board.isActiveSlot(i)) {
                        BattleScreen.saveUnit(i);
                    }
                    ++i;
                }
                i = 0;
                // At most five item ids are awarded, and the first id equal to -1 ends the list.
                while (i < entries.dropCount && i < 5) {
                    if (entries.drops[i] == -1) break;
                    Game.gameData.addItem(entries.drops[i], 1);
                    ++i;
                }
                // -1 tells the caller that the screen has finished. It is returned from this
                // single frame of state 9.
                result = -1;
                break;
            }
            case 11: {
                // wait for a key to show the level-up page
                if (BattleScreen.isSelectPressed()) {
                    setState(12);
                }
                break;
            }
            case 12: {
                // level-up page; on a key, apply the recorded gains and resume distributing
                showLevelUpPage = true;
                if (BattleScreen.isSelectPressed()) {
                    int k = 0;
                    while (k < GameData.MEMBERS) {
                        if (levelledUp[k]) {
                            showLevelUpPage = false;
                            int i = 0;
                            while (i < 13) {
                                // All 13 recorded gains for the slot are applied, including zeros
                                // for stats that did not change. Each gain and then the levelledUp
                                // flag are cleared so the same gains are not applied twice.
                                BattleScreen.addStat(k, i, gains[k][i]);
                                gains[k][i] = 0;
                                ++i;
                            }
                            levelledUp[k] = false;
                        }
                        ++k;
                    }
                    // The screen returns to state 5 so distribution picks up with the shares left
                    // in expShares.
                    setState(5);
                }
                break;
            }
            case 13: {
                // drop the detail lists and resume distributing
                if (BattleScreen.isSelectPressed()) {
                    // Nulling extras means drawLevelUpPage would throw at extras[r] if the level-up
                    // summary were drawn again. Only state 13 does this.
                    extras = null;
                    setState(5);
                }
                break;
            }
        }
        controller.update();
        return result;
    }

    /** Draw the drop page -- the defeated monsters, the gold gained and the dropped items. */
    private void drawDropPage() {
        BattleScreen.getFontData().drawFrame(0x40, 0, 0, 0);
        int x = layout.getX(0x44, 6);
        int y = layout.getY(0x44, 6) - 25;
        Board enemies = BattleScreen.getEnemyBoard();
        int count = 0;
        Monster[] mons = new Monster[5];
        // collect each defeated monster kind once
        for (int i = 0; i < enemies.getSlotCount(); i++) {
            if (enemies.getCell(i).hp <= 0) {
                int idx = (enemies.getCell(i)).index;
                boolean found = false;
                Monster[] arr = mons;
                for (int j = 0; j < arr.length; j++) {
                    // Monsters are de-duplicated by template index, so each defeated kind is
                    // listed once. The array holds at most five kinds.
                    if (arr[j] != null && idx == arr[j].index) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    mons[count] = enemies.getCell(i);
                    count++;
                }
            }
        }
        for (int i = 0; i < count; i++) {
            char[] name = mons[i].template.name;
            Game.text.drawTextAligned(name, 0, name.length, x, y, 1, 0);
            int iconX = x + (Game.text.measure(name) + 4);
            Game.text.drawCentered(250, iconX, y, 0, 0);
            y += 14;
        }
        Game.text.drawCentered(253, x, y, 0, 0);
        int labelX = x + (Game.text.measureIndex(253) + 4);
        Game.text.drawCentered(252, labelX, y, 0, 0);
        int valueX = labelX + Game.text.measureIndex(252);
        String numStr = String.valueOf(BattleScreen.getEarnedGold());
        // This is the same count shown in the paint totals.
        char[] text = String.valueOf(new StringBuffer(numStr).toString()).toCharArray();
        Game.text.drawTextAligned(text, 0, text.length, valueX, y, 2, 0);
        EntryTable entries = BattleScreen.getPartyBoard().getBoardState();
        for (int i = 0; i < entries.dropCount; i++) {
            y += 14;
            Game.text.drawCentered(253, x, y, 0, 0);
            int nameX = x + (Game.text.measureIndex(253) + 4);
            char[] nameArr = Game.items.getName(entries.drops[i]);
            Game.text.drawTextAligned(nameArr, 0, nameArr.length, nameX, y, 3, 0);
        }
        sprite.advanceFrame();
        sprite.paintAt(Game.graphics, -layout.getX(0x40, 9), -layout.getY(0x40, 9));
        controller.clearAll();
    }

    /** Draw the level-up page -- level and stat gains of every slot that levelled up. */
    private void drawLevelUpPage() {
        // sum the rows the page will draw
        int h = 14;
        for (int r = 0; r < GameData.MEMBERS; r++) {
            if (levelledUp[r]) {
                h += 28;
                int sid = BattleScreen.findSlot(r);
                // Details are reloaded on every paint of the page. Rows for a slot whose extras
                // are still set stay counted even after levelledUp is cleared.
                extras[r] = Game.skills.getSkillsLearnedAt(sid);
            }
            if (extras[r] != null) {
                for (int k = 0; k < extras[r].length; k++) {
                    h += 14;
                }
            }
        }
        h += 14;
        h += 14;

        // background panel, vertically centred
        int ruleH = h;
        // Because the shift binds looser than the subtraction, this is (400 - h) / 2, which
        // centres a panel of height h on a 400-pixel-tall area. For example, h = 70 gives y = 165.
        int y = Game.HEIGHT - ruleH >> 1;
        int top = y - 14;
        Layout prop = BattleScreen.getFontData();
        int stride = prop.getHeight(0x90);
        // Enough tiles are drawn to cover the height, plus one. For example, h = 70 with a stride
        // of 16 gives 5 tiles.
        int tiles = ruleH / stride + 1;
        int tileY = top;
        for (int k = 0; k < tiles; k++) {
            prop.drawFrame(0x9d, 0, tileY, 0);
            tileY += stride;
        }
        prop.drawFrame(0x9e, 0, tileY, 0);
        prop.drawFrame(0x9f, 0, top - 1, 0);

        Game.text.drawCentered(232, 120, y, 4, 17);

        y += 14;
        for (int r = 0; r < GameData.MEMBERS; r++) {
            if (levelledUp[r]) {
                int sid = BattleScreen.findSlot(r);
                int baseX = layout.getX(0x44, 6);
                Game.text.drawCentered(sid + 0, baseX, y, 1, 0);
                int x = baseX + (Game.text.measureIndex(sid + 0) + 4);
                Game.text.drawCentered(0x14d, x, y, 0, 0);
                x += Game.text.measureIndex(0x14d) + 4;
                Game.text.drawCentered(248, x, y, 0, 0);
                x += Game.text.measureIndex(248) + 4;
                char[] lvTxt = String.valueOf(BattleScreen.getLevel(r)).toCharArray();
                Game.text.drawTextAligned(lvTxt, 0, lvTxt.length, x, y, 2, 0);
                // two stat gains on the next row
                int sx = layout.getX(0x44, 6);
                y += 14;
                drawStat(sx, y, r, 256, 2);
                sx += 120;
                drawStat(sx, y, r, 258, 4);
                if (extras[r] != null) {
                    for (int k = 0; k < extras[r].length; k++) {
                        int detailX = layout.getX(0x44, 6);
                        y += 14;
                        char[] extraTxt = Game.skills.getName(extras[r][k]);
                        Game.text.drawPulsingText(extraTxt, 0, extraTxt.length, detailX, y, 3, 0, 130, 12, k);
                        int tw = Game.text.measure(extraTxt);
                        // The width is clamped to the 130-pixel wrap limit passed to draw, so the
                        // trailing icon stays next to the clipped text.
                        if (tw > 130) tw = 130;
                        Game.text.drawCentered(254,
                                detailX + (tw + 4), y, 0, 0);
                    }
                }
                y += 14;
            }
        }

        sprite.advanceFrame();
        sprite.paintAt(Game.graphics, -layout.getX(0x44, 14), -(y + 7));
        controller.clearAll();
    }

    /** Draw one stat gain -- stat label, current value and the gain after it. */
    private void drawStat(int sx, int dy, int unitIdx, int statGlyph, int stat) {
        Game.text.drawAligned(statGlyph, sx, dy, 3, 0);
        int x = sx + Game.text.measureIndex(statGlyph) + 1;
        Game.text.drawAligned(43, x, dy, 3, 0);
        x += layout.getFrameX(0x44, 11, 12);

        int value = BattleScreen.getStat(unitIdx, stat);
        char[] lbl = String.valueOf(value).toCharArray();
        Game.text.drawTextAligned(lbl, 0, lbl.length, x, dy, 0, 0);
        x += layout.getFrameX(0x44, 12, 13);

        Game.text.drawCentered(58, x, dy, 0, 0);
        x += 8;
        // This shows the gains recorded for the stat, which have already been clamped to its cap.
        char[] gainTxt = String.valueOf(gains[unitIdx][stat]).toCharArray();
        Game.text.drawTextAligned(gainTxt, 0, gainTxt.length, x, dy, 0, 0);
    }

    /** Draw the party panels, the battle totals and the overlay pages that are open. */
    public final void paint(Graphics g) {
        Layout prop = BattleScreen.getFontData();
        Layout mono = BattleScreen.getHudLayout();
        Board party = BattleScreen.getPartyBoard();
        prop.drawFrame(69, 0, 0, 0);
        int digitWidth = prop.getWidth(9);
        // one status panel per active slot
        for (int slot = 0; slot < GameData.MEMBERS; slot++) {
            if (!Board.isActiveSlot(slot)) continue;
            // Each slot's panel sits 40 pixels below the previous one. The layout positions cached
            // in the constructor are offset by dy.
            int dy = slot * 40;
            prop.drawFrame(142, 0, dy, 0);
            int sid = BattleScreen.findSlot(slot);
            BattleScreen.clearChars(textBuffer, 0, textBuffer.length, '\0');
            Game.text.drawCentered(sid + 0, layoutPos[0], layoutPos[1] + dy, 0, 0);
            mono.drawFrame(sid + 20, layoutPos[2], layoutPos[3] + dy, 0);
            // first bar: stats 1 and 2
            int hp = BattleScreen.getStat(slot, 1);
            BattleScreen.drawNumber(prop, hp, layoutPos[4], layoutPos[5] + dy, 0, 4);
            // The second number of each bar is placed after a run of digits, four wide for the
            // first bar and three for the second, plus 6 pixels.
            int hpGap = (digitWidth << 2) + 6;
            int maxHp = BattleScreen.getStat(slot, 2);
            BattleScreen.drawNumber(prop, maxHp, layoutPos[4] + hpGap, layoutPos[5] + dy, 4, 4);
            BattleScreen.drawBar(g, layoutPos[6], layoutPos[7] + dy, 45, hp, maxHp, 2206520);
            // second bar: stats 3 and 4
            int mp = BattleScreen.getStat(slot, 3);
            BattleScreen.drawNumber(prop, mp, layoutPos[8], layoutPos[9] + dy, 0, 3);
            int mpGap = digitWidth * 3 + 6;
            int maxMp = BattleScreen.getStat(slot, 4);
            BattleScreen.drawNumber(prop, maxMp, layoutPos[8] + mpGap, layoutPos[9] + dy, 4, 3);
            BattleScreen.drawBar(g, layoutPos[10], layoutPos[11] + dy, 34, mp, maxMp, 15425792);
            // labels
            Game.text.drawAligned(0x29, layout.getX(0x45, 6), layout.getY(0x45, 6) + dy, 3, 0);
            Game.text.drawAligned(0x5a, layout.getX(0x45, 7), layout.getY(0x45, 7) + dy, 3, 0);
            Game.text.drawAligned(0x2b, layout.getX(0x45, 7) + Game.text.measureIndex(0x5a) + 1, layout.getY(0x45, 7) + dy, 3, 0);
            Game.text.drawAligned(0x2a, layout.getX(0x45, 8), layout.getY(0x45, 8) + dy, 3, 0);
            Game.text.drawAligned(0x2b, layout.getX(0x45, 8) + Game.text.measureIndex(0x2a) + 1, layout.getY(0x45, 8) + dy, 3, 0);
            // level, experience and experience still needed
            if (BattleScreen.getLevel(slot) < 10) {
                BattleScreen.drawNumber(prop, BattleScreen.getLevel(slot), layout.getX(0x45, 9) - 4, layout.getY(0x45, 9) + dy, 8, 2, 0x13);
            } else {
                BattleScreen.drawNumber(prop, BattleScreen.getLevel(slot), layout.getX(0x45, 9), layout.getY(0x45, 9) + dy, 8, 2, 0x13);
            }
            char[] exp = String.valueOf(BattleScreen.getExp(slot)).toCharArray();
            Game.text.drawTextAligned(exp, 0, exp.length, layout.getX(0x45, 10), layout.getY(0x45, 10) + dy, 0, 6);
            // At level 99 the remaining-experience figure is replaced by an icon, since no further
            // cap applies.
            if (BattleScreen.getLevel(slot) < 99) {
                char[] toNext = String.valueOf(Game.gameData.getNextExp(sid) - BattleScreen.getExp(slot)).toCharArray();
                Game.text.drawTextAligned(toNext, 0, toNext.length, layout.getX(0x45, 11), layout.getY(0x45, 11) + dy, 0, 6);
            } else {
                Game.text.drawCentered(51,
                        layout.getX(0x45, 11) + Game.text.measureIndex(51), layout.getY(0x45, 11) + dy, 3, 10);
            }
        }
        // battle totals
        Game.text.drawAligned(0xf4, layout.getX(0x45, 13), layout.getY(0x45, 13), 3, 0);
        Game.text.drawAligned(0x2b, layout.getX(0x45, 13) + Game.text.measureIndex(0xf4), layout.getY(0x45, 13), 3, 0);
        Game.text.drawAligned(0xf5, layout.getX(0x45, 14), layout.getY(0x45, 14), 3, 0);
        Game.text.drawAligned(0x2b, layout.getX(0x45, 14) + Game.text.measureIndex(0xf5), layout.getY(0x45, 14), 3, 0);
        Game.text.drawAligned(0xf6, layout.getX(0x45, 15), layout.getY(0x45, 15), 3, 0);
        Game.text.drawAligned(0x2b, layout.getX(0x45, 15) + Game.text.measureIndex(0xf6), layout.getY(0x45, 15), 3, 0);

        char[] earnedExp = String.valueOf(BattleScreen.getEarnedExp()).toCharArray();
        Game.text.drawTextAligned(earnedExp, 0, earnedExp.length, layout.getX(0x45, 13) + Game.text.measureIndex(0xf4) + 10, layout.getY(0x45, 13), 0, 0);
        Game.text.drawAligned(0xfc, layout.getX(0x45, 14) + Game.text.measureIndex(0xf5) + 10, layout.getY(0x45, 14), 0, 0);
        Game.text.drawAligned(0xfc, layout.getX(0x45, 15) + Game.text.measureIndex(0xf6) + 10, layout.getY(0x45, 15), 0, 0);

        char[] earnedGold = String.valueOf(BattleScreen.getEarnedGold()).toCharArray();
        Game.text.drawTextAligned(earnedGold, 0, earnedGold.length,
                layout.getX(0x45, 14) + Game.text.measureIndex(0xf5) + Game.text.measureIndex(0xfc) + 10,
                layout.getY(0x45, 14), 0, 0);

        char[] money = String.valueOf(BattleScreen.getPlayerGold()).toCharArray();
        Game.text.drawTextAligned(money, 0, money.length,
                layout.getX(0x45, 15) + Game.text.measureIndex(0xf6) + Game.text.measureIndex(0xfc) + 10,
                layout.getY(0x45, 15), 0, 0);

        // The drop icon appears only when the party board holds at least one drop.
        if (party.getBoardState().dropCount >= 1)
            Game.text.drawCentered(0x113, layout.getX(0x45, 16), layout.getY(0x45, 16), 0, 0);
        controller.clearAll();
        // The overlay pages are drawn last so they cover the party panels.
        if (showDropPage) drawDropPage();
        if (showLevelUpPage) drawLevelUpPage();
        dirty = false;
    }

    public final void onExit() {}
}
