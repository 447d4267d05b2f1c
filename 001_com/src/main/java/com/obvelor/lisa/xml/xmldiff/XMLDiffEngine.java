package com.obvelor.lisa.xml.xmldiff;

import com.obvelor.lisa.util.IOUtils;
import com.obvelor.lisa.util.NoOpErrorHandler;
import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.xmldiff.XMLDiffResult.Type;
import com.obvelor.lisa.xml.xmldiff.dom.IXMLDiffText;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffAttr;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffDocument;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffElement;
import com.obvelor.lisa.xml.xmldiff.dom.XMLDiffParser;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.StringReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class has some static methods to check if two XML documents have differences.
 * Also it can return those differences if several vars are passed too. 
 */
public class XMLDiffEngine {

	private static final Logger logger = Logger.getLogger(XMLDiffEngine.class);
	
	/** 
	 * System property to set the maximum number of differences to track. 
	 * The following values are allowed:
	 * <ul>
	 *   <li>Any integer number greater than or equal to 1</li>
	 *   <li>-1 for unbounded</li>
	 * </ul> 
	 */
	public static final String LISA_GRAPHICAL_XML_DIFF_ENGINE_MAX_DIFFERENCES = "lisa.graphical.xml.diff.engine.max.differences"; //$NON-NLS-1$

	/** Default for the maximum number of differences to track. */
	public static final int DEFAULT_MAX_DIFFERENCES = 100;
	
	/** Unbounded for the max number of differences. */
	public static final int MAX_DIFFERENCES_UNBOUNDED = -1;

	/** Minimum value for the max number of differences. */
	public static final int MIN_DIFFERENCES = 1;
	
	private static int maxDifferences = DEFAULT_MAX_DIFFERENCES;

	/**
	 * Private constructor.
	 */
	private XMLDiffEngine() { }
	
	/**
	 * Compare <i>xml1</i> against the <i>xml2</i> applying all <i>xmlDiffOptions</i>.
	 * If both xml's are equal <b>true</b> is returned, otherwise <b>false</b> is returned.
	 * The differences found are added to <i>differences</i>.
	 * @param xml1 First xml.
	 * @param xml2 Second xml.
	 * @param xmlDiffOptions Options to apply.
	 * @param differences Filled with the difference list. If is <b>null</b> hasn't any effect.
	 * @return <b>true</b> if both xml's are equals.
	 * @throws IOException Exception during xml parse.
	 * @throws SAXException Exception during xml parse.
	 */
	public static boolean equals(String xml1, String xml2, XMLDiffOptions xmlDiffOptions,
			List<XMLDiffResult> differences) throws IOException, SAXException {
		List<XMLDiffResult> temp = computeDifferences(xml1, xml2, xmlDiffOptions);
		if (differences != null) {
			differences.addAll(temp);
		}
		return temp.size() == 0;
	}
	
	/**
	 * Compare <i>xml1</i> against the <i>xml2</i> applying all <i>xmlDiffOptions</i>.
	 * Returns the list of differences found or an empty list if no differences were found.
	 * @param xml1 First xml.
	 * @param xml2 Second xml.
	 * @param xmlDiffOptions Options to apply.
	 * @return The list of differences found or an empty list if no differences were found.
	 * @throws IOException Exception during xml parse.
	 * @throws SAXException Exception during xml parse.
	 */
	public static List<XMLDiffResult> computeDifferences(String xml1, String xml2, XMLDiffOptions xmlDiffOptions) 
	throws IOException, SAXException {
		// Re-read the max differences system property on each comparison
		maxDifferences = getMaxDifferences();
		XMLDiffElement documentElement1 = null;
		XMLDiffElement documentElement2 = null;
		
		if (!StrUtil.isEmpty(xml1)) {
			XMLDiffParser diffParser1 = new XMLDiffParser(IOUtils.readLines(xml1), xmlDiffOptions);
			diffParser1.setErrorHandler(new NoOpErrorHandler());
			diffParser1.parse(new InputSource(new StringReader(xml1)));
			XMLDiffDocument xmlDiffDocument1 = diffParser1.getDocument();
			documentElement1 = xmlDiffDocument1.getDocumentElement();
		}
		
		if (!StrUtil.isEmpty(xml2)) {
			XMLDiffParser diffParser2 = new XMLDiffParser(IOUtils.readLines(xml2), xmlDiffOptions);
			diffParser2.setErrorHandler(new NoOpErrorHandler());
			diffParser2.parse(new InputSource(new StringReader(xml2)));
			XMLDiffDocument xmlDiffDocument2 = diffParser2.getDocument();
			documentElement2 = xmlDiffDocument2.getDocumentElement();
		}
	
		List<XMLDiffResult> differences = compareElements(documentElement1, documentElement2);
		
		// Results past the limit are cut from the end of the sorted list. For example, with a
		// limit of 100 and 101 collected, only index 100 is removed.
		if (maxDifferences != MAX_DIFFERENCES_UNBOUNDED && differences.size() > maxDifferences) {
			for (int i=differences.size()-1; i>=maxDifferences; i--) {
				differences.remove(i);
			}
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(ModuleXML.resources.get("autogen.xml.xmldiff.XMLDiffEngine.str.0", //$NON-NLS-1$
					new String[0])).append(NumberFormat.getInstance().format(maxDifferences))
					.append(ModuleXML.resources.get("autogen.xml.xmldiff.XMLDiffEngine.str.1", new String[0])); //$NON-NLS-1$
			logger.info(stringBuilder.toString());
		}
		
		return differences;
	}
	
