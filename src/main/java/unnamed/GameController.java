/*
 * Runs the command flow of a strategy turn. A command number picks a row of opcode bytes, and the
 * step index walks along that row, where each opcode either opens a screen or applies the
 * command's effect. The canvases created here call back into the on… and check… methods. These
 * update menuAction, step and the pending picks and amounts in the shared fields, then re-enter
 * runStep, so command state lives only in this object between screens. A cancel jumps to row 0
 * index 2, which is the map view, and rows that end on opcode 1 spend one of remainingDays through
 * continueMarch. The game state can also be packed into RMS record stores for saving.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import sango.Sango;

/**
 * Top-level game controller. Acts as a state machine that advances a menu-driven
 * workflow via a coded action table and coordinates between the map, command,
 * and message canvases.
 */
public final class GameController {

    // === Cities & generals ===
    public City currentCity;     // currently active city
    public City pendingCity;             // city under attack/target being acted on

    // === Regions & sides ===
    public Region currentRegion;         // currently active region
    public Region targetRegion;         // region chosen as the target of a command
    public General[] selectedGenerals;            // currently selected generals
    public General selectedGeneral;               // general carrying out the current command
    public General targetGeneral;                 // target general (e.g. target of spy/transfer)

    // === Menu action state ===
    public byte selectedCount;
    public byte menuAction;       // active menu command
    public byte step;             // state-machine step within current action
    /**
     * Rows are indexed by menuAction and entries by step. Opcode 100 hands control to
     * dispatchAction, and every other opcode goes to a screen handler chosen in runStep.
     */
    public byte[][] actionTable; // command → sequence of step opcodes (see initActionTable)
    /**
     * Set from the region's city count by enterRegionMenu or passed in to enterCity. continueMarch
     * lowers it by one and ends the turn when it reaches zero.
     */
    public byte remainingDays; // commands left this turn

    // === Pending amounts for dialog interactions ===
    public short goldAmount; // pending gold amount
    public short foodAmount; // pending food amount

    /**
     * Save slot used by saveGame, which knows slots 0 to 4. exitToTitle also hands it to the
     * listener.
     */
    public byte saveSlot;
    /**
     * Woken by continueMarch when remainingDays reaches zero, and by exitToTitle.
     */
    public GameThread listener;
    public Sango midlet;

    // === Canvases ===
    public TeamSelectCanvas commandCanvas; // army-selection / command grid
    public MessageCanvas messageCanvas; // text message display
    /**
     * Replaced by a new instance in resetTurnState, resumeMap and showIntel, so the earlier
     * instance's state is dropped each time.
     */
    public MainCanvas mapCanvas; // region map view
    public MapCanvas mainCanvas; // city/command view

    /**
     * Builds the opcode rows. Trace of row 7: step 0 is opcode 3, the general grid. The first pick
     * moves step to 1 and becomes targetGeneral, and opcode 3 shows the grid again in mode 6. The
     * second pick moves step to 2, where opcode 100 runs assignGeneral. That leaves step at 3, so
     * the next runStep reaches opcode 1 and continueMarch. Index 17 gets no row, so menuAction 17
     * must never reach runStep.
     */
    public final void initActionTable() {
        actionTable = new byte[25][];
        // Row 0 is also the cancel target. Every callback cancel sets menuAction 0 and step 2, and
        // entry 2 here is opcode 0, so runStep calls showMap. Entry 1 (opcode 100) copies
        // pendingCity into currentCity.
        actionTable[0] = new byte[]{2, 100, 0};
        // Row 1: a message at index 2 leads to continueMarch at 3, and a message at 4 leads to the
        // map at 5. From 6, a message leads to the mode-100 grid at 7, appointGovernor at 8 and
        // continueMarch at 9. The message at 10 leads to the map at 11. onGeneralsSelected jumps
        // straight to 6 or 10.
        actionTable[1] = new byte[]{2, 3, 4, 1, 4, 0, 4, 3, 100, 1, 4, 0};
        actionTable[2] = new byte[]{5, 1};
        // Row 3 runs in order: city menu, general grid, supply screen, grid in mode 100,
        // appointGovernor, a prompt message, settleCity, then continueMarch. onAmountChosen with
        // result 0 jumps from the supply screen straight to index 5.
        actionTable[3] = new byte[]{2, 3, 6, 3, 100, 4, 7, 1};
        actionTable[4] = new byte[]{2, 8};
        // Row 5 starts at the region picker when checkRegionFull finds room. With six allies it
        // starts at index 4 instead, which shows a message and then the map.
        actionTable[5] = new byte[]{9, 3, 100, 1, 4, 0};
        actionTable[6] = new byte[]{3, 10, 1};
        actionTable[7] = new byte[]{3, 3, 100, 1, 4, 4, 0};
        actionTable[8] = new byte[]{3, 11, 100, 1, 4, 0};
        actionTable[9] = new byte[]{3, 100, 0};
        actionTable[10] = new byte[]{3, 12, 100, 1, 0};
        actionTable[11] = new byte[]{3, 12, 100, 1, 0};
        // Row 12 shows the transfer screen, then a message at index 2, which showActionMessage
        // moves on to continueMarch at index 3.
        actionTable[12] = new byte[]{2, 16, 4, 1, 0};
        actionTable[13] = new byte[]{3, 13, 100, 1, 0};
        actionTable[14] = new byte[]{3, 12, 100, 1, 0};
        // Row 15 has no grid. With a market it opens the grain trade at index 0. checkHasMarket
        // sends a city without a market to index 3, whose message leads to the map at index 4.
        actionTable[15] = new byte[]{14, 4, 1, 4, 0};
        actionTable[16] = new byte[]{3, 15, 4, 1, 4, 0};
        // Row 18 is entered by checkCanStudy at index 0, 3 or 4. Indexes 3 and 4 both show
        // messages, and showActionMessage sets step 5 for either, which is the map. A gold
        // shortage in studyAtAcademy also jumps to 5.
        actionTable[18] = new byte[]{3, 100, 1, 4, 4, 0};
        actionTable[19] = new byte[]{3, 100, 1, 0};
        // Rows 20 and 21: after a city is picked, the first general picked becomes targetGeneral.
        // The second pick, made in mode 6, carries out the command at index 3.
        actionTable[20] = new byte[]{2, 3, 3, 100, 1};
        actionTable[21] = new byte[]{2, 3, 3, 100, 1, 0};
        // Rows 22 and 23 open the slot screen. onSlotChoice stores the slot and moves on to opcode
        // 100, which either saves and then shows the map (22) or leaves to the title (23).
        actionTable[22] = new byte[]{17, 100, 0};
        actionTable[23] = new byte[]{17, 100, 0};
        // Row 24 runs showSettings, which moves step to 1 itself, so the next runStep shows the
        // map.
        actionTable[24] = new byte[]{18, 0, 0};
    }

    /**
     * Turns a region's city count into a day count between 3 and 8. Example: 1 city gives 3, 5
     * gives 5, and 12 gives 8.
     */
    public final byte clampRegionLevel(Region region) {
        byte level = region.cityCount;
        if (level < 3) {
            level = 3;
        } else if (level > 8) {
            level = 8;
        }
        return level;
    }

