/*
 * Sends one JMS message through a producer asset, with an optional explicit destination and an
 * optional reply-to destination, and maps that operation to and from XML, test nodes, VSE carriers
 * and a matching receive operation. Before a run, doLinkEvaluate rewires the message, reply-to and
 * destination assets onto the producer's session and JNDI context and stamps pathfinder frame
 * properties on the message payload. doExecute then opens the assets, builds the message and hands
 * off to doSend, which picks a JMS send overload, commits, records test state and events, and
 * notifies pathfinder. The pfParentId and pfParentTime fields are set during linking and read by
 * notifyPathfinder after the send. The delayed flag silences events and state updates along that
 * path.
 */
package com.obvelor.lisa.messaging.jms;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.MessagingHelper;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.AbstractJmsDestinationAsset;
import com.obvelor.lisa.messaging.asset.AbstractJmsSessionDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.JmsJndiDestinationAsset;
import com.obvelor.lisa.messaging.asset.JmsProducerAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.remote.AgentInfo2;
import com.obvelor.lisa.remote.client.TransactionsClient;
import com.obvelor.lisa.remote.utils.UUID;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

@OperationClass(tag = "JmsSendOperation", type = "javax.jms.Message", categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms", typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms", classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.send.name", descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.operation.send.desc")
@SuppressWarnings({ "unchecked", "ConstantConditions" })
public class JmsSendOperation extends AbstractJmsOperation {
    private static Log        logger                      = LogFactory.getLog(JmsSendOperation.class);

    // Same string as the tag in the OperationClass annotation on this class.
    @NonNls
    public static final String     TAG                      = "JmsSendOperation";

    @NonNls
    private static final String    TAG_DESTINATION          = "Destination";

    // Also wraps the producer asset when the operation is written as pathfinder XML.
    @NonNls
    protected static final String  TAG_PRODUCER             = "Producer";

    @NonNls
    private static final String    TAG_REPLY_TO             = "ReplyTo";

    // Static template; each instance copies its metadata into destinationAsset through
    // cloneMetaData, and only the copy is given a value.
    public static final SpecAsset<Destination>    ASSET_SPEC_DESTINATION   = new SpecAsset<Destination>(TAG_DESTINATION, //
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.7"), //
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.4"), //
            Spec.CATEGORY_BASIC, true, Destination.class.getName());

    // Reply-to template, shown in the advanced category, not the basic one.
    public static final SpecAsset<Destination>    ASSET_SPEC_REPLYTO       = new SpecAsset<Destination>(TAG_REPLY_TO, //
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.0"), //
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.1"), //
            Spec.CATEGORY_ADVANCED, false, Destination.class.getName());

    // Producer template, also in the advanced category.
    public static final SpecAsset<MessageProducer> ASSET_SPEC_PRODUCER      = new SpecAsset<MessageProducer>(TAG_PRODUCER, //
            ModuleMessaging.resources.get("asset.class.jms.producer"), //
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.2"), //
            Spec.CATEGORY_ADVANCED, true, MessageProducer.class.getName());

    // Per-instance spec holders; createSpecParameterList returns them together with the inherited
    // runtimeScope and message parameters.
    private SpecAsset<Destination>    destinationAsset            = ASSET_SPEC_DESTINATION.cloneMetaData();
    private SpecAsset<MessageProducer> producerAsset             = ASSET_SPEC_PRODUCER.cloneMetaData();
    private SpecAsset<Destination>    replyToAsset                = ASSET_SPEC_REPLYTO.cloneMetaData();

    // Parent frame ID and time chosen in prepareMessageForPathfinder, read in notifyPathfinder,
    // and kept across deepClone and the XML round trip.
    private String pfParentId;
    private long pfParentTime;
    // When true, isQuiet returns true, node events are not raised, the pubmessage and message ID
    // state is not set, and extractPayloadAndProps gets no TestExec.
    private boolean                 delayed;

