/*
 * Holds the main menu's selection state and draws the menu, help, high score and about screens
 * onto a MIDP Graphics. A key press reaches activate with an entry index, and activate looks the
 * action up in the single MenuLayout. The action then either writes midlet.gameState and resets
 * the page or scroll fields that screen reads, or flips soundState or vibraState and applies it.
 * All drawing goes through the two shadowed-text helpers, using centerX and world.introOffset from
 * the midlet. drawMenu sets font and lineHeight, and the help, high score and about screens reuse
 * them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Main menu state plus the drawing of the menu, high score, help and about screens. Selection
 * moves only through enabled entries, and each action either switches the midlet's gameState or
 * toggles a setting.
 */
public class GameMenu {
    /**
     * Flipped between 1 (on) and -1 (off) by multiplying by -1 in activate; applySound and
     * drawMenu act only on these two values.
     */
    public int soundState = 1;
    public int vibraState = 1;
    /**
     * When 0, activate ignores every entry and drawMenu draws no rows.
     */
    public byte active = 1;
    public byte mode = 0;
    public static final byte ACTION_CONTINUE = 0;
    public static final byte ACTION_NEW_GAME = 1;
    public static final byte ACTION_ABOUT = 2;
    public static final byte ACTION_HIGH_SCORES = 3;
    public static final byte ACTION_HELP = 4;
    public static final byte ACTION_SOUND = 5;
    public static final byte ACTION_VIBRA = 6;
    public static final byte ACTION_NAME = 7;
    public static final byte ACTION_EXIT = 8;
    public Font font;
    /**
     * Starts at 12 and is replaced by the font height in each drawMenu call; the other screens use
     * the value left by the last drawMenu.
     */
    public int lineHeight = 12;
    public int shadowColor = 0;
    public int normalColor = 16777215;
    public int dimColor = 5592405;
    /**
     * Used for the highlighted menu entry and for the cursor letter while a high score name is
     * being entered.
     */
    public int selectedColor = 52275;
    /**
     * About page shown by drawAbout: 0 draws ids 13 to 19 and 1 draws ids 20 to 26; any other
     * value draws nothing.
     */
    public byte page = 0;
    /**
     * An entry's index in textIds and actions is its menu position. drawMenu assumes position 3 is
     * the sound entry and position 4 the vibra entry, so reordering needs a matching change there.
     */
    private static final MenuLayout[] layouts = {new MenuLayout(
        new int[]{TextResources.TEXT_CONTINUE, TextResources.TEXT_NEW_GAME, TextResources.TEXT_HIGH_SCORES, TextResources.TEXT_SOUND_OFF,
            TextResources.TEXT_VIBRA_OFF, TextResources.TEXT_HELP, TextResources.TEXT_ABOUT, TextResources.TEXT_EXIT},
        new byte[]{ACTION_CONTINUE, ACTION_NEW_GAME, ACTION_HIGH_SCORES, ACTION_SOUND, ACTION_VIBRA, ACTION_HELP, ACTION_ABOUT, ACTION_EXIT})};
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;
    private final MainMIDlet midlet;
    private MenuLayout layout;
    /**
     * Index into the current layout; resetSelection and moveSelection leave it only on an enabled
     * entry.
     */
    public int selected;
    /**
     * Which eight-line block of help text drawHelp shows; showHelp sets it back to 0.
     */
    public byte scrollOffset = 0;

    public GameMenu(MainMIDlet app) {
        this.midlet = app;
        // The midlet must be stored first, because resetSelection calls isEnabled, which asks the
        // midlet whether a game is in progress.
        this.resetSelection();
    }

    // Entries with action 0 are only selectable when the midlet allows it.
    private final boolean isEnabled(int index) {
        // Indexes outside the layout count as disabled, so callers can probe neighbours without
        // bounds checks.
        if (index >= 0 && index < this.layout.size()) {
            if (this.layout.actions[index] == ACTION_CONTINUE) {
                return this.midlet.isGameInProgress();
            }

            return true;
        }

        return false;
    }

    public final void resetSelection() {
        this.layout = layouts[0];
        this.selected = 0;

        // With no game in progress, the Continue entry at 0 is disabled, so the selection starts
        // on New Game at 1.
        while(!this.isEnabled(this.selected)) {
            ++this.selected;
        }

    }

    /**
     * Direction 1 steps forward and any other value steps back, wrapping at both ends and
     * repeating past disabled entries. For example, with 8 entries and selected 0, a step back
     * gives (0 - 1 + 8) % 8 = 7.
     */
    public final void moveSelection(int direction) {
        do {
            if (direction == 1) {
                this.selected = (this.selected + 1) % this.layout.size();
            } else {
                this.selected = (this.selected - 1 + this.layout.size()) % this.layout.size();
            }
        } while(!this.isEnabled(this.selected));

    }

    public void showHelp() {
        this.midlet.gameState = MainMIDlet.STATE_HELP;
        this.scrollOffset = 0;
    }

    public void showHighScores() {
        this.midlet.gameState = MainMIDlet.STATE_HIGH_SCORES;
    }

