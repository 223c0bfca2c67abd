/*
 * Runs a Bluetooth multiplayer session over fixed byte buffers: a host advertises a service,
 * accepts a set number of clients, gives each a unique id and name, broadcasts the lobby list,
 * sends the start, collects ready reports and then relays game data between clients. All messages
 * live in one array of byte buffers addressed by index. Outgoing messages are composed under the
 * busy lock and copied into an outgoing queue, while queuePeer reserves incoming slots. In mode 20
 * a background thread runs processState with a 25 ms pause between steps; each step checks idle
 * peers, handles the head incoming message, sends the head outgoing one and runs the action of the
 * numeric session state. The application writes with beginWrite, the write methods and
 * releaseBuffer, and reads with canRead, the read methods and consumeData; status goes to the
 * static listener, which must be set first.
 */
package fensaro.mengine.multiplayer;

import fensaro.mengine.Positionable;
import fensaro.mengine.TextRenderer;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.ServiceRecord;

/**
 * The MultiplayerConnection class handles the Bluetooth multiplayer session:
 * hosting, joining, the player lobby and the exchange of messages. Messages
 * are written to and read from a set of fixed size buffers. When threading is
 * enabled, a background thread drives the session state.
 */
public final class MultiplayerConnection implements Runnable {

	// Busy flag of the buffer lock
	private volatile boolean busy = false;

	// Operating mode (0 = offline, 20 = Bluetooth session)
	int							state		= 30;

	/**
	 * Created by prepareConnection in mode 20 and cleared by disposeConnection or on entering
	 * session state 0; while it is null, processState sends every state except closing (102) back
	 * to 0.
	 */
	private BluetoothDiscovery 	connector = null; 			// Null when not used

	// Session name
	protected String name = null;

	// Message buffers with their write lengths and read positions
	protected byte[][]	buffers		= null;
	/**
	 * bufferLengths is the write end of each buffer and bufferPositions its read cursor; reads
	 * stop at the length, and writes stop at the array capacity.
	 */
	protected int[]		bufferLengths,
				bufferPositions;
	/**
	 * Both are fixed at indexes 0 and 1 by initialize; being static, they are shared by every
	 * instance.
	 */
	protected static int	sendBuffer,			// Copy of a message being sent
				ackBuffer; 			// Scratch buffer for composing messages
	/**
	 * Buffer indexes in send order; the first pendingCount entries hold queued messages, and the
	 * entry at pendingCount is the slot where beginWrite composes the next one.
	 */
	protected static int[]	pendingBuffers;		// Outgoing message queue
	/**
	 * Buffer indexes in arrival order; entry 0 is the head that handleMessage and the public read
	 * methods use. initialize assigns consecutive indexes, which splitMultipartMessage depends on
	 * when it addresses pos + i.
	 */
	protected static int[]	queueBuffers;		// Incoming message queue
	/**
	 * Two extra small buffers placed after the incoming queue, with their first byte cleared at
	 * creation.
	 */
	protected static int[]	fixedBuffers;
	/**
	 * Equals 2 + outgoing slots + incoming slots + 2, as computed in initialize.
	 */
	protected int		bufferTotal 	= 0;
	/**
	 * Capacity of the send copy and the scratch buffer; copyBuffer truncates at the target
	 * capacity, so at most this many bytes of a message pass through either.
	 */
	protected static int	bufferSize		= 100;
	/**
	 * Changed only through setPendingCount, which refuses values above the queue capacity.
	 */
	private int			pendingCount	= 0;
	/**
	 * Capacity of each outgoing slot and each fixed buffer; initialize only ever raises it.
	 */
	protected static int	smallBufferSize	= 80;
	/**
	 * Number of filled incoming slots, changed only through setQueuedCount.
	 */
	private int			queuedCount		= 0;
	/**
	 * Capacity of each incoming slot; initialize only ever raises it.
	 */
	public static int	largeBufferSize	= 100;

	/**
	 * Target of each outgoing message, parallel to pendingBuffers; null means every connected
	 * peer.
	 */
	protected BluetoothConnection[]		pendingPeers	= null;
	/**
	 * Connection each incoming message came from, parallel to queueBuffers.
	 */
	protected BluetoothConnection[]		queuedPeers		= null;
	/**
	 * Target of the message being composed between beginWrite and releaseBuffer; beginWrite sets
	 * it to null in mode 20, so game data goes to all peers.
	 */
	private BluetoothConnection			pendingPeer		= null;

	// Sender id of the last received data message
	private int						senderId			= 0;

	/**
	 * Set by startThread in mode 20 and cleared by prepareConnection just before; while it is
	 * true, startThread returns at once without starting a thread.
	 */
	public boolean 	connected 		= false;
	/**
	 * True while a game data message at the head of the incoming queue waits for the application;
	 * processState handles no further incoming message until consumeData clears it.
	 */
	private boolean dataReady 		= false;
	/**
	 * Time of the last consumeData, used by canRead to allow at most one read per second in mode
	 * 30.
	 */
	private long	lastPollTime 	= 0L;
	/**
	 * While waiting, bit 1 of command holds back handling of received messages and bit 2 holds
	 * back sending; setCommand(0) lifts both.
	 */
	protected boolean 	waiting 	= false;
	/**
	 * Set by setCommand with a nonzero value; the next processState step turns it into waiting and
	 * does nothing else in that step.
	 */
	private boolean commandPending 	= false;
	private byte	command 		= 0;
	/**
	 * Read only by processState, where in mode 30 it stops the step early.
	 */
	protected boolean	stopped			= false;
	/**
	 * transferState starts at idleState; processMessage checks only values above idle, before it
	 * dispatches a message.
	 */
	protected int		idleState		= 0,
						waitingState	= 1,
						errorState		= 2,
						doneState		= 3,
						transferState	= idleState;
	/**
	 * BluetoothConnection objects, or null when there are none; on a client, element 0 is the
	 * host, which is where sendJoinRequest sends to.
	 */
	private Vector peers 		= null;	// Connected peers
	/**
	 * connectTo places the one selected record here, passes it to connectDevices and clears it
	 * again.
	 */
	private Vector pendingServices = new Vector();

	/**
	 * joining is true on the client side (state 60) and false when hosting (state 51); closeAfter
	 * makes a later peer removal close the session instead of updating the lobby; accepting lets
	 * addPeer take connections; discoveryStarted gates the service name table.
	 */
	private boolean joining,
					closeAfter,
					accepting,
					discoveryStarted;
	/**
	 * Time of the last service name read; state 62 returns to 61 after 500 ms, so names refresh
	 * about twice a second while searching.
	 */
	private long stateTimestamp 	= 0L;
	/**
	 * While true, the head incoming message is handled only if at least one more message is queued
	 * behind it.
	 */
	protected boolean receiving 	= false;

	// Service records found by discovery
	private int		recordCount;
	/**
	 * recordNames has 10 slots of 31 bytes, 30 name bytes plus a terminator; slot n starts at n *
	 * 31.
	 */
	private byte[]	recordNames,
					serviceName;			// 30 byte user readable network name
	/**
	 * String form of serviceName, built by hostSession from the bytes written so far.
	 */
	private String	hostedName;

	/**
	 * Reentry guard for removePeer, releasePeer and reportFailure; removePeer clears it when done,
	 * reportFailure leaves it set, and resetSessionData clears it for a new session.
	 */
	private boolean locked		= false;
	/**
	 * On the host, maxPeers comes from the player digit in hostSession; on a client, from the join
	 * reply. readyCount counts ready reports (79) against activePeers.
	 */
	private int maxPeers,			// Number of clients to accept
				readyCount;			// Clients that have reported ready
	/**
	 * Passed to the BluetoothDiscovery constructor, so setProtocol has to run before
	 * prepareConnection creates the connector to take effect.
	 */
	private int 	protocol 		= 0;

	/**
	 * Set to null when run ends or when closing finishes in state 102; startThread creates a new
	 * thread only while it is null.
	 */
	Thread	thread = null;
	/**
	 * When set, the next processState step reruns prepareConnection and does nothing else.
	 */
	boolean		restart		= false;
	/**
	 * Exit flag of run's loop; set from processState's result outside mode 20, or by the closing
	 * step of state 102.
	 */
	boolean		finished		= false;

