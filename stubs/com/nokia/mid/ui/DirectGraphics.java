/*
 * Stand-in for the Nokia UI API's DirectGraphics (com.nokia.mid.ui), which no package registry
 * serves. Only the members that the game calls; DirectUtils supplies the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's DirectGraphics also declares ROTATE_90, ROTATE_270 and pixel and triangle methods, which
 * this stub lacks.
 */
public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;
	int FLIP_VERTICAL = 16384;
	int ROTATE_180 = 180;

	/**
	 * manipulation combines FLIP_HORIZONTAL, FLIP_VERTICAL and a counter-clockwise rotation of 90,
	 * 180 or 270 degrees.
	 */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);

	/** Fills the polygon with an ARGB colour whose alpha byte blends it with what lies below. */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
