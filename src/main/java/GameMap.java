/*
 * Loads one map record, picked by map index from a sheet resource, and turns it into the
 * cellEvents table, tile layers, a cell-type grid and groups of static, block, switch, trigger and
 * creature sprites. Tiles are drawn into a shared 264 by 360 buffer aligned to the 24-pixel grid.
 * setCamera and setCameraPos update viewX, subX and dirtyFlags; onStart redraws what scrolling
 * uncovered and copies the dirty part of the buffer and the render list to the screen; onStop
 * paints upper layers, switches and overlay sprites on top and clears the dirty rect. update
 * advances animations and marks dirty rects before each onStart. setViewState moves between the
 * scrolling map (state 0), an overview (state 4) and other states in which the buffer holds a
 * finished picture and tile images are released; the query methods all read cellEvents, cellTypes
 * and cursorCell filled by loadMap.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map view. Loads map records, renders the tile layers and map sprites into a scroll buffer,
 * moves the camera and answers collision and event queries. Only one instance exists at a time.
 */
public final class GameMap extends GameObject {

    /**
     * Resource path template; loadMap overwrites index 4 with the sheet digit before each sheet
     * load, so the shared array always holds the last path used.
     */
    private static char[] mapPathChars;
    /**
     * Maps sprite kinds 6 and up to record numbers in the TVC resource: kind k reads record
     * tvcIndices[k - 6], so kind 8 reads record 5.
     */
    private static final int[] tvcIndices;
    /**
     * TVC resource bytes, loaded on first need during loadMap and set back to null at its end;
     * getTvcData reloads them on demand.
     */
    private byte[] tvcData;
    /**
     * MOJ resource bytes for sprite kinds below 6, cached only while loadMap runs, like tvcData.
     */
    private byte[] mojData;

    /**
     * Scratch output passed to Layout.load for sprite kinds 11 and above.
     */
    private final int[] scratchInts;

    /**
     * Set by the constructor and cleared by release; setMenuRect, findDynamicAt and findChestAt
     * read the camera through it.
     */
    public static GameMap instance;
    /**
     * Visible screen area as left, top, right, bottom in screen pixels; dirty rects are clipped to
     * it and reset to it before full blits.
     */
    public static final int[] screenRect;
    /**
     * Full buffer area, 11 by 15 cells of 24 pixels; used as the clip when upper layers are drawn
     * over a whole snapshot.
     */
    public static final int[] wideRect;

    /**
     * mapId modulo 62; picks the sheet and record, and maps 16 and 61 get their own overlay rules
     * in setViewState.
     */
    private int mapIndex;

    /**
     * Scroll buffer: holds tiles for the cells starting at viewX, viewY, so screen pixel (0, 0) is
     * buffer pixel (subX, subY).
     */
    private Image mapImage;
    private Graphics mapGraphics;

    /**
     * Second buffer, used by drawViewport as an intermediate when shifting the scroll buffer by
     * one cell.
     */
    private Image overlayImage;
    private Graphics overlayGraphics;

    /**
     * Three tint bytes from the head of the map record, passed to Layout.setTint before tile and
     * object layouts load their images.
     */
    private byte[] paletteRgb;

    /**
     * One layout per tile set, indexed by the layer id bytes; entries become null after
     * unloadTiles and are rebuilt by refreshTiles.
     */
    private Layout[] tileSprites;
    /**
     * Chip record number of each tile set, kept so refreshTiles can reload a dropped layout.
     */
    private int[] tileSpriteIds;
    /**
     * Divisor for a tile byte; with tileLimits both are 10, so a tile byte t is drawn only while t
     * / 10 < 10, that is t below 100 (105 gives 10 and is skipped).
     */
    private int[] tileFrameCounts;
    private int[] tileLimits;

    /**
     * Map size in 24-pixel cells; layerTiles and cellTypes hold mapWidth * mapHeight bytes in
     * row-major order.
     */
    private int mapWidth;
    private int mapHeight;

    /**
     * Lower layers are drawn beneath entities, upper layers above them; totalLayers counts both,
     * and overlayCount screen-fixed overlays follow them in layerIds.
     */
    private int lowerLayerCount;
    private int upperLayerCount;
    private int overlayCount;
    private int totalLayers;

    /**
     * Tile-set index for each lower, upper and overlay layer in that order.
     */
    private byte[] layerIds;
    private byte[][] layerTiles;
    /**
     * Each overlay is 140 bytes, a fixed 10 by 14 grid of screen cells drawn without scrolling.
     */
    private byte[][] overlayTiles;

    /**
     * Walkability type per cell; null when the record has no grid, and then the movement checks
     * skip every cell and bounds rule.
     */
    private byte[] cellTypes;

    /**
     * cameraX rounded down to a multiple of 24, the world pixel of the buffer's left edge.
     */
    private int viewX;
    private int viewY;

    /**
     * Remainder of cameraX modulo 24; cameraX 100 gives viewX 96 and subX 4.
     */
    private int subX;
    private int subY;

    /**
     * World pixel shown at the top-left corner of the screen.
     */
    private int cameraX;
    private int cameraY;

    /**
     * Buffer repaint state: bits 1, 2, 4 and 8 ask for a one-cell shift when viewY fell, viewY
     * rose, viewX fell or viewX rose; 16 asks for a full redraw and 32 for a plain reblit after a
     * sub-cell move; -1 sets every bit.
     */
    private int dirtyFlags;
    /**
     * Screen rect, as left, top, right, bottom, that the next onStart copies from the buffer;
     * grown by markDirty and markDirtyWorld.
     */
    private int[] dirtyClip;
    /**
     * Scratch rect and point reused by the hit tests and drawing code, so their contents are valid
     * only until the next such call.
     */
    private int[] tmpRect;
    private int[] tmpPoint;

    /**
     * Up to 8 type 10 event rows whose param bit 16 is clear, and up to 8 type 10 rows in all;
     * loadMap draws the sub-quest box from them.
     */
    private int[] unopenedBoxes;
    private int[] boxIndices;

    /**
     * One layout per sprite kind listed by the map, plus kind 0 when events need it; placed
     * sprites index it by their first byte.
     */
    private Layout[] objectSprites;
    /**
     * Index of the kind 0 layout, used for every sprite built from cellEvents rows.
     */
    private int blankSpriteIndex;

    /**
     * Placed sprites that are not switches, blocks or triggers, followed by one sprite per type
     * 12, 8, 0 and 10 event; those events store their index here in field 4.
     */
    private int staticCount;
    private Sprite[] staticEntities;

    /**
     * Placed sprites with flag 4 or 8 and an animation; they join the render list while the map is
     * shown.
     */
    private int blockCount;
    private Sprite[] blockEntities;

    /**
     * Placed sprites with flag 0x10; drawn above the upper layers, never through the render list.
     */
    private int switchCount;
    private Sprite[] switchEntities;

    /**
     * Placed frame sprites with flag 4 plus one sprite per type 11 event, sorted once after
     * loading.
     */
    private int triggerCount;
    private Sprite[] triggerEntities;

    private int dynamicCount;
    /**
     * Param of each type 14 event, in table order; matchFrames turns these into creature slots.
     */
    private int[] rawObjectIds;
    private int[] rawObjectSlots;
    private Creature[] dynamicObjects;

    /**
     * Index of the kind 0 layout used for the exit marker, or -1 when none was loaded.
     */
    private int exitIndex;
    private Sprite exitMarker;

    /**
     * Thirty slots for sprites added through addSprite; update animates them and onStop paints
     * those with flag 2.
     */
    private Sprite[] spriteSlots;
    /**
     * Column, row and type of the last cell passed to setCursorAt, plus a level: 0 after a type
     * 255 cell, 1 after a type 4 cell.
     */
    private int[] cursorCell;
    /**
     * One row per event: type, x, y, param, extra, with x and y the top-left of its 24-pixel cell;
     * types 0 and 10 pack extra into the high half of param.
     */
    private int[][] cellEvents;

    /**
     * 0 scrolls the live map, 4 shows the overview; getCameraOrigin treats states 1 and 3 as
     * screen-fixed.
     */
    private int viewState;

    /**
     * World rects on map 16; while the player stands in one, setViewState keeps the first overlay
     * instead of the second.
     */
    private final int[][] presetRects;

    /**
     * Sheet number plus one of the loaded mapData, so 0 means no sheet is held.
     */
    private int lastSheet;
    private int sheetOffset;
    private byte[] mapData;

    /**
     * Set by every setViewState call and cleared by onStart; isFinished reports it.
     */
    private boolean redrawNeeded;

    public boolean panning;

    /** Set to 1 by the player controller after each step that moved the player. */
    public int movedFlag;

    /** True while a map hint is shown; a blocked step after a move dismisses it. */
    public boolean hintShown;

    /**
     * Reset by pan.
     */
    public int panCounter;

    /**
     * Remaining pan distance in pixels per axis; update sends one 8-pixel key step per axis each
     * call until both reach 0.
     */
    private int panDeltaX;
    private int panDeltaY;

    static {
        // Path literals kept in static initialisation.
        char[] chipPath = {'/', 'M', 'a', 'p', 'C', 'h', 'i', 'p', '0', '0', '0', '.', 'b', 's', 'p', 'r', 'i', 't', 'e'};
        mapPathChars = new char[] {
            '/', 'm', 'a', 'p', '0'
        };
        char[] levelPath = {'/', 'l', 'v', '_', '0', '0', '1', '.', 'b', 'i', 'n'};
        String[] charaSprites = {"", "", "", "", "", "", "/TvcChara003.bsprite", "/TvcChara004.bsprite",
                "/TvcChara201.bsprite", "/TvcChara202.bsprite", "/TvcChara203.bsprite", "/TvcChara302.bsprite"};
        tvcIndices = new int[] {
            2, 3, 5, 6, 7, 10
        };
        // Screen width by 336 rows, the map area above the status bar row range.
        screenRect = new int[] {
            0, 0, Game.WIDTH, 336
        };
        wideRect = new int[] {
            0, 0, 264, 360
        };
    }

    /**
     * Allocates fixed-size work arrays, takes both buffers from Game.gameData rather than creating
     * them, and registers this map as instance.
     */
    GameMap() {
        scratchInts = new int[5];
        paletteRgb = new byte[3];
        dirtyClip = new int[4];
        tmpRect = new int[4];
        tmpPoint = new int[2];
        unopenedBoxes = new int[8];
        boxIndices = new int[8];
        rawObjectIds = new int[20];
        rawObjectSlots = new int[20];
        spriteSlots = new Sprite[30];
        cursorCell = new int[4];
        // Each rect is left, top, right, bottom in world pixels.
        presetRects = new int[][] {
            {0, 288, 220, 1200}, {0, 360, 414, 1200}, {0, 864, 653, 1200}, {0, 1100, 940, 1200}, {834, 960, 940, 1200},
            {
                0, 360, 989, 767
            }
        };
        redrawNeeded = false;
        panning = false;
        panCounter = 0;
        panDeltaX = 0;
        panDeltaY = 0;
        // The map draws into this shared buffer; it does not allocate or free it.
        mapImage = Game.gameData.getBufferImage();
        mapGraphics = Game.gameData.getBuffer();
        instance = this;
        overlayImage = Game.gameData.getOverlayImage();
        overlayGraphics = Game.gameData.getOverlayGraphics();
        // The new Controller is given this map.
        controller = new Controller(this);
    }

    /**
     * Drops every per-map array; blocks and triggers leave the render list and creatures leave
     * Game.screens first, because those lists would otherwise still hold sprites of the old map.
     */
    private void clearMap() {
        cellEvents = null;
        tileSprites = null;
        tileSpriteIds = null;
        tileFrameCounts = null;
        tileLimits = null;
        layerIds = null;
        layerTiles = null;
        overlayTiles = null;
        cellTypes = null;
        staticCount = 0;
        staticEntities = null;
        for (int i = 0; i < blockCount; i++) {
            Game.gameData.removeSprite(blockEntities[i]);
        }

        blockCount = 0;
        blockEntities = null;
        switchCount = 0;
        switchEntities = null;
        for (int i = 0; i < triggerCount; i++) {
            Game.gameData.removeSprite(triggerEntities[i]);
        }

        triggerCount = 0;
        triggerEntities = null;
        for (int i = 0; i < dynamicCount; i++) {
            Game.screens.removeNode(dynamicObjects[i]);
            dynamicObjects[i] = null;
        }

        dynamicCount = 0;
        dynamicObjects = null;
        exitMarker = null;
        // Resets all 30 sprite slots and the cursor cell, so the next map starts with level 0 and
        // no carried sprites.
        BattleScreen.clearObjects(spriteSlots, 0, spriteSlots.length, null);
        objectSprites = null;
        BattleScreen.fillInts(cursorCell, 0, cursorCell.length, 0);
        viewState = 0;
        // Asks for the dropped arrays to be reclaimed before the next map's data is allocated.
        System.gc();
    }

