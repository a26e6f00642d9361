/*
 * Drives and draws the front-end menus as one lazily created singleton: the title and main menu,
 * the options, about and help pages, quick race cup, track and car choice, career panels, race
 * result tables and the two link pages. Render and input methods branch on GameCanvas.stateTimer
 * and GameCanvas.stepCounter, and they share this object's fields for selection, scrolling,
 * dialogs and layout. Most screens paint their fixed parts into backBuffer on the frame after
 * needsRedraw is set, then each later frame copies that buffer and draws the moving parts over it:
 * header, marquee, LEDs, dialog. A screen change begins when input sets transitionState to -1 or
 * -2 and stores pendingChoice. advanceTransition, startSlide and paintTransition then slide the
 * panels, and the handler acts on pendingChoice once the state reaches 7 with transitionStage 3. A
 * dialog opened by openListDialog takes the keys until updateDialog reports a choice, which the
 * caller then clears by setting dialogResult back to -2.
 */
import game.GameLabels;
import game.RaceGame;
import game.logic.Championship;
import game.logic.Event;
import game.logic.Player2;
import game.logic.Racer;
import game.logic.SaveData;
import game.logic.Team;
import game.logic.Track;
import game.logic.Car;

import dalnolor.graphics.MemoryUtil;
import dalnolor.mainframe.SceneCanvas;
import dalnolor.util.BitmapFont;
import pelnetor.io.ResourceStore;
import pelnetor.tools.DataTable;
import pelnetor.tools.SoundManager;
import pelnetor.tools.StringUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * The single shared object that getInstance hands out. Both dispose and release set it to
     * null, so the next getInstance call builds a new one with freshly loaded fonts and an empty
     * image table.
     */
    static MenuScreen instance;
    /**
     * Canvas size in pixels, read once in the constructor. Most layout scales a 240 by 320 design:
     * horizontal values are written as n * screenWidth / 240 and vertical ones as n * screenHeight
     * / 320, so they equal n on a 240x320 screen and 2n on a 480x640 one.
     */
    int screenWidth;
    int screenHeight;
    int centerX;
    /**
     * Scratch geometry shared by the dialog, results, keyboard and table drawing code. Each method
     * overwrites these values for its own use, so they only hold whatever the last drawing call
     * left in them.
     */
    int boxWidth;
    int boxHeight;
    int boxX;
    int boxY;
    /**
     * List geometry set by drawMarketList on its first pass. Later frames read listY back, because
     * drawTable and drawDialog overwrite boxX and boxY.
     */
    int listX;
    int listY;
    int listWidth;
    int listHeight;
    /**
     * Static spacing, 3/320 of the screen height. doublePadding is twice that and is used as the
     * inner margin of dialogs and buttons.
     */
    static int padding;
    static int doublePadding;
    SaveData saveData;
    Car[] vehicles;
    /**
     * Footer texts drawn by drawFooter: the title at the left edge and the hint right-aligned at
     * the right edge. setTitleAndHint sets them, and an empty string hides that side.
     */
    static String footerTitle = "";
    static String footerHint = "";
    /**
     * The entries of the list now on screen. selectNext, selectPrevious and the track list wrap
     * selectedIndex over its length, drawCarousel draws one LED per entry, and buildMainMenu,
     * drawTrackSelect and loadCars replace it.
     */
    String[] menuItems;
    /**
     * Horizontal offset of the sliding main menu label. selectNext sets it positive and
     * selectPrevious sets it negative, and drawMenuLabel moves it 5 pixels toward 0 each frame.
     */
    int labelSlide;
    BitmapFont titleFont;
    BitmapFont textFont;
    BitmapFont menuFont;
    static Player2 player;
    /**
     * Secondary index with several uses. The market list uses it to pick drivers (0) or teams
     * (other values), where -1 means not chosen yet. Car selection adds it into carChoice. Every
     * selection change sets it back to 0.
     */
    int subIndex;
    /**
     * Frame counter for drawScrollingLabelText. A negative value holds the text below its rest
     * position before scrolling starts, so callers reset it to minus two character heights.
     */
    int scrollTimer;
    /**
     * Off-screen image the size of the screen, created the first time a screen needs it. It holds
     * the static layer of the current screen and is the picture the slide transition moves around.
     */
    Image backBuffer;
    Graphics backGraphics;
    /**
     * When true, the next draw call for the current screen repaints its static layer into
     * backBuffer and returns without drawing to the screen. That draw call then clears the flag.
     */
    boolean needsRedraw = true;
    /**
     * Indices into images. loadImage and the bulk loaders fill a slot from "/<index>.png".
     * headerImage and footerImage are built in code by createBackground and createScanlines, and
     * trackImage is only ever cleared here.
     */
    final int firstMenuImage;
    final int lastMenuImage;
    final int firstTrackImage;
    final int lockImage;
    final int frameImage;
    final int previewImage;
    final int highlightImage;
    final int spareImage;
    final int headerImage;
    final int trackImage;
    final int footerImage;
    Image[] images;
    /**
     * Indices into texts, fixed in the constructor. The gaps between values are texts that this
     * class does not read.
     */
    public final int textOptions;
    public final int textOk;
    public final int textBack;
    public final int textMusic;
    public final int textSound;
    public final int textAbout;
    public final int textHelp;
    public final int textReset;
    public final int textOn;
    public final int textOff;
    public final int textAboutBody;
    public final int textHelpBody;
    public final int textHeaderHint;
    public final int textResetConfirm;
    public final int textNo;
    public final int textYes;
    public final int textShopInfo;
    public final int textCareer;
    public final int textSelect;
    public final int textNewGame;
    public final int textLoadGame;
    public final int textEasy;
    public final int textHard;
    public final int textConfirm;
    public final int textUnlockedBoth;
    public final int textAnd;
    public final int textContinue;
    public final int textName;
    public final int textUnlockedOne;
    public final int textPosition;
    public final int textTime;
    public final int textPoints;
    public final int textRestart;
    public final int textCupOne;
    public final int textCupTwo;
    public final int textCupThree;
    public final int textResults;
    public final int textHeaderExtra;
    public final int textNumber;
    public final int textDrivers;
    public final int textTeams;
    public final int textPrice;
    public final int textTableFooter;
    public final int textTrackLocked;
    public final int textCarLocked;
    public final int textChooseCup;
    public final int textPlay;
    public final int textCareerCups;
    public final int textCupOneInfo;
    public final int textCupTwoInfo;
    public final int textCupThreeInfo;
    public final int textDescription;
    public final int textChooseTrack;
    public final int textTrackInfo;
    public final int textBuyCar;
    public final int textChooseCar;
    public final int textSpeed;
    public final int textAcceleration;
    public final int textHandling;
    public final int textMoney;
    public final int textExit;
    public final int textExitConfirm;
    public final int textLater;
    public final int textEnable;
    public final int textSlot156;
    public final int textSlot157;
    public final int textSlot158;
    public final int textTeamName;
    public final int textEnterName;
    public final int textFirstLink;
    public final int textSecondLinkMenu;
    public final int textFirstLinkBody;
    public final int textSecondLinkBody;
    public final int textSecondLinkPrompt;
    public final int textVisit;
    public final int textSecondLinkTitle;
    public final int textPlayFull;
    public final int textSecondLinkInfo;
    public final int textSecondLinkNote;
    /**
     * Localized strings filled outside this class, read through the text* index fields.
     */
    public String[] texts;
    public static final String[] languageNames = {"ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL",
            "PORTUGU\u00caS"};
    /**
     * Description lines for the cup screen, indexed by cupIndex. The name entry screens also store
     * a one-entry array here and use it as the starting text of the input.
     */
    String[] descriptions;
    public String[] extraTexts;
    /**
     * titleHeight is the title font's character height and sets the height of the header band.
     * footerHeight is 25/320 of the screen height.
     */
    int titleHeight;
    int footerHeight;
    int selectedIndex = 0;
    /**
     * Action to take once the outgoing slide has finished. -1 always comes from handleQuit and
     * means back. The other values are set by the screen that started the slide: 0 confirms, and
     * on the options screen 2 opens help.
     */
    int pendingChoice;
    /**
     * Car choice packed into one int, with the car id shifted left by 8 and subIndex + 1 in the
     * low byte. For example, car id 3 with subIndex 0 gives (3 << 8) + 1 = 769. The career path
     * stores it in player.team.rank.
     */
    public int carChoice;
    /**
     * Private copy of menuFont, so the about, help and link pages keep their own scroll position.
     * Screens set it to null when they open, and drawScrollingLabel then makes a new copy that
     * starts at the top.
     */
    private BitmapFont scrollFont;
    /**
     * In table mode 1 it is the index of the first data row shown. In mode 2 it is the index of
     * the selected row.
     */
    int tableScroll;
    int dialogRows;
    /**
     * Set to screenWidth by openListDialog and to 0 by the first drawDialog. updateDialog ignores
     * keys while it is not zero, so a dialog only takes input after it has been drawn once.
     */
    int dialogSlide;
    String dialogText;
    BitmapFont dialogFont;
    /**
     * A strip four rows high, filled with a single ARGB value. drawDialog draws it over the whole
     * screen with alpha processing to darken what lies behind the dialog.
     */
    int[] dialogShade;
    String[] dialogOptions;
    boolean dialogOpen = false;
    int dialogSelection;
    /**
     * Dialog outcome. -2 means idle and -3 means a dialog is open and waiting; both fail the
     * callers' "> -1" test. An index of 0 or more is the chosen option and stays there until the
     * caller sets it back to -2.
     */
    int dialogResult = -2;
    int[] dialogOptionScroll;
    /**
     * Names shown in the unlock message after a race. They are set outside this class, and
     * drawResults opens the message only when the names it needs are non-null.
     */
    public String unlockedTrackName;
    public String unlockedCarName;
    /**
     * Table mode 2 window: the first row shown, and the number of data rows that fit, which
     * drawTable works out from the row count minus the header and footer rows.
     */
    byte tableFirstRow;
    int tableVisibleRows;
    Object[] listEntries;
    /**
     * Multi-tap character table. Groups 0 to 7 each give three or four capital letters, the same
     * letters in lower case, then a digit. Groups 8 and 9 each hold one digit. updateTextInput
     * maps one key mask to each group.
     */
    char[][] keyChars = {{'A', 'B', 'C', 'a', 'b', 'c', '2'}, {'D', 'E', 'F', 'd', 'e', 'f', '3'},
            {'G', 'H', 'I', 'g', 'h', 'i', '4'}, {'J', 'K', 'L', 'j', 'k', 'l', '5'},
            {'M', 'N', 'O', 'm', 'n', 'o', '6'}, {'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7'},
            {'T', 'U', 'V', 't', 'u', 'v', '8'}, {'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9'}, {'0'}, {'1'}};
    /**
     * Group and position of the character now pending. keyCharIndex also marks which label
     * drawKeyboard draws in the highlight color.
     */
    byte keyGroup;
    byte keyCharIndex;
    boolean textInputActive;
    /**
     * inputText is the text shown in the entry field and always ends with the "_" cursor.
     * inputBuffer holds the same characters and is edited in place.
     */
    String inputText = "";
    String[] keyLabels;
    StringBuffer inputBuffer = new StringBuffer("_");
    /**
     * Last group pressed. setKeyboardGroup(-1, ...) sets it to -1, and drawKeyboard then draws
     * only the empty bar.
     */
    byte lastKeyGroup;
    /**
     * Time of the last key press. A pending character is committed once more than 1000 ms pass
     * without another press.
     */
    long lastKeyTime;
    boolean charPending;
    /**
     * Static parallel arrays for the tracks of the chosen cup, filled on step 20110. The same
     * index selects name, description, id and group.
     */
    static String[] trackNames;
    static String[] trackDescriptions;
    static int[] trackIds;
    static int[] trackGroups;
    int cupIndex;
    /**
     * Four colors per LED, as drawTriBand uses them: outer top, outer bottom, inner top and inner
     * bottom. ledFadeColors holds 50 blends from the off set toward the on set, and ledFade counts
     * each LED's remaining fade steps.
     */
    static int[] ledOffColors = {4276545, 3684408, 4539717, 3552822};
    static int[][] ledFadeColors;
    static int[] ledOnColors = {13303819, 10551296, 11534341, 9437187};
    int[] ledFade = null;
    /**
     * Header title state. The offsets ease back to 0 in drawHeader, and headerScroll moves titles
     * that are too wide for the header.
     */
    int headerOffsetX = 0;
    int headerOffsetY = 0;
    String headerText;
    int headerScroll;
    /**
     * Vertical offset of the footer text from the bottom of the screen. The value 0 means it has
     * not been computed yet, and drawFooter computes it on first use.
     */
    int footerTextOffset;
    boolean footerHiding = false;
    byte footerOffset = 0;
    boolean buyMode;
    /**
     * Null on the first title frame, when renderTitle only assigns it. From the second frame on
     * the text is drawn in the bottom right corner.
     */
    String versionText = null;
    /** The main menu's number keys that write fixed unlock masks are a development aid and stay off. */
    static final boolean unlockKeys = false;
    /**
     * Table layout and content set by setupTable. tableDirty asks drawTable to repaint the grid
     * into backBuffer on its next call.
     */
    int tableWidth;
    int tableHeight;
    int tableRows;
    int tableTopPadding;
    int tableHighlightRow;
    String[][] tableCells;
    String[] tableHeaders;
    String tableFooter;
    short[] columnWidths;
    int[] columnAnchors;
    byte tableMode;
    BitmapFont tableFont;
    boolean tableDirty;
    /**
     * Static row metrics scaled from the constructor: 5, 2 and 20 pixels on a 240x320 screen.
     */
    static int rowSpacing;
    static int columnSpacing;
    static int rowHeight;
    /**
     * Slide transition state. Input sets -1 to slide a new screen in and -2 to slide the current
     * one out. advanceTransition turns these into 2 or 3, startSlide into 4 (sliding in) or 5
     * (sliding out), and paintTransition ends at 6 (shown) or 7 (gone). drawDialog only draws from
     * state 6 upward.
     */
    int transitionState;
    /**
     * Slide step data. slidePanelHeights lists the horizontal bands from top to bottom, with the
     * header first and the footer last. The other arrays hold, per band, its offset, its top edge
     * and its animation state.
     */
    int slideSpeed;
    int[] slidePanelHeights;
    int[] slideOffsets;
    int slideDistance;
    int[] slidePanelTops;
    int[] slidePanelStates;
    /**
     * Progress of a requested transition: 1 just after the request, 2 after the first repaint of
     * the back buffer, 3 once the slide is set up, and back to 0 when a slide-in finishes. Input
     * handlers act on a finished slide-out only when it equals 3.
     */
    int transitionStage;
    /**
     * Scrolling label texts with their center x, top y, box width, font and color, one entry per
     * label. marqueeActive is cleared by clearMarquee, and drawTable uses that to decide when to
     * install the table footer as the marquee.
     */
    private int[] marqueeScroll;
    private String[] marqueeTexts;
    private int[] marqueeX;
    private int[] marqueeY;
    private int[] marqueeWidths;
    private BitmapFont marqueeFont;
    private int[] marqueeColors;
    private boolean marqueeActive = true;

    /**
     * Reads the canvas size and derives every scaled metric from it, loads the text, title and
     * menu fonts by id, and fixes the image and text index constants.
     */
    MenuScreen() {
        screenWidth = (short) GameCanvas.getInstance().getWidth();
        screenHeight = (short) GameCanvas.getInstance().getHeight();
        centerX = screenWidth / 2;
        // On a 240x320 screen these give rowSpacing 5, columnSpacing 2, rowHeight 20 and padding
        // 3. On 480x640 they give 10, 4, 40 and 6.
        rowSpacing = 5 * screenHeight / 320;
        columnSpacing = 2 * screenWidth / 240;
        rowHeight = 20 * screenHeight / 320;
        padding = 3 * screenHeight / 320;
        doublePadding = padding << 1;
        saveData = SaveData.getInstance();
        textFont = BitmapFont.load(null, 9);
        titleFont = BitmapFont.load(null, 17);
        menuFont = BitmapFont.load(null, 1);
        titleHeight = titleFont.getCharHeight();
        // footerHeight is about 8% of the height: 25 on a 320-pixel screen and 50 on a 640-pixel
        // one.
        footerHeight = 25 * screenHeight / 320;
        player = Player2.getInstance();
        firstMenuImage = 0;
        lastMenuImage = 2;
        firstTrackImage = 4;
        lockImage = 8;
        frameImage = 9;
        previewImage = 10;
        highlightImage = 13;
        spareImage = 16;
        headerImage = 17;
        trackImage = 18;
        footerImage = 19;
        images = new Image[20];
        textOptions = 0;
        textOk = 1;
        textBack = 2;
        textMusic = 3;
        textSound = 4;
        textAbout = 5;
        textHelp = 6;
        textReset = 7;
        textOn = 8;
        textOff = 9;
        textAboutBody = 10;
        textHelpBody = 11;
        textHeaderHint = 12;
        textResetConfirm = 13;
        textNo = 14;
        textYes = 15;
        textShopInfo = 16;
        textCareer = 17;
        textSelect = 18;
        textNewGame = 19;
        textLoadGame = 20;
        textEasy = 23;
        textHard = 24;
        textConfirm = 25;
        textUnlockedBoth = 37;
        textAnd = 38;
        textContinue = 53;
        textName = 64;
        textUnlockedOne = 74;
        textPosition = 77;
        textTime = 78;
        textPoints = 79;
        textRestart = 80;
        textCupOne = 81;
        textCupTwo = 82;
        textCupThree = 83;
        textResults = 84;
        textHeaderExtra = 99;
        textNumber = 101;
        textDrivers = 106;
        textTeams = 107;
        textPrice = 108;
        textTableFooter = 109;
        textTrackLocked = 111;
        textCarLocked = 114;
        textChooseCup = 115;
        textPlay = 116;
        textCareerCups = 117;
        textCupOneInfo = 118;
        textCupTwoInfo = 119;
        textCupThreeInfo = 120;
        textDescription = 121;
        textChooseTrack = 122;
        textTrackInfo = 124;
        textBuyCar = 131;
        textChooseCar = 132;
        textSpeed = 134;
        textAcceleration = 135;
        textHandling = 136;
        textMoney = 137;
        textExit = 143;
        textExitConfirm = 146;
        textLater = 148;
        textEnable = 155;
        textSlot156 = 156;
        textSlot157 = 157;
        textSlot158 = 158;
        textTeamName = 165;
        textEnterName = 166;
        textFirstLink = 173;
        textSecondLinkMenu = 174;
        textFirstLinkBody = 175;
        textSecondLinkBody = 176;
        textSecondLinkPrompt = 177;
        textVisit = 178;
        textSecondLinkTitle = 179;
        textPlayFull = 180;
        textSecondLinkInfo = 182;
        textSecondLinkNote = 183;
    }

    /**
     * Creates the menu object on first use. The constructor reads GameCanvas.getInstance(), so
     * that canvas must exist before this is first called.
     */
    public static final MenuScreen getInstance() {
        if (instance == null) {
            instance = new MenuScreen();
        }
        return instance;
    }

    /**
     * Drops the singleton and its resources, then clears the font cache, the font CRC table and
     * the ResourceStore cache, so the memory can be reclaimed before the race runs.
     */
    public final void dispose() {
        instance = null;
        release();
        BitmapFont.clearCache();
        BitmapFont.releaseCrcTable();
        ResourceStore.clearCache();
    }

    /**
     * Runs on a fresh screen before the results: builds the header image that GameCanvas measures
     * for the result bands. The unlock masks are left as they are.
     */
    public final void prepareResults() {
        // The header is normally built lazily by drawHeader. It is built here as well so that its
        // height is available before any menu frame has been drawn.
        images[headerImage] = createBackground(screenWidth, titleHeight);
    }

    public final void prepareGame() {
    }

    /**
     * Dispatches drawing for the options group (stateTimer 400): 40010 is the options list with
     * its reset dialog on top, 40020 the about page and 40030 the help page. Any other state draws
     * nothing.
     */
    public final void render(Graphics graphics) {
        switch (GameCanvas.stateTimer) {
            case 400:
                switch (GameCanvas.stepCounter) {
                    case 40010:
                        drawOptionsMenu(graphics);
                        drawDialog(graphics);
                        return;
                    case 40020:
                        drawAbout(graphics);
                        return;
                    case 40030:
                        drawHelp(graphics);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // OPTIONS MENU RENDERING
    final void drawOptionsMenu(Graphics graphics) {
        // Draws the options list. The first pass paints the panel, four dark item boxes and the
        // footer into backBuffer and returns. Later passes copy the buffer and draw the header,
        // the highlighted row, the item texts and the on/off states.
        int x = centerX;
        int top = titleHeight + 5 * screenHeight / 320;
        int itemHeight = menuFont.getCharHeight() + 10 * screenHeight / 320;
        // The space between the header and the footer, less a 20/320 margin, is split into four
        // steps. Item i's box ends at top + spacing * (i + 1), so the last box sits one step above
        // the footer area.
        int spacing = (screenHeight - (top + footerHeight) - 20 * screenHeight / 320) / 4;
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (needsRedraw) {
            needsRedraw = false;
            showDialog(texts[textOptions], false);
            setTitleAndHint(texts[textOk], texts[textBack]);
            // The order of these four entries fixes the meaning of selectedIndex in
            // handleOptionsInput: 0 music, 1 sound, 2 help, 3 reset.
            menuItems = new String[]{texts[textMusic], texts[textSound], texts[textHelp], texts[textReset]};
            backGraphics.setColor(3355443);
            for (int i = 0; i < menuItems.length; i++) {
                backGraphics.fillRoundRect(10 * screenWidth / 240, top + spacing * (i + 1) - itemHeight,
                        screenWidth - 15 * screenWidth / 240, itemHeight, 5, 5);
            }
            drawFooter(backGraphics);
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        for (int i = 0; i < menuItems.length; i++) {
            int anchor;
            int textX;
            // The two toggle rows are anchored right (8) just left of the center, so the "On /
            // Off" text that drawOnOff draws left-anchored at the center sits beside them. The
            // help and reset rows are centered (anchor 1).
            if (i < 2) {
                anchor = 8;
                textX = x - 5 * screenWidth / 240;
            } else {
                anchor = 1;
                textX = x;
            }
            int y = top + spacing * (i + 1) - itemHeight + 5 * screenHeight / 320;
            if (i == selectedIndex) {
                graphics.setColor(16756265);
                graphics.fillRoundRect(10 * screenWidth / 240, y - 5 * screenHeight / 320,
                        screenWidth - 15 * screenWidth / 240, itemHeight, 5, 5);
                menuFont.setColor(0);
            } else {
                menuFont.setColor(16777215);
            }
            menuFont.drawText(textX, y, menuItems[i], graphics, anchor);
            boolean selected = false;
            if (i == selectedIndex) {
                selected = true;
            }
            // Only rows 0 and 1 show a state. Both read GameCanvas.options directly, so a toggle
            // shows on the next frame without a repaint.
            switch (i) {
                case 0:
                    drawOnOff(graphics, x, y, GameCanvas.options.musicOn, selected);
                    break;
                case 1:
                    drawOnOff(graphics, x, y, GameCanvas.options.soundOn, selected);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the whole "On / Off" string in onColor, then draws the Off word again over its own
     * spot in offColor. The spot is found by measuring "On / ". The word matching the current
     * state gets the color 8405008, and the other gets black on a selected row or white otherwise.
     */
    final void drawOnOff(Graphics graphics, int x, int y, boolean on, boolean selected) {
        int offColor;
        int onColor;
        if (selected) {
            if (on) {
                offColor = 0;
                onColor = 8405008;
            } else {
                offColor = 8405008;
                onColor = 0;
            }
        } else if (on) {
            offColor = 16777215;
            onColor = 8405008;
        } else {
            offColor = 8405008;
            onColor = 16777215;
        }
        menuFont.setColor(onColor);
        menuFont.drawText(x, y, texts[textOn] + " / " + texts[textOff], graphics, 4);
        menuFont.setColor(offColor);
        menuFont.drawText(x + menuFont.measure(texts[textOn] + " / ", false), y, texts[textOff], graphics, 4);
    }

    /**
     * Loads the image for a slot once, from "/<index>.png". A failed load is swallowed and leaves
     * the slot null, so a later call tries again.
     */
    final void loadImage(int index) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage("/" + index + ".png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    // ABOUT SCREEN RENDERING
    final void drawAbout(Graphics graphics) {
        // Same two-pass scheme as the options list. The first pass paints the framed panel and
        // footer and clears scrollFont, so the page opens at the top. Later passes draw the about
        // body through drawScrollingLabel.
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (needsRedraw) {
            needsRedraw = false;
            showDialog(texts[textAbout], true);
            setTitleAndHint("", texts[textBack]);
            drawFooter(backGraphics);
            scrollFont = null;
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        drawScrollingLabel(graphics, texts[textAboutBody], 15 * screenWidth / 240, titleHeight + 30 * screenHeight / 320,
                screenWidth - 30 * screenWidth / 240, screenHeight - (titleHeight + 80 * screenHeight / 320 + footerHeight));
    }

    // HELP SCREEN RENDERING
    final void drawHelp(Graphics graphics) {
        // Draws into backBuffer without creating it. This page is only reached from the options
        // screen, which has already created the buffer.
        if (needsRedraw) {
            needsRedraw = false;
            showDialog(texts[textHelp], true);
            setTitleAndHint("", texts[textBack]);
            drawFooter(backGraphics);
            scrollFont = null;
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        drawScrollingLabel(graphics, texts[textHelpBody], 15 * screenWidth / 240, titleHeight + 30 * screenHeight / 320,
                screenWidth - 30 * screenWidth / 240, screenHeight - (titleHeight + 80 * screenHeight / 320 + footerHeight));
    }

    // Clears the back buffer, draws the content panel and sets the header label
    final void showDialog(String title, boolean framed) {
        // Clears the back buffer to black and draws one striped panel from just under the header
        // down to the footer. framed adds the dark inner box. The header label is set to the given
        // title.
        int x = 5 * screenWidth / 240;
        int y = titleHeight + 5 * screenHeight / 320;
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        int height = screenHeight - (y + footerHeight);
        backGraphics.drawImage(createPanel(screenWidth, height, 0, framed), x, y, 20);
        setLabel(title, texts[textHeaderHint]);
    }

    /**
     * Draws wrapped text with scrollFont's own scroll position, which the input handlers change
     * one line at a time. It then draws a five-line triangle pointing up above the text when
     * earlier lines exist, and one pointing down below it when more lines follow.
     */
    final void drawScrollingLabel(Graphics graphics, String text, int x, int y, int width, int height) {
        if (scrollFont == null) {
            scrollFont = menuFont.copy();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        scrollFont.setColor(16777215);
        scrollFont.drawWrapped(x, y, text, graphics, width, height, 20);
        if (scrollFont.hasPrevious()) {
            graphics.setColor(16777215);
            // Line i runs from center - i to center + i, so the rows widen from 1 to 9 pixels
            // going down, which forms an arrow pointing up.
            for (int i = 0; i < 5; i++) {
                graphics.drawLine(x + width / 2 - i, y - 5 + i - 5, x + width / 2 + i, y - 5 + i - 5);
            }
        }
        if (scrollFont.hasNext()) {
            graphics.setColor(16777215);
            // Here the half-width is 4 - i, so the rows narrow from 9 pixels to 1 going down,
            // which forms an arrow pointing down.
            for (int i = 0; i < 5; i++) {
                graphics.drawLine(x + width / 2 - (4 - i), y + height + 15 + i + 7 + 6, x + width / 2 + (4 - i),
                        y + height + 15 + i + 7 + 6);
            }
            return;
        }
    }

    // MENU INPUTS
    public final void handleInput() {
        // Input for the options group. The about and help pages only scroll until a back key
        // starts a slide-out. When that slide has finished (state 7 with stage 3), about returns
        // to the main menu and help returns to the options list. Any other step value resets the
        // group to the options list.
        switch (GameCanvas.stateTimer) {
            case 400:
                switch (GameCanvas.stepCounter) {
                    case 40010:
                        handleOptionsInput();
                        return;
                    case 40020:
                        // pendingChoice -1 here can only come from handleQuit. The main menu music
                        // is started again because leaving the main menu stops the sound for every
                        // entry except index 3.
                        if (transitionState == 7 && transitionStage == 3) {
                            switch (pendingChoice) {
                                case -1:
                                    GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                                    playMenuMusic();
                                    needsRedraw = true;
                                    transitionState = 8;
                                    scrollFont = null;
                                    transitionState = -1;
                                    return;
                                default:
                                    transitionState = 8;
                                    return;
                            }
                        }
                        handleQuit();
                        // The two key masks move the page up or down by one wrapped line. Each
                        // check uses consumeKey, so one press gives one step.
                        if (SceneCanvas.consumeKey(8196, 1)) {
                            scrollFont.scrollBackward(1);
                            return;
                        }
                        if (SceneCanvas.consumeKey(33024, 1)) {
                            scrollFont.scrollForward(1);
                            return;
                        }
                        return;
                    case 40030:
                        if (transitionState == 7 && transitionStage == 3) {
                            switch (pendingChoice) {
                                case -1:
                                    GameCanvas.stepCounter = 40010;
                                    needsRedraw = true;
                                    scrollFont = null;
                                    transitionState = -1;
                                    return;
                                default:
                                    transitionState = 8;
                                    return;
                            }
                        }
                        handleQuit();
                        if (SceneCanvas.consumeKey(8196, 1)) {
                            scrollFont.scrollBackward(1);
                            return;
                        }
                        if (SceneCanvas.consumeKey(33024, 1)) {
                            scrollFont.scrollForward(1);
                            return;
                        }
                        return;
                    default:
                        GameCanvas.stepCounter = 40010;
                        needsRedraw = true;
                        return;
                }
            default:
                break;
        }
    }

    // OPTIONS MENU NAVIGATION
    final void handleOptionsInput() {
        // Input for the options list. A closed dialog is handled first, and while a dialog is open
        // nothing else runs. The only dialog opened here is the reset confirmation with options No
        // and Yes.
        if (updateDialog() > -1) {
            dialogResult = -2;
            dialogOpen = false;
            // Choosing Yes rewrites the settings and both unlock masks to fixed values, stores
            // them through saveCommonData, drops the career save from memory and deletes its
            // record from the store.
            if (dialogSelection == 1) {
                GameCanvas.options.musicOn = false;
                GameCanvas.options.soundOn = true;
                Track.unlockedTracks = 0x10101L;
                Car.unlockedMask = 1;
                saveCommonData();
                GameCanvas.getInstance().saveData = null;
                ResourceStore.deleteRecord("RDO_CAREER_SAVE");
            }
            needsRedraw = true;
            return;
        }
        if (dialogOpen) {
            return;
        }
        // After the slide-out: -1 goes back to the main menu, and 2 (help) switches to the help
        // step with a repaint. Any other value just marks the state as 8.
        if (transitionState == 7 && transitionStage == 3) {
            transitionState = -1;
            switch (pendingChoice) {
                case -1:
                    GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                    playMenuMusic();
                    needsRedraw = true;
                    transitionState = 8;
                    return;
                case 2:
                    GameCanvas.stepCounter = 40030;
                    needsRedraw = true;
                    return;
                default:
                    transitionState = 8;
                    return;
            }
        }
        // The confirm mask flips music or sound in place. Help starts a slide-out, with
        // pendingChoice 2 already stored, and reset opens the confirmation. Turning music on
        // clears the mute and plays a short cue.
        if (SceneCanvas.consumeKey(1114144, 1)) {
            pendingChoice = selectedIndex;
            switch (selectedIndex) {
                case 0:
                    GameCanvas.options.musicOn = !GameCanvas.options.musicOn;
                    if (GameCanvas.options.musicOn) {
                        SoundManager.setMuted(false);
                        SoundManager.playOnce("Selected.mid", "audio/midi");
                    }
                    break;
                case 1:
                    GameCanvas.options.soundOn = !GameCanvas.options.soundOn;
                    break;
                case 2:
                    transitionState = -2;
                    break;
                case 3:
                    openListDialog(texts[textResetConfirm], new String[]{texts[textNo], texts[textYes]}, textFont);
                    break;
                default:
                    break;
            }
        } else if (SceneCanvas.consumeKey(20560, 1)) {
            switch (selectedIndex) {
                case 0:
                    GameCanvas.options.musicOn = !GameCanvas.options.musicOn;
                    if (GameCanvas.options.musicOn) {
                        SoundManager.setMuted(false);
                        SoundManager.playOnce("Selected.mid", "audio/midi");
                    }
                    break;
                case 1:
                    GameCanvas.options.soundOn = !GameCanvas.options.soundOn;
                    break;
                default:
                    break;
            }
        }
        // handleQuit can start a slide-out back to the main menu, and handleHorizontalNav moves
        // the selection with wrap-around. Both run after the confirm checks, on the same frame.
        handleQuit();
        handleHorizontalNav();
    }

    /**
     * Dispatches drawing for the career panel group (stateTimer 300): mode and difficulty choice,
     * team name entry, and the market lists. Five step values share the market list.
     */
    public final void renderPanel(Graphics graphics) {
        switch (GameCanvas.stateTimer) {
            case 300:
                switch (GameCanvas.stepCounter) {
                    case 30010:
                        drawModeSelect(graphics);
                        return;
                    case 30020:
                    case 30022:
                    case 30031:
                    case 30042:
                    case 30044:
                        drawMarketList(graphics);
                        drawDialog(graphics);
                        return;
                    case 30030:
                        drawTeamName(graphics);
                        drawDialog(graphics);
                        return;
                    case 30040:
                        drawDifficulty(graphics);
                        drawDialog(graphics);
                        return;
                    case 30050:
                        drawModeSelect(graphics);
                        drawDialog(graphics);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // TEAM NAME ENTRY RENDERING
    private void drawTeamName(Graphics graphics) {
        // Name entry for a new career team. The field is as wide as twelve "W" glyphs plus 2
        // pixels. The first pass also starts text input with an empty text and no group chosen, so
        // only the empty keyboard bar shows until a key is pressed.
        int top = titleHeight;
        int spacing = (screenHeight - (top + footerHeight) - 30 * screenHeight / 320) / 4;
        int fieldWidth = textFont.measure("W", false) * 12 + 2;
        if (needsRedraw) {
            needsRedraw = false;
            showDialog(texts[textCareer], false);
            setTitleAndHint(texts[textConfirm], texts[textBack]);
            menuItems = new String[]{texts[textTeamName]};
            drawItemList(graphics, menuItems, top + spacing, spacing);
            textFont.setColor(16777215);
            textFont.drawText(screenWidth / 2, top + spacing * 2 + 20 * screenHeight / 320, texts[textEnterName],
                    backGraphics, 1);
            drawFooter(backGraphics);
            descriptions = new String[]{""};
            setKeyboardGroup(-1, descriptions[0], false);
            return;
        }
        drawItemList(graphics, null, top + spacing, spacing);
        drawButton(graphics, screenWidth / 2, top + spacing * 2 + textFont.getCharHeight() + 30 * screenHeight / 320,
                fieldWidth, true, inputText);
        drawKeyboard(graphics, 10, 10);
        drawHeader(graphics);
    }

    // MODE SELECT RENDERING
    private void drawModeSelect(Graphics graphics) {
        // Choice between a new and a loaded career. Text input is turned off here, so the keyboard
        // bar from name entry disappears when the player comes back to this screen.
        int top = titleHeight;
        int spacing = (screenHeight - (top + footerHeight) - 30 * screenHeight / 320) / 3;
        if (needsRedraw) {
            textInputActive = false;
            needsRedraw = false;
            showDialog(texts[textCareer], false);
            setTitleAndHint(texts[textSelect], texts[textBack]);
            menuItems = new String[]{texts[textNewGame], texts[textLoadGame]};
            drawItemList(graphics, menuItems, top + spacing / 2, spacing);
            drawFooter(backGraphics);
            return;
        }
        drawItemList(graphics, null, top + spacing / 2, spacing);
        drawHeader(graphics);
    }

    // DIFFICULTY LEVEL RENDERING
    private void drawDifficulty(Graphics graphics) {
        // Choice of difficulty. It is laid out like the team name screen, with the available
        // height split into four steps and two entries.
        int top = titleHeight;
        int spacing = (screenHeight - (top + footerHeight) - 30 * screenHeight / 320) / 4;
        if (needsRedraw) {
            needsRedraw = false;
            showDialog(texts[textCareer], false);
            setTitleAndHint(texts[textSelect], texts[textBack]);
            menuItems = new String[]{texts[textEasy], texts[textHard]};
            drawItemList(graphics, menuItems, top + spacing, spacing);
            drawFooter(backGraphics);
            return;
        }
        drawItemList(graphics, null, top + spacing, spacing);
        drawHeader(graphics);
    }

    // With items: paints the item boxes into the back buffer; without: draws the current menu
    private void drawItemList(Graphics graphics, String[] items, int top, int spacing) {
        // With items it paints one box per item into backBuffer and installs the items as marquees
        // at the box centers. Without items (null) it copies the buffer and draws the current
        // menuItems: the selected row as a scrolling marquee on the highlight color, and the
        // others as plain left-aligned text clipped to their box.
        int x = centerX;
        int itemHeight = menuFont.getCharHeight() + 10 * screenHeight / 320;
        if (items != null) {
            clearMarquee();
            int[] xs = new int[items.length];
            int[] ys = new int[items.length];
            int[] colors = new int[items.length];
            int[] widths = new int[items.length];
            for (int i = 0; i < items.length; i++) {
                // Each box ends one spacing step lower than the one before it, so item i's box
                // spans from top + spacing * (i + 1) - itemHeight down to top + spacing * (i + 1).
                int y = top + spacing * (i + 1) - itemHeight;
                backGraphics.fillRoundRect(10 * screenWidth / 240, y, screenWidth - 15 * screenWidth / 240, itemHeight, 5, 5);
                xs[i] = x;
                ys[i] = y + 5 * screenHeight / 320;
                colors[i] = 0;
                widths[i] = screenWidth - 25 * screenWidth / 240;
            }
            setMarquee(items, xs, ys, widths, menuFont, colors);
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        for (int i = 0; i < menuItems.length; i++) {
            int y = top + spacing * (i + 1) - itemHeight + 5 * screenHeight / 320;
            if (i == selectedIndex) {
                graphics.setColor(16756265);
                graphics.fillRoundRect(10 * screenWidth / 240, y - 5 * screenHeight / 320,
                        screenWidth - 15 * screenWidth / 240, itemHeight, 5, 5);
                drawMarquee(graphics, i);
            } else {
                graphics.setColor(3355443);
                graphics.fillRoundRect(10 * screenWidth / 240, y - 5 * screenHeight / 320,
                        screenWidth - 15 * screenWidth / 240, itemHeight, 5, 5);
                menuFont.setColor(16777215);
                // The clip keeps a long label inside its box. The full-screen clip is restored
                // straight away, so later drawing is not cut.
                graphics.setClip(10 * screenWidth / 240, y - 5 * screenHeight / 320,
                        screenWidth - 15 * screenWidth / 240, itemHeight);
                menuFont.drawText(15 * screenWidth / 240, y, menuItems[i], graphics, 4);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }
    }

    // COMMON METHODS
    final void setTitleAndHint(String title, String hint) {
        // Also shows the footer at its full position and sets selectedIndex back to 0. Every
        // screen that calls this starts on its first entry, and a caller that needs another entry
        // must set it afterwards.
        footerHiding = false;
        footerOffset = 0;
        footerTitle = title;
        footerHint = hint;
        selectedIndex = 0;
    }

    // OPEN LIST DIALOG
    final void openListDialog(String text, String[] options, BitmapFont font) {
        // Estimates the dialog height in lines: the text's width in pixels divided by the usable
        // line width, plus 4, plus one line per option, capped to what fits on the screen. For
        // example, a 500-pixel text on a 240-wide screen gives 500 / 230 + 4 = 6 rows, and 8 rows
        // with two options.
        if (text != null) {
            dialogRows = font.measure(text, false) / (screenWidth - 10 * screenWidth / 240) + 4;
        } else {
            dialogRows = 1;
        }
        int maxRows = (screenHeight - 20 * screenHeight / 320) / font.getCharHeight();
        if (options != null) {
            dialogRows += options.length;
        } else {
            dialogRows++;
        }
        if (dialogRows > maxRows) {
            dialogRows = maxRows;
        }
        // The shade strip is built once and then kept for later dialogs, since the screen width
        // does not change.
        if (dialogShade == null) {
            dialogShade = new int[screenWidth * 4];
            for (int i = 0; i < dialogShade.length; i++) {
                dialogShade[i] = -1308622848;
            }
        }
        dialogFont = font;
        dialogSlide = screenWidth;
        dialogText = text;
        dialogOptions = options;
        dialogOpen = true;
        dialogSelection = 0;
        // -3 marks an open dialog that has no answer yet. It fails the "> -1" test that handlers
        // use to detect a closed dialog.
        dialogResult = -3;
        // options must not be null here, because its length sizes the scroll array. Every caller
        // in this class passes at least one option.
        dialogOptionScroll = new int[dialogOptions.length];
    }

    /**
     * Draws the open dialog, but only once the current screen has finished sliding in (state 6 or
     * later). It darkens the screen in strips of four rows, e.g. 80 strips on a 320-pixel screen,
     * then draws the outer box, the inner box, the wrapped text and the option rows.
     */
    final void drawDialog(Graphics graphics) {
        if (transitionState < 6) {
            return;
        }
        if (!dialogOpen) {
            return;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (GameCanvas.screenState != GameCanvas.STATE_MAINMENU) {
            refreshFooter();
        }
        dialogFont.setColor(16777215);
        int bands = screenHeight / 4;
        for (int i = 0; i < bands; i++) {
            graphics.drawRGB(dialogShade, 0, screenWidth, 0, i * 4, screenWidth, 4, true);
        }
        // Clearing dialogSlide here is what lets updateDialog react to keys, so no key can be
        // consumed before the dialog has been seen.
        dialogSlide = 0;
        int margin = 20 * screenWidth / 240;
        int lineHeight = dialogFont.getCharHeight() + 2;
        if (dialogText != null) {
            // A text adds four lines of room (two above it and two around the options) and a
            // text-less dialog adds two, both on top of dialogRows.
            boxHeight = (dialogRows + 4) * lineHeight;
        } else {
            boxHeight = (dialogRows + 2) * lineHeight;
        }
        boxWidth = screenWidth;
        boxX = (screenWidth - boxWidth) / 2 + dialogSlide + margin;
        boxY = (screenHeight - boxHeight) / 2;
        graphics.setColor(16748544);
        graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, 5, 5);
        graphics.setColor(1579034);
        graphics.fillRoundRect(boxX + margin, boxY + lineHeight / 2, boxWidth - margin * 3, boxHeight - lineHeight, 5, 5);
        if (dialogText != null) {
            dialogFont.drawWrapped(centerX + dialogSlide + margin / 2, boxY + doublePadding + lineHeight * 2, dialogText,
                    graphics, boxWidth - 2 * doublePadding - margin * 3, boxHeight - 2 * doublePadding, 1);
        }
        if (dialogOptions != null) {
            // The option rows are stacked from the bottom of the box upward: the first row starts
            // doublePadding plus (count + 1) lines above the box's bottom edge.
            boxY = (screenHeight - boxHeight) / 2 + boxHeight - doublePadding - lineHeight * (dialogOptions.length + 1);
            for (int i = 0; i < dialogOptions.length; i++) {
                if (i == dialogSelection) {
                    dialogFont.setColor(0);
                    graphics.setColor(16748544);
                    graphics.fillRoundRect(boxX + margin * 3 / 2, boxY, boxWidth - margin * 4, lineHeight, 5, 5);
                    short width;
                    // A selected option that fits its row stays still. A wider one moves 3 pixels
                    // left per frame and restarts at +width once it is more than width + 5 pixels
                    // off to the left. For example, a 200-pixel label scrolls until its offset
                    // passes -205, then jumps to 200.
                    if ((width = dialogFont.measure(dialogOptions[i], false)) < boxWidth - margin * 4 - 4) {
                        dialogOptionScroll[i] = 0;
                    } else {
                        dialogOptionScroll[i] -= 3;
                        if (dialogOptionScroll[i] < -width - 5) {
                            dialogOptionScroll[i] = width;
                        }
                    }
                    graphics.setClip(boxX + margin * 3 / 2, boxY, boxWidth - margin * 4, lineHeight);
                } else {
                    dialogOptionScroll[i] = 0;
                    dialogFont.setColor(16777215);
                }
                dialogFont.drawText(centerX + dialogSlide + margin / 2 + dialogOptionScroll[i], boxY + 2, dialogOptions[i],
                        graphics, 1);
                boxY += lineHeight;
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            return;
        }
    }

    /**
     * Moves the selection up or down with wrap-around and closes the dialog on the confirm mask.
     * It returns dialogResult, which is 0 or more only after closing. That value stays until the
     * caller writes -2, so each caller sets it back right after reading a result.
     */
    final int updateDialog() {
        if (!dialogOpen) {
            return dialogResult;
        }
        if (dialogSlide != 0) {
            return dialogResult;
        }
        if (SceneCanvas.consumeKey(8196, 1)) {
            if (dialogSelection > 0) {
                dialogSelection--;
            } else {
                dialogSelection = dialogOptions.length - 1;
            }
        }
        if (SceneCanvas.consumeKey(33024, 1)) {
            if (dialogSelection < dialogOptions.length - 1) {
                dialogSelection++;
            } else {
                dialogSelection = 0;
            }
        }
        if (SceneCanvas.consumeKey(65568, 1)) {
            closeDialog();
            return dialogResult;
        }
        return dialogResult;
    }

    /**
     * Stores the highlighted option as the result. Callers detect a closed dialog by reading that
     * result through updateDialog.
     */
    private void closeDialog() {
        dialogOpen = false;
        dialogResult = dialogSelection;
    }

    /**
     * Draws a framed text field centered on x: an outer rounded box, 8 pixels shorter than the
     * width of nothing else, in the focus color or black, and a grey inner box inset by 2 scaled
     * pixels, with the text left-aligned inside.
     */
    final void drawButton(Graphics graphics, int x, int y, int width, boolean focused, String text) {
        if (focused) {
            graphics.setColor(16746284);
        } else {
            graphics.setColor(0);
        }
        graphics.fillRoundRect(x - width / 2, y, width, textFont.getCharHeight() + doublePadding, 5 * screenWidth / 240,
                5 * screenWidth / 240);
        graphics.setColor(8618883);
        graphics.fillRoundRect(x - width / 2 + 2 * screenWidth / 240, y + 2 * screenHeight / 320, width - 4 * screenWidth / 240,
                textFont.getCharHeight() + doublePadding - 4 * screenHeight / 320, 5 * screenWidth / 240, 5 * screenWidth / 240);
        textFont.drawText(x - width / 2 + doublePadding, y + 2 * screenHeight / 320, text, graphics, 4);
    }

    // RACE RESULTS RENDERING
    final void drawResults(Graphics graphics, int[][] standings) {
        // Results page for both race modes. The first pass builds the table and checks for new
        // unlocks, and later passes draw the table, the name entry keyboard on step 20132, the
        // header and any dialog. Any exception ends the frame without drawing the rest.
        try {
            int x = 5 * screenWidth / 240;
            int offset = 0;
            if (GameCanvas.stepCounter == 10410) {
                // Career results (step 10410) keep room above the table for five menu lines, one
                // title line and a 28/320 margin. The panel below that is painted once, and the
                // table is marked for repainting.
                offset = (menuFont.getCharHeight() + 3) * 5 + titleFont.getCharHeight() + 28 * screenHeight / 320;
                if (needsRedraw) {
                    int height = screenHeight - (titleHeight + 10 * screenHeight / 320 + offset + footerHeight);
                    boxY = titleHeight + offset + 10 * screenHeight / 320;
                    backGraphics.drawImage(createPanel(screenWidth, height, 0, false), x, boxY, 20);
                    tableDirty = true;
                    needsRedraw = false;
                }
            }
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
            }
            if (needsRedraw && standings != null) {
                buildResults(standings);
                // Step 20132 lays the results out with the name entry instead of checking unlocks.
                // The input starts empty with no group chosen.
                if (GameCanvas.stepCounter == 20132) {
                    needsRedraw = false;
                    descriptions = new String[]{""};
                    setKeyboardGroup(-1, descriptions[0], false);
                    buildResults(standings);
                    setTitleAndHint(texts[textConfirm], texts[textBack]);
                } else {
                    int unlocked = -1;
                    // A true result for the index one past the last track marks a fresh unlock.
                    // The mask keeps only the bits of real tracks, e.g. 3 tracks give 1 + 2 + 4 =
                    // 7, so the message is shown once and the cleared mask is saved.
                    if (Track.isUnlocked(Track.count() + 1)) {
                        int mask = 0;
                        for (int i = 0; i < Track.count(); i++) {
                            mask += 1 << i;
                        }
                        Track.unlockedTracks &= mask;
                        unlocked = 0;
                        saveCommonData();
                    }
                    // The same check for cars, made after the track check so that both at once
                    // give case 2. With 4 cars the mask is 15.
                    if (Car.isAvailable(Car.getCarCount() + 1, GameCanvas.options.quickRace)) {
                        int mask = 0;
                        for (int i = 0; i < Car.getCarCount(); i++) {
                            mask += 1 << i;
                        }
                        Car.unlockedMask &= mask;
                        if (unlocked != -1) {
                            unlocked = 2;
                        } else {
                            unlocked = 1;
                        }
                        saveCommonData();
                    }
                    // 0 announces a track, 1 a car and 2 both. A missing name skips the message,
                    // and -1 means nothing was unlocked.
                    switch (unlocked) {
                        case 0:
                            if (unlockedTrackName != null) {
                                openListDialog(unlockedTrackName + texts[textUnlockedOne], new String[]{texts[textOk]}, textFont);
                            }
                            break;
                        case 1:
                            if (unlockedCarName != null) {
                                openListDialog(unlockedCarName + texts[textUnlockedOne], new String[]{texts[textOk]}, textFont);
                            }
                            break;
                        case 2:
                            if (unlockedTrackName != null && unlockedCarName != null) {
                                openListDialog(unlockedTrackName + texts[textAnd] + unlockedCarName + texts[textUnlockedBoth],
                                        new String[]{texts[textOk]}, textFont);
                            }
                            break;
                        default:
                            break;
                    }
                }
                drawFooter(backGraphics);
                return;
            }
            drawTable(graphics, x + 5 * screenWidth / 240, titleHeight + offset + 15 * screenHeight / 320);
            if (GameCanvas.stepCounter == 20132) {
                int fieldWidth = textFont.measure("W", false) * 12 + 2;
                drawButton(graphics, screenWidth / 2, titleHeight + 15 * screenHeight / 320 + textFont.getCharHeight(),
                        fieldWidth, true, inputText);
                drawKeyboard(graphics, 10, 10);
            }
            drawHeader(graphics);
            drawDialog(graphics);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Paints the results page into backBuffer and loads the table. In career mode the track comes
     * through Event, and the third column shows points when the championship uses pointsScoring.
     * In quick race it shows the finish time, and Restart is offered in the footer.
     */
    private void buildResults(int[][] standings) {
        int x = 5 * screenWidth / 240;
        needsRedraw = false;
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        boxWidth = 120;
        boxX = screenWidth - boxWidth;
        boxY = titleHeight + 5 * screenHeight / 320;
        int height = screenHeight - (boxY + 5 * screenHeight / 320 + footerHeight);
        if (GameCanvas.stepCounter == 20132) {
            textFont.setColor(16777215);
            textFont.drawText(screenWidth / 2, boxY + 5 * screenHeight / 320, texts[textEnterName], backGraphics, 1);
        }
        textFont.setColor(7960953);
        String[] headers = {texts[textPosition], texts[textName], texts[textTime]};
        boolean showPoints = false;
        Track track;
        if (!GameCanvas.options.quickRace) {
            Championship championship = new Championship(GameCanvas.options.selectedLevel);
            track = new Track(new Event(GameCanvas.options.selectedLevel).track, FlagsState.languageIndex);
            setTitleAndHint(texts[textContinue], "");
            if (championship.scoring == Championship.pointsScoring()) {
                headers = new String[]{texts[textPosition], texts[textName], texts[textPoints]};
                showPoints = true;
            }
        } else {
            track = new Track(GameCanvas.options.selectedLevel, FlagsState.languageIndex);
            setTitleAndHint(texts[textContinue], texts[textRestart]);
        }
        boxY = titleHeight + 15 * screenHeight / 320;
        boxWidth = 0;
        boxHeight = 0;
        setLabel(texts[textResults], track.name);
        boxY = titleHeight + 10 * screenHeight / 320;
        backGraphics.drawImage(createPanel(screenWidth, height, 0, false), x, boxY, 20);
        // Each standings row is {id, value}. The value is the points or the time in milliseconds,
        // depending on showPoints.
        Racer[] racers = Racer.loadRacers();
        textFont.setColor(16777215);
        String[][] cells = new String[standings.length][headers.length];
        int playerRow = -1;
        for (int i = 0; i < standings.length; i++) {
            cells[i][0] = String.valueOf(i + 1);
            // A standings entry with id 0 is the player. Other ids index Racer.loadRacers() counted
            // from 1.
            if (standings[i][0] == 0) {
                cells[i][1] = player.name;
                playerRow = i;
            } else {
                cells[i][1] = racers[standings[i][0] - 1].name;
            }
            if (showPoints) {
                cells[i][2] = formatPoints(standings[i][1]);
            } else {
                cells[i][2] = formatTime(standings[i][1]);
            }
        }
        // Each column spec holds the anchor in its high byte and the width percent in its low
        // byte: 276, 291 and 301 give centered columns of 20, 35 and 45 percent.
        setupTable(screenWidth - 15 * screenWidth / 240, height - 10 * screenHeight / 320, cells, headers, null,
                new short[]{276, 291, 301}, (byte) 1, textFont, playerRow);
        // Scrolls so that the player's row sits on the last visible line. For example, with the
        // player in row 7 and 5 visible rows, tableScroll becomes 3 and rows 3 to 7 show.
        if (playerRow >= tableVisibleRows) {
            tableScroll = playerRow + 1 - tableVisibleRows;
        }
    }

    // DRIVER AND TEAM MARKET RENDERING
    final void drawMarketList(Graphics graphics) {
        // Market tables. Step 10407 lists drivers and 10408 teams, 10440 shows either by subIndex
        // after a race, and 10441 opens the shop notice once, using subIndex -1 as "not shown
        // yet". The first pass builds the table into backBuffer, and later passes only draw it and
        // the header.
        if (needsRedraw) {
            needsRedraw = false;
            slidePanelHeights = null;
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            if (GameCanvas.stepCounter == 10407) {
                setLabel(texts[textDrivers], texts[textHeaderHint]);
                setTitleAndHint("", texts[textBack]);
            } else if (GameCanvas.stepCounter == 10408) {
                setLabel(texts[textTeams], texts[textHeaderHint]);
                setTitleAndHint("", texts[textBack]);
            } else if (GameCanvas.stepCounter == 10440) {
                if (subIndex == -1) {
                    subIndex = 0;
                }
                setTitleAndHint(texts[textContinue], "");
                if (subIndex == 0) {
                    setLabel(texts[textDrivers], texts[textHeaderHint]);
                    listEntries = saveData.getRacers();
                } else {
                    setLabel(texts[textTeams], texts[textHeaderHint]);
                    listEntries = saveData.getTeams();
                }
                // On step 10440 an open dialog left from the notice is closed, and stepLimit 10441
                // is cleared so this happens only once.
                if (dialogOpen && GameCanvas.stepLimit == 10441) {
                    dialogOpen = false;
                    closeDialog();
                    GameCanvas.stepLimit = 0;
                }
            } else if (GameCanvas.stepCounter == 10441 && subIndex == -1) {
                openListDialog(texts[textShopInfo], new String[]{texts[textOk]}, textFont);
                subIndex = 0;
            }
            // boxX and boxY are assigned as well as listX and listY, because the panel and the
            // table are placed through the shared box fields.
            boxX = listX = 10 * screenWidth / 240;
            boxY = listY = titleHeight + 10 * screenHeight / 320;
            listWidth = screenWidth - 5 - listX;
            listHeight = screenHeight - (boxY + 30 * screenHeight / 320);
            backGraphics.drawImage(createPanel(screenWidth, listHeight + 10 * screenHeight / 320, 0, false),
                    boxX - 5 * screenWidth / 240, boxY - 5 * screenHeight / 320, 20);
            int highlightRow = -1;
            Racer racer = null;
            Team team = null;
            String[][] cells = new String[listEntries.length][3];
            int playerRow = 0;
            for (int i = 0; i < listEntries.length; i++) {
                if (GameCanvas.stepCounter == 10407) {
                    racer = (Racer) listEntries[i];
                    cells[i][1] = racer.name;
                    cells[i][2] = "$" + racer.money;
                    // A row counts as the player's when its name is the same String object as
                    // player.name, so only the entry that shares the player's name object is
                    // matched.
                    if (racer.name == player.name) {
                        playerRow = i;
                    }
                } else if (GameCanvas.stepCounter == 10408) {
                    team = (Team) listEntries[i];
                    cells[i][1] = team.name;
                    cells[i][2] = "$" + team.money;
                } else if (GameCanvas.stepCounter == 10440 || GameCanvas.stepCounter == 10441) {
                    if (subIndex == 0) {
                        racer = (Racer) listEntries[i];
                        cells[i][1] = racer.name;
                        cells[i][2] = "$" + racer.money;
                        if (racer.name == player.name) {
                            playerRow = i;
                        }
                    } else {
                        team = (Team) listEntries[i];
                        cells[i][1] = team.name;
                        cells[i][2] = "$" + team.money;
                    }
                }
                cells[i][0] = String.valueOf(i + 1) + ".";
                if (racer != null && racer.name == player.name) {
                    highlightRow = i;
                }
                // A team row is highlighted only when the player has a team and that team's name
                // is the same String object as the row's.
                if (team != null && player.hasTeam && team.name == player.team.name) {
                    highlightRow = i;
                }
            }
            String[] headers = {texts[textNumber], texts[textName], texts[textPrice]};
            // 266 and 311 give centered columns of 10 and 55 percent. 4131 has high byte 16, so
            // the price column is right-aligned at 35 percent.
            short[] columns = {266, 311, 4131};
            setupTable(listWidth, listHeight, cells, headers, texts[textTableFooter], columns, (byte) 1, textFont, highlightRow);
            if (playerRow >= tableVisibleRows) {
                tableScroll = playerRow + 1 - tableVisibleRows;
            }
            listY = boxY;
            drawFooter(backGraphics);
            return;
        }
        // Restores the list origin before drawing, since dialog and table drawing change boxX and
        // boxY between frames.
        boxY = listY;
        boxX = listX = 10 * screenWidth / 240;
        drawTable(graphics, boxX, boxY);
        drawHeader(graphics);
    }

    /**
     * Formats points with a comma between thousands and keeps at least three digits. For example,
     * 12345 gives "12,345", 1005 gives "1,005" and 7 gives "007".
     */
    final String formatPoints(int value) {
        String padded;
        String lastDigits = (padded = "000" + value % 1000).substring(padded.length() - 3, padded.length());
        String thousands = String.valueOf(value / 1000);
        String result = lastDigits;
        if (value / 1000 > 0) {
            result = thousands + "," + lastDigits;
        }
        return result;
    }

    /**
     * Formats a time given in milliseconds as mm:ss.hh. For example, 83456 gives minutes 1,
     * seconds 23 and hundredths 8345 % 100 = 45, so the result is "01:23.45".
     */
    final String formatTime(int millis) {
        String minutes = twoDigits(millis / 1000 / 60);
        String seconds = twoDigits(millis / 1000 % 60);
        String hundredths = twoDigits(millis / 10 % 100);
        return minutes + ":" + seconds + "." + hundredths;
    }

    /**
     * Pads single digits with a leading zero and drops a minus sign. Values of 100 or more keep
     * all their digits.
     */
    final String twoDigits(int value) {
        if (value < 0) {
            value = -value;
        }
        if (value < 10) {
            return "0" + value;
        }
        return "" + value;
    }

    // KEYBOARD TEXT NAVIGATION
    public final void updateTextInput() {
        // Multi-tap text input, run each frame before the menu logic. It commits a pending
        // character after 1000 ms without a press, then maps ten key masks to keyChars groups 0 to
        // 9. Other masks add a space, delete or end input.
        if (!textInputActive) {
            return;
        }
        long now = System.currentTimeMillis();
        if (charPending & now - lastKeyTime > 1000L) {
            // inputText includes the cursor, so a commit is only allowed while the text holds at
            // most 5 characters. For example, "ABCDE_" becomes "ABCDEF_", but a seventh character
            // is refused, which caps names at 6 letters.
            if (inputText.length() <= 6) {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                inputBuffer.append(keyChars[keyGroup][keyCharIndex]);
                inputBuffer.append('_');
                inputText = inputBuffer.toString();
                charPending = false;
                lastKeyTime = now;
            }
        }
        if (SceneCanvas.consumeKey(4, 1)) {
            setKeyboardGroup(0, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(8, 1)) {
            setKeyboardGroup(1, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(16, 1)) {
            setKeyboardGroup(2, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(32, 1)) {
            setKeyboardGroup(3, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(64, 1)) {
            setKeyboardGroup(4, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(128, 1)) {
            setKeyboardGroup(5, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(256, 1)) {
            setKeyboardGroup(6, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(512, 1)) {
            setKeyboardGroup(7, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(1, 1)) {
            setKeyboardGroup(8, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(2, 1)) {
            setKeyboardGroup(9, null, true);
            return;
        }
        if (SceneCanvas.consumeKey(2048, 1)) {
            // A space is allowed while the buffer, cursor included, holds fewer than 16
            // characters. It replaces the cursor, then the cursor is put back at the end.
            if (inputBuffer.length() < 16) {
                inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                inputBuffer.append(' ');
                inputBuffer.append('_');
                inputText = inputBuffer.toString();
                return;
            }
        } else {
            if (SceneCanvas.consumeKey(525312, 1)) {
                // Deletes the last character together with the cursor and puts the cursor back.
                // With only the cursor left, nothing is removed.
                if (inputBuffer.length() > 1) {
                    inputBuffer.delete(inputBuffer.length() - 2, inputBuffer.length());
                    inputBuffer.append('_');
                }
                inputText = inputBuffer.toString();
                return;
            }
            if (SceneCanvas.consumeKey(40960, 50)) {
                textInputActive = false;
                charPending = false;
            }
        }
    }

    // GFX KEYPAD
    final void drawKeyboard(Graphics graphics, int x, int y) {
        // Draws the keyboard bar just above the footer, in the color last set on the graphics. It
        // then draws the current group's characters left to right from x = 4, with the pending one
        // in red.
        try {
            if (!textInputActive) {
                return;
            }
            boxHeight = footerHeight;
            boxY = screenHeight - boxHeight - textFont.getCharHeight();
            graphics.fillRect(0, boxY, screenWidth, textFont.getCharHeight());
            if (lastKeyGroup == -1) {
                return;
            }
            int keyX = 4;
            for (int i = 0; i < keyLabels.length; i++) {
                if (i == keyCharIndex) {
                    textFont.setColor(16711680);
                } else {
                    textFont.setColor(0);
                }
                textFont.drawText(keyX, boxY, keyLabels[i], graphics, 4);
                keyX += textFont.measure(keyLabels[i], false);
            }
            return;
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Applies a key press for a group, or resets the input when group is -1. A non-null text
     * replaces the buffer contents, followed by the cursor. For a real group it rebuilds the
     * labels, then either steps through the group or starts it fresh.
     */
    final void setKeyboardGroup(int group, String text, boolean next) {
        if (text != null) {
            inputBuffer = new StringBuffer(text + "_");
        }
        inputText = inputBuffer.toString();
        if (group != -1) {
            keyLabels = new String[keyChars[group].length];
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < keyChars[group].length; i++) {
                buffer.delete(0, buffer.length());
                buffer.append(keyChars[group][i]);
                buffer.append(' ');
                keyLabels[i] = buffer.toString();
            }
            // Repeating the same group while its character is pending steps through its characters
            // and wraps. Otherwise the group starts at its first character, and a character still
            // pending from another group is committed first, under the limit updateTextInput uses.
            if (group == lastKeyGroup && next && charPending) {
                // Pressing group 0 three times quickly gives A, then B, then C. The seventh press
                // shows '2', and the eighth wraps back to 'A', since that group has 7 characters.
                keyCharIndex = (byte) (++keyCharIndex % keyChars[keyGroup].length);
            } else {
                if (charPending && inputText.length() <= 6) {
                    inputBuffer.insert(inputBuffer.length() - 1, keyChars[keyGroup][keyCharIndex]);
                    inputText = inputBuffer.toString();
                }
                keyCharIndex = 0;
            }
            // The character stays pending until another group is pressed or updateTextInput's 1000
            // ms timeout commits it.
            charPending = true;
        }
        keyGroup = (byte) group;
        lastKeyGroup = (byte) group;
        lastKeyTime = System.currentTimeMillis();
        textInputActive = true;
    }

    /**
     * Moves the selection with the two key masks also used to scroll pages and dialogs, as on the
     * options list.
     */
    final void handleHorizontalNav() {
        if (SceneCanvas.consumeKey(33024, 1)) {
            selectNext();
            return;
        }
        if (SceneCanvas.consumeKey(8196, 1)) {
            selectPrevious();
        }
    }

    /**
     * Moves the selection with the key masks used for the LED carousels on the main menu and the
     * track and car screens.
     */
    final void handleCarouselNav() {
        if (SceneCanvas.consumeKey(16448, 1)) {
            selectNext();
            return;
        }
        if (SceneCanvas.consumeKey(4112, 1)) {
            selectPrevious();
        }
    }

    /**
     * Moves to the next entry, or back to the first after the last. It starts the label slide from
     * the right (150 pixels on a 240-wide screen), sets subIndex to 0, delays the description
     * scroll, primes the new entry's LED, and on the main menu starts the new entry's marquee
     * 30/240 in from the left.
     */
    final void selectNext() {
        if (selectedIndex < menuItems.length - 1) {
            selectedIndex++;
            labelSlide = screenWidth / 2 + 30 * screenWidth / 240;
            subIndex = 0;
            scrollTimer = -menuFont.getCharHeight() * 2;
            restartLed();
            if (GameCanvas.screenState == GameCanvas.STATE_MAINMENU && marqueeScroll != null && selectedIndex < marqueeScroll.length) {
                marqueeScroll[selectedIndex] = 30 * screenWidth / 240;
                return;
            }
        } else {
            selectedIndex = 0;
            labelSlide = screenWidth / 2 + 30 * screenWidth / 240;
            subIndex = 0;
            scrollTimer = -menuFont.getCharHeight() * 2;
            restartLed();
            if (GameCanvas.screenState == GameCanvas.STATE_MAINMENU && marqueeScroll != null && selectedIndex < marqueeScroll.length) {
                marqueeScroll[selectedIndex] = 30 * screenWidth / 240;
            }
        }
    }

    /**
     * Mirror of selectNext: moves back, or to the last entry from the first, and slides the label
     * in from the left with a negative offset.
     */
    final void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
            labelSlide = -(screenWidth / 2 + 30 * screenWidth / 240);
            subIndex = 0;
            scrollTimer = -menuFont.getCharHeight() * 2;
            restartLed();
            if (GameCanvas.screenState == GameCanvas.STATE_MAINMENU && marqueeScroll != null && selectedIndex < marqueeScroll.length) {
                marqueeScroll[selectedIndex] = 30 * screenWidth / 240;
                return;
            }
        } else {
            selectedIndex = menuItems.length - 1;
            labelSlide = -(screenWidth / 2 + 30 * screenWidth / 240);
            subIndex = 0;
            scrollTimer = -menuFont.getCharHeight() * 2;
            restartLed();
            if (GameCanvas.screenState == GameCanvas.STATE_MAINMENU && marqueeScroll != null && selectedIndex < marqueeScroll.length) {
                marqueeScroll[selectedIndex] = 30 * screenWidth / 240;
            }
        }
    }

    /**
     * Runs on the cup step and on the track-list step. If stepLimit records a back request (20110
     * or 101150), the screen is left, either to state 1 with stateTimer 100 for a career player
     * with no money, or to the main menu. If stepLimit is 0, the cup step leads straight to the
     * track list of the current mode.
     */
    final void handleTrackStart() {
        if (GameCanvas.stepLimit == 20110 || GameCanvas.stepLimit == 101150) {
            ledFade = null;
            needsRedraw = true;
            if (!GameCanvas.options.quickRace && player.money == 0) {
                if (player.money == 0) {
                    GameCanvas.setState(1);
                    GameCanvas.setStateTimer(100);
                }
            } else {
                GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                playMenuMusic();
            }
        }
        if (GameCanvas.stepLimit == 0) {
            if (GameCanvas.options.quickRace) {
                GameCanvas.stepCounter = 20110;
            } else {
                GameCanvas.stepCounter = 101150;
            }
            images[trackImage] = null;
            ledFade = null;
        }
    }

    /**
     * Menu logic for the quick race group (stateTimer 201). It always runs text input first, then
     * handles the track list and car choice. Any step it does not know resets to the start of the
     * group.
     */
    public final void updateMenus() {
        updateTextInput();
        switch (GameCanvas.stateTimer) {
            case 201:
                switch (GameCanvas.stepCounter) {
                    case 20101:
                        handleTrackStart();
                        return;
                    case 20110:
                        handleTrackStart();
                        return;
                    case 20111:
                        // The only dialog on the track list is the locked-track notice, and its
                        // answer is dropped.
                        if (updateDialog() > -1) {
                            dialogResult = -2;
                            return;
                        }
                        if (!dialogOpen) {
                            // After the slide-out, -1 goes back by recording 20110 in stepLimit
                            // for handleTrackStart, and 0 moves on to car selection with the
                            // chosen track's id as selectedLevel.
                            if (transitionState == 7 && transitionStage == 3) {
                                switch (pendingChoice) {
                                    case -1:
                                        GameCanvas.stepLimit = 20110;
                                        GameCanvas.stepCounter = 20100;
                                        ledFade = null;
                                        transitionState = -1;
                                        return;
                                    case 0:
                                        GameCanvas.stepCounter = 20120;
                                        ledFade = null;
                                        GameCanvas.options.selectedLevel = trackIds[selectedIndex];
                                        transitionState = -1;
                                        return;
                                    default:
                                        transitionState = 8;
                                        return;
                                }
                            }
                            // Keys are read only while no transition is under way (stage 0), so a
                            // press during a slide cannot change the selection.
                            if (transitionStage == 0) {
                                if (SceneCanvas.consumeKey(1114144, 1)) {
                                    // A locked track opens a notice instead of starting the slide,
                                    // and the selection stays where it is.
                                    if (Track.isUnlocked(trackIds[selectedIndex])) {
                                        pendingChoice = 0;
                                        transitionState = -2;
                                        return;
                                    }
                                    openListDialog(texts[textTrackLocked], new String[]{texts[textOk]}, textFont);
                                    return;
                                }
                                if (SceneCanvas.consumeKey(2621440, 1)) {
                                    pendingChoice = -1;
                                    transitionState = -2;
                                    return;
                                }
                                if (SceneCanvas.consumeKey(16448, 1)) {
                                    // Moving through the list rebuilds the preview world for the
                                    // new track with loadTrackAssets, so each step loads that
                                    // track's level and config files.
                                    if (selectedIndex < menuItems.length - 1) {
                                        selectedIndex++;
                                        loadTrackAssets();
                                        restartLed();
                                    } else {
                                        selectedIndex = 0;
                                        loadTrackAssets();
                                        restartLed();
                                    }
                                    scrollTimer = -menuFont.getCharHeight() * 2;
                                    return;
                                }
                                if (SceneCanvas.consumeKey(4112, 1)) {
                                    if (selectedIndex > 0) {
                                        selectedIndex--;
                                        loadTrackAssets();
                                        restartLed();
                                    } else {
                                        selectedIndex = menuItems.length - 1;
                                        loadTrackAssets();
                                        restartLed();
                                    }
                                    scrollTimer = -menuFont.getCharHeight() * 2;
                                    return;
                                }
                            }
                        }
                        return;
                    case 20120:
                        return;
                    case 20121:
                        handleCarSelect();
                        return;
                    default:
                        GameCanvas.stepLimit = 0;
                        GameCanvas.stepCounter = 20100;
                        needsRedraw = true;
                        return;
                }
            default:
                break;
        }
    }

    // CAR SELECT NAVIGATION
    final void handleCarSelect() {
        // Car choice, shared by the career team car pick (step 10431) and the quick race (step
        // 20121). The only dialog here is the locked-car notice, whose single option returns at
        // once.
        if (updateDialog() > -1) {
            dialogResult = -2;
            if (dialogSelection == 0) {
                return;
            }
        } else {
            if (dialogOpen) {
                return;
            }
            int previous = selectedIndex;
            if (transitionState == 7 && transitionStage == 3) {
                transitionState = -1;
                switch (pendingChoice) {
                    case -1:
                        switch (GameCanvas.stepCounter) {
                            case 10431:
                                GameCanvas.stepCounter = 10403;
                                needsRedraw = true;
                                subIndex = 0;
                                break;
                            case 20121:
                                GameCanvas.stepCounter = 20110;
                                break;
                            default:
                                break;
                        }
                        ledFade = null;
                        return;
                    case 0:
                        switch (GameCanvas.stepCounter) {
                            case 10431:
                                GameCanvas.stepCounter = 10403;
                                needsRedraw = true;
                                subIndex = 0;
                                // The career path stores the packed carChoice as the team's rank,
                                // then serializes the whole career save and writes it to the
                                // record store.
                                player.team.rank = carChoice;
                                GameCanvas.getInstance().saveData = saveData.toBytes();
                                ResourceStore.saveRecord("RDO_CAREER_SAVE", GameCanvas.getInstance().saveData);
                                break;
                            case 20121:
                                // The quick race path switches to the start-game state with
                                // loading progress at 0, which begins the race.
                                GameCanvas.setState(GameCanvas.STATE_START_GAME);
                                GameCanvas.loadProgress = 0;
                                GameCanvas.transition = 2;
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        transitionState = 8;
                        return;
                }
            }
            handleQuit();
            if (SceneCanvas.consumeKey(1114144, 1)) {
                if (Car.isAvailable(vehicles[selectedIndex].id, GameCanvas.options.quickRace)) {
                    // Only a car that Car.isAvailable accepts for the current mode can be chosen.
                    // The choice is packed first and then the slide-out starts.
                    carChoice = (vehicles[selectedIndex].id << 8) + (subIndex + 1);
                    pendingChoice = 0;
                    transitionState = -2;
                } else {
                    openListDialog(texts[textCarLocked], new String[]{texts[textOk]}, textFont);
                }
            } else if (SceneCanvas.consumeKey(16448, 1)) {
                // Wraps over Car.getCarCount(), which must match the number of vehicles loaded
                // from car.txt for the index to stay valid.
                if (selectedIndex < Car.getCarCount() - 1) {
                    selectedIndex++;
                    restartLed();
                } else {
                    selectedIndex = 0;
                    restartLed();
                }
                subIndex = 0;
            } else if (SceneCanvas.consumeKey(4112, 1)) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    restartLed();
                } else {
                    selectedIndex = Car.getCarCount() - 1;
                    restartLed();
                }
                subIndex = 0;
            }
            // Rebuilds the slide band layout only when the selection changed this frame.
            if (previous != selectedIndex) {
                resetSlidePanels(selectedIndex);
            }
        }
    }

    /**
     * Primes the newly selected LED's fade counter. Counters only run down while an LED is not
     * selected, so this LED fades out over 50 frames after the player moves away from it.
     */
    private void restartLed() {
        if (ledFade != null) {
            ledFade[selectedIndex] = 50;
        }
    }

    // QUICK RACE SCREENS RENDERING
    public final void renderQuickRaceScreens(Graphics graphics) {
        // Loads images lockImage through highlightImage in one go the first time this group draws.
        // Failed loads leave their slots null.
        if (images[lockImage] == null) {
            for (int i = lockImage; i <= highlightImage; i++) {
                try {
                    images[i] = Image.createImage("/" + i + ".png");
                } catch (Exception e) {
                }
            }
        }
        switch (GameCanvas.stateTimer) {
            case 201:
                switch (GameCanvas.stepCounter) {
                    // Set-up step for the cup screen: it moves to 20101, resets the footer and the
                    // cup, and lays out four slide bands (header, a 155/320 info band, the rest,
                    // footer) for the coming transition.
                    case 20100:
                        GameCanvas.stepCounter++;
                        setTitleAndHint(texts[textSelect], texts[textBack]);
                        boxHeight = 0;
                        boxWidth = 0;
                        needsRedraw = true;
                        slidePanelHeights = new int[]{titleHeight, 155 * screenHeight / 320,
                                screenHeight - 155 * screenHeight / 320 - titleHeight - footerHeight, footerHeight};
                        cupIndex = 0;
                        return;
                    case 20101:
                        drawTrackSelect(graphics);
                        return;
                    case 20110: {
                        setTitleAndHint(texts[textSelect], texts[textBack]);
                        Track[] tracks;
                        // Cups are numbered from 1 in track.txt, so cupIndex 0 loads cup 1. The
                        // parsed tracks are copied into the static parallel arrays that the list
                        // and the detail view read.
                        trackNames = new String[(tracks = Track.parseTracks(ResourceStore.loadBytes("/track.txt", true),
                                (byte) (cupIndex + 1), FlagsState.languageIndex)).length];
                        trackDescriptions = new String[tracks.length];
                        trackIds = new int[tracks.length];
                        trackGroups = new int[tracks.length];
                        for (int i = 0; i < trackNames.length; i++) {
                            trackNames[i] = tracks[i].name;
                            trackDescriptions[i] = tracks[i].description;
                            trackIds[i] = tracks[i].id;
                            trackGroups[i] = tracks[i].group;
                        }
                        menuItems = trackNames;
                        needsRedraw = true;
                        // The unlock masks are reloaded from the store so the lock icons match
                        // saved progress. loadTrackAssets then builds the preview for
                        // selectedIndex.
                        loadCommonData();
                        slidePanelHeights = new int[]{titleHeight, 130 * screenHeight / 320,
                                screenHeight - 130 * screenHeight / 320 - titleHeight - footerHeight, footerHeight};
                        loadTrackAssets();
                        GameCanvas.stepCounter++;
                        return;
                    }
                    case 20111:
                        drawTrackDetail(graphics);
                        drawDialog(graphics);
                        return;
                    // Set-up step for car choice: it moves to 20121, loads the cars not in buy
                    // mode, and uses three slide bands.
                    case 20120:
                        GameCanvas.stepCounter++;
                        setTitleAndHint(texts[textSelect], texts[textBack]);
                        loadCars(false);
                        resetSlidePanels(-1);
                        slidePanelHeights = new int[]{titleHeight, screenHeight - titleHeight - footerHeight, footerHeight};
                        return;
                    case 20121:
                        drawCarSelect(graphics);
                        drawDialog(graphics);
                        return;
                    case 20130:
                    case 20131:
                    case 20132:
                        drawResults(graphics, GameCanvas.getInstance().world.standings);
                        return;
                    default:
                        GameCanvas.stepCounter = 20100;
                        return;
                }
            default:
                // Any other stateTimer is forced into the quick race group, so this method always
                // has a valid step to draw next frame.
                GameCanvas.stateTimer = 201;
                return;
        }
    }

    /**
     * Builds the header strip: vertical stripes two pixels wide that blend from the first color
     * toward the second, one percent every two pixels (50 percent at x = 101), with four black
     * quarter arcs drawn as a rounded lower-left corner.
     */
    final Image createBackground(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 10 * screenWidth / 240, height);
        for (int x = 1; x < width; x += 2) {
            g.setColor(blendColor(6646381, 14672355, x / 2));
            for (int i = 0; i < 2; i++) {
                g.drawLine(x + i, 0, x + i, height);
            }
        }
        g.setColor(0);
        for (int i = 1; i < 5; i++) {
            g.drawArc(0, height - 20 * screenHeight / 320 + i, 20 * screenWidth / 240, 20 * screenWidth / 240, 180, 90);
        }
        return image;
    }

    /**
     * Builds a panel image of striped background with its left corners cut. When framed is set it
     * adds a dark rounded inner box whose top is pushed down by inset, which leaves room for a
     * caption line above it.
     */
    final Image createPanel(int width, int height, int inset, boolean framed) {
        int[] colors = {6646381, 15198699, 3355443};
        int margin = 5 * screenWidth / 240;
        int corner = 3 * screenWidth / 240;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        drawStripes(g, width, height, colors[0], colors[1], corner, true);
        if (framed) {
            fillRoundShape(g, colors[2], colors[2], margin, margin + inset, width - margin * 3, height - margin * 2 - inset, corner);
        }
        return image;
    }

    /**
     * Fills black, draws the blended stripes, then cuts the bottom-left corner and optionally the
     * top-left one with black pixel staircases. For example, with corner 3, column 0 gets 3 black
     * pixels, column 1 gets 2 and column 2 gets 1.
     */
    final void drawStripes(Graphics graphics, int width, int height, int fromColor, int toColor, int corner, boolean topCorner) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        for (int x = 1; x < width; x += 2) {
            graphics.setColor(blendColor(fromColor, toColor, x / 2));
            for (int i = 0; i < 2; i++) {
                graphics.drawLine(x + i, 0, x + i, height);
            }
        }
        graphics.setColor(0);
        for (int i = 0; i < corner; i++) {
            for (int j = corner; j > i; j--) {
                graphics.drawLine(i, height - 1 - corner + j, i, height - 1 - corner + j);
            }
        }
        if (topCorner) {
            for (int i = 0; i < corner; i++) {
                for (int j = corner; j > i; j--) {
                    graphics.drawLine(i, corner - j, i, corner - j);
                }
            }
        }
    }

    /**
     * Builds the footer strip by blending each row 5 percent further toward black. With the 20/320
     * height used by drawFooter on a 320-pixel screen, the 20th row reaches black.
     */
    final Image createScanlines(int width, int height) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        for (int y = 0; y < height; y++) {
            g.setColor(blendColor(4211010, 0, y * 5));
            g.drawLine(0, y, width, y);
        }
        return image;
    }

    /**
     * Draws a rounded frame, then splits frameImage in half: the clip shows the left half at the
     * frame's left edge, and the image drawn again further left so that only its right half falls
     * into the second clip at the frame's right edge.
     */
    final void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        fillRoundShape(graphics, 3223857, 6646381, x, y, width, height, 5);
        loadImage(frameImage);
        int half = images[frameImage].getWidth() / 2;
        int imageHeight = images[frameImage].getHeight();
        graphics.setClip(x + 5 * screenWidth / 240, y + 2 * screenHeight / 320 + 5, half, imageHeight);
        graphics.drawImage(images[frameImage], x + 5 * screenWidth / 240, y + 2 * screenHeight / 320 + 5, 20);
        graphics.setClip(x + width - 5 * screenWidth / 240 - half, y + 2 * screenHeight / 320 + 5, half, imageHeight);
        graphics.drawImage(images[frameImage], x + width - 5 * screenWidth / 240 - half * 2, y + 2 * screenHeight / 320 + 5, 20);
    }

    /**
     * Draws one LED segment: a top and a bottom half in the outer colors, then inner halves in
     * colors 2 and 3 inset by one pixel. edge -1 adds a one-pixel outer column on the left and 1
     * adds one on the right, so only the ends of a row of segments get those columns.
     */
    final void drawTriBand(Graphics graphics, int[] colors, int x, int y, int width, int height, int edge) {
        fillShape(graphics, colors[0], x, y, width, height / 2, 0, 0);
        fillShape(graphics, colors[1], x, y + height / 2, width, height / 2, 0, 0);
        switch (edge) {
            case -1:
                fillShape(graphics, colors[0], x - 1, y + 1, 1, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[1], x - 1, y + height / 2, 1, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[2], x, y + 1, width - 1, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[3], x, y + height / 2, width - 1, height / 2 - 1, 0, 0);
                break;
            case 0:
                fillShape(graphics, colors[2], x + 1, y + 1, width - 2, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[3], x + 1, y + height / 2, width - 2, height / 2 - 1, 0, 0);
                return;
            case 1:
                fillShape(graphics, colors[0], x + width, y + 1, 1, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[1], x + width, y + height / 2, 1, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[2], x + 1, y + 1, width - 1, height / 2 - 1, 0, 0);
                fillShape(graphics, colors[3], x + 1, y + height / 2, width - 1, height / 2 - 1, 0, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Picks the edge style by position: -1 for the first segment, 1 for the last, and 0 for the
     * ones between. A single segment counts as the first.
     */
    final void drawBandSection(Graphics graphics, int[] colors, int x, int y, int width, int height, int count, int index) {
        if (index == 0) {
            drawTriBand(graphics, colors, x, y, width, height, -1);
            return;
        }
        if (index == count - 1) {
            drawTriBand(graphics, colors, x, y, width, height, 1);
            return;
        }
        drawTriBand(graphics, colors, x, y, width, height, 0);
    }

    /**
     * Shape 0 fills a rectangle and 1 a rounded rectangle with the given arc. Other values only
     * set the color.
     */
    final void fillShape(Graphics graphics, int color, int x, int y, int width, int height, int shape, int arc) {
        graphics.setColor(color);
        switch (shape) {
            case 0:
                graphics.fillRect(x, y, width, height);
                return;
            case 1:
                graphics.fillRoundRect(x, y, width, height, arc, arc);
                break;
            default:
                break;
        }
    }

    /**
     * Fills a rounded rectangle in color with a fixed corner arc of 8 pixels.
     */
    final void fillRoundShape(Graphics graphics, int color, int secondColor, int x, int y, int width, int height, int arc) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 8, 8);
    }

    // CAROUSEL LEDS
    final void drawCarousel(Graphics graphics, int x, int y, int width, int height, int gap, int count, int selected) {
        // Draws one LED per entry at x + i * (width + gap). The selected one uses the on colors,
        // and any other with a fade count left uses the blended set for its next lower step.
        // ledFade is created on first use, sized to menuItems, with LED 0 primed.
        if (ledFade == null) {
            ledFade = new int[menuItems.length];
            ledFade[0] = 50;
        }
        for (int i = 0; i < count; i++) {
            if (selected == i) {
                drawBandSection(graphics, ledOnColors, x + i * (width + gap), y, width, height, count, i);
            } else {
                if (ledFade[i] > 0) {
                    if (ledFadeColors == null) {
                        ledFadeColors = new int[50][4];
                    }
                    // The fade table holds steps 0 to 49, each blended that many percent toward
                    // the on colors. A counter primed at 50 therefore starts at step 49, about
                    // halfway toward the on colors, and ends at the off colors at step 0.
                    for (int step = 0; step < 50; step++) {
                        ledFadeColors[step] = new int[]{blendColor(ledOffColors[0], ledOnColors[0], step),
                                blendColor(ledOffColors[1], ledOnColors[1], step),
                                blendColor(ledOffColors[2], ledOnColors[2], step),
                                blendColor(ledOffColors[3], ledOnColors[3], step)};
                    }
                    ledFade[i]--;
                    drawBandSection(graphics, ledFadeColors[ledFade[i]], x + i * (width + gap), y, width, height, count, i);
                    continue;
                }
                drawBandSection(graphics, ledOffColors, x + i * (width + gap), y, width, height, count, i);
            }
        }
    }

    // Mixes two RGB colors, percent of the second one
    static final int blendColor(int from, int to, int percent) {
        // Weighted average of each 8-bit channel with integer division. For example, a channel of
        // 200 blended 30 percent toward 100 gives (200 * 70 + 100 * 30) / 100 = 170, and percent 0
        // returns the first color's channels.
        return ((from >> 16 & 0xff) * (100 - percent) + (to >> 16 & 0xff) * percent) / 100 << 16
                | ((from >> 8 & 0xff) * (100 - percent) + (to >> 8 & 0xff) * percent) / 100 << 8
                | ((from & 0xff) * (100 - percent) + (to & 0xff) * percent) / 100;
    }

    /**
     * Sets the header title and restarts its slide and scroll offsets.
     */
    final void setLabel(String text, String hint) {
        headerOffsetX = 0;
        headerOffsetY = 0;
        headerText = text;
        headerScroll = 0;
    }

    /**
     * Draws the header strip, building it lazily. Then it eases the title offsets back to 0 (10
     * and 20 pixels per frame) and draws the title. A title wider than the screen scrolls 3 pixels
     * left each frame and restarts at +width once it is past -width - 5.
     */
    final void drawHeader(Graphics graphics) {
        if (images[headerImage] == null) {
            images[headerImage] = createBackground(screenWidth, titleHeight);
        }
        graphics.drawImage(images[headerImage], 0, 0, 20);
        if (headerOffsetX < 0) {
            headerOffsetX += 10;
        } else {
            headerOffsetX = 0;
        }
        if (headerOffsetY > 0) {
            headerOffsetY -= 20;
        } else {
            headerOffsetY = 0;
        }
        if (headerText != null) {
            titleFont.setColor(0);
            short width;
            if ((width = titleFont.measure(headerText, false)) < screenWidth - 5) {
                headerScroll = 0;
            } else {
                headerScroll -= 3;
                if (headerScroll < -width - 5) {
                    headerScroll = width;
                }
            }
            titleFont.drawText(5 * screenWidth / 240 + headerOffsetX + headerScroll, 0, headerText, graphics, 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Draws the footer strip, building it lazily, and moves it back up one pixel per frame while
     * it is hiding. The title is left-aligned at 5/240 of the width and the hint right-aligned
     * 5/240 from the right edge.
     */
    final void drawFooter(Graphics graphics) {
        if (images == null) {
            return;
        }
        if (images[footerImage] == null) {
            images[footerImage] = createScanlines(screenWidth, 20 * screenHeight / 320);
        }
        if (footerHiding) {
            if (footerOffset > 0) {
                footerOffset--;
            } else {
                footerHiding = false;
            }
        }
        graphics.drawImage(images[footerImage], 0, screenHeight - images[footerImage].getHeight() + footerOffset, 20);
        if (footerTextOffset == 0) {
            // Centers the text in the strip. For example, 12-pixel text in a 20-pixel strip gives
            // an offset of -16, placing the text from 304 to 316 inside the strip's 300 to 320 on
            // a 320-pixel screen.
            footerTextOffset = -(textFont.getCharHeight() + images[footerImage].getHeight()) / 2;
        }
        textFont.setColor(16756265);
        if (footerTitle != null && footerTitle.length() > 0) {
            textFont.drawText(centerX - 115 * screenWidth / 240, screenHeight + footerTextOffset + footerOffset, footerTitle,
                    graphics, 4);
        }
        if (footerHint != null && footerHint.length() > 0) {
            textFont.drawText(screenWidth - 5 * screenWidth / 240, screenHeight + footerTextOffset + footerOffset, footerHint,
                    graphics, 8);
        }
    }

    // CUP SELECT RENDERING
    final void drawTrackSelect(Graphics graphics) {
        // Cup selection page. The first pass paints the info panel, frame, description panel and
        // caption, and picks the header by step. Later passes draw the header, the cup LEDs, the
        // preview frame for cupIndex and the scrolling cup description.
        int x = 5 * screenWidth / 240;
        int top = titleHeight + 5 * screenHeight / 320;
        int panelWidth = screenWidth;
        int infoHeight = 80 * screenHeight / 320;
        int descriptionHeight = screenHeight - (top + infoHeight + 5 * screenHeight / 320 + footerHeight);
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (needsRedraw) {
            loadImage(previewImage);
            needsRedraw = false;
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            menuItems = new String[]{texts[textCupOne], texts[textCupTwo], texts[textCupThree]};
            // The header text depends on which step reached this page: the career panel step, the
            // quick race cup step, or any other step.
            if (GameCanvas.stepCounter == 30020) {
                setLabel(texts[textCareer], texts[textHeaderHint]);
            } else if (GameCanvas.stepCounter == 20101) {
                setLabel(texts[textChooseCup], texts[textPlay]);
            } else {
                setLabel(texts[textCareerCups], texts[textHeaderExtra]);
            }
            setTitleAndHint(texts[textSelect], texts[textBack]);
            descriptions = new String[]{texts[textCupOneInfo], texts[textCupTwoInfo], texts[textCupThreeInfo]};
            backGraphics.drawImage(createPanel(panelWidth, infoHeight, 0, false), x, top, 20);
            drawFrame(backGraphics, x + 5 * screenWidth / 240, top + 5 * screenHeight / 320, panelWidth - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            int descriptionTop = top + (infoHeight + 5 * screenHeight / 320);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.drawImage(createPanel(panelWidth, descriptionHeight, textFont.getCharHeight() + 5 * screenHeight / 320, true),
                    x, descriptionTop, 20);
            textFont.setColor(16756265);
            textFont.drawText(x + 12 * screenWidth / 240, descriptionTop + 5 * screenHeight / 320, texts[textDescription],
                    backGraphics, 4);
            scrollTimer = -menuFont.getCharHeight() * 2;
            drawFooter(backGraphics);
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        // The LED row is centered on the screen, 12/240 of the width per LED, and shifted right by
        // the 10/240 margin.
        drawCarousel(graphics, x + 5 * screenWidth / 240 + screenWidth / 2 - 12 * screenWidth / 240 * menuItems.length / 2,
                top + 10 * screenHeight / 320, 9 * screenWidth / 240, 17 * screenHeight / 320, 2, menuItems.length, cupIndex);
        // The preview image holds three frames side by side. The clip shows one frame's width, and
        // the image is shifted left by one frame per cup. For example, a 180-wide image has
        // 60-pixel frames, and cupIndex 1 shows pixels 60 to 119.
        int frameWidth = images[previewImage].getWidth() / 3;
        graphics.setClip(screenWidth - 5 * screenWidth / 240 - frameWidth,
                top + images[frameImage].getHeight() + 14 * screenHeight / 320, frameWidth, images[previewImage].getHeight());
        graphics.drawImage(images[previewImage], screenWidth - 5 * screenWidth / 240 - frameWidth * (cupIndex + 1),
                top + images[frameImage].getHeight() + 14 * screenHeight / 320, 20);
        boxWidth = 0;
        boxHeight = 0;
        menuFont.setColor(16777215);
        drawScrollingLabelText(graphics, menuFont, x + 18 * screenWidth / 240,
                top + infoHeight + 10 * screenHeight / 320 + textFont.getCharHeight() + 10 * screenHeight / 320,
                panelWidth - 30 * screenWidth / 240, descriptionHeight * 2 / 3, descriptions[cupIndex], 5);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Scrolls a wrapped text upwards, restarting from the top when the end is reached
    private void drawScrollingLabelText(Graphics graphics, BitmapFont font, int x, int y, int width, int height, String text,
                                        int speed) {
        // Scrolls wrapped text upward. y - scrollTimer / speed gives a smooth pixel offset, and
        // after 5 lines' worth of pixels the font moves on one line and the timer restarts. Once
        // the last line is reached it waits one line plus a screenful, then rewinds and starts the
        // text again from below the box. It holds still while a dialog is open.
        if (!dialogOpen) {
            if (scrollTimer > speed * font.getCharHeight() * 5) {
                if (font.hasNext()) {
                    font.scrollForward(1);
                    scrollTimer = 0;
                } else if (scrollTimer < speed * font.getCharHeight() + font.getVisibleLines() * font.getCharHeight() * speed) {
                    scrollTimer++;
                } else {
                    font.reset();
                    scrollTimer = -(height * speed);
                }
            } else {
                scrollTimer++;
            }
        }
        graphics.setClip(x, y, width, height);
        font.drawWrapped(x, y - scrollTimer / speed, text, graphics, width, height + font.getCharHeight(), 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // TRACK DETAILS RENDERING
    final void drawTrackDetail(Graphics graphics) {
        // Track detail page. The first pass paints the info panel, frame, preview box and
        // description panel. Later passes draw the track name, the LEDs, the scrolling
        // description, a live frame of the preview race, and the lock image over locked tracks.
        int x = 5 * screenWidth / 240;
        int top = titleHeight + 5 * screenHeight / 320;
        int panelWidth = screenWidth;
        int infoHeight = 125 * screenHeight / 320;
        int descriptionHeight = screenHeight - (top + infoHeight + 5 * screenHeight / 320 + footerHeight);
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            backGraphics = backBuffer.getGraphics();
        }
        if (needsRedraw) {
            needsRedraw = false;
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            String hint = texts[textHeaderHint];
            setLabel(texts[textChooseTrack], hint);
            backGraphics.drawImage(createPanel(panelWidth, infoHeight, 0, false), x, top, 20);
            drawFrame(backGraphics, x + 5 * screenWidth / 240, top + 5 * screenHeight / 320, panelWidth - 15 * screenWidth / 240,
                    29 * screenHeight / 320);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            fillRoundShape(backGraphics, 16777215, 2699571, 10 * screenWidth / 240,
                    top + images[frameImage].getHeight() + 14 * screenHeight / 320 + 15, 84 * screenWidth / 240,
                    80 * screenHeight / 320, 5);
            fillRoundShape(backGraphics, 7960953, 16777215, 10 * screenWidth / 240 + 1,
                    top + images[frameImage].getHeight() + 14 * screenHeight / 320 + 1 + 15, 84 * screenWidth / 240 - 2,
                    80 * screenHeight / 320 - 2, 5);
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            int descriptionTop = top + (infoHeight + 5 * screenHeight / 320);
            backGraphics.drawImage(createPanel(panelWidth, descriptionHeight, textFont.getCharHeight() + 5 * screenHeight / 320, true),
                    x, descriptionTop, 20);
            textFont.setColor(16756265);
            textFont.drawText(x + 10 * screenWidth / 240, descriptionTop + 5 * screenHeight / 320, texts[textTrackInfo],
                    backGraphics, 4);
            scrollTimer = -menuFont.getCharHeight() * 2;
            drawFooter(backGraphics);
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        menuFont.setColor(2506037);
        // Names shorter than 12 characters go on one line. Longer ones are wrapped into a 75 by 40
        // pixel box.
        if (trackNames[selectedIndex].length() < 12) {
            menuFont.drawText(centerX - 10, top + 25 + 15, trackNames[selectedIndex], graphics, 4);
        } else {
            menuFont.drawWrapped(centerX - 10, top + 25 + 15, trackNames[selectedIndex], graphics, 75, 40, 4);
        }
        drawCarousel(graphics, screenWidth / 2 - 12 * screenWidth / 240 * menuItems.length / 2 + 7,
                top + 10 * screenHeight / 320, 9 * screenWidth / 240, 17 * screenHeight / 320, 2, menuItems.length, selectedIndex);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        menuFont.setColor(16777215);
        drawScrollingLabelText(graphics, menuFont, x + 18 * screenWidth / 240,
                top + infoHeight + 5 * screenHeight / 320 + textFont.getCharHeight() + 15 * screenHeight / 320,
                panelWidth - 30 * screenWidth / 240, descriptionHeight * 2 / 3, trackDescriptions[selectedIndex], 5);
        // Draws the preview world built by loadTrackAssets into the rectangle given when it was
        // created, which matches the rounded box painted on the first pass.
        GameCanvas.getInstance().level.renderFrame(graphics, 0);
        if (!Track.isUnlocked(trackIds[selectedIndex])) {
            graphics.drawImage(images[lockImage], 20 * screenWidth / 240, 100 * screenHeight / 320 + 15, 20);
        }
    }

    // TRACK ASSETS
    private void loadTrackAssets() {
        Track track;
        if (!GameCanvas.options.quickRace) {
            // In career mode the list holds event ids, which map to a track through
            // Event.
            Event event = new Event(trackIds[selectedIndex]);
            track = new Track(event.track, FlagsState.languageIndex);
        } else {
            track = new Track(trackIds[selectedIndex], FlagsState.languageIndex);
        }
        // The track's resource name picks both the level file and its config file, so the two must
        // exist side by side under that name.
        DataTable trackData = new DataTable(ResourceStore.readResource("/" + track.resource + ".level"));
        DataTable config = new DataTable(ResourceStore.readResource("/" + track.resource + ".cfg"));
        // Each change of selection builds a new GameLabels and RaceGame, which is used as the live
        // preview in the track panel.
        GameCanvas.getInstance().world = new GameLabels(trackData, config, null, true, FlagsState.languageIndex);
        // The preview is placed at 10/240 across and just under the frame image, 84/240 by 80/320
        // in size, which is the box drawTrackDetail paints.
        GameCanvas.getInstance().level = new RaceGame(GameCanvas.getInstance().world, 10 * screenWidth / 240,
                titleHeight + images[frameImage].getHeight() + 20 * screenHeight / 320, 84 * screenWidth / 240,
                80 * screenHeight / 320, screenWidth, 240);
    }

    /**
     * Lays out three slide bands: header, body and footer.
     */
    private void resetSlidePanels(int index) {
        slidePanelHeights = new int[]{titleHeight, screenHeight - titleHeight - footerHeight, footerHeight};
    }

    /**
     * Parses car.txt into vehicles and shows their names as the list. buyMode selects between the
     * price and money view and the lock view in drawCarSelect.
     */
    final void loadCars(boolean buyMode) {
        vehicles = Car.loadAll(ResourceStore.readResource("/car.txt"));
        String[] names = new String[vehicles.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = vehicles[i].name;
        }
        menuItems = names;
        needsRedraw = true;
        this.buyMode = buyMode;
        subIndex = 0;
    }

    // CAR SELECT RENDERING
    final void drawCarSelect(Graphics graphics) {
        // Car choice page. The first pass paints the stats panel with three gradient bars and
        // their labels, and the top frame. Later passes cover each bar past the car's stat value
        // with the bar's base color, then draw the name, the LEDs, and either the price and money
        // or the lock image.
        int x = 5 * screenWidth / 240;
        int barWidth = 215 * screenWidth / 240;
        int barHeight = 8 * screenHeight / 320;
        int gap = 8 * screenHeight / 320;
        int panelHeight = 112 * screenHeight / 320 - gap * 2 + titleHeight;
        if (needsRedraw) {
            needsRedraw = false;
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            if (buyMode) {
                setLabel(texts[textBuyCar], texts[textHeaderExtra]);
            } else {
                Track track = new Track(GameCanvas.options.selectedLevel, FlagsState.languageIndex);
                setLabel(texts[textChooseCar], track.name);
            }
            int left = 15 * screenWidth / 240;
            // The stats panel's top follows the same formula as the bar rows: 185/320 plus two
            // gaps, less the header height.
            int panelTop = 185 * screenHeight / 320 + gap * 2 - titleHeight;
            backGraphics.drawImage(createPanel(screenWidth, panelHeight, 0, true), left - 10 * screenWidth / 240, panelTop, 20);
            String[] labels = {texts[textSpeed], texts[textAcceleration], texts[textHandling]};
            for (int i = 0; i < 3; i++) {
                int labelY = gap + 200 * screenHeight / 320 + i * (textFont.getCharHeight() + 8 * screenHeight / 320 + barHeight)
                        + 2 * screenHeight / 320 - titleHeight;
                backGraphics.setColor(6974058);
                backGraphics.fillRect(left + 2 * screenWidth / 240, labelY + textFont.getCharHeight() + 4 * screenHeight / 320,
                        barWidth - 4, barHeight);
                textFont.setColor(16777215);
                textFont.drawText(left + 4 * screenWidth / 240, labelY, labels[i], backGraphics, 4);
                for (int stripe = 2; stripe < barWidth - 4 - 1; stripe += 2) {
                    backGraphics.setColor(blendColor(16739842, 16769792, stripe / 2));
                    for (int j = 0; j < 2; j++) {
                        backGraphics.drawLine(left + 1 + stripe + j, labelY + textFont.getCharHeight() + 2 * screenHeight / 320,
                                left + 1 + stripe + j, labelY + textFont.getCharHeight() + 2 * screenHeight / 320 + barHeight);
                    }
                }
                backGraphics.setColor(8553090);
            }
            int headerTop = titleHeight + 5 * screenHeight / 320;
            backGraphics.drawImage(createPanel(screenWidth, 39 * screenHeight / 320, 0, false), left - 10 * screenWidth / 240,
                    headerTop, 20);
            drawFrame(backGraphics, left - 5 * screenWidth / 240, headerTop + 5 * screenHeight / 320,
                    screenWidth - 15 * screenWidth / 240, 29 * screenHeight / 320);
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        drawFooter(graphics);
        for (int i = 0; i < 3; i++) {
            int barY = gap + 200 * screenHeight / 320 + i * (textFont.getCharHeight() + 8 * screenHeight / 320 + barHeight)
                    + 2 * screenHeight / 320 + textFont.getCharHeight() + 3 * screenHeight / 320 - titleHeight;
            graphics.setColor(6974058);
            // Stats are text parsed as a percentage from 0 to 100. For example, with stat 60 and a
            // 215-pixel bar, the cover starts 60 * 211 / 100 = 126 pixels in and is 40 * 211 / 100
            // + 3 = 87 pixels wide.
            graphics.fillRect(x + 12 * screenWidth / 240 + Integer.parseInt(vehicles[selectedIndex].stats[i]) * (barWidth - 4) / 100,
                    barY, (100 - Integer.parseInt(vehicles[selectedIndex].stats[i])) * (barWidth - 4) / 100 + 3,
                    barHeight + 1 - screenHeight / 320);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int nameY = titleHeight + 50 * screenHeight / 320;
        menuFont.setColor(16777215);
        menuFont.drawWrapped(30, nameY + 10, vehicles[selectedIndex].name, graphics, 80, menuFont.getCharHeight() * 4, 4);
        int carouselY = titleHeight + 15 * screenHeight / 320;
        drawCarousel(graphics, screenWidth / 2 - 12 * screenWidth / 240 * menuItems.length / 2, carouselY, 9 * screenWidth / 240,
                17 * screenHeight / 320, 2, menuItems.length, selectedIndex);
        // In buy mode the price is shown with the money the player has gained beyond startMoney,
        // and the method returns before the lock check.
        if (buyMode) {
            textFont.setColor(16756265);
            textFont.drawText(160 * screenWidth / 240, carouselY + 35 * screenHeight / 320 + menuFont.getCharHeight() * 3,
                    "$" + String.valueOf(vehicles[selectedIndex].price), graphics, 1);
            textFont.setColor(7960953);
            textFont.drawText(12 * screenWidth / 240, 155 * screenHeight / 320, texts[textMoney], graphics, 4);
            textFont.setColor(16777215);
            textFont.drawText(12 * screenWidth / 240, 155 * screenHeight / 320 + textFont.getCharHeight(),
                    "$" + (player.money - player.startMoney), graphics, 4);
            return;
        }
        if (!Car.isAvailable(vehicles[selectedIndex].id, GameCanvas.options.quickRace)) {
            graphics.drawImage(images[lockImage], 20 * screenWidth / 240, 100 * screenHeight / 320, 20);
        }
    }

    // MAIN MENU NAVIGATION
    public final void handleMainMenu() {
        // Main menu input. A closed exit dialog is handled first. In demo mode "2" with demoUrl
        // set, option 1 stops the app and option 0 opens demoUrl and then stops. Otherwise option
        // 1 saves the unlock masks and stops, and option 0 returns to the main menu.
        if (updateDialog() > -1) {
            dialogResult = -2;
            dialogOpen = false;
            if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2") && AppConfig.demoUrl != null) {
                if (dialogSelection == 1) {
                    GameCanvas.getInstance().stop();
                    return;
                }
                try {
                    SceneCanvas.midlet.platformRequest(AppConfig.demoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameCanvas.getInstance().stop();
                return;
            }
            if (dialogSelection == 1) {
                saveCommonData();
                GameCanvas.getInstance().stop();
                return;
            }
            GameCanvas.setState(GameCanvas.STATE_MAINMENU);
            needsRedraw = true;
            return;
        }
        // Nothing else is handled while a dialog is open, or when options.fullVersion is set.
        if (!dialogOpen && !GameCanvas.options.fullVersion) {
            // The first call here builds the menu and clears the footer texts, and the transition
            // counter going above 0 keeps this from repeating.
            if (GameCanvas.transition == 0) {
                GameCanvas.transition++;
                setTitleAndHint("", "");
                buildMainMenu();
            }
            if (SceneCanvas.consumeKey(1114144, 1)) {
                transitionState = -1;
                needsRedraw = true;
                slidePanelHeights = null;
                boolean clearImages = false;
                int choice;
                // Every entry except index 3 mutes and stops all sound before leaving.
                if ((choice = selectedIndex) != 3) {
                    SoundManager.setMuted(true);
                    SoundManager.stopAll();
                }
                switch (choice) {
                    case -2:
                        if (AppConfig.demoUrl == null) {
                            GameCanvas.options.quickRace = false;
                            GameCanvas.setState(1);
                            saveData.load(GameCanvas.getInstance().saveData);
                            GameCanvas.setStateTimer(104);
                            clearImages = true;
                        }
                        break;
                    case -1:
                        if (AppConfig.demoUrl == null) {
                            GameCanvas.options.quickRace = false;
                            GameCanvas.setState(1);
                            GameCanvas.setStateTimer(100);
                            clearImages = true;
                            break;
                        }
                        GameCanvas.options.quickRace = true;
                        GameCanvas.setState(GameCanvas.STATE_QUICK_RACE);
                        GameCanvas.setStateTimer(201);
                        clearImages = true;
                        break;
                    // Entries 0 to 2 are fixed in every layout buildMainMenu builds: play (quick
                    // race, group 201), options (group 400) and about (step 40020 of the options
                    // group).
                    case 0:
                        GameCanvas.options.quickRace = true;
                        GameCanvas.setState(GameCanvas.STATE_QUICK_RACE);
                        GameCanvas.setStateTimer(201);
                        clearImages = true;
                        break;
                    case 1:
                        GameCanvas.setState(GameCanvas.STATE_OPTIONS);
                        GameCanvas.setStateTimer(400);
                        clearImages = true;
                        break;
                    case 2:
                        GameCanvas.setState(GameCanvas.STATE_OPTIONS);
                        GameCanvas.setStateTimer(400);
                        GameCanvas.stepCounter = 40020;
                        clearImages = true;
                        break;
                    case 3:
                        // Index 3 is the first link entry whenever upSellUrl is set. Without it,
                        // index 3 is Exit in the demo-only and no-link layouts.
                        if (AppConfig.upSellUrl != null && AppConfig.demoUrl == null
                                || AppConfig.demoUrl != null && AppConfig.upSellUrl != null) {
                            clearImages = true;
                            openFirstLink();
                            break;
                        }
                        if (AppConfig.demoUrl != null && AppConfig.upSellUrl == null
                                || AppConfig.demoUrl == null && AppConfig.upSellUrl == null) {
                            showExitDialog();
                        }
                        break;
                    // Index 4 is Exit when upSellUrl is set. With only demoUrl set it is the
                    // second link entry, which exists in demo mode "2".
                    case 4:
                        if (AppConfig.upSellUrl != null && AppConfig.demoUrl == null
                                || AppConfig.demoUrl != null && AppConfig.upSellUrl != null) {
                            showExitDialog();
                            break;
                        }
                        if (AppConfig.demoUrl != null && AppConfig.upSellUrl == null) {
                            clearImages = true;
                            openSecondLink();
                        }
                        break;
                    // Index 5 is only present in the six-entry layout that has both links in demo
                    // mode "2", where it is the second link entry.
                    case 5:
                        if (AppConfig.demoUrl != null && AppConfig.upSellUrl != null) {
                            clearImages = true;
                            openSecondLink();
                            break;
                        }
                        if (AppConfig.demoUrl == null && AppConfig.upSellUrl == null) {
                            showExitDialog();
                        }
                        break;
                    default:
                        break;
                }
                // Leaving the main menu frees the title images in slots 0 to 2.
                if (clearImages) {
                    for (int i = firstMenuImage; i <= lastMenuImage; i++) {
                        images[i] = null;
                    }
                }
            } else if (SceneCanvas.consumeKey(524288, 1)) {
                showExitDialog();
            }
            handleCarouselNav();
            // These number keys write fixed unlock masks straight to the store from the main menu,
            // only while unlockKeys is on.
            if (unlockKeys && SceneCanvas.consumeKey(2, 1)) {
                Track.unlockedTracks = 0x10101L;
                saveCommonData();
            }
            if (unlockKeys && SceneCanvas.consumeKey(8, 1)) {
                Car.unlockedMask = 1;
                saveCommonData();
            }
            if (unlockKeys && SceneCanvas.consumeKey(128, 1)) {
                Track.unlockedTracks = 268435455L;
                saveCommonData();
            }
            if (unlockKeys && SceneCanvas.consumeKey(512, 1)) {
                Car.unlockedMask = 255;
                saveCommonData();
            }
            return;
        }
    }

    /**
     * Opens the first link page (state group 500, step 50010) when upSupport and upSell are both
     * "2" or both "1" and upSellUrl is set. Any other combination shows the exit dialog instead.
     */
    private void openFirstLink() {
        if (AppConfig.upSupport.equals("2") && AppConfig.upSell.equals("2") && AppConfig.upSellUrl != null
                || AppConfig.upSupport.equals("1") && AppConfig.upSell.equals("1") && AppConfig.upSellUrl != null) {
            GameCanvas.setState(GameCanvas.STATE_FIRST_LINK);
            GameCanvas.setStateTimer(500);
            GameCanvas.stepCounter = 50010;
            needsRedraw = true;
            return;
        }
        showExitDialog();
    }

    /**
     * In demo mode "2" it asks the platform to open demoUrl and stops the app. In mode "1" it
     * opens the second link page at step 60010. Other cases fall back to the exit dialog.
     */
    private void openSecondLink() {
        if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2") && AppConfig.demoUrl != null) {
            try {
                SceneCanvas.midlet.platformRequest(AppConfig.demoUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GameCanvas.getInstance().stop();
            return;
        }
        if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1") && AppConfig.demoUrl != null) {
            GameCanvas.setState(GameCanvas.STATE_SECOND_LINK);
            GameCanvas.setStateTimer(600);
            GameCanvas.stepCounter = 60010;
            needsRedraw = true;
            return;
        }
        showExitDialog();
    }

    /**
     * Sets transitionState to 8, then picks the exit path. Demo mode "2" asks Visit or Exit in a
     * dialog, mode "1" opens the info page at step 60020 (where confirming stops the app), and
     * everything else asks No or Yes.
     */
    private void showExitDialog() {
        transitionState = 8;
        if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2") && AppConfig.demoUrl != null) {
            openListDialog(texts[textSecondLinkPrompt], new String[]{texts[textVisit], texts[textExit]}, textFont);
            return;
        }
        if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1") && AppConfig.demoUrl != null) {
            GameCanvas.setState(GameCanvas.STATE_SECOND_LINK);
            GameCanvas.setStateTimer(600);
            GameCanvas.stepCounter = 60020;
            needsRedraw = true;
            return;
        }
        openListDialog(texts[textExitConfirm], new String[]{texts[textNo], texts[textYes]}, textFont);
    }

    // Draws the selected main menu entry, sliding in from the side after a change
    final void drawMenuLabel(Graphics graphics) {
        // Draws the selected main menu label at 263/320 of the height. While labelSlide is not
        // zero, it slides 5 pixels per frame: the label being left and the new one move together,
        // and the new one settles when the offset is within 5 of 0.
        titleFont.setColor(16756265);
        if (labelSlide == 0) {
            titleFont.drawText(screenWidth / 2, 263 * screenHeight / 320, menuItems[selectedIndex], graphics, 1);
        } else {
            if (labelSlide > 0) {
                // After selectNext sets 150 on a 240-wide screen, the first frame draws the
                // previous label at 145 - 60 = 85 and the current one at 120 + 60 + 145 = 325.
                // Reaching 0 takes about 30 frames.
                labelSlide -= 5;
                if (labelSlide < 5) {
                    labelSlide = 0;
                    titleFont.drawText(screenWidth / 2 - 5, 263 * screenHeight / 320, menuItems[selectedIndex], graphics, 1);
                    return;
                }
                if (selectedIndex == 0) {
                    titleFont.drawText(labelSlide - 60 * screenWidth / 240, 263 * screenHeight / 320,
                            menuItems[menuItems.length - 1], graphics, 1);
                } else {
                    titleFont.drawText(labelSlide - 60 * screenWidth / 240, 263 * screenHeight / 320,
                            menuItems[selectedIndex - 1], graphics, 1);
                }
            } else if (labelSlide < 0) {
                labelSlide += 5;
                if (labelSlide > -5) {
                    labelSlide = 0;
                    titleFont.drawText(screenWidth / 2 + 5, 263 * screenHeight / 320, menuItems[selectedIndex], graphics, 1);
                    return;
                }
                // Going backwards, the next entry (wrapping to the first) is drawn moving right
                // from (center + 60/240) * 2 + labelSlide, while the current label comes in from
                // the left.
                if (selectedIndex == menuItems.length - 1) {
                    titleFont.drawText((screenWidth / 2 + 60 * screenWidth / 240) * 2 + labelSlide, 263 * screenHeight / 320,
                            menuItems[0], graphics, 1);
                } else {
                    titleFont.drawText((screenWidth / 2 + 60 * screenWidth / 240) * 2 + labelSlide, 263 * screenHeight / 320,
                            menuItems[selectedIndex + 1], graphics, 1);
                }
            }
            titleFont.drawText(screenWidth / 2 + 60 * screenWidth / 240 + labelSlide, 263 * screenHeight / 320,
                    menuItems[selectedIndex], graphics, 1);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * While a dialog is open it repaints the footer into the back buffer at its full position, so
     * the footer shows under the dialog shade.
     */
    final void refreshFooter() {
        if (dialogOpen) {
            footerHiding = false;
            footerOffset = 0;
            drawFooter(backGraphics);
        }
    }

    /**
     * Drops images, the back buffer, fonts, the player, the menu lists and the static track
     * arrays, clears the singleton, and calls MemoryUtil.releaseAll.
     */
    public final void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        backBuffer = null;
        saveData = null;
        textFont = null;
        menuFont = null;
        titleFont = null;
        player = null;
        ledFade = null;
        menuItems = null;
        trackNames = null;
        trackDescriptions = null;
        trackIds = null;
        trackGroups = null;
        instance = null;
        vehicles = null;
        slidePanelHeights = null;
        MemoryUtil.releaseAll();
    }

    // Column spec: high byte is the anchor (1 center, 16 right), low byte the width in percent
    final void setupTable(int width, int height, String[][] cells, String[] headers, String footer, short[] columns, byte mode,
                          BitmapFont font, int highlightRow) {
        // Loads a table. The number of rows is the height divided by row pitch, and half the
        // leftover height becomes top padding, raised by 2 if even or by 1 if odd. For example,
        // 230 pixels at pitch 25 gives 9 rows with leftover 5, so the padding is 2 + 2 = 4.
        tableWidth = width;
        tableHeight = height;
        tableRows = tableHeight / (rowHeight + rowSpacing);
        tableTopPadding = tableHeight % (rowHeight + rowSpacing) / 2;
        if (tableTopPadding % 2 == 0) {
            tableTopPadding += 2;
        } else {
            tableTopPadding++;
        }
        tableCells = cells;
        tableHeaders = headers;
        tableFooter = footer;
        tableMode = mode;
        tableFont = font;
        tableFirstRow = 0;
        tableScroll = 0;
        columnWidths = new short[columns.length];
        columnAnchors = new int[columns.length];
        for (int i = 0; i < columns.length; i++) {
            short column;
            // The high byte picks the anchor: 1 centered, 16 right, anything else left.
            switch ((column = columns[i]) >> 8 & 0xff) {
                case 1:
                    columnAnchors[i] = 1;
                    break;
                case 16:
                    columnAnchors[i] = 8;
                    break;
                default:
                    columnAnchors[i] = 4;
                    break;
            }
            // Column widths are percents of the table width. Every column except the last loses 2
            // pixels to leave a gap. For example, 20 percent of 225 is 45, so that column is 43
            // pixels wide.
            if (i != columns.length - 1) {
                columnWidths[i] = (short) (tableWidth * (byte) (column & 0xff) / 100 - 2);
            } else {
                columnWidths[i] = (short) (tableWidth * (byte) (column & 0xff) / 100);
            }
        }
        tableDirty = true;
        tableHighlightRow = highlightRow;
    }

    /**
     * The dirty pass paints the grid into backBuffer: the header row with titles, grey cells for
     * data rows, and a full-width footer bar when a footer is set. Normal passes copy the buffer
     * and draw the visible rows over it. Any exception ends the frame quietly.
     */
    final void drawTable(Graphics graphics, int x, int y) {
        try {
            if (tableDirty) {
                tableDirty = false;
                int rowY = y + tableTopPadding;
                // Visible data rows are all rows minus the header, and minus the footer too when
                // one is set.
                if (tableFooter == null) {
                    tableVisibleRows = tableRows - 1;
                } else {
                    tableVisibleRows = tableRows - 2;
                }
                for (int row = 0; row < tableRows; row++) {
                    if (row != 0 && (row != tableRows - 1 || tableFooter == null)) {
                        backGraphics.setColor(3355443);
                        boxX = x;
                        for (int column = 0; column < columnWidths.length; column++) {
                            backGraphics.fillRoundRect(x, rowY, columnWidths[column], rowHeight, 5, 5);
                            x += columnWidths[column] + columnSpacing;
                        }
                        x = boxX;
                    } else {
                        backGraphics.setColor(35791394);
                        if (row == 0) {
                            boxX = x;
                            for (int column = 0; column < columnWidths.length; column++) {
                                backGraphics.fillRoundRect(x, rowY, columnWidths[column], rowHeight, 5, 5);
                                x += columnWidths[column] + columnSpacing;
                            }
                            x = boxX;
                        } else {
                            backGraphics.fillRoundRect(x, rowY, tableWidth, rowHeight, 5, 5);
                        }
                        boxX = x;
                        boxY = rowY;
                        int textY = rowY + (rowHeight - tableFont.getCharHeight()) / 2;
                        if (row == 0) {
                            tableFont.setColor(7960953);
                            for (int column = 0; column < columnWidths.length; column++) {
                                tableFont.drawText(x + columnWidths[column] / 2, textY, tableHeaders[column], backGraphics, 1);
                                x += columnWidths[column] + columnSpacing;
                            }
                        } else if (!marqueeActive) {
                            int[] xs = new int[1];
                            int[] ys = new int[1];
                            int[] colors = new int[1];
                            int[] widths = new int[1];
                            String[] footerTexts = new String[1];
                            xs[0] = screenWidth / 2;
                            ys[0] = textY - 2;
                            colors[0] = 16756265;
                            widths[0] = tableWidth - 6;
                            footerTexts[0] = tableFooter;
                            setMarquee(footerTexts, xs, ys, widths, menuFont, colors);
                        }
                        x = boxX;
                        rowY = boxY;
                    }
                    rowY += rowHeight + rowSpacing;
                }
                return;
            }
            graphics.drawImage(backBuffer, 0, 0, 20);
            // The footer marquee scrolls only while the screen is fully shown (state 6).
            if (tableFooter != null && transitionState == 6) {
                drawMarquee(graphics, 0);
            }
            int rowY = y + (tableTopPadding + rowHeight + rowSpacing);
            for (int row = 0; row < tableVisibleRows && row < tableCells.length; row++) {
                boxX = x;
                boxY = rowY;
                int textY = rowY + (rowHeight - tableFont.getCharHeight()) / 2;
                if (tableHighlightRow == row + tableScroll) {
                    tableFont.setColor(16756265);
                } else {
                    tableFont.setColor(16777215);
                }
                for (int column = 0; column < columnWidths.length; column++) {
                    int offset;
                    switch (columnAnchors[column]) {
                        case 1:
                            offset = columnWidths[column] / 2;
                            break;
                        case 8:
                            offset = columnWidths[column] - 2;
                            break;
                        default:
                            offset = 2;
                            break;
                    }
                    // Mode 1 shows the window starting at tableScroll and colors the highlight
                    // row. Mode 2 shows the window from tableFirstRow and paints the selected row
                    // (tableScroll) on a colored bar with highlightImage at its right end.
                    if (tableMode == 1) {
                        tableFont.drawText(x + offset, textY, tableCells[row + tableScroll][column], graphics, columnAnchors[column]);
                    } else if (tableMode == 2) {
                        if (row == tableScroll - tableFirstRow) {
                            loadImage(highlightImage);
                            graphics.setClip(x, boxY, columnWidths[column], rowHeight);
                            graphics.setColor(16420096);
                            graphics.fillRoundRect(x, boxY, columnWidths[column], rowHeight, 5, 5);
                            graphics.drawImage(images[highlightImage], x + columnWidths[column], boxY, 24);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            tableFont.setColor(0);
                        } else {
                            tableFont.setColor(16777215);
                        }
                        tableFont.drawText(x + offset, textY, tableCells[row + tableFirstRow][column], graphics,
                                columnAnchors[column]);
                    }
                    x += columnWidths[column] + columnSpacing;
                }
                x = boxX;
                rowY = boxY + (rowHeight + rowSpacing);
            }
            // Pads a short table with "--" rows up to the visible count. For example, 3 entries
            // with 5 visible rows add dashes in rows 3 and 4.
            if (tableCells.length - 1 < tableVisibleRows) {
                boxX = x;
                boxY = rowY;
                int textY = rowY + (rowHeight - tableFont.getCharHeight()) / 2;
                tableFont.setColor(16777215);
                for (int row = tableCells.length; row < tableVisibleRows; row++) {
                    for (int column = 0; column < columnWidths.length; column++) {
                        int offset;
                        switch (columnAnchors[column]) {
                            case 1:
                                offset = columnWidths[column] / 2;
                                break;
                            case 8:
                                offset = columnWidths[column] - 2;
                                break;
                            default:
                                offset = 2;
                                break;
                        }
                        tableFont.drawText(x + offset, textY, "--", graphics, columnAnchors[column]);
                        x += columnWidths[column] + columnSpacing;
                    }
                    x = boxX;
                    textY += rowHeight + rowSpacing;
                }
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Table keys. Mode 1 scrolls the window between 0 and length - visible rows, e.g. 0 to 7 for
     * 12 rows with 5 visible. Mode 2 moves the selection and drags tableFirstRow along to keep it
     * in view, and the confirm mask returns the selected index. All other cases return -1.
     */
    final int updateTable() {
        if (tableMode == 1) {
            if (SceneCanvas.consumeKey(8196, 1)) {
                if (tableScroll > 0) {
                    tableScroll--;
                }
            } else if (SceneCanvas.consumeKey(33024, 1)) {
                if (tableCells.length < tableVisibleRows) {
                    return -1;
                }
                if (tableScroll < tableCells.length - tableVisibleRows) {
                    tableScroll++;
                }
            }
        } else {
            if (SceneCanvas.consumeKey(65568, 1)) {
                return tableScroll;
            }
            if (SceneCanvas.consumeKey(8196, 1)) {
                if (tableScroll > 0) {
                    tableScroll--;
                    if (tableScroll < tableFirstRow) {
                        tableFirstRow--;
                    }
                }
            } else if (SceneCanvas.consumeKey(33024, 1) && tableScroll < tableCells.length - 1) {
                tableScroll++;
                if (tableScroll >= tableFirstRow + tableVisibleRows) {
                    tableFirstRow++;
                }
            }
        }
        return -1;
    }

    /**
     * Stores both unlock masks as one decimal text, tracks then cars separated by a comma, e.g.
     * "7,3". loadCommonData reads that format back.
     */
    final void saveCommonData() {
        ResourceStore.saveString("RDO_CommonData", Track.unlockedTracks + "," + Car.unlockedMask);
    }

    /**
     * When no record exists, the current masks are kept. Otherwise both parts are parsed back into
     * the static masks.
     */
    final void loadCommonData() {
        String data;
        if ((data = ResourceStore.loadString("RDO_CommonData", null)) != null) {
            String[] parts;
            Track.unlockedTracks = Long.parseLong((parts = StringUtils.split(data, ','))[0]);
            Car.unlockedMask = Integer.parseInt(parts[1]);
        }
    }

    /**
     * Called twice by advanceTransition. At stage 2 it repaints the back buffer and moves to stage
     * 3. At stage 3 it sets up the bands: sliding in (direction 0) starts the header above the
     * screen and the other bands off to the right or below, and sliding out (direction 1) starts
     * everything at 0.
     */
    private void startSlide(int direction) {
        if (transitionStage == 2) {
            renderCurrent();
            transitionStage = 3;
            return;
        }
        if (transitionStage == 3) {
            transitionState = direction;
            slideDistance = screenWidth - 5 * screenWidth / 240;
            slideOffsets = new int[slidePanelHeights.length];
            slidePanelStates = new int[slidePanelHeights.length];
            for (int i = 0; i < slidePanelHeights.length; i++) {
                slidePanelStates[i] = 0;
            }
            if (transitionState == 0) {
                slideOffsets[0] = -slideDistance + 10 * screenWidth / 240;
                slideOffsets[1] = slideDistance;
                slideOffsets[slidePanelHeights.length - 1] = slideDistance;
                for (int i = 2; i < slidePanelHeights.length - 1; i++) {
                    slideOffsets[i] = slideDistance;
                }
                transitionState = 4;
            } else if (transitionState == 1) {
                slideOffsets[slidePanelHeights.length - 1] = 0;
                transitionState = 5;
            }
            // Band tops are cumulative heights. For example, bands of 30, 155, 110 and 25 pixels
            // give middle-band tops 30 and 185, which drawSlideColumn reads as panel - 1.
            slidePanelTops = new int[slidePanelHeights.length - 2];
            slidePanelTops[0] = slidePanelHeights[0];
            for (int i = 1; i < slidePanelTops.length; i++) {
                slidePanelTops[i] = slidePanelTops[i - 1] + slidePanelHeights[i];
            }
            slideSpeed = 15 * screenWidth / 240;
            return;
        }
    }

    /**
     * Draws one frame of the slide. In state 4 the header drops in, the footer rises, and the
     * middle bands come in from the right, and the state becomes 6 once the last middle band has
     * settled. In state 5 they leave the other way, and the state becomes 7 once the header has
     * moved slideDistance up.
     */
    final void paintTransition(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (transitionState == 4) {
            slideOffsets[0] += slideSpeed;
            if (slideOffsets[0] >= 0) {
                slideOffsets[0] = 0;
            }
            // The header is drawn only once its offset is within one header height of the top, so
            // it is hidden during the first frames of a slide-in.
            if (slideOffsets[0] >= -slidePanelHeights[0]) {
                graphics.setClip(0, slideOffsets[0], screenWidth, slidePanelHeights[0]);
                graphics.drawImage(backBuffer, 0, slideOffsets[0], 20);
            }
            for (int i = 1; i < slidePanelHeights.length - 1; i++) {
                drawSlideColumn(graphics, i);
            }
            slideOffsets[slidePanelHeights.length - 1] -= slideSpeed;
            if (slideOffsets[slidePanelHeights.length - 1] <= 0) {
                slideOffsets[slidePanelHeights.length - 1] = 0;
            }
            graphics.setClip(0, screenHeight - slidePanelHeights[slidePanelHeights.length - 1]
                    + slideOffsets[slidePanelHeights.length - 1], screenWidth, slidePanelHeights[slidePanelHeights.length - 1]);
            graphics.drawImage(backBuffer, 0, slideOffsets[slidePanelHeights.length - 1], 20);
            if (slidePanelStates[slidePanelHeights.length - 2] == 2 && slideOffsets[slidePanelHeights.length - 2] == 0) {
                transitionState = 6;
                needsRedraw = true;
                slidePanelStates = null;
                transitionStage = 0;
                tableDirty = true;
                return;
            }
            return;
        }
        if (transitionState == 5) {
            slideOffsets[0] -= slideSpeed;
            if (slideOffsets[0] <= 0) {
                graphics.setClip(0, slideOffsets[0], screenWidth, slidePanelHeights[0]);
                graphics.drawImage(backBuffer, 0, slideOffsets[0], 20);
            }
            for (int i = 1; i < slidePanelHeights.length - 1; i++) {
                drawSlideColumn(graphics, i);
            }
            slideOffsets[slidePanelHeights.length - 1] += slideSpeed;
            graphics.setClip(0, screenHeight - slidePanelHeights[slidePanelHeights.length - 1]
                    + slideOffsets[slidePanelHeights.length - 1], screenWidth, slidePanelHeights[slidePanelHeights.length - 1]);
            graphics.drawImage(backBuffer, 0, slideOffsets[slidePanelHeights.length - 1], 20);
            // With a 240-wide screen, slideDistance is 235 and the speed 15, so the slide-out
            // takes 16 frames. transitionStage stays 3, which is what handlers wait for.
            if (slideOffsets[0] <= -slideDistance) {
                transitionState = 7;
                needsRedraw = true;
                tableDirty = true;
                clearMarquee();
            }
            return;
        }
    }

    /**
     * Moves one middle band. A band in state 0 travels at slideSpeed plus a bonus that shrinks
     * with its index (on 240 wide: 30, 20 and 10 pixels per frame for bands 1 to 3). On arrival it
     * overshoots to slideSpeed in thirds (state 1), then settles back to 0 in halves (state 2).
     */
    final void drawSlideColumn(Graphics graphics, int panel) {
        if (slidePanelStates[panel] == 0) {
            if (transitionState == 4) {
                slideOffsets[panel] -= slideSpeed + (25 * screenWidth / 240 - panel * 10 * screenWidth / 240);
            } else if (transitionState == 5) {
                slideOffsets[panel] += slideSpeed + (25 * screenWidth / 240 - panel * 10 * screenWidth / 240);
            }
        } else if (slideOffsets[panel] <= slideSpeed && slidePanelStates[panel] == 1) {
            slideOffsets[panel] += slideSpeed / 3;
            if (slideOffsets[panel] >= slideSpeed) {
                slidePanelStates[panel] = 2;
            }
        } else {
            slideOffsets[panel] -= slideSpeed / 2;
            if (slideOffsets[panel] <= 0) {
                slideOffsets[panel] = 0;
            }
        }
        // The clip covers the band's rows from its offset to the right, so the black fill and the
        // shifted buffer only change that band.
        graphics.setClip(slideOffsets[panel], slidePanelTops[panel - 1], screenWidth, slidePanelHeights[panel]);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(backBuffer, slideOffsets[panel], 0, 20);
        // Only a slide-in can reach this. A slide-out band moves right from 0 on its first frame
        // and never comes back to 0.
        if (slideOffsets[panel] <= 0 && slidePanelStates[panel] == 0) {
            slidePanelStates[panel] = 1;
            slideOffsets[panel] = 0;
        }
    }

    /**
     * Steps a requested transition one stage per call. -1 and -2 start stage 1 with state 2 (in)
     * or 3 (out). The next call repaints the buffer, and the call after that runs startSlide,
     * which repaints again and needs one more call before the slide state is set.
     */
    final void advanceTransition() {
        if (transitionState == -1) {
            transitionStage = 1;
            transitionState = 2;
            return;
        }
        if (transitionState == -2) {
            transitionStage = 1;
            transitionState = 3;
            return;
        }
        if (transitionState == 2) {
            if (transitionStage == 1) {
                transitionStage = 2;
                needsRedraw = true;
                renderCurrent();
                return;
            }
            renderCurrent();
            startSlide(0);
            return;
        }
        if (transitionState == 3) {
            if (transitionStage == 1) {
                transitionStage = 2;
                renderCurrent();
                return;
            }
            renderCurrent();
            startSlide(1);
        }
    }

    /**
     * The back key mask starts a slide-out with pendingChoice -1, which every handler in this
     * class treats as going back.
     */
    private void handleQuit() {
        if (SceneCanvas.consumeKey(2621440, 1)) {
            pendingChoice = -1;
            transitionState = -2;
        }
    }

    /**
     * Repaints the current screen into backBuffer so the slide has content to move. When a level
     * exists in a mode other than 1 or 3, only the results of a finished race are drawn, and
     * otherwise the screen's group decides.
     */
    public final void renderCurrent() {
        if (GameCanvas.getInstance().level != null && GameCanvas.getInstance().level.mode != 1
                && GameCanvas.getInstance().level.mode != 3) {
            if (GameCanvas.getInstance().level.finished) {
                drawResults(backGraphics, GameCanvas.getInstance().world.standings);
            }
            return;
        }
        switch (GameCanvas.screenState) {
            case GameCanvas.STATE_QUICK_RACE:
                renderQuickRaceScreens(backGraphics);
                return;
            case 3:
                renderPanel(backGraphics);
                return;
            case GameCanvas.STATE_OPTIONS:
                render(backGraphics);
                return;
            case GameCanvas.STATE_FIRST_LINK:
            case GameCanvas.STATE_SECOND_LINK:
                renderLinkScreens(backGraphics);
                break;
            default:
                break;
        }
    }

    /**
     * Starts the looping menu track only when music is on, and clears the mute first.
     */
    public final void playMenuMusic() {
        if (GameCanvas.options.musicOn) {
            SoundManager.setMuted(false);
            SoundManager.play("menu.mid", "audio/midi", false);
        }
    }

    // LINK SCREENS RENDERING
    public final void renderLinkScreens(Graphics graphics) {
        // Draws the two link pages with the same two-pass scheme as the about page. The second
        // link page's header and footer depend on the demo mode and on whether the page was
        // reached through the exit path (step 60020). The first link page's footer offers Yes only
        // in up-sell mode "2".
        if (GameCanvas.screenState == GameCanvas.STATE_SECOND_LINK) {
            if (needsRedraw) {
                if (backBuffer == null) {
                    backBuffer = Image.createImage(screenWidth, screenHeight);
                    backGraphics = backBuffer.getGraphics();
                }
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                backGraphics.setColor(0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                needsRedraw = false;
                slidePanelHeights = null;
                if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2") && AppConfig.demoUrl != null) {
                    setTitleAndHint(texts[textVisit], texts[textLater]);
                    showDialog(texts[textSecondLinkTitle], true);
                } else if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1") && AppConfig.demoUrl != null) {
                    if (GameCanvas.stepCounter == 60020) {
                        setTitleAndHint(texts[textExit], "");
                    } else {
                        setTitleAndHint(texts[textLater], "");
                    }
                    showDialog(texts[textSecondLinkInfo], true);
                }
                scrollFont = null;
                drawFooter(backGraphics);
                return;
            }
            graphics.drawImage(backBuffer, 0, 0, 20);
            drawHeader(graphics);
            drawScrollingLabel(graphics, texts[textSecondLinkBody], 15 * screenWidth / 240, titleHeight + 30 * screenHeight / 320,
                    screenWidth - 30 * screenWidth / 240, screenHeight - (titleHeight + 80 * screenHeight / 320 + footerHeight));
            return;
        }
        if (needsRedraw) {
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
                backGraphics = backBuffer.getGraphics();
            }
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            needsRedraw = false;
            slidePanelHeights = null;
            if (AppConfig.upSupport.equals("2") && AppConfig.upSell.equals("2") && AppConfig.upSellUrl != null) {
                setTitleAndHint(texts[textYes], texts[textBack]);
            } else if (AppConfig.upSupport.equals("1") && AppConfig.upSell.equals("1") && AppConfig.upSellUrl != null) {
                setTitleAndHint("", texts[textBack]);
            }
            showDialog(texts[textFirstLink], true);
            scrollFont = null;
            drawFooter(backGraphics);
            return;
        }
        graphics.drawImage(backBuffer, 0, 0, 20);
        drawHeader(graphics);
        drawScrollingLabel(graphics, texts[textFirstLinkBody], 15 * screenWidth / 240, titleHeight + 30 * screenHeight / 320,
                screenWidth - 30 * screenWidth / 240, screenHeight - (titleHeight + 80 * screenHeight / 320 + footerHeight));
    }

    /**
     * Input for the first link page. In mode "2" one mask starts a slide back to the main menu and
     * confirm opens upSellUrl and stops the app. In mode "1" only the back slide exists. Both
     * modes scroll the body text.
     */
    public final void handleFirstLinkInput() {
        if (AppConfig.upSupport.equals("2") && AppConfig.upSell.equals("2") && AppConfig.upSellUrl != null) {
            if (transitionState == 7 && transitionStage == 3) {
                transitionState = -1;
                switch (pendingChoice) {
                    case 0:
                        GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                        playMenuMusic();
                        needsRedraw = true;
                        scrollFont = null;
                        transitionState = 8;
                        return;
                    default:
                        transitionState = 8;
                        return;
                }
            }
            if (SceneCanvas.consumeKey(2097152, 1)) {
                pendingChoice = 0;
                transitionState = -2;
            } else if (SceneCanvas.consumeKey(1114144, 1)) {
                try {
                    SceneCanvas.midlet.platformRequest(AppConfig.upSellUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameCanvas.getInstance().stop();
            }
        } else if (AppConfig.upSupport.equals("1") && AppConfig.upSell.equals("1") && AppConfig.upSellUrl != null) {
            if (transitionState == 7 && transitionStage == 3) {
                transitionState = -1;
                switch (pendingChoice) {
                    case 0:
                        GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                        needsRedraw = true;
                        scrollFont = null;
                        transitionState = 8;
                        return;
                    default:
                        transitionState = 8;
                        return;
                }
            }
            if (SceneCanvas.consumeKey(2097152, 1)) {
                pendingChoice = 0;
                transitionState = -2;
            }
        }
        if (SceneCanvas.consumeKey(8196, 1)) {
            scrollFont.scrollBackward(1);
            return;
        }
        if (SceneCanvas.consumeKey(33024, 1)) {
            scrollFont.scrollForward(1);
        }
    }

    /**
     * Input for the second link page. In demo mode "2" back returns at once without a slide, and
     * confirm opens demoUrl and stops the app. In mode "1" the slide-out ends the app when the
     * page came from the exit path (step 60020), and otherwise returns to the main menu.
     */
    public final void handleSecondLinkInput() {
        if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2") && AppConfig.demoUrl != null) {
            if (SceneCanvas.consumeKey(2097152, 1)) {
                GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                playMenuMusic();
                needsRedraw = true;
                scrollFont = null;
            } else if (SceneCanvas.consumeKey(1114144, 1)) {
                try {
                    SceneCanvas.midlet.platformRequest(AppConfig.demoUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameCanvas.getInstance().stop();
            }
        } else if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1") && AppConfig.demoUrl != null) {
            if (transitionState == 7 && transitionStage == 3) {
                transitionState = -1;
                switch (pendingChoice) {
                    case 0:
                        if (GameCanvas.stepCounter == 60020) {
                            GameCanvas.getInstance().stop();
                            return;
                        }
                        GameCanvas.setState(GameCanvas.STATE_MAINMENU);
                        playMenuMusic();
                        needsRedraw = true;
                        transitionState = 8;
                        return;
                    default:
                        transitionState = 8;
                        return;
                }
            }
            if (SceneCanvas.consumeKey(1048576, 1)) {
                pendingChoice = 0;
                transitionState = -2;
            }
        }
        if (SceneCanvas.consumeKey(8196, 1)) {
            scrollFont.scrollBackward(1);
            return;
        }
        if (SceneCanvas.consumeKey(33024, 1)) {
            scrollFont.scrollForward(1);
        }
    }

    public final void drawMarquee(Graphics graphics, int index) {
        // The clip is centered on the marquee's x, as wide as its box and one text line plus 3
        // pixels high.
        short width = marqueeFont.measure(marqueeTexts[index], false);
        graphics.setClip(marqueeX[index] - marqueeWidths[index] / 2, marqueeY[index], marqueeWidths[index],
                marqueeFont.getCharHeight() + 3);
        // Keep text scrolling until it fits its box
        if (width < marqueeWidths[index]) {
            marqueeScroll[index] = 0;
        } else {
            marqueeScroll[index] -= 3;
            if (marqueeScroll[index] < -width - 5) {
                marqueeScroll[index] = width;
            }
        }
        if (marqueeTexts[index] != null) {
            marqueeFont.setColor(marqueeColors[index]);
            marqueeFont.drawText(marqueeX[index] - width / 2 + marqueeScroll[index], marqueeY[index], marqueeTexts[index],
                    graphics, 4);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Installs a set of marquee labels. The arrays are kept by reference and each scroll offset
     * starts at 0.
     */
    public final void setMarquee(String[] texts, int[] xs, int[] ys, int[] widths, BitmapFont font, int[] colors) {
        this.marqueeTexts = texts;
        this.marqueeX = xs;
        this.marqueeY = ys;
        this.marqueeWidths = widths;
        this.marqueeFont = font;
        this.marqueeColors = colors;
        marqueeScroll = new int[this.marqueeTexts.length];
        marqueeActive = true;
    }

    /**
     * Clearing the marquee also clears marqueeActive, which lets drawTable install the table
     * footer as the marquee on its next dirty pass.
     */
    public final void clearMarquee() {
        marqueeTexts = null;
        marqueeX = null;
        marqueeY = null;
        marqueeWidths = null;
        marqueeScroll = null;
        marqueeActive = false;
    }

    /**
     * Builds the main menu for the link configuration. Play, Options and About always come first.
     * The first link entry comes before Exit when upSellUrl is set, and the second link entry
     * comes last in demo mode "2". Demo mode "2" also starts the selection on the last entry.
     */
    private void buildMainMenu() {
        String[] items = null;
        if (AppConfig.upSellUrl != null && AppConfig.demoUrl == null) {
            items = new String[]{texts[textPlay], texts[textOptions], texts[textAbout], texts[textFirstLink], texts[textExit]};
        } else if (AppConfig.demoUrl != null && AppConfig.upSellUrl == null) {
            if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2")) {
                items = new String[]{texts[textPlayFull], texts[textOptions], texts[textAbout], texts[textExit],
                        texts[textSecondLinkMenu]};
            } else if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1")) {
                items = new String[]{texts[textPlayFull], texts[textOptions], texts[textAbout], texts[textExit]};
            }
        } else if (AppConfig.demoUrl != null && AppConfig.upSellUrl != null) {
            if (AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2")) {
                items = new String[]{texts[textPlayFull], texts[textOptions], texts[textAbout], texts[textFirstLink],
                        texts[textExit], texts[textSecondLinkMenu]};
            } else if (AppConfig.demoSupport.equals("1") && AppConfig.demoMode.equals("1")) {
                items = new String[]{texts[textPlayFull], texts[textOptions], texts[textAbout], texts[textFirstLink],
                        texts[textExit]};
            }
        } else if (AppConfig.demoUrl == null && AppConfig.upSellUrl == null) {
            items = new String[]{texts[textPlay], texts[textOptions], texts[textAbout], texts[textExit]};
        }
        menuItems = items;
        loadCommonData();
        labelSlide = 0;
        if (AppConfig.demoUrl != null && AppConfig.demoSupport.equals("2") && AppConfig.demoMode.equals("2")) {
            selectedIndex = menuItems.length - 1;
            return;
        }
        selectedIndex = 0;
    }

    // TITLE SCREEN RENDERING
    public final void renderTitle(Graphics graphics) {
        // Draws the title and main menu. A pending reset clears the track images (slots 4 to 13)
        // and reloads the title background. On the first transition frame it only sets up the menu
        // and returns. Afterwards it draws the background, the sliding label, the version, a small
        // marker, demo notes and any dialog. An exception is printed on screen.
        try {
            if (GameCanvas.resetPending) {
                for (int i = firstTrackImage; i <= highlightImage; i++) {
                    images[i] = null;
                }
                try {
                    images[0] = Image.createImage("/0.png");
                } catch (Exception e) {
                    graphics.setColor(65535);
                    graphics.drawString(e.toString(), 5, 220, 0);
                }
                GameCanvas.resetPending = false;
            }
            if (GameCanvas.transition == 0) {
                GameCanvas.getInstance().frameCount = 0;
                labelSlide = 0;
                selectedIndex = 0;
                if (menuItems == null) {
                    buildMainMenu();
                }
                return;
            }
            // Title screen image 0 is drawn as the full background. It is loaded again when
            // GameCanvas.resetPending is set.
            graphics.drawImage(images[0], 0, 0, 0);
            drawMenuLabel(graphics);
            if (versionText != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                textFont.setColor(16777215);
                textFont.drawText(screenWidth - textFont.measure(versionText, false) - 10 * screenWidth / 240,
                        screenHeight - textFont.getCharHeight(), versionText, graphics, 4);
            } else {
                versionText = "1.0.0";
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16756265);
            // Five rows narrowing from 11 pixels to 3 going down, centered at x = 10, draw a small
            // triangle pointing down in the bottom-left corner.
            for (int i = 5; i > 0; i--) {
                graphics.drawLine(10 - i, screenHeight - 5 - i, 10 + i, screenHeight - 5 - i);
            }
            if (AppConfig.demoUrl != null) {
                titleFont.setColor(16756265);
                titleFont.drawText(screenWidth / 2, screenHeight / 2 - 30 * screenHeight / 320, texts[textSecondLinkTitle],
                        graphics, 1);
                titleFont.drawText(screenWidth / 2, screenHeight / 2 - 30 * screenHeight / 320 + 19, texts[textSecondLinkNote],
                        graphics, 1);
            }
            drawDialog(graphics);
            return;
        } catch (Exception e) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(65535);
            graphics.drawString(e.toString(), 5, 240, 0);
            return;
        }
    }
}
