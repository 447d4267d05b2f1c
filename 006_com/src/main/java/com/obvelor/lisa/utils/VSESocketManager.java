package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.SSLSocketFactoryHelper;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.util.StrDateUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks at most one reusable socket per id in a test execution's state, along with its
 * destination and the time it was last stored.
 */
public final class VSESocketManager
{

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved"; //$NON-NLS-1$

	private static final Logger log =
							LoggerFactory.getLogger(VSESocketManager.class);

	@NonNls
	private static final String CURRENT_CONNECTION_PROPERTY =
							"lisa.vse.{0}.connection";

	@NonNls
	private static final String CURRENT_TARGET_PROPERTY =
							"lisa.vse.{0}.target";

	@NonNls
	private static final String CURRENT_TS_PROPERTY =
							"lisa.vse.{0}.ts";

	@NonNls
	private static final String STALE_SOCKET_PROPERTY =
							"lisa.vse.{0}.max.idle.socket";

	/**
	 * Close socket, basically just call socket.close but ignore
	 * exceptions thrown and check socket for null.
	 *
	 * @param sock an existing socket
	 */
	public static void closeSocket(Socket sock)
	{
		if (sock != null)
		{
			try
			{
				sock.close();
			}
			catch (IOException ignore) { }
		}
	}

	/**
	 * Properties containing information about socket connection currently
	 * used by a test execution
	 */
	private String connectionProperty;

	/**
	 * Name of state property tracking current socket target
	 */
	private String targetProperty;

	/**
	 * Name of state property tracking last time socket was in use
	 */
	private String tsProperty;

	/**
	 * Sockets which are inactive for more than this many millis will be
	 * ignored as they were possibly closed by the server
	 */
	private long maxSocketIdleTtime;

	/**
	 * Constructor
	 *
	 * @param id unique identifier of socket purpose used to distinguish
	 * multiple sockets in use by same test exec at once and to identify
	 * properties controlling this socket's behavior.
	 */
	public VSESocketManager(String id)
	{
		// The id is inserted into each property pattern, so managers with different ids keep
		// separate state; for example, id "http" gives "lisa.vse.http.connection".
		connectionProperty = MessageFormat.format
					(CURRENT_CONNECTION_PROPERTY, id);
		targetProperty = MessageFormat.format(CURRENT_TARGET_PROPERTY, id);
		tsProperty = MessageFormat.format(CURRENT_TS_PROPERTY, id);
		// The idle limit defaults to "2m" when the property is unset; a socket stored longer ago
		// than this is discarded by getSocket rather than reused.
		maxSocketIdleTtime = StrDateUtils.stringToMillis
			(Environment.getProperty
				(MessageFormat.format(STALE_SOCKET_PROPERTY, id), "2m"));
	}
	/**
	 * Open a socket, wrapped for SSL if an SSL context is available
	 *
	 * @param owner something owning this socket connection
	 * @param te current test execution
	 * @param host destination host name
	 * @param port destination port nbr
	 * @param ctx the SSL context to be used to open the socket
	 * @throws Exception general error
	 * @return opened socket
	 */
	public Socket openSocket
		(SocketOwner owner, TestExec te, String host, int port,
		 VSESSLContext ctx) throws Exception
	{
		// The plain TCP connection is made first; the owner sees it before any SSL wrapping so it
		// can act on the raw stream.
		Socket sock = openRealSocket(owner, te, host, port);
		if (owner != null)
		{
			noteConnectionEstablished(owner, te, sock, host, port);
		}

		boolean closeNeeded = true;
		try
		{
			SSLContext sc = ctx == null ? null : ctx.getSSLContext(te);
			if(sc != null)
			{
				// The SSL socket is layered over the already connected socket, and autoClose is true,
				// so closing the SSL socket also closes the underlying one.
				sock = sc.getSocketFactory().createSocket
					(sock, host, port, true);
				SSLSocketFactoryHelper.setupSocket((SSLSocket)sock);
				((SSLSocket)sock).setUseClientMode(true);
			}
			closeNeeded = false;
		}
		finally
		{
			if (closeNeeded)
			{
				cleanup(owner, te, sock);
			}
		}

		if (owner != null)
		{
			// Runs after the optional SSL wrap, so the owner receives the socket the caller will
			// actually use.
			noteSockedOpened(owner, te, sock);
		}
		return sock;
	}

	/**
	 * Let the owner know that connection has been established
	 *
	 * @param owner something owning this socket connection
	 * @param te test execution
	 * @param sock the opened socket
	 * @param host connection endpoint host
	 * @param port connection endpoint port
	 * @throws Exception general error
	 */
	private void noteConnectionEstablished
		(SocketOwner owner, TestExec te, Socket sock, String host, int port)
			throws Exception
	{
		// If the owner callback throws, the socket is closed and the state is cleared before the
		// exception propagates, so a half-set-up socket is never left open.
		boolean closeNeeded = true;
		try
		{
			owner.connectionEstablished(te, sock, host, port);
			closeNeeded = false;
		}
		finally
		{
			if (closeNeeded)
			{
				cleanup(owner, te, sock);
			}
		}
	}

	/**
	 * Let the socket owner know that a socket has been opened
	 *
	 * @param owner something which owns the socket
	 * @param te current test execution
	 * @param sock socket which has been opened
	 * @throws Exception general error
	 */
	private void noteSockedOpened
		(SocketOwner owner, TestExec te, Socket sock) throws Exception
	{
		boolean closeNeeded = true;
		try
		{
			owner.socketOpened(te, sock);
			closeNeeded = false;
		}
		finally
		{
			if (closeNeeded)
			{
				cleanup(owner, te, sock);
			}
		}
	}

