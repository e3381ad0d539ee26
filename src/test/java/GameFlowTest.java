/*
 * Drives one game, started once on memory record stores, through new game, pause and resume, game
 * over and high-score name entry, pressing keys through the emulator and reading the MIDlet's
 * fields and the screen's pixels. Before each test the state is forced back to the menu and the
 * selection reset, so the SELECT there starts a new game at level 1, behind GET READY. The private
 * helpers tell a parked game loop from a running one by whether world.introTime moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ButtonName;

/** New game, pause, game over and the high-score entry, on one game started for the class. */
public class GameFlowTest {
    /**
     * Colour of GET READY and GAME OVER, matched with Phone's tolerance of under 32 a channel.
     */
    private static final int YELLOW = 0xffff00;
    private static Phone phone;
    private static MainMIDlet midlet;
    private static LevelScreen world;

    @BeforeClass
    public static void start() {
        phone = Phone.startInMenu("memory");
        midlet = phone.midlet;
        world = midlet.world;
    }

    @Before
    public void newGame() {
        // Setting the state directly ends whatever the last test left, play, game over or name
        // entry, without playing it out.
        midlet.gameState = MainMIDlet.STATE_MENU;
        midlet.menu.resetSelection();
        phone.press(ButtonName.SELECT);
    }

    @Test
    public void newGameStartsLevelOneWithThreeLivesBehindGetReady() {
        assertEquals(MainMIDlet.STATE_PLAY, midlet.gameState);
        assertEquals(1, world.level);
        assertEquals(0, world.score);
        assertEquals(3, world.livesLeft);
        // Sound player 5 is expected to be playing once the new game starts.
        assertEquals(Player.STARTED, midlet.sound.players[5].getState());
        assertTrue(world.readyMessage);
        // GET READY is looked for in the 12 pixel rows from the screen's vertical middle.
        int middle = midlet.screenHeight / 2;
        assertTrue(phone.drawn(YELLOW, middle, middle + 12));
        // levelTimer standing still for half a second shows the countdown is held while GET READY
        // is up.
        long releaseIn = world.levelTimer;
        Phone.sleep(500);
        assertEquals(releaseIn, world.levelTimer);

        phone.press(ButtonName.KEY_NUM5);
        assertFalse(world.readyMessage);
        assertFalse(phone.drawn(YELLOW, middle, middle + 12));
        assertTrue(world.levelTimer < releaseIn);
    }

    @Test
    public void pauseOpensTheMenuAndContinueGoesBackToTheLevel() throws Exception {
        // The player moves before playerX is noted, and pause and resume must leave that position
        // as it is.
        phone.press(ButtonName.KEY_NUM5, ButtonName.KEY_NUM6);
        int playerX = world.playerX;
        // # pauses into the menu with Continue (entry 0) selected, and the countdown is held
        // there.
        phone.press(ButtonName.KEY_POUND);
        assertEquals(MainMIDlet.STATE_MENU, midlet.gameState);
        assertEquals(0, midlet.menu.selected);
        long releaseIn = world.levelTimer;
        Phone.sleep(500);
        assertEquals(releaseIn, world.levelTimer);
        phone.press(ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_PLAY, midlet.gameState);
        assertTrue(world.levelTimer < releaseIn);
        assertEquals(playerX, world.playerX);

        // SOFT2 opens the same menu, and 5 takes the selected Continue.
        phone.press(ButtonName.SOFT2);
        assertEquals(MainMIDlet.STATE_MENU, midlet.gameState);
        phone.press(ButtonName.KEY_NUM5);
        assertEquals(MainMIDlet.STATE_PLAY, midlet.gameState);

        // Pausing through the host and hiding the canvas must each park the game in the menu with
        // its loop stopped; startApp and showNotify restart the loop but leave the menu up, so
        // SELECT is still needed to resume.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertParked();
        MIDletBridge.getMIDletAccess().startApp();
        assertRunning();
        midlet.canvas.hideNotify();
        assertParked();
        midlet.canvas.showNotify();
        assertRunning();
        phone.press(ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_PLAY, midlet.gameState);
        assertEquals(playerX, world.playerX);
    }

