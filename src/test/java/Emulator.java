import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless 240x400 device, in the test JVM (one per test class), with the
 * build's JAD and record stores in memory, and plays it through the canvas's own key and pointer events.
 */
final class Emulator {
    /**
     * Key codes as the canvas's keyPressed receives them; tests also send 42 for the '*' key.
     */
    static final int FIRE = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    /**
     * Guarded by the synchronized start(), so the MIDlet is launched at most once per JVM however
     * many test classes call start().
     */
    private static boolean started;

    /** Starts the MIDlet once and waits until its first scene runs. */
    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240",
                    "400", "--propertiesjad", "target/Program.jad", "GloftNNJA"});
        }
        // Waits on every call, so a class that calls start() while another's launch is still
        // coming up also waits for the first scene.
        while (Game.screens == null || Game.screens.root == null) {
            Thread.sleep(20);
        }
    }

    /** Waits until the game loop has run n more frames. */
    static void ticks(int n) throws InterruptedException {
        // The end is counted from the frame seen now. After 60 s it returns without failing, so a
        // stalled loop cannot hang the build; callers check the state they expect.
        int end = Game.frameCounter + n;
        long limit = System.currentTimeMillis() + 60000;
        while (Game.frameCounter < end && System.currentTimeMillis() < limit) {
            Thread.sleep(5);
        }
    }

    /** Presses a key for one frame, then lets two frames run. */
    static void press(int keyCode) throws InterruptedException {
        GloftNNJA.game.keyPressed(keyCode);
        // The key stays down across at least one frame boundary, so the loop sees it held in some
        // frame.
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

    /** Taps the screen at (x, y) in screen coordinates: the press is handed on in the frame after it comes. */
    static void tap(int x, int y) throws InterruptedException {
        GloftNNJA.game.pointerPressed(x, y);
        // Two frames, because the press is only handed on in the frame after the one it arrives
        // in.
        ticks(2);
        GloftNNJA.game.pointerReleased(x, y);
        ticks(2);
    }

    /** Presses a key until the condition holds, at most n times; returns whether it holds. */
    static boolean pressUntil(int keyCode, Condition c, int n) throws InterruptedException {
        // The condition is checked before each press: if it already holds, no key is sent.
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

    /** From the title, Quick Start (the first row): the opening events run and control returns on the town map. */
    static boolean intoTown() throws InterruptedException {
        start();
        return pressUntil(FIRE, new Condition() {
            public boolean holds() {
                return GameFlow.instance != null && GameFlow.instance.getState() == 1;
            }
        }, 300);
    }

    /** Lets frames run until GameFlow is in state s, at most n frames; returns whether it is. */
    static boolean flowState(final int s, int n) throws InterruptedException {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameFlow.instance != null && GameFlow.instance.getState() == s;
            }
        }, n);
    }

    /** The player's position on the map. */
    static int[] playerPos() {
        int[] p = new int[2];
        GameFlow.memoryManager.fetchPosition(p);
        return p;
    }

    /**
     * Walks the player to within 6 px of (x, y), one axis after the other: holds the key until near, then steps
     * frame by frame, so a busy machine running several frames between two looks does not overshoot.
     */
    static void walkTo(int x, int y) throws InterruptedException {
        // Axis 0 is x, axis 1 is y; x is walked first, and the y walk must not move x again.
        for (int axis = 0; axis < 2; axis++) {
            final int a = axis;
            final int target = a == 0 ? x : y;
            if (Math.abs(playerPos()[a] - target) <= 6) {
                continue;
            }
            int key = a == 0 ? RIGHT : DOWN;
            if (playerPos()[a] > target) {
                key = a == 0 ? LEFT : UP;
            }
            GloftNNJA.game.keyPressed(key);
            waitFor(new Condition() {
                public boolean holds() {
                    // Released at 16 px rather than 6, leaving room for frames that run between
                    // two checks.
                    return Math.abs(playerPos()[a] - target) <= 16;
                }
            }, 600);
            GloftNNJA.game.keyReleased(key);
            // Lets the movement from the held key settle before single steps.
            ticks(3);
            // At most 40 single steps. The direction is read again each step, so an overshoot is
            // walked back.
            for (int i = 0; i < 40 && Math.abs(playerPos()[a] - target) > 6; i++) {
                press(playerPos()[a] < target ? (a == 0 ? RIGHT : DOWN) : (a == 0 ? LEFT : UP));
            }
        }
    }

    /** A state of the running game that a test waits for. */
    interface Condition {
        boolean holds();
    }
}
