package fensaro.mengine.multiplayer;

import fensaro.mengine.TextRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * A single Bluetooth connection over an RFCOMM stream or L2CAP.
 */
public final class BluetoothConnection implements Runnable {
  /** Game callback to verify responses */
  private final MultiplayerConnection callback;
  /** Bluetooth service to connect to on server */
  private final ServiceRecord serviceRecord;
  /** Security requirement used for the connection URL */
  private final int connectionIndex;
  /** Buffer for reading / writing length of a length prefixed string */
  private byte[] lengthBuffer = new byte[2];
  /** Buffer for the first byte of a read */
  private byte[] singleByteBuffer = new byte[1];

  /** True if this is the client, otherwise it is the server */
  private boolean isClient;
  /** Mode for connection: 3 for RFCOMM streams, 256 for L2CAP */
  private int mode = 0;
  /** Tag identifying this connection */
  private byte tag;

  /** Opened stream connection */
  private StreamConnection streamConnection = null;
  /** Input stream for reading */
  private InputStream inputStream = null;
  /** Output stream for writing */
  private OutputStream outputStream = null;

  /** Opened l2cap connection */
  private L2CAPConnection l2capConnection = null;

  /** Buffer for l2cap sends */
  private byte[] sendBuffer = null;
  /** Buffer for l2cap receives */
  private byte[] receiveBuffer = null;

  /** Buffer container */
  private MultiplayerConnection bufferPool = null;

  /** Closing bit */
  private volatile boolean closed = false;
  /** Time of the last message sent on this connection */
  public long lastSendTime = 0;
  /** Information about last activity for connection */
  public long lastActivity = 0;

  /**
   * Creates a new <code>BluetoothConnection</code> instance--client.
   *
   * @param serviceRecord This client's desired service record
   * @param connectionIndex Security requirement for the connection URL
   * @param callback Game callback to confirm response
   * @param mode Connection mode
   *
   */
  public BluetoothConnection(ServiceRecord serviceRecord, int connectionIndex,
      MultiplayerConnection callback, int mode) {
    this.callback = callback;
    this.isClient = true;
    this.serviceRecord = serviceRecord;
    this.connectionIndex = connectionIndex;
    this.mode = mode;
  }

  /**
   * Creates a new <code>BluetoothConnection</code> instance. --server for stream connection
   *
   * @param server
   *                Parent server to manage the process
   * @param connection
   *                Stream connection for this socket
   * @param callback
   *                Game callback to confirm response
   *
   */
  public BluetoothConnection(BluetoothServer server,
      StreamConnection connection, MultiplayerConnection callback) {
    this.callback = callback;
    this.isClient = false;
    this.serviceRecord = null;
    this.streamConnection = connection;
    this.l2capConnection = null;
    this.connectionIndex = ServiceRecord.NOAUTHENTICATE_NOENCRYPT;
    this.mode = 3;
  }

  /**
   * Creates a new <code>BluetoothConnection</code> instance. --server for L2cap connection
   *
   * @param server
   *                Parent server to manage the process
   * @param connection
   *                L2cap connection for this socket
   * @param callback
   *                Game callback to confirm response
   *
   */
  public BluetoothConnection(BluetoothServer server,
      L2CAPConnection connection, MultiplayerConnection callback) {
    this.callback = callback;
    this.isClient = false;
    this.serviceRecord = null;
    this.streamConnection = null;
    this.l2capConnection = connection;
    this.connectionIndex = ServiceRecord.NOAUTHENTICATE_NOENCRYPT;
    this.mode = 256;
  }

  /**
   * Return the identifying service record for this connection
   *
   * @return Service record, or null for a server-side connection
   */
  public final ServiceRecord getServiceRecord() {
    return this.serviceRecord;
  }

  /**
   * Set the connection's tag
   *
   * @param tag
   *                Connection tag
   */
  public final void setTag(byte tag) {
    this.tag = tag;
  }

  /**
   * Retrieve the tag for this connection
   *
   * @return Tag value
   */
  public final byte getTag() {
    return this.tag;
  }

  /**
   * Set this connection's buffer pool
   *
   * @param pool
   *                Buffer container
   */
  public final void setBufferPool(MultiplayerConnection pool) {
    this.bufferPool = pool;
  }

  /** Start the connection. */
  public final synchronized void start() {
    Thread thread = new Thread(this);
    thread.start();
  }

