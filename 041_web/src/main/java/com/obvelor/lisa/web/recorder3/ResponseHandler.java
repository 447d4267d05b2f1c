package com.obvelor.lisa.web.recorder3;

import com.obvelor.lisa.web.tcpproxy.ConnectionDetails;
import com.obvelor.lisa.web.tcpproxy.ProxyListener;

import java.io.IOException;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This ProxyListener passes response data from the remote server to the
 * matching proxy exec handler.
 *
 * @see com.obvelor.lisa.web.tcpproxy.ProxyListener
 * @see com.obvelor.lisa.web.tcpproxy.ConnectionDetails
 */
public class ResponseHandler implements ProxyListener
{
	/**
	 * The logger is registered under RequestHandler, so warnings from here show under that name.
	 */
	private static Logger log = LoggerFactory.getLogger(RequestHandler.class);

    /**
     * Constructs a ProxyListener for handling the responses from
     * the remote server.
     *
     * @param outputPrintWriter An output print writer (not used)
     */
    public ResponseHandler(final PrintWriter outputPrintWriter)
    {
    }

    /**
     * Handle the response from the remote machine.  As each response is
     * handled, this method in turn passes the data up to the relevant
     * ProxyExecHandler via its .processResponseChunk() method.
     *
     * @param cd The ConnectionDetails of the connection from
     *           which the data was read
     * @param buffer An array of the data read from the input stream
     * @param bytesRead The number of bytes actually read from the input stream
     *
     * @return null
     * 
     * @throws IOException If there was an error in processing.
     */
    @Override
    public byte[] handle(final ConnectionDetails cd,
                         final byte[]            buffer,
                         final int               bytesRead)
        throws IOException
    {
        // Responses are matched to their handler through the connection's other end, the client
        // side of the pair.
        ProxyExecHandler peh = Proxy.getProxyHandler(cd.getOtherEnd());
        if (null!=peh)
            peh.processResponseChunk(buffer, bytesRead, cd);
        else
        {
            // Empty reads with no handler are dropped without a warning.
            if (null!=buffer && bytesRead>0)
                log.warn("**** Can't find PEH for cd: {} ****",cd);
        }


        // Returning null leaves the buffer to be forwarded as it was.
        return null;
    }

    /**
     * Nothing to do for a received response when a connection closes.
     * 
     * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#connectionClosed(ConnectionDetails)
     */
    @Override
    public void connectionClosed(final ConnectionDetails cd)
    {
    }

    /**
     * Nothing to do here except wait for the responses to be gathered in Proxy.
     * 
     * @see com.obvelor.lisa.web.tcpproxy.ProxyListener#stop()
     */
	@Override
	public void stop()
	{
	}

    @Override
    public void connectionOpened(ConnectionDetails connectionDetails) {
    }

}
