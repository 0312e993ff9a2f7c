public final class TextLayout {
    char[] buffer;
    int[] positions;
    int left, right;
    int letterSpacing = 1;
    int step = 8;
    int lineHeight = 16;
    int margin = 8;
    int length, align;
    int[] widths;
    int width = 0;
    /**
     * These are default layout metrics; letterSpacing, step and margin are in pixels.
     */
    int depth = 5;
    int font = 0;
    boolean visible = true;
    /** Where the text follows a target on screen; null for a text drawn in place. */
    BattleEffect target;
}
