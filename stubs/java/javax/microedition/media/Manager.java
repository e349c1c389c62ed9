/*
 * Stand-in for MMAPI's Manager on the phone: MicroEmulator 2.0.4 answers null to createPlayer(String).
 * A resource locator ("/res/x.mid") gives a player of that MIDI file (there is no sound device here:
 * the player keeps its state, which is what the game drives); "capture://video" gives the phone's
 * camera, whose VideoControl takes snapshots of a generated test card.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    /** The last player created, so that a test can see what the game did with it. */
    public static Player last;

    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://video")) {
            last = new PhonePlayer("video/jpeg");
        } else {
            InputStream in = Manager.class.getResourceAsStream(locator);
            if (in == null) {
                throw new MediaException("No such resource: " + locator);
            }
            in.close();
            last = new PhonePlayer("audio/midi");
        }
        return last;
    }

    static class PhonePlayer implements Player, VideoControl {
        private final String contentType;
        private int state = UNREALIZED;

        PhonePlayer(String contentType) {
            this.contentType = contentType;
        }

        public void realize() throws MediaException {
            if (state == CLOSED) {
                throw new IllegalStateException();
            }
            state = Math.max(state, REALIZED);
        }

        public void prefetch() throws MediaException {
            realize();
            state = Math.max(state, PREFETCHED);
        }

        public void start() throws MediaException {
            prefetch();
            state = STARTED;
        }

        public void stop() throws MediaException {
            if (state == STARTED) {
                state = PREFETCHED;
            }
        }

        public void deallocate() {
            if (state >= PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            state = CLOSED;
        }

        public long setMediaTime(long now) throws MediaException {
            return 0;
        }

        public long getMediaTime() {
            return 0;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public String getContentType() {
            return contentType;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener playerListener) {
        }

        public void removePlayerListener(PlayerListener playerListener) {
        }

        public Control[] getControls() {
            return contentType.startsWith("video") ? new Control[] {this} : new Control[0];
        }

        public Control getControl(String controlType) {
            return contentType.startsWith("video") && controlType.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object container) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
        }

        public int getDisplayWidth() {
            return 120;
        }

        public int getDisplayHeight() {
            return 90;
        }

        public void setVisible(boolean visible) {
        }

        /** A JPEG of the camera's view: colour bars. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state < PREFETCHED) {
                throw new IllegalStateException();
            }
            BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
            for (int x = 0; x < 160; x++) {
                for (int y = 0; y < 120; y++) {
                    picture.setRGB(x, y, bars[x * bars.length / 160].getRGB());
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpeg", out);
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return out.toByteArray();
        }
    }
}
