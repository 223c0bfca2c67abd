package fensaro.mengine.multiplayer;

import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * Bluetooth server that accepts incoming connections and hands them to the
 * game callback.
 */
public final class BluetoothServer implements Runnable {
  /** Game callback when data is received */
  private final MultiplayerConnection callback;
  /**
   * Connection url for the server notifier
   */
  private final String url;
  /** Service name for this server */
  private final String serviceName;
  /** Mode to be selected when connecting: 3 for RFCOMM streams, 256 for L2CAP */
  private int mode = 0;

  /** Stream server notifier */
  private StreamConnectionNotifier streamNotifier = null;
  /** L2cap server notifier */
  private L2CAPConnectionNotifier l2capNotifier = null;
  /** True if the server should stop */
  private volatile boolean stopped;

  /**
   * Create and start new server
   *
   * @param url
   *                ConnectionURL to use after server start
   * @param callback
   *                Game callback to confirm response
   * @param name
   *                Name of new server
   * @param mode
   *                Connection mode
   */
  public BluetoothServer(String url, MultiplayerConnection callback,
      byte[] name, int mode) {
    this.callback = callback;
    this.mode = mode;
    this.serviceName = MultiplayerConnection.bytesToString(name, 0, name.length);
    if (this.mode == 3) {
      this.url = "btspp:" + url;
    }
    else {
      this.url = "btl2cap:" + url;
    }
    this.stopped = false;
    // Start a new thread
    Thread thread = new Thread(this);
    thread.start();
  }

  /** Stop accepting connections and shutdown server. */
  public final void shutdown() {
    if (this.stopped == false) {
      synchronized (this) {
        this.stopped = true;
      }
    }
    // Clear the service record
    this.unregisterService();
    // Make sure the connection is closed
    try {
      if (this.mode == 3 && this.streamNotifier != null) {
        this.streamNotifier.close();
      }
      else if (this.mode == 256 && this.l2capNotifier != null) {
        this.l2capNotifier.close();
      }
    }
    catch (IOException ex) {
    }
    this.streamNotifier = null;
    this.l2capNotifier = null;
  }

  /** Clear the name attribute of the service record */
  private void unregisterService() {
    try {
      LocalDevice local = LocalDevice.getLocalDevice();
      ServiceRecord serviceRecord = null;
      if (this.mode == 3) {
        serviceRecord = local.getRecord(this.streamNotifier);
      }
      else if (this.mode == 256) {
        serviceRecord = local.getRecord(this.l2capNotifier);
      }

      if (serviceRecord != null) {
        DataElement dataElement = new DataElement(DataElement.STRING,
            new String(""));
        // Remove the service name
        serviceRecord.setAttributeValue(0x0100, dataElement);
        local.updateRecord(serviceRecord);
      }
    }
    // Exception Handling in Methods that Cannot Throw Exceptions
    catch (Throwable ignored) {
    }
  }

  /** Server thread */
  public final void run() {
    boolean error = false;
    // Create the service notifier
    try {
      if (this.mode == 3) {
        this.streamNotifier = (StreamConnectionNotifier) Connector.open(this.url);
      }
      else if (this.mode == 256) {
        this.l2capNotifier = (L2CAPConnectionNotifier) Connector.open(this.url);
      }

      // Update the service record
      LocalDevice local = LocalDevice.getLocalDevice();

      ServiceRecord serviceRecord = null;
      if (this.mode == 3) {
        serviceRecord = local.getRecord(this.streamNotifier);
      }
      else if (this.mode == 256) {
        serviceRecord = local.getRecord(this.l2capNotifier);
      }

      // Set the service name
      DataElement dataElement = new DataElement(DataElement.STRING, new String(this.serviceName));
      serviceRecord.setAttributeValue(0x0100, dataElement);
      // Attribute 0x0008 is the service availability
      serviceRecord.setAttributeValue(8, 
    		  new DataElement(DataElement.U_INT_1, 0xff));
    }
    catch (ClassCastException ex) {
      error = true;
    }
    catch (BluetoothStateException ex) {
      error = true;
    }
    catch (IOException ex) {
      error = true;
    }
    catch (SecurityException ex) {
      error = true;
    }
    catch (IllegalArgumentException ex) {
      error = true;
    }
    catch (Throwable ex) {
      error = true;
    }

    if (error) {
      this.callback.reportFailure(BluetoothDiscovery.STATE_SERVER_FAILED);
      this.stopped = true;
    }

    // Loop until stopped
    while (this.stopped == false) {
      StreamConnection newConnection = null;
      L2CAPConnection newL2capConnection = null;
      try {
        // Wait for connections
        if (this.mode == 3) {
          newConnection = this.streamNotifier.acceptAndOpen();
        }
        else if (this.mode == 256) {
          newL2capConnection = this.l2capNotifier.acceptAndOpen();
        }
        // Create new connection if not stopped
        if (this.stopped == false) {
          BluetoothConnection creator = null;
          if (this.mode == 3) {
            creator = new BluetoothConnection(this, newConnection,
                this.callback);
          }
          else if (this.mode == 256) {
            creator = new BluetoothConnection(this, newL2capConnection,
                this.callback);
          }
          // Add the connection -- verify it was successful -- if not then
          // close the connection
          if (this.callback.addPeer(creator) == false) {
            creator.close();
            this.callback.reportFailure(BluetoothDiscovery.STATE_CONNECTION_REJECTED);
          }
        }
      }
      catch (IOException ex) {
        if (this.stopped == false) {
          this.stopped = true;
          this.callback.reportFailure(BluetoothDiscovery.STATE_ACCEPT_FAILED);
        }
      }
      catch (SecurityException ex) {
        if (this.stopped == false) {
          this.stopped = true;
          this.callback.reportFailure(BluetoothDiscovery.STATE_ACCEPT_SECURITY_FAILED);
        }
      }
    }
    try {
      if (this.streamNotifier != null) {
        this.streamNotifier.close();
      }
      if (this.l2capNotifier != null) {
        this.l2capNotifier.close();
      }
    }
    catch (IOException ex) {
    }
    this.streamNotifier = null;
    this.l2capNotifier = null;
  }
}// end BluetoothServer
