/*
 * Runs the player's side of a tile-based battle on a MIDP game canvas. It paints the visible
 * window of BattleMap, both armies, an info bar and whatever overlay the current mode needs, and
 * it turns key presses into actions on the shared Battle2 state. Input is a small state machine
 * held in boolean flags: idle, menuOpen and actionPending, plus one of moving, inspecting,
 * attackMode, tacticMode or retreatMode. keyPressed routes arrows and fire through these flags,
 * fire opens the six-command menu through selectCell and later completes the chosen action, and
 * cancel backs out of it. Before play starts, paint calls initPosition so each own unit in turn is
 * placed with three free steps, until confirmMove sets allMoved. Moves, attacks and tactics spend
 * battle.myMorale and write flag bits into BattleMap.cells, and apart from dismissing alerts, keys
 * are acted on only while battle.needsRedraw is true.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import sango.Sango;

/**
 * Shared geometry: tiles are 16 px square, (viewX, viewY) is the map cell at the screen's
 * top-left, and (cursorCol, cursorRow) is relative to it, so the map cell under the cursor is
 * cursor plus view.
 */
public final class BattleCanvas2 extends GameCanvas {

    public Sango game;
    public Battle2 battle;
    /**
     * Index into battle.myUnits, myPositions and myStatus of the unit being placed or commanded;
     * during deployment it runs from 0 up to myUnitCount - 1.
     */
    public byte selIndex = 0;
    /**
     * False during deployment; confirmMove sets it after the last unit is placed, and from then on
     * steps cost mobility instead of movesLeft.
     */
    public boolean allMoved = false;
    /**
     * Cleared so that the next paint runs initPosition for the unit at selIndex; initPosition sets
     * it again, so that setup runs once per unit.
     */
    public boolean initDone = false;
    /**
     * Free steps left for the unit being deployed, reset to 3 for each unit.
     */
    public byte movesLeft = 0;
    /**
     * Top-left map cell of the visible window; clampView and the scrolling code keep it at zero or
     * above.
     */
    public byte viewX = 0;
    public byte viewY = 0;
    /**
     * Map cell of the selected unit; while it moves it follows the unit step by step and equals
     * cursor plus view.
     */
    public byte selX = 0;
    public byte selY = 0;
    /**
     * Cursor cell relative to the view; the start value (3,3) matches the offset clampView uses to
     * place the view over the first unit.
     */
    public byte cursorCol = 3;
    public byte cursorRow = 3;
    /**
     * Handlers switch on one of moving, inspecting, tacticMode, attackMode or retreatMode at a
     * time; when actionPending is set, fire checks them in the order moving, inspecting, attack,
     * tactic, retreat.
     */
    public boolean moving = false;
    public boolean inspecting = false;
    public boolean tacticMode = false;
    public boolean attackMode = false;
    /**
     * The command strip is showing and menuIndex picks one of its six entries.
     */
    public boolean menuOpen = false;
    /**
     * The tactic grid is showing; it stays up only until fire confirms a tactic whose cost can be
     * paid, after which the target cell is chosen.
     */
    public boolean tacticMenu = false;
    /**
     * Free-browsing state: fire selects the cell under the cursor and the arrows move the cursor.
     */
    public boolean idle = false;
    public boolean actionPending = false;
    /**
     * The detail panel for selGeneral is showing; the next key only dismisses it.
     */
    public boolean infoShown = false;
    /**
     * When nonzero, drawAlert shows this code; any key clears it and wakes the battle, and codes 5
     * and 6 first call onTurnChanged(false).
     */
    public byte alertCode = 0;
    /**
     * Tactic chosen in the grid, from 0 to tacticCount - 1; drawResult and failed or cancelled
     * tactics set it back to 0.
     */
    public byte tacticIndex = 0;
    /**
     * Number of tactics the selected general may choose, taken from battle.getTacticCount; it
     * bounds both the grid and cycleTactic.
     */
    public byte tacticCount = 16;
    public General selGeneral;
    public General targetGeneral;
    /**
     * Positions the moving unit has left, pushed once per accepted step; cancel pops them to walk
     * back and refund the cost, and confirmMove drains them.
     */
    public AiPlanner pathStack;
    public byte menuIndex = (byte) 0;
    /**
     * Status line text drawn at the bottom on every frame by drawScene; many handlers overwrite
     * it.
     */
    public String message = "";
    /**
     * One-shot flag: the next drawScene shows the tactic result screen and then clears it.
     */
    public boolean showResult = false;
    public boolean retreatMode = false;
    /**
     * Set when the retreat concerns the lord myUnits[0], or when the battle reports defeat;
     * retreatCell then ends the battle through onTurnChanged(true) instead of retreating a single
     * general.
     */
    public boolean battleOver = false;
    /**
     * Selected entry in the retreat city list; cycleRetreat keeps it between 0 and availableCount
     * - 1.
     */
    public byte retreatIndex = 0;
    /**
     * True while the defeat alert raised in paint is up; the next key only hides it.
     */
    public boolean showAlert = false;
    /**
     * When true, paint draws only the defeat screen.
     */
    public boolean defeated = false;

    // ==================== IMAGES ====================
    public Image backImage;            // Background of the tactic result and defeat screens
    public Image infoBar;              // Bottom info bar (/infobar.png)
    public Image tileset;              // Terrain tileset strip (/chip.png: 18 tiles of 16px)
    public Image panelBack;            // General detail panel background
    public Image alertImage;           // Alert popup background
    public Image[] tiles;              // Sliced terrain tiles [18]
    public Image[] tacticIcons;        // Tactic icons /jc0.png to /jc15.png

