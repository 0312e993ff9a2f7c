import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas: a full-screen 240x400 Canvas that owns the game thread, the persistent back buffer that
 * every screen draws into through {@link #graphics} (translated by (0,30)), and the latched key and pointer
 * state the screens read each frame.
 */
public class Game extends Canvas implements Runnable {
    static final int WIDTH = 240;
    static final int HEIGHT = 400;
    static final int FRAME_MS = 50;

    static Game instance;
    static boolean paused;
    static boolean running = true;
    static int frameCounter;

    static Image backBuffer;
    static Graphics graphics;

    static int keysPressed;
    static int keysRepeated;
    static int keysHeld;
    static int lastKey = -1;
    static int keysDown;
    static int keysUp;
    static int pointerX = -1;
    static int pointerY = -1;
    static int pressX = -999;
    static int pressY = -999;
    static int interruptPending;

    private static long lastFrame;

    Game() {
        instance = this;
        setFullScreenMode(true);
    }

    /** Sets up the back buffer, then runs the game loop. */
    public void run() {
        backBuffer = Image.createImage(WIDTH, HEIGHT);
        graphics = backBuffer.getGraphics();
        graphics.translate(0, 30);
        new GameThread(this).run();
    }

    /** One logic and render frame. */
    static void tick() {
        latchKeys();
        draw();
        frameCounter++;
        if (interruptPending > 0) {
            interruptPending--;
        }
        long wait = FRAME_MS - (System.currentTimeMillis() - lastFrame);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        lastFrame = System.currentTimeMillis();
    }

    /** Shows the back buffer without running a frame. */
    static void draw() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /** Turns the key events of the last frame into the pressed, repeated and held masks. */
    static void latchKeys() {
        keysPressed = keysDown;
        keysRepeated = keysDown | (frameCounter % 3 == 0 ? keysHeld : 0);
        keysHeld = (keysHeld | keysDown) & ~keysUp;
        keysDown = 0;
        keysUp = 0;
    }

    /** Clears all key masks. */
    static void resetKeys() {
        keysPressed = keysRepeated = keysHeld = keysDown = keysUp = 0;
        lastKey = -1;
    }

    protected void paint(Graphics g) {
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Maps a key code to its bit index (§2.2 of the key layout), or -1. */
    int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case -6:
                return 16;
            case -7:
                return 15;
            case KEY_STAR:
                return 18;
            case KEY_POUND:
                return 19;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP:
                return 10;
            case DOWN:
                return 11;
            case LEFT:
                return 12;
            case RIGHT:
                return 13;
            case FIRE:
                return 14;
        }
        return -1;
    }

    public void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            keysDown |= 1 << bit;
            lastKey = bit;
        }
    }

    public void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            keysUp |= 1 << bit;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y - 30;
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
    }

    protected void hideNotify() {
        interruptPending = 2;
    }

    /** Resumes after a pause. */
    void update() {
        paused = false;
        interruptPending = 2;
    }

    void pause() {
        paused = true;
    }

    void shutdown() {
        running = false;
    }
}
