/*
 * Adapts ChoiceMenu.draw to the Drawable interface so MenuController can repaint the menu, reading
 * the menu's current selection on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * MenuPainter — 供 MenuController 重绘 ChoiceMenu 的绘图器。
 */
final class MenuPainter implements Drawable {
    private final GameMap context;
    private final ChoiceMenu menu;

    MenuPainter(ChoiceMenu choice, GameMap story) {
        this.menu = choice;
        this.context = story;
    }

    public final void draw(Graphics g) {
        this.menu.draw(this.context.graphics, this.context, this.menu.selected);
    }
}
