import static org.junit.Assert.assertTrue;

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
}
