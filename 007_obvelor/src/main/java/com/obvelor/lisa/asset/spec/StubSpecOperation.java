package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Stands for an operation parameter in a stub operation: everything goes to the wrapped parameter,
 * except the editor, which a subclass may replace through
 * {@link #getEditorPlugin(AssetContext, boolean)}.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StubSpecOperation implements SpecParameter<StubSpecOperation, Object> {

	private final SpecOperation spec;

	/**
	 * @param spec the operation parameter stood for.
	 */
	public StubSpecOperation(SpecOperation<?, ?> spec) {
		this.spec = spec;
	}

	/**
	 * @return the editor (or, read-only, the viewer) of the operation.
	 */
	protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
		return spec.getEditorPlugin(context, readOnly);
	}

	public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
		return getEditorPlugin(context, false);
	}

	public PayloadViewerPlugin getViewerPlugin(AssetContext context) {
		return getEditorPlugin(context, true);
	}

	public String getName() {
		return spec.getName();
	}

	public String getDescription() {
		return spec.getDescription();
	}

	public String getCategory() {
		return spec.getCategory();
	}

	public String getTag() {
		return spec.getTag();
	}

	public boolean isRequiresValue() {
		return spec.isRequiresValue();
	}

	public void setRequiresValue(boolean requiresValue) {
		spec.setRequiresValue(requiresValue);
	}

	public Object getValue() {
		return spec.getValue();
	}

	public void setValue(Object value) {
		spec.setValue(value);
	}

	public void commit() {
		spec.commit();
	}

	public StubSpecOperation cloneMetaData() {
		return new StubSpecOperation((SpecOperation<?, ?>) spec.cloneMetaData());
	}

	public void copyMetaDataTo(StubSpecOperation other) {
		((SpecOperation<Object, Operation<Object>>) spec).copyMetaDataTo((SpecOperation<Object, Operation<Object>>) other.spec);
	}

	public <O extends StubSpecOperation> void copyValueTo(O result) {
		((SpecOperation<Object, Operation<Object>>) spec).copyValueTo((SpecOperation<Object, Operation<Object>>) ((StubSpecOperation) result).spec);
	}

	public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
		spec.evaluate(context, testExec, progress);
	}

	public void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException {
		spec.visit(context, visitor);
	}

	public void readFromXml(AssetContext context, Element element) throws LisaException {
		spec.readFromXml(context, element);
	}

	public void writeToXml(AssetContext context, PrintWriter ps) {
		spec.writeToXml(context, ps);
	}

	public String copyParametersTo(AssetContext context, StubSpecOperation newParameter, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		return ((SpecOperation<Object, Operation<Object>>) spec).copyParametersTo(context, (SpecOperation<Object, Operation<Object>>) newParameter.spec, callback);
	}

	public String copyParametersFrom(AssetContext context, StubSpecOperation originalParameter, Convertible.ConvertibleCallback callback)
			throws ConversionCanceledException {
		return ((SpecOperation<Object, Operation<Object>>) spec).copyParametersFrom(context, (SpecOperation<Object, Operation<Object>>) originalParameter.spec, callback);
	}

	public void addValidator(SpecParameterValidator validator) {
		spec.addValidator(validator);
	}

	public String isValueValid(PayloadEditorPluginState plugin, Object value) {
		return spec.isValueValid(plugin, value);
	}
}
