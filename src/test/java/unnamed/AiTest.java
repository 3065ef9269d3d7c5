/*
 * Drives AiController on a loaded world. Some tests run plans and turns directly and check
 * conscription, transports, conquest, moving generals and poaching. Others play a war against the
 * player's city through the real canvases via GameHost. worldAtPeaceWithThePlayer makes the
 * player's cities too strong to attack, and attackOnThePlayer runs declareWar on its own thread
 * while the test thread presses keys. lastBanner, retreatToTheEnd and starve drive the defence to
 * its end. Several tests fix GameData.rules.random with setSeed so the outcome repeats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 15: the computer lords' plans and wars. */
public class AiTest {

    /**
     * Identity check over the first cityCount entries only.
     */
    static boolean lists(Region region, City city) {
        for (byte i = 0; i < region.cityCount; i++) {
            if (region.cities[i] == city) {
                return true;
            }
        }
        return false;
    }

    /** A loaded world whose player's cities look too strong to attack, so no defence stops these tests. */
    static GameThread worldAtPeaceWithThePlayer() {
        GameThread thread = TurnsTest.loadedWorld();
        // Cities 1 to 36; index 0 is never touched.
        for (byte i = 1; i < 37; i++) {
            if (GameData.cities[i].lordId == thread.localSide.ownerId) {
                GameData.cities[i].totalSoldiers = 9999;
            }
        }
        return thread;
    }

    @Test
    public void aComputerLordConscriptsAndHisGeneralsHoldTheCitysSoldiers() {
        GameThread thread = worldAtPeaceWithThePlayer();
        AiController ai = new AiController(thread, new GameController());
        City capital = GameData.cities[19];
        // generals at 0, 0, 500 and 1000 soldiers; 50 gold buys 200 more
        capital.units[0].soldiers = 0;
        capital.units[1].soldiers = 0;
        capital.units[2].soldiers = 500;
        capital.units[3].soldiers = 1000;
        capital.totalSoldiers = 1500;
        capital.reserveSoldiers = 0;
        capital.gold = 50;
        // Up to 100 plan runs, stopping at the first that spends gold.
        for (int i = 0; i < 100 && capital.gold == 50; i++) {
            ai.runPlans(GameData.regions[2]);
        }
        assertEquals(10, capital.gold);
        int sum = 0;
        for (byte i = 0; i < capital.unitCount; i++) {
            sum += capital.units[i].soldiers;
        }
        // Whatever was bought, the city total must equal the sum over its generals.
        assertEquals(capital.totalSoldiers, sum);
    }

    @Test
    public void aComputerLordsTransportLeavesThePlayersCityAlone() {
        GameThread thread = worldAtPeaceWithThePlayer();
        GameData.rules.random.setSeed(1);   // no general joins 江夏 to march it out before a transport comes
        AiController ai = new AiController(thread, new GameController());
        City jiangxia = GameData.cities[21];
        City jingzhou = GameData.cities[14];
        jiangxia.gold = 100;
        jiangxia.grain = 100;
        jiangxia.unitCount = 2;   // too few to march out on a war of its own before a transport comes
        short gold = jingzhou.gold;
        short grain = jingzhou.grain;
        // Plans run until a transport changes the grain or 100 tries pass; city 14's stores must
        // stay as they were.
        for (int i = 0; i < 100 && jiangxia.grain == 100; i++) {
            ai.runPlans(GameData.regions[4]);
        }
        assertTrue(jiangxia.grain > 100);
        assertEquals(gold, jingzhou.gold);
        assertEquals(grain, jingzhou.grain);
    }