    /**
     * Builds all map state for mapId, placing entry-specific events from entry group entryIndex;
     * clears the old map first and leaves dirtyFlags at -1 so the first onStart draws the whole
     * view.
     */
    public final void loadMap(int mapId, int entryIndex) {
        this.clearMap();
        System.out.println(new StringBuffer().append("MapLoad(").append(mapId).append(" ,").append(entryIndex)
                .append(")").toString());
        // Example: mapId 75 gives index 13, which falls in sheet 1 with sheetOffset 3.
        int index = mapId % 62;
        this.mapIndex = index;
        int sheet;
        // Sheets hold 10, 4, 8, 6, 6, 6, 6 and 8 maps, and sheet 8 takes every index from 54 up.
        if (this.mapIndex >= 0 && this.mapIndex < 10) {
            sheet = 0;
            this.sheetOffset = this.mapIndex;
        } else if (10 <= this.mapIndex && this.mapIndex < 14) {
            sheet = 1;
            this.sheetOffset = this.mapIndex - 10;
        } else if (14 <= this.mapIndex && this.mapIndex < 22) {
            sheet = 2;
            this.sheetOffset = this.mapIndex - 14;
        } else if (22 <= this.mapIndex && this.mapIndex < 28) {
            sheet = 3;
            this.sheetOffset = this.mapIndex - 22;
        } else if (28 <= this.mapIndex && this.mapIndex < 34) {
            sheet = 4;
            this.sheetOffset = this.mapIndex - 28;
        } else if (34 <= this.mapIndex && this.mapIndex < 40) {
            sheet = 5;
            this.sheetOffset = this.mapIndex - 34;
        } else if (40 <= this.mapIndex && this.mapIndex < 46) {
            sheet = 6;
            this.sheetOffset = this.mapIndex - 40;
        } else if (46 <= this.mapIndex && this.mapIndex < 54) {
            sheet = 7;
            this.sheetOffset = this.mapIndex - 46;
        } else {
            sheet = 8;
            this.sheetOffset = this.mapIndex - 54;
        }

        // Maps are grouped into sheets; keep the loaded sheet while it stays the same
        if (this.lastSheet != 0 && this.lastSheet != sheet + 1) {
            // A different sheet is needed, so the held one is freed before the new one loads and
            // both never sit in memory together.
            this.mapData = null;
            System.gc();
        }

        if (this.mapData == null) {
            // Adding 48 turns sheet 0-8 into its ASCII digit, so sheet 3 loads "/map3".
            mapPathChars[4] = (char) (sheet + 48);
            this.mapData = BattleScreen.loadResource(new String(mapPathChars));
            this.lastSheet = sheet + 1;
        }

        byte[] data;
        // Record sheetOffset of the sheet is this map's data.
        if ((data = BattleScreen.readRecord(this.mapData, this.sheetOffset)) == null) {
            System.out.println("Error:cMap 0");
        }

        int stage = GameFlow.instance.getStage();
        // Record layout: three tint bytes, a base event count, 10-byte base events, then entry
        // groups, each a count byte followed by 10-byte events.
        System.arraycopy(data, 0, this.paletteRgb, 0, 3);
        int baseCount = data[3] & 0xff;
        // pos now points at the first entry group's count byte.
        int pos = 4 + baseCount * 10;
        int entryCount = data[pos++] & 0xff;
        int entryStart = pos;
        // Skips whole groups; entryIndex 2 passes groups 0 and 1 and stops at group 2's events.
        for (int n = 0; n < entryIndex; n++) {
            pos += entryCount * 10;
            entryCount = data[pos++] & 0xff;
            entryStart = pos;
        }

        // Further events kept outside the map record
        byte[] extraData = DataPack.findRecord(this.mapIndex, this.tmpPoint);
        // findRecord returns the count and start offset of the extra events through tmpPoint.
        int extraCount = this.tmpPoint[0];
        int extraStart = this.tmpPoint[1];
        int markerCount = 0;
        int staticEventCount = 0;
        int skippedCount = 0;
        // First pass only counts type 12 events whose param is not the current map id, so the
        // event table can be sized exactly before it is filled.
        if (baseCount + entryCount + extraCount > 0) {
            for (int group = 0; group < 3; group++) {
                int count;
                byte[] source;
                int offset;
                if (group == 0) {
                    count = baseCount;
                    source = data;
                    offset = 4;
                } else if (group == 1) {
                    count = entryCount;
                    source = data;
                    offset = entryStart;
                } else {
                    count = extraCount;
                    source = extraData;
                    offset = extraStart;
                }
                // Each event is five shorts: type at 0, x at 2, y at 4, param at 6, extra at 8.
                for (int n = 0; n < count; n++) {
                    int type = BattleScreen.readShort(source, offset);
                    int param = BattleScreen.readShort(source, offset + 6);
                    if (type == 12 && Game.gameData.getMapId() != param) {
                        skippedCount++;
                    }
                    offset += 10;
                }
            }
        }

        int unopenedCount = 0;
        int boxCount = 0;
        if (baseCount + entryCount + extraCount - skippedCount > 0) {
            // Example: 3 base, 2 entry and 1 extra event with one type 12 skipped gives 5 rows.
            this.cellEvents = new int[baseCount + entryCount + extraCount - skippedCount][5];
            int slot = 0;
            for (int group = 0; group < 3; group++) {
                int count;
                byte[] source;
                int offset;
                if (group == 0) {
                    count = baseCount;
                    source = data;
                    offset = 4;
                } else if (group == 1) {
                    count = entryCount;
                    source = data;
                    offset = entryStart;
                } else {
                    count = extraCount;
                    source = extraData;
                    offset = extraStart;
                }
                for (int n = 0; n < count; n++) {
                    int type = BattleScreen.readShort(source, offset);
                    int param = BattleScreen.readShort(source, offset + 6);
                    if (type == 12 && Game.gameData.getMapId() != param) {
                        offset += 10;
                    } else {
                        this.cellEvents[slot][0] = type;
                        this.cellEvents[slot][1] = BattleScreen.readShort(source, offset + 2);
                        this.cellEvents[slot][2] = BattleScreen.readShort(source, offset + 4);
                        this.cellEvents[slot][3] = param;
                        this.cellEvents[slot][4] = BattleScreen.readShort(source, offset + 8);
                        // Types 12 and 8 count as static events and 0 and 10 are packed first;
                        // type 11 counts as a marker and type 14 queues a creature id.
                        if (this.cellEvents[slot][0] != 12 && this.cellEvents[slot][0] != 8) {
                            if (this.cellEvents[slot][0] != 0 && this.cellEvents[slot][0] != 10) {
                                if (this.cellEvents[slot][0] == 11) {
                                    markerCount++;
                                } else if (this.cellEvents[slot][0] == 14) {
                                    this.rawObjectIds[this.dynamicCount++] = this.cellEvents[slot][3];
                                }
                            } else {
                                // Packs extra into bits 16 and up: param 5 with extra 3 becomes
                                // 0x00030005, so bit 16 is extra bit 0 and bit 17 extra bit 1;
                                // field 4 is cleared to hold the sprite link later.
                                this.cellEvents[slot][3] &= 0xffff;
                                this.cellEvents[slot][3] |= this.cellEvents[slot][4] << 16;
                                this.cellEvents[slot][4] = 0;
                                if (this.cellEvents[slot][0] == 10) {
                                    // Only the first 8 boxes of each list are kept; later ones
                                    // cannot be chosen as the quest box.
                                    if (boxCount < this.boxIndices.length) {
                                        this.boxIndices[boxCount++] = slot;
                                    }
                                    if ((this.cellEvents[slot][3] & 0x10000) == 0 && unopenedCount < this.unopenedBoxes.length) {
                                        this.unopenedBoxes[unopenedCount++] = slot;
                                    }
                                }
                                // A type 0 event with bit 17 whose chest is already opened becomes
                                // type 10; its param keeps bit 16 and takes bits 8-15 as the box
                                // id, so 0x00020503 with chest 3 opened becomes 5.
                                if (this.cellEvents[slot][0] == 0 && (this.cellEvents[slot][3] & 0x20000) != 0) {
                                    int chestId = this.cellEvents[slot][3] & 0xff;
                                    if (Game.gameData.isChestOpened(chestId)) {
                                        // This conversion runs after the box lists were filled, so
                                        // converted rows are never picked as the quest box.
                                        this.cellEvents[slot][0] = 10;
                                        int boxId = this.cellEvents[slot][3] >> 8 & 0xff;
                                        this.cellEvents[slot][3] &= 0x10000;
                                        this.cellEvents[slot][3] |= boxId;
                                    }
                                }
                                staticEventCount++;
                            }
                        } else {
                            staticEventCount++;
                        }
                        offset += 10;
                        slot++;
                    }
                }
            }
        }

        // Sub-quest box placement runs only for index 10 and up, sub-group 2 and a target marker
        // equal to the stage.
        if (index >= 10 && 2 == Game.quests.getSubGroup(Game.gameData.getMapId())
                && Game.gameData.getTargetMarker() == stage) {
            int questBox = -1;
            // The box is picked once per stage, at random and preferring boxes with bit 16 clear,
            // and its row index is stored in the game data.
            if (!Game.gameData.isSubQuestBoxPlaced(stage)) {
                if (unopenedCount > 0) {
                    questBox = this.unopenedBoxes[BattleScreen.randomInt(unopenedCount)];
                } else if (boxCount > 0) {
                    questBox = this.boxIndices[BattleScreen.randomInt(boxCount)];
                }
                if (questBox >= 0) {
                    Game.gameData.setSubQuestBox(questBox);
                }
            }
            int placedBox = Game.gameData.getSubQuestBox();
            // The stored row is valid only if it still names a type 10 row of this map's table.
            if (placedBox >= 0 && placedBox < this.cellEvents.length && this.cellEvents[placedBox][0] == 10) {
                // Clearing bit 16 and setting bit 18 makes the box usable and makes openEvent
                // return the quest reward.
                this.cellEvents[placedBox][3] &= ~0x10000;
                this.cellEvents[placedBox][3] |= 0x40000;
            } else {
                System.out.println("Error:Can't set Treasure Box for SubQuest");
            }
        }

        // The record holds five entry groups; skipping all of them reaches the tile set list
        // whatever entryIndex was.
        int cursor = 4 + baseCount * 10;
        for (int n = 0; n < 5; n++) {
            int length = (data[cursor++] & 0xff) * 10;
            cursor += length;
        }
        int tileSetCount = data[cursor++] & 0xff;
        this.tileSprites = new Layout[tileSetCount];
        this.tileSpriteIds = new int[tileSetCount];
        this.tileFrameCounts = new int[tileSetCount];
        this.tileLimits = new int[tileSetCount];
        // The MC resource is read once and each tile set takes one of its records.
        byte[] chipData = BattleScreen.loadResource("/MC");
        for (int n = 0; n < tileSetCount; n++) {
            int chipId = data[cursor + n] & 0xff;
            // Only the last decimal digit picks the record: chip id 23 reads record 3.
            int chip = chipId % 10;
            byte[] record;
            if ((record = BattleScreen.readRecord(chipData, chip)) == null) {
                System.out.println("Error:cMap 1");
            }
            // The tint must be set before the layout loads its images so they carry the map's
            // palette.
            Layout.setTint(true, this.paletteRgb[0], this.paletteRgb[1], this.paletteRgb[2]);
            this.tileSprites[n] = new Layout();
            this.tileSprites[n].load(record, 0);
            this.tileSprites[n].setRegion(0, 0, -1, -1);
            this.tileSprites[n].loadImages();
            // Leaves layouts drawing into the scroll buffer.
            Layout.setGraphics(this.mapGraphics);
            this.tileSpriteIds[n] = chip;
            // Both set to 10 so tile bytes 0-99 draw and higher ones are skipped.
            this.tileFrameCounts[n] = 10;
            this.tileLimits[n] = 10;
        }

        // After the tile sets: width, height, lower, upper and overlay counts, the layer ids, then
        // one cell grid per layer.
        int layerPos = cursor + tileSetCount;
        this.mapWidth = data[layerPos++] & 0xff;
        this.mapHeight = data[layerPos++] & 0xff;
        this.lowerLayerCount = data[layerPos++] & 0xff;
        this.upperLayerCount = data[layerPos++] & 0xff;
        this.overlayCount = data[layerPos++] & 0xff;
        this.totalLayers = this.lowerLayerCount + this.upperLayerCount;
        this.layerIds = new byte[this.totalLayers + this.overlayCount];
        System.arraycopy(data, layerPos, this.layerIds, 0, this.totalLayers + this.overlayCount);
        int tilePos = layerPos + (this.totalLayers + this.overlayCount);
        this.layerTiles = new byte[this.totalLayers][];
        int cellCount = this.mapWidth * this.mapHeight;
        for (int n = 0; n < this.totalLayers; n++) {
            this.layerTiles[n] = new byte[cellCount];
            System.arraycopy(data, tilePos, this.layerTiles[n], 0, cellCount);
            tilePos += cellCount;
        }
        if (this.overlayCount > 0) {
            this.overlayTiles = new byte[this.overlayCount][];
            for (int n = 0; n < this.overlayCount; n++) {
                // Overlay grids are always 140 bytes whatever the map size.
                this.overlayTiles[n] = new byte[140];
                System.arraycopy(data, tilePos, this.overlayTiles[n], 0, 140);
                tilePos += 140;
            }
        }
        // A non-zero flag byte means a cell-type grid of the same size follows.
        if ((data[tilePos++] & 0xff) != 0) {
            this.cellTypes = new byte[cellCount];
            System.arraycopy(data, tilePos, this.cellTypes, 0, cellCount);
            tilePos += cellCount;
        }

        // Stays -1 when no kind 0 layout is loaded, and then no exit marker is created.
        this.exitIndex = -1;
        int blockTotal = 0;
        int switchTotal = 0;
        // Markers and event sprites share the trigger and static arrays, so their counts start the
        // totals.
        int triggerTotal = markerCount;
        int staticTotal = staticEventCount;
        int spriteTypeCount;
        // Object kinds are loaded when the map lists any or when events need the blank kind.
        if ((spriteTypeCount = data[tilePos++] & 0xff) > 0 || markerCount + staticEventCount > 0) {
            // Events need sprite kind 0; append it when the map does not list it
            int addBlank = 0;
            if (markerCount + staticEventCount > 0) {
                addBlank = 1;
                for (int n = 0; n < spriteTypeCount; n++) {
                    if ((data[tilePos + n] & 0xff) == 0) {
                        addBlank = 0;
                        break;
                    }
                }
            }
            // n equal to spriteTypeCount is the appended kind 0 entry when addBlank is 1.
            this.objectSprites = new Layout[spriteTypeCount + addBlank];
            for (int n = 0; n < spriteTypeCount + addBlank; n++) {
                int kind;
                if (addBlank != 0 && n == spriteTypeCount) {
                    kind = 0;
                } else {
                    kind = data[tilePos + n] & 0xff;
                }
                if (kind == 0) {
                    // Kind 0 serves both as event sprite and exit marker layout; if listed twice
                    // the later index wins.
                    this.blankSpriteIndex = n;
                    this.exitIndex = n;
                }
                byte[] record;
                // Kinds 0-5 read MOJ record kind; kind 8 reads TVC record tvcIndices[2], which is
                // 5.
                if (kind < 6) {
                    if (this.mojData == null) {
                        this.mojData = BattleScreen.loadResource("/MOJ");
                    }
                    record = BattleScreen.readRecord(this.mojData, kind);
                } else {
                    if (this.tvcData == null) {
                        this.tvcData = BattleScreen.loadResource("/TVC");
                    }
                    record = BattleScreen.readRecord(this.tvcData, tvcIndices[kind - 6]);
                }
                if (record == null) {
                    System.out.println("Error:cMap 2");
                }
                this.objectSprites[n] = new Layout();
                // Kind 0 is loaded untinted, since the tint is switched off after every load.
                if (kind != 0) {
                    Layout.setTint(true, this.paletteRgb[0], this.paletteRgb[1], this.paletteRgb[2]);
                }
                // Kinds 11 and up use the longer load form that fills scratchInts.
                if (kind >= 11) {
                    this.objectSprites[n].load(record, 0, 1, this.scratchInts, true);
                } else {
                    this.objectSprites[n].load(record, 0, true);
                }
                this.objectSprites[n].loadImages();
                Layout.setTint(false, 0, 0, 0);
            }
            tilePos += spriteTypeCount;
        }

        int placedCount;
        // Each placed sprite is 11 bytes: layout index, x, y, animation, frame, flags; flag 8 adds
        // three shorts (done animation, flag map, flag id) for 15 bytes.
        if (spriteTypeCount > 0 && (placedCount = data[tilePos++] & 0xff) > 0) {
            int placedStart = tilePos;
            // First pass only counts each group to size the arrays.
            for (int n = 0; n < placedCount; n++) {
                int anim = BattleScreen.readShort(data, tilePos + 5);
                int flags = BattleScreen.readShort(data, tilePos + 9);
                // With an animation: flag 0x10 makes a switch, neither 4 nor 8 a static, otherwise
                // a block; without one: flag 4 makes a trigger, otherwise a static frame.
                if (anim >= 0) {
                    if ((flags & 0x10) != 0) {
                        switchTotal++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        staticTotal++;
                    } else {
                        blockTotal++;
                    }
                } else if ((flags & 4) != 0) {
                    triggerTotal++;
                } else {
                    staticTotal++;
                }
                // Step must match the entry size or every later entry is misread.
                if ((flags & 8) != 0) {
                    tilePos += 15;
                } else {
                    tilePos += 11;
                }
            }
            if (blockTotal > 0) {
                this.blockEntities = new Sprite[blockTotal];
            }
            if (switchTotal > 0) {
                this.switchEntities = new Sprite[switchTotal];
            }
            if (triggerTotal > 0) {
                this.triggerEntities = new Sprite[triggerTotal];
            }
            if (staticTotal > 0) {
                this.staticEntities = new Sprite[staticTotal];
            }
            // Second pass rebuilds each sprite in the same order as the counting pass.
            int entryPos = placedStart;
            for (int n = 0; n < placedCount; n++) {
                int spriteIndex = data[entryPos] & 0xff;
                int anim = BattleScreen.readShort(data, entryPos + 5);
                int flags = BattleScreen.readShort(data, entryPos + 9);
                if (anim >= 0) {
                    int x = BattleScreen.readShort(data, entryPos + 1);
                    int y = BattleScreen.readShort(data, entryPos + 3);
                    if ((flags & 0x10) != 0) {
                        this.switchEntities[this.switchCount] = new Sprite(this.objectSprites[spriteIndex], x, y);
                        this.switchEntities[this.switchCount].setAnimForce(anim);
                        this.switchCount++;
                    } else if ((flags & 4) == 0 && (flags & 8) == 0) {
                        this.staticEntities[this.staticCount] = new Sprite(this.objectSprites[spriteIndex], x, y);
                        this.staticEntities[this.staticCount].setAnimForce(anim);
                        this.staticEntities[this.staticCount].computeBounds();
                        this.staticCount++;
                    } else {
                        this.blockEntities[this.blockCount] = new Sprite(this.objectSprites[spriteIndex], x, y);
                        if ((flags & 8) != 0) {
                            int doneAnim = BattleScreen.readShort(data, entryPos + 7);
                            int flagMap = BattleScreen.readShort(data, entryPos + 11);
                            int flagId = BattleScreen.readShort(data, entryPos + 13);
                            // When the event flag is already set the block shows the done
                            // animation reset to its start; otherwise the normal animation plays.
                            if (Game.gameData.checkEvent(flagMap, flagId)) {
                                this.blockEntities[this.blockCount].setAnimReset(doneAnim);
                            } else {
                                this.blockEntities[this.blockCount].setAnimForce(anim);
                            }
                            // Blocks whose flag lives on another map get draw flag 32768.
                            if (Game.gameData.getMapId() != flagMap) {
                                this.blockEntities[this.blockCount].addFlags(32768);
                            }
                        } else {
                            this.blockEntities[this.blockCount].setAnimForce(anim);
                        }
                        this.blockCount++;
                    }
                } else {
                    int x = BattleScreen.readShort(data, entryPos + 1);
                    int y = BattleScreen.readShort(data, entryPos + 3);
                    int frame;
                    // A negative frame only prints a message; the sprite is still created.
                    if ((frame = BattleScreen.readShort(data, entryPos + 7)) < 0) {
                        System.out.println(new StringBuffer().append("!!! Error:x=").append(x).append(",y=")
                                .append(y).append(" !!!").toString());
                    }
                    if ((flags & 4) != 0) {
                        this.triggerEntities[this.triggerCount] = new Sprite(this.objectSprites[spriteIndex], x, y, frame);
                        this.triggerCount++;
                    } else {
                        this.staticEntities[this.staticCount] = new Sprite(this.objectSprites[spriteIndex], x, y, frame);
                        this.staticCount++;
                    }
                }
                if ((flags & 8) != 0) {
                    entryPos += 15;
                } else {
                    entryPos += 11;
                }
            }
            // Blocks join the render list right away; triggers join after sorting below.
            for (int n = 0; n < this.blockCount; n++) {
                Game.gameData.addSprite(this.blockEntities[n]);
            }
        }

        // Each type 11 event becomes a trigger using the blank layout, frame 14, centred in its
        // cell by adding 12.
        if (markerCount > 0) {
            if (this.triggerEntities == null) {
                this.triggerEntities = new Sprite[markerCount];
            }
            for (int n = 0; n < this.cellEvents.length; n++) {
                if (this.cellEvents[n][0] == 11) {
                    this.triggerEntities[this.triggerCount] = new Sprite(this.objectSprites[this.blankSpriteIndex],
                            this.cellEvents[n][1] + 12, this.cellEvents[n][2] + 12, 14);
                    this.triggerCount++;
                }
            }
        }
        if (this.triggerEntities != null) {
            // Sorts only the filled range 0 to triggerCount - 1 before the triggers join the
            // render list.
            Game.sortSprites(this.triggerEntities, 0, this.triggerCount - 1);
            for (int n = 0; n < this.triggerCount; n++) {
                Game.gameData.addSprite(this.triggerEntities[n]);
            }
        }

        // cellEvents[n][4] of these events: bit 16 set while still usable, low 16 bits index the sprite
        if (staticEventCount > 0) {
            // Created here when the map placed no statics but has events needing sprites.
            if (this.staticEntities == null) {
                this.staticEntities = new Sprite[staticTotal];
            }
            for (int n = 0; n < this.cellEvents.length; n++) {
                if (this.cellEvents[n][0] == 12 || this.cellEvents[n][0] == 8 || this.cellEvents[n][0] == 0
                        || this.cellEvents[n][0] == 10) {
                    if (this.cellEvents[n][0] == 12) {
                        // Type 12 events with extra 0 play animation 8, others animation 6.
                        int anim = this.cellEvents[n][4] == 0 ? 8 : 6;
                        this.staticEntities[this.staticCount] = new Sprite(this.objectSprites[this.blankSpriteIndex],
                                this.cellEvents[n][1] + 12, this.cellEvents[n][2] + 12);
                        // Every event sprite is built with deactivate(0) before its animation is
                        // set.
                        this.staticEntities[this.staticCount].deactivate(0);
                        this.staticEntities[this.staticCount].setAnimForce(anim);
                    } else if (this.cellEvents[n][0] == 8) {
                        this.staticEntities[this.staticCount] = new Sprite(this.objectSprites[this.blankSpriteIndex],
                                this.cellEvents[n][1] + 12, this.cellEvents[n][2] + 12);
                        this.staticEntities[this.staticCount].deactivate(0);
                        // A switch already used on this stage shows animation 4 and is marked
                        // unusable; otherwise it plays 5 and bit 16 of field 4 marks it usable.
                        if (Game.gameData.isSwitchUsed(stage, n)) {
                            this.staticEntities[this.staticCount].setAnimReset(4);
                            this.cellEvents[n][4] = 0;
                        } else {
                            this.staticEntities[this.staticCount].setAnimForce(5);
                            this.cellEvents[n][4] = 65536;
                        }
                        // Low 16 bits link the row to its sprite: staticCount 7 with bit 16 gives
                        // 0x10007.
                        this.cellEvents[n][4] |= this.staticCount & 0xffff;
                    } else {
                        this.staticEntities[this.staticCount] = new Sprite(this.objectSprites[this.blankSpriteIndex],
                                this.cellEvents[n][1] + 12, this.cellEvents[n][2] + 12);
                        this.staticEntities[this.staticCount].deactivate(0);
                        // Param bit 16 picks the style: closed animation 15 or 14, opened 12 or
                        // 13.
                        boolean altStyle = (this.cellEvents[n][3] & 0x10000) != 0;
                        int closedAnim;
                        if (altStyle) {
                            closedAnim = 15;
                        } else {
                            closedAnim = 14;
                        }
                        // Chests check the opened state; boxes before the stage's quest box is
                        // placed become unusable (bit 16 set, animation 12) unless they hold the
                        // quest or an obtainable item; boxes after that follow the box registry.
                        if (this.cellEvents[n][0] == 0) {
                            int chestId = this.cellEvents[n][3] & 0xff;
                            if (Game.gameData.isChestOpened(chestId)) {
                                int openAnim;
                                if (altStyle) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                this.staticEntities[this.staticCount].setAnimReset(openAnim);
                                this.cellEvents[n][4] = 0;
                            } else {
                                this.staticEntities[this.staticCount].setAnimForce(closedAnim);
                                this.cellEvents[n][4] = 65536;
                            }
                        } else if (!Game.gameData.isSubQuestBoxPlaced(stage)) {
                            int boxId = this.cellEvents[n][3] & 0xff;
                            int item = Game.gameData.getBoxItem(boxId);
                            // A plain box with an item the player cannot obtain is shown with
                            // animation 12 and marked unusable.
                            if ((this.cellEvents[n][3] & 0x40000) == 0 && !BattleScreen.canObtain(item)) {
                                this.cellEvents[n][3] |= 0x10000;
                                this.staticEntities[this.staticCount].setAnimReset(12);
                                this.cellEvents[n][4] = 0;
                            } else {
                                // Any other box is recorded as pending for this stage and shown
                                // closed.
                                Game.gameData.markBoxPending(stage, n);
                                this.staticEntities[this.staticCount].setAnimForce(closedAnim);
                                this.cellEvents[n][4] = 65536;
                            }
                        } else if (Game.gameData.isBoxRegistered(stage, n)) {
                            // Registered boxes show opened or closed from the stage's saved state.
                            if (Game.gameData.isBoxOpened(stage, n)) {
                                int openAnim;
                                if (altStyle) {
                                    openAnim = 12;
                                } else {
                                    openAnim = 13;
                                }
                                this.staticEntities[this.staticCount].setAnimReset(openAnim);
                                this.cellEvents[n][4] = 0;
                            } else {
                                this.staticEntities[this.staticCount].setAnimForce(closedAnim);
                                this.cellEvents[n][4] = 65536;
                            }
                        } else {
                            // Boxes not registered on this stage are shown with animation 12 and
                            // made unusable.
                            this.cellEvents[n][3] |= 0x10000;
                            this.staticEntities[this.staticCount].setAnimReset(12);
                            this.cellEvents[n][4] = 0;
                        }
                        // Same sprite link as for switches; toggleEvent and openEvent read it
                        // back.
                        this.cellEvents[n][4] |= this.staticCount & 0xffff;
                    }
                    this.staticCount++;
                }
            }
        }

        if (this.dynamicCount > 0) {
            // matchFrames compacts the raw ids and writes a slot per id, negative for ids that give
            // no creature; the returned count sizes the array.
            int rawCount = this.dynamicCount;
            // rawObjectSlots keeps the raw order, so the loop below walks rawCount entries and
            // skips negative slots.
            this.dynamicCount = Creature.matchFrames(this.rawObjectIds, this.rawObjectSlots, rawCount);
            if (this.dynamicCount > 0) {
                this.dynamicObjects = new Creature[this.dynamicCount];
                int created = 0;
                // created counts only the creatures built so far and indexes dynamicObjects.
                for (int n = 0; n < rawCount; n++) {
                    if (this.rawObjectSlots[n] >= 0) {
                        // Reuse the layout of a creature created earlier with the same slot
                        Layout shared = null;
                        // The loop body is empty: the condition looks for an earlier creature
                        // whose decoder fits this slot and stops at the first non-null result.
                        for (int k = 0; k < created && (shared = this.dynamicObjects[k].decoderFor(this.rawObjectSlots[n])) == null; k++) {
                        }
                        int x = 0;
                        int y = 0;
                        // Position comes from the first type 14 event with this id, centred in its
                        // cell; with none the creature starts at (0, 0).
                        for (int k = 0; k < this.cellEvents.length; k++) {
                            if (this.cellEvents[k][0] == 14 && this.cellEvents[k][3] == this.rawObjectIds[n]) {
                                x = this.cellEvents[k][1] + 12;
                                y = this.cellEvents[k][2] + 12;
                                break;
                            }
                        }
                        this.dynamicObjects[created] = new Creature(this.rawObjectSlots[n], x, y, shared);
                        // Creatures hang under this map node; clearMap removes them from
                        // Game.screens.
                        NodeTree.attachChild(this.dynamicObjects[created], this);
                        created++;
                    }
                }
            }
        }

        // The exit marker starts off-map at (-1, -1) and stays on the last frame of animation 16
        // until setExitPosition restarts it.
        if (this.exitIndex >= 0) {
            this.exitMarker = new Sprite(this.objectSprites[this.exitIndex], -1, -1);
            this.exitMarker.setAnimReset(16);
        }
        // Resource caches are dropped once every layout is built.
        this.tvcData = null;
        this.mojData = null;
        // -1 includes bit 16, so the next onStart redraws every layer.
        this.dirtyFlags = -1;
        Game.gameData.onMapLoaded(stage);
        Game.statusBar.dirty = true;
    }