	/**
	 * The same pair is walked twice, once from each side, and setFirst marks which document each
	 * element belongs to. The first pass finds deletions and changes. The second pass runs with
	 * ignoreChanges set, so it only adds elements, attributes and texts that exist on the second
	 * side alone, and changes are not reported twice.
	 */
	private static List<XMLDiffResult> compareElements(XMLDiffElement element1, XMLDiffElement element2) {
		List<XMLDiffResult> differences = new ArrayList<XMLDiffResult>();
		
		if (element1 == null && element2 == null) {
			// Nothing to do
			return differences;
		}

		if (element1 != null) {
			element1.setFirst(true);
		}
		if (element2 != null) {
			element2.setFirst(false);
		}
		
		if (element1 != null) {
			compareElements(element1, element2, null, differences, false);
		}
		if (element2 != null) {
			compareElements(element2, element1, null, differences, true);
		}
		
		// Results are sorted after both passes, so their order does not depend on the traversal
		// order.
		Collections.sort(differences, new XMLDiffResult.XMLDiffResultComparator());

		return differences;
	}

	private static void compareElements(XMLDiffElement element1, XMLDiffElement element2, 
			XMLDiffElement element2Parent, List<XMLDiffResult> differences, boolean ignoreChanges) {
		
		compareElements(element1, element2, element2Parent, differences, ignoreChanges, false);
	}
	
