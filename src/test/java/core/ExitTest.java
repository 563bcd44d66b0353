/*
 * Checks that choosing the title's exit item ends the MIDlet.
 */
package core;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit, the fifth title item, ends the MIDlet.
 */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Host.startAtTitle();
        Host.sleep(500);
        assertNotNull(MIDletBridge.getMIDletContext((MIDlet) GameMIDlet.instance));
        // The first tap highlights item 4 and the second chooses it.
        Host.tap(155, 312);
        Host.tap(155, 312);
        // The MIDlet ends asynchronously, so the test polls for up to 3 s for its context to
        // become null.
        Host.waitFor("the MIDlet to end", new Host.Check() {
            public boolean ok() {
                return MIDletBridge.getMIDletContext((MIDlet) GameMIDlet.instance) == null;
            }
        }, 3000);
        assertNull(MIDletBridge.getMIDletContext((MIDlet) GameMIDlet.instance));
    }
}
