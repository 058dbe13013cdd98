package com.melnobex.Worms2;

// The joining phone of BluetoothTest, run in a process of its own (the game keeps its state in
// static fields): it joins the first phone it finds, plays its turn after the host's and prints
// where each shot burst on its side. With an argument it first joins and leaves while the host waits.
public class JoinSide {

	public static void main(String[] args) throws Exception {
		Phone phone = Phone.atMainMenu();
		phone.pick(2);
		phone.pick(2);
		// Waits until the Bluetooth search is set up before picking a found phone.
		while (BluetoothGameplayCanvas.discoveryAgent == null) {
			Thread.sleep(50);
		}
		// Joins, waits for the connection's stream, then leaves with SOFT_LEFT, so the host sees a
		// player come and go.
		if (args.length > 0) {
			phone.pick(1);
			await(22);
			phone.key(Phone.FIRE);
			while (BluetoothGameplayCanvas.outputStream == null) {
				Thread.sleep(50);
			}
			phone.key(Phone.SOFT_LEFT);
			System.out.println("@ LEFT");
		}
		phone.pick(1);
		await(22);
		phone.key(Phone.FIRE);
		// Joined: the match is in play (state 2) and no turn is running yet.
		while (BluetoothGameplayCanvas.state != 2 || Game.turnRunning) {
			Thread.sleep(50);
		}
		System.out.println("@ JOINED " + BluetoothGameplayCanvas.screenManager.mapVariant);
		// The host's turn is replayed here once it starts running.
		while (!Game.turnRunning) {
			Thread.sleep(50);
		}
		System.out.println("@ REPLAYED " + shot());
		// FIRE until state 2 starts this phone's own turn.
		phone.pressUntil(Phone.FIRE, GameTest.inState(2));
		phone.hold(Phone.UP, 300);
		phone.hold(Phone.FIRE, 300);
		while (Game.turnRunning) {
			Thread.sleep(50);
		}
		System.out.println("@ FIRED " + shot());
		while (Game.matchResult < 0) {
			Thread.sleep(50);
		}
		System.out.println("@ RESULT " + Game.matchResult);
		Thread.sleep(1000);
		System.exit(0);
	}

	static void await(int menuState) throws InterruptedException {
		while (BluetoothGameplayCanvas.screenManager.menuState != menuState) {
			Thread.sleep(50);
		}
	}

	static String shot() {
		// The shot entity always has id 59908. WeaponTest reads the same id.
		Entity shot = Game.entities.findSlotById(59908);
		return shot.getX() + "," + shot.getY();
	}
}
