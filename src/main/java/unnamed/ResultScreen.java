/*
 * Shows the player's side name with the ending message for type 0 or 1. The first key press resets
 * the music track to 0 and wakes the game thread.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** The end of the game: the player's lord has united the land (0) or lost his last city (1). */
public final class ResultScreen extends GameCanvas {

    public GameThread thread;
    public byte type;
    public boolean answered;

    public ResultScreen(GameThread thread, byte type) {
        super(false);
        setFullScreenMode(true);
        this.thread = thread;
        this.type = type;
    }

    public final void paint(Graphics g) {
        g.drawImage(ImageCache.endBack, 0, 0, 20);
        g.setFont(Font.getFont(64, 1, 8));
        g.setColor(16275794);
        g.drawString(this.thread.localSide.name + GameStrings.endingMessages[this.type], 88, 96, 17);
    }

    public final void keyPressed(int keyCode) {
        // Only the first key counts, so the thread is woken once.
        if (!this.answered) {
            this.answered = true;
            GameData.backgroundMusic.currentTrack = 0;
            this.thread.wakeUp();
        }
    }
}
