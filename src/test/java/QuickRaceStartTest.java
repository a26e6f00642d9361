import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testsupport.Emulator;

/** Main menu, Play, the track list, car select, race start: with the locked dialogs and Back. */
public class QuickRaceStartTest extends Links {
	@Test
	public void trackListToRaceStart() throws Throwable {
		Emulator.play(getClass(), "job");
	}

	public static void job() throws Exception {
		toMenu();
		// Play opens the track list at 2 20111, with the road preview behind it.
		go(FIRE, 2, 20111);
		MenuScreen s = MenuScreen.instance;
		assertEquals("Harbour Loop", s.menuItems[0]);
		assertEquals(3, level().mode); // the road preview
		key(RIGHT, 1);
		assertEquals(1, s.selectedIndex);
		key(FIRE, 1); // track 2 is locked
		assertTrue(s.dialogOpen);
		// FIRE closes the locked dialog and keeps the list.
		key(FIRE, 1);
		assertFalse(s.dialogOpen);
		// RSK goes back to the main menu.
		go(RSK, 12, 0);

		go(FIRE, 2, 20111);
		go(FIRE, 2, 20121);
		s = MenuScreen.instance;
		key(RIGHT, 1);
		key(FIRE, 1); // car 2 is locked
		assertTrue(s.dialogOpen);
		key(FIRE, 1);
		// Back from the car select lands on the track list.
		go(RSK, 2, 20111);
		go(FIRE, 2, 20121);
		key(FIRE, 1);
		running();
		// The first track races six cars over three laps.
		assertEquals(6, level().cars.length);
		assertEquals(3, level().lapLimit);
	}
}
