/*
 * Acts as the MIDlet entry point: the constructor creates the shared Game, and the lifecycle
 * callbacks forward to it. The first startApp shows the game and starts its thread. Later calls
 * resume it and show it again if another screen is current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftNNJA extends MIDlet {
    private static boolean firstStart = true;
    static GloftNNJA midlet;
    static Game game;

    public GloftNNJA() {
        midlet = this;
        game = new Game();
    }

    /**
     * 游戏启动
     */
    protected void startApp() {
        // The firstStart flag keeps the game thread from being started a second time when startApp
        // runs again after a pause.
        if (firstStart) {
            firstStart = false;
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
            return;
        }
        game.resume();
        if (Display.getDisplay(this).getCurrent() != game) {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    /**
     * 游戏退出
     */
    protected void destroyApp(boolean unconditional) {
        game.shutdown();
    }

    protected void pauseApp() {
        game.pause();
    }
}
