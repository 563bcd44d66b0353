package core;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts core.GameMIDlet in MicroEmulator's headless host, in this JVM, as the README's command
 * starts it in the window, and gives keys, taps and the screen to the tests. Each test class runs
 * in its own JVM (surefire reuseForks=false), so each starts the game afresh.
 */
public final class Host {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    private Host() {
    }

    public static synchronized void start() {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "src/main/jad/arpg.jad", "core.GameMIDlet"});
        }
        waitFor("the canvas", new Check() {
            public boolean ok() {
                return MainCanvas.instance != null;
            }
        }, 10000);
    }

    /** Starts the game and waits for the title with its first item highlighted. */
    public static void startAtTitle() {
        start();
        waitFor("the title", new Check() {
            public boolean ok() {
                return MainCanvas.state == 2 && pixel(105, 232) == 0xc08020;
            }
        }, 10000);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess((MIDlet) GameMIDlet.instance).getDisplayAccess();
    }

    /** Presses and releases a key through the host, as a phone key does. */
    public static void key(int code) {
        press(code);
        sleep(120);
        release(code);
        sleep(120);
    }

    public static void press(int code) {
        display().keyPressed(code);
    }

    public static void release(int code) {
        display().keyReleased(code);
    }

    /** A tap: press and release at one point, as a mouse click on the window. */
    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(60);
        display().pointerReleased(x, y);
        sleep(200);
    }

    /** The pixel (0xRRGGBB) of the canvas' offscreen buffer at x, y. */
    public static int pixel(int x, int y) {
        try {
            Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
            f.setAccessible(true);
            int[] rgb = new int[1];
            ((Image) f.get(MainCanvas.instance)).getRGB(rgb, 0, 1, x, y, 1, 1);
            return rgb[0] & 0xFFFFFF;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public interface Check {
        boolean ok();
    }

    public static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
