package unnamed;

public final class City {
    public byte kind;
    public String title;
    public short attack;
    public String description;
    public short defense;
    public String ownerName;
    public byte morale;
    public short gold;
    public short grain;
    public short troops;
    public short maxTroops;
    public int fieldId;
    public byte speed;
    public byte unitCount;
    public byte level;
    public byte loyalty;
    public byte intellect;
    public byte strength;
    public short totalSoldiers;
    public short treasury;
    public byte tactic;
    public byte formation;
    public byte status;
    public General[] units;
    public General[] generals;
    public General[] allies;
    public byte[] flags;
    public byte season;

    public City(byte kind, String title) {
        this.kind = kind;
        this.title = title;
    }

    public final void accumulateGold() {
        int total;
        if ((total = this.gold + GameData.rules.calcYield(this.maxTroops, this.morale, this.fieldId)) > 9999) {
            this.gold = 9999;
        } else {
            this.gold = (short) total;
        }
    }

    public final void accumulateGrain() {
        int total;
        if ((total = this.grain + GameData.rules.calcYield(this.troops, this.morale, this.fieldId)) > 9999) {
            this.grain = 9999;
        } else {
            this.grain = (short) total;
        }
    }
}
