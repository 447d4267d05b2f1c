package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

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
    default String getType() {
        Class<? extends C> type = getAssetType();
        return type == null ? null : type.getName();
    }

    /**
     * @return the stored information about this asset (URL, name, runtime scope, ...).
     */
    default AssetInfo getInfo() {
        return null;
    }

    /**
     * Replaces the stored information about this asset.
     */
    default void setInfo(AssetInfo info) {
    }

    /**
     * @return a name made from the asset's configuration, used when the asset has no name of its own.
     */
    default String generateName(AssetContext context) {
        return getNamePrefix(context);
    }

    /**
     * @return a copy of this asset that shares no mutable state with it.
     */
    default Asset<C> deepClone() {
        return this;
    }

    /**
     * Resolves properties and references of the configuration for a run.
     */
    default void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
    }

    /**
     * Checks that what the asset needs (libraries, files) is present.
     */
    default void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
    }

    /**
     * Hands the assets and payloads the asset contains to the visitor.
     */
    default void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
    }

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

    /**
     * @return the class of the live instances, loaded from {@link #getType()}.
     */
    @SuppressWarnings("unchecked")
    default Class<? extends C> getAssetType() {
        try {
            return (Class<? extends C>) Class.forName(getType(), false, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the description kept in the asset's information.
     */
    default String getDescription() {
        AssetInfo info = getInfo();
        return info == null ? null : info.getDescription();
    }

    default void setDescription(String description) {
        AssetInfo info = getInfo();
        if (info != null) {
            info.setDescription(description);
        }
    }

    /**
     * @return prefix to use when naming this asset.
     */
    default String getNamePrefix(AssetContext context) {
        try {
            // An asset that overrides generateName is named by it; with neither overridden, the two
            // defaults would call each other without end.
            if (!getClass().getMethod("generateName", AssetContext.class).isDefault()) {
                return generateName(context);
            }
        } catch (NoSuchMethodException e) {
            // cannot happen: the method is public in this interface
        }
        return getClass().getSimpleName();
    }

    /**
     * Compares the content of this asset and of the assets it contains.
     */
    default boolean equalsInstance(Object obj) {
        return equals(obj);
    }

    /**
     * @return a new test step for this asset, or null when it makes none.
     */
    default TestNode createTestNode(AssetContext context) {
        return null;
    }

    /**
     * Writes the asset's attributes to the test step.
     */
    default void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
    }

    /**
     * Reads the asset's attributes from the test step.
     *
     * @return true if the asset was read, false if the step is not one it reads.
     */
    default boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        return false;
    }

    /**
     * Writes the asset's attributes to the VSE body carrier.
     */
    default void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
    }

    /**
     * Reads the asset's attributes from the VSE body carrier.
     *
     * @return true if the asset was read, false if the carrier holds none.
     */
    default boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        return false;
    }
}
