/*
 * Paints a fixed five-row menu box with the selected row highlighted. It also slides that box
 * vertically: startTransition sets the direction and starting offset, then each drawTransition
 * paints at y plus the offset and moves it 20 px until isTransitionDone. draw paints it at rest.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 對話中的選單面板: 繼續、離開、按鍵說明、音量、結束; 開啟與關閉時由下方滑入滑出
 */
public final class MenuPanel
{
	private static final String[] LABELS = {"繼續", "離開", "按鍵說明", "音量", "結束"};
	private static final int WIDTH = 140;
	private static final int HEIGHT = 100;
	private static final int ROW = 19;

	public int x, y;
	public int itemCount = LABELS.length;
	public int selectedIndex;
	/** 滑動的位移: 0 完全顯示, HEIGHT 完全隱藏 */
	private int offset;
	private int direction;

	/**
	 * @param x 左
	 * @param y 上
	 * @param owner 目前都傳 null
	 */
	public MenuPanel(int x, int y, Object owner)
	{
		this.x = x;
		this.y = y;
	}

	public void draw(Graphics g)
	{
		this.paintAt(g, this.y);
	}

	private void paintAt(Graphics g, int top)
	{
		g.setColor(40, 30, 20);
		g.fillRect(this.x, top, WIDTH, HEIGHT);
		g.setColor(200, 170, 110);
		g.drawRect(this.x, top, WIDTH - 1, HEIGHT - 1);
		for (int i = 0; i < this.itemCount; i++)
		{
			if (i == this.selectedIndex)
			{
				g.setColor(238, 71, 75);
			}
			else
			{
				g.setColor(255, 255, 255);
			}
			// getItemY is in resting coordinates, so subtracting y and adding top shifts each row
			// with the panel: row 2 with top = y + 40 lands at y + 3 + 38 + 40.
			g.drawString(LABELS[i], this.x + 8, this.getItemY(i) - this.y + top, 0);
		}
	}

	public int getItemY(int i)
	{
		return this.y + 3 + i * ROW;
	}

	/**
	 * 0 開啟 (滑入), 1 關閉 (滑出)
	 */
	public void startTransition(int type)
	{
		this.direction = type;
		// Opening starts fully hidden and closing starts fully shown, so either way takes 100 / 20
		// = 5 drawTransition calls.
		this.offset = type == 0 ? HEIGHT : 0;
	}

	public boolean isTransitionDone()
	{
		// Tests against the limit with <= or >=, so offsets overshooting in 20 px steps still
		// count as done.
		return this.direction == 0 ? this.offset <= 0 : this.offset >= HEIGHT;
	}

	/**
	 * 畫出目前位置並移動 20 像素
	 */
	public void drawTransition(Graphics g)
	{
		this.paintAt(g, this.y + this.offset);
		this.offset += this.direction == 0 ? -20 : 20;
	}
}
