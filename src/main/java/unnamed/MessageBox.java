/*
 * Shows one message at a time, because all state is static and each show overwrites the previous
 * icon, frame and text. draw must be called every frame: it paints while timeLeft is positive and
 * subtracts frameDelta. paint sizes the box from the wrapped line count and anchors it 4 px above
 * the screen bottom.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import core.MainCanvas;

/**
 * 畫面下方的訊息框。show 不會等待: 訊息在每幀的畫面上停留約兩秒，再次呼叫則重新計時。
 */
public final class MessageBox
{
	private static Sprite icon;
	private static int frame;
	private static String text;
	private static long timeLeft;

	/**
	 * 顯示訊息
	 * @param sprite 圖示，可為 null
	 * @param spriteFrame 圖示的幀
	 * @param message 文字
	 */
	public static void show(Sprite sprite, int spriteFrame, String message)
	{
		icon = sprite;
		frame = spriteFrame;
		text = message;
		timeLeft = 2000;
	}

	/**
	 * 每幀呼叫: 訊息還在就畫出並倒數
	 */
	public static void draw(Graphics g)
	{
		if (timeLeft > 0)
		{
			paint(g);
			timeLeft -= MainCanvas.frameDelta;
		}
	}

	public static void hide()
	{
		timeLeft = 0;
	}

	/**
	 * 畫出訊息框 (圖示在左，文字折行)
	 */
	public static void paint(Graphics g)
	{
		// The box is inset 4 px on each side. Text starts 12 px in, or after the icon plus a 4 px
		// gap when there is one.
		int w = MainCanvas.screenWidth - 8;
		int textX = 12;
		if (icon != null)
		{
			textX += icon.getWidth() + 4;
		}
		// Height is (wrapped count + 1) × (font height + 5) + 12. A count of 2 with a 12 px font
		// gives 3 × 17 + 12 = 63.
		int h = (SpriteFactory.wrapLines(g, text, w - textX - 4) + 1) * (g.getFont().getHeight() + 5) + 12;
		int y = MainCanvas.screenHeight - h - 4;
		g.setColor(250, 240, 210);
		g.fillRect(4, y, w, h);
		g.setColor(90, 50, 20);
		g.drawRect(4, y, w - 1, h - 1);
		if (icon != null)
		{
			icon.setFrame(frame);
			icon.setPosition(12, y + 6);
			icon.paint(g);
		}
		g.setColor(0, 0, 0);
		SpriteFactory.drawWrapped(g, text, textX, y + 6, w - textX - 4);
	}
}
