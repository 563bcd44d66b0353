/*
 * Fills a rectangle by building one ARGB row w pixels wide and drawing it h times with drawRGB,
 * with alpha processing on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 半透明填色
 */
public final class AlphaFill
{
	/**
	 * 以 ARGB 顏色半透明填滿矩形，逐行 drawRGB
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
		{
			row[i] = argb;
		}
		for (int j = 0; j < h; j++)
		{
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
		}
	}
}
