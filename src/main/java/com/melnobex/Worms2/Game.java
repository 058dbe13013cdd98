package com.melnobex.Worms2;

import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

//------------------------------------------------------------------------------------------------
//	CLASS:			Game
//  DESCRIPTION:	Holds the game's shared state: the loaded art and texts, the match objects,
//					the keys, the link values and the level data. The files read it under the
//					names Game, GameData, GameState, GameResources and AppState; the others are
//					empty subclasses of this one. Where two names stand for one object, both
//					fields are given the same object where it is made.
//------------------------------------------------------------------------------------------------

public class Game {

	// Screen and layout
	public static int screenWidth = 132;
	public static int hudHeight = 24;
	public static int bottomBarHeight = 24;
	public static int softKeyBarHeight = 24;
	public static int startPower = 10;
	public static int viewX, viewY, viewW, viewH;

	/**
	 * One generator shared by every random call.
	 */
	private static Random rng = new Random();
	/**
	 * Reused by every solidAt call, so a probe makes no new array.
	 */
	private static int[] pixel = new int[1];

	// The level: two terrain halves, 255 pixels wide each, the right one drawn at x - 255
	public static Image terrainImage = Image.createImage(255, 208);
	/**
	 * Two 255-pixel halves give the 510-pixel level width that solidAt and the shots test against.
	 */
	public static Image terrainWrapImage = Image.createImage(255, 208);
	public static boolean terrainDirty;
	public static int levelHeight;
	public static int skyColor = 0x0080FF;
	public static int groundEdgeColor, groundHighlightColor, groundShadowColor, groundEdgeStyle;

	// Match objects
	public static Renderer3D renderer = new Renderer3D();
	/**
	 * Same object as renderer; both names must keep pointing at it.
	 */
	public static Renderer3D renderer3D = renderer;
	public static WaveRenderer waveRenderer = new WaveRenderer();
	public static CameraController camera = new CameraController();
	public static SpriteManager entities = new SpriteManager();
	public static SpriteManager spriteManager = entities;
	/**
	 * Read from entities when the class loads, so entities must be declared and made above this
	 * line.
	 */
	public static WaitSprite waitSprite = entities.levelProp;
	public static StateHolder effects;
	public static Entity selected;
	public static int cameraX, cameraY, cameraLead;
	public static boolean cameraEnabled, isPaused, frozen, forceMove, weaponActive;
	public static int attackSide, fixedSpawnX = 100;

	// Turn and result
	public static int matchResult = -1, roundNumber = 1, lives, windValue, counterValue = -1, selectedWeapon;
	public static int challengeTarget, specialModeType;
	public static boolean matchOver, roundWon, roundFailed, roundOver, challengeMode, challengeHud, specialMode;
	public static boolean checkRound, hudHidden, finishing, timerPaused, blocked, skipUpdate, turnFlag;
	public static boolean dynamiteActive, noControl, invulnerable, infiniteHealth, showNames, skipSave, redraw, panelDirty;
	public static int healthDisplay, nameColor = 0xFFFFFF, flashColor;
	public static boolean flashOn, needBackdrop;
	public static Image backdropImage;
	public static int backdropX, backdropY;
	public static long loadStartMs;

	// Keys
	public static boolean actUp, actDown, actLeft, actRight, keyFire, keyLeftSoft, keyRightSoft, keyMinus12;
	public static boolean keyZero, keyOne, keyThree, keySeven, keyNine;
	public static int keyMask;
	public static boolean[] keysDown = new boolean[4];
	public static boolean[] remoteKeysDown = new boolean[4];

	// Settings
	public static byte soundSetting = 1;
	public static boolean soundEnabled = true, vibrationEnabled = true, blinkOn;
	public static Player musicPlayer, explosionPlayer;
	public static String locale, languageOverride, versionName;

	// Two-player link: the shot record and the worm records are one array each under two names
	public static boolean inGame, isHost, isClient, peerConnected, awaitingLink, startReceived;
	public static boolean turnRunning, turnHold, turnBanner, endTurnRequested, startRequested, waitAnim, blink;
	public static boolean configDirty, arcDirty, effectsBusy, dataSent, dataReceived, fireSent, fireReceived;
	public static boolean weaponChanged, turnEnded;
	public static int btState, sharedBackdrop, sharedMap, statTeam, waitTicks, bannerTicks;
	public static int[] teamConfig = new int[6];
	/**
	 * Same array as teamConfig: a write through one name shows through the other.
	 */
	public static int[] pendingState = teamConfig;
	public static int[][] teamStats = new int[2][16];
	public static int[][] wormStates = teamStats;
	public static int[] scoreBlock = new int[8];
	public static int[] arcBounds = new int[4];
	public static Entity[] teamEntities = new Entity[2];
	public static boolean[] stepPending = new boolean[2];
	public static boolean[] resetPending = new boolean[2];
	/**
	 * Nine names, for btState values 0 to 8.
	 */
	public static String[] btStateNames = { "idle", "searching", "found", "error", "connecting", "hosting", "joined",
			"connected", "playing" };

	// Cut scenes
	public static int[] entityIds = new int[32];
	/**
	 * CutScene op 11 writes here by row and column, each 0 to 15.
	 */
	public static short[][] tiles = new short[16][16];

