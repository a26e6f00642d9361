import static org.junit.Assert.*;

import org.junit.Test;

import dalnolor.mainframe.SceneCanvas;
import testsupport.Emulator;

/** loadAppConfig keeps an ms-* group only with both values "1" or both "2" and a URL. */
public class LinkRulesTest {
	@Test
	public void mismatchedOrMissingValuesResetTheGroup() throws Throwable {
		Emulator.play(getClass(), "job", "src/test/resources/racer-mismatch.jad");
	}

	public static void job() {
		// The JAD does hold a demo URL, so the zeros below come from the group rules.
		assertEquals("http://localhost:8080/demo", SceneCanvas.midlet.getAppProperty("ms-demoUrl"));
		// ms-uSup 1 with ms-upSell 2
		assertEquals("0 0 null", AppConfig.upSupport + " " + AppConfig.upSell + " " + AppConfig.upSellUrl);
		// ms-demoMode 1 and a URL, no ms-dSup
		assertEquals("0 0 null", AppConfig.demoSupport + " " + AppConfig.demoMode + " " + AppConfig.demoUrl);
	}
}
