/*
 * Draws a scrollable three-by-two item grid inside an owning menu screen and turns key presses
 * into cursor moves, page switches and item use or discard. The owner drives it through the
 * Pausable methods: setActive and isDone read and write the focus flag, and reset is called once
 * per frame. In each reset call the panel paints the grid, icons, counts, arrows and the selected
 * item's text. It then runs any pending use or discard prompt and reads the owner's last key. The
 * cursor, scroll row and action state stay in this object between frames, while icons and counts
 * are read from the owner's slotIcons and inventory.
 */
package unnamed;

import core.MainCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class InventoryPanel
implements Pausable {
    public int gridX;
    public int gridY;
    /**
     * Row of the highlighted cell within the two visible rows, kept in 0..1 by the key handling.
     */
    public byte cursorRow;
    /**
     * Column of the highlighted cell, kept in 0..2.
     */
    public byte cursorCol;
    /**
     * Frames left to show the pressed frame of the first arrow; reset counts it down by one per
     * call.
     */
    public byte leftArrowTimer;
    public byte rightArrowTimer;
    public int arrowX;
    public int arrowY;
    /**
     * Index of the first visible inventory row, each row holding three slots; DOWN raises it to at
     * most 6 and UP lowers it to 0.
     */
    public byte scrollRow;
    /**
     * 0 means no pending action; FIRE on a focused grid sets 1, and the next reset call shows the
     * item menu and returns it to 0.
     */
    public byte actionState;
    private Sprite arrowSprite;
    private TextBox tooltip;
    private boolean focused;
    private int slotX;
    private int slotY;
    private int slotInsetX;
    private int slotInsetY;
    /**
     * Running slot index shared by the paint loop, the selected-slot lookup and the use or discard
     * steps, so each of them sets it before reading.
     */
    private int slotIndex;
    private final ItemMenuScreen owner;

    public InventoryPanel(ItemMenuScreen owner) {
        this.owner = owner;
        this.actionState = 0;
        SpriteFactory.loadImage("/images/interface1/cash.png");
        Image image = SpriteFactory.loadImage("/images/interface1/arrow.png");
        // The sprite is built with half the image's width and height; frames 0 to 3 are used for
        // the two arrows in reset.
        this.arrowSprite = SpriteFactory.createSprite(image, image.getWidth() / 2, image.getHeight() / 2);
        System.gc();
    }

    @Override
    public final boolean isDone() {
        return this.focused;
    }

    @Override
    public final byte getPhase() {
        return 0;
    }

    @Override
    public final void setActive(boolean focused) {
        this.focused = focused;
    }

    /**
     * Despite its name, this is the per-frame paint and input step; painting errors are caught and
     * printed, so the key handling below still runs and still clears the key.
     */
    @Override
    public final void reset() {
        try {
            this.slotIndex = this.scrollRow * 3;
            int menuX = this.owner.getMenuX();
            int menuY = this.owner.getMenuY();
            // Each cell is the lattice size plus a 3 pixel gap; for a 42 pixel lattice the cell is
            // 45, gridX is menuX+24 (3/2 rounds down to 1), and column 2 starts at gridX+90.
            int cellWidth = ItemMenuScreen.getLattice(this.owner).getWidth() + 3;
            int cellHeight = ItemMenuScreen.getLattice(this.owner).getHeight() + 3;
            this.gridX = menuX + 23 + (cellWidth - ItemMenuScreen.getLattice(this.owner).getWidth()) / 2;
            this.gridY = menuY + 50 + (cellHeight - ItemMenuScreen.getLattice(this.owner).getHeight()) / 2;
            // Paints the empty background for all six visible cells before any icons are drawn
            // over them.
            for (int col = 0; col < 3; ++col) {
                for (int row = 0; row < 2; ++row) {
                    ItemMenuScreen.getLattice(this.owner).setPosition(this.gridX + col * cellWidth, this.gridY + row * cellHeight);
                    ItemMenuScreen.getLattice(this.owner).paint(this.owner.graphics);
                }
            }
            // Centers a 172 pixel wide text panel in the menu; with a menu width of 240 it starts
            // 34 pixels in.
            int panelX = menuX + (this.owner.getMenuWidth() - 172 >> 1);
            int panelY = menuY + 145;
            // Created on the first call only, one font line plus 3 pixels below the name line, 140
            // wide and one line plus 4 high.
            if (this.tooltip == null) {
                this.tooltip = new TextBox(null, panelX + 15, panelY + 10 + this.owner.graphics.getFont().getHeight() + 3, 140, this.owner.graphics.getFont().getHeight() + 4, 0);
                this.tooltip.limit = 60;
            }
            int cursorOffsetX = 0;
            int cursorOffsetY = 0;
            if (this.focused) {
                // Centers the highlight lattice in the cell by half the size difference between
                // the two lattices.
                cursorOffsetX = (ItemMenuScreen.getLattice(this.owner).getWidth() - ItemMenuScreen.getAltLattice(this.owner).getWidth()) / 2;
                cursorOffsetY = (ItemMenuScreen.getLattice(this.owner).getHeight() - ItemMenuScreen.getAltLattice(this.owner).getHeight()) / 2;
                ItemMenuScreen.getAltLattice(this.owner).setPosition(this.gridX + cursorOffsetX + this.cursorCol * cellWidth, this.gridY + cursorOffsetY + this.cursorRow * cellHeight);
                ItemMenuScreen.getAltLattice(this.owner).paint(this.owner.graphics);
            }
            this.slotIndex = this.scrollRow * 3;
            // Slot numbers run left to right and then down from scrollRow*3, so with scrollRow 2
            // the visible slots are 6 to 11.
            for (int row = 0; row < 2; ++row) {
                for (int col = 0; col < 3; ++col) {
                    this.slotX = this.gridX + col * cellWidth;
                    this.slotY = this.gridY + row * cellHeight;
                    // Centers a 39 by 39 icon in the cell.
                    this.slotInsetX = (ItemMenuScreen.getLattice(this.owner).getWidth() - 39) / 2;
                    this.slotInsetY = (ItemMenuScreen.getLattice(this.owner).getHeight() - 39) / 2;
                    // Slots past the end of slotIcons or with no icon draw only the background
                    // cell.
                    if (this.slotIndex < this.owner.slotIcons.length && this.owner.slotIcons[this.slotIndex] != null) {
                        ItemIcon.getIcon().setFrame(this.owner.slotIcons[this.slotIndex].frame);
                        ItemIcon.getIcon().setPosition(this.slotX + this.slotInsetX, this.slotY + this.slotInsetY);
                        ItemIcon.getIcon().paint(this.owner.graphics);
                        // The stack count from inventory.entries[1] is drawn with its right edge
                        // at the icon's right edge and its bottom on the icon's bottom edge.
                        SpriteFactory.drawDigits(this.owner.graphics,
 ItemMenuScreen.getNumberSprite(this.owner), this.slotX + this.slotInsetX + 39, this.slotY + this.slotInsetY + 39 - ItemMenuScreen.getNumberSprite(this.owner).getHeight(), ItemMenuScreen.getNumberSprite(this.owner).getWidth(), ItemMenuScreen.getContext(this.owner).inventory.entries[1][this.slotIndex], (byte)1);
                    }
                    ++this.slotIndex;
                }
            }
            this.arrowX = menuX + 140 + 13;
            this.arrowY = menuY + 50;
            // The first arrow shows frame 2 while its timer runs and frame 0 otherwise; the second
            // arrow uses frames 3 and 1 in the same way.
            if (this.leftArrowTimer > 0) {
                --this.leftArrowTimer;
                this.arrowSprite.setFrame(2);
            } else {
                this.arrowSprite.setFrame(0);
            }
            this.arrowSprite.setPosition(this.arrowX, this.arrowY);
            this.arrowSprite.paint(this.owner.graphics);
            if (this.rightArrowTimer > 0) {
                --this.rightArrowTimer;
                this.arrowSprite.setFrame(3);
            } else {
                this.arrowSprite.setFrame(1);
            }
            this.arrowSprite.setPosition(this.arrowSprite.getX(), this.arrowSprite.getY() + this.arrowSprite.getHeight());
            this.arrowSprite.paint(this.owner.graphics);
            if (this.focused) {
                // Selected slot index; with scrollRow 2, cursorRow 1 and cursorCol 2 it is 6+3+2 =
                // 11.
                this.slotIndex = this.scrollRow * 3 + this.cursorRow * 3 + this.cursorCol;
                String description = null;
                if (this.slotIndex < this.owner.slotIcons.length && this.owner.slotIcons[this.slotIndex] != null) {
                    this.owner.graphics.setColor(55, 24, 24);
                    this.owner.graphics.drawString(this.owner.slotIcons[this.slotIndex].name, panelX + 15, panelY + 10, 0);
                    if ((description = this.owner.slotIcons[this.slotIndex].description) != null) {
                        this.owner.graphics.setColor(55, 24, 24);
                        // The tooltip gets the frame delta before the text is set, and is redrawn
                        // every frame while the slot stays selected.
                        this.tooltip.update(this.owner.graphics, MainCanvas.frameDelta);
                        this.tooltip.setText(description);
                        this.tooltip.draw(this.owner.graphics, 0, 0);
                    }
                    if (this.actionState != 0) {
                        if (this.actionState == 1) {
                            byte choice;
                            // Offers the option ids 0, 2 and 3; a return of 0 starts the use path
                            // and 1 the discard path.
                            if ((choice = this.owner.showItemMenu(menuX + 35, menuY + 50, new byte[]{0, 2, 3}, -1)) == 0) {
                                if (this.owner.slotIcons[this.slotIndex].usable) {
                                    if (this.owner.showConfirm("\u78ba\u5b9a\u4f7f\u7528\u55ce\uff1f", this.owner.slotIcons[this.slotIndex])) {
                                        // apply the item's effects to the player, then take one from the inventory
                                        ItemIcon usedItem = this.owner.slotIcons[this.slotIndex];
                                        // The effects apply only if the item's required level is 0
                                        // or does not exceed the player's level, and the item is
                                        // still usable.
                                        if (usedItem != null && (usedItem.requiredLevel == 0 || usedItem.requiredLevel <= ItemMenuScreen.getContext(this.owner).level) && usedItem.usable) {
                                            ItemMenuScreen.getContext(this.owner).hp += usedItem.hpGain;
                                            ItemMenuScreen.getContext(this.owner).mp += usedItem.mpGain;
                                            ItemMenuScreen.getContext(this.owner).applyPrimaryEffect(usedItem.primaryEffect);
                                            ItemMenuScreen.getContext(this.owner).applySecondaryEffect(usedItem.secondaryEffect);
                                            ItemMenuScreen.getContext(this.owner).inventory.removeFromInventory(usedItem, 1);
                                        }
                                        // If hasItem returns false, every reference to this item
                                        // id is removed. Slot 7 and slot 6 of the active row are
                                        // set to -1, equipment entries 5 and 4 are set to null,
                                        // and the grid icon is dropped.
                                        if (!ItemMenuScreen.getContext(this.owner).inventory.hasItem(this.owner.slotIcons[this.slotIndex].itemId, 1)) {
                                            if (this.owner.slotIcons[this.slotIndex].itemId == ItemMenuScreen.getContext(this.owner).inventory.slotIds[ItemMenuScreen.getContext(this.owner).inventory.activeRow][7]) {
                                                ItemMenuScreen.getContext(this.owner).inventory.equipment[5] = null;
                                                ItemMenuScreen.getContext(this.owner).inventory.slotIds[ItemMenuScreen.getContext(this.owner).inventory.activeRow][7] = -1;
                                            }
                                            if (this.owner.slotIcons[this.slotIndex].itemId == ItemMenuScreen.getContext(this.owner).inventory.slotIds[ItemMenuScreen.getContext(this.owner).inventory.activeRow][6]) {
                                                ItemMenuScreen.getContext(this.owner).inventory.equipment[4] = null;
                                                ItemMenuScreen.getContext(this.owner).inventory.slotIds[ItemMenuScreen.getContext(this.owner).inventory.activeRow][6] = -1;
                                            }
                                            this.owner.slotIcons[this.slotIndex] = null;
                                        }
                                    }
                                } else {
                                    // Items not marked usable only get a message and stay in the
                                    // inventory.
                                    this.owner.showMessage("這樣物品在此不可使用");
                                }
                                this.actionState = 0;
                            } else if (choice == 1) {
                                if (this.owner.slotIcons[this.slotIndex].discardable) {
                                    if (this.owner.showConfirm("\u78ba\u5b9a\u4e1f\u68c4\u55ce\uff1f", this.owner.slotIcons[this.slotIndex])) {
                                        // Discarding removes the whole stack count shown in the
                                        // slot, not a single item, and then clears the icon.
                                        ItemMenuScreen.getContext(this.owner).inventory.removeFromInventory(this.owner.slotIcons[this.slotIndex], ItemMenuScreen.getContext(this.owner).inventory.entries[1][this.slotIndex]);
                                        this.owner.slotIcons[this.slotIndex] = null;
                                    }
                                } else {
                                    this.owner.showMessage("\u4e0d\u53ef\u4e1f\u68c4");
                                }
                                this.actionState = 0;
                            }
                            // Whatever the menu returned, the action state goes back to 0, so each
                            // FIRE press leads to at most one menu.
                            this.actionState = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // handle the key pressed this frame
        this.owner.keyFeedback.handleAction(-1);
        // NUM1 and NUM3 switch to the previous or next page in any focus state and leave the grid
        // unfocused.
        if (this.owner.lastKeys == Canvas.KEY_NUM1) {
            this.owner.menuInput = (Pausable)this.owner.inputHandler.previous().value;
            this.focused = false;
        } else if (this.owner.lastKeys == Canvas.KEY_NUM3) {
            this.owner.menuInput = (Pausable)this.owner.inputHandler.next().value;
            this.focused = false;
        } else if (this.owner.lastKeys == GameCanvas.UP_PRESSED) {
            // UP scrolls first while scrollRow is above 0 and moves the cursor only at the top, so
            // from scrollRow 2 and cursorRow 1 one press gives scrollRow 1 and cursorRow 1.
            if (this.focused) {
                if (this.scrollRow > 0) {
                    --this.scrollRow;
                } else {
                    --this.cursorRow;
                    if (this.cursorRow < 0) {
                        this.cursorRow = 0;
                    }
                }
            }
        } else if (this.owner.lastKeys == GameCanvas.DOWN_PRESSED) {
            if (this.focused) {
                // DOWN moves the cursor to row 1 first; further presses scroll until scrollRow is
                // 6, after which the cursor and view stay put.
                ++this.cursorRow;
                if (this.cursorRow > 1) {
                    if (this.scrollRow < 6) {
                        ++this.scrollRow;
                    }
                    this.cursorRow = 1;
                }
            }
        } else if (this.owner.lastKeys == GameCanvas.LEFT_PRESSED) {
            // When the grid is not focused, LEFT and RIGHT switch pages instead of moving the
            // cursor.
            if (!this.focused) {
                this.owner.menuInput = (Pausable)this.owner.inputHandler.previous().value;
                this.focused = false;
            } else {
                --this.cursorCol;
                if (this.cursorCol < 0) {
                    this.cursorCol = 0;
                }
            }
        } else if (this.owner.lastKeys == GameCanvas.RIGHT_PRESSED) {
            if (!this.focused) {
                this.owner.menuInput = (Pausable)this.owner.inputHandler.next().value;
                this.focused = false;
            } else {
                ++this.cursorCol;
                if (this.cursorCol > 2) {
                    this.cursorCol = 2;
                }
            }
        } else if (this.owner.lastKeys == GameCanvas.FIRE_PRESSED) {
            // The first FIRE press focuses the grid and the second sets up the item menu for the
            // next frame.
            if (!this.focused) {
                this.focused = true;
            } else if (this.actionState == 0) {
                this.actionState = 1;
            }
        } else if (this.owner.lastKeys == -1111102) {
            // This key backs out one level: it unfocuses a focused grid, or asks the owner to exit
            // when the grid is not focused.
            if (this.focused) {
                this.focused = false;
            } else if (!this.focused) {
                this.owner.exitRequested = true;
            }
        } else if (this.owner.lastKeys == -1111101) {
            // This key requests an exit only when the grid is not focused and has no effect
            // otherwise.
            if (!this.focused) {
                this.owner.exitRequested = true;
            }
        }
        // Clearing the key makes each press handled in one frame only.
        this.owner.lastKeys = 0;
    }

    /**
     * Uses the same index formula as the selected-slot lookup in reset and reports whether that
     * slot's icon is null.
     */
    public final boolean isSlotEmpty() {
        if (this.owner.slotIcons[this.scrollRow * 3 + this.cursorRow * 3 + this.cursorCol] == null) {
            return true;
        }
        return false;
    }
}
