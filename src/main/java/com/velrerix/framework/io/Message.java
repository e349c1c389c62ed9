package com.velrerix.framework.io;

/**
 * Message exchanged with the server
 */
public class Message {
    /**
     * Bytes of a type 0 message with no body: a zero type byte and a zero has-body byte. The
     * writer sends these as the keep-alive ping. Stays null if serialization fails.
     */
    public static byte[] pingBytes = null;
    static {
        try {
            pingBytes = (new Message ((byte)0x0, null)).serialize ();
        } catch (Exception e) {
            pingBytes = null;
        }
    }
    
    /**
     * Type of message
     */
    public byte type;
    /**
     * Message contents (Object[] or Vector of objects of the following type (null, Boolean, Byte, Short, Integer, 
     * Long, Float, Double, String, byte[] arrays, Hashtable) can be used
     */
    public Object body;

    public Message (byte type, Object body) {
        this.type = type;
        this.body = body;
    }

    public Object getBody () {
        return body;
    }

    public byte getType () {
        return type;
    }


    public byte[] serialize () throws Exception {
        return MessageSerializer.serialize (this);
    }

    public String toString () {
        return "Message[type=" + type + "body=" + body + "]";
    }
}
