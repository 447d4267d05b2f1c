/*
 * Describes a step-scoped asset whose only parameter is a list of message source assets. Opening
 * it creates an AsyncMessageForwarder and attaches each opened source, so their messages pass
 * through the forwarder. createInstance opens every source asset through the context's asset
 * runtime, giving each its own progress sub-counter, and closeInstance closes the forwarder.
 * Unlike the filter asset, it has no correlation settings, and its generated name takes one
 * argument.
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
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

@AssetClass(
        tag = "AsyncMessageForwarder",
        type = "com.obvelor.lisa.messaging.asset.AsyncMessageSource",
        subTypes = {
                "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver",
                "com.obvelor.lisa.messaging.async.AsyncMessageForwarder"
        },
        usages = AssetClassUsage.HIDDEN,
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.messaging",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.type.async.source",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.class.async.forwarder",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.async.forwarder")
public class AsyncMessageForwarderAsset<M, D extends Object> extends AbstractAsyncMessageReceiverAsset<M, D, AsyncMessageForwarder<M, D>> implements AsyncMessageReceiverAsset<M, D> {

    @NonNls
    public static final String TAG = "AsyncMessageForwarder";

    // 不同类型的消息源Asset的集合的地方
    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The source list is the only spec parameter, so no correlation scheme or ID can be
        // configured.
        return Collections.singletonList(asyncSourceList);
    }

    @Override
    public String getType() {
        return "com.obvelor.lisa.messaging.asset.AsyncMessageSource";
    }

    @Override
    public Asset<AsyncMessageForwarder<M, D>> deepClone() {
        // Copies this asset's state onto a fresh forwarder asset through the superclass copyTo.
        return super.copyTo(new AsyncMessageForwarderAsset<M, D>());
    }

    public RuntimeScope getDefaultRuntimeScope() {
        // Instances default to step scope.
        return RuntimeScope.STEP;
    }

    @Override
    public AsyncMessageForwarder<M, D> createInstance(AssetContext context, ProgressCallback progress)
            throws LisaException {
        // The forwarder starts with no sources; each one is attached in the loop below.
        AsyncMessageForwarder<M, D> impl = new AsyncMessageForwarder<M, D>();

        // The callback is replaced by a counter sized to the source count; with two source assets,
        // each of the two nextCounter calls yields one sub-callback.
        progress = ProgressUtils.wrapCounter(progress, asyncSourceList.size());

        for (Asset<? extends AsyncMessageSource<?, D>> sourceAsset : asyncSourceList.getValue()) {
            // The list types its sources only by D; this cast assumes each one yields messages of
            // type M.
            AsyncMessageSource<M, D> source = context.getAssetRuntime().openAsset(context, (Asset<? extends AsyncMessageSource<M, D>>) sourceAsset, ProgressUtils.nextCounter(progress));
            impl.addSource(source);
        }

        return impl;
    }

    @Override
    public void closeInstance(AssetContext context, AsyncMessageForwarder<M, D> instance, @Nullable ProgressCallback progress)
            throws LisaException {
        // Teardown is the forwarder's close, which unregisters its sources and drops any pending
        // messages.
        instance.close();
    }

    @Override
    public String generateName(AssetContext context) {
        // The resource pattern gets a single argument, the superclass's generated name.
        return ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageForwarderAsset.str.0", super.generateName(context));
    }

    @Override
    public RuntimePolicy getRuntimePolicy() {
        return QUICK_CLOSE_RUNTIME_POLICY;
    }
}
