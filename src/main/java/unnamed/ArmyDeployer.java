/*
 * Sets up and settles a battle for one city. The constructor copies that city's roster, gold and
 * grain into the Battle2 fields. onBattleStart places both armies on BattleMap around a marked
 * start cell. onTurnChanged then hands out units, gold, grain and the city itself: with apply true
 * the city goes to the region found from unusedFlag, with apply false it stays with the side in
 * state.lordId. Both branches use onUnitActed to put a general into a city. With apply true,
 * onTurnChanged walks the shared commandTarget index over several calls, returning each time it
 * selects a unit in the view.
 */
package unnamed;

import sango.Sango;

public final class ArmyDeployer extends Battle2 {
    public GameThread gameScreen;
    /**
     * Step direction from the start cell. onBattleStart sets it to -1 when the start cell lies
     * right of column 15 or below row 10, so units are then laid out toward lower columns or rows.
     */
    public byte dirX = 1;
    public byte dirY = 1;

    /**
     * Own-side values come from state: side is its lordId, the roster is its units array, and
     * myInitialTroops and myTroops take its gold and grain. Enemy values come from the arguments.
     */
    public ArmyDeployer(Sango sango, GameThread gameScreen, short unusedFlag, City reserve, City state, General[] enemyUnits, byte enemyUnitCount, short enemyInitialTroops, short enemyTroops) {
        this.sango = sango;
        this.gameScreen = gameScreen;
        this.unusedFlag = unusedFlag;
        this.state = state;
        this.side = this.state.lordId;
        this.enemyUnits = enemyUnits;
        this.myUnits = this.state.units;
        this.enemyUnitCount = enemyUnitCount;
        this.myUnitCount = this.state.unitCount;
        this.enemyInitialTroops = enemyInitialTroops;
        this.enemyTroops = enemyTroops;
        this.myInitialTroops = this.state.gold;
        this.myTroops = this.state.grain;
    }

    public final void onBattleStart() {
        // Each per-side array has 10 slots, the same cap this class checks before growing a roster
        // or a city's unit list.
        this.myPositions = new Position[10];
        this.enemyPositions = new Position[10];
        this.myStatus = new byte[10];
        this.enemyStatus = new byte[10];
        byte originX = 0;
        byte originY = 0;

        // Find the deployment cell (value 2); its map half decides the direction units spread in.
        for(byte col = 0; col < 31; ++col) {
            for(byte row = 0; row < BattleMap.height; ++row) {
                if (BattleMap.cells[row][col] == 2) {
                    originX = col;
                    originY = row;
                    if (col > 15) {
                        this.dirX = -1;
                    }

                    if (row > 10) {
                        this.dirY = -1;
                    }

                    // break only leaves the row loop and the column scan goes on. If several cells
                    // hold 2, the start cell ends up in the last such column, and dirX or dirY
                    // stay -1 once any match set them.
                    break;
                }
            }
        }

        this.myPositions[0] = new Position();
        this.myPositions[0].x = originX;
        this.myPositions[0].y = originY;
        this.myStatus[0] = 0;
        // Bit 64 marks a cell taken by this side. The loops below draw again while getFlagState
        // reports more than 0 for a cell.
        BattleMap.cells[originY][originX] |= 64;

        for(byte unit = 1; unit < this.myUnitCount; ++unit) {
            // Own units land within 2 columns and 5 rows of the start cell, stepping by dirX and
            // dirY. For a start cell at column 20, row 12 with both directions -1, x is 20 or 19
            // and y runs from 12 down to 8: ten cells, including unit 0's.
            byte posX = (byte)(Math.abs(GameData.rules.random.nextInt()) % 2 * this.dirX + originX);
            byte posY = (byte)(Math.abs(GameData.rules.random.nextInt()) % 5 * this.dirY + originY);

            while(getFlagState(BattleMap.cells[posY][posX]) > 0) {
                posX = (byte)(Math.abs(GameData.rules.random.nextInt()) % 2 * this.dirX + originX);
                posY = (byte)(Math.abs(GameData.rules.random.nextInt()) % 5 * this.dirY + originY);
            }

            this.myPositions[unit] = new Position();
            this.myPositions[unit].x = posX;
            this.myPositions[unit].y = posY;
            BattleMap.cells[posY][posX] |= 64;
            this.myStatus[unit] = 0;
        }

        new AiPlanner();

        for(byte unit = 0; unit < this.enemyUnitCount; ++unit) {
            // Enemies take columns 8 or 9 steps from the start cell along dirX over the same five
            // rows. With the start cell at column 20 and dirX -1 they go to column 12 or 11, and
            // bit 0x80 marks their cells apart from the own side's bit 64.
            byte posX = (byte)((Math.abs(GameData.rules.random.nextInt()) % 2 + 8) * this.dirX + originX);
            byte posY = (byte)(Math.abs(GameData.rules.random.nextInt()) % 5 * this.dirY + originY);

            while(getFlagState(BattleMap.cells[posY][posX]) > 0) {
                posX = (byte)((Math.abs(GameData.rules.random.nextInt()) % 2 + 8) * this.dirX + originX);
                posY = (byte)(Math.abs(GameData.rules.random.nextInt()) % 5 * this.dirY + originY);
            }

            this.enemyPositions[unit] = new Position();
            this.enemyPositions[unit].x = posX;
            this.enemyPositions[unit].y = posY;
            BattleMap.cells[posY][posX] |= 0x80;
            this.enemyStatus[unit] = 0;
        }

    }

