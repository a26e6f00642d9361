/*
 * Drives the game as a state machine on a MIDP canvas: update runs logic and input, render paints,
 * and both first check whether a RaceGame level exists and then switch on screenState. Before a
 * race the flow runs from language choice to the sound query, two splash logos and a timed wheel
 * animation, then the main menu, with menu work handed to the shared MenuScreen. enterLevel
 * disposes the menu screen and startLevel builds the GameLabels world and the RaceGame. render
 * then feeds loading stages to the level in steps of 10 while a progress bar climbs to 550, and
 * race frames start after that. When a race ends, level.exitCode picks a restart, a return to the
 * menu, a demo link or the results with unlocks, and state passes through statics such as
 * screenState, stepCounter and options.
 */
import game.GameLabels;
import game.RaceGame;
import game.logic.Car;
import game.logic.Event;
import game.logic.Racer;
import game.logic.Track;
import pelnetor.io.ResourceStore;
import pelnetor.math.FixedMath;
import pelnetor.seed3D.world.World;
import pelnetor.tools.DataTable;
import pelnetor.tools.SoundManager;
import pelnetor.tools.StringUtils;
import dalnolor.mainframe.SceneCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor stores the one instance in a static field, which getInstance returns.
 */
public final class GameCanvas extends SceneCanvas {
    /**
     * 5 and 8 appear only as bare numbers below. render calls clearBackground only for states
     * below 8.
     */
    static final int //STATES
            STATE_QUICK_RACE = 2,
            STATE_OPTIONS = 4,
            STATE_FIRST_LINK = 6,
            STATE_SECOND_LINK = 7,
            STATE_SOUND_QUERY = 10,
            STATE_WHEEL = 11,
            STATE_CREDITS = 13,
            STATE_MAINMENU = 12,
            STATE_SELECT_LANGUAGE = 14,
            STATE_START_GAME = 9;
    /**
     * Set to true each time setState enters STATE_MAINMENU.
     */
    public static boolean resetPending;
    /**
     * A single shared instance; update, startLevel and applyTrackProgress read quickRace,
     * selectedLevel, musicOn and fullVersion from it.
     */
    public static FlagsState options = new FlagsState();
    private static GameCanvas instance;
    /**
     * paused is set by hideNotify and MainMidlet.pauseApp, and update clears it on its next call.
     * hidden starts true, showNotify clears it, and update sets it again after replaying the menu
     * music.
     */
    public static boolean paused = false, hidden = true;
    /**
     * Built by startLevel. At race end its standings rows are adjusted and passed to the results
     * screen, and grid[0] decides which way tied rows move.
     */
    public GameLabels world;
    /**
     * Counts race frames handed to level.renderFrame; it is only ever incremented.
     */
    private static int drawCount = 0;
    public byte[] saveData;
    /**
     * Half the width and height of loadingBack, recomputed on every paintLoading call.
     */
    private int imgHalfW, imgHalfH;
    /**
     * A non-null level means a race exists, and update and render take their race branches.
     * Setting it to null sends both back to the menu logic.
     */
    RaceGame level;
    /**
     * setState sets stepCounter, stateTimer and transition to 0, and setStateTimer zeroes
     * stepCounter. Values that callers need, such as 20100 or 60020, are therefore assigned after
     * those calls.
     */
    static int stepCounter, screenState, stateTimer, transition;
    static int stepLimit;
    /**
     * progress bar and loading phase counter
     */
    static int loadProgress;
    /**
     * loadProgress and loadTarget share a 0 to 550 scale: paintLoading adds 1 per call until
     * loadTarget is reached, and render counts 550 as loading finished. wheelOffset wraps inside
     * paintLoading.
     */
    static int wheelOffset = 0,/*wheel painting offset*/
            loadTarget = 500,
            wheelWidth = 0;
    /**
     * Loaded lazily by loadSplashImages and set to null in enterLevel and again once loading ends,
     * so the loading art is freed while racing.
     */
    Image loadingBack;
    Image loadingWheel;
    /**
     * splash image shown after the glow image
     */
    Image logoFirst;
    /**
     * splash image shown first
     */
    Image logoGlow;
    private MenuScreen screen;
    /**
     * Both are set only in render for the logo state. update compares them, so time passes there
     * only while frames are painted.
     */
    long splashStart, splashNow;
    /**
     * Holds a car id shifted left by 8, because startLevel takes the player car from lastCarChoice
     * >> 8. A quick-race replay copies it back into screen.carChoice.
     */
    int lastCarChoice;
    /**
     * Counts update calls in STATE_WHEEL. Once it passes 500, the main menu opens.
     */
    int frameCount;
    /**
     * With opponentRacers null, startLevel picks five opponents itself. opponentCars holds car ids
     * shifted left by 8.
     */
    int[] opponentRacers, opponentCars;

    /**
     * Called while MainMidlet initialises its field, so getInstance works from then on.
     */
    public GameCanvas(MIDlet midlet) {
        super(midlet);
        instance = this;
    }

    /**
     * Takes the shared MenuScreen and starts at language selection, the first screen in the menu
     * flow.
     */
    public final void init() {
        screen = MenuScreen.getInstance();
        setState(STATE_SELECT_LANGUAGE);
    }

