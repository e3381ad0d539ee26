import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Plays a new game through all levels, each with its winning keys from solutions.txt (one line a
 * level; the first key clears GET READY).
 */
public class LevelsTest {
    @Test
    public void everyLevelIsWonWithItsKeys() throws Exception {
        BufferedReader solutions = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/solutions.txt")));
        Phone phone = Phone.startInMenu("memory");
        phone.takeFrames();
        LevelScreen world = phone.midlet.world;
        phone.tap(GameCanvas.KEY_FIRE);

        for (int level = 1; level <= LevelScreen.LEVEL_COUNT; level++) {
            while (world.showingIntroFade) {
                phone.tap('5');
            }
            assertEquals(level, world.level);
            phone.play(solutions.readLine());
            phone.framesUntil(() -> world.levelDone, 3000);
            assertTrue("level " + level + " won", world.levelDone && world.levelWon);
            while (world.level == level && !world.gameWon) {
                phone.tap('5');
            }
        }
        assertTrue(world.gameWon);
    }
}
