/*
 * Runs the main menu as a blocking loop over a MenuPanel, then acts on the chosen entry. The
 * constructor plays the opening transition before returning. run redraws the optional overlay and
 * the panel each frame and reads key states until FIRE or the key state -1111101 ends the loop,
 * storing the chosen index in result, or -1. Entries 2 and 3 then open a text viewer or a volume
 * slider, and entry 4 clears Collider.running.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import core.MainCanvas;

/**
 * Handles the main menu events.
 */
public final class MenuController implements Drawable
{
	private GameCanvas canvas;
	private Graphics graphics;
	private GameMap game;
	private MenuPanel menu;
	private boolean finished;
	public int result = -1;
	private Drawable overlay;
	
	public MenuController(GameMap game, Drawable overlay)
	{
		this.canvas = game.canvas;
		this.graphics = game.graphics;
		this.game = game;
		this.overlay = overlay;
		this.menu = new MenuPanel(0, canvas.getHeight() - 100, null);
		runTransition();
	}
	
	private void runTransition()
	{
		menu.startTransition(0);
		while (!menu.isTransitionDone())
		{
			menu.drawTransition(graphics);
			canvas.flushGraphics();
		}
	}
	
	public final void run()
	{
		while (!finished)
		{
			drawFrame();
			canvas.flushGraphics();
			
			MenuController _this = this;
			// Only an exact key state matches a case, so pressing two keys together is ignored for
			// that frame.
			switch (_this.canvas.getKeyStates())
			{
				
				case GameCanvas.FIRE_PRESSED:
					_this.result = _this.menu.selectedIndex;
					_this.finished = true;
					break;
				case GameCanvas.UP_PRESSED:
					// Adding itemCount keeps the index non-negative before wrapping; with 5 items,
					// index 0 moves to (0 - 1 + 5) % 5 = 4.
					_this.menu.selectedIndex = (_this.menu.selectedIndex - 1 + _this.menu.itemCount) % _this.menu.itemCount;
					break;
				case GameCanvas.DOWN_PRESSED:
					_this.menu.selectedIndex = (_this.menu.selectedIndex + 1) % _this.menu.itemCount;
					break;
				case -1111101:
					// 播放關閉動畫後離開選單
					_this.menu.startTransition(1);
					while (!_this.menu.isTransitionDone())
					{
						if (_this.overlay != null)
						{
							_this.overlay.draw(_this.graphics);
						}
						_this.menu.drawTransition(_this.graphics);
						_this.canvas.flushGraphics();
					}
					_this.result = -1;
					_this.finished = true;
					break;
			}
		}
		MenuController _this = this;
		switch (_this.result)
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
		{
			String[] lines = ResourceLoader.readLines("/keyabout.txt", "UTF-8");

			TextViewer viewer = new TextViewer(_this.canvas, _this.graphics, lines);
			// The viewer draws this controller as its background through draw.
			viewer.setPainter(_this);
			viewer.run();
			break;
		}
		case 3:
		{
			// The slider starts at the current level, volume / 16.
			VolumeSlider volumePrompt = new VolumeSlider(_this.canvas, _this.graphics, GameMap.backgroundMusic, MusicPlayer.volume / 16, 7, 16);
			// Places the slider 55 pixels right of the menu edge, level with item 3.
			volumePrompt.setLocation(_this.menu.x + 55, _this.menu.getItemY(3) + 3);
			VolumeSlider activePrompt = volumePrompt;
			MainCanvas.instance.waitForKeyRelease();
			while (!activePrompt.isDone())
			{
				_this.drawFrame();
				_this.menu.draw(_this.graphics);
				activePrompt.update();
				_this.canvas.flushGraphics();
			}
			break;
		}
		case 4:
		{
			Collider.running = false;
		}
		}
	}
	
	/**
	 * 當作說明畫面的背景: 畫出選單
	 */
	public final void draw(Graphics g)
	{
		drawFrame();
	}
	
	private void drawFrame()
	{
		if (overlay != null)
		{
			overlay.draw(graphics);
		}
		menu.draw(graphics);
	}
}
