/*
 * Models a JMS MessageConsumer as a configurable asset built from a session asset, a destination
 * asset, a selector, a durable subscription key and a noLocal flag, each held in a spec parameter.
 * createInstance opens the session and destination through the asset runtime and then creates
 * either a durable topic subscriber or an ordinary consumer. The same settings are copied to and
 * from XML, JMS test nodes and VSE body carriers by paired read and write methods. The raw
 * selector is kept in originalSelector next to a copy cleaned by
 * MessagingModelUtils.cleanCorrelationFromSelector, and both travel through XML. autoConfigure
 * must get the session first and the destination second, and it adjusts the session's runtime
 * domain before storing them.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.AutoConfigurableAsset;
import com.obvelor.lisa.asset.PortableAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeAsset;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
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
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import org.w3c.dom.Element;

/**
 * Registers the asset under TAG and TYPE with localized labels. The auto-configure parameter types
 * list Session before Destination, which is the index order autoConfigure reads from its
 * assetParameters list.
 */
@AssetClass(tag = JmsConsumerAsset.TAG, type = JmsConsumerAsset.TYPE,
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms", //$NON-NLS-1$
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.consumer", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.consumer", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.consumer") //$NON-NLS-1$
@AutoConfigurableAssetClass(parameterTypes = { "javax.jms.Session", "javax.jms.Destination" })
public class JmsConsumerAsset extends AbstractJmsDomainAwareAsset<MessageConsumer> implements PortableAsset<MessageConsumer>, RuntimeAsset<MessageConsumer>, AutoConfigurableAsset<MessageConsumer> {
    @NonNls
    public static final String TAG = "MessageConsumer";
    // Returned by getType.
    @NonNls
    public static final String TYPE = "javax.jms.MessageConsumer";
    @NonNls
    private static final String TAG_SELECTORSTRING = "SelectorString";
    @NonNls
    private static final String TAG_NO_LOCAL = "NoLocal";
    @NonNls
    private static final String TAG_DURABLE_KEY = "DurableKey";
    // Public key under which the noLocal value is written to, and read from, VSE carrier metadata.
    @NonNls
    public static final String VSEPROP_NOLOCAL = "noLocal";
    // XML child element that holds the raw selector next to the cleaned selector string.
    @NonNls
    private static final String TAG_ORIGINALSELECTOR = "Selector";

    // Boolean spec in the advanced category with two labelled choices, one for false and one for
    // true.
    private static final SpecPayload<Boolean> FIELD_SPEC_NOLOCAL = new SpecEnumPayload.BooleanSpec(
        TAG_NO_LOCAL,
        ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.6"), //$NON-NLS-1$
        ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.7"), //$NON-NLS-1$
        Spec.CATEGORY_ADVANCED, Arrays.asList(
            new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.8"), ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.9"), //$NON-NLS-1$ //$NON-NLS-2$
                Boolean.FALSE),
            new FieldValueSpecImpl(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.19"), ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.10"), //$NON-NLS-1$ //$NON-NLS-2$
                Boolean.TRUE)));
    private static final SpecPayload<String> FIELD_SPEC_DURABLEKEY = new SpecStringPayload(
        TAG_DURABLE_KEY,
        ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.11"), //$NON-NLS-1$
        ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.12"), //$NON-NLS-1$
        Spec.CATEGORY_ADVANCED);
    private static final SpecAsset<Session> ASSET_SPEC_SESSION = new SpecAsset<Session>(
        JmsAssetConstants.ASSET_SPEC_SESSION);
    static {
        ASSET_SPEC_SESSION.setDescription(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.14")); //$NON-NLS-1$
    }
    private static final SpecAsset<Destination> ASSET_SPEC_DESTINATION = new SpecAsset<Destination>(
        JmsAssetConstants.ASSET_SPEC_DESTINATION);
    static {
        ASSET_SPEC_DESTINATION.setDescription(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.16")); //$NON-NLS-1$
        // Only the destination spec is marked as needing a value; the session spec gets just a
        // description.
        ASSET_SPEC_DESTINATION.setRequiresValue(true);
    }
    // Selector spec, shown as a multi-line text area.
    private static final SpecStringPayload FIELD_SPEC_SELECTORSTRING = new SpecStringPayload(
        TAG_SELECTORSTRING,
        ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.4"), //$NON-NLS-1$
        ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.5"), //$NON-NLS-1$
        Spec.CATEGORY_ADVANCED, SpecStringPayload.DisplayType.AREA);

    // Overrides XML handling so the raw selector survives a save and reload next to the cleaned
    // value the consumer actually uses.
    private final SpecPayload<String> selectorString = new SpecStringPayload(FIELD_SPEC_SELECTORSTRING){
        @Override
        public void readFromXml(AssetContext context, Element element) throws LisaException {
            super.readFromXml(context, element);
            // Set on every read, so an element without a Selector child resets originalSelector to
            // whatever findChildGetItsText returns when the child is absent.
            originalSelector = XMLUtils.findChildGetItsText(element, TAG_ORIGINALSELECTOR);
            // If there is not a spec txt, we found previous form, lets populate with what is clean now..
            if (getValue() == null && originalSelector != null) {
                setValueInstance(MessagingModelUtils.cleanCorrelationFromSelector(originalSelector));
            }
        }

        @Override
        public void writeToXml(AssetContext context, PrintWriter ps) {
            super.writeToXml(context, ps);
            // The Selector child is written only when a raw selector exists.
            if (originalSelector != null) {
                XMLUtils.streamTagAndChild(ps, TAG_ORIGINALSELECTOR, originalSelector);
            }
        }
    };
    // Each asset gets its own copies of the static spec metadata, so values set on one consumer
    // asset do not reach another.
    private final SpecPayload<Boolean> noLocal = FIELD_SPEC_NOLOCAL.cloneMetaData();
    private final SpecPayload<String> durableKey = FIELD_SPEC_DURABLEKEY.cloneMetaData();
    private final SpecAsset<Session> sessionAsset = ASSET_SPEC_SESSION.cloneMetaData();
    private final SpecAsset<Destination> destinationAsset = ASSET_SPEC_DESTINATION.cloneMetaData();
    // Raw selector as last read from XML or from a test node. createInstance never reads it; it
    // only feeds writeToXml.
    private String originalSelector;
    // Defaults to false, which makes createInstance close the opened destination once the consumer
    // has been created.
    private boolean retainDestinationInstance;

    /**
     * Instantiates a new jms consumer asset.
     */
    public JmsConsumerAsset() {
        super(JmsDomain.ALL);
    }

    /**
     * Sets the retain destination instance.
     * 
     * @param retainDestinationInstance
     *            the new retain destination instance
     */
    public void setRetainDestinationInstance(boolean retainDestinationInstance) {
        this.retainDestinationInstance = retainDestinationInstance;
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Returns the same objects held in the fields, so changes made through this list show up
        // in the getters and setters.
        return Arrays.asList(destinationAsset, sessionAsset, selectorString, durableKey, noLocal);
    }

    @Override
    public Asset<MessageConsumer> deepClone() {
        return copyTo(new JmsConsumerAsset());
    }

    @Override
    public boolean autoConfigure(AssetContext context, List<Asset<?>> assetParameters) throws LisaException {

        // We want to interogate what type of destination we are picking up..
        Asset<?> resolvedSessionAsset = AssetUtils.cloneAndDereferenceAsset(context, assetParameters.get(0));
        // Both parameters are cloned and dereferenced so their domain can be inspected and changed
        // without touching the assets that get stored.
        Asset<?> resolvedDestinationAsset = AssetUtils.cloneAndDereferenceAsset(context, assetParameters.get(1));

        // Tries the COMMON domain first; only if the session refuses it is the destination's own
        // domain tried, PUB_SUB for a topic and POINT_TO_POINT otherwise. False comes back only
        // when both attempts fail. If COMMON fails and the destination is not a
        // JmsDestinationAsset, the method still goes on and returns true.
        if (resolvedSessionAsset instanceof JmsDomainAwareAsset) {
            if (!((JmsDomainAwareAsset) resolvedSessionAsset).setRuntimeDomain(JmsDomain.COMMON)) {
                // setting the common domain failed, try the destination's own domain..
                if ((resolvedDestinationAsset instanceof JmsDestinationAsset)) {
                    if (!((JmsDomainAwareAsset) resolvedSessionAsset).setRuntimeDomain(((JmsDestinationAsset<?>) resolvedDestinationAsset).isTopic() ? JmsDomain.PUB_SUB : JmsDomain.POINT_TO_POINT)) {
                        // we gave it our best shot..
                        return false;
                    }
                }
            }
        }

        // Stores the original parameter assets, not the resolved clones. The casts are unchecked,
        // so the caller must put the session at index 0 and the destination at index 1.
        setSessionAsset((Asset<? extends Session>) assetParameters.get(0));
        setDestinationAsset((Asset<? extends Destination>) assetParameters.get(1));
        return true;
    }

    // Makes the session asset the parameter whose JMS domain counts for this consumer.
    protected Asset<?> getParameterDomainAwareAsset() {
        return getSessionAsset();
    }

    // Progress is split into session 0 to 0.5, destination 0.5 to 0.75 and consumer 0.75 to 1. A
    // null destination asset gives a null destination, which goes to createConsumer. Setting a
    // durable key requires a Topic destination. For example, a durable key with a Queue, or with
    // no destination at all, fails because null is not an instance of Topic. JMS errors are
    // rethrown as LisaException with the asset name and the cause.
    public MessageConsumer createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        boolean noLocal = this.noLocal.getValueInstance(context);
        String durableKey = this.durableKey.getValueInstance(context);
        String selectorString = this.selectorString.getValueInstance(context);

        // The session is always opened and is never closed here; only the destination gets cleanup
        // in the finally block.
        Session session = (Session) context.getAssetRuntime().openAsset(context, this.sessionAsset.getValue(), ProgressUtils.wrap(progress, .0, .5));
        Destination destination = (this.destinationAsset.getValue() == null) ? null : (Destination) context.getAssetRuntime().openAsset(context, this.destinationAsset.getValue(), ProgressUtils.wrap(progress, .5, .75));

        try {
            // Replaces progress with the last quarter of the range, so the finally block below
            // wraps this narrowed callback, not the caller's original one.
            progress = ProgressUtils.wrap(progress, .75, 1.);
            if (progress != null) {
                progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.17", JmsAssetConstants.getDestinationDescription(destination))); //$NON-NLS-1$
            }

            MessageConsumer consumer;
            // Without a selector the shorter JMS calls are used, so noLocal is passed on only when
            // a selector is set.
            if (durableKey != null) {
                if (destination instanceof Topic) {
                    try {
                        if (selectorString != null) {
                            consumer = session.createDurableSubscriber((Topic) destination, durableKey, selectorString, noLocal);
                        } else {
                            consumer = session.createDurableSubscriber((Topic) destination, durableKey);
                        }
                    } catch (JMSException e) {
                        throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.1", AssetUtils.getAssetName(context, this), e.getMessage()), e); //$NON-NLS-1$
                    }
                } else {
                    // Raised with a null cause, since no JMS call has failed at this point.
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.0"), null); //$NON-NLS-1$
                }
            } else {
                try {
                    if (selectorString != null) {
                        consumer = session.createConsumer(destination, selectorString, noLocal);
                    } else {
                        consumer = session.createConsumer(destination);
                    }
                } catch (JMSException e) {
                    throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.2", AssetUtils.getAssetName(context, this), e.getMessage()), e); //$NON-NLS-1$
                }
            }
            return consumer;
        } finally {
            // unwind and clean up
            if (!retainDestinationInstance && destination != null) {
                context.getAssetRuntime().closeAsset(context, this.destinationAsset.getValue(), destination, ProgressUtils.wrap(progress, 1., 1.));
            }
        }
    }

    //$(AnnotateAsset)
    public boolean isInstanceOpen(AssetContext context, MessageConsumer instance, ProgressCallback progress) throws LisaException {
        // can't tell..
        return true;
    }

    //$(AnnotateAsset)
    public void closeInstance(AssetContext context, MessageConsumer instance, ProgressCallback progress) throws LisaException {
        // The status message is sent before close, so it appears even when close throws.
        if (progress != null) {
            progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.18")); //$NON-NLS-1$
        }
        try {
            // A JMSException from close is wrapped in a LisaException naming this asset.
            instance.close();
        } catch (JMSException e) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsConsumerAsset.str.3", AssetUtils.getAssetName(context, this), e.getMessage()), e); //$NON-NLS-1$
        }
    }

    /**
     * @return the JMS selector string for the consumer
     */
    //$(AnnotatePropertyGetter "This is the JMS message selector to filter received messages.")
    public String getSelectorString() {
        // Reads the stored value directly, without the AssetContext that createInstance uses.
        return selectorString.getValueInstance();
    }

    /**
     * @param selectorString
     *            the JMS selector string for the consumer
     */
    //$(AnnotatePropertySetter)
    public void setSelectorString(String selectorString) {
        this.selectorString.setValueInstance(selectorString);
    }

    /**
     * @return whether the consumer ignores messages published on its own connection
     */
    //$(AnnotatePropertyGetter "Whether or not to receive messages published on the same connection.")
    public boolean isNoLocal() {
        // Unboxes the stored Boolean.
        return noLocal.getValueInstance();
    }

    /**
     * @param noLocal
     *            whether the consumer ignores messages published on its own connection
     */
    //$(AnnotatePropertySetter)
    public void setNoLocal(boolean noLocal) {
        this.noLocal.setValueInstance(Boolean.valueOf(noLocal));
    }

    /**
     * @return the durable subscriber session key
     */
    //$(AnnotatePropertyGetter "If set, this is the durable subscription key.")
    public String getDurableKey() {
        return durableKey.getValueInstance();
    }

    /**
     * @param durableKey
     *            the durable subscriber session key
     */
    //$(AnnotatePropertySetter)
    public void setDurableKey(String durableKey) {
        this.durableKey.setValueInstance(durableKey);
    }

    //$(AnnotatePropertyGetter "Get the Asset providing the Session for this Consumer.")
    //$(AnnotateVariable "The Session Asset is required to be set.")
    public SpecAsset<? extends Session> getSessionSpecAsset() {
        // Returns the spec wrapper itself, whose metadata and requirement flags go with it, not
        // the session asset it holds.
        return sessionAsset;
    }

    public Asset<? extends Session> getSessionAsset() {
        // The asset held by the spec, which may be null until autoConfigure or the setter has run.
        return sessionAsset.getValue();
    }

    //$(AnnotatePropertySetter)
    public void setSessionAsset(Asset<? extends Session> sessionAsset) {
        this.sessionAsset.setValue(sessionAsset);
    }

    //$(AnnotatePropertyGetter "Get the Asset providing the JMS Destination.")
    //$(AnnotateVariable "The Destination Asset is required to be set.")
    public SpecAsset<? extends Destination> getDestinationSpecAsset() {
        return destinationAsset;
    }

    public Asset<? extends Destination> getDestinationAsset() {
        return destinationAsset.getValue();
    }

    //$(AnnotatePropertySetter)
    public void setDestinationAsset(Asset<? extends Destination> destinationAsset) {
        this.destinationAsset.setValue(destinationAsset);
    }

    @Override
    @NonNls
    public String getPrefix(AssetContext context) {
        // Builds on the session's prefix. For example, a session prefixed "jms.session" gives
        // "jms.session.sub", and a session with no registered prefix gives just "sub".
        String parent = context.getAssetPrefixRegistry().getPrefix(context, this.sessionAsset.getValue());
        return parent != null ? parent + ".sub" : "sub";
    }

    public String generateName(AssetContext context) {
        // The localized pattern receives the destination asset's name first and the session
        // asset's name second.
        return ModuleMessaging.resources.get("autogen.messaging.asset.pathfinder.MessageDrivenBeanAsset.str.0", AssetUtils.getAssetName(context, this.destinationAsset.getValue()), AssetUtils.getAssetName(context, this.sessionAsset.getValue())); //$NON-NLS-1$
    }

    //$(AnnotatePropertyGetter)
    @Override
    public String getType() {
        return TYPE;
    }

    //$(AnnotateInit true)
    public TestNode createTestNode(AssetContext assetCtx) {
        // No behaviour is added; it only exists to carry the init annotation.
        return super.createTestNode(assetCtx);
    }

    @Override
    //$(AnnotateVseDynamicPropertyRead)
    public boolean readFromTestNode(AssetContext assetCtx, TestNode testNode, TestExec exec) {
        // The base class reads first, and its refusal is passed on unchanged.
        if (!super.readFromTestNode(assetCtx, testNode, exec)) {
            return false;
        }
        if (!(testNode instanceof JMSNode)) {
            return false;
        }
        JMSNode step = (JMSNode) testNode;

        // Selector and durable key are taken only for consumer actions. Both are evaluated against
        // the TestExec, and the cleaned selector replaces the stored one while the raw value goes
        // to originalSelector.
        if (JmsAssetConstants.isConsumerActionType(assetCtx)) {
            originalSelector = AssetUtils.evaluateValue(exec, step.getSelectorQuery());
            // keep the selector without its correlation part
            selectorString.setValueInstance(MessagingModelUtils.cleanCorrelationFromSelector(originalSelector));
            durableKey.setValueInstance(AssetUtils.evaluateValue(exec, step.getDurableSessionKey()));
        }

        // The test node's documentation becomes the asset description for every JMS node, whatever
        // its action type.
        AssetUtils.getAssetInfo(this).setDescription(testNode.getDocumentation());
        return true;
    }

    @NonNls
    @Override
    //$(AnnotateVseDynamicPropertyWrite)
    public void writeToTestNode(AssetContext assetCtx, TestNode testNode, ParameterList vseProps, ParameterList sprops) throws LisaException {
        // The prefix is computed from this asset's registered prefix plus a dot, so property names
        // become prefix plus "durableSessionKey".
        JMSNode jmsNode = AssetUtils.<JMSNode> ensureClass(testNode, JMSNode.class);
        ParameterList props = vseProps;
        String prefix = assetCtx.getAssetPrefixRegistry().getPrefix(assetCtx, this) + '.';
        // Reply-to actions return before anything is written, including the base class's write and
        // the documentation merge.
        if (JmsAssetConstants.isReplyToActionType(assetCtx)) {
            return;
        }

        if (JmsAssetConstants.isConsumerActionType(assetCtx)) {
            String string = durableKey.getValueInstance(assetCtx);
            if (string != null) {
                // Only a non-null durable key is written, through getPropertyOrValue with the
                // property name "durableSessionKey" under this asset's prefix.
                jmsNode.setDurableSessionKey(AssetUtils.getPropertyOrValue(string, prefix, "durableSessionKey", props)); //$NON-NLS-1$
            }
            String selector = selectorString.getValueInstance(assetCtx);
            if (selector != null) {
                // The selector is set on the node as it stands, without property substitution.
                jmsNode.setSelectorQuery(selector);
            }
        }

        super.writeToTestNode(assetCtx, testNode, vseProps, sprops);
        // Merges the asset description into whatever documentation the node already has.
        testNode.setDocumentation(AssetUtils.mergeDescriptions(testNode.getDocumentation(), AssetUtils.getAssetDescription(this)));

    }

    //$(AnnotateVseCarrierWrite)
    public void writeToVseCarrier(AssetContext assetCtx, IBodyCarrier carrier, ParameterList props) throws LisaException {
        // Only settings that differ from their spec defaults go into the carrier metadata, each
        // through getPropertyOrValue under this asset's prefix. For example, a noLocal of true
        // would be written under the key "noLocal" from the string "true", while a default noLocal
        // is skipped.
        super.writeToVseCarrier(assetCtx, carrier, props);
        String prefix = assetCtx.getAssetPrefixRegistry().getPrefix(assetCtx, this) + '.';
        ParameterList metadata = carrier.getMetaData();
        if (!selectorString.equalsDefault()) {
            metadata.setParameterValue("selectorQuery", AssetUtils.getPropertyOrValue(selectorString.getValueInstance(assetCtx), prefix, "selectorQuery", props));
        }
        if (!durableKey.equalsDefault()) {
            metadata.setParameterValue("durableSessionKey", AssetUtils.getPropertyOrValue(durableKey.getValueInstance(assetCtx), prefix, "durableSessionKey", props));
        }
        if (!noLocal.equalsDefault()) {
            // Converts the Boolean to text with toString before it goes into the metadata.
            metadata.setParameterValue(VSEPROP_NOLOCAL, AssetUtils.getPropertyOrValue(noLocal.getValueInstance(assetCtx).toString(), prefix, VSEPROP_NOLOCAL, props));
        }
    }

    //$(AnnotateVseCarrierRead true)
    public boolean readFromVseCarrier(AssetContext assetCtx, IBodyCarrier carrier, TestExec exec) {
        if (!super.readFromVseCarrier(assetCtx, carrier, exec)) {
            return false;
        }
        ParameterList metadata = carrier.getMetaData();
        // All three values are overwritten from the metadata, including keys that
        // writeToVseCarrier skipped because their values were defaults.
        selectorString.setValueInstance(AssetUtils.evaluateValue(exec, metadata.get("selectorQuery")));
        durableKey.setValueInstance(AssetUtils.evaluateValue(exec, metadata.get("durableSessionKey")));
        noLocal.setValueInstance(AssetUtils.evaluateValue(exec, metadata.get(VSEPROP_NOLOCAL)));
        return true;
    }

}
