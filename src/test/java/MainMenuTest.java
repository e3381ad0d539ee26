/*
 * Walks the main menu of a new game on memory stores: the colours of its eight rows, moving with
 * 2, 8 and the arrows, wrapping past both ends while the dimmed Continue is skipped, opening High
 * Scores with SELECT, About with # and Help with 5, coming back with 5 or *, and leaving with
 * SOFT2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public class MainMenuTest {
    @Test
    public void theMenuMovesWrapsSkipsContinueActivatesAndExits() {
        Phone phone = Phone.startInMenu("memory");
        MainMIDlet midlet = phone.midlet;
        GameMenu menu = midlet.menu;
        // The first row's band starts 4 pixels above introOffset, and each row is lineHeight tall.
        int top = midlet.world.introOffset - 4;
        // eight entries: "Continue" dimmed and "New Game" selected
        assertTrue(phone.drawn(menu.dimColor, top, top + menu.lineHeight));
        assertTrue(phone.drawn(menu.selectedColor, top + menu.lineHeight, top + 2 * menu.lineHeight));
        assertTrue(phone.drawn(menu.normalColor, top + 7 * menu.lineHeight, top + 8 * menu.lineHeight));

        // From New Game (1), 2 goes up past the disabled Continue and wraps to entry 7; DOWN wraps
        // back to 1.
        phone.press(ButtonName.KEY_NUM2);
        assertEquals(7, menu.selected);
        phone.press(ButtonName.DOWN);
        assertEquals(1, menu.selected);
        phone.press(ButtonName.KEY_NUM8, ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_HIGH_SCORES, midlet.gameState);
        phone.press(ButtonName.KEY_NUM5);
        assertEquals(MainMIDlet.STATE_MENU, midlet.gameState);
        // Three UPs from entry 2 pass 1 and 7 to 6, skipping Continue, and # opens About.
        phone.press(ButtonName.UP, ButtonName.UP, ButtonName.UP, ButtonName.KEY_POUND);
        assertEquals(MainMIDlet.STATE_ABOUT, midlet.gameState);
        phone.press(ButtonName.KEY_STAR);
        phone.press(ButtonName.UP, ButtonName.KEY_NUM5);
        assertEquals(MainMIDlet.STATE_HELP, midlet.gameState);
        phone.press(ButtonName.KEY_STAR);

        phone.press(ButtonName.SOFT2);
        // SOFT2 leaves, after which the current MIDlet is no longer this one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
