import javax.microedition.lcdui.Graphics;

/**
 * Bitmap-font text renderer. The font is a Layout whose frames are glyphs: character c in 32..126
 * is frame c - 32, and any other character at or above 32 is the fallback glyph, frame 95.
 * Characters below 32 have no glyph and no width; '\n' ends a line. A glyph frame's width is its
 * advance and the height of frame 0 (the space) is the line height. Color index c draws with the
 * font's palette c. The font and the color are shared by every instance, so a setColor on any
 * instance applies to the static draw calls that follow it.
 * <p>
 * An instance also holds one text (set by setText or setWrappedText) cut into pages of whole lines,
 * wrapped to the width of the last drawBox (PAGE_WIDTH until then). Page positions are char
 * offsets relative to the start of that text; 0 is the first page.
 */
public final class TextMeasure {
    /**
     * A char's glyph frame is its code minus this: 'A' (65) is frame 33.
     */
    static final int FIRST_CHAR = 32;
    /** Glyph frames: chars 32..126 and the fallback glyph. */
    static final int GLYPHS = 96;
    /** Palettes 0..5 are the text colors, 6 is the outline color drawOutlined uses. */
    static final int OUTLINE = 6;
    static final int PAGE_WIDTH = 200;
    /** Lines a page holds after setText. */
    static final int PAGE_LINES = 4;

    /**
     * Static, so setFont or setColor on any instance changes what every instance and every static
     * call draws with.
     */
    private static Layout font;
    private static int color;

    /** Start of the page shown. */
    public int pageStart;
    /** Start of the page after it, set by advancePage. */
    public int nextPageStart;
    private char[] text;
    private int textOffset;
    private int textLength;
    private int pageLines = PAGE_LINES;
    private int width = PAGE_WIDTH;

    public void setFont(final Layout layout) {
        font = layout;
    }

    /** Color index 0..5 for the glyphs drawn next. */
    public void setColor(final int c) {
        color = c;
    }

    private static int glyphFrame(final char c) {
        // Callers pass only chars at or above FIRST_CHAR, since a lower char would give a negative
        // frame; 127 and above all share frame 95.
        if (c > 126) {
            return GLYPHS - 1;
        }
        return c - FIRST_CHAR;
    }

    static int lineHeight() {
        return font.getHeight(0);
    }

    /** Pixel width of the chars, drawn on one line. */
    public static int stringWidth(final char[] chars, final int off, final int len) {
        int w = 0;
        for (int i = off; i < off + len; ++i) {
            // Chars below 32, '\n' included, add no width.
            if (chars[i] >= FIRST_CHAR) {
                w += font.getWidth(glyphFrame(chars[i]));
            }
        }
        return w;
    }

    /**
     * End of the line starting at i: before a '\n', after the last space that still fits in w, or
     * before the first char that does not fit when the line has no space. w 0 or less never wraps.
     */
    private static int lineEnd(final char[] chars, final int i, final int end, final int w) {
        int x = 0;
        int space = -1;
        for (int k = i; k < end; ++k) {
            final char c = chars[k];
            if (c == '\n') {
                return k;
            }
            if (c >= FIRST_CHAR) {
                x += font.getWidth(glyphFrame(c));
            }
            // k > i keeps the first char on every line, even one wider than w, so each line
            // advances. With 6-px glyphs and w 20, "ab cd" reaches 24 px at 'c' (k 3); the last
            // space is at 2, so the line is "ab" and the next starts at 3.
            if (w > 0 && x > w && k > i) {
                // An overflowing space breaks at itself. A space at i counts as none, so a line is
                // never empty.
                return c == ' ' || space <= i ? k : space;
            }
            if (c == ' ') {
                space = k;
            }
        }
        return end;
    }

    /** Start of the line after the one ending at e: the '\n' or space it broke at is skipped. */
    private static int nextLine(final char[] chars, final int e, final int end) {
        // Only one break char is skipped; a second space or '\n' starts the next line.
        if (e < end && (chars[e] == '\n' || chars[e] == ' ')) {
            return e + 1;
        }
        return e;
    }

    /**
     * Height of the chars wrapped to w: the line count times the line height. The span ends at the
     * end of the array at the latest (the dialogue window measures a fixed 30 chars).
     */
    public static int measureHeight(final char[] chars, final int off, final int len, final int w) {
        int lines = 0;
        final int end = Math.min(off + len, chars.length);
        // An empty span counts 0 lines, and a trailing '\n' adds none because the next start
        // equals end.
        for (int i = off; i < end; i = nextLine(chars, lineEnd(chars, i, end, w), end)) {
            ++lines;
        }
        return lines * lineHeight();
    }

    /** Draws the chars on one line with its top left at x, y in the current color. */
    public static void drawChars(final char[] chars, final int off, final int len, int x, final int y) {
        // The palette comes from the shared color once per call.
        font.selectPalette(color);
        for (int i = off; i < off + len; ++i) {
            final char c = chars[i];
            if (c >= FIRST_CHAR) {
                final int frame = glyphFrame(c);
                font.drawFrame(frame, x, y, 0);
                x += font.getWidth(frame);
            }
        }
    }

