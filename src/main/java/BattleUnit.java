/*
 * Models one unit on the battle map: its stats, its grid cell and a per-frame state machine that
 * both animates and moves it. update advances walking and path following, while draw renders the
 * current state and also advances its counters, so the cast, hit, trap, strike, faint, vanish and
 * appear sequences end only by being drawn. When the unit occupies a cell it writes its homeTile
 * id into the map's unitIds grid, keeps the cell's previous value in savedTile and writes that
 * value back when it leaves. Stats come from per-level tables and persist through RecordStorage in
 * a store named by kind. Static label fields carry one fainting enemy's reward text to drawLabels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * State codes as used in draw and update: 0 standing, 1 walking, 2 an action picked by actionType,
 * 3 fainting, 4 strike, 5 attack, 7 vanishing, 8 ready.
 */
public final class BattleUnit {
	public byte attack = 0;
	private TileMap map;
	public byte kind;
	public byte level = 0;
	public byte exp = 0;
	public byte hp = 0;
	public byte mp = 0;
	/**
	 * Pixel distance that applyRowShift adds to drawY once a step lands; it is set by
	 * planRowShift.
	 */
	private int moveDist;
	/**
	 * Sub-mode of state 2: 2 follows a path, 4 casts, 5 plays a hit, 6 plays a trap and 7 plays a
	 * special cast.
	 */
	public byte actionType;
	/**
	 * Pixel position before scroll and camera offsets are added. step moves it, and focus and
	 * snapToTile reset it to the tile centre.
	 */
	public int drawX;
	public int drawY;
	public byte state;
	private GameCanvas core;
	public Sprite sprite;
	/**
	 * Id this unit writes into map.unitIds. occupyCell looks up a cell's earlier value in
	 * TileMap.spriteTable by its decimal string.
	 */
	public byte homeTile;
	/**
	 * Value the current cell held before this unit took it; -128 (Byte.MIN_VALUE) marks an empty
	 * cell.
	 */
	public byte savedTile = -128;
	/**
	 * Grid position. Every unitIds access uses the index tileY * mapColumns + tileX.
	 */
	public int tileX = 5;
	public int tileY = 23;
	/**
	 * Facing, as startMove sets it: 0 up, 1 down, 2 left, 3 right.
	 */
	public byte dir;
	/**
	 * Sub-step within the current cell move. A new cell is picked only when it is 0.
	 */
	public byte stepCounter = 0;
	/**
	 * startMove clears this, and the walk then continues cell after cell until enableAct sets it
	 * again or updateMove finds the next cell blocked.
	 */
	public boolean canAct = true;
	/**
	 * Counts 0, 1, 2 and flips flipFrame on the third tick. Both update and drawStanding with
	 * blink true advance it.
	 */
	private byte blinkTick;
	public boolean flipFrame;
	public boolean hasAct;
	/**
	 * Pending row shift: 0 none, 1 adds moveDist to drawY, 2 subtracts it.
	 */
	private byte moveDir = 0;
	public byte speed = 7;
	public boolean sleeping;
	public boolean blocked;
	private byte damage;
	private byte damageTicks;
	public boolean snared;
	public byte renderLayer;
	public boolean stunned;
	/**
	 * Rises 2 per fainting frame once the labels show; it sets how high they float.
	 */
	private byte bonusCount = 0;
	/**
	 * When set, path following checks map.markers at each cell it reaches.
	 */
	private boolean trapEnabled;
	public boolean pathing;
	public int castDamage;
	public byte trapKind;
	public boolean angry;
	public boolean firing;
	public boolean charged;
	public boolean trapped;
	public boolean damaged;
	public int centerX;
	/**
	 * Ticks since a hit or trap began. drawHit and drawTrapAction read it to time their poses and
	 * their exit.
	 */
	private byte stateTicks;
	public int centerY;
	public byte trapId = -1;
	public byte skill = -1;
	public byte pose;
	/**
	 * prevState and prevAction hold what takeHit interrupted, so drawHit can restore it.
	 */
	private byte prevState;
	private byte prevAction;
	public boolean justHit;
	public boolean hidden;
	public boolean hitEffect;
	public boolean finished;
	public BattleUnit target;
	private byte animTick;
	public boolean removed;
	public boolean showingEffect;
	public boolean animating;
	public byte frame;
	/**
	 * State that drawStrike and resumeState return to.
	 */
	private byte returnState;
	/**
	 * For a strike, the innerTick value at which the strike ends.
	 */
	private byte effectTimer;
	private byte innerTick;
	/**
	 * cycle picks puzzle icon frame 1 to 3, and subTick counts the three draws that each frame
	 * lasts.
	 */
	private byte cycle;
	private byte subTick;
	public byte move;
	public boolean placed;

