/*
 * Walks the menu with key presses to turn sound off and later vibration off, checking the music
 * players and the vibration lengths recorded while tools are used in a level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.impl.ButtonName;

public class SoundVibraTest {
    @Test
    public void soundOffStopsThePlayingAndVibraOnShakesOnToolUse() {
        Phone phone = Phone.startInMenu("memory");
        MainMIDlet midlet = phone.midlet;
        // Player 6 is the tune already playing in the menu; keys 8, 8 and select turn sound off
        // and must stop it.
        assertEquals(Player.STARTED, midlet.sound.players[6].getState());
        phone.press(ButtonName.KEY_NUM8, ButtonName.KEY_NUM8, ButtonName.SELECT);
        assertFalse(midlet.soundOn);
        assertEquals(-1, midlet.menu.soundState);
        assertNotEquals(Player.STARTED, midlet.sound.players[6].getState());

        List<Integer> vibrations = Phone.recordVibrations();
        // Entering the game with sound off must not start player 5.
        phone.press(ButtonName.UP, ButtonName.UP, ButtonName.SELECT);
        assertNotEquals(Player.STARTED, midlet.sound.players[5].getState());
        // The level is changed between frames, so the game loop never runs on a half-restarted
        // level.
        phone.betweenFrames(() -> {
            midlet.world.level = 2;
            midlet.world.restartLevel();
        });
        phone.press(ButtonName.KEY_NUM5, ButtonName.KEY_NUM6, ButtonName.KEY_NUM5, ButtonName.KEY_NUM0);
        assertTrue(midlet.world.actionPending);
        // With vibration on, using a tool records a vibration of 100.
        assertTrue(vibrations.contains(100));

        phone.press(ButtonName.KEY_POUND, ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
        assertEquals(-1, midlet.menu.vibraState);
        vibrations.clear();
        // After vibration is switched off, the same tool use records 0 and no 100.
        phone.press(ButtonName.UP, ButtonName.UP, ButtonName.UP, ButtonName.UP, ButtonName.SELECT);
        phone.press(ButtonName.KEY_NUM0, ButtonName.KEY_NUM0);
        assertTrue(midlet.world.actionPending);
        assertTrue(vibrations.contains(0));
        assertFalse(vibrations.contains(100));
    }
}
