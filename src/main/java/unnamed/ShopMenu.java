/*
 * Runs a modal item picker over the player's inventory and reports in result whether the chosen
 * item and amount matched the one the caller asked for. The constructor loads the art, merges
 * inventory entries into items and itemCounts, and the caller then runs runLoop until close sets
 * finished. Each frame, runLoop reads the key state, draws the panel for the current state (1
 * grid, 2 quantity, 3 confirm), passes the state index to PointerHandler, and moves between
 * states. State, cursor, quantity and the press timers and flags are public fields, and the
 * drawing methods both read and write them.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ShopMenu {
    /**
     * Source of the item entries, and the target of removeFromInventory when a matching pick is
     * confirmed.
     */
    private PlayerInventory inventory;
    /**
     * Item id that a confirmed pick must carry before anything is consumed; any other id ends with
     * result 1.
     */
    private int selectedItemId;
    /**
     * Exact amount that a confirmed pick must have, together with selectedItemId, for consumeItem
     * to run.
     */
    private int selectedCount;
    
    /**
     * Merged item list in display order, three per grid row; consumeItem sets a slot to null, and
     * the list is never compacted, so later slots keep their indices.
     */
    public Object[] items;
    /**
     * Total count for each entry of items at the same index; the grid draws it and it caps
     * quantity in state 2.
     */
    public int[] itemCounts;
    /**
     * Amount chosen in state 2; it is kept between 1 and the selected item's count and reset to 1
     * whenever the menu returns to the grid.
     */
    public short quantity = 1;
    /**
     * Focused confirm-panel button: 0 is confirm and 1 is cancel; up and down toggle it with
     * wraparound.
     */
    private byte buttonFocus = 0;
    /**
     * Set only by close; runLoop checks it at the top of each pass, so the current pass still
     * finishes.
     */
    private boolean finished = false;
    
    /**
     * Current panel: 1 is the item grid, 2 the quantity picker, 3 the confirm dialog.
     */
    public byte state = 1;
    /**
     * Outcome read after runLoop returns: 0 when backed out of the grid, 1 when confirmed with a
     * different item or amount, 2 when the requested item was consumed.
     */
    public byte result;
    
    /**
     * Backdrop whose info size centres the menu on screen and places the grid, arrows and text
     * area.
     */
    private FrameMap frameMap;
    private short frameWidth;
    
    private Sprite slotSprite;
    private Sprite selectedSlotSprite;
    private Sprite frameSprite;
    private Sprite quantitySprite;
    private Sprite infoFrameSprite;
    private Sprite arrowSprite;
    private Sprite crossSprite;
    private Sprite hotUseSprite;
    private Sprite digitSprite;
    
    public Sprite[] cursorSprites = new Sprite[2];
    private Sprite[] confirmSprites;
    private Sprite[] cancelSprites;
    private Sprite[] closeButtonSprites = new Sprite[2];
    
    /**
     * Cursor column in the grid, 0 to 2, wrapping at both ends.
     */
    public byte column;
    public byte row;
    /**
     * Number of grid rows scrolled past, not whole screens, so each step shifts the visible items
     * by three.
     */
    public byte page;
    /**
     * Frames left to show the pressed close button; runLoop counts it down once per pass.
     */
    public byte pressTimer;
    /**
     * Left quantity arrow shows its pressed sprite while this is 0 or more, counting down each
     * frame, so a value of n shows it for n+1 frames.
     */
    public byte leftCursorTimer;
    public byte rightCursorTimer;
    public byte upArrowTimer;
    public byte downArrowTimer;
    /**
     * Number of extra flushes drawDetailPanel and drawConfirmPanel make to show the highlight on a
     * pressed button; each loop counts it down to zero before the press is acted on.
     */
    public byte flashCount;
    
    public int slotOriginX;
    public int slotOriginY;
    public int arrowX;
    public int arrowY;
    public int menuButtonX;
    
    /**
     * Screen positions of the decrease and increase arrows, refreshed on every draw of the detail
     * panel.
     */
    public int[] quantityButtonX = new int[2];
    public int[] quantityButtonY = new int[2];
    public int[] hotButtonX = new int[2];
    public int[] hotButtonY = new int[2];
    public int[] menuButtonY = new int[2];
    
    /**
     * Pressed flags for the two buttons of the detail or confirm panel; the drawing methods act on
     * each flag once and then clear it.
     */
    public boolean[] buttonPressed = new boolean[2];
    /**
     * Colour of the centre pixel of the frame image, passed to drawFrame as the fill of the detail
     * and confirm panels.
     */
    private int frameColor;
    private int infoColor;
    
    private Graphics graphics;
    private TextBox textBox;
    
    public short originX;
    public short originY;
    private PointerHandler pointerHandler;
    
    /**
     * Loads all artwork, centres the menu on screen, builds the item list and creates the pointer
     * handler; runLoop must then be called to show the menu.
     */
    public ShopMenu(Graphics g, PlayerInventory inv, int selId, int selCount) {
        this.graphics = g;
        this.inventory = inv;
        this.selectedItemId = selId;
        this.selectedCount = selCount;
        
        // Any loading failure is printed and swallowed, so construction goes on with whatever
        // sprites were created before it.
        try {
            this.frameMap = FrameMap.load("frame.map", core.MainCanvas.manPath, 0, 0);
            this.digitSprite = SpriteFactory.createSprite("/images/interface1/number_1.png", 6, 9);
            this.quantitySprite = SpriteFactory.createSprite("/images/interface1/selectNum.png", 14, 13);
            
            SpriteFactory.loadSprite("/images/interface1/cash.png");
            
            Image.createImage("/images/interface1/bg8.png");
            this.slotSprite = SpriteFactory.loadSprite("/images/interface1/Lattice.png");
            this.selectedSlotSprite = SpriteFactory.loadSprite("/images/interface1/Lattice_b.png");
            
            Image frameImage = Image.createImage("/images/interface1/fframe_m.png");
            int[] pixelData = new int[1];
            // Reads one pixel at the image centre; that pixel becomes the panel fill colour.
            frameImage.getRGB(pixelData, 0, 1, frameImage.getWidth() / 2, frameImage.getHeight() / 2, 1, 1);
            this.frameColor = pixelData[0];
            // The frame image is cut into a 3 by 3 grid of frames, one third of its width and
            // height each, for drawFrame.
            this.frameSprite = new Sprite(frameImage, frameImage.getWidth() / 3, frameImage.getHeight() / 3);
            
            this.crossSprite = SpriteFactory.loadSprite("/images/interface1/xx.png");
            this.cursorSprites[0] = SpriteFactory.loadSprite("/images/interface1/cursor_1.png");
            this.cursorSprites[1] = SpriteFactory.loadSprite("/images/interface1/cursor_2.png");
            
            this.confirmSprites = new Sprite[2];
            this.confirmSprites[0] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Confir_1.png");
            this.confirmSprites[1] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Confir_2.png");
            
            this.cancelSprites = new Sprite[2];
            this.cancelSprites[0] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Cancel_1.png");
            this.cancelSprites[1] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Cancel_2.png");
            
            // Centres the frame map on the screen; for example, a screen 240 wide and a map 176
            // wide give originX 32.
            this.originX = (short)((core.MainCanvas.screenWidth - this.frameMap.info.getWidth()) / 2);
            this.originY = (short)((core.MainCanvas.screenHeight - this.frameMap.info.getHeight()) / 2);
            this.frameWidth = (short)this.frameMap.info.getWidth();
            this.frameMap.info.getHeight();
            
            Image  infoImage = SpriteFactory.loadImage("/images/interface1/fframe_m.png");
            new Sprite(infoImage, infoImage.getWidth() / 3, infoImage.getHeight() / 3);
            int[] colorSample = new int[1];
            infoImage.getRGB(colorSample, 0, 1, infoImage.getWidth() / 2, infoImage.getHeight() / 2, 1, 1);
            
            Image infoFrameImage = SpriteFactory.loadImage("/images/interface1/infoframe.png");
            this.infoFrameSprite = new Sprite(infoFrameImage, infoFrameImage.getWidth() / 3, infoFrameImage.getHeight() / 3);
            
            // Samples the centre pixel of the info frame into colorSample, which then becomes the
            // fill colour of the text area.
            infoFrameImage.getRGB(colorSample, 0, 1, infoFrameImage.getWidth() / 2, infoFrameImage.getHeight() / 2, 1, 1);
            this.infoColor = colorSample[0];
            
            Image arrowImage = Image.createImage("/images/interface1/arrow.png");
            // Arrow sheet of 2 by 2 frames: 0 and 1 are the up and down arrows, 2 and 3 their
            // pressed forms.
            this.arrowSprite = SpriteFactory.createSprite(arrowImage, arrowImage.getWidth() / 2, arrowImage.getHeight() / 2);
            this.closeButtonSprites[0] = SpriteFactory.loadSprite("/images/interface1/close_1.png");
            this.closeButtonSprites[1] = SpriteFactory.loadSprite("/images/interface1/close_2.png");
            
            this.hotUseSprite = SpriteFactory.createSprite("/images/interface1/rightMenu/hotuse.png", 50, 25);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Item loading runs after the artwork, so the registry can build icons, and PointerHandler
        // is created last, once every field it may read is set.
        System.gc();
        this.loadItems();
        this.pointerHandler = new PointerHandler(this);
        core.MainCanvas.instance.waitForKeyRelease();
    }
    
    /**
     * Blocks until close is called. Each pass draws one frame, applies one key state and flushes
     * graphics, so holding a key repeats its action once per frame.
     */
    public final void runLoop() {
        while (!this.finished) {
            // Values are matched exactly, so a combination of keys matches no branch. 2, 64, 4, 32
            // and 256 match the MIDP GameCanvas bits for up, down, left, right and fire.
            int key = core.MainCanvas.instance.getKeyStates();
            
            switch (this.state) {
                case 1:
                    this.drawSlots();
                    this.pointerHandler.handleAction(0);
                    
                    // Fire opens the quantity panel only when the slot under the cursor holds an
                    // item.
                    if (key == 256) {
                        if (this.hasSelectedItem()) {
                            this.state = 2;
                        }
                    } else if (key == 2) {
                        // Moving above the top row scrolls up one row instead, stopping at page 0.
                        if (--this.row < 0) {
                            this.row = 0;
                            if (--this.page < 0) {
                                this.page = 0;
                            }
                        }
                    } else if (key == 64) {
                        // Moving below the bottom row scrolls down one row while items remain
                        // beyond the six visible slots; with 8 items, page 0 goes to page 1 (8 >
                        // 6), and page 1 stays put (8 > 9 fails).
                        if (++this.row > 1) {
                            this.row = 1;
                            if (this.items.length > this.page * 3 + 6) {
                                this.page++;
                            }
                        }
                    } else if (key == 4) {
                        if (--this.column < 0) {
                            this.column = 2;
                        }
                    } else if (key == 32) {
                        if (++this.column > 2) {
                            this.column = 0;
                        }
                    }
                    break;
                    
                case 2:
                    this.drawDetailPanel();
                    this.pointerHandler.handleAction(1);
                    
                    if (key == 256) {
                        if (this.quantity > 0) {
                            this.state = 3;
                        }
                    } else if (key == 4) {
                        if (--this.quantity < 1) {
                            this.quantity = 1;
                        }
                    } else if (key == 32) {
                        // Same index as selectedIndex, so the cap is the selected item's merged
                        // count; with count 3 the quantity stops at 3.
                        int idx = this.page * 3 + this.column + this.row * 3;
                        if (++this.quantity > this.itemCounts[idx]) {
                            this.quantity = (short)this.itemCounts[idx];
                        }
                    }
                    break;
                    
                case 3:
                    this.drawConfirmPanel();
                    this.pointerHandler.handleAction(2);
                    
                    if (key == 256) {
                        // Confirm consumes the item only when both id and amount match the
                        // request; any other pick just closes with result 1.
                        if (this.buttonFocus == 0) {
                            try {
                                int itemId = -1;
                                if (this.items[this.selectedIndex()] instanceof ItemIcon) {
                                    itemId = ((ItemIcon)this.items[this.selectedIndex()]).itemId;
                                }
                                
                                // Only the requested item in the requested amount is taken
                                if (itemId == this.selectedItemId && this.quantity == this.selectedCount) {
                                    this.consumeItem();
                                    this.result = 2;
                                } else {
                                    this.result = 1;
                                }
                                
                                this.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Cancel drops back to the grid and resets the amount, leaving page,
                            // row and column as they were.
                            this.quantity = 1;
                            this.state = 1;
                        }
                    } else if (key == 2) {
                        if (--this.buttonFocus < 0) {
                            this.buttonFocus = 1;
                        }
                    } else if (key == 64) {
                        if (++this.buttonFocus > 1) {
                            this.buttonFocus = 0;
                        }
                    }
                    break;
            }
            
            // The forward soft key moves the state on directly. It is ignored in state 2 while
            // quantity is 0, and in the grid where fire finds no item. Going past state 3 wraps to
            // the grid with quantity reset to 1.
            if (key == -1111101) {
                if ((this.state != 2 || this.quantity != 0) && (this.state != 1 || this.hasSelectedItem())) {
                    if (++this.state > 3) {
                        this.state = 1;
                        this.quantity = 1;
                    }
                }
            } else if (key == -1111102) {
                if (--this.state <= 0) {
                    this.close();
                    // Set after close, which is fine because close only sets finished and the loop
                    // ends at its next check.
                    this.result = 0;
                    this.state = 1;
                }
                
                if (this.state == 1) {
                    this.quantity = 1;
                }
                
                this.redrawCurrent();
            }
            
            // The close button is drawn on every pass, on top of whatever panel is showing, at a
            // fixed offset from the menu origin.
            this.closeButtonSprites[0].setPosition(this.originX + 125, this.originY + 180);
            this.closeButtonSprites[1].setPosition(this.closeButtonSprites[0].getX(), this.closeButtonSprites[0].getY());
            
            if (this.pressTimer > 0) {
                this.closeButtonSprites[1].paint(this.graphics);
                this.pressTimer--;
            } else {
                this.closeButtonSprites[0].paint(this.graphics);
            }
            
            core.MainCanvas.instance.flushGraphics();
        }
    }
    
    /**
     * Builds items and itemCounts from inventory.entries, where row 0 holds item ids and row 1 the
     * matching counts. Ids of 0 or below and ids the registry cannot turn into an icon are
     * skipped. Entries sharing an item name merge into the slot of the first one, adding up their
     * counts; for example, ids 5, 0, 5 and 7 with counts 2, 9, 3 and 1 give two slots with counts
     * 5 and 1.
     */
    private void loadItems() {
        Vector itemVec = new Vector();
        Hashtable itemMap = new Hashtable();
        
        for (int i = 0; i < this.inventory.entries[0].length; i++) {
            if (this.inventory.entries[0][i] > 0) {
                ItemIcon item = Callback.itemRegistry.loadItemIcon(this.inventory.entries[0][i], false);
                if (item != null) {
                    if (itemMap.containsKey(item.name)) {
                        // An int[1] is kept per name so the count can be added to in place inside
                        // the Hashtable.
                        int[] countHolder = (int[])itemMap.get(item.name);
                        countHolder[0] += this.inventory.entries[1][i];
                    } else {
                        itemMap.put(item.name, new int[] { this.inventory.entries[1][i] });
                        itemVec.addElement(item);
                    }
                }
            }
        }
        
        this.items = new Object[itemVec.size()];
        this.itemCounts = new int[itemVec.size()];
        
        // Copies the vector into the array in order of first appearance, then reads each merged
        // total back by name.
        for (int i = 0; i < itemVec.size(); i++) {
            this.items[i] = itemVec.elementAt(i);
            if (this.items[i] instanceof ItemIcon) {
                ItemIcon item = (ItemIcon)this.items[i];
                int[] countHolder = (int[])itemMap.get(item.name);
                this.itemCounts[i] = countHolder[0];
            }
        }
    }
    
    /**
     * Draws the backdrop, the 2 by 3 item grid for the current page, the name and description of
     * the selected item, and the scroll arrows. Slot n of the view holds item page * 3 + n, and
     * slots past the end of items are drawn empty.
     */
    private void drawSlots() {
        this.frameMap.paint(this.graphics, this.originX, this.originY, core.MainCanvas.frameDelta);
        
        int frameX = (core.MainCanvas.instance.getWidth() - this.frameMap.info.getWidth()) / 2;
        int frameY = (core.MainCanvas.instance.getHeight() - this.frameMap.info.getHeight()) / 2;
        
        // Each slot sprite is centred in a 44 by 47 cell; the grid starts 16 pixels right of and
        // 33 below the frame corner, and the slots are then moved up 20 pixels.
        this.slotOriginX = frameX + 16 + (44 - this.slotSprite.getWidth()) / 2;
        this.slotOriginY = frameY + 33 + (47 - this.slotSprite.getHeight()) / 2;
        
        int textX = frameX + (this.frameMap.info.getWidth() - 172 >> 1);
        int textY = frameY + 132 - 20;
        
        // The text box is made on the first draw, because its position and line height depend on
        // the font of graphics.
        if (this.textBox == null) {
            this.textBox = new TextBox(null, textX + 15, textY + 10 + this.graphics.getFont().getHeight() + 3, 140, this.graphics.getFont().getHeight() + 4, 0);
            this.textBox.limit = 60;
        }
        
        SpriteFactory.drawFrame(this.graphics, this.infoFrameSprite, this.infoColor, textX, textY, 172, 64);
        
        // Offsets that centre the shared item icon inside a slot.
        int iconOffsetX = (this.slotSprite.getWidth() - ItemIcon.getIcon().getWidth()) / 2;
        int iconOffsetY = (this.slotSprite.getHeight() - ItemIcon.getIcon().getHeight()) / 2;
        
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 3; col++) {
                int itemIdx = this.page * 3 + row * 3 + col;
                ItemIcon item = null;
                
                if (itemIdx < this.items.length) {
                    item = (ItemIcon)this.items[itemIdx];
                }
                
                int slotX = this.slotOriginX + col * 44;
                int slotY = this.slotOriginY + row * 47 - 20;
                
                this.slotSprite.setPosition(slotX, slotY);
                this.slotSprite.paint(this.graphics);
                
                // Only the slot under the cursor is highlighted and has its name and description
                // shown in the text area.
                if (this.column == col && this.row == row) {
                    this.selectedSlotSprite.setPosition(
                        slotX + (this.slotSprite.getWidth() - this.selectedSlotSprite.getWidth()) / 2,
                        slotY + (this.slotSprite.getHeight() - this.selectedSlotSprite.getHeight()) / 2
                    );
                    this.selectedSlotSprite.paint(this.graphics);
                    
                    if (item != null) {
                        this.graphics.setColor(0, 0, 0);
                        this.graphics.drawString(item.name, textX + 15, textY + 10, 0);
                        
                        this.graphics.setColor(0, 0, 0);
                        this.textBox.setText(item.description);
                        this.textBox.draw(this.graphics, 0, 0);
                    }
                }
                
                if (itemIdx < this.items.length && this.items[itemIdx] instanceof ItemIcon) {
                    // One icon sprite is shared by all items, so its frame and position are set
                    // just before each paint.
                    ItemIcon.getIcon().setFrame(((ItemIcon)this.items[itemIdx]).frame);
                    ItemIcon.getIcon().setPosition(slotX + iconOffsetX, slotY + iconOffsetY);
                    ItemIcon.getIcon().paint(this.graphics);
                    
                    SpriteFactory.drawDigits(this.graphics, this.digitSprite, slotX + this.slotSprite.getWidth() - 2,
                        slotY + this.slotSprite.getHeight() - 2 - this.digitSprite.getHeight(),
                        this.digitSprite.getWidth(), this.itemCounts[itemIdx], (byte)1);
                }
            }
        }
        
        this.arrowX = frameX + 158;
        this.arrowY = frameY + 19;
        
        // A press timer above zero swaps in the pressed frame and counts down one per draw.
        if (this.upArrowTimer > 0) {
            this.upArrowTimer--;
            this.arrowSprite.setFrame(2);
        } else {
            this.arrowSprite.setFrame(0);
        }
        
        this.arrowSprite.setPosition(this.arrowX, this.arrowY);
        this.arrowSprite.paint(this.graphics);
        
        if (this.downArrowTimer > 0) {
            this.downArrowTimer--;
            this.arrowSprite.setFrame(3);
        } else {
            this.arrowSprite.setFrame(1);
        }
        
        // The down arrow is drawn one arrow height below the up arrow, using the position just
        // set.
        this.arrowSprite.setPosition(this.arrowSprite.getX(), this.arrowSprite.getY() + this.arrowSprite.getHeight());
        this.arrowSprite.paint(this.graphics);
    }
    
    /**
     * Draws the quantity panel over the grid: the selected item in its own slot, arrows that
     * change the amount, the amount itself and two action buttons. Once any press flash ends, the
     * first button opens the confirm panel and the second returns to the grid.
     */
    private void drawDetailPanel() {
        int frameW = 176;
        int frameH = 80;
        int frameX = this.originX + (this.frameWidth - frameW) / 2;
        int frameY = this.originY + 10;
        // Index of the selected item; runLoop only enters state 2 through hasSelectedItem, which
        // checks it is in range and not null.
        int itemIdx = this.page * 3 + this.column + this.row * 3;
        
        SpriteFactory.drawFrame(this.graphics, this.frameSprite, this.frameColor, frameX, frameY, frameW, frameH);
        
        int slotX = frameX + 10;
        int slotY = frameY + 18;
        
        Sprite itemSprite = null;
        
        this.slotSprite.setPosition(slotX, slotY);
        this.slotSprite.paint(this.graphics);
        
        // Items may be icons, Frame objects or SlotRecord objects; the last two are drawn with a
        // sprite built from the gear kind and frame.
        if (this.items[itemIdx] != null) {
            if (this.items[itemIdx] instanceof ItemIcon) {
                ItemIcon item = (ItemIcon)this.items[itemIdx];
                itemSprite = ItemIcon.getIcon();
                itemSprite.setFrame(item.frame);
            } else if (this.items[itemIdx] instanceof Frame) {
                Frame gear = (Frame)this.items[itemIdx];
                itemSprite = Frame.createSprite(gear.kind, gear.frame);
            } else if (this.items[itemIdx] instanceof SlotRecord) {
                SlotRecord record = (SlotRecord)this.items[itemIdx];
                Frame gear = record.resolveState(false);
                itemSprite = Frame.createSprite(gear.kind, gear.frame);
            }
            
            // Centres whichever sprite was chosen inside the slot, whatever its size.
            itemSprite.setPosition(
                slotX + (this.slotSprite.getWidth() - itemSprite.getWidth()) / 2,
                slotY + (this.slotSprite.getHeight() - itemSprite.getHeight()) / 2
            );
            itemSprite.paint(this.graphics);
            
            boolean canAfford = false;
            if (this.items[itemIdx] instanceof ItemIcon) {
                ItemIcon item = (ItemIcon)this.items[itemIdx];
                if (item.price <= this.inventory.money) {
                    canAfford = true;
                }
            } else if (this.items[itemIdx] instanceof Frame) {
                canAfford = true;
            }
            
            if (canAfford) {
                this.graphics.setColor(0, 0, 0);
            } else {
                this.graphics.setColor(0, 0, 0);
            }
        }
        
        this.crossSprite.setPosition(frameX + 58, frameY + 17);
        this.crossSprite.paint(this.graphics);
        
        this.quantityButtonX[0] = frameX + 77;
        this.quantityButtonY[0] = frameY + 9;
        
        // A negative timer shows the normal arrow sprite; otherwise the pressed sprite is shown
        // and the timer counts down.
        if (this.leftCursorTimer < 0) {
            this.cursorSprites[0].setTransform(0);
            this.cursorSprites[0].setPosition(this.quantityButtonX[0], this.quantityButtonY[0]);
            this.cursorSprites[0].paint(this.graphics);
        } else {
            this.leftCursorTimer--;
            this.cursorSprites[1].setTransform(0);
            this.cursorSprites[1].setPosition(this.quantityButtonX[0], this.quantityButtonY[0]);
            this.cursorSprites[1].paint(this.graphics);
        }
        
        int digitW = 24;
        // Pixel width of the amount, as digitCount times the glyph width; it is centred in a
        // 24-pixel space after the left arrow, so a wider number gives a negative offset.
        int digits = MathUtil.digitCount(this.quantity) * this.quantitySprite.getWidth();
        int textOffset = (digitW - digits) / 2;
        
        SpriteFactory.drawDigits(this.graphics, this.quantitySprite,
            this.quantityButtonX[0] + this.cursorSprites[0].getWidth() + textOffset + 5,
            this.quantityButtonY[0] + 7,
            this.quantitySprite.getWidth(), this.quantity, (byte)0);
        
        this.quantityButtonX[1] = this.quantityButtonX[0] + this.cursorSprites[0].getWidth() + 34;
        this.quantityButtonY[1] = this.quantityButtonY[0];
        
        if (this.rightCursorTimer < 0) {
            // Transform 2 is Sprite.TRANS_MIRROR, so the same arrow art points the other way for
            // the increase button.
            this.cursorSprites[0].setTransform(2);
            this.cursorSprites[0].setPosition(this.quantityButtonX[1], this.quantityButtonY[1]);
            this.cursorSprites[0].paint(this.graphics);
        } else {
            this.rightCursorTimer--;
            this.cursorSprites[1].setTransform(2);
            this.cursorSprites[1].setPosition(this.quantityButtonX[1], this.quantityButtonY[1]);
            this.cursorSprites[1].paint(this.graphics);
        }
        
        this.hotButtonX[0] = frameX + 55;
        this.hotButtonY[0] = frameY + 45;
        this.hotUseSprite.setFrame(0);
        this.hotUseSprite.setPosition(this.hotButtonX[0], this.hotButtonY[0]);
        this.hotUseSprite.paint(this.graphics);
        
        this.hotButtonX[1] = frameX + 115;
        this.hotButtonY[1] = frameY + 45;
        this.hotUseSprite.setFrame(3);
        this.hotUseSprite.setPosition(this.hotButtonX[1], this.hotButtonY[1]);
        this.hotUseSprite.paint(this.graphics);
        
        // Blocks here for flashCount frames, repainting the buttons and flushing each time so a
        // pressed button shows its highlight before the action.
        while (this.flashCount > 0) {
            this.hotUseSprite.setFrame(0);
            this.hotUseSprite.setPosition(this.hotButtonX[0], this.hotButtonY[0]);
            this.hotUseSprite.paint(this.graphics);
            
            this.hotUseSprite.setFrame(3);
            this.hotUseSprite.setPosition(this.hotButtonX[1], this.hotButtonY[1]);
            this.hotUseSprite.paint(this.graphics);
            
            if (this.buttonPressed[0]) {
                AlphaFill.fillRect(this.graphics, this.hotButtonX[0], this.hotButtonY[0], 50, 26, -1713389478);
            }
            
            if (this.buttonPressed[1]) {
                AlphaFill.fillRect(this.graphics, this.hotButtonX[1], this.hotButtonY[1], 50, 26, -1713389478);
            }
            
            core.MainCanvas.instance.flushGraphics();
            this.flashCount--;
        }
        
        // A press of the first button acts like fire in state 2; the flag is cleared so it acts
        // only once.
        if (this.buttonPressed[0]) {
            if (this.quantity > 0) {
                this.state = 3;
            }
            this.buttonPressed[0] = false;
        }
        
        if (this.buttonPressed[1]) {
            this.state = 1;
            this.buttonPressed[1] = false;
        }
    }
    
    /**
     * Draws the confirm dialog, an 80 by 96 frame centred across the menu 60 pixels below its top,
     * with a confirm button above a cancel button. The focused button is shown with a different
     * sprite. A pointer press on either button sets the focus to that button and runs
     * advanceState, so it behaves like fire on that choice.
     */
    private void drawConfirmPanel() {
        int frameW = 80;
        int frameH = 96;
        int frameX = this.originX + (this.frameWidth - frameW) / 2;
        int frameY = this.originY + 60;
        
        SpriteFactory.drawFrame(this.graphics, this.frameSprite, this.frameColor, frameX, frameY, frameW, frameH);
        
        this.graphics.setColor(16777215);
        int startY = frameY;
        int startX = frameX;
        
        int textX = startX + 5;
        
        Sprite[] confirmSpr = this.confirmSprites;
        
        this.menuButtonX = textX + 10;
        this.menuButtonY[0] = startY + 12;
        // The cancel button sits 21 pixels below the bottom of the confirm button.
        this.menuButtonY[1] = startY + 12 + (confirmSpr[0].getHeight() + 21);
        
        for (int i = 0; i < 2; i++) {
            switch (this.buttonFocus) {
                // With focus 0, confirm uses its first sprite and cancel its second; focus 1 swaps
                // both.
                case 0:
                    confirmSpr[0].setPosition(this.menuButtonX, this.menuButtonY[0]);
                    confirmSpr[0].paint(this.graphics);
                    
                    this.cancelSprites[1].setPosition(this.menuButtonX, this.menuButtonY[1]);
                    this.cancelSprites[1].paint(this.graphics);
                    break;
                    
                case 1:
                    confirmSpr[1].setPosition(this.menuButtonX, this.menuButtonY[0]);
                    confirmSpr[1].paint(this.graphics);
                    
                    this.cancelSprites[0].setPosition(this.menuButtonX, this.menuButtonY[1]);
                    this.cancelSprites[0].paint(this.graphics);
                    break;
            }
        }
        
        while (this.flashCount > 0) {
            if (this.buttonPressed[0]) {
                AlphaFill.fillRect(this.graphics, this.menuButtonX, this.menuButtonY[0], 50, 26, 551534682);
            }
            
            if (this.buttonPressed[1]) {
                AlphaFill.fillRect(this.graphics, this.menuButtonX, this.menuButtonY[1], 50, 26, 551534682);
            }
            
            core.MainCanvas.instance.flushGraphics();
            this.flashCount--;
        }
        
        // The focus is set before advanceState, because advanceState picks confirm or cancel from
        // buttonFocus.
        if (this.buttonPressed[0]) {
            this.buttonFocus = 0;
            this.advanceState();
            this.buttonPressed[0] = false;
        }
        
        if (this.buttonPressed[1]) {
            this.buttonFocus = 1;
            this.advanceState();
            this.buttonPressed[1] = false;
        }
    }
    
    /**
     * Takes quantity of the selected item out of the inventory and lowers the local count only
     * when removeFromInventory reports success. A count that reaches 0 or less empties the slot,
     * so hasSelectedItem rejects it afterwards while the other slots keep their places.
     */
    private void consumeItem() {
        int idx = this.page * 3 + this.column + this.row * 3;
        
        if (this.quantity > 0 && this.inventory.removeFromInventory(this.items[idx], this.quantity)) {
            this.itemCounts[idx] -= this.quantity;
            
            if (this.itemCounts[idx] <= 0) {
                this.items[idx] = null;
            }
        }
    }
    
    /**
     * Redraws every layer from the grid up to the current state, in order, so stacked panels
     * appear as they do in the loop; in state 3 the grid, the quantity panel and the dialog are
     * drawn, and index 0 draws nothing.
     */
    public final void redrawCurrent() {
        for (int i = 0; i <= this.state; i++) {
            switch (i) {
                case 1:
                    this.drawSlots();
                    break;
                case 2:
                    this.drawDetailPanel();
                    break;
                case 3:
                    this.drawConfirmPanel();
                    break;
            }
        }
    }
    
    /**
     * Calls waitForKeyRelease before setting finished; runLoop still finishes its current pass,
     * flushing one more frame.
     */
    public final void close() {
        core.MainCanvas.instance.waitForKeyRelease();
        this.finished = true;
    }
    
    /**
     * This uses the same index formula as the grid: page * 3 + column + row * 3, because a page
     * step scrolls by one row of three. For example, page 2, row 1, column 0 gives index 9.
     */
    private int selectedIndex() {
        return this.page * 3 + this.column + this.row * 3;
    }
    
    /**
     * True when the grid slot under the cursor holds an item that can be picked. The bounds check
     * is needed because the last visible row can be only partly filled.
     */
    private boolean hasSelectedItem() {
        int idx = this.selectedIndex();
        return this.items != null && idx < this.items.length && this.items[idx] != null && this.itemCounts[idx] != -1;
    }
    
    /**
     * Applies the fire action for the current state, as runLoop does for key 256: grid to quantity
     * when an item is selected, quantity to confirm when quantity is positive, and in state 3
     * either the matched consume and close or the reset to the grid. drawConfirmPanel calls it for
     * pointer presses.
     */
    public final void advanceState() {
        switch (this.state) {
            case 1:
                if (this.hasSelectedItem()) {
                    this.state = 2;
                }
                break;
                
            case 2:
                if (this.quantity > 0) {
                    this.state = 3;
                }
                break;
                
            case 3:
                if (this.buttonFocus == 0) {
                    try {
                        int itemId = -1;
                        // A non-icon item leaves itemId at -1, so it counts as a match only if -1
                        // was the requested id.
                        if (this.items[this.selectedIndex()] instanceof ItemIcon) {
                            itemId = ((ItemIcon)this.items[this.selectedIndex()]).itemId;
                        }
                        
                        if (itemId == this.selectedItemId && this.quantity == this.selectedCount) {
                            this.consumeItem();
                            this.result = 2;
                        } else {
                            this.result = 1;
                        }
                        
                        this.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    this.quantity = 1;
                    this.state = 1;
                }
                break;
        }
    }
}
