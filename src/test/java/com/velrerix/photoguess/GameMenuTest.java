/*
 * End-to-end test of the in-game menu and the END key on an Easy board on the emulated phone. It
 * checks the right soft key's menu entries and that Continue keeps the board, visits Settings and
 * declines Exit, then quits with END twice: once declining the save offer, checked by the
 * game-session store not existing, and once accepting it, checked by one record in that store.
 * Each waitFor names the screen state the preceding key press must reach.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameMenuTest {

    /** The right soft key's menu (Continue, Settings, Exit declined) and the red key with the save offered before quitting, declined and accepted. */
    @Test
    public void inGameMenuAndRedKey() throws Exception {
        Phone.start();
        Phone.newGame(0);
        TileBoard board = Phone.samplePictures(true);
        // Moves off the first tile and turns one over, so the board has a state that Continue must
        // keep.
        Phone.press("RIGHT");
        Phone.press("5");
        // Taken after the tile is turned, so the check after Continue includes the turned tile.
        byte[] tiles = board.tiles.clone();

        Phone.press("SOFT2");
        Phone.waitFor(67);
        List menu = (List) Phone.current();
        String[] entries = new String[menu.size()];
        for (int i = 0; i < entries.length; i++)
            entries[i] = menu.getString(i);
        assertEquals(Arrays.asList("Continue", "Save", "Settings", "Show a friend", "Exit"), Arrays.asList(entries));
        Phone.press("SELECT"); // Continue
        Phone.waitFor(22);
        assertArrayEquals(tiles, board.tiles);

        Phone.press("SOFT2");
        Phone.waitFor(67);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT"); // Settings
        Phone.waitFor(10);
        // The settings list opened from the game has three entries.
        assertEquals(3, ((List) Phone.current()).size());
        Phone.press("SOFT2"); // OK
        Phone.waitFor(67);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT"); // Exit
        Phone.waitFor(69);
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("SELECT"); // No
        Phone.waitFor(67);
        // Four presses up from Exit lead back to Continue, the first of the five entries.
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("UP");
        Phone.press("SELECT"); // Continue
        Phone.waitFor(22);

        // END asks before quitting; No returns to the board at state 22.
        Phone.press("END");
        Phone.waitFor(69);
        assertEquals("Quit the game and return to the main menu?", ((Alert) Phone.current()).getString());
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("SELECT"); // No: back to the board
        Phone.waitFor(22);
        Phone.press("END");
        Phone.waitFor(69);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(71); // the game is not saved: save it first?
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("SOFT2"); // the menu's Select on No: the main menu, nothing saved
        Phone.waitFor(7);
        // Checked through the list of stores, because opening a missing store without create would
        // throw.
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("pgGameSessionRS"));

        Phone.newGame(0);
        Phone.samplePictures(true);
        Phone.press("5");
        Phone.press("END");
        Phone.waitFor(69);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(71);
        // Yes to the save offer writes the session and shows a notice at 64 before the main menu.
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(64);
        Phone.press("SOFT1");
        Phone.waitFor(7);
        // Exactly one record: the saved session.
        RecordStore store = RecordStore.openRecordStore("pgGameSessionRS", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
