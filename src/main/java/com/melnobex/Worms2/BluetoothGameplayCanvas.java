package com.melnobex.Worms2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas and loop thread. It holds the turn and match rules, input handling, and the
 * Bluetooth link, for which it is also the discovery listener. state values: 0 loading, 1 menu, 2
 * turn running, 4 waiting for the turn to start, 5 opening camera move. Most data is static and is
 * shared with the reading thread through GameData flags.
 */
public class BluetoothGameplayCanvas extends GameCanvas implements Runnable, DiscoveryListener {

   public boolean running = false;
   public static AssetLoader splashScreen = new AssetLoader();
   public static CampaignMenu screenManager = new CampaignMenu(132, 176);

   public static byte state = 0;
   static int sequenceFrame;
   static int effectX;
   static int effectY;
   static int effectWormId;
   static boolean inputLocked = false;
   private boolean loadComplete;
   int lastProgress;
   private int firstImageMs = 2500;
   private int secondImageMs = 5000;
   private int progressStartMs = 7500;

   static boolean turnStarted;

   boolean renderFailed;

   /**
    * scrollMin and scrollMax hold the same limits that paintFrame tests as literals (-32 and 410);
    * change both together.
    */
   final int scrollMin;
   final int scrollMax;
   static int scrollIndex = 7;
   int[] scrollSteps;
   static int scrollOffset = 0;

   final int wormCount;
   int[][] wormPositions;
   final int[] waveOffsets;
   final int hudTop;
   final int hudBarOffset;
   final int windBarY;
   final int hudMargin;
   final int windBarHeight;
   int powerMax;

   static int windStrength;

   public BluetoothGameplayCanvas() {
      super(false);
      scrollMin = -32;
      scrollMax = 410;
      // Index 7 is the zero step. paintFrame moves the index one slot per frame, giving pan speeds
      // of -7 to 7 pixels a frame.
      scrollSteps = new int[]{-7, -6, -5, -4, -3, -2, -1, 0, 1, 2, 3, 4, 5, 6, 7};
      wormCount = 6;
      wormPositions = new int[wormCount][2];
      aimDirs = new int[wormCount];
      waveOffsets = new int[]{1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 1, 0, -1, -2, -3, -2, -1, 0};
      hudTop = 152;
      hudBarOffset = 41;
      windBarY = 158;
      hudMargin = 2;
      windBarHeight = 8;
      powerMax = 100;
      nearLayerX = 0;
      farLayerX = 0;
      farWaveOffsets = new int[][]{
         {0, 0, 0},
         {-1, -1, -1},
         {-2, -2, -2},
         {0, 1, 1, 0, -1, -1},
         {0, 1, 2, 2, 1, 0, -1, -1}};
      nearWaveOffsets = new int[][]{
         {0, 0, 0},
         {0, 0, 0},
         {0, 0, 0},
         {2, 4, 5, 5, 4, 2, 0, -2, -3, -3, -2, 0},
         {2, 4, 5, 5, 5, 4, 2, 0, -2, -3, -3, -3, -2, 0}};
      scrollCarry = 0;
      pendingHits = 0;
      aimLimit = 70;
      shotDelay = 10;
      warmupMs = 1500;
      secondMs = 1000;
      ready = true;
   }

   public void startGame() {
      // running is set before the thread starts, so the loop's first check passes.
      running = true;
      new Thread(this).start();
   }

   public void run() {
      state = 0;
      initialise();
      screenManager.setGame(this);

      while (running) {
         if (!Worms2Midlet.paused) {
            paintFrame(getGraphics());
            flushGraphics();
         }
         // a phone's pace: about 25 frames a second
         try {
            Thread.sleep(40L);
         } catch (InterruptedException e) {
         }
      }
   }

   public void stop() {
      running = false;
   }

   // One frame of the game, drawn into the canvas' buffer; flushGraphics then shows the
   // buffer (GameCanvas.paint), as the phone does.
   public void paintFrame(Graphics g) {
      if (!pauseRendering) {
         switch (state) {
            case 0: {
               splashScreen.load();
               // Splash images are dropped before the menu so their memory can be reclaimed.
               if (loadComplete && splashScreen.finished) {
                  GameData.splashImageA = null;
                  GameData.splashImageB = null;
                  GameData.splashImageC = null;
                  System.gc();
                  state = 1;
               }
               drawLoading(g, splashScreen.progress);
               break;
            }
            case 1: {
               handleMenuInput();
               if (GameData.inGame) {
                  screenManager.pollBluetooth();
               }
               clearInputs();
               screenManager.paint(g);
               break;
            }
            case 4: {
               // In link play this state starts the turn at once when no turn is running.
               // Otherwise it waits for fire in startTurnIfRequested.
               if ((GameData.inGame) && (!GameData.turnRunning)) {
                  startTurn();
                  state = 2;
                  turnStarted = true;
                  inputLocked = true;
                  GameData.keyFire = false;
               } else {
                  updateGame();
                  startTurnIfRequested();
                  GameData.waveRenderer.redrawPending = true;
                  drawScene(g);
                  g.drawImage(GameData.cornerImage,
                     66, 176 - GameData.cornerImage.getHeight(),
                     Graphics.TOP | Graphics.HCENTER);
               }
               break;
            }
            // Link work happens in this order: clear transmitting, apply what the reading thread
            // flagged, then update and draw. Each flag is cleared after it is applied, so a packet
            // acts once.
            case 2: {
               transmitting = false;
               if (GameData.inGame) {
                  if (GameData.configDirty) {
                     activeWorm.fire(GameData.teamConfig[0], GameData.teamConfig[1], GameData.teamConfig[2]);
                     GameData.configDirty = false;
                  }
                  if (GameData.stepPending[0]) {
                     GameData.teamEntities[0].markOut();
                     GameData.stepPending[0] = false;
                  }
                  if (GameData.stepPending[1]) {
                     GameData.teamEntities[1].markOut();
                     GameData.stepPending[1] = false;
                  }
                  if (GameData.resetPending[0]) {
                     GameData.teamEntities[0].loadLinkState();
                     GameData.resetPending[0] = false;
                  }
                  if (GameData.resetPending[1]) {
                     GameData.teamEntities[1].loadLinkState();
                     GameData.resetPending[1] = false;
                  }
                  if (GameData.arcDirty) {
                     drawArcs();
                  }
               }
               updateTurn();
               updateGame();
               drawScene(g);
               // While an end of turn is pending, code 51 goes out every frame until the peer's
               // next packet clears endTurnRequested in receivePacket.
               if ((GameData.endTurnRequested) && (GameData.inGame)) {
                  sendMessage(51);
                  GameData.blink = false;
               }
               if ((GameData.inGame) && (GameData.turnRunning)) {
                  if (GameData.waitAnim) {
                     sendMessage(0);
                     GameData.waitTicks++;
                     if (GameData.waitTicks > 3) {
                        GameData.waitAnim = false;
                     }
                     if (GameData.waitTicks == 0) {
                        GameData.turnHold = true;
                     }
                  }
                  if (GameData.turnBanner) {
                     GameData.bannerTicks++;
                     if (GameData.bannerTicks > 3) {
                        GameData.turnBanner = false;
                        GameData.bannerTicks = 0;
                     }
                     sendMessage(2);
                     GameData.turnHold = false;
                  } else {
                     // Any send earlier in this frame set transmitting, so the state send waits
                     // for a quiet frame. blink alternates, so team state is saved and code 1 sent
                     // on every second such frame.
                     if ((!transmitting) && (!GameData.turnHold)) {

                        if (GameData.blink) {
                           GameData.teamEntities[0].saveLinkState();
                           GameData.teamEntities[1].saveLinkState();
                           sendMessage(1);
                        }
                        GameData.blink = !GameData.blink;
                     }
                  }
               }
               break;
            }
            case 5: {
               updateGame();
               drawScene(g);
               // State 5 runs a short camera move: 20 frames on the start view, then a pan to the
               // saved effect point. Once the camera settles it follows the worm, and state 4
               // waits for the turn to start.
               if (sequenceFrame == 20) {
                  GameData.camera.moveTo(effectX, effectY, 3, 3);
               } else if (sequenceFrame > 20) {
                  if (!GameData.camera.isSettling()) {
                     GameData.camera.followEntity(effectWormId);
                     state = 4;
                  }
               }
               sequenceFrame++;
               break;
            }
         }
      }


      if ((state == 4) || (state == 2)) {
         if (GameData.keyThree) {
            if (GameData.cameraX < 410) {
               // Holding 3 moves scrollIndex up one slot a frame, so the pan speeds up from 0 to 7
               // pixels a frame over 7 frames. At the end of the table the index stays there. The
               // limits 410 and -32 are the values of scrollMax and scrollMin.
               if (++scrollIndex >= scrollSteps.length) {
                  scrollIndex--;
               }
               scrollOffset += scrollSteps[scrollIndex];
            } else {
               scrollIndex = 7;
            }
         } else if (GameData.keyOne) {
            if (GameData.cameraX > -32) {
               if (--scrollIndex < 0) {
                  scrollIndex = 0;
               }
               scrollOffset += scrollSteps[scrollIndex];
            } else {
               scrollIndex = 7;
            }
         } else {
            // With no key held, the offset eases back to 0. Within 15 pixels the step is moved
            // toward -1 (or +1), so the pan creeps. Farther out, the index keeps moving past zero,
            // so the pan reverses and speeds up. Example: offset 10 with index 6 goes 9, 8, ...
            // down to 0, and then the index resets to 7.
            if (scrollOffset > 0) {
               if (scrollOffset < 15) {
                  if (scrollIndex < 6) {
                     scrollIndex++;
                  }
               } else if (--scrollIndex < 0) {
                  scrollIndex = 0;
               }
            } else if (scrollOffset < 0) {
               if (scrollOffset > -15) {
                  if (scrollIndex > 8) {
                     scrollIndex--;
                  }
               } else if (++scrollIndex >= scrollSteps.length) {
                  scrollIndex--;
               }
            } else {
               scrollIndex = 7;
               scrollOffset = 0;
            }
            scrollOffset += scrollSteps[scrollIndex];
         }
      }

      if ((GameData.inGame) && (state != 1)) {
         if (GameData.endTurnRequested) {
            g.drawImage(GameData.pauseIcon, 130, 2, Graphics.RIGHT | Graphics.TOP);
         }
      }

      // Music is updated every frame, even while rendering is paused.
      screenManager.updateMusic();
   }

