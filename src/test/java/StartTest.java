import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** Starts the MIDlet in MicroEmulator's own device, in this JVM, and watches the game thread tick. */
public class StartTest {

    @Test
    public void midletStartsAndTicks() throws Exception {
        Emulator.start();
        int first = Game.frameCounter;
        Thread.sleep(500);
        assertTrue(Game.frameCounter > first);
    }

    private static int coverState() throws Exception {
        Field f = CoverScreen.class.getDeclaredField("state");
        f.setAccessible(true);
        return f.getInt(Game.screens.root);
    }

    /** The title comes up as the root in its intro (state 0), then the panel (1) for 80 frames, then the sound prompt (2). */
    @Test
    public void titleStartsInItsIntro() throws Exception {
        Emulator.start();
        assertTrue(Game.screens.root instanceof CoverScreen);
        assertEquals(0, coverState());
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return coverState() == 1;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 200));
        int panel = Game.frameCounter;
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                try {
                    return coverState() == 2;
                } catch (Exception e) {
                    return false;
                }
            }
        }, 200));
        assertTrue(Game.frameCounter - panel >= 78);
    }
}
