/*
 * Draws the hero's health and mana bars and level text, and handles the # and * keys. shownHp
 * trails hp downward one point per update, and the white part drawn under the red bar shows recent
 * damage.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 主角的生命、法力與等級
 */
public final class Hud
{
	private Graphics graphics;
	private Level2 hero;
	/** 生命條上慢慢追上目前生命的部分 */
	private int shownHp;

	public Hud(Graphics graphics, Level2 hero)
	{
		this.graphics = graphics;
		this.hero = hero;
		this.shownHp = hero.hp;
	}

	public void update()
	{
		// Drops by 1 while above hp, otherwise jumps to hp, so healing shows at once. For example,
		// 50 against 40 takes 10 updates.
		shownHp = shownHp > hero.hp ? shownHp - 1 : hero.hp;
	}

	public void draw(int x, int y)
	{
		Graphics g = graphics;
		g.setColor(0x400000);
		g.fillRect(x + 4, y + 4, 80, 5);
		g.setColor(0xFFFFFF);
		// Bars are 80 px: hp 30 of 60 gives 40 px.
		g.fillRect(x + 4, y + 4, 80 * shownHp / hero.maxHp, 5);
		g.setColor(0xE02020);
		g.fillRect(x + 4, y + 4, 80 * hero.hp / hero.maxHp, 5);
		g.setColor(0x000040);
		g.fillRect(x + 4, y + 11, 80, 3);
		g.setColor(0x4060FF);
		g.fillRect(x + 4, y + 11, 80 * hero.mp / hero.maxMp, 3);
		g.setColor(0xFFFFFF);
		g.drawString("Lv" + hero.level + " " + hero.hp + "/" + hero.maxHp, x + 4, y + 16, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * 35（#）換另一組快捷欄；42（*）用快捷欄 6 的物品；49 的攻擊由 GameScreen.nextAction 交給主角
	 */
	public void handleKey(int key)
	{
		PlayerInventory inventory = hero.inventory;
		if (key == Canvas.KEY_POUND)
		{
			// Toggles between rows 0 and 1.
			inventory.activeRow = (byte) (1 - inventory.activeRow);
			inventory.refresh();
		}
		else if (key == Canvas.KEY_STAR)
		{
			// Uses slot 6 of the active row only if it holds an id above 0 and the inventory has
			// at least one.
			int id = inventory.slotIds[inventory.activeRow][6];
			if (id > 0 && inventory.hasItem(id, 1))
			{
				ItemIcon item = Callback.itemRegistry.loadItemIcon(id, false);
				hero.hp += item.hpGain;
				hero.mp += item.mpGain;
				hero.applyPrimaryEffect(item.primaryEffect);
				hero.applySecondaryEffect(item.secondaryEffect);
				inventory.removeFromInventory(item, 1);
			}
		}
	}
}
