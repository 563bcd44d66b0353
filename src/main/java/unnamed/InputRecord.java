/*
 * A Record whose constructor reads nothing from the stream it is given.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 輸入區塊（沒有內容）
 */
public class InputRecord extends Record
{

	public InputRecord(DataInputStream dis)
	{
	}
}
