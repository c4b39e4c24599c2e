/*
 * Drives battle stages through Phone's key presses and checks GameCanvas state codes and unit
 * fields after each step. Each test starts at the main menu with a save, and @After returns there.
 * Phone.battle(n) enters stage n's fight. waitForState and waitForScreen poll until the frame loop
 * reaches a code or the time runs out, because enemy turns and animations run on the frame thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The fight after a battle stage's cutscene, played with the keys. */
public class BattleTest {
	private GameCanvas canvas;

	@Before
	public void toMenu() throws Exception {
		canvas = Phone.menuWithSave();
	}

	@After
	public void backToMenu() throws Exception {
		Phone.backToMenu();
	}

	/** Stage 4: Nukui and Nulei against a skeleton. */
	@Test
	public void turnMenuKeys() throws Exception {
		Phone.battle(4);
		BattleUnit first = canvas.playerActor;
		Phone.press(Phone.UP);
		assertEquals("up opens the sub-actions", 4, canvas.state);
		Phone.press(Phone.DOWN);
		assertEquals("down goes back", 0, canvas.state);
		Phone.press(Phone.DOWN);
		assertEquals("down enters move mode", 6, canvas.state);
		// The right soft key leaves move mode without moving.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, canvas.state);
		Phone.press(Phone.LEFT);
		// Wait hands control to the next player unit. With two units, the enemies' turn later
		// brings the first one back.
		assertNotSame("left ends this unit's turn", first, canvas.playerActor);
		assertEquals(0, canvas.state);
		Phone.press(Phone.RIGHT);
		assertEquals("right hands the turn to the enemies", 18, canvas.state);
		// The enemies move on the frame thread, so the test polls up to ten seconds for the choice
		// state to return.
		Phone.waitForState(0, 10000);
		assertSame("after the enemies' turn the first unit acts again", first, canvas.playerActor);
	}

