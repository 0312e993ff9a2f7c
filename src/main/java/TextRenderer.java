public final class TextRenderer implements Focusable {
    public static int mode;
    int[] rect = new int[4];
    char[] text = new char[64];
    int textLength = -1;
    char[] label = new char[3];
    int iconId = -1;
    boolean visible = false;
    int itemId = -1;
    Layout layout = BattleScreen.getFontData();
    Sprite cursor = new Sprite(layout, 0, 0);

    TextRenderer() {
        cursor.setFrame(13);
    }

    /**
     * text and label are nulled, so showText or showNumber must run before anything reads them.
     */
    public final void reset() {
        visible = false;
        text = null;
        mode = -1;
        label = null;
        iconId = -1;
        textLength = -1;
        itemId = -1;
    }

    public final void showText(final int id) {
        visible = true;
        // A fresh 150-char text is allocated on each call; the value copyLine returns is stored
        // in textLength.
        text = new char[150];
        textLength = Game.text.copyLine(id, text, 0);
        mode = 0;
        label = null;
        iconId = -1;
    }

    public final void showNumber(final int id) {
        visible = true;
        text = Game.items.getName(id);
        mode = 1;
        // The number is appended as its decimal digits, with '*' set as the iconId.
        label = String.valueOf(Game.gameData.getItemCount(id)).toCharArray();
        iconId = '*';
    }
}
