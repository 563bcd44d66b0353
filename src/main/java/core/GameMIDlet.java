package core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the host starts it, and it starts the one MainCanvas, whose thread runs the game.
 */
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet instance;
    public Display display;
    private MainCanvas canvas;

    public GameMIDlet() {
        instance = this;
    }

    /**
     * Called again after a pause; the canvas and its thread are made only on the first start, and a
     * resumed canvas is shown again.
     */
    protected void startApp() {
        this.display = Display.getDisplay(this);
        if (this.canvas == null) {
            this.canvas = new MainCanvas();
        } else {
            this.canvas.showNotify();
        }
    }

    /**
     * The host hides the game: the canvas stops the music and waits for a tap.
     */
    protected void pauseApp() {
        this.canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
