/*
 * Holds, loads and draws a staggered isometric battle map in which odd rows sit half a tile to the
 * right and rows are tileHeight/2 apart. loadTileset reads the tile sheet, the per-tile tables and
 * the object images with their footprint masks. loadStageImages fills the images[] slots that
 * spawnSprite reads, and loadLevel uses the object tables from loadTileset, so both must run
 * before loadLevel. loadLevel picks one map from a multi-map file, marks cells blocked by object
 * footprints and terrain, and spawns units into the static spriteTable under their spawn index.
 * paint draws terrain and then, row by row, objects, overlays, markers, cursor and units, while
 * update either advances a scroll or ticks every unit.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cell (column, row) lives at index row*mapColumns+column in tileMap, objects, unitIds and
 * blocked; on screen it sits at column*tileWidth (plus tileWidth/2 on odd rows) and
 * row*(tileHeight/2) from the map origin.
 */
public final class TileMap {

	/**
	 * Static, so it outlives any one map; keys are spawn indices as strings (id + ""), values are
	 * BattleUnit, and rebuildSpriteIndex empties it at each level load.
	 */
	public static Hashtable spriteTable = new Hashtable();
	public byte tileHeight, tileWidth;
	/**地形数据*/
	public byte[] tileMap;
	/**
	 * tileType gives the per-tile-id type that tileAt returns (type 1 makes nextCell hop via
	 * findFreeCell); frameIndex gives the sheet frame drawn for each tile id.
	 */
	private byte[] tileType, frameIndex;
	public byte mapRows, mapColumns;
	public byte tileCount;
	/**
	 * Per tile-id flag, set where the tileset stores 1; loadLevel copies it straight into blocked,
	 * so a true entry marks cells of that tile as blocked.
	 */
	private boolean[] walkable;
	/**
	 * Per cell, true when units may not enter; built by loadLevel from object footprints, empty
	 * cells and walkable.
	 */
	public boolean[] blocked;
	/**
	 * Per cell: objects holds an object id or -128, and unitIds a spriteTable key or -128.
	 */
	public byte[] unitIds, objects;
	/**
	 * Per object id, the pixel lift applied to overlays, markers and units drawn on a cell holding
	 * that object.
	 */
	public byte[] objectBaseY;
	private byte tileColumns, tileRows;
	/** 标记绘制区域 */
	public int scrollX = 0, scrollY = 0;
	public int viewWidth, viewHeight;
	/**
	 * Cycles 0..3 in update and selects the frame of the light drawn on object 2.
	 */
	public byte animTick;
	/**
	 * update moves scrollX/scrollY by these each call while scrolling, until they reach
	 * targetX/targetY.
	 */
	private byte velocityX, velocityY;
	private int targetX, targetY;
	/**
	 * Indexed [column][row]; a nonzero entry is the frame passed to game.trapIcon for that cell.
	 */
	public byte[][] markers;
	/**
	 * The selector unit is drawn only on the cell (selectorCol, selectorRow), shifted by
	 * selectorOffsetX/Y.
	 */
	public byte selectorCol, selectorRow;
	public BattleUnit selector;
	public byte selectorOffsetX, selectorOffsetY;
	public Vector playerUnits;
	public Vector enemyUnits;
	/**
	 * Units from the previous level keyed by kind string, consulted by spawnSprite to carry stats
	 * over.
	 */
	private Hashtable persistentSprites;
	/**
	 * Per object id: preSteps down-right and postSteps down-left steps lead from the object's
	 * anchor cell to its footprint origin, and footprintW/H give the mask size.
	 */
	private byte[] postSteps, preSteps, footprintW, footprintH;
	/**
	 * Per object id, subtracted from the cell position so the object image lines up with its cell.
	 */
	private byte[] objectOffsetX, objectOffsetY;
	private Image tileSheet;
	public Image[] objectImages;
	public Image mapImage;
	/**
	 * Used only when splitTiles is set; otherwise tileSheet is drawn through a clip.
	 */
	private Image[] tileFrames;
	public byte[][] overlayFlags;
	public Image[] images;
	/**
	 * splitTiles cuts the sheet into one image per frame at load; preRendered draws the whole
	 * terrain once into mapImage and paint blits it.
	 */
	public static boolean splitTiles, preRendered;
	public boolean scrolling, skipTiles;
	/**
	 * skipEdges, showOverlay and showPlayer last one frame: paint clears them after drawing, so
	 * callers set them before each paint that needs them.
	 */
	public boolean skipEdges;
	public boolean showOverlay, showPlayer;
	private byte[][] footprints;
	GameCanvas game;

	public TileMap(GameCanvas game) throws Exception {
		this.game = game;
		// Twelve slots indexed by the slot numbers spawnSprite uses; release and loadStageImages
		// clear only slots 1 to 10.
		images = new Image[12];
	}

	/**
	 * Wraps a Sprite in a BattleUnit for this map, applies the starting level and trap flag, and
	 * places it on the given cell before snapToTile.
	 */
	private BattleUnit createSprite(Sprite sprite, byte id, byte kind,
			int level, boolean enableTraps, int tileX, int tileY) {
		BattleUnit obj = new BattleUnit(this, id, kind);
		obj.sprite = sprite;
		obj.initLevel((byte) level, enableTraps);
		obj.tileX = tileX;
		obj.tileY = tileY;
		obj.snapToTile();
		return obj;
	}

	/**
	 * 保留需跨地图保存的单位，然后清空精灵表
	 */
	private void rebuildSpriteIndex() {
		// A fresh table each call, so only units of the level just left carry over; keyed by kind,
		// so of two units sharing a kind only the last one enumerated is kept.
		persistentSprites = new Hashtable();
		for (Enumeration e2 = spriteTable.keys(); e2.hasMoreElements();) {
			Object key2 = e2.nextElement();
			final BattleUnit ba = (BattleUnit) spriteTable.get(key2);
			if (ba.kind == -2
					|| ba.kind == -6
					|| ba.kind == -7
					|| ba.kind == -14
					|| ba.kind == -5) {
				persistentSprites.put(ba.kind + "", ba);
			}
		}
		// Cleared only after the wanted units are copied out, since they are read from this table.
		spriteTable.clear();
	}

