/*
 * A tiled map layer that also keeps a collision value for each tile kind and the sprites standing
 * on it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * 地圖圖層
 */
public class TileMap extends TiledLayer
{
	/** 站在此層上的精靈，可為 null */
	public Sprite2[] occupants;

	/** 每種圖塊的碰撞值，solid[k-1] 屬於圖塊 k */
	private byte[] solid;

	public TileMap(int cols, int rows, Image image, int tileW, int tileH, byte[] solid)
	{
		super(cols, rows, image, tileW, tileH);
		this.solid = solid;
	}

	/**
	 * 以 (x, y) 為左上角繪製圖層
	 */
	public void render(Graphics g, int x, int y, long delta)
	{
		setPosition(x, y);
		paint(g);
	}

	/**
	 * 取得地圖像素點上圖塊的碰撞值，空格或地圖外為 0
	 */
	public int getTileAt(int px, int py)
	{
		if (px < 0 || py < 0 || px >= getWidth() || py >= getHeight())
		{
			return 0;
		}
		int cell = getCell(px / getCellWidth(), py / getCellHeight());
		// Tile indices start at 1 and 0 is empty, so tile 3 reads solid[2]; the bounds test uses
		// the layer's size in pixels.
		return cell > 0 ? solid[cell - 1] : 0;
	}
}
