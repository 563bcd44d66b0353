package unnamed;

/**
 * 位元組工具
 */
public final class ByteUtil
{
	/**
	 * PNG 的 CRC-32
	 * @param data 資料
	 * @param off 起點
	 * @param len 長度
	 */
	public static int checksum(byte[] data, int off, int len)
	{
		int crc = 0xFFFFFFFF;
		for (int i = off; i < off + len; i++)
		{
			crc ^= data[i] & 0xFF;
			for (int k = 0; k < 8; k++)
			{
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xEDB88320 : crc >>> 1;
			}
		}
		return ~crc;
	}
}
