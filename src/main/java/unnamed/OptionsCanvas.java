/*
 * Shows the music, sound and volume settings, applying each change at once. Up and down move row
 * (0 music, 1 sound, 2 volume), and left or right change that row through change. It has two
 * callers. From the title, it holds the title screen and MIDlet, and close shows the title again.
 * In a game, it holds the controller, and close calls refresh.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

/** The sound settings: music on/off, sound on/off and the volume, applied at once. */
public class OptionsCanvas extends GameCanvas {

    /**
     * Static, so the choice holds across both uses of this screen.
     */
    public static boolean soundEnabled = true;

    public LordSelectCanvas title;
    public Sango midlet;
    public GameController controller;
    public byte row;
    /**
     * Set by close so keys pressed after leaving do nothing.
     */
    public boolean closed;

    public OptionsCanvas(LordSelectCanvas title, Sango midlet) {
        super(false);
        setFullScreenMode(true);
        this.title = title;
        this.midlet = midlet;
    }

    public OptionsCanvas(GameController controller) {
        super(false);
        setFullScreenMode(true);
        this.controller = controller;
    }

    public final void paint(Graphics g) {
        BackgroundMusic music = GameData.backgroundMusic;
        g.drawImage(ImageCache.createImageSafe("/back.png"), 0, 0, 20);
        g.setFont(Font.getFont(64, 0, 8));
        // Listed in the same order as the audioOptions labels and the row numbers.
        String[] values = {
            GameStrings.onOffOptions[music.enabled ? 0 : 1],
            GameStrings.onOffOptions[soundEnabled ? 0 : 1],
            GameStrings.levelNames[music.volumeLevel]
        };
        for (byte i = 0; i < 3; i++) {
            // The selected row is drawn in the highlight colour, the others in white (16777215).
            g.setColor(i == this.row ? 16275794 : 16777215);
            g.drawString(GameStrings.audioOptions[i], 50, 60 + 25 * i, 20);
            g.drawString("< " + values[i] + " >", 100, 60 + 25 * i, 20);
        }
        GameStrings.drawMessage(g, "左右键修改设置");
    }

    public final void keyPressed(int keyCode) {
        if (this.closed) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (this.row > 0) this.row--;
                break;
            case Canvas.DOWN:
                if (this.row < 2) this.row++;
                break;
            case Canvas.LEFT:
                change(-1);
                break;
            case Canvas.RIGHT:
                change(1);
                break;
            case Canvas.FIRE:
            case Canvas.GAME_A:
                close();
                return;
            // Game action 0 means the key has no game action, so the raw key code -7 is checked
            // here and also closes the screen.
            case 0:
                if (keyCode == -7) {
                    close();
                    return;
                }
                break;
        }
        repaint();
    }

    public final void change(int step) {
        BackgroundMusic music = GameData.backgroundMusic;
        if (this.row == 0) {
            // Turning music on restarts currentTrack; turning it off closes the player.
            music.enabled = !music.enabled;
            if (music.enabled) {
                music.play(music.currentTrack);
                music.start();
            } else if (music.player != null) {
                music.player.close();
            }
        } else if (this.row == 1) {
            soundEnabled = !soundEnabled;
        } else if (music.volumeLevel + step >= 0 && music.volumeLevel + step <= 4) {
            music.volumeLevel += step;
            // Without a player only the stored level changes.
            if (music.player != null) {
                music.applyVolume(music.volumeLevel);
            }
        }
    }

    public final void close() {
        this.closed = true;
        if (this.controller != null) {
            this.controller.refresh();
        } else {
            Display.getDisplay(this.midlet).setCurrent(this.title);
        }
    }
}
