/*
 * Marks which cells of a GameMap are free and picks random spawn points among them. buildGrid must
 * run first: it sizes the cells from the last layer, marks all free, then blocks cells holding a
 * tile on either of the last two layers, cells overlapped by map sprites, and cells whose corner
 * lies inside a blocking Collider. collectFreeCells gathers the free cells inside a pixel
 * rectangle into two parallel vectors. pickRandomSpawn removes one of them at random and builds a
 * Spawn there, or returns null when none are left.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class SpawnPicker {
    private short offsetX = 1;
    private short offsetY = 1;
    /**
     * Indexed [column][row].
     */
    private boolean[][] freeCells;
    /**
     * Holds a count of columns, not a pixel width; cellHeight likewise holds rows.
     */
    private short cellWidth;
    private short cellHeight;
    /**
     * Pixel size of one cell. Example: a map 320 wide with 20 columns gives 16.
     */
    private short tileWidth;
    private short tileHeight;
    /**
     * Same index in both vectors is one cell.
     */
    private Vector candidateX = new Vector();
    private Vector candidateY = new Vector();

    public final void buildGrid(GameMap gameMap) {
        gameMap.map.initLayers();
        gameMap.map.initObjects();

        gameMap.map.info.getWidth();
        gameMap.map.info.getHeight();
        // Assumes the map has at least two layers, since the last two are read below.
        this.cellWidth = (short) gameMap.map.layers[gameMap.map.layers.length - 1].getColumns();
        this.cellHeight = (short) gameMap.map.layers[gameMap.map.layers.length - 1].getRows();
        this.tileWidth = (short) (gameMap.map.info.getWidth() / this.cellWidth);
        this.tileHeight = (short) (gameMap.map.info.getHeight() / this.cellHeight);
        this.freeCells = new boolean[this.cellWidth][this.cellHeight];

        for (int cx = 0; cx < this.cellWidth; ++cx) {
            for (int cy = 0; cy < this.cellHeight; ++cy) {
                this.freeCells[cx][cy] = true;
            }
        }

        // cells holding a tile on one of the last two layers are blocked
        for (int layer = 0; layer < 2; ++layer) {
            for (int cx = 0; cx < this.cellWidth; ++cx) {
                for (int cy = 0; cy < this.cellHeight; ++cy) {
                    // Each cell is tested at its top-left pixel only.
                    if (gameMap.map.layers[gameMap.map.layers.length - 1 - layer].getTileAt(cx * this.tileWidth, cy * this.tileHeight) != 0) {
                        this.freeCells[cx][cy] = false;
                    }
                }
            }
        }

        // cells covered by map sprites are blocked
        for (int cx = 0; cx < this.cellWidth; ++cx) {
            for (int cy = 0; cy < this.cellHeight; ++cy) {
                if (gameMap.map.info.sprites != null) {
                    for (int i = 0; i < gameMap.map.info.sprites.length; ++i) {
                        Sprite2 sprite = gameMap.map.info.sprites[i];
                        int px = cx * this.tileWidth;
                        int py = cy * this.tileHeight;
                        // Every cell that the sprite overlaps is blocked, and its right and bottom
                        // edges are inclusive: a sprite at x 32 with width 16 blocks the cells
                        // starting at 32 and 48, and so does one at x 36.
                        if (sprite != null && px + this.tileWidth > sprite.x && py + this.tileHeight > sprite.y && px <= sprite.x + sprite.getWidth()
                                && py <= sprite.y + sprite.getHeight()) {
                            this.freeCells[cx][cy] = false;
                        }
                    }
                }
            }
        }

        // cells covered by solid map objects are blocked
        for (int cx = 0; cx < this.cellWidth; ++cx) {
            for (int cy = 0; cy < this.cellHeight; ++cy) {
                for (int i = 0; i < gameMap.objects.length; ++i) {
                    Collider object = gameMap.objects[i];
                    int px = cx * this.tileWidth;
                    int py = cy * this.tileHeight;
                    // Only the cell's top-left corner is tested, with both ends inclusive: with
                    // 16-pixel cells, an object at x 32 with width 16 blocks cells starting at 32
                    // and 48.
                    if (object.blocks(gameMap) && px >= object.x && py >= object.y && px <= object.x + object.width
                            && py <= object.y + object.height) {
                        this.freeCells[cx][cy] = false;
                    }
                }
            }
        }
    }

    public final void setOffsetFromSprite(Sprite2 sprite) {
        this.offsetX = (short) sprite.getWidth();
    }

    public final void resetOffset() {
        this.offsetX = this.offsetY = 1;
    }

    public final void collectFreeCells(int x, int y, int w, int h) {
        this.candidateX.removeAllElements();
        this.candidateY.removeAllElements();
        int startX = MathUtil.ceilDiv(x, this.tileWidth);
        int startY = MathUtil.ceilDiv(y, this.tileHeight);
        // Rounded down and excluded by the loop, so only cells ending by x + w count. Example: x
        // 0, w 40, 16-pixel tiles give cells 0 and 1.
        int endX = (x + w) / this.tileWidth;
        int endY = (y + h) / this.tileHeight;

        for (int cx = startX; cx < endX; ++cx) {
            for (int cy = startY; cy < endY; ++cy) {
                // The rectangle may reach past the grid; cells outside it are skipped.
                if (cx >= 0 && cx < this.freeCells.length && cy >= 0 && cy < this.freeCells[0].length) {
                    if (!this.freeCells[cx][cy]) {
                        continue;
                    }
                    this.candidateX.addElement(new Integer(cx));
                    this.candidateY.addElement(new Integer(cy));
                }
            }
        }
    }

    public final Spawn pickRandomSpawn(Level2 level, byte entityType, int x, int y, Callback callback) {
        Spawn spawn = null;
        if (this.candidateX.size() > 0) {
            Random random;
            // One index serves both vectors, so x and y stay paired.
            int index = (random = new Random()).nextInt(this.candidateX.size());
            int px = ((Integer) this.candidateX.elementAt(index)).intValue() * this.tileWidth;
            int py = ((Integer) this.candidateY.elementAt(index)).intValue() * this.tileHeight;
            spawn = new Spawn(level, px, py);
            // Example: a 16-pixel cell at (2, 3) and an 8x12 spawn give (36, 44): centred across
            // the cell, with its bottom at the cell's vertical middle.
            spawn.sprite.setPosition(px + this.tileWidth / 2 - spawn.getWidth() / 2,
                    py + this.tileHeight / 2 - spawn.getHeight());
            // One of eight directions, 0 to 7.
            spawn.direction = (byte) random.nextInt(8);
            spawn.type = entityType;
            // A cell cannot be picked twice until collectFreeCells refills the vectors.
            this.candidateX.removeElementAt(index);
            this.candidateY.removeElementAt(index);
        }

        return spawn;
    }
}
