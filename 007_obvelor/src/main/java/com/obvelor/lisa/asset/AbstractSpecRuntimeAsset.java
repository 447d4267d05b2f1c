package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A {@link RuntimeAsset} that consists of a set of {@link SpecParameter}s.
 * 
 * 
 * @param <C> The content type.
 */
public abstract class AbstractSpecRuntimeAsset<C> extends AbstractRuntimeAsset<C> implements SpecParameterContainer, Convertible<Asset<?>> {

    /**
     * The subclass must create and fill-out the list of {@link SpecParameter}s,
     * which it can expect to need when using this class. This method <i>will
     * not</i> be called multiple times.
     * 
     * @return The list of {@link SpecParameter}s.
     */
    protected abstract List<? extends SpecParameter<?, ?>> createSpecParameterList();

    /**
     * Filled on first access by getSpecParameters and then reused, so all methods below operate on
     * the same parameter instances.
     */
    private List<? extends SpecParameter<?, ?>> specParameterList;

    /**
     * Returns the list of {@link SpecParameter}s that are associated with this
     * {@link Asset}, which are editable by the user.
     */
    public final List<? extends SpecParameter<?, ?>> getSpecParameters() {
        List<? extends SpecParameter<?, ?>> psl = specParameterList;
        // Not synchronized: two threads racing on first access could each call
        // createSpecParameterList, though only one list is kept.
        if (psl == null) {
            psl = createSpecParameterList();
            specParameterList = psl;
        }
        return psl;
    }

    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        List<? extends SpecParameter<?, ?>> psl = getSpecParameters();

        // Splits the progress into one slot per parameter; with an empty list no parameter is
        // evaluated.
        progress = ProgressUtils.wrapCounter(progress, psl.size());

