/*
 * Runs one computer lord's turn over its region. takeTurn picks one random city and gives it a
 * single domestic action: trade or study, poaching or sowing discord, hiring or searching, or
 * development. runPlans then lets each planner scan the region's cities. When a planner finds a
 * case, it fills the shared target with a type code, the cities involved and, for some plans, a
 * general. runPlans clears target.type before each planner and carries out only a plan whose code
 * matches. Wars pass through findBestAttack, toLevel, selectTroops and declareWar, which settles
 * the city by occupation, by a computed battle or by a played battle on the player's city.
 */
package unnamed;

import javax.microedition.lcdui.Display;

/**
 * Enemy army AI that plans moves each turn.
 */
public final class AiController extends AiBase {

    public AiController(GameThread thread, GameController controller) {
        super(thread, controller);
    }

    /**
     * Scores an attack as the soldiers the attacker can feed minus the defender's soldiers. The
     * grain cap is grain/4*1000/45, and the result is min(cap, totalSoldiers) minus the enemy
     * total. Example: grain 900 gives 900/4 = 225 and 225000/45 = 5000; with 3000 soldiers the cap
     * does not bite, so a 2000-soldier enemy yields 1000. Each integer division truncates.
     */
    public final int calcGain(City self, City enemy) {
        int val;
        if ((val = self.grain / 4 * 1000 / 45) >= self.totalSoldiers) {
            val = self.totalSoldiers - enemy.totalSoldiers;
        } else {
            val = val - enemy.totalSoldiers;
        }
        return val;
    }

