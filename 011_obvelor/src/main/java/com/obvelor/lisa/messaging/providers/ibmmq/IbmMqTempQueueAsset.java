package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.AsyncConsumerNode;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

/**
 * IbmMQ Temporary Queue Asset.
 * <p/>
 * <p>A temporary queue is not opened by its name; instead a dynamic queue is opened from the configured queue model,
 * using the dynamic queue name as the name pattern. The name of the opened temporary queue is kept separately and
 * distinguishes one instance from another.
 *
 * @see AbstractIbmMqQueueAsset
 * @see com.ibm.mq.MQQueueManager
 */
@AssetClass(
        tag = "MQTempQueue",                                    //$NON-NLS-1$
        type = "com.ibm.mq.MQQueue",                            //$NON-NLS-1$
        usages = {AssetClassUsage.SELECTABLE},
        categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.category.ibmmq",
        typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.type.ibmmq.queue",
        classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.class.queue.temp",
        descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#asset.desc.queue.temp")
public class IbmMqTempQueueAsset extends AbstractIbmMqQueueAsset implements InstanceDifferentiatedAsset<MQQueue> {

    // ==================================
    // Constants

    @NonNls
    public static final String TAG = "MQTempQueue";

    @NonNls
    public static final String TYPE = "com.ibm.mq.MQQueue";

    @NonNls
    private static final String TAG_QUEUEMODEL = "QueueModel";

    @NonNls
    private static final String TAG_TEMPQUEUENAME = "TempQueueName";

    @NonNls
    private static final String TAG_DYNAMICQUEUENAME = "DynamicQueueName";

    private static final SpecPayload<String> SPEC_QUEUEMODELNAME =
            new SpecStringPayload(
                    TAG_QUEUEMODEL,
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqTempQueueAsset.str.1"),    //$NON-NLS-1$
                    ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqTempQueueAsset.str.2"),    //$NON-NLS-1$
                    SpecParameter.CATEGORY_BASIC);

    private static final SpecPayload<String> SPEC_DYNAMICQUEUENAME;

    public static final RuntimePolicy TEMP_DEST_RUNTIME_POLICY;

    static {
        SPEC_QUEUEMODELNAME.setRequiresValue(true);
        SPEC_DYNAMICQUEUENAME = new SpecStringPayload(
                TAG_DYNAMICQUEUENAME,
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqTempQueueAsset.str.3"),    //$NON-NLS-1$
                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqTempQueueAsset.str.4"),    //$NON-NLS-1$
                SpecParameter.CATEGORY_ADVANCED,
                new FieldValueSpecImpl(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.jms.IbmMqJmsAssetConstants.def.str.10"), "lisatempq*")); //$NON-NLS-1$ //$NON-NLS-2$

        SPEC_DYNAMICQUEUENAME.setRequiresValue(true);

        // Reuse lookups for temporary queues are always limited to the model scope, whatever scope
        // is recommended, so an instance is not shared beyond a model.
        TEMP_DEST_RUNTIME_POLICY = new RuntimePolicyAdapter() {
            @Override
            public RuntimeScope getReuseSearchDepth(AssetContext ctx, Asset<?> asset, RuntimeScope recommended) {
                return RuntimeScope.MODEL;
            }
        };
    }

    // ==================================
    // Fields

    private SpecPayload<String> queueModelName = SPEC_QUEUEMODELNAME.cloneMetaData();
    private SpecPayload<String> dynamicQueueName = SPEC_DYNAMICQUEUENAME.cloneMetaData();
    private String tempQueueName;

    // ==================================
    // Methods

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // This list sets which parameters the asset exposes and in what order; tempQueueName is
        // not a parameter.
        return Arrays.asList(queueManagerAsset, dynamicQueueName, queueModelName, overrideQueueManagerName, openOptions);
    }

    @Override
    public Asset<MQQueue> deepClone() {
        // tempQueueName is a plain field and not a spec parameter, so it is copied here by hand
        // before the parent copies the rest.
        IbmMqTempQueueAsset retval = new IbmMqTempQueueAsset();

        retval.tempQueueName = this.tempQueueName;

        return super.copyTo(retval);
    }

    public String getQueueModelName() {
        return queueModelName.getValueInstance();
    }

    public void setQueueModelName(String s) {
        queueModelName.setValueInstance(s);
    }

    public String getTempQueueName() {
        return tempQueueName;
    }

    public void setTempQueueName(String s) {
        tempQueueName = s;
    }

    public boolean isTemp() {
        return true;
    }

    /**
     * Evaluate the asset. The maximum runtime scope is limited to the model, then the parent version is called.
     *
     * @param ctx      the AssetContext which may be used to access context-specific resources
     * @param exec     the TestExec responsible for the interpretation
     * @param progress the ProgressCallback for the asset progress
     * @throws LisaException if an error occurs during evaluation
     */
    @Override
    public void evaluate(AssetContext ctx, TestExec exec, ProgressCallback progress) throws LisaException {
        // The scope limit is set before the parent evaluates, so the parent sees the model limit
        // while it runs.
        AssetUtils.getAssetInfo(this).setMaxRuntimeScope(RuntimeScope.MODEL);
        super.evaluate(ctx, exec, progress);
    }

    /**
     * Read element from an XML element. All we do here is read what we need, and then call our parent version.
     *
     * @param ctx the AssetContext which may be used to access context-specific resources
     * @param el  the Element representing the portion of the XML to read
     * @throws LisaException if an error occurs during reading
     */
    @Override
    public void readFromXml(AssetContext ctx, Element el) throws LisaException {
        // The temporary name is read before the parent reads the shared parameters; when the child
        // tag is absent it takes whatever findChildGetItsText returns.
        tempQueueName = XMLUtils.findChildGetItsText(el, TAG_TEMPQUEUENAME);
        super.readFromXml(ctx, el);
    }

    /**
     * Write element to an XML param. All we do here is write what we need, and then call our parent version.
     *
     * @param ctx the AssetContext which may be used to access context-specific resources
     * @param ps  the PrintWriter where XML should be written
     */
    @Override
    public void writeToXml(AssetContext ctx, PrintWriter ps) {
        // The tag is written only when a name is set, so an unopened asset writes no TempQueueName
        // element.
        if (tempQueueName != null) {
            XMLUtils.streamTagAndChild(ps, TAG_TEMPQUEUENAME, tempQueueName);
        }
        super.writeToXml(ctx, ps);
    }

    @Override
    public String getPrefix(AssetContext ctx) {
        return "tempqueue"; //$NON-NLS-1$
    }

    @Override
    @NonNls
    public void writeToTestNode(AssetContext ctx, TestNode node, ParameterList config, ParameterList md) throws LisaException {
        super.writeToTestNode(ctx, node, config, md);

        // Async consumer nodes get only the parent's settings; the step-specific settings below
        // apply only to an IBMMQStep.
        if (node instanceof AsyncConsumerNode) {
            return;
        }

        IBMMQStep step = AssetUtils.ensureClass(node, IBMMQStep.class);

        // The step refers to the queue through the asset prefix property, so the queue name is
        // resolved at run time.
        String ref = "{{" + getPrefix(ctx) + "}}"; //$NON-NLS-1$ //$NON-NLS-2$

        // store the queue model on the step
        step.setMqTempQueueModel(queueModelName.getValueInstance(ctx));

        // For consumers the model set above is replaced by a value that a config property under
        // the prefix can override, and the step is marked to use a temporary queue.
        if (IbmMqAssetConstants.isConsumerActionType(ctx)) {
            step.setUseTempEnabled(true);
            MessagingModelUtils.createCopyPropertyFilter(step, IBMMQStep.HIDDEN_JMS_TEMP_DESTINATION_KEY, getPrefix(ctx));
            step.setMqTempQueueModel(AssetUtils.getPropertyOrValue(queueModelName.getValueInstance(ctx), getPrefix(ctx), "dest.tempQueueModel", config)); //$NON-NLS-1$
        }

        if (IbmMqAssetConstants.isProducerActionType(ctx)) {
            step.setPublishDestination(ref);
        }

        if (IbmMqAssetConstants.isReplyToActionType(ctx)) {
            step.setReplyToName(ref);
        }
    }

    @Override
    public boolean readFromTestNode(AssetContext ctx, TestNode node, TestExec exec) {
        IBMMQStep step = AssetUtils.checkClass(node, IBMMQStep.class);

        if (step == null) {
            return false;
        }

        if (IbmMqAssetConstants.isConsumerActionType(ctx)) {
            // Only a subscribing step with temporary queues turned on can be described by this
            // asset.
            if (!step.isSubscribeEnabled() || !step.isUseTempEnabled()) {
                return false;
            }

            queueModelName.setValueInstance(AssetUtils.evaluateValue(exec, step.getMqTempQueueModel()));

            if (!super.readFromTestNode(ctx, node, exec)) {
                return false;
            }
        } else if (IbmMqAssetConstants.isProducerActionType(ctx)) {
            // Producer and reply-to steps are never mapped back to a temporary queue asset.
            return false;
        } else if (IbmMqAssetConstants.isReplyToActionType(ctx)) {
            return false;
        }

        return true;
    }

    @Override
    @NonNls
    public void writeToVseCarrier(AssetContext ctx, IBodyCarrier carrier, ParameterList config) throws LisaException {
        super.writeToVseCarrier(ctx, carrier, config);

        ParameterList md = carrier.getMetaData();

        String prefix = ctx.getAssetPrefixRegistry().getPrefix(ctx, this) + "."; //$NON-NLS-1$

        // Reply-to carriers get no temporary-queue metadata; readFromVseCarrier likewise rejects
        // reply-to, so the two methods stay in step.
        if (!IbmMqAssetConstants.isReplyToActionType(ctx)) {
            md.setParameterValue("dest.tempQueueModel", AssetUtils.getPropertyOrValue(queueModelName.getValueInstance(ctx), prefix, "dest.tempQueueModel", config)); //$NON-NLS-1$ //$NON-NLS-2$
            md.setParameterValue("dest.isTemp", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    @Override
    public boolean readFromVseCarrier(AssetContext ctx, IBodyCarrier carrier, TestExec exec) {
        if (!super.readFromVseCarrier(ctx, carrier, exec)) {
            return false;
        }

        ParameterList md = carrier.getMetaData();

        // A missing or non-true dest.isTemp flag means the carrier belongs to a regular queue.
        if (!Boolean.valueOf(md.getParameterValue("dest.isTemp"))) { //$NON-NLS-1$
            return false;
        }

        if (IbmMqAssetConstants.isReplyToActionType(ctx)) {
            return false;
        }

        queueModelName.setValueInstance(AssetUtils.evaluateValue(exec, md.getParameterValue("dest.tempQueueModel"))); //$NON-NLS-1$

        // The carrier is accepted only when a queue model could be read from it.
        return (queueModelName.getValue() != null);
    }

    @Override
    public String generateName(AssetContext ctx) {
        return ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqTempQueueAsset.str.0", queueModelName);
    }

    // ==================================
    // InstanceDifferentiatedAsset Methods

    /**
     * Return true if <code>other</code> represents the same real physical resource as this asset.
     *
     * @param other the initialized asset to compare against
     * @return true if they are equal, false otherwise
     */
    public boolean equalsInstance(Asset<?> other) {
        // equals ignores tempQueueName, so two assets with the same configuration match there; the
        // opened queue name is what then tells the instances apart. The cast below is valid only
        // because equals has already checked that the classes match.
        if (!equals(other)) {
            return false;
        }

        IbmMqTempQueueAsset tqa = (IbmMqTempQueueAsset) other;

        // Null-safe comparison: two null names match, while a null name and a set name do not.
        if (tempQueueName != null ? !tempQueueName.equals(tqa.tempQueueName) : tqa.tempQueueName != null) {
            return false;
        }

        return true;
    }

    /**
     * Return a new instance of this asset.
     * <p>Opens the queue manager asset and then opens a temporary queue modeled after the queue model.
     *
     * @param cfg      the asset context
     * @param progress call back to use to record the progress of the open, may be null
     * @return a new instance
     * @throws LisaException if an error occurs while creating the queue
     */
    public MQQueue createInstance(AssetContext cfg, @Nullable ProgressCallback progress) throws LisaException {
        // The queue manager takes the first half of the progress range (0.0 to 0.5); the temporary
        // queue is opened on that manager.
        MQQueueManager manager = (MQQueueManager) cfg.getAssetRuntime().openAsset(cfg, queueManagerAsset.getValue(), ProgressUtils.wrap(progress, 0.0d, 0.5d));

        String model = queueModelName.getValueInstance(cfg);
        String dyn = dynamicQueueName.getValueInstance(cfg);

        int options = openOptions.getValueInstance(cfg);
        // no input, browse or output mode requested: fall back to shared input
        if ((options & 0x1f) == 0) {
            if (progress != null) {
                progress.setStatus(ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqTempQueueAsset.str.5", AssetUtils.getAssetName(this)));
            }

            options |= 2;
        }

        // The model names the queue definition to copy and dyn is the name pattern for the new
        // queue, so two calls give two distinct queues.
        return IbmMqUtils.openTempQueue(manager, model, options, dyn);
    }

    public RuntimePolicy getRuntimePolicy() {
        return TEMP_DEST_RUNTIME_POLICY;
    }

    // Only configuration fields are compared; tempQueueName and openOptions are left out, so
    // assets that differ only in those are equal.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        IbmMqTempQueueAsset that = (IbmMqTempQueueAsset) o;

        if (!queueManagerAsset.equals(that.queueManagerAsset)) {
            return false;
        }
        if (!overrideQueueManagerName.equals(that.overrideQueueManagerName)) {
            return false;
        }
        if (!dynamicQueueName.equals(that.dynamicQueueName)) {
            return false;
        }
        if (!queueModelName.equals(that.queueModelName)) {
            return false;
        }

        return true;
    }

    // Uses the same four fields as equals, keeping hashCode consistent with it; the order of the
    // fields differs but stays fixed.
    @Override
    public int hashCode() {
        int result = 0;
        result = 31 * result + (queueManagerAsset.hashCode());
        result = 31 * result + (overrideQueueManagerName.hashCode());
        result = 31 * result + (queueModelName.hashCode());
        result = 31 * result + (dynamicQueueName.hashCode());
        return result;
    }
}
