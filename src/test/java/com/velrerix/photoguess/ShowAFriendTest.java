/*
 * Tests the Show a friend screenshot browser against real files in the phone's home folder. A
 * class setup starts the phone and an easy game with the sample pictures. Before each test,
 * boardMenu brings back the in-game menu, and show() fills the save folder and opens Show a
 * friend. Tests run in name order because they share state: the showafriendFlag saved in a_ makes
 * later openings skip the intro. Each saved file holds "old" plus its name, so renumbering can be
 * traced by content.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.velrerix.framework.Settings;
import com.velrerix.framework.utils.LocalizedStrings;

import phone.PhoneFiles;

/** Job 11: Show a friend from the in-game menu of an easy game with the sample pictures (intro first, as on a new phone). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShowAFriendTest {

    /**
     * home comes from Phone.start. saved is the save folder, and temp is the capture that the
     * browser lists first.
     */
    static File home, saved, temp;

    @BeforeClass
    public static void newGame() throws Exception {
        home = Phone.start();
        saved = new File(home, "0:/Pictures/PhotoGuess/Screenshots/PhotoGuess");
        temp = new File(home, "0:/Pictures/PhotoGuess/Screenshots/temp/Screenshot.jpg");
        Phone.newGame(0);
        Phone.samplePictures(true);
        Phone.press("SOFT2");
        Phone.waitFor(67);
    }

    /** Each test starts with the in-game menu opened from the board. */
    @Before
    public void boardMenu() throws Exception {
        // Puts the controller in state 65, with the current state as the previous one, whatever
        // screen the last test ended on. It then continues to the board and reopens the menu.
        MainController.changeState((short) 65, MainController.state);
        Phone.waitFor(67);
        choose(1); // Continue
        Phone.waitFor(22);
        Phone.press("SOFT2");
        Phone.waitFor(67);
    }

    /** Puts PhotoGuess_<n>.jpg ("old<n>") or the named files alone in the save folder, then Show a friend. */
    static void show(String... names) throws Exception {
        files(names);
        choose(88);
    }

    /**
     * Waits for a List and picks by localized text, so entry is a LocalizedStrings id, not a list
     * position.
     */
    static void choose(int entry) throws Exception {
        Phone.waitForScreen(List.class);
        Phone.choose(LocalizedStrings.getString(entry));
    }

    static void files(String... names) throws Exception {
        // mkdirs comes first because listFiles returns null for a folder that does not exist.
        saved.mkdirs();
        for (File f : saved.listFiles())
            f.delete();
        for (String name : names)
            Files.write(new File(saved, name.matches("\\d+") ? "PhotoGuess_" + name + ".jpg" : name).toPath(), ("old" + name).getBytes());
    }

    static String[] saved() {
        String[] names = saved.list();
        // File.list gives no fixed order, so the names are sorted before comparing.
        Arrays.sort(names);
        return names;
    }

    static String content(int n) throws Exception {
        return new String(Files.readAllBytes(new File(saved, "PhotoGuess_" + n + ".jpg").toPath()));
    }

    static void options(int entry) throws Exception {
        // Waits for the browser, opens its option menu with the right soft key and picks the given
        // entry there.
        Phone.waitFor(118);
        Phone.press("SOFT2");
        Phone.waitFor(138);
        choose(entry);
    }

    @Test
    public void a_captureWithTheIntroOnlyTheFirstTime() throws Exception {
        show();
        Phone.waitFor(121);
        assertTrue(temp.length() > 0);
        assertEquals(0, PhoneFiles.openConnections);
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("UP");
        // Two steps down and one step up leave the view scrolled by one.
        assertEquals(1, PhotoView.scrollOffset);
        Settings stored = new Settings();
        stored.load();
        assertTrue(stored.showafriendFlag);
        Phone.press("SOFT2");
        Phone.waitFor(118);
        assertEquals(Arrays.asList("Screenshot.jpg"), PhotoView.entries);
        Phone.press("END");
        Phone.waitFor(67);
        choose(88);
        Phone.waitFor(118); // no intro: the first key would be needed to leave it
    }

    @Test
    public void b_browseInNumberOrderAndDetails() throws Exception {
        show("2", "0", "3", "1", "4", "5", "6");
        Phone.waitFor(118);
        // Saved files come in number order after the capture, whatever order they were written in.
        assertEquals(Arrays.asList("Screenshot.jpg", "PhotoGuess_0.jpg", "PhotoGuess_1.jpg", "PhotoGuess_2.jpg", "PhotoGuess_3.jpg",
                "PhotoGuess_4.jpg", "PhotoGuess_5.jpg", "PhotoGuess_6.jpg"), PhotoView.entries);
        Phone.press("DOWN");
        Phone.press("DOWN");
        // DOWN, DOWN, UP ends on the second entry, PhotoGuess_0.jpg. The pause lets
        // ScreenshotManager reach that entry before lastName is read.
        Phone.press("UP");
        Thread.sleep(300);
        assertEquals("PhotoGuess_0.jpg", ScreenshotManager.lastName);
        Phone.press("SELECT");
        Phone.waitFor(218); // the details screen was drawn
        Phone.press("SOFT2");
        Phone.waitFor(118);
    }

    @Test
    public void c_saveNumbersAfterTheHighest() throws Exception {
        show("0", "1", "2", "3", "4", "5", "6");
        options(93);
        Phone.waitFor(143);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(118);
        // With 0 to 6 taken, the copy of the capture gets the next number, 7, and PhotoGuess_6.jpg
        // keeps its content.
        assertArrayEquals(Files.readAllBytes(temp.toPath()), Files.readAllBytes(new File(saved, "PhotoGuess_7.jpg").toPath()));
        assertEquals("old6", content(6));
        assertEquals("PhotoGuess_0.jpg", PhotoView.entries.firstElement());
        assertEquals("PhotoGuess_7.jpg", PhotoView.entries.lastElement());
        assertEquals(0, PhoneFiles.openConnections);
    }

    @Test
    public void d_deleteRenumbersTheRestFromZero() throws Exception {
        show("0", "1", "2", "3", "4", "5", "6");
        Phone.waitFor(118);
        Phone.press("DOWN"); // PhotoGuess_0
        options(94);
        Phone.waitFor(207);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(118);
        // Deleting PhotoGuess_0 leaves six files shifted down by one: PhotoGuess_0 now holds
        // "old1" and PhotoGuess_5 holds "old6".
        assertEquals(6, saved.list().length);
        for (int n = 0; n < 6; n++)
            assertEquals("old" + (n + 1), content(n));
        assertEquals(0, PhoneFiles.openConnections);
    }

    @Test
    public void e_deleteAllAsksAboutOtherFilesThenTheFolderIsEmpty() throws Exception {
        // Two game files plus two others, and Delete all asks about each of the other two.
        show("0", "1", "holiday.jpg", "notes.txt");
        options(95);
        Phone.waitFor(214);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(216);
        String first = ((Alert) Phone.current()).getString();
        Phone.press("SOFT2"); // delete it
        Phone.waitFor(216);
        Phone.press("SOFT1");
        Phone.choose("No"); // keep the other one
        Phone.waitFor(67);
        String[] kept = saved();
        assertEquals(1, kept.length);
        // The first question named the file that was deleted, so the file kept is the other one.
        assertFalse(first.startsWith(kept[0]));
        assertFalse(temp.exists());
        choose(88);
        Phone.waitFor(134);
        // With only the other file left and the capture gone, opening Show a friend again shows
        // the alert with text 148.
        assertEquals(LocalizedStrings.getString(148), ((Alert) Phone.current()).getString());
    }

    @Test
    public void f_deleteAllAfterTheOtherFilesWentEndsInTheMenu() throws Exception {
        // The first Delete all also removes notes.txt. The second one then has no other file to
        // ask about and goes straight to the menu.
        show("0", "notes.txt");
        options(95);
        Phone.waitFor(214);
        Phone.press("SOFT2");
        Phone.waitFor(216);
        Phone.press("SOFT2");
        Phone.waitFor(67);
        // Called by hand because JUnit runs it only before each test, not in the middle of one.
        boardMenu();
        show("0");
        options(95);
        Phone.waitFor(214);
        Phone.press("SOFT2");
        Phone.waitFor(67);
        assertEquals(0, saved.list().length);
    }

    @Test
    public void g_sendTheScreenshotByMms() throws Exception {
        show();
        Phone.waitFor(118);
        Phone.press("SOFT1");
        Phone.waitFor(89);
        Phone.type("Look");
        Phone.press("SOFT2");
        Phone.waitFor(91);
        Phone.press("SOFT2"); // no number yet
        Phone.waitFor(192);
        Phone.press("SOFT2");
        Phone.waitFor(91);
        Phone.press("DOWN");
        Phone.type("5551234");
        Phone.press("SOFT2");
        Phone.waitFor(171);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(118);
        // The sent message's first line is its address, part 1 is the typed text and part 2 is the
        // capture's bytes.
        String[] message = MmsTest.lastMessage();
        assertEquals("To: mms://5551234", message[0]);
        assertEquals("Look", new String(MmsTest.part(message, 1)));
        assertArrayEquals(Files.readAllBytes(temp.toPath()), MmsTest.part(message, 2));
    }

    @Test
    public void h_tooBigToSend() throws Exception {
        files();
        MmsTest.picture(new File(saved, "PhotoGuess_0.jpg"), 400, 300, 0);
        choose(88);
        Phone.waitFor(118);
        Phone.press("DOWN");
        Thread.sleep(300);
        Phone.press("SOFT1");
        Phone.waitFor(89);
        Phone.press("SOFT2");
        Phone.waitFor(91);
        Phone.press("DOWN");
        Phone.type("5551234");
        Phone.press("SOFT2");
        // Instead of the confirmation that g_ reaches, sending this picture leads to screen 289,
        // which is left with the right soft key.
        Phone.waitFor(289);
        Phone.press("SOFT2");
        Phone.waitFor(118);
    }
}
