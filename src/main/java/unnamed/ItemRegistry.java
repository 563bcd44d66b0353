package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 道具、裝備與技能表 (/file/item, /file/equip, /file/skill), 以及場景上播放一次的動畫
 */
public final class ItemRegistry
{

	/**
	 * 播放中的動畫, 兩個一組: 名稱, short[5] {x, y, 格, 本格毫秒, 執行中}
	 */
	public Vector animations = new Vector();

	/**
	 * 已讀入的物件, 以編號為鍵
	 */
	private Hashtable loaded = new Hashtable();

	/**
	 * 已讀入的動畫, 以名稱為鍵
	 */
	private Hashtable sprites = new Hashtable();

	public ItemRegistry()
	{
	}

	/**
	 * 讀入道具
	 * @param id 編號 (11…)
	 * @param force 為 true 時重新讀表
	 * @return 道具, 表中沒有時為 null
	 */
	public ItemIcon loadItemIcon(int id, boolean force)
	{
		return (ItemIcon) load("/file/item", id, force);
	}

	/**
	 * 讀入裝備
	 * @param id 編號 (12…)
	 * @param force 為 true 時重新讀表
	 * @return 裝備, 表中沒有時為 null
	 */
	public Frame loadFrame(int id, boolean force)
	{
		return (Frame) load("/file/equip", id, force);
	}

	/**
	 * 讀入技能
	 * @param id 編號 (17…)
	 * @param force 為 true 時重新讀表
	 * @return 技能, 表中沒有時為 null
	 */
	public Painter loadPainter(int id, boolean force)
	{
		return (Painter) load("/file/skill", id, force);
	}

	/**
	 * 依編號開頭讀入道具 (11)、裝備 (12) 或技能 (17)
	 * @return 物件, 其他編號為 null
	 */
	public Object loadById(int id, boolean force)
	{
		String key = String.valueOf(id);
		if (key.startsWith("11"))
		{
			return loadItemIcon(id, force);
		}
		if (key.startsWith("12"))
		{
			return loadFrame(id, force);
		}
		if (key.startsWith("17"))
		{
			return loadPainter(id, force);
		}
		return null;
	}

	/**
	 * 道具或裝備的編號
	 */
	public static int keyOf(Object item)
	{
		if (item instanceof ItemIcon)
		{
			return ((ItemIcon) item).itemId;
		}
		return ((Frame) item).typeId;
	}

	/**
	 * 讀表: short 筆數, 每筆以 int 編號開頭 (欄位見各 read 方法)
	 */
	private Object load(String path, int id, boolean force)
	{
		Integer key = new Integer(id);
		if (!force && loaded.containsKey(key))
		{
			return loaded.get(key);
		}
		Object found = null;
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
			for (int n = in.readShort(); n > 0 && found == null; n--)
			{
				int recordId = in.readInt();
				Object record = path.equals("/file/item") ? readItem(in, recordId)
						: path.equals("/file/equip") ? (Object) readFrame(in, recordId) : readPainter(in);
				if (recordId == id)
				{
					found = record;
				}
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (found != null)
		{
			loaded.put(key, found);
		}
		return found;
	}

	/**
	 * UTF name, description; byte frame; boolean usable, discardable; int hpGain, mpGain,
	 * requiredLevel, primaryEffect, secondaryEffect, price
	 */
	private static ItemIcon readItem(DataInputStream in, int id) throws IOException
	{
		ItemIcon item = new ItemIcon();
		item.itemId = id;
		item.name = in.readUTF();
		item.description = in.readUTF();
		item.frame = in.readByte();
		item.usable = in.readBoolean();
		item.discardable = in.readBoolean();
		item.hpGain = in.readInt();
		item.mpGain = in.readInt();
		item.requiredLevel = in.readInt();
		item.primaryEffect = in.readInt();
		item.secondaryEffect = in.readInt();
		item.price = in.readInt();
		return item;
	}

	/**
	 * UTF name, description; byte kind, frame; UTF imagePath; boolean active
	 */
	private static Frame readFrame(DataInputStream in, int id) throws IOException
	{
		Frame frame = new Frame();
		frame.typeId = id;
		frame.name = in.readUTF();
		frame.description = in.readUTF();
		frame.kind = in.readByte();
		frame.frame = in.readByte();
		frame.imagePath = in.readUTF();
		frame.active = in.readBoolean();
		return frame;
	}

	/**
	 * UTF label; byte kind, state, frame; UTF frameSprite
	 */
	private static Painter readPainter(DataInputStream in) throws IOException
	{
		Painter painter = new Painter();
		painter.label = in.readUTF();
		painter.kind = in.readByte();
		painter.state = in.readByte();
		painter.frame = in.readByte();
		painter.frameSprite = in.readUTF();
		return painter;
	}

	/**
	 * 取得動畫 (/animation/man/), 讀過的重複使用
	 */
	public Sprite2 spriteFor(String name)
	{
		Sprite2 sprite = (Sprite2) sprites.get(name);
		if (sprite == null)
		{
			sprite = Sprite2.load(name, core.MainCanvas.manPath);
			sprites.put(name, sprite);
		}
		return sprite;
	}

	/**
	 * 畫出播放中的動畫
	 * @param dx 畫面偏移 x
	 * @param dy 畫面偏移 y
	 */
	public void render(Graphics g, int dx, int dy)
	{
		for (int i = 0; i < animations.size(); i += 2)
		{
			short[] state = (short[]) animations.elementAt(i + 1);
			Sprite2 sprite = spriteFor((String) animations.elementAt(i));
			sprite.setFrame(state[2]);
			sprite.setPosition(state[0], state[1]);
			sprite.draw(g, dx, dy);
		}
	}
}
