/*
 * Shows a loading image with a version string and, on the first key press, switches the display to
 * a new LordSelectCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import sango.Sango;

public final class SplashCanvas extends GameCanvas
{
	public Sango game;
	public Image adImage;
	public boolean canAdvance;

	public SplashCanvas(Sango midlet)
	{
		super(false);

		canAdvance = true;
		setFullScreenMode(true);
		game = midlet;
		adImage = ImageCache.createImageSafe("/loading_ad.png");
	}

	public final void paint(Graphics g)
	{
		g.drawImage( adImage, 0, 0, 20 );
		g.setColor( 16275794 );
		g.setFont( Font.getFont(64, 2, 8) );
		g.drawString( "\u6d4b\u8bd5\u7248\u672c V 1.6", 90, 130, 20 );
	}

	public final void keyPressed(int key)
	{
		if ( canAdvance )
		{
			// Dropping the image reference before System.gc lets its memory be reclaimed for the
			// next screen.
			adImage = null;
			LordSelectCanvas canvas = new LordSelectCanvas(game);
			Display.getDisplay(game).setCurrent(canvas);
			// Cleared so that presses arriving before the switch takes effect build no more
			// canvases.
			canAdvance = false;
			System.gc();
		}
	}
}
