/*
 * Concrete payload map whose template entries add no state of their own, plus a shared generic map
 * definition. Templates are registered through addTemplate, either by spec alone or with an
 * explicit key. The static block configures MAP_SPEC_GENERIC once at class load.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;

public class SpecSimpleMap<T> extends SpecPayloadMap<SpecSimpleMap<T>, SpecSimpleMap.TemplateEntry<T>> {

	public SpecSimpleMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	/**
	 * Starts from a copy of the given map, then overwrites its tag, name, description and
	 * category.
	 */
	public SpecSimpleMap(@NonNls String tag, String name, String description, String category,
			SpecSimpleMap<T> template) {
		super(template);
		setTag(tag);
		setName(name);
		setDescription(description);
		setCategory(category);
	}

	public SpecSimpleMap(SpecSimpleMap<T> template) {
		super(template);
	}

	public void addTemplate(SpecPayload<? extends T> specParameter) {
		addTemplate(new TemplateEntry<T>(specParameter));
	}

	/**
	 * The spec's tag is passed as the template key alongside the given key.
	 */
	public void addTemplate(String key, SpecPayload<? extends T> specParameter) {
		addTemplate(new TemplateEntry<T>(key, specParameter.getTag(), specParameter));
	}

	/**
	 * Binds the self type of SpecPayloadMap.TemplateEntry to this class; T only constrains the
	 * specs accepted by the constructors.
	 */
	public static class TemplateEntry<T>
			extends SpecPayloadMap.TemplateEntry<SpecSimpleMap.TemplateEntry<T>> {

		public TemplateEntry(SpecPayload<? extends T> templateParameter) {
			super(templateParameter);
		}

		public TemplateEntry(String key, String templateKey, SpecPayload<? extends T> templateParameter) {
			super(key, templateKey, templateParameter);
		}

	}

	// CHECKSTYLE:OFF
	public static final SpecSimpleMap<Object> MAP_SPEC_GENERIC = new SpecSimpleMap<Object>("",
			"Generic Map", "Specifies a generic map containing Java Strings and primitives.", Spec.CATEGORY_BASIC);
	static {
		// only allow custom keys
		MAP_SPEC_GENERIC.setAllowDuplicateKeys(false);
		// With custom keys, setValueInstance accepts any key and picks a template by the value's
		// payload type, or else by the first spec that accepts the value. The order of the
		// addTemplate calls below therefore affects which template a value gets.
		MAP_SPEC_GENERIC.setAllowCustomKeys(true);
		MAP_SPEC_GENERIC.setAllowEmptyKeys(false);
		MAP_SPEC_GENERIC
				.addTemplate(new SpecStringPayload("String", "String", "String Property", Spec.CATEGORY_BASIC, false,
						StringPayload.class, null, SpecStringPayload.DisplayType.FIELD));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.IntSpec("Integer", "Integer", "Integer Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.LongSpec("Long", "Long", "Long Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.BooleanSpec("Boolean", "Boolean", "Boolean Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.ByteSpec("Byte", "Byte", "Byte Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.ShortSpec("Short", "Short", "Short Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC
				.addTemplate(new SpecSimplePayload.CharSpec("Char", "Char", "Char Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.DoubleSpec("Double", "Double", "Double Property", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.addTemplate(
				new SpecSimplePayload.FloatSpec("Float", "Float", "Float Property", Spec.CATEGORY_BASIC));
		// The bytes template takes both its name and its description from the same module resource
		// entry.
		MAP_SPEC_GENERIC.addTemplate(new SpecBytesPayload("Bytes", ModuleAsset.resources.get("payload.type.bytes"),
				ModuleAsset.resources.get("payload.type.bytes"),
				Spec.CATEGORY_BASIC, SpecBytesPayload.DisplayType.HEXFIELD));
		MAP_SPEC_GENERIC.setKeySpec(new AbstractSpecImpl("Key", "Specifies the key.", Spec.CATEGORY_BASIC));
		MAP_SPEC_GENERIC.setValueSpec(new AbstractSpecImpl("Value",
				"Specifies the map value to set for the corresponding key.", Spec.CATEGORY_BASIC));

	}
	// CHECKSTYLE:ON

}
