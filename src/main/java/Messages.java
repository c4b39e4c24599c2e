/**
 * Every text the menus, panels and battle screens show.
 */
public final class Messages {
	/**
	 * Menu code uses the index order: the tests press Down twice for Help, three times for
	 * Settings, four times for About and five times for More Games, the entry that edition "0"
	 * hides.
	 */
	public static final String[] menuMain = { "New Game", "Continue", "Help", "Settings", "About", "More Games", "Exit" };
	/**
	 * In the pause menu the tests fire at index 0 to resume and step down once each to Help,
	 * Settings and Quit, which asks before leaving.
	 */
	public static final String[] menuPause = { "Resume", "Help", "Settings", "Quit" };

	public static final String loadingText = "Loading...";
	public static final String soundPrompt = "Play with sound?";
	public static final String soundActiveText = "Sound on";
	public static final String soundMutedText = "Sound off";
	public static final String blinkHint = "Press any key";
	public static final String pauseLabel = "Paused";

	public static final String quitPrompt = "Quit?";
	public static final String newGamePrompt = "Start a new game?";
	public static final String newGameWarning = "Your saved progress will be lost.";

	public static final String optSound = "Sound";
	/**
	 * The cursor-keys setting changes what Up does on the staggered map: with it on, Up moves the
	 * map cursor up-left, and with it off, up-right.
	 */
	public static final String optCursorKeys = "Cursor keys";
	public static final String optOn = "On";
	public static final String optOff = "Off";
	/**
	 * The four diagonal names match the four directions a cursor can take on the staggered map.
	 */
	public static final String optUpLeft = "Up-left";
	public static final String optUpRight = "Up-right";
	public static final String optDownLeft = "Down-left";
	public static final String optDownRight = "Down-right";

	/**
	 * The turn actions map to keys as helpText gives them: Up Action, Left Wait, Right End Turn,
	 * Down Move. Inside Action, Up is Attack, Left Trap, Right Skill and Down Back.
	 */
	public static final String actAction = "Action";
	public static final String actWait = "Wait";
	public static final String actEndTurn = "End Turn";
	public static final String actMove = "Move";
	public static final String actBack = "Back";
	public static final String actAttack = "Attack";
	public static final String actTrap = "Trap";
	public static final String actSkill = "Skill";

	/**
	 * The tests see this hint when Enter picks the unit's own cell as a move target.
	 */
	public static final String hintBlocked = "You cannot move there.";
	public static final String hintNoTrap = "No trap can be set there.";
	/**
	 * Shown when a trap is asked for with fewer than 10 MP. The unit then stays in the Action
	 * sub-menu.
	 */
	public static final String hintNoMp = "Not enough MP.";
	/**
	 * Shown when Attack finds no enemy next to the unit along a line.
	 */
	public static final String hintNoEnemy = "No enemy within reach.";
	public static final String hintNoTarget = "No target there.";
	public static final String hintTrapSet = "The trap is set.";

	public static final String lblHp = "HP";
	public static final String lblMp = "MP";
	public static final String lblAtk = "ATK";
	public static final String lblLv = "LV";
	public static final String expRewardLabel = "EXP +";
	public static final String mpRewardLabel = "MP +";

	public static final String bannerStart = "Your Turn";
	public static final String bannerEnd = "Enemy Turn";
	public static final String levelUpText = "Level Up!";
	public static final String levelClearA = "Stage Clear!";
	public static final String levelClearB = "Press Enter to go on";
	public static final String gameOverA = "Game Over";
	/**
	 * F2 is the right soft key: the game-over test presses RIGHT_SOFT to reach the main menu and
	 * Enter to retry the saved stage.
	 */
	public static final String gameOverB = "Enter: try again   F2: main menu";

	/**
	 * The rules stated here are the ones BattleTest checks: full, half or a third of attack by
	 * facing, traps for 10 MP, and skills for five times the level. Each "" wraps to one blank
	 * line and leaves a gap between sections. The pages split wherever linesPerPage falls.
	 */
	public static final String[] helpText = {
			"HOW TO PLAY",
			"Your units and the enemies take turns. A banner tells whose turn it is. When one of your units is active, its actions show around it:",
			"Up: Action. This opens the unit's actions: Attack (up), Trap (left), Skill (right) and Back (down).",
			"Left: Wait. This unit's turn ends and your next unit acts.",
			"Right: End Turn. The enemies move.",
			"Down: Move. The cells the unit can reach light up. Pick one with the arrows and press Enter. Press Down after the move to undo it.",
			"",
			"ATTACK",
			"Attack strikes an enemy on the next cell in one of the four directions. Press Enter to strike. From behind it deals the unit's full attack, from the side half of it, from the front a third.",
			"",
			"TRAPS",
			"A unit with a trap can set it on a free cell within reach for 10 MP. An enemy that walks onto it is caught: a fire trap burns it, a snare makes it miss its next turn, and a charm confuses it so that it strikes its own side.",
			"",
			"SKILLS",
			"A unit with a skill can call its companion on an enemy within reach. It deals five times the unit's level.",
			"",
			"REWARDS",
			"Defeating an enemy gives the active unit experience and MP. With enough experience the unit goes up a level and its HP and attack grow.",
			"",
			"Defeat every enemy to clear the stage. If all your units fall, the game is over; you may try the stage again.",
			"Left soft key: pause. Right soft key: back. Up and Down turn these pages." };
	public static final String[] aboutText = {
			"ABOUT",
			"A turn-based tactics game on a staggered map.",
			"Version 1.0" };

	/**
	 * Two pages, which matches the two Enter presses BattleTest makes after stage 8 before it
	 * reaches the main menu.
	 */
	public static final String[] endingPage1 = {
			"THE END",
			"The skeleton army lies broken and Youming is quiet again. Guangming and Qingyi carry Huanmie back to the capital." };
	public static final String[] endingPage2 = {
			"THANK YOU FOR PLAYING",
			"Press Enter to return to the main menu." };

	/**
	 * One chapter text per intro. A TextPanel wraps the second string, so the strings carry no
	 * line breaks.
	 */
	public static final String[] stageIntro1 = {
			"CHAPTER 1: THE CAPITAL",
			"Word reaches the palace that the governor of Youming has turned against the king. General Xiuluo sends his guards out with orders of his own." };
	public static final String[] stageIntro2 = {
			"CHAPTER 2: TIANKONG",
			"In the quiet city of Tiankong, Governor Guangming lives in peace, while his young charges Nulei and Nukui slip away in search of adventure." };
	public static final String[] stageIntro3 = {
			"CHAPTER 3: YOUMING",
			"Guangming marches on Youming and finds a city of ghosts, ruled by the one he came to find." };
	public static final String[] stageIntro4 = {
			"CHAPTER 4: THE LAST HALL",
			"Guangming and Qingyi reach Huanmie's hall, where the Skeleton King stands guard." };
}
