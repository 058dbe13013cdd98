/*
 * Models one worm, driven by the keys or by a built-in aiming routine. Its state index picks which
 * of its sprites is drawn and collision-tested. Once per tick, update() eases the shown health
 * toward real health and applies terrain and effect collisions. It then handles falling off the
 * level, death and blast knockback, and for the active worm turns input into walking, aiming,
 * charging, weapon switching and fire(). render() draws the worm, charge arc, aimer, health number
 * and held weapon relative to the camera. saveLinkState and loadLinkState copy fields to and from
 * the GameState.wormStates row picked by wormIndex, which setLinkSlot assigns.
 */
package com.melnobex.Worms2;

import javax.microedition.lcdui.Graphics;

public class Worm extends Entity
{
	/**
	 * State values are used directly as indexes into sprites, so sprites needs an entry for every
	 * state that gets set; recoil uses index 8.
	 */
	final int stateRecoil = 8, stateCrosshair = 6, stateJump = 2, stateWalk = 0, stateCrouch = 3;
	int state = 0;
	final int stateJetpack = 4, stateAim = 5, stateDead = 7, stateStand = 1;
	int defaultState = 1, defaultPower = GameState.startPower;
	boolean dead = false;
	private final byte weaponNone = 0, weaponRocket = 1, weaponMortar = 2, weaponBanana = 3;
	String label = null;
	boolean turning;
	int jumpStrength = 8;
	int targetIndex = -1;
	int maxPower = 10;
	int hitCount = 0, frameCounter = 0;
	int health = 100;
	int displayHealth = 100, healthBarTimer = 0, healthBarDelay = 20;
	int[] jumpForces = {18, 17, 16, 13, 9, 7, 6, 5, 4, 3, 3, 2, 2, 2, 2, 2};
	int fallTicks = 0;
	boolean wasFalling = false, needsSnap = true;
	boolean active = true, hasFired = false, hasJumped = false, selected = false, exploding = false;
	int explodeTimer = 0;
	boolean moveLeft = false, moveRight = false, rotateLeft = false, rotateRight = false, charging = false;
	boolean walkingToTeam = false;
	int lastX = 0, stuckCount = 0;
	boolean nextWeapon = false, previousWeapon = false, chargingShot = false, releaseShot = false, aimingDown = false;
	int aimMode = 0, angle = -1, hitPower = 10, posX = 0, posY = 0, teamIndex = 0, facing = 0, entityId = 0;
	int screenX = 0, screenY = 0, startX = 0, startY = 0, targetX = -1, targetY = -1;
	boolean noTarget = true;
	int slideX = 0, slideY = 0;
	boolean idle = true, hitThisTurn = false;
	int strengthScale = 256, age = 0, deathSound;
	int[] baseAngles;
	int shakeX = 0, powerLevel = 0, wobble = 0, chargeTicks = 0;
	boolean knockedBack = false;
	int velocityX = 0, velocityY = 0;
	/**
	 * aimTarget of -1 means the auto routine has no angle yet; targetDistance starts huge so the
	 * first candidate found in the scan is always nearer.
	 */
	int aimTarget = -1, autoFirePower = 19, scanIndex = 0, targetDistance = 100000000;
	int index = 0, owner = 0, step = 1;
	public AnimatedSprite[] sprites;
	int collisions;
	int spawnCount = 1, spawnDelay = 0, offsetX = 0, offsetY = 0;
	int arcX, arcY, stepX, stepY, arcIndex, arcSize;
	long impulse = 0, deltaX = 0, deltaY = 0;
	boolean computerControlled = false;
	private byte weapon;
	private final byte  weaponDynamite = 6, weaponAirstrike = 7, weaponShotgun = 5, weaponSheep = 8, weaponLast = 9;
	boolean switchLatch = false;
	/**
	 * Indexed by weapon id. A value of -1 means unlimited: charging accepts it and fire() only
	 * decrements positive counts.
	 */
	private int[] ammo = {-1, 2, 3, 1, 1, 3, 2, 1, 1, 1};
	private boolean limitedAmmo;
	public int wormIndex;

