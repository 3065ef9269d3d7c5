/*
 * Shows a full-screen notice: a frame image plus an event image chosen by eventType. The first key
 * press wakes the game thread that AiController.defend has waiting on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Simple event notification screen.
 *
 * Displays event banner/art and resumes game logic on key press.
 */
public final class EventCanvas extends GameCanvas {

    public Image eventBanner;
    public Image resultBanner;
    public GameThread game;
    public byte eventType = 0;
    public boolean answered;

    public EventCanvas(byte eventType, GameThread game, City src, City dst) {
        super(false);
        setFullScreenMode(true);
        this.eventType = eventType;
        this.game = game;
        eventBanner = ImageCache.createImageSafe("/eventBord.png");
        loadBanner();
    }

    public final void paint(Graphics g) {
        drawBanner(g);
    }

    /**
     * Types 1 and 3 share one image; any other type leaves resultBanner null.
     */
    public final void loadBanner() {
        switch (eventType) {
            case 3:
            case 1:
                resultBanner = ImageCache.createImageSafe("/toWar.png");
                break;
            case 4:
                resultBanner = ImageCache.createImageSafe("/warWin.png");
                break;
            case 2:
                resultBanner = ImageCache.createImageSafe("/eCity.png");
                break;
            case 5:
                resultBanner = ImageCache.createImageSafe("/loseWar.png");
                break;
        }
    }

    public final void keyPressed(int i) {
        // answered lets only the first key press wake the thread, so one canvas releases one wait.
        if (!answered) {
            answered = true;
            game.wakeUp();
        }
    }

    public final void drawBanner(Graphics g) {
        g.setColor(0x000000);
        // Anchor 17 is HCENTER|TOP, so x 88 centres both images on the 176-pixel-wide area cleared
        // here.
        g.fillRect(0, 0, 176, 208);
        g.drawImage(eventBanner, 88, 15, 17);
        g.drawImage(resultBanner, 88, 24, 17);
    }
}
