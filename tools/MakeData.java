import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes every data file of the game into src/main/resources: the plainest content that lets each job run.
 * Run by hand from the project root: {@code java tools/MakeData.java}; its output is committed.
 * Art is placeholder: each sprite module is a one-colour indexed PNG block of its size.
 */
public class MakeData {
    /**
     * A relative path: the tool must run from the project root, or the files land elsewhere.
     */
    static final String OUT = "src/main/resources";

    public static void main(String[] args) throws IOException {
        // The order does not matter: Art.init runs once (guarded by font == null), so World's
        // binEN reuses the layouts Art.write built.
        new File(OUT).mkdirs();
        Texts.write();
        Art.write();
        World.write();
    }

    /**
     * Placeholder art and screen layouts: the font (/binEN section 11, /MM records 3-4), the UI and
     * icon layouts (/binEN sections 13-18) and the sprite files /MM /MB /MC /MOJ /TVC /MP /EFT /SC100../SC107
     * /hero0../hero4. Modules are plain blocks; layout frames carry markers (type-253 parts) where screens
     * read positions, laid out inside the 240x336 play area.
     */
    static final class Art {
        /**
         * An absolute path read by font(), numbers() and digits(); a missing file ends the run
         * with an IOException.
         */
        static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
        /** Frames of the UI and icon layouts; the screens reach frames up to 181 and icon ids up to 99. */
        static final int UI_FRAMES = 200;
        /** Markers per UI frame where screens read more than the default 12 parts: frame, count. */
        static final int[][] MARKS = {{63, 24}, {68, 16}, {69, 17}, {70, 20}, {73, 66}, {102, 30}, {165, 14}};
        /** Marker positions that other parts are measured from (getFrameX/Y): frame, part, x, y. */
        static final int[][] PARTS = {{1, 0, 0, 0}, {1, 3, 120, 15}, {8, 0, 0, 0}, {8, 1, 0, 2}, {8, 2, 0, 16},
            {8, 3, 40, 30}, {8, 4, 100, 30}, {84, 1, 220, 320}, {67, 0, 120, 10}, {67, 1, 120, 40}, {67, 2, 0, 0},
            {128, 0, 30, 348}, {105, 0, 30, 348}};
        /**
         * Screen placements on top of PARTS: frame, first part, x, y, then optionally count, dx, dy (count parts
         * stepping dx, dy). Play area 240x336: header strip 0..22, party rows left (x 0..142, 53 apart from 24),
         * the menu column right (x 144..240), text box 68 at y 224..336.
         */
        static final int[][] SCREEN_PARTS = {
            {55, 2, 120, -21}, // title line text
            {123, 1, 40, 100}, {123, 2, 88, 100}, {123, 3, 40, 100}, // title menu rows (160 wide, centred)
            {154, 0, 4, 5}, {154, 1, 236, 5}, {149, 0, 0, 24}, {150, 1, 38, 2}, {150, 2, 2, 9}, {150, 3, 38, 18},
            {150, 4, 96, 34}, {153, 0, 146, 28, 3, 0, 0}, {153, 1, 192, 37}, {156, 0, 146, 28, 3, 0, 0},
            {156, 1, 192, 37}, {161, 0, 146, 28, 3, 0, 0}, {161, 1, 192, 37}, {152, 0, 74, 28, 3, 0, 0},
            {152, 1, 120, 37}, {163, 0, 146, 28}, {163, 1, 148, 31}, {163, 6, 226, 31}, {164, 0, 146, 28},
            {164, 1, 148, 31}, {164, 6, 226, 31}, {163, 3, 136, 176}, {164, 3, 136, 176}, {163, 4, 160, 200},
            {164, 4, 160, 200}, {163, 5, 220, 200}, {164, 5, 220, 200}, // party menu, sub-menus, item/skill lists
            {62, 0, 60, 110, 3, 60, 0}, {62, 3, 60, 190, 3, 60, 0}, {62, 6, 90, 270, 2, 60, 0}, // formation slots
            {162, 0, 8, 30}, {162, 4, 60, 30}, {162, 8, 60, 30}, {162, 1, 8, 46}, {162, 5, 60, 46}, {162, 2, 8, 104},
            {162, 6, 60, 104}, {162, 3, 8, 118}, {162, 7, 60, 118}, {162, 9, 8, 132}, {162, 10, 60, 132}, // quest
            {73, 0, 0, 8}, {73, 1, 4, 34}, {73, 2, 28, 34}, {73, 3, 124, 34}, {73, 5, 100, 300}, {73, 6, 200, 300},
            {73, 8, 0, 30}, {73, 9, 120, 30}, {73, 10, 0, 300}, {73, 65, 0, 30}, // monster book, two columns
            {71, 0, 20, 190}, {71, 3, 44, 40}, {71, 6, 210, 40}, {71, 7, 44, 40}, // quest board rows 37 apart
            {68, 1, 120, 228, 14, 0, 0}, {68, 2, 120, 242}, {68, 3, 120, 256}, {68, 4, 120, 272}, {68, 6, 10, 230},
            {68, 15, 40, 272}, {68, 11, 0, 228}, {68, 12, 10, 228}, {68, 13, 38, 228}, // text box: prompt, lines,
            {104, 0, 70, 4}, // yes/no rows, level-up stat gaps (': ', value, '+'); shop stat rows
            {8, 0, 0, 0, 8, 0, 0}, {8, 1, 0, 4}, {8, 2, 208, 4}, {8, 3, 60, 16}, {8, 4, 130, 16}, // shop party rows
            {70, 11, 4, 108}, {70, 12, 4, 108}, {70, 0, 6, 111}, {70, 1, 24, 111}, {70, 18, 130, 120},
            {70, 19, 130, 228}, {70, 10, 10, 246}, {70, 2, 10, 262}, {70, 3, 110, 262}, {70, 4, 10, 276},
            {70, 5, 110, 276}, {70, 13, 160, 290}, {70, 14, 210, 290}, {70, 6, 10, 290}, {70, 7, 50, 290},
            {70, 8, 10, 304}, {70, 9, 50, 304}, // item shop list (below the party rows) and details
            {70, 15, 120, 262}, {70, 16, 120, 276}, // item craft "Have:" column
            {102, 0, 0, 104}, {102, 6, 6, 114}, {102, 7, 26, 124}, {102, 8, 10, 276}, {102, 9, 120, 276},
            {102, 10, 10, 290}, {102, 11, 120, 290}, {102, 12, 10, 304}, {102, 13, 80, 304}, {102, 14, 10, 318},
            {102, 15, 80, 318}, {102, 16, 10, 262}, {102, 21, 4, 114, 2, 0, 0}, {102, 23, 170, 300},
            {102, 24, 220, 300}, {102, 28, 215, 135}, {102, 29, 215, 215}, {102, 17, 6, 104}, // shop lists, sell tabs
            {102, 25, 120, 276}, {102, 26, 120, 290}, // equipment craft "Have:" column
            {165, 13, 0, 2}, {166, 0, 6, 2}, {167, 0, 6, 2}, {167, 1, 22, 38}, {165, 0, 40, 56}, {165, 1, 80, 56},
            {165, 2, 160, 56}, {165, 3, 8, 74}, {165, 4, 124, 74}, {165, 5, 32, 146}, {165, 6, 24, 164},
            {165, 7, 30, 164}, {165, 10, 13, 318}, // status: member tabs, level line, stats, six slots, list
            {6, 0, 34, 222}, {6, 1, 0, 220}, {6, 2, 114, 222}, {6, 3, 114, 235}, {6, 4, 186, 222}, {6, 5, 186, 235},
            {6, 6, 0, 220}, {6, 7, 0, 240}, {168, 0, 30, 293}, {169, 0, 90, 293}, {170, 0, 150, 293},
            {171, 0, 210, 293}, {168, 1, 2, 286}, {169, 1, 62, 286}, {170, 1, 122, 286}, {171, 1, 182, 286},
            {172, 1, 0, 286}, {173, 1, 0, 286}, {174, 1, 0, 286}, // battle party rows, command buttons
            {0, 0, 20, 6}, {0, 2, 4, 6}, {0, 3, 20, 6}, {57, 1, 8, 36}, {57, 2, 124, 34}, {57, 3, 0, 36},
            {57, 4, 180, 36}, {22, 0, 18, 0}, {22, 1, 100, 0}, {56, 0, 8, 38}, {56, 2, 8, 38}, {56, 3, 36, 38},
            {56, 4, 104, 38}, {56, 5, 8, 102}, {56, 6, 156, 38}, {56, 7, 224, 102}, {56, 8, 224, 130},
            {56, 9, 176, 160}, // tutorial banner, top banner, skill and item lists
            {69, 0, 40, 4}, {69, 1, 4, 4}, {69, 2, 100, 4}, {69, 3, 100, 16}, {69, 4, 176, 4}, {69, 5, 176, 16},
            {69, 6, 40, 22}, {69, 9, 80, 22}, {69, 7, 88, 22}, {69, 10, 118, 22}, {69, 8, 150, 22},
            {69, 11, 184, 22}, {69, 13, 10, 214}, {69, 14, 10, 230}, {69, 15, 10, 246}, {69, 16, 10, 262},
            {64, 9, 224, 316}}; // battle result: member panels 40 apart, totals, drop page
        /** Blocks of the UI layout (not the icon layout) for those screens, after UI_BLOCKS: as UI_BLOCKS, [rgb]. */
        static final int[][] SCREEN_BLOCKS = {{190, 190, -10, 8, 8, 8}, {9, 28, 0, 0, 6, 12}, {58, 58, 0, 0, 92, 22},
            {62, 62, 1, 22, 240, 314}, {68, 68, 0, 224, 240, 112}, {71, 71, 0, 0, 240, 2}, {72, 72, 36, 36, 202, 36},
            {55, 55, 0, -30, 240, 30}, // the title line, in the strip above the play area
            {73, 73, 0, 0, 240, 336}, {74, 74, 0, 0, 118, 32}, {102, 102, 0, 0, 240, 336}, {103, 103, 0, 0, 150, 12},
            {150, 150, 0, 0, 142, 50}, {179, 180, 0, 0, 142, 50}, {151, 151, 0, 0, 92, 32, 0x707890},
            {155, 155, 0, 0, 92, 32, 0x203870}, {153, 153, 144, 22, 96, 314}, {154, 154, 0, 0, 240, 22},
            {156, 156, 144, 22, 96, 314}, {161, 161, 144, 22, 96, 314}, {162, 162, 0, 22, 240, 314},
            {163, 164, 144, 22, 96, 314}, {152, 152, 0, 22, 240, 314}, {78, 78, 0, 0, 200, 22},
            {166, 167, 0, 0, 44, 36}, {177, 177, 20, 150, 200, 100}, {56, 56, 0, 30, 240, 150},
            {57, 57, 0, 30, 240, 24},
            {22, 22, 0, 0, 100, 12}, {31, 33, 0, 0, 100, 20}, {64, 64, 0, 196, 240, 132}, {69, 69, 0, 0, 240, 336},
            {142, 142, 0, 0, 240, 38}, {157, 157, 0, 0, 240, 20}, {158, 159, 0, 0, 240, 4}}; // battle lists, result
        /** Block of UI frames first..last: first, last, x, y, w, h (default a 16x16 block at 0,0). */
        static final int[][] UI_BLOCKS = {
            {0, 2, 0, 0, 240, 30}, {4, 5, 0, 0, 160, 26}, {6, 6, 0, 220, 240, 60}, {7, 7, 0, 0, 24, 24},
            {9, 28, 0, 0, 8, 12}, {43, 44, 0, 0, 48, 20}, {55, 57, 0, 0, 240, 24}, {58, 58, 0, 0, 200, 22},
            {62, 67, 0, 0, 240, 24}, {68, 68, 0, 240, 240, 96}, {69, 71, 0, 0, 240, 24}, {72, 72, 0, 0, 238, 36},
            {84, 84, 0, 240, 240, 96}, {86, 86, 0, 0, 240, 30}, {93, 94, 0, 0, 240, 24}, {102, 102, 0, 0, 240, 24},
            {103, 103, 0, 0, 40, 12}, {123, 123, 0, 0, 240, 24}, {129, 129, 0, 0, 240, 24},
            {144, 147, 0, 0, 240, 20}, {150, 150, 0, 0, 240, 50}, {151, 151, 0, 0, 200, 30},
            {152, 152, 0, 0, 240, 24}, {153, 153, 0, 0, 100, 20}, {155, 155, 0, 0, 200, 30},
            {161, 164, 0, 0, 240, 24}, {166, 167, 0, 0, 40, 24}, {176, 176, 0, 220, 240, 20},
            {177, 177, 0, 0, 200, 24}, {178, 178, 0, 282, 240, 46}, {179, 180, 0, 0, 240, 50},
            {181, 181, 0, 0, 240, 80},
            {66, 67, 0, 0, 240, 336}, {168, 171, 0, 282, 240, 46}, {174, 174, 0, 0, 56, 26},
            {175, 175, 0, 0, 240, 30}}; // battle: party rows 220.., command panel 282.. (168+i lights button i)
        /** The icon layout differs in its soft-key icons 0..5 and its party faces 20..29. */
        static final int[][] ICON_BLOCKS = {{0, 5, 0, 0, 24, 24}, {20, 29, 0, 0, 32, 32}};

