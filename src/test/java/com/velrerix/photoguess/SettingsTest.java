/*
 * Drives the emulated phone through the main-menu Settings list and then the shorter in-game one.
 * Each change is checked twice: once in the record that a fresh Settings loads, and once in its
 * effect. The effects are the music player's state, the board starting without a preview, and the
 * vibration count after a pair. Every step is a counted key press, so reordering either menu
 * breaks the test.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Test;

import com.velrerix.framework.Settings;

import phone.PhoneDevice;

public class SettingsTest {

    /** Main-menu Settings: sound and preview off, saved; then the in-game Settings: vibration off; each takes effect. */
    @Test
    public void settingsAreSavedAndTakeEffect() throws Exception {
        Phone.start();
        // Manager.last is the last player made, here the music. It is STARTED while sound is on
        // and PREFETCHED once it stops.
        assertEquals(Player.STARTED, Manager.last.getState()); // the music, sound being on
        for (int i = 0; i < 4; i++)
            Phone.press("DOWN");
        Phone.press("SELECT"); // Settings
        Phone.waitFor(10);
        Phone.waitForScreen(OptionsScreen.class);
        List options = (List) Phone.current();
        // This order fixes the byte indices that getValue reads below: 0 Sound, 1 Backlight, 2
        // Vibration, 3 Preview.
        assertEquals("Sound Backlight Vibration Preview", options.getString(0) + " " + options.getString(1) + " "
                + options.getString(2) + " " + options.getString(3));
        Phone.press("SELECT"); // the focus is on Preview
        // Three UPs from Preview at index 3 reach Sound at index 0.
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("SELECT"); // Sound
        assertFalse(options.isSelected(0));
        assertFalse(options.isSelected(3));
        Phone.press("SOFT2"); // OK
        Phone.waitFor(7);
        Phone.waitForScreen(PhotoGuessMenu.class);
        assertEquals(Player.PREFETCHED, Manager.last.getState()); // the music stopped
        Settings stored = new Settings();
        // load returns 0 when the record was read. Only indices 0 and 3 were toggled, so 1 and 2
        // stay on.
        assertEquals(0, stored.load());
        assertFalse(stored.getValue((byte) 0));
        assertTrue(stored.getValue((byte) 1));
        assertTrue(stored.getValue((byte) 2));
        assertFalse(stored.getValue((byte) 3));

        Phone.newGame(0);
        Phone.press("DOWN");
        Phone.press("SELECT"); // Sample pictures
        Phone.waitFor(22); // no preview
        Phone.press("SOFT2");
        Phone.waitFor(67);
        Phone.waitForScreen(PhotoGuessMenu.class);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT"); // Settings
        Phone.waitFor(10);
        Phone.waitForScreen(OptionsScreen.class);
        options = (List) Phone.current();
        assertEquals(3, options.size());
        Phone.press("SELECT"); // the focus is on Vibration
        assertFalse(options.isSelected(2));
        Phone.press("SOFT2"); // OK
        Phone.waitFor(67); // back in the game menu
        Phone.waitForScreen(PhotoGuessMenu.class);
        // Reloading the same object rereads the record. Vibration is now saved off, and Preview
        // keeps the value set in the main menu.
        assertEquals(0, stored.load());
        assertFalse(stored.getValue((byte) 2));
        assertFalse(stored.getValue((byte) 3));

        Phone.press("UP");
        Phone.press("UP");
        Phone.press("SELECT"); // Continue
        Phone.waitFor(22);
        byte[] tiles = MainController.gameSession.tiles.clone();
        int second = 1;
        // Finds the first later tile holding tile 0's value; for tiles 4,2,4 this gives second =
        // 2.
        while (tiles[second] != tiles[0])
            second++;
        Phone.press("5");
        Phone.moveTo(second);
        Phone.press("5"); // a pair
        assertEquals(-1, MainController.gameSession.tiles[second]);
        // A pair vibrates when vibration is on, so a count of 0 shows that the in-game change took
        // effect.
        assertEquals(0, PhoneDevice.vibrations);
    }
}
