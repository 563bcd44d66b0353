/*
 * Turns pointer taps into actions on the screen or menu object the handler was built around, and
 * handleAction picks a branch by that object's runtime type. On the game map a tap is moved into
 * map coordinates, snapped to a tile and checked against objects and collision. It then becomes a
 * plain walk, a walk ending in an interaction, or a turn with a fading mark, and later calls
 * advance the walk through a DragPiece. The static flags, the selected object and the mark list
 * are shared with the static paint methods, which draw markers from that state. Hit tests go
 * through hitRegion, which picks screen or map coordinates and delegates to hitRect.
 */
package unnamed;

import java.util.Vector;

import core.CreditsScreen;
import core.GameScreen;
import core.MainCanvas;
import core.TitleScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;

/**
 * All walk state is static and shared with paintTrails and paintSlotMarker, while grab
 * coordinates, the current DragPiece and cached menu panels belong to the instance.
 */
public final class PointerHandler {

    /**
     * Screen or menu object passed to the constructor; the instanceof chain in handleAction casts
     * it to pick which tap rules apply.
     */
    private Object target;
    /**
     * Public flag read only while a walk or approach is running; when true it ends that walk on
     * the next call and is then reset.
     */
    public static boolean cancelWalk;
    /**
     * Tap point in map coordinates rounded to its tile's corner; it serves as walk destination,
     * mark position, facing target and dropMarker position.
     */
    private static short dropX;
    private static short dropY;
    /**
     * Walk toward selected that ends in a triggerAt(0, ...) on arrival; paintSlotMarker draws only
     * while this is true.
     */
    public static boolean approaching;
    /**
     * Plain walk to the drop tile with no interaction at the end; paintTrails draws dropMarker
     * only while this is true.
     */
    public static boolean walking;
    /**
     * One-shot request to face the drop tile, consumed by the turning block on the same call.
     */
    public static boolean turning;
    /**
     * Movement for the current walk, created on a tap that starts a walk and dropped to null by a
     * new tap or by cancelWalk; the advance blocks skip when it is null.
     */
    private DragPiece placer;
    /**
     * Object whose rectangle held the last tap, or null; kept only for scripted objects that a
     * walk can reach.
     */
    public static Collider selected;
    /**
     * Press point minus the view offset, so it is in map coordinates; hitRegion with onScreen
     * false tests against this pair.
     */
    private short grabX;
    private short grabY;
    /**
     * Shared sprites used without null checks in handleAction and the paint methods, so they have
     * to be assigned before either runs.
     */
    public static Sprite2 sprite;
    public static Sprite2 dropMarker;
    public static Sprite2 slotMarker;
    /**
     * Scene taken from the GameScreen at the start of every game-map call, so it tracks a scene
     * change without further setup.
     */
    private Callback level;
    /**
     * Tab hit size in the item menu. Tab i is tested as a rectangle from the menu origin with
     * width slotWidth * (i + 1), so the tests overlap and the first one that contains the tap
     * wins.
     */
    private int slotWidth = 58;
    private int slotHeight = 40;
    /**
     * Tab index found by the last item-menu tap, or -1 when the tap hit no tab.
     */
    private int selectedIndex;
    /**
     * Panel references refreshed from inputHandler.current() on each tap in the matching phase;
     * they are only read inside that same tap.
     */
    private InventoryPanel gridPanel;
    private EquipMenu trackPanel;
    private OptionsMenu toolbar;
    /**
     * Fading tap marks, each a short[4] of {x, y, elapsed, frame}; static so paintTrails can reach
     * it, and emptied by every new handler.
     */
    private static Vector fadingMarks = new Vector();

