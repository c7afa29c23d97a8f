/*
 * MIDlet entry point: startApp builds the GameCanvas on first launch and restarts it on resume.
 * destroyApp stops sound, unpauses the screen and stops the canvas before reporting destruction.
 */
import javax.microedition.midlet.MIDlet;

public class Kernel extends MIDlet {

    public static Kernel instance = null;
    public GameCanvas game = null;

    public Kernel() {
        instance = this;
    }

    protected void startApp() {
        if (game != null) {
            game.start();
        } else {
            game = new GameCanvas();
            game.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.sound.stopSound();
        game.screen.setPaused(false);
        game.stop();
        instance.notifyDestroyed();
    }
}
