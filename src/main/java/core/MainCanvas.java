/*
 * Owns the full-screen canvas, its thread and most shared static state. Construction loads the UI
 * strings and the /file/initdata settings, which give the screen size returned by getWidth and
 * getHeight. It then shows the canvas and starts run, which picks a screen by state: 1 for the
 * splash, 2 for the title menu drawn here, 3 for the game. Screens draw into screenGraphics and
 * call flushGraphics, which holds the paused prompt, measures frameDelta, counts fps and paces
 * frames. Key events store the latest code in pendingKey, which getKeyStates and pollKey consume
 * and translate by keyLayout; pointer events set tapped.
 */
package core;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMap;
import unnamed.ResourceLoader;
import unnamed.Sprite2;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * These defaults stay when /file/initdata cannot be read. The clip, getWidth and getHeight use
     * these values rather than the display's real size.
     */
    public static int screenWidth = 240;
    public static int screenHeight = 320;
    private static Hashtable uiStrings;
    private static String digits;
    public static Vector touchRects = new Vector();
    public static Graphics screenGraphics;
    public static MainCanvas instance;
    public static int cjkCharWidth;
    /**
     * run reads this to choose a screen: 1 is the splash, 2 the title and 3 the game.
     * TitleScreen.select sets 3.
     */
    public static byte state = 1;
    public static byte auxState;
    /**
     * Kind of the last key event: 0 for a press, 1 for a release, 2 for a repeat, and -1 before
     * any event.
     */
    public static byte keyEvent;
    public static byte pendingState;
    /**
     * True only after a key repeat, and cleared by any press or release.
     */
    public static boolean keyHeld = false;
    public static long frameDelta;
    public static boolean touchFlag;
    public static String manPath = "/animation/man/";
    public static String interfacePath = "/animation/interface1/";
    public static int pressX;
    public static int pressY;
    /**
     * pointerReleased sets this when the pointer moved less than 50 pixels between press and
     * release.
     */
    public static boolean tapped;
    private static int releaseX;
    private static int releaseY;
    public static boolean debugOverlay;
    /**
     * The second row reads the MIDlet-Name property while the canvas is built, so
     * GameMIDlet.instance must already be set by then.
     */
    public String[] credits = {"廠商:  Sample Studio", "名稱 :" + ((MIDlet) GameMIDlet.instance).getAppProperty("MIDlet-Name"), "www.publisher.example", "(00)0000-0000"};
    /**
     * loadConfig replaces this with the lines of /maker.txt.
     */
    public String[] makerInfo = {"DEFAULT"};
    /**
     * End colours of the credits gradient, passed to setColor per channel; /file/initdata
     * overwrites them.
     */
    public int topRed = 162;
    public int topGreen = 71;
    public int topBlue = 16;
    public int bottomRed = 29;
    public int bottomGreen = 14;
    public int bottomBlue = 6;
    /**
     * Chooses the key-code table that getKeyStates and pollKey apply. It is read from
     * /file/initdata and stays 0 if the read fails before it.
     */
    private byte keyLayout;
    private Font font;
    private boolean paused;
    private int fpsCounter;
    private int fps;
    private boolean repeating;
    private long lastFrameTime;
    // When the last pacing sleep ended, so that the next sleep covers only the work since then.
    private long sleepEnd;
    private long fpsTimer;
    private int pendingKey;
    private int keyPollCount;

    static {
        System.currentTimeMillis();
        keyEvent = -1;
        digits = "0123456789";
    }

    MainCanvas() {
        super(false);
        this.font = Font.getFont(0, 0, 8);
        this.fpsCounter = 0;
        this.fps = 0;
        this.repeating = false;
        this.lastFrameTime = System.currentTimeMillis();
        this.fpsTimer = 0L;
        this.keyPollCount = 0;
        short[][] recordRects = {{0, 300, 33, 320}, {216, 309, 240, 320}, {0, 0, 33, 20}, {216, 0, 240, 11}};
        this.paused = false;
        // loadConfig runs before setClip, so the clip covers the configured screen size.
        loadUiStrings();
        loadConfig();
        setFullScreenMode(true);
        Display.getDisplay(GameMIDlet.instance).setCurrent(this);
        screenGraphics = getGraphics();
        // instance and screenGraphics are set before the thread starts, because run passes both to
        // every screen.
        instance = this;
        screenGraphics.setFont(this.font);
        cjkCharWidth = this.font.charWidth('\u570b');
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        new Thread(this).start();
    }

    public static Sprite2 loadAnimation(String action) {
        return Sprite2.load(action, manPath);
    }

    /**
     * Reads /maker.txt first, then /file/initdata in a fixed binary order. That order is two
     * shorts for width and height, a byte for keyLayout, a boolean for debugOverlay, then six ints
     * for top and bottom red, green and blue. A failed read is printed and stops there: values
     * read before it stay, and the rest keep their defaults.
     */
    private void loadConfig() {
        this.makerInfo = ResourceLoader.readLines("/maker.txt", "UTF-8");
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/file/initdata"));
            screenWidth = in.readShort();
            screenHeight = in.readShort();
            this.keyLayout = in.readByte();
            debugOverlay = in.readBoolean();
            this.topRed = in.readInt();
            this.topGreen = in.readInt();
            this.topBlue = in.readInt();
            this.bottomRed = in.readInt();
            this.bottomGreen = in.readInt();
            this.bottomBlue = in.readInt();
            in.close();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Parses /ui.txt lines of the form [key]value. The key runs from the first '[' through the
     * first ']' after it, brackets included, and the rest of the line is the value. So
     * "[ok]Confirm" maps "[ok]" to "Confirm". Lines without such a pair are skipped, a repeated
     * key keeps the later line, and a missing file leaves the table empty.
     */
    private static void loadUiStrings() {
        uiStrings = new Hashtable();
        String[] lines = ResourceLoader.readLines("/ui.txt", "UTF-8");
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            int keyStart = -1;
            int keyEndExclusive = -1;
            for (int j = 0; j < lines[i].length(); j++) {
                if (lines[i].charAt(j) == '[') {
                    if (keyStart == -1) {
                        keyStart = j;
                    }
                } else if ((lines[i].charAt(j) == ']') && (keyStart != -1) && (keyEndExclusive == -1)) {
                    keyEndExclusive = j + 1;
                }
            }
            if (keyEndExclusive > keyStart) {
                uiStrings.put(lines[i].substring(keyStart, keyEndExclusive), lines[i].substring(keyEndExclusive));
            }
        }
    }

    /**
     * Runs forever on the canvas thread. Each screen runs its own loop inside its call. After a
     * screen returns, the heap is collected and the switch reads state again, so the next screen
     * is whatever state holds at that moment.
     */
    public final void run() {
        while (true) {
            switch (state) {
                case 1:
                    new SplashScreen(instance, screenGraphics).run();
                    state = 2;
                    break;
                case 2:
                    TitleScreen title = new TitleScreen(instance, screenGraphics);
                    // Item i is drawn at (itemX[i], itemY[i]), highlighted when it matches
                    // selected.
                    while (!title.finished) {
                        title.graphics.setColor(0, 0, 0);
                        title.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        title.titleSprite.paint(title.graphics);
                        // The menu strip has two rows of five frames: frame i comes from the first
                        // row, used for the selected item, and frame i + 5 from the second row.
                        for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                            if (i == title.selected) {
                                title.menuSprite.setFrame(i);
                            } else {
                                title.menuSprite.setFrame(i + 5);
                            }
                            title.menuSprite.setPosition(title.itemX[i], title.itemY[i]);
                            title.menuSprite.paint(title.graphics);
                        }
                        title.canvas.flushGraphics();
                        // The loop ends only when finished is set, which TitleScreen.select does
                        // for choices 0 and 1.
                        title.menu.handleAction(-1);
                    }
                    break;
                case 3:
                    new GameScreen(instance, screenGraphics).runLoop();
                    break;
            }
            System.gc();
        }
    }

    /**
     * Returns the configured width rather than the display's, so all layout follows
     * /file/initdata.
     */
    public final int getWidth() {
        return screenWidth;
    }

    public final int getHeight() {
        return screenHeight;
    }

    /**
     * hideNotify sets paused. Until a tap clears it, this keeps drawing a touch prompt and
     * flushing, which blocks the calling screen's loop.
     */
    public final void flushGraphics() {
        while (this.paused) {
            screenGraphics.setColor(1, 1, 1);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
            screenGraphics.setColor(250, 250, 250);
            screenGraphics.drawString("please touch screen", 20, screenHeight / 2 - 20, 0);
            if (tapped) {
                tapped = false;
                this.paused = false;
            }
            super.flushGraphics();
        }
        frameDelta = (System.currentTimeMillis() - this.lastFrameTime);
        // A 250 ms stall counts as 100 ms, so time-based updates move at most 100 ms per frame.
        if (frameDelta > 100L) {
            frameDelta = 100L;
        }
        this.fpsTimer += frameDelta;
        // Once fpsTimer reaches a whole second, only the remainder is kept and the frames counted
        // are published as fps. For example, 1030 ms keeps 30, and the counter restarts at 0
        // without counting this frame.
        if (this.fpsTimer / 1000L > 0L) {
            this.fpsTimer %= 1000L;
            this.fps = this.fpsCounter;
            this.fpsCounter = 0;
        } else {
            this.fpsCounter += 1;
        }
        this.lastFrameTime = System.currentTimeMillis();
        if (debugOverlay) {
            // 16711680 is 0xFF0000, so the fps is drawn in red at the top-left corner.
            drawNumber(16711680, this.fps, 0, 0);
            screenGraphics.setColor(0, 255, 0);
            for (short i = 0; i < touchRects.size(); i = (short) (i + 1)) {
                // Each entry is an int[] of x, y, width and height, in the order drawRect takes
                // them.
                int[] r = (int[]) (int[]) touchRects.elementAt(i);
                screenGraphics.drawRect(r[0], r[1], r[2], r[3]);
            }
        }
        super.flushGraphics();
        try {
            // Targets 30 ms per frame: 12 ms of work since the last sleep sleeps 18 ms, and 30 ms
            // or more still sleeps 1 ms to yield.
            long work = System.currentTimeMillis() - this.sleepEnd;
            if (work < 30L) {
                Thread.sleep((int) (30L - work));
            } else {
                Thread.sleep(1L);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
        this.sleepEnd = System.currentTimeMillis();
    }

    /**
     * Draws a non-negative number left-aligned at x, writing the digits from the last one
     * leftwards. For 305 with 6-pixel digits, 5 goes at x + 12, 0 at x + 6 and 3 at x. Zero draws
     * a single 0, and a negative number draws nothing.
     */
    public static void drawNumber(int color, int number, int x, int y) {
        int digitCount = 0;
        int n = number;
        int digitWidth = screenGraphics.getFont().charWidth('9');
        while (n > 0) {
            n = (n - n % 10) / 10;
            digitCount++;
        }
        int baseX = x + (digitCount - 1) * digitWidth;
        screenGraphics.setColor(color);
        if (number == 0) {
            screenGraphics.drawChar(digits.charAt(0), x, y, 0);
        }
        int pos = 0;
        while (number > 0) {
            int digit = number % 10;
            screenGraphics.drawChar(digits.charAt(digit), baseX - pos * digitWidth, y, 0);
            number = (number - digit) / 10;
            pos++;
        }
    }

    /**
     * Clears the pending key, then spins on GameCanvas's own key state until no key is held.
     * Calling super skips the every-other-call skip in getKeyStates.
     */
    public final void waitForKeyRelease() {
        this.pendingKey = 0;
        while (super.getKeyStates() != 0) {
        }
    }

    /**
     * Consumes pendingKey and returns a GameCanvas action bit (2 up, 4 left, 32 right, 64 down,
     * 256 fire) or one of the codes -1111101 and -1111102. keyLayout picks the table for negative
     * codes. Keypad 2, 4, 5, 6 and 8 map to up, left, fire, right and down in every layout, and
     * any other code comes back unchanged. pendingKey holds only the latest press, so a held key
     * shows up again only through keyRepeated.
     */
    public final synchronized int getKeyStates() {
        // Keys are only reported on every other poll.
        this.keyPollCount += 1;
        boolean slotBlocked;
        // A skipped call leaves pendingKey in place, so the press is returned by the next call.
        // Calls 1, 3, 5 and so on report a key; calls 2, 4, 6 and so on return 0.
        if (this.keyPollCount > 1) {
            slotBlocked = true;
            this.keyPollCount = 0;
        } else {
            slotBlocked = false;
        }
        if (slotBlocked) {
            return 0;
        }
        int key = this.pendingKey;
        this.pendingKey = 0;
        if (this.keyLayout == 0) {
            switch (key) {
                case -1:
                    return 2;
                case -2:
                    return 64;
                case -3:
                    return 4;
                case -4:
                    return 32;
                case -5:
                    return 256;
                case -6:
                    return -1111101;
                case -7:
                    return -1111102;
            }
        } else if (this.keyLayout == 1) {
            switch (key) {
                case -1:
                    return 2;
                case -2:
                    return 4;
                case -5:
                    return 32;
                case -6:
                    return 64;
                case -20:
                    return 256;
                case -21:
                    return -1111101;
                case -22:
                    return -1111102;
            }
        } else if (this.keyLayout != 2) {
            if (this.keyLayout == 3) {
                // Layout 3 maps only -6 and -7, and only at height 204, giving them the codes in
                // the reverse order from layout 0.
                if (screenHeight == 204) {
                    switch (key) {
                        case -6:
                            return -1111102;
                        case -7:
                            return -1111101;
                    }
                }
            } else if (this.keyLayout == 4) {
                // Layout 4 maps only -21 and -22 at height 320, and otherwise uses the same table
                // as layout 1.
                if (screenHeight == 320) {
                    switch (key) {
                        case -21:
                            return -1111101;
                        case -22:
                            return -1111102;
                    }
                } else {
                    switch (key) {
                        case -1:
                            return 2;
                        case -2:
                            return 4;
                        case -5:
                            return 32;
                        case -6:
                            return 64;
                        case -20:
                            return 256;
                        case -21:
                            return -1111101;
                        case -22:
                            return -1111102;
                    }
                }
            }
        }
        switch (key) {
            case 50:
                return 2;
            case 52:
                return 4;
            case 53:
                return 256;
            case 54:
                return 32;
            case 56:
                return 64;
            default:
                return key;
        }
    }

    /**
     * Unlike getKeyStates this poll is never skipped. Soft keys are mapped, and #, *, 0, 1, 3, 7
     * and 9 are returned once after release; 2, 4, 6 and 8 give their arrow's bit until released.
     * Anything else returns the raw key state.
     */
    public final int pollKey() {
        int key;
        // Read and cleared under the lock that keyPressed holds, so no press is lost between.
        synchronized (this) {
            key = this.pendingKey;
            this.pendingKey = 0;
        }
        if (this.keyLayout == 0) {
            switch (key) {
                case -6:
                    return -1111101;
                case -7:
                    return -1111102;
            }
        } else if (this.keyLayout == 1) {
            switch (key) {
                case -21:
                    return -1111101;
                case -22:
                    return -1111102;
            }
        } else if (this.keyLayout != 2) {
            if (this.keyLayout == 3) {
                if (screenHeight == 204) {
                    switch (key) {
                        case -6:
                            return -1111102;
                        case -7:
                            return -1111101;
                    }
                }
            } else if (this.keyLayout == 4) {
                if (screenHeight == 320) {
                    switch (key) {
                        case -21:
                            return -1111101;
                        case -22:
                            return -1111102;
                    }
                } else {
                    switch (key) {
                        case -21:
                            return -1111101;
                        case -22:
                            return -1111102;
                    }
                }
            }
        }
        switch (key) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 51:
            case 55:
            case 57:
                waitForKeyRelease();
                return key;
            case 50:
            case 52:
            case 54:
            case 56:
                // The host gives the keypad digits no game action, so a 2, 4, 6 or 8 stays
                // pending until its release and walks as its arrow does.
                if (keyEvent != 1) {
                    this.pendingKey = key;
                }
                return key == 50 ? 2 : key == 52 ? 4 : key == 54 ? 32 : 64;
            default:
                return super.getKeyStates();
        }
    }

    /**
     * Only the latest code is kept, so a second press before a poll replaces the first.
     */
    public final synchronized void keyPressed(int key) {
        System.currentTimeMillis();
        this.pendingKey = key;
        keyEvent = 0;
        keyHeld = false;
    }

    public final synchronized void keyRepeated(int key) {
        this.pendingKey = key;
        keyEvent = 2;
        keyHeld = true;
    }

    /**
     * pendingKey is left set, so a press that is released before the next poll is still reported
     * once.
     */
    public final synchronized void keyReleased(int key) {
        keyEvent = 1;
        keyHeld = false;
    }

    protected final void pointerPressed(int x, int y) {
        pressX = x;
        pressY = y;
    }

    protected final void pointerReleased(int x, int y) {
        releaseX = x;
        releaseY = y;
        int dx = Math.abs(pressX - releaseX);
        int dy = Math.abs(pressY - releaseY);
        // For example, a press at (10, 10) released at (40, 50) moves exactly 50 pixels, which is
        // not a tap.
        if (Math.sqrt(dx * dx + dy * dy) < 50.0D) {
            if (debugOverlay) {
                touchRects.removeAllElements();
            }
            tapped = true;
        } else {
            tapped = false;
        }
    }

    protected final void pointerDragged(int x, int y) {
    }

    public static void resetPointer() {
        pressX = 0;
        pressY = 0;
        releaseX = 0;
        releaseY = 0;
    }

    public static void clearTap() {
        tapped = false;
    }

    /**
     * Stops and closes the shared background music and pauses flushGraphics until the next tap. It
     * also drops pointer state, so a tap from before hiding cannot end the pause.
     */
    protected final void hideNotify() {
        super.hideNotify();
        if (GameMap.backgroundMusic != null) {
            GameMap.backgroundMusic.stop();
            GameMap.backgroundMusic.close();
        }
        this.paused = true;
        resetPointer();
        tapped = false;
    }

    /**
     * Sets the shared background music to loop without end (-1) and plays it. The pause set by
     * hideNotify stays until a tap reaches flushGraphics.
     */
    protected final void showNotify() {
        super.showNotify();
        if (GameMap.backgroundMusic != null) {
            GameMap.backgroundMusic.setLoopCount(-1);
            GameMap.backgroundMusic.play();
        }
    }
}
