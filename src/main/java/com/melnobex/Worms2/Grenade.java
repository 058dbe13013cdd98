/*
 * Runs one airborne strike as an Entity: a model flies in from the left, releases a spinning
 * grenade near the target, and hands control back once the grenade meets solid terrain or the
 * model passes x 700. init stores the previously active entity and installs this one. Each tick,
 * update moves the model and grenade through phases 0 to 2, while render steers the wobble angles
 * and draws through the shared Game.renderer. Phase 0 to 1 happens only in update and phase 1 to 2
 * only in render, so both must keep being called. setActive(true) resets the motion fields for
 * reuse.
 */
package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

public class Grenade
  extends Entity {

  final int baseState = 0;
  final int activeState = 1;
  int maxPower = 64;
  int screenMidX = Game.screenWidth >> 2;
  int animTick = 0;
  int rotation = 0;
  int waitFrames;
  boolean fired = false;
  int timeout = 1 * 60;
  int bombX;
  int bombY;
  int shakeX;
  int shakeY;
  int speedStep = 6;
  int radius = 12;
  boolean hitFlag = false;
  boolean paused = false;
  boolean rising = false;
  boolean landed = false;
  boolean exploded = false;
  boolean bounced = false;
  boolean trailing = false;
  boolean active = true;
  int holdFrames = 0;
  int posX;
  int posY;
  int spawnKind;
  int facing;
  int entityId;
  int screenX;
  int screenY;
  int targetX = -1;
  int targetY = -1;
  int velX;
  int velY;
  int weaponType;
  int phase;
  int worldPosX;
  int worldPosY;
  int speedX = 4;
  int speedY = 0;
  Graphics terrainGraphics;
  int bombSpeedY = 0;
  int bombSpeedX = 4;
  int flightRange;
  int cruiseY;
  int spinTarget;
  int spinTarget2;
  int spinAngle;
  int offsetX2;
  int angleX2;
  int angleY2;
  int aimX2 = 4;
  int aimY2 = 4;
  int aimZ2 = 0;
  int swingX2 = 0;
  int swingY2 = 0;
  int swingZ2 = 0;
  int ballisticCount=0;
  /**
   * Entity that was active before init ran; the camera follows it again when the strike ends.
   */
  Entity previousActive;

  public Grenade() {
  }

  boolean gravityOn = true;

  @Override
  public void init(
      AnimatedSprite[] image, int xx, int yy, int zz, int ground, int mode,
      int ammo) {

    active = true;
    // moveTo records the target and places the model at world (-100, 0), off the left edge.
    moveTo(xx, yy);

    // Provisional position, used only until the first update copies worldPosX and worldPosY into
    // posX and posY.
    posX = xx - (223 + 127);
    posY = yy - (80);

    spawnKind = zz;
    entityId = ground;
    facing = mode;

    weaponType = ammo;

    // Take over as the active entity, remembering the previous one
    previousActive = BluetoothGameplayCanvas.activeWorm;
    // From here on this grenade is the active entity until update returns control.
    BluetoothGameplayCanvas.activeWorm = this;

    waitFrames = 0;
  }
  boolean visibleFlag = true;

  public void update() {

    // Once inactive, update does nothing until setActive(true) is called again.
    if (!active) {
      return;
    }

    // waitFrames is set to 1 on impact or fly-off, so the tick after that event ends the strike
    // and clears the round flags.
    if (waitFrames == 1) {
      this.active = false; // dead, can be removed
      Game.camera.follow(previousActive); // hand control back
      Game.checkRound = true;
      Game.weaponActive = false;
      return;
    }

    if (waitFrames > 0) {
      waitFrames--;
      return;
    }

    // Starts the approach when the model is within 200 of the target. With targetX 400 and speedX
    // 4, worldPosX goes -96, -92, ..., so the first update that sees posX above 200 (204, after 76
    // updates) switches to phase 1.
    if (posX > (targetX - 200) && phase == 0) {
      phase = 1;
      cruiseY = targetY;
      aimX2 = -128;
      aimY2 = 32;
      aimZ2 = 32;
    }

    // Phases 0 and 1 move the model the same way; only phase 2 also moves the grenade.
    switch (phase) {
      case 0:
        worldPosX += speedX;
        worldPosY += speedY;
        if (speedY > 1) {
          speedY = 1;
        }
        break;

      case 1: // thrown
        worldPosX += speedX;
        worldPosY += speedY;

        if (speedY > 1) {
          speedY = 1;
        }
        break;

      case 2: // land
        // Gravity on the grenade: one unit per tick, applied before the move, so with the clamp
        // below it falls at most 7 per tick.
        bombSpeedY++;

        bombX += bombSpeedX;
        bombY += bombSpeedY;

        worldPosX += speedX;
        worldPosY += speedY;

        if (speedY > 1) {
          speedY = 1;
        }
        // The crater is a sky-coloured circle of radius 24. The wrap image is shifted by 255, and
        // a circle around bombX reaches across x 255 only when bombX is in 232..278, which is
        // exactly where both images get painted.
        if (Game.solidAt(bombX, bombY)) {

          // Paint the crater into the terrain images
          if (bombX > 231) {
            terrainGraphics = Game.terrainWrapImage.getGraphics();
            terrainGraphics.setColor(Game.skyColor);
            terrainGraphics.fillArc(bombX - 24 - 255, bombY - 24, 48, 48, 0, 360);
          }
          if (bombX < 279) {
            terrainGraphics = Game.terrainImage.getGraphics();
            terrainGraphics.setColor(Game.skyColor);
            terrainGraphics.fillArc(bombX - 24, bombY - 24, 48, 48, 0, 360);
          }
          // Tells the rest of the game that the terrain images have changed.
          Game.terrainDirty = true;
          waitFrames = 1; // hand control back on the next update
          Game.effects.spawnDefault(32, bombX, bombY, 0, 0);
          Game.effects.burst(bombX, bombY);
          Game.camera.shake(shakeX >> 16, shakeY >> 16);
          // Applies a blast of strength 250 at the impact point to all entities.
          Game.entities.blastAll(bombX, bombY, 250);
        }
        break;
    }

    // posX and posY are what getX and getY report, so they follow the model, not the grenade.
    posX = worldPosX;
    posY = worldPosY;

    // Past x 700 the model has left the scene; end the strike on the next update.
    if (worldPosX > 700) {
      waitFrames = 1; // flown off: hand control back on the next update
    }

    // Steers vertically toward cruiseY one unit per tick. speedY is capped at 1 inside the switch
    // before this step, so a downward step is at most 2, while upward speed has no cap.
    if (worldPosY < cruiseY) {
      speedY++;
    }
    if (worldPosY > cruiseY) {
      speedY--;
    }

    // Caps applied after the move, so one tick can still use the incremented speed.
    if (bombSpeedY > 6) {
      bombSpeedY = 6;

    }
    if (bombSpeedX > 4) {
      bombSpeedX = 4;

    }

  }

  @Override
  public void render(Graphics g, int xx, int yy) {

    if (!active) {
      return;
    }

    // Each case nudges swingX2, swingY2 and swingZ2 by 1 toward an aim, caps them at plus or minus
    // 4, then adds them to the three angles, giving eased rotation with overshoot.
    switch (phase) {
      case 0: // wobble in a random direction

        // Phase 0 wobble: when an angle passes its aim, a new aim of the opposite sign is picked
        // from Game.random, so the model keeps rocking.
        if (aimX2 > 0) {
          if (angleX2 > aimX2) {
            aimX2 = -5 + (Game.random(2) - 4);
          }
        } else if (angleX2 < aimX2) {
          aimX2 = 5 + (Game.random(2) - 4);
        }

        if (aimX2 < 0) {
          swingX2--;
        } else {
          swingX2++;
        }

        if (aimY2 > 0) {
          if (offsetX2 > aimY2) {
            aimY2 = -5 + (Game.random(2) - 4);
          }
        } else if (offsetX2 < aimY2) {
          aimY2 = 5 + (Game.random(2) - 4);
        }
        if (aimY2 < 0) {
          swingY2--;
        } else {
          swingY2++;
        }

        if (aimZ2 > 0) {
          if (angleY2 > aimZ2) {
            aimZ2 = (Game.random(2) - 4);
          }
        } else if (angleY2 < aimZ2) {
          aimZ2 = (Game.random(2) - 4);
        }
        if (aimZ2 < 0) {
          swingZ2--;
        } else {
          swingZ2++;
        }

        if (swingY2 > 4) {
          swingY2 = 4;
        }
        if (swingX2 > 4) {
          swingX2 = 4;
        }
        if (swingZ2 > 4) {
          swingZ2 = 4;
        }
        if (swingY2 < -4) {
          swingY2 = -4;
        }
        if (swingX2 < -4) {
          swingX2 = -4;
        }
        if (swingZ2 < -4) {
          swingZ2 = -4;
        }

        angleX2 += swingX2;
        offsetX2 += swingY2;
        angleY2 += swingZ2;
        break;

      case 1: // thrown



        // The release point, 50 before the target, is checked here in render, not in update.
        if (posX > (targetX - 50)) {
          phase = 2;

          // Sends the model climbing away after the drop.
          cruiseY = -100;

          aimX2 = 64;
          aimY2 = -32;
          aimZ2 = -128;

          Game.camera.moveTo(targetX, targetY, 4, 5);


          // The grenade starts 30 to the right of the model, matching the +30 render offset of the
          // model below.
          bombX = worldPosX + 30;
          bombY = worldPosY;

          bombSpeedX = 1;
          bombSpeedY = 1;
        }

        // Phase 1 eases the angles toward the fixed aims set in update when the approach started.
        if (aimX2 < angleX2) {
          swingX2--;
        } else {
          swingX2++;
        }

        if (aimY2 < offsetX2) {
          swingY2--;
        } else {
          swingY2++;
        }

        if (aimZ2 < angleY2) {
          swingZ2--;
        } else {
          swingZ2++;
        }

        if (swingY2 > 4) {
          swingY2 = 4;
        }
        if (swingX2 > 4) {
          swingX2 = 4;
        }
        if (swingZ2 > 4) {
          swingZ2 = 4;
        }
        if (swingY2 < -4) {
          swingY2 = -4;
        }
        if (swingX2 < -4) {
          swingX2 = -4;
        }
        if (swingZ2 < -4) {
          swingZ2 = -4;
        }

        angleX2 += swingX2;
        offsetX2 += swingY2;
        angleY2 += swingZ2;


        break;

      case 2: // land

        if (aimX2 < angleX2) {
          swingX2--;
        } else {
          swingX2++;
        }

        if (aimY2 < offsetX2) {
          swingY2--;
        } else {
          swingY2++;
        }

        if (aimZ2 < angleY2) {
          swingZ2--;
        } else {
          swingZ2++;
        }

        if (swingY2 > 4) {
          swingY2 = 4;
        }
        if (swingX2 > 4) {
          swingX2 = 4;
        }
        if (swingZ2 > 4) {
          swingZ2 = 4;
        }
        if (swingY2 < -4) {
          swingY2 = -4;
        }
        if (swingX2 < -4) {
          swingX2 = -4;
        }
        if (swingZ2 < -4) {
          swingZ2 = -4;
        }

        angleX2 += swingX2;
        offsetX2 += swingY2;
        angleY2 += swingZ2;

        // Draw the spinning grenade
        Renderer3D.orthographic = true;
        // The grenade is drawn orthographically at scale 750, centred on its screen position.
        Game.renderer.viewScale = 750;

        screenX = (bombX - Game.cameraX);
        screenY = (bombY - Game.cameraY);
        Game.renderer.centerX = (screenX);
        Game.renderer.centerY = (screenY);

        Game.renderer.setIdentity();
        Game.renderer.addAngleX((short) (-128));
        Game.renderer.addAngleY((short) spinAngle);

        // Spins the grenade 16 angle units per rendered frame.
        spinAngle += 16;
        Game.renderer.buildRotation();

        Game.renderer.shadeShift = 16;

        Game.renderer.render(Game.grenadeVerts, Game.grenadeFaces, Game.lightColors, g);
        break;
    }


    // The model uses perspective at scale 500; the last lines switch the shared renderer back to
    // orthographic at 750 for whatever draws next.
    Renderer3D.orthographic = false;
    Game.renderer.viewScale = 500;

    screenX = (worldPosX - Game.cameraX);
    screenY = (worldPosY - Game.cameraY);
    Game.renderer.centerX = (screenX + 30);
    Game.renderer.centerY = (screenY);

    Game.renderer.setIdentity();
    Game.renderer.addAngleZ((short) (512 - angleX2));
    Game.renderer.addAngleY((short)offsetX2);
    Game.renderer.addAngleX((short) (angleY2));
    // Pushes the model back along z so the perspective projection stays in front of the viewer.
    Game.renderer.translate(0, 2560, -16384);
    Game.renderer.buildRotation();

    Game.renderer.shadeShift = 16;

    // The sign of angleX2 chooses which of the paired parts is drawn first, so the parts that
    // should be nearer are drawn over the others.
    if (angleX2 > 0) {
      drawForeground(g, (screenX + 32), (screenY - 2));
    } else {
      drawBackground(g, (screenX + 32), (screenY - 2));
    }
    Renderer3D.orthographic = true;
    Game.renderer.viewScale = 750;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  @Override
  public int getX() {
    return (posX);
  }

  @Override
  public int getY() {
    return (posY);
  }

  @Override
  public int getId() {
    return (entityId);
  }

  @Override
  public int getFacing() {
    return (facing);
  }

  @Override
  public boolean doAction(int action) {
    return false;
  }

  /**
   * Only toggles paused, which nothing in update or render reads.
   */
  @Override
  public void activate() {
    paused = true;
  }

  @Override
  public void deactivate() {
    paused = false;
  }

  /**
   * Besides storing the target, resets flight state: cruise height -80 and the model's start at x
   * -100.
   */
  @Override
  public boolean moveTo(int x, int y) {
    targetX = x;
    targetY = y;
    flightRange = 500;
    cruiseY = -80;
    worldPosX = -100;
    worldPosY = 0;
    return true;
  }

  @Override
  public void allocate(int strength, int xDir, int yDir) {
  }

  @Override
  public void fire(int xx, int yy, int radius) {
  }

  // Draws the model parts in order, with the sprite between them
  public static void drawForeground(Graphics g, int x, int y) {
    // Areas are shaded only for the head; the sprite is painted between the body and head so the
    // head overlaps it.
    Game.renderer.shadeShift = 16;
    Renderer3D.areaShading = false;
    Game.renderer.render(Game.leftArmVerts, Game.leftArmFaces, Game.skinColors, g);
    Game.renderer.render(Game.rightArmVerts, Game.rightArmFaces, Game.darkColors, g);
    Game.renderer.render(Game.bodyVerts, Game.bodyFaces, Game.skinColors, g);
    Game.wormSprite.setTransform(0);
    Game.wormSprite.setRefPixel(x, y);
    Game.wormSprite.paint(g);
    Renderer3D.areaShading = true;
    Game.renderer.render(Game.headVerts, Game.headFaces, Game.lightColors, g);
    Renderer3D.areaShading = false;
    Game.renderer.render(Game.leftHandVerts, Game.leftHandFaces, Game.skinColors, g);
    Game.renderer.render(Game.weaponVerts, Game.weaponFaces, Game.skinColors, g);
    Game.renderer.render(Game.rightHandVerts, Game.rightHandFaces, Game.darkColors, g);
    Game.renderer.render(Game.detailVerts, Game.detailFaces, Game.skinColors, g);
    Renderer3D.areaShading = true;
  }

  // Same as drawForeground with the paired parts drawn in reverse order
  public static void drawBackground(Graphics g, int x, int y) {
    Game.renderer.shadeShift = 16;
    Renderer3D.areaShading = false;
    Game.renderer.render(Game.rightArmVerts, Game.rightArmFaces, Game.darkColors, g);
    Game.renderer.render(Game.leftArmVerts, Game.leftArmFaces, Game.skinColors, g);
    Game.renderer.render(Game.bodyVerts, Game.bodyFaces, Game.skinColors, g);
    Game.wormSprite.setTransform(0);
    Game.wormSprite.setRefPixel(x, y);
    Game.wormSprite.paint(g);
    Renderer3D.areaShading = true;
    Game.renderer.render(Game.headVerts, Game.headFaces, Game.lightColors, g);
    Renderer3D.areaShading = false;
    Game.renderer.render(Game.rightHandVerts, Game.rightHandFaces, Game.darkColors, g);
    Game.renderer.render(Game.weaponVerts, Game.weaponFaces, Game.skinColors, g);
    Game.renderer.render(Game.leftHandVerts, Game.leftHandFaces, Game.skinColors, g);
    Game.renderer.render(Game.detailVerts, Game.detailFaces, Game.skinColors, g);
    Renderer3D.areaShading = true;
  }

  /**
   * Enabling resets phase, positions, speeds and all angle state to start values; disabling only
   * clears the flag, so update and render stop.
   */
  public void setActive(boolean newState) {
    this.active = newState;


    if (active) {

      phase = 0;
      shakeX = 0;
      shakeY = 0;
      worldPosX = 0;
      worldPosY = 0;
      speedX = 4;
      speedY = 0;
      bombX = 0;
      bombY = 0;
      bombSpeedX = 4;
      bombSpeedY = 0;
      flightRange = 0;
      cruiseY = 0;
      spinTarget2 = 0;
      spinTarget = 0;
      spinAngle = 0;
      offsetX2 = 0;
      angleX2 = 0;
      angleY2 = 0;
      aimX2 = 4;
      aimY2 = 4;
      aimZ2 = 0;
      swingX2 = 0;
      swingY2 = 0;
      swingZ2 = 0;
    }
  }
}
