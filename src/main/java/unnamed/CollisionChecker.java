/*
 * A character on the scene. Its position and size come from its sprite, its stats and inventory
 * from a /file/role record, and its actions from an Actor. All characters sit in the static
 * entities list, which Actor.strike scans for targets. update runs the actor each frame, hurt
 * lowers hp to no less than 0 and calls defeated, and the draw methods paint the body, attack
 * sprite, shadow and health bar. isBlocked combines the map's collision value with solid
 * Colliders.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 場景上的角色：位置即其身體圖的位置，動作由 actor 執行
 */
public class CollisionChecker implements Entity
{
	/** 場景上所有角色，主角在第 0 個 */
	public static Vector entities = new Vector();
	public Sprite2 sprite;
	public Actor actor;
	public PlayerInventory inventory;
	public int depth;
	public int energy, fastTimer, slowTimer;
	/** 頭上的 TitleIcon */
	public Vector children = new Vector();
	public int hp, mp, level;
	public int maxHp, maxMp;
	public String defaultAnim, alternateAnim, secondaryAnim;
	public boolean overlayDisabled, interactReady;
	protected int reachWidth, reachHeight, rate;

	/**
	 * 從 /file/role 讀出角色紀錄 id，身上物品即紀錄末尾的 PlayerInventory 區塊
	 */
	protected final void readRole(int id)
	{
		try
		{
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/file/role"));
			// Every record is fully read, inventory included, to reach the next one, so the fields
			// are overwritten each time. If no record matches id, the last record's values stay.
			for (int n = in.readShort(); n > 0; --n)
			{
				int recordId = in.readInt();
				defaultAnim = in.readUTF();
				alternateAnim = in.readUTF();
				secondaryAnim = in.readUTF();
				reachWidth = in.readShort();
				reachHeight = in.readShort();
				hp = maxHp = in.readInt();
				mp = maxMp = in.readInt();
				level = in.readInt();
				rate = in.readInt();
				overlayDisabled = in.readBoolean();
				interactReady = in.readBoolean();
				inventory = new PlayerInventory(in);
				if (recordId == id)
				{
					break;
				}
			}
			in.close();
		}
		catch (Exception e)
		{
			// On a read failure the fields keep whatever was read so far.
			e.printStackTrace();
		}
	}

	public Sprite2 getSprite()
	{
		return sprite;
	}

	public int getX()
	{
		return sprite.x;
	}

	public int getY()
	{
		return sprite.y;
	}

	public int getWidth()
	{
		return sprite.getWidth();
	}

	public int getHeight()
	{
		return sprite.getHeight();
	}

	public int getRate()
	{
		return rate;
	}

	/** 慢速回復的量（生命） */
	public int getSlowAmount()
	{
		return hp;
	}

	/** 快速回復的量（法力） */
	public int getFastAmount()
	{
		return mp;
	}

	public void adjustSlow(int amount)
	{
		// Capped at maxHp; there is no lower bound here.
		hp = Math.min(hp + amount, maxHp);
	}

	public void adjustFast(int amount)
	{
		mp = Math.min(mp + amount, maxMp);
	}

	/**
	 * 每格畫面由 GameScreen 呼叫；走路中沒有移動向量時（actor 回報 true）就站立
	 */
	public void update(Callback scene)
	{
		// Goes back to standing only when the actor reports true while walking (actionType 1).
		if (actor != null && actor.update(scene) && actor.actionType == 1)
		{
			actor.clearState();
		}
	}

	/**
	 * 受到攻擊：生命歸零時 defeated 處理倒下
	 */
	public void hurt(Callback scene, int damage)
	{
		// defeated runs whenever the result is 0, including a further hit on a character already
		// at 0.
		hp = Math.max(hp - damage, 0);
		if (hp == 0)
		{
			defeated(scene);
		}
	}

	protected void defeated(Callback scene)
	{
	}

	/**
	 * 畫身體；攻擊中再把攻擊圖畫在攻擊範圍上
	 */
	public void draw(Graphics g, int x, int y)
	{
		sprite.draw(g, x, y);
		// Draws the attack sprite only while the actor uses a sprite other than the body, centred
		// on the reach box. For example, box {120, 53, 16, 24} with a 32x32 sprite puts it at
		// (112, 49).
		if (actor != null && actor.activeSprite != sprite)
		{
			int[] r = actor.reach();
			actor.activeSprite.setPosition(r[0] + (r[2] - actor.activeSprite.getWidth()) / 2, r[1] + (r[3] - actor.activeSprite.getHeight()) / 2);
			actor.activeSprite.draw(g, x, y);
		}
	}

	/** 腳下的影子 */
	public void drawShadow(Graphics g, int x, int y)
	{
		g.setColor(0x202020);
		// An ellipse half the body's width, centred, 6 high, starting 4 px above the bottom.
		g.fillArc(getX() + x + getWidth() / 4, getY() + y + getHeight() - 4, getWidth() / 2, 6, 0, 360);
	}

	/** 生命未滿時畫出生命條 */
	public void drawOverlay(Graphics g, int x, int y)
	{
		if (hp < maxHp)
		{
			g.setColor(0x400000);
			g.fillRect(getX() + x, getY() + y - 5, getWidth(), 3);
			g.setColor(0xE02020);
			// The red part scales with hp: 30 wide at 15/60 hp gives 7 px.
			g.fillRect(getX() + x, getY() + y - 5, getWidth() * hp / maxHp, 3);
		}
	}

	/**
	 * 地圖格 (x, y) 不可走：地圖碰撞值非 0，或有會擋路的物件蓋住該格
	 */
	public static boolean isBlocked(GameMap m, int x, int y)
	{
		if (m.collisionAt((short) x, (short) y) != 0)
		{
			return true;
		}
		for (int i = 0; i < m.objects.length; ++i)
		{
			Collider o = m.objects[i];
			// x, y are the pixel corner of a tile; the object blocks if it overlaps that
			// tile-sized rectangle.
			if (o.blocks(m) && x < o.x + o.width && o.x < x + m.tileWidth && y < o.y + o.height && o.y < y + m.tileHeight)
			{
				return true;
			}
		}
		return false;
	}

	/** 把點 from 複製到 to */
	public static void copyPoint(int[] from, int[] to)
	{
		to[0] = from[0];
		to[1] = from[1];
	}
}
