/*
 * Loads images and sprites from resources and draws menu pieces: nine-frame boxes, digit strips
 * and wrapped text. Each drawing helper goes through paintFrame, which moves the caller's sprite
 * and sets its frame, so one sheet serves every tile and keeps the last frame and position drawn.
 * wrapLines and drawWrapped share one walk, so the lines that are measured match the lines that
 * are painted.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 圖片、精靈與常用繪圖
 */
public final class SpriteFactory
{
	/**
	 * 讀取圖片
	 * @param path 路徑
	 */
	public static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			// A load failure becomes an unchecked exception whose message is only the path.
			throw new RuntimeException(path);
		}
	}

	/**
	 * 整張圖片一幀的精靈
	 */
	public static Sprite loadSprite(String path)
	{
		return new Sprite(loadImage(path));
	}

	/**
	 * 切成 fw x fh 幀的精靈
	 */
	public static Sprite createSprite(String path, int fw, int fh)
	{
		return createSprite(loadImage(path), fw, fh);
	}

	public static Sprite createSprite(Image image, int fw, int fh)
	{
		return new Sprite(image, fw, fh);
	}

	/**
	 * 以編號為名的角色圖建立場景角色；沒有這張圖（例如 -1）時為 null
	 */
	public static Entity create(String id)
	{
		// This only tests that the resource exists: with no .bin resource the method returns null
		// before Sprite2.load runs.
		if (SpriteFactory.class.getResourceAsStream(core.MainCanvas.manPath + id + ".bin") == null)
		{
			return null;
		}
		CollisionChecker entity = new CollisionChecker();
		entity.sprite = Sprite2.load(id, core.MainCanvas.manPath);
		return entity;
	}

	/**
	 * 以 3x3 幀的邊框畫方框，內部以 fill 顏色填滿
	 */
	public static void drawFrame(Graphics g, Sprite frame, int fill, int x, int y, int w, int h)
	{
		g.setColor(fill);
		// The fill is inset by one frame on each side: a 4x4 frame at (1, 1) with size 26x18 fills
		// 18x10 from (5, 5).
		g.fillRect(x + frame.getWidth(), y + frame.getHeight(), w - 2 * frame.getWidth(), h - 2 * frame.getHeight());
		drawBorder(g, frame, x, y, w, h);
	}

	/**
	 * 以 3x3 幀的邊框畫方框，內部鋪第 4 幀
	 */
	public static void drawFrame(Graphics g, Sprite frame, int x, int y, int w, int h)
	{
		int fw = frame.getWidth(), fh = frame.getHeight();
		for (int py = y + fh; py < y + h - fh; py += fh)
		{
			for (int px = x + fw; px < x + w - fw; px += fw)
			{
				paintFrame(g, frame, 4, px, py);
			}
		}
		drawBorder(g, frame, x, y, w, h);
	}

	/**
	 * The frames form a 3x3 grid read row by row: 0 to 2 are the top row, 3 and 5 the sides, 6 to
	 * 8 the bottom row. With x 1, w 26 and fw 4, the top edge tiles start at 5, 9, ..., 21, and
	 * the one at 21 reaches pixel 24, which the corner at 23 covers.
	 */
	private static void drawBorder(Graphics g, Sprite frame, int x, int y, int w, int h)
	{
		int fw = frame.getWidth(), fh = frame.getHeight();
		// 邊先鋪，角最後畫，蓋住邊多出來的部分
		for (int px = x + fw; px < x + w - fw; px += fw)
		{
			paintFrame(g, frame, 1, px, y);
			paintFrame(g, frame, 7, px, y + h - fh);
		}
		for (int py = y + fh; py < y + h - fh; py += fh)
		{
			paintFrame(g, frame, 3, x, py);
			paintFrame(g, frame, 5, x + w - fw, py);
		}
		paintFrame(g, frame, 0, x, y);
		paintFrame(g, frame, 2, x + w - fw, y);
		paintFrame(g, frame, 6, x, y + h - fh);
		paintFrame(g, frame, 8, x + w - fw, y + h - fh);
	}

	private static void paintFrame(Graphics g, Sprite s, int frame, int x, int y)
	{
		s.setFrame(frame);
		s.setPosition(x, y);
		s.paint(g);
	}

	/**
	 * 畫數字，第 n 幀是數字 n
	 * @param align 1：x 為右緣；0：x 為左緣
	 */
	public static void drawDigits(Graphics g, Sprite digits, int x, int y, int digitW, int value, byte align)
	{
		String s = String.valueOf(value);
		if (align == 1)
		{
			// Example: 407 with digitW 4 and x 20 starts at 8, and its digits are drawn at 8, 12
			// and 16.
			x -= s.length() * digitW;
		}
		for (int i = 0; i < s.length(); i++)
		{
			paintFrame(g, digits, s.charAt(i) - '0', x + i * digitW, y);
		}
	}

	/**
	 * 逐字折行
	 * @return 行數減一
	 */
	public static int wrapLines(Graphics g, String text, int maxW)
	{
		return wrap(g, text, 0, 0, maxW, false);
	}

	/**
	 * 逐字折行繪製，行距為字高加 5
	 */
	public static void drawWrapped(Graphics g, String text, int x, int y, int maxW)
	{
		wrap(g, text, x, y, maxW, true);
	}

	private static int wrap(Graphics g, String text, int x, int y, int maxW, boolean draw)
	{
		Font font = g.getFont();
		int line = 0, start = 0, w = 0;
		for (int i = 0; i < text.length(); i++)
		{
			int cw = font.charWidth(text.charAt(i));
			// The i > start test keeps at least one character on every line, so a glyph wider than
			// maxW still advances the walk.
			if (w + cw > maxW && i > start)
			{
				if (draw)
				{
					g.drawSubstring(text, start, i - start, x, y + line * (font.getHeight() + 5), Graphics.TOP | Graphics.LEFT);
				}
				line++;
				start = i;
				w = 0;
			}
			w += cw;
		}
		if (draw)
		{
			g.drawSubstring(text, start, text.length() - start, x, y + line * (font.getHeight() + 5), Graphics.TOP | Graphics.LEFT);
		}
		// This is the index of the last line: one line gives 0, so callers add 1 to get the count.
		return line;
	}
}
