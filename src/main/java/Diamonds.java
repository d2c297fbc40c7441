import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Diamonds extends MIDlet {
    TetrisCanvas canvas;
    /**
     * Set by the constructor so the static property getters can reach the running MIDlet.
     */
    static Diamonds instance;

    public Diamonds() {
        instance = this;
    }

    protected void startApp() throws MIDletStateChangeException {
        // startApp runs again after each resume, so the check keeps one canvas for the app's
        // lifetime.
        if( canvas == null ) {
            canvas = new TetrisCanvas();
            Display display = Display.getDisplay(this);
            display.setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }

    public void exit() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    public static String getSmsPort() {
        return instance.getAppProperty("SMS-Port");
    }

    public static String getSmsContent() {
        return instance.getAppProperty("SMS-Content");
    }

    public static String getSmsPrice() {
        return instance.getAppProperty("SMS-Price");
    }

}
