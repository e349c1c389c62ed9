package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    /** Exit asks; No returns to the main menu, Yes ends the MIDlet. */
    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Phone.start();
        // Exit is the eighth main menu entry.
        for (int i = 0; i < 7; i++)
            Phone.press("DOWN");
        Phone.press("SELECT"); // Exit
        Phone.waitFor(16);
        Phone.waitForScreen(Alert.class);
        assertEquals("Do you really want to exit PhotoGuess?", ((Alert) Phone.current()).getString());
        Phone.press("SOFT1"); // the menu of the left soft key
        Phone.press("DOWN");
        Phone.press("SELECT"); // No
        Phone.waitFor(7);
        Phone.waitForScreen(PhotoGuessMenu.class);
        // The MIDlet still runs, so the emulator is not at its launcher.
        assertFalse(MIDletBridge.getMIDletContext().isLauncher());

        // After No the menu keeps Exit selected, so SELECT alone reaches it again.
        Phone.press("SELECT"); // Exit again
        Phone.waitFor(16);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(-38);
        // Gives the emulator time to return to its launcher after notifyDestroyed.
        Thread.sleep(500);
        assertTrue(MIDletBridge.getMIDletContext().isLauncher()); // notifyDestroyed: the emulator is back at its launcher
    }
}
