// Stand-in for the Siemens phone API interface com.siemens.mp.wireless.messaging.MultipartMessage: an
// MMS with an address, a subject and parts. Made by MessageConnection.newMessage.
package com.siemens.mp.wireless.messaging;

public interface MultipartMessage {
    void setAddress(String address);

    void setSubject(String subject);

    void addMessagePart(MessagePart part);
}
