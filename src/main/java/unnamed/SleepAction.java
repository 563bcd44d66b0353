package unnamed;

import java.io.DataInputStream;

/**
 * 暂停执行，持续指定时间
 */
public final class SleepAction extends SceneNode {
    private short delay;
    private long elapsed;

    public SleepAction(DataInputStream in) {
        try {
            this.delay = in.readShort();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The elapsed time accumulates across calls and is never reset here, so this returns true on
     * every call once the total reaches the delay.
     */
    public final boolean advanceTimer(long tick) {
        if ((this.elapsed += tick) >= this.delay) {
            return true;
        }
        return false;
    }

    public final void execute(GameMap map, Collider owner) {
        try {
            // This blocks the calling thread for the full delay in milliseconds, then cancels
            // any walk by tap.
            Thread.sleep(this.delay);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        PointerHandler.cancelWalk = true;
    }
}
