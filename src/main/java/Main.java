/*
 * Boots the game. The constructor stores the instance in midlet and reads edition, falling back to
 * "1" when the property is missing. startApp builds the canvas once, shows it and starts its frame
 * loop on a new thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, shows it and runs its frame loop on a thread of its own.
 * edition comes from the application property "Edition" (the JAD or manifest); edition "0" hides
 * main-menu item 5.
 */
public final class Main extends MIDlet {
	public static Main midlet;
	public String edition;
	private GameCanvas canvas;

	public Main() {
		midlet = this;
		edition = getAppProperty("Edition");
		if (edition == null) {
			edition = "1";
		}
	}

	protected void startApp() {
		// startApp runs again after every pause; this guard keeps a second canvas and a second
		// frame thread from being made.
		if (canvas != null) {
			return;
		}
		try {
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
