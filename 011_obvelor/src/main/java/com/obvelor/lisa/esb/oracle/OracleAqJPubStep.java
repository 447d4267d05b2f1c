package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * This action performs a step that supports AQ/JPub publish and subscribe
 * actions.
 */
public class OracleAqJPubStep extends OracleAqJmsStep {

	/**
	 * Step definition for Oracle AQ publish and subscribe with JPub object payloads.
	 */
	private static final Logger logger = Logger.getLogger(OracleAqJPubStep.class);

	public static final String VERSION = "1.0";

	// XML tag names for saving in TestDef
	public static final String publishPayloadClass_TAG = "publishPayloadClass";
	public static final String subscribePayloadClass_TAG = "subscribePayloadClass";
	public static final String publishCorrelation_TAG = "publishCorrelation";
	public static final String subscribeConsumerName_TAG = "subscribeConsumerName";
	public static final String subscribeCorrelation_TAG = "subscribeCorrelation";
	public static final String subscribeMessageId_TAG = "subscribeMessageId";
	public static final String isSubscribeBrowse_TAG = "isSubscribeBrowse";
	public static final String publishPayload_TAG = "publishPayload";

	private String publishPayloadClass;
	private String subscribePayloadClass;
	private String publishCorrelation;
	private String subscribeConsumerName;
	private String subscribeCorrelation;
	private String subscribeMessageId;
	private String subscribeCondition;
	private boolean isSubscribeBrowse;

	/**
	 * This tag string is the one read and written in the saved XML, so changing it breaks existing
	 * test files.
	 */
	public static final String requestDynObject_TAG = "jmsReqeustMessageObject";
	protected DynObject dynObjectRequest = null;
	protected Element dynObjectRequestElement;

	protected void preInitSetup() {
		defConnectionType = "ORACLEAQJPUB";
		msgType = JMSNode.MessageType.OBJECT;
	}

	public String getTypeName() {
		return Strings.get("esb.oracle.msg.aqjpub.step.name");
	}

	public String getConnectionType() {
		return "ORACLEAQJPUB";
	}

	/**
	 * A DynObject that cannot be read yet is only logged, because its JPub class may not be
	 * generated until the engine prepares. The element is kept, so it can be read again later.
	 */
	public void initialize(TestCase tc, Element e) throws TestDefException {
		super.initialize(tc, e);
		try {
			// load the custom information
			setPublishCorrelation(XMLUtils.findChildGetItsText(e, publishCorrelation_TAG));
			setSubscribeConsumerName(XMLUtils.findChildGetItsText(e, subscribeConsumerName_TAG));
			setSubscribeCorrelation(XMLUtils.findChildGetItsText(e, subscribeCorrelation_TAG));
			setSubscribeMessageId(XMLUtils.findChildGetItsText(e, subscribeMessageId_TAG));
			// A missing or unrecognised value reads as false.
			setSubscribeBrowse(Boolean.valueOf(XMLUtils.findChildGetItsText(e, isSubscribeBrowse_TAG)));

			setPublishPayloadClass(XMLUtils.findChildGetItsText(e, publishPayloadClass_TAG));
			setSubscribePayloadClass(XMLUtils.findChildGetItsText(e, subscribePayloadClass_TAG));

			// get the complex object from XML
			dynObjectRequestElement = XMLUtils.findChildElement(e, requestDynObject_TAG);
			if (dynObjectRequestElement != null) {
				dynObjectRequestElement = XMLUtils.findChildElement(dynObjectRequestElement,
					com.obvelor.lisa.dynexec.DynObject.DYNOBJECT_TAG);
				// factories may need to be generated from a schema
				try {
					if (dynObjectRequestElement != null) {
						setDynObjectRequest(DynObject.readDynObject(dynObjectRequestElement));
					}
				}
				catch (DynExecEx e2) {
					logger.warn("Failed to load JPub class, it may need to be generated: "
						+ e2.getMessage(), e2);
				}
			}
			else {
				dynObjectRequest = null;
			}
		}
		catch (Exception ex) {
			throw new TestDefException(name, Strings.get("jms.editor.tdf.classpath"), ex);
		}
	}

