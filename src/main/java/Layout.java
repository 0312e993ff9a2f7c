import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (image pieces), frames built from placed modules, and animations of
 * timed frames. The frames double as screen layouts: the position of a frame's part i is read
 * with getX/getY(frame, i), and a frame's rectangle with getOriginX/Y and getWidth/getHeight.
 * All frames are drawn on the static target set by setGraphics.
 *
 * <p>Byte format (big-endian; u8/u16/u32 unsigned, s16 signed):
 * <pre>
 * u16 M                       module count
 * M x { u8 type, u16 w, u16 h }   type 253 = marker, other values are tags (5 = effect anchor)
 * u16 F                       frame count
 * F x { u8 n, n x { s16 module, s16 x, s16 y } }   part: module id (below 0 = none) at x, y
 * u16 A                       animation count
 * A x { u8 n, n x { u16 frame, u8 time, s16 dx, s16 dy } }   time in ticks, 0 = held frame
 * u8 P                        palette count
 * P x palette                 palette: u16 C, C x { u8 r, u8 g, u8 b }
 * image block (optional)      M x { u32 length, length bytes of PNG }, length 0 = no image
 * </pre>
 * Module images are indexed-colour PNGs of the module's size with a PLTE chunk. Palette p (when
 * p < P or loaded by loadPalette) replaces the first colours of the PLTE; any other palette uses
 * the PNG's own colours. A frame's rectangle is the union of its parts' module rectangles. When
 * the image block is missing it is loaded on its own afterwards with load(byte[]).
 */
public final class Layout {
    /** Drawing target of every Layout. */
    private static Graphics target;
    /** Map tint in percent per channel, taken by each Layout when it loads. */
    private static boolean tintOn;
    private static int tintRed;
    private static int tintGreen;
    private static int tintBlue;
    /** Glyph cache keys of the text renderer; -1 = nothing cached. */
    static int cachedId = -1;
    static int cachedFrame = -1;

    /** Module type byte per module. */
    byte[] moduleTypes;
    private int[] moduleWidths;
    private int[] moduleHeights;
    /** First part of each frame; the frame's parts end at the next frame's start. */
    private int[] frameStarts;
    private int[] partModules;
    private int[] partX;
    private int[] partY;
    private int[] rectX;
    private int[] rectY;
    private int[] rectWidths;
    private int[] rectHeights;
    /** First animation frame of each animation; its length is the animation count. */
    int[] animStarts;
    private int[] animLengths;
    private int[] animFrames;
    private int[] frameTimes;
    /** Horizontal and vertical offset of each animation frame, indexed animStarts[anim] + af. */
    int[] frameOffsets;
    int[] frameOffsetsY;
    /** RGB bytes per palette slot; null = the PNGs' own colours. */
    private byte[][] palettes;
    private int palette;
    /** Built module images per palette; null = not built. */
    private Image[][] images;
    private byte[] imageData;
    private int[] imageStarts;
    private int[] imageLengths;
    private boolean tinted;
    private int red;
    private int green;
    private int blue;
    private boolean releasable;
    private int regionX;
    private int regionY;
    private int regionWidth = -1;
    private int regionHeight = -1;
    /** Per-layout flag the formation screen sets (member 0 gets 1, member 2 gets 0). */
    int flag;

    Layout() {
    }

    /** Sets the Graphics every Layout draws on. */
    static void setGraphics(Graphics graphics) {
        target = graphics;
    }

    /**
     * Sets the map tint (per-channel percentages) that layouts loaded from now on apply to their
     * PNG palettes; on = false turns it off.
     */
    static void setTint(boolean on, int red, int green, int blue) {
        tintOn = on;
        tintRed = red;
        tintGreen = green;
        tintBlue = blue;
    }

    /** Loads with palette 0; the images cannot be released. */
    void load(byte[] data, int offset) {
        load(data, offset, 1, null, false);
    }

    /** Loads with palette 0; releasable allows releaseImages to drop the images. */
    void load(byte[] data, int offset, boolean releasable) {
        load(data, offset, 1, null, releasable);
    }

