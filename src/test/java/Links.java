import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import game.RaceGame;
import testsupport.Emulator;

/** Shared steps of the ms-* link tests: keys, waits, and the URLs MicroEmulator was asked to open. */
public class Links {
	static final int FIRE = -20, LSK = -21, RSK = -22;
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

	/** Presses a key that ends the program until it has. */
	static void end(int code) throws InterruptedException {
		for (int i = 0; i < 5 && !ended(); i++) {
			try {
				Emulator.press(code, 150 << i);
			} catch (NullPointerException e) {
				// the program ended while the key was down: no display for the release
			}
			for (int j = 0; j < 20 && !ended(); j++) {
				Thread.sleep(50);
			}
		}
		assertTrue(ended());
	}

	static void key(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			Emulator.press(code, 150);
		}
	}

	/** Presses a key until the screen reacts, then waits for state and step. */
	static void go(int code, int state, int step) throws InterruptedException {
		press(code);
		reach(state, step);
	}

	/** Presses a key until the screen reacts, held longer each time: a press and release within one slow frame are lost. */
	static void press(int code) throws InterruptedException {
		String before = now();
		for (int i = 0; i < 5 && now().equals(before); i++) {
			Emulator.press(code, 150 << i);
			for (int j = 0; j < 20 && now().equals(before); j++) {
				Thread.sleep(50);
			}
		}
	}

	static String now() {
		MenuScreen m = MenuScreen.instance;
		return GameCanvas.screenState + " " + GameCanvas.stepCounter + (m == null ? "" : " " + m.transitionState + " " + m.dialogOpen);
	}

	/** Waits up to 15 s for a state and step whose screen takes keys: no slide pending or running. */
	static void reach(int state, int step) throws InterruptedException {
		for (int i = 0; i < 300 && !at(state, step); i++) {
			Thread.sleep(50);
		}
		assertTrue(now(), at(state, step));
		Thread.sleep(150);
	}

	static boolean at(int state, int step) {
		MenuScreen m = MenuScreen.instance;
		return GameCanvas.getInstance().isShown() && GameCanvas.screenState == state && GameCanvas.stepCounter == step
				&& m != null && (state < 6 || state > 7 || !m.needsRedraw) && (state != 12 || GameCanvas.transition != 0)
				&& (m.transitionState == 0 || m.transitionState == 6 || m.transitionState == 8);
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

	/** From the main menu: the first track and car, then the race once loaded. */
	static RaceGame race() throws InterruptedException {
		choose(0, 2, 20111);
		go(LSK, 2, 20121);
		press(LSK);
		GameCanvas g = GameCanvas.getInstance();
		for (int i = 0; i < 300 && !(g.level != null && g.level.mode == 0 && GameCanvas.loadProgress >= 550); i++) {
			Thread.sleep(50);
		}
		assertTrue(g.level != null && g.level.mode == 0 && GameCanvas.loadProgress >= 550);
		return g.level;
	}

	/** Leaves the race as the pause menu's rows do (2 Retire, 4 Quit); exitCode first, as the game thread may look between. */
	static void leave(RaceGame level, int code) {
		level.exitCode = code;
		level.requestExit(code);
	}
}
