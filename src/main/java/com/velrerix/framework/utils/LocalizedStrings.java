/*
 * Loads a fixed-size table of localized strings once, through the singleton, from a classpath
 * resource chosen by the device locale, falling back to English resources; getString then indexes
 * the shared static array.
 */
package com.velrerix.framework.utils;

import java.io.DataInputStream;
import java.io.InputStream;

public class LocalizedStrings {
    private static LocalizedStrings instance;
    /**
     * strings is sized from this value at class initialization, and loadStrings reads exactly this
     * many entries.
     */
    public static int stringCount = 222;
    public static String[] strings = new String[stringCount];
    
    /** Creates a new instance of LocalizedStrings and loads the strings */
    public LocalizedStrings () {
        loadStrings();
    }
    
    /**
     * Singleton instance
     */
    public static synchronized LocalizedStrings getInstance () {
        if (instance == null)
            instance = new LocalizedStrings ();
        return instance;
    }
    
    /**
     * Loads strings from <lang/locale.lng> resource file.
     */
    public int loadStrings () {
    	// Declared outside the try so the catch can report how many strings were read: the result
    	// is the count on success and the negated count on failure, so a failure after 5 strings
    	// returns -5, and one before any string returns 0.
    	int i=0;
        DataInputStream dis = null;
        InputStream is = null;
        StringBuffer sb = new StringBuffer ();
        try {
            // A locale of "de-DE" selects the resource /lang/de-DE.lng.
            String locale = System.getProperty ("microedition.locale");
            if (locale == null)
            	locale = "en";
            sb.append ("/lang/").append (locale).append (".lng");
            is = getClass ().getResourceAsStream (sb.toString ());
            // try default language (English)
            if (is == null)
                is = getClass ().getResourceAsStream ("/lang/en.lng");
            // try US English if default is not found
            if (is == null)
                is = getClass ().getResourceAsStream ("/lang/en-us.lng");
            // If none of the three resources exists, is is null and the first readUTF fails, which
            // the catch turns into a result of 0.
            dis = new DataInputStream (is);
             
            for (; i<stringCount; i++) {
                strings[i] = dis.readUTF();
            }
            return i;
        } catch (Exception e) {
            return -1*i;
        } finally {
            if (dis != null)
                try {
                    dis.close ();
                } catch (Exception e) {}
        }
    }
    
    /**
     * id must lie in 0 to stringCount-1, and entries not loaded are null.
     */
    public static String getString (int id) {
    	return strings[id];
    }
}