	/**
	 * Stores the spawn values and sets the aim to 180 when facing 1, else 0. It takes one sprite
	 * slot per animation into baseAngles, which every later swapState and release() pass back.
	 */
	public void init(AnimatedSprite[] sprites, int posX, int posY, int teamIndex, int entityId, int facing, int deathSound)
	{
		this.sprites = sprites;
		this.posX = posX;
		this.posY = posY;
		startX = posX;
		startY = posY;
		this.teamIndex = teamIndex;
		this.facing = facing;
		if(this.facing == 1)
			angle = 180;
		else
			angle = 0;
		this.entityId = entityId;
		baseAngles = new int[this.sprites.length];
		
		for (int i = 0; i < sprites.length; i++)
			baseAngles[i] = sprites[i].acquireSlot();
		
		this.deathSound = deathSound;
		
		// Drops 6 pixels at a time until the reference point is inside solid ground, then rises
		// one pixel at a time until it is clear, leaving the worm resting on the surface.
		while(!isBlockedDown())
			this.posY += 6;
		
		while (isBlockedDown())
			this.posY--;
	}
	
	/**
	 * Places the current sprite at camera-relative coordinates and counts effect hits against it
	 * with hitPower. Each hit costs 2 health, so 3 hits take 6.
	 */
	public void updateCollision()
	{
		screenX = posX - GameState.cameraX;
		screenY = posY - GameState.cameraY;
		sprites[state].swapState(baseAngles[state]);
		sprites[state].setTransform(facing);
		sprites[state].setRefPixel(screenX, screenY);
		
		collisions = GameState.effects.countHits(sprites[state], GameState.cameraX, GameState.cameraY, hitPower);
		
		// Other worms take damage unless invulnerable is set. The active worm takes it only when
		// teamIndex is above 255, and its health is mirrored to the HUD value.
		if(BluetoothGameplayCanvas.activeWorm != this)
		{
			if(!GameState.invulnerable)
				health -= collisions << 1;
		}
		else
		{
			if((teamIndex > 255) && (!GameState.invulnerable))
				health -= collisions << 1;
			
			GameState.healthDisplay = health;
		}
	}
	
