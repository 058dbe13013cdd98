/*
 * Tests weapons and damage in a two-player match: each test starts a versus match, places the
 * worms by writing their fields, picks a weapon by key and fires with held keys, then waits for
 * the turn to pass before checking craters, health or the shot's path. Some tests call the game
 * objects directly instead: a shot's flight in the wind, a blast's fall-off and sprite strip
 * slots.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

// Two players on one phone, one worm each: the first team's worm shoots at the second's.
public class WeaponTest extends GameTest {
	Worm shooter, target;

	@Before
	public void versusMatch() throws Exception {
		openMenu(0);
		phone.pick(2);
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		phone.pick(1);
		await(inState(4));
		shooter = team(0).get(0);
		target = team(1).get(0);
		phone.key(Phone.FIRE);
		// With no wind, shots in the key-driven tests fly the same on each run; windCarriesTheShot
		// sets its own.
		Game.windValue = 0;
	}

	// The target stands on the land dx pixels from the shooter
	void placeTarget(int dx) {
		target.posX = shooter.posX + dx;
		target.posY = 0;
		while (!target.isBlockedDown()) {
			// Walks down from y 0 to the first position blocked below, then one back: if it is
			// first blocked at 83, the target ends at 82.
			target.posY++;
		}
		target.posY--;
	}

	void selectWeapon(int weapon) throws Exception {
		while (Game.selectedWeapon != weapon) {
			phone.key('9');
		}
	}

	// The turn is over: the other team plays, or the shot has won the match
	static void awaitNextTurn() throws Exception {
		assertTrue(Phone.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return BluetoothGameplayCanvas.currentTeam == 1 || Game.matchResult >= 0;
			}
		}, 20000));
	}

	@Test
	public void aBallisticShotCutsACraterAndHurtsTheWormNearIt() throws Exception {
		placeTarget(16);
		phone.hold(Phone.DOWN, 900);
		// A 900 ms DOWN hold turns the aim to 90, straight down, within 12, and the 80 ms FIRE
		// hold launches the shot with little charge.
		assertEquals("aiming straight down", 90, shooter.angle, 12);
		phone.hold(Phone.FIRE, 80);
		awaitNextTurn();
		// The shot is found by its entity id 59908; the land is no longer solid at its final
		// position.
		CommandSprite shot = (CommandSprite) Game.entities.findSlotById(59908);
		assertFalse("a crater where it burst", Game.solidAt(shot.getX(), shot.getY()));
		assertTrue(target.health < 100);
	}

	@Test
	public void theShotgunFiresStraightWithoutCharge() throws Exception {
		target.posX = shooter.posX + 16;
		target.posY = shooter.posY;
		selectWeapon(5);
		assertEquals(3, Game.counterValue);
		int y = shooter.posY;
		phone.hold(Phone.FIRE, 60);
		awaitNextTurn();
		CommandSprite shot = (CommandSprite) Game.entities.findSlotById(59908);
		// The target stands at the shooter's height, and the shot ends within one pixel of that
		// height, which shows the shotgun's straight path.
		assertEquals(y, shot.getY(), 1);
		assertTrue(target.health < 100);
	}

	@Test
	public void theAirStrikeFliesInAndBombsTheSpot() throws Exception {
		placeTarget(60);
		BluetoothGameplayCanvas.focusX = target.posX;
		BluetoothGameplayCanvas.focusY = target.posY;
		selectWeapon(7);
		phone.hold(Phone.FIRE, 60);
		final Grenade plane = Game.entities.airStrike;
		assertTrue(plane.isActive());
		assertEquals(plane, BluetoothGameplayCanvas.activeWorm);
		awaitNextTurn();
		assertFalse(plane.isActive());
		assertTrue(target.health < 100);
	}

	@Test
	public void anAirStrikePastTheLandStillEndsTheTurn() throws Exception {
		// The strike is aimed at x 600, y 0; the turn must still pass within awaitNextTurn's 20
		// seconds, and the plane must end inactive.
		BluetoothGameplayCanvas.focusX = 600;
		BluetoothGameplayCanvas.focusY = 0;
		selectWeapon(7);
		phone.hold(Phone.FIRE, 60);
		awaitNextTurn();
		assertFalse(Game.entities.airStrike.isActive());
	}

	@Test
	public void windCarriesTheShot() {
		// Each flight starts alike and only the wind differs: positive wind carries the shot
		// further right, negative wind holds it back.
		int still = flight(0), downwind = flight(90112), upwind = flight(-98304);
		assertTrue(downwind > still);
		assertTrue(upwind < still);
	}

	// Where a shot fired up and to the right, high above the level, is after two seconds
	int flight(int wind) {
		Game.windValue = wind;
		CommandSprite shot = new CommandSprite();
		shot.setWeaponSlot((byte) 0);
		shot.launch(200, -400, 200000, -200000);
		for (int i = 0; i < 50; i++) {
			shot.update();
		}
		assertTrue(shot.flying);
		return shot.getX();
	}

	@Test
	public void knockBackAndDamageFallOffWithDistance() {
		int x = target.posX, y = target.posY;
		target.blastAt(x - 10, y, 60);
		int nearDamage = 100 - target.health, nearSpeed = Math.abs(target.velocityX);
		target.health = 100;
		// The second blast is aimed relative to where the first left the target, so it stands 30
		// pixels off.
		target.blastAt(target.posX - 30, target.posY, 60);
		assertTrue(100 - target.health < nearDamage);
		assertTrue(Math.abs(target.velocityX) < nearSpeed);
		target.health = 100;
		target.blastAt(target.posX, target.posY, 60);
		assertTrue("a blast right on the worm", 100 - target.health > nearDamage);
	}

	@Test
	public void wormsSharingAStripKeepTheirOwnImageOfIt() {
		SpriteStrip strip = new SpriteStrip(new String[] { "/ss_Worms2CircleShootStrip1.png",
				"/ss_Worms2CircleShootStrip2.png", "/ss_Worms2CircleShootStrip3.png" }, 6);
		int first = strip.acquireSlot(), second = strip.acquireSlot();
		// swapState makes a slot's rotation current: rotation 300 gives frame 2 for the first
		// slot, and the second slot's rotation 10 does not change it.
		strip.swapState(first);
		strip.setRotation(300);
		assertEquals(2, strip.currentSprite);
		strip.swapState(second);
		strip.setRotation(10);
		strip.swapState(first);
		assertEquals(2, strip.currentSprite);
	}

	@Test
	public void anEmptyWeaponCannotFire() throws Exception {
		// Weapon 1 has 0 shots and weapon 2 has 2, so only the second firing hides the HUD.
		shooter.setAmmo(new int[] { -1, 0, 2, 0, 0, 0, 0, 0, 0, 0 }, true);
		selectWeapon(1);
		assertEquals(0, Game.counterValue);
		phone.hold(Phone.UP, 100);
		phone.hold(Phone.FIRE, 200);
		assertFalse("no shot", Game.hudHidden);
		selectWeapon(2);
		assertEquals(2, Game.counterValue);
		phone.hold(Phone.UP, 100);
		phone.hold(Phone.FIRE, 200);
		assertTrue(Game.hudHidden);
	}

	@Test
	public void aWormAtNoHealthDiesAndLeavesItsGrave() throws Exception {
		target.health = 0;
		await(new Callable<Boolean>() {
			public Boolean call() {
				return target.isDead();
			}
		});
		Thread.sleep(100);
		assertEquals(7, target.state);
		assertTrue(target.isActive());
	}
}
