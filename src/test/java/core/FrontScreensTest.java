package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The splash, the title, Continue with no save, the credits, the pause prompt and the debug
 * overlay, in one started MIDlet.
 */
public class FrontScreensTest {
    @BeforeClass
    public static void startTitle() {
        Host.startAtTitle();
    }

    /** Placeholder title_menu.png: frame i is the base colour 0xc08020 made lighter by 24 per frame. */
    private static int frameColour(int frame) {
        int k = Math.min(frame * 24, 200);
        return (Math.min(255, 0xc0 + k) << 16) | (Math.min(255, 0x80 + k) << 8) | Math.min(255, 0x20 + k);
    }

    private static void waitPixel(final int x, final int y, final int rgb) {
        Host.waitFor("colour " + Integer.toHexString(rgb) + " at " + x + "," + y, new Host.Check() {
            public boolean ok() {
                return Host.pixel(x, y) == rgb;
            }
        }, 3000);
    }

    @Test
    public void startReadsInitdataAndShowsTheTitleMenu() {
        assertEquals(240, MainCanvas.instance.getWidth());
        assertEquals(320, MainCanvas.instance.getHeight());
        assertFalse(MainCanvas.debugOverlay);
        // item 0 highlighted, item 4 drawn unhighlighted (frame 9) on the screen at (150, 308)
        assertEquals(frameColour(0), Host.pixel(105, 232));
        assertEquals(frameColour(9), Host.pixel(155, 312));
    }

    @Test
    public void aTapHighlightsAndContinueWithoutASaveStaysOnTheTitle() {
        Host.tap(55, 272);
        waitPixel(55, 272, frameColour(1));
        waitPixel(105, 232, frameColour(5));
        Host.tap(55, 272);
        // no "arpg" save: the title stays and item 0 is highlighted again
        waitPixel(105, 232, frameColour(0));
        assertEquals(2, MainCanvas.state);
    }

    @Test
    public void creditsScrollOverTheGradientAndAKeyReturns() {
        MainCanvas canvas = MainCanvas.instance;
        Host.tap(155, 272);
        Host.tap(155, 272);
        // the gradient starts with the top colour from initdata
        waitPixel(2, 2, (canvas.topRed << 16) | (canvas.topGreen << 8) | canvas.topBlue);
        assertTrue(canvas.makerInfo.length > 0);
        // a key returns to the title (a press that lands on a skipped poll is dropped, so press again)
        for (int i = 0; i < 8 && Host.pixel(105, 232) != frameColour(5); i++) {
            Host.key(Host.FIRE);
            Host.sleep(150 + 35 * i);
        }
        waitPixel(105, 232, frameColour(5));
        Host.tap(155, 272);
        waitPixel(2, 2, (canvas.topRed << 16) | (canvas.topGreen << 8) | canvas.topBlue);
        // and so does a tap
        Host.tap(120, 160);
        waitPixel(105, 232, frameColour(5));
        Host.tap(105, 232);
        waitPixel(105, 232, frameColour(0));
    }

    @Test
    public void hidingThePauseShowsThePromptUntilATap() throws Exception {
        // what the emulator's window does when it is iconified and restored
        MIDletBridge.getMIDletAccess((MIDlet) GameMIDlet.instance).pauseApp();
        MIDletBridge.getMIDletAccess((MIDlet) GameMIDlet.instance).startApp();
        waitPixel(2, 2, 0x010101);
        Host.sleep(300);
        assertEquals(0x010101, Host.pixel(2, 2));
        Host.tap(120, 160);
        Host.waitFor("the title again", new Host.Check() {
            public boolean ok() {
                return Host.pixel(2, 2) != 0x010101;
            }
        }, 3000);
    }

    @Test
    public void theDebugOverlayDrawsTheTestedTouchRectangles() {
        MainCanvas.debugOverlay = true;
        try {
            Host.tap(5, 5);
            Host.waitFor("a logged touch rectangle", new Host.Check() {
                public boolean ok() {
                    return MainCanvas.touchRects.size() == 5;
                }
            }, 3000);
            // the first title item's 70x22 box is outlined in green
            waitPixel(100, 240, 0x00ff00);
        } finally {
            MainCanvas.debugOverlay = false;
        }
    }
}
