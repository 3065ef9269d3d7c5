/*
 * Holds the game's rule arithmetic: random rolls scaled by a general's command or intellect, city
 * yield, injury, capture and loyalty changes, leader appointment that reorders a city's unit
 * array, four-digit number helpers used for amount entry, and loading of comma-separated map files
 * into BattleMap.cells. Every roll reads the shared random field, so initRandom must run before
 * any of them. Map loading runs from loadMap through readResource, which reads a classpath
 * resource into a string, to parseRecords, which splits it into cells and passes each to
 * storeValue. Subclasses supply calcDamage and canAttack.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

// Abstract rules engine: random rolls and game calculations
public abstract class GameRules
{
    public GameRules()
    {
    }

    /**
     * Shared generator for all rolls; it stays null until initRandom is called.
     */
    public Random random;

    public final void initRandom()
    {
        random = new Random();
    }

    public final int nextRandom()
    {
        // Masking after Math.abs keeps the result non-negative even for Integer.MIN_VALUE, which
        // Math.abs returns unchanged.
        return(Math.abs(random.nextInt()) & 0x7fffffff);
    }
    
    public final int rollBaseStat(General g)
    {
        // Result is 10, plus 8 for command above 70 or 4 above 50, plus an even value from 0 to 8;
        // command 60 gives 14 to 22.
        int v = 10;
        if (g.command > 70)
        {
            v += 8;
        }
        else if (g.command > 50)
        {
            v += 4;
        }
        v += (2 * (Math.abs(random.nextInt()) % 5));
        return(v);
    }
    
    public final int rollAmount(General g, int maxPct)
    {
        if (g.command < 12)
        {
            return(1);
        }

        // Draws uniformly from 70% to 100% of the command-scaled maximum; command 80 with maxPct
        // 50 gives maxV 40, minV 28, so 28 to 40.
        int maxV = (g.command * maxPct) / 100;
        int minV = (maxV * 7) / 10;
        return(minV + (Math.abs(random.nextInt()) % (maxV - minV + 1)));
    }

    public final int rollStatBonus(General g)
    {
        // Result is 10, plus 6 above command 70 or 3 above 50, plus 0 to 3; command 75 gives 16 to
        // 19.
        int v = 10;
        if (g.command > 70)
        {
            v += 6;
        }
        else if (g.command > 50)
        {
            v += 3;
        }
        v += (Math.abs(random.nextInt()) % 4);
        return(v);
    }

    public final int rollLowAmount(General g, int maxPct)
    {
        if (g.command < 12)
        {
            return(1);
        }

        int maxV = (g.command * maxPct) / 100;
        // Same as rollAmount but the floor is half the maximum; command 40 with maxPct 100 gives
        // 20 to 40.
        int minV = maxV / 2;
        return(minV + (Math.abs(random.nextInt()) % (maxV - minV + 1)));
    }

    /**
     * Returns about total/8, rounded up with chance (total%8)/8; total 60 gives base 7 and
     * remainder 4, so 8 half the time.
     */
    public final int rollCount(int total)
    {
        int result;
        if (total == 200)
        {
            // a total of 200 gives between 11 and 18
            result = 11 + Math.abs(random.nextInt()) % 8;
        }
        else
        {
            result = total / 8;
            if ((Math.abs(random.nextInt()) % 8) < (total % 8))
            {
                result++;
            }
            if (result > 7)
            {
                // Counts above 7 are nudged by -1 or 0, never upward.
                result += (Math.abs(random.nextInt()) % 2) - 1;
            }
        }
        return(result);
    }

    public final void buySoldiers(short amount, City target)
    {
        target.reserveSoldiers += amount;
        // Charges one gold per five soldiers, rounded up: 12 soldiers cost (12+4)/5 = 3.
        target.gold -= (amount + 4) / 5;
    }

    public final int rollCost(General g, int maxPct)
    {
        // Command below 17 returns a flat 1000 without rolling.
        if (g.command < 17)
        {
            return(1000);
        }

        int maxV = (g.command * maxPct) / 100;
        int minV = maxV / 2;
        // The modulo spans maxV - minV values, so maxV itself is never drawn; command 60 with
        // maxPct 50 gives 15 to 29, times 100 is 1500 to 2900.
        return((minV + (Math.abs(random.nextInt()) % (maxV - 1 - minV + 1))) * 100);
    }

    // result: tactic kind in the low byte, its level above it
    public final int rollStrategy(General g, byte maxSlot)
    {
        int level;
        byte tactic;
        byte maxVal = g.command;
        byte intel = g.intellect;

        // Roll is 0 to 119 and any roll above command yields no strategy, so the tactic-4 branch
        // (rolls 80 and up) is only reachable with command of at least 80.
        int roll = Math.abs(random.nextInt()) % 120;
        if (roll > maxVal)
        {
            return(0);
        }
        if (roll > 79)
        {
            // Level chances are 5% for 4, 10% for 3, 25% for 2 and 60% for 1.
            roll = Math.abs(random.nextInt()) % 100;
            if (roll < 5)
            {
                level = 4;
            }
            else
            {
                if (roll < 15)
                {
                    level = 3;
                }
                else
                {
                    if (roll < 40)
                    {
                        level = 2;
                    }
                    else
                    {
                        level = 1;
                    }
                }
            }
            tactic = 4;
        }
        else
        {
            // Rolls 60 to 79 pick tactic 3 with a level from 0 to maxSlot-1, but only when maxSlot
            // is non-zero; otherwise they fall to the intellect branch.
            if ((roll > 59) && (maxSlot != 0))
            {
                level = Math.abs(random.nextInt()) % maxSlot;
                tactic = 3;
            }
            else
            {
                // Level spans 1.2 to just under 1.7 times intellect; intellect 50 gives 60 to 84,
                // and an odd roll picks tactic 2, an even one tactic 1.
                int minStrength = (intel * 12) / 10;
                int maxStrength = (intel * 17) / 10;
                level = minStrength + Math.abs(random.nextInt()) % (maxStrength - minStrength);
                if (roll % 2 == 1)
                {
                    tactic = 2;
                }
                else
                {
                    tactic = 1;
                }
            }
        }
        // Packs tactic into the low byte and level above it: tactic 2 level 70 gives 2 + 70*256 =
        // 17922. A zero result means none, since every tactic chosen is at least 1.
        return(tactic + (level << 8));
    }

    public final void removeGeneral(General[] pool, General g, byte poolSize)
    {
        int idx = 0;
        // The bound check comes before the dereference, so a missing id leaves idx at poolSize and
        // only the final null write happens.
        while ((idx < poolSize) && (pool[idx].id != g.id))
        {
            idx++;
        }
        // Shifts later entries left over the removed one; this reads pool[poolSize], so the array
        // must have a slot at that index.
        for (int i = idx; i < poolSize; i++)
        {
            pool[i] = pool[i + 1];
        }
        pool[poolSize] = null;
    }

    public final boolean checkRetreat(General target, General attacker)
    {
        byte targetIntel = target.intellect;
        byte topStat = attacker.command;
        if (attacker.politics > topStat)
        {
            topStat = attacker.politics;
        }
        if (attacker.intellect > topStat)
        {
            topStat = attacker.intellect;
        }
        // Uses the attacker's best of command, politics and intellect; a difference of 20 or more
        // always returns false, a negative one always true.
        int statDiff = topStat - targetIntel;
        if (statDiff >= (Math.abs(random.nextInt()) % 20))
        {
            return(false);
        }
        return(true);
    }

    public final int rollDuration(General g)
    {
        int v = g.command;
        // Commands outside 30 to 70 give 6 to 10; those inside give 6 to 12.
        if (v < 30 || v > 70)
        {
            v = (Math.abs(random.nextInt()) % 5) + 6;
        }
        else
        {
            v = (Math.abs(random.nextInt()) % 7) + 6;
        }
        return(v);
    }

    public final int rollPrice()
    {
        // Result is 35 to 51.
        return(35 + (Math.abs(random.nextInt()) % 17));
    }

    public final int calcYield(int development, int morale, int population)
    {
        // Example: population 40000, development 50, morale 85 gives base 250, development part
        // (250*50*2/5)/125 = 40, so 290, then a 3/5 morale bonus of 174, total 464.
        int amount = (125 * population) / 20000;
        amount += ((amount * development * 2) / 5) / 125;
        int bonus = 0;
        if (morale > 90)
        {
            bonus = (amount * 4) / 5;
        }
        else if (morale > 80)
        {
            bonus = (amount * 3) / 5;
        }
        else if (morale > 70)
        {
            bonus = (amount * 2) / 5;
        }
        else if (morale > 50)
        {
            bonus = amount / 5;
        }
        amount += bonus;
        return(amount);
    }

    public final int rollMishap(General a, General b)
    {
        int roll = 0;
        int attackerInt = (a.intellect * a.intellect) / 100;
        int defenseBase = b.command;
        int total = attackerInt - defenseBase;
        // Returns -1 when attacker intellect squared over 100, minus the defender's command, does
        // not beat a 0 to 99 roll; intellect 100 against command 30 gives 70, so 0 comes back 70%
        // of the time.
        if (total <= ((Math.abs(random.nextInt()) % 100)))
        {
            roll = -1;
        }
        return(roll);
    }

    public abstract int calcDamage(General atk, General def);

    public abstract boolean canAttack(General a, General b);

    public final int calcInjury(General attacker, General defender, int captureCheck)
    {
        byte atkCommand = attacker.command;
        int defPower = defender.command;
        // Defender loyalty plus captureCheck adds 20 defence in the 90 to 96 band and 50 at 97 or
        // more.
        int defLoyalty = defender.loyalty + captureCheck;
        if (defLoyalty > 89 && defLoyalty < 97)
        {
            defPower = defPower + 20;
        }
        else if (defLoyalty > 96)
        {
            defPower = defPower + 50;
        }
        int powerDiffBeforeRand = atkCommand - defPower;
        // Passing this check guarantees the difference is above zero, so the modulo below never
        // divides by zero.
        if ((powerDiffBeforeRand) <= (Math.abs(random.nextInt()) % 30))
        {
            return(0);
        }
        int powerDiffAfterRand = Math.abs(random.nextInt()) % (atkCommand - defPower);
        // Injury is one plus a tenth of a random part of the difference; attack 90 against defence
        // 40 gives 1 to 5.
        int injuryAmount = (powerDiffAfterRand / 10) * 1;
        injuryAmount++;
        return(injuryAmount);
    }

    public final boolean tryCapture(General attacker, General defender, int removeSubject)
    {
        byte atkLevel = attacker.command;
        byte defLevel = defender.loyalty;
        // Only defenders with loyalty 35 or less can be taken; a command at or above a 0 to 19
        // roll succeeds and resets their loyalty.
        if (defLevel > 35)
        {
            return(false);
        }
        byte loyaltyOffset = 0;
        if (atkLevel >= Math.abs(random.nextInt()) % 20)
        {
            adjustLoyalty(defender);
            return(true);
        }
        return(false);
    }

    public final void adjustLoyalty(General target)
    {
        // Rebases loyalty around the gap to 100: loyalty 30 gives remaining 70, bonus 60, so the
        // new value is 60 to 69; loyalty 80 gives remaining 20, bonus 35, so 20 to 34.
        int remaining = 100 - target.loyalty;
        int bonus = (remaining + 50) / 2;
        if (target.loyalty > 50)
        {
            int delta = GameData.rules.nextRandom() % (bonus - remaining);
            target.loyalty = (byte)(remaining + delta);
        }
        else
        {
            int delta = GameData.rules.nextRandom() % (remaining - bonus);
            target.loyalty = (byte)(bonus + delta);
        }
    }

    public final void appointLeader(Region region, City targetLeader, General newLeader)
    {
        General anchor = targetLeader.units[0];
        // Every city in the region takes the new leader as lord and shows the leader's name.
        for (int i = 0; i < region.cityCount; i++)
        {
            City current = region.cities[i];
            current.lordId = newLeader.id;
            current.description = newLeader.name;
        }
        // Shifts the units before the new leader back by one slot, overwriting its old slot;
        // [A,B,N,C] becomes [A,A,B,C] and then [N,A,B,C]. This expects the new leader to be in the
        // array.
        for (int i = 0; i < targetLeader.unitCount; i++)
        {
            if (anchor.id == newLeader.id)
            {
                break;
            }
            General next = targetLeader.units[i + 1];
            targetLeader.units[i + 1] = anchor;
            anchor = next;
        }
        targetLeader.units[0] = newLeader;
        targetLeader.governorId = newLeader.id;
        targetLeader.governorName = newLeader.name;
    }

    public final void appointLeaderOf(byte regionId)
    {
        Region targetRegion = GameData.regions[regionId];
        // Tries leader ids in list order and appoints the first one found in any city of the
        // region; if none is found nothing changes.
        for (int i = 0; i < targetRegion.leaderCount; i++)
        {
            for (int j = 0; j < targetRegion.cityCount; j++)
            {
                City city = targetRegion.cities[j];
                for (int k = 0; k < city.unitCount; k++)
                {
                    General g = city.units[k];
                    if (g.id == targetRegion.leaderIds[i])
                    {
                        appointLeader(targetRegion, city, g);
                        return;
                    }
                }
            }
        }
    }

    public final byte sqrtFloor(byte val)
    {
        // Floor square root capped at 10: 50 gives 7, anything of 100 or more gives 10, and values
        // below 1 give 0.
        for (int i = 10; i > 0; i--)
        {
            if (i * i <= val)
            {
                return((byte)i);
            }
        }
        return(0);
    }

    public final boolean rollSuccess(General target, General attacker)
    {
        // Target command plus 30 minus attacker command, capped at 127, is square-rooted and times
        // 10 as a percentage; 60 against 50 gives 40, root 6, so rolls 0 to 60 succeed (61%).
        int totalBonus = (target.command + 30) - attacker.command;
        if (totalBonus < 0)
        {
            return(false);
        }
        byte stat = (byte)Math.min(totalBonus, 127);
        byte threshold = sqrtFloor(stat);
        int triggerVal = 10 * threshold;
        short temp = (short)(nextRandom() % 100);
        if (temp <= triggerVal)
        {
            return(true);
        }
        return(false);
    }

    // moves the general whose id matches the army's leader id to the first slot
    public final void moveLeaderToFront(City army)
    {
        // If no unit holds the governor id, leaderIdx stays 0 and the array is unchanged.
        byte leaderIdx = 0;
        for (byte i = 0; i < army.unitCount; i++)
        {
            if (army.units[i].id == army.governorId)
            {
                leaderIdx = i;
                break;
            }
        }
        General leader = army.units[leaderIdx];
        // Shifts earlier units right by one so their order is kept behind the leader.
        for (byte i = leaderIdx; i > 0; i--)
        {
            army.units[i] = army.units[i - 1];
        }
        army.units[0] = leader;
    }

    public final byte raiseLevel(byte level)
    {
        // Keeps the level, also used as a digit cursor, within 0 to 3.
        if (level < 3)
        {
            level++;
        }
        return(level);
    }

    public final byte lowerLevel(byte level)
    {
        if (level > 0)
        {
            level--;
        }
        return(level);
    }

    public final void incrementDigit(byte[] digits, byte idxDigit)
    {
        if (digits[idxDigit] < 9)
        {
            // Wraps 9 back to 0.
            digits[idxDigit]++;
        }
        else
        {
            digits[idxDigit] = 0;
        }
    }

    public final void decrementDigit(byte[] digits, byte idxDigit)
    {
        // Stops at 0 rather than wrapping.
        if (digits[idxDigit] > 0)
        {
            digits[idxDigit]--;
        }
    }

    public final boolean exceedsValue(int limit, byte[] digits)
    {
        short temp = decodeNumber(digits);
        if (temp > limit)
        {
            return(true);
        }
        return(false);
    }

    public final short decodeNumber(byte[] moneyDigits)
    {
        // Digit 0 is units and digit 3 thousands: {5,2,0,1} decodes to 1025.
        return((short)(moneyDigits[3] * 1000 + moneyDigits[2] * 100 + moneyDigits[1] * 10 + moneyDigits[0]));
    }

    public final byte[] encodeNumber(short number)
    {
        byte[] result = new byte[]{0, 0, 0, 0};
        // Inverse of decodeNumber for 0 to 9999.
        result[3] = (byte)(number / 1000);
        result[2] = (byte)((number / 100) % 10);
        result[1] = (byte)((number / 10) % 10);
        result[0] = (byte)(number % 10);
        return(result);
    }

    public final void loadMap(byte regionId)
    {
        // The region id is formatted in decimal, so region 3 reads "/map/3.map".
        String filename = "/map/" + regionId + ".map";
        parseRecords(readResource(filename));
    }

    public final String readResource(String path)
    {
        String content = null;
        try
        {
            // A missing resource gives a null stream, so the read throws, the catch prints the
            // message and null is returned.
            InputStream is = getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b = is.read(); b != -1; b = is.read()) out.write(b);
            byte[] buffer = out.toByteArray();
            is.close();
            // Bytes are decoded with the platform default charset.
            content = new String(buffer);
        }
        catch (Exception e)
        {
            System.out.println("Load resource error");
        }
        return(content);
    }

    public final void parseRecords(String raw)
    {
        int startPos = 0;
        try
        {
            byte localCol = 0;
            byte localRow = 0;
            String buff = null;
            for (int idx = 0; idx < raw.length(); idx++)
            {
                if ((raw.charAt(idx) == ',')
                    || (raw.charAt(idx) == '\n')
                    || (raw.charAt(idx) == '\r'))
                {
                    // Consecutive separators give empty fields that are skipped but still advance
                    // the column; a trailing value with no separator after it is never stored.
                    if (idx != startPos)
                    {
                        buff = raw.substring(startPos, idx);
                        short rowNum = (short)localRow;
                        byte colNum = (byte)localCol;
                        storeValue(rowNum, colNum, buff);
                    }
                    startPos = idx + 1;
                    // Only line feed starts a new row, so in CRLF text the carriage return
                    // advances the column and the following line feed resets it; "1,2\n3,4\n"
                    // fills cells [0][0]=1, [0][1]=2, [1][0]=3, [1][1]=4.
                    if (raw.charAt(idx) == '\n')
                    {
                        localCol = 0;
                        localRow++;
                    }
                    else
                    {
                        localCol++;
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("splitResult error = " + e.toString());
        }
    }

    public final void storeValue(short rowIdx, byte colIdx, String raw)
    {
        // Byte.parseByte throws on text that is not a number in -128 to 127; parseRecords catches
        // that and stops parsing the rest.
        BattleMap.cells[rowIdx][colIdx] = Byte.parseByte(raw);
    }

    public final byte findKingdomIndex(short territoryId)
    {
        // Searches regions 1 to 7; 0 means no owner matched.
        for (byte i = 1; i < 8; i++)
        {
            if (GameData.regions[i].ownerId == territoryId)
            {
                return(i);
            }
        }
        return(0);
    }

}
