/*
 * Runs the game's front end as a state machine: menuState holds a screen code, key handlers
 * (moveUp, moveDown, moveLeft, moveRight, confirm, back) change it, and paint draws whichever
 * screen it names. The campaign is a pyramid of level cells kept in two jagged arrays and saved to
 * a record store, beside a second store for option settings. startLevel builds the terrain images,
 * places teams and hands over to BluetoothGameplayCanvas.startMatch, and the caller then sets
 * menuState to 99, at which point input and painting here stop until another state is set.
 * Bluetooth setup is advanced by repeated pollBluetooth calls that read Game.btState. showMessage
 * computes the wrapped-text scroll ranges that drawTextList, scrollTo and the arrow flags share.
 */
package com.melnobex.Worms2;

import com.siemens.mp.game.Light;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

//------------------------------------------------------------------------------------------------
//	CLASS:			CampaignMenu
//  DESCRIPTION:	Handles all menu and sub-menu functions
//
//------------------------------------------------------------------------------------------------

public class CampaignMenu {

	BluetoothGameplayCanvas game;

	public void setGame(BluetoothGameplayCanvas game) {
		this.game = game;
	}

	/**
	 * Copied from Game.sharedBackdrop and Game.sharedMap in startNewGame; in a multiplayer game
	 * startLevel copies them into extraIndex and subMenuIndex.
	 */
	public int mapIndex;
	public int mapVariant;

	/**
	 * Holds one of the level codes below; codes of 10 and over are campaign levels, tested as
	 * levelType >= 10 in confirm and drawResult, and they are the same numbers stored in
	 * cellValues.
	 */
	public byte levelType;
	/**
	 * True for the second main-menu entry and for bluetooth games; startLevel then sets no
	 * computer opponent, and drawResult and the challenge flow keep per-player scores.
	 */
	boolean versusMode;

	// Level type codes:
	public final byte levelSkirmish = 1;
	public final byte levelRandom = 2;
	public final byte levelChallenge = 3;
	public final byte levelQuickMatch = 4;
	public final byte levelDemolition = 5;
	public final byte menuCodeSix = 6;
	public final byte levelCampaignPlain = 10;
	public final byte levelCampaignTimed = 11;
	public final byte levelCampaignShots = 12;
	public final byte levelCampaignLives = 13;
	public final byte levelCampaignDemolition = 14;

	/**
	 * Set by startLevel, passed to startMatch, and read by drawResult to show the lose background
	 * when result 1 was not reached.
	 */
	boolean vsComputer;
	/**
	 * When true, startLevel paints the chosen backdrop and uses the chosen preset map instead of
	 * random ones; startLevel clears it again after every level.
	 */
	boolean levelLoaded;

	// State vars
	int pageIndex = 0;
	/**
	 * On the setup screen (20) pageIndex cycles the attack side, subMenuIndex the map (0 means
	 * random terrain) and extraIndex the backdrop image.
	 */
	int subMenuIndex = 0;
	int extraIndex = 0;

	// Campaign data
	int selRow = 0;
	/**
	 * Grid cursor; row 0 is the widest row and is drawn at the bottom of the screen.
	 */
	int selCol = 0;
	/**
	 * Per-cell status: 55 is locked and 3 is open but not yet won; a win stores Game.soundSetting
	 * here. The value doubles as the marker frame in drawGrid. Rows hold 5, 4, 3, 2 and 1 cells,
	 * 15 in all.
	 */
	public int[][] cellState = { { 3, 3, 3, 3, 3 },
			{ 55, 55, 55, 55  }, { 55, 55, 55, },
			{ 55, 55 }, { 55 }
	};

	boolean allCleared;

	/**
	 * Level code of each cell, 10 to 14, matching the campaign level codes; resetCampaign
	 * randomises them.
	 */
	public int[][] cellValues = { { 14, 11, 13, 12, 10 },
			{ 13, 10, 11, 10  }, { 10, 12, 10, },
			{ 14, 11 }, { 12 }
	};

	/**
	 * 15 cells times two bytes (value, state) gives the 30 bytes saveCampaign writes.
	 */
	private byte[] saveBuffer = new byte[30];
	private int saveOffset;

	int gridTopY = 55; // 55 until the grid layout has been worked out
	int rowHeight;
	int cellWidth;
	int cellX;

	boolean needsRedraw = true;
	boolean firstFrame;

	int ticks = 0;
	/**
	 * Counts paint calls between celebration effects on a cleared grid; reloaded with 35 each time
	 * it runs out.
	 */
	int blinkTimer = 0;

	/**
	 * Cycles 0, 1, 2 on the options screen and is copied to Game.soundSetting when that screen is
	 * left; startLevel also uses it as a column index into Game.challengeSettings.
	 */
	public byte soundSetting = 1;
	public final byte codeOff = 0;
	public final byte codeOn = 1;
	public final byte codeAlt = 2;

	/**
	 * chosenMode and chosenIndex are the two numbers passed to startMatch; chosenMode is set from
	 * the team-count screen as menuItem + 1, and chosenIndex also remembers which entry opened the
	 * setup screen so back can return to it.
	 */
	private int chosenMode;
	private int chosenIndex;

	/**
	 * Versus challenge play: each of teamCount players plays rounds in turn, and
	 * scores[currentPlayer - 1] keeps the number of the last round that player won.
	 */
	int teamCount;
	int currentPlayer;
	int[] scores = new int[3];

	// Option flags
	public boolean musicOn = true;

	private static boolean soundOn = true;
	private boolean vibrationOn = true;
	private boolean lightOn = true;
	public byte difficulty = 1;
	public byte maxDifficulty = 4;

	// Layout vals
	int screenWidth;
	int screenHeight;
	int halfWidth;
	/**
	 * Font.getFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL), as the MIDP constants 0, 0 and 8.
	 */
	public static Font menuFont = Font.getFont(0, 0, 8);

	/**
	 * Frames 0 and 1 show an on or off toggle, frames 2 and 3 the up and down scroll arrows.
	 */
	AnimatedSprite optionsSprite;
	public static Image backgroundImage;
	public static Image tileImage;

	// Background anim offsets
	public static int[][] titleOffsetsA = { { 49, 89 }, { 54, 93 }, { 56, 93 }, { 54, 98 } };

	public static int[][] titleOffsetsB = { {67, 87 }, {68, 91 }, {70, 88 },{68, 96 } };

	private int animFrame;
	private long animDelay = 800;
	private long lastAnimTime;
	private final int frameSize = 16;

	// Menu IDs for each screen:
	public byte menuState = 0;
	/**
	 * Index into Game.menuText[menuState]; entry 0 is the title, so selectable items start at 1.
	 */
	public byte menuItem = 1;
	public final byte menuCodeZero = 0;
	public final byte menuCodeOne2 = 1;
	public final byte menuCodeTwo2 = 2;
	public final byte menuCodeThree2 = 3;
	public final byte menuCodeFour2 = 4;
	public final byte menuCodeFive2 = 5;
	public final byte menuCodeSix2 = 6;
	public final byte menuCodeSeven2 = 7;
	public final byte menuCodeEight = 8;
	public final byte menuCodeNine = 9;
	public final byte menuCodeTen2 = 10;
	public final byte menuCodeEleven2 = 11;
	public final byte menuCodeTwelve2 = 12;
	public final byte menuCodeThirteen2 = 13;
	public final byte menuCodeFourteen2 = 14;
	public final byte menuCodeFifteen = 15;
	public final byte menuCodeSixteen = 16;
	public final byte menuCodeSeventeen = 17;
	public final byte menuCodeEighteen = 18;
	public final byte menuCodeNineteen = 19;
	public final byte menuCodeTwenty = 20;
	public final byte menuCodeTwentyOne = 21;
	public final byte menuCodeTwentyTwo = 22;
	public final byte menuCodeFifty = 50;
	public final byte menuCodeFiftyOne = 51;
	public final byte menuCodeFiftyTwo = 52;
	public final byte menuCodeFiftyThree = 53;
	public final byte menuCodeFiftyFour = 54;
	/**
	 * Item of the single-player menu that opened screen 21, restored when backing out of it.
	 */
	private byte savedItem;
	public final byte menuCodeNinetyEight = 98;
	public final byte menuCodeNinetyNine = 99;
	public final byte menuCodeHundred = 100;
	public final byte menuCodeHundredOne = 101;
	public final byte menuCodeHundredTen = 110;
	public final byte menuCodeHundredEleven = 111;

	private final int keyCodeZero = 0;
	private final int keyCodeOne = 1;
	private final int keyCodeTwo = 2;
	private final int keyCodeThree = 3;
	private final int keyCodeFour = 4;
	private final int keyCodeFive = 5;
	private final int keyCodeSix = 6;
	private final int keyCodeSeven = 7;
	private final int keyCodeEight = 8;
	private final int keyCodeNine = 9;
	private final int keyCodeTen = 10;

	private int labelLeft = 0;
	private int labelRight = 1;

	/**
	 * As a byte, 200 wraps to 200 - 256 = -56.
	 */
	private byte lastState = -56; // 200;

	/**
	 * Screen the options screen (6) returns to, either main (0) or pause (9).
	 */
	public byte returnState;
	/**
	 * nextState and nextSubState are restored to menuState and the canvas state when play resumes
	 * from the pause screen.
	 */
	public byte nextState;
	public byte nextSubState;

	/**
	 * Y of the list title; item i is drawn at menuTop + 16 * i.
	 */
	public static int menuTop = 65;
	private final int keyCodeFive2 = 5;
	/**
	 * Dark-to-bright-to-dark red ramp of 25 steps; the highlighted item takes the next colour on
	 * every paint and wraps back to the start.
	 */
	private final int[] flashColors = { 0x800000, 0x800000, 0x800000,
			0x800000,
			0x800000, 0x800000, 0x800000, 0x800000,
			0x800000,
			0x900000, 0xA00000, 0xB00000, 0xC00000,
			0xD00000, 0xE00000, 0xF00000, 0xF00000, 0xF00000, 0xF00000,
			0xE00000, 0xD00000, 0xC00000, 0xB00000, 0xA00000,
			0x900000
	};

	private int flashIndex = 0;
	/**
	 * paint redraws the background only when more than frameInterval ms have passed; confirm
	 * zeroes lastFrameTime to force a redraw on the next paint.
	 */
	long lastFrameTime;
	long frameInterval = 50;
	private int flashSpeed = 10;
	int lastIndex = 0;
	int lineOffset;
	/**
	 * Four one-pixel diagonal offsets at which drawOutlinedText draws the outline copies.
	 */
	int[][] shadowOffsets = { { -1, -1 }, { 1, -1 }, { -1, 1 },
			{ 1, 1 }
	};

