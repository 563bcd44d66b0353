/*
 * A scene: a GameMap plus the hero (level), its spawn cell, a countdown and up to 16 items lying
 * on the map. One factory starts a new game: it loads the scene file, records the spawn cell and
 * runs the load-time scripts (-2). The other restores a scene from the bytes getSaveData produced.
 * sceneName and itemRegistry are static and shared by every scene.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import core.GameScreen;

/**
 * 場景: 地圖加上主角、地上的物品與倒數
 */
public class Callback extends GameMap
{
	/** 目前場景的名稱 (/file/scene/ 下的檔名) */
	public static String sceneName;
	/**
	 * Shared table that DropAction, ItemAction and Hud load items through; it caches what it
	 * reads.
	 */
	public static ItemRegistry itemRegistry = new ItemRegistry();

	public Level2 level;
	public GameScreen owner;
	/** 主角出現的格子 */
	public int spawnX, spawnY, spawnWidth, spawnHeight;
	public boolean countdownActive;
	public int countdownTime;
	/** 地上的物品 (ItemIcon 或 Frame) 與其地圖座標 {x, y} */
	public Object[] itemSlots = new Object[16];
	/**
	 * Row i holds the {x, y} of itemSlots[i], so both arrays must keep the same length.
	 */
	public int[][] slotPositions = new int[16][2];

	private Callback(Display display, GameCanvas canvas, Graphics graphics, int tileId, short x, short y,
			boolean mirrored, int flagCount, int counterCount, byte tileW, byte tileH)
	{
		super(display, canvas, graphics, tileId, x, y, mirrored, flagCount, counterCount, tileW, tileH);
	}

	private Callback(Display display, GameCanvas canvas, Graphics graphics, int tileId, short x, short y,
			boolean mirrored, byte tileW, byte tileH, byte[] saveData, String name, DataInputStream mapStream)
	{
		super(display, canvas, graphics, tileId, x, y, mirrored, tileW, tileH, saveData, name, mapStream);
	}

	/**
	 * 開新遊戲: 讀入 dir+id 場景，主角出現在 (x, y) 那一格，並執行載入時的腳本
	 */
	public static Callback create(Display display, String dir, String id, GameCanvas canvas, Graphics graphics,
			int tileId, short x, short y, boolean mirrored, int flagCount, int counterCount, int option,
			byte tileW, byte tileH)
	{
		Callback scene = new Callback(display, canvas, graphics, tileId, x, y, mirrored, flagCount, counterCount, tileW, tileH);
		// Only the new-game factory sets this; the restore factory leaves it as it was.
		sceneName = id;
		scene.load(id, open(dir + id));
		scene.spawnX = x;
		scene.spawnY = y;
		scene.spawnWidth = scene.tileWidth;
		scene.spawnHeight = scene.tileHeight;
		// Runs after the spawn fields are set.
		scene.triggerAt(-2, 0, 0);
		return scene;
	}

	/**
	 * 繼續遊戲: 以 getSaveData 存下的資料還原名為 name 的場景
	 */
	public static Callback create(Display display, String dir, String name, GameCanvas canvas, Graphics graphics,
			int tileId, short x, short y, boolean mirrored, byte tileW, byte tileH, byte[] saveData)
	{
		return new Callback(display, canvas, graphics, tileId, x, y, mirrored, tileW, tileH, saveData, name, open(dir + name));
	}

	static DataInputStream open(String path)
	{
		// getResourceAsStream returns null for a missing path, so the failure shows up on the
		// first read, not here.
		return new DataInputStream(Callback.class.getResourceAsStream(path));
	}

	public Level2 getLevel()
	{
		return this.level;
	}

	/**
	 * 每幀呼叫一次
	 */
	public void tick()
	{
	}

	public byte[] getSaveData()
	{
		return this.serialize();
	}

	/**
	 * 把物品放在地圖 (x, y)，佔用第一個空位; 沒有空位就不放
	 */
	public void dropItem(Object item, int x, int y)
	{
		// Takes the first null slot: with slots 0-2 filled, the item goes into slot 3. With all 16
		// filled, the item is not placed.
		for (int i = 0; i < this.itemSlots.length; i++)
		{
			if (this.itemSlots[i] == null)
			{
				this.itemSlots[i] = item;
				this.slotPositions[i][0] = x;
				this.slotPositions[i][1] = y;
				return;
			}
		}
	}
}