    /**
     * Loads all artwork up front and cuts the 18 terrain tiles out of one strip 16 px high. It
     * then places the view over the first own unit and switches the background music to track 2.
     * The battle field is assigned before clampView runs, because clampView reads its positions.
     */
    public BattleCanvas2(Battle2 battle, Sango game) {
        // Passing false keeps keyPressed events for game-action keys instead of suppressing them.
        super(false);
        this.setFullScreenMode(true);
        this.tileset = ImageCache.createImageSafe("/chip.png");
        this.tiles = new Image[18];
        for (byte i = 0; i < 18; i += 1) {
            // Tile i is the 16x16 square starting at x = i * 16; for example, tile 7 comes from x
            // 112.
            this.tiles[i] = Image.createImage(this.tileset, i * 16, 0, 16, 16, Sprite.TRANS_NONE);
        }

        this.backImage = ImageCache.createImageSafe("/jcback.png");
        this.tacticIcons = new Image[16];
        for (byte i = 0; i < 16; i += 1) {
            // Icons are numbered by tactic index, so tacticIcons[i] matches
            // GameStrings.tacticNames[i] in drawResult.
            this.tacticIcons[i] = ImageCache.createImageSafe("/jc" + i + ".png");
        }
        this.infoBar = ImageCache.createImageSafe("/infobar.png");
        this.panelBack = ImageCache.createImageSafe("/qbback.png");
        this.alertImage = ImageCache.createImageSafe("/alert.png");
        this.battle = battle;
        this.game = game;
        this.pathStack = new AiPlanner();

        this.clampView();
        GameData.backgroundMusic.currentTrack = (byte) 2;
        GameData.backgroundMusic.play(GameData.backgroundMusic.currentTrack);
        GameData.backgroundMusic.start();
    }

    /**
     * Places the first own unit three cells in from the view's top-left, then clamps the origin to
     * 0..21 across and 0..6 down. Example: a unit at (2,9) gives (-1,6), clamped to (0,6); a unit
     * at (30,4) gives (27,1), clamped to (21,1).
     */
    public final void clampView() {
        this.viewX = (byte) (this.battle.myPositions[0].x - 3);
        this.viewY = (byte) (this.battle.myPositions[0].y - 3);

        if (this.viewX < 0) this.viewX = 0;
        else if (this.viewX > 21) this.viewX = 21;

        if (this.viewY < 0) this.viewY = 0;
        else if (this.viewY > 6) this.viewY = 6;
    }

    /**
     * Returns to browsing: every mode flag is off and idle is on, so the next fire calls
     * selectCell.
     */
    public final void clearModes() {
        this.moving = false;
        this.inspecting = false;
        this.tacticMode = false;
        this.attackMode = false;
        this.menuOpen = false;
        this.tacticMenu = false;
        this.idle = true;
        this.actionPending = false;
        this.infoShown = false;
    }

    /**
     * Opens the retreat list for a battle-ending retreat. battleOver and retreatMode go on,
     * actionPending goes on so fire reaches retreatCell, and idle goes off so left and right cycle
     * the list.
     */
    public final void beginRetreat() {
        this.actionPending = true;
        this.battleOver = true;
        this.retreatMode = true;
        this.moving = false;
        this.inspecting = false;
        this.tacticMode = false;
        this.attackMode = false;
        this.menuOpen = false;
        this.tacticMenu = false;
        this.idle = false;
        this.infoShown = false;
    }