    /**
     * Moves a block sprite into a sprite slot and empties its block entry so map code stops
     * animating it; it is added to the render list only in state 0; returns the slot, or -1 when
     * absent or no slot is free.
     */
    public final int addBlockToSlots(int blockIndex) {
        int slot = -1;
        if (this.blockEntities != null && this.blockEntities[blockIndex] != null) {
            if ((slot = this.addSprite(this.blockEntities[blockIndex], false, viewState == 0)) != -1) {
                blockEntities[blockIndex] = null;
            }
        }

        return slot;
    }

    /**
     * A point is blocked by any event cell of type 1 or 11, a type 0 or 10 whose param bit 16 is
     * clear, or a usable type 8 switch; each covers the 24-pixel cell from its x, y.
     */
    private boolean isClearOf(int x, int y) {
        if (this.cellEvents == null) {
            return true;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 1 || (this.cellEvents[i][0] == 0 && (this.cellEvents[i][3] & 65536) == 0)
                    || (this.cellEvents[i][0] == 10 && (this.cellEvents[i][3] & 65536) == 0) || this.cellEvents[i][0] == 11
                    || (this.cellEvents[i][0] == 8 && (this.cellEvents[i][4] & 65536) != 0)) {
                // An event at (48, 72) covers x 48-72 and y 72-96.
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 24;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(tmpRect, x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns 2 when an event or creature blocks, 1 when the cell grid or map edge blocks and 0
     * when the step is free.
     */
    public final int moveCheck(int x, int y) {
        if (!isClearOf(x, y)) {
            return 2;
        }
        for (int i = 0; i < this.dynamicCount; i++) {
            this.dynamicObjects[i].getPosition(this.tmpPoint);
            int dx = x - this.tmpPoint[0];
            int dy = y - this.tmpPoint[1];
            // Squared distance under 128 means within about 11 pixels: dx 8, dy 8 gives exactly
            // 128 and is free.
            if (dx * dx + dy * dy < 128) {
                return 2;
            }
        }
        // Without a cell grid nothing else is checked, not even the map edges.
        if (this.cellTypes == null) {
            return 0;
        }
        if (x < 0 || y < 0) {
            return 1;
        }
        // Negative coordinates were rejected above because integer division would map -5 to column
        // 0.
        int col = x / 24;
        int row = y / 24;
        if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight) {
            return 1;
        }
        int newType = this.cellTypes[row * this.mapWidth + col] & 0xFF;
        // Cell rules apply only when the point is in a different cell from cursorCell; moving
        // inside the current cell always passes.
        if (this.cursorCell[0] != col || this.cursorCell[1] != row) {
            // Type 0 cells are never entered.
            if (newType == 0) {
                return 1;
            }
            // Types 255 and 4 are never crossed directly in either direction.
            if (this.cursorCell[2] == 255 && newType == 4) {
                return 1;
            }
            if (this.cursorCell[2] == 4 && newType == 255) {
                return 1;
            }
            // Leaving type 5 with a column change needs the cell in the old row and new column to
            // be type 5, so a purely sideways step off type 5 is refused and only vertical or
            // diagonal steps beside more type 5 work.
            if (this.cursorCell[2] == 5 && newType != 5) {
                if (this.cursorCell[0] != col) {
                    int idx = this.cursorCell[1] * this.mapWidth + col;
                    if ((this.cellTypes[idx] & 0xFF) != 5) {
                        return 1;
                    }
                }
            }
            // Entering type 5 from 255 or 4 with a column change needs the cell in the new row and
            // old column to be type 5, so a sideways step into it is refused.
            if ((this.cursorCell[2] == 255 || this.cursorCell[2] == 4) && newType == 5) {
                if (this.cursorCell[0] != col) {
                    int idx = row * this.mapWidth + this.cursorCell[0];
                    if ((this.cellTypes[idx] & 0xFF) != 5) {
                        return 1;
                    }
                }
            }
            // Leaving a type 1 cell depends on cursorCell[3]: with 0 the next cell may not be type
            // 4, with 1 it may not be type 255, so the player leaves on the level it came from.
            if (this.cursorCell[2] == 1 && newType == 255 && this.cursorCell[3] != 0) {
                return 1;
            }
            if (this.cursorCell[2] == 1 && newType == 4 && this.cursorCell[3] != 1) {
                return 1;
            }
            // Type 3 cells apply the same rule; unlike type 1 they also stop creatures
            // (moveCheckSimple).
            if (this.cursorCell[2] == 3 && this.cursorCell[3] == 0 && newType == 4) {
                return 1;
            }
            if (this.cursorCell[2] == 3 && this.cursorCell[3] == 1 && newType == 255) {
                return 1;
            }
        }
        return 0;
    }

    /** Collision check against events, the player and the cell types, without level transitions. */
    public final int moveCheckSimple(int x, int y) {
        // Unlike moveCheck it ignores creatures and cursorCell and treats only cell types 0 and 3
        // as walls.
        if (!isClearOf(x, y)) {
            return 2;
        }
        // Keeps creatures out of the same 128 squared-pixel radius around the player.
        GameFlow.memoryManager.fetchPosition(this.tmpPoint);
        int dx = x - this.tmpPoint[0];
        int dy = y - this.tmpPoint[1];
        if (dx * dx + dy * dy < 128) {
            return 2;
        }
        if (this.cellTypes == null) {
            return 0;
        }
        if (x < 0 || y < 0) {
            return 1;
        }
        int col = x / 24;
        int row = y / 24;
        if (col < 0 || col >= this.mapWidth || row < 0 || row >= this.mapHeight) {
            return 1;
        }
        int type = this.cellTypes[row * this.mapWidth + col] & 0xFF;
        if (type != 0 && type != 3) {
            return 0;
        }
        return 1;
    }

    /**
     * spawnKey packs a key: low 16 bits match field 3 of a type 3 event, high 16 bits match field 4,
     * e.g. 0x00020005 looks for (5, 2). With no match the first type 3 event is used; with none at
     * all the result stays (0, 0).
     */
    public final void findSpawnPoint(int[] result, int spawnKey) {
        result[0] = 0;
        result[1] = 0;
        if (this.cellEvents == null) {
            return;
        }
        int fallback = -1;
        // Shifting before masking keeps both halves as 16-bit values even for a negative key.
        int keyLow = spawnKey & 0xFFFF;
        int keyHigh = (spawnKey >> 16) & 0xFFFF;
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 3) {
                if (fallback < 0) {
                    fallback = i;
                }
                // Type 3 rows keep field 4 unpacked, unlike types 0 and 10.
                if (this.cellEvents[i][3] == keyLow
                        && this.cellEvents[i][4] == keyHigh) {
                    result[0] = this.cellEvents[i][1] + 12;
                    result[1] = this.cellEvents[i][2] + 12;
                    return;
                }
            }
        }
        // The fallback is the first type 3 row in table order.
        if (fallback >= 0) {
            result[0] = this.cellEvents[fallback][1] + 12;
            result[1] = this.cellEvents[fallback][2] + 12;
        }
    }