	/**
	 * sessionState is the numeric step changed through setState; lastSessionState holds the value
	 * seen on the previous step, so entry actions that check stateChanged run once per change.
	 */
	protected int sessionState;
	private int lastSessionState;
	/**
	 * Number of slots in the peer id and name tables.
	 */
	public int peerCount = 4;

	/**
	 * messageLength is the byte length of a player name field; name slots hold messageLength+1
	 * bytes with a trailing zero, and initialize only raises it.
	 */
	public static int 	messageLength = 4,
						spareLength 	= 5;
	/**
	 * Kept upper case and zero padded to messageLength bytes.
	 */
	private byte[] ownName;			// Own player name
	/**
	 * 1 on the host; a client starts at 1000 until the join reply overwrites it.
	 */
	private int ownId;				// Own player id

	/**
	 * peerNames holds peerCount slots of messageLength+1 bytes; scratch is one such slot for a
	 * name being read or written.
	 */
	private byte[] peerNames, scratch; 		// Names of remote peers
	/**
	 * Ids matching the name slots one to one.
	 */
	private int[]  peerIds;

	/**
	 * acceptedCount counts clients the host accepted, and state 52 sends the start when it reaches
	 * maxPeers; activePeers is the number of filled slots in the peer tables.
	 */
	private int		acceptedCount,
					activePeers;
	/**
	 * playerNumber is 0 on the host and the index from the start message on a client; sessionCode
	 * travels in the start message.
	 */
	private int 	playerNumber, sessionCode;

	/**
	 * Receives every status report as setPosition(code, value); static, so shared by all
	 * instances, and used on failure paths of prepareConnection and run.
	 */
	private static Positionable	listener = null; 	// passes status messages forward
	/**
	 * When false, startThread marks the session connected without starting a thread.
	 */
	private static boolean threadEnabled = true;

	static {
		new StringBuffer();
	}

	/**
	 * Allocates no buffers, so the instance buffer arrays stay null.
	 */
	public MultiplayerConnection()
	{
	}
	/**
	 * The buffer counts and sizes given here fix the queue capacities for the instance's whole
	 * life.
	 */
	public MultiplayerConnection(byte[] name, int mode, boolean isThreaded, int inputBuffers, int inputBufferSize,
			int messageBuffers, int maxMessageSize, int messageSize, int peers, long retryPeriod, long readPeriod,
			long writePeriod)
	{
		this.initialize(name, mode, isThreaded, inputBuffers, inputBufferSize, messageBuffers, maxMessageSize,
				messageSize, peers, retryPeriod, readPeriod, writePeriod);
	}
	/**
	 * Allocates buffers in a fixed order: send at 0, scratch at 1, then the outgoing slots, the
	 * incoming slots and the two fixed buffers. It then prepares the connection and clears the
	 * session data only if that succeeds.
	 */
	private void initialize(byte[] name, int mode, boolean isThreaded, int inputBuffers, int inputBufferSize,
			int messageBuffers, int maxMessageSize, int messageSize, int peers, long retryPeriod, long readPeriod,
			long writePeriod)
	{
		// Static buffer sizes only grow
		if (inputBufferSize > smallBufferSize)	smallBufferSize = inputBufferSize;
		// Static sizes only grow, so a later instance never shrinks buffers that another
		// instance's sizes assumed.
		if (maxMessageSize > largeBufferSize)	largeBufferSize	= maxMessageSize;
		if (messageSize > messageLength)	messageLength	= messageSize;
		threadEnabled	= isThreaded;
		peerCount	= peers;
		state = mode;
		decodeName(name);
		System.currentTimeMillis();
		System.currentTimeMillis();

		sessionState 	= 0;
		// One above sessionState, so the first step sees a change and runs the entry action of
		// state 0 once.
		lastSessionState = sessionState + 1;
		int bufferIndex, i;

		bufferIndex 	= 0;
		// Example: 4 outgoing and 6 incoming buffers give 14 buffers; outgoing slots are 2..5,
		// incoming 6..11 and fixed 12..13.
		bufferTotal 	=	2 +					// send and scratch buffers
							inputBuffers +		// outgoing queue
							messageBuffers +	// incoming queue
							2;					// two fixed buffers
		buffers 		= new byte[bufferTotal][];
		bufferLengths 	= new int[bufferTotal];
		bufferPositions = new int[bufferTotal];

		sendBuffer	= 0;
		buffers[0] = new byte[bufferSize];
		bufferIndex++;
		ackBuffer	= 1;
		buffers[1] = new byte[bufferSize];
		bufferIndex++;

		// Outgoing queue
		pendingBuffers = new int[inputBuffers];
		setPendingCount( 0 );
		for( i=0; i<pendingBuffers.length; i++ ) {
			pendingBuffers[i] = bufferIndex;
			buffers[bufferIndex] = new byte[smallBufferSize];
			bufferIndex++;
		}

		// Incoming queue
		queueBuffers = new int[messageBuffers];
		setQueuedCount( 0 );
		for( i=0; i<queueBuffers.length; i++ ) {
			queueBuffers[i] = bufferIndex;
			buffers[bufferIndex] = new byte[largeBufferSize];
			bufferIndex++;
		}

		fixedBuffers = new int[2];
		for( int index = 0; index < fixedBuffers.length; index++ ) {
			fixedBuffers[index] = bufferIndex;
			buffers[bufferIndex] = new byte[smallBufferSize];
			buffers[bufferIndex][0] = 0;
			bufferIndex++;
		}

		// Clear buffer pointers
		for( i=0; i<bufferTotal; i++ ) {
			bufferLengths[i] = 0;
			bufferPositions[i] = 0;
		}

		pendingPeers = new BluetoothConnection[inputBuffers];
		queuedPeers = new BluetoothConnection[messageBuffers];
		ownId 	= 0;
		// The last byte stays zero, so the name is always terminated.
		ownName 	= new byte[messageLength+1];
		ownName[messageLength] = 0;
		// Slot i starts at i * (messageLength+1); with messageLength 4, slot 2 spans bytes 10..14
		// and byte 14 is its terminator.
		peerNames = new byte[peerCount * (messageLength+1)];
		scratch = new byte[messageLength+1];
		peerIds = new int[peerCount];
		for( i=0; i<peerCount; i++ ) {
			peerNames[i * (messageLength+1) + messageLength] = 0;
			peerIds[i] = 0;
		}

		serviceName = new byte[30+1];
		recordNames = new byte[10 * (30+1)];
		recordCount = 0;

		pendingServices = new Vector();

		// Fails only in mode 20, when the connector can't be made or Bluetooth is unavailable;
		// then no thread is started and the session data is left as it was.
		if( prepareConnection() ) {
			resetSessionData();
		}
	}

	/**
	 * Disconnect from an existing session.
	 */
	public final void disconnect()
	{
		// Acts only in mode 20, where it stops the server, closes every peer and moves to closing
		// (102).
		resetSession();
	}


	/**
	 * Creates the discovery connector when in Bluetooth mode, resets the
	 * session flags and starts the thread.
	 */
	private boolean prepareConnection() {

		// Only mode 20 touches Bluetooth; an existing connector is reused and made undiscoverable
		// instead of being created again.
		if (state == 20) {
			if( connector == null ) {
				connector = new BluetoothDiscovery(this, protocol);
				if( connector == null ) {
					listener.setPosition( 1, 4 );
					return false;
				}
				boolean result = BluetoothDiscovery.isBluetoothAvailable(true);
				if( result == false ) {
					listener.setPosition( 1, 4 );
					return false;
				}
			} else {
				BluetoothDiscovery.makeUndiscoverable();
			}
		}

		// connected is cleared before startThread, so the call below sets it again and starts a
		// thread if none is running.
		connected 		= false;
		joining 		= false;
		closeAfter		= false;
		discoveryStarted	= false;

		acceptedCount = 0;
		command = 0;
		waiting = false;
		commandPending = false;

		startThread();
		return true;
	}


	/**
	 * Clears the session data and the peer name table.
	 */
	private void resetSessionData() {
		// Only the name bytes are cleared; peerIds and activePeers keep their values.
		senderId 			= 0;
		locked 			= false;
		readyCount		= 0;
		transferState 	= idleState;
		int index = 0;
		while( index < peerNames.length )
			peerNames[index++] = 0;
	}


