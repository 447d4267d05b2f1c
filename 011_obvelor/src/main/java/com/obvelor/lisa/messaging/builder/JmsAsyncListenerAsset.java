/*
 * Describes a JMS listener as a configurable asset that is built on a consumer asset, and opens
 * and closes JmsAsyncListener instances from it. The consumer asset, the operation name, and the
 * client-acknowledge and requires-commit flags live in per-asset spec parameters. The getters,
 * setters and createInstance all read and write these parameters. createInstance opens the
 * consumer asset, then the Session asset found among the consumer's parameters, builds the
 * listener and registers it on the consumer. closeInstance unregisters the listener and drops the
 * messages it still holds.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.AbstractAsset;
import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An asset that can receive JMS messages asynchronously; it is notified about JMS messages via a registered
 * {@link MessageListener} and provides the messages to whoever requests them.
 *
 */
@AssetClass(
        tag = "JmsAsyncListener",
        type = "com.obvelor.lisa.messaging.asset.AsyncMessageSource",
        subTypes = {JmsAsyncListener.TYPE},
		usages = AssetClassUsage.HIDDEN,
		categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
		typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.jms.aynclistener",
		classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.jms.aynclistener",
		descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.jms.aynclistener"
 )
public class JmsAsyncListenerAsset extends AbstractSpecRuntimeAsset<JmsAsyncListener> {

    private static final Log logger = LogFactory.getLog(JmsAsyncListenerAsset.class);

    // Tag strings naming the operation-name and consumer parameters in the specs below; the two
    // boolean specs pass their tags inline.
    @NonNls
	private static final String TAG_OPERATIONNAME = "OperationName";
    @NonNls
	private static final String TAG_CONSUMER = "Consumer";

    // The operation name goes in the advanced category, as the two boolean flags do; only the
    // consumer asset spec below is basic.
    private static final SpecStringPayload FIELD_SPEC_OPERATIONNAME = new SpecStringPayload(TAG_OPERATIONNAME,
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.4"),
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.5"),
            Spec.CATEGORY_ADVANCED);

    /** Fields spec. */
    public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_CLIENTACK = new SpecEnumPayload.BooleanSpec("ClientAck",
            ModuleMessaging.resources.get("autogen.messaging.asset.JmsAssetConstants.AcknowledgmentMode.str.2"),
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.6"),
            Spec.CATEGORY_ADVANCED,
            Arrays.asList(
                    new FieldValueSpecImpl<Boolean>(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.2"),
                            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.7"),
                            Boolean.FALSE),
                    new FieldValueSpecImpl<Boolean>(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.4"),
                            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.8"),
                            Boolean.TRUE)
            )
    );

    /** Fields spec. */
    public static final SpecEnumPayload.BooleanSpec FIELD_SPEC_REQUIRESCOMMIT = new SpecEnumPayload.BooleanSpec("RequiresCommit",
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.9"),
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.10"),
            Spec.CATEGORY_ADVANCED,
            Arrays.asList(
                    new FieldValueSpecImpl<Boolean>(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.2"),
                            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.11"),
                            Boolean.FALSE),
                    new FieldValueSpecImpl<Boolean>(ModuleMessaging.resources.get("autogen.messaging.jms.correlation.JmsCidCorrelationScheme.str.4"),
                            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.12"),
                            Boolean.TRUE)
            )
    );

    /** asset spec. */
    private static final SpecAsset<MessageConsumer> ASSET_SPEC_CONSUMER = new SpecAsset<MessageConsumer>(TAG_CONSUMER,
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.13"),
            ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.14"),
            Spec.CATEGORY_BASIC,
            true,     // must provide consumer asset
            MessageConsumer.class.getCanonicalName()
    );

    // Each asset gets its own parameter objects from the static specs via cloneMetaData. The
    // accessors below and createInstance read and write these per-asset objects, not the static
    // specs.
    private SpecPayload<? extends String> operationName = FIELD_SPEC_OPERATIONNAME.cloneMetaData();
    private SpecPayload<? extends Boolean> clientAcknowledge = FIELD_SPEC_CLIENTACK.cloneMetaData();
    private SpecPayload<? extends Boolean> requiresCommit = FIELD_SPEC_REQUIRESCOMMIT.cloneMetaData();
    private SpecAsset<MessageConsumer> consumerAsset = ASSET_SPEC_CONSUMER.cloneMetaData();

