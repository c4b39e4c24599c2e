import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageTest {

	/**
	 * New game plays stages 0, 1 and 2 in a row; the later stages are continued from a save. Each
	 * cutscene plays to its end marker, which leads to the next stage or to the battle banner.
	 */
	@Test
	public void everyStageCutscenePlaysToItsEnd() throws Exception {
		final GameCanvas canvas = Phone.start();
		Phone.toMainMenu();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(4, 10000);
		for (int stage = 0; stage <= 8; stage++) {
			if (stage == 3 || stage >= 5) {
				Phone.continueFrom(stage);
			}
			assertEquals(stage, canvas.stage);
			Phone.playCutscene();
			if (stage == 0 || stage == 1 || stage == 3) {
				final int next = stage + 1;
				Phone.waitFor(new Phone.Condition() {
					public boolean met() {
						return canvas.stage == next && GameCanvas.screenId != 1;
					}
				}, 20000);
			} else {
				assertEquals(2, GameCanvas.screenId);
				assertEquals(4, GameCanvas.phase);
				assertFalse(GameCanvas.scripted);
				assertTrue("stage " + stage + " ends in the battle banner", canvas.state == 17 || canvas.state == 0);
				Phone.quitToMenu();
			}
		}
	}
}
