/*
 * A script node that shows a message box and blocks, repainting it, until fire or a tap, then
 * hides the box.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.game.GameCanvas;

import core.MainCanvas;

/**
 * 說話: 顯示一段文字，等玩家按確認鍵或點擊畫面
 */
public final class TextAction extends SceneNode
{
	private String text;

	public TextAction(DataInputStream in) throws IOException
	{
		this.text = in.readUTF();
	}

	public final void execute(GameMap map, Collider c)
	{
		MessageBox.show(null, 0, this.text);
		// 觸發這段文字的那一下按鍵或點擊不算
		MainCanvas.instance.waitForKeyRelease();
		MainCanvas.clearTap();
		while ((map.canvas.getKeyStates() & GameCanvas.FIRE_PRESSED) == 0 && !MainCanvas.tapped)
		{
			MessageBox.paint(map.graphics);
			map.canvas.flushGraphics();
		}
		// Waiting for release and clearing pointer and tap state keeps the closing press from
		// reaching whatever runs next.
		MessageBox.hide();
		MainCanvas.instance.waitForKeyRelease();
		MainCanvas.resetPointer();
		MainCanvas.clearTap();
	}
}
