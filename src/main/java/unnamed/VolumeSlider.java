package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 音量調整: 左右鍵改變格數，音量為格數乘 scale; 確認鍵或軟鍵結束
 */
public final class VolumeSlider
{
	private GameCanvas canvas;
	private Graphics graphics;
	private int level;
	private int steps;
	private int scale;
	private int x, y;
	private boolean done;

	/**
	 * @param canvas 畫布
	 * @param g 繪圖物件
	 * @param player 目前的音樂，可為 null (音量經由 GameMap.setMusicVolume 設定)
	 * @param level 目前格數
	 * @param steps 格數的個數 (0 到 steps - 1)
	 * @param scale 每格的音量
	 */
	public VolumeSlider(GameCanvas canvas, Graphics g, MusicPlayer player, int level, int steps, int scale)
	{
		this.canvas = canvas;
		this.graphics = g;
		this.level = level;
		this.steps = steps;
		this.scale = scale;
	}

	public void setLocation(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public boolean isDone()
	{
		return this.done;
	}

	/**
	 * 讀一次按鍵並畫出格子
	 */
	public void update()
	{
		int key = this.canvas.getKeyStates();
		if (key == GameCanvas.LEFT_PRESSED && this.level > 0)
		{
			GameMap.setMusicVolume(--this.level * this.scale);
		}
		else if (key == GameCanvas.RIGHT_PRESSED && this.level < this.steps - 1)
		{
			GameMap.setMusicVolume(++this.level * this.scale);
		}
		else if (key == GameCanvas.FIRE_PRESSED || key == -1111101 || key == -1111102)
		{
			this.done = true;
		}
		for (int i = 1; i < this.steps; i++)
		{
			this.graphics.setColor(i <= this.level ? 0xF0C040 : 0x604830);
			this.graphics.fillRect(this.x + (i - 1) * 10, this.y + 12 - i * 2, 7, i * 2);
		}
	}
}