    @Test
    public void aComputerLordTakesAWeakCityOfAnother() {
        GameThread thread = worldAtPeaceWithThePlayer();
        AiController ai = new AiController(thread, new GameController());
        City city = GameData.cities[20];
        for (byte i = 0; i < city.unitCount; i++) {
            city.units[i].soldiers = 0;
        }
        city.totalSoldiers = 0;
        General governor = city.units[0];
        // With every soldier gone, up to 300 turns are given for lord 2 to take the city.
        for (int i = 0; i < 300 && city.lordId != 2; i++) {
            ai.takeTurn(GameData.regions[2]);
        }
        assertEquals(2, city.lordId);
        assertTrue(lists(GameData.regions[2], city));
        assertFalse(lists(GameData.regions[3], city));
        // The new governor is units[0], the old one has left the city and governs city 28.
        assertEquals(city.governorId, city.units[0].id);
        for (byte i = 0; i < city.unitCount; i++) {
            assertTrue(city.units[i] != governor);
        }
        assertEquals(governor.id, GameData.cities[28].governorId);
    }

    @Test
    public void aComputerLordMovesGeneralsOnPastAnInlandFirstCity() {
        GameThread thread = worldAtPeaceWithThePlayer();
        AiController ai = new AiController(thread, new GameController());
        Region r = GameData.regions[7];
        City liangzhou = GameData.cities[3];
        // 马腾 takes the empty 1 and 6: his first city 凉州 borders only his own, 天水 (two generals) still an enemy
        for (int k : new int[] {1, 6}) {
            GameData.cities[k].lordId = r.ownerId;
            r.cities[r.cityCount++] = GameData.cities[k];
        }
        // Plans run until city 3 loses a general; only one may stay.
        for (int i = 0; i < 200 && liangzhou.unitCount == 4; i++) {
            ai.runPlans(r);
        }
        assertEquals(1, liangzhou.unitCount);
    }

    @Test
    public void aComputerLordPoachesFromACityOfTenGenerals() {
        GameThread thread = worldAtPeaceWithThePlayer();
        CityCommandsTest.luck();
        AiController ai = new AiController(thread, new GameController());
        City chenliu = GameData.cities[19], jizhou = GameData.cities[20];
        // Free generals from other cities join city 20 until it holds ten.
        for (byte i = 1; jizhou.unitCount < 10; i++) {
            City o = GameData.cities[i];
            if (o.freeCount > 0) jizhou.units[jizhou.unitCount++] = o.freeGenerals[--o.freeCount];   // free generals join 冀州
        }
        General last = jizhou.units[9];
        // Low loyalty on the tenth general lets the transfer succeed.
        last.loyalty = 10;
        ai.transferGeneral(chenliu, jizhou, chenliu.units[0], last);
        assertEquals(9, jizhou.unitCount);
        assertTrue(CityCommandsTest.serves(chenliu, last));
    }

    /** 董卓 marches from 洛阳 on the player's 豫州; returns the battle map of the player's defence. */
    static BattleCanvas2 attackOnThePlayer() {
        GameThread thread = TurnsTest.loadedWorld();
        GameData.rules.random.setSeed(1);   // armies deployed where the attackers reach nobody in their first phase
        GameController controller = new GameController();
        thread.session = controller;
        thread.currentSide = GameData.regions[5];
        controller.startGame(GameHost.midlet, thread.localSide, thread);
        final AiController ai = new AiController(thread, controller);
        // Fixes the war's source and target cities: 13 and the player's 23.
        ai.target.officer = GameData.cities[13];
        ai.target.other = GameData.cities[23];
        // declareWar runs on its own thread, so this thread can answer the canvases it shows.
        new Thread() {
            public void run() {
                ai.declareWar(GameData.regions[5], 0);
            }
        }.start();
        EventCanvas banner = GameHost.waitFor(EventCanvas.class, 2000);
        assertEquals(1, banner.eventType);
        GameHost.press(Canvas.FIRE);
        BattleCanvas2 view = GameHost.waitFor(BattleCanvas2.class, 5000);
        // a second key that reached the banner late
        GameHost.call(banner, "keyPressed", int.class, Integer.valueOf(banner.getKeyCode(Canvas.FIRE)));
        // One FIRE per general of city 23.
        for (int i = 0; i < GameData.cities[23].unitCount; i++) {
            GameHost.render(view);
            GameHost.press(Canvas.FIRE);
        }
        return view;
    }