    public void showAbout() {
        this.midlet.gameState = MainMIDlet.STATE_ABOUT;
        this.page = 0;
    }

    /**
     * Only 1 and -1 have an effect: -1 clears soundOn and stops all playback, and 1 sets soundOn
     * and plays sound 6 exclusively.
     */
    public void applySound() {
        switch (this.soundState) {
            case -1:
                this.midlet.soundOn = false;
                this.midlet.sound.stopAll();
                break;
            case 1:
                this.midlet.soundOn = true;
                this.midlet.sound.playExclusive(6);
        }

    }

    /**
     * Both branches clear backgroundLoaded so the background is drawn again on the next screen.
     * With a game in progress, the level is loaded only once (freshStart) and restarted if an
     * exit was pending.
     */
    public void onContinue() {
        if (this.midlet.gameInProgress) {
            if (this.midlet.freshStart) {
                this.midlet.freshStart = false;
                this.midlet.world.loadLevel();
            }

            this.midlet.world.backgroundLoaded = false;
            if (this.midlet.exiting) {
                this.midlet.world.restartLevel();
                this.midlet.exiting = false;
            }

            this.midlet.gameState = MainMIDlet.STATE_PLAY;
            this.midlet.sound.stopAll();
        } else {
            this.midlet.world.backgroundLoaded = false;
            this.midlet.gameState = MainMIDlet.STATE_MENU;
        }

    }

    /**
     * The level is set to 1 before restartLevel so that the restart builds the first level.
     */
    public void startNewGame() {
        this.midlet.sound.stopAll();
        this.midlet.gameInProgress = true;
        this.midlet.gameState = MainMIDlet.STATE_PLAY;
        this.midlet.world.level = 1;
        this.midlet.world.restartLevel();
    }

    /**
     * The index is stored as selected before any check, so the highlight moves even when the menu
     * is inactive or the entry is disabled and nothing runs.
     */
    public final void activate(int index) {
        this.selected = index;
        if (this.active != 0) {
            if (this.isEnabled(index)) {
                switch (this.layout.actions[index]) {
                    case ACTION_CONTINUE:
                        this.onContinue();
                        break;
                    case ACTION_NEW_GAME:
                        this.midlet.startNewGame();
                        break;
                    case ACTION_ABOUT:
                        this.showAbout();
                        break;
                    case ACTION_HIGH_SCORES:
                        this.showHighScores();
                        break;
                    case ACTION_HELP:
                        this.showHelp();
                        break;
                    case ACTION_SOUND:
                        // The sign flip and applySound must stay together, or soundOn and playback
                        // would disagree with the label drawMenu shows.
                        this.soundState *= -1;
                        this.applySound();
                        break;
                    case ACTION_VIBRA:
                        // vibrate is called after the flip, so it runs with the new vibraState
                        // already in place.
                        this.vibraState *= -1;
                        this.midlet.vibrate();
                        break;
                    case ACTION_NAME:
                        this.midlet.cycleBlink();
                        break;
                    case ACTION_EXIT:
                        this.midlet.exitGame();
                }

            }
        }
    }

