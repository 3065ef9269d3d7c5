/*
 * Runs one fight between two generals' forces on a 16 x 7 grid, on its own thread, after the
 * battle map hands over to it. The constructor builds the map and the canvas. setFormation fills
 * the unit arrays that run then reads. run plays rounds: each active player unit follows the order
 * of its kind, then each enemy unit moves through MoveSelector, and checkEnd runs after every
 * action. The canvas and the game thread share this object's monitor: pause waits on it, while
 * nextStep and setResult wake it. A result ends run, and finish writes the soldiers back and
 * reports to Battle2.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import sango.Sango;

/** The skirmish engine: a fight of two generals' squads on a small grid, started from the battle map. */
public final class Skirmish extends Thread {

    // column of the general and of the three squad kinds, counted from the own edge, per formation
    public static final byte[][] formationColumns = {{0, 2, 1, 1}, {0, 1, 1, 2}, {1, 2, 2, 0}, {2, 1, 0, 1}};
    /**
     * Rows tried in this order when placing a unit: the middle row first, then outward on
     * alternate sides.
     */
    public static final byte[] formationRows = {3, 2, 4, 1, 5, 0, 6};
    /**
     * Direction indices shared by stepX and stepY: 0 up (y - 1), 1 down, 2 left (x - 1), 3 right.
     */
    public static final byte[] stepX = {0, 0, -1, 1};
    public static final byte[] stepY = {-1, 1, 0, 0};

    public BattleCanvas2 view;
    public Sango midlet;
    public BattleCanvas canvas;
    public General playerGeneral;
    public General enemyGeneral;
    public boolean playerInitiated;
    public byte terrain;
    /**
     * One byte per cell, indexed [y][x]. 0x40 marks a player unit, 0x80 an enemy unit and 0x20 a
     * wall, and any of these three blocks placement and steps. removeUnit keeps only the 0x32
     * bits.
     */
    public byte[][] map;
    public byte mapWidth = 16;
    public byte mapHeight = 7;
    /**
     * Index 0 is always the general, and squads follow from index 1.
     */
    public MovableUnit[] partyUnits;
    public MovableUnit[] enemyUnits;
    public byte partyCount;
    public byte enemyCount;
    /**
     * Index 0 holds the general's hp, and indexes 1 to 3 hold the soldiers of the active squads of
     * each kind; countTroops rebuilds both arrays.
     */
    public short[] attackerTroops = new short[4];
    public short[] defenderTroops = new short[4];
    /**
     * High nibble is the tactic index plus 1, low nibble the rounds left; 0 means no tactic in
     * force. The attacker's state affects the player's strikes and binds enemy units.
     */
    public byte attackerState;
    public byte defenderState;
    /**
     * Indexed by unit kind (0 general, 1 to 3 squads). playerAct reads 0 as chase the nearest foe,
     * 2 as withdraw to column 0 and 3 as go for the enemy general; other values attack only what
     * is in reach.
     */
    public byte[] orders = new byte[4];
    public byte orderCursor;
    /**
     * Units act only while this is 1 (see waitUntilRunning).
     */
    public byte phase;
    /**
     * 0 while fighting. 1 and 2: the enemy or player general's hp ran out; 3 and 4: the enemy or
     * player general is surrounded; 5 and 6 come from enemyAct, playerAct or advance.
     */
    public byte resultCode;
    /**
     * Set only for results 5 and 6: the hp the general concerned lost during the fight.
     */
    public byte hpLoss;
    /**
     * 0 until setOutcome, and advance does nothing until it is set.
     */
    public byte nextScreen;
    public MoveSelector selector;
    public byte round;
    public byte playerStartHp;
    public byte enemyStartHp;
    /**
     * startDuel runs only while both flags are false; advance sets duelOver, so at most one duel
     * per fight.
     */
    public boolean dueling = false;
    public boolean duelOver = false;
    public boolean finished = false;
    // the enemy general's tactic points, counted as the player's (MovableUnit.critRate)
    public byte enemyPoints;

