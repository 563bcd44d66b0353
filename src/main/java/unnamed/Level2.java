/*
 * The player character: create builds it from a role record, optionally restores saved stats and
 * inventory, then creates a PlayerActor and makes the actor's body the hero's sprite. save writes
 * those same fields in the order create reads them back. Input arrives through move and
 * applyAction, which only set the actor's move vector, mode and facing. update then hands off to
 * the base update, recomputes the foot point and runs up to four timed hit effects that showHit
 * starts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import core.ActorState;
import core.AnimationPlayer;
import core.MainCanvas;

/**
 * 主角：走路與攻擊由 PlayerActor 執行
 */
public class Level2 extends CollisionChecker
{
	/** 身體圖朝向（0 左、1 右、2 上、3 下）對應的八方向面向 */
	private static final byte[] FACING = {6, 2, 4, 0};

	/** 走路速度，每秒像素；GameScreen 每格設為 100 */
	public int speed = 100;
	/** move 走了一步時為 true，這一格不再處理攻擊 */
	public boolean actionDone;
	/** 腳下的點 */
	public int[] cursorPoint = new int[2];
	/** 擊中效果 */
	private ActorState[] actorStates = new ActorState[4];
	private boolean snapView;

	/**
	 * in 為 null 時從角色紀錄 id 建立新主角，否則再讀回 save 寫出的資料
	 */
	public static Level2 create(DataInputStream in, int id) throws IOException
	{
		Level2 hero = new Level2();
		// The role record supplies the defaults first, so the saved values read below override
		// them rather than being overwritten.
		hero.readRole(id);
		if (in != null)
		{
			// The read order hp, mp, level, maxHp, maxMp, interactReady, inventory must match the
			// write order in save exactly.
			hero.hp = in.readInt();
			hero.mp = in.readInt();
			hero.level = in.readInt();
			hero.maxHp = in.readInt();
			hero.maxMp = in.readInt();
			hero.interactReady = in.readBoolean();
			hero.inventory = new PlayerInventory(in);
		}
		// Built after the stats are final. The sprite below is then the actor's body, so
		// setPosition and getFacing act on what the actor moves.
		hero.actor = new PlayerActor(hero, hero.defaultAnim, null, null, hero.reachWidth, hero.reachHeight);
		hero.actor.self = hero;
		hero.sprite = hero.actor.body;
		for (int i = 0; i < hero.actorStates.length; ++i)
		{
			// Each slot gets its own player on the actor's base sprite, so up to four hit effects
			// can play at the same time.
			hero.actorStates[i] = new ActorState(new AnimationPlayer(hero.actor.baseSprite, false));
		}
		return hero;
	}

	public void save(DataOutputStream out) throws IOException
	{
		out.writeInt(hp);
		out.writeInt(mp);
		out.writeInt(level);
		out.writeInt(maxHp);
		out.writeInt(maxMp);
		out.writeBoolean(interactReady);
		inventory.save(out);
	}

	/** 設定移動向量，實際的移動（遇到不可走的格子就不動）在更新時由 actor 做 */
	public void move(byte action, int dx, int dy)
	{
		actor.moveX = dx;
		actor.moveY = dy;
		actor.frameLength = speed;
		// True only when a move vector is set and no attack is running, so a busy actor never
		// counts as having stepped.
		actionDone = actor.isMoving() && !actor.isBusy();
	}

	/** -1 無、0 點按、2 按住 */
	public void applyAction(byte mode)
	{
		// Facing is refreshed only while idle, so an attack already under way keeps the direction
		// it started with.
		if (!actor.isBusy())
		{
			actor.facing = getFacing();
		}
		actor.setMode(mode);
	}

	/** 攻擊中不能走，蓄力完成（phase 5）時可以 */
	public boolean canMove()
	{
		return !actor.isBusy() || actor.phase == 5;
	}

	public boolean isBusy()
	{
		return actor.isBusy();
	}

	/** 3：倒下，不讀按鍵 */
	public int getState()
	{
		// Only an hp of exactly 0 reports state 3; every other value reports 0.
		return hp == 0 ? 3 : 0;
	}

	/** 0 下、2 右、4 上、6 左 */
	public byte getFacing()
	{
		return FACING[sprite.direction];
	}

	/** 身體圖，給選單另建一份 */
	public Sprite2 getSpriteData()
	{
		return sprite;
	}

	public void setPosition(int x, int y)
	{
		sprite.setPosition(x, y);
	}

	/** 下一次更新時鏡頭直接對準主角 */
	public void centerOn(int x, int y)
	{
		snapView = true;
	}

	public ActorState[] getActorStates()
	{
		return actorStates;
	}

	public void applyInteractReady(boolean ready)
	{
		interactReady = ready;
	}

	/** 提高生命上限 */
	public void applyPrimaryEffect(int amount)
	{
		maxHp += amount;
		// A negative amount can drop maxHp below hp, so hp is clamped: maxHp 100, hp 100, amount
		// -20 gives maxHp 80, hp 80. A positive amount leaves hp unchanged.
		hp = Math.min(hp, maxHp);
	}

	/** 提高法力上限 */
	public void applySecondaryEffect(int amount)
	{
		maxMp += amount;
		mp = Math.min(mp, maxMp);
	}

	public void update(Callback scene)
	{
		if (snapView)
		{
			// The flag is consumed here, so the snap happens on one update only.
			scene.viewSnapped = true;
			snapView = false;
		}
		// 點地圖走路結束後回到站立
		if (actor.actionType == 0 && sprite.action < 4 && !PointerHandler.approaching && !PointerHandler.walking)
		{
			actor.clearState();
		}
		super.update(scene);
		// Taken after the base update moves the hero, as the bottom-center point: x 40, width 24,
		// y 60, height 32 gives (52, 92).
		cursorPoint[0] = getX() + getWidth() / 2;
		cursorPoint[1] = getY() + getHeight();
		for (int i = 0; i < actorStates.length; ++i)
		{
			if (actorStates[i].active)
			{
				actorStates[i].body.update(MainCanvas.frameDelta);
				actorStates[i].timer += MainCanvas.frameDelta;
				// Time accumulates from frameDelta, so an effect ends on the first update that
				// reaches 300 ms, which may be slightly later than 300.
				if (actorStates[i].timer >= 300)
				{
					actorStates[i].stop(true);
				}
			}
		}
	}

	/** 在擊中的角色身上播 0.3 秒攻擊效果 */
	void showHit(CollisionChecker target)
	{
		// Uses the first idle slot. If all four are active, this hit shows no effect.
		for (int i = 0; i < actorStates.length; ++i)
		{
			if (!actorStates[i].active)
			{
				actorStates[i].timer = 0;
				actorStates[i].body.level = actor.baseSprite;
				actorStates[i].start(actor.baseFrame, actor.facing, target.getX(), target.getY());
				return;
			}
		}
	}

	/** 主角倒下：場景開始倒數，之後 GameScreen 顯示遊戲結束 */
	protected void defeated(Callback scene)
	{
		// The move vector is cleared so the actor stops walking once the scene's countdown starts.
		actor.moveX = 0;
		actor.moveY = 0;
		scene.countdownActive = true;
	}
}
