/*
 * Runs an equipment screen for the party member picked by screen.startIndex, inside a larger item
 * menu. The host calls reset once per frame. That call first uses screen.lastKeys to move a
 * cursor, change page or switch to a neighbouring menu, and then paints the slot lattice,
 * candidate icons, the equipped item and a description box. rebuildCandidates fills the candidate
 * list from the inventory's slot arrays, and equipping writes the chosen record into slot 0 of
 * that member's slots row. Focus is layered through menuActive, then listFocused, then
 * actionState, which opens a three-option popup during the same paint.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import core.MainCanvas;

/**
 * Keeps its own cursor and focus state across frames, while all inventory data stays in the
 * screen's context.
 */
public final class EquipMenu implements Pausable {
    private final ItemMenuScreen screen;
    /**
     * 0 means idle; 1 makes the same reset call show the option popup, after which it goes back to
     * 0.
     */
    public byte actionState;
    /**
     * Column within the three visible slots, 0 to 2, wrapping at both ends.
     */
    public byte cursorCol;
    /**
     * Row within the page; the key handling keeps it at 0.
     */
    private byte cursorRow;
    public boolean listFocused;
    /**
     * SlotRecords that can be equipped, in inventory order, so position i maps to grid slot i
     * minus four per page.
     */
    private Vector candidates;
    private Sprite latticeSprite;
    private Sprite cursorSprite;
    private Sprite openSprite;
    private Sprite equippedIcon;
    /**
     * Two-element buffer reused by getEquippedRow on every call.
     */
    private SlotRecord[] equippedRow;
    private TextBox descBox;
    /**
     * True once FIRE has entered the menu; isDone reports this flag.
     */
    private boolean menuActive;
    /**
     * Recomputed on every reset from the menu's position and width.
     */
    public int slotsX;
    public int slotsY;
    /**
     * Page index, 0 or 1; each page moves selection indices by four.
     */
    private byte pageOffset = 0;

