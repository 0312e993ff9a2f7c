import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text measured, wrapped and paged with the game's real font (the one the title screen gives TextMeasure),
 * checked against what the same font draws. The game loop is paused while drawing on the shared target.
 */
public class TextTest {
    private static final int W = 240;
    private static final int H = 60;

    @BeforeClass
    public static void pauseGame() throws Exception {
        Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Game.screens.root instanceof CoverScreen;
            }
        }, 100);
        // Two more frames run before pausing. The sleep gives the game thread time to finish a
        // frame in progress before the tests draw on the shared target.
        Emulator.ticks(2);
        Game.paused = true;
        Thread.sleep(300);
    }

    @AfterClass
    public static void resumeGame() {
        // Drawing goes back to the game's own target before the loop resumes.
        Layout.setGraphics(Game.graphics);
        Game.paused = false;
    }

    private static char[] chars(String s) {
        return s.toCharArray();
    }

    /** Runs the drawing with the shared target on a W x H image filled black; returns which pixels got ink. */
    private static boolean[] ink(Runnable drawing) {
        Image image = Image.createImage(W, H);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, W, H);
        // Routes TextMeasure's drawing onto this image.
        Layout.setGraphics(g);
        drawing.run();
        int[] px = new int[W * H];
        image.getRGB(px, 0, W, 0, 0, W, H);
        boolean[] ink = new boolean[W * H];
        for (int i = 0; i < px.length; i++) {
            // Any non-black RGB counts as ink, and alpha is ignored.
            ink[i] = (px[i] & 0xFFFFFF) != 0;
        }
        return ink;
    }

    private static int rightmost(boolean[] ink) {
        // Stays -1 when nothing got ink.
        int r = -1;
        for (int i = 0; i < ink.length; i++) {
            if (ink[i] && i % W > r) {
                r = i % W;
            }
        }
        return r;
    }

    private static boolean rowHasInk(boolean[] ink, int top, int bottom) {
        // Rows from top up to, but not including, bottom.
        for (int i = top * W; i < bottom * W; i++) {
            if (ink[i]) {
                return true;
            }
        }
        return false;
    }

    /** The measured width adds up per glyph, skips control chars, and is where the drawn ink ends. */
    @Test
    public void stringWidthMatchesTheDrawnText() {
        final char[] s = chars("HELLO world\u00e9");
        int width = TextMeasure.stringWidth(s, 0, s.length);
        // Width is additive: split at char 5, the two parts sum to the whole.
        assertEquals(TextMeasure.stringWidth(s, 0, 5) + TextMeasure.stringWidth(s, 5, s.length - 5), width);
        // The last char, which the font lacks, measures as '?'.
        assertEquals(TextMeasure.stringWidth(chars("?"), 0, 1), TextMeasure.stringWidth(s, s.length - 1, 1));
        // The newline adds no width: 13 chars measure the same as the 12 without it.
        assertEquals(width, TextMeasure.stringWidth(chars("HELLO\n world\u00e9"), 0, 13));
        assertTrue(TextMeasure.stringWidth(chars("WWWW"), 0, 4) > TextMeasure.stringWidth(chars("iiii"), 0, 4));
        new TextMeasure().setColor(0);
        int right = rightmost(ink(new Runnable() {
            public void run() {
                TextMeasure.drawChars(s, 0, s.length, 0, 0);
            }
        }));
        // Ink stops within 4 pixels short of the measured width, which is the glyphs' spacing.
        assertTrue("ink ends at " + right + ", width " + width, right < width && right >= width - 4);
    }

    /** Wrapping breaks at the last space that fits: the height counts lines, and the drawing keeps in the width. */
    @Test
    public void textWrapsToAWidth() {
        final char[] s = chars("aaa aaa aaa");
        // w fits "aaa aaa" exactly, so the text wraps after it.
        final int w = TextMeasure.stringWidth(s, 0, 7);
        int line = TextMeasure.lineHeight();
        assertEquals(12, line);
        // Width 0 does not wrap, so the text is one line.
        assertEquals(line, TextMeasure.measureHeight(s, 0, s.length, 0));
        assertEquals(line, TextMeasure.measureHeight(s, 0, s.length, TextMeasure.stringWidth(s, 0, s.length)));
        assertEquals(2 * line, TextMeasure.measureHeight(s, 0, s.length, w));
        // One pixel less and "aaa aaa" no longer fits, so each word takes its own line.
        assertEquals(3 * line, TextMeasure.measureHeight(s, 0, s.length, w - 1));
        // A newline always breaks the line.
        assertEquals(2 * line, TextMeasure.measureHeight(chars("ab\ncd"), 0, 5, 200));
        boolean[] ink = ink(new Runnable() {
            public void run() {
                TextMeasure.drawWrappedChars(s, 0, s.length, 0, 0, 0, w);
            }
        });
        assertTrue(rightmost(ink) < w);
        assertTrue(rowHasInk(ink, 0, 12));
        assertTrue(rowHasInk(ink, 12, 24));
        // Two lines of 12 pixels each, so nothing appears below row 24.
        assertFalse(rowHasInk(ink, 24, H));
    }

    /** A text of six lines pages four lines at a time; the page starts count from the text's own start. */
    @Test
    public void textIsPagedByLines() {
        char[] buf = chars("xx1\n2\n3\n4\n5\n6");
        TextMeasure pages = new TextMeasure();
        // The text starts at offset 2, and page starts are counted from there.
        pages.setText(buf, 2, buf.length - 2);
        int next = pages.advancePage(buf, 0);
        // The four lines "1" to "4", with their newlines, take 8 chars, so the next page begins at
        // '5'.
        assertEquals(8, next);
        assertEquals('5', buf[2 + next]);
        assertEquals(next, pages.nextPageStart);
        // -1 means there is no page after the last.
        assertEquals(-1, pages.advancePage(buf, next));
        pages.setWrappedText(buf, 2, buf.length - 2, 24);
        // Wrapped at width 24, the first page ends after 4 chars.
        assertEquals(4, pages.advancePage(buf, 0));
    }
}
