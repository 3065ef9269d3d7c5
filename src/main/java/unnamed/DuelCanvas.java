/*
 * Runs a one-on-one duel between the two units held in CombatRules' static fields, on a
 * full-screen canvas driven by key presses and by repaints the canvas requests itself. keyPressed
 * moves a six-slot command cursor and confirms it. paint then draws the menu, or plays one
 * animation frame per call and requests another repaint. An attack runs in three stages counted by
 * round, after which the enemy takes its turn with an action CombatRules picked. Any ending sets
 * animState; the next key copies it into phase, and paint hands control back to menuForm with a
 * result for battle.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public final class DuelCanvas extends GameCanvas {

    
    /**
     * Supplies the random checks and damage values; the units themselves are static fields of
     * CombatRules, read directly throughout this class.
     */
    public CombatRules rules;

    /**
     * 0 while the duel runs; 1, 2 or 3 once an ending has been acknowledged, copied from animState
     * by keyPressed, which makes paint leave the canvas.
     */
    public byte phase;
    /**
     * Stage of the current attack sequence: 1 advance, 2 strike, 3 return; put back to 1 when a
     * sequence ends.
     */
    public byte round;
    /**
     * Frame counter within the current stage; each animation step draws the frame, increments it,
     * and sets it to 0 when the stage completes.
     */
    public byte frame;
    /**
     * Command slot 0..5 on a three-by-two grid: 0 to 2 are attack kinds, 3 the outwits check, 4
     * the coinFlip check, 5 giving up, as handled in drawBattleMenu.
     */
    public byte cursor;
    
    /**
     * Enemy command 0..5 from rules.chooseAction, read in the enemy turn of drawBattleMenu with
     * the same slot meanings as cursor.
     */
    public byte enemyAction;
    /**
     * 0 while the left side chooses and acts; raised to hand the turn to the enemy and set back to
     * 0 when the enemy's turn finishes.
     */
    public byte phaseIndex;
    
    /**
     * 0 none, 1 a unit fell, 2 a surrender-type ending, 3 a successful retreat, 100 a message the
     * next key dismisses; values 1 to 3 become phase on the next key.
     */
    public byte animState;
    /**
     * Counts the death-effect frames 0..2 and stops at 3, after which frame 2 is held.
     */
    public byte deathFrame;
    /**
     * Sprite positions chosen by endBattle: 0 draws at x 5 and 51, 1 draws at x 73 and 115.
     */
    public byte slot;
    
    /**
     * True while the command menu is shown and the cursor can move; FIRE clears it so that the
     * next paint runs the selected command.
     */
    public boolean showIntro;
    /**
     * Side flag for endings: endBattle sets it true when the left unit fell. For animState 2 or 3,
     * true selects the results for the left side losing: its own surrender, enemy persuasion or
     * its own retreat.
     */
    public boolean isDefending;
    /**
     * Marks the first FIRE on slot 3, which shows one pose frame through animState 2 before the
     * outwits check runs.
     */
    public boolean surrendered;

    public MIDlet midlet;
    public BattleCanvas menuForm;
    public Skirmish battle;
    public String message;

    public DuelCanvas(MIDlet midlet, BattleCanvas menuForm, Skirmish battle, General leftGeneral, General rightGeneral) {

        // false leaves key events flowing to keyPressed rather than suppressing them.
        super(false);
        rules = new CombatRules();
        phase = 0; 
        round = 1;
        frame = 0;
        cursor = 0;
        enemyAction = 0;
        showIntro = true;
        phaseIndex = 0;
        isDefending = false;
        animState = 0; 
        deathFrame = 0;
        slot = 0;
        surrendered = false;
        message = "请选择执行命令";
    
      
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.menuForm = menuForm; 
        this.battle = battle;
        

        // The HUD and every animation read CombatRules.leftUnit and rightUnit, so this static load
        // runs before the canvas can first be painted.
        CombatRules.loadUnits();
    }


    
    /**
     * Phase 0 draws the duel. Phases 1 to 3 draw nothing; instead they set battle.nextScreen or
     * the outcome, switch the display back to menuForm and call battle.advance.
     */
    public final void paint(Graphics g) {
    	
        switch (phase) {
        case 0:
            if (this.animState > 0) {
                this.drawOutcome(g);
                break;
            }
            else {
                this.drawBattleMenu(g);
                break;
            }
            
        case 1:
        	// A fallen left unit leads to screen 2, a fallen right unit to screen 1.
        	if (isDefending){
        		battle.nextScreen = 2;
        	} else {
        		battle.nextScreen = 1;
        	}
        	Display.getDisplay(midlet).setCurrent(menuForm);
        	battle.advance();
            break;
            
        case 2:
        	// Surrender-type ending: 4 when it goes against the left side, 3 otherwise.
        	if (isDefending){
        		battle.nextScreen = 4;
        	} else {
        		battle.nextScreen = 3;
        	}
           	Display.getDisplay(midlet).setCurrent(menuForm);
        	battle.advance();
            break;
        case 3:
        	// Retreat: the left side escaping reports false, the enemy escaping reports true.
        	if (isDefending == true){
        		battle.setOutcome(false);
        	} else {
        		battle.setOutcome(true);
        	}
           	Display.getDisplay(midlet).setCurrent(menuForm);
        	battle.advance();
            break;
        }
    }
    
    public final void keyPressed(final int keyCode) {
        // 100 marks a message that is dismissed by any key
        if (animState == 100) {
            animState = 0;
        }
        else if (animState > 0) {
        	// For example, after a kill animState is 1, so any key sets phase 1 and the repaint
        	// below leaves the duel.
        	phase = animState;
        }
        else {
            // FIRE (8) runs the slot; LEFT (2) and RIGHT (5) move the cursor, clamped to 0..5. UP
            // and DOWN are not handled, so the second row is reached by stepping right past slot
            // 2.
            switch (this.getGameAction(keyCode)) {
            case 8:
                // The first FIRE on slot 3 detours through animState 2 with surrendered set.
                // drawOutcome then clears both and leaves showIntro false at slot 3, so the next
                // menu paint performs the outwits check.
                if (!surrendered && this.showIntro && cursor == 3) {
                    animState = 2;
                    surrendered = true;
                    message = "加入我军,一定不会埋没你的...";
                    break;
                }
                this.showIntro = false;
                break;
            case 2:
                if (this.cursor > 0) {
                    --this.cursor;
                    break;
                }
                break;
            case 5:
                if (this.cursor < 5) {
                    ++this.cursor;
                    break;
                }
                break;
            }
        }
        this.repaint();
    }
    
    
    /**
     * Draws the ending picture chosen by animState over the HUD. For a fallen unit it names the
     * loser in message and plays three death frames, one per paint, 20 ms apart and
     * self-repainting.
     */
    public final void drawOutcome(Graphics g) {
        this.drawHud(g);
        if (animState == 1) {
            if (!isDefending) {
                message = CombatRules.rightUnit.name + "战亡了.";
                // Frames 0, 1 and 2 are each drawn and then counted; at 3 the branch below keeps
                // showing frame 2 without repainting again.
                if (this.deathFrame < 3) {
                    g.drawImage(ImageCache.duelWin[0], 5 + 68 * slot, 90, 20);
                    g.drawImage(ImageCache.deathEffectsCropped[deathFrame], 51 + 64 * slot, 100, 20);
                    this.deathFrame++;
                    try {
                        Thread.sleep(20L);
                    }
                    catch (Exception ex) {}
                    this.repaint();
                }
                else {
                    g.drawImage(ImageCache.duelWin[0], 5 + 68 * slot, 90, 20);
                    g.drawImage(ImageCache.deathEffectsCropped[2], 51 + 64 * slot, 100, 20);
                }
            }
            else {
                message = CombatRules.leftUnit.name + "战亡了.";
                if (this.deathFrame < 3) {
                    g.drawImage(ImageCache.deathEffects[deathFrame], 5 + 68 * slot, 100, 20);
                    g.drawImage(ImageCache.duelWin[1], 51 + 64 * slot, 90, 20);
                    this.deathFrame++;
                    try {
                        Thread.sleep(20L);
                    }
                    catch (Exception ex2) {}
                    this.repaint();
                }
                else {
                    g.drawImage(ImageCache.deathEffects[2], 5 + 68 * slot, 100, 20);
                    g.drawImage(ImageCache.duelWin[1], 51 + 64 * slot, 90, 20);
                }
            }
        }
        else if (animState == 2) {
            // Set only by the slot-3 detour in keyPressed: one pose frame is drawn, then state is
            // arranged so that the menu runs the outwits check at slot 3.
            if (surrendered) {
                g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                surrendered = false;
                animState = 0;
                cursor = 3;
                showIntro = false;
            }
            else if (!this.isDefending) {
                g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                g.drawImage(ImageCache.duelLose[1], 115, 80, 20);
            }
            else {
                g.drawImage(ImageCache.duelLose[0], 5, 80, 20);
                g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
            }
        }
        else if (animState == 3) {
            // Retreat: both sprites use the same image set, chosen by which side escaped.
            if (!this.isDefending) {
                g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                g.drawImage(ImageCache.moveEffects[0], 115, 80, 20);
            }
            else {
                g.drawImage(ImageCache.moveEffectsCropped[0], 5, 80, 20);
                g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
            }
        }
        else {
            // Covers 100: both units stand while the message waits for a key.
            g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
            g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
        }
    }
    
    /**
     * Either draws the menu or performs the chosen command for whichever side's turn phaseIndex
     * names. Attack slots hand off to drawUnitAnimation, which advances one frame per paint. The
     * other slots resolve at once by setting animState and message and requesting a repaint.
     */
    public final void drawBattleMenu(Graphics g) {
        this.drawHud(g);
        if (this.showIntro) {
            g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
            g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
            g.drawImage(ImageCache.duelMenu, 7, 126, 20);
            // The left unit's portrait is loaded by id from /avatar/ on every menu paint.
            g.drawImage(ImageCache.createImageSafe("/avatar/" + CombatRules.leftUnit.id + ".png"), 12, 131, 20);
            // Cursor to grid position: for example, cursor 4 gives column 1 and row 1, which puts
            // the arrow at (97, 166).
            final int col = this.cursor % 3;
            final int row = this.cursor / 3;
            g.drawImage(ImageCache.arrow, 60 + 37 * col, 142 + 24 * row, 20);
        }
        else if (this.phaseIndex == 0) {
            switch (this.cursor) {
                case 0:
                case 1:
                case 2:
                message = "攻击敌方中...";
                // round selects the stage, and the cursor value 0 to 2 selects the kind of strike.
                this.drawUnitAnimation(g, (int) round, this.cursor, false);
                break;
                
                case 3:
                    // Success ends the duel through paint phase 2 with isDefending false. Failure
                    // shows a dismissable message and passes the turn to the enemy with a freshly
                    // chosen action.
                    if (rules.outwits(CombatRules.leftUnit, CombatRules.rightUnit)) {
                        animState = 2;
                        isDefending = false;
                        message = "劝降成功!";
                        this.repaint();
                        break;
                    }
                    animState = 100;
                    message = "劝降失败!";
                    ++this.phaseIndex;
                    this.enemyAction = rules.chooseAction(CombatRules.leftUnit, CombatRules.rightUnit);
                    this.repaint();
                    break;

                    
                case 4:
                	// Success ends the duel through paint phase 3. Failure still uses up the turn,
                	// because phaseIndex is raised on both paths.
                	if (rules.coinFlip(CombatRules.leftUnit, CombatRules.rightUnit)) {
                		animState = 3;
                		isDefending = true;
                		message = "我方武将成功撤退了!";
                	} else {
                		animState = 100;
                		message = "撤退失败了...";
                		this.enemyAction = rules.chooseAction(CombatRules.leftUnit, CombatRules.rightUnit);
                	}
                	++this.phaseIndex;
                	this.repaint();
                	break;
                	
                case 5:
                    // Giving up takes the same result path as being persuaded by the enemy:
                    // animState 2 with isDefending true.
                    animState = 2;
                    isDefending = true;
                    message = "我方投降!";
                    this.repaint();
                    break;
            }
        }
        else {
            // Enemy turn: the same slot meanings as cursor, with the sides swapped.
            switch (this.enemyAction) {
                case 0:
                case 1:
                case 2:
                message = "敌方武将攻击中....";
                this.drawUnitAnimation(g, (int) round, this.enemyAction, true);
                break;
                
                case 3:
                    // Enemy persuasion that succeeds ends the duel against the left side; if it
                    // fails, the left side gets its menu back at slot 0.
                    if (rules.outwits(CombatRules.rightUnit, CombatRules.leftUnit)) {
                        animState = 2;
                        isDefending = true;
                        message = "劝降成功!";
                        this.repaint();
                        break;
                    }
                    animState = 100;
                    message = "劝降失败!";
                    cursor = 0;
                    showIntro = true;
                    phaseIndex = 0;
                    this.repaint();
                    break;
                    
                case 4:
                	// Either result ends the enemy's turn and resets the menu. Only success sets
                	// animState 3, which ends the duel through paint phase 3 with a true outcome.
                	if (rules.coinFlip(CombatRules.leftUnit, CombatRules.rightUnit)) {
                		animState = 3;
                		isDefending = false;
                		message = "敌方武将逃跑了!";
                	}else {
                		animState = 100;
                		message = "敌方逃跑失败!";
                	}
                	cursor = 0;
                	showIntro = true;
                	phaseIndex = 0;
                	this.repaint();
                	break;
                	   	
                case 5:
                    // The enemy giving up uses animState 2 with isDefending false, which paint
                    // routes to screen 3.
                    animState = 2;
                    isDefending = false;
                    message = "敌方武将投降了!";
                    this.repaint();
                    break;
            }
        }
    }
    
    /**
     * Draws the background, both names with their hp, the status message and two hp bars of 100
     * steps each.
     */
    public final void drawHud(final Graphics g) {
        // Proportional face, plain style, small size. Anchor 20, used throughout, is TOP|LEFT; 17
        // below is TOP|HCENTER, which centres message on x 88.
        g.setFont(Font.getFont(64, 0, 8));
        g.drawImage(ImageCache.fightBack, 0, 0, 20);
        g.setColor(16777215);
        g.drawString(CombatRules.leftUnit.name, 10, 2, 20);
        g.drawString(String.valueOf(CombatRules.leftUnit.hp), 80, 3, 20);
        g.drawString(CombatRules.rightUnit.name, 140, 2, 20);
        g.drawString(String.valueOf(CombatRules.rightUnit.hp), 115, 3, 20);
        g.drawString(message, 88, 192, 17);
        
        final int lon_i = 100;
        g.setColor(16275794);
        // Each of the 100 one-pixel lines takes the first colour while its index is below hp, so
        // the bar reads hp on a 0..100 scale. i*2/3 uses integer division, so neighbouring lines
        // can share a column: i 0 and 1 both land on x 8, and i 99 lands on x 74.
        for (byte i = 0; i < lon_i; ++i) {
            if (i < CombatRules.leftUnit.hp) {
                g.setColor(16275794);
            }
            else {
                g.setColor(16777215);
            }
            g.drawLine(8 + i * 2 / 3, 23, 8 + i * 2 / 3, 28);
        }
        // Mirror bar for the right unit, growing leftwards from x 172 down to x 106.
        for (byte j = 0; j < lon_i; ++j) {
            if (j < CombatRules.rightUnit.hp) {
                g.setColor(16275794);
            }
            else {
                g.setColor(16777215);
            }
            g.drawLine(172 - j * 2 / 3, 23, 172 - j * 2 / 3, 28);
        }
    }
    
    /**
     * Turns one paint into one frame of a stage. Stage 1 moves the actor toward its opponent,
     * stage 2 plays animateArrow, animateCharge or animateStrike for action 0, 1 or 2, and stage 3
     * moves it back. Each stage method raises round or ends the turn when its frames run out, so
     * the next paint moves on to the next stage.
     */
    public final void drawUnitAnimation(Graphics g, int stage, byte action, boolean enemyActs) {
        if (stage == 1) {
            if (enemyActs) {
                this.animateMoveLeft(g, enemyActs);
            }
            else {
                this.animateMoveRight(g, enemyActs);
            }
        }
        else if (stage == 2) {
            switch (action) {
                case 0:
                    this.animateArrow(g, enemyActs);
                    break;
                case 1:
                    this.animateCharge(g, enemyActs);
                    break;
                case 2:
                    this.animateStrike(g, enemyActs);
                    break;
            }
        }
        else if (stage == 3) {
            if (enemyActs) {
                this.animateMoveRight(g, enemyActs);
            }
            else {
                this.animateMoveLeft(g, enemyActs);
            }
        }
    }
    
    /**
     * Plays eleven effect frames, then applies rules.heavyDamage, whose sign decides who is hurt.
     * For the enemy, a positive value lowers the left unit's hp, and any other value is added to
     * the enemy's own hp. For the left side, a negative value is added to its own hp, and any
     * other value is subtracted from the enemy. For example, the enemy rolling -7 with 20 hp is
     * left with 13.
     */
    public final void animateStrike(Graphics g, boolean enemyActs) {
        try {
            if (enemyActs) {
                if (this.frame < 11) {
                    int imgIdx;
                    // Frames 0 to 5 show images 5 to 10; frames 6 to 10 show images 0 to 4.
                    if (this.frame < 6) {
                        imgIdx = this.frame + 5;
                    }
                    else {
                        imgIdx = this.frame - 6;
                    }
                    g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                    g.drawImage(ImageCache.attackEffectsCropped[imgIdx], 51, 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                    byte damage = rules.heavyDamage(CombatRules.rightUnit, CombatRules.rightLevel, CombatRules.leftLevelCopy);
                    if (damage > 0) {
                        int total = CombatRules.leftUnit.hp - damage;
                        // A total below 1 clamps hp to 0 and records the ending instead of
                        // advancing round, so the repaint below draws the outcome.
                        if (total < 1) {
                            CombatRules.leftUnit.hp = 0;
                            this.endBattle(CombatRules.leftUnit, true, 0);
                        }
                        else {
                            g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                            g.drawImage(ImageCache.moveEffectsCropped[0], 51, 80, 20);
                            CombatRules.leftUnit.hp -= damage;
                            ++this.round;
                            this.frame = 0;
                        }
                    }
                    else {
                        int total = CombatRules.rightUnit.hp + damage;
                        if (total < 1) {
                            CombatRules.rightUnit.hp = 0;
                            this.endBattle(CombatRules.rightUnit, false, 0);
                        }
                        else {
                            g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                            g.drawImage(ImageCache.moveEffectsCropped[0], 51, 80, 20);
                            CombatRules.rightUnit.hp += damage;
                            ++this.round;
                            this.frame = 0;
                        }
                    }
                }
            }
            else if (this.frame < 11) {
                int imgIdx;
                if (this.frame < 6) {
                    imgIdx = this.frame + 5;
                }
                else {
                    imgIdx = this.frame - 6;
                }
                g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                g.drawImage(ImageCache.attackEffects[imgIdx], 75, 80, 20);
                Thread.sleep(20L);
                ++this.frame;
            }
            else {
                byte damage = rules.heavyDamage(CombatRules.leftUnit, CombatRules.leftLevel, CombatRules.rightLevelCopy);
                if (damage < 0) {
                    int total = CombatRules.leftUnit.hp + damage;
                    if (total < 1) {
                        CombatRules.leftUnit.hp = 0;
                        this.endBattle(CombatRules.leftUnit, true, 1);
                    }
                    else {
                        g.drawImage(ImageCache.moveEffects[0], 73, 80, 20);
                        g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                        CombatRules.leftUnit.hp += damage;
                        ++this.round;
                        this.frame = 0;
                    }
                }
                else {
                    int total = CombatRules.rightUnit.hp - damage;
                    if (total < 1) {
                        CombatRules.rightUnit.hp = 0;
                        this.endBattle(CombatRules.rightUnit, false, 1);
                    }
                    else {
                        g.drawImage(ImageCache.moveEffects[0], 73, 80, 20);
                        g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                        CombatRules.rightUnit.hp -= damage;
                        ++this.round;
                        this.frame = 0;
                    }
                }
            }
        }
        catch (Exception ex) {}
        // Repainting after every frame, the last one included, keeps the stage sequence running.
        this.repaint();
    }
    
    /**
     * Plays five effect frames, then subtracts rules.randomBonusDamage from the target. A total
     * under 1 clamps the target to 0 and calls endBattle; otherwise round moves on to the return
     * stage.
     */
    public final void animateCharge(Graphics g, boolean enemyActs) {
        try {
            if (enemyActs) {
                if (this.frame < 5) {
                    g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                    g.drawImage(ImageCache.attackEffectsCropped[this.frame], 51, 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                    byte damage = rules.randomBonusDamage(CombatRules.rightUnit, CombatRules.rightLevel, CombatRules.leftLevelCopy);
                    int total = CombatRules.leftUnit.hp - damage;
                    if (total < 1) {
                        CombatRules.leftUnit.hp = 0;
                        this.endBattle(CombatRules.leftUnit, true, 0);
                    }
                    else {
                        g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                        g.drawImage(ImageCache.moveEffectsCropped[0], 51, 80, 20);
                        CombatRules.leftUnit.hp -= damage;
                        ++this.round;
                        this.frame = 0;
                    }
                }
            }
            else if (this.frame < 5) {
                g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                g.drawImage(ImageCache.attackEffects[this.frame], 75, 80, 20);
                Thread.sleep(20L);
                ++this.frame;
            }
            else {
            	byte damage = rules.randomBonusDamage(CombatRules.leftUnit, CombatRules.leftLevel, CombatRules.rightLevelCopy);
                int total = CombatRules.rightUnit.hp - damage;
                if (total < 1) {
                    CombatRules.rightUnit.hp = 0;
                    this.endBattle(CombatRules.rightUnit, false, 1);
                }
                else {
                    g.drawImage(ImageCache.moveEffects[0], 73, 80, 20);
                    g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                    CombatRules.rightUnit.hp -= damage;
                    ++this.round;
                    this.frame = 0;
                }
            }
        }
        catch (Exception ex) {}
        this.repaint();
    }
    
    /**
     * Plays three frames showing effect images 2 to 4, with odd images shifted 8 px (the enemy's
     * image 3 at x 47, image 2 at x 55). It then applies rules.damageStep to the target the same
     * way the charge applies its damage.
     */
    public final void animateArrow(Graphics g, boolean enemyActs) {
        try {
            if (enemyActs) {
                int imgIdx = 0;
                if (this.frame < 3) {
                    imgIdx = (byte)(this.frame + 2);
                    g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                    g.drawImage(ImageCache.attackEffectsCropped[imgIdx], 55 - 8 * (imgIdx % 2), 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                    byte damage = rules.damageStep(CombatRules.rightUnit, CombatRules.rightLevel, CombatRules.leftLevelCopy);
                    int total = CombatRules.leftUnit.hp - damage;
                    if (total < 1) {
                        CombatRules.leftUnit.hp = 0;
                        this.endBattle(CombatRules.leftUnit, true, 0);
                    }
                    else {
                        g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                        g.drawImage(ImageCache.moveEffectsCropped[0], 51, 80, 20);
                        CombatRules.leftUnit.hp -= damage;
                        ++this.round;
                        this.frame = 0;
                    }
                }
            }
            else {
                int imgIdx = 0;
                if (this.frame < 3) {
                    imgIdx = (byte)(this.frame + 2);
                    g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                    g.drawImage(ImageCache.attackEffects[imgIdx], 73 + 8 * (imgIdx % 2), 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                    byte damage = rules.damageStep(CombatRules.leftUnit, CombatRules.leftLevel, CombatRules.rightLevelCopy);
                    int total = CombatRules.rightUnit.hp - damage;
                    if (total < 1) {
                        CombatRules.rightUnit.hp = 0;
                        this.endBattle(CombatRules.rightUnit, false, 1);
                    }
                    else {
                        g.drawImage(ImageCache.moveEffects[0], 73, 80, 20);
                        g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                        CombatRules.rightUnit.hp -= damage;
                        ++this.round;
                        this.frame = 0;
                    }
                }
            }
        }
        catch (Exception ex) {}
        this.repaint();
    }
    
    /**
     * Rightward walk at 4 px per frame over 19 frames, alternating two sprite images. The left
     * unit uses it to advance from x 5 to 77, and round then moves on to the strike. The enemy
     * uses it to return from x 55, after which the left side's menu comes back at slot 0 with
     * round 1.
     */
    public final void animateMoveRight(Graphics g, boolean enemyActs) {
        try {
            if (enemyActs) {
                final int x = 55 + this.frame * 4;
                if (this.frame < 19) {
                    g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                    g.drawImage(ImageCache.moveEffects[this.frame % 2], x, 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                	round = 1;
                	this.frame = 0;
                	g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                	g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                    phaseIndex = 0;
                    cursor = 0;
                    showIntro = true;
                    message = "请选择执行命令";
                }
                this.repaint();
            }
            else {
                final int x = 5 + this.frame * 4;
                if (this.frame < 19) {
                    g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                    g.drawImage(ImageCache.moveEffects[this.frame % 2], x, 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                	g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                	g.drawImage(ImageCache.moveEffects[0], 77, 80, 20);
                	++this.round;
                	this.frame = 0;
	            }
                this.repaint();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Leftward walk at 4 px per frame. The enemy advances from x 115 over 17 frames and is then
     * drawn at 51. The left unit returns from x 75 over 20 frames; after that round is set back to
     * 1, phaseIndex hands the turn over, and chooseAction sets the enemy's command.
     */
    public final void animateMoveLeft(Graphics g, boolean enemyActs) {
        try {
            if (enemyActs) {
                final int x = 115 - this.frame * 4;
                if (this.frame < 17) {
                    g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                    g.drawImage(ImageCache.moveEffectsCropped[this.frame % 2], x, 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                	this.round++;
                	this.frame = 0;
                	g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                	g.drawImage(ImageCache.moveEffectsCropped[0], 51, 80, 20);
                }
                this.repaint();
            }
            else {
                final int x = 75 - this.frame * 4;
                if (this.frame < 20) {
                    g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                    g.drawImage(ImageCache.moveEffectsCropped[this.frame % 2], x, 80, 20);
                    Thread.sleep(20L);
                    ++this.frame;
                }
                else {
                	round = 1;
                	this.frame = 0;
                	g.drawImage(ImageCache.moveEffects[0], 5, 80, 20);
                	g.drawImage(ImageCache.moveEffectsCropped[0], 115, 80, 20);
                	++this.phaseIndex;
                	this.enemyAction = rules.chooseAction(CombatRules.leftUnit, CombatRules.rightUnit);
                }
                this.repaint();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Records a fallen unit. animState 1 makes the next paint draw the death outcome, leftSide
     * becomes isDefending (true when the left unit fell), and slotIndex sets the sprite positions
     * through slot.
     */
    public final void endBattle(General unit, boolean leftSide, int slotIndex) {
        this.animState = 1;
        this.isDefending = leftSide;
        this.slot = (byte)slotIndex;
    }
}
