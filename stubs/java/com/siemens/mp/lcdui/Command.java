// Stand-in for the Siemens phone API class com.siemens.mp.lcdui.Command: a MIDP Command with the
// character of a key icon. MIDP cannot show that icon, so the command shows its label only.
package com.siemens.mp.lcdui;

public class Command extends javax.microedition.lcdui.Command {
    public Command(String label, int commandType, int priority, char icon) {
        super(label, commandType, priority);
    }
}
