package com.melnobex.Worms2;

import org.junit.AfterClass;
import org.junit.BeforeClass;

// A test class whose tests share one game, started once and left at the main menu.
public abstract class GameTest {
	static Phone phone;
	static CampaignMenu menu;

	@BeforeClass
	public static void start() throws Exception {
		phone = Phone.atMainMenu();
		menu = BluetoothGameplayCanvas.screenManager;
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}
}
