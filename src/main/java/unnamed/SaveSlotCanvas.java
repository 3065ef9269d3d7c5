/*
 * Lists the five save slots, each with its name and date, and passes the one picked to choose. In
 * a game it reports the slot to controller.onSlotChoice. From the title it starts a GameThread
 * that loads that slot, or returns to the title. Slot number 5 stands for cancel in both cases.
 * With selectedOption 22, any slot can be picked, even an empty one. With any other value, only a
 * slot holding a saved game can be picked.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

/** 系统/存储 and 读取, and the title's 读取: the five save slots, each with its region and date. */
public final class SaveSlotCanvas extends GameCanvas {

    public GameController controller;
    public LordSelectCanvas title;
    public Sango midlet;
    public byte selectedOption;
    public byte slot;
    public boolean chosen;
    public Image background;

    public SaveSlotCanvas(GameController controller) {
        super(false);
        setFullScreenMode(true);
        this.controller = controller;
        this.background = ImageCache.createImageSafe("/back.png");
    }

    /** The title's 读取: the chosen slot's game starts; cancel returns to the title. */
    public SaveSlotCanvas(LordSelectCanvas title, Sango midlet) {
        // Builds the in-game form with no controller; title being set is what later sends choose
        // down the title branch.
        this((GameController) null);
        this.title = title;
        this.midlet = midlet;
        // 23 shows the second command name and allows only used slots.
        this.selectedOption = 23;
    }

    public final void choose(int slot) {
        this.chosen = true;
        if (this.title == null) {
            this.controller.onSlotChoice(slot);
        } else if (slot == 5) {
            // Cancel resets the title screen's state to 0 before showing it.
            this.title.screenState = 0;
            Display.getDisplay(this.midlet).setCurrent(this.title);
        } else {
            GameThread thread = new GameThread(this.midlet, GameData.regions[1]);
            // The new thread gets the slot number and interrupted set to true, and starts only
            // after the title music player is closed.
            thread.interrupted = true;
            thread.saveSlot = (byte) slot;
            GameData.backgroundMusic.player.close();
            thread.start();
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        GameStrings.drawCommandName(g, (byte) 5, (byte) (this.selectedOption - 22));
        g.setFont(Font.getFont(64, 0, 8));
        for (byte i = 0; i < 5; i++) {
            SaveSlot saved = GameData.saveSlots[i];
            g.setColor(i == this.slot ? 16275794 : 16777215);
            // Empty slots, read as a null tag, are drawn as ----.
            if (saved.tag == null) {
                g.drawString((i + 1) + ". ----", 30, 40 + 25 * i, 20);
            } else {
                g.drawString((i + 1) + ". " + saved.tag + " " + saved.year + "年" + saved.month + "月", 30, 40 + 25 * i, 20);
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
                // When nothing may be picked here, the key falls through to repaint.
                if (this.selectedOption == 22 || GameData.saveSlots[this.slot].tag != null) {
                    choose(this.slot);
                    return;
                }
                break;
            case Canvas.GAME_A:
                // GAME_A and the key code -7 both cancel with 5.
                choose(5);
                return;
            case 0:
                if (keyCode == -7) {
                    choose(5);
                    return;
                }
                break;
        }
        repaint();
    }
}
