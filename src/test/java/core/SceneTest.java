package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Callback;
import unnamed.ChoiceMenu;
import unnamed.Collider;
import unnamed.CollisionChecker;
import unnamed.GameMap;
import unnamed.Level2;
import unnamed.MusicPlayer;
import unnamed.PointerHandler;
import unnamed.Spawn;
import unnamed.SpawnPicker;

/**
 * Scene 0 as New game builds it: the villager's page (text, a choice
 * whose "take" gives a herb and sets flag 0, whose "give back" runs an item check), the dialog
 * menu, the chest's pause, the door to scene 1, and the page and action rules of Collider.
 */
public class SceneTest {
    private static final int HERB = 1101001, TONIC = 1101002;
    /** MessageBox and TextViewer fill, speak/menu.png, MenuPanel fill; the item check's frame map, quantity panel and focused confirm button. */
    private static final int TEXT = 0xfaf0d2, CHOICE = 0xe8d8b0, PANEL = 0x281e14, SHOP = 0x806040, COUNT = 0x446688,
            CONFIRM = 0x337733;
    private static Callback scene;
    private static Level2 hero;
    private static int startX, startY, startItems;
    private static Object enemy;

    /** Sits in the entity list for one frame to learn the scene that the game loop updates. */
    private static class Peek extends CollisionChecker {
        public void update(Callback s) {
            scene = s;
            entities.removeElement(this);
        }
    }

