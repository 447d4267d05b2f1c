/*
 * Describes a JMS message producer as an asset that depends on a session asset and a destination
 * asset. autoConfigure checks that the session's domain fits the destination before storing both
 * references. createInstance opens the destination, then the session, creates the producer, and
 * finally closes the destination again unless told to keep it, splitting progress across these
 * steps. The domain for parameter checks comes from the session asset, and the runtime policy
 * comes from the destination when it has one. Saving and loading to test nodes also carries the
 * asset description through the node's documentation.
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
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.util.Arrays;
import java.util.List;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;

/**
 * Asset that wraps {@link MessageProducer}.
 */
@AssetClass(//NO I18n
    tag = "MessageProducer",
    type = "javax.jms.MessageProducer",
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.producer", //$NON-NLS-1$
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.producer", //$NON-NLS-1$
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.producer")
@AutoConfigurableAssetClass(parameterTypes = {"javax.jms.Session", "javax.jms.Destination"}) //No i18n
public class JmsProducerAsset extends AbstractJmsDomainAwareAsset<MessageProducer>
    implements PortableAsset<MessageProducer>, RuntimeAsset<MessageProducer>, AutoConfigurableAsset<MessageProducer> {

    // Must match the tag in the class annotation.
    @NonNls
    public static final String TAG = "MessageProducer";

    // Returned by getType. Must match the type in the class annotation.
    @NonNls
    public static final String TYPE = "javax.jms.MessageProducer";

    // Shared templates for the two parameters. Instances hold clones of them, so a value set on
    // one producer never leaks into another.
    public static final SpecAsset<Session> ASSET_SPEC_SESSION = new SpecAsset<Session>(JmsAssetConstants.ASSET_SPEC_SESSION);
    public static final SpecAsset<Destination> ASSET_SPEC_DESTINATION =
        new SpecAsset<Destination>(JmsAssetConstants.ASSET_SPEC_DESTINATION);

    static {
        // The static block runs once per class load, before any instance clones these templates,
        // so the clones inherit these descriptions and the required-value flag.
        ASSET_SPEC_SESSION.setDescription(ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.3"));
        ASSET_SPEC_DESTINATION.setDescription(ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.4"));
        ASSET_SPEC_DESTINATION.setRequiresValue(true);
    }

    // Per-instance copies of the templates. They hold the session and destination asset references
    // the getters and setters work on.
    private final SpecAsset<Session> sessionAsset = ASSET_SPEC_SESSION.cloneMetaData();
    private final SpecAsset<Destination> destinationAsset = ASSET_SPEC_DESTINATION.cloneMetaData();
    // When true, createInstance leaves the opened destination instance open instead of closing it
    // in its finally block. Defaults to false.
    private boolean retainDestinationInstance;

    public JmsProducerAsset() {
        // Starts with all domains allowed. The effective domain is derived from the session asset
        // returned by getParameterDomainAwareAsset.
        super(JmsDomain.ALL);
    }

    public void setRetainDestinationInstance(boolean retainDestinationInstance) {
        this.retainDestinationInstance = retainDestinationInstance;
    }

    @SuppressWarnings("unchecked")
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The list order is destination first, then session. This differs from the
        // session-then-destination order of the auto-configure parameter types.
        return Arrays.asList(destinationAsset, sessionAsset);
    }

    public Asset<MessageProducer> deepClone() {
        // Copies this asset's settings into a new producer asset through the superclass, so the
        // clone keeps its concrete type.
        return super.copyTo(new JmsProducerAsset());
    }

    // mappedParameters must hold at least two entries, in the order of the annotation's parameter
    // types: index 0 is the session and index 1 the destination.
    public boolean autoConfigure(AssetContext ctx, List<Asset<?>> mappedParameters) throws LisaException {
        // These locals shadow the fields. They are dereferenced clones used only for the
        // compatibility check below, so setRuntimeDomain changes the clones, never the mapped
        // originals.
        Asset<?> sessionAsset = AssetUtils.cloneAndDereferenceAsset(ctx, mappedParameters.get(0));
        Asset<?> destinationAsset = AssetUtils.cloneAndDereferenceAsset(ctx, mappedParameters.get(1));
        // check compatibility (hard to configure otherwise and ensure the user will not get that "render incompatible"
        // message over and over again)
        if (sessionAsset instanceof JmsDomainAwareAsset
            && !((JmsDomainAwareAsset) sessionAsset).setRuntimeDomain(JmsDomain.COMMON)
            && destinationAsset instanceof JmsDestinationAsset
            && !((JmsDomainAwareAsset) sessionAsset).setRuntimeDomain(((JmsDestinationAsset) destinationAsset).isTopic() ? JmsDomain.PUB_SUB
                                                                                                                         : JmsDomain.POINT_TO_POINT)) {
            // Reached only when the session is domain-aware, rejects COMMON, the destination is a
            // JmsDestinationAsset, and the session also rejects the destination's domain (PUB_SUB
            // for a topic, POINT_TO_POINT otherwise). In any other case, such as a
            // non-domain-aware session, the parameters are accepted.
            return false;
        }
        // Stores the original mapped assets, not the dereferenced clones checked above.
        setSessionAsset((Asset<? extends Session>) mappedParameters.get(0));
        setDestinationAsset((Asset<? extends Destination>) mappedParameters.get(1));
        return true;
    }

    protected Asset<?> getParameterDomainAwareAsset() {
        // Domain checks for this producer use the session asset.
        return getSessionAsset();
    }

    // Progress is split as follows: destination 0 to 0.75, session 0.75 to 0.8, producer creation
    // 0.8 to 1.0. With no destination asset, the destination stays null and createProducer(null)
    // yields a producer with no fixed destination, as the JMS API allows.
    public MessageProducer createInstance(AssetContext ctx, ProgressCallback progressCallback) throws LisaException {
        MessageProducer producer;
        Destination destination =
            destinationAsset.getValue() == null ? null : (Destination) ctx.getAssetRuntime()
                                                                           .openAsset(ctx,
                                                                                      destinationAsset.getValue(),
                                                                                      ProgressUtils.wrap(progressCallback,
                                                                                                         0,
                                                                                                         0.75));
        // The destination is opened before this try, so if opening it fails there is nothing to
        // close. If opening the session or creating the producer fails, the finally block still
        // closes the destination.
        try { // in case of exception: cleanup
            Session session =
                (Session) ctx.getAssetRuntime().openAsset(ctx, sessionAsset.getValue(), ProgressUtils.wrap(progressCallback, 0.75, 0.8));
            // Rebinds progressCallback to the last 0.8 to 1.0 range, so the close step in the
            // finally block reports inside that range. If an exception occurs before this line,
            // the original callback is used.
            progressCallback = ProgressUtils.wrap(progressCallback, 0.8, 1.0);
            if (progressCallback != null) {
                progressCallback.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.6"));
            }
            try {
                producer = session.createProducer(destination);
            } catch (JMSException e) {
                throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.0",
                                                                      AssetUtils.getAssetName(ctx, this),
                                                                      e.getMessage()),
                                        e);
            }
        } finally { // in case of exception: cleanup
            // Runs on success as well as on failure. Unless the retain flag is set, the
            // destination instance opened above is closed.
            if (!retainDestinationInstance && destination != null) {
                ctx.getAssetRuntime().closeAsset(ctx, destinationAsset.getValue(), destination, ProgressUtils.wrap(progressCallback,
                                                                                                                 1,
                                                                                                                 1));
            }
        }
        return producer;
    }

    public boolean isInstanceOpen(AssetContext ctx, MessageProducer producer, ProgressCallback progressCallback) throws LisaException {
        // Always reports the producer as open; no check is made on it.
        return true;
    }

    // producer must not be null, because close is called on it directly. A JMSException is wrapped
    // in a LisaException carrying the asset's name and the cause's message.
    public void closeInstance(AssetContext ctx, MessageProducer producer, ProgressCallback progressCallback) throws LisaException {
        if (progressCallback != null) {
            progressCallback.setStatus(ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.5"));
        }
        try {
            producer.close();
        } catch (JMSException e) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.1",
                                                                  AssetUtils.getAssetName(ctx, this),
                                                                  e.getMessage()),
                                    e);
        }
    }

    // Returns the parameter wrapper itself, not the asset it holds.
    public SpecAsset<? extends Session> getSessionSpecAsset() {
        return sessionAsset;
    }

    public Asset<? extends Session> getSessionAsset() {
        return sessionAsset.getValue();
    }

    // Stores the asset in the per-instance wrapper; a null value simply clears it.
    public void setSessionAsset(Asset<? extends Session> sessionAsset) {
        this.sessionAsset.setValue(sessionAsset);
    }

    // Returns the parameter wrapper itself, not the asset it holds.
    public SpecAsset<? extends Destination> getDestinationSpecAsset() {
        return destinationAsset;
    }

    public Asset<? extends Destination> getDestinationAsset() {
        return destinationAsset.getValue();
    }

    public void setDestinationAsset(Asset<? extends Destination> destinationAsset) {
        this.destinationAsset.setValue(destinationAsset);
    }

    // Builds the prefix from the session's registered prefix. For example, a session prefix "s1"
    // gives "s1.pub", and no registered prefix gives "pub".
    @NonNls
    public String getPrefix(AssetContext ctx) {
        String session = ctx.getAssetPrefixRegistry().getPrefix(ctx, sessionAsset.getValue());
        return session != null ? session + ".pub" : "pub"; //NO I18n
    }

    // Passes the destination's name first and the session's name second to the resource text.
    public String generateName(AssetContext ctx) {
        return ModuleMessaging.resources.get("autogen.messaging.asset.JmsProducerAsset.str.2",
                                            AssetUtils.getAssetName(ctx, destinationAsset.getValue()),
                                            AssetUtils.getAssetName(ctx, sessionAsset.getValue()));
    }

    public String getType() {
        return TYPE;
    }

    public TestNode createTestNode(AssetContext context) {
        // Adds nothing to the superclass's node.
        TestNode node = super.createTestNode(context);

        return node;
    }

    // After the superclass loads successfully, the node's documentation becomes this asset's
    // description. This mirrors writeToTestNode.
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec execInfo) {
        if (!super.readFromTestNode(context, testNode, execInfo)) {
            return false;
        }
        AssetUtils.getAssetInfo(this).setDescription(testNode.getDocumentation());
        return true;
    }

    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList taskConfig)
        throws LisaException {
        super.writeToTestNode(context, testNode, config, taskConfig);
        // Merges this asset's description into the node's existing documentation instead of
        // replacing it.
        testNode.setDocumentation(AssetUtils.mergeDescriptions(testNode.getDocumentation(), AssetUtils.getAssetDescription(this)));
    }

    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier testNode, TestExec execInfo) {
        // Returns the superclass result unchanged.
        boolean ret = super.readFromVseCarrier(context, testNode, execInfo);

        return ret;
    }

    public void writeToVseCarrier(AssetContext context, IBodyCarrier testNode, ParameterList extra) throws LisaException {
        super.writeToVseCarrier(context, testNode, extra);
    }

    // A destination that is a RuntimeAsset decides the policy. A null or non-runtime destination
    // falls back to the superclass.
    public RuntimePolicy getRuntimePolicy() {
        Asset<? extends Destination> dest = getDestinationAsset();
        return dest instanceof RuntimeAsset ? ((RuntimeAsset) dest).getRuntimePolicy() : super.getRuntimePolicy();
    }

    // Delegates unchanged, so the retain flag plays no part in equality here.
    public boolean equals(Object o) {
        return super.equals(o);
    }

    public int hashCode() {
        return super.hashCode();
    }

}
