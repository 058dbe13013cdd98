/*
 * Drives two-phone matches end to end and checks the link's byte format. The tests run in name
 * order and rely on it: the b test waits for the error that the link ended in the first test
 * leaves behind. The host game runs in this JVM. Each joining side is a separate Java process, and
 * its lines marked "@ " arrive in the said queue, where tests read them with timed polls. The
 * message tests use no radio: they copy sendBuffer into readBuffer and decode it with
 * receivePacket.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Two phones over BlueCove's emulated Bluetooth: this JVM hosts, JoinSide joins from another
// process; both meet through the emulator's server, started here on a free port of this machine.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
	static Phone phone;
	static CampaignMenu menu;
	static String port;
	static final BlockingQueue<String> said = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 makes the system choose a free port. It is closed at once so the emulator's RMI
		// server can bind it, and the same number goes to every joining process.
		ServerSocket free = new ServerSocket(0);
		port = String.valueOf(free.getLocalPort());
		free.close();
		// The BlueCove properties are set before the phone starts, so the game's Bluetooth stack
		// uses the emulator at this registry.
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
		System.setProperty("bluecove.emu.rmiRegistryPort", port);
		com.intel.bluetooth.rmi.Server.start(port);
		phone = Phone.atMainMenu();
		menu = BluetoothGameplayCanvas.screenManager;
	}

	@AfterClass
	public static void stop() throws Exception {
		phone.stop();
	}

	// Starts JoinSide in a process of its own; what it says lands in said
	static Process joinSide(String... args) throws Exception {
		// The child runs JoinSide with this JVM's java binary and classpath, headless, and with
		// the same emulator properties, so both sides meet at one registry.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
				"-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryHost=localhost",
				"-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"),
				JoinSide.class.getName()));
		command.addAll(Arrays.asList(args));
		ProcessBuilder join = new ProcessBuilder(command);
		// Merging stderr into stdout means one reader drains both, so the child does not block on
		// a full, unread error pipe.
		join.redirectErrorStream(true);
		final Process process = join.start();
		// Lines left over from an earlier joining side are dropped before this side's reader
		// starts.
		said.clear();
		new Thread() {
			public void run() {
				try {
					BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line; (line = out.readLine()) != null;) {
						// Only lines marked "@ " are messages, and the mark is cut off, so "@
						// JOINED 2" is queued as "JOINED 2". All other output is discarded.
						if (line.startsWith("@ ")) {
							said.add(line.substring(2));
						}
					}
				} catch (Exception e) {
				}
			}
		}.start();
		return process;
	}

	static void awaitJoined() throws InterruptedException {
		// Polls every 50 ms for up to 40 s until the menu shows state 111 and the peer is
		// connected. After the timeout, only the menu state is asserted.
		long end = System.currentTimeMillis() + 40000;
		while (!(menu.menuState == 111 && Game.peerConnected) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("the other phone joined", 111, menu.menuState);
	}

	static String shot() {
		// Id 59908 is the shot the worms fire. Its pixel position, such as "270,14", is the text
		// both sides compare.
		Entity shot = Game.entities.findSlotById(59908);
		return shot.getX() + "," + shot.getY();
	}

	@Test
	public void a_hostAndJoinPlayATurnAndAShotEach() throws Exception {
		// Two picks of item 2 lead to menu 18. Hosting is picked only once discoveryAgent exists,
		// and then menu 110 and isHost must follow.
		phone.pick(2);
		phone.pick(2);
		assertEquals(18, menu.menuState);
		GameTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return BluetoothGameplayCanvas.discoveryAgent != null;
			}
		});
		phone.pick(2);
		assertEquals(110, menu.menuState);
		assertTrue(Game.isHost);

		Process process = joinSide();
		try {
			awaitJoined();
			// The right soft key starts the match. JoinSide reports the map it received, which
			// must equal this side's sharedMap.
			phone.key(Phone.SOFT_RIGHT);
			assertEquals("JOINED " + Game.sharedMap, said.poll(20, TimeUnit.SECONDS));
			assertTrue("the host plays first", Game.turnRunning);
			// Fire is pressed until the canvas reaches state 2, then up and fire are held for 300
			// ms each to aim and shoot.
			phone.pressUntil(Phone.FIRE, GameTest.inState(2));
			phone.hold(Phone.UP, 300);
			phone.hold(Phone.FIRE, 300);
			GameTest.await(new Callable<Boolean>() {
				public Boolean call() {
					return !Game.turnRunning;
				}
			});
			// Once the turn ends, the other phone must report the same landing point for the
			// replayed shot.
			assertEquals("the shot is replayed on the other phone", "REPLAYED " + shot(), said.poll(20, TimeUnit.SECONDS));
			String fired = said.poll(30, TimeUnit.SECONDS);
			assertTrue(fired, fired.startsWith("FIRED "));
			GameTest.await(new Callable<Boolean>() {
				public Boolean call() {
					return Game.turnRunning;
				}
			});
			// The pause gives the received shot time to settle before its position is compared
			// with the FIRED line. After these two turns the counter must read 3.
			Thread.sleep(500);
			assertEquals("its shot is replayed here", fired, "FIRED " + shot());
			assertEquals(3, BluetoothGameplayCanvas.turnCounter);

			// Up to three right soft key presses reach menu 9, where item 3 quits to result menu
			// 101. The other side must report result 0 and then exit, which waitFor waits for.
			for (int i = 0; i < 3 && menu.menuState != 9; i++) {
				phone.key(Phone.SOFT_RIGHT);
			}
			phone.pick(3);
			GameTest.await(GameTest.onMenu(101));
			assertEquals("quitting ends the match on both phones", "RESULT 0", said.poll(20, TimeUnit.SECONDS));
			process.waitFor();
		} finally {
			// Destroying the process in finally ends the child even when an assertion fails, so no
			// later test meets a stale joiner.
			process.destroy();
		}
	}

	@Test
	public void b_aLostLinkIsShownAndLeadsBackToTheMenus() throws Exception {
		GameTest.await(new Callable<Boolean>() {
			public Boolean call() {
				return BluetoothGameplayCanvas.hasError;
			}
		});
		GameTest.await(GameTest.onMenu(110));
		// btState 3 is "error" in Game.btStateNames. The right soft key then leads to menu 17 and
		// clears the error flag.
		assertTrue(WaveRenderer.lines[0].startsWith("BT ERROR"));
		assertEquals(3, Game.btState);
		assertFalse(Game.inGame);
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(17, menu.menuState);
		assertFalse(BluetoothGameplayCanvas.hasError);
	}

	@Test
	public void b_waitingOrSearchingCanBeCancelled() throws Exception {
		GameTest.openMenu(18);
		// Items 2 and then 1 of menu 18 each lead to waiting screen 110 inside the game, and the
		// left soft key cancels back to 18 and out of the game. menuItem is reset to 1 before each
		// pick.
		for (int item = 2; item > 0; item--) {
			menu.menuItem = 1;
			phone.pick(item);
			assertEquals(110, menu.menuState);
			assertTrue(Game.inGame);
			phone.key(Phone.SOFT_LEFT);
			assertEquals(18, menu.menuState);
			assertFalse(Game.inGame);
		}
	}

	@Test
	public void c_aSecondGameIsHostedAndJoinedAfterALeftOne() throws Exception {
		// Forces the canvas to menu 18 with item 1, whatever the earlier tests left, and then
		// hosts.
		BluetoothGameplayCanvas.state = 1;
		menu.menuState = 18;
		menu.menuItem = 1;
		phone.pick(2);
		// With "again", the test expects the joiner to leave once (LEFT). After the host cancels
		// and hosts anew, it must join a second time and receive the map.
		Process process = joinSide("again");
		try {
			awaitJoined();
			assertEquals("LEFT", said.poll(20, TimeUnit.SECONDS));
			phone.key(Phone.SOFT_LEFT);
			assertEquals(18, menu.menuState);
			phone.pick(2);
			awaitJoined();
			phone.key(Phone.SOFT_RIGHT);
			assertEquals("JOINED " + Game.sharedMap, said.poll(20, TimeUnit.SECONDS));
		} finally {
			process.destroy();
		}
	}

	@Test
	public void c_intsTravelLowByteFirst() {
		int[] values = { 0, 1, -1, -98304, 0x7F00FF01, Integer.MIN_VALUE };
		for (int value : values) {
			// Each value is written at offset 7 and read back, which covers zero, the sign bit and
			// both extremes.
			BluetoothGameplayCanvas.writeInt(value, 7);
			assertEquals(value, BluetoothGameplayCanvas.readInt(BluetoothGameplayCanvas.sendBuffer, 7));
		}
		// 0x04030201 puts byte 1 at index 0 and byte 4 at index 3, which is low byte first.
		BluetoothGameplayCanvas.writeInt(0x04030201, 0);
		assertEquals(1, BluetoothGameplayCanvas.sendBuffer[0]);
		assertEquals(4, BluetoothGameplayCanvas.sendBuffer[3]);
	}

	// What sendMessage writes, receivePacket reads back into the same fields
	static void passOn(int message) {
		BluetoothGameplayCanvas.sendMessage(message);
		// Copying 96 bytes makes the sent packet look received without any link.
		System.arraycopy(BluetoothGameplayCanvas.sendBuffer, 0, BluetoothGameplayCanvas.readBuffer, 0, 96);
	}

	@Test
	public void d_eachMessageCarriesItsFields() throws Exception {
		// Back on the main menu, out of the game, the loop leaves the link's fields alone
		Game.inGame = false;
		GameTest.openMenu(0);
		BluetoothGameplayCanvas.stopRequested = true;
		BluetoothGameplayCanvas.outputStream = null;
		Game.turnRunning = true;
		// Message 0 carries the six-value shot record and the turn counter. teamConfig and
		// pendingState are one array, so zeroing teamConfig before receiving shows that the values
		// come from the packet.
		int[] shot = { 270, 14, 0, 3, 120, -5 };
		System.arraycopy(shot, 0, Game.teamConfig, 0, 6);
		BluetoothGameplayCanvas.turnCounter = 7;
		passOn(0);
		java.util.Arrays.fill(Game.teamConfig, 0);
		BluetoothGameplayCanvas.turnCounter = 0;
		BluetoothGameplayCanvas.receivePacket();
		assertEquals(java.util.Arrays.toString(shot), java.util.Arrays.toString(Game.pendingState));
		assertEquals(7, BluetoothGameplayCanvas.turnCounter);
		assertTrue(Game.configDirty);

		// Message 1 carries the first nine stats of both teams. The three zeroed entries must come
		// back as 14, 27 and 28, and both resetPending flags must be set.
		for (int i = 0; i < 9; i++) {
			Game.teamStats[0][i] = 10 + i;
			Game.teamStats[1][i] = 20 + i;
		}
		passOn(1);
		Game.teamStats[0][4] = Game.teamStats[1][7] = Game.teamStats[1][8] = 0;
		BluetoothGameplayCanvas.receivePacket();
		assertEquals(14, Game.wormStates[0][4]);
		assertEquals(27, Game.wormStates[1][7]);
		assertEquals(28, Game.wormStates[1][8]);
		assertTrue(Game.resetPending[0] && Game.resetPending[1]);

		Game.arcBounds[0] = 300;
		Game.arcBounds[3] = 40;
		passOn(2);
		Game.arcBounds[0] = Game.arcBounds[3] = 0;
		BluetoothGameplayCanvas.receivePacket();
		assertEquals(300, Game.arcBounds[0]);
		assertEquals(40, Game.arcBounds[3]);
		assertTrue(Game.arcDirty);

		// Message 50 is sent as host with backdrop 4 and map 2, then received as client with both
		// cleared, so the client must take them from the packet.
		Game.isHost = true;
		Game.isClient = false;
		Game.sharedBackdrop = 4;
		Game.sharedMap = 2;
		passOn(50);
		Game.isHost = false;
		Game.isClient = true;
		Game.sharedBackdrop = Game.sharedMap = 0;
		Game.startReceived = false;
		BluetoothGameplayCanvas.receivePacket();
		assertEquals(4, Game.sharedBackdrop);
		assertEquals(2, Game.sharedMap);
		assertTrue(Game.startReceived);

		Game.turnRunning = false;
		Game.startRequested = false;
		passOn(51);
		BluetoothGameplayCanvas.receivePacket();
		assertTrue(Game.startRequested);

		Game.matchResult = 2;
		passOn(52);
		Game.matchResult = -1;
		BluetoothGameplayCanvas.receivePacket();
		assertEquals(2, Game.matchResult);

		// Message 53 is sent with statTeam 1 and wormStates[1][15] set to 1, and receiving it must
		// mark a step pending for team 1.
		Game.statTeam = 1;
		Game.wormStates[1][15] = 1;
		passOn(53);
		Game.stepPending[1] = false;
		BluetoothGameplayCanvas.receivePacket();
		assertTrue(Game.stepPending[1]);
	}
}
