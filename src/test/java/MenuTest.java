/*
 * Plays the main menu, the pause menu and their panels through Phone with a save present, reading
 * fields such as menuCursor, menuPanel and menuKind through Phone.field. @Before brings the cursor
 * to the first entry, so the Down counts in each test index menuMain directly; @After returns to
 * the menu. Screen codes: 3 main menu, 8 a panel, 9 new-game prompt, 7 quit prompt, 2 in play, 4
 * stage intro, 127 More Games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu, the pause menu and the panels they open, with a save present. */
public class MenuTest {
	private GameCanvas canvas;

	@Before
	public void toMenu() throws Exception {
		canvas = Phone.menuWithSave();
		// Up is pressed until the cursor reads 0, wherever the previous test left it.
		while (((Byte) Phone.field("menuCursor")).byteValue() != 0) {
			Phone.press(Phone.UP);
		}
	}

	@After
	public void backToMenu() throws Exception {
		Phone.backToMenu();
	}

	private void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			Phone.press(Phone.DOWN);
		}
	}

	private TextPanel panel() throws Exception {
		return (TextPanel) Phone.field("menuPanel");
	}

	@Test
	public void newGameWithASaveAsksFirst() throws Exception {
		// A nonzero stage shows that confirming New Game starts over at 0.
		canvas.stage = 5;
		Phone.press(Phone.FIRE);
		assertEquals(9, GameCanvas.screenId);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals("F2 goes back", 3, GameCanvas.screenId);
		// The first Enter reopens the prompt and the second confirms it.
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(4, 10000);
		assertEquals("Enter starts over", 0, canvas.stage);
	}

	/** Guangming's stats, at a level near the top, are saved when stage 7 loads and read back by Continue. */
	@Test
	public void continueKeepsTheSavedStats() throws Exception {
		Phone.battle(6);
		BattleUnit guangming = Phone.unit(-5);
		// Level 8, near the top of the tables, checks that a high level survives the save.
		guangming.setLevel((byte) 8);
		guangming.exp = 33;
		guangming.mp = 17;
		guangming.trapId = 2;
		guangming.skill = 1;
		Phone.zeroFourTimes();
		Phone.waitForScreen(6, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				// Stage 7 loaded and scripted marks the moment the save has been written.
				return canvas.stage == 7 && GameCanvas.scripted;
			}
		}, 10000);
		Phone.quitToMenu();
		// Releasing the map makes Continue build fresh units; assertNotSame then confirms the
		// values were read back.
		canvas.tileMap.release();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForCutscene();
		assertEquals(7, canvas.stage);
		BattleUnit loaded = Phone.unit(-5);
		assertNotSame(guangming, loaded);
		assertEquals(8, loaded.level);
		assertEquals(33, loaded.exp);
		assertEquals(17, loaded.mp);
		assertEquals(2, loaded.trapId);
		assertEquals(1, loaded.skill);
	}

	@Test
	public void helpAndAboutPanelsPage() throws Exception {
		down(2);
		Phone.press(Phone.FIRE);
		assertEquals(8, GameCanvas.screenId);
		assertFalse(panel().isFinished());
		Phone.press(Phone.DOWN);
		// A single Down reaching the last page means the help text lays out to two pages here.
		assertTrue("down turns to the last page", panel().isFinished());
		Phone.press(Phone.UP);
		assertFalse("up turns back", panel().isFinished());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, GameCanvas.screenId);
		// The cursor stays on Help after backing out, so two more Downs reach About.
		down(2);
		Phone.press(Phone.FIRE);
		assertEquals("About", 8, GameCanvas.screenId);
		// menuKind 3 marks the About panel in screen 8.
		assertEquals(3, ((Byte) Phone.field("menuKind")).byteValue());
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, GameCanvas.screenId);
	}

	@Test
	public void settingsToggleSoundAndTheControlScheme() throws Exception {
		down(3);
		Phone.press(Phone.FIRE);
		assertEquals(8, GameCanvas.screenId);
		boolean muted = SoundPlayer.muted;
		Phone.press(Phone.FIRE);
		assertEquals(!muted, SoundPlayer.muted);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertFalse(GameCanvas.cursorKeys);
		RecordStorage store = new RecordStorage();
		store.open("ctrl");
		// The scheme is stored in record store "ctrl" under key "value", and "1" goes with the
		// scheme off.
		assertEquals("saved for the next start", "1", RecordStorage.readString("value"));
		store.close();
		Phone.press(Phone.RIGHT_SOFT);

		// With the scheme off, up moves the map cursor up-right instead of up-left.
		Phone.battle(2);
		Phone.press(Phone.DOWN);
		// Direction 3 of nextCell is up-right.
		byte[] upRight = canvas.tileMap.nextCell(canvas.cursorX, canvas.cursorY, (byte) 3, false);
		Phone.press(Phone.UP);
		assertEquals(upRight[0], canvas.cursorX);
		assertEquals(upRight[1], canvas.cursorY);
		// cursorKeys is static, so the default is put back for the tests that follow.
		GameCanvas.cursorKeys = true;
	}

	@Test
	public void moreGamesCycleFourPages() throws Exception {
		// Any edition other than "0" keeps More Games in the menu.
		Main.midlet.edition = "1";
		down(5);
		Phone.press(Phone.FIRE);
		assertEquals(127, GameCanvas.screenId);
		assertEquals(0, canvas.mgIndex);
		Phone.press(Phone.RIGHT);
		assertEquals(1, canvas.mgIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		// Left from page 0 wraps to page 3, so there are four pages.
		assertEquals("left wraps round", 3, canvas.mgIndex);
		assertTrue(canvas.mgImage != null);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, GameCanvas.screenId);
	}

	@Test
	public void pauseMenuResumesAndQuits() throws Exception {
		Phone.battle(2);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameCanvas.paused);
		Phone.press(Phone.FIRE);
		assertFalse("resume", GameCanvas.paused);
		synchronized (canvas) {
			// hideNotify is called directly, as happens when the canvas is hidden, and it pauses
			// the game.
			canvas.hideNotify();
		}
		assertTrue("hiding the canvas pauses", GameCanvas.paused);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("help", 8, GameCanvas.screenId);
		Phone.press(Phone.RIGHT_SOFT);
		// Backing out of a panel opened from pause returns to the paused game, screen 2.
		assertEquals("back to the pause menu", 2, GameCanvas.screenId);
		assertTrue(GameCanvas.paused);
		// The cursor is still on Help, so one Down reaches Settings and the next one Quit.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("settings", 8, GameCanvas.screenId);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(GameCanvas.paused);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("quit asks first", 7, GameCanvas.screenId);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(3, 10000);
	}

	@Test
	public void stageIntroWaitsForItsFade() throws Exception {
		// Continuing from stage 3 opens its intro, screen 4, with the chapter text in menuPanel.
		Phone.continueFrom(3);
		assertEquals(4, GameCanvas.screenId);
		assertTrue(panel() != null);
		// Enter is only taken once the intro's fade has ended.
		Phone.waitForFade();
		Phone.press(Phone.FIRE);
		Phone.waitForCutscene();
		assertEquals(3, canvas.stage);
	}

	/** Four presses of 0, each within a second of the last; a slower press starts the count over. */
	@Test
	public void zeroFourTimesSkipsOrClears() throws Exception {
		Phone.continueFrom(1);
		Phone.playCutscene();
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.scripted && canvas.stage == 2;
			}
		}, 10000);
		// During a cutscene, four zeros skip straight to the fight.
		Phone.zeroFourTimes();
		Phone.waitForState(0, 10000);
		assertFalse("the cutscene is skipped into the fight", GameCanvas.scripted);

		Phone.press('0');
		Thread.sleep(1100);
		for (int i = 0; i < 4; i++) {
			Phone.press('0');
		}
		assertEquals("the slow press only started the count over", 2, GameCanvas.screenId);
		// The fifth press clears the stage, so the late press restarted the count without counting
		// as the first of four.
		Phone.press('0');
		Phone.waitForScreen(6, 5000);
	}
}
