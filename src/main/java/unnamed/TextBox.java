package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 說明文字框: 文字折行畫在框內，比框高時每 limit 毫秒往上捲一個像素，捲完從頭再來
 */
public final class TextBox
{
	/** 捲動一個像素的毫秒數 */
	public int limit;
	private String text;
	private int x, y, width, height;
	private int scroll;
	private long elapsed;

	/**
	 * @param text 文字
	 * @param x 左
	 * @param y 上
	 * @param width 寬
	 * @param height 高
	 * @param style 目前都傳 0
	 */
	public TextBox(String text, int x, int y, int width, int height, int style)
	{
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * 換文字; 文字相同時保留捲動位置
	 */
	public void setText(String t)
	{
		if (!t.equals(this.text))
		{
			this.text = t;
			this.scroll = 0;
			this.elapsed = 0;
		}
	}

	/**
	 * 推進捲動
	 */
	public void update(Graphics g, long delta)
	{
		// 物品欄在第一次 setText 之前就呼叫
		if (this.text == null)
		{
			return;
		}
		int textHeight = (SpriteFactory.wrapLines(g, this.text, this.width) + 1) * (g.getFont().getHeight() + 5);
		if (textHeight <= this.height)
		{
			return;
		}
		this.elapsed += delta;
		while (this.elapsed >= this.limit)
		{
			this.elapsed -= this.limit;
			if (++this.scroll > textHeight)
			{
				this.scroll = 0;
			}
		}
	}

	public void draw(Graphics g, int dx, int dy)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(this.x + dx, this.y + dy, this.width, this.height);
		SpriteFactory.drawWrapped(g, this.text, this.x + dx, this.y + dy - this.scroll, this.width);
		g.setClip(cx, cy, cw, ch);
	}
}
