/*
 * Converts Message objects to and from a tagged binary format: a type byte, a presence byte, then
 * a recursively encoded body in which each value starts with a tag byte chosen by its runtime
 * class. serialize builds a complete byte array that MessageConnection2's writer sends in one
 * write; deserialize runs inside the reader's polling loop and returns null rather than block when
 * no data is available or the connection is closing. readValue and writeValue mirror each other
 * tag for tag; containers recurse, and counts and lengths are 4-byte ints that are checked for
 * being non-negative on read.
 */
package com.velrerix.framework.io;

import com.velrerix.photoguess.MainController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Message serializer/deserializer
 */
public class MessageSerializer {
    /**
     * Serializes message to byte array using the following format
     * <message-type><has-body><body>
     * message-type -> 1 byte
     * has-body -> 1 byte (0 - null, 1 - body follows)
     * body -> 1 byte type tag (0 - null, 1 - boolean, 2 - byte, 3 - short, 4 - int, 5 - long, 6 - float, 7 - double, 8 - byte[], 9 - string,
     *         10 - Object[], 11 - Vector, 12 - Hashtable) followed by the value
     */
    public static byte[] serialize (Message message) throws Exception {
        // The whole message is encoded in memory first, so the writer sends one complete frame.
        ByteArrayOutputStream baos = new ByteArrayOutputStream ();
        DataOutputStream dos = new DataOutputStream (baos);
        // Write Message type
        dos.writeByte (message.getType ());
        // Write Message body data
        Object o = message.getBody ();
        // For example Message(3, Integer 7) encodes as 03 01 04 00 00 00 07, while a null body
        // gives just the type byte and 00.
        if (o != null) {
            dos.writeByte (1);
            writeValue (o, dos);
        } else {
            dos.writeByte (0);
        }
        return baos.toByteArray ();
    }

    /**
     * Deserializes <code>Message</code> from the DataInputStream or returns the null if the
     * connection is closing or the stream does not have any data available. While closing, it
     * waits for the peer to close its end and then sets MainController.connectionClosed.
     */
    public static Message deserialize (DataInputStream dis) throws Exception {
        // While closing, reads one byte only to detect end of stream (-1) or a failure, either of
        // which sets connectionClosed; any byte read is discarded and no message is returned.
        if (MessageConnection2.closing) {
            try {
                if (dis.read() < 0)
                    MainController.connectionClosed = true;
            } catch (Exception e) {
                MainController.connectionClosed = true;
            }
            return null;
        }
        // Only the first byte's arrival is checked; once it is there, the rest of the message is
        // read with blocking calls until it is complete.
        if (dis.available () == 0)
            return null;
        byte type = dis.readByte ();
        Object body = null;
        // Only the exact value 1 means a body follows; any other value yields a null body.
        int isNull = dis.readByte ();
        if (isNull == 1) {
            body = readValue (dis);
        }

        return new Message (type, body);
    }

    /**
     * Reads the element object from the input stream handling several types of input objects
     */
    private static Object readValue (DataInputStream dis)  throws Exception {
        int type = dis.readByte ();
        switch (type) {
            case 0:
                // null element
                return null;
            case 1:
                // boolean
                return new Boolean (dis.readByte () == 1 ? true : false);
            case 2:
                // byte
                return new Byte ((byte)dis.readByte ());
            case 3:
                // short
                return new Short ((short)dis.readShort ());
            case 4:
                // int
                return new Integer (dis.readInt ());
            case 5:
                // long
                return new Long (dis.readLong ());
            case 6:
                // float
                return new Float (Float.intBitsToFloat (dis.readInt ()));
            case 7:
                // double
                return new Double (Double.longBitsToDouble (dis.readLong ()));
            case 8:
                // byte array
                int length = readLength (dis);
                ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
                byte[] chunk = new byte[Math.min (length, 4096)];
                int remaining = length;
                while (remaining > 0) {
                    int n = Math.min (remaining, chunk.length);
                    dis.readFully (chunk, 0, n);
                    buffer.write (chunk, 0, n);
                    remaining -= n;
                }
                return buffer.toByteArray ();
            case 9:
                // UTF
                return dis.readUTF();
            case 10:
                // object array
                length = readLength (dis);
                // Collected in a Vector and then copied into an array of exactly the decoded size.
                Vector items = new Vector ();
                for (int i=0; i < length; i++) {
                    items.addElement (readValue (dis));
                }
                Object objs[] = new Object[items.size ()];
                items.copyInto (objs);
                return objs;
            case 11:
                // Vector
                length = readLength (dis);
                Vector vec = new Vector ();
                for (int i=0; i < length; i++) {
                    vec.addElement (readValue (dis));
                }
                return vec;
            case 12:
                // Hashtable
                length = readLength (dis);
                Hashtable ht = new Hashtable ();
                for (int i=0; i < length; i++) {
                    // Java evaluates arguments left to right, so the key is read before its value,
                    // matching the order writeValue uses.
                    ht.put (readValue (dis), readValue (dis));
                }
                return ht;
            default:
                throw new Exception ("Invalid object type-" + type);
        }
    }

