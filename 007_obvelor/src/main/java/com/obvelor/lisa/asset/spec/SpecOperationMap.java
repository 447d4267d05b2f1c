package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.operation.Operation;

/**
 * A map of operation parameters: each entry holds an operation made from one of the templates.
 *
 * @param <M> the type the operations give.
 * @param <O> the operation type.
 */
public class SpecOperationMap<M, O extends Operation<M>>
		extends SpecMap<SpecOperationMap<M, O>, SpecOperation<M, O>, O, SpecOperationMap.TemplateEntry<M, O>> {

	public SpecOperationMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	public SpecOperationMap(SpecOperationMap<M, O> template) {
		super(template);
	}

	/**
	 * Adds a template stored under the tag of its parameter.
	 */
	public TemplateEntry<M, O> addTemplate(SpecOperation<M, O> specParameter) {
		TemplateEntry<M, O> entry = new TemplateEntry<M, O>(specParameter);
		addTemplate(entry);
		return entry;
	}

	/**
	 * The operation fits when its type is one of the parameter's types and it is of the parameter's
	 * operation class.
	 */
	boolean specMatchesValue(SpecOperation<M, O> spec, O value) {
		return (spec.getTypes().contains("java.lang.Object") || spec.getTypes().contains(value.getType()))
				&& spec.getOperationClass().isInstance(value);
	}

	/**
	 * A template of an operation map.
	 */
	public static class TemplateEntry<M, O extends Operation<M>>
			extends SpecMap.TemplateEntry<SpecOperation<M, O>, O, TemplateEntry<M, O>> {

		public TemplateEntry(SpecOperation<M, O> templateParameter) {
			super(templateParameter);
		}

		public TemplateEntry(String key, String templateKey, SpecOperation<M, O> templateParameter) {
			super(key, templateKey, templateParameter);
		}
	}
}
