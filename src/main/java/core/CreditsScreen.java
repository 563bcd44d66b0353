/*
 * Shows scrolling credits over a vertical colour gradient built from MainCanvas's top and bottom
 * colours. The constructor renders the gradient once into an offscreen image and starts the scroll
 * half a screen down. runCredits then loops until done is set, which a fresh key press or the end
 * of the text does here. Each pass draws the gradient and the rows currently on screen, moves the
 * text up 2 pixels, flushes through the canvas and sleeps 33 ms.
 */
package core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.PointerHandler;

public final class CreditsScreen {
    private Image background;
    private MainCanvas canvas;
    public boolean done;
    private long frameDelay;
    private short scrollY;
    private Graphics graphics;

    public CreditsScreen(MainCanvas canvas, Graphics graphics) {
        this.canvas = canvas;
        this.graphics = graphics;
        canvas.setFullScreenMode(true);
        this.frameDelay = 33L;
        try {
            drawBackground();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Row r is drawn at y = height + r * fontHeight - scrollY, so this start puts row 0 at
        // mid-screen. On a 320-pixel screen row 0 starts at y 160 and reaches the top after 80
        // passes of 2 pixels.
        this.scrollY = ((short) (canvas.getHeight() / 2));
    }

    private void drawBackground() {
        this.background = Image.createImage(this.canvas.getWidth(), this.canvas.getHeight());
        Graphics g = this.background.getGraphics();
        // Paints height/10 + 1 bands, each 10 pixels tall, stepping every channel linearly from
        // the top colour to the bottom one. On a 320-pixel screen with the default reds, band 0
        // gets 162 and band 32 gets 162 - 32*133/32 = 29.
        for (int i = 0; i <= this.canvas.getHeight() / 10; i++) {
            g.setColor(this.canvas.topRed - i * (this.canvas.topRed - this.canvas.bottomRed) / (this.canvas.getHeight() / 10), this.canvas.topGreen - i * (this.canvas.topGreen - this.canvas.bottomGreen) / (this.canvas.getHeight() / 10), this.canvas.topBlue - i * (this.canvas.topBlue - this.canvas.bottomBlue) / (this.canvas.getHeight() / 10));
            g.fillRect(0, i * 10, this.canvas.getWidth(), 10);
        }
    }

    public final void runCredits() {
        // A tap ends the credits; the tap that chose them from the title is dropped first.
        PointerHandler pointer = new PointerHandler(this);
        MainCanvas.clearTap();
        while (!this.done) {
            pointer.handleAction(-1);
            try {
                // Ends once the last maker row, drawn two rows below its index, has scrolled past
                // the top edge.
                if (this.canvas.getHeight() + (this.canvas.credits.length + this.canvas.makerInfo.length + 2) * this.graphics.getFont().getHeight() - this.scrollY <= 0) {
                    this.done = true;
                }
                // keyHeld is true only after a key repeat, so holding a key does not end the
                // credits but a fresh press does. getKeyStates skips every other call, so a press
                // may be reported one pass later.
                if (!MainCanvas.keyHeld) {
                    if (this.canvas.getKeyStates() != 0) {
                        this.done = true;
                    }
                }
                // Runs on every pass: it clears the pending key and spins until no key is held, so
                // a held key stalls the scroll.
                MainCanvas.instance.waitForKeyRelease();
                Graphics g = this.graphics;
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
                g.drawImage(this.background, 0, 0, 20);
                g.setColor(255, 255, 255);
                // Rows 0 and 1 show credits[0] and credits[1], and row 2 shows the version from
                // the MIDlet-Version property. Rows 3 onward show credits[2] on, and maker lines
                // start at row credits.length + 2. Each row is drawn only while its top lies
                // between -10 and the screen height, centred by anchor 17 (TOP | HCENTER).
                for (int i = 0; i < 2; i++) {
                    if ((this.canvas.getHeight() + i * g.getFont().getHeight() - this.scrollY > -10) && (this.canvas.getHeight() + i * g.getFont().getHeight() - this.scrollY < this.canvas.getHeight())) {
                        g.drawString(this.canvas.credits[i], this.canvas.getWidth() / 2, this.canvas.getHeight() + i * g.getFont().getHeight() - this.scrollY, 17);
                    }
                }
                if ((this.canvas.getHeight() + 2 * g.getFont().getHeight() - this.scrollY > -10) && (this.canvas.getHeight() + 2 * g.getFont().getHeight() - this.scrollY < this.canvas.getHeight())) {
                    g.drawString("版本：" + ((MIDlet) GameMIDlet.instance).getAppProperty("MIDlet-Version"), this.canvas.getWidth() / 2, this.canvas.getHeight() + 2 * g.getFont().getHeight() - this.scrollY, 17);
                }
                for (int i = 2; i < this.canvas.credits.length; i++) {
                    if ((this.canvas.getHeight() + (i + 1) * g.getFont().getHeight() - this.scrollY > -10) && (this.canvas.getHeight() + (i + 1) * g.getFont().getHeight() - this.scrollY < this.canvas.getHeight())) {
                        g.drawString(this.canvas.credits[i], this.canvas.getWidth() / 2, this.canvas.getHeight() + (i + 1) * g.getFont().getHeight() - this.scrollY, 17);
                    }
                }
                for (int i = 0; i < this.canvas.makerInfo.length; i++) {
                    if ((this.canvas.getHeight() + (this.canvas.credits.length + i + 2) * g.getFont().getHeight() - this.scrollY > -10) && (this.canvas.getHeight() + (this.canvas.credits.length + i + 2) * g.getFont().getHeight() - this.scrollY < this.canvas.getHeight())) {
                        g.drawString(this.canvas.makerInfo[i], this.canvas.getWidth() / 2, this.canvas.getHeight() + (i + this.canvas.credits.length + 2) * g.getFont().getHeight() - this.scrollY, 17);
                    }
                }
                this.scrollY = ((short) (this.scrollY + 2));
                this.canvas.flushGraphics();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(this.frameDelay);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
