/*
 * Loads one language's string table and builds the option arrays that MenuScreen draws and edits.
 * The label fields are fixed indexes into lines. menuOptions and selection are static, so every
 * MenuScreen reads the arrays of the most recently constructed GameLabels. pageOptions and
 * selectionState belong to the instance and back the No/Yes page.
 */
package game;

public final class GameLabels {
    public boolean premium;    public final int labelZero;

    /**
     * Rows follow the cursor numbering MenuScreen acts on: 0 resume, 1 restart, 2 retire, 3 main
     * menu, 4 quit. MenuScreen tells the two menus apart by comparing references to this array.
     */
    public static String[][] menuOptions;
    public static byte[] selection = new byte[6];    // selected column per row of menuOptions
    public final int labelOne;

    public final int labelTwo;

    public final int labelResume;
                                                              // selected column per row of pageOptions
    public String[][] pageOptions;
    public byte[] selectionState;
    public final int labelRetire;

    public final int labelMainMenu;

    public final int labelQuit;
    public int[] grid;
    public int[][] standings;
    public pelnetor.tools.DataTable trackData;
    public final int labelNo;

    public final int labelYes;
    public pelnetor.tools.DataTable config;
    public String[] lines;
    public String[] carNames;

    public final int labelRestart;

    public final int labelBack;

    public final int labelSelect;

    public GameLabels(pelnetor.tools.DataTable trackData, pelnetor.tools.DataTable config, String[] carNames, boolean premium, int language) {
        this.trackData = trackData;
        this.config = config;
        this.carNames = carNames;
        this.premium = premium;

        // Each label is an index into lines, and the numbering skips 4, 5, 9 and 13. For example
        // labelNo is 10 and labelSelect is 15, so the language files must keep those positions.
        int i = 0;
        labelZero = i++;
        labelOne = i++;
        labelTwo = i++;
        labelResume = i++;
        i = 6;
        labelRetire = i++;
        labelMainMenu = i++;
        labelQuit = i++;
        i = 10;
        labelNo = i++;
        labelYes = i++;
        labelRestart = i++;
        i = 14;
        labelBack = i++;
        labelSelect = i++;

        // A language outside 0 to 5 leaves lines null, so the next statement throws a
        // NullPointerException.
        switch (language) {
            case 0:
                lines = pelnetor.io.ResourceStore.splitQuoted("/engine.EN.lang");
                break;
            case 1:
                lines = pelnetor.io.ResourceStore.splitQuoted("/engine.FR.lang");
                break;
            case 2:
                lines = pelnetor.io.ResourceStore.splitQuoted("/engine.GE.lang");
                break;
            case 3:
                lines = pelnetor.io.ResourceStore.splitQuoted("/engine.IT.lang");
                break;
            case 4:
                lines = pelnetor.io.ResourceStore.splitQuoted("/engine.SP.lang");
                break;
            case 5:
                lines = pelnetor.io.ResourceStore.splitQuoted("/engine.PT.lang");
                break;
        }

        menuOptions = new String[][]{{lines[labelResume]}, {lines[labelRestart]}, {lines[labelRetire]}, {lines[labelMainMenu]}, {lines[labelQuit]}};

        // Column 0 is an empty heading that MenuScreen skips, and a selection value s picks column
        // s + 1, so 0 means No and 1 means Yes.
        pageOptions = new String[][]{{"", lines[labelNo], lines[labelYes]}};

        // One byte per menu row, though the page has one row and only entry 0 is read.
        selectionState = new byte[menuOptions.length];
    }
}
