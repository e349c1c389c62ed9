// Stand-in for the Siemens phone API class com.siemens.mp.resource.Resource: gives the character that
// stands for the centre key icon. Here every kind of icon is shown as a plain '*'.
package com.siemens.mp.resource;

public class Resource {
    public static char getCenterKeyIcon(int kind) {
        return '*';
    }
}