	public void update()
	{
		// In an online game the worm stands still between turns.
		if(GameState.inGame && !GameState.turnRunning)
			return;
		
		age++;
		// Health
		if(active && !dead)
		{
			// The shown health moves one point per tick, so a drop from 100 to 70 animates over 30
			// ticks.
			if(displayHealth < health)
			{
				displayHealth++;
				GameState.redraw = true;
			}
			else if(displayHealth > health)
			{
				displayHealth--;
				GameState.redraw = true;
			}
		}
		updateCollision();
		// Out of bounds check
		if(posY > GameState.levelHeight)
		{
			active = false;
			GameState.spriteManager.slotInUse[index] = false;
			GameState.skipSave = true;
			GameState.redraw = false;
			GameState.panelDirty = true;
			
			if(GameState.inGame)
				reportOut();
		}
		// Death check
		if(health <= 0 && !dead)	// Death
		{
			dead = true;
			GameState.redraw = false;
			GameState.panelDirty = true;
			
			if(exploding)
			{
				if(teamIndex < 256)
					return;
				
				if(explodeTimer < 0)
				{
					exploding = false;
					health = 100;
				}
				else
					explodeTimer--;
			}
			else
			{
				GameState.effects.spawnDefault(32, posX, posY - sprites[state].refY, 0, 0);
				GameState.effects.spawnDefault(32, posX, posY, 0, 0);
				exploding = true;
				explodeTimer = 100;
				GameState.effects.play(deathSound, 1);
				
				if(GameState.inGame)
					reportOut();
			}
			return;
		}
		
		// Walk, aim and recoil last only for the tick that sets them; otherwise the worm reverts
		// to standing, except while aiming.
		if(state != stateAim)
			state = stateStand;

		// Movement from being hit
		if(knockedBack && !GameState.noControl)
		{
			velocityY++;
			
			if(velocityY > 8)
				velocityY = 8;
			
			posX += velocityX;
			posY += velocityY;
			state = stateRecoil;
			posY += 2;
			
			// Landing check
			if(isBlockedDown())
			{
				if(velocityY < 0)
				{
					velocityX = -velocityX;
					posX += velocityX;
				}
				while (isBlockedDown())
					posY--;
				
				needsSnap = true;
				velocityY >>= 1;
				velocityX >>= 1;
				if(velocityY > 0)
					velocityY = -velocityY;
				if(velocityY > -2)
					if(velocityY < 2)
						knockedBack = false;
			}
		}
		
		// Only the living worm the canvas marks active reads input or runs the auto routine.
		if((this == BluetoothGameplayCanvas.activeWorm) && (!dead))
		{
			// Player controls
			if(!computerControlled)
			{
				if(selected)
				{
					// noControl blocks walking only; aiming, firing and weapon keys still pass
					// through.
					if(GameState.noControl)
					{
						moveLeft = false;
						moveRight = false;
					}
					else
					{
						moveLeft = GameState.actLeft;
						moveRight = GameState.actRight;
					}
					rotateLeft = GameState.actUp;
					rotateRight = GameState.actDown;
					charging = GameState.keyFire;
					nextWeapon = GameState.keyNine;
					previousWeapon = GameState.keySeven;
				}
			}
			else	// Auto team control
			{
				// All flags are cleared each tick, so the routine must set every action it wants
				// again.
				moveLeft = false;
				moveRight = false;
				rotateLeft = false;
				rotateRight = false;
				charging = false;
				// If close to the last team position, walk towards it
				if((stuckCount < 5) && ((posX - CampaignMenu.teamX[CampaignMenu.teamX.length - 1]) > 0) && ((posX - CampaignMenu.teamX[CampaignMenu.teamX.length - 1]) < 70))
				{
					if(CampaignMenu.activeTeam == CampaignMenu.teamX.length - 1)
					{
						moveLeft = true;
						walkingToTeam = true;
					}
					else
					{
						moveRight = true;
						walkingToTeam = true;
					}
					// Stuck check
					if((moveRight && (lastX >= posX)) || (moveLeft && (lastX <= posX)))
						stuckCount++;
					else
						stuckCount = 0;
					lastX = posX;
				}
				else
				{
					// Once a walk ends, the worm is turned to face left.
					if(walkingToTeam)
					{
						facing = 1;
						angle = 180;
						walkingToTeam = false;
					}
					// The scan keeps the nearest active slot on team 10 to 12 that is not this
					// worm's team or id. targetDistance is signed posX minus target x, so positive
					// means the target is to the left.
					if(aimTarget < 0)
					{
						// Find closest targets and rate them
						for(scanIndex = 0; scanIndex < GameState.spriteManager.slotCount; scanIndex++)
						{
							if(GameState.spriteManager.slots[scanIndex].isActive())
								if((GameState.spriteManager.slots[scanIndex].getTeam() > 9) && (GameState.spriteManager.slots[scanIndex].getTeam() < 13))
									if(GameState.spriteManager.slots[scanIndex].getTeam() != teamIndex)
										if(GameState.spriteManager.slots[scanIndex].getId() != entityId)
											if(Math.abs(posX - GameState.spriteManager.slots[scanIndex].getX()) < Math.abs(targetDistance))
												if(GameState.spriteManager.slots[scanIndex].isActive())
													targetDistance = posX - GameState.spriteManager.slots[scanIndex].getX();
						}
						// Wind scales the distance by windValue times distance, shifted right 20.
						targetDistance += GameState.windValue * targetDistance >> 20;
						// Figure out facing and angle from target
						if(targetDistance > 0)
						{
							aimTarget = 225;
							if(targetDistance < 360)
								aimTarget += (45 - ((targetDistance / 36) << 2));
						}
						else
						{
							aimTarget = 315;
							if(-targetDistance < 360)
								aimTarget -= (45 - ((-targetDistance / 36) << 2));
						}
						// Pick a random weapon
						weapon = (byte)GameState.random(weaponLast - 1);
						if(ammo[weapon] == 0)
							weapon = 0;
						// No shotgun, dynamite or air strike for auto control
						if((weapon == weaponShotgun) || (weapon == weaponDynamite) || (weapon == weaponAirstrike))
							weapon = 0;
						
						if(!GameState.hudHidden)
						{
							GameState.selectedWeapon = weapon;
							GameState.counterValue = ammo[weapon];
						}
					}
					else
					{
						// Turns until within 2 degrees of aimTarget, then holds fire until
						// chargeTicks reaches autoFirePower. It then resets the target so the next
						// turn rescans; releasing the charge makes the shot.
						if(angle - aimTarget < -2)
							rotateLeft = true;
						else if(angle - aimTarget > 2)
							rotateRight = true;
						else
						{
							if(chargeTicks < autoFirePower)
								charging = true;
							else
							{
								aimTarget = -1;
								targetDistance = 100000000;
								state = stateStand;
							}
						}
					}
				}
			}
			
			// One pixel per tick. If the move is blocked, it tries an 8-pixel step up, and if that
			// is still blocked both moves are undone.
			if(moveLeft)
			{
				state = stateWalk;
				facing = 1;
				angle = 180;
				posX--;
				if(isBlockedUp())
				{
					posY -= 8;
					if(isBlockedUp())
					{
						posX++;
						posY += 8;
					}
				}
			}
			
			if(moveRight)
			{
				state = stateWalk;
				facing = 0;
				angle = 0;
				posX++;
				if(isBlockedUp())
				{
					posY -= 8;
					if(isBlockedUp())
					{
						posX--;
						posY += 8;
					}
				}
			}
			
			// Fixed-direction weapons cannot be aimed. The angle moves 4 degrees per tick, its
			// direction depending on facing, and wraps within 0 to 359.
			if(rotateLeft && (weapon != weaponShotgun) && (weapon != weaponDynamite) && (weapon != weaponAirstrike))
			{
				state = stateAim;
				if(facing == 0)
					angle -= 4;
				else
					angle += 4;
				
				if(angle < 0)
					angle = 359;
				if(angle > 359)
					angle = 0;
				turning = true;
			}
			else if(rotateRight && (weapon != weaponShotgun) && (weapon != weaponDynamite) && (weapon != weaponAirstrike))
			{
				state = stateAim;
				if(facing == 0)
					angle += 4;
				else
					angle -= 4;
				
				if(angle > 359)
					angle = 0;
				if(angle < 0)
					angle = 359;
				turning = true;
			}
			else if(turning && (!rotateRight && !rotateLeft))
			{
				if(angle < 270 && angle > 90)
					facing = 1;
				else
					facing = 0;
				
				turning = false;
			}
			
			if(state == stateAim)
			{
				sprites[state].swapState(baseAngles[state]);
				sprites[state].setRotation(angle);
				sprites[state].swapState(baseAngles[state]);
			}
			
			// Free fall
			posY += 6;
			if(isBlockedDown())
			{
				while (isBlockedDown())
					posY--;
				needsSnap = true;
			}

			hitThisTurn = false;
			
			// Charging needs the fire key, aiming or a fixed-direction weapon, a visible HUD, and
			// ammo above zero or unlimited. fire() hides the HUD, which blocks a second shot.
			if(charging && (state == stateAim || weapon == weaponShotgun || weapon == weaponDynamite || weapon == weaponAirstrike) && !GameState.hudHidden && (ammo[weapon] > 0 || ammo[weapon] == -1))	// Charge
			{
				// Fixed-direction weapons snap the aim to horizontal and build no charge.
				if(weapon == weaponShotgun || weapon == weaponDynamite || weapon == weaponAirstrike)
				{
					if(weapon == weaponDynamite)
						GameState.dynamiteActive = true;
					
					if(facing == 0)
						angle = 0;
					else
						angle = 180;
					
					chargeTicks = 0;
				}
				else
				{
					// Adds 2 capped at 20, and the decrement below takes 1, so holding fire for 10
					// ticks leaves chargeTicks at 10.
					chargeTicks += 2;
					if(chargeTicks > 20)
						chargeTicks = 20;
					hitThisTurn = true;
					if(angle < 270 && angle > 90)
						facing = 1;
					else
						facing = 0;
				}
				
				chargingShot = true;
			}
			else
			{
				// The first tick without charge after charging sets releaseShot, which fires on
				// that same tick.
				if(chargingShot)
					releaseShot = true;
				chargingShot = false;
			}
			
			chargeTicks--;
			if(chargeTicks < 0)
				chargeTicks = 0;
			
			if(releaseShot && !GameState.hudHidden)
			{
				// The shotgun always fires at full strength 20.
				if(weapon == weaponShotgun)
					chargeTicks = 20;
				
				fire(angle, chargeTicks, 0);
			}
			
			// switchLatch makes switching fire once per key press. Weapon ids wrap over the ammo
			// table, and switching is locked while dynamite is active.
			if((nextWeapon || previousWeapon) && !switchLatch && !GameState.dynamiteActive)	// Select weapon
			{
				switchLatch = true;
				
				if(nextWeapon)
				{
					if(++weapon >= ammo.length)
						weapon = 0;
				}
				else
				{
					if(--weapon < 0)
						weapon = (byte)(ammo.length - 1);
				}
				
				BluetoothGameplayCanvas.textColorIndex = 0;
				
				GameState.spriteManager.findSlotById(59908).setWeaponSlot(weapon);	// Update Weapon Panel
				GameState.selectedWeapon = weapon;
				GameState.counterValue = ammo[weapon];
				state = stateStand;
			}
			else if(!nextWeapon && !previousWeapon)
				if(switchLatch)
					switchLatch = false;
			
			// Inputs are cleared every tick, so each must be set again by keys or the auto
			// routine.
			moveLeft = false;
			moveRight = false;
			rotateLeft = false;
			rotateRight = false;
			charging = false;
			nextWeapon = false;
			previousWeapon = false;
		}
	}
	
