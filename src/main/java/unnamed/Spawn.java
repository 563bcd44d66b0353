/*
 * A spawn point that shows a placeholder sprite until its first update. Then it reads a role by
 * type, builds an NPC or enemy actor, moves the placeholder's position onto the actor's body and
 * swaps the sprite. Each update after that, an enemy steers toward the hero's feet and attacks or
 * waits when in reach, before the base update runs.
 */
package unnamed;

import core.MainCanvas;

/**
 * 出怪點：第一次更新時依 type 變成 NPC（0，角色紀錄 1303001）或敵人（1，角色紀錄 1302001）
 */
public class Spawn extends CollisionChecker
{
	/** 八方向面向，0 到 7 */
	public byte direction;
	public byte type;
	private Level2 hero;

	public Spawn(Level2 hero, int x, int y)
	{
		this.hero = hero;
		sprite = Sprite2.load("spawn", MainCanvas.manPath);
		sprite.setPosition(x, y);
	}

	/**
	 * 敵人走向主角，主角在攻擊範圍內且冷卻結束時出手（actionType 4）
	 */
	public void update(Callback scene)
	{
		if (actor == null)
		{
			// 載入場景時的腳本放出的角色，那時主角還沒有
			hero = scene.getLevel();
			// Type 0 uses the NPC role and any other value the enemy role, matching the actor
			// chosen below.
			readRole(type == 0 ? 1303001 : 1302001);
			if (type == 0)
			{
				actor = new NpcActor(hero, defaultAnim, reachWidth, reachHeight);
			}
			else
			{
				// 敵人的 secondaryAnim 是名牌
				actor = new EnemyActor(hero, defaultAnim, null, null, secondaryAnim, reachWidth, reachHeight);
			}
			actor.self = this;
			actor.frameLength = 50;
			actor.facing = direction;
			actor.body.setDirection(Actor.DIRECTION[direction]);
			actor.clearState();
			// The position is copied before the swap, so the actor appears where the placeholder
			// stood.
			actor.body.setPosition(sprite.x, sprite.y);
			sprite = actor.body;
		}
		// Chasing stops while the hero is down, while an attack runs, or while actionType is
		// already 4.
		if (type == 1 && hero.hp > 0 && !actor.isBusy() && actor.actionType != 4)
		{
			int dx = hero.getX() + hero.getWidth() / 2 - getX() - getWidth() / 2;
			int dy = hero.getY() + hero.getHeight() - getY() - getHeight();
			// A 2 px dead zone prevents jitter: dx 10 gives 1, dx -2 gives 0, dx -3 gives -1.
			actor.moveX = dx > 2 ? 1 : (dx < -2 ? -1 : 0);
			actor.moveY = dy > 2 ? 1 : (dy < -2 ? -1 : 0);
			if (actor.inReach(hero))
			{
				// In reach, a zero cooldown starts an attack; otherwise the enemy stands still
				// instead of walking into the hero.
				if (actor.cooldown == 0)
				{
					actor.actionType = 4;
				}
				else
				{
					actor.moveX = 0;
					actor.moveY = 0;
				}
			}
		}
		super.update(scene);
	}

	/** 倒下：離開場景，身上的物品掉在原地 */
	protected void defeated(Callback scene)
	{
		entities.removeElement(this);
		// Each unit drops separately: a slot holding item 5 with count 3 drops three copies at
		// this spot. Slots with count 0 drop nothing.
		for (int i = 0; i < inventory.entries[0].length; ++i)
		{
			for (int k = 0; k < inventory.entries[1][i]; ++k)
			{
				scene.dropItem(Callback.itemRegistry.loadById(inventory.entries[0][i], false), getX(), getY());
			}
		}
	}
}
