package unnamed;

/**
 * Enemy whose name sprite is attached as part 1 of the body and as part 2 of the overlay.
 */
final class EnemyActor extends Actor {
    private Sprite2 nameBox;
    private boolean moveStarted = false;

    public EnemyActor(Level2 context, String name, String p_name2, String id, String spr, int x_dir, int y_dir) {
        super(context, name, p_name2, id, x_dir, y_dir);
        nameBox = Sprite2.create(spr, core.MainCanvas.manPath);
        body.setPart(nameBox, 1);

        // build the overlay sprite
        if (!context.overlayDisabled) {
            // frameData is reused later, by setTargetMode and by the mode 8 animation.
            this.frameData = GameData.data.loadPainter(1701001, true);
            overlay = Sprite2.create(frameData.frameSprite, core.MainCanvas.manPath);
            overlay.setPart(shadow, 0);
            overlay.setPart(glow, 1);
            overlay.setPart(nameBox, 2);
        }
    }
    
    public final void refreshSlot(Painter slotData, int type) {
        super.refreshSlot(slotData, type);
        // Set after super.refreshSlot, so these three override whatever it placed at parts 0 to 2.
        sprite.setPart(shadow, 0);
        sprite.setPart(glow, 1);
        sprite.setPart(nameBox, 2);
    }

    /** Process logic. */
    public final boolean updateState(GameData data) {
        // Cooldown drops by the frame time and is clamped at 0 before being stored as a short.
        cooldown -= core.MainCanvas.frameDelta;
        cooldown = (short) Math.max(cooldown, 0);
        
        if(mode == 1) {
          boolean flag = this.sprite.update(core.MainCanvas.frameDelta);
          if (isMoving() == false) {
              return true;
          }

          byte newAction = directionOf(MathUtil.toTile(cellRow, cellCol, 0,0));
          if (newAction != getFacing() || flag) {
              step(data);
          }
          advance(data, actionDelay);
       } else if (mode == 5) {
           return false;
       } else if (mode == 2) {
           return onAnimationEnd(data);
       } else if (mode == 8) {
           EnemyActor actor = this;
           boolean result = false;
           // Actions 1 to 4 advance one animation at a time.
           if(actor.action == 1 || actor.action == 2 || actor.action == 3
               || actor.action == 4)
           {
              actor.timer += core.MainCanvas.frameDelta;
              if (actor.sprite.playOnce(core.MainCanvas.frameDelta)){
                 if (actor.targetMode != 0)
                 {
                    // chain into the next attack
                    if (actor.action + 1 <= 3) {
                        // Chains 1 to 2 to 3, and from 3 or 4 back to 0. For example, 3 + 1 = 4
                        // exceeds 3, so it restarts.
                        result = actor.tryAction(actor.action + 1);
                    } // otherwise start over
                    else {
                        result = actor.tryAction(0);
                    }
                    actor.stop();
                 }
              }
              else if(actor.timer >= actor.sprite.getDuration() / 4
                  && actor.targetMode == 0) {
                 // Set once the timer passes a quarter of the animation while targetMode is 0.
                 actor.pendingCharge = true;
              }
              actor.animateWith(data, actor.frameData, 1);
           }
           else if(actor.action == 7)
           {
              if (actor.targetMode == 2) {
                 actor.timer += core.MainCanvas.frameDelta;
                 actor.sprite.update(core.MainCanvas.frameDelta);
                 // After 1500 of accumulated time in action 7, it switches to action 5.
                 if (actor.hasElapsed(actor.timer, 1500)) {
                    actor.timer = 0;
                    actor.setAction(5, actor.getFacing());
                 }
              } else {
                 actor.stop();
                 actor.setAction(3, actor.getFacing());
              }
           }
           else if(actor.action == 5)
           {
              if(actor.targetMode == 0) {
                 actor.setAction(4, actor.getFacing());
              }
              if (actor.isMoving()) {
                  byte newAction = directionOf(MathUtil.normalize(MathUtil.toTile(actor.cellRow, actor.cellCol, 0,0)));
                  // turn the sprite to the new direction
                  if (actor.getFacing()!= newAction)
                  {
                     // Shifts the frame by the change in facing. For example, turning from 1 to 3
                     // moves it 2 frames on.
                     int amount = newAction-actor.getFacing();
                     actor.sprite.setFrame(actor.sprite.currentFrame+amount);
                  }
                  actor.advance(data, actor.actionDelay / 2);
                  actor.moveStarted = true;
              } 
              if(actor.moveStarted && actor.sprite.animate(core.MainCanvas.frameDelta)) {
                 actor.moveStarted = false;
              }
           }
           return result;
       } else if (mode == 4) {
           targetCell = MathUtil.toTile(cellRow, cellCol, 0, 0);
           return attack(data);
       } else if(mode == 0) {
          if(isMoving()){
             step(data);
             return false;
          }
          return sprite.update(core.MainCanvas.frameDelta);
       } else if(mode == 3){
          return sprite.update(core.MainCanvas.frameDelta);
       }
       return false;
    }

    /**
     * Always returns false. In modes 2 and 3 only targetMode is stored, and the mode is left
     * unchanged.
     */
    public final boolean setTargetMode(byte home){
       targetMode = home;
       if((mode == 2) || (mode == 3))
          return false;
       if((home == 0) || (home == 2)){
          if(mode != 8){
             this.activeData = this.frameData;
             this.mode = 8;
             if (targetMode == 0) {
                 if (this.action == 0) {
                     this.setAction(1, getFacing());
                 }
             } else if (targetMode == 2) {
                 if (this.action == 0) {
                     this.setAction(7, getFacing());
                 }
             } else {
                 this.action = 0;
             }
          }
       }
       return false;
    }
    public final void startMove(int dir, int p, boolean reverse){
       if((mode != 2) && (!isBusy())){
          int moveDir = dir;
          targetDir = (byte)p;
          // Reverse, or being in action 5, flips the direction passed to beginMove.
          if(reverse || (action == 5)) {
             moveDir = Actor.flipDirection(moveDir);
          }
          mode = 2;
          beginMove(moveDir, p);
          return;
       }
    }
    public final boolean onAnimationEnd(GameData data){
       boolean result = false;
       if ((result = super.onAnimationEnd(data))) {
          
           // Action 5 keeps the actor in mode 8 and reports false. Any other action resets to 0.
           if(action == 5) {
            sprite.setFrame(getFacing());
            setAction(action, getFacing());
            result = false;
            mode = 8;
          } else {
             action = 0;
             resetState();
          }
       }
       return result;
    }
    /**
     * True only for actions 5 and 7.
     */
    public final boolean isAttacking(){
       if((action != 7) && (action != 5))
          return false;
       return true;
    }
}