    /**
     * Clearing hidden lets update replay the menu music once when the canvas returns on the main
     * menu.
     */
    protected final void showNotify() {
        hidden = false;
    }

    /**
     * Mutes and stops all sound while hidden. The paused flag set here is read on the next update,
     * which opens the race overlay.
     */
    protected final void hideNotify() {
        paused = true;
        hidden = true;
        SoundManager.setMuted(true);
        SoundManager.stopAll();
    }

    /**
     * Runs one logic step. When a race exists in mode 0 it handles pause, in-race keys and the end
     * of the race, then returns. Otherwise it sends the step to the handler for screenState.
     */
    public final void update() {
        if (screen != null) {
            // When the canvas is shown again on the main menu, playMenuMusic runs once; hidden is
            // set again so the call does not repeat.
            if (!hidden && level == null) {
                if (screenState == STATE_MAINMENU) {
                    screen.playMenuMusic();
                    hidden = true;
                }
            }
        }
        // The pause request is read before paused is cleared, so a request that arrives while no
        // race is in mode 0 is dropped instead of opening an overlay later.
        boolean pause = paused && level != null && level.mode == 0;
        paused = false;
        if (level != null && level.mode == 0) {
            if (pause) {
                System.gc();
                if (level.overlay == null && loadStep >= 30) { // the overlay needs the host set at load stage 3
                    level.showOverlay();
                }
            }
            if (level.gameOver) {
                if (screen != null) {
                    // While the menu screen plays transition 4 or 5, which render paints through
                    // paintTransition, end-of-race handling waits for a later update.
                    if (screen.transitionState == 4 || screen.transitionState == 5) {
                        return;
                    }
                }
                switch (level.exitCode) {
                    // Restarts the race with the same lastCarChoice. enterLevel leaves screen
                    // null, so the screen block after the switch is skipped.
                    case 1:
                        World.renderer.clear();
                        enterLevel();
                        break;
                    // Back to the main menu: the race is disposed and MenuScreen is fetched again.
                    // loadLanguage then refills its texts before music starts and transition state
                    // 8 is set.
                    case 3:
                        World.renderer.clear();
                        level.dispose();
                        level = null;
                        screen = MenuScreen.getInstance();
                        loadLanguage();
                        setState(GameCanvas.STATE_MAINMENU);
                        screen.playMenuMusic();
                        screen.transitionState = 8;
                        return;
                    case 4:
                        // Demo mode "2" opens demoUrl through platformRequest and stops. Mode "1"
                        // goes to the second link state. Other values just stop.
                        if (AppConfig.demoUrl != null) {
                            if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2")) {
                                try {
                                    SceneCanvas.midlet.platformRequest(AppConfig.demoUrl);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                stop();
                            } else if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1")) {
                                // A mode "1" demo ends the race and shows the second link screen
                                // with a 600 timer.
                                level.dispose();
                                level = null;
                                screen = MenuScreen.getInstance();
                                loadLanguage();
                                screen.pendingChoice = -2;
                                screen.transitionState = -1;
                                screen.slidePanelHeights = null;
                                setState(GameCanvas.STATE_SECOND_LINK);
                                setStateTimer(600);
                                // Assigned after setStateTimer, because that call zeroes
                                // stepCounter.
                                stepCounter = 60020;
                                screen.needsRedraw = true;
                            } else {
                                stop();
                            }
                        } else {
                            stop();
                        }
                        return;
                    default:
                        // A non-null screen means the results screen is already up, and its keys
                        // are handled here. A null screen means the race has just ended, and the
                        // else branch builds the results.
                        if (screen != null) {
                            // An open dialog gets dialogResult -2.
                            if (screen.updateDialog() > -1) {
                                screen.dialogResult = -2;
                            } else if (screen.transitionState == 7 && screen.transitionStage == 3) {
                                // Quick race: pendingChoice -1 returns to the saved transition
                                // state with stepCounter 20100, 0 replays lastCarChoice, and any other
                                // value sets transition state 8.
                                if (options.quickRace) {
                                    switch (screen.pendingChoice) {
                                        case -1:
                                            screen.transitionState = -1;
                                            level = null;
                                            setState(transition);
                                            // Assigned after setState, which zeroes stepCounter.
                                            stepCounter = 20000 + 100;
                                            return;
                                        case 0:
                                            screen.transitionState = -1;
                                            // enterLevel copies screen.carChoice into
                                            // lastCarChoice, so restoring it here replays the race
                                            // with the same car.
                                            screen.carChoice = lastCarChoice;
                                            enterLevel();
                                            return;
                                        default:
                                            screen.transitionState = 8;
                                            return;
                                    }
                                } else {
                                    switch (screen.pendingChoice) {
                                        case 0:
                                            // With level null, the next update takes the menu
                                            // switch in the state saved in transition.
                                            level = null;
                                            setState(transition);
                                            screen.transitionState = -1;
                                            return;
                                        default:
                                            screen.transitionState = 8;
                                            return;
                                    }
                                }
                            } else if (screen.transitionStage == 0) {
                                if (options.quickRace) {
                                    // In phase 0 the keys pick the pending action. Quick
                                    // races accept two keys, others only one.
                                    if (SceneCanvas.consumeKey(2621440, 1)) {
                                        screen.pendingChoice = 0;
                                        screen.transitionState = -2;
                                    } else if (SceneCanvas.consumeKey(1114144, 1)) {
                                        screen.pendingChoice = -1;
                                        screen.transitionState = -2;
                                    }
                                } else {
                                    if (SceneCanvas.consumeKey(1114144, 1)) {
                                        screen.pendingChoice = 0;
                                        screen.transitionState = -2;
                                    }
                                }
                            }
                        } else {
                            // First update after a race while no menu screen exists: it disposes
                            // the race, gets the menu screen with its texts, separates tied
                            // standings, applies unlocks and sizes the results panels.
                            level.dispose();
                            screen = MenuScreen.getInstance();
                            loadLanguage();
                            int i, j;
                            // Takes the first row with [0] == 0 and a non-zero [1], and moves
                            // every other row with the same [1] by 10 so the values differ. For
                            // example, with i = 1, value 500 and grid[0] > 0, row 3 becomes 510
                            // and row 0 becomes 490. Only that first row is handled.
                            int[][] ai = world.standings;
                            for (i = 0; i < ai.length; i++) {
                                if (ai[i][0] == 0 && ai[i][1] != 0) {
                                    for (j = 0; j < ai.length; j++) {
                                        if (i != j && ai[i][1] == ai[j][1]) {
                                            if (world.grid[0] > 0) {
                                                ai[j][1] += j > i ? 10 : -10;
                                            } else {
                                                ai[j][1] += j > i ? -10 : 10;
                                            }
                                        }
                                    }
                                    break;
                                }
                            }
                            world.standings = ai;
                            // Demo builds skip unlocks. After loadAppConfig, a non-null demoUrl
                            // comes with demoMode "1" or "2".
                            if (AppConfig.demoUrl != null && (AppConfig.demoMode.equals("1") || AppConfig.demoMode.equals("2"))) {
                            } else {
                                applyTrackProgress();
                            }

                            screen.prepareResults();
                            screen.pendingChoice = -2;
                            screen.transitionState = -1;
                            // The margins scale with screen height over 320. For example, with
                            // height 320, header 40, title 30 and footer 30: paddedHeader is 50,
                            // the second band 60, the third 320 - 60 - 30 - 30 = 200, and the four
                            // bands sum to 320.
                            int paddedHeader = (screen.images[screen.headerImage].getHeight() + (10 * SceneCanvas.screenHeight / 320));
                            screen.slidePanelHeights = new int[]{
                                    screen.titleHeight,
                                    paddedHeader + (10 * SceneCanvas.screenHeight / 320),
                                    (SceneCanvas.screenHeight - (paddedHeader + (10 * SceneCanvas.screenHeight / 320))) - screen.titleHeight - screen.footerHeight,
                                    screen.footerHeight
                            };
                        }
                }
                // Reached after exit code 1 or the default branch. With a menu screen present,
                // demo builds go to the second link with stepCounter 60010; others open the results.
                if (screen != null) {
                    if (AppConfig.demoUrl != null) {
                        World.renderer.clear();
                        level.dispose();
                        level = null;
                        setState(GameCanvas.STATE_SECOND_LINK);
                        setStateTimer(600);
                        stepCounter = 60010;
                        screen.needsRedraw = true;
                    } else {
                        // Without a demo URL the results table updates in place and the race
                        // object is kept.
                        screen.updateTable();
                    }
                    return;
                }
            } else {
                //IN GAME
                if (level.overlay != null) {
                    //if in menu
                    if (SceneCanvas.consumeKey(2621440, 1)) {
                        level.showOverlay();
                    }
                } else {
                    //if in game
                    if (loadStep >= 30 && SceneCanvas.consumeKey(1048576, 1)) {
                        level.showOverlay();
                    }
                }
            }
            // Every update with a race in mode 0 ends here, so the menu switch below never runs
            // during racing.
            return;
        }
        //end of racing game section

