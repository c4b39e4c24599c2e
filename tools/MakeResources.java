/*
 * Generates every resource the game loads as simple placeholders in the folder named by args[0],
 * creating the folder first. main calls one writer per kind of resource; most build their bytes in
 * memory with DataOutputStream, which writes big-endian, and hand them to write, while plain
 * images go through ImageIO straight to disk. Order matters in one place: cpt reads a PNG that
 * unit has already written, so w1 and kl must come before their patches. The byte layouts follow
 * the game loaders named in each writer's comment.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.awt.image.IndexColorModel;
import java.util.zip.CRC32;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the only argument (src/main/resources/res):
 * flat-colour placeholder images of the sizes the code cuts them into, the sprite .dat files,
 * the tile sets and levels, the .cpt image patches and tiny MIDI tunes.
 * Run with: java tools/MakeResources.java src/main/resources/res
 */
public class MakeResources {
	/**
	 * The output folder, set once by main and read by every writer.
	 */
	static File dir;

	/**
	 * Per map file (0.bin to 2.bin), per variant: {columns, rows, then the (column, row) of each
	 * hop tile}, and {spawn kind, column, row} of each unit, the player's side first. The hop
	 * tiles (tile type 1) let the scripted walks that go past a plain reach of three steps jump.
	 */
	static final int[][][][] LEVELS = {
			{ { { 16, 42 }, { 11, 5, 21, 8, 6, 20, 16, 7, 21, 14, 11, 34, 7, 12, 32, 15, 8, 36 } },
					{ { 14, 33, 8, 19, 8, 20, 9, 22, 8, 23, 3, 19, 2, 25 }, { 16, 5, 14, 7, 5, 21, 14, 6, 20, 15, 7, 19 } },
					{ { 12, 24 }, { 11, 6, 11, 14, 7, 18, 15, 8, 16 } } },
			{ { { 14, 35, 9, 27, 5, 16, 4, 16, 6, 10, 5, 9 },
					{ 2, 5, 6, 1, 7, 23, 0, 7, 26, 15, 2, 17, 5, 3, 16, 14, 3, 19, 19, 3, 20 } },
					{ { 14, 32, 9, 16, 8, 16 }, { 1, 9, 17, 0, 6, 8, 5, 4, 26, 18, 10, 13, 17, 7, 9 } } },
			{ { { 13, 42, 6, 31, 5, 31, 7, 26 }, { 2, 6, 35, 1, 5, 36, 11, 9, 32, 6, 6, 21, 9, 4, 22, 10, 7, 22, 13, 5, 20 } },
					{ { 11, 37 }, { 2, 6, 30, 11, 7, 31, 4, 6, 23, 10, 5, 28, 12, 6, 25, 13, 6, 29 } },
					{ { 13, 28 }, { 2, 7, 22, 11, 8, 21, 6, 7, 14, 4, 7, 16, 9, 6, 15, 10, 9, 15 } } } };