	/**
	 * hpTable, mpTable and attackTable are indexed by level 0..9 in setLevel and load.
	 */
	public static final byte[] hpTable = { 10, 20, 30, 40, 50, 60, 70, 80, 90, 99 };
	public static final byte[] mpTable = { 2, 4, 8, 12, 16, 20, 24, 28, 32, 40 };
	public static final byte[] attackTable = { 3, 7, 10, 13, 17, 20, 23, 27, 30, 33 };
	public static final byte expTable[] = { 10, 20, 40, 80, 120, 80, 99, 120 };
	/**
	 * Reward tables are indexed by level for the faint labels in draw.
	 */
	public static final byte[] expRewardTable = { 3, 5, 7, 10, 10, 10, 10, 10, 10, 10, 10, 10 };
	public static final byte[] mpRewardTable = { 2, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };

	/**
	 * Target cell [column, row] of the current step, filled by map.nextCell or by the head of
	 * pathSteps.
	 */
	public byte[] path = new byte[2];

	/**
	 * Starts standing and not removed at the default cell 5,23. sprite is not set here, and every
	 * draw path except the appear and vanish effects dereferences it.
	 */
	public BattleUnit(TileMap map, byte id, byte kind) {
		this.map = map;
		core = map.game;
		this.homeTile = id;
		this.kind = kind;
		this.state = 0;
		removed = false;
	}

	// Extra vertical offset applied after a step when the target row is more than one row away
	private void planRowShift(byte col, byte row) {
		int rowDiff = Math.abs(row - this.tileY);
		this.moveDir = 0;
		if (rowDiff > 1) {
			// Integer division rounds odd gaps down. From row 5 to row 10, rowDiff is 5, so
			// moveDist is (5-1)/2 = 2 tile heights and moveDir is 1. A gap of 2 gives a shift of
			// 0.
			this.moveDist = (rowDiff - 1) / 2 * map.tileHeight;
			this.moveDir = (byte) (row > this.tileY ? 1 : 2);
		}
	}

	public final void startAttackAnim() {
		innerTick = 0;
		returnState = state;
		// returnState is what resumeState goes back to. State 5 has no exit inside draw.
		state = 5;
		effectTimer = 0;
	}

	public final void startDeath() throws Exception {
		this.state = 3;
		// animTick drives the faint sequence, and bonusCount restarts the label rise from 0.
		this.animTick = this.bonusCount = 0;
	}

