/*
 * Stand-in for the phone's file system: the "file" connector of MicroEmulator's JSR-75
 * (microemu-jsr-75), rooted at the phone's data folder (user.home), whose sub-folder "0:" is drive 0,
 * with each connection also being a com.siemens.mp.io.file.FileConnection as the game casts it, and
 * doing setFileConnection and the name/path answers after close that microemu-jsr-75 lacks.
 * Started with MicroEmulator's "--impl phone.PhoneFiles".
 */
package phone;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class PhoneFiles extends FileSystem implements ConnectorDelegate {

    private ConnectorDelegate files;

    /** Connections opened and not yet closed, so that a test can see one left open. */
    public static int openConnections;

    public void registerImplementation(Map parameters) {
        parameters.put(fsRootConfigProperty, System.getProperty("user.home"));
        super.registerImplementation(parameters);
        files = ImplFactory.getCGFImplementation("file:///");
        ImplFactory.registerGCF("file", this);
    }

    public Connection open(String name) throws IOException {
        return open(name, Connector.READ_WRITE, false);
    }

    public Connection open(String name, int mode) throws IOException {
        return open(name, mode, false);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        openConnections++;
        return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {com.siemens.mp.io.file.FileConnection.class},
                new Handler((FileConnection) files.open(name, mode, timeouts), mode, timeouts));
    }

    /** Hands each call on to microemu-jsr-75's connection, with two JSR-75 answers it lacks. */
    private class Handler implements InvocationHandler {
        private FileConnection connection;
        private final int mode;
        private final boolean timeouts;
        /** getName, getPath and getURL of a closed connection: JSR-75 still answers them. */
        private String name, path, url;

        Handler(FileConnection connection, int mode, boolean timeouts) {
            this.connection = connection;
            this.mode = mode;
            this.timeouts = timeouts;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String call = method.getName();
            if (call.equals("setFileConnection")) {
                // microemu-jsr-75 leaves it empty: move to an entry of this directory, ".." to its parent
                String at = connection.getURL();
                // Unlike JSR-75's setFileConnection, this checks neither that the entry exists nor
                // that the current connection is on a directory.
                String to = args[0].equals("..") ? at.substring(0, at.lastIndexOf('/', at.length() - 2) + 1)
                        : at + args[0];
                FileConnection next = (FileConnection) files.open(to, mode, timeouts);
                connection.close();
                connection = next;
                return null;
            }
            if (call.equals("close") && connection.isOpen()) {
                openConnections--;
                name = connection.getName();
                path = connection.getPath();
                url = connection.getURL();
            } else if (!connection.isOpen() && url != null) {
                if (call.equals("getName")) return name;
                if (call.equals("getPath")) return path;
                if (call.equals("getURL")) return url;
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    public DataInputStream openDataInputStream(String name) throws IOException {
        return files.openDataInputStream(name);
    }

    public DataOutputStream openDataOutputStream(String name) throws IOException {
        return files.openDataOutputStream(name);
    }

    public InputStream openInputStream(String name) throws IOException {
        return files.openInputStream(name);
    }

    public OutputStream openOutputStream(String name) throws IOException {
        return files.openOutputStream(name);
    }
}
