package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. GameCanvas runs the game on its own thread; this class only shows it.
 */
public class AppHost extends MIDlet {

    // About reads application properties and exitApplication ends the application through it.
    public static MIDlet midlet;

    private GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the canvas and its thread are made only once.
        if (canvas == null) {
            // Set only on the first start, together with the canvas.
            midlet = this;
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            // The game loop runs on its own thread, so startApp returns at once.
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
        // GameCanvas.hideNotify already pauses the match and the sound.
    }

    protected void destroyApp(boolean unconditional) {
    }
}
