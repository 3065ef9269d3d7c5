package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** 系统/存储 and 读取: the five save slots, each with its region and date. */
public final class OptionCanvas extends GameCanvas {

    public GameController controller;
    public byte selectedOption;
    public byte slot;
    public boolean chosen;
    public Image background;

    public OptionCanvas(GameController controller) {
        super(false);
        setFullScreenMode(true);
        this.controller = controller;
        this.background = ImageCache.createImageSafe("/back.png");
    }

    public final void paint(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        GameStrings.drawCommandName(g, (byte) 5, (byte) (this.selectedOption - 22));
        g.setFont(Font.getFont(64, 0, 8));
        for (byte i = 0; i < 5; i++) {
            SaveSlot saved = GameData.saveSlots[i];
            g.setColor(i == this.slot ? 16275794 : 16777215);
            if (saved.tag == null) {
                g.drawString((i + 1) + ". ----", 30, 40 + 25 * i, 20);
            } else {
                g.drawString((i + 1) + ". " + saved.tag + " " + saved.turn + "年" + saved.side + "月", 30, 40 + 25 * i, 20);
            }
        }
        GameStrings.drawMessage(g, "请选择记录");
    }

    public final void keyPressed(int keyCode) {
        if (this.chosen) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                if (this.slot > 0) this.slot--;
                break;
            case Canvas.DOWN:
                if (this.slot < 4) this.slot++;
                break;
            case Canvas.FIRE:
                if (this.selectedOption == 22 || GameData.saveSlots[this.slot].tag != null) {
                    this.chosen = true;
                    this.controller.onSlotChoice(this.slot);
                    return;
                }
                break;
            case Canvas.GAME_A:
                this.chosen = true;
                this.controller.onSlotChoice(5);
                return;
            case 0:
                if (keyCode == -7) {
                    this.chosen = true;
                    this.controller.onSlotChoice(5);
                    return;
                }
                break;
        }
        repaint();
    }
}
