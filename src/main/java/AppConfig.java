/* Values of the ms-* application properties, read by MainMidlet */
public final class AppConfig {
	public static String upSupport = "0";
	public static String upSell = "0";
	public static String upSellUrl;

	public static String demoSupport = "0";
	public static String demoMode = "0";
	/**
	 * Non-null until MainMidlet.loadAppConfig sets it to a URL or null, so demoUrl != null checks
	 * pass before then.
	 */
	public static String demoUrl = "";
	
}