    /**
     * Reads a layout at offset, builds the images of the palettes whose bit is set in paletteMask
     * and selects the lowest of them. work is the caller's scratch table; this format does not use
     * it. releasable allows releaseImages to drop the images (they are rebuilt from the data).
     */
    void load(byte[] data, int offset, int paletteMask, int[] work, boolean releasable) {
        // Two passes over each table: the first walks the record sizes to count entries so the
        // flat arrays are allocated once, and the second fills them.
        int pos = offset;
        int count = BattleScreen.readShortAt(data, pos) & 0xffff;
        pos += 2;
        moduleTypes = new byte[count];
        moduleWidths = new int[count];
        moduleHeights = new int[count];
        for (int m = 0; m < count; m++) {
            moduleTypes[m] = data[pos];
            moduleWidths[m] = BattleScreen.readShortAt(data, pos + 1) & 0xffff;
            moduleHeights[m] = BattleScreen.readShortAt(data, pos + 3) & 0xffff;
            pos += 5;
        }
        count = BattleScreen.readShortAt(data, pos) & 0xffff;
        pos += 2;
        frameStarts = new int[count + 1];
        int parts = 0;
        int scan = pos;
        for (int f = 0; f < count; f++) {
            int n = data[scan] & 0xff;
            parts += n;
            // Each frame record is one count byte plus 6 bytes per part (module, x, y as s16).
            scan += 1 + n * 6;
        }
        partModules = new int[parts];
        partX = new int[parts];
        partY = new int[parts];
        rectX = new int[count];
        rectY = new int[count];
        rectWidths = new int[count];
        rectHeights = new int[count];
        parts = 0;
        for (int f = 0; f < count; f++) {
            int n = data[pos++] & 0xff;
            frameStarts[f] = parts;
            int left = 0;
            int top = 0;
            int right = 0;
            int bottom = 0;
            boolean empty = true;
            // Parts are stored even when they are skipped for the rectangle below, so marker
            // positions stay readable through getX/getY.
            for (int i = 0; i < n; i++, parts++) {
                int module = BattleScreen.readShortAt(data, pos);
                partModules[parts] = module;
                partX[parts] = BattleScreen.readShortAt(data, pos + 2);
                partY[parts] = BattleScreen.readShortAt(data, pos + 4);
                pos += 6;
                // Parts with no module or a zero-sized module do not widen the rectangle. A frame
                // with no counted part keeps the rectangle 0, 0, 0, 0.
                if (module < 0 || moduleWidths[module] == 0 || moduleHeights[module] == 0) {
                    continue;
                }
                int x2 = partX[parts] + moduleWidths[module];
                int y2 = partY[parts] + moduleHeights[module];
                // The first counted part sets all four edges. Example: a 10x6 module at (-4, 2)
                // and a 4x4 module at (3, -1) give left -4, top -1, right 7 and bottom 8, so the
                // rectangle is 11 wide and 9 high.
                if (empty || partX[parts] < left) {
                    left = partX[parts];
                }
                if (empty || partY[parts] < top) {
                    top = partY[parts];
                }
                if (empty || x2 > right) {
                    right = x2;
                }
                if (empty || y2 > bottom) {
                    bottom = y2;
                }
                empty = false;
            }
            rectX[f] = left;
            rectY[f] = top;
            rectWidths[f] = right - left;
            rectHeights[f] = bottom - top;
        }
        // frameStarts has one extra entry, so frame f's parts always end at frameStarts[f + 1],
        // including for the last frame.
        frameStarts[count] = parts;
        count = BattleScreen.readShortAt(data, pos) & 0xffff;
        pos += 2;
        animStarts = new int[count];
        animLengths = new int[count];
        int frames = 0;
        scan = pos;
        for (int a = 0; a < count; a++) {
            int n = data[scan] & 0xff;
            frames += n;
            // Each animation frame record is 7 bytes: u16 frame, u8 time, s16 dx, s16 dy.
            scan += 1 + n * 7;
        }
        animFrames = new int[frames];
        frameTimes = new int[frames];
        frameOffsets = new int[frames];
        frameOffsetsY = new int[frames];
        frames = 0;
        for (int a = 0; a < count; a++) {
            int n = data[pos++] & 0xff;
            animStarts[a] = frames;
            animLengths[a] = n;
            for (int i = 0; i < n; i++, frames++) {
                animFrames[frames] = BattleScreen.readShortAt(data, pos) & 0xffff;
                frameTimes[frames] = data[pos + 2] & 0xff;
                frameOffsets[frames] = BattleScreen.readShortAt(data, pos + 3);
                frameOffsetsY[frames] = BattleScreen.readShortAt(data, pos + 5);
                pos += 7;
            }
        }
        count = data[pos++] & 0xff;
        palettes = new byte[count][];
        for (int p = 0; p < count; p++) {
            // C colours of 3 bytes each. For example, C = 16 gives 48 bytes, and the next palette
            // starts 50 bytes later.
            int length = (BattleScreen.readShortAt(data, pos) & 0xffff) * 3;
            palettes[p] = new byte[length];
            System.arraycopy(data, pos + 2, palettes[p], 0, length);
            pos += 2 + length;
        }
        // The tint is copied here, so a later setTint does not change the images of layouts that
        // are already loaded.
        tinted = tintOn;
        red = tintRed;
        green = tintGreen;
        blue = tintBlue;
        this.releasable = releasable;
        images = null;
        imageData = null;
        palette = 0;
        // Scanning from the top bit down leaves the lowest set bit selected. Mask 0b0110 selects
        // palette 1, and mask 0 keeps palette 0.
        for (int p = 31; p >= 0; p--) {
            if ((paletteMask & 1 << p) != 0) {
                palette = p;
            }
        }
        // The image block is present only when bytes remain after the palettes. Otherwise
        // load(byte[]) must supply it.
        if (pos < data.length) {
            readImages(data, pos);
            for (int p = 0; p < 32; p++) {
                if ((paletteMask & 1 << p) != 0) {
                    imagesFor(p);
                }
            }
        }
    }

