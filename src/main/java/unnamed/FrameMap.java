/*
 * Reads a tile map file into raw arrays, then builds TileMap layers and sprites from them. load
 * reads the whole file, sets info's pixel size, and calls initLayers and then initObjects. That
 * order is required because initObjects places the sprites on focusLayer. paint draws the layers
 * back to front, then animates and draws the focus layer's sprites. The raw cell and sprite arrays
 * are kept, so both init methods can rebuild from them again.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import core.MainCanvas;

/**
 * 圖塊地圖：圖層、焦點層與其上的精靈
 * <p>
 * 檔案格式（big-endian）：UTF 圖塊圖檔名，short 圖塊寬高，short 行列數，short 圖塊數，
 * byte[圖塊數] 碰撞值，byte 圖層數，byte 焦點層，每層 short[列*行]（0 為空），
 * short 精靈數，每個精靈 UTF 名稱、short x、short y。
 */
public class FrameMap
{
	/** 目前關卡地圖的檔名 */
	public static String mapFile = "";

	/** 圖層，最後一層最先繪製 */
	public TileMap[] layers;

	/** 放置角色與物件的圖層 */
	public TileMap focusLayer;

	/** 地圖尺寸與精靈 */
	public Info info = new Info();

	private Image image;
	private short tileW, tileH, cols, rows;
	private byte[] solid;
	private byte focusIndex;
	private short[][] cells;
	private String[] spriteNames;
	private short[] spriteX, spriteY;

	/**
	 * 地圖資訊
	 */
	public static class Info
	{
		public int width, height;
		public Sprite2[] sprites;

		public int getWidth()
		{
			return width;
		}

		public int getHeight()
		{
			return height;
		}
	}

	/**
	 * 讀取地圖檔 dir + name
	 * @return 失敗時為 null
	 */
	public static FrameMap load(String name, String dir, int x, int y)
	{
		try
		{
			DataInputStream dis = new DataInputStream(FrameMap.class.getResourceAsStream(dir + name));
			FrameMap map = new FrameMap();
			// The tile image path is also resolved against dir.
			map.image = Image.createImage(dir + dis.readUTF());
			map.tileW = dis.readShort();
			map.tileH = dis.readShort();
			map.cols = dis.readShort();
			map.rows = dis.readShort();
			// One collision byte per tile id.
			map.solid = new byte[dis.readShort()];
			dis.readFully(map.solid);
			// Each layer holds rows*cols cells in row-major order.
			map.cells = new short[dis.readByte()][map.rows * map.cols];
			map.focusIndex = dis.readByte();
			for (int i = 0; i < map.cells.length; ++i)
			{
				for (int k = 0; k < map.cells[i].length; ++k)
				{
					map.cells[i][k] = dis.readShort();
				}
			}
			int count = dis.readShort();
			map.spriteNames = new String[count];
			map.spriteX = new short[count];
			map.spriteY = new short[count];
			for (int i = 0; i < count; ++i)
			{
				map.spriteNames[i] = dis.readUTF();
				map.spriteX[i] = dis.readShort();
				map.spriteY[i] = dis.readShort();
			}
			dis.close();
			// Size in pixels; for example, 20 columns of 16-px tiles give 320.
			map.info.width = map.cols * map.tileW;
			map.info.height = map.rows * map.tileH;
			map.initLayers();
			map.initObjects();
			// mapFile changes only for maps under this directory. It is set last, so a failed load
			// leaves it unchanged.
			if (dir.equals("/animation/map/"))
			{
				mapFile = name;
			}
			return map;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 依讀入的資料重建圖層
	 */
	public void initLayers()
	{
		layers = new TileMap[cells.length];
		for (int i = 0; i < layers.length; ++i)
		{
			layers[i] = new TileMap(cols, rows, image, tileW, tileH, solid);
			for (int k = 0; k < cells[i].length; ++k)
			{
				// For example, k = 25 with 20 columns gives cell (5, 1).
				layers[i].setCell(k % cols, k / cols, cells[i][k]);
			}
		}
		// focusIndex must be below the layer count.
		focusLayer = layers[focusIndex];
	}

	/**
	 * 重建焦點層上的精靈
	 */
	public void initObjects()
	{
		Sprite2[] sprites = new Sprite2[spriteNames.length];
		for (int i = 0; i < sprites.length; ++i)
		{
			sprites[i] = Sprite2.load(spriteNames[i], MainCanvas.manPath);
			sprites[i].setPosition(spriteX[i], spriteY[i]);
		}
		focusLayer.occupants = sprites;
		info.sprites = sprites;
	}

	/**
	 * 以 (x, y) 為地圖左上角，由最後一層到第一層繪製，再畫焦點層的精靈
	 */
	public void paint(Graphics g, int x, int y, long delta)
	{
		// The last layer is drawn first, so layer 0 ends up on top.
		for (int i = layers.length - 1; i >= 0; --i)
		{
			layers[i].render(g, x, y, delta);
		}
		for (int i = 0; i < focusLayer.occupants.length; ++i)
		{
			focusLayer.occupants[i].update(delta);
			focusLayer.occupants[i].draw(g, x, y);
		}
	}
}
