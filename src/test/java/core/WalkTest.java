/*
 * Drives the running game through Host with key presses, taps, pixel reads and polled waits to
 * check walking, the camera, the tap markers and walking up to an object, then builds a GameMap
 * offline to check findPath. One game is started before all tests, and the hero and its sprite are
 * static state shared by every test. Each on-screen test therefore calls place first, which waits
 * out any tap walk and then puts the hero on its start spot. Screen points are world points plus
 * viewX/viewY.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Collider;
import unnamed.CollisionChecker;
import unnamed.GameMap;
import unnamed.Level2;
import unnamed.MapTile;
import unnamed.PointerHandler;
import unnamed.Sprite2;

/**
 * Walking by keys and by taps on scene 0 (map_01.map, 30x30 tiles of 16: a border, an L of row 11 cols 3-11 and
 * col 12 rows 3-12, col 24 rows 14-26), and the walk grid with PathFinder. The hero is 24x32; the
 * camera, once snapped, is clamp(120 - x, -240..0), clamp(160 - y, -160..0).
 */
public class WalkTest {
    /**
     * Each array lists colours of which any counts as a match in among, so a poll passes on
     * whichever of them the pixel shows when it is read.
     */
    private static final int WALL = 0x5a3c1e, STAND_RIGHT = 0x783898;
    private static final int[] MARK = {0xc03030, 0xd84848, 0xf06060, 0xff7878};
    private static final int[] DROP = {0x30a030, 0x48b848, 0x60d060, 0x78e878};
    private static final int[] OBJECT = {0xc0a000, 0xd8b818, 0xf0d030, 0xffe848};
    private static Level2 hero;
    private static Sprite2 body;

