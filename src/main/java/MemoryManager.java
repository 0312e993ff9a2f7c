/**
 * Runs the player character on the field map each frame. It reads pointer and key input and moves
 * the player sprite with tile collision and corner sliding. It also plays scripted area moves that
 * interpolate position over ticks, and shows an interaction icon for chests, catch targets,
 * creatures, restore points and fixed zones. update is the per-frame entry point: collideMove
 * resolves steps against GameMap.moveCheck, placeSprite keeps the cursor and sprite in step, and
 * screens or events go to the owner as onPointer codes. State carried between frames includes
 * pendingAction for delayed screens and the teleport fade, pendingMove for scripted moves, and
 * moveOrigin, which is both a start point and an out-parameter of GameMap lookups. setMode gates
 * everything: in modes 1 to 3, update returns at once and the player sprites leave the render
 * list.
 */
public final class MemoryManager extends GameObject {

    /**
     * Animation indices in the icon layout used by overlaySprite. update shows 26 for a
     * findChestAt hit and 25 for a catch target. It shows 24 for a creature, a restore point or an
     * interaction zone.
     */
    private static final int RIGHT_MENU_BASE_ITEM           = 24;
    private static final int RIGHT_MENU_NPC                 = 25;
    private static final int RIGHT_MENU_MAP_ICON            = 26;

    /**
     * Random battles are rolled only once encounterSteps reaches 50, and then only on counts that
     * are a multiple of the interval. The interval is 10 normally and 20 while an effect step
     * counter was nonzero before this step. Example: at count 60 with interval 10,
     * BattleScreen.chance receives 6.
     */
    private static final int STEP_BEFORE_INIT_ENCOUNT       = 50;
    private static final int NORMAL_ENCOUNT_STEP            = 10;
    private static final int ONE_SHOT_ENCOUNT_STEP          = 20;

    /**
     * Tile size in world pixels. The halves locate a cell centre when sliding around a blocked
     * tile. Example: posX 50 lies in cell 2, whose centre is 2 * 24 + 12 = 60.
     */
    private static final int SRC_WIDTH          = 24;
    private static final int SRC_HALF_WIDTH     = SRC_WIDTH / 2;
    private static final int SRC_HEIGHT         = 24;
    private static final int SRC_HALF_HEIGHT    = SRC_HEIGHT / 2;

    // scripted move types kept in pendingMove[0]
    private static final int FOOT_UP = 5;
    private static final int FOOT_DOWN = 6;
    private static final int FOOT_RIGHT = 7;
    private static final int FOOT_LEFT = 9;
    /**
     * Unlike the other move types, this one does not end when moveTicks reaches moveDuration. It
     * ends when the swapped-in sprite's animation finishes.
     */
    private static final int FACE_TO_SCREEN = 8;

    // facing directions
    private static final int FACE_UP = 1;
    private static final int FACE_DOWN = 2;
    private static final int FACE_LEFT = 4;
    private static final int FACE_RIGHT = 8;

    // sprite draw flags
    private static final int FLIP_HORIZONTAL = 1;
    /**
     * Hidden sprites stay in the render list but are not drawn. altSprite and overlaySprite start
     * hidden and are revealed by clearing this flag.
     */
    private static final int INVISIBLE = 32768;

    /**
     * MOVE_MAX is the vertical extent of a FOOT_UP move. MOVE_SPEED is the pixel step that update
     * hands to collideMove, which may take 2 steps (4 pixels) at first and 4 steps (8 pixels)
     * after 4 ticks of walking.
     */
    private static final int MOVE_MAX = 48;
    private static final int MOVE_SPEED = 2;

    /**
     * Counts frames on which the player actually moved, not tiles. It is cleared by resetStepCount
     * and when a random battle starts.
     */
    private int encounterSteps;
    /**
     * Set only through setMode. Modes 1 to 3 stop update and onStop drawing, and mode 4 blocks
     * steering while interactions still run.
     */
    private int mode;
    /**
     * Values 1 to 3 request a screen once the dialog and fade are over. Values 4 and 5 are the two
     * stages of a teleport: waiting for the fade-out, then waiting for the fade-in.
     */
    private int pendingAction;
    private Layout playerLayout;
    private Sprite playerSprite;
    private Layout altLayout;
    private Sprite altSprite;
    private Sprite overlaySprite;
    /**
     * position is scratch space. update refills it from the sprite at the start and end of each
     * frame, and onStop converts it to screen coordinates in place. moveOrigin holds the start of
     * a scripted move and the teleport target, and it is also the out-array for findAreaEvent,
     * findCatchTarget, findDoorTarget, findTeleportTarget and openEvent.
     */
    private int[] position = new int[2];
    private int[] moveOrigin = new int[2];

    /**
     * Slot 0 is the scripted move type, with 0 meaning none. Slot 1 is its parameter. For FOOT_UP
     * and FOOT_DOWN, any nonzero value mirrors the path. For FOOT_RIGHT and FOOT_LEFT, bit 0x80
     * picks the direction and the low seven bits give a length.
     */
    private int[] pendingMove = new int[2];
    /**
     * Ticks of the running scripted move. While walking freely, it counts consecutive moving
     * frames, which selects faster steps and animations after 4. updateFacingFrame resets it.
     */
    private int moveTicks;
    /**
     * Divisor of the scripted move interpolation, so it must be nonzero whenever pendingMove[0]
     * names a timed move.
     */
    private int moveDuration;
    /**
     * Animation started with the move. For FOOT_UP it also chooses the path: 9 moves up, anything
     * else moves down.
     */
    private int moveAnim;
    private int facing;
    public static int playerHeight;

    /**
     * Remembered last steering step and a flag set when collideMove or a slide nudged the player
     * sideways. While the pointer rests inside menuRect, update replays that step once from these
     * fields instead of steering by the pointer.
     */
    private boolean hasCorrection;
    private int offsetX;
    private int offsetY;
    private boolean wasMoving;
    /**
     * True when an interaction icon was offered in the previous frame with input. A touch inside
     * menuRect then does not steer the player.
     */
    private boolean inMenu;
    
    /**
     * Also cleared on frames with input while no action is pending, because setSoftKeys runs only
     * when this is set.
     */
    private boolean menuPending; //set true after an action is started; flushes softkeys once input is allowed again
    /**
     * World-pixel rectangles of the interaction zones. The menuRect setup treats index 2 minus
     * index 0 as the width and index 3 minus index 1 as the height.
     */
    private final int[] rightZone = { 384, 312, 408, 336 };
    private final int[] upZone = { 96, 456, 120, 504 };
    private final int[] downZone = { 24, 312, 120, 336 };
    /**
     * Screen rectangle (x, y, width, height) that a tap must hit to start the offered interaction.
     * It is zeroed when nothing is offered.
     */
    public static int[] menuRect = new int[4];

