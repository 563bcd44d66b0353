/*
 * Holds one actor's run state around an AnimationPlayer. start turns the actor on at a position,
 * with step, counter, frame and sequence at zero and playback on. stop turns it off, zeroes those
 * counters, resets the player and drops its sprite and position.
 */
package core;

import unnamed.Painter;

public final class ActorState {
    public boolean active = false;
    public AnimationPlayer body;
    public byte facing;
    public short timer;
    public short counter = 0;
    public short limit;
    public short step;

    public ActorState(AnimationPlayer body) {
        this.body = body;
    }

    public final void start(Painter p, int direction, int x, int y) {
        active = true;
        step = 0;
        counter = 0;
        facing = (byte) direction;
        body.frameIndex = 0;
        body.sequence = 0;
        body.playing = true;
        body.enabled = true;
        body.x = (short) x;
        body.y = (short) y;
    }

    public final void stop(boolean immediate) {
        active = false;
        step = 0;
        counter = 0;
        body.reset();
        body.level = null;
        body.x = 0;
        body.y = 0;
    }
}
