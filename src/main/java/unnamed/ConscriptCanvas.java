/*
 * Runs a two-stage conscription screen for one city. In the first stage (inCityView false) the
 * player edits a four-digit recruit count in reserveTroops, limited by the city's gold. Confirming
 * with OK calls GameData.rules.buySoldiers, loads each unit's soldiers into assignments and copies
 * the city's reserveSoldiers into budget. The second stage lists the units and moves soldiers
 * between budget and the selected row, keeping their sum fixed; OK on the final 决定 line writes the
 * rows back into the units, totalSoldiers and reserveSoldiers. Key handlers only change fields and
 * then repaint, and city must be set before the canvas is painted.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class ConscriptCanvas extends GameCanvas {
    public GameController navigator;
    public City city = null;
    /**
     * Four digits of the recruit count, drawn with index 0 in the rightmost column and edited
     * through the digit helpers of GameData.rules.
     */
    public byte[] reserveTroops = {0, 0, 0, 0};
    /**
     * One four-digit row per unit in the same layout as reserveTroops, room for ten units, filled
     * from each unit's soldiers when the second stage opens.
     */
    public byte[][] assignments = new byte[10][4];
    /**
     * Digit column being edited; the numSelect marker moves 7 px left per step in the first stage
     * and 6 px in the second.
     */
    public byte cursor = 0;
    /**
     * 0 puts the arrow on OK and 1 on No in the confirm prompt; XOR with 1 flips between them.
     */
    public byte menuIndex = 0;
    public boolean confirming = false;
    public boolean inCityView = false;
    public boolean selecting = false;
    /**
     * True while up and down move the row arrow, false while they change the selected row's
     * digits; the shown transitions always set it opposite to selecting.
     */
    public boolean fineMode = true;
    /**
     * Selected row in the second stage, from 0 to unitCount, where unitCount is the 决定 line below
     * the last unit.
     */
    public byte rowIndex = 0;
    /**
     * Soldiers not yet given to any unit; stays 0 through the first stage, so it adds nothing to
     * the gold limit there.
     */
    public short budget = 0;
    /**
     * Selected row's value as of its last edit; while a row is edited, budget plus rowSoldiers
     * stays constant.
     */
    public short rowSoldiers = 0;
    public Image backImage;
    public Image frameImage;

    public ConscriptCanvas(GameController controller) {
        super(false);

        this.setFullScreenMode(true);
        this.navigator = controller;
        this.backImage = ImageCache.createImageSafe("/zbback.png");
        this.frameImage = ImageCache.createImageSafe("/back5_35.png");
    }

    public final void paint(Graphics graphics) {
        if (this.inCityView) {
            this.drawCityPanel(graphics);
        } else {
            this.drawMain(graphics);
        }
    }

    /**
     * MIDP game actions: 1 is UP, 6 DOWN, 2 LEFT, 5 RIGHT, 8 FIRE and 9 GAME_A. A key with no game
     * action is handled only for key code -7, which acts like GAME_A: reply 0 from the second
     * stage, 1 from the first.
     */
    public final void keyPressed(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case 0:
                if (keyCode == -7) {
                    if (this.inCityView) {
                        this.navigator.onYesNoReply(0);
                    } else {
                        this.navigator.onYesNoReply(1);
                    }
                }
                break;
            case 1:
                this.increaseTroops();
                break;
            case 2:
                this.selectNext();
                break;
            case 5:
                this.selectPrevious();
                break;
            case 6:
                this.decreaseTroops();
                break;
            case 8:
                this.confirmAction();
                break;
            case 9:
                if (this.inCityView) {
                    this.navigator.onYesNoReply(0);
                } else {
                    this.navigator.onYesNoReply(1);
                }
        }

        this.repaint();
    }

    /**
     * LEFT: moves the cursor with raiseLevel (drawn further left), or toggles OK/No while the
     * prompt is open; in the second stage the cursor moves only while a row is being edited.
     */
    public final void selectNext() {
        if (this.inCityView) {
            if (this.selecting) {
                this.cursor = GameData.rules.raiseLevel(this.cursor);
            }

            if (this.confirming) {
                this.menuIndex = (byte) (this.menuIndex ^ 1);
            }
        } else if (this.confirming) {
            this.menuIndex = (byte) (this.menuIndex ^ 1);
        } else {
            this.cursor = GameData.rules.raiseLevel(this.cursor);
        }
    }

    public final void selectPrevious() {
        if (this.inCityView) {
            if (this.selecting) {
                this.cursor = GameData.rules.lowerLevel(this.cursor);
            }

            if (this.confirming) {
                this.menuIndex = (byte) (this.menuIndex ^ 1);
            }
        } else if (this.confirming) {
            this.menuIndex = (byte) (this.menuIndex ^ 1);
        } else {
            this.cursor = GameData.rules.lowerLevel(this.cursor);
        }
    }

    /**
     * UP: in the second stage it moves the row arrow up when no row is edited, otherwise it raises
     * the digit under the cursor; in the first stage it raises a recruit digit.
     */
    public final void increaseTroops() {
        int limit;
        if (this.inCityView && !this.confirming) {
            if (this.fineMode) {
                this.previousRow();
            } else {
                GameData.rules.incrementDigit(this.assignments[this.rowIndex], this.cursor);
                // Ceiling for a row is its current value plus the unassigned budget, at most 1000.
                // Example: budget 300, rowSoldiers 500 gives limit 800; raising the row to 600
                // leaves budget 300 - (600 - 500) = 200 and rowSoldiers 600.
                limit = this.budget + this.rowSoldiers;
                if (limit > 1000) {
                    limit = 1000;
                }

                // undo the step when the new value goes past the limit
                if (GameData.rules.exceedsValue(limit, this.assignments[this.rowIndex])) {
                    GameData.rules.decrementDigit(this.assignments[this.rowIndex], this.cursor);
                }

                this.budget -= (short) (GameData.rules.decodeNumber(this.assignments[this.rowIndex]) - this.rowSoldiers);
                this.rowSoldiers = GameData.rules.decodeNumber(this.assignments[this.rowIndex]);
            }
        } else if (!this.confirming) {
            GameData.rules.incrementDigit(this.reserveTroops, this.cursor);
            // Five soldiers per gold, matching the 20金 = 100兵 rate shown on screen. Example: gold
            // 300 and budget 0 give limit 1500.
            limit = this.city.gold * 5 + this.budget;
            // Past 9900 the limit becomes 9900 minus budget instead; gold 2000 with budget 0 gives
            // 10000, so the limit is 9900.
            if (limit > 9900) {
                limit = 9900 - this.budget;
            }

            if (GameData.rules.exceedsValue(limit, this.reserveTroops)) {
                GameData.rules.decrementDigit(this.reserveTroops, this.cursor);
            }
        }

    }

    /**
     * DOWN: mirrors increaseTroops, moving the row arrow down or lowering the digit under the
     * cursor.
     */
    public final void decreaseTroops() {
        if (this.inCityView && !this.confirming) {
            if (this.fineMode) {
                this.nextRow();
            } else {
                GameData.rules.decrementDigit(this.assignments[this.rowIndex], this.cursor);
                short remaining;
                // The soldiers taken off the row go back to budget. Example: budget 200 with the
                // row lowered from 600 to 500 gives 200 - 500 + 600 = 300. If that total passes
                // 9900, the digit is raised back and budget is left unchanged.
                if ((remaining = (short) (this.budget - GameData.rules.decodeNumber(this.assignments[this.rowIndex]) + this.rowSoldiers)) > 9900) {
                    GameData.rules.incrementDigit(this.assignments[this.rowIndex], this.cursor);
                } else {
                    this.budget = remaining;
                    this.rowSoldiers = GameData.rules.decodeNumber(this.assignments[this.rowIndex]);
                }
            }
        } else if (!this.confirming) {
            // First stage lowers the digit with no limit check of its own.
            GameData.rules.decrementDigit(this.reserveTroops, this.cursor);
        }

    }

    /**
     * FIRE: opens the prompt, enters or leaves row editing, or acts on the prompt choice,
     * depending on stage and flags.
     */
    public final void confirmAction() {
        byte index;
        if (this.inCityView) {
            // rowIndex equal to unitCount is the 决定 line, so FIRE there opens the OK/No prompt
            // instead of editing a row.
            if (!this.confirming && this.rowIndex == this.city.unitCount) {
                this.confirming = true;
            } else {
                if (this.confirming) {
                    // OK rebuilds totalSoldiers as the sum of the decoded rows and stores the
                    // leftover budget as reserveSoldiers; No skips this write-back, and both reply
                    // 0.
                    if (this.menuIndex == 0) {
                        this.city.totalSoldiers = 0;

                        for (index = 0; index < this.city.unitCount; ++index) {
                            this.city.units[index].soldiers = GameData.rules.decodeNumber(this.assignments[index]);
                            this.city.totalSoldiers += this.city.units[index].soldiers;
                        }

                        this.city.reserveSoldiers = this.budget;
                    }

                    this.navigator.onYesNoReply(0);
                    return;
                }

                // First FIRE on a unit row starts editing and records its value in rowSoldiers,
                // which the limit and budget arithmetic needs. A second FIRE ends editing and
                // returns the cursor to the rightmost column.
                if (!this.selecting) {
                    this.selecting = true;
                    this.fineMode = false;
                    this.rowSoldiers = GameData.rules.decodeNumber(this.assignments[this.rowIndex]);
                } else {
                    this.cursor = 0;
                    this.selecting = false;
                    this.fineMode = true;
                }
            }
        } else if (!this.confirming) {
            this.confirming = true;
        } else if (this.menuIndex == 0) {
            // OK in the first stage buys the decoded recruit count. The stage then switches with
            // rows and budget read from the city only after buySoldiers has run, so they reflect
            // whatever that call changed.
            short recruited = GameData.rules.decodeNumber(this.reserveTroops);
            GameData.rules.buySoldiers(recruited, this.city);
            this.cursor = 0;
            this.inCityView = true;
            // Clearing confirming starts the second stage in row navigation; menuIndex is kept, so
            // the next prompt opens on the last choice.
            this.confirming = false;

            for (index = 0; index < this.city.unitCount; ++index) {
                this.assignments[index] = GameData.rules.encodeNumber(this.city.units[index].soldiers);
            }

            this.budget = this.city.reserveSoldiers;
        } else {
            this.navigator.onYesNoReply(1);
        }

    }

    /**
     * Lets rowIndex reach unitCount, the 决定 line, but not go past it.
     */
    public final void nextRow() {
        if (this.rowIndex < this.city.unitCount) {
            ++this.rowIndex;
        }

    }

    public final void previousRow() {
        if (this.rowIndex > 0) {
            --this.rowIndex;
        }

    }

    /**
     * Anchor 20 is TOP|LEFT. Shows gold, the soldiers currently in units, reserve soldiers, then
     * the recruit digits right-aligned (anchor 24) in the highlight color.
     */
    public final void drawMain(Graphics graphics) {
        graphics.drawImage(this.backImage, 0, 0, 20);
        graphics.drawImage(this.frameImage, 5, 35, 20);
        GameStrings.drawMessage(graphics, "20金 = 100兵");
        GameStrings.drawCommandName(graphics, (byte) 0, (byte) 2);
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16777215);
        graphics.drawString(String.valueOf(this.city.gold), 92, 59, 20);
        graphics.drawString(String.valueOf(this.totalTroops()), 92, 80, 20);
        graphics.drawString(String.valueOf(this.city.reserveSoldiers), 92, 100, 20);
        // Marker steps 7 px left per cursor value, the same spacing as the digits drawn below.
        graphics.drawImage(ImageCache.numSelect, 120 - 7 * this.cursor, 115, 20);
        graphics.setColor(16275794);

        for (byte digit = 0; digit < 4; ++digit) {
            graphics.drawString(String.valueOf(this.reserveTroops[digit]), 127 - 7 * digit, 121, 24);
        }

        if (this.confirming) {
            this.drawConfirmIcons(graphics);
        }

    }

    /**
     * Arrow sits 45 px apart per menuIndex, beside the OK image at x 55 or the No image at x 100.
     */
    public final void drawConfirmIcons(Graphics graphics) {
        graphics.drawImage(ImageCache.arrow, 47 + 45 * this.menuIndex, 171, 20);
        graphics.drawImage(ImageCache.okButton, 55, 166, 20);
        graphics.drawImage(ImageCache.noButton, 100, 166, 20);
    }

    /**
     * Rows are 15 px apart starting at y 30. The arrow's y of 33 + 15 * rowIndex reaches the 决定
     * line when rowIndex equals unitCount.
     */
    public final void drawCityPanel(Graphics graphics) {
        graphics.setFont(Font.getFont(64, 0, 8));
        graphics.setColor(16777215);
        graphics.drawImage(this.backImage, 0, 0, 20);
        Image soldierIcon = ImageCache.createImageSafe("/ren.png");
        Image editFrame = ImageCache.createImageSafe("/k2.png");
        graphics.drawImage(soldierIcon, 122, 192, 20);
        graphics.drawString(String.valueOf(this.budget), 140, 193, 20);
        // Anchor 17 centers the prompt text horizontally on x 60.
        graphics.drawString("请分配后备兵", 60, 192, 17);
        GameStrings.drawCommandName(graphics, (byte) 0, (byte) 2);
        if (this.confirming) {
            this.drawConfirmIcons(graphics);
        }

        graphics.drawImage(ImageCache.arrow, 22, 33 + 15 * this.rowIndex, 20);

        for (byte row = 0; row < this.city.unitCount; ++row) {
            // Selected row is drawn in the highlight color; while it is edited, a frame and the
            // digit marker are drawn, with digits 6 px apart.
            if (row == this.rowIndex) {
                graphics.setColor(16275794);
                if (this.selecting) {
                    graphics.drawImage(editFrame, 122, 29 + 15 * row, 20);
                    graphics.drawImage(ImageCache.numSelect, 145 - 6 * this.cursor, 24 + 15 * row, 20);
                }
            } else {
                graphics.setColor(16777215);
            }

            graphics.drawString(this.city.units[row].name, 30, 30 + 15 * row, 20);
            // unitType indexes unitTypeNames, where 0 gives a blank name.
            graphics.drawString(GameStrings.unitTypeNames[this.city.units[row].unitType], 80, 30 + 15 * row, 20);

            for (byte digit = 0; digit < 4; ++digit) {
                graphics.drawString(String.valueOf(this.assignments[row][digit]), 146 - 6 * digit, 30 + 15 * row, 20);
            }
        }

        graphics.setColor(16777215);
        graphics.drawString("决定", 30, 30 + 15 * this.city.unitCount, 20);
    }

    /**
     * Sums the soldiers of the first unitCount units; the first stage shows this as the current
     * army and nothing stores it.
     */
    public final int totalTroops() {
        int total = 0;

        for (byte row = 0; row < this.city.unitCount; ++row) {
            total += this.city.units[row].soldiers;
        }

        return total;
    }
}
