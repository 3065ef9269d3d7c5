/*
 * Holds the game's shared images in static fields so that any screen can draw them without loading
 * them again. loadCommonImages reads the map, menu and dialog art. loadBattleImages reads the
 * battle art and cuts its sprite sheets into single frames with Image.createImage(source, x, y, w,
 * h, transform), building mirrored copies along the way. createImageSafe loads one image and
 * returns null on failure. A field stays null until the code that sets it has run, and
 * LordSelectCanvas also assigns several of these fields directly.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ImageCache
{
  public static Image menuBorder;
  public static Image cityMap;
  public static Image cursorArrow;
  public static Image cityIcon;
  /**
   * Filled by LordSelectCanvas.initGame with 9 tiles of 8 by 7 pixels cut from cityIcon, where
   * tile i starts at x = i*8.
   */
  public static Image[] cityIcons;
  /**
   * Set in the LordSelectCanvas constructor, as arrow is, not by the loaders here.
   */
  public static Image loadImage;
  public static Image endBack;
  public static Image psBack;
  public static Image arrow;
  public static Image okButton;
  public static Image noButton;
  public static Image numSelect;
  public static Image slotFrame;
  public static Image okSmall;
  public static Image button;
  public static Image[] bButtons;
  public static Image[] qIcons;
  public static Image[] lIcons;
  public static Image[] menuIcons;
  /**
   * Has five slots, but loadCommonImages fills only indices 1 to 4, from "/1.png" to "/4.png", so
   * index 0 stays null.
   */
  public static Image[] levelImages;
  public static Image ownCity;
  public static Image menu;
  public static Image army;
  public static Image warMenu;
  public static Image redBorder;
  public static Image infoBack;
  public static Image arrowUp;
  /**
   * A sheet of 16x16 tiles whose two strips, at y 0 and y 16, are cut into unitSprites and
   * unitSpritesRow2.
   */
  public static Image armySheet;
  public static Image fightLight;
  public static Image backButton2;
  public static Image fightBack;
  public static Image duelMenu;
  /**
   * Indexed [row][frame]: loadBattleImages fills rows 1 to 3 with 11 frames each and leaves every
   * slot of row 0 null.
   */
  public static Image[][] armyWalk;
  public static Image[][] armyStand;
  /**
   * Second index: 3 holds sheet columns 0 to 3 unmirrored, 2 holds the mirror of 3, 0 holds
   * columns 4 to 7 and 1 holds columns 8 to 11.
   */
  public static Image[][] unitSprites;
  public static Image[][] unitSpritesRow2;
  public static Image[] moveEffects;
  /**
   * Each Cropped entry is a mirrored copy of the top-left 60x60 area of the matching frame, so
   * every source image must be at least 60x60 or createImage throws.
   */
  public static Image[] moveEffectsCropped;
  public static Image[] attackEffects;
  public static Image[] attackEffectsCropped;
  public static Image[] duelWound;
  public static Image[] duelWin;
  public static Image[] duelLose;
  public static Image[] deathEffects;
  public static Image[] deathEffectsCropped;

  public static final void loadCommonImages()
  {
    // Any exception ends loading with no message, and the fields after the failing one keep
    // whatever they held before.
    try
    {
      cityMap = Image.createImage("/cityMap.png");
      cursorArrow = Image.createImage("/c_arrow.png");
      menuIcons = new Image[6];
      for (byte i = 0; i < 6; i++)
        menuIcons[i] = Image.createImage("/menu_" + i + ".png");
      endBack = Image.createImage("/endback.png");
      ownCity = Image.createImage("/owncity.png");
      menuBorder = Image.createImage("/menubord.png");
      menu = Image.createImage("/menu.png");
      psBack = Image.createImage("/ps_back.png");
      okButton = Image.createImage("/ok.png");
      noButton = Image.createImage("/no.png");
      numSelect = Image.createImage("/numSelect.png");
      slotFrame = Image.createImage("/k.png");
      okSmall = Image.createImage("/ss_ok0.png");
      button = Image.createImage("/button.png");
      bButtons = new Image[2];
      qIcons = new Image[2];
      lIcons = new Image[2];
      for (byte i = 0; i < 2; i++)
      {
        bButtons[i] = Image.createImage("/b-" + i + ".png");
        qIcons[i] = Image.createImage("/q-" + i + ".png");
        lIcons[i] = Image.createImage("/l-" + i + ".png");
      }
      levelImages = new Image[5];
      for (byte i = 1; i < 5; i++)
        levelImages[i] = Image.createImage("/" + i + ".png");
    }
    catch (Exception e)
    {
    }
  }

  public static final void loadBattleImages()
  {
    try
    {
      // army and armySheet must be loaded before the cutting loops below, because those loops take
      // every tile from them.
      army = Image.createImage("/army.png");
      warMenu = Image.createImage("/warMenu.png");
      redBorder = Image.createImage("/redborder.png");
      infoBack = Image.createImage("/infoBack.png");
      arrowUp = Image.createImage("/arrowUp.png");
      Image.createImage("/bback.png");
      armySheet = Image.createImage("/bArmy.png");
      backButton2 = Image.createImage("/bback2.png");
      fightLight = Image.createImage("/fightlight.png");
      fightBack = Image.createImage("/fightback.png");
      duelMenu = Image.createImage("/duelMenu.png");

      unitSprites = new Image[4][4];
      unitSpritesRow2 = new Image[4][4];
      for (byte i = 0; i < 4; i++)
      {
        unitSpritesRow2[i] = new Image[4];
        unitSprites[i] = new Image[4];
      }
      for (byte i = 0; i < 4; i++)
      {
        // For i = 2 the tile is taken from (32, 0); index 2 gets the same tile flipped
        // horizontally.
        unitSprites[i][3] = Image.createImage(armySheet, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
        unitSprites[i][2] = Image.createImage(armySheet, i * 16, 0, 16, 16, Sprite.TRANS_MIRROR);
        unitSpritesRow2[i][3] = Image.createImage(armySheet, i * 16, 16, 16, 16, Sprite.TRANS_NONE);
        unitSpritesRow2[i][2] = Image.createImage(armySheet, i * 16, 16, 16, 16, Sprite.TRANS_MIRROR);
      }
      for (byte i = 0; i < 4; i++)
      {
        // For i = 1, index 0 is cut at x = 80 and index 1 at x = 144, on the same strip.
        unitSprites[i][0] = Image.createImage(armySheet, (i + 4) * 16, 0, 16, 16, Sprite.TRANS_NONE);
        unitSprites[i][1] = Image.createImage(armySheet, (i + 8) * 16, 0, 16, 16, Sprite.TRANS_NONE);
        unitSpritesRow2[i][0] = Image.createImage(armySheet, (i + 4) * 16, 16, 16, 16, Sprite.TRANS_NONE);
        unitSpritesRow2[i][1] = Image.createImage(armySheet, (i + 8) * 16, 16, 16, 16, Sprite.TRANS_NONE);
      }
      armyWalk = new Image[4][11];
      armyStand = new Image[4][11];
      for (byte row = 1; row < 4; row++)
      {
        armyStand[row] = new Image[11];
        armyWalk[row] = new Image[11];
        for (byte col = 0; col < 11; col++)
        {
          // Tiles start 15 pixels apart but are cut 16 wide. For row 2, col 3 the stand frame
          // comes from (45, 15) and the walk frame from (45, 60): stand rows use y 0 to 30 and
          // walk rows y 45 to 75.
          armyStand[row][col] = Image.createImage(army, col * 15, (row - 1) * 15, 16, 16, Sprite.TRANS_NONE);
          armyWalk[row][col] = Image.createImage(army, col * 15, (row + 2) * 15, 16, 16, Sprite.TRANS_NONE);
        }
      }
      moveEffects = new Image[2];
      moveEffectsCropped = new Image[2];
      for (byte i = 0; i < 2; i++)
      {
        moveEffects[i] = Image.createImage("/move" + i + "_0.1s.png");
        moveEffectsCropped[i] = Image.createImage(moveEffects[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
      }
      attackEffects = new Image[11];
      attackEffectsCropped = new Image[11];
      for (byte i = 0; i < 11; i++)
      {
        attackEffects[i] = Image.createImage("/attack" + i + ".png");
        attackEffectsCropped[i] = Image.createImage(attackEffects[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
      }
      duelWound = new Image[2];
      duelWin = new Image[2];
      duelLose = new Image[2];
      duelWound[0] = Image.createImage("/duelwound.png");
      duelWound[1] = Image.createImage(duelWound[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
      duelWin[0] = Image.createImage("/duelwin.png");
      duelWin[1] = Image.createImage(duelWin[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
      duelLose[0] = Image.createImage("/duellose.png");
      duelLose[1] = Image.createImage(duelLose[0], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
      deathEffects = new Image[3];
      deathEffectsCropped = new Image[3];
      for (byte i = 0; i < 3; i++)
      {
        deathEffects[i] = Image.createImage("/die" + i + "_0.3s.png");
        deathEffectsCropped[i] = Image.createImage(deathEffects[i], 0, 0, 60, 60, Sprite.TRANS_MIRROR);
      }
    }
    catch (Exception e)
    {
      // Prints the error and stops, so every image after the failing one stays unset.
      System.out.println(e.toString() + "- pic");
    }
  }

  public static final Image createImageSafe(String name)
  {
    // Returns null when the resource cannot be read, and callers receive that null as the image.
    Image img = null;
    try
    {
      img = Image.createImage(name);
    }
    catch (IOException e)
    {
      System.out.println("Create Image Error!" + name);
    }
    return img;
  }
}
