/*
 * Draws one cell of a grid-cut image by clipping to that cell and shifting the whole image so the
 * wanted cell lies under the clip. The caller's clip is saved first and put back after each draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of icon cells of one size, in rows and columns counted from 1.
 */
public final class Badge {
	private Image image;
	private int cellWidth;
	private int cellHeight;

	public Badge(String path, int cellWidth, int cellHeight) throws Exception {
		this.image = Image.createImage(path);
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
	}

	/** Draws the cell at row and col with its top-left corner at (x, y). */
	public void draw(Graphics g, int x, int y, int row, int col) {
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// clipRect intersects with the clip already set, so a cell that lies partly outside the
		// caller's clip is cut off too.
		g.clipRect(x, y, cellWidth, cellHeight);
		// Row 2, col 3 with 16x16 cells shifts the image by (-32, -16), so that cell's corner
		// lands on (x, y).
		g.drawImage(image, x - (col - 1) * cellWidth, y - (row - 1) * cellHeight, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