	/**
	 * Open a socket
	 *
	 * @param owner something requesting a socket
	 * @param te current test execution
	 * @param destHost destination host name
	 * @param destPort destination port nbr
	 * @return opened socket
	 * @throws IOException socket connection errors
	 */
	private Socket openRealSocket(SocketOwner owner, TestExec te,
								  String destHost, int destPort)
			throws IOException
	{
		// The owner may redirect the address and supply timeouts; with no owner, the given host
		// and port are used and no timeouts are set.
		InetSocketAddress addr = owner == null ? null :
										owner.createAddress
												(te, destHost, destPort);
		Socket sock = new Socket();
		int cnxnTimeout = owner == null ?
										Integer.MIN_VALUE :
										owner.getCnxnTimeout(te);
		int soTimeout = owner == null ?
									Integer.MIN_VALUE :
									owner.getSoTimeout(te);
		if (addr == null)
		{
			addr = new InetSocketAddress (destHost, destPort);
		}
		if (log.isDebugEnabled())
		{
			log.debug("Connecting to endpoint: " + addr); //$NON-NLS-1$
		}
		// The connect timeout is in milliseconds; the one-argument connect is used only for the
		// sentinel, so a configured value of 0 passes through as an infinite timeout.
		if (cnxnTimeout == Integer.MIN_VALUE)
		{
			sock.connect(addr);
		}
		else
		{
			sock.connect(addr, cnxnTimeout);
		}
		if (soTimeout != Integer.MIN_VALUE)
		{
			sock.setSoTimeout(soTimeout);
		}

		return sock;
	}

	/**
	 * If a socket was already opened for this test execution, and it
	 * is still open and connected to the destination, then return it.
	 * </p>
	 * If no open socket has previously been opened, then return null.
	 * </p>
	 * If an open socket exists, but is connected to a different destination
	 * then close the socket and return null.
	 *
	 * @param owner the thing which opened the socket
	 * @param te test execution whose socket we're trying to fetch
	 * @param destination destination to which socket we're request must
	 * be connected.
	 * @return previously opened socket or null as describe above
	 */
	public Socket getSocket
					(SocketOwner owner, TestExec te, String destination)
	{
		// The checks run in order: missing socket, then a different destination, then idle too
		// long, then a dead socket. Every rejected socket is closed and its state cleared.
		Socket rv = (Socket)te.getStateObject(connectionProperty);
		if (rv == null)
		{
			return null;
		}

		String lastDest = te.getStateString(targetProperty, null);
		if (!destination.equals(lastDest))
		{
			cleanup(owner, te, rv);
			return null;
		}

		Long l = (Long)te.getStateObject(tsProperty);
		// A missing timestamp skips the idle check rather than rejecting the socket.
		if ((l != null)
			&& ((l.longValue() + maxSocketIdleTtime)
												< System.currentTimeMillis()))
		{
			cleanup(owner, te, rv);
			return null;
		}

		if (rv.isClosed() || !rv.isConnected()
			|| rv.isInputShutdown() || rv.isOutputShutdown())
		{
			cleanup(owner, te, rv);
			return null;
		}

		return rv;
	}

	/**
	 * Make the test execution aware of the specified sock
	 *
	 * @param te current test execution
	 * @param sock socket to be tracked
	 * @param destination destination of connection
	 */
	public void setSocketInfo
				(TestExec te, Socket sock, String destination)
	{
		te.setStateObject(connectionProperty, sock);
		te.setStateObject(targetProperty, destination);
		// The timestamp is refreshed only here, so callers must call this after each use for the
		// idle limit to measure real inactivity.
		te.setStateObject(tsProperty, new Long(System.currentTimeMillis()));
	}

	/**
	 * Cleanup socket connection being used by specified test execution
	 *
	 * @param owner the thing which originally opened the socket
	 * @param te test execution whose socket connection should be closed
	 */
	public void cleanup(SocketOwner owner, TestExec te)
	{
		Socket s = (Socket)te.getStateObject(connectionProperty);
		// socketClosing is only a notification; its failure is swallowed so the socket is still
		// closed and the state still cleared.
		if ((owner != null) && (s != null) && !s.isClosed())
		{
			try
			{
				owner.socketClosing(te, s);
			}
			catch (Exception e)
			{
				// oh well
			}
		}
		cleanup(owner, te, s);
	}

	/**
	 * Close the socket and remove related state objects from the specified
	 * test execution
	 *
	 * @param owner who opened the socket
	 * @param te test execution which was using the socket
	 * @param s socket to be closed
	 */
	public void cleanup(SocketOwner owner, TestExec te, Socket s)
	{
		closeSocket(s);
		removeSocketFromTestExec(owner, te);
	}

	/**
	 * Remove references to socket from specified test exec
	 *
	 * @param owner the thing which originally opened the socket
	 * @param te test execution which should forget socket connection
	 */
	public void removeSocketFromTestExec
		(SocketOwner owner, TestExec te)
	{
		// All three properties are removed together so a later getSocket never sees a target or
		// timestamp without a connection.
		te.removeState(connectionProperty);
		te.removeState(targetProperty);
		te.removeState(tsProperty);

		if (owner != null)
		{
			owner.cleanup(te);
		}
	}

	/**
	 * Add any generic properties referenced by this object to the passed
	 * in collection.
	 *
	 * @param lst list of properties
	 */
	public void getPropertiesReferenced(Collection<String> lst)
	{
		lst.add(connectionProperty);
		lst.add(targetProperty);
		lst.add(tsProperty);
	}

	/**
	 * Add any generic properties set by this object to the passed in
	 * collection.
	 *
	 * @param lst list of properties
	 */
	public void getPropertiesSet(Collection<String> lst)
	{
		lst.add(connectionProperty);
		lst.add(targetProperty);
		lst.add(tsProperty);
	}
}
