import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    /**
     * Static so GameCanvas and other code can reach it; destroyApp nulls it, so every later use
     * must check for null.
     */
    public static GameCanvas canvas;
    public static Display display;

    public final void startApp() {
        // Setting the canvas again while it is current makes the host send a late hideNotify,
        // which would leave the game loop suspended; the name-entry TextBox also stays shown.
        if (display.getCurrent() == null) {
            display.setCurrent(canvas);
        }
        GameCanvas.loopSuspended = false;
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.hideNotify();
        }
        notifyPaused();
        // Set after notifyPaused, so the flag marks the paused state until startApp clears it.
        GameCanvas.loopSuspended = true;
    }

    public final void destroyApp(boolean flag) {
        if (canvas != null) {
            GameCanvas.shutdown();
        }
        canvas = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    public final void exit() {
        destroyApp(false);
    }

    public MainMidlet() {
        display = Display.getDisplay(this);
        try {
            // If construction throws, canvas stays null and the thread never starts; startApp
            // still hands the null to setCurrent.
            canvas = new GameCanvas(this);
            GameCanvas.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
