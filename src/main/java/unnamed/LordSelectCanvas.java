/*
 * Runs the menus shown before a game on one full-screen canvas: a title screen, a level screen, a
 * lord picker and a loading screen, chosen by screenState, which keyPressed and handleSelect
 * advance. Confirming the level screen runs initGame, which reads the region, city and general
 * files through readResource and parseData into GameData's 1-based arrays and cuts the city icons,
 * then moves on to the lord picker. Confirming a lord stores its region, drops this canvas's
 * images, shows the loading image and starts a GameThread. The options and save-slot screens are
 * reached by handing the display to other canvases. cursor is shared by every screen and is reset
 * to 1 when the title or level screen is confirmed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import sango.Sango;

public final class LordSelectCanvas extends GameCanvas
{
  public Sango game;
  public byte screenState = 0; // 0=title, 1=levelSelect, 2=lordSelect, 3=loading
  /**
   * 1-based; it runs from 1 to 3 on the title and level screens and from 1 to Region.regionCount
   * on the lord picker.
   */
  public byte cursor = 1;
  public byte selectedOption = 0; // 0=是 1=否
  /**
   * Set only when a lord is confirmed, then passed to the GameThread.
   */
  public Region selectedLord;
  public Image startImage;
  public Image backImage;
  public Image borderImage;
  public Image levelBack;
  /**
   * Indexed by region number, 1 to 7; slot 0 is unused.
   */
  public Image[] avatars;

  public LordSelectCanvas(Sango game)
  {
    super(false);
    setFullScreenMode(true);
    this.game = game;
    startImage = ImageCache.createImageSafe("/start.png");
    ImageCache.loadImage = ImageCache.createImageSafe("/load.png");
    levelBack = ImageCache.createImageSafe("/levelback33_111.png");
    ImageCache.arrow = ImageCache.createImageSafe("/arrow.png");
    getWidth();
    getHeight();
    // Starts the background music on its current track as soon as the canvas exists.
    GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
    GameData.backgroundMusic.start();
  }

  public final void paint(Graphics g)
  {
    switch (screenState)
    {
      case 0: drawStart(g); break;
      case 1: drawLevelSelect(g); break;
      case 2: drawLordSelect(g); break;
      // Shown while the GameThread started by handleSelect gets going; nothing else is drawn in
      // this state.
      case 3: g.drawImage(ImageCache.loadImage, 0, 0, Graphics.TOP|Graphics.LEFT); break;
      default: break;
    }
  }

  public final void initGame()
  {
    // Also serves as the DOWN limit on the lord picker, so it must match the 7 regions filled in
    // regions[1..7].
    Region.regionCount = 7;
    GameData.regions = new Region[8]; // 1-based
    // Regions must be parsed first, because the avatar loop below looks up regions[i].ownerId.
    // Target codes are as documented on parseData.
    parseData(readResource("/kingdom.dat"), 3);
    GameData.initRegions();
    GameData.cities = new City[37]; // 1-based
    parseData(readResource("/city.dat"), 1);
    GameData.initCities();
    GameData.generals = new General[230]; // 1-based
    parseData(readResource("/person.dat"), 2);
    backImage = ImageCache.createImageSafe("/back.png");
    borderImage = ImageCache.createImageSafe("/bord.png");
    ImageCache.cityIcon = ImageCache.createImageSafe("/cityicon.png");
    ImageCache.cityIcons = new Image[9];
    for (byte i = 0; i < 9; i++)
      ImageCache.cityIcons[i] = Image.createImage(ImageCache.cityIcon, i * 8, 0, 8, 7, Sprite.TRANS_NONE);
    avatars = new Image[8]; // 1-based
    for (short i = 1; i < 8; i++)
      avatars[i] = ImageCache.createImageSafe("/avatar/" + GameData.regions[i].ownerId + ".png");
    GameData.initGenerals();
    GameData.finishLoading();
    // Moves from the level screen (1) to the lord picker (2); handleSelect depends on this step.
    screenState++;
  }

  public final String readResource(String name)
  {
    String result = null;
    try
    {
      InputStream is = getClass().getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Reads one byte at a time until -1. A missing resource makes getResourceAsStream return
      // null, and that failure, like any other, prints a message and returns null.
      for (int b = is.read(); b != -1; b = is.read()) out.write(b);
      byte[] buf = out.toByteArray();
      is.close();
      result = new String(buf, "UTF-8");
    }
    catch (Exception e)
    {
      System.out.println("Load resource error");
    }
    return result;
  }

  /**
   * Parse comma-separated data file into fields.
   * target: 1=city, 2=general, 3=region
   */
  public final void parseData(String data, int target)
  {
    // Starts at 1 so that each data line lands on the matching slot of the 1-based GameData
    // arrays.
    short lineNum = 1;
    byte fieldNum = 0;
    int start = 0;
    try
    {
      for (int i = 0; i < data.length(); i++)
      {
        // Only ',', '\n' and '\r' end a token, so any text after the last separator is never
        // passed on.
        if (data.charAt(i) != ',' && data.charAt(i) != '\n' && data.charAt(i) != '\r')
          continue;
        String token = (i == start) ? "0" : data.substring(start, i);
        start = i + 1;
        if (target == 1)
          GameData.setCityField(lineNum, fieldNum, token);
        else if (target == 2)
          GameData.setGeneralField(lineNum, fieldNum, token);
        else if (target == 3)
          GameData.setRegionField(lineNum, fieldNum, token);
        // Only '\n' starts a new line; '\r' counts as an ordinary field separator.
        if (data.charAt(i) == '\n')
        {
          lineNum++;
          fieldNum = 0;
        }
        else
        {
          fieldNum++;
        }
      }
    }
    catch (Exception e)
    {
      // Any exception, including null data from readResource, stops the parse; the fields set
      // before it remain.
      System.out.println("splitResult error = " + e.getMessage());
    }
  }

  public final void drawLordSelect(Graphics g)
  {
    g.setColor(0xFFFFFF);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawImage(backImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    // The highlight sits at y = 15*cursor + 17, so cursor 1 puts it at 32, level with row 1's name
    // drawn at y 34.
    g.drawImage(borderImage, 6, 15 * cursor + 17, Graphics.TOP|Graphics.LEFT);
    StringBuffer title = new StringBuffer();
    title.append('\u8bf7'); title.append('\u9009'); title.append('\u62e9');
    title.append('\u541b'); title.append('\u4e3b');
    g.drawString(title.toString(), 88, 192, Graphics.TOP|Graphics.HCENTER);
    for (byte i = 1; i < 8; i++)
    {
      g.drawString(GameData.regions[i].name, 7, 19 + 15 * i, Graphics.TOP|Graphics.LEFT);
      g.drawImage(ImageCache.cityIcons[i], 35, 22 + 15 * i, Graphics.TOP|Graphics.LEFT);
      StringBuffer info = new StringBuffer(" = ");
      info.append(String.valueOf(GameData.regions[i].cityCount));
      g.drawString(info.toString(), 43, 20 + 15 * i, Graphics.TOP|Graphics.LEFT);
    }
    g.drawImage(avatars[cursor], 76, 38, Graphics.TOP|Graphics.LEFT);
    // The lord is the general whose id owns the highlighted region, since generals are indexed by
    // id.
    General lord = GameData.generals[GameData.regions[cursor].ownerId];
    g.drawString(lord.name, 130, 43, Graphics.TOP|Graphics.LEFT);
    g.drawString(String.valueOf(lord.command), 93, 93, Graphics.TOP|Graphics.LEFT);
    g.drawString(String.valueOf(lord.force), 140, 93, Graphics.TOP|Graphics.LEFT);
    g.drawString(String.valueOf(lord.intellect), 93, 110, Graphics.TOP|Graphics.LEFT);
    g.drawString(String.valueOf(lord.politics), 140, 110, Graphics.TOP|Graphics.LEFT);
    g.drawString(String.valueOf(lord.charm), 93, 127, Graphics.TOP|Graphics.LEFT);
    g.drawString(String.valueOf(lord.speed), 140, 127, Graphics.TOP|Graphics.LEFT);
    g.drawString(GameData.weapons[lord.weaponA].name, 93, 140, Graphics.TOP|Graphics.LEFT);
    g.drawString(GameData.weapons[lord.weaponB].name, 140, 140, Graphics.TOP|Graphics.LEFT);
    // The arrow sits at x 44 for option 0 and x 92 for option 1.
    g.drawImage(ImageCache.arrow, 44 + selectedOption * 48, 171, Graphics.TOP|Graphics.LEFT);
  }

  public final void drawLevelSelect(Graphics g)
  {
    g.drawImage(startImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    g.drawImage(levelBack, 33, 111, Graphics.TOP|Graphics.LEFT);
    // With cursor 2 the arrow is drawn at y 137.
    g.drawImage(ImageCache.arrow, 60, 101 + 18 * cursor, Graphics.TOP|Graphics.LEFT);
  }

  public final void drawStart(Graphics g)
  {
    g.drawImage(startImage, 0, 0, Graphics.TOP|Graphics.LEFT);
    g.drawImage(ImageCache.arrow, 55, 107 + 15 * cursor, Graphics.TOP|Graphics.LEFT);
    g.drawString(GameData.footer, 88, 191, Graphics.TOP|Graphics.HCENTER);
  }

  public final void keyPressed(int keyCode)
  {
    int act = getGameAction(keyCode);
    switch (act)
    {
      case UP:
        if (cursor > 1) cursor--;
        break;
      case DOWN:
        // DOWN stops at 3 on the title and level screens and at regionCount on the lord picker; on
        // the loading screen it does nothing.
        if (screenState < 2 && cursor < 3)
          cursor++;
        if (screenState == 2 && cursor < Region.regionCount)
          cursor++;
        break;
      case LEFT:
      case RIGHT:
        if (screenState == 2)
          selectedOption ^= 1;
        break;
      case FIRE:
        handleSelect();
        break;
      case GAME_A:
        // On the level screen this goes back to the title. On any other screen it returns with no
        // repaint.
        if (screenState == 1)
        {
          screenState = 0;
          break;
        }
        return;
      case 0: // key without a game action
        // A key with no game action and code -7 behaves the same as GAME_A.
        if (keyCode == -7)
        {
          if (screenState == 1)
          {
            screenState = 0;
            break;
          }
          return;
        }
        break;
      default:
        break;
    }
    repaint();
  }

  public final void handleSelect()
  {
    switch (screenState)
    {
      case 0: // Start Page
        // Title menu: 1 opens the level screen, 2 opens options and 3 exits.
        if (cursor == 3)
          game.exitGame();
        else if (cursor == 1)
          screenState++;
        else if (cursor == 2)
          Display.getDisplay(game).setCurrent(new OptionsCanvas(this, game));
        cursor = 1;
        break;
      case 1: // Level Select
        GameData.gameMode = 1;
        // The choice is kept before cursor is reset so that, after loading, it can still decide
        // whether the save-slot screen is shown.
        byte choice = cursor;
        cursor = 1;
        try
        {
          // A failure to stop the player is ignored so that loading still goes ahead.
          GameData.backgroundMusic.player.stop();
        }
        catch (Exception e)
        {
        }
        // initGame leaves screenState at 2, so the lord picker follows unless choice 2 puts the
        // save-slot canvas on the display.
        initGame();
        GameData.backgroundMusic.start();
        if (choice == 2)
          Display.getDisplay(game).setCurrent(new SaveSlotCanvas(this, game));
        break;
      case 2: // Lord Select
        if (selectedOption == 0)
        {
          // cursor indexes the regions directly, from 1 to 7.
          selectedLord = GameData.regions[cursor];
          // The loading screen paints only loadImage, so these references are dropped here.
          backImage = null;
          borderImage = null;
          startImage = null;
          levelBack = null;
          screenState++;
          try
          {
            // If closing the player or starting the thread fails, the error is ignored and the
            // screen stays on loading.
            GameData.backgroundMusic.player.close();
            GameThread gameThread = new GameThread(game, selectedLord);
            gameThread.start();
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          // Choosing the second option returns to the title with cursor and option reset.
          cursor = 1;
          selectedOption = 0;
          screenState = 0;
        }
        break;
      default:
        break;
    }
  }
}