    /** Loads the image block of a layout whose header was loaded without it. */
    void load(byte[] data) {
        // The block starts at offset 0 of its own array. It is built for the palette selected by
        // the earlier load.
        readImages(data, 0);
        imagesFor(palette);
    }

    private void readImages(byte[] data, int pos) {
        int count = moduleTypes.length;
        // The array is kept rather than copied, because images are rebuilt from it whenever a
        // palette is built again after release.
        imageData = data;
        imageStarts = new int[count];
        imageLengths = new int[count];
        for (int m = 0; m < count; m++) {
            imageLengths[m] = BattleScreen.readInt(data, pos);
            // Each entry is a u32 length followed by that many PNG bytes. The start skips the
            // length field.
            imageStarts[m] = pos + 4;
            pos += 4 + imageLengths[m];
        }
        // Images built from any earlier block are dropped, so they are rebuilt from this one.
        images = null;
    }

    /** Puts a palette record (u16 C, C x { r, g, b }) into palette slot and drops its images. */
    void loadPalette(int slot, byte[] data) {
        if (slot >= palettes.length) {
            // Slots between the old count and slot stay null, and those palettes use the PNGs' own
            // colours.
            byte[][] grown = new byte[slot + 1][];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
        }
        int length = (BattleScreen.readShortAt(data, 0) & 0xffff) * 3;
        palettes[slot] = new byte[length];
        System.arraycopy(data, 2, palettes[slot], 0, length);
        // Only this palette's images are dropped. If it is the selected one, the next draw
        // rebuilds it with the new colours.
        if (images != null && slot < images.length) {
            images[slot] = null;
        }
    }

    /** Draws with palette p from now on, building its images if needed. */
    void selectPalette(int p) {
        palette = p;
        imagesFor(p);
    }

    void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * Sets the rectangle of each module image that drawFrame draws, relative to the image; a
     * width or height of -1 means the whole image.
     */
    void setRegion(int x, int y, int width, int height) {
        regionX = x;
        regionY = y;
        regionWidth = width;
        regionHeight = height;
    }

