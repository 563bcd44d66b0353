/*
 * Gives a sprite and an x, y position; CollisionChecker implements it.
 */
package unnamed;

/**
 * 地圖上可被鏡頭跟隨的物件
 */
public interface Entity
{
	Sprite2 getSprite();

	int getX();

	int getY();
}
