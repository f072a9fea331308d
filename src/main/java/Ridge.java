import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game screen's loop once and ends it when the phone destroys the app.
 */
public final class Ridge extends MIDlet {
	public static boolean finished = false;
	private Screen screen;

	protected void startApp() {
		// startApp also runs after a pause; the null check keeps a second screen and thread from
		// starting.
		if (screen == null) {
			screen = new Screen(this);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// This only sets the flag; nothing here stops the screen's thread.
		finished = true;
	}
}
