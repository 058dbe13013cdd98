package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws a frame animation from one or more horizontal strip images, with one Sprite per image.
 * Frames are numbered across the images: with `columns` frames per image, frame f lives in image f
 * / columns at position f % columns.
 */
public class AnimatedSprite {
		public int sourceCount; // Number of source images to animate
		public int columns;
		public int frameIndex; // Index vs loaded Sprite frames
		int rotationDivisor;
		boolean rotating = false;
		public Sprite sprites[]; // Array of sprites - use one per
		// sequence
		public int currentSprite;
		int frameInRow; // temp value to cache index

		// Clipping region set by setClip
		public int clipX;
		public int clipY;
		public int clipWidth;
		public int clipHeight;
		// Limits of the visible drawing area
		public int clipRight = 132;
		public int clipBottom = 176 - Game.bottomBarHeight;
		public static byte TRANSFORM_NONE = 0;
		public static byte TRANSFORM_MIRROR = (byte) 1;
		public static byte TRANSFORM_FLIP = (byte) 2;
		public static byte TRANSFORM_ROTATE = (byte) 3;
		private int transform = TRANSFORM_NONE;
		private int frameDelay; // Delay between animation
		// frames
		private long lastFrameTime;
		public static byte DIRECTION_FORWARD = (byte) 2;
		public static byte DIRECTION_BACKWARD = (byte) 3;
		private int direction = DIRECTION_FORWARD;
		public static byte LOOP_CYCLE = (byte) 4;
		public static byte LOOP_REVERSE = (byte) 5;
		public static byte LOOP_ONCE = (byte) 6;
		public static byte LOOP_STILL = (byte) 7;
		public boolean finished = false; // If play_once flag is
		// set, finished will be set
		// true once played
		// through

		private int loopMode = LOOP_CYCLE;
		public int frameWidth;
		public int frameHeight;
		public int refX;
		public int refY;
		public boolean multiFrame = true;
		public int sequenceLength;
		public Image image; // Current image - could use for drawing
		private boolean initialized = false;
		private boolean ready = false;

		private long[][] savedStates; // Alt. states for sprite
		private int savedIndex;
		private boolean[] slotUsed;
		int savedClipX, savedClipY, savedClipWidth, savedClipHeight;
		int visibleWidth;

		/**
		 * Each image is cut into chunkSize equal-width frames, so sequenceLength ends as
		 * imgfiles.length * chunkSize (3 files of 6 give 18). It grows before the image loads, so
		 * a file that fails still counts and its sprites entry stays null.
		 */
		public AnimatedSprite(String imgfiles[], int chunkSize) {
				sourceCount = imgfiles.length;
				columns = chunkSize;
				frameIndex = 0;

				sequenceLength = 0;
				// Load source images
				sprites = new Sprite[imgfiles.length];
				for (byte i = 0; i < imgfiles.length; i++) {
						try {
								sequenceLength += chunkSize;
								image = Image.createImage(imgfiles[i]);
								frameWidth = (image.getWidth() / chunkSize);
								// The reference pixel sits at the frame centre (a 24x20 frame
								// gives 12,10), so transforms and setRefPixel act about the
								// centre.
								refX = frameWidth >> 1;
								frameHeight = image.getHeight();
								refY = frameHeight >> 1;
								currentSprite = i;
								sprites[currentSprite] = new Sprite(image, frameWidth,
												frameHeight);
								sprites[currentSprite].defineReferencePixel(refX, refY);

								// Sequence array sized for the full series
								int[] frames = new int[sequenceLength];
								for (int n = 0; n < chunkSize; n++) {
										frames[n] = n;
								}
								setFrameSequence(frames);
								setClip(0, 0, frameWidth, frameHeight);
						} catch (Exception e) {
								System.out.println("Failed to load " + imgfiles[i]);
								e.printStackTrace();
						}
				}

				// Runs after the loop, so currentSprite moves back from the last image to the
				// first.
				setFrame(0);
				// Scale factor: (degrees * rotationDivisor) >> 16 selects a frame
				rotationDivisor = sequenceLength * 182;
		}

		// For single image files
		public AnimatedSprite(String imgfile, int columns) {
				// Here columns is only the frame count and the columns field stays 0. multiFrame
				// must stay false, or setFrame would divide by zero.
				multiFrame = false;
				try {
						sequenceLength = columns;
						image = Image.createImage(imgfile);
						frameWidth = image.getWidth() / sequenceLength;
						refX = frameWidth >> 1;
						frameHeight = image.getHeight();
						refY = frameHeight >> 1;
						rotationDivisor = sequenceLength * 182;
						currentSprite = 0;
						sprites = new Sprite[1];
						sprites[currentSprite] = new Sprite(image, frameWidth,
										frameHeight);
						sprites[currentSprite].defineReferencePixel(refX, refY);
						// Initialize the sprite to the first frame
						setFrame(0);

						int[] frames = new int[sequenceLength];
						for (int i = 0; i < sequenceLength; i++)
								frames[i] = i;
						setFrameSequence(frames);
						setClip(0, 0, frameWidth, frameHeight);
				} catch (Exception e) {
						System.out.println("Failed to load " + imgfile);
						e.printStackTrace();
				}
		}

