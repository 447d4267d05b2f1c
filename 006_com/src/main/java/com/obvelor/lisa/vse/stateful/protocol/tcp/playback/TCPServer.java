/*
 * Listening server contract whose consumer polls for received requests paired with their
 * connections.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.sio.CloseListener;
import com.obvelor.lisa.vse.sio.ProtocolHandlerFactory;

public interface TCPServer extends ProtocolHandlerFactory, CloseListener
{

	/**
	 * TCPServerImpl returns null after 500 ms with nothing queued.
	 */
	RequestTransactionPair getNextRequestTransactionPair() throws InterruptedException;

	void close();

	boolean isClosed();

	boolean isShuttingDown();

}
