package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

/**
 * Connection-side handle a responder uses to queue response bytes and write them back.
 */
public interface TCPTransaction
{

	public void addResponse(byte[] response);
	public void send();
	public String getId();
	public byte[] getOriginalRequest();

	/**
	 * Set if all responses have been received
	 * @param b <code>true</code> if no more responses will be received,
	 * otherwise <code>false</code>
	 */
	public void setComplete(boolean b);
	
}
