/*
 * Stand-in for the radio between the phones: starts bluecove-emu's emulator server (the "air" that
 * the phones' emulated Bluetooth stacks share), listening on this machine only (127.0.0.1).
 * Usage: java -cp ... phone.Air [--port N]   (default port 8090; its settings are read from
 * bluecove.emulator.properties on the class path). Each phone JVM then runs with
 * -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=N.
 */
package phone;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

import com.intel.bluetooth.emu.EmuServer;

public class Air {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMISocketFactory.setSocketFactory(new RMISocketFactory() {
            public Socket createSocket(String host, int port) throws IOException {
                return new Socket(host, port);
            }

            public ServerSocket createServerSocket(int port) throws IOException {
                return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            }
        });
        EmuServer.main(args);
    }
}
