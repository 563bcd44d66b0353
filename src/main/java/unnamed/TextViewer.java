/*
 * A blocking text viewer: each pass repaints the optional background, a framed box and the slice
 * of lines that fits, flushes, then reads keys to scroll by one line or return.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import core.MainCanvas;

/**
 * 文字檢視: 在背景上畫一個框顯示多行文字，上下鍵捲動，確認鍵或軟鍵離開
 */
public final class TextViewer
{
	private GameCanvas canvas;
	private Graphics graphics;
	private String[] lines;
	private Drawable painter;

	public TextViewer(GameCanvas canvas, Graphics g, String[] lines)
	{
		this.canvas = canvas;
		this.graphics = g;
		this.lines = lines;
	}

	/**
	 * 每幀先畫的背景
	 */
	public void setPainter(Drawable painter)
	{
		this.painter = painter;
	}

	public void run()
	{
		int first = 0;
		int lineHeight = this.graphics.getFont().getHeight() + 2;
		int boxHeight = this.canvas.getHeight() - 120;
		// These are the lines that fit: with a 320-pixel-high canvas the box is 200 tall, and a
		// 14-pixel font gives (200 - 8) / 16 = 12 lines.
		int visible = (boxHeight - 8) / lineHeight;
		// 開啟此畫面的那一下確認鍵不算
		MainCanvas.instance.waitForKeyRelease();
		while (true)
		{
			if (this.painter != null)
			{
				this.painter.draw(this.graphics);
			}
			this.graphics.setColor(250, 240, 210);
			this.graphics.fillRect(10, 10, this.canvas.getWidth() - 20, boxHeight);
			this.graphics.setColor(90, 50, 20);
			this.graphics.drawRect(10, 10, this.canvas.getWidth() - 21, boxHeight - 1);
			this.graphics.setColor(0, 0, 0);
			for (int i = first; i < this.lines.length && i < first + visible; i++)
			{
				this.graphics.drawString(this.lines[i], 16, 14 + (i - first) * lineHeight, 0);
			}
			this.canvas.flushGraphics();
			// Key states are compared by equality, so a combination of keys matches no branch and
			// the loop just repaints.
			int key = this.canvas.getKeyStates();
			if (key == GameCanvas.UP_PRESSED && first > 0)
			{
				first--;
			}
			else if (key == GameCanvas.DOWN_PRESSED && first + visible < this.lines.length)
			{
				first++;
			}
			else if (key == GameCanvas.FIRE_PRESSED || key == -1111101 || key == -1111102)
			{
				return;
			}
		}
	}
}
