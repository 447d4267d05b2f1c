/*
 * Defines a hidden asset whose runtime instance is a receiver store fed by several message
 * sources. Its one spec parameter is the source asset list: createInstance opens each source
 * through the context's asset runtime and adds it to a new store named from the context. By
 * default, instances are scoped to a step. Closing calls close on the store, and the open check
 * returns true without testing anything. handleError passes an error to the store through
 * notifyError when the sourceIsParent flag is false, and returns that flag unchanged.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.AssetClass;
import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ErrorHandlingRuntimeAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The asset is registered under TAG with the store type and two subtypes, and is marked HIDDEN in
 * its usages.
 */
@AssetClass(tag = AsyncMessageReceiverStoreAsset.TAG,
        type = AsyncMessageStore.TYPE,
        subTypes = {
            "com.obvelor.lisa.messaging.asset.AsyncMessageReceiver",
            "com.obvelor.lisa.messaging.async.AsyncMessageReceiverStore"},
        usages = AssetClassUsage.HIDDEN,
        categoryI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.category.messaging", 
        typeI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.type.async.store", 
        classI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.class.async.receiverstore",
        descriptionI18N="com.obvelor.lisa.messaging.ModuleMessaging#asset.desc.async.receiverstore")
public class AsyncMessageReceiverStoreAsset<M, D>
    extends AbstractAsyncMessageReceiverAsset<M, D, AsyncMessageReceiverStore<M, D>> 
    implements AsyncMessageReceiverAsset<M, D>, ErrorHandlingRuntimeAsset<AsyncMessageReceiverStore<M, D>> 
{
    // This value is the tag used in the AssetClass annotation above.
    @NonNls public static final String TAG = "AsyncQueue";

    public AsyncMessageReceiverStoreAsset() {
        super();
    }
    
    @Override
    public String getType() {
        return AsyncMessageStore.TYPE;
    }
    
    @Override
    public Asset<AsyncMessageReceiverStore<M,D>> deepClone() {
        return super.copyTo(new AsyncMessageReceiverStoreAsset<M,D>());
    }
    
    // Without an override, each instance is scoped to a step.
    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeScope.STEP;
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        // The source list is the only parameter, so it is the only value that copyTo and the spec
        // machinery see for this asset.
        return Collections.singletonList(asyncSourceList);
    }
    
    @Override
    public AsyncMessageReceiverStore<M, D> createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        // The store is created before any source is opened and receives every source in list
        // order.
        AsyncMessageReceiverStore<M, D> impl = new AsyncMessageReceiverStore<M, D>(generateName(context));
        // The progress callback is split into one counter per source. For example, with 3 sources,
        // each openAsset call gets the next of 3 counters.
        progress = ProgressUtils.wrapCounter(progress, asyncSourceList.size());
        for (Asset<? extends AsyncMessageSource<?, D>> sourceAsset : asyncSourceList.getValue()) {
            // The list element type allows any message type, so this cast to M is not checked at
            // runtime.
            @SuppressWarnings("unchecked")
            final AsyncMessageSource<M, D> source = (AsyncMessageSource<M, D>) context.getAssetRuntime().openAsset(context, sourceAsset, ProgressUtils.nextCounter(progress));
            impl.addSource(source);
        }
        return impl;
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, AsyncMessageReceiverStore<M, D> instance, ProgressCallback progress) throws LisaException {
        // no simple check available
        return true;
    }
    
    @Override
    public void closeInstance(AssetContext context, AsyncMessageReceiverStore<M, D> instance, @Nullable ProgressCallback progress) throws LisaException {
        // Closing is handed entirely to the store.
        instance.close();
    }
    
    @Override
    public boolean handleError(AssetContext context, AsyncMessageReceiverStore<M, D> instance, Asset<?> immediateSource, Asset<?> originalSource, boolean sourceIsParent, LisaException error, @Nullable ProgressCallback progress) {
        // The store is told of the error only when sourceIsParent is false. In that case false is
        // returned, and otherwise true.
        if (! sourceIsParent) {
            instance.notifyError(error);
        }
        // if source is immediate child, then allow runtime to handle
        return sourceIsParent;
    }
    
    @Override
    public String generateName(AssetContext context) {
        // The inherited name is placed into a localized template, so the store's name depends on
        // the messaging resources.
        return ModuleMessaging.resources.get("autogen.messaging.async.AsyncMessageReceiverStoreAsset.str.0", new String[]{super.generateName(context)});
    }

}
