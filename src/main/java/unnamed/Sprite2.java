/*
 * An animated sprite. load reads sizes and per-action frame tables from a .bin file plus a .png
 * sheet, while the copy constructor shares that data with its own playback state. update advances
 * at most one frame per call, and draw paints the current frame's cell with up to three attached
 * sprites that follow the body's action and frame.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 動畫精靈：多個動作，每個動作若干幀，每幀四個值 {格子, dx, dy, 毫秒}
 */
public class Sprite2
{
	/** 左上角座標 */
	public int x, y;
	public byte action;
	public int frameIndex;
	/** 目前幀已經過的毫秒 */
	public int tick;
	/** 目前動作的幀表 */
	public short[] frames;
	/** 是否顯示 */
	public boolean flipped = true;
	/** 朝向：0 左, 1 右, 2 上, 3 下 */
	public int direction;
	private int width, height, cellW, cellH;
	private Image image;
	private short[][] actions;
	/**
	 * Three attachment slots: slot 0 is painted before the body, slots 1 and 2 after it.
	 */
	private Sprite2[] parts = new Sprite2[3];

	private Sprite2()
	{
	}

	/**
	 * 共用模板的資料，播放狀態另起
	 * @param template 模板
	 */
	public Sprite2(Sprite2 template)
	{
		width = template.width;
		height = template.height;
		cellW = template.cellW;
		cellH = template.cellH;
		image = template.image;
		actions = template.actions;
		// Only the loaded data is shared; the copy starts with empty attachments and at frame 0 of
		// action 0.
		setAction(0);
	}

	/**
	 * 讀取 dir+name+".bin" 與 dir+name+".png"
	 * @param name 名稱
	 * @param dir 目錄
	 * @return 精靈
	 */
	public static Sprite2 load(String name, String dir)
	{
		try
		{
			DataInputStream in = new DataInputStream(Sprite2.class.getResourceAsStream(dir + name + ".bin"));
			Sprite2 s = new Sprite2();
			s.width = in.readShort();
			s.height = in.readShort();
			s.cellW = in.readShort();
			s.cellH = in.readShort();
			// Action and frame counts are single bytes. Each frame takes four shorts, so 3 frames
			// read 12 shorts.
			s.actions = new short[in.readByte()][];
			for (int a = 0; a < s.actions.length; a++)
			{
				s.actions[a] = new short[in.readByte() * 4];
				for (int i = 0; i < s.actions[a].length; i++)
				{
					s.actions[a][i] = in.readShort();
				}
			}
			in.close();
			s.image = Image.createImage(dir + name + ".png");
			s.setAction(0);
			return s;
		}
		catch (Exception e)
		{
			// Any failure, including a missing file, becomes a RuntimeException naming the path.
			throw new RuntimeException("Sprite2 " + dir + name);
		}
	}

	/**
	 * 切換動作，從第一幀開始
	 */
	public void setAction(int a)
	{
		action = (byte) a;
		frames = actions[a];
		frameIndex = 0;
		tick = 0;
	}

	public void setFrame(int i)
	{
		frameIndex = i;
		tick = 0;
	}

	/**
	 * 設定朝向；有這麼多動作時選用該動作，朝向不變時不重新開始。-1 不理會
	 */
	public void setDirection(int d)
	{
		if (d < 0)
		{
			return;
		}
		direction = d;
		// Directions double as action numbers. With four or more actions, setDirection(2) switches
		// to action 2, but never restarts it if already there. A one-action sprite only records
		// the direction.
		if (d < actions.length && d != action)
		{
			setAction(d);
		}
	}

	public void setPosition(int px, int py)
	{
		x = px;
		y = py;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * 第 i 幀的毫秒數
	 */
	public int getFrameDuration(int i)
	{
		// The duration is the fourth value of each frame.
		return frames[i * 4 + 3];
	}

	/**
	 * 目前動作的總毫秒數
	 */
	public int getDuration()
	{
		int sum = 0;
		// Sums every fourth value from index 3: durations 100, 100, 200 give 400.
		for (int i = 3; i < frames.length; i += 4)
		{
			sum += frames[i];
		}
		return sum;
	}

	/**
	 * 每次最多前進一幀
	 * @return 播過最後一幀而回到開頭時為 true
	 */
	public boolean update(long ms)
	{
		tick += ms;
		// Strictly greater, and the overflow is dropped. With a 100 ms frame, tick 90 plus 50
		// moves on with tick 0, losing 40 ms. A large ms still advances only one frame.
		if (getFrameDuration(frameIndex) < tick)
		{
			tick = 0;
			if (++frameIndex >= frames.length / 4)
			{
				frameIndex = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * 設定附件；0 號畫在本體下面，其餘畫在上面；null 清除
	 */
	public void setPart(Sprite2 part, int slot)
	{
		parts[slot] = part;
	}

	/**
	 * 在 (x+dx, y+dy) 繪製目前幀及附件
	 */
	public void draw(Graphics g, int dx, int dy)
	{
		for (int i = 0; i < parts.length; i++)
		{
			// The body is painted when i is 1, after part 0 and before parts 1 and 2.
			if (i == 1)
			{
				paintCell(g, frames, frameIndex, x + dx, y + dy);
			}
			if (parts[i] != null)
			{
				// 附件跟隨本體的動作與幀，超出時取最後一個
				Sprite2 p = parts[i];
				// A part with fewer actions or frames reuses its last one: body action 3 on a
				// two-action part uses action 1.
				short[] f = p.actions[Math.min(action, p.actions.length - 1)];
				p.paintCell(g, f, Math.min(frameIndex, f.length / 4 - 1), x + dx, y + dy);
			}
		}
	}

	private void paintCell(Graphics g, short[] f, int i, int px, int py)
	{
		// Cells run row by row across the sheet. A 96 px wide image with 32 px cells has 3
		// columns, so cell 4 is column 1, row 1.
		int cell = f[i * 4];
		int cols = image.getWidth() / cellW;
		g.drawRegion(image, cell % cols * cellW, cell / cols * cellH, cellW, cellH, Sprite.TRANS_NONE,
				px + f[i * 4 + 1], py + f[i * 4 + 2], Graphics.TOP | Graphics.LEFT);
	}
}
