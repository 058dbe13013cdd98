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
  int tempX2;
  int tempY2;
  int anchorX2;
  int anchorY2;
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
  int targetX;
  int ownerId;
  int launchY;
  int tempX;
  int tempY;
  int limitX = -1;
  int limitY = -1;
  int velX;
  int velY;
  int weaponType;
  int phase;
  int worldPosX;
  int worldPosY;
  int accel2 = 4;
  int speedY2 = 0;
  Graphics lg;
  int stepCount2 = 0;
  int targetSpeed = 4;
  int flightRange;
  int targetSpeed2;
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
  Entity previousState;

  public Grenade() {
  }

  boolean gravityOn = true;

  @Override
  public void init(
      AnimatedSprite[] image, int xx, int yy, int zz, int ground, int mode,
      int ammo) {

    active = true;
    moveTo(xx, yy);

    posX = (int) xx - (223 + 127);
    posY = (int) yy - (80);

    targetX = zz;
    launchY = ground;
    ownerId = mode;

    weaponType = ammo;

    // Take over as the active entity, remembering the previous one
    previousState = BluetoothGameplayCanvas.activeWorm;
    BluetoothGameplayCanvas.activeWorm = this;

    waitFrames = 0;
  }
  boolean visibleFlag = true;

  public void update() {

    if (!active) {
      return;
    }

    if (waitFrames == 1) {
      this.active = false; // dead, can be removed
      Game.camera.follow(previousState); // hand control back
      Game.checkRound = true;
      Game.weaponActive = false;
      return;
    }

    if (waitFrames > 0) {
      waitFrames--;
      return;
    }

    if (posX > (limitX - 200) && phase == 0) {
      phase = 1;
      targetSpeed2 = limitY;
      aimX2 = -128;
      aimY2 = 32;
      aimZ2 = 32;
    }

    switch (phase) {
      case 0:
        worldPosX += accel2;
        worldPosY += speedY2;
        if (speedY2 > 1) {
          speedY2 = 1;
        }
        break;

      case 1: // thrown
        worldPosX += accel2;
        worldPosY += speedY2;

        if (speedY2 > 1) {
          speedY2 = 1;
        }
        break;

      case 2: // land
        stepCount2++;

        tempX2 += targetSpeed;
        tempY2 += stepCount2;

        worldPosX += accel2;
        worldPosY += speedY2;

        if (speedY2 > 1) {
          speedY2 = 1;
        }
        if (Game.solidAt(tempX2, tempY2)) {

          // Paint the crater into the terrain images
          if (tempX2 > 231) {
            lg = Game.terrainWrapImage.getGraphics();
            lg.setColor(0, 128, 255);
            lg.fillArc(tempX2 - 24 - 255, tempY2 - 24, 48, 48, 0, 360);
          }
          if (tempX2 < 279) {
            lg = Game.terrainImage.getGraphics();
            lg.setColor(0, 128, 255);
            lg.fillArc(tempX2 - 24, tempY2 - 24, 48, 48, 0, 360);
          }
          Game.terrainDirty = true;
          waitFrames = 1; // hand control back on the next update
          Game.effects.spawnDefault(32, tempX2, tempY2, 0, 0);
          Game.effects.burst(tempX2, tempY2);
          Game.camera.shake(anchorX2 >> 16, anchorY2 >> 16);
          Game.entities.blastAll(tempX2, tempY2, 250);
        }
        break;
    }

    posX = worldPosX;
    posY = worldPosY;

    if (worldPosX > 700) {
      waitFrames = 1; // flown off: hand control back on the next update
    }

    if (worldPosY < targetSpeed2) {
      speedY2++;
    }
    if (worldPosY > targetSpeed2) {
      speedY2--;
    }

    if (stepCount2 > 6) {
      stepCount2 = 6;

    }
    if (targetSpeed > 4) {
      targetSpeed = 4;

    }

  }

  @Override
  public void render(Graphics g, int xx, int yy) {

    if (!active) {
      return;
    }

    switch (phase) {
      case 0: // wobble in a random direction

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



        if (posX > (limitX - 50)) {
          phase = 2;

          targetSpeed2 = -100;

          aimX2 = 64;
          aimY2 = -32;
          aimZ2 = -128;

          Game.camera.moveTo(limitX, limitY, 4, 5);


          tempX2 = worldPosX + 30;
          tempY2 = worldPosY;

          targetSpeed = 1;
          stepCount2 = 1;
        }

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
        Game.renderer.viewScale = 750;

        tempX = (tempX2 - Game.cameraX);
        tempY = (tempY2 - Game.cameraY);
        Game.renderer.centerX = (tempX);
        Game.renderer.centerY = (tempY);

        Game.renderer.setIdentity();
        Game.renderer.addAngleX((short) (-128));
        Game.renderer.addAngleY((short) spinAngle);

        spinAngle += 16;
        Game.renderer.buildRotation();

        Game.renderer.depthShift = 16;

        Game.renderer.render(Game.grenadeVerts, Game.grenadeFaces, Game.lightColors, g);
        break;
    }


    Renderer3D.orthographic = false;
    Game.renderer.viewScale = 500;

    tempX = (worldPosX - Game.cameraX);
    tempY = (worldPosY - Game.cameraY);
    Game.renderer.centerX = (tempX + 30);
    Game.renderer.centerY = (tempY);

    Game.renderer.setIdentity();
    Game.renderer.addAngleZ((short) (512 - angleX2));
    Game.renderer.addAngleY((short)offsetX2);
    Game.renderer.addAngleX((short) (angleY2));
    Game.renderer.translate(0, 2560, -16384);
    Game.renderer.buildRotation();

    Game.renderer.depthShift = 16;

    if (angleX2 > 0) {
      drawForeground(g, (tempX + 32), (tempY - 2));
    } else {
      drawBackground(g, (tempX + 32), (tempY - 2));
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
    return (launchY);
  }

  @Override
  public int getFacing() {
    return (ownerId);
  }

  @Override
  public boolean doAction(int action) {
    return false;
  }

  @Override
  public void activate() {
    paused = true;
  }

  @Override
  public void deactivate() {
    paused = false;
  }

  @Override
  public boolean moveTo(int x, int y) {
    limitX = x;
    limitY = y;
    flightRange = 500;
    targetSpeed2 = -80;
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
    Game.renderer.depthShift = 16;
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
    Game.renderer.depthShift = 16;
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

  public void setActive(boolean newState) {
    this.active = newState;


    if (active) {

      phase = 0;
      anchorX2 = 0;
      anchorY2 = 0;
      worldPosX = 0;
      worldPosY = 0;
      accel2 = 4;
      speedY2 = 0;
      tempX2 = 0;
      tempY2 = 0;
      targetSpeed = 4;
      stepCount2 = 0;
      flightRange = 0;
      targetSpeed2 = 0;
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