    /**
     * Builds the images of the selected palette when they are missing (released or never built);
     * returns whether it built them.
     */
    boolean loadImages() {
        // Returns false when there is no image data to build from, or when the selected palette is
        // already built.
        if (imageData == null || images != null && palette < images.length && images[palette] != null) {
            return false;
        }
        imagesFor(palette);
        return true;
    }

    /** Drops the built images of a releasable layout; returns whether anything was freed. */
    boolean releaseImages() {
        // A layout loaded as not releasable always keeps its images.
        if (!releasable || images == null) {
            return false;
        }
        boolean freed = false;
        for (int p = 0; p < images.length; p++) {
            if (images[p] != null) {
                images[p] = null;
                freed = true;
            }
        }
        return freed;
    }

    private Image[] imagesFor(int p) {
        if (imageData == null) {
            return null;
        }
        if (images == null || p >= images.length) {
            // The per-palette table grows to p + 1 entries, and the existing palettes keep their
            // images.
            Image[][] grown = new Image[p + 1][];
            if (images != null) {
                System.arraycopy(images, 0, grown, 0, images.length);
            }
            images = grown;
        }
        if (images[p] == null) {
            int count = moduleTypes.length;
            Image[] built = new Image[count];
            // A palette beyond the loaded ones, or an empty slot, means the PNG's own colours.
            byte[] colours = p < palettes.length ? palettes[p] : null;
            for (int m = 0; m < count; m++) {
                int length = imageLengths[m];
                // A module with length 0 stays null, and drawFrame skips it.
                if (length == 0) {
                    continue;
                }
                // Each module is copied so that recolouring and tinting never touch imageData, and
                // every palette is built from the unaltered PNG.
                byte[] png = new byte[length];
                System.arraycopy(imageData, imageStarts[m], png, 0, length);
                if (colours != null) {
                    swapPalette(png, colours);
                }
                if (tinted) {
                    BattleScreen.tintPalette(png, 0, length, red, green, blue);
                }
                built[m] = Image.createImage(png, 0, length);
            }
            images[p] = built;
        }
        return images[p];
    }

    /** Copies colours over the start of the PNG's PLTE chunk and rewrites the chunk's CRC. */
    private static void swapPalette(byte[] png, byte[] colours) {
        int length;
        // The walk starts after the 8-byte PNG signature. A chunk is length (4) + type (4) + data
        // + CRC (4), so the next one is 12 + length bytes on.
        for (int pos = 8; pos < png.length; pos += 12 + length) {
            length = BattleScreen.readInt(png, pos);
            if (png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
                // At most the chunk's length is copied. A shorter palette leaves the remaining
                // PLTE entries as they are.
                System.arraycopy(colours, 0, png, pos + 8, colours.length < length ? colours.length : length);
                // Standard PNG CRC-32 (reflected polynomial 0xEDB88320) over the chunk type and
                // data, starting from all ones and complemented at the end. Without it the image
                // decoder could reject the changed chunk.
                int crc = -1;
                for (int i = pos + 4; i < pos + 8 + length; i++) {
                    crc ^= png[i] & 0xff;
                    for (int k = 0; k < 8; k++) {
                        crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
                    }
                }
                crc = ~crc;
                // The CRC follows the chunk data, big-endian.
                int at = pos + 8 + length;
                png[at] = (byte) (crc >>> 24);
                png[at + 1] = (byte) (crc >>> 16);
                png[at + 2] = (byte) (crc >>> 8);
                png[at + 3] = (byte) crc;
                // Only the first PLTE is changed. A PNG without one is left as it is.
                return;
            }
        }
    }

