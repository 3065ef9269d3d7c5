package unnamed;

/** The rules of the game this version plays. */
public final class GameEngine extends GameRules {

    /**
     * These rules give 0 damage and allow no attack, for any pair of generals.
     */
    public final int calcDamage(General atk, General def) {
        return 0;
    }

    public final boolean canAttack(General a, General b) {
        return false;
    }
}
