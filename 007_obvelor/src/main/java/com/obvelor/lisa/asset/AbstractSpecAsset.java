package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An {@link Asset} (without instances of its own) that consists of a set of {@link SpecParameter}s:
 * evaluation, visiting, XML and copying all work on the parameters.
 *
 * @param <C> the type the asset stands for.
 */
public abstract class AbstractSpecAsset<C> extends AbstractAsset<C> implements SpecParameterContainer {

    private List<? extends SpecParameter<?, ?>> specParameterList;

    /**
     * The subclass creates the list of its parameters; called once per instance.
     */
    protected abstract List<? extends SpecParameter<?, ?>> createSpecParameterList();

    public final List<? extends SpecParameter<?, ?>> getSpecParameters() {
        List<? extends SpecParameter<?, ?>> psl = specParameterList;
        if (psl == null) {
            psl = createSpecParameterList();
            specParameterList = psl;
        }
        return psl;
    }

    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        List<? extends SpecParameter<?, ?>> psl = getSpecParameters();
        progress = ProgressUtils.wrapCounter(progress, psl.size());
        for (SpecParameter<?, ?> p : psl) {
            p.evaluate(context, testExec, ProgressUtils.nextCounter(progress));
        }
    }

    @Override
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

    /**
     * Copies the parameter values (paired by position) and the base state into the copy made by a
     * subclass's {@link #deepClone()}.
     */
    @SuppressWarnings("unchecked")
    protected AbstractAsset<C> copyTo(AbstractSpecAsset<C> copy) {
        List<? extends SpecParameter<?, ?>> thisSPL = getSpecParameters();
        List<? extends SpecParameter<?, ?>> copySPL = copy.getSpecParameters();
        for (int i = 0; i < thisSPL.size(); i++) {
            SpecParameter<SpecParameter<?, ?>, Object> copyParam = (SpecParameter<SpecParameter<?, ?>, Object>) copySPL.get(i);
            SpecParameter<SpecParameter<?, ?>, Object> thisParam = (SpecParameter<SpecParameter<?, ?>, Object>) thisSPL.get(i);
            thisParam.copyValueTo(copyParam);
        }
        return super.copyTo(copy);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return getSpecParameters().equals(((AbstractSpecAsset<?>) o).getSpecParameters());
    }

    @Override
    public int hashCode() {
        return getSpecParameters().hashCode();
    }
}