    /**
     * {@inheritDoc}
     */
    protected AbstractAsset<JmsAsyncListener> copyTo(JmsAsyncListenerAsset copy) {
        // Delegates entirely to the superclass; nothing specific to this class is copied at this
        // level.
        return super.copyTo(copy);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Asset<JmsAsyncListener> deepClone() {
        // Builds an empty asset of the same class and passes it through copyTo to fill it from
        // this one.
        return copyTo(new JmsAsyncListenerAsset());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Returns the four per-asset parameters with the required consumer asset first, followed
        // by the three optional settings.
        return Arrays.asList(consumerAsset, operationName, clientAcknowledge, requiresCommit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JmsAsyncListener createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        // The consumer asset is opened through the asset runtime and takes the first 75% of the
        // progress range; its result is cast to MessageConsumer.
        MessageConsumer mc = (MessageConsumer) context.getAssetRuntime().openAsset(context, consumerAsset.getValue(), ProgressUtils.wrap(progress, 0.00, 0.75));

        //--open session before getting the progress below, since progress is only about opening the listener
        Asset<? extends Session> sessionAsset = getSessionAsset(context);
        // The session is null when the consumer asset has no Session-typed parameter. In that case
        // the listener never commits, even with requiresCommit set, because its onMessage checks
        // the session for null. When a session exists, opening it takes 75% to 90% of the progress
        // range.
        Session session = (sessionAsset == null) ? null : (Session) context.getAssetRuntime().openAsset(context, sessionAsset, ProgressUtils.wrap(progress, 0.75, 0.90));

        // The remaining 90% to 100% of progress covers only building and registering the listener.
        progress = ProgressUtils.wrap(progress, 0.90, 1.00);
        // The operation name is read with the context, while the two flags are read without it and
        // unboxed into the constructor's boolean arguments.
        JmsAsyncListener listener = new JmsAsyncListener(
                (String) operationName.getValueInstance(context), mc,
                session,
                clientAcknowledge.getValueInstance(), requiresCommit.getValueInstance());
        // Progress may be null here, so the status is only set when a callback exists.
        if (progress != null) {
            progress.setStatus(ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.3"));
        }
        try {
            // Registration comes last, so the consumer starts delivering to onMessage only once
            // the listener is fully built. A JMSException is rethrown as a LisaException naming
            // the consumer asset and carrying the JMS error text.
            mc.setMessageListener(listener);
        } catch (JMSException ex) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.0", AssetUtils.getAssetName(context, consumerAsset.getValue()), ex.getMessage()), ex);
        }
        return listener;
    }

    private Asset<? extends Session> getSessionAsset(AssetContext context) {
        // Looks through the consumer asset's parameters for an asset whose type is Session; may
        // return null.
        return AssetUtils.findParameterAsset(context, consumerAsset.getValue(), Session.class.getCanonicalName());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInstanceOpen(AssetContext context, JmsAsyncListener instance, ProgressCallback progress) throws LisaException {
        // No JMS call is made here; the instance and progress arguments are not consulted.
        return true;         // always reported as open
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void closeInstance(AssetContext context, JmsAsyncListener instance, ProgressCallback progress) throws LisaException {
        try {
            // Clearing the listener first stops further deliveries to onMessage, so no new message
            // can arrive after the drop below. A failure here throws before dropMessages runs.
            instance.getConsumer().setMessageListener(null);
        } catch (JMSException ex) {
            throw new LisaException(ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.1", AssetUtils.getAssetName(context, consumerAsset.getValue()), ex.getMessage()), ex);
        }
        // Discards whatever messages the instance is still holding for receivers.
        instance.dropMessages();
    }

    /**
     * Access the name of the operation this listener is for.
     *
     * @return the name
     */
    public String getOperationName() {
        // The stored value is cast to String; this reads it without a context, unlike
        // createInstance.
        return (String) operationName.getValueInstance();
    }
    /**
     * Set the name of the operation this listener is for.
     *
     * @param operationName the name to set
     */
    public void setOperationName(String operationName) {
        this.operationName.setValueInstance(operationName);
    }
    /**
     * Access whether to client acknowledge after processing each message.
     *
     * @return the clientAcknowledge
     */
    public boolean isClientAcknowledge() {
        // The stored Boolean is unboxed into the primitive return.
        return (Boolean)clientAcknowledge.getValueInstance();
    }
    /**
     * Set whether to client acknowledge after processing each message.
     *
     * @param clientAcknowledge the clientAcknowledge to set
     */
    public void setClientAcknowledge(boolean clientAcknowledge) {
        this.clientAcknowledge.setValueInstance(clientAcknowledge);
    }
    /**
     * Access whether {@link Session#commit} is required.
     *
     * @return the requiresCommit
     */
    public boolean isRequiresCommit() {
        return (Boolean)requiresCommit.getValueInstance();
    }
    /**
     * Set whether {@link Session#commit} is required.
     *
     * @param requiresCommit the requiresCommit to set
     */
    public void setRequiresCommit(boolean requiresCommit) {
        this.requiresCommit.setValueInstance(requiresCommit);
    }


    /**
     * Access the consumer asset.
     *
     * @return the consumerAsset
     */
    public Asset<? extends MessageConsumer> getConsumerAsset() {
        return consumerAsset.getValue();
    }
    /**
     * Set the consumer asset.
     *
     * @param consumerAsset the consumerAsset to set
     */
    public void setConsumerAsset(Asset<? extends MessageConsumer> consumerAsset) {
        this.consumerAsset.setValue(consumerAsset);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType() {
        // Same string as the type in the @AssetClass annotation above.
        return "com.obvelor.lisa.messaging.asset.AsyncMessageSource";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String generateName(AssetContext context) {
        // The generated name is a resource message filled with the consumer asset's name.
        return ModuleMessaging.resources.get("autogen.messaging.builder.JmsAsyncListenerAsset.str.2", AssetUtils.getAssetName(context, consumerAsset.getValue()));
    }

}
