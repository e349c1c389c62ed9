package com.velrerix.framework.bt;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.ConnectionListener;
import com.velrerix.framework.io.MessageConnection2;

/**
 * Hosts the game's btspp service. Each accepted connection goes to the listener's onConnection;
 * onError is called only when accepting fails while the server is still meant to run.
 */
public class BluetoothServer implements Runnable {
	/** The game's service UUID, searched for by BluetoothClient. */
	public static final String SERVICE_UUID = "50d1c0e7a4b2493f8e6d2c9b71f3a058";

	/**
	 * Static, so the flag is shared by every instance.
	 */
	private static volatile boolean running = false;
	private ConnectionListener listener;
	private volatile StreamConnectionNotifier notifier;

	private BluetoothServer(ConnectionListener listener) {
		this.listener = listener;
	}

	public static BluetoothServer start(ConnectionListener listener) throws Exception {
		// GIAC makes this device visible to a client's general inquiry; this throws when Bluetooth
		// is unavailable.
		LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
		return new BluetoothServer(listener);
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Opens the service and starts accepting. Completes t once the service is open, fails it with
	 * -20 when the service cannot be opened, and confirms a cancel.
	 */
	public void request(StateThread t, String id) {
		try {
			notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE_UUID + ";name=PhotoGuess");
			// A cancel that arrived while the service was opening closes it, and no accept thread
			// starts.
			if (t.isCancelRequested()) {
				close();
				t.confirmCancel();
				return;
			}
			// Set before the thread starts, or run would exit at once.
			running = true;
			t.complete();
			new Thread(this).start();
		} catch (Exception e) {
			t.fail(-20);
		}
	}

	public void run() {
		while (running) {
			try {
				// Blocks until a client connects; close() makes it throw.
				StreamConnection sc = notifier.acceptAndOpen();
				listener.onConnection(new MessageConnection2(sc));
			} catch (Exception e) {
				// After close() running is false, so the exception caused by closing is not
				// reported.
				if (running) {
					// Closing first ends the loop after a single error report.
					close();
					listener.onError(-6);
				}
			}
		}
	}

	public void close() {
		// Cleared first so run treats the resulting accept failure as a stop, not an error.
		running = false;
		try {
			if (notifier != null)
				notifier.close();
		} catch (Exception e) {
		}
		notifier = null;
	}
}
