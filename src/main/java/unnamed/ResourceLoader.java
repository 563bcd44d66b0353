package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * 資源與存檔工具
 */
public final class ResourceLoader
{

	/**
	 * 讀取文字檔, one entry per line without its line break.
	 * @return 各行; an empty array when the file is missing, never null
	 */
	public static String[] readLines(String path, String encoding)
	{
		Vector lines = new Vector();
		try
		{
			InputStream in = ResourceLoader.class.getResourceAsStream(path);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
			{
				bytes.write(b);
			}
			in.close();
			String text = new String(bytes.toByteArray(), encoding);
			int start = 0;
			while (start < text.length())
			{
				int end = text.indexOf('\n', start);
				if (end == -1)
				{
					end = text.length();
				}
				String line = text.substring(start, end);
				if (line.endsWith("\r"))
				{
					line = line.substring(0, line.length() - 1);
				}
				lines.addElement(line);
				start = end + 1;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * 是否有存檔: the store exists and holds records. A missing store is not created.
	 */
	public static boolean recordExists(String name)
	{
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].equals(name))
			{
				try
				{
					RecordStore store = RecordStore.openRecordStore(name, false);
					int count = store.getNumRecords();
					store.closeRecordStore();
					return count > 0;
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * 寫入存檔記錄 id, adding records until it exists.
	 * @throws IOException 寫入失敗
	 */
	public static void writeRecord(String name, byte[] data, int id) throws IOException
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);
			while (store.getNextRecordID() <= id)
			{
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			throw new IOException(e.toString());
		}
	}

	/**
	 * 兩矩形是否相交; touching edges count.
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}
}
