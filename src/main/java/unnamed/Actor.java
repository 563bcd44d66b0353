/*
 * Runs one character's actions as a small state machine. Subclasses implement update, setMode and
 * startAction, and use the shared helpers here to start a combo segment (beginAction), walk
 * (playFrames with a speed), strike once per segment, and go back to standing (clearState). The
 * body sprite is moved and turned by the move vector. During attacks, activeSprite switches to the
 * attack or skill sprite. strike scans the static CollisionChecker.entities list and damages
 * targets inside the rectangle that reach builds from the current facing. The constructor ends
 * with clearState, so every Actor starts out standing.
 */
package unnamed;

import core.MainCanvas;

/**
 * 角色動作的狀態機。actionType：0 站立、1 走路、2 單次動作、3 播放中、4 出手攻擊、5 停住、8 連擊；
 * phase 為連擊的段：1-4 連擊、5 蓄力完成、7 蓄力中。mode 為按鍵：0 點按、2 按住
 */
abstract class Actor
{
	/** 八方向面向（0 下、2 右、4 上、6 左）對應身體圖的朝向（0 左、1 右、2 上、3 下） */
	static final byte[] DIRECTION = {3, 1, 1, 2, 2, 0, 0, 3};

	/** 主角 */
	protected Level2 owner;
	/** 擁有此狀態機的角色 */
	CollisionChecker self;
	/** 身體圖：動作 0-3 為四個朝向的走路，4-7 為站立 */
	Sprite2 body;
	Sprite2 activeSprite, baseSprite, animA, animB;
	Painter baseFrame, activeFrame;
	byte actionType, phase, mode = -1, facing;
	short holdTimer, cooldown;
	boolean halfway;
	/** 移動向量，各為 -1、0、1 */
	int moveX, moveY;
	/**
	 * Angle in the same units toFacing takes (0 right, 90 down); runAction turns to it when the
	 * strike starts.
	 */
	int targetAngle;
	/** 走路速度，每秒像素 */
	int frameLength = 100;
	private int reachLength, reachBreadth;
	private boolean struck;

	Actor(Level2 owner, String bodyAnim, String underAnim, String overAnim, int reachLength, int reachBreadth)
	{
		this.owner = owner;
		this.body = Sprite2.load(bodyAnim, MainCanvas.manPath);
		this.activeSprite = this.baseSprite = this.body;
		if (underAnim != null)
		{
			this.animA = Sprite2.load(underAnim, MainCanvas.manPath);
		}
		if (overAnim != null)
		{
			this.animB = Sprite2.load(overAnim, MainCanvas.manPath);
		}
		this.reachLength = reachLength;
		this.reachBreadth = reachBreadth;
		// facing is still 0 here, so DIRECTION[0] = 3 turns the body down before clearState picks
		// the standing action.
		body.setDirection(DIRECTION[facing]);
		clearState();
	}

	public abstract boolean update(Callback context);

	public abstract boolean setMode(byte mode);

	public abstract void startAction(int action, int face, boolean flip);

	/** 改播技能 painter 的圖 */
	public void init(Painter painter, int action)
	{
		this.activeFrame = painter;
		this.activeSprite = Sprite2.load(painter.frameSprite, MainCanvas.manPath);
		this.activeSprite.setAction(action);
	}

	/** 單次動作播完一輪時為 true */
	public boolean onComplete(Callback context)
	{
		return activeSprite.update(MainCanvas.frameDelta);
	}

	public byte getFacing()
	{
		return facing;
	}

	public boolean isMoving()
	{
		return moveX != 0 || moveY != 0;
	}

	/** 連擊或蓄力中 */
	public boolean isBusy()
	{
		return actionType == 8;
	}

	/** 開始第 act 個動作：連擊播攻擊圖，其餘播身體。蓄力完成（5）的每一幀是一個面向 */
	void beginAction(int act, int face)
	{
		phase = (byte) act;
		facing = (byte) face;
		struck = false;
		// actionType must already be set before this call, because it decides whether the segment
		// plays on baseSprite (combo, 8) or on the body.
		activeSprite = actionType == 8 ? baseSprite : body;
		activeSprite.setAction(act);
		if (act == 5)
		{
			// In the charge-complete phase the frame index is the facing itself, so face 6 (left)
			// shows frame 6.
			activeSprite.setFrame(face);
		}
	}

	/** 依移動向量開始走路或轉向，沒有移動就站立 */
	void endPhase(Callback context)
	{
		if (isMoving())
		{
			actionType = 1;
			facing = toFacing(MathUtil.angleTo(moveX, moveY, 0, 0));
			body.setDirection(DIRECTION[facing]);
		}
		else
		{
			clearState();
		}
	}

