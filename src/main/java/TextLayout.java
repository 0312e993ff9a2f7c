public final class TextLayout {
    char[] glyphs;
    int[] advances;
    int x, y;
    int spacing = 1;
    int padding = 8;
    int lineHeight = 16;
    int margin = 8;
    int ascent, descent;
    int[] widths;
    int indent = 0;
    /**
     * These are default layout metrics; spacing, padding and margin are in pixels.
     */
    int depth = 5;
    panDeltaX font = null;
    boolean wrap = true;
}
