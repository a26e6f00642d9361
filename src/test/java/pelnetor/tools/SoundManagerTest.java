package pelnetor.tools;

import org.junit.Test;

/** Sound playback; on plain Java no resource is found, as for a missing one in the game. */
public class SoundManagerTest {

	@Test
	public void missingSoundIsSkipped() {
		SoundManager.setMuted(false);
		// Unmuted, so the play path runs, and a missing file must not throw.
		SoundManager.playOnce("missing.mid", "audio/midi");
	}
}
