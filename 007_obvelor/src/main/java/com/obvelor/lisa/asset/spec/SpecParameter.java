package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.TypeModelVisitor;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * One parameter of an asset, operation or payload: a {@link Spec} (name, description, category)
 * plus the XML tag it is stored under, whether it needs a value, and the value itself. The
 * metadata is shared by copies ({@link #cloneMetaData()}); the value belongs to one instance.
 * Values are copied between parameters with the {@link Convertible} methods.
 *
 * @param <S> the concrete parameter type.
 * @param <V> the type of the value held.
 */
public interface SpecParameter<S extends SpecParameter<?, ?>, V> extends Spec, Convertible<S> {

	/**
	 * @return the XML tag the value is stored under, or null when stored directly in the parent.
	 */
	String getTag();

	/**
	 * @return whether a value must be given.
	 */
	boolean isRequiresValue();

	/**
	 * @param requiresValue whether a value must be given.
	 */
	void setRequiresValue(boolean requiresValue);

	/**
	 * @return the current value, or null.
	 */
	V getValue();

	/**
	 * @param value the new value.
	 */
	void setValue(V value);

	/**
	 * Marks the metadata final; changing it afterwards throws {@link IllegalStateException}.
	 */
	void commit();

	/**
	 * @return a new parameter with the same metadata and no value.
	 */
	S cloneMetaData();

	/**
	 * Copies the metadata (not the value) to another parameter.
	 *
	 * @param spec the target.
	 */
	void copyMetaDataTo(S spec);

	/**
	 * Copies the value to another parameter of the same kind. Parameters whose values are mutable
	 * override this to copy a clone.
	 *
	 * @param result the target.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	default <O extends S> void copyValueTo(O result) {
		((SpecParameter) result).setValue(getValue());
	}

	/**
	 * Evaluates the value for a run.
	 */
	void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException;

	/**
	 * Hands the value to the visitor, and takes the visitor's result as the new value.
	 */
	void visit(AssetContext context, TypeModelVisitor visitor) throws LisaException;

	/**
	 * Reads the value from the element (the parameter's own tag is looked up below it).
	 */
	void readFromXml(AssetContext context, Element element) throws LisaException;

	/**
	 * Writes the value, under the parameter's tag.
	 */
	void writeToXml(AssetContext context, PrintWriter ps);

	/**
	 * @return the editor of the value.
	 */
	PayloadEditorPlugin getEditorPlugin(AssetContext context);

	/**
	 * @return the read-only view of the value.
	 */
	PayloadViewerPlugin getViewerPlugin(AssetContext context);

	/**
	 * Adds a check of entered values.
	 */
	void addValidator(SpecParameterValidator validator);

	/**
	 * Checks an entered value against the requirement and the validators.
	 *
	 * @return null when valid, else the message.
	 */
	String isValueValid(PayloadEditorPluginState plugin, Object value);
}