	/**
	 * Called on every draw before the removed check, so a removed unit can still play this. Ticks
	 * 0..6 alternate icon frames, tick 7 shows only the shadow, and tick 8 brings the unit back as
	 * standing.
	 */
	private void drawAppearEffect(Graphics g, int xPos, int yPos) {
		if (this.showingEffect) {
			g.drawImage(GameCanvas.shadowImage, xPos - 8, yPos - 3, 0);
			if (this.animTick <= 2) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 2);
			} else if (this.animTick <= 4) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 1);
			} else if (this.animTick <= 6) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 2);
			} else if (this.animTick >= 8) {
				this.removed = false;
				this.state = 0;
				this.showingEffect = false;
			}
			this.animTick++;
		}

	}

	public final void startVanish() {
		this.state = 7;
		this.animTick = 0;
	}

	public final void remove(boolean value) {
		this.removed = true;
		// The cell is first marked empty. With value true, setCell then writes savedTile over it,
		// so the cell ends holding what was there before this unit.
		this.map.unitIds[this.tileY * map.mapColumns + this.tileX] = Byte.MIN_VALUE;
		if (value) {
			setCell(this.savedTile);
			map.playerUnits.removeElement(this);
			map.enemyUnits.removeElement(this);
		}
	}

	/**
	 * Sets only the grid position and starts the appear effect. unitIds, drawX and drawY are left
	 * unchanged.
	 */
	public final void appearAt(byte x, byte y) {
		this.tileX = x;
		this.tileY = y;
		this.animTick = 0;
		this.showingEffect = true;
	}

	public final void draw(Graphics g, int camX, int camY, byte layer) {
		// layer raises the sprite by that many pixels. It is stored in renderLayer.
		int xPos = this.drawX + map.scrollX + camX;
		int yPos = this.drawY + map.scrollY + camY - layer;
		this.drawAppearEffect(g, xPos, yPos);
		if (this.removed) {
			return;
		}
		this.renderLayer = layer;
		// Kind -9 skips the shadow, the state machine and all status icons except angry, and draws
		// only its pose.
		if (this.kind == -9) {
			this.drawPose(g, xPos, yPos );
			if (this.angry) {
				map.game.trapIcon.draw(g, xPos - 10, yPos - 45, 1, 1);
			}
			return;
		}
		
		// Fainting draws no shadow.
		if(this.state != 3) {
			g.drawImage(GameCanvas.shadowImage, xPos - 8, yPos - 3, 0);
		}
		switch (this.state) {
		case 0: //stand
			this.drawStanding(g, xPos, yPos, this.dir, true);
			break;
		case 1: //move
			this.drawWalking(g, xPos, yPos );
			break;
		case 2: //action 1 
			switch (this.actionType) {
			case 2:// path
				this.drawWalking(g, xPos, yPos);
				break;
			case 4: //effect
				this.drawCast(g, xPos, yPos);
				break;
			case 5: // hit
				this.drawHit(g, xPos, yPos, true);
				break;
			case 6:// trap
				this.drawTrapAction(g, xPos, yPos);
				break;
			case 7: //special attack
				this.drawSpecialCast(g, xPos, yPos);
				break;
			}
			break;
		case 4: //action 2
			this.drawStrike(g, xPos, yPos);
			break;
		case 5: // attack 
			this.drawAttack(g, xPos, yPos);
			break;
		case 3: //faint
			// Ticks 0..5 draw the unit only when flipFrame is set, and flipFrame is toggled each
			// frame, so the unit blinks.
			if (this.animTick <= 5) {
				if (this.flipFrame) {
					drawStanding(g, xPos, yPos, this.dir, false);
				}
				flipFrame = !flipFrame;
			} else if (this.animTick <= 6) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 1);
			} else if (this.animTick <= 7) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 1);
			} else if (this.animTick >= 8) {
				// Outside a cutscene an enemy unit shows price and cost labels for its level.
				// bonusCount climbs 2 per frame, so the labels rise 2 px a frame and stop at 16
				// after eight frames. The labels are static, so only one unit's labels show at a
				// time.
				if (GameCanvas.scripted|| !this.map.enemyUnits.contains(this)) {
					this.finished = true;
				} else {
					topLabel = Messages.expRewardLabel + " " + expRewardTable[this.level];
					secondLabel = Messages.mpRewardLabel + " " + mpRewardTable[this.level];
					showLabels = true;
					labelX = xPos;
					labelY = yPos;
					bonusCount += 2;
					bonusTotal = bonusCount;
					if (bonusCount >= 15) {
						this.finished = true;
						showLabels = false;
					}
				}
			}
			this.animTick++;
			break;
		case 7: //die
			if (this.animTick <= 2) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 2);
			} else if (this.animTick <= 4) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 1);
			} else if (this.animTick <= 6) {
				GameCanvas.deadIcon.draw(g, xPos - 8, yPos - 32, 1, 2);
			} else if (this.animTick >= 8) {
				// This frees the cell with the empty marker (Byte.MIN_VALUE) but leaves the unit
				// in playerUnits and enemyUnits. Only remove(true) takes it out of those lists.
				map.unitIds[this.tileY * map.mapColumns + this.tileX] = Byte.MIN_VALUE;
				this.removed = true;
				this.state = 0;
			}
			this.animTick++;
			break;
		case 8: //ready
			this.drawReady(g, xPos, yPos );
			break;
		}
		// Only one status icon shows, in priority angry, then snared, then stunned.
		if (this.angry) {
			map.game.trapIcon.draw(g, xPos - 10, yPos - 45, 1, 1);
		} else if (this.snared) {
			map.game.trapIcon.draw(g, xPos - 10, yPos - 45, 1, 2);
		} else if (this.stunned) {
			map.game.trapIcon.draw(g, xPos - 10, yPos - 45, 1, 3);
		}
	}

	/**
	 * The same facing-to-frame pattern is used by all the directional draws: dirs 0 and 3 use the
	 * odd frame, 1 and 2 the even frame, and 1 and 3 are mirrored.
	 */
	private void drawCast(Graphics g, int xPos, int yPos) {
		this.sprite.mirror = 1;
		switch (this.dir) {
		case 0:
			this.sprite.setFrame(5);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 1:
			this.sprite.setFrame(4);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		case 2:
			this.sprite.setFrame(4);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 3:
			this.sprite.setFrame(5);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		}
		// Damage lands once, on frame 1. The cast runs frames 0..4, which is five draws, then
		// hands over to walking state 1.
		if (this.frame == 1 && this.target != null) {
			this.target.takeHit((byte) this.castDamage);
		}
		if (this.frame >= 4) {
			this.firing = false;
			this.state = 1;
			return;
		}
		this.frame++;
	}

	private void drawSpecialCast(Graphics g, int xPos, int yPos) {
		this.sprite.mirror = 1;
		// Frames 9 and 10 flash a 352 by 416 rectangle from the origin, damage lands on frame 13,
		// and the cast ends on frame 20 after 21 draws.
		if (this.frame == 13) {
			if (this.target != null ) {
				this.target.takeHit((byte) castDamage);
			}
		} else if (this.frame >= 9 && this.frame <= 10) {
			g.setColor(0xFFFFFFF);
			g.fillRect(0, 0, 352, 416);
		}
		switch (this.dir) {
		case 0:
			this.sprite.setFrame(9);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 1:
			this.sprite.setFrame(8);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		case 2:
			this.sprite.setFrame(8);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 3:
			this.sprite.setFrame(9);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		}
		if (this.frame >= 20) {
			this.firing = false;
			this.state = 1;
			return;
		}
		this.frame = (byte) (this.frame + 1);
	}

	private void drawAttack(Graphics g, int xPos, int yPos) {
		this.sprite.mirror = -1;
		// If any frame fails to draw, the stack trace is printed and the standing pose is drawn in
		// its place.
		try {
		switch (this.dir) {
		case 0:
			this.sprite.setFrame(11);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 1:
			this.sprite.setFrame(10);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		case 2:
			this.sprite.setFrame(10);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 3:
			this.sprite.setFrame(11);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		}
		} catch (Exception e) {
			e.printStackTrace();
			drawStanding(g, xPos, yPos, this.dir, false);
		}
		// Cycles 0..4 on each attack draw.
		this.effectTimer = (byte) (this.effectTimer >= 4 ? 0 : this.effectTimer + 1);
	}

	private void drawHit(Graphics g, int xPos, int yPos, boolean restore) {
		if (this.sleeping) {
			this.sprite.setFrame(0);
			this.sprite.drawAt(g, xPos, yPos);
		} else {
			this.sprite.mirror = 1;
			// The hit pose lasts stateTicks 0..2, and then the unit stands.
			if (stateTicks <= 2) {
				switch (this.dir) {
				case 0:
					this.sprite.setFrame(7);
					this.sprite.drawAt(g, xPos, yPos);
					break;
				case 1:
					this.sprite.setFrame(6);
					this.sprite.drawMirrored(g, xPos, yPos);
					break;
				case 2:
					this.sprite.setFrame(6);
					this.sprite.drawAt(g, xPos, yPos);
					break;
				case 3:
					this.sprite.setFrame(7);
					this.sprite.drawMirrored(g, xPos, yPos);
					break;
				}
			} else {
				this.drawStanding(g, xPos, yPos, this.dir, true);
			}
		}
		// damaged is set on the first hit frame and stays set until the hit restores the saved
		// state.
		if ( this.justHit && !damaged) {
			damaged = true;
		}
		// The damage number rises 1 px per frame for 11 frames (damageTicks 0..10) and is drawn
		// only outside a cutscene.
		if (damageTicks <= 10 && !GameCanvas.scripted) {
			GameCanvas.drawNumber(g, "" + Math.abs(this.damage), xPos - 5, yPos - damageTicks - 30, 0);
		}
		// Only the hit action (restore true) hands back to the saved state, after 10 ticks. The
		// trap path passes false, so drawTrapAction keeps control. A sleeping unit always returns
		// to standing.
		if (restore && stateTicks >= 10) {
			this.actionType = this.prevAction;
			this.state = this.prevState;
			this.hitEffect = false;
			this.damaged = false;
			if (this.sleeping == true) {
				this.state = 0;
			}
		}
		stateTicks++;
		damageTicks++;
		this.justHit = false;
	}

	private void drawTrapAction(Graphics g, int xPos, int yPos) {
		// Trap kind 1 reuses the hit animation. drawHit then also increments stateTicks, so the
		// count climbs 2 per draw and the trap ends after 20 draws instead of 40.
		if (this.trapKind == 1) {
			this.drawHit(g, xPos, yPos, false);
		} else {
			this.drawStanding(g, xPos, yPos, this.dir, true);
		}
		this.drawTrapEffect(g, xPos - 5, yPos, this.trapKind);
		this.stateTicks++;
		if (this.stateTicks >= 40) {
			this.state = 0;
			this.charged = false;
		}
	}

	private void drawReady(Graphics g, int xPos, int yPos) {
		this.drawStanding(g, xPos, yPos, this.dir, false);
		// Kind -8 uses the shared static animFrame. The three lights use the map's tick.
		if (this.kind == -8) {
			this.core.magicSprite.drawAt(g, xPos, yPos + 5, animFrame);
		} else {
			this.core.lightSprite.drawAt(g, xPos - 15, yPos + 40, this.map.animTick);
			this.core.lightSprite.drawAt(g, xPos, yPos + 50, this.map.animTick);
			this.core.lightSprite.drawAt(g, xPos + 15, yPos + 40, this.map.animTick);
		}
	}

	private void drawStrike(Graphics g, int xPos, int yPos) {
		// Alternates attack and standing frames, so the strike flickers. It ends once innerTick
		// reaches effectTimer.
		if (this.innerTick % 2 == 0) {
			this.drawAttack(g, xPos, yPos);
		} else {
			this.drawStanding(g, xPos, yPos, this.dir, false);
		}
		if (this.innerTick >= this.effectTimer) {
			this.state = this.returnState;
			this.animating = false;
		}
		this.innerTick++;
	}

	private void drawStanding(Graphics g, int xPos, int yPos, byte dir, boolean blink) {
		// A sleeping unit draws frame 0 unmirrored and returns early, so blinkTick does not
		// advance.
		if (this.sleeping) {
			this.sprite.drawAt(g, xPos, yPos, 0);
			return;
		} else {
			switch (dir) { // by facing direction
			case 0:
				this.sprite.setFrame(1);
				this.sprite.drawAt(g, xPos, yPos);
				break;
			case 1:
				this.sprite.setFrame(0);
				this.sprite.drawMirrored(g, xPos, yPos);
				break;
			case 2:
				this.sprite.setFrame(0);
				this.sprite.drawAt(g, xPos, yPos);
				break;
			case 3:
				this.sprite.setFrame(1);
				this.sprite.drawMirrored(g, xPos, yPos);
				break;
			}
		}

		if (blink) {
			if (this.blinkTick >= 2) {
				this.blinkTick = 0;
				this.flipFrame = !this.flipFrame;
			} else {
				this.blinkTick = (byte) (this.blinkTick + 1);
			}
		}

	}

	private void drawTrapEffect(Graphics g, int xPos, int yPos, byte trapKind) {
		switch (trapKind) {
		// Kind 2 draws nothing, kind 3 cycles the puzzle icon, and kind 1 and every other kind
		// draw fire.
		case 2:
			break;
		case 1:
			this.map.game.fireSprite.drawAt(g,  xPos,  yPos);
			break;
		case 3:
			map.game.puzzleIcon.draw(g, xPos - 20, yPos - 30, 1, this.cycle + 1);
			if (this.subTick >= 2) {
				this.cycle = (byte) (this.cycle >= 2 ? 0 : this.cycle + 1);
				this.subTick = 0;
			} else {
				this.subTick = (byte) (this.subTick + 1);
			}
			break;
		default:
			map.game.fireSprite.drawAt(g,  xPos,  yPos);
			break;
		}
	}

	private void drawWalking(Graphics g, int xPos, int yPos) {
		switch (this.dir) {
		case 0:
			this.sprite.setFrame(3);
			this.sprite.drawAt(g, xPos, yPos);
			break;

		case 1:
			this.sprite.setFrame(2);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		case 2:
			this.sprite.setFrame(2);
			this.sprite.drawAt(g, xPos, yPos);
			break;
		case 3:
			this.sprite.setFrame(3);
			this.sprite.drawMirrored(g, xPos, yPos);
			break;
		}
	}

	private void drawPose(Graphics g, int xPos, int yPos) {
		// Poses outside 0..7 keep whatever frame the sprite last had.
		switch (this.pose) {
		case 0:
			this.sprite.setFrame(0);
			break;
		case 1:
			this.sprite.setFrame(4);
			break;
		case 2:
			this.sprite.setFrame(7);
			break;
		case 3:
			this.sprite.setFrame(6);
			break;
		case 4:
			this.sprite.setFrame(3);
			break;
		case 5:
			this.sprite.setFrame(5);
			break;
		case 6:
			this.sprite.setFrame(1);
			break;
		case 7:
			this.sprite.setFrame(2);
			break;
		}
		this.sprite.drawAt(g, xPos, yPos);
	}

	public final void focus(boolean init) {
		this.placed = true;
		map.centerOn((byte) this.tileX, (byte) this.tileY, false);
		// Rows are staggered with half-height spacing. With tileWidth 32, tileHeight 16 and cell
		// (2,3): centerX = 64+16 = 80, plus 16 for the odd row gives 96, and centerY = 3*8+8 = 32.
		this.centerX = this.tileX * map.tileWidth + map.tileWidth / 2;
		this.centerY = this.tileY * (map.tileHeight / 2) + map.tileHeight / 2;
		if (this.tileY % 2 != 0) {
			this.centerX += map.tileWidth / 2;
		}
		if (init) {
			// init writes homeTile directly, not through occupyCell, so savedTile keeps its old
			// value.
			this.map.unitIds[this.tileY * map.mapColumns + this.tileX] = this.homeTile;
			this.drawX = this.centerX;
			this.drawY = this.centerY;
		}
	}

	public final void takeHit(byte dmg) {
		this.hitEffect = true;
		// A second hit during a hit saves state 2 with action 5, so the restore lands back in the
		// hit.
		this.prevState = this.state;
		this.prevAction = this.actionType;
		this.damage = dmg;
		this.damageTicks = 0;
		this.state = 2;
		this.actionType = 5;
		this.justHit = true;
		this.stateTicks = 0;
		if (!GameCanvas.scripted) {
			// hp drops only outside a cutscene, but the hit animation plays either way.
			this.hp -= dmg;
		}
	}

	public final void snapToTile() {
		// Same centre math as focus. occupyCell also records what the cell held before.
		this.centerX = tileX * map.tileWidth + map.tileWidth / 2;
		this.centerY = tileY * (map.tileHeight / 2) + map.tileHeight / 2;
		if (tileY % 2 != 0) {
			centerX += map.tileWidth / 2;
		}
		occupyCell(this.homeTile);
		this.drawX = centerX;
		this.drawY = centerY;
	}

	private void applyRowShift() {
		switch (this.moveDir) {
		case 1:
			this.drawY += moveDist;
			break;
		case 2:
			this.drawY -= moveDist;
			break;
		}
		this.moveDir = 0;
	}

	/**
	 * Input moves the unit only while it is standing or walking. Other states ignore it.
	 */
	public final void handleInput(int keyCode, int gameAction) {
		switch (this.state) {
		case 0:
		case 1:
			startMove(gameAction);
			break;
		}
	}

	public final void enableAct() {
		this.canAct = true;
	}

	private void startMove(int gameAction) {
		// This is ignored mid-step or while canAct is false. An unmapped gameAction sets state 1
		// without clearing canAct, so updateMove drops straight back to standing.
		if ((this.canAct) && (this.stepCounter == 0)) {
			this.state = 1;
			switch (gameAction) {
			case Canvas.UP:
				this.canAct = false;
				this.dir = 0;
				break;
			case Canvas.LEFT:
				this.canAct = false;
				this.dir = 2;
				break;
			case Canvas.DOWN:
				this.canAct = false;
				this.dir = 1;
				break;
			case Canvas.RIGHT:
				this.canAct = false;
				this.dir = 3;
				break;
			}
		}
	}

	public final void setReady() {
		this.state = 8;
	}

	/**
	 * Each call shifts drawX and drawY by xBound and yBound. When placed, it scrolls the map the
	 * opposite way so the camera follows. The unit moves to path in the grid when x reaches dist
	 * for dirs 0 and 3, but when x is 0 for dirs 1 and 2, that is, on the first sub-step. With
	 * drawing false the pixels move but the grid does not.
	 */
	private void step(boolean drawing, byte x, byte dist, byte xBound, byte yBound) {
		switch (this.dir) {
		case 0:
			if (this.placed) {
			this.map.scrollY += yBound;
			this.map.scrollX += xBound;
			}
			this.drawX -= xBound;
			this.drawY -= yBound;
			// On landing, the old cell gets savedTile back before the new cell is taken, and the
			// row shift is applied once.
			if (x == dist) {
				if (drawing) {
					this.setCell(this.savedTile);
					this.tileX = path[0];
					this.tileY = path[1];
					this.occupyCell(this.homeTile);
				}
				this.applyRowShift();
			}
			break;

		case 1:
			if (this.placed) {
			this.map.scrollY -= yBound;
			this.map.scrollX -= xBound;
			}
			this.drawY += yBound;
			this.drawX += xBound;
			if (x == 0) {
				if (drawing) {
					this.setCell(this.savedTile);
					this.tileX = path[0];
					this.tileY = path[1];
					this.occupyCell(this.homeTile);
				}
				this.applyRowShift();
			}
			break;

		case 2:
			if (this.placed) {
			this.map.scrollY -= yBound;
			this.map.scrollX += xBound;
			}
			this.drawY += yBound;
			this.drawX -= xBound;
			if (x == 0) {
				if (drawing) {
					this.setCell(this.savedTile);
					this.tileX = path[0];
					this.tileY = path[1];
					this.occupyCell(this.homeTile);
				}
				this.applyRowShift();
			}
			break;

		case 3:
			if (this.placed) {
			this.map.scrollY += yBound;
			this.map.scrollX -= xBound;
			}
			this.drawY -= yBound;
			this.drawX += xBound;
			if (x == dist) {
				if (drawing) {
					this.setCell(this.savedTile);
					this.tileX = path[0];
					this.tileY = path[1];
					this.occupyCell(this.homeTile);
				}
				this.applyRowShift();
			}
			break;
		}
	}

	private void updateMove() {
		// Checked only at cell boundaries, so a step that has begun always finishes.
		if ((this.canAct)&& (this.stepCounter == 0)) {
			this.state = 0;
		} else if ((map.isCellBlocked(this.tileX, this.tileY, this.dir, true))&& (this.stepCounter == 0)) {
			this.state = 0;
			this.canAct = true;
		} else {
			// With tileHeight 16, steps is 3. Sub-steps 0..3 move 16 px across and 8 px vertically
			// per cell.
			byte steps = (byte) (this.map.tileHeight / 4 - 1);
			if (this.stepCounter == 0) {
				this.path = map.nextCell(this.tileX, this.tileY, this.dir, true);
			}
			step(true, this.stepCounter, steps, (byte) 4, (byte) 2);
			// Wraps to 0 after the last sub-step, so the next call picks a new cell.
			this.stepCounter = (byte) (this.stepCounter >= steps ? 0 : this.stepCounter + 1);
		}
	}

	public final void startStrike(byte timer) {
		this.animating = true;
		this.innerTick = 0;
		this.returnState = this.state;
		this.state = 4;
		// timer is the innerTick at which drawStrike returns to the saved state.
		this.effectTimer = timer;
	}

	public final void load() {
		try {
			RecordStorage store = new RecordStorage();
			// The store is named by kind in decimal, so all units of one kind share saved stats.
			store.open("" + this.kind);
			try {
				// level is read first because the other defaults index the tables by it. hp, mp
				// and attack need level 0..9; exp, whose table stops at 7, takes its last entry
				// above that. If an exception occurs, the fields already read keep their new
				// values, and the store is closed all the same.
				this.level = (byte) RecordStorage.readInt("level", 1);
				this.hp = (byte) RecordStorage.readInt("hp", hpTable[this.level]);
				this.mp = (byte) RecordStorage.readInt("mp", mpTable[this.level]);
				this.attack = (byte) RecordStorage.readInt("at", attackTable[this.level]);
				this.exp = (byte) RecordStorage.readInt("exp", expTable[Math.min(this.level, expTable.length - 1)]);
				this.trapId = (byte) RecordStorage.readInt("trap", -1);
				this.skill = (byte) RecordStorage.readInt("pet", -1);
			} finally {
				store.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void update() {
		switch (this.state) {
		case 1:
			this.updateMove();
			break;
		case 2:
			switch (this.actionType) {
			case 2: //path
			{
				// An empty path drops to walking state 1 and clears pathing.
				int steps = pathSteps.size();
				if (steps <= 0) {
					this.state = 1;
					this.pathing = false;
					return;
				}
				// At each cell boundary the head of pathSteps becomes the target, the row shift is
				// planned and the unit turns to face it.
				if (this.stepCounter == 0) {
					this.path = (byte[]) pathSteps.elementAt(0);
					this.planRowShift(path[0], path[1]);
					this.dir = TileMap.turnDirection((byte) this.tileX, (byte) this.tileY, this.path[0], this.path[1]);
				}
				int dist = 3;
				step(true, this.stepCounter, (byte) dist, (byte) 4, (byte) 2);
				// After the fourth sub-step the cell is done. With traps on, a non-zero marker
				// stops the walk in state 0 and leaves the remaining steps in the vector.
				if (this.stepCounter >= dist) {
					if (this.trapEnabled) {
						byte tile = this.map.markers[this.tileX][this.tileY];
						if (tile != 0) {
							this.trapped = true;
							this.trapKind = tile;
							this.state = 0;
						}
					}
					pathSteps.removeElementAt(0);
				}
				this.stepCounter = (byte) (this.stepCounter >= dist ? 0 : this.stepCounter + 1);
			} break;
			}
			break;
		}
		// The blink timer also runs here, so flipFrame keeps toggling in every state.
		if (this.blinkTick >= 2) {
			this.blinkTick = 0;
			this.flipFrame = !this.flipFrame;
		} else {
			this.blinkTick = (byte) (this.blinkTick + 1);
		}
	}

	public final void save() {
		try {
			RecordStorage store = new RecordStorage();
			store.open("" + this.kind);
			// Each stat is written as its decimal string under the same keys load reads.
			store.write("hp", "" + this.hp);
			store.write("mp", "" + this.mp);
			store.write("at", "" + this.attack);
			store.write("exp", "" + this.exp);
			store.write("level", "" + this.level);
			store.write("trap", "" + this.trapId);
			store.write("pet", "" + this.skill);
			store.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void setCell(byte value) {
		this.map.unitIds[this.tileY * map.mapColumns + this.tileX] = value;
	}

	public final void setLevel(byte level) {
		// level must be 0..9 for these tables.
		this.hp = hpTable[level];
		this.mp = mpTable[level];
		this.attack = attackTable[level];
		this.level = level;
	}

	public final void initLevel(byte level, boolean enableTraps) {
		// The trap flag is set before the stats, and setLevel overwrites hp, mp and attack.
		this.trapEnabled = enableTraps;
		this.setLevel(level);
	}

	public final void occupyCell(byte tile) {
		// If another unit already held the cell, the map selector points to it. Its X offset is +5
		// for dirs 0 and 1 and -5 for dirs 2 and 3.
		this.savedTile = this.map.unitIds[this.tileY * map.mapColumns + this.tileX];
		if (this.savedTile != -128) {
			this.map.selector = (BattleUnit) TileMap.spriteTable.get("" + this.savedTile);
			this.map.selectorCol = (byte) this.tileX;
			this.map.selectorRow = (byte) this.tileY;
			this.map.selectorOffsetX = (byte) (((this.dir == 0) || (this.dir == 1)) ? 5 : -5);
			this.map.selectorOffsetY = -3;
		} else {
			this.map.selector = null;
		}
		this.map.unitIds[this.tileY * map.mapColumns + this.tileX] = tile;
	}

	/**
	 * Frame of magicSprite for every kind -8 unit in the ready state. Being static, it is shared
	 * by all units.
	 */
	public static byte animFrame = 0;

	/**
	 * Static, so it draws the one set of labels a fainting enemy published. The top line sits one
	 * font height above the second, and both rise by bonusTotal. While the labels are off, each
	 * call resets their text and position.
	 */
	public static void drawLabels(Graphics g) {
		if (showLabels) {
			GameCanvas.drawText(g, topLabel, labelX - 7, labelY - GameCanvas.fontHeight - bonusTotal, 16776960, true);
			GameCanvas.drawText(g, secondLabel, labelX - 7, labelY - bonusTotal, 16776960, true);
		} else {
			labelX = 0;
			labelY = 0;
			topLabel = "";
			secondLabel = "";
			bonusTotal = 0;
		}
	}

	public final void startCast(boolean special, BattleUnit target, int damage) {
		this.target = target;
		// Special casts deal double. takeHit receives castDamage as a byte, so the doubled
		// value must stay within -128..127.
		this.castDamage = special ? damage * 2 : damage;
		this.firing = true;
		this.actionType = (byte) (special ? 7 : 4);
		this.state = 2;
		// frame restarts the cast counter that drawCast or drawSpecialCast reads.
		this.frame = 0;
	}

	private Vector pathSteps;

	public final void setPath(Vector v) {
		// The caller's vector is kept, not copied, and update removes each step from it as the
		// step completes.
		this.pathSteps = v;
		this.state = 2;
		this.actionType = 2;
		this.pathing = true;
		this.stepCounter = 0;
	}

	public final void resumeState() {
		this.state = this.returnState;
	}

	public final void resetState() {
		this.state = 0;
	}

	public final void triggerTrap(byte damage) {
		// Clearing the marker makes the trap fire once.
		this.map.markers[this.tileX][this.tileY] = 0;
		this.hitEffect = true;
		this.damage = damage;
		this.damageTicks = 0;
		this.state = 2;
		this.actionType = 6;
		this.stateTicks = 0;
		this.charged = true;
		this.subTick = 0;
		this.trapped = false;
		// For kind 1, takeHit saves state 2 and action 6 and switches to the hit. After the hit's
		// 10 ticks, drawHit restores the trap action, and stateTicks carries on from there.
		// takeHit also lowers hp, which no other trap kind does here.
		if (this.trapKind == 1) {
			takeHit(damage);
		}
	}

	/**
	 * The label fields are shared by all units, and they are filled from the faint sequence in
	 * draw.
	 */
	static boolean showLabels = false;
	static String topLabel;
	static String secondLabel;
	static int bonusTotal;
	static int labelX;
	static int labelY;

}
