/*
 * Sets up and settles the played battle between a marching army and the city it attacks. state is
 * the city; the my* fields hold the army's side and the enemy* fields the city's generals.
 * onBattleStart places both sides on BattleMap and marks their cells. onTurnChanged settles the
 * result: it sends units home through onUnitActed or hands them to the other side, and when the
 * army wins the city changes lord and region. Status 1 marks an empty slot.
 */
package unnamed;

import sango.Sango;

/**
 * Active battle: runs turns between player troops and enemy AI.
 */
public final class Battle extends Battle2 {

    public GameController screen;
    public byte dirX = 1;
    public byte dirY = 1;

    /**
     * The army's carried gold and grain go into myInitialTroops and myTroops, and the city's own
     * gold and grain into enemyInitialTroops and enemyTroops. enemyUnits refers to the city's own
     * units array, so changes to it change the city.
     */
    public Battle(Sango app, GameController controller, short playerLord,
                  City player, City enemy,
                  General[] playerUnits, byte playerCount,
                  short playerGold, short playerGrain) {
        sango = app;
        screen = controller;
        side = playerLord;
        state = enemy;
        unusedFlag = state.lordId;
        myUnits = playerUnits;
        enemyUnits = state.units;
        myUnitCount = playerCount;
        enemyUnitCount = state.unitCount;
        myInitialTroops = playerGold;
        myTroops = playerGrain;
        enemyInitialTroops = state.gold;
        enemyTroops = state.grain;
    }

    public final void onBattleStart() {
        myPositions = new Position[10];
        enemyPositions = new Position[10];
        myStatus = new byte[10];
        enemyStatus = new byte[10];
        byte startX = 0;
        byte startY = 0;
        // Scans every column for a cell holding 2; the break ends only the row scan, so the last
        // column holding one sets the start. A start right of column 15 or below row 10 flips dirX
        // or dirY, so units spread back toward the middle.
        for (byte tx = 0; tx < 31; tx++) {
            byte ty = 0;
            while (ty < BattleMap.height) {
                if (BattleMap.cells[ty][tx] == 2) {
                    startX = tx;
                    startY = ty;
                    if (tx > 15) dirX = -1;
                    if (ty > 10) dirY = -1;
                    break;
                }
                ty++;
            }
        }
        // The city's first general stands on the start cell. Bit 128 marks a cell held by the
        // city's side and bit 64 one held by the army.
        enemyPositions[0] = new Position();
        enemyPositions[0].x = startX;
        enemyPositions[0].y = startY;
        enemyStatus[0] = 0;
        BattleMap.cells[startY][startX] |= 128;
        for (byte i = 1; i < enemyUnitCount; i++) {
            // The other city generals stand within two columns and five rows of the start, redrawn
            // until getFlagState reports the cell as 0.
            byte ex = (byte) (Math.abs(GameData.rules.random.nextInt()) % 2 * dirX + startX);
            byte ey = (byte) (Math.abs(GameData.rules.random.nextInt()) % 5 * dirY + startY);
            for (; getFlagState(BattleMap.cells[ey][ex]) > 0;
                   ex = (byte) (Math.abs(GameData.rules.random.nextInt()) % 2 * dirX + startX),
                   ey = (byte) (Math.abs(GameData.rules.random.nextInt()) % 5 * dirY + startY)) ;
            enemyPositions[i] = new Position();
            enemyPositions[i].x = ex;
            enemyPositions[i].y = ey;
            BattleMap.cells[ey][ex] |= 128;
            enemyStatus[i] = 0;
        }
        for (byte ex = enemyUnitCount; ex < 10; ex++) {
            enemyStatus[ex] = 1;
        }
        new AiPlanner();
        for (byte px = 0; px < myUnitCount; px++) {
            // The army stands eight or nine columns from the start in the same direction, across
            // the same five rows.
            byte sx = (byte) ((Math.abs(GameData.rules.random.nextInt()) % 2 + 8) * dirX + startX);
            byte sy = (byte) (Math.abs(GameData.rules.random.nextInt()) % 5 * dirY + startY);
            for (; getFlagState(BattleMap.cells[sy][sx]) > 0;
                   sx = (byte) ((Math.abs(GameData.rules.random.nextInt()) % 2 + 8) * dirX + startX),
                   sy = (byte) (Math.abs(GameData.rules.random.nextInt()) % 5 * dirY + startY)) ;
            myPositions[px] = new Position();
            myPositions[px].x = sx;
            myPositions[px].y = sy;
            BattleMap.cells[sy][sx] |= 64;
            myStatus[px] = 0;
        }
        for (byte px = myUnitCount; px < 10; px++) {
            myStatus[px] = 1;
        }
    }