    /**
     * Puts a general into GameData.cities[officerIndex] and adds its soldiers to that city's
     * total. A city with lordId 0 is appended to a region and takes that region's owner, name and
     * the general as governor; the region is found from side when apply is true and from
     * unusedFlag when false. If the general's id equals the city's lordId, it becomes governor and
     * moveLeaderToFront reorders the city.
     */
    public final void onUnitActed(General unit, byte officerIndex, boolean apply) {
        City officer;
        Region region;
        if (apply) {
            (officer = GameData.cities[officerIndex]).units[officer.unitCount] = unit;
            ++officer.unitCount;
            officer.totalSoldiers += unit.soldiers;
            if (officer.lordId == 0) {
                (region = GameData.regions[this.findTypeByCode(this.side)]).cities[region.cityCount] = officer;
                ++region.cityCount;
                officer.lordId = region.ownerId;
                officer.description = region.name;
                officer.governorId = unit.id;
                officer.governorName = unit.name;
            } else if (officer.lordId == unit.id) {
                officer.governorId = unit.id;
                officer.governorName = unit.name;
                GameData.rules.moveLeaderToFront(officer);
            }

            this.markUnitMoved(unit, apply);
        } else {
            // With apply false, a negative index or a city already holding 10 units leaves the
            // general unplaced, and markUnitMoved is not called for it.
            if (officerIndex < 0) {
                return;
            }

            if ((officer = GameData.cities[officerIndex]).unitCount < 10) {
                officer.units[officer.unitCount] = unit;
                ++officer.unitCount;
                officer.totalSoldiers += unit.soldiers;
                if (officer.lordId == 0) {
                    (region = GameData.regions[this.findTypeByCode(this.unusedFlag)]).cities[region.cityCount] = officer;
                    ++region.cityCount;
                    officer.lordId = region.ownerId;
                    officer.description = region.name;
                    officer.governorId = unit.id;
                    officer.governorName = unit.name;
                } else if (officer.lordId == unit.id) {
                    officer.governorId = unit.id;
                    officer.governorName = unit.name;
                    GameData.rules.moveLeaderToFront(officer);
                }

                this.markUnitMoved(unit, apply);
            }
        }

    }