	private final int colorBlueDark = 0x222244;
	private final int colorWhite = 0xffffff;
	private final int colorDarkRed = 0x220000;
	private final int colorYellow = 0xffff44;
	private final int colorNavy = 0x44;
	private final int colorWhite2 = 0xffffff;

	private RecordStore recordStore;
	/**
	 * Layout: [0] music, [1] sound, [2] vibration, [3] light (each 1 for on), [4] soundSetting.
	 */
	private byte[] settingsBuffer = new byte[5];

	int hasSaved = 0;
	int nextIndex = 0;

	boolean loaded = false;

	/**
	 * scrollPos is the first line shown, endLine one past the last, visibleLines how many fit
	 * between textTop and textBottom, lineCount the wrapped total.
	 */
	int scrollPos;
	int endLine;
	int visibleLines;
	int lineCount;
	int lineHeight;
	int lineSpacing = 2;
	int textTop;
	int textBottom;
	boolean scrollAnimate;

	/**
	 * 20-step offset table; drawTextList walks waveIndex and waveFrame through it when
	 * scrollAnimate is set.
	 */
	int[] waveOffsets = { 0, 2, 4, 5, 6, 7, 6, 5, 4, 2, 0, -2, -4, -5, -6,
			-7, -6, -5, -4, -2
	};

	int waveIndex;
	int waveFrame;

	boolean hasUpArrow;
	boolean hasDownArrow;

	/**
	 * Length and step mode of the scroll-bar thumb, both worked out in showMessage.
	 */
	int thumbLength;
	boolean thumbAtTop;

	int textY;
	int mapPick;
	int teamSlotWidth;
	int tempY;
	int tempX;
	Graphics drawGraphics;

	final int keyCodeOne2 = 1;

	/**
	 * Ten slots, the same cap layoutTeams puts on the team count.
	 */
	int[] teamXHistory = new int[10];

	/**
	 * Team x positions across the double-width terrain; layoutTeams replaces the array when the
	 * count changes.
	 */
	public static int[] teamX = new int[3];

	int[] teamWidths = new int[3];

	/**
	 * Team that gets a spawned unit in placeTeams; the others get scenery images instead.
	 */
	public static int activeTeam;
	int backdropIndex;

	public boolean musicPlaying;
	/**
	 * updateMusic counts this down once per call and restarts the player when it reaches 0.
	 */
	public int musicDelay = 0;
	public static Light flashLight;
	/**
	 * Last Game.btState logged, so pollBluetooth appends a log entry only when the state changes.
	 */
	int lastStateSeen = 0;
	/**
	 * Polls the client has waited since it last resent message 50.
	 */
	int bluetoothRetries = 0;

