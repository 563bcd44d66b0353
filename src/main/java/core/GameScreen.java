/*
 * Runs one play session: the constructor reads start settings from the /file/other resource,
 * restores the scene from the "arpg" record store or builds a new one, and loads the on-screen
 * button sprites. runLoop then handles one frame per pass: it fires scene triggers, reads one key,
 * turns it into interaction, pickup or movement, advances timers, entities and animations in
 * updateObjects, and draws through renderFrame. The hero level is kept at index 0 of the shared
 * CollisionChecker.entities list, and the static items and itemPositions vectors hold dropped
 * items as parallel lists. drawScene sets selectedIndex through drawItemHover, and the fire
 * handler reads it on the next frame. saveGame and loadGame write and read the same two records in
 * the same field order.
 */
package core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.TitleIcon;
import unnamed.Collider;
import unnamed.MessageBox;
import unnamed.ItemIcon;
import unnamed.Hud;
import unnamed.SlotRecord;
import unnamed.MathUtil;
import unnamed.GameMap;
import unnamed.ItemMenuScreen;
import unnamed.PlayerInventory;
import unnamed.FrameMap;
import unnamed.MusicPlayer;
import unnamed.PointerHandler;
import unnamed.ResourceLoader;
import unnamed.SpriteFactory;
import unnamed.ItemRegistry;
import unnamed.Frame;
import unnamed.Callback;
import unnamed.CollisionChecker;
import unnamed.Clock;
import unnamed.Sprite2;
import unnamed.Level2;
import unnamed.Effect;

public final class GameScreen {

   /**
    * Dropped items, kept parallel with itemPositions: entry i here matches the short[] {x, y} at
    * index i there, so both must be added to or removed from at the same index.
    */
   public static Vector items;
   public static Vector itemPositions;
   public static Hud hud;
   /**
    * When true, the constructor ignores any save and always starts a new game from the settings
    * resource.
    */
   public static boolean skipRecordLoad;
   /**
    * Cleared by openItemMenu while it draws the frozen frame behind the menu, then restored.
    */
   public static boolean hudEnabled;
   public static boolean overlayEnabled;
   /**
    * The active scene, set by the constructor through either loadGame or Callback.create; nearly
    * every method dereferences it.
    */
   public Callback scene;
   /**
    * Rebuilt on each focus-layer pass of drawScene from on-screen entities, layer occupants and
    * scene objects, then depth-sorted before drawing.
    */
   private Vector visibleObjects;
   private Sprite2 selectedUnit;
   private boolean hudShown;
   private boolean quit;
   /**
    * Passed to Level2.create on both the new-game and load paths.
    */
   private int recordId;
   /**
    * Three flags read by nextAction: [0] marks that a press began and [1] marks that the press was
    * held. Both are cleared when the press ends.
    */
   private boolean[] buttonStates;
   private long lastUpdateTime;
   private MainCanvas canvas;
   private Graphics graphics;
   private PointerHandler pointerHandler;
   private Sprite[] packSprites;
   /**
    * Frames left to show the pressed pack sprite; a negative value shows the normal sprite.
    * attackTimer works the same way for the attack button.
    */
   private byte packTimer;
   private Sprite[] attackSprites;
   private byte attackTimer;
   /**
    * Index into items of the dropped item under the hero's pick-up box, or -1 for none; written by
    * drawItemHover while drawing and read by the next frame's fire handler.
    */
   private int selectedIndex;
   /**
    * Per-frame move direction on each axis, -1, 0 or 1; reset at the start of every frame that
    * takes input.
    */
   private int moveX;
   private int moveY;
   /**
    * Receives a copy of the hero's cursorPoint whenever fire is pressed.
    */
   private int[] hitPoint;
   /**
    * Cached Class object used to load the settings resource; filled on first use by classForName.
    */
   private static Class gameScreenClass;


