package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.CollisionChecker;
import unnamed.Level2;

/**
 * The HUD's hit point bar follows the hero; * uses the active row's quick item, # swaps
 * the row, and 1 is the attack button, which only a row holding a weapon shows.
 */
public class HudTest {
    private static final int RED = 0xe02020, ATTACK = 0x802020;

    private static void waitPixel(final int x, final int y, final int rgb, final boolean is) {
        Host.waitFor("colour " + Integer.toHexString(rgb) + (is ? " at " : " gone at ") + x + "," + y, new Host.Check() {
            public boolean ok() {
                return (Host.pixel(x, y) == rgb) == is;
            }
        }, 5000);
    }

    private static void waitHp(final Level2 hero, final int hp) {
        Host.waitFor(hp + " hit points", new Host.Check() {
            public boolean ok() {
                return hero.hp == hp;
            }
        }, 3000);
    }

    @Test
    public void theBarFollowsHitPointsAndStarHashAndOneWork() {
        final Level2 hero = FightTest.newGame();
        // no enemy strikes here
        CollisionChecker.entities.removeElement(FightTest.enemy());
        // the bar is 80 px wide at (4, 4): red up to hp / maxHp, dark after the white trail runs down
        waitPixel(80, 6, RED, true);
        hero.hp = hero.maxHp / 2;
        waitPixel(80, 6, 0x400000, true);
        waitPixel(38, 6, RED, true);
        // * uses the quick item of row 0, a herb (+30)
        int herbs = FightTest.herbs(hero);
        Host.key(42);
        waitHp(hero, hero.maxHp / 2 + 30);
        assertEquals(herbs - 1, FightTest.herbs(hero));
        // # swaps to row 1, which has no quick item and no weapon: * and 1 do nothing and the
        // attack corner goes
        Host.key(35);
        assertEquals(1, hero.inventory.activeRow);
        waitPixel(230, 310, ATTACK, false);
        Host.key(42);
        Host.key(49);
        Host.sleep(300);
        assertEquals(hero.maxHp / 2 + 30, hero.hp);
        assertFalse(hero.isBusy());
        // # swaps back, and 1 attacks
        Host.key(35);
        waitPixel(230, 310, ATTACK, true);
        Host.key(49);
        Host.waitFor("the attack", new Host.Check() {
            public boolean ok() {
                return hero.isBusy();
            }
        }, 3000);
    }
}