    /**
     * While true, every collision probe in collideMove reads as free.
     */
    static boolean cheatActive = false;
    /**
     * Sequence of keysPressed values that update matches one entry per frame to switch cheatActive
     * on or off.
     */
    private int[] cheatCode = { 128, 128, 8, 64, 2 };
    private int cheatIndex = 0;

    /**
     * Images are released right after loading each layout, and setMode(1) loads them again later.
     * moveToTile needs playerSprite to exist because placeSprite writes the spawn point into it.
     */
    MemoryManager() {
        byte[] playerPack = Game.gameData.getPlayerData();
        playerLayout = new Layout();
        playerLayout.load(playerPack, 0, true);
        playerLayout.releaseImages();
        playerSprite = new Sprite(playerLayout, 0, 0);
        // Spawn key 0 sets the start position, the camera and the cursor together.
        moveToTile(0);
        facing = FACE_DOWN;
        playerSprite.setAnimChecked(0);
        // playerHeight is static. It is the height of the first frame of animation 0, and update
        // uses it for the pointer reference point.
        playerHeight = playerSprite.animSet.getHeight(0);
        Game.gameData.addSprite(playerSprite);

        byte[] tvcPack = BattleScreen.loadResource("/TVC");
        // altSprite is the body swapped in for FACE_TO_SCREEN. It goes into the render list
        // hidden, so swapping only changes flags.
        byte[] altPack = BattleScreen.readRecord(tvcPack, 3); 
        altLayout = new Layout();
        altLayout.load(altPack, 0, true);
        altLayout.releaseImages();
        altSprite = new Sprite(altLayout, 0, 0);
        altSprite.addDrawFlags(INVISIBLE);
        Game.gameData.addSprite(altSprite);

        // overlaySprite is never given to addSprite. onStop paints it directly.
        overlaySprite = new Sprite(Game.gameData.getIconLayout(), 0, 0);
        overlaySprite.addDrawFlags(INVISIBLE);
    }

    public final void release() {
    }

    public final void onStart() {
    }

    /**
     * overlaySprite is never added to the render list, so it is painted here directly, in modes other
     * than 1 to 3. toScreen converts position in place; update re-reads it from the sprite before
     * using it.
     */
    public final void onStop() {
        if (mode != 1 && mode != 2 && mode != 3) {
            GameFlow.mapView.toScreen(position);
            overlaySprite.paintAt(Game.graphics, position[0], position[1]);
        }
    }

    /**
     * Chooses the standing animation for the current facing. Animation 1 serves both sides, drawn
     * unflipped for left and flipped for right, with 0 for down and 2 for up. Resetting moveTicks
     * makes the next walk start again at normal speed. A facing value outside the four constants
     * leaves the animation unchanged.
     */
    public final void updateFacingFrame() {
        moveTicks = 0;
        if (facing == FACE_RIGHT) {
            playerSprite.setAnimChecked(1);
            playerSprite.addDrawFlags(FLIP_HORIZONTAL);
        } else if (facing == FACE_LEFT) {
            playerSprite.setAnimChecked(1);
            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
        } else if (facing == FACE_DOWN) {
            playerSprite.setAnimChecked(0);
            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
        } else if (facing == FACE_UP) {
            playerSprite.setAnimChecked(2);
            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
        }
    }

