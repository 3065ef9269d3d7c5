/*
 * Shows a yes/no confirmation screen for one general acting on a city: background, the general's
 * avatar and name, two city statistics picked by the tab, a cost message and OK/No buttons.
 * setContext and setTab must run before the first paint, because drawInfo reads general and city
 * fields directly. Key presses toggle the selector and report the choice to the GameController
 * through onYesNoAnswer, with 0 for the left button and 1 for the right button or a cancel.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GeneralInfoCanvas extends GameCanvas {

    public GameController screen;
    public City city;
    public short cost;
    public General general;
    public Image background;
    /**
     * Only ever 0 or 1; LEFT and RIGHT both flip it with XOR instead of moving in a direction.
     */
    public byte selector;
    /**
     * Lets FIRE report an answer once; nothing in this class sets it back to true after the
     * constructor, while GAME_A and the soft key still report 1 regardless.
     */
    public boolean canConfirm;

    public byte tab;

    public GeneralInfoCanvas(GameController screen) {
        super(false);
        this.city = null;
        this.cost = 0;
        this.tab = 0;
        this.selector = 0;
        this.canConfirm = true;
        this.setFullScreenMode(true);
        this.screen = screen;
        this.background = ImageCache.createImageSafe("/nzback.png");

    }

    public final void paint(Graphics g) {
        this.drawInfo(g);
    }

    public final void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.LEFT:
            case Canvas.RIGHT:
                this.selector ^= 1;
                break;
            case Canvas.FIRE:
                if (this.canConfirm) {
                    if (this.selector == 0) {
                        this.screen.onYesNoAnswer(0);
                    } else {
                        this.screen.onYesNoAnswer(1);
                    }
                    // Cleared after reporting, so repeated FIRE presses before the controller
                    // changes screens send no second answer.
                    canConfirm = false;
                }
                break;
            case Canvas.GAME_A:
                this.screen.onYesNoAnswer(1);
                break;
            case 0:
                // right soft key
                if (keyCode == -7) {
                    this.screen.onYesNoAnswer(1);
                    break;
                }
        }
        this.repaint();
    }

    public final void setTab(byte tab) {
        // Example: setTab(13) stores 3, which drawInfo renders as morale and floodControl; a
        // stored 2, or any value outside 0, 1, 3 and 4, draws no city lines.
        this.tab = (byte) (tab - 10);
    }

    public final void setContext(short cost, General g, City city) {
        this.cost = cost;
        this.general = g;
        this.city = city;
    }

    public final void drawInfo(Graphics g) {
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The avatar is found by general id and loaded again on every paint rather than kept in a
        // field.
        g.drawImage(ImageCache.createImageSafe("/avatar/" + general.id + ".png"), 117, 42, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        g.drawString(general.name, 83, 46, Graphics.TOP | Graphics.HCENTER);

        GameStrings.drawCommandName(g, (byte) 2, tab);
        switch (this.tab) {
            case 0:
                g.drawString("\u7cae\u98df: " + city.grain, 50, 66, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u519c\u4e1a: " + city.agriculture, 50, 82, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                g.drawString("\u91d1\u5b50: " + city.gold, 50, 66, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u5de5\u4e1a: " + city.commerce, 50, 82, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                g.drawString("\u7edf\u6cbb: " + city.morale, 50, 66, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u9632\u707e: " + city.floodControl, 50, 82, Graphics.TOP | Graphics.LEFT);
                break;
            case 4:
                g.drawString("\u7edf\u6cbb: " + city.morale, 50, 66, Graphics.TOP | Graphics.LEFT);
                g.drawString("\u4eba\u53e3: " + city.population, 50, 82, Graphics.TOP | Graphics.LEFT);
                break;
        }
        GameStrings.drawMessage(g, "\u5c06\u6d88\u8017\u91d1\u5b50" + cost);
        this.drawSelector(g);
    }

    public final void drawSelector(Graphics g) {

        // The arrow x is 47 for selector 0 and 92 for selector 1, just left of the OK image at 55
        // and the No image at 100.
        g.drawImage(ImageCache.arrow, 45 + 45 * selector + 2, 171, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.okButton, 55, 166, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.noButton, 100, 166, Graphics.TOP | Graphics.LEFT);
    }
}
