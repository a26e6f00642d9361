/*
 * Drives the game under the racer-upsell2.jad properties: opens the fourth menu entry, checks its
 * text and its Yes/Back footer, leaves with the right soft key, reopens it and ends the run with
 * the left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** racer-upsell2.jad: the upsell entry's Yes opens its URL and ends the program. */
public class UpsellLink2Test extends Links {
	@Test
	public void upsellYesOpensUrlAndEnds() throws Throwable {
		assertEquals(FULL, play(getClass(), "racer-upsell2.jad").firstElement());
	}

	public static void job() throws Exception {
		assertArrayEquals(new String[] {"Play", "Options", "About", "More Games", "Exit"}, toMenu());
		choose(3, 6, 50010);
		MenuScreen m = MenuScreen.instance;
		assertEquals("Discover more great games at:", m.texts[m.textFirstLinkBody]);
		assertEquals("Yes Back", MenuScreen.footerTitle + " " + MenuScreen.footerHint);
		go(RSK, 12, 0);
		choose(3, 6, 50010);
		// Yes opens the URL, which the test method compares against the first element that play
		// returns.
		end(LSK);
	}
}
