/*
 * Drives one game, started once for the whole class, through short levels and checks the
 * end-of-level rules on the shared world. Those rules are wins and losses from rabbit counts,
 * bonuses, time turned into points, overtime and the score's range. It also checks the wife's
 * timing and reach. Each test loads a level with phone.level or a custom map, feeds key strings
 * with play, then steps frames until a condition holds or a frame limit runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Counting rescues, winning and losing, bonuses, pickups, the score's range and the wife. */
public class PlayRulesTest {
    /**
     * Shared by every test, so each test must load its own level before it reads or sets state.
     */
    private static Phone phone;
    private static LevelScreen world;

    @BeforeClass
    public static void newGame() {
        phone = Phone.playing();
        world = phone.midlet.world;
    }

    /**
     * Loads the rows as a custom level, then presses 5 once, so each caller's key string starts
     * after that press.
     */
    private static void map(int level, String... rows) {
        phone.map(level, rows);
        phone.play("5");
    }

    @Test
    public void everyRabbitHomeAndOneMoreThanNeededEarnTheirBonuses() throws Exception {
        phone.level(20);
        assertEquals(4, world.rabbitsRemaining);
        // The recorded solution must end the level within 500 frames.
        phone.play(Phone.solution(20));
        assertTrue(phone.framesUntil(() -> world.levelDone, 500));
        assertTrue(world.levelWon);
        assertEquals(0, world.rabbitsRemaining);
        assertEquals(1, world.bonusMultiplier);
        assertEquals(0, world.rabbitCount);
        assertEquals(100, world.rabbitBonus);
        assertEquals(250, world.levelPoints);
    }

    @Test
    public void enoughRabbitsHomeWinWithoutBonusesAndTooFewLeftLoseAtOnce() {
        String[] rows = {"............", "G..PAt...H..", "############"};
        map(1, rows);
        phone.play("650");
        // Forcing two remaining and a multiplier of -2 mid-level means one rabbit home is enough
        // to win, and the win must come with no rabbit bonus and zero points.
        world.rabbitsRemaining = 2;
        world.bonusMultiplier = -2;
        phone.play("7");
        // Waits for the first monster to show sprite row 11 before tapping 6, so the tap always
        // lands at the same point of its movement.
        assertTrue(phone.framesUntil(() -> world.monsters[0].spriteRow == 11, 200));
        phone.tap('6');
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertTrue(world.levelWon);
        assertEquals(1, world.rabbitCount);
        assertEquals(0, world.rabbitBonus);
        assertEquals(0, world.levelPoints);

        // Same map with another key string: the level ends lost while monsters 1 and 2 are still
        // alive, so the loss comes before those rabbits are gone.
        map(1, rows);
        phone.play("6507");
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertFalse(world.levelWon);
        assertTrue(world.monsters[1].alive && world.monsters[2].alive);
    }

    @Test
    public void key7TurnsTheTimeLeftIntoBonusRoundedDownToHundreds() {
        phone.level(1);
        phone.play("5");
        // Starting from a bonus of 150 and a timer of 23456, key 7 must empty the timer and leave
        // a bonus of 300.
        world.timeBonus = 150;
        world.levelTimer = 23456;
        phone.play("7");
        assertEquals(300, world.timeBonus);
        assertEquals(0, world.levelTimer);
    }

    @Test
    public void aClockAfterTheReleaseAddsOvertimeAndOnceThatIsOverPoints() {
        map(1, "............", "G..PCC.....#", "############");
        phone.play("7");
        long overtime = world.overtimeLeft;
        phone.play("6");
        // The clock pickup must add more than 59000 to the overtime. With overtime zeroed, the
        // next pickup gives 150 level points instead and adds no overtime.
        assertTrue(world.overtimeLeft > overtime + 59000);
        world.overtimeLeft = 0;
        phone.play("6");
        assertEquals(150, world.levelPoints);
        assertEquals(0, world.overtimeLeft);
    }

    @Test
    public void theScoreStaysWithin0And65535() throws Exception {
        phone.level(1);
        phone.play("57");
        // A level ending with -250 points must leave the score at 0 on level 2, the bottom of the
        // range.
        world.overtimeLeft = 100;
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertEquals(-250, world.levelPoints);
        assertEquals(200, world.timeBonus);
        phone.play("55");
        assertEquals(2, world.level);
        assertEquals(0, world.score);

        // 65400 plus level 2's points passes the top, and the score is held at 65535.
        world.score = 65400;
        phone.play(Phone.solution(2));
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        phone.play("55");
        assertEquals(3, world.level);
        assertEquals(65535, world.score);
    }

    @Test
    public void theWifeComesLaterOnEarlyLevelsShootsRabbitsButNotThroughWallsAndFrogsTurnHer() {
        phone.level(10);
        // Level 10 waits 30000 before the wife appears, level 20 only 20000.
        assertEquals(30000, world.timeLimit);
        phone.level(20);
        assertEquals(20000, world.timeLimit);

        map(21, "............", ".P...#W....g", "############");
        // Once her delay is over, she must stay between pixel 96 and 160 for 150 frames, which is
        // columns 6 to 10 at 16 pixels a cell.
        assertTrue(phone.framesUntil(() -> world.timeLimit == 0, 150));
        for (int frame = 0; frame < 150; frame++) {
            phone.frames(1);
            assertTrue(world.wife.pixelX >= 6 * 16 && world.wife.pixelX <= 10 * 16);
        }
        // With the player moved to column 4, column 5 lies between them, and energy must still be
        // 100 after 150 frames.
        world.playerX = 4 * 16;
        phone.frames(150);
        assertEquals(100, world.energy);

        // With nothing between them here, the level ends lost.
        map(21, "............", "G...P.....W.", "############");
        phone.play("7");
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertFalse(world.levelWon);

        map(21, "............", ".P.......sW.", "############");
        // On this map her maxSteps must reach 16 within 300 frames; loading level 22 sets it to 8.
        assertTrue(phone.framesUntil(() -> world.wife.maxSteps == 16, 300));
        phone.level(22);
        assertEquals(8, world.wife.maxSteps);
    }
}