        for (SpecParameter<?, ?> p : psl) {
            p.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
        }
    }

    public void verifyEnvironment(AssetContext context, ProgressCallback progress) throws LisaException {
        List<? extends SpecParameter<?, ?>> psl = getSpecParameters();

        // Slots are sized to all parameters but only SpecAsset entries consume one, so progress
        // may not reach the end.
        progress = ProgressUtils.wrapCounter(progress, psl.size());

        for (SpecParameter<?, ?> p : psl) {
            if (p instanceof SpecAsset<?>) {
                ((SpecAsset<?>) p).verifyEnvironment(context, ProgressUtils.nextCounter(progress));
            }
        }
    }

    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        for (SpecParameter<?, ?> p : getSpecParameters()) {
            p.visit(context, visitor);
        }
    }

    public String copyParametersTo(AssetContext context, Asset<?> newAsset, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        // Conversion only works between containers of spec parameters; anything else reports the
        // not-supported marker.
        if (!(newAsset instanceof SpecParameterContainer)) return Convertible.CONVERSION_NOT_SUPPORTED;

        return AssetUtils.copyParameters(context, this, (SpecParameterContainer) newAsset, callback);
    }

    public String copyParametersFrom(AssetContext context, Asset<?> originalAsset, Convertible.ConvertibleCallback callback)
    		throws ConversionCanceledException {
    	if (!(originalAsset instanceof SpecParameterContainer)) {
    		return Convertible.CONVERSION_NOT_SUPPORTED;
    	}
    	
    	return AssetUtils.copyParameters(context, (SpecParameterContainer) originalAsset, this, callback);
    }

    protected AbstractAsset<C> copyTo(AbstractSpecRuntimeAsset<C> copy) {
        List<? extends SpecParameter<?, ?>> thisSPL = getSpecParameters();
        List<? extends SpecParameter<?, ?>> copySPL = copy.getSpecParameters();

        // Pairs parameters by position, which requires both assets to build their lists with the
        // same length and order, as instances of the same class do; a shorter copy list throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < thisSPL.size(); i++) {
            @SuppressWarnings("unchecked")
            SpecParameter<SpecParameter<?, ?>, Object> copyParam = (SpecParameter<SpecParameter<?, ?>, Object>) copySPL.get(i);
            @SuppressWarnings("unchecked")
            SpecParameter<SpecParameter<?, ?>, Object> thisParam = (SpecParameter<SpecParameter<?, ?>, Object>) thisSPL.get(i);

            thisParam.copyValueTo(copyParam);
        }

        // Parameter values are copied before the base class copies its own state.
        return super.copyTo(copy);
    }

    public void readFromXml(AssetContext context, Element element) throws LisaException {
        for (SpecParameter<?, ?> sp : getSpecParameters()) {
            sp.readFromXml(context, element);
        }
    }

    public void writeToXml(AssetContext context, PrintWriter ps) {
        for (SpecParameter<?, ?> sp : getSpecParameters()) {
            sp.writeToXml(context, ps);
        }
    }

    public TestNode createTestNode(AssetContext context) {
        // The first SpecAsset that yields a node wins; later ones are not consulted, and null is
        // returned if none does.
        for (SpecParameter<?, ?> param : getSpecParameters()) {
            if (param instanceof SpecAsset<?>) {
                TestNode testNode = ((SpecAsset<?>) param).createTestNode(context);
                if (testNode != null) return testNode;
            }
        }

        return null;
    }

    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        boolean foundOne = false;

        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            if (specParameter instanceof SpecAsset<?>) {
                foundOne = true;

                SpecAsset<?> specAsset = (SpecAsset<?>) specParameter;

                // A SpecAsset that fails to read aborts with false only when it requires a
                // value; an optional one that fails is passed over and reading continues.
                if (!specAsset.readFromTestNode(context, testNode, testExec)) {
                    if (specAsset.isRequiresValue()) return false;
                }
            }
        }

        // False also when there is no SpecAsset parameter at all, so an asset with only plain
        // parameters never claims a test node.
        return foundOne;
    }

    public void writeToTestNode(AssetContext context, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        for (SpecParameter<?, ?> param : getSpecParameters()) {
            if (param instanceof SpecAsset<?>) {
                ((SpecAsset<?>) param).writeToTestNode(context, testNode, config, dataset);
            }
        }
    }

    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        boolean foundOne = false;

        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            if (specParameter instanceof SpecAsset<?>) {
                foundOne = true;

                SpecAsset<?> specAsset = (SpecAsset<?>) specParameter;

                // Same rule as readFromTestNode, applied to a VSE carrier.
                if (!specAsset.readFromVseCarrier(context, carrier, testExec)) {
                    if (specAsset.isRequiresValue()) return false;
                }
            }
        }

        return foundOne;
    }

    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        for (SpecParameter<?, ?> param : getSpecParameters()) {
            if (param instanceof SpecAsset<?>) {
                ((SpecAsset<?>) param).writeToVseCarrier(context, carrier, config);
            }
        }
    }

    /**
     * Both entry points share one plugin factory and differ only in the read-only flag.
     */
    public final PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return getEditorPlugin(context, false);
    }

    public final PayloadEditorPlugin getViewerPlugin(AssetContext context) {
        return getEditorPlugin(context, true);
    }

    /**
     * Returns the {@link PayloadEditorPlugin} that will be used for editing
     * this {@link Asset} instance.
     * 
     * @param context The context for the editing.
     * @return The plugin that will be used for editing this asset, or null if
     *         this asset can not be edited.
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
        return getPayloadEditorPlugin(context, readOnly, this);
    }

    /**
     * Returns a simple {@link PayloadEditorPlugin} that will construct a panel
     * containing the list of {@link SpecParameter}s from the
     * {@link SpecParameterContainer} instance. This can be used to implement
     * {@link #getEditorPlugin(AssetContext)} in a lot of cases.
     * 
     * @param context The {@link AssetContext} for the plugin.
     * @param readOnly If the plugin must be read-only.
     * @param container The container containing the parameters that will be
     *            displayed.
     * @return The plugin.
     */
    protected static PayloadEditorPlugin getPayloadEditorPlugin(AssetContext context, boolean readOnly, SpecParameterContainer container) {
        return new SpecPayloadEditorPluginImpl(context, container, readOnly);
    }

    /**
     * Returns true if the object {@link #equals(Object)} this, or the objects
     * and all their member parameters are equivalent.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, not instanceof, keeps equals symmetric between subclasses that share
        // this base.
        if (o == null || getClass() != o.getClass()) return false;

        // Checking parameters.
        List<? extends SpecParameter<?, ?>> thisParameters = getSpecParameters();
        @SuppressWarnings("unchecked")
        List<? extends SpecParameter<?, ?>> thatParameters = ((AbstractSpecRuntimeAsset<C>) o).getSpecParameters();

        // Relies on each SpecParameter's equals; two assets of one class with equal parameter
        // values are equal regardless of other state.
        return thisParameters.equals(thatParameters);
    }

    /**
     * Returns the hashcode for {@link #getSpecParameters()}.
     */
    public int hashCode() {
        // Matches equals, which compares only the parameter list; it also forces the list to be
        // created.
        return getSpecParameters().hashCode();
    }
}
