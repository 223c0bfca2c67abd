package fensaro.mengine.multiplayer;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * BluetoothDiscovery handles device discovery, service searches and the local
 * server for multiplayer sessions.
 */

public final class BluetoothDiscovery
implements
DiscoveryListener,
// A separate thread drives the pending service searches
Runnable {
  public boolean stopRequested = false;
  private DiscoveryAgent discoveryAgent;
  // Threading variables:
  private volatile boolean inquiring = false;
  private volatile int pendingSearches = 0;
  private volatile Thread thread;

  /** Game callback for discovery events */
  private final MultiplayerConnection callback;
  /** Maximum outstanding service searches */
  private int maxSearches;
  /** Inquiry access code used for device discovery */
  private int accessCode;

  /** Discovered phones awaiting a service search -- each vector element is a RemoteDevice */
  private Vector foundDevices = new Vector();
  /** Outstanding service searches -- each vector element is an Integer handle */
  public Vector searchHandles = new Vector();
  /** Successfully found service records hashed by bluetooth address */
  private Hashtable servicesByAddress = new Hashtable();

  private UUID serviceUUID;
  private BluetoothServer server = null;
  /** Connection mode: 3 for RFCOMM streams, 256 for L2CAP */
  protected int mode = 0;

  /** State - Discovery failed */
  public static int STATE_DISCOVERY_FAILED = 1;
  /** State - Server could not be started */
  public static int STATE_SERVER_FAILED = 10;
  /** State - Accept failed */
  public static int STATE_ACCEPT_FAILED = 11;
  /** State - Accept security failed */
  public static int STATE_ACCEPT_SECURITY_FAILED = 12;
  /** State - Server connection rejected */
  public static int STATE_CONNECTION_REJECTED = 20;

  /** Initialize */
  public BluetoothDiscovery(MultiplayerConnection callback, int mode) {
    this.callback = callback;
    this.mode = mode;
  }

  /** Stop accepting connections */
  public final void stop() {
    stopServer();
  }

  /**
   * Start a new service search by initiating device discovery.
   */
  public final void startDiscovery(int accessCode) {
    this.serviceUUID = new UUID("E6B05ED031494AE5AA8B47E77EB8506B", false);
    this.accessCode = accessCode;
    this.maxSearches = Integer.parseInt(LocalDevice.getProperty("bluetooth.sd.trans.max"));

    // Get the discovery agent
    try {
      this.discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
    }
    catch (BluetoothStateException ex) {
      this.callback.reportFailure(BluetoothDiscovery.STATE_DISCOVERY_FAILED);
    }

    // Attempt to start a new inquiry
    boolean inquiryStarted = this.startInquiry();
    int i = 0;
    while (inquiryStarted == false && i < 5) {
      // Wait 300ms, try again
      i++;
      try {
        Thread.sleep(300);
      }
      catch (Exception ignored) {
      }

      inquiryStarted = this.startInquiry();
    }
    if (inquiryStarted) {
      // Start the discovery thread
      this.startThread();
    }
    else {
      // Unable to start discovery -- notify the game
      this.callback.reportFailure(BluetoothDiscovery.STATE_DISCOVERY_FAILED);
    }
  }

  /** Begin device discovery */
  private boolean startInquiry() {
    // Clear old data
    this.foundDevices.removeAllElements();
    // The servicesByAddress hash only holds one record per address
    Enumeration e = this.servicesByAddress.keys();
    while (e.hasMoreElements()) {
      this.servicesByAddress.remove(e.nextElement());
    }

    try {
      // Make the device undiscoverable
      LocalDevice local = LocalDevice.getLocalDevice();
      local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);

      // Perform the device discovery
      this.discoveryAgent.startInquiry(this.accessCode, this);
      this.setInquiring(true);

      return true;
    }
    catch (BluetoothStateException ex) {
      this.callback.cancelSearch();
      return false;
    }
  }// end startInquiry()

  /** Start a new discovery thread */
  private synchronized void startThread() {
    this.thread = new Thread(this);
    this.thread.start();
  }

  /** Stop discovery thread. */
  private synchronized void stopThread() {
    this.thread = null;
  }

  // DiscoveryListener implementation:

  /** Record suitable discovered devices */
  public final void deviceDiscovered(RemoteDevice remoteDevice,
      DeviceClass deviceClass) {
    // Major device class 0x200 is phone
    boolean validType = (deviceClass.getMajorDeviceClass() == 512);
    if (validType == false) {
      return;
    }
    // Record that we found the device
    this.foundDevices.addElement(remoteDevice);
  }

  /** Stop discovery but wait until all services are searched */
  public final void inquiryCompleted(int discType) {
    // Device discovery complete
    this.setInquiring(false);

    // No devices found -- nothing to search
    if (this.foundDevices.size() == 0) {
      this.callback.cancelSearch();
    }
  }

  /** Record found service records */
  public final void servicesDiscovered(int transID, ServiceRecord[] records) {
    // Record all service records
    RemoteDevice d = records[0].getHostDevice();
    String address = d.getBluetoothAddress();
    if (!this.servicesByAddress.containsKey(address)) {
      for (int i = 0; i < records.length; i++) {
        this.servicesByAddress.put(address, records[i]);
      }
    }
  }

  /** Handle the completion of a service search */
  public final synchronized void serviceSearchCompleted(int transID, int respCode) {
    // One pending service request finished
    this.pendingSearches--;
    // Remove this search completed handle from the list
    for (int i = 0; i < this.searchHandles.size(); i++) {
      Integer handle = (Integer) this.searchHandles.elementAt(i);
      if (handle.intValue() == transID) {
        this.searchHandles.removeElement(handle);
        break;
      }
    }
    // Are we complete?
    if (this.inquiring == false && this.searchHandles.size() == 0
        && this.foundDevices.size() == 0 && this.servicesByAddress.size() == 0) {
      // Nothing was found -- clean up
      this.callback.cancelSearch();
    }
  }

  /**
   * Retrieve the friendly name of the local device
   *
   * @return A 31 byte array containing the local device's name
   */
  public static byte[] getFriendlyNameBytes() {
    try {
      // Get the local device
      LocalDevice ld = LocalDevice.getLocalDevice();
      // Get the friendly name
      String name = ld.getFriendlyName();
      // Create a buffer to store it
      byte[] bytes = new byte[31];
      MultiplayerConnection.copyString(name, bytes, 0, 30);
      bytes[30] = 0;
      return bytes;
    }
    catch (Throwable ignored) {
      return null;
    }
  }

  /** Thread run method - drive service searches until the thread is stopped */
  public final void run() {
    // Get ID of this thread
    Thread thisThread = Thread.currentThread();

    if (this.stopRequested == true) {
      this.isBluetoothAvailable(true);
      this.stopRequested = false;
      return;
    }

    // Loop until the thread is changed (this occurs when stopServer() is
    // called)
    while (this.thread == thisThread) {
      synchronized (this) {
        // Check one final time
        if (this.thread != thisThread) {
          break;
        }
        // If we're not discovering, perform the next service search
        if (this.inquiring == false) {
          this.searchNextDevice();
        }
        // Signal the callback if any searches are pending
        if (this.inquiring || this.pendingSearches > 0) {
          this.callback.markDiscoveryStarted();
        }
        // Wait 250ms
        try {
          this.wait(250);
        }
        catch (InterruptedException ignored) {
        }
      }
    }
  }

  /** Complete pending service request. */
  private void searchNextDevice() {
    // If there are no more remote device requests or we are at maximum
    // searches -- do nothing
    if (this.foundDevices.size() == 0 || this.pendingSearches >= this.maxSearches) {
      return;
    }
    synchronized (this) {
      // Get the next device in the queue
      RemoteDevice d = (RemoteDevice) this.foundDevices.elementAt(0);
      UUID[] uuids = new UUID[1];
      uuids[0] = this.serviceUUID;
      try {
        int[] attrs = new int[1];
        // Service name attribute
        attrs[0] = 0x0100;
        // Begin the service search
        this.pendingSearches++;
        int handle = this.discoveryAgent.searchServices(attrs, uuids, d, this);
        this.searchHandles.addElement(new Integer(handle));
        // Remove the item from the remote device queue
        this.foundDevices.removeElementAt(0);
      }
      catch (BluetoothStateException ex) {
        // Error -- request not started
        this.pendingSearches--;
        this.callback.cancelSearch();
      }
    }
  }

  /**
   * Cancel all pending searches
   *
   * @return True if all cancelled, false otherwise
   */
  public final boolean cancelAll() {
    boolean finished = true;
    // Cancel the current search
    if (this.inquiring) {
      if (this.discoveryAgent.cancelInquiry(this)) {
        this.setInquiring(false);
      }
      else {
        finished = false;
      }
    }
    // Cancel all pending service searches (backwards, as handles are removed)
    for (int i = this.searchHandles.size() - 1; i >= 0; i--) {
      Integer handle = (Integer) this.searchHandles.elementAt(i);
      if (this.discoveryAgent.cancelServiceSearch(handle.intValue())) {
        this.searchHandles.removeElement(handle);
      }
      else {
        finished = false;
      }
    }
    return finished;
  }

  /**
   * Set whether device inquiry is running
   *
   * @param flag
   *                New value
   */
  public final synchronized void setInquiring(boolean flag) {
    this.inquiring = flag;
  }

  /**
   * Get the status of device inquiry
   *
   * @return True if discovering, false otherwise
   */
  public final boolean isInquiring() {
    return this.inquiring;
  }

  /**
   * Get all services found
   *
   * @return Hashtable with all found services
   */
  public final Hashtable getServices() {
    return this.servicesByAddress;
  }

	/**
	 * Creates and starts connections to the devices that were found and had the service we were looking for,
	 * skipping devices that are already connected.
	 * @param servicesToConnect  	The Vector holding the service records of the devices to connect.
	 * @param connectionsChoice		Security requirement passed on to each new connection.
	 * @param connections			New connections are added to this Vector; may be null.
	 * @return						The Vector with the new BluetoothConnection objects added to it.
	 */ 
	private Vector createConnections(Vector servicesToConnect, int connectionsChoice, Vector connections) {
		for (int i = 0; i < servicesToConnect.size(); i++) {
			ServiceRecord record = (ServiceRecord) servicesToConnect.elementAt(i);
			int conflict = 0;
			// If we already have a connection to the remote, ignore the
			// request
			if (connections != null) {
				for (int j = 0; j < connections.size(); j++) {
					BluetoothConnection connection = (BluetoothConnection) connections
							.elementAt(j);
					ServiceRecord compare = connection.getServiceRecord();
					RemoteDevice check = compare.getHostDevice();
					if (check.getBluetoothAddress().equals(
							record.getHostDevice().getBluetoothAddress())) {
						conflict = 1;
						break;
					}
				}
			}
			// Allocate a connection
			if (conflict == 0) {
				// Add new bluetooth connection
				BluetoothConnection connection = new BluetoothConnection(
						record, connectionsChoice, this.callback, mode);
				connection.start();
				if (connections == null)
					connections = new Vector();
				connections.addElement(connection);
			}
		}
		return connections;
	}

  /**
   * Check whether the discoverable mode of the local device can be read
   *
   * @param flag
   *                Unused
   * @return True if allowed, false otherwise
   */
  public static boolean isBluetoothAvailable(boolean flag) {
    try {
      // Check if the device is discoverable
      LocalDevice local = LocalDevice.getLocalDevice();
      local.getDiscoverable();
      return true;
    }
    catch (BluetoothStateException ex) {
    }
    catch (Throwable ignored) {
    }
    return false;
  }

  /**
   * Start accepting incoming connections
   *
   * @param name
   *                Service name to use
   */
  public final void startServer(byte[] name) {
    // Make the local device visible / connectible
    try {
      LocalDevice local = LocalDevice.getLocalDevice();
      try {
        boolean result = local.setDiscoverable(DiscoveryAgent.LIAC);
        if (result == false) {
          this.callback.dropPeer(null, 6);
          return;
        }

      }
      catch (BluetoothStateException ex) {
        this.callback.dropPeer(null, 4);
        return;
      }

      try {
        local.getBluetoothAddress();
      }
      catch (Throwable t) {
        this.callback.dropPeer(null, 3);
        return;
      }

    }
    catch (Throwable t) {
      this.callback.dropPeer(null, 4);
      return;
    }

    // Start the server
    String fixedName = MultiplayerConnection.bytesToString(name, 0, name.length);
    String service = "E6B05ED031494AE5AA8B47E77EB8506B";

    String local = "localhost";
    this.server = new BluetoothServer(("//" + local + ":"
        + service + ";authenticate=false;authorize=false;encrypt=false;name=" 
        + fixedName + (this.mode == 256 ? ";TransmitMTU=672" : "")), this.callback, name, this.mode);
  }

  /** Turn off discoverable flag */
  public static void makeUndiscoverable() {
    try {
      // Turn it off
      LocalDevice local = LocalDevice.getLocalDevice();
      local.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
    }
    catch (BluetoothStateException ex) {
    }
  }

  /** Stop server */
  public final void stopServer() {
    // Cancel thread
    this.stopThread();
    // Shut down the server
    if (this.server != null) {
      try {
        this.server.shutdown();
      }
      catch (Throwable ignored) {
      }
      this.server = null;
    }
  }

  /** Connect to all servers */
  public final Vector connectDevices(Vector services, Vector vector) {
		int connectionChoice = ServiceRecord.NOAUTHENTICATE_NOENCRYPT;
		vector = createConnections(services, connectionChoice, vector);
    return vector;
  }
}
