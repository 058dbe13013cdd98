/*
 * Plays whole matches from the main menu: each test picks a mode through the menus, waits for a
 * game state, then writes the game's static fields (positions, health, the turn clock, the water
 * level) to reach an ending fast. Game.matchResult is read as 1 or 2 for the winning side and 0
 * for a draw, and FIRE on that end screen returns to menu state 0. The last test runs a CutScene
 * script row by row.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class MatchTest extends GameTest {

	@Before
	public void mainMenu() throws Exception {
		openMenu(0);
	}

	// From the turn's banner: start the turn, aim a little and fire a short shot
	static void playTurn() throws Exception {
		await(inState(4));
		phone.key(Phone.FIRE);
		assertEquals(2, BluetoothGameplayCanvas.state);
		phone.hold(Phone.UP, 200);
		phone.hold(Phone.FIRE, 300);
	}

	@Test
	public void skirmishAgainstTheComputerEndsWithTheLastTeam() throws Exception {
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		await(inState(4));
		// Picks 1, 1, 1 give two teams of two worms, the second one computer-controlled, with the
		// first team's first worm to move.
		assertEquals(2, team(0).size());
		assertEquals(2, team(1).size());
		assertFalse(team(0).get(0).computerControlled);
		assertTrue("the second team is the computer's", team(1).get(0).computerControlled);
		assertSame(team(0).get(0), BluetoothGameplayCanvas.activeWorm);
		killTeam(1);
		playTurn();
		await(onMenu(101));
		assertEquals(1, Game.matchResult);
		phone.key(Phone.FIRE);
		assertEquals(0, menu.menuState);
	}

	@Test
	public void theComputerAimsTowardsTheWormsOnItsRight() throws Exception {
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		await(inState(4));
		phone.key(Phone.FIRE);
		final Worm computer = team(1).get(0);
		computer.posX = 150;
		computer.posY = 0;
		for (Worm worm : team(0)) {
			worm.posX = 250;
			worm.posY = 0;
		}
		BluetoothGameplayCanvas.turnElapsed = 31;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return computer.aimTarget >= 0;
			}
		});
		// With 90 as straight down (as WeaponTest checks), 270 is straight up and 315 is halfway
		// between up and right, so the range leaves out aiming level or to the left.
		assertTrue("up and to the right: " + computer.aimTarget, computer.aimTarget > 270 && computer.aimTarget <= 315);
	}

	@Test
	public void randomMatchIsADrawWhenItsTimeRunsOut() throws Exception {
		phone.pick(1);
		phone.pick(3);
		phone.pick(1);
		await(inState(4));
		assertEquals(120, BluetoothGameplayCanvas.turnTimeLimit);
		// One second past the 120 limit, with no side beaten, ends the match as a draw, result 0.
		BluetoothGameplayCanvas.turnElapsed = 121;
		await(onMenu(101));
		assertEquals(0, Game.matchResult);
		phone.key(Phone.FIRE);
		assertEquals(0, menu.menuState);
	}

	@Test
	public void challengeShowsTheTargetAndAHitWinsTheRound() throws Exception {
		phone.pick(1);
		phone.pick(4);
		phone.pick(1);
		assertEquals(5, BluetoothGameplayCanvas.state);
		assertSame("the camera shows the target first", Game.waitSprite, Game.selected);
		await(inState(4));
		Worm worm = team(0).get(0);
		assertSame(worm, Game.selected);
		// Moving the target next to the worm, 6 pixels right of and 10 below its position, lets a
		// brief UP hold and a 60 ms FIRE hold hit it.
		Game.waitSprite.x = worm.posX + 6;
		Game.waitSprite.y = worm.posY + 10;
		phone.key(Phone.FIRE);
		phone.hold(Phone.UP, 100);
		phone.hold(Phone.FIRE, 60);
		await(onMenu(101));
		assertTrue(Game.roundWon);
		phone.key(Phone.FIRE);
		assertEquals("the next round", 2, Game.roundNumber);
		await(inState(4));
	}

	@Test
	public void quickMatchWaterRisesAndDrownsTheWorms() throws Exception {
		phone.pick(1);
		phone.pick(5);
		phone.pick(1);
		await(inState(4));
		// A lower levelHeight means higher water: the first wait proves it rises by itself, then
		// setting it to 0 floods the whole level.
		final int water = Game.levelHeight;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return Game.levelHeight < water;
			}
		});
		Game.levelHeight = 0;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !team(0).get(0).isActive() && !team(1).get(0).isActive();
			}
		});
		BluetoothGameplayCanvas.turnElapsed = 31;
		await(onMenu(101));
		assertEquals("no team left: a draw", 0, Game.matchResult);
	}

	@Test
	public void customMatchOnAPresetMapBetweenTwoPlayers() throws Exception {
		// These picks reach menu state 20, where picks 3 and 1 start a match with one worm a side,
		// both played by people.
		phone.pick(2);
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		assertEquals(20, menu.menuState);
		phone.pick(3);
		phone.pick(1);
		await(inState(4));
		assertEquals(1, team(0).size());
		assertFalse("both teams are players'", team(1).get(0).computerControlled);
		killTeam(0);
		BluetoothGameplayCanvas.turnElapsed = 31;
		await(onMenu(101));
		assertEquals("the second player wins", 2, Game.matchResult);
	}

	@Test
	public void pauseMenuContinuesTheTurnOrQuits() throws Exception {
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		await(inState(4));
		phone.key(Phone.FIRE);
		Entity worm = BluetoothGameplayCanvas.activeWorm;
		// SOFT_RIGHT during the turn opens menu state 9: item 1 returns to play with the same
		// active worm, and item 3 leaves the match for the main menu.
		phone.key(Phone.SOFT_RIGHT);
		await(onMenu(9));
		phone.pick(1);
		assertEquals(2, BluetoothGameplayCanvas.state);
		assertSame(worm, BluetoothGameplayCanvas.activeWorm);
		phone.key(Phone.SOFT_RIGHT);
		await(onMenu(9));
		phone.pick(3);
		await(onMenu(0));
	}

	@Test
	public void turnsGoToTheNextTeamsNextLivingWorm() throws Exception {
		phone.pick(2);
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		phone.pick(2);
		phone.pick(1);
		await(inState(4));
		List<Worm> second = team(1);
		// The second team's first worm at health 0 must be skipped, so when play passes to team 1
		// the turn goes to its second worm.
		second.get(0).health = 0;
		playTurn();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return BluetoothGameplayCanvas.currentTeam == 1;
			}
		});
		assertSame(second.get(1), BluetoothGameplayCanvas.activeWorm);
		assertNotSame(second.get(0), BluetoothGameplayCanvas.activeWorm);
	}

	@Test
	public void cutSceneRunsItsStepsAgainstTheMatch() throws Exception {
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		await(inState(4));
		Worms2Midlet.paused = true;
		Thread.sleep(100);
		Worm worm = team(0).get(0);
		// The step {7, 0, 1} picks entity slot 1, so this puts the first team's first worm there
		// to be selected.
		Game.entityIds[1] = worm.getId();
		CutScene scene = new CutScene();
		// Each update() runs one row of the script, as the assertions between the calls show; the
		// scene is finished only after the call that follows the last row.
		scene.script = new int[][] { { 0, 0, 11, 200, 0, 4242, 1 }, { 3, 0, 150, 100 }, { 9, 0, 3, 2 },
				{ 11, 0, 2, 3, 7 }, { 10, 0, 32, 120, 80, 0, 0 }, { 7, 0, 1 }, { 2, 0, 4242, 5 }, { 4, 0, 300, 90, 4, 4 } };
		scene.finished = false;

		scene.update();
		Entity spawned = Game.entities.findSlotById(4242);
		assertEquals(200, spawned.getX());
		assertEquals(11, spawned.getTeam());
		scene.update();
		// The row {3, 0, 150, 100} centres the camera on (150, 100): half of the 132 by 176
		// screen, 66 and 88, is taken off each coordinate.
		assertEquals(150 - 66, Game.cameraX);
		assertEquals(100 - 88, Game.cameraY);
		scene.update();
		assertTrue(Game.camera.shaking);
		scene.update();
		assertEquals(7, Game.tiles[2][3]);
		int effects = Game.effects.count;
		scene.update();
		assertEquals(effects + 1, Game.effects.count);
		scene.update();
		assertSame(worm, Game.selected);
		assertFalse(Game.camera.hasTarget);
		scene.update();
		assertEquals(5, ((Worm) spawned).state);
		scene.update();
		assertTrue(Game.camera.isSettling());
		assertFalse(scene.finished);
		scene.update();
		assertTrue(scene.finished);
		Worms2Midlet.paused = false;
	}
}
