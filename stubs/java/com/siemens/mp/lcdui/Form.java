// Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Form: a MIDP Form with static items
// and a KeyDispatcher. MIDP delivers no key events to a Form, and MicroEmulator's Form handles its
// keys in package-private methods that cannot be overridden from here, so the dispatcher is kept
// but never called: on the emulator a Form is driven by its Commands only.
package com.siemens.mp.lcdui;

import javax.microedition.lcdui.Item;

public class Form extends javax.microedition.lcdui.Form {
    private KeyDispatcher keyDispatcher;

    public Form(String title) {
        super(title);
    }

    public int appendStaticItem(Item item) {
        return append(item);
    }

    public void setKeyDispatcher(KeyDispatcher dispatcher) {
        keyDispatcher = dispatcher;
    }
}