	/**
	 * The request object is always wrapped in its tag, even when there is none. If only the
	 * element exists, it is parsed, cloned and written, then dropped again so no half-loaded
	 * object is kept. If parsing fails, the raw element is written as is.
	 */
	public void writeSubXML(PrintWriter ps) {
		super.writeSubXML(ps);
		try {
			// write out the custom information
			XMLUtils.streamTagAndChild(ps, publishCorrelation_TAG, getPublishCorrelation());
			XMLUtils.streamTagAndChild(ps, subscribeConsumerName_TAG, getSubscribeConsumerName());
			XMLUtils.streamTagAndChild(ps, subscribeCorrelation_TAG, getSubscribeCorrelation());
			XMLUtils.streamTagAndChild(ps, subscribeMessageId_TAG, getSubscribeMessageId());
			XMLUtils.streamTagAndChild(ps, isSubscribeBrowse_TAG, Boolean
				.toString(isSubscribeBrowse()));

			XMLUtils.streamTagAndChild(ps, publishPayloadClass_TAG, getPublishPayloadClass());
			XMLUtils.streamTagAndChild(ps, subscribePayloadClass_TAG, getSubscribePayloadClass());

			// write the complex object to xml format
			XMLUtils.streamOpenTag(ps, requestDynObject_TAG);
			if (dynObjectRequest != null) {
				// write it out
				dynObjectRequest.writeXML(ps);
			}
			else if (dynObjectRequestElement != null) {
				try {
					dynObjectRequest = DynObject.readDynObject(dynObjectRequestElement);
					dynObjectRequest = (DynObject) dynObjectRequest.clone();
					dynObjectRequest.writeXML(ps);
					dynObjectRequest = null;
				}
				catch (Exception ex) {
					cat.debug("Failed to write a DynObject to XML from an existing Element...", ex);
					// if there was a problem and we have an element, use it
					ps.write(XMLUtils.toXML(dynObjectRequestElement, true));
				}
			}
			XMLUtils.streamCloseTag(ps, requestDynObject_TAG);
		}
		catch (Exception ex) {
			throw new RuntimeException("Error while serializing Oracle AQ step to XML", ex);
		}
	}

	/**
	 * Deep-copies the request object and element, so the clone's edits do not reach the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		OracleAqJPubStep cloneMe = (OracleAqJPubStep) super.clone();

		if (dynObjectRequest != null) {
			cloneMe.setDynObjectRequest((DynObject) getDynObjectRequest().clone());
		}

		if (dynObjectRequestElement != null) {
			cloneMe.setDynObjectRequestElement((Element) getDynObjectRequestElement().cloneNode(
				true));
		}
		return cloneMe;
	}

	/**
	 * @return Returns the publishPayloadClass.
	 */
	public String getPublishPayloadClass() {
		return publishPayloadClass;
	}

	/**
	 * @param classPayload
	 *            The publishPayloadClass to set.
	 */
	public void setPublishPayloadClass(String classPayload) {
		this.publishPayloadClass = classPayload;
	}

	/**
	 * @return Returns the publishCorrelation.
	 */
	public String getPublishCorrelation() {
		return publishCorrelation;
	}

	/**
	 * @param publishCorrelation
	 *            The publishCorrelation to set.
	 */
	public void setPublishCorrelation(String publishCorrelation) {
		this.publishCorrelation = publishCorrelation;
	}

	/**
	 * @return Returns the subscribePayloadClass.
	 */
	public String getSubscribePayloadClass() {
		return subscribePayloadClass;
	}

	/**
	 * @param classPayload
	 *            The subscribePayloadClass to set.
	 */
	public void setSubscribePayloadClass(String classPayload) {
		this.subscribePayloadClass = classPayload;
	}

	/**
	 * @return Returns the subscribeConsumerName.
	 */
	public String getSubscribeConsumerName() {
		return subscribeConsumerName;
	}

