/*
 * Plays save, load, the options and exit through the city screen's system menu and through the
 * title, with key presses sent by the host. After a save, the world's saved fields are written to
 * a string. The world is then changed, and loading must give back the identical string, both in
 * the game and from the title. The helpers find screens by polling the host's current screen, so
 * each press that opens a screen is followed by a wait for that screen before the next press.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 11 and 16: save and load, in the game and from the title; the sound settings; the music. */
public class SystemTest {

    /** Every saved field of the world. */
    static String world(GameController controller) {
        StringBuffer all = new StringBuffer();
        all.append(GameData.month).append('/').append(GameData.year).append('/').append(controller.currentRegion.id)
            .append('/').append(controller.remainingDays).append(';');
        // Cities are read from index 1 to 36, so slot 0 never enters the comparison.
        for (byte i = 1; i < 37; i++) {
            City c = GameData.cities[i];
            all.append(c.lordId).append(',').append(c.governorId).append(',').append(c.gold).append(',').append(c.grain)
                .append(',').append(c.agriculture).append(',').append(c.population).append(',').append(c.unitCount).append(';');
        }
        // Generals are walked from index 1 up to the first null entry, so the loop relies on a
        // null after the last general to stop.
        for (short i = 1; GameData.generals[i] != null; i++) {
            General g = GameData.generals[i];
            all.append(g.soldiers).append(',').append(g.hp).append(',').append(g.loyalty).append(',').append(g.intellect)
                .append(',').append(g.weaponA).append(',').append(g.weaponB).append(',').append(g.experience).append(';');
        }
        return all.toString();
    }

    /** Waits until a screen of the type other than the one shown before is current. */
    static <T> T next(Object before, Class<T> type) {
        long end = System.currentTimeMillis() + 10000;
        // Keeps polling every 20 ms while the old screen is still shown or the current one is not
        // yet of the wanted type, and fails after 10 seconds.
        while (GameHost.current() == before || !type.isInstance(GameHost.current())) {
            assertTrue("waited for " + type.getName(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        return type.cast(GameHost.current());
    }

    /** Runs 系统's row (0 存储, 1 读取, 2 环境, 3 退出) on the city screen; returns that screen. */
    static MainCanvas system(int row) {
        MainCanvas city = GameHost.waitFor(MainCanvas.class, 5000);
        // LEFT then UP lands on 系统's first row, and each RIGHT steps one row along, so 退出 (row 3)
        // takes three presses before FIRE.
        GameHost.press(Canvas.LEFT);
        GameHost.press(Canvas.UP);
        for (int i = 0; i < row; i++) {
            GameHost.press(Canvas.RIGHT);
        }
        GameHost.press(Canvas.FIRE);
        // Returns the city screen from before the press so that callers can wait for a different
        // screen.
        return city;
    }

    @Test
    public void savingThenLoadingRestoresTheWorldInTheGameAndFromTheTitle() {
        GameController controller = NewGameTest.newGame(1).screenManager;
        GameHost.press(Canvas.FIRE);
        GameHost.render(next(system(0), SaveSlotCanvas.class));
        GameHost.press(Canvas.FIRE);
        // Saving into slot 0 tags it with the current region's name.
        assertEquals(controller.currentRegion.name, GameData.saveSlots[0].tag);
        String saved = world(controller);

        // Changes gold, a general's soldiers, loyalty and weapon, city 36's lord, the month and
        // the remaining days, so several sections of the string differ from the saved one.
        City city = controller.currentCity;
        city.gold = 1;
        city.units[1].soldiers = 7;
        city.units[1].loyalty = 3;
        city.units[1].weaponA = 4;
        GameData.cities[36].lordId = city.lordId;
        GameData.month = 7;
        controller.remainingDays = 1;
        assertFalse(saved.equals(world(controller)));

        next(system(1), SaveSlotCanvas.class);
        // The slot screen is kept before FIRE so that the wait needs a new main screen, not the
        // one that opened the menu.
        Object before = GameHost.current();
        GameHost.press(Canvas.FIRE);
        next(before, MainCanvas.class);
        assertEquals(saved, world(controller));

        next(system(2), GameOptionsCanvas.class);
        GameHost.press(Canvas.RIGHT);
        // In the environment options the first RIGHT switches the music off, and the second
        // switches it back on before FIRE closes them.
        assertFalse(GameData.backgroundMusic.enabled);
        GameHost.press(Canvas.RIGHT);
        before = GameHost.current();
        GameHost.press(Canvas.FIRE);
        next(before, MainCanvas.class);

        NewGameTest.title();
        GameHost.press(Canvas.FIRE);
        GameHost.press(Canvas.DOWN);
        GameHost.press(Canvas.FIRE);
        // From the title, the slot list must still hold the earlier save under the same tag.
        SaveSlotCanvas slots = GameHost.waitFor(SaveSlotCanvas.class, 5000);
        assertEquals(controller.currentRegion.name, GameData.saveSlots[0].tag);
        GameHost.press(Canvas.FIRE);
        MainCanvas screen = next(slots, MainCanvas.class);
        // The screen built by loading carries its own controller, so the restored world is read
        // through it and not through the earlier controller.
        assertEquals(saved, world(screen.gameFlow));
    }

    @Test
    public void soundSettingsApplyAtOnceAndReturn() {
        LordSelectCanvas title = NewGameTest.title();
        BackgroundMusic music = GameData.backgroundMusic;
        // The title plays track 0.
        assertEquals(0, music.currentTrack);
        GameHost.press(Canvas.DOWN);
        GameHost.press(Canvas.FIRE);
        GameHost.render(GameHost.waitFor(OptionsCanvas.class, 2000));
        GameHost.press(Canvas.RIGHT);
        assertFalse(music.enabled);
        GameHost.press(Canvas.RIGHT);
        assertTrue(music.enabled);
        GameHost.press(Canvas.DOWN);
        GameHost.press(Canvas.RIGHT);
        // On the second options row, RIGHT switches the sound effects off.
        assertFalse(OptionsCanvas.soundEnabled);
        GameHost.press(Canvas.LEFT);
        GameHost.press(Canvas.DOWN);
        GameHost.press(Canvas.LEFT);
        // On the volume row, one LEFT leaves level 1.
        assertEquals(1, music.volumeLevel);
        GameHost.press(Canvas.RIGHT);
        GameHost.press(Canvas.FIRE);
        // Closing the options goes back to the same title instance, not a new one.
        assertSame(title, GameHost.waitFor(LordSelectCanvas.class, 2000));
    }

    @Test
    public void exitFromTheTitleEndsTheGame() {
        NewGameTest.title();
        GameHost.press(Canvas.DOWN);
        GameHost.press(Canvas.DOWN);
        GameHost.press(Canvas.FIRE);
        // Choosing the third title row, exit, leaves the music player closed.
        assertEquals(javax.microedition.media.Player.CLOSED, GameData.backgroundMusic.player.getState());
    }

    @Test
    public void exitFromTheCityScreenEndsTheMidlet() {
        NewGameTest.newGame(1);
        GameHost.press(Canvas.FIRE);
        system(3);
        // Exit from the city screen ends the MIDlet, so the emulator holds no context for it.
        assertNull(MIDletBridge.getMIDletContext(GameHost.midlet));
    }
}
