/*
 * Finds the Xcode installation and the iOS device source that matches its version, and caches both
 * on this instance; on a non-Mac host both getters return null. getDeviceSource gets Xcode through
 * getXcode, then picks an implementation by version code. refresh drops both cached values and
 * clears the Brew and USB caches, so the next call detects everything again. Every method is
 * synchronized on the instance, so the cached fields are read and written under one lock.
 */
package com.obvelor.lisa.mobile.ios.impl;

import com.obvelor.lisa.mobile.brew.Brew;
import com.obvelor.lisa.mobile.ios.Ios;
import com.obvelor.lisa.mobile.ios.XcodeVersion;
import com.obvelor.lisa.mobile.ios.devices.IosDeviceSource;
import com.obvelor.lisa.mobile.ios.devices.impl.IosDeviceSourceXcode5Impl;
import com.obvelor.lisa.mobile.ios.devices.impl.IosDeviceSourceXcode6Impl;
import com.obvelor.lisa.mobile.ios.xcode.Xcode;
import com.obvelor.lisa.mobile.ios.xcode.XcodeFactory;
import com.obvelor.lisa.mobile.usb.UsbSource;
import com.obvelor.lisa.mobile.utils.OsUtils;
import com.obvelor.lisa.mobile.utils.model.SourceException;

public class IosImpl implements Ios {

	private IosDeviceSource deviceSource;
	private Xcode xcode;

	public IosImpl() {
	}

	@Override
	public synchronized IosDeviceSource getDeviceSource() throws SourceException {
		if (!OsUtils.isMac())
			return null;
		// This is non-null only after an earlier call found a supported version, so a failed
		// lookup is retried on the next call.
		if (deviceSource != null)
			return deviceSource;
		Xcode xcode = getXcode();
		XcodeVersion version = xcode.getVersion();
		if (version == null)
			throw new SourceException("Xcode is not available");
		// Codes 500 to 599 select the Xcode5 source and 600 to 699 the Xcode6 source; for example
		// 512 picks Xcode5 and 640 picks Xcode6.
		if (version.getCode() >= 500 && version.getCode() < 600) {
			deviceSource = new IosDeviceSourceXcode5Impl();
		} else if (version.getCode() >= 600 && version.getCode() < 700) {
			deviceSource = new IosDeviceSourceXcode6Impl();
		}
		// Any code outside 500 to 699, such as 700, leaves the field null, so this throws and
		// caches nothing.
		if (deviceSource == null)
			throw new SourceException(String.format("The Xcode version is not supported: %s", version.getName()));
		return deviceSource;
	}

	@Override
	public synchronized Xcode getXcode() {
		if (!OsUtils.isMac())
			return null;
		if (xcode == null) {
			xcode = XcodeFactory.INSTANCE.create();
		}
		return xcode;
	}

	@Override
	public synchronized void refresh() {
		xcode = null;
		deviceSource = null;
		Brew.INSTANCE.refresh();
		UsbSource.INSTANCE.clearCache();
	}

}
