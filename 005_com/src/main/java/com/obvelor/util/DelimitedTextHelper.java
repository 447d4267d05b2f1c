/*
 * Converts delimited text in several layouts (name-value pairs, delimited values, fixed-width
 * columns, whitespace-separated, line-separated and regex-matched tokens) into a flat XML payload,
 * and turns such payloads back into text. Field names come by position from a names file read by
 * fileToList, falling back to val1, val2 and so on. The map-based paths collect tokens in an
 * insertion-ordered map that mapToXml writes through MapEntryConverter, so element order follows
 * token order. The whitespace, line and regex paths also store the separators in attributes, so
 * the matching xmlTo... method can rebuild the original text. Each xmlTo... method walks the
 * root's child elements in document order, and any exception inside it is logged and rethrown as a
 * RuntimeException.
 */
package com.obvelor.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.OrderedMap;
import org.apache.commons.collections.OrderedMapIterator;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DelimitedTextHelper {
	private static Log log = LogFactory.getLog(DelimitedTextHelper.class);

	// regex-delimited string related
	private static final String CHARS_AFTER_ATTR = "charsAfter";
	private static final String CHARS_BEFORE_ATTR = "charsBefore";
	// line-delimited string related
	private static final String LINE_DELIMITER_AFTER_LAST_TOKEN_ATTR = "lineDelimiterAfterLastToken";
	private static final String LINE_DELIMITER_ATTR = "lineDelimiter";
	// space-delimited string related
	private static final String SPACE_AFTER_ATTR = "spaceAfter";
	/**
	 * Hold whitespace counts, as decimal strings, written by spaceDelimitedStringToXml and read
	 * back by xmlToSpaceDelimitedString.
	 */
	private static final String SPACE_BEFORE_ATTR = "spaceBefore";

	/**
	 * Splits into name-value pairs via nvStringToMap and writes each pair as an element named
	 * after the name, so every name must be a legal XML element name.
	 */
	public static String nvStringToXml(String delimitedString, String tokenDelimiter, String nameValueDelimiter) {
		return mapToXml(nvStringToMap(delimitedString, tokenDelimiter, nameValueDelimiter));
	}

	/**
	 * Same as nvStringToXml except that names come from the names file; see valuesStringToMap for
	 * how tokens pair with names.
	 */
	public static String valuesStringToXml(String delimitedString, String tokenDelimiter, String fieldNamesPath) throws IOException {
		return mapToXml(valuesStringToMap(delimitedString, tokenDelimiter, fieldNamesPath));
	}

	/**
	 * Cuts the string into fixedWidth-wide columns via fixedWidthStringToMap; the values are
	 * trimmed, so their padding is not kept in the XML.
	 */
	public static String fixedWidthStringToXml(String delimitedString, int fixedWidth, String fieldNamesPath) throws IOException {
		return mapToXml(fixedWidthStringToMap(delimitedString, fixedWidth, fieldNamesPath));
	}

	/**
	 * Builds the payload DOM directly instead of going through a map, so each element can carry
	 * spaceBefore and the last one spaceAfter, which xmlToSpaceDelimitedString uses to restore the
	 * exact spacing.
	 */
	public static String spaceDelimitedStringToXml(String delimitedString, String fieldNamesPath) throws IOException, ParserConfigurationException {
		String xml = null;

		// Only logs; the conversion continues either way.
		if(!StringUtils.isAsciiPrintable(delimitedString)) log.warn("The string: '" + delimitedString + "' contains non-ascii characters, which are not supported by this DataProtocol");

		int delimitedStringLength = delimitedString.length();

		List<String> names = fileToList(fieldNamesPath);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element payloadRoot = doc.createElement("payload");
		doc.appendChild(payloadRoot);

		// split with no separator argument splits on whitespace and drops empty tokens, so the
		// runs of whitespace vanish here and are recovered below from character positions.
		String tokens[] = StringUtils.split(delimitedString);

		Element nameElement = null;
		String name = null;
		String value = null;
		int spaceBefore = 0;
		int spaceAfter = 0;
		int valueIndex = 0;
		int substringStart = 0;
		int valueLength = 0;
		String valueWithSpaces = null;
		for(int i=0; i<tokens.length; i++) {
			value = tokens[i];
			name = (names != null && names.size() > i ? names.get(i) : "val" + String.valueOf(i+1));

			// get chars before
			valueIndex = StringUtils.indexOf(delimitedString, value, substringStart);
			// Searching from substringStart, the end of the previous token, keeps a repeated value
			// from matching an earlier occurrence. Example for "  ab   cd  ": ab is found at 2,
			// valueWithSpaces is "  ab", so spaceBefore is 2 and substringStart becomes 4; cd is
			// found at 7, valueWithSpaces is "   cd", spaceBefore is 3 and substringStart becomes
			// 9.
			valueLength = value.length();
			valueWithSpaces = StringUtils.substring(delimitedString, substringStart, valueIndex + valueLength);

			// The slice starts right after the previous token and holds only whitespace before the
			// value, so the first index of the value equals the length of that whitespace.
			spaceBefore = StringUtils.indexOf(valueWithSpaces, value);
			substringStart = valueIndex + valueLength;

			nameElement = doc.createElement(name);
			nameElement.setTextContent(value);
			nameElement.setAttribute(SPACE_BEFORE_ATTR, String.valueOf(spaceBefore));

			// Only the last element gets spaceAfter; in the example above it is 11 - 9 = 2
			// trailing spaces.
			if(i == (tokens.length-1)) {
				spaceAfter = delimitedStringLength - substringStart;
				nameElement.setAttribute(SPACE_AFTER_ATTR, String.valueOf(spaceAfter));
			}

			payloadRoot.appendChild(nameElement);
		}

		xml = XMLUtils.xmlPrettyFormatter(doc);

		return xml;
	}

	/**
	 * Splits on line breaks via lineDelimitedStringToMap, then reparses the generated XML to add
	 * the separator attributes to the root element.
	 */
	public static String lineDelimitedStringToXml(String delimitedString, String fieldNamesPath) throws Exception {
		String xml = mapToXml(lineDelimitedStringToMap(delimitedString, fieldNamesPath));

		/**
		 * record the line delimiter ("\r\n" or "\n" if present, otherwise "\r") and whether the
		 * string ends with a newline, so the original text can be rebuilt from the xml
		 */
		String lineDelimiter = null;

		// The two-character form is checked first because a string with \r\n also contains both \n
		// and \r.
		if(StringUtils.contains(delimitedString, "\r\n")) {
			lineDelimiter = "\r\n";
		} else if(StringUtils.contains(delimitedString, "\n")) {
			lineDelimiter = "\n";
		} else if(StringUtils.contains(delimitedString, "\r")) {
			lineDelimiter = "\r";
		}

		// determine if the string ends with a newline
		boolean lineDelimiterAfterLastToken = (StringUtils.lastIndexOf(delimitedString, "\n") == (delimitedString.length()-1));

		// lineDelimiterAfterLastToken is true when the last character is \n, which covers both
		// \r\n and \n endings. Example: "a\r\nb\r\n" gives elements a and b with lineDelimiter
		// \r\n and true, which xmlToLineDelimitedString turns back into the same text.
		Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, null);
		Element root = doc.getDocumentElement();
		root.setAttribute(LINE_DELIMITER_ATTR, lineDelimiter);
		root.setAttribute(LINE_DELIMITER_AFTER_LAST_TOKEN_ATTR, String.valueOf(lineDelimiterAfterLastToken));

		xml = XMLUtils.xmlPrettyFormatter(doc);

		return xml;
	}

	/**
	 * The pattern describes the tokens themselves, not the separators: every match becomes an
	 * element, the text between matches goes into charsBefore, and anything after the last match
	 * goes into charsAfter.
	 */
	public static String regexDelimitedStringToXml(String delimitedString, String pattern, String fieldNamesPath) throws IOException, ParserConfigurationException {
		Pattern patternObj = Pattern.compile(pattern);
		Matcher matcher = patternObj.matcher(delimitedString);

		List<String> tokens = new ArrayList<String>();
		String token = null;
		// All matches are collected first so the loop below knows which one is last.
		while(matcher.find()) {
			token = matcher.group();
			tokens.add(token);
		}

		int delimitedStringLength = delimitedString.length();

		List<String> names = fileToList(fieldNamesPath);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element payloadRoot = doc.createElement("payload");
		doc.appendChild(payloadRoot);

		Element nameElement = null;
		String name = null;
		String value = null;
		String charsBefore = null;
		String charsAfter = null;
		int valueIndex = 0;
		int substringStart = 0;
		int valueLength = 0;
		String valueWithSpaces = null;
		for(int i=0; i<tokens.size(); i++) {
			value = tokens.get(i);
			name = (names != null && names.size() > i ? names.get(i) : "val" + String.valueOf(i+1));

			// get chars before
			valueIndex = StringUtils.indexOf(delimitedString, value, substringStart);
			// Example with pattern \d+ on "x12, 34!": 12 is found at 1, valueWithSpaces is "x12",
			// charsBefore is "x" and substringStart becomes 3; 34 is found at 5, charsBefore is ",
			// " and substringStart becomes 7; charsAfter is then "!".
			valueLength = value.length();
			valueWithSpaces = StringUtils.substring(delimitedString, substringStart, valueIndex + valueLength);

			// Removes the value from the end of the slice, leaving only the gap since the previous
			// match; the first gap starts at index 0.
			charsBefore = StringUtils.substring(valueWithSpaces, 0, valueWithSpaces.length() - valueLength);
			substringStart = valueIndex + valueLength;

			nameElement = doc.createElement(name);
			nameElement.setTextContent(value);
			nameElement.setAttribute(CHARS_BEFORE_ATTR, String.valueOf(charsBefore));

			if(i == (tokens.size()-1)) {
				// since this is the last token just capture everything to the end of the string
				charsAfter = StringUtils.substring(delimitedString, substringStart, delimitedStringLength);
				nameElement.setAttribute(CHARS_AFTER_ATTR, String.valueOf(charsAfter));
			}

			payloadRoot.appendChild(nameElement);
		}

		String xml = XMLUtils.xmlPrettyFormatter(doc);

		return xml;
	}

	/**
	 * Writes each child of the root as name, nameValueDelimiter, value, with tokenDelimiter placed
	 * only between pairs, never at either end. A blank xml, or a root whose child list is null,
	 * returns null rather than an empty string.
	 */
	public static String xmlToNameValueString(String xml, String tokenDelimiter, String nameValueDelimiter) {
		String delimitedString = null;
		if (StringUtils.isBlank(xml)) return delimitedString;
		try {
			StringBuilder stringBuilder = new StringBuilder();

			Element root = getRootElement(xml);
			String name = null;
			String value = null;
			List<Node> children = XMLUtils.getChildNodeList(root, false);
			if(children == null) return delimitedString;

			// Each child is cast to Element; any exception, a failed cast included, is logged and
			// rethrown as a RuntimeException by the catch below.
			for(Node child : children) {
				Element childEl = (Element)child;
				name = childEl.getTagName();
				value = XMLUtils.getChildText(childEl);

				if(stringBuilder.length() > 0) stringBuilder.append(tokenDelimiter);
				stringBuilder.append(name).append(nameValueDelimiter).append(value);
			}

			delimitedString = stringBuilder.toString();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}

		return delimitedString;
	}

	/**
	 * Joins the text of each root child with delimiter and drops the element names, so the order
	 * of the elements alone decides the order of the values.
	 */
	public static String xmlToValuesString(String xml, String delimiter) {
		String delimitedString = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();
			Element root = getRootElement(xml);
			String value = null;
			List<Node> children = XMLUtils.getChildNodeList(root, false);

			for(Node child : children) {
				Element childEl = (Element)child;
				value = XMLUtils.getChildText(childEl);

				if(stringBuilder.length() > 0) stringBuilder.append(delimiter);
				stringBuilder.append(value);
			}

			delimitedString = stringBuilder.toString();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}

		return delimitedString;
	}

	/**
	 * Inverse of fixedWidthStringToMap: each value is left-aligned and right-padded with spaces to
	 * fixedWidth. Example with width 5: values ab and cd give "ab   cd   ".
	 */
	public static String xmlToFixedWidthString(String xml, int fixedWidth) {
		String delimitedString = null;

		try {
			StringBuilder stringBuilder = new StringBuilder();
			Element root = getRootElement(xml);

			String value = null;
			List<Node> children = XMLUtils.getChildNodeList(root, false);

			for(Node child : children) {
				Element childEl = (Element)child;
				value = XMLUtils.getChildText(childEl);

				// A value longer than fixedWidth is appended whole, and the padding loop below
				// then adds nothing.
				stringBuilder.append(value);

				// add spaces to fill out the rest of the column
				for(int i=value.length(); i<fixedWidth; i++) {
					stringBuilder.append(" ");
				}
			}

			delimitedString = stringBuilder.toString();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}

		return delimitedString;
	}

	/**
	 * Inverse of spaceDelimitedStringToXml: writes spaceBefore spaces, the value, then spaceAfter
	 * spaces, each only when its attribute exists; an element without them gets no spacing.
	 */
	public static String xmlToSpaceDelimitedString(String xml) {
		String delimitedString = null;

		try {
			StringBuilder stringBuilder = new StringBuilder();
			Element root = getRootElement(xml);

			String value = null;
			int spaceBefore = 0;
			int spaceAfter = 0;
			List<Node> children = XMLUtils.getChildNodeList(root, false);

			for(Node child : children) {
				Element childEl = (Element)child;
				value = XMLUtils.getChildText(childEl);

				if(childEl.hasAttribute(SPACE_BEFORE_ATTR)) {
					// Integer.parseInt throws NumberFormatException for a non-numeric attribute,
					// which ends the whole conversion through the catch.
					spaceBefore = Integer.parseInt(childEl.getAttribute(SPACE_BEFORE_ATTR));
					for(int i=0; i<spaceBefore; i++) {
						stringBuilder.append(" ");
					}
				}

				stringBuilder.append(value);

				if(childEl.hasAttribute(SPACE_AFTER_ATTR)) {
					spaceAfter = Integer.parseInt(childEl.getAttribute(SPACE_AFTER_ATTR));
					for(int i=0; i<spaceAfter; i++) {
						stringBuilder.append(" ");
					}
				}
			}

			delimitedString = stringBuilder.toString();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}

		return delimitedString;
	}

	/**
	 * Inverse of lineDelimitedStringToXml: values are joined by the stored lineDelimiter, with one
	 * more after the last value only when lineDelimiterAfterLastToken is true.
	 */
	public static String xmlToLineDelimitedString(String xml) {
		String delimitedString = null;

		try {
			StringBuilder stringBuilder = new StringBuilder();
			Element root = getRootElement(xml);
			// DOM getAttribute returns an empty string for a missing attribute, so without these
			// attributes the values are joined with nothing and Boolean.valueOf yields false.
			String lineDelimiter = root.getAttribute(LINE_DELIMITER_ATTR);
			boolean lineDelimiterAfterLastToken = Boolean.valueOf(root.getAttribute(LINE_DELIMITER_AFTER_LAST_TOKEN_ATTR));

			String value = null;
			List<Node> children = XMLUtils.getChildNodeList(root, false);

			// i counts the elements seen so far, which tells the last one apart from the rest.
			int i = 0;
			for(Node child : children) {
				Element childEl = (Element)child;
				value = XMLUtils.getChildText(childEl);

				stringBuilder.append(value);
				if(i<(children.size()-1)) {
					// we have more values, so we'll replace the line delim
					stringBuilder.append(lineDelimiter);
				} else if(lineDelimiterAfterLastToken) {
					// no more values, so we'll just append the line delim
					stringBuilder.append(lineDelimiter);
				}

				i++;
			}

			delimitedString = stringBuilder.toString();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}

		return delimitedString;
	}

	/**
	 * Rebuilds the text as charsBefore, value and charsAfter for each element in order; for the
	 * "x12, 34!" example the elements yield x and 12, then ", ", 34 and "!".
	 */
	public static String xmlToRegexDelimitedString(String xml, String regex) {
		String delimitedString = null;
		try {
			StringBuilder stringBuilder = new StringBuilder();

			Element root = getRootElement(xml);

			String value = null;
			String charsBefore = null;
			String charsAfter = null;
			List<Node> children = XMLUtils.getChildNodeList(root, false);

			for(Node child : children) {
				Element childEl = (Element)child;
				value = XMLUtils.getChildText(childEl);

				if(childEl.hasAttribute(CHARS_BEFORE_ATTR)) {
					charsBefore = childEl.getAttribute(CHARS_BEFORE_ATTR);
					stringBuilder.append(charsBefore);
				}

				stringBuilder.append(value);

				if(childEl.hasAttribute(CHARS_AFTER_ATTR)) {
					charsAfter = childEl.getAttribute(CHARS_AFTER_ATTR);
					stringBuilder.append(charsAfter);
				}
			}

			delimitedString = stringBuilder.toString();
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			throw new RuntimeException(e.getMessage(),e);
		}

		return delimitedString;
	}

	/**
	 * StringUtils.split treats each character of delimiter as a separator and collapses runs of
	 * them, so empty fields never appear in the list.
	 */
	public static List<String> valueStringToList(String delimitedString, String delimiter) {
		String[] tokens = StringUtils.split(delimitedString, delimiter);
		List<String> values = Arrays.asList(tokens);
		return values;
	}

	/**
	 * MapUtils.orderedMap keeps insertion order, which becomes element order in the XML. A token
	 * that does not split into exactly two parts maps its first part to null; example with ";" and
	 * "=": "a=1;b;c=2=3" gives a=1, b=null and c=null.
	 */
	public static Map<String, String> nvStringToMap(String delimitedString, String tokenDelimiter, String nameValueDelimiter) {
		Map<String, String> nvMap = MapUtils.orderedMap(new HashMap<String, String>());

		String[] tokens = StringUtils.split(delimitedString, tokenDelimiter);
		if(tokens != null) {
			String name = null;
			String value = null;

			for(int i=0; i<tokens.length; i++) {
				String nvPair = tokens[i];
				String nv[] = StringUtils.split(nvPair, nameValueDelimiter);

				name = nv[0];

				if(nv.length == 2) {
					value = nv[1];
				} else {
					value = null;
					log.warn("token " + nvPair + " does NOT contain a valid name-value pair");
				}

				// A repeated name replaces the earlier value in the map.
				nvMap.put(name, value);
			}
		}

		return nvMap;
	}

	/**
	 * Pairs each token with the name on the same line of the names file, or with valN, counted
	 * from 1, when the file is absent or has fewer lines. Empty fields are dropped by split, so
	 * "a,,b" with "," gives val1=a and val2=b, not three fields.
	 */
	public static Map<String, String> valuesStringToMap(String delimitedString, String tokenDelimiter, String fieldNamesPath) throws FileNotFoundException, IOException {
		Map<String, String> nvMap = MapUtils.orderedMap(new HashMap<String, String>());

		String[] tokens = StringUtils.split(delimitedString, tokenDelimiter);
		List<String> names = fileToList(fieldNamesPath);
		if(tokens != null) {
			String name = null;
			String value = null;

			for(int i=0; i<tokens.length; i++) {
				value = tokens[i];
				name = (names != null && names.size() > i ? names.get(i) : "val" + String.valueOf(i+1));

				nvMap.put(name, value);
			}
		} else {
			log.warn("unable to convert the delimited values string to a map because the payload was empty");
		}

		return nvMap;
	}

	/**
	 * fixedWidth must be positive, since the chunk test divides by it and zero throws
	 * ArithmeticException. Chunks are cut every fixedWidth characters, a final chunk shorter than
	 * fixedWidth is never added, and each kept chunk is trimmed before it is stored.
	 */
	public static Map<String, String> fixedWidthStringToMap(String delimitedString, int fixedWidth, String fieldNamesPath) throws IOException {
		Map<String, String> nvMap = MapUtils.orderedMap(new HashMap<String, String>());

		List<String> tokens = new ArrayList<String>();
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<delimitedString.length(); i++) {
			builder.append(delimitedString.charAt(i));

			// +1 because string indexes are 0-based
			if((i+1)%fixedWidth == 0) {
				tokens.add(builder.toString());
				builder = new StringBuilder();
			}
		}

		List<String> names = fileToList(fieldNamesPath);
		if(CollectionUtils.isNotEmpty(tokens)) {
			String name = null;
			String value = null;

			for(int i=0; i<tokens.size(); i++) {
				value = tokens.get(i);
				name = (names != null && names.size() > i ? names.get(i) : "val" + String.valueOf(i+1));

				nvMap.put(name, StringUtils.trim(value));
			}
		} else {
			log.warn("unable to convert the fixed width string to a map because the payload was empty");
		}

		return nvMap;
	}

	/**
	 * Splits the string on line breaks and maps each token to the field name on the
	 * matching line of the names file, or to valN when no name is available.
	 *
	 * @param delimitedString
	 * @param fieldNamesPath
	 * @return Map
	 */
	private static Map lineDelimitedStringToMap(String delimitedString, String fieldNamesPath) throws IOException {
		Map<String, String> nvMap = MapUtils.orderedMap(new HashMap<String, String>());

		// Each of \r and \n is a separator and runs of them collapse, so blank lines are dropped
		// and each \r\n line end counts once.
		String[] tokens = StringUtils.split(delimitedString, "\r\n");
		List<String> names = fileToList(fieldNamesPath);
		if(tokens != null) {
			String name = null;
			String value = null;

			for(int i=0; i<tokens.length; i++) {
				value = tokens[i];
				name = (names != null && names.size() > i ? names.get(i) : "val" + String.valueOf(i+1));

				nvMap.put(name, value);
			}
		} else {
			log.warn("unable to convert the delimited payload to a map because the payload was empty");
		}

		return nvMap;
	}

	private static Map regexDelimitedStringToMap(String delimitedString, String regex, String fieldNamesPath) throws IOException {
		Map<String, String> nvMap = MapUtils.orderedMap(new HashMap<String, String>());

		String[] tokens = StringUtils.split(delimitedString, "FIXME");
		List<String> names = fileToList(fieldNamesPath);
		if(tokens != null) {
			String name = null;
			String value = null;

			for(int i=0; i<tokens.length; i++) {
				value = tokens[i];
				name = (names != null && names.size() > i ? names.get(i) : "val" + String.valueOf(i+1));

				nvMap.put(name, value);
			}
		} else {
			log.warn("unable to convert the delimited values string to a map because the payload was empty");
		}

		return nvMap;
	}

	/**
	 * XStream writes the map through MapEntryConverter; the replace renames the element XStream
	 * writes for the ListOrderedMap class to payload, the same root name the DOM-built payloads
	 * use.
	 */
	public static String mapToXml(Map map) {
		XStream xstream = new XStream();
		xstream.alias("root", Map.class);
		xstream.registerConverter(new MapEntryConverter());

		String xml = xstream.toXML(map);
		xml = StringUtils.replace(xml, "org.apache.commons.collections.map.ListOrderedMap", "payload");

		return xml;
	}

	// writes each entry of an OrderedMap as a child element named after its key
	public static class MapEntryConverter implements Converter {
		/**
		 * Claims every OrderedMap, which covers the ListOrderedMap instances built by
		 * MapUtils.orderedMap in this class.
		 */
		public boolean canConvert(Class clazz) {
			return OrderedMap.class.isAssignableFrom(clazz);
		}

		public void marshal(Object value, HierarchicalStreamWriter writer, MarshallingContext context) {
			OrderedMap map = (OrderedMap) value;

			// Iterates in insertion order; keys and values are cast to String, so the map must
			// hold only strings. A null value, as nvStringToMap produces, is written as empty
			// text.
			for(OrderedMapIterator ii=map.orderedMapIterator(); ii.hasNext();) {
				String key = (String)ii.next();
				String valueString = (String)map.get(key);

				// Logs every key and value at info level.
				log.info(new StringBuilder().append("key: ").append(key).append(", value: ").append(valueString).toString());

				writer.startNode(key);
				writer.setValue(StringUtils.defaultString(valueString));
				writer.endNode();
			}
		}

		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			// unmarshalling is not supported
			return null;
		}
	}

	/**
	 * Returns null for a blank path, which callers treat as having no names; otherwise each line,
	 * blank lines included, becomes one list entry in file order. A missing file raises
	 * FileNotFoundException.
	 */
	public static List<String> fileToList(String fileName) throws IOException {
		if(StringUtils.isBlank(fileName)) return null;
		
		Reader reader = null;
		BufferedReader br = null;
		List<String> list = null;

		try {
			list = new ArrayList<String>();
			reader = new FileReader(fileName);
			br = new BufferedReader(reader);

			String line = null;
			do {
				line = br.readLine();
				if (line != null) {
					list.add(line);
				}
			} while (line != null);
		} finally {
			// closeQuietly swallows close errors, so a failure while closing cannot replace an
			// exception thrown by the read.
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(br);
		}
		return list;
	}

	/**
	 * Parses the string through XMLUtils and returns its document element, the payload root in the
	 * formats above.
	 */
	public static Element getRootElement(String xml) throws Exception {
		Document doc = XMLUtils.openXMLDocFromStrBuffer(xml, null);
		return doc.getDocumentElement();
	}
}
