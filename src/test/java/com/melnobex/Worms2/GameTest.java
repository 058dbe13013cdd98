/*
 * Base of the game tests: each subclass shares one game, started at the main menu before its tests
 * and stopped after them. Helpers jump to a menu, collect a team's worms and build conditions for
 * Phone.waitFor, and await turns that wait into an assertion.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;

// A test class whose tests share one game, started once and left at the main menu.
public abstract class GameTest {
	static Phone phone;
	static CampaignMenu menu;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.atMainMenu();
		menu = BluetoothGameplayCanvas.screenManager;
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	// Leaves whatever is on the screen for the given menu, its first item highlighted
	static void openMenu(int state) throws InterruptedException {
		// State 1 shows the menus. The 100 ms sleep gives the game loop time to act on the change.
		BluetoothGameplayCanvas.state = 1;
		BluetoothGameplayCanvas.screenManager.menuState = (byte) state;
		BluetoothGameplayCanvas.screenManager.menuItem = 1;
		Thread.sleep(100);
	}

	static List<Worm> team(int team) {
		List<Worm> worms = new ArrayList<Worm>();
		for (int i = 0; i < Game.entities.slotCount; i++) {
			// Worm teams are numbered from 10, so team 0 is stored as 10.
			if (Game.entities.slots[i] instanceof Worm && Game.entities.slots[i].getTeam() == 10 + team) {
				worms.add((Worm) Game.entities.slots[i]);
			}
		}
		return worms;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		assertTrue(Phone.waitFor(condition));
	}

	static Callable<Boolean> inState(final int state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return BluetoothGameplayCanvas.state == state;
			}
		};
	}

	static Callable<Boolean> onMenu(final int state) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// A menu counts as reached only once input is no longer locked.
				return BluetoothGameplayCanvas.state == 1 && BluetoothGameplayCanvas.screenManager.menuState == state
						&& !BluetoothGameplayCanvas.inputLocked;
			}
		};
	}

	static void killTeam(int team) {
		for (Worm worm : team(team)) {
			worm.health = 0;
		}
	}
}
