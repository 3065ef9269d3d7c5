package unnamed;

/**
 * Enemy army AI that plans moves each turn.
 */
public final class AiController extends AiBase {

    public AiController(GameThread thread, GameController controller) {
        super(thread, controller);
    }

    public final int calcGain(Officer self, Officer unit) {
        int val;
        if ((val = self.grain / 4 * 1000 / 45) >= self.totalSoldiers) {
            val = self.totalSoldiers - unit.totalSoldiers;
        } else {
            val = val - unit.totalSoldiers;
        }
        return val;
    }

    public final int findBestAttack(Region r) {
        int maxScore = -1001;
        target.type = -1; // reset target

        for (byte i = 0; i < r.cityCount; i++) {
            Officer commander;
            if ((commander = r.cities[i]).unitCount > 2) {
                for (byte j = 0; j < commander.season; j++) {
                    byte neighbor = commander.flags[j];
                    Officer enemy = GameData.officers[neighbor];
                    if (commander.attack != enemy.attack) {
                        int score;
                        if ((score = calcGain(commander, enemy)) > maxScore) {
                            maxScore = score;
                            target.officer = commander;
                            target.other = enemy;
                        }
                    }
                }
            }
        }

        if (maxScore >= -1000) target.type = 3;
        return maxScore;
    }

    public final int toLevel(int val) {
        int level;
        if (val < 0) level = -1;
        else level = val / 1000;
        int threshold;
        switch (level) {
            case -1:
            case 0:
                threshold = 10;
                break;
            case 1:
                threshold = 20;
                break;
            case 2:
            case 3:
            default:
                threshold = 30;
                break;
        }
        if (GameData.rules.nextRandom() % 100 > threshold) target.type = -1;
        return level;
    }

    public final void assignLeader(Officer m, General p[], byte len) {
        m.defense = p[0].id;
        m.ownerName = p[0].name;
    }

    public final void moveLeaderFirst(General arr[], byte len) {
        for (int i = 0; i < len; i++) {
            if (arr[i].id == target.officer.attack) {
                General tmp = arr[0];
                arr[0] = arr[i];
                arr[i] = tmp;
            }
        }
    }

    public final byte selectTroops(General arr[], int enemyCount) {
        byte count = 0;
        int chosenSlot = 0;
        byte weights[] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        byte remaining = target.officer.unitCount;
        int selectedPower = -1 * target.other.totalSoldiers;
        enemyCount += 3;
        int randVal = GameData.rules.nextRandom() % enemyCount;
        randVal += -2;
        randVal *= 1000;
        while (remaining > 1) {
            int iterVal = 0;
            int targetWeight = GameData.rules.nextRandom() % remaining + 1;
            do {
                iterVal += weights[chosenSlot];
                if (iterVal == targetWeight) break;
                chosenSlot++;
                if (chosenSlot == target.officer.unitCount) chosenSlot = 0;
            } while (true);
            arr[count] = target.officer.units[chosenSlot];
            target.officer.units[chosenSlot] = null;
            selectedPower += arr[count].soldiers;
            count++;
            weights[chosenSlot] = 0;
            remaining--;
            if (selectedPower >= randVal) break;
        }

        target.officer.unitCount = remaining;
        if (target.officer.units[0] == null) {
            sortGenerals(target.officer.units, remaining);
            assignLeader(target.officer, target.officer.units, remaining);
        } else {
            sortGenerals(target.officer.units, remaining);
        }
        moveLeaderFirst(arr, count);
        return count;
    }

    public final void checkFlank(Region r) {
        Officer o;
        if (GameData.rules.nextRandom() % 3 > 0) return;
        for (byte i = 0; i < r.cityCount; i++) {
            o = r.cities[i];
            if (o.totalSoldiers < o.unitCount * 1000 && (o.gold >= 50 || o.treasury > 0)) {
                for (byte j = 0; j < o.season; j++) {
                    if (GameData.officers[o.flags[j]].attack != o.attack) {
                        target.type = 2;
                        target.officer = o;
                        return;
                    }
                }
            }
        }
    }

    public final void fillTroopCounts() {
        byte i;
        for (i = 0; i < target.officer.totalSoldiers / 1000; i++) {
            target.officer.units[i].soldiers = 1000;
        }
        if (i < target.officer.unitCount) {
            target.officer.units[i].soldiers = (short) (target.officer.totalSoldiers % 1000);
        }
    }

