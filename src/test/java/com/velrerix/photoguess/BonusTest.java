package com.velrerix.photoguess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class BonusTest {

    /**
     * A perfect Easy game, Yes to the bonus: a wallpaper previewed and saved into Pictures; then, from the
     * score screen again, the ringtone saved into the drive's root as Sounds is missing.
     */
    @Test
    public void savesAWallpaperAndTheRingtone() throws Exception {
        // The returned directory holds the emulated phone's file system.
        File phone = Phone.start();
        Phone.newGame(0);
        Phone.samplePictures(false);
        Phone.findPairs();
        Phone.waitFor(25);
        Phone.press("SELECT");
        Phone.waitFor(108); // the score is the limit: the bonus question
        Phone.waitForScreen(Form.class);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(276);
        Phone.waitForScreen(List.class);
        assertEquals("Wallpapers", ((List) Phone.current()).getString(0));
        Phone.press("SELECT"); // Wallpapers
        Phone.waitFor(264);
        List wallpapers = (List) Phone.current();
        // The list shows the two wallpapers first, then splash.jpg.
        assertEquals("wallpaper1.jpg wallpaper2.jpg splash.jpg",
                wallpapers.getString(0) + " " + wallpapers.getString(1) + " " + wallpapers.getString(2));
        Phone.press("SOFT2"); // Preview
        Phone.waitFor(291);
        Phone.waitForScreen(Form.class);
        // The preview image is 132 pixels wide.
        assertEquals(132, ((ImageItem) ((Form) Phone.current()).get(0)).getImage().getWidth());
        Phone.press("SOFT2"); // OK
        Phone.waitFor(264);
        Phone.waitForScreen(List.class);
        Phone.press("DOWN");
        Phone.press("SELECT"); // wallpaper2.jpg
        Phone.waitFor(274);
        Phone.waitForScreen(Alert.class);
        assertEquals("It has been saved on your phone.", ((Alert) Phone.current()).getString());
        byte[] jpeg = Files.readAllBytes(new File(phone, "0:/Pictures/wallpaper2.jpg").toPath());
        // 0xFFD8 is the JPEG start-of-image marker, so the saved file is a JPEG.
        assertEquals(0xffd8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
        Phone.press("SOFT2"); // OK
        Phone.waitFor(110); // the extras menu

        // With Sounds removed, the ringtone has to go to the drive's root; delete is true only if
        // the folder existed and was empty.
        assertTrue(new File(phone, "0:/Sounds").delete());
        // Jumps straight back to the score screen instead of playing another game.
        MainController.changeState((short) 107, (short) 110); // the score screen again
        Phone.waitFor(108);
        Phone.waitForScreen(Form.class);
        Phone.press("SOFT2"); // Yes
        Phone.waitFor(276);
        Phone.waitForScreen(List.class);
        Phone.press("DOWN");
        Phone.press("SELECT"); // Ringtone
        Phone.waitFor(266);
        Phone.press("SELECT"); // harptone.mid
        Phone.waitFor(274);
        // The saved file must match the bundled resource byte for byte.
        InputStream midi = getClass().getResourceAsStream("/res/harptone.mid");
        byte[] expected = new byte[midi.available()];
        midi.read(expected);
        assertArrayEquals(expected, Files.readAllBytes(new File(phone, "0:/harptone.mid").toPath()));
    }
}
