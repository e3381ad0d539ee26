/**
 * Holds all on-screen strings in one array indexed by integer ids, plus named constants for the
 * ids the menu code uses and a lookup method. GameMenu draws these through getText, so the array
 * position of each string is its id. A second array holds tool descriptions laid out in fixed
 * six-line blocks.
 */
public class TextResources {
    /**
     * Positions are ids. GameMenu reads 0 to 12 for menu items and column headers, 13 to 26 for
     * the two about pages and 35 onward for the help pages in blocks of eight. Empty strings are blank
     * lines that pad those blocks, so inserting or removing an entry shifts every later id.
     */
    public static final String[] texts = new String[]{"Continue", "New Game", "High Scores", "Sound: ON", "Vibra: ON", "Help", "About", "Sound: OFF", "Vibra: OFF", "Name", "Score", "Lv.", "Exit", "(c) Sample Studio 2005", "", "Executive Producer:", "John Doe", "", "Programming:", "Jane Roe", "Graphics:", "Alex Smith", "", "Music:", "Sam Taylor", "", "", "", "", "", "", "", "", "", "", "You are acting", "as Ed - the", "famous rabbit", "farmer. The goal", "of your game is", "to lead blue", "rabbits to the", "exit through", "30 levels, and", "help them not to", "be catch by Ed's", "wife and avoid", "death.", "Firstly you have", "to prepare the", "way for the rabbits", "using the different", "items that could be", "found on the level", "within a limited", "time.", "After some time", "rabbits appear on", "the level at the", "starting gate, and", "also your wife will", "do her best to", "disturb you and the", "rabbits. If you've", "prepared the way", "correctly, rabbits", "will follow the", "way directly to", "the exit.", "On each level", "you have to use", "different tools", "in various way,", "to escort your", "rabbits from the", "start point to", "the exit.", "You can use the", "following tools:", "axe - to cut out", "the way", "spade - to dig a", "way out", "hay - to jump from", "high height", "feeder and a", "wrench - to carry", "on from platform", "to platform rope", "and spool -", "to climb", "Also you can find", "some bonus items", "such as:", "- extra time", "- extra life", "Keys:", "2 - move up", "8 - move down", "4 - move left", "6 - move right", "1 - jump left", "3 - jump right", "5 - pick a tool", "0 - use a tool", "7 - open the gate", "for rabbits", "9 - suicide", "joypad - move,", "select", "", "* - HINT", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    /**
     * Five tools, each given a block of six lines padded with empty strings, so tool n starts at
     * index 6 * n; for example, the hay text starts at 12.
     */
    public static final String[] toolHelpTexts = new String[]{"axe - to cut out", "the way", "", "", "", "", "spade - to dig a", "way in ground", "", "", "", "", "hay - to jump from", "high height", "", "", "", "", "feeder and a wrench -", "to carry on from", "platform to platform", "", "", "", "rope and spool - to", "climb", "", "", "", ""};
    public static final int TEXT_CONTINUE = 0;
    public static final int TEXT_NEW_GAME = 1;
    public static final int TEXT_HIGH_SCORES = 2;
    public static final int TEXT_SOUND_ON = 3;
    public static final int TEXT_VIBRA_ON = 4;
    public static final int TEXT_HELP = 5;
    public static final int TEXT_ABOUT = 6;
    public static final int TEXT_SOUND_OFF = 7;
    public static final int TEXT_VIBRA_OFF = 8;
    public static final int TEXT_NAME = 9;
    /**
     * Ids 10 and 11 have no constant; drawHighScores uses those numbers directly for the score and
     * level headers.
     */
    public static final int TEXT_EXIT = 12;
    public static final int TEXT_COPYRIGHT = 13;
    public static final int TEXT_HELP_START = 29;
    /**
     * This is the first line drawHelp draws when scrollOffset is 0.
     */
    public static final int TEXT_HELP_TOOLS = 35;

    /**
     * The id indexes the array directly, so an id outside it throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getText(int id) {
        return texts[id];
    }
}