	/**
	 * @param subscribeConsumerName
	 *            The subscribeConsumerName to set.
	 */
	public void setSubscribeConsumerName(String subscribeConsumerName) {
		this.subscribeConsumerName = subscribeConsumerName;
	}

	/**
	 * @return Returns the subscribeCorrelation.
	 */
	public String getSubscribeCorrelation() {
		return subscribeCorrelation;
	}

	/**
	 * @param subscribeCorrelation
	 *            The subscribeCorrelation to set.
	 */
	public void setSubscribeCorrelation(String subscribeCorrelation) {
		this.subscribeCorrelation = subscribeCorrelation;
	}

	/**
	 * @return Returns the subscribeMessageId.
	 */
	public String getSubscribeMessageId() {
		return subscribeMessageId;
	}

	/**
	 * @param subscribeMessageId
	 *            The subscribeMessageId to set.
	 */
	public void setSubscribeMessageId(String subscribeMessageId) {
		this.subscribeMessageId = subscribeMessageId;
	}

	/**
	 * @return Returns the isSubscribeBrowse.
	 */
	public boolean isSubscribeBrowse() {
		return isSubscribeBrowse;
	}

	/**
	 * @param isSubscribeBrowse
	 *            The isSubscribeBrowse to set.
	 */
	public void setSubscribeBrowse(boolean isSubscribeBrowse) {
		this.isSubscribeBrowse = isSubscribeBrowse;
	}

	/**
	 * Returns the DynObject generated from the dynObjectRequestElement. Once
	 * read, the same object is returned on later calls. This can throw a
	 * DynExecEx if the definition document cannot be read.
	 * 
	 * @throws DynExecEx
	 */
	public DynObject getRequestObjectStream() throws DynExecEx {
		// Can return null when neither an object nor an element is present. The object is then
		// cached for later calls.
		if (dynObjectRequest != null) {
			return dynObjectRequest;
		}
		// locate the DynObject from the passed in xml
		if (dynObjectRequestElement != null) {
			// using the XML create or fill in the class
			dynObjectRequest = DynObject.readDynObject(dynObjectRequestElement);
		}
		return dynObjectRequest;
	}

	/**
	 * @return Returns the dynObjectRequest.
	 */
	public DynObject getDynObjectRequest() {
		return dynObjectRequest;
	}

	/**
	 * @param dynObjectSchema
	 *            The dynObjectRequest to set.
	 */
	public void setDynObjectRequest(DynObject dynObjectSchema) {
		this.dynObjectRequest = dynObjectSchema;
	}

	/**
	 * @return Returns the dynObjectRequestElement.
	 */
	public Element getDynObjectRequestElement() {
		return dynObjectRequestElement;
	}

	/**
	 * @param dynObjectRequestElement
	 *            The dynObjectRequestElement to set.
	 */
	public void setDynObjectRequestElement(Element dynObjectRequestElement) {
		this.dynObjectRequestElement = dynObjectRequestElement;
	}

	/**
	 * Builds the message payload. The stored ComplexObj is cloned so it can be
	 * reused, then reconstituted against the test state. If the construction
	 * raised an invocation exception, a node failed event is raised. The
	 * returned value object needs to be casted to the proper class to be
	 * useful.
	 * 
	 * @param ts
	 * @return value returned
	 */
	public Object executeConstructMessageCall(TestExec ts) throws DynExecEx {
		// The stored object is cloned so reconstitute against test state does not change the
		// template reused by later runs. An invocation failure raises a node-failed event, but the
		// value is still returned.
		DynObject dynObject = getRequestObjectStream();
		ComplexObj execThis;
		try {
			execThis = (ComplexObj) dynObject.clone();
		}
		catch (CloneNotSupportedException ex1) {
			throw new DynExecEx(ex1.getMessage(), ex1);
		}
		cat.debug("Current Name: " + getName());
		execThis.reconstitute(ts);
		InvocationEx iex = execThis.findInvocationEx();
		if (iex != null) {
			raiseNodeFailedEvent(ts, getOnError(), iex.getMessage(), iex.toString(), iex
				.getCaught());
		}
		return execThis.getValue();
	}

}
