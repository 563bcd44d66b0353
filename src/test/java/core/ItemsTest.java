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

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Callback;
import unnamed.CollisionChecker;
import unnamed.ItemIcon;
import unnamed.Level2;
import unnamed.MessageBox;
import unnamed.Painter;
import unnamed.PlayerInventory;
import unnamed.PointerHandler;
import unnamed.SlotRecord;

/**
 * On a new game: picking up what lies in scene 0, the item menu and its
 * tabs, use and discard with their refusals, equip and take off; and the inventory's rules.
 */
public class ItemsTest {
    /** The placeholder title box (sprite 200): frame f is 0x5a3c28 lighter by 0x18 per frame. */
    private static int box(int frame) {
        return 0x5a3c28 + frame * 0x181818;
    }

    private static final int FIELD = 0x206080, TOAST = 0xfaf0d2, WEAPON = 0xffffff;
    private static final int HERB = 1101001, TONIC = 1101002, KEY = 1101003, SWORD = 1201001, SPEAR = 1201002;
    /** The equipment icons (equip.png) of the sword (kind 0) and the spear (kind 3). */
    private static final int SWORD_ICON = 0x886622, SPEAR_ICON = 0xfff6b2;
    /** At (72, 110): the action menu's fill (fframe_m.png), and the inventory tab under it. */
    private static final int MENU = 0xe0c0a0, GRID = 0xaa3333;
    private static Level2 hero;

    @BeforeClass
    public static void newGame() {
        Host.startAtTitle();
        Host.tap(105, 232);
        Host.waitFor("the field", new Host.Check() {
            public boolean ok() {
                return CollisionChecker.entities.size() > 0 && Host.pixel(6, 6) == 0xe02020;
            }
        }, 10000);
        hero = (Level2) CollisionChecker.entities.elementAt(0);
        // only the hero: no enemy strikes while the menus are open
        while (CollisionChecker.entities.size() > 1) {
            CollisionChecker.entities.removeElementAt(1);
        }
    }

    static void key(int code) {
        Host.key(code);
        Host.sleep(150);
    }

