/*
 * Sets up the title menu. It loads the title image, centred at the top, and a menu strip of two
 * rows of five frames, starts the title music looping, and lays out five item positions.
 * MainCanvas's run loop draws from these fields and calls menu.handleAction until finished is set.
 * select acts on the item in selected.
 */
package core;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

import unnamed.GameMap;
import unnamed.MusicPlayer;
import unnamed.PointerHandler;
import unnamed.ResourceLoader;

public final class TitleScreen {
    public int[] itemX = new int[5];
    public int[] itemY = new int[5];
    MainCanvas canvas;
    Graphics graphics;
    Sprite titleSprite;
    Sprite menuSprite;
    PointerHandler menu;
    boolean finished = false;
    public byte selected = 0;

    public TitleScreen(MainCanvas canvas, Graphics g) {
        graphics = g;
        this.canvas = canvas;
        try {
            Image titleImage = null;
            // A 176-wide screen tries its own title image first and falls back to the common one
            // if loading throws.
            if (MainCanvas.screenWidth == 176) {
                try {
                    titleImage = Image.createImage("/images/title/title176.png");
                } catch (Exception e) {
                    titleImage = Image.createImage("/images/title/title.png");
                }
            } else {
                titleImage = Image.createImage("/images/title/title.png");
            }
            titleSprite = new Sprite(titleImage);
            int posX = (MainCanvas.screenWidth - titleSprite.getWidth()) / 2;
            titleSprite.getHeight();
            titleSprite.setPosition(posX, 0);
            Image menuImage = Image.createImage("/images/title/title_menu.png");
            // Each frame is a fifth of the image's width and half its height, giving frames 0-4 in
            // the top row and 5-9 in the bottom row.
            menuSprite = new Sprite(menuImage, menuImage.getWidth() / 5, menuImage.getHeight() / 2);
            GameMap.backgroundMusic = null;
            GameMap.backgroundMusic = new MusicPlayer("/music/sys_title.mid");
            if (GameMap.backgroundMusic != null) {
                GameMap.backgroundMusic.setLoopCount(-1);
                GameMap.backgroundMusic.play();
            }
            menu = new PointerHandler(this);
            // Item 0 sits 100 right of and 228 below the title image's corner. Items 1 and 2 go 40
            // lower and 50 to either side, and items 3 and 4 a further 40 below those. With the
            // image at x 20, the items land at x 120, 70, 170, 70 and 170.
            itemX[0] = titleSprite.getX() + 100;
            itemY[0] = titleSprite.getY() + 228;
            itemX[1] = itemX[0] - 50;
            itemY[1] = itemY[0] + 40;
            itemX[2] = itemX[0] + 50;
            itemY[2] = itemY[0] + 40;
            itemX[3] = itemX[1];
            itemY[3] = itemY[1] + 40;
            itemX[4] = itemX[2];
            itemY[4] = itemY[2] + 40;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 sets GameScreen.skipRecordLoad and starts the game. 1 starts it only when
     * ResourceLoader.recordExists reports "arpg", and otherwise moves the selection back to 0. 2
     * runs the credits inside this call and then returns to the menu. 3 passes an address to
     * platformRequest, closes the music and quits, printing any exception. 4 quits. Only choices 0
     * and 1 set state 3 and finished.
     */
    public final void select() {
        if (selected == 0) {
            GameScreen.skipRecordLoad = true;
            MainCanvas.state = 3;
            finished = true;
            GameMap.backgroundMusic.close();
        } else if (selected == 1) {
            if (ResourceLoader.recordExists("arpg")) {
                GameScreen.skipRecordLoad = false;
                MainCanvas.state = 3;
                finished = true;
                GameMap.backgroundMusic.close();
            } else {
                GameScreen.skipRecordLoad = false;
                selected = 0;
            }
        } else if (selected == 2) {
            CreditsScreen credits = new CreditsScreen(MainCanvas.instance, graphics);
            credits.runCredits();
            System.gc();
        } else if (selected == 3) {
            try {
                ((MIDlet) GameMIDlet.instance).platformRequest("http://game.publisher.example/");
                GameMap.backgroundMusic.close();
                GameMIDlet.instance.quit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (selected == 4) {
            GameMIDlet.instance.quit();
        }
    }
}
