import game.RaceGame;
import testsupport.Emulator;

/** Plays the quick race as a user does, for the jobs of the quick-race tests (inside the emulator). */
final class QuickRace {
	static final int RIGHT = -5, DOWN = -6, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	private QuickRace() {
	}

	static void press(int key) throws InterruptedException {
		Emulator.press(key, 200);
	}

	/** Waits until the menus show state and step (0: any), settled; false after about 20 s. */
	static boolean menu(int state, int step) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			if (at(state, step)) {
				Thread.sleep(400);
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static boolean at(int state, int step) {
		MenuScreen s = MenuScreen.instance;
		return GameCanvas.screenState == state && (step == 0 || GameCanvas.stepCounter == step) && s != null
				&& (state == 12 || s.transitionState >= 6 && s.transitionStage == 0);
	}

	/** Selects on the screen at state and step; a press made while the game paints a slow frame is lost, so it is repeated. */
	static void select(int state, int step) throws InterruptedException {
		menu(state, step);
		for (int i = 0; i < 20 && at(state, step); i++) {
			if (i % 5 == 0) {
				press(SELECT);
			}
			Thread.sleep(100);
		}
	}

	/** From the language list and the sound question to the main menu; a press made before the canvas shows is lost. */
	static boolean mainMenu() throws InterruptedException {
		for (int i = 0; i < 50 && GameCanvas.screenState != 12; i++) {
			if (GameCanvas.screenState == 14 || GameCanvas.screenState == 10) {
				press(SELECT);
			}
			Thread.sleep(400);
		}
		return menu(12, 0);
	}

	/** Main menu, Play, the first track and car: true once the race runs after the countdown. */
	static boolean race() throws InterruptedException {
		select(12, 0);
		select(2, 20111);
		select(2, 20121);
		return running();
	}

	static RaceGame level() {
		return GameCanvas.getInstance().level;
	}

	/** Waits for a race past its countdown; false after about 30 s. */
	static boolean running() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			RaceGame level = level();
			if (level != null && level.mode == 0 && level.player != null && game.obj.Car.physicsEnabled && !level.gameOver) {
				Thread.sleep(300);
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	/** Pause menu, the row, Yes. */
	static void pauseMenu(int row) throws InterruptedException {
		press(SOFT_LEFT);
		Thread.sleep(300);
		for (int i = 0; i < row; i++) {
			press(DOWN);
		}
		press(SELECT);
		Thread.sleep(200);
		press(RIGHT);
		press(SELECT);
	}
}
