/*
 * Runs the title and main menu as a state machine: update() advances it once per tick from key
 * input, and onStart() paints whichever state is current. The constructor loads the save slots,
 * font, sounds and resource records, then enters either the intro animation (state 0) or the menu
 * (state 4). From the intro the flow runs through a countdown (1), a sound yes/no prompt (2) and a
 * blinking start screen (3) to the menu, which can open a load-slot picker (5), a MenuUtil overlay
 * (6) and a quest picker (7), each returning to state 4. Inside state 4, phase selects the row
 * list (0), an exit confirmation (1), help pages (2) or about pages (3). setState and phase
 * changes set dirty, which isFinished reports and onStart clears.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class CoverScreen
extends GameObject {
    /**
     * Ticks spent in state 1 before the sound prompt appears. It drops by one per update, so the
     * prompt shows after 80 updates.
     */
    private int countdown = 80;
    /**
     * Main-menu row, 0..8, also reused as the yes/no row of the state 2 prompt. Row 0 exists only
     * with save data, row 3 only when MenuUtil.isUnlocked(), and row 8 only when cheatUnlocked.
     */
    private int selectedIndex;
    /**
     * Shared by several screens: the save slot 0..2 in state 5, the yes/no row of the exit
     * confirmation (0 quits), and the quest index 0..7 in state 7.
     */
    private int saveSlot;
    /**
     * Help page 0..4, which wraps in both directions.
     */
    private int subPage;
    /**
     * Line within the current help page; it is clamped to a per-page maximum and reset to 0
     * whenever the page changes.
     */
    private int subCursor;
    /**
     * Top-level screen, 0..7. Change it only through setState so that dirty is raised.
     */
    private int state;
    /**
     * Sub-screen within state 4 or state 5. update compares it before and after each tick to raise
     * dirty.
     */
    private int phase;
    /**
     * Raised by setState or a phase change, cleared at the start of each onStart, and returned by
     * isFinished.
     */
    private boolean dirty = false;
    private Image logoImage;
    private Sprite introLayer;
    private Sprite cursor;
    private Sprite highlight;
    private Sprite[] optionIcons;
    private Sprite[] buttonIcons;
    private Layout backdrop;
    private Layout layout;
    private static Layout fontLayout;
    private boolean hasSaveData;
    /**
     * Scratch space for composed text lines, 40 chars. It is reused by the sound row, the load
     * confirmation and the about version line.
     */
    private char[] textBuffer;
    private char[] versionChars;
    private byte[] resourceBytes;
    /**
     * One raw blob per save slot, 3 in all. A blob may be invalid, so it is checked with
     * Game.isValidSave before it is shown as loadable or imported.
     */
    private byte[][] saveDataBlobs;
    /**
     * Controller ids of the help and about arrow buttons, kept so the draw code can ask whether
     * each one is pressed. They are -1 until a button is added.
     */
    private static int helpPrevButton;
    private static int helpNextButton;
    private static int aboutPrevButton;
    private static int aboutNextButton;
    private int aboutPage;
    /**
     * Each entry is a key mask that the next key press must hit to advance the matching progress
     * counter.
     */
    private int[] cheatKeysA = new int[]{2, 256, 8, 16, 64, 2};
    private int[] cheatKeysB = new int[]{262144, 2, 128, 512, 8};
    private int cheatProgressA = 0;
    private int cheatProgressB = 0;
    /**
     * Static, so it outlives this screen. Once set it adds menu row 8, which opens the quest
     * picker.
     */
    static boolean cheatUnlocked = false;
    /**
     * Set true only by menu row 1, just before it starts a new game.
     */
    public static boolean skipIntro = false;
    /**
     * Counts up in state 4 and returns to 0 once it passes 20.
     */
    private int frameTick;
    /**
     * Counted only while in state 3; its value modulo 20 drives the blinking prompt there.
     */
    private long tickCount = 0L;

    CoverScreen(int variant) {
        // These button ids are static, so they survive across instances. Resetting them to -1
        // means no cell is pressed until the user touches one.
        aboutNextButton = aboutPrevButton = helpNextButton = helpPrevButton = -1;
        // Holds up to 40 characters of composed text.
        this.textBuffer = new char[40];
        this.saveDataBlobs = new byte[3][];
        // hasSaveData becomes true if any of the three slots holds a valid blob. It controls
        // whether menu row 0 is offered and where the cursor starts.
        for (int slot = 0; slot < 3; ++slot) {
            this.saveDataBlobs[slot] = BattleScreen.loadSaveFile("SaveData", slot);
            if (!Game.isValidSave(this.saveDataBlobs[slot])) continue;
            this.hasSaveData = true;
        }
        this.layout = Game.gameData.getLayout();
        // The cursor, highlight and icon sprites all share the game layout and differ only by
        // starting frame.
        this.cursor = new Sprite(this.layout, 0, 0);
        this.cursor.setFrame(4);
        this.highlight = new Sprite(this.layout, 0, 0);
        this.highlight.setFrame(13);
        this.optionIcons = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            this.optionIcons[i] = new Sprite(this.layout, 0, 0);
        }
        this.optionIcons[0].setFrame(8);
        this.optionIcons[1].setFrame(7);
        this.buttonIcons = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            this.buttonIcons[i] = new Sprite(this.layout, 0, 0);
        }
        this.buttonIcons[0].setFrame(12);
        this.buttonIcons[1].setFrame(11);
        // The version string is kept as chars so the about page can copy it straight into
        // textBuffer.
        String version = ((MIDlet)GloftNNJA.midlet).getAppProperty("MIDlet-Version");
        this.versionChars = version.toCharArray();
        // The "/MM" resource holds several records read by index. Here 0 is the intro animation, 1
        // the menu backdrop, 2 the logo image, and 3 and 4 the font layout.
        this.resourceBytes = BattleScreen.loadResource("/MM");
        // The logo is decoded only when no "igp19" record store exists. Otherwise logoImage stays
        // null and the menu skips drawing it.
        if (!BattleScreen.hasRecordStore("igp19")) {
            byte[] imageData = BattleScreen.readRecord(this.resourceBytes, 2);
            this.logoImage = Image.createImage(imageData, 0, imageData.length);
        }
        byte[] data = BattleScreen.readRecord(this.resourceBytes, 3);
        // The font layout loads two records in turn, and the result is handed to both Game.dialog
        // and Game.text.
        fontLayout = new Layout();
        fontLayout.load(data, 0);
        data = BattleScreen.readRecord(this.resourceBytes, 4);
        fontLayout.load(data);
        Game.dialog.setSource(fontLayout);
        Game.text.setFont(fontLayout);
        Game.text.setFont(fontLayout);
        // The sound slots are loaded between initSounds and finishSounds, so slot 25, played at
        // once on the menu path, is ready.
        Game.gameData.initSounds();
        Game.gameData.loadSlot(3);
        Game.gameData.loadSlot(4);
        Game.gameData.loadSlot(5);
        Game.gameData.loadSlot(2);
        Game.gameData.loadSlot(25);
        Game.gameData.finishSounds();
        // The controller is built with this screen, so its hit zones can drive setSelection,
        // setSlot and setSubPage.
        this.controller = new Controller(this);
        // Variant 0 plays the intro, and the backdrop is loaded once the intro ends. Any other
        // variant loads the backdrop now and opens the menu directly, skipping the intro,
        // countdown and sound prompt. In this class MenuUtil.init is called only on the intro
        // path.
        switch (variant) {
            case 0: {
                this.setState(0);
                byte[] titleData = BattleScreen.readRecord(this.resourceBytes, 0);
                Layout intro = new Layout();
                intro.load(titleData, 0);
                this.introLayer = new Sprite(intro, 120, 170);
                this.introLayer.setAnimChecked(0);
                break;
            }
            default: {
                byte[] menuData = BattleScreen.readRecord(this.resourceBytes, 1);
                this.backdrop = new Layout();
                this.backdrop.load(menuData, 0);
                // The first row shown is 0 when a valid save exists, otherwise 1.
                this.selectedIndex = this.hasSaveData ? 0 : 1;
                Game.playSound(25, false);
                this.setState(4);
                break;
            }
        }
    }

    /**
     * Drops the large references and clears the status-bar title. The icon arrays are kept, and
     * update null-checks only the cursor, highlight and intro sprites.
     */
    public final void release() {
        Game.statusBar.setTitle(-1, 0);
        this.backdrop = null;
        this.introLayer = null;
        this.layout = null;
        this.cursor = null;
        this.highlight = null;
        this.saveDataBlobs = null;
        this.textBuffer = null;
        this.resourceBytes = null;
    }

    /**
     * Handles one tick of input for the current state, then marks dirty if the phase changed and
     * advances every live sprite's animation. Any state change made here is painted by the next
     * onStart.
     */
    public final void update() {
        int prevPhase = this.phase;
        switch (this.state) {
            case 3: {
                ++this.tickCount;
                // A pending interrupt only restarts sound 25. The screen waits for the next tick
                // before reading keys.
                if (Game.interruptPending > 0) {
                    Game.playSound(25, false);
                    break;
                }
                // Any key in mask 16416 leaves the start screen. The cursor is placed on the first
                // available row: row 0 with a save, row 1 without.
                if ((Game.keysPressed & 16416) == 0) break;
                this.selectedIndex = this.hasSaveData ? 0 : 1;
                this.cursor.setPos(this.layout.getX(123, 3), this.layout.getY(123, 3) + this.selectedIndex * 26);
                Game.statusBar.dirty = true;
                this.setState(4);
                break;
            }
            case 4: {
                int newSlot;
                // The status bar is hidden while the row list is shown and visible in every other
                // phase.
                if (this.phase == 0) {
                    Game.statusBar.setVisible(false);
                } else {
                    Game.statusBar.setVisible(true);
                }
                // While an interrupt is pending, no keys are handled. Sound 18, which the about
                // pages started, is replayed there; sound 25 is replayed everywhere else. The exit
                // confirmation is reset to row 1.
                if (Game.interruptPending > 0) {
                    if (this.phase == 3) {
                        Game.playSound(18, false);
                    } else {
                        Game.playSound(25, false);
                    }
                    if (this.phase == 1) {
                        this.saveSlot = 1;
                    }
                } else if (this.phase == 0) {
                    // A lastKey of 18 clears the key state before the row list reads it.
                    if (Game.lastKey == 18) {
                        Game.resetKeys();
                    }
                    int prevIndex = this.selectedIndex;
                    // Confirm. Case 4 below toggles the sound option and does not leave the
                    // menu. The cases for rows 1 and 2 differ only in setting skipIntro before
                    // switching.
                    if ((Game.keysPressed & 81952) != 0) {
                        // Row 4 only toggles the sound, so the status bar stays hidden for it.
                        if (this.selectedIndex != 4) {
                            Game.statusBar.setVisible(true);
                        }
                        Game.playSound(3, false);
                        switch (this.selectedIndex) {
                            // Rows 2 and 1 both call newGame(100), switch to scene 1 and save the
                            // options.
                            case 2: {
                                Game.gameData.newGame(100);
                                Game.setScene(1, true);
                                Game.gameData.saveOptions();
                                break;
                            }
                            case 1: {
                                skipIntro = true;
                                Game.gameData.newGame(100);
                                Game.setScene(1, true);
                                Game.gameData.saveOptions();
                                break;
                            }
                            // Opens the slot picker on slot 0. The cursor steps 82 pixels per slot
                            // to match the slot panels.
                            case 0: {
                                this.saveSlot = 0;
                                this.cursor.setPos(this.layout.getX(66, 8), this.layout.getY(66, 8) + 82 * this.saveSlot);
                                Game.statusBar.setTitle(148, 0);
                                this.setState(5);
                                break;
                            }
                            // Opens the exit confirmation with row 1 preselected, so an immediate
                            // confirm returns to the list rather than quitting.
                            case 7: {
                                Game.statusBar.setTabs(84, 73);
                                Game.statusBar.dirty = true;
                                this.saveSlot = 1;
                                this.phase = 1;
                                break;
                            }
                            // Opens about page 0, loading sound slot 18 and playing it with the
                            // true flag passed to playSound.
                            case 6: {
                                this.aboutPage = 0;
                                this.phase = 3;
                                Game.statusBar.setTitle(185, 0);
                                Game.statusBar.setTabs(72, 73);
                                Game.gameData.loadSlot(18);
                                Game.playSound(18, true);
                                break;
                            }
                            case 5: {
                                this.subCursor = 0;
                                this.subPage = 0;
                                this.phase = 2;
                                Game.statusBar.setTitle(155, 0);
                                Game.statusBar.setTabs(72, 73);
                                break;
                            }
                            // Saves the options and opens the quest picker in state 7. saveSlot
                            // keeps its previous value there.
                            case 8: {
                                Game.gameData.saveOptions();
                                Game.statusBar.setTabs(72, 73);
                                this.setState(7);
                                break;
                            }
                            case 3: {
                                if (this.logoImage != null) {
                                    this.logoImage = null;
                                }
                                Game.gameData.saveOptions();
                                char[] label = new char[10];
                                int len = Game.text.copyLine(187, label, 0);
                                MenuUtil.showMessage(String.valueOf(label, 0, len), 0);
                                this.setState(6);
                                Game.inMenu = true;
                                break;
                            }
                            // Sound is toggled in place. Turning it on plays sound 25 at once;
                            // turning it off plays nothing.
                            case 4: {
                                if (Game.gameData.isSoundOn()) {
                                    Game.gameData.setSoundOn(false);
                                    break;
                                }
                                Game.gameData.setSoundOn(true);
                                Game.playSound(25, false);
                            }
                        }
                    } else if ((Game.keysRepeated & 1028) != 0) {
                        int firstRow = this.hasSaveData ? 0 : 1;
                        if (this.selectedIndex - 1 >= firstRow) {
                            --this.selectedIndex;
                        }
                        if (this.selectedIndex == 3 && !MenuUtil.isUnlocked()) {
                            --this.selectedIndex;
                        }
                    } else if ((Game.keysRepeated & 2304) != 0) {
                        int extraRow = cheatUnlocked ? 1 : 0;
                        if (this.selectedIndex + 1 < 8 + extraRow) {
                            ++this.selectedIndex;
                        }
                        if (this.selectedIndex == 3 && !MenuUtil.isUnlocked()) {
                            ++this.selectedIndex;
                        }
                    }
                    if (prevIndex != this.selectedIndex) {
                        Game.playSound(5, false);
                    }
                } else if (this.phase == 1) {
                    // Here newSlot holds the previous choice, so a change can play the move sound.
                    newSlot = this.saveSlot;
                    // Mask 32768 backs out to the list. Confirming row 0 saves the options and
                    // clears Game.running. Confirming row 1 also returns to the list.
                    if ((Game.keysPressed & 32768) != 0) {
                        Game.playSound(4, false);
                        Game.statusBar.setTabs(72, 72);
                        this.phase = 0;
                    } else if ((Game.keysPressed & 65536) != 0 || (Game.keysPressed & 16416) != 0) {
                        if (this.saveSlot == 0) {
                            Game.gameData.saveOptions();
                            Game.running = false;
                        } else {
                            Game.playSound(4, false);
                            Game.statusBar.setTabs(72, 72);
                            this.phase = 0;
                        }
                    } else if ((Game.keysPressed & 1028) != 0) {
                        this.saveSlot = 0;
                    } else if ((Game.keysPressed & 2304) != 0) {
                        this.saveSlot = 1;
                    }
                    if (newSlot != this.saveSlot) {
                        Game.playSound(5, false);
                    }
                } else if (this.phase == 2) {
                    // newSlot is reused as the highest subCursor allowed on the current help page:
                    // page 0 allows 6, pages 1 and 4 allow 1, pages 2 and 3 allow 2.
                    newSlot = 0;
                    if (this.subPage == 0) {
                        newSlot = 6;
                    } else if (this.subPage == 1) {
                        newSlot = 1;
                    } else if (this.subPage == 2 || this.subPage == 3) {
                        newSlot = 2;
                    } else if (this.subPage == 4) {
                        newSlot = 1;
                    }
                    if ((Game.keysPressed & 32768) != 0) {
                        this.phase = 0;
                        Game.statusBar.setTitle(-1, 0);
                        Game.statusBar.setTabs(72, 72);
                        Game.playSound(4, false);
                    } else if ((Game.keysPressed & 8256) != 0 || (Game.keysPressed & 65536) != 0) {
                        Game.playSound(5, false);
                        ++this.subPage;
                        this.subCursor = 0;
                        if (this.subPage > 4) {
                            this.subPage = 0;
                        }
                    } else if ((Game.keysPressed & 4112) != 0) {
                        Game.playSound(5, false);
                        --this.subPage;
                        this.subCursor = 0;
                        if (this.subPage < 0) {
                            this.subPage = 4;
                        }
                    } else if ((Game.keysPressed & 2304) != 0) {
                        Game.playSound(5, false);
                        ++this.subCursor;
                        if (this.subCursor > newSlot) {
                            this.subCursor = newSlot;
                        }
                    } else if ((Game.keysPressed & 1028) != 0) {
                        Game.playSound(5, false);
                        --this.subCursor;
                        if (this.subCursor < 0) {
                            this.subCursor = 0;
                        }
                    }
                } else if (this.phase == 3) {
                    // Back leaves the about pages and clears the title. Sound 18, started on
                    // entry, is not stopped here.
                    if ((Game.keysPressed & 32768) != 0) {
                        this.phase = 0;
                        Game.statusBar.setTitle(-1, 0);
                        Game.statusBar.setTabs(72, 72);
                        Game.playSound(4, false);
                    } else if ((Game.keysPressed & 8256) != 0) {
                        Game.playSound(5, false);
                        ++this.aboutPage;
                        // The about page wraps around 0..6, matching the seven branches drawn in
                        // phase 3.
                        if (this.aboutPage > 6) {
                            this.aboutPage = 0;
                        }
                    } else if ((Game.keysPressed & 4112) != 0) {
                        Game.playSound(5, false);
                        --this.aboutPage;
                        if (this.aboutPage < 0) {
                            this.aboutPage = 6;
                        }
                    }
                }
                // Cursor placement runs only if this tick did not leave state 4. Entering state 5
                // or 7 sets the cursor elsewhere.
                if (this.state == 4) {
                    if (this.phase == 0) {
                        // Maps the row index to its on-screen position by removing hidden rows.
                        // Example: no save, row 3 locked, selectedIndex 4 gives display row 2 and
                        // a y offset of 52.
                        int displayIndex = this.selectedIndex;
                        if (!MenuUtil.isUnlocked() && displayIndex >= 3) {
                            --displayIndex;
                        }
                        if (!this.hasSaveData) {
                            --displayIndex;
                        }
                        this.cursor.setPos(this.layout.getX(123, 3), this.layout.getY(123, 3) + displayIndex * 26);
                        // The controller is updated only while the row list is showing.
                        this.controller.update();
                    } else if (this.phase == 1) {
                        this.cursor.setPos(this.layout.getX(68, 15), this.layout.getY(68, 15) + this.saveSlot * 29);
                    }
                }
                // Two key sequences; completing either one enables cheats
                if (!Game.cheatMode) {
                    // A press that misses the expected mask resets progress to 0 without being
                    // tested against the first entry, so that press cannot begin a new attempt.
                    // Ticks with no key pressed leave progress unchanged.
                    if ((Game.keysPressed & this.cheatKeysA[this.cheatProgressA]) != 0) {
                        ++this.cheatProgressA;
                        if (this.cheatProgressA >= this.cheatKeysA.length) {
                            Game.cheatMode = true;
                            Game.gameData.saveOptions();
                            Game.playSound(2, false);
                        }
                    } else if (Game.keysPressed != 0) {
                        this.cheatProgressA = 0;
                    }
                    // The second sequence runs in parallel on the same presses. Completing it also
                    // sets cheatUnlocked, which adds menu row 8. The first sequence instead saves
                    // the options and plays sound 2.
                    if ((Game.keysPressed & this.cheatKeysB[this.cheatProgressB]) != 0) {
                        ++this.cheatProgressB;
                        if (this.cheatProgressB >= this.cheatKeysB.length) {
                            Game.cheatMode = true;
                            cheatUnlocked = true;
                        }
                    } else if (Game.keysPressed != 0) {
                        this.cheatProgressB = 0;
                    }
                }
                // frameTick is advanced only in state 4.
                ++this.frameTick;
                if (this.frameTick <= 20) break;
                this.frameTick = 0;
                break;
            }
            case 1: {
                // The countdown is checked for exactly 0 after each decrement, so it must start
                // above 0.
                --this.countdown;
                if (this.countdown != 0) break;
                this.setState(2);
                Game.statusBar.setVisible(true);
                Game.statusBar.setTabs(84, 72);
                break;
            }
            case 2: {
                // An interrupt forces row 1, so the prompt cannot stay on row 0 through an
                // interruption.
                if (Game.interruptPending > 0) {
                    this.selectedIndex = 1;
                } else if ((Game.keysPressed & 81952) != 0) {
                    // Row 0 ("yes") turns the sound on before slot 25 loads.
                    Game.gameData.setSoundOn(this.selectedIndex == 0);
                    Game.gameData.loadSlot(25);
                    Game.playSound(25, false);
                    this.setState(3);
                } else if ((Game.keysPressed & 1028) != 0) {
                    this.selectedIndex = 0;
                } else if ((Game.keysPressed & 2304) != 0) {
                    this.selectedIndex = 1;
                }
                this.cursor.setPos(this.layout.getX(68, 15), this.layout.getY(68, 15) + 29 * this.selectedIndex);
                break;
            }
            // Waits for the intro animation to finish, then frees it before loading the backdrop,
            // calling System.gc() between the two. The sound prompt starts on row 1.
            case 0: {
                if (!this.introLayer.isAnimFinished()) break;
                this.introLayer = null;
                System.gc();
                byte[] data = BattleScreen.readRecord(this.resourceBytes, 1);
                this.backdrop = new Layout();
                this.backdrop.load(data, 0);
                this.selectedIndex = 1;
                this.cursor.setPos(this.layout.getX(68, 15), this.layout.getY(68, 15) + 29 * this.selectedIndex);
                this.setState(1);
                // MenuUtil is initialised with a 240 by 400 area before the menu can query
                // isUnlocked.
                MenuUtil.init(GloftNNJA.midlet, GloftNNJA.game, 240, 400);
                break;
            }
            case 5: {
                if (this.phase == 0) {
                    // The status-bar tabs show whether the current slot is loadable.
                    if (Game.isValidSave(this.saveDataBlobs[this.saveSlot])) {
                        Game.statusBar.setTabs(84, 73);
                    } else {
                        Game.statusBar.setTabs(72, 73);
                    }
                    int prevSlot = this.saveSlot;
                    if ((Game.keysPressed & 32768) != 0) {
                        Game.playSound(4, false);
                        Game.statusBar.setTabs(72, 72);
                        Game.statusBar.setTitle(-1, 0);
                        this.cursor.setPos(120 - this.layout.getX(123, 3), this.layout.getY(123, 3) + this.selectedIndex * 20);
                        this.setState(4);
                    } else if ((Game.keysPressed & 81952) != 0) {
                        if (Game.isValidSave(this.saveDataBlobs[this.saveSlot])) {
                            Game.playSound(3, false);
                            Game.gameData.importState(this.saveDataBlobs[this.saveSlot]);
                            Game.gameData.finishLoad();
                            DataPack.selectQuestPack(Game.gameData.getMapId());
                            this.phase = 1;
                        }
                    } else if ((Game.keysPressed & 2304) != 0) {
                        // The slot stays within 0..2; it does not wrap.
                        if (this.saveSlot + 1 < 3) {
                            ++this.saveSlot;
                        }
                    } else if ((Game.keysPressed & 1028) != 0 && this.saveSlot > 0) {
                        --this.saveSlot;
                    }
                    if (prevSlot != this.saveSlot) {
                        Game.playSound(5, false);
                    }
                } else if (this.phase == 1) {
                    Game.statusBar.setTabs(72, 72);
                    if ((Game.keysPressed & 16416) != 0) {
                        Game.playSound(3, false);
                        Game.setScene(1, false);
                        Game.gameData.saveOptions();
                    }
                }
                // The cursor moves only if this tick did not return to state 4.
                if (this.state != 5) break;
                this.cursor.setPos(this.layout.getX(66, 8), this.layout.getY(66, 8) + 82 * this.saveSlot);
                break;
            }
            // Turns key masks into single codes for MenuUtil.confirmAction. Each later test
            // overwrites key, so mask 81952 wins if several keys are down at once.
            case 6: {
                int key = 0;
                if ((Game.keysPressed & 1028) != 0) {
                    key = 21;
                }
                if ((Game.keysPressed & 2304) != 0) {
                    key = 32;
                }
                if ((Game.keysPressed & 4112) != 0) {
                    key = 23;
                }
                if ((Game.keysPressed & 8256) != 0) {
                    key = 24;
                }
                if ((Game.keysPressed & 32768) != 0) {
                    key = 26;
                }
                if ((Game.keysPressed & 81952) != 0) {
                    key = 25;
                }
                // A true result closes the overlay. The interrupt counter is cleared, sound 25
                // plays, and the menu list returns with the status bar marked for redraw.
                boolean done = MenuUtil.confirmAction(key);
                if (!done) break;
                Game.interruptPending = 0;
                Game.playSound(25, false);
                this.setState(4);
                Game.statusBar.dirty = true;
                Game.inMenu = false;
                break;
            }
            case 7: {
                // saveSlot is reused here as a quest index clamped to 0..7. Up and down are
                // handled before confirm, so only one action happens per tick.
                if ((Game.keysPressed & 1028) != 0) {
                    if (this.saveSlot <= 0) break;
                    --this.saveSlot;
                    break;
                }
                if ((Game.keysPressed & 2304) != 0) {
                    if (this.saveSlot >= 7) break;
                    ++this.saveSlot;
                    break;
                }
                if ((Game.keysPressed & 16416) != 0) {
                    // The quest index is added to 100. Example: index 3 calls newGame(103); index
                    // 0 matches the plain new-game rows.
                    Game.gameData.newGame(100 + this.saveSlot);
                    Game.setScene(1, true);
                    break;
                }
                if ((Game.keysPressed & 32768) == 0) break;
                Game.statusBar.setTabs(72, 72);
                Game.statusBar.setTitle(-1, 0);
                this.cursor.setPos(120 - this.layout.getX(123, 3), this.layout.getY(123, 3) + this.selectedIndex * 20);
                this.setState(4);
            }
        }
        // Phase changes do not go through setState, so they raise dirty here.
        if (prevPhase != this.phase) {
            this.dirty = true;
        }
        if (this.introLayer != null) {
            this.introLayer.advanceFrame();
        }
        if (this.cursor != null) {
            this.cursor.advanceFrame();
        }
        if (this.highlight != null) {
            this.highlight.advanceFrame();
        }
        for (int i = 0; i < this.optionIcons.length; ++i) {
            this.optionIcons[i].advanceFrame();
        }
        for (int i = 0; i < this.buttonIcons.length; ++i) {
            this.buttonIcons[i].advanceFrame();
        }
    }

    private void drawSaveMenu(int cursorIndex) {
        this.layout.drawFrame(68, 0, 0, 0);
        // Only the arguments 27 and 28 change between the row list and other phases. The touch
        // rows are laid out only when the controller returns a parent id other than -1.
        int parentId = this.phase == 0 ? this.controller.addImageButton(1, 14, 0, 27, 4, 27, 0, 2) : this.controller.addImageButton(1, 14, 0, 28, 4, 28, 0, 2);
        if (parentId != -1) {
            this.controller.fillRow(1, parentId, 2, this.layout.getX(68, 3) - Game.uiSprite.getWidth(4) / 2, this.layout.getY(68, 3), Game.uiSprite.getWidth(4), Game.uiSprite.getHeight(4), 0, 0, 29);
        }
        for (int i = 0; i < 2; ++i) {
            Game.uiSprite.drawFrame(4, this.layout.getX(68, 3) - Game.uiSprite.getWidth(4) / 2, this.layout.getY(68, 3) + i * 29, 0);
        }
        // The selected box uses the plain frame 4 in the second half of each 20-frame pending
        // cycle for id 0, or when TouchZone.soundOn is false. Otherwise it uses frame 5, unless a
        // soft key is touched.
        if (Controller.isPendingId(0) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
            Game.uiSprite.drawFrame(4, this.layout.getX(68, 3) - Game.uiSprite.getWidth(4) / 2, this.layout.getY(68, 3) + cursorIndex * 29, 0);
        } else if (!TouchZone.softKeyTouched) {
            Game.uiSprite.drawFrame(5, this.layout.getX(68, 3) - Game.uiSprite.getWidth(5) / 2, this.layout.getY(68, 3) + cursorIndex * 29, 0);
        }
        int label = this.state == 2 ? 175 : 176;
        Game.text.drawAligned(label, this.layout.getX(68, 2), this.layout.getY(68, 2), 0, 1);
        Game.text.drawAligned(49, this.layout.getX(68, 3), this.layout.getY(68, 3) + Game.uiSprite.getHeight(4) / 3, 0, 1);
        Game.text.drawAligned(50, this.layout.getX(68, 3), this.layout.getY(68, 3) + Game.uiSprite.getHeight(4) / 3 + 29, 0, 1);
    }

    /**
     * Paints the current state and clears dirty. Drawing assumes the graphics origin is moved 30
     * pixels down, so full-screen fills start at y -30.
     */
    public final void onStart() {
        this.dirty = false;
        switch (this.state) {
            case 0: {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, -30, Game.WIDTH, Game.HEIGHT);
                this.introLayer.draw(Game.graphics);
                break;
            }
            // The controller's zones are cleared on the start screen, so stale menu buttons do not
            // react there.
            case 3: {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, -30, Game.WIDTH, Game.HEIGHT);
                this.controller.clearAll();
                Game.graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
                this.backdrop.drawFrame(0, 120, 170, 0);
                Game.text.drawCentered(336, 120, 358, 5, 1);
                if (this.tickCount % 20L > 9L) {
                    Game.text.drawCentered(189, 120, 330, 5, 1);
                    break;
                }
                break;
            }
            // MenuUtil draws from the true origin. The translate afterwards restores the 30-pixel
            // offset that the other branches expect.
            case 6: {
                Game.graphics.translate(-Game.graphics.getTranslateX(), -Game.graphics.getTranslateY());
                MenuUtil.drawFrame(Game.graphics);
                Game.graphics.translate(0, 30);
                break;
            }
            // Except during load confirmation, three 82-pixel touch rows are laid out. Each band
            // is tested for the pointer, and the last band hit becomes touchedSlot.
            case 5: {
                int touchedSlot = -1;
                int length = 0;
                if (this.phase != 1) {
                    Layout panel = Game.gameData.getLayout();
                    int cell = this.controller.addImageButton(1, 2, 0, 28, 4, 28, 0, 2);
                    if (cell != -1) {
                        this.controller.fillRow(1, cell, 3, 0, panel.getY(66, 0), Game.WIDTH, 82, 0, 0, 82);
                    }
                    int top = panel.getOriginY(181);
                    for (int k = 0; k < 3; ++k) {
                        if (!Controller.inPlayArea(0, top + k * 82, Game.WIDTH, 82)) continue;
                        touchedSlot = k;
                    }
                }
                Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
                boolean animate = false;
                // The slot panels animate when the pointer is over one, or in the second half of
                // the 20-frame pending cycle, but never while a soft key is touched.
                if (!TouchZone.softKeyTouched && (touchedSlot >= 0 || Controller.pendingActionFrames % 20 >= 10)) {
                    animate = true;
                }
                GameScreen.drawSaveSlots(this.saveDataBlobs, animate, this.saveSlot);
                if (this.phase == 1) {
                    this.layout.drawFrame(68, 0, 0, 0);
                    this.controller.clearAll();
                    length = 0;
                    length += Game.text.copyLine(54, this.textBuffer, length);
                    length += NumberUtil.writeSpace(1, this.textBuffer, length);
                    length += NumberUtil.writeChar((char)(49 + this.saveSlot), this.textBuffer, length);
                    length += Game.text.copyLine(170, this.textBuffer, length);
                    Game.text.drawTextAligned(this.textBuffer, 0, length, 120, this.layout.getY(68, 2), 0, 1);
                    this.highlight.paintAt(Game.graphics, -this.layout.getX(68, 4), -this.layout.getY(68, 4));
                }
                break;
            }
            // The quest picker draws eight rows 26 pixels apart from y 10, matching its eight
            // touch rows. A small marker sits at the left of row saveSlot.
            case 7: {
                int parentId = -1;
                Game.graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, -30, Game.WIDTH, 366);
                parentId = this.controller.addIconButton(1, 14, 0, 28, 4, 28);
                if (parentId != -1) {
                    this.controller.fillRow(1, parentId, 8, 10, 2, 220, 26, 0, 0, 26);
                }
                String prefix = "Main quest ";
                Game.graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
                for (int k = 0; k < 8; ++k) {
                    String line = prefix + k;
                    Game.text.drawTextAligned(line.toCharArray(), 0, line.length(), 120, 10 + k * 26, 3, 1);
                }
                Game.graphics.setColor(255);
                Game.graphics.fillRect(60, 10 + 26 * this.saveSlot, 20, 10);
                break;
            }
            case 1: {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, -30, Game.WIDTH, Game.HEIGHT);
                Game.text.drawPanel(329, 120, 140, 5, 1);
                break;
            }
            case 2: {
                Game.graphics.setColor(0);
                Game.graphics.fillRect(0, -30, Game.WIDTH, Game.HEIGHT);
                this.drawSaveMenu(this.selectedIndex);
                break;
            }
            case 4: {
                int buttonId = -1;
                int n;
                Game.graphics.setClip(0, -30, Game.WIDTH, 366);
                if (this.phase == 0) {
                    Game.graphics.setClip(0, -30, Game.WIDTH, Game.HEIGHT);
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, -30, Game.WIDTH, Game.HEIGHT);
                    // Row y starts from the layout anchor and moves up 26 when row 0 is hidden, so
                    // row k is always drawn at y + k * 26.
                    int y = this.layout.getY(123, 1);
                    // Without a save the first row is hidden, so the list shifts up one 26-pixel row.
                    if (!this.hasSaveData) {
                        y -= 26;
                    }
                    this.backdrop.drawFrame(0, 120, 170, 0);
                    this.layout.drawFrame(123, 0, 0, 0);
                    int firstRow = this.hasSaveData ? 0 : 1;
                    // l is the exclusive end of the row range: 7 when locked, 8 when unlocked,
                    // plus 1 once cheatUnlocked. Boxes are drawn from firstRow up to it.
                    int l = MenuUtil.isUnlocked() ? 8 : 7;
                    if (cheatUnlocked) {
                        ++l;
                    }
                    // A toggled cheat changes the row count, so the controller's zones are rebuilt
                    // before rows are added again.
                    if (Controller.cheatToggled) {
                        this.controller.clearAll();
                        Controller.cheatToggled = false;
                    }
                    buttonId = this.controller.addImageButton(1, 14, 0, 27, 4, 27, 1, 2);
                    if (buttonId != -1) {
                        this.controller.fillRow(1, buttonId, l, this.layout.getX(123, 1), y, Game.uiSprite.getWidth(4), Game.uiSprite.getHeight(4), 0, 0, 26);
                    }
                    for (int k = firstRow; k < l; ++k) {
                        Game.uiSprite.drawFrame(4, this.layout.getX(123, 1), y + k * 26, 0);
                    }
                    // When row 3 is locked, rows above it draw one slot higher. Hidden row 0 is
                    // already covered by the shift in y.
                    n = this.selectedIndex;
                    if (this.selectedIndex > 3 && !MenuUtil.isUnlocked()) {
                        --n;
                    }
                    if (Controller.isPendingId(1) && Controller.pendingActionFrames % 20 >= 10 || !TouchZone.soundOn) {
                        Game.uiSprite.drawFrame(4, this.layout.getX(123, 1), y + n * 26, 0);
                    } else if (!TouchZone.softKeyTouched) {
                        Game.uiSprite.drawFrame(5, this.layout.getX(123, 1), y + n * 26, 0);
                    }
                    // Labels sit 8 pixels into each box. When row 3 is locked, y is moved up 26 so
                    // every row after it closes the gap.
                    y += 8;
                    for (int k = firstRow; k < 3; ++k) {
                        Game.text.drawAligned(180 + k, 120, y + k * 26, 0, 1);
                    }
                    if (MenuUtil.isUnlocked()) {
                        Game.text.drawCentered(183, 120, y + 78, 1, 1);
                    } else {
                        y -= 26;
                    }
                    // The cheat row label is drawn at the ninth slot, 8 rows of 26 below y.
                    if (cheatUnlocked) {
                        Game.text.drawCentered(188, 120, y + 208, 1, 1);
                    }
                    n = 0;
                    n += Game.text.copyLine(149, this.textBuffer, n);
                    n += Game.text.copyLine(43, this.textBuffer, n);
                    n += Game.text.copyLine(Game.gameData.isSoundOn() ? 47 : 48, this.textBuffer, n);
                    Game.text.drawTextAligned(this.textBuffer, 0, n, 120, y + 104, 0, 1);
                    Game.text.drawAligned(155, 120, y + 130, 0, 1);
                    Game.text.drawAligned(185, 120, y + 156, 0, 1);
                    Game.text.drawAligned(186, 120, y + 182, 0, 1);
                    // The logo is drawn beside row 3 only when that row is unlocked and the image
                    // was loaded.
                    if (MenuUtil.isUnlocked() && this.logoImage != null) {
                        MenuUtil.drawImage(Game.graphics, this.logoImage, this.layout.getX(123, 2), y + 78, 0);
                    }
                } else if (this.phase == 1) {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(0, -30, Game.WIDTH, Game.HEIGHT);
                    this.drawSaveMenu(this.saveSlot);
                } else if (this.phase == 2) {
                    int width = Game.uiSprite.getWidth(44);
                    this.controller.addSmallLabel(5, 0, 0, width, 20, width, 49);
                    if (this.subCursor != 0) {
                        buttonId = this.controller.addButton(1, 60, 301, 40, 40, 0, 1, 0, 64, 1, 64);
                        if (buttonId >= 0) {
                            helpPrevButton = buttonId;
                        }
                    }
                    if (GameScreen.lastHelpPage != this.subCursor) {
                        buttonId = this.controller.addButton(1, 140, 301, 40, 40, 0, 7, 0, 65, 7, 65);
                        if (buttonId >= 0) {
                            helpNextButton = buttonId;
                        }
                    }
                    GameScreen.drawHelpPage(this.subPage, this.subCursor);
                    if (this.subCursor != 0) {
                        if (this.controller.isButtonActive(1, helpPrevButton, 0)) {
                            Game.uiSprite.drawFrame(41, 80, 321, 0);
                        } else {
                            Game.uiSprite.drawFrame(37, 80, 321, 0);
                        }
                    }
                    if (GameScreen.lastHelpPage != this.subCursor) {
                        if (this.controller.isButtonActive(1, helpNextButton, 1)) {
                            Game.uiSprite.drawFrame(42, 160, 321, 0);
                        } else {
                            Game.uiSprite.drawFrame(38, 160, 321, 0);
                        }
                    }
                } else if (this.phase == 3) {
                    // Each about page draws fixed text lines under the title, and page 0 adds the
                    // version. The arrow buttons are added on every page, since about pages wrap.
                    int page = this.aboutPage;
                    Layout panel = Game.gameData.getLayout();
                    panel.drawFrame(67, 0, 0, 0);
                    Game.text.drawAligned(300, 120, panel.getY(67, 0), 0, 1);
                    if (page == 0) {
                        n = 0;
                        n += Game.text.copyLine(301, this.textBuffer, n);
                        n += NumberUtil.writeSpace(1, this.textBuffer, n);
                        System.arraycopy(this.versionChars, 0, this.textBuffer, n, this.versionChars.length);
                        Game.text.drawTextAligned(this.textBuffer, 0, n += this.versionChars.length, 120, panel.getY(67, 1), 0, 1);
                        Game.text.drawLine(302, 120, panel.getY(67, 1) + 20, 0, 1);
                        Game.text.drawLine(303, 120, panel.getY(67, 1) + 50 + 40, 0, 1);
                        Game.text.drawLine(304, 120, panel.getY(67, 1) + 110 + 40, 0, 1);
                    } else if (page == 1) {
                        Game.text.drawLine(305, 120, panel.getY(67, 1), 0, 1);
                        Game.text.drawLine(306, 120, panel.getY(67, 1) + 20 + 70, 0, 1);
                    } else if (page == 2) {
                        Game.text.drawLine(307, 120, panel.getY(67, 1), 0, 1);
                        Game.text.drawLine(308, 120, panel.getY(67, 1) + 20 + 90, 0, 1);
                    } else if (page == 3) {
                        Game.text.drawLine(309, 120, panel.getY(67, 1), 0, 1);
                    } else if (page == 4) {
                        Game.text.drawLine(310, 120, panel.getY(67, 1), 0, 1);
                    } else if (page == 5) {
                        Game.text.drawLine(311, 120, panel.getY(67, 1), 0, 1);
                    } else if (page == 6) {
                        Game.text.drawLine(312, 120, panel.getY(67, 1) + 20, 0, 1);
                    }
                    buttonId = this.controller.addButton(1, 0, -12, 40, 40, 0, 3, 0, 66, 3, 66);
                    if (buttonId >= 0) {
                        aboutPrevButton = buttonId;
                    }
                    if ((buttonId = this.controller.addButton(1, 200, -12, 40, 40, 0, 5, 0, 67, 5, 67)) >= 0) {
                        aboutNextButton = buttonId;
                    }
                    if (this.controller.isButtonActive(1, aboutPrevButton, 2)) {
                        Game.uiSprite.drawFrame(40, 20, 8, 0);
                    } else {
                        Game.uiSprite.drawFrame(36, 20, 8, 0);
                    }
                    if (this.controller.isButtonActive(1, aboutNextButton, 3)) {
                        Game.uiSprite.drawFrame(39, 220, 8, 0);
                    } else {
                        Game.uiSprite.drawFrame(35, 220, 8, 0);
                    }
                }
                Game.graphics.setClip(0, 0, Game.WIDTH, Game.HEIGHT);
            }
        }
        // The animated cursor is drawn only on screens that use it: the sound prompt, the row
        // list, the exit confirmation and slot selection.
        if (this.state == 2 || this.state == 4 && this.phase != 2 && this.phase != 3 || this.state == 5 && this.phase == 0) {
            this.cursor.draw(Game.graphics);
        }
        // cheatToggled is cleared after every paint, so one rebuild answers each toggle.
        Controller.cheatToggled = false;
    }

    public final void onStop() {
    }

    public final void onPointer(int x, int y) {
    }

    /**
     * Every state change goes through here so that dirty is raised for the next paint.
     */
    private void setState(int s) {
        this.state = s;
        this.dirty = true;
    }

    /**
     * Maps a touched row to selectedIndex. Row 0 is ignored in the menu when no save exists. With
     * row 3 locked, rows from 3 up shift by one. Example: idx 3 becomes selectedIndex 4.
     */
    public final void setSelection(int idx) {
        if (idx == 0 && !this.hasSaveData && 4 == this.state) {
            return;
        }
        if (!MenuUtil.isUnlocked() && idx >= 3) {
            this.selectedIndex = idx + 1;
        } else {
            this.selectedIndex = idx;
        }
    }

    /**
     * Sets the shared saveSlot directly with no range check. Its meaning depends on the current
     * state.
     */
    public final void setSlot(int slot) {
        this.saveSlot = slot;
    }

    /**
     * Changing to a different help page resets the line cursor, matching the key handling.
     * Reselecting the same page keeps it.
     */
    public final void setSubPage(int page) {
        if (this.subPage != page) {
            this.subCursor = 0;
        }
        this.subPage = page;
    }

    /**
     * Reports dirty: true after any setState or phase change not yet painted by onStart.
     */
    public final boolean isFinished() {
        return this.dirty;
    }
}
