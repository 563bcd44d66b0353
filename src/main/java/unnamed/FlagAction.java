/*
 * A script node read as a short index and a boolean; executing it stores the boolean into
 * map.visitedFlags at that index.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 設定開關 visitedFlags[flag]
 */
public final class FlagAction extends SceneNode
{
	private short flag;
	private boolean value;

	public FlagAction(DataInputStream in) throws IOException
	{
		this.flag = in.readShort();
		this.value = in.readBoolean();
	}

	public final void execute(GameMap map, Collider c)
	{
		map.visitedFlags[this.flag] = this.value;
	}
}
