package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameMap;
import unnamed.Level2;
import unnamed.Spawn;

/**
 * The hero falls to the enemy, reads no input while down, the scene's 5 s countdown runs
 * out, over.png shows with sys_gameover.mid, and fire returns to the title.
 */
public class GameOverTest {
    /** Placeholder over.png, drawn centred on black. */
    private static final int OVER = 0x801010;

    @Test
    public void theFallenHeroesCountdownEndsInGameOverAndFireReturnsToTheTitle() {
        final Level2 hero = FightTest.newGame();
        Spawn enemy = FightTest.enemy();
        hero.setPosition(enemy.getX() + 40, enemy.getY());
        hero.hp = 10;
        Host.waitFor("the hero to fall", new Host.Check() {
            public boolean ok() {
                return hero.hp == 0;
            }
        }, 8000);
        long fell = System.currentTimeMillis();
        assertEquals(3, hero.getState());
        // down, the hero reads no input: fire does not attack
        Host.key(Host.FIRE);
        for (int i = 0; i < 10; i++) {
            assertFalse(hero.isBusy());
            Host.sleep(50);
        }
        // the field stays until the countdown reaches 5000 ms
        while (System.currentTimeMillis() - fell < 4000) {
            assertTrue(Host.pixel(120, 160) != OVER);
            Host.sleep(100);
        }
        Host.waitFor("over.png", new Host.Check() {
            public boolean ok() {
                return Host.pixel(120, 160) == OVER && Host.pixel(20, 20) == 0;
            }
        }, 8000);
        assertTrue(System.currentTimeMillis() - fell >= 5000);
        assertEquals("/music/sys_gameover.mid", GameMap.backgroundMusic.path);
        // it stays until fire
        Host.sleep(500);
        assertEquals(OVER, Host.pixel(120, 160));
        Host.key(Host.FIRE);
        Host.waitFor("the title", new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == 2 && Host.pixel(105, 232) == 0xc08020;
            }
        }, 5000);
    }
}
