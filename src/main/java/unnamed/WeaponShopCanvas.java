/*
 * Runs a weapon shop screen for one general. setTarget picks the province and the WeaponTable
 * indexed by the province's status; drawShop lists the four weapons in the selected column;
 * keyPressed moves a column and row cursor. A first fire opens an OK/No panel, and confirming its
 * first option calls purchase, which checks a stat limit for some weapons, takes gold through
 * tryBuy and reports the outcome to navigator.onItemChoice. setTarget must run before the first
 * paint, since drawing and buying read slotTable, targetUnit and selectedProvince.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class WeaponShopCanvas extends GameCanvas {
    public GameController navigator;
    public City selectedProvince = null;
    /**
     * While true, left and right flip optionIndex between 0 and 1 instead of changing column, and
     * up and down do nothing.
     */
    public boolean buyMode = false;
    public byte optionIndex = 0;
    public General targetUnit;
    /**
     * cursorRow picks one of four slots shown two per line (0 and 1 on the first line, 2 and 3 on
     * the second); cursorCol picks a table column from 0 to 3.
     */
    public byte cursorRow = 0;
    public byte cursorCol = 0;
    public WeaponTable slotTable;
    public Image backgroundImage;
    public Image titleImage;
    /**
     * Cleared by the first confirmed purchase, and nothing in this class sets it back. After that,
     * fire returns before repaint.
     */
    public boolean canBuy = true;

    public WeaponShopCanvas(GameController navigator) {
        super(false);
        this.setFullScreenMode(true);
        this.navigator = navigator;
        this.backgroundImage = ImageCache.createImageSafe("/buy_back.png");
        this.titleImage = ImageCache.createImageSafe("/buy_weapon_5_62.png");
    }

    public final void paint(Graphics graphics) {
        drawShop(graphics);
    }

    public final void keyPressed(int keyCode) {
        // Game actions follow the MIDP Canvas constants: 1 up, 2 left, 5 right, 6 down, 8 fire, 9
        // GAME_A. Action 0 means the key has none, and only raw code -7 reacts then.
        switch (getGameAction(keyCode)) {
            case 0:
                if (keyCode == -7) navigator.onItemChoice(1);
                break;

            case 1:
                if (!buyMode) cursorUp();
                break;

            case 2:
                // Changing column resets the row to 0, so the cursor starts on the new column's
                // first slot.
                if (!buyMode && cursorCol > 0) {
                    cursorCol--;
                    cursorRow = 0;
                } else if (buyMode) {
                    optionIndex = (byte) (optionIndex ^ 1);
                }
                break;

            case 5:
                if (!buyMode && cursorCol < 3) {
                    cursorCol++;
                    cursorRow = 0;
                } else if (buyMode) {
                    optionIndex = (byte) (optionIndex ^ 1);
                }
                break;

            case 6:
                if (!buyMode) cursorDown();
                break;

            case 8:
                if (canBuy) {
                    // The first fire opens the panel. A later fire with option 0 buys, and with
                    // option 1 reports choice 1.
                    if (!buyMode) {
                        buyMode = true;
                    } else if (optionIndex == 0) {
                        canBuy = false;
                        purchase();
                    } else {
                        navigator.onItemChoice(1);
                    }
                } else {
                    return;
                }
                break;

            case 9:
                navigator.onItemChoice(1);
                break;
        }
        repaint();
    }

    public final void setTarget(General targetUnit, City selectedProvince) {
        this.targetUnit = targetUnit;
        this.selectedProvince = selectedProvince;
        System.out.println(this.selectedProvince.status);
        // The province's status is the index into GameData.weaponTables.
        this.slotTable = GameData.weaponTables[this.selectedProvince.status];
    }

    public final void drawShop(Graphics g) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, used by every draw here.
        g.drawImage(this.backgroundImage, 0, 0, 20);
        g.drawImage(this.titleImage, 5, 62, 20);
        GameStrings.drawCommandName(g, (byte) 4, (byte) 1);
        GameStrings.drawMessage(g, "请选择购买的兵器");
        // The column marker moves 34 pixels per column, from x 25 at column 0 to 127 at column 3.
        g.drawImage(ImageCache.numSelect, 25 + this.cursorCol * 34, 65, 20);
        g.setFont(Font.getFont(64, 0, 8));
        // The arrow sits left of the chosen slot in a two-by-two grid: row 3 gives x 10 + 80 = 90
        // and y 95 + 15 = 110.
        g.drawImage(ImageCache.arrow, 10 + 80 * (this.cursorRow % 2), 95 + 15 * (this.cursorRow / 2), 20);

        for (byte i = 0; i < 4; i++) {
            if (i == this.cursorRow) {
                g.setColor(16275794);
            } else {
                g.setColor(16777215);
            }

            byte weapon = this.getSlot(this.cursorCol, i);
            // Names start at x 20 and costs at x 63 within each half, 3 pixels above the arrow's
            // y.
            g.drawString(GameData.weapons[weapon].name, 20 + 80 * (i % 2), 92 + 15 * (i / 2), 20);
            g.drawString(String.valueOf(GameData.weapons[weapon].cost),
                    63 + 80 * (i % 2),
                    92 + 15 * (i / 2),
                    20);
        }

        if (this.buyMode) {
            this.drawPurchasePanel(g);
        }

    }

    /**
     * Maps a column number to the matching array of slotTable; a column outside 0 to 3 yields
     * weapon 0.
     */
    public final byte getSlot(byte col, byte row) {
        byte slot = 0;
        switch (col) {
            case 0:
                slot = this.slotTable.column0[row];
                break;
            case 1:
                slot = this.slotTable.column1[row];
                break;
            case 2:
                slot = this.slotTable.column2[row];
                break;
            case 3:
                slot = this.slotTable.column3[row];
        }
        return slot;
    }

    public final void drawPurchasePanel(Graphics g) {
        g.drawImage(ImageCache.arrow, 47 + 45 * this.optionIndex, 171, 20);
        g.drawImage(ImageCache.okButton, 55, 166, 20);
        g.drawImage(ImageCache.noButton, 100, 166, 20);
    }

    /**
     * Weapons 15 and 23 need loyalty above 95, weapon 22 needs loyalty above 90 and weapon 30
     * intellect above 90; others only need gold. The outcome goes to onItemChoice as 0 after a
     * purchase, 2 when tryBuy refuses and 3 when the stat is too low.
     */
    public final void purchase() {
        byte weapon;
        handled:
        {
            if ((weapon = this.getSlot(this.cursorCol, this.cursorRow)) != 15 && weapon != 23) {
                if (weapon == 22) {
                    if (this.targetUnit.loyalty > 90) {
                        if (this.tryBuy(weapon)) {
                            // A purchase writes a new weapon id into a slot of a shared
                            // GameData.weaponTables entry, so every later lookup of that table
                            // shows it.
                            GameData.weaponTables[4].column1[2] = 12;
                            this.navigator.onItemChoice(0);
                            break handled;
                        }

                        this.navigator.onItemChoice(2);
                        break handled;
                    }

                    this.navigator.onItemChoice(3);
                    break handled;
                }

                if (weapon == 30) {
                    if (this.targetUnit.intellect > 90) {
                        if (this.tryBuy(weapon)) {
                            GameData.weaponTables[2].column3[3] = 29;
                            this.navigator.onItemChoice(0);
                            break handled;
                        }

                        this.navigator.onItemChoice(2);
                        break handled;
                    }

                    this.navigator.onItemChoice(3);
                    break handled;
                }

                if (this.tryBuy(weapon)) {
                    this.navigator.onItemChoice(0);
                    break handled;
                }

                this.navigator.onItemChoice(2);
                break handled;
            }

            if (this.targetUnit.loyalty > 95) {
                if (this.tryBuy(weapon)) {
                    // Likewise, table 4, column 1, row 3 becomes 12 after weapon 15, and table 3,
                    // column 2, row 3 becomes 21 after weapon 23.
                    if (weapon == 15) {
                        GameData.weaponTables[4].column1[3] = 12;
                    } else if (weapon == 23) {
                        GameData.weaponTables[3].column2[3] = 21;
                    }

                    this.navigator.onItemChoice(0);
                    break handled;
                }

                this.navigator.onItemChoice(2);
                break handled;
            }

            this.navigator.onItemChoice(3);
        }

    }

    /**
     * Charges the province, not the general. With 500 gold and a cost of 300, the province keeps
     * 200 and the weapon is fitted; with less gold than the cost nothing changes and false is
     * returned. Column 3 fills weaponB, other columns weaponA.
     */
    public final boolean tryBuy(byte weaponId) {
        WeaponInfo info = GameData.weapons[weaponId];
        if (this.selectedProvince.gold >= info.cost) {
            this.selectedProvince.gold -= info.cost;
            if (this.cursorCol == 3) {
                this.targetUnit.weaponB = weaponId;
            } else {
                this.targetUnit.weaponA = weaponId;
            }

            return true;
        } else {
            return false;
        }
    }

    public final void cursorUp() {
        if (this.cursorRow > 0) {
            this.cursorRow--;
        }
    }

    /**
     * Row steps run through the grid in order, so going down from 1 lands on 2, the left slot of
     * the second line. Rows stop at 3 here and at 0 in cursorUp.
     */
    public final void cursorDown() {
        if (this.cursorRow < 3) {
            this.cursorRow++;
        }
    }
}
