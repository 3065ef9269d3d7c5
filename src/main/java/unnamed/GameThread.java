/*
 * Runs the strategic game on its own thread. It starts a new game or restores a saved one, then
 * plays years of months 1 to 12, and in each month seven regions get one pick each in random
 * order. On the local player's pick, control passes to the GameController and the thread blocks in
 * wait() until wakeUp notifies it; other regions are played by turnView. After each month it
 * checks cities 1 to 36 for total or no ownership and applies gold income in month 4 and grain
 * income in month 10. If interrupted is true when the player's wait ends, the loops unwind so that
 * run reloads the save and continues.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import sango.Sango;

/** 多阶段流程线程 */
public final class GameThread extends Thread {
    public Sango midlet;
    public GameController session;
    public Region localSide;
    public Region currentSide;
    public AiBase turnView;
    /**
     * One flag per region: 1 while the region still has its pick this month, 0 once pickNextSide
     * has chosen it.
     */
    public byte[] turnsRemaining;
    /**
     * If true when run starts, a saved game is restored instead of a new one. If true after the
     * local turn's wait, runSideTurns returns early and run reloads the save.
     */
    public boolean interrupted;
    /**
     * The loop start for runSideTurns. loadGame derives it from how many regions have already used
     * their pick.
     */
    public byte resumeIndex = 0;
    public byte saveSlot;

    public GameThread(Sango midlet, Region localSide) {
        this.midlet = midlet;
        this.localSide = localSide;
        this.interrupted = false;
    }

    public final void setupEngine() {
        // Only mode 1 builds a new rules engine and AI controller. Any other mode keeps the
        // existing GameData.rules, and its random source is re-initialised in either case.
        if (GameData.gameMode == 1) {
            GameData.rules = new GameEngine();
            this.turnView = new AiController(this, this.session);
        }

        GameData.rules.initRandom();
    }

    public final void startNewGame() {
        this.session = new GameController();
        setupEngine();
        ImageCache.loadCommonImages();
        this.currentSide = GameData.regions[1];
        this.session.startGame(this.midlet, this.localSide, this);
        this.turnsRemaining = new byte[7];

        // Every region starts the month with one pick.
        for (int i = 0; i < 7; i++) this.turnsRemaining[i] = 1;
    }

    public final void restoreGame() {
        this.localSide = GameData.regions[1];
        this.session = new GameController();
        ImageCache.loadCommonImages();
        this.session.initialize(this.midlet, this);
        this.turnsRemaining = new byte[7];
        loadGame();
    }

    public final void pickNextSide() {
        // roll is 1 to regionCount. Walking the flags and subtracting each one selects the roll-th
        // region that still has a pick, wrapping at regionCount. Example: flags {1,0,1,…} and roll
        // 2 give 1 left after index 0, 1 after index 1 and 0 at index 2, so region index+1 = 3 is
        // chosen.
        int roll = Math.abs(GameData.rules.random.nextInt()) % Region.regionCount + 1;
        int index = 0;

        while (roll > 0 && (roll -= this.turnsRemaining[index]) != 0) {
            index++;
            if (index == Region.regionCount) index = 0;
        }

        this.turnsRemaining[index] = 0;
        this.currentSide = GameData.regions[index + 1];
    }

    public final synchronized void wakeUp() {
        notifyAll();
    }

    public final synchronized void runSideTurns() {
        // Seven picks per month, one per region. A resumed month starts after the picks that were
        // already used.
        for (byte i = this.resumeIndex; i < 7; i++) {
            if (!this.interrupted) {
                pickNextSide();
                // A region with no cities still uses up its pick.
                if (this.currentSide.cityCount == 0) continue;
            } else {
                // After an interruption, the first iteration is the local player's resumed turn
                // instead of a random pick.
                this.currentSide = this.localSide;
            }

            if (this.currentSide.id == this.localSide.id) {
                if (!this.interrupted) this.session.enterRegionMenu();
                else {
                    this.interrupted = false;
                    this.session.resumeMap();
                }

                try {
                    // Blocks until wakeUp calls notifyAll. The monitor is this thread object,
                    // which is held because the method is synchronized.
                    wait();
                } catch (Exception e) {
                }

                // Returning here skips the resumeIndex reset and the month advance in playRounds.
                if (this.interrupted) return;
                continue;
            }

            this.session.repaintMenu();
            this.turnView.takeTurn(this.currentSide);

            try {
                // Pause between computer turns. The monitor stays held while sleeping.
                sleep(2000L);
            } catch (Exception e) {
            }
        }

        // The next month starts again from the first pick.
        this.resumeIndex = 0;
    }

