// Stand-in for the Siemens phone library class com.siemens.ct.util.midp.logging.b: the switch that sets
// the logging level and its output (e.g. "fine", "both"). Nothing is logged; the values are kept.
package com.siemens.ct.util.midp.logging;

public class b {
    private static String level;
    private static String output;

    public static void a(String newLevel, String newOutput) {
        level = newLevel;
        output = newOutput;
    }
}
