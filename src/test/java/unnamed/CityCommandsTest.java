/*
 * Plays a new game as the lord of region 1 by pressing keys on the real screens, and checks the
 * city, general and region figures each city command changes. startIn builds the game state
 * directly instead of going through the title screen, moves the world-map cursor, then opens a
 * city screen. drive waits for the next screen of a given type and sends it keys. command and pick
 * build the key sequences for the city menu and for the general lists. The assertions rest on the
 * figures of a fresh game, such as 2658 gold, 3634 grain and 3 remaining days in 荆州.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The city commands (军事, 人事, 内政, 战略, 集市) as a player runs them: the
 * player's lord 刘备 (region 1) on his city screen in 荆州, keys into the
 * city screen's menu and into each screen the action table opens.
 */
public class CityCommandsTest {

    /**
     * Short aliases for the MIDP game actions keep the key sequences readable; key turns each one
     * into the device's key code.
     */
    static final int U = Canvas.UP, D = Canvas.DOWN, L = Canvas.LEFT, R = Canvas.RIGHT, F = Canvas.FIRE;

    /**
     * startIn reassigns these after every start, so they point at the objects of the game just
     * built rather than at an earlier test's.
     */
    GameController game;
    City jingzhou, yuzhou, jiangxia;

    /** A new game as 刘备 on the world map, the cursor on 荆州: moves go to another own city, FIRE opens its city screen. */
    void startIn(int... moves) {
        // GameHost.start destroys any running MIDlet and starts a new one, so every call begins a
        // fresh game.
        GameHost.start();
        GameData.gameMode = 1;
        new LordSelectCanvas(GameHost.midlet).initGame();
        // The game thread is created for region 1 and a new game starts at once, without the
        // lord-selection screen.
        GameThread thread = new GameThread(GameHost.midlet, GameData.regions[1]);
        thread.startNewGame();
        // Handing the turn to the local side makes the player's commands available without waiting
        // for the computer lords.
        thread.currentSide = thread.localSide;
        game = thread.session;
        // This shows the world map, and the drive call below waits for that MapCanvas.
        game.enterRegionMenu();
        jingzhou = GameData.cities[14];
        yuzhou = GameData.cities[23];
        jiangxia = GameData.cities[21];
        // The moves run on the map before FIRE, so startIn(R, R, U, U, U) opens 豫州 instead of 荆州.
        drive(MapCanvas.class, moves);
        key(last, F);
    }

    @Before
    public void setUp() {
        startIn();
    }

    /**
     * The screen drive handled most recently. Comparing against it tells a newly shown screen
     * apart from one still on display.
     */
    Canvas last;

    /** Waits for a new screen of a type (not the one driven last), presses the keys on it. */
    Canvas drive(Class<? extends Canvas> type, int... actions) {
        // Two-second limit. The assertion inside the loop fails the test when it runs out.
        long end = System.currentTimeMillis() + 2000;
        Object shown;
        // A matching screen that is the very object driven last counts as the old screen, so the
        // loop keeps waiting. MapCanvas and MainCanvas are accepted even then, because a command
        // can return to the same map or city screen instance.
        while (!type.isInstance(shown = GameHost.current()) || (shown == last && type != MapCanvas.class && type != MainCanvas.class)) {
            assertTrue("waited for " + type.getName() + ", the screen is " + shown, System.currentTimeMillis() < end);
            Thread.yield();
        }
        last = (Canvas) shown;
        for (int a : actions) {
            // Painting before every key also runs each screen's paint code, so an exception there
            // fails the test.
            GameHost.render(last);   // each screen on the way paints
            key(last, a);
        }
        return last;
    }

    static void key(Canvas c, int action) {
        // Calls the canvas's keyPressed directly on the test thread, with the key code the device
        // maps to the game action.
        GameHost.call(c, "keyPressed", int.class, Integer.valueOf(c.getKeyCode(action)));
    }

