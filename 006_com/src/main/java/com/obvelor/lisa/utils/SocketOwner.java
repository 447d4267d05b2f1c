package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A base class used to make socket-using nodes play nice with the
 * VSESSLContext stuff
 */
public class SocketOwner
{

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor.  All rights reserved"; //$NON-NLS-1$
	
	/**
	 * Name of the test state property read for the connect timeout; an unset value yields
	 * Integer.MIN_VALUE, which means no timeout is passed to connect.
	 */
	private String cnxnTimeoutProperty;
	
	private String soTimeoutProperty;

	/**
	 * Constructor
	 *
	 * @param cnxnTimeoutProperty socket connection timeout property name
	 * @param soTimeoutProperty socket I/O timeout property name
	 */
	protected SocketOwner(String cnxnTimeoutProperty, String soTimeoutProperty)
	{
		this.cnxnTimeoutProperty = cnxnTimeoutProperty;
		this.soTimeoutProperty = soTimeoutProperty;
	}

	/**
	 * Create an InetSocketAddress to be used to connect socket to. This method
	 * allows classes which extend SocketOwner to change the address to
	 * which sockets will actually connect.
	 * </p>
	 * If this method returns null, then the host and port parameters to this
	 * method will be used to create the address.
	 *
	 * @param te test execution currently running
	 * @param host destination host name
	 * @param port destination port nbr
	 * @return new InetSocketAddress to be used
	 */
	public InetSocketAddress createAddress(TestExec te, String host, int port)
	{
		// Returning null means the caller builds the address from host and port itself, so
		// subclasses override this only to redirect connections.
		return null;
	}

	/**
	 * Get socket connection timeout
	 *
	 * @param te current test execution
	 * @return connection timeout to be used or Integer.MIN_VALUE if none
	 * should be used
	 */
	public int getCnxnTimeout(TestExec te)
	{
		// Integer.MIN_VALUE is the "no timeout" sentinel, so a missing test execution or unset
		// property leaves the socket's default connect behavior in place.
		return te == null ?
					Integer.MIN_VALUE :
					te.getStateInt(cnxnTimeoutProperty, Integer.MIN_VALUE);
	}

	/**
	 * Get socket I/O timeout
	 *
	 * @param te current test execution
	 * @return I/O timeout to be used or Integer.MIN_VALUE if none should be
	 * used
	 */
	public int getSoTimeout(TestExec te)
	{
		// Same sentinel rule as the connect timeout: Integer.MIN_VALUE means setSoTimeout is never
		// called.
		return te == null ?
					Integer.MIN_VALUE :
					te.getStateInt(soTimeoutProperty, Integer.MIN_VALUE);
	}

	/**
	 * The socket's connection has been established, but no data has been sent
	 * or received via this connection.
	 *
	 * @param te test execution
	 * @param sock the opened socket
	 * @param host connection endpoint host
	 * @param port connection endpoint port
	 */
	public void connectionEstablished
		(TestExec te, Socket sock, String host, int port) throws Exception
	{
	}

	/**
	 * The socket is open
	 *
	 * @param te test execution currently in progress
	 * @param sock the open socket
	 */
	public void socketOpened(TestExec te, Socket sock) throws Exception
	{
	}

	/**
	 * The socket is about to be closed
	 *
	 * @param te test execution currently in progress
	 * @param sock the socket about to be closed
	 */
	public void socketClosing(TestExec te, Socket sock) throws Exception
	{
	}

	/**
	 * Cleanup for SocketOwner
	 *
	 * @param te test execution currently in progress
	 */
	public void cleanup(TestExec te)
	{
	}
}
