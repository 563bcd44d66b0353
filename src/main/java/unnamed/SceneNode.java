package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 場景腳本節點
 */
public abstract class SceneNode
{

	/**
	 * 讀一個類型位元組，再由該類型讀自己的內容:
	 * 0 說話, 1 選項, 2 物品檢查, 3 暫停, 4 設定開關, 5 給物品, 6 換場景, 7 出怪, 8 掉落物品
	 * @param in 資料來源
	 * @return 節點
	 * @throws IOException 讀取失敗或未知類型
	 */
	public static SceneNode read(DataInputStream in) throws IOException
	{
		byte tag = in.readByte();
		switch (tag)
		{
		case 0:
			return new TextAction(in);
		case 1:
			return new ChoiceMenu(in);
		case 2:
			return new ConditionalGroup(in);
		case 3:
			return new SleepAction(in);
		case 4:
			return new FlagAction(in);
		case 5:
			return new ItemAction(in);
		case 6:
			return new SceneAction(in);
		case 7:
			return new SpawnAction(in);
		case 8:
			return new DropAction(in);
		default:
			throw new IOException("scene node " + tag);
		}
	}

	/**
	 * 執行
	 * @param map 場景
	 * @param c 所屬物件
	 */
	public abstract void execute(GameMap map, Collider c);
}
