/*
 * Opens Help and About from the main menu of the emulated phone. Help is checked for the pairs and
 * maximum scores of each level; About is checked against the JAD's MIDlet-Version and for blue
 * text drawn into the bottom 12 pixel rows of its picture.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpAboutTest {

    /** Help with the numbers of the level table; About with "Ver." and the JAD's version drawn on the picture. */
    @Test
    public void helpAndAboutShow() throws Exception {
        Phone.start();
        for (int i = 0; i < 5; i++)
            Phone.press("DOWN");
        Phone.press("SELECT"); // Help
        Phone.waitFor(12);
        Phone.waitForScreen(Form.class);
        String help = ((StringItem) ((Form) Phone.current()).get(0)).getText();
        // Each level's maximum without preview is twice the one with preview: 2000 and 1000, 4000
        // and 2000, 6000 and 3000.
        assertTrue(help, help.contains("Easy level\nPairs: 6\nMax. score without preview: 2000\nMax. score with preview: 1000"));
        assertTrue(help, help.contains("Medium level\nPairs: 10\nMax. score without preview: 4000\nMax. score with preview: 2000"));
        assertTrue(help, help.contains("Hard level\nPairs: 15\nMax. score without preview: 6000\nMax. score with preview: 3000"));
        Phone.press("SOFT2"); // OK
        Phone.waitFor(7);
        Phone.waitForScreen(PhotoGuessMenu.class);

        Phone.press("DOWN");
        Phone.press("SELECT"); // About
        Phone.waitFor(14);
        Phone.waitForScreen(Form.class);
        Properties jad = new Properties();
        // The JAD in the working directory gives the version that AppMIDlet must report.
        jad.load(new FileInputStream("PhotoGuess.jad"));
        assertEquals(jad.getProperty("MIDlet-Version"), AppMIDlet.version);
        Image about = ((ImageItem) ((Form) Phone.current()).get(0)).getImage();
        int w = about.getWidth(), h = about.getHeight();
        int[] text = new int[w * 12];
        // Copies the bottom 12 rows, w pixels wide, into text with a row stride of w.
        about.getRGB(text, 0, w, 0, h - 12, w, 12);
        int blue = 0;
        for (int pixel : text)
            if ((pixel & 0xff) - (pixel >> 16 & 0xff) > 100)
                blue++;
        assertTrue(blue > 20); // the version line, drawn in blue over the blank placeholder
        Phone.press("SOFT2"); // OK
        Phone.waitFor(7);
    }
}
