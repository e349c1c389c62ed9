// Stand-in for the Siemens phone API interface com.siemens.mp.io.file.FileConnection: the same
// methods as the JSR-75 FileConnection, which it extends. Connections opened for "file:" must
// implement this interface for the casts in the game to work.
package com.siemens.mp.io.file;

public interface FileConnection extends javax.microedition.io.file.FileConnection {
}
