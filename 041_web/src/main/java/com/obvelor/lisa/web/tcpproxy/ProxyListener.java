package com.obvelor.lisa.web.tcpproxy;

/**
 * This interface is used for a callback from an {@link AbstractProxyServer}.
 * implementing a custom {@link ProxyListener} allows you to intercept the
 * request and modify or respond directly.  For Http-like protocols it is 
 * usually more convenient to subclass {@link HttpProxyControl} since it will
 * figure out the correct amount of content to return each time.
 *
 */
public interface ProxyListener {
	/**
	 * Return an array of bytes with the response.
	 */
	public byte[] handle(ConnectionDetails conn, byte[] inBuf, int numRead) throws Exception;
	
	public void connectionOpened(ConnectionDetails conn) throws Exception;
	public void connectionClosed(ConnectionDetails conn) throws Exception;

	public void stop();
}
