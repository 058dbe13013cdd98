/*
 * Plays a timed script of camera and entity commands. Each update call reads the wall clock and,
 * once the current row's delay has passed, runs the next row. A row is {opcode, delay, args...},
 * and its delay is the wait after it runs before the following row. Commands reach the camera,
 * entities, effects and tiles through Game's static fields.
 */
package com.melnobex.Worms2;

public class CutScene
{
  public boolean finished = true;
  int[][] script;
  /**
   * Starts at -1 so the first row to run is row 0; with lastTime and delay still 0, it runs on the
   * first update.
   */
  int step = -1;
  long now;
  long lastTime;
  long delay;
  boolean cameraFollow = false;

  public void update() { this.now = System.currentTimeMillis();

    if (this.now - this.lastTime >= this.delay)
    {

      this.step += 1;
      if (this.step == this.script.length)
      {
        this.finished = true;
        
        System.out.println("cut scene SCENE COMPLETE");
        return;
      }

      // Read before the command runs, and lastTime is set after it, so this delay counts from this
      // row.
      this.delay = this.script[this.step][1];
      // An opcode outside 0..11 does nothing but still waits its delay.
      switch (this.script[this.step][0])
      {
      case 0:
        spawnEntity(this.script[this.step][2], this.script[this.step][3], this.script[this.step][4], this.script[this.step][5], this.script[this.step][6]);

        break;
      case 1:
        moveEntity(this.script[this.step][2], this.script[this.step][3], this.script[this.step][4]);

        break;
      case 2:
        actionEntity(this.script[this.step][2], this.script[this.step][3]);

        break;
      case 3:
        focusCamera(this.script[this.step][2], this.script[this.step][3]);

        break;
      case 4:
        panCamera(this.script[this.step][2], this.script[this.step][3], this.script[this.step][4], this.script[this.step][5]);

        break;
      case 5:
        Game.selected.activate();

        break;
      case 6:
        Game.selected.deactivate();
        Game.selected.doAction(0);

        break;
      case 7:
        // Unlike opcode 3, this takes an index into Game.entityIds rather than an entity id.
        Game.camera.followEntity(Game.entityIds[this.script[this.step][2]]);

        cameraFollow = true;
        break;
      case 8:
        cameraFollow = false;

        break;
      case 9:
        Game.camera.shake(this.script[this.step][2], this.script[this.step][3]);

        break;
      case 10:
        Game.effects.spawnDefault(this.script[this.step][2], this.script[this.step][3], this.script[this.step][4], this.script[this.step][5], this.script[this.step][6]);

        break;
      case 11:
        Game.tiles[this.script[this.step][2]][this.script[this.step][3]] = (short)this.script[this.step][4];
      }

      this.lastTime = this.now;
    }

    // While following, clearing hasTarget on every update overrides any snapTo or moveTo row, so
    // the camera keeps tracking Game.selected until opcode 8.
    if (this.cameraFollow)
      Game.camera.hasTarget = false;
  }

  public void finish()
  {
    this.finished = true;
  }

  private void focusCamera(int x, int y) {
    // An x of -1 means y is an entity id to follow rather than a coordinate.
    if (x == -1)
      Game.camera.followEntity(y);
    else
      Game.camera.snapTo(x, y);
    System.out.println("cut scene FOCUS CAMERA");
  }

  private void panCamera(int x, int y, int speedX, int speedY) {
    Game.camera.moveTo(x, y, speedX, speedY);
    System.out.println("cut scene PAN CAMERA");
  }

  public void spawnEntity(int kind, int x, int y, int id, int facing) {
    Game.entities.spawnDefault(kind, x, y, id, facing);
    System.out.println(new StringBuffer().append("cut scene SPAWN ENTITY ").append(id).append(" at ").append(x).append(",").append(y).toString());
  }

  private void moveEntity(int entity, int x, int y)
  {
    Game.entities.findSlotById(entity).moveTo(x, y);
    System.out.println(new StringBuffer().append("cut scene MOVE ENTITY ").append(entity).append(" to ").append(x).append(",").append(y).toString());
  }

  private void actionEntity(int entity, int action) {
    Game.entities.findSlotById(entity).doAction(action);
    System.out.println(new StringBuffer().append("cut scene ACTION ENTITY ").append(entity).append(" do ").append(action).toString()); }

}
