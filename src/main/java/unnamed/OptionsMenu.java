/*
 * Draws and drives the system options page of the item menu: save, music volume and exit. reset is
 * called once per frame; it both paints and handles input, reading owner.lastKeys and clearing it
 * to 0 at the end so each key acts once. The active flag tracks focus. Without focus, left, right
 * and keys 1 and 3 move owner.menuInput to the neighbouring page through owner.inputHandler, and
 * FIRE takes focus. With focus, up and down cycle the three items and left and right step the
 * volume. select offers a separate path that opens an exit confirmation before quitting.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import core.MainCanvas;

/**
 * 遊戲系統選項
 */
public final class OptionsMenu implements Pausable
{

	/**
	 * 選項文字
	 */
	private String[] labels;
	
	/**
	 * 現在選中的元素
	 */
	public byte selected;
	
	/**
	 * 控制音量的圖標
	 */
	private Sprite volumeIcon, volumeBar;
	public Sprite sysItem;
	public int x, y;
	private Sprite arrow;
	
	/**
	 * 外框
	 */
	private Sprite frame;
	public boolean showExit;
	public byte exitChoice;
	
	/**
	 * 離開遊戲按鈕的座標
	 */
	public int exitX, exitY;
	private Sprite exitWord;
	private boolean active;
	
	/**
	 * 遊戲系統介面
	 */
	private final ItemMenuScreen owner;
	
	/**
	 * 遊戲系統選項
	 * @param itemMenu 遊戲系統介面
	 */
	public OptionsMenu(ItemMenuScreen itemMenu)
	{
		owner = itemMenu;
		labels = new String[] {"儲存進度", "音樂音量", "離開遊戲"};
		selected = 0;
		volumeIcon = SpriteFactory.loadSprite("/images/volume.png");
		Image image = SpriteFactory.loadImage("/images/volume_bar.png");
		volumeBar = new Sprite(image, image.getWidth() / 6, image.getHeight());
		image = SpriteFactory.loadImage("/images/interface1/sysitem.png");
		// The sheet is two columns by three rows; item i uses frame i * 2 when plain and i * 2 + 1
		// when highlighted.
		sysItem = SpriteFactory.createSprite(image, image.getWidth() / 2, image.getHeight() / 3);
		arrow = SpriteFactory.loadSprite("/images/interface1/vol_arrow.png");
		image = SpriteFactory.loadImage("/images/interface1/new_frame.png");
		frame = SpriteFactory.createSprite(image, image.getWidth() / 3, image.getHeight() / 3);
		exitWord = SpriteFactory.loadSprite("/images/interface1/exit_word.png");
		System.gc();
	}
	
	/* (非 Javadoc)
	 * @see unnamed.Pausable#isDone()
	 */
	public final boolean isDone()
	{
		// Returns the focus flag, which is set by setActive and by the first FIRE.
		return active;
	}

