/*
 * Simple battle AI for the computer side. Each pass of runAi re-plans every active unit. The
 * commander, unit 0, either retreats the whole force or uses a random affordable tactic on a
 * nearby player unit. Every other unit retreats when weak, or walks a greedy path toward player
 * unit 0 and attacks when it is adjacent. Actions spend enemyMorale, and passes repeat until
 * morale stops falling or drops below 2. Paths are grid steps coded 1 up, 2 down, 3 left and 4
 * right, stored in reverse so moveUnit takes the next step from the end.
 */
package unnamed;

public final class GreedyAi extends AiBase2 {
    /** 0 号部队兵力不足且存在可撤往的城池时返回 true */
    public final boolean shouldCommanderRetreat() {
        // Retreat needs a neighbouring city owned by unusedFlag with fewer than 10 units. The
        // commander retreats below 100 soldiers and 40 hp, which is stricter than the 50 hp limit
        // for other units.
        if (!hasReadyUnitOfKind(this.battle.state, this.battle.unusedFlag)) return false;

        return this.battle.enemyUnits[0].soldiers < 100 && this.battle.enemyUnits[0].hp < 40;
    }

    /** 指定部队兵力不足且存在可撤往的城池时返回 true */
    public final boolean shouldRetreat(int unit) {
        if (!hasReadyUnitOfKind(this.battle.state, this.battle.unusedFlag)) return false;

        return this.battle.enemyUnits[unit].soldiers < 100 && this.battle.enemyUnits[unit].hp < 50;
    }

    /** 攻击时选择技能 */
    public final int chooseOption(int unit, int target) {
        // Candidates go into a 16-slot table, so limit is expected to be at most 16.
        byte limit = this.battle.getTacticCount(this.battle.enemyUnits[unit]);
        byte[] table = new byte[16];
        byte found = 0;

        for (byte i = 0; i < limit; i++) {
            // This AI never chooses tactics 8 and 10.
            if (i == 8 || i == 10) continue;
            // Tactics 0, 3 and 4 are skipped against a target with no soldiers.
            if (this.battle.myUnits[target].soldiers == 0 && (i == 0 || i == 3 || i == 4)) continue;

            if (this.battle.canUseTactic(unit, target, i, false)) {
                if (this.battle.getTacticCost(i) > this.battle.enemyMorale) continue;
                table[found] = i;
                found++;
            }
        }

        if (found == 0) return -1;

        // A uniform random pick among usable tactics whose cost fits enemyMorale; -1 when there
        // are none.
        return table[Math.abs(GameData.rules.random.nextInt()) % found];
    }

    public final void planTurn(ActionPlan plan) {
        // Only the commander is planned here, and it never moves. It retreats, takes action 2 when
        // collectTargets found a target, or keeps action 0.
        if (shouldCommanderRetreat()) {
            plan.action = 3;
            return;
        }

        collectTargets((byte)0, plan);
        if (plan.count > 0) plan.action = 2;
    }

