/*
 * Reads an int id, a short value and two node lists from the stream. On execute it opens a
 * ShopMenu with the level inventory and those two values and blocks in runLoop until the shop
 * closes.
 */
package unnamed;

import java.io.DataInputStream;

import core.MainCanvas;

/**
 * ConditionalGroup — 显示 ShopMenu，并按其结果执行两组节点之一：
 * 结果为 2 时执行第一组，为 1 时执行第二组，为 0 时都不执行。
 */
public final class ConditionalGroup extends SceneNode {
    private int conditionId;
    private short parameter;
    private SceneNode[][] branches;

    /**
     * The stream order is the id int and the parameter short, then for each of the two branches a
     * node count short followed by that many nodes.
     */
    public ConditionalGroup(DataInputStream in) {
        try {
            this.conditionId = in.readInt();
            this.parameter = in.readShort();
            this.branches = new SceneNode[2][];
            for (int i = 0; i < this.branches.length; i++) {
                this.branches[i] = new SceneNode[in.readShort()];
                for (int j = 0; j < this.branches[i].length; j++) {
                    this.branches[i][j] = SceneNode.read(in);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public final void execute(GameMap map, Collider owner) {
        // The cast requires the map passed in to be a Callback, which supplies the level and its
        // inventory.
        Callback game = (Callback) map;
        ShopMenu shopMenu = new ShopMenu(MainCanvas.screenGraphics, game.getLevel().inventory, this.conditionId, this.parameter);
        shopMenu.runLoop();
        if (shopMenu.result == 0) {
            return;
        }
        if (shopMenu.result == 2) {
            for (int i = 0; i < this.branches[0].length; i++) {
                this.branches[0][i].execute(map, owner);
            }
            return;
        }
        // Results other than 0, 1 and 2 also run no branch.
        if (shopMenu.result == 1) {
            for (int i = 0; i < this.branches[1].length; i++) {
                this.branches[1][i].execute(map, owner);
            }
        }
    }
}
