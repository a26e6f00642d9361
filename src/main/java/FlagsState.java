/**
 * Mutable option flags shared through GameCanvas.options; languageIndex alone is static, so every
 * instance sees one value.
 */
public final class FlagsState {
    public boolean soundOn = true;
    public boolean quickRace;
    public int selectedLevel;
    public static int languageIndex = 0;
    public boolean fullVersion;
    public boolean musicOn;

    public FlagsState() {
    }

}
