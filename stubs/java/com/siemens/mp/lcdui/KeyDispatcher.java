// Stand-in for the Siemens phone API interface com.siemens.mp.lcdui.KeyDispatcher: receives the key
// codes of a Form; returns true when the key was used up.
package com.siemens.mp.lcdui;

public interface KeyDispatcher {
    boolean keyEvent(int keyCode);
}
