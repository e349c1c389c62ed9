/*
 * Checks TileBoard's rules directly, flipping tiles by setting the cursor and calling flipTile
 * rather than by key presses. The board is the one the app made for New game, set once to level 0
 * and easy mode. newBoard clears loaded so the tiles are loaded and dealt again. Tests share the
 * static board and the static TileBoard.moves, so a test that changes the level or the preview
 * setting puts it back.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.PhoneDevice;

public class TileBoardTest {

    static TileBoard board;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");              // New game: the board is made, the difficulty menu shows
        Phone.waitFor(32);
        board = MainController.gameSession;
        board.setLevel((byte) 0);
        board.setSetType(GameConstants.modeEasy);
    }

    static void newBoard() {
        board.loaded = false;
        // loaded is cleared so that loadTileImages loads again; it returns 0 on success.
        assertEquals(0, board.loadTileImages());
        board.startGame();
    }

    static void flip(int i) {
        board.cursor = i;
        board.flipTile();
    }

    /** The other tile of the pair at i. */
    static int partner(int i) {
        for (int j = 0; j < board.tileCount; j++)
            if (j != i && board.tiles[j] == board.tiles[i])
                return j;
        throw new AssertionError("no partner for " + i);
    }

    @Test
    public void aMissPutsTheFirstTileBackAPairVanishesAndEmptySlotsAreNoPick() {
        newBoard();
        assertEquals(12, board.tileCount);
        // c is a tile other than a's partner b: 2 when b is 1, else 1. This makes flipping a and
        // then c a miss.
        int a = 0, b = partner(0), c = b == 1 ? 2 : 1;
        byte v = board.tiles[a], w = board.tiles[c];
        flip(a);
        // While a first tile is up, tiles holds -1 for it and its value sits in revealedValue.
        assertEquals(-1, board.tiles[a]);
        assertEquals(v, board.revealedValue);
        flip(c);
        assertEquals(1, TileBoard.moves);
        assertFalse(board.wasLastMatch());
        assertEquals(v, board.tiles[a]);
        assertEquals(w, board.tiles[c]);

        int vibrations = PhoneDevice.vibrations;
        flip(a);
        flip(a);                            // the first tile again: still waiting for the second
        assertEquals(1, TileBoard.moves);
        flip(b);
        assertTrue(board.wasLastMatch());
        assertEquals(2, TileBoard.moves);
        assertEquals(-1, board.tiles[a]);
        assertEquals(-1, board.tiles[b]);
        // A pair vibrates once.
        assertEquals(vibrations + 1, PhoneDevice.vibrations);

        int d = partner(c);
        flip(a);                            // a vanished tile is no first pick
        flip(c);
        flip(d);
        assertTrue(board.wasLastMatch());
        assertEquals(3, TileBoard.moves);
    }

    @Test
    public void aGameOfAnotherSizeIsSavedWhole() throws Exception {
        board.setSetName("Sample pictures");
        newBoard();
        assertEquals(0, board.saveSession());
        board.setLevel((byte) 2);
        try {
            newBoard();
            // The level 2 board differs in size from the one saved before, yet it reloads tile for
            // tile. The finally block restores level 0 so that later boards have 12 tiles.
            byte[] tiles = board.tiles.clone();
            assertEquals(0, board.saveSession());
            assertEquals(0, board.loadSession());
            assertArrayEquals(tiles, board.tiles);
        } finally {
            board.setLevel((byte) 0);
        }
    }

    /** Clears the board in pairs after the given number of misses. */
    static void play(int misses) {
        newBoard();
        // Same choice as in the first test: a tile that is not tile 0's partner.
        int miss = partner(0) == 1 ? 2 : 1;
        for (int i = 0; i < misses; i++) {
            flip(0);
            flip(miss);
        }
        for (int i = 0; i < board.tileCount; i++)
            if (board.tiles[i] != -1) {
                assertFalse(board.isComplete());
                int j = partner(i);
                flip(i);
                flip(j);
            }
        assertTrue(board.isComplete());
        // 12 tiles make 6 pairs, one move each, plus one move per miss, so play(3) ends at 9
        // moves.
        assertEquals(6 + misses, TileBoard.moves);
    }

    @Test
    public void theScoreLosesTwoPerExtraMoveFromALimitThatDoublesWithoutPreview() {
        play(3);
        // Six moves is the limit and each move over it costs 2, so 3 misses give 1000 - 6 = 994.
        assertEquals(1000 - 3 * 2, board.getScore());
        play(0);
        assertEquals(1000, board.getScore());
        // Index 3 is Preview. Turning it off doubles the base to 2000, so one miss gives 1998; it
        // is turned back on afterwards.
        board.task.app.getSettings().setValue((byte) 3, (byte) 0);
        play(1);
        assertEquals(2000 - 2, board.getScore());
        board.task.app.getSettings().setValue((byte) 3, (byte) 1);
    }

}
