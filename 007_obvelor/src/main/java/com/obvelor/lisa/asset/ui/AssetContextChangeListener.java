package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;

/**
 * Told when an editor moves to another asset context (e.g. another configuration).
 */
public interface AssetContextChangeListener {

	/**
	 * @param newContext the context now in force.
	 */
	void assetContextChanged(AssetContext newContext);
}
