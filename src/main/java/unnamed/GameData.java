/*
 * Keeps the whole running game in static fields and builds it from data files one token at a time.
 * setRegionField, setCityField and setGeneralField each store one field of one line and create the
 * object on its first field. initRegions, initCities, initGenerals and finishLoading then link
 * cities to regions and generals to cities. The init steps rely on the loaded tables and on the
 * per-general city and state bytes kept while person.dat loads. readSaveSlots separately fills the
 * five slot summaries that the save screen lists.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/** The world of the running game: regions, cities, generals, the date and the shared rules. */
public final class GameData {
    public static GameRules rules;
    public static Region[] regions;
    public static City[] cities;
    public static General[] generals;
    public static byte month = 1;
    public static short year = 189;
    public static byte gameMode;
    public static BackgroundMusic backgroundMusic;
    public static SaveSlot[] saveSlots;
    public static String lastError;
    public static String footer = "";
    /**
     * Indexed [y][x]; setCityField stores a city's number in its cell, and cells with no city keep
     * 0.
     */
    public static byte[][] cityGrid = new byte[35][30];
    public static byte cursorX;
    public static byte cursorY;

    /**
     * The array index is the weapon number used by generals and weaponTables. Entry 0 is 无, then
     * swords, blades, spears and armour in that order.
     */
    public static final WeaponInfo[] weapons = {
        new WeaponInfo("无", (short) 0),
        new WeaponInfo("短剑", (short) 50), new WeaponInfo("铁剑", (short) 100), new WeaponInfo("钢剑", (short) 150),
        new WeaponInfo("七星剑", (short) 250), new WeaponInfo("雌雄剑", (short) 350), new WeaponInfo("青釭剑", (short) 500),
        new WeaponInfo("倚天剑", (short) 600),
        new WeaponInfo("短刀", (short) 50), new WeaponInfo("铁刀", (short) 100), new WeaponInfo("大刀", (short) 150),
        new WeaponInfo("环首刀", (short) 200), new WeaponInfo("古锭刀", (short) 300), new WeaponInfo("朴刀", (short) 350),
        new WeaponInfo("斩马刀", (short) 450), new WeaponInfo("青龙刀", (short) 900),
        new WeaponInfo("短矛", (short) 50), new WeaponInfo("铁矛", (short) 100), new WeaponInfo("长枪", (short) 150),
        new WeaponInfo("钢枪", (short) 200), new WeaponInfo("点钢枪", (short) 300), new WeaponInfo("虎头枪", (short) 450),
        new WeaponInfo("蛇矛", (short) 800), new WeaponInfo("画戟", (short) 900),
        new WeaponInfo("布衣", (short) 30), new WeaponInfo("皮甲", (short) 80), new WeaponInfo("铁甲", (short) 150),
        new WeaponInfo("锁子甲", (short) 250), new WeaponInfo("明光铠", (short) 400), new WeaponInfo("连环铠", (short) 500),
        new WeaponInfo("白银铠", (short) 800)
    };

    /**
     * Five tables, each made of four arrays of four indices into weapons.
     */
    public static final WeaponTable[] weaponTables = {
        new WeaponTable(new byte[]{1, 2, 3, 4}, new byte[]{8, 9, 10, 11}, new byte[]{16, 17, 18, 19}, new byte[]{24, 25, 26, 27}),
        new WeaponTable(new byte[]{2, 3, 4, 5}, new byte[]{9, 10, 11, 12}, new byte[]{17, 18, 19, 20}, new byte[]{25, 26, 27, 28}),
        new WeaponTable(new byte[]{3, 4, 5, 6}, new byte[]{10, 11, 12, 13}, new byte[]{18, 19, 20, 21}, new byte[]{26, 27, 28, 30}),
        new WeaponTable(new byte[]{4, 5, 6, 7}, new byte[]{11, 12, 13, 14}, new byte[]{19, 20, 21, 23}, new byte[]{26, 27, 28, 29}),
        new WeaponTable(new byte[]{5, 6, 7, 1}, new byte[]{12, 13, 22, 15}, new byte[]{20, 21, 16, 17}, new byte[]{27, 28, 29, 24})
    };