    public JmsSendOperation() {
        // The producer spec fills itself from the destination spec when automatic.
        producerAsset.setAutopopulateSource(destinationAsset);
    }

    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Parameter order as returned here; the message parameter comes last.
        return Arrays.asList(destinationAsset, replyToAsset, producerAsset, runtimeScope, message);
    }

    @Override
    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    @Override
    public Operation<Message> deepClone() {
        // copyTo carries over the spec parameters; the pathfinder fields are plain fields, so they
        // are copied by hand.
        JmsSendOperation clone = (JmsSendOperation) copyTo(new JmsSendOperation());
        clone.pfParentId = this.pfParentId;
        clone.pfParentTime = this.pfParentTime;
        return clone;
    }

    protected PayloadEditorPlugin getEditorPlugin(AssetContext ac, boolean readOnly) {
        SpecPayloadEditorPluginImpl e = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(ac, readOnly);
        // Adds a grid rule that shows the "Message" parameter embedded and leaves every other
        // parameter as earlier rules decided.
        e.getRuleSet().appendDisplayRule(new GridDisplayRule() {
            public GridDisplayMode getDisplayMode(SpecParameter<?, ?> param, SpecParameterContainer container, @Nullable GridDisplayMode prevResult) {
                // A NONE from an earlier rule still hides the parameter, even for "Message".
                if (prevResult == GridDisplayMode.NONE) return prevResult;
                String tag = param.getTag();
                if ("Message".equals(tag)) return GridDisplayMode.EMBEDDED;
                return prevResult;
            }
        });
        return e;
    }

    // Progress is split across the steps: producer 0 to 0.15, destination 0.15 to 0.25, message
    // creation 0.25 to 0.5, send 0.5 to 0.75, and the three closes 0.75 to 1.0. The reply-to open
    // gets a zero-width slice at 0.5.
    protected Message doExecute(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        Destination replyToDestination = null;
        Destination destination = null;
        MessageProducer producer = null;
        try {
            // The producer is required; the destination and reply-to are optional.
            if (producerAsset.getValue() == null) throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.0"), null);
            Payload<? extends Message> mp = getMessage();
            if (mp == null) throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.1"), null);
            // Opened first. If this throws, all three locals are still null and the finally block
            // closes nothing.
            producer = (MessageProducer) context.getAssetRuntime().openAsset(context, producerAsset.getValue(), ProgressUtils.wrap(progress, 0, 0.15));
            destination = null;
            // When no destination is set, destination stays null and doSend uses the producer's
            // own destination.
            if (destinationAsset.getValue() != null) destination = (Destination) context.getAssetRuntime().openAsset(context, destinationAsset.getValue(), ProgressUtils.wrap(progress, 0.15, 0.25));
            Message message = mp.createInstance(context, ProgressUtils.wrap(progress, 0.25, 0.5));
            replyToDestination = null;
            if (replyToAsset.getValue() != null) {
                // The reply-to is opened only when set, and must be open before setJMSReplyTo so
                // the message carries a live Destination.
                replyToDestination = (Destination) context.getAssetRuntime().openAsset(context, replyToAsset.getValue(), ProgressUtils.wrap(progress, 0.5, 0.5));
                try {
                    message.setJMSReplyTo(replyToDestination);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.2", AssetUtils.getAssetName(context, replyToAsset.getValue()), e.getMessage()), e);
                }
            }
            // Each value falls back to the JMS default when the payload gives none: PERSISTENT,
            // priority 4 and time-to-live 0.
            int deliveryModeInt = getDeliveryMode(message);
            int priorityInt = getPriority(message);
            long timeToLiveLong = getTimeToLive(message);
            doSend(testExec, context, producerAsset.getValue(), destination, producer, deliveryModeInt, priorityInt, timeToLiveLong, message, ProgressUtils.wrap(progress, 0.5, 0.75));
            // The returned message is the instance that was passed to producer.send.
            return message;
        } finally {
            // Closes run in reverse order of opening. Each runs only if its open succeeded, so a
            // failure partway through releases just what was opened.
            if (replyToDestination != null) context.getAssetRuntime().closeAsset(context, replyToAsset.getValue(), replyToDestination, ProgressUtils.wrap(progress, 0.75, 0.8));
            if (destination != null) context.getAssetRuntime().closeAsset(context, destinationAsset.getValue(), destination, ProgressUtils.wrap(progress, 0.8, 0.85));
            if (producer != null) context.getAssetRuntime().closeAsset(context, producerAsset.getValue(), producer, ProgressUtils.wrap(progress, 0.85, 1.0));
        }
    }

    // Chooses one of four JMS send calls, then commits the session if needed, turns the sent
    // message back into a payload, and records state, events and pathfinder data.
    private void doSend(TestExec testExec, AssetContext context, Asset<? extends MessageProducer> producerAsset, Destination destination, MessageProducer producer, int deliveryModeInt, int priorityInt, long timeToLiveLong, Message message, ProgressCallback progress) throws LisaException {
        String replyToDestinationName = getReplyToDestinationName(message);
        // The reply-to name is read back from the message itself, so it reflects whatever
        // setJMSReplyTo stored.
        if (testExec != null && !isQuiet() && replyToDestinationName != null) {
            testExec.raiseEvent(TestEvent.EVENT_NODEMSG, testExec.getCurrentNodeName(), "Using replyTo destination: " + replyToDestinationName);
        }
        // When all three values equal the JMS defaults, the short send overloads are used. For
        // example, PERSISTENT with priority 9 or a time-to-live of 5000 takes the else branch and
        // passes all three values explicitly.
        if (deliveryModeInt == DeliveryMode.PERSISTENT && priorityInt == 4 && timeToLiveLong == 0) {
            // With an explicit destination it calls send(destination, message). Without one it
            // calls send(message), which uses the destination bound to the producer.
            if (destination != null) {
                if (progress != null) progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.3", JmsAssetConstants.getDestinationDescription(destination)));
                try {
                    if (testExec != null && !isQuiet()) sendTargetEvent(testExec, producerAsset, JmsAssetConstants.getDestinationName(destination));
                    producer.send(destination, message);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.5", AssetUtils.getAssetName(context, this.producerAsset.getValue()), AssetUtils.getAssetName(context, destinationAsset.getValue()), e.getMessage()), e);
                }
            } else {
                if (progress != null) progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.3", JmsAssetConstants.getDestinationDescription(producer)));
                try {
                    // getpublishDestinationName returns null when the producer cannot report its
                    // destination; the target event is still raised with that null name.
                    if (testExec != null && !isQuiet()) sendTargetEvent(testExec, producerAsset, getpublishDestinationName(producer));
                    producer.send(message);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.6", AssetUtils.getAssetName(context, this.producerAsset.getValue()), e.getMessage()), e);
                }
            }
        } else {
            if (destination != null) {
                try {
                    String destName = JmsAssetConstants.getDestinationName(destination);
                    if (testExec != null && !isQuiet()) sendTargetEvent(testExec, producerAsset, destName);
                    if (progress != null) progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.3", JmsAssetConstants.getDestinationDescription(destination)));
                    producer.send(destination, message, deliveryModeInt, priorityInt, timeToLiveLong);
                } catch (JMSException e) {
                    // The error text includes the delivery mode, priority and time-to-live, since
                    // any of them may be the cause when the explicit overload fails.
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.3", AssetUtils.getAssetName(context, this.producerAsset.getValue()), AssetUtils.getAssetName(context, destinationAsset.getValue()), deliveryModeInt, priorityInt, timeToLiveLong, e.getMessage()), e);
                }
            } else {
                if (progress != null) progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendOperation.str.3", JmsAssetConstants.getDestinationDescription(producer)));
                try {
                    if (testExec != null && !isQuiet()) sendTargetEvent(testExec, producerAsset, getpublishDestinationName(producer));
                    producer.send(message, deliveryModeInt, priorityInt, timeToLiveLong);
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsSendOperation.str.4", AssetUtils.getAssetName(context, this.producerAsset.getValue()), deliveryModeInt, priorityInt, timeToLiveLong, e.getMessage()), e);
                }
            }
        }
        // Runs only after a successful send, because every send failure above throws first. The
        // progress slice is 0.5 to 1.0 of the range doSend was given.
        checkCommitSession(context, ProgressUtils.wrap(progress, 0.5, 1.0));
        // Rebuilds a payload from the sent message, so properties and headers added during
        // creation and send are included.
        Payload<? extends Message> payload = (Payload<? extends Message>) context.getPayloadClassRegistry().readPayloadFromObject(context, message);
        // Passing null instead of testExec when delayed keeps the body extraction from writing
        // test properties.
        Object payloadBody = AssetUtils.extractPayloadAndProps(delayed ? null : testExec, "lisa.jms.Send", message, payload, isQuiet());
        if (testExec != null) {
            // When delayed, only the payload body events are considered below, and those are
            // further limited inside sendPayloadBodyEvents.
            if (!delayed) {
                setPubMessageProp(testExec, message);
                String messageID = setMessageIdProp(testExec, message);
                if (logger.isTraceEnabled()) logger.trace("Published JMS Message to " + JmsAssetConstants.getDestinationDescription(destination) + ": " + messageID);
            }
            sendPayloadBodyEvents(testExec, payloadBody);
        }
        // Called even when testExec is null; notifyPathfinder skips its on/off checks in that
        // case.
        notifyPathfinder(testExec, context, message, payload, payloadBody);
    }

    // Logs and returns null on JMSException so that naming a destination for an event never fails
    // the send.
    private static String getpublishDestinationName(MessageProducer producer) {
        try {
            return JmsAssetConstants.getDestinationName(producer.getDestination());
        } catch (JMSException e) {
            logger.warn("Error getting producer destination: " + e.getMessage(), e);
            return null;
        }
    }

    // Same pattern as getpublishDestinationName; a failed header read gives null, which also
    // suppresses the reply-to event in doSend.
    private static String getReplyToDestinationName(Message message) {
        try {
            return JmsAssetConstants.getDestinationName(message.getJMSReplyTo());
        } catch (JMSException e) {
            logger.warn("Error getting replyTo destination: " + e.getMessage(), e);
            return null;
        }
    }

    // Picks the parent frame for pathfinder and stamps a new frame ID on the payload. The parent
    // comes from the last instrumented VSE ID in every case except a non-VSE request, which uses
    // the last test ID. Only requests (isResponse false) record the new frame as the last
    // instrumented test ID.
    private void prepareMessageForPathfinder(TestExec testExec, AssetContext context, AbstractJmsMessagePayload payload) {
        if (!isPathfinderOn(testExec)) return;
        boolean isVSE = MessagingHelper.isVSE(testExec);
        boolean isResponse = isResponse();
        String parentID = null;
        long parentTime = 0;
        // A fresh frame ID is generated each time linking runs with pathfinder on.
        String idThisFrame = UUID.newUUID();
        if (isVSE) {
            if (isResponse) {
                parentID = TransactionsClient.getLastInstrumentedVseId();
                parentTime = TransactionsClient.getLastInstrumentedVseIdClockTime();
            } else {
                parentID = TransactionsClient.getLastInstrumentedVseId();
                parentTime = TransactionsClient.getLastInstrumentedVseIdClockTime();
                TransactionsClient.setLastInstrumentedTestId(idThisFrame);
            }
        } else { // not VSE
            if (!isResponse) {
                parentID = TransactionsClient.getLastInstrumentedTestId();
                parentTime = TransactionsClient.getLastInstrumentedTestIdClockTime();
                TransactionsClient.setLastInstrumentedTestId(idThisFrame);
            } else {
                parentID = TransactionsClient.getLastInstrumentedVseId();
                parentTime = TransactionsClient.getLastInstrumentedVseIdClockTime();
            }
        }
        try {
            // Stored before the property writes, so notifyPathfinder has the parent even if a
            // write below fails.
            pfParentId = parentID; // this may be used later in notifyPathfinder()
            pfParentTime = parentTime; // this may be used later in notifyPathfinder()
            payload.getProperties().setValueInstance(context, "lisaFrameID", idThisFrame);
            // A frame with no parent ID is marked as the root of its trace.
            payload.getProperties().setValueInstance(context, "lisaFrameRoot", Boolean.valueOf(parentID == null));
            payload.getProperties().setValueInstance(context, "lisaFrameRemoteIP", new AgentInfo2().getIp());
        } catch (LisaException e) {
            // Failures are logged, not thrown; the send still proceeds, and notifyPathfinder is
            // skipped later if lisaFrameID never reached the message.
            logger.error("Unable to set PF properties on JMS payload: " + e.getMessage(), e);
        }
    }

    public boolean isQuiet() {
        // A delayed send counts as quiet whatever the superclass setting.
        return delayed || super.isQuiet();
    }

    protected void notifyPathfinder(@Nullable TestExec testExec, AssetContext context, Message message, Payload<? extends Message> payload, Object payloadBody) {
        // Returns early only when a TestExec is present and either pathfinder or VS companion data
        // is off; a null TestExec goes on to the frame ID check.
        if (testExec != null && (!isPathfinderOn(testExec) || !isPFDataFromVSCompanionEnabled(testExec))) return;
        String idThisFrame = null;
        try {
            // The frame ID is read from the sent message, so only messages stamped by
            // prepareMessageForPathfinder produce a notification.
            idThisFrame = message.getStringProperty("lisaFrameID");
        } catch (JMSException e) {
            logger.error("Unable to extract Frame ID property from a JMS Message: " + e.getMessage(), e);
        }
        if (idThisFrame != null) {
            String payloadBodyContent = getPayloadBodyString(payloadBody);
            String parentID = pfParentId;
            long parentTime = pfParentTime;
            // Uses the parent stored during linking, not values read from the message.
            notifyPathfinder(context, this, payload, message, payloadBodyContent, parentID, parentTime, idThisFrame, false);
        }
    }

    private static void sendTargetEvent(TestExec testExec, Asset<? extends MessageProducer> producerAsset, String destName) {
        // Raises a node target event whose text names the destination and the producer asset.
        testExec.raiseEvent(TestEvent.EVENT_NODE_TARGET, testExec.getCurrentNodeName(), ModuleESB.resources.get("autogen.jms.JMSEngine.str.2", destName, AssetUtils.getAssetName(producerAsset)));
    }

    private static void setPubMessageProp(TestExec testExec, Message message) {
        // Stores the sent message under a per-node key; for a node named "Send1" the key is
        // "lisa.hidden.jms.Send1.pubmessage".
        testExec.setStateObject("lisa.hidden.jms." + testExec.getCurrentNodeName() + ".pubmessage", message);
    }

    private static String setMessageIdProp(TestExec testExec, Message message) {
        try {
            String messageID = message.getJMSMessageID();
            // Saves the provider-assigned message ID as the last JMS message ID state value; it
            // returns null and sets nothing if the ID cannot be read.
            testExec.setStateValue(JMSNode.JMS_LAST_MESS_ID_PROP_KEY, messageID);
            return messageID;
        } catch (JMSException e) {
            logger.warn("Error getting JMS Message ID: " + e.getMessage(), e);
            return null;
        }
    }

    private void sendPayloadBodyEvents(TestExec testExec, Object payloadBody) {
        // Only String bodies produce events. The node message and request events are skipped when
        // delayed, but the VSE info line is written either way.
        if (payloadBody instanceof String) {
            String payloadString = (String) payloadBody;
            if (!delayed) {
                testExec.raiseEvent(TestEvent.EVENT_NODEMSG, ModuleESB.resources.get("autogen.jms.mq.MQJavaEngine.str.30", testExec.getCurrentNodeName()), payloadString);
                testExec.raiseEvent(TestEvent.EVENT_REQUEST, testExec.getCurrentNodeName(), payloadString, false);
            }
            if (MessagingHelper.isVSE(testExec)) VSE.info(testExec, "Sent Message payload", payloadString);
        }
    }

    /**
     * Links the message, reply-to and destination assets to the producer's
     * session and JNDI context before evaluating.
     */
    protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // The message payload's session follows the producer's session spec, so the message is
        // created on the session that sends it.
        if (getMessage() instanceof AbstractJmsMessagePayload) {
            AbstractJmsMessagePayload<?> jmsMess = (AbstractJmsMessagePayload<?>) getMessage();
            jmsMess.getSessionSpecAsset().setAutomatic(true);
            jmsMess.getSessionSpecAsset().setAutopopulateSource(getMainAssetSession());
        }

        // An explicitly chosen session-based reply-to is moved onto this operation's session if it
        // points elsewhere or has none.
        if (!replyToAsset.isAutomatic() && replyToAsset.getValue() instanceof AbstractJmsSessionDestinationAsset) {
            AbstractJmsSessionDestinationAsset sessReplyTo = (AbstractJmsSessionDestinationAsset) getReplyToAsset();
            if (sessReplyTo.getSessionAsset() == null || !sessReplyTo.getSessionAsset().equals(getSessionAsset())) {
                if (logger.isDebugEnabled()) logger.debug("Resetting session for replyTo " + AssetUtils.getAssetName(context, sessReplyTo) + " from " + AssetUtils.getAssetName(context, sessReplyTo.getSessionAsset()) + " to " + AssetUtils.getAssetName(context, getSessionAsset()));
                sessReplyTo.setSessionAsset(getSessionAsset());
            }
        }

        // For a JMS producer asset, an explicit destination is pushed into the producer and then
        // cleared here. After linking, doExecute finds no destination and sends through the
        // producer's bound destination.
        if (getProducerAsset() instanceof JmsProducerAsset) {
            JmsProducerAsset jmsProducerAsset = (JmsProducerAsset) getProducerAsset();
            Asset<? extends Destination> producerDestAsset = jmsProducerAsset.getDestinationAsset();
            // getDestinationAsset falls back to the superclass when this operation has none, so
            // that value can also be copied into the producer.
            Asset<? extends Destination> destAsset = getDestinationAsset();
            if (destAsset != null) {
                if (!destAsset.equals(producerDestAsset)) {
                    if (logger.isDebugEnabled()) logger.debug("Setting destination on " + AssetUtils.getAssetName(context, jmsProducerAsset) + " to " + AssetUtils.getAssetName(context, destAsset));
                    jmsProducerAsset.setDestinationAsset(destAsset);
                    producerDestAsset = destAsset;
                }
                setDestinationAsset(null);
            }
            // The producer's destination must use the producer's own session; a missing or
            // different session is replaced.
            if (producerDestAsset instanceof AbstractJmsDestinationAsset && producerDestAsset instanceof AbstractJmsSessionDestinationAsset) {
                AbstractJmsSessionDestinationAsset sessDest = (AbstractJmsSessionDestinationAsset) producerDestAsset;
                if (sessDest.getSessionAsset() == null || !sessDest.getSessionAsset().equals(jmsProducerAsset.getSessionAsset())) {
                    if (logger.isDebugEnabled()) logger.debug("Resetting session for " + AssetUtils.getAssetName(context, sessDest) + " from " + AssetUtils.getAssetName(context, sessDest.getSessionAsset()) + " to " + AssetUtils.getAssetName(context, jmsProducerAsset.getSessionAsset()));
                    sessDest.setSessionAsset(jmsProducerAsset.getSessionAsset());
                }
            }
        }
        // A JNDI-backed reply-to is pointed at the JNDI context behind this operation's session,
        // when one is found.
        Asset<? extends Context> jndi = getJndiAssetFromSessionAsset(getSessionAsset());
        if (jndi != null && getReplyToAsset() instanceof JmsJndiDestinationAsset) {
            JmsJndiDestinationAsset jndiReplyTo = (JmsJndiDestinationAsset) getReplyToAsset();
            if (jndiReplyTo.getJndiContextAsset() == null || !jndiReplyTo.getJndiContextAsset().equals(jndi)) {
                if (logger.isDebugEnabled()) logger.debug("Resetting JNDI context for " + AssetUtils.getAssetName(context, jndiReplyTo) + " from " + AssetUtils.getAssetName(context, jndiReplyTo.getJndiContextAsset()) + " to " + AssetUtils.getAssetName(context, jndi));
                jndiReplyTo.setJndiContextAsset(jndi);
            }
        }
        // Pathfinder properties are set after all asset rewiring and before the superclass
        // evaluates.
        if (getMessage() instanceof AbstractJmsMessagePayload) prepareMessageForPathfinder(testExec, context, (AbstractJmsMessagePayload) getMessage());
        super.doLinkEvaluate(context, testExec, progress);
    }

    public boolean isSend() {
        // Checks the spec holder field, which this class sets only in its initializer, not whether
        // a producer value has been chosen.
        return producerAsset != null;
    }

    public boolean isReceive() {
        return false;
    }

    public Asset<? extends MessageProducer> getProducerAsset() {
        return producerAsset.getValue();
    }

    public void setProducerAsset(Asset<? extends MessageProducer> producerAsset) {
        this.producerAsset.setValue(producerAsset);
    }

    public Integer getDeliveryMode() {
        // Null when the message payload is unset or not a JMS payload, or when the payload itself
        // gives null; the private overload then applies the default.
        return message.getValue() instanceof AbstractJmsMessagePayload ? ((AbstractJmsMessagePayload) message.getValue()).getJmsDeliveryMode() : null;
    }

    private Integer getDeliveryMode(Message message) {
        Integer deliveryModeInt = getDeliveryMode();
        if (deliveryModeInt == null) deliveryModeInt = DeliveryMode.PERSISTENT;
        return deliveryModeInt;
    }

    public Integer getPriority() {
        return this.message.getValue() instanceof AbstractJmsMessagePayload ? ((AbstractJmsMessagePayload) this.message.getValue()).getJmsPriority() : null;
    }

    private Integer getPriority(Message message) {
        Integer priorityInt = getPriority();
        // 4 is the JMS default priority, which also keeps the short send path in doSend open.
        if (priorityInt == null) priorityInt = 4;
        return priorityInt;
    }

    public Long getTimeToLive() {
        return this.message.getValue() instanceof AbstractJmsMessagePayload ? ((AbstractJmsMessagePayload) this.message.getValue()).getJmsTimeToLive() : null;
    }

    private Long getTimeToLive(Message message) {
        Long timeToLiveLong = getTimeToLive();
        // A time-to-live of 0 means the message never expires in JMS.
        if (timeToLiveLong == null) timeToLiveLong = 0L;
        return timeToLiveLong;
    }

    public SpecAsset<Destination> getDestinationSpec() {
        return destinationAsset;
    }

    public Asset<? extends Destination> getDestinationAsset() {
        // An own value wins; otherwise the superclass supplies one. After linking, the own value
        // has been cleared for JMS producer assets.
        if (destinationAsset.getValue() != null) return destinationAsset.getValue();
        return super.getDestinationAsset();
    }

    public void setDestinationAsset(Asset<? extends Destination> asset) {
        destinationAsset.setValue(asset);
    }

    public Asset<? extends Destination> getReplyToAsset() {
        if (replyToAsset.getValue() != null) return replyToAsset.getValue();
        return super.getReplyToAsset();
    }

    public void setReplyToAsset(Asset<? extends Destination> asset) {
        // An explicit reply-to turns off automatic filling, which doLinkEvaluate also checks
        // before rewiring the session.
        replyToAsset.setAutomatic(false);
        replyToAsset.setValue(asset);
    }

    public void setReplyToAssetAutomatic(boolean automatic) {
        replyToAsset.setAutomatic(automatic);
    }

    public void linkAutomaticAssets(SpecOperation<Message, ? extends MessagingOperation<Message, Destination>> op2) {
        MessagingOperation<Message, Destination> op = op2.getValue();
        // The reply-to fills from the paired operation's destination spec, so replies go where
        // that operation listens.
        if (op != null) replyToAsset.setAutopopulateSource(op.getDestinationSpec(), op2);
        super.linkAutomaticAssets(op2);
    }

    // Wires the message payload's destination, reply-to and session specs to this operation's
    // destination, reply-to and producer specs.
    void linkAutomaticAssets() {
        // This is a send operation, it should take asset from the main producer asset
        if (message.getValue() instanceof AbstractJmsMessagePayload) {
            AbstractJmsMessagePayload<Message> specMessage = (AbstractJmsMessagePayload<Message>) message.getValue();
            specMessage.getDestinationSpecAsset().setAutopopulateSource(destinationAsset);
            specMessage.getReplyToSpecAsset().setAutopopulateSource(replyToAsset);
            specMessage.getSessionSpecAsset().setAutopopulateSource(producerAsset);
        }
    }

    public Asset<?> getMainAsset() {
        // The producer is the main asset used by the superclass for naming and pathfinder XML.
        return producerAsset.getValue();
    }

    protected SpecAsset<? extends Destination> getMainAssetDestination() {
        // Null unless the producer is a JmsProducerAsset; getMainAssetSession below follows the
        // same rule.
        if (producerAsset.getValue() instanceof JmsProducerAsset) return ((JmsProducerAsset) producerAsset.getValue()).getDestinationSpecAsset();
        return null;
    }

    protected SpecAsset<? extends Session> getMainAssetSession() {
        if (producerAsset.getValue() instanceof JmsProducerAsset) return ((JmsProducerAsset) producerAsset.getValue()).getSessionSpecAsset();
        return null;
    }

    protected void readMainAssetFromPathfinderXml(AssetContext context, Element operationElt) throws LisaException {
        // Reads the producer back from the element that writeMainAssetToPathfinderXml produced.
        producerAsset.readFromXml(context, operationElt);
    }

    protected void writeMainAssetToPathfinderXml(AssetContext context, PrintWriter output) throws LisaException {
        XMLUtils.streamOpenTag(output, TAG_PRODUCER);
        context.getAssetClassRegistry().writeAssetToXml(context, output, producerAsset.getValue());
        XMLUtils.streamCloseTag(output, TAG_PRODUCER);
    }

    public String getPathfinderName() {
        return "send";
    }

    public void writeToXml(AssetContext context, PrintWriter output) {
        super.writeToXml(context, output);
        // The pathfinder parent is written only when present, with the time only when positive, so
        // readFromXml sees missing tags for a root frame.
        if (pfParentId != null) XMLUtils.streamTagAndChild(output, "PfParentId", pfParentId);
        if (pfParentTime > 0) XMLUtils.streamTagAndChild(output, "PfParentTime", String.valueOf(pfParentTime));
    }

    public void readFromXml(AssetContext context, Element operationElt) throws LisaException {
        super.readFromXml(context, operationElt);
        pfParentId = XMLUtils.findChildGetItsText(operationElt, "PfParentId");
        try {
            // A missing or non-numeric PfParentTime makes parseLong throw NumberFormatException,
            // which resets the time to 0.
            pfParentTime = Long.parseLong(XMLUtils.findChildGetItsText(operationElt, "PfParentTime"));
        } catch (NumberFormatException nfe) {
            pfParentTime = 0;
        }
    }

    /**
     * Writes this operation as a publishing <code>JMSNode</code>, including the
     * destination and reply-to assets when they are portable.
     */
    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList tmpl) throws LisaException {
        JMSNode jmsNode = AssetUtils.ensureClass(testNode, JMSNode.class);
        getAssetName(context);
        // Marks the node as a publisher before the superclass and the assets add their settings.
        jmsNode.setPublishEnabled(true);
        // The action type tells the portable assets below to write themselves as producer
        // settings. It switches to reply-to before the reply-to asset writes, and the finally
        // block clears it even on failure.
        JmsAssetConstants.setProducerActionType(context);
        try {
            super.writeToTestNode(context, testNode, config, tmpl);
            Asset<? extends Destination> asset = getDestinationAsset();
            if (asset instanceof PortableAsset) ((PortableAsset<?>) asset).writeToTestNode(context, jmsNode, config, tmpl);
            asset = getReplyToAsset();
            if (asset instanceof PortableAsset) {
                JmsAssetConstants.setReplyToActionType(context);
                ((PortableAsset<?>) asset).writeToTestNode(context, jmsNode, config, tmpl);
            }
        } finally {
            JmsAssetConstants.clearActionType(context);
        }
        // An explicit description is merged into the node's documentation. Otherwise a "Publisher
        // for" line is added, but only when the node has no documentation and a destination
        // exists.
        if (getDescription() != null) jmsNode.setDocumentation(AssetUtils.mergeDescriptions(jmsNode.getDocumentation(), getDescription()));
        else if (jmsNode.getDocumentation() == null && // don't overwrite an existing description
                getDestinationAsset() != null) jmsNode.setDocumentation("Publisher for " + getDestinationAsset().generateName(context));
    }

    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        // a carrier that is not a response is expected to have a consumer side
        if (!(carrier instanceof Response)) if (logger.isDebugEnabled()) logger.debug("Missing consumer side for received request message.");
        super.writeToVseCarrier(context, carrier, config);
    }

    protected boolean readMainAssetFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        // A destination is required: without one this returns false and changes nothing. The
        // producer is optional and becomes automatic when absent.
        PortableAsset<? extends Destination> destAsset = (PortableAsset<? extends Destination>) context.getAssetClassRegistry().readAssetFromVseCarrier(context, carrier, testExec, Destination.class.getName());
        if (destAsset == null) return false;
        setDestinationAsset(destAsset);
        PortableAsset<? extends MessageProducer> prodAsset = (PortableAsset<? extends MessageProducer>) context.getAssetClassRegistry().readAssetFromVseCarrier(context, carrier, testExec, MessageProducer.class.getName());
        if (prodAsset != null) setProducerAsset(prodAsset);
        else producerAsset.setAutomatic(true);
        return true;
    }

    public MessagingOperation<Message, Destination> toSendOperation() {
        return this;
    }

    public MessagingOperation<Message, Destination> toReceiveOperation() {
        // The receive operation is built once and cached; later calls return it unchanged even if
        // this operation has been edited since.
        if (receiveOperation != null) return receiveOperation;
        JmsReceiveOperation jro = new JmsReceiveOperation();
        jro.setName(getName());
        jro.setDescription(getDescription());
        jro.setMessage(getMessage());
        // The destination is deep-cloned so edits on the receive side do not reach this
        // operation's assets.
        jro.setDestinationAsset(nullCheckAndClone(getDestinationAsset()));
        Asset<? extends MessageProducer> jpa = getProducerAsset();
        if (jpa instanceof JmsProducerAsset) {
            // A consumer mirrors the producer: cloned session and destination, the same runtime
            // scope, and the URL cleared.
            JmsConsumerAsset jca = new JmsConsumerAsset();
            jca.setSessionAsset(nullCheckAndClone(((JmsProducerAsset) jpa).getSessionAsset()));
            jca.setDestinationAsset(nullCheckAndClone(getDestinationAsset()));
            AssetInfo jpaAssetInfo = AssetUtils.getAssetInfo(jpa);
            AssetInfo jcaAssetInfo = AssetUtils.getAssetInfo(jca);
            jcaAssetInfo.setRuntimeScope(jpaAssetInfo.getRuntimeScope());
            jcaAssetInfo.setUrl(null);
            jro.setConsumerAsset(jca);
        }
        receiveOperation = jro;
        return jro;
    }

    private static <C> Asset<? extends C> nullCheckAndClone(Asset<? extends C> asset) {
        // Null stays null; otherwise the asset is deep-cloned.
        return asset == null ? null : (Asset) asset.deepClone();
    }

    // Transient, so the cached receive operation is not serialized.
    private transient JmsReceiveOperation        receiveOperation;

    // Equality adds the producer and destination specs to the superclass check; reply-to, the
    // pathfinder fields and delayed are not compared.
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        JmsSendOperation that = (JmsSendOperation) o;
        if (producerAsset != null ? !producerAsset.equals(that.producerAsset) : that.producerAsset != null) return false;
        if (destinationAsset != null ? !destinationAsset.equals(that.destinationAsset) : that.destinationAsset != null) return false;
        return true;
    }

    public int hashCode() {
        // Hashes the same two specs that equals compares, keeping the two methods consistent.
        int result = super.hashCode();
        result = 31 * result + (producerAsset != null ? producerAsset.hashCode() : 0);
        result = 31 * result + (destinationAsset != null ? destinationAsset.hashCode() : 0);
        return result;
    }

    // Instance equality needs only the same class and the superclass's instance check.
    public boolean equalsInstance(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equalsInstance(o)) return false;
        return true;
    }
}
