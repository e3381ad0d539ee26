/*
 * Checks persistence in the record stores of one started game. The Settings record must round-trip
 * the score, and HighScoreTable must insert, reject and save entries across three tables. Before
 * each test the HighScores store is deleted, so every new HighScoreTable begins from the same
 * built-in rows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Settings record and the high-score tables, in the record stores of one started game. */
public class RecordsTest {
    private static MainMIDlet midlet;

    @BeforeClass
    public static void start() {
        midlet = Phone.start("memory").midlet;
    }

    @Before
    public void noHighScoresStored() {
        // Deleting a store that does not exist throws, and that case is ignored.
        try {
            RecordStore.deleteRecordStore("HighScores");
        } catch (Exception e) {
            // none stored yet
        }
    }

    @Test
    public void theSettingsRecordSplitsTheScoreOverTwoBytes() {
        // 200 has a low byte above 127 and 40000 a high byte above 127, so either value breaks the
        // round trip if a byte is read back as signed.
        int[] scores = {200, 40000};
        for (int score : scores) {
            midlet.world.score = score;
            midlet.saveSettings();
            // Clearing the score before loading makes the check depend on the stored record.
            midlet.world.score = 0;
            midlet.loadSettings();
            assertEquals(score, midlet.world.score);
        }
    }

    @Test
    public void addScorePutsAScoreBelowEqualOnesAndDropsTheLast() {
        HighScoreTable table = new HighScoreTable();
        // The new 1400 goes to row 3, below the equal entry in row 2. Later rows shift down one,
        // so the entry now at row 4 was row 3 before, and the old last row is gone.
        table.addScore(0, 1400, 3);
        assertEquals(3, table.currentRow);
        assertEquals("AAA", table.getName(0, 3));
        int[] expected = {2000, 1700, 1400, 1400, 1100};
        for (int row = 0; row < 5; row++) {
            assertEquals(expected[row], table.scores[0][row][0]);
        }
        assertEquals("DAB", table.getName(0, 4));
        assertEquals(3, table.getLevel(0, 3));
        // An insert into table 0 leaves table 1 unchanged.
        assertEquals(1420, table.scores[1][2][0]);
    }

    @Test
    public void aScoreNotAboveTheFifthRowChangesNothing() {
        HighScoreTable table = new HighScoreTable();
        table.addScore(0, 1500, 3);
        table.currentName = "XYZ";
        // 1100 only equals the fifth row, so it does not enter; currentRow keeps the 2 from the
        // previous insert and the name stays as set.
        table.addScore(0, 1100, 9);
        assertEquals(2, table.currentRow);
        assertEquals("XYZ", table.currentName);
        assertEquals(1100, table.scores[0][4][0]);
        assertEquals("HTT", table.getName(0, 3));
    }

    @Test
    public void saveAndLoadKeepAllThreeTables() {
        HighScoreTable table = new HighScoreTable();
        for (int t = 0; t < 3; t++) {
            // Scores 1900 to 1902 each enter their table at row 1, and saveCurrentName stores the
            // table with the typed name.
            table.addScore(t, 1900 + t, 10 + t);
            table.currentName = "T" + t + "!";
            table.saveCurrentName();
        }
        // A fresh table reads the saved store, so matching rows show that all three tables were
        // written.
        HighScoreTable loaded = new HighScoreTable();
        for (int t = 0; t < 3; t++) {
            for (int row = 0; row < 5; row++) {
                assertEquals(table.getName(t, row), loaded.getName(t, row));
                assertArrayEquals(table.scores[t][row], loaded.scores[t][row]);
            }
        }
        assertEquals("T2!", loaded.getName(2, 1));
    }
}
