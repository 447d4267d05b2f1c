/*
 * Forwards the current CTG interaction's request to a live gateway over a socket and stores the
 * gateway's reply as the step's response. execute resolves the server and port, reuses or opens a
 * socket through the shared socket manager, writes the request, and reads the reply. The Owner
 * callbacks run a handshake when a socket opens and send a close request when it closes. Each
 * socket has a MessageReader thread that answers pings and queues other messages, and readResponse
 * takes from that queue through the reader kept in the test state. Writes are serialized by a lock
 * because the reader thread writes pongs on the same socket.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.SocketOwner;
import com.obvelor.lisa.utils.VSESocketManager;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.versioneddata.DataItem;
import com.obvelor.util.versioneddata.Structure;
import com.obvelor.util.versioneddata.Version;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

@Step(nameKey = "CTGLiveInvocationStep.Name", descriptionKey = "CTGLiveInvocationStep.Description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGLiveInvocationStepController", editor = "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGLiveInvocationStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg")
public final class CTGLiveInvocationStep extends BaseLiveInvocationStep {

    /**
     * Copyright.
     */
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final Logger log = LoggerFactory.getLogger( CTGLiveInvocationStep.class );

    /**
     * Static, so every instance of this step shares one manager; sockets are told apart by owner
     * and by "server:port".
     */
    @NonNls
	static final VSESocketManager SOCKET_MANAGER	= new VSESocketManager("ctg.live.invocation");

	/**
	 * Property names for the connection and socket timeouts, passed to Owner.
	 */
	@NonNls
	private static final String CTG_CONNECTION_TIMEOUT	= "lisa.ctg.timeout.connection";

	@NonNls
	private static final String CTG_SO_TIMEOUT			= "lisa.ctg.timeout.socket";

	/**
	 * State key under which the MessageReader of the open socket is kept; socketOpened sets it and
	 * Owner.cleanup removes it.
	 */
	@NonNls
	static final String			CTG_MESSAGE_READER_PROPERTY	= "lisa.vse.ctg.message.reader";

	private static final String	TARGET_SERVER_TAG	= "targetServer";
	
	private static final String	TARGET_PORT_TAG	= "targetPort";

	@NonNls
	private static final String	TYPE_NAME	= ModuleVSE.resources.get("CTGLiveInvocationStep.Type.Name");

	/**
	 * Identifies this step's sockets in SOCKET_MANAGER and receives its open, closing and cleanup
	 * callbacks.
	 */
	private Owner owner = new Owner();

	private String targetServer;
	
	/**
	 * Kept as text so it can hold a state reference; execute resolves and parses it.
	 */
	private String targetPort = "2006";

	private VSESSLContext sslContext = new VSESSLContext();

	/**
	 * Set in prepare from Rules; while it is 0 the retry loop never runs and execute reports no
	 * response from the live system.
	 */
	private transient int maxRetryCount;

	/**
	 * Guards write and flush so a pong from the reader thread never interleaves with a request
	 * written by execute.
	 */
	private Lock writeLock	= new ReentrantLock();

	/**
	 * Reads the server and port from the same child tags that writeSubXML streams, and rebuilds
	 * the SSL context from the same element.
	 */
	@Override
	public void initialize( TestCase tc, Element root ) {

		super.initialize( tc, root );

		setTargetServer( XMLUtils.findChildGetItsText( root, TARGET_SERVER_TAG ) );
		setTargetPort( XMLUtils.findChildGetItsText( root, TARGET_PORT_TAG ) );
		sslContext = new VSESSLContext( root );
	}

	public String getTargetServer() {
		return targetServer;
	}

	public void setTargetServer( String targetServer ) {
		this.targetServer = targetServer;
	}

	public String getTargetPort() {
		return targetPort;
	}

	public void setTargetPort( String port ) {
		targetPort	= port;
	}

	public VSESSLContext getSSLContext() {
		return sslContext;
	}

	@Override
	public void prepare( TestCase parent ) throws LisaException {

		// Read before super.prepare, so the value is in place before the step can run.
		maxRetryCount = Rules.getCTGLiveInvocationMaxRetryCount();
		super.prepare( parent );
	}

	/**
	 * Any failure is caught, logged, turned into a message, followed by cleanup of the socket, and
	 * raised as a node-failed event; nothing is thrown to the caller.
	 */
	protected void execute( TestExec te ) throws TestRunException {

		String	resolvedServerName = te.parseInState( targetServer );
		String	resolvedPort	= te.parseInState( targetPort );
		Socket	socket_connection	= null;
		int		portno				= 0;

		try {

			// A port such as "70000" passes parseInt but fails the range check; both cases throw
			// NumberFormatException, so the catch reports the invalid-port message.
			portno	= Integer.parseInt(resolvedPort);

			if ( portno < 0 || portno > 0xFFFF ) {
				throw new NumberFormatException( ModuleVSE.resources.get( "HttpListenStep.Error.Port.Out.of.Range" ) );
			}

			// The interaction must already be in the test state under this key; without it there
			// is no request to forward.
			Interaction		interaction	= ( Interaction ) te.getStateObject( "lisa.vse.ctg.current.interaction" );
			String			serverAndPort = resolvedServerName + ":" + portno;

			if ( interaction == null ) {
				// no Receive step?
				throw new IllegalStateException( ModuleVSE.resources.get( "CTGLiveInvocationStep.Error.No.Interaction" ) );
			}

			// Reuses this owner's socket for the same server and port; opening a new one runs the
			// handshake in Owner.socketOpened.
			socket_connection = SOCKET_MANAGER.getSocket( owner, te, serverAndPort );

			if ( socket_connection == null ) {
				// not open yet so open it
				socket_connection = SOCKET_MANAGER.openSocket( owner, te, resolvedServerName, portno, sslContext );
			}

			List<Response>	responses	= null;

			// With a retry count of 3, at most three requests are sent; a pass ends the loop as
			// soon as readResponse returns a non-null list.
			for ( int i = 0;	i < maxRetryCount && responses == null;	i++ ) {

				if ( log.isDebugEnabled() ) {
					log.debug( MessageFormat.format( "Writing request, attempt {0} of {1}", i + 1, maxRetryCount ) );
				}

				// A pass after a null reply starts on a newly opened socket, since the previous one
				// was cleaned up when the reply was read.
				if ( i > 0 ) {
					socket_connection = SOCKET_MANAGER.openSocket( owner, te, resolvedServerName, portno, sslContext );
				}

				// A write that hit a connection reset gets exactly one more try on a newly opened
				// socket; a second reset aborts the step.
				if ( ! writeRequest( socket_connection, interaction ) ) {
					SOCKET_MANAGER.cleanup( owner, te, socket_connection );
					socket_connection = SOCKET_MANAGER.openSocket( owner, te, resolvedServerName, portno, sslContext );

					if ( ! writeRequest( socket_connection, interaction ) ) {
						throw new RuntimeException( ModuleVSE.resources.get( "HttpLiveInvocationStep.Error.Double.Connect.Reset" ) );
					}
				}

				responses	= readResponse( te, socket_connection, serverAndPort );
			}

			if ( responses == null ) {
				throw new IllegalStateException( ModuleVSE.resources.get( "HttpLiveInvocationStep.Error.No.Response.From.Live.System" ) );
			}

			// The replies are converted together into a single transient response.
			setResponse( te, TransientResponse.convert( responses ) );
		} catch ( Throwable t ) {
			log.error( t.getMessage(), t );

			String	msg;

			// portno is only used here when the connect failed, so by then it holds the parsed,
			// range-checked port.
			if ( t instanceof ConnectException ) {
				String	serverAndPort = resolvedServerName + ":" + String.valueOf( portno );

				msg = ModuleVSE.resources.get( "HttpLiveInvocationStep.Error.Unable.To.Connect", serverAndPort );
			} else if ( t instanceof NumberFormatException ) {
				msg	= ModuleVSE.resources.get( "HttpLiveInvocationStep.Error.Invalid.Port", resolvedPort );
			} else {
				msg	= t.toString();
			}

			// Cleans up whatever socket was in use when the failure happened, which may still be
			// null.
			SOCKET_MANAGER.cleanup( owner, te, socket_connection );
			raiseNodeFailedEvent( te, getOnError(), getName(), msg, t );
		}
	}

	/**
	 * Returns false only for a SocketException whose message contains "reset" in any case, which
	 * lets execute reconnect; every other I/O failure propagates.
	 */
	private boolean writeRequest( Socket s, Interaction i ) throws IOException {

		Structure	structure = i.getRequestMessage();

		try {
			writeMessage( s, structure );
			return true;
		} catch ( SocketException se ) {
			if ( se.getMessage().toLowerCase().contains( "reset" ) ) {
				return false;
			}

			throw se;
		}
	}

	/**
	 * The request is serialized with the eye-catcher field in front of it; only the write and
	 * flush sit under the lock, not the serializing.
	 */
	private void writeMessage( Socket s, Structure msg ) throws IOException {

		OutputStream	os	= s.getOutputStream();
		byte[]			reqs	= CTGConstants.FACTORY.toByteArray( new DataItem[] { CTGConstants.EYE_CATCHER_FIELD, msg } );

		if ( log.isDebugEnabled() ) {
			log.debug( MessageFormat.format( "Sending {0} byte message to {1}", reqs.length, s ) );
		}

		writeLock.lock();
		try {
			os.write( reqs );
			os.flush();
		} finally {
			writeLock.unlock();
		}

		if ( log.isDebugEnabled() ) {
			log.debug( "Message sent" );
		}
	}

	/**
	 * Blocks on the reader's queue. A missing reader, or one that has terminated, yields null
	 * after the socket is cleaned up, which makes execute retry on a new socket. When FlowType is
	 * 2, the next queued message is added to the same response list.
	 */
	private List<Response> readResponse( TestExec te, Socket socket_connection, String s ) throws IOException {

		MessageReader	reader	= ( MessageReader ) te.getStateObject( CTG_MESSAGE_READER_PROPERTY );
		Structure		response	= reader == null ? null : reader.getNextMessage();

		if ( response == null ) {
			SOCKET_MANAGER.cleanup( owner, te, socket_connection );
			return null;
		}

		SOCKET_MANAGER.setSocketInfo( te, socket_connection, s );

		List<Response>	ret	= CTGUtils.toResponse( response );
		int flow_type = response.getInt( "FlowType" );

		// flow type 2 is followed by a second message that belongs to this response
		if ( flow_type == 2 ) {
			ret.addAll( CTGUtils.toResponse( reader.getNextMessage() ) );
		}

		return ret;
	}

	/**
	 * DataInputStream.readInt reads the first four bytes as a big-endian int. A mismatch returns
	 * null, which ends the reader loop. The rest is read from the raw stream, so nothing is lost
	 * by the wrapper.
	 */
	private Structure readMessage( Socket s ) throws IOException {

		InputStream		is	= s.getInputStream();
        DataInputStream dis = new DataInputStream( is );
        int				eyecatcher	= dis.readInt();

		// every gateway message starts with a fixed eye catcher
		if ( eyecatcher != 1197569125 ) {
			return null;
		}

		Structure			ret	= ( Structure ) CTGConstants.FACTORY.createDataItem( "Gateway" );
		ret.read( is );

		return ret;
	}

	/**
	 * Closes every socket this owner holds before the base class tears down.
	 */
	@Override
	public void destroy( TestExec te ) {

		SOCKET_MANAGER.cleanup( owner, te );
		super.destroy( te );
	}

	@Override
	public void writeSubXML( PrintWriter pw ) {

		super.writeSubXML( pw );
		XMLUtils.streamTagAndChild( pw, TARGET_SERVER_TAG, getTargetServer() );
		XMLUtils.streamTagAndChild( pw, TARGET_PORT_TAG, getTargetPort() );
		sslContext.writeXML( pw );
	}

	public String getTypeName() {
		return TYPE_NAME;
	}
	
	/**
	 * With a target server set, the name is built from the server and the port text as entered,
	 * not from resolved values.
	 */
	@Override
	public String generateName() {
		
		String	defaultName	= super.generateName();
		
		if (!StrUtil.isEmpty(targetServer)) {
			defaultName	= ModuleVSE.resources.get("CTGLiveInvocationStep.Generated.Name",
								  targetServer, targetPort);
		}
		
		return defaultName;
	}

	private final class Owner extends SocketOwner {

		Owner() {
			super( CTG_CONNECTION_TIMEOUT, CTG_SO_TIMEOUT );
		}

		/**
		 * The reader starts before the handshake is written so that the reply is captured. On a
		 * good handshake the reader is published in the state for readResponse. Otherwise
		 * goQuietly keeps the reader thread from logging its later read error, and the IOException
		 * makes the open fail.
		 */
		@Override
		public void socketOpened( TestExec te, Socket socket_connection ) throws Exception {

			MessageReader reader	= new MessageReader( socket_connection );

			writeMessage( socket_connection, createHandshake() );

			Structure	ret		= reader.getNextMessage();

			if ( ret != null && CTGUtils.isHandshake( ret ) ) {
				te.setStateValue( CTG_MESSAGE_READER_PROPERTY, reader );
			} else {
				reader.goQuietly	= true;
				throw new IOException( "Unable to establish CTG protocol connection" );
			}
		}

		/**
		 * Always builds the handshake at version 7.2.0, using the JVM default locale's language
		 * and country, and serializes it as the payload of a control message of type 5.
		 */
		private Structure createHandshake() {

			Version		version	= new Version( "7.2.0" );
			Structure	hs		= ( Structure ) CTGConstants.FACTORY.createDataItem( "Handshake", version );
			Structure	msg	= CTGUtils.createControlMessage( 5 );
			Locale	loc	= Locale.getDefault();

			hs.setString( "Language", loc.getLanguage() );
			hs.setString( "Country", loc.getCountry() );
			msg.setData( "Payload", CTGConstants.FACTORY.toByteArray( new DataItem[] { hs } ) );

			return msg;
		}

		/**
		 * The reader thread stops on the close reply and queues TERMINATING, so the getNextMessage
		 * call waits until the close has been acknowledged or the read fails.
		 */
		@Override
		public void socketClosing(TestExec te, Socket socket) throws Exception {

			MessageReader	reader = (MessageReader)te.getStateObject(CTG_MESSAGE_READER_PROPERTY);

			writeMessage( socket, createCloseRequest() );

			if ( reader != null ) {
				reader.getNextMessage();
			}
		}

		/**
		 * A control message of type 10 with MessageId set to -1.
		 */
		private Structure createCloseRequest() {

			Structure	ret	= CTGUtils.createControlMessage( 10 );

			ret.setInt( "MessageId", -1 );
			return ret;
		}

		/**
		 * Once the reader is removed, a later readResponse finds no reader and returns null.
		 */
		@Override
		public void cleanup( TestExec te ) {
			te.removeState(CTG_MESSAGE_READER_PROPERTY);
		}
	}

	/**
	 * Sentinel that getNextMessage recognises by its name "Terminating".
	 */
	private final static Structure	TERMINATING	=
        (Structure)CTGConstants.FACTORY.createDataItem("Terminating");

	/**
	 * One daemon thread per socket reads messages until the stream ends, so a blocked read never
	 * keeps the JVM alive.
	 */
	private final class MessageReader implements Runnable {

		private Socket									socket;
		private BlockingQueue<Structure>	queue;
		private boolean								goQuietly;

		MessageReader( Socket s ) {
			socket	= s;
			queue	= new LinkedBlockingDeque<Structure>();
			goQuietly	= false;

			Thread t = new Thread( this, "CTG-Live-Invocation-Read-" + s );
			t.setDaemon( true );
			t.start();
		}

		/**
		 * On the sentinel it offers TERMINATING back into the queue, so every later caller also
		 * gets null instead of blocking forever. An interrupt restores the thread's flag and also
		 * returns null.
		 */
		Structure getNextMessage() {
			try {
				Structure ret	= queue.take();

				if ( ! ret.getName().equals( "Terminating" ) ) {
					return ret;
				}

				if ( ! queue.offer( TERMINATING ) ) {
					log.error( "Failure to offer our terminating structure to our queue." );
				}
			} catch ( InterruptedException ie ) {
				Thread.currentThread().interrupt();
			}

			return null;
		}

		@Override
		public void run() {
			// The loop ends on a message without the eye catcher, on a close reply or on an
			// IOException; pings are answered at once and never queued.
			try {
				while ( true ) {
					Structure	struct	= CTGLiveInvocationStep.this.readMessage( socket );

					if ( struct == null ) {
						log.error( "Unable to read a CTG message from our socket." );
						break;
					}

					if ( CTGUtils.isCloseReply( struct ) ) {
						break;
					}

					if ( CTGUtils.isPing( struct ) ) {
						sendPong();
					} else if ( ! queue.offer( struct ) ) {
						log.error( "Failure to offer a structure to our queue." );
					}
				}
			} catch ( IOException ioe ) {
				if ( ! goQuietly ) {
					log.error( "An exception occurred reading messages from our socket." );
				}
			}

			// Unread messages are dropped before the sentinel goes in, so waiting callers see the
			// end immediately.
			queue.clear();

			if ( ! queue.offer( TERMINATING ) ) {
				log.error( "Failure to offer our terminating structure to our queue." );
			}
		}

		/**
		 * Sent as a control message of type 8 through writeMessage, so it takes writeLock like
		 * every other write.
		 */
		private void sendPong() throws IOException {

			Structure	pong	= CTGUtils.createControlMessage( 8 );

			writeMessage( socket, pong );
		}
	}
}
