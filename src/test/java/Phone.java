/*
 * Drives the game in MicroEmulator's headless phone for the tests. start boots the MIDlet once and
 * caches its canvas, and every other helper works on that cached canvas, so start or menuWithSave
 * must run first. Key presses are made under the canvas lock and are followed by a wait of two
 * frames. Waits poll the game's static screen, phase and scripted flags plus private fields read
 * by reflection, and a timeout fails with an AssertionError that reports the game's state. Higher
 * helpers chain these into routes such as sound prompt to menu, menu to a continued stage, and a
 * cutscene played to its end.
 */
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test run in MicroEmulator's headless phone, which paints the canvas
 * like the windowed one but needs no display, and presses keys on the canvas it shows.
 */
final class Phone {
	/**
	 * Negative key codes handed straight to keyPressed; digit keys are passed as their character
	 * codes, as zeroFourTimes does with '0'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Shared by every test in the JVM; it stays null until start has seen the MIDlet's first
	 * displayable.
	 */
	private static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			// The wait below covers the time until Main.midlet is set and has put a first screen
			// on the display.
			Headless.main(new String[] { "--appclassloader", "system", "Main" });
			waitFor(new Condition() {
				public boolean met() {
					return Main.midlet != null && Display.getDisplay(Main.midlet).getCurrent() != null;
				}
			}, 20000);
			// The first displayable is taken to be the game canvas; anything else fails here with
			// a ClassCastException.
			canvas = (GameCanvas) Display.getDisplay(Main.midlet).getCurrent();
		}
		return canvas;
	}

	/**
	 * Starts the game once, mutes it, and takes a new game as far as its cutscene, so that a save
	 * exists; then returns to the main menu.
	 */
	static GameCanvas menuWithSave() throws Exception {
		start();
		// The new-game route runs only when the game is not already on the main menu (screen 3).
		if (GameCanvas.screenId != 3) {
			toMainMenu();
			// Fire on the menu opens the stage page (screen 4), fire after its fade enters the
			// cutscene, and once the script runs the pause menu quits back.
			press(FIRE);
			waitForScreen(4, 10000);
			waitForFade();
			press(FIRE);
			waitForCutscene();
			quitToMenu();
		}
		return canvas;
	}

	/** From the main menu, continues from stage and plays its cutscene up to the first turn. */
	static GameCanvas battle(int stage) throws Exception {
		continueFrom(stage);
		playCutscene();
		waitFor(new Condition() {
			public boolean met() {
				// The first turn is taken to be state 0 with no script running.
				return canvas.state == 0 && !GameCanvas.scripted;
			}
		}, 5000);
		return canvas;
	}

	/** From the sound prompt, muted and at full speed, to the main menu. */
	static void toMainMenu() throws Exception {
		// From the sound prompt (screen -1), right soft leads to screen 13, where fire, like any
		// key, opens the main menu.
		waitForScreen(-1, 15000);
		fast();
		press(RIGHT_SOFT);
		press(FIRE);
		waitForScreen(3, 2000);
	}

	static void waitForFade() throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				return fadeFinished();
			}
		}, 5000);
	}

	static void waitForCutscene() throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				return GameCanvas.scripted;
			}
		}, 10000);
	}

	/** Runs the game loop without its 40 ms pause between frames. */
	static void fast() throws Exception {
		speed(1);
	}

	/** Sets the pause between frames, 40 ms in the game. */
	static void speed(int millis) throws Exception {
		java.lang.reflect.Field delay = GameCanvas.class.getDeclaredField("frameDelay");
		delay.setAccessible(true);
		// frameDelay is a byte, so the cast keeps values only up to 127; 1000 would arrive as -24.
		delay.setByte(canvas, (byte) millis);
	}

	/**
	 * Plays the cutscene that is about to start (from the stage intro page or its fade) to its end
	 * marker, advancing every line of dialogue with fire.
	 */
	static void playCutscene() throws Exception {
		// Kept so that the loop below stops once the next stage has taken over, even if that
		// stage's own cutscene is already running.
		final int stage = canvas.stage;
		// On the stage page (screen 4), fire is held back until the fade onto the page has
		// finished.
		if (GameCanvas.screenId == 4) {
			waitFor(new Condition() {
				public boolean met() {
					return GameCanvas.fadeActive && GameCanvas.screenId == 4 && fadeFinished();
				}
			}, 10000);
			press(FIRE);
		}
		waitForCutscene();
		// Two minutes for the whole cutscene, on top of the ten seconds allowed for it to start.
		long end = System.currentTimeMillis() + 120000;
		// The next stage may load and start its own cutscene between two looks.
		while (GameCanvas.scripted && canvas.stage == stage) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the cutscene of stage " + canvas.stage + " stalled at opcode " + field("pendingOp"));
			}
			// Phase 3 is treated as a line of dialogue waiting for a key; other phases are left to
			// run, checked every 20 ms.
			if (GameCanvas.phase == 3) {
				press(FIRE);
			} else {
				Thread.sleep(20);
			}
		}
	}

	/** From play, the pause menu's Quit and its confirmation lead back to the main menu. */
	static void quitToMenu() throws Exception {
		// Left soft opens the pause menu, three Downs reach Quit, and fire on its confirmation
		// (screen 7) goes back to the menu.
		press(LEFT_SOFT);
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitForScreen(7, 2000);
		press(FIRE);
		waitForScreen(3, 10000);
	}

	/**
	 * The 0 key four times within a second each. A press more than a second after the last one
	 * first starts the count over.
	 */
	static void zeroFourTimes() throws Exception {
		press('0');
		Thread.sleep(1100);
		// After the 1.1 s pause the first of these five presses only restarts the count, and the
		// other four make up the four presses; each press waits just two frames, well within a
		// second.
		for (int i = 0; i < 5; i++) {
			press('0');
		}
	}

	/** Saves stage as the game's progress and continues from it on the main menu. */
	static void continueFrom(int stage) throws Exception {
		// Moves the cursor to item 0 first, so that the single Down below lands on Continue, which
		// the save written here makes reachable.
		while (((Byte) field("menuCursor")).byteValue() != 0) {
			press(UP);
		}
		// Written under the canvas lock, the same lock that key presses take.
		synchronized (canvas) {
			RecordStorage store = new RecordStorage();
			store.open("rms");
			store.write("record", "0");
			store.write("plan", "" + stage);
			store.close();
		}
		press(DOWN);
		press(FIRE);
		waitFor(new Condition() {
			public boolean met() {
				// Continuing may land on the stage page (screen 4) or straight in play (screen 2).
				return GameCanvas.screenId == 4 || GameCanvas.screenId == 2;
			}
		}, 10000);
	}

	/**
	 * Wraps the checked reflection exception so this can run inside Condition.met, which declares
	 * none.
	 */
	static boolean fadeFinished() {
		try {
			return ((Boolean) field("fadeDone")).booleanValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The last msgLines array seen, compared by identity: the same text shown again in a new array
	 * counts as a new hint.
	 */
	private static Object lastHint;

	/** The hint the game showed since the last call, if any. */
	static String takeHint() throws Exception {
		String[] lines = (String[]) field("msgLines");
		String hint = lines != null && lines != lastHint ? lines[0] : null;
		lastHint = lines;
		return hint;
	}

	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	/** Presses and releases a key between two frames of the game loop. */
	static void press(int keyCode) throws Exception {
		// Press and release are made as one step under the canvas lock, so no code that takes the
		// same lock sees the key half done.
		synchronized (canvas) {
			canvas.keyPressed(keyCode);
			canvas.keyReleased(keyCode);
		}
		// Waiting for two frames rather than one makes sure at least one whole frame ran after the
		// key, since the first increment may only end a frame that was already under way.
		final int frame = ScreenUtil.frames;
		waitFor(new Condition() {
			public boolean met() {
				return ScreenUtil.frames >= frame + 2;
			}
		}, 2000);
	}

	static void waitForState(final int state, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				// Besides the state, this needs screen 2 and phase 4, the combination StageTest
				// expects in play.
				return canvas.state == state && GameCanvas.screenId == 2 && GameCanvas.phase == 4;
			}
		}, millis);
	}

	/** Leaves whatever screen a test ended on for the main menu. */
	static void backToMenu() throws Exception {
		// Twenty seconds in all; when time runs out the loop simply ends without an error, so the
		// caller must check the screen itself.
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.screenId != 3 && System.currentTimeMillis() < end) {
			switch (GameCanvas.screenId) {
			case 2:
				quitToMenu();
				break;
			// Screens 5, 7 and 8 are left with right soft, as StartTest does on Help (8) and the
			// confirmation (7); every other screen gets fire.
			case 5:
				press(RIGHT_SOFT);
				break;
			case 7:
			case 8:
				press(RIGHT_SOFT);
				break;
			default:
				press(FIRE);
				break;
			}
			Thread.sleep(50);
		}
	}

	static BattleUnit unit(int kind) {
		return canvas.tileMap.findSprite((byte) kind);
	}

	static void waitForScreen(final int screenId, long millis) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				return GameCanvas.screenId == screenId;
			}
		}, millis);
	}

	/**
	 * Polls every 10 ms; the condition is checked once more after the deadline has passed before
	 * the error is thrown.
	 */
	static void waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; screen " + GameCanvas.screenId + ", stage " + canvas.stage
						+ ", phase " + GameCanvas.phase + ", state " + canvas.state + ", opcode " + field("pendingOp"));
			}
			Thread.sleep(10);
		}
	}

	interface Condition {
		boolean met();
	}
}
