/*
 * Checks, across two starts of the game on file-kept record stores, that leaving from the menu
 * keeps the game in progress, the sound setting and the high scores, and that the next start
 * offers Continue back into the same level, lives and score. The first start plays level 1 with
 * known keys, turns sound off in the menu and leaves through its last entry. A security manager
 * refuses the host's exit so the same JVM can start the game again, and the @After method removes
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

public class ExitRestartTest {
    @After
    public void letTheTestsEnd() {
        // Removing the exit-refusing manager lets later tests, and the JVM itself, exit as usual.
        System.setSecurityManager(null);
    }

    @Test
    public void exitSavesTheGameAndTheNextStartContinuesIt() {
        // Deleting the kept records first makes this a first run, which the default values
        // asserted below depend on.
        Phone.clearRecordStores();
        // The host's --quit ends the program as soon as the game says it is destroyed, as a phone
        // may; that exit is refused here, so that the next start shows what was saved before it.
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission allows everything else, so only the exit is refused.
            public void checkPermission(Permission permission) {}

            public void checkExit(int status) {
                throw new SecurityException();
            }
        });
        Phone phone = Phone.startInMenu("file --quit");
        MainMIDlet first = phone.midlet;
        LevelScreen world = first.world;
        // a first run, with no record stores yet
        assertFalse(first.gameInProgress);
        // Defaults of a first run: sound on, entry 1 (New Game) selected, and the seeded name in
        // the top row of table 0.
        assertTrue(first.soundOn);
        assertEquals(1, first.menu.selected);
        assertEquals("ABC", first.highScores.getName(0, 0));

        // SELECT starts a new game and 5 clears GET READY; the test then waits up to 10 seconds
        // for the won level's stats.
        phone.press(ButtonName.SELECT, ButtonName.KEY_NUM5, ButtonName.KEY_NUM7);
        assertTrue(phone.waitFor(() -> world.levelWon && world.statsShown, 10000));
        // The expected lives of 2 after these keys are checked again after the restart, so they
        // must be kept, not reset to a new game's 3.
        phone.press(ButtonName.KEY_NUM5, ButtonName.KEY_NUM5, ButtonName.KEY_NUM9);
        assertTrue(phone.waitFor(() -> world.levelDone, 5000));
        phone.press(ButtonName.KEY_NUM5);
        assertEquals(2, world.level);
        assertEquals(2, world.livesLeft);
        int score = world.score;
        assertTrue(score > 0);
        // Puts 5000 into table 1 at level 2, which the second start reads back from
        // scores[1][0][0].
        first.highScores.addScore(1, 5000, 2);

        // # pauses into the menu with entry 0 selected; three DOWNs reach entry 3, whose SELECT
        // turns sound off.
        phone.press(ButtonName.KEY_POUND, ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
        assertFalse(first.soundOn);
        // Four more DOWNs reach entry 7, the last, whose SELECT leaves; the current MIDlet then
        // differs from the first.
        phone.press(ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN, ButtonName.DOWN, ButtonName.SELECT);
        assertNotSame(first, MIDletBridge.getCurrentMIDlet());

        // The second start uses the same file stores but without --quit.
        phone = Phone.startInMenu("file");
        MainMIDlet second = phone.midlet;
        assertTrue(second.gameInProgress);
        assertFalse(second.soundOn);
        assertEquals(-1, second.menu.soundState);
        assertEquals(5000, second.highScores.scores[1][0][0]);
        // UP from the default entry 1 reaches Continue, now enabled, and SELECT resumes the kept
        // level.
        phone.press(ButtonName.UP, ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_PLAY, second.gameState);
        assertEquals(2, second.world.level);
        assertEquals(2, second.world.livesLeft);
        assertEquals(score, second.world.score);
    }
}
