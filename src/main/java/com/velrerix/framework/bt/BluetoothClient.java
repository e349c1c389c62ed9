/*
 * Finds nearby devices that offer the game's service and opens a message connection to a chosen
 * one, for a worker StateThread that calls discoverDevices, then searchServices, then connect.
 * Each step starts an asynchronous JSR-82 inquiry or search and polls isDone until a listener
 * callback sets the shared done flag, while deviceDiscovered and servicesDiscovered fill devices
 * and found from the callback side. Names and records gathered by searchServices share indexes, so
 * an index picked from getServiceNames is the one connect takes.
 */
package com.velrerix.framework.bt;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.velrerix.framework.StateThread;
import com.velrerix.framework.io.MessageConnection2;
import com.velrerix.framework.io.MessageListener;
import com.velrerix.photoguess.MainController;

/**
 * Finds the devices that host the game's service and connects to one of them. Results go to the
 * worker StateThread: a cancel request is answered with confirmCancel(), a failure with
 * fail(code), and success leaves the thread running.
 */
public class BluetoothClient implements DiscoveryListener {
	private LocalDevice localDevice;
	private DiscoveryAgent agent;
	/**
	 * Devices from the latest inquiry, cleared at each discoverDevices and walked by
	 * searchServices.
	 */
	private Vector devices = new Vector();
	private Vector serviceRecords = new Vector();
	private Vector serviceNames = new Vector();
	private MessageConnection2 connection;
	/**
	 * Set by inquiryCompleted and serviceSearchCompleted under this object's lock and cleared
	 * before each new inquiry or search; isDone reads it under the same lock.
	 */
	private boolean done;
	private int inquiryResult;
	private ServiceRecord[] found;

	public BluetoothClient(MainController controller) throws Exception {
		localDevice = LocalDevice.getLocalDevice();
		agent = localDevice.getDiscoveryAgent();
	}

	public void discoverDevices(StateThread t) {
		boolean cancelled = false;
		devices.removeAllElements();
		done = false;
		try {
			agent.startInquiry(DiscoveryAgent.GIAC, this);
			// Each pass waits at most 100 ms, so a cancel request is noticed quickly; after
			// cancelInquiry the loop keeps waiting, because the inquiryCompleted callback is what
			// ends it.
			while (!isDone()) {
				if (!cancelled && t.isCancelRequested()) {
					cancelled = true;
					agent.cancelInquiry(this);
					t.confirmCancel();
				}
			}
			// A cancelled inquiry ends as terminated, which must not count as a failure; any other
			// result but completed fails the task with -6.
			if (!cancelled && inquiryResult != DiscoveryListener.INQUIRY_COMPLETED)
				t.fail(-6);
		} catch (IOException e) {
			t.fail(-6);
		} catch (Exception e) {
			t.fail(-4);
		}
	}

	/** Waits a little for the running inquiry or service search to complete. */
	private synchronized boolean isDone() throws InterruptedException {
		// wait releases the lock so the callbacks can set done; their notifyAll wakes it early,
		// otherwise it returns after 100 ms with done still false.
		if (!done)
			wait(100);
		return done;
	}

	/**
	 * Collects the game's service record of each found device, with the device's friendly name at
	 * the same index.
	 */
	public void searchServices(StateThread t) {
		UUID[] uuids = new UUID[] { new UUID(BluetoothServer.SERVICE_UUID, false) };
		serviceRecords.removeAllElements();
		serviceNames.removeAllElements();
		// Devices are searched one at a time, and a cancel request stops the loop before the next
		// device.
		for (int i = 0; i < devices.size() && !t.isCancelRequested(); i++) {
			RemoteDevice device = (RemoteDevice) devices.elementAt(i);
			try {
				// found is cleared so a device with no matching record cannot reuse the record of
				// the device before it.
				found = null;
				done = false;
				int transID = agent.searchServices(null, uuids, device, this);
				while (!isDone()) {
					if (t.isCancelRequested())
						agent.cancelServiceSearch(transID);
				}
				// Only the first record per device is kept, so records and names grow together and
				// share indexes; an exception for one device skips just that device.
				if (found != null && found.length > 0) {
					String name = device.getFriendlyName(false);
					serviceRecords.addElement(found[0]);
					serviceNames.addElement(name);
				}
			} catch (Exception e) {
			}
		}
		if (t.isCancelRequested())
			t.confirmCancel();
	}

	public Vector getServiceNames() {
		return serviceNames;
	}

	public Vector getServiceRecords() {
		return serviceRecords;
	}

	/**
	 * i indexes serviceRecords as filled by searchServices; a bad index falls into the generic
	 * catch and fails the task with -4. On success the connection is kept for getConnection and
	 * the task is left running.
	 */
	public void connect(int i, MessageListener l, StateThread t) {
		try {
			ServiceRecord record = (ServiceRecord) serviceRecords.elementAt(i);
			// The URL asks for no authentication or encryption and does not require this side to
			// be master.
			String url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			connection = new MessageConnection2((StreamConnection) Connector.open(url));
		} catch (IOException e) {
			t.fail(-6);
		} catch (Exception e) {
			t.fail(-4);
		}
	}

	public MessageConnection2 getConnection() {
		return connection;
	}

	public String getName() {
		return localDevice.getFriendlyName();
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		devices.addElement(btDevice);
	}

	public synchronized void inquiryCompleted(int discType) {
		inquiryResult = discType;
		done = true;
		notifyAll();
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		found = servRecord;
	}

	public synchronized void serviceSearchCompleted(int transID, int respCode) {
		done = true;
		notifyAll();
	}
}
