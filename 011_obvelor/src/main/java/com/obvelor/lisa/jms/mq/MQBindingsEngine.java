package com.obvelor.lisa.jms.mq;

/** Sends and receives MQ using the Java MQ libraries in bindings mode */
public class MQBindingsEngine extends MQJavaEngine {

	/**
	 * The true argument selects bindings mode in the shared set-up.
	 */
	public void prepare() throws Exception {
		commonPrepare(true);

		if (log.isDebugEnabled()) {
			log.debug("MQ-JAVA/BINDINGS Executing Bindings Mode...");
		}
	}

}
