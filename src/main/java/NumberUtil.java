/**
 * Holds text split into numbered pages, loaded from a page table of 16-bit end offsets plus UTF-8
 * text, and uses it in two ways. As a string table, the draw, measure and copy helpers turn a page
 * number into a {start, length} range of chars and paint or copy that range. As a dialogue window,
 * it runs two boxes, slot 0 and slot 1, through a hidden, opening, shown and closing cycle driven
 * by enqueue, update and render. It can also show a single page in a message mode or on top as a
 * prompt. update steps animations, pages on key presses and runs the Controller, while render
 * draws the current state, sets the Controller's buttons and clears the dirty flag that the show
 * methods raise.
 */
public final class NumberUtil {
    /**
     * Frames for the speaker icons drawn beside dialogue text; set by init.
     */
    private Layout iconLayout;
    /**
     * Frames for boxes, labels and message windows, and the layout behind both slot sprites and
     * the cursor.
     */
    private Layout uiLayout;
    /**
     * One sprite per slot; animation 0 or 2 opens the box and 1 or 3 closes it, and slot 1 draws
     * its box through its sprite.
     */
    private Sprite[] sprites;
    /**
     * A single cursor sprite shared by both slots and the message modes; each user sets its
     * position before it is drawn.
     */
    private Sprite cursor;
    /**
     * Per-slot state: 0 hidden, 1 opening, 3 shown and waiting for keys, 2 closing. update moves 1
     * to 3 and 2 to 0 when the sprite animation ends.
     */
    private int[] states;
    /**
     * Per-slot wrapped text layout; setSource puts the same instance in both entries, and the
     * message and prompt modes reuse entry 0.
     */
    private TextMeasure[] textBlocks;
    /**
     * Per-slot icon id: below 20 it is the icon frame, 20 to 39 draw frame 11, and any id below 40
     * also picks the label page in Game.text.
     */
    private int[] iconIds;
    /**
     * Per-slot char offset of the page now on screen, passed to advancePage and to the draw calls.
     */
    private int[] scrollOffsets;
    /**
     * Last advancePage result per slot: 0 after new text, the next offset while pages remain,
     * negative once the last page is passed; the busy checks read it.
     */
    private int[] scrollResult;
    /**
     * True while the slot's text still has a page to show; the cursor is drawn and animated only
     * while it is set.
     */
    private boolean[] active;
    /**
     * When set, the slot starts closing by itself once its last page is passed.
     */
    private boolean[] autoClose;
    /**
     * A request that arrived while the slot was closing, together with the four arrays below;
     * update replays it when closing ends, and a newer request overwrites an older one.
     */
    private boolean[] pending;
    private int[] pendingPage;
    private int[] pendingIcon;
    private int[] pendingSlot;
    private boolean[] pendingClose;
    /**
     * Area repainted when a message or prompt goes away, filled by showMessage, showPrompt and the
     * mode 1 show methods.
     */
    private int[] messageRect;
    /**
     * Counts updates in message modes; mode 4 turns a page each time it reaches a multiple of 60.
     */
    private int frameCounter;
    /**
     * 0 runs the two slots; 1 shows charBuffer in frame 1; 2 and 3 show a page in frame 84 or 68;
     * 4 shows pages on a timer. Any nonzero mode makes isBusy, hasActivity and isSpeaking true.
     */
    private int mode;
    /**
     * 0 for no prompt, else 2, 3 or 4 as set by showPrompt; drawn beneath whatever the mode draws
     * and removed by dismiss.
     */
    private int overlayMode;
    private Controller controller;
    /**
     * Assembled text for mode 1 messages; the strings and item name the show methods join must fit
     * its 512 chars.
     */
    private char[] charBuffer;
    private int charCount;
    /**
     * Scratch {start, length} for enqueue and the show methods, kept apart from rangeBuf, which
     * the draw helpers fill.
     */
    private int[] tempRange;
    /**
     * Text painter for the string-table helpers; its font comes from setFont or loadFont.
     */
    public TextMeasure painter;
    private int pageCount;
    private char[] chars;
    /**
     * Page table as read from the data: the short at byte 0 is the count, then one 16-bit end
     * offset per page. Page p ends at the short at byte (p + 1) * 2 and starts where page p - 1
     * ends, or at 0 for page 0.
     */
    private byte[] pageIndex;
    private int[] rangeBuf;
    /**
     * Marquee position for drawScrollingText, shared by all its calls on this instance and moved
     * scrollStep px per call.
     */
    private int scrollPos;
    private int scrollStep;
    /**
     * Set when visible state changes and cleared at the end of render; read through isDirty.
     */
    private boolean dirty;

    /**
     * Sizes every per-slot array for exactly two slots; layouts, sprites and text blocks are
     * filled later by init and setSource.
     */
    NumberUtil() {
        this.sprites = new Sprite[2];
        this.states = new int[2];
        this.textBlocks = new TextMeasure[2];
        this.iconIds = new int[2];
        this.scrollOffsets = new int[2];
        this.scrollResult = new int[2];
        this.active = new boolean[2];
        this.autoClose = new boolean[2];
        this.pending = new boolean[2];
        this.pendingPage = new int[2];
        this.pendingIcon = new int[2];
        this.pendingSlot = new int[2];
        this.pendingClose = new boolean[2];
        this.messageRect = new int[4];
        this.charBuffer = new char[512];
        this.tempRange = new int[2];
        this.painter = new TextMeasure();
        this.rangeBuf = new int[2];
        this.scrollPos = 0;
        this.scrollStep = 2;
        this.dirty = false;
        this.controller = new Controller(this);
    }

    /**
     * Creates one TextMeasure with the given font and stores it in both slot entries, so both
     * slots, messages and prompts lay out text through one object, and a later setText or
     * setWrappedText replaces the text for all of them.
     */
    public final void setSource(final Layout font) {
        final TextMeasure block;
        (block = new TextMeasure()).setFont(font);
        final TextMeasure[] blocks = this.textBlocks;
        this.textBlocks[1] = block;
        blocks[0] = block;
    }

