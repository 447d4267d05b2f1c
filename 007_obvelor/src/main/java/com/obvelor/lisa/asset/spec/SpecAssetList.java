package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;

/**
 * A list of asset parameters.
 *
 * @param <T> the type the assets give.
 * @param <A> the asset type.
 */
public class SpecAssetList<T, A extends Asset<? extends T>> extends SpecList<SpecAssetList<T, A>, SpecAsset<T>, Asset<? extends T>> {

	public SpecAssetList(@NonNls String tag, String name, String description, String category) {
		super(tag, name, description, category);
	}

	public SpecAssetList(SpecAssetList<T, A> template) {
		super(template);
	}

	@SuppressWarnings("unchecked")
	public SpecAssetList<T, A> cloneMetaData() {
		return super.cloneMetaData();
	}

	boolean specMatchesValue(SpecAsset<T> spec, Asset<? extends T> value) {
		return spec.getSelectableTypes() == null ? spec.getType().equals(value.getType())
				: spec.getSelectableTypes().contains(value.getType());
	}
}
