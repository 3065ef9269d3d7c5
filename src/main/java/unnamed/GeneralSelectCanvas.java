/*
 * Lets the player pick a region that is neither the owner's current region nor allied with it,
 * then confirm or decline the choice. The candidates are gathered once, at construction. UP and
 * DOWN move the highlight; the first FIRE opens an ok/no prompt whose choice LEFT and RIGHT
 * toggle. A second FIRE reports the region to owner.onRegionSelected with 0 for ok or 1 for no,
 * while GAME_A or raw key -7 report choice 1 directly.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GeneralSelectCanvas extends GameCanvas {

    public GameController owner;
    /**
     * 0 selects ok and 1 selects no; XOR toggling keeps the value within 0..1.
     */
    public byte confirmChoice;
    public byte selected;
    public boolean confirming;
    /**
     * Fixed capacity of six; only the first count entries are filled by loadCandidates.
     */
    public Region[] candidates;
    public byte count;
    public Image backImage;
    public Image backImage2;
    
    public GeneralSelectCanvas(final GameController m) {
        super(false);
        confirmChoice = 0;
        selected = 0;
        confirming = false;
        candidates = new Region[6];
        count = 0;
        backImage = ImageCache.createImageSafe("/tm_back.png");
        backImage2 = ImageCache.createImageSafe("/tm_back2.png");
        this.setFullScreenMode(true);
        this.owner = m;
        loadCandidates();
    }
    
    @Override
    public final void paint(final Graphics g) {
        this.drawSelection(g);
    }
    
    @Override
    public final void keyPressed(final int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case 0:
                // A key with no game action is acted on only when its raw code is -7.
                if (keyCode == -7) {
                	owner.onRegionSelected(candidates[selected], 1);
                }
                break;
            case 1:
                if (!this.confirming && selected > 0) {
                    --selected;
                    break;
                }
                break;
            case 6:
                // Bounded by count, so the highlight stays on filled entries and is locked while
                // the prompt is open.
                if (!this.confirming && selected < count - 1) {
                    ++selected;
                    break;
                }
                break;
            case 2:
            case 5:
                if (this.confirming) {
                    confirmChoice ^= 0x1;
                    break;
                }
                break;
            case 8:
                this.confirm();
                break;
            case 9:
            	owner.onRegionSelected(candidates[selected], 1);
                break;
        }
        this.repaint();
    }
    
    public final void confirm() {
        if (this.confirming) {
            if (this.confirmChoice == 0) {
            	owner.onRegionSelected(candidates[selected], 0);
            } 
            else {
            	owner.onRegionSelected(candidates[selected], 1);
            }
        }else confirming = true;
    }
    
    public final void drawSelection(final Graphics g) {
        g.drawImage(this.backImage, 0, 0, 20);
        g.drawImage(this.backImage2, 12, 42, 20);
        // The arrow follows the text rows: name i is drawn at y 46+16*i, and the arrow at
        // 48+16*selected.
        g.drawImage(ImageCache.arrow, 20, 48 + 16 * this.selected, 20);
        GameStrings.drawCommandName(g, (byte)3, (byte)0);
        GameStrings.drawMessage(g, "请选择势力进行操作");
        g.setFont(Font.getFont(64, 0, 8));
        for (byte i = 0; i < this.count; ++i) {
            if (i == this.selected) {
                g.setColor(16275794);
            }
            else {
                g.setColor(16777215);
            }
            g.drawString(this.candidates[i].name, 30, 46 + 16 * i, 20);
            // Every row carries the same fixed status label, placed by anchor 17 (TOP|HCENTER) at
            // x 95.
            g.drawString("未同盟", 95, 46 + 16 * i, 17);
        }
        if (this.confirming) {
            this.drawConfirmButtons(g);
        }
    }
    
    public final void drawConfirmButtons(final Graphics graphics) {
        // The arrow sits at x 47, beside ok at 55, for choice 0, and at x 92, beside no at 100,
        // for choice 1.
        graphics.drawImage(ImageCache.arrow, 47 + 45 * this.confirmChoice, 171, 20);
        graphics.drawImage(ImageCache.okButton, 55, 166, 20);
        graphics.drawImage(ImageCache.noButton, 100, 166, 20);
    }
    
    /**
     * Linear scan of the current region's first allyCount ally ids for the candidate's id.
     */
    public final boolean alreadyAllied(Region candidate, Region currentRegion) {
    	for (byte j = 0; j < currentRegion.allyCount; ++j) {
            if (currentRegion.allies[j] == candidate.id) {
                return true;
            }
        }
    	return false;
    }
    
    public final void loadCandidates() {
        // Walks region indices 1 through 7, skips the current region and its allies, and appends
        // the rest in index order.
        for (byte i = 1; i < 8; ++i) {
        	if (GameData.regions[i].id != owner.currentRegion.id  
        			&& !alreadyAllied(GameData.regions[i], owner.currentRegion)) {
        		candidates[count++] = GameData.regions[i];
            }
        }    
    }
}
