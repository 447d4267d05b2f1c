package com.obvelor.lisa.jms.wm;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;

import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.esb.common.data.DataNode;
import com.obvelor.lisa.esb.msg.MappedMessage;
import com.obvelor.lisa.esb.msg.MappedMessageField;
import com.obvelor.lisa.esb.webmethods.broker.BEUtils;
import com.obvelor.lisa.jms.AsyncQueueWrapperControl;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * wrapper engine for webMethods native messaging
 *
 */
public class WMBrokerEngine extends JMSEngine implements WMBrokerEngineCallBacks {
	protected static Log log = LogFactory.getLog("com.obvelor.lisa.jms.wm.WMBrokerEngine");

	// add any properties that need to be gathered from the JMS object here
	// i.e. *target* queue to talk to during processResponse
	BrokerClient broker;
	BrokerEvent event;
	String docType;
	String filter; // for subscriptions.
	BrokerEvent brokerEvent;
	String deliverCID;

	/**
	 * human-readable description of the connection
	 */
	protected String describeConnection() {
		if (broker != null) {
			try {
				return broker.getBrokerHost() + ":" + broker.getBrokerPort() + "/" + broker.getBrokerName();
			} catch (BrokerException e) {
			}
		}
		// Falls back to the configured host, port and name when no client exists yet or the live
		// client refuses to report them.
		return ts.parseInState(n.getWmBrokerHost()) + ":" + ts.parseInState(n.getWmBrokerPort()) + "/"
				+ ts.parseInState(n.getWmBrokerName());
	}

	/**
	 * describe the queue or debug info about queues (name, server, etc)
	 */
	protected String describePublishDestination() {
		// Once prepare has run, the resolved document type is the destination, so it is preferred
		// over re-parsing the node setting.
		if (docType != null) {
			return docType;
		}
		return ts.parseInState(n.getPublishDestination());
	}

	/**
	 * describe the queue or debug info about queues (name, server, etc)
	 */
	protected String describeSubscribeDestination() {
		if (docType != null) {
			return docType;
		}
		return ts.parseInState(n.getSubscribeDestination());
	}

	/**
	 * used to prep up the test
	 */
	public synchronized void prepare() throws Exception {
		String host = ts.parseInState(n.getWmBrokerHost());
		String port = ts.parseInState(n.getWmBrokerPort());
		// An empty port leaves the host bare; otherwise the broker address becomes "host:port",
		// e.g. "broker1" and "6849" give "broker1:6849".
		if (!StrUtil.isEmpty(port)) {
			host += ":" + port;
		}

		String cid = ts.parseInState(n.getWmBrokerCID());
		// Empty client id, group or app name are passed as null rather than "" to the BrokerClient
		// constructor.
		if (StrUtil.isEmpty(cid)) {
			cid = null;
		}
		String cgrp = ts.parseInState(n.getWmBrokerClientGroup());
		if (StrUtil.isEmpty(cgrp)) {
			cgrp = null;
		}

		String appName = ts.parseInState(n.getWmBrokerAppName());
		if (StrUtil.isEmpty(appName)) {
			appName = null;
		}

		if (PUBLISHER) {
			docType = ts.parseInState(n.getPublishDestination());
			// Publisher and subscriber get distinct client ids from one configured id, e.g. "test"
			// becomes "test-pub" or "test-sub".
			if (!StrUtil.isEmpty(cid)) {
				cid += "-pub";
			}
		} else {
			docType = ts.parseInState(n.getSubscribeDestination());
			if (!StrUtil.isEmpty(cid)) {
				cid += "-sub";
			}
		}

		filter = ts.parseInState(n.getSelectorQuery());
		if (StrUtil.isEmpty(filter)) {
			filter = null;
		}

		// set up our broker

		broker = new BrokerClient(host, ts.parseInState(n.getWmBrokerName()), cid, cgrp, appName, null);

		// set up the custom payload
		brokerEvent = makeWMBrokerEvent(docType);

		// The deliver target is read only when deliver mode is on; otherwise deliverCID stays at
		// its previous value.
		if (n.isWmBrokerDeliverEnabled()) {
			deliverCID = ts.parseInState(n.getWmBrokerDeliverCID());
		}
		if (log.isDebugEnabled()) {
			log.debug("WMBroker Executing Native Mode...");
		}
	}

