/*
 * Shows the skills a hero can use in battle as a paged panel of four entries in two columns. The
 * constructor collects matching skill ids into skillIds. paint draws the panel by state: states 1,
 * 2, 4 and 5 draw only the panel, offset horizontally by shift, which scrollBy sets while the
 * panel slides. State 3 shows a fixed text line, and state 7 draws the full list with icons,
 * prices, a description, a cursor sprite, an element rating and touch buttons registered with the
 * controller. selectedSkill maps the focus position back to a skill id.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemListMenu extends BaseScreen implements Focusable {
    /**
     * Cursor sprite made from frame 4 of the battle font layout; state 7 positions and draws it
     * beside the focused entry, and states 1 and 4 remove it from the screen's sprite list.
     */
    private Sprite pointer = null;
    /**
     * Horizontal offset added to panel frame 56 and to its dirty rectangle while sliding; written
     * by scrollBy.
     */
    int shift;
    int waitFrames;
    /**
     * Reused rectangle buffer filled by getFrameRect and passed to markDirty, so paint allocates
     * no rectangle per frame.
     */
    private int[] bounds = new int[4];
    /**
     * Index into skillIds of the first of the four visible entries; values of 4 or more show the
     * previous-page arrow.
     */
    int firstVisible;
    int result;
    /**
     * Number of meaningful entries in skillIds; later slots keep stale or zero values.
     */
    int total;
    int slideStep;
    /**
     * Holds at most 100 ids, so the non-tutorial loop needs GameData.SKILLS compatible skills to
     * stay within that count.
     */
    int[] skillIds = new int[100];

    ItemListMenu(int hero) {
        // In the tutorial battle only the first five items are listed and no message is shown.
        if (BattleScreen.tutorialActive) {
            this.total = 0;
            for (int i = 0; i < 5; i++) {
                this.skillIds[this.total++] = i;
            }
        } else {
            this.total = 0;
            // Ids are stored in ascending order, so list position follows skill id order.
            for (int i = 0; i < GameData.SKILLS; i++) {
                if (Game.skills.isCompatible(i, hero)) {
                    this.skillIds[this.total++] = i;
                }
            }
            // An empty list shows a different message than a non-empty one.
            if (this.total == 0) {
                Game.statusBar.setTabs(84, 72);
            } else {
                Game.statusBar.setTabs(84, 73);
            }
        }
        // The cursor is built now but gets its position only when paint reaches state 7.
        Layout fontData = BattleScreen.getFontData();
        this.pointer = new Sprite(fontData, 0, 0);
        this.pointer.setFrame(4);
        this.controller = new Controller(this);
    }

    /**
     * Returns the id at the focus position, e.g. focus 2 gives skillIds[2]. The focus must be
     * below total or a stale slot is read.
     */
    public final int selectedSkill() {
        return this.skillIds[getFocus()];
    }

    /**
     * No skill can be cast while the chosen slot is silenced. Otherwise the
     * price must not exceed stat 3 of that entry.
     */
    public static boolean isAffordable(int itemIdx) {
        // Reads the acting member's silence counter and stat from the party board. A price equal
        // to the stat still passes, e.g. price 8 with stat 8 returns true, and price 9 returns
        // false.
        EntryTable entries = BattleScreen.getPartyBoard().getBoardState();
        int index = BattleScreen.actingMember();
        if (entries.silence[index] > 0) {
            return false;
        }
        if (Game.skills.getPrice(itemIdx) <= BattleScreen.getStat(index, 3)) {
            return true;
        }
        return false;
    }

    /**
     * Draws three type icons joined by frame 29, with the element's own type in the middle between
     * two fixed neighbours. Element 5 draws nothing.
     */
    public static void drawRating(int element, int targetX, int targetY) {
        int leftElement = 0;
        int rightElement = 0;
        // Each element 0 to 4 gets two fixed neighbours, e.g. element 2 draws 0 on the left and 1
        // on the right. Values outside 0 to 5 leave both neighbours at 0 and still draw.
        switch (element) {
            case 0:
                leftElement = 3;
                rightElement = 2;
                break;
            case 1:
                leftElement = 2;
                rightElement = 4;
                break;
            case 2:
                leftElement = 0;
                rightElement = 1;
                break;
            case 3:
                leftElement = 4;
                rightElement = 0;
                break;
            case 4:
                leftElement = 1;
                rightElement = 3;
                break;
            case 5:
                return;
            default:
                break;
        }
        Layout fontData = BattleScreen.getFontData();
        fontData.drawFrame(37 + Constants.elementIcons[leftElement], targetX + 0, targetY + 0, 0);
        // The icons land at x offsets 0, 20 and 40, and the link frames at 15 and 35, six pixels
        // lower: 15 then 15 + 5 = 20, 20 + 15 = 35, 35 + 5 = 40.
        int firstLinkX = 0 + 15;
        fontData.drawFrame(29, targetX + firstLinkX, targetY + 6, 0);
        int middleX = firstLinkX + 5;
        fontData.drawFrame(37 + Constants.elementIcons[element], targetX + middleX, targetY + 0, 0);
        int secondLinkX = middleX + 15;
        fontData.drawFrame(29, targetX + secondLinkX, targetY + 6, 0);
        fontData.drawFrame(37 + Constants.elementIcons[rightElement], targetX + (secondLinkX + 5), targetY + 0, 0);
    }

    /**
     * Returns false while shift has not yet reached the target. slideIn moves from minus the panel
     * width and is done at 0 or more; otherwise it is done at minus the width or less.
     */
    boolean scrollBy(int step, boolean slideIn, boolean invertDirection) {
        Layout fontData = BattleScreen.getFontData();
        if (fontData == null) {
            return false;
        }
        // The slide distance is the width of panel frame 56. The invertDirection argument does not
        // affect the result.
        int width = fontData.getWidth(56);
        int start = 0;
        int end = 0;
        // shift comes from BattleScreen.lerp over 4 steps. Sliding in runs from -width to 0,
        // sliding out from 0 to -width; e.g. width 120 slides between -120 and 0.
        if (slideIn) {
            start = -width;
            this.shift = BattleScreen.lerp(step, 4, start, 0);
        } else {
            end = -width;
            this.shift = BattleScreen.lerp(step, 4, 0, end);
        }
        // When sliding in, start is below end, so it is done once shift reaches 0. When sliding
        // out, end is -width, so it is done once shift is at or below -width.
        if (start < end) {
            if (this.shift < end) {
                return false;
            }
            return true;
        } else if (this.shift > end) {
            return false;
        } else {
            return true;
        }
    }

    public final void paint(Graphics graphics) {
        Layout fontData = BattleScreen.getFontData();
        // States 1 and 4 also take the cursor off the screen before drawing the shifted panel.
        // States 2 and 5 draw the same panel without touching the cursor.
        switch (getState()) {
            case 1:
            case 4:
                BattleScreen.removeSprite(this.pointer);
                if (fontData != null) {
                    fontData.getFrameRect(this.bounds, 56, 0, 0, 0);
                    // Only the x edges move with shift, because the panel slides horizontally and
                    // its dirty area must follow it.
                    this.bounds[0] = this.bounds[0] + this.shift;
                    this.bounds[2] = this.bounds[2] + this.shift;
                    BattleScreen.markDirty(this.bounds);
                    fontData.drawFrame(56, 0 + this.shift, 0, 0);
                }
                break;
            case 2:
            case 5:
                fontData.getFrameRect(this.bounds, 56, 0, 0, 0);
                this.bounds[0] = this.bounds[0] + this.shift;
                this.bounds[2] = this.bounds[2] + this.shift;
                BattleScreen.markDirty(this.bounds);
                fontData.drawFrame(56, 0 + this.shift, 0, 0);
                break;
            case 3: {
                fontData.drawFrame(56, 0, 0, 0);
                char[] scratch = BattleScreen.getCharBuffer();
                int length = Game.text.copyLine(228, scratch, 0);
                Game.text.drawTextAligned(scratch, 0, length, 0 + 8, 0 + 70, 0, 0);
                Game.statusBar.setTabs(72, 72);
                break;
            }
            case 7: {
                Layout listData = BattleScreen.getFontData();
                listData.drawFrame(56, 0, 0, 0);
                int current = this.getFocus();
                int slotShift;
                // slotShift is the x offset of the right column. column starts equal to it, so the
                // first toggle in the loop puts entry 0 in the left column.
                int column = slotShift = listData.getFrameX(56, 3, 6);
                int group = -1;
                // Outside tutorial steps 5 and 6 a button group is registered. Otherwise group
                // stays -1, which also stops the per-entry touch areas below.
                if (!BattleScreen.tutorialActive || BattleScreen.tutorialStep != 5 && BattleScreen.tutorialStep != 6) {
                    group = this.controller.addIconButton(1, 15, 2, 36, 4, 36);
                }
                // Two items per row; the column alternates between left and right
                for (int entry = 0; entry < 4 && this.firstVisible + entry < this.total; entry++) {
                    if (column == 0) {
                        column = slotShift;
                    } else {
                        column = 0;
                    }
                    int skill = this.skillIds[this.firstVisible + entry];
                    char[] skillName = Game.skills.getName(skill);
                    int element = Game.skills.getElement(skill);
                    int price = Game.skills.getPrice(skill);
                    int slotX = listData.getX(56, 2) + column;
                    int slotY = listData.getY(56, 2);
                    if ((!BattleScreen.tutorialActive || BattleScreen.tutorialStep > 6) && group != -1) {
                        // Rows are 30 pixels apart: entries 0 and 1 sit at slotY, entries 2 and 3
                        // at slotY + 30. A right-column touch area starts 20 pixels further right
                        // and is 20 pixels narrower than frame 22.
                        this.controller.addLayerButton(1, group, slotX + (column == 0 ? 0 : 20), slotY + ((entry / 2) * 30), Game.uiSprite.getWidth(22) - 20, Game.uiSprite.getHeight(22), 0);
                    }
                    int textX = slotX + Game.uiSprite.getX(22, 0);
                    int textY = slotY + Game.uiSprite.getY(22, 0);
                    int iconState;
                    // An entry is drawn as usable only when it is affordable and usable in battle.
                    // Otherwise it gets frame 34 with the overlay frame 28, and it never gets the
                    // focus highlight frame 27.
                    if (isAffordable(skill) && Game.skills.isBattleUsable(skill)) {
                        iconState = 0;
                    } else {
                        iconState = 3;
                    }
                    if (iconState == 0) {
                        // A usable entry with element 5 still shows frame 34, the same base frame
                        // as an unusable one.
                        if (element != 5) {
                            Game.uiSprite.drawFrame(22 + Constants.elementIcons[element], slotX, slotY + ((entry / 2) * 30), 0);
                        } else {
                            Game.uiSprite.drawFrame(34, slotX, slotY + ((entry / 2) * 30), 0);
                        }
                        if (this.firstVisible + entry == current) {
                            Game.uiSprite.drawFrame(27, slotX, slotY + ((entry / 2) * 30), 0);
                        }
                    } else {
                        Game.uiSprite.drawFrame(34, slotX, slotY + ((entry / 2) * 30), 0);
                        Game.uiSprite.drawFrame(28, slotX, slotY + ((entry / 2) * 30), 0);
                    }
                    Game.text.drawPulsingText(skillName, 0, skillName.length, textX, textY + ((entry / 2) * 30), 0, 0, 70, 12, entry);
                    char[] priceChars = String.valueOf(price).toCharArray();
                    // The price is drawn in the same column at the x of uiSprite frame 22 point 1,
                    // passing 8 as the last argument.
                    Game.text.drawTextAligned(priceChars, 0, priceChars.length, listData.getX(56, 2) + Game.uiSprite.getX(22, 1) + column, textY + ((entry / 2) * 30), 0, 8);
                }
                // An element-5 description gets width 215 instead of 165, matching drawRating,
                // which draws nothing for element 5. Only tutorial step 5 with element 5 passes 1
                // instead of 4 as the last argument.
                char[] description = Game.skills.getDescription(this.skillIds[current]);
                int selectedElement = Game.skills.getElement(this.selectedSkill());
                if (BattleScreen.tutorialActive && BattleScreen.tutorialStep == 5) {
                    if (selectedElement != 5) {
                        Game.text.drawPulsingText(description, 0, description.length, listData.getX(56, 5), listData.getY(56, 5), 5, 0, 165, 12, 4);
                    } else {
                        Game.text.drawPulsingText(description, 0, description.length, listData.getX(56, 5), listData.getY(56, 5), 5, 0, 215, 12, 1);
                    }
                } else if (selectedElement != 5) {
                    Game.text.drawPulsingText(description, 0, description.length, listData.getX(56, 5), listData.getY(56, 5), 5, 0, 165, 12, 4);
                } else {
                    Game.text.drawPulsingText(description, 0, description.length, listData.getX(56, 5), listData.getY(56, 5), 5, 0, 215, 12, 4);
                }
                // The cursor position follows the focused entry's place on the page. For example,
                // current 5 with firstVisible 4 gives row 1: the right column, first line, y
                // offset 30 * (1 / 2) = 0.
                int row = current - this.firstVisible;
                int rowShift;
                if (row % 2 == 0) {
                    rowShift = 0;
                } else {
                    rowShift = slotShift;
                }
                listData.getFrameRect(this.bounds, 56, 0, 0, 0);
                if (row < 4) {
                    this.pointer.setPos(listData.getX(56, 0) + rowShift - 4, listData.getY(56, 0) + 30 * (row / 2));
                    BattleScreen.addSprite(this.pointer);
                    BattleScreen.markDirty(this.pointer.computeBounds());
                    this.pointer.draw(graphics);
                }
                // In tutorial step 6 the rating blinks, shown on 10 of every 20 frames when
                // frameCounter % 20 is above 9.
                if (!BattleScreen.tutorialActive || BattleScreen.tutorialStep != 6 || Game.frameCounter % 20 > 9) {
                    drawRating(selectedElement, listData.getX(56, 9), listData.getY(56, 9));
                }
                if (!BattleScreen.tutorialActive) {
                    // Two 40 by 40 buttons are centred on panel points 7 and 8. After both are
                    // added, lastAddedIndex is the second and lastAddedIndex - 1 the first.
                    this.controller.addButton(1, fontData.getX(56, 7) - 20, fontData.getY(56, 7) - 20, 40, 40, 0, 0, 2, 35, 35, 35);
                    this.controller.addButton(1, fontData.getX(56, 8) - 20, fontData.getY(56, 8) - 20, 40, 40, 0, 2, 2, 34, 34, 34);
                }
                if (!BattleScreen.tutorialActive) {
                    // The previous-page arrow appears only when an earlier page exists, and the
                    // next-page arrow only when entries remain past the four shown. Frames 41 and
                    // 42 are the pressed forms of 37 and 38.
                    if (this.firstVisible >= 4) {
                        if (this.controller.isButtonActive(1, this.controller.lastAddedIndex - 1, 0)) {
                            Game.uiSprite.drawFrame(41, fontData.getX(56, 7), fontData.getY(56, 7), 0);
                        } else {
                            Game.uiSprite.drawFrame(37, fontData.getX(56, 7), fontData.getY(56, 7), 0);
                        }
                    }
                    if (4 + this.firstVisible < this.total) {
                        if (this.controller.isButtonActive(1, this.controller.lastAddedIndex, 1)) {
                            Game.uiSprite.drawFrame(42, fontData.getX(56, 8), fontData.getY(56, 8), 0);
                            // Leaving the switch here skips the normal arrow frame; the dirty flag
                            // below is still cleared.
                            break;
                        }
                        Game.uiSprite.drawFrame(38, fontData.getX(56, 8), fontData.getY(56, 8), 0);
                    }
                }
                break;
            }
            default:
                break;
        }
        // Cleared after every paint, whatever the state.
        this.dirty = false;
    }
}
