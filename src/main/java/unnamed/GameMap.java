/*
 * Holds one loaded map scene: its tile map, its Collider objects, an entity the view follows,
 * saved flags and counters, and a background music track shared by every GameMap. Construction
 * places the controlled entity from a tile ID; the save-data constructor then reads a saved
 * record, replaces the flag and counter arrays, calls load to read the map stream and runs one
 * trigger with action -2. Each frame renderAt clears the screen, eases the view toward the target,
 * then paints the map and every object at the view offset. getTile lazily builds a grid of MapTile
 * cells and filters it by collision, and findPath searches that grid.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import core.MainCanvas;

public class GameMap implements Drawable {
	public String mapName;
	public FrameMap map;
	public String musicName = "";
	/**
	 * Filled by load in stream order; painting and triggering both walk it by index, and
	 * triggerObjects needs it non-null.
	 */
	public Collider[] objects;
	public short objectCount;
	/**
	 * Static, so it holds the value from whichever map was loaded last.
	 */
	public static boolean soundEnabled;

	public byte tileWidth = 16;
	public byte tileHeight = 16;

	public boolean[] visitedFlags;
	public short[] counters;

	public Graphics graphics;
	public GameCanvas canvas;
	private short currentTileId = -1;

	public short originX, originY;

	public boolean mirrored;

	/**
	 * Each element must be a Size, or the total width and height sums fail on the cast.
	 */
	public Vector sprites = new Vector();

	private Vector objectList = new Vector();

	public Vector tasks = new Vector();

	/**
	 * Offset added when drawing; the clamp keeps it between 0 and screen size minus map size.
	 */
	public int viewX, viewY;
	public Entity target;
	public Entity currentEntity;

	/**
	 * Static so that a newly loaded map can leave the current track playing.
	 */
	public static MusicPlayer backgroundMusic;
	public Display display;
	private PathFinder pathFinder;
	/**
	 * Built on first use by getTile and dropped by load, because its size and blocked cells come
	 * from the current map.
	 */
	private MapTile[][] tiles;

	public int frameCount;
	public String mapPath;
	public Hashtable properties;

	/**
	 * Index of the object that returned true last; -1 makes the next trigger scan start at 0.
	 */
	private int currentIndex = -1;
	public int selectedIndex = -1;
	public int stateIndex = -1;
	public int lastIndex = -1;
	/**
	 * Once true, updateView jumps straight to the target; nothing in this class sets it back to
	 * false.
	 */
	public boolean viewSnapped;
	public boolean collisionEnabled = true;
	public boolean quit;

	public GameMap(Display display, GameCanvas canvas, Graphics graphics,
				   int tileId, short originX, short originY, boolean mirrored,
				   int flagCount, int counterCount, byte tileW, byte tileH) {
		this.display = display;
		this.canvas = canvas;
		this.graphics = graphics;
		this.originX = originX;
		this.originY = originY;
		this.mirrored = mirrored;

		// The sprite is placed while the tile size is still the default 16x16; the passed tile
		// size is applied only afterwards.
		this.placeAt(tileId, originX, originY);

		this.target = this.currentEntity;
		if (this.target != null) {
			this.clampViewX(this.target.getX());
			this.clampViewY(this.target.getY());
		}

		// a zero tile width keeps the default 16x16 tiles
		if (tileW != 0) {
			this.tileWidth = tileW;
			this.tileHeight = tileH;
		}

		// The save-data constructor passes 0 for both counts and replaces these arrays with the
		// saved lengths.
		this.visitedFlags = new boolean[flagCount];
		this.counters = new short[counterCount];
	}

	public GameMap(Display display, GameCanvas canvas, Graphics graphics,
				   int tileId, short originX, short originY, boolean mirrored,
				   byte tileW, byte tileH, byte[] saveData, String name,
				   DataInputStream mapStream) {
		this(display, canvas, graphics, tileId, originX, originY, mirrored, 0, 0,
				tileW, tileH);

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(saveData);
			DataInputStream input;
			// Record layout: map name, music name, three ints, tile ID, x, y and mirrored flag,
			// then length-prefixed flags and counters, which is the order serialize writes.
			String savedMapName = (input = new DataInputStream(byteStream)).readUTF();
			this.musicName = input.readUTF();
			this.currentIndex = input.readInt();
			this.selectedIndex = input.readInt();
			this.stateIndex = input.readInt();
			this.currentTileId = input.readShort();
			originX = input.readShort();
			originY = input.readShort();
			// Read only to move the stream past the mirrored flag.
			input.readBoolean();

			this.placeAt(tileId, originX, originY);

			this.visitedFlags = new boolean[input.readShort()];
			for (int i = 0; i < this.visitedFlags.length; ++i) {
				this.visitedFlags[i] = input.readBoolean();
			}

			this.counters = new short[input.readShort()];
			for (int i = 0; i < this.counters.length; ++i) {
				this.counters[i] = input.readShort();
			}


			// The map name from the save data is used, not the name parameter; load also closes
			// the map stream.
			this.load(savedMapName, mapStream);
			input.close();
		} catch (Exception e) {
			e.printStackTrace();
			// Save data that cannot be read leaves no objects: the caller learns it here.
			throw new RuntimeException(e.toString());
		}

		// Needs objects to be set, which load does once the save data has been read.
		this.triggerAt(-2, 0, 0);
	}

	/**
	 * Reads map path, music name, an ignored boolean, a count of Colliders and each Collider,
	 * objectCount, the sound flag and an ignored string. An empty path leaves map as it was, and a
	 * read error is only printed, so the music handling below still runs.
	 */
	public void load(String name, DataInputStream input) {
		Collider.needsRefresh = true;
		this.mapName = name;

		try {
			this.mapPath = input.readUTF();
			if (!this.mapPath.equals("")) {
				this.map = FrameMap.load(this.mapPath, "/animation/map/", 0, 0);
			}

			this.musicName = input.readUTF();
			input.readBoolean();

			this.objects = new Collider[input.readShort()];
			this.objectList.removeAllElements();

			for (int i = 0; i < this.objects.length; ++i) {
				this.objects[i] = new Collider(input);
				this.objectList.addElement(this.objects[i]);
			}

			this.objectCount = input.readShort();
			soundEnabled = input.readBoolean();
			input.readUTF();

			// The path finder and tile grid depend on the map just read, so they are rebuilt on
			// next use.
			this.pathFinder = null;
			this.tiles = null;

			this.currentIndex = -1;
			this.selectedIndex = -1;
			this.stateIndex = -1;
			this.lastIndex = -1;

			input.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// keeps the current track playing when there is no new one or it is the same
		if (backgroundMusic != null) {
			// Example: with "/music/a.mid" playing and musicName "a.mid", the track keeps playing
			// and the method returns here.
			if (this.musicName.equals("") ||
					backgroundMusic.path.equals(new StringBuffer().append("/music/").append(this.musicName).toString())) {
				System.gc();
				System.gc();
				return;
			}
			backgroundMusic.stop();
		}

		if (!this.musicName.equals("")) {
			backgroundMusic = new MusicPlayer(new StringBuffer().append("/music/").append(this.musicName).toString());
			if (backgroundMusic != null) {
				// A loop count of -1 repeats the track without end.
				backgroundMusic.setLoopCount(-1);
				backgroundMusic.play();
			}
		}

		System.gc();
	}

	/**
	 * Creates the entity from the tile ID and positions its sprite at (x, y).
	 * Used by both constructors.
	 */
	private void placeAt(int tileId, int x, int y) {
		this.currentTileId = (short) tileId;
		this.currentEntity = SpriteFactory.create(String.valueOf(this.currentTileId));
		if (this.currentEntity != null) {
			Sprite2 sprite = this.currentEntity.getSprite();
			if (sprite != null) {
				// Example: on a 16x16 tile at (32, 48), a 10x20 sprite goes to (35, 44), centred
				// across the tile with its bottom on the tile's bottom edge.
				sprite.setPosition(x + (this.tileWidth - sprite.getWidth()) / 2,
						y + this.tileHeight - sprite.getHeight());
				sprite.flipped = this.mirrored;

			}
		}
	}

	/**
	 * Needs currentEntity to be non-null; returns null if writing fails. x and y are written as
	 * shorts, so they must fit in 16 bits.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);

		try {
			output.writeUTF(this.mapName);
			output.writeUTF(this.musicName);
			output.writeInt(this.currentIndex);
			output.writeInt(this.selectedIndex);
			output.writeInt(this.stateIndex);
			output.writeShort(this.currentTileId);
			output.writeShort(this.currentEntity.getX());
			output.writeShort(this.currentEntity.getY());
			output.writeBoolean(this.mirrored);

			output.writeShort(this.visitedFlags.length);
			for (int i = 0; i < this.visitedFlags.length; ++i) {
				output.writeBoolean(this.visitedFlags[i]);
			}

			output.writeShort(this.counters.length);
			for (int i = 0; i < this.counters.length; ++i) {
				output.writeShort(this.counters[i]);
			}

			byte[] data = bytes.toByteArray();
			output.close();
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public final boolean triggerAt(int action, int x, int y) {
		// Uses a 1x1 area at the point.
		return this.triggerObjects(action, x, y, 1, 1);
	}

	/**
	 * Stops at the first object whose trigger returns true and leaves currentIndex on it, so the
	 * next call starts with that same object. Example: with five objects, if object 2 fires, the
	 * next call begins at 2; if none fires, the index returns to -1.
	 */
	public final boolean triggerObjects(int action, int x, int y, int width, int height) {
		Collider.needsRefresh = true;
		int start = 0;

		// resumes with the object that triggered last time
		if (this.currentIndex != -1) {
			start = this.currentIndex;
		}

		for (int i = start; i < this.objects.length; ++i) {
			this.currentIndex = i;
			if (this.objects[i].trigger(this, action, x, y, width, height)) {
				return true;
			}
		}

		this.currentIndex = -1;
		return false;
	}

	/**
	 * Process all tasks: render, update and paint them until all tasks are finished.
	 * <p>
	 * for each task (iterate reverse):
	 * if the task is finished:
	 * vector.removeElementAt(index)
	 */
	public final void runTasks() {
		// Blocks the caller until every task reports finished, redrawing the map on each pass.
		while (this.tasks.size() > 0) {
			this.renderAt(MainCanvas.screenGraphics, MainCanvas.frameDelta);
			// Removing at i shifts only elements already visited, so no task is skipped in this
			// pass.
			for (int i = this.tasks.size() - 1; i >= 0; --i) {
				Task task;
				(task = (Task) this.tasks.elementAt(i)).update(MainCanvas.frameDelta);
				task.paint(MainCanvas.screenGraphics);
				if (task.isFinished()) {
					this.tasks.removeElementAt(i);
				}
			}
			MainCanvas.instance.flushGraphics();
		}
	}

	/**
	 * Set camera target entity.
	 */
	public final void setTarget(Entity entity) {
		this.target = entity;
	}

	/**
	 * Clear the screen, then render the map and all collider objects.
	 *
	 * @param g     graphics context
	 * @param delta delta time
	 */
	public void renderAt(Graphics g, long delta) {
		g.setColor(0);
		g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());

		if (this.target != null) {
			this.updateView();
		}

		if (this.map != null) {
			this.map.paint(g, this.viewX, this.viewY, delta);
		}

		if (this.objects != null) {
			for (int i = 0; i < this.objects.length; ++i) {
				this.objects[i].paint(g, this, this.viewX, this.viewY, delta);
			}
		}
	}

	/**
	 * Render with fixed frame time. Delegates to renderAt(Graphics, long).
	 *
	 * @param g graphics context
	 */
	public final void render(Graphics g) {
		this.renderAt(g, 30L);
	}

	public void draw(Graphics g) {
		this.render(g);
	}

	/**
	 * The first nonzero collision value at the pixel in the map's last two layers; 0 when free or
	 * without a map.
	 */
	public int collisionAt(short x, short y) {
		if (this.map != null) {
			// A map with one layer checks only layer 0.
			for (int i = this.map.layers.length - 1; i >= 0 && i >= this.map.layers.length - 2; --i) {
				int value = this.map.layers[i].getTileAt(x, y);
				if (value != 0) {
					return value;
				}
			}
		}
		return 0;
	}

	public final void restartMusic() {
		if (backgroundMusic != null) {
			backgroundMusic.stop();
			backgroundMusic = null;
		}
		if (!this.musicName.equals("")) {
			backgroundMusic = new MusicPlayer(new StringBuffer().append("/music/").append(this.musicName).toString());
			backgroundMusic.setLoopCount(-1);
			backgroundMusic.play();
		}
	}

	public final void updateView() {
		int targetX = this.clampViewX(this.target.getX());
		int targetY = this.clampViewY(this.target.getY());
		if (!this.viewSnapped) {
			// eases towards the target until the step becomes zero
			this.viewX += (targetX - this.viewX) / 10;
			this.viewY += (targetY - this.viewY) / 10;
			this.viewSnapped = (targetX - this.viewX) / 10 == 0 && (targetY - this.viewY) / 10 == 0;
		} else {
			this.viewX = targetX;
			this.viewY = targetY;
		}
	}

	// Centers the view on the coordinate while keeping it inside the map
	private int clampViewX(int x) {
		// Example: screen 240 and map 480 wide. An entity at x 100 gives 20, limited to 0; an
		// entity at x 400 gives -280, raised to -240.
		return Math.max(Math.min(MainCanvas.screenWidth / 2 - x, 0), MainCanvas.screenWidth - this.getMapWidth());
	}

	private int clampViewY(int y) {
		return Math.max(Math.min(MainCanvas.screenHeight / 2 - y, 0), MainCanvas.screenHeight - this.getMapHeight());
	}

	private int getMapWidth() {
		if (this.map != null) {
			return this.map.info.getWidth();
		} else {
			// Without a map the clamp range collapses, so the view stays at 0.
			return MainCanvas.screenWidth;
		}
	}

	private int getMapHeight() {
		if (this.map != null) {
			return this.map.info.getHeight();
		} else {
			return MainCanvas.screenHeight;
		}
	}

	/**
	 * Builds a grid of map size divided by tile size, rounded down, on first call. Mode 1 with
	 * collision on gives null for blocked tiles unless they lie in the pointer selection; other
	 * modes return blocked tiles too. Returns null outside the grid.
	 */
	public final MapTile getTile(int x, int y, byte mode) {
		if (this.tiles == null) {
			int columns = this.getMapWidth() / this.tileWidth;
			int rows = this.getMapHeight() / this.tileHeight;
			this.tiles = new MapTile[rows][columns];

			for (int column = 0; column < columns; ++column) {
				for (int row = 0; row < rows; ++row) {
					this.tiles[row][column] = new MapTile(this, (short) (column * this.tileWidth), (short) (row * this.tileHeight));
				}
			}
		}

		int column = x / this.tileWidth;
		int row = y / this.tileHeight;

		// mode 0 snaps to the nearest tile
		if (mode == 0) {
			// Example: with 16-pixel tiles, x 25 gives remainder 9, above 8, so column 1 becomes
			// 2; x 24 stays in column 1.
			if (isPastHalf(x, this.tileWidth)) {
				++column;
			}
			if (isPastHalf(y, this.tileHeight)) {
				++row;
			}
		}

		if (row >= 0 && row < this.tiles.length) {
			if (column >= 0 && column < this.tiles[0].length) {
				if (this.collisionEnabled && mode == 1 && PointerHandler.selected != null) {
					int left = PointerHandler.selected.x;
					int top = PointerHandler.selected.y;
					// Subtracting 1 makes the right edge inclusive: a selection at x 32 with width
					// 16 contains only the tile starting at 32.
					int width = PointerHandler.selected.width - 1;
					int height = PointerHandler.selected.height - 1;
					short tileX = this.tiles[row][column].x;
					short tileY = this.tiles[row][column].y;

					// tiles inside the selected area are always returned
					if (left + width >= tileX && top + height >= tileY && tileX >= left && tileY >= top) {
						return this.tiles[row][column];
					}
				}

				if (!CollisionChecker.isBlocked(this, this.tiles[row][column].x, this.tiles[row][column].y)) {
					return this.tiles[row][column];
				} else if (this.collisionEnabled && mode == 1) {
					return null;
				} else {
					return this.tiles[row][column];
				}
			}
		}
		return null;
	}

	// Tile snapping: check if coordinate is past half tile size
	private static boolean isPastHalf(int coord, int tileSize) {
		if (coord % tileSize > tileSize / 2) {
			return true;
		}
		return false;
	}

	public final Vector findPath(MapTile from, MapTile to) {
		if (this.pathFinder == null) {
			this.pathFinder = new PathFinder();
		}

		Vector path;
		if ((path = this.pathFinder.findPath(from, to)) == null) {
			return null;
		} else {
			// Puts the start tile first, so the path begins at from; null means PathFinder found
			// no route.
			path.insertElementAt(from, 0);
			return path;
		}
	}

	public final int getTotalWidth() {
		int total = 0;

		for (int i = 0; i < this.sprites.size(); ++i) {
			// Truncated to int after each addition. Example: widths 1.5 and 1.5 give 1, then 2.
			total = (int) ((float) total + ((Size) this.sprites.elementAt(i)).width);
		}

		return total;
	}

	public final int getTotalHeight() {
		int total = 0;

		for (int i = 0; i < this.sprites.size(); ++i) {
			total = (int) ((float) total + ((Size) this.sprites.elementAt(i)).height);
		}

		return total;
	}

	public static void setMusicVolume(int volume) {
		if (backgroundMusic != null) {
			backgroundMusic.setVolume(volume);
		} else {
			// With no player, the volume is stored in the static MusicPlayer.volume field instead.
			MusicPlayer.volume = volume;
		}
	}

	/**
	 * The reference is kept, so a later load still compares its path against the new track.
	 */
	public static void stopMusic() {
		if (backgroundMusic != null) {
			backgroundMusic.stop();
		}
	}
}
