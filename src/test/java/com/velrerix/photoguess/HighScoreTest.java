/*
 * Tests the high-score features on the emulated phone against a ScoreServer on a port the system
 * picks. The methods run in name order and share one started phone and server, so each begins on
 * the screen the previous one left and relies on its data: no score yet, a saved best, an online
 * submit, server refusals and a stopped server, then a reset. The phone reaches the server through
 * a rewritten copy of the JAD.
 */
package com.velrerix.photoguess;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import phone.ScoreServer;

/** Job 9, tried in order as a new user would, against the score server stand-in on a free port. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

    /**
     * One server for the whole class; test d stops it, so no later test gets answers.
     */
    static ScoreServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, read back with port().
        server = new ScoreServer(0);
        File jad = File.createTempFile("photoguess", ".jad");
        // A temporary JAD with the server address swapped for the chosen port, since the phone
        // takes that address from the JAD.
        Files.write(jad.toPath(), new String(Files.readAllBytes(new File("PhotoGuess.jad").toPath()))
                .replace("127.0.0.1:8089", "127.0.0.1:" + server.port()).getBytes());
        Phone.jad = jad.getPath();
        Phone.start();
    }

    static String text() {
        return ((Alert) Phone.current()).getString();
    }

    static String line(int item) {
        StringItem s = (StringItem) ((Form) Phone.current()).get(item);
        // Joins label and text because a screen row may carry part of its line in the label; a
        // null label counts as empty.
        return (s.getLabel() != null ? s.getLabel() : "") + s.getText();
    }

    /** Main menu -> High scores -> Send -> Submit online -> Yes. */
    static void submitOnline() throws Exception {
        // Waits at each screen's state number: the name form at 36, the send screen at 38, the
        // submit question at 57, then presses Yes.
        Phone.press("SELECT");
        Phone.waitFor(36);
        Phone.press("SOFT2");
        Phone.waitFor(38);
        Phone.press("SELECT");
        Phone.waitFor(57);
        Phone.press("SOFT2");
    }

    /** A request of another phone (or of this one earlier), as ServerClient sends it. */
    static void get(String request) throws Exception {
        // The reply is closed unread, since only the server's side effect matters.
        new URL("http://127.0.0.1:" + server.port() + "/hs/" + request + "&appid=x").openStream().close();
    }

    @Test
    public void a_noScoreYetSaysSo() throws Exception {
        // Three presses down from the first entry reach High scores.
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor(30);
        assertEquals("There is no high score yet. Finish a game first.", text());
        Phone.press("SOFT2");
        Phone.waitFor(7);
    }

    @Test
    public void b_aNewBestAfterAGameIsSavedWithLevelAndName() throws Exception {
        Phone.newGame(0);
        TileBoard board = Phone.samplePictures(false);
        Phone.findPairs();
        Phone.waitFor(25);
        int score = board.getScore();
        Phone.press("SELECT");
        Phone.waitFor(108);                             // the bonus question: No
        Phone.press("SOFT1");
        Phone.press("SELECT");
        Phone.waitFor(110);                             // extras menu: Exit
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor(114);
        Phone.press("SOFT2");
        Phone.waitFor(185);
        // An empty name is refused with an alert at 230, and OK returns to the form.
        Phone.press("SOFT2");                           // Save with no name
        Phone.waitFor(230);
        assertEquals("Please enter a valid name.", text());
        Phone.press("SOFT2");
        Phone.waitFor(185);
        Phone.type("Ann");
        Phone.press("SOFT2");
        Phone.waitFor(196);                             // submit online? No
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("SELECT");
        Phone.waitFor(7);

        // The record holds the level name, the score and the player name, read in the order they
        // were written.
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("Easy", record.readUTF());
        assertEquals(score, record.readInt());
        assertEquals("Ann", record.readUTF());
    }

    @Test
    public void c_submitOnlineRegistersTheNickUploadsAndShowsTheTopFour() throws Exception {
        get("user.asp?imei=999&nick=0041006e006e");     // another phone holds "Ann" with 9000 points
        get("hs.asp?imei=999&nick=0041006e006e&hs=A1B3F1C5");
        get("user.asp?imei=998&nick=0043");             // and one "C" with 10
        get("hs.asp?imei=998&nick=0043&hs=A1B3D2E7");
        Phone.press("DOWN");                            // from New game to High scores
        submitOnline();
        Phone.waitFor(48);
        Phone.press("SOFT2");                           // use the suggested name
        Phone.waitFor(50);
        // Ann is already held by another phone, so the suggested name becomes Ann2.
        assertEquals("Ann2", PhotoGuessForm.nameField.getString());
        Phone.press("SOFT2");
        Phone.waitFor(46);
        // Rows are ordered by score, and with only three names the fourth row is an empty
        // placeholder with 0.
        assertEquals("1. Ann :9000", line(1));
        assertEquals("2. Ann2 :" + HighScoreStore.score, line(2));
        assertEquals("3. C :10", line(3));
        assertEquals("4.  :0", line(4));
        // Row 7 shows this phone's own rank and name, 2 here.
        assertEquals("2 Ann2 :" + HighScoreStore.score, line(7));
        // The server holds Ann2 with the uploaded local score.
        assertEquals(HighScoreStore.score, (int) server.best.get("Ann2"));
        Phone.press("SOFT2");
        Phone.waitFor(7);
    }

    @Test
    public void d_serverAnswersAndFailuresShowTheirNotices() throws Exception {
        // Two more names under this phone's IMEI make the server refuse the next registration from
        // it.
        String imei = System.getProperty("com.siemens.IMEI");
        get("user.asp?imei=" + imei + "&nick=0058");    // this phone's two other nicks
        get("user.asp?imei=" + imei + "&nick=0059");
        Phone.press("SELECT");
        Phone.waitFor(36);
        // Set directly on the field rather than typed.
        PhotoGuessForm.nameField.setString("Zoë");
        Phone.press("SOFT2");
        Phone.waitFor(38);
        Phone.press("SELECT");
        Phone.waitFor(57);
        Phone.press("SOFT2");
        Phone.waitFor(52);
        assertEquals("Too many names have been registered from this phone.", line(0));
        // The second name is refused as well, ending in the failure alert.
        Phone.type("X-Y!");
        Phone.press("SOFT2");
        Phone.waitFor(54);
        assertEquals("Registration failed.", text());
        Phone.press("SOFT2");
        Phone.waitFor(38);

        // With the server stopped the request itself fails, shown as the generic failure alert at
        // 44.
        server.stop();
        Phone.press("SELECT");
        Phone.waitFor(57);
        Phone.press("SOFT2");
        Phone.waitFor(44);
        assertEquals("The request failed. Please try again later.", text());
        Phone.press("SOFT2");
        Phone.waitFor(38);
    }

    @Test
    public void e_resetDeletesTheLocalRecordAfterTheQuestion() throws Exception {
        Phone.press("SOFT1");                           // back to the name form
        Phone.waitFor(36);
        Phone.press("SOFT1");
        Phone.press("DOWN");
        Phone.press("SELECT");                          // Reset
        // Reset first asks at 349; Yes keeps record 1 but writes a score of 0, which counts as no
        // high score.
        Phone.waitFor(349);
        Phone.press("SOFT2");
        Phone.waitFor(30);
        assertEquals("There is no high score yet. Finish a game first.", text());
        RecordStore store = RecordStore.openRecordStore("HighScore", false);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        record.readUTF();
        assertEquals(0, record.readInt());
    }
}