	/**
	 * Tests the terrain at the worm's x and its y plus the current sprite's refY, so the result
	 * depends on state.
	 */
	public boolean isBlockedUp()
	{
		return GameState.solidAt(posX, posY + sprites[state].refY);
	}
	
	public boolean isBlockedDown()
	{
		return GameState.solidAt(posX, posY + sprites[state].refY);
	}
	
	/**
	 * Works in camera-relative coordinates. A dead worm uses the dead sprite 8 pixels lower, and
	 * anything outside -14..146 horizontally or -14..190 vertically is not drawn.
	 */
	public void render(Graphics g, int x, int y)
	{
		screenX = posX - GameState.cameraX;
		screenY = posY - GameState.cameraY;
		if(dead)
		{
			state = stateDead;
			screenY += 8;
		}
		
		if(screenX < -14 || screenX > 146)
			return;
		if(screenY < -14 || screenY > 190)
			return;
		
		if(chargingShot)
			drawCharge(g, angle, (chargeTicks << 1), 0);
		
		if(state == stateAim)
		{
			sprites[state].swapState(baseAngles[state]);
			sprites[state].setRotation(angle);
			sprites[state].swapState(baseAngles[state]);
		}
		
		sprites[state].swapState(baseAngles[state]);
		sprites[state].setTransform(facing);
		sprites[state].setRefPixel(screenX, screenY);
		
		// While exploding, the sprite is painted only on even timer values, so it blinks.
		if(exploding)
		{
			if((explodeTimer & 0x1) == 0)
				sprites[state].paint(g);
		}
		else
			sprites[state].paint(g);
		
		sprites[state].swapState(baseAngles[state]);
		
		if(state == stateAim)
			drawAimer(g, angle, 40, 0);
		else if (health > 0)
		{
			// With names shown, current health is always drawn. Otherwise the animated value is
			// drawn while it changes, and for healthBarDelay frames after it settles.
			if(GameState.showNames)
			{
				g.setColor(GameState.nameColor);
				g.drawImage(GameState.healthIcon, screenX - 15, screenY - 30, Graphics.LEFT | Graphics.TOP);
				BluetoothGameplayCanvas.drawNumber(g, health, 3, screenX - 3, screenY - 30);
				
				if(BluetoothGameplayCanvas.activeWorm == this)
					g.drawString(label, screenX, screenY - 45, (Graphics.TOP | Graphics.HCENTER));
			}
			else
			{
				if(displayHealth != health)
				{
					g.setColor(BluetoothGameplayCanvas.flashColors[0]);
					g.drawImage(GameState.healthIcon, screenX - 15, screenY - 30, Graphics.LEFT | Graphics.TOP);
					BluetoothGameplayCanvas.drawNumber(g, displayHealth, 3, screenX - 3, screenY - 30);
					healthBarTimer = 0;
				}
				else if(healthBarTimer < healthBarDelay)
				{
					g.setColor(BluetoothGameplayCanvas.flashColors[0]);
					g.drawImage(GameState.healthIcon, screenX - 15, screenY - 30, Graphics.LEFT | Graphics.TOP);
					BluetoothGameplayCanvas.drawNumber(g, displayHealth, 3, screenX - 3, screenY - 30);
					healthBarTimer++;
				}
			}
		}
		
		// DRAW weapon here
		if(weapon == weaponShotgun) // Shotgun
			if(state != stateDead && ammo[weaponShotgun] != 0)
			{
				GameState.shotgunSprite.setTransform(facing);
				
				if(facing == 0)
					GameState.shotgunSprite.setRefPixel(screenX + 9, screenY + 6);
				else
					GameState.shotgunSprite.setRefPixel(screenX - 9, screenY + 6);
				
				GameState.shotgunSprite.paint(g);
			}
		
		if(weapon == weaponDynamite) // Dynamite
			if(state != stateDead && ammo[weaponDynamite] != 0 && !GameState.dynamiteActive)
			{
				GameState.dynamiteStrip.setTransform(facing);
				
				if(facing == 0)
					GameState.dynamiteStrip.setRefPixel(screenX + 14, screenY + 6);
				else
					GameState.dynamiteStrip.setRefPixel(screenX - 14, screenY + 6);
				
				GameState.dynamiteStrip.paint(g);
			}
		
		if(weapon == weaponAirstrike) // Air strike
			if(state != stateDead && ammo[weaponAirstrike] != 0)
			{
				GameState.airstrikeStrip.setTransform(facing);
				
				if(facing == 0)
					GameState.airstrikeStrip.setRefPixel(screenX + 14, screenY + 6);
				else
					GameState.airstrikeStrip.setRefPixel(screenX - 14, screenY + 6);
				
				GameState.airstrikeStrip.paint(g);
			}
		
		// Keeps the HUD weapon and count in step with the active worm while the HUD is shown.
		if(BluetoothGameplayCanvas.activeWorm == this)
			if(!GameState.hudHidden)
			{
				GameState.selectedWeapon = weapon;
				GameState.counterValue = ammo[weapon];
			}
	}
	