  /** Close this connection */
  public final void close() {
    // Are we already closed?
    if (this.closed == true) {
      return;
    }

    synchronized (this) {
      this.closed = true;
    }

    if (this.outputStream != null) {
      try {
        this.outputStream.close();
        synchronized (this) {
          this.outputStream = null;
        }
      }
      catch (IOException ex) {
      }
    }

    if (this.inputStream != null) {
      try {
        this.inputStream.close();
        synchronized (this) {
          this.inputStream = null;
        }
      }
      catch (IOException ex) {
      }
    }

    if (this.streamConnection != null) {
      try {
        this.streamConnection.close();
        synchronized (this) {
          this.streamConnection = null;
        }
      }
      catch (IOException ex) {
      }
    }

    if (this.l2capConnection != null) {
      try {
        this.l2capConnection.close();
        synchronized (this) {
          this.l2capConnection = null;
        }
      }
      catch (IOException ex) {
      }
    }
  }

  /** Connection thread - block until exception or bytes read */
  public final void run() {
    this.lastActivity = System.currentTimeMillis();
    if (this.mode == 3) {
      this.runStreamConnection();
    }
    else if (this.mode == 256) {
      this.runL2capConnection();
    }
  }

  /** L2cap Connection thread - block until exception or bytes read */
  private void runL2capConnection() {
    // Exception Handling in Methods that Cannot Throw Exceptions
    try {
      if (this.isClient) {
        // Open a new outbound connection
        this.l2capConnection = (L2CAPConnection) Connector.open(this.serviceRecord
            .getConnectionURL(this.connectionIndex, false));
        if (this.l2capConnection == null) {
          throw new IOException("cannot open connection");
        }
      }
      this.sendBuffer = new byte[this.l2capConnection.getTransmitMTU()];
      this.receiveBuffer = new byte[this.l2capConnection.getReceiveMTU()];

      // Signal game that a connection is available
      if (this.isClient) {
        this.callback.attachPeer(this);
      }
      else {
        this.callback.beginAccept();
      }
    }
    catch (IOException ex) {
      this.close();
      this.callback.dropPeer(this, 6);
      return;
    }
    catch (SecurityException ex) {
      this.close();
      this.callback.dropPeer(this, 5);
      return;
    }

    // Read loop
    while (this.closed == false) {
      int bytesPresent = 0;
      this.lastActivity = System.currentTimeMillis();

      // Exception Handling in Methods that Cannot Throw Exceptions
      try {
        // Check for an assigned buffer
        if (this.bufferPool == null) {
          throw new IOException("no assigned buffer");
        }
        // Check for an open connection
        if (this.l2capConnection == null) {
          throw new IOException("cannot open connection");
        }

        // Read the message size
        // Wait for data (blocking)
        while (bytesPresent == 0 && this.l2capConnection != null) {
          bytesPresent = this.l2capConnection.receive(this.receiveBuffer);
         try {
        	 Thread.sleep(10);
         }
         catch ( Exception ie ) {
        }
        }
        if (this.l2capConnection == null) {
          return;
        }

        // Prevent another peer from accessing the buffer -- removing every
        // connection from the connection thread except this one.
        this.bufferPool.receiving = true;

        // Save the peer and buffer index
        int index = this.bufferPool.queuePeer(this);
        if (index >= this.bufferPool.buffers.length) {
          throw new IOException("buffer error");
        }

        int length = readLength(this.receiveBuffer);
        int parity = this.receiveBuffer[2];
        if (length < 0 || length > this.bufferPool.buffers[index].length) {
          throw new IOException("buffer error");
        }

        int read = bytesPresent - 3;
        if (read > length) {
          read = length;
        }
        if (read > this.bufferPool.buffers[index].length) {
          read = this.bufferPool.buffers[index].length;
        }
        if (read > this.receiveBuffer.length - 3) {
          read = this.receiveBuffer.length - 3;
        }

        // Now read the rest of the data
        copyBytes(this.receiveBuffer, 3, this.bufferPool.buffers[index], 0, read);
        int offset = read;
        while (offset < length) {
          // Read the data
          read = this.l2capConnection.receive(this.receiveBuffer);
          // Don't read too much data
          if (read > length - offset) {
            read = length - offset;
          }
          if (read <= 0) {
            throw new IOException("buffer error");
          }
          copyBytes(this.receiveBuffer, 0, this.bufferPool.buffers[index], offset, read);
          offset += read;
        }
        // Ensure parity
        if (parity != computeParity(this.bufferPool.buffers[index], offset)) {
          throw new IOException("parity error");
        }
        if (offset > 0) {
          this.bufferPool.bufferLengths[index] = length;
        }
      }
      catch (Throwable ex) {
        // Throwable during connection read, close the connection
        this.close();
        if (bytesPresent == 0) {
          this.callback.removePeer(this);
        }
        else {
          this.callback.releasePeer(this);
        }
      }
      this.bufferPool.receiving = false;
    }
  }

