import static org.junit.Assert.*;

import org.junit.Test;

/** racer-demo2.jad: the demo link entry; after a race Visit / Later; Exit asks Visit / Exit, and Visit opens the link. */
public class DemoLink2Test extends Links {
	@Test
	public void demoLinkAfterRaceAndAtExit() throws Throwable {
		// The only link opened is the demo URL, asked for by Visit.
		assertEquals(DEMO, play(getClass(), "racer-demo2.jad").firstElement());
	}

	public static void job() throws Exception {
		assertArrayEquals(new String[] {"Play Full", "Options", "About", "Exit", "Buy Full Game"}, toMenu());
		// The menu opens with the link entry, index 4, selected.
		assertEquals(4, MenuScreen.instance.selectedIndex);
		leave(race(), 2);
		reach(7, 60010);
		MenuScreen m = MenuScreen.instance;
		assertTrue(m.texts[m.textSecondLinkBody].endsWith(" at:"));
		assertEquals("Visit Later", MenuScreen.footerTitle + " " + MenuScreen.footerHint);
		// Later returns to the main menu.
		go(RSK, 12, 0);
		// Entry 3, Exit, opens its dialog over the main menu.
		choose(3, 12, 0);
		assertArrayEquals(new String[] {"Visit", "Exit"}, m.dialogOptions);
		assertEquals(0, m.dialogSelection);
		// FIRE on option 0, Visit, opens the link and ends the program.
		end(FIRE);
	}
}
