package unnamed;

/** The battle map of the war being fought: terrain in the low bits, units and marks in the flags. */
public final class BattleMap {
    public static final byte width = 32;
    public static final byte height = 19;
    public static final byte maxX = 30;
    public static final byte maxY = 17;
    /**
     * Indexed [y][x]: 19 rows of 32 cells.
     */
    public static byte[][] cells = new byte[height][width];
}
