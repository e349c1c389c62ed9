package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

import com.velrerix.framework.utils.LocalizedStrings;

/**
 * Two players over Bluetooth. Phone A, the host ("Create game"), runs in this JVM; phone B, the joiner
 * ("Join game"), is a RemotePhone in a second JVM; the air between them is phone.Air, started here.
 */
public class TwoPlayersTest {

    /**
     * A cleared 30-tile board as Arrays.toString prints it with the spaces removed,
     * "[-1,-1,...,-1]". Every comparison strips spaces the same way.
     */
    private static final String EMPTY = Arrays.toString(new byte[30]).replace("0", "-1").replace(" ", "");

    private Process phoneB;
    private int cursorB;
    private BufferedReader fromB;
    private PrintWriter toB;

    @Test
    public void createJoinPlayARoundRestartPlayAgainAndQuit() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, and it is closed at once so Air can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        phone.Air.main(new String[] {"--port", "" + port});
        List<String> java = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path")));
        // B gets these as -D flags and A as system properties, so both BlueCove emulator stacks
        // reach the same Air registry.
        for (String p : new String[] {"bluecove.stack=emulator", "bluecove.emu.rmiRegistryHost=127.0.0.1", "bluecove.emu.rmiRegistryPort=" + port}) {
            java.add("-D" + p);
            System.setProperty(p.split("=")[0], p.split("=")[1]);
        }
        java.add(RemotePhone.class.getName());
        // B's errors go to a temporary log, so only command answers arrive on its stdout.
        phoneB = new ProcessBuilder(java).redirectError(File.createTempFile("phoneB", ".log")).start();
        fromB = new BufferedReader(new InputStreamReader(phoneB.getInputStream()));
        // Autoflush sends each command to B at once.
        toB = new PrintWriter(phoneB.getOutputStream(), true);
        Phone.start();
        // Reads B's first ok line, so that each later answer pairs with its own command.
        answerOfB();

        // A creates a game and waits; B searches, lists A, picks it; A declines and both return to the menu
        Phone.choose("Two players");
        Phone.waitFor(34);
        Phone.choose("Create game");
        Phone.waitFor(310);
        b("choose Two players");
        b("wait 34");
        b("choose Join game");
        // B's device list must show A's Bluetooth friendly name.
        assertTrue(b("wait 296").contains("[" + LocalDevice.getLocalDevice().getFriendlyName() + "]"));
        b("press SELECT");
        Phone.waitFor(319);
        Phone.press("SOFT1");
        Phone.waitForScreen(javax.microedition.lcdui.List.class);
        Phone.choose("No");
        b("wait 34");
        Phone.waitFor(34);

        // B joins again and A accepts: the game starts on both with the same board
        Phone.choose("Create game");
        Phone.waitFor(310);
        b("choose Join game");
        b("wait 296");
        b("press SELECT");
        Phone.waitFor(319);
        Phone.press("SOFT2");
        inStep();

        // two turns, each a pair (the player goes on) and a miss (the turn passes)
        for (int turn = 0; turn < 2; turn++) {
            // State 324 marks A's turn, as play uses it.
            boolean aOnTurn = MainController.state == 324;
            play(true);
            inStep();
            play(false);
            inStep();
            // A pair keeps the turn and a miss passes it, so after each round the turn has changed
            // sides.
            assertEquals(!aOnTurn, MainController.state == 324);
        }
        // After one pair each, both counts read 1.
        assertEquals("1:1", MainController.gameSession.task.getIndex() + ":" + MainController.gameSession.currentTask.getIndex());

        // B asks to restart from the game menu, A agrees: both start over on a new board from 0:0
        b("press SOFT2");
        b("wait 67");
        b("choose Restart");
        b("wait 339");
        b("press SOFT2");
        Phone.waitFor(371);
        Phone.press("SOFT2");
        inStep();
        // On the new board B's cursor is back at 0. A's cursor is read from the board itself.
        cursorB = 0;
        assertEquals("0:0", MainController.gameSession.task.getIndex() + ":" + MainController.gameSession.currentTask.getIndex());