	// Texts from the language file
	public static String[][] menuText;
	public static String[] softKeyLabels, levelDescriptions, soundSettingNames, teamNames, attackSideNames, mapNames;
	public static String helpText, hqPageOne, hqPageTwo, hqPageThree, hqPageFour, creditsPageOne, creditsPageTwo,
			creditsPageThree, messageHead, messageTail, completeText, campaignTitle, challengeTitle, skirmishTitle,
			randomTitle, quickTitle, versusTitle, searchingText, hostingText, connectingText, connectedText,
			waitingForHostText, waitingForClientText, deviceListTitle, deviceListErrorText, connectError,
			levelFailedText, winText, loseText, drawText, roundWonText, roundOverText, continueText, playerLabel,
			roundLabel, versionText, langText60, langText61;

	// Images
	public static Image splashImageA, splashImageB, splashImageC, arrowImage, barImage, panelImage, healthIcon,
			gridBackground, digitImage, cornerImage, textBoxTop, textBoxBottom, cloudFar, cloudMid, cloudNear, waveBack,
			waveFront, winBackground, loseBackground, goalImage, bluetoothIcon, pauseIcon;
	public static Image[] backdropImages, textureImages, unitImages, sceneryImages, signImages, scenerySmallImages,
			particleImages;
	public static int[][] backdropColors;
	public static Sprite lifeCounter, teamBadge;
	public static int bigglesIndex;

	// Sprite strips; a worm's strips by its state: running, standing, jumping, crouching,
	// jetpack, aiming, crosshair, grave, recoil
	public static SpriteStrip runningStrip, runningNinjaStrip, runningSplinterStrip, standingStrip,
			standingNinjaStrip, standingSplinterStrip, jumpingStrip, crouchingStrip, jetpackStrip, circleShootStrip,
			circleShootNinjaStrip, circleShootSplinterStrip, crosshairStrip, ripStrip, recoilStrip, recoilNinjaStrip,
			recoilSplinterStrip, smallBoomStrip, smallBoomStrip2, boomStrip, smokeBigStrip, weaponIconsStrip,
			debrisStrip, campaignIconsStrip, campaignPlayModesStrip, shotgunStrip, dynamiteStrip, dynamiteSmallStrip,
			airstrikeStrip, laserStrip, bigglesStrip, unluckyWormStrip;
	public static SpriteStrip firstTeamBodySprite, firstTeamHeadSprite, firstTeamWeaponSprite, firstTeamGraveSprite,
			secondTeamBodySprite, secondTeamHeadSprite, secondTeamWeaponSprite, secondTeamGraveSprite,
			thirdTeamBodySprite, thirdTeamHeadSprite, thirdTeamWeaponSprite, thirdTeamGraveSprite, jumpSprite,
			fallSprite, slideSprite, effectSprite, explosionSprite, teamOneSprite, teamTwoSprite, teamThreeSprite,
			gridMarkerSprite, levelIconSprite, shotgunSprite, wormSprite;

	// Level data: drawWave's xOffset, yOffset, octaves, amplitude, frequency and noiseOffset
	public static int[][] presetMaps = { { 0, 0, 5, 600000000, 12000, 1200 }, { 0, 0, 6, 700000000, 9000, 30000 },
			{ 0, 10, 4, 520000000, 15000, 50000 } };
	/**
	 * Same rows as presetMaps: a change to one changes the other.
	 */
	public static int[][] multiplayerMaps = presetMaps;
	public static int[][] challengeMaps = { { 0, 0, 5, 700000000, 10000, 4000 }, { 0, 0, 6, 650000000, 14000, 21000 } };
	// Challenge target's x for each sound setting, then the target number
	public static int[][] challengeSettings = { { 200, 300, 400, 1 }, { 190, 290, 390, 2 } };
	public static int[][] wormSeeds = { { 10, 10, 10 }, { 10, 10, 10 }, { 10, 10, 10 } };

	// 3D models of the air strike (art: blank meshes, each a single end row)
	public static short[][] grenadeVerts = { { 32767, 0, 0 } }, grenadeFaces = { { 32767, 0, 0 } },
			bodyVerts = grenadeVerts, bodyFaces = grenadeFaces, headVerts = grenadeVerts, headFaces = grenadeFaces,
			leftArmVerts = grenadeVerts, leftArmFaces = grenadeFaces, rightArmVerts = grenadeVerts,
			rightArmFaces = grenadeFaces, leftHandVerts = grenadeVerts, leftHandFaces = grenadeFaces,
			rightHandVerts = grenadeVerts, rightHandFaces = grenadeFaces, weaponVerts = grenadeVerts,
			weaponFaces = grenadeFaces, detailVerts = grenadeVerts, detailFaces = grenadeFaces;
	public static int[] lightColors = { 0x808080 }, skinColors = { 0xE0A080 }, darkColors = { 0x404040 };

	// A number from 0 to n - 1
	public static int random(int n) {
		// n must be positive; java.util.Random.nextInt throws IllegalArgumentException otherwise.
		return rng.nextInt(n);
	}

	// Is the pixel at x,y of the level land? Sky and craters are 0x0080FF; below the images is land.
	public static boolean solidAt(int x, int y) {
		// Left of 0, from 510 on and above the top read as open, so shots leave the level there
		// rather than stopping.
		if (x < 0 || x >= 510 || y < 0) {
			return false;
		}
		// Anything below the 208-pixel images reads as land.
		if (y >= terrainImage.getHeight()) {
			return true;
		}
		(x < 255 ? terrainImage : terrainWrapImage).getRGB(pixel, 0, 1, x % 255, y, 1, 1);
		// x % 255 picks the column within the half, so x 300 reads column 45 of terrainWrapImage.
		// Alpha is masked off, and only a pixel equal to skyColor counts as open, so craters must
		// be filled with the current skyColor.
		return (pixel[0] & 0xFFFFFF) != skyColor;
	}
}