	/** 依移動向量轉向，以每秒 speed 像素移動身體；腳下的格子不可走就不動 */
	void playFrames(Callback context, int speed)
	{
		facing = toFacing(MathUtil.angleTo(moveX, moveY, 0, 0));
		// The step is a whole number of pixels: speed 100 and a 33 ms frame give 3300 / 1000 = 3.
		// A product under 1000, such as 100 x 9, gives no motion at all.
		int step = (int) (speed * MainCanvas.frameDelta / 1000);
		int x = body.x + moveX * step;
		int y = body.y + moveY * step;
		// Only the foot point (bottom centre of the body at the new position) is tested. The body
		// moves only when getTile returns a tile there.
		if (context.getTile(x + body.getWidth() / 2, y + body.getHeight() - 1, (byte) 1) != null)
		{
			body.setPosition(x, y);
		}
	}

	/** 連擊的每一段在第一次呼叫時出手 */
	void playFrames(Callback context, Painter painter, int times)
	{
		activeFrame = painter;
		// struck limits each segment to one strike; beginAction and clearState reset it.
		if (!struck)
		{
			struck = true;
			strike(context, times);
		}
	}

	/** 朝 targetAngle 角度出手一次，攻擊圖播完就站立並冷卻一秒 */
	boolean runAction(Callback context)
	{
		if (!struck)
		{
			struck = true;
			facing = toFacing(targetAngle);
			activeSprite = baseSprite;
			activeSprite.setAction(1);
			strike(context, 1);
		}
		// True only on the frame the attack sprite finishes a loop. The one-second cooldown is set
		// after clearState, which does not touch cooldown.
		if (activeSprite.update(MainCanvas.frameDelta))
		{
			clearState();
			cooldown = 1000;
			return true;
		}
		return false;
	}

	/** 有連擊預約（halfway）時接下一段，否則收招 */
	boolean tryStartPhase(int next)
	{
		// A next of 0 ends the combo even when halfway is set.
		if (next != 0 && halfway)
		{
			beginAction(next, facing);
			return true;
		}
		clearState();
		return false;
	}

	void resetPhase()
	{
		holdTimer = 0;
		halfway = false;
	}

	/** 回到站立 */
	void clearState()
	{
		actionType = 0;
		phase = 0;
		activeFrame = null;
		activeSprite = body;
		struck = false;
		// Per the body layout, actions 4-7 are standing, so direction 3 (down) stands with action
		// 7.
		body.setAction(body.direction + 4);
	}

	boolean timeReached(int time, int limit)
	{
		return time >= limit;
	}

	/** 左右互換 */
	static int flipAction(int action)
	{
		// Swaps 0 with 1, 2 with 3, 4 with 5.
		return action ^ 1;
	}

	/** 角度（0 右、90 下）換成八方向面向（0 下、2 右、4 上、6 左） */
	static byte toFacing(int angle)
	{
		// The offset centres each 45-degree sector. For example, 90 gives 382 / 45 = 8 % 8 = 0
		// (down), 0 gives 10 % 8 = 2 (right), 180 gives 6 (left) and 270 gives 4 (up).
		return (byte) ((472 - angle) / 45 % 8);
	}

	/** 面前的攻擊範圍 {x, y, 寬, 高} */
	int[] reach()
	{
		int cx = body.x + body.getWidth() / 2;
		int cy = body.y + body.getHeight() / 2;
		// The box lies just outside the body on the facing side. For example, a body at (100, 50)
		// sized 20x30 with length 16 and breadth 24, facing right, gives {120, 53, 16, 24}.
		switch (DIRECTION[facing])
		{
		case 0:
			return new int[] {body.x - reachLength, cy - reachBreadth / 2, reachLength, reachBreadth};
		case 1:
			return new int[] {body.x + body.getWidth(), cy - reachBreadth / 2, reachLength, reachBreadth};
		case 2:
			return new int[] {cx - reachBreadth / 2, body.y - reachLength, reachBreadth, reachLength};
		default:
			return new int[] {cx - reachBreadth / 2, body.y + body.getHeight(), reachBreadth, reachLength};
		}
	}

	/** 攻擊範圍碰到 e */
	boolean inReach(CollisionChecker e)
	{
		int[] r = reach();
		// Strict comparisons mean boxes that only touch at an edge do not count as a hit.
		return r[0] < e.getX() + e.getWidth() && e.getX() < r[0] + r[2] && r[1] < e.getY() + e.getHeight() && e.getY() < r[1] + r[3];
	}

	/** 主角打範圍內的敵人，其他角色只打主角；傷害為等級乘 10 再乘 times */
	private void strike(Callback context, int times)
	{
		for (int i = CollisionChecker.entities.size() - 1; i >= 0; --i)
		{
			CollisionChecker e = (CollisionChecker) CollisionChecker.entities.elementAt(i);
			// When self is the owner, the targets are Spawn entities of type 1; otherwise only the
			// owner is a target. In both cases the target must be alive and in reach.
			if ((self == owner ? e instanceof Spawn && ((Spawn) e).type == 1 : e == owner) && e.hp > 0 && inReach(e))
			{
				if (self == owner)
				{
					owner.showHit(e);
				}
				// For example, level 3 with times 2 deals 60.
				e.hurt(context, self.level * 10 * times);
			}
		}
	}
}
