package com.obvelor.lisa.vse.stateful.protocol.edi;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

/**
 * Small definitions for our EdiTypes
 */
public class EDIUtils {

	public enum EdiType {
		NON_EDI, X12, HL7
	};

	@NonNls
	public static final String X12 = "ISA*";
	@NonNls
	public static final String X12_END = "IEA*";
	@NonNls
	public static final String X12_END2 = "~";
	@NonNls
	public static final String X12_XML = "<interchange Standard=\"ANSI X.12\"";
	@NonNls
	public static final String HL7 = "MSH|";

	/**
	 * Determines what kind of EDI this thing is. The EDI may need to be changed
	 * later in the editor panel. Just a minor attempt to get an edi type for
	 * the Editor. This should not be the primary way of determining EDI types.
	 */
	public static EdiType looksLikeEDI(String text) {
		if (StrUtil.isEmpty(text))
			return EdiType.NON_EDI;

		// Trimming lets leading and trailing whitespace or newlines pass the start and end checks.
		text = text.trim();

		boolean x12Found1 = text.startsWith(X12);
		boolean x12Found2 = text.contains(X12_END);
		boolean x12Found3 = text.endsWith(X12_END2);

		// All three markers are needed: a leading ISA, an IEA trailer somewhere, and a final "~"
		// terminator.
		if (x12Found1 && x12Found2 && x12Found3)
			return EdiType.X12;

		boolean hl7Found1 = text.startsWith(HL7);
		/*
		 * HL7 is recognized only by its leading MSH segment.
		 */
		if (hl7Found1)
			return EdiType.HL7;

		return EdiType.NON_EDI;
	}

	/**
	 * Determines if looks like edi when edi is in XML format.
	 */
	public static EdiType looksLikeEDIAsXML(String text) {

		if (StrUtil.isEmpty(text))
			return EdiType.NON_EDI;

		text = text.trim();

		// Only X12 is recognised in XML form, so HL7 XML returns NON_EDI.
		boolean x12Found = text.contains(X12_XML);

		if (x12Found)
			return EdiType.X12;

		return EdiType.NON_EDI;
	}

}
