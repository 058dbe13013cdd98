package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

// The game's short-lived effects, made by the loader: 32 an explosion, 33 a smoke trail,
// 34 a piece of debris. Positions and speeds are in 1/32768 pixels.
public class StateHolder {
	/**
	 * Fixed pool of 48 effects; a spawn while it is full is dropped without notice.
	 */
	static final int MAX = 48;
	int[] code = new int[MAX], x = new int[MAX], y = new int[MAX], dx = new int[MAX], dy = new int[MAX];
	int[] age = new int[MAX];
	int count;

	public void spawnDefault(int kind, int px, int py, int vx, int vy) {
		if (count < MAX) {
			code[count] = kind;
			// Positions shift into 1/32768 pixels. Speeds are divided by four on the way in, so a
			// vx of 1 << 17 moves one pixel a tick.
			x[count] = px << 15;
			y[count] = py << 15;
			dx[count] = vx >> 2;
			dy[count] = vy >> 2;
			age[count++] = 0;
		}
	}

	public void spawnAt(int px, int py) {
		spawnDefault(32, px, py, 0, 0);
	}

	public void burst(int px, int py) {
		for (int i = 0; i < 6; i++) {
			// Each unit of the sideways random term is a quarter pixel a tick; each unit of the
			// upward term is a whole pixel a tick.
			spawnDefault(34, px, py, (Game.random(9) - 4) << 15, -(Game.random(4) + 2) << 17);
		}
	}

	public void clear() {
		count = 0;
	}

	public void update() {
		int n = 0;
		for (int i = 0; i < count; i++) {
			x[i] += dx[i];
			y[i] += dy[i];
			if (code[i] == 34) {
				// Only debris has gravity: a quarter pixel a tick is added to its fall speed every
				// tick.
				dy[i] += 8192;
			} else {
				// Explosions and smoke lose a quarter of their speed each tick.
				dx[i] -= dx[i] >> 2;
				dy[i] -= dy[i] >> 2;
			}
			// Lifetimes are 20 ticks for debris, 14 for smoke and 12 for explosions. Survivors are
			// packed to the front in order.
			if (++age[i] < (code[i] == 34 ? 20 : code[i] == 33 ? 14 : 12)) {
				code[n] = code[i];
				x[n] = x[i];
				y[n] = y[i];
				dx[n] = dx[i];
				dy[n] = dy[i];
				age[n++] = age[i];
			}
		}
		count = n;
	}

	public void draw(Graphics g, int camX, int camY) {
		for (int i = 0; i < count; i++) {
			AnimatedSprite strip = code[i] == 32 ? Game.boomStrip : code[i] == 33 ? Game.smokeBigStrip : Game.debrisStrip;
			strip.setFrame(age[i] % strip.sequenceLength);
			strip.setRefPixel((x[i] >> 15) - camX, (y[i] >> 15) - camY);
			strip.paint(g);
		}
	}

	// Explosions over the sprite, as it stands on the screen
	public int countHits(AnimatedSprite sprite, int camX, int camY, int power) {
		int hits = 0;
		for (int i = 0; i < count; i++) {
			if (code[i] == 32 && sprite.contains((x[i] >> 15) - camX, (y[i] >> 15) - camY, false)) {
				hits++;
			}
		}
		return hits;
	}

	// Only the explosion sound is loaded; it plays the given number of times
	public void play(int sound, int times) {
		try {
			if (Game.soundEnabled) {
				// A started Player must be stopped before setLoopCount, which throws otherwise.
				Game.explosionPlayer.stop();
				Game.explosionPlayer.setLoopCount(times);
				Game.explosionPlayer.start();
			}
		} catch (Exception e) {
		}
	}
}
