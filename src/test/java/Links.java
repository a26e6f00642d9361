import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import dalnolor.mainframe.Scene;
import dalnolor.mainframe.SceneCanvas;
import game.RaceGame;
import testsupport.Emulator;

/** Shared steps of the menu, race and link tests' jobs: keys, waits, flows, and the URLs MicroEmulator was asked to open. */
public class Links {
	/**
	 * These are the key codes the emulator takes. The number keys are passed as their characters.
	 */
	static final int UP = -1, LEFT = -2, RIGHT = -5, DOWN = -6, FIRE = -20, LSK = -21, RSK = -22, CLEAR = -8;
	static final String FULL = "http://localhost:8080/full", DEMO = "http://localhost:8080/demo";
	/**
	 * The list is static and is filled from the emulator's message thread.
	 */
	static final Vector requests = new Vector();

	/** Test side: plays the job with the JAD, then returns the URLs of the platformRequests made. */
	static Vector play(Class test, String jad) throws Throwable {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				// The URL is the last word of the message text.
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
		// the emulator reports a platformRequest from a thread of its own: up to 2 s for the first
		for (int i = 0; i < 40 && requests.isEmpty(); i++) {
			Thread.sleep(50);
		}
		return requests;
	}

	/** The MIDlet was destroyed: the program ended. */
	static boolean ended() {
		// This is only set by play. A job started another way gets a NullPointerException here.
		return ((BooleanSupplier) System.getProperties().get("links.ended")).getAsBoolean();
	}

	/** Presses a key that ends the program, once the screen takes keys, and waits until it has ended. */
	static void end(int code) throws InterruptedException {
		until("the screen takes keys", TAKES_KEYS);
		// The key is never let go: the program ends first.
		Emulator.key(code, true);
		until("the program ended", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return ended();
			}
		});
	}

	/**
	 * Presses a key as a player does: once the screen takes keys, held for two frames of the game loop and let go
	 * for two more, so the frames that act on it have run when it returns.
	 */
	static void key(int code, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			until("the screen takes keys", TAKES_KEYS);
			Emulator.key(code, true);
			frames(2);
			if (!loopRuns()) {
				return; // the key ended the program: no display for the release
			}
			Emulator.key(code, false);
			frames(2);
		}
	}

	/** Presses a key, then waits for state and step. */
	static void go(int code, int state, int step) throws InterruptedException {
		key(code, 1);
		reach(state, step);
	}

	/** Waits for a state and step whose screen takes keys: no slide pending or running. */
	static void reach(final int state, final int step) throws InterruptedException {
		until("state " + state + " " + step, new BooleanSupplier() {
			public boolean getAsBoolean() {
				return at(state, step);
			}
		});
		// Two frames let the reached screen paint once.
		frames(2);
	}

	static boolean at(int state, int step) {
		MenuScreen m = MenuScreen.instance;
		// States 6 and 7 must also have redrawn. State 12 needs a running GameCanvas.transition.
		// Any other state needs a menu slide of 0, 6 or 8.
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

	/**
	 * The screen takes keys: the race runs and its pause menu, if open, has slid in; or a menu screen is settled as
	 * in at, its dialog has slid in, and the last key's repeat block is over.
	 */
	static final BooleanSupplier TAKES_KEYS = new BooleanSupplier() {
		public boolean getAsBoolean() {
			RaceGame g = level();
			// In a running race only the race's own pause overlay decides. That overlay is
			// game.MenuScreen, not the default package MenuScreen.
			if (g != null && g.mode == 0 && !g.gameOver) {
				game.MenuScreen o = g.overlay;
				return o == null ? raceRuns() : !o.needsLayout && !o.sliding && !o.confirming;
			}
			MenuScreen m = MenuScreen.instance;
			return at(GameCanvas.screenState, GameCanvas.stepCounter) && (!m.dialogOpen || m.dialogSlide == 0)
					&& ((Long) loop("repeatUntil", null)).longValue() <= System.currentTimeMillis();
		}
	};

	/** Waits up to 30 s for the condition, then asserts it. */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// 600 waits of 50 ms make the 30 s.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		// The condition is asserted again so the message shows the screen state when it failed.
		assertTrue(what + " (state " + GameCanvas.screenState + " " + GameCanvas.stepCounter + ")",
				condition.getAsBoolean());
	}

	/**
	 * The field is volatile: the game loop writes it and the test thread reads it.
	 */
	static volatile int frames;

	/** Waits for n more frames of the game loop, or for the loop to stop. */
	static void frames(int n) throws InterruptedException {
		// The wrap comes first, so the count grows from now on.
		countFrames();
		final int end = frames + n;
		until("frames", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return frames >= end || !loopRuns();
			}
		});
	}

	/** Wraps the canvas's scene, once, in one that counts the game loop's updates. */
	static void countFrames() {
		final Scene scene = (Scene) loop("activeScene", null);
		// After the first wrap the active scene is the wrapper, so it is never wrapped twice.
		if (scene instanceof GameCanvas) {
			loop("activeScene", new Scene() {
				public void update() {
					frames++;
					scene.update();
				}

				public void render(Graphics g) {
					scene.render(g);
				}
			});
		}
	}

	/** A private static of SceneCanvas, the game loop: set when value is not null, then read. */
	static Object loop(String name, Object value) {
		try {
			Field f = SceneCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			// null means read only, so a field cannot be set to null through this.
			if (value != null) {
				f.set(null, value);
			}
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean loopRuns() {
		return ((Boolean) loop("running", null)).booleanValue();
	}

	/** Waits until the game loop has stopped. */
	static void loopStopped() throws InterruptedException {
		until("the game loop stopped", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !loopRuns();
			}
		});
	}

	/** From the main menu: the first track and car, then the race past its countdown. */
	static RaceGame race() throws InterruptedException {
		// 20111 is the track list and 20121 the car select. The FIRE after it starts the race.
		choose(0, 2, 20111);
		go(FIRE, 2, 20121);
		key(FIRE, 1);
		running();
		return level();
	}

	static RaceGame level() {
		return GameCanvas.getInstance().level;
	}

	/** Waits for a race loaded and past its countdown. */
	static void running() throws InterruptedException {
		until("the race runs", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return raceRuns();
			}
		});
		frames(2);
	}

	static boolean raceRuns() {
		RaceGame g = level();
		// loadProgress 550 marks the race loaded, and physicsEnabled marks the countdown as over.
		return g != null && g.mode == 0 && GameCanvas.loadProgress >= 550 && g.player != null
				&& game.obj.Car.physicsEnabled && !g.gameOver;
	}

	/** Opens the race's pause menu. */
	static void pause() throws InterruptedException {
		key(LSK, 1);
		until("the pause menu open", new BooleanSupplier() {
			public boolean getAsBoolean() {
				return level().overlay != null;
			}
		});
	}

	/** Pause menu, the row, Yes. */
	static void pauseMenu(int row) throws InterruptedException {
		pause();
		// DOWN row times from row 0, FIRE, RIGHT onto Yes, then FIRE.
		key(DOWN, row);
		key(FIRE, 1);
		key(RIGHT, 1);
		key(FIRE, 1);
	}

	/** Leaves the race as the pause menu's rows do (2 Retire, 4 Quit); exitCode first, as the game thread may look between. */
	static void leave(RaceGame level, int code) {
		level.exitCode = code;
		level.requestExit(code);
	}
}
