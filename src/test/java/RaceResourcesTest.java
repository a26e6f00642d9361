import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import dalnolor.mainframe.SceneCanvas;
import game.RaceGame;
import game.obj.Car;
import testsupport.Emulator;

/**
 * A quick race on each track with the committed resources, entered and played through GameCanvas
 * (enterLevel, then render as the game loop paints), and one race left through the pause menu. In the default
 * package, as GameCanvas is.
 */
public class RaceResourcesTest {
	static final long U = 1L << 20;

	@Test
	public void racesLoadRunAndFinish() throws Throwable {
		Emulator.call(getClass(), "races");
	}

	public static void races() throws Exception {
		// the canvas on the running MIDlet, as known to the emulator's own MIDletBridge (not the job's copy)
		GameCanvas canvas = new GameCanvas((MIDlet) ClassLoader.getSystemClassLoader().loadClass("org.microemu.MIDletBridge")
				.getMethod("getCurrentMIDlet").invoke(null));
		GameCanvas.options.quickRace = true; // a quick race: track and laps from track.txt
		Graphics g = Image.createImage(240, 300).getGraphics();
		for (int t = 1; t <= 3; t++) {
			// Track 3 is raced with car 4, the others with the car of their number.
			RaceGame race = start(canvas, t, t == 3 ? 4 : t);
			// The cap of 8000 frames turns a race that never ends into a failed assert.
			for (int i = 0; i < 8000 && !race.gameOver; i++) {
				// a simple driver, no throttle key: steer back towards the middle ('4' left, '6' right)
				long off = race.player == null ? 0 : race.player.offset;
				// 20 * U is 20.0 in the FixedMath format. -111 holds no key.
				frame(canvas, race, g, off > 20 * U ? '4' : off < -20 * U ? '6' : -111);
			}
			// finished, and stopped after the line (15 frames standing)
			assertTrue("track " + t + " finished", race.finished && race.gameOver);
			// track.txt gives track 2 two laps and the others three.
			assertEquals(t == 2 ? 2 : 3, race.lapLimit);
			int[][] standings = canvas.world.standings;
			assertEquals(6, standings.length);
			int players = 0;
			for (int i = 0; i < standings.length; i++) {
				assertTrue("a time in row " + i, standings[i][1] > 0);
				// Column 1 is the time, and the rows are sorted on it.
				assertTrue("in time order", i == 0 || standings[i - 1][1] <= standings[i][1]);
				// Column 0 is the car, 0 being the player.
				players += standings[i][0] == 0 ? 1 : 0;
			}
			assertEquals("the player has one place", 1, players);
		}
		// pause in a race, then "main menu" (row 3) and yes: exit code 3 takes the canvas back to the main menu
		RaceGame race = start(canvas, 1, 2);
		for (int i = 0; i < 1000 && (race.player == null || !Car.physicsEnabled); i++) { // until the countdown ends
			frame(canvas, race, g, -111);
		}
		// The next update sees the flag and opens the overlay.
		GameCanvas.paused = true;
		canvas.update();
		assertNotNull(race.overlay);
		// Each code is followed by a frame with no key as its release. The zeros let the overlay
		// slide, -6 three times reaches row 3, and -5 moves to Yes.
		int[] keys = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -6, -6, -6, -20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -20};
		for (int i = 0; i < keys.length; i++) {
			frame(canvas, race, g, keys[i]);
			frame(canvas, race, g, -111);
		}
		assertTrue(race.gameOver);
		assertEquals(3, race.exitCode);
		// This update acts on the exit code and drops the level.
		canvas.update();
		assertNull(canvas.level);
		assertEquals(GameCanvas.STATE_MAINMENU, GameCanvas.screenState);
	}

	/** Enters the level as the menus do, with track t and car c. */
	static RaceGame start(GameCanvas canvas, int t, int c) {
		GameCanvas.options.selectedLevel = t;
		// The car number sits above the low 8 bits.
		canvas.lastCarChoice = c << 8;
		canvas.enterLevel();
		return canvas.level;
	}

	/**
	 * One paint of the game loop with key k held. The race's clock is set back one full frame (44 ms at
	 * driver.cfg's 20 fps), so calcFrameTime counts a whole frame without waiting for it.
	 */
	static void frame(GameCanvas canvas, RaceGame race, Graphics g, int k) throws Exception {
		CLOCK.setLong(race, System.currentTimeMillis() - 44);
		// The key counts as held for this paint.
		SceneCanvas.lastKeyCode = k;
		canvas.render(g);
	}

	static final Field CLOCK = clock();

	static Field clock() {
		try {
			Field f = RaceGame.class.getDeclaredField("lastFrameTime");
			f.setAccessible(true);
			return f;
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		}
	}
}
