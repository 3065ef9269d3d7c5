/*
 * Carries out city and personnel commands directly on the world data, with no screen, so a
 * subclass's takeTurn can play a computer lord; the planners record their choice in target. Each
 * domestic command spends gold through domesticCost, so it cannot take more than the city holds.
 * It then raises a city value by a GameData.rules roll, capped at a fixed maximum. The personnel
 * commands move generals between a city's serving, free and hidden arrays, and keep unitCount,
 * freeCount and totalSoldiers in step with those moves.
 */
package unnamed;

/** The computer lords' side of a turn: the player's city commands, run without their screens. */
public abstract class AiBase {

    /** What the planners chose: the command (menu number), the city, the other city and the general. */
    public static final class Target {
        /**
         * Starts at -1 until a planner sets a command.
         */
        public byte type = -1;
        public City officer;
        public City other;
        public General general;
    }

    public GameThread thread;
    public GameController controller;
    public Target target = new Target();

    public AiBase(GameThread thread, GameController controller) {
        this.thread = thread;
        this.controller = controller;
    }

    public abstract void takeTurn(Region region);

    /** The city borders a city of another owner. */
    public final boolean bordersEnemy(City city) {
        // True as soon as one neighbour has a different lordId; a city with no neighbours returns
        // false.
        for (byte i = 0; i < city.neighbourCount; i++) {
            if (GameData.cities[city.neighbours[i]].lordId != city.lordId) {
                return true;
            }
        }
        return false;
    }

    /** Moves the generals to the front of the array, keeping their order; empty slots go last. */
    public final void sortGenerals(General[] generals, byte count) {
        // next is the write index and never passes i, so moving a general down never overwrites
        // one not yet visited; clearing slot i first keeps the general when next equals i.
        // Example: [A, null, B] becomes [A, B, null].
        byte next = 0;
        for (byte i = 0; i < generals.length; i++) {
            if (generals[i] != null) {
                General general = generals[i];
                generals[i] = null;
                generals[next] = general;
                next++;
            }
        }
    }

    /** The gold a domestic command costs: the rules' roll, at most the city's gold. */
    public final short domesticCost(City city, int cost) {
        // Example: a roll of 40 in a city with 25 gold spends 25; with 60 gold it spends 40.
        return (short) (cost > city.gold ? city.gold : cost);
    }

    /** 开垦 */
    public final void developAgriculture(City city, General agent) {
        short gold = domesticCost(city, GameData.rules.rollBaseStat(agent));
        city.gold -= gold;
        // The gain comes from the gold actually spent and is capped at 999; morale rises by one
        // per command, up to 99.
        city.agriculture = (short) Math.min(999, city.agriculture + GameData.rules.rollAmount(agent, gold));
        if (city.morale < 99) city.morale++;
    }

    /** 劝商 */
    public final void promoteCommerce(City city, General agent) {
        short gold = domesticCost(city, GameData.rules.rollBaseStat(agent));
        city.gold -= gold;
        city.commerce = (short) Math.min(999, city.commerce + GameData.rules.rollAmount(agent, gold));
        if (city.morale < 99) city.morale++;
    }

    /** 治水 */
    public final void controlFloods(City city, General agent) {
        short gold = domesticCost(city, GameData.rules.rollStatBonus(agent));
        city.gold -= gold;
        // Flood control is capped at 99, and unlike the other domestic commands this one leaves
        // morale unchanged.
        city.floodControl = (byte) Math.min(99, city.floodControl + GameData.rules.rollLowAmount(agent, gold));
    }

    /** 巡查 */
    public final void increasePopulation(City city, General agent) {
        short gold = domesticCost(city, GameData.rules.rollBaseStat(agent));
        city.gold -= gold;
        // Population is capped at 990000.
        city.population = Math.min(990000, city.population + GameData.rules.rollCost(agent, gold));
        if (city.morale < 99) city.morale++;
    }

    /** 学院 */
    public final void studyAtAcademy(City city, General agent) {
        // The fee falls as intellect rises: below 30 costs 30, 30 to 59 costs 20, 60 or more costs
        // 10; example intellect 45 pays 20. A city short of the fee gets no study.
        int cost = agent.intellect < 30 ? 30 : agent.intellect < 60 ? 20 : 10;
        if (city.gold >= cost) {
            agent.intellect += GameData.rules.rollDuration(agent);
            city.gold -= cost;
        }
    }

    /** 登用 */
    public final void employ(City city, General agent, General free) {
        if (!GameData.rules.rollSuccess(agent, free)) {
            return;
        }
        // A failed roll leaves everything unchanged. On success the general is appended to the
        // serving units, so units must have a free slot.
        city.units[city.unitCount] = free;
        city.unitCount++;
        city.totalSoldiers += free.soldiers;
        city.freeCount--;
        // freeCount is lowered first and the lowered count is passed to removeGeneral, the same
        // order transferGeneral uses for unitCount.
        GameData.rules.removeGeneral(city.freeGenerals, free, city.freeCount);
    }

    /** 搜索 */
    public final void search(City city, General agent) {
        // reset applies the search result to the city straight away; the canvas is not put on the
        // display here.
        SearchCanvas search = new SearchCanvas(this.controller);
        search.setSelection(agent, city);
        search.reset();
    }

    /** 招揽: the target leaves the other city and serves this one. */
    public final void transferGeneral(City own, City other, General agent, General general) {
        if (!GameData.rules.tryCapture(agent, general, 0)) {
            return;
        }
        other.unitCount--;
        GameData.rules.removeGeneral(other.units, general, other.unitCount);
        other.totalSoldiers -= general.soldiers;
        own.units[own.unitCount] = general;
        own.unitCount++;
        own.totalSoldiers += general.soldiers;
        // A city left with no generals becomes unowned. dropCity must run while lordId still names
        // the old owner, because it finds the region through that id.
        if (other.unitCount == 0) {
            dropCity(other);
            other.lordId = 0;
            other.description = null;
            other.governorId = 0;
            other.governorName = null;
        } else if (other.governorId == general.id) {
            other.governorId = other.units[0].id;
            other.governorName = other.units[0].name;
        }
    }

    /** The city leaves its owner's list of cities. */
    public static void dropCity(City city) {
        // Finds the city in its owner's list and shifts later entries down one place. Example: [A,
        // B, C] without B becomes [A, C] with cityCount 2. The city must be in the list for the
        // search to stop.
        Region region = GameData.regions[GameData.rules.findKingdomIndex(city.lordId)];
        byte k = 0;
        while (region.cities[k] != city) k++;
        region.cityCount--;
        for (; k < region.cityCount; k++) region.cities[k] = region.cities[k + 1];
    }

    /** 离间 */
    public final void sowDiscord(General agent, General general) {
        // Loyalty drops by the rolled amount but never below 0.
        int damage = GameData.rules.calcInjury(agent, general, 0);
        general.loyalty = (byte) Math.max(0, general.loyalty - damage);
    }
}
