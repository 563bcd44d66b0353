package unnamed;

/**
 * 選單版面的一項: 1 圖, 2 選項清單
 */
public final class MenuItem
{
	public byte kind;
	public int x, y, width, height;
	public int color;
	private Sprite2 sprite;

	/**
	 * 圖 (kind 1)，沒有時為 null
	 */
	public Sprite2 getSprite()
	{
		return this.sprite;
	}

	/**
	 * 相對畫面的位置: 負值由右邊算起
	 */
	public int getX(int screenWidth)
	{
		return this.x < 0 ? screenWidth + this.x : this.x;
	}

	/**
	 * 相對畫面的位置: 負值由下邊算起
	 */
	public int getY(int screenHeight)
	{
		return this.y < 0 ? screenHeight + this.y : this.y;
	}
}
