import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import game.RaceGame;
import testsupport.Emulator;

/** Shared steps of the menu, race and link tests' jobs: keys, waits, flows, and the URLs MicroEmulator was asked to open. */
public class Links {
	static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, LSK = -21, RSK = -22, CLEAR = -8;
	static final String FULL = "http://localhost:8080/full", DEMO = "http://localhost:8080/demo";
	static final Vector requests = new Vector();

	/** Test side: plays the job with the JAD, then returns the URLs of the platformRequests made. */
	static Vector play(Class test, String jad) throws Throwable {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				requests.addElement(text.substring(text.lastIndexOf(' ') + 1));
			}
		});
		// the job's copy of MIDletBridge is not the emulator's: it asks through this
		System.getProperties().put("links.ended", new BooleanSupplier() {
			public boolean getAsBoolean() {
				MIDlet m = MIDletBridge.getCurrentMIDlet();
				return m == null || !m.getClass().getName().equals("MainMidlet");
			}
		});
		Emulator.play(test, "job", jad);
		Thread.sleep(300); // the emulator reports a platformRequest from its own thread
		return requests;
	}

	/** The MIDlet was destroyed: the program ended. */
	static boolean ended() {
		return ((BooleanSupplier) System.getProperties().get("links.ended")).getAsBoolean();
	}

	/** Presses a key that ends the program and waits up to 5 s until it has. */
	static void end(int code) throws InterruptedException {
		try {
			Emulator.press(code, 100);
		} catch (NullPointerException e) {
			// the program ended while the key was down: no display for the release
		}
		for (int i = 0; i < 100 && !ended(); i++) {
			Thread.sleep(50);
		}
		assertTrue(ended());
	}

	static void key(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Emulator.press(code, 100);
		}
	}

	/** Presses a key, then waits for state and step. */
	static void go(int code, int state, int step) throws InterruptedException {
		key(code, 1);
		reach(state, step);
	}

	/** Waits up to 15 s for a state and step whose screen takes keys: no slide pending or running. */
	static void reach(int state, int step) throws InterruptedException {
		for (int i = 0; i < 300 && !at(state, step); i++) {
			Thread.sleep(50);
		}
		assertTrue("state " + GameCanvas.screenState + " " + GameCanvas.stepCounter, at(state, step));
		Thread.sleep(200);
	}

	static boolean at(int state, int step) {
		MenuScreen m = MenuScreen.instance;
		return GameCanvas.getInstance().isShown() && GameCanvas.screenState == state && GameCanvas.stepCounter == step
				&& m != null && (state < 6 || state > 7 || !m.needsRedraw) && (state == 12 ? GameCanvas.transition != 0
				: m.transitionState == 0 || m.transitionState == 6 || m.transitionState == 8);
	}

	/** English, then the sound question, splash and wheel: the main menu, its items built. */
	static String[] toMenu() throws InterruptedException {
		reach(14, 0);
		go(FIRE, 10, 0);
		go(LSK, 12, 0);
		return MenuScreen.instance.menuItems;
	}

	/** Picks main menu entry i (the carousel's position set directly) and waits for its screen. */
	static void choose(int i, int state, int step) throws InterruptedException {
		MenuScreen.instance.selectedIndex = i;
		go(FIRE, state, step);
	}

	/** From the main menu: the first track and car, then the race past its countdown. */
	static RaceGame race() throws InterruptedException {
		choose(0, 2, 20111);
		go(FIRE, 2, 20121);
		key(FIRE, 1);
		running();
		return level();
	}

	static RaceGame level() {
		return GameCanvas.getInstance().level;
	}

	/** Waits up to 30 s for a race loaded and past its countdown. */
	static void running() throws InterruptedException {
		for (int i = 0; i < 300 && !raceRuns(); i++) {
			Thread.sleep(100);
		}
		assertTrue(raceRuns());
		Thread.sleep(300);
	}

	static boolean raceRuns() {
		RaceGame g = level();
		return g != null && g.mode == 0 && GameCanvas.loadProgress >= 550 && g.player != null
				&& game.obj.Car.physicsEnabled && !g.gameOver;
	}

	/** Pause menu, the row, Yes. */
	static void pauseMenu(int row) throws InterruptedException {
		key(LSK, 1);
		Thread.sleep(300);
		key(DOWN, row);
		key(FIRE, 1);
		Thread.sleep(200);
		key(RIGHT, 1);
		key(FIRE, 1);
	}

	/** Leaves the race as the pause menu's rows do (2 Retire, 4 Quit); exitCode first, as the game thread may look between. */
	static void leave(RaceGame level, int code) {
		level.exitCode = code;
		level.requestExit(code);
	}
}
