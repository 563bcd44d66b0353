package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * 角色的狀態圖標
 */
public final class TitleIcon
{
	/**
	 * This sprite is shared by all instances and created only by getIcon(), so draw needs getIcon
	 * to have run first.
	 */
	private static Sprite icon;
	public long timeStamp;
	public boolean dirty;

	/**
	 * 在指定座標上繪製
	 * @param g 繪圖設備
	 * @param x 座標X
	 * @param y 座標Y
	 */
	public final void draw(Graphics g, int x, int y)
	{
		icon.setFrame(0);
		icon.setPosition(x, y);
		icon.paint(g);
	}
	
	/**
	 * 取得狀態圖標
	 */
	public static Sprite getIcon()
	{
		if (icon == null)
		{
			// Loaded once, on first use.
			icon = SpriteFactory.createSprite("/images/title/state_icon.png", 15, 20);

		}
		return icon;
	}
}
