package com.velrerix.photoguess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class ContinueTest {

    /** Continue with no saved game; then a medium board saved from the in-game menu and restored by Continue, and played to its end. */
    @Test
    public void continueRestoresTheSavedBoard() throws Exception {
        Phone.start();
        Phone.press("SELECT"); // Continue
        Phone.waitFor(23);
        // With no saved game, Continue shows this notice instead of a board.
        assertEquals("No saved game found.", ((Alert) Phone.current()).getString());
        Phone.press("SOFT1");
        Phone.waitFor(7);

        Phone.newGame(1); // Medium
        TileBoard board = Phone.samplePictures(true);
        byte[] tiles = board.tiles.clone();
        assertEquals(20, tiles.length); // 5x4
        int first = 0, second = 1;
        // Finds the tile matching tile 0, starting the search at tile 1.
        while (tiles[second] != tiles[first])
            second++;
        Phone.press("5");
        Phone.moveTo(second);
        Phone.press("5"); // a pair
        // The found pair is expected as -1 on the restored board.
        tiles[first] = tiles[second] = -1;
        // 7 or 8, whichever is not the pair's second tile.
        int turned = second == 7 ? 8 : 7;
        Phone.moveTo(turned);
        Phone.press("5"); // one tile turned, the save turns it back

        Phone.press("SOFT2");
        Phone.waitFor(67);
        Phone.press("DOWN");
        Phone.press("SELECT"); // Save
        Phone.waitFor(64);
        assertEquals("The game has been saved.", ((Alert) Phone.current()).getString());
        Phone.press("SOFT1");
        Phone.waitFor(67);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT"); // Exit
        Phone.waitFor(69);
        Phone.press("SOFT2"); // Yes: saved, so no save prompt
        Phone.waitFor(7);

        Phone.press("UP");
        Phone.press("UP");
        Phone.press("SELECT"); // Continue
        Phone.waitFor(22);
        board = MainController.gameSession;
        // Only the pair is gone; the single turned tile comes back covered.
        assertArrayEquals(tiles, board.tiles);
        // The cursor comes back on the turned tile.
        assertEquals(turned, board.cursor);
        // One move, the pair; the single turned tile adds none.
        assertEquals(1, TileBoard.moves);
        assertEquals(1, board.getLevel());
        assertEquals("Sample pictures", board.getSetName());

        Phone.findPairs();
        Phone.waitFor(25);
        // 2000 equals the Help screen's Medium maximum with preview.
        assertEquals(2000, board.getScore());
    }
}
