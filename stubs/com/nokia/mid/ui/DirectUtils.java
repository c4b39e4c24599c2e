/*
 * Stand-in for the Nokia UI API's DirectUtils (com.nokia.mid.ui), which no package registry serves.
 * Its DirectGraphics works over a MIDP 2.0 Graphics: flips and rotations through drawRegion,
 * translucent fills through an ARGB image.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Nokia's DirectUtils also offers createImage methods, from encoded bytes or as a filled ARGB
 * image; this stub has none of them, and its DirectGraphics implements only drawImage and
 * fillPolygon.
 */
public final class DirectUtils {

	/** MIDP transforms by counter-clockwise quarter turns, without and with a mirror. */
	private static final int[][] TRANSFORMS = {
			{ Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 },
			{ Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90 } };

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {

			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
				boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
				// A vertical flip is a horizontal flip turned 180 degrees.
				int quarters = ((manipulation & 511) + (flipV ? 180 : 0)) / 90 % 4;
				int transform = TRANSFORMS[flipH != flipV ? 1 : 0][quarters];
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
				int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++) {
					minX = Math.min(minX, xPoints[xOffset + i]);
					maxX = Math.max(maxX, xPoints[xOffset + i]);
					minY = Math.min(minY, yPoints[yOffset + i]);
					maxY = Math.max(maxY, yPoints[yOffset + i]);
				}
				int w = maxX - minX, h = maxY - minY;
				if (w <= 0 || h <= 0) {
					return;
				}
				int[] pixels = new int[w * h];
				int[] crossings = new int[nPoints];
				// Even-odd scanlines through each pixel row's centre.
				for (int row = 0; row < h; row++) {
					double y = minY + row + 0.5;
					int count = 0;
					for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
						int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
						int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
						if ((y1 <= y) != (y2 <= y)) {
							crossings[count++] = (int) Math.round(x1 + (y - y1) * (x2 - x1) / (double) (y2 - y1)) - minX;
						}
					}
					java.util.Arrays.sort(crossings, 0, count);
					for (int k = 0; k + 1 < count; k += 2) {
						for (int col = crossings[k]; col < crossings[k + 1]; col++) {
							pixels[row * w + col] = argbColor;
						}
					}
				}
				g.drawImage(Image.createRGBImage(pixels, w, h, true), minX, minY, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
