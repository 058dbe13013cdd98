package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

public abstract class Entity
{
  public void collide(AnimatedSprite[] project, int difference, int viewHeight, int spriteHeight, int i, int j, int k)
  {
  }

  public void update()
  {
  }

  public void render(Graphics g, int w, int h)
  {
  }

  public boolean isDone()
  {
    return false;
  }

  public boolean isMoving() {
    return false;
  }

  public void setActive(boolean b) {
  }

  public int getTeam() {
    return -1;
  }

  public int getX() {
    return -1;
  }

  public int getY() {
    return -1;
  }

  public int getStance() {
    return -1;
  }

  public int getMode() {
    return -1;
  }

  public void setFacing(int dir) {
  }

  public void setLabel(String label) {
  }

  public void activate() {
  }

  public void deactivate() {
  }

  public boolean hitTest(int x, int y) {
    return false;
  }

  public boolean canAct(int id) {
    return false;
  }

  public int getAngle() {
    return -1;
  }

  public boolean isAffected(int mask) {
    return false;
  }

  public AnimatedSprite getSprite()
  {
    return null;
  }

  public void onDamage(int amount) {
  }

  public void applyImpulse(int x, int y, int weapon) {
  }

  public void setBounds(int x, int y, int w, int h) {
  }

  public void moveBy(int dx, int dy, int frame) {
  }

  public void setPath(int[] path, boolean blocking) {
  }

  public void setWeaponSlot(byte weapon) {
  }

  public boolean inRange(int slot, int type) {
    return false;
  }

  public void onTurnStart()
  {
  }

  public void setTarget(int tx, int ty, int damage)
  {
  }

  public void onTurnEnd()
  {
  }

  public void reset()
  {
  }

  public void setPower(int effect)
  {
  }

  public void step()
  {
  }

  public Entity()
  {
  }
}