	public boolean isActive()
	{
		return active;
	}
	
	public boolean isDead()
	{
		return dead;
	}
	
	public int getX()
	{
		return posX;
	}
	
	public int getY()
	{
		return posY;
	}
	
	public int getId()
	{
		return entityId;
	}
	
	public int getFacing()
	{
		return facing;
	}
	
	public void setFacing(int facing)
	{
		this.facing = facing;
		
		if(this.facing == 1)
			angle = 180;
		else
			angle = 0;
	}
	
	public void setLabel(String newLabel)
	{
		label = newLabel;
	}
	
	public void activate()
	{
		selected = true;
	}
	
	public void deactivate()
	{
		selected = false;
	}
	
	/**
	 * Only records the target and clears noTarget; always returns true.
	 */
	public boolean moveTo(int x, int y)
	{
		targetX = x;
		targetY = y;
		noTarget = false;
		return true;
	}
	
	/**
	 * The id becomes the state directly, so it must be a valid sprite index.
	 */
	public boolean doAction(int id)
	{
		idle = false;
		state = id;
		chargingShot = false;
		stuckCount = 0;
		return true;
	}
	
	public int getAngle()
	{
		return angle;
	}
	
	public boolean setPowerLevel(int level)
	{
		powerLevel = level;
		System.out.println(" Power level is now: " + powerLevel);
		return true;
	}
	