    /**
     * initialize runs first so that mainCanvas exists before selectArmy is called on it. The city
     * view then opens with no army selected.
     */
    public final void startGame(Sango midlet, Region region, GameThread listener) {
        initialize(midlet, listener);
        this.currentRegion = region;
        mainCanvas.selectArmy((City) null);
        Display.getDisplay(midlet).setCurrent(mainCanvas);
    }

    /**
     * Resets command state to row 0 step 0 and creates mainCanvas and the table. The other
     * canvases are created later by the step handlers.
     */
    public final void initialize(Sango midlet, GameThread listener) {
        this.midlet = midlet;
        this.listener = listener;
        this.menuAction = 0;
        this.step = 0;
        this.mainCanvas = new MapCanvas(this);
        initActionTable();
    }

    /**
     * Sets the active region, the city by its index into GameData.cities, and the day budget. No
     * canvas is touched.
     */
    public final void enterCity(Region region, byte cityIndex, byte days) {
        currentRegion = region;
        currentCity = GameData.cities[cityIndex];
        remainingDays = days;
    }

    /**
     * Returns command state to row 0 step 0 and builds a fresh map canvas. It also clears the
     * selected flag on every garrisoned and free general of currentCity, so the next selection
     * grid starts empty.
     */
    public final void resetTurnState() {
        this.step = 0;
        this.menuAction = 0;
        this.mapCanvas = new MainCanvas(this, this.midlet);
        for (int i = 0; i < this.currentCity.unitCount; i++) {
            this.currentCity.units[i].selected = false;
        }
        for (int i = 0; i < this.currentCity.freeCount; i++) {
            this.currentCity.freeGenerals[i].selected = false;
        }
    }

    /**
     * Opcode 0. resetTurnState zeroes menuAction first, so the map canvas always receives screen 0
     * here.
     */
    public final void showMap() {
        this.resetTurnState();
        this.mapCanvas.setCities(this.currentCity, this.pendingCity);
        this.mapCanvas.setScreen(this.menuAction);
        Display.getDisplay(this.midlet).setCurrent(this.mapCanvas);
        this.mapCanvas.repaint();
    }

    /**
     * Opcode 1: a finished command spends one day. Example: remainingDays 1 becomes 0, so the city
     * view is shown with no army and the listener thread is woken. A value of 3 becomes 2 and the
     * map is shown again.
     */
    public final void continueMarch() {
        this.resetTurnState();
        remainingDays--;
        if (remainingDays == 0) {
            this.menuAction = 0;
            this.mainCanvas.commandMode = 0;
            this.mainCanvas.selectArmy((City) null);
            Display.getDisplay(this.midlet).setCurrent(this.mainCanvas);
            this.listener.wakeUp();
            return;
        }
        // When the active city's lord is not the region owner, the first city whose lord is also
        // its governor becomes active. If no city matches, currentCity is left as it was.
        if (this.currentCity.lordId != this.currentRegion.ownerId) {
            for (byte i = 0; i < this.currentRegion.cityCount; i++) {
                if (this.currentRegion.cities[i].lordId == this.currentRegion.cities[i].governorId) {
                    this.currentCity = this.currentRegion.cities[i];
                    break;
                }
            }
        }
        // menuAction was zeroed by resetTurnState, so the map opens on screen 0.
        this.mapCanvas.setCities(this.currentCity, this.pendingCity);
        this.mapCanvas.setScreen(this.menuAction);
        Display.getDisplay(this.midlet).setCurrent(this.mapCanvas);
        this.mapCanvas.repaint();
    }

    /**
     * Opcode 2: puts currentCity on the city view and sets the view's command mode to the running
     * command.
     */
    public final void showCityMenu() {
        this.mainCanvas.selectArmy(this.currentCity);
        this.mainCanvas.commandMode = menuAction;
        Display.getDisplay(this.midlet).setCurrent(this.mainCanvas);
    }

    /**
     * Opcode 3: builds a fresh grid each time, so cursor and selection never carry over. The mode
     * set below decides what the grid offers.
     */
    public final void showCommandMenu() {
        this.commandCanvas = new TeamSelectCanvas(this);
        this.commandCanvas.resetCursor();
        this.commandCanvas.setCities(this.currentCity, this.pendingCity);
        // Mode 6 is used for the second pick of commands 7, 20 and 21, after the first pick has
        // been stored as targetGeneral in onGeneralSelected.
        if (this.menuAction == 7 && this.step == 1 || this.menuAction == 20 && this.step == 2 || this.menuAction == 21 && this.step == 2) {
            this.commandCanvas.setMode((byte) 6);
        } else if (this.menuAction == 1 && this.step == 7 || this.menuAction == 3 && this.step == 3) {
            // Mode 100 is used for the grid at row 1 index 7 and row 3 index 3, both of which sit
            // just before opcode 100.
            this.commandCanvas.setMode((byte) 100);
        } else {
            this.commandCanvas.setMode(this.menuAction);
        }
        Display.getDisplay(this.midlet).setCurrent(this.commandCanvas);
    }