    /**
     * Draws frame with its origin at x, y on the target set by setGraphics. Flag bit 1 mirrors it
     * horizontally about x.
     */
    void drawFrame(int frame, int x, int y, int flags) {
        // Images are built on demand, so the first draw after release or a palette switch decodes
        // every module.
        Image[] built = imagesFor(palette);
        if (built == null) {
            return;
        }
        boolean flip = (flags & 1) != 0;
        for (int k = frameStarts[frame]; k < frameStarts[frame + 1]; k++) {
            int module = partModules[k];
            if (module < 0 || built[module] == null) {
                continue;
            }
            // One region applies to every module of the frame, so a set region is meant for frames
            // whose modules share a size.
            int width = regionWidth < 0 ? moduleWidths[module] : regionWidth;
            int height = regionHeight < 0 ? moduleHeights[module] : regionHeight;
            // Mirroring reflects the part about x. With x = 100, partX = 10 and width 20, the part
            // is drawn at 110..130 normally and at 70..90 mirrored.
            int left = flip ? x - partX[k] - width : x + partX[k];
            target.drawRegion(built[module], regionX, regionY, width, height,
                    flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                    left, y + partY[k], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame af of animation anim at x, y plus that frame's offset (mirrored by flag bit 1). */
    void drawAnim(int anim, int af, int x, int y, int flags) {
        int k = animStarts[anim] + af;
        // The horizontal offset is mirrored along with the frame, so the animation moves the other
        // way.
        int dx = (flags & 1) != 0 ? -frameOffsets[k] : frameOffsets[k];
        drawFrame(animFrames[k], x + dx, y + frameOffsetsY[k], flags);
    }

    /** Writes {left, top, right, bottom} of frame drawn at x, y with flags into out. */
    void getFrameRect(int[] out, int frame, int x, int y, int flags) {
        if ((flags & 1) != 0) {
            // Same reflection as drawFrame. With x = 100, rectX = -4 and width 11, left is 93
            // mirrored and 96 otherwise.
            out[0] = x - rectX[frame] - rectWidths[frame];
        } else {
            out[0] = x + rectX[frame];
        }
        out[1] = y + rectY[frame];
        out[2] = out[0] + rectWidths[frame];
        out[3] = out[1] + rectHeights[frame];
    }

    /** Like getFrameRect, for frame af of animation anim as drawAnim draws it. */
    void frameBounds(int[] out, int anim, int af, int x, int y, int flags) {
        int k = animStarts[anim] + af;
        int dx = (flags & 1) != 0 ? -frameOffsets[k] : frameOffsets[k];
        getFrameRect(out, animFrames[k], x + dx, y + frameOffsetsY[k], flags);
    }

    /** X of part index of frame (a marker or module position). */
    int getX(int frame, int index) {
        // index must be below getModuleCount(frame); the flat arrays would otherwise yield the
        // next frame's parts.
        return partX[frameStarts[frame] + index];
    }

    int getY(int frame, int index) {
        return partY[frameStarts[frame] + index];
    }

    /** X distance from part a to part b of frame. */
    int getFrameX(int frame, int a, int b) {
        return getX(frame, b) - getX(frame, a);
    }

    int getFrameY(int frame, int a, int b) {
        return getY(frame, b) - getY(frame, a);
    }

    /** Height of the module placed as part index of frame. */
    int getPartHeight(int frame, int index) {
        // The part's module id must be 0 or more, because a marker without a module has no height
        // entry.
        return moduleHeights[partModules[frameStarts[frame] + index]];
    }

    int getWidth(int frame) {
        return rectWidths[frame];
    }

    int getHeight(int frame) {
        return rectHeights[frame];
    }

    /** Left edge of frame's rectangle, relative to its origin. */
    int getOriginX(int frame) {
        return rectX[frame];
    }

    int getOriginY(int frame) {
        return rectY[frame];
    }

    int getModuleCount(int frame) {
        return frameStarts[frame + 1] - frameStarts[frame];
    }

    /** Module id of part index of frame, below 0 for none. */
    int getModuleIndex(int frame, int index) {
        return partModules[frameStarts[frame] + index];
    }

    /** Number of frames in animation anim. */
    int frameCount(int anim) {
        return animLengths[anim];
    }

    /** Ticks frame af of animation anim lasts; 0 = held. */
    int frameTime(int anim, int af) {
        return frameTimes[animStarts[anim] + af];
    }

    /** Frame id shown by frame af of animation anim. */
    int getAnimFrame(int anim, int af) {
        return animFrames[animStarts[anim] + af];
    }
}
