package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 12: 战争 from a city, the battle map, the enemy's phase, and the war's end. */
public class WarTest {

    static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT, F = Canvas.FIRE;

    CityCommandsTest city = new CityCommandsTest();
    GameController controller;
    City from;
    City to;
    General[] team;
    BattleCanvas2 view;
    Battle battle;

    /**
     * A new game as 刘备: on 荆州's city screen 军事/战争 marches 张飞 (commander) and 关羽 with 500 grain
     * on 孙坚's 江夏, left with enemyCount generals; both deploy where they stand.
     */
    void startWar(int enemyCount) {
        city.startIn();
        controller = city.game;
        from = city.jingzhou;
        to = city.jiangxia;
        // Only the first enemyCount generals of 江夏 stay in the city.
        to.unitCount = (byte) enemyCount;
        // team[0] is 张飞, the commander, and team[1] is 关羽.
        team = new General[] {from.units[2], from.units[1]};
        city.command(0, 1);
        city.drive(MapCanvas.class, R, R, D, D, F);   // 江夏
        city.drive(TeamSelectCanvas.class, D, F, D, F, D, D, F, F, D, F, D, F, F);   // 关羽, 张飞, 决定, 是; 张飞 commands
        city.drive(SupplyCanvas.class, F, R, F, L, L, U, U, U, U, U, F, D, F);   // no gold, 500 grain, 是
        city.message();
        view = GameHost.waitFor(BattleCanvas2.class, 5000);
        battle = (Battle) view.battle;
        // Leaving this block proves the lock was free. Without it, the asserts below could run
        // before the phase is set up.
        synchronized (battle) {
            // the battle thread holds it until the player's first phase is set up (机动力)
        }
        assertEquals(2, from.unitCount);
        assertEquals(500, battle.myTroops);
        assertEquals(2, GameData.backgroundMusic.currentTrack);
        // deploy: each general confirms where it stands
        for (int i = 0; i < 2; i++) {
            GameHost.render(view);
            GameHost.press(F);
        }
        assertTrue(view.allMoved);
    }

    /** Puts the cursor on the player's general i and gives the menu command (0 inspect .. 4 wait, 5 retreat). */
    void command(int i, int menuIndex) {
        // The cursor is in view coordinates: the map position less the view's scroll offset.
        view.cursorCol = (byte) (battle.myPositions[i].x - view.viewX);
        view.cursorRow = (byte) (battle.myPositions[i].y - view.viewY);
        GameHost.press(Canvas.FIRE);
        assertTrue(view.menuOpen);
        for (int k = 0; k < menuIndex; k++) {
            GameHost.press(Canvas.RIGHT);
        }
        GameHost.press(Canvas.FIRE);
    }

    /** Puts enemy general e on plain ground dx cells right of our general i (left if ours stands there); returns dx. */
    int place(int e, int i, int dx) {
        Position mine = battle.myPositions[i];
        // 0x40 marks one of our generals on a cell.
        if ((BattleMap.cells[mine.y][mine.x + dx] & 0x40) != 0) {
            dx = -dx;
        }
        Position p = battle.enemyPositions[e];
        // The low six bits hold the terrain, and & 63 clears the 0x40 and 0x80 flags. Worked: 0x47
        // becomes 7.
        BattleMap.cells[p.y][p.x] &= 63;
        p.x = (byte) (mine.x + dx);
        p.y = mine.y;
        // 0x80 with terrain 0 puts the enemy on plain ground, whatever the cell held before.
        BattleMap.cells[p.y][p.x] = (byte) 0x80;
        return dx;
    }

    /** 攻击 from the player's first general on the enemy next to him (dx 1 right, -1 left). */
    BattleCanvas attack(int dx) throws InterruptedException {
        command(0, 2);
        GameHost.press(dx > 0 ? R : L);
        GameHost.press(F);
        return skirmish();
    }