    public EquipMenu(ItemMenuScreen screen) {
        this.screen = screen;
        actionState = 0;
        listFocused = false;
        pageOffset = 0;
        candidates = new Vector();

        // Runs first and calls back into screen.refreshLeft and bindOptions, so the screen must
        // already be usable when this is constructed.
        rebuildCandidates();
        equippedIcon = SpriteFactory.loadSprite("/images/interface1/us.png");
        openSprite = SpriteFactory.loadSprite("/images/interface1/OPEN.png");
        latticeSprite = SpriteFactory.loadSprite("/images/interface1/Lattice.png");
        cursorSprite = SpriteFactory.loadSprite("/images/interface1/Lattice_b.png");
        equippedRow = new SlotRecord[2];

        try {
            Image image = Image.createImage("/images/+-.png");
            new Sprite(image, image.getWidth() / 2, image.getHeight());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Asks for a collection once all images are loaded.
        System.gc();
    }

    public final boolean isDone() {
        return menuActive;
    }

    /**
     * Handles at most one key per call and then draws the frame. Any exception is printed and
     * swallowed, so a failure leaves a partly drawn frame instead of ending the loop.
     */
    public final void reset() {
        try {
            screen.keyFeedback.handleAction(-1);
            // Keys 1 and 3 always switch to the previous or next entry of inputHandler and drop
            // focus, whatever the focus state is.
            if (screen.lastKeys == Canvas.KEY_NUM1) {
                screen.menuInput = (Pausable) screen.inputHandler.previous().value;
                menuActive = false;
            } else if (screen.lastKeys == Canvas.KEY_NUM3) {
                screen.menuInput = (Pausable) screen.inputHandler.next().value;
                menuActive = false;
            } else if (screen.lastKeys == GameCanvas.UP_PRESSED) {
                if (menuActive && listFocused) {
                    // UP from row 0 on page 1 goes back to page 0. Otherwise the row is
                    // decremented and clamped at 0.
                    if (cursorRow == 0 && pageOffset == 1) {
                        pageOffset = 0;
                    } else {
                        --cursorRow;
                        if (cursorRow < 0) {
                            cursorRow = 0;
                        }
                    }
                }
            } else if (screen.lastKeys == GameCanvas.DOWN_PRESSED) {
                // The row is always 0 before this, so the increment makes it 1 and the branch
                // always runs. It resets the row and moves page 0 to page 1. Example: column 2
                // selects index 2, and after DOWN it selects 4 + 2 = 6.
                if (menuActive && listFocused && ++cursorRow > 0) {
                    cursorRow = 0;
                    if (pageOffset == 0) {
                        ++pageOffset;
                    }
                }
            } else if (screen.lastKeys == GameCanvas.LEFT_PRESSED) {
                // Outside the menu, left and right switch between neighbouring entries instead of
                // moving the cursor.
                if (!menuActive) {
                    screen.menuInput = (Pausable) screen.inputHandler.previous().value;
                    menuActive = false;
                } else if (listFocused) {
                    // Wraps around, so LEFT from column 0 goes to column 2.
                    --cursorCol;
                    if (cursorCol < 0) {
                        cursorCol = 2;
                    }
                }
            } else if (screen.lastKeys == GameCanvas.RIGHT_PRESSED) {
                if (!menuActive) {
                    screen.menuInput = (Pausable) screen.inputHandler.next().value;
                    menuActive = false;
                } else if (listFocused) {
                    ++cursorCol;
                    if (cursorCol > 2) {
                        cursorCol = 0;
                    }
                }
            } else if (screen.lastKeys == GameCanvas.FIRE_PRESSED) {
                // The first FIRE enters the menu. FIRE in the list equips the highlighted item.
                // Otherwise it sets actionState so the popup below opens in this same call.
                if (!menuActive) {
                    menuActive = true;
                } else if (listFocused) {
                    int blocked = 0;
                    if (0 == 4 || 0 == 5) {
                        if (isDuplicateEquipped(getSelectedItem(), 4, 5)) {
                            blocked = 1;
                        }
                    }

                    if (blocked == 0) {
                        // Must run before rebuildCandidates, because it reads the record at the
                        // cursor's index in the current list.
                        equipSelected();
                        rebuildCandidates();
                        screen.loadOptions(screen.startIndex);
                        listFocused = false;
                    }
                } else if (actionState == 0) {
                    if (0 == 1) {
                        if (ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0] == null || !ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0].isSelectable()) {
                            actionState = 1;
                        } else {
                            screen.showMessage("雙手武器無法裝備盾");
                        }
                    } else {
                        actionState = 1;
                    }
                }
            } else if (screen.lastKeys == -1111102) {
                if (listFocused) {
                    listFocused = false;
                } else if (menuActive) {
                    menuActive = false;
                } else if (!menuActive) {
                    screen.exitRequested = true;
                }
            } else if (screen.lastKeys == -1111101 && !menuActive) {
                screen.exitRequested = true;
            }

            // Cleared so the same press is not handled again on the next frame.
            screen.lastKeys = 0;
            int menuX = screen.getMenuX();
            int menuY = screen.getMenuY();
            // Centres a 172-pixel box; subtraction binds tighter than the shift. For a menu width
            // of 240, boxX = menuX + 34.
            int boxX = menuX + (screen.getMenuWidth() - 172 >> 1);
            int boxY = menuY + 159;
            if (descBox == null) {
                // Created only once, because its height needs the graphics font: two lines plus 4,
                // for example 28 with a 12-pixel font.
                descBox = new TextBox(null, boxX + 15, boxY + 10, 140, (screen.graphics.getFont().getHeight() << 1) + 4, 0);
                descBox.limit = 60;
            }

            int infoX = menuX + 123;
            int infoY = menuY + 48;
            // For a width of 240 this gives slotWidth (240 - 10) / 4 = 57, and slotsX = menuX + 2
            // + (240 - 171) / 2 = menuX + 36.
            int slotWidth = (screen.getMenuWidth() - 10) / 4;
            int slotHeight = ((Layer) latticeSprite).getHeight() + 5;
            slotsX = menuX + 2 + (screen.getMenuWidth() - slotWidth * 3) / 2;
            slotsY = menuY + 109;

            // Draws three columns in one row of empty slot frames.
            for (int col = 0; col < 3; ++col) {
                for (int row = 0; row < 1; ++row) {
                    ((Layer) latticeSprite).setPosition(slotsX + col * slotWidth, slotsY + row * slotHeight);
                    latticeSprite.paint(screen.graphics);
                }
            }

            if (menuActive && listFocused) {
                // Centres the cursor frame inside a lattice cell.
                int offsetX = (((Layer) latticeSprite).getWidth() - ((Layer) cursorSprite).getWidth()) / 2;
                int offsetY = (((Layer) latticeSprite).getHeight() - ((Layer) cursorSprite).getHeight()) / 2;
                ((Layer) cursorSprite).setPosition(slotsX + cursorCol * slotWidth + offsetX, slotsY + cursorRow * slotHeight + offsetY);
                cursorSprite.paint(screen.graphics);
            }

            SlotRecord equippedItem;
            // Shows the icon of whatever is in slot 0 next to the info area.
            if ((equippedItem = ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0]) != null) {
                Frame frame = equippedItem.resolveState(false);
                Sprite sprite = Frame.createSprite(frame.kind, frame.frame);
                ((Layer) sprite).setPosition(infoX - 5, infoY - 10);
                sprite.paint(screen.graphics);
            }