	/**
	 * Drops map arrays and stage images so a new level can load; slots 0 and 11 of images survive.
	 */
	public final void release() {
		// 释放加载的图片
		for (int ii = 1; ii < images.length - 1; ii++)
			images[ii] = null;
		mapImage = null;
		objects = null;
		blocked = null;
		tileMap = null;
		walkable = null;
		frameIndex = null;
		objectImages = null;
		tileFrames = null;
		footprints = null;
		objectOffsetX = null;
		objectOffsetY = null;
		postSteps = null;
		footprintW = footprintH = null;
		preSteps = null;
		objectBaseY = null;
		markers = null;
		overlayFlags = null;
		for (Enumeration e = spriteTable.keys(); e.hasMoreElements();) {
			final Object obj = e.nextElement();
			final BattleUnit unit = (BattleUnit) spriteTable.get(obj);
			// Only the sprite data is released; the units stay in spriteTable, so
			// rebuildSpriteIndex can still carry them to the next level.
			unit.sprite.release();
		}

	}

	/**
	 * Draws in two passes over a visible cell range: terrain first, then a wider pass for objects
	 * and everything standing on cells, row by row so lower rows overlap higher ones.
	 */
	public final void paint(Graphics g, DirectGraphics dg) {
		
		// Clears the full 352x416 screen, the size every clip and view in this class uses.
		g.setColor(0);
		g.fillRect(0, 0, 352, 416);
		
		try {
			int startCol, endCol, startRow, endRow;
			int startX, startY;
			int cellX;
			// endCol and endRow are counts of columns and rows to visit, not end indices; e.g.
			// viewWidth 352 and tileWidth 32 give 11+2 = 13 columns, with the +2 covering
			// part-tiles at both edges.
			endCol = viewWidth / tileWidth + 2;
			endRow = viewHeight / (tileHeight / 2) + 2;
			// First column that can reach the screen; e.g. scrollX -200 with tileWidth 32 gives
			// column 6.
			if (scrollX < 0)
				startCol = Math.abs(scrollX) / tileWidth;
			else
				startCol = 0;
			if (scrollY < 0) {
				startRow = Math.abs(scrollY) / (tileHeight / 2);
			} else
				startRow = 0;
			// evenX is the parity of the first row, which decides whether its tiles carry the
			// half-tile shift.
			boolean evenX = startRow % 2 == 0, breakX = false;
			startX = startCol * tileWidth + scrollX;
			startY = startRow * (tileHeight / 2) + scrollY;
			// If the first row starts less than half a tile above the top, an earlier row is added
			// so its lower half is drawn; e.g. scrollY -40, tileHeight 32: startRow 2, startY -8 >
			// -16, so startRow becomes 1 and startY -24.
			if (startY > -(tileHeight / 2)) {
				startRow--;
				endRow++;
				startY = startRow * (tileHeight / 2) + scrollY;
			}
			// Adds a column on the left when the first tile still leaves a gap; breakX then lets
			// even rows skip that extra column, since only shifted odd rows need it.
			if ((evenX && startX > -(tileWidth / 2))
					|| (!evenX && startX + tileWidth / 2 > 0)) {
				startCol--;
				startX = startCol * tileWidth + scrollX;
				breakX = true;
			}
			// 绘制地形
			g.setClip(0, 0, 352, 416);
			int yy = startY;
			if (!skipTiles) {
				if (!preRendered) {
					for (int i = startRow; i < startRow + endRow; i++) {
						// Odd rows start half a tile further right, giving the staggered layout.
						int xx = i % 2 == 0 ? startX : startX + tileWidth / 2;
						for (int j = startCol; j < startCol + endCol; j++) {
							if (i >= 0 && j >= 0 && i < mapRows
									&& j < mapColumns && xx < 352
									&& xx > -tileWidth) {
								// Skips the extra leading column on even rows added by breakX.
								if (breakX && i % 2 == 0 && j == startCol) {
									xx += tileWidth;
									continue;
								} else if (skipEdges
										&& (i <= startRow + 1 || i >= startRow
												+ (endRow - 2))) {
									xx += tileWidth;
									continue;
								}
								try {
									// Negative tile ids mark empty cells and are not drawn.
									if ((cellX = tileMap[i * mapColumns + j]) >= 0)
										drawTileFrame(g, xx, yy, cellX);
								} catch (Exception e) {
									e.printStackTrace();
								}
								xx += tileWidth;
							} else
								xx += tileWidth;
						}
						yy += (tileHeight / 2);
					}
				} else
					g.drawImage(mapImage, scrollX, scrollY, 0);

			}
			// Widens the range for the object pass so objects anchored off-screen still draw; the
			// fixed 64 and 8 pixel shifts equal two columns and one row when tileWidth is 32 and
			// tileHeight is 16.
			startCol -= 2;
			endCol += 2;
			endRow += 2;
			startRow -= 1;
			startX -= 64;
			startY -= 8;
			yy = startY;
			int flg = 0;
			// Unlike the terrain pass, there is no on-screen test on xx here, so objects whose
			// images reach the screen from outside still draw.
			for (int i = startRow; i < startRow + endRow; i++) {
				int xx = i % 2 == 0 ? startX : startX + tileWidth / 2;
				for (int j = startCol; j < startCol + endCol; j++) {
					if (i >= 0 && j >= 0 && i < mapRows && j < mapColumns) {
						cellX = objects[i * mapColumns + j];
						// In the two extra left columns only objects with footprints wider or
						// taller than one cell are drawn, since smaller ones cannot reach the
						// screen from there.
						if (!skipTiles && cellX >= 0
								&& (j >= startCol + 2 || (footprintW[cellX] > 1)
										|| footprintH[cellX] > 1))
							drawObject(g, xx, yy, cellX);
						// baseY lifts units and the selector standing on an object so they sit on
						// its top.
						byte baseY = cellX >= 0 ? objectBaseY[cellX] : 0;
						if (xx >= -32) {

							// overlayFlags and markers are indexed [column][row], unlike tileMap,
							// objects and unitIds, which are row-major at row*mapColumns+column.
							if (showOverlay && overlayFlags[j][i] != 0)
								g
										.drawImage(
												game.rectImage,
												xx,
												cellX >= 0 ? yy - objectBaseY[cellX]
														: yy, 0);
							// flg is reused: here a marker frame, below a unit key.
							if ((flg = markers[j][i]) != 0)
								game.trapIcon.draw(g, xx + 5, yy + 2
										- ((cellX >= 0) ? objectBaseY[cellX] : 0), 1,
										(byte) flg);
							if (showPlayer && j == game.cursorX
									&& i == game.cursorY) {
								game.drawCursor(g);
							}
							if (selector != null && selectorCol == j
									&& selectorRow == i)
								selector.draw(g, selectorOffsetX,
										selectorOffsetY, baseY);
							// unitIds holds a spriteTable key (spawn index) for the unit on the
							// cell, or -128 for none.
							if ((flg = unitIds[i * mapColumns + j]) != -128)
								drawSprite(g, (byte) flg, baseY);
						}
						xx += tileWidth;
					} else
						xx += tileWidth;
				}
				yy += (tileHeight / 2);
			}
			// Labels are drawn after every unit so they stay on top.
			BattleUnit.drawLabels(g);
			showOverlay = false;
			showPlayer = false;
			skipEdges = false;
			g.setClip(0, 0, 352, 416);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Resets the view to full screen, so a narrower setView lasts for one paint only.
		setView(0, 0, 352, 416);
		g.translate(0, 0);
	}

	/**
	 * Object images are placed relative to the cell with the per-object offsets.
	 */
	private void drawObject(Graphics g, int xx, int yy, int object) {
		g.drawImage(this.objectImages[object], xx - objectOffsetX[object], yy
				- objectOffsetY[object], 0);
		// In stages up to 2, object id 2 also gets an animated light driven by animTick.
		if (game.stage <= 2 && object == 2) {
			game.lightSprite.drawAt(g, xx + 16, yy + 8, animTick);
		}
	}

	/**
	 * Maps a tile id to its frame via frameIndex; ids at or above tileCount draw nothing.
	 */
	private void drawTileFrame(Graphics g, int xx, int yy, int tile) {
		if (tile >= tileCount)
			return;
		final byte offset = frameIndex[tile];
		try {
			if (splitTiles) {
				if (offset < tileCount)
					g.drawImage(tileFrames[offset], xx, yy, 0);
			} else {
				// Sheet mode clips to the tile rectangle and shifts the whole sheet so the wanted
				// frame lands at xx,yy; e.g. tileColumns 4 and frame 6 give row 1, column 2, so
				// the sheet is drawn at (xx-2*tileWidth, yy-tileHeight).
				int row = offset / tileColumns;
				int col = offset % tileColumns;
				g.setClip(xx, yy, tileWidth, tileHeight);
				g.drawImage(tileSheet, xx + -col * tileWidth, yy + -row
						* tileHeight, 0);
				g.setClip(0, 0, 352, 416);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * kind here is the spawn index key from unitIds, not a unit kind.
	 */
	private void drawSprite(Graphics g, byte kind, byte baseY) {
		BattleUnit unit;
		unit = (BattleUnit) spriteTable.get(kind + "");
		if (unit != null)
			unit.draw(g, 0, 0, baseY);
	}

	/**
	 * i is the column and j the row; posX/posY are the cell's centre in map pixels, and the view
	 * puts it at viewWidth/2 across and a fixed 208 pixels down.
	 */
	public final void centerOn(byte i, byte j, boolean set) {
		int posX = i * tileWidth + tileWidth / 2;
		if (j % 2 != 0)
			posX += tileWidth / 2;
		if (set) {
			scrollX = -posX + viewWidth / 2;
		}
		int posY = j * (tileHeight / 2) + tileHeight / 2;
		if (set) {
			scrollY = -posY + 52 * 4;
		}
		// Example: column 3, row 5, tileWidth 32, tileHeight 32, viewWidth 352: posX = 96+16+16 =
		// 128, targetX = 48; posY = 80+16 = 96, targetY = 112. The next two lines jump straight
		// there whatever set is.
		targetX = -posX + viewWidth / 2;
		targetY = -posY + 52 * 4;
		scrollX = targetX;
		scrollY = targetY;
	}

	/**
	 * 当前方向和精灵移动方向的相对方向
	 * 
	 * @param spriteDir
	 * @param dir
	 * @return
	 */
	public static byte relativeDirection(byte spriteDir, byte dir) {
		// Returns 0 when facing the same way, 2 when facing opposite, and 1 for either side
		// direction.
		if (spriteDir == dir)
			return 0;
		else if (spriteDir == oppositeDirection(dir))
			return 2;
		return 1;
	}
	/**
	 * 获得指定格子地形值
	 * @param x
	 * @param y
	 * @return 
	 */
	private byte tileAt(int x, int y) {
		// Only the upper end of the offset is checked; past it, or for tile ids outside
		// 0..tileCount-1, the result is type 0.
		int offset = y * mapColumns + x;
		if(offset >= tileMap.length)
			return 0;
		byte tileType = tileMap[y * mapColumns + x];
		if (tileType >= tileCount || tileType < 0)
			return 0;
		else
			return this.tileType[tileType];
	}

	/**
	 * 返回单位种类的显示名称
	 * 
	 * @param kind
	 * @return
	 */
	public static String nameOf(int kind) {
		// Unknown kinds, including positive ones, get the placeholder "***".
		String name = "***";
		switch (kind) {
		case -2:
			name = "Canjian";
			break;
		case -9:
			name = "Wuji";
			break;
		case -22:
			name = "Huanmie";
			break;
		case -8:
			name = "Skeleton King";
			break;
		case -16:
		case -15:
		case -13:
		case -11:
		case -10:
			name = "Skeleton";
			break;
		case -21:
		case -20:
			name = "Scarecrow";
			break;
		case -23:
		case -18:
		case -17:
		case -12:
			name = "Yaksha";
			break;
		case -5:
			name = "Guangming";
			break;
		case -6:
			name = "Nukui";
			break;
		case -7:
			name = "Nulei";
			break;
		case -14:
			name = "Qingyi";
			break;

		case -3:
			name = "Feixue";
			break;
		case -19:
			name = "Xiuluo";
			break;
		}
		return name;
	}
	/**
	 * 返回沿某方向移动一步后的坐标
	 * 约定 0 左上；1 右下；2 左下；3 右上
	 * @param x : 初始x坐标
	 * @param y ： 初始y坐标
	 * @param dir ：方向
	 * @return
	 */
	private static byte[] stepCell(int x, int y, byte dir) {
		// No bounds check; e.g. dir 0 from (3,4) on an even row gives (2,3), from (3,5) on an odd
		// row gives (3,4). An unknown dir returns (0,0).
		byte[] data = new byte[2];
		switch (dir) {
		case 0:
			data[0] = (byte) ((y % 2 == 0) ? x - 1 : x);
			data[1] = (byte) (y - 1);
			break;
		case 1:
			data[0] = (byte) ((y % 2 == 0) ? x : x + 1);
			data[1] = (byte) (y + 1);
			/*坐标递增*/
			break;
		case 2:
			data[0] = (byte) ((y % 2 == 0) ? x - 1 : x);
			data[1] = (byte) (y + 1);
			/*坐标递增*/
			break;
		case 3:
			data[0] = (byte) ((y % 2 == 0) ? x : x + 1);
			data[1] = (byte) (y - 1);
			break;
		default:
			break;
		}
		return data;
	}

	/**
	 * Bounds-checked neighbour step returning column, row and a step count (0 for a direct
	 * neighbour); null means the step leaves the map or no free cell follows.
	 */
	public final byte[] nextCell(final int currX, final int currY,
			final byte dir, boolean checkMobile) {
		byte[] p = new byte[3];
		p[2] = 0;
		boolean even = (currY % 2 == 0);
		switch (dir) {
		case 0: {
			// On even rows the up-left and down-left neighbours are one column left, so column 0
			// fails; on odd rows they keep the column, and only the row bound applies.
			if ((even ? (currX - 1 < 0 || currY - 1 < 0) : (currY - 1 < 0)))
				return null;
			p[0] = (byte) (even ? (currX - 1) : currX);
			p[1] = (byte) (currY - 1);
			break;
		}
		case 1: {
			if ((even ? (currY + 1 >= mapRows)
					: (currX + 1 >= mapColumns || currY + 1 >= mapRows)))
				return null;
			p[0] = (byte) (even ? currX : currX + 1);
			p[1] = (byte) (currY + 1);
			break;
		}
		case 2: {
			if (even ? (currX - 1 < 0 || currY + 1 >= mapRows)
					: (currY + 1 >= mapRows))
				return null;
			p[0] = (byte) (even ? (currX - 1) : currX);
			p[1] = (byte) (currY + 1);
			break;
		}
		case 3: {
			if (even ? (currY - 1 < 0)
					: (currX + 1 >= mapColumns || currY - 1 < 0))
				return null;
			p[0] = (byte) (even ? currX : currX + 1);
			p[1] = (byte) (currY - 1);
			break;
		}
		default: {
			break;
		}
		}
		// A type-1 tile is not stood on; the step continues past it through findFreeCell.
		if (tileAt(p[0], p[1]) == 1)
			return findFreeCell(p[0], p[1], dir, checkMobile);
		return p;
	}

	/**
	 * Moves two rows at a time in the same column, which on this layout continues straight up or
	 * down, and returns the first cell with tile type 0 that isBlocked allows; the third byte
	 * counts the hops.
	 */
	private byte[] findFreeCell(final int currX, int currY, final byte dir,
			boolean checkMobile) {
		byte step = 0;
		switch (dir) {
		case 1:
		case 2:
			// With checkMobile true the loop body runs once, so only the very next cell is tried;
			// otherwise it searches to the edge. E.g. from (4,6) with dir 1 it tests (4,8) with
			// step 1, then (4,10) with step 2.
			do {
				currY += 2;
				step++;
				if (currY >= mapRows - 1)
					return null;
				if (tileAt(currX, currY) == 0 && !isBlocked(currX, currY, false, true)) {
					return new byte[] { (byte) currX, (byte) currY, step };
				}
			} while (!checkMobile);
			break;
		case 0:
		case 3:
			do {
				currY -= 2;
				/*坐标递增*/
				step++;
				if (currY <= 0)
					return null;
				if (tileAt(currX, currY) == 0 && !isBlocked(currX, currY, false, true)) {
					return new byte[] { (byte) currX, (byte) currY, step };
				}
			} while (!checkMobile);
			break;
		default:
			return null;
		}
		return null;
	}

	/**
	 * Returns the first match in Hashtable enumeration order, which is unspecified, so with
	 * several units of one kind any of them may come back.
	 */
	public final BattleUnit findSprite(byte kind) {
		BattleUnit unit;
		for (Enumeration e = spriteTable.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			unit = (BattleUnit) spriteTable.get(key);
			if (unit.kind == kind)
				return unit;
		}
		return null;
	}

	/**
	 * 根据方向获得对面方向
	 * 
	 * @param direction
	 * @return
	 */
	public static byte oppositeDirection(byte direction) {
		// Pairs up-left with down-right and down-left with up-right; unknown values give 0.
		switch (direction) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		default:
			return 0;
		}
	}

	/**
	 * 
	 * @param fromX
	 * @param fromY
	 * @param toX
	 * @param toY
	 * @return
	 */
	public static byte turnDirection(byte fromX, byte fromY, byte toX,
			byte toY) {
		// Returns a downward direction (1 or 2) when toY is greater than fromY, otherwise an
		// upward one (3 or 0). Comparing toX with fromX, together with toY's parity, picks which.
		byte mode = 0;
		if (toY > fromY) {
			if (Math.abs(toY - fromY) > 1) {
				mode = (toY % 2 == 0 ? (toX > fromX ? (byte) 1 : (byte) 2)
						: (toX == fromX ? (byte) 1 : (byte) 2));
				return mode;
			}

			/*坐标递增*/
			mode = (toY % 2 == 0 ? (toX > fromX ? (byte) 1 : (byte) 2)
					: (toX == fromX ? (byte) 1 : (byte) 2));
			return mode;
		} else {
			// For targets more than one row up, odd target rows also pick 3 when toX equals fromX.
			// E.g. from (3,5) to (3,4): toY even, toX not greater, so 0, matching stepCell's
			// up-left from an odd row.
			if (Math.abs(fromY - toY) > 1) {
				mode = (toY % 2 == 0 ? (toX > fromX ? (byte) 3 : (byte) 0)
						: (toX >= fromX ? (byte) 3 : (byte) 0));
				return mode;
			} else
				/*坐标递减*/
				mode = (toY % 2 == 0 ? (toX > fromX ? (byte) 3 : (byte) 0)
						: (toX == fromX ? (byte) 3 : (byte) 0));

		}
		return mode;
	}

	/**
	 * kind is the spawn code read from the map file and id the spawn index used as the spriteTable
	 * key; codes 0 to 3 and 11 build player-side pets, the others enemies. The chosen images[]
	 * slots must have been loaded for this stage.
	 */
	private void spawnSprite(byte id, int kind, int tileX, int tileY,
			boolean restore) throws Exception {
		BattleUnit enemy = null, pet = null;
		BattleUnit oldPet = null;
		switch (kind) {
		case 0:
			pet = createSprite(new Sprite("/res/w1.dat", images[11]), id,
					(byte) -7, 1, false, tileX, tileY);
			break;
		case 1:
			pet = createSprite(new Sprite("/res/w1.dat", images[2]), id,
					(byte) -6, 2, false, tileX, tileY);
			break;
		case 2:
			// The previous level's unit of the same kind, if any, supplies stats copied after the
			// switch.
			if (persistentSprites.get("-5") != null) {
				oldPet = (BattleUnit) persistentSprites.get("-5");
			}
			pet = createSprite(new Sprite("/res/gj.dat", images[1]), id,
					(byte) -5, 3, false, tileX, tileY);
			pet.hidden = true;
			if (restore)
				pet.load();
			else {
				pet.trapId = 1;
				pet.skill = 0;
				pet.mp = 20;
			}
			break;
		case 3:
			if (persistentSprites.get("-2") != null) {
				oldPet = (BattleUnit) persistentSprites.get("-2");
			}
			pet = createSprite(new Sprite("/res/yg.dat", images[0]), id,
					(byte) -2, 1, false, tileX, tileY);
			if (restore)
				pet.load();
			else {
				pet.setLevel((byte) 1);
				pet.trapId = 1;
			}
			// Code 3 also becomes the player's controlled unit.
			game.playerActor = pet;
			break;
		case 4:
			enemy = createSprite(new Sprite("/res/kl.dat", images[5]), id,
					(byte) -8, 4, true, tileX, tileY);
			enemy.setLevel((byte) 4);
			break;
		case 5:
			enemy = createSprite(new Sprite("/res/kl.dat", images[3]), id,
					(byte) -11, 3, true, tileX, tileY);
			break;
		case 6:
			enemy = createSprite(new Sprite("/res/hm.dat", images[6]), id,
					(byte) -22, 5, true, tileX, tileY);
			break;
		case 7:
			enemy = createSprite(new Sprite("/res/enemy1.dat", images[5]), id,
					(byte) -12, 2, true, tileX, tileY);
			break;
		case 8:
			enemy = createSprite(new Sprite("/res/wj.dat", images[2]), id,
					(byte) -9, 2, true, tileX, tileY);
			break;
		case 9:
			enemy = createSprite(new Sprite("/res/kl.dat", images[3]), id,
					(byte) -10, 3, true, tileX, tileY);
			break;
		case 10:
			enemy = createSprite(new Sprite("/res/kl.dat", images[3]), id,
					(byte) -13, 2, true, tileX, tileY);
			break;
		case 11: {
			if (persistentSprites.get("-14") != null) {
				oldPet = (BattleUnit) persistentSprites.get("-14");
			}
			pet = createSprite(new Sprite("/res/hr.dat", images[4]), id,
					(byte) -14, 1, false, tileX, tileY);
			pet.hidden = true;
			if (restore)
				pet.load();
			else {
				pet.trapId = 3;
				pet.skill = 1;
				pet.setLevel((byte) 1);
				pet.mp = 20;
			}
			break;
		}
		case 12:
			enemy = createSprite(new Sprite("/res/kl.dat", images[3]), id,
					(byte) -15, 2, true, tileX, tileY);
			break;
		case 13:
			enemy = createSprite(new Sprite("/res/kl.dat", images[3]), id,
					(byte) -16, 2, true, tileX, tileY);
			break;
		case 14:
			enemy = createSprite(new Sprite("/res/enemy1.dat", images[5]), id,
					(byte) -17, 0, true, tileX, tileY);
			break;
		case 15:
			enemy = createSprite(new Sprite("/res/enemy1.dat", images[5]), id,
					(byte) -18, 0, true, tileX, tileY);
			break;
		case 16:
			enemy = createSprite(new Sprite("/res/boss.dat", images[9]), id,
					(byte) -19, 7, true, tileX, tileY);
			break;
		case 17:
			enemy = createSprite(new Sprite("/res/dcren.dat",
					game.dcrenImage), id, (byte) -20,
					0, true, tileX, tileY);
			// Sleeping enemies are not added to enemyUnits below.
			enemy.sleeping = true;
			break;
		case 18:
			enemy = createSprite(new Sprite("/res/dcren.dat",
					game.dcrenImage), id, (byte) -21, 0,
					true, tileX, tileY);
			enemy.sleeping = true;
			break;
		case 19:
			enemy = createSprite(new Sprite("/res/enemy1.dat", images[5]), id,
					(byte) -23, 0, true, tileX, tileY);
			break;

		}
		// Stage filters mark some enemies removed, but they stay in spriteTable. Sleeping enemies
		// are kept out of enemyUnits.
		if (enemy != null) {
			spriteTable.put(id + "", enemy);
			switch (game.stage) {
			case 2:
			case 3:
				enemy.removed = true;
				break;
			case 5:
				if (enemy.kind == -11
						|| enemy.kind == -17
						|| enemy.kind == -23)
					enemy.removed = true;
				break;
			case 7:
				if (enemy.kind == -10
						|| enemy.kind == -13
						|| enemy.kind == -15
						|| enemy.kind == -16)
					enemy.removed = true;
				break;
			}
			if (!enemy.sleeping)
				enemyUnits.addElement(enemy);
		}
		if (pet != null) {
			// Level, exp, mp, trapId and skill carry over only on a fresh load after stage 0. With
			// restore, load() sets them instead.
			if (oldPet != null && !restore && game.stage > 0) {
				pet.level = oldPet.level;
				pet.setLevel(pet.level);
				pet.exp = oldPet.exp;
				pet.mp = oldPet.mp;
				pet.trapId = oldPet.trapId;
				pet.skill = oldPet.skill;

			}
			// Pets share spriteTable with enemies under the spawn index, and go into playerUnits
			// rather than enemyUnits.
			spriteTable.put(id + "", pet);
			playerUnits.addElement(pet);
		}
	}

	/**
	 * x and y must be on the map, because the offset is not checked. With mobile false, the
	 * precomputed blocked array decides first. Otherwise a cell is passable only if its tile is in
	 * range or it holds an object. With units set, an occupied unitIds cell also counts as
	 * blocked.
	 */
	public final boolean isBlocked(int x, int y, boolean units,
			boolean mobile) {
		byte data = 0;
		int offset = y * mapColumns + x;
		if (mobile) {
			if (tileMap[offset] < 0 && tileMap[offset] >= tileCount
					&& objects[offset] == -128) {
				return true;
			}
		} else if (this.blocked[offset]){
			return true;
		}
		// Example: tile 5 with tileCount 16 and no unit passes; tile -1 with no object returns
		// true.
		if (((data = tileMap[offset]) >= 0 && data < tileCount)
				|| objects[offset] != -128) {
			if (units && unitIds[offset] != -128)
				return true;
			return false;
		}
		return true;
	}

	/**
	 * Tests the neighbour in dir via nextCell with checkMobile true, so across a type-1 tile it
	 * tests the cell one two-row hop away; leaving the map or finding no free cell counts as
	 * blocked.
	 */
	public final boolean isCellBlocked(int x, int y, byte dir, boolean occupied) {
		byte[] offset = nextCell(x, y, dir, true);
		if (offset == null) {
			return true;
		}
		if (blocked[offset[1] * mapColumns + offset[0]])
			return true;
		if (occupied && unitIds[offset[1] * mapColumns + offset[0]] != -128)
			return true;
		return false;

	}

	/**
	 * Width adds half a tile for the odd-row shift and height adds two half-rows so the last row's
	 * full tile fits; e.g. 20 columns of 32 pixels give 656, 30 rows with tileHeight 32 give 512.
	 */
	private void renderMap() throws Exception {
		mapImage = Image.createImage(mapColumns * tileWidth + tileWidth / 2,
				(mapRows + 2) * (tileHeight / 2));
		byte tile;
		Graphics g = mapImage.getGraphics();
		int xx, yy;
		xx = yy = 0;
		g.setColor(0);
		g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());

		xx = yy = 0;
		for (int i = 0; i < this.mapRows; i++) {
			xx = (i % 2 == 0 ? 0 : tileWidth / 2);
			for (int j = 0; j < this.mapColumns; j++) {
				if ((tile = tileMap[i * mapColumns + j]) >= 0) {
					drawTileFrame(g, xx, yy, tile);
				}
				xx += tileWidth;
			}
			yy += (tileHeight / 2);
		}
	}

	/**
	 * Record layout, in read order: int length, image bytes, postSteps, preSteps, offset X, offset
	 * Y, footprint width, height, base Y, then width*height mask bytes where 1 marks a blocked
	 * cell.
	 */
	private void loadObject(DataInputStream dis, int N) throws Exception {
		// 读取并创建物件图片
		int dataSize = dis.readInt();
		byte[] data = readBytes(dis, dataSize);
		objectImages[N] = Image.createImage(data, 0, data.length);
		postSteps[N] = dis.readByte();
		preSteps[N] = dis.readByte();
		objectOffsetX[N] = dis.readByte();
		objectOffsetY[N] = dis.readByte();
		footprintW[N] = dis.readByte();
		footprintH[N] = dis.readByte();
		objectBaseY[N] = dis.readByte();
		footprints[N] = new byte[footprintW[N] * footprintH[N]];
		footprints[N] = readBytes(dis, footprints[N].length);
	}

	/**
	 * 从输入流中读入指定byte数组
	 * 
	 * @param dis
	 *            DataInputStream
	 * @param length
	 *            要读取的长度
	 * @return 读取的byte数组
	 * @throws Exception
	 */
	public static final byte[] readBytes(DataInputStream dis, int length)
			throws Exception {
		// readFully fills all length bytes or throws, so callers never see a partial array.
		byte[] newBytes = new byte[length];
		dis.readFully(newBytes, 0, length);
		return newBytes;
	}

	/**
	 * The file starts with a map count; each map holds column and row bytes, column*row tile
	 * bytes, an obstacle section and a unit section, each section an int count followed by ids,
	 * columns and rows arrays of that length.
	 */
	public final void loadLevel(String mapPath, int variant, boolean restore) {
		try {
			// 打开地图文件
			DataInputStream dis = new DataInputStream(this.getClass()
					.getResourceAsStream(mapPath));
			// 读取地图总数
			byte maps = dis.readByte();
			for (int n = 0; n < maps; n++) {
				// 读取地图大小
				mapColumns = dis.readByte();
				mapRows = dis.readByte();
				// Only the map whose index equals variant is read in full, and the loop stops after
				// it. A variant at or past the map count replaces no map data.
				if (n == variant) {
					// markers and overlayFlags are column-major, unlike the row-major cell arrays
					// below.
					markers = new byte[mapColumns][];
					for (int i = 0; i < mapColumns; i++) {
						markers[i] = new byte[mapRows];
					}
					overlayFlags = new byte[mapColumns][];
					for (int i = 0; i < mapColumns; i++) {
						overlayFlags[i] = new byte[mapRows];
					}
					// 读取地形格子数据
					tileMap = new byte[mapColumns * mapRows];
					tileMap = readBytes(dis, tileMap.length);
					// 初始化物品数据
					objects = new byte[mapColumns * mapRows];
					for (int m = 0; m < this.objects.length; m++)
						this.objects[m] = -128;
					// 读取障碍数据
					int dataCount = dis.readInt();
					blocked = new boolean[mapColumns * mapRows];
					if (dataCount > 0) {
						byte[] objects;
						byte[] objectCols;
						byte[] objectRows;
						byte objX, objY;
						objX = objY = 0;
						objects = readBytes(dis, dataCount);
						objectCols = readBytes(dis, dataCount);
						objectRows = readBytes(dis, dataCount);
						for (int m = 0; m < dataCount; m++) {
							// The object id is stored at its anchor cell only; its footprint goes
							// into blocked.
							this.objects[objectRows[m] * mapColumns
									+ objectCols[m]] = objects[m];
							objY = objectRows[m];
							objX = objectCols[m];
							byte[] data;
							// Walks from the anchor to the footprint origin; e.g. anchor (5,4),
							// preSteps 1 gives (5,5), then postSteps 1 from odd row 5 gives (5,6).
							for (int i = 0; i < preSteps[objects[m]]; i++)
								if ((data = stepCell(objX, objY, (byte) 1)) != null) {
									objX = data[0];
									objY = data[1];
								}
							for (int i = 0; i < postSteps[objects[m]]; i++) {
								objX = (data = stepCell(objX, objY, (byte) 2))[0];
								objY = data[1];
							}
							// 添加占位
							byte w = footprintW[objects[m]];
							byte h = footprintH[objects[m]];
							int iX, iY, baseX;
							baseX = iX = objX;
							// Each mask row i starts at row objY-i; each mask column steps
							// up-right. E.g. origin (5,6), width 2: cells (5,6) then (5,5). Mask
							// cells off the map are ignored.
							for (int i = 0; i < h; i++) {
								iY = objY - i;
								iX = baseX;
								for (int j = 0; j < w; j++) {
									if (footprints[objects[m]][i * w + j] == 1) {
										if (iX >= 0 && iX < mapColumns
												&& iY >= 0 && iY < mapRows)
											blocked[iY * mapColumns + iX] = true;
									}
									if (iY % 2 != 0)
										iX++;
									iY -= 1;
								}
								// The next mask row starts up-left of this one, which moves the
								// column left only from even rows.
								if ((objY - i) % 2 == 0)
									baseX--;
							}
						}
					}
					// This must run before spawnSprite. It saves the units of kinds -2, -5, -6, -7
					// and -14 for carry-over and empties spriteTable, which spawnSprite then refills.
					rebuildSpriteIndex();
					this.playerUnits = new Vector();
					this.enemyUnits = new Vector();
					// Unit records use the same three-array layout; their index m becomes the
					// unit's id and key.
					dataCount = dis.readInt();
					int m;
					byte x;
					unitIds = new byte[mapColumns * mapRows];
					for (m = 0; m < this.unitIds.length; m++)
						this.unitIds[m] = -128;
					if (dataCount > 0) {
						byte[] objects = readBytes(dis, dataCount);
						byte[] objectCols = readBytes(dis, dataCount);
						byte[] objectRows = readBytes(dis, dataCount);
						for (m = 0; m < dataCount; m++)
							spawnSprite((byte) m, objects[m],
									objectCols[m], objectRows[m], restore);
					}
					// 重建地形数据
					for (m = 0; m < this.mapColumns * this.mapRows; m++) {
						if ((x = this.tileMap[m]) < 0 && !blocked[m]
								&& this.objects[m] == -128) {
							blocked[m] = true;
							continue;
						}
						if (x >= 0) {

							if (x < this.walkable.length && !this.blocked[m]) {
								blocked[m] = walkable[x];
								continue;
							}
						}
					}
					// Rendered after tileMap is loaded, since renderMap draws from it.
					if (preRendered)
						renderMap();
					break;
				} else {
					// 跳过不需要的地形数据
					dis.skip(mapColumns * mapRows);
					// 跳过不需要的物品数据
					int dataCount = dis.readInt();
					if (dataCount > 0)// 读取数据
						dis.skip(dataCount * 3);
					// 跳过精灵数据
					dataCount = dis.readInt();
					if (dataCount > 0)// 读取数据
						dis.skip(dataCount * 3);
				}
			}
			// 释放输入流
			dis.close();
		} catch (Exception e) {
			// Errors are printed and swallowed, so loadLevel returns normally with whatever fields
			// were already replaced.
			e.printStackTrace();
		}

	}

	/**
	 * 加载tile系统
	 * 
	 * @param path
	 * @throws Exception
	 */
	public final void loadTileset(GameCanvas g, String path) throws Exception {
		// Layout: int length and image bytes, tile width and height, sheet columns and rows, a
		// tile-id count, frameIndex, tileType and walkable bytes, one more table of that count, an
		// object count with its records, and two trailing bytes.
		game = g;
		try {
			// 打开资源并读入
			DataInputStream dis = new DataInputStream(this.getClass()
					.getResourceAsStream(path));
			int dataSize = dis.readInt();
			byte[] data = readBytes(dis, dataSize);
			// 读取图片
			Image tiles = Image.createImage(data, 0, dataSize);
			// 读取瓦块大小
			this.tileWidth = dis.readByte();
			this.tileHeight = dis.readByte();
			// 读取分相列数和行数
			this.tileColumns = dis.readByte();
			this.tileRows = dis.readByte();
			// A byte product, so sheets of more than 127 frames wrap; e.g. 16x8 gives -128.
			this.tileCount = (byte) (this.tileColumns * this.tileRows);
			int offset = 0;
			// 分相多个瓦块图片或作为一个图片显示
			if (TileMap.splitTiles) {
				this.tileFrames = new Image[this.tileColumns * this.tileRows];
				for (byte i = 0; i < this.tileRows; i++) {
					for (byte j = 0; j < this.tileColumns; j++) {
						offset = i * tileColumns + j;
						this.tileFrames[offset] = Image.createImage(tiles, j
								* tileWidth, i * tileHeight, tileWidth,
								tileHeight, 0);
					}
				}
			} else
				this.tileSheet = tiles;
			// 读取地形数据
			byte dataCount = dis.readByte();
			this.walkable = new boolean[dataCount];
			this.tileType = new byte[dataCount];
			this.frameIndex = new byte[dataCount];
			frameIndex = readBytes(dis, frameIndex.length);
			tileType = readBytes(dis, tileType.length);
			byte ex;
			for (int i = 0; i < dataCount; i++) {
				ex = dis.readByte();
				walkable[i] = ex == 1 ? true : false;
			}
			// This table is read only to advance the stream; its bytes are not kept.
			readBytes(dis, dataCount);
			dataCount = dis.readByte();
			this.objectImages = new Image[dataCount];
			this.postSteps = new byte[dataCount];
			this.preSteps = new byte[dataCount];
			this.objectOffsetX = new byte[dataCount];
			this.objectOffsetY = new byte[dataCount];
			this.footprints = new byte[dataCount][];
			this.footprintW = new byte[dataCount];
			this.footprintH = new byte[dataCount];
			this.objectBaseY = new byte[dataCount];
			// 遍历地形物品
			for (int i = 0; i < dataCount; i++) {
				loadObject(dis, i);
			}
			// Two trailing bytes are consumed and discarded.
			dis.readByte();
			dis.readByte();
			// 关闭资源
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	 /**
	  * Clears slots 1 to 10, then loads the images the stage's spawn codes expect; slot 11 keeps
	  * its image from an earlier stage unless reloaded here, as in stages 3 to 5.
	  */
	 public final void loadStageImages(byte stage) throws Exception {
		 for (int i = 1; i < images.length - 1; i++)
		 images[i] = null;
		 switch (stage) {
		 case 0:
		 images[9] = Image.createImage("/res/boss.png");
		 images[4] = Image.createImage("/res/hr.png");
		 images[5] = Image.createImage("/res/enemy1.png");
		 images[2] = Image.createImage("/res/wj.png");
		 break;
		 case 1:
		 images[9] = Image.createImage("/res/boss.png");
		 images[5] = Image.createImage("/res/enemy1.png");
		 break;
		 case 2:
		 images[4] = Image.createImage("/res/hr.png");
		 images[5] = Image.createImage("/res/enemy1.png");
		 break;
		 case 3:
		 images[1] = Image.createImage("/res/gj.png");
		 images[2] = Image.createImage("/res/w1.png");
		 images[11] = game.loadCptImage("/res/w1.png",
		 "/res/w2.cpt");
		 images[5] = Image.createImage("/res/enemy1.png");
		 images[6] = Image.createImage("/res/hm.png");// 幻灭
		 images[3] = Image.createImage("/res/kl.png");
		 break;
		 case 4:
		 images[2] = Image.createImage("/res/w1.png");
		 images[5] = Image.createImage("/res/enemy1.png");
		 images[11] = game.loadCptImage("/res/w1.png",
		 "/res/w2.cpt");
		 images[3] = Image.createImage("/res/kl.png");
		 break;
		 case 5:
		 images[1] = Image.createImage("/res/gj.png");
		 images[2] = Image.createImage("/res/w1.png");
		 images[11] = game.loadCptImage("/res/w1.png",
		 "/res/w2.cpt");
		 images[5] = Image.createImage("/res/enemy1.png");
		 images[3] = Image.createImage("/res/kl.png");
		 break;
		 case 6:
		 images[1] = Image.createImage("/res/gj.png");
		 images[4] = Image.createImage("/res/hr.png");
		 images[6] = Image.createImage("/res/hm.png");
		 images[2] = Image.createImage("/res/w1.png");
		 images[3] = Image.createImage("/res/kl.png");
		 break;
		 case 7:
		 images[1] = Image.createImage("/res/gj.png");
		 images[4] = Image.createImage("/res/hr.png");
		 images[6] = Image.createImage("/res/hm.png");
		 images[3] = Image.createImage("/res/kl.png");
		 images[5] = game.loadCptImage("/res/kl.png",
		 "/res/kl2.cpt");
		 break;
		 case 8:
		 images[1] = Image.createImage("/res/gj.png");
		 images[4] = Image.createImage("/res/hr.png");
		 images[6] = Image.createImage("/res/hm.png");
		 images[3] = Image.createImage("/res/kl.png");
		 images[5] = game.loadCptImage("/res/kl.png",
		 "/res/kl2.cpt");
		 break;
		 case 9:
		 images[1] = Image.createImage("/res/gj.png");
		 images[4] = Image.createImage("/res/hr.png");
		 images[6] = Image.createImage("/res/hm.png");
		 images[3] = Image.createImage("/res/kl.png");
		 break;
		 case 10:
		 images[1] = Image.createImage("/res/gj.png");
		 images[3] = Image.createImage("/res/xln.png");
		 images[4] = Image.createImage("/res/hr.png");
		 break;
		 }

	 }

	/**
	 * While scrolling, only the view moves and units are not updated; each axis clamps to its
	 * target once the next step would reach or pass it. E.g. scrollX 10, velocityX -4, targetX 0:
	 * 6, 2, then 0 and done.
	 */
	public final void update() {
		if (scrolling) {
			boolean doneX = false, doneY = false;
			if (velocityX >= 0) {
				if (scrollX + velocityX >= targetX) {
					doneX = true;
					scrollX = targetX;
				} else
					scrollX = scrollX + velocityX;
			} else {
				if (scrollX + velocityX <= targetX) {
					doneX = true;
					scrollX = targetX;
				} else
					scrollX = scrollX + velocityX;
			}
			if (velocityY >= 0) {
				if (scrollY + velocityY >= targetY) {
					doneY = true;
					scrollY = targetY;
				} else
					scrollY = scrollY + velocityY;
			} else {
				if (scrollY + velocityY <= targetY) {
					doneY = true;
					scrollY = targetY;
				} else
					scrollY = scrollY + velocityY;
			}
			// An axis already at its target reports done again on later calls, since the clamp
			// test holds at equality for either sign.
			if (doneX && doneY)
				scrolling = false;
			return;
		}
		BattleUnit unit;
		for (Enumeration e = spriteTable.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			unit = (BattleUnit) spriteTable.get(key);
			unit.update();
		}
		// animTick cycles 0..3 and the shared BattleUnit.animFrame cycles 0..5, both once per
		// non-scrolling update.
		animTick = animTick >= 3 ? 0 : (byte) (animTick + 1);
		BattleUnit.animFrame = BattleUnit.animFrame >= 5 ? 0
				: (byte) (BattleUnit.animFrame + 1);
	}

	/**
	 * Only the size is kept; xx and yy are not stored, and paint resets the size to 352x416 after
	 * each frame.
	 */
	public final void setView(int xx, int yy, int w, int h) {
		viewWidth = w;
		viewHeight = h;
	}
}
