/*
 * Wraps paragraphs into lines with ScreenUtil.wrapText and draws one page of linesPerPage lines at
 * a time. The array constructor does not lay out, so layout must run before draw; until then
 * nothing is drawn and pageCount stays 1. handleKey keeps page within 0..pageCount-1, and
 * isFinished reports when the last page is up.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A box of wrapped text shown a page at a time. Up and Down (or 2 and 8) turn the pages back and
 * forth, and fire turns to the next page.
 */
public final class TextPanel {
	private String[] paragraphs;
	private int x, y, width, lineHeight, linesPerPage;
	private Font font;
	private String[] lines = new String[0];
	private int page;
	public int pageCount = 1;
	private byte style;
	/**
	 * White, 0xFFFFFF.
	 */
	private int color = 16777215;
	/**
	 * Negative means a drop shadow rather than an outline when style is not 0.
	 */
	private int outline = -1;
	private int align;

	public TextPanel(String[] paragraphs, int x, int y, int width, int lineHeight, int linesPerPage, Font font) {
		this.paragraphs = paragraphs;
		this.x = x;
		this.y = y;
		this.width = width;
		this.lineHeight = lineHeight;
		this.linesPerPage = linesPerPage;
		this.font = font;
	}

	/** A single text is laid out at once, so pageCount is known straight away. */
	public TextPanel(String text, int x, int y, int width, int lineHeight, int linesPerPage, Font font) {
		this(new String[] { text }, x, y, width, lineHeight, linesPerPage, font);
		layout();
	}

	/** Wraps every paragraph to the width and counts the pages. */
	public void layout() {
		Vector all = new Vector();
		for (int i = 0; i < paragraphs.length; i++) {
			String[] wrapped = ScreenUtil.wrapText(paragraphs[i], width, font, true);
			for (int k = 0; k < wrapped.length; k++) {
				all.addElement(wrapped[k]);
			}
		}
		lines = new String[all.size()];
		all.copyInto(lines);
		// Pages are rounded up: 23 lines at 10 per page give (23+9)/10 = 3. No lines still count
		// as one page.
		pageCount = Math.max(1, (lines.length + linesPerPage - 1) / linesPerPage);
	}

	/** Back to the first page. */
	public void reset() {
		page = 0;
	}

	/**
	 * style 0 draws plain text in color; any other style outlines it in outline, or gives it a
	 * black drop shadow when outline is negative. align 1 centres each line in the box.
	 */
	public void setStyle(byte style, int color, int outline, int align) {
		this.style = style;
		this.color = color;
		this.outline = outline;
		this.align = align;
	}

	public boolean isFinished() {
		// With a single page this is true from the start.
		return page >= pageCount - 1;
	}

	public void handleKey(int keyCode) {
		switch (keyCode) {
		case 1:
		case Canvas.KEY_NUM2:
			if (page > 0) {
				page--;
			}
			break;
		case 2:
		case Canvas.KEY_NUM8:
		case 5:
		case Canvas.KEY_NUM5:
			// Paging stops at the last page instead of wrapping, and isFinished then turns true.
			if (page < pageCount - 1) {
				page++;
			}
			break;
		default:
			break;
		}
	}

	public void draw(Graphics g) {
		g.setFont(font);
		int first = page * linesPerPage;
		for (int i = first; i < lines.length && i < first + linesPerPage; i++) {
			// Centering halves the spare width, so an odd spare pixel falls to the right.
			int lineX = align == 1 ? x + (width - font.stringWidth(lines[i])) / 2 : x;
			int lineY = y + (i - first) * lineHeight;
			if (style != 0) {
				// The shadow or outline is drawn first and the text in color on top. Shadow is one
				// copy at +1,+1; an outline adds the other three diagonals.
				g.setColor(outline < 0 ? 0 : outline);
				g.drawString(lines[i], lineX + 1, lineY + 1, 0);
				if (outline >= 0) {
					g.drawString(lines[i], lineX - 1, lineY - 1, 0);
					g.drawString(lines[i], lineX + 1, lineY - 1, 0);
					g.drawString(lines[i], lineX - 1, lineY + 1, 0);
				}
			}
			g.setColor(color);
			g.drawString(lines[i], lineX, lineY, 0);
		}
	}
}