	/**
	 * Positions the current sprite on screen before returning it, as updateCollision does.
	 */
	public AnimatedSprite getSprite()
	{
		screenX = posX - GameState.cameraX;
		screenY = posY - GameState.cameraY;
		sprites[state].swapState(baseAngles[state]);
		sprites[state].setTransform(facing);
		sprites[state].setRefPixel(screenX, screenY);
		return sprites[state];
	}
	
	public void setHitPower(int power)
	{
		hitPower = power;
	}
	
	/**
	 * Hides the HUD and uses up one round of a counted weapon. With limited ammo the round fails
	 * when the sum of all counts is 0 or less, and -1 entries count as -1. So {-1, 1, 0, ...} sums
	 * to 0 and fails.
	 */
	public void fire(int aimAngle, int x, int y)
	{
		GameState.hudHidden = true;
		releaseShot = false;
		
		// Ammunition
		if(ammo[weapon] > 0)
		{
			ammo[weapon]--;
			
			if(limitedAmmo)
			{
				int n = 0;
				for (int i = 0; i < ammo.length; i++)
					n += ammo[i];
				if(n <= 0)
					GameState.roundFailed = true;
			}
		}
		
		// Record or replay the shot when online
		if(GameState.inGame)
		{
			if(GameState.turnRunning)
			{
				GameState.pendingState[0] = aimAngle;
				GameState.pendingState[1] = x;
				GameState.pendingState[2] = y;
				GameState.pendingState[3] = weapon;
				GameState.pendingState[4] = posX;
				GameState.pendingState[5] = posY;
				GameState.waitAnim = true;
				GameState.waitTicks = 0;
			}
			else
			{
				aimAngle = GameState.pendingState[0];
				x = GameState.pendingState[1];
				y = GameState.pendingState[2];
				weapon = (byte)GameState.pendingState[3];
				posX = GameState.pendingState[4];
				posY = GameState.pendingState[5];
			}
		}
		
		// Weapon activation
		if(weapon == weaponAirstrike)
		{
			// turnEnded allows one airstrike per turn, spawned at the canvas focus point.
			if(!BluetoothGameplayCanvas.turnEnded)
			{
				GameState.spriteManager.spawnDefault(1, BluetoothGameplayCanvas.focusX, BluetoothGameplayCanvas.focusY, 7, 0);
				BluetoothGameplayCanvas.turnEnded = true;
			}
		}
		else
		{
			GameState.spriteManager.findSlotById(59908).setWeaponSlot(weapon);	// Update Weapon Panel
			// Rotates (x, y) by aimAngle with the renderer's tables. Unlike drawCharge and
			// drawAimer, the result is not shifted right 15 before launch.
			offsetX = (x * GameState.renderer.sinTable[(aimAngle * 186413) >> 16]) - (y * GameState.renderer.cosTable[(aimAngle * 186413) >> 16]);
			offsetY = (x * GameState.renderer.cosTable[(aimAngle * 186413) >> 16]) + (y * GameState.renderer.sinTable[(aimAngle * 186413) >> 16]);
			if(weapon == weaponDynamite)
			{
				if(facing == 0)
					GameState.spriteManager.findSlotById(59908).launch(posX + 15, posY, offsetX, offsetY);
				else
					GameState.spriteManager.findSlotById(59908).launch(posX - 15, posY, offsetX, offsetY);
			}
			else
			{
				GameState.spriteManager.findSlotById(59908).launch(posX, posY, offsetX, offsetY);
				// Trail emitter
				GameState.effects.spawnDefault(33, posX, posY, offsetX, offsetY);
				GameState.effects.spawnDefault(33, posX, posY, offsetX + GameState.random(8) - 4, offsetY + GameState.random(8) - 4);
				GameState.effects.spawnDefault(33, posX, posY, offsetX + GameState.random(12) - 4, offsetY + GameState.random(12) - 4);
			}
			
			state = stateStand;
		}
	}
	