    /**
     * With apply true the city and this side's leftovers go to the other side; with apply false
     * the city is kept and the other side's units and supplies are taken in. In the true branch,
     * commandTarget runs over own units 0 to myUnitCount-1, then over enemy units. Each early
     * return leaves commandTarget on the stopped unit, so the next call resumes there.
     */
    public final void onTurnChanged(boolean apply) {
        if (apply) {
            // On the first pass the own gold and grain move to the city picked through
            // view.retreatIndex, each capped at 9999. For example, 9500 grain there plus 800
            // carried gives 10300, which is cut to 9999.
            if (this.commandTarget == 0) {
                GameData.cities[this.availableUnits[this.view.retreatIndex]].grain += this.myTroops;
                GameData.cities[this.availableUnits[this.view.retreatIndex]].gold += this.myInitialTroops;
                this.state.gold = 0;
                this.myTroops = 0;
                if (GameData.cities[this.availableUnits[this.view.retreatIndex]].grain > 9999) {
                    GameData.cities[this.availableUnits[this.view.retreatIndex]].grain = 9999;
                }

                if (GameData.cities[this.availableUnits[this.view.retreatIndex]].gold > 9999) {
                    GameData.cities[this.availableUnits[this.view.retreatIndex]].gold = 9999;
                }
            }

            // The unit at commandTarget is settled first. An own unit with status 0 or above 3
            // goes to the same retreat city, an enemy with status 2 is placed there, and the index
            // moves past it.
            if (this.commandTarget < this.myUnitCount) {
                if (this.myStatus[this.commandTarget] == 0 || this.myStatus[this.commandTarget] > 3) {
                    this.onUnitActed(this.myUnits[this.commandTarget], this.availableUnits[this.view.retreatIndex], apply);
                    ++this.commandTarget;
                }
            } else if (this.enemyStatus[this.commandTarget - this.myUnitCount] == 2) {
                this.onUnitActed(this.enemyUnits[this.commandTarget - this.myUnitCount], this.availableUnits[this.view.retreatIndex], apply);
                ++this.commandTarget;
            }

            // Status 2 own units join the enemy roster, with their positions, while it holds fewer
            // than 10. Status 1 and 3 are skipped. Any other status selects the unit in the view
            // and returns.
            while(this.commandTarget < this.myUnitCount) {
                if (this.myStatus[this.commandTarget] == 2 && this.enemyUnitCount < 10) {
                    this.enemyUnits[this.enemyUnitCount] = this.myUnits[this.commandTarget];
                    this.enemyPositions[this.enemyUnitCount] = this.myPositions[this.commandTarget];
                    GameData.rules.adjustLoyalty(this.myUnits[this.commandTarget]);
                    this.enemyStatus[this.enemyUnitCount] = 0;
                    ++this.enemyUnitCount;
                } else if (this.myStatus[this.commandTarget] != 1 && this.myStatus[this.commandTarget] != 3) {
                    this.view.selGeneral = this.myUnits[this.commandTarget];
                    this.view.repaint();
                    return;
                }

                ++this.commandTarget;
            }

            // Enemy units with status 2 are likewise selected one at a time, with adjustLoyalty
            // applied before each return.
            while(this.commandTarget < this.myUnitCount + this.enemyUnitCount) {
                if (this.enemyStatus[this.commandTarget - this.myUnitCount] == 2) {
                    this.view.selGeneral = this.enemyUnits[this.commandTarget - this.myUnitCount];
                    GameData.rules.adjustLoyalty(this.view.selGeneral);
                    this.view.repaint();
                    return;
                }

                ++this.commandTarget;
            }

            if (this.myStatus[0] == 2 && this.enemyUnitCount < 10) { // the captured commander goes to the winner too
                this.enemyUnits[this.enemyUnitCount] = this.myUnits[0];
                this.enemyPositions[this.enemyUnitCount] = this.myPositions[0];
                GameData.rules.adjustLoyalty(this.myUnits[0]);
                this.enemyStatus[this.enemyUnitCount] = 0;
                ++this.enemyUnitCount;
            }

            // When the first pass above ran, myTroops is 0 here, so the city's grain restarts from
            // zero before the enemy's carried grain is added.
            this.state.grain = this.myTroops;
            { // the winning army's gold and grain go into the conquered city
                this.state.gold += this.enemyInitialTroops;
                this.state.grain += this.enemyTroops;
                if (this.state.gold > 9999) {
                    this.state.gold = 9999;
                }

                if (this.state.grain > 9999) {
                    this.state.grain = 9999;
                }
            }

            this.refreshActiveUnits(this.enemyStatus, this.enemyUnits, this.enemyUnitCount);
            Region target = GameData.regions[this.findTypeByCode(this.unusedFlag)];
            Region source = GameData.regions[this.findTypeByCode(this.side)];
            // The city is dropped from its holder, then appended to the region found from
            // unusedFlag, taking that region's owner and name and enemyUnits[0] as governor.
            AiBase.dropCity(this.state);
            target.cities[target.cityCount] = this.state;
            ++target.cityCount;
            this.state.lordId = target.ownerId;
            this.state.description = target.name;
            this.state.governorId = this.enemyUnits[0].id;
            this.state.governorName = this.enemyUnits[0].name;
            // source is the region found from side; if it has no cities left, view.defeated is
            // set.
            if (source.cityCount == 0) {
                this.view.defeated = true;
            }

            this.battleOver = true;
            this.wakeBattle();
        } else {
            byte i;
            for(i = 0; i < this.enemyUnitCount; ++i) {
                // Status 2 enemies join myUnits while fewer than 10 are held. Once the roster is
                // full they fall to the next test, and since 2 is neither 1 nor 3 they are sent to
                // a city instead.
                if (this.enemyStatus[i] == 2 && this.myUnitCount < 10) {
                    this.myUnits[this.myUnitCount] = this.enemyUnits[i];
                    GameData.rules.adjustLoyalty(this.enemyUnits[i]);
                    this.myStatus[this.myUnitCount] = 0;
                    ++this.myUnitCount;
                } else if (this.enemyStatus[i] != 1 && this.enemyStatus[i] != 3) {
                    // When pickReadyUnit gives a city, enemy unit 0 first carries the enemy's gold
                    // and grain there, capped at 9999. Those amounts are then zeroed, so the block
                    // below adds nothing of them. The unit is placed through the index in that
                    // city's kind.
                    if (i == 0 && this.controller.pickReadyUnit() >= 0) {
                        City officer = GameData.cities[this.controller.pickReadyUnit()];
                        officer.gold += this.enemyInitialTroops;
                        officer.grain += this.enemyTroops;
                        this.enemyInitialTroops = 0;
                        this.enemyTroops = 0;
                        if (officer.gold > 9999) {
                            officer.gold = 9999;
                        }

                        if (officer.grain > 9999) {
                            officer.grain = 9999;
                        }

                        this.onUnitActed(this.enemyUnits[i], officer.kind, apply);
                    } else {
                        this.onUnitActed(this.enemyUnits[i], this.controller.pickReadyUnit(), apply);
                    }
                }
            }

            // Own units with status 2 leave this side: their loyalty is adjusted and onUnitActed
            // places them in a city from pickReadyUnit.
            for(i = 0; i < this.myUnitCount; ++i) {
                if (this.myStatus[i] == 2) {
                    GameData.rules.adjustLoyalty(this.myUnits[i]);
                    this.onUnitActed(this.myUnits[i], this.controller.pickReadyUnit(), apply);
                }
            }

            this.refreshActiveUnits(this.myStatus, this.myUnits, this.myUnitCount);
            this.state.grain = this.myTroops;
            { // the losers' gold and grain that did not flee go into the city
                this.state.gold += this.enemyInitialTroops;
                this.state.grain += this.enemyTroops;
                if (this.state.gold > 9999) {
                    this.state.gold = 9999;
                }

                if (this.state.grain > 9999) {
                    this.state.grain = 9999;
                }
            }

            this.battleOver = true;
        }

        this.gameScreen.wakeUp();
    }
}