    /**
     * Each frame draws the terrain first and then units and overlays. While deployment is still
     * running it first calls initPosition, which does its setup only once per initDone cycle.
     */
    public final void paint(Graphics graphics) {
        if (this.defeated) {
            this.drawDefeat(graphics);
        } else {
            if (!this.allMoved) {
                this.initPosition();
            }
            try {
                this.drawTerrain(graphics);
                this.drawScene(graphics);
            } catch (Exception localException) {
                GameData.lastError = localException.toString();
                LordSelectCanvas next = new LordSelectCanvas(this.game);
                Display.getDisplay(this.game).setCurrent(next);
            }
            // A defeat reported by the battle is handled once. Alert 1 is drawn, the lord
            // myUnits[0] is put into battle-ending retreat mode, and the battle's flag is cleared
            // so later frames skip this block.
            if (this.battle.defeated) {
                this.drawAlert(graphics, 1);
                this.showAlert = true;
                this.retreatMode = true;
                this.selGeneral = this.battle.myUnits[0];
                this.idle = false;
                this.actionPending = true;
                this.battleOver = true;
                this.battle.defeated = false;
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Any key dismisses an alert; codes 5 and 6 report the turn change first, and wakeBattle
        // then lets the battle continue.
        if (this.alertCode > 0) {
            if (this.alertCode == 5 || this.alertCode == 6) {
                this.battle.onTurnChanged(false);
            }
            this.battle.wakeBattle();
            this.alertCode = (byte) 0;
            return;
        }
        // Keys beyond alert dismissal are taken only while needsRedraw is true, which drawScene
        // also uses to show the player's figures; handleCommand case 4 clears it to end the turn.
        if (this.battle.needsRedraw) {
            if (this.showAlert) {
                this.showAlert = false;
                this.repaint();
                return;
            }
            if (this.infoShown) {
                this.infoShown = false;
                this.actionPending = false;
                this.idle = true;
                this.inspecting = false;
                this.repaint();
                return;
            }
            // MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE, 9 GAME_A. A result of 0
            // means the key has no game action, and keyCode -7 is then treated as cancel as well.
            int gameAction = this.getGameAction(keyCode);
            switch (gameAction) {
                case 0:
                    if (keyCode == -7) {
                        this.cancel();
                    }
                    break;
                case 1:
                    this.moveUp();
                    break;
                case 2:
                    this.moveLeft();
                    break;
                case 5:
                    this.moveRight();
                    break;
                case 6:
                    this.moveDown();
                    break;
                case 8:
                    this.fire();
                    break;
                default:
                  {
                    if (gameAction == 9) {
                        this.cancel();
                    }
                }
                break;
            }
            // Every key that reaches here triggers a repaint, so changes in state show at once.
            this.repaint();
        }
    }

    /**
     * Left and right do one of four jobs: step a moving unit, move along the command menu, cycle
     * the tactic grid or retreat list, or move the free cursor. The middle branch runs when a list
     * has focus, meaning not idle, not inspecting unless the panel is up, not choosing a tactic
     * target and not attacking; target choice and browsing fall through to the free cursor.
     */
    public final void moveLeft() {
        if (this.moving) {
            this.moveCursor(4);
        } else if (this.menuOpen) {
            this.moveMenu(4);
        } else if (!this.idle && (!this.inspecting || this.infoShown) &&
                   (!this.tacticMode || this.tacticMenu) && !this.attackMode) {
            if (this.tacticMenu) {
                this.cycleTactic(4);
            } else if (this.retreatMode) {
                this.cycleRetreat(4);
            }
        } else {
            this.nudgeCursor(4);
        }
    }

    /**
     * Same routing as moveLeft, with direction 6.
     */
    public final void moveRight() {
        if (this.moving) {
            this.moveCursor(6);
        } else if (this.menuOpen) {
            this.moveMenu(6);
        } else if (!this.idle && (!this.inspecting || this.infoShown) &&
                   (!this.tacticMode || this.tacticMenu) && !this.attackMode) {
            if (this.tacticMenu) {
                this.cycleTactic(6);
            } else if (this.retreatMode) {
                this.cycleRetreat(6);
            }
        } else {
            this.nudgeCursor(6);
        }
    }

    /**
     * Up and down have no list to move through, so when a list has focus the key does nothing;
     * otherwise it steps the moving unit or moves the free cursor.
     */
    public final void moveUp() {
        if (this.moving) {
            this.moveCursor(2);
        } else if (!this.idle && (!this.inspecting || this.infoShown) &&
                   (!this.tacticMode || this.tacticMenu) && !this.attackMode) {
        } else {
            this.nudgeCursor(2);
        }
    }

    /**
     * Same routing as moveUp, with direction 8.
     */
    public final void moveDown() {
        if (this.moving) {
            this.moveCursor(8);
        } else if (!this.idle && (!this.inspecting || this.infoShown) &&
                   (!this.tacticMode || this.tacticMenu) && !this.attackMode) {
        } else {
            this.nudgeCursor(8);
        }
    }

    /**
     * Defeat screen: the tactic background, the lord image requested from ImageCache on each call,
     * and a centred caption. Anchor 0x14 is TOP|LEFT and 0x11 is TOP|HCENTER.
     */
    public final void drawDefeat(Graphics graphics) {
        Image deadImage = null;
        deadImage = ImageCache.createImageSafe("/kingdead.png");
        graphics.drawImage(this.backImage, 0, 0, 0x14);
        graphics.drawImage(deadImage, 11, 35, 0x14);
        graphics.drawString("君主战亡!", 88, 135, 0x11);
    }

    /**
     * The alert box and its text are both centred on x 88, with the text 15 px below the top of
     * the box.
     */
    public final void drawAlert(Graphics graphics, int code) {
        String message = this.getMessage(code);
        graphics.drawImage(this.alertImage, 88, 50, 0x11);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(message, 88, 65, 0x11);
    }

    /**
     * Codes 0 to 6 pick fixed texts, except code 4, which returns battle.message unchanged; any
     * other code gives an empty string.
     */
    public final String getMessage(int code) {
        String result = "";
        switch (code) {
            case 1:
                result = "我军粮草用尽,全军撤退!";
                break;
            case 2:
                result = "敌军攻打我军!";
                break;
            case 3:
                result = "敌方武将撤退!";
                break;
            case 4:
                result = this.battle.message;
                break;
            case 5:
                result = "敌方全军撤退!";
                break;
            case 6:
                result = "敌方粮草用尽,已全军撤退!";
                break;
            case 0:
                result = "无可撤退的城市";
                break;
        }
        return result;
    }

    /**
     * Detail panel for selGeneral: a portrait from /avatar/<id>.png, the name in white, six stats
     * in two columns of red numbers, and the names of its two weapons looked up in
     * GameData.weapons. Font 64, 0, 8 is the proportional, plain, small font.
     */
    public final void drawUnitInfo(Graphics g) {
        g.setFont(Font.getFont(64, 0, 8));
        General gen = this.selGeneral;
        g.setColor(0xFFFFFF);
        g.drawImage(this.panelBack, 0, 0, 0x14);
        g.drawImage(ImageCache.createImageSafe("/avatar/" + gen.id + ".png"), 35, 34, 0x14);
        g.drawString(gen.name, 100, 49, 0x14);
        g.setColor(0xF85952);
        g.drawString(String.valueOf(gen.command), 60, 91, 0x14);
        g.drawString(String.valueOf(gen.force), 115, 91, 0x14);
        g.drawString(String.valueOf(gen.intellect), 60, 108, 0x14);
        g.drawString(String.valueOf(gen.politics), 115, 108, 0x14);
        g.drawString(String.valueOf(gen.soldiers), 60, 125, 0x14);
        g.drawString(String.valueOf(gen.hp), 115, 125, 0x14);
        g.drawString(GameData.weapons[gen.weaponA].name, 55, 140, 0x14);
        g.drawString(GameData.weapons[gen.weaponB].name, 110, 140, 0x14);
    }

    /**
     * Lays the tactic names out four per row, 30 px apart across and 25 px down, with the arrow 6
     * px left of the chosen name. Example: tacticIndex 6 is column 2, row 1, so its name starts at
     * (88,57) and the arrow is drawn at (82,60).
     */
    public final void drawTacticMenu(Graphics g) {
        g.setColor(0);
        g.drawImage(ImageCache.infoBack, 10, 15, 0x14);
        for (byte i = 0; i < this.tacticCount; i += 1) {
            int x = i % 4;
            int y = i / 4;
            g.drawString(GameStrings.tacticNames[i], 28 + 30 * x, 32 + 25 * y, 0x14);
        }
        int arrowX = this.tacticIndex % 4;
        int arrowY = this.tacticIndex / 4;
        g.drawImage(ImageCache.arrow, 22 + 30 * arrowX, 35 + 25 * arrowY, 0x14);
        this.message = "请选择使用计策";
    }

    /**
     * Only the terrain type in the low four bits counts: type 2 returns false and every other type
     * returns true. drawScene uses this to skip drawing units that stand on type-2 cells.
     */
    public final boolean isPassable(Position pos) {
        byte cell = BattleMap.cells[pos.y][pos.x];
        if ((cell & 0xF) == 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws units over the terrain, then the cursor, menu, resource figures, overlays and finally
     * the status line, so later overlays cover earlier ones and the message is drawn last.
     */
    public final void drawScene(Graphics g) {
        byte i;
        // A unit is drawn only if its status is 0 or above 3, it is inside the view, and its cell
        // is not terrain type 2.
        for (i = 0; i < this.battle.myUnitCount; i += 1) {
            if ((this.battle.myStatus[i] == 0 || this.battle.myStatus[i] > 3) &&
                this.isInView(this.battle.myPositions[i]) && this.isPassable(this.battle.myPositions[i])) {
                // The sprite frame is the soldier count in hundreds, so 350 soldiers uses frame 3.
                // Own units use the standing set and enemies use the walking set.
                int n2 = this.battle.myUnits[i].soldiers / 100;
                g.drawImage(ImageCache.armyStand[this.battle.myUnits[i].unitType][n2],
                            (this.battle.myPositions[i].x - this.viewX) * 16,
                            (this.battle.myPositions[i].y - this.viewY) * 16, 0x14);
            }
        }
        for (i = 0; i < this.battle.enemyUnitCount; i += 1) {
            if ((this.battle.enemyStatus[i] == 0 || this.battle.enemyStatus[i] > 3) &&
                this.isInView(this.battle.enemyPositions[i]) && this.isPassable(this.battle.enemyPositions[i])) {
                int n4 = this.battle.enemyUnits[i].soldiers / 100;
                g.drawImage(ImageCache.armyWalk[this.battle.enemyUnits[i].unitType][n4],
                            (this.battle.enemyPositions[i].x - this.viewX) * 16,
                            (this.battle.enemyPositions[i].y - this.viewY) * 16, 0x14);
            }
        }
        // On the player's turn the free cursor arrow is drawn 8 px right and down within its cell;
        // while a unit moves, its cell gets a red border instead.
        if (this.battle.needsRedraw) {
            if (!this.moving) {
                g.drawImage(ImageCache.cursorArrow, this.cursorCol * 16 + 8, this.cursorRow * 16 + 8, 0x14);
            } else {
                g.drawImage(ImageCache.redBorder, (this.selX - this.viewX) * 16,
                            (this.selY - this.viewY) * 16, 0x14);
            }
        }
        // The command strip sits at y 189, over the info bar. Each of its six entries is 26 px
        // wide starting at x 12, so entry 2 is framed at x 64.
        if (this.menuOpen) {
            this.message = "";
            g.drawImage(ImageCache.warMenu, 0, 189, 0x14);
            g.drawImage(ImageCache.menuBorder, 12 + 26 * this.menuIndex, 191, 0x14);
        }
        g.setFont(Font.getFont(64, 0, 8));
        // The figures shown depend on whose turn it is: the player's fields when needsRedraw is
        // set, the enemy's fields otherwise.
        if (this.battle.needsRedraw) {
            g.drawString("机动力:" + String.valueOf(this.battle.myMorale), 123, 15, 0x14);
            g.drawString("粮食: " + String.valueOf(this.battle.myTroops), 123, 30, 0x14);
            g.drawString("金子: " + String.valueOf(this.battle.myInitialTroops), 123, 45, 0x14);
        } else {
            g.drawString("机动力:" + String.valueOf(this.battle.enemyMorale), 123, 15, 0x14);
            g.drawString("粮食: " + String.valueOf(this.battle.enemyTroops), 123, 30, 0x14);
            g.drawString("金子: " + String.valueOf(this.battle.enemyInitialTroops), 123, 45, 0x14);
        }
        if (this.infoShown) {
            this.drawUnitInfo(g);
        }
        if (this.tacticMenu) {
            this.drawTacticMenu(g);
        }
        // The result screen is drawn for one frame and the flag is cleared, so the screen stays
        // visible only until the next repaint.
        if (this.showResult) {
            this.message = "";
            this.drawResult(g);
            this.showResult = false;
        }
        if (this.retreatMode) {
            this.drawRetreat(g);
        }
        if (this.alertCode > 0) {
            this.drawAlert(g, this.alertCode);
        }
        g.setColor(0xFFFFFF);
        g.setFont(Font.getFont(64, 0, 8));
        g.drawString(this.message, 88, 192, 0x11);
    }

    /**
     * Rebuilds the candidate list from battle.state on every paint. If none are available it shows
     * alert 0 and returns to browsing; otherwise it draws the city titles in the same four-wide
     * grid as the tactic menu, with the arrow at retreatIndex.
     */
    public final void drawRetreat(Graphics g) {
        this.battle.collectAvailableUnits(this.battle.state);
        if (this.battle.availableCount == 0) {
            this.drawAlert(g, 0);
            this.retreatMode = false;
            this.actionPending = false;
            this.idle = true;
        } else {
            g.setColor(0);
            g.drawImage(ImageCache.infoBack, 10, 15, 0x14);
            for (byte i = 0; i < this.battle.availableCount; i += 1) {
                int x = i % 4;
                int y = i / 4;
                g.drawString(GameData.cities[this.battle.availableUnits[i]].title, 28 + 30 * x, 32 + 25 * y, 0x14);
            }
            int arrowX = this.retreatIndex % 4;
            int arrowY = this.retreatIndex / 4;
            g.drawImage(ImageCache.arrow, 22 + 30 * arrowX, 35 + 25 * arrowY, 0x14);
            this.message = "撤退武将 " + this.selGeneral.name;
        }
    }

    /**
     * Tactic result screen. The icon and the name are both read from tacticIndex before it is
     * reset to 0 at the end, so the reset must stay last.
     */
    public final void drawResult(Graphics g) {
        g.drawImage(this.backImage, 0, 0, 0x14);
        g.drawImage(this.tacticIcons[this.tacticIndex], 11, 35, 0x14);
        GameStrings.drawCommandName(g, (byte) 0, (byte) 1);
        g.drawString(this.battle.message, 88, 125, 0x11);
        GameStrings.drawMessage(g, "使用计策: " + GameStrings.tacticNames[this.tacticIndex]);
        this.tacticIndex = 0;
    }

    /**
     * Fills 13 rows of 11 cells starting at the view origin, turning the low four bits of each
     * cell into a tile index, then draws the info bar over the bottom from y 189.
     */
    public final void drawTerrain(Graphics g) {
        int n3;
        for (byte i = 0; i < 13; i += 1) {
            for (byte b2 = 0; b2 < 11; b2 += 1) {
                // The upper bits hold flags, such as 0x40 set under placed units and 0x20 set by
                // tactic 11, so they are masked off before a tile is chosen.
                byte cell = (byte) (BattleMap.cells[i + this.viewY][b2 + this.viewX] & 0xF);
                switch (cell) {
                    case 0:
                        n3 = 6;
                        break;
                    case 1:
                        n3 = 16;
                        break;
                    case 2:
                        n3 = 17;
                        break;
                    case 3:
                      {
                        n3 = 16;
                        break;
                    }
                    case 4:
                      {
                        n3 = 16;
                        break;
                    }
                    // Type 5 is drawn in two layers: tile 1 first, then tile 7 on top of it.
                    case 5:
                        g.drawImage(this.tiles[1], b2 * 16, i * 16, 0x14);
                        n3 = 7;
                        break;
                    case 6:
                      {
                        n3 = 13;
                        break;
                    }
                    case 7:
                      {
                        n3 = 9;
                        break;
                    }
                    case 8:
                      {
                        n3 = 9;
                        break;
                    }
                    case 9:
                      {
                        n3 = 9;
                        break;
                    }
                    case 10:
                      {
                        n3 = 9;
                        break;
                    }
                    case 11:
                      {
                        n3 = 9;
                        break;
                    }
                    case 12:
                      {
                        n3 = 9;
                        break;
                    }
                    // Only types 13 to 15 reach this case, and all of them fall within the 18-tile
                    // array.
                    default:
                      {
                        // Remaining terrain values map directly to their tile
                        n3 = cell;
                    }
                }
                g.drawImage(this.tiles[n3], b2 * 16, i * 16, 0x14);
            }
        }
        g.drawImage(this.infoBar, 0, 189, 0x14);
        g.setColor(0xFFFFFF);
    }

    /**
     * Fire moves the current step forward. When browsing it selects a cell, on the menu it runs
     * the highlighted command, and with an action pending it completes whichever mode is active.
     */
    public final void fire() {
        if (this.idle) {
            this.selectCell();
        } else if (this.menuOpen) {
            // Command 1 is refused while the selected unit's status is above 3, and the menu stays
            // open; any other command closes the menu and runs.
            if (this.menuIndex != 1 || this.battle.myStatus[this.selIndex] <= 3) {
                this.menuOpen = false;
                this.handleCommand(this.menuIndex);
                this.menuIndex = (byte) 0;
                // Set after the command runs, so the next fire is sent to the mode the command
                // chose.
                this.actionPending = true;
            }
        } else if (this.actionPending) {
            if (this.moving) {
                this.confirmMove();
            } else if (this.inspecting) {
                this.inspectCell();
            } else if (this.attackMode) {
                this.attackCell();
            } else if (this.tacticMode) {
                this.useTactic();
            } else if (this.retreatMode) {
                // retreatIndex goes back to the first entry for the next time the list opens.
                this.retreatCell();
                this.retreatIndex = (byte) 0;
            }
        }
    }

    /**
     * getFlagState on the cursor cell gives 1 for an own unit and 2 for an enemy. On an own cell
     * the command menu opens for the unit found there whose status is 0 or above 3; if no unit
     * qualifies, the flags stay as they were and only the message changes.
     */
    public final void selectCell() {
        if (this.battle.getFlagState(BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX]) == 1) {
            for (byte i = 0; i < this.battle.myUnitCount; i += 1) {
                if (this.battle.myPositions[i].x == (byte) (this.cursorCol + this.viewX) &&
                    this.battle.myPositions[i].y == (byte) (this.cursorRow + this.viewY) &&
                    (this.battle.myStatus[i] == 0 || this.battle.myStatus[i] > 3)) {
                    this.idle = false;
                    this.menuOpen = true;
                    this.selGeneral = this.battle.myUnits[i];
                    this.selX = this.battle.myPositions[i].x;
                    this.selY = this.battle.myPositions[i].y;
                    this.selIndex = i;
                }
            }
            this.message = "请选择执行的命令";
        } else if (this.battle.getFlagState(BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX]) == 2) {
            this.message = "敌方武将!";
        } else {
            this.message = "选择武将下命令";
        }
    }

    /**
     * Commits the walked position, empties the path, and moves the 0x40 bit from the cell taken
     * from the path to the unit's new cell.
     */
    public final void confirmMove() {
        this.battle.myPositions[this.selIndex].x = this.selX;
        this.battle.myPositions[this.selIndex].y = this.selY;
        this.actionPending = false;
        this.moving = false;
        Position pos = new Position();
        // Only the last entry popped survives the loop, and that entry is the cell whose 0x40 bit
        // is cleared.
        while (!this.pathStack.isEmpty()) {
            pos = this.pathStack.pop();
        }
        BattleMap.cells[pos.y][pos.x] &= 0xBF;
        BattleMap.cells[this.selY][this.selX] |= 0x40;
        // During deployment the last unit ends the phase and returns to browsing with movesLeft at
        // 3. Otherwise the next unit is queued with moving still on, and initDone is cleared so
        // the next paint sets it up; with three units, indices 0 and 1 advance and index 2 ends
        // the phase.
        if (!this.allMoved) {
            if (this.selIndex == this.battle.myUnitCount - 1) {
                this.allMoved = true;
                this.selIndex = 0;
                this.idle = true;
                this.movesLeft = 3;
            } else {
                this.actionPending = true;
                this.moving = true;
                this.selIndex += 1;
                this.initDone = false;
            }
        } else {
            this.idle = true;
        }
    }

    /**
     * Shows the panel for whichever unit, enemy or own, stands at the cursor, whatever its status.
     * On an empty cell nothing changes and inspection stays active.
     */
    public final void inspectCell() {
        int n;
        if (this.battle.getFlagState(BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX]) == 2) {
            for (n = 0; n < this.battle.enemyUnitCount; n += 1) {
                if (this.battle.enemyPositions[n].x == (byte) (this.cursorCol + this.viewX) &&
                    this.battle.enemyPositions[n].y == (byte) (this.cursorRow + this.viewY)) {
                    this.selGeneral = this.battle.enemyUnits[n];
                    this.infoShown = true;
                    return;
                }
            }
        } else if (this.battle.getFlagState(BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX]) == 1) {
            for (n = 0; n < this.battle.myUnitCount; n += 1) {
                if (this.battle.myPositions[n].x == (byte) (this.cursorCol + this.viewX) &&
                    this.battle.myPositions[n].y == (byte) (this.cursorRow + this.viewY)) {
                    this.selGeneral = this.battle.myUnits[n];
                    this.infoShown = true;
                    return;
                }
            }
        }
    }

