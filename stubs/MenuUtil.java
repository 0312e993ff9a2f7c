// Stand-in for the outside "more games" promotion library (an ad service, record store "igp19").
// It offers nothing: isUnlocked() is false, so the title menu never shows the promotion row or logo.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Plain stand-in with only the members CoverScreen calls.
 */
public final class MenuUtil {
    private MenuUtil() {
    }

    /** Nothing to set up. */
    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    /** No promotion is ever offered. */
    public static boolean isUnlocked() {
        return false;
    }

    /** Nothing is shown. */
    public static void showMessage(String text, int mode) {
    }

    /** There is no promotion screen, so any key closes it at once. */
    public static boolean confirmAction(int key) {
        return true;
    }

    /** Nothing to draw. */
    public static void drawFrame(Graphics g) {
    }

    /** Nothing to draw. */
    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
    }
}
