package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;

/**
 * A map of asset parameters: each entry holds an asset (or a reference to one) of the template's
 * types.
 *
 * @param <D> the type the assets give.
 */
public class SpecAssetMap<D> extends SpecMap<SpecAssetMap<D>, SpecAsset<D>, Asset<? extends D>, SpecAssetMap.TemplateEntry<D>> {

	public SpecAssetMap(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	public SpecAssetMap(SpecAssetMap<D> template) {
		super(template);
	}

	/**
	 * Adds a template stored under the tag of its parameter.
	 */
	public TemplateEntry<D> addTemplate(SpecAsset<D> specParameter) {
		TemplateEntry<D> entry = new TemplateEntry<D>(specParameter);
		addTemplate(entry);
		return entry;
	}

	/**
	 * The asset fits when its type is one the parameter may hold.
	 */
	boolean specMatchesValue(SpecAsset<D> spec, Asset<? extends D> value) {
		return spec.getSelectableTypes() == null ? spec.getType().equals(value.getType())
				: spec.getSelectableTypes().contains(value.getType());
	}

	/**
	 * A template of an asset map.
	 */
	public static class TemplateEntry<D> extends SpecMap.TemplateEntry<SpecAsset<D>, Asset<? extends D>, TemplateEntry<D>> {

		public TemplateEntry(SpecAsset<D> templateParameter) {
			super(templateParameter);
		}

		public TemplateEntry(String key, String templateKey, SpecAsset<D> templateParameter) {
			super(key, templateKey, templateParameter);
		}
	}
}
