/*
 * One script page read from a stream: trigger kind, enabling switch, then a count-prefixed list of
 * nodes, each read by SceneNode.read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 物件的一頁腳本: 觸發方式、開啟條件與節點
 */
public final class Trigger
{
	/** -2 載入場景時, 0 按確認鍵或點擊, 1 踩到, 2 每幀 */
	public byte action;
	/** 開關編號, -1 表示永遠開啟 */
	public short flag;
	public SceneNode[] nodes;

	public Trigger(DataInputStream in) throws IOException
	{
		this.action = in.readByte();
		this.flag = in.readShort();
		this.nodes = new SceneNode[in.readShort()];
		for (int i = 0; i < this.nodes.length; i++)
		{
			this.nodes[i] = SceneNode.read(in);
		}
	}

	/**
	 * 此頁是否開啟 (只看開關，不執行腳本)
	 */
	public boolean isEnabled(GameMap map, Collider c)
	{
		// A flag of -1 returns true before visitedFlags is indexed.
		return this.flag == -1 || map.visitedFlags[this.flag];
	}
}