   private void initialise() {
   }

   private void updateGame() {
      try {
         // Opens menu 9 and remembers the state to return to. inputLocked keeps this from
         // repeating until the key is released.
         if (((GameData.keyRightSoft) || (GameData.keyMinus12)) && (!inputLocked)) {
            screenManager.nextSubState = state;
            state = 1;
            screenManager.menuState = 9;
            inputLocked = true;
            return;
         }
         if (!GameData.waitSprite.done) {
            GameData.waitSprite.start();
         }

         GameData.entities.updateAll();
         GameData.effects.update();
         // A set result ends the match: show menu 101 and drop the link flags.
         if (GameData.matchResult > -1) {
            state = 1;
            screenManager.menuState = 101;
            inputLocked = true;

            if (GameData.inGame) {
               linkUp = false;
               GameData.peerConnected = false;
            }

            try {
               System.gc();
               Thread.yield();
               Thread.sleep(500L);
            } catch (Exception e) {
               ;
            }
         }

         // Advances the clock once per second. With the per-turn limit of 30 the clock stops while
         // the HUD is hidden; any other limit runs regardless.
         if (((turnTimeLimit != 30) && (System.currentTimeMillis() - lastTickMs > 1000L))
            || ((System.currentTimeMillis() - lastTickMs > 1000L) && (!GameData.hudHidden))) {
            lastTickMs = System.currentTimeMillis();
            if (!GameData.timerPaused) {
               turnElapsed++;
               // drawWater puts the surface at levelHeight, so each decrement lifts the water one
               // pixel per second.
               if (screenManager.levelType == 4) {
                  GameData.levelHeight--;
               }
               if (turnElapsed > turnTimeLimit) {
                  checkRoundOver();
               }
            }
         }

         updateClouds();
         tick();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void startTurnIfRequested() {
      if ((inputLocked) || (!GameData.keyFire)) {
         return;
      }
      startTurn();
      state = 2;
      turnStarted = true;
      inputLocked = true;
      GameData.keyFire = false;
   }

   /**
    * One action per key press. In the menu keyReleased returns early, so the lock is lifted by
    * clearInputs at the end of each frame, which also drops every key flag.
    */
   public void handleMenuInput() {
      if (inputLocked) {
         return;
      }
      if (GameData.actUp) {
         inputLocked = true;
         screenManager.moveUp();
      } else if (GameData.actDown) {
         inputLocked = true;
         screenManager.moveDown();
      } else if (GameData.actRight) {
         if (screenManager.menuState == 8) {
            stop();
            Worms2Midlet.instance.quit();
         }
         screenManager.moveRight();


         inputLocked = true;
         return;
      } else if (GameData.keyMinus12) {
         if (screenManager.menuState == 0) {
            screenManager.menuState = 8;
         } else {
            screenManager.back();
            inputLocked = true;
         }
      } else if (GameData.actLeft) {
         screenManager.moveLeft();
         inputLocked = true;
      } else if (GameData.keyLeftSoft) {
         screenManager.back();
         inputLocked = true;
      } else if (GameData.keyRightSoft) {
         if (screenManager.menuState == 8) {
            stop();
            Worms2Midlet.instance.quit();
         }
         screenManager.confirm();
         inputLocked = true;
      } else if (GameData.keyFire) {
         if (screenManager.menuState == 8) {
            stop();
            Worms2Midlet.instance.quit();
         }
         screenManager.confirm();
         inputLocked = true;
      }
   }

   public static int textColorIndex;


   /**
    * Splash timing runs from loadStartMs. Under 2500 ms, image C shows on white; up to 5000 ms,
    * image B on black; up to 7500 ms, image A on white; after that, the progress bar. At exactly
    * 2500 or 5000 ms no branch matches, and the buffer keeps the previous frame. loadComplete
    * turns true only after 7500 ms, and paintFrame leaves state 0 only then, once the loader is
    * also finished.
    */
   public synchronized void drawLoading(Graphics g, int progress) {
      try {
         if (GameData.loadStartMs == 0L) {
            GameData.loadStartMs = System.currentTimeMillis();
         }
         if (System.currentTimeMillis() - GameData.loadStartMs > progressStartMs) {
            loadComplete = true;
            // The bar is redrawn only when progress changes. The fill starts at x 16 and is
            // progress pixels wide. The frame is 104 wide at x 14, so a progress of 100 fills to x
            // 116, 2 pixels inside the frame.
            if (lastProgress != progress) {
               if ((CampaignMenu.backgroundImage != null) && (CampaignMenu.tileImage != null)) {
                  g.drawImage(CampaignMenu.backgroundImage,
                     0, 0, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(CampaignMenu.tileImage,
                     CampaignMenu.titleOffsetsA[0][0], CampaignMenu.titleOffsetsA[0][1],
                     Graphics.TOP | Graphics.LEFT);
                  g.drawImage(CampaignMenu.tileImage,
                     CampaignMenu.titleOffsetsB[0][0], CampaignMenu.titleOffsetsB[0][1],
                     Graphics.TOP | Graphics.LEFT);
               }
               g.setColor(75, 75, 255);
               g.fillRoundRect(16, 156, progress, 10, 8, 8);
               g.setColor(255, 75, 75);
               g.drawRoundRect(14, 154, 104, 14, 8, 8);


               lastProgress = progress;
            }
         } else if ((System.currentTimeMillis() - GameData.loadStartMs > secondImageMs)
            && (System.currentTimeMillis() - GameData.loadStartMs < progressStartMs)) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 132, 176);
            if (GameData.splashImageA != null) {
               g.drawImage(GameData.splashImageA, 66, 88 - (GameData.splashImageA.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
         } else if ((System.currentTimeMillis() - GameData.loadStartMs > firstImageMs)
            && (System.currentTimeMillis() - GameData.loadStartMs < secondImageMs)) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            if (GameData.splashImageB != null) {
               g.drawImage(GameData.splashImageB, 66, 88 - (GameData.splashImageB.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
         } else if (System.currentTimeMillis() - GameData.loadStartMs < firstImageMs) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, 132, 176);
            if (GameData.splashImageC != null) {
               g.drawImage(GameData.splashImageC, 66, 88 - (GameData.splashImageC.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
         }
      } catch (Exception e) {
         System.out.println("Exception during renderLoadProgress()");
      }
   }

   /**
    * Before each layer the clip is set again to exclude the HUD strip (hudHeight at the bottom),
    * so whatever clip a layer leaves cannot let the next one draw over the HUD.
    */
   public void drawScene(Graphics g) {
      try {
         g.setColor(GameData.skyColor);
         g.fillRect(0, 0, 132, 176);

         GameData.camera.update();
         GameData.cameraX += scrollOffset;

         GameData.waveRenderer.drawBackdrop(g, GameData.cameraX, GameData.cameraY, false);
         g.setClip(0, 0, 132, 176);
         drawSky(g);
         g.setClip(0, 0, 132, 176 - GameData.hudHeight);
         GameData.entities.drawAll(g, GameData.cameraX, GameData.cameraY);

         // One-shot: the backdrop is drawn in this frame only, then the flag is cleared.
         if (GameData.needBackdrop) {
            g.drawImage(GameData.backdropImage, GameData.backdropX, GameData.backdropY, Graphics.TOP | Graphics.HCENTER);
            GameData.needBackdrop = false;
         }

         g.setClip(0, 0, 132, 176 - GameData.hudHeight);
         GameData.effects.draw(g, GameData.cameraX, GameData.cameraY);
         g.setClip(0, 0, 132, 176 - GameData.hudHeight);

         drawClouds(g);
         g.setClip(0, 0, 132, 176 - GameData.hudHeight);
         drawOverlay(g);

         drawWater(g);
         GameData.waveRenderer.drawBackdrop(g, GameData.cameraX, GameData.cameraY, true);
         // The HUD appears only after turnStarted; in link play, also only while this phone's turn
         // runs.
         if (((!GameData.inGame) || ((GameData.inGame) && (GameData.turnRunning))) && (turnStarted)) {
            drawHud(g);
         }
         if (arcFailureCount > 0) {
            g.setColor(0, 0, 0);
            g.drawString("arc failure count: " + arcFailureCount, 2, 2, Graphics.TOP | Graphics.LEFT);
         }
         renderFailed = false;
      } catch (Exception e) {
         renderFailed = true;
         e.printStackTrace();
      }
   }

   private void tick() {
   }

   private void drawOverlay(Graphics g) {
   }

   private void drawHud(Graphics g) {
      g.setClip(0, 0, 132, 176);
      if (screenManager.levelType == 13) {
         GameData.lifeCounter.setPosition(126 - (GameData.lifeCounter.getWidth() >> 1), 12);
         GameData.lifeCounter.paint(g);
         g.setColor(0);
         g.drawString("" + GameData.lives, 117, 6, 0);
         g.setColor(255, 255, 0);
         g.drawString("" + GameData.lives, 116, 7, 0);
      }
      if (((turnTimeLimit == 30) && (!GameData.hudHidden)) || (turnTimeLimit != 30)) {
         g.drawImage(GameData.panelImage, 3, 152, 0);
         g.setColor(10, 10, 50);
         // With less than 1 second left, the timer shows 0 rather than a negative number.
         if (turnTimeLimit - turnElapsed < 1) {
            drawNumber(g, 0, 3, 9, 157);
         } else {
            drawNumber(g, turnTimeLimit - turnElapsed, 3, 9, 157);
         }
      }
      if (!GameData.hudHidden) {
         g.drawImage(GameData.barImage, 35, 152, Graphics.TOP | Graphics.LEFT);
         g.setColor(200, 25, 25);
         // The bar grows from x 66, to the right for positive wind and to the left for negative.
         if (windStrength > 0) {
            g.fillRect(66, windBarY, windStrength, windBarHeight);
         } else {
            windBarWidth = Math.abs(windStrength);
            g.fillRect(66 - windBarWidth, windBarY, windBarWidth, windBarHeight);
         }
         GameData.teamBadge.setFrame(currentTeam);
         GameData.teamBadge.setPosition(114, 162);
         GameData.teamBadge.paint(g);
         if (GameData.counterValue > -1) {
            if (GameData.counterValue < 10) {
               drawNumber(g, GameData.counterValue, 1, 120, 154);
            } else {
               drawNumber(g, GameData.counterValue, 2, 114, 154);
            }
         }
         // textColorIndex is reset to 0 by advanceTurn and bumped before use, so the team name
         // shows for 72 frames, using entries 1 to 72 of flashColors. That is about 3 seconds at
         // 25 frames a second. The black copy one pixel up and to the left is its shadow.
         if (++textColorIndex < flashColors.length) {
            g.setColor(0);
            g.drawString(GameData.teamNames[currentTeam], 132 - 5, 176 - 39, Graphics.TOP | Graphics.RIGHT);
            g.setColor(flashColors[textColorIndex]);
            g.drawString(GameData.teamNames[currentTeam], 132 - 4, 176 - 38, Graphics.TOP | Graphics.RIGHT);
         }
         // Blinks the corner image at 0, 2 and 4 seconds into the turn.
         if ((turnElapsed < 5) && (turnElapsed % 2 == 0)) {
            g.drawImage(GameData.cornerImage, 132 - GameData.cornerImage.getWidth(), 176 - GameData.cornerImage.getHeight(), Graphics.TOP | Graphics.LEFT);
         }
      }

      // flashIndex walks all 73 flashColors, one per frame, then turns the flash off. startTurn
      // and releasing 0 restart it.
      if (flashIndex >= flashColors.length) {
         GameData.flashOn = false;
      } else {
         GameData.flashColor = flashColors[flashIndex++];
         GameData.flashOn = true;
      }
      if (showBounce) {
         bounceX = activeWorm.getX() - GameData.cameraX;
         bounceY = activeWorm.getY() - GameData.cameraY;
         // The arrow sits 55 pixels above the worm and bobs through bounceOffsets: eight rises of
         // 1 to 7 pixels over 64 frames. Then it hides.
         g.drawImage(GameData.arrowImage, bounceX, bounceY - 55 - bounceOffsets[bounceIndex],
            Graphics.TOP | Graphics.HCENTER);
         if (++bounceIndex >= bounceOffsets.length) {
            showBounce = false;
            bounceIndex = 0;
         }
      }
   }

   static boolean showBounce;
   static int bounceX;
   static int bounceY;
   static final int[] bounceOffsets = {1, 2, 3, 5, 7, 5, 3, 2, 1, 2, 3, 5, 7, 5, 3, 2, 1, 2, 3, 5, 7, 5, 3, 2,
      1, 2, 3, 5, 7, 5, 3, 2, 1, 2, 3, 5, 7, 5, 3, 2, 1, 2, 3, 5, 7, 5, 3, 2, 1, 2, 3, 5, 7, 5, 3, 2,
      1, 2, 3, 5, 7, 5, 3, 2};
   static int bounceIndex;

   int scrollCarry;

   /**
    * Key codes 42, 48, 49, 51, 55, 57 and 35 are the MIDP constants for *, 0, 1, 3, 7, 9 and #.
    * Game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE. keyMask bits are: left 1,
    * right 2, up 4, down 8, fire 16, keys 1, 3, 7, 9 and 0 as 32 to 512, and the soft keys 1024
    * and 2048. Key -12 has a flag but no bit.
    */
   protected void keyPressed(int keyCode) {
      if (Worms2Midlet.paused) {
         return;
      }
      this.keyCode = keyCode;
      this.gameAction = getGameAction(keyCode);
      lastInputState = GameData.keyMask;

      // In link play, while no turn runs on this phone, only the soft keys and the scroll keys 1
      // and 3 are taken, so the worm cannot be driven during the peer's turn.
      if ((GameData.inGame) && (!GameData.turnRunning) && (state != 1)) {
         switch (this.keyCode) {
            case -4:
               GameData.keyRightSoft = true;
               GameData.keyMask |= 2048;
               break;
            case -1:
               GameData.keyLeftSoft = true;
               GameData.keyMask |= 1024;
               break;
            case 49:
               GameData.keyOne = true;
               GameData.keyMask |= 32;
               break;
            case 51:
               GameData.keyThree = true;
               GameData.keyMask |= 64;
         }
      } else {
         switch (this.keyCode) {
            case -12:
               GameData.keyMinus12 = true;
               break;
            case -4:
               GameData.keyRightSoft = true;
               GameData.keyMask |= 2048;
               break;
            case -1:
               GameData.keyLeftSoft = true;
               GameData.keyMask |= 1024;
               break;
            case 42:
               GameData.keyFire = true;
               GameData.keyMask |= 16;
               break;
            case 48:
               GameData.keyZero = true;
               GameData.keyMask |= 512;
               break;
            case 49:
               GameData.keyOne = true;
               GameData.keyMask |= 32;
               break;
            case 51:
               GameData.keyThree = true;
               GameData.keyMask |= 64;
               break;
            case 55:
               GameData.keySeven = true;
               GameData.keyMask |= 128;
               break;
            case 57:
               GameData.keyNine = true;
               GameData.keyMask |= 256;
         }

         switch (this.gameAction) {
            case 1:
               GameData.actUp = true;
               GameData.keyMask |= 4;
               break;
            case 2:
               GameData.actLeft = true;
               GameData.keyMask |= 1;
               break;
            case 5:
               GameData.actRight = true;
               GameData.keyMask |= 2;
               break;
            case 6:
               GameData.actDown = true;
               GameData.keyMask |= 8;
               break;
            case 8:
               GameData.keyFire = true;
               GameData.keyMask |= 16;
         }
      }
   }

   /**
    * Releases clear flags whatever state set them, so a key pressed under one guard in keyPressed
    * is still released. Releases are ignored in the menu, where clearInputs does this every frame.
    * Any release unlocks input.
    */
   protected void keyReleased(int keyCode) {
      if (Worms2Midlet.paused) {
         return;
      }
      if (state == 1) {
         return;
      }

      this.keyCode = keyCode;
      this.gameAction = getGameAction(keyCode);
      inputLocked = false;
      lastInputState = GameData.keyMask;

      switch (this.keyCode) {
         case -12:
            GameData.keyMinus12 = false;
            break;
         case -4:
            GameData.keyRightSoft = false;
            GameData.keyMask &= ~2048;
            break;
         case -1:
            GameData.keyLeftSoft = false;
            GameData.keyMask &= ~1024;
            break;
         // # clears fire on release, although pressing it sets nothing.
         case 35:
         case 42:
            GameData.keyFire = false;
            GameData.keyMask &= ~16;
            break;
         // Releasing 0 replays the turn-start cues: the colour flash and the bouncing arrow over
         // the active worm.
         case 48:
            flashIndex = 0;
            GameData.flashOn = true;
            bounceIndex = 0;
            showBounce = true;
            GameData.keyZero = false;
            GameData.keyMask &= ~512;
            break;
         case 49:
            GameData.keyOne = false;
            GameData.keyMask &= ~32;
            break;
         case 51:
            GameData.keyThree = false;
            GameData.keyMask &= ~64;
            break;
         case 55:
            GameData.keySeven = false;
            GameData.keyMask &= ~128;
            break;
         case 57:
            GameData.keyNine = false;
            GameData.keyMask &= ~256;
      }

      switch (this.gameAction) {
         case 1:
            GameData.actUp = false;
            GameData.keyMask &= ~4;
            break;
         case 2:
            GameData.actLeft = false;
            GameData.keyMask &= ~1;
            break;
         case 5:
            GameData.actRight = false;
            GameData.keyMask &= ~2;
            break;
         case 6:
            GameData.actDown = false;
            GameData.keyMask &= ~8;
            break;
         case 8:
            GameData.keyFire = false;
            GameData.keyMask &= ~16;
      }
   }

   public void clearInputs() {
      GameData.keyLeftSoft = false;
      GameData.keyRightSoft = false;
      GameData.keyMinus12 = false;
      GameData.actUp = false;
      GameData.actDown = false;
      GameData.actLeft = false;
      GameData.actRight = false;
      GameData.keyFire = false;
      GameData.keyZero = false;
      GameData.keyOne = false;
      GameData.keyThree = false;
      GameData.keySeven = false;
      GameData.keyNine = false;
      GameData.keyMask = 0;
      inputLocked = false;
   }

   int windBarWidth;

   public static int digitScale;
   public static int digitValue;
   public static int displayValue;
   public static int digitClipWidth;
   public static int digitHeight = 9;

   /**
    * Draws value in exactly digits places, zero-padded: 47 with 3 digits draws 0, 4, 7. A digits
    * value outside 1 to 5 uses the six-place scale. Negative x or y is moved to 0. Near the right
    * edge the clip shrinks to what is left, and drawing stops at x 131. The clip is reset to the
    * whole screen on exit, so callers need not restore it.
    */
   public static void drawNumber(Graphics g, int value, int digits, int x, int y) {
      try {
         displayValue = value;
         switch (digits) {
            case 1: {
               digitScale = 1;
               break;
            }
            case 2: {
               digitScale = 10;
               break;
            }
            case 3: {
               digitScale = 100;
               break;
            }
            case 4: {
               digitScale = 1000;
               break;
            }
            case 5: {
               digitScale = 10000;
               break;
            }
            default: {
               digitScale = 100000;
            }
         }
         int i = 0;
         while (i < digits) {
            digitValue = displayValue / digitScale;

            if (x < 0) {
               x = 0;
            }
            if (y < 0) {
               y = 0;
            }
            if (x > 132 - digitClipWidth) {
               digitClipWidth = 132 - x;
            } else {
               if (x >= 131) {
                  break;
               }
               digitClipWidth = 6;
            }
            // The digit strip holds 0-9 side by side, 6 pixels each; the clip selects one digit.
            g.setClip(x, y, digitClipWidth, digitHeight);
            g.drawImage(GameData.digitImage, x - digitValue * 6, y, Graphics.LEFT | Graphics.TOP);
            displayValue -= digitValue * digitScale;
            digitScale /= 10;
            x += 6;
            ++i;
         }
         g.setClip(0, 0, 132, 176);
      } catch (Exception e) {
         ;
      }
   }

   int nearLayerX;
   int farLayerX;

   public static int mapWidth = 510;
   public static int turnTimeLimit = 0;
   public static int teamCount = 0;
   public static int wormsPerTeam = 0;
   public static int[][] wormIds = null;
   public static int[] teamSides = null;
   public static int[] teamCursors = null;

   public static int currentTeam = 0;
   public static int currentWorm = 0;
   public static long idleTimeoutMs = 30000L;
   public static long lastTickMs = 0L;
   public static int turnElapsed = 0;
   public static boolean vsComputer = false;
   public static int focusX = 0;
   public static int focusY = 0;
   public static boolean turnEnded = false;
   static int nextEntityId;
   static int spawnX;
   static int spawnBaseX;
   static int spawnSide;
   static Entity activeWorm;
   static int aliveTeams;
   static int lastAliveTeam;
   static boolean teamAlive;
   static int teamIndex;
   static int wormIndex;
   static boolean endTurnSent;
   static Entity checkedWorm;

   static int arcFailureCount;

   /**
    * Builds the worms for a match and picks the first turn. Spawn x: teams 0 and 3 start from the
    * left (60 with two teams, 30 otherwise), teams 2 and 5 from 225, and the rest from 360 or 390.
    * Each worm is 30 pixels right of the previous one, so a two-team match puts team 0 at 60, 90
    * and 120. The order of the switch labels has no effect; teams 2 and 5 reach their own case.
    */
   public static void startMatch(int teams, int perTeam, boolean vsComputerTeams) {
      try {
         int slot = 0;
         scrollIndex = 7;
         scrollOffset = 0;
         turnElapsed = 0;
         // 30 is the per-turn limit. 120 and 210 - 30 * selRow (150 for row 2) are whole-match
         // limits that checkRoundOver enforces.
         if (screenManager.levelType == 2) {
            turnTimeLimit = 120;
         } else if (screenManager.levelType == 11) {
            turnTimeLimit = 210 - 30 * screenManager.selRow;
         } else {
            turnTimeLimit = 30;
         }
         if (screenManager.levelType == 13) {
            // Row 1 gives 12 lives.
            GameData.lives = 8 + 4 * screenManager.selRow;
         }
         vsComputer = vsComputerTeams;
         initClouds();

         teamCount = teams;
         wormsPerTeam = perTeam;
         nextEntityId = 828758;
         wormIds = new int[teamCount][wormsPerTeam];
         teamSides = new int[teamCount];
         teamCursors = new int[teamCount];

         for (teamIndex = 0; teamIndex < teamCount; teamIndex++) {
            teamCursors[teamIndex] = 0;
            switch (teamIndex) {
               case 3:
               case 0: {
                  spawnSide = 0;
                  teamSides[teamIndex] = spawnSide;
                  if (teamCount == 2) {
                     spawnBaseX = 60;
                  } else {
                     spawnBaseX = 30;
                  }
                  break;
               }
               default: {
                  spawnSide = 1;
                  teamSides[teamIndex] = spawnSide;
                  if (teamCount == 2) {
                     spawnBaseX = mapWidth - 150;
                  } else {
                     spawnBaseX = mapWidth - 120;
                  }
                  break;
               }
               case 5:
               case 2: {
                  spawnSide = 1;
                  teamSides[teamIndex] = spawnSide;
                  spawnBaseX = (mapWidth >> 1) - 30;
               }
            }
            for (wormIndex = 0; wormIndex < wormsPerTeam; ++wormIndex) {
               // Entity IDs are consecutive from nextEntityId, team by team. wormIds keeps them
               // for lookup through findSlotById.
               wormIds[teamIndex][wormIndex] = nextEntityId;
               spawnX = spawnBaseX + 30 * wormIndex;
               if (screenManager.levelType == 3) {
                  spawnX = GameData.fixedSpawnX;
               }
               GameData.entities.spawnByCode(teamIndex + 10, spawnX, 0, nextEntityId, spawnSide, 0);
               activeWorm = GameData.entities.findSlotById(nextEntityId++);
               activeWorm.deactivate();
               activeWorm.setHitPower(teamIndex + 10);
               activeWorm.setHitPower(GameData.wormSeeds[teamIndex][wormIndex]);
               // Link slots are numbered across all teams in spawn order. paintFrame and
               // sendMessage use teamEntities 0 and 1.
               if (GameData.inGame) {
                  GameData.teamEntities[slot] = activeWorm;
                  activeWorm.setLinkSlot(slot++);
               }
               if ((vsComputer) && (teamIndex > 0)) {
                  activeWorm.setActive(true);
               } else {
                  activeWorm.setActive(false);
               }
               if (GameData.inGame) {
                  activeWorm.setAmmo(new int[]{-1, 2, 3, 0, 0, 0, 0, 1, 0, 1}, true);
               } else {
                  if ((screenManager.levelType == 12) && (teamIndex == 0) && (wormIndex == 0)) {
                     activeWorm.setAmmo(new int[]{12 - (screenManager.selRow * 2), 1, 0, 0, 0, 0, 0, 0, 0, 0}, true);
                  } else if ((screenManager.levelType == 3) && (teamIndex == 0) && (wormIndex == 0)) {
                     activeWorm.setAmmo(new int[]{3, 0, 0, 0, 0, 0, 0, 0, 0, 0}, true);
                  } else if ((screenManager.levelType == 5) || (screenManager.levelType == 14)) {
                     if ((teamIndex == 0) && (wormIndex == 0)) {
                        activeWorm.setAmmo(new int[]{0, 0, 0, 0, 0, 0, 10, 0, 0, 0}, true);
                        activeWorm.setWeaponSlot((byte) 6);
                     } else {
                        activeWorm.setAmmo(new int[]{-1, 2, 3, 1, 1, 3, 2, 1, 1, 1}, true);
                     }
                  } else {
                     activeWorm.setAmmo(new int[]{-1, 2, 3, 1, 1, 3, 2, 1, 1, 1}, true);
                  }
               }
            }
         }
         focusX = 400;
         focusY = 100;
         currentTeam = 0;
         currentWorm = 0;
         activeWorm = GameData.entities.findSlotById(wormIds[currentTeam][currentWorm]);
         GameData.camera.followEntity(wormIds[currentTeam][currentWorm]);
         GameData.hudHidden = false;
         GameData.finishing = false;
         GameData.checkRound = false;
         turnStarted = false;
         endTurnSent = false;
         turnEnded = false;
         GameData.timerPaused = false;

         waveLevel = 0;
         farWaveIndex = 0;
         nearWaveIndex = 0;
         // Keeps the key that started the match from acting until it is released.
         inputLocked = true;
         if ((screenManager.levelType == 3) && (screenManager.versusMode)) {
            GameData.waveRenderer.showMessage(" * " + GameData.messageHead + " " + screenManager.currentPlayer + "*" + GameData.messageTail + "* ", 555);
         } else {
            GameData.waveRenderer.showMessage(" * " + GameData.messageHead + " " + (currentTeam + 1) + "*" + GameData.messageTail + "* ", 555);
         }

         if (screenManager.levelType == 3) {
            GameData.camera.followEntity(64206);
            effectX = activeWorm.getX();
            effectY = activeWorm.getY();
            effectWormId = wormIds[currentTeam][currentWorm];
            sequenceFrame = 0;
            state = 5;
         } else {
            state = 4;
         }

      } catch (Exception e) {
         System.out.println("Initialise Gameplay Failure!");
      }
   }

   /**
    * In link play, a start request from the peer is served first, and the rest of this call's turn
    * checks are skipped. A request that arrives while a turn runs is dropped.
    */
   public static void updateTurn() {
      if ((GameData.inGame) && (GameData.startRequested)) {
         if (!GameData.turnRunning) {
            advanceTurn();
         } else {
            GameData.startRequested = false;
         }
         return;
      }
      if ((GameData.checkRound) && (!GameData.roundOver) && (!GameData.skipUpdate)) {
         advanceTurn();
      }
      if (!GameData.hudHidden) {
         // The per-turn timer ends the turn only while the HUD shows. Once the HUD is hidden, the
         // camera is sent to 59908 once, guarded by endTurnSent.
         if ((turnTimeLimit == 30) && (turnElapsed > turnTimeLimit)) {
            advanceTurn();
         }
      } else if ((!endTurnSent) && (!GameData.blocked) && (!turnEnded)) {
         GameData.camera.followEntity(59908);
         endTurnSent = true;
         showBounce = false;
      }
      // skipUpdate suppresses the checkRound advance for one call only.
      GameData.skipUpdate = false;
   }

   /**
    * Ends the current worm's turn and picks the next team and worm. In link play it acts only in
    * two cases: a running turn is ended (code 51 goes to the peer), or a requested start begins
    * one. Both cases count in turnCounter. The loop counters teamIndex and wormIndex are shared
    * statics that checkRoundOver also sets, so checkRoundOver must not be called inside a loop
    * over them.
    */
   public static void advanceTurn() {
      if ((GameData.inGame) && (checkRoundOver())) {
         return;
      }
      if (GameData.inGame) {
         if (GameData.turnRunning) {
            GameData.turnHold = false;
            GameData.turnRunning = false;
            GameData.endTurnRequested = true;
            GameData.turnBanner = false;
            GameData.bannerTicks = 0;
            turnCounter++;
            sendMessage(51);
         } else if (GameData.startRequested) {
            GameData.turnHold = false;
            GameData.startRequested = false;
            GameData.turnRunning = true;
            turnCounter++;
         } else {
            return;
         }
      }
      activeWorm.deactivate();
      activeWorm.doAction(1);
      activeWorm.setFacing(teamSides[currentTeam]);
      focusX = activeWorm.getX();
      focusY = activeWorm.getY();
      if (screenManager.levelType == 13) {
         GameData.lives--;
      }
      turnEnded = false;
      GameData.turnFlag = false;

      boolean resolved = false;
      // Walks to the next team that has an active, living worm. Wrapping past the last team moves
      // every team's cursor on by one, modulo its worm count, so each team starts from a different
      // worm each round. Each pass rechecks the round first and returns if it is over.
      for (boolean acted = false; (!acted); ) {
         if (checkRoundOver()) {
            return;
         }
         ++currentTeam;
         if (currentTeam >= wormIds.length) {
            for (teamIndex = 0; teamIndex < teamCount; teamIndex++) {
               if (++teamCursors[teamIndex] >= wormIds[teamIndex].length) {
                  teamCursors[teamIndex] = 0;
               }
            }
            currentTeam = 0;
         }
         for (wormIndex = 0; wormIndex < wormsPerTeam; wormIndex++) {
            activeWorm = GameData.entities.findSlotById(wormIds[currentTeam][wormIndex]);
            if ((activeWorm.isActive()) && (!activeWorm.isDead())) {
               acted = true;
            }
         }
      }
      currentWorm = teamCursors[currentTeam];

      // Starting at this team's cursor, takes the first active living worm, wrapping to 0, and
      // stores it back as the cursor.
      while (!resolved) {
         if (checkRoundOver()) {
            return;
         }
         activeWorm = GameData.entities.findSlotById(wormIds[currentTeam][currentWorm]);
         if ((activeWorm.isActive()) && (!activeWorm.isDead())) {
            resolved = true;
         } else if (++currentWorm >= wormIds[currentTeam].length) {
            currentWorm = 0;
         }
      }
      teamCursors[currentTeam] = currentWorm;


      // Computer teams start at once. A human team gets the player banner and waits in state 4 for
      // fire.
      if ((vsComputer) && (currentTeam > 0)) {
         startTurn();
         state = 2;
         turnStarted = true;
         inputLocked = false;
      } else {
         if ((screenManager.levelType == 3) && (screenManager.versusMode)) {
            GameData.waveRenderer.showMessage(" * " + GameData.messageHead + " " + screenManager.currentPlayer + "*" + GameData.messageTail + "* ", 555);
         } else {
            GameData.waveRenderer.showMessage(" * " + GameData.messageHead + " " + (currentTeam + 1) + "*" + GameData.messageTail + "* ", 555);
         }
         turnStarted = false;
         state = 4;
      }
      textColorIndex = 0;
      GameData.timerPaused = false;
   }

   /**
    * Also called from state 4 when fire is pressed. The turn clock restarts only for the 30-second
    * limit.
    */
   public static void startTurn() {
      GameData.camera.followEntity(wormIds[currentTeam][currentWorm]);
      activeWorm.activate();
      if (turnTimeLimit == 30) {
         lastTickMs = System.currentTimeMillis();
         turnElapsed = 0;
      }
      GameData.hudHidden = false;
      GameData.finishing = false;
      GameData.checkRound = false;
      endTurnSent = false;
      // With r = GameData.random(24), windValue is (r - 12) << 13 and windStrength is r - 12; r =
      // 20 gives 8. In link play both are then forced to 0.
      GameData.windValue = (GameData.random(24) << 13) - 98304;
      windStrength = GameData.windValue >> 13;

      if (GameData.inGame) {
         GameData.windValue = 0;
         windStrength = 0;
      }
      // waveLevel picks a row of the wave offset tables, which have 5 rows, hence the clamp to 0
      // to 4. A strength of 8 gives level 4.
      waveLevel = Math.abs(windStrength) >> 1;
      if (waveLevel < 0) {
         waveLevel = 0;
      } else if (waveLevel > 4) {
         waveLevel = 4;
      }
      farWaveIndex = 0;
      nearWaveIndex = 0;

      // From here on, windStrength is the wind bar width in pixels: 8 becomes 16, and windSpeed =
      // 1 + 16 / 16 = 2 pixels a frame for the clouds. Zero wind counts as leftward.
      windStrength <<= 1;
      windSpeed = 1 + (Math.abs(windStrength) >> 4);
      if (windStrength > 0) {
         windRight = true;
      } else {
         windRight = false;
      }

      flashIndex = 0;
      GameData.flashOn = true;
      bounceIndex = 0;
      showBounce = true;
   }

   /**
    * Sets matchResult and returns true when the match is over. matchResult is the winning team
    * number counted from 1, 0 when no team wins, and -1 while playing; updateGame polls it. In
    * link play this returns false whenever no turn runs. The checks go in order: lives, match
    * clock, levelType 12 failure, then the count of teams with an active living worm.
    */
   public static boolean checkRoundOver() {
      if ((GameData.inGame) && (!GameData.turnRunning)) {
         return false;
      }
      aliveTeams = 0;
      lastAliveTeam = -1;
      if ((screenManager.levelType == 13)
         && (GameData.lives == 0)) {
         GameData.matchResult = 1;
         return true;
      }
      // A turnTimeLimit other than 30 is a whole-match clock; startTurn never resets turnElapsed
      // for it.
      if ((turnTimeLimit != 30)
         && (turnElapsed > turnTimeLimit)) {
         GameData.matchResult = 0;
         return true;
      }
      if ((screenManager.levelType == 12)
         && (GameData.roundFailed)) {
         GameData.matchResult = 0;
         return true;
      }

      for (teamIndex = 0; teamIndex < teamCount; teamIndex++) {
         teamAlive = false;
         for (wormIndex = 0; wormIndex < wormsPerTeam; wormIndex++) {
            checkedWorm = GameData.entities.findSlotById(wormIds[teamIndex][wormIndex]);
            if ((checkedWorm.isActive()) && (!checkedWorm.isDead())) {
               teamAlive = true;
            }
         }
         if (teamAlive) {
            aliveTeams++;
            lastAliveTeam = teamIndex;
         }
      }
      if (aliveTeams == 0) {
         GameData.matchResult = 0;
         return true;
      }
      // For levelType 3 the team count does not decide the match. Only roundFailed or roundWon
      // ends it, both with result 1.
      if (screenManager.levelType == 3) {
         if ((GameData.roundFailed) || (GameData.roundWon)) {
            GameData.matchResult = 1;
            return true;
         }
         return false;
      } else if (aliveTeams == 1) {

         GameData.matchResult = lastAliveTeam + 1;
         if (GameData.inGame) {
            // Sent three times in a row. The receiver only stores the result, so repeats do no
            // harm.
            sendMessage(52);
            sendMessage(52);
            sendMessage(52);
         }
         return true;
      } else if ((screenManager.levelType != 14)
         && (screenManager.levelType != 5)) {
         return false;
      } else {
         if (GameData.roundFailed) {
            GameData.matchResult = 0;
            return true;
         }
         return false;
      }
   }

   /**
    * Nothing is drawn while the surface at levelHeight - cameraY is at or below the screen's
    * bottom (176). The far layer scrolls 1 pixel a frame and the near one 2. Both wrap at 132, and
    * four 66-pixel tiles span 264 pixels, so any shift up to 132 still covers the screen width.
    */
   public void drawWater(Graphics g) {
      if (GameData.cameraY <= GameData.levelHeight - 176) {
         return;
      }
      g.setColor(4, 2, 169);
      g.fillRect(0, GameData.levelHeight - GameData.cameraY + 12, 132, 176);
      if (++farLayerX > 132) {
         farLayerX -= 132;
      }
      tileIndex = 0;
      while (tileIndex < 4) {
         g.drawImage(GameData.waveFront, -farLayerX + tileIndex * 66,
            farWaveOffsets[waveLevel][farWaveIndex] + GameData.levelHeight - GameData.cameraY, Graphics.LEFT | Graphics.TOP);
         ++tileIndex;
      }
      // Rows have different lengths, so the index wraps by the current row. startTurn zeroes both
      // indices whenever it sets waveLevel.
      if (++farWaveIndex >= farWaveOffsets[waveLevel].length) {
         farWaveIndex = 0;
      }
      // This second increment makes the near layer move 2 pixels a frame.
      ++nearLayerX;
      if (++nearLayerX > 132) {
         nearLayerX -= 132;
      }
      tileIndex = 0;
      while (tileIndex < 4) {
         g.drawImage(GameData.waveBack, -nearLayerX + tileIndex * 66,
            nearWaveOffsets[waveLevel][nearWaveIndex] + GameData.levelHeight - GameData.cameraY, Graphics.LEFT | Graphics.TOP);
         ++tileIndex;
      }
      if (++nearWaveIndex >= nearWaveOffsets[waveLevel].length) {
         nearWaveIndex = 0;
      }
   }

   public void drawSky(Graphics g) {
      if (GameData.cameraY <= 0) {
         g.setColor(GameData.skyColor);
         g.fillRect(0, 0, 132, Math.abs(GameData.cameraY));
      }
   }

   int tileIndex;
   static int waveLevel;
   final int[][] farWaveOffsets;
   final int[][] nearWaveOffsets;

   static int farWaveIndex = 0;
   static int nearWaveIndex = 0;

   int pendingHits;
   int[] aimDirs;
   final int aimLimit;
   final int shotDelay;
   boolean ready;
   final int warmupMs;
   final int secondMs;

   static int[][] cloudPositions = {{0, 0}, {0, 0}, {0, 0}};
   static int[] cloudSpeeds = {2, 0, 1};
   static boolean windRight;
   static int windSpeed;

   public static void initClouds() {
      cloudPositions[0][0] = GameData.random(600);
      cloudPositions[0][1] = 0;
      cloudPositions[1][0] = GameData.random(600);
      cloudPositions[1][1] = -20;
      cloudPositions[2][0] = GameData.random(600);
      cloudPositions[2][1] = -40;
   }

   /**
    * Clouds wrap between -80 and 800 in level coordinates. Each moves windSpeed plus its own speed
    * per frame.
    */
   public void updateClouds() {
      for (int i = 0; i < cloudPositions.length; i++) {
         if (windRight) {
            cloudPositions[i][0] += windSpeed + cloudSpeeds[i];
            if (cloudPositions[i][0] > 800) {
               cloudPositions[i][0] = -80;
            }
         } else {
            cloudPositions[i][0] -= windSpeed + cloudSpeeds[i];
            if (cloudPositions[i][0] < -80) {
               cloudPositions[i][0] = 800;
            }
         }
      }
   }

   public void drawClouds(Graphics g) {
      g.drawImage(GameData.cloudFar,
         cloudPositions[0][0] - GameData.cameraX, cloudPositions[0][1] - GameData.cameraY,
         0);
      g.drawImage(GameData.cloudMid,
         cloudPositions[1][0] - GameData.cameraX, cloudPositions[1][1] - GameData.cameraY,
         0);
      g.drawImage(GameData.cloudNear,
         cloudPositions[2][0] - GameData.cameraX, cloudPositions[2][1] - GameData.cameraY,
         0);
   }

   static String btLog = "log: ";
   static int msgCount = 0;
   static int dialogDelay = 20;
   public static final int[] flashColors = {14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242,
      14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242,
      14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242,
      14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242,
      14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242, 14211242,
      14211242, 13158587, 13158587, 13158587, 13158587, 12110011,
      12110011, 12110011, 12110011, 11057356, 11057356, 11057356, 11057356,
      10008780, 10008780, 10008780, 10008780, 8949981, 8949981, 8949981,
      8949981, 6852829, 6852829, 6852829, 6852829, 4755694,
      4755694, 4755694, 4755694, 2658542, 2658542, 2658542,
      2658542, 37119};
   static int flashIndex;

   private static int lastInputState;
   int gameAction;
   int keyCode;

   static boolean pauseRendering = false;

   static LocalDevice localDevice;

   /**
    * On return to the foreground, every key held while hidden is forgotten, music restarts after a
    * delay of 20, and the game resumes.
    */
   public void showNotify() {
      GameData.keyLeftSoft = false;
      GameData.keyRightSoft = false;
      GameData.actUp = false;
      GameData.actDown = false;
      GameData.actLeft = false;
      GameData.actRight = false;
      GameData.keyFire = false;
      GameData.keyZero = false;
      GameData.keyOne = false;
      GameData.keyThree = false;
      GameData.keySeven = false;
      GameData.keyNine = false;
      GameData.keyMask = 0;
      inputLocked = false;

      screenManager.musicPlaying = false;
      screenManager.musicDelay = 20;

      Worms2Midlet.paused = false;
   }

   /**
    * On going to the background, the game pauses and, outside loading and the menu, opens menu 9,
    * remembering the state to return to.
    */
   public void hideNotify() {
      Worms2Midlet.paused = true;
      if ((state != 1)
         && (state != 0)) {
         screenManager.nextSubState = state;
         state = 1;
         screenManager.menuState = 9;
      }
      inputLocked = true;
   }

   static DiscoveryAgent discoveryAgent;
   static Vector foundDevices;
   static boolean inquiryDone = false;
   static boolean serviceFound = false;
   static RemoteDevice[] remoteDevices;
   static int searchId;
   static ServiceRecord serviceRecord;
   static StreamConnectionNotifier serverNotifier;
   static StreamConnection connection;
   static String connectionUrl;
   static InputStream inputStream = null;
   static OutputStream outputStream = null;
   static UUID[] serviceUuids = new UUID[2];

   static boolean serverOpen = false;
   static boolean clientConnecting = false;
   static boolean searching = false;

   static String errorMessage;

   static boolean hasError;

   static int deviceIndex;

   static boolean serverConnected = false;
   static boolean linkUp = false;
   static boolean stopRequested = false;
   static byte[] readBuffer = new byte[1024];
   static int bytesRead;
   static String receivedMessage;

   static boolean readPaused = false;

   /**
    * The second UUID must stay equal to the one in the URL in startServer, or a client's search
    * will not find the server.
    */
   public static void initBluetooth() {
      try {
         serviceUuids[0] = new UUID(0x0100L);
         serviceUuids[1] = new UUID("11111111111111111111111111111111", false);

         btLog = "log: ";
         serverOpen = false;
         clientConnecting = false;
         searching = false;

         errorMessage = "";
         hasError = false;

         localDevice = LocalDevice.getLocalDevice();
         localDevice.setDiscoverable(DiscoveryAgent.GIAC);
         discoveryAgent = localDevice.getDiscoveryAgent();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * acceptAndOpen blocks until a client connects. Each read is parsed as one packet from offset
    * 0. synchronized(this) locks this Runnable, not the canvas.
    */
   static Runnable serverThread = new Runnable() {
      public void run() {
         try {
            connection = serverNotifier.acceptAndOpen();
            serverConnected = true;
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
            linkUp = true;
            while (!stopRequested) {
               if (readPaused) {
                  continue;
               }
               Thread.yield();
               Thread.sleep(5L);
               bytesRead = inputStream.read(readBuffer);
               synchronized (this) {
                  receivePacket();
                  receivedMessage = new String(readBuffer, 0, bytesRead);
               }
            }
         } catch (Exception e) {
            errorMessage = e.getMessage();
            hasError = true;
         }
      }
   };
   static Runnable clientThread = new Runnable() {
      public void run() {
         try {
            // serviceRecord is the one servicesDiscovered stored.
            connectionUrl = serviceRecord.getConnectionURL(ServiceRecord.AUTHENTICATE_ENCRYPT, false);
            connection = (StreamConnection) Connector.open(connectionUrl);
            outputStream = connection.openOutputStream();
            inputStream = connection.openInputStream();
            while (!stopRequested) {
               if (readPaused) {
                  continue;
               }
               Thread.yield();
               Thread.sleep(5L);
               bytesRead = inputStream.read(readBuffer);
               synchronized (this) {
                  receivePacket();
                  receivedMessage = new String(readBuffer, 0, bytesRead);
               }
            }
         } catch (Exception e) {
            errorMessage = e.getMessage();
            hasError = true;
         }
      }
   };

   public static void startInquiry() {
      try {
         foundDevices = new Vector();
         inquiryDone = false;
         discoveryAgent.startInquiry(DiscoveryAgent.GIAC, Worms2Midlet.canvas);
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Returns false until inquiryCompleted. After that it returns true, with remoteDevices null
    * when nothing was found, so callers must check for null; getDeviceNames returns null in that
    * case.
    */
   public static boolean collectDevices() {
      try {
         if (!inquiryDone) {
            return false;
         }
         if (foundDevices.size() > 0) {
            remoteDevices = new RemoteDevice[foundDevices.size()];
            foundDevices.copyInto(remoteDevices);
         } else {
            remoteDevices = null;
         }
         return true;
      } catch (Exception e) {
         ;
      }
      return false;
   }

   public static String getDeviceName(RemoteDevice device) {
      try {
         return device.getFriendlyName(false);
      } catch (Exception e) {
         ;
      }
      return "";
   }

   public static String[] getDeviceNames() {
      try {
         String[] array = new String[remoteDevices.length];
         deviceIndex = 0;
         while (deviceIndex < remoteDevices.length) {
            array[deviceIndex] = getDeviceName(remoteDevices[deviceIndex]);
            ++deviceIndex;
         }
         return array;
      } catch (Exception e) {
         ;
      }
      return null;
   }

   static int searchRetries = 0;

   /**
    * Resets the retry count. serviceSearchCompleted repeats the search on this device up to 50
    * times while no service is found.
    */
   public static void searchServices(int index) {
      try {
         searchRetries = 0;
         selectedDevice = index;
         searchId = discoveryAgent.searchServices(null, serviceUuids,
            remoteDevices[index], Worms2Midlet.canvas);
         serviceFound = false;
      } catch (Exception e) {
         ;
      }
   }

   public static boolean isServiceFound() {
      try {
         return serviceFound;
      } catch (Exception e) {
         ;
      }
      return false;
   }

   public static void startServer() {
      try {
         serverOpen = true;
         serverNotifier = (StreamConnectionNotifier) Connector.open(
            "btspp://localhost:11111111111111111111111111111111;authorize=true;encrypt=true;authenticate=true");
         new Thread(serverThread).start();
      } catch (Exception e) {
         ;
      }
   }

   static int selectedDevice = 0;

   public static void connectClient() {
      clientConnecting = true;
      hasError = false;
      try {
         new Thread(clientThread).start();
      } catch (IllegalThreadStateException e) {
         hasError = true;
         errorMessage = GameData.connectError;
      } catch (Exception e) {
         hasError = true;
         errorMessage = GameData.connectError;
      }
   }

   static byte[] sendBuffer = new byte[96];
   static boolean transmitting = false;
   static byte byteTemp;

   /**
    * Writes and flushes the whole array, then sleeps 30 ms on the caller's thread, which is the
    * game loop. The three sends in checkRoundOver therefore hold a frame for about 90 ms on top of
    * the writes. Exceptions, including a null stream before the link is open, are swallowed.
    */
   public static void sendBytes(byte[] data) {
      try {
         outputStream.write(data);
         outputStream.flush();
         Thread.sleep(30L);
         Thread.yield();
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Closes the connection but keeps the reference, so connection stays non-null afterwards.
    */
   public static void closeLink() {
      if (connection != null) {
         try {
            errorMessage = "";
            hasError = false;
            connection.close();
         } catch (IOException ex) {
            ;
         }
      }
   }

   public static void disconnect() {
      if (connection != null) {
         try {
            errorMessage = "";
            hasError = false;
            connection.close();
         } catch (IOException ex) {
            ;
         }
      }
   }

   public void serviceSearchCompleted(int transactionId, int responseCode) {
      synchronized (this) {
         btLog = btLog + "Servish Completed.";
         if (!serviceFound) {
            btLog += " Error, no service found. ";
            if (searchRetries < 50) {
               try {
                  searchId = discoveryAgent.searchServices(null, serviceUuids, remoteDevices[selectedDevice], Worms2Midlet.canvas);
                  btLog += (" retrying " + searchRetries);
                  searchRetries++;
               } catch (Exception e) {
                  btLog += " Service retry error, terminating ";
                  searchRetries = 50;
               }
            }
         }
      }
      synchronized (this) {
         notifyAll();
      }
   }

   /**
    * Only the first record is kept. The search is cancelled once a record is found, and the
    * completion callback then skips the retry.
    */
   public void servicesDiscovered(int transactionId, ServiceRecord[] serviceRecords) {
      synchronized (this) {
         btLog = btLog + (" Service discovered! " + transactionId);
         serviceRecord = serviceRecords[0];
         discoveryAgent.cancelServiceSearch(searchId);
         serviceFound = true;
      }
   }

   public void inquiryCompleted(int discType) {
      synchronized (this) {
         try {
            notifyAll();
         } catch (Exception e) {
            ;
         }
      }
      inquiryDone = true;
   }

   public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
      try {
         foundDevices.addElement(remoteDevice);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Stores value little-endian into sendBuffer[offset] to [offset + 3], lowest byte first, the
    * order readInt expects. Every message puts its code at offset 0 and its fields at 7, 11, 15
    * and on in steps of 4. No call here writes bytes 4 to 6.
    */
   public static void writeInt(int value, int offset) {
      byteTemp = (byte) (value & 0xFF);
      sendBuffer[offset] = byteTemp;
      byteTemp = (byte) ((value >> 8) & 0xFF);
      sendBuffer[offset + 1] = byteTemp;
      byteTemp = (byte) ((value >> 16) & 0xFF);
      sendBuffer[offset + 2] = byteTemp;
      byteTemp = (byte) ((value >> 24) & 0xFF);
      sendBuffer[offset + 3] = byteTemp;
   }

   public static int readInt(byte[] buffer, int offset) {

      try {
         int b0 = buffer[offset];
         int b1 = buffer[offset + 1];
         int b2 = buffer[offset + 2];
         int b3 = buffer[offset + 3];

         // Java bytes are signed, so 0x80 to 0xFF read as -128 to -1, and adding 0x100 brings them
         // to 128 to 255. Without this, a byte of -1 would subtract from the higher bytes instead
         // of adding 255.
         if (b0 < 0) {
            b0 += 0x100;
         }
         if (b1 < 0) {
            b1 += 0x100;
         }
         if (b2 < 0) {
            b2 += 0x100;
         }
         if (b3 < 0) {
            b3 += 0x100;
         }

         // Bytes arrive little-endian, with buffer[offset] as the lowest byte. For 300 the bytes
         // are 44, 1, 0, 0, giving 44 + (1 << 8) = 300. For -1 all four bytes are 255; 255 << 24
         // lands in the sign bit, so the sum comes back as -1.
         return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;

      } catch (Exception e) {
         System.out.println("convertByteArrayToIntArray FAILURE");
      }
      return 0;
   }

   /**
    * Packs one message into the shared 96-byte sendBuffer and sends all 96 bytes. The buffer is
    * never cleared, so bytes past the fields a message writes still hold those of an earlier
    * message; the receiver reads only the fields its code defines. The largest message, code 1,
    * ends at byte 78. Code 3 returns before anything is sent. Sets transmitting, which
    * paintFrame's state 2 reads to skip its periodic state send in the same frame.
    */
   public static void sendMessage(int messageCode) {
      if (messageCode == 3) {
         return;
      }
      transmitting = true;
      try {
         switch (messageCode) {
            case 0: {
               writeInt(0, 0);
               writeInt(GameData.teamConfig[0], 7);
               writeInt(GameData.teamConfig[1], 11);
               writeInt(GameData.teamConfig[2], 15);
               writeInt(GameData.teamConfig[3], 19);
               writeInt(GameData.teamConfig[4], 23);
               writeInt(GameData.teamConfig[5], 27);
               writeInt(turnCounter, 31);
               break;
            }
            case 1: {
               writeInt(1, 0);
               writeInt(GameData.teamStats[0][0], 7);
               writeInt(GameData.teamStats[0][1], 11);
               writeInt(GameData.teamStats[0][2], 15);
               writeInt(GameData.teamStats[0][3], 19);
               writeInt(GameData.teamStats[0][4], 23);
               writeInt(GameData.teamStats[0][5], 27);
               writeInt(GameData.teamStats[0][6], 31);
               writeInt(GameData.teamStats[0][7], 35);
               writeInt(GameData.teamStats[0][8], 39);
               writeInt(GameData.teamStats[1][0], 43);
               writeInt(GameData.teamStats[1][1], 47);
               writeInt(GameData.teamStats[1][2], 51);
               writeInt(GameData.teamStats[1][3], 55);
               writeInt(GameData.teamStats[1][4], 59);
               writeInt(GameData.teamStats[1][5], 63);
               writeInt(GameData.teamStats[1][6], 67);
               writeInt(GameData.teamStats[1][7], 71);
               writeInt(GameData.teamStats[1][8], 75);
               break;
            }
            case 2: {
               writeInt(2, 0);
               writeInt(GameData.scoreBlock[0], 7);
               writeInt(GameData.scoreBlock[1], 11);
               writeInt(GameData.scoreBlock[2], 15);
               writeInt(GameData.scoreBlock[3], 19);
               writeInt(GameData.scoreBlock[4], 23);
               writeInt(GameData.scoreBlock[5], 27);
               writeInt(GameData.scoreBlock[6], 31);
               writeInt(GameData.scoreBlock[7], 35);
               writeInt(GameData.arcBounds[0], 39);
               writeInt(GameData.arcBounds[1], 43);
               writeInt(GameData.arcBounds[2], 47);
               writeInt(GameData.arcBounds[3], 51);
               break;
            }
            case 50: {
               writeInt(50, 0);
               if (GameData.isHost) {
                  writeInt(GameData.sharedBackdrop, 7);
                  writeInt(GameData.sharedMap, 11);
               }
               break;
            }
            case 51: {
               writeInt(51, 0);
               break;
            }
            case 52: {
               writeInt(52, 0);
               writeInt(GameData.matchResult, 7);
               break;
            }
            case 53: {
               writeInt(53, 0);
               writeInt(GameData.teamStats[GameData.statTeam][15], 7);
               break;
            }
         }
      } catch (Exception e) {
         System.out.println("tx bt");
      }
      try {
         sendBytes(sendBuffer);
      } catch (Exception e) {
         System.out.println("tx bt SM");
      }
   }

   /**
    * Runs on the reading thread, once per read, and parses readBuffer from offset 0 as one whole
    * packet. It only stores values and raises flags (configDirty, resetPending, arcDirty,
    * stepPending, startRequested). The game thread acts on those flags in paintFrame state 2 and
    * in updateTurn. Every incoming packet first clears endTurnRequested, which stops paintFrame
    * from resending code 51.
    */
   public static void receivePacket() {
      GameData.endTurnRequested = false;
      try {
         switch (readInt(readBuffer, 0)) {
            case 0: {
               GameData.teamConfig[0] = readInt(readBuffer, 7);
               GameData.teamConfig[1] = readInt(readBuffer, 11);
               GameData.teamConfig[2] = readInt(readBuffer, 15);
               GameData.teamConfig[3] = readInt(readBuffer, 19);
               GameData.teamConfig[4] = readInt(readBuffer, 23);
               GameData.teamConfig[5] = readInt(readBuffer, 27);
               turnCounter = readInt(readBuffer, 31);
               GameData.configDirty = true;
               break;
            }
            case 1: {
               GameData.teamStats[0][0] = readInt(readBuffer, 7);
               GameData.teamStats[0][1] = readInt(readBuffer, 11);
               GameData.teamStats[0][2] = readInt(readBuffer, 15);
               GameData.teamStats[0][3] = readInt(readBuffer, 19);
               GameData.teamStats[0][4] = readInt(readBuffer, 23);
               GameData.teamStats[0][5] = readInt(readBuffer, 27);
               GameData.teamStats[0][6] = readInt(readBuffer, 31);
               GameData.teamStats[0][7] = readInt(readBuffer, 35);
               GameData.teamStats[0][8] = readInt(readBuffer, 39);
               GameData.teamStats[1][0] = readInt(readBuffer, 43);
               GameData.teamStats[1][1] = readInt(readBuffer, 47);
               GameData.teamStats[1][2] = readInt(readBuffer, 51);
               GameData.teamStats[1][3] = readInt(readBuffer, 55);
               GameData.teamStats[1][4] = readInt(readBuffer, 59);
               GameData.teamStats[1][5] = readInt(readBuffer, 63);
               GameData.teamStats[1][6] = readInt(readBuffer, 67);
               GameData.teamStats[1][7] = readInt(readBuffer, 71);
               GameData.teamStats[1][8] = readInt(readBuffer, 75);
               GameData.resetPending[0] = true;
               GameData.resetPending[1] = true;
               break;
            }
            case 2: {
               GameData.scoreBlock[0] = readInt(readBuffer, 7);
               GameData.scoreBlock[1] = readInt(readBuffer, 11);
               GameData.scoreBlock[2] = readInt(readBuffer, 15);
               GameData.scoreBlock[3] = readInt(readBuffer, 19);
               GameData.scoreBlock[4] = readInt(readBuffer, 23);
               GameData.scoreBlock[5] = readInt(readBuffer, 27);
               GameData.scoreBlock[6] = readInt(readBuffer, 31);
               GameData.scoreBlock[7] = readInt(readBuffer, 35);
               GameData.arcBounds[0] = readInt(readBuffer, 39);
               GameData.arcBounds[1] = readInt(readBuffer, 43);
               GameData.arcBounds[2] = readInt(readBuffer, 47);
               GameData.arcBounds[3] = readInt(readBuffer, 51);
               GameData.arcDirty = true;
               break;
            }
            case 50: {
               if (GameData.isClient) {
                  GameData.sharedBackdrop = readInt(readBuffer, 7);
                  GameData.sharedMap = readInt(readBuffer, 11);
                  GameData.startReceived = true;
                  break;
               }
               GameData.peerConnected = true;
               break;
            }
            // The peer's code 51 ends its turn. This side starts its own turn only if none is
            // running, through updateTurn and advanceTurn, so turns alternate between the two
            // phones.
            case 51: {
               if (!GameData.turnRunning) {
                  GameData.startRequested = true;
               }
               break;
            }
            case 52: {
               GameData.matchResult = readInt(readBuffer, 7);
               break;
            }
            case 53: {
               // The packet's value is used directly as the index. Only stepPending[0] and [1] are
               // consumed in paintFrame; any other index throws inside the try and is caught.
               GameData.stepPending[readInt(readBuffer, 7)] = true;
               break;
            }
         }
         try {
            // Between turns, the reading thread pauses 20 ms after each packet.
            if (!GameData.turnRunning) {
               Thread.sleep(20L);
               Thread.yield();
            }
         } catch (Exception e) {
         }
      } catch (Exception e) {
         System.out.println("rx bt");
      }
   }

   static Graphics scratchGraphics;
   static int lastSyncedTurn = 0;
   static int turnCounter = 0;

   /**
    * Paints a full ellipse in sky colour into the terrain images; arcBounds gives x, y, width and
    * height. terrainWrapImage's x is 255 less than terrainImage's, and the two ranges overlap for
    * x 224 to 286, so an ellipse near the seam lands in both. Example: x 250 is drawn into
    * terrainImage at 250 and into terrainWrapImage at -5.
    */
   public static void drawArcs() {
      try {
         GameData.arcDirty = false;
         if (GameData.arcBounds[0] > 223) {
            scratchGraphics = GameData.terrainWrapImage.getGraphics();
            scratchGraphics.setColor(GameData.skyColor);
            scratchGraphics.fillArc(GameData.arcBounds[0] - 255, GameData.arcBounds[1], GameData.arcBounds[2], GameData.arcBounds[3], 0, 360);
            Thread.sleep(5L);
            Thread.yield();
            scratchGraphics = GameData.terrainWrapImage.getGraphics();
            scratchGraphics.setColor(GameData.skyColor);
            scratchGraphics.fillArc(GameData.arcBounds[0] - 255, GameData.arcBounds[1], GameData.arcBounds[2], GameData.arcBounds[3], 0, 360);
         }
         if (GameData.arcBounds[0] < 287) {
            scratchGraphics = GameData.terrainImage.getGraphics();
            scratchGraphics.setColor(GameData.skyColor);
            scratchGraphics.fillArc(GameData.arcBounds[0], GameData.arcBounds[1], GameData.arcBounds[2], GameData.arcBounds[3], 0, 360);
            Thread.sleep(5L);
            Thread.yield();
            scratchGraphics = GameData.terrainImage.getGraphics();
            scratchGraphics.setColor(GameData.skyColor);
            scratchGraphics.fillArc(GameData.arcBounds[0], GameData.arcBounds[1], GameData.arcBounds[2], GameData.arcBounds[3], 0, 360);
         }
         // The effect plays once per turnCounter value. Later calls in the same turn still paint,
         // then return here.
         if (lastSyncedTurn == turnCounter) {
            return;
         }
         lastSyncedTurn = turnCounter;
      } catch (Exception e) {
         ++arcFailureCount;
      }
      try {
         GameData.effectsBusy = true;
         GameData.effects.play(1, 2);
         GameData.effectsBusy = false;
      } catch (Exception e) {
         ;
      }
   }
}
