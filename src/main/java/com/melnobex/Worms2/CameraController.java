/*
 * Moves the camera position kept in Game's static fields once per call to update. With no fixed
 * target, it tracks Game.selected and slides Game.cameraLead toward the way that entity aims or
 * faces. After moveTo it steps toward a fixed point until it arrives; after snapTo it jumps there
 * and holds still. follow and followEntity hand the camera back to tracking, and any shake started
 * by shake is laid on top of either mode at the end of update.
 */
package com.melnobex.Worms2;

public class CameraController
{
  boolean hasTarget = false;
  boolean overridePending = false;
  boolean settling = false;
  int offsetX = 0;
  int offsetY = 0;
  int prevX = 0;
  int prevY = 0;
  int targetX = 0;
  int targetY = 0;
  int followSpeed = 0;
  int followSpeedY = 0;

  int shakeX = 0;
  int shakeY = 0;
  int shakeTicks = 0;

  boolean shaking = false;
  /**
   * Per-tick change to Game.cameraLead, indexed by how many ticks the lead has kept moving the
   * same way: 16, then 12, 10 and down to 1, so the lead jumps quickly and then creeps; both
   * indices are capped at 40.
   */
  int[] swayTable = { 16, 12, 10, 8, 7, 6, 5, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

  int swayDown = 0;
  int swayUp = 0;
  int lastAngle = -1;
  int swayLimit = 0;

  public void setViewport(int x, int y, int w, int h)
  {
    this.overridePending = true;

    Game.viewX = x;
    Game.viewY = y;
    Game.viewW = w;
    Game.viewH = h;
  }

  public void moveTo(int x, int y, int speedX, int speedY)
  {
    // The same 66 and 88 offsets are subtracted in snapTo and update, so a point given to any of
    // them lands at the same place in view.
    this.targetX = (x - 66);
    this.targetY = (y - 88);
    this.followSpeed = speedX;
    this.followSpeedY = speedY;
    this.settling = true;
    this.hasTarget = true;
  }

  public boolean isSettling()
  {
    return this.settling;
  }

  public void snapTo(int x, int y)
  {
    Game.cameraX = (x - 66);
    Game.cameraY = (y - 88);
    // Leaves settling as it was, so if a moveTo has not finished, update keeps stepping toward
    // that older target.
    this.hasTarget = true;
  }

  public void shake(int x, int y)
  {
    this.shakeX = Math.abs(x);
    this.shakeY = Math.abs(y);
    // The shake ends once both amplitudes reach 0, two ticks per unit of the larger one, unless
    // that takes longer than this count.
    this.shakeTicks = 10000;
    this.shaking = true;
  }

  public void follow(Entity e)
  {
    Game.selected = e;
    this.hasTarget = false;
  }

  public void followEntity(int entity) {
    Game.selected = Game.entities.findSlotById(entity);
    this.hasTarget = false;
  }

  public void update() {
    if (!this.hasTarget)
    {
      try
      {
        Game.cameraX = (Game.selected.getX() - 66 + Game.cameraLead);

        Game.cameraY = (Game.selected.getY() - 88);
      }
      catch (Exception e)
      {
        // Returning here also skips the lead and shake updates for this frame.
        System.out.println(new StringBuffer().append("Error: ").append(Game.selected).toString());
        return;
      }
      try
      {
        this.lastAngle = Game.selected.getAngle();

        if (this.lastAngle >= 0)
        {
          // Angles in 270..360 or 0..90 push the lead positive and others push it negative; the
          // limit shrinks toward 90 and 270, so angle 0 gives 45, angle 60 gives 15 and angle 300
          // gives 15.
          if ((this.lastAngle >= 270) || (this.lastAngle <= 90))
          {
            if (this.lastAngle <= 90)
              this.swayLimit = (45 - (this.lastAngle >> 1));
            else
              this.swayLimit = (this.lastAngle - 270 >> 1);
            // Example with lead 0, swayDown 0 and angle 30: the limit is 30, and the lead goes 16,
            // then 28, then 38, which is clamped to 30.
            Game.cameraLead += this.swayTable[this.swayDown];
            this.swayDown += 1;
            this.swayUp = 0;
            if (this.swayDown > 40)
              this.swayDown = 40;
            if (Game.cameraLead > this.swayLimit)
              Game.cameraLead = this.swayLimit;
          }
          else
          {
            if (this.lastAngle >= 180)
              this.swayLimit = (45 - (this.lastAngle - 180 >> 1));
            else
              this.swayLimit = (this.lastAngle - 90 >> 1);
            Game.cameraLead -= this.swayTable[this.swayUp];

            this.swayDown = 0;
            this.swayUp += 1;
            if (this.swayUp > 40)
              this.swayUp = 40;
            if (Game.cameraLead < -this.swayLimit)
              Game.cameraLead = (-this.swayLimit);
          }
        }
        else if ((Game.selected.getId() < 59908) || (Game.selected.getId() > 59912))
        {
          if (Game.selected.getFacing() != 0)
          {
            Game.cameraLead -= this.swayTable[this.swayUp];

            this.swayDown = 0;
            this.swayUp += 1;
            if (this.swayUp > 40)
              this.swayUp = 40;
            if (Game.cameraLead < -40)
              Game.cameraLead = -40;
          }
          else
          {
            Game.cameraLead += this.swayTable[this.swayDown];
            this.swayDown += 1;
            this.swayUp = 0;
            if (this.swayDown > 40)
              this.swayDown = 40;
            if (Game.cameraLead > 40)
              Game.cameraLead = 40;
          }
        }
        else {
          if (Game.cameraLead < 0)
          {
            Game.cameraLead += Math.min(2, -Game.cameraLead);
          }if (Game.cameraLead > 0)
          {
            Game.cameraLead -= Math.min(2, Game.cameraLead);
          }
        }
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    else if (this.settling) {
      // Each axis moves by its own speed and snaps onto the target once the remaining gap is
      // smaller than that speed. Example: camera 0, target 25, speed 10 gives 10, then 25 on the
      // next tick, since 20 is within 10 of the target.
      if (this.targetX < Game.cameraX)
      {
        Game.cameraX -= this.followSpeed;
        if (Math.abs(this.targetX - Game.cameraX) < this.followSpeed)
        {
          Game.cameraX = this.targetX;
        }
      } else if (this.targetX > Game.cameraX)
      {
        Game.cameraX += this.followSpeed;
        if (Math.abs(this.targetX - Game.cameraX) < this.followSpeed)
        {
          Game.cameraX = this.targetX;
        }
      }
      if (this.targetY < Game.cameraY)
      {
        Game.cameraY -= this.followSpeedY;
        if (Math.abs(this.targetY - Game.cameraY) < this.followSpeedY)
        {
          Game.cameraY = this.targetY;
        }
      } else if (this.targetY > Game.cameraY)
      {
        Game.cameraY += this.followSpeedY;
        if (Math.abs(this.targetY - Game.cameraY) < this.followSpeedY)
        {
          Game.cameraY = this.targetY;
        }
      }
      if ((this.targetX == Game.cameraX) && (this.targetY == Game.cameraY))
      {
        this.settling = false;
      }

    }

    if (this.shaking)
    {
      // Even ticks push one way and odd ticks push back by the same amounts before shrinking them,
      // so each pair of ticks nets to zero. Example: shake(3, 2) gives +3/-2 and -3/+2, then
      // continues with amplitudes 2 and 1.
      if ((this.shakeTicks & 0x1) == 0)
      {
        Game.cameraX += this.shakeX;
        Game.cameraY -= this.shakeY;
      }
      else
      {
        Game.cameraX -= this.shakeX;
        Game.cameraY += this.shakeY;
        if (this.shakeX > 0)
          this.shakeX -= 1;
        if (this.shakeY > 0)
          this.shakeY -= 1;
      }
      this.shakeTicks -= 1;
      if (this.shakeTicks < 0)
        this.shaking = false;
      if ((this.shakeX == 0) && (this.shakeY == 0)) {
        this.shaking = false;
      }
    }
  }
}
