/*
 * Loads the game's images, animation strips, explosion sound and localized text into static
 * fields, mostly on GameResources, one numbered step for each call of load(). A caller calls
 * load() again and again, reading progress to show how far it has got and finished to know when to
 * stop. step records which case runs next, and the static busy flag makes a call return at once
 * while another call is inside a step. When a step throws, its number goes into errorLog and it
 * still counts as done, so loading moves on rather than retrying. The last two steps call
 * loadStrings(). Its first phase opens a language file, and its second keeps reading the same
 * stream.
 */
package com.melnobex.Worms2;

import com.siemens.mp.media.Manager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;

/*
 * This class loads different assets when its load() function is called.
 */
public class AssetLoader {
	public boolean ready = false;
	public boolean finished = false;
	/**
	 * Set to step * 2 after each step, so it reads 20 after step 10 and 98 after step 49;
	 * finished, not progress, marks the end.
	 */
	public int progress;
	
	/**
	 * Static, so every AssetLoader instance shares it: while one instance is inside load(), a call
	 * on any instance returns without loading anything.
	 */
	public static boolean busy = false;
	
	/**
	 * Gets ":" plus the step number for each step whose try block threw, e.g. failures in steps 3
	 * and 17 leave ":3:17"; loadStrings appends here too when it fails.
	 */
	public static String errorLog = "";
	/**
	 * Gets each finished step number appended with no separator, so after steps 0 to 11 it reads
	 * "01234567891011".
	 */
	public static String traceLog = "";

	/**
	 * Index of the case the next load() call runs; it rises by exactly one per call that gets past
	 * the busy and finished checks.
	 */
	private int step = 0;
	/**
	 * Matches cases 0 to 49 of the switch; a step with no case would still advance step and
	 * progress but load nothing.
	 */
	private final int totalSteps = 50;
	private final int batchSize = 10;

	// Constructor
	public AssetLoader() {

	}

