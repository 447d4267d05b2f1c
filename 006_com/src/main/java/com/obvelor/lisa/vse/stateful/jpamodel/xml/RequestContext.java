/*
 * Reads and writes one request as XML in two dialects. The verbose dialect uses full tag and
 * attribute names and indentation. The compact dialect uses short names, no indentation, and
 * leaves out default values. Reading starts when a parent calls createRequest on the opening tag,
 * and getNextContext then routes each child element to a context that fills part of that same
 * Request. Writing takes a Request, or loads one by id in a rolled-back transaction, and hands its
 * fields to the private writer for the chosen dialect.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Request;
import com.obvelor.lisa.vse.stateful.model.MatchTolerance;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public final class RequestContext extends DocumentParser.Context {

	/**
	 * Each element has a verbose and a compact spelling. Readers accept both, and each writer uses
	 * one set; the metadata and body names are the same ones ResponseContext uses.
	 */
	@NonNls
	private static final String REQUEST_TAG_VERBOSE = "request";
	@NonNls
	private static final String SCRIPT_TAG_VERBOSE = "matchScript";
	@NonNls
	private static final String ARGUMENTS_TAG_VERBOSE = "arguments";
	@NonNls
	private static final String ATTRIBUTES_TAG_VERBOSE = "attributes";
	@NonNls
	private static final String META_DATA_TAG_VERBOSE = "metaData";
	@NonNls
	private static final String BODY_TAG_VERBOSE = "body";
	@NonNls
	private static final String REQUEST_TAG_COMPACT = "rq";
	@NonNls
	private static final String SCRIPT_TAG_COMPACT = "ms";
	@NonNls
	private static final String ARGUMENTS_TAG_COMPACT = "ag";
	@NonNls
	private static final String ATTRIBUTES_TAG_COMPACT = "at";
	@NonNls
	private static final String META_DATA_TAG_COMPACT = "m";
	@NonNls
	private static final String BODY_TAG_COMPACT = "bd";

	/**
	 * Attribute names follow the same verbose/compact split as the tag names.
	 */
	@NonNls
	private static final String OPERATION_ATTR_VERBOSE = "operation";
	@NonNls
	private static final String MATCH_TOLERANCE_ATTR_VERBOSE = "matchTolerance";
	@NonNls
	private static final String DISABLE_MATCH_SCRIPT_ATTR_VERBOSE = "disableMatchScript";
	@NonNls
	private static final String OPERATION_ATTR_COMPACT = "op";
	@NonNls
	private static final String MATCH_TOLERANCE_ATTR_COMPACT = "tl";
	@NonNls
	private static final String DISABLE_MATCH_SCRIPT_ATTR_COMPACT = "dms";

	/**
	 * The tag name picks the dialect, and that dialect's attribute names are then read. Any other
	 * tag throws IllegalArgumentException naming it. In the verbose form the flag is true only for
	 * "true" in any case, so "TRUE" gives true and "yes" gives false.
	 */
	static Request createRequest(String reqTag, Attributes reqAtts) {
		if (REQUEST_TAG_VERBOSE.equals(reqTag)) {
			Request request = new Request();

			request.setOperation(reqAtts.getValue(OPERATION_ATTR_VERBOSE));
			// valueOf expects the exact enum constant name, which is what writeVerboseXML emits
			// through matchTolerance.name().
			request.setMatchTolerance(MatchTolerance.valueOf(reqAtts.getValue(MATCH_TOLERANCE_ATTR_VERBOSE)));
			request.setDisableMatchScript(
					"true".equalsIgnoreCase(reqAtts.getValue(DISABLE_MATCH_SCRIPT_ATTR_VERBOSE)));

			return request;
		}
		else if (REQUEST_TAG_COMPACT.equals(reqTag)) {
			Request request = new Request();

			request.setOperation(reqAtts.getValue(OPERATION_ATTR_COMPACT));

			// A missing tl leaves the new Request's own tolerance in place; the compact writer
			// omits tl when the tolerance is DEFAULT.
			String matchToleranceSpec = reqAtts.getValue(MATCH_TOLERANCE_ATTR_COMPACT);

			if (matchToleranceSpec != null)
				request.setMatchTolerance(MatchTolerance.valueOf(matchToleranceSpec));

			String disabledSpec = reqAtts.getValue(DISABLE_MATCH_SCRIPT_ATTR_COMPACT);

			// the compact writer marks a disabled match script with an empty attribute
			if (disabledSpec != null)
				request.setDisableMatchScript("".equalsIgnoreCase(disabledSpec));

			return request;
		}

		throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[] { reqTag }));
	}

	/**
	 * Copies every field into locals while the entity is managed. The finally block then rolls
	 * back and clears the shared manager, even when find or a getter throws. Output is written
	 * only after that, from the copied values.
	 */
	public static void writeXML(PrintWriter out, Long requestId) {
		JpaUtil.getVSEUtil().getEm().getTransaction().begin();
		String operation;
		MatchTolerance matchTolerance;
		String matchScript;
		boolean disableMatchScript;
		ParameterList arguments;
		ParameterList attributes;
		ParameterList metaData;
		String body;
		try {
			Request r = JpaUtil.getVSEUtil().getEm().find(Request.class, requestId);
		
			operation = r.getOperation();
			matchTolerance = r.getMatchTolerance();
			matchScript = r.getMatchScript();
			disableMatchScript = r.isDisableMatchScript();
			arguments = r.getArguments();
			attributes = r.getAttributes();
			metaData = r.getMetaData();
			body = r.getBody();
		} finally {
			// Rollback ends the read without writing anything, and clear detaches the loaded
			// Request before the next use of the shared manager.
			JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
			JpaUtil.getVSEUtil().getEm().clear();
		}
		writeXML(out, operation, matchTolerance, matchScript, disableMatchScript, arguments, attributes, metaData, body);
	}
	
	/**
	 * Same load, copy, rollback and clear sequence as the compact writeXML(PrintWriter, Long), but
	 * ends in the verbose writer at the given indent.
	 */
	public static void writeVerboseXML(PrintWriter out, Long requestId, int indent) {
		JpaUtil.getVSEUtil().getEm().getTransaction().begin();
		String operation;
		MatchTolerance matchTolerance;
		String matchScript;
		boolean disableMatchScript;
		ParameterList arguments;
		ParameterList attributes;
		ParameterList metaData;
		String body;
		try {
			Request r = JpaUtil.getVSEUtil().getEm().find(Request.class, requestId);
		
			operation = r.getOperation();
			matchTolerance = r.getMatchTolerance();
			matchScript = r.getMatchScript();
			disableMatchScript = r.isDisableMatchScript();
			arguments = r.getArguments();
			attributes = r.getAttributes();
			metaData = r.getMetaData();
			body = r.getBody();
		} finally {
			JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
			JpaUtil.getVSEUtil().getEm().clear();
		}
		writeVerboseXML(out, operation, matchTolerance, matchScript, disableMatchScript, arguments, attributes, metaData, body, indent);	
	}

	public static void writeVerboseXML(PrintWriter out, Request request, int indent) {
		writeVerboseXML(out, request.getOperation(), request.getMatchTolerance(), request.getMatchScript(), request.isDisableMatchScript(), request.getArguments(), request.getAttributes(), request.getMetaData(),
				request.getBody(), indent);
	}

	public static void writeXML(PrintWriter out, Request request) {
		writeXML(out, request.getOperation(), request.getMatchTolerance(), request.getMatchScript(), request.isDisableMatchScript(), request.getArguments(), request.getAttributes(), request.getMetaData(),
				request.getBody());
	}

	/**
	 * Writes all three attributes in insertion order, since LinkedHashMap keeps that order.
	 * Children go at indent + 2, so indent 4 puts them at 6. The match script is written only when
	 * non-empty, the three lists always in the order arguments, attributes, metaData, and the body
	 * only when non-null.
	 */
	private static void writeVerboseXML(PrintWriter out, String operation, MatchTolerance matchTolerance, String matchScript, boolean disableMatchScript, ParameterList arguments, ParameterList attributes,
			ParameterList metaData, String body, int indent) {
		Map<String, String> atts = new LinkedHashMap<String, String>();
		int nextIndent = indent + 2;

		XMLHelper.setAttr(atts, OPERATION_ATTR_VERBOSE, operation);
		XMLHelper.setAttr(atts, MATCH_TOLERANCE_ATTR_VERBOSE, matchTolerance.name());
		XMLHelper.setAttr(atts, DISABLE_MATCH_SCRIPT_ATTR_VERBOSE, disableMatchScript);
		XMLHelper.startTag(out, REQUEST_TAG_VERBOSE, atts, indent);

		if (!StrUtil.isEmpty(matchScript))
			XMLHelper.writeValue(out, SCRIPT_TAG_VERBOSE, matchScript, nextIndent);

		ParameterListContext.writeVerboseXML(out, ARGUMENTS_TAG_VERBOSE, arguments, nextIndent);
		ParameterListContext.writeVerboseXML(out, ATTRIBUTES_TAG_VERBOSE, attributes, nextIndent);
		ParameterListContext.writeVerboseXML(out, META_DATA_TAG_VERBOSE, metaData, nextIndent);

		if (body != null)
			XMLHelper.writeValue(out, BODY_TAG_VERBOSE, body, nextIndent);

		XMLHelper.endTag(out, REQUEST_TAG_VERBOSE, indent);
	}

	private static void writeXML(PrintWriter out, String operation, MatchTolerance matchTolerance, String matchScript, boolean disableMatchScript, ParameterList arguments, ParameterList attributes, ParameterList metaData,
			String body) {
		Map<String, String> atts = new LinkedHashMap<String, String>();

		XMLHelper.setAttr(atts, OPERATION_ATTR_COMPACT, operation);

		// tl is emitted only for a non-DEFAULT tolerance, so a DEFAULT, enabled request carries
		// just the op attribute.
		if (matchTolerance != MatchTolerance.DEFAULT)
			XMLHelper.setAttr(atts, MATCH_TOLERANCE_ATTR_COMPACT, matchTolerance.name());

		// An empty dms value marks the script as disabled, and createRequest reads that back as
		// true.
		if (disableMatchScript)
			XMLHelper.setAttr(atts, DISABLE_MATCH_SCRIPT_ATTR_COMPACT, "");

		XMLHelper.startTag(out, REQUEST_TAG_COMPACT, atts, 0);

		if (!StrUtil.isEmpty(matchScript))
			XMLHelper.writeValue(out, SCRIPT_TAG_COMPACT, matchScript, 0);

		ParameterListContext.writeXML(out, ARGUMENTS_TAG_COMPACT, arguments);
		ParameterListContext.writeXML(out, ATTRIBUTES_TAG_COMPACT, attributes);
		ParameterListContext.writeXML(out, META_DATA_TAG_COMPACT, metaData);

		if (body != null)
			XMLHelper.writeValue(out, BODY_TAG_COMPACT, body, 0);

		XMLHelper.endTag(out, REQUEST_TAG_COMPACT, 0);
	}

	/**
	 * The Request under construction, shared with every child context so each one fills part of
	 * the same object.
	 */
	private Request request;

	public RequestContext(Request request) {
		this.request = request;
	}

	/**
	 * The script and body contexts receive the whole Request. The three list contexts receive the
	 * Request's own list from the matching getter. Any other child name throws
	 * IllegalArgumentException.
	 */
	@Override
	protected DocumentParser.Context getNextContext(String name, Attributes atts) throws Exception {
		if (SCRIPT_TAG_VERBOSE.equals(name) || SCRIPT_TAG_COMPACT.equals(name))
			return new MatchScriptContext(request);
		else if (ARGUMENTS_TAG_VERBOSE.equals(name) || ARGUMENTS_TAG_COMPACT.equals(name))
			return new ParameterListContext(request.getArguments());
		else if (ATTRIBUTES_TAG_VERBOSE.equals(name) || ATTRIBUTES_TAG_COMPACT.equals(name))
			return new ParameterListContext(request.getAttributes());
		else if (META_DATA_TAG_VERBOSE.equals(name) || META_DATA_TAG_COMPACT.equals(name))
			return new ParameterListContext(request.getMetaData());
		else if (BODY_TAG_VERBOSE.equals(name) || BODY_TAG_COMPACT.equals(name))
			return new RequestBodyContext(request);

		throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", new String[] { name }));
	}

}
