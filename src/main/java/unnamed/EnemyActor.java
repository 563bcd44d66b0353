package unnamed;

/**
 * Enemy whose name sprite is attached as part 1 of the body and as part 2 of the baseSprite.
 */
final class EnemyActor extends Actor {
    private Sprite2 nameBox;
    private boolean moveStarted = false;

    public EnemyActor(Level2 context, String name, String p_name2, String id, String spr, int x_dir, int y_dir) {
        super(context, name, p_name2, id, x_dir, y_dir);
        nameBox = Sprite2.load(spr, core.MainCanvas.manPath);
        body.setPart(nameBox, 1);

        // build the baseSprite
        if (!context.overlayDisabled) {
            // baseFrame is reused later, by setMode and by the actionType 8 animation.
            this.baseFrame = Callback.itemRegistry.loadPainter(1701001, true);
            baseSprite = Sprite2.load(baseFrame.frameSprite, core.MainCanvas.manPath);
            baseSprite.setPart(animA, 0);
            baseSprite.setPart(animB, 1);
            baseSprite.setPart(nameBox, 2);
        }
    }
    
    public final void init(Painter slotData, int type) {
        super.init(slotData, type);
        // Set after super.init, so these three override whatever it placed at parts 0 to 2.
        activeSprite.setPart(animA, 0);
        activeSprite.setPart(animB, 1);
        activeSprite.setPart(nameBox, 2);
    }

    /** Process logic. */
    public final boolean update(Callback data) {
        // Cooldown drops by the frame time and is clamped at 0 before being stored as a short.
        cooldown -= core.MainCanvas.frameDelta;
        cooldown = (short) Math.max(cooldown, 0);
        
        if(actionType == 1) {
          boolean flag = this.activeSprite.update(core.MainCanvas.frameDelta);
          if (isMoving() == false) {
              return true;
          }

          byte newAction = toTile(MathUtil.tileAt(gridX, gridY, 0,0));
          if (newAction != getFacing() || flag) {
              endPhase(data);
          }
          playFrames(data, frameLength);
       } else if (actionType == 5) {
           return false;
       } else if (actionType == 2) {
           return onComplete(data);
       } else if (actionType == 8) {
           EnemyActor actor = this;
           boolean result = false;
           // Phases 1 to 4 advance one animation at a time.
           if(actor.phase == 1 || actor.phase == 2 || actor.phase == 3
               || actor.phase == 4)
           {
              actor.holdTimer += core.MainCanvas.frameDelta;
              if (actor.activeSprite.update(core.MainCanvas.frameDelta)){
                 if (actor.mode != 0)
                 {
                    // chain into the next attack
                    if (actor.phase + 1 <= 3) {
                        // Chains 1 to 2 to 3, and from 3 or 4 back to 0. For example, 3 + 1 = 4
                        // exceeds 3, so it restarts.
                        result = actor.tryStartPhase(actor.phase + 1);
                    } // otherwise start over
                    else {
                        result = actor.tryStartPhase(0);
                    }
                    actor.resetPhase();
                 }
              }
              else if(actor.holdTimer >= actor.activeSprite.getDuration() / 4
                  && actor.mode == 0) {
                 // Set once the holdTimer passes a quarter of the animation while mode is 0.
                 actor.halfway = true;
              }
              actor.playFrames(data, actor.baseFrame, 1);
           }
           else if(actor.phase == 7)
           {
              if (actor.mode == 2) {
                 actor.holdTimer += core.MainCanvas.frameDelta;
                 actor.activeSprite.update(core.MainCanvas.frameDelta);
                 // After 1500 of accumulated time in phase 7, it switches to phase 5.
                 if (actor.timeReached(actor.holdTimer, 1500)) {
                    actor.holdTimer = 0;
                    actor.beginAction(5, actor.getFacing());
                 }
              } else {
                 actor.resetPhase();
                 actor.beginAction(3, actor.getFacing());
              }
           }
           else if(actor.phase == 5)
           {
              if(actor.mode == 0) {
                 actor.beginAction(4, actor.getFacing());
              }
              if (actor.isMoving()) {
                  byte newAction = toTile(MathUtil.wrap(
MathUtil.tileAt(actor.gridX, actor.gridY, 0,0)));
                  // turn the sprite to the new direction
                  if (actor.getFacing()!= newAction)
                  {
                     // Shifts the frame by the change in facing. For example, turning from 1 to 3
                     // moves it 2 frames on.
                     int amount = newAction-actor.getFacing();
                     actor.activeSprite.setFrame(actor.activeSprite.frameIndex+amount);
                  }
                  actor.playFrames(data, actor.frameLength / 2);
                  actor.moveStarted = true;
              } 
              if(actor.moveStarted && actor.activeSprite.update(core.MainCanvas.frameDelta)) {
                 actor.moveStarted = false;
              }
           }
           return result;
       } else if (actionType == 4) {
           targetTile = MathUtil.tileAt(gridX, gridY, 0, 0);
           return runAction(data);
       } else if(actionType == 0) {
          if(isMoving()){
             endPhase(data);
             return false;
          }
          return activeSprite.update(core.MainCanvas.frameDelta);
       } else if(actionType == 3){
          return activeSprite.update(core.MainCanvas.frameDelta);
       }
       return false;
    }

    /**
     * Always returns false. In actionTypes 2 and 3 only mode is stored, and the actionType is left
     * unchanged.
     */
    public final boolean setMode(byte home){
       mode = home;
       if((actionType == 2) || (actionType == 3))
          return false;
       if((home == 0) || (home == 2)){
          if(actionType != 8){
             this.activeFrame = this.baseFrame;
             this.actionType = 8;
             if (mode == 0) {
                 if (this.phase == 0) {
                     this.beginAction(1, getFacing());
                 }
             } else if (mode == 2) {
                 if (this.phase == 0) {
                     this.beginAction(7, getFacing());
                 }
             } else {
                 this.phase = 0;
             }
          }
       }
       return false;
    }
    public final void startAction(int dir, int p, boolean reverse){
       if((actionType != 2) && (!isBusy())){
          int moveDir = dir;
          facing = (byte)p;
          // Reverse, or being in phase 5, flips the direction passed to beginAction.
          if(reverse || (phase == 5)) {
             moveDir = Actor.flipAction(moveDir);
          }
          actionType = 2;
          beginAction(moveDir, p);
          return;
       }
    }
    public final boolean onComplete(Callback data){
       boolean result = false;
       if ((result = super.onComplete(data))) {
          
           // Phase 5 keeps the actor in actionType 8 and reports false. Any other phase resets to 0.
           if(phase == 5) {
            activeSprite.setFrame(getFacing());
            beginAction(phase, getFacing());
            result = false;
            actionType = 8;
          } else {
             phase = 0;
             clearState();
          }
       }
       return result;
    }
    /**
     * True only for actions 5 and 7.
     */
    public final boolean isAttacking(){
       if((phase != 7) && (phase != 5))
          return false;
       return true;
    }
}
