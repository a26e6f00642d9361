import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import dalnolor.mainframe.SceneCanvas;
import game.RaceGame;
import testsupport.Emulator;

/** The pause menu's exits from a race: resume, restart, quit (main menu: RaceResourcesTest; retire: ResultsUnlockTest). */
public class PauseMenuExitsTest {
	@Test
	public void pauseMenuExits() throws Throwable {
		Emulator.play(getClass(), "job");
	}

	public static void job() throws Exception {
		assertTrue(QuickRace.mainMenu());
		assertTrue(QuickRace.race());
		RaceGame first = QuickRace.level();
		QuickRace.press(QuickRace.SOFT_LEFT);
		Thread.sleep(300);
		assertNotNull(first.overlay);
		QuickRace.press(QuickRace.SELECT); // Resume
		Thread.sleep(300);
		assertNull(first.overlay);
		assertFalse(first.gameOver);

		QuickRace.pauseMenu(1); // Restart
		assertTrue(QuickRace.running());
		assertNotSame(first, QuickRace.level());
		QuickRace.pauseMenu(4); // Quit
		Thread.sleep(1000);
		Field running = SceneCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		assertFalse(running.getBoolean(null));
	}
}
