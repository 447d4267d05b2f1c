/*
 * Represents a JMS Message that has no body, so it has no inner payload, and setting one does
 * nothing. createMessageObject builds a plain Message from the given session. readFromTestNode and
 * writeToTestNode recognise or mark a JMSNode by its empty message type. Both payload classes
 * declare javax.jms.Message, but the bytes payload names this class in searchThisBefore, so
 * autodetection tries that one first and this class catches the remaining plain messages.
 */
package com.obvelor.lisa.messaging.asset.payload;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * A payload representing a simple, empty JMS <code>Message</code>.
 * 
 */
@PayloadClass(tag = JmsEmptyMessagePayload.TAG, type = "javax.jms.Message", usages = { PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP }, categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms", classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.class.jms.empty", descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.desc.jms.empty")
public class JmsEmptyMessagePayload extends AbstractJmsMessagePayload<Message> {

	@NonNls
	public static final String TAG = "JMSEmptyMessage";
	@NonNls
	protected static final String CLASSNAME = JmsEmptyMessagePayload.class.getName();

   @Override
   public String getCanonicalMessageType() {
       // Unlike the bytes payload, no subtype is claimed here.
       return "javax.jms.Message";
   }

	// Callers must handle null here, because this payload never carries a body.
	@Override
	public Payload<?> getInnerPayload() {
		return null;
	}

	// The value and converter are ignored, so the payload state stays unchanged.
	@Override
	public void setInnerPayload(final AssetContext ac, final Object pay, final Convertible.ConvertibleCallback cc) throws LisaException {
		// an empty message has no inner payload
	}

	@Override
	public Payload<Message> deepClone() {
		// copyTo fills a new instance with this payload's state.
		return copyTo(new JmsEmptyMessagePayload());
	}

	@Override
	protected Message createMessageObject(final AssetContext context, final Session session, final ProgressCallback cb) throws LisaException {
		// The progress callback is optional, and a status is posted only when one is supplied.
		if (cb != null) {
			cb.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsEmptyMessagePayload.str.1", new String[0]));
		}
		try {
			// createMessage yields a message that has headers and properties but no body.
			return session.createMessage();
		}
		catch (final JMSException e) {
			// The JMS error is wrapped with the session asset's name for the message text.
			throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.payload.JmsEmptyMessagePayload.str.0", new String[] { AssetUtils.getAssetName(context, getSessionAsset()), e.getMessage() }), e);
		}
	}

	@Override
	public boolean readFromTestNode(final AssetContext context, final TestNode tn, final TestExec exec) {
		// Nodes that are not JMSNode are reported as not handled.
		final JMSNode jms = AssetUtils.checkClass(tn, JMSNode.class);
		if (jms == null) {
			return false;
		} // not us

		// Only nodes whose type is the empty-message type match, so a bytes node is left for the
		// other payload class.
		if (!JMSNode.MESSAGE_TYPE_EMPTY.equals(jms.getMsgType())) {
			return false;
		} // not us

		// The superclass reads the shared settings only once both checks pass, and there is no
		// body to read afterwards.
		super.readFromTestNode(context, tn, exec);

		return true;
	}

	@Override
	public void writeToTestNode(final AssetContext ac, final String name, final TestNode tn, final ParameterList initranges, final ParameterList localranges) throws LisaException {

		// The superclass writes the shared settings first. Setting the empty type afterwards is
		// what lets readFromTestNode recognise this node again later.
		super.writeToTestNode(ac, name, tn, initranges, localranges);

		final JMSNode jms = AssetUtils.ensureClass(tn, JMSNode.class);
		jms.setMsgType(JMSNode.MESSAGE_TYPE_EMPTY);
	}
}
