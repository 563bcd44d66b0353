/*
 * Moves a position along a path of map tiles toward a target tile. moveTo finds the path and
 * resets the position, advance moves it by elapsed time, and hasArrived reports reaching the end.
 * moveTo must succeed first, since advance and hasArrived read the path it stores. mode follows
 * the direction of the current leg.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 點擊行走：沿路徑把腳下的格子移向目標格
 */
public class DragPiece extends Record
{
	/** 目標格左上角 */
	public short targetX, targetY;

	/** 行走方向：0 左、1 右、2 上、3 下 */
	public byte mode;

	/** 每秒移動的像素 */
	public int speed = 128;

	/** 腳下格子的左上角 */
	public float posX, posY;

	private Vector path;
	private int step;

	public DragPiece(short x, short y, byte mode)
	{
		this.targetX = x;
		this.targetY = y;
		this.mode = mode;
	}

	public DragPiece(DataInputStream dis) throws IOException
	{
		this(dis.readShort(), dis.readShort(), dis.readByte());
	}

	/**
	 * 從 (x, y) 所在的格子找路到目標格
	 * @return 目標格不可走或找不到路時為 false
	 */
	public boolean moveTo(GameMap m, int x, int y, int speed)
	{
		MapTile start = m.getTile(x, y, (byte) 0);
		MapTile goal = m.getTile(this.targetX, this.targetY, (byte) 1);
		if (start == null || goal == null || (this.path = m.findPath(start, goal)) == null)
		{
			return false;
		}
		this.speed = speed;
		this.posX = start.x;
		this.posY = start.y;
		// step starts at 1, skipping path element 0.
		this.step = 1;
		return true;
	}

	/**
	 * 沿路徑前進 speed * delta / 1000 像素
	 */
	public void advance(GameMap m, int speed, long delta)
	{
		// For example, speed 128 and delta 50 give 6.4 px this call.
		float dist = speed * delta / 1000F;
		while (dist > 0 && this.step < this.path.size())
		{
			MapTile node = (MapTile) this.path.elementAt(this.step);
			float dx = node.x - this.posX;
			float dy = node.y - this.posY;
			// Horizontal movement wins over vertical; a zero leg yields 3.
			this.mode = (byte) (dx < 0 ? 0 : dx > 0 ? 1 : dy < 0 ? 2 : 3);
			// Legs are measured by Manhattan length. A zero-length leg is consumed by the branch
			// below, so no division by zero occurs.
			float len = Math.abs(dx) + Math.abs(dy);
			if (len <= dist)
			{
				this.posX = node.x;
				this.posY = node.y;
				dist -= len;
				++this.step;
			}
			else
			{
				// The remaining distance ends partway along the leg.
				this.posX += dx / len * dist;
				this.posY += dy / len * dist;
				dist = 0;
			}
		}
	}

	/**
	 * 是否已到達路徑終點
	 */
	public boolean hasArrived(int speed)
	{
		return this.step >= this.path.size();
	}
}
