package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Jobs 13 and 14: a skirmish on the 7 x 16 grid and a duel, each ending with its result applied to the battle. */
public class SkirmishTest {

    Battle2 battle;

    @Before
    public void setUp() {
        LordSelectCanvas title = NewGameTest.title();
        title.initGame();
        GameData.rules = new GameEngine();
        GameData.rules.initRandom();
        ImageCache.loadCommonImages();
        ImageCache.loadBattleImages();
        battle = new Battle2() {
            public void onUnitActed(General general, byte action, boolean playerSide) {
            }

            public void onTurnChanged(boolean playerSide) {
            }

            public void onBattleStart() {
            }
        };
        battle.sango = GameHost.midlet;
        battle.myUnits = new General[] {general(1, 90, 300, 90)};
        battle.enemyUnits = new General[] {general(2, 20, 0, 6)};
        battle.myUnitCount = 1;
        battle.enemyUnitCount = 1;
        battle.myPositions = new Position[] {cell(5, 5)};
        battle.enemyPositions = new Position[] {cell(6, 5)};
        battle.myStatus = new byte[1];
        battle.enemyStatus = new byte[1];
        BattleMap.cells[5][5] = 0x40;
        BattleMap.cells[5][6] = (byte) 0x80;
        battle.view = new BattleCanvas2(battle, GameHost.midlet);
    }

    static General general(int id, int force, int soldiers, int hp) {
        General g = new General();
        g.id = (short) id;
        g.name = GameData.generals[id].name;
        g.force = (byte) force;
        g.command = (byte) force;
        g.intellect = 30;
        g.speed = 5;
        g.unitType = 1;
        g.soldiers = (short) soldiers;
        g.hp = (byte) hp;
        g.maxHp = 90;
        return g;
    }

    static Position cell(int x, int y) {
        Position p = new Position();
        p.x = (byte) x;
        p.y = (byte) y;
        return p;
    }

    /** The player attacks as BattleCanvas2.attackCell does; the formation screen is confirmed and the grid set up. */
    BattleCanvas attack() {
        new AttackAnimation(battle.view, GameHost.midlet, battle.myUnits[0], battle.enemyUnits[0], true, (byte) 1);
        BattleCanvas canvas = GameHost.waitFor(BattleCanvas.class, 2000);
        GameHost.press(Canvas.FIRE);
        // the device paints the canvas: the first paint sets the grid up and starts the engine
        long end = System.currentTimeMillis() + 5000;
        while (canvas.battle.phase == 0) {
            assertTrue("the skirmish did not start", System.currentTimeMillis() < end);
            sleep(10);
        }
        return canvas;
    }

    /** The device paints the skirmish until it has a result; the player acknowledges it and is back on the map. */
    void fightToResult(BattleCanvas canvas) {
        long end = System.currentTimeMillis() + 60000;
        while (!canvas.battleOver) {
            assertTrue("no result", System.currentTimeMillis() < end);
            sleep(20);
        }
        GameHost.press(Canvas.FIRE);
        GameHost.waitFor(BattleCanvas2.class, 2000);
        GameHost.render(battle.view);
        assertSame(battle.view, GameHost.current());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void squadsAdvanceAndDefeatTheEnemyGeneral() {
        BattleCanvas canvas = attack();
        AttackAnimation fight = canvas.battle;
        assertEquals(4, fight.partyCount);
        assertEquals(300, fight.attackerTroops[1] + fight.attackerTroops[2] + fight.attackerTroops[3]);
        assertEquals(0x40, fight.map[fight.partyUnits[0].position.y][0] & 0x40);

        fightToResult(canvas);
        if (fight.resultCode == 1) {
            assertEquals(0, battle.enemyUnits[0].hp);
            assertEquals(3, battle.enemyStatus[0]);
        } else {
            assertEquals(3, fight.resultCode);
            assertEquals(2, battle.enemyStatus[0]);
        }
        assertEquals(5, battle.view.alertCode);
        assertEquals(0, battle.myStatus[0]);
    }

    @Test
    public void retreatOrderTakesTheGeneralOffTheGrid() {
        BattleCanvas canvas = attack();
        GameHost.press(Canvas.FIRE);
        assertEquals(2, canvas.battle.phase);
        GameHost.press(Canvas.RIGHT);
        assertEquals(2, canvas.battle.orders[0]);
        GameHost.press(Canvas.FIRE);

        fightToResult(canvas);
        assertEquals(6, canvas.battle.resultCode);
        assertEquals(0, battle.myStatus[0]);
        assertEquals(0, battle.enemyStatus[0]);
        assertEquals(0, battle.view.alertCode);
    }

    /** 挑战 from the order screen: row 0 set to 计策, the second tactic, its message dismissed; returns the duel. */
    BattleCanvas4 challenge(BattleCanvas canvas) {
        GameHost.press(Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            GameHost.press(Canvas.RIGHT);
        }
        assertEquals(4, canvas.battle.orders[0]);
        GameHost.press(Canvas.FIRE);
        assertTrue(canvas.tacticMenuOpen);
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.FIRE);
        assertEquals(11 - 5, MovableUnit.critRate);
        GameHost.press(Canvas.FIRE);
        return GameHost.waitFor(BattleCanvas4.class, 2000);
    }