	private static void compareElements(XMLDiffElement element1, XMLDiffElement element2, 
			XMLDiffElement element2Parent, List<XMLDiffResult> differences, boolean ignoreChanges, 
			boolean stopComparisonIfDifferent) {
		// An interrupted thread stops the walk early, and the results gathered so far are
		// returned.
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// Improve performance: check max differences limit before compare the rest using a very small mathematics
		// trick cos we already have added the max+1 difference.
		if (maxDifferences != MAX_DIFFERENCES_UNBOUNDED && differences.size() > maxDifferences) {
			return;
		}

		XMLDiffDocument xmlDiffDocument1 = (XMLDiffDocument) element1.getOwnerDocument();
		XMLDiffDocument xmlDiffDocument2 = element2 != null ? 
				(XMLDiffDocument) element2.getOwnerDocument() : null;
		XMLDiffOptions xmlDiffOptions = xmlDiffDocument1.getXMLDiffOptions();
		
		// A missing counterpart and an ignored counterpart are handled alike, so the element is
		// reported as deleted, or as added on the second pass.
		if (element2 == null || xmlDiffDocument2.isIgnoredNode(element2)) {
			if (!xmlDiffDocument1.isIgnoredNode(element1)) {
				// Element deleted
				if (element1.isFirst()) {
					differences.add(new XMLDiffResult.ElementDiffResult(Type.ELEMENT_DELETED, element1, element2Parent));
				} else {
					differences.add(new XMLDiffResult.ElementDiffResult(Type.ELEMENT_ADDED, element2Parent, element1));
				}				
			}
		} else if (!xmlDiffDocument1.isIgnoredNode(element1)) {
			// Names and positions are compared only on the first pass. On the second pass the pair
			// has already been checked.
			if (!ignoreChanges) {
				// Check element name
				if (!equalsElementName(element1, element2)) {
					if (element1.isFirst()) {
						differences.add(new XMLDiffResult.ElementDiffResult(Type.ELEMENT_NAME_CHANGED, element1, element2));
					} else {
						differences.add(new XMLDiffResult.ElementDiffResult(Type.ELEMENT_NAME_CHANGED, element2, element1));
					}
				}
				
				// Check element position
				if (!xmlDiffOptions.isIgnoreElementOrdering() && element1.getXMLDiffElementParent() != null && 
						element2.getXMLDiffElementParent() != null && element1.getChildElementIndex() 
						!= element2.getChildElementIndex()) {
					if (element1.isFirst()) {
						differences.add(new XMLDiffResult.ElementDiffResult(Type.ELEMENT_ORDER_CHANGED, element1, element2));
					} else {
						differences.add(new XMLDiffResult.ElementDiffResult(Type.ELEMENT_ORDER_CHANGED, element2, element1));
					}
				}
			}
			
			// Check element text
			if (!xmlDiffOptions.isIgnoreElementText()) {
				compareElementText(element1, element2, differences, ignoreChanges);
			}
			
			// Check element attributes
			if (!xmlDiffOptions.isIgnoreAttributes()) {
				compareAttributes(element1, element2, differences, ignoreChanges);
			}
		}
		
		// In trial mode (stopComparisonIfDifferent), one difference is enough to reject a
		// candidate pair, so child elements are not visited. The list passed here is always fresh
		// and empty at the start.
		if (stopComparisonIfDifferent && !differences.isEmpty()) {
			// Dont't check child elements
			return;
		}
		
		// Check the rest of the elements
		if (element1.getChildElementsMap() != null) {
			// Children are grouped by name and compared only against second-side children that
			// have the same name.
			for (Map.Entry<String, List<XMLDiffElement>> mapEntry : element1.getChildElementsMap().entrySet()) {
				String childElementName = mapEntry.getKey();
				// All child element1 elements with the same name
				List<XMLDiffElement> allChildElementsList1 = element1.getChildElementsMap().get(childElementName);
				// All child element2 elements with the same name
				List<XMLDiffElement> allChildElementsList2 = Collections.emptyList();
				if (element2 == null || element2.getChildElementsMap() == null) {
					allChildElementsList2 = Collections.emptyList();
				} else {
					allChildElementsList2 = element2.getChildElementsMap().get(childElementName);
					if (allChildElementsList2 == null) {
						allChildElementsList2 = Collections.emptyList();
					}
				}			

				List<XMLDiffElement> differentChildElementsList1 = new ArrayList<XMLDiffElement>(allChildElementsList1);
				List<XMLDiffElement> differentChildElementsList2 = new ArrayList<XMLDiffElement>(allChildElementsList2);
				
				// filter the same child elements in case of ignore element ordering is active
				if (xmlDiffOptions.isIgnoreElementOrdering()) {
					// Remove the element that are equals, representing the different elements
					Set<XMLDiffElement> differentChildElementsSet2 = new IdentityHashSet<XMLDiffElement>(
							allChildElementsList2);
					for (XMLDiffElement childElement1 : allChildElementsList1) {
						for (XMLDiffElement childElement2 : allChildElementsList2) {
							if (differentChildElementsSet2.contains(childElement2)) {
								List<XMLDiffResult> tempDifferences = new ArrayList<XMLDiffResult>();
								// This is a trial comparison that uses a throwaway list, so it
								// never writes into the real result list.
								compareElements(childElement1, childElement2, element2, tempDifferences, false, true);
								if (tempDifferences.isEmpty()) {
									differentChildElementsList1.remove(childElement1);
									differentChildElementsSet2.remove(childElement2);
									break; // Exit for child element2 loop
								}
							}
						}
					}
					Set<XMLDiffElement> differentChildElementsSet1 = new IdentityHashSet<XMLDiffElement>(
							allChildElementsList1);
					for (XMLDiffElement childElement2 : allChildElementsList2) {
						for (XMLDiffElement childElement1 : allChildElementsList1) {
							if (differentChildElementsSet1.contains(childElement1)) {
								List<XMLDiffResult> tempDifferences = new ArrayList<XMLDiffResult>();
								compareElements(childElement1, childElement2, element2, tempDifferences, false, true);
								if (tempDifferences.isEmpty()) {
									differentChildElementsList2.remove(childElement2);
									differentChildElementsSet1.remove(childElement1);
									break; // Exit for child element1 loop
								}
							}
						}
					}
				}

				// Leftover first-side children that have no counterpart at the same index get null
				// as their partner, and are reported as deleted or added.
				for (int i = 0; i < differentChildElementsList1.size(); i++) {
					XMLDiffElement childElement1 = differentChildElementsList1.get(i);
					XMLDiffElement childElement2 = null;
					if (i < differentChildElementsList2.size()) {
						childElement2 = differentChildElementsList2.get(i); 
					}
					
					// The side marker is passed down, so child results point the right way on both
					// passes.
					childElement1.setFirst(element1.isFirst());
					if (childElement2 != null) {
						childElement2.setFirst(element2.isFirst());
					}
					
					compareElements(childElement1, childElement2, element2, differences, ignoreChanges, stopComparisonIfDifferent);
				}
			}
		}	
	}

