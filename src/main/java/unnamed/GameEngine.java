package unnamed;

/** The rules of the game this version plays. */
public final class GameEngine extends GameRules {

    /** Soldiers the attacker's squad kills: his 武力 and 统率 against the defender's 统率. */
    public final int calcDamage(General atk, General def) {
        int damage = (atk.force + atk.command) / 2 - def.command / 3 + nextRandom() % 10;
        if (damage < 1) {
            damage = 1;
        }
        return damage;
    }

    /** A general can attack while he has soldiers and 体力, against a general who still stands. */
    public final boolean canAttack(General a, General b) {
        return a.soldiers > 0 && a.hp > 0 && b.hp > 0;
    }
}
