package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

// What a level places besides the worms: the prop at the active team's place (kind 3, id 543)
// and the challenge target (kind 4, id 64206). start() lets it down onto the land; a blast
// near the target wins the challenge round.
public class WaitSprite extends Entity {
	public boolean done;
	int kind, id, x, y;

	public void init(AnimatedSprite[] skins, int px, int py, int spawnKind, int team, int flags, int weapon) {
		kind = spawnKind;
		id = team;
		x = px;
		y = py;
		done = false;
	}

	public void start() {
		// Needs land somewhere straight below (x, y); the loop steps down one pixel at a time
		// until it finds it.
		while (!Game.solidAt(x, y)) {
			y++;
		}
		done = true;
	}

	public void blastAt(int bx, int by, int power) {
		// Squared distances avoid a root. Only the target (kind 4) reacts, to blasts under 24
		// pixels away; power is not used.
		if (kind == 4 && (bx - x) * (bx - x) + (by - y) * (by - y) < 24 * 24) {
			Game.roundWon = true;
		}
	}

	public void render(Graphics g, int camX, int camY) {
		// The bottom-centre anchor puts the image's foot at (x, y), the land that start() found.
		g.drawImage(Game.goalImage, x - camX, y - camY, Graphics.HCENTER | Graphics.BOTTOM);
	}

	public boolean isActive() {
		return true;
	}

	public int getId() {
		return id;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