    public final int findBestAttack(Region r) {
        // Starts below the -1000 floor, so any scored pair can win. Type 3 is set only if the best
        // score is at least -1000, and -1001 comes back when no pair was found.
        int maxScore = -1001;
        target.type = -1; // reset target

        for (byte i = 0; i < r.cityCount; i++) {
            City commander;
            // Only cities with more than two generals may attack; selectTroops keeps at least one
            // of them at home.
            if ((commander = r.cities[i]).unitCount > 2) {
                for (byte j = 0; j < commander.neighbourCount; j++) {
                    byte neighbor = commander.neighbours[j];
                    City enemy = GameData.cities[neighbor];
                    if (commander.lordId != enemy.lordId) {
                        int score;
                        // The strict comparison keeps the first pair found among equal scores.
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

    /**
     * Turns a gain score into thousands, with any negative score counting as -1, then rolls
     * whether the attack goes ahead. A roll mod 100 above the threshold clears target.type, so a
     * higher level lets more rolls through. Example: 1500 gives level 1 and threshold 20. The
     * level is returned even when the attack is cancelled; runPlans uses it only if type 3
     * survives.
     */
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

    /**
     * Makes p[0] the city's governor, so p must hold at least one general, with the intended
     * leader first.
     */
    public final void assignLeader(City m, General p[], byte len) {
        m.governorId = p[0].id;
        m.governorName = p[0].name;
    }

    /**
     * Swaps any general whose id equals the attacking city's lord into slot 0 of the team. occupy
     * names team[0] governor, so the lord takes over when he marches.
     */
    public final void moveLeaderFirst(General arr[], byte len) {
        for (int i = 0; i < len; i++) {
            if (arr[i].id == target.officer.lordId) {
                General tmp = arr[0];
                arr[0] = arr[i];
                arr[i] = tmp;
            }
        }
    }

    /**
     * Draws generals at random out of the attacking city into arr until their soldiers beat the
     * defender's total by a random margin, and returns how many were drawn. The margin is (random
     * mod (level+3) - 2) * 1000, so level 0 gives -2000, -1000 or 0. With 3000 defenders and a
     * margin of -1000, drawing stops once 2000 soldiers are picked. Drawing also stops when only
     * one general remains, so at least one stays behind.
     */
    public final byte selectTroops(General arr[], int level) {
        byte count = 0;
        int chosenSlot = 0;
        // One weight per slot, for up to ten generals; a drawn slot is set to 0 so the cumulative
        // walk below skips it.
        byte weights[] = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        byte remaining = target.officer.unitCount;
        int selectedPower = -1 * target.other.totalSoldiers;
        level += 3;
        int randVal = GameData.rules.nextRandom() % level;
        randVal += -2;
        randVal *= 1000;
        while (remaining > 1) {
            int iterVal = 0;
            // targetWeight, in 1..remaining, selects the targetWeight-th still-available slot,
            // counting on from the last pick and wrapping at unitCount.
            int targetWeight = GameData.rules.nextRandom() % remaining + 1;
            do {
                iterVal += weights[chosenSlot];
                if (iterVal == targetWeight) break;
                chosenSlot++;
                if (chosenSlot == target.officer.unitCount) chosenSlot = 0;
            } while (true);
            arr[count] = target.officer.units[chosenSlot];
            // The slot is nulled rather than compacted here; the holes are handed to sortGenerals
            // below.
            target.officer.units[chosenSlot] = null;
            selectedPower += arr[count].soldiers;
            count++;
            weights[chosenSlot] = 0;
            remaining--;
            if (selectedPower >= randVal) break;
        }

        target.officer.unitCount = remaining;
        // If slot 0, the governor, was drawn, the city needs a new one: after sorting,
        // assignLeader names whoever comes first.
        if (target.officer.units[0] == null) {
            sortGenerals(target.officer.units, remaining);
            assignLeader(target.officer, target.officer.units, remaining);
        } else {
            sortGenerals(target.officer.units, remaining);
        }
        moveLeaderFirst(arr, count);
        return count;
    }

    /**
     * Proceeds only when the roll mod 3 is zero. It picks the first city that has fewer than 1000
     * soldiers per general, can pay (50 gold) or has reserves, and touches another lord's city.
     */
    public final void planConscript(Region r) {
        City o;
        if (GameData.rules.nextRandom() % 3 > 0) return;
        for (byte i = 0; i < r.cityCount; i++) {
            o = r.cities[i];
            if (o.totalSoldiers < o.unitCount * 1000 && (o.gold >= 50 || o.reserveSoldiers > 0)) {
                for (byte j = 0; j < o.neighbourCount; j++) {
                    if (GameData.cities[o.neighbours[j]].lordId != o.lordId) {
                        target.type = 2;
                        target.officer = o;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Spreads target.officer's total soldiers over its generals in order: 1000 each, the remainder
     * to the next, 0 to the rest. Example: 2500 over four generals gives 1000, 1000, 500, 0. The
     * total must not exceed 1000 per general, or the first loop runs past unitCount; conscript
     * keeps to that bound.
     */
    public final void fillTroopCounts() {
        byte i;
        for (i = 0; i < target.officer.totalSoldiers / 1000; i++) {
            target.officer.units[i].soldiers = 1000;
        }
        if (i < target.officer.unitCount) {
            target.officer.units[i].soldiers = (short) (target.officer.totalSoldiers % 1000);
        }
        // i++ skips the slot that took the remainder; when the total is an exact multiple of 1000,
        // that slot was already set to 0.
        for (i++; i < target.officer.unitCount; i++) {
            target.officer.units[i].soldiers = 0;
        }
    }

    /**
     * Plans reinforcing a border city from a friendly neighbour and returns how many generals to
     * move. target.officer is the receiver and target.other the sender, with type 1. Proceeds only
     * when the roll mod 3 is zero.
     */
    public final int planMove(Region r) {
        byte i = 0;
        byte j = 0;
        int strength = 0;
        if (GameData.rules.nextRandom() % 3 > 0) return 0;
        City o;
        for (i = 0; i < r.cityCount; i++) {
            o = r.cities[i];
            byte k;
            // Bit 1 marks a friendly neighbour and bit 2 a foreign one. The loop breaks only once
            // both are seen, so k reaching neighbourCount means the city lacks one kind and is
            // skipped.
            for (k = 0, strength = 0; k < o.neighbourCount; k++) {
                if (GameData.cities[o.neighbours[k]].lordId == o.lordId) strength |= 1;
                else strength |= 2;
                if (strength == 3) break;
            }
            if (k >= o.neighbourCount) continue;
            // A city with fewer than three generals takes from any friendly neighbour with two or
            // more. If that neighbour also borders an enemy and has at least four, it gives half
            // the difference (5 and 1 give 2); otherwise it gives all but one.
            if (o.unitCount < 3) {
                for (j = 0; j < o.neighbourCount; j++) {
                    City m = GameData.cities[o.neighbours[j]];
                    if (m.lordId != o.lordId || m.unitCount <= 1) continue;
                    if (bordersEnemy(m)) {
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
                for (j = 0; j < o.neighbourCount; j++) {
                    City m = GameData.cities[o.neighbours[j]];
                    if (m.lordId != o.lordId || m.unitCount <= 2) continue;
                    if (bordersEnemy(m)) continue;
                    target.type = 1;
                    target.officer = o;
                    target.other = m;
                    return strength = m.unitCount - 2;
                }
            }
        }
        return 0;
    }

    /**
     * Moves generals one by one from the tail of target.other to target.officer, carrying their
     * soldiers between the two totals. It stops early when the receiver reaches ten. Taking from
     * the tail leaves the sender's slot 0, its governor, in place while count stays below its
     * unitCount, which planMove ensures.
     */
    public final void moveGenerals(int count) {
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

    /**
     * Moves gold and grain from target.other to target.officer. Mode 0 takes everything above 50;
     * mode 1 splits the sum evenly, so 100 and 1600 gold become 850 and 850. A negative difference
     * moves nothing; grain also "moves" on zero, which changes nothing.
     */
    public final void transport(int mode) {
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

    /**
     * Proceeds only when the roll mod 3 is zero. It looks for a border city with facility bit 4
     * and at least 100 gold, and picks its first general with hp below maxHp as a type 19 plan.
     */
    public final void planHeal(Region r) {
        if (GameData.rules.nextRandom() % 3 > 0) return;
        for (byte i = 0; i < r.cityCount; i++) {
            City o;
            if (((o = r.cities[i]).facilities & 4) == 4 && o.gold >= 100 && bordersEnemy(o)) {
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

    /**
     * Proceeds only when the roll mod 5 is zero. It picks the first general with loyalty below 50
     * in a city holding 200 gold or any treasure, as a type 8 plan.
     */
    public final void planReward(Region r) {
        if (GameData.rules.nextRandom() % 5 > 0) return;
        for (byte i = 0; i < r.cityCount; i++) {
            City o;
            if ((o = r.cities[i]).gold >= 200 || o.treasures != 0) {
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

    /**
     * Plans supplies, type 12, for a poor border city whose gold plus grain is under 400, and
     * returns the transport mode. A same-lord border neighbour holding 1500 or more gives mode 1,
     * so the two end up equal. Otherwise an interior neighbour with at least 800 gives mode 0,
     * which strips it to 50 of each.
     */
    public final int planTransport(Region r) {
        byte j = 0;
        int strength = 0;
        if (GameData.rules.nextRandom() % 3 > 0) return 0;
        for (byte i = 0; i < r.cityCount; i++) {
            City o = r.cities[i];
            if (bordersEnemy(o) && o.gold + o.grain < 400) {
                for (j = 0; j < o.neighbourCount; j++) {
                    City m = GameData.cities[o.neighbours[j]];
                    if (bordersEnemy(m) && m.lordId == o.lordId && m.gold + m.grain >= 1500) {
                        strength = 1;
                    } else if (bordersEnemy(m) || m.gold + m.grain < 800) {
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

    /**
     * Tries one cheap self-improvement and reports whether it made one. With facility bit 8 it
     * trades 200 grain for 150 gold when gold is short, or 200 gold for 266 grain when grain is
     * short. Failing that, with facility bit 2 and 50 gold, the first general with intellect below
     * 80 studies. A false result lets takeTurn roll again.
     */
    public final boolean tryBuff(City o) {
        if ((o.facilities & 8) == 8) {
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
        if ((o.facilities & 2) != 0 && o.gold >= 50) {
            for (byte i = 0; i < o.unitCount; i++) {
                if (o.units[i].intellect < 80) {
                    studyAtAcademy(o, o.units[i]);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Targets the least loyal general in another lord's city, either poaching him into this city
     * or lowering his loyalty. Returns false only when no city qualifies.
     */
    public final boolean tryTransfer(City o) {
        byte cityId = 0;
        City m = null;
        byte selOfficer;
        // Makes up to ten random picks among city ids 1..36. A city qualifies if another lord
        // holds it and it has more than one general or a governor other than its lord.
        for (selOfficer = 0; selOfficer < 10; selOfficer++) {
            cityId = (byte) (GameData.rules.nextRandom() % 36 + 1);
            m = GameData.cities[cityId];
            if (m.lordId != o.lordId && (m.lordId != m.governorId || m.unitCount > 1)) {
                break;
            }
        }
        if (selOfficer >= 10) {
            // After ten misses, a scan of ids 1..36 takes the first qualifying city; the loop
            // reaching 37 means there is none.
            for (selOfficer = 1; selOfficer < 37; selOfficer++) {
                m = GameData.cities[selOfficer];
                if (m.lordId != o.lordId && (m.lordId != m.governorId || m.unitCount > 1)) {
                    break;
                }
            }
        }
        if (selOfficer >= 37) return false;
        byte idx = 0;
        General leastLoyal;
        // On equal loyalty, the earliest slot stays the target.
        byte lowestLoyalty = (leastLoyal = m.units[0]).loyalty;
        for (idx = 1; idx < m.unitCount; idx++) {
            if (m.units[idx].loyalty < lowestLoyalty) {
                leastLoyal = m.units[idx];
                lowestLoyalty = leastLoyal.loyalty;
            }
        }
        General agent = o.units[GameData.rules.nextRandom() % o.unitCount];
        // Poaching needs room in this city and loyalty below 15, or below 35 on a coin flip;
        // otherwise discord is sown.
        if (o.unitCount < 10 && (lowestLoyalty < 15 || lowestLoyalty < 35 && GameData.rules.nextRandom() % 2 > 0)) {
            // 招揽: win his least loyal general over
            transferGeneral(o, m, agent, leastLoyal);
        } else {
            // 离间: lower that general's loyalty
            sowDiscord(agent, leastLoyal);
        }
        return true;
    }

    /**
     * Hires a random free general when the city has room and any general is free; otherwise a
     * random general searches.
     */
    public final void employOrSearch(City o) {
        General agent = o.units[GameData.rules.nextRandom() % o.unitCount];
        if (o.unitCount < 10 && o.freeCount > 0) {
            employ(o, agent, o.freeGenerals[GameData.rules.nextRandom() % o.freeCount]);
            return;
        }
        search(o, agent);
    }

    /**
     * Rolls among four development actions until one comes up whose stat is below its cap: 999 for
     * agriculture and commerce, 990000 for population, 99 for flood control. With all four capped
     * the loop could not end. takeTurn rolls only in 0..159 in that case, so it never reaches this
     * method then.
     */
    public final void chooseAction(City o) {
        int action;
        General agent = o.units[GameData.rules.nextRandom() % o.unitCount];
        do {
            action = GameData.rules.nextRandom() % 4;
            if (action == 0 && o.agriculture < 999) {
                developAgriculture(o, agent);
                return;
            }
            if (action == 1 && o.commerce < 999) {
                promoteCommerce(o, agent);
                return;
            }
            if (action == 2 && o.population < 990000) {
                increasePopulation(o, agent);
                return;
            }
        } while (action != 3 || o.floodControl >= 99);
        controlFloods(o, agent);
    }

    /**
     * Gives one random city of the region a single action, then runs the region's plans. Each of
     * up to ten rolls falls into a band: under 20 buff, 20-59 transfer, 60-159 employ or search,
     * 160-359 development. Buff and transfer can fail and roll again; the other two always end the
     * loop.
     */
    public final void takeTurn(Region r) {
        int actionRoll = 0;
        City o = r.cities[actionRoll = GameData.rules.nextRandom() % r.cityCount];
        // A city under 50 gold, or one with all four stats capped, rolls only in 0..159, which
        // rules out development.
        actionRoll = o.gold < 50 || o.agriculture >= 999 && o.commerce >= 999 && o.population >= 990000 && o.floodControl >= 99 ? 160 : 360;
        byte counter;
        for (counter = 0; counter < 10; counter++) {
            int roll;
            if ((roll = GameData.rules.nextRandom() % actionRoll) < 20) {
                if (tryBuff(o)) break;
            } else if (roll < 60) {
                    if (tryTransfer(o)) break;
            } else if (roll < 160) {
                        employOrSearch(o);
                        break;
            } else if (roll < 360) {
                        chooseAction(o);
                        break;
            }
        }
        // If all ten rolls failed, the city hires or searches instead, so it always acts.
        if (counter == 10) employOrSearch(o);
        runPlans(r);
    }

    /** Runs what the planners find, each as the player's command does it: heal, reward, transport, move, conscript, war. */
    public final void runPlans(Region r) {
        target.type = -1;
        planHeal(r);
        if (target.type == 19) {
            // The sum is cast to a byte and can wrap negative; the next line resets both an
            // overshoot past maxHp and a wrap to maxHp.
            target.general.hp = (byte) (target.general.hp + GameData.rules.rollPrice());
            if (target.general.hp > target.general.maxHp || target.general.hp < 0) target.general.hp = target.general.maxHp;
            target.officer.gold -= 50;
        }
        target.type = -1;
        planReward(r);
        if (target.type == 8) {
            short amount = 200;
            // A treasure, if the city has one, pays for a 200-point reward; otherwise 100 gold
            // buys a 100-point one. Loyalty is capped at 99.
            if (target.officer.treasures > 0) target.officer.treasures--;
            else target.officer.gold -= amount = 100;
            target.general.loyalty = (byte) Math.min(99, target.general.loyalty + GameData.rules.rollCount(amount));
        }
        target.type = -1;
        int plan = planTransport(r);
        if (target.type == 12) transport(plan);
        target.type = -1;
        plan = planMove(r);
        if (target.type == 1) moveGenerals(plan);
        target.type = -1;
        planConscript(r);
        if (target.type == 2) conscript(target.officer);
        target.type = -1;
        // toLevel runs even when no attack was found; it can then only clear a type that is
        // already -1.
        plan = toLevel(findBestAttack(r));
        if (target.type == 3) declareWar(r, plan);
    }

    /** 征兵: buys the reserve the generals lack (20 gold a hundred) and shares it out. */
    public final void conscript(City o) {
        // Example: three generals with 1200 soldiers, 300 in reserve and 100 gold give lacking
        // 1800 and buy min(1500, 500) = 500, rounded down to hundreds.
        int lacking = o.unitCount * 1000 - o.totalSoldiers;
        int buy = Math.min(lacking - o.reserveSoldiers, o.gold * 5) / 100 * 100;
        if (buy > 0) GameData.rules.buySoldiers((short) buy, o);
        // The reserve as it stands after the purchase joins the army, capped at the shortfall, so
        // the total stays within 1000 per general.
        int added = Math.min(lacking, o.reserveSoldiers);
        o.reserveSoldiers -= added;
        o.totalSoldiers += added;
        // fillTroopCounts works on target.officer, so o must be that city, as runPlans passes it.
        fillTroopCounts();
    }

    /** 战争: the chosen generals march with half the city's gold and grain on the chosen neighbour. */
    public final void declareWar(Region r, int level) {
        City from = target.officer;
        City to = target.other;
        General[] team = new General[10];
        // selectTroops takes the team out of from's unit list; their soldiers leave from's total
        // just below.
        byte count = selectTroops(team, level);
        short gold = (short) (from.gold / 2);
        short grain = (short) (from.grain / 2);
        from.gold -= gold;
        from.grain -= grain;
        for (byte i = 0; i < count; i++) from.totalSoldiers -= team[i].soldiers;
        // Lord id 0 holds no one, so the city is simply taken.
        if (to.lordId == 0) {
            occupy(r, to, team, count, gold, grain);
        } else if (to.lordId == thread.localSide.ownerId) {
            defend(r, from, to, team, count, gold, grain);
        } else {
            fight(r, from, to, team, count, gold, grain);
        }
    }

    /** The army takes the city: it joins the region with the army's generals, gold and grain. */
    public final void occupy(Region r, City to, General[] team, byte count, short gold, short grain) {
        // Appends the city to the region's list, so the region's array needs room. team[0], the
        // lord if he marched after moveLeaderFirst, becomes governor. The army's carried half is
        // added to the city's gold and grain, capped at 9999.
        r.cities[r.cityCount] = to;
        r.cityCount++;
        to.lordId = r.ownerId;
        to.description = r.name;
        to.governorId = team[0].id;
        to.governorName = team[0].name;
        to.unitCount = count;
        to.totalSoldiers = 0;
        for (byte i = 0; i < count; i++) {
            to.units[i] = team[i];
            to.totalSoldiers += team[i].soldiers;
        }
        to.gold = (short) Math.min(9999, to.gold + gold);
        to.grain = (short) Math.min(9999, to.grain + grain);
    }

    /** A war on another computer lord, fought out by the two sides' soldiers. */
    public final void fight(Region r, City from, City to, General[] team, byte count, short gold, short grain) {
        int attackers = 0;
        for (byte i = 0; i < count; i++) attackers += team[i].soldiers;
        // The attackers win when their soldiers times a random 70..130 percent exceed the
        // defenders'. Example: 2000 against 2500 needs a factor above 125, so only 126..130 win.
        boolean won = attackers * (70 + GameData.rules.nextRandom() % 61) > to.totalSoldiers * 100;
        // Each general on the winning side keeps three quarters of his soldiers; each on the
        // losing side keeps one quarter.
        for (byte i = 0; i < count; i++) team[i].soldiers = (short) (team[i].soldiers * (won ? 3 : 1) / 4);
        for (byte i = 0; i < to.unitCount; i++) to.units[i].soldiers = (short) (to.units[i].soldiers * (won ? 1 : 3) / 4);
        if (!won) {
            // On defeat, survivors return home while it has room, and the carried gold and grain
            // go to the defended city.
            for (byte i = 0; i < count && from.unitCount < 10; i++) {
                from.units[from.unitCount] = team[i];
                from.unitCount++;
                from.totalSoldiers += team[i].soldiers;
            }
            to.gold = (short) Math.min(9999, to.gold + gold);
            to.grain = (short) Math.min(9999, to.grain + grain);
            to.totalSoldiers = 0;
            for (byte i = 0; i < to.unitCount; i++) to.totalSoldiers += to.units[i].soldiers;
            return;
        }
        dropCity(to);
        for (byte i = 0; i < to.unitCount; i++) {
            General g = to.units[i];
            City refuge = null;
            // Each defender flees to the first neighbour of the same lord that has room. With
            // none, he is captured into the team if it has room, with his loyalty adjusted. A lord
            // who reaches a refuge becomes its governor.
            for (byte j = 0; j < to.neighbourCount && refuge == null; j++) {
                City n = GameData.cities[to.neighbours[j]];
                if (n.lordId == to.lordId && n.unitCount < 10) refuge = n;
            }
            if (refuge == null && count < 10) {
                GameData.rules.adjustLoyalty(g);
                team[count] = g;
                count++;
            } else if (refuge != null) {
                refuge.units[refuge.unitCount] = g;
                refuge.unitCount++;
                refuge.totalSoldiers += g.soldiers;
                if (refuge.lordId == g.id) {
                    refuge.governorId = g.id;
                    refuge.governorName = g.name;
                    GameData.rules.moveLeaderToFront(refuge);
                }
            }
        }
        occupy(r, to, team, count, gold, grain);
    }

    /** A war on the player's city: the player defends it on the battle map. */
    public final void defend(Region r, City from, City to, General[] team, byte count, short gold, short grain) {
        // Waits on the game thread three times: for the war banner, for the battle run by
        // ArmyDeployer, and for the result banner. Each wait ends when that screen wakes the
        // thread, as EventCanvas does on a key press.
        synchronized (thread) {
            try {
                Display.getDisplay(thread.midlet).setCurrent(new EventCanvas((byte) 1, thread, from, to));
                thread.wait();
                new ArmyDeployer(thread.midlet, thread, r.ownerId, from, to, team, count, gold, grain).start();
                thread.wait();
                // If the city is still the player's after the battle, banner 4 is shown; otherwise
                // banner 5.
                byte banner = (byte) (to.lordId == thread.localSide.ownerId ? 4 : 5);
                Display.getDisplay(thread.midlet).setCurrent(new EventCanvas(banner, thread, from, to));
                thread.wait();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        // Restores music track 1 and the main map screen even if a wait was cut short by an
        // exception.
        GameData.backgroundMusic.currentTrack = 1;
        GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
        GameData.backgroundMusic.start();
        Display.getDisplay(thread.midlet).setCurrent(controller.mainCanvas);
    }
}
