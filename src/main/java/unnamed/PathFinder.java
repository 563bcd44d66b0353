/*
 * Breadth-first search over neighboring tiles. The parent table is both the visited set and the
 * back-links, and the vector grows as a queue read by index. When to is dequeued, the parents are
 * walked back to from to build the path.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * 尋路：在可走格上做四方向廣度優先搜尋
 */
public class PathFinder
{

	/**
	 * 找出從 from 到 to 的路徑
	 * @return from 之後直到 to 的格子，找不到時為 null
	 */
	public Vector findPath(MapTile from, MapTile to)
	{
		GameMap map = from.map;
		Hashtable parent = new Hashtable();
		Vector queue = new Vector();
		// Mapping from to itself marks it visited, so no neighbor can requeue it.
		parent.put(from, from);
		queue.addElement(from);
		for (int i = 0; i < queue.size(); ++i)
		{
			MapTile tile = (MapTile) queue.elementAt(i);
			if (tile == to)
			{
				Vector path = new Vector();
				// Stops at from, so the start is excluded. When from == to, the path is empty, not
				// null.
				for (; tile != from; tile = (MapTile) parent.get(tile))
				{
					path.insertElementAt(tile, 0);
				}
				return path;
			}
			for (int d = 0; d < 4; ++d)
			{
				// 左、右、上、下
				int x = tile.x + (d == 0 ? -map.tileWidth : d == 1 ? map.tileWidth : 0);
				int y = tile.y + (d == 2 ? -map.tileHeight : d == 3 ? map.tileHeight : 0);
				MapTile next = map.getTile(x, y, (byte) 1);
				// A tile that already has a parent is skipped, so each tile is queued at most once
				// and its first parent gives a shortest step count.
				if (next != null && !parent.containsKey(next))
				{
					parent.put(next, tile);
					queue.addElement(next);
				}
			}
		}
		// Reached when the queue runs out without meeting to.
		return null;
	}
}