  /** Stream Connection thread - block until exception or bytes read */
  private void runStreamConnection() {
    if (this.isClient) {
      // Open a new outbound connection
      try {
        this.streamConnection = (StreamConnection) Connector.open(this.serviceRecord.getConnectionURL(this.connectionIndex, false));
        this.inputStream = this.streamConnection.openInputStream();
        this.outputStream = this.streamConnection.openOutputStream();

        // Signal game that a connection is available
        this.callback.attachPeer(this);
      }
      catch (IOException ex) {
        this.close();
        this.callback.dropPeer(this, 6);
        return;
      }
      catch (SecurityException ex) {
        this.close();
        this.callback.dropPeer(this, 5);
        return;
      }

      // Read loop
      while (this.closed == false) {
        int length = 0;
        this.lastActivity = System.currentTimeMillis();

        // Exception Handling in Methods that Cannot Throw Exceptions
        try {
          // Check for an assigned buffer
          if (this.bufferPool == null) {
            throw new IOException("no assigned buffer");
          }
          // Read the message size
          readFully(this.inputStream, lengthBuffer, 2);
          length = readLength(lengthBuffer);

          // Prevent another peer from accessing the buffer
          this.bufferPool.receiving = true;

          // Save the peer and buffer index
          int index = this.bufferPool.queuePeer(this);

          // Now read the rest of the data
          int read = readFully(this.inputStream, this.bufferPool.buffers[index], length);
          if (read > 0) {
            this.bufferPool.bufferLengths[index] = read;
          }
        }
        catch (IOException ex) {
          // IOException during connection read, close the connection
          this.close();
          if (length == 0) {
            this.callback.removePeer(this);
          }
          else {
            this.callback.releasePeer(this);
          }
        }

        // This thread no longer has exclusive use of the buffers
        this.bufferPool.receiving = false;
      }
    }
    else {
      // Assign streams
      try {
        this.inputStream = this.streamConnection.openInputStream();
        this.outputStream = this.streamConnection.openOutputStream();

        // Signal game that a connection is available
        this.callback.beginAccept();
      }
      catch (IOException ex) {
        this.close();
        this.callback.clearPeers();
        return;
      }

      // Read loop
      while (this.closed == false) {
        int length = 0;
        this.lastActivity = System.currentTimeMillis();

        // Exception Handling in Methods that Cannot Throw Exceptions
        try {
          // Check for an assigned buffer
          if (this.bufferPool == null) {
            throw new IOException("no assigned buffer");
          }
          // Read the message size
          readFully(this.inputStream, lengthBuffer, 2);
          length = readLength(lengthBuffer);

          // Prevent another peer from accessing the buffer
          this.bufferPool.receiving = true;

          // Save the peer and buffer index
          int index = this.bufferPool.queuePeer(this);

          // Now read the rest of the data
          int read = readFully(this.inputStream, this.bufferPool.buffers[index], length);
          if (read > 0) {
            this.bufferPool.bufferLengths[index] = read;
          }
        }
        catch (IOException ex) {
          // IOException during connection read, close the connection
          this.close();
          if (length == 0) {
            this.callback.removePeer(this);
          }
          else {
            this.callback.releasePeer(this);
          }
        }

        // This thread no longer has exclusive use of the buffers
        this.bufferPool.receiving = false;
      }
    }
  }

  /**
   * Read the exact number of bytes indicated into the buffer
   *
   * @param inputStream
   *                Stream for reading
   * @param buffer
   *                Destination buffer for read
   * @param length
   *                Length of data to read
   * @return Number of bytes read
   * @exception IOException
   *                    If the buffer or the message is too long, or the connection is closed
   */
  private int readFully(InputStream inputStream, byte[] buffer,
      int length) throws IOException {
    // No input stream
    if (inputStream == null) {
      return 0;
    }

    // Reject buffers longer than 512 bytes
    if (buffer.length > 512) {
      throw new IOException("Input stream buffer too long");
    }

    // Reject messages longer than the buffer
    if (length > buffer.length) {
      throw new IOException("Message longer than the buffer");
    }

    int offset = 0;
    // Read the first byte
    if (length > 0) {
      if (inputStream.read(singleByteBuffer, 0, singleByteBuffer.length) == -1) {
        throw new IOException("Input stream closed");
      }
      buffer[0] = singleByteBuffer[0];
      offset++;
    }
    while (offset < length && offset < buffer.length) {
      int amount = inputStream.read(buffer, offset, length - offset);
      if (amount == -1) {
        throw new IOException("Input stream closed");
      }
      offset += amount;
    }
    return offset;
  }// end readFully()

