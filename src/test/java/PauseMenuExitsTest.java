import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

import dalnolor.mainframe.SceneCanvas;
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
		RaceGame first = race();
		key(LSK, 1);
		Thread.sleep(300);
		assertNotNull(first.overlay);
		key(FIRE, 1); // Resume
		Thread.sleep(300);
		assertNull(first.overlay);
		assertFalse(first.gameOver);

		pauseMenu(1); // Restart
		running();
		assertNotSame(first, level());
		pauseMenu(4); // Quit
		Thread.sleep(1000);
		Field running = SceneCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		assertFalse(running.getBoolean(null));
	}
}
