/*
 * Keeps the program's touch zones for one owner screen and turns the last touch into an action on
 * that owner. The static touchPressed, touchReleased and touchDragged calls record one shared
 * position and state, and reset clears them. Each update polls the zones from layer 1 down to
 * layer 0 and from the newest zone down, and stops at the first zone that reports an action. That
 * action is either run at once by executeAction or queued for 40 frames in static fields that all
 * controllers share. Zones claim slots from an 18-entry table when added and give them back when
 * removed. Action codes cast owner to a fixed screen type, so the owner must match the codes its
 * zones use.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Controller {
    /**
     * Index of the zone just added by addButtonFull, -1 after construction; each removal lowers it
     * by one while it is non-negative, and addImageButton leaves it unchanged.
     */
    public int lastAddedIndex;

    /**
     * Two Vectors of TouchZone; update scans index 1 first, so a layer 1 zone wins over a layer 0
     * zone at the same point.
     */
    private Vector[] layers = new Vector[2];

    /**
     * Set by the paging actions and by actions 64-68, and read by isButtonActive; every new
     * Controller puts it back to -1, since it is static.
     */
    public static int pressedButton;

    /**
     * Both coordinates are -999 after reset, which fails every positive-x test below.
     */
    private static int touchX;

    private static int touchY;

    /**
     * 1 means pressed, 2 released and 3 dragged. Most hit tests below match only state 2.
     */
    public static int touchState;

    /**
     * Each row is x, y, width, height. The strict comparisons in inButtonRect make button 0 match
     * x 1 to 39 and y -29 to 9.
     */
    private static int[][] cornerButtons = {{0, -30, 40, 40}, {100, -30, 40, 40}, {200, -30, 40, 40}};

    /**
     * Counts button 0 taps in a row, and rightRepeat counts button 2 taps the same way.
     */
    private static int leftRepeat;

    private static int rightRepeat;

    /**
     * Set whenever checkCornerTaps flips the mode and never cleared in this class.
     */
    public static boolean cheatToggled;

    /**
     * Delay id of the queued action, or -1 when nothing waits; isPendingId compares against it.
     */
    private static int pendingId = -1;

    /**
     * Frames left before the queued action runs; 0 means no action is queued.
     */
    public static int pendingActionFrames = 0;

    private static int pendingLayer;

    /**
     * Static, so the queued action runs on the controller that queued it, even when update is
     * called on another one.
     */
    private static Controller pendingOwner;

    /**
     * Index of the queued zone within pendingLayer when it was queued.
     */
    private static int pendingZone;

    private static int pendingAction;

    public static Game canvas;

    /**
     * The screen that action codes cast to; each code expects one particular class.
     */
    private Object owner;

    /**
     * One flag per slot number 0 to 17. Adding a zone claims its slot, removeButton frees it, and
     * adding to a slot already in use returns -1.
     */
    private boolean[] slotFree;

    /**
     * Only records the touch; zones act on it at the next update.
     */
    public static void touchPressed(int x, int y) {
        touchX = x;
        touchY = y;
        touchState = 1;
    }

    public static void touchReleased(int x, int y) {
        touchX = x;
        touchY = y;
        touchState = 2;
    }

    public static void touchDragged(int x, int y) {
        touchX = x;
        touchY = y;
        touchState = 3;
    }

    /**
     * Returns true for any tap with a positive x and clears TouchZone.soundOn as a side effect.
     */
    public static boolean consumeTap() {
        // touchX > 0 rules out the -999 that reset leaves behind.
        if (touchX > 0 && touchState == 2) {
            TouchZone.soundOn = false;
            return true;
        }
        return false;
    }

    /**
     * Tests the stored touch on release against a fixed area, x 0 to Game.WIDTH and y 0 to 336
     * with both edges excluded; the parameters are not read.
     */
    public static boolean inScreen(int x, int y, int w, int h) {
        if (touchX > 0 && touchX < Game.WIDTH && touchY > 0 && touchY < 336 && touchState == 2)
            return true;
        return false;
    }

    /**
     * area is x, y, width, height with all edges excluded, so area {0, -30, 40, 40} matches x 1 to
     * 39 only.
     */
    public static boolean inRect(int[] area) {
        if (touchX > area[0] && touchX < area[0] + area[2] && touchY > area[1] && touchY < area[1] + area[3] && touchState == 2)
            return true;
        return false;
    }

    /**
     * Uses Game.pointerX and pointerY instead of the touch, with no touch state check. The pointer
     * y is moved up 30 and must fall in a band 82 high below y, so pointerY 100 with y 50 gives
     * 70, inside 50 to 132.
     */
    public static boolean inPlayArea(int x, int y, int w, int h) {
        if (Game.pointerX > 0 && Game.pointerX < Game.WIDTH && Game.pointerY - 30 > y && Game.pointerY - 30 < y + 82)
            return true;
        return false;
    }

    public static boolean inPlayAreaRect(int[] area) {
        // Same 30 pixel shift as inPlayArea, but against the given rectangle.
        if (Game.pointerX > area[0] && Game.pointerX < area[0] + area[2] && Game.pointerY - 30 > area[1] && Game.pointerY - 30 < area[1] + area[3])
            return true;
        return false;
    }

    /**
     * Counts taps that land on corner button 0 or 2. Ten counts in a row toggles the
     * mode and restarts the count. Button 0 is tested first, so it wins if both match. Only a tap
     * elsewhere resets the counters; no touch leaves them unchanged.
     */
    public static void checkCornerTaps() {
        if (inButtonRect(0)) {
            leftRepeat++;
            if (leftRepeat >= 10) {
                leftRepeat = 0;
                cheatToggled = true;
                Game.cheatMode = !Game.cheatMode;
                CoverScreen.cheatUnlocked = false;
                // Button 0 also redraws the whole screen and plays sound 2. Button 2 only flips
                // the two flags together.
                Game.markAllDirty();
                Game.playSound(2, false);
            }
        } else if (inButtonRect(2)) {
            rightRepeat++;
            if (rightRepeat >= 10) {
                rightRepeat = 0;
                cheatToggled = true;
                // Button 2 keeps cheatUnlocked equal to the new mode, whereas button 0 always
                // clears it.
                if (Game.cheatMode) {
                    Game.cheatMode = false;
                    CoverScreen.cheatUnlocked = false;
                } else {
                    Game.cheatMode = true;
                    CoverScreen.cheatUnlocked = true;
                }
            }
        } else if (touchX > 0 && touchState == 2) {
            leftRepeat = 0;
            rightRepeat = 0;
        }
    }

    /**
     * The same edge-excluded test as inRect, against row index of cornerButtons, which must be 0
     * to 2.
     */
    public static boolean inButtonRect(int index) {
        if (touchX > cornerButtons[index][0] && touchX < cornerButtons[index][0] + cornerButtons[index][2] && touchY > cornerButtons[index][1] && touchY < cornerButtons[index][1] + cornerButtons[index][3] && touchState == 2)
            return true;
        return false;
    }

    public static void reset() {
        // -999 and state 0 keep every hit test false until the next touch.
        touchX = -999;
        touchY = -999;
        touchState = 0;
    }

    /**
     * Sets every element of arr to 0.
     */
    public static void clearArray(int[] arr, int value) {
        int i = 0;
        for (i = 0; i < arr.length; i++)
            arr[i] = 0;

    }

    /**
     * True while an action queued under this delay id waits; update sets pendingId back to -1 when
     * the action runs.
     */
    public static boolean isPendingId(int id) {
        if (id == pendingId)
            return true;
        return false;
    }

    /**
     * Must be set before any action 0 to 24 runs, since those call canvas or Game key handling.
     */
    public static void setCanvas(Game g) {
        canvas = g;
    }

    public Controller(Object ownerObject) {
        int i = 0;
        for (i = 0; i < 2; i++)
            layers[i] = new Vector();

        this.owner = ownerObject;
        slotFree = new boolean[18];
        for (i = 0; i < 18; i++)
            slotFree[i] = true;

        pressedButton = -1;
        this.lastAddedIndex = -1;
    }

    /**
     * Codes 0 to 13 send a full key stroke, 14 to 23 press a key and leave it held, and 24 clears
     * the keys. Most other codes pass the zone's getSelectedIndex to a setter on owner cast to the
     * class that code expects. A code that matches no branch does nothing.
     */
    private void executeAction(int layer, int id, int action) {
        int keyCode = 0;
        // 0 to 8 map to the digit key codes 49 to 57 ('1' to '9'), 9 to 48 ('0'), 10 to 35 ('#'),
        // 11 to 42 ('*'), and 12 and 13 to -6 and -7; for example action 3 sends 52.
        if (action >= 0 && action <= 13) {
            if (action == 9) {
                keyCode = 48;
            } else if (action == 0) {
                keyCode = 49;
            } else if (action == 1) {
                keyCode = 50;
            } else if (action == 2) {
                keyCode = 51;
            } else if (action == 3) {
                keyCode = 52;
            } else if (action == 4) {
                keyCode = 53;
            } else if (action == 5) {
                keyCode = 54;
            } else if (action == 6) {
                keyCode = 55;
            } else if (action == 7) {
                keyCode = 56;
            } else if (action == 8) {
                keyCode = 57;
            } else if (action == 9) {
                keyCode = 48;
            } else if (action == 10) {
                keyCode = 35;
            } else if (action == 11) {
                keyCode = 42;
            } else if (action == 12) {
                keyCode = -6;
            } else if (action == 13) {
                keyCode = -7;
            }
            // Press and release in one call, so a tap acts as a whole key stroke.
            canvas.keyPressed(keyCode);
            canvas.keyReleased(keyCode);
            return;
        }
        // Same digits as above shifted by 14, so action 17 holds key 52.
        if (action >= 14 && action <= 23) {
            if (action == 23) {
                keyCode = 48;
            } else if (action == 14) {
                keyCode = 49;
            } else if (action == 15) {
                keyCode = 50;
            } else if (action == 16) {
                keyCode = 51;
            } else if (action == 17) {
                keyCode = 52;
            } else if (action == 18) {
                keyCode = 53;
            } else if (action == 19) {
                keyCode = 54;
            } else if (action == 20) {
                keyCode = 55;
            } else if (action == 21) {
                keyCode = 56;
            } else if (action == 22) {
                keyCode = 57;
            } else if (action == 23) {
                keyCode = 48;
            }
            // Clearing first means only this key stays held until action 24 or another reset.
            Game.resetKeys();
            canvas.keyPressed(keyCode);
            return;
        }
        if (action == 24) {
            Game.resetKeys();
            return;
        }
        if (action == 25) {
            ((MainMenu) owner).setSubSelection(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 26) {
            ((MainMenu) owner).select(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 49) {
            ((CoverScreen) owner).setSubPage(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 53) {
            ((GameScreen) owner).selectHelpTab(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 27) {
            ((CoverScreen) owner).setSelection(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 28) {
            ((CoverScreen) owner).setSlot(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 52) {
            ((GameScreen) owner).selectCell(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 42) {
            ((GameScreen) owner).selectItemCell(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 43) {
            ((GameScreen) owner).setSubCursor(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 44) {
            ((GameScreen) owner).setRow(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 51) {
            ((GameScreen) owner).setSelection(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 47) {
            ((GameScreen) owner).selectCharacter(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 48) {
            ((GameScreen) owner).setScrollIndex(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 50) {
            ((GameScreen) owner).setCursor(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 46) {
            ((GameScreen) owner).moveCursorTo(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 45) {
            ((GameScreen) owner).pressSlot(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 40) {
            ((GameScreen3) owner).setFocus(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 29) {
            ((Board) owner).setTier(2);
            return;
        }
        if (action == 39) {
            ((ItemMenu) owner).setFocus(((ItemMenu) owner).firstVisible + getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 36) {
            ((ItemListMenu) owner).setFocus(((ItemListMenu) owner).firstVisible + getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 32) {
            ((Board) owner).setTarget(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 33) {
            Board.printBanner();
            return;
        }
        if (action == 30) {
            ((Board) owner).setTargetIndex(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 31) {
            Board.printBanner();
            return;
        }
        // Paging by 4 happens only on a release. A move out of range is undone, so the position stays
        // in range. clearAll drops every zone so the owner can register fresh ones, and
        // pressedButton records which arrow was hit.
        if (action == 38) {
            if (touchState == 2) {
                ((ItemMenu) owner).firstVisible -= 4;
                if (((ItemMenu) owner).firstVisible < 0)
                    ((ItemMenu) owner).firstVisible += 4;
                ((ItemMenu) owner).controller.clearAll();
            }
            pressedButton = 0;
            return;
        }
        if (action == 37) {
            if (touchState == 2) {
                ((ItemMenu) owner).firstVisible += 4;
                // With itemTotal 10 and firstVisible 8, +4 gives 12, which is 10 or more, so it
                // goes back to 8.
                if (((ItemMenu) owner).firstVisible >= ((ItemMenu) owner).itemTotal)
                    ((ItemMenu) owner).firstVisible -= 4;
                ((ItemMenu) owner).controller.clearAll();
            }
            pressedButton = 1;
            return;
        }
        if (action == 35) {
            if (touchState == 2) {
                ((ItemListMenu) owner).firstVisible -= 4;
                if (((ItemListMenu) owner).firstVisible < 0)
                    ((ItemListMenu) owner).firstVisible += 4;
                ((ItemListMenu) owner).controller.clearAll();
            }
            pressedButton = 0;
            return;
        }
        if (action == 34) {
            if (touchState == 2) {
                ((ItemListMenu) owner).firstVisible += 4;
                // The same bound as action 37, checked against ItemListMenu.total.
                if (((ItemListMenu) owner).firstVisible >= ((ItemListMenu) owner).total)
                    ((ItemListMenu) owner).firstVisible -= 4;
                ((ItemListMenu) owner).controller.clearAll();
            }
            pressedButton = 1;
            return;
        }
        if (action == 41) {
            ((GameMap) owner).pan();
            return;
        }
        if (action == 55) {
            ((CardScreen) owner).cursor = getButton(layer, id).getSelectedIndex();
            return;
        }
        if (action == 54) {
            CardScreen cardScreen = (CardScreen) owner;
            getButton(layer, id);
            cardScreen.pressSelectKey();
            return;
        }
        if (action == 56) {
            ((TradeScreen) owner).setMenuIndex(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 57) {
            ((TradeScreen) owner).setRowIndex(getButton(layer, id).getSelectedIndex());
            return;
        }
        int selected = 0;
        if (action == 58) {
            ((TradeScreen) owner).setSlot(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 69) {
            BattleScreen.setSelectedIndex(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 59) {
            ((TradeScreen) owner).setFilter(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 60) {
            ((GameFlow) owner).setSelection(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 61) {
            ((ResultScreen) owner).setSelection(getButton(layer, id).getSelectedIndex());
            return;
        }
        if (action == 62) {
            selected = getButton(layer, id).getSelectedIndex();
            // Only a change of tab rebuilds: the screen's zones are dropped, the quests are
            // filtered for the new tab, and selection and scroll go back to 0.
            if (((ResultScreen) owner).tabIndex != selected) {
                ((ResultScreen) owner).tabIndex = selected;
                ((ResultScreen) owner).controller.clearAll();
                ((ResultScreen) owner).filterQuests(((ResultScreen) owner).tabIndex);
                ((ResultScreen) owner).setSelection(0);
                ((ResultScreen) owner).scrollOffset = 0;
            }
            return;
        }
        if (action == 63) {
            selected = getButton(layer, id).getSelectedIndex();
            ((ResultScreen) owner).subSelection = selected;
            ResultScreen screen = ((ResultScreen) owner);
            // The cursor moves down 29 pixels per row, so subSelection 2 puts it 58 below the
            // layout point.
            screen.cursor.setPos(screen.layout.getX(68, 15),
                    ((ResultScreen) owner).layout.getY(68, 15) + 29 * ((ResultScreen) owner).subSelection);
            return;
        }
        // 64-68 store 0-4 in pressedButton, which isButtonActive compares against.
        if (action == 64) {
            pressedButton = 0;
            return;
        }
        if (action == 65) {
            pressedButton = 1;
            return;
        }
        if (action == 66) {
            pressedButton = 2;
            return;
        }
        if (action == 67) {
            pressedButton = 3;
            return;
        }
        if (action == 68) {
            pressedButton = 4;
            return;
        }
    }

    /**
     * Reads layer 1 whatever layer is passed, and tests Game.pressX and pressY rather than the
     * touch. True only when that zone holds the press point and pressedButton equals button.
     */
    public final boolean isButtonActive(int layer, int id, int button) {
        if (id >= layers[1].size() || id < 0)
            return false;
        if (((TouchZone) layers[1].elementAt(id)).contains(Game.pressX, Game.pressY)) {
            if (pressedButton == button)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Like isButtonActive without the pressedButton check.
     */
    public final boolean isButtonHit(int layer, int id) {
        if (id >= layers[1].size() || id < 0)
            return false;
        if (((TouchZone) layers[1].elementAt(id)).contains(Game.pressX, Game.pressY))
            return true;
        return false;
    }

    /**
     * Returns null for layer 2 or more, or for id at or past the end of the layer.
     */
    public final TouchZone getButton(int layer, int id) {
        if (layer >= 2)
            return null;
        if (id >= layers[layer].size())
            return null;
        return (TouchZone) layers[layer].elementAt(id);
    }

    public final void removeButton(int layer, int id) {
        // packIds put the slot in bits 16 and up, so the shift and mask give it back: group 5 <<
        // 16 yields slot 5.
        int packed = getButton(layer, id).group;
        int slot = (packed >> 16) & 255;
        slotFree[slot] = true;
        // Every later zone in this layer moves down one index, so stored ids above this one become
        // stale.
        layers[layer].removeElementAt(id);
        if (lastAddedIndex >= 0)
            --lastAddedIndex;
    }

    /**
     * Called once per frame. It runs at most one action per call, either the queued one when its
     * countdown ends or the first zone hit in the scan.
     */
    public final void update() {
        // While Game.interruptPending is positive, touch input is dropped and any queued action is
        // cancelled.
        if (Game.interruptPending > 0) {
            reset();
            pendingActionFrames = 0;
        }
        // A queued action fires after its countdown, on the zone and controller that queued it. No
        // zone is polled while waiting, so only one action is ever queued.
        if (pendingActionFrames > 0) {
            --pendingActionFrames;
            if (pendingActionFrames == 0) {
                pendingId = -1;
                Game.pressX = -999;
                Game.pressY = -999;
                TouchZone.soundOn = false;
                pendingOwner.executeAction(pendingLayer, pendingZone, pendingAction);
            }
            return;
        }
        // Scanning backwards keeps the loop right after removeButton shifts later zones down.
        for (int layer = 1; layer >= 0; --layer) {
            for (int i = layers[layer].size() - 1; i >= 0; --i) {
                int group = getButton(layer, i).group;
                // The low byte is the owner type: 0 asks GameObject.isFinished, 2
                // BaseScreen.isDirty and 1 NumberUtil.isDirty, and any other value keeps the zone.
                int ownerType = group & 255;
                if (ownerType == 333)
                    ownerType = -1;
                boolean done = ownerType == 0 ? ((GameObject) owner).isFinished() :
                        ownerType == 2 ? ((BaseScreen) owner).isDirty() :
                        ownerType == 1 ? ((NumberUtil) owner).isDirty() : false;
                if (done) {
                    removeButton(layer, i);
                } else {
                    // actionAt gives -1 when this zone has no action for the current touch.
                    int action = getButton(layer, i).actionAt(touchX, touchY, touchState);
                    if (action != -1) {
                        int packed = getButton(layer, i).regionId;
                        int state = touchState;
                        int delayedId = -1;
                        // The low 2 bits of regionId name a touch state and the bits above hold a
                        // delay id. When the state matches, the action is delayed under that id:
                        // 13 is 3 << 2 | 1, so a press queues under id 3.
                        if (state >= 0 && state <= 3 && (packed & 3) == touchState)
                            delayedId = packed >> 2;
                        if (delayedId == -1) {
                            executeAction(layer, i, action);
                            return;
                        }
                        pendingId = delayedId;
                        // While this counts down, update returns early and polls no zone, so a
                        // second action cannot be queued.
                        pendingActionFrames = 40;
                        pendingLayer = layer;
                        pendingOwner = this;
                        pendingZone = i;
                        pendingAction = action;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Always draws 22 high and 3 pixels up, whatever h is: a border colour fills a rectangle 2
     * pixels larger on each side, then the inside is filled with one of two colours chosen by
     * active.
     */
    public static void drawButtonFrame(Graphics g, int x, int y, int w, int h, boolean active) {
        y -= 3;
        h = 22;
        g.setColor(16515364);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        if (active)
            g.setColor(16352338);
        else
            g.setColor(15592405);
        g.fillRect(x, y, w, h);
    }

    /**
     * The same frame as drawButtonFrame, but filled with fillColor.
     */
    public static void drawColorButtonFrame(Graphics g, int x, int y, int w, int h, int n, int fillColor, int n2, boolean b) {
        y -= 3;
        h = 22;
        g.setColor(16515364);
        g.fillRect(x - 2, y - 2, w + 4, h + 4);
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
    }

    /**
     * Puts a in bits 16 and up and b in the low bits, with -1 stored as 333. packIds(17, 2) gives
     * 17 * 65536 + 2 = 1114114.
     */
    private static int packIds(int a, int b) {
        int hi = a;
        int lo = b;
        if (hi == -1)
            hi = 333;
        if (lo == -1)
            lo = 333;
        return hi << 16 | lo;
    }

    /**
     * Passes shape 0 and delay 0, 0, so the shape argument is not used.
     */
    public final int addButton(int layer, int x, int y, int width, int height, int shape, int slot,
                               int ownerType, int pressAction, int releaseAction, int dragAction) {
        return addButtonFull(layer, x, y, width, height, 0, slot, ownerType, pressAction, releaseAction, dragAction, 0, 0);
    }

    public final int addButtonFull(int layer, int x, int y, int width, int height, int shape, int slot,
                                   int ownerType, int pressAction, int releaseAction, int dragAction, int delayId, int delayState) {
        // slot must be 0 to 17. A slot in use, or a layer of 2 or more, adds nothing and returns
        // -1.
        if (!slotFree[slot])
            return -1;
        if (layer >= 2)
            return -1;
        slotFree[slot] = false;
        System.out.println(" Touch : Create a button ---- layer:" + layer + "--id:" + layers[layer].size());
        int packedGroup = packIds(slot, ownerType);
        int packedExtra = TouchZone.packState(delayId, delayState);
        TouchZone zone = new TouchZone(0, x, y, width, height, shape, packedGroup, pressAction, releaseAction, dragAction, packedExtra);
        layers[layer].addElement(zone);
        // The returned index stays valid only until a zone below it in the same layer is removed.
        this.lastAddedIndex = layers[layer].size() - 1;
        return layers[layer].size() - 1;
    }

    /**
     * Builds a type 1 zone with no rectangle; its hit areas come from children added with fillRow.
     */
    public final int addImageButton(int layer, int slot, int ownerType, int pressAction, int releaseAction, int dragAction, int delayId, int delayState) {
        if (!slotFree[slot])
            return -1;
        if (layer >= 2)
            return -1;
        slotFree[slot] = false;
        int packedGroup = packIds(slot, ownerType);
        int packedExtra = TouchZone.packState(delayId, delayState);
        TouchZone zone = new TouchZone(1, packedGroup, pressAction, releaseAction, dragAction, packedExtra);
        layers[layer].addElement(zone);
        return layers[layer].size() - 1;
    }

    /**
     * Adds a child rectangle with every action -1 to zone id of layer 1.
     */
    public final int addLayerButton(int layer, int id, int x, int y, int width, int height, int shape) {
        return addChildZone(1, id, x, y, width, height, 0, -1, -1, -1, -1, -1);
    }

    public final int addIconButton(int layer, int slot, int ownerType, int pressAction, int releaseAction, int dragAction) {
        return addImageButton(1, slot, ownerType, pressAction, releaseAction, dragAction, 0, 0);
    }

    /**
     * Appends count children, each moved by xGap and yGap from the last, and returns the index of
     * the first new one. With 3 children already there, count 2, y 10 and yGap 29, children go at
     * y 10 and 39 and the result is 3.
     */
    public final int fillRow(int layer, int id, int count, int x, int y, int width,
                             int height, int shape, int xGap, int yGap) {
        // Children are always appended to a button of layer 1
        TouchZone btn = getButton(1, id);
        int packed = packIds(-1, -1);
        int childCount = btn.children.size();
        int currX = x;
        int currY = y;
        for (int n = 0; n < count; ++n) {
            btn.addChild(currX, currY, width, height, 0, packed, -1, -1, -1);
            currX += xGap;
            currY += yGap;
        }
        return childCount;
    }

    /**
     * The child keeps only releaseAction; its group is packIds(-1, -1) and its press and drag
     * actions are -1.
     */
    public final int addChildZone(int layer, int id, int x, int y, int width, int height,
                                  int shape, int slot, int ownerType, int pressAction, int releaseAction, int dragAction) {
        if (layer >= 2)
            return -1;
        TouchZone btn = getButton(layer, id);
        return btn.addChild(x, y, width, height, shape, packIds(-1, -1), -1, releaseAction, -1);
    }

    /**
     * A layer 0 zone 238 by 398 at (1, -29) with release action 4. It uses slot 17 like
     * addOkButton and addPanelButton, so only one of them can be registered at a time.
     */
    public final int addBackButton() {
        return addButton(0, 1, -29, 238, 398, 0, 17, 0, -1, 4, -1);
    }

    public final int addOkButton() {
        return addButton(0, 1, -29, 238, 398, 0, 17, 2, -1, 4, -1);
    }

    public final int addCancelButton() {
        // The same zone as addBackButton, but with slot 14 and owner type 1.
        return addButton(0, 1, -29, 238, 398, 0, 14, 1, -1, 4, -1);
    }

    public final int addLabel(int layer, int x, int y, int width, int height, int tag, int style) {
        // Claims slot 15 on layer 1 with press and drag action 60 and release action 4, then adds
        // two children 29 pixels apart vertically.
        int parentId = addImageButton(1, 15, 0, 60, 4, 60, 0, 0);
        if (parentId != -1)
            fillRow(1, parentId, 2, x, y, width, height, 0, 0, 29);
        return parentId;
    }

    public final int addSmallLabel(int layer, int x, int y, int width, int height, int xGap, int action) {
        // Five children 20 high in a row at y 0, spaced xGap apart, with release action 4.
        return addPanelButton(5, x, 0, width, 20, xGap, action, 4);
    }

    public final int addPanelButton(int count, int x, int y, int width,
                                    int height, int xGap, int action, int releaseAction) {
        // Uses slot 17, so it returns -1 while a back or OK button is registered.
        int parentId = addImageButton(1, 17, 0, action, releaseAction, action, 0, 0);
        if (parentId != -1)
            fillRow(1, parentId, count, x, y, width, height, 0, xGap, 0);
        return parentId;
    }

    /**
     * Removes index 0 until each layer is empty, layer 1 first, so every slot is freed; then it
     * clears the press point and the static touch flags.
     */
    public final void clearAll() {
        for (int i = 1; i >= 0; --i)
            for (; layers[i].size() > 0; removeButton(i, 0))
                ;
        Game.pressX = -999;
        Game.pressY = -999;
        TouchZone.leftKeyTouched = false;
        TouchZone.rightKeyTouched = false;
        TouchZone.soundOn = false;
    }
}
