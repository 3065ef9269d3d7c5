package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: the computer lords' plans and wars. */
public class AiTest {

    static boolean lists(Region region, Officer city) {
        for (byte i = 0; i < region.cityCount; i++) {
            if (region.cities[i] == city) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aComputerLordConscriptsForHisEmptyArmy() {
        GameThread thread = TurnsTest.loadedWorld();
        AiController ai = new AiController(thread, new GameController());
        Officer capital = GameData.officers[19];
        for (byte i = 0; i < capital.unitCount; i++) {
            capital.units[i].soldiers = 0;
        }
        capital.totalSoldiers = 0;
        capital.treasury = 0;
        capital.gold = 2000;
        for (int i = 0; i < 100 && capital.totalSoldiers == 0; i++) {
            ai.runPlans(GameData.regions[2]);
        }
        assertTrue(capital.totalSoldiers > 0);
        assertTrue(capital.gold < 2000);
        assertEquals(1000, capital.units[0].soldiers);
    }

    @Test
    public void aComputerLordTakesAWeakCityOfAnother() {
        GameThread thread = TurnsTest.loadedWorld();
        AiController ai = new AiController(thread, new GameController());
        Officer city = GameData.officers[20];
        for (byte i = 0; i < city.unitCount; i++) {
            city.units[i].soldiers = 0;
        }
        city.totalSoldiers = 0;
        General governor = city.units[0];
        for (int i = 0; i < 300 && city.attack != 2; i++) {
            ai.takeTurn(GameData.regions[2]);
        }
        assertEquals(2, city.attack);
        assertTrue(lists(GameData.regions[2], city));
        assertFalse(lists(GameData.regions[3], city));
        assertEquals(city.defense, city.units[0].id);
        for (byte i = 0; i < city.unitCount; i++) {
            assertTrue(city.units[i] != governor);
        }
    }
}
