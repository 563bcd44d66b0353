package unnamed;

/**
 * 數學工具
 */
public final class MathUtil
{
	/**
	 * 兩點距離
	 */
	public static float distance(float x1, float y1, float x2, float y2)
	{
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	/**
	 * 無條件進位的除法
	 */
	public static int ceilDiv(int a, int b)
	{
		return (a + b - 1) / b;
	}

	/**
	 * 十進位位數，0 為 1 位
	 */
	public static int digitCount(int n)
	{
		return String.valueOf(n).length();
	}

	/**
	 * (x1-x2, y1-y2) 的角度，0 朝右、90 朝下（螢幕座標），範圍 0 到 359
	 */
	public static int angleTo(int x1, int y1, int x2, int y2)
	{
		float dx = x1 - x2, dy = y1 - y2;
		float ax = Math.abs(dx), ay = Math.abs(dy);
		if (ax == 0 && ay == 0)
		{
			return 0;
		}
		// CLDC 沒有 atan：atan(t) 約為 45t + 15.64t(1-t) 度，0 <= t <= 1
		float t = Math.min(ax, ay) / Math.max(ax, ay);
		float a = 45 * t + 15.64f * t * (1 - t);
		if (ay > ax)
		{
			a = 90 - a;
		}
		if (dx < 0)
		{
			a = 180 - a;
		}
		if (dy < 0)
		{
			a = 360 - a;
		}
		return wrap((int) (a + 0.5f));
	}

	/**
	 * 角度換算到 0 到 359
	 */
	public static int wrap(int angle)
	{
		return (angle % 360 + 360) % 360;
	}
}
