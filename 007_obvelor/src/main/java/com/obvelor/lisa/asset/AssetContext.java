package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;
import java.util.Map;

import org.w3c.dom.Element;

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

    /**
     * Adds an asset to the context, merging it with an equal asset added before.
     *
     * @return the asset to use: the one added before when it has the same content, else the given one.
     */
    default <C> Asset<C> addAsset(Asset<C> asset) {
        return asset;
    }

    /**
     * @return name of the asset: its stored name, else the name made from its prefix.
     */
    default String getAssetName(Asset<?> asset) {
        return asset != null && asset.getInfo() == null ? asset.getNamePrefix(this) : AssetUtils.getAssetName(this, asset);
    }

    /**
     * Reads the asset of the given type from a child of the element and adds it to the context.
     */
    default <C> Asset<? extends C> readAssetFromXml(Element element, Class<C> clazz) {
        return addAsset(getAssetClassRegistry().<C>readAssetFromXml(this, element, clazz.getName()));
    }

    /**
     * Reads the asset of the given type from the test step and adds it to the context.
     */
    default <C> Asset<? extends C> readAssetFromNode(TestNode testNode, TestExec testExec, Class<C> clazz) {
        return addAsset(getAssetClassRegistry().<C>readAssetFromNode(this, testNode, testExec, clazz.getName()));
    }

    /**
     * Reads the asset of the given type from the VSE body carrier and adds it to the context.
     */
    default <C> Asset<? extends C> readAssetFromVseCarrier(IBodyCarrier carrier, TestExec testExec, Class<C> clazz) {
        return addAsset(getAssetClassRegistry().<C>readAssetFromVseCarrier(this, carrier, testExec, clazz.getName()));
    }

    /**
     * Writes the asset as XML, under the element of its class.
     */
    default void writeAssetToXml(PrintWriter ps, Asset<?> asset) {
        getAssetClassRegistry().writeAssetToXml(this, ps, asset);
    }
}
