/*
 * Holds the settings for an IBM MQ JMS connection factory in one parameter list and moves them
 * between XML, IBMMQStep test steps and virtual-service carrier metadata. Values read from a step
 * or from "dest.*" metadata are evaluated against the test execution and stored. When written back
 * out, each value passes through AssetUtils.getPropertyOrValue with a key built from the asset
 * name. For reply-to action types the carrier exchange covers only the queue manager. Equality and
 * hash code depend only on the shared parameter list.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.asset.AbstractJmsMultiVersionAsset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.jms.ConnectionFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public abstract class AbstractIbmMqJmsConnectionFactoryAsset<C extends ConnectionFactory> extends AbstractJmsMultiVersionAsset<C> {
	private static final Log logger = LogFactory.getLog(AbstractIbmMqJmsConnectionFactoryAsset.class);

	private static final String TAG_SETTERS = "Setters";
	private static final String TAG_HOSTNAME = "HostName";
	private static final String TAG_PORT = "Port";
	private static final String TAG_CHANNEL = "Channel";
	private static final String TAG_QUEUEMANAGER = "QueueManager";
	private static final String TAG_CCSID = "CCSID";
	private static final String TAG_SECURITYEXIT = "SecurityExit";
	private static final String TAG_SENDEXIT = "SendExit";
	private static final String TAG_RECEIVEEXIT = "ReceiveExit";

	/**
	 * Single store behind every getter and setter, keyed by the TAG_* names; XML round trips,
	 * equals and hashCode all read this list.
	 */
	private final ParameterList setters = new ParameterList();

    public String getHostname() {
		return setters.getParameterValue(TAG_HOSTNAME);
	}

	public void setHostname(String hostName) {
		setters.setParameterValue(TAG_HOSTNAME, hostName);
	}

	public String getPort() {
		return setters.getParameterValue(TAG_PORT);
	}

	public void setPort(String port) {
		setters.setParameterValue(TAG_PORT, port);
	}

	public String getChannel() {
		return setters.getParameterValue(TAG_CHANNEL);
	}

	public void setChannel(String channel) {
		setters.setParameterValue(TAG_CHANNEL, channel);
	}

	public String getQueueManager() {
		return setters.getParameterValue(TAG_QUEUEMANAGER);
	}

	public void setQueueManager(String queueManager) {
		setters.setParameterValue(TAG_QUEUEMANAGER, queueManager);
	}

	public String getCcsid() {
		return setters.getParameterValue(TAG_CCSID);
	}

	public void setCcsid(String ccsid) {
		setters.setParameterValue(TAG_CCSID, ccsid);
	}

    public String getSecurityExit() {
        return setters.getParameterValue(TAG_SECURITYEXIT);
    }

    public void setSecurityExit(String securityExit) {
        setters.setParameterValue(TAG_SECURITYEXIT, securityExit);
    }

    public String getSendExit() {
        return setters.getParameterValue(TAG_SENDEXIT);
    }

    public void setSendExit(String sendExit) {
        setters.setParameterValue(TAG_SENDEXIT, sendExit);
    }

    public String getReceiveExit() {
        return setters.getParameterValue(TAG_RECEIVEEXIT);
    }

    public void setReceiveExit(String receiveExit) {
        setters.setParameterValue(TAG_RECEIVEEXIT, receiveExit);
    }

    /**
     * Returns the live list rather than a copy, so edits through it change this asset's settings,
     * its equality and its hash code.
     */
    public ParameterList getSetters() {
		return setters;
	}

	/**
	 * Lists the connection factory's settable properties by reflection. Each public method whose
	 * name starts with "set" and which takes one argument yields a Parameter named without the
	 * prefix, with a null value and the argument type's class name. For example, setFoo(int) gives
	 * "Foo" with type "int". If the MQ class is not on the classpath, the error is logged and an
	 * empty list is returned.
	 */
	public ParameterList getPossibleParameters() {
		ParameterList pl = new ParameterList();

		Class<?> clazz;
		try {
			clazz = Class.forName("com.ibm.mq.jms.MQConnectionFactory");
		} catch (ClassNotFoundException e) {
			logger.error("Cannot find MQ classes: " + e.getMessage(), e);
			return pl;
		}

		for (Method method : clazz.getMethods()) {
			if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
				pl.addParameter(new Parameter(method.getName().substring(3), null, method.getParameterTypes()[0].getName()));
			}
		}

		return pl;
	}

	public String getNamePrefix(AssetContext context) {
		return "ibmmqjms";
	}

	/**
	 * When there is no Setters child, the current settings are left untouched.
	 */
	public void readFromXml(AssetContext context, Element element) {
		Element el2 = XMLUtils.findChildElement(element, TAG_SETTERS);
		if (el2 != null) {
			AssetUtils.readXmlSetters(el2, setters);
		}
	}

	public void writeToXml(AssetContext context, PrintWriter ps) {
		XMLUtils.streamOpenTag(ps, TAG_SETTERS);
		AssetUtils.streamXmlSetters(ps, setters);
		XMLUtils.streamCloseTag(ps, TAG_SETTERS);
	}

	/**
	 * Returns false for any node that is not an IBMMQStep. The hostname is stored before its null
	 * check, so a read that fails there still changes the hostname, while the other fields keep
	 * their old values.
	 */
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		if (!(testNode instanceof IBMMQStep)) {
			return false;
		}

		IBMMQStep step = (IBMMQStep) testNode;
		setHostname(AssetUtils.evaluateValue(testExec, step.getMqHost()));
		if (getHostname() == null) {
			return false;
		}

		setPort(AssetUtils.evaluateValue(testExec, step.getMqPort()));
		setChannel(AssetUtils.evaluateValue(testExec, step.getMqChannel()));
		setQueueManager(AssetUtils.evaluateValue(testExec, step.getMqQManager()));
		setCcsid(AssetUtils.evaluateValue(testExec, step.getMqCCID()));
		setSecurityExit(AssetUtils.evaluateValue(testExec, step.getMqSecurityExit()));
		setSendExit(AssetUtils.evaluateValue(testExec, step.getMqSendExit()));
		setReceiveExit(AssetUtils.evaluateValue(testExec, step.getMqReceiveExit()));

		return true;
	}

	public TestNode createTestNode(AssetContext context) {
		return new IBMMQStep();
	}

	/**
	 * Always forces JMS connection mode on the step. Each value is resolved with a key made from
	 * the asset name plus a dot; an asset named "mq1", for example, uses "mq1.hostname" and
	 * "mq1.port". The step is first checked or converted with ensureClass.
	 */
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
		String prefix = context.getAssetName(this) + ".";
		IBMMQStep step = AssetUtils.ensureClass(testNode, IBMMQStep.class);

		step.setMqConnectionMode(JMSNode.MQ_JMS_MODE);
		step.setMqHost(AssetUtils.getPropertyOrValue(getHostname(), prefix, "hostname", config));
		step.setMqPort(AssetUtils.getPropertyOrValue(getPort(), prefix, "port", config));
		step.setMqChannel(AssetUtils.getPropertyOrValue(getChannel(), prefix, "channel", config));
		step.setMqQManager(AssetUtils.getPropertyOrValue(getQueueManager(), prefix, "queueManager", config));
		step.setMqCCID(AssetUtils.getPropertyOrValue(getCcsid(), prefix, "ccsid", config));

        // The three exit fields are written only when at least one exit is set; otherwise the
        // step's existing exit values are not touched.
        if (getSecurityExit() != null || getSendExit() != null || getReceiveExit() != null) {
            step.setMqSecurityExit(AssetUtils.getPropertyOrValue(getSecurityExit(), prefix, "securityExit", config));
            step.setMqSendExit(AssetUtils.getPropertyOrValue(getSendExit(), prefix, "sendExit", config));
            step.setMqReceiveExit(AssetUtils.getPropertyOrValue(getReceiveExit(), prefix, "receiveExit", config));
        }
	}

	/**
	 * For a reply-to action type, only the queue manager is written, under
	 * msg.replyToQueueManagerName. Otherwise the connection mode and every connection field are
	 * written under dest.* keys, each resolved with the asset-name prefix.
	 */
	public void writeToVseCarrier(AssetContext context, BodyCarrier carrier, ParameterList config) throws LisaException {
		String prefix = context.getAssetName(this) + ".";
		
		ParameterList md = carrier.getMetaData();
		if (IbmMqMessageAsset.isReplyToActionType(context)) {
			md.setParameterValue("msg.replyToQueueManagerName", AssetUtils.getPropertyOrValue(getQueueManager(), prefix, "msg.replyToQueueManagerName", config));
		} else {
			md.setParameterValue("dest.connectionMode", JMSNode.MQ_JMS_MODE);
			md.setParameterValue("dest.host", AssetUtils.getPropertyOrValue(getHostname(), prefix, "dest.host", config));
			md.setParameterValue("dest.port", AssetUtils.getPropertyOrValue(getPort(), prefix, "dest.port", config));
			md.setParameterValue("dest.queueManager", AssetUtils.getPropertyOrValue(getQueueManager(), prefix, "dest.queueManager", config));
			md.setParameterValue("dest.channel", AssetUtils.getPropertyOrValue(getChannel(), prefix, "dest.channel", config));
			md.setParameterValue("dest.ccid", AssetUtils.getPropertyOrValue(getCcsid(), prefix, "dest.ccid", config));
            md.setParameterValue("dest.sendExit", AssetUtils.getPropertyOrValue(getSendExit(), prefix, "dest.sendExit", config));
            md.setParameterValue("dest.receiveExit", AssetUtils.getPropertyOrValue(getReceiveExit(), prefix, "dest.receiveExit", config));
            md.setParameterValue("dest.securityExit", AssetUtils.getPropertyOrValue(getSecurityExit(), prefix, "dest.securityExit", config));

			// These copy values that already sit in the metadata into their dest.* equivalents. A
			// source key that is absent is skipped, so any existing dest.* entry stays as it was.
			copyProperty(md, "jmsUser", "dest.user");
			copyProperty(md, "jmsPassword", "dest.password");
			copyProperty(md, "destination", "dest.destination");
            copyProperty(md, "destinationType", "dest.destinationType");

			String dest = md.getParameterValue("dest.destination");
			if (dest != null && dest.startsWith("session://")) {
				md.setParameterValue("dest.destination", dest.substring("session://".length()));
			}
			if (carrier instanceof Request) {
				dest = ((Request)carrier).getOperation();
				if (dest != null && dest.startsWith("session://")) {
					((Request)carrier).setOperation(dest.substring("session://".length()));
				}
			}
		}
	}

	/**
	 * Copies only when fromKey is present; a present key whose value is null is still copied over
	 * toKey.
	 */
	private static void copyProperty(ParameterList pl, String fromKey, String toKey) {
		if (pl.containsKey(fromKey)) {
			pl.setParameterValue(toKey, pl.getParameterValue(fromKey));
		}
	}

	/**
	 * Accepts only metadata whose dest.connectionMode equals the MQ JMS mode. For a reply-to
	 * action type, only the queue manager is read, and the method succeeds only if that value is
	 * non-null. Otherwise every dest.* field is read and the method returns true, even when some
	 * of those values are missing.
	 */
	public boolean readFromVseCarrier(AssetContext context, BodyCarrier carrier, TestExec testExec) {
		ParameterList md = carrier.getMetaData();

		String s = md.getParameterValue("dest.connectionMode");
		if (s == null || !JMSNode.MQ_JMS_MODE.equals(s)) {
			return false;
		}

		if (IbmMqMessageAsset.isReplyToActionType(context)) {
			setQueueManager(AssetUtils.evaluateValue(testExec, md.get("msg.replyToQueueManagerName")));
			return getQueueManager() != null;
		}

		setHostname(AssetUtils.evaluateValue(testExec, md.get("dest.host")));
		setPort(AssetUtils.evaluateValue(testExec, md.get("dest.port")));
		setQueueManager(AssetUtils.evaluateValue(testExec, md.get("dest.queueManager")));
		setChannel(AssetUtils.evaluateValue(testExec, md.get("dest.channel")));
		setCcsid(AssetUtils.evaluateValue(testExec, md.get("dest.ccid")));
        setSendExit(AssetUtils.evaluateValue(testExec, md.get("dest.sendExit")));
        setReceiveExit(AssetUtils.evaluateValue(testExec, md.get("dest.receiveExit")));
        setSecurityExit(AssetUtils.evaluateValue(testExec, md.get("dest.securityExit")));

		return true;
	}

	/**
	 * Delegates to equals, so instance equality here means equal settings and the same runtime
	 * class.
	 */
	public boolean equalsInstance(Object obj) {
		return equals(obj);
	}

	/**
	 * Requires the same runtime class, so two different subclasses never compare equal, even when
	 * their settings match. Once the classes match, only the setters lists are compared.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AbstractIbmMqJmsConnectionFactoryAsset that = (AbstractIbmMqJmsConnectionFactoryAsset) o;

		if (!setters.equals(that.setters)) {
			return false;
		}

		return true;
	}

	/**
	 * Derived only from the setters list, which keeps it consistent with equals; it changes
	 * whenever a setting changes.
	 */
	public int hashCode() {
		int result;
		result = setters.hashCode();
		return result;
	}
}
