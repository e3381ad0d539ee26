/*
 * Exercises the play rules on one game begun for the class, with the game's own loop parked so the
 * test runs each frame with a fixed frame time. Each test first restarts a shipped level or lays a
 * small map over level 1 or 21 with Maps, since all share one world; it then plays key strings,
 * where each digit is tapped and '.' waits eight frames, and checks the player's cell, map codes
 * and the world's counters and flags. Drawing is checked in the test's own frame image, with the
 * HUD digits read back through a strip whose cells each have their own colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test a play job, on a game started for the class whose frames the test runs. */
public class PlayJobsTest {
    /**
     * Colour of the messages that drawnAt looks for.
     */
    private static final int YELLOW = 0xffff00;
    private static Phone phone;
    private static MainMIDlet midlet;
    private static LevelScreen world;

    @BeforeClass
    public static void newGame() {
        phone = Phone.playing();
        midlet = phone.midlet;
        world = midlet.world;
    }

    /**
     * Cells are 16 pixels, so cell (col, row) is pixel (col * 16, row * 16).
     */
    static void assertPlayerAt(int col, int row) {
        assertEquals(col * 16, world.playerX);
        assertEquals(row * 16, world.playerY);
    }

    /**
     * Whether the colour appears in the 12 pixel rows from y, across the full 176-pixel width of
     * the test's frame.
     */
    static boolean drawnAt(int rgb, int y) {
        return Phone.drawn(phone.frame(), rgb, 0, 176, y, y + 12);
    }

    @Test
    public void thePlayerWalksClimbsJumpsFallsAndDiesOnThorns() {
        // 5 clears GET READY; the asserted cells trace walking to the ladder column 4, climbing a
        // row, stepping to (5,2), jumping to (7,2), going left over the gap at column 6 and
        // falling to (6,4), then walking onto the thorn at column 9.
        phone.map(1, "............",
                     "....T.......",
                     ".P..l.......",
                     "####l#.#####",
                     "....l....t..",
                     "############");
        phone.play("5666");
        assertPlayerAt(4, 2);
        phone.play("2");
        assertPlayerAt(4, 1);
        phone.play("86");
        assertPlayerAt(5, 2);
        phone.play("3.");
        assertPlayerAt(7, 2);
        phone.play("4.");
        assertPlayerAt(6, 4);
        assertFalse(world.dying);
        phone.play("666");
        assertPlayerAt(9, 4);
        assertTrue(world.dying);

        // A thorn right under the player's start kills it as soon as play begins.
        phone.map(1, "............",
                     ".P..........",
                     "#t##########");
        phone.play("5.");
        assertTrue(world.dying);
    }

    @Test
    public void itemsArePickedUpDroppedSwappedAndAnimalsPutDownTurnTheRabbits() {
        phone.map(1, "............",
                     "G..PAB.b...H",
                     "############");
        // Codes follow Maps' table: 120 is an empty cell, 107 is A, 103 is B and 74 is b; 565
        // picks A up and empties its cell.
        phone.play("565");
        assertEquals(120, Maps.at(world, 4, 1));
        assertTrue(world.grabbable);
        // On B, 5 swaps: A goes down where B was and B is held.
        phone.play("65");
        assertEquals(107, Maps.at(world, 5, 1));
        // On an empty cell 5 puts B down, leaving nothing held.
        phone.play("65");
        assertEquals(103, Maps.at(world, 6, 1));
        assertFalse(world.holdingBlock);
        // 5 on b carries it off, and one cell on it is put down at column 8.
        phone.play("65");
        assertTrue(world.carryingBlock);
        assertEquals(120, Maps.at(world, 7, 1));
        phone.play("65");
        assertEquals(74, Maps.at(world, 8, 1));

        // After 7, for 200 frames no rabbit passes column 8, where b lies, so all three remain and
        // the level is not done.
        phone.play("7");
        for (int frame = 0; frame < 200; frame++) {
            phone.frames(1);
            for (int i = 0; i < world.monsterCount; i++) {
                assertTrue(world.monsters[i].pixelX < 8 * 16);
            }
        }
        assertEquals(3, world.rabbitsRemaining);
        assertFalse(world.levelDone);
    }

