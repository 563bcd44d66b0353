/*
 * A script node read as int item id and short count. Executing it loads the item, tries to add it
 * to the hero of the scene, and shows a message with the item's icon, or a bag-full message when
 * tryAdd fails. The map must be a Callback.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 給主角物品，並和撿到物品一樣顯示訊息
 */
public final class ItemAction extends SceneNode
{
	private int itemId;
	private short count;

	public ItemAction(DataInputStream in) throws IOException
	{
		this.itemId = in.readInt();
		this.count = in.readShort();
	}

	public final void execute(GameMap map, Collider c)
	{
		Object item = Callback.itemRegistry.loadById(this.itemId, false);
		if (((Callback) map).getLevel().inventory.tryAdd(item, this.count))
		{
			if (item instanceof ItemIcon)
			{
				// Items share one icon sprite selected by frame; equipment gets its own cut sprite
				// at frame 0.
				MessageBox.show(ItemIcon.getIcon(), ((ItemIcon) item).frame, "獲得" + ((ItemIcon) item).name);
			}
			else if (item instanceof Frame)
			{
				MessageBox.show(Frame.createSprite(((Frame) item).kind, ((Frame) item).frame), 0, "獲得" + ((Frame) item).name);
			}
		}
		else
		{
			MessageBox.show(null, 0, "背包滿了");
		}
	}
}
