/*
 * Walks the menus from the main menu: the loaded texts, the screen each item opens and the
 * SOFT_LEFT way back, highlight wrapping, text scrolling, saved options and exit. The tests run in
 * name order, a_ to f_: a_ must see the state just after loading, and f_ ends the MIDlet, so it
 * comes last.
 */
package com.melnobex.Worms2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.siemens.mp.game.Light;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest {

	@Before
	public void mainMenu() {
		// Set directly rather than through keys, so each test starts on menu state 0 with item 1
		// highlighted.
		menu.menuState = 0;
		menu.menuItem = 1;
	}

	void pick(int item) throws Exception {
		phone.pick(item);
	}

	void back(int expectedState) throws Exception {
		phone.key(Phone.SOFT_LEFT);
		assertEquals(expectedState, menu.menuState);
	}

	@Test
	public void a_loadingEndsOnTheMainMenu() {
		assertEquals(1, BluetoothGameplayCanvas.state);
		assertEquals("Main Menu", Game.menuText[0][0]);
		// every text read in its place: the last ones are the soft keys' and the levels'
		assertEquals("No", Game.softKeyLabels[10]);
		assertTrue(Game.levelDescriptions[4].startsWith("Level 14"));
		assertEquals(4, Game.menuText[6].length);
	}

	@Test
	public void b_menusOpenEachScreenAndComeBack() throws Exception {
		pick(1);
		assertEquals(1, menu.menuState);
		pick(1);
		assertEquals(21, menu.menuState);
		back(1);
		pick(2);
		assertEquals(4, menu.menuState);
		pick(1);
		assertEquals(100, menu.menuState);
		back(4);
		back(1);
		back(0);

		pick(2);
		assertEquals(17, menu.menuState);
		pick(1);
		assertEquals(3, menu.menuState);
		pick(1);
		assertEquals(19, menu.menuState);
		pick(1);
		assertEquals(2, menu.menuState);
		pick(1);
		assertEquals(20, menu.menuState);
		phone.key(Phone.DOWN);
		phone.key(Phone.FIRE);
		assertEquals("the attack side changes", 1, Game.attackSide);
		back(2);
		back(19);
		back(3);
		back(17);
		back(0);

		pick(4);
		assertEquals(5, menu.menuState);
		pick(1);
		assertEquals(10, menu.menuState);
		assertEquals(Game.hqPageOne.substring(0, 10), WaveRenderer.lines[0].substring(0, 10));
		back(5);
		pick(5);
		assertEquals(50, menu.menuState);
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(51, menu.menuState);
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(52, menu.menuState);
		back(5);
		// Going back restores the highlight on the item that opened the screen: 5 here, 6 below.
		assertEquals(5, menu.menuItem);
		back(0);

		pick(5);
		assertEquals(7, menu.menuState);
		back(0);
		pick(6);
		assertEquals(8, menu.menuState);
		back(0);
		assertEquals(6, menu.menuItem);
	}

	@Test
	public void c_menuHighlightWraps() throws Exception {
		phone.key(Phone.UP);
		// The main menu has six items: UP from item 1 wraps to 6, and DOWN from 6 wraps to 1.
		assertEquals(6, menu.menuItem);
		phone.key(Phone.DOWN);
		assertEquals(1, menu.menuItem);
	}

	@Test
	public void d_textScrollsBetweenItsEnds() throws Exception {
		pick(5);
		assertTrue(menu.lineCount > menu.visibleLines);
		phone.key(Phone.UP);
		assertEquals(0, menu.scrollPos);
		for (int i = 0; i < menu.lineCount + 2; i++) {
			phone.key(Phone.DOWN);
		}
		assertEquals(menu.lineCount - menu.visibleLines, menu.scrollPos);
		assertEquals(menu.lineCount, menu.endLine);
		assertFalse(menu.hasDownArrow);
		assertTrue(menu.hasUpArrow);
	}

	@Test
	public void e_optionsAreSavedAndReadBackOnTheNextStart() throws Exception {
		pick(3);
		assertEquals(6, menu.menuState);
		assertTrue(menu.musicOn);
		assertTrue(menu.musicPlaying);
		phone.key(Phone.FIRE);
		Thread.sleep(100);
		assertFalse("the theme stops", menu.musicPlaying);
		pick(2);
		assertFalse(Light.on);
		byte sound = menu.soundSetting;
		pick(3);
		// The sound setting cycles through three values, so from 2 it goes back to 0.
		assertEquals((sound + 1) % 3, menu.soundSetting);
		back(0);
		assertEquals(menu.soundSetting, Game.soundSetting);

		// Switching the light on first makes the next check prove that the new CampaignMenu turned
		// it off again from the saved option, alongside music off and the changed sound.
		Light.on = true;
		CampaignMenu next = new CampaignMenu(132, 176);
		assertFalse(next.musicOn);
		assertFalse(Light.on);
		assertEquals((sound + 1) % 3, next.soundSetting);
	}

	@Test
	public void f_exitQuitsOnYesAndStaysOnNo() throws Exception {
		pick(6);
		back(0);
		pick(6);
		MIDlet midlet = phone.midlet;
		// Only press is used: key would also send a release, and display() throws once the MIDlet
		// is destroyed; having no MIDlet context afterwards shows it has quit.
		phone.press(Phone.SOFT_RIGHT);
		Thread.sleep(200);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