	/**
	 * Network play is enabled unless the application property
	 * NETWORK-MULTIPLAYER is "false".
	 */
	public static boolean isNetworkEnabled() {
		// getAppProperty gives null for a missing property, and "false".equals(null) is false, so
		// a missing property leaves network play enabled.
		boolean result = true;
		String value = TextRenderer.getMidlet()
				.getAppProperty( "NETWORK-MULTIPLAYER" );
		if( "false".equals( value ) )
			result = false;
		return result;
	}


	private void resetSession() 	{	disposeConnection();	}



	/**
	 * In mode 20 the loop ignores processState's result and pauses 25 ms, ending only when closing
	 * sets finished. In other modes it ends as soon as processState returns true, pausing 100 ms
	 * per step. Any Throwable is reported as (1, 20) and the loop continues.
	 */
	public final void run() {

		finished		= false;

		while( finished == false ) {

			try {
				if( state == 20 ) {
					processState();
					Thread.sleep(25L);
					continue;
				}
				finished = processState();
				Thread.sleep(100L);
			}
			catch (Throwable t) {
				listener.setPosition( 1, 20 );
				try { Thread.sleep(25L); } catch ( Exception e ) {}
			}
		}

		thread = null;
		finished = false;
	}


	/**
	 * Runs one step of the session state machine.
	 *
	 * @return true when the thread should stop
	 */
	private boolean processState() {

		// Mode 0 ends the thread; mode 30 idles until connected is set.
		if( state == 0 )
			return true;
		if( state == 30 && connected == false )
			return false;

		if( restart ) {
			restart = false;
			prepareConnection();
			return false;
		}

		if( state == 30 && (stopped || (waiting && command == -1)) )
			return false;

		// Compared before the switch below, so a setState made earlier in this step counts as a
		// change only on the next step.
		boolean stateChanged = sessionState != lastSessionState;
		lastSessionState = sessionState;

		if( state == 20 ) {

			// Without a connector, every state but closing falls back to 0.
			if( connector == null && sessionState != 102 ) {
				sessionState = 0;
				return false;
			}

			// Delays waiting by one step after setCommand, and this step does nothing else.
			if( commandPending ) {
				commandPending = false;
				waiting = true;
				return false;
			}

			// Check peers that have been idle for too long
			if( peers != null &&
					(sessionState == 100 ||
					sessionState == 102 ||
					sessionState == 55 ||
					sessionState == 65) ) {
				// An empty vector means every peer is gone, so the session moves to closing.
				int index, size = peers.size();
				if( size == 0 ) {
					peers = null;
					setState( 102 );
				}
				for( index=0; index<size; index++ ) {
					BluetoothConnection tempPeer = (BluetoothConnection)peers.elementAt(index);
					if( tempPeer != null ) {
						long time = System.currentTimeMillis() - tempPeer.lastActivity;
						// A peer silent for over 4 s starts closing; its lastActivity is reset so
						// the same peer does not trigger again at once.
						if( time > 4000L ) {
							tempPeer.lastActivity = System.currentTimeMillis();
							setState( 102 );
						}
						time = System.currentTimeMillis() - tempPeer.lastSendTime;
						// Nothing sent to this peer for 2.5 s: a one-byte message 68 is queued for
						// all peers, which the receiving side ignores. One such message is queued
						// for each peer that is due.
						if( time > 2500L ) {
							// Keep-alive message
							lock();
							tempPeer.lastSendTime = System.currentTimeMillis();
							clearBuffer(ackBuffer);
							writeByteTo( ackBuffer, (byte)68 );
							addPending( null, ackBuffer );
							unlock();
						}
					}
				}
			}

			// Process the first received message
			if( (waiting == false || (command & 1) == 0) && queuedCount > 0 && dataReady == false &&
					(receiving == false || queuedCount > 1) ) {
				// Handles the head message together with the connection it came from.
				handleMessage( queuedPeers[0] );
				// If the message left no game data for the application, it is dropped here;
				// otherwise the application drops it with consumeData after reading.
				if( dataReady == false )
					consumeData();
			}

			// Send the first queued message
			if( (waiting == false || (command & 2) == 0)
					&& pendingCount > 0 && isBluetoothSession() ) {
				// The lock is held through sendFirstPending's 75 ms pause, so beginWrite and the
				// other composers block for that time.
				lock();
				sendFirstPending();
				unlock();
			}

			switch( sessionState ) {

			case 0:
				// On entry, stops and drops the connector and switches to mode 0, which makes run
				// end the thread on the next step.
				if( stateChanged ) {
					accepting = false;
					closeAfter = false;
					if( connector != null ) {
						connector.stop();
						connector = null;
						state = 0;
					}
				}
				break;

			case 51:
				// Start hosting
				joining = false;
				acceptedCount = 0;
				accepting = true;
				// Moves to 52 before starting the server.
				setState( 52 );
				connector.startServer( serviceName );
				break;
			case 52:
				// While hosting, activePeers follows the number of open connections.
				if( !joining ) {
					if( peers == null )
						activePeers = 0;
					else
						activePeers = peers.size();
				}

				// Start the game when all clients have been accepted
				if( acceptedCount == maxPeers ) {
					// Example: a host for 3 players has maxPeers 2 and sends the start once the
					// second client has been accepted.
					sendStart();
				}
				break;
			case 53:
				// State 53 is set by beginAccept and only returns to 52.
				setState( 52 );
				break;
			case 55:
				if( stateChanged ) closeAfter = true;
				break;

			case 60:
				if( stateChanged ) {
					joining = true;
					// Limited inquiry access code (LIAC)
					connector.startDiscovery(DiscoveryAgent.LIAC);
					setState(61);
				}
				break;
			case 61:
				readServiceNames();
				stateTimestamp = System.currentTimeMillis();
				setState(62);
				break;
			case 62: {
				long time = System.currentTimeMillis();
				if( time > stateTimestamp + 500L )
					setState(61);
				break;
			}

			case 64:
				// Entered through attachPeer once the connection to the host exists.
				if( stateChanged )
					sendJoinRequest( ownId, ownName );
				break;
			case 65:
				if( stateChanged ) closeAfter = true;
				break;

			case 90:
				// Client reports ready to the host
				if( stateChanged && state == 20 ) {
					lock();
					clearBuffer(ackBuffer);
					writeByteTo( ackBuffer, (byte)79 );
					writeIntTo( ackBuffer, ownId );
					addPending( null, ackBuffer );
					setState( 65 );
					unlock();
				}
				break;

			case 100:
				if( stateChanged ) closeAfter = true;
				break;

			case 102: {
				// Closing the session
				if( stateChanged ) {
					// Both branches make the same call; disposeConnection closes all peers and
					// drops the connector.
					if( joining ) {
						disposeConnection();
					} else {
						disposeConnection();
					}
				}

				boolean empty = false;
				if( peers == null ) {
					empty = true;
				} else if( peers.size() == 0 ) {
					peers = null;
					empty = true;
				}

				// disposeConnection sets peers to null, so this is normally reached on the entry
				// step itself; it then reports (102, 0), ends the thread and returns to state 0.
				if( empty ) {
					activePeers = 0;
					if( joining == false ) {
						disposeConnection();
					}
					listener.setPosition( 102, 0 );
					closeAfter = false;

					finished = true;
					thread = null;
					setState( 0 );
				}
				break;
			}
			default:
				break;
			}
		}

		return false;
	}

	private boolean startThread() {

		// Returns true at once when already connected; outside mode 20 it returns false otherwise.
		if( connected ) {
			return true;
		}
		if( state == 20 ) {
			connected = true;
			if( threadEnabled && thread == null ) {
				thread = new Thread(this);
				thread.start();
			}
		}
		return connected;
	}


	/**
	 * Stops the server, closes all peer connections and drops the connector.
	 *
	 * @return	always true
	 */
	private boolean disposeConnection() {

		if( state == 20 ) {
			try 		{
				if( connector != null )	{	connector.stopServer(); }

				if( peers != null ) {
					for( int index = 0; index < peers.size(); index++ ) {
						BluetoothConnection tempPeer =  (BluetoothConnection)peers.elementAt(index);
						tempPeer.close();
					}
					peers.removeAllElements();
					peers = null;
				}

				if( connector != null )	{
					connector.stop();
					connector = null;
				}

				setState(102);
			}	catch (Throwable e) 	{	}
		}

		return true;
	}


