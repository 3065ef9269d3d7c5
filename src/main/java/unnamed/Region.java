package unnamed;

/** A lord's side: the ruler, the cities he owns and his allies. */
public final class Region {
    public static byte regionCount;

    public byte id;
    public short ownerId;
    public String name;
    /**
     * One slot per city, so a region can own every city.
     */
    public City[] cities = new City[36];
    public byte cityCount;
    /**
     * allies and allianceMonths are parallel, with allyCount entries used.
     */
    public byte[] allies = new byte[6];
    public byte[] allianceMonths = new byte[6];
    public byte allyCount;
    /**
     * Eight slots, which caps leaderCount at 8.
     */
    public short[] leaderIds = new short[8];
    public byte leaderCount;

    public Region(byte id) {
        this.id = id;
    }
}