    /**
     * Opcode 4: picks a message from menuAction and step and shows it. It then moves step past the
     * message without calling runStep, so the row continues only on the next runStep call. The
     * speaker is the first garrisoned general unless a selection is named. A combination not
     * listed here creates the canvas but shows nothing and leaves step unchanged.
     */
    public final void showActionMessage() {
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        // In row 1, index 2 leads on to continueMarch at 3, and index 6 leads on to the grid at 7.
        if (this.menuAction == 1 && (this.step == 2 || this.step == 6)) {
            this.messageCanvas.general = this.selectedGenerals[0];
            this.messageCanvas.message = GameStrings.eventMessages[0][0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 1 && this.step == 4) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "当前无可移动的城!";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 1 && this.step == 10) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "城内武将已满!";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        // Any step of command 3 that reaches here shows a prompt. In row 3 only index 5 holds
        // opcode 4, so the next step is settleCity.
        if (this.menuAction == 3) {
            this.messageCanvas.general = this.selectedGenerals[0];
            this.messageCanvas.message = GameStrings.eventMessages[0][2];
            this.messageCanvas.prompt = true;
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 5) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "所有势力都已是我方盟国,无须同盟";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        // Skips two entries, from row 7 index 4 to index 6 (the map), passing over the second
        // message at index 5.
        if (this.menuAction == 7 && this.step == 4) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "城内武将已满!";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step += 2;
            return;
        }
        if (this.menuAction == 7 && this.step == 5) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "没有可登用的武将!";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 8) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "城内武将都不需要奖赏!";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 12) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = GameStrings.eventMessages[0][0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        // Index 1 follows a completed trade and leads to continueMarch. Index 3 is the path for a
        // city without a market and leads to the map.
        if (this.menuAction == 15 && this.step == 1) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = GameStrings.eventMessages[4][0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 15 && this.step == 3) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "本城无粮店,无法买卖粮草";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 16 && this.step == 2) {
            this.messageCanvas.general = this.selectedGeneral;
            this.messageCanvas.message = GameStrings.eventMessages[4][1];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        if (this.menuAction == 16 && this.step == 4) {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "本城无武器店,无法购入武器";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
            return;
        }
        // Both paths of command 18 jump to index 5, the map entry of row 18. Index 3 is the case
        // set when bit 2 of facilities is missing; index 4 is the case where no general needs
        // study.
        if (this.menuAction == 18) {
            if (this.step == 3) {
                this.messageCanvas.message = "本城无学堂,无法修习智力";
            } else {
                this.messageCanvas.message = "本城武将皆才华横溢, 无需休息";
            }
            this.messageCanvas.general = this.currentCity.units[0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 5;
        }
    }

    /**
     * Keeps the command going only if some neighbouring city has the same lord. Otherwise it
     * starts at index 4, which in row 1 is a message followed by the map.
     */
    public final void checkAdjacentAllies(byte action) {
        this.menuAction = action;
        this.step = 0;
        for (byte i = 0; i < this.currentCity.neighbourCount; i++) {
            if (GameData.cities[this.currentCity.neighbours[i]].lordId == this.currentCity.lordId) {
                runStep();
                return;
            }
        }
        this.step = 4;
        runStep();
    }

    /**
     * Example for row 7: a garrison of 10 starts at index 4, the full message, and then step 6,
     * the map. A city with no free generals starts at index 5 and then 6. Otherwise the row starts
     * at index 0, the grid. The full check wins when both hold.
     */
    public final void checkRecruitSlots(byte action) {
        this.menuAction = action;
        if (this.currentCity.unitCount == 10) {
            this.step = 4;
        } else if (this.currentCity.freeCount == 0) {
            this.step = 5;
        } else {
            this.step = 0;
        }
        runStep();
    }

    /**
     * When the city's lord is also its governor, a message is shown here and step is set to 2
     * without calling runStep. The next runStep then resumes at index 2 of the row. Otherwise the
     * row starts at 0.
     */
    public final void checkOwnCity(byte action) {
        this.menuAction = action;
        this.step = 0;
        if (this.currentCity.lordId == this.currentCity.governorId) {
            this.messageCanvas = new MessageCanvas(this);
            this.messageCanvas.showAvatar = false;
            this.messageCanvas.message = GameStrings.eventMessages[2][4];
            this.messageCanvas.general = GameData.generals[this.currentCity.lordId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 2;
            return;
        }
        runStep();
    }

    /**
     * Stops a development command at its cap before any gold is spent. The caps are 999 for
     * agriculture (10) and commerce (11), 99 for flood control (13) and 990000 for population
     * (14). These are the values the develop handlers clamp to, so the equality tests catch a
     * maxed stat. Step 4 is opcode 0 in rows 10, 11, 13 and 14, so the next runStep shows the map.
     * A city with zero gold is stopped the same way for any action.
     */
    public final void checkStatCap(byte action) {
        this.menuAction = action;
        this.step = 0;
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        if (action == 10 && this.currentCity.agriculture == 999) {
            this.messageCanvas.message = GameStrings.eventMessages[3][2];
            this.messageCanvas.general = GameData.generals[this.currentCity.governorId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 4;
            return;
        }
        if (action == 11 && this.currentCity.commerce == 999) {
            this.messageCanvas.message = GameStrings.eventMessages[3][5];
            this.messageCanvas.general = GameData.generals[this.currentCity.governorId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 4;
            return;
        }
        if (action == 13 && this.currentCity.floodControl == 99) {
            this.messageCanvas.message = GameStrings.eventMessages[3][6];
            this.messageCanvas.general = GameData.generals[this.currentCity.governorId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 4;
            return;
        }
        if (action == 14 && this.currentCity.population == 990000) {
            this.messageCanvas.message = GameStrings.eventMessages[3][7];
            this.messageCanvas.general = GameData.generals[this.currentCity.governorId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 4;
            return;
        }
        if (this.currentCity.gold == 0) {
            this.messageCanvas.message = "城市无足够黄金";
            this.messageCanvas.general = this.currentCity.units[0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 4;
            return;
        }
        runStep();
    }

    /**
     * Needs bit 4 of facilities and at least one garrisoned general below maxHp. Either failure
     * shows its message and sets step 3, the map entry of row 19.
     */
    public final void checkInjured(byte action) {
        byte injured = 0;
        this.menuAction = action;
        this.step = 0;
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        if ((this.currentCity.facilities & 4) != 4) {
            this.messageCanvas.message = "本城无医院,无法治疗武将";
            this.messageCanvas.general = this.currentCity.units[0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 3;
            return;
        }
        for (int i = 0; i < this.currentCity.unitCount; i++) {
            if (this.currentCity.units[i].hp < this.currentCity.units[i].maxHp) {
                injured = 1;
                break;
            }
        }
        if (injured == 0) {
            this.messageCanvas.message = "暂时无需治疗的武将!";
            this.messageCanvas.general = this.currentCity.units[0];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 3;
            return;
        }
        runStep();
    }

    /**
     * A garrison of 10 shows the full message and sets step 5. Otherwise step is left as it was
     * and runStep continues from there.
     */
    public final void checkGarrisonSpace(byte action) {
        this.menuAction = action;
        if (this.currentCity.unitCount == 10) {
            this.messageCanvas = new MessageCanvas(this);
            this.messageCanvas.showAvatar = false;
            this.messageCanvas.message = "城内武将已满!";
            this.messageCanvas.general = GameData.generals[this.currentCity.governorId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 5;
            return;
        }
        runStep();
    }

    /**
     * A region with only one city left shows a message and sets step 4 without running it.
     * Otherwise the row starts at 0.
     */
    public final void checkLastCity(byte action) {
        this.menuAction = action;
        this.step = 0;
        if (this.currentRegion.cityCount == 1) {
            this.messageCanvas = new MessageCanvas(this);
            this.messageCanvas.showAvatar = false;
            this.messageCanvas.message = GameStrings.eventMessages[0][1];
            this.messageCanvas.general = GameData.generals[this.currentCity.governorId];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 4;
            return;
        }
        runStep();
    }

    /**
     * Six allies counts as full: row 5 then starts at index 4, the all-allied message, instead of
     * the region picker.
     */
    public final void checkRegionFull(byte action) {
        this.menuAction = action;
        if (this.currentRegion.allyCount == 6) {
            this.step = 4;
        } else {
            this.step = 0;
        }
        runStep();
    }

    /**
     * Tests bit 8 of facilities. Without it, row 15 starts at index 3.
     */
    public final void checkHasMarket(byte action) {
        this.menuAction = action;
        if ((this.currentCity.facilities & 8) == 8) {
            this.step = 0;
        } else {
            this.step = 3;
        }
        runStep();
    }

    /**
     * Tests bit 1 of facilities. Without it, row 16 starts at index 4, a message, followed by the
     * map at 5.
     */
    public final void checkHasWeaponShop(byte action) {
        this.menuAction = action;
        if ((this.currentCity.facilities & 1) == 1) {
            this.step = 0;
        } else {
            this.step = 4;
        }
        runStep();
    }

    /**
     * Bit 2 must be set, and at least one garrisoned general must have intellect below 80. The
     * loop ends with i below unitCount only on a break, so i reaching unitCount means nobody
     * qualified. An empty garrison also gives step 4.
     */
    public final void checkCanStudy(byte action) {
        this.menuAction = action;
        if ((this.currentCity.facilities & 2) == 2) {
            byte i;
            for (i = 0; i < this.currentCity.unitCount; i++) {
                if (this.currentCity.units[i].intellect < 80) {
                    this.step = 0;
                    break;
                }
            }
            if (i >= this.currentCity.unitCount) {
                this.step = 4;
            }
        } else {
            this.step = 3;
        }
        runStep();
    }

    /**
     * Any garrisoned general below 90 loyalty starts the row at 0. If there is none, index 4 of
     * row 8 shows a message and then the map.
     */
    public final void checkNeedsReward(byte action) {
        this.menuAction = action;
        for (byte i = 0; i < this.currentCity.unitCount; i++) {
            if (this.currentCity.units[i].loyalty < 90) {
                this.step = 0;
                runStep();
                return;
            }
        }
        this.step = 4;
        runStep();
    }

    /**
     * Runs the opcode at the current step without changing it. Handlers that advance step before
     * showing a message need a call like this to continue.
     */
    public final void refresh() {
        runStep();
    }

    /**
     * Advances step first, then masks every battle map cell to its low four bits before running
     * the next opcode. Example: a cell value of 53 becomes 5.
     */
    public final void clearMapFlags() {
        this.step++;
        for (byte i = 0; i < BattleMap.width; i++) {
            for (byte j = 0; j < BattleMap.height; j++) {
                BattleMap.cells[j][i] = (byte) (BattleMap.cells[j][i] & 15);
            }
        }
        runStep();
    }

    /**
     * Sets the day budget from the region size through clampRegionLevel and makes the first
     * self-governed city active. It then redraws the city view in command mode 0. If no city
     * matches, the previous currentCity stays.
     */
    public final void enterRegionMenu() {
        remainingDays = clampRegionLevel(this.currentRegion);
        for (byte i = 0; i < this.currentRegion.cityCount; i++) {
            if (this.currentRegion.cities[i].lordId == this.currentRegion.cities[i].governorId) {
                this.currentCity = this.currentRegion.cities[i];
                break;
            }
        }
        this.mainCanvas.selectArmy(this.currentCity);
        this.mainCanvas.commandMode = 0;
        this.mainCanvas.repaint();
    }

    /**
     * Makes the active city the pending one too and rebuilds the map on screen menuAction. Command
     * state is cleared only afterwards, so the map still receives the command that was running.
     */
    public final void resumeMap() {
        this.pendingCity = this.currentCity;
        this.mainCanvas.selectArmy(this.currentCity);
        this.mapCanvas = new MainCanvas(this, this.midlet);
        this.mapCanvas.setCities(this.currentCity, this.pendingCity);
        this.mapCanvas.setScreen(this.menuAction);
        Display.getDisplay(this.midlet).setCurrent(this.mapCanvas);
        this.mapCanvas.repaint();
        this.menuAction = 0;
        this.step = 0;
    }

    /**
     * serviceRepaints blocks until the queued repaint has been processed.
     */
    public final void repaintMenu() {
        this.mainCanvas.repaint();
        this.mainCanvas.serviceRepaints();
    }

    // --- Dialog / canvas callbacks ---
    // Called when the player interacts with a menu, selects a choice, or
    // picks an amount. A cancel result resets the command state
    // (menuAction/step) back to the map.

    public final void onYesNoReply(int result) {
        // Result 1 is cancel: row 0 index 2 is opcode 0, so runStep shows the map. Any other
        // result moves on to the next entry.
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            step++;
        }
        runStep();
    }

    /**
     * Any non-cancel result stores the amount in goldAmount, where the feast and develop handlers
     * read it.
     */
    public final void onAmountSet(short amount, int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            goldAmount = amount;
            step++;
        }
        runStep();
    }

    /**
     * A non-cancel result stores both amounts. Result 0 jumps to index 5, which in row 3 is the
     * prompt before settleCity; any other result moves on one entry.
     */
    public final void onAmountChosen(short gold, short food, byte index, int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            this.goldAmount = gold;
            this.foodAmount = food;
            if (result == 0) {
                this.step = 5;
            } else {
                this.step++;
            }
        }
        runStep();
    }

    /**
     * The picked city becomes pendingCity, which settleCity, transferGeneral and the map views
     * read.
     */
    public final void onCitySelected(City city, int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
            runStep();
            return;
        }
        this.pendingCity = city;
        step++;
        runStep();
    }

    /**
     * The picked region becomes targetRegion, whose owner formAlliance tests against.
     */
    public final void onRegionSelected(Region region, int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
            runStep();
            return;
        }
        this.targetRegion = region;
        step++;
        runStep();
    }

    /**
     * The pick is stored and step is advanced before the check, so the check reads the new step.
     * For command 7 the pick that makes step 1, and for commands 20 and 21 the pick that makes
     * step 2, becomes targetGeneral. The later pick then replaces only selectedGeneral.
     */
    public final void onGeneralSelected(General general, int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            selectedGeneral = general;
            step++;
            if (this.step == 1 && this.menuAction == 7
                    || this.menuAction == 20 && this.step == 2
                    || this.menuAction == 21 && this.step == 2) {
                this.targetGeneral = this.selectedGeneral;
            }
            general.selected = false;
        }
        runStep();
    }

    /**
     * Clears the selected flags on all count generals first, so even a cancel leaves none marked.
     * Result 3 jumps to index 10 and result 2 to index 6, the row 1 messages. Any other non-cancel
     * result is stored in saveSlot and moves on one step.
     */
    public final void onGeneralsSelected(General[] generals, byte count, int result, City city) {
        for (byte i = 0; i < count; i++) {
            generals[i].selected = false;
        }
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else if (result == 3) {
            this.step = 10;
        } else {
            this.selectedCount = count;
            this.selectedGenerals = generals;
            this.currentCity = city;
            if (result == 2) {
                this.step = 6;
            } else {
                this.saveSlot = (byte) result;
                this.step++;
            }
        }
        runStep();
    }

    public final void onYesNoAnswer(int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            step++;
        }
        runStep();
    }

    public final void onYesNoResult(int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            step++;
        }
        runStep();
    }

    /**
     * Result 0 advances and result 1 cancels. Results 2 and 3 show their own message and set step
     * 5, the map entry of row 16, without calling runStep. Any other result reaches runStep with
     * step unchanged.
     */
    public final void onItemChoice(int result) {
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        switch (result) {
            case 0:
                step++;
                break;
            case 1:
                menuAction = 0;
                step = 2;
                break;
            case 2:
                this.messageCanvas.message = "城市无足够黄金";
                this.messageCanvas.general = this.currentCity.units[0];
                Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
                step = 5;
                return;
            case 3:
                this.messageCanvas.message = "启禀主公,属下无法使用此武器";
                this.messageCanvas.general = this.selectedGeneral;
                Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
                step = 5;
                return;
        }
        runStep();
    }

    public final void onYesNoPrompt(int result) {
        if (result == 1) {
            menuAction = 0;
            step = 2;
        } else {
            step++;
        }
        runStep();
    }

    /**
     * The slot screen signals cancel with 5 rather than 1, because 0 to 4 are slot numbers in
     * saveGame.
     */
    public final void onSlotChoice(int result) {
        if (result == 5) {
            menuAction = 0;
            step = 2;
        } else {
            saveSlot = (byte) result;
            step++;
        }
        runStep();
    }

    // --- State machine core ---
    // Each menu command (menuAction) executes a sequence of "step" opcodes
    // read from actionTable. runStep() dispatches the current opcode to a
    // handler; dispatchAction() performs the command's actual logic, and the
    // result canvas callback increments `step` to advance to the next opcode.
    // This lets branching happen via the table.

    public final void runStep() {
        // An opcode with no case here does nothing.
        switch (actionTable[menuAction][step]) {
            case 0:
                showMap();
                break;
            case 1:
                continueMarch();
                break;
            case 2:
                showCityMenu();
                break;
            case 3:
                showCommandMenu();
                break;
            case 4:
                showActionMessage();
                break;
            case 5:
                showConscription();
                break;
            case 6:
                showSupplies();
                break;
            case 7:
                settleCity();
                break;
            case 8:
                showIntel();
                break;
            case 9:
                showRegionChoice();
                break;
            case 10:
                showSearch();
                break;
            case 11:
                showReward();
                break;
            case 12:
                showDevelopment();
                break;
            case 13:
                showFloodControl();
                break;
            case 14:
                showGrainTrade();
                break;
            case 15:
                showWeaponShop();
                break;
            case 16:
                showTransfer();
                break;
            case 17:
                showOptions();
                break;
            case 18:
                showSettings();
                break;
            case 100:
                dispatchAction();
                break;
        }
    }

    /**
     * Opcode 100. Commands 1, 3 and 9 share appointGovernor. Command 0 copies pendingCity and
     * continues at once, and command 22 saves and then continues. Most other handlers show a
     * message and advance step without running it. A command with no case simply moves on.
     */
    public final void dispatchAction() {
        switch (menuAction) {
            case 0:
                currentCity = pendingCity;
                step++;
                runStep();
                break;
            case 1:
                appointGovernor();
                break;
            case 3:
                appointGovernor();
                break;
            case 5:
                formAlliance();
                break;
            case 7:
                assignGeneral();
                break;
            case 8:
                feastGeneral();
                break;
            case 9:
                appointGovernor();
                break;
            case 10:
                developAgriculture();
                break;
            case 11:
                promoteCommerce();
                break;
            case 13:
                controlFloods();
                break;
            case 14:
                increasePopulation();
                break;
            case 18:
                studyAtAcademy();
                break;
            case 19:
                healGeneral();
                break;
            case 20:
                sowDiscord();
                break;
            case 21:
                transferGeneral();
                break;
            case 22:
                saveGame();
                step++;
                runStep();
                break;
            case 23:
                exitToTitle();
                break;
            default:
                step++;
                runStep();
                break;
        }
    }

    // Set a new menu command and kick off its step sequence.
    public final void setAction(byte action) {
        menuAction = action;
        step = 0;
        runStep();
    }

    // --- Step handlers ---
    // Each handler either opens a canvas for the current step or applies
    // the command's effect and shows the resulting message.

    public final void showConscription() {
        // Opcode 5: opens the conscription screen on the active city.
        ConscriptCanvas battleCanvas = new ConscriptCanvas(this);
        battleCanvas.city = this.currentCity;
        Display.getDisplay(this.midlet).setCurrent(battleCanvas);
    }

    /**
     * Opcode 6: opens the supply screen, whose amounts come back through onAmountChosen.
     */
    public final void showSupplies() {
        SupplyCanvas supplyCanvas = new SupplyCanvas(this);
        supplyCanvas.setCity(this.currentCity);
        Display.getDisplay(this.midlet).setCurrent(supplyCanvas);
    }

    /**
     * Opcode 7 of row 3. The chosen gold and food always leave the source city first, whichever
     * branch follows.
     */
    public final void settleCity() {
        this.currentCity.gold -= this.goldAmount;
        this.currentCity.grain -= this.foodAmount;
        // A target with lordId 0 is claimed at once. It takes the region's owner and name, the
        // first selected general as governor and all selected generals as garrison. The next
        // runStep is row 3 index 7, continueMarch.
        if (this.pendingCity.lordId == 0) {
            this.currentRegion.cities[this.currentRegion.cityCount] = this.pendingCity;
            this.currentRegion.cityCount++;
            this.pendingCity.lordId = this.currentRegion.ownerId;
            this.pendingCity.description = this.currentRegion.name;
            this.pendingCity.governorId = this.selectedGenerals[0].id;
            this.pendingCity.governorName = this.selectedGenerals[0].name;
            this.pendingCity.unitCount = this.selectedCount;
            for (byte i = 0; i < this.selectedCount; i++) {
                this.pendingCity.units[i] = this.selectedGenerals[i];
                this.pendingCity.totalSoldiers += this.selectedGenerals[i].soldiers;
            }
            this.pendingCity.gold += this.goldAmount;
            this.pendingCity.grain += this.foodAmount;
            this.currentCity = this.pendingCity;
            this.step++;
            this.runStep();
        } else {
            // Otherwise the supplies and generals go to a Battle object, and step stays on this
            // entry.
            Battle battle = new Battle(this.midlet, this, this.currentRegion.ownerId, this.currentCity, this.pendingCity, this.selectedGenerals, this.selectedCount, this.goldAmount, this.foodAmount);
            battle.start();
        }
    }

    /**
     * Opcode 8: a new map canvas on the command's screen, without resetting turn state or
     * advancing step.
     */
    public final void showIntel() {
        this.mapCanvas = new MainCanvas(this, this.midlet);
        this.mapCanvas.setCities(this.currentCity, this.pendingCity);
        this.mapCanvas.setScreen(this.menuAction);
        Display.getDisplay(this.midlet).setCurrent(this.mapCanvas);
    }

    /**
     * Opcode 9: first screen of row 5. onRegionSelected stores the chosen region.
     */
    public final void showRegionChoice() {
        GeneralSelectCanvas selectCanvas = new GeneralSelectCanvas(this);
        Display.getDisplay(this.midlet).setCurrent(selectCanvas);
    }

    /**
     * A rollMishap result of 0 counts as success. Both regions then record each other with 12
     * months and each ally count rises by one. The message is shown and step is advanced without
     * running it.
     */
    public final void formAlliance() {
        General ruler = GameData.generals[this.targetRegion.ownerId];
        int result = GameData.rules.rollMishap(this.selectedGeneral, ruler);
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        if (result == 0) {
            this.messageCanvas.message = GameStrings.eventMessages[1][0];
            this.currentRegion.allies[this.currentRegion.allyCount] = this.targetRegion.id;
            this.currentRegion.allianceMonths[this.currentRegion.allyCount] = 12;
            this.currentRegion.allyCount++;
            this.targetRegion.allies[this.targetRegion.allyCount] = this.currentRegion.id;
            this.targetRegion.allianceMonths[this.targetRegion.allyCount] = 12;
            this.targetRegion.allyCount++;
        } else {
            this.messageCanvas.message = GameStrings.eventMessages[1][1];
        }
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * On success the target leaves the free list. freeCount is lowered before removeGeneral is
     * passed the new count. checkRecruitSlots stops the command when 10 generals are garrisoned.
     */
    public final void assignGeneral() {
        this.messageCanvas = new MessageCanvas(this);
        if (GameData.rules.rollSuccess(this.selectedGeneral, this.targetGeneral)) {
            this.currentCity.units[this.currentCity.unitCount] = this.targetGeneral;
            this.currentCity.unitCount++;
            this.currentCity.freeCount--;
            GameData.rules.removeGeneral(this.currentCity.freeGenerals, this.targetGeneral, this.currentCity.freeCount);
            this.messageCanvas.message = GameStrings.eventMessages[2][0];
        } else {
            this.messageCanvas.message = GameStrings.eventMessages[2][1];
        }
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * The loyalty gain comes from rollCount of the amount and is capped at 99. An amount of
     * exactly 200 uses up one treasure instead of gold; any other amount is taken from the city's
     * gold.
     */
    public final void feastGeneral() {
        this.selectedGeneral.loyalty += GameData.rules.rollCount(this.goldAmount);
        if (this.selectedGeneral.loyalty > 99) {
            this.selectedGeneral.loyalty = 99;
        }
        if (this.goldAmount == 200) {
            this.currentCity.treasures--;
        } else {
            this.currentCity.gold -= this.goldAmount;
        }
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[2][2];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * Makes the selected general governor and lets moveLeaderToFront reorder the garrison. Used by
     * commands 1, 3 and 9.
     */
    public final void appointGovernor() {
        this.currentCity.governorId = this.selectedGeneral.id;
        this.currentCity.governorName = this.selectedGeneral.name;
        GameData.rules.moveLeaderToFront(this.currentCity);
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[2][3];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * The gain depends on the general and the gold spent. Morale rises by one, up to 99. Example:
     * agriculture 950 with a gain of 80 gives 1030, which is clamped to 999, the value
     * checkStatCap treats as maxed.
     */
    public final void developAgriculture() {
        int gain = GameData.rules.rollAmount(this.selectedGeneral, this.goldAmount);
        this.currentCity.gold -= this.goldAmount;
        this.currentCity.agriculture += gain;
        if (this.currentCity.agriculture > 999) {
            this.currentCity.agriculture = 999;
        }
        if (this.currentCity.morale < 99) {
            this.currentCity.morale++;
        }
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[3][0];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    public final void promoteCommerce() {
        int gain = GameData.rules.rollAmount(this.selectedGeneral, this.goldAmount);
        this.currentCity.gold -= this.goldAmount;
        this.currentCity.commerce += gain;
        if (this.currentCity.commerce > 999) {
            this.currentCity.commerce = 999;
        }
        if (this.currentCity.morale < 99) {
            this.currentCity.morale++;
        }
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[3][1];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * Flood control is capped at 99. Unlike the other three development commands, it does not
     * raise morale.
     */
    public final void controlFloods() {
        int gain = GameData.rules.rollLowAmount(this.selectedGeneral, this.goldAmount);
        this.currentCity.gold -= this.goldAmount;
        this.currentCity.floodControl += gain;
        if (this.currentCity.floodControl > 99) {
            this.currentCity.floodControl = 99;
        }
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[3][3];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * Population is capped at 990000, the same value checkStatCap compares with.
     */
    public final void increasePopulation() {
        int gain = GameData.rules.rollCost(this.selectedGeneral, this.goldAmount);
        this.currentCity.gold -= this.goldAmount;
        this.currentCity.population += gain;
        if (this.currentCity.population > 990000) {
            this.currentCity.population = 990000;
        }
        if (this.currentCity.morale < 99) {
            this.currentCity.morale++;
        }
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[3][4];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * The cost falls as intellect rises: below 30 costs 30 gold, 30 to 59 costs 20, and 60 or more
     * costs 10. Example: intellect 45 costs 20. Without enough gold, step is set to 5, the map
     * entry of row 18. Success moves to index 2, continueMarch.
     */
    public final void studyAtAcademy() {
        int cost = 10;
        if (this.selectedGeneral.intellect < 30) {
            cost = 30;
        } else if (this.selectedGeneral.intellect < 60) {
            cost = 20;
        }
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        if (this.currentCity.gold >= cost) {
            this.selectedGeneral.intellect += GameData.rules.rollDuration(this.selectedGeneral);
            this.currentCity.gold -= cost;
            this.messageCanvas.general = this.selectedGeneral;
            this.messageCanvas.message = GameStrings.eventMessages[4][3];
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step++;
        } else {
            this.messageCanvas.general = this.currentCity.units[0];
            this.messageCanvas.message = "城市无足够黄金";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 5;
        }
    }

    /**
     * Healing costs 50 gold; with less, step goes to 3, the map entry of row 19. hp is a byte, so
     * a sum past 127 wraps negative, and both that case and any value over maxHp are set to maxHp.
     * Example: hp 120 plus 20 gives -116 after the cast, so hp becomes maxHp.
     */
    public final void healGeneral() {
        this.messageCanvas = new MessageCanvas(this);
        this.messageCanvas.showAvatar = false;
        if (this.currentCity.gold < 50) {
            this.messageCanvas.general = this.selectedGeneral;
            this.messageCanvas.message = "城市无足够黄金";
            Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
            this.step = 3;
            return;
        }
        this.selectedGeneral.hp = (byte) (this.selectedGeneral.hp + GameData.rules.rollPrice());
        if (this.selectedGeneral.hp > this.selectedGeneral.maxHp || this.selectedGeneral.hp < 0) {
            this.selectedGeneral.hp = this.selectedGeneral.maxHp;
        }
        this.currentCity.gold -= 50;
        this.messageCanvas.general = this.selectedGeneral;
        this.messageCanvas.message = GameStrings.eventMessages[4][4];
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * A calcInjury result of 0 means no effect. Otherwise the target's loyalty drops by that
     * amount, floored at 0. Example: loyalty 30 with damage 45 gives -15, which is set to 0.
     */
    public final void sowDiscord() {
        int damage = GameData.rules.calcInjury(this.selectedGeneral, this.targetGeneral, 0);
        this.messageCanvas = new MessageCanvas(this);
        if (damage == 0) {
            this.messageCanvas.message = GameStrings.eventMessages[5][0];
        } else {
            this.targetGeneral.loyalty = (byte) (this.targetGeneral.loyalty - damage);
            if (this.targetGeneral.loyalty < 0) {
                this.targetGeneral.loyalty = 0;
            }
            this.messageCanvas.message = GameStrings.eventMessages[5][1];
        }
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * When tryCapture allows it, the target is found by id in pendingCity and removed by shifting
     * later entries left. It is then appended to currentCity, and its soldiers move between the
     * two cities' totals.
     */
    public final void transferGeneral() {
        boolean allowed = GameData.rules.tryCapture(this.selectedGeneral, this.targetGeneral, 0);
        this.messageCanvas = new MessageCanvas(this);
        if (!allowed) {
            this.messageCanvas.message = GameStrings.eventMessages[5][2];
        } else {
            int index;
            for (index = 0; index < this.pendingCity.unitCount && this.pendingCity.units[index].id != this.targetGeneral.id; index++) {
            }
            this.pendingCity.unitCount--;
            for (int j = index; j < this.pendingCity.unitCount; j++) {
                this.pendingCity.units[j] = this.pendingCity.units[j + 1];
            }
            this.currentCity.units[this.currentCity.unitCount] = this.targetGeneral;
            this.currentCity.unitCount++;
            this.pendingCity.totalSoldiers -= this.targetGeneral.soldiers;
            this.currentCity.totalSoldiers += this.targetGeneral.soldiers;
            if (this.pendingCity.unitCount == 0) {
                // The emptied city drops out of its owner's region
                Region region = GameData.regions[GameData.rules.findKingdomIndex(this.pendingCity.lordId)];
                int k;
                // The city is located in its owner's region by matching kind, then removed by
                // shifting the later entries left.
                for (k = 0; k < region.cityCount && region.cities[k].kind != this.pendingCity.kind; k++) {
                }
                region.cityCount--;
                for (int m = k; m < region.cityCount; m++) {
                    region.cities[m] = region.cities[m + 1];
                }
                this.pendingCity.lordId = 0;
                this.pendingCity.description = null;
                this.pendingCity.governorId = 0;
                this.pendingCity.governorName = null;
            } else if (this.pendingCity.governorId == this.targetGeneral.id) {
                // If the city keeps generals but has lost its governor, the first remaining
                // garrisoned general takes over.
                this.pendingCity.governorId = this.pendingCity.units[0].id;
                this.pendingCity.governorName = this.pendingCity.units[0].name;
            }
            this.messageCanvas.message = GameStrings.eventMessages[5][3];
        }
        this.messageCanvas.showAvatar = false;
        this.messageCanvas.general = this.selectedGeneral;
        Display.getDisplay(this.midlet).setCurrent(this.messageCanvas);
        this.step++;
    }

    /**
     * Opcode 11: reward screen for the selected general in currentCity.
     */
    public final void showReward() {
        RewardCanvas rewardCanvas = new RewardCanvas(this);
        rewardCanvas.setSelection(this.selectedGeneral, this.currentCity);
        Display.getDisplay(this.midlet).setCurrent(rewardCanvas);
    }

    /**
     * Unlike most screen openers, this one advances step itself, so the next runStep in row 6
     * reaches continueMarch.
     */
    public final void showSearch() {
        SearchCanvas trainCanvas = new SearchCanvas(this);
        trainCanvas.setSelection(this.selectedGeneral, this.currentCity);
        trainCanvas.reset();
        Display.getDisplay(this.midlet).setCurrent(trainCanvas);
        this.step++;
    }

    /**
     * Opcode 12: proposes an amount from rollBaseStat, capped at the city's gold. Example: a roll
     * of 150 in a city with 90 gold proposes 90. The tab is the command number, so one screen
     * serves commands 10, 11 and 14.
     */
    public final void showDevelopment() {
        this.goldAmount = (short) GameData.rules.rollBaseStat(this.selectedGeneral);
        if (this.goldAmount > this.currentCity.gold) {
            this.goldAmount = this.currentCity.gold;
        }
        GeneralInfoCanvas infoCanvas = new GeneralInfoCanvas(this);
        infoCanvas.setContext(this.goldAmount, this.selectedGeneral, this.currentCity);
        infoCanvas.setTab(this.menuAction);
        Display.getDisplay(this.midlet).setCurrent(infoCanvas);
    }

    /**
     * Works like showDevelopment, but the proposal comes from rollStatBonus; row 13 uses it.
     */
    public final void showFloodControl() {
        this.goldAmount = (short) GameData.rules.rollStatBonus(this.selectedGeneral);
        if (this.goldAmount > this.currentCity.gold) {
            this.goldAmount = this.currentCity.gold;
        }
        GeneralInfoCanvas infoCanvas = new GeneralInfoCanvas(this);
        infoCanvas.setContext(this.goldAmount, this.selectedGeneral, this.currentCity);
        infoCanvas.setTab(this.menuAction);
        Display.getDisplay(this.midlet).setCurrent(infoCanvas);
    }

    public final void showGrainTrade() {
        GrainTradeCanvas tradeCanvas = new GrainTradeCanvas(this);
        tradeCanvas.setCity(this.currentCity);
        Display.getDisplay(this.midlet).setCurrent(tradeCanvas);
    }

    public final void showWeaponShop() {
        WeaponShopCanvas shopCanvas = new WeaponShopCanvas(this);
        shopCanvas.setTarget(this.selectedGeneral, this.currentCity);
        Display.getDisplay(this.midlet).setCurrent(shopCanvas);
    }

    /**
     * Opcode 16: opens the transfer screen between currentCity and pendingCity.
     */
    public final void showTransfer() {
        TransferCanvas transferCanvas = new TransferCanvas(this);
        transferCanvas.setCities(this.currentCity, this.pendingCity);
        Display.getDisplay(this.midlet).setCurrent(transferCanvas);
    }

    // --- Save/load ---
    // writeCity/writeGeneral/writeRegion pack entity fields into byte arrays
    // for RMS persistence, splitting larger values into 7-bit groups, low
    // group first. The overview store holds the region name and a short
    // header; the record store holds the turn data, then per city its name,
    // stats and general lists, then the regions.

    public final void writeCity(City city, byte[] data) {
        // Fills the 30-byte city record. A two-group field holds values from 0 to 16383, and
        // population uses four groups. Example: gold 300 is stored as 44 and 2 (44 + 2 × 128), and
        // population 990000 as 48, 54, 60, 0.
        data[0] = (byte) (city.lordId & 127);
        data[1] = (byte) (city.lordId >> 7);
        data[2] = (byte) (city.governorId & 127);
        data[3] = (byte) (city.governorId >> 7);
        data[4] = city.morale;
        data[5] = (byte) (city.gold & 127);
        data[6] = (byte) (city.gold >> 7);
        data[7] = (byte) (city.grain & 127);
        data[8] = (byte) (city.grain >> 7);
        data[9] = (byte) (city.agriculture & 127);
        data[10] = (byte) (city.agriculture >> 7);
        data[11] = (byte) (city.commerce & 127);
        data[12] = (byte) (city.commerce >> 7);
        data[13] = (byte) (city.population & 127);
        data[14] = (byte) ((city.population >> 7) & 127);
        data[15] = (byte) ((city.population >> 14) & 127);
        data[16] = (byte) (city.population >> 21);
        data[17] = city.floodControl;
        data[18] = city.unitCount;
        data[19] = city.hiddenCount;
        data[20] = city.intellect;
        data[21] = city.freeCount;
        data[22] = city.strength;
        data[23] = (byte) (city.totalSoldiers & 127);
        data[24] = (byte) (city.totalSoldiers >> 7);
        data[25] = (byte) (city.reserveSoldiers & 127);
        data[26] = (byte) (city.reserveSoldiers >> 7);
        data[27] = city.treasures;
        data[28] = city.facilities;
        data[29] = city.status;
    }

    /**
     * Fills the 11-byte general record. hp, intellect, loyalty and the two weapon values are
     * stored whole.
     */
    public final void writeGeneral(General general, byte[] data) {
        data[0] = (byte) (general.id & 127);
        data[1] = (byte) (general.id >> 7);
        data[2] = (byte) (general.soldiers & 127);
        data[3] = (byte) (general.soldiers >> 7);
        data[4] = general.hp;
        data[5] = general.intellect;
        data[6] = general.loyalty;
        data[7] = (byte) (general.experience & 127);
        data[8] = (byte) (general.experience >> 7);
        data[9] = general.weaponA;
        data[10] = general.weaponB;
    }

    /**
     * Only the owner id is stored for a region, as two groups.
     */
    public final void writeRegion(Region region, byte[] data) {
        data[0] = (byte) (region.ownerId & 127);
        data[1] = (byte) (region.ownerId >> 7);
    }

    /**
     * Record ids follow the order of addRecord calls, so this sequence fixes the saved layout.
     * When the slot already has a tag, both stores are deleted first, so the new records start
     * from an empty store.
     */
    public final void saveGame() {
        String overviewName = null;
        String recordName = null;
        RecordStore overviewStore2 = null;
        RecordStore recordStore2 = null;
        try {
            Object overviewStore = null;
            Object recordStore = null;
            switch (this.saveSlot) {
                case 1:
                    overviewName = "overview1";
                    recordName = "record1";
                    break;
                case 2:
                    overviewName = "overview2";
                    recordName = "record2";
                    break;
                case 3:
                    overviewName = "overview3";
                    recordName = "record3";
                    break;
                case 4:
                    overviewName = "overview4";
                    recordName = "record4";
                    break;
                case 0:
                    overviewName = "overview0";
                    recordName = "record0";
                    break;
            }
            if (GameData.saveSlots[this.saveSlot].tag != null) {
                RecordStore.deleteRecordStore(overviewName);
                RecordStore.deleteRecordStore(recordName);
            }
            // Opened with create set, authmode 1 (AUTHMODE_ANY) and writable true, the
            // four-argument form of openRecordStore.
            overviewStore2 = RecordStore.openRecordStore(overviewName, true, 1, true);
            recordStore2 = RecordStore.openRecordStore(recordName, true, 1, true);
            byte[] nameBytes = this.currentRegion.name.getBytes("UTF-8");
            overviewStore2.addRecord(nameBytes, 0, nameBytes.length);
            // Only the first three header bytes are written: the month, then the year in two 7-bit
            // groups. The in-memory slot entry is updated to match before the store closes.
            byte[] header = new byte[10];
            header[0] = GameData.month;
            header[1] = (byte) (GameData.year & 127);
            header[2] = (byte) (GameData.year / 128);
            GameData.saveSlots[this.saveSlot].tag = this.currentRegion.name;
            GameData.saveSlots[this.saveSlot].month = GameData.month;
            GameData.saveSlots[this.saveSlot].year = GameData.year;
            overviewStore2.addRecord(header, 0, 3);
            overviewStore2.closeRecordStore();
            byte[] buffer = new byte[7];
            // The record store starts with the first 7 bytes of the listener's turnsRemaining. A
            // 7-byte position record follows: region id, city kind, days left, month, year as two
            // groups, and game mode.
            recordStore2.addRecord(this.listener.turnsRemaining, 0, 7);
            buffer[0] = this.currentRegion.id;
            buffer[1] = this.currentCity.kind;
            buffer[2] = this.remainingDays;
            buffer[3] = GameData.month;
            buffer[4] = (byte) (GameData.year & 127);
            buffer[5] = (byte) (GameData.year >> 7);
            buffer[6] = GameData.gameMode;
            recordStore2.addRecord(buffer, 0, 7);
            // Each of cities 1 to 36 adds a name record and a 30-byte stats record. Next comes one
            // 11-byte record per garrisoned, free and hidden general. Then come city.intellect
            // more records, taken from hiddenGenerals starting at index city.strength. The 30-byte
            // buffer is reused, and only its first 11 bytes go into each general record.
            for (short i = 1; i < 37; i++) {
                City city = GameData.cities[i];
                byte[] cityNameBytes = city.title.getBytes("UTF-8");
                recordStore2.addRecord(cityNameBytes, 0, cityNameBytes.length);
                buffer = new byte[30];
                writeCity(city, buffer);
                recordStore2.addRecord(buffer, 0, 30);
                for (short j = 0; j < city.unitCount; j++) {
                    writeGeneral(city.units[j], buffer);
                    recordStore2.addRecord(buffer, 0, 11);
                }
                for (short j = 0; j < city.freeCount; j++) {
                    writeGeneral(city.freeGenerals[j], buffer);
                    recordStore2.addRecord(buffer, 0, 11);
                }
                for (short j = 0; j < city.hiddenCount; j++) {
                    writeGeneral(city.hiddenGenerals[j], buffer);
                    recordStore2.addRecord(buffer, 0, 11);
                }
                for (short j = 0; j < city.intellect; j++) {
                    writeGeneral(city.hiddenGenerals[city.strength + j], buffer);
                    recordStore2.addRecord(buffer, 0, 11);
                }
            }
            // Regions 1 to 7 follow, two bytes each, written from the last city buffer.
            for (short i = 1; i <= 7; i++) {
                writeRegion(GameData.regions[i], buffer);
                recordStore2.addRecord(buffer, 0, 2);
            }
            recordStore2.closeRecordStore();
        } catch (Exception e) {
            // On any failure the exception is printed and both stores are closed. Each close has
            // its own try, so a failing close does not skip the other.
            System.out.println(e.toString());
            try {
                if (overviewStore2 != null) {
                    overviewStore2.closeRecordStore();
                }
            } catch (Exception x) {
            }
            try {
                if (recordStore2 != null) {
                    recordStore2.closeRecordStore();
                }
            } catch (Exception x) {
            }
        }
    }

    /**
     * Opcode 100 for command 23: hands the slot to the listener, marks it interrupted, clears turn
     * state and wakes the listener thread.
     */
    public final void exitToTitle() {
        this.listener.saveSlot = this.saveSlot;
        this.listener.interrupted = true;
        this.resetTurnState();
        this.listener.wakeUp();
    }

    /**
     * Opcode 17: the slot screen learns through selectedOption whether it serves command 22 or 23.
     */
    public final void showOptions() {
        SaveSlotCanvas optionCanvas = new SaveSlotCanvas(this);
        optionCanvas.selectedOption = menuAction;
        Display.getDisplay(this.midlet).setCurrent(optionCanvas);
    }

    /**
     * Opcode 18: advances step itself, so the next runStep (row 24 index 1) shows the map.
     */
    public final void showSettings() {
        GameOptionsCanvas endingCanvas = new GameOptionsCanvas(this);
        Display.getDisplay(this.midlet).setCurrent(endingCanvas);
        this.step++;
    }
}
