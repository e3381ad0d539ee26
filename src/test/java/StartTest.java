/*
 * Starts the game and waits up to 10000 for the intro to hand over to the main menu, where the
 * title tune on player 6 must be playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void theIntroEndsInTheMainMenuWithTheTitleTune() {
        Phone phone = Phone.start("memory");
        MainMIDlet midlet = phone.midlet;
        assertEquals(MainMIDlet.STATE_INTRO, midlet.gameState);

        assertTrue(phone.waitFor(() -> midlet.gameState == MainMIDlet.STATE_MENU, 10000));
        // The intro must have run at least 6000 and shown its second part and the title.
        assertTrue(midlet.world.introTime >= 6000);
        assertTrue(midlet.world.intro2Loaded && midlet.world.titleShown);
        assertEquals(Player.STARTED, midlet.sound.players[6].getState());
    }
}
