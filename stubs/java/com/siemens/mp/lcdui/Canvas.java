// Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Canvas: a MIDP Canvas that also
// takes the character shown on the centre key. MIDP has no centre-key label, so it is only kept.
// removeCommand(null) does nothing, as MIDP says (MicroEmulator 2.0.4 throws a NullPointerException).
package com.siemens.mp.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
    private char centerKeyIcon;

    public void setCenterKeyIcon(char icon) {
        centerKeyIcon = icon;
    }

    public void removeCommand(javax.microedition.lcdui.Command cmd) {
        if (cmd != null) {
            super.removeCommand(cmd);
        }
    }
}
