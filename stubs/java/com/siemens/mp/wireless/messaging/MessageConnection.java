// Stand-in for the Siemens phone API interface com.siemens.mp.wireless.messaging.MessageConnection:
// an "mms://<address>" connection that makes and sends multipart messages.
package com.siemens.mp.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /** type: "multipart". */
    MultipartMessage newMessage(String type);

    void send(MultipartMessage message) throws IOException;
}
