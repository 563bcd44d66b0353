/*
 * Shows a centred logo under a white mask that fades out while the logo music plays. The
 * constructor loads and centres the logo sprite. run then blocks the calling thread through 30
 * frames of about 30 ms each, a half-second hold, stopping the music and a final short pause.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import unnamed.MusicPlayer;

/**
 * 啟動畫面
 */
public final class SplashScreen
{
	/**
	 * frameDelay is the pause after the music stops.
	 */
	private long frameDelay;
	private boolean finished;
	private MainCanvas display;
	private Graphics graphics;
	private Sprite logo;
	/**
	 * Number of fade frames; each frame lowers the mask opacity by 255 / 30 = 8, so frame i is
	 * drawn at alpha 255 - 8i, ending at 23 on the last frame.
	 */
	private byte frameCount = 30;
	
	/**
	 * 啟動畫面
	 * @param display 顯示設備
	 * @param graphics 繪圖設備
	 */
	public SplashScreen(MainCanvas display, Graphics graphics)
	{
		this.display = display;
		this.graphics = graphics;
		frameDelay = 33;
		try
		{
			this.logo = new Sprite(Image.createImage("/images/logo.png"));
			this.logo.setPosition((display.getWidth() - this.logo.getWidth()) / 2, (display.getHeight() - this.logo.getHeight()) / 2);
			System.gc();
		}
		catch (Exception e)
		{
			System.err.println("Failed loading images!");
		}
	}
	
	/**
	 * Main loop for the splash screen.
	 */
	public final void run()
	{
		while (!finished)
		{
			Graphics g = this.graphics;
			int i = 0;
			final int[] pixels = new int[MainCanvas.screenWidth];
			int alpha = 0xFFFFFFFF;
			
			MusicPlayer m = new MusicPlayer("/music/logo.mid");
			m.setLoopCount(1);
			m.play();
			for (; i < frameCount; i++)
			{
				logo.paint(g);
				// The row buffer is refilled only when the alpha has changed since the last fill;
				// each frame then stamps that one row down the whole clip height with alpha
				// blending.
				if (pixels[0] != alpha)
				{
					for (int j = pixels.length - 1; j >= 0; j--)
					{
						pixels[j] = alpha;
					}
				}
				for (int row = 0; row < g.getClipHeight(); row++)
				{
					g.drawRGB(pixels, 0, pixels.length, 0, row, g.getClipWidth(), 1, true);
				}
				
				display.flushGraphics();
				try
				{
					Thread.sleep(30L);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				// 白色遮罩每幀逐漸變透明
				alpha = (((alpha >> 24) & 0xFF) - 255 / frameCount) << 24;
				alpha |= 0xFFFFFF;
			}
			// Set right after the fade, so the outer loop body runs once.
			finished = true;
			
			try
			{
				Thread.sleep(500L);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			m.stop();
			try
			{
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException e)
			{
				
			}
		}
	}
}