    /**
     * Puts general g and his soldiers into the city with index slot. An ownerless city joins the
     * region of the side he fought for and takes him as governor; a city whose lord is g makes him
     * governor and moves him to the front. The army's side is added without a room check; the
     * city's side needs slot of at least 0 and fewer than ten generals there, or g is not placed.
     */
    public final void onUnitActed(General g, byte slot, boolean isPlayer) {
        if (isPlayer) {
            City officer = GameData.cities[slot];
            officer.units[officer.unitCount] = g;
            officer.unitCount++;
            officer.totalSoldiers += g.soldiers;
            if (officer.lordId == 0) {
                Region myRegion = GameData.regions[findTypeByCode(side)];
                myRegion.cities[myRegion.cityCount] = officer;
                myRegion.cityCount++;
                officer.lordId = myRegion.ownerId;
                officer.description = myRegion.name;
                officer.governorId = g.id;
                officer.governorName = g.name;
            } else if (officer.lordId == g.id) {
                officer.governorId = g.id;
                officer.governorName = g.name;
                GameData.rules.moveLeaderToFront(officer);
            }
            markUnitMoved(g, isPlayer);
            return;
        }
        if (slot < 0) return;
        City p;
        if ((p = GameData.cities[slot]).unitCount < 10) {
            p.units[p.unitCount] = g;
            p.unitCount++;
            p.totalSoldiers += g.soldiers;
            if (p.lordId == 0) {
                Region r2 = GameData.regions[findTypeByCode(state.lordId)];
                r2.cities[r2.cityCount] = p;
                r2.cityCount++;
                p.lordId = r2.ownerId;
                p.description = r2.name;
                p.governorId = g.id;
                p.governorName = g.name;
            } else if (p.lordId == g.id) {
                p.governorId = g.id;
                p.governorName = g.name;
                GameData.rules.moveLeaderToFront(p);
            }
            markUnitMoved(g, isPlayer);
        }
    }