    public final int findWeakTarget(Region r) {
        byte i = 0;
        byte j = 0;
        int strength = 0;
        if (GameData.rules.nextRandom() % 3 > 0) return 0;
        Officer o;
        for (i = 0; i < r.cityCount; i++) {
            o = r.cities[i];
            byte k;
            for (k = 0, strength = 0; k < o.season; k++) {
                if (GameData.officers[o.flags[k]].attack == o.attack) strength |= 1;
                else strength |= 2;
                if (strength == 3) break;
            }
            if (k >= o.season) return 0;
            if (o.unitCount < 3) {
                for (j = 0; j < o.season; j++) {
                    Officer m = GameData.officers[o.flags[j]];
                    if (m.attack != o.attack || m.unitCount <= 1) continue;
                    if (isFriendly(m)) {
                        if (m.unitCount < 4) continue;
                        strength = (m.unitCount - o.unitCount) / 2;
                    } else {
                        strength = m.unitCount - 1;
                    }
                    target.type = 1;
                    target.officer = o;
                    target.other = m;
                    return strength;
                }
            } else if (o.unitCount < 6) {
                for (j = 0; j < o.season; j++) {
                    Officer m = GameData.officers[o.flags[j]];
                    if (m.attack != o.attack || m.unitCount <= 2) continue;
                    if (isFriendly(m)) continue;
                    target.type = 1;
                    target.officer = o;
                    target.other = m;
                    return strength = m.unitCount - 2;
                }
            }
        }
        return 0;
    }

    public final void transferTroops(int count) {
        for (int i = 0; i < count; i++) {
            target.other.unitCount--;
            target.officer.units[target.officer.unitCount] = target.other.units[target.other.unitCount];
            short troops = target.officer.units[target.officer.unitCount].soldiers;
            target.officer.totalSoldiers += troops;
            target.other.totalSoldiers -= troops;
            target.other.units[target.other.unitCount] = null;
            target.officer.unitCount++;
            if (target.officer.unitCount >= 10) break;
        }
    }

    public final void balanceStats(int mode) {
        int goldDiff;
        int grainDiff;
        if (mode == 0) {
            goldDiff = target.other.gold - 50;
            grainDiff = target.other.grain - 50;
        } else {
            goldDiff = target.other.gold - (target.officer.gold + target.other.gold) / 2;
            grainDiff = target.other.grain - (target.officer.grain + target.other.grain) / 2;
        }
        if (goldDiff > 0) {
            target.officer.gold += goldDiff;
            target.other.gold -= goldDiff;
        }
        if (grainDiff >= 0) {
            target.officer.grain += grainDiff;
            target.other.grain -= grainDiff;
        }
    }

    public final void checkRetreat(Region r) {
        if (GameData.rules.nextRandom() % 3 > 0) return;
        for (byte i = 0; i < r.cityCount; i++) {
            Officer o;
            if (((o = r.cities[i]).formation & 4) == 4 && o.gold >= 100 && isFriendly(o)) {
                for (byte j = 0; j < o.unitCount; j++) {
                    if (o.units[j].hp < o.units[j].maxHp || o.units[j].maxHp - 40 > o.units[j].hp) {
                        target.type = 19;
                        target.officer = o;
                        target.general = o.units[j];
                        return;
                    }
                }
            }
        }
    }

    public final void checkHealing(Region r) {
        if (GameData.rules.nextRandom() % 5 > 0) return;
        for (byte i = 0; i < r.cityCount; i++) {
            Officer o;
            if ((o = r.cities[i]).gold >= 200 || o.tactic != 0) {
                for (byte j = 0; j < o.unitCount; j++) {
                    if (o.units[j].loyalty < 50) {
                        target.type = 8;
                        target.officer = o;
                        target.general = o.units[j];
                        return;
                    }
                }
            }
        }
    }

