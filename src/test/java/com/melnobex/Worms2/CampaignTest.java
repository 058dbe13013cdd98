/*
 * Plays campaign levels on the shared game and checks what winning, losing and each level type do
 * to the grid. Each test starts on menu 4 and sets cell states and the cursor directly. play()
 * then forces the level type of the chosen cell before starting it. As these tests read cellState,
 * 3 marks an open cell, 2 a won one and 55 a locked one. Level types run from 10 to 14.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

public class CampaignTest extends GameTest {

	@Before
	public void campaignMenu() throws Exception {
		openMenu(4);
	}

	// Opens the grid, moves the cursor to row, column and plays that level of the given type
	void play(int row, final int col, int type) throws Exception {
		phone.pick(1);
		assertEquals(100, menu.menuState);
		// Writing cellValues forces the type of the level about to be played.
		menu.cellValues[row][col] = type;
		// Up presses move the cursor from row 0 to the wanted row.
		for (int i = 0; i < row; i++) {
			phone.key(Phone.UP);
		}
		// Pressing left until selCol <= col and then right until selCol >= col lands on col from
		// either side.
		phone.pressUntil(Phone.LEFT, new Callable<Boolean>() {
			public Boolean call() {
				return menu.selCol <= col;
			}
		});
		phone.pressUntil(Phone.RIGHT, new Callable<Boolean>() {
			public Boolean call() {
				return menu.selCol >= col;
			}
		});
		// Two right soft key presses go through menu 13 into play, which is canvas state 4.
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(13, menu.menuState);
		phone.key(Phone.SOFT_RIGHT);
		await(inState(4));
		assertEquals(type, menu.levelType);
	}

	void win() throws Exception {
		// All of team 1's worms are killed and turnElapsed is pushed to 31 so the turn ends. The
		// match must then resolve as won (result 1), and fire returns to the grid.
		killTeam(1);
		BluetoothGameplayCanvas.turnElapsed = 31;
		await(onMenu(101));
		assertEquals(1, Game.matchResult);
		phone.key(Phone.FIRE);
		assertEquals(100, menu.menuState);
	}

	@Test
	public void aWonLevelIsMarkedSavedAndReadBack() throws Exception {
		menu.cellState[0][1] = 3;
		menu.soundSetting = Game.soundSetting = 2;
		menu.selRow = 0;
		menu.selCol = 0;
		play(0, 1, 10);
		win();
		assertEquals(2, menu.cellState[0][1]);
		// A fresh CampaignMenu reads the saved grid, which proves the win was stored.
		assertEquals(2, new CampaignMenu(132, 176).cellState[0][1]);
	}

	@Test
	public void aLostLevelStaysOpen() throws Exception {
		menu.cellState[0][2] = 3;
		play(0, 2, 10);
		killTeam(0);
		BluetoothGameplayCanvas.turnElapsed = 31;
		await(onMenu(101));
		phone.key(Phone.FIRE);
		assertEquals(3, menu.cellState[0][2]);
	}

	@Test
	public void winningTheLastLevelOfARowOpensTheNextAndTheLastCompletesTheGrid() throws Exception {
		// Row 0 is set to 1 and the other rows to 55, apart from the target cell. The only change
		// the win can make to row 1 is the one asserted.
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < menu.cellState[row].length; col++) {
				menu.cellState[row][col] = row == 0 ? 1 : 55;
			}
		}
		menu.cellState[0][4] = 3;
		menu.selRow = 0;
		menu.selCol = 0;
		play(0, 4, 10);
		win();
		assertEquals("the row above opens", 3, menu.cellState[1][0]);
		for (int row = 1; row < 5; row++) {
			for (int col = 0; col < menu.cellState[row].length; col++) {
				menu.cellState[row][col] = 1;
			}
		}
		// With every row done except cell [4][0], winning that cell must set allCleared.
		menu.cellState[4][0] = 3;
		menu.selRow = 0;
		menu.selCol = 0;
		menu.menuState = 4;
		play(4, 0, 10);
		win();
		assertTrue(menu.allCleared);
	}

	@Test
	public void timeLimitComesFromTheRowAndEndsTheLevel() throws Exception {
		menu.cellState[1][0] = 3;
		menu.selRow = 0;
		menu.selCol = 0;
		play(1, 0, 11);
		// Type 11 on row 1 gives a 180 limit. At 181 elapsed the round ends as a loss, result 0.
		assertEquals(180, BluetoothGameplayCanvas.turnTimeLimit);
		assertFalse(BluetoothGameplayCanvas.checkRoundOver());
		BluetoothGameplayCanvas.turnElapsed = 181;
		assertTrue(BluetoothGameplayCanvas.checkRoundOver());
		assertEquals(0, Game.matchResult);
	}

	@Test
	public void limitedShotsEndTheLevelWhenTheyRunOut() throws Exception {
		menu.selRow = 0;
		menu.selCol = 0;
		play(0, 0, 12);
		phone.key(Phone.FIRE);
		// Type 12 on row 0 gives 12 shots, and a failed round ends the level lost.
		assertEquals("shots by row", 12, Game.counterValue);
		assertFalse(BluetoothGameplayCanvas.checkRoundOver());
		Game.roundFailed = true;
		assertTrue(BluetoothGameplayCanvas.checkRoundOver());
		assertEquals(0, Game.matchResult);
	}

	@Test
	public void livesCountDownEachTurnAndTheLastOneWins() throws Exception {
		menu.cellState[2][0] = 3;
		menu.selRow = 0;
		menu.selCol = 0;
		play(2, 0, 13);
		// Type 13 starts with 16 lives, and one turn takes one. At 0 lives the level ends won,
		// result 1.
		assertEquals(16, Game.lives);
		phone.key(Phone.FIRE);
		BluetoothGameplayCanvas.turnElapsed = 31;
		await(new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return Game.lives == 15;
			}
		});
		Game.lives = 0;
		assertTrue(BluetoothGameplayCanvas.checkRoundOver());
		assertEquals(1, Game.matchResult);
	}

	@Test
	public void pylonLevelGivesDynamiteAndEndsWhenItIsSpent() throws Exception {
		menu.selRow = 0;
		menu.selCol = 0;
		play(0, 0, 14);
		phone.key(Phone.FIRE);
		// Type 14 selects weapon 6, the dynamite, with a counter of 10.
		assertEquals(6, Game.selectedWeapon);
		assertEquals(10, Game.counterValue);
		Game.roundFailed = true;
		assertTrue(BluetoothGameplayCanvas.checkRoundOver());
		assertEquals(0, Game.matchResult);
	}

	@Test
	public void resetDealsNewLevelsAndLocksAllButTheFirstRow() throws Exception {
		// This won cell in row 1 must be locked again by the reset, which is confirmed on menu 11.
		menu.cellState[1][0] = 2;
		phone.pick(2);
		assertEquals(11, menu.menuState);
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(4, menu.menuState);
		CampaignMenu saved = new CampaignMenu(132, 176);
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < menu.cellState[row].length; col++) {
				assertEquals(row == 0 ? 3 : 55, saved.cellState[row][col]);
				assertTrue(saved.cellValues[row][col] >= 10 && saved.cellValues[row][col] <= 14);
			}
		}
	}
}