    /** The skirmish's formation screen is confirmed; the device paints it until the engine runs. */
    static BattleCanvas skirmish() throws InterruptedException {
        BattleCanvas canvas = GameHost.waitFor(BattleCanvas.class, 2000);
        // FIRE confirms the formation. Phase stays 0 until the engine runs.
        GameHost.press(F);
        long end = System.currentTimeMillis() + 5000;
        while (canvas.battle.phase == 0) {
            assertTrue("the skirmish did not start", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return canvas;
    }

    /** The device paints the skirmish until it has a result; the player acknowledges it and is back on the map. */
    void fightToResult(BattleCanvas canvas) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!canvas.battleOver) {
            assertTrue("no result", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        // FIRE acknowledges the result and must return to the same battle view.
        GameHost.press(F);
        assertSame(view, GameHost.waitFor(BattleCanvas2.class, 2000));
        GameHost.render(view);
    }

    /** Waits until the battle shows an alert (returns its code) or gives the player his phase (returns 0). */
    int waitForPlayer() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // The wait ends on either an alert or a redraw request, whichever comes first.
        while (view.alertCode == 0 && !battle.needsRedraw) {
            assertTrue("the enemy's phase did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        Thread.sleep(50);
        return view.alertCode;
    }

    @Test
    public void enemyCommanderFleesAndTheCityChangesHands() throws Exception {
        startWar(2);
        General commander = to.units[0];
        commander.soldiers = 50;
        commander.hp = 30;
        command(0, 4);
        // Alert 5 is the victory that assertConquered confirms.
        assertEquals(5, waitForPlayer());
        assertConquered();
    }

    @Test
    public void enemyCommanderFallsInTheSkirmishAndTheCityChangesHands() throws Exception {
        startWar(1);
        General commander = battle.enemyUnits[0];
        commander.soldiers = 0;
        commander.hp = 6;
        commander.intellect = 30;   // too dull to flee the grid
        GameData.rules.random.setSeed(1);   // the skirmish goes the same way each run: he falls before he reaches a squad of ours
        BattleCanvas canvas = attack(place(0, 0, 1));
        Skirmish fight = canvas.battle;
        assertEquals(700, fight.attackerTroops[1] + fight.attackerTroops[2] + fight.attackerTroops[3]);
        // Our first squad starts in column 0 of the skirmish map, and its cell carries the 0x40
        // flag.
        assertEquals(0x40, fight.map[fight.partyUnits[0].position.y][0] & 0x40);
        fightToResult(canvas);
        // 1: his 体力 is gone, he is defeated (3); or 3: surrounded, he is captured (2)
        assertTrue("result " + fight.resultCode, fight.resultCode == 1 ? commander.hp == 0 : fight.resultCode == 3);
        assertEquals(fight.resultCode == 1 ? 3 : 2, battle.enemyStatus[0]);
        // Victory leaves 张飞 with all 700 soldiers.
        assertEquals(700, team[0].soldiers);
        assertEquals(5, view.alertCode);
        assertConquered();
    }

    /** Confirms the victory alert; the city is the player's, with its army, and leaves the enemy's city list alone. */
    void assertConquered() {
        Region enemy = GameData.regions[battle.findTypeByCode(to.lordId)];
        // the conquered city first in the enemy's list, another one last
        for (byte c = 0; c < enemy.cityCount; c++) {
            if (enemy.cities[c] == to) {
                enemy.cities[c] = enemy.cities[0];
                enemy.cities[0] = to;
            }
        }
        // This is read after the swap, so kept is not the conquered city unless the enemy had only
        // one city.
        City kept = enemy.cities[enemy.cityCount - 1];
        int count = enemy.cityCount;
        GameHost.press(Canvas.FIRE);
        GameHost.waitFor(MainCanvas.class, 5000);
        assertEquals(controller.currentRegion.ownerId, to.lordId);
        assertEquals(team[0].id, to.governorId);
        assertEquals(team[0], to.units[0]);
        assertEquals(team[1], to.units[1]);
        // The conquered city is appended last to the player's list.
        assertEquals(to, controller.currentRegion.cities[controller.currentRegion.cityCount - 1]);
        assertEquals(count - 1, enemy.cityCount);
        boolean keptListed = false;
        for (byte c = 0; c < enemy.cityCount; c++) {
            assertFalse("the conquered city left the enemy's list", enemy.cities[c] == to);
            keptListed |= enemy.cities[c] == kept;
        }
        assertTrue("the enemy keeps its other cities", keptListed);
        assertEquals(1, GameData.backgroundMusic.currentTrack);
    }

    @Test
    public void foodRunsOutAndTheArmyRetreats() throws Exception {
        startWar(1);
        // With one unit of food, the army runs out during the enemy's phase and must retreat.
        battle.myTroops = 1;
        command(0, 4);
        assertEquals(0, waitForPlayer());
        GameHost.render(view);
        assertTrue(view.retreatMode);
        GameHost.press(Canvas.FIRE);
        // One FIRE for each retreating general.
        for (int i = 0; i < 2; i++) {
            GameHost.render(view);
            GameHost.press(Canvas.FIRE);
        }
        GameHost.waitFor(MainCanvas.class, 5000);
        assertFalse(to.lordId == controller.currentRegion.ownerId);
        // availableUnits[0] holds the index of the home city. The generals are appended there, 张飞
        // before 关羽.
        City home = GameData.cities[battle.availableUnits[0]];
        assertEquals(controller.currentRegion.ownerId, home.lordId);
        assertEquals(team[1], home.units[home.unitCount - 1]);
        assertEquals(team[0], home.units[home.unitCount - 2]);
    }

    @Test
    public void fireTacticBurnsSoldiers() throws Exception {
        startWar(1);
        General target = battle.enemyUnits[0];
        // The enemy stands two cells away, not next to 张飞.
        place(0, 0, 2);
        battle.myUnits[0].intellect = 100;
        target.intellect = 10;
        target.soldiers = 500;
        short soldiers = target.soldiers;
        command(0, 3);
        assertTrue(view.tacticMenu);
        GameHost.press(Canvas.FIRE);
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.FIRE);
        assertTrue(battle.message, battle.message.startsWith("士兵数减少 "));
        assertTrue(target.soldiers < soldiers);
        // "士兵数减少 " is six characters long, so substring(6) is the number of soldiers lost.
        assertEquals(soldiers - target.soldiers, Integer.parseInt(battle.message.substring(6)));
    }

    @Test
    public void enemyPhaseMovesTowardsUsAndSpendsFood() throws Exception {
        startWar(2);
        to.units[0].soldiers = 300;
        to.units[1].soldiers = 300;
        Position mover = battle.enemyPositions[1];
        Position aim = battle.myPositions[0];
        // Distance is counted in grid steps: |dx| + |dy|.
        int before = Math.abs(mover.x - aim.x) + Math.abs(mover.y - aim.y);
        short myFood = battle.myTroops;
        short enemyFood = battle.enemyTroops;
        command(0, 4);
        // needsRedraw is still false right after the command, so the wait below sees the enemy's
        // phase end.
        assertFalse(battle.needsRedraw);
        assertEquals(0, waitForPlayer());
        assertTrue(Math.abs(mover.x - aim.x) + Math.abs(mover.y - aim.y) < before);
        assertTrue(battle.myTroops < myFood);
        assertTrue(battle.enemyTroops < enemyFood);
    }

    @Test
    public void aCapturedCommanderGoesToTheWinnersCity() throws Exception {
        startWar(1);
        to.units[0].force = 90;
        BattleCanvas canvas = attack(place(0, 0, 1));
        // 挑战, then 投降 in the duel
        DuelCanvas duel = new SkirmishTest().challenge(canvas);
        // Five RIGHT presses reach 投降 in the duel's menu.
        for (int k = 0; k < 5; k++) {
            GameHost.press(Canvas.RIGHT);
        }
        GameHost.press(Canvas.FIRE);
        GameHost.render(duel);
        GameHost.press(Canvas.FIRE);
        GameHost.render(duel);
        // Surrender gives result 4.
        assertEquals(4, canvas.battle.resultCode);
        GameHost.waitFor(BattleCanvas.class, 2000);
        while (!canvas.battleOver) {
            Thread.sleep(20);
        }
        GameHost.press(Canvas.FIRE);
        // the other general retreats to the city the prompt offers
        GameHost.waitFor(BattleCanvas2.class, 2000);
        GameHost.render(view);
        GameHost.press(Canvas.FIRE);
        boolean listed = false;
        // The captured 张飞 must now be among 江夏's generals.
        for (byte k = 0; k < to.unitCount; k++) {
            listed |= to.units[k] == team[0];
        }
        assertTrue("the captured commander serves the winner's city", listed);
    }

    @Test
    public void enemyCommanderCastsOnAGeneralInRange() throws Exception {
        startWar(1);
        General commander = to.units[0];
        // With intellect 79, none of his tactics reaches terrain 2.
        commander.intellect = 79;
        commander.soldiers = 500;
        team[1].intellect = 10;
        // no tactic of his reaches our first general's ground (terrain 2); the second stands on plain ground
        Position first = battle.myPositions[0];
        Position near = battle.myPositions[1];
        // Worked: 0x42 is our flag with terrain 2, and 0x40 is our flag on plain ground.
        BattleMap.cells[first.y][first.x] = (byte) 0x42;
        BattleMap.cells[near.y][near.x] = (byte) 0x40;
        place(0, 1, 2);
        short soldiers = team[1].soldiers;
        command(1, 4);
        // Alert 4 comes with the enemy commander's cast on 关羽.
        assertEquals(4, waitForPlayer());
        assertTrue(battle.message, team[1].soldiers < soldiers);
    }

    @Test
    public void aGeneralCapturedBeforeTheRetreatServesTheWinnersCity() throws Exception {
        startWar(2);
        battle.markUnitCaptured(battle.enemyUnits[1], false);   // our prisoner is let go after our generals
        battle.markUnitCaptured(team[1], true);
        // Menu entry 5 is the retreat.
        command(0, 5);
        for (int i = 0; i < 2; i++) {   // 张飞 retreats, then the prisoner goes
            GameHost.render(view);
            GameHost.press(F);
        }
        GameHost.waitFor(MainCanvas.class, 5000);
        assertTrue("the captured general serves the winner's city", CityCommandsTest.serves(to, team[1]));
    }

    @Test
    public void cancellingTheCommandersRetreatLetsAnotherGeneralRetreatAlone() throws Exception {
        startWar(1);
        command(0, 5);   // 张飞's 撤退, taken back
        GameHost.pressKey(-7);
        command(1, 5);
        GameHost.render(view);
        GameHost.press(F);
        // 张飞 stays on the field with status 0, while 关羽 retreats with status 1.
        assertEquals(0, battle.myStatus[0]);
        assertEquals(1, battle.myStatus[1]);
        assertSame(view, GameHost.current());
    }

    @Test
    public void aGeneralWhoseMoveIsTakenBackCanBeCommandedAgain() throws Exception {
        startWar(1);
        command(0, 1);   // 张飞's 移动, taken back before a step
        // Two presses of -7 are needed here, against one for the retreat.
        GameHost.pressKey(-7);
        GameHost.pressKey(-7);
        command(0, 0);   // he can be picked again
        assertTrue(view.inspecting);
    }

    /** 张飞 (intellect 100, 机动力 20) casts the tactic at index on enemy general e next to him; returns the target. */
    General castOn(int e, int index) {
        int dx = place(e, 0, 1);
        battle.myUnits[0].intellect = 100;
        // myMorale is the 机动力 the tactics spend.
        battle.myMorale = 20;
        command(0, 3);
        for (int k = 0; k < index; k++) {
            GameHost.press(R);
        }
        GameHost.press(F);
        // The target is chosen in the direction where place put the enemy.
        GameHost.press(dx > 0 ? R : L);
        GameHost.press(F);
        return battle.enemyUnits[e];
    }

    @Test
    public void fallingRocksCostSoldiersAndStrength() throws Exception {
        startWar(1);
        General target = battle.enemyUnits[0];
        target.intellect = 10;
        short soldiers = target.soldiers;
        byte hp = target.hp;
        Position mine = battle.myPositions[0];
        // Worked: 0x47 is our flag with terrain 7.
        BattleMap.cells[mine.y][mine.x] = (byte) 0x47;   // 落石 is cast from the mountains
        castOn(0, 9);
        assertTrue(battle.message, target.soldiers < soldiers);
        assertTrue(battle.message, target.hp < hp);
    }

    @Test
    public void aFullArmyTakesTheWonOverGeneralPrisoner() throws Exception {
        startWar(2);
        for (byte i = 2; i < 10; i++) {   // eight more generals, already gone from the field
            // Slots 2..9 take generals 82..89, all with status 1, which makes ten.
            battle.myUnits[i] = GameData.generals[80 + i];
            battle.myPositions[i] = new Position();
            battle.myStatus[i] = 1;
        }
        battle.myUnitCount = 10;
        castOn(1, 8);   // 笼络
        // With ten generals the army is full. The won-over general is not added and stays a
        // prisoner (status 2).
        assertEquals(10, battle.myUnitCount);
        assertEquals(2, battle.enemyStatus[1]);
    }

    @Test
    public void theEnemyFindsAWayRoundAGeneralOnTheBottomRow() throws Exception {
        startWar(2);
        Position mine = battle.myPositions[0];
        BattleMap.cells[mine.y][mine.x] &= 63;
        // Column 12 on the last row. The enemy general goes 8 cells left of it and the commander 7
        // cells left, between the two.
        mine.x = 12;
        mine.y = BattleMap.height - 1;
        BattleMap.cells[mine.y][mine.x] = (byte) 0x40;
        place(1, 0, -8);
        place(0, 0, -7);   // the enemy commander stands in his way
        command(1, 4);
        // Only the end of the enemy's phase within the deadline is checked.
        waitForPlayer();
    }
}
