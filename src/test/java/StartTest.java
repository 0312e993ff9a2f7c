import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the MIDlet in MicroEmulator's own device, in this JVM, and watches the game thread tick. */
public class StartTest {

    @Test
    public void midletStartsAndTicks() throws Exception {
        Emulator.start();
        int first = Game.frameCounter;
        Thread.sleep(500);
        // The game thread counts frames on its own, so half a second must show some.
        assertTrue(Game.frameCounter > first);
    }


    /** The title comes up as the root in its intro (state 0), then the panel (1) for 80 frames, then the sound prompt (2). */
    @Test
    public void titleStartsInItsIntro() throws Exception {
        Emulator.start();
        assertTrue(Game.screens.root instanceof CoverScreen);
        assertEquals(0, TitleTest.cover("state"));
        assertTrue(Emulator.waitFor(TitleTest.cover("state", 1), 200));
        int panel = Game.frameCounter;
        assertTrue(Emulator.waitFor(TitleTest.cover("state", 2), 200));
        // 78, not 80: the counter is read only after waitFor sees state 1, so the panel may
        // already have run a frame or two.
        assertTrue(Game.frameCounter - panel >= 78);
    }
}