    /**
     * Per-frame order: gate input, run delayed screen and teleport steps, advance a scripted move,
     * steer and collide, start area moves or walking animation, look for interactions, doors,
     * teleports, triggers and encounters, check the cheat sequence, then mark old and new sprite
     * bounds dirty for redraw.
     */
    public final void update() {
        // Hidden at the start of every frame. It is shown again only if the input block finds
        // something to offer, so it stays hidden while input is blocked.
        overlaySprite.addDrawFlags(INVISIBLE);
        // Returning here skips movement, the cheat check and the dirty-region marking for this
        // frame.
        if (mode == 1 || mode == 2 || mode == 3) {
            return;
        }
        
        // Input waits while a dialog is active or a fade is running. Both the delayed screens and
        // the steering block depend on it.
        boolean allowInput = (!Game.dialog.hasActivity() && !Game.gameData.isFading());

        // an action was started in an earlier frame: restore the soft keys once input is allowed again
        if (menuPending && allowInput) {
            ((GameFlow) owner).setSoftKeys();
            menuPending = false;
        }

        // open the screen requested by a zone action in an earlier frame
        if (allowInput && pendingAction > 0 && pendingAction < 4) {
            // Action 1 gives onPointer(11, 0), 2 gives onPointer(11, 1), and 3 gives onPointer(5,
            // 0).
            switch (pendingAction) {
            case 1:
                owner.onPointer(11, 0);
                break;
            case 2:
                owner.onPointer(11, 1);
                break;
            case 3:
                owner.onPointer(5, 0);
                break;
            }
            
            pendingAction = 0;
            // The owner has just been told to open a screen, so steering and interactions are
            // skipped for the rest of this frame.
            allowInput = false; 
        }

        // 4: wait until the map is no longer busy, then restore the player; 5: wait once more and finish
        if ((pendingAction == 4 || pendingAction == 5) && !Game.gameData.isFading()) {
            if (pendingAction == 4) {
                updateFacingFrame();
                pendingAction = 5;
                // Fades back in after the fade out started when the switch was found.
                Game.gameData.startFade(2, false);
                // placeSprite clamps, sets the cursor and moves the sprite to the point handed to
                // findTeleportTarget when the teleport began. The camera is not set here.
                placeSprite(moveOrigin);
            } else {
                // Stage 5 only waits for the fade-in to end before clearing the action.
                pendingAction = 0;
            }
        }

        // posX and posY are the frame's start point. The slide logic measures against them, and
        // they are restored if nothing works.
        fetchPosition(position);
        int posX = position[0];
        int posY = position[1];

        boolean isMoved = false;
        boolean justEnded = false;

        // Each scripted move computes origin + distance * moveTicks * sign / moveDuration. The
        // integer division makes the position land exactly on the full distance when moveTicks
        // equals moveDuration.
        if (pendingMove[0] != 0) {
            moveTicks++;
            switch (pendingMove[0]) {
            case FOOT_UP:
                if (moveAnim == 9) {
                    int slant = pendingMove[1] != 0 ? -1 : 1;
                    // The animation chosen when the warp started also chooses the path. Animation
                    // 9 goes 48 pixels up and 48 sideways; any other animation goes 48 down and 40
                    // sideways. Example: with moveDuration 24, tick 12 has moved 24 pixels up.
                    position[0] = moveOrigin[0] - (MOVE_MAX * moveTicks * slant / moveDuration);
                    position[1] = moveOrigin[1] - (MOVE_MAX * moveTicks / moveDuration);
                } else {
                    int slant = pendingMove[1] != 0 ? -1 : 1;
                    position[0] = moveOrigin[0] + (40 * moveTicks * slant / moveDuration);
                    position[1] = moveOrigin[1] + (MOVE_MAX * moveTicks / moveDuration);
                }
                break;
            // Only x changes, by 120 pixels, leftward when the parameter is nonzero. Example:
            // moveDuration 30 at tick 15 is 60 pixels along. position[1] keeps the fetched y.
            case FOOT_DOWN:
                {
                    int slant = pendingMove[1] != 0 ? -1 : 1;
                    position[0] = moveOrigin[0] + (120 * moveTicks * slant / moveDuration) + 0;
                }
                break;
            // Moves x only, by one tile per unit of the low seven bits plus one, leftward when bit
            // 0x80 is set. Example: parameter 0x82 gives num 3, which is 72 pixels to the left.
            case FOOT_RIGHT:
                {
                    int slant = (pendingMove[1] & 0x80) != 0 ? -1 : 1;
                    int num = (pendingMove[1] & 0x7F) + 1;
                    position[0] = moveOrigin[0] + (SRC_WIDTH * num * moveTicks * slant / moveDuration) + 0;
                }
                break;
            // Moves y only, downward when bit 0x80 is set and upward otherwise. Only this case
            // writes the sprite position every tick; the other types set the sprite when the move
            // ends.
            case FOOT_LEFT:
                {
                    int slant = (pendingMove[1] & 0x80) != 0 ? 1 : -1;
                    int num = (pendingMove[1] & 0x7F) + 1;
                    position[0] = moveOrigin[0];
                    position[1] = moveOrigin[1] + (SRC_WIDTH * num * moveTicks * slant / moveDuration);
                    playerSprite.setPosFrom(position);
                } 
                break;
            }

            // The interpolated point is clamped by GameMap before it can become the final
            // position.
            GameMap.instance.clampPosition(position);

            // At the end, the camera and sprite take the final point. posX and posY are refreshed
            // so the steering block below starts from it.
            if (pendingMove[0] != FACE_TO_SCREEN && moveTicks >= moveDuration) {
                GameMap.instance.setCamera(position);
                playerSprite.setPosFrom(position);
                posX = position[0];
                posY = position[1];

                // Final facing per type: FOOT_UP depends on moveAnim and the mirror flag, and
                // FOOT_LEFT faces down or up according to bit 0x80.
                switch (pendingMove[0]) {
                case FOOT_UP:
                    if (moveAnim == 9) {
                        facing = pendingMove[1] != 0 ? FACE_RIGHT : FACE_LEFT;
                    } else {
                        facing = pendingMove[1] != 0 ? FACE_LEFT : FACE_RIGHT;
                    }
                    break;
                case FOOT_DOWN:
                    facing = pendingMove[1] != 0 ? FACE_LEFT : FACE_RIGHT;
                    break;
                case FOOT_RIGHT:
                    facing = (pendingMove[1] & 0x80) != 0 ? FACE_LEFT : FACE_RIGHT;
                    break;
                case FOOT_LEFT:
                    facing = (pendingMove[1] & 0x80) != 0 ? FACE_DOWN : FACE_UP;
                    break;
                }

                pendingMove[0] = 0;
                moveTicks = 0;
                // justEnded stops the steering block from also walking in the frame the move
                // finished.
                justEnded = true;
                ((GameFlow) owner).setSoftKeys();
            }

            // A catch interaction swapped altSprite into playerSprite. This swaps them back once
            // its animation finishes, so playerSprite again names the player layout's sprite.
            if (pendingMove[0] == FACE_TO_SCREEN && playerSprite.isAnimFinished()) {
                Sprite tmp = playerSprite;
                playerSprite = altSprite;
                altSprite = tmp;
                playerSprite.removeDrawFlags(INVISIBLE);
                altSprite.addDrawFlags(INVISIBLE);
                pendingMove[0] = 0;
                moveTicks = 0;
                justEnded = true;
                ((GameFlow) owner).setSoftKeys();
            }
        }

        // break inputBlock leaves only this block. The cheat check and redraw marking below still
        // run.
        inputBlock:
        if (allowInput && pendingMove[0] == 0) {
            int diffX = 0;
            int diffY = 0;
            boolean canStep = false;
            // This is collideMove's reach in steps of diffX or diffY: 2 steps of 2 pixels for the
            // first 4 walking ticks, then 4 steps.
            int maxStep = moveTicks > 4 ? MOVE_SPEED * 2 : MOVE_SPEED;
            int playerScreenX = playerSprite.posX - GameMap.instance.getCameraX();
            // playerHeight / 2 shifts the vertical reference by half the frame height measured in
            // the constructor.
            int playerScreenY = playerSprite.posY - GameMap.instance.getCameraY() + playerHeight / 2;

            // In mode 4 no direction is read, so the player can only stand.
            if (mode != 4) {
                canStep = true;
                // A tap on the icon must not also steer. If a correction is pending, its
                // remembered step is replayed once and then cleared.
                if (inMenu && Controller.inPlayAreaRect(menuRect)) {
                    if (hasCorrection) {
                        isMoved = wasMoving;
                        diffX = offsetX;
                        diffY = offsetY;
                        hasCorrection = false;
                    }
                    canStep = false;
                }

                // Pointer steering needs a coordinate above 0 and no soft key touched; keys work
                // regardless. The horizontal pair is checked before the vertical pair, so both can
                // combine into a diagonal and the vertical one sets facing. Example: a pointer 30
                // pixels right of and above the player gives diffX 2, diffY -2, facing up.
                if ((!TouchZone.softKeyTouched && canStep && Game.pointerX > 0 && Game.pointerX > playerScreenX + 10) || (Game.keysHeld & 0x2248) != 0) {
                    isMoved = true;
                    facing = FACE_RIGHT;
                    diffX = MOVE_SPEED;
                    wasMoving = true;
                    offsetX = MOVE_SPEED;
                    offsetY = diffY;
                } else if ((!TouchZone.softKeyTouched && canStep && Game.pointerX > 0 && Game.pointerX < playerScreenX - 10) || (Game.keysHeld & 0x1092) != 0) {
                    isMoved = true;
                    facing = FACE_LEFT;
                    diffX = -MOVE_SPEED;
                    wasMoving = true;
                    offsetX = -MOVE_SPEED;
                    offsetY = diffY;
                }

                if ((!TouchZone.softKeyTouched && canStep && Game.pointerY > 0 && Game.pointerY > playerScreenY + 10) || (Game.keysHeld & 0xB80) != 0) {
                    isMoved = true;
                    facing = FACE_DOWN;
                    diffY = MOVE_SPEED;
                    wasMoving = true;
                    offsetX = diffX;
                    offsetY = MOVE_SPEED;
                } else if ((!TouchZone.softKeyTouched && canStep && Game.pointerY > 0 && Game.pointerY < playerScreenY - 10) || (Game.keysHeld & 0x40E) != 0) {
                    isMoved = true;
                    facing = FACE_UP;
                    diffY = -MOVE_SPEED;
                    wasMoving = true;
                    offsetX = diffX;
                    offsetY = -MOVE_SPEED;
                }
            }

            // isMoved is cleared but facing and the offsets set above are kept.
            if (justEnded) {
                isMoved = false;
            }

            if (isMoved) {
                // On success the camera follows, placeSprite clamps and sets the cursor, and
                // movedFlag tells the map view that the player moved.
                if (collideMove(maxStep, diffX, diffY, posX, posY, position)) {
                    GameMap.instance.setCamera(position);
                    placeSprite(position);
                    GameFlow.mapView.movedFlag = 1;
                } else {
                    // blocked: try to slide around the corner of the blocking tile
                    int cellCentreX = (posX / SRC_WIDTH) * SRC_WIDTH + SRC_HALF_WIDTH;
                    int cellCentreY = (posY / SRC_HEIGHT) * SRC_HEIGHT + SRC_HALF_HEIGHT;
                    int collX = cellCentreX + diffX*SRC_WIDTH/2;
                    int collY = cellCentreY + diffY*SRC_HEIGHT/2;
                    // tile_ values are the four cells around the target cell. contact_ values test
                    // the corners of a 16-pixel box around the player at ±8 on each side.
                    int tile_up         = GameMap.instance.moveCheck(collX, collY - SRC_HEIGHT);
                    int tile_left  = GameMap.instance.moveCheck(collX - SRC_WIDTH, collY);
                    int tile_down       = GameMap.instance.moveCheck(collX, collY + SRC_HEIGHT);
                    int tile_right = GameMap.instance.moveCheck(collX + SRC_WIDTH, collY);
                    int contact_up = GameMap.instance.moveCheck(posX - 8, posY - 8) | GameMap.instance.moveCheck(posX + 8, posY - 8);
                    int contact_left = GameMap.instance.moveCheck(posX - 8, posY - 8) | GameMap.instance.moveCheck(posX - 8, posY + 8);
                    int contact_down = GameMap.instance.moveCheck(posX - 8, posY + 8) | GameMap.instance.moveCheck(posX + 8, posY + 8);
                    int contact_right = GameMap.instance.moveCheck(posX + 8, posY - 8) | GameMap.instance.moveCheck(posX + 8, posY + 8);
                    boolean slid = false;
                    // A straight vertical step slides only when the cells above and below the
                    // target are open. It tries 2 pixels left first, then right, and each needs
                    // that side's cell and the player's edge to be clear.
                    if (diffY != 0 && diffX == 0) {
                        // up-down
                        if ((tile_up | tile_down) == 0) {
                            if (tile_left == 0 && contact_left == 0) {
                                position[0] = posX - 2;
                                position[1] = posY;
                                slid = true;
                            } else if (tile_right == 0 && contact_right == 0) {
                                position[0] = posX + 2;
                                position[1] = posY;
                                slid = true;
                            }
                        }
                    } else if (diffY == 0 && diffX != 0) {
                        // left-right
                        if ((tile_left | tile_right) == 0) { 
                            if (tile_down == 0 && contact_down == 0) {
                                position[0] = posX;
                                position[1] = posY + 2;
                                hasCorrection = true;
                                slid = true;
                            } else if (tile_up == 0 && contact_up == 0) {
                                position[0] = posX;
                                position[1] = posY - 2;
                                slid = true;
                            }
                        }
                    } else if (diffY != 0 && diffX != 0) {
                        // diagonal
                        if (diffX > 0) {
                            if (diffY > 0) {
                                // right-down
                                if (tile_up == 0 && contact_right == 0) {
                                    position[0] = posX + 2;
                                    position[1] = posY;
                                    slid = true;
                                } else if (tile_left == 0 && contact_down == 0) {
                                    position[0] = posX;
                                    position[1] = posY + 2;
                                    slid = true;
                                }
                            } else if (diffY < 0) {
                                // right-up
                                if (tile_down == 0 && contact_right == 0) {
                                    position[0] = posX + 2;
                                    position[1] = posY;
                                    slid = true;
                                } else if (tile_left == 0 && contact_up == 0) {
                                    position[0] = posX;
                                    position[1] = posY - 2;
                                    slid = true;
                                }            
                            }
                        } else if (diffX < 0) {
                            if (diffY > 0) {
                                // left-down
                                if (tile_up == 0 && contact_left == 0) {
                                    position[0] = posX - 2;
                                    position[1] = posY;
                                    slid = true;
                                } else if (tile_right == 0 && contact_down == 0) {
                                    position[0] = posX;
                                    position[1] = posY + 2;
                                    slid = true;
                                }
                            } else if (diffY < 0) {
                                // left-up
                                if (tile_down == 0 && contact_left == 0) {
                                    position[0] = posX - 2;
                                    position[1] = posY;
                                    slid = true;
                                } else if (tile_right == 0 && contact_up == 0) {
                                    position[0] = posX;
                                    position[1] = posY - 2;
                                    slid = true;
                                }
                            }
                        }
                    }

                    if (slid) {
                        GameMap.instance.setCamera(position);
                        placeSprite(position);
                        GameFlow.mapView.movedFlag = 1;
                    } else {
                        // Nothing worked, so the start point is restored and the frame counts as
                        // no move. The hint is dropped only if the map view had seen movement
                        // before.
                        position[0] = posX;
                        position[1] = posY;
                        isMoved = false;
                        
                        if (GameFlow.mapView.hintShown) {
                            if (GameFlow.mapView.movedFlag != 0) {
                                GameFlow.mapView.hintShown = false;
                            }
                        }
                    }
                }
            }

            // Every moving frame counts toward encounters, whether it starts an area move or not.
            if (isMoved) {
                encounterSteps++;
                // A nonzero type starts a scripted move. Type 2 also lifts the start point by 12
                // pixels and places the sprite there at once.
                int type = GameMap.instance.findAreaEvent(position, moveOrigin);
                if (type != 0) {
                    Game.statusBar.setTabs(72, 72);
                    // findAreaEvent wrote the move type and its parameter into moveOrigin. They are
                    // copied out here, before moveOrigin is overwritten with the start point
                    // further down.
                    pendingMove[0] = moveOrigin[0];
                    pendingMove[1] = moveOrigin[1];
                    // Animation per move type. FOOT_UP uses 10 when the map cursor is flagged and
                    // 9 otherwise. FOOT_RIGHT uses 15 for length 3, 14 for length 4 and 16 for any
                    // other length.
                    switch (pendingMove[0]) {
                    case FOOT_UP:
                        if (GameMap.instance.isCursorFlagged()) {
                            moveAnim = 10;
                        } else {
                            moveAnim = 9;
                        }
                        break;
                    case FOOT_DOWN:
                        moveAnim = 13;
                        break;
                    case FOOT_RIGHT:
                        int num = pendingMove[1] & 0x7F;
                        if (num == 3) {
                            moveAnim = 15;
                        } else if (num == 4) {
                            moveAnim = 14;
                        } else {
                            moveAnim = 16;
                        }
                        break;
                    case FOOT_LEFT:
                        moveAnim = (pendingMove[1] & 0x80) != 0 ? 12 : 11;
                        break;
                    }

                    playerSprite.setAnimForce(moveAnim);
                    if (pendingMove[0] == FOOT_UP) {
                        if (pendingMove[1] != 0) {
                            playerSprite.addDrawFlags(FLIP_HORIZONTAL);
                        } else {
                            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        }
                        // Using the animation length as moveDuration makes the interpolation and
                        // the animation finish on the same tick.
                        moveDuration = playerSprite.getAnimLength();
                    } else if (pendingMove[0] == FOOT_LEFT) {
                        playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        // moveDuration is the divisor of the interpolation in later frames, so the
                        // low seven bits must be nonzero. With 2 the move takes 20 ticks and
                        // covers 72 pixels vertically.
                        moveDuration = (pendingMove[1] & 0x7F) * 10;
                    } else if (pendingMove[0] == FOOT_DOWN) {
                        if (pendingMove[1] != 0) {
                            playerSprite.addDrawFlags(FLIP_HORIZONTAL);
                        } else {
                            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        }
                        moveDuration = playerSprite.getAnimLength();
                    } else if (pendingMove[0] == FOOT_RIGHT) {
                        if ((pendingMove[1] & 0x80) != 0) {
                            playerSprite.addDrawFlags(FLIP_HORIZONTAL);
                        } else {
                            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        }
                        moveDuration = playerSprite.getAnimLength();
                    }
                    // Overwritten only after pendingMove has copied the type and parameter out.
                    moveOrigin[0] = position[0];
                    moveOrigin[1] = position[1];

                    if (type == 2) {
                        moveOrigin[1] = moveOrigin[1] - 12;
                        playerSprite.setPosFrom(moveOrigin);
                    }

                    moveTicks = 0;
                } else {
                    // Walking animations 3 to 5 switch to 6 to 8 after more than 4 consecutive
                    // moving ticks, in step with the doubled reach.
                    moveTicks++;
                    int offs = moveTicks > 4 ? 3 : 0;
                    int movedX = position[0] - posX;
                    int movedY = position[1] - posY;
                    int distX = Math.abs(movedX);
                    int distY = Math.abs(movedY);

                    // If the actual movement was no more than 2 pixels per axis, as after a slide,
                    // facing keeps the input direction. Otherwise facing follows the larger axis
                    // of the real movement. Example: moved (4, -2) is horizontal and faces right.
                    if (distX <= 2 && distY <= 2) {
                        if (facing == FACE_RIGHT) {
                            playerSprite.setAnimChecked(4 + offs);
                            playerSprite.addDrawFlags(FLIP_HORIZONTAL);
                        } else if (facing == FACE_LEFT) {
                            playerSprite.setAnimChecked(4 + offs);
                            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        } else if (facing == FACE_DOWN) {
                            playerSprite.setAnimChecked(3 + offs);
                            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        } else if (facing == FACE_UP) {
                            playerSprite.setAnimChecked(5 + offs);
                            playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                        }
                    } else {
                        boolean horizontal = distX >= distY;
                        if (horizontal) {
                            if (movedX > 0) {
                                facing = FACE_RIGHT;
                                playerSprite.setAnimChecked(4 + offs);
                                playerSprite.addDrawFlags(FLIP_HORIZONTAL);
                            } else {
                                facing = FACE_LEFT;
                                playerSprite.setAnimChecked(4 + offs);
                                playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                            }
                        } else {
                            if (movedY > 0) {
                                facing = FACE_DOWN;
                                playerSprite.setAnimChecked(3 + offs);
                                playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                            } else {
                                facing = FACE_UP;
                                playerSprite.setAnimChecked(5 + offs);
                                playerSprite.removeDrawFlags(FLIP_HORIZONTAL);
                            }
                        }
                    }
                }
            } else {
                // Standing still shows the idle frame and resets the walking tick count.
                updateFacingFrame();
            }

            // These lookups run on every frame with input, even while standing, so the icon
            // appears as soon as the player reaches a spot.
            int itemIndex = GameMap.instance.findChestAt(position);
            int npcIndex = GameMap.instance.findCatchTarget(position, moveOrigin);
            Creature creature = GameMap.instance.findDynamicAt(position);
            boolean hasTreasure = GameMap.instance.hitsType12(position);
            int world = GameFlow.instance.getWorld();

            // Zone interactions exist only at progress 1. For an int, 1 <= world < 2 is the
            // same test.
            boolean interactUp = 1 == world && BattleScreen.containsPoint(upZone, position[0], position[1]);
            boolean interactDown = 1 == world && BattleScreen.containsPoint(downZone, position[0], position[1]);
            boolean interactRight =
                    (1 <= world && world < 2)
                    && BattleScreen.containsPoint(rightZone, position[0], position[1]);

            // Tap rectangles in screen coordinates. The up zone's rectangle is 80 pixels wide and
            // ends at the zone's left edge. The down zone's rectangle lies above the zone, and the
            // right zone's starts at its right edge. Example: with camera at 0, the up zone gives
            // (16, 436, 80, 68).
            if (interactUp) {
                menuRect[0] = upZone[0] - GameMap.instance.getCameraX() - 80;
                menuRect[1] = upZone[1] - GameMap.instance.getCameraY() - 20;
                menuRect[2] = 80;
                menuRect[3] = upZone[3] - upZone[1] + 20;
            } else if (interactDown) {
                menuRect[0] = downZone[0] - GameMap.instance.getCameraX() - 20;
                menuRect[1] = downZone[1] - GameMap.instance.getCameraY() - 80 - 30;
                menuRect[2] = downZone[2] - downZone[0] + 40;
                menuRect[3] = 80;
            } else if (interactRight) {
                menuRect[0] = rightZone[2] - GameMap.instance.getCameraX();
                menuRect[1] = rightZone[1] - GameMap.instance.getCameraY() - 20;
                menuRect[2] = 53;
                menuRect[3] = rightZone[3] - rightZone[1] + 40;
            }
            // Priority when several apply: chest, then catch target, then creature, restore point
            // or zone. inMenu reflects only this frame.
            inMenu = false;
            if (itemIndex >= 0) {
                overlaySprite.setAnimChecked(RIGHT_MENU_MAP_ICON);
                overlaySprite.removeDrawFlags(INVISIBLE);
                inMenu = true;
            } else if (npcIndex >= 0) {
                overlaySprite.setAnimChecked(RIGHT_MENU_NPC);
                overlaySprite.removeDrawFlags(INVISIBLE);
                inMenu = true;
            } else if (creature != null || hasTreasure || interactUp || interactDown || interactRight) {
                overlaySprite.setAnimChecked(RIGHT_MENU_BASE_ITEM);
                overlaySprite.removeDrawFlags(INVISIBLE);
                inMenu = true;
            }
            if (!inMenu) {
                Controller.clearArray(menuRect, 0);
            }

            // The door point is packed as y in the high 16 bits and x in the low 16. Example: x 3,
            // y 5 gives 5 << 16 | 3 = 327683.
            if (GameMap.instance.findDoorTarget(position, moveOrigin)) {
                int index = moveOrigin[1] << 16 | moveOrigin[0] & 0xffff;
                owner.onPointer(9, index);
            } else if (GameMap.instance.findTeleportTarget(position, moveOrigin)) {
                // The fade-out starts now. Stage 4 above moves the player once it is over.
                pendingAction = 4;
                Game.gameData.startFade(2, true);
            } else {
                // A trigger value of 0 or more is passed to the owner as an event, ahead of
                // interactions and encounters.
                int triggerEvent = GameMap.instance.getTriggerValue(position);
                if (triggerEvent >= 0) {
                    owner.onPointer(1, triggerEvent);
                } else {
                    // The map's quest event fires while its flag is unset. Breaking out skips
                    // interactions and encounters this frame.
                    if (GameMap.instance.hitsType1(position)) {
                        int qstNo = Game.gameData.getMapId();
                        int questEvent = Game.quests.findEvent(qstNo);
                        if (questEvent >= 0 && !Game.gameData.checkEvent(qstNo, questEvent)) {
                            owner.onPointer(1, questEvent);
                            break inputBlock;
                        }
                    }

                    // A tap in the rectangle or a key in the mask starts the offered interaction.
                    // Clearing the rectangle keeps the same tap from counting again.
                    if (Controller.inRect(menuRect) || (Game.keysPressed & 0x4020) != 0) {
                        Controller.clearArray(menuRect, 0);
                        if (itemIndex >= 0) {
                            updateFacingFrame();
                            // If openEvent returns true, the map's quest event is fired instead of
                            // giving an item.
                            if (GameMap.instance.openEvent(itemIndex, moveOrigin)) {
                                int rewardId = Game.quests.findEvent(Game.gameData.getMapId());
                                if (rewardId >= 0) {
                                    owner.onPointer(1, rewardId);
                                }
                            } else {
                                // When openEvent returns false, moveOrigin[0] is used as the id of
                                // the item to add and show.
                                boolean wasFull = Game.gameData.addItem(moveOrigin[0], 1);
                                Game.dialog.showNamed(moveOrigin[0], wasFull);
                                Game.statusBar.setTabs(72, 72);
                                // menuPending restores the soft keys once the dialog is gone.
                                // resetKeys keeps the held key from reopening it.
                                menuPending = true;
                                Game.resetKeys();
                            }
                            Game.playSound(3, false);
                        } else if (hasTreasure) {
                            updateFacingFrame();
                            GameMap.instance.openTreasure(position);
                            // The restore point restores the party's HP and MP in full.
                            Game.gameData.restoreHp(9999);
                            Game.gameData.restoreMp(999);
                            Game.dialog.showIdle();
                            Game.statusBar.setTabs(72, 72);
                            menuPending = true;
                            Game.resetKeys();
                            Game.playSound(3, false);
                        } else if (npcIndex >= 0) {
                            // A catch target hides the player and plays an animation on altSprite
                            // at the same spot. Animation 9 is used, flipped when moveOrigin[0] is
                            // 8; any value other than 4 or 8 uses 10. The references are then
                            // swapped so playerSprite drives the animation until the swap back
                            // above. The scripted state blocks input meanwhile.
                            pendingMove[0] = FACE_TO_SCREEN;
                            playerSprite.addDrawFlags(INVISIBLE);
                            altSprite.removeDrawFlags(INVISIBLE);
                            altSprite.setPosFrom(position);
                            if (moveOrigin[0] == 4) {
                                altSprite.setAnimForce(9);
                                altSprite.removeDrawFlags(FLIP_HORIZONTAL);
                            } else if (moveOrigin[0] == 8) {
                                altSprite.setAnimForce(9);
                                altSprite.addDrawFlags(FLIP_HORIZONTAL);
                            } else {
                                altSprite.setAnimForce(10);
                                altSprite.removeDrawFlags(FLIP_HORIZONTAL);
                            }
                            Sprite tmp = playerSprite;
                            playerSprite = altSprite;
                            altSprite = tmp;
                            playerSprite.computeBounds();
                            GameMap.instance.markDirtyWorld(playerSprite.bounds);
                            GameMap.instance.toggleEvent(npcIndex);
                            Game.playSound(13, false);
                            Game.statusBar.setTabs(72, 72);
                        } else if (creature != null) {
                            updateFacingFrame();
                            creature.begin();
                            Game.statusBar.setTabs(72, 72);
                            menuPending = true;
                        } else if (interactUp) {
                            updateFacingFrame();
                            // Each zone loads talk text set 0, then queues its own message, 18, 19
                            // or 20.
                            Creature.loadTalkText(0);
                            Game.dialog.enqueue(18, 0, 0, true);
                            pendingAction = 1; // the screen opens in a later frame, once the message is gone
                            Game.statusBar.setTabs(72, 72);
                        } else if (interactDown) {
                            updateFacingFrame();
                            Creature.loadTalkText(0);
                            Game.dialog.enqueue(19, 0, 0, true);
                            pendingAction = 2; // the screen opens in a later frame, once the message is gone
                            Game.statusBar.setTabs(72, 72);
                        } else if (interactRight) {
                            updateFacingFrame();
                            Creature.loadTalkText(0);
                            Game.dialog.enqueue(20, 0, 0, true);
                            pendingAction = 3; // the screen opens in a later frame, once the message is gone
                            Game.statusBar.setTabs(72, 72);
                        }
                    } else {
                        // check random battle 
                        int effectSteps;
                        // The effect counter is read before tickEffect. A message appears only on
                        // the step that takes it from nonzero to zero.
                        if (isMoved) {
                            effectSteps = Game.gameData.getEffectSteps();
                            Game.gameData.tickEffect();
                            if (effectSteps != 0 && Game.gameData.getEffectSteps() == 0) {
                                Game.dialog.showFlagged(effectSteps);
                                updateFacingFrame();
                                Game.statusBar.setTabs(72, 72);
                                menuPending = true;
                            }
                        } else {
                            effectSteps = 0;
                        }

                        // A nonzero counter before this step doubles the spacing between encounter
                        // rolls.
                        int encounterInterval = effectSteps != 0 ? ONE_SHOT_ENCOUNT_STEP : NORMAL_ENCOUNT_STEP;
                        if (Game.cheatMode && Game.noEncounter) {
                            isMoved = false;
                        }
                        // An effect counter with bit 0x8000 set turns off rolls entirely while it
                        // lasts.
                        if (isMoved && (effectSteps & 0x8000) == 0) {
                            int currentWorld = GameFlow.instance.getWorld();
                            // Rolls need world 10 or higher and the thresholds above. The argument
                            // to chance grows with the count. Example: count 70 with interval 10
                            // passes 7. A battle also needs event 5 of set 100.
                            if (currentWorld >= 10 && encounterSteps >= STEP_BEFORE_INIT_ENCOUNT
                                 && encounterSteps % encounterInterval == 0) {
                                if (BattleScreen.chance(encounterSteps / encounterInterval)) {
                                    if (Game.gameData.checkEvent(100, 5)) {
                                        encounterSteps = 0;
                                        owner.onPointer(0, 0);
                                        break inputBlock;
                                    }
                                }
                            }
                        }

                        // With cheatMode on, button 0 or its key starts a battle directly. Button
                        // 2 or its key prints the done state of events 0 to 39 of the current map
                        // to standard output.
                        if (Game.cheatMode && (Controller.inButtonRect(0) || (Game.keysPressed & 0x40000) != 0)) {
                            owner.onPointer(0, 0);
                        } else if (Controller.inButtonRect(2) || (Game.keysPressed & 0x80000) != 0) {
                            int qstNo = Game.gameData.getMapId();
                            System.out.println("Quest No=" + qstNo);
                            boolean isDone;
                            for (int i = 0; i < 40; i++) {
                                isDone = Game.gameData.checkEvent(qstNo, i);
                                if (isDone) {
                                    System.out.println("id=" + i + " done");
                                } else {
                                    System.out.println("id=" + i + " -");
                                }
                            }
                        }
                    }
                }
            }
        }

        // While cheatActive is set, the same sequence turns it off. Wrong presses do not reset the
        // progress in this state.
        if (cheatActive && (Game.keysPressed == cheatCode[cheatIndex])) {
            cheatIndex++;
            if (cheatIndex >= cheatCode.length) {
                cheatActive = false;
                cheatIndex = 0;
            }
        }
        
        // While inactive, any other nonzero press restarts the match from the first entry.
        if (!cheatActive) {
            if (Game.keysPressed == cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex >= cheatCode.length) {
                    cheatActive = true;
                    cheatIndex = 0;
                }
            } else if (Game.keysPressed != 0) {
                cheatIndex = 0;
            }
        }

