/*
 * Builds a photo set from the phone's pictures through the game's screens, checks how it is
 * stored, then starts a game with it and checks the tile images. picture writes plain-coloured
 * JPEGs under Phone.home, and at, has, highlight and addPhoto wait on states and work on the
 * current list; PhotoSetNoticesTest uses the same helpers. Every list step waits for its state and
 * entry before pressing a key, because keys pressed during a screen change can be lost.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PhotoSetTest {

    /**
     * One colour per picture; the tiles are later matched back to these indices.
     */
    static final int[] COLOURS = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff, 0xffffff};

    /** Writes a plain-coloured JPEG into the phone's Pictures folder. */
    static void picture(String path, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        // Runs over all 64 × 48 = 3072 pixels; i % 64 gives the column and i / 64 the row, so i =
        // 130 is pixel (2, 2).
        for (int i = 0; i < 64 * 48; i++)
            image.setRGB(i % 64, i / 64, rgb);
        File file = new File(Phone.home, "0:/Pictures/" + path);
        // Makes the sub-folder for a path such as "Trip/5.jpg".
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
    }

    /** Waits for the state and for the current list (if any) to hold the entry, then lets the screen settle. */
    static void at(int state, String entry) throws Exception {
        Phone.waitFor(state);
        // Polls at most 100 times, 50 ms apart, about 5 s in all. It does not fail if the entry
        // never appears; the next choose or has call then decides the outcome.
        for (int n = 0; entry != null && n < 100 && !has(entry); n++)
            Thread.sleep(50);
        Thread.sleep(100);
    }

    static boolean has(String entry) {
        // The current screen must be a List, or the cast throws.
        List list = (List) Phone.current();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry))
                return true;
        return false;
    }

    /** Moves the list's selection to the entry without choosing it. */
    static void highlight(String entry) throws Exception {
        List list = (List) Phone.current();
        // Only DOWN is pressed, so the entry must lie at or below the current selection.
        while (!list.getString(list.getSelectedIndex()).equals(entry))
            Phone.press("DOWN");
    }

    static void addPhoto(String name) throws Exception {
        Phone.choose(name);
        // State 153 asks whether to add another photo.
        at(153, null);
        Phone.press("SOFT2"); // "add another photo?" yes: the folder of that photo again
    }

    /** New game, a set of photos from Pictures and a sub-folder of it, saved, then played with those photos as tiles. */
    @Test
    public void aSetOfThePhonesPicturesIsMadeSavedAndPlayed() throws Exception {
        Phone.start();
        for (int i = 0; i < 7; i++)
            picture(i == 5 ? "Trip/5.jpg" : i + ".jpg", COLOURS[i]);
        Phone.choose("New game");
        at(32, null);
        Phone.choose("Easy");
        at(27, "New set");
        Phone.choose("New set");
        at(96, null);
        Phone.type("Trip");
        Phone.press("SOFT2");
        at(100, "Add photo");
        Phone.choose("Add photo");
        at(151, "Trip/");
        Phone.choose("Trip/");
        at(151, "5.jpg");
        addPhoto("5.jpg");
        at(151, "5.jpg");
        Phone.press("SOFT1"); // up to Pictures
        at(151, "Trip/");
        // With 5.jpg this makes seven photos, one per colour.
        for (String name : new String[] {"0.jpg", "1.jpg", "2.jpg", "3.jpg", "4.jpg", "6.jpg"}) {
            addPhoto(name);
            at(151, "Trip/");
        }
        Phone.press("SOFT1");
        at(100, "6.jpg");
        // Choosing a photo in the set opens its preview form, state 202, with the image as item 1.
        Phone.choose("0.jpg");
        at(202, null);
        assertTrue(((javax.microedition.lcdui.Form) Phone.current()).get(1) instanceof ImageItem);
        Phone.press("SOFT2");
        at(100, "6.jpg");
        // Removing 6.jpg leaves six photos.
        highlight("6.jpg");
        Phone.press("SOFT2"); // remove the photo
        at(105, null);
        Phone.press("SOFT2");
        at(100, "5.jpg");
        assertTrue(!has("6.jpg"));
        Phone.press("SOFT1"); // back saves the set
        at(27, "Trip");

        RecordStore store = RecordStore.openRecordStore("pgTilesetRS", false);
        assertEquals(1, store.getNumRecords());
        // The record holds the set name, the photo count, then the photo paths in the order the
        // photos were added, so 5.jpg comes first.
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
        store.closeRecordStore();
        assertEquals("Trip", record.readUTF());
        // 7 photos added minus the one removed.
        assertEquals(6, record.readInt());
        assertEquals("0:/Pictures/Trip/5.jpg", record.readUTF());

        Phone.choose("Trip");
        Phone.waitFor(282); // the preview notice: the tiles are loaded
        Set<Integer> shown = new HashSet<Integer>();
        for (Object tile : MainController.gameSession.tileImages) {
            Image image = (Image) tile;
            int[] pixel = new int[1];
            // Only the centre pixel of each tile is sampled, away from any edge.
            image.getRGB(pixel, 0, 1, image.getWidth() / 2, image.getHeight() / 2, 1, 1);
            // Adds the absolute differences of the three channels; a sum below 24 allows for JPEG
            // colour drift. For example, red decoded as (250, 3, 2) gives 5 + 3 + 2 = 10 against
            // 0xff0000 and counts as index 0.
            for (int i = 0; i < COLOURS.length; i++)
                if (Math.abs((pixel[0] >> 16 & 255) - (COLOURS[i] >> 16)) + Math.abs((pixel[0] >> 8 & 255) - (COLOURS[i] >> 8 & 255))
                        + Math.abs((pixel[0] & 255) - (COLOURS[i] & 255)) < 24)
                    shown.add(i);
        }
        // Exactly indices 0 to 5: every photo kept appears as a tile, and the removed 6.jpg never
        // does.
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2, 3, 4, 5)), shown);
    }
}
