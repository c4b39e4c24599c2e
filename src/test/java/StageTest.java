/*
 * Plays every stage's cutscene in the shared phone, then checks that TileMap reads a stream that
 * hands out one byte at a time and a map with no objects. NAME_ASCENDING runs the tests as
 * everyStage…, mapWithout…, readBytes…; the first test boots the game and leaves it on the main
 * menu, where menuWithSave finds it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cutscene test starts the game; the map test comes after it in the same phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
			// Stages 3 and 5 to 8 are reached from a save; stage 4 follows 3 on its own, as 1 and
			// 2 follow 0.
			if (stage == 3 || stage >= 5) {
				Phone.continueFrom(stage);
			}
			assertEquals(stage, canvas.stage);
			Phone.playCutscene();
			// These cutscenes hand over to the next stage; the wait passes once the stage number
			// has moved on and the screen is no longer 1.
			if (stage == 0 || stage == 1 || stage == 3) {
				final int next = stage + 1;
				Phone.waitFor(new Phone.Condition() {
					public boolean met() {
						return canvas.stage == next && GameCanvas.screenId != 1;
					}
				}, 20000);
			} else {
				// The other stages end in play: screen 2, phase 4, no script and state 17 or 0;
				// quitting returns to the menu for the next continueFrom.
				assertEquals(2, GameCanvas.screenId);
				assertEquals(4, GameCanvas.phase);
				assertFalse(GameCanvas.scripted);
				assertTrue("stage " + stage + " ends in the battle banner", canvas.state == 17 || canvas.state == 0);
				Phone.quitToMenu();
			}
		}
	}

	/** A stream may hand over fewer bytes than asked for in one read, as large resources do. */
	@Test
	public void readBytesFillsTheArrayFromAStreamThatReadsOneByteAtATime() throws Exception {
		// Each read returns at most one byte, so readBytes has to loop: asked for 3 of {1,2,3,4},
		// it needs three reads and leaves 4 next.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4 }) {
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1));
			}
		});
		byte[] bytes = TileMap.readBytes(in, 3);
		assertEquals(3, bytes[2]);
		assertEquals("the next read starts after them", 4, in.readByte());
	}

	/** A map without placed objects leaves every cell free of them. */
	@Test
	public void mapWithoutObjectsHasNone() throws Exception {
		GameCanvas canvas = Phone.menuWithSave();
		Phone.continueFrom(2);
		Phone.playCutscene();
		// Written into the root of the test classes so that loadLevel can open it as the resource
		// /bare.bin.
		File file = new File(new File(StageTest.class.getResource("/").toURI()), "bare.bin");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// The MakeResources.level layout: one variant of 4 by 6 cells, 24 zero tile bytes, then an
		// object count of 0 and a unit count of 0.
		out.writeByte(1);
		out.writeByte(4);
		out.writeByte(6);
		out.write(new byte[24]);
		out.writeInt(0);
		out.writeInt(0);
		out.close();
		synchronized (canvas) {
			canvas.tileMap.loadLevel("/bare.bin", 0, false);
		}
		assertEquals("the bare map was read", 24, canvas.tileMap.objects.length);
		for (int i = 0; i < canvas.tileMap.objects.length; i++) {
			// An empty cell is expected to hold -128.
			assertEquals(-128, canvas.tileMap.objects[i]);
		}
	}
}
