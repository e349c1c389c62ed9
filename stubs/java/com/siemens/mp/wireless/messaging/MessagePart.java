// Stand-in for the Siemens phone API class com.siemens.mp.wireless.messaging.MessagePart: one part of
// an MMS (its bytes, MIME type, content id, file name and text encoding).
package com.siemens.mp.wireless.messaging;

public class MessagePart {
    private final byte[] content;
    private final String mimeType;
    private final String contentId;
    private final String contentLocation;
    private final String encoding;

    public MessagePart(byte[] content, String mimeType, String contentId, String contentLocation,
            String encoding) {
        this.content = content;
        this.mimeType = mimeType;
        this.contentId = contentId;
        this.contentLocation = contentLocation;
        this.encoding = encoding;
    }

    public byte[] getContent() {
        return content;
    }

    public String getMIMEType() {
        return mimeType;
    }

    public String getContentID() {
        return contentId;
    }

    public String getContentLocation() {
        return contentLocation;
    }

    public String getEncoding() {
        return encoding;
    }

    public int getLength() {
        return content == null ? 0 : content.length;
    }
}
