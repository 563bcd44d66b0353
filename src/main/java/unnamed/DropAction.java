/*
 * A script node read as int item id, short x, short y. Executing it loads the item from the shared
 * registry and places it with dropItem; the map must be a Callback.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 在地圖 (x, y) 放下一件物品，主角走近即可撿起
 */
public final class DropAction extends SceneNode
{
	private int itemId;
	private short x, y;

	public DropAction(DataInputStream in) throws IOException
	{
		this.itemId = in.readInt();
		this.x = in.readShort();
		this.y = in.readShort();
	}

	public final void execute(GameMap map, Collider c)
	{
		((Callback) map).dropItem(Callback.itemRegistry.loadById(this.itemId, false), this.x, this.y);
	}
}
