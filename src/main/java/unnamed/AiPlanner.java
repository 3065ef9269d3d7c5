package unnamed;

/** The cells a general has walked through on the battle map, newest first, so a move can be taken back. */
public final class AiPlanner {
    public Position[] cells = new Position[64];
    public byte count;

    /**
     * A copy is kept, so later changes to the caller's Position leave the history as it was. At
     * most 64 cells fit.
     */
    public final void push(Position pos) {
        Position copy = new Position();
        copy.x = pos.x;
        copy.y = pos.y;
        this.cells[this.count] = copy;
        this.count++;
    }

    public final Position pop() {
        this.count--;
        return this.cells[this.count];
    }

    public final boolean isEmpty() {
        return this.count == 0;
    }
}
