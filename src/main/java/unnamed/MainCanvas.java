/*
 * Full-screen game canvas with two screens chosen by screenMode: mode 0 shows the current city
 * with a 6-column by 4-row command menu, and mode 4 shows another city's figures and a page for
 * each of its generals. Callers set the cities with setCities and then call setScreen, which loads
 * that mode's images and switches music to track 1; paint and loadImages both read focusCity and
 * detailCity. keyPressed only moves cursor fields (menuColumn, menuRow, listIndex, subPage,
 * detailShown) and repaints. confirm turns the selected menu cell into an action code for
 * gameFlow, and goBack and toggleDetail clear the selection and hand screenMode back to
 * gameFlow.setAction.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

// 游戏主画布类，处理用户输入和主要游戏界面显示
public final class MainCanvas extends GameCanvas {

    // 游戏控制器引用
    public GameController gameFlow;

    /** 焦点城市 */
    public City focusCity = null;
    
    /** 详情城市 */
    public City detailCity = null;
    
    /** 菜单列索引 */
    public byte menuColumn = 0;
    
    /** 菜单行索引 */
    public byte menuRow = 0;
    
    /** 菜单是否打开 */
    public boolean menuOpen = false;
    
    /** 当前屏幕模式 */
    public byte screenMode = 0;
    
    /** 武将列表索引 */
    public byte listIndex = 0;
    
    /** 详情是否显示 */
    public boolean detailShown = false;
    
    /** 游戏主类引用 */
    public Sango sangoEngine;
    
    /** 子页面编号 */
    public byte subPage = 0;
    
    /** 头像图片 */
    public Image avatarImage;
    
    /** 背景图片 */
    public Image backgroundImage;
    
    /** 空城图片 */
    public Image emptyCityImage;
    
    /** 其他城市图片 */
    public Image otherCityImage;
    
    /** 城中武将头像数组 */
    public Image[] cityAvatars;
    
    /**
     * 构造函数
     * 
     * @param gameFlow 游戏流程控制器
     * @param sangoEngine 游戏主类
     */
    public MainCanvas(GameController gameFlow, Sango sangoEngine) {
        // Passing false keeps key events flowing to keyPressed instead of suppressing them for
        // polling.
        super(false);
        setFullScreenMode(true);
        this.gameFlow = gameFlow;
        this.sangoEngine = sangoEngine;
    }

    /**
     * 更新背景音乐
     */
    public final void updateMusic() {
        // Switching to track 1 rebuilds the player at once only if it is not closed (state 0); a
        // closed player is handled by the next check. This method assumes play has already created
        // GameData.backgroundMusic.player.
        if (GameData.backgroundMusic.currentTrack != 1) {
            GameData.backgroundMusic.currentTrack = 1;
            if (GameData.backgroundMusic.player.getState() > 0) {
                GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
            }
        }
        // A closed player cannot be restarted, so a new one is built for the current track, but
        // only while music is enabled.
        if (GameData.backgroundMusic.player.getState() == 0 && GameData.backgroundMusic.enabled) {
            GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
        }
        // start runs on every call, so it also resumes a player that already exists and was not
        // rebuilt above.
        GameData.backgroundMusic.start();
    }

    /**
     * 加载图片资源
     */
    public final void loadImages() {
        // Mode 0 takes the avatar from gameFlow.currentCity, not focusCity: for example,
        // governorId 12 loads "/avatar/12.png".
        if (screenMode == 0) {
            avatarImage = ImageCache.createImageSafe(
                    new StringBuffer().append("/avatar/")
                            .append(gameFlow.currentCity.governorId).append(".png").toString());
        } else if (screenMode == 4) {
            backgroundImage = ImageCache.createImageSafe("/wj_back.png");
            emptyCityImage = ImageCache.createImageSafe("/emptycity.png");
            otherCityImage = ImageCache.createImageSafe("/othcity.png");
            // One avatar per unit, in the same order as detailCity.units, so listIndex addresses
            // both arrays. detailCity must already be set before setScreen(4).
            cityAvatars = new Image[detailCity.unitCount];
            for (byte i = 0; i < detailCity.unitCount; i++) {
                cityAvatars[i] = ImageCache.createImageSafe(
                        new StringBuffer().append("/avatar/").append(detailCity.units[i].id).append(".png").toString());
            }
        }
        updateMusic();
    }

    /** 重置选择状态 */
    public final void resetSelection() {
        detailShown = false;
        listIndex = 0;
        focusCity = null;
        detailCity = null;
        subPage = 0;
    }

    /**
     * 绘制屏幕
     * 
     * @param g 图形对象，用于绘制图像
     */
    public final void paint(Graphics g) {
        switch (screenMode) {
            case 0:
                paintMain(g);
                break;
            case 4:
                // A city with lordId 0 or below has no general pages. Forcing subPage to 1 means
                // the next FIRE reaches the branch in toggleDetail that leaves the screen.
                // LEFT/RIGHT can flip it back to 0, but the next paint resets it.
                if (detailCity.lordId > 0) {
                    paintCityView(g);
                } else {
                    paintCityInfo(g);
                    subPage = 1;
                }
                break;
        }
    }

    /**
     * 处理按键事件
     * 
     * @param keyCode 按键码
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.RIGHT:
                if (screenMode == 0) {
                    moveDown();
                } else if (screenMode == 4) {
                    // XOR with 1 toggles between the two arrow positions, 0 and 1.
                    subPage ^= 1;
                }
                break;
            case Canvas.DOWN:
                // Only while the general page is shown does DOWN move to the next general, capped
                // at unitCount - 1. In every other case, including the last general, it closes the
                // menu and resets its row.
                if (screenMode == 4 && listIndex < detailCity.unitCount - 1 && detailShown) {
                    listIndex++;
                } else {
                    menuOpen = false;
                    menuRow = 0;
                }
                break;
            case Canvas.UP:
                // UP moves back one general on the general page and stops at 0. Otherwise it opens
                // the command menu in either mode.
                if (screenMode == 4 && listIndex > 0 && detailShown) {
                    listIndex--;
                } else {
                    menuOpen = true;
                }
                break;
            case Canvas.LEFT:
                if (screenMode == 0) {
                    moveUp();
                } else if (screenMode == 4) {
                    subPage ^= 1;
                }
                break;
            case Canvas.FIRE:
                confirm();
                break;
            case 0:
                // Key code -7 has no game action, so it is matched on the raw code and does the
                // same as GAME_A.
                if (keyCode == -7) {
                    goBack();
                }
                break;
            case Canvas.GAME_A:
                goBack();
                break;
        }
        // Every key, handled or not, ends with a repaint, because paint is the only place the
        // changed cursor fields take effect.
        repaint();
    }

    /** 绘制主界面 */
    public final void paintMain(Graphics g) {
        // The draw order layers the background, the city frame and the menu bar; the column
        // highlight sits at x = 7 + 27 * menuColumn, so column 3 lands at 88.
        g.drawImage(ImageCache.endBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.ownCity, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.menu, 0, 189, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.menuBorder, 7 + 27 * menuColumn, 191, Graphics.TOP | Graphics.LEFT);
        g.drawImage(avatarImage, 105, 53, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        paintCityStats(g);
        // The row cursor is drawn last so it overlays the stats; it appears only after UP has
        // opened the menu.
        if (menuOpen) {
            paintCursor(g);
        }
    }

    /** 绘制城市信息 */
    public final void paintCityInfo(Graphics g) {
        g.drawImage(ImageCache.endBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(emptyCityImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameStrings.drawCommandName(g, (byte)3, (byte)3);
        GameStrings.drawMessage(g, "\u57ce\u5e02\u57fa\u672c\u4fe1\u606f");
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(detailCity.title, 77, 37, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(String.valueOf(detailCity.morale), 76, 89, Graphics.TOP | Graphics.HCENTER);
        // Population is shown in thousands and totalSoldiers in hundreds, truncated by integer
        // division: a population of 23500 shows as 23.
        int money = detailCity.population / 1000;
        int grain = detailCity.totalSoldiers / 100;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString(String.valueOf(money), 64, 109, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.unitCount), 99, 109, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(grain), 136, 109, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.agriculture), 64, 123, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.commerce), 99, 123, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.floodControl), 136, 123, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.gold), 70, 137, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.grain), 130, 137, Graphics.TOP | Graphics.HCENTER);
    }

    /** 绘制城市统计 */
    public final void paintCityStats(Graphics g) {
        // The red colour applies to the date and the remaining-day count; the colour is switched
        // to white before the city fields are drawn.
        g.setColor(0xf85952);
        GameStrings.drawDate(g);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(String.valueOf(gameFlow.remainingDays), 135, 37, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // focusCity must be set before any mode-0 paint, or these reads fail.
        g.drawString(focusCity.title, 77, 37, Graphics.TOP | Graphics.HCENTER);
        g.drawString(focusCity.description, 76, 57, Graphics.TOP | Graphics.HCENTER);
        g.drawString(focusCity.governorName, 76, 73, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.morale), 76, 89, Graphics.TOP | Graphics.HCENTER);
        int money = focusCity.population / 1000;
        int grain = focusCity.totalSoldiers / 100;
        g.drawString(String.valueOf(money), 65, 110, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.unitCount), 98, 110, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(grain), 135, 110, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.agriculture), 65, 124, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.commerce), 98, 124, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.floodControl), 135, 124, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.gold), 70, 139, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(focusCity.grain), 125, 139, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * 绘制光标
     * 
     * @param g 图形上下文
     */
    public final void paintCursor(Graphics g) {
        // The icon row shows the icons for the selected column, and the border x = 39 + 26 *
        // menuRow places row 2 at 91.
        g.drawImage(ImageCache.menuIcons[menuColumn], 30, 171, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.menuBorder, 39 + 26 * menuRow, 173, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制城市视图
     * 
     * @param g 图形上下文
     */
    public final void paintCityView(Graphics g) {
        g.drawImage(ImageCache.endBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        // detailShown, which toggleDetail switches on FIRE, chooses between the general page and
        // the city page.
        if (detailShown) {
            paintDetail(g, detailCity);
        } else {
            paintCityDetail(g);
        }
    }

    /**
     * 绘制城市详情
     * 
     * @param g 图形上下文
     */
    public final void paintCityDetail(Graphics g) {
        g.drawImage(otherCityImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The first unit's avatar stands for the city, so this page expects at least one unit in
        // detailCity.
        g.drawImage(cityAvatars[0], 105, 53, Graphics.TOP | Graphics.LEFT);
        GameStrings.drawCommandName(g, (byte) 3, (byte) 3);
        GameStrings.drawMessage(g, "\u57ce\u5e02\u57fa\u672c\u4fe1\u606f");
        g.setColor(0xffffff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString(detailCity.title, 77, 36, Graphics.TOP | Graphics.HCENTER);
        g.drawString(detailCity.description, 77, 56, Graphics.TOP | Graphics.HCENTER);
        g.drawString(detailCity.governorName, 77, 72, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.morale), 76, 89, Graphics.TOP | Graphics.HCENTER);
        int money = detailCity.population / 1000;
        int grain = detailCity.totalSoldiers / 100;
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        g.drawString(String.valueOf(money), 64, 106, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.unitCount), 99, 106, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(grain), 136, 106, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.agriculture), 64, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.commerce), 99, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.floodControl), 136, 120, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.gold), 70, 134, Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf(detailCity.grain), 130, 134, Graphics.TOP | Graphics.HCENTER);
        // The arrow marks subPage: x is 42 when it is 0 and 90 when it is 1.
        g.drawImage(ImageCache.arrow, 42 + subPage * 48, 171, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 绘制详情
     * 
     * @param g 图形上下文
     * @param city 目标城市
     */
    public final void paintDetail(Graphics g, City city) {
        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameStrings.drawCommandName(g, (byte)3, (byte)3);
        GameStrings.drawMessage(g, "\u8be5\u57ce\u6b66\u5c06\u4fe1\u606f,\u4e0a\u4e0b\u65b9\u5411\u952e\u7ffb\u9875");
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xffffff);
        // listIndex stays within 0..unitCount-1 through keyPressed, and resetSelection returns it
        // to 0, so the avatar and unit arrays are read at the same valid index.
        g.drawImage(cityAvatars[listIndex], 35, 34, Graphics.TOP | Graphics.LEFT);
        General unit = detailCity.units[listIndex];
        g.drawString(unit.name, 100, 49, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xf85952);
        g.drawString(String.valueOf(unit.command), 60, 91, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(unit.force), 115, 91, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(unit.intellect), 60, 108, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(unit.politics), 115, 108, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(unit.charm), 60, 125, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(unit.speed), 115, 125, Graphics.TOP | Graphics.LEFT);
        // weaponA and weaponB are used directly as indexes into GameData.weapons.
        g.drawString(GameData.weapons[unit.weaponA].name, 55, 140, Graphics.TOP | Graphics.LEFT);
        g.drawString(GameData.weapons[unit.weaponB].name, 110, 140, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.arrow, 42 + subPage * 48, 171, Graphics.TOP | Graphics.LEFT);
    }

    /** 向上移动 */
    public final void moveUp() {
        if (!menuOpen) {
            // With the menu closed, the column wraps: from 0 it goes to the last column, 5.
            if (menuColumn > 0) {
                menuColumn--;
            } else {
                menuColumn = 5;
            }
        } else if (menuRow > 0) {
            menuRow--;
        }
    }

    /** 向下移动 */
    public final void moveDown() {
        if (!menuOpen) {
            // The column wraps from 5 back to 0, mirroring moveUp; with the menu open, the row
            // stops at 3.
            if (menuColumn < 5) {
                menuColumn++;
            } else {
                menuColumn = 0;
            }
        } else if (menuRow < 3) {
            menuRow++;
        }
    }

    /**
     * 确认选择
     */
    public final void confirm() {
        // In mode 4, FIRE only toggles the general page. In mode 0, nothing happens unless the
        // menu is open, and each of the 24 column/row cells passes its own action code to
        // gameFlow, either directly through setAction or through one of gameFlow's check methods
        // with that code.
        if (screenMode == 4) {
            toggleDetail();
        } else if (menuOpen && menuColumn == 0 && menuRow == 0) {
            gameFlow.checkAdjacentAllies((byte) 1);
        } else if (menuOpen && menuColumn == 0 && menuRow == 1) {
            gameFlow.setAction((byte) 3);
        } else if (menuOpen && menuColumn == 0 && menuRow == 2) {
            gameFlow.setAction((byte) 2);
        } else if (menuOpen && menuColumn == 0 && menuRow == 3) {
            gameFlow.checkLastCity((byte) 12);
        } else if (menuOpen && menuColumn == 1 && menuRow == 0) {
            gameFlow.setAction((byte) 6);
        } else if (menuOpen && menuColumn == 1 && menuRow == 1) {
            gameFlow.checkRecruitSlots((byte) 7);
        } else if (menuOpen && menuColumn == 1 && menuRow == 2) {
            gameFlow.checkNeedsReward((byte) 8);
        } else if (menuOpen && menuColumn == 1 && menuRow == 3) {
            gameFlow.checkOwnCity((byte) 9);
        } else if (menuOpen && menuColumn == 2 && menuRow == 0) {
            gameFlow.checkStatCap((byte) 10);
        } else if (menuOpen && menuColumn == 2 && menuRow == 1) {
            gameFlow.checkStatCap((byte) 11);
        } else if (menuOpen && menuColumn == 2 && menuRow == 2) {
            gameFlow.checkStatCap((byte) 13);
        } else if (menuOpen && menuColumn == 2 && menuRow == 3) {
            gameFlow.checkStatCap((byte) 14);
        } else if (menuOpen && menuColumn == 3 && menuRow == 0) {
            gameFlow.checkRegionFull((byte) 5);
        } else if (menuOpen && menuColumn == 3 && menuRow == 1) {
            gameFlow.setAction((byte) 20);
        } else if (menuOpen && menuColumn == 3 && menuRow == 2) {
            gameFlow.checkGarrisonSpace((byte) 21);
        } else if (menuOpen && menuColumn == 3 && menuRow == 3) {
            gameFlow.setAction((byte) 4);
        } else if (menuOpen && menuColumn == 4 && menuRow == 0) {
            gameFlow.checkHasMarket((byte) 15);
        } else if (menuOpen && menuColumn == 4 && menuRow == 1) {
            gameFlow.checkHasWeaponShop((byte) 16);
        } else if (menuOpen && menuColumn == 4 && menuRow == 2) {
            gameFlow.checkCanStudy((byte) 18);
        } else if (menuOpen && menuColumn == 4 && menuRow == 3) {
            gameFlow.checkInjured((byte) 19);
        } else if (menuOpen && menuColumn == 5 && menuRow == 0) {
            gameFlow.setAction((byte) 22);
        } else if (menuOpen && menuColumn == 5 && menuRow == 1) {
            gameFlow.setAction((byte) 23);
        } else if (menuOpen && menuColumn == 5 && menuRow == 2) {
            gameFlow.setAction((byte) 24);
        } else if (menuOpen && menuColumn == 5 && menuRow == 3) {
            // The bottom cell of the last column leaves the game instead of issuing an action
            // code.
            sangoEngine.exitGame();
        }
    }

    /** 返回操作 */
    public final void goBack() {
        // The selection is cleared first, so the screen returned to does not keep the old cities
        // or page state; the current screenMode itself is passed as the action code.
        resetSelection();
        gameFlow.setAction(screenMode);
    }

    /**
     * 设置城市
     * 
     * @param focus 焦点城市
     * @param detail 详情城市
     */
    public final void setCities(City focus, City detail) {
        focusCity = focus;
        detailCity = detail;
    }

    /**
     * 设置屏幕模式
     * 
     * @param mode 模式
     */
    public final void setScreen(byte mode) {
        // Images are loaded right away for the new mode, so for mode 4 setCities must have been
        // called first.
        screenMode = mode;
        loadImages();
    }

    /** 切换详情显示 */
    public final void toggleDetail() {
        if (!detailShown) {
            // When the general page is not shown, subPage 0 opens it and subPage 1 leaves the
            // screen. For example, a city with no lord forces subPage 1 in paint, so FIRE always
            // leaves it.
            if (subPage == 0) {
                detailShown = true;
            } else {
                resetSelection();
                gameFlow.setAction(screenMode);
            }
        } else if (detailShown) {
            // When the general page is shown, FIRE returns to the city page, and with subPage 1 it
            // also leaves the screen.
            detailShown = false;
            if (subPage == 1) {
                resetSelection();
                gameFlow.setAction(screenMode);
            }
        }
        repaint();
    }
}
