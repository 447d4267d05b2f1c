/*
 * Declares a single callback that builds an IBM MQ MQMessage from a TestExec, letting
 * implementations throw any Exception.
 */
package com.obvelor.lisa.jms.mq;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.test.TestExec;

public interface MakeMqMessageCallBack {
	public MQMessage makeMessage(TestExec ts) throws Exception;
}
