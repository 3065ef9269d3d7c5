/*
 * Lets the player choose generals from a list in several modes set by setMode: marking a team from
 * the current city (modes 1 and 3), or picking one general from the city's units, its free
 * generals (mode 7) or a filtered pool (modes 8 and 18 to 21). Every mode moves through the same
 * steps: FIRE on rows marks generals, FIRE on the extra row after the list opens OK/No buttons,
 * and a further FIRE reports to the GameController through onGeneralSelected or onGeneralsSelected
 * with a result code. Mode 1 also moves the chosen generals into otherCity and can abandon the
 * source city. Drawing and key handling share the cursor, counters and flags, most of which
 * resetCursor clears.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class TeamSelectCanvas extends GameCanvas {

    public GameController screen;
    public City city;
    public City otherCity;
    public byte buttonIndex;
    public byte cursor;
    public boolean pickingTeam;
    public boolean commandMode;
    /**
     * Holds the generals gathered by selectOrConfirm in unit order; its ten slots match the
     * ten-slot unit arrays built by removeSelected.
     */
    public General[] team;
    public byte selectedCount;
    public byte hasSelection;
    /**
     * Filled by fillPool for modes 8 and 18 to 21; poolCount is its number of valid entries.
     */
    public General[] pool;
    public byte poolCount;
    /**
     * Starts as a blank General so the cancel paths can pass a non-null general before anything
     * has been picked.
     */
    public General pick;
    public boolean commanderRemoved;
    public byte mode;
    public boolean appointingCommander;
    public boolean confirmingAbandon;
    public byte abandonButton;
    public boolean leaderChanged;
    public boolean poolMode;
    public boolean actionEnabled;

    public TeamSelectCanvas(GameController screen) {
        super(false);
        this.city = null;
        this.otherCity = null;
        this.buttonIndex = 0;
        this.cursor = 0;
        this.pickingTeam = false;
        this.commandMode = false;
        this.team = new General[10];
        this.selectedCount = 0;
        this.hasSelection = 0;
        this.pool = new General[10];
        this.poolCount = 0;
        this.pick = new General();
        this.commanderRemoved = false;
        this.mode = 0;
        this.appointingCommander = false;
        this.confirmingAbandon = false;
        this.abandonButton = 0;
        this.leaderChanged = false;
        this.poolMode = false;
        this.actionEnabled = true;
        this.setFullScreenMode(true);
        this.screen = screen;
    }

    public final void paint(Graphics g) {

        this.drawBody(g);
        if (this.confirmingAbandon) {
            this.drawConfirm(g);
        }
    }

    public final void keyPressed(int keyCode) {
        byte limit = 0;
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP:
                // Cursor moves only while no button row or abandon prompt is up; those use LEFT
                // and RIGHT instead.
                if (!this.pickingTeam && !this.confirmingAbandon) {
                    if (this.cursor > 0) {
                        --this.cursor;
                    }
                }
                break;
            case Canvas.DOWN:
                if (this.appointingCommander) {
                    // The limit equals the list length, so the cursor may stop one row past the
                    // last general, on the extra entry drawn by drawGenerals; with 3 generals it
                    // ranges from 0 to 3.
                    limit = this.selectedCount;
                } else if (this.poolMode) {
                    limit = this.poolCount;
                } else if (this.mode == 7) {
                    limit = this.city.freeCount;
                } else {
                    limit = this.city.unitCount;
                }
                if (!this.pickingTeam && !this.confirmingAbandon) {
                    if (this.cursor < limit) {
                        ++this.cursor;
                    }
                }
                break;
            case Canvas.FIRE:
                if (this.actionEnabled) {
                    this.activate();
                    break;
                }
                // Returns without repainting while actions are disabled after a result has been
                // sent.
                return;
            case Canvas.LEFT:
            case Canvas.RIGHT:
                if (this.confirmingAbandon) {
                    this.abandonButton ^= 1;
                } else if (this.pickingTeam) {
                    this.buttonIndex ^= 1;
                }
                break;
            case Canvas.GAME_A:
                // GAME_A reports the current pick with result 1.
                this.screen.onGeneralSelected(this.pick, 1);
                break;
            case 0:
                // right soft key
                if (keyCode == -7) {
                    this.screen.onGeneralSelected(this.pick, 1);
                }
        }
        this.repaint();
    }

    public final void resetCursor() {
        this.buttonIndex = 0;
        this.cursor = 0;
        this.pickingTeam = false;
        this.commanderRemoved = false;
        this.poolCount = 0;
        this.selectedCount = 0;
        this.hasSelection = 0;
        this.appointingCommander = false;
        this.poolMode = false;
    }

    public final void activate() {
        // commandMode is true only for modes 1 and 3 and uses multi-select; the other branches all
        // pick a single general. After a mode 3 team gets past the first check, commandMode is
        // cleared, so later presses reach the appointingCommander branch.
        if (this.commandMode) {
            this.selectOrConfirm();
            return;
        }
        if (this.mode == 7) {
            this.pickFromList(this.city.freeGenerals, this.city.freeCount);
            return;
        }
        // appointingCommander is checked only after mode 7 and the pool modes, which never set it.
        if (this.mode == 8 || this.mode == 18 || this.mode == 19 || this.mode == 20 || this.mode == 21) {
            this.pickFromList(this.pool, this.poolCount);
            return;
        }
        if (this.appointingCommander) {
            this.pickFromList(this.team, this.selectedCount);
            return;
        }
        this.pickFromList(this.city.units, this.city.unitCount);
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        // Modes not listed leave commandMode as it was.
        switch (this.mode) {
            case 1:
            case 3:
                this.commandMode = true;
                break;
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 16:
            case 100:
                this.commandMode = false;
                break;
            case 8:
            case 18:
            case 19:
            case 20:
            case 21:
                // fillPool appends from poolCount and reads city and otherCity, so setCities and
                // resetCursor must run before a pool mode is set, or entries stack on the previous
                // fill.
                this.fillPool();
                this.commandMode = false;
                break;
        }
        this.actionEnabled = true;
    }

    public final void setCities(City city, City newCity) {
        this.city = city;
        this.otherCity = newCity;
    }

    public final void drawConfirm(Graphics g) {
        g.drawImage(ImageCache.createImageSafe("/alert.png"), 88, 50, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString("\u662f\u5426\u653e\u5f03\u6b64\u57ce\u5e02\uff1f", 88, 70, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ImageCache.okButton, 55, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(ImageCache.noButton, 100, 100, Graphics.TOP | Graphics.HCENTER);
        // The arrow x is 35 for the OK choice and 80 for No, beside the buttons centred at 55 and
        // 100.
        g.drawImage(ImageCache.arrow, 35 + 45 * this.abandonButton, 104, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawBody(Graphics g) {

        // city is taken from the controller on every paint, replacing whatever setCities stored.
        this.city = this.screen.currentCity;
        g.setColor(0xffffff);
        g.drawImage(ImageCache.psBack, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.appointingCommander) {
            this.drawGenerals(g, this.selectedCount, this.team);
            // Rows are 12 pixels apart from y 22, so the arrow at 26 + 12 * cursor sits 4 pixels
            // below the top of the cursor's row.
            g.drawImage(ImageCache.arrow, 8, 26 + 12 * this.cursor, Graphics.TOP | Graphics.LEFT);
            GameStrings.drawMessage(g, "\u8bf7\u4efb\u547d\u4e3b\u5c06");
        } else if (this.mode == 7) {
            this.drawGenerals(g, this.city.freeCount, this.city.freeGenerals);
            g.drawImage(ImageCache.arrow, 8, 26 + 12 * this.cursor, Graphics.TOP | Graphics.LEFT);
            GameStrings.drawMessage(g, "\u8bf7\u9009\u62e9\u6b66\u5c06");
        } else if (this.mode == 8 || this.mode == 18 || this.mode == 19 || this.mode == 20 || this.mode == 21) {
            this.drawGenerals(g, this.poolCount, this.pool);
            g.drawImage(ImageCache.arrow, 8, 26 + 12 * this.cursor, Graphics.TOP | Graphics.LEFT);
            GameStrings.drawMessage(g, "\u8bf7\u9009\u62e9\u6b66\u5c06");
        } else {
            this.drawGenerals(g, this.city.unitCount, this.city.units);
            g.drawImage(ImageCache.arrow, 8, 26 + 12 * this.cursor, Graphics.TOP | Graphics.LEFT);
            if (this.mode == 100) {
                GameStrings.drawMessage(g, "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88");
            } else {
                GameStrings.drawMessage(g, "\u8bf7\u9009\u62e9\u6b66\u5c06");
            }
        }
        if (this.pickingTeam) {
            this.drawButtons(g);
        }
    }

    public final void drawButtons(Graphics g) {

        g.drawImage(ImageCache.arrow, 45 + 45 * this.buttonIndex + 2, 171, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.okButton, 55, 166, Graphics.TOP | Graphics.LEFT);
        g.drawImage(ImageCache.noButton, 100, 166, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawGenerals(Graphics g, byte count, General[] generals) {
        for (byte i = 0; i < count; ++i) {
            if (generals[i].selected) {
                // Selected generals are drawn in the highlight colour; the same colour marks the
                // extra entry when the cursor is on it.
                g.setColor(0xD37460);
            } else {
                g.setColor(0xffffff);
            }
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString(generals[i].name, 15, 22 + 12 * i, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(generals[i].hp), 68, 22 + 12 * i, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(generals[i].force), 91, 22 + 12 * i, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(generals[i].intellect), 114, 22 + 12 * i, Graphics.TOP | Graphics.HCENTER);
            g.drawString(String.valueOf(generals[i].charm), 137, 22 + 12 * i, Graphics.TOP | Graphics.HCENTER);
            // A loyalty above 99 is shown as a dash pair instead of a number.
            if (generals[i].loyalty > 99) {
                g.drawString("--", 160, 22 + 12 * i, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(String.valueOf(generals[i].loyalty), 160, 22 + 12 * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.cursor == count) {
            g.setColor(0xD37460);
        } else {
            g.setColor(0xffffff);
        }
        // The extra entry is drawn at row count, the row the cursor reaches when it equals the
        // list length.
        g.drawString("\u51b3\u5b9a", 15, 22 + 12 * count, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
    }

    public final void selectOrConfirm() {
        // While the cursor is on a general, FIRE toggles that unit's selected flag and keeps
        // selectedCount in step with the number of flags set.
        if (!this.pickingTeam && this.cursor < this.city.unitCount) {
            if (!this.city.units[this.cursor].selected) {
                this.city.units[this.cursor].selected = true;
                ++this.selectedCount;
            } else {
                this.city.units[this.cursor].selected = false;
                --this.selectedCount;
            }
        } else if (this.pickingTeam) {
            // The count is rebuilt below from the flags, so a cancel reports an empty team.
            this.selectedCount = 0;
            if (this.buttonIndex != 0) {
                this.screen.onGeneralsSelected(this.team, this.selectedCount, 1, this.city);
                return;
            }
            byte count;
            for (count = 0; count < this.city.unitCount; ++count) {
                if (this.city.units[count].selected) {
                    this.team[this.selectedCount++] = this.city.units[count];
                }
            }
            if (this.mode == 1) {
                if (this.confirmingAbandon) {
                    if (this.abandonButton == 0) {
                        this.giveToCity();
                    } else {
                        this.confirmingAbandon = false;
                        this.pickingTeam = false;
                        this.abandonButton = 0;
                    }
                } else if (this.selectedCount + this.otherCity.unitCount > 10) {
                    this.actionEnabled = false;
                    this.screen.onGeneralsSelected(this.team, this.selectedCount, 3, this.city);
                } else if (this.selectedCount == this.city.unitCount) {
                    // moving every general out means giving up the city
                    this.confirmingAbandon = true;
                    this.repaint();
                } else {
                    this.commitTransfer();
                }
            } else if (this.mode == 3) {
                // If units[0] is among the chosen, or only one general is chosen, the team is sent
                // as it stands; otherwise the player must name a commander from the team first.
                if (this.city.units[0].selected || this.selectedCount == 1) {
                    this.actionEnabled = false;
                    this.screen.onGeneralsSelected(this.team, this.selectedCount, 0, this.city);
                } else if (this.selectedCount > 1) {
                    this.appointingCommander = true;
                    this.buttonIndex = 0;
                    this.cursor = 0;
                    this.pickingTeam = false;
                    this.commandMode = false;
                    // Flags are cleared so pickFromList can mark exactly one team member as the
                    // commander.
                    for (count = 0; count < this.selectedCount; ++count) {
                        this.team[count].selected = false;
                    }
                }
            }
        } else if (this.cursor == this.city.unitCount && this.selectedCount > 0) {
            this.pickingTeam = true;
        }
    }

    public final void pickFromList(General[] units, byte unitCount) {
        int count = 0;
        if (!this.pickingTeam) {
            // Single-select: FIRE on a row marks that general and unmarks every other one in the
            // list.
            for (byte i = 0; i < unitCount; ++i) {
                if (this.cursor == unitCount && this.hasSelection > 0) {
                    // Mode 100 sends the first marked general straight away, with no OK/No step.
                    if (this.mode == 100) {
                        for (count = 0; count < unitCount; ++count) {
                            if (units[count].selected) {
                                this.pick = units[count];
                                break;
                            }
                        }
                        this.screen.onGeneralSelected(this.pick, 0);
                        return;
                    }
                    this.pickingTeam = true;
                    // hasSelection is cleared so the next list starts empty; the marked flags stay
                    // on the units.
                    this.hasSelection = 0;
                    return;
                }
                if (i == this.cursor) {
                    units[i].selected = true;
                    this.hasSelection = 1;
                } else {
                    units[i].selected = false;
                }
            }
        } else if (this.buttonIndex == 0) {
            byte i;
            // count is still 0 here, so the search starts from the first entry and pick becomes
            // the first marked general.
            for (i = (byte) count; i < unitCount; ++i) {
                if (units[i].selected) {
                    this.pick = units[i];
                    break;
                }
            }
            if (this.appointingCommander) {
                // the chosen commander goes to the front of the team
                if (i > 0) {
                    final General temp = this.team[0];
                    this.team[0] = this.team[i];
                    this.team[i] = temp;
                }
                this.appointingCommander = false;
                this.actionEnabled = false;
                this.screen.onGeneralsSelected(this.team, this.selectedCount, 0, this.city);
                return;
            }
            this.actionEnabled = false;
            this.screen.onGeneralSelected(this.pick, 0);
        } else {
            // Choosing No reports result 1 with whatever pick currently holds.
            this.screen.onGeneralSelected(this.pick, 1);
        }
    }

    public final void fillPool() {
        this.poolMode = true;
        if (this.mode == 8) {
            for (byte i = 0; i < this.city.unitCount; ++i) {
                // Mode 8 gathers every general except the lord whose loyalty is under 90; mode 19
                // the wounded, whose hp is below maxHp; mode 18 those with intellect under 80.
                if (this.city.units[i].id != this.city.lordId && this.city.units[i].loyalty < 90) {
                    this.pool[this.poolCount++] = this.city.units[i];
                }
            }
        } else if (this.mode == 19) {
            for (byte i = 0; i < this.city.unitCount; ++i) {
                if (this.city.units[i].hp < this.city.units[i].maxHp) {
                    this.pool[this.poolCount++] = this.city.units[i];
                }
            }
        } else if (this.mode == 18) {
            for (byte i = 0; i < this.city.unitCount; ++i) {
                if (this.city.units[i].intellect < 80) {
                    this.pool[this.poolCount++] = this.city.units[i];
                }
            }
        } else if (this.mode == 20 || this.mode == 21) {
            // Modes 20 and 21 draw from otherCity, every general except its lord.
            for (byte i = 0; i < this.otherCity.unitCount; ++i) {
                if (this.otherCity.units[i].id != this.otherCity.lordId) {
                    this.pool[this.poolCount++] = this.otherCity.units[i];
                }
            }
        }
    }

    public final void giveToCity() {
        for (byte i = 0; i < this.selectedCount; ++i) {
            // Each moved general is appended after otherCity's last unit, and its soldiers leave
            // city's total and join otherCity's.
            this.otherCity.units[this.otherCity.unitCount] = this.team[i];
            ++this.otherCity.unitCount;
            this.otherCity.totalSoldiers += this.team[i].soldiers;
            this.city.totalSoldiers -= this.team[i].soldiers;
            // If the lord arrives in otherCity, the lord becomes its governor and governorName
            // takes the city's description.
            if (this.team[i].id == this.otherCity.lordId) {
                this.otherCity.governorId = this.otherCity.lordId;
                this.otherCity.governorName = this.otherCity.description;
                this.leaderChanged = true;
            }
        }
        // The source city is left with no lord, governor or units.
        this.city.lordId = 0;
        this.city.description = "";
        this.city.governorId = 0;
        this.city.governorName = "";
        this.city.unitCount = 0;
        // The region list is compacted by swapping in its last entry: with cities A, B, C and B
        // abandoned, cityCount drops to 2, j stops at 1 and cities[1] becomes C.
        --this.screen.currentRegion.cityCount;
        byte j = 0;
        while (j < this.screen.currentRegion.cityCount) {
            if (this.screen.currentRegion.cities[j] == this.city) {
                break;
            }
            ++j;
        }
        this.screen.currentRegion.cities[j] = this.screen.currentRegion.cities[this.screen.currentRegion.cityCount];
        if (this.leaderChanged) {
            GameData.rules.moveLeaderToFront(this.otherCity);
        }
        this.confirmingAbandon = false;
        // city now points at the receiving city, so the controller's callback gets the city the
        // generals ended up in.
        this.city = this.otherCity;
        this.screen.onGeneralsSelected(this.team, this.selectedCount, 0, this.city);
    }

    public final void commitTransfer() {
        // removeSelected runs first so city.units no longer holds the generals being moved and
        // commanderRemoved is known before the result code is chosen.
        this.removeSelected();
        for (byte i = 0; i < this.selectedCount; ++i) {
            this.otherCity.units[this.otherCity.unitCount] = this.team[i];
            ++this.otherCity.unitCount;
            this.otherCity.totalSoldiers += this.team[i].soldiers;
            this.city.totalSoldiers -= this.team[i].soldiers;
            if (this.team[i].id == this.otherCity.lordId) {
                this.otherCity.governorId = this.otherCity.lordId;
                this.otherCity.governorName = this.otherCity.description;
                this.leaderChanged = true;
            }
        }
        if (this.leaderChanged) {
            GameData.rules.moveLeaderToFront(this.otherCity);
        }
        // Result 2 tells the controller the city's governor was among those moved; otherwise 0 is
        // sent.
        if (this.commanderRemoved) {
            this.screen.onGeneralsSelected(this.team, this.selectedCount, 2, this.city);
        } else {
            this.screen.onGeneralsSelected(this.team, this.selectedCount, 0, this.city);
        }
        this.actionEnabled = false;
    }

    public final void removeSelected() {
        // Rebuilds city.units as a new ten-slot array of the unmarked generals in their old order;
        // example: A, B, C with only B marked leaves A, C and unitCount 2.
        byte count = 0;
        final General[] temp = new General[10];
        for (int i = 0; i < this.city.unitCount; ++i) {
            if (!this.city.units[i].selected) {
                temp[count++] = this.city.units[i];
            } else if (this.city.units[i].id == this.city.governorId) {
                this.commanderRemoved = true;
            }
        }
        this.city.unitCount = count;
        this.city.units = temp;
    }
}