	/**
	 * Busy-waiting lock of the buffers
	 */
	private void lock ()     {
		while( true )
		{
			synchronized( this ) {	if( !busy ) {	busy = true;	return;	}	}
			try { Thread.sleep(10L); } catch ( Exception e ) {}
		}
	}
	private void unlock ()    {	busy = false;		}


	/**
	 * Sends from the send copy, truncated to its capacity, and stamps lastSendTime for the
	 * keep-alive check in processState.
	 */
	private boolean sendTo(BluetoothConnection peer, int buffer) {
		copyBuffer(buffer, sendBuffer);
		peer.send( buffers[sendBuffer], bufferLengths[sendBuffer] );
		peer.lastSendTime = System.currentTimeMillis();

		return true;
	}


	/**
	 * Adds a copy of the buffer to the outgoing queue. A null peer means all peers.
	 */
	private boolean addPending(BluetoothConnection peer, int buffer) {

		if( state == 20 ) {
			if( peers == null )							return false;
			if( pendingCount < pendingBuffers.length ) {
				copyBuffer(buffer, pendingBuffers[pendingCount]);
				pendingPeers[pendingCount] = peer;
				setPendingCount(pendingCount+1);
				return true;
			}

			listener.setPosition( 1, 2 );
			return false;
		}
		return false;
	}


	/**
	 * Sends the first queued message and shifts the rest of the queue.
	 */
	private void sendFirstPending() {

		try 		{ 		Thread.sleep(75L); 		}			// 75ms delay between packets
		catch ( Exception e ) {		}

		setPendingCount(pendingCount-1);
		broadcast( pendingPeers[0], pendingBuffers[0] );
		for( int index = 0; index < pendingCount; index++ )		{
			pendingPeers[index] = pendingPeers[index + 1];
			copyBuffer(pendingBuffers[index+1], pendingBuffers[index] );
		}
	}



	/**
	 * Sends the buffer to the given peer, or to all peers if null is given.
	 */
	private boolean broadcast(BluetoothConnection peer, int buffer) {

		if( state == 20 ) {
			if( peers == null )	return false;

			try {
				if( peer == null ) {
					for( int index = 0; index < peers.size(); index++ )		{
						sendTo((BluetoothConnection)peers.elementAt(index), buffer);
					}
				} else {
					sendTo(peer, buffer);
				}
			} catch ( Exception e ) {	}

			return true;
		}
		return false;
	}

	/**
	 * Closing (102) is ignored while there is no session (0), so close calls made when idle do not
	 * start a closing step.
	 */
	private void setState( int m ) {

		// Ignore closing when there is no session
		if( sessionState == 0 && m == 102 )
			return;
		sessionState = m;
	}

	/**
	 * A nonzero value takes effect on the next processState step through commandPending; zero
	 * lifts waiting at once.
	 */
	private void setCommand( byte phase ) {
		command = phase;
		if( command == 0 ) {
			waiting = false;
			commandPending = false;
			return;
		}
		commandPending = true;
	}



	/**
	 * Check if the outgoing queue has room for a message.
	 */
	public final boolean hasFreeBuffer() {

		if( pendingCount < pendingBuffers.length )		{
			return true;
		}
		return false;
	}


	/**
	 * An overflowing count is reported as (1, 2) and the old count kept.
	 */
	private void setPendingCount( int count ) {
		if( count <= pendingBuffers.length )	{
			pendingCount = count;
			return;
		}
		listener.setPosition( 1, 2 );
	}
	/**
	 * An overflowing count is reported as (1, 20) and the old count kept.
	 */
	private void setQueuedCount( int count ) {
		if( count <= queueBuffers.length )	{
			queuedCount = count;
			return;
		}
		listener.setPosition( 1, 20 );
	}

	/**
	 * Reserves the next incoming buffer for the peer.
	 *
	 * @return the buffer index, or 0 if the queue is full
	 */
	protected final int queuePeer( BluetoothConnection peer ) {
		if( queuedCount < queueBuffers.length ) {
			queuedPeers[queuedCount] = peer;
			return takeQueueSlot();
		}
		return 0;
	}


	/**
	 * The slot is emptied and counted as queued at the moment it is reserved.
	 */
	private int takeQueueSlot( ) {

		if( queuedCount < queueBuffers.length ) {
			int index = queueBuffers[queuedCount];
			clearBuffer(index);
			setQueuedCount(queuedCount+1);
			return index;
		}
		return 0;
	}

	private boolean isBluetoothSession() {
		if( state == 20 )	return true;
		return false;
	}


	/**
	 * Builds the session name from the given bytes.
	 */
	private void decodeName(byte[] chars) {

		if( name != null )		name = null;

		name = new String();
		int index = 0;

		while( index < chars.length ) 	name = name + (char)chars[index++];
	}


	public final void setProtocol ( int mode ) {
		protocol = mode;
	}



	/**
	 * Handles a received message that is not relayed.
	 */
	private boolean processMessage( int buffer ) {

		if( sessionState == 0 ) {
			return false;
		}
		boolean result = true;

		bufferPositions[buffer] = 0;
		byte message = readByteFrom(buffer);

		if( transferState > idleState ) {

			if( transferState == doneState && pendingCount == 0 )
				transferState = waitingState;

			if( transferState == waitingState ) {
				if( sessionState == 100 )
					closeSession();
				else
					endSession();
				return false;
			}
			if( transferState == errorState ) {
				transferState = idleState;
				setState( 102 );
				listener.setPosition( 4, 0 );
				return false;
			}
		}

		// In state 101, any received message starts closing.
		if( sessionState == 101 ) {
			setState( 102 );
		}

		switch( message )		{

		// Reply to a join request
		case 66:	{
				// 98 is the accept marker that acceptPeer writes; it is followed by the assigned
				// id, name and maxPeers in that order. Any other byte is followed by a reason,
				// reported as (21, reason).
				byte mode = readByteFrom(buffer);
				if( mode == 98 )		{
					ownId = readIntFrom(buffer);
					readBytesFrom(buffer, messageLength, ownName);
					maxPeers = readIntFrom( buffer );

					listener.setPosition( 20, ownId );
					if( state == 20 )
						listener.setPosition( 23, maxPeers );
					break;
				}
				byte reason = readByteFrom(buffer);
				listener.setPosition( 21, reason );
				break;
			}

		case 68:
			result = false;
			break;

		case 72: {
				byte mode;
				// The reply's meaning depends on the current state: states 10, 20 and 30 move to
				// 12, 22 and 32 on the accept marker and to 0 otherwise, reporting 50, 51 or 52
				// with 1 or 0.
				switch( sessionState ) {
				case 10:
					mode = readByteFrom(buffer);
					if( mode == 98 ) {
						setState( 12 );
						listener.setPosition( 50, 1 );
						break;
					}
					setState( 0 );
					listener.setPosition( 50, 0 );
					break;
				case 20:
					mode = readByteFrom(buffer);
					if( mode == 98 ) {
						setState( 22 );
						listener.setPosition( 51, 1 );
						break;
					}
					setState( 0 );
					listener.setPosition( 51, 0 );
					break;
				case 30:
					mode = readByteFrom(buffer);
					if( mode == 98 ) {
						setState( 32 );
						listener.setPosition( 52, 1 );
						break;
					}
					setState( 0 );
					listener.setPosition( 52, 0 );
					break;
				case 50:
					mode = readByteFrom(buffer);
					if( mode == 98 ) {
						listener.setPosition( 30, 1 );
						break;
					}
					listener.setPosition( 30, 0 );
					break;
				case 110:
					mode = readByteFrom(buffer);
					if( mode == 98 ) {
						// Composes a join message (65, own id, own name) in the free outgoing slot
						// and queues it through releaseBuffer.
						clearBuffer(pendingBuffers[pendingCount]);
						writeByteTo( pendingBuffers[pendingCount], (byte)65 );
						writeIntTo( pendingBuffers[pendingCount], ownId );
						writeBytesTo( pendingBuffers[pendingCount], messageLength, ownName);
						releaseBuffer();
						break;
					}
					listener.setPosition( 21, 122 );
					setState( 0 );
					break;
				default:
					break;
				}
				break;
			}

		// A peer added to the lobby
		case 75:
			// Fills only slot 0: an entry is added only while the table is empty.
			if( activePeers < 1 ) {
				peerIds[activePeers] = readIntFrom(buffer);
				readBytesFrom(buffer, messageLength, scratch);
				upperCaseInPlace(scratch);
				copyBytes( scratch, 0, peerNames, activePeers * (messageLength+1), messageLength );
				activePeers++;
				listener.setPosition( 10, peerIds[activePeers-1] );
			}
			break;

		// A peer removed from the lobby
		case 76:
			// Removes the slot of the given id and shifts the later slots up.
			if( activePeers > 0 ) {
				int slot = findPeerSlot( readIntFrom(buffer) );
				listener.setPosition( 11, slot );
				removePeerSlot( slot );
			}
			break;

		case 77:
		case 83:
			if( state == 20 ) {
				setState( 102 );
			}
			break;

		// Game start from the host
		case 78:
			// Values of 48 or more are reduced by 48, so a raw 1 stays 1 and 49 also becomes 1.
			setState( 90 );
			playerNumber = readByteFrom( buffer );
			if( playerNumber >= 48 )
				playerNumber -= 48;
			sessionCode = readIntFrom( buffer );
			listener.setPosition( 100, playerNumber );
			if( state == 30 ) {
			}
			break;

		// All clients ready
		case 80:
			// If no peer is in the table, the connection is closed and (1, 50) reported instead of
			// starting the game.
			if( activePeers < 1 ) {
				disposeConnection();
				listener.setPosition( 1, 50 );
				break;
			}
			System.currentTimeMillis();
			setState( 100 );
			listener.setPosition( 101, 0 );
			break;

		// Game data
		case 81:
			result = false;
			// Reading 8 header bytes (type, id, three bytes) leaves the read position at the
			// payload, where the application reads on.
			splitMultipartMessage();
			senderId = readIntFrom(buffer);
			readByteFrom(buffer);
			readByteFrom(buffer);
			readByteFrom(buffer);
			System.currentTimeMillis();
			dataReady = true;
			listener.setPosition( 200, 0 );
			break;

		// Game data addressed to one peer
		case 82:
			result = false;
			splitMultipartMessage();
			senderId = readIntFrom(buffer);
			readByteFrom(buffer);
			readByteFrom(buffer);
			readByteFrom(buffer);
			// The extra int is the target id, so the payload starts at byte 12.
			readIntFrom(buffer);
			System.currentTimeMillis();
			dataReady = true;
			listener.setPosition( 200, 0 );
			break;

		// Full peer list from the host
		case 84: {
				// Clears the first byte of each name slot so empty slots read as empty names.
				for( int index = 0; index < peerCount; index++ ) {
					peerNames[index * (messageLength+1)] = 0;
				}
				byte count = readByteFrom(buffer);
				activePeers = count;
				int index = 0;
				activePeers = 0;
				// The list holds count+1 entries, the host and then its table; the own id is
				// skipped. Example: count 2 gives 3 entries, and client 3 keeps host 1 and peer 2,
				// so activePeers is 2.
				for( ; index < count + 1 && activePeers < peerCount; index++ ) {
					peerIds[activePeers] = readIntFrom(buffer);
					readBytesFrom(buffer, messageLength, scratch);
					if( peerIds[activePeers] != ownId ) {
						upperCaseInPlace(scratch);
						copyBytes( scratch, 0, peerNames, activePeers * (messageLength+1), messageLength );
						activePeers++;
					}
				}
				break;
			}

		default:
			// An unknown type is reported as (1, 20).
			listener.setPosition( 1, 20 );
			result = false;
			break;
		}

		return result;
	}




