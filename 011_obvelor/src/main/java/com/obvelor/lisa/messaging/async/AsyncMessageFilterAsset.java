/*
 * Describes a step-scoped asset that, when opened, builds an AsyncMessageFilter from a correlation
 * scheme and a correlation ID and attaches every source asset in asyncSourceList to it.
 * createInstance opens each source asset through the context's asset runtime, giving each its own
 * progress sub-counter, then adds the resulting source to the filter. closeInstance closes the
 * filter. The scheme and the ID are spec parameters, and the ID also feeds the generated display
 * name.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimePolicy;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

@AssetClass(
        tag="AsyncMessageFilter",
        type = "com.obvelor.lisa.messaging.asset.AsyncMessageSource",
        subTypes = {
                "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver",
                "com.obvelor.lisa.messaging.async.AsyncMessageFilter"
        },
        usages = AssetClassUsage.HIDDEN,
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.messaging",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.async.source",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.async.filter",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.async.filter"
)
public class AsyncMessageFilterAsset<M, D> extends AbstractAsyncMessageReceiverAsset<M, D, AsyncMessageFilter<M, D>> implements AsyncMessageReceiverAsset<M, D> {

    @NonNls
    public static final String TAG = "AsyncMessageFilter";

    // Shared template for the correlation scheme parameter in the basic category; each asset
    // clones it into its own correlationScheme field, and values are held there rather than here.
    public static final SpecOperation FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation(
            "CorrelationScheme", "java.lang.Object",
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.2"),
            ModuleMessaging.resources.get("autogen.messaging.jms.JmsSendReceiveOperation.str.3"),
            Spec.CATEGORY_BASIC, CorrelationScheme.class);

    // Template for the correlation ID as a string field in the advanced category; each asset
    // clones it into its own cid field.
    private static final SpecPayload<String> FIELD_SPEC_CID = (SpecPayload) new SpecStringPayload("CID",
            ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageFilterAsset.str.1"),
            ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageFilterAsset.str.2"),
            Spec.CATEGORY_ADVANCED,
            SpecStringPayload.DisplayType.FIELD);

    private final SpecOperation<M, CorrelationScheme<M>> correlationScheme = FIELD_SPEC_CORRELATIONSCHEME.cloneMetaData();
    private final SpecPayload<String> cid = FIELD_SPEC_CID.cloneMetaData();


    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // Registers the three spec parameters this asset holds: the inherited source list plus the
        // two cloned fields.
        return Arrays.<SpecParameter<?, ?>>asList(
                asyncSourceList,
                correlationScheme,
                cid
        );
    }

    @Override
    public String getType() {
        return "com.obvelor.lisa.messaging.asset.AsyncMessageSource";
    }

    @Override
    public Asset<AsyncMessageFilter<M, D>> deepClone() {
        // Copies this asset's state onto a fresh, empty filter asset through the superclass
        // copyTo.
        return super.copyTo(new AsyncMessageFilterAsset<M, D>());
    }


    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeScope.STEP;
    }

    public void setCorrelationScheme(CorrelationScheme<M> csc) {
        correlationScheme.setValue(csc);
    }

    // Stores the ID as the payload's instance value; createInstance and generateName read it back
    // through getValueInstance.
    public void setCorrelationId(String jmsCid) {
        cid.setValueInstance(jmsCid);
    }

    @Override
    public AsyncMessageFilter<M, D> createInstance(AssetContext context, ProgressCallback progress)
            throws LisaException {

        // The scheme is read as a plain value, while the ID is read with the context passed in, so
        // the ID is taken at the moment the instance is created.
        AsyncMessageFilter<M, D> impl = new AsyncMessageFilter<M, D>(context, correlationScheme.getValue(), cid.getValueInstance(context));

        // Replaces the caller's callback with a counter sized to the number of source assets; with
        // three sources, each of the three nextCounter calls below hands one sub-callback to a
        // source's openAsset.
        progress = ProgressUtils.wrapCounter(progress, asyncSourceList.size());

        for (Asset<? extends AsyncMessageSource<?, D>> sourceAsset : asyncSourceList.getValue()) {
            // The list types its sources only by D; this cast assumes each source yields messages
            // of type M.
            @SuppressWarnings("unchecked")
            AsyncMessageSource<M, D> source = context.getAssetRuntime().openAsset(context, (Asset<? extends AsyncMessageSource<M, D>>) sourceAsset, ProgressUtils.nextCounter(progress));
            // Sources are attached in list order before the filter is returned.
            impl.addSource(source);
        }

        return impl;
    }


    @Override
    public void closeInstance(AssetContext context, AsyncMessageFilter<M, D> instance, @Nullable ProgressCallback progress) throws LisaException {
        // Teardown is delegated entirely to the filter's own close.
        instance.close();
    }

    @Override
    public String generateName(AssetContext context) {
        // The resource pattern gets two arguments: the superclass's generated name and the current
        // ID value.
        return ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageFilterAsset.str.0", super.generateName(context), cid.getValueInstance());
    }

    @Override
    public RuntimePolicy getRuntimePolicy() {
        // Uses the inherited quick-close policy, the same one the forwarder asset returns.
        return QUICK_CLOSE_RUNTIME_POLICY;
    }

}