    public final int findRaid(Region r) {
        byte j = 0;
        int strength = 0;
        if (GameData.rules.nextRandom() % 3 > 0) return 0;
        for (byte i = 0; i < r.cityCount; i++) {
            Officer o = r.cities[i];
            if (isFriendly(o) && o.gold + o.grain < 400) {
                for (j = 0; j < o.season; j++) {
                    Officer m = GameData.officers[o.flags[j]];
                    if (isFriendly(m) && m.gold + m.grain >= 1500) {
                        strength = 1;
                    } else if (isFriendly(m) || m.gold + m.grain < 800) {
                        continue;
                    }
                    target.type = 12;
                    target.officer = o;
                    target.other = m;
                    return strength;
                }
            }
        }
        return 0;
    }

    public final boolean tryBuff(Officer o) {
        if ((o.formation & 8) == 8) {
            if (o.gold < 100 && o.grain > 500) {
                o.grain -= 200;
                o.gold += 150;
                return true;
            }
            if (o.grain < 200 && o.gold > 500) {
                o.gold -= 200;
                o.grain += 266;
                return true;
            }
        }
        if ((o.formation & 2) != 0 && o.gold >= 50) {
            for (byte i = 0; i < o.unitCount; i++) {
                if (o.units[i].intellect < 80) {
                    boostGeneral(o, o.units[i]);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final boolean tryTransfer(Officer o) {
        byte selGeneral = 0;
        Officer m = null;
        byte selOfficer;
        for (selOfficer = 0; selOfficer < 10; selOfficer++) {
            selGeneral = (byte) (GameData.rules.nextRandom() % 36 + 1);
            m = GameData.officers[selGeneral];
            if (m.attack != o.attack && (m.attack != m.defense || m.unitCount > 1)) {
                break;
            }
        }
        if (selOfficer >= 10) {
            for (selOfficer = 1; selOfficer < 37; selOfficer++) {
                m = GameData.officers[selOfficer];
                if (m.attack != o.attack && (m.attack != m.defense || m.unitCount > 1)) {
                    break;
                }
            }
        }
        if (selOfficer >= 37) return false;
        byte idx = 0;
        General partnerLeader;
        byte topStat = (partnerLeader = m.units[0]).loyalty;
        for (idx = 1; idx < m.unitCount; idx++) {
            if (m.units[idx].loyalty < topStat) {
                partnerLeader = m.units[idx];
                topStat = partnerLeader.loyalty;
            }
        }
        General leader = o.units[GameData.rules.nextRandom() % o.unitCount];
        if (o.unitCount < 10 && (topStat < 15 || topStat < 35 && GameData.rules.nextRandom() % 2 > 0)) {
            // Transfer unit to partner
            transferGeneral(o, m, leader, partnerLeader);
        } else {
            // Swap units between officers
            swapGenerals(leader, partnerLeader);
        }
        return true;
    }

    public final void doAction(Officer o) {
        General leader = o.units[GameData.rules.nextRandom() % o.unitCount];
        if (o.unitCount < 10 && o.loyalty > 0) {
            supportAlly(o, leader, o.allies[GameData.rules.nextRandom() % o.loyalty]);
            return;
        }
        sendGeneral(o, leader);
    }

    public final void chooseAction(Officer o) {
        int action;
        General leader = o.units[GameData.rules.nextRandom() % o.unitCount];
        do {
            action = GameData.rules.nextRandom() % 4;
            if (action == 0 && o.troops < 999) {
                recruit(o, leader);
                return;
            }
            if (action == 1 && o.maxTroops < 999) {
                raiseCap(o, leader);
                return;
            }
            if (action == 2 && o.fieldId < 990000) {
                investField(o, leader);
                return;
            }
        } while (action != 3 || o.speed >= 99);
        trainSpeed(o, leader);
    }

    public final void takeTurn(Region r) {
        int actionRoll = 0;
        Officer o = r.cities[actionRoll = GameData.rules.nextRandom() % r.cityCount];
        actionRoll = o.gold < 50 || o.troops >= 999 && o.maxTroops >= 999 && o.fieldId >= 990000 && o.speed >= 99 ? 160 : 360;
        byte counter;
        for (counter = 0; counter < 10; counter++) {
            int roll;
            if ((roll = GameData.rules.nextRandom() % actionRoll) < 20) {
                if (tryBuff(o)) break;
            } else if (roll < 60) {
                    if (tryTransfer(o)) break;
            } else if (roll < 160) {
                        doAction(o);
                        break;
            } else if (roll < 360) {
                        chooseAction(o);
                        break;
            }
        }
        if (counter == 10) doAction(o);
    }
}
