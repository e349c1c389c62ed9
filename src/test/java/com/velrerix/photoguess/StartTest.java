package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

    /** The splash screens, skipped by the right soft key, lead to the main menu with its icons; the music plays. */
    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        // The key is pressed from another thread while Phone.start runs. Errors there are ignored,
        // so a missed press shows only as the time check failing.
        new Thread() {
            public void run() {
                try {
                    Phone.waitFor(502); // the first splash screen, after the settings were read
                    Phone.press("SOFT2");
                } catch (Throwable e) {
                }
            }
        }.start();
        long start = System.currentTimeMillis();
        Phone.start();
        // Unskipped, the three screens take 9 s, so under 6 s proves SOFT2 skipped them.
        assertTrue(System.currentTimeMillis() - start < 6000); // the three splash screens take 3 s each
        Phone.waitForScreen(List.class);
        List menu = (List) Phone.current();
        assertEquals(8, menu.size());
        assertEquals("Continue", menu.getString(0));
        assertEquals("Two players", menu.getString(1));
        assertEquals("Exit", menu.getString(7));
        for (int i = 0; i < 8; i++)
            assertNotNull(menu.getImage(i));
        assertEquals(Player.STARTED, Manager.last.getState()); // sound is on by default
    }
}