        // the round to its end: the result on both, one winner
        while (!Arrays.toString(MainController.gameSession.tiles).replace(" ", "").equals(EMPTY)) {
            play(true);
            inStep();
        }
        Phone.waitForScreen(PhotoGuessForm.class);
        String resultB = b("wait 335");
        TileBoard board = MainController.gameSession;
        assertTrue(resultB, resultB.contains(" board " + board.currentTask.getIndex() + ":" + board.task.getIndex() + " "));
        String won = LocalizedStrings.getString(193);
        // Exactly one of the two results contains the win string.
        assertNotEquals(((StringItem) ((Form) Phone.current()).get(0)).getText().contains(won), resultB.contains(won));

        // both play again: a new board on both
        Phone.press("SOFT2");
        b("press SOFT2");
        inStep();
        // No -1 is left, so every tile on the new board is hidden.
        assertFalse(Arrays.toString(MainController.gameSession.tiles).contains("-1"));

        // A quits with the red key: A returns to the menu, B is told
        Phone.press("END");
        Phone.press("SOFT2");
        Phone.waitFor(34);
        assertTrue(b("wait 343").contains(LocalizedStrings.getString(197)));

        // B joins A's still open game while A is in the main menu: B is told the connection was lost, A stays
        b("press SOFT2");
        Phone.press("SOFT1");
        Phone.waitFor(7);
        b("wait 7");
        b("choose Two players");
        b("wait 34");
        b("choose Join game");
        b("wait 296");
        b("press SELECT");
        b("wait 344");
        assertEquals(7, MainController.state);
    }

    /** The player on turn flips a pair (true) or two different tiles (false), the nearest ones to its cursor. */
    private void play(boolean pair) throws Exception {
        // A's cursor comes from the board. B's is cursorB, which only moves with the picks sent to
        // B.
        boolean a = MainController.state == 324;
        // i is the hidden tile nearest the cursor; j is the tile nearest i that matches it, or
        // does not.
        int i = nearest(a ? MainController.gameSession.cursor : cursorB, -1, true), j = nearest(i, i, pair);
        if (a)
            RemotePhone.pick(i, j);
        else
            b("pick " + i + " " + (cursorB = j));
    }

    /** The hidden tile nearest to the given one (in key presses) that is (or is not) like tile "like" (-1: any). */
    private int nearest(int from, int like, boolean same) {
        byte[] tiles = MainController.gameSession.tiles;
        int best = -1;
        for (int t = 0; t < tiles.length; t++)
            if (tiles[t] != -1 && t != like && (like < 0 || (tiles[t] == tiles[like]) == same)
                    && (best < 0 || Math.abs(t / 6 - from / 6) + Math.abs(t % 6 - from % 6) < Math.abs(best / 6 - from / 6) + Math.abs(best % 6 - from % 6)))
                best = t;
        return best;
    }

    /** Waits until both phones show the same board and scores, and it is the turn of one of them (or the board is empty). */
    private void inStep() throws Exception {
        String a = null, remote = null;
        // Polls every 100 ms for up to 10 s. B's state line starts with its state and must end
        // with the same counts and board as A's.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            TileBoard board = MainController.gameSession;
            a = " board " + board.currentTask.getIndex() + ":" + board.task.getIndex() + " " + Arrays.toString(board.tiles).replace(" ", "");
            remote = b("state");
            // One phone in 324 and the other in 327 means both agree whose turn it is.
            if (remote.endsWith(a) && (MainController.state == 324 && remote.startsWith("327 ") || MainController.state == 327 && remote.startsWith("324 ")
                    || a.endsWith(EMPTY)))
                return;
        }
        fail("A: " + MainController.state + a + ", B: " + remote);
    }

    /** Sends a line to phone B and returns its answer. */
    private String b(String command) throws Exception {
        toB.println(command);
        return answerOfB();
    }

    /**
     * Other output from B is skipped. A fail line, or B ending, fails the test.
     */
    private String answerOfB() throws Exception {
        for (String line; (line = fromB.readLine()) != null;)
            if (line.startsWith("ok "))
                return line.substring(3);
            else if (line.startsWith("fail "))
                fail("phone B: " + line);
        fail("phone B has ended");
        return null;
    }

    @After
    public void stopPhoneB() {
        // phoneB is null when the test failed before starting B.
        if (phoneB != null)
            phoneB.destroy();
    }
}