    /**
     * With the flag true the city holds. commandTarget is a cursor that survives between calls,
     * running over the army's units and then the city's (offset by myUnitCount). Each call sends
     * units home or hands them over until it reaches one it shows as view.selGeneral; it then
     * returns, and a later call resumes there. With the flag false the army wins the city.
     */
    public final void onTurnChanged(boolean isPlayerTurn) {
        Region endRegion;
        if (isPlayerTurn) {
            // On the first call, the army's carried gold and grain go to the retreat city chosen
            // on the view, capped at 9999.
            if (commandTarget == 0) {
                GameData.cities[availableUnits[view.retreatIndex]].grain += myTroops;
                GameData.cities[availableUnits[view.retreatIndex]].gold += myInitialTroops;
                if (GameData.cities[availableUnits[view.retreatIndex]].grain > 9999) {
                    GameData.cities[availableUnits[view.retreatIndex]].grain = 9999;
                }
                if (GameData.cities[availableUnits[view.retreatIndex]].gold > 9999) {
                    GameData.cities[availableUnits[view.retreatIndex]].gold = 9999;
                }
            }
            // The unit at the cursor is handled first. An army unit with status 0 or above 3 goes
            // to the retreat city, and so does a city unit with status 2.
            if (commandTarget < myUnitCount) {
                if (myStatus[commandTarget] == 0 || myStatus[commandTarget] > 3) {
                    onUnitActed(myUnits[commandTarget], availableUnits[view.retreatIndex], isPlayerTurn);
                    commandTarget++;
                }
            } else if (enemyStatus[commandTarget - myUnitCount] == 2) {
                onUnitActed(enemyUnits[commandTarget - myUnitCount], availableUnits[view.retreatIndex], isPlayerTurn);
                commandTarget++;
            }
            while (commandTarget < myUnitCount) {
                // Army units with status 2 join the city's side, keeping their map positions,
                // while it has fewer than ten.
                if (myStatus[commandTarget] == 2 && enemyUnitCount < 10) {
                    enemyUnits[enemyUnitCount] = myUnits[commandTarget];
                    enemyPositions[enemyUnitCount] = myPositions[commandTarget];
                    GameData.rules.adjustLoyalty(myUnits[commandTarget]);
                    enemyStatus[enemyUnitCount] = 0;
                    enemyUnitCount++;
                } else if (myStatus[commandTarget] != 1 && myStatus[commandTarget] != 3) {
                    view.selGeneral = myUnits[commandTarget];
                    view.repaint();
                    return;
                }
                commandTarget++;
            }
            // City units with status 2 are shown one per call, with loyalty adjusted.
            for (; commandTarget < myUnitCount + enemyUnitCount; commandTarget++) {
                if (enemyStatus[commandTarget - myUnitCount] == 2) {
                    view.selGeneral = enemyUnits[commandTarget - myUnitCount];
                    GameData.rules.adjustLoyalty(view.selGeneral);
                    view.repaint();
                    return;
                }
            }
            if (myStatus[0] == 2 && enemyUnitCount < 10) { // the captured commander goes to the winner too
                enemyUnits[enemyUnitCount] = myUnits[0];
                GameData.rules.adjustLoyalty(myUnits[0]);
                enemyStatus[enemyUnitCount] = 0;
                enemyUnitCount++;
            }
            // The city's grain is reset to enemyTroops. If commanderAttacked, the city also gains
            // the army's carried supplies, capped at 9999.
            state.grain = enemyTroops;
            if (commanderAttacked) {
                state.gold += myInitialTroops;
                state.grain += myTroops;
                if (state.gold > 9999) {
                    state.gold = 9999;
                }
                if (state.grain > 9999) {
                    state.grain = 9999;
                }
            }
            refreshActiveUnits(enemyStatus, enemyUnits, enemyUnitCount);
            battleOver = true;
            wakeBattle();
        } else {
            // City units with status 2 join the army while it has room. Others not at status 1 or
            // 3 are captured when pickReadyUnit finds no city, and otherwise go to the city it
            // returns.
            for (byte b = 0; b < enemyUnitCount; b++) {
                if (enemyStatus[b] == 2 && myUnitCount < 10) {
                    myUnits[myUnitCount] = enemyUnits[b];
                    GameData.rules.adjustLoyalty(enemyUnits[b]);
                    myStatus[myUnitCount] = 0;
                    myUnitCount++;
                } else if (enemyStatus[b] != 1 && enemyStatus[b] != 3) {
                    if (controller.pickReadyUnit() < 0 && myUnitCount < 10) {
                        // nowhere to flee: captured
                        myUnits[myUnitCount] = enemyUnits[b];
                        GameData.rules.adjustLoyalty(enemyUnits[b]);
                        myStatus[myUnitCount] = 0;
                        myUnitCount++;
                    } else if (b == 0 && controller.pickReadyUnit() >= 0) {
                        City o1 = GameData.cities[controller.pickReadyUnit()];
                        o1.gold += state.gold;
                        o1.grain += enemyTroops;
                        state.gold = 0;
                        enemyTroops = 0;
                        if (o1.gold > 9999) o1.gold = 9999;
                        if (o1.grain > 9999) o1.grain = 9999;
                        onUnitActed(enemyUnits[b], o1.kind, isPlayerTurn);
                    } else {
                        onUnitActed(enemyUnits[b], controller.pickReadyUnit(), isPlayerTurn);
                    }
                }
            }
            // Army units with status 2 go to the city pickReadyUnit returns, with loyalty
            // adjusted.
            for (byte b = 0; b < myUnitCount; b++) {
                if (myStatus[b] == 2) {
                    GameData.rules.adjustLoyalty(myUnits[b]);
                    onUnitActed(myUnits[b], controller.pickReadyUnit(), isPlayerTurn);
                }
            }
            refreshActiveUnits(myStatus, myUnits, myUnitCount);
            Region dstRegion = GameData.regions[findTypeByCode(side)];
            endRegion = GameData.regions[findTypeByCode(state.lordId)];
            Region srcRegion = endRegion;
            // The city leaves its old owner's region and joins side's region under myUnits[0]. If
            // the old region has no city left, view.defeated is set.
            AiBase.dropCity(state);
            dstRegion.cities[dstRegion.cityCount] = state;
            dstRegion.cityCount++;
            state.lordId = dstRegion.ownerId;
            state.description = dstRegion.name;
            state.governorId = myUnits[0].id;
            state.governorName = myUnits[0].name;
            if (srcRegion.cityCount == 0) {
                view.defeated = true;
            }
            // enemyTroops is already 0 here if the city's commander left with the grain above.
            state.grain = enemyTroops;
            { // the winning army's gold and grain go into the conquered city
                state.gold += myInitialTroops;
                state.grain += myTroops;
                if (state.gold > 9999) {
                    state.gold = 9999;
                }
                if (state.grain > 9999) {
                    state.grain = 9999;
                }
            }
            battleOver = true;
        }
        // Both outcomes restore music track 1 and clear the map flags.
        GameData.backgroundMusic.currentTrack = 1;
        GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
        GameData.backgroundMusic.start();
        screen.clearMapFlags();
    }
}
