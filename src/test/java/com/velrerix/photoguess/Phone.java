package com.velrerix.photoguess;

import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: starts the MIDlet as README's start command does, headless, and presses the phone's keys. */
public class Phone {

    public static File home;

    /** Starts the game on a new phone folder (one start per test JVM). */
    public static File start() throws Exception {
        return start(Files.createTempDirectory("phone").toFile());
    }

    public static File start(File folder) throws Exception {
        home = folder;
        new File(home, "0:/Pictures").mkdirs();
        new File(home, "0:/Sounds").mkdirs();
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "--impl", "phone.PhoneFiles", "--propertiesjad",
                "PhotoGuess.jad", "--rms", "file", "com.velrerix.photoguess.AppMIDlet"});
        waitFor(7);
        return home;
    }

    /** Presses and releases a button of device.xml (UP, SELECT, SOFT1, SOFT2, END, 5, ...). */
    public static void press(String name) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton button = (J2SEButton) e.nextElement();
            if (button.getName().equals(name)) {
                input.buttonPressed(button, '\0');
                input.buttonReleased(button, '\0');
                Thread.sleep(150);
                return;
            }
        }
        fail("no button " + name);
    }

    /** Waits until the game's state machine is in the given state. */
    public static void waitFor(int state) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (MainController.state == state)
                return;
        fail("state " + MainController.state + " instead of " + state);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }
}