    @Test
    public void theAxeCutsTheThornsOutOfTheRabbitsWay() throws Exception {
        // Level 2 has the thorn code 9 at (4,2); its solution empties that cell and wins the
        // level.
        phone.level(2);
        assertEquals(9, Maps.at(world, 4, 2));
        phone.play(Phone.solution(2));
        assertEquals(120, Maps.at(world, 4, 2));
        assertTrue(phone.framesUntil(() -> world.levelDone, 500));
        assertTrue(world.levelWon);
    }

    @Test
    public void theClockAddsAMinuteAndTheHeartALife() {
        // Walking onto C and then L uses each up and empties its cell.
        phone.map(1, "............",
                     "G..PCL......",
                     "############");
        phone.play("5");
        long releaseIn = world.levelTimer;
        phone.play("6");
        // More than 59000 rather than 60000 leaves room for the frames run between the two
        // readings.
        assertTrue(world.levelTimer > releaseIn + 59000);
        assertEquals(120, Maps.at(world, 4, 1));
        phone.play("6");
        assertEquals(4, world.livesLeft);
        assertEquals(120, Maps.at(world, 5, 1));
    }

    @Test
    public void theGateOpensWhenTheTimerEndsTheRabbitsGoHomeAndTheHudShowsIt() {
        phone.level(1);
        phone.play("5");
        // 62500 ms, a little less after a frame, shows as 01:02.
        world.levelTimer = 62500;
        phone.frames(1);
        // The strip is swapped in after a frame so the digits drawn by the next one can be read by
        // colour; on level 1 both counts show 03.
        world.smallDigits = digitStrip();
        phone.frames(1);
        assertEquals("03", menu(world.hudLevelX, 2));
        assertEquals("03", menu(world.hudKeysX, 2));
        assertEquals("01:02", menu(world.hudTimeX, 5));

        world.levelTimer = 1000;
        // With a second left the gate cell (0,2) must turn to code 47 within 20 frames; then one
        // rabbit goes home, the count shows 02, and the level is won within 200 more frames.
        assertTrue(phone.framesUntil(() -> Maps.at(world, 0, 2) == 47, 20));
        assertTrue(phone.framesUntil(() -> world.rabbitsRemaining == 2, 200));
        world.smallDigits = digitStrip();
        phone.frames(1);
        assertEquals("02", menu(world.hudKeysX, 2));
        assertTrue(phone.framesUntil(() -> world.levelDone, 200));
        assertTrue(world.levelWon);
    }

    /** A digit strip for the HUD whose cells, ':' the eleventh, are each a colour of their own. */
    private static Image digitStrip() {
        // Cell k is filled with 0x100000 * (k + 1), so red's top four bits read back k + 1; cell
        // 10, the colon, is 0xB00000.
        Image strip = Image.createImage(world.smallDigitWidth, 11 * world.smallDigitHeight);
        Graphics g = strip.getGraphics();
        for (int cell = 0; cell < 11; cell++) {
            g.setColor(0x100000 * (cell + 1));
            g.fillRect(0, cell * world.smallDigitHeight, world.smallDigitWidth, world.smallDigitHeight);
        }
        return strip;
    }

