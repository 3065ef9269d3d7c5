/*
 * Runs the reward screen: the player enters a gold amount digit by digit or picks the treasure
 * option, confirms, and the result goes to GameController.onAmountSet with flag 0 for a reward and
 * 1 for cancel. setSelection must be called first, since drawing and limits read the general's
 * name and the city's gold and treasures. State is split across mode (0 gold, 1 treasure), editing
 * (digit entry), confirming (yes/no row shown), confirmChoice and showingAlert, and keys move
 * among them. canSubmit turns false once a reward is sent, so later fire presses are ignored.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Canvas screen for giving rewards to generals
public final class RewardCanvas extends GameCanvas
{
    public General selectedGeneral;
    public City city;
    public GameController screenManager;
    public byte mode = 0;
    /**
     * Digit 0 is units; cursor picks which digit is edited.
     */
    public byte[] goldDigits = new byte[]{0, 0, 0, 0};
    public short goldAmount = 0;
    public byte cursor = 0;
    public boolean confirming = false;
    public boolean editing = false;
    public byte confirmChoice = 0;
    public boolean showingAlert = false;
    public Image background;
    public boolean canSubmit = true;

    public RewardCanvas(GameController sm)
    {
        super(false);
        setFullScreenMode(true);
        screenManager = sm;
        background = ImageCache.createImageSafe("/moneyback.png");
    }

    public final void paint(Graphics g)
    {
        drawScreen(g);
    }

    public final void keyPressed(int keyCode)
    {
        switch (getGameAction(keyCode))
        {
        case Canvas.LEFT:
            if (this.editing == true)
            {
                // Left moves the cursor to a higher digit, since digit i is drawn further left,
                // capped at 3.
                cursor = GameData.rules.raiseLevel(cursor);
            }
            else if (this.confirming == false)
            {
                mode = 0;
            }
            else if (confirming == true)
            {
                confirmChoice ^= 1;
            }
            break;
        case Canvas.RIGHT:
            if (editing == true)
            {
                cursor = GameData.rules.lowerLevel(cursor);
            }
            else if (confirming == false)
            {
                // The treasure option opens only when the city has treasures, and switching to it
                // clears the gold entry.
                if (city.treasures > 0)
                {
                    mode = 1;
                    goldAmount = 0;
                    goldDigits = GameData.rules.encodeNumber(goldAmount);
                }
            }
            else if (this.confirming == true)
            {
                confirmChoice ^= 1;
            }
            break;
        case Canvas.UP:
            applyDigitEdit();
            break;
        case Canvas.DOWN:
            beginConfirm();
            break;
        case Canvas.GAME_A:
            // Cancel is sent with amount 0 and flag 1.
            screenManager.onAmountSet((short) 0, 1);
            break;
        case Canvas.FIRE:
            if (canSubmit == true)
            {
                submitReward();
            }
            else
            {
                // Returns before repaint, so after submitting fire leaves the screen unchanged.
                return;
            }
            break;
        case 0:
            if (keyCode == -7)
            {
                screenManager.onAmountSet((short) 0, 1);
            }
            break;
        }

        this.repaint();
    }

    public final void applyDigitEdit()
    {
        if (this.editing == true)
        {
            GameData.rules.incrementDigit(goldDigits, cursor);
            // The limit is the city's gold capped at 100; with 250 gold and cursor on the
            // hundreds, one press gives 100 and a second (200) is undone.
            short temp = city.gold;
            if (temp > 100)
            {
                temp = 100;
            }
            if (GameData.rules.exceedsValue(temp, goldDigits) == true)
            {
                GameData.rules.decrementDigit(goldDigits, cursor);
            }
        }
        else
        {
            // Outside digit entry, up hides the confirm row.
            this.confirming = false;
        }
    }

    public final void beginConfirm()
    {
        if (this.editing == true)
        {
            GameData.rules.decrementDigit(goldDigits, cursor);
        }
        else
        {
            this.confirming = true;
        }
    }

    public final void drawScreen(Graphics g)
    {
        g.drawImage(background, 0, 0, 20);
        g.drawImage(ImageCache.button, 40, 85, 20);
        g.drawImage(ImageCache.slotFrame, 80, 85, 20);
        g.drawImage(ImageCache.slotFrame, 60, 115, 20);
        GameStrings.drawCommandName(g, (byte) 1, (byte) 2);
        GameStrings.drawMessage(g, "选择赏赐物品");
        g.drawImage(ImageCache.qIcons[mode], 26, 115, 20);
        g.drawImage(ImageCache.bButtons[mode], 124, 115, 20);
        g.setColor(0xFFFFFF);
        g.drawString(selectedGeneral.name, 110, 86, 17);
        if (this.editing == true)
        {
            // Digits are drawn right-aligned from x 104 leftward, the one under the cursor in red.
            for (byte i = 0; i < 4; i++)
            {
                if (cursor == i)
                {
                    g.setColor(0xF85952);
                }
                else
                {
                    g.setColor(0xFFFFFF);
                }
                g.drawString(String.valueOf(goldDigits[i]), 104 - 7 * i, 117, 24);
            }
            g.drawImage(ImageCache.numSelect, 97 - 7 * cursor, 111, 20);
        }
        else
        {
            // Outside digit entry the value shown is goldAmount, which is only refreshed on a fire
            // press in gold mode.
            g.drawString(String.valueOf(goldAmount), 90, 117, 17);
        }
        if (showingAlert == true)
        {
            drawAlert(g);
        }
        if (confirming == true)
        {
            drawCursor(g);
        }
    }

    public final void drawAlert(Graphics g)
    {
        Image alert = null;
        // The alert image is loaded again on each paint while the alert is shown.
        alert = ImageCache.createImageSafe("/alert.png");
        g.drawImage(alert, 88, 50, 17);
        g.drawImage(ImageCache.okSmall, 77, 100, 17);
        String promptText = "奖赏黄金不能为0!";
        g.setColor(0xFFFFFF);
        g.drawString(promptText, 88, 65, 17);
    }

    public final void drawCursor(Graphics g)
    {
        // The arrow sits at x 47 beside the OK button for choice 0 and at x 92 beside the no
        // button for choice 1.
        g.drawImage(ImageCache.arrow, 47 + 45 * confirmChoice, 171, 20);
        g.drawImage(ImageCache.okButton, 55, 166, 20);
        g.drawImage(ImageCache.noButton, 100, 166, 20);
    }

    public final void setSelection(General g, City currentCity)
    {
        selectedGeneral = g;
        city = currentCity;
    }

    public final void submitReward()
    {
        if (mode == 0)
        {
            // Each fire press in gold mode toggles digit entry and re-reads the digits; this runs
            // before the confirm handling, so a press during confirmation also flips editing.
            if (editing == true)
            {
                editing = false;
            }
            else
            {
                editing = true;
            }
            cursor = 0;
            goldAmount = GameData.rules.decodeNumber(goldDigits);
        }
        if (confirming == true)
        {
            if (showingAlert == true)
            {
                // With the alert up, fire only closes it and the confirm row.
                showingAlert = false;
                confirming = false;
            }
            else
            {
                if (confirmChoice == 0)
                {
                    if (mode == 0)
                    {
                        // A zero gold reward is refused with an alert.
                        if (goldAmount == 0)
                        {
                            showingAlert = true;
                            return;
                        }
                        else
                        {
                            canSubmit = false;
                            screenManager.onAmountSet(goldAmount, 0);
                            return;
                        }
                    }
                    else
                    {
                        canSubmit = false;
                        // The treasure option always sends a fixed amount of 200.
                        screenManager.onAmountSet((short) 200, 0);
                        return;
                    }
                }
                else
                {
                    screenManager.onAmountSet((short) 0, 1);
                }
            }
        }
    }
}