	@Test
	public void moveAndUndo() throws Exception {
		Phone.battle(2);
		BattleUnit qingyi = canvas.playerActor;
		int x = qingyi.tileX, y = qingyi.tileY;
		Phone.press(Phone.DOWN);
		assertEquals(6, canvas.state);
		// Calling takeHint first drops any hint already pending, so the one compared next comes
		// from this press.
		Phone.takeHint();
		Phone.press(Phone.FIRE);
		assertEquals("the unit's own cell is taken", Messages.hintBlocked, Phone.takeHint());
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		int toX = canvas.cursorX, toY = canvas.cursorY;
		Phone.press(Phone.FIRE);
		// State 1 follows a finished move; Down from there undoes it, as the help text says.
		Phone.waitForState(1, 5000);
		assertEquals(toX, qingyi.tileX);
		assertEquals(toY, qingyi.tileY);
		// unitIds is row-major, indexed y * mapColumns + x. The unit's homeTile is written into
		// the cell it stands on, and -128 marks the cell as empty again after the undo.
		assertEquals("the unit stands on its cell", qingyi.homeTile, canvas.tileMap.unitIds[toY * canvas.tileMap.mapColumns + toX]);
		Phone.press(Phone.DOWN);
		assertEquals("down undoes the move", 0, canvas.state);
		assertEquals(x, qingyi.tileX);
		assertEquals(y, qingyi.tileY);
		assertEquals(-128, canvas.tileMap.unitIds[toY * canvas.tileMap.mapColumns + toX]);

		// A unit of speed 5 walks within its own smaller reach.
		qingyi.speed = 5;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.UP);
		toX = canvas.cursorX;
		toY = canvas.cursorY;
		Phone.press(Phone.FIRE);
		Phone.waitForState(1, 5000);
		assertEquals(toX, qingyi.tileX);
		assertEquals(toY, qingyi.tileY);
	}

	@Test
	public void attackDealsDamageByFacing() throws Exception {
		Phone.battle(2);
		Phone.takeHint();
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// Two Ups ask for Attack with no adjacent enemy, so the unit stays in the sub-menu (state
		// 4) with a hint.
		assertEquals("no enemy on a line", Messages.hintNoEnemy, Phone.takeHint());
		assertEquals(4, canvas.state);
		Phone.press(Phone.DOWN);
		// The enemies come up and strike; then it is Qingyi's turn again.
		Phone.press(Phone.RIGHT);
		// Waiting for 18 first keeps the later wait for 0 from passing at once, before the enemies
		// have even started.
		Phone.waitForState(18, 2000);
		Phone.waitForState(0, 10000);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		// State 7 is attack aim, with an adjacent enemy picked as selectedActor.
		assertEquals(7, canvas.state);
		BattleUnit target = canvas.selectedActor;
		int hp = target.hp;
		Phone.press(Phone.FIRE);
		BattleUnit qingyi = canvas.playerActor;
		int relation = TileMap.relativeDirection(qingyi.dir, target.dir);
		// relation 0 is from behind, 1 from the side, anything else from the front. With attack 9
		// this gives 9, 4 or 3 by integer division.
		int damage = relation == 0 ? qingyi.attack : relation == 1 ? qingyi.attack / 2 : qingyi.attack / 3;
		if (((Boolean) Phone.field("animatedAttack")).booleanValue()) {
			damage *= 2; // the animated strike after the fade hits twice as hard
		}
		Phone.waitForState(18, 5000);
		assertEquals(hp - damage, target.hp);
	}

	@Test
	public void trapIsSetOnAFreeCellForTenMp() throws Exception {
		Phone.battle(2);
		BattleUnit qingyi = canvas.playerActor;
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		assertEquals(-2, canvas.state);
		Phone.takeHint();
		Phone.press(Phone.FIRE);
		assertEquals("the unit's own cell is taken", Messages.hintNoTrap, Phone.takeHint());
		Phone.press(Phone.UP);
		int x = canvas.cursorX, y = canvas.cursorY;
		Phone.press(Phone.FIRE);
		// markers is indexed [x][y], column first, unlike unitIds. 3 is the charm kind that the
		// confusion test uses.
		assertEquals("Qingyi's trap marker", 3, canvas.tileMap.markers[x][y]);
		// The trap costs 10 MP, so Qingyi has 20 at this point.
		assertEquals(10, qingyi.mp);
		assertEquals("setting a trap ends the turn", 18, canvas.state);
		Phone.waitForState(0, 10000);
		// One MP short of the cost: Trap is refused and the sub-menu stays open.
		qingyi.mp = 9;
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT);
		assertEquals(Messages.hintNoMp, Phone.takeHint());
		assertEquals(4, canvas.state);
	}

	@Test
	public void skillHitsForLevelTimesFive() throws Exception {
		Phone.battle(2);
		BattleUnit qingyi = canvas.playerActor;
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		assertEquals("the cursor starts on an enemy in reach", -3, canvas.state);
		BattleUnit target = canvas.selectedActor;
		assertTrue(canvas.tileMap.enemyUnits.contains(target));
		int hp = target.hp;
		Phone.press(Phone.FIRE);
		assertEquals(14, canvas.state);
		Phone.waitForState(18, 10000);
		// At level 1 the skill takes 5 HP.
		assertEquals(hp - qingyi.level * 5, target.hp);
	}

	/** Guangming's companion swoops down on the enemy the cursor starts on. */
	@Test
	public void guangmingsSkillSwoopsDown() throws Exception {
		Phone.battle(6);
		BattleUnit guangming = canvas.playerActor;
		assertEquals(-5, guangming.kind);
		// Skill 0 is the swooping companion; the MP is raised so that MP cannot be what refuses
		// it.
		guangming.skill = 0;
		guangming.mp = 20;
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		BattleUnit target = canvas.selectedActor;
		int hp = target.hp;
		Phone.press(Phone.FIRE);
		assertEquals(14, canvas.state);
		// The wait accepts any state after the skill animation, not only the enemy turn.
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return canvas.state != 14;
			}
		}, 10000);
		assertEquals(hp - guangming.level * 5, target.hp);
	}

	/** With skill 2 the cursor starts on the other unit; the strike ends, and a fallen ally leaves. */
	@Test
	public void skillTwoStrikesAnAllyThatThenLeaves() throws Exception {
		Phone.battle(4);
		BattleUnit user = canvas.playerActor;
		// Skill 2 aims at the player's own side: the cursor opens on the other player unit.
		user.skill = 2;
		user.mp = 20;
		Phone.press(Phone.UP);
		Phone.press(Phone.RIGHT);
		final BattleUnit ally = canvas.selectedActor;
		assertTrue(canvas.tileMap.playerUnits.contains(ally));
		assertNotSame(user, ally);
		// With 1 HP the level×5 strike drops the ally.
		ally.hp = 1;
		Phone.press(Phone.FIRE);
		assertEquals(14, canvas.state);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return ally.removed && canvas.state == 0;
			}
		}, 15000);
		assertFalse(canvas.tileMap.playerUnits.contains(ally));
		assertFalse(user.removed);
		// Screen 2 is the running battle; losing one unit of two does not end the game.
		assertEquals(2, GameCanvas.screenId);
	}

	/** Stage 4's skeleton, at speed 5, walks up to Nukui or Nulei and strikes. */
	@Test
	public void enemyTurnApproachesAndAttacks() throws Exception {
		Phone.battle(4);
		BattleUnit nukui = Phone.unit(-6), nulei = Phone.unit(-7);
		int hp = nukui.hp + nulei.hp;
		// Speed 5 lets the skeleton reach a unit within this one turn.
		Phone.unit(-11).speed = 5;
		Phone.press(Phone.RIGHT);
		Phone.waitForState(0, 10000);
		// The sum is compared because either unit may be the one struck.
		assertTrue("a unit was hit", nukui.hp + nulei.hp < hp);
	}

	/**
	 * Puts a trap of the given kind on all four neighbours, so the unit lands on one wherever it
	 * steps first.
	 */
	private void ringWithMarkers(BattleUnit unit, byte kind) {
		for (byte dir = 0; dir < 4; dir++) {
			byte[] cell = canvas.tileMap.nextCell(unit.tileX, unit.tileY, dir, true);
			canvas.tileMap.markers[cell[0]][cell[1]] = kind;
		}
	}

	/** A trap of kind 1 burns for 5 times the stage; kind 2 makes the unit skip its next turn. */
	@Test
	public void trapsBurnAndStun() throws Exception {
		Phone.battle(4);
		BattleUnit skeleton = Phone.unit(-11);
		int hp = skeleton.hp;
		ringWithMarkers(skeleton, (byte) 1);
		Phone.press(Phone.RIGHT);
		Phone.waitForState(0, 10000);
		// A burn at stage 4 deals 5 × 4 = 20.
		assertEquals(hp - 5 * 4, skeleton.hp);
		assertEquals("the trap is used up", 0, canvas.tileMap.markers[skeleton.tileX][skeleton.tileY]);

		// The ring is laid again around the skeleton's new cell.
		ringWithMarkers(skeleton, (byte) 2);
		Phone.press(Phone.RIGHT);
		Phone.waitForState(0, 10000);
		assertTrue(skeleton.snared);
		int x = skeleton.tileX, y = skeleton.tileY;
		Phone.press(Phone.RIGHT);
		// The test waits for state 24, which shows up in the enemy turn where the snared unit
		// stands still.
		Phone.waitForState(24, 5000);
		Phone.waitForState(0, 10000);
		assertFalse("the skipped turn clears the mark", skeleton.snared);
		assertEquals(x, skeleton.tileX);
		assertEquals(y, skeleton.tileY);
	}

	/** A trap of kind 3 confuses a Yaksha, which then attacks the other Yaksha. */
	@Test
	public void confusedEnemyTurnsOnItsOwnSide() throws Exception {
		Phone.battle(2);
		BattleUnit first = (BattleUnit) canvas.tileMap.enemyUnits.elementAt(0);
		BattleUnit other = (BattleUnit) canvas.tileMap.enemyUnits.elementAt(1);
		int hp = other.hp;
		ringWithMarkers(first, (byte) 3);
		Phone.press(Phone.RIGHT);
		Phone.waitForState(0, 10000);
		// trapKind keeps the kind of trap the unit walked onto.
		assertEquals("it walked into the trap", 3, first.trapKind);
		assertTrue("the confused Yaksha hit its own side", other.hp < hp);
	}

	/** After the enemies' turn they stand next to Qingyi; strikes the one the cursor picks. */
	private BattleUnit strikeAWeakenedEnemy() throws Exception {
		// Ending the turn lets the enemies close in, so one is adjacent when Attack opens.
		Phone.press(Phone.RIGHT);
		Phone.waitForState(0, 10000);
		Phone.press(Phone.UP);
		Phone.press(Phone.UP);
		assertEquals(7, canvas.state);
		BattleUnit target = canvas.selectedActor;
		// At 1 HP any strike kills the target.
		target.hp = 1;
		Phone.press(Phone.FIRE);
		return target;
	}

	@Test
	public void killGivesExpMpAndLevelUp() throws Exception {
		Phone.battle(2);
		final BattleUnit qingyi = canvas.playerActor;
		// Starting at 9 exp, this one kill raises Qingyi to level 2, as asserted below.
		qingyi.exp = 9;
		int mp = qingyi.mp;
		Phone.speed(40);
		final BattleUnit target = strikeAWeakenedEnemy();
		final boolean[] labels = new boolean[1];
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				// showLabels is true only while the labels are up, so each poll ORs it into
				// labels[0]. Phase 6 comes after them.
				labels[0] |= BattleUnit.showLabels;
				return GameCanvas.phase == 6;
			}
		}, 10000);
		Phone.speed(1);
		assertTrue("the reward labels rose", labels[0]);
		assertFalse(canvas.tileMap.enemyUnits.contains(target));
		assertTrue(target.removed);
		// The reward tables are indexed by the defeated unit's level.
		assertEquals(9 + BattleUnit.expRewardTable[target.level], qingyi.exp);
		assertEquals(mp + BattleUnit.mpRewardTable[target.level], qingyi.mp);
		assertEquals("level up", 2, qingyi.level);
		Phone.waitForState(18, 10000);
		// By the enemy turn, HP and attack have been set from the level-2 rows.
		assertEquals(BattleUnit.hpTable[2], qingyi.hp);
		assertEquals(BattleUnit.attackTable[2], qingyi.attack);
	}

	/** Level 0 is below the level-up table: the unit gets its reward once, and play goes on. */
	@Test
	public void killByALevelZeroUnitGoesOn() throws Exception {
		Phone.battle(2);
		BattleUnit qingyi = canvas.playerActor;
		qingyi.level = 0;
		qingyi.exp = 0;
		BattleUnit target = strikeAWeakenedEnemy();
		Phone.waitForState(18, 10000);
		assertTrue(target.removed);
		assertEquals(BattleUnit.expRewardTable[target.level], qingyi.exp);
		assertEquals(0, qingyi.level);
	}

	@Test
	public void lastEnemyDownClearsTheLevel() throws Exception {
		Phone.battle(2);
		// Each round weakens and strikes one enemy, then waits for the enemy turn or the
		// stage-clear screen (6), whichever comes.
		while (canvas.tileMap.enemyUnits.size() > 0) {
			strikeAWeakenedEnemy();
			Phone.waitFor(new Phone.Condition() {
				public boolean met() {
					return canvas.state == 18 || GameCanvas.screenId == 6;
				}
			}, 10000);
		}
		Phone.waitForScreen(6, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(4, 10000);
		// Clearing stage 2 loads stage 3 behind the intro screen 4.
		assertEquals("Enter loads the next stage", 3, canvas.stage);
	}

	/** Cleared after stage 8, the two closing pages lead back to the main menu. */
	@Test
	public void afterTheLastStageTheClosingPages() throws Exception {
		Phone.battle(8);
		// Four quick presses of 0 clear the fight at once.
		Phone.zeroFourTimes();
		Phone.waitForScreen(6, 5000);
		Phone.press(Phone.FIRE);
		// Screen 12 shows the closing pages. Each Enter waits for the fade to finish.
		Phone.waitForScreen(12, 5000);
		Phone.waitForFade();
		Phone.press(Phone.FIRE);
		Phone.waitForFade();
		Phone.press(Phone.FIRE);
		Phone.waitForScreen(3, 10000);
	}

	/** A fallen unit of two leaves the map, and the other one fights on. */
	@Test
	public void fallenUnitLeavesAndTheOtherFightsOn() throws Exception {
		Phone.battle(4);
		final BattleUnit nukui = Phone.unit(-6), nulei = Phone.unit(-7);
		nukui.hp = 1;
		nulei.hp = 1;
		Phone.press(Phone.RIGHT);
		Phone.waitForState(0, 10000);
		assertEquals(1, canvas.tileMap.playerUnits.size());
		BattleUnit fallen = nukui.hp <= 0 ? nukui : nulei;
		assertTrue(fallen.removed);
		assertNotSame(fallen, canvas.playerActor);
		assertEquals(2, GameCanvas.screenId);
	}

	@Test
	public void defeatShowsGameOver() throws Exception {
		Phone.battle(2);
		// At 1 HP the enemy turn takes the only player unit, which brings game over, screen 5.
		canvas.playerActor.hp = 1;
		Phone.press(Phone.RIGHT);
		Phone.waitForScreen(5, 10000);
		Phone.waitForFade();
		Phone.press(Phone.FIRE);
		Phone.waitForCutscene();
		assertEquals("Enter continues from the saved stage", 2, canvas.stage);
		Phone.quitToMenu();

		Phone.battle(2);
		canvas.playerActor.hp = 1;
		Phone.press(Phone.RIGHT);
		Phone.waitForScreen(5, 10000);
		Phone.waitForFade();
		// The right soft key leaves game over for the main menu instead of retrying.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForScreen(3, 10000);
	}
}