	private static void compareAttributes(XMLDiffElement element1, XMLDiffElement element2, 
			List<XMLDiffResult> differences, boolean ignoreChanges) {
		XMLDiffDocument xmlDiffDocument1 = (XMLDiffDocument) element1.getOwnerDocument();
		XMLDiffOptions xmlDiffOptions = xmlDiffDocument1.getXMLDiffOptions();

		// When the attribute sets match as a whole, the per-attribute checks below are skipped.
		if (equalsAttributes(element1, element2)) {
			return;
			
		}
		if (element1.getAttributesList() == null) {
			return;
		}
		for (int i = 0; i < element1.getAttributesList().size(); i++) {
			String attributeName = element1.getAttributesList().get(i);
			XMLDiffAttr attribute1 = element1.getAttributesMap().get(attributeName);
			// Only attributes on the current element1 side are visited. Extra attributes on the
			// other side are picked up on the second pass, where the sides are swapped.
			if (!xmlDiffDocument1.isIgnoredNode(attribute1)) {
				XMLDiffAttr attribute2 = null;
				if (element2.getAttributesMap() != null) {
					attribute2 = element2.getAttributesMap().get(attributeName);
				}
				if (attribute2 == null) {
					// Attribute deleted
					if (element1.isFirst()) {
						differences.add(new XMLDiffResult.AttributeDeletedDiffResult(attribute1, element2));
					} else {
						differences.add(new XMLDiffResult.AttributeAddedDiffResult(attribute1, element2));
					}
				} else if (!ignoreChanges) {
					// Check attribute content
					if (!xmlDiffOptions.isIgnoreAttributeValues() && !attribute1.getValue().equals(attribute2.getValue())) {
						if (element1.isFirst()) {
							differences.add(new XMLDiffResult.AttributeDiffResult(Type.ATTRIBUTE_VALUE_CHANGED, attribute1, attribute2));
						} else {
							differences.add(new XMLDiffResult.AttributeDiffResult(Type.ATTRIBUTE_VALUE_CHANGED, attribute2, attribute1));
						}
					}

					// Check attribute position
					if (!xmlDiffOptions.isIgnoreAttributeOrdering() && element2.getAttributesList().indexOf(attributeName) != i) {
						if (element1.isFirst()) {
							differences.add(new XMLDiffResult.AttributeDiffResult(Type.ATTRIBUTE_ORDER_CHANGED, attribute1, attribute2));
						} else {
							differences.add(new XMLDiffResult.AttributeDiffResult(Type.ATTRIBUTE_ORDER_CHANGED, attribute2, attribute1));
						}
					}
				}
			}
		}	
	}
	
