/*
 * Drives the game from launch through the host: the splash, then fire to the title, whose starting
 * state and cursor movement are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 1, start: the splash screen, any key -> the title. */
public class StartTest {

    @Test
    public void splashThenAnyKeyShowsTitle() {
        GameHost.start();
        SplashCanvas splash = GameHost.waitFor(SplashCanvas.class, 2000);
        GameHost.render(splash);

        GameHost.press(Canvas.FIRE);
        LordSelectCanvas title = GameHost.waitFor(LordSelectCanvas.class, 2000);
        // The title starts in screen state 0 with the cursor on row 1, so one DOWN moves it to row
        // 2.
        assertEquals(0, title.screenState);
        assertEquals(1, title.cursor);
        GameHost.render(title);

        GameHost.press(Canvas.DOWN);
        assertEquals(2, title.cursor);
        assertTrue(GameData.backgroundMusic != null);
    }
}
