/*
 * Plays one action of a Sprite2 with its own frame index, sequence and elapsed time, so that
 * several players can share one sprite. update adds the elapsed milliseconds and moves to the next
 * frame once the sprite's duration for the current frame is exceeded. At the end it either wraps
 * to frame 0 or holds the last frame. x and y hold the player's own position, which translate
 * moves.
 */
package core;

import unnamed.Sprite2;

public final class AnimationPlayer {
    public boolean playing;
    public boolean enabled;
    public Sprite2 level;
    public byte frameIndex;
    public byte sequence;
    public short x = 0;
    public short y = 0;
    private boolean looping = false;
    private short frameTime = 0;

    public AnimationPlayer(Sprite2 sprite, boolean loop) {
        this.level = sprite;
        this.looping = loop;
        this.x = 0;
        this.y = 0;
        this.frameIndex = 0;
        this.sequence = 0;
        this.playing = true;
        this.enabled = true;
    }

    public final void translate(int dx, int dy) {
        x += (short) dx;
        y += (short) dy;
    }

    public final void update(long deltaMs) {
        if (!playing) {
            return;
        }
        // The sprite is shared, so its state is saved here and restored after advancing this player's frame.
        byte savedAction = this.level.action;
        int savedFrame = this.level.frameIndex;
        int savedX = this.level.x;
        int savedY = this.level.y;
        int savedTick = this.level.tick;
        this.level.setAction(sequence);
        // Each frame takes four entries of frames, so an index at or past that count skips
        // timing entirely.
        if (frameIndex >= (this.level.frames.length / 4)) {
            this.level.setAction(savedAction);
            this.level.frameIndex = savedFrame;
            this.level.setPosition(savedX, savedY);
            this.level.tick = savedTick;
            return;
        }
        frameTime = (short) (frameTime + deltaMs);
        // Only one frame advances per call, however large deltaMs is. With a 100 ms duration and
        // 250 ms elapsed, the frame moves on once and frameTime restarts at 0, so the surplus is
        // dropped.
        if (this.level.getFrameDuration(frameIndex) < frameTime) {
            frameIndex++;
            frameTime = 0;
            if (frameIndex >= this.level.frames.length / 4) {
                if (looping) {
                    frameIndex = 0;
                } else {
                    // Without looping, the player parks on the last frame with frameTime at that
                    // frame's duration. Any later update with a positive delta passes the duration
                    // at once and parks it there again.
                    frameIndex = (byte) (this.level.frames.length / 4 - 1);
                    frameTime = (short) this.level.getFrameDuration(frameIndex);
                }
            }
        }
        this.level.setAction(savedAction);
        this.level.frameIndex = savedFrame;
        this.level.setPosition(savedX, savedY);
        this.level.tick = savedTick;
    }

    /**
     * reset also clears looping, so a reused player holds on its last frame instead of wrapping.
     */
    public final void reset() {
        looping = false;
        frameTime = 0;
        frameIndex = 0;
        enabled = false;
        playing = false;
    }
}
