package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 3 and 4: a new game from the title to the lord's world map and his city screen. */
public class NewGameTest {

    /** Starts the game and passes the splash screen; returns the title. */
    static LordSelectCanvas title() {
        GameHost.start();
        GameHost.waitFor(SplashCanvas.class, 2000);
        GameHost.press(Canvas.FIRE);
        return GameHost.waitFor(LordSelectCanvas.class, 2000);
    }

    /** Starts a new game for lord number lord (1..7) as the player does; returns the map when his turn has come. */
    static MapCanvas newGame(int lord) {
        LordSelectCanvas title = title();
        // Two FIRE presses from the title reach lord selection (screenState 2); the assert stops
        // the test early if that path changes.
        GameHost.press(Canvas.FIRE);
        GameHost.press(Canvas.FIRE);
        assertEquals(2, title.screenState);
        // DOWN is pressed lord - 1 times, so lord 1 takes no press and lord 2 takes one.
        for (int i = 1; i < lord; i++) {
            GameHost.press(Canvas.DOWN);
        }
        GameHost.render(title);
        // the lord's cities look too strong to attack, so no defence (AiTest) interrupts these tests
        for (byte i = 1; i < 37; i++) {
            // Cities are indexed 1..36. A city belongs to the lord when its lordId equals his
            // region's ownerId.
            if (GameData.cities[i].lordId == GameData.regions[lord].ownerId) {
                GameData.cities[i].totalSoldiers = 9999;
            }
        }
        // This must come after the garrisons are raised, because this FIRE starts the game and the
        // computer lords may act at once.
        GameHost.press(Canvas.FIRE);
        assertSame(GameData.regions[lord], title.selectedLord);
        MapCanvas map = GameHost.waitFor(MapCanvas.class, 5000);
        waitForPlayer(map.screenManager);
        return map;
    }

    /** Waits until the computer lords have moved and the player has his commands. */
    static void waitForPlayer(GameController controller) {
        long end = System.currentTimeMillis() + 30000;
        // Both conditions must hold: commands left this month, and the listener's current side
        // being the local side.
        while (controller.remainingDays == 0 || controller.listener.currentSide != controller.listener.localSide) {
            assertTrue("the player's turn did not come", System.currentTimeMillis() < end);
            // An interrupt is ignored; the deadline assert still ends the wait.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    public void newGameReachesTheLordsMapAndCity() {
        MapCanvas map = newGame(2);
        GameController controller = map.screenManager;
        Region side = controller.currentRegion;
        assertEquals("曹操", side.name);
        assertEquals(1, GameData.backgroundMusic.currentTrack);

        for (byte i = 1; i < 37; i++) {
            City city = GameData.cities[i];
            // Every neighbour listed by a city must be able to fight it.
            for (byte j = 0; j < city.neighbourCount; j++) {
                assertTrue(city.title + " neighbours", GameData.canFight(GameData.cities[city.neighbours[j]], city));
            }
            // Cities with lordId 0 have no owner to list them, so only owned cities are checked.
            if (city.lordId == 0) {
                continue;
            }
            Region owner = GameData.regions[GameData.rules.findKingdomIndex(city.lordId)];
            boolean listed = false;
            for (byte j = 0; j < owner.cityCount; j++) {
                listed |= owner.cities[j] == city;
            }
            assertTrue(city.title + " is listed by its owner", listed);
            // The governor must be the first unit of his city.
            assertEquals(city.title + " governor first", city.governorId, city.units[0].id);
        }

        City city = controller.currentCity;
        assertEquals(side.ownerId, city.lordId);
        GameHost.render(map);
        assertEquals("城市: " + city.title + " 掌管君主:" + side.name, GameStrings.message);
        // FIRE on the map opens the current city's screen.
        GameHost.press(Canvas.FIRE);
        MainCanvas screen = GameHost.waitFor(MainCanvas.class, 2000);
        assertSame(city, screen.detailCity);
        GameHost.render(screen);
    }

    @Test
    public void noOnLordSelectionReturnsToTheTitle() {
        LordSelectCanvas title = title();
        GameHost.press(Canvas.FIRE);
        GameHost.press(Canvas.FIRE);
        // RIGHT moves the confirmation to "no". After FIRE the title must be back in state 0 and
        // still be the shown screen.
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.FIRE);
        assertEquals(0, title.screenState);
        assertSame(title, GameHost.current());
    }
}
