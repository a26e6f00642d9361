package testsupport;

import javax.microedition.midlet.MIDlet;

/** Test-only MIDlet that does nothing: it lets Emulator run code inside MicroEmulator without the game's canvas. */
public class IdleMidlet extends MIDlet {
	/**
	 * Left empty, so starting this MIDlet shows no screen.
	 */
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
