/*
 * Plays skirmishes and duels of the war on 江夏, with a WarTest instance doing the war setup
 * (startWar, place, attack, command) and finishing each fight through fightToResult. Before a
 * fight, each test sets general stats or the random seed to force one outcome. It then presses
 * keys on the order menu, tactic menu or duel screen. Finally it checks the skirmish's resultCode
 * and the war battle's status arrays, which record the result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 13 and 14: skirmishes and duels of the war on 江夏 (WarTest), each ending with its result applied to the battle. */
public class SkirmishTest {

    /**
     * JUnit makes a new SkirmishTest for every test method, so each test works on its own WarTest
     * helper.
     */
    WarTest war = new WarTest();

    @Test
    public void theEnemyAttacksInItsPhaseAndLosesTheSkirmish() throws Exception {
        war.startWar(2);
        General zuMao = war.battle.enemyUnits[1];
        // No soldiers and low intellect keep 祖茂 on the grid to fight at 50 hp.
        zuMao.soldiers = 0;
        zuMao.hp = 50;
        zuMao.intellect = 30;   // too dull to flee the grid
        war.place(1, 0, 1);
        war.command(0, 4);   // 待机: in the enemy's phase 祖茂 attacks 张飞 next to him
        // The war stops in the enemy's phase, where 祖茂 attacks.
        assertEquals(2, war.waitForPlayer());
        GameHost.press(Canvas.FIRE);
        BattleCanvas canvas = WarTest.skirmish();
        Skirmish fight = canvas.battle;
        assertSame(zuMao, fight.enemyGeneral);
        // Our side's three troop slots hold 700 soldiers between them.
        assertEquals(700, fight.attackerTroops[1] + fight.attackerTroops[2] + fight.attackerTroops[3]);
        war.fightToResult(canvas);
        // Either 祖茂 dies (result 1, hp 0) or the skirmish ends with result 3, and his status is
        // then 3 or 2 to match.
        assertTrue("result " + fight.resultCode, fight.resultCode == 1 ? zuMao.hp == 0 : fight.resultCode == 3);
        assertEquals(fight.resultCode == 1 ? 3 : 2, war.battle.enemyStatus[1]);
        assertEquals(0, war.waitForPlayer());   // the enemy's phase goes on to the player's
    }

    @Test
    public void retreatOrderTakesTheGeneralOffTheGrid() throws Exception {
        war.startWar(1);
        BattleCanvas canvas = war.attack(war.place(0, 0, 1));
        GameHost.press(Canvas.FIRE);
        // FIRE opens the order phase, and one RIGHT sets row 0's order to 2, the retreat.
        assertEquals(2, canvas.battle.phase);
        GameHost.press(Canvas.RIGHT);
        assertEquals(2, canvas.battle.orders[0]);
        GameHost.press(Canvas.FIRE);

        war.fightToResult(canvas);
        // Result 6 clears both generals' status to 0 and raises no alert on the war view.
        assertEquals(6, canvas.battle.resultCode);
        assertEquals(0, war.battle.myStatus[0]);
        assertEquals(0, war.battle.enemyStatus[0]);
        assertEquals(0, war.view.alertCode);
    }