        private static Lay font;
        private static java.util.List<byte[]> fontPngs;
        private static Lay ui;
        private static Lay icons;

        static void write() throws IOException {
            init();
            // /MM records: 0 intro, 1 backdrop, 2 a 64x32 block, 3 the font header, 4 the glyph
            // images. The image block comes from fontPngs, not font.images(), since the font's
            // modules have colour 0 and would become black blocks.
            MakeData.write("MM", pack(intro().bytes(), backdrop().bytes(), png(64, 32, 0x3060C0), font.header(),
                    images(fontPngs)));
            MakeData.write("MB", travelMenu().bytes());
            // One tile set per chip index 0..9; the town and plain maps use chip 0, the dungeon
            // chip 1.
            byte[][] records = new byte[10][];
            for (int r = 0; r < 10; r++) {
                records[r] = tiles(r).bytes();
            }
            MakeData.write("MC", pack(records));
            records = new byte[6][];
            for (int r = 0; r < 6; r++) {
                // Six records of 20 frames, 24x24 at 0,0, colour seeds 40, 60, ... 140.
                records[r] = blocks(20, 20, 0, 0, 24, 24, 40 + r * 20).bytes();
            }
            MakeData.write("MOJ", pack(records));
            records = new byte[15][];
            for (int r = 0; r < 15; r++) {
                // Fifteen records of 24x24 blocks at -12,-12, centred on the position; record 8 is
                // the villager's (npcTypes). In record 0 all 30 colours differ, so block() shares
                // no module and module m is frame m's.
                Lay l = blocks(30, 30, -12, -12, 24, 24, 160 + r * 10);
                // The player (record 0) gets dark shades, so it stands out on the /MC tiles (all one brightness).
                for (int m = 0; r == 0 && m < l.modules.size(); m++) {
                    l.modules.get(m)[3] = shades(160 + m)[3];
                }
                records[r] = l.bytes();
            }
            MakeData.write("TVC", pack(records));
            // /MP: records 0..2 empty, record 3 a palette of four shades (s16 BE count 4, then
            // four RGB triples).
            MakeData.write("MP", pack(null, null, null, new Buf().s16be(4).bytes(rgb(shades(7))).get()));
            MakeData.write("EFT", pack(effects()));
            for (int id = 100; id <= 107; id++) {
                // Monsters 100..107: 48x56, 12 anims, 10 palettes; heroes 32x48, 48 anims, no
                // palettes. Only more than 12 anims gives anim 4 the held downed frame, so heroes
                // get it and monsters do not.
                MakeData.write("SC" + id, battler(48, 56, 12, 10, id));
            }
            for (int h = 0; h < 5; h++) {
                MakeData.write("hero" + h, battler(32, 48, 48, 0, 300 + h));
            }
        }

        /** /binEN section n: 11 font, 13/14 UI layout header/images, 16/17 icon layout header/images, else empty. */
        static byte[] section(int n) throws IOException {
            // Sections 15 and 18 fall to the default and are empty.
            init();
            switch (n) {
                case 11:
                    return new Buf().bytes(font.header()).bytes(images(fontPngs)).get();
                case 13:
                    return ui.header();
                case 14:
                    return ui.images();
                case 16:
                    return icons.header();
                case 17:
                    return icons.images();
                default:
                    return new byte[0];
            }
        }

        /**
         * The icon layout takes UI_BLOCKS with ICON_BLOCKS on top but no SCREEN_BLOCKS; the digits
         * are drawn into each layout after it is built.
         */
        static void init() throws IOException {
            if (font == null) {
                font = font();
                ui = sheet(UI_BLOCKS, null);
                icons = sheet(UI_BLOCKS, ICON_BLOCKS);
                numbers(ui);
                numbers(icons);
            }
        }

        /**
         * Draws the number digits of a UI-style sheet from DejaVu Sans as font() draws its glyphs: frame 9+d
         * (white) and 19+d (yellow) show digit d, centred in the width of frame 9 (the screens step by it; frame
         * 22, wider, is also the battle skill list's row); frames whose block is not 12 high keep it.
         */
        static void numbers(Lay l) throws IOException {
            java.awt.Font base;
            try {
                base = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(FONT)).deriveFont(10f);
            } catch (java.awt.FontFormatException e) {
                throw new IOException(e);
            }
            for (int f = 9; f <= 28; f++) {
                int[] parts = l.frames.get(f);
                // The frame's last triple is its block: frames 9..28 get no outline or button
                // parts.
                int m = parts[parts.length - 3];
                int w = l.modules.get(m)[1];
                // In the UI layout SCREEN_BLOCKS makes frames 9..28 6x12 and frame 22 100x12; in
                // the icon layout 9..19 stay 8x12 from UI_BLOCKS.
                if (l.modules.get(m)[2] != 12) {
                    continue; // the icon layout's frames 20..29 are the party faces
                }
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, 12,
                        java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
                java.awt.Graphics2D gr = img.createGraphics();
                gr.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                gr.setFont(base);
                gr.setColor(java.awt.Color.WHITE);
                // Frame 9 shows 0 and frame 18 shows 9; frame 19 starts again at 0, up to 9 at
                // frame 28.
                String digit = String.valueOf((f - 9) % 10);
                // Every digit is centred in frame 9's width, also in the wider frame 22: a 4-px
                // digit in a 6-px step starts at x 1.
                int step = l.modules.get(l.frames.get(9)[l.frames.get(9).length - 3])[1];
                gr.drawString(digit, (step - gr.getFontMetrics().stringWidth(digit)) / 2, 10);
                gr.dispose();
                byte[] pixels = new byte[w * 12];
                for (int y = 0; y < 12; y++) {
                    for (int x = 0; x < w; x++) {
                        // Samples above 127 become index 1 (ink); the rest index 0, which the
                        // alpha 0x00 makes clear.
                        pixels[y * w + x] = (byte) ((img.getRaster().getSample(x, y, 0) > 127) ? 1 : 0);
                    }
                }
                // Replaces module m's block image. This needs each of these frames to own its
                // module, which holds since colour(f) differs per frame; a shared module would
                // keep only the last digit drawn.
                l.pngs.put(m, indexed(w, 12, new int[] {0x000000, f < 19 ? 0xFFFFFF : 0xFFE040},
                        new int[] {0x00, 0xFF}, pixels));
            }
        }

        /** A distinct placeholder colour for number i. */
        static int colour(int i) {
            // The hue steps by the golden-ratio fraction so neighbouring ids get far-apart hues
            // (id 1: 0.618, id 2: 0.236); the mask drops the alpha byte HSBtoRGB sets.
            return java.awt.Color.HSBtoRGB(i * 0.618034f % 1f, 0.55f, 0.85f) & 0xFFFFFF;
        }

        /** Four shades of colour i (light to dark), for multi-colour battler sprites and their palettes. */
        static int[] shades(int i) {
            // Same hue as colour(i), so a sprite's shades stay in the hue of its block colour.
            float hue = i * 0.618034f % 1f;
            return new int[] {java.awt.Color.HSBtoRGB(hue, 0.4f, 0.95f) & 0xFFFFFF,
                java.awt.Color.HSBtoRGB(hue, 0.6f, 0.8f) & 0xFFFFFF, java.awt.Color.HSBtoRGB(hue, 0.8f, 0.6f) & 0xFFFFFF,
                java.awt.Color.HSBtoRGB(hue, 0.9f, 0.4f) & 0xFFFFFF};
        }

        /** An image block: each PNG (empty for markers) as u32 length + bytes. */
        static byte[] images(java.util.List<byte[]> pngs) {
            Buf b = new Buf();
            for (byte[] p : pngs) {
                // Empty PNGs are still written as zero-length blocks, so image i always lines up
                // with module i.
                b.block(p);
            }
            return b.get();
        }

        static byte[] rgb(int[] colours) {
            Buf b = new Buf();
            for (int c : colours) {
                // u8 keeps the low byte, so each colour is written as three bytes R, G, B.
                b.u8(c >> 16).u8(c >> 8).u8(c);
            }
            return b.get();
        }

        /** The module id of a w x h block in colour rgb, added once per layout. */
        static int block(Lay l, int w, int h, int rgb) {
            for (int m = 0; m < l.modules.size(); m++) {
                int[] v = l.modules.get(m);
                // Only plain blocks (type 0) of the same size and colour are shared; the first
                // match is reused, so a change to a shared module shows in every frame using it.
                if (v[0] == 0 && v[1] == w && v[2] == h && v[3] == rgb) {
                    return m;
                }
            }
            return l.module(0, w, h, rgb);
        }

