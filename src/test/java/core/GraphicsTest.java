/*
 * Runs the MIDP drawing helpers and Sprite2 timing under the headless emulator and reads the
 * results back pixel by pixel. The test sheets are built in memory by cells, so each frame has a
 * known flat colour and a pixel read shows which frame painted it.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ByteUtil;
import unnamed.Sprite2;
import unnamed.SpriteFactory;

/**
 * The rules under the animated markers and the walking hero (Sprite2's frame timing and facing,
 * AnimationPlayer's own frame over a shared Sprite2),
 * the menu box helpers (the 3x3 frame and the digits) and the PNG CRC.
 */
public class GraphicsTest {
    @BeforeClass
    public static void startHost() {
        Host.start();
    }

    /** A sheet of n cells of w x h, cell i flat in colour(i). */
    private static Sprite cells(int n, int w, int h) {
        // Pixel i lies in column i % (n * w), so column / w is its cell; with n 9 and w 4, pixel
        // 41 is in column 5, which is cell 1.
        int[] rgb = new int[n * w * h];
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] = 0xff000000 | colour(i % (n * w) / w);
        }
        return new Sprite(Image.createRGBImage(rgb, n * w, h, false), w, h);
    }

    private static int colour(int i) {
        return 0x102030 * (i + 1);
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void updateStepsAtMostOneFramePerCallAndWrapsAtTheEnd() {
        Sprite2 marker = Sprite2.load("196", MainCanvas.manPath);
        int ms = marker.getFrameDuration(0);
        // The test expects a frame step to need a full frame duration: ms - 1 is not enough, 2
        // more crosses it, and tick drops back to 0 instead of carrying the extra 1 ms.
        assertFalse(marker.update(ms - 1));
        assertEquals(0, marker.frameIndex);
        assertFalse(marker.update(2));
        assertEquals(1, marker.frameIndex);
        assertEquals(0, marker.tick);
        // Ten durations still move only one frame: 1 to 2, then 3, then back to 0, and only the
        // call that wraps returns true.
        assertFalse(marker.update(10 * ms));
        assertEquals(2, marker.frameIndex);
        assertFalse(marker.update(10 * ms));
        assertTrue(marker.update(10 * ms));
        assertEquals(0, marker.frameIndex);
    }

    @Test
    public void aPlayerLoopsOrHoldsOnItsOwnFrameAndLeavesTheSharedSpriteAsItWas() {
        Sprite2 marker = Sprite2.load("196", MainCanvas.manPath);
        int ms = marker.getFrameDuration(0);
        int last = marker.frames.length / 4 - 1;
        marker.setPosition(5, 7);
        marker.frameIndex = 1;
        AnimationPlayer loop = new AnimationPlayer(marker, true);
        AnimationPlayer hold = new AnimationPlayer(marker, false);
        // After last + 1 steps of ms + 1, the looping player is back at frame 0, while the holding
        // one stops on last and stays there on a further step.
        for (int i = 0; i <= last; i++) {
            loop.update(ms + 1);
            hold.update(ms + 1);
        }
        assertEquals(0, loop.frameIndex);
        assertEquals(last, hold.frameIndex);
        hold.update(ms + 1);
        assertEquals(last, hold.frameIndex);
        // The shared sprite keeps the frame and position it had before the players ran.
        assertEquals(1, marker.frameIndex);
        assertEquals(5, marker.x);
        assertEquals(7, marker.y);
    }

    @Test
    public void setDirectionPicksTheWalkActionWithoutRestartingIt() {
        Sprite2 hero = Sprite2.load("hero", MainCanvas.manPath);
        hero.setDirection(1);
        assertEquals(1, hero.action);
        // One long update moves one frame; setting direction 1 again must keep that frame, -1
        // leaves the direction unchanged, and a new direction restarts at frame 0.
        hero.update(10000);
        hero.setDirection(1);
        assertEquals(1, hero.frameIndex);
        hero.setDirection(-1);
        assertEquals(1, hero.direction);
        hero.setDirection(3);
        assertEquals(3, hero.action);
        assertEquals(0, hero.frameIndex);
    }

    @Test
    public void drawFramePutsCornersEdgesAndTheFillOrTile4() {
        Sprite frame = cells(9, 4, 4);
        Image image = Image.createImage(30, 22);
        Graphics g = image.getGraphics();
        // The box spans pixels 1 to 26 across and 1 to 18 down, so (0, 0) and (27, 19) keep the
        // new image's white.
        SpriteFactory.drawFrame(g, frame, 0x123456, 1, 1, 26, 18);
        // corners at (1, 1), (23, 1), (1, 15), (23, 15); the corner covers the last edge tile
        int[][] expected = {{2, 2, 0}, {6, 2, 1}, {22, 2, 1}, {23, 2, 2}, {24, 2, 2}, {2, 6, 3}, {24, 6, 5},
            {2, 16, 6}, {6, 16, 7}, {24, 16, 8}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals("at " + expected[i][0] + "," + expected[i][1], colour(expected[i][2]),
                    pixel(image, expected[i][0], expected[i][1]));
        }
        assertEquals(0x123456, pixel(image, 12, 10));
        assertEquals(0xffffff, pixel(image, 0, 0));
        assertEquals(0xffffff, pixel(image, 27, 19));
        SpriteFactory.drawFrame(g, frame, 1, 1, 26, 18);
        assertEquals(colour(4), pixel(image, 12, 10));
        assertEquals(colour(8), pixel(image, 24, 16));
    }

    @Test
    public void drawDigitsEndsAtXForAlign1AndStartsAtXForAlign0() {
        Sprite digits = cells(10, 3, 5);
        Image image = Image.createImage(30, 20);
        Graphics g = image.getGraphics();
        // Cells are 3 wide and placed every 4 pixels, so 407 ends at 20 with digits on 8-10, 12-14
        // and 16-18, leaving 7 and 19 white.
        SpriteFactory.drawDigits(g, digits, 20, 0, 4, 407, (byte) 1);
        assertEquals(colour(4), pixel(image, 8, 1));
        assertEquals(colour(0), pixel(image, 12, 1));
        assertEquals(colour(7), pixel(image, 18, 1));
        assertEquals(0xffffff, pixel(image, 19, 1));
        assertEquals(0xffffff, pixel(image, 7, 1));
        SpriteFactory.drawDigits(g, digits, 20, 10, 4, 35, (byte) 0);
        assertEquals(0xffffff, pixel(image, 19, 11));
        assertEquals(colour(3), pixel(image, 20, 11));
        assertEquals(colour(5), pixel(image, 24, 11));
    }

    @Test
    public void checksumIsThePngCrc32OverTheGivenRange() {
        byte[] iend = {0, 0, 0, 0, 'I', 'E', 'N', 'D', 'x'};
        // Offset 4 and length 4 cover only the chunk type IEND, skipping the zero length and the
        // trailing byte; the second range is the nine digits after the two dashes.
        assertEquals(0xAE426082, ByteUtil.checksum(iend, 4, 4));
        assertEquals(0xCBF43926, ByteUtil.checksum("--123456789".getBytes(), 2, 9));
    }
}
