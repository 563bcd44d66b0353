/*
 * Builds a record without reading any bytes from the given stream.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 資料流區塊（沒有內容）
 */
public class StreamRecord extends Record
{

	public StreamRecord(DataInputStream dis)
	{
	}
}