  /** Read the length of data from the byte buffer
   * @param buffer The 2 byte buffer containing the length
   * @return The length**/
  private static int readLength(byte[] buffer) {
    short value = TextRenderer.readShortBigEndian(buffer, 0);
    return value & 0xffff;
  }//end readLength()

  /**
   * Write a message to the connection
   *
   * @param data
   *                Data to write
   * @param length
   *                Length of data to write
   */
  public final void send(byte[] data, int length) {
    try {
      this.writeMessage(data, length);
    }
    catch (IOException ex) {
      // Exception during write, close the connection
      this.close();
      this.callback.releasePeer(this);
    }
  }

  /**
   * Write a message to the connection
   *
   * @param data
   *                Data to write
   * @param length
   *                Length of data to write
   * @exception IOException
   *                    If an error occurs during write
   */
  private void writeMessage(byte[] data, int length) throws IOException {
    // Stream connection
    if (this.mode == 3) {
      if (this.outputStream == null) {
        return;
      }

      // Ensure message under max length
      if (length > Short.MAX_VALUE * 2) {
        throw new IllegalArgumentException("Message too long: "
            + "limit is: " + Short.MAX_VALUE * 2 + " bytes");
      }
      // Shift the buffer right 2 bytes (for length prefix)
      shiftBytes(data, length, 2);

      // Write the length
      writeLength(length, data);
      // Write the data
      this.outputStream.write(data, 0, length + 2);
      this.outputStream.flush();
    }
    // L2cap connection
    else if (this.mode == 256) {
      if (this.l2capConnection == null || this.sendBuffer == null) {
        return;
      }

      // Ensure message under max length
      if (length > Short.MAX_VALUE * 2) {
        throw new IllegalArgumentException("Message too long: "
            + "limit is: " + Short.MAX_VALUE * 2 + " bytes");
      }

      int parity = computeParity(data, length);
      // Shift the buffer right 3 bytes (length prefix and parity)
      shiftBytes(data, length, 3);
      // Write the length
      writeLength(length, data);
      data[2] = (byte) parity;
      
      // Copy the data into the send buffer
      int offset = 0;
      int max = length + 2 + 1;  // +2 for the length, +1 for parity
      while (offset < max) {
        int send = max - offset;
        if (send > this.sendBuffer.length) {
          send = this.sendBuffer.length;
        }
        byte[] packet = send < this.sendBuffer.length ? new byte[send] : this.sendBuffer;
        copyBytes(data, offset, packet, 0, send);
        offset += send;
        this.l2capConnection.send(packet);
      }
    }
  }// end writeMessage()

  /**
   * Write a message length into the first 2 bytes of the buffer.
   *
   * @param length
   *                Length of message to write
   * @param buffer
   *                Destination byte buffer
   */
  private static void writeLength(int length, byte[] buffer) {
    TextRenderer.writeShort(buffer, 0, (short) length);
  }//end writeLength()

  /** Compute a checksum for the buffer
   * @param buffer The byte buffer
   * @param length The length of the buffer that is to be "checked" **/
  private static byte computeParity(byte[] buffer, int length) {
    byte parity = 0;
    for (int i = 0; i < length; i++) {
      parity ^= buffer[i];
    }
    return parity;
  }//end computeParity()

  /** Move the byte buffer right the supplied amount
   * @param buffer Byte buffer
   * @param length Length of data in the buffer
   * @param amount Amount to shift right */
  private static void shiftBytes(byte[] buffer, int length, int amount) {
    // Invalid shift amount
    if (amount <= 0) {
      return;
    }

    // Get a valid starting point
    int index = length + amount;
    if (index >= buffer.length) {
      index = buffer.length - 1;
    }
    // Shift
    while (index >= 0) {
      int shiftIndex = index - amount;
      if (shiftIndex < 0) {
        buffer[index] = 0;
      }
      else {
        buffer[index] = buffer[shiftIndex];
      }
      index--;
    }
  }//end shiftBytes()

  /** Copy bytes from src to dest **/
  private static void copyBytes(byte[] src, int srcOffset, byte[] dest, int destOffset, int length) {
    for (int i = 0; i < length; i++) {
      dest[i + destOffset] = src[i + srcOffset];
    }
  }//end copyBytes()

}// end BluetoothConnection
