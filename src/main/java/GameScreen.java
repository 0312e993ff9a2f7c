/*
 * Runs the in-game pause menu: a main list of six entries that leads to item use, character status
 * with equipment changes, quest details, skill casting, battle formation and a system menu with
 * save, load, help, card and quit choices. The static state picks the screen, and phase picks the
 * step inside it. handleInput, reached through update, moves the cursors and switches both values.
 * The paint method onStart draws the matching screen, usually by redrawing static parts into the
 * shared off-screen buffer only while dirty and blitting that buffer every frame; onStop then
 * draws the cursor sprite and message boxes on top. Touch callbacks such as setCursor, setRow and
 * moveCursorTo write the same cursor fields, and the scratch arrays itemIds, count and stats mean
 * something different on each screen, so they must be refilled whenever the state changes.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameObject {

    /**
     * Status bar title ids, indexed by the main menu selection when an entry is opened.
     */
    private final int[] entryIcons = {0x40, 0x41, 0x42, 0x43, 0x44, 0x45};
    /**
     * Current screen: 0 main menu, 1 item category, 2 status and equipment, 3 quest list, 4
     * skills, 5 formation, 6 system menu, 7 item list, 8 system sub-screens, 9 quest detail. It is
     * static, so every instance and the static draw helpers see the same value. Change it only
     * through setState so that the status bar and dirty marking follow.
     */
    private static int state;
    /**
     * Constructor argument. After a save is acknowledged in state 8 phase 6, modes 0 and 2 return
     * to the slot list, while mode 1 leaves through Game.setScene.
     */
    private int mode;
    /**
     * Member count, read once in the constructor and never refreshed by this class. It bounds
     * every party row loop, target cursor and tab strip.
     */
    private int partySize;
    /**
     * Step within the current state; for example, in state 4 phase 0 picks a member and phase 1
     * picks a skill. handleInput compares it before and after each tick to raise the redraw flag.
     */
    private int phase;
    /**
     * Member whose MP pays for skills in state 4. It is set from cursor when a member is
     * confirmed, and copied back into cursor on cancel.
     */
    private int caster;
    /**
     * First visible row of the item and skill lists. In formation phase 1 it holds the slot picked
     * for moving; in state 8 it holds the save slot (0..2) or the help tab (0..4).
     */
    private int scrollIndex;
    /**
     * Member index in states 2, 4 and 7; option index in confirm dialogs, where 0 confirms; help
     * page in state 8 phase 10.
     */
    private int cursor;
    /**
     * Main menu entry (0..5) in state 0 and formation slot (0..7) in state 5.
     */
    private int selection;
    /**
     * Row of the open sub-list: item category (0..2) in states 1 and 7, equipment row (0..5) in
     * state 2, quest row (0..1) in states 3 and 9, skill row within the window in state 4, and
     * system row in states 6 and 8.
     */
    private int subCursor;
    /**
     * Visible row of the item list (state 7) or of the equipment candidate list (state 2 phase 1),
     * and the target member in state 4 phase 2.
     */
    private int row;
    /**
     * First candidate row shown in the three-row equipment list; offset plus row indexes itemIds.
     */
    private int offset;
    private Layout layout;
    /**
     * Animated selection marker. handleInput moves it, advances its frame and marks its old and
     * new bounds dirty every tick.
     */
    private Sprite cursorSprite;
    /**
     * Acknowledge icon painted with the save, load and encounter-effect messages.
     */
    private Sprite infoSprite;
    /**
     * Up and down markers for the stats that a candidate item raises or lowers.
     */
    private Sprite[] statArrows;
    private Sprite[] slotSprites;
    private Sprite background;
    private Sprite[] arrowSprites;
    /**
     * True while a skill or item targets the whole party (target kind 1 or 7). The cursor is then
     * drawn on every member row and the effect is applied to all members.
     */
    private boolean partyWide;
    /**
     * Sprites for formation members, indexed by member and created lazily on the first visit to
     * state 2 or 5. The entry is null for a member without a formation slot.
     */
    private Sprite[] memberSprites;
    /**
     * Scratch table whose meaning depends on the state. In state 2: [0..5] base stats, [6..11]
     * bonuses of all equipped items, [12..17] bonuses of every slot except the edited row, and
     * [18..23] bonuses of the highlighted candidate. In state 5, updateFormation rewrites it as a
     * slot-to-member map.
     */
    private int[] stats = new int[24];
    /**
     * Scratch text for composed lines such as the sound option and slot messages, and for
     * equipment descriptions.
     */
    private char[] textBuffer = new char[40];
    /**
     * Number of valid entries at the front of itemIds.
     */
    private int count;
    /**
     * Current list of item, skill or equipment ids. Its capacity is 300, so the filling loops
     * assume no list grows past that. The equipment list puts -1 first as the unequip choice.
     */
    private int[] itemIds = new int[300];
    /**
     * Targets handed to apply(). Index 0 alone is used for single-target use, up to partySize for
     * party-wide use.
     */
    private PlayerStats[] heroes = new PlayerStats[GameData.MEMBERS];
    /**
     * Raw save records for slots 0..2. loadSaveData reads them lazily, saveGame updates them, and
     * release sets the field back to null.
     */
    private byte[][] saveData;
    /**
     * Set while the card screen is attached as a child. onStop skips the single cursor while it is
     * set, and onPointer clears it.
     */
    private CardScreen cardScreen;
    /**
     * Text id that onStop shows in the message box of state 4 phase 3 and state 7 phase 2.
     */
    private int messageId = 0;
    /**
     * True when the buffer-backed parts must be redrawn. Each draw routine clears it after
     * restoring Game.graphics.
     */
    private boolean dirty = false;
    /**
     * Controller ids of the up and down list arrows, -1 when none is registered. They are kept
     * across frames because addButton may return a negative value when no new button is added.
     */
    private int upHitId;
    private int downHitId;
    /**
     * Per-member offset added to frame 37 for the icon shown beside the status values, indexed by
     * cursor.
     */
    private static final int[] memberElements = {1, 4, 3, 0, 2};
    /**
     * Maps an equipment row on the status screen to the slot index used by getItemAt and
     * setItemAt, and to the category a candidate must have. Row 0 uses slot 4 and row 1 uses slot
     * 0.
     */
    private static final int[] itemOrder = {4, 0, 1, 2, 3, 5};
    /**
     * Icon offsets added to frame 43 for equipment rows 1..5; row 0 uses a member-specific icon
     * instead.
     */
    private static final int[] rowOrder = {0, 2, 3, 4, 5, 6};
    /**
     * Scroll positions of the main quest and side quest descriptions, static so scrolling
     * continues across frames and instances. Starting at -1000 makes the first check of a long
     * description restart it at the bottom of its box.
     */
    static int descriptionY = -1000;
    static int sideDescriptionY = -1000;
    /**
     * Screen positions of the eight formation slots, taken from frame 62. They are static and
     * filled by every constructor after the initial setState.
     */
    private static int[] xPositions;
    private static int[] yPositions;
    /**
     * Highest page index of the tab drawn last by drawHelpPage, read by the help paint code on the
     * next frame.
     */
    public static int lastHelpPage;
    /**
     * Returned by isFinished. setState and any phase change in handleInput set it, and each paint
     * clears it at the start.
     */
    private boolean redraw = false;

    static {
        int[] order = {0, 2, 4, 1, 3, 5};
    }

    /**
     * mode 0 opens the main menu. mode 1 opens the system menu with the start-up confirmation
     * (phase 8) over the save data. mode 2 opens the system menu directly after Game.clearScreen.
     */
    GameScreen(int mode) {
        // -1 marks that no arrow button has been registered yet.
        downHitId = -1;
        upHitId = -1;
        this.mode = mode;
        // Scene backdrop, painted at the camera position before each menu frame.
        this.background = GameFlow.memoryManager.getPlayerSprite();
        this.layout = Game.gameData.getLayout();
        // Every menu sprite shares the sheet from Game.gameData.getLayout(); the anim ids pick the
        // cursor, info, arrow and slot animations.
        this.cursorSprite = new Sprite(this.layout, 0, 0);
        this.cursorSprite.setAnimChecked(5);
        this.infoSprite = new Sprite(this.layout, 0, 0);
        this.infoSprite.setAnimChecked(13);
        this.statArrows = new Sprite[2];
        for (int index = 0; index < 2; index++) {
            this.statArrows[index] = new Sprite(this.layout, 0, 0);
        }
        this.statArrows[0].setAnimChecked(10);
        this.statArrows[1].setAnimChecked(9);
        this.slotSprites = new Sprite[2];
        for (int index = 0; index < 2; index++) {
            this.slotSprites[index] = new Sprite(this.layout, 0, 0);
        }
        this.slotSprites[0].setAnimChecked(8);
        this.slotSprites[1].setAnimChecked(7);
        this.arrowSprites = new Sprite[2];
        for (int index = 0; index < 2; index++) {
            this.arrowSprites[index] = new Sprite(this.layout, 0, 0);
        }
        this.arrowSprites[0].setAnimChecked(12);
        this.arrowSprites[1].setAnimChecked(11);
        // Read once here and never refreshed by this class.
        this.partySize = Game.gameData.getPartySize();
        // Mode 0 starts on the main menu. The other modes start in the system screens with the
        // cursor on the first system row.
        if (this.mode == 0) {
            this.setState(0, 0);
        } else if (this.mode == 1) {
            // Phase must be 8 before setState(8, 1), because handleInput for state 8 reads it on
            // the next tick.
            this.phase = 8;
            this.selection = 0;
            this.cursor = 0;
            this.loadSaveData();
            this.setState(8, 1);
            // Puts the cursor on the first option row of frame 152.
            this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2));
            // Title 147, the same title used when the first system row is opened.
            Game.statusBar.setTitle(147, 0);
        } else if (this.mode == 2) {
            Game.markAllDirty();
            this.setState(6, 0);
            this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2));
        }
        // Filled after setState, which does not read them. The formation screen and the touch
        // callbacks index them with slot numbers 0..7.
        xPositions = new int[8];
        yPositions = new int[8];
        for (int index = 0; index < 8; index++) {
            xPositions[index] = this.layout.getX(62, index);
            yPositions[index] = this.layout.getY(62, index);
        }
        // Forces the first paint to build the buffer.
        this.dirty = true;
        // The Controller collects touch buttons registered during painting and routes hits back to
        // this screen.
        this.controller = new Controller(this);
    }

    /**
     * Called when the menu closes. It clears the title, drops the sprites, takes the member
     * sprites out of the render list that loadMemberSprites added them to, forgets the save cache
     * and calls unloadAll on the game data.
     */
    public final void release() {
        Game.statusBar.setTitle(-1, 0);
        this.cursorSprite = null;
        this.infoSprite = null;
        if (this.memberSprites != null) {
            for (int index = 0; index < this.memberSprites.length; index++) {
                if (this.memberSprites[index] != null) {
                    Game.gameData.removeSprite(this.memberSprites[index]);
                    this.memberSprites[index] = null;
                }
            }
            this.memberSprites = null;
        }
        this.saveData = null;
        Game.gameData.unloadAll();
    }

    /**
     * Reads the three save slots only once. Later calls keep the cache, which saveGame updates in
     * place, so the slot list does not re-read storage after a save.
     */
    private void loadSaveData() {
        if (this.saveData == null) {
            this.saveData = new byte[3][];
            for (int slot = 0; slot < 3; slot++) {
                this.saveData[slot] = BattleScreen.loadSaveFile("SaveData", slot);
            }
        }
    }

    /**
     * Creates one sprite per member that has a formation slot, adds each to the game data's sprite
     * list and hides it with draw flag 32768. States 2 and 5 both call it on entry.
     */
    private void loadMemberSprites() {
        // Second entry: only flags on members 0 and 2 are set again, on those that were placed.
        if (this.memberSprites != null) {
            if (this.memberSprites[0] != null) {
                this.memberSprites[0].animSet.setFlag(1);
            }
            if (this.memberSprites[2] != null) {
                this.memberSprites[2].animSet.setFlag(0);
            }
            return;
        }
        this.memberSprites = new Sprite[GameData.MEMBERS];
        for (int member = 0; member < GameData.MEMBERS; member++) {
            if (Game.gameData.getSlotIndex(member) >= 0) {
                Layout memberLayout;
                if ((memberLayout = Game.gameData.getHeroLayout(member)) != null) {
                    memberLayout.loadImages();
                } else {
                    // Member 2 is loaded from file 0 and recoloured with palette 1 below, so it
                    // shares the base art of member 0.
                    int fileIndex = member;
                    if (member == 2) {
                        fileIndex = 0;
                    }
                    // Writes the ASCII digit of fileIndex into position 5 of the shared path; for
                    // example, member 3 gives '3'. The buffer keeps that digit after the call.
                    Game.pathBuffer[5] = (char) (fileIndex + 48);
                    byte[] data = BattleScreen.loadResource(new String(Game.pathBuffer));
                    (memberLayout = new Layout()).load(data, 0);
                    if (member == 2) {
                        memberLayout.loadPalette(1, BattleScreen.readRecord(BattleScreen.loadResource("/MP"), 3));
                        memberLayout.selectPalette(1);
                    }
                }
                // Members 0 and 2 get different layout flags. The second-entry branch above sets
                // the same flags again.
                if (member == 0) {
                    memberLayout.setFlag(1);
                }
                if (member == 2) {
                    memberLayout.setFlag(0);
                }
                this.memberSprites[member] = new Sprite(memberLayout, 0, 0);
                Game.gameData.addSprite(this.memberSprites[member]);
                // Flag 32768 is set while the sprite is not shown in formation view.
                // updateFormation clears it, and hideMemberSprites sets it again when leaving.
                this.memberSprites[member].addDrawFlags(32768);
            }
        }
    }

    /**
     * Hides every member sprite before leaving states 2 and 5. It needs memberSprites to exist,
     * which loadMemberSprites guarantees on entry to both states.
     */
    private void hideMemberSprites() {
        for (int member = 0; member < GameData.MEMBERS; member++) {
            if (this.memberSprites[member] != null) {
                this.memberSprites[member].addDrawFlags(32768);
            }
        }
    }

    /**
     * Draws with the digit font whose glyphs start at frame 9.
     */
    private static void drawNumber(int value, int x, int y, int align, int digits) {
        drawDigits(value, x, y, align, digits, 0);
    }

    /**
     * Draws `digits` positions of `value`, taking value / 10^(digits-1-position) % 10 for each;
     * higher digits are dropped, so 12345 with 4 digits shows 2345. Leading zeros are skipped, but
     * the last position is always drawn, so 0 shows a single zero. With align 0 the digits keep
     * fixed positions: 42 in 4 digits lands at x+2w and x+3w. With align 4 each skipped zero pulls
     * the start left, so 42 lands at x and x+w. Align 8 moves the whole field so it ends at x.
     */
    private static void drawDigits(int value, int x, int y, int align, int digits, int font) {
        Layout sheet = Game.gameData.getLayout();
        int firstGlyph;
        if (font == 0) {
            // Each font is a run of ten consecutive frames: 9..18 for font 0 and 19..28 for font
            // 1. Every digit is assumed to be as wide as the first glyph.
            firstGlyph = 9;
        } else {
            firstGlyph = 19;
        }
        int digitWidth = sheet.getWidth(firstGlyph);
        int drawX = x;
        if (align == 8) {
            drawX = x - digitWidth * digits;
        }
        // The divisor starts at 10^(digits-1), for example 1000 for four digits, and drops tenfold
        // per position.
        int divisor = 1;
        for (int index = 0; index < digits - 1; index++) {
            divisor *= 10;
        }
        int started = 0;
        for (int position = 0; position < digits; position++) {
            int digit = value / divisor % 10;
            divisor /= 10;
            if (started == 0 && digit == 0 && position != digits - 1) {
                // leading zeros are skipped; right-aligned numbers shift left instead
                if (align == 4) {
                    drawX -= digitWidth;
                }
            } else {
                started = 1;
                sheet.drawFrame(firstGlyph + digit, drawX + position * digitWidth, y, 0);
            }
        }
    }

    /**
     * Draws the header strip with the current stage name and gold. Static, so the title menu can
     * draw it too.
     */
    static void drawHeader() {
        Layout layout = Game.gameData.getLayout();
        layout.drawFrame(0x9a, 0, 0, 0);
        // The stage title text comes from the current stage through QuestTable.levelIconId.
        int stageText = QuestTable.levelIconId(GameFlow.instance.getStage());
        Game.text.drawCentered(stageText, layout.getX(0x9a, 0), layout.getY(0x9a, 0), 0, 8);
        String gold = String.valueOf(Game.gameData.getGold());
        char[] goldChars = String.valueOf(new StringBuffer(gold).toString()).toCharArray();
        // Label 0x28 is placed at the anchor minus the gold text's width, and the gold digits are
        // drawn at the anchor itself with flag 8. This keeps the label just before the number
        // however many digits it has.
        Game.text.drawCentered(0x28, layout.getX(0x9a, 1) - TextMeasure.stringWidth(goldChars, 0, goldChars.length), layout.getY(0x9a, 1), 0, 8);
        Game.text.drawTextAligned(goldChars, 0, goldChars.length, layout.getX(0x9a, 1), layout.getY(0x9a, 1), 0, 8);
    }

    /**
     * Static parts go into the off-screen buffer only when dirty. Each frame blits the buffer and
     * then draws the animated highlight directly. Other menus call this while the buffer is
     * already the target, so it must restore Game.graphics itself.
     */
    private void drawMainMenu() {
        if (this.dirty) {
            // Routes Game.graphics and Layout to the buffer. Nested callers have already done
            // this, so the saved value is the one they expect back.
            Graphics saved = Game.graphics;
            Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
            Game.graphics.setColor(0);
            // Only the top 336 rows of the buffer are cleared and clipped.
            Game.graphics.fillRect(0, 0, Game.WIDTH, 336);
            Game.graphics.setClip(0, 0, Game.WIDTH, 336);
            this.layout.drawFrame(0x9a, 0, 0, 0);
            // The skill screen (state 4) draws its own party rows, so the shared rows are left out
            // there.
            if (state != 4) {
                for (int member = 0; member < this.partySize; member++) {
                    this.layout.drawFrame(0x96, 0, this.layout.getY(0x95, 0) + member * 53, 0);
                    drawCharacterRow(member, this.layout.getX(0x95, 0), this.layout.getY(0x95, 0) + member * 53, true, false);
                }
                // Frame 51 of the UI sheet covers the party area in every phase except 1.
                if (this.phase != 1) {
                    Game.uiSprite.drawFrame(51, 0, 0, 0);
                }
            }
            if (state == 0) {
                this.layout.drawFrame(0x99, 0, 0, 0);
            }
            int hit;
            // Touch rows for the six entries are registered only on the main menu itself, and only
            // when addImageButton returns a new group. fillRow spaces them 40 px apart, like the
            // drawn entries.
            if (state == 0 && (hit = this.controller.addImageButton(1, 14, 0, 52, 4, 52, 0, 2)) != -1) {
                this.controller.fillRow(1, hit, 6, this.layout.getX(0x99, 0), this.layout.getY(0x99, 0), this.layout.getWidth(0x9b), this.layout.getHeight(0x9b), 0, 0, 40);
            }
            this.drawHeader();
            if (state == 0) {
                for (int entry = 0; entry < 6; entry++) {
                    this.layout.drawFrame(0x97, this.layout.getX(0x99, 0), this.layout.getY(0x99, 0) + entry * 40, 0);
                    // Entry labels are text ids 64..69 in style 6; the selected one is redrawn in
                    // style 5 every frame below.
                    Game.text.drawAligned(entry + 64, this.layout.getX(0x99, 1), this.layout.getY(0x99, 1) + entry * 40, 6, 1);
                }
            }
            // Restores the caller's target before the blit below.
            Game.graphics = saved;
            Layout.setGraphics(saved);
            this.dirty = false;
        }
        // The static picture is blitted every frame, even when nothing changed.
        Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
        if (state == 0) {
            // Blink: while action 0 is pending, frames 10..19 of every 20 show the plain frame
            // 0x97; otherwise the highlighted frame 0x9b is shown, unless a soft key is touched.
            // With TouchZone.soundOn false, the plain frame is always used.
            if (Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
                this.layout.drawFrame(0x97, this.layout.getX(0x99, 0), this.layout.getY(0x99, 0) + this.selection * 40, 0);
            } else if (!TouchZone.softKeyTouched) {
                this.layout.drawFrame(0x9b, this.layout.getX(0x99, 0), this.layout.getY(0x99, 0) + this.selection * 40, 0);
            }
            Game.text.drawAligned(64 + this.selection, this.layout.getX(0x99, 1), this.layout.getY(0x99, 1) + this.selection * 40, 5, 1);
        }
    }

    /**
     * Collects owned items (count above zero) of one category into itemIds, in id order: category
     * 0 tests flag 4, category 1 tests flag 56, and any other value tests flag 64. count is reset
     * first, so an empty category leaves count at 0, which the item screen shows as text 44.
     */
    private void fillItemList(int category) {
        int flag;
        if (category == 0) {
            flag = 4;
        } else if (category == 1) {
            flag = 56;
        } else {
            flag = 64;
        }
        this.count = 0;
        for (int item = 0; item < GameData.ITEMS; item++) {
            if (Game.gameData.getItemCount(item) > 0 && Game.items.hasFlag(item, flag)) {
                this.itemIds[this.count++] = item;
            }
        }
    }

    /**
     * Draws the category box for state 1; state 7 also calls it for its backdrop. The main menu is
     * drawn first inside the dirty block, so the category box lands on top of it in the buffer.
     * The nested drawMainMenu clears dirty, which is why it is cleared again here.
     */
    private void drawItemMenu() {
        if (this.dirty) {
            Graphics saved = Game.graphics;
            Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
            int hit;
            // Three category rows 30 px apart, registered only during a rebuild.
            if ((hit = this.controller.addImageButton(1, 14, 0, 43, 4, 43, 0, 2)) != -1) {
                this.controller.fillRow(1, hit, 3, this.layout.getX(0x9c, 0), this.layout.getY(0x9c, 0), this.layout.getWidth(0x9b), this.layout.getHeight(0x9b), 0, 0, 30);
            }
            this.drawMainMenu();
            // State 7 reuses this method only for the backdrop, so the category list itself is
            // drawn only in state 1.
            if (state == 1) {
                this.layout.drawFrame(0x9c, 0, 0, 0);
                for (int entry = 0; entry < 3; entry++) {
                    this.layout.drawFrame(0x97, this.layout.getX(0x9c, 0), this.layout.getY(0x9c, 0) + entry * 30, 0);
                }
                Game.text.drawAligned(87, this.layout.getX(0x9c, 1), this.layout.getY(0x9c, 1), 6, 1);
                Game.text.drawAligned(88, this.layout.getX(0x9c, 1), this.layout.getY(0x9c, 1) + 30, 6, 1);
                Game.text.drawAligned(89, this.layout.getX(0x9c, 1), this.layout.getY(0x9c, 1) + 60, 6, 1);
            }
            Game.graphics = saved;
            Layout.setGraphics(saved);
            this.dirty = false;
        }
        Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
        if (state == 1) {
            this.layout.drawFrame(0x9b, this.layout.getX(0x9c, 0), this.layout.getY(0x9c, 0) + this.subCursor * 30, 0);
            // Labels 87, 88 and 89 follow subCursor 0, 1 and 2; the selected one is redrawn in
            // style 5.
            int label = 87;
            if (this.subCursor == 1) {
                label = 88;
            } else if (this.subCursor == 2) {
                label = 89;
            }
            Game.text.drawAligned(label, this.layout.getX(0x9c, 1), this.layout.getY(0x9c, 1) + this.subCursor * 30, 5, 1);
        }
    }

    /**
     * Puts every skill id that Game.skills reports as compatible with the given member into
     * itemIds and count, in id order.
     */
    private void fillSkillList(int character) {
        this.count = 0;
        for (int skill = 0; skill < GameData.SKILLS; skill++) {
            if (Game.skills.isCompatible(skill, character)) {
                this.itemIds[this.count++] = skill;
            }
        }
    }

    /**
     * Draws one party row relative to frame 0x96: name text (id equal to the member), member icon
     * 20 + member, HP as current and maximum with a 45 px bar, and MP the same way with a 34 px
     * bar.
     */
    private static void drawCharacterRow(int character, int x, int y, boolean aligned, boolean nameOnly) {
        Layout sheet = Game.gameData.getLayout();
        Layout icons = Game.gameData.getIconLayout();
        int digitWidth = sheet.getWidth(9);
        Game.text.drawCentered(character + 0, x + sheet.getX(0x96, 1), y + sheet.getY(0x96, 1), 0, 0);
        icons.drawFrame(character + 20, x + sheet.getX(0x96, 2), y + sheet.getY(0x96, 2), 0);
        // Gap after the four-digit HP field: four digit widths plus 6, for example 34 px for 7 px
        // digits. Maximum HP uses align 4 so it starts right after the gap.
        int hpGap = (digitWidth << 2) + 6;
        int hp = Game.gameData.getHp(character);
        int maxHp = Game.gameData.getMaxHp(character);
        drawNumber(hp, x + sheet.getX(0x96, 3), y + sheet.getY(0x96, 3), 0, 4);
        drawNumber(maxHp, x + sheet.getX(0x96, 3) + hpGap, y + sheet.getY(0x96, 3), 4, 4);
        BattleScreen.drawBar(Game.graphics, x + sheet.getX(0x96, 3), y + sheet.getY(0x96, 4), 45, hp, maxHp, 2206520);
        // MP uses three-digit fields, so its gap is three digit widths plus 6.
        int mpGap = digitWidth * 3 + 6;
        int mp = Game.gameData.getMp(character);
        int maxMp = Game.gameData.getMaxMp(character);
        drawNumber(mp, x + sheet.getX(0x96, 4), y + sheet.getY(0x96, 3), 0, 3);
        drawNumber(maxMp, x + sheet.getX(0x96, 4) + mpGap, y + sheet.getY(0x96, 3), 4, 3);
        BattleScreen.drawBar(Game.graphics, x + sheet.getX(0x96, 4), y + sheet.getY(0x96, 4), 34, mp, maxMp, 15425792);
    }

    /**
     * Card form of the party row, placed with frame 8's offsets. `aligned` false switches to the
     * icon five frames later, and `nameOnly` stops after the name and icon. Unlike
     * drawCharacterRow, both maximum values use align 0.
     */
    public static void drawCharacterCard(int character, int x, int y, boolean aligned, boolean nameOnly) {
        Layout sheet = Game.gameData.getLayout();
        Layout icons = Game.gameData.getIconLayout();
        int digitWidth = sheet.getWidth(9);
        Game.text.drawCentered(character + 0, x, y + sheet.getFrameY(8, 0, 1), 0, 0);
        icons.drawFrame(character + 20 + (aligned ? 0 : 5), x + sheet.getFrameX(8, 0, 2), y + sheet.getFrameY(8, 0, 2), 0);
        if (!nameOnly) {
            int hpGap = (digitWidth << 2) + 6;
            int hp = Game.gameData.getHp(character);
            int maxHp = Game.gameData.getMaxHp(character);
            drawNumber(hp, x + sheet.getFrameX(8, 0, 3), y + sheet.getFrameY(8, 0, 2), 0, 4);
            drawNumber(maxHp, x + sheet.getFrameX(8, 0, 3) + hpGap, y + sheet.getFrameY(8, 0, 2), 0, 4);
            BattleScreen.drawBar(Game.graphics, x + sheet.getFrameX(8, 0, 3), y + sheet.getFrameY(8, 0, 3), 45, hp, maxHp, 2206520);
            int mpGap = digitWidth * 3 + 6;
            int mp = Game.gameData.getMp(character);
            int maxMp = Game.gameData.getMaxMp(character);
            drawNumber(mp, x + sheet.getFrameX(8, 0, 4), y + sheet.getFrameY(8, 0, 2), 0, 3);
            drawNumber(maxMp, x + sheet.getFrameX(8, 0, 4) + mpGap, y + sheet.getFrameY(8, 0, 2), 0, 3);
            BattleScreen.drawBar(Game.graphics, x + sheet.getFrameX(8, 0, 4), y + sheet.getFrameY(8, 0, 4), 34, mp, maxMp, 15425792);
        }
    }

    /**
     * Rebuilds every part of stats that the status screen uses. Every caller passes this.cursor,
     * and the second half reads this.cursor and this.subCursor directly, so both must already hold
     * the member and equipment row being shown. It also refills itemIds with the candidates for
     * that row and reloads the candidate bonus for offset + row.
     */
    private void loadCharacterStats(int character) {
        this.stats[0] = Game.gameData.getPower(character);
        this.stats[1] = Game.gameData.getMagicPower(character);
        this.stats[2] = Game.gameData.getDefense(character);
        this.stats[3] = Game.gameData.getMagicDefense(character);
        this.stats[4] = Game.gameData.getSpeed(character);
        this.stats[5] = Game.gameData.getLuck(character);
        // Zeros the six equipped-bonus totals before summing.
        BattleScreen.fillInts(this.stats, 6, 6, 0);
        for (int slot = 0; slot < 6; slot++) {
            int item;
            // 255 marks an empty slot.
            if ((item = Game.gameData.getItemAt(character, slot)) != 255) {
                // Attack, defence and HP bonuses go to the fixed entries 6, 8 and 9. An item's
                // extra bonus stat k adds to entry 6 + k; for example, k = 4 adds to entry 10.
                this.stats[6] += Game.equipment.getAtkBonus(item);
                this.stats[8] += Game.equipment.getDefBonus(item);
                this.stats[9] += Game.equipment.getHpBonus(item);
                int kind;
                if ((kind = Game.equipment.getBonusStat(item)) >= 0) {
                    this.stats[kind + 6] += Game.equipment.getBonus(item);
                }
            }
        }
        // Builds the candidate list for the edited row.
        int hero = this.cursor;
        int slotRow = this.subCursor;
        this.count = 0;
        // The first choice is -1, meaning unequip. It is drawn as text 44, and changeEquipment
        // empties the slot for it.
        this.itemIds[this.count++] = -1;
        int equipped = Game.gameData.getItemAt(hero, itemOrder[slotRow]);
        // Ids 0..244 qualify when spare copies exist or the item is in this slot now, the member
        // may use it, and its category equals the slot. For example, row 0 needs category
        // itemOrder[0] = 4.
        for (int item = 0; item < 245; item++) {
            if ((Game.gameData.getEquipCount(item) > 0 || equipped == item) && Game.equipment.isCompatible(item, hero) && Game.equipment.getCategory(item) == itemOrder[slotRow]) {
                this.itemIds[this.count++] = item;
            }
        }
        // Sums the bonuses of all other slots. Row indices are compared with slotRow while the
        // item is read through itemOrder, so the edited slot's current item is left out; entries
        // 12..17 plus a candidate then give the stats after a swap.
        BattleScreen.fillInts(this.stats, 12, 6, 0);
        for (int slot = 0; slot < 6; slot++) {
            int item;
            if (slot != slotRow && (item = Game.gameData.getItemAt(hero, itemOrder[slot])) != 255) {
                this.stats[12] += Game.equipment.getAtkBonus(item);
                this.stats[14] += Game.equipment.getDefBonus(item);
                this.stats[15] += Game.equipment.getHpBonus(item);
                int kind;
                if ((kind = Game.equipment.getBonusStat(item)) >= 0) {
                    this.stats[kind + 12] += Game.equipment.getBonus(item);
                }
            }
        }
        // Candidate bonus for the row under the list cursor.
        this.loadCandidateBonus(this.offset + this.row);
    }

    /**
     * Status and equipment screen. Unlike the other screens, it rebuilds the whole buffer on every
     * call and then blits it. In phase 1 the comparison values, candidate list, arrows and
     * description are drawn straight onto the screen after the blit, and the active member tab is
     * drawn last.
     */
    private void drawStatusScreen() {
        // Current totals, base plus all equipped bonuses; the local names follow entry order 0..5.
        int attack = this.stats[0] + this.stats[6];
        int agility = this.stats[1] + this.stats[7];
        int defense = this.stats[2] + this.stats[8];
        int vitality = this.stats[3] + this.stats[9];
        int magic = this.stats[4] + this.stats[10];
        int luck = this.stats[5] + this.stats[11];
        // Button group for the six equipment rows in phase 0, or for the candidate rows in phase
        // 1. It is -1 when no new group was created this frame.
        int hitRow = -1;
        if (this.phase == 0) {
            hitRow = this.controller.addImageButton(1, 6, 0, 43, 4, 43, 1, 2);
        } else if (this.phase == 1) {
            hitRow = this.controller.addImageButton(1, 6, 0, 44, 4, 44, 1, 2);
        }
        Graphics saved = Game.graphics;
        Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, Game.WIDTH, 336);
        this.layout.drawFrame(0xa5, 0, 0, 0);
        int level = Game.gameData.getLevel(this.cursor);
        int levelX = this.layout.getX(0xa5, 0);
        int levelY = this.layout.getY(0xa5, 0);
        Game.text.drawAligned(41, this.layout.getX(0xa5, 0) - 30, this.layout.getY(0xa5, 0), 3, 0);
        int numberX;
        // Level digits use font 1 over two positions. One-digit levels are shifted 5 px further
        // left because align 0 still leaves the empty tens position.
        if (level > 9) {
            numberX = levelX + (Game.text.measureIndex(41) - (this.layout.getWidth(19) << 1) - 5);
        } else {
            numberX = levelX + (Game.text.measureIndex(41) - (this.layout.getWidth(19) << 1) - 10);
        }
        int numberY = levelY - this.layout.getHeight(9) / 3;
        drawDigits(level, numberX, numberY, 0, 2, 1);
        // The experience so far is shown next to label 90; the next line shows the experience still
        // needed for the next level.
        int exp = Game.gameData.getExp(this.cursor);
        int expX = this.layout.getX(0xa5, 1);
        int expY = this.layout.getY(0xa5, 1);
        Game.text.drawAligned(90, expX, expY, 3, 0);
        int expColonX = expX + (Game.text.measureIndex(90) + 1);
        Game.text.drawAligned(43, expColonX, expY, 3, 0);
        int expValueX = expColonX + Game.text.measureIndex(43);
        char[] expChars = String.valueOf(new StringBuffer(String.valueOf(exp)).toString()).toCharArray();
        Game.text.drawTextAligned(expChars, 0, expChars.length, expValueX, expY, 0, 6);
        int nextX = this.layout.getX(0xa5, 2);
        int nextY = this.layout.getY(0xa5, 2);
        Game.text.drawAligned(42, nextX, nextY, 3, 0);
        int nextColonX = nextX + (Game.text.measureIndex(42) + 1);
        Game.text.drawAligned(43, nextColonX, nextY, 3, 0);
        int nextValueX = nextColonX + Game.text.measureIndex(43);
        // At level 99, text 51 replaces the remaining experience.
        if (level < 99) {
            int remaining = Game.gameData.getNextExp(this.cursor) - exp;
            char[] remainingChars = String.valueOf(new StringBuffer(String.valueOf(remaining)).toString()).toCharArray();
            Game.text.drawTextAligned(remainingChars, 0, remainingChars.length, nextValueX, nextY, 0, 6);
        } else {
            Game.text.drawCentered(51, nextValueX, nextY, 3, 0);
        }
        int leftLabelX = this.layout.getX(0xa5, 3);
        int leftLabelY = this.layout.getY(0xa5, 3);
        int rightLabelX = this.layout.getX(0xa5, 4);
        int rightLabelY = this.layout.getY(0xa5, 4);
        // Left column labels 91..95 at 14 px steps; the right column uses 98, 97, 100, 101 and 96
        // in that order. Each label is followed by text 43, one pixel after the label's width.
        for (int label = 0; label < 5; label++) {
            Game.text.drawAligned(label + 91, leftLabelX, leftLabelY, 3, 0);
            int labelWidth = Game.text.measureIndex(label + 91) + 1;
            Game.text.drawAligned(43, labelWidth + leftLabelX, leftLabelY, 3, 0);
            leftLabelY += 14;
        }
        Game.text.drawAligned(98, rightLabelX, rightLabelY, 3, 0);
        Game.text.drawAligned(43, rightLabelX + Game.text.measureIndex(98) + 1, rightLabelY, 3, 0);
        rightLabelY += 14;
        Game.text.drawAligned(97, rightLabelX, rightLabelY, 3, 0);
        Game.text.drawAligned(43, rightLabelX + Game.text.measureIndex(97) + 1, rightLabelY, 3, 0);
        for (int label = 0; label < 2; label++) {
            rightLabelY += 14;
            Game.text.drawAligned(label + 100, rightLabelX, rightLabelY, 3, 0);
            Game.text.drawAligned(43, rightLabelX + Game.text.measureIndex(label + 100) + 1, rightLabelY, 3, 0);
        }
        rightLabelY += 14;
        Game.text.drawAligned(96, rightLabelX, rightLabelY, 3, 0);
        Game.text.drawAligned(43, rightLabelX + Game.text.measureIndex(96) + 1, rightLabelY, 3, 0);
        // Value columns start 16 px after the width of label 92.
        int valueOffset = Game.text.measureIndex(92) + 16;
        int leftValueX = this.layout.getX(0xa5, 3) + valueOffset;
        int leftValueY = this.layout.getY(0xa5, 3);
        int rightValueX = this.layout.getX(0xa5, 4) + valueOffset;
        int rightValueY = this.layout.getY(0xa5, 4);
        // Left column rows 0, 2 and 3 show base values 0, 2 and 3. Right column row 1 shows the
        // member's icon, frame 37 + memberElements.
        BattleScreen.drawValue(this.stats[0], leftValueX, leftValueY, 3, 0, false);
        BattleScreen.drawValue(this.stats[2], leftValueX, leftValueY + 28, 3, 0, false);
        BattleScreen.drawValue(this.stats[3], leftValueX, leftValueY + 42, 3, 0, false);
        this.layout.drawFrame(37 + memberElements[this.cursor], rightValueX, rightValueY + 14, 0);
        // In phase 0 the totals are clamped to 999 and fill right rows 0, 2, 3 and 4 and left rows
        // 1 and 4. Phase 1 draws these places after the blit instead, with comparison colours.
        if (this.phase == 0) {
            attack = Math.min(attack, 999);
            agility = Math.min(agility, 999);
            defense = Math.min(defense, 999);
            vitality = Math.min(vitality, 999);
            magic = Math.min(magic, 999);
            luck = Math.min(luck, 999);
            BattleScreen.drawValue(attack, rightValueX, rightValueY, 3, 0, false);
            BattleScreen.drawValue(defense, rightValueX, rightValueY + 28, 3, 0, false);
            BattleScreen.drawValue(vitality, rightValueX, rightValueY + 42, 3, 0, false);
            BattleScreen.drawValue(agility, leftValueX, leftValueY + 14, 3, 0, false);
            BattleScreen.drawValue(magic, leftValueX, leftValueY + 56, 3, 0, false);
            BattleScreen.drawValue(luck, rightValueX, rightValueY + 56, 3, 0, false);
        }
        int slotX = this.layout.getX(0xa5, 5);
        int slotY = this.layout.getY(0xa5, 5);
        Game.text.measureIndex(112);
        // Row hit areas start 1.5 icon widths left of the label, where the slot icon is drawn.
        if (this.phase == 0 && hitRow != -1) {
            this.controller.fillRow(1, hitRow, 6, slotX - this.layout.getWidth(85 + this.cursor) * 3 / 2, slotY - 3, this.layout.getWidth(78), 22, 0, 0, 28);
        }
        for (int slot = 0; slot < 6; slot++) {
            // The row under subCursor is framed as selected; it blinks off in frames 10..19 of
            // every 20 while action 1 is pending.
            if (this.phase == 0 && slot == this.subCursor && (!Controller.isPendingId(1) || Controller.pendingActionFrames % 20 < 10)) {
                Controller.drawButtonFrame(Game.graphics, slotX - this.layout.getWidth(85 + this.cursor) * 3 / 2, slotY, this.layout.getWidth(78), 22, true);
            } else {
                Controller.drawButtonFrame(Game.graphics, slotX - this.layout.getWidth(85 + this.cursor) * 3 / 2, slotY, this.layout.getWidth(78), 22, false);
            }
            Game.text.drawAligned(102 + itemOrder[slot], slotX, slotY, 3, 0);
            int icon;
            // Row 0 shows the member's own icon, 85 + cursor; the other rows use 43 + rowOrder.
            if (slot == 0) {
                icon = 85 + this.cursor;
            } else {
                icon = 43 + rowOrder[slot];
            }
            this.layout.drawFrame(icon, slotX - this.layout.getWidth(icon) * 3 / 2, slotY, 0);
            int labelWidth = Game.text.measureIndex(102 + itemOrder[slot]) + 1;
            Game.text.drawAligned(43, slotX + labelWidth, slotY, 3, 0);
            slotY += 28;
        }
        int nameOffset = Game.text.measureIndex(112) + 12;
        int nameX = this.layout.getX(0xa5, 5) + nameOffset;
        int nameY = this.layout.getY(0xa5, 5);
        for (int slot = 0; slot < 6; slot++) {
            int item;
            // Equipped names: the selected row pulses and the others are cut to 64 px. Empty slots
            // show text 44.
            if ((item = Game.gameData.getItemAt(this.cursor, itemOrder[slot])) != 255) {
                char[] name = Game.equipment.getName(item);
                if (this.subCursor == slot) {
                    Game.text.drawPulsingText(name, 0, name.length, nameX, nameY, 0, 0, 65, 12, 1);
                } else {
                    Game.text.drawEllipsized(name, 0, name.length, nameX, nameY, 0, 0, 64);
                }
            } else {
                Game.text.drawCentered(44, nameX, nameY, 0, 0);
            }
            nameY += 28;
        }
        int tabX = this.layout.getX(0xa5, 13);
        int tabY = this.layout.getY(0xa5, 13);
        // The tabs split the width right of tabX into five steps, one per possible member.
        int tabStep = (Game.WIDTH - tabX) / 5;
        Layout icons = Game.gameData.getIconLayout();
        if (this.phase == 0) {
            // Member tabs are touchable only in phase 0.
            this.controller.addPanelButton(this.partySize, tabX, tabY, this.layout.getWidth(166), this.layout.getHeight(166) << 1, tabStep, 50, -1);
        }
        for (int member = 0; member < this.partySize; member++) {
            this.layout.drawFrame(166, tabX + tabStep * member, tabY, 0);
            icons.drawFrame(member + 20, tabX + this.layout.getX(166, 0) + tabStep * member, tabY + this.layout.getY(166, 0), 0);
        }
        // Buffer work ends here; everything below is drawn straight to the screen.
        Game.graphics = saved;
        Layout.setGraphics(saved);
        this.dirty = false;
        Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
        // Phase 1 compares the current totals against base + other slots + candidate.
        if (this.phase == 1) {
            int compareOffset = Game.text.measureIndex(92) + 16;
            int leftX = this.layout.getX(0xa5, 3) + compareOffset;
            int leftY = this.layout.getY(0xa5, 3);
            int rightX = this.layout.getX(0xa5, 4) + compareOffset;
            int rightY = this.layout.getY(0xa5, 4);
            // an up or down arrow marks how the candidate item changes each stat
            int newAttack = this.stats[0] + this.stats[12] + this.stats[18];
            // Example: base attack 50 with a +10 item equipped gives attack 60. A candidate with
            // +15 and no other bonuses gives 65, so the up arrow shows and the value uses colour
            // 3. A lower result uses the down arrow and colour 1; equal values use neither.
            int attackColor = 0;
            if (newAttack > attack) {
                this.statArrows[0].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3));
                attackColor = 3;
            } else if (newAttack < attack) {
                this.statArrows[1].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3));
                attackColor = 1;
            }
            BattleScreen.drawValue(Math.min(newAttack, 999), rightX, rightY, 3, attackColor, false);
            int newDefense = this.stats[2] + this.stats[14] + this.stats[20];
            int defenseColor = 0;
            if (newDefense > defense) {
                this.statArrows[0].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3 + 28));
                defenseColor = 3;
            } else if (newDefense < defense) {
                this.statArrows[1].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3 + 28));
                defenseColor = 1;
            }
            BattleScreen.drawValue(Math.min(newDefense, 999), rightX, rightY + 28, 3, defenseColor, false);
            int newVitality = this.stats[3] + this.stats[15] + this.stats[21];
            int vitalityColor = 0;
            if (newVitality > vitality) {
                this.statArrows[0].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3 + 42));
                vitalityColor = 3;
            } else if (newVitality < vitality) {
                this.statArrows[1].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3 + 42));
                vitalityColor = 1;
            }
            BattleScreen.drawValue(Math.min(newVitality, 999), rightX, rightY + 42, 3, vitalityColor, false);
            int newAgility = this.stats[1] + this.stats[13] + this.stats[19];
            int agilityColor = 0;
            if (newAgility > agility) {
                this.statArrows[0].paintAt(Game.graphics, -(leftX + 24), -(rightY + 3 + 14));
                agilityColor = 3;
            } else if (newAgility < agility) {
                this.statArrows[1].paintAt(Game.graphics, -(leftX + 24), -(rightY + 3 + 14));
                agilityColor = 1;
            }
            BattleScreen.drawValue(Math.min(newAgility, 999), leftX, leftY + 14, 3, agilityColor, false);
            int newMagic = this.stats[4] + this.stats[16] + this.stats[22];
            int magicColor = 0;
            if (newMagic > magic) {
                this.statArrows[0].paintAt(Game.graphics, -(leftX + 24), -(leftY + 3 + 56));
                magicColor = 3;
            } else if (newMagic < magic) {
                this.statArrows[1].paintAt(Game.graphics, -(leftX + 24), -(leftY + 3 + 56));
                magicColor = 1;
            }
            BattleScreen.drawValue(Math.min(newMagic, 999), leftX, leftY + 56, 3, magicColor, false);
            int newLuck = this.stats[5] + this.stats[17] + this.stats[23];
            int luckColor = 0;
            if (newLuck > luck) {
                this.statArrows[0].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3 + 56));
                luckColor = 3;
            } else if (newLuck < luck) {
                this.statArrows[1].paintAt(Game.graphics, -(rightX + 24), -(rightY + 3 + 56));
                luckColor = 1;
            }
            BattleScreen.drawValue(Math.min(newLuck, 999), rightX, rightY + 56, 3, luckColor, false);
            // Inset of the list rows inside frame 177, applied on both sides to get the row width.
            int inset = this.layout.getX(0xa5, 6) - this.layout.getOriginX(177);
            this.layout.drawFrame(177, 0, 0, 0);
            int listX = this.layout.getX(0xa5, 7);
            int listY = this.layout.getY(0xa5, 7);
            int index;
            // Shows at most three candidates from offset; the loop ends early at count.
            for (int line = 0; line < 3 && (index = this.offset + line) < this.count; line++) {
                // The row under `row` is framed as selected, with the same pending-action blink as
                // the slot rows.
                if (line == this.row && (!Controller.isPendingId(1) || Controller.pendingActionFrames % 20 < 10)) {
                    Controller.drawButtonFrame(Game.graphics, this.layout.getX(0xa5, 6), listY + line * 28, this.layout.getWidth(177) - (inset << 1), 22, true);
                } else {
                    Controller.drawButtonFrame(Game.graphics, this.layout.getX(0xa5, 6), listY + line * 28, this.layout.getWidth(177) - (inset << 1), 22, false);
                }
                int icon;
                // Every candidate row shows the icon of the edited equipment row.
                if (this.subCursor == 0) {
                    icon = 85 + this.cursor;
                } else {
                    icon = 43 + rowOrder[this.subCursor];
                }
                if (this.phase == 1 && hitRow != -1) {
                    this.controller.addLayerButton(1, hitRow, this.layout.getX(0xa5, 6), this.layout.getY(0xa5, 7) + line * 28 - 3, this.layout.getWidth(177) - (inset << 1), 22, 0);
                }
                this.layout.drawFrame(icon, listX, listY + line * 28, 0);
                int textX = this.layout.getWidth(85) * 3 / 2 + listX;
                // -1, the unequip entry, shows text 44 instead of a name and count.
                if (this.itemIds[index] >= 0) {
                    char[] name = Game.equipment.getName(this.itemIds[index]);
                    if (this.row == line) {
                        Game.text.drawBouncingText(name, 0, name.length, textX, listY + line * 28, 0, 0, 56, 20);
                    } else {
                        Game.text.drawEllipsized(name, 0, name.length, textX, listY + line * 28, 0, 0, 56);
                    }
                    // The count shown is spare copies plus copies equipped by active members in
                    // the same slot, capped at 99. For example, 2 spare and one worn gives 3.
                    int owned = Game.gameData.getEquipCount(this.itemIds[index]);
                    int slotType = Game.equipment.getCategory(this.itemIds[index]);
                    for (int member = 0; member < GameData.MEMBERS; member++) {
                        if (this.itemIds[index] == Game.gameData.getItemAt(member, slotType) && Game.gameData.isActive(member)) {
                            owned++;
                        }
                    }
                    if (owned > 99) {
                        owned = 99;
                    }
                    BattleScreen.drawValue(owned, textX + 96, listY + line * 28, 2, 0, false);
                } else {
                    Game.text.drawCentered(44, textX, listY + line * 28, 0, 0);
                }
            }
            // The arrows are centred on frame 177. The up arrow shows when the cursor is not on
            // the first candidate; the down arrow shows when it is not on the last and the list
            // has more than three rows.
            int arrowX = this.layout.getOriginX(177) + this.layout.getWidth(177) / 2;
            if (this.row + this.offset > 0 && this.count > 0) {
                int arrowY = this.layout.getY(177, 0) + Game.uiSprite.getHeight(38) / 2 + 4;
                int buttonId;
                // A negative return keeps the id stored on an earlier frame, which isButtonActive
                // then reads for the pressed look.
                if ((buttonId = this.controller.addButton(1, arrowX - 20, arrowY - 20, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                    this.upHitId = buttonId;
                }
                if (this.controller.isButtonActive(1, this.upHitId, 0)) {
                    Game.uiSprite.drawFrame(41, arrowX, arrowY, 0);
                } else {
                    Game.uiSprite.drawFrame(37, arrowX, arrowY, 0);
                }
            }
            if (this.row + this.offset < this.count - 1 && this.count > 3) {
                int arrowY = this.layout.getY(177, 0) + this.layout.getHeight(177) - Game.uiSprite.getHeight(38) / 2 - 4 - 2;
                int buttonId;
                if ((buttonId = this.controller.addButton(1, arrowX - 20, arrowY - 20, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                    this.downHitId = buttonId;
                }
                if (this.controller.isButtonActive(1, this.downHitId, 1)) {
                    Game.uiSprite.drawFrame(42, arrowX, arrowY, 0);
                } else {
                    Game.uiSprite.drawFrame(38, arrowX, arrowY, 0);
                }
            }
            int selected;
            // Description of the candidate under the cursor; none is drawn for the unequip entry.
            if ((selected = this.itemIds[this.offset + this.row]) >= 0) {
                int length = Game.equipment.writeDescription(selected, this.textBuffer);
                Game.text.drawBouncingText(this.textBuffer, 0, length, this.layout.getX(0xa5, 10), this.layout.getY(0xa5, 10), 4, 0, 214, 20);
            }
        }
        // The highlighted tab for the shown member, with its name, is drawn over the plain tabs in
        // the buffer.
        int activeTabX = this.layout.getX(0xa5, 13);
        int activeTabY = this.layout.getY(0xa5, 13);
        int activeTabStep = (Game.WIDTH - activeTabX) / 5;
        Layout activeIcons = Game.gameData.getIconLayout();
        this.layout.drawFrame(167, activeTabX + activeTabStep * this.cursor, activeTabY, 0);
        activeIcons.drawFrame(20 + this.cursor, activeTabX + this.layout.getX(167, 0) + activeTabStep * this.cursor, activeTabY + this.layout.getY(167, 0), 0);
        Game.text.drawCentered(0 + this.cursor, activeTabX + activeTabStep * this.cursor + this.layout.getX(167, 1), activeTabY + this.layout.getY(167, 1), 0, 3);
    }

    /**
     * Fills stats[18..23] with the bonuses of itemIds[index], using the same layout as entries
     * 6..11. An entry of -1 leaves all six at zero, so unequipping compares against no bonus.
     */
    private void loadCandidateBonus(int index) {
        BattleScreen.fillInts(this.stats, 18, 6, 0);
        if (this.itemIds[index] >= 0) {
            this.stats[18] = Game.equipment.getAtkBonus(this.itemIds[index]);
            this.stats[20] = Game.equipment.getDefBonus(this.itemIds[index]);
            this.stats[21] = Game.equipment.getHpBonus(this.itemIds[index]);
            int kind;
            if ((kind = Game.equipment.getBonusStat(this.itemIds[index])) >= 0) {
                this.stats[kind + 18] += Game.equipment.getBonus(this.itemIds[index]);
            }
        }
    }

    /**
     * Two-row quest list (main, side) over the main menu. Its touch rows are registered on every
     * frame, not only while dirty. The box, the rows and labels 109 and 110 go into the buffer,
     * and the selected row is redrawn with frame 155 and style 5 each frame.
     */
    private void drawQuestMenu() {
        int hit;
        if ((hit = this.controller.addImageButton(1, 14, 0, 43, 4, 43, 0, 2)) != -1) {
            this.controller.fillRow(1, hit, 2, this.layout.getX(161, 0), this.layout.getY(161, 0), this.layout.getWidth(155), this.layout.getHeight(155), 0, 0, 30);
        }
        if (this.dirty) {
            Graphics saved = Game.graphics;
            Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
            this.drawMainMenu();
            this.layout.drawFrame(161, 0, 0, 0);
            for (int entry = 0; entry < 2; entry++) {
                this.layout.drawFrame(151, this.layout.getX(161, 0), this.layout.getY(161, 0) + entry * 30, 0);
            }
            Game.text.drawAligned(109, this.layout.getX(161, 1), this.layout.getY(161, 1), 6, 1);
            Game.text.drawAligned(110, this.layout.getX(161, 1), this.layout.getY(161, 1) + 30, 6, 1);
            Game.graphics = saved;
            Layout.setGraphics(saved);
            this.dirty = false;
        }
        Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
        this.layout.drawFrame(155, this.layout.getX(161, 0), this.layout.getY(161, 0) + this.subCursor * 30, 0);
        int label = 109;
        if (this.subCursor == 1) {
            label = 110;
        }
        Game.text.drawAligned(label, this.layout.getX(161, 1), this.layout.getY(161, 1) + this.subCursor * 30, 5, 1);
    }

    /**
     * Static page showing the main quest (positions 1..9 of frame 63) and the side quest
     * (positions 11..22): titles, scrolling descriptions, rank text and level range, or text 145
     * when there is no quest. It shares descriptionY and sideDescriptionY with the quest detail
     * screen.
     */
    public static void drawQuestInfo() {
        char[] buffer = BattleScreen.getCharBuffer();
        Layout sheet;
        (sheet = Game.gameData.getLayout()).drawFrame(63, 0, 0, 0);
        Game.text.drawAligned(109, sheet.getX(63, 0), sheet.getY(63, 0), 3, 0);
        Game.text.drawAligned(110, sheet.getX(63, 11), sheet.getY(63, 11), 3, 0);
        // Side quest labels are drawn only when a side quest exists; its values are drawn further
        // below.
        if (Game.gameData.getSideQuest() >= 0) {
            Game.text.drawAligned(111, sheet.getX(63, 12), sheet.getY(63, 12), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 12) + Game.text.measureIndex(111) + 1, sheet.getY(63, 12), 3, 0);
            Game.text.drawAligned(112, sheet.getX(63, 13), sheet.getY(63, 13), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 13) + Game.text.measureIndex(112) + 1, sheet.getY(63, 13), 3, 0);
            Game.text.drawAligned(113, sheet.getX(63, 14), sheet.getY(63, 14), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 14) + Game.text.measureIndex(113) + 1, sheet.getY(63, 14), 3, 0);
            Game.text.drawAligned(114, sheet.getX(63, 15), sheet.getY(63, 15), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 15) + Game.text.measureIndex(114) + 1, sheet.getY(63, 15), 3, 0);
            Game.text.drawAligned(116, sheet.getX(63, 16), sheet.getY(63, 16), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 16) + Game.text.measureIndex(116) + 1, sheet.getY(63, 16), 3, 0);
        }
        int mainQuest;
        if ((mainQuest = Game.gameData.getMainQuest()) >= 0) {
            Game.text.drawAligned(111, sheet.getX(63, 1), sheet.getY(63, 1), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 1) + Game.text.measureIndex(111) + 1, sheet.getY(63, 1), 3, 0);
            Game.text.drawAligned(112, sheet.getX(63, 2), sheet.getY(63, 2), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 2) + Game.text.measureIndex(112) + 1, sheet.getY(63, 2), 3, 0);
            Game.text.drawAligned(113, sheet.getX(63, 3), sheet.getY(63, 3), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 3) + Game.text.measureIndex(113) + 1, sheet.getY(63, 3), 3, 0);
            Game.text.drawAligned(114, sheet.getX(63, 4), sheet.getY(63, 4), 3, 0);
            Game.text.drawAligned(43, sheet.getX(63, 4) + Game.text.measureIndex(114) + 1, sheet.getY(63, 4), 3, 0);
            // Main quest 100 shows text 145 until the event check (100, 2) passes.
            if (mainQuest == 100 && (mainQuest != 100 || !Game.gameData.checkEvent(100, 2))) {
                Game.text.drawCentered(145, sheet.getX(63, 9), sheet.getY(63, 9), 0, 0);
            } else {
                char[] title = Game.quests.getNameChars(mainQuest);
                Game.text.drawTextAligned(title, 0, title.length, sheet.getX(63, 5), sheet.getY(63, 5), 0, 0);
                char[] description;
                int textHeight;
                // long descriptions scroll upwards and wrap around
                if ((textHeight = TextMeasure.measureHeight(description = Game.quests.getDescChars(mainQuest), 0, description.length, 165)) > sheet.getY(63, 7) - sheet.getY(63, 6)) {
                    // Example: with a box from y 100 to 160 and a 90 px description, each call
                    // moves the text up one pixel until descriptionY reaches 9, which is below 100
                    // - 90. The next call restarts it at 158.
                    if (descriptionY < sheet.getY(63, 6) - textHeight) {
                        descriptionY = sheet.getY(63, 7) - 2;
                    } else {
                        descriptionY--;
                    }
                } else {
                    descriptionY = sheet.getY(63, 6);
                }
                // The description is clipped to its 165 px wide box, and the clip is reset to the
                // full screen afterwards.
                Game.graphics.setClip(sheet.getX(63, 6), sheet.getY(63, 6), 165, sheet.getY(63, 7) - sheet.getY(63, 6));
                Game.text.drawWrapped(description, 0, description.length, sheet.getX(63, 6), descriptionY, 0, 0, 165);
                Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
                int rankText = Game.quests.getRankText(mainQuest);
                Game.text.drawCentered(rankText, sheet.getX(63, 7), sheet.getY(63, 7), 0, 0);
                int levelFrom = Game.quests.getLevelFrom(mainQuest);
                int levelTo = Game.quests.getLevelTo(mainQuest);
                // Level line: text 41, a space and a two-digit number. When levelTo is above zero,
                // separator text 45 follows with a second text 41 and number; a levelTo of 0
                // leaves a single level.
                int length = 0 + Game.text.copyLine(41, buffer, 0);
                length += NumberUtil.writeSpace(1, buffer, length);
                length += BattleScreen.formatNumber(levelFrom, 2, buffer, length);
                if (levelTo > 0) {
                    length += NumberUtil.writeSpace(1, buffer, length);
                    length += Game.text.copyLine(45, buffer, length);
                    length += NumberUtil.writeSpace(1, buffer, length);
                    length += Game.text.copyLine(41, buffer, length);
                    length += NumberUtil.writeSpace(1, buffer, length);
                    length += BattleScreen.formatNumber(levelTo, 2, buffer, length);
                }
                Game.text.drawTextAligned(buffer, 0, length, sheet.getX(63, 8), sheet.getY(63, 8), 0, 0);
            }
        } else {
            Game.text.drawCentered(145, sheet.getX(63, 9), sheet.getY(63, 9), 0, 0);
        }
        int sideQuest;
        if ((sideQuest = Game.gameData.getSideQuest()) >= 0) {
            char[] title = Game.quests.getNameChars(sideQuest);
            Game.text.drawTextAligned(title, 0, title.length, sheet.getX(63, 17), sheet.getY(63, 17), 0, 0);
            char[] description;
            int textHeight;
            // Same scrolling rule as the main quest, in the box between positions 18 and 19.
            if ((textHeight = TextMeasure.measureHeight(description = Game.quests.getDescChars(sideQuest), 0, description.length, 165)) > sheet.getY(63, 19) - sheet.getY(63, 18)) {
                if (sideDescriptionY < sheet.getY(63, 18) - textHeight) {
                    sideDescriptionY = sheet.getY(63, 19) - 2;
                } else {
                    sideDescriptionY--;
                }
            } else {
                sideDescriptionY = sheet.getY(63, 18);
            }
            Game.graphics.setClip(sheet.getX(63, 18), sheet.getY(63, 18), 165, sheet.getY(63, 19) - sheet.getY(63, 18));
            Game.text.drawWrapped(description, 0, description.length, sheet.getX(63, 18), sideDescriptionY, 0, 0, 165);
            Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
            int rankText = Game.quests.getRankText(sideQuest);
            Game.text.drawCentered(rankText, sheet.getX(63, 19), sheet.getY(63, 19), 0, 0);
            char[] note;
            // The reward name line is drawn only when the quest has one.
            if ((note = Game.quests.getRewardName(sideQuest)) != null) {
                Game.text.drawTextAligned(note, 0, note.length, sheet.getX(63, 20), sheet.getY(63, 20), 0, 0);
            }
            int levelFrom = Game.quests.getLevelFrom(sideQuest);
            int levelTo = Game.quests.getLevelTo(sideQuest);
            int length = 0 + Game.text.copyLine(41, buffer, 0);
            length += NumberUtil.writeSpace(1, buffer, length);
            length += BattleScreen.formatNumber(levelFrom, 2, buffer, length);
            if (levelTo > 0) {
                length += NumberUtil.writeSpace(1, buffer, length);
                length += Game.text.copyLine(45, buffer, length);
                length += NumberUtil.writeSpace(1, buffer, length);
                length += Game.text.copyLine(41, buffer, length);
                length += NumberUtil.writeSpace(1, buffer, length);
                length += BattleScreen.formatNumber(levelTo, 2, buffer, length);
            }
            Game.text.drawTextAligned(buffer, 0, length, sheet.getX(63, 21), sheet.getY(63, 21), 0, 0);
        } else {
            Game.text.drawCentered(145, sheet.getX(63, 22), sheet.getY(63, 22), 0, 0);
        }
        // Footer text 189 at a fixed screen position.
        Game.text.drawAligned(189, 120, 310, 5, 1);
    }

    /**
     * Shows each member sprite at the position of its formation slot, then rebuilds stats as the
     * formation map. Call it after loadMemberSprites and after every slot change.
     */
    private void updateFormation(boolean resetSelection) {
        for (int member = 0; member < GameData.MEMBERS; member++) {
            int slot = Game.gameData.getSlotIndex(member);
            if (this.memberSprites[member] != null) {
                // Sets animation 0 for every shown member.
                this.memberSprites[member].setAnimChecked(0);
                // Assumes every non-null sprite belongs to a placed member (slot >= 0).
                // loadMemberSprites only creates sprites for those.
                this.memberSprites[member].setPos(xPositions[slot], yPositions[slot]);
                this.memberSprites[member].removeDrawFlags(32768);
            }
        }
        // stats[0..7] map formation slots to members, stats[9..11] hold the first used slot of each row
        BattleScreen.fillInts(this.stats, 0, this.stats.length, -1);
        // With resetSelection, the cursor starts on the slot of the lowest-numbered placed member;
        // otherwise the current selection is kept.
        if (resetSelection) {
            this.selection = -1;
        }
        for (int member = 0; member < GameData.MEMBERS; member++) {
            int slot;
            if ((slot = Game.gameData.getSlotIndex(member)) >= 0) {
                if (this.selection < 0) {
                    this.selection = slot;
                }
                this.stats[slot] = member;
            }
        }
        // Example: member 0 in slot 1, member 1 in slot 4 and member 2 in slot 6 give stats[1] =
        // 0, stats[4] = 1 and stats[6] = 2, and the row firsts stats[9] = 1, stats[10] = 4 and
        // stats[11] = 6. An empty row keeps -1.
        for (int slot = 0; slot < 3; slot++) {
            if (this.stats[slot] >= 0 && this.stats[9] < 0) {
                this.stats[9] = slot;
            }
        }
        for (int slot = 3; slot < 6; slot++) {
            if (this.stats[slot] >= 0 && this.stats[10] < 0) {
                this.stats[10] = slot;
            }
        }
        // The third row has only two slots, 6 and 7.
        for (int slot = 6; slot < 8; slot++) {
            if (this.stats[slot] >= 0 && this.stats[11] < 0) {
                this.stats[11] = slot;
            }
        }
    }

    /**
     * Draws the system menu over the main menu; it is also the backdrop for state 8. Rows are 35
     * px apart, and the eighth row exists only in cheat mode. The box and rows are drawn every
     * frame, not through the buffer.
     */
    private void drawSystemMenu() {
        int rows = 7;
        if (Game.cheatMode) {
            rows++;
        }
        int hit;
        // Touch rows are registered only in state 6, so the backdrop in state 8 stays inert.
        if (state == 6 && (hit = this.controller.addImageButton(1, 14, 0, 43, 4, 43, 0, 2)) != -1) {
            this.controller.fillRow(1, hit, rows, this.layout.getX(152, 0), this.layout.getY(152, 0), this.layout.getWidth(155), this.layout.getHeight(155), 0, 0, 35);
        }
        if (this.dirty) {
            Graphics saved = Game.graphics;
            Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
            this.drawMainMenu();
            Game.graphics = saved;
            Layout.setGraphics(saved);
            this.dirty = false;
        }
        Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
        this.layout.drawFrame(152, 0, 0, 0);
        for (int entry = 0; entry < rows; entry++) {
            // Frame 155 marks the selected row unless a soft key is touched; the blink below can
            // repaint it plain.
            this.layout.drawFrame(this.subCursor == entry && !TouchZone.softKeyTouched ? 155 : 151, this.layout.getX(152, 0), this.layout.getY(152, 0) + entry * 35, 0);
        }
        if (Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
            this.layout.drawFrame(151, this.layout.getX(152, 0), this.layout.getY(152, 0) + 35 * this.subCursor, 0);
        } else if (!TouchZone.softKeyTouched) {
            this.layout.drawFrame(155, this.layout.getX(152, 0), this.layout.getY(152, 0) + 35 * this.subCursor, 0);
        }
        int textX = this.layout.getX(152, 1);
        int textY = this.layout.getY(152, 1);
        // The selected row's label uses style 5 and the others use style 6.
        Game.text.drawAligned(147, textX, textY, this.subCursor == 0 ? 5 : 6, 1);
        Game.text.drawAligned(148, textX, textY += 35, this.subCursor == 1 ? 5 : 6, 1);
        // The row 2 text is composed from label 149, text 43, and 47 or 48 depending on the
        // current sound setting.
        int length = 0 + Game.text.copyLine(149, this.textBuffer, 0);
        length += Game.text.copyLine(43, this.textBuffer, length);
        int optionText = Game.gameData.isSoundOn() ? 47 : 48;
        length += Game.text.copyLine(optionText, this.textBuffer, length);
        Game.text.drawTextAligned(this.textBuffer, 0, length, textX, textY += 35, this.subCursor == 2 ? 5 : 6, 1);
        Game.text.drawAligned(153, textX, textY += 35, this.subCursor == 3 ? 5 : 6, 1);
        Game.text.drawAligned(155, textX, textY += 35, this.subCursor == 4 ? 5 : 6, 1);
        Game.text.drawAligned(151, textX, textY += 35, this.subCursor == 5 ? 5 : 6, 1);
        Game.text.drawAligned(152, textX, textY += 35, this.subCursor == 6 ? 5 : 6, 1);
        if (Game.cheatMode) {
            // The cheat row shows text 156 or 157 depending on Game.noEncounter.
            Game.text.drawAligned(156 + (Game.noEncounter ? 1 : 0), textX, textY + 35, 6, 1);
        }
    }

    /**
     * Draws one slot summary at vertical offset y. For a valid record, it exports the live state,
     * imports the slot so the normal getters read it, and imports the saved live copy back at the
     * end. Any read added here must stay between those two calls.
     */
    private static void drawSaveSlot(int slot, int x, int y, byte[] data) {
        Layout icons = Game.gameData.getIconLayout();
        Layout sheet = Game.gameData.getLayout();
        char[] buffer = BattleScreen.getCharBuffer();
        int length = Game.text.copyLine(54, buffer, 0);
        length += NumberUtil.writeSpace(1, buffer, length);
        // Slot digit: slot 0 shows '1', since 49 is the ASCII code of '1'.
        length += NumberUtil.writeChar((char) (slot + 49), buffer, length);
        Game.text.drawCenteredText(buffer, 0, length, 0 + sheet.getX(66, 0), y + sheet.getY(66, 0), 3, 0);
        if (Game.isValidSave(data)) {
            // temporarily load the slot's state to read its summary
            byte[] current = Game.gameData.exportState();
            Game.gameData.importState(data);
            int partyX = sheet.getX(66, 2);
            int partyY = sheet.getY(66, 2);
            int levelOffset = Game.text.measureIndex(41) + 1;
            // Icons and levels of active members, 40 px apart by member index.
            for (int member = 0; member < GameData.MEMBERS; member++) {
                if (Game.gameData.isActive(member)) {
                    icons.drawFrame(member + 20, partyX + 0 + member * 40, y + partyY - 12, 0);
                    int level = Game.gameData.getLevel(member);
                    Game.text.drawCentered(41, partyX + 0 + member * 40, y + partyY, 0, 0);
                    BattleScreen.drawValue(level, partyX + 0 + member * 40 + levelOffset, y + partyY, 2, 0, false);
                }
            }
            // Gold line: text 40 and a seven-digit number.
            int goldLength = Game.text.copyLine(40, buffer, 0);
            goldLength += BattleScreen.formatNumber(Game.gameData.getGold(), 7, buffer, goldLength);
            String gold = new String(buffer, 0, goldLength);
            char[] goldChars = String.valueOf(new StringBuffer(gold).toString()).toCharArray();
            Game.text.drawTextAligned(goldChars, 0, goldChars.length, 0 + sheet.getX(66, 3), y + sheet.getY(66, 3), 0, 8);
            int placeX = sheet.getX(66, 1);
            Game.text.drawAligned(113, placeX + 0, y + sheet.getY(66, 1), 3, 0);
            int placeValueX = placeX + (Game.text.measureIndex(113) + 1);
            Game.text.drawAligned(43, placeValueX + 0, y + sheet.getY(66, 1), 3, 0);
            placeValueX += 4;
            int locationText = QuestTable.levelIconId(Game.gameData.getSavedWorld());
            Game.text.drawCentered(locationText, placeValueX + 0, y + sheet.getY(66, 4), 0, 0);
            int questX = sheet.getX(66, 5);
            int questY = sheet.getY(66, 5);
            int quest;
            if ((quest = Game.gameData.getMainQuest()) >= 0) {
                Game.text.drawAligned(118, questX + 0, y + questY, 3, 0);
                int questValueX = questX + (Game.text.measureIndex(118) + 1);
                Game.text.drawAligned(43, questValueX + 0, y + questY, 3, 0);
                questValueX += 4;
                // Quest 100 shows text 157 until the event check (100, 2) passes, as in the quest
                // screens.
                if (quest == 100 && (quest != 100 || !Game.gameData.checkEvent(100, 2))) {
                    Game.text.drawCentered(157, questValueX + 0, y + questY, 0, 0);
                } else {
                    char[] title = Game.quests.getNameChars(quest);
                    Game.text.drawTextAligned(title, 0, title.length, questValueX + 0, y + questY, 0, 0);
                }
            }
            // Play time divided by 20 gives seconds; for example, 75000 gives 3750 s, shown as
            // 1:02:30. Minutes and seconds pass true to drawValue.
            int totalSeconds = Game.gameData.getPlayTime() / 20;
            int seconds = totalSeconds % 60;
            int totalMinutes = totalSeconds / 60;
            int minutes = totalMinutes % 60;
            int hours = totalMinutes / 60;
            int timeX = sheet.getX(66, 7);
            int timeY = sheet.getY(66, 7);
            BattleScreen.drawValue(hours, timeX + 0, y + timeY, 3, 0, false);
            timeX += 16;
            Game.text.drawCentered(43, timeX + 0, y + timeY, 0, 0);
            timeX += 2;
            BattleScreen.drawValue(minutes, timeX + 0, y + timeY, 2, 0, true);
            timeX += 12;
            Game.text.drawCentered(43, timeX + 0, y + timeY, 0, 0);
            timeX += 2;
            BattleScreen.drawValue(seconds, timeX + 0, y + timeY, 2, 0, true);
            // Restores the live game state.
            Game.gameData.importState(current);
        }
    }

    /**
     * Draws three slots 82 px apart. Frame 181 marks `selected` only when highlighting is on and
     * that slot holds a valid save.
     */
    public static void drawSaveSlots(byte[][] data, boolean highlight, int selected) {
        Layout sheet;
        (sheet = Game.gameData.getLayout()).drawFrame(66, 0, 1, 0);
        for (int slot = 0; slot < 3; slot++) {
            if (highlight && slot == selected && Game.isValidSave(data[slot])) {
                sheet.drawFrame(181, 0, slot * 82, 0);
            }
            drawSaveSlot(slot, 0, slot * 82, data[slot]);
        }
    }

    /**
     * Slot list without any highlight, drawn behind dialogs.
     */
    private static void drawSaveSlotList(byte[][] data) {
        Game.gameData.getLayout().drawFrame(66, 0, 1, 0);
        for (int slot = 0; slot < 3; slot++) {
            drawSaveSlot(slot, 0, slot * 82, data[slot]);
        }
    }

    /**
     * Yes/no box on frame 68. Option 0 (text 49) sits above option 1 (text 50), 29 px apart;
     * cursor picks the highlighted one, and handleInput treats 0 as confirm. The message depends
     * on phase: phases 2, 3 and 5 share 168/169, phase 4 names the slot with 165/166, and phase 8
     * shows 171..173.
     */
    private void drawConfirmDialog() {
        this.layout.drawFrame(68, 0, 0, 0);
        int hit;
        // Two option buttons sized like UI frame 4, centred on position 4 of frame 68.
        if ((hit = this.controller.addImageButton(1, 3, 0, 50, 4, 50, 0, 2)) != -1) {
            this.controller.fillRow(1, hit, 2, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2, this.layout.getY(68, 4), Game.uiSprite.getWidth(4), Game.uiSprite.getHeight(4), 0, 0, 29);
        }
        for (int option = 0; option < 2; option++) {
            Game.uiSprite.drawFrame(4, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2, this.layout.getY(68, 4) + option * 29, 0);
        }
        // Same blink rule as the main menu, using frames 4 and 5 of the UI sheet.
        if (Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
            Game.uiSprite.drawFrame(4, this.layout.getX(68, 4) - Game.uiSprite.getWidth(4) / 2, this.layout.getY(68, 4) + this.cursor * 29, 0);
        } else if (!TouchZone.softKeyTouched) {
            Game.uiSprite.drawFrame(5, this.layout.getX(68, 4) - Game.uiSprite.getWidth(5) / 2, this.layout.getY(68, 4) + this.cursor * 29, 0);
        }
        if (this.phase != 2 && this.phase != 3 && this.phase != 5) {
            if (this.phase == 4) {
                int length = Game.text.copyLine(54, this.textBuffer, 0);
                length += NumberUtil.writeSpace(1, this.textBuffer, length);
                // Slot number as the digit 1..3, taken from scrollIndex 0..2.
                length += NumberUtil.writeChar((char) (49 + this.scrollIndex), this.textBuffer, length);
                length += NumberUtil.writeSpace(1, this.textBuffer, length);
                length += Game.text.copyLine(165, this.textBuffer, length);
                Game.text.drawTextAligned(this.textBuffer, 0, length, this.layout.getX(68, 1), this.layout.getY(68, 1), 0, 1);
                Game.text.drawCentered(166, this.layout.getX(68, 1), this.layout.getY(68, 1) + 14, 0, 1);
            } else if (this.phase == 8) {
                Game.text.drawCentered(171, this.layout.getX(68, 1), this.layout.getY(68, 1), 0, 1);
                Game.text.drawCentered(172, this.layout.getX(68, 1), this.layout.getY(68, 1) + 14, 0, 1);
                Game.text.drawCentered(173, this.layout.getX(68, 1), this.layout.getY(68, 1) + 28, 0, 1);
            }
        } else {
            Game.text.drawCentered(168, this.layout.getX(68, 1), this.layout.getY(68, 1), 0, 1);
            Game.text.drawCentered(169, this.layout.getX(68, 1), this.layout.getY(68, 1) + 14, 0, 1);
        }
        Game.text.drawCentered(49, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.uiSprite.getHeight(4) / 3, 0, 1);
        Game.text.drawCentered(50, this.layout.getX(68, 4), this.layout.getY(68, 4) + Game.uiSprite.getHeight(4) / 3 + 29, 0, 1);
    }

    /**
     * Static wait box with text 174 and a spinner sprite at a fixed spot; it reads no menu state.
     */
    public static void drawWaitDialog(Sprite spinner) {
        Game.gameData.getLayout().drawFrame(68, 0, 0, 0);
        Game.text.drawCentered(174, 120, 142, 0, 1);
        spinner.paintAt(Game.graphics, -220, -187);
    }

    /**
     * Draws help page `page` of tab (0..4). It also leaves the last page index of that tab in
     * lastHelpPage, which the paint code uses to hide the down arrow. These last pages must match
     * lastPage in handleInput for state 8 phase 10.
     */
    public static void drawHelpPage(int tab, int page) {
        int lastPage = 0;
        Layout sheet;
        (sheet = Game.gameData.getLayout()).drawFrame(67, 0, 0, 0);
        // Page texts are consecutive per tab: tab 0 uses 283..289, tab 1 290..291, tab 2 292..294,
        // tab 3 295..297 and tab 4 298..299. A page beyond lastPage would reach the next tab's
        // text.
        if (tab == 0) {
            lastPage = 6;
            Game.text.drawHighlight(page + 283, 12, 50, 0, 0);
            Game.text.measureIndex(278);
        } else if (tab == 1) {
            lastPage = 1;
            Game.text.drawHighlight(page + 290, 12, 50, 0, 0);
            Game.text.measureIndex(279);
        } else if (tab == 2) {
            lastPage = 2;
            Game.text.drawHighlight(page + 292, 12, 50, 0, 0);
            Game.text.measureIndex(280);
        } else if (tab == 3) {
            lastPage = 2;
            Game.text.drawHighlight(page + 295, 12, 50, 0, 0);
            Game.text.measureIndex(281);
        } else if (tab == 4) {
            lastPage = 1;
            Game.text.drawHighlight(page + 298, 12, 50, 0, 0);
            Game.text.measureIndex(282);
        }
        int tabY = sheet.getY(67, 2);
        int firstColor = tab == 0 ? 4 : 3;
        // The highest page index, not a count. Tab 0 has pages 0..6.
        lastHelpPage = lastPage;
        // Five tabs, each as wide as frame 44. The active tab uses frame 44 and colour 4, the
        // others frame 43 and colour 3, with labels 278..282 centred in each.
        int tabWidth = Game.uiSprite.getWidth(44);
        for (int index = 0; index < 5; index++) {
            if (index == tab) {
                Game.uiSprite.drawFrame(44, index * tabWidth, tabY, 0);
            } else {
                Game.uiSprite.drawFrame(43, index * tabWidth, tabY, 0);
            }
        }
        int half = tabWidth / 2;
        Game.text.drawAligned(278, half, tabY, firstColor, 3);
        int secondColor = tab == 1 ? 4 : 3;
        Game.text.drawAligned(279, half + tabWidth, tabY, secondColor, 3);
        int thirdColor = tab == 2 ? 4 : 3;
        Game.text.drawAligned(280, half + (tabWidth << 1), tabY, thirdColor, 3);
        int fourthColor = tab == 3 ? 4 : 3;
        Game.text.drawAligned(281, half + tabWidth * 3, tabY, fourthColor, 3);
        int fifthColor = tab == 4 ? 4 : 3;
        Game.text.drawAligned(282, half + (tabWidth << 2), tabY, fifthColor, 3);
        // Asks the status bar to repaint.
        Game.statusBar.dirty = true;
    }

    /**
     * Paints one frame: the backdrop at the camera offset, then the screen for the current state.
     * It clears redraw, so isFinished reports only changes made since the last paint.
     */
    public final void onStart() {
        this.redraw = false;
        this.background.paintAt(Game.graphics, GameMap.instance.getCameraX(), GameMap.instance.getCameraY());
        switch (state) {
            case 0:
                this.drawMainMenu();
                return;
            case 1:
                this.drawItemMenu();
                return;
            case 2:
                this.drawStatusScreen();
                return;
            case 3:
                this.drawQuestMenu();
                return;
            case 4: {
                // Skills screen: phase 0 picks the caster, phase 1 the skill, phase 2 the target,
                // and phase 3 shows a message. The MP of the member under cursor decides which
                // skills are affordable.
                int mp = Game.gameData.getMp(this.cursor);
                int hit = -1;
                // Button rows: party rows in phases 0 and 2; otherwise up to five skill rows when
                // the list is not empty.
                if (this.phase == 0) {
                    hit = this.controller.addImageButton(1, 14, 0, 50, 4, 50, 1, 2);
                } else if (this.phase == 2) {
                    hit = this.controller.addImageButton(1, 6, 0, 44, 4, 44, 1, 2);
                } else if (this.count > 0) {
                    hit = this.controller.addImageButton(1, 14, 0, 43, 4, 43, 1, 2);
                }
                if (hit != -1) {
                    if (this.phase == 0) {
                        this.controller.fillRow(1, hit, this.partySize, this.layout.getX(149, 0), this.layout.getY(149, 0), this.layout.getOriginX(153), 53, 0, 0, 53);
                    } else if (this.phase == 2) {
                        this.controller.fillRow(1, hit, this.partySize, this.layout.getX(149, 0), this.layout.getY(149, 0), this.layout.getOriginX(153), 53, 0, 0, 53);
                    } else if (this.count > 0) {
                        // At most five skill rows, 28 px apart.
                        this.controller.fillRow(1, hit, this.count >= 5 ? 5 : this.count, this.layout.getX(164, 0), this.layout.getY(164, 0) - 3, this.layout.getWidth(58), 22, 0, 0, 28);
                    }
                }
                if (this.dirty) {
                    Graphics saved = Game.graphics;
                    Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
                    this.drawMainMenu();
                    // Phase 1 redraws the party rows in frame 150 and marks the caster row with
                    // frame 3.
                    if (this.phase == 1) {
                        for (int member = 0; member < this.partySize; member++) {
                            this.layout.drawFrame(150, 0, this.layout.getY(149, 0) + member * 53, 0);
                            drawCharacterRow(member, this.layout.getX(149, 0), this.layout.getY(149, 0) + member * 53, true, false);
                        }
                        Game.uiSprite.drawFrame(51, 0, 0, 0);
                    }
                    this.layout.drawFrame(164, 0, 0, 0);
                    int index;
                    // Five skills are visible from scrollIndex. A skill is drawn as available
                    // (style 5) only when it is usable and the member has at least its MP price;
                    // otherwise it uses the grey frame.
                    for (int line = 0; line < 5 && (index = this.scrollIndex + line) < this.count; line++) {
                        int element = Game.skills.getElement(this.itemIds[index]);
                        int iconWidth;
                        int textOffset = (iconWidth = this.layout.getWidth(37)) + (iconWidth >> 2);
                        int style = 2;
                        if (Game.skills.isUsable(this.itemIds[index]) && mp >= Game.skills.getPrice(this.itemIds[index])) {
                            style = 5;
                        }
                        if (style == 5) {
                            Controller.drawButtonFrame(Game.graphics, this.layout.getX(164, 0), this.layout.getY(164, 0) + line * 28, this.layout.getWidth(58), 22, false);
                        } else {
                            Controller.drawColorButtonFrame(Game.graphics, this.layout.getX(164, 0), this.layout.getY(164, 0) + line * 28, this.layout.getWidth(58), 22, -1, 8947848, -1, false);
                        }
                        // Element 5 has no icon.
                        if (element != 5) {
                            this.layout.drawFrame(37 + Constants.elementIcons[element], this.layout.getX(164, 1), this.layout.getY(164, 1) + line * 28, 0);
                        }
                        char[] name = Game.skills.getName(this.itemIds[index]);
                        Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(164, 1) + textOffset, this.layout.getY(164, 6) + line * 28, 0, 0, 65);
                        BattleScreen.drawValue(Game.skills.getPrice(this.itemIds[index]), this.layout.getX(164, 6), this.layout.getY(164, 6) + line * 28, 2, 0, false);
                    }
                    if (this.phase == 2) {
                        this.layout.drawFrame(3, this.layout.getX(164, 0), this.layout.getY(164, 0) + 28 * this.subCursor, 0);
                    } else if (this.phase == 1) {
                        this.layout.drawFrame(3, this.layout.getX(150, 2), this.layout.getY(150, 2) + 53 * this.cursor + 10, 0);
                    }
                    if (this.phase != 1) {
                        Game.uiSprite.drawFrame(51, 0, 0, 0);
                    }
                    Game.graphics = saved;
                    Layout.setGraphics(saved);
                    this.dirty = false;
                }
                Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
                // In phases 0, 2 and 3 the party rows are redrawn each frame to show which members
                // the selected skill can affect: frame 180 for none, 179 for the blinking target,
                // 150 otherwise.
                if (this.phase == 0 || this.phase == 2 || this.phase == 3) {
                    int skill = this.itemIds[this.scrollIndex + this.subCursor];
                    for (int member = 0; member < this.partySize; member++) {
                        boolean usable = false;
                        // A healing skill counts only members below maximum HP; party-wide
                        // targeting and phase 0 mark every row.
                        if (Game.skills.healsHp(skill)) {
                            usable = false;
                            PlayerStats hero;
                            if ((hero = Game.gameData.getHero(member)).hp < hero.maxHp) {
                                usable = true;
                            }
                        }
                        if (this.partyWide || this.phase == 0) {
                            usable = true;
                        }
                        // Skills 72 and 73 are blocked while an encounter effect runs: any
                        // effect for 72, the no-encounter bit 0x8000 for 73.
                        if (skill == 72 && Game.gameData.getEffectSteps() != 0 || skill == 73 && (Game.gameData.getEffectSteps() & 0x8000) != 0) {
                            usable = false;
                        }
                        if (usable) {
                            // The target row is `row` in phase 2 and `cursor` in phase 0;
                            // party-wide marks all rows.
                            if (this.phase == 2 && (this.partyWide || this.row == member) || this.phase == 0 && (this.partyWide || this.cursor == member)) {
                                if (Controller.isPendingId(1) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn || TouchZone.softKeyTouched) {
                                    this.layout.drawFrame(150, 0, this.layout.getY(149, 0) + member * 53, 0);
                                } else {
                                    this.layout.drawFrame(179, 0, this.layout.getY(149, 0) + member * 53, 0);
                                }
                            } else {
                                this.layout.drawFrame(150, 0, this.layout.getY(149, 0) + member * 53, 0);
                            }
                        } else {
                            this.layout.drawFrame(180, 0, this.layout.getY(149, 0) + member * 53, 0);
                        }
                        drawCharacterRow(member, this.layout.getX(149, 0), this.layout.getY(149, 0) + member * 53, true, false);
                    }
                }
                int index = this.scrollIndex + this.subCursor;
                // An empty list shows text 44.
                if (this.count == 0) {
                    Game.text.drawCentered(44, this.layout.getX(164, 1), this.layout.getY(164, 1), 5, 0);
                } else {
                    int element = Game.skills.getElement(this.itemIds[index]);
                    int iconWidth;
                    int textOffset = (iconWidth = this.layout.getWidth(37)) + (iconWidth >> 2);
                    // Affordability of the skill under the cursor, using the same test as the
                    // list.
                    int current = this.scrollIndex + this.subCursor;
                    boolean usable = false;
                    if (current < this.count) {
                        int skill = this.itemIds[current];
                        if (Game.skills.isUsable(skill) && mp >= Game.skills.getPrice(this.itemIds[index])) {
                            usable = true;
                        }
                    }
                    // Phase 1 re-frames the selected skill: grey when it is unaffordable,
                    // otherwise selected and blinking while action 1 is pending. Its icon, price
                    // and bouncing name follow.
                    if (this.phase == 1) {
                        if (Controller.isPendingId(1) && Controller.pendingActionFrames % 20 >= 10 || !usable) {
                            if (!usable) {
                                Controller.drawColorButtonFrame(Game.graphics, this.layout.getX(164, 0), this.layout.getY(164, 0) + this.subCursor * 28, this.layout.getWidth(58), 22, -1, 8947848, -1, false);
                            } else {
                                Controller.drawButtonFrame(Game.graphics, this.layout.getX(164, 0), this.layout.getY(164, 0) + this.subCursor * 28, this.layout.getWidth(58), 22, false);
                            }
                        } else {
                            Controller.drawButtonFrame(Game.graphics, this.layout.getX(164, 0), this.layout.getY(164, 0) + this.subCursor * 28, this.layout.getWidth(58), 22, true);
                        }
                    }
                    if (this.phase == 1) {
                        if (element != 5) {
                            this.layout.drawFrame(37 + Constants.elementIcons[element], this.layout.getX(164, 1), this.layout.getY(164, 1) + 28 * this.subCursor, 0);
                        }
                        BattleScreen.drawValue(Game.skills.getPrice(this.itemIds[index]), this.layout.getX(164, 6), this.layout.getY(164, 6) + 28 * this.subCursor, 2, 0, false);
                    }
                    if (this.phase == 1) {
                        char[] name = Game.skills.getName(this.itemIds[index]);
                        Game.text.drawBouncingText(name, 0, name.length, this.layout.getX(164, 1) + textOffset, this.layout.getY(164, 6) + 28 * this.subCursor, 0, 0, 65, 20);
                    }
                }
                // Up arrow in phase 1 when the cursor is not on the first skill.
                if (this.scrollIndex + this.subCursor != 0 && this.phase == 1) {
                    int buttonId;
                    if ((buttonId = this.controller.addButton(1, this.layout.getX(164, 4) - 20, this.layout.getY(164, 4) - 2 - 20, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                        this.upHitId = buttonId;
                    }
                    if (this.controller.isButtonActive(1, this.upHitId, 0)) {
                        Game.uiSprite.drawFrame(41, this.layout.getX(164, 4), this.layout.getY(164, 4) - 2, 0);
                    } else {
                        Game.uiSprite.drawFrame(37, this.layout.getX(164, 4), this.layout.getY(164, 4) - 2, 0);
                    }
                }
                // Down arrow in phase 1 when more skills follow. When it is hidden, the controller
                // is reset once and downHitId is forgotten.
                if (this.count > 1 && this.scrollIndex + this.subCursor < this.count - 1 && this.phase == 1) {
                    int buttonId;
                    if ((buttonId = this.controller.addButton(1, this.layout.getX(164, 5) - 20, this.layout.getY(164, 5) - 2 - 20, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                        this.downHitId = buttonId;
                    }
                    if (this.controller.isButtonActive(1, this.downHitId, 1)) {
                        Game.uiSprite.drawFrame(42, this.layout.getX(164, 5), this.layout.getY(164, 5) - 2, 0);
                    } else {
                        Game.uiSprite.drawFrame(38, this.layout.getX(164, 5), this.layout.getY(164, 5) - 2, 0);
                    }
                } else if (this.downHitId >= 0) {
                    this.controller.reset();
                    this.downHitId = -1;
                }
                // Description in phase 2, or in phase 1 when the index is inside the list.
                if (this.phase == 2 || this.phase == 1 && index < this.count) {
                    char[] description = Game.skills.getDescription(this.itemIds[index]);
                    Game.text.drawPulsingText(description, 0, description.length, this.layout.getX(164, 3), this.layout.getY(164, 3), 0, 0, 105, 12, 1);
                }
                // The header is drawn last so it stays over the list.
                this.drawHeader();
                return;
            }
            case 5: {
                int group;
                // Formation screen. One touch group covers the six front slots, plus slots 6 and 7
                // when either holds a member; each hit area is twice the marker height and centred
                // on it.
                if ((group = this.controller.addIconButton(1, 1, 0, 46, 45, 46)) != -1) {
                    int originX = this.layout.getOriginX(35);
                    int originY = this.layout.getOriginY(35);
                    int width = this.layout.getWidth(35);
                    int height = this.layout.getHeight(35);
                    for (int slot = 0; slot < 6; slot++) {
                        this.controller.addLayerButton(1, group, xPositions[slot] + originX, yPositions[slot] + originY - height / 2, width, height << 1, 0);
                    }
                    if (this.stats[6] >= 0 || this.stats[7] >= 0) {
                        this.controller.addLayerButton(1, group, xPositions[6] + originX, yPositions[6] + originY - height / 2, width, height << 1, 0);
                        this.controller.addLayerButton(1, group, xPositions[7] + originX, yPositions[7] + originY - height / 2, width, height << 1, 0);
                    }
                }
                // Buffer blit, frame 62 and the member sprites, with no dirty check here.
                Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
                this.layout.drawFrame(62, -1, 0, 0);
                // The render list holds only the member sprites here, placed in screen coordinates.
                Game.gameData.drawSprites(Game.graphics, 0, 0, false);
                // When both back slots are empty, frame 50 marks them.
                if (this.stats[6] < 0 && this.stats[7] < 0) {
                    Game.uiSprite.drawFrame(50, xPositions[6], yPositions[6], 0);
                    Game.uiSprite.drawFrame(50, xPositions[7], yPositions[7], 0);
                }
                // Phase 1 marks the picked slot (scrollIndex) and the current target (selection)
                // with frame 35; phase 0 marks the selection with frame 36.
                if (this.phase == 1) {
                    this.layout.drawFrame(35, xPositions[this.scrollIndex], yPositions[this.scrollIndex], 0);
                }
                if (this.phase == 1 && !TouchZone.softKeyTouched) {
                    this.layout.drawFrame(35, xPositions[this.selection], yPositions[this.selection], 0);
                    break;
                }
                if (this.phase == 0) {
                    this.layout.drawFrame(36, xPositions[this.selection], yPositions[this.selection], 0);
                }
                return;
            }
            case 6:
                this.drawSystemMenu();
                return;
            case 7: {
                // Item list. icon starts at frame 42; items with flag 56 and a tier above zero use
                // frame 89 + tier.
                int icon = 42;
                // An empty list gets no touch rows. Phase 0 registers up to five item rows, and
                // phase 1 the party rows.
                if (this.count > 0) {
                    int hit;
                    if (this.phase == 0) {
                        hit = this.controller.addImageButton(1, 14, 0, 44, 4, 44, 1, 2);
                    } else {
                        hit = this.controller.addImageButton(1, 14, 0, 50, 4, 50, 0, 2);
                    }
                    if (hit != -1) {
                        if (this.phase == 0) {
                            this.controller.fillRow(1, hit, this.count >= 5 ? 5 : this.count, this.layout.getX(163, 0), this.layout.getY(163, 0) - 3, this.layout.getWidth(58), 22, 0, 0, 28);
                        } else {
                            this.controller.fillRow(1, hit, this.partySize, this.layout.getX(149, 0), this.layout.getY(149, 0), this.layout.getOriginX(153), 53, 0, 0, 53);
                        }
                    }
                }
                if (this.dirty) {
                    Graphics saved = Game.graphics;
                    Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
                    // Because state is 7, drawItemMenu rebuilds the main menu backdrop without the
                    // category box.
                    this.drawItemMenu();
                    this.layout.drawFrame(163, 0, 0, 0);
                    int index;
                    for (int line = 0; line < 5 && (index = this.scrollIndex + line) < this.count; line++) {
                        int kind;
                        if (Game.items.hasFlag(this.itemIds[index], 56) && (kind = Game.items.getTier(this.itemIds[index])) > 0) {
                            icon = kind + 89;
                        }
                        // Usable items use style 5 and the normal frame; the others use the grey
                        // frame.
                        int style = 4;
                        if (Game.items.isUsable(this.itemIds[index])) {
                            style = 5;
                        }
                        if (style == 5) {
                            Controller.drawButtonFrame(Game.graphics, this.layout.getX(163, 0), this.layout.getY(163, 0) + line * 28, this.layout.getWidth(58), 22, false);
                        } else {
                            Controller.drawColorButtonFrame(Game.graphics, this.layout.getX(163, 0), this.layout.getY(163, 0) + line * 28, this.layout.getWidth(58), 22, -1, 8947848, -1, false);
                        }
                        this.layout.drawFrame(icon, this.layout.getX(163, 1), this.layout.getY(163, 1) + line * 28, 0);
                        int iconWidth;
                        int textOffset = (iconWidth = this.layout.getWidth(icon)) + (iconWidth >> 2);
                        char[] name = Game.items.getName(this.itemIds[index]);
                        Game.text.drawEllipsized(name, 0, name.length, this.layout.getX(163, 1) + textOffset, this.layout.getY(163, 1) + line * 28, 0, 0, 65);
                        // Owned count at the right of each row.
                        BattleScreen.drawValue(Game.gameData.getItemCount(this.itemIds[index]), this.layout.getX(163, 6), this.layout.getY(163, 6) + line * 28, 2, 0, false);
                    }
                    if (this.count == 0) {
                        Game.text.drawCentered(44, this.layout.getX(163, 1), this.layout.getY(163, 1), 5, 0);
                    }
                    Game.graphics = saved;
                    Layout.setGraphics(saved);
                    this.dirty = false;
                }
                Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
                // Phase 1 covers the list with frame 51 and redraws the party rows each frame to
                // show which members the chosen item can affect.
                if (this.phase == 1) {
                    Game.uiSprite.drawFrame(51, 0, 0, 0);
                    int item = this.itemIds[this.scrollIndex + this.row];
                    for (int member = 0; member < this.partySize; member++) {
                        PlayerStats hero = Game.gameData.getHero(member);
                        ItemTable table = Game.items;
                        // The table entry is the item id modulo the table length.
                        int entry = item % table.entries.length;
                        int effectMode = table.entries[entry].effect & 0xff;
                        boolean usable;
                        check: {
                            // Mode 2 with effect 0 or 1 counts a member below maximum HP; mode 3
                            // does the same for MP.
                            switch (table.entries[entry].mode & 0xff) {
                                case 2:
                                    if (effectMode == 0) {
                                        if (hero.hp < hero.maxHp) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    }
                                    if (effectMode == 1 && hero.hp < hero.maxHp) {
                                        usable = true;
                                        break check;
                                    }
                                    break;
                                case 3:
                                    if (effectMode == 0) {
                                        if (hero.mp < hero.maxMp) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    }
                                    if (effectMode == 1 && hero.mp < hero.maxMp) {
                                        usable = true;
                                        break check;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // An item whose bonus can happen at all counts while the stat is below
                            // its cap; nothing is rolled here, so the display does not change from
                            // frame to frame.
                            if ((table.entries[entry].chance & 0xff) > 0) {
                                // Bonus kinds 28..35 check maximum HP below 9999, or the named
                                // stat below 999.
                                switch (table.entries[entry].bonusStat & 0xff) {
                                    case 28:
                                        if (hero.maxHp < 9999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 29:
                                        if (hero.maxMp < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 30:
                                        if (hero.attack < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 31:
                                        if (hero.defense < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 32:
                                        if (hero.speed < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 33:
                                        if (hero.magic < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 34:
                                        if (hero.spirit < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    case 35:
                                        if (hero.luck < 999) {
                                            usable = true;
                                            break check;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // When no case above matched, only entries 159 and 160 count, and only
                            // while their encounter effect is not running: any effect blocks 159,
                            // and bit 0x8000 blocks 160.
                            usable = entry != 159 && entry != 160 ? false
                                    : entry == 159 && Game.gameData.getEffectSteps() != 0 || entry == 160 && (Game.gameData.getEffectSteps() & 0x8000) != 0
                                    ? false : true;
                        }
                        if (usable) {
                            // Same highlight and blink rules as the skill targets, with pending
                            // action 0.
                            if (this.phase == 1 && (this.cursor == member || this.partyWide)) {
                                if (Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
                                    this.layout.drawFrame(150, 0, this.layout.getY(149, 0) + member * 53, 0);
                                } else if (!TouchZone.softKeyTouched) {
                                    this.layout.drawFrame(179, 0, this.layout.getY(149, 0) + member * 53, 0);
                                }
                            } else {
                                this.layout.drawFrame(150, 0, this.layout.getY(149, 0) + member * 53, 0);
                            }
                        } else {
                            this.layout.drawFrame(180, 0, this.layout.getY(149, 0) + member * 53, 0);
                        }
                        drawCharacterRow(member, this.layout.getX(149, 0), this.layout.getY(149, 0) + member * 53, true, false);
                    }
                    // The header is redrawn over the party rows.
                    this.drawHeader();
                }
                // Selected row in phase 0: grey when the item is unusable, otherwise the selected
                // frame, blinking while action 1 is pending. Its icon, pulsing name and count
                // follow.
                int index = this.scrollIndex + this.row;
                if (this.count != 0) {
                    if (this.phase == 0) {
                        boolean usable = Game.items.isUsable(this.itemIds[index]);
                        if (Controller.isPendingId(1) && Controller.pendingActionFrames % 20 >= 10 || !usable) {
                            if (!usable) {
                                Controller.drawColorButtonFrame(Game.graphics, this.layout.getX(163, 0), this.layout.getY(163, 0) + this.row * 28, this.layout.getWidth(58), 22, -1, 8947848, -1, false);
                            } else {
                                Controller.drawButtonFrame(Game.graphics, this.layout.getX(163, 0), this.layout.getY(163, 0) + this.row * 28, this.layout.getWidth(58), 22, false);
                            }
                        } else {
                            Controller.drawButtonFrame(Game.graphics, this.layout.getX(163, 0), this.layout.getY(163, 0) + this.row * 28, this.layout.getWidth(58), 22, true);
                        }
                    }
                    char[] name = Game.items.getName(this.itemIds[index]);
                    int kind;
                    if (Game.items.hasFlag(this.itemIds[index], 56) && (kind = Game.items.getTier(this.itemIds[index])) > 0) {
                        icon = kind + 89;
                    }
                    int iconWidth;
                    int textOffset = (iconWidth = this.layout.getWidth(icon)) + (iconWidth >> 2);
                    if (this.phase == 0) {
                        this.layout.drawFrame(icon, this.layout.getX(163, 1), this.layout.getY(163, 1) + 28 * this.row, 0);
                        Game.text.drawPulsingText(name, 0, name.length, this.layout.getX(163, 1) + textOffset, this.layout.getY(163, 1) + 28 * this.row, 0, 0, 65, 12, 0);
                    }
                    BattleScreen.drawValue(Game.gameData.getItemCount(this.itemIds[index]), this.layout.getX(163, 6), this.layout.getY(163, 6) + 28 * this.row, 2, 0, false);
                    if (this.phase == 0) {
                        // The up button is registered whenever the list is not empty, but its
                        // arrow is drawn only when the cursor is not on the first item.
                        int upId;
                        if ((upId = this.controller.addButton(1, this.layout.getX(163, 4) - 20, this.layout.getY(163, 4) - 2 - 20, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                            this.upHitId = upId;
                        }
                        // The down button and arrow appear only when more items follow; otherwise
                        // the controller is reset once and downHitId is forgotten.
                        if (this.scrollIndex + this.row < this.count - 1) {
                            int downId;
                            if ((downId = this.controller.addButton(1, this.layout.getX(163, 5) - 20, this.layout.getY(163, 5) - 2 - 20, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                                this.downHitId = downId;
                            }
                        } else if (this.downHitId >= 0) {
                            this.controller.reset();
                            this.downHitId = -1;
                        }
                        if (this.scrollIndex + this.row > 0) {
                            if (this.controller.isButtonActive(1, this.upHitId, 0)) {
                                Game.uiSprite.drawFrame(41, this.layout.getX(163, 4), this.layout.getY(163, 4) - 2, 0);
                            } else {
                                Game.uiSprite.drawFrame(37, this.layout.getX(163, 4), this.layout.getY(163, 4) - 2, 0);
                            }
                        }
                        if (this.scrollIndex + this.row < this.count - 1) {
                            if (this.controller.isButtonActive(1, this.downHitId, 1)) {
                                Game.uiSprite.drawFrame(42, this.layout.getX(163, 5), this.layout.getY(163, 5) - 2, 0);
                            } else {
                                Game.uiSprite.drawFrame(38, this.layout.getX(163, 5), this.layout.getY(163, 5) - 2, 0);
                            }
                        }
                    }
                    // Description of the item under the cursor.
                    if (index < this.count) {
                        char[] description = Game.items.getDescription(this.itemIds[index]);
                        Game.text.drawPulsingText(description, 0, description.length, this.layout.getX(163, 3), this.layout.getY(163, 3), 0, 0, 105, 12, 1);
                    }
                }
                return;
            }
            case 8: {
                // Game.clearScreen asks for the whole 264 x 360 buffer to be blanked once.
                if (Game.clearScreen) {
                    Game.gameData.getBuffer().setClip(0, 0, 264, 360);
                    Game.gameData.getBuffer().setColor(0);
                    Game.gameData.getBuffer().fillRect(0, 0, 264, 360);
                    Game.clearScreen = false;
                }
                // The system menu is the buffered backdrop; phase 9 (card screen) replaces it with
                // black.
                if (this.dirty) {
                    Graphics saved = Game.graphics;
                    Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
                    this.drawSystemMenu();
                    if (this.phase == 9) {
                        Game.graphics.setColor(0);
                        Game.graphics.fillRect(0, 0, 264, 360);
                    }
                    Game.graphics = saved;
                    Layout.setGraphics(saved);
                    this.dirty = false;
                }
                Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
                // Phase 1: the slot under the pointer counts as hovered. The selected slot is
                // highlighted while a slot is hovered or in frames 10..19 of every 20, and never
                // while a soft key is touched.
                if (this.phase == 1) {
                    this.addSaveSlotButtons();
                    int hovered = -1;
                    int top = this.layout.getOriginY(181);
                    for (int slot = 0; slot < 3; slot++) {
                        if (Controller.inPlayArea(0, top + slot * 82, Game.WIDTH, 82)) {
                            hovered = slot;
                        }
                    }
                    boolean highlight = false;
                    if (!TouchZone.softKeyTouched && (hovered >= 0 || Controller.pendingActionFrames % 20 >= 10)) {
                        highlight = true;
                    }
                    drawSaveSlots(this.saveData, highlight, this.scrollIndex);
                    return;
                }
                // Remaining phases: 2 and 3 show only the dialog; 4, 5 and 8 the slot list plus
                // the dialog; 6 and 7 the slot list with a finished message; 9 black; 10 help.
                if (this.phase != 2 && this.phase != 3) {
                    if (this.phase != 4 && this.phase != 5) {
                        if (this.phase != 6 && this.phase != 7) {
                            if (this.phase == 8) {
                                this.addSaveSlotButtons();
                                drawSaveSlotList(this.saveData);
                                this.drawConfirmDialog();
                                return;
                            }
                            if (this.phase == 9) {
                                Game.graphics.setColor(0);
                                Game.graphics.fillRect(0, 0, 264, 360);
                                return;
                            }
                            if (this.phase == 10) {
                                // Help: five tab buttons across the width, inside a margin of
                                // three quarters of the frame's x offset.
                                int margin = this.layout.getX(67, 2) * 3 / 4;
                                int step = (Game.WIDTH - (margin << 1)) / 5;
                                this.controller.addSmallLabel(5, margin, 0, step, 20, step, 53);
                                int upId;
                                // The up button appears only past the first page.
                                if (this.cursor != 0 && (upId = this.controller.addButton(1, 60, 301, 40, 40, 0, 1, 0, 64, 1, 64)) >= 0) {
                                    this.upHitId = upId;
                                }
                                int downId;
                                // The down button is shown only before the last page of the tab,
                                // taken from lastHelpPage as set by the previous drawHelpPage call.
                                if (lastHelpPage != this.cursor && (downId = this.controller.addButton(1, 140, 301, 40, 40, 0, 7, 0, 65, 7, 65)) >= 0) {
                                    this.downHitId = downId;
                                }
                                // scrollIndex is the tab and cursor is the page.
                                drawHelpPage(this.scrollIndex, this.cursor);
                                if (this.cursor != 0) {
                                    if (this.controller.isButtonActive(1, this.upHitId, 0)) {
                                        Game.uiSprite.drawFrame(41, 80, 321, 0);
                                    } else {
                                        Game.uiSprite.drawFrame(37, 80, 321, 0);
                                    }
                                }
                                if (lastHelpPage != this.cursor) {
                                    if (this.controller.isButtonActive(1, this.downHitId, 1)) {
                                        Game.uiSprite.drawFrame(42, 160, 321, 0);
                                        return;
                                    }
                                    Game.uiSprite.drawFrame(38, 160, 321, 0);
                                }
                            }
                            break;
                        }
                        // Phases 6 and 7 show 'slot N' followed by text 167 in phase 6 or text 170
                        // in phase 7. clearAll drops the touch buttons, so only the info sprite
                        // remains.
                        this.addSaveSlotButtons();
                        drawSaveSlotList(this.saveData);
                        this.layout.drawFrame(68, 0, 0, 0);
                        int length = 0 + Game.text.copyLine(54, this.textBuffer, 0);
                        length += NumberUtil.writeSpace(1, this.textBuffer, length);
                        length += NumberUtil.writeChar((char) (49 + this.scrollIndex), this.textBuffer, length);
                        length += NumberUtil.writeSpace(1, this.textBuffer, length);
                        int message = this.phase == 6 ? 167 : 170;
                        length += Game.text.copyLine(message, this.textBuffer, length);
                        Game.text.drawTextAligned(this.textBuffer, 0, length, 120, this.layout.getY(68, 2), 0, 1);
                        this.controller.clearAll();
                        this.infoSprite.paintAt(Game.graphics, -this.layout.getX(68, 4), -this.layout.getY(68, 4));
                        return;
                    }
                    // Phases 4 and 5 confirm an overwrite or a load over the slot list.
                    this.addSaveSlotButtons();
                    drawSaveSlotList(this.saveData);
                    this.drawConfirmDialog();
                    return;
                }
                // Phases 2 and 3 show the dialog over the backdrop only.
                this.drawConfirmDialog();
                return;
            }
            // Quest detail for the quest chosen in the sub-menu, drawn once into the buffer while
            // dirty. Because descriptionY only moves on repaints, the description scrolls only when
            // something marks the screen dirty.
            case 9: {
                // subCursor picks the main quest (0) or the side quest (1); the side quest adds
                // label 116 and its reward name.
                if (this.dirty) {
                    Graphics saved = Game.graphics;
                    Layout.setGraphics(Game.graphics = Game.gameData.getBuffer());
                    this.drawQuestMenu();
                    this.layout.drawFrame(162, 0, 0, 0);
                    char[] buffer = BattleScreen.getCharBuffer();
                    int quest;
                    if (this.subCursor == 0) {
                        quest = Game.gameData.getMainQuest();
                    } else {
                        quest = Game.gameData.getSideQuest();
                    }
                    if (quest >= 0) {
                        Game.text.drawAligned(111, this.layout.getX(162, 0), this.layout.getY(162, 0), 3, 0);
                        Game.text.drawAligned(43, this.layout.getX(162, 0) + Game.text.measureIndex(111) + 1, this.layout.getY(162, 0), 3, 0);
                        Game.text.drawAligned(112, this.layout.getX(162, 1), this.layout.getY(162, 1), 3, 0);
                        Game.text.drawAligned(43, this.layout.getX(162, 1) + Game.text.measureIndex(112) + 1, this.layout.getY(162, 1), 3, 0);
                        Game.text.drawAligned(113, this.layout.getX(162, 2), this.layout.getY(162, 2), 3, 0);
                        Game.text.drawAligned(43, this.layout.getX(162, 2) + Game.text.measureIndex(113) + 1, this.layout.getY(162, 2), 3, 0);
                        Game.text.drawAligned(114, this.layout.getX(162, 3), this.layout.getY(162, 3), 3, 0);
                        Game.text.drawAligned(43, this.layout.getX(162, 3) + Game.text.measureIndex(114) + 1, this.layout.getY(162, 3), 3, 0);
                        if (this.subCursor == 1) {
                            Game.text.drawAligned(116, this.layout.getX(162, 9), this.layout.getY(162, 9), 3, 0);
                            Game.text.drawAligned(43, this.layout.getX(162, 9) + Game.text.measureIndex(116) + 1, this.layout.getY(162, 9), 3, 0);
                        }
                        if (quest == 100 && (quest != 100 || !Game.gameData.checkEvent(100, 2))) {
                            Game.text.drawCentered(145, this.layout.getX(162, 8), this.layout.getY(162, 8), 0, 0);
                        } else {
                            char[] title = Game.quests.getNameChars(quest);
                            Game.text.drawTextAligned(title, 0, title.length, this.layout.getX(162, 4), this.layout.getY(162, 4), 0, 0);
                            char[] description;
                            int textHeight;
                            if ((textHeight = TextMeasure.measureHeight(description = Game.quests.getDescChars(quest), 0, description.length, 165))
                                    > this.layout.getY(162, 6) - this.layout.getY(162, 1)) {
                                // Same restart rule as drawQuestInfo, using the box between
                                // positions 1 and 6 of frame 162.
                                if (descriptionY < this.layout.getY(162, 1) - textHeight) {
                                    descriptionY = this.layout.getY(162, 6) - 2;
                                } else {
                                    descriptionY--;
                                }
                            } else {
                                descriptionY = this.layout.getY(162, 1);
                            }
                            // The clip spans the full width between those two positions.
                            Game.graphics.setClip(0, this.layout.getY(162, 1), Game.WIDTH, this.layout.getY(162, 6) - this.layout.getY(162, 1));
                            Game.text.drawWrapped(description, 0, description.length, this.layout.getX(162, 5), descriptionY, 0, 0, 165);
                            Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
                            char[] note;
                            if (this.subCursor == 1 && (note = Game.quests.getRewardName(quest)) != null) {
                                Game.text.drawTextAligned(note, 0, note.length, this.layout.getX(162, 10), this.layout.getY(162, 10), 0, 0);
                            }
                            int rankText = Game.quests.getRankText(quest);
                            Game.text.drawCentered(rankText, this.layout.getX(162, 6), this.layout.getY(162, 6), 0, 0);
                            int levelFrom = Game.quests.getLevelFrom(quest);
                            int levelTo = Game.quests.getLevelTo(quest);
                            int length = 0 + Game.text.copyLine(41, buffer, 0);
                            length += NumberUtil.writeSpace(1, buffer, length);
                            length += BattleScreen.formatNumber(levelFrom, 2, buffer, length);
                            if (levelTo > 0) {
                                length += NumberUtil.writeSpace(1, buffer, length);
                                length += Game.text.copyLine(45, buffer, length);
                                length += NumberUtil.writeSpace(1, buffer, length);
                                length += Game.text.copyLine(41, buffer, length);
                                length += NumberUtil.writeSpace(1, buffer, length);
                                length += BattleScreen.formatNumber(levelTo, 2, buffer, length);
                            }
                            Game.text.drawTextAligned(buffer, 0, length, this.layout.getX(162, 7), this.layout.getY(162, 7), 0, 0);
                        }
                    } else {
                        Game.text.drawCentered(145, this.layout.getX(162, 8), this.layout.getY(162, 8), 0, 0);
                    }
                    Game.graphics = saved;
                    Layout.setGraphics(saved);
                    this.dirty = false;
                }
                Game.graphics.drawImage(Game.gameData.getBufferImage(), 0, 0, 0);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Paints over the frame after onStart. The cursor sprite is skipped in quest detail, in system
     * phases 6, 7, 9 and 10, in an empty item list and in state 8 phases 6, 7 and 10. Otherwise it
     * is drawn on every party row when party-wide, or once when no card screen is attached.
     */
    public final void onStop() {
        if (state != 9 && (state != 6 || this.phase != 6 && this.phase != 7 && this.phase != 9 && this.phase != 10) && (state != 7 || this.count != 0)
                && (state != 8 || this.phase != 10 && this.phase != 6 && this.phase != 7)) {
            if (this.partyWide) {
                for (int member = 0; member < this.partySize; member++) {
                    // Rows are 53 px apart, offset 10 from the anchor of frame 150.
                    this.cursorSprite.setPos(this.layout.getX(150, 2), this.layout.getY(150, 2) + 10 + member * 53);
                    this.cursorSprite.draw(Game.graphics);
                }
            } else if (this.cardScreen == null) {
                this.cursorSprite.draw(Game.graphics);
            }
        }
        // Message box for the encounter-effect results (state 7 phase 2, state 4 phase 3): text
        // messageId over frame 1. All touch buttons are cleared, so only the confirm key handled
        // in handleInput moves on.
        if (this.phase == 2 && state == 7 || this.phase == 3 && state == 4) {
            Game.statusBar.setTabs(72, 72);
            this.layout.drawFrame(1, 0, 184, 0);
            Game.text.drawCentered(this.messageId, 120, 193, 0, 3);
            this.controller.clearAll();
            this.infoSprite.draw(Game.graphics);
        }
    }

    /**
     * Returns the slot's current item to spare stock, then takes one spare of the new item and
     * equips it; -1 leaves the slot empty. Example: wearing 12 and choosing 30 gives 12 one more
     * spare and 30 one fewer. Choosing the worn item again adds and removes one copy, a net change
     * of zero.
     */
    private static void changeEquipment(int hero, int slot, int item) {
        int current;
        if ((current = Game.gameData.getItemAt(hero, slot)) != 255) {
            Game.gameData.addEquipment(current, 1);
        }
        if (item >= 0) {
            Game.gameData.removeEquipment(item, 1);
            Game.gameData.setItemAt(hero, slot, item);
            return;
        }
        Game.gameData.setItemAt(hero, slot, -1);
    }

    /**
     * Per-tick update; all the work happens in handleInput.
     */
    public final void update() {
        this.handleInput();
    }

    /**
     * Reads this tick's key bits and updates the cursors, phase and state. Masks used throughout:
     * 0x8000 backs out; 0x14020 or 0x4020 confirms; 0x900 moves down or forward in a list; 0x404
     * moves up or back; 0x2040 and 0x1010 move between members, formation rows or help tabs. After
     * the switch it raises redraw on a phase change, then animates all sprites and marks them
     * dirty.
     */
    private void handleInput() {
        int previousPhase = this.phase;
        // States 6 and 8 ask for a full repaint every tick.
        if (getState() == 6 || getState() == 8) {
            Game.markAllDirty();
        }
        switch (getState()) {
            case 0:
                if ((Game.keysPressed & 0x8000) != 0) {
                    Game.playSound(4, false);
                    // Backing out of the main menu reports action 3, result 0 to the owner.
                    this.owner.onPointer(3, 0);
                } else if ((Game.keysPressed & 0x14020) != 0) {
                    Game.playSound(3, false);
                    // Entry e opens state e + 1: items, status, quests, skills, formation, system.
                    // All cursors are reset, so every screen starts on its first row.
                    this.setState(1 + this.selection, 0);
                    Game.statusBar.setTitle(this.entryIcons[this.selection], 0);
                    this.phase = 0;
                    this.caster = 0;
                    this.scrollIndex = 0;
                    this.cursor = 0;
                    this.selection = 0;
                    this.subCursor = 0;
                    this.row = 0;
                    this.dirty = true;
                    if (getState() == 1) {
                        // State 1 input ignores phase, so this value only matters to painting,
                        // where any phase except 1 gets frame 51.
                        this.phase = 3;
                        this.cursorSprite.setPos(this.layout.getX(156, 2), this.layout.getY(156, 2) + 30 * this.caster);
                    } else if (getState() == 4) {
                        // subCursor is 0 here, so the list starts with member 0's skills.
                        this.fillSkillList(this.subCursor);
                        this.cursorSprite.setPos(this.layout.getX(150, 2), this.layout.getY(150, 2) + 10);
                    } else if (getState() == 2) {
                        // Status entry also loads the member sprites; they keep draw flag 32768
                        // until the formation screen clears it.
                        this.loadMemberSprites();
                        this.loadCharacterStats(this.cursor);
                    } else if (getState() == 5) {
                        this.loadMemberSprites();
                        // Formation shows the sprites, builds the slot map and places the cursor
                        // on the first member's slot.
                        this.updateFormation(true);
                        this.cursorSprite.setPos(xPositions[this.selection], yPositions[this.selection]);
                    } else if (getState() == 6) {
                        this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2));
                        Game.markAllDirty();
                    }
                } else if ((Game.keysPressed & 0x900) != 0) {
                    this.selection++;
                    Game.playSound(5, false);
                    if (this.selection > 5) {
                        this.selection = 0;
                    }
                } else if ((Game.keysPressed & 0x404) != 0) {
                    this.selection--;
                    Game.playSound(5, false);
                    if (this.selection < 0) {
                        this.selection = 5;
                    }
                } else if (Game.cheatMode && (Controller.inButtonRect(0) || (Game.keysPressed & 0x40000) != 0)) {
                    if (this.selection == 0) {
                        for (int item = 0; item < GameData.ITEMS; item++) {
                            Game.gameData.setItemCount(item, 1);
                        }
                    } else if (this.selection == 3) {
                        Game.gameData.unlockSkill(0, 21);
                        Game.gameData.unlockSkill(0, 22);
                        Game.gameData.unlockSkill(0, 23);
                        Game.gameData.unlockSkill(1, 18);
                        Game.gameData.unlockSkill(1, 19);
                        Game.gameData.unlockSkill(1, 20);
                        Game.gameData.unlockSkill(2, 27);
                        Game.gameData.unlockSkill(2, 28);
                        Game.gameData.unlockSkill(2, 29);
                        Game.gameData.unlockSkill(3, 30);
                        Game.gameData.unlockSkill(3, 31);
                        Game.gameData.unlockSkill(3, 32);
                        Game.gameData.unlockSkill(4, 24);
                        Game.gameData.unlockSkill(4, 25);
                        Game.gameData.unlockSkill(4, 26);
                    } else if (this.selection == 1) {
                        for (int item = 0; item <= 245; item++) {
                            if (Game.equipment.getCategory(item) == 4) {
                                Game.gameData.addEquipment(item, 1);
                            } else {
                                Game.gameData.addEquipment(item, 5);
                            }
                        }
                    }
                }
                // Entries are 40 px apart.
                if (getState() == 0) {
                    this.cursorSprite.setPos(this.layout.getX(153, 2), this.layout.getY(153, 2) + 40 * this.selection);
                }
                break;
            case 1:
                // Confirm opens the item list (state 7) for the highlighted category; rows wrap
                // around 0..2.
                if ((Game.keysPressed & 0x14020) != 0) {
                    this.phase = 0;
                    this.scrollIndex = 0;
                    this.row = 0;
                    this.fillItemList(this.subCursor);
                    this.dirty = true;
                    this.partyWide = false;
                    this.setState(7, this.phase);
                    Game.playSound(3, false);
                } else if ((Game.keysPressed & 0x8000) != 0) {
                    Game.playSound(4, false);
                    this.setState(0, 0);
                    this.dirty = true;
                } else if ((Game.keysPressed & 0x900) != 0) {
                    this.subCursor++;
                    if (this.subCursor > 2) {
                        this.subCursor = 0;
                    }
                    Game.playSound(5, false);
                } else if ((Game.keysPressed & 0x404) != 0) {
                    this.subCursor--;
                    if (this.subCursor < 0) {
                        this.subCursor = 2;
                    }
                    Game.playSound(5, false);
                }
                this.cursorSprite.setPos(this.layout.getX(156, 2), this.layout.getY(156, 2) + 30 * this.subCursor);
                break;
            case 2:
                // Phase 0: left and right switch the member with wrap-around; up and down move
                // between the six rows with clamping. keysRepeated lets held keys repeat. Any
                // change reloads stats so the comparison values follow the row.
                if (this.phase == 0) {
                    int previousCursor = this.cursor;
                    int previousSlot = this.subCursor;
                    this.dirty = true;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.hideMemberSprites();
                        this.offset = 0;
                        this.row = 0;
                        this.setState(0, 0);
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        this.offset = 0;
                        this.row = 0;
                        this.loadCharacterStats(this.cursor);
                        this.phase = 1;
                    } else if ((Game.keysRepeated & 0x2040) != 0) {
                        Game.playSound(5, false);
                        this.cursor++;
                    } else if ((Game.keysRepeated & 0x1010) != 0) {
                        Game.playSound(5, false);
                        this.cursor--;
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        Game.playSound(5, false);
                        this.subCursor--;
                    } else if ((Game.keysRepeated & 0x900) != 0) {
                        Game.playSound(5, false);
                        this.subCursor++;
                    } else {
                        // With no key pressed there is nothing to redraw.
                        this.dirty = false;
                    }
                    if (this.cursor < 0) {
                        this.cursor = this.partySize - 1;
                    } else if (this.partySize <= this.cursor) {
                        this.cursor = 0;
                    }
                    // A new member starts at row 0.
                    if (previousCursor != this.cursor) {
                        this.scrollIndex = 0;
                        this.subCursor = 0;
                        this.loadCharacterStats(this.cursor);
                    }
                    if (this.subCursor < 0) {
                        this.subCursor = 0;
                    } else if (this.subCursor >= 6) {
                        this.subCursor = 5;
                    }
                    if (previousSlot != this.subCursor) {
                        this.loadCharacterStats(this.cursor);
                    }
                } else if (this.phase == 1) {
                    // Phase 1 picks from the candidate list.
                    this.dirty = true;
                    if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        // Equips the candidate under the cursor (or unequips for -1) and returns
                        // to the rows.
                        changeEquipment(this.cursor, itemOrder[this.subCursor], this.itemIds[this.offset + this.row]);
                        this.loadCharacterStats(this.cursor);
                        this.phase = 0;
                    } else if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.phase = 0;
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        Game.playSound(5, false);
                        // Three-row window: moving above row 0 scrolls the offset back, stopping
                        // at 0.
                        this.row--;
                        if (this.row < 0) {
                            this.row = 0;
                            this.offset--;
                            if (this.offset < 0) {
                                this.offset = 0;
                            }
                        }
                        this.loadCharacterStats(this.cursor);
                    } else if ((Game.keysRepeated & 0x900) != 0) {
                        Game.playSound(5, false);
                        // Example with 5 candidates: row 2 at offset 2 shows entries 2..4. Down
                        // moves row to 3, which is pulled back to 2 while offset becomes 3; since
                        // 3 + 2 reaches count, the offset returns to 2. Short lists stop at count
                        // - 1 the same way.
                        this.row++;
                        if (this.row >= 3 || this.row >= this.count) {
                            this.row--;
                            this.offset++;
                            if (this.offset + this.row >= this.count) {
                                this.offset--;
                            }
                        }
                        this.loadCharacterStats(this.cursor);
                    } else {
                        this.dirty = false;
                    }
                }
                // The cursor sits on the row label in phase 0 and on the candidate row in phase 1,
                // 28 px per row.
                if (getState() == 2) {
                    if (this.phase == 0) {
                        this.cursorSprite.setPos(this.layout.getX(165, 9), this.layout.getY(165, 9) + this.subCursor * 28);
                        break;
                    }
                    if (this.phase == 1) {
                        this.cursorSprite.setPos(this.layout.getX(165, 8), this.layout.getY(165, 8) + this.row * 28);
                    }
                }
                break;
            case 3:
                if (this.phase == 0) {
                    // Confirm opens the quest detail for the highlighted row. Rows wrap around
                    // 0..1, and back returns to the main menu with entry 0 highlighted.
                    if ((Game.keysPressed & 0x14020) != 0) {
                        this.dirty = true;
                        this.phase = 0;
                        this.setState(9, this.phase);
                        Game.playSound(3, false);
                    } else if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.selection = 0;
                        this.setState(0, 0);
                        this.dirty = true;
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        this.subCursor++;
                        if (this.subCursor > 1) {
                            this.subCursor = 0;
                        }
                        Game.playSound(5, false);
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        this.subCursor--;
                        if (this.subCursor < 0) {
                            this.subCursor = 1;
                        }
                        Game.playSound(5, false);
                    }
                    this.cursorSprite.setPos(this.layout.getX(161, 0), this.layout.getY(161, 0) + 30 * this.subCursor);
                }
                break;
            case 4:
                // Phase 0 picks the caster. Unlike the status tabs, the cursor clamps to
                // 0..partySize-1, and a change rebuilds that member's skill list.
                if (this.phase == 0) {
                    int previousCursor = this.cursor;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.dirty = true;
                        this.setState(0, 0);
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        this.caster = this.cursor;
                        this.dirty = true;
                        this.phase = 1;
                        this.controller.reset();
                    } else if ((Game.keysRepeated & 0x900) != 0) {
                        Game.playSound(5, false);
                        this.cursor++;
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        Game.playSound(5, false);
                        this.cursor--;
                    }
                    if (this.cursor != previousCursor) {
                        if (this.cursor < 0) {
                            this.cursor = 0;
                        } else if (this.partySize <= this.cursor) {
                            // Stepping past the last member steps back one.
                            this.cursor--;
                        }
                    }
                    if (this.cursor != previousCursor) {
                        this.dirty = true;
                        this.scrollIndex = 0;
                        this.subCursor = 0;
                        this.fillSkillList(this.cursor);
                    }
                } else if (this.phase == 1) {
                    // Phase 1 picks a skill. Back restores cursor to the caster.
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.dirty = true;
                        this.phase = 0;
                        this.cursor = this.caster;
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        int index = this.scrollIndex + this.subCursor;
                        this.dirty = true;
                        this.controller.reset();
                        // Moves to targeting only for a usable skill the caster can pay for;
                        // target kinds 1 and 7 select the whole party.
                        if (index < this.count) {
                            int skill = this.itemIds[index];
                            if (Game.skills.isUsable(skill)) {
                                int cost = Game.skills.getPrice(skill);
                                if (Game.gameData.getMp(this.caster) >= cost) {
                                    this.phase = 2;
                                    int target;
                                    if ((target = Game.skills.targetOf(skill)) == 1 || target == 7) {
                                        this.partyWide = true;
                                    }
                                }
                            }
                        }
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        Game.playSound(5, false);
                        this.dirty = true;
                        this.subCursor--;
                        if (this.subCursor < 0) {
                            this.subCursor = 0;
                            // Five-row window, with the same scroll rule as the other lists.
                            this.scrollIndex--;
                            if (this.scrollIndex < 0) {
                                this.scrollIndex = 0;
                            }
                        }
                    } else if ((Game.keysRepeated & 0x900) != 0) {
                        Game.playSound(5, false);
                        this.dirty = true;
                        this.subCursor++;
                        if (this.subCursor >= 5 || this.subCursor >= this.count) {
                            this.subCursor--;
                            this.scrollIndex++;
                            if (this.scrollIndex + this.subCursor >= this.count) {
                                this.scrollIndex--;
                            }
                        }
                    }
                } else if (this.phase == 2) {
                    // Phase 2 picks a target. Back drops party-wide and returns to the skill list.
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.partyWide = false;
                        this.dirty = true;
                        this.phase = 1;
                        this.row = 0;
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        int index = this.scrollIndex + this.subCursor;
                        int skill = this.itemIds[index];
                        int targetCount;
                        // Targets go into heroes: every member when party-wide, otherwise the
                        // member at `row`.
                        if (this.partyWide) {
                            for (int member = 0; member < this.partySize; member++) {
                                this.heroes[member] = Game.gameData.getHero(member);
                            }
                            targetCount = this.partySize;
                        } else {
                            this.heroes[0] = Game.gameData.getHero(this.row);
                            targetCount = 1;
                        }
                        boolean usable = true;
                        // A healing skill is refused when every target is at full HP.
                        if (Game.skills.healsHp(skill)) {
                            usable = false;
                            for (int target = 0; target < targetCount; target++) {
                                if (this.heroes[target].hp < this.heroes[target].maxHp) {
                                    usable = true;
                                    break;
                                }
                            }
                        }
                        if (skill == 72 && Game.gameData.getEffectSteps() != 0 || skill == 73 && (Game.gameData.getEffectSteps() & 0x8000) != 0) {
                            usable = false;
                        }
                        if (usable) {
                            Game.playSound(3, false);
                            Game.skills.apply(skill, this.heroes, targetCount);
                            // Ordinary skills pay MP now, and if the caster can no longer afford
                            // another cast, the screen returns to the skill list. Skills 72 and 73
                            // instead show message 177 or 178 and are paid for when the message is
                            // acknowledged in phase 3.
                            if (skill != 72 && skill != 73) {
                                int cost = Game.skills.getPrice(skill);
                                Game.gameData.consumeMp(this.caster, cost);
                                int mp = Game.gameData.getMp(this.caster);
                                this.dirty = true;
                                if (mp < cost) {
                                    this.partyWide = false;
                                    this.phase = 1;
                                }
                            } else {
                                this.phase = 3;
                                if (skill == 72) {
                                    this.messageId = 177;
                                } else {
                                    this.messageId = 178;
                                }
                                this.infoSprite.setPos(221, 223);
                            }
                        }
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        // Single-target cursor moves are clamped to the party; party-wide
                        // targeting ignores them.
                        if (!this.partyWide) {
                            Game.playSound(5, false);
                            if (this.row > 0) {
                                this.row--;
                            }
                        }
                    } else if ((Game.keysRepeated & 0x900) != 0 && !this.partyWide) {
                        Game.playSound(5, false);
                        if (this.row + 1 < this.partySize) {
                            this.row++;
                        }
                    }
                } else if (this.phase == 3 && (Game.keysPressed & 0x4020) != 0) {
                    // Phase 3 acknowledgement: MP is charged to the member in cursor, and the
                    // screen returns to targeting, or to the skill list when another cast is
                    // unaffordable.
                    int skill = this.itemIds[this.scrollIndex + this.subCursor];
                    int cost = Game.skills.getPrice(skill);
                    Game.gameData.consumeMp(this.cursor, cost);
                    GameMap.instance.markDirty(GameMap.screenRect);
                    int mp = Game.gameData.getMp(this.cursor);
                    this.dirty = true;
                    Game.statusBar.setTabs(72, 73);
                    if (mp < cost) {
                        this.partyWide = false;
                        this.phase = 1;
                    } else {
                        this.phase = 2;
                    }
                }
                // The cursor sits on the skill row in phase 1 and otherwise on a member row: the
                // target row in phase 2, the cursor row in phases 0 and 3.
                if (getState() == 4) {
                    if (this.phase == 1) {
                        this.cursorSprite.setPos(this.layout.getX(164, 2), this.layout.getY(164, 2) + 28 * this.subCursor);
                        break;
                    }
                    this.cursorSprite.setPos(this.layout.getX(150, 2), this.layout.getY(150, 2) + 53 * (this.phase == 2 ? this.row : this.cursor) + 10);
                }
                break;
            case 5:
                // Phase 0 moves only between occupied slots. Slots 0..2 form the first row, 3..5
                // the second and 6..7 the third. 0x2040 and 0x1010 move between rows, keeping the
                // column where possible; 0x404 and 0x900 move within a row.
                if (this.phase == 0) {
                    int previousSelection = this.selection;
                    navigate: {
                        if ((Game.keysPressed & 0x8000) != 0) {
                            Game.playSound(4, false);
                            this.selection = 0;
                            this.hideMemberSprites();
                            this.setState(0, 0);
                            // The cursor is moved to a fixed spot for the main menu; handleInput
                            // repositions it there on the next tick anyway.
                            this.cursorSprite.setPos(113 + 84 * (this.selection % 2), 13 + 14 * (this.selection / 2));
                        } else if ((Game.keysPressed & 0x4020) != 0) {
                            Game.playSound(3, false);
                            // Confirm remembers the picked slot in scrollIndex and starts choosing
                            // a destination.
                            this.scrollIndex = this.selection;
                            this.phase = 1;
                        } else if ((Game.keysPressed & 0x2040) != 0) {
                            Game.playSound(5, false);
                            // From the first row, the cursor goes to the same column of the second
                            // row if that row has anyone, falling back to its other slots;
                            // otherwise it jumps to the third row. Example: from slot 1 with slot
                            // 4 empty, the cursor goes to stats[10], the first used slot of the
                            // second row.
                            if (this.selection >= 0 && this.selection <= 2) {
                                if (this.stats[10] >= 0) {
                                    this.selection += 3;
                                    if (this.stats[this.selection] < 0) {
                                        if (this.selection == 4) {
                                            this.selection = this.stats[10];
                                        } else if (this.selection == 3) {
                                            this.selection++;
                                            if (this.stats[this.selection] < 0) {
                                                this.selection++;
                                            }
                                        } else if (this.selection == 5) {
                                            this.selection--;
                                            if (this.stats[this.selection] < 0) {
                                                this.selection--;
                                            }
                                        }
                                    }
                                } else if (this.stats[11] >= 0) {
                                    // When the second row is empty, slots 0 and 1 aim at slot 6
                                    // and slot 2 aims at slot 7, each falling back to the first
                                    // used third-row slot.
                                    if (this.selection >= 0 && this.selection <= 1) {
                                        if (this.stats[6] >= 0) {
                                            this.selection = 6;
                                        } else {
                                            this.selection = this.stats[11];
                                        }
                                    } else if (this.stats[7] >= 0) {
                                        this.selection = 7;
                                    } else {
                                        this.selection = this.stats[11];
                                    }
                                }
                            } else if (3 <= this.selection && this.selection <= 4) {
                                if (this.stats[11] >= 0) {
                                    if (this.stats[6] >= 0) {
                                        this.selection = 6;
                                    } else {
                                        this.selection = this.stats[11];
                                    }
                                }
                            } else if (this.selection == 5 && this.stats[11] >= 0) {
                                if (this.stats[7] >= 0) {
                                    this.selection = 7;
                                } else {
                                    this.selection = this.stats[11];
                                }
                            }
                        } else if ((Game.keysPressed & 0x1010) != 0) {
                            Game.playSound(5, false);
                            // From the third row the cursor goes back to the second row, or to the
                            // first if the second is empty, stepping toward the centre when the
                            // target slot is empty.
                            if (this.selection == 7) {
                                if (this.stats[10] >= 0) {
                                    this.selection = 5;
                                } else if (this.stats[9] >= 0) {
                                    this.selection = 2;
                                }
                                if (this.stats[this.selection] < 0) {
                                    this.selection--;
                                    if (this.stats[this.selection] < 0) {
                                        this.selection--;
                                    }
                                }
                            } else if (this.selection == 6) {
                                if (this.stats[10] >= 0) {
                                    this.selection = 3;
                                } else if (this.stats[9] >= 0) {
                                    this.selection = 0;
                                }
                                if (this.stats[this.selection] < 0) {
                                    this.selection++;
                                    if (this.stats[this.selection] < 0) {
                                        this.selection++;
                                    }
                                }
                            } else if (3 <= this.selection && this.selection <= 5) {
                                // From the second row the cursor goes to the same column of the
                                // first row, then to the nearest occupied slot. If the first row
                                // is empty, the cursor returns to its second-row slot.
                                this.selection -= 3;
                                if (this.stats[this.selection] < 0) {
                                    if (this.selection == 1) {
                                        if (this.stats[9] >= 0) {
                                            this.selection = this.stats[9];
                                        } else {
                                            this.selection += 3;
                                        }
                                    } else if (this.selection == 0) {
                                        this.selection++;
                                        if (this.stats[this.selection] < 0) {
                                            if (this.stats[this.selection + 1] >= 0) {
                                                this.selection++;
                                            } else {
                                                this.selection += 2;
                                            }
                                        }
                                    } else if (this.selection == 2) {
                                        this.selection--;
                                        if (this.stats[this.selection] < 0) {
                                            if (this.stats[this.selection - 1] >= 0) {
                                                this.selection--;
                                            } else {
                                                this.selection += 4;
                                            }
                                        }
                                    }
                                }
                            }
                        } else if ((Game.keysPressed & 0x404) != 0) {
                            Game.playSound(5, false);
                            // Within a row, steps left, skipping empty slots. If none is found,
                            // the labelled break leaves selection unchanged.
                            int column = this.selection % 3;
                            int line = this.selection / 3;
                            do {
                                if (column <= 0) {
                                    break navigate;
                                }
                                column--;
                            } while (this.stats[line * 3 + column] < 0);
                            this.selection = line * 3 + column;
                        } else if ((Game.keysPressed & 0x900) != 0) {
                            Game.playSound(5, false);
                            // Same to the right, up to column 2. In the third row, column 2 maps
                            // to stats[8], which updateFormation always leaves at -1.
                            int column = this.selection % 3;
                            int line = this.selection / 3;
                            do {
                                if (column >= 2) {
                                    break navigate;
                                }
                                column++;
                            } while (this.stats[line * 3 + column] < 0);
                            this.selection = line * 3 + column;
                        }
                    }
                    // The cursor follows only when the selection changed.
                    if (getState() == 5 && previousSelection != this.selection) {
                        this.cursorSprite.setPos(xPositions[this.selection], yPositions[this.selection]);
                    }
                    break;
                }
                // Phase 1 picks a destination; any slot may be chosen, empty or not.
                if (this.phase == 1) {
                    // also reused below as the partner slot when members are swapped
                    int previousSelection = this.selection;
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.phase = 0;
                        this.selection = this.scrollIndex;
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        boolean moved = false;
                        // If the destination is occupied, the two members swap slots.
                        if (this.scrollIndex != this.selection) {
                            if (this.stats[this.selection] >= 0) {
                                Game.gameData.setSlotIndex(this.stats[this.selection], this.scrollIndex);
                                Game.gameData.setSlotIndex(this.stats[this.scrollIndex], this.selection);
                                moved = true;
                            } else if (this.selection < 6) {
                                Game.gameData.setSlotIndex(this.stats[this.scrollIndex], this.selection);
                                if (this.scrollIndex >= 6) {
                                    previousSelection = (this.selection + 3) % 6;
                                    Game.gameData.setSlotIndex(this.stats[previousSelection], this.scrollIndex);
                                } else if (this.scrollIndex % 3 != this.selection % 3) {
                                    int target = (previousSelection = (this.selection + 3) % 6) / 3 * 3 + this.scrollIndex % 3;
                                    Game.gameData.setSlotIndex(this.stats[previousSelection], target);
                                }
                                moved = true;
                            } else if (this.selection >= 6 && this.scrollIndex >= 6) {
                                Game.gameData.setSlotIndex(this.stats[this.scrollIndex], this.selection);
                                moved = true;
                            }
                            if (moved) {
                                // Rebuilds the map but keeps the current selection.
                                this.updateFormation(false);
                                this.phase = 0;
                            }
                        } else {
                            this.phase = 0;
                        }
                    } else if ((Game.keysPressed & 0x2040) != 0) {
                        Game.playSound(5, false);
                        // In phase 1, rows change by whole rows. Reaching the third row needs more
                        // than three member sprites and lands on slot 6 or 7, or on that row's
                        // first used slot.
                        if (this.selection >= 0 && this.selection <= 2) {
                            this.selection += 3;
                        } else if (3 <= this.selection && this.selection <= 4) {
                            int members = 0;
                            for (int member = 0; member < GameData.MEMBERS; member++) {
                                if (this.memberSprites[member] != null) {
                                    members++;
                                }
                            }
                            if (members > 3) {
                                if (this.stats[6] >= 0) {
                                    this.selection = 6;
                                } else {
                                    this.selection = this.stats[11];
                                }
                            }
                        } else if (this.selection == 5) {
                            int members = 0;
                            for (int member = 0; member < GameData.MEMBERS; member++) {
                                if (this.memberSprites[member] != null) {
                                    members++;
                                }
                            }
                            if (members > 3) {
                                if (this.stats[7] >= 0) {
                                    this.selection = 7;
                                } else {
                                    this.selection = this.stats[11];
                                }
                            }
                        }
                    } else if ((Game.keysPressed & 0x1010) != 0) {
                        Game.playSound(5, false);
                        if (this.selection == 7) {
                            this.selection = 5;
                        } else if (this.selection == 6) {
                            this.selection = 3;
                        } else if (3 <= this.selection && this.selection <= 5) {
                            this.selection -= 3;
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        int members = 0;
                        for (int member = 0; member < GameData.MEMBERS; member++) {
                            if (this.memberSprites[member] != null) {
                                members++;
                            }
                        }
                        // Within the third row, moving is blocked when the picked slot is in front
                        // and exactly four members exist.
                        if (this.scrollIndex >= 6 || this.selection < 6 || members != 4) {
                            Game.playSound(5, false);
                            int column = this.selection % 3;
                            int line = this.selection / 3;
                            if (column > 0) {
                                column--;
                                this.selection = line * 3 + column;
                            }
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        int members = 0;
                        for (int member = 0; member < GameData.MEMBERS; member++) {
                            if (this.memberSprites[member] != null) {
                                members++;
                            }
                        }
                        if (this.scrollIndex >= 6 || this.selection < 6 || members != 4) {
                            Game.playSound(5, false);
                            int column = this.selection % 3;
                            int line;
                            // The first two rows have columns 0..2; the third has only 0..1.
                            if ((line = this.selection / 3) < 2 && column < 2) {
                                column++;
                                this.selection = line * 3 + column;
                            } else if (line == 2 && column < 1) {
                                column++;
                                this.selection = line * 3 + column;
                            }
                        }
                    }
                    if (previousSelection != this.selection) {
                        this.cursorSprite.setPos(xPositions[this.selection], yPositions[this.selection]);
                    }
                }
                break;
            case 6: {
                // Row 7 exists only in cheat mode; rows wrap around.
                int lastRow = Game.cheatMode ? 7 : 6;
                Game.statusBar.setTabs(84, 73);
                if ((Game.keysPressed & 0x8000) != 0) {
                    // Leaving the system menu restarts the stage track.
                    GameFlow.instance.playTrack();
                    Game.playSound(4, false);
                    this.selection = 0;
                    this.setState(0, 0);
                    Game.statusBar.setTitle(74, 0);
                    this.dirty = true;
                } else if ((Game.keysPressed & 0x14020) != 0) {
                    Game.playSound(3, false);
                    // Rows 0 and 1 open the save slot list (phase 1) with title 147 or 148.
                    if (this.subCursor != 0 && this.subCursor != 1) {
                        if (this.subCursor == 2) {
                            if (Game.gameData.isSoundOn()) {
                                Game.gameData.setSoundOn(false);
                            } else {
                                Game.gameData.setSoundOn(true);
                                // The confirm sound is played again after turning sound on.
                                Game.playSound(3, false);
                            }
                        } else if (this.subCursor == 3) {
                            GameMap.instance.markDirty(GameMap.screenRect);
                            this.cardScreen = new CardScreen();
                            // Row 3 attaches the card screen as a child; onPointer removes it.
                            NodeTree.attachChild(this.cardScreen, this);
                            Game.statusBar.setTitle(153, 0);
                            Game.resetKeys();
                            this.phase = 9;
                        } else if (this.subCursor == 4) {
                            this.phase = 10;
                            this.scrollIndex = 0;
                            this.cursor = 0;
                            Game.statusBar.setTabs(77, 73);
                            Game.statusBar.setTitle(155, 0);
                        } else if (this.subCursor == 5) {
                            // Rows 5 and 6 open confirm dialogs (phases 2 and 3) with option 1,
                            // the cancel side, preselected.
                            this.phase = 2;
                            this.cursor = 1;
                            this.dirty = true;
                        } else if (this.subCursor == 6) {
                            this.phase = 3;
                            this.cursor = 1;
                            this.dirty = true;
                        } else if (this.subCursor == 7) {
                            Game.noEncounter = !Game.noEncounter;
                        }
                    } else {
                        this.scrollIndex = 0;
                        this.phase = 1;
                        this.loadSaveData();
                        int icon = this.subCursor == 0 ? 147 : 148;
                        Game.statusBar.setTitle(icon, 0);
                        Game.statusBar.setTabs(84, 73);
                    }
                    // Every row except the sound and cheat toggles continues in state 8 with the
                    // phase set above.
                    if (this.subCursor != 2 && this.subCursor != 7) {
                        this.setState(8, 1);
                        if (this.subCursor == 5 || this.subCursor == 6) {
                            Game.statusBar.setTabs(84, 73);
                        }
                    }
                } else if ((Game.keysRepeated & 0x404) != 0) {
                    Game.playSound(5, false);
                    this.subCursor--;
                    if (this.subCursor < 0) {
                        this.subCursor = lastRow;
                    }
                    this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2) + 30 * this.subCursor);
                } else if ((Game.keysRepeated & 0x900) != 0) {
                    Game.playSound(5, false);
                    this.subCursor++;
                    if (this.subCursor > lastRow) {
                        this.subCursor = 0;
                    }
                    this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2) + 30 * this.subCursor);
                }
                // The final cursor position uses the 35 px spacing of drawSystemMenu, replacing
                // the positions set by the up and down branches.
                this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2) + 35 * this.subCursor);
                break;
            }
            case 7:
                // Phase 0 is the item list. Confirm on a usable item moves to targeting,
                // party-wide for target kinds 1 and 7.
                if (this.phase == 0) {
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.dirty = true;
                        this.setState(1, 0);
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        int index;
                        if ((index = this.scrollIndex + this.row) < this.count) {
                            int item = this.itemIds[index];
                            if (Game.items.isUsable(item)) {
                                this.phase = 1;
                                int target;
                                if ((target = Game.items.targetOf(item)) == 1 || target == 7) {
                                    this.partyWide = true;
                                }
                                this.dirty = true;
                                this.setState(7, this.phase);
                            }
                        }
                    } else if (Game.cheatMode && (Controller.inButtonRect(0) || (Game.keysPressed & 0x40000) != 0)) {
                        // Cheat: sets the highlighted item's count to 99.
                        int item = this.itemIds[this.scrollIndex + this.row];
                        Game.gameData.setItemCount(item, 99);
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        Game.playSound(5, false);
                        // Up and down also set Game.scrollDirections and Game.scrollOffsets; the
                        // first direction entry is 0 for up and 1 for down.
                        Game.scrollDirections[0] = 0;
                        Game.scrollDirections[1] = 0;
                        Game.scrollOffsets[0] = 1;
                        Game.scrollOffsets[1] = 1;
                        this.dirty = true;
                        this.row--;
                        if (this.row < 0) {
                            this.row = 0;
                            this.scrollIndex--;
                            if (this.scrollIndex < 0) {
                                this.scrollIndex = 0;
                            }
                        }
                    } else if ((Game.keysRepeated & 0x900) != 0) {
                        Game.playSound(5, false);
                        Game.scrollDirections[0] = 1;
                        Game.scrollDirections[1] = 0;
                        Game.scrollOffsets[0] = 1;
                        Game.scrollOffsets[1] = 1;
                        this.dirty = true;
                        this.row++;
                        // Five-row window, with the same rule as the skill list.
                        if (this.row >= 5 || this.row >= this.count) {
                            this.row--;
                            this.scrollIndex++;
                            if (this.scrollIndex + this.row >= this.count) {
                                this.scrollIndex--;
                            }
                        }
                    }
                } else if (this.phase == 1) {
                    // Phase 1 is targeting. Back returns to the list.
                    if ((Game.keysPressed & 0x8000) != 0) {
                        Game.playSound(4, false);
                        this.phase = 0;
                        this.partyWide = false;
                        this.dirty = true;
                        this.setState(7, this.phase);
                    } else if ((Game.keysPressed & 0x4020) != 0) {
                        Game.playSound(3, false);
                        int index = this.scrollIndex + this.row;
                        int item = this.itemIds[index];
                        int targetCount;
                        if (this.partyWide) {
                            for (int member = 0; member < this.partySize; member++) {
                                this.heroes[member] = Game.gameData.getHero(member);
                            }
                            targetCount = this.partySize;
                        } else {
                            // The single target is the member at cursor.
                            this.heroes[0] = Game.gameData.getHero(this.cursor);
                            targetCount = 1;
                        }
                        // Items 159 and 160 are refused while an encounter effect runs, the same
                        // rule as skills 72 and 73.
                        if ((item != 159 || Game.gameData.getEffectSteps() == 0) && (item != 160 || (Game.gameData.getEffectSteps() & 0x8000) == 0)) {
                            boolean usable = true;
                            // Healing items need at least one target below maximum HP, and MP
                            // items one target below maximum MP. For an item that does both, only
                            // the MP result is kept.
                            if (Game.items.healsHp(item)) {
                                usable = false;
                                for (int target = 0; target < targetCount; target++) {
                                    if (this.heroes[target].hp < this.heroes[target].maxHp) {
                                        usable = true;
                                        break;
                                    }
                                }
                            }
                            if (Game.items.healsMp(item)) {
                                usable = false;
                                for (int target = 0; target < targetCount; target++) {
                                    if (this.heroes[target].mp < this.heroes[target].maxMp) {
                                        usable = true;
                                        break;
                                    }
                                }
                            }
                            if (usable) {
                                this.dirty = true;
                                Game.items.apply(item, this.heroes, targetCount);
                                // One copy is spent per use. When the last copy is gone, the list
                                // is rebuilt and the screen returns to its top.
                                Game.gameData.removeItem(item, 1);
                                int remaining = Game.gameData.getItemCount(item);
                                if (item != 159 && item != 160) {
                                    if (remaining <= 0) {
                                        this.phase = 0;
                                        this.scrollIndex = 0;
                                        this.row = 0;
                                        this.fillItemList(this.subCursor);
                                        this.partyWide = false;
                                        this.setState(7, this.phase);
                                    }
                                } else {
                                    // Items 159 and 160 show message 177 or 178 first.
                                    this.phase = 2;
                                    if (item == 159) {
                                        this.messageId = 177;
                                    } else {
                                        this.messageId = 178;
                                    }
                                    this.infoSprite.setPos(221, 223);
                                }
                            }
                        }
                    } else if ((Game.keysRepeated & 0x404) != 0) {
                        Game.playSound(5, false);
                        if (this.cursor > 0) {
                            this.cursor--;
                        }
                    } else if ((Game.keysRepeated & 0x900) != 0) {
                        Game.playSound(5, false);
                        if (this.cursor + 1 < this.partySize) {
                            this.cursor++;
                        }
                    }
                } else if (this.phase == 2 && (Game.keysPressed & 0x4020) != 0) {
                    // Phase 2 acknowledgement: goes back to the rebuilt list if the item ran out,
                    // otherwise back to targeting.
                    int item = this.itemIds[this.scrollIndex + this.row];
                    int remaining = Game.gameData.getItemCount(item);
                    GameMap.instance.markDirty(GameMap.screenRect);
                    if (remaining <= 0) {
                        this.phase = 0;
                        this.scrollIndex = 0;
                        this.row = 0;
                        this.fillItemList(this.subCursor);
                        this.partyWide = false;
                        this.setState(7, this.phase);
                        this.dirty = true;
                    } else {
                        Game.statusBar.setTabs(72, 73);
                        this.phase = 1;
                    }
                }
                if (getState() == 7) {
                    // The cursor sits on the list row in phase 0 and on the target member
                    // otherwise.
                    if (this.phase == 0) {
                        this.cursorSprite.setPos(this.layout.getX(163, 2), this.layout.getY(163, 2) + 28 * this.row);
                        break;
                    }
                    this.cursorSprite.setPos(this.layout.getX(150, 2), this.layout.getY(150, 2) + 10 + 53 * this.cursor);
                }
                break;
            case 8:
                // Phase 0 passes straight back to the system menu.
                if (this.phase == 0) {
                    this.setState(6, 0);
                } else if (this.phase == 1) {
                    // Status tabs are 84/73 when the action can proceed (saving, or loading a
                    // valid slot) and 72/73 otherwise.
                    if (Game.isValidSave(this.saveData[this.scrollIndex]) && this.subCursor == 1 || this.subCursor == 0) {
                        Game.statusBar.setTabs(84, 73);
                    } else {
                        Game.statusBar.setTabs(72, 73);
                    }
                    if ((Game.keysPressed & 0x8000) != 0) {
                        this.phase = 0;
                        Game.playSound(4, false);
                        this.setState(6, 0);
                        this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2));
                        Game.statusBar.setTitle(69, 0);
                        this.dirty = true;
                        this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2) + 30 * this.subCursor);
                    } else if ((Game.keysPressed & 0x14020) != 0) {
                        Game.playSound(3, false);
                        if (this.subCursor == 0) {
                            // Saving over a valid save asks first (phase 4, cancel preselected).
                            // An empty slot is written at once, ending in phase 6, or back in
                            // phase 1 on failure.
                            if (Game.isValidSave(this.saveData[this.scrollIndex])) {
                                this.phase = 4;
                                this.cursor = 1;
                            } else {
                                this.phase = this.saveGame(this.scrollIndex) ? 6 : 1;
                            }
                        } else if (Game.isValidSave(this.saveData[this.scrollIndex])) {
                            this.phase = 5;
                            this.cursor = 1;
                        }
                    } else if ((Game.keysPressed & 0x404) != 0) {
                        Game.playSound(5, false);
                        if (this.scrollIndex > 0) {
                            this.scrollIndex--;
                        }
                    } else if ((Game.keysPressed & 0x900) != 0) {
                        Game.playSound(5, false);
                        if (this.scrollIndex + 1 < 3) {
                            this.scrollIndex++;
                        }
                    }
                } else if (this.phase != 2 && this.phase != 3 && this.phase != 4 && this.phase != 5) {
                    if (this.phase != 6 && this.phase != 7) {
                        if (this.phase == 8) {
                            // Startup confirm: while an interrupt is pending, the cursor is held
                            // on option 0. Option 0 opens the slot list, and option 1 leaves
                            // through Game.setScene(0, false).
                            if (Game.interruptPending > 0) {
                                this.cursor = 0;
                            }
                            if ((Game.keysPressed & 0x14020) != 0) {
                                Game.playSound(3, false);
                                if (this.cursor == 0) {
                                    this.phase = 1;
                                    this.setState(8, 0);
                                } else if (this.cursor == 1) {
                                    Game.setScene(0, false);
                                }
                            } else if ((Game.keysPressed & 0x404) != 0) {
                                Game.playSound(5, false);
                                if (this.cursor > 0) {
                                    this.cursor--;
                                }
                            } else if ((Game.keysPressed & 0x900) != 0) {
                                Game.playSound(5, false);
                                if (this.cursor < 1) {
                                    this.cursor++;
                                }
                            }
                        } else if (this.phase == 10) {
                            Game.statusBar.setTabs(77, 73);
                            // Last page index per tab; it must match drawHelpPage, which paints
                            // these pages.
                            int lastPage = 0;
                            if (this.scrollIndex == 0) {
                                lastPage = 6;
                            } else if (this.scrollIndex == 1) {
                                lastPage = 1;
                            } else if (this.scrollIndex == 2) {
                                lastPage = 2;
                            } else if (this.scrollIndex == 3) {
                                lastPage = 2;
                            } else if (this.scrollIndex == 4) {
                                lastPage = 1;
                            }
                            if ((Game.keysPressed & 0x8000) != 0) {
                                this.phase = 0;
                                this.scrollIndex = 0;
                                this.cursor = 0;
                                Game.statusBar.setTabs(72, 73);
                                GameMap.instance.markDirty(GameMap.screenRect);
                                Game.statusBar.setTitle(69, 0);
                                Game.playSound(4, false);
                            } else if ((Game.keysPressed & 0x2040) == 0 && (Game.keysPressed & 0x10000) == 0) {
                                if ((Game.keysPressed & 0x1010) != 0) {
                                    Game.playSound(5, false);
                                    this.scrollIndex--;
                                    this.cursor = 0;
                                    if (this.scrollIndex < 0) {
                                        this.scrollIndex = 4;
                                    }
                                } else if ((Game.keysPressed & 0x900) != 0) {
                                    Game.playSound(5, false);
                                    this.cursor++;
                                    if (this.cursor > lastPage) {
                                        this.cursor = lastPage;
                                    }
                                    this.controller.reset();
                                } else if ((Game.keysPressed & 0x404) != 0) {
                                    Game.playSound(5, false);
                                    this.cursor--;
                                    if (this.cursor < 0) {
                                        this.cursor = 0;
                                    }
                                    this.controller.reset();
                                }
                            } else {
                                Game.playSound(5, false);
                                this.scrollIndex++;
                                this.cursor = 0;
                                if (this.scrollIndex > 4) {
                                    this.scrollIndex = 0;
                                }
                            }
                        }
                    } else {
                        // Phases 6 and 7 wait for confirm. After a save, modes 0 and 2 return to
                        // the slot list and mode 1 leaves the scene; after a load, the owner
                        // receives action 3 with result 2.
                        Game.statusBar.setTabs(72, 72);
                        if ((Game.keysPressed & 0x4020) != 0) {
                            Game.statusBar.setTabs(84, 73);
                            Game.playSound(3, false);
                            if (this.phase == 6) {
                                if (this.mode != 0 && this.mode != 2) {
                                    if (this.mode == 1) {
                                        Game.setScene(0, false);
                                        Game.interruptPending = 0;
                                    }
                                } else {
                                    this.phase = 1;
                                }
                            } else if (this.phase == 7) {
                                this.owner.onPointer(3, 2);
                            }
                        }
                    }
                } else if (Game.interruptPending > 0) {
                    this.cursor = 1;
                } else if ((Game.keysPressed & 0x8000) != 0) {
                    Game.playSound(4, false);
                    Game.statusBar.setTitle(69, 0);
                    // Back, or confirming option 1, returns phases 2 and 3 to phase 0 and phases 4
                    // and 5 to the slot list.
                    if (this.phase != 4 && this.phase != 5) {
                        this.phase = 0;
                    } else {
                        this.phase = 1;
                    }
                    this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2) + 30 * this.subCursor);
                } else if ((Game.keysPressed & 0x14020) != 0) {
                    Game.playSound(3, false);
                    if (this.cursor == 0) {
                        // Option 0: phase 2 resets the data and restarts at scene 0, phase 3 stops
                        // the game loop, phase 4 saves the selected slot, and phase 5 loads it.
                        if (this.phase == 2) {
                            Game.clearScreen = true;
                            DataPack.reset();
                            Game.setScene(0, false);
                            Game.interruptPending = 0;
                        } else if (this.phase == 3) {
                            Game.running = false;
                        } else if (this.phase == 4) {
                            this.controller.reset();
                            Game.statusBar.controller.reset();
                            Game.statusBar.setTabs(72, 72);
                            this.redraw = true;
                            // controller and soft keys are reset before saving so the wait state
                            // shows no stale buttons.
                            this.phase = this.saveGame(this.scrollIndex) ? 6 : 1;
                        } else if (this.phase == 5) {
                            DataPack.reset();
                            // Loading imports the slot, finishes setup and selects the quest pack
                            // for its map, then waits in phase 7.
                            Game.gameData.importState(this.saveData[this.scrollIndex]);
                            Game.gameData.finishLoad();
                            DataPack.selectQuestPack(Game.gameData.getMapId());
                            this.phase = 7;
                        }
                    } else {
                        if (this.phase != 4 && this.phase != 5) {
                            this.phase = 0;
                        } else {
                            this.phase = 1;
                            this.controller.reset();
                        }
                        this.cursorSprite.setPos(this.layout.getX(152, 2), this.layout.getY(152, 2) + 30 * this.subCursor);
                    }
                } else if ((Game.keysPressed & 0x404) != 0) {
                    Game.playSound(5, false);
                    if (this.cursor > 0) {
                        this.cursor--;
                    }
                } else if ((Game.keysPressed & 0x900) != 0) {
                    Game.playSound(5, false);
                    if (this.cursor < 1) {
                        this.cursor++;
                    }
                }
                // The cursor sits on the slot in phase 1 and on the dialog option in phases 2..5
                // and 8; otherwise it is left untouched.
                if (getState() == 8) {
                    if (this.phase == 1) {
                        this.cursorSprite.setPos(this.layout.getX(66, 8), this.layout.getY(66, 8) + 82 * this.scrollIndex);
                        break;
                    }
                    if (this.phase != 2 && this.phase != 3 && this.phase != 4 && this.phase != 5 && this.phase != 8) {
                        break;
                    }
                    this.cursorSprite.setPos(this.layout.getX(68, 15), this.layout.getY(68, 15) + 29 * this.cursor);
                }
                break;
            case 9:
                // Back returns to the quest list.
                if (this.phase == 0 && (Game.keysPressed & 0x8000) != 0) {
                    Game.playSound(4, false);
                    this.dirty = true;
                    this.setState(3, 0);
                }
                break;
            default:
                break;
        }
        // Any phase change asks for a repaint.
        if (previousPhase != this.phase) {
            this.redraw = true;
        }
        // Party-wide: marks each member's cursor rectangle dirty before and after the frame
        // advance, so both the old and new cursor frames repaint.
        if (this.partyWide) {
            for (int member = 0; member < this.partySize; member++) {
                this.cursorSprite.setPos(24, 150 + member * 20);
                this.cursorSprite.computeBounds();
                GameMap.instance.markDirty(this.cursorSprite.bounds);
            }
            this.cursorSprite.advanceFrame();
            for (int member = 0; member < this.partySize; member++) {
                this.cursorSprite.setPos(24, 150 + member * 20);
                this.cursorSprite.computeBounds();
                GameMap.instance.markDirty(this.cursorSprite.bounds);
            }
        } else {
            // Single cursor: marks the old bounds, advances the frame, recomputes the bounds and
            // marks the new ones.
            GameMap.instance.markDirty(this.cursorSprite.bounds);
            this.cursorSprite.advanceFrame();
            this.cursorSprite.computeBounds();
            GameMap.instance.markDirty(this.cursorSprite.bounds);
        }
        // Member sprites animate whenever they exist, even while hidden.
        if (this.memberSprites != null) {
            for (int index = 0; index < this.memberSprites.length; index++) {
                if (this.memberSprites[index] != null) {
                    this.memberSprites[index].advanceFrame();
                    this.memberSprites[index].computeBounds();
                }
            }
        }
        for (int index = 0; index < this.statArrows.length; index++) {
            this.statArrows[index].advanceFrame();
        }
        for (int index = 0; index < this.slotSprites.length; index++) {
            this.slotSprites[index].advanceFrame();
        }
        for (int index = 0; index < this.arrowSprites.length; index++) {
            this.arrowSprites[index].advanceFrame();
        }
        this.infoSprite.advanceFrame();
    }

    /**
     * The state is exported after prepareSave and re-imported, so the live game matches the bytes
     * just written. The cache is updated too, so the slot list shows the new save without
     * re-reading. Returns false when the record could not be written: the slot then shows what the
     * store holds, and the callers go back to the slot list instead of the saved message.
     */
    private boolean saveGame(int slot) {
        // prepareSave runs before exportState, so the record includes whatever it updates.
        Game.gameData.prepareSave();
        this.saveData[slot] = Game.gameData.exportState();
        // The write result decides the caller's next phase.
        boolean written = BattleScreen.writeSaveFile("SaveData", this.saveData[slot], slot);
        Game.gameData.importState(this.saveData[slot]);
        if (!written) {
            // On failure, the cache is re-read from storage.
            this.saveData[slot] = BattleScreen.loadSaveFile("SaveData", slot);
        }
        return written;
    }

    /**
     * Card screen closed with action 0 and result 0: back to the system menu with the card entry
     * (4) selected, and the card screen is removed.
     */
    public final void onPointer(int action, int result) {
        if (action == 0 && result == 0) {
            this.setState(6, 0);
            Game.statusBar.setTitle(69, 0);
            this.phase = 0;
            this.selection = 4;
            // Detaches the card screen from the screen tree before dropping the reference.
            Game.screens.removeNode(this.cardScreen);
            this.cardScreen = null;
        }
    }

    /**
     * Switches screens: stores the static state, raises redraw, sets the status bar tabs (and, for
     * states 0 and 6, the title) by state and variant, and marks the whole map screen dirty.
     * States without their own case get tabs 72/73.
     */
    private void setState(int newState, int variant) {
        this.redraw = true;
        state = newState;
        switch (newState) {
            case 0:
                Game.statusBar.setTitle(74, 0);
                Game.statusBar.setTabs(84, 73);
                break;
            case 1:
                if (variant == 0) {
                    Game.statusBar.setTabs(84, 73);
                    break;
                }
                if (variant == 1) {
                    Game.statusBar.setTabs(72, 73);
                }
                break;
            case 3:
                Game.statusBar.setTabs(84, 73);
                break;
            case 6:
                if (variant == 0) {
                    Game.statusBar.setTabs(84, 73);
                    Game.statusBar.setTitle(69, 0);
                    break;
                }
                if (variant == 1) {
                    Game.statusBar.setTabs(72, 72);
                }
                break;
            case 9:
                Game.statusBar.setTabs(72, 73);
                break;
            default:
                Game.statusBar.setTabs(72, 73);
                break;
        }
        GameMap.instance.markDirty(GameMap.screenRect);
    }

    /**
     * Static accessor for state.
     */
    private static int getState() {
        return state;
    }

    /**
     * Reports whether a state or phase change happened since the last paint.
     */
    public final boolean isFinished() {
        return this.redraw;
    }

    public final void setSelection(int selection) {
        this.selection = selection;
    }

    /**
     * Touch callback for the sub-list row. In state 6 the menu is drawn every frame outside the
     * buffer, so dirty is not set.
     */
    public final void setSubCursor(int subCursor) {
        this.subCursor = subCursor;
        if (state != 6) {
            this.dirty = true;
        }
    }

    /**
     * Touch callback for a list row. In phase 1, a changed row reloads the status comparison
     * before the row is stored again.
     */
    public final void setRow(int row) {
        if (this.phase == 1 && this.row != row) {
            this.row = row;
            this.loadCharacterStats(this.cursor);
        }
        this.row = row;
    }

    /**
     * Touch callback. In state 2 it reloads the candidate bonus from itemIds at scrollIndex * 2
     * plus the selection held before this call, then stores the new selection.
     */
    public final void selectCell(int selection) {
        if (state == 2) {
            this.loadCandidateBonus((this.scrollIndex << 1) + this.selection);
        }
        this.selection = selection;
    }

    /**
     * Touch callback for the member cursor. In status phase 0 a new member reloads stats; in skill
     * phase 0 it rebuilds the skill list from the top. The buffer is marked dirty except in state
     * 8 phases 2 and 3.
     */
    public final void setCursor(int cursor) {
        if (this.phase == 0 && state == 2 && this.cursor != cursor) {
            this.cursor = cursor;
            this.loadCharacterStats(this.cursor);
        } else if (this.phase == 0 && state == 4 && this.cursor != cursor) {
            this.cursor = cursor;
            this.scrollIndex = 0;
            this.subCursor = 0;
            this.fillSkillList(this.cursor);
        } else {
            this.cursor = cursor;
        }
        if (state != 8 || this.phase != 2 && this.phase != 3) {
            this.dirty = true;
        }
    }

    public final void setScrollIndex(int scrollIndex) {
        this.scrollIndex = scrollIndex;
    }

    /**
     * Makes a member the caster and rebuilds the skill list from the top.
     */
    public final void selectCharacter(int character) {
        this.caster = character;
        this.scrollIndex = 0;
        this.selection = 0;
        this.fillSkillList(this.caster);
    }

    /**
     * Touch callback; a cell whose itemIds entry is 0 is ignored.
     */
    public final void selectItemCell(int selection) {
        int index = (this.scrollIndex << 1) + selection;
        if (this.itemIds[index] == 0) {
            return;
        }
        this.selection = selection;
    }

    /**
     * Formation touch: in phase 0 an empty slot is refused; otherwise the cursor moves there.
     */
    public final void moveCursorTo(int selection) {
        if (this.phase == 0 && this.stats[selection] == -1) {
            return;
        }
        this.selection = selection;
        this.cursorSprite.setPos(xPositions[this.selection], yPositions[this.selection]);
    }

    /**
     * In phase 0 an empty slot is refused. Otherwise it sends a press and release of key code 53
     * (KEY_NUM5 on a MIDP Canvas) to the canvas, so the tap acts like that key.
     */
    public final void pressSlot(int slot) {
        if (this.phase == 0 && this.stats[slot] == -1) {
            return;
        }
        Controller.canvas.keyPressed(53);
        Controller.canvas.keyReleased(53);
    }

    /**
     * Registers three full-width slot rows, 82 px apart from the top of frame 0x42, but only in
     * phase 1.
     */
    private void addSaveSlotButtons() {
        if (this.phase != 1) {
            return;
        }
        Layout sheet = Game.gameData.getLayout();
        int hit;
        if ((hit = this.controller.addImageButton(1, 17, 0, 48, 4, 48, 0, 2)) != -1) {
            this.controller.fillRow(1, hit, 3, 0, sheet.getY(0x42, 0), Game.WIDTH, 82, 0, 0, 82);
        }
    }

    /**
     * Switching help tabs starts at page 0; selecting the current tab keeps the page.
     */
    public final void selectHelpTab(int index) {
        if (this.scrollIndex != index) {
            this.cursor = 0;
        }
        this.scrollIndex = index;
    }
}
