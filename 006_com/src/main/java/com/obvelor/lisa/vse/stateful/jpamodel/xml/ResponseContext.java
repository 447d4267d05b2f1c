/*
 * Reads and writes one recorded response as XML in the same verbose and compact dialects as
 * RequestContext. createResponse builds a Response from the opening tag's attributes, and
 * getNextContext routes its metadata and body children to contexts that fill it. The writers take
 * a Response, or load one by id in a rolled-back transaction, and emit the think-time and binary
 * attributes, the metadata list and the body.
 */
package com.obvelor.lisa.vse.stateful.jpamodel.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.jpamodel.Response;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;

public final class ResponseContext extends DocumentParser.Context {

	@NonNls
	private static final String RESPONSE_TAG_VERBOSE = "response";
	@NonNls
	private static final String META_DATA_TAG_VERBOSE = "metaData";
	@NonNls
	private static final String BODY_TAG_VERBOSE = "body";
	@NonNls
	private static final String RESPONSE_TAG_COMPACT = "rp";
	@NonNls
	private static final String META_DATA_TAG_COMPACT = "m";
	@NonNls
	private static final String BODY_TAG_COMPACT = "bd";

	@NonNls
	private static final String THINK_TIME_ATTR_VERBOSE = "thinkTime";
	@NonNls
	private static final String BINARY_ATTR_VERBOSE = "binary";
	@NonNls
	private static final String THINK_TIME_ATTR_COMPACT = "t";
	@NonNls
	private static final String BINARY_ATTR_COMPACT = "bin";

	/**
	 * Both dialects store the think-time text as given, which is null when absent. binary is true
	 * only for "true" in any case. A tag other than response or rp throws
	 * IllegalArgumentException.
	 */
	static final Response createResponse(String reqTag, Attributes reqAtts) {
		if (RESPONSE_TAG_VERBOSE.equals(reqTag)) {
			Response response = new Response();

			response.setThinkTimeSpec(reqAtts.getValue(THINK_TIME_ATTR_VERBOSE));
			response.setBinary("true".equalsIgnoreCase(reqAtts.getValue(BINARY_ATTR_VERBOSE)));

			return response;
		}
		else if (RESPONSE_TAG_COMPACT.equals(reqTag)) {
			Response response = new Response();

			response.setThinkTimeSpec(reqAtts.getValue(THINK_TIME_ATTR_COMPACT));
			response.setBinary("true".equalsIgnoreCase(reqAtts.getValue(BINARY_ATTR_COMPACT)));

			return response;
		}

		throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.BodyContext.str.0", new String[] { reqTag }));
	}

	/**
	 * Fields are copied while the entity is managed, and the transaction is rolled back and the
	 * manager cleared even on failure. The compact writer runs only afterwards.
	 */
	public static final void writeXML(PrintWriter out, Long responseId) {
		JpaUtil.getVSEUtil().getEm().getTransaction().begin();
		String thinkTimeSpec;
		boolean binary;
		ParameterList metaData;
		String body;
		try {
			Response r = JpaUtil.getVSEUtil().getEm().find(Response.class, responseId);
		
			thinkTimeSpec = r.getThinkTimeSpec();
			binary = r.isBinary();
			metaData = r.getMetaData();
			body = r.getBody();
		} finally {
			JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
			JpaUtil.getVSEUtil().getEm().clear();
		}
		writeXML(out, thinkTimeSpec, binary, metaData, body);
	}
	/**
	 * Defaults the response element to indent 4, which puts its children at 6.
	 */
	public static final void writeVerboseXML(PrintWriter out, Long responseId) {
		writeVerboseXML(out, responseId, 4);
	}
	public static final void writeVerboseXML(PrintWriter out, Long responseId, int indent) {
		JpaUtil.getVSEUtil().getEm().getTransaction().begin();
		String thinkTimeSpec;
		boolean binary;
		ParameterList metaData;
		String body;
		try {
			Response r = JpaUtil.getVSEUtil().getEm().find(Response.class, responseId);
		
			thinkTimeSpec = r.getThinkTimeSpec();
			binary = r.isBinary();
			metaData = r.getMetaData();
			body = r.getBody();
		} finally {
			JpaUtil.getVSEUtil().getEm().getTransaction().rollback();
			JpaUtil.getVSEUtil().getEm().clear();
		}
		writeVerboseXML(out, thinkTimeSpec, binary, metaData, body, indent);
	}

	public static final void writeVerboseXML(PrintWriter out, Response response, int indent) {
		writeVerboseXML(out, response.getThinkTimeSpec(), response.isBinary(), response.getMetaData(), response.getBody(), indent);
	}

	public static final void writeXML(PrintWriter out, Response response) {
		writeXML(out, response.getThinkTimeSpec(), response.isBinary(), response.getMetaData(), response.getBody());
	}

	/**
	 * Unlike the request writer, this one sets both attributes and writes the body element without
	 * checking for null.
	 */
	private static final void writeVerboseXML(PrintWriter out, String thinkTimeSpec, boolean binary, ParameterList metaData, String body, int indent) {
		Map<String, String> atts = new LinkedHashMap<String, String>();
		int nextIndent = indent + 2;

		XMLHelper.setAttr(atts, THINK_TIME_ATTR_VERBOSE, thinkTimeSpec);
		XMLHelper.setAttr(atts, BINARY_ATTR_VERBOSE, binary);
		XMLHelper.startTag(out, RESPONSE_TAG_VERBOSE, atts, indent);

		ParameterListContext.writeVerboseXML(out, META_DATA_TAG_VERBOSE, metaData, nextIndent);
		XMLHelper.writeValue(out, BODY_TAG_VERBOSE, body, nextIndent);
		XMLHelper.endTag(out, RESPONSE_TAG_VERBOSE, indent);
	}

	/**
	 * The think time is always passed to setAttr, but bin is added only for binary responses. A
	 * non-binary response therefore has no bin attribute, and createResponse reads that absence as
	 * false.
	 */
	private static final void writeXML(PrintWriter out, String thinkTimeSpec, boolean binary, ParameterList metaData, String body) {
		Map<String, String> atts = new LinkedHashMap<String, String>();

		XMLHelper.setAttr(atts, THINK_TIME_ATTR_COMPACT, thinkTimeSpec);

		if (binary)
			XMLHelper.setAttr(atts, BINARY_ATTR_COMPACT, binary);

		XMLHelper.startTag(out, RESPONSE_TAG_COMPACT, atts, 0);

		ParameterListContext.writeXML(out, META_DATA_TAG_COMPACT, metaData);
		XMLHelper.writeValue(out, BODY_TAG_COMPACT, body, 0);
		XMLHelper.endTag(out, RESPONSE_TAG_COMPACT, 0);
	}

	/**
	 * The Response being filled; the metadata and body child contexts both work on this object.
	 */
	private Response response;

	public ResponseContext(Response response) {
		this.response = response;
	}

	/**
	 * Accepts only metaData/m and body/bd. Metadata fills the Response's own list, and the body
	 * goes to a BodyContext on the Response. Anything else throws IllegalArgumentException.
	 */
	@Override
	protected DocumentParser.Context getNextContext(String name, Attributes atts) throws Exception {
		if (META_DATA_TAG_VERBOSE.equals(name) || META_DATA_TAG_COMPACT.equals(name))
			return new ParameterListContext(response.getMetaData());
		else if (BODY_TAG_VERBOSE.equals(name) || BODY_TAG_COMPACT.equals(name))
			return new BodyContext(response);

		throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.vse.stateful.jpamodel.xml.ParameterListContext.str.8", new String[] { name }));
	}

}