	public void drawCharge(Graphics g, int aimAngle, int x, int y)
	{
		// The charge direction is rotated with the tables and shifted right 15. arcX and arcY then
		// walk it in 16.16 fixed point.
		offsetX = (((x * GameState.renderer.sinTable[(aimAngle * 186413) >> 16]) - (y * GameState.renderer.cosTable[(aimAngle * 186413) >> 16]) >> 15));
		offsetY = (((x * GameState.renderer.cosTable[(aimAngle * 186413) >> 16]) + (y * GameState.renderer.sinTable[(aimAngle * 186413) >> 16]) >> 15));
		arcX = screenX; 
		arcY = screenY;
		stepX = offsetX * 3277;
		stepY = offsetY * 3277;
		arcX <<= 16;
		arcY <<= 16;
		// Draws chargeTicks dots whose size grows with the index and whose green part is 12 per
		// step. At 10 ticks, sizes run 0 to 9 and green reaches 108.
		for (arcIndex = 0; arcIndex < chargeTicks; arcIndex++)
		{
			arcSize = arcIndex;
			g.setColor(255, 12 * arcIndex, 0);
			g.fillArc((arcX >> 16) - (arcSize >> 1), (arcY >> 16) - (arcSize >> 1), arcSize, arcSize, 0, 359);
			arcX += stepX;
			arcY += stepY
			;
		}
	}
	
	/**
	 * Places the crosshair sprite (index 6) at the worm plus the rotated offset, overwriting
	 * screenX and screenY.
	 */
	public void drawAimer(Graphics g, int aimAngle, int x, int y)
	{
		offsetX = (((x * GameState.renderer.sinTable[(aimAngle * 186413) >> 16]) - (y * GameState.renderer.cosTable[(aimAngle * 186413) >> 16]) >> 15));
		offsetY = (((x * GameState.renderer.cosTable[(aimAngle * 186413) >> 16]) + (y * GameState.renderer.sinTable[(aimAngle * 186413) >> 16]) >> 15));
		screenX = (posX + offsetX) - GameState.cameraX;
		screenY = (posY + offsetY) - GameState.cameraY;
		// Draw sprite here
		sprites[6].setTransform(facing);
		sprites[6].setRefPixel(screenX, screenY);
		sprites[6].paint(g);
	}
	
	/**
	 * Negative power is ignored. The impulse is power shifted left 32, divided by the squared
	 * distance, with at least 1 as the divisor. For power 100 at distance 10, the impulse is 1<<32
	 * and damage is impulse>>26 = 64.
	 */
	public void blastAt(int x, int y, int power)
	{
		if(power < 0)
			return;
		
		deltaX = posX - x;
		deltaY = y - posY;
		
		// A blast right on the worm counts as one pixel away
		impulse = ((long)power << 32) / Math.max(1, deltaX * deltaX + (deltaY * deltaY));
		
		// Built-in damage calculation
		if(!GameState.invulnerable)
			if(!GameState.infiniteHealth)
				health -= impulse >> 26;
		
		// Speed is the offset scaled by impulse. It is clamped to ±4 horizontally and at most 8
		// upward, and vertical speed is always made upward. Offsets (6, 8) give (4, -8).
		velocityX = (int)((deltaX * impulse) >> 32);
		velocityY = (int)((deltaY * impulse) >> 32);
		
		if(velocityY > 0)
			velocityY = -velocityY;
		if(velocityX > 4)
			velocityX = 4;
		if(velocityY < -8)
			velocityY = -8;
		if(velocityX < -4)
			velocityX = -4;
		
		posX += velocityX;
		posY += velocityY;
		
		knockedBack = true;
	}
	