    private static String menu(int x, int length) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < length; i++) {
            // Sampling each digit's left column on the HUD's second line gives the cell index, and
            // '0' + 10 is ':', the character after '9'.
            int cell = (phone.frame().getRGB(x + i * world.smallDigitWidth, world.hudY + world.hudLineGap) >> 20 & 15) - 1;
            text.append((char) ('0' + cell));
        }
        return text.toString();
    }

    @Test
    public void theWifeComesOutShootsNearbyAndIsKnockedOutByTheAxe() {
        phone.map(21, "............",
                      "P.A....W....",
                      "############");
        // On level 21 the map puts the wife at column 7; she must stay put until timeLimit falls
        // below 100, move within two frames after, and bring energy below 100 within 200 frames.
        phone.play("56650");
        int wifeX = world.wife.pixelX;
        assertTrue(phone.framesUntil(() -> world.timeLimit < 100, 120));
        assertEquals(wifeX, world.wife.pixelX);
        assertTrue(phone.framesUntil(() -> world.wife.pixelX != wifeX, 2));
        assertTrue(phone.framesUntil(() -> world.energy < 100, 200));
        // At most four presses of 6 must knock her out.
        for (int swing = 0; swing < 4 && world.wife.visible; swing++) {
            phone.play("6");
        }
        assertFalse(world.wife.visible);
    }

    @Test
    public void aWonLevelCountsUpItsPointsAndTheNextKeyStartsTheNext() throws Exception {
        phone.level(15);
        // The top-left pixel tells the screens apart: 0x103010 in play, 0x401010 on the next
        // level's intro fade and 0x101040 behind GET READY.
        assertEquals(0x103010, phone.frame().getRGB(8, 8) & 0xffffff);
        phone.play(Phone.solution(15));
        assertTrue(phone.framesUntil(() -> world.levelDone, 500));
        assertTrue(world.levelWon);
        phone.frames(1);
        // Points are counted up over frames, so just after the win the saved part lags behind the
        // total.
        assertTrue(world.levelPointsSaved < world.levelPoints);
        // The next level must start with the old score plus level points, time bonus and rabbit
        // bonus, taken before counting ends.
        int total = world.score + world.levelPoints + world.timeBonus + world.rabbitBonus;
        // The first 5 shows the stats with the time bonus counted; the second starts level 16.
        phone.tap('5');
        assertTrue(world.statsShown);
        assertEquals(world.timeBonus, world.timeBonusSaved);

        phone.tap('5');
        assertEquals(16, world.level);
        assertEquals(total, world.score);
        assertTrue(world.showingIntroFade);
        assertEquals(0x401010, phone.frame().getRGB(8, 8) & 0xffffff);
        phone.tap('5');
        assertFalse(world.showingIntroFade);
        assertTrue(world.readyMessage);
        assertEquals(0x101040, phone.frame().getRGB(8, 8) & 0xffffff);
    }

    @Test
    public void aLostLevelCostsALifeAndAKeyRestartsIt() throws Exception {
        phone.level(2);
        // 57 loses level 2 within 200 frames; livesLeft is expected to be 2 and the message is
        // drawn at the middle.
        phone.play("57");
        assertTrue(phone.framesUntil(() -> world.levelDone, 200));
        assertFalse(world.levelWon);
        assertEquals(2, world.livesLeft);
        assertTrue(drawnAt(YELLOW, midlet.screenHeight / 2));
        // 5 restarts the level with its shipped map, the thorn back at (4,2), and winning it keeps
        // the lives.
        phone.tap('5');
        assertFalse(world.levelDone);
        assertEquals(9, Maps.at(world, 4, 2));
        phone.play(Phone.solution(2));
        assertTrue(phone.framesUntil(() -> world.levelDone, 500));
        assertTrue(world.levelWon);
        assertEquals(2, world.livesLeft);
    }

    @Test
    public void afterTheLastLevelTheGameIsWonAndEndsThroughTheHighScores() throws Exception {
        phone.level(30);
        // 5000 points reach the top row, so after the taps past the stats the game is won and the
        // next tap opens name entry for row 0 at level 30.
        world.score = 5000;
        phone.play(Phone.solution(30));
        assertTrue(phone.framesUntil(() -> world.levelDone, 500));
        phone.tap('5');
        phone.tap('5');
        assertTrue(world.gameWon);
        assertTrue(drawnAt(YELLOW, midlet.screenHeight / 2 - 6));
        phone.tap('5');
        assertEquals(MainMIDlet.STATE_NAME_ENTRY, midlet.gameState);
        assertTrue(midlet.newHighScore);
        assertEquals(30, midlet.highScores.getLevel(0, 0));
        // Putting the state back to play keeps later tests, which share the game, out of name
        // entry.
        midlet.gameState = MainMIDlet.STATE_PLAY;
    }

    @Test
    public void theStarShowsTheToolHintsUntilAKeyIsPressed() {
        phone.level(1);
        // * shows the tool hints, with grey in the top ten rows and yellow at y 20; the next key,
        // 6, closes them without moving the player from (2,2).
        phone.play("5*");
        assertTrue(world.showingToolHints);
        assertTrue(Phone.drawn(phone.frame(), 0x555555, 0, 176, 0, 10));
        assertTrue(drawnAt(YELLOW, 20));
        phone.play("6");
        assertFalse(world.showingToolHints);
        assertPlayerAt(2, 2);
        assertFalse(drawnAt(YELLOW, 20));
    }
}
