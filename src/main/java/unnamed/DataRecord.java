/*
 * A Record whose constructor reads nothing from the stream it is given.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 資料區塊（沒有內容）
 */
public class DataRecord extends Record
{

	public DataRecord(DataInputStream dis)
	{
	}
}