    public Skirmish(BattleCanvas2 view, Sango midlet, General playerGeneral, General enemyGeneral, boolean playerInitiated, byte terrain) {
        this.view = view;
        this.midlet = midlet;
        this.playerGeneral = playerGeneral;
        this.enemyGeneral = enemyGeneral;
        this.playerInitiated = playerInitiated;
        // the high nibble is the terrain kind: 3 (48) widens the archers' range
        this.terrain = (byte) (terrain << 4);
        this.playerStartHp = playerGeneral.hp;
        this.enemyStartHp = enemyGeneral.hp;
        MovableUnit.setCombatants(playerGeneral, enemyGeneral);
        // For example, force 80 gives 80 * 13 / 100 = 10 points.
        this.enemyPoints = (byte) (enemyGeneral.force * 13 / 100);
        // The canvas gets the unshifted terrain value.
        this.canvas = new BattleCanvas(this, playerGeneral, enemyGeneral, terrain);
        this.canvas.arrowMoving = false;
        this.map = new byte[7][16];
        // Tests the parameter, not the shifted field, so kind 2 decides the city layout.
        if (terrain == 2) {
            // a city: walls and paved cells in the middle of the field
            for (byte y = 0; y < 7; ++y) {
                for (byte x = 4; x < 12; ++x) {
                    // Each cell in columns 4 to 11 gets a 1 in 12 chance of each of three marks;
                    // only 0x20 blocks units.
                    int roll = Math.abs(GameData.rules.random.nextInt()) % 12;
                    if (roll == 0) {
                        this.map[y][x] = 0x20;
                    } else if (roll == 1) {
                        this.map[y][x] = 0x10;
                    } else if (roll == 2) {
                        this.map[y][x] = 0x02;
                    }
                }
            }
        }
        this.orders = new byte[4];
        // The general starts on order 1: he strikes what is in reach but does not move.
        this.orders[0] = 1;
        this.attackerTroops = new short[4];
        this.defenderTroops = new short[4];
        this.phase = 0;
        this.resultCode = 0;
        this.selector = new MoveSelector(this);
        Display.getDisplay(midlet).setCurrent(this.canvas);
    }

    /**
     * Squads withdrawn or destroyed are left out because only active units count.
     */
    public final void countTroops() {
        for (byte row = 0; row < 4; ++row) {
            this.attackerTroops[row] = 0;
            this.defenderTroops[row] = 0;
        }
        this.attackerTroops[0] = this.playerGeneral.hp;
        this.defenderTroops[0] = this.enemyGeneral.hp;
        for (byte i = 1; i < this.partyCount; ++i) {
            if (this.partyUnits[i].active) {
                this.attackerTroops[this.partyUnits[i].unitType] += this.partyUnits[i].soldiers;
            }
        }
        for (byte i = 1; i < this.enemyCount; ++i) {
            if (this.enemyUnits[i].active) {
                this.defenderTroops[this.enemyUnits[i].unitType] += this.enemyUnits[i].soldiers;
            }
        }
    }

    public final int tacticCost(int index) {
        // "咒缚 3": the number after the name
        return Integer.parseInt(GameStrings.skillNames[index].substring(3));
    }

    public final boolean castTactic(int index) {
        return this.castTactic(index, false);
    }

