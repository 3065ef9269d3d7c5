/*
 * Lets the player set a left amount capped by the city's gold (side 0) and a right amount capped
 * by its grain (side 1), then confirm taking the controller's selected generals out of the city's
 * unit list. Fire toggles between editing four digits for one side and a summary mode, where down
 * opens an OK/cancel prompt. Accepting prunes the selected generals, unless every unit is selected
 * or the governor is among them; in those cases an alert asks first, and accepting the empty-city
 * alert also removes the city from its region. Every exit reports leftAmount, rightAmount and a
 * result code through onAmountChosen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SupplyCanvas extends GameCanvas
{
	public GameController game;
	public City city;
	/**
	 * 0 edits the amount capped by gold and 1 the amount capped by grain; it also selects the
	 * qIcons and lIcons drawn.
	 */
	public byte side;
	public byte slot;
	/**
	 * Stored totals written by confirmAction when edit mode is left: leftAmount for side 0 and
	 * rightAmount for side 1.
	 */
	public short rightAmount;
	public short leftAmount;
	/**
	 * True while the OK/cancel prompt is shown in summary mode.
	 */
	public boolean selecting;
	public byte[] quantities;
	public short[] maxAmounts;
	public byte choice;
	public boolean needsGovernor;
	public boolean cityEmpty;
	/**
	 * Starts true, so the screen opens in digit entry for side 0.
	 */
	public boolean editMode;
	public Image background;
	public Image coinIcon;

	public SupplyCanvas(GameController controller)
	{
		super(false);
		city = null;
		side = 0;
		slot = 0;
		rightAmount = 0;
		leftAmount = 0;
		selecting = false;
		quantities = new byte[]{ 0, 0, 0, 0 };
		maxAmounts = new short[]{ 0, 0 };
		choice = 0;
		needsGovernor = false;
		cityEmpty = false;
		editMode = true;
		setFullScreenMode(true);
		game = controller;
		background = ImageCache.createImageSafe("/buy_back.png");
		coinIcon = ImageCache.createImageSafe("/k2.png");
	}

	public final void updateMaxAmounts()
	{
		// The caps are the raw stocks, so at most all of the city's gold or grain can be entered.
		maxAmounts[0] = city.gold;
		maxAmounts[1] = city.grain;
	}

	public final void paint(Graphics g)
	{
		drawSupply( g );
		GameStrings.drawCommandName( g, (byte)0, (byte)1 );
		// Alerts are drawn over the supply view, and while either flag is set, left, right and
		// fire work the alert's buttons.
		if ( cityEmpty || needsGovernor )
		{
			drawAlert( g );
		}
	}

	public final void keyPressed(int key)
	{
		// Game actions: 1 up, 6 down, 8 fire, 9 game A, 2 left and 5 right; 0 is a key with no
		// action, which is where -7 is tested.
		switch ( getGameAction(key) )
		{
			case 0:
				// -7 is the right soft key
				if ( key == -7 )
				{
					// Result 1 here matches the other cancel paths, game A and the second button.
					game.onAmountChosen( leftAmount, rightAmount, (byte)0, 1 );
				}
				break;
			case 1:
				addToSlot();
				break;
			case 6:
				reduceSlot();
				break;
			case 8:
				confirmAction();
				break;
			case 9:
				game.onAmountChosen( leftAmount, rightAmount, (byte)0, 1 );
				break;
			case 2:
				moveSlotPrev();
				break;
			case 5:
				moveSlotNext();
		}
		repaint();
	}
	public final void drawSupply(Graphics g)
	{
		g.drawImage( background, 0, 0, 20 );
		g.drawImage( ImageCache.levelImages[2], 44, 75, 17 );
		g.drawImage( ImageCache.qIcons[side], 22, 118, 17 );
		g.drawImage( coinIcon, 45, 120, 20 );
		g.drawImage( ImageCache.levelImages[1], 132, 75, 17 );
		g.drawImage( ImageCache.lIcons[side], 110, 118, 17 );
		g.drawImage( coinIcon, 133, 120, 20 );
		g.setColor( 16777215 );
		if ( editMode )
		{
			// While one side is edited, the other side's stored total is shown; editing side 0,
			// for instance, shows rightAmount at x 149.
			if ( side == 0 )
			{
				g.drawString( String.valueOf( (int)rightAmount ), 149, 118, 17 );
			}
			else
			{
				g.drawString( String.valueOf( (int)leftAmount ), 61, 118, 17 );
			}
			for ( byte b = 0; b < 4; ++b )
			{
				if ( slot == b )
				{
					g.setColor( 16275794 );
				}
				else
				{
					g.setColor( 16777215 );
				}
				// The digits shift 88 pixels right for side 1 to sit by the right icon; x falls by
				// 7 per index, so index 0 is rightmost.
				g.drawString( String.valueOf( (int)quantities[b] ), 69 - 7 * b + 88 * side, 118, 20 );
			}
			g.drawImage( ImageCache.numSelect, 68 - 7 * slot + 88 * side, 115, 20 );
		}
		else
		{
			g.drawString( String.valueOf( (int)rightAmount ), 149, 118, 17 );
			g.drawString( String.valueOf( (int)leftAmount ), 61, 118, 17 );
		}
		GameStrings.drawMessage( g, "\u51fa\u5f81\u519b\u7cae\u643a\u5e26" );
		if ( selecting )
		{
			drawConfirmButtons( g );
		}
	}

	public final void drawConfirmButtons(Graphics g)
	{
		g.drawImage( ImageCache.arrow, 47 + 45 * choice, 171, 20 );
		g.drawImage( ImageCache.okButton, 55, 166, 20 );
		g.drawImage( ImageCache.noButton, 100, 166, 20 );
	}

	public final void drawAlert(Graphics g)
	{
		String alert = "";
		Image icon = ImageCache.createImageSafe("/alert.png");
		g.drawImage( icon, 88, 50, 17 );
		g.drawImage( ImageCache.arrow, 27 + 50 * choice, 105, 17 );
		g.drawImage( ImageCache.okButton, 46, 100, 17 );
		g.drawImage( ImageCache.noButton, 96, 100, 17 );
		if ( cityEmpty )
		{
			alert = "\u8be5\u57ce\u5df2\u7ecf\u65e0\u4eba\u628a\u5b88!";
		}
		else if ( needsGovernor )
		{
			alert = "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88";
		}
		g.setColor( 16777215 );
		g.drawString( alert, 88, 65, 17 );
	}

	public final void setCity(City officer)
	{
		city = officer;
		updateMaxAmounts();
	}

	public final void moveSlotPrev()
	{
		if ( editMode )
		{
			slot = GameData.rules.raiseLevel(slot);
		}
		else if ( selecting || cityEmpty || needsGovernor )
		{
			choice = (byte)(choice ^ 1);
		}
		else
		{
			side = 0;
		}
	}

	public final void moveSlotNext()
	{
		if ( editMode )
		{
			slot = GameData.rules.lowerLevel(slot);
		}
		else if ( selecting || cityEmpty || needsGovernor )
		{
			choice = (byte)(choice ^ 1);
		}
		else
		{
			side = 1;
		}
	}

	public final void addToSlot()
	{
		if ( editMode )
		{
			GameData.rules.incrementDigit( quantities, slot );
			// An increment that takes the number past the chosen side's stock is undone.
			if ( GameData.rules.exceedsValue( maxAmounts[side], quantities ) )
			{
				GameData.rules.decrementDigit( quantities, slot );
			}
		}
		else if ( !selecting )
		{
			// In summary mode, up selects side 0, or, with the prompt open, closes it and resets
			// it to OK.
			side = 0;
		}
		else if ( selecting )
		{
			selecting = false;
			choice = 0;
		}
	}

	public final void reduceSlot()
	{
		if ( editMode )
		{
			GameData.rules.decrementDigit( quantities, slot );
		}
		else if ( !selecting )
		{
			selecting = true;
		}
	}

	public final void confirmAction()
	{
		if ( needsGovernor )
		{
			if ( choice == 0 )
			{
				removeAssigned();
				game.onAmountChosen( leftAmount, rightAmount, (byte)0, 2 );
			}
			else
			{
				game.onAmountChosen( leftAmount, rightAmount, (byte)0, 1 );
			}
		}
		else if ( cityEmpty )
		{
			if ( choice == 0 )
			{
				releaseCity();
				game.onAmountChosen( leftAmount, rightAmount, (byte)0, 0 );
			}
			else
			{
				game.onAmountChosen( leftAmount, rightAmount, (byte)0, 1 );
			}
		}
		else if ( !selecting )
		{
			// toggle between editing the digits and showing the stored amounts
			if ( editMode )
			{
				if ( side == 0 )
				{
					// Leaving edit mode stores the decoded digits as the current side's total;
					// entering it reloads that total into the digits and puts the cursor on index
					// 0.
					leftAmount = GameData.rules.decodeNumber( quantities );
				}
				else
				{
					rightAmount = GameData.rules.decodeNumber( quantities );
				}
			}
			else
			{
				if ( side == 0 )
				{
					quantities = GameData.rules.encodeNumber( leftAmount );
				}
				else
				{
					quantities = GameData.rules.encodeNumber( rightAmount );
				}
				slot = 0;
			}
			editMode = !editMode;
		}
		else if ( selecting )
		{
			selecting = false;
			if ( choice == 0 )
			{
				// The empty-city check comes before the governor check, so taking every unit
				// raises only the empty-city alert.
				if ( isRosterFull() )
				{
					cityEmpty = true;
				}
				else if ( isGovernorAssigned() )
				{
					needsGovernor = true;
				}
				else
				{
					// The city's list is pruned before the controller is told, so its units and
					// soldier total already exclude the selected generals.
					removeAssigned();
					game.onAmountChosen( leftAmount, rightAmount, (byte)0, 0 );
				}
			}
			else
			{
				game.onAmountChosen( leftAmount, rightAmount, (byte)0, 1 );
			}
		}
	}

	public final boolean isRosterFull()
	{
		// Equal counts mean that, when the selection is drawn from this city's units, none would
		// stay.
		if ( game.selectedCount == city.unitCount )
		{
			return true;
		}
		return false;
	}

	public final boolean isGovernorAssigned()
	{
		for ( byte b = 0; b < game.selectedCount; ++b )
		{
			// Matching is by id, not by reference.
			if ( game.selectedGenerals[b].id == city.governorId )
			{
				return true;
			}
		}
		return false;
	}

	public final void removeAssigned()
	{
		byte count = 0;
		// Unselected units are gathered into a new ten-slot array, so the city may keep at most
		// ten; totalSoldiers is rebuilt from them alone.
		General[] list = new General[10];
		city.totalSoldiers = 0;
		for ( byte b = 0; b < city.unitCount; ++b )
		{
			if ( !isAssigned( city.units[b] ) )
			{
				city.totalSoldiers += city.units[b].soldiers;
				list[count++] = city.units[b];
			}
		}
		city.unitCount = count;
		city.units = list;
	}

	public final void releaseCity()
	{
		city.lordId = 0;
		city.description = "";
		city.governorId = 0;
		city.governorName = "";
		city.unitCount = 0;
		city.totalSoldiers = 0;
		// Example: with 5 cities and this one at index 2, the count drops to 4 and cities[2] takes
		// cities[4]. If the city was last, at index 4, the loop finds nothing, b ends at 4, and
		// that entry is copied onto itself.
		--game.currentRegion.cityCount;
		byte b;
		for ( b = 0; b < game.currentRegion.cityCount; ++b )
		{
			if ( game.currentRegion.cities[b] == city )
			{
				break;
			}
		}
		// fill the freed slot with the last city in the list
		game.currentRegion.cities[b] = game.currentRegion.cities[game.currentRegion.cityCount];
		// The field is cleared, so setCity must be called again before any method here reads the
		// city.
		city = null;
	}

	public final boolean isAssigned(General general)
	{
		for ( byte b = 0; b < game.selectedCount; ++b )
		{
			if ( general.id == game.selectedGenerals[b].id )
			{
				return true;
			}
		}
		return false;
	}
}
