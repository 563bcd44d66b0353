/*
 * An Actor with body, under and over animations whose update dispatches on actionType like
 * NpcActor. It also runs a phased state machine for type 8 and refreshes targetAngle before
 * runAction. setMode is the way into type 8: mode 0 begins action 1 and mode 2 begins action 7,
 * each only when the phase is 0. onComplete puts the actor back into type 8 when an action
 * finishes in phase 5.
 */
package unnamed;

import core.MainCanvas;

/**
 * PlayerActor — 继承于Actor，增加了动作类型 8 下的阶段管理：
 * 阶段 1-4 依次循环播放，阶段 7 在模式 2 下计时满 1500 后进入阶段 5，
 * 阶段 5 按所在格子调整当前帧。
 */
final class PlayerActor extends Actor {
    /**
     * Set when phase 5 plays movement frames, and cleared once the sprite reports a finished
     * cycle.
     */
    private boolean walkCycleTriggered;

    public PlayerActor(Level2 owner, String bodyAnim, String underAnim, String overAnim, int reachLength, int reachBreadth) {
        super(owner, bodyAnim, underAnim, overAnim, reachLength, reachBreadth);
        this.walkCycleTriggered = false;
        // The base frame and sprite are replaced only when overlayDisabled is false. Otherwise
        // baseFrame keeps whatever the superclass set.
        if (!owner.overlayDisabled) {
            this.baseFrame = Callback.itemRegistry.loadPainter(1703001, false);
            this.baseSprite = Sprite2.load(this.baseFrame.frameSprite, MainCanvas.manPath);
            this.baseSprite.setPart(this.animA, 0);
            this.baseSprite.setPart(this.animB, 1);
        }
    }

    @Override
    public final boolean update(Callback context) {
        this.cooldown = (short) ((int) ((long) this.cooldown - MainCanvas.frameDelta));
        // The subtraction can go negative, and this clamps the cooldown at 0.
        this.cooldown = (short) Math.max((int) this.cooldown, 0);
        if (this.actionType == 1) {
            // While the sequence is incomplete, this reports true. Once complete, the phase ends
            // if the movement's facing differs from the current one or a cycle finished.
            boolean cycleDone = this.activeSprite.update(MainCanvas.frameDelta);
            if (!this.isMoving()) {
                return true;
            }
            byte newFacing = Actor.toFacing(MathUtil.angleTo(this.moveX, this.moveY, 0, 0));
            if (newFacing != this.getFacing() || cycleDone) {
                this.endPhase(context);
            }
            this.playFrames(context, this.frameLength);
            return false;
        }
        if (this.actionType == 5) {
            return false;
        }
        if (this.actionType == 2) {
            return this.onComplete(context);
        }
        if (this.actionType == 8) {
            boolean advanced = false;
            // Phases 1 to 4 accumulate hold time. When the sprite cycle ends and the mode is
            // non-zero, phases 1 and 2 try the next phase and phases 3 and 4 try phase 0, and the
            // phase is reset in either case. In mode 0, a cycle still running sets halfway once
            // the hold time reaches a quarter of the sprite duration.
            if (this.phase == 1 || this.phase == 2 || this.phase == 3 || this.phase == 4) {
                this.holdTimer = (short) ((int) ((long) this.holdTimer + MainCanvas.frameDelta));
                if (this.activeSprite.update(MainCanvas.frameDelta)) {
                    if (this.mode != 0) {
                        if (this.phase + 1 <= 3) {
                            advanced = this.tryStartPhase(this.phase + 1);
                        } else {
                            advanced = this.tryStartPhase(0);
                        }
                        this.resetPhase();
                    }
                } else if (this.holdTimer >= this.activeSprite.getDuration() / 4
                        && this.mode == 0) {
                    this.halfway = true;
                }
                // The base frame plays on every update in these phases, and the return value is
                // true only when tryStartPhase succeeded.
                this.playFrames(context, this.baseFrame, 1);
                return advanced;
            }
            if (this.phase == 7) {
                // In mode 2 the hold timer keeps running, and once timeReached reports 1500 the
                // timer resets and action 5 begins. In any other mode the phase resets and action
                // 3 begins.
                if (this.mode == 2) {
                    this.holdTimer = (short) ((int) ((long) this.holdTimer + MainCanvas.frameDelta));
                    this.activeSprite.update(MainCanvas.frameDelta);
                    if (this.timeReached(this.holdTimer, 1500)) {
                        this.holdTimer = 0;
                        this.beginAction(5, this.getFacing());
                    }
                } else {
                    this.resetPhase();
                    this.beginAction(3, this.getFacing());
                }
            } else if (this.phase == 5) {
                // In phase 5, mode 0 begins action 4, and the movement handling below still runs
                // in the same update.
                if (this.mode == 0) {
                    this.beginAction(4, this.getFacing());
                }
                if (this.isMoving()) {
                    byte newFacing = Actor.toFacing(MathUtil.wrap(
                            MathUtil.angleTo(this.moveX, this.moveY, 0, 0)));
                    if (this.getFacing() != newFacing) {
                        // This shifts the frame index by the difference between the new facing
                        // and the current one. For example, index 10, current 2 and target 5
                        // give 13.
                        this.activeSprite.setFrame(
                                this.activeSprite.frameIndex - this.getFacing() + newFacing);
                    }
                    // Phase 5 plays movement at half the usual frame length.
                    this.playFrames(context, this.frameLength / 2);
                    this.walkCycleTriggered = true;
                }
                // The sprite keeps advancing on later updates until update reports the cycle
                // done.
                if (this.walkCycleTriggered
                        && this.activeSprite.update(MainCanvas.frameDelta)) {
                    this.walkCycleTriggered = false;
                }
            }
            return advanced;
        }
        if (this.actionType == 4) {
            // The target angle is refreshed from the movement before runAction uses it.
            this.targetAngle = MathUtil.angleTo(this.moveX, this.moveY, 0, 0);
            return this.runAction(context);
        }
        if (this.actionType == 0) {
            if (this.isMoving()) {
                this.endPhase(context);
                return false;
            }
            return this.activeSprite.update(MainCanvas.frameDelta);
        }
        if (this.actionType == 3) {
            return this.activeSprite.update(MainCanvas.frameDelta);
        }
        return false;
    }

