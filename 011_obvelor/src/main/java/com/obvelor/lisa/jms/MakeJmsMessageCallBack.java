/*
 * Callback that builds a JMS message for a test step using the caller's session.
 */
package com.obvelor.lisa.jms;

import com.obvelor.lisa.test.TestExec;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

public interface MakeJmsMessageCallBack
{
  /**
   * Any JMSException raised while building the message passes straight to the caller.
   */
  public Message makeMessage(TestExec theStep, Session session) throws JMSException;  
}
