/*
 * Shows the world map on a full-screen canvas: a city grid in 6-pixel cells with owner icons, a
 * message line and a cursor, and turns key presses into cursor moves and city picks reported to
 * GameController.onCitySelected. Input and the cursor work only while the controller listener's
 * current side matches the current region; otherwise the message shows that side's name as busy.
 * commandMode decides which cities a fire press accepts, and the modes that compare against
 * selectedArmy need it set first. The constructor starts background music track 1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Canvas for the world map view
public final class MapCanvas extends GameCanvas
{
    public GameController screenManager;
    /**
     * Source city of a multi-step command; cancelCommand reports it back.
     */
    public City selectedArmy = null;
    public City targetArmy = null;
    /**
     * Handled values are 0, 1, 12, 3, 4, 20 and 21; others make fire do nothing.
     */
    public byte commandMode = 0;

    public MapCanvas(GameController sm)
    {
        super(false);
        setFullScreenMode(true);
        screenManager = sm;
        GameData.backgroundMusic.currentTrack = (byte) 1;
        GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
        GameData.backgroundMusic.start();
    }

    public final void paint(Graphics g)
    {
        drawScreen(g);
    }

    public final void keyPressed(int keyCode)
    {
        // Keys are ignored entirely while another side is acting.
        if (screenManager.listener.currentSide.id == screenManager.currentRegion.id)
        {
            switch (getGameAction(keyCode))
            {
            case Canvas.UP:
                moveCursorUp();
                break;
            case Canvas.DOWN:
                moveCursorDown();
                break;
            case Canvas.LEFT:
                moveCursorLeft();
                break;
            case Canvas.RIGHT:
                moveCursorRight();
                break;
            case Canvas.FIRE:
                executeCommand();
                break;
            case Canvas.GAME_A:
                cancelCommand();
                break;
            case 0:
                // Raw key code -7 maps to no game action here and is treated the same as GAME_A.
                if (keyCode == -7)
                {
                    cancelCommand();
                }
                break;
            }
            // The message is refreshed after every key so it always describes the cell under the
            // cursor.
            showCityInfo(GameData.cursorX, GameData.cursorY);
            this.repaint();
        }
    }

    public final void drawScreen(Graphics g)
    {
        if (screenManager.listener.currentSide.id == screenManager.currentRegion.id)
        {
            showCityInfo(GameData.cursorX, GameData.cursorY);
        }
        else
        {
            showBusyMessage();
        }
        // Anchor 20 is TOP|LEFT, 17 TOP|HCENTER and 24 TOP|RIGHT.
        g.drawImage(ImageCache.cityMap, 0, 0, 20);
        g.setColor(0xF85952);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Mode 4 shows a command name in place of the date.
        if (commandMode == 4)
        {
            GameStrings.drawCommandName(g, (byte) 3, (byte) 3);
        }
        else
        {
            GameStrings.drawDate(g);
        }
        drawCities(g);
        drawMessage(g);
        if (screenManager.listener.currentSide.id == screenManager.currentRegion.id)
        {
            g.drawImage(ImageCache.cursorArrow, 3 + GameData.cursorX * 6, 3 + GameData.cursorY * 6, 20);
        }
    }

    public final void drawCities(Graphics g)
    {
        // Scans 32 rows by 29 columns; a positive cell value indexes GameData.cities.
        for (byte y = 0; y < 32; y++)
        {
            for (byte x = 0; x < 29; x++)
            {
                if (GameData.cityGrid[y][x] > 0)
                {
                    City u = GameData.cities[GameData.cityGrid[y][x]];
                    if (u.lordId > 0)
                    {
                        // An owned city takes the icon of the region whose owner matches its lord;
                        // if none of regions 1 to 7 matches, nothing is drawn for it.
                        for (byte c = 1; c < 8; c++)
                        {
                            if (u.lordId == GameData.regions[c].ownerId)
                            {
                                g.drawImage(ImageCache.cityIcons[GameData.regions[c].id], x * 6, y * 6, 20);
                            }
                        }
                    }
                    else
                    {
                        g.drawImage(ImageCache.cityIcons[0], x * 6, y * 6, 20);
                    }
                }
            }
        }
    }

    public final void drawMessage(Graphics g)
    {
        g.setColor(0xFFFFFF);
        g.drawString(GameStrings.message, 88, 192, 17);
    }

    public final void showCityInfo(byte cx, byte cy)
    {
        // The grid is indexed row first, so the arguments go in as [cy][cx].
        if (GameData.cityGrid[cy][cx] > 0)
        {
            GameStrings.message = "城市: " + GameData.cities[GameData.cityGrid[cy][cx]].title;
            if (GameData.cities[GameData.cityGrid[cy][cx]].lordId > 0)
            {
                GameStrings.message += " 掌管君主:" + GameData.cities[GameData.cityGrid[cy][cx]].description;
            }
        }
        else
        {
            GameStrings.message = "选择城市下命令";
        }
    }

    public final void showBusyMessage()
    {
        GameStrings.message = screenManager.listener.currentSide.name + " 战略中.....";
    }

    public final void selectArmy(City currentArmy)
    {
        selectedArmy = currentArmy;
        if (selectedArmy == null)
        {
            return;
        }
        else
        {
            // Finds grid cells equal to the city's kind in rows 0 to 24; the break leaves only the
            // inner loop, so the cursor ends on the first match in the last row that has one.
            for (byte cy = 0; cy < 25; cy++)
            {
                for (byte cx = 0; cx < 29; cx++)
                {
                    if (GameData.cityGrid[cy][cx] == selectedArmy.kind)
                    {
                        GameData.cursorX = cx;
                        GameData.cursorY = cy;
                        break;
                    }
                }
            }
        }
    }

    public final void moveCursorLeft()
    {
        if (GameData.cursorX > 0)
        {
            GameData.cursorX--;
        }
    }

    public final void moveCursorRight()
    {
        // Cursor bounds are 0 to 29 across and 0 to 34 down.
        if (GameData.cursorX < 29)
        {
            GameData.cursorX++;
        }
    }

    public final void moveCursorUp()
    {
        if (GameData.cursorY > 0)
        {
            GameData.cursorY--;
        }
    }

    public final void moveCursorDown()
    {
        if (GameData.cursorY < 34)
        {
            GameData.cursorY++;
        }
    }

    public final void executeCommand()
    {
        switch (commandMode)
        {
        case 0:
            // Mode 0 selects a city only when its lord is the current region's owner.
            if (GameData.cityGrid[GameData.cursorY][GameData.cursorX] > 0)
            {
                if (screenManager.currentRegion.ownerId == GameData.cities[GameData.cityGrid[GameData.cursorY][GameData.cursorX]].lordId)
                {
                    selectedArmy = GameData.cities[GameData.cityGrid[GameData.cursorY][GameData.cursorX]];
                    screenManager.onCitySelected(selectedArmy, 0);
                }
            }
            break;
        case 1:
        case 12:
            if (GameData.cityGrid[GameData.cursorY][GameData.cursorX] > 0)
            {
                City candidate = GameData.cities[GameData.cityGrid[GameData.cursorY][GameData.cursorX]];

                if (selectedArmy != candidate)
                {
                    // Modes 1 and 12 accept a different city with the same lord that
                    // GameData.canFight allows.
                    if (selectedArmy.lordId == candidate.lordId)
                    {
                        if (GameData.canFight(selectedArmy, candidate) == true)
                        {
                            screenManager.onCitySelected(candidate, 0);
                        }
                    }
                }
            }
            break;
        case 3:
            if (GameData.cityGrid[GameData.cursorY][GameData.cursorX] > 0)
            {
                targetArmy = GameData.cities[GameData.cityGrid[GameData.cursorY][GameData.cursorX]];
                // Mode 3 accepts a city of another lord that GameData.canFight allows.
                if (selectedArmy.lordId != targetArmy.lordId)
                {
                    if (GameData.canFight(selectedArmy, targetArmy) == true)
                    {
                        screenManager.onCitySelected(targetArmy, 0);
                    }
                }
            }
            break;
        case 4:
            if (GameData.cityGrid[GameData.cursorY][GameData.cursorX] > 0)
            {
                targetArmy = GameData.cities[GameData.cityGrid[GameData.cursorY][GameData.cursorX]];
                // Mode 4 accepts any city.
                screenManager.onCitySelected(targetArmy, 0);
            }
            break;
        case 20:
        case 21:
            if (GameData.cityGrid[GameData.cursorY][GameData.cursorX] > 0)
            {
                targetArmy = GameData.cities[GameData.cityGrid[GameData.cursorY][GameData.cursorX]];
                // Modes 20 and 21 accept only owned cities whose lord differs from the selected
                // one.
                if (targetArmy.lordId > 0)
                {
                    if (selectedArmy.lordId != targetArmy.lordId)
                    {
                        screenManager.onCitySelected(targetArmy, 0);
                    }
                }
            }
            break;
        }
    }

    public final void cancelCommand()
    {
        if (selectedArmy != null)
        {
            // Flag 1 marks a cancel; nothing is reported in mode 0 or with no selection.
            if (commandMode > 0)
            {
                screenManager.onCitySelected(selectedArmy, 1);
            }
        }
    }

}