    // city and state (0 serving, 1 free, 2 hidden) of each general while person.dat loads
    private static byte[] generalCity = new byte[230];
    private static byte[] generalState = new byte[230];
    // x of the city being read from city.dat
    private static byte cityX;

    /** Reads the overview of the five save slots: the region name and the date of each used one. */
    public static final void readSaveSlots() {
        // Every slot gets a SaveSlot object, even when its store is missing, so the save screen
        // can read all five.
        saveSlots = new SaveSlot[5];
        for (byte i = 0; i < 5; i++) {
            saveSlots[i] = new SaveSlot();
            RecordStore store = null;
            try {
                // With createIfNecessary false, a slot that was never saved throws here, and the
                // catch marks it empty.
                store = RecordStore.openRecordStore("overview" + i, false);
                byte[] name = store.getRecord(1);
                byte[] header = store.getRecord(2);
                saveSlots[i].tag = new String(name, "UTF-8");
                saveSlots[i].month = header[0];
                // The year is packed into two bytes, with header[2] shifted left by 7 above
                // header[1]. Example: header[2] = 1 and header[1] = 61 give 128 | 61 = 189.
                saveSlots[i].year = (short) ((header[2] << 7) | header[1]);
                store.closeRecordStore();
            } catch (Exception e) {
                // A null tag marks the slot empty; SaveSlotCanvas draws it as ---- and will not
                // load it.
                saveSlots[i].tag = null;
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception x) {
                }
            }
        }
    }

    public static final void setRegionField(short line, byte field, String token) {
        // regions must already be allocated. Fields 0 to 2 are name, owner and leader count, and
        // field 3 onward fill leaderIds; example field 5 sets leaderIds[2].
        if (regions[line] == null) {
            regions[line] = new Region((byte) line);
        }
        Region region = regions[line];
        switch (field) {
            case 0: region.name = token; break;
            case 1: region.ownerId = Short.parseShort(token); break;
            case 2: region.leaderCount = Byte.parseByte(token); break;
            default: region.leaderIds[field - 3] = Short.parseShort(token); break;
        }
    }

    public static final void initRegions() {
        // Region 0 is not touched; this must run before initCities, which appends to cityCount.
        for (byte i = 1; i <= Region.regionCount; i++) {
            regions[i].cityCount = 0;
            regions[i].allyCount = 0;
        }
    }

    public static final void setCityField(short line, byte field, String token) {
        if (cities[line] == null) {
            // Each new city gets ten slots for serving, free and hidden generals.
            cities[line] = new City((byte) line, GameStrings.cityNames[line]);
            cities[line].units = new General[10];
            cities[line].freeGenerals = new General[10];
            cities[line].hiddenGenerals = new General[10];
        }
        City city = cities[line];
        switch (field) {
            case 0: city.lordId = Short.parseShort(token); break;
            case 1: city.governorId = Short.parseShort(token); break;
            case 2: city.morale = Byte.parseByte(token); break;
            case 3: city.gold = Short.parseShort(token); break;
            case 4: city.grain = Short.parseShort(token); break;
            case 5: city.agriculture = Short.parseShort(token); break;
            case 6: city.commerce = Short.parseShort(token); break;
            case 7: city.population = Integer.parseInt(token); break;
            case 8: city.floodControl = Byte.parseByte(token); break;
            case 9: city.reserveSoldiers = Short.parseShort(token); break;
            case 10: city.treasures = Byte.parseByte(token); break;
            case 11: city.facilities = Byte.parseByte(token); break;
            case 12: city.status = Byte.parseByte(token); break;
            // Field 13 only remembers x, so it must come before field 14 on the same line.
            // Example: x 5 then y 3 sets cityGrid[3][5] to this city's number.
            case 13: cityX = Byte.parseByte(token); break;
            case 14: cityGrid[Byte.parseByte(token)][cityX] = (byte) line; break;
            // Field 15 allocates the neighbour array, and fields 16 onward fill it, so the count
            // must come first. Example: count 3 means fields 16, 17 and 18.
            case 15: city.neighbourCount = Byte.parseByte(token); city.neighbours = new byte[city.neighbourCount]; break;
            default: city.neighbours[field - 16] = Byte.parseByte(token); break;
        }
    }

    /** Lists each owned city in its region. */
    public static final void initCities() {
        // Cities 1 to 36 are each added to every region whose ownerId equals the city's lordId.
        for (byte i = 1; i < 37; i++) {
            City city = cities[i];
            for (byte j = 1; j <= Region.regionCount; j++) {
                Region region = regions[j];
                if (city.lordId == region.ownerId) {
                    region.cities[region.cityCount] = city;
                    region.cityCount++;
                }
            }
        }
    }

    public static final void setGeneralField(short line, byte field, String token) {
        if (generals[line] == null) {
            generals[line] = new General();
            generals[line].id = line;
        }
        General general = generals[line];
        switch (field) {
            case 0: general.name = token; break;
            case 1: general.command = Byte.parseByte(token); break;
            case 2: general.force = Byte.parseByte(token); break;
            case 3: general.intellect = Byte.parseByte(token); break;
            case 4: general.politics = Byte.parseByte(token); break;
            case 5: general.charm = Byte.parseByte(token); break;
            case 6: general.speed = Byte.parseByte(token); break;
            case 7: general.unitType = Byte.parseByte(token); break;
            case 8: general.weaponA = Byte.parseByte(token); break;
            case 9: general.weaponB = Byte.parseByte(token); break;
            case 10: general.soldiers = Short.parseShort(token); break;
            case 11: general.loyalty = Byte.parseByte(token); break;
            case 12: general.hp = Byte.parseByte(token); break;
            case 13: general.maxHp = Byte.parseByte(token); break;
            case 14: general.level = Byte.parseByte(token); break;
            case 15: generalCity[line] = Byte.parseByte(token); break;
            case 16: generalState[line] = Byte.parseByte(token); break;
        }
    }

    /** Puts each general in his city: serving (governor first), free to employ, or hidden. */
    public static final void initGenerals() {
        // The loop stops at the first missing general, so generals must be numbered without gaps
        // from 1.
        for (short i = 1; i < 230 && generals[i] != null; i++) {
            General general = generals[i];
            City city = cities[generalCity[i]];
            if (generalState[i] == 1) {
                city.freeGenerals[city.freeCount] = general;
                city.freeCount++;
            } else if (generalState[i] == 2) {
                city.hiddenGenerals[city.hiddenCount] = general;
                city.hiddenCount++;
            } else if (general.id == city.governorId) {
                // The governor goes to slot 0 and generals already placed shift up one. Example:
                // [B, C] with governor A becomes [A, B, C].
                for (byte j = city.unitCount; j > 0; j--) {
                    city.units[j] = city.units[j - 1];
                }
                city.units[0] = general;
                city.unitCount++;
            } else {
                city.units[city.unitCount] = general;
                city.unitCount++;
            }
            // Only serving generals (state 0) add their soldiers to the city's total.
            if (generalState[i] == 0) {
                city.totalSoldiers += general.soldiers;
            }
        }
    }

    /** Names each city's ruler and governor and sets the date of a new game. */
    public static final void finishLoading() {
        for (byte i = 1; i < 37; i++) {
            City city = cities[i];
            city.strength = city.hiddenCount;
            // Only owned cities get names; lordId and governorId are used as indices into
            // generals.
            if (city.lordId > 0) {
                city.description = generals[city.lordId].name;
                city.governorName = generals[city.governorId].name;
            }
        }
        // A loaded game starts at month 1 of year 189.
        month = 1;
        year = 189;
    }

    /** The two cities are neighbours. */
    public static final boolean canFight(City a, City b) {
        for (byte i = 0; i < a.neighbourCount; i++) {
            // b counts as a neighbour when b.kind appears in a's neighbour list; only a's list is
            // checked.
            if (a.neighbours[i] == b.kind) {
                return true;
            }
        }
        return false;
    }

    public static final void updateYear(short newYear) {
        year = newYear;
    }
}