    /** Opens the city menu's column and row and runs the command. */
    void command(int column, int row) {
        // The sequence is column RIGHTs, one UP, row RIGHTs, then FIRE. For example, command(3, 1)
        // gives R, R, R, U, R, F, which is 3 + 1 + 2 keys.
        int[] k = new int[column + row + 2];
        for (int i = 0; i < column; i++) {
            k[i] = R;
        }
        k[column] = U;
        for (int i = 0; i < row; i++) {
            k[column + 1 + i] = R;
        }
        k[column + row + 1] = F;
        drive(MainCanvas.class, k);
    }

    /** Marks the general in the list row and confirms him (决定, 是). */
    void pick(int row, int listSize) {
        // listSize DOWNs and three FIREs, with the first FIRE inserted at index row. pick(1, 4)
        // gives D, F, D, D, D, F, F: row 1 is marked, four DOWNs in all move the cursor past the
        // last row, and two FIREs confirm.
        int[] k = new int[listSize + 3];
        for (int i = 0; i < listSize; i++) {
            k[i < row ? i : i + 1] = D;
        }
        k[row] = F;
        k[listSize + 1] = F;
        k[listSize + 2] = F;
        drive(TeamSelectCanvas.class, k);
    }

    /** The message shown now; a key continues the command. */
    String message() {
        // The message is read after the FIRE key has been sent to the same canvas.
        MessageCanvas m = (MessageCanvas) drive(MessageCanvas.class);
        key(m, F);
        return m.message;
    }

