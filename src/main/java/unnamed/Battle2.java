/*
 * Runs one turn-based battle between two lists of generals on its own thread. It holds per-side
 * unit arrays, positions, status bytes, morale and side totals, which the canvas, the AI
 * controller and subclasses read and change directly. run calls startBattle once and then loops:
 * it refreshes player morale, repaints and waits until wakeBattle notifies it, then refreshes
 * enemy morale, lets the controller act and deducts each side's upkeep. Tactics pass through
 * canUseTactic, calcTacticDamage, setTacticMessage and applyTacticEffect, which share one packed
 * int result. BattleMap cells keep terrain in the low five bits and side markers in the top two
 * (64 for the player, 128 for the enemy), and movement, tactic range and capture code all test or
 * rewrite them.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import sango.Sango;

public abstract class Battle2 extends Thread {
   public Sango sango;
   /**
    * markUnitDefeated and markUnitCaptured treat index 0 of each unit list as the side's
    * commander; applyTacticEffect stops appending captured generals once a list holds 10.
    */
   public General[] myUnits;
   public General[] enemyUnits;
   public byte myUnitCount;
   public byte enemyUnitCount;
   /**
    * Side-wide totals that run drains every round by upkeep and tactic effect 3 also drains; a
    * total at or below zero ends the round with defeat for the player or with alert 6 for the
    * enemy.
    */
   public short myInitialTroops;
   public short myTroops;
   public short enemyInitialTroops;
   public short enemyTroops;
   public BattleCanvas2 view;
   public AiBase2 controller;
   public boolean needsRedraw = true;
   public Position[] myPositions;
   public Position[] enemyPositions;
   /**
    * Each status array runs parallel to its unit list: 0 is active, 1 is set by markUnitMoved, 2
    * means captured and 3 defeated; tactic effects OR in 4, 7 or 15, and any value above 3 still
    * counts as active.
    */
   public byte[] myStatus;
   public byte[] enemyStatus;
   public boolean battleOver = false;
   /**
    * calcMorale recomputes morale each round from the previous value, so it builds up toward the
    * cap for the side's active soldiers.
    */
   public byte myMorale;
   public byte enemyMorale;
   public City state;
   public short side;
   public short unusedFlag;
   public boolean defeated = false;
   public byte commandTarget = 0;
   public boolean commanderAttacked = false;
   /**
    * collectAvailableUnits fills this with indices into GameData.cities; only the first
    * availableCount entries are meaningful.
    */
   public byte[] availableUnits;
   public byte availableCount;
   public String message = "";

   public final synchronized void run() {
      this.startBattle();

      while (true) {
         // Player morale is refreshed before the wait, so the repaint shows this round's value.
         this.myMorale = this.calcMorale(this.myUnits, this.myUnitCount, this.myStatus, this.myMorale);
         this.needsRedraw = true;
         this.view.repaint();

         try {
            // Blocks until wakeBattle calls notifyAll. run holds the monitor, so wakeBattle can
            // enter only while this wait has released it. An interrupt simply continues the round.
            this.wait();
         } catch (Exception e) {
         }

         // If the battle ended during the player phase, the thread stops before the enemy acts;
         // nulling view also makes wakeBattle skip clearModes.
         if (this.battleOver) {
            this.view = null;
            return;
         }

         this.enemyMorale = this.calcMorale(this.enemyUnits, this.enemyUnitCount, this.enemyStatus, this.enemyMorale);
         this.controller.runAi(this, this.view);
         if (this.battleOver) {
            this.view = null;
            return;
         }

         // Upkeep is one unit per started 250 active soldiers: 1000 soldiers cost 999/250+1 = 4
         // and 1001 cost 5. A side with no active soldiers still pays 1, because -1/250 is 0 in
         // Java.
         this.myTroops = (short)(this.myTroops
            - ((this.sumActiveTroops(this.myUnits, this.myUnitCount, this.myStatus) - 1) / 250 + 1));
         this.enemyTroops = (short)(this.enemyTroops
            - ((this.sumActiveTroops(this.enemyUnits, this.enemyUnitCount, this.enemyStatus) - 1) / 250 + 1));
         // The player's total is tested first, so if both sides reach zero in the same round only
         // defeated is set.
         if (this.myTroops <= 0) {
            this.myTroops = 0;
            this.defeated = true;
         } else if (this.enemyTroops <= 0) {
            this.enemyTroops = 0;
            this.view.alertCode = 6;
         }
      }
   }

   public abstract void onUnitActed(General general, byte action, boolean playerSide);

   /**
    * markUnitDefeated and markUnitCaptured call this when the player's commander falls and no
    * active subordinate is left.
    */
   public abstract void onTurnChanged(boolean playerSide);

   /**
    * Runs inside startBattle after the images and map are loaded, and before morale is zeroed and
    * the canvas is created.
    */
   public abstract void onBattleStart();

   /**
    * Loads images and the map for state.kind, lets the subclass set up, zeroes both morales,
    * attaches a GreedyAi, and only then builds the canvas and makes it the current display.
    */
   public final void startBattle() {
      ImageCache.loadBattleImages();
      GameData.rules.loadMap(this.state.kind);
      this.onBattleStart();
      this.myMorale = 0;
      this.enemyMorale = 0;
      this.controller = new GreedyAi();
      this.controller.battle = this;
      this.view = new BattleCanvas2(this, this.sango);
      Display.getDisplay(this.sango).setCurrent(this.view);
   }

   /**
    * Adds the soldiers of units whose status is 0 or above 3, skipping codes 1 to 3; statuses
    * {0,1,5} with soldiers {400,300,200} give 600.
    */
   public final short sumActiveTroops(General[] units, byte count, byte[] status) {
      short total = 0;

      for (byte i = 0; i < count; i++) {
         if (status[i] == 0 || status[i] > 3) {
            total += units[i].soldiers;
         }
      }

      return total;
   }

   /**
    * Adds the command limit for the side's active soldiers to the previous morale and clamps the
    * result at the cap for the same band: 2500 soldiers give limit 20 and cap 32, so morale 15
    * becomes 35 and is clamped to 32.
    */
   public final byte calcMorale(General[] units, byte count, byte[] status, byte morale) {
      short troops = this.sumActiveTroops(units, count, status);
      byte result = (byte)(this.getCommandLimit(troops) + morale);
      byte cap = this.getMoraleCap(troops);
      if (result > cap) {
         result = cap;
      }

      return result;
   }

   /**
    * Called from outside the battle thread to end the waiting phase of run; notifyAll needs the
    * monitor, hence synchronized. Canvas modes are cleared first unless the canvas has already
    * finished the battle.
    */
   public final synchronized void wakeBattle() {
      if (this.view != null && !this.view.battleOver) {
         this.view.clearModes();
      }

      this.notifyAll();
   }

   /**
    * Reads the two side-marker bits: 64 alone gives 1, 128 alone gives 2, and both or neither give
    * 0. Cell 69 (64 + terrain 5) gives 1.
    */
   public final int getFlagState(byte cell) {
      int flags;
      return (flags = cell & 192) == 64 ? 1 : (flags == 128 ? 2 : 0);
   }

   /**
    * Bands soldiers by thousands: 0 to 999 give 10, 4500 gives 28, 9000 to 10999 give 42, and
    * 11000 or more fall to 0.
    */
   public final int getCommandLimit(short troops) {
      switch (troops / 1000) {
         case 0:
            return 10;
         case 1:
            return 16;
         case 2:
            return 20;
         case 3:
            return 24;
         case 4:
            return 28;
         case 5:
            return 32;
         case 6:
            return 35;
         case 7:
            return 37;
         case 8:
            return 40;
         case 9:
         case 10:
            return 42;
         default:
            return 0;
      }
   }

   /**
    * Uses the same thousand-soldier bands as getCommandLimit, each with a higher ceiling, and
    * 11000 or more gives a cap of 0.
    */
   public final byte getMoraleCap(short troops) {
      switch (troops / 1000) {
         case 0:
            return 20;
         case 1:
            return 26;
         case 2:
            return 32;
         case 3:
            return 36;
         case 4:
            return 42;
         case 5:
            return 46;
         case 6:
            return 51;
         case 7:
            return 53;
         case 8:
            return 58;
         case 9:
         case 10:
            return 60;
         default:
            return 0;
      }
   }

   /**
    * A cell carrying either side marker costs 100. Otherwise the cost comes from the low five
    * terrain bits and the unit type: type 1 on terrain 2 costs 6, and type 3 on terrain 7 costs 3.
    * Terrain codes above 12 and unit types other than 1, 2 and 3 return 0.
    */
   public final int getMoveCost(byte cell, byte unitType) {
      if ((cell & 192) != 0) {
         return 100;
      } else {
         byte terrain = (byte)(cell & 31);
         if (unitType == 1) {
            switch (terrain) {
               case 0:
               case 1:
               case 3:
               case 4:
                  return 2;
               case 2:
                  return 6;
               case 5:
               case 6:
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
                  return 5;
            }
         } else if (unitType == 3) {
            switch (terrain) {
               case 0:
               case 1:
               case 3:
               case 4:
                  return 3;
               case 2:
               case 6:
                  return 6;
               case 5:
                  return 5;
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
                  return 3;
            }
         } else if (unitType == 2) {
            switch (terrain) {
               case 0:
               case 1:
               case 3:
               case 4:
                  return 3;
               case 2:
                  return 6;
               case 5:
                  return 5;
               case 6:
                  return 3;
               case 7:
               case 8:
               case 9:
               case 10:
               case 11:
               case 12:
                  return 6;
            }
         }

         return 0;
      }
   }

   /**
    * The first four bands need both intellect and level; below them only intellect counts.
    * Intellect 95 at level 3 misses the 93-and-level-4 band and gets 10, and intellect 59 gets 4.
    */
   public final byte getTacticCount(General general) {
      byte intellect = general.intellect;
      byte level = general.level;
      if (intellect >= 99 && level >= 8) {
         return 16;
      } else if (intellect >= 98 && level >= 7) {
         return 15;
      } else if (intellect >= 97 && level >= 5) {
         return 14;
      } else if (intellect >= 93 && level >= 4) {
         return 12;
      } else if (intellect >= 85) {
         return 10;
      } else {
         byte bonus;
         if (intellect >= 80) {
            bonus = 8;
         } else if (intellect >= 60) {
            bonus = 6;
         } else if (intellect >= 40) {
            bonus = 4;
         } else {
            bonus = 2;
         }

         return bonus;
      }
   }

   /**
    * Tactic codes outside the listed ones cost 100.
    */
   public final byte getTacticCost(byte tactic) {
      switch (tactic) {
         case 0:
         case 3:
            return 6;
         case 1:
            return 5;
         case 2:
            return 4;
         case 4:
            return 7;
         case 5:
         case 6:
         case 7:
         case 13:
            return 8;
         case 8:
         case 10:
         case 11:
         case 12:
         case 15:
            return 10;
         case 9:
            return 9;
         case 14:
            return 12;
         default:
            return 100;
      }
   }

   // Result packs the effect code in the top byte, the hp loss in bits 16-23
   // and the amount in the low 16 bits; -1 means the tactic failed.
   public final int calcTacticDamage(General attacker, General target, byte tactic, short food) {
      int threshold = 0;
      // Tactic 8 depends only on GameData.rules.checkRetreat and tactic 11 always succeeds. Both
      // skip the intellect roll and carry only an effect code (5 and 10) with no amount.
      if (tactic == 8) {
         return GameData.rules.checkRetreat(attacker, target) ? 83886080 : -1;
      } else if (tactic == 11) {
         return 167772160;
      } else {
         // The threshold is the intellect margin at which success becomes certain; codes outside 0
         // to 15 get 0.
         switch (tactic) {
            case 0:
            case 1:
               threshold = 40;
               break;
            case 2:
            case 7:
            case 9:
               threshold = 56;
               break;
            case 3:
            case 4:
            case 5:
               threshold = 48;
               break;
            case 6:
            case 10:
            case 12:
            case 13:
               threshold = 64;
               break;
            case 14:
            case 15:
               threshold = 72;
               break;
            default:
               threshold = 0;
         }

         int chance;
         // The level gap scales intellect only from ten levels up, because the division truncates:
         // a gap of 7 leaves the factor at 1 and a gap of 12 makes it 2. The factor is applied to
         // the attacker's intellect, or to the target's when the attacker has the lower level.
         if (attacker.level >= target.level) {
            chance = attacker.intellect * (1 + (attacker.level - target.level) / 10) - target.intellect;
         } else {
            chance = attacker.intellect - target.intellect * (1 + (attacker.level - target.level) / 10);
         }

         // Below the threshold, success has probability chance/threshold: with threshold 40 and
         // chance 30, rolls 30 to 39 fail, a 25% failure rate. A chance at or above the threshold
         // always succeeds, and a chance of zero or less fails on every roll.
         if (chance < threshold && Math.abs(GameData.rules.random.nextInt()) % threshold >= chance) {
            return -1;
         } else {
            int hpLoss;
            // nextInt() % 4 ranges from -3 to 3, so the loss is 17 to 23; it is capped at hp - 1
            // so a target with positive hp keeps at least 1.
            if ((hpLoss = 20 + GameData.rules.random.nextInt() % 4) >= target.hp) {
               hpLoss = target.hp - 1;
            }

            // Tactic 1 carries only effect 2 and the hp loss, with no amount.
            if (tactic == 1) {
               return hpLoss * 65536 + 33554432;
            } else {
               int effect = 0;
               // Tactics 2, 10 and 15 return effect codes 7, 8 and 9 alone; the other tactics pick
               // an effect here and go on to the damage roll.
               switch (tactic) {
                  case 0:
                  case 3:
                  case 4:
                  case 7:
                     effect = 16777216;
                     break;
                  case 2:
                     return 117440512;
                  case 5:
                     effect = 50331648;
                     break;
                  case 6:
                  case 12:
                  case 13:
                  case 14:
                     effect = 100663296;
                     break;
                  case 9:
                     effect = 67108864;
                     break;
                  case 10:
                     return 134217728;
                  case 15:
                     return 150994944;
               }

               // Only a higher-level attacker gets this bonus, which at least doubles chance:
               // chance 30 with a gap of 4 becomes 60, and with a gap of 12 becomes 90.
               if (attacker.level > target.level) {
                  chance += chance * (1 + (attacker.level - target.level) / 10);
               }

               // Adds 0 to 29, then caps the damage by the food argument for tactic 5 and by the
               // target's soldiers for every other tactic.
               int damage = chance + Math.abs(GameData.rules.random.nextInt()) % 30;
               if (tactic == 5) {
                  if (damage > food) {
                     damage = food;
                  }
               } else if (damage > target.soldiers) {
                  damage = target.soldiers;
               }

               // Tactic 9 also packs the hp loss: hp loss 21 and damage 300 give 67108864 +
               // 21*65536 + 300 = 68485420.
               if (tactic == 9) {
                  damage += hpLoss * 65536;
               }

               return damage + effect;
            }
         }
      }
   }

   /**
    * Picks the text by tactic code rather than by the packed effect byte; unknown codes leave
    * message unchanged.
    */
   public final void setTacticMessage(int result, byte tactic) {
      short amount = (short)(result & 65535);
      byte hpLoss = (byte)((result /= 65536) & 255);
      switch (tactic) {
         case 0:
         case 3:
         case 4:
         case 6:
         case 7:
         case 12:
         case 13:
         case 14:
            this.message = "士兵数减少 " + amount;
            break;
         case 1:
            this.message = "武将体力减少 " + hpLoss;
            break;
         case 2:
            this.message = "计策实施成功,三天内动弹不得";
            break;
         case 5:
            this.message = "粮食减少 " + amount;
            break;
         case 8:
            this.message = "成功笼络武将!";
            break;
         case 9:
            this.message = "武将体力减少 " + hpLoss + ",士兵数减少 " + amount;
            break;
         case 10:
            this.message = "计策实施成功,水军动弹不得";
            break;
         case 11:
            this.message = "军队已经埋伏完毕!";
            break;
         case 15:
            this.message = "已经困入奇门遁甲中!";
            break;
         default:
            break;
      }
   }

   /**
    * The effect byte decides whether the target, its status, its neighbours or a side total
    * changes, and byPlayer decides which lists are the victims. A failure result of -1 decodes to
    * effect 0, because -1/65536 is 0 in Java, so it reaches default and changes nothing.
    */
   public final void applyTacticEffect(General target, byte[] status, byte targetIndex, byte casterIndex, int result, boolean byPlayer) {
      short amount = (short)(result & 65535);
      result /= 65536;
      byte hpLoss = (byte)(result & 255);
      switch ((byte)(result /= 256)) {
         case 1:
            target.soldiers -= amount;
            return;
         case 2:
            target.hp -= hpLoss;
            return;
         // Effect 3 drains the opposing side's total rather than a unit's soldiers.
         case 3:
            if (byPlayer) {
               this.enemyTroops -= amount;
               return;
            }

            this.myTroops -= amount;
            return;
         case 4:
            target.soldiers -= amount;
            target.hp -= hpLoss;
            return;
         // Effect 5 marks the target captured on its own list, then appends it to the caster's
         // list and switches its cell marker to 64 for the player or 128 for the enemy. When the
         // receiving list already holds 10, the general is only marked captured on its own side
         // through markUnitCaptured.
         case 5:
            status[targetIndex] = 2;
            if (byPlayer) {
               if (this.myUnitCount == 10) {
                  this.markUnitCaptured(target, !byPlayer);
                  return;
               }

               // The player branch puts the enemy's Position object itself into the new slot,
               // while the enemy branch copies x and y into the Position already stored at
               // enemyPositions[enemyUnitCount], which must therefore exist.
               this.myUnits[this.myUnitCount] = this.enemyUnits[targetIndex];
               this.myPositions[this.myUnitCount] = this.enemyPositions[targetIndex];
               // Clearing with & 63 first removes the old side bit, so the cell ends up with only
               // the new one.
               BattleMap.cells[this.enemyPositions[targetIndex].y][this.enemyPositions[targetIndex].x] =
                  (byte)(BattleMap.cells[this.enemyPositions[targetIndex].y][this.enemyPositions[targetIndex].x] & 63);
               BattleMap.cells[this.enemyPositions[targetIndex].y][this.enemyPositions[targetIndex].x] =
                  (byte)(BattleMap.cells[this.enemyPositions[targetIndex].y][this.enemyPositions[targetIndex].x] | 64);
               this.myUnitCount++;
            } else {
               if (this.enemyUnitCount == 10) {
                  this.markUnitCaptured(target, !byPlayer);
                  return;
               }

               this.enemyUnits[this.enemyUnitCount] = this.myUnits[targetIndex];
               this.enemyPositions[this.enemyUnitCount].x = this.myPositions[targetIndex].x;
               this.enemyPositions[this.enemyUnitCount].y = this.myPositions[targetIndex].y;
               BattleMap.cells[this.myPositions[targetIndex].y][this.myPositions[targetIndex].x] =
                  (byte)(BattleMap.cells[this.myPositions[targetIndex].y][this.myPositions[targetIndex].x] & 63);
               BattleMap.cells[this.myPositions[targetIndex].y][this.myPositions[targetIndex].x] =
                  (byte)(BattleMap.cells[this.myPositions[targetIndex].y][this.myPositions[targetIndex].x] | 128);
               this.enemyUnitCount++;
            }

            return;
         // Effect 6 hits the target and every active unit on the target's side at distance 1 from
         // it, clamping each at zero; the target is at distance 0, so it is not hit twice.
         case 6:
            target.soldiers -= amount;
            if (byPlayer) {
               for (byte i = 0; i < this.enemyUnitCount; i++) {
                  if ((this.enemyStatus[i] <= 0 || this.enemyStatus[i] >= 4)
                     && Math.abs(this.enemyPositions[i].x - this.enemyPositions[targetIndex].x)
                           + Math.abs(this.enemyPositions[i].y - this.enemyPositions[targetIndex].y)
                        == 1) {
                     if (this.enemyUnits[i].soldiers >= amount) {
                        this.enemyUnits[i].soldiers -= amount;
                     } else {
                        this.enemyUnits[i].soldiers = 0;
                     }
                  }
               }

               return;
            }

            for (byte i = 0; i < this.myUnitCount; i++) {
               if ((this.myStatus[i] <= 0 || this.myStatus[i] >= 4)
                  && Math.abs(this.myPositions[i].x - this.myPositions[targetIndex].x)
                        + Math.abs(this.myPositions[i].y - this.myPositions[targetIndex].y)
                     == 1) {
                  if (this.myUnits[i].soldiers >= amount) {
                     this.myUnits[i].soldiers -= amount;
                  } else {
                     this.myUnits[i].soldiers = 0;
                  }
               }
            }

            return;
         // Effects 7, 8 and 9 OR 4, 7 or 15 into the status, and any such result is above 3, so
         // the unit still counts as active.
         case 7:
            status[targetIndex] = (byte)(status[targetIndex] | 4);
            return;
         // Effect 8 also ORs 7 into every active unit on the target's side that is orthogonally
         // adjacent to the target.
         case 8:
            status[targetIndex] = (byte)(status[targetIndex] | 7);
            if (byPlayer) {
               for (byte i = 0; i < this.enemyUnitCount; i++) {
                  if ((this.enemyStatus[i] <= 0 || this.enemyStatus[i] >= 4)
                     && Math.abs(this.enemyPositions[i].x - this.enemyPositions[targetIndex].x)
                           + Math.abs(this.enemyPositions[i].y - this.enemyPositions[targetIndex].y)
                        == 1) {
                     this.enemyStatus[i] = (byte)(this.enemyStatus[i] | 7);
                  }
               }

               return;
            }

            for (byte i = 0; i < this.myUnitCount; i++) {
               if ((this.myStatus[i] <= 0 || this.myStatus[i] >= 4)
                  && Math.abs(this.myPositions[i].x - this.myPositions[targetIndex].x)
                        + Math.abs(this.myPositions[i].y - this.myPositions[targetIndex].y)
                     == 1) {
                  this.myStatus[i] = (byte)(this.myStatus[i] | 7);
               }
            }

            return;
         case 9:
            status[targetIndex] = (byte)(status[targetIndex] | 15);
            return;
         // Effect 11 centres on the caster at casterIndex instead: each active opposing unit next
         // to it loses amount, clamped at zero.
         case 11:
            if (byPlayer) {
               for (byte i = 0; i < this.enemyUnitCount; i++) {
                  if ((this.enemyStatus[i] <= 0 || this.enemyStatus[i] >= 4)
                     && Math.abs(this.myPositions[casterIndex].x - this.enemyPositions[i].x)
                           + Math.abs(this.myPositions[casterIndex].y - this.enemyPositions[i].y)
                        == 1) {
                     if (this.enemyUnits[i].soldiers >= amount) {
                        this.enemyUnits[i].soldiers -= amount;
                     } else {
                        this.enemyUnits[i].soldiers = 0;
                     }
                  }
               }
            } else {
               for (byte i = 0; i < this.myUnitCount; i++) {
                  if ((this.myStatus[i] <= 0 || this.myStatus[i] >= 4)
                     && Math.abs(this.enemyPositions[casterIndex].x - this.myPositions[i].x)
                           + Math.abs(this.enemyPositions[casterIndex].y - this.myPositions[i].y)
                        == 1) {
                     if (this.myUnits[i].soldiers >= amount) {
                        this.myUnits[i].soldiers -= amount;
                     } else {
                        this.myUnits[i].soldiers = 0;
                     }
                  }
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Scans GameData.regions 1 to 7, skipping index 0, and returns the id of the first whose
    * ownerId equals code, or -1 when none does.
    */
   public final byte findTypeByCode(short code) {
      for (byte i = 1; i < 8; i++) {
         if (GameData.regions[i].ownerId == code) {
            return GameData.regions[i].id;
         }
      }

      return -1;
   }

   /**
    * The target must lie within 5 cells on each axis, so (2,2) to (7,6) is in range but (2,2) to
    * (8,2) is not. The target's terrain then admits a set of tactics, and anything not admitted
    * falls through to the adjacency rules for tactics 13 and 9 and the neighbour rule for tactic
    * 14.
    */
   public final boolean canUseTactic(int casterIndex, int targetIndex, byte tactic, boolean byPlayer) {
      Position[] casters = byPlayer ? this.myPositions : this.enemyPositions;
      Position[] targets = byPlayer ? this.enemyPositions : this.myPositions;
      byte casterX = casters[casterIndex].x;
      byte casterY = casters[casterIndex].y;
      byte targetX = targets[targetIndex].x;
      byte targetY = targets[targetIndex].y;
      byte casterTerrain = (byte)(BattleMap.cells[casterY][casterX] & 31);
      byte targetTerrain = (byte)(BattleMap.cells[targetY][targetX] & 31);
      if (Math.abs(casterX - targetX) <= 5 && Math.abs(casterY - targetY) <= 5) {
         switch (targetTerrain) {
            case 0:
            case 1:
            case 3:
            case 4:
               if (tactic == 0 || tactic == 8 || tactic == 15) {
                  return true;
               }
               break;
            case 2:
               if (tactic == 7) {
                  return true;
               }
               break;
            case 5:
               if (tactic >= 0 && tactic <= 3 || tactic == 5 || tactic == 8 || tactic == 15) {
                  return true;
               }
               break;
            case 6:
               if (tactic == 4 || tactic == 8) {
                  return true;
               }

               // On terrain 6, tactics 11 and 12 also need bit 1 from getAdjacentFlags, meaning
               // the target's cell shares a side marker with an orthogonal neighbour.
               if ((tactic == 11 || tactic == 12) && (this.getAdjacentFlags(targetX, targetY) & 1) != 0) {
                  return true;
               }
               break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
               // On terrains 7 to 12, tactics 1 to 3, 8 and 15 are allowed, and tactic 6 only with
               // a same-marker neighbour; tactic 0 here is refused unless a later rule admits it.
               if ((tactic < 1 || tactic > 3) && tactic != 8 && tactic != 15) {
                  if (tactic == 6 && (this.getAdjacentFlags(targetX, targetY) & 1) != 0) {
                     return true;
                  }
               } else {
                  return true;
               }
         }

         // Tactics 13 and 9 need the caster directly adjacent to the target: 13 cast from terrain
         // 2, and 9 cast from terrains 7 to 12 onto a target not on terrain 2.
         if ((tactic == 13 && casterTerrain == 2
               || tactic == 9 && casterTerrain >= 7 && casterTerrain <= 12 && targetTerrain != 2)
            && Math.abs(casterX - targetX) + Math.abs(casterY - targetY) == 1) {
            return true;
         } else if (tactic != 14 || targetTerrain == 0 || targetTerrain == 2 || (this.getAdjacentFlags(targetX, targetY) & 1) == 0) {
            return false;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks the four orthogonal neighbours. Bit 16 is set when the markers of the two cells
    * together include both 64 and 128; otherwise bit 1 is set when both cells carry the same
    * marker bit. A cell marked 128 next to one marked 64 gets 16, and next to another 128 gets 1.
    */
   public final byte getAdjacentFlags(byte x, byte y) {
      byte flags = 0;
      if (x > 0) {
         // The left neighbour assigns flags instead of ORing, since flags is still 0 here.
         if (((BattleMap.cells[y][x] | BattleMap.cells[y][x - 1]) & 192) == 192) {
            flags = 16;
         } else if ((BattleMap.cells[y][x] & BattleMap.cells[y][x - 1] & 192) != 0) {
            flags = 1;
         }
      }

      if (x <= BattleMap.maxX) {
         if (((BattleMap.cells[y][x] | BattleMap.cells[y][x + 1]) & 192) == 192) {
            flags = (byte)(flags | 16);
         } else if ((BattleMap.cells[y][x] & BattleMap.cells[y][x + 1] & 192) != 0) {
            flags = (byte)(flags | 1);
         }
      }

      if (y > 0) {
         if (((BattleMap.cells[y][x] | BattleMap.cells[y - 1][x]) & 192) == 192) {
            flags = (byte)(flags | 16);
         } else if ((BattleMap.cells[y][x] & BattleMap.cells[y - 1][x] & 192) != 0) {
            flags = (byte)(flags | 1);
         }
      }

      if (y <= BattleMap.maxY) {
         if (((BattleMap.cells[y][x] | BattleMap.cells[y + 1][x]) & 192) == 192) {
            flags = (byte)(flags | 16);
         } else if ((BattleMap.cells[y][x] & BattleMap.cells[y + 1][x] & 192) != 0) {
            flags = (byte)(flags | 1);
         }
      }

      return flags;
   }

   /**
    * Rebuilds state's unit list and soldier total from the active members only, packed to the
    * front of a new 10-slot array; statuses {0,3,4} keep units 0 and 2 as entries 0 and 1.
    */
   public final void refreshActiveUnits(byte[] status, General[] units, byte count) {
      byte activeCount = 0;
      General[] active = new General[10];
      this.state.totalSoldiers = 0;

      for (byte i = 0; i < count; i++) {
         if (status[i] == 0 || status[i] > 3) {
            this.state.totalSoldiers += units[i].soldiers;
            active[activeCount] = units[i];
            activeCount++;
         }
      }

      this.state.unitCount = activeCount;
      this.state.units = active;
   }

   /**
    * Finds the general by id, sets status 1 and clears the side bits of its cell, so that cell no
    * longer costs 100 in getMoveCost; an unknown id changes nothing.
    */
   public final void markUnitMoved(General general, boolean playerSide) {
      if (!playerSide) {
         for (byte i = 0; i < this.enemyUnitCount; i++) {
            if (this.enemyUnits[i].id == general.id) {
               this.enemyStatus[i] = 1;
               BattleMap.cells[this.enemyPositions[i].y][this.enemyPositions[i].x] &= 63;
               return;
            }
         }
      } else {
         for (byte i = 0; i < this.myUnitCount; i++) {
            if (this.myUnits[i].id == general.id) {
               this.myStatus[i] = 1;
               BattleMap.cells[this.myPositions[i].y][this.myPositions[i].x] &= 63;
               return;
            }
         }
      }
   }

   /**
    * Losing the player's commander sets commanderAttacked and, if an active subordinate exists,
    * selects the first one on the canvas and calls beginRetreat; if none is active it calls
    * onTurnChanged. Losing the enemy commander clears the player's captured marks and raises alert
    * 5. Other generals are searched from index 1 and set to 3.
    */
   public final void markUnitDefeated(General general, boolean playerSide) {
      if (playerSide) {
         if (general.id == this.myUnits[0].id) {
            this.myStatus[0] = 3;
            BattleMap.cells[this.myPositions[0].y][this.myPositions[0].x] &= 63;
            this.commanderAttacked = true;
            // units captured from the enemy go back to normal
            for (byte i = 0; i < this.enemyUnitCount; i++) {
               if (this.enemyStatus[i] == 2) {
                  this.enemyStatus[i] = 0;
               }
            }

            byte next;
            // When no subordinate has status 0 or above 3, the loop leaves next equal to
            // myUnitCount, which the next test relies on.
            for (next = 1; next < this.myUnitCount; next++) {
               if (this.myStatus[next] == 0 || this.myStatus[next] > 3) {
                  this.commandTarget = next;
                  break;
               }
            }

            if (next == this.myUnitCount) {
               this.commandTarget = 1;
               this.onTurnChanged(playerSide);
               return;
            }

            this.commandTarget = 1;
            this.view.selGeneral = this.myUnits[next];
            this.view.beginRetreat();
            return;
         }

         for (byte i = 1; i < this.myUnitCount; i++) {
            if (this.myUnits[i].id == general.id) {
               this.myStatus[i] = 3;
               BattleMap.cells[this.myPositions[i].y][this.myPositions[i].x] &= 63;
               return;
            }
         }
      } else {
         if (general.id == this.enemyUnits[0].id) {
            this.enemyStatus[0] = 3;
            BattleMap.cells[this.enemyPositions[0].y][this.enemyPositions[0].x] &= 63;
            // This reset starts at index 1, so a player commander marked 2 is left as it is.
            for (byte i = 1; i < this.myUnitCount; i++) {
               if (this.myStatus[i] == 2) {
                  this.myStatus[i] = 0;
               }
            }

            this.view.alertCode = 5;
            return;
         }

         for (byte i = 1; i < this.enemyUnitCount; i++) {
            if (this.enemyUnits[i].id == general.id) {
               this.enemyStatus[i] = 3;
               BattleMap.cells[this.enemyPositions[i].y][this.enemyPositions[i].x] &= 63;
               return;
            }
         }
      }
   }

   /**
    * Mirrors markUnitDefeated with status 2 instead of 3 and the same commander handling;
    * applyTacticEffect also calls it when a captured general cannot fit in the capturer's list.
    */
   public final void markUnitCaptured(General general, boolean playerSide) {
      if (playerSide) {
         if (general.id == this.myUnits[0].id) {
            this.myStatus[0] = 2;
            BattleMap.cells[this.myPositions[0].y][this.myPositions[0].x] &= 63;
            this.commanderAttacked = true;
            // units captured from the enemy go back to normal
            for (byte i = 0; i < this.enemyUnitCount; i++) {
               if (this.enemyStatus[i] == 2) {
                  this.enemyStatus[i] = 0;
               }
            }

            byte next;
            for (next = 1; next < this.myUnitCount; next++) {
               if (this.myStatus[next] == 0 || this.myStatus[next] > 3) {
                  this.commandTarget = next;
                  break;
               }
            }

            if (next == this.myUnitCount) {
               this.commandTarget = 1;
               this.onTurnChanged(playerSide);
               return;
            }

            this.commandTarget = 1;
            this.view.selGeneral = this.myUnits[next];
            this.view.beginRetreat();
            return;
         }

         for (byte i = 1; i < this.myUnitCount; i++) {
            if (this.myUnits[i].id == general.id) {
               this.myStatus[i] = 2;
               BattleMap.cells[this.myPositions[i].y][this.myPositions[i].x] &= 63;
               return;
            }
         }
      } else {
         if (general.id == this.enemyUnits[0].id) {
            this.enemyStatus[0] = 2;
            BattleMap.cells[this.enemyPositions[0].y][this.enemyPositions[0].x] &= 63;
            for (byte i = 1; i < this.myUnitCount; i++) {
               if (this.myStatus[i] == 2) {
                  this.myStatus[i] = 0;
               }
            }

            this.view.alertCode = 5;
            return;
         }

         for (byte i = 1; i < this.enemyUnitCount; i++) {
            if (this.enemyUnits[i].id == general.id) {
               this.enemyStatus[i] = 2;
               BattleMap.cells[this.enemyPositions[i].y][this.enemyPositions[i].x] &= 63;
               return;
            }
         }
      }
   }

   /**
    * Lists the neighbouring cities of officer that belong to side or to no lord (lordId 0) and
    * hold fewer than 10 units, keeping their indices in the order the neighbours are stored.
    */
   public final void collectAvailableUnits(City officer) {
      this.availableUnits = new byte[10];
      byte count = 0;

      for (byte i = 0; i < officer.neighbourCount; i++) {
         byte unit = officer.neighbours[i];
         if (this.side == GameData.cities[unit].lordId || GameData.cities[unit].lordId == 0) {
            if (GameData.cities[unit].unitCount < 10) {
               this.availableUnits[count++] = unit;
            }
         }
      }

      this.availableCount = count;
   }
}
