/*
 * Records traffic on a TIBCO EMS destination by listening to a `$sys.monitor` topic derived from
 * that destination's name. `createReceiver` evaluates the parent receiver and deep-clones it. It
 * then swaps the clone's destination for the monitor topic while keeping the clone's session, so
 * the parent receiver is left untouched. `getOriginalPayload` rebuilds the message carried as
 * bytes under `message_bytes` with the TIBCO client and turns it into a payload through the
 * context's registry.
 */
package com.obvelor.lisa.messaging.providers.tibco.vse;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecPayloadMap;
import com.obvelor.lisa.messaging.asset.JmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsSessionTopicAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.messaging.providers.tibco.ModuleTibco;
import com.obvelor.lisa.messaging.vse.recorder.JmsTopicRecorder;
import com.obvelor.lisa.messaging.vse.recorder.MessagingRecorder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.tibco.tibjms.Tibjms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

@OperationClass(pluginTypes={MessagingRecorder.class}, 
	categoryI18N="com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#asset.category.tibco", 
	typeI18N="com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms", 
	tag="AdminQueueRecorder", type="javax.jms.Message", 
	classI18N="com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#tibco.monitor.recorder.name", 
	descriptionI18N="com.obvelor.lisa.messaging.providers.tibco.ModuleTibco#tibco.monitor.recorder.desc", 
	listThisAfter= {
		"com.obvelor.lisa.messaging.vse.recorder.JmsProxyMessagingRecorder", 
		"com.obvelor.lisa.messaging.vse.recorder.JmsTopicRecorder" 
	})
public class AdminQueueRecorder extends JmsTopicRecorder {
    
	// Same value as the `tag` attribute of the annotation above.
	public static final String TAG = "AdminQueueRecorder";
	
	@Override
	protected JmsReceiveOperation createReceiver(AssetContext context, TestExec testExecution, JmsReceiveOperation parentReceiver) throws LisaException {
		// The parent receiver supplies the destination and session to mirror, so there is nothing
		// to build from without it.
		if (parentReceiver == null) {
			throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.vse.AdminQueueRecorder.str.13"), null);
		}//if
	
		parentReceiver.evaluate(context, testExecution, null);
		
		// clone this receiver so as to not mess up the original.
		JmsReceiveOperation receiveClone = (JmsReceiveOperation)parentReceiver.deepClone();
		// The clone is evaluated in the same context before its destination and session assets are
		// read below.
		receiveClone.evaluate(context, testExecution, null);
		Asset<? extends Destination> cloneDest = receiveClone.getDestinationAsset();
		
		// Only a session destination asset exposes the name and topic flag needed to build the
		// monitor name; any other kind of destination raises a `LisaException`.
		if (cloneDest instanceof JmsSessionDestinationAsset) {
			JmsSessionDestinationAsset destAsset = (JmsSessionDestinationAsset)cloneDest;
			
			// create the $sys.monitor destination that mirrors the original.
			JmsSessionDestinationAsset adminTopicAsset = createAdminTopicDestination(destAsset.getDestinationName(), destAsset.isTopic());
			// put the clone's session asset into it.
			adminTopicAsset.setSessionAsset(receiveClone.getSessionAsset());
			// give it the new destination
			receiveClone.setDestinationAsset(adminTopicAsset);
			setAdminCredentials(receiveClone, context);
			return receiveClone;
		} else {
			throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.vse.AdminQueueRecorder.str.14"), null);
		}//if..else
	}//createReceiver

	@Override
	protected Payload<? extends Message> getOriginalPayload(AssetContext context, Payload<? extends Message> pload) throws LisaException {
		Payload<? extends Message> origPayload = null;
		
		// Returns null when the payload is null, or when the message bytes are absent or empty.
		if (pload != null) {
			// The casts assume a JMS message payload whose inner payload is a `SpecPayloadMap`;
			// any other payload fails with a `ClassCastException`.
			SpecPayloadMap innerPayload = (SpecPayloadMap)((AbstractJmsMessagePayload)pload).getInnerPayload();
			byte[] origMsgBytes = (byte[])innerPayload.getValueInstance("message_bytes");
			
			if (origMsgBytes != null && origMsgBytes.length > 0) {
				Message originalMsg;
				
				try {
					originalMsg = Tibjms.createFromBytes(origMsgBytes);
				} catch (JMSException e) {
					// The `JMSException` text is passed into the resource message, and the
					// exception is kept as the cause.
					throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.vse.AdminQueueRecorder.str.21", new String[] { e.getMessage() }), e);
				}//try..catch
				
				origPayload = context.getPayloadClassRegistry().readPayloadFromObject(context, originalMsg);
			}//if
		}//if
		
		return origPayload;
	}//getOriginalPayload

	private JmsSessionDestinationAsset createAdminTopicDestination(String origName, boolean isTopic) {
		// Always a non-temporary topic, even when the original destination is a queue.
		JmsSessionTopicAsset topicAsset = new JmsSessionTopicAsset();
		topicAsset.setTopic(true);
		topicAsset.setTemp(false);
		// For example, a queue named `orders` gives `$sys.monitor.Q.r.orders`, and a topic named
		// `prices` gives `$sys.monitor.T.r.prices`.
		topicAsset.setDestinationName("$sys.monitor." + (isTopic ? "T" : "Q") + ".r." + origName);
		
		return topicAsset;
	}//createAdminTopicDestination
	
	// Hook for adding admin credentials to the receiver; currently does nothing.
	private void setAdminCredentials(JmsReceiveOperation op, AssetContext ctx) throws LisaException {
	}

}//class