    /** 移动单位并发起攻击 */
    public final void moveUnit(int unit, ActionPlan plan) {
        byte cost;
        Position next = new Position();

        // A melee attack costs 2 morale, so with less than that the unit does nothing.
        if (this.battle.enemyMorale < 2) return;

        for (byte i = 0; i < this.battle.myUnitCount; i++) {
            if (this.battle.myStatus[i] > 0 && this.battle.myStatus[i] < 4) continue;
            // A Manhattan distance of 1 means orthogonally adjacent. The first such player unit
            // without status 1 to 3 is attacked instead of moving.
            if ((byte)Math.abs(this.battle.myPositions[i].x - this.battle.enemyPositions[unit].x) + (byte)Math.abs(this.battle.myPositions[i].y - this.battle.enemyPositions[unit].y) != 1) continue;

            this.battle.enemyMorale -= 2;
            performAttack(i, unit);
            return;
        }

        // buildPath reversed the route, so the last entry is the next step. Each call takes only
        // one step.
        switch (plan.entries[plan.count - 1]) {
            case 1: next.x = this.battle.enemyPositions[unit].x; next.y = (byte)(this.battle.enemyPositions[unit].y - 1); break;
            case 2: next.x = this.battle.enemyPositions[unit].x; next.y = (byte)(this.battle.enemyPositions[unit].y + 1); break;
            case 3: next.x = (byte)(this.battle.enemyPositions[unit].x - 1); next.y = this.battle.enemyPositions[unit].y; break;
            case 4: next.x = (byte)(this.battle.enemyPositions[unit].x + 1); next.y = this.battle.enemyPositions[unit].y; break;
        }

        // The cost depends on the destination cell and the unit type. If morale cannot pay it, the
        // unit stays and the step remains in the plan.
        cost = (byte)this.battle.getMoveCost(BattleMap.cells[next.y][next.x], this.battle.enemyUnits[unit].unitType);
        if (this.battle.enemyMorale < cost) return;

        this.battle.enemyMorale -= cost;
        // &63 clears both top bits of the old cell and |128 sets the top bit of the new one.
        // buildPath treats either top bit (mask 192) as blocked.
        BattleMap.cells[this.battle.enemyPositions[unit].y][this.battle.enemyPositions[unit].x] &= 63;
        BattleMap.cells[next.y][next.x] |= 128;
        this.battle.enemyPositions[unit].x = next.x;
        this.battle.enemyPositions[unit].y = next.y;
        plan.count--;
        this.canvas.repaint();

        // Bit 32 marks an ambush cell. Entering it shows the message, cuts soldiers through
        // applyDamage and waits for the view.
        if ((BattleMap.cells[next.y][next.x] & 32) != 0) {
            this.battle.message = "中计谋十面埋伏";
            this.battle.view.alertCode = 4;
            this.battle.view.repaint();
            applyDamage(this.battle.enemyUnits[unit]);

            try {
                this.battle.wait();
            } catch (Exception e) {
            }
        }
    }

    /** 执行整场 AI 行动 */
    public final void runAi(Battle2 battle, BattleCanvas2 canvas) {
        this.battle = battle;
        this.canvas = canvas;
        // Holds the morale from the previous pass; -1 lets the first pass run. An unchanged value
        // means no unit managed to spend morale, which ends the loop.
        byte previous = -1;
        // New plans are created on each pass, so paths from earlier passes are discarded.
        ActionPlan[] plans = new ActionPlan[this.battle.enemyUnitCount];

        while (true) {
            if (previous == this.battle.enemyMorale || this.battle.enemyMorale < 2) return;
            previous = this.battle.enemyMorale;

            for (byte i = 0; i < this.battle.enemyUnitCount; i++) {
                plans[i] = new ActionPlan();
                plans[i].action = 0;
            }

            planTurn(plans[0]);
            // A commander retreat ends the turn for all computer units once alert 5 has been
            // shown.
            if (plans[0].action == 3) {
                this.battle.view.alertCode = 5;
                this.battle.view.repaint();

                try {
                    this.battle.wait();
                } catch (Exception e) {
                }
                return;
            }

            for (byte i = 1; i < this.battle.enemyUnitCount; i++) {
                // Units with any of the low four status bits set are neither planned nor executed.
                if ((this.battle.enemyStatus[i] & 15) != 0) continue;

                if (shouldRetreat(i)) plans[i].action = 3;
                else decideMove(i, plans[i]);
            }

            for (byte i = 0; i < this.battle.enemyUnitCount; i++) {
                if ((this.battle.enemyStatus[i] & 15) != 0) continue;

                executeAction(i, plans[i]);
                // After each action the turn ends if the computer commander's status becomes 1 to
                // 3, which is shown first, or if the player commander's does.
                if (this.battle.enemyStatus[0] > 0 && this.battle.enemyStatus[0] < 4) {
                    this.battle.view.repaint();

                    try {
                        this.battle.wait();
                    } catch (Exception e) {
                    }
                    return;
                }
                if (this.battle.myStatus[0] > 0 && this.battle.myStatus[0] < 4) return;
            }
        }
    }

