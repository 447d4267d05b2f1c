/*
 * Helpers that let the test engine work with TIBCO Rendezvous messages. They check that the
 * TibrvMsg class can be loaded, wait for a subscriber engine's first response, copy message
 * metadata into test state under a prefix, and report that payload extraction is unsupported.
 * processSubscribe casts its engine to TibcoRVJavaEngine, so callers must pass that type.
 */
package com.obvelor.lisa.jms.tibco;

import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.tibco.tibrv.TibrvMsg;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TibcoRVUtilities {

	protected static Log log = LogFactory.getLog(TibcoRVUtilities.class);

	public static boolean verifyClassesAvailable() {
		try {
			Class.forName("com.tibco.tibrv.TibrvMsg", true, Environment.getClassLoader());
			return true;
		} catch (Exception | LinkageError e) {
			return false;
		}

	}

	public static Object processSubscribe(int wait, JMSEngine subscriber) throws Exception {
    	TibcoRVJavaEngine trve = (TibcoRVJavaEngine) subscriber ;

		// poll once a second until a response arrives or the wait expires
		long start = System.currentTimeMillis();
		// Because current starts at 0, the first elapsed time is negative, so the loop sleeps at
		// least once even when wait is 0.
		long current = 0;
		while (trve.getFirstRespMessage() == null && (current - start) < (wait * 1000)) {
			try {
				Thread.sleep(1000);
				current = System.currentTimeMillis();
				if (log.isDebugEnabled())
					log.debug("ESB - TibcoRV mode Subscribe syc pulse :: " + current);

			} catch (InterruptedException e) {
				// keep the interrupt visible to callers and stop waiting
				Thread.currentThread().interrupt();
				break;
			}
		}

		// Null if no response arrived before the wait ran out or the thread was interrupted.
		return trve.getFirstRespMessage();

	}
	
	public static void setMsgProperties2TestExec(String prefix, TestExec ts, Object o) throws Exception {
			// Objects of any other type leave the test state unchanged.
			if( o instanceof TibrvMsg ){
				 TibrvMsg msg = (TibrvMsg) o;
				int size = msg.getByteSize();
				String enc = msg.getMsgStringEncoding();
				int numf = msg.getNumFields();
				String rpto = msg.getReplySubject();
				String send = msg.getSendSubject();
				// An empty prefix gives keys that begin with a dot, such as ".bytes.size".
				if (StrUtil.isEmpty(prefix))
					prefix = "";
				ts.setStateValue(prefix + ".bytes.size", Integer.valueOf(size));
				ts.setStateValue(prefix + ".string.encoding", enc);
				ts.setStateValue(prefix + ".number.fields", Integer.valueOf(numf));
				ts.setStateValue(prefix + ".reply-to-subject", rpto);
				ts.setStateValue(prefix + ".send.subject", send);
			}
	}

	public static Object extractPayLoad(TestExec ts, Object o)
			throws Exception {
		if (ts != null){
			ts.warn("Auto message payload extraction", "TIBCO Messages are not supported for auto payload extraction. ");
		}
		// Returns an empty string for any input.
		return "";
	}
	
	public static boolean isTibRVMessage(Object r){
		try{
			return (r instanceof TibrvMsg) ? true : false ;
			
		}catch(Throwable t){
			return false;
		}
		
	}
}
