package com.velrerix.photoguess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import phone.PhoneDevice;

public class GameTest {

    /** New game, Easy, Sample pictures, the preview, a whole board played by keys, the result, the bonus question, the extras menu. */
    @Test
    public void playsAnEasyBoardWithTheSamplePictures() throws Exception {
        Phone.start();
        Phone.newGame(0); // no saved set yet: through 159/160 to the photo-set list
        assertEquals("Sample pictures", ((List) Phone.current()).getString(1));
        TileBoard board = Phone.samplePictures(false); // the preview has uncovered every tile, then the board
        // More than 12 frames, so the preview ran before the board.
        assertTrue(board.frameCount > 12);
        byte[] tiles = board.tiles.clone();
        assertEquals(12, tiles.length); // 4x3
        assertEquals(0, board.cursor);

        // A round trip on the keypad that must bring the cursor back to 0.
        Phone.press("6");
        Phone.press("8");
        Phone.press("4");
        Phone.press("2");
        assertEquals(0, board.cursor);
        int other = 1;
        // The first tile that differs from tile 0, so the pair is a miss.
        while (tiles[other] == tiles[0])
            other++;
        Phone.press("5");
        Phone.moveTo(other);
        Phone.press("SELECT");
        assertArrayEquals(tiles, board.tiles); // two different tiles turn back
        // A miss does not vibrate.
        assertEquals(0, PhoneDevice.vibrations);

        Phone.findPairs();
        assertEquals(6, PhoneDevice.vibrations); // one per pair found (the vibration setting is on)
        Phone.waitFor(25); // the board is empty: the result screen
        // One move more than the 6 pairs: 1000 - 2 = 998.
        assertEquals(1000 - 2, board.getScore()); // 7 moves for 6 pairs

        Phone.press("SELECT");
        Phone.waitFor(108); // near the limit: the bonus question
        assertEquals("Your score: 998", ((StringItem) ((Form) Phone.current()).get(1)).getText());
        Phone.press("SOFT1"); // the menu of the other commands
        Phone.press("SELECT"); // No
        Phone.waitFor(110);
        assertEquals("Exit", ((List) Phone.current()).getString(((List) Phone.current()).size() - 1));
    }
}
