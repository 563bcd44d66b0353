/*
 * Work that is advanced by elapsed time, painted, and polled for completion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GameMap.runTasks 逐幀執行的工作
 */
public interface Task
{
	void update(long delta);

	void paint(Graphics g);

	boolean isFinished();
}
