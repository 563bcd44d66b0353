package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * 技能 (編號 17…), 由 ItemRegistry 從 /file/skill 讀入
 */
public final class Painter
{

	/**
	 * 共用的技能圖示, 每格 39x39
	 */
	private static Sprite icon;

	public String label;

	/**
	 * 需要的武器種類
	 */
	public byte kind;

	/**
	 * 2 表示不需要武器
	 */
	public byte state;

	/**
	 * 圖示格
	 */
	public byte frame;

	/**
	 * 動畫名稱 (/animation/man/)
	 */
	public String frameSprite;

	/**
	 * 取得共用的技能圖示
	 * @return 圖示, 以 setFrame 選格
	 */
	public static Sprite getIcon()
	{
		if (icon == null)
		{
			icon = SpriteFactory.createSprite("/images/icon/skill.png", 39, 39);
		}
		return icon;
	}
}
