// Plain stand-in for the Siemens phone API (com.siemens.mp.game.Light),
// which MicroEmulator does not have. It only remembers whether the
// backlight was last switched on, so tests can check it.
package com.siemens.mp.game;

public class Light {

	public static boolean on;

	public Light() {
	}

	public static void setLightOn() {
		on = true;
	}

	public static void setLightOff() {
		on = false;
	}
}
