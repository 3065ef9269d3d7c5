/*
 * Runs the game for the phone's application manager: the first startApp creates the music object,
 * reads the save-slot summaries and shows the splash screen. pauseApp stops the music and
 * destroyApp closes it, ignoring any error.
 */
package sango;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BackgroundMusic;
import unnamed.GameData;
import unnamed.SplashCanvas;

/** The MIDlet: the phone's application manager starts the game here. */
public class Sango extends MIDlet {
    public boolean started = false;

    public void startApp() {
        // The manager calls startApp again when it resumes a paused MIDlet, so later calls return
        // at once and keep the current screen.
        if (started) {
            return;
        }
        started = true;
        GameData.backgroundMusic = new BackgroundMusic();
        GameData.readSaveSlots();
        Display.getDisplay(this).setCurrent(new SplashCanvas(this));
    }

    public void pauseApp() {
        try {
            GameData.backgroundMusic.player.stop();
        } catch (Exception e) {
        }
    }

    public void destroyApp(boolean unconditional) {
        try {
            GameData.backgroundMusic.player.close();
        } catch (Exception e) {
        }
    }

    public void exitGame() {
        destroyApp(true);
        notifyDestroyed();
    }
}
