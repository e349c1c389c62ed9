package com.velrerix.photoguess;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.InputMethod;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: starts the MIDlet as README's start command does, headless, and presses the phone's keys. */
public class Phone {

    public static File home;

    /** The JAD the game starts with (a test may write its own, e.g. to point PhotoGuess-Server elsewhere). */
    public static String jad = "PhotoGuess.jad";

    /** Starts the game on a new phone folder (one start per test JVM). */
    public static File start() throws Exception {
        // MainController is static, so a JVM can run only one game; a second start is not
        // supported.
        return start(Files.createTempDirectory("phone").toFile());
    }

    public static File start(File folder) throws Exception {
        home = folder;
        new File(home, "0:/Pictures").mkdirs();
        new File(home, "0:/Sounds").mkdirs();
        // Set before the emulator starts, so the emulator sees the phone folder as the user's
        // home.
        System.setProperty("user.home", home.getPath());
        // With the system class loader, the MIDlet's classes are the ones the tests read, such as
        // MainController.state.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "--impl", "phone.PhoneFiles", "--impl", "phone.PhoneMms", "--propertiesjad",
                jad, "--rms", "file", "com.velrerix.photoguess.AppMIDlet"});
        waitFor(7);
        return home;
    }

    /** Presses and releases a button of device.xml (UP, SELECT, SOFT1, SOFT2, END, 5, ...). */
    public static void press(String name) throws Exception {
        // Settling first makes the key reach the screen now shown, not the one before it.
        settle();
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                // a soft key of a screen (not of the full-screen canvas) fires the command the phone has put on it
                for (long end = System.currentTimeMillis() + 3000; button instanceof SoftButton && ((SoftButton) button).getCommand() == null
                        && !DeviceFactory.getDevice().getDeviceDisplay().isFullScreenMode() && System.currentTimeMillis() < end;)
                    Thread.sleep(20);
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                // This gives the game time to handle the key before the next press.
                Thread.sleep(150);
                return;
            }
        }
        fail("no button " + name);
    }

    /**
     * Waits until the phone has handled the screen events queued so far, and those that they queue (showing a
     * screen focuses its field and gives its commands to the soft keys).
     */
    private static void settle() throws Exception {
        // callSerially runs after the events already queued, so round one waits for those and
        // round two for the events they queued.
        for (int round = 0; round < 2; round++) {
            java.util.concurrent.CountDownLatch handled = new java.util.concurrent.CountDownLatch(1);
            javax.microedition.lcdui.Display.getDisplay(MainController.midlet).callSerially(handled::countDown);
            // A timeout is not a failure here; the caller carries on after 5 s.
            handled.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    /** Waits until the game's state machine is in the given state. */
    public static void waitFor(int state) throws Exception {
        // The state is polled every 20 ms for up to 20 s; the failure message names the state
        // reached.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (MainController.state == state)
                return;
        fail("state " + MainController.state + " instead of " + state);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * Types text into the focused text field as the PC keyboard does in the emulator window (the keypad's
     * multi-tap types nothing into a phone-number field in MicroEmulator 2.0.4).
     */
    public static void type(String text) throws Exception {
        settle();
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (char c : text.toCharArray()) {
            J2SEButton key = null;
            for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements() && key == null;) {
                J2SEButton button = (J2SEButton) e.nextElement();
                // The key is found by its lower-case letter, but c itself is sent, so upper case
                // is kept.
                if (button.isChar(Character.toLowerCase(c), InputMethod.INPUT_ABC_LOWER))
                    key = button;
            }
            input.buttonPressed(key, c);
            input.buttonReleased(key, c);
            Thread.sleep(50);
        }
    }

    /** Moves the frame on the game board to the given tile with the arrow keys. */
    public static void moveTo(int tile) throws Exception {
        TileBoard board = MainController.gameSession;
        int columns = GameConstants.levelTable[board.getLevel()][0];
        // Rows first (cursor / columns is the row), then columns. With 4 columns, going from 1 to
        // 10 takes DOWN twice to 9, then RIGHT once.
        while (board.cursor / columns < tile / columns)
            press("DOWN");
        while (board.cursor / columns > tile / columns)
            press("UP");
        while (board.cursor < tile)
            press("RIGHT");
        while (board.cursor > tile)
            press("LEFT");
    }

    /** Moves the selection of the current list to the entry with this text and presses the centre key. */
    public static void choose(String entry) throws Exception {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        int target = 0;
        // The entry must be in the list, or getString fails once target runs past the end.
        while (!list.getString(target).equals(entry))
            target++;
        while (list.getSelectedIndex() < target)
            press("DOWN");
        while (list.getSelectedIndex() > target)
            press("UP");
        press("SELECT");
    }

    /** Waits until the phone shows a screen of this type (a state can be entered just before its screen is shown). */
    public static void waitForScreen(Class type) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (type.isInstance(current()))
                return;
        fail(current() + " instead of a " + type.getName());
    }

    /** Main menu -> New game -> the level (0 Easy, 1 Medium, ...): the list of photo sets (state 27). */
    public static void newGame(int level) throws Exception {
        waitForScreen(javax.microedition.lcdui.List.class);
        choose("New game");
        waitFor(32);
        for (int i = 0; i < level; i++)
            press("DOWN");
        press("SELECT");
        waitFor(27);
    }

    /** Sample pictures from the list of photo sets, OK to the preview notice, the preview (ended by the red key if end): the board. */
    public static TileBoard samplePictures(boolean end) throws Exception {
        press("DOWN");
        press("SELECT");
        // The preview notice is state 282; SOFT1 is repeated until the game leaves it.
        waitFor(282);
        waitForScreen(javax.microedition.lcdui.Alert.class);
        pressUntil("SOFT1", () -> MainController.state != 282);
        if (end) {
            // The preview (277) runs until the red key ends it.
            waitFor(277);
            press("END");
        }
        waitFor(22);
        return MainController.gameSession;
    }

    /** Turns every pair left on the board, one pair after the other, with the arrow keys and 5. */
    public static void findPairs() throws Exception {
        // A copy, so pairs can be marked done (-1) here without touching the board; tiles already
        // -1 are skipped.
        byte[] tiles = MainController.gameSession.tiles.clone();
        for (int i = 0; i < tiles.length; i++)
            for (int j = i + 1; j < tiles.length && tiles[i] >= 0; j++)
                if (tiles[j] == tiles[i]) {
                    TileBoard board = MainController.gameSession;
                    final int first = i, second = j;
                    moveTo(i);
                    // A turned tile reads -1 on the board, which shows the key was taken.
                    pressUntil("5", () -> board.tiles[first] == -1);
                    moveTo(j);
                    pressUntil("5", () -> board.tiles[second] == -1);
                    tiles[j] = -1;
                }
    }

    /** Presses the button until the game has taken it (keys are dropped while the game changes state), three times at most. */
    public static void pressUntil(String name, java.util.function.BooleanSupplier taken) throws Exception {
        // There are three presses at most, each followed by up to 3 s of waiting.
        for (int tries = 0; tries < 3; tries++) {
            press(name);
            for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
                if (taken.getAsBoolean())
                    return;
        }
        fail(name + " not taken in state " + MainController.state);
    }
}
