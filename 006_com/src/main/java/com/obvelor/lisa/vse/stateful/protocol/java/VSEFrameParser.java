package com.obvelor.lisa.vse.stateful.protocol.java;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Converts between VSE frames and the Request and Response model, and between response bodies and
 * the XML wrapped in the lisa.vse.java.response tags.
 */
public class VSEFrameParser {

	@NonNls
	private static final String LISA_VSE_JAVA_RESPONSE_ARG = "lisa.vse.java.response.arg";

	@NonNls
	private static final String LISA_VSE_JAVA_RESPONSE_ARGS = "lisa.vse.java.response.args";

	@NonNls
	private static final String LISA_VSE_JAVA_RESPONSE_RESULT = "lisa.vse.java.response.result";

	@NonNls
	private static final String LISA_VSE_JAVA_RESPONSE = "lisa.vse.java.response";
	public static final String LISA_VSE_JAVA_RESPONSE_START_TAG = "<" + LISA_VSE_JAVA_RESPONSE + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_END_TAG = "</" + LISA_VSE_JAVA_RESPONSE + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_RESULT_START_TAG = "<" + LISA_VSE_JAVA_RESPONSE_RESULT + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_RESULT_END_TAG = "</" + LISA_VSE_JAVA_RESPONSE_RESULT + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_ARGS_START_TAG = "<" + LISA_VSE_JAVA_RESPONSE_ARGS + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_ARGS_END_TAG = "</" + LISA_VSE_JAVA_RESPONSE_ARGS + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_ARG_START_TAG = "<" + LISA_VSE_JAVA_RESPONSE_ARG + ">";
	public static final String LISA_VSE_JAVA_RESPONSE_ARG_END_TAG = "</" + LISA_VSE_JAVA_RESPONSE_ARG + ">";
	@NonNls
	public static final String	NO_HIJACK		= "return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;";
	@NonNls
	public static final String	NO_MATCH		= "return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;";


	private static final Logger log = LoggerFactory.getLogger(VSEFrameParser.class);

	/**
	 * Creates a request based on the VSEFrame. Logic is as follows
	 * <ol>
	 * <li>the operation is simply the operation specified by the frame. If this is one is not provided, the operation 
	 * is [class name].[method name], where class name is derived from the full name of the class in the VSEFrame 
	 * (everything after the last period, unless the name contains a colon).</li>
	 * <li>the session id is used if present and not blank or "null"; otherwise the source id is used.
	 * A session id of "-1" leaves the request stateless.</li>
	 * <li>arguments are parsed from XML provided in the frame.</li>
	 * </ol>
	 * 
	 * @param frame
	 * @return Generates a "Request" object based on values in {@code frame}
	 */
	public static Request makeRequestFromFrame(VSEFrame frame) {
		return makeRequestFromFrame(frame, false);
	}

	/**
	 * Same as {@link #makeRequestFromFrame(VSEFrame)}, but when {@code forceStateless}
	 * is true no session key is put into the request meta data.
	 * 
	 * @param frame
	 * @param forceStateless
	 * @return
	 */
	@NonNls
	public static Request makeRequestFromFrame(VSEFrame frame, boolean forceStateless) {
		Request request = new Request();

		String operation = frame.getOperation();
		if (StrUtil.isEmpty(operation)) {
			String className = frame.getClassName();
			if (className == null) {
				className = "";
			} else if (!className.contains(":"))
				className = className.substring(className.lastIndexOf(".") + 1);

			request.setOperation(className + "." + frame.getMethod());
		} else {
			request.setOperation(operation);
		}

		String sessionId = frame.getSessionId();
		// The literal text "null", as well as null or blank, falls back to the source id.
		if (sessionId == null || "null".equals(sessionId) || sessionId.trim().length() <= 0) {
			sessionId = frame.getSourceId();
		} else {
			sessionId = sessionId.trim();
		}
		// Removing the key as well keeps a stateless request from carrying a session key already
		// in the meta data.
		if (sessionId != null && !sessionId.equals("-1") && !forceStateless)
			request.getMetaData().put("lisa.vse.session.key", sessionId);
		else {
			request.getMetaData().removeParameter("lisa.vse.session.key");
		}

		String[] frameArgs = frame.getArgumentsXML();
		for (int i = 0; i < frameArgs.length; i++) {
			String arg = frameArgs[i];
			if (arg != null) {
				// Each argument gets its own prefix, so the second argument's "name" element
				// becomes "arg1_name".
				ParameterList pl = parseArgumentXml(arg, "arg" + i + "_");
				request.getArguments().addAll(pl);
			} else {
				// A null argument is stored under "arg" plus its index with the text "null", with
				// no trailing underscore, unlike parsed arguments.
				request.getArguments().addParameter(new Parameter("arg" + i, "null"));
			}
		}
		return request;
	}


