/*
 * Holds the owning map and the top-left pixel position of one walkable tile; PathFinder uses tiles
 * as hash keys by object identity.
 */
package unnamed;

/**
 * 行走格
 */
public class MapTile
{
	/** 所屬地圖 */
	public GameMap map;

	/** 格子左上角 */
	public short x, y;

	public MapTile(GameMap map, short x, short y)
	{
		this.map = map;
		this.x = x;
		this.y = y;
	}
}
