package com.obvelor.lisa.asset.payload;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A base class for payloads that are composed of {@link SpecParameter}s.
 * <ul>
 * <li>Extending classes need only return a {@link List}
 * of {@link SpecParameter}s. As long as the same number and type of
 * parameter is returned on subsequent calls, default behaviors for self-persistence
 * and editing are provided.</li>
 * <li>The list is created once through {@link #createSpecParameterList()} and
 * cached; evaluation, visiting, copying, XML persistence, editing, equality and
 * hashing are all delegated to the parameters in that list.</li>
 * </ul>
 *
 * @param <C> The spec-object used for controlling the payload execution
 */
public abstract class AbstractSpecPayload<C> extends AbstractConvertiblePayload<C> implements SpecParameterContainer {

    /**
     * Filled on the first call to getSpecParameters() and then reused, so every delegating method
     * below works on the same parameter instances.
     */
    private List<? extends SpecParameter<?, ?>> specParameterList;

    /**
     * @return a <b>constant size</b> list of {@link SpecParameter}s (see {@link #getSpecParameters()})
     */
    protected abstract List<? extends SpecParameter<?, ?>> createSpecParameterList();

    /** {@inheritDoc} */
    @Override
    public final List<? extends SpecParameter<?, ?>> getSpecParameters() {
		// The field is read into a local so the null check and the return both use one value. Two
		// threads racing here may each call createSpecParameterList(), and the last write wins.
		List<? extends SpecParameter<?, ?>> specParameterList = this.specParameterList;
		if (specParameterList == null) {
			// Created lazily on first access
			specParameterList = this.createSpecParameterList();
			this.specParameterList = specParameterList;
        }
        // Cache the spec parameters since they should never change
        return specParameterList;
    }

    /**
     * Evaluates all of the parameters moving the call onto each of the
     * parameters
     *
     * @param context the current test environment
     * @param progress split into one counter step per parameter
     */
    @Override
    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        final List<? extends SpecParameter<?, ?>> specParameters = getSpecParameters();
        // The progress callback is split into one counter step per parameter. An empty list gives
        // zero steps and evaluates nothing.
        progress = ProgressUtils.wrapCounter(progress, specParameters.size());
		for (SpecParameter<?, ?> specParameter : specParameters) {
			// Parameters are evaluated in list order. An exception from one parameter stops the
			// loop, so the later parameters are not evaluated.
			specParameter.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
		}
    }

    /**
     * Visits the parameters, handing the visitor to each spec parameter
     *
     * @param context the current test environment
     * @param visitor the visitor for the parameters
     */
    @Override
    public void visitParameters(final AssetContext context, final TypeModelVisitor visitor) throws LisaException {
        for (final SpecParameter<?, ?> specParameter : getSpecParameters()) {
            specParameter.visit(context, visitor);
        }
    }

    /**
     * Copies the parameter values from this spec object the other spec object
     * based on the spec parameter list of both objects ({@link #getSpecParameters()}.
     * If the target payload does not implement {@link SpecParameterContainer}
     * then {@link Convertible#CONVERSION_NOT_SUPPORTED} is returned.
     *
     * @param context the current test environment
     * @param newPayload the copy target payload
     * @param callback used for questions and reporting messages
     * @return {@inheritDoc}
     * @throws ConversionCanceledException thrown if cancelled
     */
    @Override
    public String copyParametersTo(final AssetContext context, final Payload<?> newPayload, final Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        // New Payload Must be a spec parameter container in order to handle this
        // type of conversion
        if (!(newPayload instanceof SpecParameterContainer)) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        // This payload is the source and newPayload is the target. copyParametersFrom passes the
        // same two roles the other way round.
        return AssetUtils.copyParameters(context, this, (SpecParameterContainer) newPayload, callback);
    }

    /**
     * Copies the parameter values from the spec object to this spec object
     * based on the spec parameter lists of each object. If the original
     * payload does not implement {@link SpecParameterContainer} then
     * {@link Convertible#CONVERSION_NOT_SUPPORTED} is returned.
     *
     * @param context the current test environment
     * @param originalPayload the copy source payload
     * @param callback used for questions and reporting messages
     * @return {@inheritDoc}
     * @throws ConversionCanceledException thrown if cancelled
     */
    @Override
    public String copyParametersFrom(final AssetContext context, final Payload<?> originalPayload, final Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        // Original Payload Must be a spec parameter container in order to
        // handle this type of conversion
        if (!(originalPayload instanceof SpecParameterContainer)) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        // The argument order is reversed from copyParametersTo, so here the original payload is
        // the source and this payload is the target.
        return AssetUtils.copyParameters(context, (SpecParameterContainer) originalPayload, this, callback);
    }

    /**
     * With the assumption that {@link #getSpecParameters()} returns a constant
     * list for all instances, this will iterate over the parameters in order
     * and call {@link SpecParameter#copyValueTo(SpecParameter)}
     *
     * @param copy the copy of this object with its spec parameters
     * @return the copy
     */
    protected AbstractSpecPayload<C> copyTo(final AbstractSpecPayload<C> copy) {
        // The copy loop below pairs parameters by index, so both lists must have the same size and
        // types in the same order. A shorter copy list throws IndexOutOfBoundsException.
        final List<? extends SpecParameter<?, ?>> thisParams = getSpecParameters();
        final List<? extends SpecParameter<?, ?>> copyParams = copy.getSpecParameters();

        // Copy the spec parameters
        for (int paramIndex = 0; paramIndex < thisParams.size(); paramIndex++) {
            // Raw types are used here because the wildcard types of the two lists cannot be proven
            // to match. A pair of mismatched parameters is only caught by copyValueTo, if at all.
            final SpecParameter copyParam = copyParams.get(paramIndex);
            final SpecParameter thisParam = thisParams.get(paramIndex);
            thisParam.copyValueTo(copyParam);
        }

        // The filled copy is returned so a caller can create, copy and return it in one
        // expression.
        return copy;
    }

    /**
     * Simply looks up each parameter and calls
     * {@link SpecParameter#readFromXml(AssetContext, Element)} passing
     * along the given element. This payload has no knowledge of the specifics
     * of the elements/attributes in the XML, so we're calling in to the
     * spec parameters to provide the persistence layer the values they need.
     *
     * @param context the current test environment
     * @param be the XML element representation of this object
     */
    @Override
    public void readFromXml(final AssetContext context, final Element be) throws LisaException {
        for (final SpecParameter<?, ?> specParameter : getSpecParameters()) {
            // Every parameter reads from the same element. Each parameter picks out its own
            // children or attributes, so their order in the list does not matter when reading.
            specParameter.readFromXml(context, be);
        }
    }

    /**
     * Simply looks up each parameter and calls
     * {@link SpecParameter#writeToXml(AssetContext, PrintWriter)} passing along
     * the given writer. This payload has no knowledge of the specifics
     * of the elements/attributes in the XML, so we're calling in to the
     * spec parameters to provide the persistence layer the values they need.
     *
     * @param context the current test environment
     * @param bo the writer receiving the XML representation of this object
     */
    @Override
    public void writeToXml(final AssetContext context, final PrintWriter bo) {
        for (final SpecParameter<?, ?> specParameter : getSpecParameters()) {
            // Parameters write in list order, one after another, so the order of the list sets the
            // order of the XML output.
            specParameter.writeToXml(context, bo);
        }
    }

    /** {@inheritDoc} */
    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
        // The editable editor and the read-only viewer are built by the same factory method; only
        // the readOnly flag differs.
        return getEditorPlugin(context, false);
    }

    /** {@inheritDoc} */
    @Override
    public PayloadViewerPlugin getViewerPlugin(final AssetContext context) {
        return getEditorPlugin(context, true);
    }

    /**
     * Creates the editor plugin used to view and edit the payload, using
     * {@link SpecPayloadEditorPluginImpl}.
     *
     * @param context the current test environment
     * @param readOnly if true only the viewer is needed
     * @return the newly created plugin
     */
    protected PayloadEditorPlugin getEditorPlugin(final AssetContext context, final boolean readOnly) {
        // A new plugin is created on every call, so the plugin holds no state shared between
        // calls.
        return new SpecPayloadEditorPluginImpl(context, this, readOnly);
    }

    /**
     * Returns the XML representation of the payload, written using the
     * root asset context.
     *
     * @return the string representation of the object
     */
    @Override
    public String toString() {
        // The root asset context is used because toString() has no context of its own. The output
        // is the full XML form, which can be costly for large payloads.
        return AssetUtils.payloadToXml(DefaultAssetContextFactory.getInstance().getRootAssetContext(), this);
    }

    /**
     * Compares the parameter lists for each object returning true if they all
     * match (and for that matter if they have the same number of parameters).
     *
     * @param o the object to compare to
     * @return true if this object and the other have the same {@link #getSpecParameters()}
     */
    @Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}

		// Comparing the exact class, not using instanceof, keeps equals symmetric between
		// subclasses whose parameter lists might otherwise match.
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		final AbstractSpecPayload thisPayload = this;
		final List<? extends SpecParameter<?, ?>> thisParameters = thisPayload.getSpecParameters();

		final AbstractSpecPayload thatPayload = (AbstractSpecPayload) o;
		final List<? extends SpecParameter<?, ?>> thatParameters = thatPayload.getSpecParameters();

		// List.equals compares size and then each element in order. Equality therefore depends on
		// SpecParameter.equals and on parameter order.
		return thisParameters.equals(thatParameters);
	}

    /**
     * The hashcode of the list of {@link SpecParameter}s ({@link #getSpecParameters()}).
     *
     * @return The hashcode of the {@link SpecParameter} list
     */
    @Override
	public int hashCode() {
		// This uses the same list as equals(), which keeps equals and hashCode consistent. The
		// hash changes when parameter values change, so a payload used as a key in a hash
		// collection must not be mutated.
		return getSpecParameters().hashCode();
	}

}
