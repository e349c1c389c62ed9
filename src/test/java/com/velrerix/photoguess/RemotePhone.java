package com.velrerix.photoguess;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * A second phone in its own JVM (MainController is static: one phone per JVM), started headless and
 * driven by lines on stdin: "press KEY...", "choose LIST ENTRY", "pick TILE TILE" (on its turn), "wait
 * STATE", "state". Each line is answered on stdout by "ok STATE SCREEN-TEXT [board MINE:THEIRS
 * TILES]" or "fail WHY ...".
 */
public class RemotePhone {

    public static void main(String[] args) throws Exception {
        Phone.start();
        System.out.println("ok " + describe());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // One command per line, until stdin closes.
        for (String line; (line = in.readLine()) != null;) {
            // Words are split on runs of spaces, and surrounding spaces are dropped.
            String[] w = line.trim().split(" +");
            try {
                if (w[0].equals("choose"))
                    Phone.choose(line.trim().substring(7));
                // Only press, pick and wait use the words; for choose this loop does nothing.
                for (int i = 1; i < w.length; i++)
                    if (w[0].equals("press"))
                        Phone.press(w[i]);
                    else if (w[0].equals("pick"))
                        pick(Integer.parseInt(w[i]), Integer.parseInt(w[++i]));
                    else if (w[0].equals("wait")) {
                        Phone.waitFor(Integer.parseInt(w[i]));
                        Thread.sleep(300); // for the state's screen to be shown
                    }
                System.out.println("ok " + describe());
            } catch (Throwable e) {
                // A failure is answered too, so every line gets one answer.
                System.out.println("fail " + e.getMessage() + " " + describe());
            }
        }
        // System.exit ends the JVM whatever threads the emulator still runs.
        System.exit(0);
    }

    /** On this phone's turn, flips tiles i and j, and waits until the game has taken the move. */
    static void pick(int i, int j) throws Exception {
        Phone.waitFor(324);
        TileBoard b = MainController.gameSession;
        Phone.moveTo(i);
        Phone.pressUntil("SELECT", () -> b.tiles[i] == -1);
        Phone.moveTo(j);
        // After the second tile the game can leave state 324 before the tile reads -1, so either
        // counts as taken.
        Phone.pressUntil("SELECT", () -> MainController.state != 324 || b.tiles[j] == -1);
        until(() -> MainController.state == 327 || b.tiles[j] == -1 && MainController.state != 329 && MainController.state != 330);
    }

    private static void until(BooleanSupplier done) throws Exception {
        // Allows 10 s; the AssertionError is caught in main and answered as "fail".
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the move was not taken, state " + MainController.state);
    }

    static String describe() {
        Displayable d = Phone.current();
        String s = MainController.state + " " + (d == null ? "-" : d.getTitle());
        if (d instanceof List)
            for (int i = 0; i < ((List) d).size(); i++)
                s += " [" + ((List) d).getString(i) + "]";
        for (int i = 0; d instanceof Form && i < ((Form) d).size(); i++)
            s += " " + ((StringItem) ((Form) d).get(i)).getText().trim();
        if (d instanceof Alert)
            s += " " + ((Alert) d).getString().replace('\n', ' ');
        TileBoard b = MainController.gameSession;
        // Spaces are removed from the tiles so they stay one word, for example [0,-1,3].
        if (b != null && b.tiles != null && b.currentTask != null)
            s += " board " + b.task.getIndex() + ":" + b.currentTask.getIndex() + " " + Arrays.toString(b.tiles).replace(" ", "");
        return s;
    }
}