    /**
     * Does its work only while textBlocks[0] is still null, so it has to run before setSource;
     * after that it returns without building the layouts or sprites. The cursor gets animation 13.
     */
    public final void init() {
        if (this.textBlocks[0] == null) {
            this.iconLayout = Game.gameData.getIconLayout();
            this.uiLayout = Game.gameData.getLayout();
            for (int i = 0; i < 2; ++i) {
                this.sprites[i] = new Sprite(this.uiLayout, 0, 0);
            }
            (this.cursor = new Sprite(this.uiLayout, 0, 0)).setAnimChecked(13);
        }
    }

    /**
     * Reads a block that starts with a 16-bit total length, then the page count, the rest of the
     * page table, two skipped bytes and the UTF-8 text. Example: length 50 and 3 pages give an
     * 8-byte table, count plus three end offsets, then 2 skipped bytes, leaving 40 text bytes.
     */
    public final void loadWithHeader(final byte[] data, int offset) {
        int length = 0;
        // Null data or fewer than two bytes at offset keeps length 0 and takes the empty branch.
        if (data != null && data.length >= offset + 2) {
            length = BattleScreen.readShort(data, offset);
            offset += 2;
        }
        if (length > 0) {
            // The count is the table's own first short, so the copy below puts it at byte 0 of
            // pageIndex.
            this.pageCount = (BattleScreen.readShort(data, offset) & 0xFFFF);
            final int tableSize;
            System.arraycopy(data, offset, this.pageIndex = new byte[tableSize = ((this.pageCount + 1) << 1)], 0, tableSize);
            offset = offset + tableSize + 2;
            final byte[] text = new byte[length - tableSize - 2];
            System.arraycopy(data, offset, text, 0, text.length);
            // If decoding throws, the trace is printed and chars keeps whatever it held before.
            try {
                this.chars = decodeUtf8(text, 0, text.length).toCharArray();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            // Empty state: no pages, a zeroed 4-byte table, and null chars, so parseTag finds no
            // tag and copyLine copies nothing.
            this.pageCount = 0;
            this.pageIndex = new byte[4];
            this.chars = null;
        }
    }

    /**
     * Reads a table and text with no length prefix; the text is every byte after the table,
     * decoded by the platform's UTF-8 decoder. Byte 0 of the table is zeroed after the copy. Any
     * failure, such as data shorter than the table, is printed and leaves pageCount already set.
     */
    public final void loadBytes(final byte[] data) {
        try {
            this.pageCount = (BattleScreen.readShort(data, 0) & 0xFFFF);
            System.arraycopy(data, 0, this.pageIndex = new byte[(this.pageCount + 1) << 1], 0, this.pageIndex.length);
            BattleScreen.writeShort(this.pageIndex, 0, (short)0);
            final byte[] text;
            System.arraycopy(data, 0 + this.pageIndex.length, text = new byte[data.length - this.pageIndex.length], 0, text.length);
            this.chars = new String(text, "utf-8").toCharArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // A line starting with a tab carries a two-digit icon id right after it.
    private int parseTag(final int page, final int[] range) {
        // Fills range with {start, length} of the page and returns the tag's icon id, or -1 if there
        // is no tag. The range still starts at the tab, so the tag characters stay part of the
        // text. Unlike computeRange there is no clamp, so page must be below pageCount and callers
        // clamp it. A page starting "\t07" returns 7, and "\t12" returns 12.
        int start = 0;
        // Page 0 has no earlier end offset, so its start is fixed at 0 and the short at byte 0 is
        // never read as a start.
        if (page > 0) {
            start = (BattleScreen.readShort(this.pageIndex, page << 1) & 0xFFFF);
        }
        final int end = BattleScreen.readShort(this.pageIndex, page + 1 << 1) & 0xFFFF;
        range[0] = start;
        range[1] = end - start;
        if (this.chars != null && this.chars[start] == '\t') {
            // The two chars after the tab are read as digits without a check, so a tag must have
            // both.
            final int tens = this.chars[start + 1] - '0';
            return this.chars[start + 2] - '0' + tens * 10;
        }
        return -1;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    /**
     * One frame of logic. In mode 0 each slot steps its animation or, once shown, turns pages when
     * a key in mask 0x4020 is pressed; in the other modes the same keys close or page the message.
     */
    public final void update() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.states[i] == 1) {
                    // The finish check comes before advanceFrame, so the state changes on the
                    // update after the last frame was stepped.
                    if (this.sprites[i].isAnimFinished()) {
                        this.states[i] = 3;
                    }
                    // Marking the bounds before and after the step repaints both the old and the
                    // new sprite area.
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                    this.sprites[i].advanceFrame();
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                }
                else if (this.states[i] == 2) {
                    if (this.sprites[i].isAnimFinished()) {
                        this.states[i] = 0;
                        // The slot is hidden now, so the replayed enqueue starts a fresh opening
                        // animation.
                        if (this.pending[i]) {
                            this.enqueue(this.pendingPage[i], this.pendingIcon[i], this.pendingSlot[i], this.pendingClose[i]);
                            this.pending[i] = false;
                        }
                    }
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                    this.sprites[i].advanceFrame();
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                }
                // A separate if, not else if, so a slot that just finished opening already handles
                // keys in this same pass.
                if (this.states[i] == 3) {
                    if (i == 0) {
                        // Only one cursor exists, so with both slots shown the later setPos, slot
                        // 1's, decides where it is drawn.
                        this.cursor.setPos(232, 324);
                    }
                    else {
                        this.cursor.setPos(196, 64);
                    }
                    if ((Game.keysPressed & 0x4020) != 0x0) {
                        // On the last page the key clears active and, with autoClose, starts
                        // closing; without autoClose the box stays open with no cursor until
                        // finishTransition.
                        this.scrollResult[i] = this.textBlocks[i].advancePage(this.chars, this.scrollOffsets[i]);
                        if (this.scrollResult[i] < 0) {
                            this.active[i] = false;
                            if (this.autoClose[i]) {
                                this.finishTransition(i);
                            }
                        }
                        else {
                            this.scrollOffsets[i] = this.scrollResult[i];
                            // Only mode 0 copies nextPageStart into pageStart; the message modes
                            // page through scrollOffsets alone.
                            this.textBlocks[i].pageStart = this.textBlocks[i].nextPageStart;
                        }
                    }
                    else if (this.active[i]) {
                        this.cursor.advanceFrame();
                    }
                }
            }
        }
        else {
            if ((Game.keysPressed & 0x4020) != 0x0) {
                // A mode 1 message is one screen: any key ends it and clears the controller's
                // buttons.
                if (this.mode == 1) {
                    this.mode = 0;
                    this.dirty = true;
                    this.controller.clearAll();
                    GameMap.instance.markDirty(this.messageRect);
                }
                else if (this.mode != 4) {
                    // Modes 2 and 3 turn pages on keys and end after the last one; mode 4 ignores
                    // keys and pages on the timer below.
                    this.scrollResult[0] = this.textBlocks[0].advancePage(this.chars, this.scrollOffsets[0]);
                    if (this.scrollResult[0] < 0) {
                        this.mode = 0;
                        this.dirty = true;
                        GameMap.instance.markDirty(this.messageRect);
                    }
                    else {
                        this.scrollOffsets[0] = this.scrollResult[0];
                    }
                }
            }
            ++this.frameCounter;
            // Mode 4 turns a page every 60 updates, counted from showMessage resetting
            // frameCounter to 0. Every page change repaints messageRect.
            if (this.mode == 4 && this.frameCounter % 60 == 0) {
                this.scrollResult[0] = this.textBlocks[0].advancePage(this.chars, this.scrollOffsets[0]);
                if (this.scrollResult[0] < 0) {
                    this.mode = 0;
                    this.dirty = true;
                    GameMap.instance.markDirty(this.messageRect);
                }
                else {
                    this.scrollOffsets[0] = this.scrollResult[0];
                    GameMap.instance.markDirty(this.messageRect);
                }
            }
            // In message modes the cursor animates on every update, key or not.
            this.cursor.advanceFrame();
        }
        // Runs in every mode so the controller keeps handling touches.
        this.controller.update();
    }