    /**
     * Called once per frame. state is read only by the ItemMenuScreen and ShopMenu branches; every
     * other branch goes by MainCanvas.tapped alone. Branches that handle a tap end with
     * resetPointer and clearTap so the tap is handled once.
     */
    public final void handleAction(int state) {
        if (target instanceof GameScreen) {

            GameScreen screen = (GameScreen) target;

            Collider collider;

            // Refreshed on every call, so a scene swap in the screen is picked up before any walk
            // state is used.
            level = screen.scene;
            Sprite2 entitySprite = level.currentEntity.getSprite();
            int freeTile;

            // Returning here skips clearTap, so a tap made while the level is busy stays pending
            // and is handled on the first call after the level is free.
            if (level.getLevel().isBusy()) {
                return;
            }

            // A new tap first cancels any walk, pending turn or selection, and zeroes both marker
            // frames, so every tap starts from a clean state.
            if (MainCanvas.tapped) {
                PointerHandler self;
                level.quit = true;
                placer = null;
                selected = null;
                approaching = false;
                walking = false;
                turning = false;
                dropMarker.frameIndex = 0;
                slotMarker.frameIndex = 0;
                self = this;
                // Both buttons are 50x50 squares in the bottom corners, tested in screen
                // coordinates; a tap there never reaches the map logic.
                if (self.hitRegion(0, MainCanvas.screenHeight - 50, 50, 50, true)) {
                    screen.pressPackButton();
                } else if (self.hitRegion(MainCanvas.screenWidth - 50,
                        MainCanvas.screenHeight - 50, 50, 50, true)) {
                    screen.pressAttackButton();
                } else {
                    // Example: pressX 100 with viewX -32 gives grabX 132. The paint methods add
                    // viewX back, so both use the same map-to-screen offset.
                    self.grabX = (short) (MainCanvas.pressX
                            - self.level.viewX);
                    self.grabY = (short) (MainCanvas.pressY
                            - self.level.viewY);
                    // Rounds down to the tile corner: grabX 75 with tileWidth 16 gives 75 - 11 =
                    // 64. Java's % keeps the sign, so a negative grab point rounds toward zero
                    // instead.
                    PointerHandler.dropX = (short) (self.grabX - (self.grabX % self.level.tileWidth));
                    PointerHandler.dropY = (short) (self.grabY - (self.grabY % self.level.tileHeight));

                    // freeTile is 0 when the snapped tile has a collision value and 1 when the tile
                    // is free.
                    freeTile = (level.collisionAt(PointerHandler.dropX, PointerHandler.dropY) != 0) ? 0 : 1;

                    collider = null;
                    // Objects are tested in array order against the map-relative grab point with
                    // inclusive edges, and the first hit wins, so an earlier object shadows any
                    // later one that overlaps it.
                    for (int i = 0; i < self.level.objects.length; i++) {
                        if (self.hitRegion(self.level.objects[i].x,
                                self.level.objects[i].y,
                                self.level.objects[i].width,
                                self.level.objects[i].height,
                                false)) {

                            collider = self.level.objects[i];
                            break;
                        }
                    }

                    PointerHandler.selected = collider;

                    // noOccupant is 0 only when an object was hit and it has an occupant; no object,
                    // or an object without an occupant, gives 1.
                    int noOccupant = (PointerHandler.selected != null
                            && selected.occupant != null)
                            ? 0
                            : 1;
                    // noScript is 1 when the hit object has at most one page and that page, if any,
                    // has no nodes.
                    int noScript = selected != null
                            && selected.triggers.length <= 1
                            && (selected.triggers.length == 0
                                    || selected.triggers[0].nodes.length == 0)
                                    ? 1
                                    : 0;

                    // An object without script only leaves a fading mark and turns the entity. An
                    // object without an occupant starts a plain walk (walking), and one with an
                    // occupant starts a walk that ends in interaction (approaching). On empty
                    // ground a collision tile also only marks and turns, while a free tile starts
                    // a plain walk.
                    if (PointerHandler.selected != null) {
                        if (noScript != 0) {
                            fadingMarks.addElement(new short[] {
                                    PointerHandler.dropX,
                                    PointerHandler.dropY,
                                    (short) 0,
                                    (short) 0
                            });
                            PointerHandler.selected = null;
                            turning = true;
                        } else if (noOccupant != 0) {
                            walking = true;
                        } else {
                            approaching = true;
                        }
                    } else if (freeTile == 0) {
                        fadingMarks.addElement(new short[] {
                                PointerHandler.dropX, PointerHandler.dropY, (short) 0, (short) 0
                        });
                        selected = null;
                        turning = true;
                    } else {
                        walking = true;
                    }
                }
                // The walk starts from the entity's foot tile: x is centred, so width 24 and
                // tileWidth 16 give sprite.x + 4, and y is the last tile row of the sprite. When
                // moveTo returns false the tap falls back to a mark and a turn, like a blocked
                // tile.
                if (walking || approaching) {
                    placer = new DragPiece((short) PointerHandler.dropX,
                            (short) PointerHandler.dropY,
                            (byte) 0);
                    if (!placer.moveTo(level,
                            entitySprite.x
                                    + ((entitySprite.getWidth() - level.tileWidth) / 2),
                            entitySprite.y
                                    + entitySprite.getHeight()
                                    - level.tileHeight,
                            placer.speed)) {
                        fadingMarks.addElement(new short[] {
                                PointerHandler.dropX, PointerHandler.dropY, (short) 0, (short) 0
                        });
                        approaching = false;
                        walking = false;
                        PointerHandler.selected = null;
                        turning = true;
                    }
                }

                // Reached for every tap that got past the busy check, whichever case above ran.
                MainCanvas.resetPointer();
                MainCanvas.clearTap();
            }
            // During every call of a walk or approach, triggerAt is called with 1 at the point
            // under the middle of the sprite's bottom edge, before the cancel check and the
            // movement step.
            if (approaching || walking) {

                level.triggerAt(1,
                        entitySprite.x
                                + (entitySprite.getWidth() >> 1),
                        entitySprite.y + entitySprite.getHeight());

                // cancelWalk cancels an active walk. It is reset here so it takes effect only once.
                if (PointerHandler.cancelWalk) {

                    PointerHandler.approaching = false;

                    walking = false;
                    placer = null;

                    PointerHandler.cancelWalk = false;

                    turning = false;
                }
            }

            // Facing is measured from the sprite's top-left corner, not its foot. Example: sprite
            // at (100, 100) and drop tile at (100, 140) give dx 0 and dy 40, so 3, down.
            if (turning) {

                int facing = facingToward(entitySprite.x,
                        entitySprite.y,
                        PointerHandler.dropX,
                        PointerHandler.dropY);

                entitySprite.setDirection(facing);

                turning = false;

            }

            // The step time is frameDelta capped at 30, so one slow frame cannot move the entity
            // further than a 30 step.
            if (approaching && placer != null) {

                placer.advance(level,
                        128,
                        Math.min(MainCanvas.frameDelta, 30));

                // Arrival is an inclusive overlap between the object's rectangle and the entity's
                // foot tile, so merely touching an edge of the object ends the approach.
                if (hitRect(selected.x,
                        selected.y,
                        selected.width,
                        selected.height,
                        (entitySprite.x
                                + ((entitySprite.getWidth() - level.tileWidth) / 2)),
                        (entitySprite.y
                                + entitySprite.getHeight()
                                - level.tileHeight),
                        level.tileWidth,
                        level.tileHeight)) {

                    approaching = false;

                    if (selected != null) {
                        level.triggerAt(0,
                                selected.getX(),
                                selected.getY());
                        // After the object's trigger runs, the sprite takes the level's mirrored
                        // flag.
                        entitySprite.flipped = level.mirrored;
                        // as after a fire press: keys pressed in the script's dialogs are not read again
                        MainCanvas.instance.waitForKeyRelease();
                    }
                } else {

                    // The sprite's y is placer.posY - height + tileHeight, the inverse of the
                    // foot-tile y passed to moveTo, so the foot tile stays on the path position.
                    Collider.applyMode(entitySprite, placer.mode);

                    entitySprite.setPosition(
                            (int) placer.posX,
                            (int) (placer.posY - entitySprite.getHeight()
                                    + level.tileHeight));
                    entitySprite.update(Math.min(MainCanvas.frameDelta, 30));
                }
            }

            if (walking && placer != null) {

                placer.advance(level, 128,
                        Math.min(MainCanvas.frameDelta, 30));

                // On arrival the method returns without placing the sprite again, so the last
                // position set on an earlier call stays.
                if (placer.hasArrived(128)) {

                    walking = false;

                    return;
                }
                Collider.applyMode(entitySprite, placer.mode);

                entitySprite.setPosition((int) placer.posX,
                        (int) (placer.posY - entitySprite.getHeight()
                                + level.tileHeight));

                entitySprite.update(Math.min(
                        MainCanvas.frameDelta, 30));
            }
            return;

        } else if (target instanceof TitleScreen) {
            // The title menu ignores state and acts only on taps.
            TitleScreen title = (TitleScreen) target;

            if (MainCanvas.tapped) {
                // Five 70x22 items at (itemX[i], itemY[i]). A tap on the highlighted item
                // activates it; a tap on any other item only highlights it.
                for (byte i = 0; i < 5; i++) {
                    if (hitRegion(title.itemX[i],
                            title.itemY[i],
                            70, 22, true)) {
                        if (i == title.selected) {
                            title.select();
                        } else {
                            title.selected = i;
                        }

                        break;
                    }
                }
                MainCanvas.resetPointer();
                MainCanvas.clearTap();
            }
            return;
        } else if (target instanceof ItemMenuScreen) {

            // state -1 handles tabs and tab contents, 1 a list of options, and 2 closes the menu
            // on any tap. 0 does nothing but still clears the tap.
            PointerHandler self = this;
            ItemMenuScreen bp = (ItemMenuScreen) target;

            if (MainCanvas.tapped) {
                switch (state) {
                    case -1:
                        PointerHandler self1 = this;
                        ItemMenuScreen bp2 = bp;
                        // A hit on the close button unfocuses the current tab and returns at once,
                        // skipping the resetPointer and clearTap calls at the end of this branch.
                        if (self1.hitButton(bp)) {
                            switch (bp2.menuInput.getPhase()) {
                                case 1: {
                                    ((EquipMenu) bp2.menuInput).listFocused = false;
                                    break;
                                }
                                case 2: {
                                    ((OptionsMenu) bp2.menuInput).showExit = false;
                                    break;
                                }
                                case 0: {
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            return;
                        }
                        PointerHandler self3 = self1;

                        // Example: a tap 70 pixels right of the menu origin misses width 58 and
                        // hits width 116, giving tab 1; a tap at 20 gives tab 0.
                        self3.selectedIndex = -1;

                        for (int i = 0; i < 3; i++) {
                            if (self3.hitRegion(bp2.getMenuX(),
                                    bp2.getMenuY(),
                                    self3.slotWidth * (i + 1),
                                    self3.slotHeight,
                                    true)) {
                                self3.selectedIndex = i;

                                break;
                            }
                        }

                        if (self3.selectedIndex != -1) {

                            switch (bp2.menuInput.getPhase()) {
                                case 1: {
                                    ((EquipMenu) bp2.menuInput).listFocused = false;
                                    break;
                                }
                                case 2: {
                                    ((OptionsMenu) bp2.menuInput).showExit = false;
                                    break;
                                }
                                case 0: {
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            // Steps through inputHandler until a handler reports the wanted phase.
                            // The loop ends only when such a handler comes up, so the cycle has to
                            // hold one handler for each phase 0 to 2.
                            do {
                                bp2.menuInput = (Pausable) bp2.inputHandler.next().value;
                            } while (bp2.menuInput.getPhase() != self3.selectedIndex);

                            // A newly entered tab starts active only in phase 1.
                            switch (bp2.menuInput.getPhase()) {
                                case 0: {
                                    bp2.menuInput.setActive(false);
                                    break;
                                }
                                case 1: {
                                    bp2.menuInput.setActive(true);
                                    break;
                                }
                                case 2: {
                                    bp2.menuInput.setActive(false);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }

                        // Runs for every -1 tap, including one that just switched tabs, so the
                        // same tap is also tested against the contents of the tab now current.
                        switch (bp.menuInput.getPhase()) {
                            case 0: {
                                self.gridPanel = (InventoryPanel) bp.inputHandler.current().value;
                                // Six 39x39 cells on a 41-pixel pitch, so cell (row 1, col 2)
                                // starts at (gridX + 82, gridY + 41). A tap on the cursor cell
                                // acts only when the panel is done and the slot is not empty; any
                                // other cell just moves the cursor there and activates the panel.
                                for (byte row = 0; row < 2; row++) {
                                    for (byte col = 0; col < 3; col++) {
                                        if (self.hitRegion(self.gridPanel.gridX + (col * 41),
                                                self.gridPanel.gridY + (row * 41),
                                                39,
                                                39,
                                                true)) {

                                            if (row == self.gridPanel.cursorRow
                                                    && col == self.gridPanel.cursorCol
                                                    && self.gridPanel.isDone()
                                                    && !self.gridPanel.isSlotEmpty()) {
                                                self.gridPanel.actionState = 1;
                                            } else {
                                                self.gridPanel.cursorCol = col;
                                                self.gridPanel.cursorRow = row;
                                                self.gridPanel.setActive(true);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // Two 24x42 arrows stacked at arrowY and arrowY + 42. With
                                // inclusive edges a tap exactly on y = arrowY + 42 hits both, and
                                // the upper one wins through the break. scrollRow is kept between
                                // 0 and 6, and each timer of 5 lights its arrow.
                                for (byte j = 0; j < 2; j++) {
                                    if (self.hitRegion(self.gridPanel.arrowX,
                                            self.gridPanel.arrowY + (j * 42),
                                            24,
                                            42,
                                            true)) {
                                        if (j == 0) {
                                            self.gridPanel.leftArrowTimer = 5;
                                            if (self.gridPanel.scrollRow > 0) {
                                                self.gridPanel.scrollRow--;
                                            }
                                        } else {
                                            if (self.gridPanel.scrollRow < 6) {
                                                self.gridPanel.scrollRow++;
                                            }

                                            self.gridPanel.rightArrowTimer = 5;
                                        }

                                        break;
                                    }
                                }
                                break;
                            }
                            case 1: {
                                // Entering this phase always focuses the slot row before it is
                                // tested.
                                self.trackPanel = (EquipMenu) bp.inputHandler.current().value;
                                self.trackPanel.listFocused = true;
                                // Three 40x40 slots on a 48-pixel pitch. A second tap on the
                                // cursor slot sets actionState only when an item is selected
                                // there.
                                for (byte j = 0; j < 3; j++) {
                                    if (self.hitRegion(self.trackPanel.slotsX + (j * 48),
                                            self.trackPanel.slotsY,
                                            40,
                                            40,
                                            true)) {
                                        if (j == self.trackPanel.cursorCol) {
                                            if (self.trackPanel.getSelectedItem() != null) {
                                                self.trackPanel.actionState = 1;
                                            }
                                        } else {
                                            self.trackPanel.cursorCol = (byte) j;
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                self.toolbar = (OptionsMenu) bp.inputHandler.current().value;
                                // While the exit prompt shows, only its two 50x25 buttons, 30
                                // pixels apart, are tested, and the break skips the option rows.
                                // The loop has no break, but the buttons do not overlap.
                                if (self.toolbar.showExit) {
                                    for (byte j = 0; j < 2; j++) {
                                        if (self.hitRegion(self.toolbar.exitX,
                                                self.toolbar.exitY + (j * 30),
                                                50,
                                                25,
                                                true)) {
                                            if (self.toolbar.exitChoice == j) {
                                                self.toolbar.select();
                                            } else {
                                                self.toolbar.exitChoice = (byte) j;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // Three option rows, each the size of sysItem and spaced by its
                                // height plus 9. A tap on the already selected row calls select
                                // only when the menu is done; otherwise it activates the menu and
                                // selects that row.
                                for (byte j = 0; j < 3; j++) {
                                    if (self.hitRegion(self.toolbar.x,
                                            self.toolbar.y
                                                    + j
                                                            * (((Layer) self.toolbar.sysItem).getHeight() + 9),
                                            ((Layer) self.toolbar.sysItem).getWidth(),
                                            ((Layer) self.toolbar.sysItem).getHeight(),
                                            true)) {
                                        if (self.toolbar.selected == j && self.toolbar.isDone()) {
                                            switch (self.toolbar.selected) {
                                                case 0: {
                                                    MainCanvas.clearTap();
                                                    break;
                                                }
                                                case 1:
                                                case 2: {
                                                    break;
                                                }
                                                default: {
                                                    break;
                                                }
                                            }
                                            self.toolbar.select();
                                        } else {
                                            self.toolbar.setActive(true);
                                            self.toolbar.selected = (byte) j;
                                        }
                                        break;
                                    }
                                }
                                // While row 1 is selected, two 30x30 volume buttons sit at x - 34
                                // and x + 99, just under the first row. This test runs after the
                                // row test on the same tap.
                                if (self.toolbar.selected == 1) {
                                    for (byte j = 0; j < 2; j++) {
                                        if (self.hitRegion(
                                                (self.toolbar.x
                                                        - 34) + j * 133,
                                                self.toolbar.y + (((Layer) self.toolbar.sysItem).getHeight() + 8),
                                                30,
                                                30,
                                                true)) {
                                            if (j == 0) {
                                                // Volume moves in steps of 16, kept between 0 and 6
                                                // steps. Example: volume 50 gives step 3, minus
                                                // gives 2, so 32 is set; from 96, plus gives 7,
                                                // which is held at 6, so 96 again.
                                                int volIter2 = MusicPlayer.volume / 16;
                                                volIter2--;
                                                if (volIter2 < 0) {
                                                    volIter2 = 0;
                                                }
                                                GameMap.setMusicVolume(volIter2 << 4);
                                            } else if (j == 1) {
                                                int volIter1 = MusicPlayer.volume / 16;
                                                volIter1++;
                                                if (volIter1 >= 7) {
                                                    volIter1 = 6;
                                                }
                                                GameMap.setMusicVolume(volIter1 << 4);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    case 0: {
                        break;
                    }
                    case 1: {
                        PointerHandler self2 = this;
                        ItemMenuScreen bp1 = bp;
                        // hitButton also sets closeFrames and either unpauses the menu or requests
                        // exit; here the tap then ends the list with selectedIndex -1.
                        if (self2.hitButton(bp)) {
                            bp.selectionDone = true;
                            bp.selectedIndex = -1;
                            break;
                        }

                        // Options are 50x26 areas at menuX + 28, one per row, each 13 pixels below
                        // the top of its row. A tap on lastSelection is ignored, so only a
                        // different option completes the selection.
                        for (byte option = 0; option < bp.maxIndex + 1; option++) {
                            if (self2.hitRegion(bp1.menuX + 28,
                                    bp1.menuY + (bp1.rowHeight * option) + 13,
                                    50,
                                    26,
                                    true)) {

                                if (bp1.lastSelection != option) {
                                    bp1.selectedIndex = option;
                                    bp1.selectionDone = true;
                                }
                                break;
                            }
                        }

                        break;
                    }
                    case 2: {
                        ItemMenuScreen bp1 = bp;
                        PointerHandler self2 = this;
                        // The rectangle covers the whole screen, so any tap ends the menu.
                        if (self2.hitRegion(0,
                                0,
                                MainCanvas.screenWidth,
                                MainCanvas.screenHeight,
                                true)) {

                            bp1.menuDone = true;
                        }

                        break;
                    }
                    default:
                        break;
                }

                MainCanvas.resetPointer();
                MainCanvas.clearTap();

            }
            return;
        } else if (target instanceof ChoiceMenu) {
            if (!MainCanvas.tapped) {
                return;
            }
            ChoiceMenu bp = (ChoiceMenu) target;
            for (byte i = 0; i < bp.optionLabels.length; i++) {
                // Only options whose flag is -1 or whose visited flag is set can be tapped. Each
                // area is a third of startItem's height tall at optionY[i]; a second tap on the
                // selected option finishes the menu and sets highlightTimer to 10.
                if ((bp.optionFlags[i] == -1 || bp.context.visitedFlags[bp.optionFlags[i]])
                        && hitRegion(bp.startItem.x,
                                bp.optionY[i],
                                bp.startItem.width,
                                bp.startItem.height / 3,
                                true)) {

                    if (i == bp.selected) {
                        bp.finished = true;
                        bp.highlightTimer = 10;
                    } else {
                        bp.selected = i;
                    }
                    break;
                }
            }
            MainCanvas.resetPointer();
            MainCanvas.clearTap();
            return;
        } else if (target instanceof OverlayImage) {
            if (MainCanvas.tapped) {
                ((OverlayImage) target).elapsed = 0x7fffffff;
                MainCanvas.resetPointer();
                MainCanvas.clearTap();
            }
            return;
        } else if (target instanceof ShopMenu) {

            PointerHandler self = this;
            ShopMenu bp = (ShopMenu) target;
            if (MainCanvas.tapped) {
                // A 50x25 button at originX + 125, originY + 180 steps state back by one. Example:
                // from 2 it goes to 1 and quantity resets to 1; from 1 it drops to 0, so the menu
                // closes with result 0 and state is put back to 1.
                if (self.hitRegion(bp.originX + 125,
                        bp.originY + 180,
                        50,
                        25,
                        true)) {

                    bp.pressTimer = 5;

                    if (--bp.state <= 0) {
                        bp.close();

                        bp.result = 0;
                        bp.state = 1;
                    }
                    if (bp.state == 1) {
                        bp.quantity = 1;
                    }
                    bp.redrawCurrent();
                } else {
                    switch (state) {
                        case 0: {

                            PointerHandler self1 = self;

                            // Six 40x40 cells on a 44 by 47 pitch, shifted 1 left and 21 up. There
                            // is no break, but the cells do not overlap. A second tap on the
                            // current cell calls advanceState; any other cell only moves the
                            // cursor.
                            for (byte row = 0; row < 2; row++) {
                                for (byte col = 0; col < 3; col++) {
                                    if (self1.hitRegion(
                                            (bp.slotOriginX
                                                    + col * 44)
                                                    - 1,
                                            bp.slotOriginY
                                                    + row * 47 - 21,
                                            40,
                                            40,
                                            true)) {
                                        if (col == bp.column && row == bp.row) {
                                            bp.advanceState();
                                        } else {
                                            bp.column = (byte) col;
                                            bp.row = (byte) row;
                                        }
                                    }
                                }
                            }

                            // Page arrows are 25x43 and 42 apart, so their areas share two rows of
                            // pixels and a tap there hits both. page is kept between 0 and 6, and
                            // each timer of 5 lights its arrow.
                            for (byte j = 0; j < 2; j++) {
                                if (self1.hitRegion(bp.arrowX,
                                        bp.arrowY + j * 42,
                                        25, 43, true)) {
                                    if (j == 0) {
                                        if (bp.page > 0) {
                                            bp.page--;
                                        }

                                        bp.upArrowTimer = 5;
                                    } else if (j == 1) {
                                        if (bp.page < 6) {
                                            bp.page++;
                                        }
                                        bp.downArrowTimer = 5;
                                    }
                                }
                            }
                            break;
                        }
                        case 1: {
                            ShopMenu bp1 = bp;
                            PointerHandler self2 = self;
                            for (byte j = 0; j < 2; j++) {
                                // Each quantity button's hit area is the cursor sprite grown by 5
                                // pixels on every side, which makes small buttons easier to hit.
                                if (self2.hitRegion(
                                        (bp1.quantityButtonX[j]
                                                - 5),
                                        (bp1.quantityButtonY[j]
                                                - 5),
                                        ((Layer) bp1.cursorSprites[0]).getWidth() + 10,
                                        ((Layer) bp1.cursorSprites[0]).getHeight() + 10,
                                        true)) {

                                    if (j == 0) {
                                        bp1.leftCursorTimer = 5;

                                        ShopMenu bp2 = bp1;
                                        switch (bp1.state) {
                                            case 2: {

                                                // Quantity only changes in state 2, and it never
                                                // goes below 1.
                                                if (--bp2.quantity < 1) {
                                                    bp2.quantity = 1;
                                                }

                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }
                                    } else if (j == 1) {
                                        bp1.rightCursorTimer = 5;
                                        ShopMenu bp2 = bp1;
                                        switch (bp1.state) {
                                            case 2: {
                                                // Example: page 1, column 2, row 1 give 1 * 3 + 2 +
                                                // 1 * 3 = 8. quantity is capped at itemCounts of
                                                // that entry.
                                                int itemIter = bp2.page * 3 + bp2.column + bp2.row * 3;

                                                if (++bp2.quantity > bp2.itemCounts[itemIter]) {
                                                    bp2.quantity = (short) bp2.itemCounts[itemIter];
                                                }

                                                if (bp2.items[itemIter] instanceof Frame) {
                                                    bp2.getClass();
                                                    break;
                                                }
                                                if (bp2.items[itemIter] instanceof ItemIcon) {
                                                    bp2.getClass();
                                                }
                                                break;
                                            }
                                            default: {
                                                break;
                                            }
                                        }

                                    }
                                }
                            }

                            PointerHandler self3 = self;
                            // The two 50x26 hot buttons only set buttonPressed and flashCount;
                            // ShopMenu acts on the flags itself.
                            for (int i = 0; i < 2; i++) {
                                if (self3.hitRegion(
                                        bp.hotButtonX[i],
                                        bp.hotButtonY[i],
                                        50,
                                        26, true)) {
                                    bp.flashCount = 5;

                                    if (i == 0) {
                                        bp.buttonPressed[0] = true;
                                    } else if (i == 1) {
                                        bp.buttonPressed[1] = true;
                                    }
                                }
                            }
                            break;
                        }
                        case 2: {
                            ShopMenu bp1 = bp;
                            PointerHandler self2 = self;
                            for (byte j = 0; j < 2; j++) {
                                // In state 2 the two 50x20 buttons share menuButtonX and differ
                                // only in y.
                                if (self2.hitRegion(bp1.menuButtonX,
                                        bp1.menuButtonY[j],
                                        50,
                                        20,
                                        true)) {
                                    bp1.flashCount = 5;
                                    bp1.buttonPressed[j] = true;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                MainCanvas.resetPointer();
                MainCanvas.clearTap();
                return;
            }
            return;
        } else if (target instanceof CreditsScreen) {
            if (MainCanvas.tapped) {
                ((CreditsScreen) target).done = true;
                MainCanvas.resetPointer();
                MainCanvas.clearTap();
            }
            return;
        } else {
            return;
        }
    }

    /**
     * Tests the close button at (drawX, drawY), 50x25. When the current menu is done
     * the button unpauses it; otherwise it requests exit. The button flashes for 5 frames either
     * way.
     */
    private boolean hitButton(ItemMenuScreen bp) {
        if (hitRegion(bp.drawX, bp.drawY, 50, 25, true)) {

            bp.closeFrames = 5;

            if (bp.menuInput.isDone()) {
                bp.menuInput.setActive(false);
            } else {
                bp.exitRequested = true;
            }

            return true;
        }
        return false;
    }

    /**
     * With onScreen true the test uses the raw screen press; with false it uses the map-relative
     * grab point. When debugOverlay is set, every rectangle tested is also logged to touchRects.
     */
    private boolean hitRegion(int x, int y, int width, int height, boolean onScreen) {
        if (MainCanvas.debugOverlay) {
            MainCanvas.touchRects.addElement(new int[] {
                    x, y, width, height
            });
        }

        if (onScreen) {
            return hitRect(MainCanvas.pressX, MainCanvas.pressY, 0, 0, x, y,
                    width, height);
        }
        // grabX and grabY are only set by game-map taps, so the onScreen false form is only
        // meaningful in that branch.
        return hitRect(grabX, grabY, 0, 0, x, y, width, height);
    }

    /**
     * Inclusive overlap test of rectangle (x1, y1, w1, h1) against (x2, y2, w2, h2). A point is a
     * zero-size rectangle, so (10, 10) hits (0, 0, 10, 10).
     */
    private static boolean hitRect(int x1, int y1, int w1, int h1, int x2, int y2,
            int w2, int h2) {
        // Edges count as hits on both sides, so rectangles that only touch overlap.
        if (((x1 + w1 >= x2) && (y1 + h1 >= y2))
                && ((x2 + w2 >= x1) && (y2 + h2 >= y1))) {
            return true;
        }
        return false;
    }

    // Facing toward the target along the dominant axis: 0 left, 1 right, 2 up, 3 down.
    private static int facingToward(int fromX, int fromY, short toX, short toY) {
        float dy = toY - fromY;
        float dx = toX - fromX;
        // Straight vertical moves are handled first, which also keeps dx = 0 out of the slope
        // division below.
        if (dx == 0.0F && dy > 0.0F) {
            return 3;
        }
        if (dx == 0.0F && dy < 0.0F) {
            return 2;
        }
        // Ties go horizontal: dx 30 and dy -30 give slope 1, so 1, right, while dx 30 and dy -40
        // give 1.33, so 2, up. When dx and dy are both 0, slope is NaN, no branch matches, and -1
        // is returned.
        float slope = Math.abs(dy / dx);
        return dy <= 0.0F && dx > 0.0F ? (slope > 1.0F ? 2 : 1)
                : dy <= 0.0F && dx < 0.0F ? (slope > 1.0F ? 2 : 0)
                : dy >= 0.0F && dx < 0.0F ? (slope > 1.0F ? 3 : 0)
                : dy >= 0.0F && dx > 0.0F ? (slope > 1.0F ? 3 : 1) : -1;
    }

    /**
     * Scratch reference for paintTrails; the 3-element array it starts with is replaced by each
     * 4-element mark as the loop reads it.
     */
    private static short[] tmpEntry = new short[3];

    public static void paintTrails(Graphics g, int viewX, int viewY) {
        // Each mark is {x, y, elapsed ms, frame}. It is drawn until elapsed reaches 1000 and
        // removed on the next call after that. After a removal, the element that slides into the
        // freed index waits until the next call.
        for (byte i = 0; i < fadingMarks.size(); i++) {
            tmpEntry = (short[]) fadingMarks.elementAt(i);
            if (tmpEntry[2] < 1000) {
                // Elapsed time is added before drawing, so a mark at 990 with a delta of 40
                // reaches 1030 and is still drawn this call. The short field is narrowed
                // implicitly by +=.
                tmpEntry[2] += MainCanvas.frameDelta;
                // All marks share one sprite, so each mark's frame is loaded before painting and
                // stored back after updating.
                sprite.frameIndex = tmpEntry[3];

                // viewX and viewY shift map coordinates to screen coordinates.
                sprite.setPosition((int) tmpEntry[0] + viewX,
                        (int) tmpEntry[1] + viewY);

                sprite.draw(g, 0, 0);
                sprite.update(MainCanvas.frameDelta);

                tmpEntry[3] = (short) sprite.frameIndex;
            } else {
                fadingMarks.removeElementAt(i);
            }

        }

        // dropMarker marks the drop tile for the whole of a plain walk.
        if (walking) {
            // dropX and dropY are in map coordinates, so adding the view offset places the marker
            // on screen.
            dropMarker.setPosition((int) dropX + viewX, (int) dropY + viewY);
            dropMarker.draw(g, 0, 0);
            dropMarker.update(MainCanvas.frameDelta);
        }
    }

    /**
     * Draws slotMarker only during an approach, centred on the selected object and 16 pixels above
     * its bottom edge. Example: object width 32 and marker width 16 put it 8 pixels in from the
     * object's left.
     */
    public static void paintSlotMarker(Graphics g, int viewX, int viewY) {
        if (approaching && selected != null) {
            slotMarker.setPosition(
                    selected.x + viewX
                            + (selected.width - slotMarker.getWidth()) / 2,
                    selected.y + viewY + selected.height - 16);
            slotMarker.draw(g, 0, 0);
            slotMarker.update(MainCanvas.frameDelta);
        }
    }

    public PointerHandler(Object uiTask) {
        // Only the marks list and target are touched here; the static walk flags and selected keep
        // whatever the previous handler left.
        fadingMarks.removeAllElements();
        target = uiTask;
    }
}
