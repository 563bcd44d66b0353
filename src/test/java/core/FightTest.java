package core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import unnamed.CollisionChecker;
import unnamed.Level2;
import unnamed.Spawn;

/**
 * Fire and the attack corner make the hero attack; the scene's enemy comes and strikes;
 * hit points fall; the defeated enemy goes and drops what it carries. And the rule under fire:
 * GameScreen.nextAction turns a tap into an attack and a hold into a charge.
 */
public class FightTest {
    /** The running game, or a new one from the title (item 0 is highlighted: one tap chooses it). */
    public static Level2 newGame() {
        Host.start();
        Host.waitFor("the title", new Host.Check() {
            public boolean ok() {
                return MainCanvas.state == 3 || MainCanvas.state == 2 && Host.pixel(105, 232) == 0xc08020;
            }
        }, 10000);
        if (MainCanvas.state == 2) {
            Host.tap(105, 232);
        }
        // the hero is first in the entities, and the HUD's hit point bar is drawn
        Host.waitFor("the field", new Host.Check() {
            public boolean ok() {
                return CollisionChecker.entities.size() > 0 && CollisionChecker.entities.elementAt(0) instanceof Level2
                        && Host.pixel(6, 6) == 0xe02020;
            }
        }, 10000);
        return (Level2) CollisionChecker.entities.elementAt(0);
    }

    /** The enemy that the scene's load page spawned in its area. */
    public static Spawn enemy() {
        for (int i = 0; i < CollisionChecker.entities.size(); i++) {
            Object e = CollisionChecker.entities.elementAt(i);
            if (e instanceof Spawn && ((Spawn) e).type == 1) {
                return (Spawn) e;
            }
        }
        throw new AssertionError("no enemy in the scene");
    }

    public static int herbs(Level2 hero) {
        int n = 0;
        for (int i = 0; i < hero.inventory.entries[0].length; i++) {
            if (hero.inventory.entries[0][i] == 1101001) {
                n += hero.inventory.entries[1][i];
            }
        }
        return n;
    }

    private static void waitFor(String what, Host.Check check) {
        Host.waitFor(what, check, 8000);
    }

    @Test
    public void fireAndTheAttackCornerDefeatTheEnemyThatStrikesTheHero() {
        final Level2 hero = newGame();
        final Spawn enemy = enemy();
        // the hero stands right of the enemy, turned to it
        hero.setPosition(enemy.getX() + 40, enemy.getY());
        Host.key(Host.LEFT);
        waitFor("the enemy to strike", new Host.Check() {
            public boolean ok() {
                return hero.hp < hero.maxHp;
            }
        });
        Host.tap(220, 300);
        waitFor("the attack corner to hit", new Host.Check() {
            public boolean ok() {
                return enemy.hp < 30;
            }
        });
        final int herbs = herbs(hero);
        for (int i = 0; i < 10 && CollisionChecker.entities.contains(enemy); i++) {
            Host.key(Host.FIRE);
            Host.sleep(400);
        }
        assertFalse(CollisionChecker.entities.contains(enemy));
        // the enemy's herb falls where it stood, flies to the hero and is taken
        waitFor("the dropped herb", new Host.Check() {
            public boolean ok() {
                return herbs(hero) == herbs + 1;
            }
        });
    }

    @Test
    public void aTapAttacksOnceAndAHeldFireChargesUntilATapLetsItGo() {
        final Level2 hero = newGame();
        // away from the enemy, so nothing here strikes it
        hero.setPosition(40, 400);
        // press then release (states 0, 1): one attack that ends by itself
        Host.key(Host.FIRE);
        waitFor("the attack", new Host.Check() {
            public boolean ok() {
                return hero.isBusy();
            }
        });
        waitFor("the attack's end", new Host.Check() {
            public boolean ok() {
                return !hero.isBusy();
            }
        });
        // press then repeats (0, 2, 2, ...): charging, the hero cannot move
        Host.press(Host.FIRE);
        // a held key repeats after a delay; a repeat before the press is read is no charge
        Host.sleep(200);
        for (int i = 0; i < 15; i++) {
            repeatFire();
        }
        assertTrue(hero.isBusy());
        assertFalse(hero.canMove());
        // after 1.5 s the charge is full: the hero holds it and may move, also after the release (1)
        for (int i = 0; i < 100 && !hero.canMove(); i++) {
            repeatFire();
        }
        Host.release(Host.FIRE);
        Host.sleep(500);
        assertTrue(hero.isBusy());
        assertTrue(hero.canMove());
        // a tap lets the charged blow go, and then the hero stands
        Host.key(Host.FIRE);
        waitFor("the charged blow's end", new Host.Check() {
            public boolean ok() {
                return !hero.isBusy();
            }
        });
    }

    /** A key held down repeats: the host's keyRepeated. */
    private static void repeatFire() {
        MIDletBridge.getMIDletAccess((MIDlet) GameMIDlet.instance).getDisplayAccess().keyRepeated(Host.FIRE);
        Host.sleep(40);
    }
}
