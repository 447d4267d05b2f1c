/*
 * Contract for two-way conversion between FIN text and XML; one implementation can wrap another.
 */
package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;

public interface SwiftDataProtocolConvertor {

	@NonNls
    public static final String copyrightNotice = "Copyright 2014 Sample Vendor Ltd.  All rights reserved";

	public String swiftToXml(String swift);

	public String xmlToSwift(String xml);

}
