/*
 * Checks that Exit asks first (screen 7), that F2 backs out to the menu, and that confirming ends
 * the MIDlet, so the emulator's bridge no longer has a context for Main.midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitAsksThenEndsTheMidlet() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.toMainMenu();
		// Up from the top entry reaches Exit, the last item, whose Enter opens the prompt.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(7, GameCanvas.screenId);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("F2 goes back", 3, GameCanvas.screenId);
		Phone.press(Phone.FIRE);
		// The last key ends the MIDlet, and with it the frames that press waits for.
		synchronized (canvas) {
			// keyPressed is called directly under the canvas lock in place of Phone.press.
			canvas.keyPressed(Phone.FIRE);
		}
		// Half a second gives notifyDestroyed time to take effect in the emulator.
		Thread.sleep(500);
		assertNull("the emulator has let the MIDlet go", MIDletBridge.getMIDletContext(Main.midlet));
	}
}
