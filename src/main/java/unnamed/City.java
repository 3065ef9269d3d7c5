package unnamed;

public final class City {
    public byte kind;
    public String title;
    public short lordId;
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
    public byte intellect;
    public byte strength;
    public short totalSoldiers;
    public short reserveSoldiers;
    public byte treasures;
    public byte facilities;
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
        if ((total = this.gold + GameData.rules.calcYield(this.commerce, this.morale, this.population)) > 9999) {
            this.gold = 9999;
        } else {
            this.gold = (short) total;
        }
    }

    public final void accumulateGrain() {
        int total;
        if ((total = this.grain + GameData.rules.calcYield(this.agriculture, this.morale, this.population)) > 9999) {
            this.grain = 9999;
        } else {
            this.grain = (short) total;
        }
    }
}
