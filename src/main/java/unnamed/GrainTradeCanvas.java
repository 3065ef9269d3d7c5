/*
 * Runs a screen for trading between a city's gold and grain. It opens on a two-item menu chosen by
 * itemIndex, moves to a four-digit entry whose value is capped by maxAmounts, and then to an
 * OK/cancel prompt. keyPressed maps keys onto these steps and confirm advances through them.
 * setCity must be called before digits are entered or a trade runs, because both the caps and the
 * trade read the city. A finished trade changes the city's gold and grain, reports result 0 to the
 * controller and stops further fire presses from doing anything.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GrainTradeCanvas extends GameCanvas
{
	public GameController game;
	public City city;
	public boolean purchasing;
	/**
	 * Highlighted prompt button: 0 is OK and 1 is cancel, and left or right flips it with XOR.
	 */
	public byte confirmChoice;
	/**
	 * Received amount, recomputed by drawTrade for the preview and by confirm for the actual
	 * trade.
	 */
	public int amount;
	public byte itemIndex;
	/**
	 * The four entered digits; drawTrade draws index 0 furthest right.
	 */
	public byte[] quantities;
	/**
	 * Spend caps filled by updateMaxAmounts, indexed the same way as itemIndex.
	 */
	public short[] maxAmounts;
	public byte cursor;
	public boolean showingMenu;
	public Image background;
	public boolean showAlert;
	/**
	 * Cleared after a completed trade so that later fire presses return at once; nothing here sets
	 * it back to true.
	 */
	public boolean canTrade;

	public GrainTradeCanvas(GameController controller)
	{
		super(false);
		city = null;
		purchasing = false;
		confirmChoice = 0;
		itemIndex = 0;
		quantities = new byte[]{ 0, 0, 0, 0 };
		maxAmounts = new short[]{ 0, 0 };
		cursor = 0;
		showingMenu = true;
		showAlert = false;
		canTrade = true;
		setFullScreenMode(true);
		game = controller;
		background = ImageCache.createImageSafe("/buy_back.png");
	}

	public final void paint(Graphics g)
	{
		if ( showingMenu )
		{
			drawMenu( g );
		}
		else
		{
			drawTrade( g );
		}
		GameStrings.drawCommandName( g, (byte)4, (byte)0 );
	}

	public final void keyPressed(int key)
	{
		// The cases are MIDP game actions: 1 up, 6 down, 2 left, 5 right, 8 fire and 9 game A,
		// while 0 covers keys with no action, such as the soft keys.
		switch ( getGameAction(key) )
		{
			case 0:
				// -7 is the right soft key
				if ( key == -7 )
				{
					game.onYesNoResult(1);
				}
				break;
			case 1:
				if ( !showingMenu && !purchasing )
				{
					GameData.rules.incrementDigit( quantities, cursor );
					// Raising a digit can push the number past the cap for the chosen item, and
					// the increment is then undone so the entry keeps its last allowed value.
					if ( GameData.rules.exceedsValue( maxAmounts[itemIndex], quantities ) )
					{
						GameData.rules.decrementDigit( quantities, cursor );
					}
				}
				break;
			case 6:
				if ( !showingMenu && !purchasing )
				{
					GameData.rules.decrementDigit( quantities, cursor );
				}
				break;
			case 8:
				if ( canTrade )
				{
					confirm();
				}
				else
				{
					// Returning here skips the repaint, since nothing changed.
					return;
				}
				break;
			case 9:
				game.onYesNoResult(1);
				break;
			case 2:
				if ( showingMenu )
				{
					// XOR with 1 swaps 0 and 1, so both left and right toggle between the two
					// items.
					itemIndex = (byte)(itemIndex ^ 1);
				}
				else if ( !purchasing )
				{
					cursor = GameData.rules.raiseLevel(cursor);
				}
				else
				{
					confirmChoice = (byte)(confirmChoice ^ 1);
				}
				break;
			case 5:
				if ( showingMenu )
				{
					itemIndex = (byte)(itemIndex ^ 1);
				}
				else if ( !purchasing )
				{
					cursor = GameData.rules.lowerLevel(cursor);
				}
				else
				{
					confirmChoice = (byte)(confirmChoice ^ 1);
				}
			default:
				break;
		}
		repaint();
	}

	public final void confirm()
	{
		// Each fire press advances one step: menu to digit entry, entry to prompt, and prompt to
		// trade.
		if (  showingMenu )
		{
			showingMenu = false;
		}
		else if (  !purchasing )
		{
			purchasing = true;
		}
		else if (  purchasing )
		{
			// A pending zero-amount alert is dismissed first, which goes back to digit entry.
			if (  showAlert )
			{
				showAlert = false;
				purchasing = false;
			}
			else if ( confirmChoice == 0 )
			{
				short n = GameData.rules.decodeNumber(quantities);
				// A zero trade is refused with an alert instead of calling the controller.
				if ( n == 0 )
				{
					showAlert = true;
					return;
				}
				// 100 grain trades for 75 gold
				if ( itemIndex == 0 )
				{
					city.gold -= n;
					// Spending 300 gold gives 300*4/3 = 400 grain; integer division truncates, so
					// 1 gold gives only 1 grain.
					amount = (n * 4) / 3;
					city.grain += (short)amount;
				}
				else
				{
					city.grain -= n;
					// Selling 400 grain gives 400*3/4 = 300 gold, while 1 grain gives 0 because of
					// truncation.
					amount = (n * 3) / 4;
					city.gold += (short)amount;
				}
				canTrade = false;
				game.onYesNoResult(0);
			}
			else
			{
				game.onYesNoResult(1);
			}
		}
	}

	public final void setCity(City officer)
	{
		city = officer;
		updateMaxAmounts();
	}

	public final void updateMaxAmounts()
	{
		// limit the spendable amount so the received stock stays within 9999
		maxAmounts[0] = ((city.gold * 4 / 3 + city.grain) > 9999) ? (short)((9999 - city.grain) * 3 / 4) : city.gold;
		// The same rule is mirrored for selling grain, with the gold headroom converted back at
		// 4/3.
		maxAmounts[1] = ((city.grain * 3 / 4 + city.gold) > 9999) ? (short)((9999 - city.gold) * 4 / 3) : city.grain;
	}

	public final void drawTrade(Graphics g)
	{
		// The preview uses the same rates as confirm, so the number after " = " matches what the
		// trade adds.
		short quantity = GameData.rules.decodeNumber( quantities );
		if ( itemIndex == 0 )
		{
			amount = (quantity * 4) / 3;
		}
		else
		{
			amount = (quantity * 3) / 4;
		}
		g.drawImage( background, 0, 0, 20 );
		GameStrings.drawMessage( g, "100\u7c73 \u53ef\u6613 75\u91d1" );
		g.drawImage( ImageCache.levelImages[itemIndex + 1], 88, 70, 17 );
		Image img = ImageCache.createImageSafe("/k2.png");
		// The two icons swap sides with itemIndex: with 0, qIcons[0] is at x 20 and lIcons[1] at
		// 106, and with 1 they change places.
		g.drawImage( ImageCache.lIcons[1], 106 - 86 * itemIndex, 120, 20 );
		g.drawImage( img, 53, 123, 20 );
		g.drawImage( ImageCache.qIcons[0], 20 + 86 * itemIndex, 120, 20 );
		g.setColor( 16777215 );
		g.setFont( Font.getFont(64, 0, 8) );
		g.drawString( " = ", 88, 122, 20 );
		g.drawString( String.valueOf( amount ), 138, 123, 20 );
		for ( byte b = 0; b < 4; ++b )
		{
			if ( cursor == b )
			{
				g.setColor( 16275794 );
			}
			else
			{
				g.setColor( 16777215 );
			}
			// Anchor 24 is TOP|RIGHT, so each digit ends at its x; x falls by 7 per index.
			g.drawString( String.valueOf( (int)quantities[b] ), 83 - 7 * b, 124, 24 );
		}
		// The cursor marker steps 7 pixels per index, like the digits.
		g.drawImage( ImageCache.numSelect, 76 - 7 * cursor, 118, 20 );
		if ( showAlert )
		{
			drawZeroAlert( g );
		}
		if ( purchasing )
		{
			drawConfirmButtons( g );
		}
	}

	public final void drawZeroAlert(Graphics g)
	{
		String alert = null;
		Image icon = ImageCache.createImageSafe("/alert.png");
		g.drawImage( icon, 88, 50, 17 );
		g.drawImage( ImageCache.okSmall, 77, 100, 17 );
		alert = "\u8d2d\u4e70\u6570\u91cf\u4e0d\u80fd\u4e3a0!";
		g.setColor( 16777215 );
		g.drawString( alert, 88, 65, 17 );
	}

	public final void drawConfirmButtons(Graphics g)
	{
		// The arrow x is 47 for choice 0, beside OK at 55, and 92 for choice 1, beside cancel at
		// 100.
		g.drawImage( ImageCache.arrow, 47 + 45 * confirmChoice, 171, 20 );
		g.drawImage( ImageCache.okButton, 55, 166, 20 );
		g.drawImage( ImageCache.noButton, 100, 166, 20 );
	}

	public final void drawMenu(Graphics g)
	{
		g.setColor( 16777215 );
		g.setFont( Font.getFont(64, 0, 8) );
		g.drawImage( background, 0, 0, 20 );
		g.drawImage( ImageCache.levelImages[1], 40, 90, 20 );
		g.drawImage( ImageCache.levelImages[2], 100, 90, 20 );
		// The arrow lands at 31 or 91, just left of the item images at 40 and 100.
		g.drawImage( ImageCache.arrow, 31 + 60 * itemIndex, 106, 20 );
		if ( itemIndex == 0 )
		{
			GameStrings.drawMessage( g, "\u8d2d\u4e70\u7cae\u98df" );
		}
		else
		{
			GameStrings.drawMessage( g, "\u8d2d\u4e70\u9ec4\u91d1" );
		}
	}
}