		/**
		 * Takes an angle in degrees. 182 is just under 65536/360, so the frame is about degrees *
		 * sequenceLength / 360. With 18 frames, 90 gives (90*3276)>>16 = 4 and 360 gives 17, so a
		 * full turn stays in range. A frame out of range, such as one from a negative angle,
		 * throws inside setFrame and falls back to frame 0.
		 */
		public void setRotation(int frame) {
				try {
						// Map the angle onto the frame sequence
						setFrame((frame * rotationDivisor) >> 16);
						setTransform(TRANSFORM_NONE);
						rotating = true;
				} catch (Exception e) {
						System.out.println("setRotationFrame(" + frame
										+ ") failed: divided by " + rotationDivisor);
						setFrame(0);
				}
		}

		// Returns value between 0 and sequence length
		public int getFrame() {
				// In multi-image mode this is the position within sprites[currentSprite] only.
				// With 6 columns, frame 8 reads back as 2.
				return sprites[currentSprite].getFrame();
		}

		public void setFrame(int frame) {
				// With 6 columns, frame 8 selects image 1, position 2. A frame at or past
				// sourceCount * columns indexes past sprites and throws.
				if (multiFrame) {
						// Convert frame value to set of repeating frames
						// If > sequence length, frame offset needed
						frameInRow = frame % columns;

						// Select the source sprite holding this frame
						currentSprite = frame / columns;

						// Set frame immediately
						sprites[currentSprite].setFrame(frameInRow);

				} else {
						sprites[currentSprite].setFrame(frame);
				}
		}

		public void setFrameSequence(int[] newSequence) {
				sprites[currentSprite].setFrameSequence(newSequence);
		}

		public void reset() {
				sprites[currentSprite].setFrame(0);
				finished = false;
		}

		/**
		 * Multi-image mode steps its own counter frameIndex, which setFrame and setRotation do not
		 * touch. After a direct setFrame, the next advance continues from frameIndex, not from the
		 * frame shown.
		 */
		private void advanceFrame() {
				if (multiFrame) {
						frameIndex++;
						// In LOOP_ONCE the wrap sets finished but still shows frame 0, so the
						// animation rests on its first frame.
						if (frameIndex == sequenceLength) {
								frameIndex = 0;
								if (loopMode == LOOP_ONCE)
										finished = true;
						}
						setFrame(frameIndex);
				} else {
						sprites[currentSprite].nextFrame();

						// nextFrame wraps to the first frame past the last one
						if (loopMode == LOOP_ONCE
										&& sprites[currentSprite].getFrame() == 0)
								finished = true;
				}
		}

		/**
		 * Steps back only within the current Sprite and never sets finished.
		 */
		private void retreatFrame() {
				sprites[currentSprite].prevFrame();
		}

		public void setClip(int x, int y, int width, int height) {
				clipX = x;
				clipY = y;
				clipWidth = width;
				clipHeight = height;
		}

		/**
		 * Returns true if the specified coordinates are within the images frame.
		 * 
		 * @param x
		 *                the x coordinate to be checked
		 * @param y
		 *                the y coordinate to be checked
		 * @param full
		 *                ignored
		 * @return true if the specified coordinates are within the frame
		 */
		public boolean contains(int x, int y, boolean full) {
				// Edges are inclusive, so the tested box is frameWidth+1 by frameHeight+1 pixels
				// from the Sprite's top-left corner, not from its reference pixel.
				if (x >= sprites[currentSprite].getX()
								&& x <= sprites[currentSprite].getX() + frameWidth
								&& y >= sprites[currentSprite].getY()
								&& y <= sprites[currentSprite].getY() + frameHeight) {
						return true;
				} else {
						return false;
				}
		}

		/**
		 * While rotating is set, every mode draws untransformed, but the mode is still kept in
		 * transform so swapState saves it. FLIP is a 180-degree turn and ROTATE a vertical flip.
		 * Any other value leaves the Sprite's transform as it was.
		 */
		public void setTransform(int mode) {
				transform = mode;
				if (transform != TRANSFORM_NONE && !rotating) {
						if (transform == TRANSFORM_MIRROR) {
								sprites[currentSprite].setTransform(Sprite.TRANS_MIRROR);
						} else if (transform == TRANSFORM_FLIP) {
								sprites[currentSprite].setTransform(Sprite.TRANS_ROT180);
						} else if (transform == TRANSFORM_ROTATE) {
								sprites[currentSprite].setTransform(Sprite.TRANS_MIRROR_ROT180);
						}
				} else {
						sprites[currentSprite].setTransform(Sprite.TRANS_NONE);
				}
		}

		public void setFrameDelay(int delay) {
				frameDelay = delay;
		}

		public void setLoopMode(byte play_mode) {
				loopMode = play_mode;
		}

		public int getFrameWidth() {
				return frameWidth;
		}

		public void setRefPixel(int x, int y) {
				sprites[currentSprite].setRefPixelPosition(x, y);
		}

