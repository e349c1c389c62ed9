/*
 * Stand-in for MMAPI's Manager on the phone: MicroEmulator 2.0.4 answers null to createPlayer(String).
 * A resource locator ("/res/x.mid") gives a player of that MIDI file (there is no sound device here:
 * the player keeps its state, which is what the game drives); "capture://video" gives the phone's
 * camera, whose VideoControl takes snapshots of a generated test card and shows it as the viewfinder
 * on the game's Canvas (drawn there by phone.PhoneDevice through paintViewfinder).
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.VideoControl;

public final class Manager {

    /** The last player created, so that a test can see what the game did with it. */
    public static Player last;

    /** While true, another application holds the camera and "capture://video" cannot be opened. */
    public static boolean cameraInUse;

    private Manager() {
    }

    /**
     * A null locator throws NullPointerException here, where MMAPI's createPlayer throws
     * IllegalArgumentException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.equals("capture://video")) {
            if (cameraInUse) {
                throw new MediaException("The camera is in use");
            }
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

    /** Draws the camera's picture where the game placed it on this Canvas, while it is shown there. */
    public static void paintViewfinder(Object canvas, Graphics g) {
        if (last instanceof PhonePlayer) {
            PhonePlayer camera = (PhonePlayer) last;
            if (camera.container == canvas && camera.visible && camera.state == Player.STARTED) {
                g.drawImage(testCard(), camera.x, camera.y, camera.width, camera.height, null);
            }
        }
    }

    /** What the camera sees: colour bars. */
    static BufferedImage testCard() {
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Color[] bars = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK};
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                picture.setRGB(x, y, bars[x * bars.length / 160].getRGB());
            }
        }
        return picture;
    }

    static class PhonePlayer implements Player, VideoControl {
        private final String contentType;
        private int state = UNREALIZED;
        private Object container;
        private int x, y, width = 120, height = 90;
        private boolean visible;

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
            visible = false;
        }

        /**
         * The time asked for is ignored and 0 is always answered, where MMAPI's Player seeks and
         * returns the time actually set.
         */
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

        /**
         * Loop count and listeners are ignored, where MMAPI's Player repeats playback and sends
         * events to its listeners.
         */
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
            this.container = container;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
            if (container instanceof Canvas) {
                ((Canvas) container).repaint();
            }
        }

        /** A JPEG of the camera's view: colour bars. */
        public byte[] getSnapshot(String imageType) throws MediaException {
            // imageType is ignored and the snapshot is always a JPEG, where MMAPI encodes it as
            // imageType asks.
            if (state < PREFETCHED) {
                throw new IllegalStateException();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(testCard(), "jpeg", out);
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return out.toByteArray();
        }
    }
}
