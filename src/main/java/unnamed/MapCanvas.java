package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Canvas for the world map view
public final class MapCanvas extends GameCanvas
{
    public ScreenManager screenManager;
    public Officer selectedArmy = null;
    public Officer targetArmy = null;
    public byte commandMode = 0;

    public MapCanvas(ScreenManager sm)
    {
        super(false);
        setFullScreenMode(true);
        screenManager = sm;
        GameRandom.mapController.regionId = (byte) 1;
        GameRandom.mapController.loadRegion(GameRandom.mapController.regionId);
        GameRandom.mapController.reset();
    }

    public final void paint(Graphics g)
    {
        drawScreen(g);
    }

    public final void keyPressed(int keyCode)
    {
        if (screenManager.listener.activeRegion.id == screenManager.currentRegion.id)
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
                if (keyCode == -7)
                {
                    cancelCommand();
                }
                break;
            }
            showCityInfo(GameRandom.cursorX, GameRandom.cursorY);
            this.repaint();
        }
    }

    public final void drawScreen(Graphics g)
    {
        byte currentRegionId = 0;
        if (screenManager.listener.activeRegion.id == screenManager.currentRegion.id)
        {
            showCityInfo(GameRandom.cursorX, GameRandom.cursorY);
        }
        else
        {
            showBusyMessage();
        }
        g.drawImage(ImageCache.cityMap, 0, 0, 20);
        g.setColor(0xF85952);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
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
        if (screenManager.listener.activeRegion.id == screenManager.currentRegion.id)
        {
            g.drawImage(ImageCache.cursorArrow, 3 + GameRandom.cursorX * 6, 3 + GameRandom.cursorY * 6, 20);
        }
    }

    public final void drawCities(Graphics g)
    {
        for (byte y = 0; y < 32; y++)
        {
            for (byte x = 0; x < 29; x++)
            {
                if (GameRandom.cityGrid[y][x] > 0)
                {
                    Officer u = GameRandom.officers[GameRandom.cityGrid[y][x]];
                    if (u.attack > 0)
                    {
                        for (byte c = 1; c < 8; c++)
                        {
                            if (u.attack == GameRandom.regions[c].kingdomId)
                            {
                                g.drawImage(ImageCache.cityIcons[GameRandom.regions[c].id], x * 6, y * 6, 20);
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
        if (GameRandom.cityGrid[cy][cx] > 0)
        {
            GameStrings.message = "城市: " + GameRandom.officers[GameRandom.cityGrid[cy][cx]].title;
            if (GameRandom.officers[GameRandom.cityGrid[cy][cx]].attack > 0)
            {
                GameStrings.message += " 掌管君主:" + GameRandom.officers[GameRandom.cityGrid[cy][cx]].description;
            }
        }
        else
        {
            GameStrings.message = "选择城市下命令";
        }
    }

    public final void showBusyMessage()
    {
        GameStrings.message = screenManager.listener.activeRegion.name + " 战略中.....";
    }

    public final void selectArmy(Officer currentArmy)
    {
        selectedArmy = currentArmy;
        if (selectedArmy == null)
        {
            return;
        }
        else
        {
            for (byte cy = 0; cy < 25; cy++)
            {
                for (byte cx = 0; cx < 29; cx++)
                {
                    if (GameRandom.cityGrid[cy][cx] == selectedArmy.kind)
                    {
                        GameRandom.cursorX = cx;
                        GameRandom.cursorY = cy;
                        break;
                    }
                }
            }
        }
    }

    public final void moveCursorLeft()
    {
        if (GameRandom.cursorX > 0)
        {
            GameRandom.cursorX--;
        }
    }

    public final void moveCursorRight()
    {
        if (GameRandom.cursorX < 29)
        {
            GameRandom.cursorX++;
        }
    }

    public final void moveCursorUp()
    {
        if (GameRandom.cursorY > 0)
        {
            GameRandom.cursorY--;
        }
    }

    public final void moveCursorDown()
    {
        if (GameRandom.cursorY < 34)
        {
            GameRandom.cursorY++;
        }
    }

    public final void executeCommand()
    {
        switch (commandMode)
        {
        case 0:
            if (GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX] > 0)
            {
                if (screenManager.currentRegion.kingdomId == GameRandom.officers[GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX]].attack)
                {
                    selectedArmy = GameRandom.officers[GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX]];
                    screenManager.onCitySelected(selectedArmy, 0);
                }
            }
            break;
        case 1:
        case 12:
            if (GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX] > 0)
            {
                Officer candidate = GameRandom.officers[GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX]];

                if (selectedArmy != candidate)
                {
                    if (selectedArmy.attack == candidate.attack)
                    {
                        if (GameRandom.canFight(selectedArmy, candidate) == true)
                        {
                            screenManager.onCitySelected(candidate, 0);
                        }
                    }
                }
            }
            break;
        case 3:
            if (GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX] > 0)
            {
                targetArmy = GameRandom.officers[GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX]];
                if (selectedArmy.attack != targetArmy.attack)
                {
                    if (GameRandom.canFight(selectedArmy, targetArmy) == true)
                    {
                        screenManager.onCitySelected(targetArmy, 0);
                    }
                }
            }
            break;
        case 4:
            if (GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX] > 0)
            {
                targetArmy = GameRandom.officers[GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX]];
                screenManager.onCitySelected(targetArmy, 0);
            }
            break;
        case 20:
        case 21:
            if (GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX] > 0)
            {
                targetArmy = GameRandom.officers[GameRandom.cityGrid[GameRandom.cursorY][GameRandom.cursorX]];
                if (targetArmy.attack > 0)
                {
                    if (selectedArmy.attack != targetArmy.attack)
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
            if (commandMode > 0)
            {
                screenManager.onCitySelected(selectedArmy, 1);
            }
        }
    }

}