    /** 挑战 from the order screen: row 0 set to 计策, the second tactic, its message dismissed; returns the duel. */
    DuelCanvas challenge(BattleCanvas canvas) {
        GameHost.press(Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            GameHost.press(Canvas.RIGHT);
        }
        assertEquals(4, canvas.battle.orders[0]);
        GameHost.press(Canvas.FIRE);
        assertTrue(canvas.tacticMenuOpen);
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.FIRE);
        // critRate now holds 张飞's 12 tactic points less the challenge's 5.
        assertEquals(12 - 5, MovableUnit.critRate);   // 张飞's tactic points less the challenge's
        GameHost.press(Canvas.FIRE);
        return GameHost.waitFor(DuelCanvas.class, 2000);
    }

    /** 张飞 without soldiers challenges 韩当, strong enough to accept, wounded. */
    BattleCanvas attackUnarmed() throws Exception {
        war.startWar(1);
        // Without soldiers 张飞 can only duel. Force 90 makes 韩当 accept, and 8 hp leaves him easy to
        // kill.
        war.team[0].soldiers = 0;
        war.battle.enemyUnits[0].force = 90;
        war.battle.enemyUnits[0].hp = 8;
        return war.attack(war.place(0, 0, 1));
    }

    @Test
    public void challengeOpensADuelThatKillsTheEnemyGeneral() throws Exception {
        BattleCanvas canvas = attackUnarmed();
        DuelCanvas duel = challenge(canvas);
        long end = System.currentTimeMillis() + 30000;
        // FIRE is pressed only while the intro or an animation waits for it, until the skirmish
        // records a result or 30 seconds pass.
        while (canvas.battle.resultCode == 0) {
            assertTrue("the duel did not end", System.currentTimeMillis() < end);
            if (duel.animState > 0 || duel.showIntro) {
                GameHost.press(Canvas.FIRE);
            }
            Thread.sleep(10);
        }
        assertEquals(1, canvas.battle.resultCode);
        assertEquals(0, war.battle.enemyUnits[0].hp);
        assertSame(canvas, GameHost.waitFor(BattleCanvas.class, 2000));
        war.fightToResult(canvas);
        assertEquals(3, war.battle.enemyStatus[0]);
    }

    /** 劝降 in the duel; waits for its outcome's animState (2 won over, 100 refused). */
    static void persuade(DuelCanvas duel, int animState) throws InterruptedException {
        // Three RIGHTs reach 劝降. The test waits for the intro to close before confirming, then
        // waits for the given animState.
        for (int i = 0; i < 3; i++) {
            GameHost.press(Canvas.RIGHT);
        }
        GameHost.press(Canvas.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (duel.showIntro) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        GameHost.press(Canvas.FIRE);
        while (duel.animState != animState) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void aWoundedDisloyalGeneralIsPersuadedInTheDuel() throws Exception {
        BattleCanvas canvas = attackUnarmed();
        // High intellect against loyalty 50 makes the persuasion succeed.
        war.team[0].intellect = 90;
        war.battle.enemyUnits[0].loyalty = 50;
        DuelCanvas duel = challenge(canvas);
        persuade(duel, 2);
        assertEquals("劝降成功!", duel.message);
        GameHost.press(Canvas.FIRE);
        assertSame(canvas, GameHost.waitFor(BattleCanvas.class, 2000));
        assertEquals(3, canvas.battle.resultCode);
        war.fightToResult(canvas);
        assertEquals(2, war.battle.enemyStatus[0]);
    }

    @Test
    public void theEnemyGeneralCastsATacticInASkirmish() throws Exception {
        war.startWar(1);
        General enemy = war.to.units[0];
        enemy.force = 100;
        enemy.intellect = 100;
        war.team[0].intellect = 0;
        BattleCanvas canvas = war.attack(war.place(0, 0, 1));
        Skirmish fight = canvas.battle;
        long end = System.currentTimeMillis() + 30000;
        // Waits for the defender to cast, and fails if the skirmish ends first.
        while (fight.defenderState == 0) {
            assertTrue("the enemy general cast nothing", fight.resultCode == 0 && System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // his tactic's label, in red left of his name
        int[] pixels = GameHost.render(canvas);
        // Counts pixels where red exceeds green by more than 0x60, in a band left of the enemy's
        // name. Rows are 176 pixels wide, matching render's image.
        int red = 0;
        for (int y = 180; y < 196; y++) {
            for (int x = 100; x < 125; x++) {
                red += ((pixels[y * 176 + x] >> 16) & 0xFF) - ((pixels[y * 176 + x] >> 8) & 0xFF) > 0x60 ? 1 : 0;
            }
        }
        assertTrue(red > 0);
        // our general withdraws: the skirmish ends
        GameHost.press(Canvas.FIRE);
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.FIRE);
        war.fightToResult(canvas);
    }

    @Test
    public void aFailedPersuasionLetsTheEnemyChooseHisMove() throws Exception {
        BattleCanvas canvas = attackUnarmed();
        war.team[0].hp = 10;   // so weak that the enemy may try to win him over
        war.battle.enemyUnits[0].loyalty = 100;
        DuelCanvas duel = challenge(canvas);
        GameData.rules.random.setSeed(3);   // his roll says: persuade
        persuade(duel, 100);
        assertEquals("劝降失败!", duel.message);
        // After the refusal the enemy chooses move 3.
        assertEquals(3, duel.enemyAction);
    }
}