        /** An indexed PNG with the palette plte, optional alpha per entry, and one palette index per pixel. */
        static byte[] indexed(int w, int h, int[] plte, int[] alpha, byte[] pixels) throws IOException {
            Buf b = new Buf();
            b.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            // IHDR: bit depth 8, colour type 3 (palette), then compression, filter and interlace
            // all 0.
            chunk(b, "IHDR", new Buf().u32(w).u32(h).u8(8).u8(3).u8(0).u8(0).u8(0).get());
            chunk(b, "PLTE", rgb(plte));
            if (alpha != null) {
                Buf t = new Buf();
                for (int a : alpha) {
                    t.u8(a);
                }
                chunk(b, "tRNS", t.get());
            }
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                // Every scanline begins with filter byte 0 (none).
                raw.write(0);
                raw.write(pixels, y * w, w);
            }
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the stream finishes the deflate data; reading zipped before the close would
            // give a cut-off stream.
            try (java.util.zip.DeflaterOutputStream d = new java.util.zip.DeflaterOutputStream(zipped)) {
                d.write(raw.toByteArray());
            }
            chunk(b, "IDAT", zipped.toByteArray());
            chunk(b, "IEND", new byte[0]);
            return b.get();
        }

        /**
         * The font: 96 glyphs of DejaVu Sans drawn 12 pixels high (chars 32..126, then '?' as the fallback),
         * module g = frame g = char 32+g, 7 two-colour palettes {background, ink}. Lay holds one-colour
         * blocks, so the glyph PNGs are kept in fontPngs (the image block is images(fontPngs)).
         */
        static Lay font() throws IOException {
            java.awt.Font base;
            try {
                base = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(FONT)).deriveFont(10f);
            } catch (java.awt.FontFormatException e) {
                throw new IOException(e);
            }
            fontPngs = new java.util.ArrayList<>();
            java.util.List<byte[]> glyphs = fontPngs;
            Lay l = new Lay();
            java.awt.image.BufferedImage probe = new java.awt.image.BufferedImage(1, 1,
                    java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
            java.awt.FontMetrics fm = probe.createGraphics().getFontMetrics(base);
            for (int g = 0; g < 96; g++) {
                // Glyphs 0..94 are chars 32..126; glyph 95 repeats '?' as the fallback.
                char c = g < 95 ? (char) (32 + g) : '?';
                // At least 4 px for space and 3 for the rest, so a glyph with a smaller advance
                // still gets a block.
                int w = Math.max(fm.charWidth(c), c == ' ' ? 4 : 3);
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, 12,
                        java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
                java.awt.Graphics2D gr = img.createGraphics();
                gr.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING,
                        java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                gr.setFont(base);
                gr.setColor(java.awt.Color.WHITE);
                // Baseline at y 10 of the 12-px cell, leaving two rows below it.
                gr.drawString(String.valueOf(c), 0, 10);
                gr.dispose();
                byte[] pixels = new byte[w * 12];
                for (int y = 0; y < 12; y++) {
                    for (int x = 0; x < w; x++) {
                        pixels[y * w + x] = (byte) ((img.getRaster().getSample(x, y, 0) > 127) ? 1 : 0);
                    }
                }
                glyphs.add(indexed(w, 12, new int[] {0x000000, 0xFFFFFF}, new int[] {0x00, 0xFF}, pixels));
                // No markers here, so module g and frame g are both glyph g; the block colour 0 is
                // never used since fontPngs holds the images.
                l.module(0, w, 12, 0);
                l.frame(g, 0, 0);
            }
            int[] inks = {0xFFFFFF, 0xFFE040, 0xA0A0A0, 0x80C0FF, 0xFFA040, 0x60E060, 0x000000};
            for (int ink : inks) {
                l.palettes.add(new int[] {0x000000, ink});
            }
            return l;
        }

        /**
         * A UI-style layout of UI_FRAMES frames: frame f holds its markers (12, or MARKS' count) then one block
         * (blocks, overridden by extra). Markers fill rows of four from 20,40, 56 apart and 24 (16 past 32
         * markers) down; frame 68, the text box, has them centred at x 120 from y 120, 12 apart. The text
         * boxes 68 and 84 swap the block into part 0; PARTS, then SCREEN_PARTS, move markers. The UI layout
         * (extra null) also takes SCREEN_BLOCKS and has frame 4 as an outline. Anims 0..29: anim k shows frame k
         * (anims 4, 5: frame 190) twice for 4 ticks.
         */
        static Lay sheet(int[][] blocks, int[][] extra) {
            Lay l = new Lay();
            // Created first, so the marker is module 0 in both layouts.
            int marker = l.module(253, 0, 0, 0);
            for (int f = 0; f < UI_FRAMES; f++) {
                int[] r = {0, 0, 16, 16};
                // Later tables win: the last matching row of blocks, then SCREEN_BLOCKS (UI layout
                // only), then extra sets the frame's block; a frame no row names keeps a 16x16
                // block at 0,0 in colour(f).
                for (int[][] table : new int[][][] {blocks, extra == null ? SCREEN_BLOCKS : null, extra}) {
                    for (int[] row : table == null ? new int[0][] : table) {
                        if (f >= row[0] && f <= row[1]) {
                            // A sixth value fixes the colour; otherwise colour(f).
                            r = new int[] {row[2], row[3], row[4], row[5], row.length > 6 ? row[6] : colour(f)};
                        }
                    }
                }
                int n = 12;
                for (int[] row : MARKS) {
                    if (row[0] == f) {
                        n = row[1];
                    }
                }
                int[] parts = new int[(n + 1) * 3];
                for (int i = 0; i < n; i++) {
                    parts[i * 3] = marker;
                    parts[i * 3 + 1] = f == 68 ? 120 : 20 + i % 4 * 56;
                    // Rows of four: marker 5 sits at 20 + 1 * 56 = 76, 40 + 1 * 24 = 64. Past 32
                    // markers the rows are 16 apart: frame 73's 66 markers end at y 40 + 16 * 16 =
                    // 296.
                    parts[i * 3 + 2] = f == 68 ? 120 + i * 12 : 40 + i / 4 * (n > 32 ? 16 : 24);
                }
                // Triple n, after the n markers, is the block.
                parts[n * 3] = block(l, r[2], r[3], r.length > 4 ? r[4] : colour(f));
                parts[n * 3 + 1] = r[0];
                parts[n * 3 + 2] = r[1];
                if (f == 4 && extra == null) {
                    // UI frame 4 is both a button and a sprite cursor over list rows: an outline, not a block.
                    parts = java.util.Arrays.copyOf(parts, parts.length + 9);
                    int c = r.length > 4 ? r[4] : colour(f);
                    // The top edge takes the block's place. With frame 4's 160x26 from UI_BLOCKS:
                    // top 160x2 at 0,0, bottom at y 24, left 2x26 at 0,0, right at x 158.
                    parts[n * 3] = block(l, r[2], 2, c);
                    int[] edges = {block(l, r[2], 2, c), r[0], r[1] + r[3] - 2, block(l, 2, r[3], c), r[0], r[1],
                        block(l, 2, r[3], c), r[0] + r[2] - 2, r[1]};
                    System.arraycopy(edges, 0, parts, n * 3 + 3, 9);
                }
                if (f >= 168 && f <= 171) {
                    // The battle command panel with button f-168 lit (a block over the panel).
                    parts = java.util.Arrays.copyOf(parts, parts.length + 3);
                    parts[n * 3 + 3] = block(l, 56, 26, 0xF0E0A0);
                    // Button x is 2, 62, 122, 182 for frames 168..171, 60 apart across the panel.
                    parts[n * 3 + 4] = 2 + (f - 168) * 60;
                    parts[n * 3 + 5] = 286;
                }
                if (f == 68 || f == 84) {
                    // The text boxes: part 0 is the box (text is centred on it), the marker moves last.
                    for (int k = 0; k < 3; k++) {
                        // Part 0 and the block trade places, so here index 0 is the box and index
                        // n a marker; a PARTS or SCREEN_PARTS row for part 0 moves the box.
                        int v = parts[k];
                        parts[k] = parts[n * 3 + k];
                        parts[n * 3 + k] = v;
                    }
                }
                // Only x and y change; the module stays. Part indexes must stay below the marker
                // count n: index n moves the block, larger ones reach the outline or button parts
                // or run past the array.
                for (int[] row : PARTS) {
                    if (row[0] == f) {
                        parts[row[1] * 3 + 1] = row[2];
                        parts[row[1] * 3 + 2] = row[3];
                    }
                }
                // Runs after PARTS, and later SCREEN_PARTS rows override earlier ones: {8, 0, 0,
                // 0, 8, 0, 0} puts parts 0..7 of frame 8 at 0,0, then {8, 1, 0, 4} moves part 1
                // again.
                for (int[] row : SCREEN_PARTS) {
                    for (int i = 0; row[0] == f && i < (row.length > 4 ? row[4] : 1); i++) {
                        // A count row steps each further part by dx, dy: {62, 0, 60, 110, 3, 60,
                        // 0} sets parts 0, 1, 2 to x 60, 120, 180 at y 110.
                        parts[(row[1] + i) * 3 + 1] = row[2] + i * (row.length > 4 ? row[5] : 0);
                        parts[(row[1] + i) * 3 + 2] = row[3] + i * (row.length > 4 ? row[6] : 0);
                    }
                }
                l.frame(parts);
            }
            // Anim k shows frame k, so ids below 30 are both frame and anim; frame 190 must stay
            // below UI_FRAMES (200).
            for (int k = 0; k < 30; k++) {
                // The menu cursors (anims 4, 5) show the small pointer frame 190 left of the row.
                l.anim(k == 4 || k == 5 ? 190 : k, 4, k == 4 || k == 5 ? 190 : k, 4);
            }
            return l;
        }

        /**
         * A sprite of `frames` frames, frame f one w x h block at x, y in colour seed+f, and `anims` anims,
         * anim k showing frame k % frames twice for 4 ticks.
         */
        static Lay blocks(int frames, int anims, int x, int y, int w, int h, int seed) {
            Lay l = new Lay();
            for (int f = 0; f < frames; f++) {
                l.frame(block(l, w, h, colour(seed + f)), x, y);
            }
            for (int k = 0; k < anims; k++) {
                // k % frames repeats the frames when there are more anims than frames; 0 anims
                // leaves the list for callers to fill.
                l.anim(k % frames, 4, k % frames, 4);
            }
            return l;
        }

        /** A /MC tile set: 100 frames of 24x24 tiles (frame v = tile v), ten colours repeating. */
        static Lay tiles(int r) {
            Lay l = new Lay();
            for (int v = 0; v < 100; v++) {
                // Tiles v and v + 10 get the same colour, so block() gives them one shared module.
                l.frame(block(l, 24, 24, colour(r * 10 + v % 10)), 0, 0);
            }
            return l;
        }

        /** /MM record 0: the intro, one block shown for 3 x 10 ticks (anim 0 ends). */
        static Lay intro() {
            Lay l = new Lay();
            l.frame(block(l, 120, 60, 0x3060C0), -60, -30);
            // Frame 0 three times for 10 ticks each, 30 ticks in all.
            l.anim(0, 10, 0, 10, 0, 10);
            return l;
        }

        /** /MM record 1: the title backdrop, frame 0 covering the play area when drawn at 120,170. */
        static Lay backdrop() {
            Lay l = new Lay();
            // The offset -120,-170 with the draw at 120,170 puts the block at 0..240 x 0..336.
            l.frame(block(l, 240, 336, 0x182848), -120, -170);
            return l;
        }

        /**
         * /MB, the travel menu: 23 frames, frame 0 the map backdrop, frame 12 nine place markers on a 3x3 grid,
         * frames 8/10 the place button (normal/highlighted), other frames small blocks; anims 0..11 (anim 9,
         * which the menu waits on, ends).
         */
        static Lay travelMenu() {
            Lay l = new Lay();
            int marker = l.module(253, 0, 0, 0);
            for (int f = 0; f < 23; f++) {
                if (f == 0) {
                    l.frame(block(l, 240, 336, 0x305830), 0, 30);
                } else if (f == 12) {
                    int[] parts = new int[27];
                    for (int i = 0; i < 9; i++) {
                        parts[i * 3] = marker;
                        // Markers at x 40, 120, 200 and y 110, 190, 270.
                        parts[i * 3 + 1] = 40 + i % 3 * 80;
                        parts[i * 3 + 2] = 110 + i / 3 * 80;
                    }
                    l.frame(parts);
                } else if (f == 8 || f == 10) {
                    // A 48x24 button centred on its position.
                    l.frame(block(l, 48, 24, colour(f)), -24, -12);
                } else {
                    l.frame(block(l, 16, 16, colour(f)), 0, 0);
                }
            }
            for (int k = 0; k < 12; k++) {
                l.anim(k, 4, k, 4);
            }
            return l;
        }

        /**
         * A battler (/SC monster or hero file): frames 0..3 of a w x h block standing on its origin, each in its
         * own shade (palette entries 0..3); every frame starts with a type-5 anchor part above the head, and
         * frame 2 (the hit frame) has a marker. Anims 0,1 idle (frames 0,1), a hero's 4 (downed) holds frame 3, others
         * frames 1,2,3 for 3 ticks.
         * It carries `palettes` 4-colour palettes (variant p in its own hue). Returns header + image block.
         */
        static byte[] battler(int w, int h, int anims, int palettes, int seed) throws IOException {
            java.util.List<byte[]> pngs = new java.util.ArrayList<>();
            // Two empty images first, for the anchor and marker modules, so image i lines up with
            // module i (2..5 the shades).
            pngs.add(new byte[0]);
            pngs.add(new byte[0]);
            int[] own = shades(seed);
            for (int s = 0; s < 4; s++) {
                byte[] pixels = new byte[w * h];
                // Every pixel is palette index s, so shade s is entry s of the sprite's palette,
                // and the palettes below can recolour it.
                java.util.Arrays.fill(pixels, (byte) s);
                pngs.add(indexed(w, h, own, null, pixels));
            }
            Lay l = new Lay();
            int anchor = l.module(5, 0, 0, 0);
            int marker = l.module(253, 0, 0, 0);
            for (int s = 0; s < 4; s++) {
                l.module(0, w, h, 0);
            }
            for (int f = 0; f < 4; f++) {
                if (f == 2) {
                    // Anchor 8 px above the head (y -64 for a 56-high monster); the block spans
                    // -w/2..w/2 and -h..0, standing on the origin; frame 2's marker at mid-height.
                    l.frame(anchor, 0, -h - 8, 2 + f, -w / 2, -h, marker, 0, -h / 2);
                } else {
                    l.frame(anchor, 0, -h - 8, 2 + f, -w / 2, -h);
                }
            }
            for (int k = 0; k < anims; k++) {
                if (k < 2) {
                    l.anim(0, 6, 1, 6);
                } else if (k == 4 && anims > 12) {
                    // Time 0 holds frame 3, so this anim never ends.
                    l.anim(3, 0);
                } else {
                    l.anim(1, 3, 2, 3, 3, 3);
                }
            }
            for (int p = 0; p < palettes; p++) {
                // Seeds seed * 10 + p keep each variant's hue apart from the base sprite's.
                l.palettes.add(shades(seed * 10 + p));
            }
            return new Buf().bytes(l.header()).bytes(images(pngs)).get();
        }

        /**
         * /EFT: 0 effect animations (100 anims of 3 frames, 32x32 blocks), 1 the shadow (frames 0..2, 40..72
         * wide ellipses as blocks centred on the origin), 2..11 empty, 12 damage digits (frames 0..29 = digits
         * 0..9 at sizes 0..2, 8 ink palettes), 13 popup animator (anims 0,1 end), 14 death effect (anims 0..3 end held, 4..7 loop),
         * 15 ailment icons (frames 0..9).
         */
        static byte[][] effects() throws IOException {
            byte[][] r = new byte[16][];
            Lay fx = blocks(10, 100, -16, -32, 32, 32, 500);
            for (int k = 0; k < 100; k++) {
                // Each effect plays three consecutive frames, wrapping: anim 9 shows 9, 0, 1.
                fx.anims.set(k, new int[] {k % 10, 2, (k + 1) % 10, 2, (k + 2) % 10, 2});
            }
            r[0] = fx.bytes();
            Lay shadow = new Lay();
            for (int f = 0; f < 3; f++) {
                // Widths 40, 56, 72 and heights 8, 10, 12.
                int w = 40 + f * 16;
                int h = 8 + f * 2;
                shadow.frame(block(shadow, w, h, 0x202020), -w / 2, -h / 2);
            }
            shadow.anim(0, 0);
            r[1] = shadow.bytes();
            // Records 2..11 are empty so record 12 keeps its index.
            for (int i = 2; i < 12; i++) {
                r[i] = new byte[0];
            }
            r[12] = digits();
            // Built with no anims, so these two get ids 0 and 1.
            Lay pop = blocks(4, 0, -8, -8, 16, 16, 520);
            pop.anim(0, 3, 1, 3, 2, 3, 3, 3);
            pop.anim(1, 3, 3, 3, 2, 3, 1, 3);
            r[13] = pop.bytes();
            Lay death = blocks(8, 0, -24, -48, 48, 48, 530);
            for (int k = 0; k < 8; k++) {
                // Anims 0..3 end holding frame k + 4 (time 0); 4..7 show frame k, then (k + 4) %
                // 8, 3 ticks each.
                death.anim(k, 3, (k + 4) % 8, k < 4 ? 0 : 3);
            }
            r[14] = death.bytes();
            r[15] = blocks(10, 10, -8, -16, 16, 16, 540).bytes();
            return r;
        }

        /** Damage digits drawn from DejaVu Sans, 12, 15 and 18 pixels high: frame s*10+d, 8 two-colour palettes. */
        static byte[] digits() throws IOException {
            java.awt.Font base;
            try {
                base = java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT, new File(FONT));
            } catch (java.awt.FontFormatException e) {
                throw new IOException(e);
            }
            java.util.List<byte[]> glyphs = new java.util.ArrayList<>();
            Lay l = new Lay();
            for (int s = 0; s < 3; s++) {
                // Heights 12, 15, 18, with a bold font 2 px smaller; the baseline sits 2 px above
                // the bottom.
                int h = 12 + s * 3;
                java.awt.Font f = base.deriveFont(java.awt.Font.BOLD, h - 2f);
                for (int d = 0; d < 10; d++) {
                    java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(h, h,
                            java.awt.image.BufferedImage.TYPE_BYTE_GRAY);
                    java.awt.Graphics2D gr = img.createGraphics();
                    gr.setFont(f);
                    // Drawn into an h x h image but cut to the digit's advance width w.
                    int w = gr.getFontMetrics().charWidth('0' + d);
                    gr.setColor(java.awt.Color.WHITE);
                    gr.drawString(String.valueOf(d), 0, h - 2);
                    gr.dispose();
                    byte[] pixels = new byte[w * h];
                    for (int y = 0; y < h; y++) {
                        for (int x = 0; x < w; x++) {
                            pixels[y * w + x] = (byte) (img.getRaster().getSample(x, y, 0) > 127 ? 1 : 0);
                        }
                    }
                    glyphs.add(indexed(w, h, new int[] {0x000000, 0xFFFFFF}, new int[] {0x00, 0xFF}, pixels));
                    // No markers, so frame s * 10 + d is module s * 10 + d: size 1, digit 7 is
                    // frame 17.
                    l.frame(l.module(0, w, h, 0), 0, 0);
                }
            }
            int[] inks = {0xFFFFFF, 0xFF4040, 0x60FF60, 0xFFE040, 0x80C0FF, 0xFFA040, 0xA0A0A0, 0x40FFFF};
            for (int ink : inks) {
                l.palettes.add(new int[] {0x000000, ink});
            }
            return new Buf().bytes(l.header()).bytes(images(glyphs)).get();
        }
    }

    /**
     * The world: /binEN (tables, party, monsters, encounters, NPC talk; the art sections come from Art), the 62
     * map records in /map0../map8, the event packs /ev_NNN and the blank sounds.
     * Town = map 1 (scenario 100 starts there), dungeon = map 10 (random encounters, chest, boss trigger).
     */
    static final class World {
        /** Map indexes: the town (world 1) and the dungeon (world 10, row 0 of every quest). */
        static final int TOWN = 1;
        /**
         * quest() writes DUNGEON - 10 as the map within group 1, and itemLists() keys the dungeon
         * area by it, so changing it changes both.
         */
        static final int DUNGEON = 10;
        /** First map index of each /mapN sheet, and one past the last. */
        static final int[] SHEETS = {0, 10, 14, 22, 28, 34, 40, 46, 54, 62};

        static void write() throws IOException {
            MakeData.write("binEN", binEN());
            // Sheet s holds maps SHEETS[s]..SHEETS[s+1] - 1 as records from 0: /map0 maps 0..9
            // (the town is record 1), /map1 maps 10..13 (the dungeon is record 0).
            for (int s = 0; s < 9; s++) {
                byte[][] recs = new byte[SHEETS[s + 1] - SHEETS[s]][];
                for (int i = 0; i < recs.length; i++) {
                    recs[i] = map(SHEETS[s] + i);
                }
                MakeData.write("map" + s, pack(recs));
            }
            MakeData.write("ev_100", evPack100());
            MakeData.write("ev_102", evPack(new int[][] {{102, 0}, {103, 17}}));
            MakeData.write("ev_106", evPack106());
            MakeData.write("ev_200", evPackOf(new String[] {key(200, 0), key(201, 0)}, new byte[][] {
                questEnd(200, 143), questEnd(201, 144)}));
            MakeData.write("ev_300", evPack(new int[][] {{300, 0}}));
            // Leaving a dungeon drops the loaded pack (DataPack.reset), so the events reachable from there
            // (the cave path in town, the cave's own) are also single files /evt_MMM_NNN.evt.
            String[] keys = events100Keys();
            byte[][] values = events100();
            for (int i = 0; i < keys.length; i++) {
                // Only minors 5, 6, 10 and 11 are also written alone.
                if (MINORS_100[i] >= 5) {
                    MakeData.write(keys[i], values[i]);
                }
            }
            // sound0.wav..sound27.wav, all the same silent clip.
            for (int i = 0; i < 28; i++) {
                MakeData.write("sound" + i + ".wav", wav());
            }
        }

        // ------------------------------------------------------------------ /binEN

        static byte[] binEN() throws IOException {
            byte[][] art = artSections();
            // Nineteen sections; any left null is written as an empty block so later sections keep
            // their indexes.
            byte[][] s = new byte[19][];
            s[0] = quests();
            s[1] = items();
            s[2] = equipment();
            s[3] = skills();
            s[4] = npcTypes();
            s[5] = members();
            s[6] = memberNames();
            s[7] = profiles();
            s[8] = itemLists();
            s[9] = monsters();
            s[10] = encounters();
            s[12] = talk();
            for (int i : new int[] {11, 13, 14, 15, 16, 17, 18}) {
                s[i] = art[i];
            }
            Buf b = new Buf();
            for (byte[] sec : s) {
                b.block(sec == null ? new byte[0] : sec);
            }
            return b.get();
        }

        /** /binEN sections 11 (font) and 13..18 (UI and icon layouts) from Art, indexed by section number. */
        static byte[][] artSections() throws IOException {
            byte[][] s = new byte[19][];
            for (int i : new int[] {11, 13, 14, 15, 16, 17, 18}) {
                s[i] = Art.section(i);
            }
            return s;
        }

        /** A u8 length and that many 16-bit LE characters. */
        static void str(Buf b, String s) {
            // The length counts chars and takes one byte, so a string has at most 255 chars.
            b.u8(s.length()).chars(s);
        }

        /**
         * §0 quests (QuestTable.load): main quests 100 and 107, side quests 200, 201 (open once 200 is cleared) and
         * 202 (locked until the main quest passes 100); row 0 of each is the dungeon.
         */
        static byte[] quests() {
            // The record count 5 comes first.
            Buf b = new Buf().s16(5);
            quest(b, 100, 1, 0, 255, 0, "The Dark Cave", "Monsters come from the cave.", " Find the guardian", " and defeat it.");
            quest(b, 107, 8, 0, 255, 0, "The Last Road", "The journey ends.", " Return to town", " one last time.");
            quest(b, 200, 2, 2, 0, 143, "Lost Parcel", "A parcel was lost", " in the cave.", " Bring it back.");
            quest(b, 201, -1, 200, 2, 2, 0, 144, "Second Parcel", "Another parcel", " is in the cave.", " Bring it too.");
            quest(b, 202, 100, -1, 3, 0, 255, 0, "Old Ruins", "Ruins past the cave.", " Open after", " the first chapter.");
            return b.get();
        }

        /**
         * One quest: kind = rank (icon 125 + kind, world map slot), group 0, type (2 = box quest), reward
         * source (255 none, 0 item) and id, no requirements, levels 1..5, one map row: group 1 + 0 = map 10, level 0.
         */
        static void quest(Buf b, int id, int kind, int type, int rewardKind, int reward, String name, String l0,
                String l1, String l2) {
            quest(b, id, -1, -1, kind, type, rewardKind, reward, name, l0, l1, l2);
        }

        /** A quest locked while the main quest is at most lock, and until quest need is cleared (-1: none). */
        static void quest(Buf b, int id, int lock, int need, int kind, int type, int rewardKind, int reward, String name,
                String l0, String l1, String l2) {
            // reward takes one byte, so reward ids stay below 256 (143 and 144 here); lock and
            // need use -1 for none.
            b.s16(id).u8(kind).u8(0).u8(type).u8(rewardKind).u8(reward).s16(lock).s16(need);
            b.u8(0).u8(5).u8(1).u8(5);
            // One map row: group 1, map DUNGEON - 10 = 0 within it, level 0.
            b.u8(1).u8(1).u8(DUNGEON - 10).u8(0);
            str(b, name);
            str(b, l0);
            str(b, l1);
            str(b, l2);
        }

        /** One ItemTable record (sections 1..3); effect carries the style (mode) byte in its bits 8..15. */
        static void entry(Buf b, int id, int type, int flags, int target, int effect, int element, int min, int max,
                int bonus, int bonusStat, int price, int sell, int atk, int def, int hp, int users, int tier,
                int rank, int[] ingredients, String name, String desc) {
            // Potion's effect 2 << 8 = 512 writes 0, then style 2; the byte after element is 100
            // only when there is a bonus.
            b.s16(id).u8(type).u8(flags).u8(target).u8(effect & 0xff).u8(effect >> 8).u8(element).u8(0).u8(bonus > 0 ? 100 : 0);
            b.s16(min).s16(max).u8(bonus).u8(bonus).u8(bonusStat);
            b.s16(price).s16(sell).s16(atk).s16(def).s16(hp);
            b.u8(users).u8(tier).u8(0).u8(rank);
            b.u8(ingredients.length);
            // Ingredients are single bytes: ids below 256 and at most 255 of them.
            for (int i : ingredients) {
                b.u8(i);
            }
            str(b, name);
            str(b, desc);
        }

        static final int[] NONE = {};
        static final int[] HERB = {146};

        /**
         * §1 items, ids 0..160 (lookup is id % count). Flags: 1 battle, 2 field, 4 item list, 8 material,
         * 64 key item. Style 2 heals HP, 3 MP. Target 0 = one member, 7 = at once. Rank = item shop upgrades
         * needed before the shop sells it (when not yet owned). Each good has a recipe for the item shop's craft.
         * Charms 159/160 (and skills 72/73) keep their encounter-effect step count in min.
         */
        static byte[] items() {
            // All 161 ids must be present in order since lookup is id % count; unused ids get a
            // "-" record.
            Buf b = new Buf().s16(161);
            for (int id = 0; id <= 160; id++) {
                switch (id) {
                    case 143:
                        // Flags 7 = battle, field and item list; Herb's 8 makes a material, Smoke
                        // Ball's 5 battle only, Holy Charm's 6 field only.
                        entry(b, id, 0, 7, 0, 2 << 8, 5, 50, 60, 0, -1, 20, 10, 0, 0, 0, 31, 0, 0,
                                new int[] {146}, "Potion", "Restores 50 HP.");
                        break;
                    case 144:
                        entry(b, id, 0, 7, 0, 3 << 8, 5, 20, 25, 0, -1, 50, 25, 0, 0, 0, 31, 0, 0,
                                new int[] {146}, "Ether", "Restores 20 MP.");
                        break;
                    case 145:
                        entry(b, id, 0, 7, 0, 2 << 8, 5, 150, 180, 0, -1, 100, 50, 0, 0, 0, 31, 0, 0,
                                new int[] {143, 146}, "Hi-Potion", "Restores 150 HP.");
                        break;
                    case 146:
                        entry(b, id, 0, 8, 0, 0, 5, 0, 0, 0, -1, 10, 5, 0, 0, 0, 0, 1, 0, new int[] {143}, "Herb",
                                "A crafting herb.");
                        break;
                    case 147:
                        entry(b, id, 0, 7, 0, 0, 5, 0, 0, 5, 28, 500, 250, 0, 0, 0, 31, 0, 2,
                                new int[] {145, 146}, "Life Seed", "Raises max HP.");
                        break;
                    case 158:
                        entry(b, id, 0, 5, 7, 0, 5, 0, 0, 0, -1, 30, 15, 0, 0, 0, 31, 0, 1,
                                new int[] {146}, "Smoke Ball", "Escape from battle.");
                        break;
                    case 159:
                        entry(b, id, 0, 7, 7, 0, 5, 100, 100, 0, -1, 40, 20, 0, 0, 0, 31, 0, 0,
                                new int[] {146}, "Charm", "Fewer monsters for a while.");
                        break;
                    case 160:
                        entry(b, id, 0, 6, 7, 0, 5, 100, 100, 0, -1, 80, 40, 0, 0, 0, 31, 0, 1,
                                new int[] {159, 146}, "Holy Charm", "No monsters for a while.");
                        break;
                    default:
                        entry(b, id, 0, 0, 0, 0, 5, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, NONE, "-", "-");
                        break;
                }
            }
            return b.get();
        }

        /**
         * §2 equipment: type = slot type (4 weapon, 0..3 and 5 armour slots); users bit n = member n. Rank =
         * equipment shop upgrades needed before the shop sells it (when not yet owned). Each piece is crafted
         * from one Herb (one row: the craft panel's price line follows it).
         */
        static byte[] equipment() {
            // users 0x1D = members 0, 2, 3, 4, so member 1 cannot hold a Sword; members() gives
            // member 1 the Staff (0x1F, all five).
            Buf b = new Buf().s16(8);
            entry(b, 0, 4, 0, 0, 0, 5, 0, 0, 0, -1, 100, 50, 8, 0, 0, 0x1D, 0, 0, HERB, "Sword", "A plain sword.");
            entry(b, 1, 4, 0, 0, 0, 5, 0, 0, 0, -1, 100, 50, 5, 0, 0, 0x1F, 0, 0, HERB, "Staff", "A wooden staff.");
            entry(b, 2, 0, 0, 0, 0, 5, 0, 0, 0, -1, 60, 30, 0, 3, 0, 0x1F, 0, 0, HERB, "Cap", "A leather cap.");
            entry(b, 3, 1, 0, 0, 0, 5, 0, 0, 0, -1, 120, 60, 0, 6, 10, 0x1F, 0, 1, HERB, "Vest", "A padded vest.");
            entry(b, 4, 2, 0, 0, 0, 5, 0, 0, 0, -1, 50, 25, 1, 2, 0, 0x1F, 0, 0, HERB, "Gloves", "Work gloves.");
            entry(b, 5, 3, 0, 0, 0, 5, 0, 0, 0, -1, 50, 25, 0, 2, 0, 0x1F, 0, 0, HERB, "Boots", "Light boots.");
            entry(b, 6, 5, 0, 0, 0, 5, 0, 0, 3, 5, 300, 150, 0, 0, 0, 0x1F, 0, 2, HERB, "Ring", "A lucky ring.");
            entry(b, 7, 4, 0, 0, 0, 5, 0, 0, 0, -1, 400, 200, 15, 0, 0, 0x1D, 0, 0, HERB, "Long Sword",
                    "A fine sword.");
            return b.get();
        }

        /**
         * §3 skills, ids 0..74. Price = MP cost, rank = level the member learns it at, users = members.
         * 72/73 field charms, 74 escape.
         */
        static byte[] skills() {
            // For example Fire costs 4 MP and is learned at level 2.
            Buf b = new Buf().s16(75);
            for (int id = 0; id <= 74; id++) {
                switch (id) {
                    case 0:
                        entry(b, id, 0, 1, 2, 0, 0, 20, 30, 0, -1, 4, 0, 0, 0, 0, 0x1F, 0, 2, NONE, "Fire",
                                "Burns one enemy.");
                        break;
                    case 1:
                        entry(b, id, 0, 3, 0, 2 << 8, 5, 40, 50, 0, -1, 3, 0, 0, 0, 0, 0x1F, 0, 3, NONE, "Cure",
                                "Restores HP.");
                        break;
                    case 2:
                        entry(b, id, 0, 1, 4, 0, 2, 15, 25, 0, -1, 8, 0, 0, 0, 0, 0x1F, 0, 4, NONE, "Storm",
                                "Hits all enemies.");
                        break;
                    case 72:
                        entry(b, id, 0, 2, 7, 0, 5, 50, 50, 0, -1, 5, 0, 0, 0, 0, 0x1F, 0, 5, NONE, "Veil",
                                "Fewer monsters for a while.");
                        break;
                    case 73:
                        entry(b, id, 0, 2, 7, 0, 5, 50, 50, 0, -1, 8, 0, 0, 0, 0, 0x1F, 0, 6, NONE, "Hide",
                                "No monsters for a while.");
                        break;
                    case 74:
                        entry(b, id, 0, 1, 7, 0, 5, 0, 0, 0, -1, 2, 0, 0, 0, 0, 0x1F, 0, 2, NONE, "Escape",
                                "Escape from battle.");
                        break;
                    default:
                        entry(b, id, 0, 0, 0, 0, 5, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, NONE, "-", "-");
                        break;
                }
            }
            return b.get();
        }

        /**
         * §4 NPC types (Creature.loadFrames): one villager, kind 0 (world 1), group 1, /TVC record 8, one palette,
         * wandering; every progress pair plays talk pages 0..1.
         */
        static byte[] npcTypes() {
            Buf b = new Buf().s16(1).s16(1);
            b.u8(0).u8(1).u8(5).u8(0).u8(255).u8(0).u8(2);
            for (int i = 0; i < 9; i++) {
                // Nine progress pairs, each pages 0 and 1.
                b.s16(0).s16(1);
            }
            b.s16(0);
            return b.get();
        }

        /** §5 party (GameData.loadMemberData, big-endian): five members, members 0..2 join at a new game. */
        static byte[] members() {
            Buf b = new Buf();
            int[][] stats = {{14, 6, 10, 6, 10, 5}, {8, 14, 6, 12, 9, 6}, {11, 8, 12, 8, 8, 5},
                    {13, 7, 9, 7, 12, 7}, {9, 13, 7, 11, 10, 8}};
            int[] hp = {130, 90, 150, 120, 100};
            int[] mp = {20, 40, 25, 20, 40};
            int[] weapon = {0, 1, 0, 0, 1};
            for (int m = 0; m < 5; m++) {
                // Per member: a leading byte 1, HP, MP, six stats, six equipment bytes (255 empty,
                // slot 4 the weapon), then the join flag.
                b.u8(1).s16be(hp[m]).s16be(mp[m]);
                for (int k = 0; k < 6; k++) {
                    b.s16be(stats[m][k]);
                }
                for (int k = 0; k < 6; k++) {
                    b.u8(k == 4 ? weapon[m] : 255);
                }
                b.u8(m < 3 ? 1 : 0);
            }
            // 98 values, entry i = 10 * i * i: 10, 40, ... 96040.
            b.u8(98);
            for (int i = 1; i <= 98; i++) {
                b.u32(10 * i * i);
            }
            return b.get();
        }

        /** §6 member names, u8 length + ASCII, at most 8 characters. */
        static byte[] memberNames() {
            Buf b = new Buf();
            for (String n : new String[] {"Ash", "Mira", "Bran", "Lia", "Kai"}) {
                // getBytes uses the platform charset; the names are ASCII, so the byte count
                // equals the length written.
                b.u8(n.length()).bytes(n.getBytes());
            }
            return b.get();
        }

        /**
         * §7 enemy action profiles (PartyFormation.loadProfiles): 0 hit (kind 0 = damage), 1 bite (kind 4 = damage
         * with critical). Header fields: kind, effect, minPower/maxPower = min/max amount, cost = MP, element (5 none),
         * targetType, animation.
         * Power roll 0..10 on top of the base hit.
         */
        static byte[] profiles() {
            Buf b = new Buf().s16(2);
            profile(b, 0, "Hit", 0);
            profile(b, 1, "Bite", 4);
            return b.get();
        }

        static void profile(Buf b, int type, String label, int kind) {
            b.u8(type);
            str(b, label);
            b.u8(0).u8(kind).u8(0).s16(100).s16(0).u8(0).u8(10).u8(0).u8(5).u8(0).u8(0).u8(0).u8(0).u8(0);
        }

        /** §8 drop lists of monsters 100..107 and the random-encounter areas: fallback area 0 and the dungeon. */
        static byte[] itemLists() {
            Buf b = new Buf().s16(8);
            for (int id = 100; id <= 107; id++) {
                // Each drop list: monster id, a zero byte, count 3, then Potion, Ether, Herb.
                b.s16(id).u8(0).u8(3).s16(143).s16(144).s16(146);
            }
            b.s16(2);
            // Area 0 with two entries 1000 and 1010; the dungeon area with six, 1000..1050 (id *
            // 10 for 100..105).
            b.u8(0).u8(0).u8(2).s16(1000).s16(1010);
            b.u8(DUNGEON).u8(0).u8(6);
            for (int id = 100; id <= 105; id++) {
                b.s16(id * 10);
            }
            return b.get();
        }

        /** §9 monsters (Board.loadMonsterDefs): 100..105 random, 106/107 bosses; all level 0, element i % 3 (also the AI weight row, 0..2). */
        static byte[] monsters() {
            Buf b = new Buf().s16(8);
            String[] names = {"Slime", "Bat", "Rat", "Wolf", "Imp", "Snake", "Guardian", "Dark Lord"};
            for (int i = 0; i < 8; i++) {
                int id = 100 + i;
                boolean boss = id >= 106;
                // HP 30 + 6i for the common ones (Slime 30 .. Snake 60), 250 and 500 for the
                // bosses; minHp is four fifths, 24 for the Slime.
                int hp = boss ? 250 + (id - 106) * 250 : 30 + 6 * i;
                b.s16(id).u8(0);
                b.u8(names[i].length()).chars(names[i]);
                // minHp, maxHp, minMp, maxMp, attack, defense, speed, magic, luck, range (Monster's names)
                b.s16(hp * 4 / 5).s16(hp).s16(boss ? 40 : 8).s16(boss ? 50 : 10).s16(boss ? 18 : 9 + i)
                        .s16(boss ? 10 : 4 + i).s16(6 + i).s16(8).s16(3).s16(5);
                b.u8(i + 1).u8(boss ? 3 : 1);
                b.u8(0).u8(0).u8(boss ? 1 : 0);
                b.u8(i % 3);
                b.s16(boss ? 200 : 8 + i).s16(boss ? 300 : 10 + 2 * i);
                b.u8(50).u8(0).u8(1).s16(boss ? 0 : 10);
                b.u8(143).u8(144).u8(146);
            }
            return b.get();
        }

        /**
         * §10 encounters (16 bytes each, LE): 0 = the battle tutorial (type 2, one Slime), 18 = the cave guardian
         * (boss music; type 1: holding out for 8 turns ends the battle on the won path), 25 = the Dark Lord.
         */
        static byte[] encounters() {
            Buf b = new Buf().s16(3);
            encounter(b, 0, 100, 2, 0);
            encounter(b, 18, 106, 1, 8);
            encounter(b, 25, 107, 0, 0);
            return b.get();
        }

        static void encounter(Buf b, int id, int enemy, int type, int turns) {
            // 1 + 1 + 2 + 3 * 2 + 4 + 1 + 1 = 16 bytes, ending in type and turn limit.
            b.u8(id).u8(0).s16(enemy).s16(0).s16(0).s16(0).u8(0).u8(0).u8(0).u8(0).u8(type).u8(turns);
        }

        /**
         * §12 NPC talk lines (NumberUtil.loadBytes: u16 LE count, count u16 LE char ends, UTF-8): pages 0/1 the
         * villager, 18/19/20 the greetings of the equipment shop, item shop and quest board.
         */
        static byte[] talk() {
            // 21 pages so ids 18..20 exist; the unused ones hold "...".
            String[] pages = new String[21];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = "...";
            }
            pages[0] = "Hello, traveller!";
            pages[1] = "Monsters live in the cave to the north.";
            pages[18] = "Welcome! Need new gear?";
            pages[19] = "Welcome to the item shop!";
            pages[20] = "Here are the quests for you.";
            return textPack(pages, false);
        }

        /**
         * A string table: u16 LE count, count u16 LE char ends, then UTF-8 (withHeader: the event form with an
         * s16 LE length in front and 2 skipped bytes before the text).
         */
        static byte[] textPack(String[] pages, boolean withHeader) {
            Buf t = new Buf().s16(pages.length);
            int end = 0;
            StringBuilder all = new StringBuilder();
            for (String p : pages) {
                // Ends count chars, not UTF-8 bytes; the two agree only for ASCII text.
                end += p.length();
                t.s16(end);
                all.append(p);
            }
            byte[] utf = all.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            if (!withHeader) {
                return t.bytes(utf).get();
            }
            byte[] table = t.get();
            // The length covers table + 2 + text; the s16 0 is the two skipped bytes.
            return new Buf().s16(table.length + 2 + utf.length).bytes(table).s16(0).bytes(utf).get();
        }

        // ------------------------------------------------------------------ maps

        /** One map event: type, x, y (top-left of the 24-px cell, in pixels), param, extra. */
        static int[] ev(int type, int col, int row, int param, int extra) {
            // Cell to pixels: (8,10) gives 192,240.
            return new int[] {type, col * 24, row * 24, param, extra};
        }

        /** Map record i: the town, the dungeon, or a plain 10x14 walkable screen with a spawn point. */
        static byte[] map(int i) {
            if (i == TOWN) {
                // 18x22 cells: the shop and quest-board zones are fixed pixel rects (MemoryManager upZone 96..120 x
                // 456..504, downZone 24..120 x 312..336, rightZone 384..408 x 312..336).
                int[] tiles = new int[18 * 22];
                for (int c = 1; c <= 4; c++) {
                    // The tile index is row * 18 + column: row 13, columns 1..4.
                    tiles[13 * 18 + c] = 1;
                }
                tiles[19 * 18 + 4] = 2;
                tiles[20 * 18 + 4] = 2;
                tiles[13 * 18 + 16] = 3;
                // The exit cell (8,21) and the path cell (2,2) get tile 4.
                tiles[21 * 18 + 8] = 4;
                tiles[2 * 18 + 2] = 4;
                return map(18, 22, 0, tiles, new int[][] {
                    ev(3, 8, 10, 0, 0),      // spawn point
                    ev(14, 6, 6, 1, 0),      // villager (NPC type group 1)
                    ev(0, 12, 6, 143, 0),    // chest: chest id = item id 143
                    ev(12, 10, 16, 100, 0),  // restore point (scenario 100)
                    ev(12, 10, 16, 107, 0),  // restore point (scenario 107)
                    ev(8, 14, 8, 0, 0),      // switch (usable once flag 3 is set)
                    ev(2, 8, 21, -1, 0),     // exit to the world map
                    ev(4, 2, 2, 100, 6),     // path to the cave: event 100/6
                    ev(4, 8, 8, 107, 32),    // last main quest: closing event 107/32
                    ev(5, 15, 4, 0, 0),      // ledge: walking up onto it jumps 48 px up and 48 px left
                });
            }
            if (i == DUNGEON) {
                int[] tiles = new int[10 * 14];
                // Index row * 10 + column: the exit (4,13) gets tile 4, the guardian's cell (4,2)
                // tile 5.
                tiles[13 * 10 + 4] = 4;
                tiles[2 * 10 + 4] = 5;
                return map(10, 14, 1, tiles, new int[][] {
                    ev(3, 4, 11, 0, 0),      // spawn point
                    ev(4, 4, 11, 100, 5),    // arrival: event 100/5 (monsters roam) when not yet seen
                    ev(2, 4, 13, -1, 0),     // exit back to the town
                    ev(0, 1, 5, 144, 0),     // chest: item 144
                    ev(10, 8, 5, 145, 0),    // box: item 145 (the side quest's box when quest 200 runs)
                    ev(4, 4, 2, 100, 10),    // the guardian: event 100/10 starts battle 18
                });
            }
            return map(10, 14, 0, new int[10 * 14], new int[][] {ev(3, 4, 6, 0, 0)});
        }

        /**
         * A map record (GameMap.loadMap): no tint, base events, five empty entry groups, one tile set, one lower
         * layer of tiles (frames of /MC chip), no overlays, every cell plain floor, no object sprites.
         */
        static byte[] map(int w, int h, int chip, int[] tiles, int[][] events) {
            // The event count is one byte; each event is five s16 LE values.
            Buf b = new Buf().u8(100).u8(100).u8(100).u8(events.length);
            for (int[] e : events) {
                for (int v : e) {
                    b.s16(v);
                }
            }
            for (int g = 0; g < 5; g++) {
                b.u8(0);
            }
            b.u8(1).u8(chip);
            // w and h take one byte each, so at most 255 cells a side; then one lower layer.
            b.u8(w).u8(h).u8(1).u8(0).u8(0).u8(0);
            for (int t : tiles) {
                b.u8(t);
            }
            // Then one cell-kind layer, every cell 2 (plain floor).
            b.u8(1);
            for (int c = 0; c < w * h; c++) {
                b.u8(2);
            }
            b.u8(0);
            return b.get();
        }

        // ------------------------------------------------------------------ events

        /** An event script: header, text pages, commands (ScriptRunner). */
        static final class Script {
            final int world;
            final int flags;
            final int level;
            final java.util.List<String> pages = new java.util.ArrayList<>();
            final Buf code = new Buf();

            /** Header: target world, flags (2 = keep the current world), level; music 0 = the world's own. */
            Script(int world, int flags, int level) {
                this.world = world;
                this.flags = flags;
                this.level = level;
            }

            /** TALK: a new page of text in the lower box, with speaker's face (40 = none), closed after. */
            Script talk(int speaker, String text) {
                pages.add(text);
                // The page index is one byte, so at most 256 pages per script.
                code.u8(0x01).u8(pages.size() - 1).u8(speaker).u8(0).u8(1);
                return this;
            }

            Script setEvent(int major, int minor) {
                code.u8(0x06).s16be(major).s16be(minor);
                return this;
            }

            Script flag(int id, boolean on) {
                code.u8(0x08).s16be(id).u8(on ? 1 : 0);
                return this;
            }

            Script item(int id, int count) {
                code.u8(0x09).s16be(id).s16be(count);
                return this;
            }

            /** CHAIN: after the script (or the battle: won = event, lost = sub) event runs. */
            Script chain(int event, int sub) {
                code.u8(0x14).s16be(event).s16be(sub);
                return this;
            }

            /** PARTY: departs on the main (1) or side (2) quest. */
            Script party(int type) {
                code.u8(0x0B).u8(type);
                return this;
            }

            /** QUEST: the side quest (-1 none). */
            Script quest(int id) {
                code.u8(0x0C).s16be(id);
                return this;
            }

            /** QUEST_DONE: marks quest id cleared. */
            Script questDone(int id) {
                code.u8(0x18).s16be(id);
                return this;
            }

            Script battle(int id) {
                code.u8(0x16).s16be(id);
                return this;
            }

            byte[] bytes() {
                Buf b = new Buf().u8(world).u8(flags).u8(level).u8(0);
                // Without pages only an s16 0 is written.
                b.bytes(pages.isEmpty() ? new Buf().s16(0).get() : textPack(pages.toArray(new String[0]), true));
                // 0x00 ends the command list.
                return b.bytes(code.get()).u8(0x00).get();
            }
        }

        /** The key of an event in a pack: "evt_MMM_NNN.evt". */
        static String key(int major, int minor) {
            // key(100, 6) gives "evt_100_006.evt"; % 1000 keeps three digits.
            return String.format("evt_%03d_%03d.evt", major % 1000, minor % 1000);
        }

        /** An event pack (DataPack): u8 rows, rows x (s16 LE key length, key), rows x (u32 BE length, value). */
        static byte[] evPackOf(String[] keys, byte[][] values) {
            // The row count is one byte.
            Buf b = new Buf().u8(keys.length);
            for (String k : keys) {
                b.s16(k.length()).bytes(k.getBytes());
            }
            for (byte[] v : values) {
                // Values follow the keys in the same order, so values[i] belongs to keys[i].
                b.block(v);
            }
            return b.get();
        }

        /**
         * Scenario 100 (/ev_100). 0 opening (town), 1 prologue with the tutorial battle, 3 after it (world map
         * and monsters open: events 2 and 5, switch flag 3; also where the title's prologue skip lands), 5 cave
         * arrival, 6 path to the cave, 10 the guardian (battle 18), 11 after the win.
         */
        static byte[] evPack100() {
            return evPackOf(events100Keys(), events100());
        }

        /**
         * events100() must list its scripts in this order: script i is minor MINORS_100[i].
         */
        static final int[] MINORS_100 = {0, 1, 3, 5, 6, 10, 11};

        static String[] events100Keys() {
            String[] keys = new String[MINORS_100.length];
            for (int i = 0; i < keys.length; i++) {
                keys[i] = key(100, MINORS_100[i]);
            }
            return keys;
        }

        static byte[][] events100() {
            // The prologue's chain(3, 3) goes on to 100/3 whether the tutorial battle is won or
            // lost.
            Script[] s = {
                new Script(TOWN, 0, 0).talk(0, "What a quiet morning in town.")
                        .talk(1, "Ash! Monsters came out of the cave!").item(143, 3).item(144, 1)
                        .item(145, 1).item(146, 2).item(159, 1).chain(1, -1),
                new Script(TOWN, 2, 0).talk(0, "One of them is here. Let's fight!").battle(0).chain(3, 3),
                new Script(TOWN, 2, 0).talk(1, "Well done. The cave lies north-west of town.")
                        .talk(40, "Use the shops and the quest board, then head out.").setEvent(100, 2)
                        .setEvent(100, 5).flag(3, true),
                new Script(DUNGEON, 0, 0).talk(40, "The cave is dark. Monsters roam here.").setEvent(100, 2),
                new Script(DUNGEON, 0, 0).talk(0, "This path leads into the cave."),
                new Script(DUNGEON, 2, 0).talk(40, "A huge guardian blocks the way!").battle(18).chain(11, -1),
                new Script(DUNGEON, 2, 0).talk(0, "The guardian is gone. The town is safe.").item(158, 1)
                        .setEvent(100, 2),
            };
            byte[][] values = new byte[s.length][];
            for (int i = 0; i < s.length; i++) {
                values[i] = s[i].bytes();
            }
            return values;
        }

        /** Scenarios 106/107 (/ev_106): 106/0 and 107/0 chapter starts in town, 107/32 the closing event. */
        static byte[] evPack106() {
            return evPackOf(new String[] {key(106, 0), key(107, 0), key(107, 32)}, new byte[][] {
                chapter(106),
                new Script(TOWN, 0, 0).talk(0, "The last road starts here.")
                        .talk(40, "Walk north of the square to end the journey.").setEvent(107, 2).bytes(),
                new Script(TOWN, 2, 0).talk(0, "It is over. Peace returns to the land.")
                        .talk(1, "Thank you, all of you.").bytes(),
            });
        }

        /** A pack of plain chapter-start events (each a short page in town). */
        static byte[] evPack(int[][] ids) {
            String[] keys = new String[ids.length];
            byte[][] values = new byte[ids.length][];
            for (int i = 0; i < ids.length; i++) {
                keys[i] = key(ids[i][0], ids[i][1]);
                // Minor 0 is a chapter start; any other (103/17 here) a wake-up page.
                values[i] = ids[i][1] == 0 ? chapter(ids[i][0])
                        : new Script(TOWN, 0, 0).talk(40, "You wake up in town.").bytes();
            }
            return evPackOf(keys, values);
        }

        /**
         * A side quest's event, run when its box in the dungeon is opened: the reward, the quest cleared and
         * dropped, the main quest current again.
         */
        static byte[] questEnd(int id, int reward) {
            // questDone, then quest(-1) drops the side quest and party(1) makes the main quest
            // current again.
            return new Script(DUNGEON, 2, 0).talk(0, "Here it is! The quest is done.").item(reward, 1).questDone(id)
                    .quest(-1).party(1).bytes();
        }

        /** The start event of a scenario: one page in town, world map open. */
        static byte[] chapter(int id) {
            return new Script(TOWN, 0, 0).talk(40, "Chapter " + id + ".").setEvent(id, 2).bytes();
        }

        // ------------------------------------------------------------------ sounds

        /** A tiny silent WAV: 8 kHz, 8-bit mono, 8 samples. */
        static byte[] wav() {
            int n = 8;
            Buf b = new Buf().bytes("RIFF".getBytes());
            // The RIFF size is the file minus 8: 36 + 8 = 44 for the 52-byte file.
            le32(b, 36 + n);
            b.bytes("WAVEfmt ".getBytes());
            le32(b, 16);
            b.s16(1).s16(1);
            le32(b, 8000);
            // Byte rate = 8000 samples x 1 byte x 1 channel.
            le32(b, 8000);
            b.s16(1).s16(8).bytes("data".getBytes());
            le32(b, n);
            for (int i = 0; i < n; i++) {
                // 0x80 is the midpoint of unsigned 8-bit PCM: silence.
                b.u8(0x80);
            }
            return b.get();
        }

        static void le32(Buf b, int v) {
            // Low 16 bits, then high 16 bits, each LE, make a 32-bit LE value.
            b.s16(v).s16(v >> 16);
        }
    }

    /** A growing byte buffer with the writers the game's readers expect. */
    static final class Buf {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Buf u8(int v) {
            // Keeps the low 8 bits; callers pass shifted values and rely on this mask.
            out.write(v & 0xFF);
            return this;
        }

        /** 16-bit little-endian, as BattleScreen.readShort reads. */
        Buf s16(int v) {
            return u8(v).u8(v >> 8);
        }

        /** 16-bit big-endian, as BattleScreen.readShortAt reads. */
        Buf s16be(int v) {
            return u8(v >> 8).u8(v);
        }

        /** 32-bit big-endian, as BattleScreen.readInt reads. */
        Buf u32(int v) {
            return u8(v >> 24).u8(v >> 16).u8(v >> 8).u8(v);
        }

        Buf bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        /** A length-prefixed block: u32 BE length, then the bytes (record packs and /binEN sections). */
        Buf block(byte[] b) {
            // The length counts the block's bytes only, not the four length bytes.
            return u32(b.length).bytes(b);
        }

        /** Characters as 16-bit little-endian codes, as BattleScreen.readChar reads. */
        Buf chars(String s) {
            for (int i = 0; i < s.length(); i++) {
                s16(s.charAt(i));
            }
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] get() {
            return out.toByteArray();
        }
    }

    /** A record pack: each record as u32 BE length + bytes, read by BattleScreen.readRecord. */
    static byte[] pack(byte[]... records) {
        Buf b = new Buf();
        for (byte[] r : records) {
            // A null record becomes an empty one so later records keep their index.
            b.block(r == null ? new byte[0] : r);
        }
        return b.get();
    }

    static void write(String name, byte[] data) throws IOException {
        // Overwrites any earlier file of that name.
        try (FileOutputStream f = new FileOutputStream(new File(OUT, name))) {
            f.write(data);
        }
    }

    /** An indexed-colour (type 3) PNG of w x h pixels, all of palette entry 0 with the colour rgb. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        Buf b = new Buf();
        b.bytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(b, "IHDR", new Buf().u32(w).u32(h).u8(8).u8(3).u8(0).u8(0).u8(0).get());
        chunk(b, "PLTE", new Buf().u8(rgb >> 16).u8(rgb >> 8).u8(rgb).get());
        // All zeros: each row is filter byte 0 and w pixels of index 0, the one palette entry;
        // 240x336 gives 241 * 336 = 80976 bytes.
        byte[] raw = new byte[(w + 1) * h];
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        byte[] tmp = new byte[raw.length + 64];
        // deflate is called once, so its whole output must fit tmp.
        int n = d.deflate(tmp);
        byte[] z = new byte[n];
        System.arraycopy(tmp, 0, z, 0, n);
        chunk(b, "IDAT", z);
        chunk(b, "IEND", new byte[0]);
        return b.get();
    }

    static void chunk(Buf b, String type, byte[] data) {
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers type and data, not the length.
        b.u32(data.length).bytes(t).bytes(data).u32((int) crc.getValue());
    }

    /**
     * A sprite sheet in Layout's byte format (big-endian): modules, frames of placed parts, animations of
     * timed frames, palettes, then the module PNGs. Placeholder art: each module is a one-colour block.
     */
    static final class Lay {
        final java.util.List<int[]> modules = new java.util.ArrayList<>();
        final java.util.List<int[]> frames = new java.util.ArrayList<>();
        final java.util.List<int[]> anims = new java.util.ArrayList<>();
        final java.util.List<int[]> palettes = new java.util.ArrayList<>();
        /** PNGs that replace a module's one-colour block in images(), by module id. */
        final java.util.Map<Integer, byte[]> pngs = new java.util.HashMap<>();

        /** Adds a module of w x h in the colour rgb (type 253 with w = h = 0 is a marker); returns its id. */
        int module(int type, int w, int h, int rgb) {
            modules.add(new int[] {type, w, h, rgb});
            return modules.size() - 1;
        }

        /** Adds a frame of parts given as module, x, y triples; returns its id. */
        int frame(int... parts) {
            frames.add(parts);
            return frames.size() - 1;
        }

        /** Adds an animation of frame, time pairs (time 0 holds the frame); returns its id. */
        int anim(int... frameTimes) {
            anims.add(frameTimes);
            return anims.size() - 1;
        }

        byte[] header() {
            Buf b = new Buf();
            b.s16be(modules.size());
            for (int[] m : modules) {
                // The colour m[3] is not written here; it only shapes the PNG from png().
                b.u8(m[0]).s16be(m[1]).s16be(m[2]);
            }
            b.s16be(frames.size());
            for (int[] f : frames) {
                // The part count is one byte: at most 255 parts per frame (frame 73 has 67).
                b.u8(f.length / 3);
                for (int v : f) {
                    b.s16be(v);
                }
            }
            b.s16be(anims.size());
            for (int[] a : anims) {
                b.u8(a.length / 2);
                for (int i = 0; i < a.length; i += 2) {
                    // Each step: frame id, time as one byte, then two zero s16 offsets.
                    b.s16be(a[i]).u8(a[i + 1]).s16be(0).s16be(0);
                }
            }
            b.u8(palettes.size());
            for (int[] p : palettes) {
                b.s16be(p.length);
                for (int rgb : p) {
                    b.u8(rgb >> 16).u8(rgb >> 8).u8(rgb);
                }
            }
            return b.get();
        }

        byte[] images() throws IOException {
            Buf b = new Buf();
            for (int[] m : modules) {
                // indexOf compares int[] by identity, so it returns m's own index. Modules with no
                // size (markers, anchors) get an empty image.
                b.block(pngs.containsKey(modules.indexOf(m)) ? pngs.get(modules.indexOf(m))
                        : m[1] > 0 && m[2] > 0 ? png(m[1], m[2], m[3]) : new byte[0]);
            }
            return b.get();
        }

        byte[] bytes() throws IOException {
            return new Buf().bytes(header()).bytes(images()).get();
        }
    }

    /**
     * The UI string table /txtEN (ids 0..342), in the form NumberUtil.loadBytes reads: u16 LE count,
     * count x u16 LE char offset where each string ends, then the strings as UTF-8. Where the code shows
     * what a string says (menu rows, prompts, soft keys) it says that; other ids carry a neutral label.
     */
    static final class Texts {
        static final String[] TEXT = {
            "Hero 1", "Hero 2", "Hero 3", "Hero 4", "Hero 5", "Text 5", "Text 6", "Text 7", "Text 8", "Text 9",
            "Text 10", "Text 11", "Text 12", "Text 13", "Text 14", "Text 15", "Text 16", "Text 17", "Text 18",
            "Text 19", "Text 20", "Text 21", "Text 22", "Text 23", "Text 24", "Text 25", "Text 26", "Text 27",
            "Text 28", "Text 29", "Text 30", "Text 31", "Text 32", "Text 33", "Text 34", "Text 35", "Text 36",
            "Text 37", "Text 38", "???", "G ", "Lv", "Next", ": ", "-----", "-", " > ", "On", "Off", "Yes", "No",
            "MAX", "Text 52", "Text 53", "Slot", "Text 55", "Text 56", "Text 57", "+", "Text 59", "Text 60",
            "Text 61", "Text 62", "Text 63", "Items", "Equip", "Quests", "Skills", "Formation", "System",
            "Text 70", "Text 71", "", "Back", "Menu", "Text 75", "Map", "Tab", "Leave", "Text 79", "Text 80",
            "Skip", "Auto", "Run", "", "Manual", "World Map", "Consumables", "Materials", "Key Items", "EXP",
            "STR", "SPD", "DEF", "M.DEF", "MAG", "LUCK", "ELEM", "ATK", "Text 99", "DEF", "VIT", "Head", "Body",
            "Arms", "Feet", "Weapon", "Accessory", "Armor", "Main Quest", "Side Quest", "Quest", "Name", "Area",
            "Level", "Text 115", "Info", "Area", "Quest", "Text 119", "Town", "Equipment Shop", "Item Shop",
            "World 2", "Area 1", "Area 2", "Area 3", "Area 4", "Area 5", "Area 6", "Area 7", "Area 8", "Area 9",
            "Area 10", "Open", "Done", "All", "Text 137", "This quest is locked.", "Text 139", "Text 140",
            "Text 141", "Not available now.", "Accept this quest?", "Return to town?", "No quest", "Quest Board",
            "Save", "Load", "Sound", "Text 150", "Title", "Quit", "Monster Book", "Text 154", "Help",
            "Encounters on", "---", "Text 158", "Text 159", "Can't carry more ", ".", "Found ", "!",
            "HP and MP fully restored!", "has data.", "Overwrite it?", "saved.", "Unsaved progress",
            "will be lost. OK?", " loaded.", "The story is complete.", "Save your game", "now?", "Please wait...",
            "Enable sound?", "Exit the game?", "Encounters reduced.", "Encounters stopped.", "wore off.",
            "Continue", "Quick Start", "New Game", "More Games", "Text 184", "About", "Exit", "Text 187",
            "Chapter Select", "Press 5", "Buy", "Sell", "Craft", "Upgrade", "Owned", "Have", "Money", "Qty",
            "Total", "Qty", "Value", "Price", "Text 202", " x", "Buy ", "Sell ", "Materials", "Not enough money.",
            "Proceed?", "Proceed?", "Text 210", "Text 211", "was crafted!", "Text 213", "Text 214", "Crafted:",
            "Upgrade for ", "Equipment shop upgraded!", "Upgrade for ", "Item shop upgraded!", "OK?", "New ", "stock!",
            "Choose a quest.", "Attack", "Skill", "Defend", "Item", "Nothing to use.", "Escaped!", "Couldn't escape!",
            "Text 231", "Level Up!", "Victory!", "First strike!", "Ambush!", "Text 236", "/", "Text 238",
            "%", "HP", "MP", "Text 242", "OK", "EXP", "Gold", "Money", "Text 247", "Lv",
            "Text 249", "defeated", "Text 251", "x", "-", "learned!", "Text 255", "Max HP", "Text 257", "Max MP",
            "Text 259", "Text 260", "M.DEF", "Text 262", "Text 263", "Poison", "Paralysis", "Sleep", "Silence",
            "Confusion", "Blind", "Curse", "Miss", "Immune", "Can't use that now.", "Text 274", "Drops", "Skills",
            "Drops", "Help 1", "Help 2", "Help 3", "Help 4", "Help 5", "Help 1, page 1", "Help 1, page 2",
            "Help 1, page 3", "Help 1, page 4", "Help 1, page 5", "Help 1, page 6", "Help 1, page 7",
            "Help 2, page 1", "Help 2, page 2", "Help 3, page 1", "Help 3, page 2", "Help 3, page 3",
            "Help 4, page 1", "Help 4, page 2", "Help 4, page 3", "Help 5, page 1", "Help 5, page 2", "About",
            "Version ", "Text 302", "Text 303", "Text 304", "Text 305", "Text 306", "Text 307", "Text 308",
            "Text 309", "Text 310", "Text 311", "Text 312", "Text 313", "Battle tutorial. Press 5.",
            "Choose Attack.", "Pick the enemy, press 5.", "Choose Defend.", "Choose Skill.", "Skills cost MP. Press 5.",
            "Icons: element strengths. Press 5.", "Choose Fire.", "Pick the enemy, press 5.", "Choose Item.",
            "Choose Potion.", "Pick a member, press 5.", "Left key: auto battle.", "Right key: run away.",
            "Tutorial over. Fight!", "Text 329", "Choose a destination.", "Press any key", "Text 332", "reached",
            "Press 5", "Welcome to the shop!", "Text 336", "Text 337", "Text 338", "Text 339", "Text 340",
            "Text 341", "Craft"
        };

        static void write() throws IOException {
            // 343 strings, ids 0..342; inserting or removing one shifts every later id.
            Buf b = new Buf().s16(TEXT.length);
            int end = 0;
            for (String s : TEXT) {
                end += s.length();
                // Each end is a running char count: "Hero 1" ends at 6, "Hero 2" at 12.
                b.s16(end);
            }
            StringBuilder all = new StringBuilder();
            for (String s : TEXT) {
                all.append(s);
            }
            // The char offsets match the UTF-8 bytes only while the text stays ASCII.
            MakeData.write("txtEN", b.bytes(all.toString().getBytes("UTF-8")).get());
        }
    }
}
