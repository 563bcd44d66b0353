/*
 * A script node that spawns count characters of one type. execute builds a grid of the map,
 * collects the free cells inside the triggering object's rectangle and asks the picker once per
 * character. A pick that finds no cell is skipped, so fewer than count may appear.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 場景節點 7：在物件範圍內的空格放出 count 個 NPC（type 0）或敵人（type 1）
 */
public final class SpawnAction extends SceneNode
{
	private byte type;
	private short count;

	public SpawnAction(DataInputStream in)
	{
		try
		{
			type = in.readByte();
			count = in.readShort();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void execute(GameMap map, Collider c)
	{
		SpawnPicker picker = new SpawnPicker();
		// The grid has to be built before free cells can be collected from it.
		picker.buildGrid(map);
		picker.collectFreeCells(c.x, c.y, c.width, c.height);
		for (int i = 0; i < count; ++i)
		{
			Spawn spawn = picker.pickRandomSpawn(((Callback) map).level, type, c.x, c.y, (Callback) map);
			// 沒有空格時為 null
			if (spawn != null)
			{
				CollisionChecker.entities.addElement(spawn);
			}
		}
	}
}
