/*
 * Loads a frame table and animation sequences from a data resource and draws frames as regions of
 * one image. drawAt and drawMirrored show a single frame, chosen by setFrame or by an index. draw
 * steps through the sequence chosen by setSequence, advancing frame by one per call and wrapping
 * to 0 after the last. release only clears the image reference.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image and sequences of those frames, read from a .dat file:
 * <pre>
 * byte frameCount, then per frame: short srcX, srcY, width, height, offsetX, offsetY
 * byte sequenceCount, then per sequence: byte length and that many frame indices
 * </pre>
 * A frame is drawn with its top-left corner at the anchor point plus its offset.
 */
public final class Sprite {
	private Image image;
	private short[][] frames;
	private byte[][] sequences;
	/**
	 * Frame index used by drawAt and drawMirrored when no index is given.
	 */
	private int current;
	/**
	 * Index into sequences of the animation that draw plays.
	 */
	private int sequence;
	/** Position in the current sequence that draw(g, x, y) shows next. */
	public int frame;
	/**
	 * How drawMirrored reflects a frame: 1 about the anchor point, so the frame swings to the
	 * other side, and -1 in place, about the frame's own centre.
	 */
	public int mirror = 1;

	public Sprite(String dataPath, Image image) throws Exception {
		this.image = image;
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(dataPath));
		// Each frame holds six shorts: srcX, srcY, width, height, offsetX, offsetY, at indices 0
		// to 5.
		frames = new short[dis.readByte()][6];
		for (int i = 0; i < frames.length; i++) {
			for (int k = 0; k < 6; k++) {
				frames[i][k] = dis.readShort();
			}
		}
		sequences = new byte[dis.readByte()][];
		for (int i = 0; i < sequences.length; i++) {
			// The length byte is read first as the argument, then that many frame indices.
			sequences[i] = TileMap.readBytes(dis, dis.readByte());
		}
		dis.close();
	}

	public Sprite(String dataPath, String imagePath) throws Exception {
		this(dataPath, Image.createImage(imagePath));
	}

	public void setFrame(int index) {
		current = index;
	}

	/** Starts the sequence over only when it changes, so calling it every frame keeps it playing. */
	public void setSequence(int index) {
		if (index != sequence) {
			sequence = index;
			frame = 0;
		}
	}

	public void drawAt(Graphics g, int x, int y) {
		drawFrame(g, current, x, y, false);
	}

	public void drawAt(Graphics g, int x, int y, int index) {
		drawFrame(g, index, x, y, false);
	}

	public void drawMirrored(Graphics g, int x, int y) {
		drawFrame(g, current, x, y, true);
	}

	/** Draws the next frame of the current sequence; true when that was its last frame. */
	public boolean draw(Graphics g, int x, int y) {
		byte[] steps = sequences[sequence];
		// A sequence's entries are indices into frames, not frames themselves.
		drawFrame(g, steps[frame], x, y, false);
		frame++;
		if (frame >= steps.length) {
			frame = 0;
			return true;
		}
		return false;
	}

	/** Drops the image; the map loads new sprites for the next stage. */
	public void release() {
		image = null;
	}

	private void drawFrame(Graphics g, int index, int x, int y, boolean mirrored) {
		short[] f = frames[index];
		int left = x + f[4];
		if (mirrored) {
			// Width 20, offsetX 4, anchor x 100: plain left is 104, so the frame covers 104..124.
			// With mirror 1 left becomes 100-4-20 = 76, covering 76..96, the reflection about x
			// 100. With mirror -1 left stays 104 and only the pixels flip.
			left = mirror > 0 ? x - f[4] - f[2] : left;
		}
		// The game Sprite class is named in full because this class is also called Sprite.
		g.drawRegion(image, f[0], f[1], f[2], f[3], mirrored ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
				left, y + f[5], Graphics.TOP | Graphics.LEFT);
	}
}
