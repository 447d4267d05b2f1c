/*
 * Static entry points for the data protocol: a FIN header check, message-type extraction through a
 * per-thread SwiftParser, session ID lookup, and FIN/XML conversion. Each conversion call builds a
 * new reformatter around a new FIN converter, because the reformatter holds its direction in a
 * field.
 */
package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;
import com.prowidesoftware.swift.io.parser.SwiftParser;
import com.prowidesoftware.swift.model.SwiftBlock2;
import com.prowidesoftware.swift.model.SwiftMessage;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SwiftDataProtocolHelper {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	private static final Logger log = Logger.getLogger(SwiftDataProtocolHelper.class);

	private static final ThreadLocal<SwiftParser> swiftParser = new ThreadLocal<SwiftParser>() {
		@Override
		protected SwiftParser initialValue() {
			return new SwiftParser();
		}
	};

	/**
	 * Matches a block 1 header at the start: application ID F, A or L, then a two-digit service
	 * ID, 12 word characters of address, a 4-digit session number and a 6-digit sequence number.
	 */
	private static final Pattern finPattern = Pattern.compile("^\\{1:[FAL]\\d{2}\\w{12}\\d{4}\\d{6}\\}");

	public static boolean isFin(String fin)
	{
		return fin == null ? false : finPattern.matcher(fin.trim()).find();
	}

	public static String getMessageType(String fin)
	{
    	if (StrUtil.isEmpty(fin)) {
    		return null;
    	}

    	try {
			SwiftParser parser = swiftParser.get();
			// The parser is reused within a thread, so its data is replaced on each call. Null is
			// returned for a message or block 2 that fails to parse, and for a read error, which
			// is logged.
			parser.setData(fin);
			SwiftMessage m = parser.message();
			if (m == null) {
				return null;
			}

			SwiftBlock2 sb2 = m.getBlock2();
			if (sb2 == null) {
				return null;
			}

			return sb2.getMessageType();
		} catch (IOException e) {
			log.error(ModuleVSE.resources.get("vse.SwiftDataProtocolHelper.parseError"), e);
			return null;
		}
	}

	public static String getSessionId(String xml)
	{
		SwiftDataProtocolStateful swiftStateful = new SwiftDataProtocolStateful(xml);
		return swiftStateful.getSessionId();
	}

	public static String swiftToXml(String swift)
	{
		SwiftDataProtocolConvertor swiftConvertor = new SwiftDataProtocolConvertorXML(new SwiftDataProtocolFINConvertor());
		return swiftConvertor.swiftToXml(swift);
	}

    public static String xmlToSwift(String xml)
    {
    	SwiftDataProtocolConvertor swiftConvertor = new SwiftDataProtocolConvertorXML(new SwiftDataProtocolFINConvertor());
    	return swiftConvertor.xmlToSwift(xml);
    }

}