	/**
	 * Each call runs one step. It picks the case for step and loads that case's assets inside its
	 * own try, so an exception only adds ":step" to errorLog. It then appends the step to
	 * traceLog, updates progress and advances step. Within a case the loads run in order, so an
	 * exception skips whatever follows it in that case and leaves those fields as they were. When
	 * step reaches totalSteps, finished is set and later calls load nothing.
	 */
	public void load() {
		// Guards against a second call entering while a step runs, including a call made on
		// another instance.
		if(busy)
			return;
		else
			busy = true;
		
		// Once all 50 steps are done, calls end here without loading anything.
		if (finished) {
			return;
		}

			// Case numbers must stay contiguous from 0, because step rises by one per call and
			// visits every number in turn.
			switch (step) {
	
			case 0://--------------------------------------------------------------------------
					try {
						// MIDP's Image.createImage(String) reads a resource from the application's
						// own files and throws IOException if it can't.
						GameResources.splashImageC = Image.createImage("/thqsplash.png");
	
					} catch (Exception e) {
						// The failure is recorded, not rethrown, so the step still counts as done
						// and step 1 runs on the next call.
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 1://--------------------------------------------------------------------------
					try {
						// Both splash images share one try, so if the first load throws, the
						// second is not attempted and splashImageA keeps its earlier value.
						GameResources.splashImageB = Image.createImage("/team17.png");
						GameResources.splashImageA = Image.createImage("/splashSIEMENS.png");
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 2://--------------------------------------------------------------------------
					try {
						// These two images go to CampaignMenu's static fields, not GameResources.
						CampaignMenu.backgroundImage = Image.createImage("/logoWorm.png");
						CampaignMenu.tileImage = Image.createImage("/logo_wormeye.png");
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 3://--------------------------------------------------------------------------
					try {
						// The chained assignment makes runningStrip and firstTeamBodySprite refer
						// to one SpriteStrip, so the delay, mode, repeat and anchor set below
						// apply through either name.
						GameResources.runningStrip = GameResources.firstTeamBodySprite = new SpriteStrip(
								"/ss_Worms2Running.png", 3);
						GameResources.runningStrip.setFrameDelay(35);
						GameResources.runningStrip.setMode(SpriteStrip.MODE_CYCLE);
						GameResources.runningStrip.setRepeat(SpriteStrip.REPEAT_FOREVER);
						GameResources.runningStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 4://--------------------------------------------------------------------------
					try {
						// Same setup as step 3 for the second team's running strip, which is also
						// reachable as secondTeamBodySprite.
						GameResources.runningNinjaStrip = GameResources.secondTeamBodySprite = new SpriteStrip(
								"/ss_Worms2Running_ninja.png", 3);
						GameResources.runningNinjaStrip.setFrameDelay(35);
						GameResources.runningNinjaStrip.setMode(SpriteStrip.MODE_CYCLE);
						GameResources.runningNinjaStrip.setRepeat(SpriteStrip.REPEAT_FOREVER);
						GameResources.runningNinjaStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 5://--------------------------------------------------------------------------
					try {
						// Same setup again for the third team, aliased as thirdTeamBodySprite.
						GameResources.runningSplinterStrip = GameResources.thirdTeamBodySprite = new SpriteStrip(
								"/ss_Worms2Running_SplinterCell.png", 3);
						GameResources.runningSplinterStrip.setFrameDelay(35);
						GameResources.runningSplinterStrip.setMode(SpriteStrip.MODE_CYCLE);
						GameResources.runningSplinterStrip.setRepeat(SpriteStrip.REPEAT_FOREVER);
						GameResources.runningSplinterStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
					

			case 6://--------------------------------------------------------------------------
					try {
						// Each strip in this step is bound to two or three names at once, e.g.
						// standingStrip, firstTeamHeadSprite and teamOneSprite are one object. All
						// six strips share one try, so a failing file leaves every later strip in
						// this step unloaded.
						GameResources.standingStrip = GameResources.firstTeamHeadSprite = GameResources.teamOneSprite = new SpriteStrip(
								"/sf_Worms2Standing.png", 1);
						GameResources.standingStrip.setAnchor(32);
	
						GameResources.standingNinjaStrip = GameResources.secondTeamHeadSprite = GameResources.teamTwoSprite = new SpriteStrip(
								"/sf_Worms2Standing_ninja.png", 1);
						GameResources.standingNinjaStrip.setAnchor(32);
	
						GameResources.standingSplinterStrip = GameResources.thirdTeamHeadSprite = GameResources.teamThreeSprite = new SpriteStrip(
								"/sf_Worms2Standing_SplinterCell.png", 1);
						GameResources.standingSplinterStrip.setAnchor(32);
	
						GameResources.jumpingStrip = GameResources.jumpSprite = new SpriteStrip(
								"/sf_Worms2Jumping.png", 1);
						GameResources.jumpingStrip.setAnchor(32);
	
						GameResources.crouchingStrip = GameResources.fallSprite = new SpriteStrip(
								"/sf_Worms2Crouching.png", 1);
						GameResources.crouchingStrip.setAnchor(32);
	
						// Unlike the single-setting strips above, the jetpack strip also gets a
						// frame delay of 50 and cycles forever.
						GameResources.jetpackStrip = GameResources.slideSprite = new SpriteStrip(
								"/sf_Worms2Jetpack.png", 3);
						GameResources.jetpackStrip.setAnchor(32);
						GameResources.jetpackStrip.setFrameDelay(50);
						GameResources.jetpackStrip.setMode(SpriteStrip.MODE_CYCLE);
						GameResources.jetpackStrip.setRepeat(SpriteStrip.REPEAT_FOREVER);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 7://--------------------------------------------------------------------------
					try {
						
						// This constructor form takes several files for one strip; if it throws,
						// neither circleShootStrip nor firstTeamWeaponSprite is assigned.
						GameResources.circleShootStrip = GameResources.firstTeamWeaponSprite = new SpriteStrip( new String[]{"/ss_Worms2CircleShootStrip1.png",
																					   "/ss_Worms2CircleShootStrip2.png",
																					   "/ss_Worms2CircleShootStrip3.png"},6 );
						GameResources.circleShootStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 8://--------------------------------------------------------------------------
					try {
						
						
						// Second team's version of step 7, aliased as secondTeamWeaponSprite.
						GameResources.circleShootNinjaStrip = GameResources.secondTeamWeaponSprite = new SpriteStrip( new String[]{"/ss_Worms2CircleShoot_ninjaStrip1.png",
								   															"/ss_Worms2CircleShoot_ninjaStrip2.png",
								   															"/ss_Worms2CircleShoot_ninjaStrip3.png"},6 );
						GameResources.circleShootNinjaStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 9://--------------------------------------------------------------------------
					try {
						
						// Third team's version of step 7, aliased as thirdTeamWeaponSprite.
						GameResources.circleShootSplinterStrip = GameResources.thirdTeamWeaponSprite = new SpriteStrip( new String[]{"/ss_Worms2CircleShoot_SplinterCellStrip1.png",
									   														   "/ss_Worms2CircleShoot_SplinterCellStrip2.png",
									   														   "/ss_Worms2CircleShoot_SplinterCellStrip3.png"},6 );
						GameResources.circleShootSplinterStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 10://--------------------------------------------------------------------------
					try {
						// The crosshair strip, also reachable as effectSprite, gets MODE_MANUAL
						// and no frame delay.
						GameResources.crosshairStrip = GameResources.effectSprite = new SpriteStrip(
								"/crosshair_strip.png", 1);
						GameResources.crosshairStrip.setMode(SpriteStrip.MODE_MANUAL);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
	
			case 11://--------------------------------------------------------------------------
					try {

						// smallBoomStrip and boomStrip get different delays, 100 and 150; if the
						// first file fails, boomStrip is not loaded in this step.
						GameResources.smallBoomStrip = new SpriteStrip( "/ssBoomSmall.png",5 );
						GameResources.smallBoomStrip.setFrameDelay( 100 );

						GameResources.boomStrip = new SpriteStrip( new String[]{"/ss_BoomStrip1.png",
																				"/ss_BoomStrip2.png"},6 );
						GameResources.boomStrip.setFrameDelay( 150 );						
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
	
			case 12://--------------------------------------------------------------------------
					try {
						
						// One strip built from two files, with a delay of 100.
						GameResources.smokeBigStrip = new SpriteStrip( new String[]{"/SMOKEbig_PART1.png",
   																					"/SMOKEbig_PART2.png"},7 );
						GameResources.smokeBigStrip.setFrameDelay( 100 );
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 13://--------------------------------------------------------------------------
				try {
					// A second, separate SpriteStrip from the same file as smallBoomStrip in step
					// 11, so settings made on one do not touch the other.
					GameResources.smallBoomStrip2 = new SpriteStrip( "/ssBoomSmall.png",5 );
					GameResources.smallBoomStrip2.setFrameDelay( 100 );
				} catch (Exception e) {
					errorLog = errorLog + ":" + step;
				}
				
				traceLog = traceLog + "" + step;
				break;
				

			case 14://--------------------------------------------------------------------------
					try {
						
						// Both images share one try; if the first throws, pauseIcon is left
						// unloaded.
						GameResources.bluetoothIcon = Image.createImage( "/good_particle_gfx.png" );
						GameResources.pauseIcon = Image.createImage( "/evil_particle_gfx.png" );
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 15://--------------------------------------------------------------------------
					try {

						// Weapon icons come from two files and are put in MODE_MANUAL.
						GameResources.weaponIconsStrip = new SpriteStrip( new String[]{"/ss_WeaponIconsStrip1.png",
																					   "/ss_WeaponIconsStrip2.png"},5 );
						GameResources.weaponIconsStrip.setMode(SpriteStrip.MODE_MANUAL);						
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;


			case 16://--------------------------------------------------------------------------
					try {
						
						// The back and front water layers are separate images.
						GameResources.waveBack = Image.createImage( "/sf_waterBG.png" );
						GameResources.waveFront = Image.createImage( "/sf_waterFG.png" );
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

					
			case 17://--------------------------------------------------------------------------
					try {
						
						// Debris gets the longest delay of the effect strips, 300.
						GameResources.debrisStrip = new SpriteStrip( new String[]{"/ss_DebrisStrip1.png",
																				   "/ss_DebrisStrip2.png"},5 );
						GameResources.debrisStrip.setFrameDelay( 300 );						
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;


			case 18://--------------------------------------------------------------------------
					try {
						
						// Loads no file: it replaces GameResources.effects with a new StateHolder
						// each time this step runs.
						GameResources.effects = new StateHolder();						
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 19://--------------------------------------------------------------------------
					try {
						
						// ripStrip and explosionSprite name the same object.
						GameResources.ripStrip = GameResources.explosionSprite = new SpriteStrip("/sf_rip.png", 1);
						GameResources.ripStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 20://--------------------------------------------------------------------------
					try {
						
						// healthIcon must load before lifeCounter, a MIDP Sprite built from it; if
						// any of the three images fails, lifeCounter is not created.
						GameResources.barImage = Image.createImage("/hudWindsock.png");
						GameResources.panelImage = Image.createImage("/hudTimer.png");
						GameResources.healthIcon = Image.createImage("/medic.png");
						GameResources.lifeCounter = new Sprite(GameResources.healthIcon);
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 21://--------------------------------------------------------------------------
					try {
						
						// campaignIconsStrip and gridMarkerSprite are one object, in MODE_MANUAL.
						GameResources.campaignIconsStrip = GameResources.gridMarkerSprite = new SpriteStrip( "/campaignIcons.png", 7 );
						GameResources.campaignIconsStrip.setMode(SpriteStrip.MODE_MANUAL);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 22://--------------------------------------------------------------------------
					try {
						
						GameResources.campaignPlayModesStrip = GameResources.levelIconSprite = new SpriteStrip( "/campaignPlayModes.png", 5 );
						GameResources.campaignPlayModesStrip.setMode(SpriteStrip.MODE_MANUAL);
						// teamBadge reuses the image of the strip created just above, cut into 16
						// by 16 frames. The MIDP Sprite constructor throws
						// IllegalArgumentException if the image size is not a multiple of the
						// frame size, and that exception is logged as a failure of this step.
						GameResources.teamBadge = new Sprite(GameResources.campaignPlayModesStrip.image, 16, 16);

					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 23://--------------------------------------------------------------------------
					try {
						
						GameResources.gridBackground = Image.createImage("/campaignBackdrop.png");

					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 24://--------------------------------------------------------------------------
					try {
						
						GameResources.arrowImage = Image.createImage("/arrow.png");

					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 25://--------------------------------------------------------------------------
					try {
						
						// Four weapon strips share one try; dynamiteSmallStrip is the only one set
						// to MODE_SEQUENCE, the others to MODE_MANUAL.
						GameResources.shotgunStrip = GameResources.shotgunSprite = new SpriteStrip( "/sf_weapon_Shotgun.png",1 );
						GameResources.shotgunStrip.setMode(SpriteStrip.MODE_MANUAL);

						GameResources.dynamiteStrip = new SpriteStrip( "/sf_weapon_Dynamite.png",1 );
						GameResources.dynamiteStrip.setMode(SpriteStrip.MODE_MANUAL);

						GameResources.dynamiteSmallStrip = new SpriteStrip( "/ss_weapon_Dynamite.png",3);
						GameResources.dynamiteSmallStrip.setMode( SpriteStrip.MODE_SEQUENCE );
						
						GameResources.airstrikeStrip = new SpriteStrip( "/sf_weapon_Airstrike.png",1 );
						GameResources.airstrikeStrip.setMode(SpriteStrip.MODE_MANUAL);

					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 26://--------------------------------------------------------------------------
					try {
						
						GameResources.laserStrip = new SpriteStrip( "/ss_Worms2Laser.png",4 );
						GameResources.laserStrip.setMode(SpriteStrip.MODE_MANUAL);

					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 27://--------------------------------------------------------------------------
					try {
						
						// Digit and check images share one try, so a failure on the first skips
						// the second.
						GameResources.digitImage = Image.createImage("/numbers.png");
						GameResources.cornerImage = Image.createImage("/check.png");
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;

			case 28://--------------------------------------------------------------------------
					try {
						
						GameResources.textBoxTop = Image.createImage("/bunker_bg.png");
						GameResources.textBoxBottom = Image.createImage("/bunker_fg.png");
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 29://--------------------------------------------------------------------------
					try {
						
						// The three cloud layers load one per step, in steps 29 to 31.
						GameResources.cloudFar = Image.createImage( "/cloud_01.png" );
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 30://--------------------------------------------------------------------------
					try {
						
						GameResources.cloudMid = Image.createImage( "/cloud_02.png" );
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 31://--------------------------------------------------------------------------
					try {
						
						GameResources.cloudNear = Image.createImage( "/cloud_03.png" );
						
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 32://--------------------------------------------------------------------------
					try {

						// textureImages and backdropImages share one six-slot array. Steps 32 to
						// 34 fill slots 0-1, 2-3 and 4-5. The later steps index this array, so it
						// must exist before they run, which the rising step order ensures.
						GameResources.textureImages = GameResources.backdropImages = new Image[6];
						
						GameResources.textureImages[0] = Image.createImage("/texture_GRASS.png");
						GameResources.textureImages[1] = Image.createImage("/texture_SAND.png");
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 33://--------------------------------------------------------------------------
					try {

						// Relies on the array created in step 32.
						GameResources.textureImages[2] = Image.createImage("/texture_ROCKS.png");
						GameResources.textureImages[3] = Image.createImage("/texture_MAGMA.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 34://--------------------------------------------------------------------------
					try {
						GameResources.textureImages[4] = Image.createImage("/texture_JUNGLE.png");
						GameResources.textureImages[5] = Image.createImage("/texture_MEADOW.png");

						// One row per terrain, in the same order as textureImages (GRASS, SAND,
						// ROCKS, MAGMA, JUNGLE, MEADOW), with three colours per row, so
						// backdropColors[3] goes with textureImages[3], the MAGMA texture. If
						// either image above fails, this table is not created.
						GameResources.backdropColors = new int[][]{
								{0x309010, 0x50B020, 0x107000 }, // GRASS
								{0xB0B000, 0xCCCC00, 0x909000 }, // SAND
								{0x914F25, 0xB16F45, 0x712F05 }, // ROCKS
								{0xD1380D, 0xF1582D, 0xA11800 }, // MAGMA
								{0x31A900, 0x51C910, 0x117900 }, // JUNGLE
								{0x60A200, 0x80C210, 0x408200 }  // MEADOW
							};
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
					
			case 35://--------------------------------------------------------------------------
					try {
						// sceneryImages and unitImages share one array, as do scenerySmallImages
						// and signImages. Steps 35 to 37 fill both in the same terrain order as
						// textureImages.
						GameResources.sceneryImages = GameResources.unitImages = new Image[6];
						
						GameResources.sceneryImages[0] = Image.createImage("/scenery_GRASS.png");
						GameResources.sceneryImages[1] = Image.createImage("/scenery_SAND.png");
						
						GameResources.scenerySmallImages = GameResources.signImages = new Image[6];
						
						GameResources.scenerySmallImages[0] = Image.createImage("/scenery_GRASS_small.png");
						GameResources.scenerySmallImages[1] = Image.createImage("/scenery_SAND_small.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
			case 36://--------------------------------------------------------------------------
					try {
						// Relies on both arrays from step 35.
						GameResources.sceneryImages[2] = Image.createImage("/scenery_ROCKS.png");
						GameResources.sceneryImages[3] = Image.createImage("/scenery_MAGMA.png");
						
						GameResources.scenerySmallImages[2] = Image.createImage("/scenery_ROCKS_small.png");
						GameResources.scenerySmallImages[3] = Image.createImage("/scenery_MAGMA_small.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
					
			case 37://--------------------------------------------------------------------------
					try {
						// Last two terrain slots of both scenery arrays.
						GameResources.sceneryImages[4] = Image.createImage("/scenery_JUNGLE.png");
						GameResources.sceneryImages[5] = Image.createImage("/scenery_MEADOW.png");
						
						GameResources.scenerySmallImages[4] = Image.createImage("/scenery_JUNGLE_small.png");
						GameResources.scenerySmallImages[5] = Image.createImage("/scenery_MEADOW_small.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;					
					
			case 38://--------------------------------------------------------------------------
					try {
						// Its own array, not aliased, filled over steps 38 to 40 in the same
						// terrain order.
						GameResources.particleImages = new Image[6];
						
						GameResources.particleImages[0] = Image.createImage("/particle_GRASS.png");
						GameResources.particleImages[1] = Image.createImage("/particle_SAND.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;					
					
			case 39://--------------------------------------------------------------------------
					try {
						GameResources.particleImages[2] = Image.createImage("/particle_ROCKS.png");
						GameResources.particleImages[3] = Image.createImage("/particle_MAGMA.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;					
					
			case 40://--------------------------------------------------------------------------
					try {
						GameResources.particleImages[4] = Image.createImage("/particle_JUNGLE.png");
						GameResources.particleImages[5] = Image.createImage("/particle_MEADOW.png");
													
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;					
			
					
			case 41://--------------------------------------------------------------------------
					try {
						
						// Set before the strip loads, so AppState.bigglesIndex holds 46 even if
						// the image below fails.
						AppState.bigglesIndex = 46 ;
						// wormSprite refers to the same strip.
						GameResources.bigglesStrip = GameResources.wormSprite = new SpriteStrip( "/ss_Worms2Biggles.png",3);
						GameResources.bigglesStrip.setFrameDelay( 150 );
											
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
										
					traceLog = traceLog + "" + step;
					break;
					
					
			case 42://--------------------------------------------------------------------------
					try {
						// The three recoil strips load one per step, 42 to 44; each is aliased to
						// that team's grave sprite field and given a delay of 75.
						GameResources.recoilStrip = GameResources.firstTeamGraveSprite = new SpriteStrip("/sf_Worms2Recoil.png", 1);
						GameResources.recoilStrip.setFrameDelay( 75 );
						GameResources.recoilStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					

			case 43://--------------------------------------------------------------------------
					try {
						GameResources.recoilNinjaStrip = GameResources.secondTeamGraveSprite = new SpriteStrip(
								"/sf_Worms2Recoil_ninja.png", 1);
						GameResources.recoilNinjaStrip.setFrameDelay( 75 );
	
						GameResources.recoilNinjaStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;
					
					
			case 44://--------------------------------------------------------------------------
					try {
						GameResources.recoilSplinterStrip = GameResources.thirdTeamGraveSprite = new SpriteStrip(
								"/sf_Worms2Recoil_SplinterCell.png", 1);
						GameResources.recoilSplinterStrip.setFrameDelay( 75 );
	
						GameResources.recoilSplinterStrip.setAnchor(32);
	
					} catch (Exception e) {
						errorLog = errorLog + ":" + step;
					}
					
					traceLog = traceLog + "" + step;
					break;		
					
					
			case 45://--------------------------------------------------------------------------
				try {
					// The slowest animation here, with a delay of 250.
					GameResources.unluckyWormStrip = new SpriteStrip("/ss_UnluckyWorm.png", 3);
					GameResources.unluckyWormStrip.setFrameDelay(250);

				} catch (Exception e) {
					errorLog = errorLog + ":" + step;
				}
				
				traceLog = traceLog + "" + step;
				break;		
	
				
					
			case 46://--------------------------------------------------------------------------
				try {
					// Both backdrops share one try; a failure on the win image leaves
					// loseBackground unloaded.
					GameResources.winBackground = Image.createImage("/debriefBackdropWIN.png");
					GameResources.loseBackground = Image.createImage("/debriefBackdropLOSE.png");
				} catch (Exception e) {
					errorLog = errorLog + ":" + step;
				}
			
				traceLog = traceLog + "" + step;
				break;		
				
				
					
			case 47://--------------------------------------------------------------------------
				try {

					// goalImage loads first, so if it fails the sound setup is skipped too; a
					// sound failure leaves goalImage in place.
					GameResources.goalImage =  Image.createImage("/sf_DemolitionPylon.png");
					
					try{
						
						// The inner catches swallow MediaException and IOException without
						// logging. A missing or unplayable sound then leaves explosionPlayer unset
						// or unrealized, and this step records no error. Other exceptions reach
						// the outer catch. realize() runs before setLoopCount, and a loop count of
						// 1 plays the clip once per start.
						GameResources.explosionPlayer = Manager.createPlayer( getClass().getResourceAsStream("/explosion.wav"), "audio/x-wav" );
						GameResources.explosionPlayer.realize();
						GameResources.explosionPlayer.setLoopCount( 1 );
						
					} catch( MediaException m ) {
						
					} catch( IOException io ) {
						
					}
					

				} catch (Exception e) {
					errorLog = errorLog + ":" + step;
				}
			
				traceLog = traceLog + "" + step;
				break;
				
				
			case 48://--------------------------------------------------------------------------
				try {
					// First call to loadStrings runs its phase 0, which opens the language file
					// and reads its first 62 strings.
					loadStrings();
	
				} catch (Exception e) {
					errorLog = errorLog + ":" + step;
				}
				
				traceLog = traceLog + "" + step;
				break;		

			case 49://--------------------------------------------------------------------------
				try {
					
					// Second call runs phase 1 on the stream left open by step 48; if phase 0
					// failed, phase is still 0 and this call runs phase 0 again.
					loadStrings();
	
				} catch (Exception e) {
					errorLog = errorLog + ":" + step;
				}
				
				traceLog = traceLog + "" + step;
				break;		

					
			} // end of the switch

			
		try{

		// step has not been incremented yet, so e.g. after step 10 this gives 20.
		progress = step * 2;
		
		} catch( Exception e) {
			
		}
		
		// what's the next step on our list?
		if( ++step == totalSteps ) {
			// Pre-increment: after step 49 runs, step becomes 50, equals totalSteps, and finished
			// stops further loading.
			finished = true;
		}
			
		// Released after the step so the next call can run the following one.
		busy = false;
			
	} // end of function
	
	/**
	 * Kept as fields, not locals, because phase 0 opens the stream and phase 1, on a later call,
	 * reads on from where phase 0 stopped.
	 */
	InputStream stream;
	InputStreamReader reader;
	DataInputStream dataStream;
	/**
	 * 0 before the file is opened, 1 after the first block is read, 2 once the file is finished
	 * and closed; only 0 and 1 have cases, so later calls do nothing.
	 */
	int phase = 0;
	
	//--------------------------------------------------------------------------
	// Reads the language file in two phases; the numbers in the names of the
	// loaded strings are their positions in the language file.
	public void loadStrings() {

		// Any exception from opening or reading lands in the catch at the bottom and leaves phase
		// unchanged. That includes an EOFException when the file holds fewer strings than
		// expected.
		try {

		switch (phase) {
		
		case 0:
				// get the language we're going to use 
				if( GameResources.languageOverride != null )
					GameResources.locale = GameResources.languageOverride; 
				
				// languageOverride, when set, replaces locale itself, so later code reading locale
				// sees it too. A null locale and either English variant use en.lng. Any other
				// value names the file directly, e.g. "de" gives "/lang/de.lng".
				String file;
				
				// select the correct file
				if( GameResources.locale == null || GameResources.locale.equals("en-GB") || GameResources.locale.equals("en-US") ) {
					file = "/lang/en.lng";
				} else {
					file = "/lang/" + GameResources.locale + ".lng";
				}
				
				// debug message
				System.out.println( "FILE: " + file );
				
				// open a stream
				try {
				
				// open a stream to the data
				stream = this.getClass().getResourceAsStream( file );
				// If opening either wrapper throws, the catch below opens the English file
				// instead; only dataStream is read from afterwards.
				reader = new InputStreamReader(stream);
				dataStream = new DataInputStream(stream);
				
				} catch( Exception e ) {
					
					// fall back to the English file
					stream = this.getClass().getResourceAsStream( "/lang/en.lng" );
					reader = new InputStreamReader(stream);
					dataStream = new DataInputStream(stream);
					
				}
				
				// Each readUTF takes the next length-prefixed modified UTF-8 string, so this field
				// order must match the string order in the file exactly; adding or removing one
				// read shifts every later field. This phase reads 62 strings, positions 0 to 61.
				GameResources.helpText = dataStream.readUTF(); GameResources.hqPageOne = dataStream.readUTF();
				GameResources.hqPageTwo = dataStream.readUTF(); GameResources.hqPageThree = dataStream.readUTF();
				GameResources.hqPageFour = dataStream.readUTF(); GameResources.creditsPageOne = dataStream.readUTF();
				GameResources.creditsPageTwo = dataStream.readUTF(); GameResources.creditsPageThree = dataStream.readUTF();
				GameResources.messageHead = dataStream.readUTF(); GameResources.messageTail = dataStream.readUTF();
								
				// Three strings each for sound settings, team names and attack sides, positions 10
				// to 18.
				GameResources.soundSettingNames = new String[] { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
				GameResources.teamNames = new String[] { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
				GameResources.attackSideNames = new String[] { dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
	
				GameResources.completeText = dataStream.readUTF();
				GameResources.campaignTitle = dataStream.readUTF();
				GameResources.challengeTitle = dataStream.readUTF();
				GameResources.skirmishTitle = dataStream.readUTF();
				GameResources.randomTitle = dataStream.readUTF();
				GameResources.quickTitle = dataStream.readUTF();
				GameResources.versusTitle = dataStream.readUTF();
				GameResources.searchingText = dataStream.readUTF();
				GameResources.hostingText = dataStream.readUTF();
				GameResources.connectingText = dataStream.readUTF();
				GameResources.connectedText = dataStream.readUTF();
				GameResources.waitingForHostText = dataStream.readUTF();
				GameResources.waitingForClientText = dataStream.readUTF();
				GameResources.deviceListTitle = dataStream.readUTF();
				GameResources.deviceListErrorText = dataStream.readUTF();
				GameResources.connectError = dataStream.readUTF();
				GameResources.levelFailedText = dataStream.readUTF();
				GameResources.winText = dataStream.readUTF();
				GameResources.loseText = dataStream.readUTF(); GameResources.drawText = dataStream.readUTF();
				// Eleven soft key labels, read left to right into the array.
				GameResources.softKeyLabels = new String[] { dataStream.readUTF(),
						dataStream.readUTF(), dataStream.readUTF(),
						dataStream.readUTF(), dataStream.readUTF(),
						dataStream.readUTF(), dataStream.readUTF(),
						dataStream.readUTF(), dataStream.readUTF(),
						dataStream.readUTF(), dataStream.readUTF() };
				GameResources.roundWonText = dataStream.readUTF();
				GameResources.roundOverText = dataStream.readUTF(); GameResources.continueText = dataStream.readUTF();
				GameResources.mapNames = new String[] { dataStream.readUTF(),
						dataStream.readUTF(), dataStream.readUTF(),
						dataStream.readUTF() };
				// "* *V", the version name, "*" and a fixed suffix are appended after the string
				// read from the file.
				GameResources.versionText = dataStream.readUTF() + "* *"+ "V" + GameResources.versionName + "*" + "11.06.2004";
				
				GameResources.playerLabel = dataStream.readUTF();
				GameResources.roundLabel = dataStream.readUTF();
				// Positions 60 and 61, matching the numbers in the names: the 62nd string read
				// lands in langText61.
				GameResources.langText60 = dataStream.readUTF();

				GameResources.langText61 = dataStream.readUTF();
				
				// Reached only when every read above succeeded.
				phase++;
				
				break;
				
		case 1:
				// Builds 23 rows in one expression, whose elements Java evaluates left to right,
				// but only 21 rows come from the file: rows 16 and 22 are fixed {""} and consume
				// nothing. Row sizes in order are 7, 6, 4, 3, 3, 6, 6, 1, 2, 5, 1, 2, 2, 1, 3, 2,
				// 0, 3, 3, 5, 5, 4, 0 read strings, 74 in all, positions 62 to 135.
				GameResources.menuText = new String[][] {
						{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
					
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF() },
					
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF() },
					
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF() },
					
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
					
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
					
		{ dataStream.readUTF()},
					
		{ dataStream.readUTF(),
		dataStream.readUTF()},
					
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
					
		{ dataStream.readUTF()},

		{ dataStream.readUTF(),
		dataStream.readUTF()},
					
		{ dataStream.readUTF(),
		dataStream.readUTF() },
					

		{ dataStream.readUTF() },
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ "" },

		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()},
		
		{ dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF(),
		dataStream.readUTF()}, { "" }};
				
				
					// Row 6 is read with all six strings so later reads stay aligned, then
					// replaced by the four at indexes 0, 2, 4 and 5.
					GameResources.menuText[6] = new String[]
					{
							GameResources.menuText[ 6 ][ 0 ],
							GameResources.menuText[ 6 ][ 2 ],
							GameResources.menuText[ 6 ][ 4 ],
							GameResources.menuText[ 6 ][ 5 ]
					};
	
					// Row 9 likewise goes from five strings to four, dropping the one at index 2.
					GameResources.menuText[9] = new String[]
					{
							GameResources.menuText[ 9 ][ 0 ],
							GameResources.menuText[ 9 ][ 1 ],
							GameResources.menuText[ 9 ][ 3 ],
							GameResources.menuText[ 9 ][ 4 ]
					};
				
					
				
				
					// Five level descriptions, positions 136 to 140, read after the menu rows.
					GameResources.levelDescriptions = new String[] {dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF(), dataStream.readUTF() };
					// Ends use of the stream; phase then becomes 2 and further loadStrings calls
					// match no case.
					dataStream.close();
								
					phase++;
				
					break;
		}
		
		} catch( Exception e ) {
		
		// Prints which phase failed, then logs the loader's current step, 48 or 49, in errorLog.
		System.out.println( "CHNK " + phase );		
		e.printStackTrace();	
		errorLog = errorLog + ":" + step;
		// dataStream is still null if no stream was ever opened; the close is wrapped so that case
		// throws nothing further.
		try { dataStream.close(); } catch( Exception ex ) { }
				
		}
	
	}  // end of loadStrings()
	
} // end of class
