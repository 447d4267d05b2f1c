/*
 * Base for assets whose runtime instance is an async message receiver fed by a list of message
 * source assets. The sources are held in one spec list parameter, cloned per instance from a
 * shared static template. That list is the only spec parameter, and it supplies both the generated
 * name and the embedded grid section in the editor. Instances always report as open, and a shared
 * runtime policy can drop a receiver's idle time to zero once it closes itself.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.asset.AbstractSpecRuntimeAsset;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimePolicyAdapter;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecAssetList;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.test.LisaException;

import java.util.Collections;
import java.util.List;

public abstract class AbstractAsyncMessageReceiverAsset<M,D,A extends AsyncMessageReceiver<M,D>> extends AbstractSpecRuntimeAsset<A> implements AsyncMessageReceiverAsset<M,D>{

    /**
     * Template for a single source entry; the static block adds it to the list spec so cloned
     * lists accept entries of this kind.
     */
    private static final SpecAsset<AsyncMessageSource<Object, Object>> ASSET_SPEC_ASYNCMESSAGESOURCE = new SpecAsset<AsyncMessageSource<Object, Object>>("AsyncMessageSource", ModuleMessaging.resources.get("asset.type.async.source"), ModuleMessaging.resources.get("autogen.messaging.async.AbstractAsyncMessageReceiverAsset.str.0"), Spec.CATEGORY_BASIC, true, "com.obvelor.lisa.messaging.asset.AsyncMessageSource"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    /**
     * Shared list template; its tag is also how the editor recognises the source list in
     * getEditorPlugin.
     */
    private static final SpecAssetList FIELD_SPEC_ASYNCMESSAGESOURCELIST = new SpecAssetList("AsyncMessageSources", ModuleMessaging.resources.get("autogen.messaging.async.AbstractAsyncMessageReceiverAsset.str.2"), ModuleMessaging.resources.get("autogen.messaging.async.AbstractAsyncMessageReceiverAsset.str.1"), Spec.CATEGORY_ADVANCED); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    static {
        // Static initialisation completes before any instance exists, so every clone made for
        // asyncSourceList already carries this template.
        AbstractAsyncMessageReceiverAsset.FIELD_SPEC_ASYNCMESSAGESOURCELIST.addTemplate(AbstractAsyncMessageReceiverAsset.ASSET_SPEC_ASYNCMESSAGESOURCE);
    }


    /**
     * Cloning the metadata gives each asset its own source entries rather than sharing values
     * through the static template.
     */
    protected final SpecAssetList<AsyncMessageSource<M, D>,? extends Asset<AsyncMessageSource<M, D>>> asyncSourceList = AbstractAsyncMessageReceiverAsset.FIELD_SPEC_ASYNCMESSAGESOURCELIST.cloneMetaData();

    /**
     * Sources added here are the ones generateName joins and the editor grid shows embedded.
     */
    public void addMessageSourceAsset(Asset<? extends AsyncMessageSource<M,D>> messageSourceAsset) {
        asyncSourceList.addValue(messageSourceAsset);
    }

    public List<Asset<? extends AsyncMessageSource<M,D>>> getMessageSourceAssets() {
        return asyncSourceList.getValue();
    }

    public Asset<? extends AsyncMessageSource<M,D>> removeMessageSourceAsset(Asset<? extends AsyncMessageSource<M,D>> messageSourceAsset) {
        return asyncSourceList.remove(messageSourceAsset);
    }


    /**
     * The source list is the sole parameter, so it is all the spec framework sees for this asset.
     */
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
        return Collections.singletonList(asyncSourceList);
    }

    @Override
    public String generateName(AssetContext context) {
        // Joins source names in list order with ", " between them. For example, sources A and B
        // give "A, B", and no sources give an empty string.
        StringBuilder buffer = new StringBuilder();
        for (Asset<? extends AsyncMessageSource<?,D>> sourceAsset : asyncSourceList.getValue()) {
            if (buffer.length() > 0)
                buffer.append(", "); //$NON-NLS-1$
            buffer.append(AssetUtils.getAssetName(sourceAsset));
        }
        return buffer.toString();
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext context, boolean forTemplates) {
        // Wraps the grid manager so the source list is shown embedded; every other parameter keeps
        // the display mode it would get anyway.
        return new SpecPayloadEditorPluginImpl(context, this, forTemplates) {
            @Override
            public void addToGrid(MutableGridManager grid) {
                super.addToGrid(new DelegateMutableGridManager(grid) {
                    @Override
                    public GridDisplayMode getDisplayMode(SpecParameter param, SpecParameterContainer target, GridDisplayMode defaultDisplayMode) {
                        // Compared by tag, not identity, because the instance holds a clone of the
                        // static list spec.
                        if (FIELD_SPEC_ASYNCMESSAGESOURCELIST.getTag().equals(param.getTag())) {
                            return GridDisplayMode.EMBEDDED;
                        }
                        return super.getDisplayMode(param, target, defaultDisplayMode);
                    }
                });
            }
        };
    }

    @Override
    public boolean isInstanceOpen(AssetContext context, A instance, ProgressCallback progressCb) throws LisaException {
        //  Return true so that the asset does not get closed.
        return true;
    }

    /**
     * Casts the instance to AsyncMessageReceiver, so this policy only fits assets whose instances
     * are receivers. closeIfUsedAndEmpty both checks and closes, so asking the idle time can close
     * the receiver. When it does, zero is returned; otherwise the adapter's default applies.
     */
    protected static final RuntimePolicyAdapter QUICK_CLOSE_RUNTIME_POLICY = new RuntimePolicyAdapter() {
        @Override
        protected <C> long getMaxIdleTimeWhenIdle(AssetContext context, Asset<? extends C> asset, RuntimeScope scope, C instance, int destroyCount, long lastMaxIdleTime) {
            if (((AsyncMessageReceiver<?,?>)instance).closeIfUsedAndEmpty()) return 0;
            return super.getMaxIdleTimeWhenIdle(context, asset, scope, instance, destroyCount, lastMaxIdleTime);
        };
    };

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }
    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