    // Draws a text resource with a one-pixel shadow.
    public void drawTextId(Graphics g, int x, int y, int color, int anchor, int id) {
        // The shadow is drawn first, one pixel down and right, so the coloured text lands on top.
        g.setColor(this.shadowColor);
        g.drawString(TextResources.getText(id), x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(TextResources.getText(id), x, y, anchor);
    }

    /**
     * Same two-pass shadow drawing as drawTextId, but for a string built at run time, such as a
     * score or a single name letter.
     */
    public void drawText(Graphics g, int x, int y, int color, int anchor, String text) {
        g.setColor(this.shadowColor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public void drawMenu(Graphics g) {
        // Rows begin 4 pixels above introOffset and go down by one lineHeight each.
        int y = this.midlet.world.introOffset - 4;
        // Font.getFont(0, 0, 8) asks for the system face, plain style, small size. It is only
        // applied to g on 128-pixel-wide screens; other widths keep whatever font g already has.
        this.font = Font.getFont(0, 0, 8);
        this.lineHeight = this.font.getHeight();
        if (this.midlet.screenWidth == 128) {
            g.setFont(this.font);
            this.lineHeight = this.font.getHeight();
        }

        if (this.active != 0) {
            int rowHeight = this.lineHeight;

            // The row's y moves down by rowHeight in the loop update, while i is advanced at the
            // end of the body.
            for(int i = 0; i < this.layout.size(); y += rowHeight) {
                boolean sel = i == this.selected;
                int color = this.normalColor;
                // The disabled check comes before the selection check, so a disabled entry never
                // shows the selected colour.
                if (!this.isEnabled(i)) {
                    color = this.dimColor;
                } else if (sel) {
                    color = this.selectedColor;
                }

                // Positions 3 and 4 ignore textIds and choose their label from the current sound
                // or vibra state.
                switch (i) {
                    case 3:
                        switch (this.soundState) {
                            case -1:
                                // Anchor 17 is HCENTER | TOP, so the text is centred on centerX
                                // with its top at y.
                                this.drawTextId(g, this.midlet.centerX, y, color, 17, TextResources.TEXT_SOUND_OFF);
                                break;
                            case 1:
                                this.drawTextId(g, this.midlet.centerX, y, color, 17, TextResources.TEXT_SOUND_ON);
                        }
                        break;
                    case 4:
                        switch (this.vibraState) {
                            case -1:
                                this.drawTextId(g, this.midlet.centerX, y, color, 17, TextResources.TEXT_VIBRA_OFF);
                                break;
                            case 1:
                                this.drawTextId(g, this.midlet.centerX, y, color, 17, TextResources.TEXT_VIBRA_ON);
                        }
                        break;
                    default:
                        this.drawTextId(g, this.midlet.centerX, y, color, 17, this.layout.textIds[i]);
                }

                ++i;
            }
        }
    }

    public void drawHelp(Graphics g) {
        int y = this.midlet.world.introOffset - 2;
        int anchor = 17;
        int lines = 8;
        if (this.midlet.screenWidth == 128) {
            g.setFont(this.font);
        }

        // Each scroll step skips eight ids. For example, scrollOffset 2 starts at 35 + 2 * 8 = 51
        // and draws ids 51 to 58.
        int firstLine = TextResources.TEXT_HELP_TOOLS + this.scrollOffset * lines;
        int drawn = 0;

        for(int i = firstLine; drawn < lines; y += this.lineHeight) {
            // Help lines are centred 4 pixels left of the screen centre.
            this.drawTextId(g, this.midlet.centerX - 4, y, this.normalColor, anchor, i);
            ++i;
            ++drawn;
        }

    }

    public void drawHighScores(Graphics g) {
        HighScoreTable table = this.midlet.highScores;
        boolean editing = this.midlet.newHighScore;
        int w = this.midlet.screenWidth;
        int x = 7;
        int xa = 55;
        int xb = 105;
        if (this.midlet.screenWidth == 128) {
            g.setFont(this.font);
        }

        // On screens wider than 128 pixels, all three columns move 24 pixels right together.
        if (w > 128) {
            x += 24;
            xa += 24;
            xb += 24;
        }

        byte headerY = this.midlet.world.introOffset;
        this.drawTextId(g, x, headerY, this.normalColor, 0, TextResources.TEXT_NAME);
        // Ids 10 and 11 are the score and level column headers.
        this.drawTextId(g, xa, headerY, this.normalColor, 0, 10);
        this.drawTextId(g, xb, headerY, this.normalColor, 0, 11);
        // The first row sits one line plus 6 pixels below the header.
        int y = headerY + (this.lineHeight + 6);

        for(int i = 0; i < 5; ++i) {
            if (editing && i == table.currentRow) {
                // the name being entered is drawn letter by letter, highlighting the cursor
                for(int j = 0; j < 3; ++j) {
                    // The three letters go at x, x + 8 and x + 16, so currentName must be at least
                    // three characters long.
                    String letter = table.currentName.substring(j, j + 1);
                    if (j == this.midlet.canvas.cursor) {
                        this.drawText(g, x + j * 8, y, this.selectedColor, 0, letter);
                    } else {
                        this.drawText(g, x + j * 8, y, this.normalColor, 0, letter);
                    }
                }
            } else {
                // scoreTable picks the table and must be 0 to 2.
                this.drawText(g, x, y, this.normalColor, 0, table.getName(this.midlet.scoreTable, i));
            }

            // Index 0 of a row holds the score; index 1 holds the level, which getLevel reads.
            this.drawText(g, xa, y, this.normalColor, 0, Integer.toString(table.scores[this.midlet.scoreTable][i][0]));
            this.drawText(g, xb, y, this.normalColor, 0, Integer.toString(table.getLevel(this.midlet.scoreTable, i)));
            y += this.lineHeight;
        }

    }

    public void drawAbout(Graphics g) {
        int y = this.midlet.world.introOffset;
        int startIndex = TextResources.TEXT_COPYRIGHT;
        int linesPerPage = 7;
        if (this.midlet.screenWidth == 128) {
            g.setFont(this.font);
        }

        int visibleCount;
        int idx;
        switch (this.page) {
            case 0:
                visibleCount = 0;

                for(idx = startIndex; visibleCount < linesPerPage; y += this.lineHeight) {
                    this.drawTextId(g, this.midlet.centerX, y, this.normalColor, 17, idx);
                    ++idx;
                    ++visibleCount;
                }
                break;
            case 1:
                visibleCount = 0;

                // Page 1 continues straight after page 0's seven lines, at id 20.
                for(idx = startIndex + 7; visibleCount < linesPerPage; y += this.lineHeight) {
                    this.drawTextId(g, this.midlet.centerX, y, this.normalColor, 17, idx);
                    ++idx;
                    ++visibleCount;
                }
        }

    }

    // Text ids shown for each menu entry and the action each entry triggers.
    private static final class MenuLayout {
        final int[] textIds;
        final byte[] actions;

        public MenuLayout(int[] textIds, byte[] actions) {
            this.textIds = textIds;
            this.actions = actions;
        }

        public final int size() {
            return this.textIds.length;
        }
    }
}
