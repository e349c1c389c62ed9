/*
 * Checks the notices the photo-set screens show for an empty name, a set with too few photos, a
 * name already in use and a photo file that has gone, then deletes the set and checks that the
 * record store is empty. Everything runs in one test that relies on the order of its steps, using
 * the PhotoSetTest helpers to wait for states and list entries.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.velrerix.framework.utils.LocalizedStrings;

public class PhotoSetNoticesTest {

    /**
     * Picks the second entry of the soft-key menu of the dialog's other commands.
     */
    static void no() throws Exception {
        Phone.press("SOFT1"); // the menu of the dialog's other commands
        Phone.press("DOWN");
        Phone.press("SELECT");
    }

    /**
     * Waits for the notice state, checks the alert text, then dismisses it with SOFT2.
     */
    static void notice(int state, int text) throws Exception {
        PhotoSetTest.at(state, null);
        assertEquals(LocalizedStrings.getString(text), ((Alert) Phone.current()).getString());
        Phone.press("SOFT2");
    }

    /** An empty name, too few photos, a name in use, photos no longer readable, and deleting the set. */
    @Test
    public void setNoticesAndDeletingASet() throws Exception {
        // Starts on a new temp folder; Phone allows one start per JVM, so this test needs a JVM of
        // its own.
        Phone.start();
        PhotoSetTest.picture("0.jpg", 0xff0000);
        Phone.choose("New game");
        PhotoSetTest.at(32, null);
        Phone.choose("Easy");
        PhotoSetTest.at(27, "New set");
        Phone.choose("New set");
        PhotoSetTest.at(96, null);
        // Sending an empty name must show notice 155 and come back to the name screen, state 96.
        Phone.press("SOFT2");
        notice(234, 155);
        PhotoSetTest.at(96, null);
        Phone.type("Trip");
        Phone.press("SOFT2");
        PhotoSetTest.at(100, "Add photo");
        Phone.choose("Add photo");
        PhotoSetTest.at(151, "0.jpg");
        Phone.choose("0.jpg");
        PhotoSetTest.at(153, null);
        // Declining a second photo leaves the set with one photo, which brings the notice checked
        // next.
        no();
        PhotoSetTest.at(158, null);
        assertEquals(LocalizedStrings.getString(153), ((Alert) Phone.current()).getString());
        no(); // saved all the same
        PhotoSetTest.at(27, "Trip");

        Phone.choose("New set");
        PhotoSetTest.at(96, null);
        Phone.type("Trip");
        Phone.press("SOFT2");
        // A second set named "Trip" is refused with its own notice; SOFT1 then leaves the name
        // screen without saving.
        notice(198, 154);
        PhotoSetTest.at(96, null);
        Phone.press("SOFT1");
        PhotoSetTest.at(27, "Trip");

        // With its only photo file gone, opening the saved set must show notice 62 and stay on the
        // set list.
        new File(Phone.home, "0:/Pictures/0.jpg").delete();
        Phone.choose("Trip");
        notice(163, 62);
        PhotoSetTest.at(27, "Trip");

        PhotoSetTest.highlight("Trip");
        Phone.press("SOFT2"); // Delete
        PhotoSetTest.at(165, null);
        Phone.press("SOFT2");
        PhotoSetTest.at(27, "New set");
        assertTrue(!PhotoSetTest.has("Trip"));
        // Passing false opens only an existing store; it was created when "Trip" was saved.
        RecordStore store = RecordStore.openRecordStore("pgTilesetRS", false);
        assertEquals(0, store.getNumRecords());
        store.closeRecordStore();
    }
}