	/**
	 * Writes the grid row by row as value/state byte pairs into record 1 of the campaign store,
	 * adding the record when the store is empty. Any failure is printed and ignored, so the arrays
	 * in memory stay the only copy.
	 */
	private void saveCampaign() {
		try {
			saveOffset = 0;
			for (int row = 0; row < cellValues.length; row++) {
				for (int col = 0; col < cellValues[row].length; col++) {
					// The mask keeps the low 8 bits; the stored values (10 to 14, 3, 55, 0 to 2)
					// all fit in one byte.
					saveBuffer[saveOffset++] = (byte) (cellValues[row][col] & 255);
					saveBuffer[saveOffset++] = (byte) (cellState[row][col] & 255);
				}
			}

			recordStore = RecordStore.openRecordStore("Worms2Campaign",
					true);
			// Record IDs start at 1, so the first addRecord creates the record that later
			// setRecord(1, ...) calls overwrite.
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(saveBuffer, 0, saveBuffer.length);
			} else {
				recordStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
			}
			recordStore.closeRecordStore();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads record 1 back in the order saveCampaign wrote it. An empty store is filled from the
	 * current arrays, and any exception (such as a record shorter than 30 bytes) also rewrites the
	 * store from memory.
	 */
	private void loadCampaign() {
		try {
			recordStore = RecordStore.openRecordStore("Worms2Campaign",
					true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				saveCampaign();
				return;
			}

			recordStore.getRecord(1, saveBuffer, 0);
			recordStore.closeRecordStore();

			saveOffset = 0;
			for (int row = 0; row < cellValues.length; row++) {
				for (int col = 0; col < cellValues[row].length; col++) {
					// Bytes are sign-extended on the way back, which leaves every value below 128
					// unchanged.
					cellValues[row][col] = saveBuffer[saveOffset++];
					cellState[row][col] = saveBuffer[saveOffset++];
				}
			}

		} catch (Exception e) {
			saveCampaign();
			e.printStackTrace();
		}
	}

	/**
	 * Gives every cell a new level code from 10 to 14, opens the bottom row (3), locks the rest
	 * (55), clears allCleared and saves at once.
	 */
	private void resetCampaign() {
		for (int row = 0; row < cellValues.length; row++) {
			for (int col = 0; col < cellValues[row].length; col++) {
				// 10-14
				cellValues[row][col] = Game.random(5) + 10;
				if (row == 0) {
					cellState[row][col] = 3;
				} else {
					cellState[row][col] = 55;
				}
			}
		}
		allCleared = false;

		saveCampaign();
	}

	/**
	 * Scans rows from the bottom up. A row counts complete when none of its cells is 55 or 3.
	 * Locked cells in a row that follows a complete row are opened to 3 in the same pass, which
	 * makes that row incomplete. Example: row 0 all won opens row 1, and row 1 now holds 3s, so
	 * row 2 stays shut. After the loop rowComplete describes the single-cell top row, so winning
	 * it marks the whole campaign cleared.
	 */
	private void checkAllCleared() {
		boolean prevRowComplete = false;
		boolean rowComplete = false;

		for (int row = 0; row < cellState.length; row++) {
			rowComplete = true;

			for (int col = 0; col < cellState[row].length; col++) {
				// Unlock the row above a completed one
				if (prevRowComplete & cellState[row][col] == 55) {
					cellState[row][col] = 3;
				}
				if (cellState[row][col] == 55 || cellState[row][col] == 3) {
					rowComplete = false;
				}
			}

			if (rowComplete) {
				prevRowComplete = true;
			} else {
				prevRowComplete = false;
			}
		}
		// On a cleared campaign both terrain images are filled with the sky colour.
		if (rowComplete) {
			allCleared = true;
			Graphics graphics = Game.terrainImage.getGraphics();
			graphics.setColor(Game.skyColor);
			graphics.fillRect(0, 0, Game.terrainImage.getWidth(), Game.terrainImage.getHeight());
			Graphics graphics1 = Game.terrainWrapImage.getGraphics();
			graphics1.setColor(Game.skyColor);
			graphics1.fillRect(0, 0, Game.terrainImage.getWidth(), Game.terrainImage.getHeight());
		}
	}

	/**
	 * Draws the campaign pyramid, the cursor, the soft keys and, once cleared, a stream of
	 * effects. The first call after firstFrame is false only flips it and draws nothing.
	 */
	private void drawGrid(Graphics graphics) {
		// Skip the first frame after entering the grid
		if (!firstFrame) {
			firstFrame = !firstFrame;
			return;
		}

		// Layout is worked out on the first drawn frame. Example: a 132 by 176 screen gives
		// gridTopY 144, rowHeight 144 / 5 = 28 and cellWidth (132 - 32) / 5 = 20.
		if (gridTopY == 55) {
			gridTopY = screenHeight - 32;
			rowHeight = gridTopY / cellState.length;
			cellWidth = ((screenWidth - (16 << 1)) / cellState[0].length);
		}

		graphics.drawImage(Game.gridBackground, 0, 0, 0);

		graphics.setColor(240, 240, 255);

		if (allCleared) {
			graphics.drawString(Game.completeText, screenWidth >> 1, 4,
					Graphics.HCENTER | Graphics.TOP);
		} else {
			graphics.drawString(Game.campaignTitle, screenWidth >> 1, 4,
					Graphics.HCENTER | Graphics.TOP);
		}

		for (int row = 0; row < cellState.length; row++) {
			// Each higher row starts half a cell further right, so its cells sit between two cells
			// of the row below. With cellWidth 20, row 2 starts at 10 * 2 + 10 + 16 = 46.
			cellX = (((cellWidth >> 1) * row) + (cellWidth >> 1) + 16);

			for (int col = 0; col < cellState[row].length; col++) {

				// Draw cursor/selector
				if (row == selRow && col == selCol) {
					// The cursor frame (5) is painted first so the level icon is drawn over it.
					Game.gridMarkerSprite.setRefPixel(cellX + (cellWidth * col), gridTopY
							- (rowHeight * row));
					Game.gridMarkerSprite.setFrame(5);
					Game.gridMarkerSprite.paint(graphics);
				}

				// Locked cells show frame 4; any other state is used directly as the marker frame.
				if (cellState[row][col] == 55) {
					Game.gridMarkerSprite.setFrame(4);
				} else {
					Game.gridMarkerSprite.setFrame(cellState[row][col]);
				}

				// Level codes 10 to 14 map to icon frames 0 to 4.
				Game.levelIconSprite.setFrame(cellValues[row][col] - 10);

				Game.levelIconSprite.setRefPixel(cellX + (cellWidth * col), gridTopY
						- (rowHeight * row));
				Game.levelIconSprite.paint(graphics);

				// Frames below 4 sit 2 px right and 4 px down as a small badge; the lock frame is
				// centred on the icon.
				if (Game.gridMarkerSprite.getFrame() < 4) {
					Game.gridMarkerSprite.setRefPixel(cellX + (cellWidth * col) + 2,
							gridTopY - (rowHeight * row) + 4);
				} else {
					Game.gridMarkerSprite.setRefPixel(cellX + (cellWidth * col), gridTopY
							- (rowHeight * row));
				}
				Game.gridMarkerSprite.paint(graphics);

			}
		}

		// Only show the soft keys when the cursor is on an unlocked level
		if (!(cellState[selRow][selCol] == 55)) {
			graphics.setColor(255, 255, 255);
			graphics.drawString(Game.softKeyLabels[6], screenWidth - 2,
					screenHeight - 15, Graphics.RIGHT | Graphics.TOP);
			graphics.drawString(Game.softKeyLabels[7], 2,
					screenHeight - 15, Graphics.LEFT | Graphics.TOP);
		}

		// The view is reset to 0,0 so the effects are drawn in screen coordinates; a new one
		// spawns at a random point every 35 paint calls.
		if (allCleared) {
			Game.viewX = 0;

			Game.viewY = 0;

			if (--blinkTimer <= 0) {
				blinkTimer = 35;
				Game.effects.spawnAt(Game.random(screenWidth),
						Game.random(screenHeight));
			}
			Game.effects.update();
			Game.effects.draw(graphics, 0, 0);
		}

		needsRedraw = false;
	}

	/**
	 * Command 0 moves up a row, 1 down a row, 2 and 3 left and right. Going down also moves one
	 * column right: row r - 1 is one cell longer and half a cell further left, so cell c + 1 lies
	 * half a cell right of the old one.
	 */
	private void moveSelection(int command) {
		try {
			switch (command) {
			case 0:
				selRow++;
				if (selRow >= cellState.length) {
					selRow = cellState.length - 1;
				}
				break;
			case 1:
				selRow--;
				if (selRow < 0) {
					selRow = 0;
				} else {
					selCol++;
				}
				break;
			case 2:
				selCol--;
				break;
			case 3:
				selCol++;
				break;
			}
		} catch (Exception e) {
		}

		// Rows have different lengths, so the column is clamped after every move. Example: row 1
		// col 3 moving up to the 3-cell row 2 clamps col to 2.
		if (selCol < 0) {
			selCol = 0;
		} else if (selCol >= cellState[selRow].length) {
			selCol = cellState[selRow].length - 1;
		}

		needsRedraw = true;
	}

	/**
	 * Settings and campaign are loaded before the screen size is stored, then the options sprite
	 * is loaded.
	 */
	public CampaignMenu(int screenWidth, int screenHeight) {
		try {
			loadSettings();
			loadCampaign();
			loadCampaign();

			this.screenWidth = screenWidth;
			this.screenHeight = screenHeight;
			halfWidth = this.screenWidth >> 1;

			optionsSprite = new AnimatedSprite("/options.png", 4);
			optionsSprite.setLoopMode(AnimatedSprite.LOOP_STILL);
			optionsSprite.clipBottom = 16 * 11;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing during play and on the result (101) and 53 screens. On the grid it moves to a
	 * lower row. Text screens scroll; lists wrap past the last item back to 1. Example: a title
	 * plus 4 items has length 5, so item 4 goes to 5, which wraps to 1.
	 */
	public void moveDown() {
		if (!isActive() || menuState == menuCodeHundredOne || menuState == menuCodeFiftyThree) {
			return;
		}

		if (menuState == menuCodeHundred) {
			moveSelection(1);
		} else {
			// Text screens scroll, menu lists wrap around
			if (menuState == menuCodeSeven2
					|| menuState == menuCodeThirteen2
					|| menuState == menuCodeTen2
					|| menuState == menuCodeFifty
					|| menuState == menuCodeFiftyOne
					|| menuState == menuCodeFiftyTwo
					|| menuState == menuCodeHundredTen
					|| menuState == menuCodeHundredEleven) {
				scrollDown();
			} else {
				menuItem++;
				if (menuItem == Game.menuText[menuState].length) {
					menuItem = 1;
				}
			}
		}
	}

	/**
	 * Mirror of moveDown: the grid moves to a higher row, text scrolls up, and moving above item 1
	 * wraps to the last item, length - 1.
	 */
	public void moveUp() {
		if (!isActive() || menuState == menuCodeHundredOne || menuState == menuCodeFiftyThree) {
			return;
		}
		if (menuState == menuCodeHundred) {
			moveSelection(0);
		} else {
			// Text screens scroll, menu lists wrap around
			if (menuState == menuCodeSeven2
					|| menuState == menuCodeThirteen2
					|| menuState == menuCodeTen2
					|| menuState == menuCodeFifty
					|| menuState == menuCodeFiftyOne
					|| menuState == menuCodeFiftyTwo
					|| menuState == menuCodeHundredTen
					|| menuState == menuCodeHundredEleven) {
				scrollUp();
			} else {
				menuItem--;
				if (menuItem == 0) {
					menuItem = (byte) (Game.menuText[menuState].length - 1);
				}
			}
		}
	}

	/**
	 * Only the grid uses left as a column move; on any other screen it acts as back.
	 */
	public void moveLeft() {
		if (menuState == menuCodeHundred) {
			moveSelection(2);
		} else {
			back();
		}
	}

	/**
	 * Sends each screen to its parent and puts the cursor on the item that opened it, such as the
	 * HQ screen (5) returning to main-menu item 4.
	 */
	public void back() {
		if (!isActive() | menuState == menuCodeZero) {
			return;
		}
		switch (menuState) {
		case menuCodeOne2:
			menuState = menuCodeZero;
			menuItem = 1;
			break;
		case menuCodeTwo2:
			menuState = menuCodeNineteen;
			menuItem = 1;
			break;
		case menuCodeThree2:
			menuState = menuCodeSeventeen;
			menuItem = 1;
			break;
		case menuCodeFour2:
			menuState = menuCodeOne2;
			menuItem = 2;
			break;
		case menuCodeFive2:
			menuState = menuCodeZero;
			menuItem = 4;
			break;
		// Leaving options publishes soundSetting to Game and saves all settings; the cursor
		// returns to item 3 of the main menu or item 2 of the pause menu.
		case menuCodeSix2:
			menuState = returnState;
			Game.soundSetting = soundSetting;
			if (returnState == menuCodeZero) {
				menuItem = 3;
			} else {
				menuItem = 2;
			}
			saveSettings();
			break;
		// Arrow flags are cleared on leaving text screens because paint draws the arrows whenever
		// the flags are set.
		case menuCodeSeven2:
			hasUpArrow = false;
			hasDownArrow = false;
			menuState = menuCodeZero;
			menuItem = 5;
			break;
		case menuCodeEight:
			menuState = menuCodeZero;
			menuItem = 6;
			break;
		// Leaving the pause screen resumes play by restoring nextState and the canvas sub-state.
		case menuCodeNine:
			Game.cameraEnabled = true;
			Game.isPaused = false;
			menuState = nextState;
			menuItem = 1;

			Game.cameraEnabled = true;

			BluetoothGameplayCanvas.state = nextSubState;
			break;
		case menuCodeTen2:
			menuState = menuCodeFive2;
			break;
		case menuCodeEleven2:
			menuState = menuCodeFour2;
			menuItem = 1;
			break;
		case menuCodeThirteen2:
			hasUpArrow = false;
			hasDownArrow = false;
			menuState = menuCodeHundred;
			menuItem = 1;
			break;
		case menuCodeSixteen:
			menuState = menuCodeTwo2;
			menuItem = 1;
			break;
		case menuCodeSeventeen:
			menuState = menuCodeZero;
			menuItem = 2;
			break;
		case menuCodeEighteen:
			menuState = menuCodeSeventeen;
			menuItem = 2;
			break;
		case menuCodeNineteen:
			menuState = menuCodeThree2;
			menuItem = 1;
			break;
		case menuCodeTwenty:
			menuState = menuCodeTwo2;
			menuItem = (byte) chosenIndex;
			break;
		case menuCodeTwentyOne:
			menuState = menuCodeOne2;
			menuItem = savedItem;
			break;
		// Leaving any bluetooth screen ends multiplayer and drops the link (the client
		// disconnects, the host closes) before going back to the connection menu (18).
		case menuCodeTwentyTwo:
		case menuCodeHundredTen:
		case menuCodeHundredEleven:
			Game.inGame = false;
			if (Game.isClient) {
				BluetoothGameplayCanvas.disconnect();
			} else {
				BluetoothGameplayCanvas.closeLink();
			}
			menuState = menuCodeEighteen;
			menuItem = 1;
			break;
		case menuCodeFiftyTwo:
			hasUpArrow = false;
			hasDownArrow = false;
			menuState = menuCodeFive2;
			menuItem = 5;
			break;
		case menuCodeFiftyThree:
			menuState = menuCodeNine;
			menuItem = 2;
			break;
		case menuCodeHundred:
			menuState = menuCodeFour2;
			menuItem = 1;
			break;
		}
	}

	public void moveRight() {
		if (menuState == menuCodeHundred) {
			moveSelection(3);
		} else {
			confirm();
		}
	}

	/**
	 * Acts on the highlighted item of the current screen; an empty branch means the item has no
	 * action there. Also records the screen it was called from in lastState.
	 */
	public void confirm() {
		if (!isActive()) {
			return;
		}

		// Zero makes the elapsed-time test in paint pass, so the new screen's background is drawn
		// on the next frame.
		lastFrameTime = 0;
		lastState = menuState;

		// Item 1 starts a device search as client (btState 1), any other item starts a server as
		// host (btState 5); both show status screen 110, which pollBluetooth then moves forward.
		if (menuState == menuCodeEighteen) {
			resetConnection();

			if (menuItem == 1) {
				showMessage(Game.searchingText, 55, 159, false);
				Game.btState = 1;
				BluetoothGameplayCanvas.startInquiry();

				menuState = menuCodeHundredTen;
				Game.isClient = true;
				Game.isHost = false;
			} else {
				showMessage(Game.hostingText, 55, 159, false);
				Game.btState = 5;
				BluetoothGameplayCanvas.startServer();

				menuState = menuCodeHundredTen;
				Game.isClient = false;
				Game.isHost = true;
			}
			Game.inGame = true;
			Game.startReceived = false;

		} else if (menuState == menuCodeHundredTen) {
			if (Game.btState == 3) {
				Game.inGame = false;

				if (Game.isClient) {
					BluetoothGameplayCanvas.disconnect();
				} else {
					BluetoothGameplayCanvas.closeLink();
				}

				menuState = menuCodeSeventeen;
				menuItem = 1;

				resetConnection();
			}
		} else if (menuState == menuCodeTwentyTwo) {
			showMessage(new StringBuffer().append(Game.connectingText).append(Game.menuText[menuCodeTwentyTwo][menuItem]).toString(), 55, 159, false);

			Game.btState = 4;
			menuState = menuCodeHundredTen;
			BluetoothGameplayCanvas.searchServices(menuItem - 1);

		} else if (menuState == menuCodeHundredEleven) {

			if (Game.isHost && Game.peerConnected) {
				startNewGame();
			}
		} else if (menuState == menuCodeZero /* Main Menu */) {
			if (menuItem == 1) {
				menuState = menuCodeOne2;
				versusMode = false;
				Game.specialMode = false;
				Game.attackSide = 2;
				menuItem = 1;

				// Turn off multiplayer mode
				Game.inGame = false;

			} else if (menuItem == 2) {
				versusMode = true;
				Game.specialMode = false;
				Game.attackSide = 2;

				// Turn off multiplayer mode
				Game.inGame = false;

				menuState = menuCodeSeventeen;
				menuItem = 1;
				menuItem = 1;

			} else if (menuItem == 3) {
				returnState = menuCodeZero;
				menuState = menuCodeSix2;
				menuItem = 1;

			} else if (menuItem == 4) {
				menuState = menuCodeFive2;
				menuItem = 1;

			} else if (menuItem == 5) {
				menuState = menuCodeSeven2;
				menuItem = 1;
				showMessage(Game.helpText, 55, 159, false);

			} else if (menuItem == 6) {
				// Settings are written before state 8 is shown.
				saveSettings();
				menuState = menuCodeEight;
				menuItem = 1;
			}
		} else if (menuState == menuCodeFive2) {
			if (menuItem == 1) {
				showMessage(Game.hqPageOne, 55, 159, false);
				menuState = menuCodeTen2;
			} else if (menuItem == 2) {
				showMessage(Game.hqPageTwo, 55, 159, false);
				menuState = menuCodeTen2;
			} else if (menuItem == 3) {
				showMessage(Game.hqPageThree, 55, 159, false);
				menuState = menuCodeTen2;
			} else if (menuItem == 4) {
				showMessage(Game.hqPageFour, 55, 159, false);
				menuState = menuCodeTen2;
			} else if (menuItem == 5) {
				// Credits are three pages, chained 50, 51, 52 by confirm; 52 returns to HQ item 5.
				menuState = menuCodeFifty;
				showCredits();
			}

			menuItem = 1;
		} else if (menuState == menuCodeFifty) {
			menuState = menuCodeFiftyOne;
			menuItem = 1;
			showMessage(Game.creditsPageTwo, 55, 159, false);
		} else if (menuState == menuCodeFiftyOne) {
			menuState = menuCodeFiftyTwo;
			menuItem = 1;
			showMessage(Game.creditsPageThree, 55, 159, false);
		} else if (menuState == menuCodeOne2) {
			// Items 1, 3, 4 and 5 pick a level type and go to screen 21, with savedItem so back
			// returns here; item 2 opens the campaign submenu and item 6 the setup screen.
			if (menuItem == 1) {
				nextState = menuCodeNinetyNine;
				returnState = menuCodeNine;
				levelType = levelSkirmish;
				menuState = menuCodeTwentyOne;
				savedItem = 1;
				menuItem = 1;
			} else if (menuItem == 2) {
				menuState = menuCodeFour2;
				menuItem = 1;
			} else if (menuItem == 3) {
				menuItem = 1;
				nextState = menuCodeNinetyNine;
				returnState = menuCodeNine;
				levelType = levelRandom;
				menuState = menuCodeTwentyOne;
				savedItem = 3;
				menuItem = 1;

			} else if (menuItem == 4) {
				menuItem = 1;
				nextState = menuCodeNinetyNine;
				returnState = menuCodeNine;
				levelType = levelChallenge;
				Game.roundWon = false;
				Game.roundFailed = false;
				Game.roundNumber = 1;

				menuState = menuCodeTwentyOne;
				savedItem = 4;
				menuItem = 1;

			} else if (menuItem == 5) {
				menuItem = 1;
				nextState = menuCodeNinetyNine;
				returnState = menuCodeNine;
				levelType = levelQuickMatch;

				menuState = menuCodeTwentyOne;
				savedItem = 5;
				menuItem = 1;
			} else if (menuItem == 6) {
				menuState = menuCodeTwenty;
				menuItem = 1;
			}

		} else if (menuState == menuCodeTwentyOne) {
			// Item 1 plays normally; higher items turn on special mode with type menuItem - 1, so
			// item 2 gives type 1, which drawResult reads to choose team sprites.
			if (menuItem > 1) {
				Game.specialMode = true;
				Game.specialModeType = menuItem - 1;
			}

			startLevel();

			menuItem = 1;
			menuState = menuCodeNinetyNine;

		} else if (menuState == menuCodeTwenty) {
			// Item 1 starts with the chosen backdrop and map; items 2 to 4 cycle attack side, map
			// and backdrop, wrapping at the end of their lists.
			if (menuItem == 1) {
				levelLoaded = true;
				nextState = menuCodeNinetyNine;
				returnState = menuCodeNine;
				if (!versusMode) {
					levelType = levelSkirmish;
				}
				startLevel();
				menuState = menuCodeNinetyNine;
			} else if (menuItem == 2) {
				pageIndex++;
				if (pageIndex >= Game.attackSideNames.length) {
					pageIndex = 0;
				}

				// Page 0 gives attack side 2, page 1 side 1, page 2 side 3.
				if (pageIndex == 0) {
					Game.attackSide = 2;
				} else if (pageIndex == 1) {
					Game.attackSide = 1;
				} else if (pageIndex == 2) {
					Game.attackSide = 3;
				}
			} else if (menuItem == 3) {
				subMenuIndex++;
				if (subMenuIndex >= Game.mapNames.length) {
					subMenuIndex = 0;
				}
			} else if (menuItem == 4) {
				extraIndex++;
				if (extraIndex >= Game.backdropImages.length) {
					extraIndex = 0;
				}
			}
		} else if (menuState == menuCodeSeventeen) {
			if (menuItem == 1) {
				menuState = menuCodeThree2;
				levelType = levelSkirmish;
				menuItem = 1;

			} else if (menuItem == 2) {
				menuState = menuCodeEighteen;
				BluetoothGameplayCanvas.initBluetooth();
				menuItem = 1;
			}

		} else if (menuState == menuCodeFour2) {
			if (menuItem == 1) {
				menuState = menuCodeHundred;
				menuItem = 1;
			} else if (menuItem == 2) {
				menuState = menuCodeEleven2;
				menuItem = 1;
			}
		} else if (menuState == menuCodeEleven2) {
			resetCampaign();
			menuState = menuCodeFour2;
			menuItem = 1;

		} else if (menuState == menuCodeHundred) {
			// Check if it's selectable
			if (cellState[selRow][selCol] < 55) {
				levelType = (byte) cellValues[selRow][selCol];
				showMessage(Game.levelDescriptions[levelType - 10], 55, 159, false);
				menuState = menuCodeThirteen2;
			}

		} else if (menuState == menuCodeSix2) {
			if (menuItem == 1) {
				// Toggle music
				musicOn = !musicOn;
			} else if (menuItem == 2) {
				// Toggle light
				lightOn = !lightOn;
				// The light toggle takes effect at once, unlike music, which this method only
				// flips.
				setLight(lightOn);
			} else if (menuItem == 3) {
				// Toggle sound setting
				soundSetting++;
				// Cycles 0, 1, 2, 0.
				if (soundSetting > 2) {
					soundSetting = 0;
				}
			}
		} else if (menuState == menuCodeTwo2) {
			chosenIndex = menuItem;
			menuState = menuCodeTwenty;
			menuItem = 1;
		} else if (menuState == menuCodeThree2) {
			// The team-count screen stores menuItem + 1, so item 1 means 2 teams.
			chosenMode = menuItem + 1;
			menuState = menuCodeNineteen;
			menuItem = 1;
		} else if (menuState == menuCodeNineteen) {
			nextState = menuCodeNinetyNine;
			returnState = menuCodeNine;
			// Items 1 and 2 go on to the setup list; challenge (3) and demolition (4) start at
			// once. Challenge also sets teamCount for the versus score loop.
			if (menuItem == 1) {
				levelType = levelSkirmish;
				menuState = menuCodeTwo2;
				menuItem = 1;
			} else if (menuItem == 2) {
				levelType = levelQuickMatch;
				menuState = menuCodeTwo2;
				menuItem = 1;
			} else if (menuItem == 3) {
				levelType = levelChallenge;
				Game.roundNumber = 1;
				teamCount = chosenMode;
				currentPlayer = 1;
				chosenIndex = 1;
				startLevel();
				menuState = menuCodeNinetyNine;
				menuItem = 1;
			} else if (menuItem == 4) {
				levelType = levelDemolition;
				chosenIndex = 1;
				startLevel();
				menuState = menuCodeNinetyNine;
				menuItem = 1;
			}

		} else if (menuState == menuCodeSeven2
				|| menuState == menuCodeTen2
				|| menuState == menuCodeFiftyTwo) {
			hasUpArrow = false;
			hasDownArrow = false;
			back();
		} else if (menuState == menuCodeFifteen) {
			if (menuItem == 1) {
				menuState = menuCodeZero;
				menuItem = 1;
			}
		} else if (menuState == menuCodeNine) {
			if (menuItem == 1) {
				Game.isPaused = false;
				Game.cameraEnabled = true;
				menuState = nextState;
				menuItem = 1;

				BluetoothGameplayCanvas.state = nextSubState;
			} else if (menuItem == 2) {
				menuState = menuCodeSix2;
				menuItem = 1;
			} else if (menuItem == 3) {
				// A garbage collection and a 500 ms pause come before leaving.
				try {
					System.gc();
					Thread.yield();
					Thread.sleep(500);
				} catch (Exception e) {
				}

				// In multiplayer the result is set to 0, shown as a draw, and back() on the pause
				// screen then resumes the game state.
				if (Game.inGame) {
					// Send the exit message three times
					Game.matchResult = 0;
					BluetoothGameplayCanvas.sendMessage(52);
					BluetoothGameplayCanvas.sendMessage(52);
					BluetoothGameplayCanvas.sendMessage(52);

					back();
				} else {
					menuState = menuCodeZero;
					menuItem = 1;
				}
			}
		} else if (menuState == menuCodeFiftyThree) {
			menuState = menuCodeNine;
			menuItem = 2;
		} else if (menuState == menuCodeHundredOne) {
			// After a multiplayer turn the client sends message 50 and waits (btState 6); the host
			// waits in btState 5. Both show screen 111.
			if (Game.inGame) {
				if (Game.isClient) {
					Game.btState = 6;
					BluetoothGameplayCanvas.sendMessage(50);
					showMessage(Game.waitingForHostText, 55, 159, false);
				} else {
					Game.btState = 5;
					showMessage(Game.waitingForClientText, 55, 159, false);
				}
				menuState = menuCodeHundredEleven;

			} else if (levelType >= 10) {
				// Result 1 marks the cell won, opens rows above and saves before the grid is shown
				// again.
				if (Game.matchResult == 1) {
					cellState[selRow][selCol] = Game.soundSetting;
					checkAllCleared();
					saveCampaign();
				}

				needsRedraw = true;
				menuState = menuCodeHundred;
				menuItem = 1;
			} else if (levelType == levelSkirmish || levelType == levelRandom
					|| levelType == levelQuickMatch
					|| levelType == levelDemolition) {
				menuState = menuCodeZero;
				menuItem = 1;

			} else if (levelType == levelChallenge) {
				// A won challenge round records the round for the current versus player and starts
				// the next round. A lost one resets to round 1 and passes to the next player or
				// ends. Example: with 2 players, player 1 wins rounds 1 and 2 and loses round 3,
				// so scores[0] = 2 and player 2 starts at round 1.
				if (Game.roundWon) {
					if (versusMode) {
						scores[currentPlayer - 1] = Game.roundNumber;
					}

					Game.roundWon = false;
					Game.roundFailed = false;
					Game.roundNumber++;

					startLevel();
				} else {
					Game.roundWon = false;
					Game.roundFailed = false;
					Game.roundNumber = 1;

					if (versusMode) {
						// Play next player's turn?
						if (currentPlayer < teamCount) {
							currentPlayer++;
							startLevel();
						} else {
							menuState = menuCodeZero;
							menuItem = 1;
						}
					} else {
						menuState = menuCodeZero;
						menuItem = 1;
					}
				}
			}
		} else if (menuState == menuCodeThirteen2) {
			hasUpArrow = false;
			hasDownArrow = false;
			nextState = menuCodeNinetyNine;
			returnState = menuCodeNine;
			startLevel();
			menuState = menuCodeNinetyNine;
		}
	}

	/**
	 * The menu is inactive only in the in-play state (99).
	 */
	private boolean isActive() {
		// Menu is inactive while a level is being played
		if (menuState == menuCodeNinetyNine) {
			return false;
		}

		return true;
	}

	/**
	 * Chooses the indexes into Game.softKeyLabels for the left and right soft keys of the current
	 * screen; screens without a case use 1 and 2.
	 */
	private void updateLabels() {
		switch (menuState) {
		case menuCodeSix2:
			labelLeft = 3;
			labelRight = 4;
			break;
		case menuCodeSeven2:
		case menuCodeTen2:
			labelLeft = 0;
			labelRight = 3;
			break;
		case menuCodeEight:
		case menuCodeEleven2:
		case menuCodeTwelve2:
			labelLeft = 10;
			labelRight = 9;
			break;
		case menuCodeThirteen2:
			labelLeft = 1;
			labelRight = 5;
			break;
		case menuCodeTwenty:
			labelLeft = 0;

			if (menuItem == 1) {
				labelRight = 3;
			} else {
				labelRight = 4;
			}

			break;
		case menuCodeFifty:
		case menuCodeFiftyOne:
			labelLeft = 0;
			labelRight = 8;
			break;

		case menuCodeFiftyTwo:
			labelLeft = 0;
			labelRight = 3;
			break;

		// In the error state (3) the status screen offers the right key; otherwise only the left
		// one.
		case menuCodeHundredTen:
			if (Game.btState == 3) {
				labelLeft = 0;
				labelRight = 3;
			} else {
				labelLeft = 7;
				labelRight = 0;
			}

			break;

		case menuCodeHundredEleven:
			if (Game.isHost) {
				labelLeft = 7;
				if (Game.peerConnected) {
					labelRight = 3;
				} else {
					labelRight = 0;
				}
			} else {
				labelLeft = 7;
				labelRight = 0;
			}

			break;

		default:

			labelLeft = 1;
			labelRight = 2;

		}
	}

	/**
	 * Draws nothing when paused or during play. The result and grid screens fill the whole screen
	 * and return early. Other screens redraw the background at most every frameInterval ms, then
	 * draw the list, screen values, arrows and soft keys on top.
	 */
	public void paint(Graphics graphics) {
		if (Worms2Midlet.paused) {
			return;
		}
		if (!isActive()) {
			return;
		}
		graphics.setFont(menuFont);
		graphics.setClip(0, 0, screenWidth, screenHeight);

		if (menuState == menuCodeHundredOne) /* End Turn Screen */{
			drawResult(graphics);
			return;
		}
		if (menuState == menuCodeHundred) /* Grid Menu */{
			drawGrid(graphics);
			return;
		}

		if (System.currentTimeMillis() - lastFrameTime > frameInterval) {
			lastFrameTime = System.currentTimeMillis();
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, screenWidth, screenHeight);

			try {
				graphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT
						| Graphics.TOP);
				graphics.drawImage(tileImage, titleOffsetsA[animFrame][0],
						titleOffsetsA[animFrame][1], Graphics.LEFT
								| Graphics.TOP);
				graphics.drawImage(tileImage, titleOffsetsB[animFrame][0],
						titleOffsetsB[animFrame][1], Graphics.LEFT
								| Graphics.TOP);
				// Every animDelay ms the title tiles jump to a random position and Game.blinkOn
				// flips, which makes the bluetooth icon below blink.
				if (System.currentTimeMillis() - lastAnimTime > animDelay) {
					animFrame = Game.random(titleOffsetsA.length);

					lastAnimTime = System.currentTimeMillis();
					Game.blinkOn = !Game.blinkOn;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (menuState == menuCodeHundredTen
				|| menuState == menuCodeHundredEleven) {
			if (Game.blinkOn) {
				graphics.drawImage(Game.bluetoothIcon, 130, 2, Graphics.RIGHT
						| Graphics.TOP);
			}
			drawTextList(graphics);
		}

		try {
			// Lists holding only a title draw nothing here. The catch stops a bad index from
			// breaking the rest of the frame.
			if (Game.menuText[menuState].length > 1) {
				for (byte index = 0; index < Game.menuText[menuState].length; index++) {
					if (index == 0) {
						// draw as title
						drawOutlinedText(graphics, Game.menuText[menuState][index],
								menuTop, colorNavy, colorWhite, 0xAAAADD);
					} else if (index == menuItem) {
						// draw as highlighted

						drawLabel(graphics, Game.menuText[menuState][index], menuTop
								+ (index * 16), colorDarkRed, colorYellow,
								flashColors[flashIndex++]);

						if (flashIndex == flashColors.length) {
							flashIndex = 0;
						}
					} else {
						// draw as normal
						drawLabel(graphics, Game.menuText[menuState][index], menuTop
								+ (index * 16), colorBlueDark, colorWhite,
								0x555555);
					}
				}
			}

		} catch (Exception e) {
		}

		if (menuState == menuCodeSeven2
				|| menuState == menuCodeThirteen2
				|| menuState == menuCodeTen2
				|| menuState == menuCodeFifty
				|| menuState == menuCodeFiftyOne
				|| menuState == menuCodeFiftyTwo) {
			drawTextList(graphics);
		} else if (menuState == menuCodeFiftyThree) {
			return;
		} else if (menuState == menuCodeTwenty) {
			// Setup values go right-aligned on item rows 2, 3 and 4, at menuTop + 16 * row + 4.
			graphics.setColor(255, 255, 255);
			graphics.drawString(Game.attackSideNames[pageIndex],
					screenWidth - 5, menuTop + 32 + 4,
					Graphics.RIGHT | Graphics.TOP);
			graphics.drawString(Game.mapNames[subMenuIndex], screenWidth - 5, menuTop
					+ 48 + 4, Graphics.RIGHT | Graphics.TOP);
			graphics.drawImage(Game.backdropImages[extraIndex],
					screenWidth - 5, menuTop + 64 + 4, Graphics.RIGHT
							| Graphics.TOP);
		} else if (menuState == menuCodeSix2) {
			// Option rows 1 and 2 show music and light toggles; row 3 shows the sound setting
			// name.
			if (musicOn) {
				optionsSprite.setFrame(0);
			} else {
				optionsSprite.setFrame(1);
			}
			optionsSprite.setRefPixel(screenWidth - 8 - 5,
					menuTop + 16 + 6);
			optionsSprite.paint(graphics);

			if (lightOn) {
				optionsSprite.setFrame(0);
			} else {
				optionsSprite.setFrame(1);
			}
			optionsSprite.setRefPixel(screenWidth - 8 - 5,
					menuTop + 32 + 6);
			optionsSprite.paint(graphics);

			graphics.setColor(255, 255, 255);
			graphics.drawString(Game.soundSettingNames[soundSetting],
					screenWidth - 5, menuTop + 48 + 4,
					Graphics.RIGHT | Graphics.TOP);
		}

		// The clip is reset because drawTextList sets its own fixed clip.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (hasUpArrow) {
			optionsSprite.setFrame(2);
			optionsSprite.setRefPixel(halfWidth - 9, screenHeight - 8);
			optionsSprite.paint(graphics);
		}
		if (hasDownArrow) {
			optionsSprite.setFrame(3);
			optionsSprite.setRefPixel(halfWidth + 9, screenHeight - 8);
			optionsSprite.paint(graphics);
		}

		// Draw softkey labels
		graphics.setColor(255, 255, 255);
		updateLabels();
		graphics.drawString(Game.softKeyLabels[labelRight], screenWidth
				- 2, screenHeight - 15, Graphics.RIGHT | Graphics.TOP);
		graphics.drawString(Game.softKeyLabels[labelLeft], 2, screenHeight
				- 15, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 * Draws a list item 2 px lower than its slot, with the outline style; empty entries are
	 * skipped and any drawing error is printed.
	 */
	private void drawLabel(Graphics graphics, String text, int y,
			 int colorA, int colorB, int colorC) {
		if (text == "") {
			return;
		}
		try {
			drawOutlinedText(graphics, text, (y + 2), colorA, colorB, colorC);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the text four times at the diagonal shadowOffsets in outlineColor, then once at x 5 in
	 * textColor, giving a one-pixel outline.
	 */
	private void drawOutlinedText(Graphics graphics, String text, int y,
			int outlineColor, int textColor, int extraColor) {
		// Outline
		for (byte index = 0; index < shadowOffsets.length; index++) {
			graphics.setColor(outlineColor);

			graphics.drawString(text, shadowOffsets[index][0] + 5, shadowOffsets[index][1]
					+ (y + lineOffset), Graphics.LEFT
							| Graphics.TOP);
		}
		// Text
		graphics.setColor(textColor);
		graphics.drawString(text, 5, y + lineOffset, Graphics.LEFT
				| Graphics.TOP);
	}

	/**
	 * Packs music, sound, vibration and light as 1 or 0 followed by soundSetting into
	 * settingsBuffer, then writes it to record 1 of the settings store, adding the record when the
	 * store is empty.
	 */
	private void saveSettings() {
		try {
			if (musicOn) {
				settingsBuffer[0] = (byte) 1;
			} else {
				settingsBuffer[0] = (byte) 0;
			}

			if (Game.soundEnabled) {
				settingsBuffer[1] = (byte) 1;
			} else {
				settingsBuffer[1] = (byte) 0;
			}

			if (Game.vibrationEnabled) {
				settingsBuffer[2] = (byte) 1;
			} else {
				settingsBuffer[2] = (byte) 0;
			}

			if (lightOn) {
				settingsBuffer[3] = (byte) 1;
			} else {
				settingsBuffer[3] = (byte) 0;
			}

			settingsBuffer[4] = soundSetting;

			recordStore = RecordStore.openRecordStore("Worms2Settings",
					true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(settingsBuffer, 0, settingsBuffer.length);
			} else {
				recordStore.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An empty store is filled with the current defaults. Otherwise the five bytes are decoded in
	 * the saveSettings layout and applied to music, light and the sound setting. Any exception
	 * rewrites the store from the current fields.
	 */
	private void loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore("Worms2Settings", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				saveSettings();
				if (musicOn) {
					updateMusic();
				}
				setLight(lightOn);
				return;
			}

			recordStore.getRecord(1, settingsBuffer, 0);
			recordStore.closeRecordStore();

			musicOn = (settingsBuffer[0] == 1);
			Game.soundEnabled = (settingsBuffer[1] == 1);
			Game.vibrationEnabled = (settingsBuffer[2] == 1);
			lightOn = (settingsBuffer[3] == 1);

			soundSetting = settingsBuffer[4];
			Game.soundSetting = soundSetting;

			if (musicOn) {
				updateMusic();
			}

			setLight(lightOn);

			checkAllCleared();

		} catch (Exception e) {
			saveSettings();
		}
	}

	/**
	 * Draws the end-of-level screen. matchResult 0 shows a draw, 1 player 1 winning, and 2 or 3
	 * another team. The lose background is used for an unwon campaign level, a lost challenge
	 * round or a computer game without result 1. Text is centred at x 66.
	 */
	public void drawResult(Graphics graphics) {
		if ((levelType >= 10 && Game.matchResult != 1)
				|| (levelType == 3 && !Game.roundWon)
				|| (vsComputer && Game.matchResult != 1)) {
			graphics.drawImage(Game.loseBackground, 0, 0, 0);
		} else {
			graphics.drawImage(Game.winBackground, 0, 0, 0);
		}

		graphics.setColor(100, 25, 0);

		if (versusMode) {
			switch (levelType) {
			case 3:
				graphics.drawString(Game.challengeTitle, 66, 10,
						Graphics.HCENTER | Graphics.TOP);
				break;
			default:
				graphics.drawString(Game.versusTitle, 66, 10,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			switch (levelType) {
			case levelSkirmish:
				graphics.drawString(Game.skirmishTitle, 66, 8,
						Graphics.HCENTER | Graphics.TOP);
				break;
			case levelRandom:
				graphics.drawString(Game.randomTitle, 66, 8,
						Graphics.HCENTER | Graphics.TOP);
				break;
			case levelChallenge:
				graphics.drawString(Game.challengeTitle, 66, 8,
						Graphics.HCENTER | Graphics.TOP);
				break;
			case levelQuickMatch:
				graphics.drawString(Game.quickTitle, 66, 8,
						Graphics.HCENTER | Graphics.TOP);
				break;
			case levelCampaignPlain:
			case levelCampaignTimed:
			case levelCampaignShots:
			case levelCampaignLives:
			case levelCampaignDemolition:
				graphics.drawString(Game.campaignTitle, 66, 8,
						Graphics.HCENTER | Graphics.TOP);
				break;
			}
		}

		graphics.setColor(20, 20, 20);

		if (levelType >= 10) {
			if (Game.matchResult == 1) {
				graphics.drawString(Game.completeText, 66, 80, Graphics.HCENTER
						| Graphics.TOP);
				Game.teamOneSprite.setRefPixel(66, 120);
				Game.teamOneSprite.paint(graphics);
			} else {
				graphics.drawString(Game.levelFailedText, 66, 80, Graphics.HCENTER
						| Graphics.TOP);
			}
		} else {
			if (levelType == levelChallenge) {
				if (Game.roundWon) {
					if (versusMode) {
						graphics.drawString(Game.playerLabel + " "
								+ currentPlayer, 66, 50,
								Graphics.HCENTER | Graphics.TOP);
					}
					graphics.drawString(Game.roundWonText, 66, 80,
							Graphics.HCENTER | Graphics.TOP);
					graphics.drawString(Game.roundLabel + " " + Game.roundNumber, 66,
							100, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString(Game.continueText, 66, 120, Graphics.HCENTER
							| Graphics.TOP);
				} else {
					if (versusMode) {
						// The last versus player sees a score table, one row of 15 px per player.
						// Others see the last round they completed, roundNumber - 1, since
						// roundNumber is the round that was lost.
						if (currentPlayer == teamCount) {
							// Display total scores
							for (int team = 0; team < teamCount; team++) {
								graphics.drawString(Game.playerLabel + " " + (team + 1),
										8, 40 + (team * 15),
										Graphics.LEFT | Graphics.TOP);
								graphics.drawString(
										"" + scores[team], 124,
										40 + (team * 15), Graphics.RIGHT
										| Graphics.TOP);
							}
						} else {
							graphics.drawString(Game.playerLabel + " "
									+ currentPlayer, 66, 50, Graphics.HCENTER
									| Graphics.TOP);
							graphics.drawString(Game.roundOverText, 66, 80,
									Graphics.HCENTER | Graphics.TOP);
							graphics.drawString(Game.roundLabel + " "
									+ (Game.roundNumber - 1), 66, 100,
									Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						graphics.drawString(Game.roundOverText, 66, 80, Graphics.HCENTER
								| Graphics.TOP);
						graphics.drawString(Game.roundLabel + " " + (Game.roundNumber - 1), 66,
								100, Graphics.HCENTER | Graphics.TOP);
					}
				}

			} else {
				switch (Game.matchResult) {
				case 0:
					graphics.drawString(Game.drawText, 66, 40, Graphics.HCENTER
							| Graphics.TOP);
					break;

				case 1:
					graphics.drawString(Game.winText, 66, 40, Graphics.HCENTER
							| Graphics.TOP);

					graphics.drawString(Game.playerLabel + " 1", 66, 60, Graphics.HCENTER
							| Graphics.TOP);

					// Special mode swaps the team sprite shown for each result.
					if (Game.specialMode) {
						if (Game.specialModeType == 1) {
							Game.teamTwoSprite.setRefPixel(66, 90);
							Game.teamTwoSprite.paint(graphics);
						} else {
							Game.teamThreeSprite.setRefPixel(66, 90);
							Game.teamThreeSprite.paint(graphics);
						}
					} else {
						Game.teamOneSprite.setRefPixel(66, 90);
						Game.teamOneSprite.paint(graphics);
					}

					break;
				case 2:
					if (versusMode) {
						graphics.drawString(Game.winText, 66, 40, Graphics.HCENTER
								| Graphics.TOP);
						graphics.drawString(Game.playerLabel + " 2", 66, 60,
								Graphics.HCENTER | Graphics.TOP);

					} else {
						graphics.drawString(Game.loseText, 66, 40, Graphics.HCENTER
								| Graphics.TOP);
					}

					if (Game.specialMode) {
						if (Game.specialModeType == 1) {
							Game.teamThreeSprite.setRefPixel(66, 90);
							Game.teamThreeSprite.paint(graphics);
						} else {
							Game.teamOneSprite.setRefPixel(66, 90);
							Game.teamOneSprite.paint(graphics);
						}
					} else {
						Game.teamTwoSprite.setRefPixel(66, 90);
						Game.teamTwoSprite.paint(graphics);
					}

					break;
				case 3:
					if (versusMode) {
						graphics.drawString(Game.winText, 66, 40, Graphics.HCENTER
								| Graphics.TOP);
						graphics.drawString(Game.playerLabel + " 3", 66, 60,
								Graphics.HCENTER | Graphics.TOP);

					} else {
						graphics.drawString(Game.loseText, 66, 40, Graphics.HCENTER
								| Graphics.TOP);
					}

					Game.teamThreeSprite.setRefPixel(66, 90);
					Game.teamThreeSprite.paint(graphics);

					break;
				}
			}
		}
		graphics.setColor(255, 255, 255);

		graphics.drawString(Game.softKeyLabels[3], screenWidth - 2,
				screenHeight - 15, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Wraps the text into WaveRenderer.lines, resets scrolling to the top and sizes the scroll
	 * thumb. A null text shows as "??".
	 */
	public void showMessage(String text, int textTop, int textBottom, boolean scrollAnimate) {
		if (text == null) {
			text = "??";
		}

		if (text != null && text != "") {
			WaveRenderer.wrapText(text);
		}
		lineCount = WaveRenderer.lines.length;
		lineHeight = menuFont.getHeight();
		this.textTop = textTop;
		this.textBottom = textBottom;
		this.scrollAnimate = scrollAnimate;

		waveIndex = 0;
		waveFrame = 0;

		// Work out how many lines we can see
		visibleLines = (this.textBottom - this.textTop)
				/ (lineHeight + lineSpacing);

		// Scroll to line 0
		scrollPos = 0;
		// endLine becomes the smaller of visibleLines and lineCount.
		clampScroll(visibleLines);

		// The thumb moves 2 px per hidden line when that leaves a thumb at least visibleLines
		// long, else 1 px per line. Example: a 104 px track, 6 visible and 20 lines leaves 14
		// hidden, so the thumb is 104 - 28 = 76 px long and moves 2 px per step.
		try {
			// Work out the scroll thumb size
			if (visibleLines > (textBottom
					- textTop - ((lineCount - visibleLines) << 1))) {
				thumbLength = textBottom
						- textTop - (lineCount - visibleLines);
				thumbAtTop = true;
			} else {
				thumbLength = textBottom
						- textTop - ((lineCount - visibleLines) << 1);
				thumbAtTop = false;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Positions outside 0 to lineCount - visibleLines are ignored and the current position is
	 * kept; endLine is recomputed either way.
	 */
	private void scrollTo(int position) {
		if (position > -1 && position < lineCount - visibleLines + 1) {
			scrollPos = position;
		}

		clampScroll(scrollPos + visibleLines);
	}

	private void clampScroll(int endLine) {
		if (endLine < lineCount) {
			this.endLine = endLine;
		} else {
			this.endLine = lineCount;
		}

	}

	private void scrollDown() {
		scrollTo(scrollPos + 1);
		BluetoothGameplayCanvas.inputLocked = true;
	}

	private void scrollUp() {
		scrollTo(scrollPos - 1);
		BluetoothGameplayCanvas.inputLocked = true;
	}

	/**
	 * Sets the arrow flags from the scroll position, draws the yellow text box with its top and
	 * bottom images, the visible lines spaced lineHeight + lineSpacing apart and, when text
	 * overflows, a scroll bar whose thumb top is offset by scrollPos or twice scrollPos to match
	 * showMessage.
	 */
	private void drawTextList(Graphics graphics) {
		hasUpArrow = false;
		hasDownArrow = false;

		if (scrollPos != 0) {
			hasUpArrow = true;
		}

		if (scrollPos < lineCount - visibleLines) {
			hasDownArrow = true;
		}

		textY = textTop + 1;

		waveIndex = waveFrame;

		graphics.setClip(0, 0, 132, 176);

		// Draw background
		graphics.drawImage(Game.textBoxTop, 0, textTop - 16, Graphics.LEFT
				| Graphics.TOP);
		graphics.setColor(238, 217, 41);

		graphics.fillRect(0, textTop, 132, textBottom - textTop);
		graphics.drawImage(Game.textBoxBottom, 0, textBottom,
				Graphics.LEFT | Graphics.TOP);

		graphics.setColor(0);
		for (int index = scrollPos; index < endLine; index++) {
			graphics.drawString(WaveRenderer.lines[index], 4, textY,
					Graphics.LEFT | Graphics.TOP);

			textY += lineHeight + lineSpacing;
			if (scrollAnimate) {
				waveIndex++;
				if (waveIndex >= waveOffsets.length) {
					waveIndex = 0;
				}
			}
		}

		if (scrollAnimate) {
			waveFrame++;
			if (waveFrame >= waveOffsets.length) {
				waveFrame = 0;
			}
		}

		// Scroll bar
		if (visibleLines < lineCount) {
			graphics.setColor(0, 0, 0);

			graphics.fillRect(screenWidth - 10, textTop - 1, 7,
					textBottom - textTop + 1);

			graphics.setColor(255, 255, 255);
			graphics.drawRect(screenWidth - 10, textTop - 1, 7,
					textBottom - textTop + 1);

			graphics.setColor(255, 255, 0);
			if (thumbAtTop) {
				graphics.fillRect(screenWidth - 9, textTop + scrollPos,
						6, thumbLength);
			} else {
				graphics.fillRect(screenWidth - 9, textTop
						+ (scrollPos << 1), 6, thumbLength);
			}
		}
	}

	/**
	 * Clears effects and entities, spawns four default entities and sets the team mode for the
	 * level type. It then paints the backdrop, draws terrain from a multiplayer map, a challenge
	 * map, a preset map or random parameters, places teams and starts the match. Exceptions are
	 * printed and the caller still switches to the play state.
	 */
	private void startLevel() {
		try {
			Game.matchResult = -1;

			Game.effects.clear();

			Game.entities.clearAll();
			Game.smokeBigStrip.reset();
			Game.boomStrip.reset();

			Game.cameraEnabled = true;

			Game.entities.spawnDefault(2, 0, 0, 59908, 0);
			Game.entities.spawnDefault(2, 0, 0, 59909, 0);
			Game.entities.spawnDefault(2, 0, 0, 59910, 0);
			Game.entities.spawnDefault(2, 0, 0, 59911, 0);

			Game.matchOver = false;
			Game.challengeMode = false;
			Game.challengeHud = false;

			// Versus and challenge games have no computer; challenge forces one team. Multiplayer
			// copies the shared backdrop and map into the setup indexes.
			if (versusMode || levelType == levelChallenge) {
				vsComputer = false;

				if (levelType == levelChallenge) {
					chosenMode = 1;
					chosenIndex = 1;
					Game.challengeMode = true;
					Game.challengeHud = true;

				} else if (Game.inGame) {
					levelLoaded = true;
					extraIndex = mapIndex;
					subMenuIndex = mapVariant;
				}

			} else {
				vsComputer = true;

				switch (levelType) {
				case levelSkirmish:
					chosenMode = 2;
					chosenIndex = 2;
					break;
				case levelRandom:
					chosenMode = 2;
					chosenIndex = 2;
					break;
				case levelQuickMatch:
					chosenMode = 2;
					chosenIndex = 1;
					break;

				case levelCampaignPlain:
					chosenMode = 2;
					chosenIndex = 1;
					break;
				case levelCampaignTimed:
					chosenMode = 2;
					chosenIndex = 1;
					break;
				case levelCampaignShots:
					chosenMode = 2;
					chosenIndex = 1;
					break;
				case levelCampaignLives:
					Game.levelIconSprite.setFrame(3);
					chosenMode = 2;
					chosenIndex = 1;
					break;
				case levelCampaignDemolition:
					chosenMode = 2;
					chosenIndex = 1;
					break;
				}
			}

			Game.levelHeight = (Game.terrainImage.getHeight() - 16);

			if (levelLoaded) {
				paintBackground(Game.terrainImage, Game.terrainWrapImage, extraIndex);
			} else {
				paintBackground(Game.terrainImage, Game.terrainWrapImage, -1);
			}

			// The multiplayer path reads only shared or fixed values: layoutTeams centres each
			// team in its slot, and placeTeams short-circuits past Game.random, so the layout
			// depends only on the shared backdrop and map.
			if (Game.inGame) {
				layoutTeams(3, extraIndex);
				Game.waveRenderer.drawObstacleWave(teamX, teamWidths,
						Game.terrainImage.getGraphics(), Game.terrainWrapImage
								.getGraphics(), Game.multiplayerMaps[subMenuIndex][0],
						Game.multiplayerMaps[subMenuIndex][1], (Game.terrainImage
								.getWidth() << 1), Game.terrainImage.getHeight(),
						Game.multiplayerMaps[subMenuIndex][2],
						Game.multiplayerMaps[subMenuIndex][3],
						Game.multiplayerMaps[subMenuIndex][4],
						Game.multiplayerMaps[subMenuIndex][5],
						true, 2);

				placeTeams(extraIndex);

			} else if (levelType == levelChallenge) {
				// A random challenge map also gives the target and, through the soundSetting
				// column, the value passed to the spawned entity.
				mapPick = Game.random(Game.challengeMaps.length);

				Game.challengeTarget = Game.challengeSettings[mapPick][3];

				Game.waveRenderer.drawWave(Game.terrainImage.getGraphics(),
						Game.terrainWrapImage.getGraphics(), Game.challengeMaps[mapPick][0],
						Game.challengeMaps[mapPick][1], (Game.terrainImage.getWidth() << 1),
						Game.terrainImage.getHeight(), Game.challengeMaps[mapPick][2],
						Game.challengeMaps[mapPick][3], Game.challengeMaps[mapPick][4],
						Game.challengeMaps[mapPick][5], true, 2);

				Game.entities.spawnByCode(4, Game.challengeSettings[mapPick][soundSetting], 0, 64206, 0, 0);

			} else {
				// Map 0 means random terrain, so preset maps are indexed with subMenuIndex - 1.
				if (levelLoaded && subMenuIndex > 0) {
					Game.waveRenderer.drawWave(Game.terrainImage.getGraphics(),
							Game.terrainWrapImage.getGraphics(),
							Game.presetMaps[subMenuIndex - 1][0],
							Game.presetMaps[subMenuIndex - 1][1],
							(Game.terrainImage.getWidth() << 1), Game.terrainImage.getHeight(),
							Game.presetMaps[subMenuIndex - 1][2], Game.presetMaps[subMenuIndex - 1][3],
							Game.presetMaps[subMenuIndex - 1][4], Game.presetMaps[subMenuIndex - 1][5], true, 2);
				} else {
					// Random landscape parameter ranges
					int minX = 4;
					int maxX = 7;

					int minY = 496700674;
					int maxY = 728149712;

					int minAngle = 7997;
					int maxAngle = 16884;

					int pickY;
					// Level types 14 and 5 use a fixed value three quarters of the way up the
					// range, maxY - (maxY - minY) / 4, instead of a random one.
					if (levelType == 14 || levelType == 5) {
						pickY = maxY - ((maxY - minY) >> 2);
					} else {
						pickY = Game.random(maxY - minY) + minY;
					}

					layoutTeams(3, backdropIndex);
					Game.waveRenderer.drawObstacleWave(teamX, teamWidths,
							Game.terrainImage.getGraphics(), Game.terrainWrapImage
									.getGraphics(), 0, 0, (Game.terrainImage
									.getWidth() << 1), Game.terrainImage.getHeight(),
							Game.random(maxX - minX) + minX, pickY, Game.random(maxAngle
									- minAngle)
									+ minAngle, Game.random(65535),
							true, 2);

					placeTeams(backdropIndex);
				}
			}

			Game.camera.setViewport(1, 1, 552, 168);

			// levelLoaded is cleared here so the next level uses random choices unless the setup
			// screen sets it again.
			BluetoothGameplayCanvas.startMatch(chosenMode, chosenIndex, vsComputer);
			levelLoaded = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Places count teams (at most 10) across twice the terrain width and sets the width each one
	 * needs. activeTeam is picked among the current teamX slots before any resize.
	 */
	public void layoutTeams(int count, int index) {

		if (count > 10) {
			count = 10;
		}

		if (Game.inGame) {
			activeTeam = 1;
		} else {
			activeTeam = Game.random(teamX.length);
		}

		if (teamX.length != count) {
			teamX = new int[count];
			teamWidths = new int[count];
		}

		// Space the teams out evenly across the double-width level
		teamSlotWidth = (((Game.terrainImage.getWidth() << 1) / (count + 2)));

		for (int team = 0; team < count; team++) {
			if (Game.inGame) {
				tempX = teamSlotWidth * (team + 1) + (teamSlotWidth >> 1);
			} else {
				tempX = teamSlotWidth * (team + 1) + Game.random(teamSlotWidth);
			}

			teamXHistory[team] = tempX;
			teamX[team] = tempX;

			// The active team needs 10 px; the others need half the width of the unit image at
			// index.
			if (team == activeTeam) {
				teamWidths[team] = 10;
			} else {
				teamWidths[team] = Game.unitImages[index].getWidth() >> 1;
			}
		}

		// If the first two teams are too near, move the second
		if (Math.abs(teamX[0] - teamX[1]) < ((teamWidths[0] << 1) + teamWidths[1])) {
			teamX[1] += ((teamWidths[0] << 1) + teamWidths[1]);
		}

		if (Math.abs(teamX[2] - teamX[1]) < ((teamWidths[2] << 1) + teamWidths[1])) {
			teamX[1] -= ((teamWidths[2] << 1) + teamWidths[1]);
		}
	}

	/**
	 * Drops each team onto the ground and spawns or stamps something there: a goal image for level
	 * types 14 and 5, a unit for the active team, and a sign or unit image for the rest.
	 */
	public void placeTeams(int spriteIndex) {
		for (int team = 0; team < teamX.length; team++) {
			tempX = teamX[team];
			teamXHistory[team] = tempX;
			tempY = 0;

			// Find the ground surface below this column
			while (!Game.solidAt(tempX, tempY)) {
				tempY += 10;
			}

			while (Game.solidAt(tempX, tempY)) {
				tempY--;
			}

			if (levelType == 14 || levelType == 5) {
				activeTeam = 0;
				// One pixel down makes the image's bottom row sit on the surface.
				tempY++;

				drawGraphics = Game.terrainImage.getGraphics();
				drawGraphics.drawImage(Game.goalImage, tempX, tempY
						- Game.goalImage.getHeight(), Graphics.HCENTER
						| Graphics.TOP);
				drawGraphics = Game.terrainWrapImage.getGraphics();
				// The wrap image shows the second half of the level, so the same object is drawn
				// again shifted left by one terrain width.
				tempX -= Game.terrainImage.getWidth();
				drawGraphics.drawImage(Game.goalImage, tempX, tempY
						- Game.goalImage.getHeight(), Graphics.HCENTER
						| Graphics.TOP);

			} else {
				if (team == activeTeam) {
					Game.entities.spawnByCode(3, tempX, tempY, 543, 0, 0);
				} else {
					// Away from multiplayer, roughly half the other teams get a sign instead of a
					// unit image; either is only drawn if it fits below the top of the image.
					if (!Game.inGame && Game.random(500) <= 250) {
						if (tempY - Game.signImages[spriteIndex].getHeight() > 0) {
							tempY++;

							drawGraphics = Game.terrainImage.getGraphics();
							drawGraphics.drawImage(Game.signImages[spriteIndex], tempX,
									tempY
									- Game.signImages[spriteIndex].getHeight(),
									Graphics.HCENTER | Graphics.TOP);

							drawGraphics = Game.terrainWrapImage.getGraphics();
							tempX -= Game.terrainImage.getWidth();

							drawGraphics.drawImage(
									Game.signImages[spriteIndex], tempX, tempY
									- Game.signImages[spriteIndex].getHeight(),
									Graphics.HCENTER | Graphics.TOP);
						}
					} else {
						if (tempY - Game.unitImages[spriteIndex].getHeight() > 0) {
							tempY++;

							drawGraphics = Game.terrainImage.getGraphics();

							drawGraphics.drawImage(
									Game.unitImages[spriteIndex], tempX, tempY
									- Game.unitImages[spriteIndex].getHeight(),
									Graphics.HCENTER | Graphics.TOP);

							drawGraphics = Game.terrainWrapImage.getGraphics();
							tempX -= Game.terrainImage.getWidth();

							drawGraphics.drawImage(
									Game.unitImages[spriteIndex], tempX, tempY
									- Game.unitImages[spriteIndex].getHeight(),
									Graphics.HCENTER | Graphics.TOP);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks the backdrop (-1 means random), sets the three ground colours from its backdropColors
	 * row and tiles it over both terrain images, resetting x at the start of each row of tiles.
	 */
	public void paintBackground(Image image, Image image1, int backdropIndex) {
		int x;
		int y;

		if (backdropIndex == -1) {
			this.backdropIndex = Game.random(Game.backdropImages.length);
		} else {
			this.backdropIndex = backdropIndex;
		}
		Game.groundEdgeColor = Game.backdropColors[this.backdropIndex][0];
		Game.groundHighlightColor = Game.backdropColors[this.backdropIndex][1];
		Game.groundShadowColor = Game.backdropColors[this.backdropIndex][2];

		x = 0;
		y = 0;

		Graphics graphic = image.getGraphics();

		// Tile the backdrop over both images
		for (; y < image.getHeight(); y += Game.backdropImages[this.backdropIndex]
				.getHeight()) {
			for (; x < image.getWidth(); x += Game.backdropImages[this.backdropIndex]
					.getWidth()) {
				graphic.drawImage(Game.backdropImages[this.backdropIndex], x, y,
						Graphics.LEFT | Graphics.TOP);
			}

			x = 0;
		}

		x = 0;
		y = 0;
		graphic = image1.getGraphics();
		for (; y < image1.getHeight(); y += Game.backdropImages[this.backdropIndex].getHeight()) {
			for (; x < image1.getWidth(); x += Game.backdropImages[this.backdropIndex].getWidth()) {
				graphic
						.drawImage(Game.backdropImages[this.backdropIndex], x, y, Graphics.LEFT
								| Graphics.TOP);
			}
			x = 0;
		}
	}

	public void showCredits() {
		showMessage(Game.creditsPageOne, 55, 159, false);
	}

	/**
	 * Method: updateMusic() Description: Play music loop or stop it
	 */
	public void updateMusic() {
		// While a delay is running, each call counts down; when it reaches 0 a playing player is
		// restarted from a stop and start.
		if (musicDelay > 0) {
			musicDelay--;
			if (musicDelay > 0) {
				return;
			} else {
				try {
					if (musicOn) {
						Game.musicPlayer.stop();
						Game.musicPlayer.start();
						musicPlaying = true;
					}
				} catch (MediaException me) {
				}

				return;
			}
		}

		// Nothing to do when the player state already matches musicOn.
		if (musicPlaying && musicOn) {
			return;
		} else if (!musicPlaying && !musicOn) {
			return;
		}

		try {
			// Play/stop music
			if (musicOn) {
				// Try to load music
				if (Game.musicPlayer == null) {
					// The player is created once from the MIDI resource and set to loop without
					// end (-1).
					try {
						Game.musicPlayer = Manager
								.createPlayer(getClass().getResourceAsStream("/theme.mid"), "audio/midi");
						Game.musicPlayer.realize();
						Game.musicPlayer.setLoopCount(-1);
					} catch (MediaException e) {
					} catch (IOException e) {
					}
				}

				Game.musicPlayer.start();
				musicPlaying = true;
			} else {
				Game.musicPlayer.stop();
				musicPlaying = false;
			}
		} catch (MediaException e) {

		}
	}

	public static void placeholder() {
	}

	/**
	 * Turns the display light on or off; any failure from the light calls is ignored.
	 */
	public void setLight(boolean onOff) {
		if (flashLight == null) {
			flashLight = new Light();
		}

		if (onOff) {
			try {
				Light.setLightOn();
			} catch (Exception e) {
			} // Silently fail
		} else {
			try {
				Light.setLightOff();
			} catch (Exception e) {
			} // Silently fail
		}
	}

	/**
	 * Advances bluetooth setup by one step per call. It logs state changes, jumps to the error
	 * state (3) when the canvas reports an error, then acts on btState: 1 waits for the device
	 * search, 4 for the service, 5 for the host link and 6 for the client's start message.
	 */
	public void pollBluetooth() {
		if (lastStateSeen != Game.btState) {
			// Update the log
			BluetoothGameplayCanvas.btLog = new StringBuffer().append(BluetoothGameplayCanvas.btLog).append("<State:").append
					(Game.btStateNames[Game.btState]).append(">").toString();
		}
		lastStateSeen = Game.btState;

		if (BluetoothGameplayCanvas.hasError) {
			BluetoothGameplayCanvas.btLog = new StringBuffer().append
					(BluetoothGameplayCanvas.btLog).append("BT ERROR: ").append
					(BluetoothGameplayCanvas.errorMessage).toString();

			showMessage(new StringBuffer().append("BT ERROR: ").append
					(BluetoothGameplayCanvas.errorMessage).toString(), 55,
					159, false);

			Game.btState = 3;
			Game.inGame = false;

			menuState = menuCodeHundredTen;

			return;
		}

		switch (Game.btState) {
		case 1: {
				if (BluetoothGameplayCanvas.collectDevices()) {
					Game.btState = 2;

					try {

						// Fill the list box with the found devices
						String[] devices = BluetoothGameplayCanvas.getDeviceNames();
						// Row 0 holds the list title, so device i goes in row i + 1, which confirm
						// on screen 22 relies on.
						Game.menuText[menuCodeTwentyTwo] = new String[devices.length + 1];
						Game.menuText[menuCodeTwentyTwo][0] = Game.deviceListTitle;

						for (int index = 0; index < devices.length; index++) {
							Game.menuText[menuCodeTwentyTwo][index + 1] = devices[index];
						}

						menuState = menuCodeTwentyTwo;
						menuItem = 1;
					} catch (Exception e) {
						showMessage(Game.deviceListErrorText, 55, 159, false);

						Game.btState = 3;
						Game.inGame = false;

						menuState = menuCodeHundredTen;
					}
				}
			}

			break;

		case 4: {
				if (BluetoothGameplayCanvas.isServiceFound()) {
					showMessage(Game.waitingForHostText, 55, 159, false);
					Game.btState = 6;

					menuState = menuCodeHundredEleven;

					BluetoothGameplayCanvas.connectClient();
				}
			}

			break;

		case 5:
			// The host goes on only when the link is pending and linkUp is set, or no link is
			// pending and a peer is already connected; resetConnection sets the pending state, so
			// normally it waits for linkUp.
			if (Game.awaitingLink || !Game.peerConnected) {
				if (!Game.awaitingLink) {
					break;
				}
				if (!BluetoothGameplayCanvas.linkUp) {
					break;
				}
			}

			showMessage(Game.connectedText, 55, 159, false);
			Game.btState = 7;

			menuState = menuCodeHundredEleven;
			Game.peerConnected = true;
			Game.awaitingLink = false;

			break;

		case 6:
			if (Game.isClient) {
				if (Game.startReceived) {
					startNewGame();
					break;
				}
				// Resend now and then while waiting for the game to start
				bluetoothRetries++;
				if (bluetoothRetries > 3) {
					BluetoothGameplayCanvas.sendMessage(50);
					bluetoothRetries = 0;
				}
			}
			break;
		}
	}

	/**
	 * The host picks the shared backdrop and map and sends message 50; both sides then copy the
	 * shared values, clear all turn and key flags, set up a versus skirmish, start the level and
	 * enter play, where only the host's turn runs first.
	 */
	public void startNewGame() {
		if (Game.isHost) {
			// Host picks the shared backdrop and map
			Game.sharedBackdrop = Game.random(Game.backdropImages.length);

			Game.sharedMap = Game.random(Game.multiplayerMaps.length);

			BluetoothGameplayCanvas.sendMessage(50);
		}

		Game.btState = 8;

		mapIndex = Game.sharedBackdrop;
		mapVariant = Game.sharedMap;

		Game.peerConnected = false;
		Game.startReceived = false;

		Game.dataSent = false;
		Game.dataReceived = false;

		Game.turnEnded = false;
		Game.fireSent = false;
		Game.fireReceived = false;
		Game.weaponChanged = false;

		Game.keysDown[0] = false;
		Game.keysDown[1] = false;
		Game.keysDown[2] = false;
		Game.keysDown[3] = false;

		Game.remoteKeysDown[0] = false;
		Game.remoteKeysDown[1] = false;
		Game.remoteKeysDown[2] = false;
		Game.remoteKeysDown[3] = false;

		// Start count
		BluetoothGameplayCanvas.turnCounter = 1;

		nextState = menuCodeNinetyNine;
		returnState = menuCodeNine;

		menuItem = 1;

		versusMode = true;
		chosenMode = 2;
		chosenIndex = 1;

		levelType = levelSkirmish;

		startLevel();

		menuState = menuCodeNinetyNine;

		if (Game.isHost) {
			Game.turnRunning = true;
		} else {
			Game.turnRunning = false;
		}
	}

	/**
	 * Returns the link flags to their pre-connection values with a link pending, which
	 * pollBluetooth state 5 expects before a host can connect.
	 */
	public void resetConnection() {
		Game.turnRunning = false;
		Game.btState = 0;

		Game.peerConnected = false;
		Game.startReceived = false;

		Game.dataReceived = false;

		BluetoothGameplayCanvas.linkUp = false;

		Game.awaitingLink = true;
	}
}