	public static void main(String[] args) throws IOException {
		// The folder argument is required; without it this throws ArrayIndexOutOfBoundsException.
		dir = new File(args[0]);
		dir.mkdirs();
		// Start, loading screen and menus
		png("logo2.png", 160, 80, 0xFF2060A0);
		png("cover.png", 352, 416, 0xFF203040);
		// Ten 7 by 10 cells in one row make an image 70 by 10.
		strip("nums.png", 7, 10, 1, 10, 0xFFFFFFFF);
		strip("dead.png", 15, 34, 1, 2, 0xFFB0B0B0);
		strip("button.png", 17, 14, 1, 2, 0xFF40A040);
		png("shadow.png", 16, 6, 0x80000000);
		png("rat_tip.png", 200, 30, 0xFF806020);
		png("eat_tip.png", 200, 30, 0xFF802020);
		strip("jiantou.png", 18, 18, 1, 4, 0xFFFFD040);
		strip("sleep.png", 17, 20, 1, 2, 0xFF8080FF);
		strip("puzzle.png", 40, 40, 1, 3, 0xFFC040C0);
		strip("trap.png", 22, 12, 1, 3, 0xFFE06020);
		png("corner1.png", 12, 12, 0xFFC0A060);
		png("corner2.png", 12, 12, 0xFFE0C080);
		// Two rows of five 67 by 58 cells, 335 by 116 in all.
		strip("icon1.png", 67, 58, 2, 5, 0xFF608060);
		// Translucent, with alpha 0x60 here and 0xA0 for choice.
		png("rect.png", 32, 16, 0x6000FF00);
		png("choice.png", 32, 16, 0xA0FFFF00);
		png("point1.png", 8, 10, 0xFFFF4040);
		for (int i = 0; i < 4; i++) {
			// Each image adds 0x202000 to red and green, so mg3 is 0xFF305070 + 0x606000 =
			// 0xFF90B070.
			png("mg" + i + ".png", 200, 150, 0xFF305070 + i * 0x202000);
		}
		// Effect sprites: frames cut from one strip
		effect("light", 8, 8, 6, 0xC0FFFF80, new int[][] { { 0, 1, 2, 3, 4, 5 } });
		effect("magic", 24, 24, 6, 0xC08040FF, new int[][] { { 0, 1, 2, 3, 4, 5 } });
		effect("fire", 24, 32, 4, 0xE0FF6000, new int[][] { { 0, 1, 2, 3 } });
		// Each sequence lists frame indices of the strip; diao's three sequences pair up its six
		// frames.
		effect("diao", 40, 30, 6, 0xFF906030, new int[][] { { 0, 1 }, { 2, 3 }, { 4, 5 } });
		effect("panda", 48, 48, 8, 0xFFF0F0F0, new int[][] { { 0, 1, 2, 3, 4, 5 }, { 6, 7 } });
		// The scarecrow: twelve unit frames and a sequence for the loading screen
		unit("dcren", 0xFFC0A040);
		midi("levelup.mid", new int[] { 60, 64, 67, 72 });
		// Stages: units, tile sets, levels and music
		unit("w1", 0xFF3070D0);
		unit("gj", 0xFFE0E0E0);
		unit("hr", 0xFF40C0A0);
		unit("enemy1", 0xFF80A020);
		unit("kl", 0xFFD0D0B0);
		unit("hm", 0xFF602080);
		unit("wj", 0xFFE0C000);
		unit("boss", 0xFFA02020);
		// Must follow unit("w1") and unit("kl"), since cpt reads those PNGs back from dir.
		cpt("w1.png", "w2.cpt");
		cpt("kl.png", "kl2.cpt");
		int[] grounds = { 0xFF407030, 0xFF706040, 0xFF505060 };
		for (int map = 0; map < 3; map++) {
			tileset(map + ".mpd", grounds[map]);
			// Map n gets n.mpd and n.bin, the latter from LEVELS[n].
			level(map + ".bin", LEVELS[map]);
		}
		for (int track = 1; track <= 5; track++) {
			// Track n plays 55, 60, 62 and 67 raised by n semitones; track 5 plays 60, 65, 67, 72.
			midi(track + ".mid", new int[] { 55 + track, 60 + track, 62 + track, 67 + track });
		}
	}

