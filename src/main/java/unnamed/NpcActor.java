/*
 * An Actor built with only a body animation, whose per-frame update dispatches on actionType. Type
 * 1 plays movement frames and ends the phase on a facing change or a finished cycle. Types 0 and 3
 * advance the sprite, type 2 defers to onComplete and type 4 to runAction. Types 5 and 8, and any
 * other type, return false.
 */
package unnamed;

import core.MainCanvas;

/**
 * Actor type for NPC characters.
 * Unlike PlayerActor, it ignores mode changes and does nothing
 * while in action type 8.
 */
final class NpcActor extends Actor {
    public NpcActor(Level2 owner, String bodyAnim, int reachLength, int reachBreadth) {
        super(owner, bodyAnim, null, null, reachLength, reachBreadth);
    }

    @Override
    public final boolean update(Callback context) {
        // The cooldown drops by the frame delta each update and is clamped at 0.
        this.cooldown = (short) ((int) ((long) this.cooldown - MainCanvas.frameDelta));
        if (this.cooldown < 0) {
            this.cooldown = 0;
        }
        if (this.actionType == 1) {
            boolean cycleDone = this.activeSprite.update(MainCanvas.frameDelta);
            // With no movement, type 1 reports true right after advancing the sprite.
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
            return false;
        }
        if (this.actionType == 4) {
            return runAction(context);
        }
        if (this.actionType == 0) {
            if (isMoving()) {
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
    public final boolean setMode(byte mode) {
        return false;
    }

    @Override
    public final void startAction(int action, int face, boolean flip) {
        // A new action is refused while type 2 runs or the actor is busy. Otherwise the phase and
        // state are cleared before the action starts as type 2.
        if (this.actionType == 2
                || isBusy()) {
            return;
        }
        if (flip) {
            action = Actor.flipAction(action);
        }
        this.facing = (byte) face;
        this.phase = 0;
        this.clearState();
        this.actionType = 2;
        beginAction(action, face);
    }
}
