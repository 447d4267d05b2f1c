package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.ui.EditorContext;

import java.util.Map;

/**
 * Everything an asset, payload or operation works with: the database of stored assets, the
 * registries of the asset, payload and operation classes, the runtime that opens instances, the
 * registries of URL prefixes and a map of shared properties.
 */
public interface AssetContext {

    AssetDatabase getAssetDatabase();

    AssetClassRegistry getAssetClassRegistry();

    PayloadClassRegistry getPayloadClassRegistry();

    OperationClassRegistry getOperationClassRegistry();

    AssetRuntime getAssetRuntime();

    /**
     * @return the registry that names the URL prefix of an asset.
     */
    PrefixRegistry getAssetPrefixRegistry();

    /**
     * @return the registry that names the URL prefix of an operation.
     */
    PrefixRegistry getOperationPrefixRegistry();

    /**
     * @return properties shared by everything that uses this context.
     */
    Map<String, Object> getPropertyMap();

    /**
     * @return the editor this context serves (test case, configurations, carrier being edited), or
     *         null outside an editor.
     */
    EditorContext getEditorContext();
}
