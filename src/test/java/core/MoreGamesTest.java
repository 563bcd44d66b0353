/*
 * Starts the game at its title and taps the more-games entry twice, once to highlight it and once
 * to choose it. Then it waits until the platform has no context left for the MIDlet and checks
 * that printed output names the publisher's URL.
 */
package core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * More games asks the platform for the publisher's URL, then the MIDlet ends.
 */
public class MoreGamesTest {
    @Test
    public void moreGamesRequestsTheUrlAndQuits() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The URL request is checked in printed output, so standard output goes to log until the
        // finally block restores it, even if the wait fails.
        System.setOut(new PrintStream(log, true));
        try {
            Host.startAtTitle();
            Host.sleep(500);
            Host.tap(55, 312);
            Host.tap(55, 312);
            Host.waitFor("the MIDlet to end", new Host.Check() {
                public boolean ok() {
                    return MIDletBridge.getMIDletContext((MIDlet) GameMIDlet.instance) == null;
                }
            }, 3000);
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().indexOf("http://game.publisher.example/") >= 0);
    }
}
