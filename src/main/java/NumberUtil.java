public final class NumberUtil {
    private Layout iconFont;
    private Layout textFont;
    private Sprite[] sprites;
    private Sprite cursor;
    /**
     * Slot state: 0 hidden, 1 opening animation, 3 open and waiting for a key, 2 closing
     * animation. update moves 1 to 3 and 2 to 0 when the sprite animation finishes, and
     * finishTransition moves 3 to 2.
     */
    private int[] states;
    private TextMeasure[] textBlocks;
    private int[] iconIds;
    private int[] scrollOffsets;
    private int[] scrollResult;
    private boolean[] active;
    private boolean[] autoClose;
    private boolean[] pending;
    private int[] pendingPos;
    private int[] pendingParam;
    private int[] pendingSlot;
    private boolean[] pendingClose;
    private int[] choiceBuffer;
    private int frameCounter;
    /**
     * 0 means the two slots are in use. 1 is a prompt built in charBuffer, 2 and 3 are framed
     * messages (frames 84 and 68), and 4 is a full-screen message that advances by itself. Any
     * nonzero mode makes isBusy, hasActivity and isSpeaking return true.
     */
    private int mode;
    /**
     * Values as for mode 2 to 4, but drawn beneath the slots without stopping them. dismiss clears
     * it.
     */
    private int overlayMode;
    private Controller indicator;
    private char[] charBuffer;
    private int charCount;
    private int[] tempRange;
    public TextMeasure painter;
    private int pageCount;
    private char[] chars;
    /**
     * Holds pageCount + 1 unsigned 16-bit entries. Entry k for k >= 1 is the char offset where
     * page k-1 ends and page k begins. Page 0 starts at 0, so entry 0 is never read as an offset.
     * With pageCount 3 the table is 8 bytes, and page 1 spans entry 1 up to entry 2.
     */
    private byte[] pageIndex;
    private int[] rangeBuf;
    /**
     * Shared by every drawScrollingText call, so all such texts move together.
     */
    private int scrollPos;
    private int scrollStep;
    /**
     * Set whenever visible state changes. render clears it.
     */
    private boolean dirty;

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
        this.pendingPos = new int[2];
        this.pendingParam = new int[2];
        this.pendingSlot = new int[2];
        this.pendingClose = new boolean[2];
        this.choiceBuffer = new int[4];
        this.charBuffer = new char[512];
        this.tempRange = new int[2];
        this.painter = new TextMeasure();
        this.rangeBuf = new int[2];
        this.scrollPos = 0;
        this.scrollStep = 2;
        this.dirty = false;
        this.indicator = new Controller(this);
    }

    /**
     * Both slots get the same TextMeasure, so text, page position and color set through either
     * slot apply to both.
     */
    public final void setSource(final Layout font) {
        final TextMeasure painter;
        (painter = new TextMeasure()).setFont(font);
        final TextMeasure[] textBlocks = this.textBlocks;
        this.textBlocks[1] = painter;
        textBlocks[0] = painter;
    }

    /**
     * Does anything only while textBlocks[0] is null, that is before setSource. Calling setSource
     * first leaves the sprites and cursor unset.
     */
    public final void init() {
        if (this.textBlocks[0] == null) {
            this.iconFont = Game.gameData.getIconLayout();
            this.textFont = Game.gameData.getLayout();
            for (int i = 0; i < 2; ++i) {
                this.sprites[i] = new Sprite(this.textFont, 0, 0);
            }
            (this.cursor = new Sprite(this.textFont, 0, 0)).setAnimChecked(13);
        }
    }

    /**
     * Layout at offset: a 2-byte total length, the page table, two bytes that are skipped, then
     * UTF-8 text of length minus table size minus 2 bytes. A buffer too short for the length
     * field, or a length that is not positive, leaves an empty two-entry table with chars null.
     */
    public final void loadWithHeader(final byte[] array, int offset) {
        int length = 0;
        if (array != null && array.length >= offset + 2) {
            length = BattleScreen.readShort(array, offset);
            offset += 2;
        }
        if (length > 0) {
            this.pageCount = (BattleScreen.readShort(array, offset) & 0xFFFF);
            final int len;
            // The copied table still holds the page count as entry 0, which parseTag and
            // computeRange never read as an offset. With pageCount 2 this copies 6 bytes.
            System.arraycopy(array, offset, this.pageIndex = new byte[len = ((this.pageCount + 1) << 1)], 0, len);
            offset = offset + len + 2;
            final byte[] array2 = new byte[length - len - 2];
            System.arraycopy(array, offset, array2, 0, array2.length);
            try {
                this.chars = decodeUtf8(array2, 0, array2.length).toCharArray();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else {
            this.pageCount = 0;
            this.pageIndex = new byte[4];
            this.chars = null;
        }
    }

    /**
     * The text follows the table with no gap and is decoded by the platform UTF-8 decoder.
     * loadUtf8 instead uses decodeUtf8, which turns a malformed sequence into empty text.
     */
    public final void loadBytes(final byte[] array) {
        try {
            this.pageCount = (BattleScreen.readShort(array, 0) & 0xFFFF);
            System.arraycopy(array, 0, this.pageIndex = new byte[(this.pageCount + 1) << 1], 0, this.pageIndex.length);
            // In the data, entry 0 holds the page count. Zeroing it leaves only offsets in the
            // table.
            BattleScreen.writeShort(this.pageIndex, 0, (short)0);
            final byte[] array2;
            System.arraycopy(array, 0 + this.pageIndex.length, array2 = new byte[array.length - this.pageIndex.length], 0, array2.length);
            this.chars = new String(array2, "utf-8").toCharArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // A line starting with a tab carries a two-digit icon id right after it.
    private int parseTag(final int i, final int[] array) {
        // Fills array with {start, length} of page i and returns the tag's icon id, or -1 if there
        // is no tag. The range still starts at the tab, so the tag characters stay part of the
        // text. Unlike computeRange there is no clamp, so i must be below pageCount and callers
        // clamp it. A page starting "\t07" returns 7, and "\t12" returns 12.
        int n = 0;
        if (i > 0) {
            n = (BattleScreen.readShort(this.pageIndex, i << 1) & 0xFFFF);
        }
        final int n2 = BattleScreen.readShort(this.pageIndex, i + 1 << 1) & 0xFFFF;
        array[0] = n;
        array[1] = n2 - n;
        if (this.chars != null && this.chars[n] == '\t') {
            final int n3 = this.chars[n + 1] - '0';
            return this.chars[n + 2] - '0' + n3 * 10;
        }
        return -1;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final void update() {
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.states[i] == 1) {
                    if (this.sprites[i].isAnimFinished()) {
                        this.states[i] = 3;
                    }
                    // Bounds are marked before and after the frame step so both the old and the
                    // new sprite area get repainted.
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                    this.sprites[i].advanceFrame();
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                }
                else if (this.states[i] == 2) {
                    if (this.sprites[i].isAnimFinished()) {
                        this.states[i] = 0;
                        // A request that arrived while this slot was closing is replayed now that
                        // the slot is hidden. enqueue sees state 0 and starts the opening
                        // animation again.
                        if (this.pending[i]) {
                            this.enqueue(this.pendingPos[i], this.pendingParam[i], this.pendingSlot[i], this.pendingClose[i]);
                            this.pending[i] = false;
                        }
                    }
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                    this.sprites[i].advanceFrame();
                    GameMap.instance.markDirty(this.sprites[i].bounds);
                }
                // This is a separate if, not an else, so a slot that reached state 3 above also
                // reacts to a key in the same update.
                if (this.states[i] == 3) {
                    if (i == 0) {
                        this.cursor.setPos(232, 324);
                    }
                    else {
                        this.cursor.setPos(196, 64);
                    }
                    // Any key in mask 0x4020 turns the page.
                    if ((Game.keysPressed & 0x4020) != 0x0) {
                        this.scrollResult[i] = this.textBlocks[i].advancePage(this.chars, this.scrollOffsets[i]);
                        // A negative result means no page follows. The cursor stops, and the slot
                        // closes only if it was enqueued with autoClose.
                        if (this.scrollResult[i] < 0) {
                            this.active[i] = false;
                            if (this.autoClose[i]) {
                                this.finishTransition(i);
                            }
                        }
                        else {
                            this.scrollOffsets[i] = this.scrollResult[i];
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
            // Here a key closes mode 1 at once, and pages modes 2 and 3, leaving the message when
            // the text runs out. Mode 4 ignores keys.
            if ((Game.keysPressed & 0x4020) != 0x0) {
                if (this.mode == 1) {
                    this.mode = 0;
                    this.dirty = true;
                    this.indicator.clearAll();
                    GameMap.instance.markDirty(this.choiceBuffer);
                }
                else if (this.mode != 4) {
                    this.scrollResult[0] = this.textBlocks[0].advancePage(this.chars, this.scrollOffsets[0]);
                    if (this.scrollResult[0] < 0) {
                        this.mode = 0;
                        this.dirty = true;
                        GameMap.instance.markDirty(this.choiceBuffer);
                    }
                    else {
                        this.scrollOffsets[0] = this.scrollResult[0];
                    }
                }
            }
            ++this.frameCounter;
            // Mode 4 turns a page every 60 updates, counted from showMessage resetting
            // frameCounter to 0. Every page change repaints choiceBuffer.
            if (this.mode == 4 && this.frameCounter % 60 == 0) {
                this.scrollResult[0] = this.textBlocks[0].advancePage(this.chars, this.scrollOffsets[0]);
                if (this.scrollResult[0] < 0) {
                    this.mode = 0;
                    this.dirty = true;
                    GameMap.instance.markDirty(this.choiceBuffer);
                }
                else {
                    this.scrollOffsets[0] = this.scrollResult[0];
                    GameMap.instance.markDirty(this.choiceBuffer);
                }
            }
            this.cursor.advanceFrame();
        }
        // Runs in every mode so the indicator keeps animating.
        this.indicator.update();
    }

    public final void render() {
        Game.graphics.setClip(0, 0, 240, 400);
        // The overlay is drawn first so slot boxes and modal frames appear on top of it.
        if (this.overlayMode != 0) {
            if (this.overlayMode == 2) {
                this.textFont.drawFrame(84, 0, 0, 0);
                this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.textFont.getY(84, 0) + this.textFont.getHeight(84) / 2, 3);
            }
            else if (this.overlayMode == 3) {
                this.textFont.drawFrame(68, 0, 0, 0);
                this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.textFont.getY(68, 0) + this.textFont.getHeight(68) / 2, 3);
            }
            else {
                this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, 168, 3);
            }
        }
        if (this.mode == 0) {
            for (int i = 0; i < 2; ++i) {
                if (this.states[i] != 0) {
                    // Only slot 0 sizes its box to the text. Slot 1 uses its sprite bounds
                    // unchanged.
                    int textHeight = 0;
                    if (i == 0) {
                        textHeight = this.textBlocks[i].measureHeight(this.chars, this.scrollOffsets[i], 30, 208);
                        Layout.cachedId = -1;
                        Layout.cachedFrame = -1;
                    }
                    final int n = i;
                    final int n2 = textHeight;
                    final NumberUtil numberUtil = this;
                    int n3 = -1;
                    // Icon frame from iconIds: below 20 the id itself, 20 to 39 frame 11, 40 and
                    // up no icon. The label below is likewise drawn only for ids under 40.
                    if (numberUtil.iconIds[n] < 20) {
                        n3 = numberUtil.iconIds[n];
                    }
                    else if (numberUtil.iconIds[n] < 40) {
                        n3 = 11;
                    }
                    if (n == 1) {
                        final int[] bounds = numberUtil.sprites[n].computeBounds();
                        numberUtil.sprites[n].draw(Game.graphics);
                        // The icon sits 36 px in from the right edge of a 240-wide box measured
                        // from bounds[0].
                        final int n4 = bounds[0] + 240 - 36;
                        final int iconY = bounds[1] + 7;
                        if (n3 >= 0) {
                            numberUtil.iconFont.drawFrame(n3, n4, iconY, 0);
                        }
                        final int n5 = bounds[0] + 12;
                        final int n6 = bounds[1] + 8;
                        numberUtil.textBlocks[n].drawBox(Game.graphics, numberUtil.chars, numberUtil.scrollOffsets[n], n5, n6, 240 - numberUtil.textFont.getX(0, 1));
                    }
                    else {
                        // The box grows by whole rows to fit the text, with at least four rows.
                        final int rowHeight = numberUtil.textFont.getHeight(144);
                        int rows;
                        // rows = ceil((textHeight + 4) / rowHeight), with a minimum of 4. With
                        // rowHeight 16, textHeight 70 gives 89 / 16 = 5 rows (80 px), and
                        // textHeight 30 gives 3, raised to 4.
                        if ((rows = (n2 + rowHeight - 1 + 4) / rowHeight) < 4) {
                            rows = 4;
                        }
                        final int n7 = rows * rowHeight;
                        int[] array;
                        if (n == 0) {
                            // The body's bottom rests at y 328, and the box top is 30 px above the
                            // body. With 80 px of rows the top is 328 - 80 - 30 = 218.
                            array = new int[] { 0, 328 - n7 - 30, 240, 328 };
                        }
                        else {
                            array = numberUtil.sprites[n].computeBounds();
                        }
                        final int[] array2 = array;
                        // array and array2 are the same object, so the sprite bounds hold whatever
                        // clipRect leaves in it.
                        BattleScreen.markDirty(array);
                        numberUtil.sprites[n].bounds = array2;
                        int n8 = array2[1] + 30;
                        final int n9 = array2[1] + 30;
                        // After the loop n8 = n9 + n7, which is where frame 146 closes the bottom.
                        // Frame 147 caps the top at n9, and 145 is centered at n9 + n7 / 2.
                        for (int row = 0; row < rows; ++row) {
                            numberUtil.textFont.drawFrame(144, 0, n8, 0);
                            n8 += rowHeight;
                        }
                        numberUtil.textFont.drawFrame(145, 1, n9 + n7 / 2, 0);
                        numberUtil.textFont.drawFrame(147, 0, n9, 0);
                        numberUtil.textFont.drawFrame(146, 0, n8, 0);
                        int n10 = array2[1] + 30;
                        if (n3 >= 0) {
                            final int iconHeight = numberUtil.iconFont.getHeight(n3);
                            numberUtil.iconFont.drawFrame(n3, 12, n9 + n7 / 2 - iconHeight / 2, 0);
                        }
                        if (numberUtil.iconIds[n] < 40) {
                            final int labelWidth = Game.text.measureIndex(0 + numberUtil.iconIds[n]);
                            numberUtil.textFont.drawFrame(148, labelWidth + 4 + 5, n9 - 15, 0);
                            Game.text.drawAligned(0 + numberUtil.iconIds[n], 4, n9 - 20, 0, 4);
                        }
                        final int textX = array2[0] + 30 + 12;
                        n10 += 2;
                        numberUtil.textBlocks[n].drawBox(Game.graphics, numberUtil.chars, numberUtil.scrollOffsets[n], textX, n10, 240 - textX);
                    }
                    // The cursor shows only while the slot is open and its text has not run out.
                    if (this.states[i] == 3 && this.active[i]) {
                        this.cursor.draw(Game.graphics);
                    }
                    // Called on every render, so when both slots are shown the indicator follows
                    // slot 1, the last one drawn.
                    if (this.states[i] == 1) {
                        this.indicator.addCancelButton();
                    }
                    else if (this.states[i] == 2) {
                        this.indicator.clearAll();
                    }
                }
            }
        }
        else if (this.mode == 1) {
            this.textFont.drawFrame(1, 0, 268, 0);
            this.textBlocks[0].setColor(0);
            TextMeasure.drawWrappedChars(this.charBuffer, 0, this.charCount, 0 + this.textFont.getFrameX(1, 0, 3), 268 + this.textFont.getFrameY(1, 0, 3), 3, 190);
            this.cursor.draw(Game.graphics);
            this.indicator.addCancelButton();
        }
        else if (this.mode == 2) {
            this.textFont.drawFrame(84, 0, 0, 0);
            this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.textFont.getY(84, 0) + this.textFont.getHeight(84) / 2, 3);
            this.cursor.setPos(this.textFont.getX(84, 1), this.textFont.getY(84, 1));
            this.cursor.draw(Game.graphics);
            this.indicator.addCancelButton();
        }
        else if (this.mode == 3) {
            this.textFont.drawFrame(68, 0, 0, 0);
            this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, this.textFont.getY(68, 0) + this.textFont.getHeight(68) / 2 - this.textFont.getPartHeight(68, 0) / 2, 3);
            this.cursor.setPos(this.textFont.getX(68, 14), this.textFont.getY(68, 14));
            this.cursor.draw(Game.graphics);
            this.indicator.addCancelButton();
        }
        else if (this.mode != 5 && this.mode == 4) {
            this.textBlocks[0].drawPage(Game.graphics, this.chars, this.scrollOffsets[0], 120, 116, 3);
        }
        this.dirty = false;
    }

    /**
     * n is the page (out of range falls back to 0), n2 the icon id (a tag on the page overrides
     * it), n3 the slot, b autoClose. An open or opening slot only gets new text. A hidden one
     * starts its opening animation, 0 for slot 0 and 2 for slot 1.
     */
    public final void enqueue(int n, int n2, final int n3, final boolean b) {
        this.dismiss();
        if (n >= this.pageCount) {
            n = 0;
        }
        // While the slot is closing, the request is stored, replacing any earlier stored one, and
        // update replays it when the close ends.
        if (this.states[n3] == 2) {
            this.pending[n3] = true;
            this.pendingPos[n3] = n;
            this.pendingParam[n3] = n2;
            this.pendingSlot[n3] = n3;
            this.pendingClose[n3] = b;
            return;
        }
        final int parseTag;
        if ((parseTag = this.parseTag(n, this.tempRange)) >= 0) {
            n2 = parseTag;
        }
        if (n3 == 0) {
            if (this.states[n3] == 0) {
                this.sprites[n3].setAnimChecked(0);
                this.states[n3] = 1;
            }
            this.textBlocks[0].setWrappedText(this.chars, this.tempRange[0], this.tempRange[1], 560);
            // scrollResult 0 counts as more text for isBusy and isSpeaking until a page turn
            // reports the end.
            this.scrollOffsets[0] = 0;
            this.scrollResult[0] = 0;
            this.autoClose[n3] = b;
            this.iconIds[n3] = n2;
            this.active[n3] = true;
        }
        else {
            if (this.states[n3] == 0) {
                this.sprites[n3].setAnimChecked(2);
                this.states[n3] = 1;
            }
            this.textBlocks[1].setWrappedText(this.chars, this.tempRange[0], this.tempRange[1], 560);
            this.scrollOffsets[1] = 0;
            this.scrollResult[1] = 0;
            this.autoClose[1] = b;
            this.iconIds[1] = n2;
            this.active[1] = true;
        }
    }

    /**
     * Only an open slot (state 3) starts closing, and calls in other states do nothing. Animation
     * 1 closes slot 0 and 3 closes slot 1, matching opening animations 0 and 2.
     */
    public final void finishTransition(final int n) {
        if (this.states[n] == 3) {
            if (n == 0) {
                this.sprites[n].setAnimChecked(1);
            }
            else {
                this.sprites[n].setAnimChecked(3);
            }
            this.states[n] = 2;
        }
    }

    public final void finishAll() {
        this.finishTransition(0);
        this.finishTransition(1);
    }

    /**
     * In a modal mode only the mode is cleared and slot states are left as they are. In mode 0
     * both slots jump to their closed frame and become hidden. Pending flags are not cleared, so
     * isBusy and hasActivity still report them.
     */
    public final void stopAll() {
        if (this.mode != 0) {
            GameMap.instance.markDirty(this.choiceBuffer);
            this.mode = 0;
        }
        else {
            if (this.states[0] != 0) {
                // Marked before finishing so the area the sprite covered is repainted.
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
     * n2 0 shows the page in frame 84 (mode 2), 1 in frame 68 (mode 3), anything else full screen
     * (mode 4). choiceBuffer receives the area to repaint, either that frame's bounds or the full
     * screen. The tag return value is ignored, so a tag stays part of the text.
     */
    public final void showMessage(int n, final int n2) {
        this.dismiss();
        this.stopAll();
        if (n >= this.pageCount) {
            n = 0;
        }
        int n3 = -1;
        if (n2 == 0) {
            this.mode = 2;
            n3 = 84;
        }
        else if (n2 == 1) {
            this.mode = 3;
            n3 = 68;
        }
        else {
            this.mode = 4;
            this.frameCounter = 0;
        }
        this.parseTag(n, this.tempRange);
        this.textBlocks[0].setText(this.chars, this.tempRange[0], this.tempRange[1]);
        this.scrollOffsets[0] = 0;
        this.scrollResult[0] = 0;
        if (n3 >= 0) {
            this.textFont.getFrameRect(this.choiceBuffer, n3, 0, 0, 0);
        }
        else {
            System.arraycopy(GameMap.screenRect, 0, this.choiceBuffer, 0, 4);
        }
        this.dirty = true;
    }

    /**
     * Same choices as showMessage, but sets overlayMode and leaves the slots running, since
     * stopAll is not called.
     */
    public final void showPrompt(int n, final int n2) {
        this.dismiss();
        if (n >= this.pageCount) {
            n = 0;
        }
        int n3 = -1;
        if (n2 == 0) {
            this.overlayMode = 2;
            n3 = 84;
        }
        else if (n2 == 1) {
            this.overlayMode = 3;
            n3 = 68;
        }
        else {
            this.overlayMode = 4;
        }
        this.parseTag(n, this.tempRange);
        this.textBlocks[0].setText(this.chars, this.tempRange[0], this.tempRange[1]);
        this.scrollOffsets[0] = 0;
        this.scrollResult[0] = 0;
        if (n3 >= 0) {
            this.textFont.getFrameRect(this.choiceBuffer, n3, 0, 0, 0);
        }
        else {
            System.arraycopy(GameMap.screenRect, 0, this.choiceBuffer, 0, 4);
        }
        this.dirty = true;
    }

    public final void dismiss() {
        if (this.overlayMode != 0) {
            GameMap.instance.markDirty(this.choiceBuffer);
            this.overlayMode = 0;
            this.dirty = true;
        }
    }

    /**
     * True for a stored request, a running animation, an open slot with more pages, or an open
     * slot that will close by itself.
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
     * True whenever a slot is not hidden, even an open one with no pages left.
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
     * Unlike isBusy, a closing slot does not count, and neither does an autoClose slot whose text
     * is exhausted.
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

    /**
     * The text is line 160 or 162, then the name, then the following line (161 or 163). The total
     * must fit the 512-char charBuffer, or arraycopy throws IndexOutOfBoundsException.
     */
    public final void showNamed(final int n, final boolean b) {
        this.stopAll();
        int n2;
        if (b) {
            n2 = 160;
        }
        else {
            n2 = 162;
        }
        this.mode = 1;
        final char[] name = Game.items.getName(n);
        this.charCount = 0;
        this.charCount += Game.text.copyLine(n2, this.charBuffer, this.charCount);
        System.arraycopy(name, 0, this.charBuffer, this.charCount, name.length);
        this.charCount += name.length;
        this.charCount += Game.text.copyLine(n2 + 1, this.charBuffer, this.charCount);
        this.textBlocks[0].setText(this.charBuffer, 0, this.charCount);
        this.textFont.getFrameRect(this.choiceBuffer, 0, 0, 0, 0);
        this.cursor.setPos(220, 315);
        this.dirty = true;
    }

    public final void showIdle() {
        this.stopAll();
        this.mode = 1;
        this.charCount = 0;
        this.charCount += Game.text.copyLine(164, this.charBuffer, this.charCount);
        this.textBlocks[0].setText(this.charBuffer, 0, this.charCount);
        this.textFont.getFrameRect(this.choiceBuffer, 0, 0, 0, 0);
        this.cursor.setPos(220, 315);
        this.dirty = true;
    }

    /**
     * Bits 0x4000 and 0x8000 of n pick one of four texts, followed by a space and line 179.
     */
    public final void showFlagged(final int n) {
        this.stopAll();
        this.mode = 1;
        this.charCount = 0;
        char[] text;
        if ((n & 0x4000) != 0x0) {
            if ((n & 0x8000) != 0x0) {
                text = Game.items.getName(160);
            }
            else {
                text = Game.items.getName(159);
            }
        }
        else if ((n & 0x8000) != 0x0) {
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
        this.textFont.getFrameRect(this.choiceBuffer, 0, 0, 0, 0);
        this.cursor.setPos(220, 315);
        this.dirty = true;
    }

    public final void setFont(final Layout layout) {
        this.painter.setFont(layout);
    }

    /**
     * The font from /binEN section 11: a Layout whose frames are the TextMeasure glyphs.
     */
    public final void loadFont(final byte[] array) {
        final Layout layout = new Layout();
        layout.load(array, 0);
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
    private static String decodeUtf8(final byte[] array, final int n, final int n2) {
        // Every char consumes at least one byte, so n2 chars is always enough. Example: E4 B8 AD
        // gives (4 << 12) | (0x38 << 6) | 0x2D = 0x4E2D.
        final char[] array2 = new char[n2];
        int n3 = 0;
        int l = 0;
        final int j = n2 + 0;
        while (l < j) {
            if ((array[l] & 0x80) == 0x0) {
                array2[n3++] = (char)array[l++];
                continue;
            }
            // Tested before the two-byte case because a three-byte lead byte also passes the 0xC0
            // test below.
            if ((array[l] & 0xE0) == 0xE0 && l + 2 < j && (array[l + 1] & 0xC0) == 0x80 && (array[l + 2] & 0xC0) == 0x80) {
                array2[n3++] = (char)(((array[l] & 0xF) << 12) | ((array[l + 1] & 0x3F) << 6) | (array[l + 2] & 0x3F));
                l += 3;
                continue;
            }
            // Rejects a lone continuation byte (10xxxxxx) and a sequence cut off by the end of the
            // input.
            if ((array[l] & 0xC0) != 0xC0 || l + 1 >= j || (array[l + 1] & 0xC0) != 0x80) {
                return "";
            }
            array2[n3++] = (char)(((array[l] & 0x1F) << 6) | (array[l + 1] & 0x3F));
            l += 2;
        }
        return new String(array2, 0, n3);
    }

    public final void loadUtf8(final byte[] array) {
        try {
            this.pageCount = (BattleScreen.readShort(array, 0) & 0xFFFF);
            System.arraycopy(array, 0, this.pageIndex = new byte[(this.pageCount + 1) << 1], 0, this.pageIndex.length);
            BattleScreen.writeShort(this.pageIndex, 0, (short)0);
            final byte[] array2;
            System.arraycopy(array, 0 + this.pageIndex.length, array2 = new byte[array.length - this.pageIndex.length], 0, array2.length);
            this.chars = decodeUtf8(array2, 0, array2.length).toCharArray();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Page numbers at or past pageCount fall back to page 0.
     */
    private void computeRange(int n, final int[] array) {
        if (n >= this.pageCount) {
            n = 0;
        }
        int n3;
        int n2 = n3 = 0;
        if (n > 0) {
            n2 = (BattleScreen.readShort(this.pageIndex, n << 1) & 0xFFFF);
        }
        n3 = (BattleScreen.readShort(this.pageIndex, n + 1 << 1) & 0xFFFF);
        array[0] = n2;
        array[1] = n3 - n2;
    }

    final int measureLine(final int n) {
        this.computeRange(n, this.rangeBuf);
        return TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
    }

    public final void drawAligned(final int n, int n2, final int n3, final int n4, final int n5) {
        this.computeRange(n, this.rangeBuf);
        final int width = TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        // Bit 0x1 centers on x and bit 0x8 right-aligns at x. Otherwise x is the left edge.
        // Centering 60 px at x 120 starts at 90.
        if ((n5 & 0x1) != 0x0) {
            n2 -= width / 2;
        }
        else if ((n5 & 0x8) != 0x0) {
            n2 -= width;
        }
        this.painter.setColor(n4);
        TextMeasure.drawChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], n2, n3);
    }

    /**
     * Text wider than 30 px bounces in a 30 x 12 window. The offset kept per n8 in
     * Game.scrollOffsets moves 1 px per call to the left until it passes -(overflow + 5), then to
     * the right until exactly 5. For width 50 the overflow is 20, and it turns at -26 and at 5.
     */
    public final void drawScrolling(final int n, int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        this.computeRange(n, this.rangeBuf);
        final int width = TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        this.painter.setColor(1);
        if (width > 30) {
            final int n9 = width - 30;
            if (Game.scrollDirections[n8] == 0) {
                --Game.scrollOffsets[n8];
            }
            if (Game.scrollDirections[n8] == 1) {
                ++Game.scrollOffsets[n8];
            }
            if (-Game.scrollOffsets[n8] > n9 + 5 && Game.scrollDirections[n8] == 0) {
                Game.scrollDirections[n8] = 1;
            }
            if (Game.scrollOffsets[n8] == 5 && Game.scrollDirections[n8] == 1) {
                Game.scrollDirections[n8] = 0;
            }
            Game.graphics.setClip(n2, n3, 30, 12);
            TextMeasure.drawChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], n2 + Game.scrollOffsets[n8], n3);
            // Restores the full 240 x 400 clip used everywhere else.
            Game.graphics.setClip(0, 0, 240, 400);
        }
        else {
            TextMeasure.drawChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], n2, n3);
        }
    }

    public final void drawCentered(final int n, int n2, final int n3, final int n4, final int n5) {
        this.computeRange(n, this.rangeBuf);
        final int width = TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        if ((n5 & 0x1) != 0x0) {
            n2 -= width / 2;
        }
        else if ((n5 & 0x8) != 0x0) {
            n2 -= width;
        }
        this.painter.setColor(n4);
        this.painter.drawOutlined(this.chars, this.rangeBuf[0], this.rangeBuf[1], n2, n3);
    }

    /**
     * Returns the number of chars copied. An out-of-range n or null chars copies nothing and
     * returns 0, rather than falling back to page 0.
     */
    public final int copyLine(final int n, final char[] array, final int n2) {
        if (this.chars != null && n < this.pageCount) {
            this.computeRange(n, this.rangeBuf);
            System.arraycopy(this.chars, this.rangeBuf[0], array, n2, this.rangeBuf[1]);
            return this.rangeBuf[1];
        }
        return 0;
    }

    public final void drawTextAligned(final char[] array, final int n, final int n2, int n3, final int n4, final int n5, final int n6) {
        final int width = TextMeasure.stringWidth(array, 0, n2);
        if ((n6 & 0x1) != 0x0) {
            n3 -= width / 2;
        }
        else if ((n6 & 0x8) != 0x0) {
            n3 -= width;
        }
        this.painter.setColor(n5);
        TextMeasure.drawChars(array, 0, n2, n3, n4);
    }

    /**
     * Text wider than 200 px scrolls one way. scrollPos grows by scrollStep (2) until it reaches
     * the width, then jumps to -200, so the text re-enters at the right edge of the 200 x 20
     * window.
     */
    public final void drawScrollingText(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int width = TextMeasure.stringWidth(array, 0, n2);
        this.painter.setColor(5);
        if (width > 200) {
            if (this.scrollPos < width) {
                this.scrollPos += this.scrollStep;
            }
            else {
                this.scrollPos = -200;
            }
            Game.graphics.setClip(n3, n4, 200, 20);
            TextMeasure.drawChars(array, 0, n2, n3 - this.scrollPos, n4);
            Game.graphics.setClip(0, 0, 240, 400);
        }
        else {
            TextMeasure.drawChars(array, 0, n2, n3, n4);
        }
    }

    /**
     * Alignment is applied first, so the n7 x n8 clip window starts at the aligned x. The bounce
     * offset lives in the single Game.marqueeOffset, shared by all callers.
     */
    public final void drawBouncingText(final char[] array, final int n, final int n2, int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int width = TextMeasure.stringWidth(array, 0, n2);
        if ((n6 & 0x1) != 0x0) {
            n3 -= width / 2;
        }
        else if ((n6 & 0x8) != 0x0) {
            n3 -= width;
        }
        this.painter.setColor(n5);
        if (width > n7) {
            final int n9 = width - n7;
            if (Game.marqueeDirection == 0) {
                --Game.marqueeOffset;
            }
            if (Game.marqueeDirection == 1) {
                ++Game.marqueeOffset;
            }
            if (-Game.marqueeOffset > n9 + 5 && Game.marqueeDirection == 0) {
                Game.marqueeDirection = 1;
            }
            if (Game.marqueeOffset == 5 && Game.marqueeDirection == 1) {
                Game.marqueeDirection = 0;
            }
            Game.graphics.setClip(n3, n4, n7, n8);
            TextMeasure.drawChars(array, 0, n2, n3 + Game.marqueeOffset, n4);
            Game.graphics.setClip(0, 0, 240, 400);
        }
        else {
            TextMeasure.drawChars(array, 0, n2, n3, n4);
        }
    }

    /**
     * Same bounce as drawScrolling, with window width n7 and state index n9.
     */
    public final void drawPulsingText(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8, final int n9) {
        final int width = TextMeasure.stringWidth(array, 0, n2);
        this.painter.setColor(n5);
        if (width > n7) {
            final int n10 = width - n7;
            if (Game.scrollDirections[n9] == 0) {
                --Game.scrollOffsets[n9];
            }
            if (Game.scrollDirections[n9] == 1) {
                ++Game.scrollOffsets[n9];
            }
            if (-Game.scrollOffsets[n9] > n10 + 5 && Game.scrollDirections[n9] == 0) {
                Game.scrollDirections[n9] = 1;
            }
            if (Game.scrollOffsets[n9] == 5 && Game.scrollDirections[n9] == 1) {
                Game.scrollDirections[n9] = 0;
            }
            Game.graphics.setClip(n3, n4, n7, 12);
            TextMeasure.drawChars(array, 0, n2, n3 + Game.scrollOffsets[n9], n4);
            Game.graphics.setClip(0, 0, 240, 400);
        }
        else {
            TextMeasure.drawChars(array, 0, n2, n3, n4);
        }
    }

    /**
     * Cuts at the last space after index 0 whose preceding text is narrower than n7 - 2, writing
     * "..." over that space and the next two chars. With no such space it cuts after 9 chars. The
     * copy buffer holds 100 chars, which bounds n2.
     */
    public final void drawEllipsized(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        final int width = TextMeasure.stringWidth(array, 0, n2);
        this.painter.setColor(n5);
        if (width > n7) {
            int n8 = 0;
            final char[] array2 = new char[100];
            for (int i = 0; i < n2; ++i) {
                array2[i] = array[i];
                if (array[i + 0] == ' ' && TextMeasure.stringWidth(array, 0, i) < n7 - 2) {
                    n8 = i;
                }
            }
            if (n8 == 0) {
                n8 = 9;
                array2[9] = '.';
                array2[10] = '.';
                array2[11] = '.';
            }
            else {
                array2[n8] = '.';
                array2[n8 + 1] = '.';
                array2[n8 + 2] = '.';
            }
            TextMeasure.drawChars(array2, 0, n8 + 3, n3, n4);
        }
        else {
            TextMeasure.drawChars(array, 0, n2, n3, n4);
        }
    }

    public final void drawCenteredText(final char[] array, final int n, final int n2, int n3, final int n4, final int n5, final int n6) {
        // Measures from offset n, unlike the methods above that measure from 0.
        final int width = TextMeasure.stringWidth(array, n, n2);
        if ((n6 & 0x1) != 0x0) {
            n3 -= width / 2;
        }
        else if ((n6 & 0x8) != 0x0) {
            n3 -= width;
        }
        this.painter.setColor(n5);
        this.painter.drawOutlined(array, n, n2, n3, n4);
    }

    public final void drawLine(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.computeRange(n, this.rangeBuf);
        this.painter.setColor(0);
        this.painter.setText(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        this.painter.drawPage(Game.graphics, this.chars, 0, n2, n3, 1);
    }

    public final void drawSimple(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        this.painter.setText(array, 0, n);
        this.painter.drawBox(Game.graphics, array, 0, 20, n3, 200);
    }

    public final void drawPanel(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.computeRange(n, this.rangeBuf);
        this.painter.setColor(n4);
        TextMeasure.drawWrappedChars(this.chars, this.rangeBuf[0], this.rangeBuf[1], 120, n3, n5, 200);
    }

    public final void drawHighlight(final int n, final int n2, final int n3, final int n4, final int n5) {
        this.computeRange(n, this.rangeBuf);
        this.painter.setText(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
        this.painter.drawBox(Game.graphics, this.chars, 0, 12, 50, 225);
    }

    public final int measureIndex(final int n) {
        this.computeRange(n, this.rangeBuf);
        return TextMeasure.stringWidth(this.chars, this.rangeBuf[0], this.rangeBuf[1]);
    }

    public final int measure(final char[] array) {
        return TextMeasure.stringWidth(array, 0, array.length);
    }

    /**
     * Writes one space at n2 and returns 1 so callers can add it to their write position.
     */
    public static int writeSpace(final int n, final char[] array, final int n2) {
        for (int i = 0; i < 1; ++i) {
            array[n2] = ' ';
        }
        return 1;
    }

    public static int writeChar(final char c, final char[] array, final int n) {
        array[n] = c;
        return 1;
    }

    public final void drawWrapped(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        this.painter.setColor(n5);
        TextMeasure.drawWrappedChars(array, 0, n2, n3, n4, 0, 165);
    }

    public final boolean isDirty() {
        return this.dirty;
    }
}
