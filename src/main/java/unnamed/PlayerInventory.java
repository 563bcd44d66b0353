package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * 角色背包: 物品堆疊、裝備、裝備欄與技能欄
 */
public final class PlayerInventory
{

	/**
	 * 物品堆疊: [0] 物品編號 (0 為空), [1] 數量; 位置固定, 物品選單的圖示依位置對應
	 */
	public int[][] entries = new int[2][24];

	/**
	 * 武器與盾 (種類 0-4)
	 */
	public SlotRecord[] topSlots = new SlotRecord[8];

	/**
	 * 飾品 (種類 5-7)
	 */
	public SlotRecord[] bottomSlots = new SlotRecord[8];

	/**
	 * 兩組裝備, 每組 6 格; 欄 0 為左手, 欄 1 為右手
	 */
	public SlotRecord[][] slots = new SlotRecord[2][6];

	/**
	 * 兩組快捷欄: 欄 0-1 裝備 (12…), 欄 2-5 技能 (17…), 欄 6-7 物品 (11…); -1 為空
	 */
	public int[][] slotIds = new int[2][8];

	/**
	 * 目前一組快捷欄的欄 2-7 所指的物件 (equipment[k] 對應欄 k + 2)
	 */
	public Object[] equipment = new Object[6];

	/**
	 * 目前使用的一組 (0 或 1)
	 */
	public byte activeRow;

	public int money;

	/**
	 * 計時器, 每個為 int[2] {執行中, 剩餘毫秒}
	 */
	public Vector timers = new Vector();

	/**
	 * 從資料流讀取背包
	 * @param in 資料來源
	 * @throws IOException 讀取失敗
	 */
	public PlayerInventory(DataInputStream in) throws IOException
	{
		// Block layout (big-endian), written the same way by save:
		//   int money; byte activeRow;
		//   byte n; n x {int itemId, int count}      entries, from position 0
		//   byte n; n x {short slotId, int typeId}   topSlots (typeId 0 = empty)
		//   byte n; n x {short slotId, int typeId}   bottomSlots (typeId 0 = empty)
		//   2 x 6 short slotId                       slots, a gear slotId above or -1
		//   2 x 8 int id                             slotIds, -1 = empty
		money = in.readInt();
		activeRow = in.readByte();
		int n = in.readByte();
		for (int i = 0; i < n; i++)
		{
			entries[0][i] = in.readInt();
			entries[1][i] = in.readInt();
		}
		readGear(in, topSlots);
		readGear(in, bottomSlots);
		for (int r = 0; r < 2; r++)
		{
			for (int c = 0; c < 6; c++)
			{
				slots[r][c] = find(in.readShort());
			}
		}
		for (int r = 0; r < 2; r++)
		{
			for (int c = 0; c < 8; c++)
			{
				slotIds[r][c] = in.readInt();
			}
		}
	}

	private static void readGear(DataInputStream in, SlotRecord[] list) throws IOException
	{
		int n = in.readByte();
		for (int i = 0; i < n; i++)
		{
			short slotId = in.readShort();
			int typeId = in.readInt();
			if (typeId > 0)
			{
				list[i] = new SlotRecord(slotId, typeId);
			}
		}
	}

	/**
	 * 依 slotId 找出持有的裝備, 找不到時為 null
	 */
	private SlotRecord find(short slotId)
	{
		for (int i = 0; i < topSlots.length; i++)
		{
			if (topSlots[i] != null && topSlots[i].slotId == slotId)
			{
				return topSlots[i];
			}
			if (bottomSlots[i] != null && bottomSlots[i].slotId == slotId)
			{
				return bottomSlots[i];
			}
		}
		return null;
	}

	/**
	 * 寫出背包, 格式同建構子
	 * @param out 輸出
	 * @throws IOException 寫入失敗
	 */
	public void save(DataOutputStream out) throws IOException
	{
		out.writeInt(money);
		out.writeByte(activeRow);
		out.writeByte(entries[0].length);
		for (int i = 0; i < entries[0].length; i++)
		{
			out.writeInt(entries[0][i]);
			out.writeInt(entries[1][i]);
		}
		writeGear(out, topSlots);
		writeGear(out, bottomSlots);
		for (int r = 0; r < 2; r++)
		{
			for (int c = 0; c < 6; c++)
			{
				out.writeShort(slots[r][c] == null ? -1 : slots[r][c].slotId);
			}
		}
		for (int r = 0; r < 2; r++)
		{
			for (int c = 0; c < 8; c++)
			{
				out.writeInt(slotIds[r][c]);
			}
		}
	}

	private static void writeGear(DataOutputStream out, SlotRecord[] list) throws IOException
	{
		out.writeByte(list.length);
		for (int i = 0; i < list.length; i++)
		{
			out.writeShort(list[i] == null ? -1 : list[i].slotId);
			out.writeInt(list[i] == null ? 0 : list[i].typeId);
		}
	}

	/**
	 * 依目前一組快捷欄重新取得 equipment
	 */
	public void refresh()
	{
		for (int k = 0; k < equipment.length; k++)
		{
			int id = slotIds[activeRow][k + 2];
			equipment[k] = id > 0 ? Callback.itemRegistry.loadById(id, false) : null;
		}
	}

	/**
	 * 放入物品 (ItemIcon 疊在同編號上) 或一件裝備 (Frame)
	 * @return 背包已滿時為 false
	 */
	public boolean tryAdd(Object item, int count)
	{
		if (item instanceof ItemIcon)
		{
			int id = ((ItemIcon) item).itemId;
			int free = -1;
			for (int i = 0; i < entries[0].length; i++)
			{
				if (entries[0][i] == id)
				{
					entries[1][i] += count;
					return true;
				}
				if (free < 0 && entries[0][i] <= 0)
				{
					free = i;
				}
			}
			if (free < 0)
			{
				return false;
			}
			entries[0][free] = id;
			entries[1][free] = count;
			return true;
		}
		Frame frame = (Frame) item;
		SlotRecord[] list = frame.kind <= 4 ? topSlots : bottomSlots;
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] == null)
			{
				list[i] = new SlotRecord(frame.typeId);
				list[i].setState(frame);
				return true;
			}
		}
		return false;
	}

	/**
	 * 取走 count 個物品
	 * @return 沒有那麼多時為 false, 背包不變
	 */
	public boolean removeFromInventory(Object item, int count)
	{
		int id = ((ItemIcon) item).itemId;
		for (int i = 0; i < entries[0].length; i++)
		{
			if (entries[0][i] == id && entries[1][i] >= count)
			{
				entries[1][i] -= count;
				if (entries[1][i] <= 0)
				{
					entries[0][i] = 0;
					entries[1][i] = 0;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否持有至少 count 個該物品 (不取走)
	 */
	public boolean hasItem(int itemId, int count)
	{
		int held = 0;
		for (int i = 0; i < entries[0].length; i++)
		{
			if (entries[0][i] == itemId)
			{
				held += entries[1][i];
			}
		}
		return held >= count;
	}
}
