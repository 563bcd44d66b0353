/*
 * A map object read from the scene stream: a rectangle, an optional sprite standing on it, and
 * pages of script (Triggers). trigger picks the last enabled page and runs its nodes in order
 * while the static running flag stays set, so a node can clear the flag to stop the page. blocks
 * reports the solid flag read from the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import core.MainCanvas;

/**
 * 地圖物件: 一個矩形、可有一個角色圖、若干頁腳本
 */
public class Collider
{
	public static boolean needsRefresh;
	/** 腳本執行中; 清掉則目前這頁的其餘節點不再執行 */
	public static boolean running;

	public int x, y, width, height;
	private boolean solid;
	public Sprite2 occupant;
	public Trigger[] triggers;

	/**
	 * 讀 x, y, 寬, 高, 是否擋路, 角色圖名稱 ("" 表示沒有), 頁數與各頁
	 */
	public Collider(DataInputStream in) throws IOException
	{
		this.x = in.readShort();
		this.y = in.readShort();
		this.width = in.readShort();
		this.height = in.readShort();
		this.solid = in.readBoolean();
		String name = in.readUTF();
		if (!name.equals(""))
		{
			// 水平置中在矩形上，底部對齊矩形底
			this.occupant = Sprite2.load(name, MainCanvas.manPath);
			// For example, rect x 100 width 32 with a 24-wide sprite gives x 104; rect y 50 height
			// 32 with a 48-high sprite gives y 34.
			this.occupant.setPosition(this.x + (this.width - this.occupant.getWidth()) / 2, this.y + this.height - this.occupant.getHeight());
		}
		this.triggers = new Trigger[in.readShort()];
		for (int i = 0; i < this.triggers.length; i++)
		{
			this.triggers[i] = new Trigger(in);
		}
	}

	/**
	 * 找出開啟的最後一頁; 觸發方式相符，且為 -2/2 或矩形相交時執行其節點。
	 * 載入與每幀的頁不擋住後面的物件，所以只在 0 與 1 執行後傳回 true。
	 */
	public boolean trigger(GameMap map, int action, int x, int y, int w, int h)
	{
		Trigger page = null;
		// Scans from the end and stops at the first enabled page, so later pages take priority.
		for (int i = this.triggers.length - 1; i >= 0 && page == null; i--)
		{
			if (this.triggers[i].isEnabled(map, this))
			{
				page = this.triggers[i];
			}
		}
		if (page == null || page.action != action)
		{
			return false;
		}
		// Actions -2 and 2 run without any overlap test; every other action needs the given
		// rectangle to intersect this one.
		if (action != -2 && action != 2 && !ResourceLoader.intersects(x, y, w, h, this.x, this.y, this.width, this.height))
		{
			return false;
		}
		running = true;
		for (int i = 0; i < page.nodes.length && running; i++)
		{
			page.nodes[i].execute(map, this);
		}
		// Reset after the page whether or not a node cleared it.
		running = false;
		return action == 0 || action == 1;
	}

	/**
	 * 畫出角色圖
	 */
	public void paint(Graphics g, GameMap map, int vx, int vy, long delta)
	{
		if (this.occupant != null)
		{
			// The sprite animates only while it is being painted.
			this.occupant.update(delta);
			this.occupant.draw(g, vx, vy);
		}
	}

	public int getX()
	{
		return this.x;
	}

	public int getY()
	{
		return this.y;
	}

	/**
	 * 是否擋路
	 */
	public boolean blocks(GameMap map)
	{
		return this.solid;
	}

	/**
	 * 讓精靈朝向 mode (0 左, 1 右, 2 上, 3 下)
	 */
	public static void applyMode(Sprite2 s, int mode)
	{
		s.setDirection(mode);
	}
}