	/**
	 * initiate the request
	 */
	@SuppressWarnings("unchecked")
	public synchronized Object sendReceive() throws Exception { // pub/sub
																// VERSION!

		if (PUBLISHER) {
			// Deliver sends to the single client named by deliverCID; publish goes to all
			// subscribers of the document type.
			if (!n.isWmBrokerDeliverEnabled()) {
				broker.publish(brokerEvent);
			} else {
				broker.deliver(deliverCID, brokerEvent);
			}
			savePublishedMessage(brokerEvent);
		} else {
			// A subscription already held by this client is reported but still registered again.
			if (broker.doesSubscriptionExist(docType, filter)) {
				log.warn("WMBroker :: Attempting to register a subscription the Broker already has.  This can cause unexpected results.");
			}
			if (n.isAsyncReceiver()) {
				if (log.isDebugEnabled()) {
					log.debug("WMBroker: Async consumer mode.");
				}
				AsyncQueueWrapperControl aqc = AsyncQueueWrapperControl.getControl(ts);
				// The async queue wrapper must exist before the listener is built, since the
				// listener is handed it.
				setAsyncQueueWR(aqc.instanceAsyncQueueWrapper(n.getAsyncPropKey(), ts, 3, this));
				WMBrokerCallBack listener = new WMBrokerCallBack(this, getAsyncQueueWR(), n.getAsyncPropKey());

				// The callback is registered before subscribing so that events arriving right
				// after the subscription have a listener.
				broker.registerCallback(listener, null);
				broker.newSubscription(docType, filter);
				// start the async thread...
				listener.registerDispatcher(new WMBrokerDispatcherThread(this));
			} else {
				if (log.isDebugEnabled()) {
					log.debug("WMBroker: Sync consumer mode.");
				}
				broker.newSubscription(docType, filter);
			}
		}
		// Subscribers receive nothing here; received events come from waitForEvent or the async
		// listener.
		return null;
	}

