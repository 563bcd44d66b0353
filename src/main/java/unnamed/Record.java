/*
 * Reads a one-byte tag and hands the rest of the stream to the subclass constructor for tags 0 to
 * 4; an unknown tag and any exception both give null.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 資料區塊類別
 */
public abstract class Record
{

	/**
	 * 從資料流讀取區塊
	 * @param dis 資料來源
	 * @return 區塊物件
	 */
	public static Record read(DataInputStream dis)
	{
		try
		{
			switch (dis.readByte())
			{
			case 0:
				return new DataRecord(dis);
			case 1:
				return new Size(dis);
			case 2:
				return new DragPiece(dis);
			case 3:
				return new StreamRecord(dis);
			case 4:
				return new InputRecord(dis);
			default:
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 更新
	 */
	public void update()
	{
		
	}
}
