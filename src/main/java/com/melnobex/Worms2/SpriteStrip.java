package com.melnobex.Worms2;

// An AnimatedSprite under the loader's name, with the loader's mode names. Every strip keeps
// a state slot for each worm of the pool that draws it (AnimatedSprite.swapState).
public class SpriteStrip extends AnimatedSprite {
	public static final byte MODE_CYCLE = LOOP_CYCLE;
	public static final byte MODE_MANUAL = LOOP_STILL;
	public static final byte MODE_SEQUENCE = LOOP_ONCE;
	/**
	 * REPEAT_FOREVER has the same value as MODE_CYCLE, so setRepeat(REPEAT_FOREVER) does what
	 * setMode(MODE_CYCLE) does.
	 */
	public static final byte REPEAT_FOREVER = LOOP_CYCLE;

	public SpriteStrip(String image, int frames) {
		super(image, frames);
		// Ten state slots, one for each worm of the pool that can draw this strip.
		allocateStates(10);
	}

	public SpriteStrip(String[] images, int frames) {
		super(images, frames);
		allocateStates(10);
	}

	public void setMode(byte mode) {
		setLoopMode(mode);
	}

	/**
	 * No repeat count is kept; the value goes straight in as a loop mode.
	 */
	public void setRepeat(byte repeat) {
		setLoopMode(repeat);
	}

	// The reference pixel stays at the centre: a worm stands where posY + refY, half the
	// frame height, meets the land.
	public void setAnchor(int anchor) {
	}
}
