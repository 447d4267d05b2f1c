/*
 * Copies the last response of a messaging test step into TestExec state: message header fields and
 * properties go under a key prefix, and the body goes under a payload key. subPostFilter unwraps a
 * DynObject response, fills default keys from the step name and calls extract. extract sends a
 * javax.jms Message to the local setMsgProperties2TestExec and extractPayLoad helpers, and MQ,
 * Tibco RV, webMethods broker and Oracle AQ messages to their utility classes. For JMS messages
 * only, dropUnwantedProperties then removes the keys whose flags are switched off. Settings pass
 * between getParameters, writeXML and initialize through the shared tag constants.
 */
package com.obvelor.lisa.esb.common;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.esb.AutoMessagePropertyProvider;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.oracle.OracleUtilities;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.jms.mq.MQUtilities;
import com.obvelor.lisa.jms.tibco.TibcoRVUtilities;
import com.obvelor.lisa.jms.wm.WMUtilities;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * An AutoMessagePropertyExtractor pulls info out of incoming messages and presents it to the TestExec
 * in whatever way is needed by MQ, JMS, TibcoRV, WebMethods and Oracle AQ which doesn't conform easily to the TestExec model
 * and allows for the rest of LISA to interact with ESBs using existing nodes and filters.
 *
 */
@Filter(nameKey = "com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor.name", descriptionKey = "com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = "esb", controller = "com.obvelor.lisa.editor.FilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class AutoMessagePropertyExtractor extends FilterBaseImpl implements AutoMessagePropertyProvider {

	@SuppressWarnings("hiding")
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.esb.common.AutoMessagePropertyExtractor");

	/**
	 * Each tag is a parameter key in getParameters, an XML element name in writeXML and a lookup
	 * name in initialize, so renaming one changes all three and the stored test XML format.
	 */
	public static final String GET_PAYLOAD_TAG = "getPayload";
	public static final String GET_PAYLOAD_DESC = ModuleLegacy.resources.get("esb.filter.msgpe.getpayloaddesc");
	public static final String PAYLOAD_PROPKEY_TAG = "payLoadPropertyKey";
	public static final String PAYLOAD_PROPKEY_DESC = ModuleLegacy.resources.get("esb.filter.msgpe.payloadpropkeydesc");
	public static final String PROPPREFIX_TAG = "propPrefix";
	public static final String PROPPREFIX_DESC = ModuleLegacy.resources.get("esb.filter.msgpe.propPrefixdesc");
	public static final String GET_MID_TAG = "getMessageId";
	public static final String GET_MID_DESC = ModuleLegacy.resources.get("esb.filter.msgpe.getMessageIddesc");
	public static final String GET_CORRID_TAG = "getCorrelationId";
	public static final String GET_CORRID_DESC = ModuleLegacy.resources.get("esb.filter.msgpe.getCorrelationIddesc");
	public static final String GET_MORE_TAG = "getAdditionalProps";
	public static final String GET_MORE_DESC = ModuleLegacy.resources.get("esb.filter.msgpe.getAdditionalPropsdesc");

	private boolean getPayload = true;
	/**
	 * Empty means subPostFilter derives the key from the step name; once derived, the value is
	 * written back to this field and reused on later runs.
	 */
	private String payloadPropertyKey = "";
	/**
	 * Null or empty means subPostFilter derives "lisa.<step>.message"; like the payload key, the
	 * derived value stays in the field afterwards.
	 */
	private String propertyPrefix = null;
	/**
	 * These three flags do not stop extraction: keys are always written first and then removed by
	 * dropUnwantedProperties when a flag is false.
	 */
	private boolean getMessageID = true;
	private boolean getCorrelationID = true;
	private boolean getAdditionalData = true;

	private static final String TYPENAME = ModuleLegacy.resources.get("esb.filter.msgpe.filter");

	public AutoMessagePropertyExtractor() {
	}

	public String getTypeName() {
		return TYPENAME;
	}

	/**
	 * Booleans are passed as their string forms, and a null prefix is passed as is; writeXML reads
	 * these same tags back from the list built here.
	 */
	public ParameterList getParameters() {
		ParameterList p = new ParameterList();
		p.addParameter(new Parameter(GET_PAYLOAD_DESC, GET_PAYLOAD_TAG, String.valueOf(getPayload), Boolean.class));
		p.addParameter(new Parameter(PAYLOAD_PROPKEY_DESC, PAYLOAD_PROPKEY_TAG, payloadPropertyKey, TestExec.PROPERTY_PARAM_TYPE));
		p.addParameter(new Parameter(PROPPREFIX_DESC, PROPPREFIX_TAG, propertyPrefix, String.class));
		p.addParameter(new Parameter(GET_MID_DESC, GET_MID_TAG, String.valueOf(getMessageID), Boolean.class));
		p.addParameter(new Parameter(GET_CORRID_DESC, GET_CORRID_TAG, String.valueOf(getCorrelationID), Boolean.class));
		p.addParameter(new Parameter(GET_MORE_DESC, GET_MORE_TAG, String.valueOf(getAdditionalData), Boolean.class));
		return p;
	}

	/**
	 * No work is done before the step runs.
	 */
	public boolean subPreFilter(TestExec ts) {
		return false;
	}

	/**
	 * Returns false on every path, and any exception raised during extraction is logged rather
	 * than thrown to the test.
	 */
	public boolean subPostFilter(TestExec ts) {
		Object r = getValueToFilter(ts);
		if (r == null) {
			ts.warn("Message Property Filter","This filter has been added to a Step that does not have a message object as a last response so it is not processing and is ignored.");
			return false;
		}
		// If unwrapping fails, r stays the DynObject wrapper and is passed on to extract
		// unchanged.
		if (r instanceof DynObject) {
			DynObject d = (DynObject) r;
			try {
				r = d.getValue();
			} catch (DynExecEx e) {
				log.info("The DynObject getValue method encountered this error in the JMS Filter: " + e.toString());
			}
		}

		try {
			TestNode tn = ts.getCurrentNode();
			// Only JMSNode and AsyncConsumerNode steps are processed; any other step just gets a
			// warning.
			if (!(tn instanceof JMSNode) && !(tn instanceof AsyncConsumerNode)) {
					ts.warn("Message Property Filter","This filter has been added to a Step that does not support messaging so the filter will be ignored.");
			}else{

				String stepName = ts.getCurrentNodeName();

				// Example: a step named "GetOrder" gives prefix "lisa.GetOrder.message" and
				// payload key "lisa.GetOrder.message.payload".
				if (StrUtil.isEmpty(propertyPrefix))
					propertyPrefix = "lisa." + stepName + ".message";

				if (StrUtil.isEmpty(payloadPropertyKey))
					payloadPropertyKey = "lisa." + stepName + ".message.payload";

				// Properties are written to state before the payload is read, so
				// dropUnwantedProperties must run after this call to see the keys it removes.
				Object payload = extract(r, ts, getPayload, true, propertyPrefix);
				// Only for javax.jms messages; for MQ, Tibco RV, webMethods and AQ messages the
				// three get* flags have no effect here.
				if (r instanceof Message)
					dropUnwantedProperties(ts, (Message) r);
				if (payload != null)
					ts.setStateObject(payloadPropertyKey, payload);
				else {
					// A null payload comes from an unsupported message type, a null body, or
					// getPayload being false; only the last case keeps existing state.
					if (getPayload) {
						// Make sure old value doesnt carry over.
						ts.removeState(payloadPropertyKey);

						//  Remove any state keys that start with
						//  the property prefix.
						Map allState = ts.getAllState();
						// Any key starting with the prefix is removed, which includes the header
						// and property keys extract wrote a moment earlier and, by default, the
						// payload key itself.
						if (allState != null && allState.size() > 0) {
							Set keys = allState.keySet();
							Iterator keyIter = keys.iterator();
							String key;
							while (keyIter.hasNext()) {
								key = (String) keyIter.next();
								if (key.startsWith(propertyPrefix))
									ts.removeState(key);
							}
						}
					}
				}

			}
		}catch (Exception e) {
			log.error("Failed to execute Auto Message Properties filter. ", e);
		}
		return false;
	}

	/**
	 * The suffixes here must match those written in setMsgProperties2TestExec; an empty prefix
	 * gives keys such as ".id", as there.
	 */
	private void dropUnwantedProperties(TestExec ts, Message msg) throws Exception {
		String prefix = StrUtil.isEmpty(propertyPrefix) ? "" : propertyPrefix;
		if (!getMessageID)
			ts.removeState(prefix + ".id");
		if (!getCorrelationID) {
			ts.removeState(prefix + ".correlation.id");
			ts.removeState(prefix + ".correlation.id.bytes");
		}
		if (!getAdditionalData) {
			// The message's own property names decide which keys go, so a key left by an earlier
			// message with other properties is not removed.
			Enumeration names = msg.getPropertyNames();
			while (names.hasMoreElements())
				ts.removeState(prefix + "." + names.nextElement());
		}
	}

	/**
	 * Entry point for other callers that need only the body; ts may be null, in which case payload
	 * warnings are skipped.
	 */
	public static Object extractPayload(Object r, TestExec ts) throws Exception {
		return extract(r, ts, true, false, null);
	}

	/**
	 * Writes keys only; when ts is null, extract turns properties off and nothing happens.
	 */
	public static void extractProperties(Object r, TestExec ts, String propertyPrefix) throws Exception {
		extract(r, ts, false, true, propertyPrefix);
	}

	/**
	 * javax.jms.Message is tested first, so a provider message that also matches a later check is
	 * handled as plain JMS. Returns null when getPayload is false or no type matches.
	 */
	private static Object extract(Object r, TestExec ts, boolean getPayload, boolean getProperties, String propertyPrefix) throws Exception {

		if (ts == null)
			getProperties = false;

		if (r instanceof Message) {

			if (getProperties) {
				setMsgProperties2TestExec(propertyPrefix,ts,r);
			}

			if(getPayload) {
				return extractPayLoad(ts, r);
			}
		} else if(MQUtilities.isMQMessage(r)){//MQMessage
			if (getProperties) {
				MQUtilities.setMsgProperties2TestExec(propertyPrefix,ts,r);
			}
			if(getPayload){
				return MQUtilities.extractPayLoad(ts,r);
			}
		} else if(TibcoRVUtilities.isTibRVMessage(r)){//Tibco Rendezvous
			if (getProperties) {
				TibcoRVUtilities.setMsgProperties2TestExec(propertyPrefix,ts,r);
			}
			if(getPayload){
				return TibcoRVUtilities.extractPayLoad(ts,r);
			}
		} else if(WMUtilities.isWMBrokerMessage(r)){//WebMethods Broker Message
			if (getProperties) {
				WMUtilities.setMsgProperties2TestExec(propertyPrefix,ts,r);
			}
			if(getPayload){
				return WMUtilities.extractPayLoad(ts,r);
			}
		} else if(OracleUtilities.isAqMessage(r)){//Oracle Aqueue Adapter Jms Message
			if (getProperties) {
				OracleUtilities.setMsgProperties2TestExec(propertyPrefix,ts,r);
			}
			if(getPayload){
				return OracleUtilities.extractPayload(ts,r);
			}
		}

		return null;
	}
	
	/**
	 * Each header field is written under prefix plus a fixed suffix, and each message property
	 * under prefix plus "." plus its name. Example: prefix "lisa.S1.message" and property
	 * "orderId" give key "lisa.S1.message.orderId".
	 */
	private static void setMsgProperties2TestExec(String prefix, TestExec ts, Object o) throws Exception {

		if (o instanceof Message) {
			Message msg = (Message) o;
			String mid = msg.getJMSMessageID();
			String cid = msg.getJMSCorrelationID();
			// Stays an empty array when the provider throws for the byte form of the correlation
			// id.
			byte[] cidb = new byte[0];
			try {
				cidb = msg.getJMSCorrelationIDAsBytes();
			}catch (Exception e) {
				// Do Nothing
			}
			Destination rtq = msg.getJMSReplyTo();
			Destination dest = msg.getJMSDestination();
			int dMode = msg.getJMSDeliveryMode();
			long exp = msg.getJMSExpiration();
			int prty = msg.getJMSPriority();
			boolean redlvrd = msg.getJMSRedelivered();
			long tstmp = msg.getJMSTimestamp();
			String type = msg.getJMSType();
			
			if (StrUtil.isEmpty(prefix))
				prefix = "";
			
			// Concatenating with "" stores a null id or type as the string "null", matching how
			// null destinations are stored below.
			ts.setStateValue(prefix + ".id", mid + "");
			ts.setStateValue(prefix + ".correlation.id", cid + "");
			ts.setStateValue(prefix + ".correlation.id.bytes", cidb);
			if (rtq != null)
				ts.setStateValue(prefix + ".reply-to-destination", rtq);
			else
				ts.setStateValue(prefix + ".reply-to-destination", "null");
			if (dest != null)
				ts.setStateValue(prefix + ".destination", dest);
			else
				ts.setStateValue(prefix + ".destination", "null");
			ts.setStateValue(prefix + ".delivery.mode", dMode);
			ts.setStateValue(prefix + ".expiration", exp);
			ts.setStateValue(prefix + ".priority", prty);
			ts.setStateValue(prefix + ".redelivered", redlvrd);
			ts.setStateValue(prefix + ".timestamp", tstmp);
			ts.setStateValue(prefix + ".type", type + "");
			Enumeration names = msg.getPropertyNames();
			while (names.hasMoreElements()) {
				String name = (String) names.nextElement();
				ts.setStateObject(prefix + "." + name, msg.getObjectProperty(name));
			}
		}
	}

	/**
	 * The body maps to a String, the ObjectMessage's object, a HashMap copy of the map entries, a
	 * byte array, or a LinkedList of stream values in read order. Any other message type gives a
	 * warning and null.
	 */
	private static Object extractPayLoad(TestExec ts, Object o) throws Exception {
		Object payload = null;
		if (o instanceof TextMessage) {
			TextMessage message = (TextMessage) o;
			payload = message.getText();
		} else if (o instanceof ObjectMessage) {
			ObjectMessage message = (ObjectMessage) o;
			payload = message.getObject();
		} else if (o instanceof MapMessage) {
			MapMessage message = (MapMessage) o;
			Enumeration keys = message.getMapNames();
			String key = null;
			Object value = null;
			Map payloadMap = new HashMap();
			while (keys.hasMoreElements()) {
				key = (String) keys.nextElement();
				value = message.getObject(key);
				payloadMap.put(key, value);
			}
			payload = payloadMap;
		} else if (o instanceof BytesMessage) {
			BytesMessage message = (BytesMessage) o;
			// reset puts a JMS body back at its start for reading; the reset after reading leaves
			// it rewound so later readers see the whole body.
			message.reset();
			long length = message.getBodyLength();
			if (length > Integer.MAX_VALUE && ts != null) {
				ts.warn("Bytes message length too large: " + length);
			}
			byte[] bytes = new byte[(int) length];
			int count = message.readBytes(bytes);
			// The count from readBytes is compared with the declared body length, and a short read
			// only produces a warning; the partial array is still returned.
			if (count != length && ts != null) {
				ts.warn("Only read " + count + " bytes from the total " + length + " bytes");
			}
			payload = bytes;
			message.reset();

		} else if (o instanceof StreamMessage) {
			StreamMessage message = (StreamMessage) o;
			message.reset();
			LinkedList<Object> list = new LinkedList<>();
			try {
				// The loop ends only when MessageEOFException marks the end of the stream; any
				// other exception leaves the message unreset and propagates to the caller.
				while (true) {
					list.add(message.readObject());
				}
			} catch (MessageEOFException e) {
				message.reset();
				payload = list;
			}
		} else {
			// Reached for a Message subtype without one of the five body kinds; the null result
			// makes subPostFilter clear the prefix keys when getPayload is on.
			if (ts != null) {
				String erMsg = ModuleESB.resources.get("autogen.esb.common.AutoMessagePropertyExtractor.str.2", new String[]{o.getClass().getName()});
				ts.warn("Auto message payload extraction", erMsg);
			}
			return null;
		}

		return payload;
	}

	public void initialize(Element node) throws TestDefException {
		// Each value is read from an attribute or child element named by its tag; the boolean
		// flags pass true to convertStateBoolean, matching the field defaults.
		getPayload = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(node, GET_PAYLOAD_TAG), true);
		// An empty result here falls back to a step-derived default in subPostFilter.
		payloadPropertyKey = StrUtil.safeString(XMLUtils.getAttributeOrChildText(node, PAYLOAD_PROPKEY_TAG));
		propertyPrefix = StrUtil.safeString(XMLUtils.getAttributeOrChildText(node, PROPPREFIX_TAG));
		getMessageID = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(node, GET_MID_TAG), true);
		getCorrelationID = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(node, GET_CORRID_TAG), true);
		getAdditionalData = TestExec.convertStateBoolean(XMLUtils.getAttributeOrChildText(node, GET_MORE_TAG), true);
		setThreadSafe(true);
	}

	/**
	 * Static, and it needs every tag present in pl, as getParameters provides; a missing tag makes
	 * getParameter's result null here.
	 */
	public static void writeXML(PrintWriter pw, ParameterList pl) {
		XMLUtils.streamTagAndChild(pw, GET_PAYLOAD_TAG, pl.getParameter(GET_PAYLOAD_TAG).getValue());
		XMLUtils.streamTagAndChild(pw, PAYLOAD_PROPKEY_TAG, pl.getParameter(PAYLOAD_PROPKEY_TAG).getValue());
		XMLUtils.streamTagAndChild(pw, PROPPREFIX_TAG, pl.getParameter(PROPPREFIX_TAG).getValue());
		XMLUtils.streamTagAndChild(pw, GET_MID_TAG, pl.getParameter(GET_MID_TAG).getValue());
		XMLUtils.streamTagAndChild(pw, GET_CORRID_TAG, pl.getParameter(GET_CORRID_TAG).getValue());
		XMLUtils.streamTagAndChild(pw, GET_MORE_TAG, pl.getParameter(GET_MORE_TAG).getValue());
	}

	public String getPayloadPropertyKey() {
		return payloadPropertyKey;
	}

	/**
	 * Can return the step-derived prefix after a post-filter run, not only the configured one.
	 */
	public String getPropertyPrefix() {
		return propertyPrefix;
	}

	public boolean isGetPayload() {
		return getPayload;
	}

	public boolean isGetMessageID() {
		return getMessageID;
	}

	public boolean isGetCorrelationID() {
		return getCorrelationID;
	}

	public boolean isGetAdditionalData() {
		return getAdditionalData;
	}

	public void setGetPayload(boolean getPayload) {
		this.getPayload = getPayload;
	}

	public void setPayloadPropertyKey(String payloadPropertyKey) {
		this.payloadPropertyKey = payloadPropertyKey;
	}

	/**
	 * Setting null or empty makes the next subPostFilter run derive the prefix from the current
	 * step name again.
	 */
	public void setPropertyPrefix(String propertyPrefix) {
		this.propertyPrefix = propertyPrefix;
	}

	public void setGetMessageID(boolean getMessageID) {
		this.getMessageID = getMessageID;
	}

	public void setGetCorrelationID(boolean getCorrelationID) {
		this.getCorrelationID = getCorrelationID;
	}

	public void setGetAdditionalData(boolean getAdditionalData) {
		this.getAdditionalData = getAdditionalData;
	}



}