	/**
	 * Handles the first received message; messages to other peers are
	 * relayed by the host.
	 */
	private synchronized boolean handleMessage( BluetoothConnection tempPeer ) {

		boolean result = true;

		int bufferSelect = queueBuffers[0];
		bufferPositions[bufferSelect] = 0;

		byte message = readByteFrom(bufferSelect);
		switch( message ) {

		// Join request
		case 65:
			if( joining == false ) {
				acceptPeer( tempPeer );
			}
			break;

		case 68:
			break;

		// Client ready
		case 79:
			// The host sends the all-ready message when the count reaches activePeers; example:
			// with 2 clients, the second report triggers it.
			if( joining == false ) {
				readyCount++;
				if( readyCount >= activePeers )
					sendAllReady();
			}
			break;

		// Game data, relayed to the other peers
		case 81: {
				System.currentTimeMillis();
				// Only the type and sender id are read, so the application's reads start at byte
				// 5.
				senderId = readIntFrom( bufferSelect );
				dataReady = true;
				listener.setPosition( 200, 0 );

				if( joining == false ) {
					lock();
					clearBuffer(ackBuffer);
					copyBuffer( queueBuffers[0], ackBuffer );

					// The host queues one copy for each connection whose tag differs from the
					// sender id, so the sender does not get its own data back.
					for( int index = 0; index < activePeers; index++ ) {
						BluetoothConnection remotePeer = (BluetoothConnection)peers.elementAt( index );
						if( remotePeer.getTag() != senderId ) {
							addPending( remotePeer, ackBuffer );
						}
					}
					unlock();
				}
				break;
			}

		// Game data addressed to one peer
		case 82: {
				if( peers == null )
					break;

				System.currentTimeMillis();
				senderId = readIntFrom( bufferSelect );
				int relayId  = readIntFrom( bufferSelect );

				// The host forwards data meant for another id and leaves dataReady false, so
				// processState drops it here; an unknown target drops the message. Data for the
				// host itself is left for the application from byte 9.
				if( joining == false && relayId != ownId ) {
					BluetoothConnection remotePeer = findPeerById( relayId );
					if( remotePeer == null )		break;

					lock();
					clearBuffer(ackBuffer);
					copyBuffer( bufferSelect, ackBuffer );
					addPending( remotePeer, ackBuffer );
					unlock();
					break;
				}

				dataReady = true;
				listener.setPosition( 200, 0 );
				break;
			}

		default:
			result = processMessage( queueBuffers[0] );
			break;
		}

		return result;
	}



	/**
	 * Sends the own id and name to the host.
	 */
	private boolean sendJoinRequest( int id, byte[] playerName )
	{

		// The name is upper-cased in place and padded in the caller's array before it is stored
		// and sent to peers element 0, the host.
		if( state == 20 ) {

			ownId = id;

			upperCaseInPlace( playerName );
			copyBytes( playerName, 0, ownName, 0, messageLength );

			lock();
			clearBuffer(ackBuffer);

			writeByteTo( ackBuffer, (byte)65 );
			writeIntTo( ackBuffer, id );
			writeBytesTo( ackBuffer, messageLength, playerName );
			addPending((BluetoothConnection)peers.elementAt(0), ackBuffer);
			unlock();

		}
		return true;
	}





	/**
	 * Opens a hosted game session.
	 *
	 * @param user the player name, or an empty name for the default one
	 * @param id the session code
	 * @param service the service name, or null for the local device name
	 * @param offset start of the service name in the array
	 * @param devices number of players as a digit
	 * @return false if the connection could not be prepared
	 */
	public final boolean hostSession( byte[] user, int id, byte[] service, int offset, char devices  ) {

		setState( 5 );
		state = 20;

		if( !prepareConnection() ) {
			return false;
		}

		resetSessionData();

		// Service name: <name>-<session code>-<players>
		int index;
		if( service == null ) {
			index = copyBytes(readLocalName(), 0, serviceName, 0, 30);
		} else {
			index = copyBytes(service, offset, serviceName, 0, 30);
		}
		index += appendByte( (byte)45, serviceName, index );
		index += appendByte( TextRenderer.getByte( id ), serviceName, index );
		index += appendByte( (byte)45, serviceName, index );
		index += appendByte( (byte)devices, serviceName, index );

		// Number of clients to accept
		maxPeers = devices - 48 - 1;

		// A first byte of zero selects the default name; otherwise the caller's array is
		// upper-cased in place before copying.
		if( user[0] == 0 )	writeDefaultName(ownName);
		else
		{
			upperCaseInPlace(user);
			copyBytes( user, 0, ownName, 0, messageLength );
		}
		ownId 		= 1;
		sessionCode 	= id;
		hostedName = bytesToString( serviceName, 0, index );

		// The server starts on the thread's next step.
		setState( 51 );

		return true;
	}



