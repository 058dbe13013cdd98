package com.melnobex.Worms2;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.*;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs Worms2Midlet in MicroEmulator without a window (as org.microemu.app.Headless
 * does) on the Siemens device of device/siemens.xml. The MIDlet is loaded by the
 * test's own class loader, so tests can read the game's static fields directly.
 */
public class Phone {
	public static final String MIDLET = "com.melnobex.Worms2.Worms2Midlet";
	public static final String DEVICE = "device/siemens.xml";
	/**
	 * Key codes as this device's keypad sends them.
	 */
	public static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

	/** Record stores, in memory only; pass them to the next start() to keep saved data. */
	public final MemoryRecordStoreManager recordStores;
	public final MIDlet midlet;
	private final DisplayComponent screen = new NoUiDisplayComponent();

	public static Phone start() {
		return start(new MemoryRecordStoreManager());
	}

	public static Phone start(MemoryRecordStoreManager recordStores) {
		return new Phone(recordStores);
	}

	private Phone(MemoryRecordStoreManager recordStores) {
		this.recordStores = recordStores;
		Common common = new Common(new EmulatorContext() {
			private final InputMethod inputMethod = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fontManager = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return screen; }
			public InputMethod getDeviceInputMethod() { return inputMethod; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fontManager; }
			// Resources come from the test class path, where the game's files are.
			public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		});
		common.setRecordStoreManager(recordStores);
		// --usesystemclassloader loads the MIDlet with the test's own loader, so tests and game
		// share static fields.
		common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--device", DEVICE, MIDLET)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		common.initMIDlet(true); // runs startApp() on this thread
		midlet = MIDletBridge.getCurrentMIDlet();
		// Fails here, not on the first key, when the start left no MIDlet or another one.
		if (midlet == null || !midlet.getClass().getName().equals(MIDLET)) {
			throw new IllegalStateException("MIDlet did not start, see the log above");
		}
		// Returns only after startApp's queued work is done.
		idle();
	}

	private MIDletAccess access() {
		MIDletContext context = MIDletBridge.getMIDletContext(midlet);
		// Null once the MIDlet has been destroyed.
		return context == null ? null : context.getMIDletAccess();
	}

	private DisplayAccess display() {
		MIDletAccess access = access();
		if (access == null || access.getDisplayAccess() == null) {
			throw new IllegalStateException("MIDlet has been destroyed");
		}
		return access.getDisplayAccess();
	}

	/** What Display.getCurrent() shows, e.g. the game's Canvas. */
	public Displayable current() {
		return display().getCurrent();
	}

	/** Key down as the keypad sends it (GameCanvas key states too); waits until the MIDlet handled it. */
	public void press(int keyCode) {
		display().keyPressed(keyCode);
		idle();
	}

	public void release(int keyCode) {
		display().keyReleased(keyCode);
		idle();
	}

	public void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	/** A key pressed and let go as a player does, with a frame or two between. */
	public void key(int keyCode) throws InterruptedException {
		press(keyCode);
		// The game reads key states each frame. The waits keep the key down, and then up, long
		// enough to be seen.
		Thread.sleep(70);
		release(keyCode);
		Thread.sleep(70);
	}

	/** Holds a key down for some time, as a player does to walk, aim or charge. */
	public void hold(int keyCode, int millis) throws InterruptedException {
		press(keyCode);
		Thread.sleep(millis);
		release(keyCode);
		Thread.sleep(80);
	}

	/** Presses a key as a player does until the game gets there; fails after ten seconds of it. */
	public void pressUntil(int keyCode, Callable<Boolean> there) throws Exception {
		// The deadline is checked before each key, so one key can still go after ten seconds.
		long end = System.currentTimeMillis() + 10000;
		while (!there.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("key " + keyCode + " pressed for ten seconds: still state " + BluetoothGameplayCanvas.state
						+ ", menu " + BluetoothGameplayCanvas.screenManager.menuState + ", item " + BluetoothGameplayCanvas.screenManager.menuItem);
			}
			key(keyCode);
		}
	}

	/** Picks item n of the menu on the screen with the arrows and selects it. */
	public void pick(final int item) throws Exception {
		// Only DOWN: the highlight wraps, so every item is reached from any start.
		pressUntil(DOWN, new Callable<Boolean>() {
			public Boolean call() {
				return BluetoothGameplayCanvas.screenManager.menuItem == item;
			}
		});
		key(FIRE);
	}

	/** Waits up to ten seconds for the game to get somewhere. */
	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		return waitFor(condition, 10000);
	}

	public static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The condition is checked once more after the deadline, so one met at the last moment
		// still counts.
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return condition.call();
	}

	/** Starts the game and waits until the loader has reached the main menu. */
	public static Phone atMainMenu() throws InterruptedException {
		Phone phone = start();
		// Loading gets 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (BluetoothGameplayCanvas.state != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		Thread.sleep(100);
		return phone;
	}

	/** Waits until the MIDlet's event thread has handled all that is queued (keys, repaints, callSerially). */
	public void idle() {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after everything already queued, so the latch falling means the queue
		// is drained.
		display().getDisplay().callSerially(new Runnable() {
			public void run() { done.countDown(); }
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new IllegalStateException("MIDlet event thread busy for 10 s");
			}
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the last frame painted (132x176), or null before the first paint. */
	public BufferedImage screenshot() {
		J2SEMutableImage image = (J2SEMutableImage) screen.getDisplayImage();
		if (image == null) {
			return null;
		}
		// A copy, so later paints leave it unchanged. The screen is 132x176.
		BufferedImage copy = new BufferedImage(132, 176, BufferedImage.TYPE_INT_RGB);
		copy.getGraphics().drawImage(image.getImage(), 0, 0, null);
		return copy;
	}

	/** destroyApp(true), which also stops the event thread. Safe to call twice. */
	public void stop() throws Exception {
		// access() is null once destroyed, so a second call only clears the bridge again.
		MIDletAccess access = access();
		if (access != null) {
			access.destroyApp(true);
		}
		MIDletBridge.setCurrentMIDlet(null);
	}
}
