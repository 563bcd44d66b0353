/*
 * A script node that switches scenes: the constructor reads a scene name and a tile position.
 * execute reloads the current map object from that file, drops the old scene's items and every
 * entity except the first, places the hero on the tile, clears the pointer walk flags, fires a
 * trigger and stops the running script.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 換場景: 讀入 /file/scene/ 下的另一個場景，主角站到 (x, y) 那一格，並結束目前的腳本
 */
public final class SceneAction extends SceneNode
{
	private String name;
	private short x, y;

	public SceneAction(DataInputStream in) throws IOException
	{
		this.name = in.readUTF();
		this.x = in.readShort();
		this.y = in.readShort();
	}

	public final void execute(GameMap map, Collider c)
	{
		Callback scene = (Callback) map;
		Callback.sceneName = this.name;
		scene.load(this.name, Callback.open("/file/scene/" + this.name));
		// 舊場景掉在地上的物品和出現的角色不帶過去，主角留在第一位
		scene.itemSlots = new Object[scene.itemSlots.length];
		// Truncates to one element, so the hero must be at index 0 when this runs.
		CollisionChecker.entities.setSize(1);
		Level2 level = scene.getLevel();
		// 和開新遊戲時一樣: 水平置中在格子上，腳底對齊格子底
		level.setPosition(this.x + (scene.tileWidth - level.getWidth()) / 2, this.y + scene.tileHeight - level.getHeight());
		// 點擊開始的步行路徑屬於舊場景
		PointerHandler.approaching = false;
		PointerHandler.walking = false;
		scene.triggerAt(-2, 0, 0);
		// Clearing this ends the current script, whose remaining nodes belong to the old scene.
		Collider.running = false;
	}
}
