/*
 * Delegates both directions to the Prowide ConversionService and keeps one service per thread, so
 * concurrent threads each use their own instance. Null or empty input returns null without
 * reaching the service.
 */
package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;
import com.prowidesoftware.swift.io.ConversionService;

public class SwiftDataProtocolFINConvertor implements SwiftDataProtocolConvertor {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	// one ConversionService per thread
	private static final ThreadLocal<ConversionService> conversionService = new ThreadLocal<ConversionService>() {
	    @Override
	    protected ConversionService initialValue() {
	        return new ConversionService();
	    }
	};

	@Override
	public String swiftToXml(String swift)
	{
		if (StrUtil.isEmpty(swift)) {
			return null;
		}
		return conversionService.get().getXml(swift);
	}

	@Override
	public String xmlToSwift(String xml)
	{
		if (StrUtil.isEmpty(xml)) {
			return null;
		}
		return conversionService.get().getFIN(xml);
	}

}
