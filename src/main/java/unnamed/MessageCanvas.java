/*
 * Shows a general's name, his portrait when showAvatar is set, and a message over a background,
 * plus a continue prompt when prompt is set. The first key press sets answered and hands control
 * back through controller.refresh.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** Shows a command's result, spoken by a general; a key continues the command. */
public final class MessageCanvas extends GameCanvas {

    public GameController controller;
    public General general;
    public String message;
    public boolean showAvatar;
    public boolean prompt;
    public boolean answered;
    public Image background;

    public MessageCanvas(GameController controller) {
        super(false);
        setFullScreenMode(true);
        this.controller = controller;
        this.background = ImageCache.createImageSafe("/wj_back.png");
    }

    public final void paint(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        g.setFont(Font.getFont(64, 1, 8));
        g.setColor(16275794);
        g.drawString(this.general.name, 88, 60, 17);
        if (this.showAvatar) {
            // The portrait is loaded from /avatar/<id>.png on every paint.
            g.drawImage(ImageCache.createImageSafe("/avatar/" + this.general.id + ".png"), 88, 80, 17);
        }
        g.setFont(Font.getFont(64, 0, 8));
        g.setColor(16777215);
        g.drawString(this.message, 88, 150, 17);
        if (this.prompt) {
            GameStrings.drawMessage(g, "按任意键继续");
        }
    }

    public final void keyPressed(int keyCode) {
        // answered makes only the first key count, so refresh is not called twice.
        if (!this.answered) {
            this.answered = true;
            this.controller.refresh();
        }
    }
}