    @Test
    public void challengeOpensADuelThatKillsTheEnemyGeneral() {
        battle.myUnits[0].soldiers = 0;
        battle.enemyUnits[0].force = 90;
        battle.enemyUnits[0].hp = 8;
        BattleCanvas canvas = attack();
        BattleCanvas4 duel = challenge(canvas);
        long end = System.currentTimeMillis() + 30000;
        while (canvas.battle.resultCode == 0) {
            assertTrue("the duel did not end", System.currentTimeMillis() < end);
            if (duel.animState > 0 || duel.showIntro) {
                GameHost.press(Canvas.FIRE);
            }
            sleep(20);
        }
        assertEquals(1, canvas.battle.resultCode);
        assertEquals(0, battle.enemyUnits[0].hp);
        assertSame(canvas, GameHost.waitFor(BattleCanvas.class, 2000));
        fightToResult(canvas);
        assertEquals(3, battle.enemyStatus[0]);
    }

    @Test
    public void aWoundedDisloyalGeneralIsPersuadedInTheDuel() {
        battle.myUnits[0].soldiers = 0;
        battle.myUnits[0].intellect = 90;
        battle.enemyUnits[0].force = 90;
        battle.enemyUnits[0].hp = 8;
        battle.enemyUnits[0].loyalty = 50;
        BattleCanvas canvas = attack();
        BattleCanvas4 duel = challenge(canvas);
        for (int i = 0; i < 3; i++) {
            GameHost.press(Canvas.RIGHT);
        }
        GameHost.press(Canvas.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (duel.showIntro) {
            assertTrue(System.currentTimeMillis() < end);
            sleep(10);
        }
        GameHost.press(Canvas.FIRE);
        while (duel.animState != 2) {
            assertTrue(System.currentTimeMillis() < end);
            sleep(10);
        }
        assertEquals("劝降成功!", duel.message);
        GameHost.press(Canvas.FIRE);
        assertSame(canvas, GameHost.waitFor(BattleCanvas.class, 2000));
        assertEquals(3, canvas.battle.resultCode);
        fightToResult(canvas);
        assertEquals(2, battle.enemyStatus[0]);
    }

    @Test
    public void theEnemyGeneralCastsATacticInASkirmish() throws Exception {
        WarTest war = new WarTest();
        war.startWar(1);
        General enemy = war.to.units[0];
        enemy.force = 100;
        enemy.intellect = 100;
        war.team[0].intellect = 0;
        BattleCanvas canvas = GameHost.attackCommander(war, 0);
        AttackAnimation fight = canvas.battle;
        long end = System.currentTimeMillis() + 30000;
        while (fight.defenderState == 0) {
            assertTrue("the enemy general cast nothing", fight.resultCode == 0 && System.currentTimeMillis() < end);
            sleep(10);
        }
        // his tactic's label, in red left of his name
        int[] pixels = GameHost.render(canvas);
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
        battle = war.battle;
        fightToResult(canvas);
    }
}
