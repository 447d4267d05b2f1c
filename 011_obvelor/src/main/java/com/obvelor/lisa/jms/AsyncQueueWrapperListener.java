package com.obvelor.lisa.jms;

/**
 * Listener notified of messages received by an async queue wrapper
 * 
 */
public interface AsyncQueueWrapperListener
{
	
	/**
	 * Called when a message has been received
	 * 
	 * @param source
	 *            the message
	 * @param correlationId
	 *            the correlation id of the message
	 */
	public void onMessage(Object source, String correlationId);

}
