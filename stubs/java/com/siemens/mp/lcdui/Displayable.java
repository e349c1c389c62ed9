// Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Displayable: sets the icon in a
// screen's headline. MIDP has no headline icon, so the icon is only kept per screen.
package com.siemens.mp.lcdui;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class Displayable {
    private static final Hashtable headlineIcons = new Hashtable();

    public static void setHeadlineIcon(javax.microedition.lcdui.Displayable d, Image icon) {
        if (icon == null) {
            headlineIcons.remove(d);
        } else {
            headlineIcons.put(d, icon);
        }
    }
}