	/**
	 * Starts searching for hosted sessions.
	 */
	public final boolean startSearch() {

		setState( 5 );
		state = 20;

		if( !prepareConnection() ) {
			return false;
		}

		resetSessionData();

		// Clear record names
		if( discoveryStarted == false ) {
			for( int index = 0; index < recordNames.length; index++ ) {
				recordNames[index] = 0;
			}
		}

		// Discovery starts on the thread's next step, through state 60.
		setState( 60 );
		return true;
	}
	/**
	 * Connects to the found service with the given index.
	 */
	public final boolean connectTo( byte[] user, int code ) {

		setState( 5 );
		state = 20;

		if( user[0] == 0 )	writeDefaultName(ownName);
		else
		{
			upperCaseInPlace(user);
			copyBytes( user, 0, ownName, 0, messageLength );
		}
		ownId	= 1000;

		// Stop a running inquiry
		if( connector.isInquiring() && connector.cancelAll() ) {
			connector.setInquiring(false);
		}

		Hashtable serviceSelection = connector.getServices();
		int selected = code;
		if( serviceSelection.size() != 0 && selected != -1 ) {
			Enumeration records = serviceSelection.elements();
			int total = 0;
			ServiceRecord selectedService;
			// Example with code 2: total is 0, 1 and 2 on the three checks, so the third record is
			// chosen. If code is past the last record, the method returns with nothing connected.
			do {
				if( !records.hasMoreElements() ) {
					return true;
				}
				selectedService = (ServiceRecord)records.nextElement();
			} while( total++ != selected );

			pendingServices.addElement( selectedService );
			// The vector returned by connectDevices replaces peers, and state 63 follows.
			peers = connector.connectDevices(pendingServices, peers);
			pendingServices.removeAllElements();
			setState( 63 );
		}

		return true;
	}


	/**
	 * Accepts a joining peer: gives it a unique id and name and sends them back.
	 */
	private boolean acceptPeer( BluetoothConnection tempPeer ) {

		if( state == 20 ) {

			if( tempPeer.getTag() != 0 ) {
				return false;
			}

			if( peers != null )
				activePeers = peers.size();

			int total = activePeers;
			if( total > peerCount || total == 0 ) {
				return false;
			}

			int index;
			for( index = 0; index < total && peers.elementAt( index ) != tempPeer; index++ ) {
			}

			int[] ids = peerIds;
			ids[index] = readInt();
			byte[] table = getPeerNames();
			readBytes(messageLength, scratch);

			// Find an unused id
			int newId = 1;
			boolean taken = true;
			while( taken ) {
				newId++;
				taken = false;
				for( int j = 0; j < activePeers; j++ ) {
					if( newId == ids[j] )
						taken = true;
				}
			}

			ids[index] = newId;
			tempPeer.setTag((byte)newId);

			int end;
			// Stops at messageLength-1 at most, so an appended byte still fits in the field;
			// example: "AB" with messageLength 4 gives end 2.
			for( end = 0; end < messageLength - 1 && scratch[end] != 0; end++ ) {
			}

			// Append a digit until the name differs from the other names
			byte suffix = 49;
			boolean duplicate = true;
			while( duplicate ) {
				duplicate = bytesEqual(ownName, 0, scratch, 0, messageLength);
				for( int j = 0; j < index && !duplicate; j++ )
					duplicate = bytesEqual(table, j * (messageLength+1), scratch, 0, messageLength);
				if( duplicate ) {
					suffix++;
					scratch[end] = suffix;
				}
			}

			upperCaseInPlace(scratch);
			copyBytes( scratch, 0, table, index * (messageLength+1), messageLength );

			lock();
			clearBuffer(ackBuffer);

			// The reply goes only to this peer; broadcastPeers then sends the whole list to
			// everyone.
			writeByteTo( ackBuffer, (byte)66 );
			writeByteTo( ackBuffer, (byte)98 );
			writeIntTo( ackBuffer, ids[index] );
			writeBytesTo( ackBuffer, messageLength, scratch );
			writeIntTo( ackBuffer, maxPeers );

			addPending( tempPeer, ackBuffer );

			unlock();

			broadcastPeers();

			acceptedCount++;
		}
		return true;
	}




	/**
	 * Broadcast all players in the peer name table to clients
	 */
	private boolean broadcastPeers() {

		if( state == 20 && peers != null && peers.size() > 0 ) {

			// Message size is 2 + (4 + L) * (view + 1) for name length L; example: L 4 and view 3
			// give 34 bytes. An int or name that doesn't fit in the buffer is skipped.
			int view = activePeers;
			int[] ids = peerIds;
			byte[] table = getPeerNames();

			lock();
			clearBuffer(ackBuffer);

			writeByteTo( ackBuffer, (byte)84 );
			writeByteTo( ackBuffer, (byte)view );
			writeIntTo( ackBuffer, ownId );
			writeBytesTo( ackBuffer, messageLength, ownName );

			for( int index=0; index < view; index++ ) {
				writeIntTo( ackBuffer, ids[index] );
				upperCaseInPlace(scratch);
				// Names go through scratch so each field is exactly messageLength bytes, zero
				// padded.
				copyBytes(table, index * (messageLength+1), scratch, 0, messageLength);
				writeBytesTo( ackBuffer, messageLength, scratch );
			}
			addPending( null, ackBuffer );
			unlock();
		}

		return true;
	}


	// Tells every client that the game starts
	private boolean sendStart(){
		// Connection index 0 gets player number 1, index 1 gets 2, and so on; the host is 0. State
		// 55 then makes any later disconnect close the session.
		BluetoothDiscovery.makeUndiscoverable();

		if( peers == null )						return false;
		playerNumber = 0;

		listener.setPosition(100, playerNumber );

		for( int index = 0; index < peers.size(); index++ ) {

			BluetoothConnection tempPeer =  (BluetoothConnection)peers.elementAt(index);

			lock();
			clearBuffer(ackBuffer);

			writeByteTo( ackBuffer, (byte)78 );
			writeByteTo( ackBuffer, (byte)(index + 1) );
			writeIntTo( ackBuffer, sessionCode );
			addPending(tempPeer, ackBuffer);
			unlock();
		}

		setState( 55 );

		return true;
	}



	/**
	 * Tells all clients that everybody is ready.
	 **/
	private boolean sendAllReady() {

		// Message 80 goes to all peers; the host then moves to the game state 100.
		lock();
		clearBuffer(ackBuffer);

		writeByteTo( ackBuffer, (byte)80 );
		addPending( null, ackBuffer );
		unlock();

		System.currentTimeMillis();
		setState( 100 );
		listener.setPosition(101, 0);

		return true;
	}

	private boolean endSession() {

		if (state == 20)	setState( 102 );

		return true;
	}

	/**
	 * Closes the current session.
	 */
	public final boolean closeSession() {

		// Ignored while there is no session.
		if (state == 20 && sessionState != 0) {
			setState( 102 );
		}
		return true;
	}

	/**
	 * Queues the message written after beginWrite and releases the lock.
	 */
	public final boolean releaseBuffer( )
	{
		setCommand((byte)0);

		if( state == 20 )		addPending( pendingPeer, pendingBuffers[ pendingCount ] );

		unlock();
		return true;
	}



	private int findPeerSlot( int id ) {
		// Linear search over the first activePeers ids.
		for( int index = 0; index < activePeers; index++ ) {
			if( id == peerIds[index] )
				return index;
		}
		return 0;
	}

	private BluetoothConnection findPeerById( int id ) {
		BluetoothConnection remotePeer;
		if( peers == null )											return null;
		for( int index = 0; index < peers.size(); index++ ) {
			remotePeer =  (BluetoothConnection)peers.elementAt(index);
			// Tags are the ids that acceptPeer assigns.
			if( remotePeer != null && remotePeer.getTag() == id )	return remotePeer;
		}
		return null;
	}


	/**
	 * Returns the live table, not a copy.
	 */
	public final byte[] getPeerNames() {
		return peerNames;
	}


	/**
	 * Example: with 3 slots, removing 0 moves 1 to 0 and 2 to 1, clears the first byte of slot 2
	 * and every later slot, and leaves activePeers at 2.
	 */
	private void removePeerSlot(int index) {

		for( ; index <activePeers; index++ ) 	{

			if( index+1 < activePeers ) 		{
				peerIds[index] = peerIds[index+1];
				copyBytes(peerNames, (index+1) * (messageLength+1),
						peerNames, index * (messageLength+1), messageLength);
			}
		}

		if( index > 0 )	{
			for( index--; index < peerCount; index++ )
				peerNames[index * (messageLength+1)] = 0;
		}
		activePeers--;
	}

