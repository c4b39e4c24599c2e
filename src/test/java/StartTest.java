/*
 * Walks the start sequence in the shared phone from the splash to the main menu. It then checks
 * that Down on the menu skips Continue when there is no save, and skips More games when
 * Main.midlet.edition is "0".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

	/** Splash, loading, sound prompt, "press any key", then the menu that skips hidden items. */
	@Test
	public void startsAndReachesTheMainMenu() throws Exception {
		Phone.start();
		// Splash (screen 0), then the sound prompt (screen -1) once loading is done.
		Phone.waitForScreen(0, 5000);
		Phone.waitForScreen(-1, 15000);
		assertNotNull("the loading screen loaded the shared images", GameCanvas.numbersImage);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(13, 2000);
		Phone.press(Phone.DOWN);
		Phone.waitForScreen(3, 2000);

		// Without a save, Down skips Continue: Enter then opens Help (item 2).
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(8, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(3, 2000);

		// In edition "0", Down from About (4) skips More games and lands on Exit (6).
		Main.midlet.edition = "0";
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(7, 2000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(3, 2000);
		// Restored so that later tests in the same phone see edition "1".
		Main.midlet.edition = "1";
	}
}
