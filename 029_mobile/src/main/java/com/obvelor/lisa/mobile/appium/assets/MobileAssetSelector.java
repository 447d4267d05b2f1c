/*
 * Asset picker for mobile sessions that remembers the asset chosen in its combo box and passes
 * each new selection to at most one listener.
 */
package com.obvelor.lisa.mobile.appium.assets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.ui.AssetSelector;

import java.awt.event.ItemEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobileAssetSelector extends AssetSelector<MobileSession> {
	private static final long serialVersionUID = 1L;
	/**
	 * Listener told of each new selection; while it is null, selections are still recorded in
	 * currentAsset_ but nobody is notified.
	 */
	IAssetSelectHandler handler_;
	/**
	 * Holds the asset info captured on the last SELECTED event, so getSelectedAsset returns null
	 * until the user first picks an entry.
	 */
	AssetInfo currentAsset_ = null;
	private static final Log LOGGER = LogFactory.getLog(MobileAssetSelector.class);

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; // DO NOT TRANSLATE;
	public AssetInfo getSelectedAsset(){
		return currentAsset_;
	}
	
	public MobileAssetSelector(AssetContext context, String... nameset) {
		super(context, nameset);
	}

	public MobileAssetSelector(AssetContext context, boolean nullOk, String runnerIdentifier, String... nameset) {
		super(context, nullOk, runnerIdentifier, nameset);
	}

	public MobileAssetSelector(AssetContext context, SpecAsset<MobileSession> spec,	Asset<? extends MobileSession> defaultI) {
		super(context, spec, (Asset) defaultI);
	}

	public void setAssetChangeHandler(IAssetSelectHandler handler){
		handler_ = handler;
	}
	
	@Override
	protected void onComboStateChanged(ItemEvent e) {
		LOGGER.debug("Asset selector combo change");
		// Only SELECTED events count, so a DESELECTED event for the previous item neither clears
		// currentAsset_ nor reaches the handler.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			currentAsset_ = getAssetInfo();
			if(handler_!=null){
				handler_.onAssetSelect(currentAsset_);
			}
		}
	}

}