	/**
	 * The TileMap.loadTileset layout. Tile 0 is open ground; tile 1, darker, is a hop tile: tile
	 * type 1, which walks jump over, and marked blocked, so no unit stands on it. One object, a
	 * rock that blocks its cell.
	 */
	static void tileset(String name, int ground) throws IOException {
		// Two 32 by 16 cells side by side, each holding one diamond.
		BufferedImage sheet = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		for (int t = 0; t < 2; t++) {
			// new Color(int) drops the alpha byte, so both tiles come out opaque; tile 1 is the
			// ground colour darkened twice.
			g.setColor(new Color(t == 0 ? ground : new Color(ground).darker().darker().getRGB()));
			g.fillPolygon(new int[] { t * 32, t * 32 + 16, t * 32 + 32, t * 32 + 16 }, new int[] { 8, 0, 8, 16 }, 4);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		byte[] png = pngBytes(sheet);
		// Images are stored with a length prefix: a 4-byte big-endian count, then the PNG bytes.
		out.writeInt(png.length);
		out.write(png);
		out.write(new byte[] { 32, 16, 2, 1 }); // tile width, height, columns and rows of the sheet
		// The tile count, 2, followed by one byte per tile for each of four per-tile tables.
		out.writeByte(2);
		out.write(new byte[] { 0, 1 }); // frame of each tile
		out.write(new byte[] { 0, 1 }); // tile type
		out.write(new byte[] { 0, 1 }); // blocked
		out.write(new byte[] { 0, 0 });
		// The object count, 1, then that object's image, prefixed with its length like the sheet.
		out.writeByte(1);
		byte[] rock = pngBytes(image(24, 20, 0xFF808080));
		out.writeInt(rock.length);
		out.write(rock);
		// post and pre steps, offset, footprint width and height, base, footprint
		out.write(new byte[] { 0, 0, -4, 12, 1, 1, 0, 1 });
		out.write(new byte[] { 0, 0 });
		write(name, bytes.toByteArray());
	}

	/** The TileMap.loadLevel layout: per variant its tiles, one rock, and its units. */
	static void level(String name, int[][][] variants) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The variant count is one byte; each variant holds columns, rows, cols*rows tile bytes in
		// row-major order, an int object count with three bytes per object, and an int unit count
		// with the units' bytes.
		out.writeByte(variants.length);
		for (int[][] v : variants) {
			int cols = v[0][0], rows = v[0][1];
			out.writeByte(cols);
			out.writeByte(rows);
			byte[] tiles = new byte[cols * rows];
			for (int i = 2; i < v[0].length; i += 2) {
				// Hop tiles come as (column, row) pairs from index 2; in 0.bin's second variant,
				// 14 by 33, the pair (8, 19) sets tiles[19 * 14 + 8] = tiles[274] to 1.
				tiles[v[0][i + 1] * cols + v[0][i]] = 1;
			}
			out.write(tiles);
			out.writeInt(1);
			out.write(new byte[] { 0, 0, 1 }); // the rock: object 0 at column 0, row 1
			// Three values per unit, so the 18 values of the first variant of 0.bin give 6 units;
			// a trailing value that does not fill a triple is dropped.
			int units = v[1].length / 3;
			out.writeInt(units);
			// Written field by field: all kinds, then all columns, then all rows, so units (11, 5,
			// 21) and (8, 6, 20) give 11, 8, 5, 6, 21, 20.
			for (int field = 0; field < 3; field++) {
				for (int u = 0; u < units; u++) {
					out.writeByte(v[1][u * 3 + field]);
				}
			}
		}
		write(name, bytes.toByteArray());
	}

	/**
	 * The loadCptImage patch of a palette image: the total length of the image, the offset of its
	 * palette, the patch length, then a palette with the colours' channels turned round and the
	 * chunk's new CRC.
	 */
	static void cpt(String png, String name) throws IOException {
		byte[] image = java.nio.file.Files.readAllBytes(new File(dir, png).toPath());
		// Chunks start after the 8-byte PNG signature; each has a 4-byte length, a 4-byte type,
		// its data and a 4-byte CRC, so the next chunk starts 12 + length further on.
		int at = 8;
		// Relies on a PLTE chunk, which the indexed PNGs written by unit carry.
		while (!new String(image, at + 4, 4, "ISO-8859-1").equals("PLTE")) {
			at += 12 + readInt(image, at);
		}
		int length = readInt(image, at);
		// Copies the type and the palette data, the bytes that the PNG CRC covers.
		byte[] chunk = new byte[4 + length];
		System.arraycopy(image, at + 4, chunk, 0, chunk.length);
		// Swaps the first and third byte of each RGB triple, from index 4 to skip the type, so
		// (0xC0, 0x80, 0x20) becomes (0x20, 0x80, 0xC0).
		for (int i = 4; i + 2 < chunk.length; i += 3) {
			byte red = chunk[i];
			chunk[i] = chunk[i + 2];
			chunk[i + 2] = red;
		}
		CRC32 crc = new CRC32();
		crc.update(chunk);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(image.length);
		// The palette data starts at + 8, past the chunk's length and type; the patch length
		// counts the palette bytes plus the 4-byte CRC that follows them.
		out.writeInt(at + 8);
		out.writeInt(length + 4);
		out.write(chunk, 4, length);
		out.writeInt((int) crc.getValue());
		write(name, bytes.toByteArray());
	}

	static int readInt(byte[] b, int at) {
		// Masks each byte before shifting so that bytes above 127 do not sign-extend.
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
	}

