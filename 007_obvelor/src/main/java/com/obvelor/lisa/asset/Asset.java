package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An asset: the stored configuration of something a test works with (a connection factory, a
 * queue, a key store, ...). Runtime assets ({@link RuntimeAsset}) can open live instances of type
 * {@code C} from it.
 *
 * @param <C> the type of the live instances.
 */
public interface Asset<C> extends TypeModel {

    /**
     * @return the asset type: the class name of the live instances, e.g. "javax.jms.Queue".
     */
    String getType();

    /**
     * @return the stored information about this asset (URL, name, runtime scope, ...).
     */
    AssetInfo getInfo();

    /**
     * Replaces the stored information about this asset.
     */
    void setInfo(AssetInfo info);

    /**
     * @return a name made from the asset's configuration, used when the asset has no name of its own.
     */
    String generateName(AssetContext context);

    /**
     * @return a copy of this asset that shares no mutable state with it.
     */
    Asset<C> deepClone();

    /**
     * Resolves properties and references of the configuration for a run.
     */
    void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException;

    /**
     * Checks that what the asset needs (libraries, files) is present.
     */
    void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException;

    /**
     * Hands the assets and payloads the asset contains to the visitor.
     */
    void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException;

    /**
     * Reads the configuration from the asset's element.
     */
    void readFromXml(AssetContext context, Element element) throws LisaException;

    /**
     * Writes the configuration as the content of the asset's element.
     */
    void writeToXml(AssetContext context, PrintWriter ps);

    /**
     * @return the editor of the asset's configuration: by default the editor of its parameters
     *         when it is a {@link SpecParameterContainer}, else null (no editor).
     */
    default PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return this instanceof SpecParameterContainer ? new SpecPayloadEditorPluginImpl(context, (SpecParameterContainer) this, false) : null;
    }

    /**
     * @return the read-only view of the asset's configuration: by default the read-only editor of its
     *         parameters when it is a {@link SpecParameterContainer}, else null.
     */
    default PayloadViewerPlugin getViewerPlugin(AssetContext context) {
        return this instanceof SpecParameterContainer ? new SpecPayloadEditorPluginImpl(context, (SpecParameterContainer) this, true) : null;
    }
}
