/*
 * Combat formulas for two Generals: damage scaled from force with a floor and cap, random variants
 * drawn from GameData.rules.random, a wit check, and an action chooser returning codes 0 to 3.
 * loadUnits copies the current stats from MovableUnit into static slots, along with their force.
 */
package unnamed;

public final class CombatRules
{
    public static General leftUnit;
    public static General rightUnit;

    public static byte leftLevel;
    public static byte leftLevelCopy;
    public static byte rightLevel;
    public static byte rightLevelCopy;

    /**
     * Divisor must not be 0. Example: force 50, factor 3, divisor 2 gives 75, within the cap of
     * 100 and the floor of 16; adding 10 percent makes 82.
     */
    public final int baseDamage(General general, byte factor, byte divisor)
    {
        // base damage calculation with floor and ceiling
        int damage = general.force * factor / divisor;

        if (damage > 2 * general.force)
        {
            damage = 2 * general.force;
        }
        if (damage < general.force / 3)
        {
            damage = general.force / 3;
        }

        return damage += damage / 10;
    }

    public final byte damageStep(General general, byte factor, byte divisor)
    {
        byte step = (byte) (baseDamage(general, factor, divisor) / 20);

        return step > 0 ? step : 1;
    }

    public final byte randomBonusDamage(General general, byte factor, byte divisor)
    {
        if (Math.abs(GameData.rules.random.nextInt()) % 10 < 6)
        {
            return (byte) (baseDamage(general, factor, divisor) / 5);
        }
        return 0;
    }

    public final byte heavyDamage(General general, byte factor, byte divisor)
    {
        if (Math.abs(GameData.rules.random.nextInt()) % 10 < 4)
        {
            return (byte) (baseDamage(general, factor, divisor) / 3);
        }
        // A failed roll gives nextInt() % 5 in -4..4, so the result lies between -22 and -14.
        return (byte) (GameData.rules.random.nextInt() % 5 - 18);
    }

    public final boolean outwits(General attacker, General target)
    {
        // maxHp must be above 0. Example: intellect 80 gives 80, and a target at 30 of 60 hp (50)
        // with loyalty 20 needs more than 70, so 80 wins.
        int targetHpPercent = target.hp * 100 / target.maxHp;
        int attackerPower = attacker.intellect * 100 / 99;

        return attackerPower > targetHpPercent + target.loyalty;
    }

    public final boolean coinFlip(General attacker, General target)
    {
        return GameData.rules.random.nextInt() % 2 == 0;
    }

    /**
     * Low hp may give 3. Below half health with a gap of more than 10 may give 2. Otherwise the
     * result leans 60 to 40 toward 1 when behind on hp, and toward 0 when not.
     */
    public final byte chooseAction(General unit, General opponent)
    {
        if (unit.hp < 20 && GameData.rules.random.nextInt() % 2 == 0)
        {
            return 3;
        }
        if (unit.hp < unit.maxHp / 2 && opponent.hp - unit.hp > 10 && Math.abs(GameData.rules.random.nextInt() % 10) < 3)
        {
            return 2;
        }
        if (unit.hp < opponent.hp)
        {
            return Math.abs(GameData.rules.random.nextInt() % 10) < 6 ? (byte) 1 : (byte) 0;
        }
        return Math.abs(GameData.rules.random.nextInt() % 10) < 6 ? (byte) 0 : (byte) 1;
    }

    public static final void loadUnits()
    {
        CombatRules.leftUnit = MovableUnit.attackerStats;
        CombatRules.rightUnit = MovableUnit.defenderStats;

        CombatRules.leftLevel = CombatRules.leftUnit.force;
        CombatRules.leftLevelCopy = CombatRules.leftUnit.force;

        CombatRules.rightLevel = CombatRules.rightUnit.force;
        CombatRules.rightLevelCopy = CombatRules.rightUnit.force;
    }
}