	/**
	 * Returns the local device name in upper case, other characters than
	 * letters and digits replaced by spaces.
	 */
	public static byte[] readLocalName() {
		byte[] result = BluetoothDiscovery.getFriendlyNameBytes();
		if( result != null ) {
			int index = 0;
			while( result[index] != 0 && index < 30 ) {
				if( result[index] >= 'a' && result[index] <= 'z' )
					result[index] -= 'a'-'A';
				else if((result[index] < 'A' || result[index] > 'Z') &&
						(result[index] < '0' || result[index] > '9'))
					result[index] = 32;
				index++;
			}
			result[index] = 0;
		}

		return result;
	}


	/**
	 * Copies the names of the found services into the record name table.
	 */
	private void readServiceNames() {

		if( connector == null )
			return;
		if( discoveryStarted == false )
			return;

		Hashtable device = connector.getServices();
		Enumeration serviceNames = device.keys();

		int totalRecords = 0;

		while (serviceNames.hasMoreElements()) {

			String name="";
			ServiceRecord service = (ServiceRecord)device.get(serviceNames.nextElement());
			// Service name attribute
			DataElement dataElement = service.getAttributeValue(256);

			try	{
				if (dataElement.getDataType() == DataElement.STRING)			{
					name = (String)dataElement.getValue();
				} else if (dataElement.getDataType() == DataElement.DATSEQ) 			{
					Enumeration en = (Enumeration)dataElement.getValue();
					Object value = en.nextElement();
					value.toString();
					DataElement child = (DataElement)value;

					if (child.getDataType() == DataElement.STRING)		{
						name = (String)child.getValue();
					} else 			{
						name = "type:" + dataElement.getDataType();
					}
				} else 		{
					name = "type:" + dataElement.getDataType();
				}
			}	catch (Exception e) 	    {	    }

			try { service.getHostDevice().getFriendlyName(false); }
			catch( IOException ie ) {
				ie.getMessage();
			}

			copyString(name, recordNames, totalRecords*(30+1), 30);
			totalRecords++;
		}
		recordCount = totalRecords;
	}

	/**
	 * Returns the names of the found services, 31 bytes each.
	 */
	public final byte[] getRecordNames() {
		return recordNames;
	}

	/**
	 * Reports 0 until discovery has started, whatever the table holds.
	 */
	public final int getRecordCount() {
		if( discoveryStarted == false ) {
			return 0;
		}
		return recordCount;
	}



	/**
	 * Only the length and cursor are reset; the bytes stay.
	 */
	private void clearBuffer(int bufferSelect) {
		bufferLengths[bufferSelect] = 0;
		bufferPositions[bufferSelect] = 0;
	}
	/**
	 * In mode 30, reports nothing for 1 s after the last consumeData.
	 */
	public final boolean canRead()	{
		if( state == 30 && System.currentTimeMillis() < lastPollTime + 1000L )
			return false;
		return dataReady;
	}
	/**
	 * Message contents shift down one slot while the index array stays fixed; example: with 3
	 * queued, 1 is copied to 0 and 2 to 1, and the count becomes 2.
	 */
	public final void consumeData() {
		if( queuedCount > 0 ) {
			for( int index = 0; index < queuedCount-1; index++ ) {
				copyBuffer( queueBuffers[index+1], queueBuffers[index] );
				queuedPeers[index] = queuedPeers[index+1];
			}
			setQueuedCount( queuedCount-1 );
		}
		dataReady 	= false;
		lastPollTime = System.currentTimeMillis();
	}
	/**
	 * Locks the buffers and starts a game data message; finish with releaseBuffer.
	 */
	public final boolean beginWrite() {

		if( pendingCount >= pendingBuffers.length ) {
			new StringBuffer().append("ERROR-buffer count:").append(pendingCount).append(" / ")
					.append(pendingBuffers.length).toString();
			return false;
		}

		lock();

		clearBuffer(pendingBuffers[pendingCount]);
		writeByteTo( pendingBuffers[pendingCount], (byte)81 );
		writeIntTo( pendingBuffers[pendingCount], ownId );

		if( state == 20 ) {
			pendingPeer = null;
		}

		return true;
	}
	/**
	 * Valid only between beginWrite and releaseBuffer, when the slot at pendingCount is the one
	 * being composed.
	 */
	public final void writeByte( byte value ) {
		writeByteTo(pendingBuffers[pendingCount], value);
	}
	private void writeByteTo( int index, byte value ) {
		// Bytes past capacity are dropped silently.
		if( bufferLengths[index] < buffers[index].length )
			buffers[index][bufferLengths[index]++] = value;
	}
	public final byte readByte( ) {
		return readByteFrom(queueBuffers[0]);
	}
	public final void unreadByte( ) {
		// Steps the head's cursor back one byte so the next read returns it again.
		bufferPositions[queueBuffers[0]]--;
	}
	private byte readByteFrom( int index ) {
		if( bufferPositions[index] < bufferLengths[index] )
			return  buffers[index][bufferPositions[index]++];
		return 0;
	}
	public final void writeInt( int value ) {
		writeIntTo( pendingBuffers[pendingCount], value );
	}
	private void writeIntTo( int index, int value ) {
		// Big-endian, and written only if all 4 bytes fit; example: 0x01020304 gives bytes 1, 2,
		// 3, 4.
		if(bufferLengths[index]+3 < buffers[index].length) {
			buffers[index][bufferLengths[index]++] = (byte)((value & 0xff000000) >> 24);
			buffers[index][bufferLengths[index]++] = (byte)((value & 0x00ff0000) >> 16);
			buffers[index][bufferLengths[index]++] = (byte)((value & 0x0000ff00) >> 8);
			buffers[index][bufferLengths[index]++] = (byte)(value & 0xff);
		}
	}
	public final int readInt( ) {
		return readIntFrom( queueBuffers[0] );
	}
	private int readIntFrom( int index ) {

		// Needs 4 unread bytes, otherwise it returns 0 and leaves the cursor in place; masking
		// through toChar keeps byte signs from spreading, so FF 00 00 01 reads as 0xFF000001.
		if( bufferPositions[index]+3 < bufferLengths[index] ) {

			int value = 0;
			value += toChar(buffers[index][bufferPositions[index]++]) << 24;
			value += toChar(buffers[index][bufferPositions[index]++]) << 16;
			value += toChar(buffers[index][bufferPositions[index]++]) << 8;
			value += toChar(buffers[index][bufferPositions[index]++]);

			return value;
		}
		return 0;
	}
	public final void writeBytes( int length, byte[] text ) {
		writeBytesTo( pendingBuffers[pendingCount], length, text );
	}
	private void writeBytesTo( int index, int length, byte[] text ) {
		int letter = 0;
		// Always writes exactly length bytes, the text then zeros, and only if they fit; example:
		// length 4 and "AB" give A, B, 0, 0.
		if(bufferLengths[index]+length < buffers[index].length) {
			while( letter < text.length && letter < length )
				buffers[index][bufferLengths[index]++] = text[letter++];
			for( ; letter < length; letter++ )
				buffers[index][bufferLengths[index]++] = 0;
		}
	}
	public final void readBytes(int length, byte[] text) {
		readBytesFrom( queueBuffers[0], length, text );
	}
	private void readBytesFrom( int index, int length, byte[] text ) {
		int i;

		for( i=0; i < length; i++ )
			text[i] = 0;

		// Bytes are signed, so every value of 128 or more is negative and also becomes 0, along
		// with the bytes below 32.
		for( i=0; i < length && bufferPositions[index] < bufferLengths[index];	i++ ) {
			byte b = buffers[index][bufferPositions[index]++];

			// Discard control codes
			if( b == 255 || b < 32 )
				b = 0;

			text[i] = b;
		}
	}
	/**
	 * Masks to 0..255 so a negative byte keeps its unsigned value.
	 */
	private static char toChar(byte value) {
		return (char)(value & 0xff);
	}

