/**
 * Loops forever, drawing the game while paused and ticking it otherwise, yielding after each pass
 * and swallowing any exception.
 */
final class GameThread implements Runnable {

    GameThread(Game game) {
    }

    public final void run() {
        while (true) {
            try {
                if (Game.paused) {
                    Game.draw();
                } else {
                    Game.tick();
                }
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }
}
