/*
 * Wraps another converter and reshapes its generic XML into a readable form, and back. Towards
 * XML, the inner converter emits tag elements with name and value children. Blocks 4, 3 and 5 are
 * then each rebuilt so that 16R/16S pairs become nested elements, every other tag becomes an
 * element named after its section, and known date tags gain separators. Towards FIN, the same
 * blocks are flattened into tag elements before the inner converter runs. The mAddContext flag set
 * by each public method picks the direction for every helper, so one instance must not convert
 * both ways at once.
 */
package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SwiftDataProtocolConvertorXML implements SwiftDataProtocolConvertor {

	@NonNls
    public static final String copyrightNotice = "Copyright 2014 Sample Vendor Ltd.  All rights reserved";

    // data tags
    private static final String TAG_SECTION_START = "16R";
    /**
     * A 16R opens a section named by its value, and a 16S closes the innermost one; both become
     * element boundaries rather than leaf elements.
     */
    private static final String TAG_SECTION_END = "16S";
    // 98A - YYYYMMDD
    private static final String TAG_DATE_98A = "98A";
    // 98C - YYYYMMDDHHMMSS
    private static final String TAG_DATE_98C = "98C";
    // 98E - YYYYMMDDHHMMSS[,msec][/[N]UTCoffset]
    private static final String TAG_DATE_98E = "98E";
    // 32A - YYMMDD followed by further data
    private static final String TAG_DATE_32A = "32A";
    // 30 - YYMMDD
    private static final String TAG_DATE_30 = "30";

    /**
     * Only these three blocks are reshaped; any other block passes through as the inner converter
     * produced it.
     */
    private static final String XML_BLOCK3 = "block3";
	private static final String XML_BLOCK4 = "block4";
	private static final String XML_BLOCK5 = "block5";
	private static final String XML_UNPARSED = "unparsedTexts";
	private static final String XML_TEXT = "text";

	/**
	 * These are the element names of the inner converter's generic form, in which each tag element
	 * holds one name child and one value child.
	 */
	private static final String XML_SWIFT_TAG = "tag";
	private static final String XML_TAG_NAME = "name";
	private static final String XML_TAG_VALUE = "value";

	// SWIFT formats (Sent as SWIFT, parsed as XML)
    private static final Pattern PATTERN_SWIFT_98A = Pattern.compile("(:.{4}//\\d{4})(\\d{2})(\\d{2})");
    /**
     * Every 98 pattern, in both sets, keeps the four-character qualifier, the // and the year in
     * group 1, so only the month, day and time are split or joined.
     */
    private static final Pattern PATTERN_SWIFT_98C = Pattern.compile("(:.{4}//\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})");
    /**
     * Group 7 is the optional comma fraction, with its digits in group 8. Group 9 is the optional
     * offset: group 10 is N for a negative sign, group 11 the hours and group 12 the optional
     * minutes.
     */
    private static final Pattern PATTERN_SWIFT_98E = Pattern.compile("(:.{4}//\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(,(\\d{0,3}))?(/(N)?(\\d{2})(\\d{2})?)?");
    private static final Pattern PATTERN_SWIFT_32A = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})(.+)");
    private static final Pattern PATTERN_SWIFT_30 = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})");

	// LISA formats (Sent as XML, parsed as SWIFT)

    //      98A - YYYY-MM-DD
    private static final Pattern PATTERN_LISA_98A = Pattern.compile("(:.{4}//\\d{4})-(\\d{2})-(\\d{2})");
    //      98C - YYYY-MM-DD HH:MI:SS
    private static final Pattern PATTERN_LISA_98C = Pattern.compile("(:.{4}//\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2}):(\\d{2})");
    //      98E - YYYY-MM-DDTHH:MI:SS.MSS+HHMM
    private static final Pattern PATTERN_LISA_98E = Pattern.compile("(:.{4}//\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2}).(\\d{3})(\\+|-)(\\d{2})(\\d{2})");
    //      32A - YYYY-MM-DD followed by further data
    private static final Pattern PATTERN_LISA_32A = Pattern.compile("\\d{2}(\\d{2})-(\\d{2})-(\\d{2}) (.+)");
    //      30 - YYYY-MM-DD
    private static final Pattern PATTERN_LISA_30 = Pattern.compile("\\d{2}(\\d{2})-(\\d{2})-(\\d{2})");

	/**
	 * This does the actual FIN/XML translation; this class only reshapes the XML around it.
	 */
	private SwiftDataProtocolConvertor mConvertor;

	/**
	 * True while producing readable XML and false while flattening it back. It is read by
	 * reformatBlock and by each date reformatter.
	 */
	private boolean mAddContext;

	SwiftDataProtocolConvertorXML(SwiftDataProtocolConvertor convertor)
	{
		mConvertor = convertor;
	}

	@Override
	public String swiftToXml(String swift)
	{
		// The flag is set before any reformatting because every helper reads it. Each block call
		// works on the output of the previous one.
		mAddContext = true;
		return reformatBlock(XML_BLOCK5, reformatBlock(XML_BLOCK3, reformatBlock(XML_BLOCK4, mConvertor.swiftToXml(swift))));
	}

	@Override
	public String xmlToSwift(String xml)
	{
		mAddContext = false;
		// The readable blocks are flattened first, because the inner converter expects the generic
		// form.
		return mConvertor.xmlToSwift(reformatBlock(XML_BLOCK4, reformatBlock(XML_BLOCK3, reformatBlock(XML_BLOCK5, xml))));
	}


	/**
	 * Replaces the span from the first start tag of the block through its first end tag with the
	 * reshaped version, and keeps the text outside verbatim. If either tag is missing, the input
	 * is returned unchanged.
	 */
	private String reformatBlock(String blockName, String xml)
	{
		String blockStartTag = "<" + blockName + ">";
		int blockStartPos = xml.indexOf(blockStartTag);
		if (blockStartPos == -1) {
			// This falls back to a start tag with attributes. The trailing space avoids matching a
			// longer element name that shares the prefix.
			blockStartTag = "<" + blockName + " ";
			blockStartPos = xml.indexOf(blockStartTag);
		}
		if (blockStartPos == -1) {
			return xml;
		}

		String blockEndTag = "</" + blockName + ">";
		int blockEndPos = xml.indexOf(blockEndTag);
		if (blockEndPos == -1) {
			return xml;
		}
		// Moves the index past the end tag so the substring includes it.
		blockEndPos += blockEndTag.length();


		String newBlock;
		if (mAddContext) {
			newBlock = blockAddContext(xml.substring(blockStartPos, blockEndPos));
		} else {
			newBlock = blockRemoveContext(xml.substring(blockStartPos, blockEndPos));
		}
		return xml.substring(0, blockStartPos) + newBlock + xml.substring(blockEndPos);
	}


	/**
	 * Rebuilds a generic block so that each tag becomes an element named SECTION_tag. SECTION is
	 * the innermost open 16R value, or the upper-cased block name at top level. For example, in
	 * block4 the tags 16R GENL, 20C X, 16S GENL give <GENL><GENL_20C>X</GENL_20C></GENL>. The
	 * rebuilt start tag has no attributes. The original block is returned if it fails to parse,
	 * holds an element other than tag or unparsedTexts, or has a tag child other than name or
	 * value.
	 */
	private String blockAddContext(String origBlock)
	{
        Document doc;
		try {
			doc = XMLUtils.openXMLDocFromStrBuffer(origBlock, null);
		} catch (IOException e) {
			return origBlock;
		} catch (SAXException e) {
			return origBlock;
		}

		Node blockNode = doc.getFirstChild();
		String blockName = blockNode.getNodeName();
		String sectionName = blockName.toUpperCase(Locale.ENGLISH);

		StringBuilder newBlock = new StringBuilder("<" + blockName + ">\n");

		Stack<String> sectionNames = new Stack<>();
		String currentSection = sectionName;

		String indent = "\t";

		List<Node> elements = XMLUtils.getChildNodeList(blockNode, true);
		for (Node element : elements) {
			String elementName = element.getNodeName();
			if (elementName.equalsIgnoreCase(XML_SWIFT_TAG)) {
				String tagName = null;
				String tagValue = null;
				List<Node> tagElements = XMLUtils.getChildNodeList(element, true);
				for (Node tagElement : tagElements) {
					String name = tagElement.getNodeName();
					String text = tagElement.getTextContent();
					if (name.equalsIgnoreCase(XML_TAG_NAME)) {
						tagName = text;
					} else if (name.equalsIgnoreCase(XML_TAG_VALUE)) {
						tagValue = text.replaceAll("\n", "\r\n");
					} else {
						return origBlock;
					}
				}
				// A tag with no name child is dropped from the output.
				if (tagName == null) {
					//just ignore tag
				} else {
					if (tagValue == null) {
						tagValue = "";
					}
					if (tagName.equalsIgnoreCase(TAG_SECTION_START)) {
						currentSection = tagValue;
						sectionNames.push(currentSection);
						newBlock.append(indent + "<" + currentSection + ">\n");
						indent += "\t";
					} else if ((tagName.equalsIgnoreCase(TAG_SECTION_END)) && (sectionNames.size() > 0)) {
						indent = indent.substring(0, indent.length() - 1);
						newBlock.append(indent + "</" + currentSection + ">\n");
						sectionNames.pop();
						if (sectionNames.empty()) {
							currentSection = sectionName;
						} else {
							currentSection = sectionNames.peek();
						}
					} else {
						//element name is the current section followed by the tag name
						String name = currentSection + "_" + tagName;
						newBlock.append(indent + "<" + name + ">" + reformatTagValue(tagName, tagValue) + "</" + name + ">\n");
					}
				}
			} else if (elementName.equalsIgnoreCase(XML_UNPARSED)) {
				// Only the text child is kept, as a single flat unparsedTexts element. An
				// unparsedTexts element without a text child is dropped.
				Element unparsedText = XMLUtils.findChildElement((Element)element, XML_TEXT);
				if (unparsedText != null) {
					newBlock.append(indent + "<" + XML_UNPARSED + ">" + unparsedText.getTextContent() + "</" + XML_UNPARSED + ">\n");
				}
			} else {
				return origBlock;
			}
		}

		newBlock.append("</" + blockName + ">");

		return newBlock.toString();
	}


	/**
	 * Flattens a readable block into the generic form through removeContext. The original is
	 * returned on a parse failure or when removeContext rejects the top level.
	 */
	private String blockRemoveContext(String origBlock)
	{
        Document doc;
		try {
			doc = XMLUtils.openXMLDocFromStrBuffer(origBlock, null);
		} catch (IOException e) {
			return origBlock;
		} catch (SAXException e) {
			return origBlock;
		}

		Node blockNode = doc.getFirstChild();
		String blockName = blockNode.getNodeName();

		StringBuilder newBlock = new StringBuilder("<" + blockName + ">\n");

		List<Node> elements = XMLUtils.getChildNodeList(blockNode, true);
		if (!removeContext(elements, newBlock)) {
			return origBlock;
		}

		newBlock.append("</" + blockName + ">");

		return newBlock.toString();
	}


	/**
	 * Walks the elements depth-first. An element with children is a section and is written as a
	 * 16R, then its children, then a 16S, with the element name as the value of both. A leaf
	 * becomes one tag named by the text after its last underscore, so GENL_20C yields tag 20C.
	 * Returns false when an element named tag has children.
	 */
	private boolean removeContext(List<Node> elements, StringBuilder sb)
	{
		for (Node element : elements) {
			String elementName = element.getNodeName();
			List<Node> children = XMLUtils.getChildNodeList(element, true);
			if (children.size() > 0) {
				//nested section
				if (elementName.equalsIgnoreCase(XML_SWIFT_TAG)) {
					//tag cannot be composite
					return false;
				}
				addTag(TAG_SECTION_START, elementName, sb);
				removeContext(children, sb);
				addTag(TAG_SECTION_END, elementName, sb);
			} else {
				//simple leaf without nested tags
				int sep = elementName.lastIndexOf('_');
				// A name without an underscore is used whole, which is how unparsedTexts reaches
				// the special case in addTag.
				if (sep != -1) {
					elementName = elementName.substring(sep + 1);
				}
				String tagValue = element.getTextContent();
				if (tagValue == null) {
					tagValue = "";
				}

				//FIN requires CR/LF
				tagValue = tagValue.replaceAll("\n", "\r\n");

				addTag(elementName, tagValue, sb);
			}
		}
		return true;
	}

	/**
	 * Writes one generic entry: unparsedTexts becomes a wrapper with a text child, and any other
	 * name becomes a tag element with its reformatted value. The generic form is flat, so the
	 * indentation is fixed at one level.
	 */
	private void addTag(String tagName, String tagValue, StringBuilder sb)
	{
		if (tagName.equalsIgnoreCase(XML_UNPARSED)) {
			sb.append("\t<" + XML_UNPARSED + ">\n");
			sb.append("\t\t<" + XML_TEXT + ">" + tagValue + "</" + XML_TEXT + ">\n");
			sb.append("\t</" + XML_UNPARSED + ">\n");
		} else {
			sb.append("\t<" + XML_SWIFT_TAG + ">\n");
			sb.append("\t\t<" + XML_TAG_NAME + ">" + tagName + "</" + XML_TAG_NAME + ">\n");
			sb.append("\t\t<" + XML_TAG_VALUE + ">" + reformatTagValue(tagName, tagValue) + "</" + XML_TAG_VALUE + ">\n");
			sb.append("\t</" + XML_SWIFT_TAG + ">\n");
		}
	}


	/**
	 * Matching is exact and case-sensitive, unlike the section checks; every other tag, 16R and
	 * 16S included, passes through unchanged.
	 */
	private String reformatTagValue(String tagName, String tagValue)
	{
		if (tagName.equals(TAG_DATE_98A)) {
			return reformatTag98A(tagValue);
		} else if (tagName.equals(TAG_DATE_98C)) {
			return reformatTag98C(tagValue);
		} else if (tagName.equals(TAG_DATE_98E)) {
			return reformatTag98E(tagValue);
		} else if (tagName.equals(TAG_DATE_32A)) {
			return reformatTag32A(tagValue);
		} else if (tagName.equals(TAG_DATE_30)) {
			return reformatTag30(tagValue);
		}
		return tagValue;
	}

	/**
	 * Example: ":SETT//20140315" becomes ":SETT//2014-03-15" and back. A value that fits neither
	 * pattern is returned as given.
	 */
	private String reformatTag98A(String tagValue)
	{
		if (mAddContext) {
			Matcher matcher = PATTERN_SWIFT_98A.matcher(tagValue);
			if (matcher.matches()) {
				return matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
			}
		} else {
			Matcher matcher = PATTERN_LISA_98A.matcher(tagValue);
			if (matcher.matches()) {
				return matcher.group(1) + matcher.group(2) + matcher.group(3);
			}
		}
		return tagValue;
	}

	/**
	 * Example: ":PREP//20140315103000" becomes ":PREP//2014-03-15 10:30:00" and back.
	 */
	private String reformatTag98C(String tagValue)
	{
		if (mAddContext) {
			Matcher matcher = PATTERN_SWIFT_98C.matcher(tagValue);
			if (matcher.matches()) {
				return matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3) + " " + matcher.group(4) + ":" + matcher.group(5) + ":" + matcher.group(6);
			}
		} else {
			Matcher matcher = PATTERN_LISA_98C.matcher(tagValue);
			if (matcher.matches()) {
				return matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4) + matcher.group(5) + matcher.group(6);
			}
		}
		return tagValue;
	}


	/**
	 * Example: ":PREP//20140315103000,5/N02" becomes ":PREP//2014-03-15T10:30:00.500-0200". The
	 * fraction "5" is padded to "500", N gives the minus sign, and missing minutes give "00". A
	 * value with no fraction gets ".000", and one with no offset gets "+0000".
	 */
	private String reformatTag98E(String tagValue)
	{
		if (mAddContext) {
			Matcher matcher = PATTERN_SWIFT_98E.matcher(tagValue);
			if (matcher.matches()) {
				StringBuilder newValue = new StringBuilder(matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3)
						+ "T" + matcher.group(4) + ":" + matcher.group(5) + ":" + matcher.group(6));
				if (matcher.group(7) != null) {
					String millisecs = matcher.group(8) + "000";
					newValue.append("." + millisecs.substring(0, 3));
				} else {
					newValue.append(".000");
				}
				if (matcher.group(9) != null) {
					if (matcher.group(10) != null) {
						newValue.append("-" + matcher.group(11));
					} else {
						newValue.append("+" + matcher.group(11));
					}
					if (matcher.group(12) != null) {
						newValue.append(matcher.group(12));
					} else {
						newValue.append("00");
					}
				} else {
					newValue.append("+0000");
				}
				return newValue.toString();
			}
		} else {
			// Example: ":PREP//2014-03-15T10:30:00.500-0200" becomes
			// ":PREP//20140315103000,5/N02". The fraction "500" is trimmed to ",5", zero offset
			// minutes are omitted, and an offset of +0000 is dropped entirely.
			Matcher matcher = PATTERN_LISA_98E.matcher(tagValue);
			if (matcher.matches()) {
				StringBuilder newValue = new StringBuilder(matcher.group(1) + matcher.group(2) + matcher.group(3)
						+ matcher.group(4) + matcher.group(5) + matcher.group(6));
				if (!matcher.group(7).equals("000")) {
					newValue.append("," + matcher.group(7));
					int len = newValue.length();
					// The fraction is not "000", so it holds a nonzero digit and trimming stops
					// before the comma.
					while (newValue.charAt(len - 1) == '0') {
						len--;
					}
					newValue.setLength(len);
				}
				if (!matcher.group(9).equals("00") || !matcher.group(10).equals("00")) {
					if (matcher.group(8).equals("+")) {
						newValue.append("/" + matcher.group(9));
					} else {
						newValue.append("/N" + matcher.group(9));
					}
					if (!matcher.group(10).equals("00")) {
						newValue.append(matcher.group(10));
					}
				}
				return newValue.toString();
			}
		}
		return tagValue;
	}


	/**
	 * Example: "140315EUR1000," becomes "2014-03-15 EUR1000,". Going back, the century and
	 * separators are dropped, and the space after the date is required.
	 */
	private String reformatTag32A(String tagValue)
	{
		if (mAddContext) {
			Matcher matcher = PATTERN_SWIFT_32A.matcher(tagValue);
			if (matcher.matches()) {
				return expandDate(matcher.group(1), matcher.group(2), matcher.group(3)) + " " + matcher.group(4);
			}
		} else {
			Matcher matcher = PATTERN_LISA_32A.matcher(tagValue);
			if (matcher.matches()) {
				return matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4);
			}
		}
		return tagValue;
	}


	/**
	 * Example: "140315" becomes "2014-03-15"; going back drops the century.
	 */
	private String reformatTag30(String tagValue)
	{
		if (mAddContext) {
			Matcher matcher = PATTERN_SWIFT_30.matcher(tagValue);
			if (matcher.matches()) {
				return expandDate(matcher.group(1), matcher.group(2), matcher.group(3));
			}
		} else {
			Matcher matcher = PATTERN_LISA_30.matcher(tagValue);
			if (matcher.matches()) {
				return matcher.group(1) + matcher.group(2) + matcher.group(3);
			}
		}
		return tagValue;
	}


	/**
	 * A two-digit year whose first digit is below 8 maps to 20xx and any other to 19xx, so 79
	 * gives 2079 and 80 gives 1980.
	 */
	private static String expandDate(String year, String month, String day)
	{
		String cc;
		if (year.charAt(0) < '8') {
			cc = "20";
		} else {
			cc = "19";
		}
		return cc + year + "-" + month + "-" + day;
	}

}
