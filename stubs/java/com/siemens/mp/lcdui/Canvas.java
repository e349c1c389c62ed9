// Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Canvas: a MIDP Canvas that also
// takes the character shown on the centre key. MIDP has no centre-key label, so it is only kept.
package com.siemens.mp.lcdui;

public abstract class Canvas extends javax.microedition.lcdui.Canvas {
    private char centerKeyIcon;

    public void setCenterKeyIcon(char icon) {
        centerKeyIcon = icon;
    }
}
