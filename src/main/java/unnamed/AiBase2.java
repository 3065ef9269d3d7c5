/*
 * Battle AI helpers for the computer side. They scan neighbouring cities for a retreat
 * destination, gather the player units a given enemy unit can target, and carry out an ActionPlan
 * as a move, a tactic or a retreat. Subclasses set battle and canvas and supply option choice,
 * path planning and movement. Several steps set an alertCode, repaint the battle view and then
 * wait on the battle object until notified. Object.wait needs the calling thread to hold the
 * battle's monitor, and every exception there is swallowed.
 */
package unnamed;

public abstract class AiBase2 {
    public Battle2 battle;
    public BattleCanvas2 canvas;

    /** 判断关联列表中是否有归属为 kind 且 unitCount 少于 10 的项 */
    public final boolean hasReadyUnitOfKind(City officer, short kind) {
        // Returns true as soon as one neighbour owned by kind has fewer than 10 units. It returns
        // false when there are no neighbours or none qualify.
        for (int i = 0; i < officer.neighbourCount; i++) {
            City inner;

            if ((inner = GameData.cities[officer.neighbours[i]]).lordId != kind) continue;
            if (inner.unitCount < 10) return true;
        }

        return false;
    }

    /** 遍历候选目标 */
    public final void collectTargets(byte unit, ActionPlan plan) {
        // Sized to myUnitCount because each player unit is added at most once. count is not reset
        // here, so the plan should be fresh.
        plan.entries = new byte[this.battle.myUnitCount];

        for (byte i = 0; i < this.battle.myUnitCount; i++) {
            int dx;
            int dy;

            // Player units whose status is 1 to 3 are not targets.
            if (this.battle.myStatus[i] > 0 && this.battle.myStatus[i] < 4) continue;

            dx = Math.abs(this.battle.enemyPositions[unit].x - this.battle.myPositions[i].x);
            dy = Math.abs(this.battle.enemyPositions[unit].y - this.battle.myPositions[i].y);
            // Both axes must be within 5 cells, which gives a square range: an offset of (5,5)
            // passes and (6,0) does not.
            if (dx > 5 || dy > 5) continue;
            if (chooseOption(unit, i) < 0) continue;

            plan.entries[plan.count] = i;
            plan.count++;
        }
    }

    /** 计算移动方案 */
    public final void decideMove(byte unit, ActionPlan plan) {
        // If any of the low seven status bits is set, the unit stays idle with action 0. Otherwise
        // planPath is asked for a route to player unit 0.
        if ((this.battle.enemyStatus[unit] & 127) != 0) {
            plan.action = 0;
            return;
        }

        plan.action = 1;
        planPath(unit, (byte)0, plan);
    }

    /** 执行攻击 */
    public final synchronized void performAttack(int defender, int attacker) {
        try {
            this.battle.view.alertCode = 2;
            this.battle.view.repaint();
            // The first wait lets the view show alert 2 before the skirmish starts. The terrain
            // argument is the low four bits of the defender's map cell, and the second wait blocks
            // until the skirmish notifies the battle.
            this.battle.wait();
            new Skirmish(this.battle.view, this.battle.sango, this.battle.myUnits[defender], this.battle.enemyUnits[attacker], false, (byte)(BattleMap.cells[this.battle.myPositions[defender].y][this.battle.myPositions[defender].x] & 15));

            this.battle.wait();
        } catch (Exception e) {
        }
    }

    /** 选择并使用计策*/
    public final void useSkill(int unit, ActionPlan plan) {
        // Needs plan.count > 0. planTurn sets action 2 only when collectTargets found at least one
        // target.
        byte target = plan.entries[Math.abs(GameData.rules.random.nextInt()) % plan.count];
        byte option;
        int damage;

        if ((option = (byte)chooseOption(unit, target)) < 0) return;

        // The tactic's morale cost is paid even when the tactic then fails.
        this.battle.enemyMorale -= this.battle.getTacticCost(option);
        if ((damage = this.battle.calcTacticDamage(this.battle.enemyUnits[unit], this.battle.myUnits[target], option, this.battle.myTroops)) > 0) {
            this.battle.setTacticMessage(damage, option);
            this.battle.applyTacticEffect(this.battle.myUnits[target], this.battle.myStatus, target, (byte)unit, damage, false);
        } else {
            this.battle.message = "计策失败！";
        }

        this.battle.view.alertCode = 4;
        this.battle.view.repaint();

        try {
            this.battle.wait();
        } catch (Exception e) {
        }

        this.battle.view.repaint();
    }

    /** 随机选择一个符合条件的关联项，返回其 kind；没有时返回 -1 */
    public final byte pickReadyUnit() {
        City state = this.battle.state;
        City[] candidates = new City[this.battle.state.neighbourCount];
        byte count = 0;

        for (int i = 0; i < state.neighbourCount; i++) {
            City inner;

            if ((inner = GameData.cities[state.neighbours[i]]).lordId != this.battle.unusedFlag) continue;
            if (inner.unitCount < 10) {
                candidates[count] = inner;
                count++;
            }
        }

        // Picks uniformly among the state's neighbours that are owned by unusedFlag and have fewer
        // than 10 units. Returns -1 when there is none.
        if (count > 0) return candidates[GameData.rules.nextRandom() % count].kind;
        return -1;
    }

    /** 武将撤退 */
    public final synchronized void retreatUnit(int unit) {
        try {
            this.battle.view.alertCode = 3;
            this.battle.view.repaint();
            this.battle.wait();
            this.battle.onUnitActed(this.battle.enemyUnits[unit], pickReadyUnit(), false);
            this.battle.view.repaint();
        } catch (Exception e) {
        }
    }

    /** 执行计划中的行动 */
    public final void executeAction(int unit, ActionPlan plan) {
        switch (plan.action) {
            case 1: moveUnit(unit, plan); break;
            case 2: useSkill(unit, plan); break;
            case 3: retreatUnit(unit); break;
        }

        try {
            // Every action, including action 0 and unknown codes, is followed by a 500 ms pause.
            Thread.sleep(500L);
        } catch (Exception e) {
        }
    }

    /** 计算伏击伤害 */
    public final void applyDamage(General unit) {
        // Damage is half the soldiers plus nextRandom() % 100. Below 200 it is re-rolled as 200
        // plus nextRandom() % 100, then capped at the soldier count. Example: 300 soldiers and a
        // roll of 20 give 170, which is re-rolled to, say, 250, leaving 50 soldiers. With 150
        // soldiers the cap leaves 0.
        int lowered = unit.soldiers / 2;
        int damage = lowered + GameData.rules.nextRandom() % 100;

        if (damage < 200) damage = 200 + GameData.rules.nextRandom() % 100;
        if (damage > unit.soldiers) damage = unit.soldiers;

        unit.soldiers = (short)(unit.soldiers - damage);
    }

    public abstract void runAi(Battle2 battle, BattleCanvas2 canvas);

    /**
     * A negative result means no usable option, and both collectTargets and useSkill depend on
     * that sign.
     */
    public abstract int chooseOption(int unit, int target);

    public abstract void planPath(byte unit, byte target, ActionPlan plan);

    public abstract void moveUnit(int unit, ActionPlan plan);
}