    // the player's cast from the tactic menu, or the enemy general's (enemy true, never 挑战 or 爆炎)
    public final synchronized boolean castTactic(int index, boolean enemy) {
        General own = enemy ? this.enemyGeneral : this.playerGeneral;
        General other = enemy ? this.playerGeneral : this.enemyGeneral;
        if (enemy) {
            // The cost is paid before the roll, so a failed cast still spends the points.
            this.enemyPoints -= this.tacticCost(index);
        } else {
            MovableUnit.critRate -= this.tacticCost(index);
        }
        // For example, intellect 80 against 60 gives 50 + 40 - 20 = 70, a 70 in 100 chance.
        int chance = 50 + own.intellect / 2 - other.intellect / 3;
        boolean success = Math.abs(GameData.rules.random.nextInt()) % 100 < chance;
        // Index 1 sets no state; the caller gets whether the duel is accepted.
        if (index == 1) {
            // the enemy general takes up the challenge if he is not much weaker, or when the roll says so
            return success || this.enemyGeneral.force + 10 >= this.playerGeneral.force;
        }
        // Index 5 needs no roll and always returns true.
        if (index == 5) {
            // the blast covers 3 x 3 cells from two columns in front of the general
            MovableUnit general = this.partyUnits[0];
            for (byte i = 0; i < this.enemyCount; ++i) {
                MovableUnit unit = this.enemyUnits[i];
                if (unit.active && unit.position.x >= general.position.x + 2 && unit.position.x <= general.position.x + 4
                        && Math.abs(unit.position.y - general.position.y) <= 1) {
                    if (i == 0) {
                        // The blast never kills the general: hp 10 drops to 1 and hp 40 to 25.
                        this.enemyGeneral.hp = (byte) (this.enemyGeneral.hp > 15 ? this.enemyGeneral.hp - 15 : 1);
                    } else {
                        // For example, intellect 80 takes 60 soldiers from each squad in the area.
                        this.damageSquad(unit, 40 + this.playerGeneral.intellect / 4);
                    }
                }
            }
            return true;
        }
        if (success && enemy) {
            // For example, index 2 gives 0x33: tactic 3, lasting 3 countdowns.
            this.defenderState = (byte) (((index + 1) << 4) | 3);
        } else if (success) {
            this.attackerState = (byte) (((index + 1) << 4) | 3);
        }
        return success;
    }

    public final void setFormation(byte formation) {
        // The player side is placed first and marks its cells before the enemy's formation is
        // picked at random from 0 to 3.
        this.partyUnits = this.placeSide(this.playerGeneral, formation, false);
        this.partyCount = (byte) this.partyUnits.length;
        byte enemyFormation = (byte) (Math.abs(GameData.rules.random.nextInt()) % 4);
        this.enemyUnits = this.placeSide(this.enemyGeneral, enemyFormation, true);
        this.enemyCount = (byte) this.enemyUnits.length;
        // Unlike updatePhase in run, this gets called once per fight.
        this.selector.setPhase(this.enemyGeneral.intellect / 10);
        // The troop counts are rebuilt only after both arrays exist.
        this.countTroops();
    }

    // one unit per 100 soldiers (at most 10 squads), the kinds in turn; index 0 is the general
    public final MovableUnit[] placeSide(General general, byte formation, boolean enemy) {
        // Rounded up: 450 soldiers give 5 squads and 0 soldiers none, leaving only the general.
        int squads = (general.soldiers + 99) / 100;
        if (squads > 10) {
            squads = 10;
        }
        MovableUnit[] units = new MovableUnit[squads + 1];
        int left = general.soldiers;
        for (int i = 0; i <= squads; ++i) {
            MovableUnit unit = new MovableUnit();
            unit.position = new Position();
            // Squad kinds cycle 1, 2, 3, 1, ... from index 1.
            unit.unitType = (byte) (i == 0 ? 0 : (i - 1) % 3 + 1);
            if (i > 0) {
                // The remainder is split evenly over the squads still to fill: 450 over 5 gives
                // 90, then 360 over 4 gives 90, and so on.
                int share = left / (squads - i + 1);
                unit.soldiers = (byte) share;
                left -= share;
            }
            boolean placed = false;
            // Starting at the formation's column for this kind, up to four columns are tried, each
            // over all seven rows, and the first free cell is taken.
            for (int k = 0; k < 4 && !placed; ++k) {
                int column = (formationColumns[formation][unit.unitType] + k) % 4;
                int x = enemy ? 15 - column : column;
                for (int r = 0; r < 7 && !placed; ++r) {
                    int y = formationRows[r];
                    if ((this.map[y][x] & 0xE0) == 0) {
                        this.map[y][x] |= enemy ? (byte) 0x80 : (byte) 0x40;
                        unit.position.x = (byte) x;
                        unit.position.y = (byte) y;
                        placed = true;
                    }
                }
            }
            // Player units face right (3) and enemy units left (2), toward each other.
            unit.facing = enemy ? (byte) 2 : (byte) 3;
            // A unit that found no free cell among the 28 tried starts inactive and never acts.
            unit.active = placed;
            unit.updateRange(!enemy);
            units[i] = unit;
        }
        return units;
    }

