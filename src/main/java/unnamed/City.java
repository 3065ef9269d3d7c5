package unnamed;

/** A city: its lord and governor, its development, its generals and its neighbours. */
public final class City {
    // the city's id (1..36) and name
    public byte kind;
    public String title;
    public short lordId;
    // the lord's name
    public String description;
    public short governorId;
    public String governorName;
    public byte morale;
    public short gold;
    public short grain;
    public short agriculture;
    public short commerce;
    public int population;
    public byte floodControl;
    public byte unitCount;
    public byte hiddenCount;
    public byte freeCount;
    // kept in the save record only: a second run of hidden generals, its count and start
    public byte intellect;
    public byte strength;
    public short totalSoldiers;
    public short reserveSoldiers;
    public byte treasures;
    // 1 weapon shop, 2 academy, 4 hospital, 8 market
    public byte facilities;
    // the weapon shop's stock, an index into GameData.weaponTables
    public byte status;
    public General[] units;
    public General[] hiddenGenerals;
    public General[] freeGenerals;
    public byte[] neighbours;
    public byte neighbourCount;

    public City(byte kind, String title) {
        this.kind = kind;
        this.title = title;
    }

    public final void accumulateGold() {
        int total;
        // The sum is taken as int, so the 9999 cap applies before narrowing to short. Example:
        // 9000 gold plus a yield of 1500 gives 9999.
        if ((total = this.gold + GameData.rules.calcYield(this.commerce, this.morale, this.population)) > 9999) {
            this.gold = 9999;
        } else {
            this.gold = (short) total;
        }
    }

    public final void accumulateGrain() {
        int total;
        // Grain follows the same rule and cap as gold.
        if ((total = this.grain + GameData.rules.calcYield(this.agriculture, this.morale, this.population)) > 9999) {
            this.grain = 9999;
        } else {
            this.grain = (short) total;
        }
    }
}