    static void waitPixel(final int x, final int y, final int rgb) {
        Host.waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, new Host.Check() {
            public boolean ok() {
                return Host.pixel(x, y) == rgb;
            }
        }, 3000);
    }

    static int count(PlayerInventory inv, int id) {
        int n = 0;
        for (int i = 0; i < inv.entries[0].length; i++) {
            if (inv.entries[0][i] == id) {
                n += inv.entries[1][i];
            }
        }
        return n;
    }

    private static int swords() {
        int n = 0;
        for (int i = 0; i < hero.inventory.topSlots.length; i++) {
            if (hero.inventory.topSlots[i] != null && hero.inventory.topSlots[i].typeId == SWORD) {
                n++;
            }
        }
        return n;
    }

    /** The left soft key opens the item menu on its inventory tab. */
    static void openMenu() {
        waitPixel(18, 280, FIELD);
        key(Host.SOFT_LEFT);
        waitPixel(18, 280, box(0));
    }

    /** The width of the black text in the hint box of ItemMenuScreen.showMessage. */
    private static int hintWidth() {
        int left = 240, right = -1;
        for (int y = 140; y < 185; y++) {
            for (int x = 40; x < 200; x++) {
                int p = Host.pixel(x, y);
                if ((p >> 16) < 0x30 && (p >> 8 & 255) < 0x30 && (p & 255) < 0x30) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return right - left;
    }

    @Test
    public void itemsLyingInTheSceneAreTakenAndAFullBagLeavesThem() {
        hero.setPosition(64, 300);
        PlayerInventory inv = hero.inventory;
        int[][] held = {(int[]) inv.entries[0].clone(), (int[]) inv.entries[1].clone()};
        int herbs = count(inv, HERB);
        // a full bag: 24 stacks, none of them herbs
        for (int i = 0; i < 24; i++) {
            inv.entries[0][i] = TONIC;
            inv.entries[1][i] = 1;
        }
        MessageBox.hide();
        // next to the herb that the scene's load page put at (48, 160)
        hero.setPosition(40, 140);
        waitPixel(230, 312, TOAST);
        Host.sleep(300);
        assertEquals(0, count(inv, HERB));
        assertEquals(24, count(inv, TONIC));
        inv.entries[1] = held[1];
        inv.entries[0] = held[0];
        Host.waitFor("the herb", new Host.Check() {
            public boolean ok() {
                return count(hero.inventory, HERB) == 1 + herbs;
            }
        }, 3000);
        // the sword at (112, 160) goes to the gear list
        final int swords = swords();
        hero.setPosition(104, 140);
        Host.waitFor("the sword", new Host.Check() {
            public boolean ok() {
                return swords() == swords + 1;
            }
        }, 3000);
        waitPixel(230, 312, TOAST);
        hero.setPosition(64, 300);
    }

    @Test
    public void anItemBesideTheHeroIsMarkedAndFireTakesIt() {
        hero.setPosition(400, 400);
        final int herbs = count(hero.inventory, HERB);
        GameScreen.itemPositions.addElement(new short[] {412, 430});
        GameScreen.items.addElement(Callback.itemRegistry.loadItemIcon(HERB, false));
        // the camera is at (-240, -160): the marker stands on the hero's head
        Host.waitFor("the marker", new Host.Check() {
            public boolean ok() {
                int p = Host.pixel(hero.getSprite().x - 240 + 4, hero.getSprite().y - 160 - 8);
                return p >> 16 >= 0xc0 && (p & 0xff) < 0x80;
            }
        }, 3000);
        key(Host.FIRE);
        Host.waitFor("the herb", new Host.Check() {
            public boolean ok() {
                return count(hero.inventory, HERB) == herbs + 1 && GameScreen.items.isEmpty();
            }
        }, 3000);
        hero.setPosition(64, 300);
    }

    @Test
    public void theItemMenuOpensOverTheFrozenSceneAndItsTabsSwitchAndClose() {
        hero.setPosition(400, 400);
        openMenu();
        // frozen: a direction key switches the tab and the hero stays
        key(Host.RIGHT);
        waitPixel(18, 280, box(2));
        key(Host.RIGHT);
        waitPixel(18, 280, box(4));
        key(Host.RIGHT);
        waitPixel(18, 280, box(0));
        key(Host.LEFT);
        waitPixel(18, 280, box(4));
        key('1');
        waitPixel(18, 280, box(2));
        key('3');
        waitPixel(18, 280, box(4));
        assertEquals(400, hero.getX());
        // taps on the tabs along the top of the box; the equipment tab opens active
        Host.tap(100, 50);
        waitPixel(18, 280, box(3));
        Host.tap(40, 50);
        waitPixel(18, 280, box(0));
        key(Host.SOFT_RIGHT);
        waitPixel(18, 280, FIELD);
        // the menu corner (bottom left) opens it, the close button closes it from any tab
        Host.tap(20, 300);
        waitPixel(18, 280, box(0));
        key('3');
        key('3');
        waitPixel(18, 280, box(4));
        Host.tap(150, 255);
        waitPixel(18, 280, FIELD);
        // the close tap is still pending in the field: the hero walks there
        Host.waitFor("the walk to end", new Host.Check() {
            public boolean ok() {
                return !PointerHandler.walking && !PointerHandler.approaching;
            }
        }, 8000);
        hero.setPosition(64, 300);
    }

    @Test
    public void useAndDiscardAfterConfirmingAndTheirRefusals() {
        hero.hp = 50;
        // no slow regain of hit points during the test
        hero.slowTimer = 0;
        // a hero above the level that the herb asks for may use it
        ItemIcon herb = Callback.itemRegistry.loadItemIcon(HERB, false);
        herb.requiredLevel = 1;
        int level = hero.level;
        hero.level = 2;
        PlayerInventory inv = hero.inventory;
        int herbs = count(inv, HERB);
        openMenu();
        // the herb is in the first cell: focus, the action menu; fire before a move chooses nothing
        key(Host.FIRE);
        key(Host.FIRE);
        waitPixel(72, 110, MENU);
        key(Host.FIRE);
        waitPixel(72, 110, GRID);
        assertEquals(50, hero.hp);
        // the action menu again, its first entry (use), confirm
        key(Host.FIRE);
        key(Host.DOWN);
        key(Host.FIRE);
        key(Host.FIRE);
        Host.sleep(300);
        assertEquals(80, hero.hp);
        assertEquals(herbs - 1, count(inv, HERB));
        herb.requiredLevel = 0;
        hero.level = level;
        // discard, the second entry: the whole stack goes
        key(Host.FIRE);
        key(Host.DOWN);
        key(Host.DOWN);
        key(Host.FIRE);
        key(Host.FIRE);
        Host.sleep(300);
        assertEquals(0, count(inv, HERB));
        // the key (third cell) can be neither used here nor discarded
        key(Host.RIGHT);
        key(Host.RIGHT);
        key(Host.FIRE);
        key(Host.DOWN);
        key(Host.FIRE);
        Host.sleep(300);
        int notUsable = hintWidth();
        key(Host.FIRE);
        key(Host.FIRE);
        key(Host.DOWN);
        key(Host.DOWN);
        key(Host.FIRE);
        Host.sleep(300);
        int notDiscardable = hintWidth();
        key(Host.FIRE);
        assertEquals(1, count(inv, KEY));
        // "這樣物品在此不可使用" is ten characters, "不可丟棄" four
        assertTrue(notUsable + " / " + notDiscardable, notDiscardable > 20 && notUsable > 2 * notDiscardable);
        key(Host.SOFT_RIGHT);
        key(Host.SOFT_RIGHT);
        waitPixel(18, 280, FIELD);
    }

    /** The item menu on its equipment tab, active, with the weapon in the figure. */
    private static void openEquipment() {
        openMenu();
        key('3');
        key(Host.FIRE);
        waitPixel(18, 280, box(3));
        waitPixel(65, 75, WEAPON);
    }

    /** The equipment popup: its first entry equips the slot under the cursor, the second takes the weapon off. */
    private static void popup(int entry) {
        key(Host.FIRE);
        key(Host.DOWN);
        if (entry == 1) {
            key(Host.DOWN);
        }
        key(Host.FIRE);
        Host.sleep(300);
    }

    @Test
    public void equipAndTakeOffChangeTheFigureAndDropSkillsTheWeaponCannotUse() {
        PlayerInventory inv = hero.inventory;
        Painter skill = Callback.itemRegistry.loadPainter(1701001, false);
        inv.slotIds[inv.activeRow][2] = 1701001;
        openEquipment();
        popup(1);
        assertNull(inv.slots[inv.activeRow][0]);
        assertFalse(Host.pixel(65, 75) == WEAPON);
        // a skill of kind 2 needs a weapon of kind 0 with something in the right hand (the shield)
        skill.kind = 2;
        skill.state = 0;
        popup(0);
        waitPixel(65, 75, WEAPON);
        assertEquals(SWORD, inv.slots[inv.activeRow][0].typeId);
        assertEquals(1701001, inv.slotIds[inv.activeRow][2]);
        // a skill of kind 3 needs a weapon of kind 1: equipping the sword drops it
        skill.state = 2;
        popup(1);
        skill.kind = 3;
        skill.state = 0;
        popup(0);
        waitPixel(65, 75, WEAPON);
        assertEquals(-1, inv.slotIds[inv.activeRow][2]);
        // a skill of kind 1 needs a weapon: taking the weapon off drops it
        key(Host.SOFT_RIGHT);
        key(Host.SOFT_RIGHT);
        inv.slotIds[inv.activeRow][2] = 1701001;
        skill.kind = 1;
        openEquipment();
        popup(1);
        assertNull(inv.slots[inv.activeRow][0]);
        assertEquals(-1, inv.slotIds[inv.activeRow][2]);
        skill.kind = 0;
        skill.state = 2;
        popup(0);
        waitPixel(65, 75, WEAPON);
        key(Host.SOFT_RIGHT);
        key(Host.SOFT_RIGHT);
        waitPixel(18, 280, FIELD);
    }

    @Test
    public void theEquipListPagesDownAndBackAndShowsThePageItSelectsFrom() {
        PlayerInventory inv = hero.inventory;
        SlotRecord[] held = inv.topSlots;
        SlotRecord equipped = inv.slots[inv.activeRow][0];
        // candidates 0 to 3 are swords and candidate 4, the first of page 1, a spear
        inv.topSlots = new SlotRecord[held.length];
        for (int i = 0; i < 4; i++) {
            inv.tryAdd(Callback.itemRegistry.loadFrame(SWORD, false), 1);
        }
        inv.tryAdd(Callback.itemRegistry.loadFrame(SPEAR, false), 1);
        openMenu();
        Host.tap(100, 50);
        waitPixel(18, 280, box(3));
        // a tap on the second slot focuses the list; down goes to page 1, left to its first slot
        Host.tap(115, 164);
        key(Host.DOWN);
        key(Host.LEFT);
        waitPixel(71, 150, SPEAR_ICON);
        // up goes back to page 0, where fire equips the first sword
        key(Host.UP);
        waitPixel(71, 150, SWORD_ICON);
        key(Host.FIRE);
        Host.sleep(300);
        assertTrue(inv.slots[inv.activeRow][0] == inv.topSlots[0]);
        key(Host.SOFT_RIGHT);
        key(Host.SOFT_RIGHT);
        waitPixel(18, 280, FIELD);
        inv.topSlots = held;
        inv.slots[inv.activeRow][0] = equipped;
    }

    @Test
    public void theInventoryStacksRefusesAFullBagAndTakeItemOnlyCounts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        hero.inventory.save(new DataOutputStream(bytes));
        PlayerInventory inv = new PlayerInventory(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        ItemIcon tonic = Callback.itemRegistry.loadItemIcon(TONIC, false);
        ItemIcon herb = Callback.itemRegistry.loadItemIcon(HERB, false);
        for (int i = 0; i < 24; i++) {
            inv.entries[0][i] = 0;
            inv.entries[1][i] = 0;
        }
        assertTrue(inv.tryAdd(tonic, 2));
        assertTrue(inv.tryAdd(tonic, 1));
        assertEquals(3, inv.entries[1][0]);
        // hasItem only asks; removeFromInventory refuses more than is held
        assertTrue(inv.hasItem(TONIC, 3));
        assertFalse(inv.hasItem(TONIC, 4));
        assertFalse(inv.removeFromInventory(tonic, 4));
        assertEquals(3, count(inv, TONIC));
        // a full bag takes no new item but still stacks
        for (int i = 1; i < 24; i++) {
            inv.entries[0][i] = 1100000 + i;
            inv.entries[1][i] = 1;
        }
        assertFalse(inv.tryAdd(herb, 1));
        assertTrue(inv.tryAdd(tonic, 1));
        // taking the whole stack frees its position for the next new item
        assertTrue(inv.removeFromInventory(tonic, 4));
        assertTrue(inv.tryAdd(herb, 1));
        assertEquals(HERB, inv.entries[0][0]);
        // weapons and shields go to the top list until it is full, rings to the bottom one
        int gear = 0;
        while (inv.tryAdd(Callback.itemRegistry.loadFrame(SWORD, false), 1)) {
            gear++;
        }
        assertTrue(gear > 0 && inv.topSlots[inv.topSlots.length - 1].typeId == SWORD);
        assertTrue(inv.tryAdd(Callback.itemRegistry.loadFrame(1201004, false), 1));
        assertEquals(1201004, inv.bottomSlots[0].typeId);
    }
}