    /**
     * Draws the prompt first and the current mode over it, then clears dirty. It also sets the
     * Controller's buttons: a cancel button while a slot opens or a message shows, and none while
     * a slot closes.
     */
    public final void render() {
        // Starts from a full-screen clip before any drawing.
        Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        if (this.overlayMode != 0) {
            if (this.overlayMode == 2) {
                this.uiLayout.drawFrame(84, 0, 0, 0);
                this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.uiLayout.getY(84, 0) + this.uiLayout.getHeight(84) / 2, 3);
            }
            else if (this.overlayMode == 3) {
                this.uiLayout.drawFrame(68, 0, 0, 0);
                this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.uiLayout.getY(68, 0) + this.uiLayout.getHeight(68) / 2, 3);
            }
            else {
                // Style 4 prompts have no frame and center their page at x 120, y 168.
                this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, 168, 3);
            }
        }
        // Slots are drawn in order 0 then 1, so slot 1 appears above slot 0.
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.states[i] != 0) {
                    int textHeight = 0;
                    if (i == 0) {
                        // Only slot 0 measures its text, since its box grows with it; slot 1 takes
                        // its size from its sprite's bounds.
                        textHeight = this.textBlocks[i].measureHeight(this.chars, this.scrollOffsets[i], 30, 208);
                        Layout.cachedId = -1;
                        Layout.cachedFrame = -1;
                    }
                    final int slot = i;
                    final int height = textHeight;
                    final NumberUtil numberUtil = this;
                    int iconFrame = -1;
                    // Example: icon id 7 draws icon frame 7, 25 draws frame 11, and 40 or more
                    // draws no icon.
                    if (numberUtil.iconIds[slot] < 20) {
                        iconFrame = numberUtil.iconIds[slot];
                    }
                    else if (numberUtil.iconIds[slot] < 40) {
                        iconFrame = 11;
                    }
                    if (slot == 1) {
                        final int[] bounds = numberUtil.sprites[slot].computeBounds();
                        numberUtil.sprites[slot].draw(Game.graphics);
                        // The icon sits 36 px in from the right end of the 240-px box, and the
                        // text starts 12 px in from the left.
                        final int iconX = bounds[0] + 240 - 36;
                        final int iconY = bounds[1] + 7;
                        if (iconFrame >= 0) {
                            numberUtil.iconLayout.drawFrame(iconFrame, iconX, iconY, 0);
                        }
                        final int textX = bounds[0] + 12;
                        final int textY = bounds[1] + 8;
                        numberUtil.textBlocks[slot].drawBox(Game.graphics, numberUtil.chars, numberUtil.scrollOffsets[slot], textX, textY, 240 - numberUtil.uiLayout.getX(0, 1));
                    }
                    else {
                        // The box grows by whole rows to fit the text, with at least four rows.
                        final int rowHeight = numberUtil.uiLayout.getHeight(144);
                        int rows;
                        // Rounds up with 4 px to spare. Example: rowHeight 16 and text height 70
                        // give (70 + 15 + 4) / 16 = 5 rows, or 80 px, while height 40 gives 3,
                        // raised to 4.
                        if ((rows = (height + rowHeight - 1 + 4) / rowHeight) < 4) {
                            rows = 4;
                        }
                        final int boxHeight = rows * rowHeight;
                        int[] rect;
                        if (slot == 0) {
                            // Keeps the box bottom at y 328: for boxHeight 80 the rect starts at
                            // 218, and the 30 px from there down to boxTop at 248 hold the speaker
                            // label.
                            rect = new int[] { 0, 328 - boxHeight - 30, Game.WIDTH, 328 };
                        }
                        else {
                            rect = numberUtil.sprites[slot].computeBounds();
                        }
                        final int[] bounds = rect;
                        // rect and bounds are the same object, so the sprite bounds hold whatever
                        // clipRect leaves in it.
                        BattleScreen.markDirty(rect);
                        numberUtil.sprites[slot].bounds = bounds;
                        int rowY = bounds[1] + 30;
                        final int boxTop = bounds[1] + 30;
                        // After the loop rowY = boxTop + boxHeight, which is where frame 146 closes
                        // the bottom. Frame 147 caps the top at boxTop, and 145 is centered at
                        // boxTop + boxHeight / 2.
                        for (int row = 0; row < rows; ++row) {
                            numberUtil.uiLayout.drawFrame(144, 0, rowY, 0);
                            rowY += rowHeight;
                        }
                        numberUtil.uiLayout.drawFrame(145, 1, boxTop + boxHeight / 2, 0);
                        numberUtil.uiLayout.drawFrame(147, 0, boxTop, 0);
                        numberUtil.uiLayout.drawFrame(146, 0, rowY, 0);
                        int bodyY = bounds[1] + 30;
                        if (iconFrame >= 0) {
                            final int iconHeight = numberUtil.iconLayout.getHeight(iconFrame);
                            // The icon is centered vertically on the box at x 12.
                            numberUtil.iconLayout.drawFrame(iconFrame, 12, boxTop + boxHeight / 2 - iconHeight / 2, 0);
                        }
                        // Ids below 40 also name a Game.text page drawn above the box as the
                        // speaker label, with frame 148 placed by that label's width.
                        if (numberUtil.iconIds[slot] < 40) {
                            final int labelWidth = Game.text.measureIndex(0 + numberUtil.iconIds[slot]);
                            numberUtil.uiLayout.drawFrame(148, labelWidth + 4 + 5, boxTop - 15, 0);
                            Game.text.drawAligned(0 + numberUtil.iconIds[slot], 4, boxTop - 20, 0, 4);
                        }
                        // Text starts 42 px in and gets the rest of the 240 px, which is 198 px
                        // when bounds[0] is 0, and starts 2 px below boxTop.
                        final int textX = bounds[0] + 30 + 12;
                        bodyY += 2;
                        numberUtil.textBlocks[slot].drawBox(Game.graphics, numberUtil.chars, numberUtil.scrollOffsets[slot], textX, bodyY, 240 - textX);
                    }
                    // The cursor shows only while the slot is shown and more pages remain.
                    if (this.states[i] == 3 && this.active[i]) {
                        this.cursor.draw(Game.graphics);
                    }
                    // Called on every render, so when both slots are shown the controller follows
                    // slot 1, the last one drawn.
                    if (this.states[i] == 1) {
                        this.controller.addCancelButton();
                    }
                    else if (this.states[i] == 2) {
                        this.controller.clearAll();
                    }
                }
            }
        }
        else if (this.mode == 1) {
            this.uiLayout.drawFrame(1, 0, 268, 0);
            // Mode 1 draws charBuffer rather than a page of chars, wrapped to 190 px at part 3 of
            // frame 1.
            this.textBlocks[0].setColor(0);
            TextMeasure.drawWrappedChars(this.charBuffer, 0, this.charCount, 0 + this.uiLayout.getFrameX(1, 0, 3), 268 + this.uiLayout.getFrameY(1, 0, 3), 3, 190);
            this.cursor.draw(Game.graphics);
            this.controller.addCancelButton();
        }
        else if (this.mode == 2) {
            this.uiLayout.drawFrame(84, 0, 0, 0);
            this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.uiLayout.getY(84, 0) + this.uiLayout.getHeight(84) / 2, 3);
            // Modes 2 and 3 put the cursor on a part of their frame; mode 1 uses the position its
            // show method set.
            this.cursor.setPos(this.uiLayout.getX(84, 1), this.uiLayout.getY(84, 1));
            this.cursor.draw(Game.graphics);
            this.controller.addCancelButton();
        }
        else if (this.mode == 3) {
            this.uiLayout.drawFrame(68, 0, 0, 0);
            // Frame 68 text sits half the height of the frame's part 0 above the frame's middle.
            this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.uiLayout.getY(68, 0) + this.uiLayout.getHeight(68) / 2 - this.uiLayout.getPartHeight(68, 0) / 2, 3);
            this.cursor.setPos(this.uiLayout.getX(68, 14), this.uiLayout.getY(68, 14));
            this.cursor.draw(Game.graphics);
            this.controller.addCancelButton();
        }
        else if (this.mode != 5 && this.mode == 4) {
            // Mode 4 has no frame or cursor and draws its page at y 116.
            this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, 116, 3);
        }
        this.dirty = false;
    }

    /**
     * A page out of range falls back to 0, a tag on the page overrides iconId, and closeWhenDone
     * becomes the slot's autoClose. An open or opening slot only gets new text. A hidden one
     * starts its opening animation, 0 for slot 0 and 2 for slot 1.
     */
    public final void enqueue(int page, int iconId, final int slot, final boolean closeWhenDone) {
        // Removes any prompt first, since prompts share textBlocks[0] and scrollOffsets[0] with
        // slot 0.
        this.dismiss();
        if (page >= this.pageCount) {
            page = 0;
        }
        // A closing slot can't take text yet, so the request is parked with its clamped page and
        // replayed by update once the slot is hidden.
        if (this.states[slot] == 2) {
            this.pending[slot] = true;
            this.pendingPage[slot] = page;
            this.pendingIcon[slot] = iconId;
            this.pendingSlot[slot] = slot;
            this.pendingClose[slot] = closeWhenDone;
            return;
        }
        final int tagIcon;
        if ((tagIcon = this.parseTag(page, this.tempRange)) >= 0) {
            iconId = tagIcon;
        }
        if (slot == 0) {
            // Only a hidden slot starts animating; a shown slot swaps its text at once and an
            // opening slot keeps opening.
            if (this.states[slot] == 0) {
                this.sprites[slot].setAnimChecked(0);
                this.states[slot] = 1;
            }
            // Wraps to width 560 and resets paging, so the new text starts at its first page and
            // the busy checks see pages left again.
            this.textBlocks[0].setWrappedText(this.chars, this.tempRange[0], this.tempRange[1], 560);
            this.scrollOffsets[0] = 0;
            this.scrollResult[0] = 0;
            this.autoClose[slot] = closeWhenDone;
            this.iconIds[slot] = iconId;
            this.active[slot] = true;
        }
        else {
            if (this.states[slot] == 0) {
                this.sprites[slot].setAnimChecked(2);
                this.states[slot] = 1;
            }
            this.textBlocks[1].setWrappedText(this.chars, this.tempRange[0], this.tempRange[1], 560);
            this.scrollOffsets[1] = 0;
            this.scrollResult[1] = 0;
            this.autoClose[1] = closeWhenDone;
            this.iconIds[1] = iconId;
            this.active[1] = true;
        }
    }

    /**
     * Starts the closing animation, 1 for slot 0 and 3 for slot 1, only from the shown state; a
     * slot that is hidden, opening or already closing is left as it is.
     */
    public final void finishTransition(final int slot) {
        if (this.states[slot] == 3) {
            if (slot == 0) {
                this.sprites[slot].setAnimChecked(1);
            }
            else {
                this.sprites[slot].setAnimChecked(3);
            }
            this.states[slot] = 2;
        }
    }

    /**
     * Starts closing each slot that is fully shown, slot 0 first.
     */
    public final void finishAll() {
        this.finishTransition(0);
        this.finishTransition(1);
    }

    /**
     * Ends the visible state without animation. A message mode is left by repainting messageRect
     * and going back to mode 0; otherwise each visible slot is repainted, reset to its closing
     * animation and marked hidden. Parked requests and any prompt are not touched; dismiss removes
     * a prompt.
     */
    public final void stopAll() {
        if (this.mode != 0) {
            GameMap.instance.markDirty(this.messageRect);
            this.mode = 0;
        }
        else {
            if (this.states[0] != 0) {
                GameMap.instance.markDirty(this.sprites[0].bounds);
                this.sprites[0].setAnimReset(1);
                this.states[0] = 0;
            }
            if (this.states[1] != 0) {
                GameMap.instance.markDirty(this.sprites[1].bounds);
                this.sprites[1].setAnimReset(3);
                this.states[1] = 0;
            }
        }
        this.dirty = true;
    }

    /**
     * style 0 shows the page in frame 84 (mode 2), 1 in frame 68 (mode 3), anything else full screen
     * (mode 4). messageRect receives the area to repaint, either that frame's bounds or the full
     * screen. The tag return value is ignored, so a tag stays part of the text.
     */
    public final void showMessage(int page, final int style) {
        this.dismiss();
        // Leaves any earlier message mode, or hides the slots, before the new mode is set.
        this.stopAll();
        if (page >= this.pageCount) {
            page = 0;
        }
        int frame = -1;
        if (style == 0) {
            this.mode = 2;
            frame = 84;
        }
        else if (style == 1) {
            this.mode = 3;
            frame = 68;
        }
        else {
            this.mode = 4;
            // Restarting the counter gives the first page a full 60 updates.
            this.frameCounter = 0;
        }
        this.parseTag(page, this.tempRange);
        this.textBlocks[0].setText(this.chars, this.tempRange[0], this.tempRange[1]);
        this.scrollOffsets[0] = 0;
        this.scrollResult[0] = 0;
        if (frame >= 0) {
            this.uiLayout.getFrameRect(this.messageRect, frame, 0, 0, 0);
        }
        else {
            // Mode 4 has no frame, so the whole screen is repainted when it ends.
            System.arraycopy(GameMap.screenRect, 0, this.messageRect, 0, 4);
        }
        this.dirty = true;
    }

    /**
     * Like showMessage, but it sets overlayMode instead of mode, so the slots keep running beneath
     * the prompt and update never pages it; it stays until dismiss. It still rewrites
     * textBlocks[0] and scrollOffsets[0], which slot 0 also uses.
     */
    public final void showPrompt(int page, final int style) {
        this.dismiss();
        if (page >= this.pageCount) {
            page = 0;
        }
        int frame = -1;
        if (style == 0) {
            this.overlayMode = 2;
            frame = 84;
        }
        else if (style == 1) {
            this.overlayMode = 3;
            frame = 68;
        }
        else {
            this.overlayMode = 4;
        }
        this.parseTag(page, this.tempRange);
        this.textBlocks[0].setText(this.chars, this.tempRange[0], this.tempRange[1]);
        this.scrollOffsets[0] = 0;
        this.scrollResult[0] = 0;
        if (frame >= 0) {
            this.uiLayout.getFrameRect(this.messageRect, frame, 0, 0, 0);
        }
        else {
            System.arraycopy(GameMap.screenRect, 0, this.messageRect, 0, 4);
        }
        this.dirty = true;
    }

    /**
     * Removes the prompt and repaints its rect; with no prompt shown it does nothing.
     */
    public final void dismiss() {
        if (this.overlayMode != 0) {
            GameMap.instance.markDirty(this.messageRect);
            this.overlayMode = 0;
            this.dirty = true;
        }
    }

    /**
     * True while something still needs the player or is moving: any message mode, a parked
     * request, an animating slot, or a shown slot with pages left or set to close by itself. A
     * shown slot past its last page without autoClose counts as idle.
     */
    public final boolean isBusy() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.pending[i]) {
                    return true;
                }
                if (this.states[i] == 1 || this.states[i] == 2) {
                    return true;
                }
                if (this.states[i] == 3) {
                    if (this.scrollResult[i] >= 0) {
                        return true;
                    }
                    if (this.autoClose[i]) {
                        return true;
                    }
                }
            }
            return false;
        }
        return true;
    }

    /**
     * True for any message mode, parked request or slot that isn't hidden, including one left open
     * after its last page.
     */
    public final boolean hasActivity() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.pending[i]) {
                    return true;
                }
                if (this.states[i] != 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Narrower than isBusy: only parked requests, opening slots and shown slots with pages left
     * count, while closing slots and auto-closing slots past their last page do not.
     */
    public final boolean isSpeaking() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.pending[i]) {
                    return true;
                }
                if (this.states[i] == 1) {
                    return true;
                }
                if (this.states[i] == 3 && this.scrollResult[i] >= 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public final void showNamed(final int item, final boolean b) {
        this.stopAll();
        int line;
        if (b) {
            line = 160;
        }
        else {
            line = 162;
        }
        this.mode = 1;
        final char[] name = Game.items.getName(item);
        this.charCount = 0;
        // Each copy returns its length, which moves the write position on; a missing line adds
        // nothing.
        this.charCount += Game.text.copyLine(line, this.charBuffer, this.charCount);
        System.arraycopy(name, 0, this.charBuffer, this.charCount, name.length);
        this.charCount += name.length;
        this.charCount += Game.text.copyLine(line + 1, this.charBuffer, this.charCount);
        this.textBlocks[0].setText(this.charBuffer, 0, this.charCount);
        // Frame 0's rect is what gets repainted when the message ends, and the cursor waits at
        // 220, 315.
        this.uiLayout.getFrameRect(this.messageRect, 0, 0, 0, 0);
        this.cursor.setPos(220, 315);
        this.dirty = true;
    }

    public final void showIdle() {
        this.stopAll();
        this.mode = 1;
        this.charCount = 0;
        this.charCount += Game.text.copyLine(164, this.charBuffer, this.charCount);
        this.textBlocks[0].setText(this.charBuffer, 0, this.charCount);
        this.uiLayout.getFrameRect(this.messageRect, 0, 0, 0, 0);
        this.cursor.setPos(220, 315);
        this.dirty = true;
    }

    /**
     * Bits 0x4000 and 0x8000 of effect pick one of four texts, followed by a space and line 179.
     */
    public final void showFlagged(final int effect) {
        this.stopAll();
        this.mode = 1;
        this.charCount = 0;
        char[] text;
        // Both bits give item name 160, 0x4000 alone gives item name 159, 0x8000 alone gives skill
        // name 73, and neither gives skill name 72.
        if ((effect & 0x4000) != 0x0) {
            if ((effect & 0x8000) != 0x0) {
                text = Game.items.getName(160);
            }
            else {
                text = Game.items.getName(159);
            }
        }
        else if ((effect & 0x8000) != 0x0) {
            text = Game.skills.getName(73);
        }
        else {
            text = Game.skills.getName(72);
        }
        System.arraycopy(text, 0, this.charBuffer, 0, text.length);
        this.charCount += text.length;
        System.arraycopy(" ".toCharArray(), 0, this.charBuffer, this.charCount, 1);
        ++this.charCount;
        this.charCount += Game.text.copyLine(179, this.charBuffer, this.charCount);
        this.textBlocks[0].setText(this.charBuffer, 0, this.charCount);
        this.uiLayout.getFrameRect(this.messageRect, 0, 0, 0, 0);
        this.cursor.setPos(220, 315);
        this.dirty = true;
    }

    /**
     * Sets the font of painter, which the string-table helpers draw with; the slot text blocks get
     * theirs from setSource.
     */
    public final void setFont(final Layout layout) {
        this.painter.setFont(layout);
    }

    /**
     * The font from /binEN section 11: a Layout whose frames are the TextMeasure glyphs.
     */
    public final void loadFont(final byte[] data) {
        final Layout layout = new Layout();
        layout.load(data, 0);
        this.setFont(layout);
    }

    /**
     * Start-up: creates Game.text with the UI strings of /txtEN (loadBytes format, ids 0..342) and
     * the empty dialogue window Game.dialog. Runs before BattleScreen.initBinaryData, which gives
     * Game.text its font (section 11).
     */
    static void createTexts() {
        Game.text = new NumberUtil();
        Game.text.loadBytes(BattleScreen.loadResource("/txtEN"));
        Game.dialog = new NumberUtil();
    }

    // Decodes one- to three-byte UTF-8 sequences; any malformed sequence yields an empty string.
    private static String decodeUtf8(final byte[] bytes, final int offset, final int length) {
        // Every char consumes at least one byte, so length chars is always enough. Example: E4 B8 AD
        // gives (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
        final char[] out = new char[length];
        int count = 0;
        int pos = 0;
        final int end = length + 0;
        while (pos < end) {
            // A byte below 0x80 is one char.
            if ((bytes[pos] & 0x80) == 0x0) {
                out[count++] = (char)bytes[pos++];
                continue;
            }
            // A lead byte with its top three bits set takes the three-byte path only when two
            // continuation bytes follow within the data.
            if ((bytes[pos] & 0xE0) == 0xE0 && pos + 2 < end && (bytes[pos + 1] & 0xC0) == 0x80 && (bytes[pos + 2] & 0xC0) == 0x80) {
                out[count++] = (char)(((bytes[pos] & 0xF) << 12) | ((bytes[pos + 1] & 0x3F) << 6) | (bytes[pos + 2] & 0x3F));
                pos += 3;
                continue;
            }
            // Any other byte must be a lead with its top two bits set followed by one continuation
            // byte, or the whole result is empty. Example: C3 A9 gives (3 << 6) | 0x29 = 0xE9.
            if ((bytes[pos] & 0xC0) != 0xC0 || pos + 1 >= end || (bytes[pos + 1] & 0xC0) != 0x80) {
                return "";
            }
            out[count++] = (char)(((bytes[pos] & 0x1F) << 6) | (bytes[pos + 1] & 0x3F));
            pos += 2;
        }
        return new String(out, 0, count);
    }

    /**
     * Same layout as loadBytes but decoded with decodeUtf8, so malformed text leaves chars empty
     * instead of throwing.
     */
    public final void loadUtf8(final byte[] data) {
        try {
            this.pageCount = (BattleScreen.readShort(data, 0) & 0xFFFF);
            System.arraycopy(data, 0, this.pageIndex = new byte[(this.pageCount + 1) << 1], 0, this.pageIndex.length);
            BattleScreen.writeShort(this.pageIndex, 0, (short)0);
            final byte[] text;
            System.arraycopy(data, 0 + this.pageIndex.length, text = new byte[data.length - this.pageIndex.length], 0, text.length);
            this.chars = decodeUtf8(text, 0, text.length).toCharArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same table lookup as parseTag, but it clamps an out-of-range page to 0 and ignores tags.
     * Example: end offsets 12 and 30 for pages 0 and 1 make page 1 {12, 18}.
     */
    private void computeRange(int page, final int[] range) {
        if (page >= this.pageCount) {
            page = 0;
        }
        int end;
        int start = end = 0;
        if (page > 0) {
            start = (BattleScreen.readShort(this.pageIndex, page << 1) & 0xFFFF);
        }
        end = (BattleScreen.readShort(this.pageIndex, page + 1 << 1) & 0xFFFF);
        range[0] = start;
        range[1] = end - start;
    }

    /**
     * Draws one page on a single line. Anchor bit 0x1 centers on x, else bit 0x8 right-aligns on
     * x, else x is the left edge. Example: width 40 centered at 100 starts at 80.
     */
    public final void drawAligned(final int page, int x, final int y, final int color, final int anchor) {
        this.computeRange(page, this.rangeBuf);
        final int width = TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.painter.setColor(color);
        TextMeasure.drawChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], x, y);
    }

    /**
     * Text wider than 30 px bounces in a 30 x 12 window. The offset kept per scrollSlot in
     * Game.scrollOffsets moves 1 px per call to the left until it passes -(overflow + 5), then to
     * the right until exactly 5. For width 50 the overflow is 20, and it turns at -26 and at 5.
     */
    public final void drawScrolling(final int page, int x, final int y, final int color, final int anchor, final int windowWidth, final int windowHeight, final int scrollSlot) {
        this.computeRange(page, this.rangeBuf);
        final int width = TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        this.painter.setColor(1);
        // Text that fits is drawn at x with no clip and leaves its scroll state untouched.
        if (width > 30) {
            final int overflow = width - 30;
            if (Game.scrollDirections[scrollSlot] == 0) {
                --Game.scrollOffsets[scrollSlot];
            }
            if (Game.scrollDirections[scrollSlot] == 1) {
                ++Game.scrollOffsets[scrollSlot];
            }
            if (-Game.scrollOffsets[scrollSlot] > overflow + 5 && Game.scrollDirections[scrollSlot] == 0) {
                Game.scrollDirections[scrollSlot] = 1;
            }
            if (Game.scrollOffsets[scrollSlot] == 5 && Game.scrollDirections[scrollSlot] == 1) {
                Game.scrollDirections[scrollSlot] = 0;
            }
            // The clip is put back to the full screen right after drawing.
            Game.graphics.setClip(x, y, 30, 12);
            TextMeasure.drawChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], x + Game.scrollOffsets[scrollSlot], y);
            Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        }
        else {
            TextMeasure.drawChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], x, y);
        }
    }

    /**
     * Aligns like drawAligned but draws the page outlined through painter.
     */
    public final void drawCentered(final int page, int x, final int y, final int color, final int anchor) {
        this.computeRange(page, this.rangeBuf);
        final int width = TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.painter.setColor(color);
        this.painter.drawOutlined(this.chars, this.rangeBuf[0], this.rangeBuf[1], x, y);
    }

    /**
     * Returns the number of chars copied. An out-of-range page or null chars copies nothing and
     * returns 0, rather than falling back to page 0.
     */
    public final int copyLine(final int page, final char[] dest, final int pos) {
        if (this.chars != null && page < this.pageCount) {
            this.computeRange(page, this.rangeBuf);
            // dest must have room for the page's chars from pos onward.
            System.arraycopy(this.chars, this.rangeBuf[0], dest, pos, this.rangeBuf[1]);
            return this.rangeBuf[1];
        }
        return 0;
    }

    /**
     * Aligns and draws text[0..length) the way drawAligned does for pages.
     */
    public final void drawTextAligned(final char[] text, final int offset, final int length, int x, final int y, final int color, final int anchor) {
        final int width = TextMeasure.stringWidth(text, 0, length);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.painter.setColor(color);
        TextMeasure.drawChars(text, 0, length, x, y);
    }

    /**
     * A marquee rather than a bounce: text wider than 200 px moves left by scrollStep px per call
     * in a 200 x 20 window at x, and once scrollPos reaches the width it jumps to -200, so the
     * text comes back in from the window's right edge. Example: width 300 runs scrollPos 0, 2,
     * ..., 300, then -200.
     */
    public final void drawScrollingText(final char[] text, final int offset, final int length, final int x, final int y, final int color, final int anchor, final int windowWidth, final int windowHeight) {
        final int width = TextMeasure.stringWidth(text, 0, length);
        this.painter.setColor(5);
        if (width > 200) {
            if (this.scrollPos < width) {
                this.scrollPos += this.scrollStep;
            }
            else {
                this.scrollPos = -200;
            }
            Game.graphics.setClip(x, y, 200, 20);
            TextMeasure.drawChars(text, 0, length, x - this.scrollPos, y);
            Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        }
        else {
            TextMeasure.drawChars(text, 0, length, x, y);
        }
    }

    /**
     * Alignment is applied first, so the windowWidth x windowHeight clip window starts at the
     * aligned x. The bounce offset lives in the single Game.marqueeOffset, shared by all callers.
     */
    public final void drawBouncingText(final char[] text, final int offset, final int length, int x, final int y, final int color, final int anchor, final int windowWidth, final int windowHeight) {
        final int width = TextMeasure.stringWidth(text, 0, length);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.painter.setColor(color);
        // Example: window 100 and width 130 give overflow 30, so the offset falls to -36 and then
        // climbs back to 5.
        if (width > windowWidth) {
            final int overflow = width - windowWidth;
            if (Game.marqueeDirection == 0) {
                --Game.marqueeOffset;
            }
            if (Game.marqueeDirection == 1) {
                ++Game.marqueeOffset;
            }
            if (-Game.marqueeOffset > overflow + 5 && Game.marqueeDirection == 0) {
                Game.marqueeDirection = 1;
            }
            if (Game.marqueeOffset == 5 && Game.marqueeDirection == 1) {
                Game.marqueeDirection = 0;
            }
            Game.graphics.setClip(x, y, windowWidth, windowHeight);
            TextMeasure.drawChars(text, 0, length, x + Game.marqueeOffset, y);
            Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        }
        else {
            TextMeasure.drawChars(text, 0, length, x, y);
        }
    }

    /**
     * Same bounce as drawScrolling, with window width windowWidth and state index scrollSlot.
     */
    public final void drawPulsingText(final char[] text, final int offset, final int length, final int x, final int y, final int color, final int anchor, final int windowWidth, final int windowHeight, final int scrollSlot) {
        final int width = TextMeasure.stringWidth(text, 0, length);
        this.painter.setColor(color);
        // Example: window 60 and width 75 give overflow 15, so the offset turns at -21 and at 5;
        // the upper turn needs 5 exactly, which 1-px steps always reach.
        if (width > windowWidth) {
            final int overflow = width - windowWidth;
            if (Game.scrollDirections[scrollSlot] == 0) {
                --Game.scrollOffsets[scrollSlot];
            }
            if (Game.scrollDirections[scrollSlot] == 1) {
                ++Game.scrollOffsets[scrollSlot];
            }
            if (-Game.scrollOffsets[scrollSlot] > overflow + 5 && Game.scrollDirections[scrollSlot] == 0) {
                Game.scrollDirections[scrollSlot] = 1;
            }
            if (Game.scrollOffsets[scrollSlot] == 5 && Game.scrollDirections[scrollSlot] == 1) {
                Game.scrollDirections[scrollSlot] = 0;
            }
            Game.graphics.setClip(x, y, windowWidth, 12);
            TextMeasure.drawChars(text, 0, length, x + Game.scrollOffsets[scrollSlot], y);
            Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
        }
        else {
            TextMeasure.drawChars(text, 0, length, x, y);
        }
    }

    /**
     * Cuts at the last space after index 0 whose preceding text is narrower than maxWidth - 2, writing
     * "..." over that space and the next two chars. With no such space it cuts after 9 chars. The
     * copy buffer holds 100 chars, which bounds length.
     */
    public final void drawEllipsized(final char[] text, final int offset, final int length, final int x, final int y, final int color, final int anchor, final int maxWidth) {
        final int width = TextMeasure.stringWidth(text, 0, length);
        this.painter.setColor(color);
        if (width > maxWidth) {
            int cut = 0;
            final char[] copy = new char[100];
            for (int i = 0; i < length; ++i) {
                copy[i] = text[i];
                // Each space re-measures all text before it, and the last space that fits wins.
                // Example: spaces at 3 and 8 with only the first 3 chars fitting give cut 3,
                // drawing text[0..3) plus "...".
                if (text[i + 0] == ' ' && TextMeasure.stringWidth(text, 0, i) < maxWidth - 2) {
                    cut = i;
                }
            }
            if (cut == 0) {
                // With no usable space the first 9 chars are kept, so 12 chars are drawn in all.
                cut = 9;
                copy[9] = '.';
                copy[10] = '.';
                copy[11] = '.';
            }
            else {
                copy[cut] = '.';
                copy[cut + 1] = '.';
                copy[cut + 2] = '.';
            }
            TextMeasure.drawChars(copy, 0, cut + 3, x, y);
        }
        else {
            TextMeasure.drawChars(text, 0, length, x, y);
        }
    }

    public final void drawCenteredText(final char[] text, final int offset, final int length, int x, final int y, final int color, final int anchor) {
        // Measures from the given offset, unlike the methods above that measure from 0.
        final int width = TextMeasure.stringWidth(text, offset, length);
        if ((anchor & 0x1) != 0x0) {
            x -= width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x -= width;
        }
        this.painter.setColor(color);
        this.painter.drawOutlined(text, offset, length, x, y);
    }

    /**
     * Lays out one page in painter and draws its first screen at x, y in color 0 with anchor 1.
     */
    public final void drawLine(final int page, final int x, final int y, final int color, final int anchor) {
        this.computeRange(page, this.rangeBuf);
        this.painter.setColor(0);
        this.painter.setText(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        this.painter.drawPage(Game.graphics, this.chars, 0, x, y, 1);
    }

    /**
     * Lays out text[0..length) in painter and draws it as a box 200 px wide at x 20 and the given
     * y.
     */
    public final void drawSimple(final char[] text, final int length, final int x, final int y, final int n4, final int n5) {
        this.painter.setText(text, 0, length);
        this.painter.drawBox(Game.graphics, text, 0, 20, y, 200);
    }

    /**
     * Draws one page wrapped to 200 px around x 120, passing anchor through.
     */
    public final void drawPanel(final int page, final int x, final int y, final int color, final int anchor) {
        this.computeRange(page, this.rangeBuf);
        this.painter.setColor(color);
        TextMeasure.drawWrappedChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], 120, y, anchor, 200);
    }

    /**
     * Lays out one page in painter and draws it as a box at 12, 50, 225 px wide.
     */
    public final void drawHighlight(final int page, final int x, final int y, final int color, final int anchor) {
        this.computeRange(page, this.rangeBuf);
        this.painter.setText(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        this.painter.drawBox(Game.graphics, this.chars, 0, 12, 50, 225);
    }

    /**
     * Width in px of one page on a single line; an out-of-range page measures page 0. render uses
     * it to place the speaker label's frame.
     */
    public final int measureIndex(final int page) {
        this.computeRange(page, this.rangeBuf);
        return TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
    }

    public final int measure(final char[] text) {
        return TextMeasure.stringWidth(text, 0, text.length);
    }

    /**
     * Writes one space at pos and returns 1 so callers can add it to their write position.
     */
    public static int writeSpace(final int n, final char[] dest, final int pos) {
        for (int i = 0; i < 1; ++i) {
            dest[pos] = ' ';
        }
        return 1;
    }

    /**
     * Same contract as writeSpace, for any char.
     */
    public static int writeChar(final char c, final char[] dest, final int pos) {
        dest[pos] = c;
        return 1;
    }

    /**
     * Wraps text[0..length) at 165 px and draws it at x, y with anchor 0.
     */
    public final void drawWrapped(final char[] text, final int offset, final int length, final int x, final int y, final int color, final int anchor, final int wrapWidth) {
        this.painter.setColor(color);
        TextMeasure.drawWrappedChars(text, 0, length, x, y, 0, 165);
    }

    /**
     * True after a change that needs a redraw, until the next render clears it.
     */
    public final boolean isDirty() {
        return this.dirty;
    }
}
