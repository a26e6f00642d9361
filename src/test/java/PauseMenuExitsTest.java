import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.function.BooleanSupplier;

import org.junit.Test;

import game.RaceGame;
import testsupport.Emulator;

/** The pause menu's exits from a race: resume, restart, quit (main menu: RaceResourcesTest; retire: ResultsUnlockTest). */
public class PauseMenuExitsTest extends Links {
	@Test
	public void pauseMenuExits() throws Throwable {
		Emulator.play(getClass(), "job");
	}

	public static void job() throws Exception {
		toMenu();
		final RaceGame first = race();
		pause();
		// Resume is row 0 and needs no Yes.
		key(FIRE, 1); // Resume
		until("the pause menu closed", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return first.overlay == null;
			}
		});
		assertFalse(first.gameOver);

		pauseMenu(1); // Restart
		running();
		// Restart builds a new RaceGame.
		assertNotSame(first, level());
		pauseMenu(4); // Quit
		// Quit from a race ends the program, which stops the game loop.
		loopStopped();
	}
}