	public int getTeam()
	{
		return teamIndex;
	}
	
	/**
	 * Clearing aimTarget makes the auto routine rescan on its next tick.
	 */
	public void setActive(boolean computer)
	{
		computerControlled = computer;
		aimTarget = -1;
	}
	
	/**
	 * Copies ammo.length entries, so the inventory must have at least that many; it also clears
	 * roundFailed.
	 */
	public void setAmmo(int[] ammoInventory, boolean limited)
	{
		limitedAmmo = limited;
		GameState.roundFailed = false;
		for (int i = 0; i < ammo.length; i++)
			ammo[i] = ammoInventory[i];
	}
	
	public void setWeaponSlot(byte f)
	{
		weapon = f;
	}
	
	/**
	 * Returns every sprite slot taken in init.
	 */
	public void release()
	{
		// Release animations
		for (int i = 0; i < sprites.length; i++)
			sprites[i].releaseSlot(baseAngles[i]);
		
		active = false;
	}
	
	/**
	 * Resets per-life fields when reused from the pool; ammo is kept.
	 */
	public void allocate(int kind, int poolSlot, int unused)
	{
		owner = kind;
		index = poolSlot;
		active = true;
		hasFired = false;
		exploding = false;
		explodeTimer = 0;
		dead = false;
		hitThisTurn = false;
		knockedBack = false;
		health = 100;
		setWeaponSlot((byte)0);
	}
	
	/**
	 * Records the worm in column 15 of its row and sends message 53.
	 */
	public void reportOut()
	{
		GameState.wormStates[wormIndex][15] = wormIndex;
		GameState.statTeam = wormIndex;
		BluetoothGameplayCanvas.sendMessage(53);
	}
	
	/**
	 * Marks the worm dead but still active and frees its pool slot.
	 */
	public void markOut()
	{
		active = true;
		dead = true;
		GameState.spriteManager.slotInUse[index] = false;
		GameState.skipSave = true;
		GameState.redraw = false;
		GameState.panelDirty = true;
		exploding = false;
		health = 100;
	}
	
	/**
	 * Row layout: columns 0 to 8 hold position, angle, state, facing, charge flag (0 charging, 127
	 * not), charge, health and index. Exceptions are only logged.
	 */
	public void saveLinkState()
	{
		try
		{
			if(!GameState.skipSave)
			{
				GameState.wormStates[wormIndex][0] = posX;
				GameState.wormStates[wormIndex][1] = posY;
				GameState.wormStates[wormIndex][2] = angle;
				GameState.wormStates[wormIndex][3] = state;
				GameState.wormStates[wormIndex][4] = facing;
				
				if(chargingShot)
					GameState.wormStates[wormIndex][5] = 0;
				else
					GameState.wormStates[wormIndex][5] = 127;
				
				GameState.wormStates[wormIndex][6] = chargeTicks;
				GameState.wormStates[wormIndex][7] = health;
				GameState.wormStates[wormIndex][8] = wormIndex;
				GameState.statTeam = wormIndex;
			}
		}
		catch (Exception e)
		{
			System.out.println("dump bt (index="+wormIndex+")");
		}
	}
	
	public void loadLinkState()
	{
		try
		{
			posX = GameState.wormStates[wormIndex][0];
			posY = GameState.wormStates[wormIndex][1];
			angle = GameState.wormStates[wormIndex][2];
			state = GameState.wormStates[wormIndex][3];
			facing = GameState.wormStates[wormIndex][4];
			
			// Any value other than 127 means charging.
			if(GameState.wormStates[wormIndex][5] == 127)
				chargingShot = false;
			else
				chargingShot = true;
			
			chargeTicks = GameState.wormStates[wormIndex][6];
			health = GameState.wormStates[wormIndex][7];
			
			// Health
			if(active && !dead)
			{
				if(displayHealth < health)
				{
					displayHealth++;
					GameState.redraw = true;
				}
				else if(displayHealth > health)
				{
					displayHealth--;
					GameState.redraw = true;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("apply bt (index="+wormIndex+")");
		}
	}
	
	/**
	 * Sets the row used by the link methods and starts at full health without the health
	 * animation.
	 */
	public void setLinkSlot(int slot)
	{
		wormIndex = slot;
		state = stateStand;
		health = 100;
		displayHealth = health;
	}
}
