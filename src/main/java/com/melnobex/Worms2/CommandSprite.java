package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

// The shot in flight (ids 59908..59911; the worms fire 59908). The worm picks its weapon
// (setWeaponSlot) and launches it from x,y with a speed (launch; speeds in 1/32768 pixels a frame).
// Gravity and the turn's wind move it; where it meets land or a worm it bursts: a crater in
// both terrain halves, worms knocked back and hurt, an explosion, and the turn is over.
// The shotgun flies straight; dynamite (weapon 6) lies where it lands until its fuse burns.
public class CommandSprite extends Entity {
	/**
	 * Added to vy every frame. With 15 fraction bits, 3277 is about 0.1 pixel a frame per frame.
	 */
	static final int GRAVITY = 3277;
	int id, weapon, x, y, vx, vy, ticks;
	boolean flying;

	public void init(AnimatedSprite[] skins, int px, int py, int kind, int team, int flags, int weaponInfo) {
		id = team;
		// Positions keep 15 fraction bits, so px 10 is stored as 327680; getX and getY shift them
		// back.
		x = px << 15;
		y = py << 15;
	}

	public void setActive(boolean state) {
		flying = state;
	}

	public void setWeaponSlot(byte slot) {
		weapon = slot;
	}

	public void launch(int px, int py, int speedX, int speedY) {
		x = px << 15;
		y = py << 15;
		// Weapon 5 keeps the full speed and skips gravity and wind in update. Every other weapon
		// starts at a quarter of the given speed.
		vx = weapon == 5 ? speedX : speedX >> 2;
		vy = weapon == 5 ? speedY : speedY >> 2;
		ticks = 0;
		flying = true;
	}

	public void update() {
		if (!flying) {
			return;
		}
		ticks++;
		if (weapon != 5) {
			vy += GRAVITY;
			vx += Game.windValue >> 8;
		}
		// Four quarter moves a frame, so land is probed at each quarter. The loop stops early once
		// the shot is no longer flying.
		for (int step = 0; step < 4 && flying; step++) {
			x += vx >> 2;
			y += vy >> 2;
			// Leaving the 510-pixel-wide level, or falling more than 16 pixels below levelHeight,
			// ends the turn with no crater.
			if (getX() < 0 || getX() >= 510 || getY() > Game.levelHeight + 16) {
				flying = false;
				Game.dynamiteActive = false;
				Game.checkRound = true;
			} else if (Game.solidAt(getX(), getY()) || touchesWorm()) {
				// Before tick 60, counted from launch rather than from landing, dynamite backs out
				// one quarter move and stops. Gravity pushes it back in every frame until the
				// count passes and it bursts.
				if (weapon == 6 && ticks < 60) {
					y -= vy >> 2;
					vx = 0;
					vy = 0;
				} else {
					// Radius and power: weapon 5 gets 8 and 30, dynamite 28 and 120, the rest 20
					// and 60.
					burst(weapon == 5 ? 8 : weapon == 6 ? 28 : 20, weapon == 5 ? 30 : weapon == 6 ? 120 : 60);
				}
			}
		}
	}

	boolean touchesWorm() {
		for (int i = 0; i < Game.entities.slotCount; i++) {
			Entity e = Game.entities.slots[i];
			// Skips the firing worm and anything outside teams 10 to 12. A hit is a box 11 pixels
			// wide and 19 tall around the shot.
			if (e != BluetoothGameplayCanvas.activeWorm && e.getTeam() >= 10 && e.getTeam() <= 12 && e.isActive()
					&& !e.isDead() && Math.abs(e.getX() - getX()) < 6 && Math.abs(e.getY() - getY()) < 10) {
				return true;
			}
		}
		return false;
	}

	void burst(int radius, int power) {
		flying = false;
		Graphics g = Game.terrainImage.getGraphics();
		g.setColor(Game.skyColor);
		g.fillArc(getX() - radius, getY() - radius, radius << 1, radius << 1, 0, 360);
		g = Game.terrainWrapImage.getGraphics();
		g.setColor(Game.skyColor);
		// Both halves get the fill, so a crater across the seam at 255 cuts both. At x 300 with
		// radius 20, the right image clears columns 25 to 65.
		g.fillArc(getX() - radius - 255, getY() - radius, radius << 1, radius << 1, 0, 360);
		if (Game.inGame) {
			// The crater as x, y, width, height: radius 20 at 100,50 gives 80, 30, 40, 40.
			Game.arcBounds[0] = getX() - radius;
			Game.arcBounds[1] = getY() - radius;
			Game.arcBounds[2] = radius << 1;
			Game.arcBounds[3] = radius << 1;
			Game.turnBanner = true;
		}
		Game.entities.blastAll(getX(), getY(), power);
		Game.effects.spawnDefault(32, getX(), getY(), 0, 0);
		Game.effects.burst(getX(), getY());
		Game.effects.play(0, 1);
		Game.camera.shake(3, 3);
		Game.dynamiteActive = false;
		Game.checkRound = true;
	}

	public void render(Graphics g, int camX, int camY) {
		if (flying) {
			g.setColor(weapon == 6 ? 0xC00000 : 0x202020);
			g.fillArc(getX() - camX - 2, getY() - camY - 2, 5, 5, 0, 360);
		}
	}

	public boolean isActive() {
		return true;
	}

	public int getId() {
		return id;
	}

	/**
	 * The arithmetic shift rounds toward minus infinity, so a point just left of 0 reads -1 and
	 * counts as outside.
	 */
	public int getX() {
		return x >> 15;
	}

	public int getY() {
		return y >> 15;
	}
}
