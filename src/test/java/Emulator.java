import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless 240x400 device, in the test JVM (one per test class), with the
 * build's JAD and record stores in memory, and plays it through the canvas's own key and pointer events.
 */
final class Emulator {
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private static boolean started;

    /** Starts the MIDlet once and waits until its first scene runs. */
    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240",
                    "400", "--propertiesjad", "target/Program.jad", "GloftNNJA"});
        }
        while (Game.screens == null || Game.screens.root == null) {
            Thread.sleep(20);
        }
    }

    /** Waits until the game loop has run n more frames. */
    static void ticks(int n) throws InterruptedException {
        int end = Game.frameCounter + n;
        long limit = System.currentTimeMillis() + 60000;
        while (Game.frameCounter < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    /** Presses a key for one frame, then lets two frames run. */
    static void press(int keyCode) throws InterruptedException {
        GloftNNJA.game.keyPressed(keyCode);
        ticks(1);
        GloftNNJA.game.keyReleased(keyCode);
        ticks(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) throws InterruptedException {
        GloftNNJA.game.keyPressed(keyCode);
        ticks(n);
        GloftNNJA.game.keyReleased(keyCode);
        ticks(2);
    }

    /** Taps the screen at (x, y) in screen coordinates. */
    static void tap(int x, int y) throws InterruptedException {
        GloftNNJA.game.pointerPressed(x, y);
        ticks(1);
        GloftNNJA.game.pointerReleased(x, y);
        ticks(2);
    }

    /** Presses a key until the condition holds, at most n times; returns whether it holds. */
    static boolean pressUntil(int keyCode, Condition c, int n) throws InterruptedException {
        for (int i = 0; i < n && !c.holds(); i++) {
            press(keyCode);
        }
        return c.holds();
    }

    /** Lets frames run until the condition holds, at most n frames; returns whether it holds. */
    static boolean waitFor(Condition c, int n) throws InterruptedException {
        for (int i = 0; i < n && !c.holds(); i++) {
            ticks(1);
        }
        return c.holds();
    }

    /** Writes the back buffer as a PNG, to look at what a test saw. */
    static void screenshot(String file) throws Exception {
        Image im = Game.backBuffer;
        int w = im.getWidth();
        int h = im.getHeight();
        int[] px = new int[w * h];
        im.getRGB(px, 0, w, 0, 0, w, h);
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, w, h, px, 0, w);
        ImageIO.write(b, "png", new File(file));
    }

    /** A state of the running game that a test waits for. */
    interface Condition {
        boolean holds();
    }
}
