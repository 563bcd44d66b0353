/*
 * Runs a blocking inventory menu on a MIDP game canvas. The constructor refreshes the inventory,
 * fills per-id caches and a two-row slot grid, loads the interface sprites and creates three tab
 * handlers that receive this screen. runLoop then redraws the current tab background and the close
 * button until exitRequested is set. showConfirm, showItemMenu and showMessage each run their own
 * loop that draws a framed box, polls key state and flushes until a key settles it. loadOptions
 * rebuilds the hero figure from the equipped slots and clears grid slots that the equipped kinds
 * do not support.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class ItemMenuScreen {
    /**
     * Inventory row read at construction; refreshLeft uses it to pick which equipped left slot to
     * show.
     */
    public byte startIndex;
    /**
     * Ends runLoop on the next check of its loop condition.
     */
    public boolean exitRequested = false;
    /**
     * Key state bits from the most recent poll by any of the loops; each loop sets it to 0 after
     * handling a key.
     */
    int lastKeys;
    core.MainCanvas canvas;
    core.GameScreen gameScreen;
    Graphics graphics;
    /**
     * Holds the whole list of tab handlers, while menuInput holds the value of its current entry.
     */
    public core.CircularList inputHandler;
    private core.CircularList inputHandlers;
    public Pausable menuInput;
    /**
     * Called with 0, 1 or 2 just before the key poll in showConfirm, showItemMenu and showMessage
     * respectively.
     */
    PointerHandler keyFeedback;
    /**
     * Figure drawn on the equipment tab, kept at frame 3, with the equipped option sprites as
     * parts 0 and 1.
     */
    private Sprite2 mainMenu;
    /**
     * Sprites for the left and right equipped slots, set by loadOptions and refreshLeft and
     * attached by bindOptions; null when the slot is empty.
     */
    private Sprite2 leftOption,rightOption;
    /** The menu background sprite; its size sets the menu bounds.*/
    private Sprite2 titleBox;
    /**The lattice sprite.*/
    private Sprite latticeSprite;
    /**The alternative lattice sprite.*/
    private Sprite altLatticeSprite;
    /**The sprites for the digits.*/
    private Sprite numberSprite;
    /**Stores the confirm sprites for both states.*/
    private Sprite[] confirmSprites;
    /**Stores the cancel sprites for both states.*/
    private Sprite[] cancelSprites;
    /**
     * Remove button sprites in the same two states as the confirm and cancel pairs.
     */
    private Sprite[] removeSprites;
    /**
     * Index 0 is the normal close button and index 1 is drawn while closeFrames is above zero.
     */
    private Sprite[] closeSprites = new Sprite[2];
    /**The reusable frame image sprite.*/
    private Sprite frameSprite;
    /**The color at the centre of the frame image.*/
    private int frameColor;
    /**The cursor sprite used to show the current selection.*/
    private Sprite cursorSprite;
    /**
     * Frames, item icons and painters each cached under the decimal string of their id, so each id
     * is loaded from the registry once per screen.
     */
    private Hashtable pageCache;
    private Hashtable iconCache;
    private Hashtable slotCache;
    /**
     * Parallel to entries[0]; an entry stays null when its id is zero or negative.
     */
    public ItemIcon[] slotIcons;
    /**Link to the level's context.*/
    private Level2 context;
    /**
     * Two panels by eight slots, each holding a Frame, ItemIcon or Painter chosen by the leading
     * digits of the slot id, or null.
     */
    private Object[][] slotGrid;

    /**
     * Close-button position, set by runLoop for each known tab.
     */
    public int drawX;
    public int drawY;
    /**
     * Item menu cursor: items.length means nothing chosen yet, -1 means cancelled.
     */
    public byte selectedIndex;
    /** The left corner of the menu. */
    public int menuX;
    /** The top corner of the menu. */
    public int menuY;
    /**The width of the menu for the inventory items.*/
    private int menuWidth;
    /** The height of a row in the menu. */
    public int rowHeight;
    public boolean selectionDone;
    public byte maxIndex;
    /**
     * Number of runLoop passes that still draw the pressed close sprite; each pass lowers it by
     * one.
     */
    public byte closeFrames;
    public byte lastSelection = -1;
    /**
     * Ends the showMessage loop once a key is seen.
     */
    public boolean menuDone;
    
    public ItemMenuScreen(core.GameScreen gameScreen, core.MainCanvas canvas, Graphics graphics, Level2 context) {
        this.gameScreen = gameScreen;
        this.canvas = canvas;
        this.graphics = graphics;
        this.context = context;
        // Captured before refresh runs, so it is the row active when the menu opened.
        startIndex = context.inventory.activeRow;

        try {
            // update parts in inventory
            context.inventory.refresh();
            
            // setup slot data
            pageCache = new Hashtable();
            iconCache = new Hashtable();
            slotCache = new Hashtable();
            // buildSlots indexes this by the dimensions of slotIds, so slotIds must have at most 2
            // rows and 8 columns.
            slotGrid = new Object[2][8];
            Vector pageLoad = new Vector();
            Vector iconLoad = new Vector();
            // loadSlots goes first and both calls need the caches created above, since getPage
            // reads pageCache.
            loadSlots();
            buildSlots();
            
            // setup interface
            Image imgBg = SpriteFactory.loadImage("/images/interface1/bg8.png");
            Sprite bg = new Sprite(imgBg);
            confirmSprites = new Sprite[2];
            cancelSprites = new Sprite[2];
            removeSprites = new Sprite[2];
            confirmSprites[0] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Confir_1.png");
            confirmSprites[1] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Confir_2.png");
            cancelSprites[0] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Cancel_1.png");
            cancelSprites[1] = SpriteFactory.loadSprite("/images/interface1/rightMenu/Cancel_2.png");
            removeSprites[0] = SpriteFactory.loadSprite("/images/interface1/rightMenu/rem_1.png");
            removeSprites[1] = SpriteFactory.loadSprite("/images/interface1/rightMenu/rem_2.png");
            titleBox = Sprite2.load("200", core.MainCanvas.manPath);
            numberSprite = SpriteFactory.createSprite("/images/interface1/number_1.png", 6, 9);
            cursorSprite = SpriteFactory.loadSprite("/images/interface1/cursor.png");
            latticeSprite = SpriteFactory.loadSprite("/images/interface1/Lattice.png");
            Image frame = SpriteFactory.loadImage("/images/interface1/fframe_m.png");
            // The frame image is cut into a 3 by 3 grid of cells for drawFrame to use as corners,
            // edges and centre.
            frameSprite = new Sprite(frame,
                frame.getWidth() / 3, frame.getHeight() / 3);
            int[] rgb = new int[1];
            // Reads the single pixel at the image centre, e.g. (24, 24) for a 48 by 48 image, as
            // the fill colour for the frame interior.
            frame.getRGB(rgb, 0, 1, frame.getWidth() / 2,
                frame.getHeight() / 2, 1, 1);
            frameColor = rgb[0];
            altLatticeSprite = SpriteFactory.loadSprite("/images/interface1/Lattice_b.png");
            closeSprites[0] = SpriteFactory.loadSprite("/images/interface1/close_1.png");
            closeSprites[1] = SpriteFactory.loadSprite("/images/interface1/close_2.png");
            System.gc();

            // setup status menu
            mainMenu = new Sprite2(context.getSpriteData());
            // Frame 3 is the pose used wherever the figure is shown; loadOptions sets it again
            // after reloading.
            mainMenu.setFrame(3);
            // create and add the input handlers
            inputHandlers = new core.CircularList();
            inputHandlers.add(new InventoryPanel(this));
            inputHandlers.add(new EquipMenu(this));
            inputHandlers.add(new OptionsMenu(this));
            inputHandler = inputHandlers;
            // The tab that runLoop draws and resets is whichever handler the list reports as
            // current.
            menuInput = (Pausable)inputHandler.current().value;

            keyFeedback = new PointerHandler(this);
            // clear any accidental input
            core.MainCanvas.instance.getKeyStates();
        } catch (Exception e) {
            // An exception ends the setup at the step that failed and is only printed, so later
            // fields stay unset.
            e.printStackTrace();
        }
    }

    /**Runs the inventory menu.*/
    public final void runLoop() {
        while (!exitRequested) {
            // process input
            lastKeys = core.MainCanvas.instance.getKeyStates();

            if (menuInput.isDone()) {
                // Each tab has two background frames: phase times two when not done, plus one when
                // done, e.g. phase 2 gives frame 4 or 5.
                drawRow((menuInput.getPhase() << 1) + 1, getMenuX(), getMenuY());
            }
            else {
                drawRow((menuInput.getPhase() << 1), getMenuX(), getMenuY());
            }
            // The equipment tab shows the hero's figure with its equipment above the item name.
            if (menuInput.getPhase() == 1) {
                mainMenu.draw(graphics, getMenuX() + 53, getMenuY() + 24);
            }
            // Called after the background and figure are drawn, on every pass.
            menuInput.reset();
            // All three tabs place the close button at the same offset; any other phase keeps the
            // previous drawX and drawY.
            switch (menuInput.getPhase()) {
            case (0):
               drawX = getMenuX() + 120;
               drawY = getMenuY() + 210;
               break;
            case (1):
               drawX = getMenuX() + 120;
               drawY = getMenuY() + 210;
               break;
            case (2):
               drawX = getMenuX() + 120;
               drawY = getMenuY() + 210;
               break;
            default:
               break;
            }
            // position and draw the close button
            ((Layer)(closeSprites[0])).setPosition(drawX,drawY);
            ((Layer)(closeSprites[1])).setPosition(drawX,drawY);
            if (closeFrames > 0) {
               closeSprites[1].paint(graphics);
               closeFrames--;
            } else {
               closeSprites[0].paint(graphics);
            }
            // Nothing drawn in the pass reaches the screen until this flush.
            core.MainCanvas.instance.flushGraphics();
         }
            
       
    }
      
       public final int getMenuX() {
          // Centres the background on the canvas, e.g. a 240-wide canvas and 200-wide box give x
          // 20.
          return (canvas.getWidth() - titleBox.getWidth()) / 2;
       }

       public final int getMenuY() {
          return (canvas.getHeight() - titleBox.getHeight()) / 2;
       }

       final int getMenuWidth() {
          return titleBox.getWidth();
       }

       private void drawRow(int row, int x, int y) {
          // The frame picks the tab background, and the position set here places it before drawing
          // with zero offsets.
          titleBox.setFrame(row);
          titleBox.setPosition(x, y);
          titleBox.draw(graphics, 0, 0);

       }
    public final void bindOptions() {
       mainMenu.setPart(leftOption, 0);
       mainMenu.setPart(rightOption, 1);
    }

    public final boolean showConfirm(String action, Object object) {
        int choice = 0;
        int boxHeight = 0;
        String label = null;
        Sprite icon = null;

        // compute box height
        if ((object instanceof ItemIcon)
                || (object instanceof SlotRecord)
                || (object instanceof Painter)) {
            // Sizing uses the ItemIcon icon height for all three object kinds, while drawing below
            // uses each kind's own icon.
            boxHeight += Math.max(ItemIcon.getIcon().getHeight(), graphics.getFont().getHeight());
        }
        // One extra line is reserved beyond the wrapped line count of the action text at width
        // 140.
        boxHeight += (SpriteFactory.wrapLines(graphics, action, 140) + 1)
                * graphics.getFont().getHeight();
        boxHeight += this.confirmSprites[0].getHeight() + 20;
        // Grows the height by an eighth rather than rounding to a multiple of 8, e.g. 90 becomes
        // 101.
        if (boxHeight % 8 != 0) {
            boxHeight += boxHeight / 8;
        }
        // centre the box on the menu
        int boxX = this.getMenuX() + (getMenuWidth() - 160) / 2;
        int boxY = this.getMenuY() + (this.titleBox.getHeight() - boxHeight) / 2;
        
        // The loop ends only by a return on fire; moves just redraw with the new choice.
        while (true) {
        SpriteFactory.drawFrame(graphics, frameSprite, frameColor, boxX, boxY,
            160, boxHeight);

        // load the icon and label from the object to display
        if (object instanceof ItemIcon) {
            ItemIcon itemIcn = (ItemIcon)object;
            ItemIcon.getIcon().setFrame(itemIcn.frame);
            icon = ItemIcon.getIcon();
            label = ((ItemIcon)object).name;
        }
        else if (object instanceof SlotRecord) {
            icon = Frame.createSprite(((SlotRecord) object).getState().kind,
                    ((SlotRecord) object).getState().frame);
            label = ((SlotRecord) object).getState().name;
        }
        else if (object instanceof Painter) {
            Painter.getIcon().setFrame(((Painter)object).frame);
            icon = Painter.getIcon();
            label = ((Painter)object).label;
        }
        else {
            // Any other object shows only the text.
            icon = null;
        }

        // draw the item icon and label
        int drawX = boxX + 10;
        // These locals shadow the drawX and drawY fields, which stay unchanged.
        int drawY = boxY + 5;
        if (icon != null) {
            icon.setPosition(drawX, drawY);
            icon.paint(graphics);
            graphics.setColor(255, 255, 255);
            graphics.drawString(label, drawX + icon.getWidth() + 2, drawY, 0);
            drawY += Math.max(icon.getHeight(), graphics.getFont()
                    .getHeight()) + 5;
        }

        
        // draw the text
        SpriteFactory.drawWrapped(graphics, action, drawX, drawY, 140);

        // draw the buttons
        final int buttonWidth = 70;
        // Centres the button inside a 70-wide column, e.g. a 50-wide button is moved right by 10.
        drawX += (buttonWidth - this.confirmSprites[0].getWidth()) / 2;
        // Buttons sit 2 pixels above the bottom of the box.
        drawY = boxY + boxHeight - this.confirmSprites[0].getHeight() - 2;
        // Index 0 of each pair is drawn for the button that is currently chosen and index 1 for
        // the other.
        if (choice == 0) {
            this.confirmSprites[0].setPosition(drawX, drawY);
            this.confirmSprites[0].paint(graphics);
            this.cancelSprites[1].setPosition(drawX + buttonWidth, drawY);
            this.cancelSprites[1].paint(graphics);
        } else {
            this.confirmSprites[1].setPosition(drawX, drawY);
            this.confirmSprites[1].paint(graphics);
            this.cancelSprites[0].setPosition(drawX + buttonWidth,
                    drawY);
            this.cancelSprites[0].paint(graphics);
        }
        // The cursor sits just left of the chosen button, 70 pixels further right when choice is
        // 1.
        this.cursorSprite.setPosition(drawX + choice * buttonWidth
                - this.cursorSprite.getWidth(), drawY);
        this.cursorSprite.paint(graphics);

        // process movement
        keyFeedback.handleAction(0);
        lastKeys = core.MainCanvas.instance.getKeyStates();
        // The values are the GameCanvas key state bits; comparing with == means only a lone held
        // key matches, and combinations are ignored.
        if (lastKeys == 4) { // left
            choice--;
            if (choice < 0) {
                // The choice wraps between 0 and 1 in both directions.
                choice = 1;
            }
            lastKeys = 0;
        } else if (lastKeys == 32) { // right
            choice++;
            if (choice > 1) {
                choice = 0;
            }
            lastKeys = 0;
        } else if (lastKeys == 256) { // fire
            if (choice == 0) {
                lastKeys = 0;
                return true;
            } else if (choice == 1) {
                lastKeys = 0;
                return false;
            }
        }
        core.MainCanvas.instance.flushGraphics();
    }
}

    /**
     * Returns the chosen index into items, or -1 when cancelled. markedIndex only selects which
     * row is tinted.
     */
    public final byte showItemMenu(int x, int y, byte[] items, int markedIndex) {
        // load the icons
        Sprite icon = SpriteFactory.createSprite(
            "/images/interface1/rightMenu/hotuse.png", 50, 25);
        menuX = x;
        menuY = y;
        // Starts one past the last index, so the first down move gives 0 and the first up move
        // gives maxIndex; the byte casts hold only up to 127 items.
        selectedIndex = (byte)items.length;
        maxIndex = (byte)(items.length - 1);
        selectionDone = false;
        int iconBuffer = 4;
        int leftMargin = 17;
        int rightMargin = 24;

        // setup variables
        rowHeight = Math.max(30,icon.getHeight())+iconBuffer;
        if (rowHeight % 8 != 0) {
            rowHeight += rowHeight / 8;
        }
        // 17 + 50 + 24 = 91, which grows by 11 to 102 under the same rule.
        menuWidth = leftMargin+icon.getWidth()+rightMargin;
        if (menuWidth % 8 != 0) {
            menuWidth += menuWidth / 8;
        }

        // run the menu
        while (true) {
           keyFeedback.handleAction(1);
            lastKeys = core.MainCanvas.instance.getKeyStates();
            // process input
            if (selectionDone && selectedIndex >= 0) {
                // perform blinking animation on the chosen slot
                int i = 8;
                // Repaints the chosen icon with a translucent overlay across 8 flushed frames
                // before the loop breaks.
                while (i > 0) {
                    icon.setFrame(items[selectedIndex]);
                    icon.setPosition(menuX + 12 + leftMargin, menuY + rowHeight
                            * selectedIndex + 13);
                    icon.paint(graphics);
                    AlphaFill.fillRect(graphics, icon.getX(),
                            icon.getY(), icon.getWidth(),
                            icon.getHeight(), 0x99DFC05A);
                    i--;
                    core.MainCanvas.instance.flushGraphics();
                }
            }
            // A choice made by a key on the last pass, or by a tap on this one, ends the menu here
            // once it has blinked.
            if (selectionDone) {
                break;
            }

            // draw the background frame
            SpriteFactory.drawFrame(graphics, frameSprite, frameColor, menuX + 2,
                    menuY, menuWidth, rowHeight * (maxIndex + 1) + iconBuffer + 8);
            // draw the slot icons
            for (int i = 0; i < items.length; i++) {
                icon.setFrame(items[i]);
                // Gives menuX + 29, the same x the blink uses, so the overlay lands on the drawn
                // icon.
                int iconX = menuX + 8 + iconBuffer + leftMargin;
                icon.setPosition(iconX,
                        menuY + rowHeight * i + 13);
                icon.paint(graphics);
                // Tints the row given by markedIndex, not the moving selection.
                if (i == markedIndex) {
                    AlphaFill.fillRect(graphics, icon.getX(), icon.getY(),
                            icon.getWidth(), icon.getHeight(), 0x66281C1E);
                }
                
            }

            // process movement
            if (lastKeys == 64) { // down
                // Down wraps past maxIndex to 0.
                selectedIndex++;
                if (selectedIndex > maxIndex) {
                    selectedIndex = 0;
                }
                lastKeys = 0;
            } else if (lastKeys == 2) { // up
                // Up wraps below 0 to maxIndex.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = maxIndex;
                }
                lastKeys = 0;
            } else if (lastKeys == 256) { // fire
                // Fire before any move has chosen nothing, so it ends the menu as a cancel.
                if (selectedIndex > maxIndex) {
                    selectedIndex = -1;
                }
                selectionDone = true;
                lastKeys = 0;
            } else if (lastKeys == -1111101
                    || lastKeys == -1111102) { // cancelled
                selectedIndex = -1;
                selectionDone = true;
                lastKeys = 0;
                return -1;
            }
            core.MainCanvas.instance.flushGraphics();
        }
        // Reached only after the break, so it returns the blinked index or -1 for a fire with
        // nothing chosen.
        return selectedIndex;
    }
    
    /**Shows a hint box over the screen.*/
    public final void showMessage(String text) {
        menuDone = false;
        int choice = 0;
        int boxHeight = 0;
        // text
        boxHeight += (SpriteFactory.wrapLines(graphics, text, 140) + 1)
        * (graphics.getFont().getHeight() + 5) + 5;
        int boxX = this.getMenuX() + (getMenuWidth() - 160) / 2;
        // boxY is taken before the height grows, so the growth extends only the bottom edge.
        int boxY = this.getMenuY() + (this.titleBox.getHeight() - boxHeight) / 2;
        if (boxHeight % 8 != 0) {
            boxHeight += boxHeight / 8;
        }
        while (!menuDone) {
            SpriteFactory.drawFrame(graphics, frameSprite, frameColor, boxX, boxY, 160,
                boxHeight);

            // draw the text
            graphics.setColor(0, 0, 0);
            SpriteFactory.drawWrapped(graphics, text, boxX + 10, boxY + 5,
                    140);
    
            // any key closes the box
            keyFeedback.handleAction(2);
            lastKeys = core.MainCanvas.instance.getKeyStates();
            if (lastKeys != 0) {
                menuDone = true;
                // the closing key is not handed on to the tab, as showConfirm does
                lastKeys = 0;
            }
            core.MainCanvas.instance.flushGraphics();
        }
    }

    /**
     * Rebuilds the figure and option sprites from the two equipped slots of the row at itemIndex,
     * then prunes the slot grid for both rows.
     */
    public final void loadOptions(int itemIndex) {
        SlotRecord lslot, rslot;
        lslot = context.inventory.slots[itemIndex][0];
        rslot = context.inventory.slots[itemIndex][1];
        leftOption = null;
        rightOption = null;
        if (lslot == null && rslot == null) {
            // With both slots empty the default animation is used and both options stay null.
            mainMenu = core.MainCanvas.loadAnimation(context.defaultAnim);
        } else {
           if (lslot != null) {
              Frame frame = lslot.resolveState(false);
              leftOption = Sprite2.load(frame.imagePath, core.MainCanvas.manPath);
              // Left kind 3 selects the alternate animation and any other left kind the secondary
              // one.
              if (frame.kind == 3) {
                 mainMenu = core.MainCanvas.loadAnimation(context.alternateAnim);
              }
              else {
                 mainMenu = core.MainCanvas.loadAnimation(context.secondaryAnim);
              }
           }
           if (rslot != null) {
              Frame frame = rslot.resolveState(false);
              rightOption = Sprite2.load(frame.imagePath, core.MainCanvas.manPath);
              // A right slot always leaves the secondary animation, replacing the left slot's
              // choice, e.g. left kind 3 plus a right slot gives the secondary animation.
              mainMenu = core.MainCanvas.loadAnimation(context.secondaryAnim);
           }
        }
        mainMenu.setFrame(3);
        // Attaches the new option sprites, null for an empty slot, to the freshly loaded figure.
        bindOptions();
        // remove illegal slot items
        for (int panelIndex = 0; panelIndex < 2; panelIndex++) {
            SlotRecord leftSlot = context.inventory.slots[panelIndex][0];
            SlotRecord rightSlot = context.inventory.slots[panelIndex][1];
            for (int i = 2; i < 6; i++) {
                // The cast requires grid slots 2 to 5 to hold Painters or null.
                Painter slotData = (Painter)slotGrid[panelIndex][i];
                // Painters in state 2 are kept unchecked.
                if (slotData != null && slotData.state != 2) {
                    // determine if a slot is supported
                    boolean spriteAdded = true;
                    if (slotData.state == 2) {
                        spriteAdded = true;
                    }
                    else {
                        // Kind 0 always stays; kinds 1 and 4 need left kind 0 or 2; kinds 2 and 5
                        // need both slots with left kind 0, or left 2 with right 4; kind 3 needs
                        // left kind 1; kind 6 needs left kind 3; any other kind is removed.
                        switch (slotData.kind) {
                        case (0):
                            spriteAdded = true;
                            break;
                        case (1):
                        case (4):
                            // An empty left slot removes every kind from 1 to 6.
                            if (leftSlot != null && (leftSlot.getKind() == 0
                                    || leftSlot.getKind() == 2)) {
                                spriteAdded = true;
                            } else {
                                spriteAdded = false;
                            }
                            break;
                        case (2):
                        case (5):
                            if (rightSlot != null && leftSlot != null) {
                                if (leftSlot.getKind() == 0
                                        || (leftSlot.getKind() == 2
                                                && rightSlot.getKind() == 4)) {
                                    spriteAdded = true;
                                } else {
                                    spriteAdded = false;
                                }
                            } else {
                                spriteAdded = false;
                            }
                            break;
                        case (3):
                            if (leftSlot != null && leftSlot.getKind() == 1) {
                                spriteAdded = true;
                            } else {
                                spriteAdded = false;
                            }
                            break;
                        case (6):
                            if (leftSlot != null && leftSlot.getKind() == 3) {
                                spriteAdded = true;
                            } else {
                                spriteAdded = false;
                            }
                            break;
                        default:
                            spriteAdded = false;
                            break;
                        }
                    }
                    // remove the slot if not supported
                    if (!spriteAdded) {
                        // Clears both the grid entry and the inventory id, so the slot stays empty
                        // when the grid is built again.
                        slotGrid[panelIndex][i] = null;
                        context.inventory.slotIds[panelIndex][i] = -1;
                    }
                }
            }
        }
        System.gc();
    }
    
    /**
     * Returns the cached Frame for the id, loading it from the registry and caching it on first
     * use.
     */
    private Frame getPage(int partId) {
        String key = String.valueOf(partId);
        Frame page = null;
        // if already loaded, return cached form
        if (pageCache.containsKey(key)) {
            page = (Frame)pageCache.get(key);
            return page;
        }
        // load data
        page = Callback.itemRegistry.loadFrame(partId, false);
        // add to cache
        pageCache.put(key, page);
        return page;
    }

    private void buildSlots() {
        // Sorts each slot id by its leading decimal digits, e.g. 1205 becomes a Frame, 1101 an
        // ItemIcon and 1701 a Painter; other ids, including -1, leave the grid entry as it was.
        for (int panel = 0; panel < context.inventory.slotIds.length; panel++) {
            for (int slot = 0; slot < context.inventory.slotIds[0].length; slot++) {
                // read menu data for menu slot
                int menuId = context.inventory.slotIds[panel][slot];
                String key = String.valueOf(menuId);
                Object menuData = null;
               if (key.startsWith("12")) { // frames
                  slotGrid[panel][slot] = getPage(menuId);
               }  else if (key.startsWith("11")) { // item icons
                 String iStr = String.valueOf(menuId);
                 ItemIcon itemIcon = null;
                
                 if (this.iconCache.containsKey(iStr)) {
                    itemIcon = (ItemIcon)iconCache.get(iStr);
                 } else {
                    itemIcon = Callback.itemRegistry.loadItemIcon(menuId, false);
                    iconCache.put(iStr, itemIcon);
                 }

                 menuData = itemIcon;
                 slotGrid[panel][slot] = menuData;
               } else if (key.startsWith("17")) { // painters
                  String iStr = String.valueOf(menuId);
                  Painter data = null;
                 
                  if (this.slotCache.containsKey(iStr)) {
                     menuData = (Painter)this.slotCache.get(iStr);
                  } else {
                     data = Callback.itemRegistry.loadPainter(menuId, false);
                     slotCache.put(iStr, data);
                     menuData = data;
                  }

                  slotGrid[panel][slot] = menuData;
                }
               }
        }
    }

    /**
     * Gives every non-null top, bottom and equipped slot record its Frame through getPage, and
     * loads an icon for each positive item id; this must run before getState is read.
     */
    private void loadSlots() {
        PlayerInventory data = context.inventory;
        // entries[0] holds item ids here. Only positive ids are loaded, and these loads bypass
        // iconCache.
        slotIcons = new ItemIcon[data.entries[0].length];
        // load all top slot frames
        for (int i = 0; i < data.topSlots.length; i++) {
            if (data.topSlots[i] != null) {
               data.topSlots[i].setState(getPage(data.topSlots[i].typeId));
            }
        }
        // load all bottom slot frames
        for (int i = 0; i < data.bottomSlots.length; i++) {
            if (data.bottomSlots[i] != null) {
               data.bottomSlots[i].setState(getPage(data.bottomSlots[i].typeId));
            }
        }
        // load all item icons
        for (int i = 0; i < slotIcons.length; i++) {
            if (data.entries[0][i] > 0) {
                slotIcons[i] = Callback.itemRegistry.loadItemIcon(
                        data.entries[0][i],
                        false);
            }
        }
        // load all equipped slot frames
        for(int panel = 0; panel < context.inventory.slots.length; panel++) {
           for(int slot = 0; slot < context.inventory.slots[0].length; slot++) {
              if(context.inventory.slots[panel][slot] != null) {
                 int objectId = context.inventory.slots[panel][slot].typeId;
                 context.inventory.slots[panel][slot].setState(getPage(objectId));
              }
           }
        }
    }

    /**Refreshes the left equipment for the currently selected slot.*/
    public final void refreshLeft() {
        // Reads the left slot of the row active at construction; the new sprite reaches the figure
        // only once bindOptions runs again.
        SlotRecord leftRecord = context.inventory.slots[startIndex][0];
        if (leftRecord != null) {
            Frame frame = leftRecord.getState();
            leftOption = Sprite2.load(frame.imagePath, core.MainCanvas.manPath);            
        } else {
            leftOption = null;
        }
        System.gc();
    }

    /**
     * These accessors give the tab handlers, which receive this screen, read access to its private
     * sprites, colour and context.
     */
    static Sprite getLattice(ItemMenuScreen screen)
    {
        return screen.latticeSprite;
    }

    static Sprite getAltLattice(ItemMenuScreen screen)
    {
        return screen.altLatticeSprite;
    }

    static Sprite getNumberSprite(ItemMenuScreen screen)
    {
        return screen.numberSprite;
    }

    static Level2 getContext(ItemMenuScreen screen)
    {
        return screen.context;
    }

    static Sprite getFrame(ItemMenuScreen screen)
    {
        return screen.frameSprite;
    }

    static int getFrameColor(ItemMenuScreen screen)
    {
        return screen.frameColor;
    }

    static Sprite[] getConfirmSprites(ItemMenuScreen screen)
    {
        return screen.confirmSprites;
    }

    static Sprite[] getCancelSprites(ItemMenuScreen screen)
    {
        return screen.cancelSprites;
    }
}
