/*
 * Reads a width and then a height, each as a big-endian short, from the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 尺寸區塊
 */
public class Size extends Record
{
	public short width, height;

	public Size(DataInputStream dis) throws IOException
	{
		this.width = dis.readShort();
		this.height = dis.readShort();
	}
}
