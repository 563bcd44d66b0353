package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * 道具 (編號 11…), 由 ItemRegistry 從 /file/item 讀入
 */
public final class ItemIcon
{

	/**
	 * 共用的道具圖示, 每格 39x39
	 */
	private static Sprite icon;

	public int itemId;
	public String name;
	public String description;

	/**
	 * 圖示格
	 */
	public byte frame;
	public boolean usable;
	public boolean discardable;
	public int hpGain;
	public int mpGain;
	public int requiredLevel;
	public int primaryEffect;
	public int secondaryEffect;
	public int price;

	/**
	 * 取得共用的道具圖示
	 * @return 圖示, 以 setFrame 選格
	 */
	public static Sprite getIcon()
	{
		if (icon == null)
		{
			icon = SpriteFactory.createSprite("/images/icon/item.png", 39, 39);
		}
		return icon;
	}
}