    @Override
    public final void init(Painter painter, int action) {
        super.init(painter, action);
        this.activeSprite.setPart(this.animA, 0);
        this.activeSprite.setPart(this.animB, 1);
    }

    @Override
    public final boolean setMode(byte mode) {
        this.mode = mode;
        // Modes are stored but otherwise ignored while type 2 or 3 runs. Only modes 0 and 2 switch
        // into type 8 with baseFrame, and once the actor is already in type 8 nothing else
        // changes. The return value is always false.
        if (this.actionType != 2 && this.actionType != 3) {
            if ((this.mode == 0 || this.mode == 2) && this.actionType != 8) {
                this.activeFrame = this.baseFrame;
                this.actionType = 8;
                if (this.mode == 0) {
                    if (this.phase == 0) {
                        this.beginAction(1, this.getFacing());
                    }
                } else if (this.mode == 2) {
                    if (this.phase == 0) {
                        this.beginAction(7, this.getFacing());
                    }
                } else {
                    this.phase = (byte) 0;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    public final void startAction(int action, int face, boolean flip) {
        // This is ignored while action 2 runs or the actor is busy. face sets the facing and
        // is also passed to beginAction.
        if (this.actionType == 2
                || isBusy()) {
            return;
        }
        if (flip) {
            action = Actor.flipAction(action);
        }
        this.facing = (byte) face;
        // Phase and state are kept here, whereas NpcActor.startAction clears both.
        this.actionType = 2;
        this.beginAction(action, face);
    }

    @Override
    public final boolean onComplete(Callback context) {
        // When the superclass reports completion in phase 5, this restarts phase 5's action with
        // the frame index set to the facing, returns to type 8 and reports false. For example,
        // facing 3 gives frame 3. In any other phase it clears the phase and state and passes the
        // true result on.
        boolean result = super.onComplete(context);
        if (result) {
            if (this.phase == 5) {
                this.activeSprite.setFrame(this.getFacing());
                this.beginAction(this.phase, this.getFacing());
                result = false;
                this.actionType = 8;
            } else {
                this.phase = 0;
                this.clearState();
            }
        }
        return result;
    }
}
