/*
 * Tests the message wire format through MessageSerializer.deserialize, fed with bytes from
 * Message.serialize or written by hand. The first test sends every supported value type in one
 * body and reads three messages back to back from one stream; the second checks the errors for an
 * unknown type tag, a negative length, data cut short and an unsupported value; the third checks
 * reading while MessageConnection2.closing is set.
 */
package com.velrerix.framework.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import com.velrerix.photoguess.MainController;

public class MessageSerializerTest {

    /**
     * Joins the byte arrays into one stream, so several messages can be read one after another.
     */
    private static DataInputStream in(byte[]... parts) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] p : parts)
            all.write(p);
        return new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
    }

    private static void assertFails(String message, byte[] data) {
        try {
            MessageSerializer.deserialize(in(data));
            fail("no error for " + message);
        } catch (Exception e) {
            // A null message means the data is only truncated and reading must end in
            // EOFException; otherwise the error text must begin with message.
            assertTrue(e.getMessage(), message == null ? e instanceof EOFException : e.getMessage().startsWith(message));
        }
    }

    @Test
    public void everyValueTypeComesBackAsSentAndMessagesFollowEachOther() throws Exception {
        // Each byte is i cast to byte, so the values wrap every 256 bytes and the long array is
        // not all one value.
        byte[] big = new byte[10000];
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) i;
        Vector vec = new Vector();
        vec.addElement("x");
        vec.addElement(new Integer(-7));
        // A null inside the Vector and another at the end of the body check that nulls survive
        // inside containers as well as at the top level.
        vec.addElement(null);
        Hashtable ht = new Hashtable();
        ht.put("a", new Long(Long.MIN_VALUE));
        ht.put(new Byte((byte) 3), vec);
        Object[] body = {Boolean.TRUE, Boolean.FALSE, new Byte((byte) -128), new Short((short) -2), new Integer(123456789),
                new Long(1L << 40), new Float(1.5f), new Double(-0.25), "Grüße ж", new byte[0], big,
                new Object[] {"in", new byte[] {1, 2}}, vec, ht, null};
        DataInputStream dis = in(new Message((byte) 6, body).serialize(), Message.pingBytes, new Message((byte) 2, null).serialize());
        Message m = MessageSerializer.deserialize(dis);
        assertEquals(6, m.getType());
        assertArrayEquals(body, (Object[]) m.getBody());
        // assertArrayEquals compares the Vector only by equals, so its class is checked separately
        // to be sure it comes back as a Vector.
        assertEquals(Vector.class, ((Object[]) m.getBody())[12].getClass());
        m = MessageSerializer.deserialize(dis);
        assertEquals(0, m.getType());
        assertNull(m.getBody());
        m = MessageSerializer.deserialize(dis);
        assertEquals(2, m.getType());
        assertNull(m.getBody());
        // With the stream used up, deserialize returns null rather than throwing.
        assertNull(MessageSerializer.deserialize(dis));
    }

    @Test
    public void badDataAndUnsupportedValuesAreRefused() throws Exception {
        // The hand-made messages begin with the same two bytes, then a value tag; 13 is a tag the
        // reader does not accept.
        assertFails("Invalid object type-13", new byte[] {1, 1, 13});
        // Tag 8 is followed by a four-byte length, and -1 is refused before any data is read.
        assertFails("Invalid length--1", new byte[] {1, 1, 8, -1, -1, -1, -1});
        assertFails(null, new byte[] {1, 1, 4, 0, 0});           // int cut short
        assertFails(null, new byte[] {1, 1, 8, 0, 0, 0, 5, 1});  // byte[] cut short
        assertFails(null, new byte[] {1, 1, 10, 0, 0, 0, 2, 1, 1}); // second element missing
        try {
            // Serializing refuses a value it has no tag for, here a StringBuffer inside an Object
            // array.
            new Message((byte) 1, new Object[] {"a", new StringBuffer("b")}).serialize();
            fail("StringBuffer written");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid object element"));
        }
    }

    @Test
    public void aClosingConnectionReadsNothingAndFlagsAClosedStream() throws Exception {
        // closing is static, so the finally block must clear it or later tests would read as if a
        // connection were closing.
        MessageConnection2.closing = true;
        try {
            // While closing, even a complete ping yields null and connectionClosed stays false.
            assertNull(MessageSerializer.deserialize(in(Message.pingBytes)));
            assertFalse(MainController.connectionClosed);
            InputStream closed = new InputStream() {
                public int read() throws IOException { throw new IOException("closed"); }
                public int available() throws IOException { throw new IOException("closed"); }
            };
            // A stream whose reads fail gives null instead of an exception and sets
            // MainController.connectionClosed.
            assertNull(MessageSerializer.deserialize(new DataInputStream(closed)));
            assertTrue(MainController.connectionClosed);
        } finally {
            MessageConnection2.closing = false;
        }
    }
}