    @BeforeClass
    public static void newGame() {
        Host.start();
        waitColour("the title", 105, 232, 0xc08020);
        Host.tap(105, 232);
        Host.waitFor("the hero", new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == 3 && CollisionChecker.entities.size() > 0
                    && CollisionChecker.entities.elementAt(0) instanceof Level2;
            }
        }, 10000);
        hero = (Level2) CollisionChecker.entities.elementAt(0);
        startX = hero.getX();
        startY = hero.getY();
        enemy = CollisionChecker.entities.size() > 1 ? CollisionChecker.entities.elementAt(1) : null;
        Peek peek = new Peek();
        peek.sprite = hero.getSprite();
        CollisionChecker.entities.addElement(peek);
        Host.waitFor("the scene", new Host.Check() {
            public boolean ok() {
                return scene != null;
            }
        }, 3000);
        for (int i = 0; i < scene.itemSlots.length; i++) {
            startItems += scene.itemSlots[i] != null ? 1 : 0;
        }
    }

    private static void waitColour(String what, final int x, final int y, final int rgb) {
        Host.waitFor(what, new Host.Check() {
            public boolean ok() {
                return Host.pixel(x, y) == rgb;
            }
        }, 5000);
    }

    private static void waitScriptEnd() {
        Host.waitFor("the script's end", new Host.Check() {
            public boolean ok() {
                return !Collider.running;
            }
        }, 5000);
    }

    private static void waitSelected(final ChoiceMenu choice, final int option) {
        Host.waitFor("option " + option, new Host.Check() {
            public boolean ok() {
                return choice.selected == option;
            }
        }, 2000);
    }

    private static int count(int id) {
        int n = 0;
        for (int i = 0; i < hero.inventory.entries[0].length; i++) {
            n += hero.inventory.entries[0][i] == id ? hero.inventory.entries[1][i] : 0;
        }
        return n;
    }

    /** Sends the enemies away and puts the hero at (x, y). */
    private static void standAt(int x, int y) {
        CollisionChecker.entities.setSize(1);
        hero.hp = hero.maxHp;
        PointerHandler.selected = null;
        hero.setPosition(x, y);
    }

    /** Stands at (x, y) and holds up until the hero faces what stands above. */
    private static void faceUpAt(int x, int y) {
        standAt(x, y);
        Host.press(Host.UP);
        Host.waitFor("the hero facing up", new Host.Check() {
            public boolean ok() {
                return hero.getFacing() == 4;
            }
        }, 3000);
        Host.release(Host.UP);
        Host.sleep(120);
    }

    /** A tap on the villager, the hero under it and facing it: its text, then (fire) its choice. */
    private static ChoiceMenu openChoice(boolean herbTaken) {
        scene.visitedFlags[0] = herbTaken;
        scene.visitedFlags[1] = false;
        faceUpAt(108, 49);
        Host.tap(120 + scene.viewX, 72 + scene.viewY);
        waitColour("the villager's text", 8, 312, TEXT);
        Host.key(Host.FIRE);
        waitColour("the choice", 8, 300, CHOICE);
        return (ChoiceMenu) scene.objects[0].triggers[0].nodes[1];
    }

    /** "Give back" opens the item check on the bag; fire picks the slot, fire the count 1, fire confirms. */
    private static void giveBack(ChoiceMenu choice, int right) {
        Host.key(Host.DOWN);
        waitSelected(choice, 1);
        Host.key(Host.FIRE);
        waitColour("the item check", 30, 60, SHOP);
        for (int i = 0; i < right; i++) {
            Host.key(Host.RIGHT);
        }
        Host.key(Host.FIRE);
        waitColour("the count", 100, 130, COUNT);
        Host.key(Host.FIRE);
        waitColour("the confirmation", 100, 130, CONFIRM);
        Host.key(Host.FIRE);
    }

    @Test
    public void newGameBuildsSceneZeroWithItsObjectsTheHeroAtTheSpawnAndTheCamera() {
        // /file/other: scene 0, spawn cell (64, 96); the 24x32 hero stands centred on its bottom
        assertEquals(60, startX);
        assertEquals(80, startY);
        assertEquals("map_01.map", scene.mapPath);
        assertEquals("/music/scene.mid", GameMap.backgroundMusic.path);
        assertNotNull(scene.objects[0].occupant);
        // the load pages dropped two items and sent out an enemy
        assertEquals(2, startItems);
        assertTrue(enemy instanceof Spawn);
        assertEquals(1, ((Spawn) enemy).type);
        waitColour("the HUD's hit points", 10, 6, 0xe02020);
        hero.setPosition(250, 250);
        Host.waitFor("the camera on the hero", new Host.Check() {
            public boolean ok() {
                return scene.viewX == 120 - 250 && scene.viewY == 160 - 250;
            }
        }, 3000);
        hero.setPosition(startX, startY);
    }

    @Test
    public void aTapOnTheVillagerShowsItsTextAndChoiceAndTakeGivesAHerbAndSetsFlag0() {
        ChoiceMenu choice = openChoice(false);
        int herbs = count(HERB);
        assertEquals(0, choice.selected);
        Host.key(Host.FIRE);
        waitScriptEnd();
        assertEquals(herbs + 1, count(HERB));
        assertTrue(scene.visitedFlags[0]);
        // the fire that chose is not read again by the field, where the hero faces the villager
        Host.sleep(300);
        assertFalse(Collider.running);
    }

    @Test
    public void fireFacingTheChestPausesBeforeItsText() {
        faceUpAt(156, 113);
        long start = System.currentTimeMillis();
        Host.key(Host.FIRE);
        waitColour("the chest's text", 8, 312, TEXT);
        assertTrue(System.currentTimeMillis() - start >= 800);
        Host.key(Host.FIRE);
        waitScriptEnd();
    }

    @Test
    public void theChoicesLeftSoftKeyOpensKeyHelpVolumeAndQuit() {
        openChoice(false);
        int herbs = count(HERB);
        Host.key(Host.SOFT_LEFT);
        waitColour("the dialog menu", 130, 225, PANEL);
        Host.key(Host.DOWN);
        Host.key(Host.DOWN);
        Host.key(Host.FIRE);
        waitColour("the key help", 225, 200, TEXT);
        Host.key(Host.FIRE);
        waitColour("the choice again", 8, 300, CHOICE);
        Host.key(Host.SOFT_LEFT);
        waitColour("the dialog menu", 130, 225, PANEL);
        Host.key(Host.UP);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        final int lower = (MusicPlayer.volume / 16 - 1) * 16;
        Host.sleep(300);
        Host.key(Host.LEFT);
        Host.waitFor("a lower volume", new Host.Check() {
            public boolean ok() {
                return MusicPlayer.volume == lower;
            }
        }, 2000);
        Host.key(Host.FIRE);
        waitColour("the choice again", 8, 300, CHOICE);
        Host.key(Host.SOFT_LEFT);
        waitColour("the dialog menu", 130, 225, PANEL);
        Host.key(Host.UP);
        Host.key(Host.FIRE);
        // quit ends the script: no option ran
        waitScriptEnd();
        assertEquals(herbs, count(HERB));
        assertFalse(scene.visitedFlags[0]);
    }

    @Test
    public void optionsWhoseFlagIsOffAreSkippedByKeysAndTaps() {
        ChoiceMenu choice = openChoice(false);
        int herbs = count(HERB);
        Host.key(Host.DOWN);
        waitSelected(choice, 2);
        Host.key(Host.UP);
        waitSelected(choice, 0);
        // the hidden "give back" takes no row: "leave" is in the second, where a tap picks it, a second tap runs it
        assertEquals(choice.optionY[0] + 31, choice.optionY[2]);
        Host.tap(120, choice.optionY[2] + 5);
        waitSelected(choice, 2);
        Host.tap(120, choice.optionY[2] + 5);
        waitScriptEnd();
        assertEquals(herbs, count(HERB));
    }

    @Test
    public void theItemCheckTakesTheAskedHerbAndRunsTheFirstBranch() {
        ChoiceMenu choice = openChoice(true);
        int herbs = count(HERB);
        giveBack(choice, 0);
        waitColour("the thanks", 8, 312, TEXT);
        Host.key(Host.FIRE);
        waitScriptEnd();
        assertEquals(herbs - 1, count(HERB));
        assertTrue(scene.visitedFlags[1]);
    }

    @Test
    public void anotherItemRunsTheSecondBranchAndBackingOutRunsNeither() {
        ChoiceMenu choice = openChoice(true);
        int herbs = count(HERB);
        int tonics = count(TONIC);
        giveBack(choice, 1);
        waitColour("the second branch's text", 8, 312, TEXT);
        Host.key(Host.FIRE);
        waitScriptEnd();
        assertFalse(scene.visitedFlags[1]);
        choice = openChoice(true);
        Host.key(Host.DOWN);
        waitSelected(choice, 1);
        Host.key(Host.FIRE);
        waitColour("the item check", 30, 60, SHOP);
        // the forward soft key on an empty slot (the second row) stays on the grid, as fire does
        Host.key(Host.DOWN);
        Host.key(Host.SOFT_LEFT);
        Host.sleep(300);
        assertEquals(SHOP, Host.pixel(30, 60));
        assertFalse(Host.pixel(100, 130) == COUNT);
        Host.key(Host.SOFT_RIGHT);
        // both branches start with a text that waits for fire: the script ends without one
        waitScriptEnd();
        assertFalse(scene.visitedFlags[1]);
        assertEquals(herbs, count(HERB));
        assertEquals(tonics, count(TONIC));
    }

    @Test
    public void theDoorLoadsSceneOneAndItsDoorLeadsBack() {
        faceUpAt(12, 17);
        Host.key(Host.FIRE);
        Host.waitFor("scene 1", new Host.Check() {
            public boolean ok() {
                return "1".equals(Callback.sceneName) && !Collider.running;
            }
        }, 5000);
        assertEquals(2, scene.objects.length);
        assertEquals(1, CollisionChecker.entities.size());
        // cell (48, 64)
        assertEquals(44, hero.getX());
        assertEquals(48, hero.getY());
        faceUpAt(12, 17);
        Host.key(Host.FIRE);
        Host.waitFor("scene 0", new Host.Check() {
            public boolean ok() {
                return "0".equals(Callback.sceneName) && !Collider.running;
            }
        }, 5000);
        assertEquals(5, scene.objects.length);
        assertEquals(startX, hero.getX());
        assertEquals(startY, hero.getY());
        // its load page sent out an enemy again
        assertTrue(CollisionChecker.entities.elementAt(1) instanceof Spawn);
    }

    @Test
    public void aSpawnAreaOffersEveryFreeCellAlsoBelowAWall() {
        // columns 5 and 6, rows 9 to 13: the wall of row 11 has two free rows above and two below
        SpawnPicker picker = new SpawnPicker();
        picker.buildGrid(scene);
        picker.collectFreeCells(80, 144, 32, 80);
        int cells = 0;
        while (picker.pickRandomSpawn(hero, (byte) 1, 80, 144, scene) != null) {
            cells++;
        }
        assertEquals(8, cells);
    }

    /** A 16x16 object at (32, 32) whose pages {action, flag} each set flag [2] to [3]. */
    private static Collider object(int[][] pages) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(32);
        out.writeShort(32);
        out.writeShort(16);
        out.writeShort(16);
        out.writeBoolean(false);
        out.writeUTF("");
        out.writeShort(pages.length);
        for (int i = 0; i < pages.length; i++) {
            out.writeByte(pages[i][0]);
            out.writeShort(pages[i][1]);
            out.writeShort(1);
            out.writeByte(4);
            out.writeShort(pages[i][2]);
            out.writeBoolean(pages[i][3] == 1);
        }
        return new Collider(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void theLastPageWhoseFlagIsOnRunsForItsActionAndOnlyFireAndStepNeedTheRectangle() throws IOException {
        GameMap map = new GameMap(null, null, null, -1, (short) 0, (short) 0, false, 4, 0, (byte) 0, (byte) 0);
        // page 0: fire or tap, always on, sets flag 0; page 1: step, on with flag 0, sets flag 1
        Collider c = object(new int[][] {{0, -1, 0, 1}, {1, 0, 1, 1}});
        assertFalse(c.trigger(map, 1, 40, 40, 1, 1));
        assertFalse(c.trigger(map, 0, 20, 20, 1, 1));
        assertFalse(map.visitedFlags[0]);
        assertTrue(c.trigger(map, 0, 40, 40, 1, 1));
        assertTrue(map.visitedFlags[0]);
        assertFalse(c.trigger(map, 0, 40, 40, 1, 1));
        assertFalse(map.visitedFlags[1]);
        assertTrue(c.trigger(map, 1, 40, 40, 1, 1));
        assertTrue(map.visitedFlags[1]);
        // load (-2) and every-frame (2) pages run wherever the point is and let the scan go on
        Collider load = object(new int[][] {{-2, -1, 2, 1}, {2, 2, 3, 1}});
        assertFalse(load.trigger(map, -2, 0, 0, 1, 1));
        assertTrue(map.visitedFlags[2]);
        assertFalse(load.trigger(map, 2, 0, 0, 1, 1));
        assertTrue(map.visitedFlags[3]);
    }
}