    public final boolean ownsAllUnits() {
        // Checks city indices 1 to 36; index 0 is not part of the check.
        for (byte i = 1; i < 37; i++) {
            if (GameData.cities[i].lordId != this.localSide.ownerId) return false;
        }

        return true;
    }

    public final boolean ownsNoUnits() {
        for (byte i = 1; i < 37; i++) {
            if (GameData.cities[i].lordId == this.localSide.ownerId) return false;
        }

        return true;
    }

    public final boolean advanceRound() {
        if (ownsAllUnits()) {
            // ResultScreen gets code 0 when every city is owned and code 1 when none is. The
            // thread then waits until notified, and false ends the game loop.
            ResultScreen result = new ResultScreen(this, (byte)0);
            Display.getDisplay(this.midlet).setCurrent(result);

            try {
                wait();
            } catch (Exception e) {
            }
            return false;
        }

        if (ownsNoUnits()) {
            ResultScreen result = new ResultScreen(this, (byte)1);
            Display.getDisplay(this.midlet).setCurrent(result);

            try {
                wait();
            } catch (Exception e) {
            }
            return false;
        }

        // Month 4 adds gold to all 36 cities and month 10 adds grain.
        GameData.month++;
        if (GameData.month == 4) {
            for (byte i = 1; i <= 36; i++) GameData.cities[i].accumulateGold();
        } else if (GameData.month == 10) {
            for (byte i = 1; i <= 36; i++) GameData.cities[i].accumulateGrain();
        }

        // Regions 1 to 7 map to flag indices 0 to 6.
        for (byte i = 1; i < 8; i++) this.turnsRemaining[i - 1] = 1;
        return true;
    }

    public final boolean playRounds() {
        // Returns false when advanceRound ends the game. Returns true when month 13 is reached or
        // the local turn was interrupted.
        while (GameData.month < 13) {
            runSideTurns();
            if (this.interrupted) return true;
            if (!advanceRound()) return false;
        }

        return true;
    }

    public final void startStage() {
        GameData.month = 1;
        GameData.year++;
        GameData.updateYear(GameData.year);
    }

    public final void playGame() {
        // A true result starts the next year, unless it came from an interruption, in which case
        // control returns to run.
        while (playRounds()) {
            if (this.interrupted) return;
            startStage();
        }
    }

    public final void showMenu() {
        LordSelectCanvas menu = new LordSelectCanvas(this.midlet);
        Display.getDisplay(this.midlet).setCurrent(menu);
    }

    public final void loadUnit(City officer, byte[] data) {
        // Multi-byte fields are stored low group first in 7-bit groups, read as (high << 7) | low.
        // For example, bytes 5 and 2 give 2*128+5 = 261. Population uses four groups shifted by 0,
        // 7, 14 and 21.
        officer.lordId = (short)((data[1] << 7) | data[0]);
        officer.governorId = (short)((data[3] << 7) | data[2]);

        // A lordId of 0 means the city has no lord, so the name fields are cleared instead of
        // looked up.
        if (officer.lordId > 0) {
            officer.description = GameData.generals[officer.lordId].name;
            officer.governorName = GameData.generals[officer.governorId].name;
        } else {
            officer.description = null;
            officer.governorName = null;
        }

        officer.morale = data[4];
        officer.gold = (short)((data[6] << 7) | data[5]);
        officer.grain = (short)((data[8] << 7) | data[7]);
        officer.agriculture = (short)((data[10] << 7) | data[9]);
        officer.commerce = (short)((data[12] << 7) | data[11]);
        officer.population = (data[16] << 21) | (data[15] << 14) | (data[14] << 7) | data[13];
        officer.floodControl = data[17];
        officer.unitCount = data[18];
        officer.hiddenCount = data[19];
        officer.intellect = data[20];
        officer.freeCount = data[21];
        officer.strength = data[22];
        officer.totalSoldiers = (short)((data[24] << 7) | data[23]);
        officer.reserveSoldiers = (short)((data[26] << 7) | data[25]);
        officer.treasures = data[27];
        officer.facilities = data[28];
        officer.status = data[29];
    }

    public final General loadItem(byte[] data) {
        // The first two bytes select the existing General by id, and the rest of the record
        // overwrites its fields in place.
        General general = GameData.generals[(short)((data[1] << 7) | data[0])];

        general.soldiers = (short)((data[3] << 7) | data[2]);
        general.hp = data[4];
        general.intellect = data[5];
        general.loyalty = data[6];
        general.experience = (short)((data[8] << 7) | data[7]);
        general.weaponA = data[9];
        general.weaponB = data[10];
        return general;
    }

