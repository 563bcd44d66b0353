/*
 * Adds MainCanvas.frameDelta to the static time on each tick call.
 */
package unnamed;

import core.MainCanvas;

/**
 * 遊戲時鐘
 */
public final class Clock
{
	/** 場景中經過的毫秒 */
	public static long time;

	/** 每格畫面加上這一格的時間 */
	public static void tick()
	{
		time += MainCanvas.frameDelta;
	}
}
