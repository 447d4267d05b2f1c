package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows an asset read-only: its name, with its description as the tool tip.
 *
 * @param <T> the type the asset gives.
 */
public class AssetDisplay<T> extends JPanel {

	/**
	 * @param asset the asset shown, or null.
	 */
	public AssetDisplay(AssetContext assetContext, Asset<? extends T> asset) {
		super(new BorderLayout());
		setOpaque(false);
		JLabel label = new JLabel(asset == null ? ModuleAsset.resources.get("asset.ui.AssetSelector.none")
				: AssetUtils.getAssetName(assetContext, asset));
		AssetEditorUtils.setToolTip(label, asset == null ? null : AssetUtils.getAssetDescription(asset));
		add(label, BorderLayout.CENTER);
	}
}
