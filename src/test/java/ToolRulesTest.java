/*
 * Builds small custom levels on level 1, plays key strings, and reads back tile codes with Maps.at
 * and the player's carried-tile state. This pins down what each tool does to the cells it touches.
 * Positions are cells of 16 pixels, so a player at column c has playerX c * 16. The game is
 * started once for the class, and every test reloads its own map before its keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** What each tool does to the map, picking up, putting down and swapping, and falls. */
public class ToolRulesTest {
    private static Phone phone;
    private static LevelScreen world;

    @BeforeClass
    public static void newGame() {
        phone = Phone.playing();
        world = phone.midlet.world;
    }

    /**
     * Loads the rows as level 1 and presses 5 once before the caller's keys.
     */
    private static void map(String... rows) {
        phone.map(1, rows);
        phone.play("5");
    }

    /**
     * Checks only columns 0 to codes.length - 1 of the row; the message names the first column
     * that differs.
     */
    private static void assertRow(int row, int... codes) {
        for (int col = 0; col < codes.length; col++) {
            assertEquals("column " + col, codes[col], Maps.at(world, col, row));
        }
    }

    @Test
    public void theAxeCutsFireThornsAndCratesButNotRockAndTheSpadeDigsRock() {
        map("............",
            ".PAf.t.c.[..",
            "############");
        // Columns 0 to 8 of row 1 must end as 120 while column 9 keeps 41, and the player stops at
        // column 8.
        phone.play("650" + "6" + "66" + "66" + "66");
        assertRow(1, 120, 120, 120, 120, 120, 120, 120, 120, 120, 41);
        assertEquals(8 * 16, world.playerX);

        map("............",
            ".PS[m]c.....",
            "#####r######",
            "#####.######",
            "############");
        phone.play("650" + "666" + "6");
        assertRow(1, 120, 120, 120, 120, 120, 120, 16);
        assertEquals(5 * 16, world.playerX);
        // Key 8 clears the cell under the player at column 5, and the player drops to row 3.
        phone.play("8.");
        assertEquals(120, Maps.at(world, 5, 2));
        assertEquals(3 * 16, world.playerY);
    }

    @Test
    public void theFeederBridgesARunOfGapsAndTheWrenchTakesAwayEveryBridgeButOneUnderARabbit() {
        map("............",
            "GPB......H..",
            "###...###_##",
            "############");
        phone.play("650");
        // The gap run in columns 3 to 5 gets three codes, 78, 80 and 79, and the carried tile
        // becomes 42.
        assertRow(2, 15, 15, 15, 78, 80, 79, 15);
        assertEquals(42, world.carriedTile);
        phone.play("0");
        // Key 0 turns each bridge cell and the one at column 9 into 120, and the carried tile
        // becomes 56.
        assertRow(2, 15, 15, 15, 120, 120, 120, 15, 15, 15, 120);
        assertEquals(56, world.carriedTile);
        phone.play("07");
        // Waits until a live rabbit stands on a bridge column; the next 0 must leave that bridge
        // in place, and the level still ends.
        assertTrue(phone.framesUntil(() -> rabbitOver(3) || rabbitOver(4) || rabbitOver(5), 200));
        phone.play("0");
        assertRow(2, 15, 15, 15, 78, 80, 79);
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));

        // When the only gap is the last column, columns 0 to 10 stay 15 and column 11 stays 120,
        // yet the carried tile still becomes 56.
        map("............",
            ".........PB.",
            "###########.");
        phone.play("650");
        assertRow(2, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 120);
        assertEquals(56, world.carriedTile);
    }

    /**
     * True when any live monster stands exactly at the given column on row 1, compared in pixels.
     */
    private static boolean rabbitOver(int col) {
        for (int i = 0; i < world.monsterCount; i++) {
            if (world.monsters[i].alive && world.monsters[i].pixelX == col * 16 && world.monsters[i].pixelY == 16) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theRopeGoesDownToTheFirstClosedCellAndTheSpoolTakesItAway() {
        map(".PR.........",
            "###.........",
            "###.........",
            "###.........",
            "############");
        phone.play("650");
        // The rope starts at column 3 row 1 and fills rows 2 and 3 with 90, stopping above row 4,
        // which stays 15.
        assertEquals(34, Maps.at(world, 3, 1));
        assertEquals(90, Maps.at(world, 3, 2));
        assertEquals(90, Maps.at(world, 3, 3));
        assertEquals(15, Maps.at(world, 3, 4));
        assertEquals(60, world.carriedTile);
        // Key 0 turns all three rope cells into 120 and changes the carried tile from 60 to 59.
        phone.play("0");
        for (int row = 1; row < 4; row++) {
            assertEquals(120, Maps.at(world, 3, row));
        }
        assertEquals(59, world.carriedTile);

        map("............",
            ".PR.........",
            "###.########");
        // Column 3 has no closed cell below it before the map ends, so nothing is placed and both
        // cells stay 120.
        phone.play("650");
        assertEquals(120, Maps.at(world, 3, 1));
        assertEquals(120, Maps.at(world, 3, 2));
    }

    @Test
    public void animalsLiftOnlyWithRoomAboveAndItemsSwapButStayOffOtherTiles() {
        map("...#........",
            ".P.a.b.A.H..",
            "############");
        // The first lift fails and column 3 keeps 72, because the cell above it in row 0 is
        // filled; the next target has room and is carried.
        phone.play("665");
        assertFalse(world.holdingBlock);
        assertEquals(72, Maps.at(world, 3, 1));
        phone.play("665");
        assertTrue(world.carryingBlock);
        phone.play("44");
        assertEquals(4 * 16, world.playerX);
        // Swapping at column 7 leaves 74 there and 43 carried, and the last drop puts 44 at column
        // 9, with grabbable true after each.
        phone.play("6665");
        assertEquals(74, Maps.at(world, 7, 1));
        assertTrue(world.grabbable);
        assertEquals(43, world.carriedTile);
        phone.play("665");
        assertEquals(44, Maps.at(world, 9, 1));
        assertTrue(world.grabbable);
    }

    @Test
    public void thePlayerDiesFromFiveCellsARabbitFromSixAndHayBreaksBoth() {
        String open = "#...........";
        map("P...........", open, open, open, open, "############");
        // Starting on row 0 with four open rows below, the player lands on row 4 and lives; adding
        // one more open row kills.
        phone.play("6..");
        assertEquals(4 * 16, world.playerY);
        assertFalse(world.dying);
        map("P...........", open, open, open, open, open, "############");
        phone.play("6..");
        assertTrue(world.dying);
        // Five open rows again, but one cell of the last open row is changed, and the fall is
        // survived.
        map("P...........", open, open, open, open, "#Y..........", "############");
        phone.play("6..");
        assertFalse(world.dying);

        String ledge = "#..........#";
        // Four ledge rows under the start end in a win and five in a loss; the third map changes
        // one cell of the bottom inner row, and the win returns.
        map("G..........P", ledge, ledge, ledge, ledge, "#H.........#", "############");
        phone.play("7");
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertTrue(world.levelWon);
        map("G..........P", ledge, ledge, ledge, ledge, ledge, "#H.........#", "############");
        phone.play("7");
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertFalse(world.levelWon);
        map("G..........P", ledge, ledge, ledge, ledge, ledge, "#YH........#", "############");
        phone.play("7");
        assertTrue(phone.framesUntil(() -> world.levelDone, 300));
        assertTrue(world.levelWon);
    }
}