		// Alternate state arrays
		public void allocateStates(int slots) {
				// Slot layout: 0 x, 1 y, 2 transform, 3 rotating (1/0), 4 frame, 5 last frame
				// time, 6 finished (1/0), 7 loop mode, 8 sprite index. savedIndex 0 means the
				// first swapState saves into slot 0.
				savedStates = new long[slots][9]; // 9 fields per slot
				savedIndex = 0;
				slotUsed = new boolean[slots];
		}

		// Swap the current state arrays
		// Set temporary state values - saved during paint
		public void swapState(int slot) {
				// Saves the live state into the slot last loaded, then loads `slot` and makes it
				// current. allocateStates must run first. slot must lie in 0..slots-1, because
				// this write throws before the length check below, so the -1 from acquireSlot must
				// not be passed. A slot never saved loads zeros: position 0,0, no transform, frame
				// 0, loop mode 0 (none of the LOOP_ values) and sprite 0.
				slotUsed[slot] = true;
				// Save current values
				savedStates[savedIndex][0] = sprites[currentSprite].getX();
				savedStates[savedIndex][1] = sprites[currentSprite].getY();
				savedStates[savedIndex][2] = transform;
				if (rotating)
						savedStates[savedIndex][3] = 1;
				else
						savedStates[savedIndex][3] = 0;

				savedStates[savedIndex][4] = sprites[currentSprite].getFrame();
				if (finished)
						savedStates[savedIndex][6] = 1;
				else
						savedStates[savedIndex][6] = 0;

				savedStates[savedIndex][7] = loopMode;

				savedStates[savedIndex][8] = currentSprite;
				// Set new values
				if (slot < savedStates.length) {
						sprites[currentSprite].setPosition(
										(int) savedStates[slot][0], (int) savedStates[slot][1]);

						transform = (int) savedStates[slot][2];

						// rotating is set before setTransform because setTransform reads it.
						if ((int) savedStates[slot][3] == 1) {
								rotating = true;
								setTransform(TRANSFORM_NONE);
						} else {
								rotating = false;
								setTransform(transform);
						}

						sprites[currentSprite].setFrame((int) savedStates[slot][4]);

						if ((int) savedStates[slot][6] == 1)
								finished = true;
						else
								finished = false;

						loopMode = (int) savedStates[slot][7];

						// Change current image BEFORE assigning state index
						currentSprite = (int) savedStates[slot][8];

						savedIndex = slot;
				}
		}

		/**
		 * Only frees the slot for acquireSlot. Its saved values stay, and a later swapState still
		 * loads them.
		 */
		public void releaseSlot(int n) {
				slotUsed[n] = false;
		}

		/**
		 * Returns the lowest free slot and marks it used. Returns -1 when all slots are taken or
		 * allocateStates never ran.
		 */
		public int acquireSlot() {
				if (slotUsed != null) {
						for (int n = 0; n < slotUsed.length; n++) {
								if (slotUsed[n] == false) {
										slotUsed[n] = true;
										return n;
								}
						}
						return -1;
				} else {
						return -1;
				}
		}

		public void paint(Graphics g) {
				// Get the current clipping rectangle to restore
				// after clipping image for drawing
				savedClipX = g.getClipX();
				savedClipY = g.getClipY();
				savedClipWidth = g.getClipWidth();
				savedClipHeight = g.getClipHeight();

				// First test: Out of visible X range?
				if (sprites[currentSprite].getX() > clipRight) {
						return;
				}

				// Second test: Out of visible Y range?
				if (sprites[currentSprite].getY() > clipBottom) {
						return;
				}

				// Third test: Right portion of frame need clipping?
				if (sprites[currentSprite].getX() + frameWidth > clipRight) {
						// With x = 120, frameWidth 24 and clipRight 132, 12 pixels are shown.
						visibleWidth = clipRight - sprites[currentSprite].getX();
				} else {
						visibleWidth = frameWidth;
				}

				if (sprites[currentSprite].getY() + frameHeight > clipBottom) {
						g.setClip(sprites[currentSprite].getX(),
										sprites[currentSprite].getY(), visibleWidth,
										clipBottom - sprites[currentSprite].getY());
				} else {
						g.setClip(sprites[currentSprite].getX(),
										sprites[currentSprite].getY(), visibleWidth,
										frameHeight);
				}
				sprites[currentSprite].paint(g);
				// Gives back the caller's clip so later drawing is not confined to this frame.
				g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);

				// Restore the last frame time of the current state slot
				if (savedStates != null)
						lastFrameTime = savedStates[savedIndex][5];

				// Do not animate frames if flag set for LOOP_STILL
				if ((loopMode != LOOP_STILL)
								&& (System.currentTimeMillis() - lastFrameTime > frameDelay)
								&& !finished) {
						// The advance happens after drawing, so the new frame shows on the next
						// paint. With frameDelay 0 it advances on every paint at least 1 ms after
						// the last advance.
						if (direction == DIRECTION_FORWARD)
								advanceFrame();
						else
								retreatFrame();
						lastFrameTime = System.currentTimeMillis();

						// Save the frame time if need state slot
						if (savedStates != null) {
								// Save updated time
								savedStates[savedIndex][5] = lastFrameTime;
						}
				}
		}
}
