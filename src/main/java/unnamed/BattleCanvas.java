/*
 * Runs a two-stage battle screen on a MIDP GameCanvas. Stage 1 lets the player pick one of four
 * formations. Stage 2 hands that choice to the Skirmish, then draws the battle and drives it.
 * paint dispatches on the stage and on the Skirmish phase (0 start, 1 animated field, 2 order
 * screen), while keyPressed routes keys into cursor, scroll and confirm handlers that edit the
 * Skirmish orders and cursor directly. Drawing also moves play forward: unit hit flashes and
 * finished arrow flights call nextStep, and the arrow and explosion animations sleep and call
 * repaint to make their next frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas
{
    /**
     * Screen stage: 1 is formation selection and 2 is the battle. confirm moves 1 to 2, and
     * nothing in this class moves it back.
     */
    public byte stage = 1;
    /**
     * Chosen formation, kept in 0..3 by moveFormationCursor and passed to the Skirmish when its
     * phase is 0.
     */
    public byte formation = 0;
    public General attacker;
    public General defender;
    public Skirmish battle;
    /**
     * Leftmost map column on screen. The scroll handlers keep it in 0..5, so with 11 visible
     * columns the field reads map columns up to 15.
     */
    public byte scrollX = 0;
    /**
     * Map column of the explosion, taken from the first party unit when tactic 5 succeeds.
     * boomFrames counts its 500 ms frames up to 5.
     */
    public byte boomColumn = 0;
    public byte boomFrames = 0;
    /**
     * Arrow position and target in map pixels, 16 per cell. The x is shifted by scrollX * 16 only
     * when drawn.
     */
    public short arrowX = 0;
    public short arrowY = 0;
    public short arrowTargetX = 0;
    public short arrowTargetY = 0;
    public byte arrowDirection = 0;
    /**
     * Minimap origin in screen pixels, set only by drawMinimapFrame.
     */
    public byte minimapX = 0;
    public byte minimapY = 0;
    /**
     * While true, left and right move tacticIndex instead of an order value, and up and down do
     * nothing.
     */
    public boolean tacticMenuOpen = false;
    /**
     * While true, the next confirm only dismisses the message and advances the battle.
     */
    public boolean messageShown = false;
    /**
     * Set when tactic 1 succeeds. The duel starts only when its success message is dismissed.
     */
    public boolean duelPending = false;
    /**
     * Set by any key once battleOver is true. The following paint then calls finish instead of
     * redrawing.
     */
    public boolean resultAcknowledged = false;
    public boolean battleOver = false;
    /**
     * True when groundTileFor returned 0; selects the per-cell terrainImages instead of the single
     * groundTile.
     */
    public boolean terrainTiles = false;
    public boolean exploding = false;
    public boolean arrowMoving = false;
    /**
     * Number of tactics in the menu, which drawTacticMenu lays out three per row.
     */
    public byte tacticCount = 6;
    public byte tacticIndex = 0;
    public String message = "";
    public Image groundTile;
    public Image chipSheet;
    public Image boomImage;
    public Image arrowSheet;
    public Image arrowImage;
    public Image backgroundImage;
    public Image formationPanel;
    public Image warInfoImage;
    public Image attackerAvatar;
    public Image defenderAvatar;
    /**
     * Indices 0 to 3 are cut from the first 16x16 cell of the arrow sheet and 4 to 7 from the
     * second. Within each group the order is down, up, right, left, matching startArrow.
     */
    public Image[] arrowFrames;
    public Image[] terrainImages;

    public BattleCanvas(Skirmish battle, General attacker, General defender, byte terrainType)
    {
        super(false);
        this.setFullScreenMode(true);
        this.attacker = attacker;
        this.defender = defender;
        this.battle = battle;
        byte tile;
        // A positive chip column crops one 16x16 ground tile from chip.png. A 0 loads the four
        // terrain images instead, which terrainImageFor indexes.
        if ((tile = this.groundTileFor(terrainType)) > 0)
        {
            this.chipSheet = ImageCache.createImageSafe("/chip.png");
            this.groundTile = Image.createImage(this.chipSheet, tile * 16, 0, 16, 16, 0);
        }
        else
        {
            this.terrainImages = new Image[4];

            for (byte index = 0; index < 4; ++index)
            {
                this.terrainImages[index] = ImageCache.createImageSafe("/cwUnit" + index + ".png");
            }

            this.terrainTiles = true;
        }

        this.backgroundImage = ImageCache.createImageSafe("/zbback.png");
        this.formationPanel = ImageCache.createImageSafe("/buzheng_4_32.png");
        this.arrowSheet = ImageCache.createImageSafe("/battle_arrow.png");
        this.warInfoImage = ImageCache.createImageSafe("/war_info.png");
        // Avatars are looked up by the ids in MovableUnit's static attacker and defender stats,
        // not by the General arguments.
        this.attackerAvatar = ImageCache.createImageSafe("/avatar/" + MovableUnit.attackerStats.id + ".png");
        this.defenderAvatar = ImageCache.createImageSafe("/avatar/" + MovableUnit.defenderStats.id + ".png");
        // Each frame is one sheet cell with a Sprite transform applied: 5 rotates it 90 degrees, 6
        // rotates it 270, 0 leaves it as is and 2 mirrors it. One drawing thus gives all four
        // flight directions.
        this.arrowFrames = new Image[8];
        this.arrowFrames[0] = Image.createImage(this.arrowSheet, 0, 0, 16, 16, 5);
        this.arrowFrames[1] = Image.createImage(this.arrowSheet, 0, 0, 16, 16, 6);
        this.arrowFrames[2] = Image.createImage(this.arrowSheet, 0, 0, 16, 16, 0);
        this.arrowFrames[3] = Image.createImage(this.arrowSheet, 0, 0, 16, 16, 2);
        this.arrowFrames[4] = Image.createImage(this.arrowSheet, 16, 0, 16, 16, 5);
        this.arrowFrames[5] = Image.createImage(this.arrowSheet, 16, 0, 16, 16, 6);
        this.arrowFrames[6] = Image.createImage(this.arrowSheet, 16, 0, 16, 16, 0);
        this.arrowFrames[7] = Image.createImage(this.arrowSheet, 16, 0, 16, 16, 2);
    }

    // chip column for the ground tile; 0 means the battle map uses terrain images instead
    public final byte groundTileFor(byte terrainType)
    {
        byte tile;
        // For example, terrain 6 gives column 18, so the tile is cropped at x = 288. Only terrain
        // 2 yields 0, and unknown values fall back to column 6.
        switch (terrainType)
        {
            case 1:
                tile = 6;
                break;
            case 2:
                tile = 0;
                break;
            case 3:
                tile = 6;
                break;
            case 4:
                tile = 6;
                break;
            case 5:
                tile = 1;
                break;
            case 6:
                tile = 18;
                break;
            case 7:
                tile = 1;
                break;
            case 8:
                tile = 1;
                break;
            case 9:
                tile = 1;
                break;
            case 10:
                tile = 1;
                break;
            case 11:
                tile = 1;
                break;
            case 12:
                tile = 1;
                break;
            default:
                tile = 6;
        }

        return tile;
    }

    /**
     * In stage 2 the result check comes first, so once resultCode is positive no phase-specific
     * drawing runs again.
     */
    public final void paint(Graphics graphics)
    {
        switch (this.stage)
        {
            case 1:
                this.drawFormationScreen(graphics);
                return;
            case 2:
                // A positive resultCode ends play. Every paint until the player acknowledges
                // redraws the field with the result message and stores the outcome of resolve.
                if (this.battle.resultCode > 0)
                {
                    if (this.resultAcknowledged)
                    {
                        this.battle.finish();
                        return;
                    }

                    // Result codes above 4 add the HP loss to the log text, but only when there is
                    // a loss.
                    if (this.battle.resultCode > 4 && this.battle.hpLoss > 0)
                    {
                        this.message = GameStrings.battleLogMessages[this.battle.resultCode] + " 体力减少" + String.valueOf(this.battle.hpLoss);
                    }
                    else
                    {
                        this.message = GameStrings.battleLogMessages[this.battle.resultCode];
                    }

                    this.drawBattle(graphics);
                    this.drawMessage(graphics);
                    this.battleOver = true;
                    // The outcome goes on the defender's stats when the attacker's hp is 0, with
                    // false passed to resolve. Otherwise it goes on the attacker's stats, with
                    // true passed.
                    if (MovableUnit.attackerStats.hp == 0)
                    {
                        MovableUnit.defenderStats.result = this.battle.resolve(false);
                    }
                    else
                    {
                        MovableUnit.attackerStats.result = this.battle.resolve(true);
                    }

                    return;
                }

                switch (this.battle.phase)
                {
                    // Phase 0 runs once: it applies the chosen formation, starts the battle and
                    // sets phase 1, and the repaint then draws the field.
                    case 0:
                        this.battle.setFormation(this.formation);
                        this.battle.start();
                        this.battle.phase = 1;
                        this.repaint();
                        return;
                    case 1:
                        this.drawBattle(graphics);
                        return;
                    case 2:
                        this.drawOrderScreen(graphics);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * After the result is shown, any key only acknowledges it. Otherwise the key's game action
     * picks a handler, and the canvas repaints.
     */
    public final void keyPressed(int keyCode)
    {
        if (this.battleOver)
        {
            this.resultAcknowledged = true;
            this.repaint();
        }
        else
        {
            // Uses the MIDP Canvas game action values: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8,
            // GAME_A 9. A key with no game action matters only when its raw code is -7, which
            // closes the tactic menu just as GAME_A does.
            switch (this.getGameAction(keyCode))
            {
                case 0:
                    if (keyCode == -7)
                    {
                        this.closeTacticMenu();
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
                    this.confirm();
                    break;
                case 9:
                    this.closeTacticMenu();
            }

            this.repaint();
        }
    }

    /**
     * Closing also resets the selection, so the menu reopens on the first tactic.
     */
    public final void closeTacticMenu()
    {
        if (this.tacticMenuOpen)
        {
            this.tacticMenuOpen = false;
            this.tacticIndex = 0;
        }
    }

    /**
     * Checks in priority order: the formation cursor in stage 1, the map scroll in phase 1, the
     * tactic selection when the menu is open, and otherwise the value on the current order line.
     * With the menu open at index 0 it does nothing.
     */
    public final void moveLeft()
    {
        if (this.stage == 1)
        {
            this.moveFormationCursor(4);
        }
        else if (this.battle.phase == 1)
        {
            if (this.scrollX > 0)
            {
                --this.scrollX;
            }
        }
        else if (this.tacticMenuOpen && this.tacticIndex > 0)
        {
            --this.tacticIndex;
        }
        else if (!this.tacticMenuOpen)
        {
            this.moveOrderCursor(4);
        }
    }

    /**
     * Mirrors moveLeft. The scroll stops at 5 and the menu at tacticCount - 1.
     */
    public final void moveRight()
    {
        if (this.stage == 1)
        {
            this.moveFormationCursor(6);
        }
        else if (this.battle.phase == 1)
        {
            if (this.scrollX < 5)
            {
                ++this.scrollX;
            }
        }
        else if (this.tacticMenuOpen && this.tacticIndex < this.tacticCount - 1)
        {
            ++this.tacticIndex;
        }
        else if (!this.tacticMenuOpen)
        {
            this.moveOrderCursor(6);
        }
    }

    /**
     * Acts only in stage 2 with the menu closed, and moves between the four order lines whatever
     * the phase.
     */
    public final void moveUp()
    {
        if (this.stage == 2 && !this.tacticMenuOpen)
        {
            this.moveOrderCursor(2);
        }
    }

    public final void moveDown()
    {
        if (this.stage == 2 && !this.tacticMenuOpen)
        {
            this.moveOrderCursor(8);
        }
    }

    /**
     * Stage 1 only advances to stage 2. paint applies the formation later, while the battle phase
     * is 0.
     */
    public final void confirm()
    {
        switch (this.stage)
        {
            case 1:
                ++this.stage;
                return;
            case 2:
                // A shown message is dismissed first. Then the pending duel or the next battle
                // step runs, and the first order line resets to value 1.
                if (this.messageShown)
                {
                    this.messageShown = false;
                    if (this.duelPending)
                    {
                        this.duelPending = false;
                        this.battle.startDuel();
                    }
                    else
                    {
                        this.battle.nextStep();
                    }

                    this.battle.orders[0] = 1;
                    return;
                }

                // Choosing a tactic always closes the menu, returns to phase 1 and shows a
                // message. The cost is checked against MovableUnit.critRate as the tactic points,
                // and a shortfall returns before castTactic is called.
                if (this.tacticMenuOpen)
                {
                    this.tacticMenuOpen = false;
                    this.messageShown = true;
                    this.battle.phase = 1;
                    if (MovableUnit.critRate < this.battle.tacticCost(this.tacticIndex))
                    {
                        this.message = "战术能力不够";
                        return;
                    }

                    if (this.battle.castTactic(this.tacticIndex))
                    {
                        this.message = "计策[" + GameStrings.skillNames[this.tacticIndex].substring(0, 2) + "] 施用成功！";
                        // Tactic 1 waits for the message to be dismissed before its duel starts.
                        // Tactic 5 hides the message and starts an explosion over the first party
                        // unit's column; the explosion shows the message itself when its frames
                        // end.
                        if (this.tacticIndex == 1)
                        {
                            this.duelPending = true;
                            return;
                        }

                        if (this.tacticIndex == 5)
                        {
                            this.exploding = true;
                            this.boomFrames = 0;
                            this.messageShown = false;
                            this.boomColumn = this.battle.partyUnits[0].position.x;
                            return;
                        }
                    }
                    else
                    {
                        this.message = "计策[" + GameStrings.skillNames[this.tacticIndex].substring(0, 2) + "] 施用失败！";
                    }

                    return;
                }

                // With the menu closed, confirm in phase 1 opens the order screen (phase 2), and
                // in phase 2 it commits the orders.
                if (this.battle.phase == 1)
                {
                    this.battle.phase = 2;
                }
                else
                {
                    // Order value 4 exists only on the first line (see moveOrderCursor). It opens
                    // the tactic menu only while attackerState is 0; otherwise confirm does
                    // nothing and the cursor stays where it is.
                    if (this.battle.orders[0] == 4)
                    {
                        if (this.battle.attackerState != 0)
                        {
                            return;
                        }

                        this.tacticMenuOpen = true;
                        this.battle.orderCursor = 0;
                        return;
                    }

                    this.battle.nextStep();
                    this.battle.phase = 1;
                }

                // The cursor goes back to the first order line after the order screen opens or the
                // orders are committed.
                this.battle.orderCursor = 0;
        }
    }

    /**
     * Font 64, 0, 8 is the MIDP proportional, plain, small font. Anchor 20 is top-left and 17 is
     * top-centred.
     */
    public final void drawFormationScreen(Graphics graphics)
    {
        Font font = Font.getFont(64, 0, 8);
        graphics.setFont(font);
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        graphics.drawImage(this.formationPanel, 4, 40, 20);
        GameStrings.drawCommandName(graphics, (byte) 0, (byte) 1);
        graphics.drawString("出战士兵排阵选择", 88, 192, 17);
        // The up arrow marks the chosen formation: x = 24 + 39 * formation gives 24, 63, 102 or
        // 141.
        graphics.drawImage(ImageCache.arrowUp, 24 + this.formation * 39, 147, 20);
        graphics.drawImage(this.attackerAvatar, 9, 46, 20);
        graphics.drawImage(this.defenderAvatar, 121, 46, 20);
        // 16777215 is 0xFFFFFF, white, used for the names under the avatars.
        graphics.setColor(16777215);
        graphics.drawString(this.attacker.name, 32, 96, 17);
        graphics.drawString(this.defender.name, 144, 96, 17);
    }

    /**
     * Direction codes follow a keypad layout: 4 is left and 6 is right. Only these two reach this
     * method.
     */
    public final void moveFormationCursor(int direction)
    {
        switch (direction)
        {
            case 4:
                if (this.formation > 0)
                {
                    --this.formation;
                }
                break;
            case 6:
                if (this.formation < 3)
                {
                    ++this.formation;
                }
        }
    }

    public final void moveOrderCursor(int direction)
    {
        // the first order line offers one more choice than the others
        int choiceCount = 4;
        if (this.battle.orderCursor == 0)
        {
            choiceCount = 5;
        }

        switch (direction)
        {
            case 2:
                if (this.battle.orderCursor > 0)
                {
                    --this.battle.orderCursor;
                }
                return;
            case 4:
                if (this.battle.orders[this.battle.orderCursor] > 0)
                {
                    --this.battle.orders[this.battle.orderCursor];
                }
                return;
            case 6:
                if (this.battle.orders[this.battle.orderCursor] < choiceCount - 1)
                {
                    ++this.battle.orders[this.battle.orderCursor];
                }
                return;
            case 8:
                if (this.battle.orderCursor < 3)
                {
                    ++this.battle.orderCursor;
                }
        }
    }

    /**
     * Redraws the field and units, then the attacker's stats, both troop totals and the four order
     * lines with their cursor. The tactic menu is drawn last, when open.
     */
    public final void drawOrderScreen(Graphics graphics)
    {
        this.drawField(graphics);
        for (byte index = 0; index < this.battle.partyCount; ++index)
        {
            this.drawUnit(graphics, this.battle.partyUnits[index], false);
        }

        for (byte index = 0; index < this.battle.enemyCount; ++index)
        {
            this.drawUnit(graphics, this.battle.enemyUnits[index], true);
        }

        graphics.drawImage(ImageCache.backButton2, 0, 0, 20);
        graphics.setFont(Font.getFont(64, 0, 8));
        short attackerTotal = 0;
        short defenderTotal = 0;

        // The totals add troop slots 1 to 3. Slot 0 is left out here, though drawBattle lists all
        // four slots.
        for (byte index = 1; index < 4; ++index)
        {
            attackerTotal += this.battle.attackerTroops[index];
            defenderTotal += this.battle.defenderTroops[index];
        }

        graphics.setColor(16275794);
        graphics.drawString(String.valueOf(defenderTotal), 100, 179, 20);
        graphics.setColor(16777215);
        graphics.drawImage(this.attackerAvatar, 8, 89, 20);
        graphics.drawString(MovableUnit.attackerStats.name, 16, 140, 20);
        graphics.drawString(String.valueOf(MovableUnit.attackerStats.hp), 45, 164, 20);
        graphics.drawString(String.valueOf(MovableUnit.attackerStats.force), 100, 164, 20);
        graphics.drawString(String.valueOf(MovableUnit.critRate), 155, 164, 20);
        graphics.drawString(String.valueOf(attackerTotal), 45, 179, 20);

        // Each order value indexes formationNames. The lines are 14 pixels apart starting at y 92,
        // and the cursor arrow sits 4 pixels lower with the same spacing.
        for (byte index = 0; index < 4; ++index)
        {
            graphics.drawString(GameStrings.formationNames[this.battle.orders[index]], 125, 92 + index * 14, 20);
        }

        graphics.drawImage(ImageCache.arrow, 115, 96 + this.battle.orderCursor * 14, 20);
        if (this.tacticMenuOpen)
        {
            this.drawTacticMenu(graphics);
        }
    }

    /**
     * Loads alert.png on every call and centres the text on x 88, over whatever is already drawn.
     */
    public final void drawMessage(Graphics graphics)
    {
        graphics.drawImage(ImageCache.createImageSafe("/alert.png"), 88, 50, 17);
        graphics.setColor(16777215);
        graphics.drawString(this.message, 88, 65, 17);
    }

    /**
     * Tactics are laid out three per row, 45 pixels apart across and 25 down. For example, index 4
     * is column 1, row 1: its text is at (75, 58) and the arrow at (67, 60).
     */
    public final void drawTacticMenu(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.drawImage(ImageCache.infoBack, 10, 15, 20);

        for (byte index = 0; index < this.tacticCount; ++index)
        {
            int column = index % 3;
            int row = index / 3;
            graphics.drawString(GameStrings.skillNames[index], 30 + 45 * column, 33 + 25 * row, 20);
        }

        graphics.drawImage(ImageCache.arrow, 22 + 45 * (this.tacticIndex % 3), 35 + 25 * (this.tacticIndex / 3), 20);
        Font font = Font.getFont(64, 1, 8);
        graphics.setFont(font);
        graphics.drawString("当前可使用计策点:" + String.valueOf(MovableUnit.critRate), 88, 88, 17);
    }

    /**
     * Receives the map cell already masked with 0x32, so only bits 0x02, 0x10 and 0x20 can arrive.
     * Each single bit picks its own image, and any combination falls back to image 0.
     */
    public final byte terrainImageFor(byte terrainFlags)
    {
        byte image;
        switch (terrainFlags)
        {
            case 0:
                image = 0;
                break;
            case 2:
                image = 2;
                break;
            case 16:
                image = 3;
                break;
            case 32:
                image = 1;
                break;
            default:
                image = 0;
        }

        return image;
    }

    /**
     * The screen is 11 cells wide and 13 tall at 16 pixels each, which is 176 by 208 pixels.
     */
    public final void drawField(Graphics graphics)
    {
        if (this.terrainTiles)
        {
            // Terrain mode draws map rows 0 to 6 starting from scrollX. Below that it draws a
            // fixed strip of image 1 on row 7 (y 112) and image 0 on rows 8 to 12.
            for (byte column = 0; column < 11; ++column)
            {
                for (byte row = 0; row < 7; ++row)
                {
                    // Example: a cell value of 0x13 masks to 0x12, which has two bits set, so
                    // image 0 is drawn.
                    byte image = this.terrainImageFor((byte) (this.battle.map[row][column + this.scrollX] & 0x32));
                    graphics.drawImage(this.terrainImages[image], column * 16, row * 16, 20);
                }
            }

            for (byte column = 0; column < 11; ++column)
            {
                graphics.drawImage(this.terrainImages[1], column * 16, 112, 20);
            }

            for (byte column = 0; column < 11; ++column)
            {
                for (byte row = 8; row < 13; ++row)
                {
                    graphics.drawImage(this.terrainImages[0], column * 16, row * 16, 20);
                }
            }
        }
        else
        {
            // Single-tile mode covers the whole screen with the one ground tile.
            for (byte column = 0; column < 11; ++column)
            {
                for (byte row = 0; row < 13; ++row)
                {
                    graphics.drawImage(this.groundTile, column * 16, row * 16, 20);
                }
            }
        }
    }

    /**
     * Layers are drawn in order: field, info panel and labels, troop counts, minimap, units, and
     * then the message, arrow and explosion on top. The arrow and explosion calls also advance
     * their animations.
     */
    public final void drawBattle(Graphics graphics)
    {
        this.drawField(graphics);
        graphics.drawImage(this.warInfoImage, 3, 128, 20);
        Font font = Font.getFont(64, 1, 8);
        graphics.setFont(font);
        graphics.setColor(16275794);
        // Each side's state shifted right by four indexes comboLabels, so the low four bits are
        // not shown. Anchor 24 right-aligns the defender label at x 125.
        int attackerLabel = this.battle.attackerState >> 4;
        int defenderLabel = this.battle.defenderState >> 4;
        graphics.drawString(GameStrings.comboLabels[attackerLabel], 53, 180, 20);
        graphics.drawString(GameStrings.comboLabels[defenderLabel], 125, 180, 24);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16777215);
        graphics.drawImage(this.attackerAvatar, 3, 128, 20);
        graphics.drawImage(this.defenderAvatar, 131, 128, 20);
        graphics.setColor(16777215);
        graphics.drawString(MovableUnit.attackerStats.name, 10, 180, 20);
        graphics.drawString(MovableUnit.defenderStats.name, 142, 180, 20);
        // Troop counts are recomputed before every draw. Attacker counts are right-aligned at x 78
        // and defender counts left-aligned at x 101, one row per slot.
        this.battle.countTroops();

        for (byte index = 0; index < 4; ++index)
        {
            graphics.drawString(String.valueOf(this.battle.attackerTroops[index]), 78, 135 + index * 14, 24);
            graphics.drawString(String.valueOf(this.battle.defenderTroops[index]), 101, 135 + index * 14, 20);
        }

        // Must run before the units are drawn, because it sets the minimap origin that
        // drawMinimapUnit reads.
        this.drawMinimapFrame(graphics);

        byte index;
        for (index = 0; index < this.battle.partyCount; ++index)
        {
            this.drawUnit(graphics, this.battle.partyUnits[index], false);
            // Inactive units are skipped on the minimap, just as drawUnit skips them on the field.
            if (this.battle.partyUnits[index].active)
            {
                this.drawMinimapUnit(graphics, this.battle.partyUnits[index], index, false);
            }
        }

        for (index = 0; index < this.battle.enemyCount; ++index)
        {
            this.drawUnit(graphics, this.battle.enemyUnits[index], true);
            if (this.battle.enemyUnits[index].active)
            {
                this.drawMinimapUnit(graphics, this.battle.enemyUnits[index], index, true);
            }
        }

        if (this.messageShown)
        {
            this.drawMessage(graphics);
        }

        if (this.arrowMoving)
        {
            this.drawArrow(graphics);
        }

        if (this.exploding)
        {
            this.drawExplosion(graphics);
        }
    }

    /**
     * Each paint shows boom.png and then either counts a frame and sleeps 500 ms, or after 5
     * frames ends the explosion and shows the tactic message. repaint drives each next frame, so
     * the effect lasts about 2.5 seconds.
     */
    public final void drawExplosion(Graphics graphics)
    {
        if (this.boomColumn < 13)
        {
            this.boomImage = ImageCache.createImageSafe("/boom.png");
            // The image sits two columns right of boomColumn and one row above the first party
            // unit, clamped to row 0. For example, column 4, row 3 and scroll 1 place it at (80,
            // 32).
            graphics.drawImage(this.boomImage, 16 * (this.boomColumn + 2 - this.scrollX), 16 * (0 < this.battle.partyUnits[0].position.y - 1 ? this.battle.partyUnits[0].position.y - 1 : 0), 20);

            try
            {
                if (this.boomFrames < 5)
                {
                    ++this.boomFrames;
                    Thread.sleep(500L);
                }
                else
                {
                    this.exploding = false;
                    this.messageShown = true;
                }

                this.repaint();
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Each map cell takes 3 pixels, and the outline sits one pixel outside the origin (58, 108). A
     * 16 by 7 map gives a 50 by 23 rectangle.
     */
    public final void drawMinimapFrame(Graphics graphics)
    {
        graphics.setColor(0);
        int offsetX = 0;
        int offsetY = 0;
        this.minimapX = 58;
        this.minimapY = 108;
        graphics.drawRect(57, 107, this.battle.mapWidth * 3 + 2, this.battle.mapHeight * 3 + 2);
    }

    /**
     * Unit 0 of each side is a filled 3x3 square. The other units are 3x3 outlines, since drawRect
     * of 2 by 2 covers 3 pixels. Each side has its own colour.
     */
    public final void drawMinimapUnit(Graphics graphics, MovableUnit unit, byte index, boolean enemy)
    {
        if (!enemy)
        {
            graphics.setColor(9298);
        }
        else
        {
            graphics.setColor(16275794);
        }

        if (index == 0)
        {
            graphics.fillRect(this.minimapX + unit.position.x * 3, this.minimapY + unit.position.y * 3, 3, 3);
        }
        else
        {
            graphics.drawRect(this.minimapX + unit.position.x * 3, this.minimapY + unit.position.y * 3, 2, 2);
        }
    }

    /**
     * Draws only active units inside the 11 visible columns. Enemies use unitSprites and party
     * units use unitSpritesRow2, indexed by unit type and facing.
     */
    public final void drawUnit(Graphics graphics, MovableUnit unit, boolean enemy)
    {
        if (unit.active)
        {
            int screenColumn = unit.position.x - this.scrollX;
            if (screenColumn >= 0 && screenColumn < 11)
            {
                if (enemy)
                {
                    graphics.drawImage(ImageCache.unitSprites[unit.unitType][unit.facing], screenColumn * 16, unit.position.y * 16, 20);
                }
                else
                {
                    graphics.drawImage(ImageCache.unitSpritesRow2[unit.unitType][unit.facing], screenColumn * 16, unit.position.y * 16, 20);
                }

                // The flash is cleared on the first paint that shows it, and that paint also
                // advances the battle by one step. A flag on a unit that is not drawn stays set.
                if (unit.hitFlash)
                {
                    unit.hitFlash = false;
                    graphics.drawImage(ImageCache.fightLight, screenColumn * 16, unit.position.y * 16, 20);
                    this.battle.nextStep();
                }
            }
        }
    }

    /**
     * Converts cells to pixels, then picks the direction and frame from the relative position.
     * Only straight horizontal or vertical flights match; any other case leaves arrowDirection and
     * arrowImage as they were.
     */
    public final void startArrow(Position from, Position to, boolean attacking)
    {
        this.arrowMoving = true;
        this.arrowX = (short) (16 * from.x);
        this.arrowY = (short) (16 * from.y);
        this.arrowTargetX = (short) (16 * to.x);
        this.arrowTargetY = (short) (16 * to.y);
        int frameSet = 1;
        // Frame set 0, the first sheet cell, is used when the firing side's state shifted right by
        // four equals 5. The attacking flag selects which side's state is checked.
        if (this.battle.attackerState >> 4 == 5 && attacking || this.battle.defenderState >> 4 == 5 && !attacking)
        {
            frameSet = 0;
        }
        this.arrowSheet = ImageCache.createImageSafe("/battle_arrow.png");
        // Direction codes use the keypad layout (8 down, 2 up, 6 right, 4 left), and drawArrow
        // moves the arrow by the same codes.
        if (this.arrowX == this.arrowTargetX && this.arrowY < this.arrowTargetY)
        {
            this.arrowDirection = 8;
            this.arrowImage = this.arrowFrames[frameSet * 4];
        }
        else if (this.arrowX == this.arrowTargetX && this.arrowY > this.arrowTargetY)
        {
            this.arrowDirection = 2;
            this.arrowImage = this.arrowFrames[frameSet * 4 + 1];
        }
        else if (this.arrowX < this.arrowTargetX && this.arrowY == this.arrowTargetY)
        {
            this.arrowDirection = 6;
            this.arrowImage = this.arrowFrames[frameSet * 4 + 2];
        }
        else if (this.arrowX > this.arrowTargetX && this.arrowY == this.arrowTargetY)
        {
            this.arrowDirection = 4;
            this.arrowImage = this.arrowFrames[frameSet * 4 + 3];
        }
    }

    public final void drawArrow(Graphics graphics)
    {
        // move the arrow 8 pixels per frame until it reaches its target
        switch (this.arrowDirection)
        {
            case 2:
                // Start and target are multiples of 16 pixels, so 8-pixel steps land exactly on
                // the target. For example, cells 2 to 5 along a row move from x 32 to 80 in six
                // frames.
                if (this.arrowY != this.arrowTargetY)
                {
                    this.arrowY -= 8;
                }
                else
                {
                    // On arrival the arrow is not drawn that frame, and the battle takes its next
                    // step.
                    this.arrowMoving = false;
                    this.battle.nextStep();
                }
                break;
            case 4:
                if (this.arrowX != this.arrowTargetX)
                {
                    this.arrowX -= 8;
                }
                else
                {
                    this.arrowMoving = false;
                    this.battle.nextStep();
                }
                break;
            case 6:
                if (this.arrowX != this.arrowTargetX)
                {
                    this.arrowX += 8;
                }
                else
                {
                    this.arrowMoving = false;
                    this.battle.nextStep();
                }
                break;
            case 8:
                if (this.arrowY != this.arrowTargetY)
                {
                    this.arrowY += 8;
                }
                else
                {
                    this.arrowMoving = false;
                    this.battle.nextStep();
                }
        }

        try
        {
            if (this.arrowMoving)
            {
                // Only x is shifted by the scroll. Each frame sleeps 20 ms and repaints, and an
                // exception from the sleep is ignored.
                graphics.drawImage(this.arrowImage, this.arrowX - this.scrollX * 16, this.arrowY, 20);
                Thread.sleep(20L);
                this.repaint();
            }
        }
        catch (Exception exception)
        {
        }
    }
}
