package unnamed;

/** The stock of one weapon shop: sword, blade, spear and armour ids. */
public final class WeaponTable {
    /**
     * The columns follow the order of the class comment: sword, blade, spear, then armour ids.
     */
    public byte[] column0;
    public byte[] column1;
    public byte[] column2;
    public byte[] column3;

    public WeaponTable(byte[] column0, byte[] column1, byte[] column2, byte[] column3) {
        this.column0 = column0;
        this.column1 = column1;
        this.column2 = column2;
        this.column3 = column3;
    }
}
