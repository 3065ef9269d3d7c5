/*
 * Checks the monthly turn cycle: spending a lord's commands, the other lords' moves, seasonal
 * income, the new year and the end of the game. One test goes through the running game. The others
 * build a world by hand and call the round logic directly, and a second thread runs the round
 * whose end screen the test answers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 5: turns, months and years, the computer lords' turns, income, winning and losing. */
public class TurnsTest {

    @Test
    public void usingUpTheCommandsLetsTheOtherLordsActAndAdvancesTheMonth() {
        GameController controller = NewGameTest.newGame(1).screenManager;
        GameData.rules.random.setSeed(1);   // if the player was last this month, a computer lord comes first in the next
        // Taken before the turn, this string of non-player cities shows afterwards whether the
        // computer lords changed anything.
        String before = figures(controller.currentRegion);
        assertEquals(3, controller.remainingDays);
        // Three marches use up the month's three commands.
        for (int i = 0; i < 3; i++) {
            controller.continueMarch();
        }
        assertEquals(0, controller.remainingDays);
        // Once control is back with the player, the month must be 2.
        NewGameTest.waitForPlayer(controller);
        assertEquals(2, GameData.month);
        assertFalse("the other lords acted", before.equals(figures(controller.currentRegion)));
    }

    /** The figures of every city the player does not own. */
    static String figures(Region player) {
        StringBuffer all = new StringBuffer();
        for (byte i = 1; i < 37; i++) {
            City c = GameData.cities[i];
            // Only the player's own lord id is left out, so unowned cities with lord 0 are part of
            // the string.
            if (c.lordId != player.ownerId) {
                all.append(c.lordId).append(c.gold).append(c.grain).append(c.agriculture).append(c.commerce)
                    .append(c.population).append(c.floodControl).append(c.unitCount).append(c.freeCount).append(c.treasures).append(',');
            }
        }
        return all.toString();
    }

    /** A world loaded from the data files and a game thread for lord 1 that nobody has started. */
    static GameThread loadedWorld() {
        // Loads the data through the title, the common images and a fresh engine with its random
        // source, then makes a thread for region 1 without starting it.
        LordSelectCanvas title = new LordSelectCanvas(GameHost.start());
        title.initGame();
        ImageCache.loadCommonImages();
        GameData.rules = new GameEngine();
        GameData.rules.initRandom();
        GameThread thread = new GameThread(GameHost.midlet, GameData.regions[1]);
        thread.turnsRemaining = new byte[7];
        return thread;
    }

    @Test
    public void goldComesInMonthFourGrainInMonthTenAndTheYearTurns() {
        GameThread thread = loadedWorld();
        City city = GameData.cities[1];
        // The expected gold is the current gold plus the yield from commerce, morale and
        // population, capped at 9999 in the checks below; grain uses agriculture the same way.
        int gold = city.gold + GameData.rules.calcYield(city.commerce, city.morale, city.population);
        int grain = city.grain + GameData.rules.calcYield(city.agriculture, city.morale, city.population);
        GameData.month = 3;
        // From month 3, one round reaches month 4, when the gold is paid.
        assertTrue(thread.advanceRound());
        assertEquals(4, GameData.month);
        assertEquals(Math.min(9999, gold), city.gold);
        GameData.month = 9;
        // From month 9, the round to month 10 pays the grain, while the gold stays at its month-4
        // value.
        assertTrue(thread.advanceRound());
        assertEquals(Math.min(9999, grain), city.grain);
        assertEquals(Math.min(9999, gold), city.gold);
        short year = GameData.year;
        // startStage after month 10 sets month 1 and adds one to the year.
        thread.startStage();
        assertEquals(1, GameData.month);
        assertEquals(year + 1, GameData.year);
    }

    @Test
    public void owningAllCitiesWinsAndOwningNoneLoses() throws Exception {
        GameThread thread = loadedWorld();
        for (byte i = 1; i < 37; i++) {
            GameData.cities[i].lordId = thread.localSide.ownerId;
        }
        // With all cities 1 to 36 under the player's lord the end type is 0; with all under lord 0
        // it is 1.
        assertEquals(0, endScreen(thread).type);   // 统一了全国
        for (byte i = 1; i < 37; i++) {
            GameData.cities[i].lordId = 0;
        }
        assertEquals(1, endScreen(thread).type);   // 亡国了
    }

    /** Runs a round that ends the game; returns the end screen after a key closes it. */
    static ResultScreen endScreen(final GameThread thread) throws Exception {
        // A one-element array lets the anonymous thread hand back advanceRound's result.
        final boolean[] goesOn = {true};
        Object before = GameHost.current();
        Thread round = new Thread() {
            public void run() {
                // The round runs on its own thread under the GameThread's monitor and does not
                // finish until the key below closes the end screen.
                synchronized (thread) {
                    goesOn[0] = thread.advanceRound();
                }
            }
        };
        round.start();
        // Waits first for any change from the earlier screen, then for the result screen itself.
        while (GameHost.current() == before) {
            Thread.sleep(10);
        }
        ResultScreen screen = GameHost.waitFor(ResultScreen.class, 2000);
        GameHost.render(screen);
        GameHost.press(Canvas.FIRE);
        // join gives the round two seconds to finish after FIRE, and a false result from
        // advanceRound marks the game as over.
        round.join(2000);
        assertFalse(goesOn[0]);
        return screen;
    }
}
