public final class Creature extends GameObject {
    private static FrameData[] frames;
    private static byte[] sourceData, sourceAux;
    private static byte[] cachedSource, cachedAux;

    static {
        char[] chars = {47, 84, 118, 99, 67, 104, 97, 114, 97, 48, 48, 48, 46, 98, 115, 112, 114, 105, 116, 101};
        // "/TvcChara000.bsprite"
    }

    private final int[] tables = new int[5];
    private int direction;      // current movement direction
    private int counter;        // state counter for movement AI
    private int nextChange;     // counter threshold for state change
    private int typeIndex;      // index into frames[] for this creature type
    private int originX, originY;
    private Layout decoder;
    private Sprite drawer;
    private int[] pos = new int[2];
    private int[] target = new int[2];
    private int pagesLeft;      // talk pages still to show
    private int currentPage;    // current talk page
    private int phase;          // 0=idle, 1=playing
    private int paused;         // pause state
    private static short[][] shortTables = new short[50][];
    private static byte[][] byteTables = new byte[50][];
    private static byte[][] byteBlocks = new byte[50][];

    // Clears the cached tables and reads the frame table from data starting at off
    public static void loadFrames(byte[] data, int off) {
        // Every cached table is dropped first, so entries built from a previous frame table are
        // never reused.
        BattleScreen.clearObjects(shortTables, 0, shortTables.length, null);
        BattleScreen.clearObjects(byteTables, 0, byteTables.length, null);
        BattleScreen.clearObjects(byteBlocks, 0, byteBlocks.length, null);
        cachedSource = cachedAux = null;
        // The total count sizes frames[], and then two groups follow, each with its own short
        // count.
        int n = BattleScreen.readShort(data, off);
        off += 2;
        frames = new FrameData[n];
        int idx = 0;
        for (int g = 0; g < 2; ++g) {
            int m = BattleScreen.readShort(data, off);
            off += 2;
            // Each talkPages array holds start/end pairs: 9 pairs (18 shorts) in group 0 and 36
            // pairs (72 shorts) in group 1.
            int shortCount = ((g == 0) ? 9 : 36);
            shortCount <<= 1;
            for (int i = 0; i < m; ++i) {
                FrameData fd = frames[idx + i] = new FrameData();
                fd.kind = (byte) BattleScreen.readByte(data, off++);
                fd.group = (byte) BattleScreen.readByte(data, off++);
                fd.spriteId = (byte) BattleScreen.readByte(data, off++);
                fd.palette = (byte) BattleScreen.readByte(data, off++);
                fd.fixedFrame = (byte) BattleScreen.readByte(data, off++);
                fd.mode = (byte) BattleScreen.readByte(data, off++);
                fd.flags = (byte) BattleScreen.readByte(data, off++);
                fd.talkPages = new short[shortCount];
                for (int j = 0; j < fd.talkPages.length; ++j) {
                    fd.talkPages[j] = (short) BattleScreen.readShort(data, off);
                    off += 2;
                }
            }
            idx = m;
        }
    }

    public static void setSource(byte[] data, byte[] aux) {
        sourceData = data;
        sourceAux = aux;
    }

