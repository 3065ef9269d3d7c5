package unnamed;

/** A weapon or armour a general can carry. */
public final class WeaponInfo {
    public String name;
    /**
     * The cost is stored as a short, so values above 32767 do not fit.
     */
    public short cost;

    public WeaponInfo(String name, short cost) {
        this.name = name;
        this.cost = cost;
    }
}
