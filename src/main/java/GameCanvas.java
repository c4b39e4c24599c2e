/*
 * Runs a turn-based tactics game on one full-screen canvas. The frame loop in run repaints, waits
 * for the paint, and then sleeps 40 ms; paint and keyPressed both switch on the static screenId,
 * which covers the splash, loading, menus, panels, the game, and the end screens. On the game
 * screen, drawGame switches on phase. Phase 4 either steps a cutscene, where drawScript polls
 * pendingOp and runScript consumes opcode strings and their operands from scriptQueue, or it runs
 * the battle state machine in drawState, which handleKey feeds. Turns pass along
 * tileMap.playerUnits and tileMap.enemyUnits through nextPlayer and nextActor, which share
 * actorIndex, with banner states 17 and 18 between the two sides. Movement and enemy planning use
 * the row-major reach grids built by computeReach and searched by findPath.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas and frame thread in one object: run does each frame's repaint and load step inside a
 * block synchronized on the canvas, while the key callbacks below are not synchronized.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The item order drives keyPressed on screen 3: 0 starts a new game, 1 continues a save, 2 to
     * 4 open panels, 5 opens the gallery screen 127, and 6 asks to quit. Item 5 is hidden when the
     * midlet edition is "0".
     */
    private static final String[] mainMenu = Messages.menuMain;
    /**
     * The item order used by handlePauseKey: 0 resumes, 1 and 2 open panels of kind 1 and 2, and 3
     * asks to quit.
     */
    private static final String[] pauseMenu = Messages.menuPause;
    /**
     * Line height in pixels, cached as a byte; initConstants reads it again.
     */
    public static byte fontHeight = (byte) ScreenUtil.font.getHeight();
    /**
     * Width in pixels given to one text character when the HUD is laid out. With 12, initConstants
     * gets hudCols = (352 / 12 - 1) * 2 = (29 - 1) * 2 = 56 and charsPerLine = 28.
     */
    public static byte cellSize = 12;
    public Sprite pandaSprite;
    public Sprite diaoSprite;
    public Sprite dcrenSprite;
    public Sprite fireSprite;
    public Sprite lightSprite;
    public Sprite magicSprite;
    /**
     * Battle state code that drawState reads every frame and handleKey reads on input; the values
     * are described on drawState.
     */
    public byte state;
    /**
     * Pixels per frame for the script camera pan of op -105: 4, -4 or 0 on each axis.
     */
    private byte panStepX;
    private byte panStepY;
    /**
     * Inset of the sliding message frame. showMessage sets it to 10 and drawMessage lowers it by 4
     * per frame, so the frame opens over 10, 6, 2 and -2; after that the text is drawn and the
     * inset is held at 0.
     */
    private byte msgSlide;
    /**
     * Message text already wrapped to 342 pixels by showMessage.
     */
    private String[] msgLines;
    private byte msgTick;
    /**
     * Fade direction: true darkens and false lightens. fadeColor holds the ARGB value that
     * fadeScreen paints, with the alpha in the top byte.
     */
    public static boolean fadeIn;
    public static int fadeColor;
    /**
     * Set by setFade. fadeScreen leaves fadeColor at its end value, so later calls return true
     * again until setFade starts another fade.
     */
    public static boolean fadeActive;
    /**
     * Four lines of cells from buildPathLayers, one for each direction 0 to 3; an entry is null
     * where a line stopped early.
     */
    public byte[][][] pathLayers;
    /**
     * Stage index plus 1, set by queueScript; endScript subtracts the 1 again.
     */
    public static byte loadStage;
    /**
     * Frame counter shared by death states 19 and 20, script op 16 and drawScript. beginState,
     * startDying and the end of runScript reset it to 0.
     */
    private byte tick;
    /**
     * Whether the current panel or quit prompt was opened from the pause menu. Closing returns to
     * screen 2 when it is true, and to the main menu on screen 3 otherwise.
     */
    private boolean fromPause;
    /**
     * Set by fadeScreen when the current fade reaches its end, and cleared by setFade. The intro,
     * game-over and ending screens use it to ignore keys while a fade is running.
     */
    private static boolean fadeDone;
    /**
     * Top-level screen code: -2 cover, -1 sound prompt, 0 splash, 1 loading, 2 game, 3 main menu,
     * 4 stage intro, 5 game over, 6 level clear, 7 quit prompt, 8 panel, 9 new-game prompt, 12
     * ending, 13 title with a blinking hint, and 127 gallery. Screen 11 leads straight back to the
     * menu.
     */
    public static byte screenId;
    /**
     * Cursor position as a map column and row. Rows are half a tile tall and odd rows shift half a
     * tile right, as drawCursor draws them.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Reach grid from computeReach: range * range slots in row-major order, the actor in the
     * centre slot, and null where no map cell falls. indexOfCell and findPath work with slot
     * indexes into it.
     */
    public byte[][] reachableCells;
    /**
     * Control scheme. When false, handleKey turns the cursor directions a quarter turn. It is
     * stored in record "ctrl" as "0" when true and "1" when false.
     */
    public static boolean cursorKeys = true;
    /**
     * Opcode most recently started by runScript. drawScript checks it every frame to decide when
     * the step is done and the next one should run.
     */
    private byte pendingOp;
    /**
     * Unit from enemyUnits whose turn is running, chosen by nextActor; states 9 to 15, 24 and 25
     * act on it.
     */
    public BattleUnit activeActor;
    /**
     * Unit acting for playerUnits, or the unit a script step focuses on. Most script ops that
     * replace it first clear the previous unit's placed flag.
     */
    public BattleUnit playerActor;
    /**
     * Unit whose stats drawStatusPanel shows; null hides the panel.
     */
    public BattleUnit selectedActor;
    /**
     * Countdown for the script waits of ops -104, -98 and -97; drawScript shows how many frames
     * each of them lasts.
     */
    private byte waitTicks;
    /**
     * Frames that each splash image stays up, indexed by splashIndex in paint.
     */
    private int[] imageDelays;
    public static DirectGraphics directGraphics;
    /**
     * Whether the current dialogue line may be advanced; drawDialog copies it from the dialog
     * panel every frame.
     */
    boolean textReady;
    boolean pendingLoad;
    /**
     * Index into scriptLines of the dialogue line being shown; textCount is the number of lines.
     */
    private byte textIndex;
    /**
     * True while a dialogue sequence accepts keys; handleDialogKey clears it after the last line.
     */
    private boolean textActive;
    private byte textCount;
    /**
     * HUD width in characters; initConstants recalculates it as 56.
     */
    byte hudCols = 26;
    /**
     * Sprite id parsed from the current dialogue line. It chooses the portrait and the speaking
     * unit.
     */
    byte portraitId;
    TextPanel dialog;
    /**
     * Pending script steps: opcode strings, each followed by the operands that runScript casts
     * them to. runScript removes items from the front.
     */
    private Vector scriptQueue;
    /**
     * Step array of the current stage, built by buildScript and copied into scriptQueue.
     */
    private Object[] scriptData;
    /**
     * Dialogue lines of the current -108 step. loadScriptLine strips the "id:" prefix from each
     * line in place when it loads it.
     */
    private String[] scriptLines;
    public Image choiceImage;
    public static Badge deadIcon;
    public static Badge arrowIcon;
    public Badge puzzleIcon;
    public Image pointImage;
    public Badge sleepIcon;
    public Badge trapIcon;
    /**
     * Zero-based page on the ending screen and the number of pages; fire on the last page returns
     * to the menu.
     */
    private byte endingPage;
    private byte endingPages;
    /**
     * Path retry state: recordTile asks chooseStep to remember its first step in recordX and
     * recordY, and retryRoute makes the next search rule that cell out once.
     */
    private boolean recordTile;
    private byte recordX;
    private byte recordY;
    /**
     * Pause flag shared by drawGame, paint and keyPressed. While it is set, screen 2 draws the
     * pause menu and screen 4 draws the pause bar.
     */
    public static boolean paused;
    /**
     * Current stage index into the per-stage tables, which have 12 entries; advanceLevel goes to
     * the ending after stage 8.
     */
    public byte stage;
    /**
     * Level variant passed to loadLevel, indexed by stage.
     */
    private static final byte[] mapVariants = new byte[]{0, 1, 2, 0, 1, 0, 0, 1, 2, 3, 2, 2};
    /**
     * Sub-screen of screen 2 that drawGame switches on: 0 map with fade, 1 free movement, 3
     * dialogue, 4 battle or script, 6 level-up, 13 fade to the next stage, and 14 fade into the
     * cutscene.
     */
    public static byte phase;
    /**
     * Set by endScript so that phase 13 draws the shutter bars while it fades; advanceLevel clears
     * it.
     */
    private boolean dimBg;
    /**
     * When true, phase 4 of drawGame does not paint the map first, because the skill, trap or
     * animated-attack code paints it itself after the fade.
     */
    public boolean suspended;
    public Image ratTip;
    public Image eatTip;
    public Badge buttonIcon;
    public static Image cornerImage1;
    public static Image cornerImage2;
    private Image coverImage;
    public Image dcrenImage;
    public static Image shadowImage;
    public Badge portraitIcons;
    /**
     * One-shot flag armed before a fade. The first frame after the fade completes clears it and
     * starts the delayed cast or trap exactly once.
     */
    public boolean pendingBattle;
    /**
     * Whether the sliding message box is visible.
     */
    private boolean msgShowing;
    /**
     * Set by checkTargets when the planned walk ends beside a target, so states 12 and 23 attack
     * once the walk stops.
     */
    private boolean attackAfterWalk;
    /**
     * True while the stage cutscene runs. drawGame then steps drawScript instead of drawState, and
     * handleKey accepts only narration advances.
     */
    public static boolean scripted;
    /**
     * Chosen by attackFocusUnit. State 8 then waits for a fade before it starts the cast.
     */
    private boolean animatedAttack;
    /**
     * Whether key "record" in store "rms" holds "0". It gates Continue on the main menu and the
     * new-game prompt.
     */
    private boolean hasSave;
    /**
     * Set when the acting unit from enemyUnits dies to its own trap in state 15; state 20 reads it
     * to keep the turn with that side.
     */
    private boolean killedByTrap;
    /**
     * Map file number for each stage; loadStage loads "/res/" + number + ".mpd" and ".bin".
     */
    private static final byte[] stageMaps = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2};
    public static int loadTicks;
    /**
     * Load job that processLoad and afterLoad run: 0 or 6 first start, 2 new stage, 4 restore the
     * saved stage, 5 back to the menu.
     */
    private static byte loadPhase;
    /**
     * Splash images, the index of the one showing, and its frame counter for screen 0.
     */
    private Image[] splashImages;
    private byte splashIndex;
    private byte splashTicks;
    /**
     * Map, units and rendering of the current stage. The first loadStage creates it and later
     * stages reuse it after release.
     */
    public TileMap tileMap;
    /**
     * Panel type for screen 8: 1 help text, 2 settings, 3 about text.
     */
    private byte menuKind;
    private byte menuCursor;
    /**
     * Slide-in offset for the action labels. drawLabels lowers it by 10 while it is above 4 and
     * then zeroes it, so 24 goes 24, 14, 4, 0 and 14 goes 14, 4, 0.
     */
    private static byte labelOffset;
    /**
     * Settings page: 0 sound and 1 controls; left and right move between them.
     */
    private byte settingsPage;
    /**
     * Gallery screen 127: the image, a flash counter, the index 0 to 3 into mgTitles, and the
     * caption panel.
     */
    Image mgImage;
    int flashTick;
    private static String[] mgTitles = {"A DOG'S ADVENTURE", "NOWHERE TO HIDE ...", "ULTRA CHALLENGE TO YOUR BRAIN", ""};
    int mgIndex;
    TextPanel mgText;
    /**
     * Music for each stage. loadStage plays "/res/" + (value + 1) + ".mid", so stage 3, with value
     * 2, loads 3.mid.
     */
    private static final byte[] stageMusic = new byte[]{0, 1, 1, 2, 3, 2, 4, 4, 1, 4, 4, 2};
    public Image rectImage;
    /**
     * Blink state of the title hint on screen 13.
     */
    private boolean blinkOn;
    private byte blinkTick;
    /**
     * Digit strip used by drawNumber: glyphs 7 pixels wide and 10 tall, in digit order.
     */
    static Image numbersImage;
    /**
     * Bob counter for the soft-key hints, 0 to 4.
     */
    private byte pulseTick;
    /**
     * drawCover paints the cover only while this is true, and clears it on the first call.
     */
    boolean drawBackground = true;
    /**
     * Route from the last search: a Vector of {mapX, mapY} steps without the start cell, or null.
     */
    public Vector candidatePaths;
    /**
     * Reach grid two slots wider than reachableCells, so findPath has a border to step around.
     */
    public byte[][] wideCells;
    /**
     * True during the approach or in-place part of the skill animation; drawSkillAnim clears it
     * when the hit lands.
     */
    public boolean animating;
    /**
     * Skill animation coordinates in screen pixels, set by startSkillAnim and moved by
     * drawSkillAnim.
     */
    public int effectX;
    public int effectY;
    /**
     * Skill animation kind, taken from the attacker's skill.
     */
    public byte animKind;
    public int spriteX;
    public int spriteY;
    /**
     * Key and text profile; initConstants sets 3. getGameAction and drawOutlinedText have a
     * separate branch for 2, and isMenuKey maps the menu key for each value.
     */
    public static byte platform;
    /**
     * Pointer bob counter, 0 to 4. pointX and pointY are where drawCursor last drew the pointer,
     * and drawStatusPanel places the unit name there.
     */
    private byte pointTick;
    public int pointX;
    public int pointY;
    /**
     * savedState is the state the sub-action labels go back to; prevState is the state the cursor
     * modes cancel to.
     */
    public byte savedState;
    public byte prevState;
    /**
     * Undo data for a move: the pixel position, tile and facing before tryMoveActor's walk. They
     * are restored when down is pressed in state 1.
     */
    public int savedX;
    public int savedY;
    public byte savedTileX;
    public byte savedTileY;
    public byte savedDir;
    /**
     * On the intro, game-over and ending screens this is set once the player has confirmed, so a
     * second press during the fade is ignored.
     */
    private boolean awaitingConfirm;
    /**
     * How drawCursor marks the cursor: 0 and 3 draw the choice image, and 1 draws the player's
     * trap icon.
     */
    public byte drawMode;
    /**
     * Target chosen by checkTargets or by a script step.
     */
    private BattleUnit targetUnit;
    /**
     * Ids from the last -98 or -97 step; drawScript resets those units when the wait ends.
     */
    byte[] actorIds;
    /**
     * Position in enemyUnits or playerUnits of the next unit to act; beginState resets it when a
     * side's turn starts.
     */
    private byte actorIndex;
    /**
     * Unit the player attacks or uses a skill on, and the dying unit in states 19 and 20.
     */
    private BattleUnit focusUnit;
    /**
     * Number of pixels by which the shutter bars fall short of full height.
     */
    private byte shutterOffset;
    private boolean running;
    /**
     * Narration text for op -106, drawn until a key advances the script.
     */
    private String narration;
    private boolean retryRoute;
    /**
     * Count of quick 0 presses for the skip shortcut in keyPressed. It is static and shared across
     * screens.
     */
    static int zeroPresses = 0;
    /**
     * Milliseconds that run sleeps after each frame.
     */
    private byte frameDelay;
    /**
     * Current music; loadStage replaces it and endScript drops it.
     */
    SoundPlayer music;
    /**
     * Pan state for op -105: the from values move by the step each frame until they equal the to
     * values.
     */
    private int panFromX;
    private int panFromY;
    private int panToX;
    private int panToY;
    /**
     * Time of the last counted 0 press, or 0 when no run of presses is active.
     */
    long lastKeyTime;
    /**
     * Frames the sleep icon has shown in states 13, 24 and 26; at 15 the turn passes.
     */
    private byte holdTicks;
    /**
     * Slide offset for the side banners and the level-clear image, starting at 20 and falling by 9
     * per frame.
     */
    private int bannerOffset;
    /**
     * Frame counter for banner holds and for the pose waits of ops -102 and -101.
     */
    private byte waitCounter;
    /**
     * Set while runScript processes a step; a call made while it is set returns without doing
     * anything.
     */
    private boolean busy;
    /**
     * Spell mode used by applySpell: 1, 2 or 3, taken from the trap kind or from script op 15.
     */
    public byte spellKind;
    /**
     * Text panel for help, about, stage intro and ending pages.
     */
    TextPanel menuPanel;
    /**
     * Characters per line for the bottom narration; 28 after initConstants.
     */
    public static byte charsPerLine;

    /**
     * Sets the layout constants, then loads the single splash image with its frame delay and the
     * sprite drawn by the loading screen. A splash failure is printed and ignored, but a failure
     * to load the loading sprite is thrown to the caller.
     */
    public GameCanvas() throws Exception {
        byte[] levels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 10, 10};
        killedByTrap = false;
        shutterOffset = 30;
        lastKeyTime = 0L;
        scriptLines = null;
        hudCols = 26;
        portraitId = 0;
        running = true;
        frameDelay = 40;
        splashIndex = 0;
        splashTicks = 0;
        initConstants();
        try {
            this.splashImages = new Image[]{Image.createImage("/res/logo2.png")};
            this.imageDelays = new int[]{80, 80};
            screenId = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.dcrenImage = Image.createImage("/res/dcren.png");
        this.dcrenSprite = new Sprite("/res/dcren.dat", this.dcrenImage);
    }

    /**
     * Returns to the battle phase with the acting unit shown in the status panel; script ops call
     * it after they change playerActor.
     */
    private void focusPlayer() {
        phase = 4;
        this.selectedActor = this.playerActor;
    }

    /**
     * Starts a side's run of turns. The next nextPlayer or nextActor call begins at index 0, the
     * banner slides in from 20 pixels with its hold counter restarted, and the map view is reset
     * to the whole 352 by 416 screen.
     */
    private void beginState(byte newState) {
        this.actorIndex = 0;
        phase = 4;
        this.bannerOffset = 20;
        this.waitCounter = 0;
        this.state = newState;
        this.tick = 0;
        this.tileMap.setView(0, 0, 352, 416);
        this.selectedActor = null;
    }

    /**
     * Pops up a message box. drawMessage animates it and hides it on its own after nine frames.
     */
    private void showMessage(String text) {
        this.msgShowing = true;
        this.msgTick = 0;
        this.msgSlide = 10;
        this.msgLines = ScreenUtil.wrapText(text, 342, ScreenUtil.font, true);
    }

    /**
     * Arms fadeScreen. Darkening starts fully transparent; lightening starts from the darkest step
     * that darkening ends on. fadeDone is cleared in both cases.
     */
    private void setFade(boolean on) {
        fadeIn = on;
        fadeColor = on ? 0 : -301989888;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Fire in state 7. Only a unit on a tile with overlay flag 1 counts, and targetNearest leaves
     * those flags from buildPathLayers, so the cursor must rest on one of the four attack lines.
     */
    private void attackAtCursor() {
        this.focusUnit = this.unitAt((byte) this.cursorX, (byte) this.cursorY);
        if (this.focusUnit != null && this.tileMap.overlayFlags[this.focusUnit.tileX][this.focusUnit.tileY] != 1) {
            this.focusUnit = null;
        }

        if (this.focusUnit != null) {
            this.attackFocusUnit();
            return;
        }
        this.showMessage(Messages.hintNoTarget);
    }

    /**
     * Fire in state -3. The cursor cell must lie in the reach grid built by setStateFor and hold a
     * unit that unitAt accepts. Then the skill sequence starts in state 14 with the view reset.
     */
    private void useSkillAtCursor() {
        if (indexOfCell(this.reachableCells, (byte) this.cursorX, (byte) this.cursorY) >= 0) {
            this.focusUnit = this.unitAt((byte) this.cursorX, (byte) this.cursorY);
            if (this.focusUnit == null) {
                this.showMessage(Messages.hintNoTarget);
                return;
            }
            this.tileMap.playerUnits.contains(this.focusUnit);
            this.state = 14;
            this.tileMap.setView(0, 0, 352, 416);
            this.focusUnit.focus(false);
            // startSkillAnim arms the fade and pendingBattle; state 14 paints the animation once
            // the fade is done.
            this.startSkillAnim(this.playerActor.skill);
            this.playerActor.startAttackAnim();
        } else {
            this.showMessage(Messages.hintNoTarget);
        }
    }

    /**
     * Picks the first unit in enemyUnits that sits on any of the four lines from buildPathLayers.
     * Direction 0's line is checked against every unit before direction 1's, and so on. On success
     * it enters state 7 with the cursor on that unit.
     */
    private void targetNearest() {
        // This also clears the overlay and flags it again, and attackAtCursor checks those flags
        // later.
        this.buildPathLayers(this.playerActor);
        boolean found = false;
        BattleUnit sprite = null;

        // The label lets a match in the inner loop leave both loops, with sprite holding the
        // match.
        layers:
        for (int layer = 0; layer < 4; ++layer) {
            for (int i = 0; i < this.tileMap.enemyUnits.size(); ++i) {
                sprite = (BattleUnit) this.tileMap.enemyUnits.elementAt(i);
                if (indexOfCell(this.pathLayers[layer], (byte) sprite.tileX, (byte) sprite.tileY) >= 0) {
                    found = true;
                    break layers;
                }
            }
        }

        // With no match the state stays as it was and a hint is shown.
        if (found) {
            this.state = 7;
            this.cursorX = sprite.tileX;
            this.cursorY = sprite.tileY;
            this.selectedActor = sprite;
            return;
        }
        this.showMessage(Messages.hintNoEnemy);
    }

    /**
     * Sends an enemy that stepped on a trap into state 15. Its trapKind becomes the spell mode,
     * and the trap takes effect after the darkening fade.
     */
    private void springTrap(BattleUnit attacker) {
        this.state = 15;
        this.spellKind = attacker.trapKind;
        this.pendingBattle = true;
        setFade(true);
    }

    /**
     * Clears the overlay, then builds one straight line per direction 0 to 3. targetNearest scans
     * these layers in that order, and attackAtCursor only accepts units on flagged tiles.
     */
    private void buildPathLayers(BattleUnit attacker) {
        byte x = (byte) attacker.tileX;
        byte y = (byte) attacker.tileY;
        // move selects the line shape in buildPath: one adjacent cell when it is 0, otherwise the
        // cells two and three steps away.
        byte move = attacker.move;
        for (int i1 = 0; i1 < this.tileMap.mapColumns; i1++) {
            for (int i2 = 0; i2 < this.tileMap.mapRows; i2++) {
                this.tileMap.overlayFlags[i1][i2] = 0;
            }
        }
        this.pathLayers = new byte[4][][];
        this.pathLayers[0] = this.buildPath(x, y, (byte) 0, move);
        this.pathLayers[1] = this.buildPath(x, y, (byte) 1, move);
        this.pathLayers[2] = this.buildPath(x, y, (byte) 2, move);
        this.pathLayers[3] = this.buildPath(x, y, (byte) 3, move);
    }

    /**
     * computeReach is only reached through this method.
     */
    private void buildReach(BattleUnit attacker, byte range) {
        this.computeReach(attacker, range);
    }

    /**
     * Rebuilds the reach data for actor. reachableCells becomes a range-square, row-major grid of
     * map cells from diamondCells, with the actor in the centre slot. Every non-null, unblocked
     * cell gets overlay flag 1. wideCells is built the same way with range + 2, so findPath has a
     * border cell on every side. The other reach and path helpers read these arrays, so they must
     * be rebuilt whenever the actor or the range changes.
     */
    private void computeReach(BattleUnit actor, byte range) {
        this.reachableCells = null;
        this.reachableCells = new byte[range * range][];

        // Every overlay flag is cleared first, so only this reach is shown.
        for (int i1 = 0; i1 < this.tileMap.mapColumns; ++i1) {
            for (int i2 = 0; i2 < this.tileMap.mapRows; ++i2) {
                this.tileMap.overlayFlags[i1][i2] = 0;
            }
        }

        // The cursor starts on the actor, which the cursor modes rely on.
        this.cursorX = actor.tileX;
        this.cursorY = actor.tileY;
        this.reachableCells = null;
        this.reachableCells = diamondCells(actor, range);
        int count = range * range;

        for (int i = 0; i < count; ++i) {
            byte[] tile;
            // Cells blocked by terrain or another unit keep flag 0 and so are not offered.
            if ((tile = this.reachableCells[i]) != null && !this.tileMap.isBlocked(tile[0], tile[1], true, false)) {
                this.tileMap.overlayFlags[tile[0]][tile[1]] = 1;
            }
        }

        // The actor's own tile counts as blocked because the actor stands on it, so it is flagged
        // here to keep it shown.
        if (this.tileMap.overlayFlags[actor.tileX][actor.tileY] != 1) {
            this.tileMap.overlayFlags[actor.tileX][actor.tileY] = 1;
        }

        // range + 2 keeps the centre in place: for range 5 the wide grid is 7 by 7, and slot (r,
        // c) of the reach grid is slot (r + 1, c + 1) of the wide one.
        this.wideCells = null;
        this.wideCells = diamondCells(actor, (byte) (range + 2));
    }

    /**
     * Fallback for checkTargets. For each target, the direction toward it chooses which part of
     * the reach grid to scan, and the first free cell with a route makes the result true, with
     * that route in candidatePaths. The grid size is taken from actor.speed, which matches because
     * checkTargets builds the reach with that range.
     */
    private boolean canReachAny(BattleUnit actor, Vector targets) {
        for (int i = 0; i < targets.size(); ++i) {
            BattleUnit target = (BattleUnit) targets.elementAt(i);
            byte direction = TileMap.turnDirection((byte) actor.tileX, (byte) actor.tileY, (byte) target.tileX, (byte) target.tileY);
            // half is the scan length: with speed 5 the grid has 25 slots and half is 13.
            int half = this.reachableCells.length / 2 + 1;
            switch (direction) {
                case 0:
                    // Direction 0 scans slots 0 to 12: the rows above the centre and the centre
                    // row up to the centre slot.
                    for (int k = 0; k < half; ++k) {
                        if (this.isReachable(actor, this.reachableCells[k])) {
                            return true;
                        }
                    }
                    break;
                case 1:
                    // Direction 1 scans from the last slot down to half + 1, so with 25 slots it
                    // checks 24 down to 14.
                    for (int k = this.reachableCells.length - 1; k > half; --k) {
                        if (this.isReachable(actor, this.reachableCells[k])) {
                            return true;
                        }
                    }
                    break;
                case 2: {
                    // Direction 2 walks each column upward from the bottom-left slot and moves to
                    // the next column when the index falls into row 0, so row 0 is not checked.
                    // With size 5 the order is 20, 15, 10, 5, then 21, 16, 11, 6, then 22, 17, 12,
                    // 7, then 23.
                    byte size = actor.speed;
                    int column = 0;
                    int index = size * (size - 1) + 0;
                    for (int k = 0; k < half; ++k) {
                        if (this.isReachable(actor, this.reachableCells[index])) {
                            return true;
                        }
                        if ((index -= size) < size) {
                            ++column;
                            index = size * (size - 1) + column;
                        }
                    }
                    break;
                }
                case 3: {
                    // Direction 3 mirrors this from the bottom-right slot and moves one column
                    // left each time. With size 5 the order is 24, 19, 14, 9, then 23, 18, 13, 8,
                    // and so on.
                    byte size = actor.speed;
                    int column = 0;
                    int index = size * size - 1 - 0;
                    for (int k = 0; k < half; ++k) {
                        if (this.isReachable(actor, this.reachableCells[index])) {
                            return true;
                        }
                        if ((index -= size) < size) {
                            ++column;
                            index = size * size - 1 - column;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Decides how attacker can hit target; only a target inside the reach grid counts. The four
     * cells next to the target are tried in order: behind it (opposite its facing), the two sides
     * from directionPair, then in front. For each cell, 1 means the attacker already stands there,
     * and 2 means the cell is free and a route to it is now in candidatePaths. -1 means none of
     * them works.
     */
    private byte approachKind(BattleUnit attacker, BattleUnit target) {
        if (indexOfCell(this.reachableCells, (byte) target.tileX, (byte) target.tileY) > -1) {
            byte back = TileMap.oppositeDirection(target.dir);
            byte[] backCell;
            if ((backCell = this.tileMap.nextCell(target.tileX, target.tileY, back, true)) != null && backCell[0] == attacker.tileX && backCell[1] == attacker.tileY) {
                return 1;
            }
            if (backCell != null && !this.tileMap.isBlocked(backCell[0], backCell[1], true, false) && this.tryAttackFrom(backCell, attacker, target)) {
                return 2;
            }
            byte side1 = directionPair(target.dir)[0];
            byte[] side1Cell;
            if ((side1Cell = this.tileMap.nextCell(target.tileX, target.tileY, side1, true)) != null && side1Cell[0] == attacker.tileX && side1Cell[1] == attacker.tileY) {
                return 1;
            }
            if (side1Cell != null && !this.tileMap.isBlocked(side1Cell[0], side1Cell[1], true, false) && this.tryAttackFrom(side1Cell, attacker, target)) {
                return 2;
            }
            byte side2 = directionPair(target.dir)[1];
            byte[] side2Cell;
            if ((side2Cell = this.tileMap.nextCell(target.tileX, target.tileY, side2, true)) != null && side2Cell[0] == attacker.tileX && side2Cell[1] == attacker.tileY) {
                return 1;
            }
            if (side2Cell != null && !this.tileMap.isBlocked(side2Cell[0], side2Cell[1], true, false) && this.tryAttackFrom(side2Cell, attacker, target)) {
                return 2;
            }
            byte front = target.dir;
            byte[] frontCell;
            if ((frontCell = this.tileMap.nextCell(target.tileX, target.tileY, front, true)) != null && frontCell[0] == attacker.tileX && frontCell[1] == attacker.tileY) {
                return 1;
            }
            if (frontCell != null && !this.tileMap.isBlocked(frontCell[0], frontCell[1], true, false) && this.tryAttackFrom(frontCell, attacker, target)) {
                return 2;
            }
        }

        return -1;
    }

    /**
     * True when tile is free, lies in the reach grid and can be routed to. The route, or null, is
     * left in candidatePaths.
     */
    private boolean isReachable(BattleUnit actor, byte[] tile) {
        if (tile != null) {
            if (this.tileMap.isBlocked(tile[0], tile[1], true, false)) {
                return false;
            }

            int index;
            if ((index = indexOfCell(this.reachableCells, tile[0], tile[1])) > -1) {
                this.candidatePaths = findPathOrRetry(index, actor.speed);
                if (this.candidatePaths != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Debug output of the free heap, printed after every paint and at some transitions.
     */
    private static void printMemory() {
        System.out.println("" + Runtime.getRuntime().freeMemory());
    }

    /**
     * Shows the quit prompt on screen 7; the flag decides where its keys return.
     */
    private void openQuitConfirm(boolean fromPause) {
        this.fromPause = fromPause;
        screenId = 7;
    }

    /**
     * Linear search for the slot that holds map cell (x, y); -1 when it is absent or cells is
     * null. The do-while reads cells[0] before it tests the length, so a non-null array must have
     * at least one slot.
     */
    private static int indexOfCell(byte[][] cells, byte x, byte y) {
        if (cells == null) {
            return -1;
        }
        int i = 0;
        int length = cells.length;
        do {
            byte[] cell;
            if ((cell = cells[i]) != null && cell[0] == x && cell[1] == y) {
                return i;
            }
        } while (++i < length);
        return -1;
    }

    /**
     * Cost of stepping to (x, y) on the way from (fromX, fromY) to the target. It is the Manhattan
     * distance, plus 1 when the current cell already shares a column or row with the target and
     * the step moves away along that line. From (3, 3) to target (3, 1), the cell (3, 2) costs 1,
     * (2, 3) costs 3, and (3, 4) costs 3 + 1 = 4.
     */
    private static int pathCost(byte x, byte y, byte targetX, byte targetY, byte fromX, byte fromY) {
        int cost = Math.abs(targetX - x) + Math.abs(targetY - y);
        if (fromX == targetX) {
            if (fromY > targetY && y > fromY || fromY < targetY && y < fromY) {
                ++cost;
            }
        } else if (fromY == targetY && (fromX > targetX && x > fromX || fromX < targetX && x < fromX)) {
            ++cost;
        }

        return cost;
    }

    /**
     * Builds the text panel for the current ending page. Pages 0 and 1 have text, and each view
     * holds as many lines as fit in the screen height less 10.
     */
    private void buildEndingPanel() {
        String[] pages = null;
        switch (this.endingPage) {
            case 0:
                pages = Messages.endingPage1;
                break;
            case 1:
                pages = Messages.endingPage2;
                break;
            default:
                break;
        }

        int lineH = ScreenUtil.font.getHeight();
        this.menuPanel = new TextPanel(pages, 10, 10, ScreenUtil.screenWidth - 30, lineH, (ScreenUtil.screenHeight - 10) / lineH, ScreenUtil.font);
        this.menuPanel.layout();
        this.menuPanel.reset();
    }

    /**
     * Returns null instead of throwing when the image is missing; drawMgScreen skips a null image.
     */
    private static Image loadImageOrNull(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
        }

        return image;
    }

    /**
     * Loads scriptLines[textIndex] into the dialogue panel. A line of the form "id:text" makes the
     * unit with that id the speaker and shows only the text; a line without a colon leaves the
     * previous panel on screen. A parse or lookup failure prints the line and the trace.
     */
    private void loadScriptLine() {
        try {
            this.pendingLoad = this.scriptLines[this.textIndex].indexOf(":") != -1;
            if (this.pendingLoad) {
                this.pendingLoad = false;
                String line = this.scriptLines[this.textIndex];
                // The id is a signed sprite id, which drawPortrait also uses to choose the
                // portrait.
                this.portraitId = Byte.parseByte(line.substring(0, line.indexOf(":")));
                if (this.playerActor != null) {
                    this.playerActor.placed = false;
                }

                this.playerActor = this.tileMap.findSprite(this.portraitId);
                this.playerActor.focus(false);
                // The stored line is rewritten without its prefix, so loading the same line again
                // finds no colon and changes nothing.
                this.scriptLines[this.textIndex] = this.scriptLines[this.textIndex].substring(this.scriptLines[this.textIndex].indexOf(":") + 1);
                String text = this.scriptLines[this.textIndex];
                // Two lines, 332 pixels wide, placed just above the bottom of the screen.
                this.dialog = new TextPanel(text, 10, 416 - fontHeight * 2 - 25, 332, fontHeight, 2, ScreenUtil.font);
                this.dialog.setStyle((byte) 0, 16777215, 0, 0);
                // Multi-page text is not ready until TextPanel reports it finished. drawDialog
                // refreshes textReady every frame.
                if (this.dialog.pageCount > 1) {
                    this.textReady = false;
                }
            }
        } catch (Exception e) {
            System.out.println(this.scriptLines[this.textIndex]);
            e.printStackTrace();
        }
    }

    /**
     * Per-frame logic of the battle state machine, run from drawGame in phase 4 when no script is
     * playing. States 0 and 1 show action labels; 2 waits for the player's walk; 4 shows the
     * sub-action labels. 6, 7, -2 and -3 are cursor modes, and 8 resolves a player attack. 9, 10
     * and 12 run an enemy unit's turn. 13 and 24 show a unit skipping its turn. 14 and 15
     * play skill and spell sequences. 17 and 18 are side banners, and 19 and 20 handle deaths. 21
     * and 23 run a unit in playerUnits that acts on its own, 25 is a follow-up turn after spell 3,
     * 26 is an automatic unit skipping, and 27 draws a framed box.
     */
    private void drawState(Graphics g, BattleUnit unit) throws Exception {
        switch (this.state) {
            case -4:
                return;
            case -3:
                this.showCursor();
                this.drawMode = 3;
                return;
            case -2:
                this.showCursor();
                this.drawMode = 1;
                return;
            case 0:
                this.drawLabels(g, this.playerActor, new String[]{Messages.actAction, Messages.actWait, Messages.actEndTurn, Messages.actMove});
                this.selectedActor = null;
                return;
            case 1:
                this.drawLabels(g, this.playerActor, new String[]{Messages.actAction, Messages.actWait, Messages.actEndTurn, Messages.actBack});
                this.selectedActor = null;
                return;
            case 2:
                // The walk started by tryMoveActor has ended. State 1 offers the actions again,
                // and in it down undoes the move.
                if (!this.playerActor.pathing) {
                    this.playerActor.focus(false);
                    this.savedState = this.state;
                    this.setPendingState((byte) 1);
                } else {
                    this.tileMap.showPlayer = true;
                }
                this.selectedActor = null;
                return;
            case 4:
                // Null labels hide trap and skill for units without them; handleKey checks the
                // same ids.
                this.drawLabels(g, this.playerActor, new String[]{Messages.actAttack, unit.trapId > -1 ? Messages.actTrap : null, unit.skill > -1 ? Messages.actSkill : null, Messages.actBack});
                this.selectedActor = null;
                return;
            case 6:
                this.showCursor();
                this.drawMode = 0;
                return;
            case 7:
                // Attack-target mode after targetNearest. Unlike state 6, it keeps the selection
                // that targetNearest made in the status panel.
                this.tileMap.showOverlay = true;
                this.tileMap.showPlayer = true;
                this.drawMode = 0;
                return;
            case 8:
                // animatedAttack means attackFocusUnit chose the animated version of the attack. The
                // battle starts only once the fade has finished, and the turn moves on after the
                // attacker stops firing and the target's hit effect ends.
                if (this.animatedAttack) {
                    this.tileMap.skipTiles = true;
                    this.suspended = true;
                    if (fadeScreen(g, 0, 0, 352, 416)) {
                        if (this.pendingBattle) {
                            this.pendingBattle = false;
                            this.playerActor.startCast(true, this.focusUnit, damageFor(this.playerActor, this.focusUnit));
                        }

                        this.suspended = true;
                        this.tileMap.paint(g, directGraphics);
                        // A defeated target goes to the death states; otherwise the next unit in
                        // playerUnits takes its turn.
                        if (!this.playerActor.firing && !this.focusUnit.hitEffect) {
                            if (this.focusUnit.hp <= 0) {
                                this.startDying(this.focusUnit);
                            } else {
                                this.nextPlayer();
                            }
                            this.animatedAttack = false;
                            this.tileMap.skipTiles = false;
                            this.suspended = false;
                        }
                    } else {
                        this.tileMap.paint(g, directGraphics);
                        this.tileMap.skipTiles = false;
                    }
                    this.selectedActor = null;
                } else if (!this.playerActor.firing && !this.focusUnit.hitEffect) {
                    if (this.focusUnit.hp <= 0) {
                        this.startDying(this.focusUnit);
                    } else {
                        this.nextPlayer();
                    }
                }
                this.selectedActor = null;
                return;
            case 9:
                // An enemy's turn: -1 means nothing to do, so it sleeps in state 13; 1 attacks at
                // once; 2 and 3 walk the planned route in state 12.
                switch (checkTargets(this.activeActor, this.tileMap.playerUnits)) {
                    case -1:
                        this.targetUnit = null;
                        this.state = 13;
                        this.holdTicks = 0;
                        break;
                    case 1:
                        this.startAttack(this.activeActor, this.targetUnit);
                        break;
                    case 2:
                    case 3:
                        this.activeActor.focus(false);
                        this.activeActor.setPath(this.candidatePaths);
                        this.state = 12;
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // Waits until the enemy's cast and the target's hit effect have both ended.
                if (!this.activeActor.firing && !this.targetUnit.hitEffect) {
                    if (this.targetUnit.hp <= 0) {
                        this.startDying(this.targetUnit);
                        this.activeActor.stunned = false;
                        return;
                    }
                    // A stunned attacker's turn ends with the sleep icon over the unit it hit;
                    // activeActor is switched to that unit so that state 13 draws there.
                    if (this.activeActor.stunned) {
                        this.activeActor.stunned = false;
                        this.state = 13;
                        this.holdTicks = 0;
                        this.activeActor = this.targetUnit;
                        return;
                    }
                    this.nextActor();
                }
                return;
            case 11:
                return;
            case 12:
                if (this.activeActor.trapped) {
                    this.springTrap(this.activeActor);
                    return;
                }
                // attackAfterWalk is true only when checkTargets planned the walk to end beside a
                // target.
                if (!this.activeActor.pathing && this.attackAfterWalk) {
                    this.startAttack(this.activeActor, this.targetUnit);
                    return;
                }
                if (!this.activeActor.pathing) {
                    this.nextActor();
                }
                return;
            case 13:
            case 24: {
                // Sleep icon above the unit, frame 2 for a snared skip and frame 1 otherwise, held
                // for 15 frames.
                int x = this.activeActor.drawX + this.tileMap.scrollX;
                int y = this.activeActor.drawY + this.tileMap.scrollY;
                this.sleepIcon.draw(g, x - 5, y - 40, 1, this.state == 24 ? 2 : 1);
                this.holdTicks++;
                if (this.holdTicks >= 15) {
                    this.nextActor();
                }
                return;
            }
            case 14:
                // Waits until the camera stops scrolling before the fade begins.
                if (this.tileMap.scrolling) {
                    return;
                }
                this.tileMap.skipTiles = true;
                this.suspended = true;
                // Until the fade completes only the map is painted; afterwards drawSkillAnim runs
                // on top each frame until it reports the end.
                if (fadeScreen(g, 0, 0, 352, 416)) {
                    this.tileMap.paint(g, directGraphics);
                    if (this.drawSkillAnim(g, this.focusUnit)) {
                        this.tileMap.skipTiles = false;
                        this.suspended = false;
                        this.playerActor.resumeState();
                        if (this.focusUnit.hp <= 0) {
                            this.startDying(this.focusUnit);
                        } else {
                            this.nextPlayer();
                        }
                    }
                } else {
                    this.tileMap.paint(g, directGraphics);
                    this.tileMap.skipTiles = false;
                }
                this.selectedActor = null;
                return;
            case 15:
                this.tileMap.skipTiles = true;
                this.suspended = true;
                if (fadeScreen(g, 0, 0, 352, 416)) {
                    if (this.pendingBattle) {
                        this.pendingBattle = false;
                        // The trap's damage scales with the stage: 5 * stage, so 20 on stage 4.
                        this.activeActor.triggerTrap((byte) (5 * this.stage));
                    }

                    this.suspended = true;
                    this.tileMap.paint(g, directGraphics);
                    // applySpell returns true once the unit's charged flag is clear, and applies
                    // the spell mode's status. Spell 3 stuns the unit and gives it a follow-up
                    // turn in state 25.
                    if (this.applySpell(this.activeActor)) {
                        if (this.activeActor.hp <= 0) {
                            this.killedByTrap = true;
                            this.startDying(this.activeActor);
                        } else if (this.activeActor.trapKind == 3) {
                            this.state = 25;
                        } else {
                            this.nextActor();
                        }
                        this.tileMap.skipTiles = false;
                        this.suspended = false;
                    }
                } else {
                    this.tileMap.paint(g, directGraphics);
                    this.tileMap.skipTiles = false;
                }
                this.selectedActor = null;
                return;
            case 17:
                // Banner for the player side; when it has held, the first unit of playerUnits
                // takes its turn.
                if (this.drawBanner(g, (byte) 17)) {
                    this.nextPlayer();
                }
                return;
            case 18:
                // Banner for the enemy side, which leads to the first unit of enemyUnits.
                if (this.drawBanner(g, (byte) 18)) {
                    this.nextActor();
                }
                return;
            case 19:
                // At tick 10, if playerUnits holds only the dying unit (it is removed later), the
                // level is lost through showGameOver.
                if (this.tick == 10 && this.tileMap.playerUnits.size() <= 1) {
                    this.showGameOver();
                }
                if (this.tick >= 18) {
                    if (this.focusUnit.finished) {
                        this.focusUnit.remove(true);
                        this.nextActor();
                    }
                    return;
                }
                ++this.tick;
                return;
            case 20:
                if (this.tick >= 18) {
                    if (this.focusUnit.finished) {
                        // Rewards are indexed by the fallen unit's level. The caps are tested
                        // before adding, so exp 95 plus a reward of 20 ends at 115.
                        if (this.playerActor.exp < 100) {
                            this.playerActor.exp += BattleUnit.expRewardTable[this.focusUnit.level];
                        }
                        if (this.playerActor.mp < 80) {
                            this.playerActor.mp += BattleUnit.mpRewardTable[this.focusUnit.level];
                        }
                        this.focusUnit.remove(true);
                        // The level-up in phase 6 takes over and picks the next turn itself when
                        // it completes. Levels 1 to 8 have a threshold; 0 and 9 gain no level.
                        if (this.playerActor.level > 0 && this.playerActor.level <= BattleUnit.expTable.length
                                && this.playerActor.exp >= BattleUnit.expTable[this.playerActor.level - 1]) {
                            this.startLevelUp(this.playerActor);
                            return;
                        }
                        if (this.tileMap.enemyUnits.size() > 0) {
                            // killedByTrap is set when an enemy unit died from its own spell in
                            // state 15, so play continues with that side. It is cleared after each
                            // death.
                            if (this.killedByTrap) {
                                this.nextActor();
                            } else {
                                this.nextPlayer();
                            }
                            this.killedByTrap = false;
                            return;
                        }
                        this.showLevelClear();
                    }
                    return;
                }
                ++this.tick;
                return;
            case 21:
                // An automatic unit from playerUnits plans against enemyUnits the same way an
                // enemy does in state 9, but it attacks through attackFocusUnit and skips through
                // state 26.
                switch (checkTargets(this.playerActor, this.tileMap.enemyUnits)) {
                    case -1:
                        this.state = 26;
                        this.holdTicks = 0;
                        break;
                    case 1:
                        this.focusUnit = this.targetUnit;
                        this.attackFocusUnit();
                        break;
                    case 2:
                    case 3:
                        this.playerActor.focus(false);
                        this.playerActor.setPath(this.candidatePaths);
                        this.state = 23;
                        break;
                    default:
                        break;
                }
                return;
            case 23:
                if (!this.playerActor.pathing && this.attackAfterWalk) {
                    this.focusUnit = this.targetUnit;
                    this.attackFocusUnit();
                    return;
                }
                if (!this.playerActor.pathing) {
                    this.nextPlayer();
                }
                return;
            case 25:
                // Follow-up turn after spell 3: the unit plans against enemyUnits, the list it
                // belongs to. Result 3 is treated as no move here, and stunned is cleared when the
                // unit skips.
                switch (checkTargets(this.activeActor, this.tileMap.enemyUnits)) {
                    case -1:
                    case 3:
                        this.state = 13;
                        this.holdTicks = 0;
                        this.activeActor.stunned = false;
                        break;
                    case 1:
                        this.startAttack(this.activeActor, this.targetUnit);
                        break;
                    case 2:
                        this.activeActor.focus(false);
                        this.activeActor.setPath(this.candidatePaths);
                        this.state = 12;
                        break;
                    default:
                        break;
                }
                return;
            case 26: {
                int x = this.playerActor.drawX + this.tileMap.scrollX;
                int y = this.playerActor.drawY + this.tileMap.scrollY;
                this.sleepIcon.draw(g, x - 5, y - 40, 1, 1);
                this.holdTicks++;
                if (this.holdTicks >= 15) {
                    this.nextPlayer();
                }
                return;
            }
            case 27:
                // The box is centred: (352 - 160) / 2 = 96 and (416 - 70) / 2 = 173. A key in
                // state 27 starts the player banner.
                animateShutter(g, 40, true);
                drawFrame(g, directGraphics, 96, 173, 160, 70, false, new boolean[]{true, true, true, true});
                drawButtons(g, null, "");
                return;
            default:
                break;
        }
    }

    /**
     * Draws a side banner sliding into place and holds it. With bannerOffset 20 and waitCounter 0
     * from beginState, the offset goes 20, 11, 2, -7; it is then held at 0 while waitCounter
     * counts to 10, so the call returns true on the 14th frame. Both images are positioned using
     * ratTip's size.
     */
    private boolean drawBanner(Graphics graphics, byte kind) {
        graphics.drawImage(kind == 17 ? this.ratTip : this.eatTip, 0 + (352 - this.ratTip.getWidth()) / 2, 165 + (30 - this.ratTip.getHeight()) / 2 - this.bannerOffset, 0);
        drawCenteredItem(graphics, kind == 17 ? Messages.bannerStart : Messages.bannerEnd, 0, 208 - fontHeight + this.bannerOffset, (byte) 2, new int[]{16777215, 0});
        if (this.bannerOffset > 0) {
            this.bannerOffset -= 9;
        } else {
            if (this.waitCounter >= 10) {
                return true;
            }
            this.waitCounter++;
            this.bannerOffset = 0;
        }

        return false;
    }

    /**
     * Draws the message box for nine frames. The frame opens from the middle as msgSlide shrinks
     * through 10, 6, 2 and -2, and the text appears from the fourth frame. When msgTick reaches 8,
     * the box is hidden after that frame.
     */
    private void drawMessage(Graphics graphics) {
        if (this.msgShowing) {
            int width = ScreenUtil.font.stringWidth(this.msgLines[0]);

            for (int k = 0; k < this.msgLines.length; ++k) {
                if (ScreenUtil.font.stringWidth(this.msgLines[k]) > width) {
                    width = ScreenUtil.font.stringWidth(this.msgLines[k]);
                }
            }

            // 16 pixels of padding around the widest line.
            width += 16;
            int height = fontHeight * this.msgLines.length + 16;
            drawFrameAt(graphics, 0, 2 + this.msgSlide, width, height - this.msgSlide * 2);
            if (this.msgTick >= 8) {
                this.msgShowing = false;
            }

            ++this.msgTick;
            if (this.msgSlide <= 0) {
                for (int k = 0; k < this.msgLines.length; ++k) {
                    drawText(graphics, this.msgLines[k], 10, 2 + fontHeight * k + 8, 16777215, true);
                }

                this.msgSlide = 0;
            } else {
                this.msgSlide -= 4;
            }
        }
    }

    /**
     * Advances the fade one step over the rectangle. Darkening adds 0x22 to the alpha byte after
     * each paint, so it paints alpha 00, 22 and so on up to CC over seven frames; on the eighth
     * call the alpha is EE and the rectangle is filled solid. Lightening paints EE down to 44 over
     * six frames and returns true when the alpha reaches 22. Either end sets fadeDone and returns
     * true; otherwise the result is false.
     */
    private static boolean fadeScreen(Graphics g, int x, int y, int w, int h) {
        // DirectGraphics is fetched here if it is missing, so this static helper also works before
        // paint has set it.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        if (fadeActive) {
            if (fadeIn) {
                if ((fadeColor & -16777216) == -301989888) {
                    g.setColor(0);
                    g.fillRect(x, y, w, h);
                    fadeDone = true;
                    return true;
                }

                directGraphics.fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4, fadeColor);
                fadeColor += 570425344;
            } else {
                if ((fadeColor & -16777216) == 570425344) {
                    fadeDone = true;
                    return true;
                }

                directGraphics.fillPolygon(new int[]{x, x + w, x + w, x}, 0, new int[]{y, y, y + h, y + h}, 0, 4, fadeColor);
                fadeColor -= 570425344;
            }
        }

        return false;
    }

    /**
     * Runs one frame of the cutscene. The case for pendingOp decides whether the current step has
     * finished, and if so runScript starts the next one. The labeled block lets most cases skip
     * the shared countdown at the end.
     */
    private void drawScript(Graphics graphics) throws Exception {
        animateShutter(graphics, 15, true);
        // -104 and -98 fall through to the shared wait countdown below
        script: {
            switch (this.pendingOp) {
                // Op -110 waits for the camera and for playerActor's strike animation.
                case -110:
                    if (!this.tileMap.scrolling && !this.playerActor.animating) {
                        this.runScript();
                    }
                    break script;
                // A facing change waits only for the camera.
                case -109:
                    this.selectedActor = null;
                    if (!this.tileMap.scrolling) {
                        this.runScript();
                    }
                    break script;
                // An appearance waits until playerActor is no longer removed.
                case -107:
                    if (!this.playerActor.removed) {
                        this.runScript();
                    }
                    break script;
                case -106:
                    // Narration stays on screen until handleKey sees fire or key 7.
                    this.drawBottomText(graphics, this.narration);
                    break script;
                case -105:
                    // Op -105 pans the camera 4 pixels per axis per frame. The from values move
                    // toward the to values and are compared for equality, so the distance on each
                    // moving axis must be a multiple of 4.
                    if (this.panFromX != this.panToX) {
                        this.tileMap.scrollX += this.panStepX;
                        this.panFromX -= this.panStepX;
                    }
                    if (this.panFromY != this.panToY) {
                        this.tileMap.scrollY += this.panStepY;
                        this.panFromY -= this.panStepY;
                    }
                    if (this.panFromX == this.panToX && this.panFromY == this.panToY) {
                        this.runScript();
                    }
                    break script;
                case -104:
                    break;
                case -103:
                    // A vanish waits until playerActor has been removed.
                    if (this.playerActor.removed) {
                        this.runScript();
                    }
                    break script;
                case -102:
                    // Pose waits on unit -9. waitCounter is post-incremented, so the pose changes
                    // and the next step runs on the 21st frame.
                    if (this.waitCounter++ >= 20) {
                        this.tileMap.findSprite((byte) -9).pose = 1;
                        this.waitCounter = 0;
                        this.runScript();
                    }
                    break script;
                case -101:
                    if (this.waitCounter++ >= 20) {
                        this.tileMap.findSprite((byte) -9).pose = 0;
                        this.waitCounter = 0;
                        this.runScript();
                    }
                    break script;
                // Pose ops -100 and -99 finish at once.
                case -100:
                case -99:
                    this.runScript();
                    break script;
                case -98:
                    // Op -98 counts down here and again in the shared countdown below, so
                    // waitTicks 20 drops by 2 per frame. On the 11th frame it reads 0, the units'
                    // states are reset, and the shared test sees -1 and runs the next step.
                    if (this.waitTicks-- <= 0) {
                        for (int k = 0; k < this.actorIds.length; ++k) {
                            this.tileMap.findSprite(this.actorIds[k]).resetState();
                        }
                    }
                    break;
                case -97:
                    // Op -97 starts at 13, so the test passes on the 14th frame, when the flipped
                    // frames are turned off.
                    if (this.waitTicks-- <= 0) {
                        for (int k = 0; k < this.actorIds.length; ++k) {
                            this.tileMap.findSprite(this.actorIds[k]).flipFrame = false;
                        }
                        this.runScript();
                    }
                    break script;
                case -2:
                    // The cursor ops only show the cursor and do not start the next step here.
                    this.showCursor();
                    this.drawMode = 1;
                    break script;
                case 2:
                    this.selectedActor = null;
                    // A scripted walk waits until playerActor stops pathing.
                    if (!this.playerActor.pathing) {
                        this.runScript();
                    }
                    break script;
                case 6:
                case 7:
                    this.showCursor();
                    this.drawMode = 0;
                    break script;
                case 8:
                    // A scripted attack waits for the cast and, when there is a target, for its
                    // hit effect.
                    if (this.targetUnit != null) {
                        if (!this.playerActor.firing && !this.targetUnit.hitEffect) {
                            this.runScript();
                        }
                        break script;
                    }
                    if (!this.playerActor.firing) {
                        this.runScript();
                    }
                    break script;
                // Scripted skill, like battle state 14, but the fade only covers the band from y
                // 40 to 376.
                case 14:
                    if (this.tileMap.scrolling) {
                        return;
                    }
                    this.tileMap.skipTiles = true;
                    this.suspended = true;
                    if (fadeScreen(graphics, 0, 40, 352, 336)) {
                        this.suspended = true;
                        this.tileMap.paint(graphics, directGraphics);
                        if (this.drawSkillAnim(graphics, this.targetUnit)) {
                            this.tileMap.skipTiles = false;
                            this.suspended = false;
                            this.playerActor.resumeState();
                            this.runScript();
                        }
                        break script;
                    }
                    this.tileMap.paint(graphics, directGraphics);
                    this.tileMap.skipTiles = false;
                    break script;
                case 15:
                    this.tileMap.skipTiles = true;
                    this.suspended = true;
                    if (fadeScreen(graphics, 0, 40, 352, 336)) {
                        // The trap fires once, on the first frame after the fade completes.
                        if (this.pendingBattle) {
                            this.playerActor.triggerTrap((byte) -50);
                            this.pendingBattle = false;
                        }
                        this.suspended = true;
                        this.tileMap.paint(graphics, directGraphics);
                        if (this.applySpell(this.playerActor)) {
                            this.runScript();
                            this.tileMap.skipTiles = false;
                            this.suspended = false;
                        }
                        break script;
                    }
                    this.tileMap.paint(graphics, directGraphics);
                    this.tileMap.skipTiles = false;
                    break script;
                case 16:
                    // Scripted death: 15 frames, then a wait for the death animation to finish
                    // before the unit is removed.
                    if (this.tick >= 15) {
                        if (this.playerActor.finished) {
                            this.playerActor.remove(true);
                            this.runScript();
                        }
                        break script;
                    }
                    ++this.tick;
                    break script;
                default:
                    break script;
            }
            // Shared countdown used by op -104 and, after its own test, by -98. With -104 and
            // "20", the step ends on the 21st frame.
            if (this.waitTicks-- <= 0) {
                this.runScript();
            }
        }
        // tick counts frames since the step started; runScript resets it.
        ++this.tick;
    }

    /**
     * Draws the text in the outline colour at all eight one-pixel offsets, then the text itself on
     * top. Platform 2 uses a simple drop shadow instead.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outline) {
        if (platform == 2) {
            drawText(g, text, x, y, color, true);
            return;
        }
        g.setColor(outline);
        g.drawString(text, x - 1, y - 1, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x + 1, y - 1, 0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x - 1, y + 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.drawString(text, x + 1, y + 1, 0);
        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    private void showCursor() {
        this.tileMap.showOverlay = true;
        this.tileMap.showPlayer = true;
    }

    /**
     * Draws the cursor and the bobbing pointer above it. Tiles are staggered: each row is half a
     * tile tall and odd rows shift half a tile right, so cell (c, r) sits at c * tileWidth, plus
     * tileWidth / 2 when r is odd, and at r * tileHeight / 2, with the scroll added.
     */
    public final void drawCursor(Graphics graphics) {
        int selX = this.cursorX * this.tileMap.tileWidth + this.tileMap.scrollX;
        int selY = this.cursorY * this.tileMap.tileHeight / 2 + this.tileMap.scrollY;
        if (this.cursorY % 2 != 0) {
            selX += this.tileMap.tileWidth / 2;
        }
        selY -= 3;
        byte lift = 0;
        switch (this.drawMode) {
            case 0:
            case 3: {
                byte objectIndex;
                // A map object on the cell lifts the marker by that object's base height so it
                // sits on top; the same lift raises the pointer.
                if ((objectIndex = this.tileMap.objects[this.cursorY * this.tileMap.mapColumns + this.cursorX]) >= 0) {
                    graphics.drawImage(this.choiceImage, selX, selY - this.tileMap.objectBaseY[objectIndex], 0);
                } else {
                    graphics.drawImage(this.choiceImage, selX, selY, 0);
                }
                lift = objectIndex >= 0 ? this.tileMap.objectBaseY[objectIndex] : (byte) 0;
                break;
            }
            case 1: {
                selX += 5;
                selY += 2;
                byte objectIndex = this.tileMap.objects[this.cursorY * this.tileMap.mapColumns + this.cursorX];
                if (!this.tileMap.isBlocked(this.cursorX, this.cursorY, false, false)) {
                    // Mode 1 shows the player's trap icon at the cursor, lifted by an object only
                    // when the cell is free.
                    this.trapIcon.draw(graphics, selX, objectIndex >= 0 ? selY - this.tileMap.objectBaseY[objectIndex] : selY, 1, this.playerActor.trapId);
                } else {
                    this.trapIcon.draw(graphics, selX, selY, 1, this.playerActor.trapId);
                }
                lift = objectIndex >= 0 ? this.tileMap.objectBaseY[objectIndex] : (byte) 0;
                selX -= 5;
                break;
            }
            default:
                break;
        }
        selY -= 2;
        // pointX and pointY are kept for drawStatusPanel, which centres the unit name above them.
        this.pointX = selX + 12;
        this.pointY = selY - 25 - lift + this.pointTick;
        graphics.drawImage(this.pointImage, this.pointX, this.pointY, 0);

        ++this.pointTick;
        if (this.pointTick >= 5) {
            this.pointTick = 0;
        }
    }

    /**
     * Draws screen 8 inside a light frame: help or about text for kinds 1 and 3, and the two-page
     * settings for kind 2.
     */
    private void drawPanel(Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        drawFrame(graphics, directGraphics, 5, 5, 342, 406, true, new boolean[]{true, true, true, true});
        switch (this.menuKind) {
            case 1:
            case 3:
                if (this.menuPanel != null) {
                    this.menuPanel.draw(graphics);
                }
                this.drawButtons(graphics, null, "");
                return;
            case 2:
                switch (this.settingsPage) {
                    case 0:
                        drawCenteredItem(graphics, Messages.optSound, 0, 208 - fontHeight, (byte) 2, new int[]{16711680, 6710886});
                        drawCenteredItem(graphics, SoundPlayer.muted ? Messages.soundMutedText : Messages.soundActiveText, 0, 208, (byte) 2, new int[]{16777215, 6710886});
                        arrowIcon.draw(graphics, 334, 199, 1, 4);
                        break;
                    case 1: {
                        String title = Messages.optCursorKeys + " | " + (cursorKeys ? Messages.optOn : Messages.optOff);
                        // Operator precedence makes this (352 - width) >> 1, the left edge that
                        // centres the title.
                        int x = 352 - ScreenUtil.font.stringWidth(title) >> 1;
                        int lineH = ScreenUtil.font.getHeight();
                        // Vertical start that centres the five lines.
                        int top = 416 - lineH * 5 >> 1;
                        drawOutlinedText(graphics, title, x, top, 16711680, 6710886);
                        // Each diagonal is listed with its key digit, and the digits change with
                        // the control scheme.
                        drawOutlinedText(graphics, Messages.optUpLeft + ":" + (cursorKeys ? "2" : "4"), x, top + lineH, 16777215, 6710886);
                        drawOutlinedText(graphics, Messages.optUpRight + ":" + (cursorKeys ? "6" : "2"), x, top + lineH * 2, 16777215, 6710886);
                        drawOutlinedText(graphics, Messages.optDownLeft + ":" + (cursorKeys ? "4" : "8"), x, top + lineH * 3, 16777215, 6710886);
                        drawOutlinedText(graphics, Messages.optDownRight + ":" + (cursorKeys ? "8" : "6"), x, top + lineH * 4, 16777215, 6710886);
                        arrowIcon.draw(graphics, 0, 199, 1, 1);
                        break;
                    }
                    default:
                        break;
                }
                this.drawButtons(graphics, "", "");
                return;
            default:
                return;
        }
    }

    /**
     * Draws the soft-key arrows in the corners: one for any non-empty left hint; on the right,
     * "skip" bobs with pulseTick and any other non-empty text is drawn still.
     */
    private void drawHints(Graphics g, String left, String right) {
        if (left != null && !left.equals("")) {
            arrowIcon.draw(g, 5, 399 + this.pulseTick, 1, 2);
        }

        if (right != null && right.equals("skip")) {
            arrowIcon.draw(g, 335, 399 + this.pulseTick, 1, 2);
        } else if (right != null && !right.equals("")) {
            arrowIcon.draw(g, 335, 399, 1, 1);
        }

        ++this.pulseTick;
        if (this.pulseTick >= 5) {
            this.pulseTick = 0;
        }
    }

    /**
     * Draws up to four action labels around sprite: labels[0] above, [1] left, [2] right and [3]
     * below, matching up, left, right and down in handleKey. labelOffset pulls them toward the
     * sprite, and they slide out to their places as it shrinks.
     */
    private void drawLabels(Graphics g, BattleUnit sprite, String[] labels) {
        int baseX = sprite.drawX + this.tileMap.scrollX;
        int baseY = sprite.drawY + this.tileMap.scrollY - sprite.renderLayer;
        if (labels[0] != null) {
            drawYellowText(g, baseX - (ScreenUtil.font.stringWidth(labels[0]) >> 1), baseY - 25 - fontHeight + labelOffset, labels[0]);
        }
        if (labels[1] != null) {
            drawYellowText(g, baseX - 12 - ScreenUtil.font.stringWidth(labels[1]) + labelOffset, baseY - 10 - (fontHeight >> 1), labels[1]);
        }
        if (labels[2] != null) {
            drawYellowText(g, baseX + 8 - labelOffset, baseY - 10 - (fontHeight >> 1), labels[2]);
        }
        if (labels[3] != null) {
            drawYellowText(g, baseX - (ScreenUtil.font.stringWidth(labels[3]) >> 1), baseY + 1 - labelOffset, labels[3]);
        }

        labelOffset = labelOffset > 4 ? (byte) (labelOffset - 10) : (byte) 0;
    }

    /**
     * Draws the speaker portrait and the dialogue while the camera is still. With hudCols 56 and
     * cellSize 12, the portrait x is (352 - 336) / 2 = 8.
     */
    private void drawDialog(Graphics gfx) {
        if (this.tileMap.scrolling) {
            return;
        }
        int hudLeadIn = fontHeight * 2 + 15;
        drawPortrait(gfx, (352 - this.hudCols / 2 * cellSize) / 2, 416 - hudLeadIn - 60, this.portraitId);
        if (this.dialog != null) {
            this.dialog.draw(gfx);
            this.textReady = this.dialog.isFinished();
        }
    }

    private void drawCover(Graphics graphics) {
        if (!this.drawBackground) {
            return;
        }
        if (this.drawBackground) {
            this.drawBackground = false;
        }
        graphics.drawImage(this.coverImage, 0, 0, 0);
    }

    /**
     * Draws screen 2 for the current phase; when paused, the pause menu replaces everything.
     */
    private void drawGame(Graphics gfx) throws Exception {
        if (paused) {
            this.drawPauseMenu(gfx);
            return;
        }
        switch (phase) {
            case 0:
                this.tileMap.paint(gfx, directGraphics);
                fadeScreen(gfx, 0, 0, 352, 416);
                break;
            case 1:
                this.tileMap.paint(gfx, directGraphics);
                // Phase 1 is free movement: keyPressed forwards keys to playerActor.handleInput,
                // and fire ends it through nextPlayer.
                this.tileMap.update();
                this.drawStatusPanel(gfx, directGraphics);
                break;
            case 3:
                this.tileMap.paint(gfx, directGraphics);
                animateShutter(gfx, 15, true);
                this.drawDialog(gfx);
                this.tileMap.update();
                break;
            case 4:
                if (!this.suspended) {
                    this.tileMap.paint(gfx, directGraphics);
                }
                // During a cutscene drawScript steps the script; otherwise the battle state
                // machine runs and the status panel is drawn.
                if (scripted) {
                    this.drawScript(gfx);
                } else {
                    this.drawState(gfx, this.playerActor);
                    this.drawStatusPanel(gfx, directGraphics);
                    // The cursor states and the skill state show the right soft-key icon.
                    switch (this.state) {
                        case -2:
                        case 6:
                        case 7:
                        case 14:
                            this.drawButtons(gfx, null, "");
                            break;
                        default:
                            break;
                    }
                }
                this.tileMap.update();
                break;
            case 6: {
                this.tileMap.paint(gfx, directGraphics);
                // A box centred on the screen, holding the level-up text.
                int boxW = ScreenUtil.font.stringWidth(Messages.levelUpText) + 16;
                int boxH = fontHeight + 12;
                int boxX = (352 - boxW) / 2;
                int boxY = (416 - boxH) / 2;
                drawFrameAt(gfx, boxX, boxY, boxW, boxH);
                drawText(gfx, Messages.levelUpText, boxX + 8, boxY + 6, 16777215, true);
                animateShutter(gfx, 40, true);
                this.selectedActor = this.playerActor;
                this.drawStatusPanel(gfx, directGraphics);
                boolean hpDone = false;
                boolean attackDone = false;
                // The level-up counts hp and attack up by 1 per frame to the new level's table
                // values. When both arrive, play resumes, or the level is cleared if enemyUnits is
                // empty.
                if (this.playerActor.hp < BattleUnit.hpTable[this.playerActor.level]) {
                    this.playerActor.hp++;
                } else {
                    hpDone = true;
                }
                if (this.playerActor.attack < BattleUnit.attackTable[this.playerActor.level]) {
                    this.playerActor.attack++;
                } else {
                    attackDone = true;
                }
                if (hpDone && attackDone) {
                    phase = 4;
                    if (this.tileMap.enemyUnits.size() > 0) {
                        this.nextPlayer();
                        break;
                    }
                    this.showLevelClear();
                }
                break;
            }
            // Phase 13 fades, then advanceLevel loads the next stage or the ending.
            case 13:
                if (this.dimBg) {
                    animateShutter(gfx, 15, true);
                }
                if (fadeScreen(gfx, 0, 15, 352, 386)) {
                    this.advanceLevel();
                }
                break;
            // Phase 14 fades over the map, then startCutscene begins the stage script.
            case 14:
                this.tileMap.paint(gfx, directGraphics);
                animateShutter(gfx, 15, true);
                if (fadeScreen(gfx, 0, 15, 352, 386)) {
                    this.startCutscene();
                }
                break;
            default:
                break;
        }
        // Fixed caption at the bottom-left corner; anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
        gfx.setColor(65280);
        gfx.drawString("menu", 2, 415, 36);
        this.drawMessage(gfx);
    }

    /**
     * Soft-key icons, the left one at x 7 and the right one at x 328. A null argument hides that
     * side, and the strings themselves are not drawn.
     */
    private void drawButtons(Graphics graphics, String left, String right) {
        if (left != null) {
            this.buttonIcon.draw(graphics, 7, 396, 1, 1);
        }
        if (right != null) {
            this.buttonIcon.draw(graphics, 328, 396, 1, 2);
        }
    }

    /**
     * Draws a box. The light style draws only the corners; the dark style first draws nested
     * outlines and a translucent fill. One corner image serves all four corners: flipped
     * vertically at the top-left, rotated 180 degrees at the top-right, as is at the bottom-left,
     * and flipped horizontally at the bottom-right. Returns true.
     */
    private static boolean drawFrame(Graphics g, DirectGraphics dg, int x, int y, int w, int h, boolean light, boolean[] corners) {
        Image corner = light ? cornerImage1 : cornerImage2;
        int size = corner.getWidth();
        if (!light) {
            g.setColor(2920705);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(15728485);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
            g.setColor(12244787);
            g.drawRect(x + 3, y + 3, w - 7, h - 7);
            g.drawRect(x + 4, y + 4, w - 9, h - 9);
            dg.fillPolygon(new int[]{x + 5, x + 5 + (w - 11), x + 5 + (w - 11), x + 5}, 0,
                    new int[]{y + 5, y + 5, y + 5 + (h - 11), y + 5 + (h - 11)}, 0, 4, 1996488704);
            g.setColor(9873722);
            g.drawRect(x + 5, y + 5, w - 11, h - 11);
        }
        if (corners[0]) {
            dg.drawImage(corner, x, y, 0, DirectGraphics.FLIP_VERTICAL);
        }
        if (corners[1]) {
            dg.drawImage(corner, x + w - size, y, 0, DirectGraphics.ROTATE_180);
        }
        if (corners[2]) {
            g.drawImage(corner, x, y + h - size, 0);
        }
        if (corners[3]) {
            dg.drawImage(corner, x + w - size, y + h - size, 0, DirectGraphics.FLIP_HORIZONTAL);
        }
        return true;
    }

    /**
     * Loading screen: black background, the loading label and the loading sprite.
     */
    private void drawLoading(Graphics graphics) {
        graphics.translate(0, 0);
        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        drawOutlinedText(graphics, Messages.loadingText, 166, 198, 16764006, 6710886);
        this.dcrenSprite.draw(graphics, 141, 213);
    }

    /**
     * Draws the main menu in a dark frame sized to the widest item plus 20 pixels. Item 5 is
     * skipped when the edition is "0" and the rows close up, and item 1 is greyed without a save.
     * keyPressed moves menuCursor past the same items.
     */
    private void drawMainMenu(Graphics g) {
        int lineH = fontHeight + 2;
        g.drawImage(this.coverImage, 0, 0, 0);

        int mw = 0;
        for (int k = 0; k < mainMenu.length; k++) {
            if (ScreenUtil.font.stringWidth(mainMenu[k]) > mw) {
                mw = ScreenUtil.font.stringWidth(mainMenu[k]);
            }
        }

        int mh = mainMenu.length * lineH;
        int startX = (352 - mw) / 2;
        int y = (416 - mh) / 2;
        drawFrame(g, directGraphics, startX - 10, y - 10, mw + 20, mh + 20, false, new boolean[]{true, true, true, true});

        for (int k = 0; k < mainMenu.length; k++) {
            if (!Main.midlet.edition.equals("0") || k != 5) {
                if (k == this.menuCursor) {
                    drawCenteredItem(g, mainMenu[k], startX, y, (byte) 2, new int[]{16763904, 0});
                } else {
                    drawCenteredItem(g, mainMenu[k], startX, y, (byte) 2, new int[]{k == 1 && !this.hasSave ? 13421772 : 16777215, 0});
                }
                y += lineH;
            }
        }

        drawButtons(g, "", null);
    }

    /**
     * Centres item across the 352-pixel width, draws it plain (style 0), with a shadow (1) or
     * outlined (2), and returns the left edge it used.
     */
    private int drawCenteredItem(Graphics graphics, String item, int x, int y, byte style, int[] color) {
        int left = 352 - ScreenUtil.font.stringWidth(item) >> 1;
        switch (style) {
            case 0:
                graphics.setColor(color[0]);
                graphics.drawString(item, left, y, 0);
                break;
            case 1:
                drawText(graphics, item, left, y, color[0], true);
                break;
            case 2:
                drawOutlinedText(graphics, item, left, y, color[0], color[1]);
                break;
            default:
                break;
        }
        return left;
    }

    /**
     * Gallery screen: the image is centred above a bottom bar that holds the caption. For the
     * first three frames after showMgScreen, the image area flashes black, white and black.
     */
    private void drawMgScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        int barHeight = fontHeight * 2 + 10;
        graphics.setColor(16004);
        graphics.fillRect(0, 416 - barHeight, 352, barHeight);
        if (this.mgImage != null) {
            graphics.drawImage(this.mgImage, 352 - this.mgImage.getWidth() >> 1, 416 - barHeight - this.mgImage.getHeight() >> 1, 0);
            if (this.mgText != null) {
                this.mgText.draw(graphics);
            }
            if (this.flashTick < 3) {
                graphics.setColor((this.flashTick & 1) == 0 ? 0 : 16777215);
                graphics.fillRect(352 - this.mgImage.getWidth() >> 1, 416 - barHeight - this.mgImage.getHeight() >> 1, this.mgImage.getWidth(), this.mgImage.getHeight());
                ++this.flashTick;
            }
        }

        arrowIcon.draw(graphics, 334, 416 - barHeight - 18 >> 1, 1, 4);
        arrowIcon.draw(graphics, 0, 416 - barHeight - 18 >> 1, 1, 1);
        drawButtons(graphics, null, "");
    }

    /**
     * Draws a non-negative number from numbersImage. For each digit d, a 7 by 10 clip is set at
     * the pen and the strip is drawn shifted left by 7 * d, so that glyph d shows through; the pen
     * then moves spacing + 6 pixels. A string that starts with "-" draws nothing, and "0" draws
     * the first glyph.
     */
    public static final void drawNumber(Graphics g, String digits, int x, int y, int spacing) {
        if (digits.startsWith("-")) {
            return;
        }
        int drawX = x;
        int end = 1;
        int length = digits.length();
        if (!digits.equals("0")) {
            for (int k = 0; k < length; ++k) {
                int digit = Integer.parseInt(digits.substring(k, end));
                int imageX = drawX - 7 * digit;
                g.setClip(imageX + 7 * digit, y, 7, 10);
                g.drawImage(numbersImage, imageX, y, 0);
                ++end;
                drawX += spacing + 7 - 1;
            }
        } else {
            g.setClip(x, y, 7, 10);
            g.drawImage(numbersImage, x, y, 0);
        }
        // The clip is restored to the full screen for later drawing.
        g.setClip(0, 0, 352, 416);
    }

    private void drawYellowText(Graphics g, int x, int y, String text) {
        drawOutlinedText(g, text, x, y, 16776960, 0);
    }

    /**
     * Pause menu; the item under menuCursor is drawn in the highlight colour.
     */
    private void drawPauseMenu(Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        int lineH = fontHeight + 2;
        drawFrame(graphics, directGraphics, 5, 5, 342, 406, true, new boolean[]{true, true, true, true});
        int y = (416 - lineH * pauseMenu.length) / 2;
        for (int k = 0; k < pauseMenu.length; k++) {
            if (k == this.menuCursor) {
                drawCenteredItem(graphics, pauseMenu[k], 0, y, (byte) 2, new int[]{16711680, 6710886});
            } else {
                drawCenteredItem(graphics, pauseMenu[k], 0, y, (byte) 2, new int[]{16777215, 6710886});
            }
            y += lineH;
        }

        drawButtons(graphics, "", "");
    }

    /**
     * Returns true once the animation is over. Kind 0 moves 12 left and 6 down per frame until it
     * is within 10 pixels of effectX: 232, 220, 208, 196, then contact at 184. It then applies
     * level * 5 to the target and retreats 4 left and 2 up per frame, and finishes off the left
     * edge once the target's hit effect has ended. Kind 1 plays the panda sequence in place until
     * it finishes, applies the effect, then drifts 4 left and 2 down per frame until x reaches 0.
     * At level 3 the effect is takeHit(15). Kind 2 flies like kind 0 from its own start.
     */
    private boolean drawSkillAnim(Graphics g, BattleUnit target) {
        switch (this.animKind) {
            case 0:
            case 2:
                if (this.animating) {
                    // Within 10 pixels of effectX the hit lands once, and animating drops so the
                    // following frames retreat.
                    if (this.spriteX <= this.effectX + 10) {
                        this.diaoSprite.setSequence(1);
                        this.diaoSprite.draw(g, this.spriteX, this.spriteY + 15);
                        target.takeHit((byte) (this.playerActor.level * 5));
                        this.animating = false;
                    } else {
                        this.diaoSprite.setSequence(0);
                        this.diaoSprite.draw(g, this.spriteX, this.spriteY + 15);
                        this.spriteX -= 12;
                        this.spriteY += 6;
                    }
                } else {
                    this.diaoSprite.setSequence(2);
                    this.diaoSprite.draw(g, this.spriteX, this.spriteY + 15);
                    this.spriteX -= 4;
                    this.spriteY -= 2;
                }

                if (this.spriteX <= 0 && !target.hitEffect) {
                    return true;
                }
                break;
            case 1:
                if (this.animating) {
                    // Sprite.draw returning true ends the in-place part, and the hit lands on that
                    // frame.
                    this.animating = !this.pandaSprite.draw(g, this.effectX, this.effectY);
                    if (!this.animating) {
                        target.takeHit((byte) (this.playerActor.level * 5));
                    }
                    break;
                }
                this.pandaSprite.setSequence(1);
                this.pandaSprite.draw(g, this.effectX, this.effectY);
                if (this.effectX <= 0) {
                    return true;
                }
                this.effectY += 2;
                this.effectX -= 4;
                break;
            default:
                break;
        }

        return false;
    }

    /**
     * Maps a sprite id to arguments for the portrait sheet. Ids without a case use 1, 1, and -20
     * and -21 draw nothing.
     */
    private void drawPortrait(Graphics g, int x, int y, int kind) {
        switch (kind) {
            case -23:
            case -18:
            case -17:
            case -12:
                this.portraitIcons.draw(g, x, y, 1, 5);
                return;
            case -22:
                this.portraitIcons.draw(g, x, y, 1, 2);
                return;
            case -21:
            case -20:
                return;
            case -19:
                this.portraitIcons.draw(g, x, y, 2, 1);
                return;
            case -16:
            case -15:
            case -13:
            case -11:
            case -10:
                this.portraitIcons.draw(g, x, y, 2, 2);
                return;
            case -14:
                this.portraitIcons.draw(g, x, y, 2, 5);
                return;
            case -8:
                this.portraitIcons.draw(g, x, y, 2, 3);
                return;
            case -7:
                this.portraitIcons.draw(g, x, y, 2, 4);
                return;
            case -6:
                this.portraitIcons.draw(g, x, y, 1, 4);
                return;
            case -5:
                this.portraitIcons.draw(g, x, y, 1, 3);
                return;
            default:
                this.portraitIcons.draw(g, x, y, 1, 1);
                return;
        }
    }

    /**
     * Kinds -20 and -21 get no frame or stats here, and drawPortrait also draws nothing for
     * them. HP below 0 shows as 0, and the level is shown one-based. The name is placed above the
     * pointer position from drawCursor.
     */
    private void drawStatusPanel(Graphics graphics, DirectGraphics dg) {
        if (dg == null) {
            dg = DirectUtils.getDirectGraphics(graphics);
        }
        if (this.selectedActor == null) {
            return;
        }
        // The panel is two text lines plus 20 pixels tall and sits 20 pixels above the bottom
        // edge.
        int panelH = fontHeight * 2 + 20;
        int sy = 416 - panelH - 20;
        if (this.selectedActor.kind != -20 && this.selectedActor.kind != -21 && phase != 6) {
            drawFrame(graphics, dg, 0, sy, 352, panelH, false, new boolean[]{true, true, true, true});
        }

        drawPortrait(graphics, 2, sy - 58, this.selectedActor.kind);

        if (phase != 6) {
            String name = TileMap.nameOf(this.selectedActor.kind);
            drawOutlinedText(graphics, name, this.pointX - (ScreenUtil.font.stringWidth(name) >> 1) + 3, this.pointY - fontHeight, 16776960, 0);
        }

        if (this.selectedActor.kind != -20 && this.selectedActor.kind != -21) {
            graphics.setColor(16777215);
            sy += 10;
            drawOutlinedText(graphics, Messages.lblHp + ":" + (this.selectedActor.hp < 0 ? 0 : (int) this.selectedActor.hp) + " " + Messages.lblMp + ":" + this.selectedActor.mp, 8, sy, 16777215, 0);
            int nextY = sy + fontHeight;
            drawOutlinedText(graphics, Messages.lblAtk + ":" + this.selectedActor.attack + " " + Messages.lblLv + ":" + (this.selectedActor.level + 1), 8, nextY, 16777215, 0);
        }
    }

    /**
     * Breaks text by character count, not by pixel width, and draws each piece outlined on its own
     * line. With 28 per line, 60 characters give pieces of 28, 28 and 4.
     */
    private void drawWrapped(Graphics g, String text, int x, int y, byte charCount, int color) {
        int yPos = y;
        g.setColor(color);
        String remaining = text;
        while (remaining.length() > charCount) {
            drawOutlinedText(g, remaining.substring(0, charCount), x, yPos, color, 0);
            yPos += fontHeight;
            remaining = remaining.substring(charCount);
        }
        if (remaining.length() > 0) {
            drawOutlinedText(g, remaining, x, yPos, color, 0);
        }
    }

    /**
     * Plain text with an optional black drop shadow one pixel down and to the right.
     */
    public static final void drawText(Graphics g, String text, int x, int y, int color, boolean shadow) {
        if (shadow) {
            g.setColor(0);
            g.drawString(text, x + 1, y + 1, 0);
        }

        g.setColor(color);
        g.drawString(text, x, y, 0);
    }

    /**
     * Narration block. It is centred using charsPerLine * cellSize (28 * 12 = 336, so x is 8) and
     * raised one line for each full charsPerLine characters: 60 characters give 60 / 28 + 1 = 3
     * lines.
     */
    private void drawBottomText(Graphics graphics, String text) {
        int textX = (352 - charsPerLine * cellSize) / 2;
        int textY = 416 - (text.length() / charsPerLine + 1) * fontHeight + 10;
        graphics.setColor(16776960);
        drawWrapped(graphics, text, textX, textY + 5, charsPerLine, 16776960);
    }

    /**
     * Applies the trap's effect to unit once its charged flag is clear: mode 1 adds nothing, 2
     * snares the unit so it skips its next turn, and 3 stuns it. It returns false while the unit
     * is charged, and for any other mode, so callers keep calling it each frame.
     */
    private boolean applySpell(BattleUnit unit) {
        switch (this.spellKind) {
            case 1:
                if (!unit.charged) {
                    return true;
                }
                break;
            case 2:
                if (!unit.charged) {
                    unit.snared = true;
                    return true;
                }
                break;
            case 3:
                if (!unit.charged) {
                    unit.stunned = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Ends a stage script. Stages 0, 1 and 3 go to the phase 13 fade, which loads the next stage.
     * Stage 10 opens the two ending pages. Every other stage enters battle with state 17 through
     * beginBattle. The script queue and the music are dropped.
     */
    private void endScript() {
        this.scriptQueue.removeAllElements();
        scripted = false;
        // loadStage holds stage + 1, so this switches on the stage itself.
        switch (loadStage - 1) {
            case 0:
            case 1:
            case 3:
                fadeToNextStage();
                break;
            case 10:
                showEnding((byte) 2);
                break;
            default:
                beginBattle();
                break;
        }

        // The current track is released and stopped, then every player is stopped and the
        // reference is dropped.
        if (this.music != null) {
            this.music.release();
            this.music.stop();
        }

        if (this.music != null) {
            SoundPlayer.stopAll();
            this.music = null;
        }

        this.scriptData = null;
        this.scriptQueue = null;
        this.dimBg = true;
    }

    /**
     * Turns attacker toward target, starts its cast with damage from damageFor, and waits in state
     * 10.
     */
    private void startAttack(BattleUnit attacker, BattleUnit target) {
        attacker.dir = TileMap.turnDirection((byte) attacker.tileX, (byte) attacker.tileY, (byte) target.tileX, (byte) target.tileY);
        attacker.startCast(false, target, damageFor(attacker, target));
        this.state = 10;
    }

    /**
     * Checks whether attacker can hit target from cell. If the attacker already stands on that
     * cell inside the reach grid, the attack starts now. Otherwise a route to the cell is searched
     * and left in candidatePaths, and the result is whether one was found.
     */
    private boolean tryAttackFrom(byte[] cell, BattleUnit attacker, BattleUnit target) {
        if (cell == null) {
            return false;
        }
        int index;
        if ((index = indexOfCell(this.reachableCells, cell[0], cell[1])) > -1 && cell[0] == attacker.tileX && cell[1] == attacker.tileY) {
            attacker.focus(false);
            this.startAttack(attacker, target);
            return true;
        }
        if (index > -1) {
            this.candidatePaths = findPathOrRetry(index, attacker.speed);
            return this.candidatePaths != null;
        }
        return false;
    }

    /**
     * Releases the stage and runs load job 5, which reloads the cover and returns to the main
     * menu.
     */
    private void quitToMenu() throws Exception {
        this.tileMap.release();
        printMemory();
        this.menuCursor = 0;
        this.startLoading((byte) 5);
    }

    private static void drawFrameAt(Graphics g, int x, int y, int w, int h) {
        drawFrame(g, directGraphics, x, y, w, h, false, new boolean[]{true, true, true, true});
    }

    /**
     * Opens the ending on screen 12 at page 0 of pages, darkening in.
     */
    private void showEnding(byte pages) {
        this.endingPage = 0;
        this.endingPages = pages;
        this.buildEndingPanel();
        screenId = 12;
        setFade(true);
    }

    /**
     * Phase 13 fades, and drawGame then calls advanceLevel.
     */
    private void fadeToNextStage() {
        phase = 13;
        setFade(true);
    }

    /**
     * After stage 8 come the two ending pages; otherwise the next stage loads through phase 2.
     */
    private void advanceLevel() throws Exception {
        if (this.stage >= 8) {
            this.showEnding((byte) 2);
        } else {
            this.stage++;
            this.startLoading((byte) 2);
        }
        this.dimBg = false;
    }

    /**
     * Game-over screen 5: fire reloads the saved stage and key 7 quits to the menu.
     */
    private void showGameOver() {
        screenId = 5;
        setFade(true);
    }

    /**
     * Level-clear screen 6, with the banner sliding in from 20 pixels; fire advances.
     */
    private void showLevelClear() {
        screenId = 6;
        this.bannerOffset = 20;
        setFade(true);
    }

    /**
     * Returns the cells of one attack line from (x, y) in direction dir and flags each of them in
     * the overlay. With move 0 the line is the single adjacent cell. Otherwise the adjacent cell
     * is passed over: slots 1 and 2 hold the cells two and three steps out, and slot 0 stays null.
     * A blocked cell or the map edge ends the line and leaves the later slots null.
     */
    private byte[][] buildPath(byte x, byte y, byte dir, byte move) {
        int count = move == 0 ? 1 : 3;
        byte[][] cells = new byte[count][];
        int start = move == 0 ? 0 : 1;
        if (move != 0) {
            byte[] first = this.tileMap.nextCell(x, y, dir, true);
            if (first == null) {
                return cells;
            }
            x = first[0];
            y = first[1];
        }

        for (int k = start; k < count; ++k) {
            byte cellX;
            byte cellY;
            if (k == start) {
                cellX = x;
                cellY = y;
            } else {
                cellX = cells[k - 1][0];
                cellY = cells[k - 1][1];
            }

            byte[] next;
            if ((next = this.tileMap.nextCell(cellX, cellY, dir, true)) == null || this.tileMap.isBlocked(next[0], next[1], false, false)) {
                break;
            }

            cells[k] = next;
            this.tileMap.overlayFlags[next[0]][next[1]] = 1;
        }

        return cells;
    }

    /**
     * Greedy step for findPath in the wide grid of side size. Each neighbour gets its pathCost, or
     * size + size when it is off the grid, already visited, barred by a retry, unmapped or
     * blocked. The cheapest wins, ties going to the lower direction. Returns {mapX, mapY, gridX,
     * gridY}, or null when every neighbour scores size + size.
     */
    private byte[] chooseStep(byte fromX, byte fromY, byte targetX, byte targetY, byte size, Vector visited) {
        int[] costs = new int[4];
        byte[][] cells = new byte[4][];
        byte[][] resultCells = new byte[4][];
        for (int i = 0; i < 4; ++i) {
            cells[i] = neighborCell(fromX, fromY, (byte) i, size);
            if (cells[i] != null) {
                byte cx = cells[i][0];
                byte cy = cells[i][1];
                // Applies once per retry: the recorded first step is barred and retryRoute is
                // cleared.
                if (this.retryRoute && cx == this.recordX && cy == this.recordY) {
                    this.retryRoute = false;
                    costs[i] = size + size;
                } else if (visited.contains(cx + "" + cy)) {
                    costs[i] = size + size;
                } else {
                    byte[] candidate;
                    try {
                        // The wide grid is indexed as cy * size + cx; an out-of-range slot ends
                        // the search with null.
                        candidate = this.wideCells[cy * size + cx];
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                    if (candidate != null && !this.tileMap.isBlocked(candidate[0], candidate[1], false, false)) {
                        resultCells[i] = new byte[4];
                        resultCells[i][0] = candidate[0];
                        resultCells[i][1] = candidate[1];
                        resultCells[i][2] = cx;
                        resultCells[i][3] = cy;
                        costs[i] = pathCost(cx, cy, targetX, targetY, fromX, fromY);
                    } else {
                        costs[i] = size + size;
                    }
                }
            } else {
                costs[i] = size + size;
            }
        }

        int bestCost = costs[0];
        int best = 0;
        for (int i = 0; i < 4; ++i) {
            if (costs[i] < bestCost) {
                best = i;
                bestCost = costs[i];
            }
        }

        // The first choice of a search is remembered in case a retry is needed.
        if (this.recordTile) {
            this.recordX = cells[best][0];
            this.recordY = cells[best][1];
            this.recordTile = false;
        }

        return resultCells[best];
    }

    /**
     * The two sides of a unit facing dir: directions 2 and 3 for 0 or 1, and 0 and 3 for 2 or 3.
     * Any other value gives {0, 0}.
     */
    private static byte[] directionPair(byte dir) {
        byte[] pair = new byte[2];
        switch (dir) {
            case 0:
            case 1:
                pair[0] = 2;
                break;
            case 2:
            case 3:
                pair[0] = 0;
                break;
            default:
                return pair;
        }
        pair[1] = 3;
        return pair;
    }

    /**
     * Maps raw key codes to game actions, with a separate table for platform 2. Both tables map
     * some codes to 7, the value the handlers treat as cancel or back. Anything else gives 10000,
     * which matches no case.
     */
    public final int getGameAction(int keyCode) {
        if (platform == 2) {
            switch (keyCode) {
                case 1:
                case KEY_NUM2:
                    return UP;
                case 2:
                case KEY_NUM4:
                    return LEFT;
                case 5:
                case KEY_NUM6:
                    return RIGHT;
                case 6:
                case KEY_NUM8:
                    return DOWN;
                case 11:
                case 21:
                    return 7;
                case 20:
                case 22:
                case KEY_NUM5:
                    return FIRE;
                default:
                    break;
            }
        } else {
            switch (keyCode) {
                case 1:
                case KEY_NUM2:
                    return UP;
                case 2:
                case KEY_NUM8:
                    return DOWN;
                case 3:
                case KEY_NUM4:
                    return LEFT;
                case 4:
                case KEY_NUM6:
                    return RIGHT;
                case 5:
                case 6:
                case KEY_NUM5:
                    return FIRE;
                case 7:
                case 11:
                    return 7;
                default:
                    break;
            }
        }
        return 10000;
    }

    /**
     * Damage based on where the attacker stands relative to the target's facing: the full attack,
     * a half, a third, or 0, chosen by relativeDirection of the two facings. Attack 30 deals 30,
     * 15 or 10, since integer division rounds down.
     */
    private static int damageFor(BattleUnit attacker, BattleUnit target) {
        switch (TileMap.relativeDirection(attacker.dir, target.dir)) {
            case 0:
                return attacker.attack;
            case 1:
                return attacker.attack / 2;
            case 2:
                return attacker.attack / 3;
            default:
                return 0;
        }
    }

    /**
     * Neighbour of a grid slot inside a size-by-size square: 0 up, 1 down, 2 left, 3 right; null
     * at the edge.
     */
    private static byte[] neighborCell(byte x, byte y, byte dir, byte size) {
        switch (dir) {
            case 0:
                if (y > 0) {
                    return new byte[]{x, (byte) (y - 1)};
                }
                break;
            case 1:
                if (y < size - 1) {
                    return new byte[]{x, (byte) (y + 1)};
                }
                break;
            case 2:
                if (x % size > 0) {
                    return new byte[]{(byte) (x - 1), y};
                }
                break;
            case 3:
                if (x % size < size - 1) {
                    return new byte[]{(byte) (x + 1), y};
                }
                break;
            default:
                break;
        }

        return null;
    }

    /**
     * Routes unit to a map cell within a reach grid of range 7. This rebuilds reachableCells and
     * the overlay.
     */
    private Vector pathTo(BattleUnit unit, byte targetX, byte targetY) {
        buildReach(unit, (byte) 7);
        return findPathOrRetry(indexOfCell(this.reachableCells, targetX, targetY), (byte) 7);
    }

    /**
     * A straight run of count cells through (cx, cy), with the centre in slot count / 2. One
     * direction fills the higher slots and the opposite direction the lower ones. A side stops at
     * the map edge or where nextCell's third value is 2 or more, and its later slots stay null.
     * For count 5, slots 3 and 4 are filled on one side and 1 and 0 on the other.
     */
    private byte[][] lineCells(byte cx, byte cy, int count, boolean vertical) {
        byte[][] cells = new byte[count][];
        byte half = (byte) (count / 2);
        byte upIdx = (byte) (count / 2);
        byte downIdx = (byte) (count / 2);
        cells[count / 2] = new byte[]{cx, cy};
        byte[] leftNode = new byte[]{cx, cy};
        byte[] rightNode = new byte[]{cx, cy};
        for (int i = 0; i < half; ++i) {
            ++upIdx;
            --downIdx;
            if (leftNode != null) {
                byte[] left;
                if ((left = this.tileMap.nextCell(leftNode[0], leftNode[1], vertical ? (byte) 3 : (byte) 1, false)) != null && left[2] < 2) {
                    cells[upIdx] = new byte[2];
                    cells[upIdx][0] = left[0];
                    cells[upIdx][1] = left[1];
                    leftNode[0] = left[0];
                    leftNode[1] = left[1];
                } else {
                    leftNode = null;
                }
            }
            if (rightNode != null) {
                byte[] right;
                if ((right = this.tileMap.nextCell(rightNode[0], rightNode[1], vertical ? (byte) 2 : (byte) 0, false)) != null && right[2] < 2) {
                    cells[downIdx] = new byte[2];
                    cells[downIdx][0] = right[0];
                    cells[downIdx][1] = right[1];
                    rightNode[0] = right[0];
                    rightNode[1] = right[1];
                } else {
                    rightNode = null;
                }
            }
        }
        return cells;
    }

    /**
     * Builds the range-by-range diamond of map cells around unit. The middle row is a lineCells
     * run in directions 3 and 2. Each inner column then gets a run in directions 1 and 0 through
     * its middle-row cell, 3 long at first, growing by 2 up to the centre column and then
     * shrinking. For range 5 the columns hold up to 1, 3, 5, 3 and 1 cells, and range 7 gives 1,
     * 3, 5, 7, 5, 3, 1. An odd range keeps the unit in the centre.
     */
    private byte[][] diamondCells(BattleUnit unit, byte range) {
        byte[][] allCells = new byte[range * range][];
        byte[][] midLine = lineCells((byte) unit.tileX, (byte) unit.tileY, range, true);
        for (int col = 0; col < range; ++col) {
            int index = range / 2 * range + col;
            if (midLine[col] != null) {
                allCells[index] = new byte[2];
                allCells[index][0] = midLine[col][0];
                allCells[index][1] = midLine[col][1];
            }
        }

        int span = 3;
        for (int col = 1; col < range - 1; ++col) {
            int top = range / 2 - span / 2;
            int mid = range / 2 * range + col;
            if (allCells[mid] != null) {
                byte[][] column = lineCells(allCells[mid][0], allCells[mid][1], span, false);
                for (int row = top; row < top + span; ++row) {
                    int index = row * range + col;
                    if (column[row - top] != null) {
                        allCells[index] = new byte[2];
                        allCells[index][0] = column[row - top][0];
                        allCells[index][1] = column[row - top][1];
                    }
                }
            }

            if (col >= range / 2) {
                span -= 2;
            } else {
                span += 2;
            }
        }

        return allCells;
    }

    /**
     * Opens the named record store and reads key; returns null if anything fails.
     */
    private static String readRecord(String recordName, String key) {
        String data = null;

        try {
            RecordStorage store = new RecordStorage();
            store.open(recordName);
            data = RecordStorage.readString(key);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Enemy units are checked first. Player units are only eligible when the player's
     * skill is 2, and never on the player's own tile.
     */
    private BattleUnit unitAt(byte x, byte y) {
        for (int i = 0; i < this.tileMap.enemyUnits.size(); ++i) {
            BattleUnit sprite = (BattleUnit) this.tileMap.enemyUnits.elementAt(i);
            if (x == sprite.tileX && y == sprite.tileY) {
                return sprite;
            }
        }

        if (this.playerActor.skill == 2) {
            for (int j = 0; j < this.tileMap.playerUnits.size(); ++j) {
                BattleUnit ally = (BattleUnit) this.tileMap.playerUnits.elementAt(j);
                if (x == ally.tileX && y == ally.tileY && (x != this.playerActor.tileX || y != this.playerActor.tileY)) {
                    return ally;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Stages 0, 3, 6 and 8 show an intro text page first on screen 4. Other stages go straight to
     * fadeToCutscene with the confirm already taken.
     */
    private void showStageIntro() {
        String[] menuItems;
        switch (this.stage) {
            case 0:
                menuItems = Messages.stageIntro1;
                break;
            case 3:
                menuItems = Messages.stageIntro2;
                break;
            case 6:
                menuItems = Messages.stageIntro3;
                break;
            case 8:
                menuItems = Messages.stageIntro4;
                break;
            default:
                this.awaitingConfirm = true;
                this.fadeToCutscene();
                return;
        }

        int lineH = ScreenUtil.font.getHeight();
        this.menuPanel = new TextPanel(menuItems, 10, 10, ScreenUtil.screenWidth - 30, lineH, (ScreenUtil.screenHeight - 10) / lineH, ScreenUtil.font);
        this.menuPanel.layout();
        this.menuPanel.reset();
        screenId = 4;
    }

    /**
     * Opens gallery page idx on screen 127 and restarts the flash; when the image is missing only
     * the caption shows.
     */
    private void showMgScreen(int idx) {
        this.mgIndex = idx;
        this.flashTick = 0;
        this.mgImage = loadImageOrNull("/res/mg" + this.mgIndex + ".png");
        this.mgText = new TextPanel(mgTitles[this.mgIndex], 10, 416 - fontHeight * 2 - 10, ScreenUtil.screenWidth - 20, fontHeight, 3, ScreenUtil.font);
        screenId = 127;
    }

    /**
     * When the canvas is hidden, the game pauses if it is on screen 2 or 4.
     */
    public final void hideNotify() {
        this.pauseGame();
    }

    /**
     * Starts a dialogue sequence in phase 3 from its first line; handleDialogKey moves through the
     * rest.
     */
    private void startScript(String[] linesData) {
        this.selectedActor = null;
        phase = 3;
        this.textIndex = 0;
        this.scriptLines = linesData;
        this.textReady = false;
        this.textCount = (byte) this.scriptLines.length;
        this.textActive = true;
        this.pendingLoad = true;
        this.loadScriptLine();
    }

    /**
     * Builds a stage's cutscene step list. Each step is an opcode string followed by the operands
     * runScript casts to: byte arrays of sprite ids, facings or cells, id strings (null or "null"
     * for none), and for -108 a String[] of "id:text" lines. Stages without a case get a single
     * dialogue step.
     */
    private void buildScript(int levelIndex) {
        switch (levelIndex) {
            case 0:
                // Stage 0 opens with a pan from tile (6, 34) to (6, 20), and loadStage centres the
                // camera on (6, 34) to match.
                this.scriptData = new Object[]{"-105", new byte[]{6, 34, 6, 20}, "-109", new byte[]{-19, -9, -14}, new byte[]{1, 1, 2}, null, "-109", new byte[]{-9}, new byte[]{2}, "-9", "-108", new String[]{"-9:Jenderal, bagaimana keadaan negara hari ini?"}, "-109", new byte[]{-19}, new byte[]{3}, "-19", "-108", new String[]{"-19:Gubernur telah melakukan tugasnya dengan baik, menjaga keamanan negara dan kehidupan masyarakat kini membaik."}, "-109", new byte[]{-9}, new byte[]{1}, "-9", "-108", new String[]{"-9:Kerja bagus."}, "-100", "-108", new String[]{"-9:Cough ...", "-14:Tuanku, apakah kamu baik-baik saja? Tolong istirahatlah dan jangan bekerja terlalu keras."}, "-102", "-108", new String[]{"-9:(Sighs) Meskipun bangsa kita bersatu, masih banyak negara yang kalah melakukan pemberontakan di luar sana. Untuk stabilitas kami, kami tidak bisa bertarung sekarang. Itulah yang aku khawatirkan.", "-14:Tuanku, mengapa tidak membiarkan gubernur Guangming atau kakak laki-lakiku Huanmie memerintahkan ekspedisi untukmu?", "-19:(Aku adalah kepala jenderal dan dia tidak menyebutkan namaku! Dasar payah. )"}, "2", "1", "-17", new byte[]{10, 31, 1}, "-109", new byte[]{-18, -12}, new byte[]{1, 1}, null, "2", "1", "-17", new byte[]{9, 28, 1}, "2", "1", "-17", new byte[]{7, 25, 1}, "-108", new String[]{"-17:Yang Mulia!"}, "-109", new byte[]{-9}, new byte[]{1}, "-9", "-108", new String[]{"-9:Apa yang salah?", "-17:Gubernur Youming, Huanmie ..."}, "-109", new byte[]{-14}, new byte[]{1}, null, "-99", "-97", new byte[]{-14, -19, -9}, "-108", new String[]{"-9:Huanmie! Apa yang terjadi?", "-14:Kakakku? Apa yang terjadi padanya?", "-17:Gubernur Huanmie telah mengontrol sebagian besar pasukan tengkorak dan memberontak di utara!", "-14:Ini tidak mungkin. Bagaimana mungkin kakakku ..."}, "-101", "-108", new String[]{"-9:Bagaimana Huanmie, pemberontakan?", "-9:(Pingsan)"}, "-100", "-109", new byte[]{-14}, new byte[]{2}, "-14", "-108", new String[]{"-14:Tuanku!", "-19:(Haha, seperti yang ku harapkan, waktuku telah tiba!)"}, "-103", new byte[]{-19}, "-19", "-107", new byte[]{-19}, new byte[][]{{8, 26}}, "-19", "8", new byte[]{-19}, new byte[]{-17}, "-108", new String[]{"-17:Ahhh..."}, "16", "-17", "-109", new byte[]{-19}, new byte[]{1}, "-19", "-108", new String[]{"-19:Kalian berdua boleh pergi sekarang. Ingat, jika aku mendengar orang lain berbicara soal penyakit Raja, Kamu akan tahu akibatnya apa yang menantimu dan keluargamu."}, "-109", new byte[]{-18, -12}, new byte[]{0, 2}, "" + null, "-108", new String[]{"-12:(Gemetaran) Ya tuan.", "-18:(Gemetaran) Ya tuan."}, "2", "2", "-12", new byte[]{11, 29, 0}, "-18", new byte[]{9, 33, 0}, "2", "2", "-12", new byte[]{12, 31, 0}, "-18", new byte[]{10, 35, 0}, "2", "1", "-18", new byte[]{11, 35, 0}, "-109", new byte[]{-19}, new byte[]{0}, "-19", "-108", new String[]{"-19:Ratu, kami tidak bisa membiarkan penyakit Raja yang baru menyebar, negara lain bisa saja memanfaatkan ini untuk melawan kami saat ini.", "-19:Tolong jaga Yang Mulia. Aku harus menyelidiki masalah ini. Izinkan aku untuk melakukannya."}, "2", "1", "-19", new byte[]{9, 29, 0}, "2", "1", "-19", new byte[]{11, 32, 0}, "-108", new String[]{"-14:Bagaimana mungkin kakakku memberontak melawan Raja! Aku harus mencari tahu apa yang terjadi."}};
                break;
            case 1:
                // Stage 1 starts with a pan from (1, 27), where loadStage centres the camera.
                this.scriptData = new Object[]{"-105", new byte[]{1, 27, 5, 15}, "-109", new byte[]{-19}, new byte[]{1}, "-19", "-108", new String[]{"-19:Penjaga!"}, "2", "3", "-12", new byte[]{6, 18, 1}, "-17", new byte[]{6, 17, 0}, "-18", new byte[]{7, 16, 0}, "2", "1", "-12", new byte[]{4, 17, 1}, "-109", new byte[]{-12}, new byte[]{3}, null, "-108", new String[]{"-18:Ya tuan!", "-19:Kamu harus pergi ke kota Tiankong dan meminta Gubernur Guangming untuk menumpas pemberontakan Youming.", "-18:Ya tuan!", "-19:Dan kamu, pergilah ke kota Wuliang dan minta Gubernur untuk mengirim pasukan ke Youming juga.", "-17:Ya tuan!"}, "2", "2", "-18", new byte[]{8, 21, 0}, "-17", new byte[]{8, 22, 0}, "2", "2", "-18", new byte[]{10, 26, 0}, "-17", new byte[]{9, 27, 0}, "-109", new byte[]{-19}, new byte[]{2}, null, "-108", new String[]{"-19:Jangan biarkan Ratu Qingyi menghalangi, kamu mengerti?", "-12:Ya tuan!"}, "2", "1", "-12", new byte[]{4, 22, 0}, "2", "1", "-12", new byte[]{2, 27, 0}, "-108", new String[]{"-19:Haha! (semua berada di bawah kendaliku ...)"}};
                break;
            case 2:
                // Stage 2 has no pan and begins with a walk by a single unit.
                this.scriptData = new Object[]{"2", "1", "-14", new byte[]{6, 14, 1}, "-108", new String[]{"-14:Apa yang terjadi disana?", "-14:Aku harus pergi ke Youming dan menemukan Huanmie secepat mungkin."}, "2", "1", "-14", new byte[]{7, 17, 1}, "-107", new byte[]{-17, -18}, new byte[][]{{7, 18}, {8, 16}}, "-17", "-109", new byte[]{-17, -18}, new byte[]{3, 2}, null, "-108", new String[]{"-14:Siapa kamu?", "-17:Haha, kami di sini untuk membunuhmu.", "-18:Banyak ngomong. Segera eksekusi dia."}, "2", "1", "-14", new byte[]{6, 15, 1}, "-109", new byte[]{-14}, new byte[]{1}, null};
                break;
            case 3:
                // Stage 3's first pan starts at (2, 6), the default centre that loadStage uses.
                this.scriptData = new Object[]{"-105", new byte[]{2, 6, 2, 20}, "-105", new byte[]{2, 26, 8, 12}, "2", "1", "-5", new byte[]{6, 9, 1}, "2", "1", "-5", new byte[]{5, 6, 1}, "-109", new byte[]{-5}, new byte[]{2}, "-5", "-109", new byte[]{-5}, new byte[]{1}, "-5", "-108", new String[]{"-5:Sangat menyenangkan memiliki kehidupan yang damai dan tidak ada perang. Aku akan menghabiskan sisa hidupku di sini."}, "-105", new byte[]{5, 6, 7, 24}, "-109", new byte[]{-6}, new byte[]{2}, null, "-109", new byte[]{-7}, new byte[]{3}, "-7", "-108", new String[]{"-6:Hei bro, hampir waktunya.", "-7:Ayo pergi. Jangan biarkan Guangming mengetahui apa yang kita lakukan!", "-6:Oke, ayo bergerak."}, "2", "2", "-6", new byte[]{9, 24, 0}, "-7", new byte[]{8, 29, 0}, "2", "2", "-6", new byte[]{10, 21, 0}, "-7", new byte[]{10, 24, 0}, "2", "1", "-5", new byte[]{4, 9, 1}, "2", "1", "-5", new byte[]{5, 11, 1}, "2", "1", "-5", new byte[]{4, 14, 1}, "2", "1", "-5", new byte[]{5, 18, 1}, "2", "1", "-5", new byte[]{5, 20, 1}, "2", "1", "-5", new byte[]{6, 23, 1}, "-108", new String[]{"-5:Kemana kedua anak itu? Aku akan mengajari mereka pelajaran yang baik ketika mereka kembali."}};
                break;
            case 4:
                // Stage 4 has two -104 pauses of "20", each lasting 21 frames.
                this.scriptData = new Object[]{"-105", new byte[]{8, 26, 8, 10}, "-109", new byte[]{-7, -6}, new byte[]{1, 0}, "-6", "-108", new String[]{"-7:Apakah kamu siap?", "-6:Ya!", "-7:Lalu pergi!"}, "2", "2", "-6", new byte[]{8, 13, 0}, "-7", new byte[]{7, 11, 0}, "8", new byte[]{-6, -7}, new byte[]{-21, -20}, "8", new byte[]{-6}, new byte[]{-21}, "8", new byte[]{-7}, new byte[]{-20}, "-109", new byte[]{-7, -6}, new byte[]{1, 0}, "-7", "-104", "20", "8", new byte[]{-6, -7}, new byte[]{-21, -20}, "2", "2", "-6", new byte[]{9, 12, 0}, "-7", new byte[]{8, 10, 0}, "-109", new byte[]{-7, -6}, new byte[]{2, 2}, "-7", "-104", "20", "-109", new byte[]{-7}, new byte[]{1}, "-7", "-108", new String[]{"-7:Hei, lihat betapa kuatnya aku!"}, "-109", new byte[]{-6}, new byte[]{0}, "-6", "-108", new String[]{"-6:Haha, lihat dulu bagaimana aku melakukannya."}, "-109", new byte[]{-7}, new byte[]{2}, null, "-108", new String[]{"-7:Aku memukulnya sangat keras sehingga aku hampir membuat lubang di sini."}, "-109", new byte[]{-6}, new byte[]{2}, null, "-108", new String[]{"-6:Dan aku hampir menurunkan bukit, haha.", "-7:Menggertak!"}, "2", "1", "-11", new byte[]{4, 23, 1}, "2", "1", "-11", new byte[]{4, 21, 1}, "2", "1", "-7", new byte[]{7, 13, 1}, "-108", new String[]{"-7:Lihat, ada orang-orangan sawah yang bergerak!", "-6:Kamu menggertak lagi. Bagaimana mungkin?", "-7:Lihat ke arah sana!"}, "2", "1", "-6", new byte[]{8, 12, 1}, "-109", new byte[]{-11}, new byte[]{2}, "-11", "-109", new byte[]{-11}, new byte[]{1}, null, "-109", new byte[]{-11}, new byte[]{3}, null, "2", "3", "-7", new byte[]{8, 15, 0}, "-6", new byte[]{9, 14, 0}, "-11", new byte[]{6, 18, 0}, "2", "1", "-7", new byte[]{7, 18, 1}, "2", "1", "-6", new byte[]{8, 18, 0}, "-108", new String[]{"-7:Apakah kamu manusia atau hantu?", "-6:Apa yang kamu bicarakan?", "-7:Jawab pertanyaanku atau aku akan menghajarmu!", "-11:Um, Kamu terlihat lezat. Aku akan membawa kalian berdua sebagai cemilanku.", "-7:Apakah kamu akan memakan kami? Haha!", "-6:Aku pikir ada sesuatu yang salah. Ayo kembali.", "-7:Apa yang kamu bicarakan? Pengecut!", "-6:Tidak, aku bukan pengecut!", "-7:Jika kamu ingin pergi, pergilah, dasar pengecut!", "-6:Baik, aku akan tinggal!", "-11:Apa kamu sudah selesai? Aku lapar sekarang. Biarkan aku mendapatkan beberapa makanan ringan."}};
                break;
            case 5:
                // Stage 5 uses -107 steps to place units on cells before they walk in.
                this.scriptData = new Object[]{"2", "2", "-6", new byte[]{6, 22, 1}, "-7", new byte[]{5, 23, 0}, "2", "2", "-6", new byte[]{5, 19, 1}, "-7", new byte[]{4, 20, 0}, "2", "1", "-6", new byte[]{5, 14, 1}, "2", "1", "-7", new byte[]{4, 17, 0}, "2", "2", "-6", new byte[]{5, 11, 1}, "-7", new byte[]{4, 14, 0}, "2", "2", "-6", new byte[]{6, 7, 1}, "-7", new byte[]{4, 11, 0}, "2", "1", "-7", new byte[]{5, 7, 0}, "2", "1", "-7", new byte[]{7, 8, 0}, "-109", new byte[]{-5}, new byte[]{2}, null, "-108", new String[]{"-5:Apa yang kamu lakukan? Lihatlah dirimu!", "-7:Orang ... Orang-orangan sawah ...", "-6:Tidak, tidak ...", "-5:Apa yang kamu bicarakan? Pelan-pelan.", "-6:Itu bukan orang-orangan sawah. Itu monster dengan serangga di sekujur tubuhnya!", "-7:Paman Guangming, monster itu mau memakan kami!"}, "2", "1", "-18", new byte[]{3, 14, 1}, "2", "1", "-18", new byte[]{4, 11, 1}, "2", "1", "-18", new byte[]{5, 7, 1}, "-108", new String[]{"-18:Bolehkah aku tahu, siapa tuan Guangming itu?", "-5:Ini aku. Apa yang bisa aku lakukan untukku?", "-18:Aku di sini untuk menunjukkan kepadamu perintah Yang Mulia Wuji.", "-5:Bicaralah.", "-18:Ya tuan. Gubernur Youming memberontak dan Yang Mulia memerintahkanmu untuk memimpin pasukan dan menumpas pemberontakan.", "-5:Bagaimana ini bisa terjadi?", "-18:Gubernur Youming, Huanmie, bersama pasukannya, sekarang membunuh warga tak bersalah di mana-mana.", "-6:Jadi monster itu pasukan Huanmie. Tidak heran itu sangat kuat.", "-7:Ini keterlaluan! Huanmie mengabaikanku dan datang ke sini!", "-18:Akan ada perang lagi ...", "-5:Nulei, Nukui, beritahu aku di mana kamu bertemu monster itu."}, "-107", new byte[]{-11}, new byte[][]{{3, 16}}, "-11", "2", "1", "-11", new byte[]{4, 13, 1}, "2", "1", "-11", new byte[]{5, 10, 1}, "8", new byte[]{-11}, new byte[]{-18}, "-108", new String[]{"-18:Ahhh ..."}, "16", "-18", "2", "1", "-5", new byte[]{6, 9, 1}, "-109", new byte[]{-6, -7}, new byte[]{2, 2}, null, "-108", new String[]{"-11:Apakah kamu mencariku? Haha!", "-5:Beraninya kamu datang dan membunuh penjaga kerajaan!", "-6:Tuan, monster ini yang menyakiti kita!"}, "-107", new byte[]{-17, -23}, new byte[][]{{3, 19}, {3, 20}}, "-17", "2", "2", "-17", new byte[]{5, 14, 1}, "-23", new byte[]{4, 19, 0}, "2", "1", "-17", new byte[]{6, 12, 1}, "2", "1", "-23", new byte[]{4, 14, 0}, "-108", new String[]{"-5:Kamu berdua pergilah dan cari tempat aman, sekarang!", "-6:Nulei pergilah dan cari tempat aman!", "-7:Kamu pengecut!", "-11:Bros, bergeraklah!"}};
                break;
            case 6:
                // Stage 6 repeats a -98 step and an 8 step with no targets four times.
                this.scriptData = new Object[]{"-105", new byte[]{0, 27, 5, 23}, "-109", new byte[]{-10, -13, -16, -22}, new byte[]{3, 3, 3, 2}, null, "-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null, "-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null, "-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null, "-98", new byte[]{-22}, "8", new byte[]{-10, -13, -16}, null, "-108", new String[]{"-5:Itu kota hantu ... Bagaimana Youming menjadi seperti itu?", "-6:Ini menakutkan ...", "-6:Aku merinding ...", "-5:Tetaplah di sini. Aku akan mengeceknya.", "-6:Aku pergi denganmu!", "-5:OKE, ikuti aku. Jangan sampai tersesat, ya!"}, "2", "2", "-5", new byte[]{6, 32, 1}, "-6", new byte[]{5, 33, 0}, "2", "2", "-5", new byte[]{7, 28, 1}, "-6", new byte[]{5, 29, 0}, "2", "2", "-5", new byte[]{7, 24, 1}, "-6", new byte[]{6, 28, 0}, "-109", new byte[]{-5, -6}, new byte[]{0, 0}, "-5", "-108", new String[]{"-5:Huanmie! Apakah itu kamu?", "-5:Bagaimana kamu seperti itu?"}, "-109", new byte[]{-10, -13, -16, -22}, new byte[]{1, 1, 1, 1}, null, "-97", new byte[]{-22}, "-108", new String[]{"-22:???", "-22:Siapa kamu? Beraninya kamu datang ke wilayahku?", "-5:Itu Guangming!"}, "2", "1", "-14", new byte[]{8, 29, 1}, "2", "1", "-14", new byte[]{7, 27, 1}, "-108", new String[]{"-14:Oh kakakku, apa yang terjadi padamu!", "-22:Mengapa begitu banyak orang ...", "-14:Kakak, ini aku, Qingyi!", "-22:Ini menjengkelkan ... Singkirkan mereka. Aku akan pergi dulu."}, "16", "-22"};
                break;
            case 7:
                this.scriptData = new Object[]{"2", "2", "-5", new byte[]{6, 27, 1}, "-14", new byte[]{7, 28, 0}, "2", "2", "-5", new byte[]{6, 26, 1}, "-14", new byte[]{6, 27, 0}, "-108", new String[]{"-5:Tunggu, ada monster di depan.", "-14:Kenapa begitu banyak monster di Youming?", "-8:Apakah itu Tuan Guangming?", "-5:Siapa kamu? Mengapa kamu datang ke Youming?", "-8:Mengapa kamu tidak tinggal di Tiankong dan menikmati hidupmu di sana, daripada datang ke kota kematian?", "-5:Apa yang sebenarnya terjadi pada Youming? Bagaimana bisa berubah seperti itu?", "-14:Mana kakakku Huanmie?", "-8:Karena kamu ada di sini sekarang. itu menyelamatkanku dari jauh-jauh untuk mengakhiri hidupmu. Haha!!"}, "-98", new byte[]{-8}, "-107", new byte[]{-13, -15, -16}, new byte[][]{{5, 28}, {6, 25}, {6, 29}}, "-13", "-109", new byte[]{-13, -15, -16}, new byte[]{3, 2, 3}, null, "8", new byte[]{-13, -15, -16}, null, "-97", new byte[]{-5, -14}, "-108", new String[]{"-5:Sial, kita terjebak!", "-14:Darimana monster itu berasal?", "-8:Haha, bros, ayo urus mereka!"}};
                break;
            case 8:
                this.scriptData = new Object[]{"2", "2", "-5", new byte[]{7, 19, 1}, "-14", new byte[]{8, 18, 0}, "-108", new String[]{"-5:Huanmie."}, "-109", new byte[]{-10, -13, -8}, new byte[]{1, 1, 1}, null, "-108", new String[]{"-8:Kamu sudah mati sekarang ...", "-5:Ngomong kosong!", "-5:Aku di sini untukmu Huanmie. Aku harus bicara dengannya.", "-14:Kakakku, ini aku Qingyi. Apa yang terjadi padamu? Apa yang terjadi pada kota Youming?", "-8:Gubernur kami sekarang sedang istirahat. Kamu tidak boleh mengganggunya.", "-22:Siapa mereka?", "-8:Aku tidak tahu. Mereka bersikeras menemuimu.", "-14:Kakakku, apa yang terjadi pada Youming?", "-14:Mereka bilang kamu memberontak melawan Raja.", "-14:Ada monster yang membunuh orang di Kota Kerajaan dan Tiankong. Apa yang sedang terjadi?", "-22:Ini menjengkelkan ... semua suara ini.", "-8:Bunuh mereka dan kota akan menjadi milik kita, haha!", "-5:Di mimpimu!"}};
                break;
            default:
                // Fallback for stages without a cutscene of their own: a single dialogue line.
                this.scriptData = new Object[]{"-108", new String[]{"-5:Kamu berdua pergilah dan cari tempat aman, sekarang!"}};
                break;
        }
    }

    /**
     * Platform 3 selects the key table and the outlined text; the tile map flags are set before
     * any map loads.
     */
    private void initConstants() {
        platform = 3;
        TileMap.preRendered = true;
        TileMap.splitTiles = false;
        cellSize = 12;
        fontHeight = (byte) ScreenUtil.font.getHeight();
        // (352 / 12 - 1) * 2 = 56 with cellSize 12.
        this.hudCols = (byte) ((352 / cellSize - 1) * 2);
        charsPerLine = (byte) (this.hudCols / 2);
    }

    /**
     * Which raw key opens the pause menu on each platform; platform 3 uses 6.
     */
    private boolean isMenuKey(int keyId) {
        switch (platform) {
            case 0:
            case 3:
                return keyId == 6;
            case 1:
                return keyId == 7 || keyId == 11;
            case 2:
                return keyId == 21;
            default:
                return keyId == 6;
        }
    }

    /**
     * Input for phase 4. During a cutscene only fire or key 7 during narration (-106) does
     * anything; otherwise input switches on the battle state.
     */
    private void handleKey(int keyCode, int gameAction) throws Exception {
        if (scripted) {
            if (gameAction == FIRE || keyCode == 7) {
                switch (this.pendingOp) {
                    case -106:
                        // Advancing the narration sets skill 0 on sprite -2 before the next step
                        // runs.
                        this.tileMap.findSprite((byte) -2).skill = 0;
                        this.runScript();
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        switch (this.state) {
            case -3:
            case -2:
            case 6:
            case 7:
                // Without cursorKeys the directions turn a quarter: up acts as right, left as
                // up, right as down, and down as left.
                if (!cursorKeys) {
                    switch (gameAction) {
                        case UP:
                            gameAction = RIGHT;
                            break;
                        case LEFT:
                            gameAction = UP;
                            break;
                        case RIGHT:
                            gameAction = DOWN;
                            break;
                        case DOWN:
                            gameAction = LEFT;
                            break;
                        default:
                            break;
                    }
                }

                // Directions map to tile steps 0 up, 2 left, 3 right and 1 down; fire acts on the
                // cursor cell according to the state.
                switch (gameAction) {
                    case UP:
                        this.moveCursor((byte) 0);
                        break;
                    case LEFT:
                        this.moveCursor((byte) 2);
                        break;
                    case RIGHT:
                        this.moveCursor((byte) 3);
                        break;
                    case DOWN:
                        this.moveCursor((byte) 1);
                        break;
                    case FIRE:
                        switch (this.state) {
                            case -3:
                                this.useSkillAtCursor();
                                break;
                            case -2:
                                this.trySetTrap();
                                break;
                            case 6:
                                this.tryMoveActor();
                                break;
                            case 7:
                                this.attackAtCursor();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Key 7 cancels the cursor mode back to prevState.
                if (keyCode == 7) {
                    this.playerActor.focus(false);
                    this.setPendingState(this.prevState);
                    return;
                }
                // After a move, the status panel follows the unit under the cursor; -128 in
                // unitIds marks an empty cell and hides the panel.
                if (gameAction != FIRE) {
                    byte id;
                    if ((id = this.tileMap.unitIds[this.cursorY * this.tileMap.mapColumns + this.cursorX]) != -128) {
                        this.selectedActor = (BattleUnit) TileMap.spriteTable.get("" + id);
                        break;
                    }
                    this.tileMap.setView(0, 0, 352, 416);
                    this.selectedActor = null;
                    return;
                }
                break;
            // States -1 and 5 only accept down, which opens the sub-actions.
            case -1:
                if (gameAction == DOWN) {
                    this.setPendingState((byte) 4);
                }
                return;
            // Action labels: up opens the sub-actions, left passes the turn to the next player
            // unit, right ends the side's turn with the enemy banner, and down enters move mode,
            // remembering the facing for undo.
            case 0:
                switch (gameAction) {
                    case UP:
                        this.savedState = this.state;
                        this.setPendingState((byte) 4);
                        break;
                    case LEFT:
                        this.nextPlayer();
                        break;
                    case RIGHT:
                        this.beginState((byte) 18);
                        break;
                    case DOWN:
                        this.savedDir = this.playerActor.dir;
                        this.setStateFor(this.playerActor, (byte) 6);
                        this.selectedActor = this.playerActor;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                // Same after a move, except that down undoes it: the saved tile, position and
                // facing are restored and the unit returns to state 0.
                switch (gameAction) {
                    case UP:
                        this.savedState = this.state;
                        this.setPendingState((byte) 4);
                        break;
                    case LEFT:
                        this.nextPlayer();
                        break;
                    case RIGHT:
                        this.beginState((byte) 18);
                        break;
                    case DOWN:
                        this.playerActor.setCell(this.playerActor.savedTile);
                        this.playerActor.tileX = this.savedTileX;
                        this.playerActor.tileY = this.savedTileY;
                        this.playerActor.drawX = this.savedX;
                        this.playerActor.drawY = this.savedY;
                        this.playerActor.occupyCell(this.playerActor.homeTile);
                        this.playerActor.focus(false);
                        this.playerActor.dir = this.savedDir;
                        this.setPendingState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                // Sub-actions: up attacks the nearest enemy on an attack line, left places a trap,
                // right uses a skill, and down goes back.
                switch (gameAction) {
                    case UP:
                        this.prevState = this.state;
                        this.targetNearest();
                        break;
                    case LEFT:
                        // Traps and skills need the ability (id above -1) and 10 MP. trySetTrap
                        // deducts the 10 MP when a trap is placed.
                        if (this.playerActor.trapId > -1) {
                            if (this.playerActor.mp >= 10) {
                                this.setStateFor(this.playerActor, (byte) -2);
                                break;
                            }
                            this.showMessage(Messages.hintNoMp);
                        }
                        break;
                    case RIGHT:
                        if (this.playerActor.skill > -1) {
                            if (this.playerActor.mp >= 10) {
                                this.setStateFor(this.playerActor, (byte) -3);
                                break;
                            }
                            this.showMessage(Messages.hintNoMp);
                        }
                        break;
                    case DOWN:
                        this.state = this.savedState;
                        this.setPendingState(this.state);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                if (gameAction == DOWN) {
                    this.setPendingState((byte) 4);
                }
                return;
            // The framed box of state 27 waits for fire or key 7.
            case 27:
                if (gameAction != FIRE && keyCode != 7) {
                    break;
                }
                this.beginState((byte) 17);
                break;
            default:
                break;
        }
    }

    /**
     * The right soft key closes the panel, returning to the game if it was opened from the pause
     * menu (fromPause) and to the main menu otherwise. In options, fire toggles sound or the
     * control scheme; cursorKeys is saved as "0" when on and "1" when off.
     */
    private void handlePanelKey(int keyCode, int gameAction) {
        if (keyCode == 7) {
            this.menuPanel = null;
            screenId = this.fromPause ? (byte) 2 : (byte) 3;
            return;
        }
        switch (this.menuKind) {
            case 1:
            case 3:
                if (this.menuPanel != null) {
                    this.menuPanel.handleKey(keyCode);
                    return;
                }
                break;
            case 2:
                if (gameAction == FIRE) {
                    switch (this.settingsPage) {
                        case 0:
                            toggleSoundFlag();
                            this.stopMusicIfMuted();
                            return;
                        case 1:
                            cursorKeys = !cursorKeys;
                            saveRecord("ctrl", "value", cursorKeys ? "0" : "1");
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (gameAction == LEFT) {
                    // There are two settings pages, 0 and 1.
                    if (this.settingsPage > 0) {
                        --this.settingsPage;
                    }
                    return;
                }
                if (gameAction == RIGHT && this.settingsPage < 1) {
                    ++this.settingsPage;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances dialogue on fire or the right soft key, but only once the current line has finished
     * showing. After the last line, a script continues with runScript; outside a script the battle
     * starts through beginBattle.
     */
    private void handleDialogKey(int keyCode, int gameAction) throws Exception {
        if ((gameAction == FIRE || keyCode == 7) && this.textReady) {
            if (this.textIndex < this.textCount - 1) {
                ++this.textIndex;
                this.loadScriptLine();
            } else {
                this.textActive = false;
                if (scripted) {
                    this.runScript();
                } else {
                    this.beginBattle();
                }
            }
        }

        // The dialog panel also receives every key, whether or not the line advanced.
        if (this.dialog != null) {
            this.dialog.handleKey(keyCode);
        }
    }

    /**
     * Pause menu. The right soft key or item 0 resumes, restarting music unless the player reports
     * STARTED. Items 1 and 2 open panels, and item 3 asks to quit. Up and down wrap around.
     */
    private void handlePauseKey(int keyCode, int gameAction) {
        if (keyCode == 7) {
            try {
                // Music restarts only if the shared player is not already started; any failure is
                // ignored.
                if (SoundPlayer.player.getState() != Player.STARTED) {
                    this.music.play(0, -1);
                }
            } catch (Exception e) {
            }
            paused = false;
            return;
        }

        if (gameAction == FIRE) {
            switch (this.menuCursor) {
                case 0:
                    try {
                        if (SoundPlayer.player.getState() != Player.STARTED) {
                            this.music.play(0, -1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    paused = false;
                    return;
                case 1:
                    this.openPanel(true, (byte) 1);
                    return;
                case 2:
                    this.openPanel(true, (byte) 2);
                    return;
                case 3:
                    this.openQuitConfirm(true);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (gameAction) {
            case UP:
                if (this.menuCursor > 0) {
                    this.menuCursor = (byte) (this.menuCursor - 1);
                } else {
                    this.menuCursor = (byte) (pauseMenu.length - 1);
                }
                break;
            case DOWN:
                if (this.menuCursor < pauseMenu.length - 1) {
                    this.menuCursor = (byte) (this.menuCursor + 1);
                } else {
                    this.menuCursor = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for all key presses. After the 0-key shortcut, the key code is made positive,
     * mapped to an action and routed by screenId.
     */
    protected final void keyPressed(int keyId) {
        long now = System.currentTimeMillis();
        // four quick presses of 0 skip the running script or clear the level
        if (keyId == KEY_NUM0) {
            // Presses less than a second apart count up; a longer gap zeroes the count without
            // counting that press. The count is not reset when it fires, so further quick presses
            // go past 4 without firing again.
            if (this.lastKeyTime == 0L) {
                this.lastKeyTime = now;
                zeroPresses = zeroPresses + 1;
            } else if (now - this.lastKeyTime < 1000L) {
                this.lastKeyTime = now;
                zeroPresses = zeroPresses + 1;
            } else {
                this.lastKeyTime = 0L;
                zeroPresses = 0;
            }

            if (zeroPresses == 4) {
                if (scripted) {
                    this.endScript();
                } else {
                    this.showLevelClear();
                }
            }
        }
        // Key codes may be negative, so the absolute value is mapped.
        int key = Math.abs(keyId);
        int gameAction = this.getGameAction(key);
        try {
            switch (screenId) {
                case -2:
                    return;
                // Sound prompt: fire unmutes and starts the player that afterLoad created, key 7
                // mutes, and both go to the title screen 13.
                case -1:
                    if (gameAction == FIRE) {
                        SoundPlayer.muted = false;
                        this.music.play(0, 1);
                        screenId = 13;
                        return;
                    }
                    if (key == 7) {
                        SoundPlayer.muted = true;
                        screenId = 13;
                    }
                    return;
                // Game screen: the menu key pauses, keys go to the pause menu while paused, and
                // otherwise keys are routed by phase.
                case 2:
                    if (!paused && this.isMenuKey(key)) {
                        this.menuCursor = 0;
                        this.pauseGame();
                        return;
                    }
                    if (paused) {
                        this.handlePauseKey(key, gameAction);
                        return;
                    }
                    switch (phase) {
                        case 0:
                            return;
                        case 1:
                            if (gameAction == FIRE) {
                                this.nextPlayer();
                                return;
                            }
                            this.playerActor.handleInput(key, gameAction);
                            return;
                        case 3:
                            if (this.textActive) {
                                this.handleDialogKey(key, gameAction);
                            }
                            return;
                        case 4:
                            this.handleKey(key, gameAction);
                            return;
                        default:
                            return;
                    }
                // Main menu: fire runs the item under the cursor.
                case 3:
                    if (gameAction == FIRE) {
                        switch (this.menuCursor) {
                            case 0:
                                // With a save, item 0 first asks for confirmation on screen 9.
                                if (this.hasSave) {
                                    screenId = 9;
                                    return;
                                }
                                this.startNewGame();
                                return;
                            case 1:
                                if (this.hasSave) {
                                    this.startLoading((byte) 4);
                                }
                                return;
                            case 2:
                                this.openPanel(false, (byte) 1);
                                return;
                            case 3:
                                this.openPanel(false, (byte) 2);
                                return;
                            case 4:
                                this.openPanel(false, (byte) 3);
                                return;
                            case 5:
                                this.showMgScreen(0);
                                return;
                            case 6:
                                this.openQuitConfirm(false);
                                return;
                            default:
                                return;
                        }
                    }
                    // Up and down wrap and skip the items the menu hides or greys: without a save
                    // the cursor jumps between 0 and 2, and with edition "0" between 4 and 6.
                    switch (gameAction) {
                        case UP:
                            if (this.menuCursor > 0) {
                                if (!this.hasSave && this.menuCursor == 2) {
                                    this.menuCursor = 0;
                                } else if (Main.midlet.edition.equals("0") && this.menuCursor == 6) {
                                    this.menuCursor = (byte) (this.menuCursor - 2);
                                } else {
                                    this.menuCursor = (byte) (this.menuCursor - 1);
                                }
                                return;
                            }
                            this.menuCursor = (byte) (mainMenu.length - 1);
                            return;
                        case DOWN:
                            if (this.menuCursor < mainMenu.length - 1) {
                                if (!this.hasSave && this.menuCursor == 0) {
                                    this.menuCursor = 2;
                                } else if (Main.midlet.edition.equals("0") && this.menuCursor == 4) {
                                    this.menuCursor = 6;
                                } else {
                                    this.menuCursor = (byte) (this.menuCursor + 1);
                                }
                                return;
                            }
                            this.menuCursor = 0;
                            return;
                        default:
                            return;
                    }
                // Stage intro: a key first clears the pause; otherwise keys scroll the text panel.
                case 4:
                    if (paused) {
                        paused = false;
                        return;
                    }
                    if (this.menuPanel != null) {
                        this.menuPanel.handleKey(key);
                    }
                    // Fire starts the closing fade only after the opening fade has finished, and
                    // only once. paint calls fadeToCutscene when it completes.
                    if (gameAction == FIRE && fadeDone && !this.awaitingConfirm) {
                        this.awaitingConfirm = true;
                        setFade(true);
                    }
                    return;
                // Game over. Keys are ignored only while the fade is still running and a confirm
                // has already been taken.
                case 5:
                    if (!fadeDone && this.awaitingConfirm) {
                        break;
                    }
                    this.awaitingConfirm = true;
                    if (gameAction == FIRE) {
                        this.startLoading((byte) 4);
                        return;
                    }
                    if (key == 7) {
                        this.quitToMenu();
                    }
                    return;
                case 6:
                    if (gameAction == FIRE) {
                        this.advanceLevel();
                    }
                    return;
                // Quit prompt: key 7 goes back; fire returns to the menu when opened from the
                // pause menu, and otherwise ends the application.
                case 7:
                    if (key == 7) {
                        screenId = this.fromPause ? (byte) 2 : (byte) 3;
                        return;
                    }
                    if (gameAction == FIRE) {
                        if (this.fromPause) {
                            this.quitToMenu();
                            return;
                        }
                        Main.midlet.destroyApp(true);
                    }
                    return;
                case 8:
                    this.handlePanelKey(key, gameAction);
                    return;
                // New-game prompt shown over an existing save.
                case 9:
                    if (key == 7) {
                        screenId = 3;
                        return;
                    }
                    if (gameAction == FIRE) {
                        this.startNewGame();
                    }
                    return;
                case 11:
                    screenId = 3;
                    return;
                // Ending pages.
                case 12:
                    if (!fadeDone && this.awaitingConfirm) {
                        return;
                    }
                    if (this.menuPanel != null) {
                        this.menuPanel.handleKey(key);
                    }
                    this.awaitingConfirm = true;
                    if (gameAction == FIRE) {
                        // The last ending page leaves through quitToMenu. Earlier pages build the
                        // next page and fade again.
                        if (this.endingPage >= this.endingPages - 1) {
                            this.quitToMenu();
                            return;
                        }
                        ++this.endingPage;
                        this.buildEndingPanel();
                        this.menuPanel.setStyle((byte) 3, 16777215, 255, 1);
                        setFade(true);
                    }
                    return;
                case 13:
                    screenId = 3;
                    return;
                // Gallery: left and right cycle pages 0 to 3 with wrap, and 7 returns to the menu
                // and drops the image.
                case 127:
                    if (this.mgText != null) {
                        this.mgText.handleKey(key);
                    }
                    switch (gameAction) {
                        case LEFT:
                        case RIGHT:
                            if (gameAction == RIGHT) {
                                ++this.mgIndex;
                                if (this.mgIndex > 3) {
                                    this.mgIndex = 0;
                                }
                            } else {
                                --this.mgIndex;
                                if (this.mgIndex < 0) {
                                    this.mgIndex = 3;
                                }
                            }
                            this.showMgScreen(this.mgIndex);
                            return;
                        case 7:
                            this.mgImage = null;
                            this.mgText = null;
                            screenId = 3;
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any key release re-enables the acting unit's input.
     */
    protected final void keyReleased(int keyId) {
        this.getGameAction(keyId);
        if (this.playerActor != null) {
            this.playerActor.enableAct();
        }
    }

    /**
     * Runs the load job for loadPhase on the frame thread, then repaints and lets afterLoad switch
     * screens. The stage jobs do nothing until paint has set directGraphics.
     */
    private void processLoad() throws Exception {
        switch (loadPhase) {
            case 0:
            case 6: {
                String record = readRecord("rms", "record");
                // saveProgress writes "0" to "record", which marks a save.
                this.hasSave = record != null && record.equals("0");
                String sound;
                // Sound is muted only when key "close" in store "sound" holds "1".
                SoundPlayer.muted = (sound = readRecord("sound", "close")) != null && sound.equals("1");
                String vibra;
                if ((vibra = readRecord("vibra", "close")) != null) {
                    vibra.equals("1");
                }
                String ctrl;
                // Missing or unreadable settings leave sound on and cursorKeys on; only a
                // stored "1" turns them off.
                cursorKeys = (ctrl = readRecord("ctrl", "value")) == null || !ctrl.equals("1");
                // The shared images and sprites are loaded once, at start.
                this.loadSprites();
                this.coverImage = Image.createImage("/res/cover.png");
                break;
            }
            case 2:
                if (directGraphics == null) {
                    break;
                }
                // A new stage loads fresh and is then saved as the current plan.
                this.loadStage(false);
                this.saveProgress();
                break;
            case 4:
                if (directGraphics == null) {
                    break;
                }
                // Restoring reads the saved stage index, then loads the stage in restore mode.
                this.loadSavedPlan();
                this.loadStage(true);
                break;
            case 5:
                this.coverImage = Image.createImage("/res/cover.png");
                break;
            default:
                break;
        }
        repaint();
        serviceRepaints();
        this.afterLoad();
    }

    /**
     * Queues the stage script followed by the "-111" end marker, and stores level + 1 in
     * loadStage. endScript subtracts the 1 again to choose what follows the cutscene.
     */
    private void queueScript(byte level) {
        if (this.scriptQueue == null) {
            this.scriptQueue = new Vector();
        } else {
            this.scriptQueue.removeAllElements();
        }

        this.buildScript(level);
        int length = this.scriptData.length;

        for (int i = 0; i < length; ++i) {
            this.scriptQueue.addElement(this.scriptData[i]);
        }

        this.scriptQueue.addElement("-111");
        loadStage = level;
        ++loadStage;
    }

    /**
     * Chooses the screen after a load: the menu for 0 and 5, the stage intro for 2 and 4, and the
     * sound prompt with its player for 6.
     */
    private void afterLoad() {
        switch (loadPhase) {
            case 0:
            case 5:
                screenId = 3;
                break;
            case 2:
                this.enterStageIntro();
                return;
            case 3:
                return;
            case 4:
                this.enterStageIntro();
                return;
            case 6:
                screenId = -1;
                this.music = new SoundPlayer(new String[]{"/res/levelup.mid"});
                return;
            default:
                break;
        }
    }

    /**
     * Loads the current stage: the map images, then the tileset and level chosen by stageMaps and
     * mapVariants, new music from stageMusic, cleared pause and drawing flags, the stage script,
     * and the opening camera. For stage 4 this loads "/res/1.mpd" and "/res/1.bin" with variant 1,
     * and "/res/4.mid".
     */
    private void loadStage(boolean restore) throws Exception {
        this.busy = false;
        if (this.tileMap == null) {
            this.tileMap = new TileMap(this);
        }

        this.tileMap.release();
        this.tileMap.loadStageImages(this.stage);
        this.tileMap.loadTileset(this, "/res/" + stageMaps[this.stage] + ".mpd");
        this.tileMap.loadLevel("/res/" + stageMaps[this.stage] + ".bin", mapVariants[this.stage], restore);
        this.tileMap.setView(0, 0, 352, 416);
        if (this.music != null) {
            SoundPlayer.stopAll();
            this.music = null;
        }

        this.music = new SoundPlayer(new String[]{"/res/" + (stageMusic[this.stage] + 1) + ".mid"});

        this.suspended = false;
        this.tileMap.skipTiles = false;
        this.tileMap.skipEdges = false;
        paused = false;

        this.queueScript(this.stage);
        // For stages 0, 1, 3, 4 and 6 the centre is the start tile of the script's first pan.
        switch (this.stage) {
            case 0:
                this.tileMap.centerOn((byte) 6, (byte) 34, true);
                break;
            case 1:
                this.tileMap.centerOn((byte) 1, (byte) 27, true);
                break;
            case 4:
                this.tileMap.centerOn((byte) 8, (byte) 26, true);
                break;
            case 5:
                this.tileMap.centerOn((byte) 7, (byte) 25, true);
                break;
            case 6:
                this.tileMap.centerOn((byte) 0, (byte) 27, true);
                break;
            default:
                this.tileMap.centerOn((byte) 2, (byte) 6, true);
                break;
        }

        // Stage 2 turns the first unit of playerUnits to face direction 1.
        if (this.stage == 2) {
            ((BattleUnit) this.tileMap.playerUnits.elementAt(0)).dir = 1;
        }
    }

    /**
     * Reads the saved stage index "plan" from store "rms", 0 if it is absent. A failure is printed
     * and leaves stage as it was.
     */
    private void loadSavedPlan() {
        try {
            RecordStorage store = new RecordStorage();
            store.open("rms");
            this.stage = (byte) RecordStorage.readInt("plan", 0);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the shared HUD images and effect sprites used on every stage.
     */
    private void loadSprites() throws Exception {
        numbersImage = Image.createImage("/res/nums.png");
        deadIcon = new Badge("/res/dead.png", 15, 34);
        this.buttonIcon = new Badge("/res/button.png", 17, 14);
        shadowImage = Image.createImage("/res/shadow.png");
        this.lightSprite = new Sprite("/res/light.dat", "/res/light.png");
        this.magicSprite = new Sprite("/res/magic.dat", "/res/magic.png");
        this.fireSprite = new Sprite("/res/fire.dat", "/res/fire.png");
        this.diaoSprite = new Sprite("/res/diao.dat", "/res/diao.png");
        this.diaoSprite.setSequence(0);
        this.pandaSprite = new Sprite("/res/panda.dat", "/res/panda.png");
        this.ratTip = Image.createImage("/res/rat_tip.png");
        this.eatTip = Image.createImage("/res/eat_tip.png");
        arrowIcon = new Badge("/res/jiantou.png", 18, 18);
        this.sleepIcon = new Badge("/res/sleep.png", 17, 20);
        this.puzzleIcon = new Badge("/res/puzzle.png", 40, 40);
        this.trapIcon = new Badge("/res/trap.png", 22, 12);
        cornerImage1 = Image.createImage("/res/corner1.png");
        cornerImage2 = Image.createImage("/res/corner2.png");
        this.portraitIcons = new Badge("/res/icon1.png", 67, 58);
        this.rectImage = Image.createImage("/res/rect.png");
        this.choiceImage = Image.createImage("/res/choice.png");
        this.pointImage = Image.createImage("/res/point1.png");
    }

    /**
     * Moves the cursor one tile in dir when the next cell exists and is not blocked under the
     * cursor rules, then centres the view on it.
     */
    private void moveCursor(byte dir) {
        byte[] next;
        if ((next = this.tileMap.nextCell(this.cursorX, this.cursorY, dir, false)) != null && !this.tileMap.isBlocked(next[0], next[1], false, true)) {
            this.cursorX = next[0];
            this.cursorY = next[1];
            this.tileMap.centerOn((byte) this.cursorX, (byte) this.cursorY, true);
        }
    }

    /**
     * Fire in move mode. The cursor cell must be in reach, unblocked and free of trap markers, and
     * a route must exist; then the undo data is saved and the unit walks the route in state 2.
     * Otherwise a hint shows and the result is false.
     */
    private boolean tryMoveActor() {
        int index;
        if ((index = indexOfCell(this.reachableCells, (byte) this.cursorX, (byte) this.cursorY)) < 0) {
            return false;
        }
        if (!this.tileMap.isBlocked(this.cursorX, this.cursorY, true, false) && this.tileMap.markers[this.cursorX][this.cursorY] == 0) {
            this.candidatePaths = findPathOrRetry(index, this.playerActor.speed);
            if (this.candidatePaths != null) {
                this.savedTileX = (byte) this.playerActor.tileX;
                this.savedTileY = (byte) this.playerActor.tileY;
                this.savedX = this.playerActor.drawX;
                this.savedY = this.playerActor.drawY;
                this.playerActor.focus(false);
                this.playerActor.setPath(this.candidatePaths);
                this.state = 2;
                return true;
            }
            this.showMessage(Messages.hintBlocked);
            return false;
        }
        this.showMessage(Messages.hintBlocked);
        return false;
    }

    /**
     * Starts at stage 0 through load job 2, which also saves it.
     */
    private void startNewGame() throws Exception {
        printMemory();
        this.stage = 0;
        this.startLoading((byte) 2);
    }

    /**
     * Draws the screen for screenId. directGraphics is refreshed first because the helpers draw
     * through it.
     */
    public final void paint(Graphics graphics) {
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(ScreenUtil.font);
        try {
            switch (screenId) {
                case -2:
                    this.drawCover(graphics);
                    break;
                case -1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 352, 416);
                    drawCenteredItem(graphics, Messages.soundPrompt, 0, 208 - fontHeight, (byte) 2, new int[]{16777215, 6710886});
                    drawOutlinedText(graphics, Messages.soundActiveText, 3, 416 - fontHeight, 16777215, 6710886);
                    drawOutlinedText(graphics, Messages.soundMutedText, 349 - ScreenUtil.font.stringWidth(Messages.soundMutedText), 416 - fontHeight, 16777215, 6710886);
                    break;
                case 0: {
                    // After the last splash image, the splash is freed and the first-start load
                    // job 6 begins. With delay 80, the single image stays up for 81 frames.
                    if (this.splashIndex >= this.splashImages.length) {
                        this.splashImages = null;
                        this.startLoading((byte) 6);
                        return;
                    }

                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 352, 416);
                    int x = (352 - this.splashImages[this.splashIndex].getWidth()) / 2;
                    int y = (416 - this.splashImages[this.splashIndex].getHeight()) / 2;
                    graphics.drawImage(this.splashImages[this.splashIndex], x, y, 0);
                    if (this.splashTicks >= this.imageDelays[this.splashIndex]) {
                        ++this.splashIndex;
                        this.splashTicks = 0;
                        break;
                    }
                    ++this.splashTicks;
                    break;
                }
                case 1:
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    this.drawLoading(graphics);
                    break;
                case 2:
                    this.drawGame(graphics);
                    break;
                case 3:
                    this.drawMainMenu(graphics);
                    break;
                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 352, 416);
                    if (this.menuPanel != null) {
                        this.menuPanel.draw(graphics);
                    }
                    if (paused) {
                        graphics.setColor(16777215);
                        // A bar across the middle marks the paused intro.
                        int barY = 416 - fontHeight >> 1;
                        graphics.fillRect(0, barY, 352, fontHeight + 4);
                        drawCenteredItem(graphics, Messages.pauseLabel, 0, barY + 2, (byte) 2, new int[]{16711680, 0});
                    }
                    // When the closing fade started by fire ends, the cutscene fade begins.
                    if (fadeScreen(graphics, 0, 0, 352, 416) && this.awaitingConfirm) {
                        this.fadeToCutscene();
                    }
                    this.drawHints(graphics, "", null);
                    break;
                case 5:
                    animateShutter(graphics, 40, true);
                    // The game-over text appears once the darkening fade has finished.
                    if (fadeScreen(graphics, 0, 0, 352, 416)) {
                        graphics.drawImage(this.eatTip, 126 + (100 - this.eatTip.getWidth()) / 2, 132 + (20 - this.eatTip.getHeight()) / 2, 0);
                        drawCenteredItem(graphics, Messages.gameOverA, 0, 208 - fontHeight, (byte) 2, new int[]{16777215, 6710886});
                        drawCenteredItem(graphics, Messages.gameOverB, 0, 208, (byte) 2, new int[]{16777215, 6710886});
                        drawButtons(graphics, "", "");
                    }
                    break;
                case 6: {
                    this.tileMap.paint(graphics, directGraphics);
                    animateShutter(graphics, 40, true);
                    int width = this.ratTip.getWidth();
                    int height = this.ratTip.getHeight();
                    int x = (352 - width) / 2;
                    int y = (416 - height) / 2;
                    // The image slides in from bannerOffset pixels to the right.
                    graphics.drawImage(this.ratTip, x + this.bannerOffset, y, 0);
                    drawCenteredItem(graphics, Messages.levelClearA, x, 208 - fontHeight, (byte) 2, new int[]{16777215, 0});
                    drawCenteredItem(graphics, Messages.levelClearB, x, 208, (byte) 2, new int[]{16777215, 0});
                    if (this.bannerOffset > 0) {
                        this.bannerOffset -= 9;
                    } else {
                        this.bannerOffset = 0;
                    }
                    this.drawButtons(graphics, "", null);
                    break;
                }
                case 7:
                    if (!this.fromPause) {
                        graphics.drawImage(this.coverImage, 0, 0, 0);
                    }
                    // A translucent layer, drawn over the cover when the prompt came from the main
                    // menu.
                    directGraphics.fillPolygon(new int[]{0, 352, 352, 0}, 0, new int[]{0, 0, 416, 416}, 0, 4, -1157627904);
                    drawCenteredItem(graphics, Messages.quitPrompt, 0, 208 - fontHeight, (byte) 2, new int[]{16777215, 6710886});
                    drawButtons(graphics, "", "");
                    break;
                case 8:
                    this.drawPanel(graphics);
                    break;
                case 9:
                    graphics.drawImage(this.coverImage, 0, 0, 0);
                    directGraphics.fillPolygon(new int[]{0, 352, 352, 0}, 0, new int[]{0, 0, 416, 416}, 0, 4, -2013265920);
                    drawCenteredItem(graphics, Messages.newGamePrompt, 0, 208 - fontHeight, (byte) 2, new int[]{16777215, 6710886});
                    drawCenteredItem(graphics, Messages.newGameWarning, 0, 208, (byte) 2, new int[]{16777215, 6710886});
                    drawButtons(graphics, "", "");
                    break;
                case 11:
                    // Screen 11 only redirects to the menu.
                    screenId = 3;
                    break;
                case 12:
                    if (fadeScreen(graphics, 0, 0, 352, 416)) {
                        if (this.menuPanel != null) {
                            this.menuPanel.draw(graphics);
                        }
                        drawButtons(graphics, "", null);
                    }
                    break;
                case 13:
                    graphics.drawImage(this.coverImage, 0, 0, 0);
                    // The hint blinks: its visibility flips about every 8 frames.
                    if (!this.blinkOn) {
                        drawCenteredItem(graphics, Messages.blinkHint, 0, 416 - ScreenUtil.font.getHeight() - 3, (byte) 2, new int[]{16777215, 0});
                    }
                    if (this.blinkTick >= 8) {
                        this.blinkTick = 0;
                        this.blinkOn = !this.blinkOn;
                    }
                    this.blinkTick++;
                    break;
                case 127:
                    this.drawMgScreen(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Free memory is printed after every frame.
        printMemory();
    }

    /**
     * Pauses only on the game and intro screens, and stops the music.
     */
    private void pauseGame() {
        if (screenId == 2 || screenId == 4) {
            paused = true;
            try {
                if (this.music != null) {
                    this.music.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the start positions for the skill animation that drawSkillAnim plays, marks it
     * running, and arms a darkening fade. Kind 0 starts at (232, 145) against effectX 176; kind 1
     * plays the panda sequence at (176, 213); kind 2 starts at x 176 against effectX 158.
     */
    private void startSkillAnim(byte kind) {
        switch (kind) {
            case 0:
                this.spriteX = 232;
                this.spriteY = 145;
                this.effectX = 176;
                break;
            case 1:
                this.pandaSprite.setSequence(0);
                this.pandaSprite.frame = 1;
                this.effectX = 176;
                this.effectY = 213;
                break;
            case 2:
                this.spriteX = 176;
                this.spriteY = 0;
                this.effectX = 158;
                break;
            default:
                break;
        }

        this.animating = true;
        this.pendingBattle = true;
        this.animKind = kind;
        setFade(true);
    }

    /**
     * Builds an image from a resource with one byte range replaced. The data file holds three ints
     * (total size, offset and length) followed by length bytes. total bytes are read from
     * imagePath, the range starting at offset is overwritten, and the buffer is decoded. Any
     * failure returns null.
     */
    public final Image loadCptImage(String imagePath, String dataPath) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(dataPath));
            int total = dis.readInt();
            int offset = dis.readInt();
            int len = dis.readInt();
            byte[] data = new byte[len];
            dis.read(data);
            dis.close();
            DataInputStream imageStream = new DataInputStream(this.getClass().getResourceAsStream(imagePath));
            byte[] buffer = new byte[total];
            imageStream.read(buffer);
            imageStream.close();

            for (int k = offset; k < offset + len; ++k) {
                buffer[k] = data[k - offset];
            }

            return Image.createImage(buffer, 0, total);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Turns the player toward focusUnit and attacks. When canAct allows, a Random seeded from the
     * clock chooses with even odds the animated version, which waits for a fade (animatedAttack).
     * Otherwise the battle starts at once. In both cases state 8 resolves the attack.
     */
    private void attackFocusUnit() {
        this.playerActor.dir = TileMap.turnDirection((byte) this.playerActor.tileX, (byte) this.playerActor.tileY, (byte) this.focusUnit.tileX, (byte) this.focusUnit.tileY);
        Random rand = new Random(System.currentTimeMillis());
        if (Math.abs(rand.nextInt()) % 2 == 0 && this.playerActor.canAct) {
            this.animatedAttack = true;
            this.pendingBattle = true;
            setFade(true);
        } else {
            this.playerActor.startCast(false, this.focusUnit, damageFor(this.playerActor, this.focusUnit));
        }

        this.state = 8;
    }

    /**
     * Starts a unit's death. State 19 handles units in playerUnits and state 20 everything else,
     * each after an 18-frame wait.
     */
    private void startDying(BattleUnit unit) throws Exception {
        unit.focus(false);
        unit.startDeath();
        this.state = this.tileMap.playerUnits.contains(unit) ? (byte) 19 : (byte) 20;
        this.focusUnit = unit;
        this.tick = 0;
    }

    /**
     * Raises the level now; phase 6 then counts hp and attack up to the new level's table values.
     */
    private void startLevelUp(BattleUnit actor) {
        phase = 6;
        ++actor.level;
    }

    /**
     * Plans a turn for actor against targets. Returns 1 when actor already stands next to a
     * target. Returns 2 when a route to a cell beside a target is in candidatePaths. Returns 3
     * when canReachAny found a route toward some target. Returns -1 otherwise, including after any
     * exception. targetUnit is left on the last target examined. attackAfterWalk is true only for
     * result 2, meaning the unit should attack when its walk ends.
     */
    private byte checkTargets(BattleUnit actor, Vector targets) {
        try {
            // The view is centred on the actor before planning.
            this.tileMap.centerOn((byte) actor.tileX, (byte) actor.tileY, false);
            // The reach is sized by speed, which canReachAny relies on.
            buildReach(actor, actor.speed);

            for (int i = 0; i < targets.size(); ++i) {
                BattleUnit sprite;
                // A unit does not target itself, which matters when it plans against its own list.
                if ((sprite = (BattleUnit) targets.elementAt(i)) != actor) {
                    byte kind = this.approachKind(actor, sprite);
                    this.targetUnit = sprite;
                    switch (kind) {
                        case 1:
                            return 1;
                        case 2:
                            this.attackAfterWalk = true;
                            return 2;
                        default:
                            break;
                    }
                }
            }
            // With no target next to a reachable cell, attackAfterWalk is cleared and only the
            // fallback scan is left.
            this.attackAfterWalk = false;
            if (canReachAny(actor, targets)) {
                return 3;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Sets the bars 40 pixels short of full height.
     */
    private void resetShutter() {
        this.shutterOffset = 40;
    }

    /**
     * Draws black bars of the given height at the top and bottom, each shortened by shutterOffset,
     * which drops by 12 per call; returns true once it is 0. With reset true the offset is zeroed
     * first, so the bars are full at once and the call returns true. It also tells the map to skip
     * its edges.
     */
    private boolean animateShutter(Graphics g, int height, boolean reset) {
        this.tileMap.skipEdges = true;
        int bottom = 416 - height;
        if (reset) {
            this.shutterOffset = 0;
        }

        g.setColor(0);
        g.fillRect(0, 0, 352, height - this.shutterOffset);
        g.fillRect(0, bottom + this.shutterOffset, 352, height - this.shutterOffset);
        if (this.shutterOffset > 0) {
            this.shutterOffset -= 12;
            return false;
        }
        this.shutterOffset = 0;
        return true;
    }

    /**
     * Frame loop: counts the frame, repaints and waits for the paint, runs the load job while on
     * screen 1, then sleeps frameDelay. The whole frame runs under the canvas lock; exceptions are
     * printed and the loop goes on.
     */
    public final void run() {
        while (this.running) {
            synchronized (this) {
                try {
                    ++ScreenUtil.frames;
                    repaint();
                    serviceRepaints();
                    switch (screenId) {
                        case 1:
                            this.processLoad();
                            break;
                        default:
                            break;
                    }
                    Thread.sleep(this.frameDelay);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes "0" to "record", which marks a save, then the current stage as "plan", then each unit
     * in playerUnits.
     */
    private void saveProgress() {
        try {
            RecordStorage store = new RecordStorage();
            store.open("rms");
            store.write("record", "0");
            this.hasSave = true;
            store.write("plan", "" + this.stage);
            store.close();
            if (this.tileMap != null) {
                for (int k = 0; k < this.tileMap.playerUnits.size(); ++k) {
                    ((BattleUnit) this.tileMap.playerUnits.elementAt(k)).save();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one key to the named record store; failures are printed.
     */
    private static void saveRecord(String recordName, String key, String value) {
        try {
            RecordStorage store = new RecordStorage();
            store.open(recordName);
            store.write(key, value);
            store.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds a route to reach slot index by stepping greedily through the wide grid. Reach slot i
     * is wide slot (i % range + 1, i / range + 1), and the start is the centre, range / 2 + 1 on
     * both axes. For range 5, index 7 maps to (3, 2) and the start is (3, 3): wide slots 17 and 24
     * in rows of 7. Steps are added until the map cell matches the goal's, or null is returned
     * when chooseStep finds no way. The start is removed, so the Vector holds only the steps.
     */
    private Vector findPath(int index, byte range) {
        Vector visited = new Vector();
        Vector path = new Vector();
        byte size = range;
        byte startX = (byte) (range / 2 + 1);
        byte startY = (byte) (size / 2 + 1);
        byte targetX = (byte) (index % size + 1);
        byte targetY = (byte) (index / size + 1);
        byte wide = (byte) (range + 2);
        path.addElement(this.wideCells[startY * wide + startX]);
        // Visited cells are keyed by their grid coordinates joined into one string.
        visited.addElement(startX + "" + startY);
        byte curX = startX;
        byte curY = startY;
        byte[] goal = this.wideCells[targetY * wide + targetX];
        byte[] step;

        do {
            if ((step = this.chooseStep(curX, curY, targetX, targetY, wide, visited)) == null) {
                return null;
            }

            path.addElement(new byte[]{step[0], step[1]});
            visited.addElement(step[2] + "" + step[3]);
            curX = step[2];
            curY = step[3];
        } while (step[0] != goal[0] || step[1] != goal[1]);

        path.removeElementAt(0);
        return path;
    }

    /**
     * Searches once while recording the first step; if that fails, searches again with that first
     * cell barred.
     */
    private Vector findPathOrRetry(int index, byte range) {
        this.recordTile = true;
        Vector path;
        if ((path = findPath(index, range)) == null) {
            this.retryRoute = true;
            path = findPath(index, range);
        }
        return path;
    }

    /**
     * Fire in trap mode. On a free cell within reach that has no marker, the trap id is written to
     * markers, 10 MP are spent and the turn passes. Otherwise a hint shows and the result is
     * false.
     */
    private boolean trySetTrap() {
        if (indexOfCell(this.reachableCells, (byte) this.cursorX, (byte) this.cursorY) < 0) {
            return false;
        }
        if (!this.tileMap.isBlocked(this.cursorX, this.cursorY, true, false)) {
            if (this.tileMap.markers[this.cursorX][this.cursorY] == 0) {
                this.tileMap.markers[this.cursorX][this.cursorY] = this.playerActor.trapId;
                this.showMessage(Messages.hintTrapSet);
                this.playerActor.mp -= 10;
                this.nextPlayer();
                return true;
            }
            this.showMessage(Messages.hintNoTrap);
            return false;
        }
        this.showMessage(Messages.hintNoTrap);
        return false;
    }

    /**
     * fromPause records whether the panel came from the pause menu, so closing it returns there.
     */
    private void openPanel(boolean fromPause, byte kind) {
        this.menuKind = kind;
        screenId = 8;
        this.fromPause = fromPause;
        this.settingsPage = 0;
        String[] menuItems = null;
        int lineH = ScreenUtil.font.getHeight();

        switch (kind) {
            case 1:
                menuItems = Messages.helpText;
                break;
            case 3:
                menuItems = Messages.aboutText;
                break;
            default:
                break;
        }

        this.menuPanel = null;
        if (menuItems != null) {
            // Help and about show (screenHeight - 30) / lineH lines per view; settings have no
            // text panel.
            this.menuPanel = new TextPanel(menuItems, 10, 10, ScreenUtil.screenWidth - 30, lineH, (ScreenUtil.screenHeight - 30) / lineH, ScreenUtil.font);
            this.menuPanel.layout();
            this.menuPanel.reset();
            if (kind == 3) {
                this.menuPanel.setStyle((byte) 3, 16777215, -1, 0);
            }
        }
    }

    /**
     * Switches state, restarting the labels' slide-in and hiding the status panel.
     */
    private void setPendingState(byte newState) {
        labelOffset = 24;
        this.state = newState;
        this.selectedActor = null;
    }

    public final void showNotify() {
    }

    /**
     * Leaves the cutscene or dialogue for the battle on screen 2, starting with the player banner.
     */
    private void beginBattle() {
        screenId = 2;
        this.actorIndex = 0;
        this.waitCounter = 0;
        this.beginState((byte) 17);
    }

    /**
     * Enters the cutscene on screen 2 in phase 4 with scripted set, starts the stage music and
     * runs the first step at once.
     */
    private void startCutscene() {
        screenId = 2;
        phase = 4;
        this.resetShutter();
        scripted = true;
        this.music.play(0, -1);

        try {
            this.runScript();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the stage intro and fades it in. awaitingConfirm is cleared first, and showStageIntro
     * sets it again for stages without intro text.
     */
    private void enterStageIntro() {
        this.awaitingConfirm = false;
        this.showStageIntro();
        setFade(false);
    }

    /**
     * Builds the reach grid for unit's speed, then switches to newState and keeps the old state in
     * prevState for the soft-key cancel. For -3 the cursor starts on the first unit from enemyUnits
     * in reach. With skill 2, the first other unit from playerUnits in reach overrides that choice.
     * If nobody is in reach, a hint is shown and the state is left unchanged.
     */
    private void setStateFor(BattleUnit unit, byte newState) {
        buildReach(unit, unit.speed);
        if (newState == -3) {
            boolean found = false;
            for (int k = 0; k < this.tileMap.enemyUnits.size(); ++k) {
                BattleUnit other = (BattleUnit) this.tileMap.enemyUnits.elementAt(k);
                if (indexOfCell(this.reachableCells, (byte) other.tileX, (byte) other.tileY) < 0) {
                    continue;
                }
                found = true;
                this.cursorX = other.tileX;
                this.cursorY = other.tileY;
                this.selectedActor = other;
                break;
            }

            if (this.playerActor.skill == 2) {
                for (int k = 0; k < this.tileMap.playerUnits.size(); ++k) {
                    BattleUnit other;
                    if ((other = (BattleUnit) this.tileMap.playerUnits.elementAt(k)) == this.playerActor || indexOfCell(this.reachableCells, (byte) other.tileX, (byte) other.tileY) < 0) {
                        continue;
                    }
                    this.cursorX = other.tileX;
                    this.cursorY = other.tileY;
                    this.selectedActor = other;
                    found = true;
                    break;
                }
            }

            if (!found) {
                this.showMessage(Messages.hintNoEnemy);
                return;
            }
        }

        this.prevState = this.state;
        this.state = newState;
    }

    /**
     * Lightens the screen in phase 14; when the fade ends, drawGame calls startCutscene, which
     * starts the stage script.
     */
    private void fadeToCutscene() {
        screenId = 2;
        phase = 14;
        setFade(false);
    }

    /**
     * Switches to the loading screen; run calls processLoad for nextPhase on its next pass.
     */
    private void startLoading(byte nextPhase) throws Exception {
        if (this.music != null) {
            this.music.stop();
        }

        screenId = 1;
        loadPhase = nextPhase;
        this.coverImage = null;
        loadTicks = 150;
    }

    /**
     * Gives the next unit in enemyUnits its turn; after the last one, the banner for playerUnits
     * (state 17) starts. A unit that spell mode 2 marked as snared skips this turn with the
     * sleep icon, and the mark is cleared. actorIndex is shared with nextPlayer and reset by
     * beginState.
     */
    private void nextActor() {
        if (this.activeActor != null) {
            // The previous unit's placed flag is cleared before moving on.
            this.activeActor.placed = false;
        }

        if (this.actorIndex >= this.tileMap.enemyUnits.size()) {
            this.beginState((byte) 17);
            return;
        }
        this.activeActor = (BattleUnit) this.tileMap.enemyUnits.elementAt(this.actorIndex);
        this.activeActor.focus(false);
        this.selectedActor = null;
        if (this.activeActor.snared) {
            this.targetUnit = null;
            this.state = 24;
            this.activeActor.snared = false;
            this.holdTicks = 0;
        } else {
            this.state = 9;
        }
        ++this.actorIndex;
    }

    private void stopMusicIfMuted() {
        if (SoundPlayer.muted && this.music != null) {
            this.music.stop();
        }
    }

    /**
     * Flips the shared mute flag; stopMusicIfMuted then stops the current track.
     */
    private static void toggleSoundFlag() {
        try {
            SoundPlayer.muted = !SoundPlayer.muted;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as nextActor for playerUnits. Units with hasAct act on their own in state 21, and the
     * others wait for input in state 0. After the last one, state 18 starts.
     */
    private void nextPlayer() {
        if (this.playerActor != null) {
            this.playerActor.placed = false;
        }

        if (this.actorIndex >= this.tileMap.playerUnits.size()) {
            this.beginState((byte) 18);
            return;
        }
        this.playerActor = (BattleUnit) this.tileMap.playerUnits.elementAt(this.actorIndex);
        this.playerActor.focus(false);
        if (this.playerActor.hasAct) {
            this.selectedActor = null;
            this.state = 21;
        } else {
            this.setPendingState((byte) 0);
        }

        ++this.actorIndex;
        this.selectedActor = null;
    }

    /**
     * Runs the next script step. It does nothing while the camera scrolls, the queue is empty or a
     * step is in progress. The opcode string is parsed, stored in pendingOp for drawScript and
     * removed, and the operands are then taken from the front of the queue.
     */
    private void runScript() throws Exception {
        if (this.tileMap.scrolling) {
            return;
        }
        if (this.scriptQueue.size() <= 0) {
            return;
        }
        if (this.busy) {
            return;
        }

        this.busy = true;
        phase = 4;
        byte op = Byte.parseByte((String) this.scriptQueue.elementAt(0));
        this.pendingOp = op;
        this.scriptQueue.removeElementAt(0);

        switch (op) {
            // -111 is the end marker that queueScript appends after every stage script.
            case -111:
                this.endScript();
                this.busy = false;
                return;
            case -110: {
                // -110: ids; each unit starts a strike of 15, and the first becomes playerActor.
                byte[] ids = (byte[]) this.scriptQueue.elementAt(0);
                this.playerActor.placed = false;
                for (int i = 0; i < ids.length; ++i) {
                    BattleUnit unit = this.tileMap.findSprite(ids[i]);
                    if (i == 0) {
                        this.playerActor = unit;
                    }
                    unit.startStrike((byte) 15);
                }
                this.scriptQueue.removeElementAt(0);
                this.focusPlayer();
                break;
            }
            case -109: {
                // -109: ids, then facings, then a focus id string. Unit -9 also changes pose by
                // facing: 1 gives pose 0, 2 gives 6 and 3 gives 7. A null or "null" focus leaves
                // playerActor null.
                byte[] ids = (byte[]) this.scriptQueue.elementAt(0);
                this.scriptQueue.removeElementAt(0);
                byte[] dirs = (byte[]) this.scriptQueue.elementAt(0);
                for (int i = 0; i < ids.length; ++i) {
                    BattleUnit unit = this.tileMap.findSprite(ids[i]);
                    unit.dir = dirs[i];
                    if (unit.kind == -9) {
                        switch (dirs[i]) {
                            case 1:
                                unit.pose = 0;
                                break;
                            case 2:
                                unit.pose = 6;
                                break;
                            case 3:
                                unit.pose = 7;
                                break;
                            default:
                                break;
                        }
                    }
                }
                this.scriptQueue.removeElementAt(0);
                if (this.playerActor != null) {
                    this.playerActor.placed = false;
                }
                try {
                    byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                    this.playerActor = this.tileMap.findSprite(id);
                    this.playerActor.focus(false);
                } catch (Exception e) {
                    this.playerActor = null;
                }
                this.scriptQueue.removeElementAt(0);
                this.focusPlayer();
                break;
            }
            case -108: {
                // -108: a dialogue String[], shown in phase 3; the key press on the last line
                // calls runScript again.
                String[] lines = (String[]) this.scriptQueue.elementAt(0);
                this.scriptQueue.removeElementAt(0);
                this.startScript(lines);
                break;
            }
            case -107:
            case -103: {
                // -107 places units on the given cells and -103 starts their vanish; both end with
                // a focus id string.
                byte[] ids = (byte[]) this.scriptQueue.elementAt(0);
                this.scriptQueue.removeElementAt(0);
                byte[][] cells = null;
                if (op == -107) {
                    cells = (byte[][]) this.scriptQueue.elementAt(0);
                    this.scriptQueue.removeElementAt(0);
                }
                for (int i = 0; i < ids.length; ++i) {
                    BattleUnit unit = this.tileMap.findSprite(ids[i]);
                    if (op == -107) {
                        unit.appearAt(cells[i][0], cells[i][1]);
                    } else {
                        unit.startVanish();
                    }
                }
                try {
                    byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                    this.playerActor = this.tileMap.findSprite(id);
                    this.playerActor.focus(true);
                } catch (Exception e) {
                    this.playerActor = null;
                }
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case -106:
                this.focusPlayer();
                // -106: narration text, shown until a key is pressed.
                this.narration = (String) this.scriptQueue.elementAt(0);
                this.scriptQueue.removeElementAt(0);
                break;
            case -105: {
                byte[] pan = (byte[]) this.scriptQueue.elementAt(0);
                // -105: pans from tile (pan[0], pan[1]) to (pan[2], pan[3]), both converted to
                // pixels with the staggered layout, with a step of 4 on each axis that differs.
                this.panFromX = pan[0] * this.tileMap.tileWidth;
                if (pan[1] % 2 != 0) {
                    this.panFromX += this.tileMap.tileWidth / 2;
                }
                this.panFromY = pan[1] * this.tileMap.tileHeight / 2;
                this.panToX = pan[2] * this.tileMap.tileWidth;
                if (pan[3] % 2 != 0) {
                    this.panToX += this.tileMap.tileWidth / 2;
                }
                this.panToY = pan[3] * this.tileMap.tileHeight / 2;
                this.panStepX = (byte) (pan[0] == pan[2] ? 0 : (pan[0] > pan[2] ? 4 : -4));
                this.panStepY = (byte) (pan[1] == pan[3] ? 0 : (pan[1] > pan[3] ? 4 : -4));
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case -104:
                // -104: a wait in frames, given as a string.
                this.waitTicks = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.scriptQueue.removeElementAt(0);
                break;
            // Pose steps on unit -9; -102 and -101 also restart the 20-frame wait.
            case -102:
                this.tileMap.findSprite((byte) -9).pose = 2;
                this.waitCounter = 0;
                break;
            case -101:
                this.tileMap.findSprite((byte) -9).pose = 4;
                this.waitCounter = 0;
                break;
            case -100:
                this.tileMap.findSprite((byte) -9).pose = 1;
                break;
            case -99:
                this.tileMap.findSprite((byte) -9).pose = 0;
                break;
            case -98: {
                // -98: ids are readied, the last becomes playerActor, and the wait is 20.
                BattleUnit unit = null;
                byte[] ids = (byte[]) this.scriptQueue.elementAt(0);
                this.actorIds = ids;
                this.scriptQueue.removeElementAt(0);
                for (int i = 0; i < ids.length; ++i) {
                    (unit = this.tileMap.findSprite(ids[i])).setReady();
                }
                if (this.playerActor != null) {
                    this.playerActor.placed = false;
                }
                this.playerActor = unit;
                this.playerActor.focus(true);
                this.waitTicks = 20;
                break;
            }
            case -97: {
                BattleUnit unit = null;
                // -97: ids flip their frames, and the wait is 13.
                byte[] ids = (byte[]) this.scriptQueue.elementAt(0);
                this.actorIds = ids;
                this.scriptQueue.removeElementAt(0);
                for (int i = 0; i < ids.length; ++i) {
                    (unit = this.tileMap.findSprite(ids[i])).flipFrame = true;
                }
                if (this.playerActor != null) {
                    this.playerActor.placed = false;
                }
                this.playerActor = unit;
                this.playerActor.focus(true);
                this.waitTicks = 13;
                break;
            }
            case -2:
            case 6:
            case 7: {
                // -2, 6 and 7: one cell for the cursor, with a range-9 reach grid built around
                // playerActor.
                byte[] cell = (byte[]) this.scriptQueue.elementAt(0);
                this.buildReach(this.playerActor, (byte) 9);
                this.cursorX = cell[0];
                this.cursorY = cell[1];
                this.focusPlayer();
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case 0:
            case 4: {
                // 0 and 4: a focus id string; the labels slide in from 14.
                byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.playerActor.placed = false;
                this.playerActor = this.tileMap.findSprite(id);
                this.playerActor.focus(false);
                this.focusPlayer();
                labelOffset = 14;
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case 2: {
                // 2: a count, then that many pairs of an id string and {x, y, lead}. A lead of 1
                // makes that unit playerActor; without one the last unit is used. Each route comes
                // from pathTo, which rebuilds the reach every time.
                byte count = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.scriptQueue.removeElementAt(0);
                boolean hasLead = false;
                BattleUnit unit = null;
                for (int i = 0; i < count; ++i) {
                    byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                    this.scriptQueue.removeElementAt(0);
                    byte[] move = (byte[]) this.scriptQueue.elementAt(0);
                    unit = this.tileMap.findSprite(id);
                    this.focusPlayer();
                    if (move[2] == 1) {
                        hasLead = true;
                        this.playerActor = unit;
                        unit.focus(false);
                    } else {
                        unit.placed = false;
                    }
                    unit.setPath(this.pathTo(unit, move[0], move[1]));
                    this.scriptQueue.removeElementAt(0);
                }
                if (!hasLead) {
                    this.playerActor = unit;
                }
                this.selectedActor = null;
                break;
            }
            case 8: {
                // 8: caster ids, then target ids, which may be null. Each caster casts for 20 and
                // turns to its target, and the first caster becomes playerActor with its target
                // kept.
                byte[] ids = (byte[]) this.scriptQueue.elementAt(0);
                this.scriptQueue.removeElementAt(0);
                byte[] targets = (byte[]) this.scriptQueue.elementAt(0);
                for (int i = 0; i < ids.length; ++i) {
                    BattleUnit unit = this.tileMap.findSprite(ids[i]);
                    BattleUnit target = null;
                    if (targets != null) {
                        target = this.tileMap.findSprite(targets[i]);
                    }
                    if (i == 0) {
                        if (this.playerActor != null) {
                            this.playerActor.placed = false;
                        }
                        this.playerActor = unit;
                        this.playerActor.focus(false);
                        this.targetUnit = target;
                    }
                    unit.startCast(false, target, 20);
                    if (target != null) {
                        unit.dir = TileMap.turnDirection((byte) unit.tileX, (byte) unit.tileY, (byte) target.tileX, (byte) target.tileY);
                    }
                }
                this.focusPlayer();
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case 14: {
                // 14: an attacker id, then a target id; the skill is the attacker's own and runs
                // after the fade.
                this.resetShutter();
                setFade(true);
                byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.scriptQueue.removeElementAt(0);
                this.playerActor.placed = false;
                this.playerActor = this.tileMap.findSprite(id);
                byte targetId = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.targetUnit = this.tileMap.findSprite(targetId);
                this.targetUnit.focus(false);
                this.playerActor.startAttackAnim();
                this.startSkillAnim(this.playerActor.skill);
                this.focusPlayer();
                this.scriptQueue.removeElementAt(0);
                break;
            }
            // 15 takes one id string. Once the fade completes, that unit takes triggerTrap(-50) and
            // spell mode 1.
            case 15: {
                this.resetShutter();
                setFade(true);
                byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.playerActor.placed = false;
                this.playerActor = this.tileMap.findSprite(id);
                this.playerActor.focus(false);
                this.pendingBattle = true;
                this.spellKind = 1;
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case 16: {
                // 16: an id whose death starts; drawScript waits for it to finish.
                byte id = Byte.parseByte((String) this.scriptQueue.elementAt(0));
                this.playerActor.placed = false;
                this.playerActor = this.tileMap.findSprite(id);
                this.playerActor.focus(false);
                this.playerActor.startDeath();
                this.scriptQueue.removeElementAt(0);
                break;
            }
            case 17:
            case 18:
                // 17 and 18 start a side's banner.
                this.focusPlayer();
                this.beginState(this.pendingOp);
                break;
            default:
                break;
        }

        // pendingOp is set again after the case, and tick restarts so that drawScript's counters
        // time the new step.
        this.busy = false;
        this.pendingOp = op;
        this.tick = 0;
    }
}
