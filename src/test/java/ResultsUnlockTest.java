import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.RaceGame;
import game.logic.Car;
import game.logic.Track;
import pelnetor.io.ResourceStore;
import testsupport.Emulator;

/** Results: a first place unlocks and saves the next car and track; restart, retire, continue;
 * the keys 1 and 3 (7 and 9: MenuJobsTest). */
public class ResultsUnlockTest extends Links {
	@Test
	public void resultsAndUnlockSaved() throws Throwable {
		Emulator.play(getClass(), "job");
	}

	public static void job() throws Exception {
		toMenu();
		RaceGame race = race();
		// A lap past the limit finishes the race for the player.
		race.player.lap = race.lapLimit + 1; // the player crosses the line of the last lap
		results(race);
		int[][] standings = GameCanvas.getInstance().world.standings;
		assertEquals(0, standings[0][0]);
		MenuScreen results = MenuScreen.instance;
		assertTrue(results.dialogOpen);
		assertEquals("Desert Run and Coupe are now unlocked!", results.dialogText);
		// "3,3" is tracks 1 and 2 with cars 1 and 2.
		assertEquals("3,3", saved());
		// The fields are cleared so that the load shows what was saved.
		Track.unlockedTracks = 1;
		Car.unlockedMask = 1;
		results.loadCommonData();
		assertTrue(Track.isUnlocked(2) && Car.isAvailable(2, true));
		key(FIRE, 1);
		assertFalse(results.dialogOpen);
		assertSame(race, level()); // the table stays

		key(RSK, 1); // Restart
		running();
		assertNotSame(race, level());
		race = level();
		// Restart keeps track 1 and car 1.
		assertEquals(1, GameCanvas.options.selectedLevel);
		assertEquals(1, GameCanvas.getInstance().lastCarChoice >> 8);
		pauseMenu(2); // Retire
		results(race);
		// The retired player is placed last, in row 5 of six.
		assertEquals(0, GameCanvas.getInstance().world.standings[5][0]);
		assertFalse(MenuScreen.instance.dialogOpen);
		// Retiring saves nothing new.
		assertEquals("3,3", saved());
		go(FIRE, 2, 20111); // Continue

		go(RSK, 12, 0);
		// the number keys leave the earned unlocks alone
		key('1', 1);
		key('3', 1);
		assertEquals("3,3", saved());
	}

	/** Waits for the results of the race, the table built. */
	static void results(final RaceGame race) throws InterruptedException {
		until("the results", new BooleanSupplier() {
			public boolean getAsBoolean() {
				MenuScreen s = MenuScreen.instance;
				// Slide state 6 is the settled results screen. needsRedraw clears once the table
				// is painted.
				return race.gameOver && s != null && s.transitionState == 6 && !s.needsRedraw;
			}
		});
		frames(2);
	}

	static String saved() {
		return ResourceStore.loadString("RDO_CommonData", null);
	}
}
