/*
 * Entry point for the game. The first startApp reads the version, locale and language override
 * into GameState, then creates the canvas and starts it in full screen. Later startApp calls only
 * clear the paused flag that pauseApp sets.
 */
package com.melnobex.Worms2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Worms2Midlet extends MIDlet
{
	public static BluetoothGameplayCanvas canvas;
	public static Display display;
	public static Worms2Midlet instance = null;
	public static boolean paused;
	
	public void startApp()
	{
		if(instance == null)
		{
			GameState.versionName = super.getAppProperty("MIDlet-Version");
			GameState.locale = System.getProperty("microedition.locale");
			GameState.languageOverride = super.getAppProperty("language_override");
			System.out.println("READ IN: "+GameState.languageOverride);
			if(GameState.versionName == null)
				GameState.versionName = "V?.??";
			
			instance = this;
			canvas = new BluetoothGameplayCanvas();
			display = Display.getDisplay(this);
			display.setCurrent(canvas);
			canvas.setFullScreenMode(true);
			canvas.startGame();
		}
		else
		{
			paused = false;
		}
	}
	
	public void pauseApp()
	{
		paused = true;
	}
	
	public void destroyApp(boolean unconditional)
	{
	}
	
	/**
	 * destroyApp does nothing here; notifyDestroyed then tells the platform the MIDlet has ended.
	 */
	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
}