    /** Dice that always roll 0: the envoy's best case. */
    static void luck() {
        // Only nextInt() is replaced; every other Random method keeps its normal behaviour.
        GameData.rules.random = new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    /**
     * Compares the first unitCount entries by identity, not with equals.
     */
    static boolean serves(City city, General g) {
        for (int i = 0; i < city.unitCount; i++) {
            if (city.units[i] == g) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void moveTakesGeneralsToAnOwnNeighbour() {
        // 关羽 is taken before the move because moving him changes the city's units array.
        General guanYu = jingzhou.units[1];
        command(0, 0);
        drive(MapCanvas.class, R, R, U, U, U, F);   // 豫州
        pick(1, 4);
        assertEquals(GameStrings.eventMessages[0][0], message());
        // 荆州 starts with four generals, as pick's list size shows, so one fewer leaves 3.
        assertEquals(3, jingzhou.unitCount);
        assertTrue(serves(yuzhou, guanYu));
        drive(MainCanvas.class);
        // The command used one of the day's three commands.
        assertEquals(2, game.remainingDays);
    }

    @Test
    public void movingTheGovernorOutAsksForANewOne() {
        command(0, 0);
        drive(MapCanvas.class, R, R, U, U, U, F);
        // The governor is in row 0, so this moves the governor out.
        pick(0, 4);   // 刘备 goes to 豫州 and governs it
        message();
        drive(TeamSelectCanvas.class, F, D, D, D, F);   // 关羽 governs 荆州
        assertEquals(GameStrings.eventMessages[2][3], message());
        // Id 8 is 关羽. The new governor is also moved to units[0], keeping governor-first order.
        assertEquals(8, jingzhou.governorId);
        assertEquals(8, jingzhou.units[0].id);
        assertEquals(1, yuzhou.governorId);
        assertEquals(1, yuzhou.units[0].id);
    }

    @Test
    public void movingEveryGeneralOutGivesUpTheCity() {
        startIn(R, R, U, U, U);   // 豫州: 赵云, 孙乾
        command(0, 0);
        drive(MapCanvas.class, L, L, D, D, D, F);   // 荆州
        drive(TeamSelectCanvas.class, F, D, F, D, F, F, F);   // both, 决定, 是, give up 是
        message();
        // A city with lordId 0 belongs to nobody. It also leaves the region's list, so only 荆州
        // remains there.
        assertEquals(0, yuzhou.lordId);
        assertEquals(0, yuzhou.unitCount);
        assertEquals(6, jingzhou.unitCount);
        assertEquals(1, game.currentRegion.cityCount);
        assertSame(jingzhou, game.currentRegion.cities[0]);
    }

    @Test
    public void warOnAnEmptyNeighbourOccupiesIt() {
        City jiangling = GameData.cities[15];
        command(0, 1);
        drive(MapCanvas.class, L, L, D, D, F);   // 江陵, nobody's
        drive(TeamSelectCanvas.class, D, F, D, F, D, D, F, F, F, D, D, F, F);   // 关羽, 张飞, 决定, 是; 关羽 commands
        drive(SupplyCanvas.class, L, L, U, F, R, D, F);   // 100 gold, then the grain side shown, 是
        message();
        assertEquals(1, jiangling.lordId);
        assertEquals(2, jiangling.unitCount);
        assertEquals(8, jiangling.units[0].id);
        // Only the 100 gold crossed to 江陵, on top of its own 1955. 荆州's grain is unchanged because
        // none was sent.
        assertEquals(1955 + 100, jiangling.gold);
        assertEquals(2658 - 100, jingzhou.gold);
        assertEquals(3634, jingzhou.grain);
        // Taking the empty city raises the region's count from 2 to 3.
        assertEquals(3, game.currentRegion.cityCount);
    }

    @Test
    public void conscriptBuysReserveSoldiersAndSharesThem() {
        General jianYong = jingzhou.units[3];
        command(0, 2);
        // 100 gold buys 500 reserve soldiers.
        drive(ConscriptCanvas.class, L, L, U, U, U, U, U, F, F);   // 500 soldiers for 100 gold
        assertEquals(2658 - 100, jingzhou.gold);
        // These keys go straight to the same ConscriptCanvas, since drive would keep waiting for a
        // different instance.
        int[] k = {D, D, D, F, L, L, U, U, F, D, F, F};   // 简雍's row: 200 more, 决定, 是
        for (int a : k) {
            key(last, a);
        }
        // 简雍 had 600 soldiers; 200 from the reserve gives 800.
        assertEquals(800, jianYong.soldiers);
        assertEquals(1654 + 500 - 200, jingzhou.reserveSoldiers);
        // totalSoldiers stays the sum of the four generals' soldiers after the transfer.
        assertEquals(1000 + 800 + 700 + 800, jingzhou.totalSoldiers);
        drive(MainCanvas.class);
        assertEquals(2, game.remainingDays);
    }

    @Test
    public void transportMovesGoldAndTreasuresToAnOwnNeighbour() {
        command(0, 3);
        drive(MapCanvas.class, R, R, U, U, U, F);   // 豫州
        drive(TransferCanvas.class, F, L, L, U, U, L, U, F, D, U, F, F, D, D, F, R, R, R, U, F, D, F);   // 1200 gold, down, back, edit again; 1 treasure, 是
        assertEquals(GameStrings.eventMessages[0][0], message());
        assertEquals(2658 - 1200, jingzhou.gold);
        assertEquals(2731 + 1200, yuzhou.gold);
        // Each city held 3 treasures before; one moved.
        assertEquals(2, jingzhou.treasures);
        assertEquals(4, yuzhou.treasures);
        drive(MainCanvas.class);
        assertEquals(2, game.remainingDays);
    }

    @Test
    public void searchAppliesWhatItFinds() {
        luck();   // the roll finds grain
        command(1, 0);
        pick(1, 4);
        SearchCanvas search = (SearchCanvas) drive(SearchCanvas.class, F);
        // Kind 1 is the grain find that the zero roll gives.
        assertEquals(1, search.kind);
        assertTrue(search.value > 0);
        assertEquals(3634 + search.value, jingzhou.grain);
        drive(MainCanvas.class);
        assertEquals(2, game.remainingDays);
    }

    @Test
    public void employTakesAFreeGeneralIntoTheCity() {
        luck();
        // 徐庶 is 荆州's only free general, hence pick(0, 1).
        General xuShu = jingzhou.freeGenerals[0];
        command(1, 1);
        pick(0, 1);   // 徐庶
        pick(1, 4);   // 关羽 goes to him
        assertEquals(GameStrings.eventMessages[2][0], message());
        assertTrue(serves(jingzhou, xuShu));
        assertEquals(0, jingzhou.freeCount);
        // Hiring must keep totalSoldiers equal to the sum of the units' soldiers.
        int sum = 0;
        for (int i = 0; i < jingzhou.unitCount; i++) {
            sum += jingzhou.units[i].soldiers;
        }
        assertEquals(sum, jingzhou.totalSoldiers);
    }

    @Test
    public void rewardWithGoldOrATreasureRaisesLoyalty() {
        General jianYong = jingzhou.units[3];
        // Loyalty 60 makes 简雍 the only general under 90, so he is the only one listed.
        jianYong.loyalty = 60;
        command(1, 2);
        pick(0, 1);   // the only one under 90
        drive(RewardCanvas.class, F, L, U, U, U, U, U, F, D, F);   // 50 gold, 是
        message();
        assertTrue(jianYong.loyalty > 60);
        assertEquals(2658 - 50, jingzhou.gold);
        int loyalty = jianYong.loyalty;
        command(1, 2);
        pick(0, 1);
        // The second reward spends a treasure instead of gold, so treasures drop from 3 to 2.
        drive(RewardCanvas.class, R, D, F);   // a treasure, 是
        message();
        assertTrue(jianYong.loyalty > loyalty);
        assertEquals(2, jingzhou.treasures);
    }

    @Test
    public void appointGivesTheCityANewGovernor() {
        startIn(R, R, U, U, U);   // 豫州, governed by 赵云
        command(1, 3);
        pick(1, 2);   // 孙乾
        assertEquals(GameStrings.eventMessages[2][3], message());
        // Id 12 is 孙乾. governorName follows the new governor, who moves to units[0].
        assertEquals(12, yuzhou.governorId);
        assertEquals(12, yuzhou.units[0].id);
        assertEquals("孙乾", yuzhou.governorName);
    }

    /** 开垦, 劝商, 治水, 巡查: the figure rises, the shown cost is paid. */
    void domestic(int row, java.util.concurrent.Callable<Integer> figure) throws Exception {
        // Records the figure and gold before the command. The cost is read from the
        // GeneralInfoCanvas, and gold must drop by exactly that amount.
        int before = figure.call();
        int gold = jingzhou.gold;
        command(2, row);
        pick(1, 4);
        GeneralInfoCanvas cost = (GeneralInfoCanvas) drive(GeneralInfoCanvas.class, F);
        message();
        assertTrue(cost.cost > 0);
        assertEquals(gold - cost.cost, jingzhou.gold);
        assertTrue(figure.call() > before);
    }

    @Test
    public void reclaimRaisesAgriculture() throws Exception {
        // Reclaiming also raises morale by one, from 88.
        domestic(0, () -> (int) jingzhou.agriculture);
        assertEquals(88 + 1, jingzhou.morale);
    }

    @Test
    public void tradeRaisesCommerce() throws Exception {
        domestic(1, () -> (int) jingzhou.commerce);
    }

    @Test
    public void floodWorkRaisesDisasterDefence() throws Exception {
        domestic(2, () -> (int) jingzhou.floodControl);
    }

    @Test
    public void patrolRaisesPopulation() throws Exception {
        domestic(3, () -> jingzhou.population);
    }

    @Test
    public void allianceIsRecordedInBothRegions() {
        luck();
        // Hiring 徐庶 first gives 荆州 a fifth general, who serves as envoy from row 4 of a five-row
        // list.
        command(1, 1);
        pick(0, 1);
        pick(0, 4);
        message();   // 徐庶 serves now
        command(3, 0);
        // Four DOWNs reach 丁原, whose region is index 6.
        drive(GeneralSelectCanvas.class, D, D, D, D, F, F);   // 丁原
        pick(4, 5);   // 徐庶 is the envoy
        assertEquals(GameStrings.eventMessages[1][0], message());
        Region liuBei = GameData.regions[1], dingYuan = GameData.regions[6];
        assertEquals(1, liuBei.allyCount);
        assertEquals(6, liuBei.allies[0]);
        // The alliance is recorded on both sides; 刘备's side keeps a term of 12 months.
        assertEquals(12, liuBei.allianceMonths[0]);
        assertEquals(1, dingYuan.allies[0]);
    }

    @Test
    public void sowingDiscordLowersAnEnemyGeneralsLoyalty() {
        luck();
        General zuMao = jiangxia.units[1];
        command(3, 1);
        drive(MapCanvas.class, R, R, D, D, F);   // 江夏
        pick(1, 2);   // 祖茂
        pick(1, 4);   // 关羽
        assertEquals(GameStrings.eventMessages[5][1], message());
        // With every roll at 0, 祖茂's loyalty ends at 74.
        assertEquals(74, zuMao.loyalty);
    }

    @Test
    public void sowingDiscordCannotShakeAGeneralOfLoyaltyAbove96() {
        luck();
        General zuMao = jiangxia.units[1];
        zuMao.loyalty = 97;
        zuMao.command = (byte) (jingzhou.units[1].command - 30);   // 关羽 leads him by 30, less than so loyal a general's 50
        command(3, 1);
        drive(MapCanvas.class, R, R, D, D, F);
        pick(1, 2);
        pick(1, 4);
        assertEquals(GameStrings.eventMessages[5][0], message());
        assertEquals(97, zuMao.loyalty);
    }

    @Test
    public void poachingTakesADisloyalEnemyGovernor() {
        luck();
        General hanDang = jiangxia.units[0], zuMao = jiangxia.units[1];
        // Loyalty 30 lets the zero rolls win 韩当 over.
        hanDang.loyalty = 30;
        command(3, 2);
        drive(MapCanvas.class, R, R, D, D, F);
        pick(0, 2);
        pick(1, 4);
        assertEquals(GameStrings.eventMessages[5][3], message());
        assertTrue(serves(jingzhou, hanDang));
        // 祖茂, the one general left, becomes 江夏's governor in 韩当's place.
        assertEquals(1, jiangxia.unitCount);
        assertEquals(zuMao.id, jiangxia.governorId);
        assertEquals(zuMao.name, jiangxia.governorName);
    }

    @Test
    public void intelligenceShowsAnotherCityAndItsGenerals() {
        command(3, 3);
        drive(MapCanvas.class, R, R, D, D, F);
        // Intelligence shows 江夏 on a MainCanvas through its detailCity.
        MainCanvas view = (MainCanvas) drive(MainCanvas.class);
        assertSame(jiangxia, view.detailCity);
        GameHost.render(view);
        // FIRE opens the general list and DOWN moves listIndex to 1.
        key(view, F);
        key(view, D);
        assertEquals(1, view.listIndex);
        GameHost.render(view);
        // Viewing another city leaves the three remaining days unchanged.
        assertEquals(3, game.remainingDays);
    }

    @Test
    public void grainTradeBuysGrainForGold() {
        command(4, 0);
        // 100 gold buys 133 grain.
        drive(GrainTradeCanvas.class, F, L, L, U, F, F);   // grain for 100 gold
        assertEquals(GameStrings.eventMessages[4][0], message());
        assertEquals(2658 - 100, jingzhou.gold);
        assertEquals(3634 + 133, jingzhou.grain);
    }

    @Test
    public void weaponShopSetsTheBoughtWeapon() {
        General guanYu = jingzhou.units[1];
        command(4, 1);
        pick(1, 4);
        drive(WeaponShopCanvas.class, F, F);   // 七星剑
        assertEquals(GameStrings.eventMessages[4][1], message());
        // 关羽 gets weapon id 4 for 250 gold.
        assertEquals(4, guanYu.weaponA);
        assertEquals(2658 - 250, jingzhou.gold);
    }

    @Test
    public void academyRaisesIntellect() {
        General zhangFei = jingzhou.units[2];
        command(4, 2);
        pick(2, 4);
        assertEquals(GameStrings.eventMessages[4][3], message());
        assertTrue(zhangFei.intellect > 30);
        assertEquals(2658 - 20, jingzhou.gold);
    }

    @Test
    public void hospitalRestoresHp() {
        General guanYu = jingzhou.units[1];
        // At 20 hp, 关羽 is the only general listed for treatment.
        guanYu.hp = 20;
        command(4, 3);
        pick(0, 1);
        assertEquals(GameStrings.eventMessages[4][4], message());
        assertTrue(guanYu.hp > 20);
        assertEquals(2658 - 50, jingzhou.gold);
    }

    /** A refused command shows its message and leaves the day's commands as they were. */
    void refused(String expected) {
        // After the message the city screen returns, and the day's count must still be 3.
        assertEquals(expected, message());
        drive(MainCanvas.class);
        assertEquals(3, game.remainingDays);
    }

    @Test
    public void refusalsOfThePersonnelCommands() {
        command(1, 2);
        // With the fresh game's loyalties, no general is listed for a reward.
        refused("城内武将都不需要奖赏!");
        command(1, 3);
        refused(GameStrings.eventMessages[2][4]);   // the lord governs his own city
        // Emptying the free list leaves nobody to employ.
        jingzhou.freeCount = 0;
        command(1, 1);
        refused("没有可登用的武将!");
    }

    @Test
    public void refusalsOfTheDomesticCommands() {
        // Agriculture set to 999 makes reclaiming refuse.
        jingzhou.agriculture = 999;
        command(2, 0);
        refused(GameStrings.eventMessages[3][2]);
        jingzhou.gold = 0;
        command(2, 1);
        refused("城市无足够黄金");
        // The refused trade left commerce at its starting 168.
        assertEquals(168, jingzhou.commerce);
    }

    @Test
    public void refusalsOfTheMarketCommands() {
        // With facilities 0 the grain shop, academy and hospital all refuse. Setting 15 below
        // brings back the weapon shop.
        jingzhou.facilities = 0;
        command(4, 0);
        refused("本城无粮店,无法买卖粮草");
        command(4, 2);
        refused("本城无学堂,无法修习智力");
        command(4, 3);
        refused("本城无医院,无法治疗武将");
        jingzhou.facilities = 15;
        command(4, 1);
        pick(2, 4);   // 张飞 is not loyal enough for the 画戟
        drive(WeaponShopCanvas.class, R, R, D, D, D, F, F);
        refused("启禀主公,属下无法使用此武器");
        // The refused weapon leaves 张飞's own weapon and the city's gold untouched.
        assertEquals(12, jingzhou.units[2].weaponA);   // his 古锭刀
        assertEquals(2658, jingzhou.gold);
        // 10 gold is below the 20 his study costs.
        jingzhou.gold = 10;
        command(4, 2);
        pick(2, 4);   // 张飞's study costs 20
        refused("城市无足够黄金");
        assertEquals(30, jingzhou.units[2].intellect);
    }

    @Test
    public void zeroAmountsAreRefused() {
        command(0, 3);
        drive(MapCanvas.class, R, R, U, U, U, F);
        // Confirming without entering any amount leaves both at zero, and the screen raises its
        // alert.
        TransferCanvas transfer = (TransferCanvas) drive(TransferCanvas.class, D, D, D, F);
        assertTrue(transfer.showAlert);
        // GAME_A dismisses the alert and the command ends with nothing sent and no day used.
        key(transfer, Canvas.GAME_A);
        drive(MainCanvas.class);
        assertEquals(2658, jingzhou.gold);
        assertEquals(3, game.remainingDays);
    }
}
