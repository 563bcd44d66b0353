/*
 * Both constructors add each record to a private static registry that this class never shrinks, so
 * an id stays taken once used. resolveState loads a Frame from the item registry on demand for
 * positive typeIds, and getKind, isActive and isSelectable all go through it.
 */
package unnamed;

import java.util.Vector;

/**
 * SlotRecord — 对象身份引用
 *
 * 每个实例创建时登记到全局注册表；只给出 typeId 的构造器会选取
 * 注册表中尚未使用的最小 slotId。对应的 Frame 按 typeId 延迟加载。
 */
public final class SlotRecord {
    private static Vector registry = new Vector();

    public short slotId;
    public int typeId;

    private Frame state;

    /**
     * This constructor takes the id as given without checking the registry, so two records can
     * share an id.
     */
    public SlotRecord(int id, int typeId) {
        this.slotId = (short) id;
        this.typeId = typeId;
        registry.addElement(this);
    }

    /**
     * Searches linearly from 0 for the first id that no record uses. For example, with ids 0, 1
     * and 3 taken, it picks 2.
     */
    public SlotRecord(int typeId) {
        short nextId = 0;
        while (true) {
            boolean taken = false;
            for (int i = 0; i < registry.size(); i++) {
                if (((SlotRecord) registry.elementAt(i)).slotId == nextId) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                break;
            }
            nextId++;
        }
        this.slotId = nextId;
        this.typeId = typeId;
        registry.addElement(this);
    }

    public final void setState(Frame frame) {
        if (frame == null) {
            this.state = null;
            return;
        }
        // A frame with a different typeId is ignored and the current state is kept.
        if (frame.typeId == this.typeId) {
            this.state = frame;
        }
    }

    public final Frame resolveState(boolean force) {
        // Nothing loads when typeId is 0 or below, so the state stays null.
        if (this.state == null && this.typeId > 0) {
            this.state = Callback.itemRegistry.loadFrame(this.typeId, force);
        }
        return this.state;
    }

    public final byte getKind() {
        return this.resolveState(false).kind;
    }

    public final boolean isActive() {
        if (this.resolveState(false).isActive()) {
            return true;
        }
        return false;
    }

    public final Frame getState() {
        return this.state;
    }

    public final boolean isSelectable() {
        // Kinds 1 and 3 count as selectable. getKind may be called twice, but the frame loads only
        // once.
        return (getKind() == 1 || getKind() == 3);
    }
}
