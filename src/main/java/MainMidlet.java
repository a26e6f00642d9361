/*
 * Creates the game canvas, starts it on its own thread and copies the ms-* application properties
 * into AppConfig. An upsell or demo group is kept only when support and mode both equal "1" or
 * both equal "2" with a URL present; otherwise it is reset to "0", "0" and null. The lifecycle
 * callbacks show the canvas, flag a pause for the canvas's next update and stop the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
	private GameCanvas canvas = new GameCanvas(this);

	public MainMidlet() {
		new Thread(canvas).start();
		loadAppConfig();
	}
	
	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}
	
	public final void pauseApp() {
		GameCanvas.paused = true;
	}
	
	public final void destroyApp(boolean unconditional) {
		canvas.stop();
	}
	
	private void loadAppConfig() {
		AppConfig.upSupport = getAppProperty("ms-uSup");
		AppConfig.upSell = getAppProperty("ms-upSell");
		AppConfig.upSellUrl = getAppProperty("ms-upSellUrl");
		AppConfig.demoSupport = getAppProperty("ms-dSup");
		AppConfig.demoMode = getAppProperty("ms-demoMode");
		AppConfig.demoUrl = getAppProperty("ms-demoUrl");
		//чекаем настройки на корректность
		if((AppConfig.upSellUrl == null || AppConfig.upSupport == null || AppConfig.upSell == null) || !(
																							(AppConfig.upSupport.equals("2") && AppConfig.upSell.equals("2") && AppConfig.upSellUrl != null) ||
																							(AppConfig.upSupport.equals("1") && AppConfig.upSell.equals("1") && AppConfig.upSellUrl != null)
																							)
			) {
			// Reached for any null property or a mismatched pair, such as uSup "1" with upSell
			// "2".
			AppConfig.upSellUrl = null;
			AppConfig.upSupport = "0";
			AppConfig.upSell = "0";
		}
		
		if((AppConfig.demoUrl == null || AppConfig.demoMode == null || AppConfig.demoSupport == null) || !(
				(AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2") && AppConfig.demoUrl != null) ||
				(AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1") && AppConfig.demoUrl != null)
				)
				) {
			// demoUrl becomes null here, and GameCanvas reads a null URL as not being a demo
			// build.
			AppConfig.demoUrl = null;
			AppConfig.demoSupport = "0";
			AppConfig.demoMode = "0";
		}
		
	}
}
