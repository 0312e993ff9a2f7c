import org.microemu.app.Headless;

/** Runs the game once per test JVM in MicroEmulator's headless 240x400 device, with the build's JAD. */
final class Emulator {
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "400",
                    "--propertiesjad", "target/Program.jad", "GloftNNJA"});
        }
        while (Game.graphics == null) {
            Thread.sleep(20);
        }
    }
}
