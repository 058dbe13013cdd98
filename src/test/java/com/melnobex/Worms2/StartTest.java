/*
 * Starts the MIDlet and checks that the game canvas is on screen, then waits up to ten seconds for
 * the splash loader to finish, past its first reading and at 98 or more.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startAppShowsTheCanvasAndTheLoaderMovesOn() throws Exception {
		Phone phone = Phone.start();
		assertTrue(phone.current() instanceof BluetoothGameplayCanvas);
		int first = BluetoothGameplayCanvas.splashScreen.progress;
		long end = System.currentTimeMillis() + 10000;
		while (!BluetoothGameplayCanvas.splashScreen.finished && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(BluetoothGameplayCanvas.splashScreen.finished);
		assertTrue(BluetoothGameplayCanvas.splashScreen.progress > first);
		assertTrue(BluetoothGameplayCanvas.splashScreen.progress >= 98);
		phone.stop();
	}
}
