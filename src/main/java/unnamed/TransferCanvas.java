/*
 * Lets the player move gold, grain and treasures from srcCity to dstCity. UP and DOWN walk the
 * amount rows 0 to 2, FIRE toggles editing of a row's amount digit by digit through
 * GameData.rules, and moving below row 2 shows the Yes/No buttons. Yes with some non-zero amount
 * applies the transfer and reports 0 to GameController.onYesNoPrompt, while No, GAME_A or key code
 * -7 report 1. setCities must be called before use, because computeMax reads both cities to set
 * the per-row limits that the digit editor checks.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TransferCanvas extends GameCanvas
{
  public GameController app;
  public City srcCity = null, dstCity = null;
  public byte selRow = 0; // amount row: 0,1,2 ; button row: 3
  public byte selCol = 0; // digit column 0..3
  /**
   * True while the button row is selected; the digit editor is hidden then.
   */
  public boolean confirming = false;
  /**
   * Editable copy of the current row's amount. Digit i is drawn at x = 115 - 7*i, so higher
   * indices appear further left.
   */
  public byte[] digits = {0,0,0,0};
  /**
   * Committed amounts for gold, grain and treasures, in the order applyTransfer uses them.
   */
  public short[] amounts = {0,0,0};
  public short[] maxAmounts = {0,0,0};
  public byte focus = 0; // 0=Yes 1=No
  public boolean editing = false;
  public boolean showAlert = false;
  public Image backImage;
  /**
   * Cleared once the transfer is applied, after which FIRE is ignored.
   */
  public boolean active = true;

  public TransferCanvas(GameController app)
  {
    super(false);
    setFullScreenMode(true);
    this.app = app;
    backImage = ImageCache.createImageSafe("/moneyback.png");
  }

  public final void setCities(City src, City dst)
  {
    srcCity = src;
    dstCity = dst;
    computeMax();
  }

  public final void paint(Graphics g) { drawScreen(g); }

  public final void drawScreen(Graphics g)
  {
    g.drawImage(backImage, 0, 0, Graphics.TOP|Graphics.LEFT);

    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    GameStrings.drawCommandName(g, (byte)0, (byte)3);

    drawAmounts(g);

    if (!confirming)
    {
      for (byte i = 0; i < 4; i++)
      {
        if (selCol == i && editing)
          g.setColor(0xF85952);
        else
          g.setColor(0xFFFFFF);
        // Rows 0, 1 and 2 place the digits at y 79, 104 and 129.
        g.drawString(String.valueOf(digits[i]), 115 - 7 * i, 79 + 25 * selRow, Graphics.TOP|Graphics.LEFT);
      }
      if (editing)
      {
        // The frame marks the digit being edited; selCol 2 on row 1 puts it at (100, 98).
        g.drawImage(ImageCache.numSelect, 114 - 7 * selCol, 73 + 25 * selRow, Graphics.TOP|Graphics.LEFT);
      }
    }

    // showAlert is set only while confirming, so the alert is drawn together with the buttons.
    if (showAlert)
      drawAlert(g);

    if (confirming)
      drawButtons(g);
  }

  public final void drawAlert(Graphics g)
  {
    // The alert image is loaded from resources on every repaint while it is shown.
    Image img = ImageCache.createImageSafe("/alert.png");
    g.drawImage(img, 88, 50, Graphics.TOP|Graphics.HCENTER);
    g.drawImage(ImageCache.okSmall, 77, 100, Graphics.TOP|Graphics.HCENTER);
    StringBuffer msg = new StringBuffer();
    msg.append('\u8f93'); msg.append('\u9001'); msg.append('\u6570');
    msg.append('\u91cf'); msg.append('\u4e0d'); msg.append('\u80fd');
    msg.append('\u5168'); msg.append('\u4e3a'); msg.append('\u7a7a');
    msg.append('!');
    g.setColor(0xFFFFFF);
    g.drawString(msg.toString(), 88, 65, Graphics.TOP|Graphics.HCENTER);
  }

  public final void computeMax()
  {
    // Caps the amount so the destination stays at or below 9999: with 5000 gold at the source and
    // 6000 at the destination the sum passes 9999, so the limit is 3999; otherwise the limit is
    // all of the source's gold.
    maxAmounts[0] = (srcCity.gold + dstCity.gold > 9999) ? (short)(9999 - dstCity.gold) : srcCity.gold;
    maxAmounts[1] = (srcCity.grain + dstCity.grain > 9999) ? (short)(9999 - dstCity.grain) : srcCity.grain;
    // Treasures use the same rule with a cap of 99.
    maxAmounts[2] = (srcCity.treasures + dstCity.treasures > 99) ? (short)(99 - dstCity.treasures) : srcCity.treasures;
  }

  public final void drawAmounts(Graphics g)
  {
    g.drawImage(ImageCache.slotFrame, 80, 77, Graphics.TOP|Graphics.LEFT);
    g.drawImage(ImageCache.slotFrame, 80, 102, Graphics.TOP|Graphics.LEFT);
    g.drawImage(ImageCache.slotFrame, 80, 127, Graphics.TOP|Graphics.LEFT);

    // The selected row's icon switches to its other variant, and its value is shown by the digit
    // editor, so only the other rows' amounts are drawn here; on row 3 all three are drawn.
    if (selRow == 0)
    {
      g.drawImage(ImageCache.qIcons[0], 50, 75, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.lIcons[0], 50, 100, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.bButtons[0], 50, 125, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[1]), 110, 104, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[2]), 110, 129, Graphics.TOP|Graphics.HCENTER);
    }
    else if (selRow == 1)
    {
      g.drawImage(ImageCache.qIcons[1], 50, 75, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.lIcons[1], 50, 100, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.bButtons[0], 50, 125, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[0]), 110, 79, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[2]), 110, 129, Graphics.TOP|Graphics.HCENTER);
    }
    else if (selRow == 2)
    {
      g.drawImage(ImageCache.qIcons[1], 50, 75, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.lIcons[0], 50, 100, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.bButtons[1], 50, 125, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[0]), 110, 79, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[1]), 110, 104, Graphics.TOP|Graphics.HCENTER);
    }
    else
    {
      g.drawImage(ImageCache.qIcons[1], 50, 75, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.lIcons[0], 50, 100, Graphics.TOP|Graphics.HCENTER);
      g.drawImage(ImageCache.bButtons[0], 50, 125, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[0]), 110, 79, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[1]), 110, 104, Graphics.TOP|Graphics.HCENTER);
      g.drawString(String.valueOf(amounts[2]), 110, 129, Graphics.TOP|Graphics.HCENTER);
    }
  }

  public final void drawButtons(Graphics g)
  {
    // The arrow sits at x 47 for Yes and x 92 for No.
    g.drawImage(ImageCache.arrow, 47 + 45 * focus, 171, Graphics.TOP|Graphics.LEFT);
    g.drawImage(ImageCache.okButton, 55, 166, Graphics.TOP|Graphics.LEFT);
    g.drawImage(ImageCache.noButton, 100, 166, Graphics.TOP|Graphics.LEFT);
  }

  public final void keyPressed(int keyCode)
  {
    int act = getGameAction(keyCode);
    switch (act)
    {
      case UP: moveUp(); break;
      case DOWN: moveDown(); break;
      // LEFT calls selectNext because a higher column is drawn further left.
      case LEFT: selectNext(); break;
      case RIGHT: selectPrev(); break;
      // Once active is false, FIRE returns at once with no repaint.
      case FIRE: if (active) { confirmAction(); break; } return;
      case GAME_A: app.onYesNoPrompt(1); break;
      case 0: // key without a game action
        if (keyCode == -7)
          app.onYesNoPrompt(1);
        break;
      default: break;
    }
    repaint();
  }

  public final void selectNext()
  {
    if (!confirming)
    {
      if (selCol < 3) selCol++;
    }
    if (confirming)
      focus ^= 1;
  }

  public final void selectPrev()
  {
    if (!confirming)
    {
      if (selCol > 0) selCol--;
    }
    if (confirming)
      focus ^= 1;
  }

  public final void moveUp()
  {
    // UP from the button row clears the confirmation and any alert, then falls into the row step
    // below, landing on row 2.
    if (selRow == 3) confirming = showAlert = false;

    if (editing || confirming)
    {
      if (editing)
      {
        // An increase is undone when exceedsValue reports it passes the current row's maxAmounts
        // entry.
        GameData.rules.incrementDigit(digits, selCol);
        if (GameData.rules.exceedsValue(maxAmounts[selRow], digits))
          GameData.rules.decrementDigit(digits, selCol);
      }
    }
    else
    {
      if (selRow > 0) selRow--;
      // Loads the new row's committed amount into the digit editor.
      digits = GameData.rules.encodeNumber(amounts[selRow]);
    }
  }

  public final void moveDown()
  {
    if (editing || confirming)
    {
      if (editing)
        GameData.rules.decrementDigit(digits, selCol);
    }
    else
    {
      if (selRow < 3) selRow++;
      // Reaching row 3 switches to the buttons and leaves digits as they were.
      if (selRow == 3)
        confirming = true;
      else
        digits = GameData.rules.encodeNumber(amounts[selRow]);
    }
  }

  public final void confirmAction()
  {
    if (!confirming)
    {
      // Leaving edit mode commits the digits to the row; entering it reloads the digits from the
      // row's amount.
      if (editing)
        amounts[selRow] = GameData.rules.decodeNumber(digits);
      else
        digits = GameData.rules.encodeNumber(amounts[selRow]);
      editing = !editing;
    }
    else if (showAlert)
    {
      // Dismissing the alert returns to row 0, outside edit mode.
      showAlert = false;
      confirming = false;
      selRow = 0;
    }
    else
    {
      if (focus == 0)
      {
        if (allZero())
          showAlert = true;
        else
        {
          // Clearing active makes later FIRE presses ignored, so the transfer is applied once.
          active = false;
          applyTransfer();
          app.onYesNoPrompt(0);
        }
      }
      else
      {
        app.onYesNoPrompt(1);
      }
    }
  }

  public final boolean allZero()
  {
    // Returns false as soon as any amount is positive.
    for (byte i = 0; i < 3; i++)
      if (amounts[i] > 0) return false;
    return true;
  }

  public final void applyTransfer()
  {
    // Changes both City objects in place, moving each committed amount from source to destination.
    srcCity.gold -= amounts[0];
    srcCity.grain -= amounts[1];
    srcCity.treasures -= amounts[2];
    dstCity.gold += amounts[0];
    dstCity.grain += amounts[1];
    dstCity.treasures += amounts[2];
  }
}
