/*
 * Reads a menu from a stream: for each option, a label, a flag that gates whether it shows, and a
 * list of scene nodes, followed by a layout and an overlay reference. execute loads the overlay
 * and returns early when no option is enabled. Otherwise runMenuLoop draws the list each pass and
 * moves the selection with up and down until fire, and then the chosen option's nodes run. A flag
 * of -1 means the option is enabled; any other value indexes GameMap.visitedFlags, and draw,
 * countEnabled and the next/previous helpers all use that same test. selected is shared with
 * MenuPainter, which redraws this menu while a MenuController runs.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import core.MainCanvas;

/**
 * ChoiceMenu — 对话选择菜单
 * 从数据流读取各选项的标签、解锁标志和节点列表（SceneNode[][]）。
 * 运行时绘制选项列表并处理按键，选定后执行对应选项的节点。
 */
public final class ChoiceMenu extends SceneNode {
    private byte initialOption;
    private byte interactive;
    public String[] optionLabels;
    private SceneNode[][] optionActions;
    public short[] optionFlags;
    private byte overlayIndex;
    private String overlayDir;
    private MenuLayout layout;
    public int selected;
    private OverlayImage overlay;
    public GameMap context;
    private PointerHandler pointerHandler;
    private int boxWidth;
    private int boxHeight;
    public boolean finished;
    public byte highlightTimer;
    private Sprite background;
    private int visibleCount;
    public int[] optionY;
    private int[] optionX;
    public MenuItem startItem;

