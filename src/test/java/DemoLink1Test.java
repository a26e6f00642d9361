import static org.junit.Assert.*;

import org.junit.Test;

import game.RaceGame;
import game.logic.Car;
import game.logic.Track;

/** racer-demo1.jad: Play Full; the demo screen with its URL after a race (no unlocks), and at Quit it ends. */
public class DemoLink1Test extends Links {
	@Test
	public void demoScreenAfterRaceAndAtQuit() throws Throwable {
		// No platformRequest was made during the whole job.
		assertTrue(play(getClass(), "racer-demo1.jad").isEmpty());
	}

	public static void job() throws Exception {
		assertArrayEquals(new String[] {"Play Full", "Options", "About", "Exit"}, toMenu());
		// These are kept from before the win, so equal values later show that nothing was
		// unlocked.
		int cars = Car.unlockedMask;
		long tracks = Track.unlockedTracks;
		RaceGame level = race();
		// won: a full build would unlock the next car and track
		level.finished = true;
		// Row i holds car i, so the player, car 0, is first.
		for (int i = 0; i < level.host.standings.length; i++) {
			level.host.standings[i][0] = i;
		}
		// Code 2 leaves as Retire does.
		leave(level, 2);
		reach(7, 60010);
		assertEquals(cars, Car.unlockedMask);
		assertEquals(tracks, Track.unlockedTracks);
		MenuScreen m = MenuScreen.instance;
		assertTrue(m.texts[m.textSecondLinkBody].endsWith(" at: " + DEMO));
		assertEquals("Later", MenuScreen.footerTitle);
		// Later goes back to the main menu.
		go(LSK, 12, 0);
		// Code 4 leaves as Quit does.
		leave(race(), 4);
		reach(7, 60020);
		assertEquals("Exit", MenuScreen.footerTitle);
		end(LSK);
	}
}