    public static int matchFrames(final int[] ids, int[] out, final int count) {
        BattleScreen.fillInts(out, 0, out.length, -1);
        int kind, world = GameFlow.instance.getWorld();
        if (1 <= world && world < 2)
            kind = 0;
        else if (2 <= world && world < 3)
            kind = 3;
        else if (3 <= world && world < 1)
            kind = 4;
        else if (1 <= world && world < 1)
            kind = 1;
        else if (1 <= world && world < 10)
            kind = 2;
        else
            return 0;
        // The first frame whose kind and group match wins. Ids with no match keep -1 in out.
        for (int j = 0; j < count; j++) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i].kind == kind && frames[i].group == ids[j]) {
                    out[j] = i;
                    break;
                }
            }
        }
        // Returns how many of the first count ids were matched; 0 when the world is outside the
        // handled ranges.
        int n = 0;
        for (int i = 0; i < count; i++)
            if (out[i] >= 0)
                n++;
        return n;
    }

    Creature(int type, int x, int y, Layout layout) {
        typeIndex = type;
        byte spriteId = frames[typeIndex].spriteId;
        byte palette = frames[typeIndex].palette;
        // spriteId is raised to at least 5 before it is used as a record index.
        if (spriteId < 5)
            spriteId = 5;
        if (layout == null && spriteId < 12) {
            byte[] data = GameFlow.mapView.getTvcData();
            // The record index is spriteId + 3, so spriteId 5 reads record 8.
            data = BattleScreen.readRecord(data, spriteId + 8 - 5);
            layout = new Layout();
            if (spriteId < 5)
                layout.load(data, 0, true);
            else
                layout.load(data, 0, 1 << palette, tables, true);
            layout.loadImages();
        }
        originX = x;
        originY = y;
        decoder = layout;
        if (decoder != null) {
            drawer = new Sprite(decoder, originX, originY);
            applyFrameFlags();
            // A fixedFrame of 255 means no override. Any other value replaces the frame chosen by
            // applyFrameFlags.
            if ((frames[typeIndex].fixedFrame & 255) != 255) {
                drawer.addDrawFlags(1);
                drawer.setFrame(frames[typeIndex].fixedFrame);
            }
            Game.gameData.addSprite(drawer);
        }
    }

    @Override public void onStart() {}
    @Override public void onStop() {}
    @Override public void onPointer(int x, int y) {}
    @Override public boolean isFinished() { return true; }

    /**
     * Detaches the sprite and drops it with the decoder, so the methods that draw through the
     * sprite skip it afterwards and getPosition gives the origin.
     */
    public final void release() {
        if (decoder != null) {
            Game.gameData.removeSprite(drawer);
            drawer = null;
            decoder = null;
        }
    }

    /**
     * Another type can share this decoder only when both spriteId and palette match; otherwise the
     * caller gets null.
     */
    final Layout decoderFor(int index) {
        if (frames[typeIndex].spriteId == frames[index].spriteId
                && frames[typeIndex].palette == frames[index].palette) {
            return decoder;
        }
        return null;
    }

    private void applyFrameFlags() {
        if (decoder == null)
            return;
        // Modes outside 0..3 leave the sprite's frame and flags untouched.
        switch (frames[typeIndex].mode) {
            case 0: drawer.setFrame(0); drawer.addDrawFlags(1); break;
            case 1: drawer.setFrame(2); drawer.addDrawFlags(1); break;
            case 2: drawer.setFrame(1); drawer.addDrawFlags(1); break;
            case 3: drawer.setFrame(1); drawer.removeDrawFlags(1); break;
        }
    }

    // Shows pending talk pages, or lets the sprite wander around its origin
    @Override
    public final void update() {
        // Any nonzero paused value freezes both talking and wandering.
        if (paused != 0)
            return;
        if (phase == 1) {
            // The next talk page starts only after the current one finishes, so one page is
            // advanced per idle tick.
            if (!Game.dialog.isBusy()) {
                if (pagesLeft > 0) {
                    currentPage++;
                    Game.dialog.enqueue(currentPage, 0, 0, false);
                    pagesLeft--;
                } else {
                    Game.dialog.stopAll();
                    phase = 0;
                    // When flag bit 2 is set, the wander branch sets the facing instead, so the
                    // mode-based pose is not restored.
                    if ((frames[typeIndex].flags & 2) == 0) {
                        applyFrameFlags();
                    }
                }
            }
        } else if (decoder != null && (frames[typeIndex].flags & 2) != 0) {
            drawer.copyPosTo(pos);
            int x = pos[0]; int y = pos[1];
            int dx = 0, dy = 0;
            ++counter;
            if (counter > nextChange) {
                counter = 0;
                // The next direction change comes after 20..79 ticks; direction is picked from 0..4.
                nextChange = 20 + BattleScreen.randomBelow(60);
                direction = BattleScreen.randomBelow(5);
            }
            // Direction 0 stands still, 1 moves up, 2 down, 3 left, 4 right. Right reuses the left
            // frame 4 with flag 1 cleared.
            if (direction == 0) { dy = 0; drawer.setFrame(dy); drawer.addDrawFlags(1); }
            else if (direction == 1) { dy = -2; drawer.setFrame(5); drawer.addDrawFlags(1); }
            else if (direction == 2) { dy = 2; drawer.setFrame(3); drawer.addDrawFlags(1); }
            else if (direction == 3) { dx = -2; drawer.setFrame(4); drawer.addDrawFlags(1); }
            else { dx = 2; drawer.setFrame(4); drawer.removeDrawFlags(1); }
            boolean canMove = true;
            if (dx != 0 && dy != 0) {
                for (int i = 2; i >= 1; --i) {
                    x += dx; y += dy;
                    int t0 = GameMap.instance.moveCheckSimple(x + (dx << 2), y + (dy << 2));
                    int t1 = GameMap.instance.moveCheckSimple(x - (dx << 2), y + (dy << 2));
                    int t2 = GameMap.instance.moveCheckSimple(x + (dx << 2), y - (dy << 2));
                    // a step already taken is kept
                    if (t0 != 0 || t1 != 0 || t2 != 0) { canMove = i == 1; break; }
                    pos[0] = x; pos[1] = y;
                }
            } else if (dx != 0) {
                // The sprite tries to move up to 2 px, probing tiles 4*dx ahead at y-8 and y+8. If
                // the first pixel is blocked it does not move; if the second is blocked it keeps 1
                // px.
                int free = 0;
                for (int i = 1; i <= 2; ++i) {
                    pos[0] = x + dx * i; pos[1] = y;
                    int t0 = GameMap.instance.moveCheckSimple(pos[0] + (dx << 2), pos[1] - 8);
                    int t1 = GameMap.instance.moveCheckSimple(pos[0] + (dx << 2), pos[1] + 8);
                    if (t0 != 0 || t1 != 0) {
                        if (free <= 0) canMove = false;
                        else pos[0] = x + dx;
                        break;
                    }
                    free = i;
                }
            } else {
                // Same probe on the vertical axis, with the columns at x-8 and x+8.
                int free = 0;
                for (int i = 1; i <= 2; ++i) {
                    pos[0] = x; pos[1] = y + dy * i;
                    int t0 = GameMap.instance.moveCheckSimple(pos[0] - 8, pos[1] + (dy << 2));
                    int t1 = GameMap.instance.moveCheckSimple(pos[0] + 8, pos[1] + (dy << 2));
                    if (t0 != 0 || t1 != 0) {
                        if (free <= 0) canMove = false;
                        else pos[1] = y + dy;
                        break;
                    }
                    free = i;
                }
            }
            if (canMove) {
                // Squared distance from the origin is capped at 10368, so an offset of (72, 72) is
                // exactly the limit.
                int distX = pos[0] - originX, distY = pos[1] - originY;
                if (distX * distX + distY * distY > 10368) canMove = false;
            }
            // If the move is blocked or too far, the sprite stands facing frame 0 and waits for
            // the next random pick.
            if (!canMove) {
                direction = 0;
                counter = 0;
                drawer.setFrame(0);
                drawer.addDrawFlags(1);
            } else {
                drawer.setPosFrom(pos);
            }
        }
        if (decoder != null) {
            // Bounds are marked dirty both before and after the advance, so the old and the new
            // area both repaint.
            GameMap.instance.markDirtyWorld(drawer.bounds);
            drawer.advanceFrame();
            drawer.computeBounds();
            GameMap.instance.markDirtyWorld(drawer.bounds);
        }
    }

    public final void setHighlighted(boolean on) {
        if (drawer != null) {
            if (on) drawer.addDrawFlags(32768);
            else drawer.removeDrawFlags(32768);
        }
    }

    /** Sets pause state; returns the layout's ready flag when the state becomes 1, else false. */
    public final boolean setState(final int state) {
        boolean b = false;
        // Repeating the current state changes nothing and returns false.
        if (paused == state) return false;
        paused = state;
        if (decoder != null) {
            if (paused != 0) Game.gameData.removeSprite(drawer);
            else Game.gameData.addSprite(drawer);
            // Leaving pause rebuilds the layout, because it may have been released while the
            // sprite was off screen.
            if(paused == 1) b = decoder.releaseImages();
            else decoder.loadImages();
        }
        return b;
    }

    public final void getPosition(int[] out) {
        if (decoder != null)
            drawer.copyPosTo(out);
        else {
            out[0] = originX;
            out[1] = originY;
        }
    }

    public static void loadTalkText(final int id) {
        // This is a reference comparison, so the talk text is reloaded only when a different source
        // array was set.
        if (cachedSource != sourceData) {
            cachedSource = sourceData;
            cachedAux = sourceAux;
            Game.dialog.loadWithHeader(null, 0);
        }
        // The cached source is loaded again whenever the dialogue window holds no pages.
        if (Game.dialog.getPageCount() == 0)
            Game.dialog.loadBytes(cachedSource);
    }

    public final void begin() {
        phase = 1;
        if (decoder != null) {
            GameFlow.memoryManager.fetchPosition(target);
            drawer.copyPosTo(pos);
            int dx = target[0] - pos[0], dy = target[1] - pos[1];
            int adx = Math.abs(dx);
            // On a tie the vertical facing wins, and so does a zero distance, which faces frame 0.
            if (Math.abs(dy) >= adx) {
                if (dy >= 0) { drawer.setFrame(0); drawer.addDrawFlags(1); }
                else { drawer.setFrame(2); drawer.addDrawFlags(1); }
            } else if (dx >= 0) { drawer.setFrame(1); drawer.removeDrawFlags(1); }
            else { drawer.setFrame(1); drawer.addDrawFlags(1); }
        }
        int index;
        if (frames[typeIndex].group < 10)
            index = ((index = Game.gameData.getMainQuest()) != -1 ? index - 100 : 8);
        else
        {
            index = Game.gameData.getMapId();
            if (index >= 200)
                if (200 <= index && index <= 214) index = (index + 1 - 200);
                else if (300 <= index && index <= 319) index = (index + 0x10 - 300);
                else index = 0;
            else index = 0;
        }
        int off;
        loadTalkText(0);
        // off indexes the start of a pair. A negative start falls back to pair 0.
        off = index << 1;
        if (frames[typeIndex].talkPages[off] < 0)
            off = 0;
        // For a pair (10, 14), page 10 shows now and 4 more pages follow, ending at 14.
        pagesLeft = (frames[typeIndex].talkPages[off + 1]
                - frames[typeIndex].talkPages[off]);
        currentPage = frames[typeIndex].talkPages[off];
        if (currentPage < 0) {
            currentPage = pagesLeft = 0;
        }
        Game.dialog.enqueue(currentPage, 0, 0, false);
    }
}
