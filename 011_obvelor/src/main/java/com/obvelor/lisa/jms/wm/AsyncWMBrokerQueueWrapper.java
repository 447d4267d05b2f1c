package com.obvelor.lisa.jms.wm;

import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.JMSEngine;

/**
 * This wraps the async webMethods Broker queue messages.
 */
public class AsyncWMBrokerQueueWrapper extends AsyncQueueWrapper {

	/**
	 * The callback casts its queue wrapper to this type before adding messages, so async Broker
	 * queues must be built as this class.
	 */
	public AsyncWMBrokerQueueWrapper(String queueName, JMSEngine engine) {
		super(queueName, engine);
	}
}