    /**
     * Draws at most maxLines lines wrapped to w from off up to end. Anchor bit 1 centers each line
     * on x and bit 8 ends it at x; bit 2 centers the block on y and bit 32 ends it at y. Returns
     * the offset after the last line drawn.
     */
    private static int drawLines(final char[] chars, final int off, final int end, final int x, int y, final int anchor, final int w, final int maxLines) {
        int lines = 0;
        int i = off;
        // This first pass finds the line count and end offset, which are needed to move y before a
        // bottom or centered block is drawn.
        while (i < end && lines < maxLines) {
            i = nextLine(chars, lineEnd(chars, i, end, w), end);
            ++lines;
        }
        final int last = i;
        final int lh = lineHeight();
        // Bit 2 wins over bit 32, and bit 1 over bit 8. Division rounds down: 3 lines of 13 px
        // move y up 19.
        if ((anchor & 0x2) != 0x0) {
            y -= lines * lh / 2;
        }
        else if ((anchor & 0x20) != 0x0) {
            y -= lines * lh;
        }
        // Breaks follow the same rules as the first pass, so drawing stops exactly at last.
        for (i = off; i < last; y += lh) {
            final int e = lineEnd(chars, i, end, w);
            int lx = x;
            if ((anchor & 0x1) != 0x0) {
                lx -= stringWidth(chars, i, e - i) / 2;
            }
            else if ((anchor & 0x8) != 0x0) {
                lx -= stringWidth(chars, i, e - i);
            }
            drawChars(chars, i, e - i, lx, y);
            i = nextLine(chars, e, end);
        }
        return last;
    }

    /** Draws the chars wrapped to w, placed at x, y by anchor as in drawPage. */
    public static void drawWrappedChars(final char[] chars, final int off, final int len, final int x, final int y, final int anchor, final int w) {
        // No line limit.
        drawLines(chars, off, off + len, x, y, anchor, w, Integer.MAX_VALUE);
    }

    /** Draws the chars with a one-pixel outline in the outline color around them. */
    public void drawOutlined(final char[] chars, final int off, final int len, final int x, final int y) {
        // The four offset copies go first in the outline palette and the text last in its own
        // color, so it sits on top. The shared color has to be put back.
        final int c = color;
        color = OUTLINE;
        drawChars(chars, off, len, x - 1, y);
        drawChars(chars, off, len, x + 1, y);
        drawChars(chars, off, len, x, y - 1);
        drawChars(chars, off, len, x, y + 1);
        color = c;
        drawChars(chars, off, len, x, y);
    }

    /** Sets the text, PAGE_LINES lines a page, and starts at its first page. */
    public void setText(final char[] chars, final int off, final int len) {
        this.text = chars;
        this.textOffset = off;
        this.textLength = len;
        // width is kept from the last drawBox, so page breaks follow that width.
        this.pageLines = PAGE_LINES;
        this.pageStart = 0;
        this.nextPageStart = 0;
    }

    /** Sets the text with pages of as many lines as fit in pageHeight pixels. */
    public void setWrappedText(final char[] chars, final int off, final int len, final int pageHeight) {
        this.setText(chars, off, len);
        // A page holds at least one line, even when pageHeight is below the line height; 50 px of
        // 12-px lines gives 4.
        this.pageLines = Math.max(1, pageHeight / lineHeight());
    }

    /** Start of the page after the one at start, or -1 when that page is the last. */
    public int advancePage(final char[] chars, final int start) {
        final int end = this.textOffset + this.textLength;
        int i = this.textOffset + start;
        // Breaks at the width of the last drawBox, so pages end where drawBox drew them. Offsets
        // are absolute here and turned relative on return.
        for (int lines = 0; i < end && lines < this.pageLines; ++lines) {
            i = nextLine(this.text, lineEnd(this.text, i, end, this.width), end);
        }
        // nextPageStart changes only when another page follows.
        if (i >= end) {
            return -1;
        }
        return this.nextPageStart = i - this.textOffset;
    }

    /** Draws the page at start placed at x, y by anchor (bits as in drawWrappedChars). */
    public void drawPage(final Graphics g, final char[] chars, final int start, final int x, final int y, final int anchor) {
        drawLines(this.text, this.textOffset + start, this.textOffset + this.textLength, x, y, anchor, this.width, this.pageLines);
    }

    /** Draws the page at start with its top left at x, y, wrapped to w, which later paging uses too. */
    public void drawBox(final Graphics g, final char[] chars, final int start, final int x, final int y, final int w) {
        // Stored before drawing, so advancePage breaks lines as this draw does.
        this.width = w;
        drawLines(this.text, this.textOffset + start, this.textOffset + this.textLength, x, y, 0, w, this.pageLines);
    }
}