    /**
     * Reads an element count or byte length from the input stream
     */
    private static int readLength (DataInputStream dis) throws Exception {
        // Rejects negative counts so a corrupt header fails with an exception instead of reaching
        // an array allocation.
        int length = dis.readInt ();
        if (length < 0)
            throw new Exception ("Invalid length-" + length);
        return length;
    }

    /**
     * Writes the element to the output stream handling several types of output objects
     */
    private static void writeValue (Object o, DataOutputStream dos) throws Exception {
        // Tags are picked by the object's runtime class; containers recurse, so nested arrays,
        // Vectors and Hashtables encode the same way at every depth.
        if (o == null) {
            dos.writeByte (0);
        } else if (o instanceof Boolean) {
            dos.writeByte (1);
            dos.writeByte (((Boolean)o).booleanValue () ? 1 : 0);
        } else if (o instanceof Byte) {
            dos.writeByte (2);
            dos.writeByte (((Byte)o).byteValue ());
        } else if (o instanceof Short) {
            dos.writeByte (3);
            dos.writeShort (((Short)o).shortValue ());
        } else if (o instanceof Integer) {
            dos.writeByte (4);
            dos.writeInt (((Integer) o).intValue ());
        } else if (o instanceof Long) {
            dos.writeByte (5);
            dos.writeLong (((Long)o).longValue ());
        } else if (o instanceof Float) {
            dos.writeByte (6);
            dos.writeInt (Float.floatToIntBits (((Float)o).floatValue ()));
        } else if (o instanceof Double) {
            dos.writeByte (7);
            dos.writeLong (Double.doubleToLongBits (((Double)o).doubleValue ()));
        } else if (o instanceof String) {
            dos.writeByte (9);
            // writeUTF throws if the encoded string exceeds 65535 bytes.
            dos.writeUTF ((String)o);
        } else if (o instanceof byte[]) {
            byte[] bytes = (byte[])o;
            dos.writeByte (8);
            dos.writeInt (bytes.length);
            dos.write (bytes);
        } else if (o instanceof Object[]) {
            Object[] objs = (Object[]) o;
            dos.writeByte (10);
            int len = objs.length;
            dos.writeInt (len);
            for (int i=0; i < len; i++) {
                writeValue (objs[i], dos);
            }
        } else if (o instanceof Vector) {
            Vector vec = (Vector) o;
            dos.writeByte (11);
            int len = vec.size ();
            dos.writeInt (len);
            for (int i=0; i < len; i++) {
                Object obj = vec.elementAt (i);
                writeValue (obj, dos);
            }
        } else if (o instanceof Hashtable) {
            Hashtable ht = (Hashtable) o;
            dos.writeByte (12);
            int len = ht.size ();
            // The count comes from size() and the entries follow in the Hashtable's enumeration
            // order, which need not be insertion order.
            dos.writeInt (len);
            Object key;
            Enumeration en = ht.keys ();
            while (en.hasMoreElements ()) {
                key = en.nextElement ();
                Object value = ht.get (key);
                //write key
                writeValue (key, dos);
                //write value
                writeValue (value, dos);
            }

        } else {
            // Any other class aborts serialization; serialize then throws and its partly filled
            // buffer is discarded.
            throw new Exception ("Invalid object element: " + o);
        }
    }
}
