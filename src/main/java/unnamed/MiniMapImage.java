/*
 * Builds an RGB image with one 3×3 pixel block for each cell of the map's last tile layer. A cell
 * starts with mapBackground when its tile is non-zero and blockBackground otherwise. A cell
 * holding a marker, placed at the bottom centre of a collider with an occupant, takes one fixed
 * colour. A cell covered by a blocking collider takes another, and that colour wins because it is
 * applied last. viewWidth and viewHeight are derived from fixed extents of 240 and 320.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * MiniMapImage — 小地图图像生成器。
 *
 * 将地图的最后一个瓦片层和碰撞器渲染为小地图图像：
 * 每个格子 3×3 像素，按瓦片值、阻挡物和标记位置着色。
 */
public final class MiniMapImage {
    private Image miniMap = null;
    public short originX;
    public short originY;
    public short viewWidth;
    private short viewHeight;
    private Vector markers;
    private Vector blockers;

    public MiniMapImage(GameMap context, int markerColor, int mapBackground, int blockBackground) {
        int[] mapColors = {255, 0, 0};
        TileMap tiles = context.map.layers[context.map.layers.length - 1];
        int displayWidth = context.map.info.getWidth();
        int displayHeight = context.map.info.getHeight();
        int cols = tiles.getColumns();
        int rows = tiles.getRows();
        // The cell size in map units is the map width or height divided by the column or row
        // count. For example, a map 960 wide with 60 columns gives cells 16 wide.
        int blockWidth = context.map.info.getWidth() / cols;
        int blockHeight = context.map.info.getHeight() / rows;
        this.markers = new Vector();
        this.blockers = new Vector();
        Collider[] arr = context.objects;
        for (int j = 0; j < arr.length; j++) {
            Collider coll = arr[j];
            if (coll != null && coll.blocks(context)) {
                // Each blocker is stored as its cell x, cell y, width in cells and height in
                // cells.
                this.blockers.addElement(new short[]{
                        (short) (coll.x / blockWidth), (short) (coll.y / blockHeight),
                        (short) (coll.width / blockWidth), (short) (coll.height / blockHeight)});
            }
            if (coll != null && coll.occupant != null) {
                this.markers.addElement(new short[]{(short) ((coll.x + coll.width / 2) / blockWidth), (short) ((coll.y + coll.height) / blockHeight)});
            }
        }
        int[] data = new int[cols * rows * 3 * 3];
        for (int mi = 0; mi < cols; mi++) {
            for (int mj = 0; mj < rows; mj++) {
                int color;
                if (tiles.getTileAt(mi * blockWidth, mj * blockHeight) != 0) {
                    color = mapBackground;
                } else {
                    color = blockBackground;
                }
                for (int k = 0; k < this.markers.size(); k++) {
                    if (((short[]) this.markers.elementAt(k))[0] == mi && ((short[]) this.markers.elementAt(k))[1] == mj) {
                        color = -14652721;
                    }
                }
                for (int k = 0; k < this.blockers.size(); k++) {
                    short[] c = (short[]) this.blockers.elementAt(k);
                    // These loops run to c[2] and c[3] inclusive, so a blocker one cell wide at x
                    // 4 colours both columns 4 and 5.
                    for (int ii = 0; ii <= c[2]; ii++) {
                        for (int jj = 0; jj <= c[3]; jj++) {
                            if (c[0] + ii == mi && c[1] + jj == mj) {
                                color = -4668;
                                break;
                            }
                        }
                    }
                }
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        // The row stride is cols*3 pixels, and cell (mi, mj) starts at column mi*3
                        // and row mj*3. For example, with cols 10, cell (2, 1) and i = j = 0, the
                        // index is 6 + 90 = 96.
                        data[(mi * 3) + (mj * cols * 3 * 3) + i + (j * cols * 3)] = color;
                    }
                }
            }
        }
        // processAlpha is true, so the alpha of each pixel comes from the top byte of its colour
        // value.
        this.miniMap = Image.createRGBImage(data, cols * 3, rows * 3, true);
        context.map.info.getWidth();
        this.miniMap.getWidth();
        // Both sizes divide by blockWidth. For example, blockWidth 16 gives 15*3+6 = 51 and 20*3+6
        // = 66.
        this.viewWidth = (short) ((((240 / blockWidth) * 3) + 6));
        this.viewHeight = (short) (((320 / blockWidth) * 3) + 6);
        System.gc();
    }
}
