/**
 * The tables of the 30 levels whose maps /map/lvl holds back to back, one byte a cell, row by
 * row. Level L reads its entries at (L - 1) * 4 and (L - 1) * 2.
 */
public class LevelData {
    /**
     * Four values a level: rabbits released, rabbits to rescue, milliseconds before the gate
     * opens, and milliseconds of overtime.
     */
    public static int[] settings = {
        3, 3, 30000, 60000,
        3, 3, 30000, 60000,
        3, 3, 30000, 60000,
        4, 4, 30000, 60000,
        4, 4, 30000, 60000,
        4, 4, 30000, 60000,
        3, 3, 30000, 60000,
        3, 3, 30000, 60000,
        3, 3, 30000, 60000,
        4, 4, 30000, 60000,
        4, 4, 30000, 60000,
        4, 4, 30000, 60000,
        4, 4, 4000, 60000,
        4, 4, 30000, 60000,
        4, 4, 30000, 60000,
        5, 5, 40000, 60000,
        4, 4, 30000, 60000,
        4, 4, 30000, 60000,
        4, 4, 40000, 60000,
        5, 4, 40000, 60000,
        5, 5, 40000, 60000,
        5, 5, 40000, 60000,
        5, 5, 40000, 60000,
        4, 4, 40000, 60000,
        5, 5, 40000, 60000,
        5, 5, 40000, 60000,
        4, 4, 3000, 60000,
        5, 5, 40000, 60000,
        5, 5, 40000, 60000,
        6, 6, 40000, 60000,
    };

    /**
     * Two values a level: map width and height in cells.
     */
    public static int[] sizes = {
        12, 4, 12, 4, 12, 6, 12, 6, 12, 9,
        12, 9, 12, 6, 12, 5, 12, 5, 12, 4,
        12, 7, 12, 8, 12, 4, 12, 6, 12, 4,
        12, 7, 12, 9, 12, 9, 12, 6, 12, 7,
        20, 3, 20, 3, 12, 7, 12, 9, 12, 9,
        12, 5, 12, 9, 12, 7, 12, 11, 12, 8,
    };
}
