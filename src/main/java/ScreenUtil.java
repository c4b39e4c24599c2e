/*
 * Holds the layout the game assumes: a 352x416 screen, one medium system font and a shared frame
 * counter. wrapText splits text greedily into lines that fit a width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The fixed screen the game is laid out for, its font, a frame counter and text wrapping.
 */
public final class ScreenUtil {
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static int screenWidth = 352;
	public static int screenHeight = 416;
	public static int frames;

	/**
	 * Splits text into lines no wider than width. With words true a line breaks at the last space
	 * that fits; a word wider than the line, or words false, breaks between characters.
	 */
	public static String[] wrapText(String text, int width, Font font, boolean words) {
		Vector lines = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start;
			int lastSpace = -1;
			// Each pass grows the candidate line one character at a time while start..end
			// inclusive still fits, and remembers the last space it passed.
			while (end < text.length() && font.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			// Example "ab cd" where "ab c" fits but "ab cd" does not: end stops at 4 with
			// lastSpace 2, so the line is "ab" and "cd" starts the next one. The last line of the
			// text never breaks at a space.
			if (end < text.length() && words && lastSpace > start) {
				end = lastSpace;
			} else if (end == start) {
				// When not even one character fits, it is taken anyway so the loop always
				// advances.
				end++;
			}
			lines.addElement(text.substring(start, end));
			start = end;
			// Leading spaces are skipped so no line starts with one.
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}
		}
		// Empty text still gives one empty line, so callers always get at least one.
		if (lines.size() == 0) {
			lines.addElement("");
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
