import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the only argument (src/main/resources/res):
 * flat-colour placeholder images of the sizes the code cuts them into, the sprite .dat files,
 * and tiny MIDI tunes. Run with: java tools/MakeResources.java src/main/resources/res
 */
public class MakeResources {
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args[0]);
		dir.mkdirs();
		// Start, loading screen and menus
		png("logo2.png", 160, 80, 0xFF2060A0);
		png("cover.png", 352, 416, 0xFF203040);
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
		strip("icon1.png", 67, 58, 2, 5, 0xFF608060);
		png("rect.png", 32, 16, 0x6000FF00);
		png("choice.png", 32, 16, 0xA0FFFF00);
		png("point1.png", 8, 10, 0xFFFF4040);
		for (int i = 0; i < 4; i++) {
			png("mg" + i + ".png", 200, 150, 0xFF305070 + i * 0x202000);
		}
		// Effect sprites: frames cut from one strip
		effect("light", 8, 8, 6, 0xC0FFFF80, new int[][] { { 0, 1, 2, 3, 4, 5 } });
		effect("magic", 24, 24, 6, 0xC08040FF, new int[][] { { 0, 1, 2, 3, 4, 5 } });
		effect("fire", 24, 32, 4, 0xE0FF6000, new int[][] { { 0, 1, 2, 3 } });
		effect("diao", 40, 30, 6, 0xFF906030, new int[][] { { 0, 1 }, { 2, 3 }, { 4, 5 } });
		effect("panda", 48, 48, 8, 0xFFF0F0F0, new int[][] { { 0, 1, 2, 3, 4, 5 }, { 6, 7 } });
		// The scarecrow: twelve unit frames and a sequence for the loading screen
		unit("dcren", 0xFFC0A040);
		midi("levelup.mid", new int[] { 60, 64, 67, 72 });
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
			frames[i] = new int[] { i * w, 0, w, h, -w / 2, -h / 2 };
		}
		dat(name + ".dat", frames, sequences);
	}

	/** A unit: twelve 24 by 40 frames standing on the anchor point. */
	static void unit(String name, int argb) throws IOException {
		strip(name + ".png", 24, 40, 1, 12, argb);
		int[][] frames = new int[12][];
		for (int i = 0; i < 12; i++) {
			frames[i] = new int[] { i * 24, 0, 24, 40, -12, -36 };
		}
		dat(name + ".dat", frames, new int[][] { { 0, 1 } });
	}

	/** The Sprite .dat layout: frames (six shorts each), then sequences of frame indices. */
	static void dat(String name, int[][] frames, int[][] sequences) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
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
			track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0 });
		}
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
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
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
