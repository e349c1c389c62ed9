// Stand-in for MMAPI's javax.microedition.media.control.VideoControl (no served artifact has it): the
// viewfinder of a camera Player and its snapshot, with the members the game calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object container);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    int getDisplayWidth();

    int getDisplayHeight();

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
