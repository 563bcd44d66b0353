/*
 * Plays one Sprite2 over the map. load returns null when dir + file is not a resource. init must
 * run before render, since it supplies the map and the pointer handler. render polls the pointer
 * and advances the sprite only while elapsed is below the current action's duration, then always
 * draws the map first and the sprite on top.
 */
package unnamed;

import core.MainCanvas;

/**
 * 選項選單的背景動畫 (dir 下的 Sprite2 檔)，播完停在最後一幀; 點擊畫面直接結束播放
 */
public final class OverlayImage
{
	/** 已播放的毫秒數 */
	public int elapsed;
	private Sprite2 sprite;
	private GameMap map;
	private PointerHandler pointer;

	/**
	 * @param dir 目錄
	 * @param file 檔名 (如 "3.bin")
	 * @return 沒有此檔時為 null
	 */
	public static OverlayImage load(String dir, String file)
	{
		if (OverlayImage.class.getResourceAsStream(dir + file) == null)
		{
			return null;
		}
		OverlayImage overlay = new OverlayImage();
		// Drops the last four characters as the extension, so "3.bin" loads the sprite named "3".
		overlay.sprite = Sprite2.load(file.substring(0, file.length() - 4), dir);
		return overlay;
	}

	public void init(GameMap map)
	{
		this.map = map;
		this.elapsed = 0;
		this.pointer = new PointerHandler(this);
	}

	/**
	 * 畫地圖與動畫，並推進播放
	 */
	public void render()
	{
		this.pointer.handleAction(-1);
		// Once elapsed reaches the duration, updates stop and the sprite keeps drawing whatever
		// frame it reached.
		if (this.elapsed < this.sprite.getDuration())
		{
			this.elapsed += MainCanvas.frameDelta;
			this.sprite.update(MainCanvas.frameDelta);
		}
		this.map.render(this.map.graphics);
		this.sprite.draw(this.map.graphics, 0, 0);
	}
}