    /** Closes the war's last banner; returns its type. */
    static int lastBanner() {
        EventCanvas banner = GameHost.waitFor(EventCanvas.class, 10000);
        GameHost.press(Canvas.FIRE);
        // Returns only once the map is shown again.
        GameHost.waitFor(MapCanvas.class, 5000);
        return banner.eventType;
    }

    /** Answers each retreat prompt until the defence's last banner. */
    static void retreatToTheEnd(BattleCanvas2 view) throws Exception {
        // A 30 second limit keeps a stuck defence from hanging the test.
        long end = System.currentTimeMillis() + 30000;
        while (!(GameHost.current() instanceof EventCanvas)) {
            assertTrue("the defence did not end", System.currentTimeMillis() < end);
            // FIRE is pressed only while a retreat prompt is open, polling every 50 ms.
            if (view.retreatMode) {
                GameHost.render(view);
                GameHost.press(Canvas.FIRE);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void theLordHoldsHisCityWhenTheAttackersCommanderFalls() {
        BattleCanvas2 view = attackOnThePlayer();
        // The attackers' commander falls, and the defence ends with banner 4 and city 23 still the
        // lord 1's.
        view.battle.markUnitDefeated(view.battle.enemyUnits[0], false);
        view.clearModes();
        GameHost.press(Canvas.FIRE);
        assertEquals(4, lastBanner());
        assertEquals(1, GameData.cities[23].lordId);
    }

    /** The defenders' last grain: the commander waits, the food runs out and each general retreats; the defence is lost. */
    static void starve(BattleCanvas2 view) throws Exception {
        Battle2 battle = view.battle;
        // One unit of food left.
        battle.myTroops = 1;
        // Puts the cursor on the commander's cell, relative to the view's scroll.
        view.cursorCol = (byte) (battle.myPositions[0].x - view.viewX);
        view.cursorRow = (byte) (battle.myPositions[0].y - view.viewY);
        GameHost.press(Canvas.FIRE);
        // Four steps right in the menu before FIRE picks the command.
        for (int k = 0; k < 4; k++) {
            GameHost.press(Canvas.RIGHT);
        }
        GameHost.press(Canvas.FIRE);
        retreatToTheEnd(view);
        assertEquals(5, lastBanner());
    }

    @Test
    public void theLordLosesHisCityWhenHisFoodRunsOut() throws Exception {
        BattleCanvas2 view = attackOnThePlayer();
        Battle2 battle = view.battle;
        starve(view);
        assertEquals(5, GameData.cities[23].lordId);
        // the attackers' gold and grain are the lost city's; its own left with the defenders
        assertEquals(battle.enemyInitialTroops, GameData.cities[23].gold);
        assertEquals(battle.enemyTroops, GameData.cities[23].grain);
    }

    @Test
    public void theLordsCapturedCommanderJoinsTheWinners() throws Exception {
        BattleCanvas2 view = attackOnThePlayer();
        General commander = view.battle.myUnits[0];
        view.battle.markUnitCaptured(commander, true);
        retreatToTheEnd(view);
        assertEquals(5, lastBanner());
        City lost = GameData.cities[23];
        // The captured commander is the last general of the lost city and serves in no other city.
        assertEquals(commander, lost.units[lost.unitCount - 1]);
        for (byte i = 1; i < 37; i++) {
            for (byte k = 0; GameData.cities[i] != lost && k < GameData.cities[i].unitCount; k++) {
                assertTrue(GameData.cities[i].units[k] != commander);
            }
        }
    }

    @Test
    public void aGeneralCapturedInALostDefenceJoinsTheWinners() throws Exception {
        BattleCanvas2 view = attackOnThePlayer();
        General captured = view.battle.myUnits[1];
        // The capture happens before the food runs out, so the general must still end up with the
        // winners.
        view.battle.markUnitCaptured(captured, true);
        starve(view);
        assertTrue("the captured general serves the winners' city", CityCommandsTest.serves(GameData.cities[23], captured));
    }
}
