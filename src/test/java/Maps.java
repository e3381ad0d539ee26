import java.util.Hashtable;

/**
 * Test helper: lays a small map over the level the game has loaded, written one character a
 * cell. P marks the player, G the gate (where the rabbits start) and W the wife, who stays away
 * when there is none.
 */
public class Maps {
    private static final String CHARS = ".#GHfc~w^xtrAS[m]BKRYOJCLabsgq<=>_|/\\lTPW";
    private static final int[] CODES = {120, 15, 46, 44, 0, 16, 3, 24, 12, 33, 9, 23, 107, 106, 41, 42, 43, 103, 94, 104,
        102, 93, 105, 111, 112, 72, 74, 75, 76, 77, 78, 80, 79, 81, 90, 34, 35, 17, 21, 120, 120};

    public static void lay(LevelScreen world, String... rows) {
        world.mapWidth = rows[0].length();
        world.mapHeight = rows.length;
        world.wife.visible = false;
        int gate = 0;
        for (int row = 0; row < rows.length; row++) {
            for (int col = 0; col < world.mapWidth; col++) {
                char c = rows[row].charAt(col);
                world.map[col + row * world.mapWidth] = (byte) CODES[CHARS.indexOf(c)];
                if (c == 'P') {
                    world.playerX = col * 16;
                    world.playerY = row * 16;
                } else if (c == 'W') {
                    world.wife.pixelX = col * 16;
                    world.wife.pixelY = row * 16;
                    world.wife.direction = 1;
                    world.wife.visible = true;
                } else if (c == 'G') {
                    gate = col + row * world.mapWidth;
                }
            }
        }
        world.playerIndex = world.playerX / 16 + world.playerY / 16 * world.mapWidth;
        world.resetMonsters(gate % world.mapWidth * 16, gate / world.mapWidth * 16);
    }

    /** The code in the cell at column col, row row. */
    public static int at(LevelScreen world, int col, int row) {
        return world.map[col + row * world.mapWidth] & 255;
    }
}