    public final synchronized void nextStep() {
        // Wakes any thread blocked in pause so that it checks its condition at once.
        this.notifyAll();
    }

    public final synchronized void pause(long millis) {
        try {
            // Waits on this object's monitor, so nextStep or setResult can cut the wait short.
            this.wait(millis);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    public final void run() {
        while (this.resultCode == 0) {
            ++this.round;
            if (this.round > 3) {
                // From the fourth round on, the selector's phase is renewed every round.
                this.selector.updatePhase(this.enemyGeneral.intellect / 10);
            }
            for (byte i = 0; i < this.partyCount && this.resultCode == 0; ++i) {
                // A 咒缚 cast by the enemy (high nibble 1) binds every player unit, and a false
                // return from waitUntilRunning skips the unit when the fight has ended.
                if (this.partyUnits[i].active && this.defenderState >> 4 != 1 && this.waitUntilRunning()) {
                    this.playerAct(i);
                    this.checkEnd();
                }
            }
            for (byte i = 0; i < this.enemyCount && this.resultCode == 0; ++i) {
                // 咒缚 binds the enemy's units while it lasts
                if (this.enemyUnits[i].active && this.attackerState >> 4 != 1 && this.waitUntilRunning()) {
                    this.enemyAct(i);
                    this.checkEnd();
                }
            }
            // Tactics count down once per round. The byte is decremented only when its low nibble
            // is above 0, so the nibble never borrows from the tactic id. A state of 3 set in a
            // round lasts until the end of the second round after it.
            if ((this.attackerState & 15) > 0 && (--this.attackerState & 15) == 0) {
                this.attackerState = 0;
            }
            if ((this.defenderState & 15) > 0 && (--this.defenderState & 15) == 0) {
                this.defenderState = 0;
            }
            this.canvas.repaint();
            this.pause(100L);
        }
        this.canvas.repaint();
    }

    // waits while the order screen, a message, the tactic menu, an explosion or the duel is shown
    public final boolean waitUntilRunning() {
        // Polls every 100 ms, because the canvas changes these flags on another thread.
        while (this.resultCode == 0 && (this.phase != 1 || this.canvas.messageShown || this.canvas.tacticMenuOpen
                || this.canvas.exploding || this.dueling)) {
            this.pause(100L);
        }
        // A short pause between actions paces the animation.
        this.pause(60L);
        return this.resultCode == 0;
    }

    public final void enemyAct(byte index) {
        MovableUnit unit = this.enemyUnits[index];
        boolean acted;
        // on a roll the general casts 咒缚, 连弩, 呐喊 or 火矢, when none of his lasts and his points reach
        if (index == 0 && this.defenderState == 0 && Math.abs(GameData.rules.random.nextInt()) % 2 == 0) {
            byte tactic = (byte) (Math.abs(GameData.rules.random.nextInt()) % 4);
            // The roll of 0 to 3 becomes tactic 0, 4, 2 or 3; tactic 1, the challenge, is never
            // picked.
            if (tactic == 1) {
                tactic = 4;
            }
            if (this.enemyPoints >= this.tacticCost(tactic)) {
                this.castTactic(tactic, true);
            }
        }
        switch (unit.aiMode) {
            case 0:
                acted = this.selector.moveTrackingUnit(unit);
                break;
            case 1:
                acted = this.selector.moveSeekingUnit(unit);
                break;
            default:
                acted = this.selector.advanceOrWrap(unit);
        }
        // Modes 0 and 1 fall back to a random move when their own rule did nothing; other modes do
        // not.
        if (!acted && unit.aiMode < 2) {
            this.selector.moveRandomUnit(unit);
        }
        // An enemy general who left the grid during his move ends the fight with result 5.
        if (index == 0 && !unit.active && this.resultCode == 0) {
            this.setResult((byte) 5);
        }
        this.canvas.repaint();
    }

    // the player's units follow the order of their row, by the rules MoveSelector uses for the enemy
    public final void playerAct(byte index) {
        MovableUnit unit = this.partyUnits[index];
        byte order = this.orders[unit.unitType];
        // A withdrawing unit steps left each turn and leaves the grid on reaching column 0; if
        // that unit is the general, the player gets result 6.
        if (order == 2) {
            if (unit.position.x == 0) {
                this.removeUnit(unit);
                if (index == 0) {
                    this.setResult((byte) 6);
                }
            } else {
                this.stepToward(unit, 0, unit.position.y);
            }
            this.canvas.repaint();
            return;
        }
        MovableUnit goal = this.enemyUnits[0];
        // Archers (kind 2) shoot along a line, and the other kinds strike an adjacent cell; order
        // 3 accepts only the enemy general as a target.
        if (unit.unitType == 2) {
            byte direction = this.rangedDirection(unit, order == 3);
            if (direction >= 0) {
                this.commitStep(unit, direction, false);
                return;
            }
        } else {
            byte direction = this.adjacentDirection(unit, order == 3);
            if (direction >= 0) {
                this.commitMove(unit, direction, false);
                return;
            }
        }
        // Only orders 0 and 3 move a unit that found nothing to hit.
        if (order == 0) {
            goal = this.nearestEnemy(unit);
        }
        if ((order == 0 || order == 3) && goal != null && goal.active) {
            this.stepToward(unit, goal.position.x, goal.position.y);
        }
        this.canvas.repaint();
    }

    public final byte adjacentDirection(MovableUnit unit, boolean generalOnly) {
        for (byte d = 0; d < 4; ++d) {
            // Directions are checked up, down, left, right, and the first with an enemy wins.
            MovableUnit target = this.unitAt(this.enemyUnits, this.enemyCount, unit.position.x + stepX[d], unit.position.y + stepY[d]);
            if (target != null && (!generalOnly || target == this.enemyUnits[0])) {
                return d;
            }
        }
        return -1;
    }

    public final byte rangedDirection(MovableUnit unit, boolean generalOnly) {
        for (byte d = 0; d < 4; ++d) {
            // Only enemies count in the line, so the shot passes over walls and the player's own
            // units.
            MovableUnit target = this.firstInLine(unit, d, this.enemyUnits, this.enemyCount);
            if (target != null && (!generalOnly || target == this.enemyUnits[0])) {
                return d;
            }
        }
        return -1;
    }

    public final MovableUnit nearestEnemy(MovableUnit unit) {
        MovableUnit best = null;
        int bestDistance = 99;
        for (byte i = 0; i < this.enemyCount; ++i) {
            MovableUnit other = this.enemyUnits[i];
            // Manhattan distance; strict less-than keeps the lowest index on ties. Removed units
            // sit at -1 but are skipped as inactive, and null comes back when no enemy is active.
            int distance = Math.abs(other.position.x - unit.position.x) + Math.abs(other.position.y - unit.position.y);
            if (other.active && distance < bestDistance) {
                best = other;
                bestDistance = distance;
            }
        }
        return best;
    }

    public final void stepToward(MovableUnit unit, int x, int y) {
        int dx = x - unit.position.x;
        int dy = y - unit.position.y;
        byte horizontal = dx < 0 ? (byte) 2 : (byte) 3;
        byte vertical = dy < 0 ? (byte) 0 : (byte) 1;
        byte[] tries;
        // The larger gap is tried first, and a tie goes horizontal. From (5, 3) toward (9, 2): dx
        // 4, dy -1, so it tries right, then up, then down.
        if (Math.abs(dx) >= Math.abs(dy)) {
            tries = new byte[] {horizontal, vertical, (byte) (1 - vertical)};
        } else {
            tries = new byte[] {vertical, horizontal};
        }
        // Already on the target cell: no step.
        if (dx == 0 && dy == 0) {
            return;
        }
        for (byte i = 0; i < tries.length; ++i) {
            byte oldX = unit.position.x;
            byte oldY = unit.position.y;
            this.stepUnit(unit, tries[i]);
            // Stops at the first direction that really moved the unit; stepUnit leaves blocked
            // steps unmoved.
            if (unit.position.x != oldX || unit.position.y != oldY) {
                return;
            }
        }
    }

    public final MovableUnit unitAt(MovableUnit[] units, byte count, int x, int y) {
        for (byte i = 0; i < count; ++i) {
            if (units[i].active && units[i].position.x == x && units[i].position.y == y) {
                return units[i];
            }
        }
        return null;
    }

    public final MovableUnit firstInLine(MovableUnit unit, byte direction, MovableUnit[] units, byte count) {
        // Terrain kind 3 (48 after the shift) lets the scan reach 7 cells instead of 5.
        int range = (this.terrain & 0xf0) == 48 ? 8 : 6;
        for (int i = 1; i < range; ++i) {
            int x = unit.position.x + stepX[direction] * i;
            int y = unit.position.y + stepY[direction] * i;
            if (x < 0 || x > 15 || y < 0 || y > 6) {
                return null;
            }
            MovableUnit target = this.unitAt(units, count, x, y);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /**
     * The checks go in a fixed order: when both generals' hp hit 0, the enemy's fall counts first.
     */
    public final void checkEnd() {
        if (this.resultCode != 0) {
            return;
        }
        if (this.enemyGeneral.hp <= 0) {
            this.setResult((byte) 1);
        } else if (this.playerGeneral.hp <= 0) {
            this.setResult((byte) 2);
        } else if (this.isSurrounded(this.enemyUnits[0], this.partyUnits, this.partyCount)) {
            this.setResult((byte) 3);
        } else if (this.isSurrounded(this.partyUnits[0], this.enemyUnits, this.enemyCount)) {
            this.setResult((byte) 4);
        }
    }

    // every neighbour cell is the edge, a wall or a foe, with at least two foes
    public final boolean isSurrounded(MovableUnit general, MovableUnit[] foes, byte foeCount) {
        if (!general.active) {
            return false;
        }
        int foesNear = 0;
        for (byte d = 0; d < 4; ++d) {
            int x = general.position.x + stepX[d];
            int y = general.position.y + stepY[d];
            // Off-grid cells and walls neither free the general nor count as foes.
            if (x < 0 || x > 15 || y < 0 || y > 6 || (this.map[y][x] & 0x20) != 0) {
                continue;
            }
            // Any open neighbour without a foe, even one taken by a friend, means not surrounded.
            if (this.unitAt(foes, foeCount, x, y) == null) {
                return false;
            }
            ++foesNear;
        }
        // In the corner (0, 0) two foes below and to the right suffice; in open ground all four
        // neighbours must be foes.
        return foesNear >= 2;
    }

    public final synchronized void setResult(byte code) {
        // The first result stands, and later calls change nothing.
        if (this.resultCode != 0) {
            return;
        }
        if (code == 5) {
            this.hpLoss = (byte) (this.enemyStartHp - this.enemyGeneral.hp);
        } else if (code == 6) {
            this.hpLoss = (byte) (this.playerStartHp - this.playerGeneral.hp);
        }
        this.resultCode = code;
        // Wakes run and any unit waiting in pause so they see the result.
        this.notifyAll();
        this.canvas.repaint();
    }

    public final void startDuel() {
        if (this.dueling || this.duelOver) {
            return;
        }
        this.dueling = true;
        // The stats come from MovableUnit's shared fields that setCombatants filled.
        DuelCanvas duel = new DuelCanvas(this.midlet, this.canvas, this, MovableUnit.attackerStats, MovableUnit.defenderStats);
        Display.getDisplay(this.midlet).setCurrent(duel);
    }

    public final void advance() {
        synchronized (this) {
            // Does nothing before setOutcome or after a first call; the result is set outside the
            // lock.
            if (this.duelOver || this.nextScreen == 0) {
                return;
            }
            this.duelOver = true;
            this.dueling = false;
        }
        this.setResult(this.nextScreen);
    }

    public final void setOutcome(boolean enemyFled) {
        this.nextScreen = enemyFled ? (byte) 5 : (byte) 6;
    }

    public final byte resolve(boolean side) {
        // The side argument is not used.
        return this.resultCode;
    }

    public final void finish() {
        synchronized (this) {
            // Runs only once, however many times it is called.
            if (this.finished) {
                return;
            }
            this.finished = true;
        }
        // Soldiers go back to the generals before the battle map is shown again.
        this.playerGeneral.soldiers = this.soldiersOf(this.partyUnits, this.partyCount);
        this.enemyGeneral.soldiers = this.soldiersOf(this.enemyUnits, this.enemyCount);
        Display.getDisplay(this.midlet).setCurrent(this.view);
        Battle2 battle = this.view.battle;
        // Results 1 to 4 are reported to Battle2; 5 and 6 change nothing there.
        switch (this.resultCode) {
            case 1:
                battle.markUnitDefeated(this.enemyGeneral, false);
                break;
            case 2:
                battle.markUnitDefeated(this.playerGeneral, true);
                break;
            case 3:
                battle.markUnitCaptured(this.enemyGeneral, false);
                break;
            case 4:
                battle.markUnitCaptured(this.playerGeneral, true);
                break;
            default:
                break;
        }
        // A fight the player started returns to the map; otherwise the battle is woken to go on.
        if (this.playerInitiated) {
            if (!this.view.battleOver) {
                this.view.clearModes();
            }
            this.view.repaint();
        } else {
            battle.wakeBattle();
        }
    }

    // soldiers still alive, on the grid or withdrawn from it
    public final short soldiersOf(MovableUnit[] units, byte count) {
        short total = 0;
        for (byte i = 1; i < count; ++i) {
            total += units[i].soldiers;
        }
        return total;
    }

    public final void removeUnit(MovableUnit unit) {
        // Clears the unit's mark from its cell and keeps the 0x20, 0x10 and 0x02 bits.
        this.map[unit.position.y][unit.position.x] &= 0x32;
        unit.active = false;
        unit.position.x = -1;
        unit.position.y = -1;
    }

    public final void damageSquad(MovableUnit unit, int damage) {
        // For example, 90 soldiers hit for 40 leave 50, and a hit of 90 or more removes the squad.
        if (unit.soldiers > damage) {
            unit.soldiers -= damage;
        } else {
            unit.soldiers = 0;
            this.removeUnit(unit);
        }
    }

    public final void stepUnit(MovableUnit unit, byte direction) {
        int x = unit.position.x + stepX[direction];
        int y = unit.position.y + stepY[direction];
        // Blocked by the edge, a wall or any unit; the MovableUnit move methods run only on a free
        // cell.
        if (x < 0 || x > 15 || y < 0 || y > 6 || (this.map[y][x] & 0xE0) != 0) {
            return;
        }
        switch (direction) {
            case 0:
                unit.moveUp(this.map);
                break;
            case 1:
                unit.moveDown(this.map);
                break;
            case 2:
                unit.moveLeft(this.map);
                break;
            default:
                unit.moveRight(this.map);
        }
    }

    public final void commitMove(MovableUnit unit, byte direction, boolean enemy) {
        // With enemy true the roles swap, and the target is sought among the player's units.
        MovableUnit target = this.unitAt(enemy ? this.partyUnits : this.enemyUnits, enemy ? this.partyCount : this.enemyCount,
                unit.position.x + stepX[direction], unit.position.y + stepY[direction]);
        if (target != null) {
            unit.facing = direction;
            this.strike(unit, target, enemy, false);
        }
    }

    public final void commitStep(MovableUnit unit, byte direction, boolean enemy) {
        MovableUnit target = this.firstInLine(unit, direction, enemy ? this.partyUnits : this.enemyUnits, enemy ? this.partyCount : this.enemyCount);
        if (target == null) {
            return;
        }
        unit.facing = direction;
        // Scrolls to the shooter before the arrow is drawn.
        this.showColumn(unit.position.x);
        this.canvas.startArrow(unit.position, target.position, !enemy);
        this.canvas.repaint();
        // Blocks until the canvas ends the arrow or the fight ends.
        while (this.canvas.arrowMoving && this.resultCode == 0) {
            this.pause(50L);
        }
        // The target may be gone by the time the arrow lands.
        if (target.active) {
            this.strike(unit, target, enemy, true);
        }
    }

    public final void showColumn(int x) {
        // The view shows 11 columns, and scrollX is clamped to 0 to 5. Column 13 gives 5 (columns
        // 5 to 15); column 8 gives 3.
        if (x - this.canvas.scrollX < 0 || x - this.canvas.scrollX > 10) {
            this.canvas.scrollX = (byte) (x < 5 ? 0 : (x > 10 ? 5 : x - 5));
        }
    }

    // one hit: the flash on the target, then the losses from the generals' stats and the squad's strength
    public final void strike(MovableUnit unit, MovableUnit target, boolean enemy, boolean ranged) {
        General own = enemy ? this.enemyGeneral : this.playerGeneral;
        General other = enemy ? this.playerGeneral : this.enemyGeneral;
        this.showColumn(target.position.x);
        target.hitFlash = true;
        this.canvas.repaint();
        // Waits until the canvas clears the flash, the target leaves or the fight ends.
        while (target.hitFlash && target.active && this.resultCode == 0) {
            this.pause(50L);
        }
        target.hitFlash = false;
        if (!target.active || !unit.active) {
            return;
        }
        // A general hits with his force and a squad with its soldiers.
        int power = unit.unitType == 0 ? own.force : unit.soldiers;
        // For example, 90 soldiers under force 80 and command 70 against command 50: 4 + 13500 /
        // 600 - 2 = 4 + 22 - 2 = 24.
        int damage = 4 + power * (own.force + own.command) / 600 - other.command / 25;
        // Kind 3 against kind 2 takes half again: 24 becomes 36.
        if (unit.unitType == 3 && target.unitType == 2) {
            damage = damage * 3 / 2;
        }
        // Each side uses its own tactic state; shots get the 3 and 5 bonuses, and tactic 4 applies
        // to every hit.
        int tactic = (enemy ? this.defenderState : this.attackerState) >> 4;
        if (ranged) {
            damage = damage * 2 / 3;
            if (tactic == 3) {
                damage *= 2;
            } else if (tactic == 5) {
                damage = damage * 2 + 5;
            }
        }
        if (tactic == 4) {
            damage = damage * 3 / 2;
        }
        // A random 80 to 120 percent: 24 becomes 19 to 28.
        damage = damage * (80 + Math.abs(GameData.rules.random.nextInt()) % 41) / 100;
        if (damage < 1) {
            damage = 1;
        }
        if (target.unitType == 0) {
            // A general loses a quarter of the damage plus 1 in hp: 24 costs 7, floored at 0.
            int hp = other.hp - (damage / 4 + 1);
            other.hp = (byte) (hp > 0 ? hp : 0);
        } else {
            this.damageSquad(target, damage);
        }
        this.canvas.repaint();
    }
}
