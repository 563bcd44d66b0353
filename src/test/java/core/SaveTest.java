/*
 * Walks a new game through the door into scene 1, saves from the options tab of the item menu,
 * checks the volume and exit rows, then chooses Continue and compares the restored hero with what
 * was set before saving. A second test round-trips a hero through Level2.save and Level2.create
 * without any screen. hero() and waitState poll MainCanvas.state, where 3 is the field and 2 the
 * title, and ItemsTest supplies the menu keys and inventory counts.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

import unnamed.Callback;
import unnamed.CollisionChecker;
import unnamed.GameMap;
import unnamed.Level2;
import unnamed.MusicPlayer;
import unnamed.PlayerInventory;
import unnamed.ResourceLoader;

/**
 * The options tab (save, its refusal, the music volume, exit to the title) and Continue with
 * a save (the scene, the position and the inventory come back); and the save block.
 */
public class SaveTest {
    private static final int TONIC = 1101002;

    /**
     * Waits until the field colour shows at (18, 280), a spot that the item menu's box covers,
     * then takes entity 0 as the hero.
     */
    private static Level2 hero() {
        Host.waitFor("the field", new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == 3 && CollisionChecker.entities.size() > 0 && Host.pixel(18, 280) == 0x206080;
            }
        }, 10000);
        return (Level2) CollisionChecker.entities.elementAt(0);
    }

    private static void waitState(final int state) {
        Host.waitFor("state " + state, new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == state;
            }
        }, 5000);
    }

    @Test
    public void optionsSaveOrRefuseSetTheVolumeAndExitAndContinueBringsTheGameBack() {
        Host.startAtTitle();
        Host.tap(105, 232);
        Level2 hero = hero();
        // a tap on the door of scene 0 (16, 32): the hero walks there and uses it
        Host.sleep(300);
        // Door cell (16, 32) leads to cell (48, 64) in scene 1, where the 24x32 hero, centred on
        // the cell's bottom, stands at (48 + 8 - 12, 64 + 16 - 32) = (44, 48).
        Host.tap(24, 40);
        final Level2 walker = hero;
        Host.waitFor("scene 1 at (48, 64)", new Host.Check() {
            public boolean ok() {
                return "1".equals(Callback.sceneName) && walker.getX() == 44 && walker.getY() == 48;
            }
        }, 8000);
        // Keeps only entity 0, the hero. Position, 70 hit points and four more tonics are set away
        // from their new-game values so that Continue must restore them, and slowTimer 0 stops
        // regain from moving the hp.
        CollisionChecker.entities.setSize(1);
        hero.setPosition(100, 120);
        hero.hp = 70;
        hero.slowTimer = 0;
        assertTrue(hero.inventory.tryAdd(Callback.itemRegistry.loadItemIcon(TONIC, false), 4));
        int tonics = ItemsTest.count(hero.inventory, TONIC);
        ItemsTest.openMenu();
        ItemsTest.key('1');
        // This is ItemsTest.box(4): '1' steps left from the inventory tab (frame 0) round to frame
        // 4, the options tab, and the fire after it makes that tab active.
        ItemsTest.waitPixel(18, 280, 0x5a3c28 + 4 * 0x181818);
        ItemsTest.key(Host.FIRE);
        // a scene that forbids saving (its file's flag) refuses: nothing is written
        GameMap.soundEnabled = true;
        ItemsTest.key(Host.FIRE);
        Host.sleep(300);
        assertFalse(ResourceLoader.recordExists("arpg"));
        ItemsTest.key(Host.FIRE);
        GameMap.soundEnabled = false;
        ItemsTest.key(Host.FIRE);
        Host.sleep(300);
        assertTrue(ResourceLoader.recordExists("arpg"));
        ItemsTest.key(Host.FIRE);
        // the volume row: right stops at 96, left steps down by 16
        ItemsTest.key(Host.DOWN);
        // Starting at the top value, 96, proves that right is capped; left then gives 96 - 16 =
        // 80.
        MusicPlayer.volume = 96;
        ItemsTest.key(Host.RIGHT);
        assertEquals(96, MusicPlayer.volume);
        ItemsTest.key(Host.LEFT);
        assertEquals(80, MusicPlayer.volume);
        // the exit row goes to the title
        ItemsTest.key(Host.DOWN);
        ItemsTest.key(Host.FIRE);
        waitState(2);
        // Continue (item 1): highlight, choose
        Host.sleep(500);
        // The first tap highlights Continue and the second chooses it.
        Host.tap(55, 272);
        Host.tap(55, 272);
        // The old hero could still satisfy hero(), so the wait first demands a different object at
        // entity 0.
        final Level2 old = hero;
        Host.waitFor("the saved game", new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == 3 && CollisionChecker.entities.size() > 0 && CollisionChecker.entities.elementAt(0) != old;
            }
        }, 10000);
        Level2 back = hero();
        assertEquals("1", Callback.sceneName);
        assertEquals(100, back.getX());
        assertEquals(120, back.getY());
        assertEquals(70, back.hp);
        assertEquals(tonics, ItemsTest.count(back.inventory, TONIC));
        // The sword equipped at new game comes back on the active row.
        assertEquals(1201001, back.inventory.slots[back.inventory.activeRow][0].typeId);
    }

    @Test
    public void theSaveBlockReadsBackThroughLevel2Create() throws IOException {
        Host.start();
        // A null stream builds a fresh hero; the same id with the saved bytes must give back each
        // field set below.
        Level2 hero = Level2.create(null, 1301001);
        hero.hp = 42;
        hero.level = 3;
        PlayerInventory inv = hero.inventory;
        inv.money = 250;
        inv.activeRow = 1;
        inv.entries[0][5] = TONIC;
        inv.entries[1][5] = 9;
        // Row 1 equips the held piece topSlots[1] and row 0 is emptied, so the round trip must
        // keep both a link and a null.
        inv.slots[1][0] = inv.topSlots[1];
        inv.slots[0][0] = null;
        inv.slotIds[1][6] = 1101001;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.save(new DataOutputStream(bytes));
        Level2 back = Level2.create(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1301001);
        assertEquals(42, back.hp);
        assertEquals(3, back.level);
        assertEquals(hero.maxHp, back.maxHp);
        assertEquals(250, back.inventory.money);
        assertEquals(1, back.inventory.activeRow);
        assertEquals(9, back.inventory.entries[1][5]);
        assertEquals(inv.entries[0][0], back.inventory.entries[0][0]);
        // equipped gear is the held piece itself (same slotId), not a copy
        assertNull(back.inventory.slots[0][0]);
        assertTrue(back.inventory.slots[1][0] == back.inventory.topSlots[1]);
        assertEquals(inv.topSlots[1].slotId, back.inventory.slots[1][0].slotId);
        assertEquals(1101001, back.inventory.slotIds[1][6]);
        // Slot 7 was never set, so it reads back as -1, the empty marker.
        assertEquals(-1, back.inventory.slotIds[1][7]);
    }
}