   /**
    * Order matters here: the scene and hero must exist before inventory.refresh and centerOn, and
    * the pointer markers must be loaded before the PointerHandler is built.
    */
   public GameScreen(MainCanvas canvas, Graphics graphics) {
      this.scene = null;
      this.visibleObjects = new Vector();
      this.selectedUnit = null;
      this.hudShown = true;
      this.quit = false;
      this.recordId = 1301001;
      this.packSprites = new Sprite[2];
      this.attackSprites = new Sprite[2];
      this.selectedIndex = -1;
      this.hitPoint = new int[2];
      this.graphics = graphics;
      this.canvas = canvas;
      // The settings resource is read as eight values in a fixed order: tile width, tile height,
      // scene option, scene id, entry id, start x, start y and mirrored flag, the first seven as
      // shorts.
      DataInputStream input = new DataInputStream((gameScreenClass == null?(gameScreenClass = classForName("core.GameScreen")):gameScreenClass).getResourceAsStream("/file/other"));
      short tileWidth = 0;
      short sceneOption = 0;
      short tileHeight = 0;
      short sceneId = 0;
      short entryId = 0;
      short startX = 0;
      short startY = 0;
      boolean startMirrored = false;

      // If the resource is missing or too short, the read throws and the catch prints a message.
      // Fields not yet read keep their zero or false defaults.
      try {
         tileWidth = input.readShort();
         tileHeight = input.readShort();
         sceneOption = input.readShort();
         sceneId = input.readShort();
         entryId = input.readShort();
         startX = input.readShort();
         startY = input.readShort();
         startMirrored = input.readBoolean();
         input.close();
      } catch (Exception e) {
         System.out.println("變量開關設定不存在");
      }

      // The list is cleared so the hero level inserted below lands at index 0 with depth 0.
      CollisionChecker.entities.removeAllElements();
      // If the record exists but holds no records, loadGame leaves scene null. Dereferencing
      // scene.level then throws, and the catch resets scene and the entity list so the new-game
      // branch below runs instead.
      if(ResourceLoader.recordExists("arpg") && !skipRecordLoad) {
         try {
            this.loadGame("arpg");
            CollisionChecker.entities.insertElementAt(this.scene.level, 0);
            this.scene.level.depth = 0;
         } catch (Exception e) {
            e.printStackTrace();
            this.scene = null;
            CollisionChecker.entities.removeAllElements();
         }
      }

      // A save that cannot be restored starts the scene from the settings, as a new game does.
      if(this.scene == null) {
         try {
            // The scene id from the settings becomes the scene name. A null stream makes
            // Level2.create build a fresh hero rather than read saved data.
            this.scene = Callback.create(GameMIDlet.instance.display, "/file/scene/", String.valueOf(sceneId), canvas, graphics, entryId, startX, startY, startMirrored, tileWidth, tileHeight, sceneOption, (byte)0, (byte)0);
            this.scene.level = Level2.create((DataInputStream)null, this.recordId);
            CollisionChecker.entities.insertElementAt(this.scene.level, 0);
            this.scene.level.depth = 0;
            this.scene.currentEntity = this.scene.level;
            // The hero is centred horizontally on the spawn rectangle and its feet sit on the
            // rectangle's bottom edge. For example, spawn (100, 200) of size 32x32 with a 16x48
            // hero gives x = 100 + (32 - 16) / 2 = 108 and y = 200 - 48 + 32 = 184.
            this.scene.level.setPosition(this.scene.spawnX + (this.scene.spawnWidth - this.scene.level.getWidth()) / 2, this.scene.spawnY - this.scene.level.getHeight() + this.scene.spawnHeight);
            this.scene.target = this.scene.level;
            this.scene.owner = this;
            hud = new Hud(graphics, this.scene.getLevel());
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Both paths reach this point, so refresh and centring run the same way for a restored game
      // and a new one.
      this.scene.level.inventory.refresh();
      this.scene.level.centerOn(this.scene.level.getX(), this.scene.level.getY());
      this.buttonStates = new boolean[3];

      for(int i = 0; i < this.buttonStates.length; ++i) {
         this.buttonStates[i] = false;
      }

      // Each button has a normal sprite [0] and a pressed sprite [1] at the same spot: pack at the
      // bottom-left corner, attack at the bottom-right corner.
      this.packSprites[0] = SpriteFactory.loadSprite("/images/interface1/pack_1.png");
      this.packSprites[1] = SpriteFactory.loadSprite("/images/interface1/pack_2.png");
      this.packSprites[0].setPosition(0, MainCanvas.screenHeight - this.packSprites[0].getHeight());
      this.packSprites[1].setPosition(this.packSprites[0].getX(), this.packSprites[0].getY());
      this.attackSprites[0] = SpriteFactory.loadSprite("/images/interface1/attack_1.png");
      this.attackSprites[1] = SpriteFactory.loadSprite("/images/interface1/attack_2.png");
      this.attackSprites[0].setPosition(MainCanvas.screenWidth - this.attackSprites[0].getWidth(), MainCanvas.screenHeight - this.attackSprites[0].getHeight());
      this.attackSprites[1].setPosition(this.attackSprites[0].getX(), this.attackSprites[0].getY());
      // The three pointer sprites are static on PointerHandler; slotMarker is also the hover
      // marker that drawItemHover draws above the hero.
      PointerHandler.sprite = Sprite2.load("196", MainCanvas.manPath);
      PointerHandler.dropMarker = Sprite2.load("197", MainCanvas.manPath);
      PointerHandler.slotMarker = Sprite2.load("198", MainCanvas.manPath);
      System.gc();
      this.pointerHandler = new PointerHandler(this);
      MainCanvas.instance.waitForKeyRelease();
   }

   /**
    * Blocks until quit becomes true, either through quit() or through the game-over screen, which
    * calls quit() itself.
    */
   public final void runLoop() {
      this.graphics.setColor(255, 255, 255);
      this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      // This is the baseline for the 100 ms ticks in updateObjects.
      this.lastUpdateTime = System.currentTimeMillis();

      while(!this.quit) {
         // Speed and energy are set again at the start of every frame, so changes made during a
         // frame last only until the next pass.
         this.scene.getLevel().speed = 100;
         this.scene.getLevel().energy = this.scene.getLevel().getSlowAmount();
         // The countdown adds frameDelta milliseconds per frame. At 5000 ms showGameOver blocks
         // until fire is pressed and then calls quit, so the continue ends the loop.
         if(this.scene.countdownActive) {
            this.scene.countdownTime = (int)((long)this.scene.countdownTime + MainCanvas.frameDelta);
         }

         if(this.scene.countdownActive && this.scene.countdownTime >= 5000) {
            this.showGameOver();
            continue;
         }

         try {
            // The hero's flipped flag is copied again from scene.mirrored after every triggerAt call
            // and after drawing.
            this.scene.triggerAt(2, 0, 0);
            this.scene.getLevel().getSprite().flipped = this.scene.mirrored;
            // In state 3 no input is read. Only the key release wait, the update and the draw run.
            if(this.scene.getLevel().getState() != 3) {
               Level2 level = this.scene.getLevel();
               Sprite2 hero = level.getSprite();
               // Defaults to 1 every frame; nextAction reads it later in this frame. Only the
               // interaction branch below replaces it, with MainCanvas.keyEvent.
               MainCanvas.pendingState = 1;
               this.moveX = 0;
               this.moveY = 0;
               this.pointerHandler.handleAction(-1);
               // Key codes: 48, 35, 42 and 49 are the characters '0', '#', '*' and '1'. Any other
               // code is read as a bit mask with the GameCanvas flags FIRE 256, UP 2, DOWN 64,
               // LEFT 4 and RIGHT 32. Only the first set flag counts, so fire beats movement and
               // up beats down, left and right.
               int key = this.canvas.pollKey();
               if(key != 48) {
                  if(key == 35) {
                     hud.handleKey(35);
                  } else if(key == 42) {
                     hud.handleKey(42);
                  } else if(key == 49) {
                     // The 1 key is the attack button.
                     this.pressAttackButton();
                  } else if(key == -1111101) {
                     if(!this.scene.getLevel().isBusy()) {
                        this.openItemMenu();
                     }

                     MainCanvas.instance.waitForKeyRelease();
                  } else if(key != -1111102) {
                     // The probe is a rectangle 16 pixels tall next to the hero's feet. For a hero
                     // at (100, 50) sized 16x32, facing 0 gives (100, 82, 16, 16), facing 2 gives
                     // (116, 66), facing 4 gives (100, 50) and facing 6 gives (84, 66). Any other
                     // facing leaves the probe at (0, 0).
                     if((key & 256) != 0) {
                        CollisionChecker.copyPoint(this.scene.level.cursorPoint, this.hitPoint);
                        Collider target = null;
                        if(this.scene.level.getSprite() != null) {
                           // area in front of the hero, depending on its facing
                           int probeX = 0;
                           int probeY = 0;
                           int probeWidth = 16;
                           switch(this.scene.level.getFacing()) {
                           case 0:
                              probeX = this.scene.level.getX();
                              probeWidth = this.scene.level.getWidth();
                              probeY = this.scene.level.getY() + this.scene.level.getHeight();
                              break;
                           case 2:
                              probeX = this.scene.level.getX() + this.scene.level.getWidth();
                              probeY = this.scene.level.getY() + this.scene.level.getHeight() - 16;
                              break;
                           case 4:
                              probeX = this.scene.level.getX();
                              probeWidth = this.scene.level.getWidth();
                              probeY = this.scene.level.getY() + this.scene.level.getHeight() - 32;
                              break;
                           case 6:
                              probeX = this.scene.level.getX() - 16;
                              probeY = this.scene.level.getY() + this.scene.level.getHeight() - 16;
                              break;
                           default:
                              break;
                           }

                           // The first object in array order that has an occupant and overlaps the
                           // probe becomes the target.
                           for(int i = 0; i < this.scene.objects.length; ++i) {
                              if(this.scene.objects[i].occupant != null && ResourceLoader.intersects(probeX, probeY, probeWidth, 16, this.scene.objects[i].x, this.scene.objects[i].y, this.scene.objects[i].width, this.scene.objects[i].height)) {
                                 target = this.scene.objects[i];
                                 break;
                              }
                           }
                        }

                        boolean triggered = false;
                        // With a target, triggers are tested on its rectangle and triggerAt aims at
                        // its position. Otherwise both use the 1x1 point at the centre of the
                        // hero's feet.
                        if(target != null) {
                           if(findTriggerAt(this.scene, target.getX(), target.getY(), target.width, target.height) != null) {
                              triggered = true;
                           }

                           this.scene.triggerAt(0, target.getX(), target.getY());
                           this.scene.getLevel().getSprite().flipped = this.scene.mirrored;
                        } else {
                           if(findTriggerAt(this.scene, hero.x + (hero.getWidth() >> 1), hero.y + hero.getHeight(), 1, 1) != null) {
                              triggered = true;
                           }

                           this.scene.triggerAt(0, hero.x + (hero.getWidth() >> 1), hero.y + hero.getHeight());
                           this.scene.getLevel().getSprite().flipped = this.scene.mirrored;
                        }

                        // The key release wait runs only when some trigger matched, so an
                        // unhandled fire press does not block.
                        if(triggered) {
                           MainCanvas.instance.waitForKeyRelease();
                        }

                        // selectedIndex comes from drawItemHover in the previous frame's draw.
                        // With no item under the hero, fire only talks through the HUD when the
                        // level is ready to interact.
                        if(this.selectedIndex == -1) {
                           if(level.interactReady) {
                              hud.handleKey(49);
                              MainCanvas.pendingState = MainCanvas.keyEvent;
                           }
                        } else {
                           Object item = items.elementAt(this.selectedIndex);
                           // On success a gain message shows the item's icon or frame sprite with
                           // its name; otherwise the full-pack message shows and the item stays on
                           // the ground.
                           if(level.inventory.tryAdd(item, 1)) {
                              Object taken;
                              if((taken = Callback.itemRegistry.loadById(ItemRegistry.keyOf(item), true)) instanceof ItemIcon) {
                                 ItemIcon icon = (ItemIcon)taken;
                                 MessageBox.show(ItemIcon.getIcon(), icon.frame, new StringBuffer().append("獲得").append(icon.name).toString());
                              } else if(taken instanceof Frame) {
                                 Frame frame = (Frame)taken;
                                 MessageBox.show(Frame.createSprite(frame.kind, frame.frame), 0, new StringBuffer().append("獲得").append(frame.name).toString());
                              }

                              // Both lists lose the same index so that they stay parallel.
                              items.removeElementAt(this.selectedIndex);
                              itemPositions.removeElementAt(this.selectedIndex);
                           } else {
                              MessageBox.show((Sprite)null, 0, "背包滿了");
                           }

                           MainCanvas.instance.waitForKeyRelease();
                        }
                     } else if((key & 2) != 0) {
                        this.moveY = -1;
                     } else if((key & 64) != 0) {
                        this.moveY = 1;
                     } else if((key & 4) != 0) {
                        this.moveX = -1;
                     } else if((key & 32) != 0) {
                        this.moveX = 1;
                     }
                  }
               }

               // Movement is cancelled for this frame if the level cannot move after triggerAt.
               if(this.moveX != 0 || this.moveY != 0) {
                  this.scene.triggerAt(1, hero.x + (hero.getWidth() >> 1), hero.y + hero.getHeight());
                  if(!level.canMove()) {
                     this.moveX = 0;
                     this.moveY = 0;
                  }
               }

               // nextAction turns the press history into an action code, and move runs even when
               // the code is -1. applyAction runs only if move did not already complete the
               // action.
               byte action = this.nextAction();
               level.move(action, this.moveX, this.moveY);
               if(!level.actionDone) {
                  level.applyAction(action);
               }
            } else {
               MainCanvas.instance.waitForKeyRelease();
            }

            // Updating comes before drawing, so the frame shows this pass's state. The flip flag
            // is copied again because drawing can run scene code.
            this.updateObjects();
            this.renderFrame();
            this.scene.getLevel().getSprite().flipped = this.scene.mirrored;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Chooses the dropped item that fire will pick up. The test box is 48x30, centred horizontally
    * on the hero and reaching 24 pixels above the feet. A hero at x 100, width 16 and feet at y
    * 150 tests x 84..132 and y 126..156 against each item's 16x16 box, and the first hit wins.
    */
   private void drawItemHover(Graphics graphics, int offsetX, int offsetY) {
      // The object marker also marks the item that fire picks up.
      Sprite2 hoverSprite = PointerHandler.slotMarker;
      int left = this.scene.getLevel().getX() + this.scene.getLevel().getWidth() / 2 - 24;
      int top = this.scene.getLevel().getY() + this.scene.getLevel().getHeight() - 24;
      // Reset every draw, so an item counts only while the hero stands over it.
      this.selectedIndex = -1;

      for(int i = 0; i < items.size(); ++i) {
         short[] position = (short[])itemPositions.elementAt(i);
         if(ResourceLoader.intersects(left, top, 48, 30, position[0], position[1], 16, 16)) {
            this.selectedIndex = i;
            break;
         }
      }

      if(this.selectedIndex != -1) {
         Sprite2 actor = this.scene.getLevel().getSprite();
         hoverSprite.update(MainCanvas.frameDelta);
         // The marker sits directly above the hero sprite and advances its animation only while an
         // item is selected.
         hoverSprite.setPosition(actor.x, actor.y - hoverSprite.getHeight());
         hoverSprite.draw(graphics, offsetX, offsetY);
      }

   }

   /**
    * Bubble sort into draw order, so earlier elements are drawn behind later ones. The key is the
    * bottom edge y, ascending; on a tie the larger x comes first. A pass with no swap ends the
    * sort early, and a list of 0 or 1 element is left unchanged.
    */
   private static void sortByDepth(Vector objects) {
      boolean swapped = true;

      for(int pass = 0; pass < objects.size() - 1 && swapped; ++pass) {
         swapped = false;

         for(int i = 0; i < objects.size() - pass - 1; ++i) {
            Object first = objects.elementAt(i);
            Object second = objects.elementAt(i + 1);
            int firstX = 0;
            int firstY = 0;
            int secondX = 0;
            int secondY = 0;
            // Entities and sprites use their horizontal centre as the x key, while Collider uses
            // its left edge. An object of any other type sorts with key (0, 0).
            if(first instanceof CollisionChecker) {
               CollisionChecker entity = (CollisionChecker)first;
               firstX = entity.getX() + entity.getWidth() / 2;
               firstY = entity.getY() + entity.getHeight();
            } else if(first instanceof Sprite2) {
               Sprite2 sprite = (Sprite2)first;
               firstX = sprite.x + sprite.getWidth() / 2;
               firstY = sprite.y + sprite.getHeight();
            } else if(first instanceof Collider) {
               Collider collider = (Collider)first;
               firstX = collider.x;
               firstY = collider.y + collider.height;
            }

            if(second instanceof CollisionChecker) {
               CollisionChecker entity = (CollisionChecker)second;
               secondX = entity.getX() + entity.getWidth() / 2;
               secondY = entity.getY() + entity.getHeight();
            } else if(second instanceof Sprite2) {
               Sprite2 sprite = (Sprite2)second;
               secondX = sprite.x + sprite.getWidth() / 2;
               secondY = sprite.y + sprite.getHeight();
            } else if(second instanceof Collider) {
               Collider collider = (Collider)second;
               secondX = collider.x;
               secondY = collider.y + collider.height;
            }

            // Example: with first bottom y 80 and second bottom y 60 they swap, so the second is
            // drawn first. At equal y, x 10 before x 30 also swaps.
            if(firstY > secondY) {
               objects.setElementAt(first, i + 1);
               objects.setElementAt(second, i);
               swapped = true;
            } else if(firstY == secondY && firstX < secondX) {
               objects.setElementAt(first, i + 1);
               objects.setElementAt(second, i);
               swapped = true;
            }
         }
      }

   }

   /**
    * Cooldowns and entity fast timers advance only on 100 ms ticks of wall-clock time. Frame
    * animations advance by MainCanvas.frameDelta every call.
    */
   private void updateObjects() {
      boolean tick = false;
      if(System.currentTimeMillis() - this.lastUpdateTime > 100L) {
         this.lastUpdateTime = System.currentTimeMillis();
         tick = true;
         PlayerInventory cooldowns = this.scene.getLevel().inventory;

         // Each timer is an int[] with [0] > 0 while active and [1] holding the remaining
         // milliseconds. When it runs out it is set to -1 and moved to the front. The insert at 0
         // followed by removal at i + 1 keeps every later timer at its old index, so the loop
         // skips none of them.
         for(int i = 0; i < cooldowns.timers.size(); ++i) {
            int[] timer;
            if((timer = (int[])cooldowns.timers.elementAt(i))[0] > 0) {
               timer[1] -= 100;
               if(timer[1] <= 0) {
                  timer[1] = 0;
                  timer[0] = -1;
                  cooldowns.timers.insertElementAt(timer, 0);
                  cooldowns.timers.removeElementAt(i + 1);
               }
            }
         }
      }

      for(int i = 0; i < CollisionChecker.entities.size(); ++i) {
         CollisionChecker entity;
         // Only entities with energy above zero regen. With getRate() of 1000 the fast threshold
         // is 2500 ms and the slow one 25000 ms. Each step adds a tenth of the current amount. A
         // rate of 0 throws ArithmeticException, which ends the frame in runLoop's catch.
         if((entity = (CollisionChecker)CollisionChecker.entities.elementAt(i)).energy > 0) {
            if(tick) {
               entity.fastTimer += 100;
               entity.slowTimer += 100;
               if(entity.fastTimer > 2500000 / entity.getRate()) {
                  entity.adjustFast(entity.getFastAmount() / 10);
                  entity.fastTimer = 0;
               }
            }

            // slowTimer only grows on ticks, so this check outside the tick block still fires at
            // most once per tick.
            if(entity.slowTimer > 25000000 / entity.getRate()) {
               entity.adjustSlow(entity.getSlowAmount() / 10);
               entity.slowTimer = 0;
            }
         }

         // Every entity updates each frame, whatever its energy.
         entity.update(this.scene);
      }

      // entries are stored as pairs: animation name, then its state array
      ItemRegistry registry = Callback.itemRegistry;
      // For each animation name paired with a short[] state, state[3] adds up elapsed milliseconds
      // and state[2] is the frame index, which steps once state[3] exceeds that frame's duration.
      // The sprite stores four values per frame. With 12 entries the animation ends when state[2]
      // reaches 3: the pair is removed and i steps back so that the entry shifted into place is
      // not skipped.
      for(int i = 0; i < registry.animations.size(); i += 2) {
         String name = (String)registry.animations.elementAt(i);
         short[] state = (short[])registry.animations.elementAt(i + 1);
         state[3] = (short)((int)((long)state[3] + MainCanvas.frameDelta));
         Sprite2 sprite;
         if((sprite = registry.spriteFor(name)).getFrameDuration(state[2]) < state[3]) {
            state[3] = 0;
            ++state[2];
         }

         if(state[2] >= sprite.frames.length / 4) {
            state[4] = 0;
            registry.animations.removeElementAt(i);
            registry.animations.removeElementAt(i);
            i -= 2;
         }
      }

      this.scene.tick();
      hud.update();
      Clock.tick();
   }

   /**
    * The screen is flushed only here, so drawScene alone leaves its output unshown until a flush.
    */
   private void renderFrame() {
      this.drawScene();
      PointerHandler.paintTrails(this.graphics, this.scene.viewX, this.scene.viewY);
      this.canvas.flushGraphics();
   }

   /**
    * Map layers are drawn from last to first. Only the focus layer gets the full pass: shadows,
    * dropped items, then depth-sorted entities, occupants and objects. After the layers come the
    * buttons, actor bodies, effects, the hover marker, entity overlays, the registry, the HUD and
    * the message box, each over the one before.
    */
   public final void drawScene() {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
      this.scene.updateView();

      for(int layer = this.scene.map.layers.length - 1; layer >= 0; --layer) {
         if(this.scene.map.layers[layer].equals(this.scene.map.focusLayer)) {
            this.scene.map.layers[layer].render(this.graphics, this.scene.viewX, this.scene.viewY, MainCanvas.frameDelta);

            for(int i = 0; i < CollisionChecker.entities.size(); ++i) {
               ((CollisionChecker)CollisionChecker.entities.elementAt(i)).drawShadow(this.graphics, this.scene.viewX, this.scene.viewY);
            }

            int viewX = this.scene.viewX;
            int viewY = this.scene.viewY;

            // dropped items fly towards the hero and are picked up when close
            for(int slot = 0; slot < this.scene.itemSlots.length; ++slot) {
               boolean drawn = false;
               if(this.scene.itemSlots[slot] != null) {
                  if(this.scene.itemSlots[slot] instanceof ItemIcon) {
                     byte frame;
                     if((frame = ((ItemIcon)this.scene.itemSlots[slot]).frame) >= 0) {
                        ItemIcon.getIcon().setFrame(frame);
                        ItemIcon.getIcon().setPosition(this.scene.slotPositions[slot][0] + viewX, this.scene.slotPositions[slot][1] + viewY);
                        ItemIcon.getIcon().paint(this.graphics);
                        drawn = true;
                     }
                  } else {
                     byte frame;
                     if(this.scene.itemSlots[slot] instanceof Frame && (frame = ((Frame)this.scene.itemSlots[slot]).frame) >= 0) {
                        Sprite sprite;
                        (sprite = Frame.createSprite(((Frame)this.scene.itemSlots[slot]).kind, frame)).setPosition(this.scene.slotPositions[slot][0] + viewX, this.scene.slotPositions[slot][1] + viewY);
                        sprite.paint(this.graphics);
                        drawn = true;
                     }
                  }
               }

               if(drawn) {
                  // The offset runs from the item's centre to the hero's centre. Example: dx 50
                  // and dy -30 give steps of 5 and 3, moving the item to dx 45 and dy -27. When
                  // |dx| + |dy| falls below 20 the item is picked up and its slot is cleared.
                  int dx = this.scene.getLevel().getX() + this.scene.getLevel().getWidth() / 2 - this.scene.slotPositions[slot][0] - 8;
                  int dy = this.scene.getLevel().getY() + this.scene.getLevel().getHeight() / 2 - this.scene.slotPositions[slot][1] - 8;
                  if((int)MathUtil.distance(dx, dy, 0.0F, 0.0F) < 60) {
                     int stepX = Math.max(1, Math.abs(dx) / 10);
                     int stepY = Math.max(1, Math.abs(dy) / 10);
                     if(dx < 0) {
                        this.scene.slotPositions[slot][0] -= stepX;
                     } else {
                        this.scene.slotPositions[slot][0] += stepX;
                     }

                     if(dy < 0) {
                        this.scene.slotPositions[slot][1] -= stepY;
                     } else {
                        this.scene.slotPositions[slot][1] += stepY;
                     }

                     int newDx = this.scene.getLevel().getX() + this.scene.getLevel().getWidth() / 2 - this.scene.slotPositions[slot][0] - 8;
                     int newDy = this.scene.getLevel().getY() + this.scene.getLevel().getHeight() / 2 - this.scene.slotPositions[slot][1] - 8;
                     if(Math.abs(newDx) + Math.abs(newDy) < 20) {
                        Object item = this.scene.itemSlots[slot];
                        if(this.scene.getLevel().inventory.tryAdd(item, 1)) {
                           Object taken;
                           if((taken = Callback.itemRegistry.loadById(ItemRegistry.keyOf(item), true)) instanceof ItemIcon) {
                              ItemIcon icon = (ItemIcon)taken;
                              MessageBox.show(ItemIcon.getIcon(), icon.frame, new StringBuffer().append("獲得").append(icon.name).toString());
                           } else if(taken instanceof Frame) {
                              Frame frame = (Frame)taken;
                              MessageBox.show(Frame.createSprite(frame.kind, frame.frame), 0, new StringBuffer().append("獲得").append(frame.name).toString());
                           }

                           this.scene.itemSlots[slot] = null;
                           this.scene.slotPositions[slot][0] = 0;
                           this.scene.slotPositions[slot][1] = 0;
                        } else {
                           MessageBox.show((Sprite)null, 0, "背包滿了啊");
                        }
                     }
                  }
               }
            }

            // A box counts as on screen when x + viewX lies between -width and the canvas width,
            // and the same holds for y. Entities must also have their sprite's flipped flag set.
            this.visibleObjects.removeAllElements();

            for(int i = 0; i < CollisionChecker.entities.size(); ++i) {
               CollisionChecker entity;
               if((entity = (CollisionChecker)CollisionChecker.entities.elementAt(i)).getSprite().flipped && entity.getX() + this.scene.viewX >= -entity.getWidth() && entity.getX() + this.scene.viewX <= this.canvas.getWidth() && entity.getY() + this.scene.viewY >= -entity.getHeight() && entity.getY() + this.scene.viewY <= this.canvas.getHeight()) {
                  this.visibleObjects.addElement(entity);
               }
            }

            // Occupants test their centre point against the same bounds and update their animation
            // even when off screen.
            if(this.scene.map.layers[layer].occupants != null) {
               for(int i = 0; i < this.scene.map.layers[layer].occupants.length; ++i) {
                  Sprite2 occupant;
                  if((occupant = this.scene.map.layers[layer].occupants[i]) != null) {
                     if(occupant.x + occupant.getWidth() / 2 + this.scene.viewX >= -occupant.getWidth() && occupant.x + occupant.getWidth() / 2 + this.scene.viewX <= this.canvas.getWidth() && occupant.y + occupant.getHeight() / 2 + this.scene.viewY >= -occupant.getHeight() && occupant.y + occupant.getHeight() / 2 + this.scene.viewY <= this.canvas.getHeight()) {
                        this.visibleObjects.addElement(occupant);
                     }

                     occupant.update(MainCanvas.frameDelta);
                  }
               }
            }

            for(int i = 0; i < this.scene.objects.length; ++i) {
               int objectX = this.scene.objects[i].x;
               int objectY = this.scene.objects[i].y;
               int objectWidth = this.scene.objects[i].width;
               int objectHeight = this.scene.objects[i].height;
               if(objectX + this.scene.viewX >= -objectWidth && objectX + this.scene.viewX <= this.canvas.getWidth() && objectY + this.scene.viewY >= -objectHeight && objectY + this.scene.viewY <= this.canvas.getHeight()) {
                  this.visibleObjects.addElement(this.scene.objects[i]);
               }
            }

            sortByDepth(this.visibleObjects);
            // The slot marker is painted before the sorted objects, so objects cover it.
            PointerHandler.paintSlotMarker(this.graphics, this.scene.viewX, this.scene.viewY);

            for(int i = 0; i < this.visibleObjects.size(); ++i) {
               if(this.visibleObjects.elementAt(i) instanceof CollisionChecker) {
                  CollisionChecker entity;
                  // The hero level is drawn with the scene's total width and height added to the
                  // view offset. Other entities draw their TitleIcon children in a row 4 pixels
                  // below their top, spaced by the icon width.
                  if((entity = (CollisionChecker)this.visibleObjects.elementAt(i)) instanceof Level2) {
                     entity.draw(this.graphics, this.scene.viewX + this.scene.getTotalWidth(), this.scene.viewY + this.scene.getTotalHeight());
                  } else {
                     entity.draw(this.graphics, this.scene.viewX, this.scene.viewY);

                     for(int k = 0; k < entity.children.size(); ++k) {
                        TitleIcon title = (TitleIcon)entity.children.elementAt(k);
                        title.draw(this.graphics, entity.getX() + k * TitleIcon.getIcon().getWidth() + this.scene.viewX, entity.getY() + 4 + this.scene.viewY);
                     }
                  }
               } else if(this.visibleObjects.elementAt(i) instanceof Sprite2) {
                  ((Sprite2)this.visibleObjects.elementAt(i)).draw(this.graphics, this.scene.map.layers[layer].getX(), this.scene.map.layers[layer].getY());
               } else if(this.visibleObjects.elementAt(i) instanceof Collider) {
                  Collider collider;
                  (collider = (Collider)this.visibleObjects.elementAt(i)).paint(this.graphics, this.scene, this.scene.viewX, this.scene.viewY, MainCanvas.frameDelta);
                  if(MainCanvas.debugOverlay) {
                     this.graphics.setColor(255, 0, 0);
                     this.graphics.drawRect(collider.x + this.scene.viewX, collider.y + this.scene.viewY, collider.width, collider.height);
                  }
               }
            }
         } else {
            this.scene.map.layers[layer].render(this.graphics, this.scene.viewX, this.scene.viewY, MainCanvas.frameDelta);
         }
      }

      // The pack and attack buttons are hidden on map_00.map. A non-negative timer shows the
      // pressed sprite and counts down.
      if(!FrameMap.mapFile.equals("map_00.map")) {
         if(this.packTimer < 0) {
            this.packSprites[0].paint(this.graphics);
         } else {
            --this.packTimer;
            this.packSprites[1].paint(this.graphics);
         }

         // The attack button is shown only while the active inventory slot holds something.
         if(this.getActiveSlot() != null) {
            if(this.attackTimer < 0) {
               this.attackSprites[0].paint(this.graphics);
            } else {
               --this.attackTimer;
               this.attackSprites[1].paint(this.graphics);
            }
         }
      }

      // Every active actor borrows one shared animation: action, frame, position and tick are
      // saved, the actor's values are set for the draw and the saved values are put back. This
      // keeps the shared animation's own state unchanged, whether or not the body is enabled.
      ActorState[] actors = this.scene.getLevel().getActorStates();

      for(int i = 0; i < actors.length; ++i) {
         if(actors[i].active) {
            ActorState actor = actors[i];
            int viewX = this.scene.viewX;
            int viewY = this.scene.viewY;
            AnimationPlayer body = actor.body;
            // the shared sprite is borrowed for this actor and restored afterwards
            byte savedAction = body.level.action;
            int savedFrame = body.level.frameIndex;
            int savedX = body.level.x;
            int savedY = body.level.y;
            int savedTick = body.level.tick;
            if(body.enabled) {
               body.level.setAction(body.sequence);
               body.level.frameIndex = body.frameIndex;
               body.level.setPosition(body.x, body.y);
               body.level.draw(this.graphics, viewX, viewY);
            }

            body.level.setAction(savedAction);
            body.level.frameIndex = savedFrame;
            body.level.setPosition(savedX, savedY);
            body.level.tick = savedTick;
            if(MainCanvas.debugOverlay) {
               this.graphics.setColor(255, 0, 0);
               this.graphics.drawRect(actor.body.x + viewX, actor.body.y + viewY, actor.body.level.getWidth(), actor.body.level.getHeight());
            }
         }
      }

      // Effects are drawn in four passes by layer: every layer except 1, 3 and 4 first, then 3,
      // then 4 and last 1, so layer 1 ends on top.
      for(int i = 0; i < Effect.effects.size(); ++i) {
         Effect effect;
         if((effect = (Effect)Effect.effects.elementAt(i)).layer != 1 && effect.layer != 3 && effect.layer != 4) {
            effect.draw(this.graphics, this.scene.viewX, this.scene.viewY);
         }
      }

      for(int i = 0; i < Effect.effects.size(); ++i) {
         Effect effect;
         if((effect = (Effect)Effect.effects.elementAt(i)).layer == 3) {
            effect.draw(this.graphics, this.scene.viewX, this.scene.viewY);
         }
      }

      for(int i = 0; i < Effect.effects.size(); ++i) {
         Effect effect;
         if((effect = (Effect)Effect.effects.elementAt(i)).layer == 4) {
            effect.draw(this.graphics, this.scene.viewX, this.scene.viewY);
         }
      }

      for(int i = 0; i < Effect.effects.size(); ++i) {
         Effect effect;
         if((effect = (Effect)Effect.effects.elementAt(i)).layer == 1) {
            effect.draw(this.graphics, this.scene.viewX, this.scene.viewY);
         }
      }

      // This also sets selectedIndex for the next frame's fire handler.
      this.drawItemHover(this.graphics, this.scene.viewX, this.scene.viewY);

      for(int i = 0; i < CollisionChecker.entities.size(); ++i) {
         ((CollisionChecker)CollisionChecker.entities.elementAt(i)).drawOverlay(this.graphics, this.scene.viewX, this.scene.viewY);
      }

      Callback.itemRegistry.render(this.graphics, this.scene.viewX, this.scene.viewY);
      // The HUD shows only when hudEnabled, hudShown and overlayEnabled are all true.
      if(hudEnabled && this.hudShown && overlayEnabled) {
         hud.draw(0, 0);
      }

      // A message from MessageBox.show stays on top for its time.
      MessageBox.draw(this.graphics);
      this.graphics.setColor(255, 0, 0);
   }

   /**
    * Reads MainCanvas.pendingState: 0 starts a press, 2 means held and 1 means released. A tap
    * starts with 0 and returns -1; the next frame's 1 ends the press and returns 0. A hold returns
    * 2 on each held frame, and its release returns -1 because the charged flag is set. Without a
    * started press every state clears the flags and returns -1.
    */
   private byte nextAction() {
      if(MainCanvas.pendingState == 0) {
         this.buttonStates[0] = true;
      }

      if(this.buttonStates[0]) {
         if(MainCanvas.pendingState == 2) {
            this.buttonStates[1] = true;
            return 2;
         }

         if(MainCanvas.pendingState == 1) {
            boolean charged = this.buttonStates[1];

            for(int i = 0; i < this.buttonStates.length; ++i) {
               this.buttonStates[i] = false;
            }

            if(!charged) {
               return 0;
            }
         }
      } else {
         for(int i = 0; i < this.buttonStates.length; ++i) {
            this.buttonStates[i] = false;
         }
      }

      return -1;
   }

   /**
    * Blocks while the menu runs. Behind it, one frame is drawn with frameDelta 0 so no animation
    * advances, and with the HUD off. The map is released before the menu's loop and reloaded from
    * mapPath afterwards. The reload must finish before the next drawScene, which reads scene.map.
    */
   private void openItemMenu() {
      ItemMenuScreen menu = new ItemMenuScreen(this, this.canvas, this.graphics, this.scene.getLevel());
      long oldFrameDelta = MainCanvas.frameDelta;
      MainCanvas.frameDelta = 0L;
      boolean oldHudEnabled = hudEnabled;
      hudEnabled = false;
      this.drawScene();
      MainCanvas.frameDelta = oldFrameDelta;
      hudEnabled = oldHudEnabled;
      MainCanvas.instance.flushGraphics();
      this.scene.map = null;
      System.gc();
      menu.runLoop();
      this.scene.map = FrameMap.load(this.scene.mapPath, "/animation/map/", 0, 0);
      this.scene.level.inventory.refresh();
      this.scene.level.centerOn(this.scene.level.getX(), this.scene.level.getY());
      System.gc();
   }

   /**
    * Record 1 holds the scene name, hero x and y as shorts, the mirrored flag and then the level's
    * own data; record 2 holds the scene's save data. Coordinates outside -32768..32767 wrap.
    * Returns true only if both writes finish without an IOException.
    */
   public final boolean saveGame(String recordName) {
      boolean saved = false;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         output.writeUTF(Callback.sceneName);
         output.writeShort(this.scene.level.getX());
         output.writeShort(this.scene.level.getY());
         output.writeBoolean(this.scene.mirrored);
         this.scene.level.save(output);
         ResourceLoader.writeRecord(recordName, bytes.toByteArray(), 1);
         ResourceLoader.writeRecord(recordName, this.scene.getSaveData(), 2);
         saved = true;
      } catch (IOException e) {
         e.printStackTrace();
      }

      System.gc();
      return saved;
   }

   /**
    * Opens or creates the store and reads record 1 in the order saveGame writes it, so
    * Level2.create reads the level's data from where the header ends. Tile size 16 and entry id -1
    * replace the settings values. Returns true even for an empty store, and then scene is left as
    * it was.
    */
   private boolean loadGame(String recordName) {
      boolean loaded = false;
      RecordStore store = null;

      try {
         if((store = RecordStore.openRecordStore(recordName, true)) != null && store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(bytes);
            Callback.sceneName = input.readUTF();
            short x = input.readShort();
            short y = input.readShort();
            boolean mirrored = input.readBoolean();
            Level2 level = Level2.create(input, this.recordId);
            input.close();
            byte[] sceneData = store.getRecord(2);
            // The store is closed and nulled before the scene is built, so the finally block does
            // not close it a second time.
            store.closeRecordStore();
            store = null;
            this.scene = Callback.create(GameMIDlet.instance.display, "/file/scene/", Callback.sceneName, this.canvas, this.graphics, -1, x, y, mirrored, (byte)16, (byte)16, sceneData);
            this.scene.level = level;
            this.scene.currentEntity = this.scene.level;
            this.scene.level.setPosition(x, y);
            this.scene.target = this.scene.level;
            this.scene.level.applyInteractReady(this.scene.level.interactReady);
            this.scene.owner = this;
            hud = new Hud(this.graphics, this.scene.getLevel());
         }

         loaded = true;
      } catch (IOException e) {
         System.out.println(e);
      } catch (RecordStoreException e) {
         System.out.println(e);
      } finally {
         // An empty store, or a read that fails, still closes the store.
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (RecordStoreException e) {
         }
      }

      System.gc();
      return loaded;
   }

   /**
    * Returns the first object that overlaps the rectangle and has an enabled trigger.
    * Triggers are tried last to first, and isEnabled() runs only for overlapping objects. Objects
    * with no triggers never match.
    */
   private static Collider findTriggerAt(GameMap map, int x, int y, int width, int height) {
      for(int i = 0; i < map.objects.length; ++i) {
         Collider collider;
         for(int k = (collider = map.objects[i]).triggers.length - 1; k >= 0; --k) {
            if(ResourceLoader.intersects(x, y, width, height, collider.x, collider.y, collider.width, collider.height) && collider.triggers[k].isEnabled(map, collider)) {
               return collider;
            }
         }
      }

      return null;
   }

   /**
    * Blocks on a game-over screen. The first pass stops the current music and starts the game-over
    * track looping, and each pass clears to black and draws the centred image, loaded once. Fire
    * sets MainCanvas.state to 2, resets the countdown and quits; the method returns before that
    * pass is flushed.
    */
   private void showGameOver() {
      boolean started = false;
      Sprite overSprite = null;

      while(true) {
         if(!started) {
            started = true;
            GameMap.stopMusic();
            if((GameMap.backgroundMusic = new MusicPlayer("/music/sys_gameover.mid")) != null) {
               GameMap.backgroundMusic.setLoopCount(-1);
               GameMap.backgroundMusic.play();
            }

            System.gc();
         }

         this.graphics.setColor(0, 0, 0);
         this.graphics.fillRect(0, 0, MainCanvas.instance.getWidth(), MainCanvas.instance.getHeight());
         if(overSprite == null) {
            overSprite = SpriteFactory.loadSprite("/images/over.png");
         }

         overSprite.setPosition((MainCanvas.instance.getWidth() - overSprite.getWidth()) / 2, (MainCanvas.instance.getHeight() - overSprite.getHeight()) / 2);
         overSprite.paint(this.graphics);
         if((this.canvas.pollKey() & 256) != 0) {
            MainCanvas.state = 2;
            this.scene.countdownTime = 0;
            this.quit();
            return;
         }

         this.canvas.flushGraphics();
      }
   }

   /**
    * The loop in runLoop ends after its current pass, and music stops at once.
    */
   public final void quit() {
      GameMap.stopMusic();
      this.quit = true;
   }

   public final void pressPackButton() {
      // When the level is busy nothing animates and the menu stays closed, but the key release
      // wait still runs.
      if(!this.scene.getLevel().isBusy()) {
         this.packTimer = 3;

         // The timer drops twice per pass, once in drawScene and once here. Starting at 3 this
         // yields two frames of the pressed pack sprite before the menu opens.
         while(this.packTimer > -1) {
            this.renderFrame();
            --this.packTimer;
         }

         this.openItemMenu();
      }

      MainCanvas.instance.waitForKeyRelease();
   }

   public final void pressAttackButton() {
      // An attack is allowed only while the pointer handler is not turning, approaching or
      // walking, and only when the active slot holds something.
      if(!PointerHandler.turning && !PointerHandler.approaching && !PointerHandler.walking && this.getActiveSlot() != null) {
         this.attackTimer = 3;

         // Same countdown as pressPackButton: two frames of the pressed attack sprite.
         while(this.attackTimer > -1) {
            this.renderFrame();
            --this.attackTimer;
         }

         // The attack goes through the HUD as the '1' key.
         hud.handleKey(49);
         // A tap is a press; keyEvent still holds the last key's state.
         MainCanvas.pendingState = 0;
      }

      MainCanvas.instance.waitForKeyRelease();
   }

   /**
    * Column 0 of the inventory's active row; null means empty, which hides the attack button and
    * blocks attacks.
    */
   private SlotRecord getActiveSlot() {
      return this.scene.getLevel().inventory.slots[this.scene.getLevel().inventory.activeRow][0];
   }

    /**
     * Turns a missing class into NoClassDefFoundError, so failure surfaces as an Error rather than
     * a checked exception.
     */
    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

   static {
      // 15 is only the starting capacity; both vectors grow as needed.
      items = new Vector(15);
      itemPositions = new Vector(15);
      skipRecordLoad = false;
      hudEnabled = true;
      overlayEnabled = true;
   }
}
