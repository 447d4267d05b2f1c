// Stand-in for the TIBCO Enterprise Message Service client (tibjms), which no package registry serves: only the members the code calls.
package com.tibco.tibjms;

import javax.jms.JMSException;
import javax.jms.Message;

public class Tibjms {

    public static Message createFromBytes(byte[] bytes) throws JMSException {
        throw new JMSException("EMS message bytes cannot be read: the TIBCO EMS client library is not present");
    }
}