    /**
     * Parked: after 200 ms to settle, introTime does not move over the next 300 ms.
     */
    private static void assertParked() {
        assertEquals(MainMIDlet.STATE_MENU, midlet.gameState);
        Phone.sleep(200);
        long time = world.introTime;
        Phone.sleep(300);
        assertEquals(time, world.introTime);
    }

    /**
     * Running: introTime advances at least 300 ms during a 500 ms sleep, leaving room for
     * scheduling delays.
     */
    private static void assertRunning() {
        Phone.sleep(200);
        long time = world.introTime;
        Phone.sleep(500);
        assertTrue(world.introTime - time >= 300);
    }

    @Test
    public void withNoLifeLeftDyingEndsTheGame() {
        phone.press(ButtonName.KEY_NUM5);
        // With no life left, the loss after the 9 key is expected to end the game within 5
        // seconds.
        world.livesLeft = 0;
        phone.press(ButtonName.KEY_NUM9);
        assertTrue(phone.waitFor(() -> midlet.gameState == MainMIDlet.STATE_GAME_OVER, 5000));
        // A score of 0 earns no high score, so there is no name entry; GAME OVER is drawn one menu
        // line above the middle.
        assertFalse(midlet.newHighScore);
        int gameOverY = midlet.screenHeight / 2 - midlet.menu.lineHeight;
        assertTrue(phone.drawn(YELLOW, gameOverY, gameOverY + 12));
        // 5 leaves GAME OVER for the menu, with New Game (entry 1) selected.
        phone.press(ButtonName.KEY_NUM5);
        assertEquals(MainMIDlet.STATE_MENU, midlet.gameState);
        assertEquals(1, midlet.menu.selected);
    }

    @Test
    public void aScoreAboveTheFifthRowIsEnteredUnderANameAndKept() {
        phone.press(ButtonName.KEY_NUM5);
        // 1000 points beat the fifth row of the default table, so the game goes to name entry
        // instead of GAME OVER.
        world.score = 1000;
        world.livesLeft = 0;
        phone.press(ButtonName.KEY_NUM9);
        assertTrue(phone.waitFor(() -> midlet.gameState == MainMIDlet.STATE_NAME_ENTRY, 5000));
        HighScoreTable table = midlet.highScores;
        assertEquals("AAA", table.currentName);
        assertEquals(0, midlet.canvas.cursor);
        // The new row, index 4, lies four lines below the first table row; while the cursor is on
        // the first letter, pixels 31 to 39 show the selected colour.
        int rowY = world.introOffset + midlet.menu.lineHeight + 6 + 4 * midlet.menu.lineHeight;
        assertTrue(Phone.drawn(phone.screen(), midlet.menu.selectedColor, 31, 39, rowY, rowY + 10));

        // DOWN turns the first A into B, RIGHT moves the cursor, 2 steps the second A back to a
        // space, and 8 twice turns the third A into B and then C.
        phone.press(ButtonName.DOWN, ButtonName.RIGHT, ButtonName.KEY_NUM2, ButtonName.RIGHT, ButtonName.KEY_NUM8, ButtonName.KEY_NUM8);
        assertEquals("B C", table.currentName);
        // SELECT keeps the name and shows the high scores, where the row is no longer highlighted.
        phone.press(ButtonName.SELECT);
        assertEquals(MainMIDlet.STATE_HIGH_SCORES, midlet.gameState);
        assertFalse(Phone.drawn(phone.screen(), midlet.menu.selectedColor, 31, 39, rowY, rowY + 10));
        // A new table reads the records back, showing the entry was stored and not only held by
        // the MIDlet.
        HighScoreTable stored = new HighScoreTable();
        assertEquals("B C", stored.getName(0, 4));
        assertEquals(1000, stored.scores[0][4][0]);
        assertEquals(1, stored.getLevel(0, 4));
    }
}
