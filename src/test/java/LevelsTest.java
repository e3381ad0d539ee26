import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays a new game through all levels, each with its winning keys from solutions.txt (one line a
 * level; the first key clears GET READY).
 */
public class LevelsTest {
    @Test
    public void everyLevelIsWonWithItsKeys() throws Exception {
        Phone phone = Phone.playing();
        LevelScreen world = phone.midlet.world;

        for (int level = 1; level <= LevelScreen.LEVEL_COUNT; level++) {
            while (world.showingIntroFade) {
                phone.tap('5');
            }
            assertEquals(level, world.level);
            phone.play(Phone.solution(level));
            phone.framesUntil(() -> world.levelDone, 3000);
            assertTrue("level " + level + " won", world.levelDone && world.levelWon);
            while (world.level == level && !world.gameWon) {
                phone.tap('5');
            }
        }
        assertTrue(world.gameWon);
    }
}
