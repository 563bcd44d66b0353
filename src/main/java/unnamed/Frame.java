package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 裝備 (編號 12…), 由 ItemRegistry 從 /file/equip 讀入
 */
public final class Frame
{

	/**
	 * 裝備圖示表: 每種類一列, 每格 39x39
	 */
	private static Image sheet;

	/**
	 * 已切出的圖示
	 */
	private static Hashtable sprites = new Hashtable();

	public int typeId;

	/**
	 * 0-3 武器, 4 盾, 5-7 飾品
	 */
	public byte kind;

	/**
	 * 圖示格
	 */
	public byte frame;
	public String name;
	public String description;

	/**
	 * 武器動畫名稱 (/animation/man/)
	 */
	public String imagePath;
	public boolean active;

	public boolean isActive()
	{
		return active;
	}

	/**
	 * 取得一種裝備的單格圖示
	 * @param kind 種類 (圖示表的列)
	 * @param frame 圖示格 (圖示表的行)
	 * @return 單格圖示
	 */
	public static Sprite createSprite(int kind, int frame)
	{
		Integer key = new Integer((kind << 8) + frame);
		Sprite sprite = (Sprite) sprites.get(key);
		if (sprite == null)
		{
			if (sheet == null)
			{
				sheet = SpriteFactory.loadImage("/images/icon/equip.png");
			}
			sprite = new Sprite(Image.createImage(sheet, frame * 39, kind * 39, 39, 39, Sprite.TRANS_NONE));
			sprites.put(key, sprite);
		}
		return sprite;
	}
}
