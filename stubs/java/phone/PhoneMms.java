/*
 * Stand-in for the operator's MMS service: the "mms" connector. Connector.open("mms://<number>") gives a
 * com.siemens.mp.wireless.messaging.MessageConnection; each message it sends is written into the phone's
 * outbox, <phone folder>/outbox/<n>/ (n = 1, 2, ...): "message.txt" lists the address, the subject and
 * each part (MIME type, content id, name, encoding, length, file), and each part's bytes are in the
 * file named there. Started with MicroEmulator's "--impl phone.PhoneMms".
 */
package phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

/**
 * Unlike a real operator service, nothing is transmitted: send only writes files on this machine,
 * so no message ever reaches its address. The outbox folder number is the lowest one not yet
 * taken, so if a folder is deleted, the next message reuses its number.
 */
public class PhoneMms implements ImplementationInitialization, ConnectorDelegate {

    /** The phone's outbox: one numbered folder per sent message. */
    public static File outbox() {
        return new File(System.getProperty("user.home"), "outbox");
    }

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("mms", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name) throws IOException {
        return open(name, Connector.READ_WRITE, false);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("mms://")) {
            throw new IllegalArgumentException(name);
        }
        return new Outgoing();
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    public InputStream openInputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        throw new ConnectionNotFoundException(name);
    }

    static class Message implements MultipartMessage {
        String address;
        String subject;
        final List<MessagePart> parts = new ArrayList<MessagePart>();

        public void setAddress(String address) {
            this.address = address;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void addMessagePart(MessagePart part) {
            parts.add(part);
        }
    }

    static class Outgoing implements MessageConnection {
        private boolean closed;

        public MultipartMessage newMessage(String type) {
            if (!type.equals("multipart")) {
                throw new IllegalArgumentException(type);
            }
            return new Message();
        }

        public void send(MultipartMessage message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            Message mms = (Message) message;
            if (mms.address == null || !mms.address.startsWith("mms://") || mms.address.length() == 6) {
                throw new IllegalArgumentException("no address: " + mms.address);
            }
            File folder;
            synchronized (PhoneMms.class) {
                int n = 1;
                while (new File(outbox(), String.valueOf(n)).exists()) {
                    n++;
                }
                folder = new File(outbox(), String.valueOf(n));
                if (!folder.mkdirs()) {
                    throw new IOException("cannot write " + folder);
                }
            }
            PrintWriter index = new PrintWriter(new File(folder, "message.txt"), "UTF-8");
            try {
                index.println("To: " + mms.address);
                index.println("Subject: " + mms.subject);
                for (int i = 0; i < mms.parts.size(); i++) {
                    MessagePart part = mms.parts.get(i);
                    String file = (i + 1) + "-" + new File(String.valueOf(part.getContentLocation())).getName();
                    index.println("Part: " + part.getMIMEType() + "; id=" + part.getContentID() + "; name="
                            + part.getContentLocation() + "; encoding=" + part.getEncoding() + "; length="
                            + part.getLength() + "; file=" + file);
                    OutputStream out = new FileOutputStream(new File(folder, file));
                    try {
                        if (part.getContent() != null) {
                            out.write(part.getContent());
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                index.close();
            }
        }

        public void close() {
            closed = true;
        }
    }
}
