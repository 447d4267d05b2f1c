/*
 * Models a JMS destination as an asset with two hidden Boolean fields, topic-versus-queue and
 * temporary-versus-named, and moves them between XML, JMS test nodes and VSE body carrier
 * metadata. readFromTestNode fills the fields and a transient latch-key prefix from a JMSNode
 * according to the action type held in the AssetContext. writeToTestNode and writeToVseCarrier
 * push the fields back out, and the static setupDestinationType overloads turn the topic flag into
 * node or metadata destination-type constants. Subclasses supply only the destination name.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;

import javax.jms.Destination;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Abstract representation of a javax.jms.Destination
 */
public abstract class AbstractJmsDestinationAsset extends AbstractSpecRuntimeAsset<Destination> implements JmsDestinationAsset<Destination> {

    /**
     * Used only by readFromVseCarrier, to warn when carrier metadata cannot be applied.
     */
    private static final Log logger = LogFactory.getLog(AbstractJmsDestinationAsset.class);

    /**
     * Each tag serves both as the spec key and as the name of the child element that readFromXml
     * looks for and writeToXml emits.
     */
    @NonNls
    private static final String TAG_TOPIC = "Topic"; //$NON-NLS-1$
    @NonNls
    private static final String TAG_QUEUE = "Queue"; //$NON-NLS-1$
    @NonNls
    private static final String TAG_TEMP = "Temp"; //$NON-NLS-1$

    /** Type identifier of a JMS destination */
    @NonNls
    public static final String TYPE = "javax.jms.Destination";

