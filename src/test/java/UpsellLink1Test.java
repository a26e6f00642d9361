import static org.junit.Assert.*;

import org.junit.Test;

/** racer-upsell1.jad: the upsell entry shows its URL in the text; Back returns. */
public class UpsellLink1Test extends Links {
	@Test
	public void upsellScreenShowsUrl() throws Throwable {
		// Back opens no URL, so the list play returns stays empty.
		assertTrue(play(getClass(), "racer-upsell1.jad").isEmpty());
	}

	public static void job() throws Exception {
		assertArrayEquals(new String[] {"Play", "Options", "About", "More Games", "Exit"}, toMenu());
		choose(3, 6, 50010);
		MenuScreen m = MenuScreen.instance;
		// This JAD puts FULL inside the body text itself.
		assertEquals("Discover more great games at: " + FULL, m.texts[m.textFirstLinkBody]);
		key(LSK, 1);
		reach(6, 50010);
		go(RSK, 12, 0);
	}
}
