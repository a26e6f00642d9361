package testsupport;

import java.lang.reflect.InvocationTargetException;
import java.util.function.IntConsumer;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs test code inside MicroEmulator 2.0.4, the host the game runs in. The emulator loads the game's classes
 * through its MIDlet class loader, which rewrites getResourceAsStream, so ResourceStore, Image.createImage and
 * RMS work as they do in the game.
 *
 * <p>A test method calls {@code Emulator.call(getClass(), "job")}: the public static no-argument method
 * {@code job} of the same test class, loaded again through the MIDlet class loader, runs in the caller's thread
 * and its failure is rethrown. {@code call} starts an idle MIDlet; {@code play} starts the game's MainMidlet with
 * racer.jad (its canvas is then {@code GameCanvas.getInstance()}). One emulator per JVM (surefire forks a JVM per
 * test class), so a test class uses either call or play.
 */
public final class Emulator {
	/**
	 * The midlet and JAD of the running emulator, null until start.
	 */
	private static String started;
	/** The emulator's key entry points, shared through the system properties with the copy the MIDlet loads. */
	private static final String PRESS = "testsupport.press", RELEASE = "testsupport.release";

	private Emulator() {
	}

	public static void call(Class test, String method) throws Throwable {
		start("testsupport.IdleMidlet", "racer.jad");
		run(test, method);
	}

	public static void play(Class test, String method) throws Throwable {
		play(test, method, "racer.jad");
	}

	/** As play, with the application properties of another JAD (one emulator, so one JAD, per JVM). */
	public static void play(Class test, String method, String jad) throws Throwable {
		start("MainMidlet", jad);
		run(test, method);
	}

	private static synchronized void start(String midlet, String jad) throws InterruptedException {
		// A repeat start with the same MIDlet and JAD reuses the emulator, and a different one
		// throws.
		if (started != null) {
			if (!started.equals(midlet + " " + jad)) {
				throw new IllegalStateException("emulator already runs " + started);
			}
			return;
		}
		started = midlet + " " + jad;
		// Record stores are kept in memory.
		Headless.main(new String[] {"--device", "org/microemu/device/large/racer.xml", "--rms", "memory",
				"--propertiesjad", jad, midlet});
		// This waits up to 200 x 50 ms = 10 s; if no MIDlet appears, run fails with a
		// NullPointerException.
		for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
			Thread.sleep(50);
		}
		// The keys are stored as IntConsumer, a JDK type both class loaders share, so the job's
		// copy can cast and call them.
		System.getProperties().put(PRESS, new IntConsumer() {
			public void accept(int keyCode) {
				// display() is looked up on each key, so it follows the current MIDlet.
				display().keyPressed(keyCode);
			}
		});
		System.getProperties().put(RELEASE, new IntConsumer() {
			public void accept(int keyCode) {
				display().keyReleased(keyCode);
			}
		});
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/**
	 * Presses (down) or releases a key on the current screen as the device does. Call it from the job: the
	 * emulator's classes that the MIDlet loader copies are not the running emulator's.
	 */
	public static void key(int keyCode, boolean down) {
		((IntConsumer) System.getProperties().get(down ? PRESS : RELEASE)).accept(keyCode);
	}

	private static void run(Class test, String method) throws Throwable {
		// Loading the test class through the MIDlet's loader gives the job the game's classes and
		// resource access.
		ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		try {
			// Only a public static no-argument method can be found this way and invoked with null.
			Class.forName(test.getName(), true, loader).getMethod(method).invoke(null);
		} catch (InvocationTargetException e) {
			// This unwraps the job's own failure, so JUnit reports the assertion and not the
			// reflection wrapper.
			throw e.getCause();
		}
	}
}