    /** 为 Greedy AI 规划路径 */
    public final void buildPath(byte startX, byte startY, byte endX, byte endY, ActionPlan plan) {
        // The goal first moves from the target's cell to a neighbour whose getFlagState is 0,
        // trying the side facing the start first. For example, with dx ≥ dy ≥ 0 the target lies
        // right of and below the start, so the cell left of it is tried, then above, below and
        // right. If none is free the goal stays on the target.
        int dx = endX - startX;
        int dy = endY - startY;
        plan.entries = new byte[16];
        plan.count = 0;

        if (dx >= 0 && dy >= 0) {
            if (dx - dy >= 0) {
                if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
                else if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
                else if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
                else if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
            } else {
                if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
                else if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
                else if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
                else if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
            }
        } else if (dx < 0 && dy >= 0) {
            if (dx + dy < 0) {
                if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
                else if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
                else if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
                else if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
            } else {
                if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
                else if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
                else if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
                else if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
            }
        } else if (dx >= 0 && dy < 0) {
            if (dx + dy >= 0) {
                if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
                else if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
                else if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
                else if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
            } else {
                if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
                else if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
                else if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
                else if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
            }
        } else if (dx < 0 && dy < 0) {
            if (dx - dy < 0) {
                if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
                else if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
                else if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
                else if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
            } else {
                if (endY < BattleMap.height - 1 && this.battle.getFlagState(BattleMap.cells[endY + 1][endX]) == 0) endY++;
                else if (endX < BattleMap.width - 1 && this.battle.getFlagState(BattleMap.cells[endY][endX + 1]) == 0) endX++;
                else if (endX > 0 && this.battle.getFlagState(BattleMap.cells[endY][endX - 1]) == 0) endX--;
                else if (endY > 0 && this.battle.getFlagState(BattleMap.cells[endY - 1][endX]) == 0) endY--;
            }
        }

        // Greedy walk: step along the axis with the larger remaining offset when that cell's top
        // two bits are clear, otherwise take the other axis, checking only the map edge. Example
        // with free cells: start (2,2) and goal (4,3) step right to (3,2), right again on the tie
        // to (4,2), then down, giving 4,4,2.
        while (startX != endX || startY != endY) {
            int offsetX = endX - startX;
            int offsetY = endY - startY;

            if (Math.abs(offsetX) - Math.abs(offsetY) >= 0) {
                if (offsetX >= 0 && (BattleMap.cells[startY][startX + 1] & 192) == 0) {
                    plan.entries[plan.count] = 4;
                    startX++;
                } else if (offsetX < 0 && (BattleMap.cells[startY][startX - 1] & 192) == 0) {
                    plan.entries[plan.count] = 3;
                    startX--;
                } else if (offsetY >= 0 && startY < BattleMap.height - 1) {
                    plan.entries[plan.count] = 2;
                    startY++;
                } else {
                    plan.entries[plan.count] = 1;
                    startY--;
                }
            } else if (offsetY >= 0 && (BattleMap.cells[startY + 1][startX] & 192) == 0) {
                plan.entries[plan.count] = 2;
                startY++;
            } else if (offsetY < 0 && (BattleMap.cells[startY - 1][startX] & 192) == 0) {
                plan.entries[plan.count] = 1;
                startY--;
            } else if (offsetX >= 0 && startX < BattleMap.width - 1) {
                plan.entries[plan.count] = 4;
                startX++;
            } else {
                plan.entries[plan.count] = 3;
                startX--;
            }

            plan.count++;
            // Paths stop at 16 steps, the size of the entries array.
            if (plan.count == 16) break;
        }

        // The reversal turns 4,4,2 into 2,4,4, so entries[count-1] in moveUnit is the first step,
        // 4.
        for (byte i = 0; i < plan.count / 2; i++) {
            byte value = plan.entries[i];
            plan.entries[i] = plan.entries[plan.count - i - 1];
            plan.entries[plan.count - i - 1] = value;
        }
    }

    /** 为 Greedy AI 规划移动路线 */
    public final void planPath(byte unit, byte target, ActionPlan plan) {
        // decideMove passes target 0, so every moving unit heads for player unit 0.
        buildPath(this.battle.enemyPositions[unit].x, this.battle.enemyPositions[unit].y, this.battle.myPositions[target].x, this.battle.myPositions[target].y, plan);
    }
}
