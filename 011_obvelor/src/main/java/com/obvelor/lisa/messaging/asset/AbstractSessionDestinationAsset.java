/*
 * Adds an optional nested JMS session asset to the destination asset and carries it through XML,
 * test nodes and VSE body carriers. Each override runs the superclass step first, so destination
 * data is handled before the session. The read methods for test nodes and carriers return false as
 * soon as the superclass read fails, and otherwise succeed only when a session was found. Equality
 * and hashing include the session.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import javax.jms.Session;

import org.w3c.dom.Element;

/**
 * Base class for JMS assets with Destination and Session.
 */
public abstract class AbstractSessionDestinationAsset extends AbstractDestinationAsset {
	/**
	 * Used both to find and to write the child element, so both directions agree on the same tag.
	 */
	private static final String TAG_SESSION = "Session";

	private Asset<? extends Session> sessionAsset;

	public Asset<? extends Session> getSessionAsset() {
		return sessionAsset;
	}

	public void setSessionAsset(Asset<? extends Session> sessionAsset) {
		this.sessionAsset = sessionAsset;
	}

	public TestNode createTestNode(AssetContext context) {
		// The session asset decides what kind of node is created; with no session set, this
		// returns null.
		return sessionAsset != null ? sessionAsset.createTestNode(context) : null;
	}

	@Override
	public void readFromXml(AssetContext context, Element element) throws LisaException {
		super.readFromXml(context, element);

		Element childElement;

		// The session element is optional; if it is absent, any session already held is left
		// unchanged.
		if ((childElement = XMLUtils.findChildElement(element, TAG_SESSION)) != null) {
			sessionAsset = context.readAssetFromXml(childElement, Session.class);
		}
	}

	@Override
	public void writeToXml(AssetContext context, PrintWriter writer) {
		super.writeToXml(context, writer);

		// With no session, no tag is written, so a later readFromXml finds no child and keeps the
		// session unset.
		if (sessionAsset != null) {
			XMLUtils.streamOpenTag(writer, TAG_SESSION);
			context.writeAssetToXml(writer, sessionAsset);
			XMLUtils.streamCloseTag(writer, TAG_SESSION);
		}
	}

	@Override
	public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
		if (!super.readFromTestNode(context, testNode, testExec)) {
			return false;
		}

		// Unlike the XML path, a session is required here: a null result makes this read fail.
		sessionAsset = context.readAssetFromNode(testNode, testExec, Session.class);

		return sessionAsset != null;
	}

	@Override
	public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
		super.writeToTestNode(context, testNode, config, dataset);

		// Session settings are written only to JMS nodes, and only when the context is a consumer
		// or producer action.
		if (testNode instanceof JMSNode && getSessionAsset() != null &&
				(JmsMessageAsset.isConsumerActionType(context) || JmsMessageAsset.isProducerActionType(context))) {
			getSessionAsset().writeToTestNode(context, testNode, config, dataset);
		}
	}

	@Override
	public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
		super.writeToVseCarrier(context, carrier, config);

		if (sessionAsset != null) {
			sessionAsset.writeToVseCarrier(context, carrier, config);
		}
	}

	@Override
	public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
		if (!super.readFromVseCarrier(context, carrier, testExec)) {
			return false;
		}

		sessionAsset = context.readAssetFromVseCarrier(carrier, testExec, Session.class);

		return sessionAsset != null;
	}

	@Override
	public boolean equalsInstance(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equalsInstance(o)) return false;

		final AbstractSessionDestinationAsset that = (AbstractSessionDestinationAsset) o;

		// A null on both sides counts as equal; otherwise the nested content is compared with
		// equalsInstance.
		if (sessionAsset != null ? !sessionAsset.equalsInstance(that.sessionAsset) : that.sessionAsset != null) return false;

		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;

		final AbstractSessionDestinationAsset that = (AbstractSessionDestinationAsset) o;

		if (sessionAsset != null ? !sessionAsset.equals(that.sessionAsset) : that.sessionAsset != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Combines the superclass hash with the session hash using the multiplier 31; a missing
		// session adds 0, matching the null handling in equals.
		result = 31 * result + (sessionAsset != null ? sessionAsset.hashCode() : 0);
		return result;
	}
}
