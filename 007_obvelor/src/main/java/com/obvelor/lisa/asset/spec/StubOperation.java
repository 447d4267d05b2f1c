package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.AbstractSpecOperation;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An operation that only groups some parameters (of another operation) so that they can be edited
 * together, e.g. in a pop-up editor. It is never run.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StubOperation extends AbstractSpecOperation<Object> {

	private final List<SpecParameter<?, ?>> parameters;

	/**
	 * @param parameters the parameters edited, in display order.
	 */
	public StubOperation(SpecParameter<?, ?>... parameters) {
		this.parameters = Collections.unmodifiableList(new ArrayList<SpecParameter<?, ?>>(Arrays.asList(parameters)));
	}

	protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
		return parameters;
	}

	/**
	 * @return the type of the first parameter's operation, or "java.lang.Object".
	 */
	public String getType() {
		if (!parameters.isEmpty() && parameters.get(0) instanceof SpecOperation) {
			java.util.Set<String> types = ((SpecOperation) parameters.get(0)).getTypes();
			if (types != null && !types.isEmpty()) {
				return types.iterator().next();
			}
		}
		return Object.class.getName();
	}

	/**
	 * @return a stub with copies of the parameters and their values.
	 */
	public Operation<Object> deepClone() {
		SpecParameter<?, ?>[] copies = new SpecParameter<?, ?>[parameters.size()];
		for (int i = 0; i < copies.length; i++) {
			SpecParameter parameter = parameters.get(i);
			SpecParameter copy = parameter.cloneMetaData();
			parameter.copyValueTo(copy);
			copies[i] = copy;
		}
		return new StubOperation(copies);
	}

	public PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
		return super.getEditorPlugin(context, readOnly);
	}
}