    /**
     * Returns the first creature, in creation order, within about 23 pixels (squared distance
     * under 550), and places the shared menu rect 40 by 50 above it in screen coordinates.
     */
    public final Creature findDynamicAt(int[] point) {
        for (int i = 0; i < this.dynamicCount; i++) {
            this.dynamicObjects[i].getPosition(this.tmpPoint);
            int dx = point[0] - this.tmpPoint[0];
            int dy = point[1] - this.tmpPoint[1];
            if (dx * dx + dy * dy < 550) {
                // Converts the creature's world position to screen pixels, centring the 40-pixel
                // width and lifting by playerHeight.
                MemoryManager.menuRect[0] = this.tmpPoint[0] - GameMap.instance.cameraX - 20;
                MemoryManager.menuRect[1] = this.tmpPoint[1] - GameMap.instance.cameraY - MemoryManager.playerHeight;
                MemoryManager.menuRect[2] = 40;
                MemoryManager.menuRect[3] = 50;
                return this.dynamicObjects[i];
            }
        }
        return null;
    }

    /**
     * Returns the extra field of a type 4 event covering the point whose param is the current map
     * id and whose event flag is still unset; -1 when none applies.
     */
    public final int getTriggerValue(int[] point) {
        if (this.cellEvents == null) {
            return -1;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 4) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 24;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(tmpRect, point[0], point[1])
                        && Game.gameData.getMapId() == this.cellEvents[i][3]
                        && !Game.gameData.checkEvent(this.cellEvents[i][3], this.cellEvents[i][4])) {
                    return this.cellEvents[i][4];
                }
            }
        }
        return -1;
    }

    /**
     * Fills result with param and extra of the first type 2 event covering the point.
     */
    public final boolean findDoorTarget(int[] point, int[] result) {
        if (this.cellEvents == null) {
            return false;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 2) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 24;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(tmpRect, point[0], point[1])) {
                    result[0] = this.cellEvents[i][3];
                    result[1] = this.cellEvents[i][4];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the type 13 event under the point: extra's low byte names the destination by param, its
     * high byte a direction that moves the result one cell away from that event's centre.
     */
    public final boolean findTeleportTarget(int[] point, int[] result) {
        if (this.cellEvents == null) {
            return false;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 13) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 24;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(tmpRect, point[0], point[1])) {
                    int targetKey = this.cellEvents[i][4] & 0xFF;
                    int direction = (this.cellEvents[i][4] >> 8) & 0xFF;
                    // Scans the whole table, so a teleport whose target key equals its own param
                    // finds itself when it comes first.
                    for (int j = 0; j < this.cellEvents.length; j++) {
                        if (this.cellEvents[j][0] == 13 && this.cellEvents[j][3] == targetKey) {
                            result[0] = this.cellEvents[j][1] + 12;
                            result[1] = this.cellEvents[j][2] + 12;
                            // Direction 0 moves up, 1 down, 2 right, 3 left in screen orientation;
                            // destination (96, 48) with direction 1 gives (108, 84); other values
                            // add no offset.
                            switch (direction) {
                            case 0:
                                result[1] -= 24;
                                break;
                            case 1:
                                result[1] += 24;
                                break;
                            case 2:
                                result[0] += 24;
                                break;
                            case 3:
                                result[0] -= 24;
                                break;
                            }
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True after the last tracked cell of type 4 and until a type 255 cell.
     */
    public final boolean isCursorFlagged() {
        return this.cursorCell[3] == 1;
    }

    /**
     * Type 5 events always apply and 6, 7 and 9 only with game flags 0, 1 and 2; returns 0 for no
     * hit, 1 for a hit and 2 for a hit in the lower half of a type 5-7 strip, with type and param
     * in result.
     */
    public final int findAreaEvent(int[] point, int[] result) {
        if (this.cellEvents == null) {
            return 0;
        }
        boolean condA = Game.gameData.hasFlag(0);
        boolean condB = Game.gameData.hasFlag(1);
        boolean condC = Game.gameData.hasFlag(2);
        int i = 0;
        while (i < this.cellEvents.length) {
            if (this.cellEvents[i][0] == 5
             || (this.cellEvents[i][0] == 6 && condA)
             || (this.cellEvents[i][0] == 7 && condB)
             || (this.cellEvents[i][0] == 9 && condC)) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                // Types 5-7 cover only the left 12 pixels of their cell, type 9 the full width.
                int width = 24;
                if (this.cellEvents[i][0] == 5
                 || this.cellEvents[i][0] == 6
                 || this.cellEvents[i][0] == 7) {
                    width = 12;
                }
                this.tmpRect[2] = this.cellEvents[i][1] + width;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(tmpRect, point[0], point[1])) {
                    result[0] = this.cellEvents[i][0];
                    result[1] = this.cellEvents[i][3];
                    if (this.cellEvents[i][0] == 5
                     || this.cellEvents[i][0] == 6
                     || this.cellEvents[i][0] == 7) {
                        // Example: event at (0, 0), point (6, 18) lies in the 12 by 24 strip but
                        // not in its top 12 rows, so the result is 2.
                        this.tmpRect[3] = this.cellEvents[i][2] + 12;
                        if (!BattleScreen.containsPoint(tmpRect, point[0], point[1])) {
                            return 2;
                        }
                    }
                    return 1;
                }
            }
            i++;
        }
        return 0;
    }

    /**
     * True when the point lies in a type 12 event cell; openTreasure retires the row so later
     * calls miss it.
     */
    public final boolean hitsType12(int[] point) {
        if (this.cellEvents == null) {
            return false;
        }

        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 12) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 24;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                    return true;
                }
            }
        }

        return false;
    }

    /** Starts scrolling the view toward the pointer position. */
    public final void pan() {
        this.panning = true;
        this.panCounter = 0;
        int[] playerPos = new int[2];
        GameFlow.memoryManager.fetchPosition(playerPos);
        // The pointer's offset from the player's screen position becomes the pan distance.
        this.panDeltaX = Game.pointerX - (playerPos[0] - this.cameraX);
        this.panDeltaY = Game.pointerY - (playerPos[1] - this.cameraY);
        // Extra 8 pixels past the pointer on each axis.
        this.panDeltaX += this.panDeltaX > 0 ? 8 : -8;
        this.panDeltaY += this.panDeltaY > 0 ? 8 : -8;
    }

    /**
     * Needs the exitMarker, which loadMap creates only when a kind 0 layout exists; update hides
     * the marker again when the animation ends.
     */
    public final void setExitPosition(int[] pos) {
        this.exitMarker.setPosFrom(pos);
        this.exitMarker.setAnimForce(16);
        this.exitMarker.computeBounds();
    }

    /**
     * Change view state (4 shows the overview map).
     * Returns true when sprite resources were released.
     */
    public final boolean setViewState(int newState, int menuType) {
        // Every call sets the flag, including the early returns below.
        this.redrawNeeded = true;

        // Overview: blocks and triggers leave the render list and the buffer is overwritten with a
        // 4-pixel-per-cell map centred in the screen area.
        if (newState == 4) {
            this.viewState = newState;
            for (int i = 0; i < this.blockCount; i++) {
                Game.gameData.removeSprite(this.blockEntities[i]);
            }
            for (int i = 0; i < this.triggerCount; i++) {
                Game.gameData.removeSprite(this.triggerEntities[i]);
            }
            this.mapGraphics.setClip(0, 0, 264, 360);
            this.mapGraphics.setColor(0);
            this.mapGraphics.fillRect(0, 0, Game.WIDTH, 336);
            // Example: 30 cell rows take 120 pixels, so offY is (336 - 120) / 2 = 108.
            int offX = (Game.WIDTH - (this.mapWidth << 2)) / 2;
            int offY = (336 - (this.mapHeight << 2)) / 2;
            if (this.cellTypes != null) {
                for (int y = 0; y < this.mapHeight; y++) {
                    for (int x = 0; x < this.mapWidth; x++) {
                        int cellType = this.cellTypes[y * this.mapWidth + x] & 0xFF;
                        // Cells of types 0 and 3, the ones moveCheckSimple refuses, stay blank.
                        if (cellType == 0 || cellType == 3) {
                            continue;
                        }
                        // Types 4 and 1 share one colour and every other walkable type another.
                        if (cellType != 4 && cellType != 1) {
                            this.mapGraphics.setColor(5877584);
                        } else {
                            this.mapGraphics.setColor(2421006);
                        }
                        this.mapGraphics.fillRect(offX + (x << 2), offY + (y << 2), 4, 4);
                    }
                }
            }
            GameFlow.memoryManager.fetchPosition(this.tmpPoint);
            // The player's cell gets its own colour, then type 2 event cells are drawn in a last
            // colour.
            this.mapGraphics.setColor(16711680);
            this.mapGraphics.fillRect(offX + (this.tmpPoint[0] / 24 << 2), offY + (this.tmpPoint[1] / 24 << 2), 4, 4);
            this.mapGraphics.setColor(65535);
            if (this.cellEvents != null) {
                for (int i = 0; i < this.cellEvents.length; i++) {
                    if (this.cellEvents[i][0] == 2) {
                        this.tmpPoint[0] = this.cellEvents[i][1] + 12;
                        this.tmpPoint[1] = this.cellEvents[i][2] + 12;
                        this.mapGraphics.fillRect(offX + (this.tmpPoint[0] / 24 << 2), offY + (this.tmpPoint[1] / 24 << 2), 4, 4);
                    }
                }
            }
            return false;
        }

        // Back from the overview: the buffer is redrawn and the sprites removed above rejoin the
        // render list.
        if (this.viewState == 4 && newState == 0) {
            this.viewState = newState;
            System.arraycopy(screenRect, 0, this.dirtyClip, 0, 4);
            this.drawAllLayers();
            for (int i = 0; i < this.blockCount; i++) {
                Game.gameData.addSprite(this.blockEntities[i]);
            }
            for (int i = 0; i < this.triggerCount; i++) {
                Game.gameData.addSprite(this.triggerEntities[i]);
            }
            return false;
        }

        boolean released = false;
        // Moving between two non-zero states, or from 0 to 0, usually keeps the buffer as it is
        // and returns early.
        if ((this.viewState == 0 && newState == 0) || (this.viewState != 0 && newState != 0)) {
            // Leaving 1 or 2 with a pending scroll turns it into a full redraw, since the buffer
            // no longer matches a one-cell shift.
            if ((this.viewState == 1 || this.viewState == 2) && (this.dirtyFlags & 63) != 0) {
                this.dirtyFlags |= 16;
            }
            // Map 61 also forces a full redraw when going from 1 to 2 or into 1 with a
            // non-negative menuType, because its overlay choice depends on these.
            if (this.mapIndex == 61 && ((this.viewState == 1 && newState == 2) || newState == 1 && menuType >= 0)) {
                this.dirtyFlags |= 16;
            }
            this.viewState = newState;
            // Map 61 rebuilds on any pending flag; other maps rebuild only when entering state 2
            // with pending flags.
            if (this.mapIndex == 61) {
                if (this.dirtyFlags == 0) {
                    return false;
                }
            } else if (this.viewState != 2 || this.dirtyFlags == 0) {
                return false;
            }
        }

        this.viewState = newState;

        // Return to state 0 from a snapshot state: tiles and images reload, sprites rejoin the
        // render list, creatures go to state 0 and -1 forces a full redraw.
        if (this.viewState == 0) {
            this.refreshTiles();
            for (int i = 0; i < this.blockCount; i++) {
                Game.gameData.addSprite(this.blockEntities[i]);
            }
            for (int i = 0; i < this.triggerCount; i++) {
                Game.gameData.addSprite(this.triggerEntities[i]);
            }
            for (int i = 0; i < this.dynamicCount; i++) {
                this.dynamicObjects[i].setState(0);
            }
            this.dirtyFlags = -1;
        } else {
            // Snapshot: everything visible is drawn into the buffer once, so the non-zero states
            // only copy from it and tile images can be released.
            this.refreshTiles();
            for (int i = 0; i < this.blockCount; i++) {
                Game.gameData.addSprite(this.blockEntities[i]);
            }
            for (int i = 0; i < this.triggerCount; i++) {
                Game.gameData.addSprite(this.triggerEntities[i]);
            }
            // A pending scroll is applied first so the snapshot starts from the current view.
            if ((this.dirtyFlags & 63) != 0) {
                System.arraycopy(screenRect, 0, this.dirtyClip, 0, 4);
                if ((this.dirtyFlags & 16) != 0) {
                    this.drawAllLayers();
                } else if ((this.dirtyFlags & 15) != 0) {
                    this.drawViewport(this.dirtyFlags);
                }
                this.dirtyFlags = 0;
            }
            for (int i = 0; i < this.staticCount; i++) {
                if (this.staticEntities[i].getState() == 0) {
                    // cameraX - subX equals viewX, so these world sprites land at buffer
                    // coordinates.
                    this.staticEntities[i].tryPaint(this.mapGraphics, this.cameraX - this.subX, this.cameraY - this.subY, true);
                }
            }
            // Blocks and triggers were added above so they appear in this snapshot of the render
            // list.
            Game.gameData.prepareSprites();
            for (int i = 0; i < this.triggerCount; i++) {
                this.triggerEntities[i].computeBounds();
            }
            Game.gameData.drawSprites(this.mapGraphics, this.cameraX - this.subX, this.cameraY - this.subY, true);
            // After the snapshot they leave the render list again so the states that follow do not
            // draw them twice.
            for (int i = 0; i < this.triggerCount; i++) {
                Game.gameData.removeSprite(this.triggerEntities[i]);
            }
            for (int i = 0; i < this.blockCount; i++) {
                Game.gameData.removeSprite(this.blockEntities[i]);
            }
            // The upper layers cover the whole buffer, not just the visible screen rect.
            System.arraycopy(wideRect, 0, this.dirtyClip, 0, 4);
            this.drawUpperLayers(this.mapGraphics, this.subX, this.subY);
            for (int i = 0; i < this.switchCount; i++) {
                this.switchEntities[i].tryPaint(this.mapGraphics, this.cameraX - this.subX, this.cameraY - this.subY, true);
            }
            boolean creatureReleased = false;
            // Each creature reports through setState(1) whether it released images.
            for (int i = 0; i < this.dynamicCount; i++) {
                if (this.dynamicObjects[i].setState(1)) {
                    creatureReleased = true;
                }
            }
            if (this.viewState == 1 || this.viewState == 2) {
                boolean showOverlay = false;
                // On map 61 the second overlay shows only in state 1 with a non-negative menuType;
                // on map 16 it shows whenever the player is outside every preset rect. Elsewhere
                // the first overlay is used.
                if (this.mapIndex == 61) {
                    if (this.viewState == 1 && menuType >= 0) {
                        showOverlay = true;
                    }
                } else if (this.mapIndex == 16) {
                    GameFlow.memoryManager.fetchPosition(this.tmpPoint);
                    boolean inPresetRect = false;
                    for (int i = 0; i < this.presetRects.length; i++) {
                        if (BattleScreen.containsPoint(presetRects[i], this.tmpPoint[0], this.tmpPoint[1])) {
                            inPresetRect = true;
                            break;
                        }
                    }
                    if (!inPresetRect) {
                        showOverlay = true;
                    }
                }
                // The overlay index must exist: the second overlay needs overlayCount of at least
                // 2.
                if (this.overlayCount > (showOverlay ? 1 : 0) && BattleScreen.isValidRect(this.dirtyClip)) {
                    this.mapGraphics.setClip(this.dirtyClip[0], this.dirtyClip[1], this.dirtyClip[2] - this.dirtyClip[0], this.dirtyClip[3] - this.dirtyClip[1]);
                    // Overlay tile sets follow the regular layers in layerIds.
                    byte layerId = this.layerIds[this.totalLayers + (showOverlay ? 1 : 0)];
                    for (int row = 0; row < 14; row++) {
                        for (int col = 0; col < 10; col++) {
                            int tileIdx = this.overlayTiles[(showOverlay ? 1 : 0)][col + row * 10] & 0xFF;
                            int frameNum = tileIdx / this.tileFrameCounts[layerId];
                            if (frameNum < this.tileLimits[layerId]) {
                                Layout.setGraphics(this.mapGraphics);
                                // Adding subX, subY keeps overlays fixed to the screen once the
                                // buffer is copied from (subX, subY).
                                this.tileSprites[layerId].drawFrame(tileIdx, col * 24 + this.subX, row * 24 + this.subY, 0);
                            }
                        }
                    }
                }
            }
            // Returns true when tile or object sprites were released or a creature released its
            // images, so the caller knows resources must be reloaded later.
            released = this.unloadTiles();
            if (creatureReleased) {
                released = true;
            }
        }

        // The next onStart copies the whole screen from the new buffer.
        System.arraycopy(screenRect, 0, this.dirtyClip, 0, 4);
        return released;
    }

    public final void setHighlighted(boolean highlighted) {
        for (int i = 0; i < this.dynamicCount; i++) {
            this.dynamicObjects[i].setHighlighted(highlighted);
        }
    }

    /**
     * Centres the camera on target as far as the map edges allow and updates the scroll flags.
     */
    public final void setCamera(int[] target) {
        this.clampView(target, this.tmpPoint);
        this.cameraX = this.tmpPoint[0];
        this.cameraY = this.tmpPoint[1];
        this.updateScroll();
    }

    /**
     * Sets the top-left directly and clamps it so the screen stays within the map pixels.
     */
    public final void setCameraPos(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        int mapPixelWidth = this.mapWidth * 24;
        int mapPixelHeight = this.mapHeight * 24;
        if (this.cameraX + Game.WIDTH > mapPixelWidth) {
            this.cameraX = mapPixelWidth - Game.WIDTH;
        }

        if (this.cameraY + 336 > mapPixelHeight) {
            this.cameraY = mapPixelHeight - 336;
        }

        this.updateScroll();
    }

    /**
     * Tracks the cell under a point; the level in cursorCell[3] changes only on cells of type 255
     * (to 0) or 4 (to 1), so it survives crossing other types.
     */
    public final void setCursorAt(int x, int y) {
        if (this.cellTypes == null) {
            return;
        }

        int col = x / 24;
        int row = y / 24;
        // Points outside the grid leave cursorCell unchanged.
        if (col >= 0 && col < this.mapWidth && row >= 0 && row < this.mapHeight) {
            int type = this.cellTypes[row * this.mapWidth + col] & 255;
            this.cursorCell[0] = col;
            this.cursorCell[1] = row;
            this.cursorCell[2] = type;
            if (type == 255 || type == 4) {
                this.cursorCell[3] = type == 255 ? 0 : 1;
            }
        }
    }

    /**
     * Copies all four cursor values, so a caller can save and later restore them through
     * setCursorCell.
     */
    public final void getCursorCell(int[] out) {
        System.arraycopy(this.cursorCell, 0, out, 0, this.cursorCell.length);
    }

    public final void setCursorCell(int[] cell) {
        System.arraycopy(cell, 0, this.cursorCell, 0, this.cursorCell.length);
    }

    /**
     * Marks a type 8 switch used: its sprite plays animation 4, bit 16 of field 4 is cleared so it
     * stops blocking and stops matching findCatchTarget, and the use is saved per stage.
     */
    public final void toggleEvent(int eventIndex) {
        if (this.cellEvents == null || eventIndex >= this.cellEvents.length) {
            return;
        }

        if (this.cellEvents[eventIndex][0] == 8) {
            Sprite sprite = this.staticEntities[this.cellEvents[eventIndex][4] & 65535];
            sprite.setAnimForce(4);
            // -65537 is ~0x10000, clearing only the usable bit and keeping the sprite link.
            this.cellEvents[eventIndex][4] &= -65537;
            Game.gameData.setSwitchUsed(GameFlow.instance.getStage(), eventIndex);
        }

    }

    /**
     * Finds a usable type 8 switch next to the point and returns its row, or -1; direction gets 4
     * for the left strip, 8 for the right and 2 for the one below.
     */
    public final int findCatchTarget(int[] point, int[] direction) {
        int found = 0;
        found = -1;
        // Only possible at level 0 of cursorCell.
        if (this.cursorCell[3] != 0) {
            return -1;
        }

        // Also needs game flag 3.
        if (Game.gameData.hasFlag(3) && this.cellEvents != null) {
            for (int i = 0; i < this.cellEvents.length; i++) {
                if (this.cellEvents[i][0] == 8 && (this.cellEvents[i][4] & 65536) != 0) {
                    // Each strip is 12 pixels deep beside the 24-pixel cell; the side above the
                    // cell is not tested.
                    this.tmpRect[0] = this.cellEvents[i][1] - 12;
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.cellEvents[i][1];
                    this.tmpRect[3] = this.cellEvents[i][2] + 24;
                    if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                        setMenuRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                        direction[0] = 4;
                        found = i;
                        break;
                    }

                    this.tmpRect[0] = this.cellEvents[i][1] + 24;
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.cellEvents[i][1] + 24 + 12;
                    this.tmpRect[3] = this.cellEvents[i][2] + 24;
                    if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                        setMenuRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                        direction[0] = 8;
                        found = i;
                        break;
                    }

                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2] + 24;
                    this.tmpRect[2] = this.cellEvents[i][1] + 24;
                    this.tmpRect[3] = this.cellEvents[i][2] + 24 + 12;
                    if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                        setMenuRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                        direction[0] = 2;
                        found = i;
                        break;
                    }
                }
            }
        }

        return found;
    }

    /**
     * Returns the row of a usable type 0 or 10 event reachable from the point, or -1, and places
     * the menu rect near it.
     */
    public final int findChestAt(int[] point) {
        if (this.cellEvents == null) {
            return -1;
        }

        for (int i = 0; i < this.cellEvents.length; ++i) {
            if ((this.cellEvents[i][0] == 0 || this.cellEvents[i][0] == 10) && (this.cellEvents[i][4] & 65536) != 0) {
                // With param bit 16 set the point must lie inside the cell itself.
                if ((this.cellEvents[i][3] & 65536) != 0) {
                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.tmpRect[0] + 24;
                    this.tmpRect[3] = this.tmpRect[1] + 24;
                    if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                        // Place the menu rect over the sprite standing inside the chest cell
                        int screenX = 0;
                        int screenY = 0;
                        int s = 0;
                        // Uses the first static sprite whose position lies strictly inside the
                        // cell, which includes the centred event sprite; with none the rect is
                        // based on screen point (0, 0).
                        while (s < this.staticCount) {
                            if (this.staticEntities[s].posX <= this.tmpRect[0] || this.staticEntities[s].posX >= this.tmpRect[2]
                                    || this.staticEntities[s].posY <= this.tmpRect[1] || this.staticEntities[s].posY >= this.tmpRect[3]) {
                                s++;
                                continue;
                            }
                            int height = this.staticEntities[s].bounds[3] - this.staticEntities[s].bounds[1];
                            screenX = this.staticEntities[s].posX - instance.cameraX;
                            screenY = this.staticEntities[s].posY - instance.cameraY + MemoryManager.playerHeight;
                            // A sprite in state 1 on frame 2 lifts the rect by half its height.
                            if (this.staticEntities[s].getState() == 1 && this.staticEntities[s].frameId == 2) {
                                screenY -= height / 2;
                            }
                            break;
                        }
                        MemoryManager.menuRect[0] = screenX - 20;
                        MemoryManager.menuRect[1] = screenY - 20 - 30;
                        MemoryManager.menuRect[2] = 40;
                        MemoryManager.menuRect[3] = 40;
                        return i;
                    }
                } else {
                    // With bit 16 clear the hit area is a plus shape: an event at (48, 48) reacts
                    // to x 48-72 with y 36-84, or to x 36-84 with y 48-72.
                    this.tmpRect[0] = this.cellEvents[i][1];
                    this.tmpRect[1] = this.cellEvents[i][2] - 12;
                    this.tmpRect[2] = this.tmpRect[0] + 24;
                    this.tmpRect[3] = this.tmpRect[1] + 48;
                    if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                        setMenuRect(this.cellEvents[i][1] - 10, this.cellEvents[i][2] - 10, 40, 40);
                        return i;
                    }

                    this.tmpRect[0] = this.cellEvents[i][1] - 12;
                    this.tmpRect[1] = this.cellEvents[i][2];
                    this.tmpRect[2] = this.tmpRect[0] + 48;
                    this.tmpRect[3] = this.tmpRect[1] + 24;
                    if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                        setMenuRect(this.cellEvents[i][1] - 10, this.cellEvents[i][2] - 10, 40, 40);
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * Opens a type 0 or 10 event: shows its opened animation, marks it unusable, saves the state
     * and writes the item into reward[0]; returns true only for the quest box, whose reward comes
     * from the quest data.
     */
    public final boolean openEvent(int eventIndex, int[] reward) {
        boolean questReward = false;
        if (this.cellEvents != null && eventIndex < this.cellEvents.length
                && (this.cellEvents[eventIndex][0] == 0 || this.cellEvents[eventIndex][0] == 10)) {
            int openAnim;
            if ((this.cellEvents[eventIndex][3] & 65536) != 0) {
                openAnim = 12;
            } else {
                openAnim = 13;
            }

            this.staticEntities[this.cellEvents[eventIndex][4] & 65535].setAnimForce(openAnim);
            // Clearing the usable bit stops findChestAt from returning this row again.
            this.cellEvents[eventIndex][4] &= -65537;
            if (this.cellEvents[eventIndex][0] == 0) {
                int chestId = this.cellEvents[eventIndex][3] & 255;
                Game.gameData.setChestOpened(chestId);
                reward[0] = Game.gameData.getChestItem(chestId);
            } else {
                Game.gameData.setBoxOpened(GameFlow.instance.getStage(), eventIndex);
                // Bit 18 was set by loadMap on the sub-quest box.
                if ((this.cellEvents[eventIndex][3] & 262144) != 0) {
                    reward[0] = Game.quests.getRewardId(Game.gameData.getMapId());
                    questReward = true;
                } else {
                    int boxId = this.cellEvents[eventIndex][3] & 255;
                    reward[0] = Game.gameData.getBoxItem(boxId);
                }
            }
        }

        return questReward;
    }

    /**
     * The hit area extends 12 pixels past each side of a type 1 cell, 48 by 48 in all.
     */
    public final boolean hitsType1(int[] point) {
        if (this.cellEvents == null) {
            return false;
        }

        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 1) {
                this.tmpRect[0] = this.cellEvents[i][1] - 12;
                this.tmpRect[1] = this.cellEvents[i][2] - 12;
                this.tmpRect[2] = this.tmpRect[0] + 48;
                this.tmpRect[3] = this.tmpRect[1] + 48;
                if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                    setMenuRect(this.cellEvents[i][1] - 8, this.cellEvents[i][2] - 15, 40, 40);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Takes a rect in screen coordinates; rects fully outside the screen are ignored, others grow
     * dirtyClip and are cut back to the screen.
     */
    public final void markDirty(int[] rect) {
        if (BattleScreen.intersects(rect, screenRect)) {
            BattleScreen.unionRect(this.dirtyClip, rect);
            BattleScreen.clipRect(this.dirtyClip, screenRect);
        }
    }

    /**
     * Opens the type 12 treasure covering the point: the event is retired so it is not hit again.
     */
    public final void openTreasure(int[] point) {
        if (this.cellEvents == null) {
            return;
        }
        for (int i = 0; i < this.cellEvents.length; i++) {
            if (this.cellEvents[i][0] == 12) {
                this.tmpRect[0] = this.cellEvents[i][1];
                this.tmpRect[1] = this.cellEvents[i][2];
                this.tmpRect[2] = this.cellEvents[i][1] + 24;
                this.tmpRect[3] = this.cellEvents[i][2] + 24;
                if (BattleScreen.containsPoint(this.tmpRect, point[0], point[1])) {
                    // Type -1 matches no query, so the treasure is never hit again; its sprite
                    // stays.
                    this.cellEvents[i][0] = -1;
                    return;
                }
            }
        }
    }

    /**
     * Clamps a world point in place to the map area.
     */
    public final void clampPosition(int[] pos) {
        // Map 10 cells wide gives maxX 239, the last pixel inside the map.
        int maxX = this.mapWidth * 24 - 1;
        int maxY = this.mapHeight * 24 - 1;
        if (pos[0] > maxX) {
            pos[0] = maxX;
        }
        if (pos[1] > maxY) {
            pos[1] = maxY;
        }
        if (pos[0] < 0) {
            pos[0] = 0;
        }
        if (pos[1] < 0) {
            pos[1] = 0;
        }
    }

    /**
     * Converts a world point in place to screen coordinates, using the same origin as
     * getCameraOrigin.
     */
    public final void toScreen(int[] pos) {
        // In states 1 and 3 the origin is (0, 0) and positions pass through unchanged.
        this.getCameraOrigin(this.tmpPoint);
        pos[0] -= this.tmpPoint[0];
        pos[1] -= this.tmpPoint[1];
    }

    public final void markDirtyWorld(int[] rect) {
        // Copies into tmpRect so the caller's world rect, often a sprite's bounds, is left
        // unchanged.
        System.arraycopy(rect, 0, this.tmpRect, 0, 4);
        this.tmpRect[0] -= this.cameraX;
        this.tmpRect[2] -= this.cameraX;
        this.tmpRect[1] -= this.cameraY;
        this.tmpRect[3] -= this.cameraY;
        if (BattleScreen.intersects(tmpRect, screenRect)) {
            BattleScreen.unionRect(this.dirtyClip, this.tmpRect);
            BattleScreen.clipRect(this.dirtyClip, screenRect);
        }

    }

    /**
     * Recomputes viewX, viewY, subX and subY from the camera and records what the buffer needs;
     * drawViewport can only handle one-cell shifts.
     */
    private void updateScroll() {
        int oldViewX = this.viewX;
        int oldViewY = this.viewY;
        int oldSubX = this.subX;
        int oldSubY = this.subY;
        this.subX = this.cameraX % 24;
        this.viewX = this.cameraX - this.subX;
        this.subY = this.cameraY % 24;
        this.viewY = this.cameraY - this.subY;
        // Once a full redraw is pending further moves change nothing.
        if ((this.dirtyFlags & 16) == 0) {
            int colsMoved = Math.abs(oldViewX - this.viewX) / 24;
            int rowsMoved = Math.abs(oldViewY - this.viewY) / 24;
            if (colsMoved <= 1 && rowsMoved <= 1) {
                // A second cell move while a shift is still pending is promoted to a full redraw.
                if ((this.dirtyFlags & 15) != 0) {
                    if (colsMoved > 0 || rowsMoved > 0) {
                        this.dirtyFlags = 16;
                    }

                } else {
                    // Example: cameraX 100 to 124 moves viewX 96 to 120, one column, and sets bit
                    // 8.
                    if (oldViewX < this.viewX) {
                        this.dirtyFlags |= 8;
                    } else if (oldViewX > this.viewX) {
                        this.dirtyFlags |= 4;
                    }

                    if (oldViewY < this.viewY) {
                        this.dirtyFlags |= 2;
                    } else if (oldViewY > this.viewY) {
                        this.dirtyFlags |= 1;
                    }

                    // A move within the same cell only needs the buffer copied from a new offset.
                    if ((this.dirtyFlags & 15) == 0 && (oldSubX != this.subX || oldSubY != this.subY)) {
                        this.dirtyFlags |= 32;
                    }

                }
            } else {
                // Moves of two cells or more always redraw everything.
                this.dirtyFlags = 16;
            }
        }
    }

    /**
     * Centres result on target, clamped so the view stays inside the map; with 30 rows (720
     * pixels) a target y of 100 gives 0, 700 gives 384 and 300 gives 132.
     */
    public final void clampView(final int[] target, final int[] result) {
        // A map smaller than the screen uses its own size, so the result stays 0 on that axis.
        int viewWidth = this.mapWidth * 24;
        if (viewWidth > Game.WIDTH) {
            viewWidth = Game.WIDTH;
        }
        int viewHeight = this.mapHeight * 24;
        if (viewHeight > 336) {
            viewHeight = 336;
        }
        if (target[0] < viewWidth / 2) {
            result[0] = 0;
        } else if (target[0] > this.mapWidth * 24 - viewWidth / 2) {
            result[0] = this.mapWidth * 24 - viewWidth;
        } else {
            result[0] = target[0] - viewWidth / 2;
        }
        if (target[1] < viewHeight / 2) {
            result[1] = 0;
        } else if (target[1] > this.mapHeight * 24 - viewHeight / 2) {
            result[1] = this.mapHeight * 24 - viewHeight;
        } else {
            result[1] = target[1] - viewHeight / 2;
        }
    }

    public final void getCameraOrigin(int[] out) {
        if (this.viewState != 1 && this.viewState != 3) {
            out[0] = this.cameraX;
            out[1] = this.cameraY;
            return;
        }
        out[1] = 0;
        out[0] = 0;
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    public final byte[] getTvcData() {
        if (this.tvcData == null) {
            this.tvcData = BattleScreen.loadResource("/TVC");
        }

        return this.tvcData;
    }

    /**
     * True from a setViewState call until the next onStart.
     */
    public final boolean isFinished() {
        return redrawNeeded;
    }

    /**
     * Returns the slot already holding the sprite, unchanged, or puts it in the first free slot;
     * overlay adds flag 2 so onStop paints it last, otherwise register adds it to the render list;
     * -1 when all 30 are taken.
     */
    public final int addSprite(Sprite sprite, boolean overlay, boolean register) {
        int slot = -1;

        int i;
        for (i = 0; i < this.spriteSlots.length; i++) {
            if (this.spriteSlots[i] == sprite) {
                slot = i;
                break;
            }
        }

        if (slot == -1) {
            for (i = 0; i < this.spriteSlots.length; i++) {
                if (this.spriteSlots[i] == null) {
                    slot = i;
                    this.spriteSlots[i] = sprite;
                    if (overlay) {
                        sprite.addFlags(2);
                    } else if (register) {
                        Game.gameData.addSprite(sprite);
                    }
                    break;
                }
            }
        }

        return slot;
    }

    /**
     * Hands a slot's sprite back to its block entry, unless the entry is already filled, and frees
     * the slot.
     */
    public final void moveSpriteSlot(int slot, int blockIndex) {
        if (this.blockEntities[blockIndex] == null) {
            this.blockEntities[blockIndex] = this.spriteSlots[slot];
        }

        this.spriteSlots[slot] = null;
    }

    /**
     * Takes the sprite out of the render list before freeing its slot.
     */
    public final void removeSprite(int slot) {
        Game.gameData.removeSprite(this.spriteSlots[slot]);
        this.spriteSlots[slot] = null;
    }

    public final void playSpriteAnimation(int slot, int anim) {
        this.spriteSlots[slot].setAnimForce(anim);
    }

    public final void showSpriteLastFrame(int slot, int anim) {
        this.spriteSlots[slot].setAnimReset(anim);
    }

    public final void addSpriteFlags(int slot, int flags) {
        this.spriteSlots[slot].addFlags(flags);
    }

    public final void clearSpriteFlags(int slot, int flags) {
        this.spriteSlots[slot].removeDrawFlags(flags);
    }

    public final void hideSprite(int slot, int unused) {
        this.spriteSlots[slot].addFlags(1);
    }

    public final int getSpriteFlags(int slot) {
        return this.spriteSlots[slot].getFlags();
    }

    public final void moveSprite(int slot, int x, int y) {
        this.spriteSlots[slot].setPos(x, y);
    }

    public final void setSpriteDirection(int slot, int direction) {
        this.spriteSlots[slot].resetDrawFlags(direction);
    }

    public final int getSpriteDirection(int slot) {
        return this.spriteSlots[slot].getDrawFlags();
    }

    /**
     * Moves the camera to centre on the point before placing the sprite there.
     */
    public final void moveSpriteTo(int slot, int x, int y) {
        this.tmpPoint[0] = x;
        this.tmpPoint[1] = y;
        this.setCamera(this.tmpPoint);
        this.spriteSlots[slot].setPos(x, y);
    }

    /**
     * Shifts the buffer one cell for each set direction bit and redraws only the strip that
     * opened: bit 4 or 8 for the left or right column, bit 1 or 2 for the top or bottom row.
     */
    private void drawViewport(final int flags) {
        int tileBaseX = this.viewX / 24;
        int tileBaseY = this.viewY / 24;

        // Rows and columns are cut at the map edge: 20 cell rows with tileBaseY 10 leave 10 rows.
        final int numRows = 15 > this.mapHeight - tileBaseY ? this.mapHeight - tileBaseY : 15;
        final int numCols = 11 > this.mapWidth - tileBaseX ? this.mapWidth - tileBaseX : 11;

        int clipX = 0;
        int clipY = 0;
        int drawX = 0;
        int drawY = 0;
        int clipW = 264;
        int clipH = 360;

        // Bit 8, camera moved right: buffer columns from x 24 are copied to x 0 and column 10 is
        // redrawn; bit 4 copies from x 0 to x 24 and redraws column 0.
        if ((flags & 4) != 0) {
            drawX = 24;
            clipW = 240;
        } else if ((flags & 8) != 0) {
            clipX = 24;
            clipW = 240;
        }

        if ((flags & 1) != 0) {
            drawY = 24;
            clipH = 336;
        } else if ((flags & 2) != 0) {
            clipY = 24;
            clipH = 336;
        }

        // Shift the buffered view through the overlay buffer, then redraw the uncovered edges
        this.overlayGraphics.drawRegion(this.mapImage, clipX, clipY, clipW, clipH, 0, 0, 0, 20);
        // MIDP drawRegion rejects the target image as its own source, so the shift goes through
        // the overlay buffer; anchor 20 is TOP | LEFT.
        this.mapGraphics.drawRegion(this.overlayImage, 0, 0, clipW, clipH, 0, drawX, drawY, 20);

        int row;
        int col;
        byte layerId;
        int tileIdx;
        int frameNum;

        // Left column
        if ((flags & 4) != 0) {
            // Strip bounds in world pixels.
            this.tmpRect[0] = this.viewX;
            this.tmpRect[1] = this.viewY;
            this.tmpRect[2] = 24 + this.viewX;
            this.tmpRect[3] = 360 + this.viewY;
            this.mapGraphics.setClip(0, 0, 24, 360);

            // Within each strip, lower layers, then state-1 statics and triggers, then upper
            // layers keep the same stacking as drawAllLayers; the clip limits entity painting to
            // the strip.
            for (int layerIdx = 0; layerIdx < this.lowerLayerCount; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                for (row = 0; row < numRows; row++) {
                    tileIdx = tileBaseX + 0 + (tileBaseY + row) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, 0, row * 24, 0);
                }
            }

            // Draw static entities (kind == 1)
            for (int i = 0; i < this.staticCount; i++) {
                if (this.staticEntities[i].getState() == 1) {
                    this.staticEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
                }
            }

            // Draw trigger entities (all)
            for (int i = 0; i < this.triggerCount; i++) {
                this.triggerEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
            }

            // Upper tile layers
            for (int layerIdx = this.lowerLayerCount; layerIdx < this.totalLayers; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                for (row = 0; row < numRows; row++) {
                    tileIdx = tileBaseX + 0 + (tileBaseY + row) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, 0, row * 24, 0);
                }
            }
        }

        // Right column
        if ((flags & 8) != 0) {
            this.tmpRect[0] = 240 + this.viewX;
            this.tmpRect[1] = this.viewY;
            this.tmpRect[2] = 264 + this.viewX;
            this.tmpRect[3] = 360 + this.viewY;
            this.mapGraphics.setClip(240, 0, 24, 360);

            for (int layerIdx = 0; layerIdx < this.lowerLayerCount; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                for (row = 0; row < numRows; row++) {
                    // The right column is column 10, drawn only when 11 columns remain in the map.
                    if (10 >= numCols) {
                        continue;
                    }
                    tileIdx = tileBaseX + 10 + (tileBaseY + row) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, 240, row * 24, 0);
                }
            }

            for (int i = 0; i < this.staticCount; i++) {
                if (this.staticEntities[i].getState() == 1) {
                    this.staticEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
                }
            }

            for (int i = 0; i < this.triggerCount; i++) {
                this.triggerEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
            }

            for (int layerIdx = this.lowerLayerCount; layerIdx < this.totalLayers; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                for (row = 0; row < numRows; row++) {
                    if (10 >= numCols) {
                        continue;
                    }
                    tileIdx = tileBaseX + 10 + (tileBaseY + row) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, 240, row * 24, 0);
                }
            }
        }

        // Top row
        if ((flags & 1) != 0) {
            this.tmpRect[0] = this.viewX;
            this.tmpRect[1] = this.viewY;
            this.tmpRect[2] = 264 + this.viewX;
            this.tmpRect[3] = 24 + this.viewY;
            this.mapGraphics.setClip(0, 0, 264, 24);

            for (int layerIdx = 0; layerIdx < this.lowerLayerCount; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                for (int col2 = 0; col2 < numCols; col2++) {
                    tileIdx = col2 + tileBaseX + (tileBaseY + 0) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, col2 * 24, 0, 0);
                }
            }

            for (int i = 0; i < this.staticCount; i++) {
                if (this.staticEntities[i].getState() == 1) {
                    this.staticEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
                }
            }

            for (int i = 0; i < this.triggerCount; i++) {
                this.triggerEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
            }

            for (int layerIdx = this.lowerLayerCount; layerIdx < this.totalLayers; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                for (col = 0; col < numCols; col++) {
                    tileIdx = col + tileBaseX + (tileBaseY + 0) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, col * 24, 0, 0);
                }
            }
        }

        // Bottom row
        if ((flags & 2) != 0) {
            this.tmpRect[0] = this.viewX;
            this.tmpRect[1] = 336 + this.viewY;
            this.tmpRect[2] = 264 + this.viewX;
            this.tmpRect[3] = 360 + this.viewY;
            this.mapGraphics.setClip(0, 336, 264, 24);

            // The bottom strip is row 14, drawn only when 15 rows remain.
            int firstRow = 14;
            for (int layerIdx = 0; layerIdx < this.lowerLayerCount; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                if (firstRow >= numRows) {
                    continue;
                }
                for (int col2 = 0; col2 < numCols; col2++) {
                    tileIdx = col2 + tileBaseX + (tileBaseY + firstRow) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, col2 * 24, 336, 0);
                }
            }

            for (int i = 0; i < this.staticCount; i++) {
                if (this.staticEntities[i].getState() == 1) {
                    this.staticEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
                }
            }

            for (int i = 0; i < this.triggerCount; i++) {
                this.triggerEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
            }

            for (int layerIdx = this.lowerLayerCount; layerIdx < this.totalLayers; layerIdx++) {
                layerId = this.layerIds[layerIdx];
                if (firstRow >= numRows) {
                    continue;
                }
                for (col = 0; col < numCols; col++) {
                    tileIdx = col + tileBaseX + (tileBaseY + firstRow) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum >= this.tileLimits[layerId]) {
                        continue;
                    }
                    Layout.setGraphics(this.mapGraphics);
                    this.tileSprites[layerId].drawFrame(tile, col * 24, 336, 0);
                }
            }
        }

        // Leaves the clip at the whole buffer for later drawing.
        this.mapGraphics.setClip(0, 0, 264, 360);
    }

    /**
     * Redraws the whole buffer in stacking order: lower layers, state-1 statics, all triggers,
     * upper layers; dirtyFlags is left to the caller to reset.
     */
    private void drawAllLayers() {
        int tileBaseX = this.viewX / 24;
        int tileBaseY = this.viewY / 24;

        final int numRows = 15 > this.mapHeight - tileBaseY ? this.mapHeight - tileBaseY : 15;
        final int numCols = 11 > this.mapWidth - tileBaseX ? this.mapWidth - tileBaseX : 11;

        this.mapGraphics.setClip(0, 0, 264, 360);

        for (int layerIdx = 0; layerIdx < this.lowerLayerCount; layerIdx++) {
            byte layerId = this.layerIds[layerIdx];
            for (int row = 0; row < numRows; row++) {
                for (int col = 0; col < numCols; col++) {
                    int tileIdx = col + tileBaseX + (tileBaseY + row) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    int frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum < this.tileLimits[layerId]) {
                        Layout.setGraphics(this.mapGraphics);
                        this.tileSprites[layerId].drawFrame(tile, col * 24, row * 24, 0);
                    }
                }
            }
        }

        for (int i = 0; i < this.staticCount; i++) {
            if (this.staticEntities[i].getState() == 1) {
                this.staticEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
            }
        }

        for (int i = 0; i < this.triggerCount; i++) {
            this.triggerEntities[i].paintAt(this.mapGraphics, this.viewX, this.viewY);
        }

        for (int layerIdx = this.lowerLayerCount; layerIdx < this.totalLayers; layerIdx++) {
            byte layerId = this.layerIds[layerIdx];
            for (int row = 0; row < numRows; row++) {
                for (int col = 0; col < numCols; col++) {
                    int tileIdx = col + tileBaseX + (tileBaseY + row) * this.mapWidth;
                    int tile = this.layerTiles[layerIdx][tileIdx] & 0xFF;
                    int frameNum = tile / this.tileFrameCounts[layerId];
                    if (frameNum < this.tileLimits[layerId]) {
                        Layout.setGraphics(this.mapGraphics);
                        this.tileSprites[layerId].drawFrame(tile, col * 24, row * 24, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws the upper layers again over sprites, clipped to dirtyClip; offsetX, offsetY of subX,
     * subY target buffer coordinates and 0, 0 target the screen.
     */
    private void drawUpperLayers(Graphics graphics, int offsetX, int offsetY) {
        if (BattleScreen.isValidRect(this.dirtyClip)) {
            graphics.setClip(this.dirtyClip[0], this.dirtyClip[1], this.dirtyClip[2] - this.dirtyClip[0], this.dirtyClip[3] - this.dirtyClip[1]);
            // At level 1 the first upper layer is skipped, so sprites there stay in front of it.
            int firstLayer = this.cursorCell[3] == 0 ? this.lowerLayerCount : this.lowerLayerCount + 1;
            int tileBaseX = this.viewX / 24;
            int tileBaseY = this.viewY / 24;
            int numRows = 15 > this.mapHeight - tileBaseY ? this.mapHeight - tileBaseY : 15;
            int numCols = 11 > this.mapWidth - tileBaseX ? this.mapWidth - tileBaseX : 11;

            for (int layerIdx = firstLayer; layerIdx < this.totalLayers; layerIdx++) {
                byte layerId = this.layerIds[layerIdx];

                for (int row = 0; row < numRows; row++) {
                    for (int col = 0; col < numCols; col++) {
                        int tileIdx = col + tileBaseX + (row + tileBaseY) * this.mapWidth;
                        int tile = this.layerTiles[layerIdx][tileIdx] & 255;
                        int frameNum = tile / this.tileFrameCounts[layerId];
                        if (frameNum < this.tileLimits[layerId]) {
                            Layout.setGraphics(graphics);
                            // Subtracting subX aligns tiles with the screen; adding it back
                            // cancels out when drawing into the buffer.
                            this.tileSprites[layerId].drawFrame(tile, col * 24 - this.subX + offsetX, row * 24 - this.subY + offsetY, 0);
                        }
                    }
                }
            }

        }
    }

    /**
     * Rebuilds any tile layout dropped by unloadTiles from the MC resource and reloads the images
     * of every object layout.
     */
    private void refreshTiles() {
        byte[] chipData = BattleScreen.loadResource("/MC");

        int i;
        // Loops over tileSpriteIds, whose length equals the tile set count.
        for (i = 0; i < this.tileSpriteIds.length; i++) {
            if (this.tileSprites[i] == null) {
                int chip = this.tileSpriteIds[i] % 10;
                byte[] record;
                if ((record = BattleScreen.readRecord(chipData, chip)) == null) {
                    System.out.println("Error:cMap 3");
                }

                Layout.setTint(true, this.paletteRgb[0], this.paletteRgb[1], this.paletteRgb[2]);
                this.tileSprites[i] = new Layout();
                this.tileSprites[i].load(record, 0);
                this.tileSprites[i].setRegion(0, 0, -1, -1);
                this.tileSprites[i].loadImages();
                Layout.setGraphics(this.mapGraphics);
            }
        }

        if (this.objectSprites != null) {
            for (i = 0; i < this.objectSprites.length; i++) {
                this.objectSprites[i].loadImages();
            }
        }

        Layout.setTint(false, 0, 0, 0);
    }

    /** Drops the tile sprites and releases the object sprites; returns whether anything was freed. */
    private boolean unloadTiles() {
        boolean released = false;
        for (int i = 0; i < this.tileSpriteIds.length; i++) {
            if (this.tileSprites[i] != null) {
                this.tileSprites[i] = null;
                released = true;
            }
        }
        if (this.objectSprites != null) {
            for (int i = 0; i < this.objectSprites.length; i++) {
                if (this.objectSprites[i].releaseImages()) {
                    released = true;
                }
            }
        }
        return released;
    }

    public final void update() {
        if (this.viewState == 0) {
            for (int i = 0; i < this.staticCount; i++) {
                Sprite sprite;
                // Static sprites mark their old and new bounds only when advanceFrame reports a
                // change, so unchanged ones cost no blit.
                if (this.staticEntities[i].getState() == 0 && (sprite = this.staticEntities[i]).advanceFrame()) {
                    this.markDirtyWorld(sprite.bounds);
                    sprite.computeBounds();
                    this.markDirtyWorld(sprite.bounds);
                }
            }
            // Blocks and switches are marked every update whether or not their frame changed.
            for (int i = 0; i < this.blockCount; i++) {
                if (this.blockEntities[i] != null) {
                    this.markDirtyWorld(this.blockEntities[i].bounds);
                    this.blockEntities[i].advanceFrame();
                    this.blockEntities[i].computeBounds();
                    this.markDirtyWorld(this.blockEntities[i].bounds);
                }
            }
            for (int i = 0; i < this.switchCount; i++) {
                this.markDirtyWorld(this.switchEntities[i].bounds);
                this.switchEntities[i].advanceFrame();
                this.switchEntities[i].computeBounds();
                this.markDirtyWorld(this.switchEntities[i].bounds);
            }
            // A negative animation number means the marker is idle; when it finishes, frame -1
            // hides it until setExitPosition.
            if (this.exitMarker != null && this.exitMarker.getAnimNo() >= 0) {
                this.markDirtyWorld(this.exitMarker.bounds);
                this.exitMarker.advanceFrame();
                this.exitMarker.computeBounds();
                this.markDirtyWorld(this.exitMarker.bounds);
                if (this.exitMarker.isAnimFinished()) {
                    this.exitMarker.setFrame(-1);
                }
            }
            // Example: a pan distance of 20 takes three steps, 20 to 12 to 4 to 0, since the last
            // overshoot is clamped.
            if (this.panning) {
                if (this.panDeltaX == 0 && this.panDeltaY == 0) {
                    this.panning = false;
                } else {
                    // Scroll by simulating presses of the 4/6/2/8 direction keys
                    if (this.panDeltaX < 0) {
                        Controller.canvas.keyPressed(52);
                        Controller.canvas.keyReleased(52);
                        this.panDeltaX += 8;
                        if (this.panDeltaX > 0) {
                            this.panDeltaX = 0;
                        }
                    } else if (this.panDeltaX > 0) {
                        Controller.canvas.keyPressed(54);
                        Controller.canvas.keyReleased(54);
                        this.panDeltaX -= 8;
                        if (this.panDeltaX < 0) {
                            this.panDeltaX = 0;
                        }
                    }
                    if (this.panDeltaY < 0) {
                        Controller.canvas.keyPressed(50);
                        Controller.canvas.keyReleased(50);
                        this.panDeltaY += 8;
                        if (this.panDeltaY > 0) {
                            this.panDeltaY = 0;
                        }
                    } else if (this.panDeltaY > 0) {
                        Controller.canvas.keyPressed(56);
                        Controller.canvas.keyReleased(56);
                        this.panDeltaY -= 8;
                        if (this.panDeltaY < 0) {
                            this.panDeltaY = 0;
                        }
                    }
                }
            }
        }
        // Slot sprites animate in states 0 and 2; both old and new bounds are marked so the area
        // they leave is repainted.
        if (this.viewState == 0 || this.viewState == 2) {
            for (int i = 0; i < 30; i++) {
                if (this.spriteSlots[i] != null) {
                    // Flag bit 1 marks sprites positioned in screen coordinates
                    boolean screenSpace = (this.spriteSlots[i].getFlags() & 1) != 0;
                    if (screenSpace) {
                        instance.markDirty(this.spriteSlots[i].bounds);
                    } else {
                        instance.markDirtyWorld(this.spriteSlots[i].bounds);
                    }
                    this.spriteSlots[i].advanceFrame();
                    this.spriteSlots[i].computeBounds();
                    if (screenSpace) {
                        instance.markDirty(this.spriteSlots[i].bounds);
                    } else {
                        instance.markDirtyWorld(this.spriteSlots[i].bounds);
                    }
                }
            }
        }
    }

    public final void onStart() {
        Game.graphics.setClip(0, 0, Game.WIDTH, 336);
        // The overview in the buffer is copied at once, unscrolled.
        if (this.viewState == 4) {
            Game.graphics.drawRegion(this.mapImage, 0, 0, Game.WIDTH, 336, 0, 0, 0, 20);
        } else if (this.viewState == 0) {
            // Pending scroll work redraws the buffer first; a sub-cell move alone still resets
            // dirtyClip to the whole screen.
            if ((this.dirtyFlags & 63) != 0) {
                System.arraycopy(screenRect, 0, this.dirtyClip, 0, 4);
                if ((this.dirtyFlags & 16) != 0) {
                    this.drawAllLayers();
                } else if ((this.dirtyFlags & 15) != 0) {
                    this.drawViewport(this.dirtyFlags);
                }

                this.dirtyFlags = 0;
            }

            // dirtyClip is not reset here; onStop clears it after drawing the upper layers through
            // the same clip.
            if (BattleScreen.isValidRect(this.dirtyClip)) {
                // The buffer is read at (subX, subY) plus the clip position, which matches each
                // screen pixel to its world pixel.
                Game.graphics.drawRegion(this.mapImage, this.subX + this.dirtyClip[0], this.subY + this.dirtyClip[1], this.dirtyClip[2] - this.dirtyClip[0], this.dirtyClip[3] - this.dirtyClip[1], 0, this.dirtyClip[0],
                        this.dirtyClip[1], 20);
                Game.graphics.setClip(this.dirtyClip[0], this.dirtyClip[1], this.dirtyClip[2] - this.dirtyClip[0], this.dirtyClip[3] - this.dirtyClip[1]);

                int i;
                for (i = 0; i < this.staticCount; i++) {
                    if (this.staticEntities[i].getState() == 0) {
                        this.staticEntities[i].tryPaint(Game.graphics, this.cameraX, this.cameraY, false);
                    }
                }

                // State-0 statics and triggers are painted on the screen, with the render list
                // after them.
                for (i = 0; i < this.triggerCount; i++) {
                    this.triggerEntities[i].paintAt(Game.graphics, this.cameraX, this.cameraY);
                }
                // The render list (player, creatures) is drawn over the map in the same clip.
                Game.gameData.prepareSprites();
                Game.gameData.drawSprites(Game.graphics, this.cameraX, this.cameraY, false);

                Game.graphics.setClip(0, 0, Game.WIDTH, 336);
            }
        } else if (BattleScreen.isValidRect(this.dirtyClip)) {
            // markSprites is given the dirty rect and tmpRect before the snapshot is copied.
            Game.gameData.markSprites(this.dirtyClip, this.tmpRect);
            Game.graphics.drawRegion(this.mapImage, this.subX + this.dirtyClip[0], this.subY + this.dirtyClip[1], this.dirtyClip[2] - this.dirtyClip[0], this.dirtyClip[3] - this.dirtyClip[1], 0, this.dirtyClip[0],
                    this.dirtyClip[1], 20);
            // The render list (here the battle's sprites, in screen coordinates) is drawn over the stored
            // picture in the same clip, grown above over the still sprites it touches.
            Game.graphics.setClip(this.dirtyClip[0], this.dirtyClip[1], this.dirtyClip[2] - this.dirtyClip[0], this.dirtyClip[3] - this.dirtyClip[1]);
            Game.gameData.prepareSprites();
            Game.gameData.drawSprites(Game.graphics, 0, 0, false);
            Game.graphics.setClip(0, 0, Game.WIDTH, 336);
            // Snapshot states clear the dirty rect here because onStop does not do it for them.
            BattleScreen.resetRect(this.dirtyClip);
        }

        // Map drawing leaves the layouts aimed at the scroll buffer; the screens drawn after it draw on the screen.
        Layout.setGraphics(Game.graphics);
        this.redrawNeeded = false;
    }

    public final void onStop() {
        int i;
        // Completes the state-0 frame on top of the sprites drawn by onStart: exit marker, upper
        // layers, switches.
        if (this.viewState == 0) {
            if (this.exitMarker != null) {
                this.exitMarker.paintAt(Game.graphics, this.cameraX, this.cameraY);
            }

            // drawUpperLayers leaves the screen clip at dirtyClip, so the switches below are
            // clipped to it too.
            this.drawUpperLayers(Game.graphics, 0, 0);

            for (i = 0; i < this.switchCount; i++) {
                this.switchEntities[i].tryPaint(Game.graphics, this.cameraX, this.cameraY, false);
            }

            BattleScreen.resetRect(this.dirtyClip);
        }

        // Slot sprites with flag 2 are drawn last, over everything on the map.
        if (this.viewState == 0 || this.viewState == 2) {
            for (i = 0; i < this.spriteSlots.length; i++) {
                if (this.spriteSlots[i] != null && (this.spriteSlots[i].getFlags() & 2) != 0) {
                    this.spriteSlots[i].tryPaint(Game.graphics, this.cameraX, this.cameraY, false);
                }
            }

            // State 2 gives other threads a turn after each frame.
            if (this.viewState == 2) {
                try {
                    Thread.yield();
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * Frees the map data and clears the shared instance, so code reading GameMap.instance must not
     * run after this.
     */
    public final void release() {
        this.clearMap();
        instance = null;
    }

    public final void onPointer(int x, int y) {
    }

    /**
     * Converts a world point to screen pixels through the current camera and always writes a 40 by
     * 40 rect.
     */
    private static void setMenuRect(int x, int y, int width, int height) {
        MemoryManager.menuRect[0] = x - GameMap.instance.cameraX;
        MemoryManager.menuRect[1] = y - GameMap.instance.cameraY;
        MemoryManager.menuRect[2] = 40;
        MemoryManager.menuRect[3] = 40;
    }
}