	/**
	 * if we are sync
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "synch access to broker")
	public Object waitForEvent() throws Exception {
		// wait for the event; a non-positive wait blocks without a timeout.
		int wait;

		synchronized (n) {
			wait = n.getSubscribeWaitInt(ts);
		}
		// Seconds become milliseconds, e.g. a wait of 5 gives 5000; zero or negative becomes -1.
		if (wait > 0) {
			wait *= 1000;
		} else {
			wait = -1;
		}
		BrokerEvent event;
		// Reads from the broker are serialized on the client object itself, not on this engine.
		synchronized (broker) {
			event = broker.getEvent(wait);
		}
		return event;
	}

	/**
	 * make the payload
	 */
	protected synchronized BrokerEvent makeWMBrokerEvent(String docType) throws Exception {
		BrokerEvent be = null;
		// Builds the outgoing event by message type; an unrecognised type leaves the event null.
		if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_EMPTY)) {
			be = new BrokerEvent(broker, docType);
		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_OBJECT)
				|| n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MESSAGE)) {
			Object o = ts.getStateObject(n.getMessage());
			if (o == null) {
				throw new TestRunException(Strings.get("jms.engine.null.send.error"), null);
			}
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, n.getName() + " :: WMBroker Payload > ", o.toString());
			// A DynObject is unwrapped before the Serializable and type checks.
			if (o instanceof DynObject)
				o = ((DynObject) o).getValue();
			if (!(o instanceof Serializable)) {
				throw new TestRunException(Strings.get("jms.engine.msg.payload.not.ser.error"), null);
			}
			// A serializable payload that is neither a BrokerEvent nor a MappedMessage leaves the
			// event null.
			if (o instanceof BrokerEvent) {
				be = (BrokerEvent) o;
			}
			if (o instanceof MappedMessage) {
				be = new BrokerEvent(broker, docType);
				mapMappedMessageToBE((MappedMessage) o, be);
			}
		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_MAPPED)) {
			be = new BrokerEvent(broker, docType);
			mapMappedMessageToBE(n.getMappedMessage(), be);
		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_WMBROKER)) {
			DataNode dn = n.getWmBrokerEvent().getEventTree().getRootElement();
			// The event tree root is renamed to the document type before conversion, and the type
			// name is set again afterwards.
			dn.setName(docType);
			be = BEUtils.dataTree2BrokerEvent(dn, ts);
			be.setTypeName(docType);
		} else if (n.getMsgType().equals(JMSNode.MESSAGE_TYPE_TEXT)) {
			String sendMe = ts.parseInState(n.getMessage());
			ts.raiseEvent(TestEvent.EVENT_NODEMSG, n.getName() + " :: WMBroker Event Payload > ", sendMe);

			be = new BrokerEvent(broker, docType);
			be.setStringField(ts.parseInState(n.getTibRvSendFieldName()), sendMe);
		}
		// now add property values.
		if (be != null) {
			String envelopeTag = ts.parseInState(n.getWmBrokerEnvelopeTag());
			if (!StrUtil.isEmpty(envelopeTag)) {
				// A non-numeric envelope tag throws NumberFormatException.
				be.setTag(Integer.parseInt(envelopeTag));
			}
		}
		return be;
	}

	/**
	 * convert a mapped message in node into a BrokerEvent
	 */
	@SuppressWarnings("null")
	private synchronized void mapMappedMessageToBE(MappedMessage map, BrokerEvent e) throws Exception {
		// A null or empty map adds no fields to the event.
		if ((map == null) || (map.size() < 1)) {
			return;
		}

		// have a map, maybe full
		MappedMessageField mmf = null;
		String type = null;
		String key = null;
		String value = null;

		// Values are resolved against test state before parsing, so a bad number throws and stops
		// the mapping; unknown types are skipped.
		for (int i = 0; i < map.size(); i++) {
			mmf = map.getField(i);
			type = mmf.getType();
			key = mmf.getName();
			value = mmf.getValue();

			// byte
			if (type.equals("Byte")) {
				e.setByteField(key, Byte.parseByte(ts.parseInState(value)));
			} else

			// bool
			if (type.equals("Boolean")) {
				e.setBooleanField(key, Boolean.valueOf(ts.parseInState(value)));
			} else

			// int
			if (type.equals("Integer")) {
				e.setIntegerField(key, Integer.parseInt(ts.parseInState(value)));
			} else

			// double
			if (type.equals("Double")) {
				e.setDoubleField(key, Double.parseDouble(ts.parseInState(value)));
			} else

			// float
			if (type.equals("Float")) {
				e.setFloatField(key, Float.parseFloat(ts.parseInState(value)));
			} else

			// long
			if (type.equals("Long")) {
				e.setLongField(key, Long.parseLong(ts.parseInState(value)));
			} else

			// short
			if (type.equals("Short")) {
				e.setShortField(key, Short.parseShort(ts.parseInState(value)));
			} else

			// string list
			if (type.equals("String[]")) {
				handleStringListType(e, key, value);
			} else

			// string
			if (type.equals("String")) {
				String tmp = ts.parseInState(value);
				// A String field that resolves to null is sent as an empty string.
				if (tmp == null) {
					tmp = "";
				}
				e.setStringField(key, tmp);
			}
			// add more types as they crop up
		}
	}

	/**
	 * handles a few different ways to enter a list
	 */
	private synchronized void handleStringListType(BrokerEvent e, String key, Object value) throws Exception {
		Object o = null;
		// All parsing of {{}} tags inside string lists will cause the entire
		// value to translate to their result.
		if (value instanceof String) {
			String content = value.toString();
			// find the {{=
			if (content.startsWith("{{=")) {
				// "{{=expr}}" is evaluated as an expression; substring(2, ...) keeps the "=" so
				// the expression text starts with it.
				o = ts.exececuteExpression(content.substring(2, content.lastIndexOf("}}")));
			} else
			// has {{ } and is not a multi node
			if (content.startsWith("{{") && content.lastIndexOf("{{") < 1) {
				// be a state property.
				String propKey = content.substring(2, content.lastIndexOf("}}"));
				o = ts.getStateObject(propKey);
			} else {
				// a totally normal string
				o = ts.parseInState(content);
			}
		} else {
			o = value;
		}

		// An unresolved or unsupported value sends an empty sequence.
		String[] list = new String[0];
		if (o != null) {
			if (o instanceof String[]) {
				// its already broken down.
				list = (String[]) o;
			} else if (o instanceof String) {
				// parse into pieces
				list = parseStringList(o.toString());
			} else if (o instanceof List) {
				list = parseCollection((List) o);
			}
		}

		if (list != null) {
			e.setStringSeqField(key, 0, 0, list.length, list);
		}
	}

	private synchronized String[] parseStringList(String listString) {
		String[] list = null;

		if (listString != null) {
			// parse the string into peices.
			StringTokenizer st = new StringTokenizer(listString, "|");
			int count = st.countTokens();
			list = new String[count];
			int i = 0;

			while (st.hasMoreElements()) {
				list[i] = (String) st.nextElement();
				i++;
			}
		}
		return list;
	}

	private synchronized String[] parseCollection(List collection) {
		String[] list = null;
		if (collection != null) {
			Iterator i = collection.iterator();
			list = new String[collection.size()];
			// its already broken down.
			int p = 0;
			while (i.hasNext()) {
				// Every element must be a String or the cast throws ClassCastException.
				list[p] = (String) i.next();
				p++;
			}
		}

		return list;
	}

	/**
	 * close and cleanup method
	 */
	public synchronized void close() throws Exception {
		// Only subscribers hold callbacks and a subscription to cancel; each cancel failure is
		// logged so destroy still runs.
		if (!PUBLISHER && broker != null) {
			// remove the callbacks
			if (n.isAsyncReceiver()) {
				if (log.isDebugEnabled()) {
					log.debug("Keeping WMBroker open as we are an ASYNC Listener");
				}
				// its up to the async worker to terminate the broker
				return;
			}

			try {
				broker.cancelCallbacks();
			} catch (BrokerException ex) {
				log.debug("Error on canceling callbacks", ex);
			}
			try {
				broker.cancelSubscription(docType, filter);
			} catch (BrokerException ex) {
				log.debug("Error on canceling Subscription", ex);
			}

		}
		// need to tear down the broker
		if (broker != null) {
			try {
				broker.destroy();
			} catch (BrokerException ex) {
				log.debug("Error on Broker destroy", ex);

			}
		}
		// Clearing the client makes describeConnection fall back to the node settings.
		broker = null;
	}

	/**
	 * destroy method
	 */
	public synchronized void destroy() throws Exception {
		// who knows what happened. Get rid of the broker
		if (broker != null) {
			try {
				broker.destroy();
			} catch (BrokerException ex) {
				log.debug("Error on Broker destroy", ex);

			}
		}
	}

	@Override
	public Object processWMBrokerSubscribe() throws Exception {
		return WMUtilities.processSubscribe(this);
	}
}