	/**
	 * Parses the {@code frame} into a response. The response result and 
	 * arguments are in the response body, in XML wrapped with the
	 * {@code lisa.vse.java.response} tags.
	 * 
	 * @param frame
	 * @return
	 */
	@NonNls
	public static Response makeResponseFromFrame(VSEFrame frame) {
		Response resp = new Response();
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw);) {
			XStream xStream = new XStream(new DomDriver());
			XMLUtils.streamOpenTag(pw, LISA_VSE_JAVA_RESPONSE);
			String result = frame.getResultXML();
			if (result != null) {
				XMLUtils.streamOpenTag(pw, LISA_VSE_JAVA_RESPONSE_RESULT);
				pw.println(result.trim());
				XMLUtils.streamCloseTag(pw, LISA_VSE_JAVA_RESPONSE_RESULT);
			} else {
				VSEFrameParser.log.error("Internal bug: an unexpected NULL value was returned by the VSEFrame.getResultXML method.");
			}
			Object[] values = frame.getArgumentsXML();
			// When the second argument array has a null slot, the matching object from the first
			// array is serialized with XStream instead; this assumes both arrays line up by index.
			String[] args = frame.getArgumentsXML2();
			if ((args != null) && (args.length > 0)) {
				XMLUtils.streamOpenTag(pw, LISA_VSE_JAVA_RESPONSE_ARGS);
				for (int i = 0; i < args.length; i++) {
					String arg = args[i];
					if (arg != null) {
						XMLUtils.streamOpenTag(pw, LISA_VSE_JAVA_RESPONSE_ARG);
						pw.println(arg);
						XMLUtils.streamCloseTag(pw, LISA_VSE_JAVA_RESPONSE_ARG);
					} else {
						XMLUtils.streamOpenTag(pw, LISA_VSE_JAVA_RESPONSE_ARG);
						pw.printf("%s%s", xStream.toXML(values[i]), System.lineSeparator());
						XMLUtils.streamCloseTag(pw, LISA_VSE_JAVA_RESPONSE_ARG);
					}
				}
				XMLUtils.streamCloseTag(pw, LISA_VSE_JAVA_RESPONSE_ARGS);
			}
			XMLUtils.streamCloseTag(pw, LISA_VSE_JAVA_RESPONSE);

			resp.setBody(sw.toString());
			resp.setBinary(false);
		}
		// Clock duration is divided by one million, so 2500000 becomes a think time of "2".
		resp.setThinkTimeSpec(String.valueOf(frame.getClockDuration() / 1000000L));
		return resp;
	}

	
	/**
	 * Given an xml string that represents a single node, we create a parameter list, using 
	 * the {@code prefix} to name each element. For example, given:
	 * <person><name>anothername</name><age>12</age></person>
	 * the parameters list would have
	 * prefix_name -> anothername
	 * prefix_age -> 12
	 * 
	 * The top level node name is treated as an object and is ignored. Nested elements are 
	 * handled recursively, with the parent's name appended to the prefix. 
	 * 
	 * Sibling elements that share a name get an auto increment number appended to their name.
	 * 
	 * @param xml An xml string that represents a single node
	 * @param prefix The prefix for the parameter name for key and value. 
	 * @return Returns a ParameterList with the key and value from elements in {@code xml},
	 *         or null if the xml could not be parsed
	 */
	@NonNls
	public static ParameterList parseArgumentXml(String xml, String prefix) {
		try {
			// Strips any run of non-word characters before the first "<", so leading stray
			// characters do not stop the parse.
			xml = xml.trim().replaceFirst("^([\\W]+)<","<");
			Document doc = XMLUtils.openXMLDocFromStrBuffer(xml);
			Element elem = doc.getDocumentElement();
			return parseElementToParameterList(elem, prefix);
		} catch (IOException e) {
			log.error("VSEFrameParser.parseArgumentXML - parsing {} and got exception {}", xml, e);
			return null;
		} catch (SAXException e) {
			log.error("VSEFrameParser.parseArgumentXML - parsing {} and got exception {}", xml, e);
			return null;
		}
	}

	/**
	 * @param parent
	 * @param prefix
	 * @return
	 */
	static ParameterList parseElementToParameterList(Node parent, String prefix) {
		ParameterList returnVal = new ParameterList();
		List<Node> children = XMLUtils.getChildNodeList(parent, true);
		Map<String,MutableInt> duplicateNames = findDuplicateNames(children);

		for (Node node : children) {
			// An element with more than one child node is treated as nested and flattened with
			// recursion; an element with a single text child becomes one parameter.
			boolean hasChildNodes = node.getNodeType() ==  Node.ELEMENT_NODE && node.getChildNodes().getLength() > 1;
			// periods are not tolerated in parameter names -- convert to underscores
			String newName = prefix + node.getNodeName().replace('.', '_');
			// Duplicate lookup uses the raw node name, before periods are replaced, matching the
			// keys from findDuplicateNames.
			MutableInt c = duplicateNames.get(node.getNodeName());
			if (c != null)  {
				// Numbering of siblings sharing a name starts at zero, so two "item" elements give
				// "prefix_item_0" and "prefix_item_1"; a name that appears once gets no number.
				newName = newName + "_" +c.intValue();
				c.increment();
			}
			if (!hasChildNodes) {
				Parameter p = new Parameter(newName, node.getTextContent());
				returnVal.addParameter(p);
			} else {
				returnVal.addAll(parseElementToParameterList(node, newName + "_"));
			}
		}
		return returnVal;
	}

	static Map<String, MutableInt> findDuplicateNames(List<Node> children) {
		Map<String, MutableInt> returnVal =  new HashMap<>();
		List<String> names = new ArrayList<>();
		for (Node node : children) {
			String nodeName = node.getNodeName();
			// Only names seen at least twice get a counter, and the counter is created once, at
			// zero.
			if (names.contains(nodeName) && !returnVal.containsKey(nodeName)) {
				returnVal.put(nodeName, new MutableInt());
			}
			names.add(nodeName);
		}
		return returnVal;
	}

	/**
	 * Parses {@code body} and adds the result and arguments to {@code frame}.
	 * <ul>
	 * <li>If not xml, then {@code body} is set as the frame's code and the frame is set to use code.</li>
	 * <li>If xml but not wrapped with our wrapper start tag, {@code body} is the result xml.</li>
	 * <li>If wrapped, then we have a result tag and the xml for each of our arguments in
	 * the wrapper. We split them out and then add the result and arguments to the frame.
	 * </li>
	 * </ul>
	 * 
	 * @param body
	 * @param frame
	 */
	public static void parseResponseBodyIntoFrame(String body, VSEFrame frame) {
		if (StrUtil.isEmpty(body) ) {
			return;
		}
		// set it to use code logic.
		if (!body.trim().startsWith("<")) {
			frame.setUseCode(true);
			frame.setCode(body);
			return;
		}
		// it's an xml string that isn't correctly wrapped..
		if (!body.trim().startsWith(LISA_VSE_JAVA_RESPONSE_START_TAG)) {
			frame.setResultXML(body);
			return;
		}
		// A missing or out-of-order result tag yields an empty result rather than null.
		frame.setResultXML(StrUtil.safeString(parseResultXmlFromResponse(body), ""));
		frame.setArgumentsXML2(parseArgumentsXmlFromResponse(body));
	}

	private static String parseResultXmlFromResponse(String body) {
		String resultXml = getEverythingBetweenTags(body, LISA_VSE_JAVA_RESPONSE_RESULT_START_TAG, LISA_VSE_JAVA_RESPONSE_RESULT_END_TAG);
		resultXml = trimFirstAndLastNewlineCharacter(resultXml);
		return resultXml;
	}


	private static String[] parseArgumentsXmlFromResponse(String body) {
		List<String> args = new ArrayList<>();
		int argEndIndex;
		// Each pass cuts the body after the first argument end tag, so arguments come out in
		// document order; the loop ends when either tag is missing.
		while(body.indexOf(LISA_VSE_JAVA_RESPONSE_ARG_START_TAG) > -1	&& ((argEndIndex = body.indexOf(LISA_VSE_JAVA_RESPONSE_ARG_END_TAG)) > -1)) {
			String eachArg = getEverythingBetweenTags(body, LISA_VSE_JAVA_RESPONSE_ARG_START_TAG, LISA_VSE_JAVA_RESPONSE_ARG_END_TAG);		
			eachArg = trimFirstAndLastNewlineCharacter(eachArg);
			args.add(eachArg);
			body = body.substring(argEndIndex + LISA_VSE_JAVA_RESPONSE_ARG_END_TAG.length());
		}
		String[] result = new String[args.size()];
		return args.toArray(result);

	}

	/**
	 * getEverything Between Tags
	 * @param body
	 * @param startTag
	 * @param endTag
	 * @return Returns {@code body} unchanged if it or either tag is null or empty; returns an empty string if
	 *         either tag is not part of body, or they are not in the correct order
	 */
	private static String getEverythingBetweenTags(String body, String startTag, String endTag) {
		if ((StrUtil.isEmpty(body)) || (StrUtil.isEmpty(startTag)) || (StrUtil.isEmpty(endTag))) {
			return body;
		}
		int startIndex = body.indexOf(startTag);
		int endIndex = body.indexOf(endTag);
		// Only the first occurrence of each tag is used; an end tag before the start tag gives an
		// empty string.
		if ((startIndex == -1) || (endIndex == -1) || (endIndex <= startIndex)) {
			return "";
		}
		int endOfStartTag = startIndex + startTag.length();
		return body.substring(endOfStartTag, endIndex);
	}

	/**
	 * Trim first and last newline character. Returns an empty string if nothing 
	 * is left after trimming.
	 * @param text
	 * @return
	 */
	private static String trimFirstAndLastNewlineCharacter(String text) {
		if (StrUtil.isEmpty(text)) {
			return text;
		}
		int startIndex = 0;
		// At most one line break is removed at each end, in either order of carriage return and
		// line feed, since the wrapper writes each value on its own line.
		if (text.startsWith("\r\n")) {
			startIndex = 2;
		} else if (text.startsWith("\n\r")) {
			startIndex = 2;
		} else if (text.startsWith("\n")) {
			startIndex = 1;
		} else if (text.startsWith("\r")) {
			startIndex = 1;
		}
		int endIndex = text.length();
		if (text.endsWith("\r\n")) {
			endIndex -= 2;
		} else if (text.endsWith("\n\r")) {
			endIndex -= 2;
		} else if (text.endsWith("\n")) {
			endIndex -= 1;
		} else if (text.endsWith("\r")) {
			endIndex -= 1;
		}
		// A text made of only one line break, such as "\r\n", leaves nothing and gives an empty
		// string.
		if (endIndex <= startIndex) {
			return "";
		}
		return text.substring(startIndex, endIndex);
	}

}
