/*
 * Static helpers for the webMethods broker engine. They check that the broker client classes can
 * load, hand subscribe waits to WMBrokerEngine.waitForEvent, list the document types an admin
 * client may publish or subscribe, prefill a MappedMessage with a document type's fields, copy
 * received event metadata into test state, and render payloads as strings. Each method that opens
 * a BrokerAdminClient destroys it in a finally block, so no admin connection outlives the call. No
 * mutable state is shared apart from the public static map keys.
 */
package com.obvelor.lisa.jms.wm;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerTypeDef;

import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.msg.MappedMessageField;
import com.obvelor.lisa.esb.webmethods.broker.BEUtils;
import com.obvelor.lisa.jms.AbstractJMSNodeController;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * utility methods for WM providers
 *
 */

public class WMUtilities {
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.wm.WMUtilities");
	
	/**
	 * Name of the flag that extractPayLoad reads, from test state or else from the Environment, to
	 * choose XML rendering of a broker event.
	 */
	public static final String MAGICPROP_AUTO_EXEC_XML =
		    "lisa.esb.wm.broker.extractxml";	
	
	/**
	 * Keys under which getPubSubBrokerTypeDefs stores the publishable and subscribable
	 * BrokerTypeDef arrays.
	 */
	public static String PUB_LIST_KEY = "PubType";
	public static String SUB_LIST_KEY = "SubType";
	
	public static boolean verifyClassesAvailable(){
		// Both classes are loaded and initialized through the environment's class loader. Any
		// Exception or LinkageError, such as a missing jar, turns into false instead of
		// propagating.
		try {
			Class.forName("com.webmethods.jms.naming.WmJmsNamingCtxFactory", true, Environment.getClassLoader());
			Class.forName("COM.activesw.api.client.BrokerClient", true, Environment.getClassLoader());
			return true;
		} catch (Exception | LinkageError e){
			return false;
		}
	}
	
	/**
	 * this is used with SUBSCRIBE ONLY.
	 * 
	 * @param subscriber
	 * @return the received event
	 */
	public static Object processSubscribe(JMSEngine subscriber)
			throws Exception {
		// Only a WMBrokerEngine is accepted; any other engine fails here with ClassCastException.
		// The wait is the node's subscribe wait in seconds turned into milliseconds, or unbounded
		// when it is not positive.
		WMBrokerEngine e = (WMBrokerEngine) subscriber;
		return e.waitForEvent();
	}
	