	/* (非 Javadoc)
	 * @see unnamed.Pausable#reset()
	 */
	public final void reset()
	{
		int menuX = owner.getMenuX(), menuY = owner.getMenuY();
		// Centres the items inside the owner menu width, shifted one pixel right, and centres each
		// one in a 37-pixel row starting 80 pixels below the menu top.
		x = menuX + (owner.getMenuWidth() - sysItem.getWidth()) / 2 + 1;
		y = menuY + 80 + (37 - sysItem.getHeight()) / 2;
		for (int i = 0; i < labels.length; i++)
		{
			if (active && i == selected)
			{
				// While sound is enabled, the save item is greyed with its plain frame even when
				// selected, matching the save refusal in the FIRE handler.
				if (selected == 0 && GameMap.soundEnabled)
				{
					owner.graphics.setColor(100, 100, 100);
					sysItem.setFrame(i * 2);
				}
				else
				{
					owner.graphics.setColor(32, 10, 0);
					sysItem.setFrame(i * 2 + 1);
				}
			}
			else
			{
				if (i == 0 && GameMap.soundEnabled)
				{
					owner.graphics.setColor(100, 100, 100);
					sysItem.setFrame(i * 2);
				}
				else
				{
					owner.graphics.setColor(136, 91, 65);
					sysItem.setFrame(i * 2);
				}
			}
			sysItem.setPosition(x, y + i * 37);
			sysItem.paint(owner.graphics);
		}
		if (selected == 1)
		{
			// Panel size is the icon size plus 8 pixels per side; a size not divisible by 8 grows
			// by an eighth, so a 50-pixel icon gives 66, then 66 + 8 = 74.
			int panelWidth = volumeIcon.getWidth() + 16;
			if (panelWidth % 8 != 0)
			{
				panelWidth += panelWidth / 8;
			}
			int panelHeight = volumeIcon.getHeight() + 16;
			if (panelHeight % 8 != 0)
			{
				panelHeight += panelHeight / 8;
			}
			int panelX = (MainCanvas.screenWidth - panelWidth) / 2;
			int panelY = (MainCanvas.screenHeight - panelHeight) / 2 + 8;
			SpriteFactory.drawFrame(owner.graphics, ItemMenuScreen.getFrame(owner), ItemMenuScreen.getFrameColor(owner), panelX, panelY, panelWidth, panelHeight);
			volumeIcon.setPosition(panelX + 8, panelY + 8);
			volumeIcon.paint(owner.graphics);
			// One bar is drawn per 16 units of volume. For example, a volume of 64 draws
			// frames 0 to 3.
			short barCount = (short) (MusicPlayer.volume / 16);
			for (int bar = 0; bar < barCount; bar++)
			{
				volumeBar.setFrame(bar);
				volumeBar.setPosition(volumeIcon.getX() + 37 + bar * volumeBar.getWidth() - 3, volumeIcon.getY());
				volumeBar.paint(owner.graphics);
			}
			// The same arrow sprite is drawn mirrored on the left and plain on the right, and its
			// transform is reset afterwards so the next frame starts from the untransformed
			// sprite.
			arrow.setTransform(Sprite.TRANS_MIRROR);
			arrow.setPosition(panelX - 30, panelY + 5);
			arrow.paint(owner.graphics);
			arrow.setTransform(Sprite.TRANS_NONE);
			arrow.setPosition(panelX + panelWidth, panelY + 5);
			arrow.paint(owner.graphics);
		}
		if (showExit)
		{
			SpriteFactory.drawFrame(owner.graphics, frame, menuX + 41, menuY + 80, 120, 105);
			exitWord.setPosition(menuX + 41 + 10, menuY + 80 + 15);
			exitWord.paint(owner.graphics);
			exitX = exitWord.getX() + 28;
			exitY = exitWord.getY() + 20;
			// exitChoice picks which frame each button uses: 0 shows confirm frame 0 and cancel
			// frame 1, and 1 swaps them; cancel sits 30 pixels under confirm.
			if (exitChoice == 0)
			{
				ItemMenuScreen.getConfirmSprites(owner)[0].setPosition(exitX, exitY);
				ItemMenuScreen.getConfirmSprites(owner)[0].paint(owner.graphics);
				ItemMenuScreen.getCancelSprites(owner)[1].setPosition(exitX, exitY + 30);
				ItemMenuScreen.getCancelSprites(owner)[1].paint(owner.graphics);
			}
			else if (exitChoice == 1)
			{
				ItemMenuScreen.getConfirmSprites(owner)[1].setPosition(exitX, exitY);
				ItemMenuScreen.getConfirmSprites(owner)[1].paint(owner.graphics);
				ItemMenuScreen.getCancelSprites(owner)[0].setPosition(exitX, exitY + 30);
				ItemMenuScreen.getCancelSprites(owner)[0].paint(owner.graphics);
			}
		}
		owner.keyFeedback.handleAction(-1);
		if (owner.lastKeys == Canvas.KEY_NUM1)
		{
			// Switching page clears focus, so on returning to this page, left and right switch
			// pages again until FIRE is pressed.
			owner.menuInput = (Pausable) owner.inputHandler.previous().value;
			active = false;
		}
		else if (owner.lastKeys == Canvas.KEY_NUM3)
		{
			owner.menuInput = (Pausable) owner.inputHandler.next().value;
			active = false;
		}
		else if (owner.lastKeys == GameCanvas.UP_PRESSED)
		{
			if (active && --selected < 0)
			{
				selected = 2;
			}
		}
		else if (owner.lastKeys == GameCanvas.DOWN_PRESSED)
		{
			if (active && ++selected > 2)
			{
				selected = 0;
			}
		}
		else if (owner.lastKeys == GameCanvas.LEFT_PRESSED)
		{
			if (!active)
			{
				owner.menuInput = (Pausable) owner.inputHandler.previous().value;
				active = false;
			}
			else
			{
				if (selected == 1)
				{
					// The level is counted in steps of 16 with a floor of 0. For example, a
					// volume of 48 gives level 3, which sets volume 32.
					int level = MusicPlayer.volume / 16;
					if (--level < 0)
					{
						level = 0;
					}
					GameMap.setMusicVolume(level << 4);
				}
			}
		}
		else if (owner.lastKeys == GameCanvas.RIGHT_PRESSED)
		{
			if (!active)
			{
				owner.menuInput = (Pausable) owner.inputHandler.next().value;
				active = false;
			}
			else
			{
				if (selected == 1)
				{
					int level = MusicPlayer.volume / 16;
					// Volume levels are capped at 6, so the highest volume set here is 96; at
					// volume 96 the level goes 6, then 7, then back to 6.
					if (++level >= 7)
					{
						level = 6;
					}
					GameMap.setMusicVolume(level << 4);
				}
			}
		}
		else if (owner.lastKeys == GameCanvas.FIRE_PRESSED)
		{
			if (!active)
			{
				active = true;
			}
			else
			{
				switch (selected)
				{
				case 0:
					if (GameMap.soundEnabled)
					{
						owner.showMessage("禁止存檔");
					}
					else if (owner.gameScreen.saveGame("arpg"))
					{
						owner.showMessage("存檔完成");
					}
					else
					{
						owner.showMessage("存檔失敗");
					}
					break;
				case 1:
					
					break;
				case 2:
					// Choosing exit while focused quits at once, without the confirmation that
					// select shows.
					owner.exitRequested = true;
					owner.gameScreen.quit();
					MainCanvas.state = 2;
				}
			}
		}
		else if (owner.lastKeys == -1111102)
		{
			// The key state -1111102 first drops focus, and only requests leaving the menu when
			// focus is already off.
			if (active)
			{
				active = false;
			}
			else
			{
				owner.exitRequested = true;
			}
		}
		else if (owner.lastKeys == -1111101)
		{
			// -1111101 leaves the menu only from the unfocused state and is ignored while an item
			// has focus.
			if (!active)
			{
				owner.exitRequested = true;
			}
		}
		owner.lastKeys = 0;
	}

	/* (非 Javadoc)
	 * @see unnamed.Pausable#getPhase()
	 */
	public final byte getPhase()
	{
		return 2;
	}

	/* (非 Javadoc)
	 * @see unnamed.Pausable#setActive(boolean)
	 */
	public final void setActive(boolean active)
	{
		this.active = active;
	}
	
	/**
	 * 執行目前選中的選項
	 */
	public final void select()
	{
		switch (selected)
		{
		case 0:
			if (GameMap.soundEnabled)
			{
				owner.showMessage("禁止存檔");
			}
			else if (owner.gameScreen.saveGame("arpg"))
			{
				owner.showMessage("存檔完成");
			}
			else
			{
				owner.showMessage("存檔失敗");
			}
			break;
		case 1:
			break;
		case 2:
			// The first call on the exit item only opens the confirmation; a later call quits when
			// exitChoice is 0 or closes it when it is 1.
			if (showExit)
			{
				if (exitChoice == 0)
				{
					owner.exitRequested = true;
					owner.gameScreen.quit();
					MainCanvas.state = 2;
				}
				else if (exitChoice == 1)
				{
					showExit = false;
				}
			}
			else
			{
				showExit = true;
			}
			break;
		}
	}
}
