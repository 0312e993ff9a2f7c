import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Layouts loaded from the game's own sprite files (/hero0 as the party screen loads it, /MP's palette record),
 * drawn into a mutable image and read back pixel by pixel. The game loop is paused meanwhile, because every
 * Layout draws on the one static target.
 */
public class LayoutTest {
    /**
     * Background fill: any pixel with another value is ink.
     */
    private static final int BACK = 0x123456;

    @BeforeClass
    public static void pauseGame() throws Exception {
        Emulator.start();
        Emulator.ticks(2);
        // Every Layout draws on one static target, so the loop must not draw while the tests swap
        // it.
        Game.paused = true;
        // Gives a frame already in progress time to finish before the tests take the target.
        Thread.sleep(300);
    }

    @AfterClass
    public static void resumeGame() {
        // Tint off and the game's own graphics back, so the resumed loop draws on the screen
        // untinted.
        Layout.setTint(false, 0, 0, 0);
        Layout.setGraphics(Game.graphics);
        Game.paused = false;
    }

    private static Layout hero() {
        Layout layout = new Layout();
        layout.load(BattleScreen.loadResource("/hero0"), 0);
        return layout;
    }

    /** Draws frame at 40,60 on an 80x80 image filled with BACK and returns its pixels. */
    private static int[] draw(Layout layout, int frame) {
        Image image = Image.createImage(80, 80);
        Graphics g = image.getGraphics();
        g.setColor(BACK);
        g.fillRect(0, 0, 80, 80);
        Layout.setGraphics(g);
        layout.drawFrame(frame, 40, 60, 0);
        int[] px = new int[80 * 80];
        image.getRGB(px, 0, 80, 0, 0, 80, 80);
        return px;
    }

    private static int at(int[] px, int x, int y) {
        // getRGB gives ARGB; masking off alpha makes it comparable with the 24-bit BACK.
        return px[y * 80 + x] & 0xFFFFFF;
    }

    /** The hero's frame 0 is one 32x48 module placed at -16,-48: it covers x 24..55, y 12..59 and nothing else. */
    @Test
    public void frameIsDrawnWhereItsModulesSay() {
        int[] px = draw(hero(), 0);
        // Anchor 40,60 with a module at -16,-48 of 32x48: x 24..55, y 12..59. The corners are
        // checked as ink and the pixels one step outside as BACK.
        int ink = at(px, 24, 12);
        assertTrue(ink != BACK);
        assertEquals(ink, at(px, 55, 59));
        assertEquals(ink, at(px, 40, 40));
        assertEquals(BACK, at(px, 23, 12));
        assertEquals(BACK, at(px, 24, 11));
        assertEquals(BACK, at(px, 56, 59));
        assertEquals(BACK, at(px, 55, 60));
    }

    /** Anim 2 shows frames 1, 2, 3 for 3 ticks each: it ends on the last tick of frame 3, then loops. */
    @Test
    public void animationStepsAndEndsByFrameTimes() {
        Layout layout = hero();
        Sprite sprite = new Sprite(layout, 40, 60);
        sprite.setAnimForce(2);
        // 3 frames x 3 ticks = 9 ticks.
        assertEquals(9, sprite.getAnimLength());
        int[] frames = new int[9];
        boolean[] finished = new boolean[9];
        for (int t = 0; t < 9; t++) {
            frames[t] = sprite.getFrameNo();
            finished[t] = sprite.isAnimFinished();
            // advanceFrame returns true on every tick, including the one that wraps the anim.
            assertTrue(sprite.advanceFrame());
        }
        assertArrayEquals(new int[] {0, 0, 0, 1, 1, 1, 2, 2, 2}, frames);
        for (int t = 0; t < 9; t++) {
            assertEquals("tick " + t, t == 8, finished[t]);
        }
        assertEquals(0, sprite.getFrameNo());
        // What the sprite draws now is anim 2's first frame, the layout's frame 1.
        Image image = Image.createImage(80, 80);
        sprite.draw(image.getGraphics());
        int[] px = new int[80 * 80];
        image.getRGB(px, 0, 80, 0, 0, 80, 80);
        assertEquals(at(draw(layout, 1), 40, 40), at(px, 40, 40));
        // Frames 1 and 0 differ at 40,40; otherwise the previous check would not tell them apart.
        assertTrue(at(draw(layout, 1), 40, 40) != at(draw(layout, 0), 40, 40));
    }

    /** Frame 2 (the hit frame) carries a marker at 0,-24 that findRect reads; frame 0 has none. */
    @Test
    public void markerPositionIsReadBack() {
        Layout layout = hero();
        assertArrayEquals(new int[] {0, -24}, BattleScreen.findRect(layout, 2));
        assertNull(BattleScreen.findRect(layout, 0));
        assertEquals(-56, layout.getY(2, 0));
    }

    /** /MP record 3 loaded into slot 1 and selected (as the party screen does for member 2) recolours the hero. */
    @Test
    public void paletteChangesTheDrawnColour() {
        Layout layout = hero();
        int own = at(draw(layout, 0), 40, 40);
        byte[] record = BattleScreen.readRecord(BattleScreen.loadResource("/MP"), 3);
        layout.loadPalette(1, record);
        layout.selectPalette(1);
        int swapped = at(draw(layout, 0), 40, 40);
        // Record bytes 2, 3 and 4 become R, G and B: bytes 0x10, 0x20, 0x30 would give 0x102030.
        int expected = (record[2] & 0xff) << 16 | (record[3] & 0xff) << 8 | record[4] & 0xff;
        assertEquals(expected, swapped);
        assertFalse(own == swapped);
        layout.selectPalette(0);
        assertEquals(own, at(draw(layout, 0), 40, 40));
    }

    /** A map tint of 50% red taken by a layout loaded under it halves the red of what it draws. */
    @Test
    public void mapTintChangesTheDrawnColour() {
        int plain = at(draw(hero(), 0), 40, 40);
        // The tint is taken when a layout loads, so it is set only around this one hero() and
        // cleared at once.
        Layout.setTint(true, 50, 100, 100);
        Layout tinted = hero();
        Layout.setTint(false, 0, 0, 0);
        int dim = at(draw(tinted, 0), 40, 40);
        // Red 200 at 50% becomes 100; green and blue stay unchanged.
        assertEquals((plain >> 16) * 50 / 100, dim >> 16);
        assertEquals(plain & 0xFFFF, dim & 0xFFFF);
        // A layout loaded after the tint is cleared draws the plain colour again.
        assertEquals(plain, at(draw(hero(), 0), 40, 40));
    }

    /** The level-up page's stat row (GameScreen2.drawStat) spaces ': ', the value and '+' by UI frame 68's parts 11..13. */
    @Test
    public void levelUpStatRowHasRoomForEachPart() {
        Layout ui = Game.gameData.getLayout();
        // The gap from part 11 to part 12 must fit text 43. The gap from part 12 to part 13 must
        // be wider than a three-digit value.
        assertTrue(ui.getFrameX(68, 11, 12) >= Game.text.measureIndex(43));
        assertTrue(ui.getFrameX(68, 12, 13) > Game.text.measure("999".toCharArray()));
    }
}
