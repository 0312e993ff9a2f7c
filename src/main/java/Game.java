import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas: a full-screen 240x400 Canvas that owns the game thread, the persistent back buffer that
 * every screen draws into through {@link #graphics} (translated by (0,30)), and the latched key and pointer
 * state the screens read each frame. It also holds the objects every screen shares: the screen tree, the
 * status bar, the game-state object, the data tables and the UI sprite.
 */
public class Game extends Canvas implements Runnable {
    static final int WIDTH = 240;
    static final int HEIGHT = 400;
    /**
     * One tick is 50 ms, so 20 ticks make a second. Play time and the frameCounter % 20 blink
     * count in these ticks.
     */
    static final int FRAME_MS = 50;

    /** Set while the MIDlet is paused or hidden: the loop only redraws. */
    static boolean paused;
    /** Cleared to quit; the next tick destroys the MIDlet. */
    static boolean running = true;
    /** Counts ticks; screens blink with frameCounter % 20. */
    static int frameCounter;

    static Image backBuffer;
    /** Back-buffer graphics translated by (0,30); screens may swap in another target and restore it. */
    static Graphics graphics;

    /** Keys newly pressed this frame (bit n = digit n, 0x400 up, 0x800 down, 0x1000 left, 0x2000 right,
     * 0x4000 fire, 0x8000 right soft key, 0x10000 left soft key, 0x40000 star, 0x80000 pound). */
    static int keysPressed;
    /** Keys pressed this frame plus the auto-repeat of held keys, for list navigation. */
    static int keysRepeated;
    /** Keys currently down. */
    static int keysHeld;
    /** Bit index of the last key pressed, -1 after a reset. */
    static int lastKey = -1;
    private static int keysDown;
    private static int keysUp;
    private static int repeatDelay;
    /** The last pointer event since the frame before (1 pressed, 2 released, 3 dragged, 0 none) and its place. */
    private static int touchEvent;
    private static int touchEventX;
    private static int touchEventY;
    /** Raw pointer position while the pointer is down, -1 when it is up. */
    static int pointerX = -1;
    static int pointerY = -1;
    /** Last press position in translated coordinates, -999 when none. */
    static int pressX = -999;
    static int pressY = -999;
    /** Positive for a few ticks after the game was interrupted (hidden or paused): dialogs fall back
     * to "no", the title replays its music and the map opens the system menu. */
    static int interruptPending;

    /** The screen tree; its root is the current scene. */
    static NodeTree screens;
    /**
     * -1 means no scene change is waiting.
     */
    private static int pendingScene = -1;
    private static boolean pendingFromStart;
    /** The soft-key and title bar, drawn over every scene. */
    static StatusBar statusBar;
    /** Asks the system menu for one full clear of the map buffer before leaving to the title. */
    static boolean clearScreen;

    /** The game-state object: party, inventory, flags, sounds, buffers and save data. */
    static GameData gameData;
    /** UI strings (ids 0..342) and the shared font (NumberUtil.createTexts). */
    static NumberUtil text;
    /** The event/NPC dialogue window. */
    static NumberUtil dialog;
    /** The shared UI sprite: soft-key plates, buttons, arrows and tabs. */
    static Layout uiSprite;
    /** Consumable items (binEN section 1). */
    static ItemTable items;
    /** Equipment (binEN section 2). */
    static ItemTable equipment;
    /** Skills (binEN section 3). */
    static ItemTable skills;
    /** Quests (binEN section 0). */
    static QuestTable quests;

    /** Bounce offset and direction per slot of text scrolled in a clipped window. */
    static int[] scrollOffsets = new int[5];
    static int[] scrollDirections = new int[5];
    /** Bounce offset and direction of the single marquee text. */
    static int marqueeOffset;
    static int marqueeDirection;

    /** Resource name of the hero sprites; character 5 is replaced by the hero digit '0'..'4'. */
    static char[] pathBuffer = {'/', 'h', 'e', 'r', 'o', '0'};

    /** Cheat and debug mode, unlocked by the title key sequences or a long hold on a top corner. */
    static boolean cheatMode;
    /** Debug option: no random encounters (needs cheatMode). */
    static boolean noEncounter;
    /** True while the "more games" screen is shown. */
    static boolean inMenu;

    private static long lastFrame;

    Game() {
        setFullScreenMode(true);
    }

    /** Sets up the back buffer and every shared object, then runs the game loop. */
    public void run() {
        backBuffer = Image.createImage(WIDTH, HEIGHT);
        graphics = backBuffer.getGraphics();
        // Screens draw with y = 0 lying 30 pixels below the top of the buffer. Pointer y values
        // get the same -30 so both use one coordinate system.
        graphics.translate(0, 30);
        Layout.setGraphics(graphics);
        init();
        lastFrame = System.currentTimeMillis();
        new GameThread(this).run();
    }

    /** Creates and loads what no screen does, then shows the title with its intro. */
    private void init() {
        gameData = new GameData();
        quests = new QuestTable();
        items = new ItemTable();
        equipment = new ItemTable();
        skills = new ItemTable();
        statusBar = new StatusBar();
        screens = new NodeTree();
        Controller.setCanvas(this);
        BattleScreen.initSaveStore();
        NumberUtil.createTexts();
        BattleScreen.initBinaryData(true);
        // uiLayout stays null until setUiLayoutData runs, so this must come after the binary data
        // is loaded.
        uiSprite = gameData.getLayout();
        // NumberUtil.createTexts must have assigned dialog by now.
        dialog.init();
        setScene(0, true);
        // Applied at once so the first tick already has a root scene.
        applyScene();
    }

    /** One logic and render frame. */
    static void tick() {
        // Latched first so every screen in this tick sees the same key masks.
        latchKeys();
        Controller.checkCornerTaps();
        if (!running) {
            quit();
            return;
        }
        // Scenes are swapped only here, at the start of a tick, so a setScene call during a tick
        // never replaces the tree while it is being updated.
        applyScene();
        screens.updateAll(screens.root);
        dialog.update();
        statusBar.update();
        statusBar.controller.update();
        screens.startAll(screens.root);
        screens.stopAll(screens.root);
        // The fade is drawn over the screens but before the dialog, so the dialog window stays
        // undimmed.
        gameData.drawFade(graphics);
        dialog.render();
        // In translated coordinates y = -30 is the top of the buffer, so this clip covers the
        // whole screen, including the bar above the play area.
        graphics.setClip(0, -30, WIDTH, HEIGHT);
        statusBar.onStart();
        draw();
        frameCounter++;
        // Set to 2 by the notify methods, so an interruption stays visible to screens for two
        // ticks.
        if (interruptPending > 0) {
            interruptPending--;
        }
        // Runs after drawing, so the touch state handed over in latchKeys lasts exactly one frame.
        Controller.reset();
        // A tick that took 35 ms sleeps 15 ms. One that took 60 ms gets a negative wait and does
        // not sleep, so slow frames are never made up.
        long wait = FRAME_MS - (System.currentTimeMillis() - lastFrame);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
            }
        }
        // Taken after the sleep, so the next tick measures only its own work.
        lastFrame = System.currentTimeMillis();
    }

    /** Shows the back buffer without running a frame. */
    static void draw() {
        GloftNNJA.game.repaint();
        GloftNNJA.game.serviceRepaints();
    }

    /** Stops the sound and ends the MIDlet; the loop only redraws afterwards. */
    private static void quit() {
        // With paused set the loop only redraws while the MIDlet is being destroyed.
        paused = true;
        GloftNNJA.game.shutdown();
        GloftNNJA.midlet.notifyDestroyed();
    }

    /**
     * Replaces the root scene at the start of the next tick. Scene 0 is the title (with its intro when
     * fromStart is true, else straight to the main menu), scene 1 the game (a new game when fromStart is
     * true, else the loaded save).
     */
    static void setScene(int scene, boolean fromStart) {
        pendingScene = scene;
        pendingFromStart = fromStart;
    }

    private static void applyScene() {
        if (pendingScene < 0) {
            return;
        }
        int scene = pendingScene;
        // Cleared before the new scene is built, so a setScene called from a scene constructor is
        // kept for the next tick rather than lost.
        pendingScene = -1;
        if (screens.root != null) {
            // removeNode releases the whole chain but never clears root.
            screens.removeNode(screens.root);
            screens.root = null;
        }
        // Keys pressed or held in the old scene must not act in the new one.
        resetKeys();
        statusBar.dirty = true;
        if (scene == 0) {
            screens.addChild(new CoverScreen(pendingFromStart ? 0 : 1));
        } else {
            screens.addChild(new GameFlow(pendingFromStart));
        }
    }

    /** Marks the status bar and the whole map view for redraw. */
    static void markAllDirty() {
        statusBar.dirty = true;
        if (GameMap.instance != null) {
            GameMap.instance.markDirty(GameMap.screenRect);
        }
    }

    /** Leaves the quest's dungeon for the town: the main quest is the current scenario again. */
    static void selectMainQuest() {
        gameData.selectQuest(1);
    }

    /** Plays sound id (looping when loop is true) when the sound option is on. */
    static void playSound(int id, boolean loop) {
        if (gameData.isSoundOn()) {
            gameData.playSlot(id, loop);
        }
    }

    /** A save slot holds a game once its record is not all zero (fresh slots are zero-filled). */
    static boolean isValidSave(byte[] data) {
        if (data == null) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /** True when the quest is the current main quest (title prefix 109), else a side quest (110). */
    static boolean isMainQuest(int questId) {
        return questId == gameData.getMainQuest();
    }

    /** The main-story quests (ids below 200) are not offered on the quest board, nor reset when it closes. */
    static boolean isMainStoryQuest(int questId) {
        return questId < 200;
    }

    /**
     * Draws count tabs of width w from x: the selected plate with UI frame 44, the others with 43, each
     * labelled at its centre with the text ids[i] when kind is 0, else with the icon of item type ids[i]
     * (type 5 has the plain icon 34).
     */
    static void drawTabs(int count, int selected, int kind, int[] ids, int x, int y, int w, int h) {
        for (int i = 0; i < count; i++) {
            int left = x + i * w;
            uiSprite.drawFrame(i == selected ? 44 : 43, left, y, 0);
            if (kind == 0) {
                text.drawAligned(ids[i], left + w / 2, y, i == selected ? 4 : 3, 3);
            } else {
                // ids[i] must be 0..5. Any other value indexes past elementIcons.
                uiSprite.drawFrame(ids[i] != 5 ? 22 + Constants.elementIcons[ids[i]] : 34, left + w / 2, y, 0);
            }
        }
    }

    /** Draws a highlighted tab plate. */
    static void drawTabSelected(Graphics g, int x, int y, int w, int h) {
        g.setColor(16515364);
        g.fillRect(x, y, w, h);
        g.setColor(16352338);
        // The inner fill is inset 2 pixels at the sides and top and is flush at the bottom. For
        // w=60, h=20 it fills 56x18 at (x+2, y+2).
        g.fillRect(x + 2, y + 2, w - 4, h - 2);
    }

    /** Draws a plain tab plate. */
    static void drawTabPlain(Graphics g, int x, int y, int w, int h) {
        g.setColor(16515364);
        // A plain tab starts 2 pixels lower than a selected one. For w=60, h=20 the inner fill is
        // 56x16 at (x+2, y+4), also flush at the bottom.
        g.fillRect(x, y + 2, w, h - 2);
        g.setColor(15592405);
        g.fillRect(x + 2, y + 4, w - 4, h - 4);
    }

    /** Sorts sprites lo..hi (inclusive) by y, so lower sprites are drawn last. */
    static void sortSprites(Sprite[] sprites, int lo, int hi) {
        for (int i = lo + 1; i <= hi; i++) {
            Sprite s = sprites[i];
            int j = i - 1;
            // The strict > keeps sprites with equal y in their current order.
            while (j >= lo && sprites[j].posY > s.posY) {
                sprites[j + 1] = sprites[j];
                j--;
            }
            sprites[j + 1] = s;
        }
    }

    /**
     * Turns the key events of the last frame into the pressed, repeated and held masks, and hands the last pointer
     * event on to Controller (whose touch state Controller.reset clears when the frame ends). Key and pointer events
     * come on another thread: they and this share the lock of Game.class, so none is lost between the read and the
     * clear.
     */
    static synchronized void latchKeys() {
        // latchTouch overwrites, so only the last pointer event since the previous frame arrives.
        // A press and release within one frame deliver only the release.
        if (touchEvent == 1) {
            Controller.touchPressed(touchEventX, touchEventY);
        } else if (touchEvent == 2) {
            Controller.touchReleased(touchEventX, touchEventY);
        } else if (touchEvent == 3) {
            Controller.touchDragged(touchEventX, touchEventY);
        }
        touchEvent = 0;
        keysPressed = keysDown;
        // A key pressed and released within one frame is set in keysPressed but not left in
        // keysHeld.
        keysHeld = (keysHeld | keysDown) & ~keysUp;
        // Any new press restarts the 6-tick delay. The delay only counts down on ticks without a
        // new press.
        if (keysDown != 0) {
            repeatDelay = 6;
        } else if (repeatDelay > 0) {
            repeatDelay--;
        }
        // Once the delay reaches 0, held keys repeat on even frames. At 50 ms a tick that is about
        // 300 ms of pause, then 10 repeats a second.
        keysRepeated = keysDown | (repeatDelay == 0 && frameCounter % 2 == 0 ? keysHeld : 0);
        // Cleared while still holding the lock, so events arriving after the read go into the next
        // frame.
        keysDown = 0;
        keysUp = 0;
    }

    /** Clears all key masks. */
    static void resetKeys() {
        // keysDown and keysUp are cleared too, so events queued since the last latch are dropped.
        keysPressed = keysRepeated = keysHeld = keysDown = keysUp = 0;
        lastKey = -1;
    }

    protected void paint(Graphics g) {
        // paint can arrive before run has created the buffer.
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Maps a key code to its bit index, or -1. */
    int keyBit(int keyCode) {
        // Digit keys map straight to bits 0..9.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            // Soft keys map to bit 16 (0x10000, left) and bit 15 (0x8000, right) of the masks.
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
        // getGameAction throws IllegalArgumentException for an invalid key code. action then stays
        // 0, which matches no case, so the key is ignored.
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
            // The same lock as the static synchronized latchKeys.
            synchronized (Game.class) {
                keysDown |= 1 << bit;
                // latchKeys never clears lastKey; only resetKeys does.
                lastKey = bit;
            }
        }
    }

    public void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        if (bit >= 0) {
            synchronized (Game.class) {
                keysUp |= 1 << bit;
            }
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        // pressX/pressY are in translated coordinates, while pointerX/pointerY stay raw.
        pressY = y - 30;
        latchTouch(1, x, y - 30);
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        latchTouch(3, x, y - 30);
    }

    protected void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
        latchTouch(2, x, y - 30);
    }

    private static synchronized void latchTouch(int event, int x, int y) {
        touchEvent = event;
        touchEventX = x;
        touchEventY = y;
    }

    protected void hideNotify() {
        interruptPending = 2;
    }

    protected void showNotify() {
        interruptPending = 2;
    }

    /** Resumes after a pause. */
    void resume() {
        paused = false;
        interruptPending = 2;
        // resume can come before init has created the status bar.
        if (statusBar != null) {
            markAllDirty();
        }
    }

    /** Pauses the loop and stops the sound. */
    void pause() {
        paused = true;
        interruptPending = 2;
        if (gameData != null) {
            gameData.stopSound();
        }
    }

    /** Stops the sound when the MIDlet is destroyed. */
    void shutdown() {
        // With running false, the next tick calls quit and ends the MIDlet.
        running = false;
        if (gameData != null) {
            gameData.stopSound();
        }
    }
}