    /**
     * This is a 'hidden' field.
     * Value = null means it is unset. 
     */
    public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_ISTOPIC = new SpecEnumPayload.BooleanSpec(TAG_TOPIC, //
                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.0"), //$NON-NLS-1$
                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.1"), //$NON-NLS-1$
                    Spec.CATEGORY_BASIC, // category
                    Arrays.asList(new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.2"), //$NON-NLS-1$
                                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.3"), //$NON-NLS-1$
                                    Boolean.FALSE), // Not Topic, a Queue
                    new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.4"), //$NON-NLS-1$
                                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.5"), //$NON-NLS-1$
                                    Boolean.TRUE))) {

        // A Topic child wins if both Topic and Queue are present; if neither is present the value
        // becomes null (unset), so writeToXml emits nothing and writeToTestNode and
        // writeToVseCarrier leave the destination type alone.
        @Override
        public void readFromXml(AssetContext ctx, Element elem) {
            if (XMLUtils.findChildElement(elem, TAG_TOPIC) != null) {
                setValueInstance(Boolean.TRUE);
            } else if (XMLUtils.findChildElement(elem, TAG_QUEUE) != null) {
                setValueInstance(Boolean.FALSE);
            } else {
                setValue(null);
            }
        }

        // Writes nothing for a null value, so an unset flag survives a write-then-read cycle as
        // unset rather than turning into Queue.
        public void writeToXml(AssetContext ctx, PrintWriter ps) {
            if (getValue() != null) {
                if (getValueInstance()) {
                    XMLUtils.streamOpenTag(ps, TAG_TOPIC, null, false);
                } else {
                    XMLUtils.streamOpenTag(ps, TAG_QUEUE, null, false);
                }
            }
        }
    };

    public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_ISTEMP = new SpecEnumPayload.BooleanSpec(TAG_TEMP, //
                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.11"), //$NON-NLS-1$
                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.7"), //$NON-NLS-1$
                    Spec.CATEGORY_BASIC, // category
                    Arrays.asList(new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.8"), //$NON-NLS-1$
                                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.9"), //$NON-NLS-1$
                                    Boolean.FALSE), // not temporary
                    new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.6"), //$NON-NLS-1$
                                    ModuleMessaging.resources.get("autogen.messaging.asset.AbstractJmsDestinationAsset.str.10"), //$NON-NLS-1$
                                    Boolean.TRUE))) {

        // Unlike the topic flag, this never reads back as null: a missing Temp element means
        // false.
        @Override
        public void readFromXml(AssetContext ctx, Element elem) {
            setValueInstance(XMLUtils.findChildElement(elem, TAG_TEMP) != null);
        }

        // Only a true value produces an element; false and null both write nothing, and both read
        // back as false.
        public void writeToXml(AssetContext ctx, PrintWriter ps) {
            if (getValue() != null && getValueInstance()) {
                XMLUtils.streamOpenTag(ps, TAG_TEMP, null, false);
            }
        }
    };

    // Hidden fields
    protected final SpecPayload<Boolean> isTopic;
    protected final SpecPayload<Boolean> isTemp;
    /**
     * Null until readFromTestNode sets it to "pub", "sub" or "replyto"; getPrefix falls back to a
     * default while it is null. Being transient, it is left out of Java serialization.
     */
    private transient String prefix;

    /**
     * Each instance works on payloads taken from cloneMetaData of the static specs rather than on
     * the specs themselves, which every instance shares.
     */
    public AbstractJmsDestinationAsset() {
        this.isTopic = FIELD_SPEC_ISTOPIC.cloneMetaData();
        this.isTemp = FIELD_SPEC_ISTEMP.cloneMetaData();
    }

    public abstract String getDestinationName();

    /**
     * Reports the destination as never open, and closeInstance does nothing.
     */
    @Override
    public boolean isInstanceOpen(AssetContext context, Destination instance, ProgressCallback pcb) throws LisaException {
        return false;
    }

    @Override
    public void closeInstance(AssetContext context, Destination instance, ProgressCallback pcb) throws LisaException {
    }

    /**
     * After the base evaluation, a temporary destination caps the asset's maximum runtime scope at
     * MODEL.
     */
    @Override
    public void evaluate(AssetContext context, TestExec exec, ProgressCallback pcb) throws LisaException {
        super.evaluate(context, exec, pcb);
        if (isTemp()) {
            AssetUtils.getAssetInfo(this).setMaxRuntimeScope(RuntimeScope.MODEL);
        }
    }

    @Override
    public boolean isTopic() {
        return isTopic.getValueInstance();
    }

    /**
     * Retrieves hidden field
     *
     * @return Boolean topic field
     */
    public Boolean getTopic() {
        return isTopic.getValueInstance();
    }

    /**
     * Sets hidden field
     *
     * @param value Boolean to set
     */
    public void setTopic(boolean value) {
        isTopic.setValueInstance(value);
    }

    @Override
    public boolean isTemp() {
        return isTemp.getValueInstance();
    }

    /**
     * Retrieves hidden field
     *
     * @return Boolean Temp field
     */
    public Boolean getTemp() {
        return isTemp.getValueInstance();
    }

    /**
     * Sets hidden field
     *
     * @param value Boolean to set
     */
    public void setTemp(boolean value) {
        isTemp.setValueInstance(value);
    }

    /**
     * Returns a default latch key if there isn't a prefix
     *
     * @param ctx the asset context
     * @return String latch key prefix
     */
    public String getPrefix(AssetContext ctx) {
        // The context is not consulted. Example: with no prefix and isTemp true the key is "temp",
        // and after readFromTestNode on a producer node it is "pub" whatever the temp flag is.
        return prefix != null ? prefix : (isTemp() ? "temp" : "dest"); //$NON-NLS-1$
    }

    /**
     * Returns the {@link #TYPE} type identifier.
     *
     * @return String javax.jms.Destination
     */
    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public TestNode createTestNode(AssetContext ctx) {
        return super.createTestNode(ctx);
    }

    /**
     * Returns false for anything that is not a JMSNode, or when the context matches none of the
     * three action types; in both cases super is not called.
     */
    @Override
    public boolean readFromTestNode(AssetContext state, TestNode rn, TestExec exec) {
        if (!(rn instanceof JMSNode)) {
            return false;
        }
        JMSNode jmsn = (JMSNode) rn;

        // Action types are tested producer first, then consumer, then reply-to, and the first
        // match wins. A producer is a topic only for the plain topic constant and is always
        // non-temporary, while consumer and reply-to also accept the async topic constant and take
        // temp from isUseTempEnabled.
        if (JmsAssetConstants.isProducerActionType(state)) {
            isTopic.setValueInstance(JMSNode.DESTINATION_TYPE_TOPIC.equals(jmsn.getPublishType()));
            isTemp.setValueInstance(false);
            prefix = "pub";
        } else if (JmsAssetConstants.isConsumerActionType(state)) {
            isTopic.setValueInstance(JMSNode.DESTINATION_TYPE_TOPIC.equals(jmsn.getSubscribeType())
                            || JMSNode.ASYNC_DESTINATION_TYPE_TOPIC.equals(jmsn.getSubscribeType()));
            isTemp.setValueInstance(jmsn.isUseTempEnabled());
            prefix = "sub";
        } else if (JmsAssetConstants.isReplyToActionType(state)) {
            isTopic.setValueInstance(JMSNode.DESTINATION_TYPE_TOPIC.equals(jmsn.getReplyToType())
                            || JMSNode.ASYNC_DESTINATION_TYPE_TOPIC.equals(jmsn.getReplyToType()));
            isTemp.setValueInstance(jmsn.isUseTempEnabled());
            prefix = "replyto";
        } else {
            return false;
        }
        return super.readFromTestNode(state, rn, exec);
    }

    /**
     * The async-consumer branch sets only the wrapper key and does not call super. Example: a temp
     * asset whose prefix is "sub" gets "sub.async"; a non-temp asset uses the prefix from the
     * context's asset prefix registry instead.
     */
    @Override
    public void writeToTestNode(AssetContext state, TestNode rn, ParameterList config, ParameterList dataset) throws LisaException {
        // First case: we have an AsyncConsumer
        if (rn instanceof AsyncConsumerNode) {
            AsyncConsumerNode asyncConsumer = AssetUtils.ensureClass(rn, AsyncConsumerNode.class);
            if (isTemp()) {
                asyncConsumer.setAsyncQueueWrapper(getPrefix(state) + ".async");
            } else {
                asyncConsumer.setAsyncQueueWrapper(state.getAssetPrefixRegistry().getPrefix(state, this) + ".async");
            }
        } else {
            // Second case: consumer, producer or replyto. 
            JMSNode jmsn = AssetUtils.ensureClass(rn, JMSNode.class);

            // An unset topic flag leaves the node's existing destination types as they are.
            if (isTopic.getValue() != null) {
                setupDestinationType(state, jmsn, isTopic());
            }

            // These checks are independent rather than else-if, so a context that matches several
            // action types enables each matching role on the same node.
            if (JmsAssetConstants.isConsumerActionType(state)) {
                jmsn.setSubscribeEnabled(true);
                if (JmsAssetConstants.isAsync(state)) {
                    if (isTemp()) {
                        jmsn.setAsyncPropKey(getPrefix(state) + ".async");
                    } else {
                        jmsn.setAsyncPropKey(state.getAssetPrefixRegistry().getPrefix(state, this) + ".async");
                    }
                }
            }

            if (JmsAssetConstants.isProducerActionType(state)) {
                jmsn.setPublishEnabled(true);
            }

            if (JmsAssetConstants.isReplyToActionType(state)) {
                jmsn.setReplyToEnabled(true);
            }

            // For temporary destinations the consumer side copies the node's hidden
            // temp-destination key under the prefix, and the producer and reply-to sides name the
            // destination as that same prefix wrapped in double braces. Example: prefix "temp"
            // gives "{{temp}}".
            if (isTemp()) {
                String ppp = getPrefix(state);
                if (JmsAssetConstants.isConsumerActionType(state)) {
                    jmsn.setUseTempEnabled(true);
                    MessagingModelUtils.createCopyPropertyFilter(jmsn, JMSNode.HIDDEN_JMS_TEMP_DESTINATION_KEY, ppp);
                }
                if (JmsAssetConstants.isProducerActionType(state)) {
                    jmsn.setPublishDestination("{{" + ppp + "}}");
                }
                if (JmsAssetConstants.isReplyToActionType(state)) {
                    jmsn.setReplyToName("{{" + ppp + "}}");
                }
            }

            // Reached only on the JMSNode path; the async-consumer path above returns without the
            // base write.
            super.writeToTestNode(state, rn, config, dataset);
        }
    }

    /**
     * Only the consumer side distinguishes async from sync constants; producer and reply-to always
     * get the plain constants. Each action type is checked on its own, so more than one type may
     * be set.
     */
    public static void setupDestinationType(AssetContext ctx, JMSNode jmsn, boolean isTopic) {
        // If inbound we need to set the subscribe type
        if (JmsAssetConstants.isConsumerActionType(ctx)) {
            if (JmsAssetConstants.isAsync(ctx)) {
                if (isTopic) {
                    jmsn.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_TOPIC);
                } else {
                    jmsn.setSubscribeType(JMSNode.ASYNC_DESTINATION_TYPE_Q);
                }
            } else {
                if (isTopic) {
                    jmsn.setSubscribeType(JMSNode.DESTINATION_TYPE_TOPIC);
                } else {
                    jmsn.setSubscribeType(JMSNode.DESTINATION_TYPE_Q);
                }
            }
        }
        if (JmsAssetConstants.isProducerActionType(ctx)) {
            if (isTopic) {
                jmsn.setPublishType(JMSNode.DESTINATION_TYPE_TOPIC);
            } else {
                jmsn.setPublishType(JMSNode.DESTINATION_TYPE_Q);
            }
        }
        if (JmsAssetConstants.isReplyToActionType(ctx)) {
            if (isTopic) {
                jmsn.setReplyToType(JMSNode.DESTINATION_TYPE_TOPIC);
            } else {
                jmsn.setReplyToType(JMSNode.DESTINATION_TYPE_Q);
            }
        }
    }

    /**
     * The "temp" entry is always written as "true" or "false", while "destinationType" is written
     * only when the topic flag is set.
     */
    @Override
    public void writeToVseCarrier(AssetContext context, IBodyCarrier bodyCarrier, ParameterList globalConstants) throws LisaException {
        ParameterList metaData = bodyCarrier.getMetaData();
        metaData.setParameterValue("temp", Boolean.toString(isTemp()));

        if (isTopic.getValue() != null) {
            setupDestinationType(context, bodyCarrier, isTopic.getValueInstance(context).booleanValue());
        }

        super.writeToVseCarrier(context, bodyCarrier, globalConstants);
    }

    /**
     * A missing "temp" entry reads as false through Boolean.valueOf, and a missing or unknown
     * "destinationType" leaves the topic flag null. On LisaException this logs a warning and
     * returns false without calling super.
     */
    @Override
    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier bodyCarrier, TestExec exec) {
        ParameterList metaData = bodyCarrier.getMetaData();
        try {
            isTemp.setValueInstance(context, Boolean.valueOf(metaData.get("temp")));

            isTopic.setValueInstance(context, readDestinationTypeIsTopic(context, bodyCarrier));
        } catch (LisaException e) {
            logger.warn("Error reading from VSE carrier: " + e.getMessage());
            return false;
        }
        return super.readFromVseCarrier(context, bodyCarrier, exec);
    }

    /**
     * The carrier always uses the async constants, whatever the action type;
     * readDestinationTypeIsTopic checks for exactly these two values, so a write followed by a
     * read restores the flag.
     */
    public static void setupDestinationType(AssetContext ctx, IBodyCarrier bc, boolean isTopic) {
        ParameterList jmsStuff = bc.getMetaData();
        if (isTopic) {
            jmsStuff.setParameterValue("destinationType", JMSNode.ASYNC_DESTINATION_TYPE_TOPIC);
        } else {
            jmsStuff.setParameterValue("destinationType", JMSNode.ASYNC_DESTINATION_TYPE_Q);
        }

    }

    /**
     * Returns the type of destination specified <b>or</b> Null if it isn't
     * in the BodyCarrier. That means the BC isn't aware of it (e.g. an
     * asynchronous wait)
     */
    @SuppressWarnings({"PMD.ConfusingTernary", "DefaultAnnotationParam"})
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "The return value is true, false, or unknown.  This is not an error.")
    public static Boolean readDestinationTypeIsTopic(AssetContext ctx, IBodyCarrier bodyCarrier) {
        // Three-valued result: the async topic constant gives TRUE, the async queue constant gives
        // FALSE, and anything else, including an absent entry or a plain sync constant, gives
        // null.
        ParameterList jmsStuff = bodyCarrier.getMetaData();
        if (JMSNode.ASYNC_DESTINATION_TYPE_TOPIC.equals(jmsStuff.getParameterValue("destinationType"))) {
            return Boolean.TRUE;
        } else if (JMSNode.ASYNC_DESTINATION_TYPE_Q.equals(jmsStuff.getParameterValue("destinationType"))) {
            return Boolean.FALSE;
        } else {
            return null;
        }
    }

    /**
     * Delegates entirely to the base class; the isTopic, isTemp and prefix fields declared here
     * take no part in equality or in the hash code.
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