    /**
     * The stream order is initialOption byte, interactive byte and option count short. Each option
     * then has a node count short, a UTF label, a flag short and that many nodes, and the stream
     * ends with a layout id short, an overlay index byte and an overlay directory UTF. A read
     * failure is only printed, and the lines after the try need both optionActions and layout to
     * have been set.
     */
    public ChoiceMenu(DataInputStream in) {
        this.selected = 0;
        this.boxWidth = 200;
        this.boxHeight = 25;
        this.finished = false;
        this.highlightTimer = 0;
        try {
            this.initialOption = in.readByte();
            this.interactive = in.readByte();
            this.optionActions = new SceneNode[in.readShort()][];
            this.optionLabels = new String[this.optionActions.length];
            this.optionFlags = new short[this.optionLabels.length];
            for (int i = 0; i < this.optionActions.length; i++) {
                this.optionActions[i] = new SceneNode[in.readShort()];
                this.optionLabels[i] = in.readUTF();
                this.optionFlags[i] = in.readShort();
                for (int j = 0; j < this.optionActions[i].length; j++) {
                    this.optionActions[i][j] = SceneNode.read(in);
                }
            }
            this.layout = MenuLayout.load(in.readShort());
            this.overlayIndex = in.readByte();
            this.overlayDir = in.readUTF();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.pointerHandler = new PointerHandler(this);
        // optionX and optionY are sized to the option count so that index j matches option j, and
        // draw refills them on every pass.
        this.optionY = new int[this.optionActions.length];
        this.optionX = new int[this.optionActions.length];
        // 找到菜单中类型为 2（列表项）的最后一项
        MenuItem lastItem = null;
        for (int i = this.layout.items.length - 1; i >= 0; i--) {
            if (this.layout.items[i].kind == 2) {
                lastItem = this.layout.items[i];
                break;
            }
        }
        // startItem stays null when no layout item has kind 2.
        this.startItem = lastItem;
    }

    public final void execute(GameMap game, Collider subject) {
        this.context = game;
        // The overlay file name is the index followed by ".bin", so index 3 gives "3.bin" inside
        // overlayDir.
        this.overlay = OverlayImage.load(this.overlayDir, this.overlayIndex + ".bin");
        if (this.overlay != null) {
            this.overlay.init(game);
        }
        // With no enabled option the menu is neither drawn nor run, and selected keeps whatever
        // value it had before.
        if (countEnabled(game) == 0) {
            return;
        }
        runMenuLoop(game);
        // runMenuLoop sets -1 only when the MenuController result is 1 or 4, and in that case no
        // option runs.
        if (this.selected == -1) {
            return;
        }
        // When interactive is not 1, picking initialOption runs nothing. When interactive is 1,
        // every pick runs. For example, with initialOption 0 and interactive 0, choosing option 0
        // does nothing, while choosing option 1 runs its nodes in stored order.
        if (this.selected != (int) this.initialOption || this.interactive == 1) {
            for (int i = 0; i < this.optionActions[this.selected].length; i++) {
                this.optionActions[this.selected][i].execute(game, subject);
            }
        }
    }

    /**
     * Runs the nodes of every option in order, one option after another, without showing the menu
     * or checking any flags.
     */
    public final void executeAllOptions(GameMap game, Collider subject) {
        for (int j = 0; j < this.optionActions.length; j++) {
            for (int k = 0; k < this.optionActions[j].length; k++) {
                this.optionActions[j][k].execute(game, subject);
            }
        }
    }

    /**
     * Blocks until a choice is made, drawing, polling keys and flushing the canvas on each pass.
     * Fire sets finished and a highlight countdown of 10, and the loop keeps running until draw
     * has brought highlightTimer down to 0. The chosen row therefore shows its highlight for 10
     * passes before the method returns.
     */
    private void runMenuLoop(GameMap context) {
        if (this.layout == null) {
            // When the stream supplied no layout, a fixed layout id is loaded in its place.
            this.layout = MenuLayout.load(26);
        }
        // Every run starts at option 0, also after a cancel left -1. A flag of -1 means always
        // enabled. Any other flag is an index into visitedFlags, and a disabled start selection
        // moves to the next enabled one.
        this.selected = 0;
        if (this.optionFlags[this.selected] != -1
                && !context.visitedFlags[this.optionFlags[this.selected]]) {
            this.selected = nextEnabledOption(context, this.selected);
        }
        // Any non-zero interactive value skips the loop and picks a random index among all
        // options, enabled or not, which replaces the selection made above.
        if (this.interactive != 0) {
            this.selected = (byte) new Random().nextInt(this.optionLabels.length);
            return;
        }
        this.finished = false;
        this.highlightTimer = (byte) 0;
        while (true) {
            // The highlightTimer check keeps the loop going after fire until the countdown reaches
            // zero.
            if (!this.finished || this.highlightTimer != 0) {
                draw(context.graphics, context, this.selected);
                this.pointerHandler.handleAction(-1);
                // getKeyStates returns a bit mask, and each comparison below matches only when
                // exactly that one bit is set, so combined presses fall through.
                int key = context.canvas.getKeyStates();
                if (key == GameCanvas.UP_PRESSED) {
                    this.selected = previousEnabledOption(context, this.selected);
                } else if (key == GameCanvas.DOWN_PRESSED) {
                    this.selected = nextEnabledOption(context, this.selected);
                } else if (key == GameCanvas.FIRE_PRESSED) {
                    this.finished = true;
                    this.highlightTimer = (byte) 10;
                } else if (key == -1111101) {
                    MenuPainter painter = new MenuPainter(this, context);
                    MenuController controller = new MenuController(context, painter);
                    controller.run();
                    // Results 1 and 4 leave the menu with selected set to -1. Any other result
                    // returns to the loop with the selection kept.
                    if (controller.result == 1 || controller.result == 4) {
                        this.selected = -1;
                        return;
                    }
                }
                context.canvas.flushGraphics();
            } else {
                return;
            }
        }
    }

    /**
     * Steps forward with wrap-around and recurses past disabled options. For example, with 3
     * options, cur 2 and option 0 disabled, it tries 0 and then returns 1. At least one enabled
     * option is required, which execute checks through countEnabled before the loop starts.
     */
    private int nextEnabledOption(GameMap context, int cur) {
        int next = cur + 1;
        if (next >= this.optionLabels.length) {
            next = 0;
        }
        if (this.optionFlags[next] != -1
                && !context.visitedFlags[this.optionFlags[next]]) {
            return nextEnabledOption(context, next);
        }
        return next;
    }

    /**
     * Works the same as nextEnabledOption but moves backwards, so from index 0 it wraps to the
     * last option.
     */
    private int previousEnabledOption(GameMap context, int cur) {
        int prev = cur - 1;
        if (prev < 0) {
            prev = this.optionLabels.length - 1;
        }
        if (this.optionFlags[prev] != -1
                && !context.visitedFlags[this.optionFlags[prev]]) {
            return previousEnabledOption(context, prev);
        }
        return prev;
    }

    private int countEnabled(GameMap context) {
        int count = 0;
        for (int i = 0; i < this.optionLabels.length; i++) {
            if (this.optionFlags[i] == -1
                    || context.visitedFlags[this.optionFlags[i]]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Paints the backdrop, either the overlay or the scene plus the menu.png sprite, and then
     * walks the layout items from last to first. Items of kind 1 draw and advance a sprite, and
     * items of kind 2 lay out and draw the option labels. offset starts at layout.computeTop and
     * grows by each kind-2 item's y plus 15, so it carries over from one item to the next.
     */
    public final void draw(Graphics g, GameMap context, int selected) {
        if (this.overlay != null) {
            this.overlay.render();
        } else {
            // The background sprite is loaded once and placed 2 px from the left edge and 2 px
            // from the bottom edge.
            if (this.background == null) {
                this.background = SpriteFactory.loadSprite("/images/speak/menu.png");
                this.background.setPosition(2, context.canvas.getHeight() - this.background.getHeight() - 2);
            }
            context.render(g);
            this.background.paint(g);
        }
        int offset = this.layout.computeTop(context.canvas.getHeight());
        for (int i = this.layout.items.length - 1; i >= 0; i--) {
            switch (this.layout.items[i].kind) {
                case 1: {
                    Sprite2 sp = this.layout.items[i].getSprite();
                    if (sp != null) {
                        // With orientation 0, the sprite is placed by the item's screen-relative
                        // getters; otherwise it uses the item's raw x, with y shifted down by
                        // offset.
                        if (this.layout.orientation == 0) {
                            sp.draw(context.graphics, this.layout.items[i].getX(context.canvas.getWidth()), this.layout.items[i].getY(context.canvas.getHeight()));
                        } else {
                            sp.draw(context.graphics, this.layout.items[i].x, offset + this.layout.items[i].y);
                        }
                        // The sprite's animation advances by the frame delta on every draw.
                        sp.update(MainCanvas.frameDelta);

                        break;
                    } else {
                        break;
                    }
                }
                case 2: {
                    this.visibleCount = 0;
                    context.graphics.setColor(this.layout.items[i].color);
                    offset += this.layout.items[i].y + 15;
                    for (int j = 0; j < this.optionLabels.length; j++) {
                        // Each label is centred in the item width on the assumption that every
                        // character is cjkCharWidth wide. For example, width 200, 4 characters and
                        // a character width of 16 give x = (200 − 64) / 2 = 68.
                        this.optionX[j] = (this.layout.items[i].width - this.optionLabels[j].length() * MainCanvas.cjkCharWidth) / 2;
                        // Rows are 31 px apart, and only enabled options take a row. A disabled
                        // option therefore gets the same y as the next enabled one and is not
                        // drawn.
                        this.optionY[j] = offset + this.visibleCount * 31;
                        if (this.optionFlags[j] == -1
                                || context.visitedFlags[this.optionFlags[j]]) {
                            this.visibleCount++;
                            if (j == selected) {
                                g.setColor(238, 71, 75);
                            } else {
                                g.setColor(45, 64, 32);
                            }
                            g.drawString(this.optionLabels[j], this.optionX[j], this.optionY[j], 0);
                            if (this.highlightTimer > 0 && j == selected) {
                                // Each draw with the timer above zero paints the box over the
                                // selected row and lowers the timer by one, so a fire press shows
                                // the box for 10 passes.
                                AlphaFill.fillRect(g, this.layout.items[i].x + 44, this.optionY[j] - 4, this.boxWidth, this.boxHeight, -1426063361);
                                this.highlightTimer = (byte) (this.highlightTimer - 1);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