	private static void compareElementText(XMLDiffElement element1, XMLDiffElement element2, List<XMLDiffResult> differences, 
			boolean ignoreChanges) {
		XMLDiffDocument xmlDiffDocument1 = (XMLDiffDocument) element1.getOwnerDocument();
		XMLDiffOptions xmlDiffOptions = xmlDiffDocument1.getXMLDiffOptions();
		// Text is normalized according to the options before comparison, and texts are paired by
		// index.
		List<IXMLDiffText> textList1 = XMLDiffString.processText(element1.getTextList(), xmlDiffOptions);
		List<IXMLDiffText> textList2 = XMLDiffString.processText(element2.getTextList(), xmlDiffOptions);
		
		for (int i = 0; i < textList1.size(); i++) {
			IXMLDiffText text1 = textList1.get(i);
			if (!xmlDiffDocument1.isIgnoredNode(text1)) {
				if (i < textList2.size()) {
					IXMLDiffText text2 = textList2.get(i);
					// A changed text is reported only on the first pass, and in that pass's own
					// element order.
					if (!ignoreChanges && !text1.equals(text2)) {
						differences.add(new XMLDiffResult.TextDiffResult(Type.ELEMENT_TEXT_CHANGED, element1, text1, 
								element2, text2));
					}
				} else {
					// Text deleted
					if (element1.isFirst()) {
						differences.add(new XMLDiffResult.TextDeletedDiffResult(element1, text1, element2));
					} else {
						differences.add(new XMLDiffResult.TextAddedDiffResult(element2, element1, text1));
					}
				}
			}			
		}
	}
		
	/**
	 * Returns true if both elements have the same name.
	 */
	private static boolean equalsElementName(XMLDiffElement element1, XMLDiffElement element2) {
		return element1.getElementDiffName().equals(element2.getElementDiffName());
	}

	/**
	 * Returns true if both elements has the same attributes.
	 */
	private static boolean equalsAttributes(XMLDiffElement element1, XMLDiffElement element2) {
		XMLDiffDocument xmlDiffDocument = (XMLDiffDocument) element1.getOwnerDocument();
		XMLDiffOptions xmlDiffOptions = xmlDiffDocument.getXMLDiffOptions();
		
		if (element1.getAttributesMap() == null && element2.getAttributesMap() == null) {
			return true;
		}
		if (element1.getAttributesMap() == null && element2.getAttributesMap() != null) {
			return false;
		}
		if (element1.getAttributesMap() != null && element2.getAttributesMap() == null) {
			return false;
		}
		// This compares the attribute values collections using Collection.equals on views of the
		// maps. When attribute ordering is not ignored, the ordered name lists must match as well.
		boolean value = element1.getAttributesMap().values().equals(element2.getAttributesMap().values()); 
		if (value && !xmlDiffOptions.isIgnoreAttributeOrdering()) {
			return element1.getAttributesList().equals(element2.getAttributesList());
		}
		return value;
	}


	/**
	 * A property that is missing or not numeric gives 100. Zero and negative values other than -1
	 * are also reset to 100, while -1 means no limit.
	 */
	static int getMaxDifferences() {
		String maxDifferencesString = System.getProperty(
				LISA_GRAPHICAL_XML_DIFF_ENGINE_MAX_DIFFERENCES, String.valueOf(DEFAULT_MAX_DIFFERENCES));
		int maxDifferences = DEFAULT_MAX_DIFFERENCES;
		try {
			maxDifferences = Integer.parseInt(maxDifferencesString);
		} catch (NumberFormatException e) {
			logger.error("Invalid value: " + maxDifferencesString, e); //$NON-NLS-1$
			logger.error(LISA_GRAPHICAL_XML_DIFF_ENGINE_MAX_DIFFERENCES 
					+ " will be set to " + maxDifferences + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (maxDifferences != MAX_DIFFERENCES_UNBOUNDED && maxDifferences < MIN_DIFFERENCES) {
			maxDifferences = DEFAULT_MAX_DIFFERENCES;
			logger.error("" + LISA_GRAPHICAL_XML_DIFF_ENGINE_MAX_DIFFERENCES 
					+ " must be " + MIN_DIFFERENCES + " or greater, or -1 for unbounded."); //$NON-NLS-1$
			logger.error(LISA_GRAPHICAL_XML_DIFF_ENGINE_MAX_DIFFERENCES 
					+ " will be set to " + maxDifferences + "."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return maxDifferences;
	}
}
