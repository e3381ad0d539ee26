/*
 * Checks the menu's pages and rules on one game started for the class on memory stores. Before
 * each test the state goes back to the menu with the default selection, so a test may pick an
 * entry by setting menu.selected. High scores are read from screen pixels, Help and About pages
 * are compared as whole-screen pixel arrays, the selection rules are driven through moveSelection,
 * and the name editor gets key codes straight through the canvas instead of the emulator's input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonName;

/** The menu's pages and rules, on one game started for the class. */
public class MenuPagesTest {
    private static Phone phone;
    private static MainMIDlet midlet;

    @BeforeClass
    public static void start() {
        phone = Phone.startInMenu("memory");
        midlet = phone.midlet;
    }

    @Before
    public void backToTheMenu() {
        // Forcing the state ends whatever the last test left, including name entry.
        midlet.gameState = MainMIDlet.STATE_MENU;
        midlet.menu.resetSelection();
    }

    @Test
    public void highScoresShowFiveRowsOfNameScoreAndLevel() {
        // 8 moves from New Game to High Scores, entry 2.
        phone.press(ButtonName.KEY_NUM8, ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_HIGH_SCORES, midlet.gameState);
        int white = midlet.menu.normalColor;
        int rowY = midlet.world.introOffset + midlet.menu.lineHeight + 6;
        // Column bounds in pixels: name 31 to 79, score 79 to 129, level 129 to 176; each of the
        // five rows must show white in all three.
        int[] columns = {31, 79, 129, 176};
        BufferedImage screen = phone.screen();
        for (int row = 0; row < 5; row++) {
            int y = rowY + row * midlet.menu.lineHeight;
            for (int column = 0; column < 3; column++) {
                assertTrue(Phone.drawn(screen, white, columns[column], columns[column + 1], y, y + 10));
            }
        }
        // Nothing white may appear from a sixth row down to pixel row 220, so no more than five
        // rows are listed.
        assertFalse(phone.drawn(white, rowY + 5 * midlet.menu.lineHeight, 220));
        phone.press(ButtonName.KEY_NUM5);
        assertEquals(MainMIDlet.STATE_MENU, midlet.gameState);
    }

    @Test
    public void helpTurnsItsTenPagesWith4And6() {
        // Entry 5 is Help.
        midlet.menu.selected = 5;
        phone.press(ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_HELP, midlet.gameState);
        int[] first = Phone.pixels(phone.screen());
        phone.press(ButtonName.KEY_NUM6);
        assertFalse(Arrays.equals(first, Phone.pixels(phone.screen())));
        // Ten presses of 6 in all end at scrollOffset 9, the tenth page, so paging stops at the
        // last page instead of wrapping.
        for (int i = 0; i < 9; i++) {
            phone.press(ButtonName.KEY_NUM6);
        }
        assertEquals(9, midlet.menu.scrollOffset);
        // Nine presses of 4 return to page 0, drawn pixel for pixel as at first.
        for (int i = 0; i < 9; i++) {
            phone.press(ButtonName.KEY_NUM4);
        }
        assertEquals(0, midlet.menu.scrollOffset);
        assertArrayEquals(first, Phone.pixels(phone.screen()));
    }

    @Test
    public void aboutTurnsItsTwoPagesWith4And6() {
        // Entry 6 is About.
        midlet.menu.selected = 6;
        phone.press(ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_ABOUT, midlet.gameState);
        int[] first = Phone.pixels(phone.screen());
        // Two presses of 6 leave page at 1, so About stops at its second page; one 4 returns to
        // the first.
        phone.press(ButtonName.KEY_NUM6, ButtonName.KEY_NUM6);
        assertEquals(1, midlet.menu.page);
        assertFalse(Arrays.equals(first, Phone.pixels(phone.screen())));
        phone.press(ButtonName.KEY_NUM4);
        assertEquals(0, midlet.menu.page);
        assertArrayEquals(first, Phone.pixels(phone.screen()));
    }

    @Test
    public void selectionSkipsTheDisabledContinueAndWraps() {
        GameMenu menu = midlet.menu;
        assertEquals(1, menu.selected);
        // moveSelection(0) moves up and 1 down: with no game in progress, up from 1 wraps to 7
        // past Continue and down from 7 wraps to 1.
        menu.moveSelection(0);
        assertEquals(7, menu.selected);
        menu.moveSelection(1);
        assertEquals(1, menu.selected);
        // With a game in progress Continue (0) can be selected; the flag is reset at the end
        // because the class's tests share the game.
        midlet.gameInProgress = true;
        menu.moveSelection(0);
        assertEquals(0, menu.selected);
        menu.moveSelection(0);
        assertEquals(7, menu.selected);
        midlet.gameInProgress = false;
    }

    @Test
    public void theNameEditorCyclesLettersDigitsAndSpaceAndWrapsTheCursor() {
        midlet.gameState = MainMIDlet.STATE_NAME_ENTRY;
        midlet.highScores.currentName = "Z9 ";
        // The name is preset, so editing starts from "Z9 " with the cursor on the first character.
        midlet.startNameEntry();
        GameCanvas canvas = midlet.canvas;
        // 8 and DOWN step a character forward through A to Z, 0 to 9, space and back to A: Z
        // becomes 0, 9 a space, the space A.
        canvas.keyPressed('8');
        canvas.keyPressed(GameCanvas.KEY_RIGHT);
        canvas.keyPressed('8');
        canvas.keyPressed(GameCanvas.KEY_RIGHT);
        canvas.keyPressed(GameCanvas.KEY_DOWN);
        assertEquals("0 A", midlet.highScores.currentName);
        // RIGHT from the last character wraps the cursor to 0, and LEFT from 0 wraps it to 2.
        canvas.keyPressed(GameCanvas.KEY_RIGHT);
        assertEquals(0, canvas.cursor);
        canvas.keyPressed(GameCanvas.KEY_LEFT);
        assertEquals(2, canvas.cursor);
        // 2 and UP step back, undoing each change, so the name returns to "Z9 " and the editor
        // stays in name entry.
        canvas.keyPressed('2');
        canvas.keyPressed(GameCanvas.KEY_LEFT);
        canvas.keyPressed(GameCanvas.KEY_UP);
        canvas.keyPressed(GameCanvas.KEY_LEFT);
        canvas.keyPressed('2');
        assertEquals("Z9 ", midlet.highScores.currentName);
        assertEquals(MainMIDlet.STATE_NAME_ENTRY, midlet.gameState);
    }
}
