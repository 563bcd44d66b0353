package unnamed;

/**
 * Enemy whose name sprite is attached as part 1 of the body and as part 2 of the baseSprite.
 */
final class EnemyActor extends Actor {
    private Sprite2 nameBox;
    private boolean moveStarted = false;

    public EnemyActor(Level2 owner, String bodyAnim, String underAnim, String overAnim, String nameAnim, int reachLength, int reachBreadth) {
        super(owner, bodyAnim, underAnim, overAnim, reachLength, reachBreadth);
        nameBox = Sprite2.load(nameAnim, core.MainCanvas.manPath);
        body.setPart(nameBox, 1);

        // build the baseSprite
        if (!owner.overlayDisabled) {
            // baseFrame is reused later, by setMode and by the actionType 8 animation.
            this.baseFrame = Callback.itemRegistry.loadPainter(1701001, true);
            baseSprite = Sprite2.load(baseFrame.frameSprite, core.MainCanvas.manPath);
            baseSprite.setPart(animA, 0);
            baseSprite.setPart(animB, 1);
            baseSprite.setPart(nameBox, 2);
        }
    }
    
    public final void init(Painter painter, int action) {
        super.init(painter, action);
        // Set after super.init, so these three override whatever it placed at parts 0 to 2.
        activeSprite.setPart(animA, 0);
        activeSprite.setPart(animB, 1);
        activeSprite.setPart(nameBox, 2);
    }

    /** Process logic. */
    public final boolean update(Callback context) {
        // Cooldown drops by the frame time and is clamped at 0 before being stored as a short.
        cooldown -= core.MainCanvas.frameDelta;
        cooldown = (short) Math.max(cooldown, 0);
        
        if(actionType == 1) {
          boolean cycleDone = this.activeSprite.update(core.MainCanvas.frameDelta);
          if (isMoving() == false) {
              return true;
          }

          byte newFacing = toFacing(MathUtil.angleTo(moveX, moveY, 0,0));
          if (newFacing != getFacing() || cycleDone) {
              endPhase(context);
          }
          playFrames(context, frameLength);
       } else if (actionType == 5) {
           return false;
       } else if (actionType == 2) {
           return onComplete(context);
       } else if (actionType == 8) {
           boolean result = false;
           // Phases 1 to 4 advance one animation at a time.
           if(phase == 1 || phase == 2 || phase == 3
               || phase == 4)
           {
              holdTimer += core.MainCanvas.frameDelta;
              if (activeSprite.update(core.MainCanvas.frameDelta)){
                 if (mode != 0)
                 {
                    // chain into the next attack
                    if (phase + 1 <= 3) {
                        // Chains 1 to 2 to 3, and from 3 or 4 back to 0. For example, 3 + 1 = 4
                        // exceeds 3, so it restarts.
                        result = tryStartPhase(phase + 1);
                    } // otherwise start over
                    else {
                        result = tryStartPhase(0);
                    }
                    resetPhase();
                 }
              }
              else if(holdTimer >= activeSprite.getDuration() / 4
                  && mode == 0) {
                 // Set once the holdTimer passes a quarter of the animation while mode is 0.
                 halfway = true;
              }
              playFrames(context, baseFrame, 1);
           }
           else if(phase == 7)
           {
              if (mode == 2) {
                 holdTimer += core.MainCanvas.frameDelta;
                 activeSprite.update(core.MainCanvas.frameDelta);
                 // After 1500 of accumulated time in phase 7, it switches to phase 5.
                 if (timeReached(holdTimer, 1500)) {
                    holdTimer = 0;
                    beginAction(5, getFacing());
                 }
              } else {
                 resetPhase();
                 beginAction(3, getFacing());
              }
           }
           else if(phase == 5)
           {
              if(mode == 0) {
                 beginAction(4, getFacing());
              }
              if (isMoving()) {
                  byte newFacing = toFacing(MathUtil.wrap(MathUtil.angleTo(moveX, moveY, 0,0)));
                  // turn the sprite to the new direction
                  if (getFacing()!= newFacing)
                  {
                     // Shifts the frame by the change in facing. For example, turning from 1 to 3
                     // moves it 2 frames on.
                     int amount = newFacing-getFacing();
                     activeSprite.setFrame(activeSprite.frameIndex+amount);
                  }
                  playFrames(context, frameLength / 2);
                  moveStarted = true;
              } 
              if(moveStarted && activeSprite.update(core.MainCanvas.frameDelta)) {
                 moveStarted = false;
              }
           }
           return result;
       } else if (actionType == 4) {
           targetAngle = MathUtil.angleTo(moveX, moveY, 0, 0);
           return runAction(context);
       } else if(actionType == 0) {
          if(isMoving()){
             endPhase(context);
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
    public final boolean setMode(byte mode){
       this.mode = mode;
       if((actionType == 2) || (actionType == 3))
          return false;
       if((mode == 0) || (mode == 2)){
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
    public final void startAction(int action, int face, boolean flip){
       if((actionType != 2) && (!isBusy())){
          facing = (byte)face;
          // Flip, or being in phase 5, flips the action passed to beginAction.
          if(flip || (phase == 5)) {
             action = Actor.flipAction(action);
          }
          actionType = 2;
          beginAction(action, face);
          return;
       }
    }
    public final boolean onComplete(Callback context){
       boolean result = false;
       if ((result = super.onComplete(context))) {
          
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
