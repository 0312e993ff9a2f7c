public final class TextRenderer implements Focusable {
    public static int lastKind;
    int[] codes = new int[4];
    char[] buffer = new char[64];
    int pos = -1;
    char[] suffix = new char[3];
    int separator = -1;
    boolean active = false;
    int lastId = -1;
    Layout decoder = BattleScreen.getFontData();
    Sprite drawer = new Sprite(decoder, 0, 0);

    TextRenderer() {
        drawer.setFrame(13);
    }

    /**
     * buffer and suffix are nulled, so showText or showNumber must run before anything reads them.
     */
    public final void reset() {
        active = false;
        buffer = null;
        lastKind = -1;
        suffix = null;
        separator = -1;
        pos = -1;
        lastId = -1;
    }

    public final void showText(final int id) {
        active = true;
        // A fresh 150-char buffer is allocated on each call; the value readText returns is stored
        // in pos.
        buffer = new char[150];
        pos = Game.tvcData.readText(id, buffer, 0);
        lastKind = 0;
        suffix = null;
        separator = -1;
    }

    public final void showNumber(final int id) {
        active = true;
        buffer = Game.dialog.getText(id);
        lastKind = 1;
        // The number is appended as its decimal digits, with '*' set as the separator.
        suffix = String.valueOf(Game.battleScreen.getValue(id)).toCharArray();
        separator = '*';
    }
}