    @BeforeClass
    public static void newGame() {
        Host.startAtTitle();
        Host.sleep(500);
        // Two taps at the same point lead from the title into scene 0, which the wait below
        // detects as state 3 with at least one entity.
        Host.tap(105, 232);
        Host.tap(105, 232);
        Host.waitFor("the scene", new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == 3 && CollisionChecker.entities.size() > 0;
            }
        }, 10000);
        // The hero is taken to be entity 0 of CollisionChecker.entities and is cast to Level2.
        hero = (Level2) CollisionChecker.entities.elementAt(0);
        body = hero.getSprite();
        Host.sleep(1000);
    }

    /** Puts the hero at (x, y) once no tap walk runs. */
    private static void place(int x, int y) {
        Host.waitFor("the walk to end", new Host.Check() {
            public boolean ok() {
                return !PointerHandler.walking && !PointerHandler.approaching;
            }
        }, 8000);
        // Both walk flags are clear by now, so the new position is not set while a tap walk is
        // running; the sleep gives the camera time to snap before viewX/viewY are trusted.
        hero.setPosition(x, y);
        Host.sleep(300);
    }

    private static int viewX() {
        // For example, x 340 gives 120 - 340 = -220, which is inside -240..0; x 96 gives 24, which
        // is clamped to 0.
        return Math.max(Math.min(120 - body.x, 0), -240);
    }

    private static int viewY() {
        return Math.max(Math.min(160 - body.y, 0), -160);
    }

    private static boolean among(int rgb, int[] colours) {
        for (int i = 0; i < colours.length; i++) {
            if (colours[i] == rgb) {
                return true;
            }
        }
        return false;
    }

    private static void waitColour(final String what, final int x, final int y, final int[] colours) {
        Host.waitFor(what, new Host.Check() {
            public boolean ok() {
                // Polls for up to 1.5 s until the pixel at screen point (x, y) is one of the
                // colours.
                return among(Host.pixel(x, y), colours);
            }
        }, 1500);
    }

    private static void waitWalk(final int action) {
        Host.waitFor("walk action " + action, new Host.Check() {
            public boolean ok() {
                return body.action == action;
            }
        }, 2000);
    }

    private static void waitStand(final int direction) {
        Host.waitFor("the hero standing with facing " + direction, new Host.Check() {
            public boolean ok() {
                // Standing uses action 4 + direction, so facing right (walk action 1) stands with
                // action 5.
                return body.direction == direction && body.action == 4 + direction;
            }
        }, 2000);
    }

    @Test
    public void keysWalkTheHeroAnimatedUntilAWallAndTheCameraFollows() {
        place(96, 208);
        Vector frames = new Vector();
        Host.press(Host.RIGHT);
        waitWalk(1);
        // Collects the distinct frame indices while walking right; the x < 200 check stops the
        // loop from running on if the hero overshoots.
        while (body.x < 150) {
            assertEquals(1, body.action);
            if (!frames.contains(new Integer(body.frameIndex))) {
                frames.addElement(new Integer(body.frameIndex));
            }
            Host.sleep(20);
            assertTrue("walking right", body.x < 200);
        }
        Host.release(Host.RIGHT);
        assertTrue("frames seen " + frames, frames.size() >= 2);
        waitStand(1);
        // the view moved with the hero, and the hero is drawn where the view puts it
        assertTrue(viewX() < 0);
        // The hero is 24x32, so the offsets +12 and +16 give its centre in screen coordinates.
        assertEquals(STAND_RIGHT, Host.pixel(body.x + viewX() + 12, body.y + viewY() + 16));

        // keypad 2 walks up until the feet are just under the row-11 wall
        Host.press(50);
        waitWalk(2);
        int lastY, tries = 0;
        // Polls every 400 ms until y stays the same (the hero is blocked), giving up after 10
        // tries.
        do {
            lastY = body.y;
            Host.sleep(400);
        } while (body.y != lastY && ++tries < 10);
        assertEquals(2, body.action);
        Host.release(50);
        // (y + 31) / 16 is the row of the hero's bottom pixel, and row 12 is just under the wall.
        assertEquals(12, (body.y + 31) / 16);
        waitStand(2);
    }

    @Test
    public void aTapOnAFreeTileWalksRoundTheWallToItsSnappedTileWithTheMarker() {
        place(340, 240);
        assertEquals(-220, viewX());
        // the last pixel of tile (416, 256), across the col-24 wall from the feet at (336, 256)
        Host.tap(431 + viewX(), 271 + viewY());
        assertTrue(PointerHandler.walking);
        Vector frames = new Vector();
        int top = 480;
        while (PointerHandler.walking) {
            int footY = body.y + 16;
            assertFalse("on the wall at " + body.x + "," + footY,
                    body.x + 15 >= 384 && body.x <= 399 && footY + 15 >= 224 && footY <= 431);
            top = Math.min(top, footY);
            if (!frames.contains(new Integer(PointerHandler.dropMarker.frameIndex))) {
                frames.addElement(new Integer(PointerHandler.dropMarker.frameIndex));
            }
            Host.sleep(20);
        }
        // Feet reaching y 208 or less means they entered row 13, above the wall's top row 14.
        assertTrue("round the wall's top end", top <= 208);
        assertTrue("marker frames " + frames, frames.size() >= 2);
        // 26 * 16 = 416 and 16 * 16 = 256, so the hero stands centred on the tapped tile.
        assertEquals(26, (body.x + 12) / 16);
        assertEquals(16, (body.y + 31) / 16);
    }

    @Test
    public void aTapOnAWallLeavesAFadingMarkAndTurnsTheHero() {
        place(96, 208);
        // the row-11 wall tile above the hero, then the border tile to its left
        int x = 104 + viewX(), y = 184 + viewY();
        Host.tap(x, y);
        assertFalse(PointerHandler.walking || PointerHandler.approaching);
        waitStand(2);
        waitColour("the mark", x, y, MARK);
        Host.tap(8 + viewX(), 232 + viewY());
        waitStand(0);
        Host.sleep(1200);
        // After the sleep, the tapped wall pixel shows the wall colour again.
        assertEquals(WALL, Host.pixel(x, y));
    }

    @Test
    public void aTapOnTheChestWalksToItAndThenOpensIt() {
        place(96, 208);
        // World (168, 136) lies in the chest's 16-wide box at x 160; the tap sets selected and
        // starts the approach.
        Host.tap(168 + viewX(), 136 + viewY());
        assertTrue(PointerHandler.approaching);
        final Collider chest = PointerHandler.selected;
        assertEquals(160, chest.x);
        // the object marker is 32 wide, under the 16-wide chest
        waitColour("the object marker", 153 + viewX(), 135 + viewY(), OBJECT);
        Host.waitFor("the chest's script", new Host.Check() {
            public boolean ok() {
                return Collider.running;
            }
        }, 8000);
        int footX = body.x + 4, footY = body.y + 16;
        // Inclusive bounds, so the feet box may touch the chest box or overlap it.
        assertTrue("next to the chest", footX <= 176 && footX + 16 >= 160 && footY <= 144 && footY + 16 >= 128);
        // the script pauses 800 ms, then its text waits for a tap
        Host.sleep(1500);
        // Any tap dismisses the text; this point only needs to be on screen.
        Host.tap(120, 300);
        Host.waitFor("the script's end", new Host.Check() {
            public boolean ok() {
                return !Collider.running;
            }
        }, 3000);
    }

    @Test
    public void pathFinderGoesRoundTheWallOverFreeTilesAndRefusesWalls() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Builds in memory the stream that load reads, naming map_01.map and leaving the other
        // fields empty, false or zero.
        out.writeUTF("map_01.map");
        out.writeUTF("");
        out.writeBoolean(false);
        out.writeShort(0);
        out.writeShort(0);
        out.writeBoolean(false);
        out.writeUTF("");
        GameMap map = new GameMap(null, null, null, -1, (short) 0, (short) 0, false, 0, 0, (byte) 16, (byte) 16);
        map.load("test", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // Layer 1 gives no tile on the row-11 wall while layer 2 does; y 480 is row 30, outside
        // the 30-row map.
        assertNull(map.getTile(96, 176, (byte) 1));
        assertNotNull(map.getTile(96, 176, (byte) 2));
        assertNull(map.getTile(96, 480, (byte) 2));
        MapTile from = map.getTile(96, 192, (byte) 1);
        MapTile to = map.getTile(96, 160, (byte) 1);
        Vector path = map.findPath(from, to);
        // from (6, 12) left to col 2, up two rows and right again: the shortest way round
        assertEquals(11, path.size());
        assertTrue(path.firstElement() == from && path.lastElement() == to);
        // Each step moves exactly one tile along one axis and lands on the layer-1 tile at its
        // spot, so it never crosses a wall tile.
        for (int i = 1; i < path.size(); i++) {
            MapTile a = (MapTile) path.elementAt(i - 1), b = (MapTile) path.elementAt(i);
            assertEquals(16, Math.abs(a.x - b.x) + Math.abs(a.y - b.y));
            assertTrue(map.getTile(b.x, b.y, (byte) 1) == b);
        }
        // A wall tile as the goal gives no path at all, not an empty one.
        assertNull(map.findPath(from, map.getTile(96, 176, (byte) 2)));
    }
}
