import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class SimsCastaway extends MIDlet implements Runnable {
    public static GameCanvas game;

    @Override // javax.microedition.midlet.MIDlet
    public final void startApp() throws MIDletStateChangeException {
        if (null != game) {
            game.setPaused(false);
        } else {
            // First start only: the canvas is built here and loaded and run on a new thread so
            // startApp returns at once; later calls just resume the existing game.
            game = new GameCanvas(this);
            new Thread(this).start();
        }
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void pauseApp() {
        if (null != game) {
            game.setPaused(true);
        }
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        if (null != game) {
            game.requestQuit();
        }
    }

    public final void run() {
        try {
            // The field is set in startApp before this thread starts, so pause, resume and destroy
            // reach the game even while data loads.
            game.init();
            game.runLoop();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