	static byte[] pngBytes(BufferedImage img) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(img, "png", bytes);
		return bytes.toByteArray();
	}

	static BufferedImage image(int w, int h, int argb) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(argb, true));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return img;
	}

	static void png(String name, int w, int h, int argb) throws IOException {
		ImageIO.write(image(w, h, argb), "png", new File(dir, name));
	}

	/** rows by cols cells of one size, each a shade darker than the one before, so cells differ. */
	static void strip(String name, int w, int h, int rows, int cols, int argb) throws IOException {
		BufferedImage img = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Color base = new Color(argb, true);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				// Each cell is 8% darker than the one before in row-major order, so the tenth cell
				// is at 28%; from the fourteenth cell on the shade turns negative and Color throws
				// IllegalArgumentException.
				float shade = 1f - 0.08f * (r * cols + c);
				g.setColor(new Color((int) (base.getRed() * shade), (int) (base.getGreen() * shade),
						(int) (base.getBlue() * shade), base.getAlpha()));
				g.fillRect(c * w, r * h, w, h);
			}
		}
		g.dispose();
		ImageIO.write(img, "png", new File(dir, name));
	}

	/** A strip image and a .dat whose frames sit centred on the anchor point. */
	static void effect(String name, int w, int h, int count, int argb, int[][] sequences) throws IOException {
		strip(name + ".png", w, h, 1, count, argb);
		int[][] frames = new int[count][];
		for (int i = 0; i < count; i++) {
			// Each frame is x, y, width and height in the strip, then the draw offset; -w/2, -h/2
			// centres it, so fire's 24 by 32 frames are offset by -12, -16.
			frames[i] = new int[] { i * w, 0, w, h, -w / 2, -h / 2 };
		}
		dat(name + ".dat", frames, sequences);
	}

	/**
	 * A unit: twelve 24 by 40 frames standing on the anchor point, in a palette image with a shade
	 * of the colour a frame.
	 */
	static void unit(String name, int argb) throws IOException {
		byte[] r = new byte[12], g = new byte[12], b = new byte[12];
		Color base = new Color(argb);
		for (int i = 0; i < 12; i++) {
			// Each frame's palette entry is 5% darker than the one before; entry 11 is at 45% of
			// the colour.
			float shade = 1f - 0.05f * i;
			r[i] = (byte) (base.getRed() * shade);
			g[i] = (byte) (base.getGreen() * shade);
			b[i] = (byte) (base.getBlue() * shade);
		}
		// Four bits per pixel with 12 palette entries, enough for indices 0 to 11.
		BufferedImage img = new BufferedImage(24 * 12, 40, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(4, 12, r, g, b));
		for (int x = 0; x < img.getWidth(); x++) {
			for (int y = 0; y < 40; y++) {
				// Pixel column x takes palette index x / 24, so frame i is a solid band of entry
				// i.
				img.getRaster().setSample(x, y, 0, x / 24);
			}
		}
		ImageIO.write(img, "png", new File(dir, name + ".png"));
		int[][] frames = new int[12][];
		for (int i = 0; i < 12; i++) {
			// The offset -12, -36 puts the anchor at the frame's horizontal middle, 4 pixels above
			// its bottom edge.
			frames[i] = new int[] { i * 24, 0, 24, 40, -12, -36 };
		}
		dat(name + ".dat", frames, new int[][] { { 0, 1 } });
	}

	/** The Sprite .dat layout: frames (six shorts each), then sequences of frame indices. */
	static void dat(String name, int[][] frames, int[][] sequences) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Counts are single bytes, so 256 frames would be written as 0; coordinates are shorts and
		// must stay within -32768 to 32767.
		out.writeByte(frames.length);
		for (int[] f : frames) {
			for (int v : f) {
				out.writeShort(v);
			}
		}
		out.writeByte(sequences.length);
		for (int[] s : sequences) {
			out.writeByte(s.length);
			for (int v : s) {
				out.writeByte(v);
			}
		}
		write(name, bytes.toByteArray());
	}

	/** A one-track MIDI file playing the notes as quarter notes on a piano. */
	static void midi(String name, int[] notes) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		for (int note : notes) {
			// Each note is a note-on with velocity 100 at delta 0, then a note-off 96 ticks later,
			// one quarter note at the 96 ticks per quarter set in the header.
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0 });
		}
		// The end-of-track meta event.
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		// Header length 6, format 0, one track, 96 ticks per quarter note.
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		track.writeTo(out);
		write(name, bytes.toByteArray());
	}

	static void write(String name, byte[] data) throws IOException {
		// Replaces any file of the same name; try-with-resources closes the stream even when the
		// write fails.
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
