package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.operation.Operation;

/**
 * A list of operation parameters.
 *
 * @param <M> the type the operations give.
 * @param <O> the operation type.
 */
public class SpecOperationList<M, O extends Operation<M>> extends SpecList<SpecOperationList<M, O>, SpecOperation<M, O>, O> {

	public SpecOperationList(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	public SpecOperationList(SpecOperationList<M, O> template) {
		super(template);
	}

	boolean specMatchesValue(SpecOperation<M, O> spec, O value) {
		return (spec.getTypes().contains("java.lang.Object") || spec.getTypes().contains(value.getType()))
				&& spec.getOperationClass().isInstance(value);
	}
}
