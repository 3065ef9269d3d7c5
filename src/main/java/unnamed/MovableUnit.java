/*
 * Holds one unit's grid position, facing and ranges, plus static stats for the two generals in the
 * current fight. setCombatants must run before updateRange, which reads those statics; if it has
 * not, source is null. The move methods shift the unit's bits in a shared byte grid by one cell
 * and set facing.
 */
package unnamed;

public final class MovableUnit {
    public Position position;
    public byte unitType;
    public byte moveRange;
    public byte reach;
    public byte facing;
    public byte aiMode;
    public byte soldiers;
    public boolean hitFlash = false;
    public boolean active = true;
    public static General attackerStats;
    public static General defenderStats;
    public static byte critRate;
    
    /**
     * Types 0 and 1 get speed*3/2, so speed 5 gives 7; types 2 and 3 get speed itself; any other
     * type keeps its previous moveRange. reach then copies moveRange.
     */
    public final void updateRange(final boolean attackerRole) {
        General source = null;
        if (attackerRole) source = attackerStats;
        else source = defenderStats;
        if (this.unitType == 0) {
            this.moveRange = (byte)(source.speed * 3 / 2);
        } else if (this.unitType == 1) {
            this.moveRange = (byte)(source.speed * 3 / 2);
        } else if (this.unitType == 2 || this.unitType == 3) {
            this.moveRange = source.speed;
        }
        this.reach = this.moveRange;
    }
    
    public static final void setCombatants(final General g2, final General g3) {
        attackerStats = g2;
        // critRate is 13 percent of the attacker's force, rounded down: force 80 gives 1040/100 =
        // 10.
        critRate = (byte)(attackerStats.force * 13 / 100);
        defenderStats = g3;
    }
    
    public final void moveUp(final byte[][] grid) {
        // 0xCD and 0x32 split a byte into two complementary bit sets. The 0xCD bits are lifted
        // from the old cell, which keeps only its 0x32 bits, and ORed into the cell above, merging
        // with any 0xCD bits already there. Nothing checks bounds, so the caller must make sure
        // the target row exists.
        final byte temp = (byte)(grid[this.position.y][this.position.x] & 0xCD);
        final byte[] array = grid[this.position.y];
        final int col = this.position.x;
        array[col] &= 0x32;
        --this.position.y;
        this.facing = 0;
        final byte[] array2 = grid[this.position.y];
        final int col2 = this.position.x;
        array2[col2] |= temp;
    }
    
    public final void moveDown(final byte[][] grid) {
        // Same transfer into the row below; facing 1 records the direction.
        final byte temp = (byte)(grid[this.position.y][this.position.x] & 0xCD);
        final byte[] array = grid[this.position.y];
        final int col = this.position.x;
        array[col] &= 0x32;
        ++this.position.y;
        this.facing = 1;
        final byte[] array2 = grid[this.position.y];
        final int col2 = this.position.x;
        array2[col2] |= temp;
    }
    
    public final void moveLeft(final byte[][] grid) {
        // Same transfer into the column to the left; facing 2 records the direction.
        final byte meta = (byte)(grid[this.position.y][this.position.x] & 0xCD);
        final byte[] array = grid[this.position.y];
        final int col = this.position.x;
        array[col] &= 0x32;
        --this.position.x;
        this.facing = 2;
        final byte[] array2 = grid[this.position.y];
        final int col2 = this.position.x;
        array2[col2] |= meta;
    }
    
    public final void moveRight(final byte[][] grid) {
        // Same transfer into the column to the right; facing 3 records the direction.
        final byte meta = (byte)(grid[this.position.y][this.position.x] & 0xCD);
        final byte[] array = grid[this.position.y];
        final int col = this.position.x;
        array[col] &= 0x32;
        ++this.position.x;
        this.facing = 3;
        final byte[] array2 = grid[this.position.y];
        final int col2 = this.position.x;
        array2[col2] |= meta;
    }
}
