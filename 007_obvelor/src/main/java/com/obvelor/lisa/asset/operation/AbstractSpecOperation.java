package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.Prefixable;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An {@link Operation} that consists of a set of {@link SpecParameter}s: evaluation, visiting, XML,
 * copying and editing all work on the parameters.
 *
 * @param <M> the type of the operation's result.
 */
public abstract class AbstractSpecOperation<M> implements Operation<M>, SpecParameterContainer, Convertible<Operation<?>>, Prefixable {

    private List<? extends SpecParameter<?, ?>> specParameterList;

    private String description;

    private String name;

    /**
     * The subclass creates the list of its parameters; called once per instance.
     */
    protected abstract List<? extends SpecParameter<?, ?>> createSpecParameterList();

    public List<? extends SpecParameter<?, ?>> getSpecParameters() {
        List<? extends SpecParameter<?, ?>> psl = specParameterList;
        if (psl == null) {
            psl = createSpecParameterList();
            specParameterList = psl;
        }
        return psl;
    }

    /**
     * @return the name given to the operation (e.g. the name of the message it sends), or null.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        List<? extends SpecParameter<?, ?>> psl = getSpecParameters();
        progress = ProgressUtils.wrapCounter(progress, psl.size());
        for (SpecParameter<?, ?> p : psl) {
            p.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
        }
    }

    public void visitParameters(AssetContext context, TypeModelVisitor visitor) throws LisaException {
        for (SpecParameter<?, ?> p : getSpecParameters()) {
            p.visit(context, visitor);
        }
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

    public String copyParametersTo(AssetContext context, Operation<?> newOperation, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        if (!(newOperation instanceof SpecParameterContainer)) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        return AssetUtils.copyParameters(context, this, (SpecParameterContainer) newOperation, callback);
    }

    public String copyParametersFrom(AssetContext context, Operation<?> originalOperation, Convertible.ConvertibleCallback callback)
            throws ConversionCanceledException {
        if (!(originalOperation instanceof SpecParameterContainer)) {
            return Convertible.CONVERSION_NOT_SUPPORTED;
        }
        return AssetUtils.copyParameters(context, (SpecParameterContainer) originalOperation, this, callback);
    }

    /**
     * Copies the parameter values and the description into the copy made by a subclass's
     * {@link #deepClone()}; both must build their parameter lists alike.
     *
     * @return the copy.
     */
    @SuppressWarnings("unchecked")
    protected Operation<M> copyTo(Operation<M> copyOperation) {
        AbstractSpecOperation<M> copy = (AbstractSpecOperation<M>) copyOperation;
        List<? extends SpecParameter<?, ?>> thisSPL = getSpecParameters();
        List<? extends SpecParameter<?, ?>> copySPL = copy.getSpecParameters();
        for (int i = 0; i < thisSPL.size(); i++) {
            SpecParameter<SpecParameter<?, ?>, Object> copyParam = (SpecParameter<SpecParameter<?, ?>, Object>) copySPL.get(i);
            SpecParameter<SpecParameter<?, ?>, Object> thisParam = (SpecParameter<SpecParameter<?, ?>, Object>) thisSPL.get(i);
            thisParam.copyValueTo(copyParam);
        }
        copy.description = description;
        copy.name = name;
        return copy;
    }

    public final PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        return getEditorPlugin(context, false);
    }

    public final PayloadEditorPlugin getViewerPlugin(AssetContext context) {
        return getEditorPlugin(context, true);
    }

    /**
     * @return the plugin that edits (or, read only, shows) the parameters of this operation.
     */
    protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
        return new SpecPayloadEditorPluginImpl(context, this, readOnly);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return getSpecParameters().equals(((AbstractSpecOperation<?>) o).getSpecParameters());
    }

    @Override
    public int hashCode() {
        return getSpecParameters().hashCode();
    }

    /**
     * @return the prefix of the operation's generated names; by default none, so that the
     *         {@link PrefixRegistry} takes the class name. Subclasses name their own.
     */
    public String getPrefix(AssetContext context) {
        return null;
    }
}
