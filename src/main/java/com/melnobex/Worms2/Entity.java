/*
 * Base type for game objects in which every method is a no-op or returns a fixed default: -1 from
 * the int getters, false from the boolean queries and actions, and null from getSprite. Subclasses
 * override only what they support.
 */
package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

public abstract class Entity
{
  public void init(AnimatedSprite[] sprites, int x, int y, int kind, int id, int facing, int extra)
  {
  }

  public void update()
  {
  }

  public void render(Graphics g, int cameraX, int cameraY)
  {
  }

  public boolean isActive()
  {
    return false;
  }

  public boolean isDead() {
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

  public int getId() {
    return -1;
  }

  public int getFacing() {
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

  public boolean moveTo(int x, int y) {
    return false;
  }

  public boolean doAction(int action) {
    return false;
  }

  public int getAngle() {
    // A negative angle sends CameraController.update to its facing-based lead, so entities that
    // never aim can keep this default.
    return -1;
  }

  public boolean setPowerLevel(int level) {
    return false;
  }

  public AnimatedSprite getSprite()
  {
    return null;
  }

  public void setHitPower(int power) {
  }

  public void allocate(int kind, int poolSlot, int unused) {
  }

  public void launch(int x, int y, int speedX, int speedY) {
  }

  public void blastAt(int x, int y, int power) {
  }

  public void setAmmo(int[] ammo, boolean limited) {
  }

  public void setWeaponSlot(byte weapon) {
  }

  public boolean inRange(int x, int y) {
    return false;
  }

  public void release()
  {
  }

  public void fire(int angle, int power, int offset)
  {
  }

  public void saveLinkState()
  {
  }

  public void loadLinkState()
  {
  }

  public void setLinkSlot(int slot)
  {
  }

  public void markOut()
  {
  }

  public Entity()
  {
  }
}
