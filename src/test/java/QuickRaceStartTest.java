import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import testsupport.Emulator;

/** Main menu, Play, the track list, car select, race start: with the locked dialogs and Back. */
public class QuickRaceStartTest {
	@Test
	public void trackListToRaceStart() throws Throwable {
		Emulator.play(getClass(), "job");
	}

	public static void job() throws Exception {
		assertTrue(QuickRace.mainMenu());
		QuickRace.select(12, 0);
		assertTrue(QuickRace.menu(2, 20111));
		MenuScreen s = MenuScreen.instance;
		assertEquals("Harbour Loop", s.menuItems[0]);
		assertEquals(3, QuickRace.level().mode); // the road preview
		QuickRace.press(QuickRace.RIGHT);
		assertEquals(1, s.selectedIndex);
		QuickRace.press(QuickRace.SELECT); // track 2 is locked
		assertTrue(s.dialogOpen);
		QuickRace.press(QuickRace.SELECT);
		assertFalse(s.dialogOpen);
		QuickRace.press(QuickRace.SOFT_RIGHT);
		assertTrue(QuickRace.menu(12, 0));

		QuickRace.select(12, 0);
		QuickRace.select(2, 20111);
		assertTrue(QuickRace.menu(2, 20121));
		s = MenuScreen.instance;
		QuickRace.press(QuickRace.RIGHT);
		QuickRace.press(QuickRace.SELECT); // car 2 is locked
		assertTrue(s.dialogOpen);
		QuickRace.press(QuickRace.SELECT);
		QuickRace.press(QuickRace.SOFT_RIGHT);
		assertTrue(QuickRace.menu(2, 20111));
		QuickRace.select(2, 20111);
		QuickRace.select(2, 20121);
		assertTrue(QuickRace.running());
		assertEquals(6, QuickRace.level().cars.length);
		assertEquals(3, QuickRace.level().lapLimit);
	}
}
