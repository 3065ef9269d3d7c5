package unnamed;

import sango.Sango;

/** The skirmish engine: a fight of two generals' squads on a small grid, started from the battle map. */
public final class AttackAnimation extends Thread {

    public BattleCanvas2 view;
    public Sango midlet;
    public BattleCanvas canvas;
    public General playerGeneral;
    public General enemyGeneral;
    public boolean playerInitiated;
    public byte terrain;
    public byte[][] map;
    public byte mapWidth = 16;
    public byte mapHeight = 7;
    public MovableUnit[] partyUnits;
    public MovableUnit[] enemyUnits;
    public byte partyCount;
    public byte enemyCount;
    public short[] attackerTroops = new short[4];
    public short[] defenderTroops = new short[4];
    public byte attackerState;
    public byte defenderState;
    public byte[] orders = new byte[4];
    public byte orderCursor;
    public byte phase;
    public byte resultCode;
    public byte hpLoss;
    public byte nextScreen;
    public MoveSelector selector;

    public AttackAnimation(BattleCanvas2 view, Sango midlet, General playerGeneral, General enemyGeneral, boolean playerInitiated, byte terrain) {
        this.view = view;
        this.midlet = midlet;
        this.playerGeneral = playerGeneral;
        this.enemyGeneral = enemyGeneral;
        this.playerInitiated = playerInitiated;
        this.terrain = terrain;
    }

    public final void countTroops() {
    }

    public final int tacticCost(int index) {
        return 0;
    }

    public final boolean castTactic(int index) {
        return false;
    }

    public final void setFormation(byte formation) {
    }

    public final void nextStep() {
    }

    public final void continueAfterTactic() {
    }

    public final void advance() {
    }

    public final void setOutcome(boolean enemyFled) {
    }

    public final byte resolve(boolean side) {
        return 0;
    }

    public final void finish() {
    }

    public final void stepUnit(MovableUnit unit, byte direction) {
    }

    public final void commitMove(MovableUnit unit, byte direction, boolean enemy) {
    }

    public final void commitStep(MovableUnit unit, byte direction, boolean enemy) {
    }
}