            SlotRecord[] equippedItems = getEquippedRow();
            // Clips candidate icons to a strip four slots wide, with the page's first candidate in
            // the first slot. Icons placed outside it are cut off.
            screen.graphics.setClip(slotsX, slotsY, slotWidth << 2, slotHeight);

            for (int i = 0; i < candidates.size(); ++i) {
                SlotRecord candidate = (SlotRecord) candidates.elementAt(i);
                Frame frame = candidate.resolveState(false);
                Sprite sprite = Frame.createSprite(frame.kind, frame.frame);
                ((Layer) sprite).setPosition(slotsX + (i - (pageOffset << 2)) * slotWidth + 5, slotsY - 20);
                sprite.paint(screen.graphics);

                // Puts the marker over any candidate whose slotId matches an equipped record, so
                // copies with the same slotId are marked as well.
                for (int j = 0; j < equippedItems.length; ++j) {
                    if (equippedItems[j] != null && equippedItems[j].slotId == candidate.slotId) {
                        ((Layer) equippedIcon).setPosition(((Layer) sprite).getX() + 5, ((Layer) sprite).getY());
                        equippedIcon.paint(screen.graphics);
                    }
                }
            }

            // Restores the full-canvas clip before the remaining drawing.
            screen.graphics.setClip(0, 0, screen.canvas.getWidth(), screen.canvas.getHeight());
            ((Layer) openSprite).setPosition(menuX + 95 + ((Layer) latticeSprite).getWidth(), menuY + 42);
            openSprite.paint(screen.graphics);
            if (actionState == 1) {
                SlotRecord selected = getSelectedItem();
                // The popup's default entry is 0 when the highlighted item already sits in slot 0,
                // and 1 otherwise.
                if (isDuplicateEquipped(selected, 0, -1)) {
                    screen.lastSelection = 0;
                } else {
                    screen.lastSelection = 1;
                }

                int offsetX = (((Layer) latticeSprite).getWidth() - ((Layer) cursorSprite).getWidth()) / 2;
                int offsetY = (((Layer) latticeSprite).getHeight() - ((Layer) cursorSprite).getHeight()) / 2;
                byte choice;
                // Choice 0 equips the highlighted item, 1 empties slot 0 and rebuilds the list,
                // and 2 only clears the key. Any other value changes nothing.
                if ((choice = screen.showItemMenu(menuX + 50 + offsetX, menuY + 65 + offsetY, new byte[]{4, 5, 3}, screen.lastSelection)) == 0) {
                    int blocked = 0;
                    if (0 == 4 || 0 == 5) {
                        if (isDuplicateEquipped(getSelectedItem(), 4, 5)) {
                            blocked = 1;
                        }
                    }

                    if (blocked == 0) {
                        equipSelected();
                        rebuildCandidates();
                        screen.loadOptions(screen.startIndex);
                        listFocused = false;
                    }

                    screen.lastKeys = 0;
                } else if (choice == 1) {
                    ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0] = null;
                    rebuildCandidates();
                    screen.loadOptions(screen.startIndex);
                } else if (choice == 2) {
                    screen.lastKeys = 0;
                }

