package core;

import java.util.Vector;

/**
 * 循環式清單
 */
public final class CircularList
{
	/**
	 * Each element is a CircularList wrapper whose value field holds the item.
	 */
	private Vector items;
	public Object value;
    /**
     * The cursor is a byte. A value of -1 means nothing has been added, and then current, next and
     * previous return null.
     */
    private byte index = -1;

    /**
     * 循環式清單
     */
    public CircularList()
    {
        items = new Vector();
    }

    /**
     * Update the circular list by inserting a new item.
     * @param value the value to insert
     */
    public final void add(Object value)
    {
    	CircularList wrapper = new CircularList();
        wrapper.value = value;
        items.addElement(wrapper);
        // Every add moves the cursor back to the first item.
        index = 0;
    }

    /**
     * Obtains the currently referenced object as per the list wrapper.
     * @return The wrapped object in the circular list
     */
    public final CircularList current()
    {
        if (index >= 0)
        {
            return (CircularList)items.elementAt(index);
        }
        return null;
    }

    /**
     * Shift the reference pointer and retrieve the next reference of
     * the value contained in the current list.
     * @return The next list wrapper
     */
    public final CircularList next()
    {
        if (index >= 0)
        {
            index++;
            // Stepping past the last item wraps to the first.
            if (index > items.size() - 1)
            {
                index = 0;
            }
            return (CircularList)items.elementAt(index);
        }
        return null;
    }

    /**
     * Shift the reference pointer and retrieve the previous referenced item from
     * the circular list.
     * @return The previous list wrapper
     */
    public final CircularList previous()
    {
        if (index >= 0)
        {
            index--;
            if (index < 0)
            {
                // Stepping before the first item wraps to the last.
                index = (byte) (items.size() - 1);
            }
            return (CircularList)items.elementAt(index);
        }
        return null;
    }
}