	private static void writeDefaultName(byte[] data) {
		byte[] defaultName = {80, 108, 97, 121, 101, 114, 0, 0, 0, 0, 0};
		// Copies up to the first zero of the table and zero-fills the rest, bounded by the target
		// length.
		copyBytes( defaultName, 0, data, 0, defaultName.length );
	}
	/**
	 * Each char keeps only its low 8 bits, and the byte at index+count-1 is forced to zero.
	 */
	public static final int copyString(String name, byte[] text,
			int index, int count) {
		int len1 = name.length();
		int i;
		for( i = 0; i < len1 && i < text.length; i++ )
			text[i+index] = (byte)name.charAt(i);
		text[index+count-1] = 0;
		return i;
	}
	/**
	 * Compares exactly length bytes, including any padding after a terminator; length 0 counts as
	 * equal.
	 */
	private static boolean bytesEqual(byte[] source, int offset1,
			byte[] target, int offset2, int length) {
		if( length == 0 ) return true;
		int index;
		for( index = 0; index < length && source[offset1+index] == target[index+offset2]; index++ ) {
		}
		if( index >= length ) return true;
		return false;
	}


	/**
	 * Copies up to length bytes until a zero byte and pads the rest with zeros.
	 *
	 * @return the number of copied bytes
	 */
	private static int copyBytes(byte[] source, int offset1,
			byte[] target, int offset2, int length) {
		int sourceLength = 0;
		int index;
		for( index = 0; index+offset1 < source.length && index < length && index+offset2 < target.length
				&& source[index+offset1] != 0; index++ ) {
			target[index+offset2] = source[index+offset1];
			sourceLength++;
		}
		for( ; index < length && index+offset2 < target.length; index++ ) {
			target[index+offset2] = 0;
		}
		return sourceLength;
	}
	/**
	 * Example: "ab" with messageLength 4 becomes A, B, 0, 0 and returns 4.
	 */
	private static int upperCaseInPlace(byte[] source)
	{
		int index = 0;
		while (index < source.length && index < messageLength && source[index] != 0) {
			if( source[index] >= 'a' && source[index] <= 'z' )
				source[index] -= 'a' - 'A';
			index++;
		}
		while (index < source.length && index < messageLength)	source[index++] = 0;

		return index;
	}


	/**
	 * Also writes a zero after the letter, so text built with repeated calls stays terminated.
	 */
	private static int appendByte(byte letter, byte[] text, int index) {
		if( index < text.length ) {
			text[index++] = letter;
			text[index] = 0;
			return 1;
		}
		return 0;
	}


	/**
	 * Copies a message between buffers
	 */
	private void copyBuffer(int from, int to)
	{
		if (from == to)	return;

		bufferLengths[to] = 0;
		for (int index = 0; index < bufferLengths[from] && index < buffers[to].length; index++)
		{
			buffers[to][index] = buffers[from][index];
			bufferLengths[to]++;
		}
	}


	/**
	 * Converts bytes up to the first zero byte to a string.
	 */
	public final static String bytesToString(byte[] source, int offset, int length)
	{
		String result = new String("");

		int index;
		boolean done = false;
		for( index =0; !done && index < source.length && index < length; index++ ) {

			char value = toChar(source[index+offset]);
			if( value == 0 ) {
				done = true;
				continue;
			}

			result = result + value;
		}

		return result;
	}


	/**
	 * Splits a message announcing several parts into separate queued messages.
	 */
	private void splitMultipartMessage( ) {

		int pos = queueBuffers[0];
		int oldPos = bufferPositions[pos];

		bufferPositions[pos] = 0;

		byte type = readByteFrom(pos);
		int id = readIntFrom(pos);
		readByteFrom(pos);
		byte total = readByteFrom(pos);
		byte length = readByteFrom(pos);

		// Single part, nothing to do
		if( total <= 1 ) {	bufferPositions[pos] = oldPos;	return;		}

		// Header length outside the received message
		if( length < 0 || 8 + length > bufferLengths[pos] ) {
			bufferPositions[pos] = oldPos;
			return;
		}

		// No room for the parts
		if( queuedCount + (total-1) > queueBuffers.length ) {
			bufferPositions[pos] = oldPos;
			return;
		}

		// Move the following messages to make room for the parts
		for( int i = queueBuffers[queuedCount-1 + (total-1)]; i > queueBuffers[total-1]; i-- ) {
			copyBuffer( i-(total-1), i );
			bufferLengths[i] = bufferLengths[i-(total-1)];
		}

		bufferPositions[pos] = 8 + length;
		for( int i = 1; i < total; i++ ) {

			byte size = readByteFrom(pos);
			bufferLengths[pos + i] = 0;

			writeByteTo( pos + i, type );
			writeIntTo( pos + i, id );
			writeByteTo( pos + i, (byte)0 );
			writeByteTo( pos + i, (byte)1 );
			writeByteTo( pos + i, size );
			for( int j=0; j < size; j++ )
				writeByteTo( pos + i, readByteFrom(pos) );

			bufferPositions[pos + i] = 0;
		}

		// Mark the first message as a single part
		bufferLengths[pos] = 6;
		writeByteTo( pos, (byte)1 );
		bufferLengths[pos] = 8 + length;
		setQueuedCount( queuedCount + (total - 1) );

		bufferPositions[pos] = oldPos;
	}

	/**
	 * Client side: the connection gets this object as its buffer pool, and state 64 sends the join
	 * request on the next step.
	 */
	public final void attachPeer( BluetoothConnection peer ) {
		peer.setBufferPool( this );
		listener.setPosition( 60, 0 );
		setState( 64 );
	}

	/**
	 * Reports (1, code) and drops the session to state 0.
	 */
	public final void dropPeer( BluetoothConnection peer, int code ) {
		if( peer != null )
			peer.close();

		listener.setPosition( 1, code );
		setState( 0 );
	}

	public final void cancelSearch() {
		if( sessionState == 61 || sessionState == 62 )
			listener.setPosition( 61, 0 );
		setState( 0 );
	}

	public final void markDiscoveryStarted() {
		discoveryStarted = true;
	}
	/**
	 * Accepts only while hosting and below maxPeers; the last accepted connection ends accepting.
	 * The buffer pool is set before start is called on the connection.
	 */
	public final boolean addPeer( BluetoothConnection peer ) {

		if( accepting ) {
			if( peers == null )	peers = new Vector();
			if( peers.size() < maxPeers ) {
				setState( 54 );
				peers.addElement(peer);
				peer.setBufferPool( this );
				if( peers.size() == maxPeers )
					accepting = false;
				peer.start();
				return true;
			}
		}
		return false;
	}
	public final void beginAccept() {
		setState( 53 );
	}
	public final void clearPeers() {
		peers = null;
	}

	/**
	 * On the host before the start, the slot is removed and the new list broadcast; once the game
	 * has started, or on a client, the session closes. Exceptions are swallowed, and the guard is
	 * cleared either way.
	 */
	public final synchronized void removePeer( BluetoothConnection peer ) {

		if( locked )
			return;

		locked = true;

		try {

			peer.close();

			int index = -1;
			if( peers != null ) {
				index = indexOfPeer( peer );
				peers.removeElementAt( index );
			}

			if( joining == false ) {

				if( closeAfter ) {
					setState( 102 );
				} else {

					// Remove the peer and send the new list to the clients
					acceptedCount--;
					if( index >= 0 )
						removePeerSlot(index);
					if( peers != null && peers.size() > 0 ) {
						activePeers = peers.size();
						broadcastPeers();
					} else {
						activePeers = 0;
					}
				}
			} else {
				setState( 102 );
			}

		} catch( Exception e ) {
		}
		locked = false;
	}

	public final void releasePeer( BluetoothConnection peer ) {

		if( locked )
			return;
		peer.close();
	}

	/**
	 * Sets the guard without clearing it, so removePeer, releasePeer and later failures are
	 * ignored until resetSessionData runs; a rejected connection is not reported.
	 */
	public final void reportFailure( int reason ) {
		if( locked )
			return;
		locked = true;
		if( reason != BluetoothDiscovery.STATE_CONNECTION_REJECTED )
			listener.setPosition( 1, 3 );
	}
	private int indexOfPeer( BluetoothConnection peer ) {
		if( peers == null )
			return 0;
		for( int index = 0; index < peers.size(); index++ ) {
			if( peer == peers.elementAt(index) ) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Static, so one listener serves all instances.
	 */
	public static void setListener(Positionable obj) {
		listener = obj;
	}
}
