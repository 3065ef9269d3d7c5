/*
 * Runs one search of a city by a general and shows what he found. setSelection must come first.
 * reset then rolls the result and applies it to the city. paint shows the searcher's portrait,
 * name and the result text. The first key press hands control back through controller.refresh.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/** 人事/搜索: a general searches his city once and reports what he found. */
public final class SearchCanvas extends GameCanvas {

    public GameController controller;
    public General searcher;
    public City city;
    public byte kind;
    public int value;
    public String found;
    public boolean answered;
    public Image background;

    public SearchCanvas(GameController controller) {
        super(false);
        setFullScreenMode(true);
        this.controller = controller;
        this.background = ImageCache.createImageSafe("/wj_back.png");
    }

    public final void setSelection(General searcher, City city) {
        this.searcher = searcher;
        this.city = city;
    }

    /** Runs the search roll and applies what it found to the city. */
    public final void reset() {
        int roll = GameData.rules.rollStrategy(this.searcher, this.city.hiddenCount);
        // The roll packs the kind in its low byte and the amount or index above it. Example:
        // 128002 gives kind 2 and value 500.
        this.kind = (byte) (roll & 0xFF);
        this.value = roll >> 8;
        // Stays empty for any kind other than 1 to 4, so only the result text shows.
        this.found = "";
        switch (this.kind) {
            case 1:
                // Grain and gold finds are capped at 9999.
                this.city.grain = (short) Math.min(9999, this.city.grain + this.value);
                this.found = String.valueOf(this.value);
                break;
            case 2:
                this.city.gold = (short) Math.min(9999, this.city.gold + this.value);
                this.found = String.valueOf(this.value);
                break;
            case 3:
                // For kind 3, value is an index into hiddenGenerals; that general leaves the
                // hidden list and becomes free to employ.
                General general = this.city.hiddenGenerals[this.value];
                GameData.rules.removeGeneral(this.city.hiddenGenerals, general, this.city.hiddenCount);
                this.city.hiddenCount--;
                this.city.freeGenerals[this.city.freeCount] = general;
                this.city.freeCount++;
                this.found = general.name;
                break;
            case 4:
                this.city.treasures += this.value;
                this.found = String.valueOf(this.value);
                break;
        }
    }

    public final void paint(Graphics g) {
        g.drawImage(this.background, 0, 0, 20);
        GameStrings.drawCommandName(g, (byte) 1, (byte) 0);
        g.drawImage(ImageCache.createImageSafe("/avatar/" + this.searcher.id + ".png"), 88, 50, 17);
        g.setFont(Font.getFont(64, 1, 8));
        g.setColor(16275794);
        g.drawString(this.searcher.name, 88, 120, 17);
        g.setColor(16777215);
        // The result text is chosen by kind, followed by the amount or name found.
        g.drawString(GameStrings.searchResults[this.kind] + this.found, 88, 145, 17);
    }

    public final void keyPressed(int keyCode) {
        if (!this.answered) {
            this.answered = true;
            this.controller.refresh();
        }
    }
}