        if (options.fullVersion) {
            return;//ничего не делать
        }
        // Menu input is ignored while transition 4 or 5 plays.
        if (screen != null && (screen.transitionState == 4 || screen.transitionState == 5)) {
            return;
        }
        switch (screenState) {
            case STATE_QUICK_RACE:
                screen.updateMenus();
                return;
            case STATE_OPTIONS:
                screen.handleInput();
                return;
            // State 5 has no update logic.
            case 5:
                return;
            case STATE_FIRST_LINK:
                screen.handleFirstLinkInput();
                break;
            case STATE_SECOND_LINK:
                screen.handleSecondLinkInput();
                return;
            case STATE_START_GAME:
                // setState zeroes stepCounter, and setting it to 1 makes prepareGame and
                // enterLevel run once per entry into this state.
                if (stepCounter == 0) {
                    stepCounter = 1;
                    if (screen != null) {
                        MenuScreen.getInstance().prepareGame();
                        enterLevel();
                        return;
                    }
                }
                break;
            // Two keys set or clear musicOn and a third confirms. The flag later reaches
            // GameLabels.selection[2] and mutes SoundManager.
            case STATE_SOUND_QUERY:
            	if(SceneCanvas.consumeKey(8196, 1)){
            		options.musicOn = true;
            		return;
            	}
            	if(SceneCanvas.consumeKey(33024, 1)){
            		options.musicOn = false;
            		return;
            	}
				// Confirming goes to STATE_CREDITS, whose render shows the two logo images.
				if ((SceneCanvas.consumeKey(1114144, 1))) {
					setState(STATE_CREDITS);
					return;
				}
				break;
            case STATE_WHEEL:
                frameCount++;
                // After 500 updates the wheel gives way to the main menu, fullVersion is cleared
                // and the menu music starts.
                if (frameCount > 500) {
                    setState(STATE_MAINMENU);
                    screen.needsRedraw = true;
                    options.fullVersion = false;
                    screen.playMenuMusic();
                    return;
                }
                break;
            case GameCanvas.STATE_MAINMENU:
                screen.handleMainMenu();
                return;
            case STATE_CREDITS:
                // Both timestamps come from render, so the 3000 ms only elapse while frames are
                // painted.
                if (splashNow - splashStart >= 3000L) {
                    setState(STATE_WHEEL);
                    // The logos are freed and the timestamps zeroed, so a later entry into
                    // STATE_CREDITS loads the images again.
                    logoFirst = null;
                    logoGlow = null;
                    splashStart = splashNow = 0;
                    return;
                }
                break;
            case STATE_SELECT_LANGUAGE:
                // languageIndex stays within 0 to languageNames.length - 1. A key pressed at
                // either end is consumed and nothing changes.
                if (SceneCanvas.consumeKey(8196, 1)) {
                	if (FlagsState.languageIndex > 0) {
                		FlagsState.languageIndex--;
                		return;
                	}
                	break;
                }
                if (SceneCanvas.consumeKey(33024, 1)) {
                	if (FlagsState.languageIndex < (MenuScreen.languageNames.length - 1)) {
                		FlagsState.languageIndex++;
                		return;
                	}
                	break;
                }
                // Strings must load here because the sound query draws from screen.texts.
                if (SceneCanvas.consumeKey(65568, 1)) {
                	loadLanguage();
                	setState(STATE_SOUND_QUERY);
                	return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the string table for languageIndex 0 to 5 and then adds derived texts. Any other index
     * leaves screen.texts as it was before the extra strings are built.
     */
    private void loadLanguage() {
        switch (FlagsState.languageIndex) {
            case 2:
                screen.texts = ResourceStore.splitQuoted("/logic.GE.lang");
                break;
            case 1:
                screen.texts = ResourceStore.splitQuoted("/logic.FR.lang");
                break;
            case 4:
                screen.texts = ResourceStore.splitQuoted("/logic.SP.lang");
                break;
            case 5:
                screen.texts = ResourceStore.splitQuoted("/logic.PT.lang");
                break;
            case 3:
                screen.texts = ResourceStore.splitQuoted("/logic.IT.lang");
                break;
            case 0:
                screen.texts = ResourceStore.splitQuoted("/logic.EN.lang");
                break;
        }
        // Copies four entries into extraTexts before the about and link texts are rewritten below.
        screen.extraTexts = new String[4];
        screen.extraTexts[0] = screen.texts[screen.textEnable];
        screen.extraTexts[1] = screen.texts[screen.textSlot156];
        screen.extraTexts[2] = screen.texts[screen.textSlot157];
        screen.extraTexts[3] = screen.texts[screen.textSlot158];

        try {
            // getAppProperty returns null when the property is absent, and the catch also gives
            // null. String concatenation then prints "Version: null".
            screen.versionText = SceneCanvas.midlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
            screen.versionText = null;
        }
        String s = null;
        //format the "about" text
        s = screen.texts[screen.textHeaderHint] + '\n' + "Version: " + screen.versionText + '\n' + screen.texts[screen.textAboutBody];
        screen.texts[screen.textAboutBody] = s;

        // A link URL is added to its text only for the mode "1" combinations; mode "2" opens the
        // URL directly instead.
        if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1") && AppConfig.demoUrl != null) {
            s = screen.texts[screen.textSecondLinkBody] + " " + AppConfig.demoUrl;
            screen.texts[screen.textSecondLinkBody] = s;
        }
        if (AppConfig.upSupport.equals("1") && AppConfig.upSell.equals("1") && AppConfig.upSellUrl != null) {
            s = screen.texts[screen.textFirstLinkBody] + " " + AppConfig.upSellUrl;
            screen.texts[screen.textFirstLinkBody] = s;
        }
    }

    /**
     * Car unlocks run only when row 0 has [0] == 0. Track unlocks also need a quick race and
     * [0] == 0 in one of the first three rows.
     */
    private void applyTrackProgress() {
        // unlockedMask fills with 1 bits from the bottom. With four cars, starting at 1, wins give
        // 3, 7 and then 15, and the test mask < 8 stops further growth at 15.
        if ((world.standings[0][0] == 0)) {
            if ((Car.unlockedMask < (1 << (Car.getCarCount() - 1)))) {
                Car.unlockedMask <<= 1;
                Car.unlockedMask += 1;
                Car.unlock(Car.getCarCount() + 1);
                // The new car id is the bit length of the masked value. For example, 7 & 15 is
                // binary 111, so Car(3) supplies unlockedCarName.
                Car nCar = new Car(Integer.toBinaryString(Car.unlockedMask & ((1 << Car.getCarCount()) - 1)).length());
                screen.unlockedCarName = nCar.name;
            }
        }

        if ((world.standings[0][0] == 0 || world.standings[1][0] == 0 || world.standings[2][0] == 0) && options.quickRace
                ) {

            // Lists the tracks in the current track's region and unlocks the one after it. The
            // last track in the list has no successor, so the loop ends without an unlock.
            Track track = new Track(options.selectedLevel, FlagsState.languageIndex);
            Track unblockTrack;
            Track[] list = Track.parseTracks(ResourceStore.loadBytes("/track.txt", true), (byte) track.region, FlagsState.languageIndex);
            for (int i = 0; i < list.length - 1; i++) {
                if (track.id == list[i].id) {
                    unblockTrack = list[i + 1];
                    Track.unlock(unblockTrack.id);
                    Track.unlock(Track.count() + 1);
                    screen.unlockedTrackName = unblockTrack.name;
                    break;
                }
            }
            return;
        }
    }

    /**
     * In a race outside modes 1 and 3 it paints race frames, loading or results. Otherwise it
     * paints the screen for screenState and, for states below 8, runs clearBackground.
     */
    public final void render(Graphics g) {
        if (level != null && level.mode != 1 && level.mode != 3) {
            // loadFrames becomes 100 once loading is complete, and race frames start after that.
            if (loadFrames >= 100 && !level.gameOver) {
                // When the last key code has no mapping, the soft key value is used, unless it is
                // the -999 sentinel.
                int keyGameValue = keyToValue(SceneCanvas.lastKeyCode);
                if (super.softKeyCode != -999 && keyGameValue == 0) {
                    keyGameValue = super.softKeyCode;
                }
                // The value 1048576 is passed on as 256, the same value keyToValue gives for '5'.
                if (keyGameValue == 1048576) {
                    keyGameValue = 256;
                }
                level.renderFrame(g, keyGameValue);
                drawCount++;

            } else {
                if (screen != null) {
                    // Demo builds draw no results here. The end-of-race branch of update sends
                    // them to the second link screen.
                    if (AppConfig.demoUrl != null) {
                        screen.transitionState = 8;
                        return;
                    }
                    if (screen.transitionState == 4 || screen.transitionState == 5) {
                        screen.paintTransition(g);
                        return;
                    }

                    World.renderer.clear();
                    screen.drawResults(g, world.standings);
                    clearBackground(g);
                } else {
                    // setLoadProgress(100), or 550 paint calls from paintLoading, ends loading:
                    // race frames are enabled and the loading images freed.
                    if (loadProgress >= 550) {
                        loadFrames = 100;
                        loadingBack = null;
                        loadingWheel = null;
                        System.gc();
                    } else {
                        // Each pass runs one stage through stepLoading and paints ten times,
                        // moving loadProgress up to 10 closer to loadTarget. From 0 with target
                        // 550, unless setLoadProgress moves it, this takes 55 render calls.
                        if (loadStep <= levelLoadingFinishedCount) {
                            stepLoading();
                            for (int i = 0; i < 10; i++) {
                                paintLoading(g);
                            }
                        } else {
                            paintLoading(g);
                        }
                    }
                }
            }
            return;
        } else {
            //pseudo game
            if (screen != null) {
                if (screen.transitionState == 4 || screen.transitionState == 5) {
                    screen.paintTransition(g);
                    return;
                }
            }
            // Menu states are painted here even when a race in mode 1 or 3 exists, because that
            // race skips the branch above.
            switch (screenState) {
                case STATE_QUICK_RACE:
                    screen.renderQuickRaceScreens(g);
                    break;
                case STATE_OPTIONS:
                    screen.render(g);
                    break;
                case STATE_FIRST_LINK:
                case STATE_SECOND_LINK:
                    screen.renderLinkScreens(g);
                    break;
                case STATE_START_GAME:
                    paintLoading(g);
                    break;
                case STATE_SOUND_QUERY:
                	// Draws the prompt, Yes at the vertical centre, No 15 pixels lower and OK at
                	// the bottom left. The current choice is then drawn again in the highlight
                	// colour.
                	g.setColor(0x00);
                     g.fillRect(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
                	screen.textFont.setColor(0xFFFFFF);
                	screen.textFont.drawText(SceneCanvas.screenWidth/2,SceneCanvas.screenHeight/2-20,screen.texts[screen.textEnable]+" "+
                			screen.texts[screen.textSound]+" ?", g, Graphics.HCENTER );
                	screen.textFont.drawText(SceneCanvas.screenWidth/2,SceneCanvas.screenHeight/2,screen.texts[screen.textYes], g, Graphics.HCENTER );
                	screen.textFont.drawText(SceneCanvas.screenWidth/2,SceneCanvas.screenHeight/2+15,screen.texts[screen.textNo], g, Graphics.HCENTER );
                	screen.textFont.drawText(2,
            				SceneCanvas.screenHeight
            				-5
            				-screen.textFont.getCharHeight(),screen.texts[screen.textOk],g,Graphics.LEFT);
                	/** draw select mask*/
                	screen.textFont.setColor(0xFFAF29);
                	// Offsets 0 and 15 match the y positions of the Yes and No rows above, so the
                	// highlight covers the chosen word.
                	String maskText =  options.musicOn?screen.texts[screen.textYes]:screen.texts[screen.textNo];
                	int maskOffset =  options.musicOn?0:15;
                	screen.textFont.drawText(SceneCanvas.screenWidth/2,SceneCanvas.screenHeight/2+maskOffset,maskText, g, Graphics.HCENTER );
                	break;
                case STATE_WHEEL:
                    paintLoading(g);
                    break;
                case STATE_MAINMENU:
                    screen.renderTitle(g);
                    break;
                case STATE_CREDITS:
                    // The first paint loads both logos and starts the clock without drawing
                    // anything, and later paints draw the logos.
                    if (logoFirst == null) {
                        try {
                            logoFirst = Image.createImage("/SL.png");
                            logoGlow = Image.createImage("/GL.png");
                            splashStart = System.currentTimeMillis();
                            splashNow = splashStart;
                            return;
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        splashNow = System.currentTimeMillis();
                        g.setColor(0x00);
                        g.fillRect(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
                        // The glow logo is centred for the first 1500 ms, then logoFirst is drawn
                        // at 140/320 of the screen height until update leaves at 3000 ms.
                        if (splashNow - splashStart <= 1500) {
                            g.drawImage(logoGlow, SceneCanvas.screenWidth >> 1, SceneCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        } else {
                            g.drawImage(logoFirst, SceneCanvas.screenWidth >> 1, 140 * (SceneCanvas.screenHeight) / 320, Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                    break;
                case STATE_SELECT_LANGUAGE:
                	/** draw select language masking*/
                	g.setColor(0x00);
                    g.fillRect(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
                	g.setColor(0xFFFFFF);
                	// Rows start three font heights above the centre and are spaced by font height
                	// plus 2 * screenHeight / 320. With font 16 and height 320 the first row is at
                	// y 112 and the next at 130. The selected name is drawn again at the same y.
                	for(int i = 0;i<MenuScreen.languageNames.length;i++){
                		g.drawString(MenuScreen.languageNames[i],SceneCanvas.screenWidth/2,SceneCanvas.screenHeight/2-3*g.getFont().getHeight()+(g.getFont().getHeight()+2*SceneCanvas.screenHeight/320)*i,Graphics.HCENTER | Graphics.TOP );
                	}
                    g.setColor(0xFFAF29);
                	 g.drawString(MenuScreen.languageNames[FlagsState.languageIndex],SceneCanvas.screenWidth/2,SceneCanvas.screenHeight/2-3*g.getFont().getHeight()+(g.getFont().getHeight()+2*SceneCanvas.screenHeight/320)*FlagsState.languageIndex,Graphics.HCENTER | Graphics.TOP );
                	 
                    break;
                default:
                    break;
            }
        }
        if (screenState < 8) {
            clearBackground(g);
        }
    }

    /**
     * Builds default three-band slidePanelHeights when none exist. The black fill is skipped in
     * transition state 3.
     */
    private void clearBackground(Graphics g) {
        if (screen != null) {
            // At transitionState above 3 neither panel setup nor advanceTransition runs, and the
            // transition is painted elsewhere.
            if (screen.transitionState <= 3) {
                if (screen.slidePanelHeights == null) {
                    screen.slidePanelHeights = new int[]{
                            screen.titleHeight,
                            SceneCanvas.screenHeight - screen.titleHeight - screen.footerHeight,
                            screen.footerHeight
                    };
                }
                // The transition advances once per painted frame that reaches this call.
                screen.advanceTransition();
                if (screen.transitionState != 3) {
                    g.setClip(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
                    g.setColor(0x00);
                    g.fillRect(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
                }
            }
        }
    }

    public static final GameCanvas getInstance() {
        return instance;
    }

    public final void stop() {
        super.stop();
    }

    /**
     * Sets current internal state
     *
     * @param state new state of canvas to set
     */
    static final void setState(int state) {
        // Entering the main menu drops the menu back buffer and sets resetPending.
        if (state == GameCanvas.STATE_MAINMENU) {
            resetPending = true;
            MenuScreen.instance.backBuffer = null;
            System.gc();
        }
        screenState = state;
        // The counters are zeroed on every state change, so a caller that needs stepCounter or
        // stateTimer must set them after this call.
        stepCounter = 0;
        stateTimer = 0;
        transition = 0;
    }

    /**
     * This also zeroes stepCounter, so callers that need a particular stepCounter set it
     * afterwards.
     */
    static final void setStateTimer(int duration) {
        stateTimer = duration;
        stepCounter = 0;
    }

    /**
     * Ten stepLoading calls of 10 reach this count.
     */
    static final int levelLoadingFinishedCount = 100;

    /**
     * Sets loading progress and target for the given phase
     *
     * @param phase progress in percents
     */
    public static final void setLoadProgress(int phase) {
        if (phase == 0) {
            wheelOffset = 0;
        }
        if (phase == 0) {
            loadProgress = 0;
        } else if (phase == 100) {
            loadProgress = 550;
        }
        // Maps a percentage onto the 0 to 550 scale and makes it both target and current progress;
        // for example, 50 gives 275. Phase 0 also rewinds the wheel.
        loadTarget = phase * 550 / 100;
        loadProgress = loadTarget;
    }

    /**
     * Loads each image only while one is missing. On an IOException the error is printed and the
     * fields may stay null.
     */
    final void loadSplashImages() {
        if (loadingBack == null || loadingWheel == null) {
            try {
                loadingBack = Image.createImage("/ld1.png");
                loadingWheel = Image.createImage("/ld2.png");
                wheelWidth = loadingWheel.getWidth();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call moves the progress bar one unit toward loadTarget and the wheel 5 pixels. With
     * screen width 240 and wheel width 40, wheelOffset cycles 0, 5, … 275, so the wheel's left
     * edge runs from -40 to 235 and enters from the left.
     */
    private void paintLoading(Graphics g) {
        loadSplashImages();

        if (loadProgress < loadTarget) {
            loadProgress++;
        }

        imgHalfW = loadingBack.getWidth();
        imgHalfH = loadingBack.getHeight();

        imgHalfW >>= 1;
        imgHalfH >>= 1;
        int x0 = SceneCanvas.screenWidth >> 1;
        int y0 = SceneCanvas.screenHeight >> 1;
        g.setColor(0x00);
        g.fillRect(0, 0, SceneCanvas.screenWidth, SceneCanvas.screenHeight);
        g.setColor(0x444444);
        g.fillRect(x0 - imgHalfW, y0 - imgHalfH, imgHalfW << 1, imgHalfH << 1);
        wheelOffset = ((wheelOffset) + 5) % (SceneCanvas.screenWidth + wheelWidth);
        g.drawImage(loadingWheel, wheelOffset - wheelWidth, SceneCanvas.screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);

        g.drawImage(loadingBack, SceneCanvas.screenWidth >> 1, SceneCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Builds the race for the current option flags: the track, the opponent grid, the car
     * resources, the GameLabels world and a new RaceGame. Any previous race is disposed first.
     */
    private void startLevel() {
        if (level != null) {
            level.dispose();
            level = null;
            world = null;
            System.gc();
        }
        int trackLength = 0;
        Track levelTrack;
        // Career races take the track and length from an Event; quick races take them
        // from the track itself.
        if (!options.quickRace) {
            Event event = new Event(options.selectedLevel);
            levelTrack = new Track(event.track, FlagsState.languageIndex);
            trackLength = event.length;
        } else {
            levelTrack = new Track(options.selectedLevel, FlagsState.languageIndex);
            trackLength = levelTrack.length;
        }
        // Both tables come from resources named after the track, with the extensions ".level" and
        // ".cfg".
        DataTable groundKit = new DataTable(ResourceStore.readResource("/" + levelTrack.resource + ".level"));
        DataTable scene3D = new DataTable(ResourceStore.readResource("/" + levelTrack.resource + ".cfg"));
        World.loadOptimizeConfig();
        //prepare racers database
        Racer racers[] = Racer.loadRacers();
        int[] selectedRacers;
        int[] grid;
        int leveli;
        //simple opponent placement division
        if (opponentRacers == null) {
            selectedRacers = new int[5];
            grid = new int[17];
            // Racers split into five groups of leveli, and one pick comes from each group at the
            // same offset. With 20 racers and offset 2 the picks are 2, 6, 10, 14 and 18.
            leveli = racers.length / 5;
            int offset = FixedMath.random(leveli);

            // Each entry is (random(3) + 1) << 8, since addition binds tighter than the shift, so
            // the >> 8 below gets the car id back.
            opponentCars = new int[6];
            for (int i = 0; i < 5; i++) {
                // Picks are used as racers[pick - 1], so 0 must not appear. Raising offset once
                // moves every pick, giving 1, 5, 9, 13 and 17 for 20 racers.
                if (i == 0 && offset == 0) {
                    offset++;
                }
                selectedRacers[i] = i * leveli + offset;
                //random car for each opponent
                opponentCars[i] = FixedMath.random(3) + 1 << 8;
            }
        } else {
            selectedRacers = opponentRacers;
            grid = new int[2 + opponentRacers.length * 3];
        }
        // A length under 1000 goes to grid[0] and anything else to grid[1]: 800 sets grid[0] =
        // 800, and 1500 sets grid[1] = 1500.
        grid[0] = 0;
        grid[1] = 0;

        if (trackLength < 1000) {
            grid[0] = trackLength;
        } else {
            grid[1] = trackLength;
        }
        int[] packedOpponents = new int[selectedRacers.length];
        for (int i = 0; i < selectedRacers.length; i++) {
            String[] skills = StringUtils.split(racers[selectedRacers[i] - 1].skills, ',');
            // Packs id << 8, the second skill level << 4 and the first skill level, each level
            // being (skill - 50) / 10 + 1. For id 7 with skills "70,90": levels 3 and 5 give 1792
            // + 80 + 3 = 1875. Skills from 31 to 199 keep each level within 0 to 15.
            packedOpponents[i] = (racers[selectedRacers[i] - 1].id << 8) + (((Integer.parseInt(skills[1]) - 50) / 10 + 1) << 4) + (Integer.parseInt(skills[0]) - 50) / 10 + 1;
        }
        //sort descending by the lowest four bits
        leveli = 0;
        // Adjacent swaps on strict less-than leave equal levels in their order. leveli is reused
        // here as the swap temporary.
        for (int i = 0; i < selectedRacers.length - 1; i++) {
            for (int m = i; m >= 0; m--) {
                if ((packedOpponents[m] & 0xf) < (packedOpponents[m + 1] & 0xf)) {
                    leveli = packedOpponents[m];
                    packedOpponents[m] = packedOpponents[m + 1];
                    packedOpponents[m + 1] = leveli;
                }
            }
        }
        // Each opponent fills a triple starting at index 2: id, first skill level, second skill
        // level. For example, 1875 unpacks to 7, 3 and 5.
        for (int i = 0; i < packedOpponents.length; i++) {
            grid[2 + 3 * i] = packedOpponents[i] >> 8;
            grid[2 + 3 * i + 1] = packedOpponents[i] & 0xf;
            grid[2 + 3 * i + 2] = (packedOpponents[i] & 0xf0) >> 4;
        }
        // One randomly chosen opponent gets both skill levels raised by one.
        if (selectedRacers.length > 0) {
            leveli = FixedMath.random(selectedRacers.length - 1);
            grid[2 + 3 * leveli + 1]++;
            grid[2 + 3 * leveli + 2]++;
        }
        // Racer and garbage caches are cleared before the car resources load.
        Racer.clearCache();
        System.gc();
        String carsToLoad[] = new String[selectedRacers.length + 1];
        // Slot 0 is the player car from lastCarChoice >> 8. When opponentRacers is set,
        // opponentCars from an earlier call must hold at least opponentRacers.length entries.
        Car car = new Car(lastCarChoice >> 8);
        carsToLoad[0] = "/" + car.resource;
        for (int i = 1; i < carsToLoad.length; i++) {
            car = new Car(opponentCars[i - 1] >> 8);
            carsToLoad[i] = "/" + car.resource;
        }
        // The world gets the player car followed by one car per opponent. The music choice is
        // copied into selection[2] and also mutes SoundManager when off.
        world = new GameLabels(groundKit, scene3D, carsToLoad, true, FlagsState.languageIndex);
        world.grid = grid;
        GameLabels.selection[2] = (byte) (options.musicOn?1:0);
        level = new RaceGame(AppConfig.demoUrl);
        ResourceStore.clearCache();
        SoundManager.setMuted(!options.musicOn);
    }

    /**
     * Saves the menu selection into lastCarChoice before disposing the screen. The progress bar
     * restarts at 0 with target 550, and loadStep 0 lets render drive stepLoading.
     */
    final void enterLevel() {
        //change engine from menu to game
        if (screen != null) {
            lastCarChoice = screen.carChoice;
            screen.dispose();
            screen = null;
        }
        System.gc();
        // setLoadProgress(0) rewinds the wheel and progress but leaves the target at 0, so the
        // target is raised to 550 right after.
        loadFrames = 0;
        setLoadProgress(loadFrames);
        loadTarget = 550;
        startLevel();
        // Freed here, paintLoading reloads them through loadSplashImages on the next render.
        loadingBack = null;
        loadingWheel = null;
        // Reset after startLevel, so the first stepLoading call passes stage 10 to the new level.
        loadStep = 0;
    }

    /**
     * loadStep counts stages 0 to 100 in tens, and pause or overlay keys need at least 30.
     * loadFrames is 0 while loading and 100 once racing starts.
     */
    private int loadStep = 0;
    private int loadFrames = 0;

    private void stepLoading() {
        // Each call passes the next stage (10, 20, … 100) and the canvas size to changeScreen.
        // After 100 the call does nothing.
        if (loadStep < levelLoadingFinishedCount) {
            loadStep += 10;
            level.changeScreen(world, loadStep, getWidth(), getHeight());
        }
    }

    /**
     * Maps a pair of key codes, one negative and one digit character, to the same value. Codes not
     * listed here, and -111, give 0.
     */
    final int keyToValue(int keyCode) {
        int k = 0;
        switch (keyCode) {
            case -111:
                k = 0;
                break;
            case -20:
            case '5':
                k = 256;
                break;
            case -6:
            case '8':
                k = 64;
                break;
            case -5:
            case '6':
                k = 32;
                break;
            case -2:
            case '4':
                k = 4;
                break;
            case -1:
            case '2':
                k = 2;
                break;
            default:
                break;
        }
        return k;
    }
}