    public final void loadSide(Region side, byte[] data) {
        side.ownerId = (short)((data[1] << 7) | data[0]);
        side.name = GameData.generals[side.ownerId].name;
        // Zeroed because loadGame rebuilds each region's city list from the owners of the cities.
        side.cityCount = 0;
    }

    public final void loadGame() {
        RecordStore store = null;
        try {
            String recordName = null;

            switch (this.saveSlot) {
                case 0: recordName = "record0"; break;
                case 1: recordName = "record1"; break;
                case 2: recordName = "record2"; break;
                case 3: recordName = "record3"; break;
                case 4: recordName = "record4"; break;
            }

            // Slots 0 to 4 name the record store, and createIfNecessary is true. Record 1 holds
            // the seven pick flags.
            store = RecordStore.openRecordStore(recordName, true, 1, false);
            byte[] header = store.getRecord(1);

            // resumeIndex ends as the number of zero flags minus one. For example, three regions
            // already done gives 2.
            this.resumeIndex = -1;
            for (byte i = 0; i < 7; i++) {
                this.turnsRemaining[i] = header[i];
                if (header[i] == 0) this.resumeIndex++;
            }

            // The settings record holds the local region, two values passed to enterCity, the
            // month, the year as two 7-bit groups, and the game mode. setupEngine runs only after
            // the mode has been read.
            byte[] settings = store.getRecord(2);
            this.localSide = GameData.regions[settings[0]];
            this.session.enterCity(this.localSide, settings[1], settings[2]);
            GameData.month = settings[3];
            GameData.year = (short)((settings[5] << 7) | settings[4]);
            GameData.gameMode = settings[6];
            setupEngine();

            int recordIndex = 3;
            // City blocks begin at record 4. The index is advanced both before and after the city
            // record is read. The following records fill units, then free generals, then hidden
            // generals, then intellect more hidden generals placed from offset strength.
            for (byte unitIndex = 1; unitIndex < 37; unitIndex++) {
                City officer = GameData.cities[unitIndex];
                recordIndex++;
                byte[] unitRecord = store.getRecord(recordIndex);
                recordIndex++;

                loadUnit(officer, unitRecord);

                for (short j = 0; j < officer.unitCount; j++) {
                    byte[] itemRecord = store.getRecord(recordIndex);
                    recordIndex++;
                    officer.units[j] = loadItem(itemRecord);
                }

                for (short j = 0; j < officer.freeCount; j++) {
                    byte[] itemRecord = store.getRecord(recordIndex);
                    recordIndex++;
                    officer.freeGenerals[j] = loadItem(itemRecord);
                }

                for (short j = 0; j < officer.hiddenCount; j++) {
                    byte[] itemRecord = store.getRecord(recordIndex);
                    recordIndex++;
                    officer.hiddenGenerals[j] = loadItem(itemRecord);
                }

                for (short j = 0; j < officer.intellect; j++) {
                    byte[] itemRecord = store.getRecord(recordIndex);
                    recordIndex++;
                    officer.hiddenGenerals[officer.strength + j] = loadItem(itemRecord);
                }
            }

            // The records for regions 1 to 7 follow the city blocks. Each region's city list is
            // rebuilt by matching the lordId of cities 1 to 36 against the region's ownerId.
            for (byte sideIndex = 1; sideIndex <= 7; sideIndex++) {
                Region side = GameData.regions[sideIndex];
                byte[] sideRecord = store.getRecord(recordIndex);
                recordIndex++;

                loadSide(side, sideRecord);

                for (short j = 1; j < 37; j++) {
                    if (GameData.cities[j].lordId == side.ownerId) {
                        side.cities[side.cityCount] = GameData.cities[j];
                        side.cityCount++;
                    }
                }
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure, such as a missing record, is printed and the store is closed. Fields
            // loaded before the failure keep their new values.
            System.out.println(e.toString());
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception x) {
            }
        }
    }

    public final synchronized void run() {
        // The monitor of this thread is held for the whole game, so wakeUp can notify only while
        // the thread is waiting.
        if (!this.interrupted) startNewGame();
        else restoreGame();

        while (true) {
            playGame();
            // A normal end leaves this loop. An interruption reloads the save and plays on.
            if (!this.interrupted) break;
            loadGame();
        }

        try {
            sleep(2000L);
        } catch (Exception e) {
        }

        // After a 2 s pause the display returns to the lord selection screen.
        showMenu();
    }
}
