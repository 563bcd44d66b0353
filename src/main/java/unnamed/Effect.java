/*
 * Base for scene effects kept in the static effects list; each draws at an offset and carries a
 * layer byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 場景上的效果，依 layer 分次畫
 */
public abstract class Effect
{
	public static Vector effects = new Vector();
	public byte layer;

	public abstract void draw(Graphics g, int x, int y);
}
