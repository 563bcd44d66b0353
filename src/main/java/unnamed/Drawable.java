package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 可繪製物件
 */
public interface Drawable
{

	/**
	 * 繪製
	 * @param g 繪圖物件
	 */
	void draw(Graphics g);
}