	/**
	 * Returns the list of Doc Types (BrokerTypeDefs) that this Client is able
	 * to publish or subscribe.
	 * 
	 */
	public static HashMap getPubSubBrokerTypeDefs(WMBrokerConnection conn,
			boolean print2Log) throws Exception {
		HashMap list = new HashMap();

		BrokerTypeDef[] btSubDefs = null;
		BrokerTypeDef btSubDef = null;
		BrokerTypeDef[] btPubDefs = null;
		BrokerTypeDef btPubDef = null;

		BrokerAdminClient c = null;

		try {
			// The admin client exists only for this call; the finally below destroys it whether or
			// not the lookups throw.
			c = getBrokerAdminClient(conn);

			btSubDefs = c.getCanSubscribeTypeDefs();
			btPubDefs = c.getCanPublishTypeDefs();

			list.put(SUB_LIST_KEY, btSubDefs);
			list.put(PUB_LIST_KEY, btPubDefs);

			// print2Log forces the listing at info level even when debug logging is off.
			if (log.isDebugEnabled() || print2Log) {
				log.info("WM Sub types List --------------------");
				for (int i = 0; i < btSubDefs.length; i++) {

					btSubDef = btSubDefs[i];
					log.info(btSubDef.toString());

				}

				log.info("\n\nPub types --------------------");
				for (int i = 0; i < btPubDefs.length; i++) {

					btPubDef = btPubDefs[i];
					log.info(btPubDef.toString());

				}

			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (c != null) {
				c.destroy();

			}
		}

		return list;

	}
	
	/**
	 * 
	 * @return BrokerAdminClient
	 * @throws Exception
	 */
	public static BrokerAdminClient getBrokerAdminClient(WMBrokerConnection conn)
			throws Exception {
		BrokerAdminClient c = null;
		try {
			// Constructing the client opens the connection, so a connect failure is logged here
			// and the same exception is rethrown to the caller.
			c = new BrokerAdminClient(conn.getBrokerUrl(),
					conn.getBrokerName(), conn.getClientID(),
					conn.getClientGroup(), conn.getMonitorName(),
					conn.getBrokerDesc());

			return c;
		} catch (Exception e) {
			log.error("Failed to connect to webmethods Broker: ", e);
			throw e;
		}
	}
	
	/**
	 * Will automatically fill the message with broker event definition fields which may be helpful
	 * if using the API's approch to encode messages.
	 * 
	 * @param mm
	 * @param ni
	 */
	public static void prefillWMMappedMessage(MappedMessage mm, TestNodeInfo ni, String dest)
			throws Exception {
		// The node info must be an AbstractJMSNodeController, otherwise the cast throws.
		JMSNode n = ((AbstractJMSNodeController<?>) ni).getStep();
		TestExec texec = ni.getTestCaseInfo().getTestExec();
		// Other connection types return without touching the mapped message.
		if (n.getConnectionType().equals("WMBROKER")){
			// Host, port, broker name, client id and group are resolved against test state; the
			// application name is fixed and the description is null.
			WMBrokerConnection brokerConn = new WMBrokerConnection(
					texec.parseInState(n.getWmBrokerHost()),
					texec.parseInState(n.getWmBrokerPort()),
					texec.parseInState(n.getWmBrokerName()),
					texec.parseInState(n.getWmBrokerCID()),
					texec.parseInState(n.getWmBrokerClientGroup()),
					"LISA TM", null);
			BrokerAdminClient c = null;
			
			String pubDocType = dest;
			
			// An empty destination skips connecting altogether and only logs at debug.
			if (!StrUtil.isEmpty(pubDocType)) {

				c = WMUtilities.getBrokerAdminClient(brokerConn);

				try {
					BrokerTypeDef doc = (BrokerTypeDef) c
							.getEventTypeDef(pubDocType);
					String[] fns = doc.getFieldNames(null);
					if (fns != null && fns.length > 0) {
						MappedMessageField mf = null;
						MappedMessageField existing = null;
						for (int i = 0; i < fns.length; i++) {
							String name = fns[i];
							short type = doc.getFieldType(name);

							// Fill in mapped field
							mf = new MappedMessageField(name, "String", null);
						
							existing = mm.getField(name);
							// map broker field type codes to mapped message types
							switch (type) {
							case 1:
								mf.setType("Byte");
								break;
							case 2:
								mf.setType("Short");
								break;
							case 4:
								mf.setType("Integer");
								break;
							case 8:
								mf.setType("Long");
								break;
							case 20:
								mf.setType("Float");
								break;
							case 24:
								mf.setType("Double");
								break;
							case 33:
								mf.setType("Boolean");
								break;
							case 40:
								mf.setType("Date");
								break;
							
							default:
								mf.setType("String");
								break;
							}
							// A field already present under the same name and type is left alone.
							// If it is absent or has a different type, the new field is appended,
							// so an existing "qty" String with broker code 8 gains a "Long" entry.
							if (existing != null && existing.getType().equals(mf.getType())){
								if (log.isDebugEnabled()) {
									log.debug("Field: " + name + " of type: " + type + " already exists so we are ignoring...");
									
								}
							} else {
								mm.addField(mf);
								if (log.isDebugEnabled()) {
									log.debug("Added Field: " + name);
									
								}
							}
						}
					} else {
						if (log.isDebugEnabled()) {
							log.debug("No fields found for DocType[" + pubDocType + "] so we did not fill the mapped message. ");
							
						}
					}
				} catch (Exception e) {
					throw e;
				} finally {
					if (c != null) {
						c.destroy();

					}
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No valid webMethods DocType was provided so we did not fill the mapped message. ");
					
				}
			}
		}
	}
	
	/**
	 * will set the undocumented broker event meta information into TestExec
	 * 
	 * @param prefix
	 * @param ts
	 * @param o
	 */
	public static void setMsgProperties2TestExec(String prefix, TestExec ts, Object o) throws Exception {
		// Objects that are not BrokerEvents are ignored and no state is written.
		if (o instanceof  BrokerEvent){
			BrokerEvent msg = (BrokerEvent)o;
			long eid = msg.getEventId();
			int prty = msg.getPriority();
			long seqNum = msg.getPublishSequenceNumber();
			long recSeqNum = msg.getReceiptSequenceNumber();
			long count = msg.getRedeliveryCount();
			long sid = msg.getRetrievedSessionId();
			boolean status = msg.getRetrievedStatus();
			String scope = msg.getScopeTypeName();
			// A null or empty prefix becomes "", so keys are then written as ".event.id",
			// ".priority" and so on.
			if (StrUtil.isEmpty(prefix)) {
				prefix = "";
			}
			// The tag is optional. A BrokerException here is only logged at debug and no ".tag"
			// key is set, while any other exception propagates.
			try {
				int tag = msg.getTag();
				ts.setStateValue(prefix + ".tag", Integer.valueOf(tag)); 
			} catch (Exception e){
				// Normal case, Tag field is optional so ignoring exception.
				if (!(e instanceof BrokerException)){
					throw e;
				} else {
					if (log.isDebugEnabled()) {
						log.debug(".tag value unavailiable: " + e.getMessage());
						
					}
				}
			}
			String type = msg.getTypeName();
			boolean moded = msg.hasBeenModified();
			boolean ackrply = msg.isAckReply();
			boolean errorrply = msg.isErrorReply();
			boolean lastrply = msg.isLastReply();
			boolean nullrply = msg.isNullReply();
			
			// Every key is the prefix plus a fixed suffix. With prefix "resp" the event id lands
			// in "resp.event.id".
			ts.setStateValue(prefix + ".event.id", Long.valueOf(eid));
			ts.setStateValue(prefix + ".priority", Integer.valueOf(prty));
			ts.setStateValue(prefix + ".pub.sequence.num", Long.valueOf(seqNum));
			ts.setStateValue(prefix + ".receipt.sequence.num", Long.valueOf(recSeqNum));
			ts.setStateValue(prefix + ".redelivery.count", Long.valueOf(count));
			ts.setStateValue(prefix + ".session.id", Long.valueOf(sid));
			ts.setStateValue(prefix + ".status", Boolean.valueOf(status));
			ts.setStateValue(prefix + ".scope", scope);
			ts.setStateValue(prefix + ".type", type);
			ts.setStateValue(prefix + ".is.modified", Boolean.valueOf(moded));
			ts.setStateValue(prefix + ".is.ack.reply", Boolean.valueOf(ackrply));
			ts.setStateValue(prefix + ".is.error.reply", Boolean.valueOf(errorrply));
			ts.setStateValue(prefix + ".is.last.reply", Boolean.valueOf(lastrply));
			ts.setStateValue(prefix + ".is.null.reply", Boolean.valueOf(nullrply));		
		}
	}
	
	/**
	 * 
	 * @param o
	 * @return String
	 * 
	 * @throws Exception
	 */
	public static Object extractPayLoad(TestExec ts, Object o)throws Exception {
		// With a TestExec, the state flag decides and defaults to false. Without one, the
		// Environment property is read through Boolean.valueOf, so only a case-insensitive "true"
		// turns XML on.
		boolean useXML = false;
		if (ts != null){
			useXML = ts.getStateBoolean(MAGICPROP_AUTO_EXEC_XML, false);
			
		} else {
			useXML = Boolean.valueOf(Environment.getProperty(MAGICPROP_AUTO_EXEC_XML, "false")).booleanValue();
		}
		return BEUtils.convertBrokerEvent2String(o, useXML);
	}
	
	public static boolean isWMBrokerMessage(Object r){
		boolean is = false;
		// Any Throwable raised while testing the type, such as the broker class failing to
		// resolve, leaves the answer false.
		try {
			if (r instanceof BrokerEvent) {
				is = true;
			}
		}  catch (Throwable t) {
		}
		return is;
	}	 

}