        // position is refetched because interpolation or onStop may have changed it. Each sprite's
        // bounds are marked dirty before and after advancing, so both its old and new area are
        // redrawn.
        fetchPosition(position);
        GameMap.instance.markDirtyWorld(overlaySprite.bounds);
        overlaySprite.setPosFrom(position);
        overlaySprite.advanceFrame();
        overlaySprite.computeBounds();
        GameMap.instance.markDirtyWorld(overlaySprite.bounds);
        GameMap.instance.markDirtyWorld(playerSprite.bounds);
        playerSprite.advanceFrame();
        playerSprite.computeBounds();
        GameMap.instance.markDirtyWorld(playerSprite.bounds);
    }

    // Moves from (baseX, baseY) up to reach steps of (mX, mY), writing the reached position to output.
    // Returns false when the player could not move at all.
    private boolean collideMove(int reach, int mX, int mY,
          int baseX, int baseY, int[] output) {
        // Diagonal: each pass advances by (mX, mY) and probes three points 4 steps ahead: the
        // leading corner and the corners mirrored in y and in x. Example: base (100, 100) with mX
        // = mY = 2 first tests (110, 110), (94, 110) and (110, 94). A probe value of 2 ends the
        // step, while other nonzero values allow a one-axis retry.
        if (mX != 0 && mY != 0) {
            // diagonal: probe the leading corner and both side corners
            boolean hasCoordStep = false;
            int step = 1;
            int lastX = baseX;
            int lastY = baseY;
            int stepX = BattleScreen.signum(mX);
            int stepY = BattleScreen.signum(mY);

            while (reach >= step) {
                lastX += mX;
                lastY += mY;
                int tileState = cheatActive ? 0 : GameMap.instance.moveCheck(lastX + (mX << 2), lastY + (mY << 2));
                int tileStateA = cheatActive ? 0 : GameMap.instance.moveCheck(lastX - (mX << 2), lastY + (mY << 2));
                int tileStateB = cheatActive ? 0 : GameMap.instance.moveCheck(lastX + (mX << 2), lastY - (mY << 2));

                if (tileState == 0 && tileStateA == 0 && tileStateB == 0) {
                    output[0] = lastX;
                    output[1] = lastY;
                    step++;
                    hasCoordStep = true;
                    continue;
                }
                // Both side probes blocked: stop, reporting whether any full diagonal step was
                // written to output.
                if (tileStateA != 0 && tileStateB != 0) {
                    return hasCoordStep;
                }
                // The point forward in x and back in y is free. Backing off by mX and 2 * mY makes
                // the next pass advance x only. If that attempt would put y behind the base, the
                // method returns instead.
                if (tileStateB == 0 && tileState != 2 && tileStateA != 2) {
                    // step back and retry along the vertical axis
                    lastX -= mX;
                    lastY -= mY << 1;
                    if (stepY == 1 && lastY + mY < baseY) {
                        return hasCoordStep;
                    }
                    if (stepY != 1 && lastY + mY > baseY) {
                        return hasCoordStep;
                    }
                } else {
                    if (tileStateA != 0 || tileState == 2 || tileStateB == 2) {
                        return hasCoordStep;
                    }
                    // step back and retry along the horizontal axis
                    lastX -= mX << 1;
                    lastY -= mY;
                    if (stepX == 1 && lastX + mX < baseX) {
                        hasCorrection = true;
                        return hasCoordStep;
                    }
                    if (stepX != 1 && lastX + mX > baseX) {
                        return hasCoordStep;
                    }
                }
            }
            // Reach was used up, or reach was below 1 and output was never written.
            return true;
        } else if (mX != 0) {
            // x
            int step_size = 1;
            int step = 0;

            while (reach >= step_size) {
                output[0] = baseX + (mX * step_size);
                output[1] = baseY;

                int tr = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] + (mX << 2), output[1] - 8);
                int dr = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] + (mX << 2), output[1] + 8);

                if (tr == 0 && dr == 0) {
                    step = step_size;
                    step_size++;
                    continue;
                }

                // Only the lower probe is blocked and not by value 2. The step is nudged 2 pixels
                // up at the last clear x and kept if the raised probe is free. Otherwise the
                // method falls back to the last clear x, and returns false when there is none.
                if (tr == 0 && dr != 2) {
                    // align up
                    output[0] = baseX + (mX * step);
                    output[1] = baseY - 2;
                    int tu = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] + (mX << 2), output[1] - 8);
                    if (tu == 0) {
                        hasCorrection = true;
                        return true;
                    }
                    if (step > 0) {
                        output[0] = baseX + (mX * step);
                        output[1] = baseY;
                        return true;
                    }
                    return false;
                }

                // Mirror of the upward nudge: 2 pixels down when only the upper probe is blocked,
                // and not by value 2.
                if (dr == 0 && tr != 2) {
                    // align down
                    output[0] = baseX + (mX * step);
                    output[1] = baseY + 2;
                    int td = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] + (mX << 2), output[1] + 8);
                    if (td == 0) {
                        hasCorrection = true;
                        return true;
                    }
                    if (step > 0) {
                        output[0] = baseX + (mX * step);
                        output[1] = baseY;
                        return true;
                    }
                    return false;
                }

                // Both probes blocked, or the block is value 2: keep the last clear x. output[1]
                // still holds baseY here.
                if (step > 0) {
                    output[0] = baseX + (mX * step);
                    return true;
                }
                return false;
            }
            // Every step was clear, so output holds base + mX * reach.
            return true;
        } else {
            // y
            int step_size = 1;
            int step = 0;

            while (reach >= step_size) {
                output[0] = baseX;
                output[1] = baseY + (mY * step_size);

                int lf = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] - 8, output[1] + (mY << 2));
                int rt = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] + 8, output[1] + (mY << 2));

                if (lf == 0 && rt == 0) {
                    step = step_size;
                    step_size++;
                    continue;
                }

                if (lf == 0 && rt != 2) {
                    // align left
                    output[0] = baseX - 2;
                    output[1] = baseY + (mY * step);
                    int tl = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] - 8, output[1] + (mY << 2));
                    if (tl == 0) {
                        hasCorrection = true;
                        return true;
                    }
                    if (step > 0) {
                        output[0] = baseX;
                        output[1] = baseY + (mY * step);
                        return true;
                    }
                    return false;
                }

                if (rt == 0 && lf != 2) {
                    // align right
                    output[0] = baseX + 2;
                    output[1] = baseY + (mY * step);
                    int dd = cheatActive ? 0 : GameMap.instance.moveCheck(output[0] + 8, output[1] + (mY << 2));
                    if (dd == 0) {
                        hasCorrection = true;
                        return true;
                    }
                    if (step > 0) {
                        output[0] = baseX;
                        output[1] = baseY + (mY * step);
                        return true;
                    }
                    return false;
                }

                if (step > 0) {
                    output[1] = baseY + (mY * step);
                    return true;
                }
                return false;
            }
            return true;
        }
    }

    public final void onPointer(int type, int data) {
    }

    public final void fetchPosition(int[] dst) {
        playerSprite.copyPosTo(dst);
    }

    /**
     * pos is clamped in place, so the caller's array changes. The clamp comes first so the cursor
     * and sprite get the same point.
     */
    public final void placeSprite(int[] pos) {
        GameMap.instance.clampPosition(pos);
        GameMap.instance.setCursorAt(pos[0], pos[1]);
        playerSprite.setPosFrom(pos);
    }

    /**
     * The spawn point is written into position, and the camera is set before the sprite is placed.
     */
    public final void moveToTile(int spawnKey) {
        GameMap.instance.findSpawnPoint(position, spawnKey);
        GameMap.instance.setCamera(position);   
        placeSprite(position);
    }

    /**
     * Returns false without side effects when the mode is unchanged. Modes 1 to 3 take both player
     * sprites out of the render list. Only mode 1 loads their images, and the result reports whether
     * either layout had to load them. Every other mode releases the images.
     */
    public final boolean setMode(int newmode) {
        boolean needReload = false;
        if (mode == newmode) {
            return false;
        } 

        mode = newmode;
        if (mode == 1 || mode == 2 || mode == 3) {
            Game.gameData.removeSprite(playerSprite);
            Game.gameData.removeSprite(altSprite);
        } else {
            Game.gameData.addSprite(playerSprite);
            Game.gameData.addSprite(altSprite);
        }

        if (mode == 1) {
            // Written as a separate if so altLayout.loadImages always runs. A combined needReload
            // || call would skip it when playerLayout already reported true.
            needReload = playerLayout.loadImages();
            if (altLayout.loadImages()) {
                needReload = true;
            }
        } else {
            playerLayout.releaseImages();
            altLayout.releaseImages();
        }
        return needReload;                              
    }


    public final Sprite getPlayerSprite() {
        return playerSprite;
    }

    public final Layout getPlayerLayout() {
        return playerLayout;
    }

    public final Layout getAltLayout() {
        return altLayout;
    }

    /**
     * The threshold of 50 moving frames before encounters applies again from zero.
     */
    public final void resetStepCount() {
        encounterSteps = 0;
    }

    /**
     * True when no scripted move is running, including a catch animation.
     */
    public final boolean isIdle() {
        if (pendingMove[0] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final boolean isFinished() {
        return true; 
    }
}
