/*
 * Serves as the entry point for Android tooling: it lazily creates and caches one Genymotion
 * object and one SDK object, hands out the shared device-source singleton, and lets callers drop
 * cached state. reset chains these in order: it stops Genymotion players, restarts the adb server
 * through the SDK, then calls refresh so the next lookups rebuild from the new state.
 */
package com.obvelor.lisa.mobile.android.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidDebugBridge;
import com.obvelor.lisa.mobile.android.AndroidSdk;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.android.devices.AndroidDeviceSource;
import com.obvelor.lisa.mobile.android.devices.impl.AdbSourceImpl;
import com.obvelor.lisa.mobile.android.devices.impl.AndroidDeviceSourceImpl;
import com.obvelor.lisa.mobile.android.devices.impl.GenymotionSourceImpl;
import com.obvelor.lisa.mobile.android.devices.impl.SdkSourceImpl;
import com.obvelor.lisa.mobile.android.genymotion.Genymotion;
import com.obvelor.lisa.mobile.android.genymotion.impl.GenymotionImpl;
import com.obvelor.lisa.mobile.utils.model.SourceException;

import java.util.concurrent.TimeUnit;

public class AndroidImpl implements Android {

	private AndroidSdk sdk;
	private Genymotion genymotion;
	
	@Override
	public synchronized AndroidDeviceSource getDeviceSource() throws SourceException {
		return AndroidDeviceSourceImpl.INSTANCE;
	}

	@Override
	public synchronized Genymotion getGenymotion() {
		if (genymotion == null) {
			genymotion = new GenymotionImpl();
		}
		return genymotion;
	}

	@Override
	public synchronized AndroidSdk getSdk() {
		if (sdk == null) {
			sdk = new AndroidSdkImpl();
		}
		return sdk;
	}

	@Override
	public synchronized void refresh() {
		sdk = null;
		AndroidDeviceSourceImpl.INSTANCE.clearCache();
		AdbSourceImpl.INSTANCE.clearCache();
		SdkSourceImpl.INSTANCE.clearCache();
		GenymotionSourceImpl.INSTANCE.clearCache();
	}

	@Override
	public void reset() throws AndroidSdkException {
		Genymotion genymotion = getGenymotion();
		genymotion.killPlayers();
		AndroidDebugBridge adb = getSdk().getAdb();
		// Each adb step may take up to one minute; the kill must run before the start so that the
		// newly started server is the one left running.
		adb.killServer(1L, TimeUnit.MINUTES);
		adb.startServer(1L, TimeUnit.MINUTES);
		refresh();
	}
}