                // Returns to idle whatever the popup returned.
                actionState = 0;
            }

            // description of the equipped item, or of the highlighted candidate while browsing the list
            Frame info = null;
            int hasInfo = 0;
            // With the menu active but the list unfocused, the box describes slot 0. With the list
            // focused, it describes the highlighted candidate.
            if (menuActive && !listFocused) {
                SlotRecord item;
                if ((item = getEquippedRow()[0]) != null) {
                    hasInfo = 1;
                    info = item.resolveState(true);
                }
            } else if (menuActive && listFocused) {
                screen.graphics.setColor(55, 24, 24);
                SlotRecord item;
                if ((item = getSelectedItem()) != null) {
                    hasInfo = 1;
                    info = item.resolveState(true);
                }
            }

            if (hasInfo != 0) {
                screen.graphics.setColor(55, 24, 24);
                // The text is set again on every frame, and update moves the box forward by the
                // frame delta.
                descBox.setText(info.description);
                descBox.update(screen.graphics, MainCanvas.frameDelta);
                descBox.draw(screen.graphics, 0, 0);
                // A name is drawn only when it is present and non-empty, wrapped at width 64.
                if (info.name != null && !info.name.equals("")) {
                    screen.graphics.setColor(55, 24, 24);
                    SpriteFactory.drawWrapped(screen.graphics, info.name, infoX - 90, infoY + 10, 64);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Always reports phase 1.
     */
    public final byte getPhase() {
        return 1;
    }

    /**
     * Rebuilds from scratch, top slots first and then bottom slots, each in array order. With
     * slotType at 0, only top-slot records of kind 0 to 3 qualify; the other kind tests apply to
     * other slotType values.
     */
    private void rebuildCandidates() {
        candidates.removeAllElements();
        int slotType = 0;

        int i;
        SlotRecord item;
        for (i = 0; i < ItemMenuScreen.getContext(screen).inventory.topSlots.length; ++i) {
            if ((item = ItemMenuScreen.getContext(screen).inventory.topSlots[i]) != null && (slotType == 1 && item.getKind() == 4 || slotType == 0 && (item.getKind() == 1 || item.getKind() == 2 || item.getKind() == 0 || item.getKind() == 3))) {
                candidates.addElement(item);
            }
        }

        for (i = 0; i < ItemMenuScreen.getContext(screen).inventory.bottomSlots.length; ++i) {
            if ((item = ItemMenuScreen.getContext(screen).inventory.bottomSlots[i]) != null) {
                if (slotType == 2 && item.getKind() == 5) {
                    candidates.addElement(item);
                } else if (slotType == 3 && item.getKind() == 6) {
                    candidates.addElement(item);
                } else if ((slotType == 4 || slotType == 5) && item.getKind() == 7) {
                    candidates.addElement(item);
                }
            }
        }

        // Tells the screen to refresh its views after the list changes.
        screen.refreshLeft();
        screen.bindOptions();
    }

    /**
     * Does nothing when the cursor is past the end of the list. When the equipped record reports
     * isSelectable, slot 1 of the same member is emptied as well.
     */
    private void equipSelected() {
        if (getSelectedItem() != null) {
            SlotRecord item = (SlotRecord) candidates.elementAt(getSelectedIndex());
            ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0] = item;
            if (item.isSelectable()) {
                ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][1] = null;
            }
        }
    }

    /**
     * Compares by slotId rather than by reference. A negative slot index skips that check, and a
     * null item always gives false.
     */
    private boolean isDuplicateEquipped(SlotRecord item, int firstSlot, int secondSlot) {
        if (firstSlot >= 0) {
            SlotRecord other = ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][firstSlot];
            if (item != null && other != null && item.slotId == other.slotId) {
                return true;
            }
        }

        if (secondSlot >= 0) {
            SlotRecord other = ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][secondSlot];
            if (item != null && other != null && item.slotId == other.slotId) {
                return true;
            }
        }

        return false;
    }

    // index into candidates of the slot under the cursor
    private int getSelectedIndex() {
        // Example: page 1, row 0, column 1 gives 4 + 0 + 1 = 5.
        return (pageOffset << 2) + (cursorRow << 2) + cursorCol;
    }

    /**
     * Refreshes element 0 from slot 0 and returns the shared buffer, so a caller's array changes
     * on the next call.
     */
    private SlotRecord[] getEquippedRow() {
        equippedRow[0] = ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0];
        if (0 == 4) {
            equippedRow[1] = ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0 + 1];
        }

        if (0 == 5) {
            equippedRow[1] = ItemMenuScreen.getContext(screen).inventory.slots[screen.startIndex][0 - 1];
        }

        return equippedRow;
    }

    /**
     * Returns null when the cursor points past the list, for example at column 2 with only two
     * candidates.
     */
    public final SlotRecord getSelectedItem() {
        int index;
        return (index = getSelectedIndex()) < candidates.size() ? (SlotRecord) candidates.elementAt(index) : null;
    }

    /**
     * Lets the host give focus to this menu or take it away without a key press.
     */
    public final void setActive(boolean active) {
        menuActive = active;
    }
}
