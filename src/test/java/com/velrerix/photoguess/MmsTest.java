/*
 * Drives the running game through the Phone helper to send MMS messages, then reads each sent
 * message back from the outbox folder that PhoneMms writes. The phone folder is prepared once,
 * with two JPEGs and a saved high score, before the MIDlet starts, and every test first returns to
 * the main menu. Tests press keys, choose list entries and wait for numbered MainController
 * states. lastMessage and part then parse the newest message's index lines and load each part's
 * file. All tests share one running phone and one outbox, so counts and file checks must allow for
 * messages sent by the other tests.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.velrerix.framework.utils.LocalizedStrings;

import phone.PhoneFiles;
import phone.PhoneMms;

/** Jobs 10 and 12: the high score and photos (camera, My pictures) sent by MMS, read back from the phone's outbox. */
public class MmsTest {

    /**
     * Root of the phone's files: paths such as "0:/Pictures" are ordinary sub-folders beneath it,
     * and the tests read sent parts and taken photos from here.
     */
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        // The pictures are written before Phone.start, which only makes 0:/Pictures and 0:/Sounds
        // under the same folder, so the Holiday sub-folder and both files are already in place
        // when the game starts.
        home = Files.createTempDirectory("phone").toFile();
        new File(home, "0:/Pictures/Holiday").mkdirs();
        // A seeded colour, so the file is the same on every run; unless that value is 0, picture
        // draws the smooth per-column image rather than noise.
        picture(new File(home, "0:/Pictures/Holiday/beach.jpg"), 200, 150, new Random(1).nextInt());
        // Colour 0 selects noise, which the picture comment puts over 40 KB;
        // numberAndSizeAreChecked attaches this file.
        picture(new File(home, "0:/Pictures/big.jpg"), 400, 300, 0);
        Phone.start(home);
        // Saved through the running game; its name and score come back as "Name: Ann\nScore: 1234"
        // at the start of part 1 in highScoreGoesWithTheSplashPicture.
        new HighScoreStore().saveScore("Easy", 1234, "Ann");
    }

    /** A JPEG; a big one from noise (over 40 KB). */
    static void picture(File file, int w, int h, int colour) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Seed 2 makes the noise, and so the JPEG's size, the same on every run.
        Random noise = new Random(2);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++)
                image.setRGB(x, y, colour == 0 ? noise.nextInt() : colour + x);
        // ImageIO.write does not create folders; start has already made them with mkdirs.
        ImageIO.write(image, "jpg", file);
    }

    /** Each test starts at the main menu (state 6 shows it). */
    @Before
    public void mainMenu() throws Exception {
        // The state the last test ended in is passed as the one being left, so the reset works
        // from any screen; the menu is then reached as state 7.
        MainController.changeState((short) 6, MainController.state);
        Phone.waitFor(7);
    }

    @Test
    public void highScoreGoesWithTheSplashPicture() throws Exception {
        openHighScoreEditor();
        // The editor's image item is the picture that must come back unchanged as part 2 of the
        // message.
        Form editor = (Form) Phone.current();
        assertEquals(LocalizedStrings.getString(104), editor.get(0).getLabel());
        assertTrue(editor.get(1) instanceof ImageItem);
        Phone.press("SOFT1");
        assertTrue(menu().contains(LocalizedStrings.getString(15)));
        Phone.press("SOFT1");
        // This typed text becomes the last line of part 1, after the name and score lines.
        Phone.type("Beat that");
        Phone.press("SOFT2");
        Phone.waitFor(77);
        Form details = (Form) Phone.current();
        assertEquals(LocalizedStrings.getString(106), details.get(1).getLabel());
        // Compared as exact text, so any change to the splash picture or to the text part changes
        // the expected figure.
        assertEquals("7484 bytes", ((StringItem) details.get(2)).getText());
        // DOWN moves focus to the number field; otherwise the digits would not go into it.
        Phone.press("DOWN");
        Phone.type("01761234");
        Phone.press("SOFT2");
        Phone.waitFor(116);
        Phone.press("SOFT2");
        Phone.waitFor(35);
        assertEquals(LocalizedStrings.getString(112), ((Alert) Phone.current()).getString());
        // The newest outbox folder is the message just sent; element 0 is its "To:" line.
        String[] message = lastMessage();
        assertEquals("To: mms://01761234", message[0]);
        assertEquals("Name: Ann\nScore: 1234\nBeat that\n", new String(part(message, 1)));
        // splash.jpg is read from disk under home, so part 2 must be that file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(home, "0:/Pictures/splash.jpg").toPath()), part(message, 2));
    }

    @Test
    public void numberAndSizeAreChecked() throws Exception {
        openHighScoreEditor();
        Phone.press("SOFT1");
        // The menu entry checked in the first test leads to the picture list (state 357), where
        // the large noise picture is chosen.
        Phone.choose(LocalizedStrings.getString(15));
        Phone.waitFor(357);
        Phone.choose("big.jpg");
        Phone.waitFor(75);
        Phone.press("SOFT2");
        Phone.waitFor(77);
        // Taken before the refused sends. The outbox folder does not exist until some message has
        // been sent, and JUnit does not fix the test order, so 0 is used then.
        int sent = PhoneMms.outbox().exists() ? PhoneMms.outbox().list().length : 0;
        notice("", 112, 108);
        notice("0176", 359, 119);
        notice("*", 226, 114);
        // None of the three refused numbers may have written a message.
        assertEquals(sent, PhoneMms.outbox().exists() ? PhoneMms.outbox().list().length : 0);
        Phone.press("SOFT1");
        Phone.waitFor(75);
        Phone.press("SOFT1");
        // The menu entry with empty text leads back to state 38.
        Phone.choose("");
        Phone.waitFor(38);
        // phoneField is static on PhotoGuessForm, so this checks that the numbers typed above are
        // cleared rather than carried into the next send.
        assertEquals("", PhotoGuessForm.phoneField.getString());
    }

    /** Types into the number field, sends, and expects the notice, whose OK returns to the send form. */
    void notice(String number, int state, int text) throws Exception {
        Phone.press("DOWN");
        Phone.type(number);
        Phone.press("SOFT2");
        // A refused number leads to its own state with an alert, instead of the 116 that a valid
        // number reaches in the first test.
        Phone.waitFor(state);
        assertEquals(LocalizedStrings.getString(text), ((Alert) Phone.current()).getString());
        Phone.press("SOFT2");
        Phone.waitFor(77);
    }

    @Test
    public void cameraNoticeAndBackReturnToTheSourceMenu() throws Exception {
        openSourceMenu();
        // A static switch on the test's Manager makes opening the camera fail, which must show the
        // alert in state 262.
        Manager.cameraInUse = true;
        Phone.choose(LocalizedStrings.getString(73));
        Phone.waitFor(262);
        assertEquals(LocalizedStrings.getString(74), ((Alert) Phone.current()).getString());
        // Cleared before OK so the second attempt opens the camera, and so the other tests in this
        // JVM find it free.
        Manager.cameraInUse = false;
        Phone.press("SOFT2");
        Phone.waitFor(248);
        Phone.choose(LocalizedStrings.getString(73));
        Phone.waitFor(73);
        // Manager.last is the latest player created; it must be running while the camera view,
        // state 73, is shown.
        assertEquals(Player.STARTED, Manager.last.getState());
        Phone.press("END");
        Phone.waitFor(248);
        // Leaving with END must close the player as well as return to the source menu.
        assertEquals(Player.CLOSED, Manager.last.getState());
    }

    @Test
    public void photoFromTheCamera() throws Exception {
        openSourceMenu();
        Phone.choose(LocalizedStrings.getString(73));
        Phone.waitFor(73);
        // SELECT takes the picture; SOFT2 then accepts it and reaches the message text screen,
        // state 82.
        Phone.press("SELECT");
        Phone.waitFor(293);
        Phone.press("SOFT2");
        Phone.waitFor(82);
        sendPhoto("Cheese");
        // The pattern matches names of six digits, an underscore and six digits, so the fixed
        // names big.jpg and splash.jpg are skipped. Only this test presses SELECT in the camera
        // view, and the camera-notice test leaves it with END, so exactly one such file is
        // expected.
        File[] taken = new File(home, "0:/Pictures").listFiles((dir, name) -> name.matches("\\d{6}_\\d{6}\\.jpg"));
        assertEquals(1, taken.length);
        assertArrayEquals(Files.readAllBytes(taken[0].toPath()), part(lastMessage(), 2));
    }

    @Test
    public void photoFromMyPictures() throws Exception {
        openSourceMenu();
        Phone.choose(LocalizedStrings.getString(209));
        Phone.waitFor(258);
        // Folder entries end in "/"; choosing one lists that folder in the same state 258.
        Phone.choose("Holiday/");
        Phone.waitFor(258);
        Phone.choose("beach.jpg");
        Phone.waitFor(82);
        sendPhoto("Look");
        assertArrayEquals(Files.readAllBytes(new File(home, "0:/Pictures/Holiday/beach.jpg").toPath()), part(lastMessage(), 2));
    }

    void openHighScoreEditor() throws Exception {
        Phone.choose(LocalizedStrings.getString(4));
        // Path from the main menu to the high-score editor, state 75, shared by both high-score
        // tests. It passes through state 38, the state numberAndSizeAreChecked returns to at its
        // end.
        Phone.waitFor(36);
        Phone.press("SOFT2");
        Phone.waitFor(38);
        Phone.choose(LocalizedStrings.getString(143));
        Phone.waitFor(75);
    }

    /** The extras menu follows a finished game: entered here from a new game's difficulty menu. */
    void openSourceMenu() throws Exception {
        Phone.choose(LocalizedStrings.getString(3));
        Phone.waitFor(32);
        // Jumps straight to state 109, with 32 as the state being left, so no game has to be
        // played before the extras menu.
        MainController.changeState((short) 109, (short) 32);
        Phone.waitFor(110);
        Phone.choose(LocalizedStrings.getString(70));
        Phone.waitFor(248);
    }

    void sendPhoto(String text) throws Exception {
        Phone.type(text);
        Phone.press("SOFT2");
        // The typed text becomes the whole of part 1; unlike the high-score message, no name or
        // score lines are added.
        Phone.waitFor(84);
        Phone.press("DOWN");
        Phone.type("+4917");
        Phone.press("SOFT2");
        Phone.waitFor(169);
        Phone.press("SOFT2");
        Phone.waitFor(193);
        String[] message = lastMessage();
        assertEquals("To: mms://+4917", message[0]);
        assertEquals(text, new String(part(message, 1)));
        // PhoneFiles counts open file connections; 0 means every connection opened while picking
        // and sending the photo was closed again.
        assertEquals(0, PhoneFiles.openConnections);
    }

    static String menu() {
        List menu = (List) Phone.current();
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < menu.size(); i++)
            labels.append(menu.getString(i)).append('\n');
        // Labels are joined with line breaks, so contains() matches a label or any part of one.
        return labels.toString();
    }

    /** The index lines of the last message in the outbox, with its folder last. */
    static String[] lastMessage() throws Exception {
        // Message folders are named 1, 2, 3 and so on, so with three messages in the outbox this
        // reads folder "3". This holds only while the outbox contains nothing but those numbered
        // folders.
        File last = new File(PhoneMms.outbox(), String.valueOf(PhoneMms.outbox().list().length));
        String index = new String(Files.readAllBytes(new File(last, "message.txt").toPath()), "UTF-8");
        // The folder path becomes the last element only if message.txt ends with a line break;
        // part takes its folder from there.
        return (index + last).split("\n");
    }

    /** The bytes of part n (1, 2, ...), checked against the length the index gives. */
    static byte[] part(String[] message, int n) throws Exception {
        // Element 0 is the "To:" line and element 1 the line after it, so part 1 is at index 2 and
        // part 2 at index 3.
        String line = message[1 + n];
        // The file name is the rest of the line after "file=", whose five characters the + 5
        // skips.
        byte[] bytes = Files.readAllBytes(new File(message[message.length - 1], line.substring(line.indexOf("file=") + 5)).toPath());
        // The index must give the length as "; length=N;", with a field after it; the line itself
        // is used as the failure message.
        assertTrue(line, line.contains("; length=" + bytes.length + ";"));
        return bytes;
    }
}