    /**
     * An attack needs an enemy cell orthogonally next to the selected unit and at least 2
     * mobility. The 2 points are spent before both generals and the target cell's terrain type are
     * passed to a new Skirmish; if either check fails, a message is posted and the canvas returns
     * to browsing.
     */
    public final void attackCell() {
        if (this.battle.getFlagState(BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX]) == 2 &&
            this.isAdjacent()) {
            if (this.battle.myMorale < 2) {
                this.message = "机动力不足";
                this.attackMode = false;
                this.actionPending = false;
                this.idle = true;
            } else {
                // If the flag says enemy but no enemy position matches the cell, nothing is spent
                // and attack mode stays on.
                for (byte i = 0; i < this.battle.enemyUnitCount; i += 1) {
                    if (this.battle.enemyPositions[i].x == (byte) (this.cursorCol + this.viewX) &&
                        this.battle.enemyPositions[i].y == (byte) (this.viewY + this.cursorRow)) {
                        this.targetGeneral = this.battle.enemyUnits[i];
                        this.battle.myMorale -= 2;
                        byte b3 = (byte) (BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX] & 0xF);
                        Skirmish attack = new Skirmish(this, this.game, this.selGeneral, this.targetGeneral, true, b3);
                        attack = null;
                        return;
                    }
                }
            }
        } else {
            this.message = "攻击无效!";
            this.attackMode = false;
            this.actionPending = false;
            this.idle = true;
        }
    }

    /**
     * Called twice for each tactic: first while the grid is up, to check that battle.myMorale
     * covers the cost and close the grid, and then on the chosen target cell to apply the tactic.
     */
    public final void useTactic() {
        boolean applied = false;
        if (this.tacticMenu) {
            byte cost = this.battle.getTacticCost(this.tacticIndex);
            if (cost > this.battle.myMorale) {
                this.message = "机动力不足";
                this.tacticMenu = false;
                this.tacticMode = false;
                this.tacticIndex = 0;
                this.actionPending = false;
                this.idle = true;
            } else {
                this.tacticMenu = false;
                this.message = "选择计策实施地点";
            }
        } else if (this.tacticIndex == 11) {
            // Tactic 11 targets a map cell, not a general. The whole cell byte must equal 5,
            // meaning terrain 5 with no flag bits, and the general needs at least 100 soldiers;
            // success costs the mobility and 100 soldiers and sets bit 0x20, which stops the same
            // cell passing this check again.
            if (BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX] == 5 &&
                this.selGeneral.soldiers >= 100) {
                this.showResult = true;
                this.battle.myMorale -= this.battle.getTacticCost(this.tacticIndex);
                this.battle.message = "埋伏完毕";
                this.tacticMode = false;
                this.actionPending = false;
                this.idle = true;
                General general = this.selGeneral;
                general.soldiers -= 100;
                BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX] |= 0x20;
            }
        } else if (this.battle.getFlagState(BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX]) == 2) {
            // Other tactics need an enemy at the cursor and canUseTactic decides; once it passes,
            // the cost is paid even when the damage is zero or less and the tactic fails. On a
            // cell without an enemy nothing happens and target choice stays active.
            for (byte i = 0; i < this.battle.enemyUnitCount; i += 1) {
                if (this.battle.enemyPositions[i].x == (byte) (this.cursorCol + this.viewX) &&
                    this.battle.enemyPositions[i].y == (byte) (this.cursorRow + this.viewY)) {
                    applied = this.battle.canUseTactic(this.selIndex, i, this.tacticIndex, true);
                    if (applied) {
                        this.showResult = true;
                        this.targetGeneral = this.battle.enemyUnits[i];
                        // Damage comes from both generals, the tactic and the enemy's troop
                        // figure; only a positive result sets the message and applies the effect
                        // through enemyStatus.
                        int damage = this.battle.calcTacticDamage(this.selGeneral, this.targetGeneral,
                                this.tacticIndex, this.battle.enemyTroops);
                        if (damage > 0) {
                            this.battle.setTacticMessage(damage, this.tacticIndex);
                            this.battle.applyTacticEffect(this.targetGeneral, this.battle.enemyStatus,
                                i,
                                this.selIndex, damage, true);
                        } else {
                            this.battle.message = "计策实施失败!";
                        }
                        Battle2 battle = this.battle;
                        battle.myMorale -= this.battle.getTacticCost(this.tacticIndex);
                        this.tacticMode = false;
                        this.actionPending = false;
                        this.idle = true;
                    } else {
                        this.message = "此地无法使用该计策";
                        this.tacticMode = false;
                        this.actionPending = false;
                        this.idle = true;
                        this.tacticIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * When the battle is ending, the turn change is reported with true. Otherwise the selected
     * general retreats to the city picked in the list and the canvas returns to browsing.
     */
    public final void retreatCell() {
        if (this.battleOver) {
            this.battle.onTurnChanged(true);
        } else {
            byte cityId = this.battle.availableUnits[this.retreatIndex];
            this.battle.onUnitActed(this.selGeneral, cityId, true);
            this.retreatMode = false;
            this.clearModes();
        }
    }

    /**
     * Backs out of the current step. The closing block then shuts any open menu, which is why the
     * branches that must leave the menu open return early.
     */
    public final void cancel() {
        if (this.actionPending) {
            this.menuIndex = (byte) 0;
            if (this.inspecting) {
                this.inspecting = false;
                this.actionPending = false;
                this.idle = true;
            } else if (this.moving) {
                if (!this.pathStack.isEmpty()) {
                    // Walk the path back to the start, refunding the spent mobility
                    while (!this.pathStack.isEmpty()) {
                        // Each undo refunds the cost of the cell being left, read before the pop;
                        // a walk into a cost-1 cell and then a cost-2 cell refunds 2 and then 1.
                        // During deployment the three free steps are restored instead.
                        int n4 = this.battle.getMoveCost(BattleMap.cells[this.selY][this.selX], this.selGeneral.unitType);
                        Position pos = this.pathStack.pop();
                        this.selX = pos.x;
                        this.selY = pos.y;
                        if (this.allMoved) {
                            Battle2 battle = this.battle;
                            battle.myMorale += n4;
                        } else {
                            this.movesLeft = 3;
                        }
                    }
                    // Writes the start position back, lines the cursor up with it under the
                    // current view, and marks the cell occupied again.
                    this.battle.myPositions[this.selIndex].x = this.selX;
                    this.battle.myPositions[this.selIndex].y = this.selY;
                    this.cursorCol = (byte) (this.selX - this.viewX);
                    this.cursorRow = (byte) (this.selY - this.viewY);
                    BattleMap.cells[this.selY][this.selX] |= 0x40;
                } else if (this.allMoved) {
                    // After deployment, cancelling a move with no steps taken returns straight to
                    // the command menu.
                    this.actionPending = false;
                    this.moving = false;
                    this.menuOpen = true;
                    BattleMap.cells[this.selY][this.selX] |= 0x40;
                    return;
                }
            } else if (this.tacticMode) {
                // Leaving a tactic drops both the grid and target choice, and tacticIndex goes
                // back to 0.
                this.tacticMenu = false;
                this.tacticIndex = 0;
                this.menuOpen = true;
                this.menuIndex = (byte) 0;
                this.tacticMode = false;
                this.actionPending = false;
                this.idle = true;
            } else if (this.attackMode) {
                // Cancelling an attack reopens the menu and returns before the closing block could
                // shut it.
                this.attackMode = false;
                this.actionPending = false;
                this.menuOpen = true;
                return;
            } else if (this.retreatMode) {
                this.message = "";
                this.retreatMode = false;
                // Backing out of the lord's retreat also clears battleOver, so a later retreat of
                // another general does not end the battle.
                if (this.selGeneral == this.battle.myUnits[0]) {
                    this.battleOver = false;
                }
                this.actionPending = false;
                this.idle = true;
            }
        }
        if (this.menuOpen) {
            this.menuOpen = false;
            this.idle = true;
        }
    }

    /**
     * Cycles menuIndex through the six commands 0..5, wrapping at both ends; other directions are
     * ignored.
     */
    public final void moveMenu(int direction) {
        switch (direction) {
            case 4:
                if (this.menuIndex > 0) {
                    this.menuIndex -= (byte) 1;
                    return;
                } else {
                    this.menuIndex = (byte) 5;
                    return;
                }
            case 6:
                if (this.menuIndex < 5) {
                    this.menuIndex += (byte) 1;
                    return;
                } else {
                    this.menuIndex = (byte) 0;
                    return;
                }
        }
    }

    /**
     * Steps the moving unit one cell while it stays inside the map; during deployment it stops
     * once movesLeft is used up. The step methods make the occupancy and cost checks.
     */
    public final void moveCursor(int direction) {
        if (!this.allMoved && this.movesLeft < 1) {
            return;
        }
        switch (direction) {
            case 2:
                if (this.selY > 0) this.stepUp();
                break;
            case 8:
                if (this.selY < BattleMap.height - 1) this.stepDown();
                break;
            case 4:
                if (this.selX > 0) this.stepLeft();
                break;
            case 6:
                if (this.selX < BattleMap.width - 1) this.stepRight();
                break;
        }
    }

    /**
     * A step is accepted only onto a cell with flag state 0 whose move cost fits within
     * battle.myMorale. The check also applies during deployment, but the cost is deducted only
     * after it, while deployment counts movesLeft instead; the old position is pushed first so
     * cancel can undo the step.
     */
    public final void stepUp() {
        if (this.battle.getFlagState(BattleMap.cells[this.selY - 1][this.selX]) == 0) {
            int n = this.battle.getMoveCost(BattleMap.cells[this.selY - 1][this.selX], this.selGeneral.unitType);
            if (n <= this.battle.myMorale) {
                this.pathStack.push(this.battle.myPositions[this.selIndex]);
                // The cursor moves inside the view while it can, and at the top edge the view
                // scrolls instead; since selY > 0 and selY equals cursorRow plus viewY, one of the
                // two can decrease.
                if (this.cursorRow > 0) {
                    this.cursorRow -= (byte) 1;
                } else if (this.viewY > 0) {
                    this.viewY -= (byte) 1;
                }
                // The unit's position is rebuilt from cursor plus view, and selY is copied from
                // it.
                this.battle.myPositions[this.selIndex].y = (byte) (this.cursorRow + this.viewY);
                this.selY = this.battle.myPositions[this.selIndex].y;
                if (this.allMoved) {
                    Battle2 battle = this.battle;
                    battle.myMorale -= n;
                } else {
                    this.movesLeft -= (byte) 1;
                }
            }
        }
    }

    /**
     * Same rules as stepUp, applied along the row.
     */
    public final void stepLeft() {
        if (this.battle.getFlagState(BattleMap.cells[this.selY][this.selX - 1]) == 0) {
            int n = this.battle.getMoveCost(BattleMap.cells[this.selY][this.selX - 1], this.selGeneral.unitType);
            if (n <= this.battle.myMorale) {
                this.pathStack.push(this.battle.myPositions[this.selIndex]);
                if (this.cursorCol > 0) {
                    this.cursorCol -= (byte) 1;
                } else if (this.viewX > 0) {
                    this.viewX -= (byte) 1;
                }
                this.battle.myPositions[this.selIndex].x = (byte) (this.cursorCol + this.viewX);
                this.selX = this.battle.myPositions[this.selIndex].x;
                if (this.allMoved) {
                    Battle2 battle = this.battle;
                    battle.myMorale -= n;
                } else {
                    this.movesLeft -= (byte) 1;
                }
            }
        }
    }

    public final void stepRight() {
        if (this.battle.getFlagState(BattleMap.cells[this.selY][this.selX + 1]) == 0) {
            int n = this.battle.getMoveCost(BattleMap.cells[this.selY][this.selX + 1], this.selGeneral.unitType);
            if (n <= this.battle.myMorale) {
                this.pathStack.push(this.battle.myPositions[this.selIndex]);
                // The cursor can reach column 10, the last of the 11 drawn; beyond that the view
                // scrolls, up to BattleMap.width - 11.
                if (this.cursorCol < 10) {
                    this.cursorCol += (byte) 1;
                } else if (this.viewX < BattleMap.width - 11) {
                    this.viewX += (byte) 1;
                }
                this.battle.myPositions[this.selIndex].x = (byte) (this.cursorCol + this.viewX);
                this.selX = this.battle.myPositions[this.selIndex].x;
                if (this.allMoved) {
                    Battle2 battle = this.battle;
                    battle.myMorale -= n;
                } else {
                    this.movesLeft -= (byte) 1;
                }
            }
        }
    }

    public final void stepDown() {
        if (this.battle.getFlagState(BattleMap.cells[this.selY + 1][this.selX]) == 0) {
            int n = this.battle.getMoveCost(BattleMap.cells[this.selY + 1][this.selX], this.selGeneral.unitType);
            if (n <= this.battle.myMorale) {
                this.pathStack.push(this.battle.myPositions[this.selIndex]);
                // The cursor goes down to row 11; beyond that the view scrolls, up to
                // BattleMap.height - 13.
                if (this.cursorRow < 11) {
                    this.cursorRow += (byte) 1;
                } else if (this.viewY < BattleMap.height - 13) {
                    this.viewY += (byte) 1;
                }
                this.battle.myPositions[this.selIndex].y = (byte) (this.cursorRow + this.viewY);
                this.selY = this.battle.myPositions[this.selIndex].y;
                if (this.allMoved) {
                    Battle2 battle = this.battle;
                    battle.myMorale -= n;
                } else {
                    this.movesLeft -= (byte) 1;
                }
            }
        }
    }

    /**
     * Moves the free cursor with the same edge scrolling as the step methods but with no
     * occupancy, cost or step checks; the prompt is reset only while browsing.
     */
    public final void nudgeCursor(int direction) {
        switch (direction) {
            case 2:
                if (this.cursorRow > 0) this.cursorRow -= (byte) 1;
                else if (this.viewY > 0) this.viewY -= (byte) 1;
                break;
            case 8:
                if (this.cursorRow < 11) this.cursorRow += (byte) 1;
                else if (this.viewY < BattleMap.height - 13) this.viewY += (byte) 1;
                break;
            case 4:
                if (this.cursorCol > 0) this.cursorCol -= (byte) 1;
                else if (this.viewX > 0) this.viewX -= (byte) 1;
                break;
            case 6:
                if (this.cursorCol < 10) this.cursorCol += (byte) 1;
                else if (this.viewX < BattleMap.width - 11) this.viewX += (byte) 1;
                break;
        }
        if (this.idle) {
            this.message = "选择武将下命令";
        }
    }

    /**
     * Wraps within 0..tacticCount - 1; with 5 tactics, left from 0 gives 4 and right from 4 gives
     * 0.
     */
    public final void cycleTactic(int direction) {
        switch (direction) {
            case 4:
                this.tacticIndex -= (byte) 1;
                if (this.tacticIndex < 0) {
                    this.tacticIndex = (byte) (this.tacticCount - 1);
                }
                break;
            case 6:
                this.tacticIndex += (byte) 1;
                if (this.tacticIndex >= this.tacticCount) {
                    this.tacticIndex = (byte) 0;
                }
                break;
        }
    }

    /**
     * Unlike the tactic grid, the retreat list clamps at both ends; with 3 cities, right from
     * index 2 stays at 2.
     */
    public final void cycleRetreat(int direction) {
        switch (direction) {
            case 4:
                this.retreatIndex -= (byte) 1;
                if (this.retreatIndex < 0) this.retreatIndex = (byte) 0;
                break;
            case 6:
                this.retreatIndex += (byte) 1;
                if (this.retreatIndex == this.battle.availableCount) {
                    this.retreatIndex = (byte) (this.battle.availableCount - 1);
                }
                break;
        }
    }

    /**
     * Sets up deployment for the unit at selIndex once per initDone cycle. It selects the unit,
     * lines the cursor up with it, enters moving with three free steps, and clears bits 0x40 and
     * 0x80 of its cell; the prompt is rewritten on every call.
     */
    public final void initPosition() {
        if (!this.initDone) {
            this.selGeneral = this.battle.myUnits[this.selIndex];
            this.selX = this.battle.myPositions[this.selIndex].x;
            this.selY = this.battle.myPositions[this.selIndex].y;
            this.cursorCol = (byte) (this.selX - this.viewX);
            this.cursorRow = (byte) (this.selY - this.viewY);
            this.actionPending = true;
            this.moving = true;
            BattleMap.cells[this.selY][this.selX] &= 0x3F;
            this.movesLeft = 3;
            this.initDone = true;
        }
        this.message = "初始化位置,可移动三步";
    }

    /**
     * Runs menu entry 0 to 5: inspect, move, attack, tactic, end turn or retreat. Most entries
     * only switch a mode and set a prompt, and the real work happens on the next fire.
     */
    public final void handleCommand(byte command) {
        switch (command) {
            case 0:
                this.inspecting = true;
                this.message = "请选择要侦察的武将";
                return;
            case 1:
                this.moving = true;
                this.message = "武将移动";
                // Move selects the own unit at the cursor and clears the top two flag bits of its
                // cell while it walks.
                for (byte i = 0; i < this.battle.myUnitCount; i += 1) {
                    if (this.battle.myPositions[i].x == this.cursorCol + this.viewX &&
                        this.battle.myPositions[i].y == this.cursorRow + this.viewY) {
                        this.moving = true;
                        this.selGeneral = this.battle.myUnits[i];
                        this.selX = (byte) (this.cursorCol + this.viewX);
                        this.selY = (byte) (this.cursorRow + this.viewY);
                        this.selIndex = i;
                        BattleMap.cells[this.cursorRow + this.viewY][this.cursorCol + this.viewX] &= 0x3F;
                        break;
                    }
                }
                break;
            case 2:
                // Attack mode starts only when getAdjacentFlags reports bit 0x10 around the
                // selected unit.
                if ((this.battle.getAdjacentFlags(this.selX, this.selY) & 0x10) == 16) {
                    this.attackMode = true;
                } else {
                    this.message = "邻近无敌方武将!";
                    this.idle = true;
                    this.actionPending = false;
                }
                break;
            case 3:
                this.tacticMode = true;
                this.tacticMenu = true;
                // The grid size is set for this general before the grid is drawn or cycled.
                this.tacticCount = this.battle.getTacticCount(this.selGeneral);
                break;
            // Ending the turn clears needsRedraw, which stops keyPressed from acting, and then
            // wakes the battle.
            case 4:
                this.idle = true;
                this.actionPending = false;
                this.message = "我军待机中...";
                this.battle.needsRedraw = false;
                this.battle.wakeBattle();
                break;
            case 5:
                this.retreatMode = true;
                // Retreating the lord, myUnits[0], makes retreatCell end the battle.
                if (this.selGeneral == this.battle.myUnits[0]) {
                    this.battleOver = true;
                }
                this.message = "撤退武将 " + this.selGeneral.name;
                break;
        }
    }

    /**
     * selX - viewX is the selected unit's column on screen, so the sum compares it with the
     * cursor. Example: unit (5,5), view (2,2) and cursor (3,4) give 0 + 1 = 1, which is adjacent;
     * diagonal cells give 2.
     */
    public final boolean isAdjacent() {
        // Manhattan distance between the selected general and the cursor
        int distance = Math.abs(this.selX - this.viewX - this.cursorCol) +
                       Math.abs(this.selY - this.viewY - this.cursorRow);
        if (distance == 1) {
			return true;
		} else {
			return false;
		}
    }

    /**
     * Visibility test in map cells: 12 columns and 13 rows from the view origin count as visible.
     */
    public final boolean isInView(Position pos) {
        if (pos.x >= this.viewX && pos.y >= this.viewY &&
            pos.x - this.viewX < 12 && pos.y - this.viewY < 13) {
			return true;
		} else {
			return false;
		}
    }
}
