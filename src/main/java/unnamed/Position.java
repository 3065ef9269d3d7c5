package unnamed;

/** A cell on a grid. */
public final class Position {
    /**
     * Stored as bytes, so each coordinate stays within -128..127.
     */
    public byte x;
    public byte y;
}
