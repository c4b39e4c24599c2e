import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless phone, which paints the canvas
 * like the windowed one but needs no display, and presses keys on the canvas it shows.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--appclassloader", "system", "Main" });
			waitFor(new Condition() {
				public boolean met() {
					return Main.midlet != null && Display.getDisplay(Main.midlet).getCurrent() != null;
				}
			}, 20000);
			canvas = (GameCanvas) Display.getDisplay(Main.midlet).getCurrent();
		}
		return canvas;
	}

	/** Presses and releases a key between two frames of the game loop. */
	static void press(int keyCode) throws Exception {
		synchronized (canvas) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
		Thread.sleep(100);
	}

	static void waitForScreen(final int screenId, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				return GameCanvas.screenId == screenId;
			}
		}, millis);
	}

	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; screen " + GameCanvas.screenId);
			}
			Thread.sleep(10);
		}
	}

	interface Condition {
		boolean met();
	}
}
