package unnamed;

import javax.microedition.lcdui.game.TiledLayer;

public class TileMap {
}
