/*
 * Interprets HTML page source with upper-case tag names. Bounds come from separate x, y, width and
 * height attributes, and anchors are chosen from id, then name, then text, then class. For
 * anchors, ids with numeric parts become non-numeric predicates and class lists are split into one
 * contains() path per class. A dialog is found through the first div whose id contains ext-mask:
 * any element after it in document order counts as a dialog target. The dialog's bounds are the
 * enclosing bounds of the element just before that div.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HTML page source translator, which provides HTML-specific dialect constants.
 */
@NonNls
public class HTMLPageSourceTranslator extends DefaultXmlPageSourceTranslator implements HTMLPageSourceConstants
{
	/**
	 * Compared without regard to case with an INPUT element's type attribute to classify plain and
	 * password fields.
	 */
	private static final String TEXT_INPUT_TYPE       = "text";                    // NON-NLS
	private static final String PASSWORD_INPUT_TYPE   = "password";                // NON-NLS

	/**
	 * Anchor attributes in order of preference: id first, then name, element text, and class last.
	 */
	private static final String[] ATTRIBUTE_PRIORITY = new String[] { ID_ATTR, NAME_ATTR, "text()", CLASS_ATTR }; // NON-NLS

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#understands(org.w3c.dom.Document)
	 */
	@Override
	public boolean understands(Document doc)
	{
		// XPath names are case-sensitive, so only an upper-case HTML element makes this translator
		// accept the document.
		return XPathUtils.docContainsXPath(doc, "//" + HTML);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialect()
	 */
	@Override
	public PageSourceDialect getDialect()
	{
		return PageSourceDialect.HTML;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getBounds(org.w3c.dom.Element)
	 */
	@Override
	public Rectangle getBounds(Element target)
	{
		// A missing or unparsable coordinate becomes 0, so an element without geometry yields an
		// empty rectangle at the origin instead of null.
		int x = getAttribute(target, X_ATTR, 0);
		int y = getAttribute(target, Y_ATTR, 0);
		int width = getAttribute(target, WIDTH_ATTR, 0);
		int height = getAttribute(target, HEIGHT_ATTR, 0);

		return new Rectangle(x, y, width, height);
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getAttributePriority()
	 */
	@Override
	public String[] getAttributePriority()
	{
		return ATTRIBUTE_PRIORITY;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getAnchorPathsForAttribute(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public List<String> getAnchorPathsForAttribute(String tagName,
												   String attrName,
												   String value)
	{
		List<String> result = new ArrayList<String>();
		// For ids that contain digits, the id is matched through a predicate that ignores its
		// numeric parts.
		if (attrName.equals(ID_ATTR)
			&& ScreenXml.hasNumericComponent(value))
		{
			String nnPredicate = ScreenXml.getNonNumericPredicate(attrName, value);
			// When no such predicate can be built, the list stays empty; there is no fallback to
			// an exact id match.
			if (nnPredicate != null)
			{
				String xpath = "//" + tagName + nnPredicate;               // NON-NLS
				result.add(xpath);
			}
		}
		else if (attrName.equals(CLASS_ATTR))
		{
			// Splits the trimmed class list on single spaces; for example "btn primary" gives two
			// classes.
			String[] classes = value.trim().split(" ");                      // NON-NLS
			// Exact matching is used only for a single class with no surrounding spaces. A value
			// such as " btn" trims to "btn", which differs from the value, so it takes the
			// contains() branch instead.
			if (classes.length == 1
				&& classes[0].equals(value))
			{
				result = super.getAnchorPathsForAttribute(tagName, attrName, value);
			}
			else
			{
				for (String cls : classes)
				{
					// Each class gets its own path; for "btn primary" this produces
					// //TAG[contains(@class,'btn')] and //TAG[contains(@class,'primary')].
					String xpath = "//" + tagName + "[contains(@" + attrName + ",'" + cls + "')]"; // NON-NLS
					result.add(xpath);
				}
			}
		}
		else
		{
			result = super.getAnchorPathsForAttribute(tagName, attrName, value);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isPrimaryAnchorAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isPrimaryAnchorAttribute(String nodeName,
											String attr)
	{
		// The id attribute is primary for every tag; the node name is not consulted.
		return ID_ATTR.equals(attr);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isLabelType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isLabelType(Element target)
	{
		// Elements with no text content at all, including that of descendants, are classed as
		// labels.
		return StringUtils.isEmpty(target.getTextContent());
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isTextEntryType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isTextEntryType(Element target)
	{
		// Both the tag name and the type value are compared without regard to case, so input with
		// type TEXT also counts.
		return target.getNodeName().equalsIgnoreCase(INPUT)
				&& TEXT_INPUT_TYPE.equalsIgnoreCase(target.getAttribute(TYPE_ATTR));
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isSecureTextEntryType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isSecureTextEntryType(Element target)
	{
		return target.getNodeName().equalsIgnoreCase(INPUT)
				&& PASSWORD_INPUT_TYPE.equalsIgnoreCase(target.getAttribute(TYPE_ATTR));
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isDialogTarget(com.obvelor.lisa.mobile.appium.ScreenXml, org.w3c.dom.Element)
	 */
	@Override
	public boolean isDialogTarget(ScreenXml screenXml,
								  Element target)
	{
		// Without an ext-mask div on the screen, no element is a dialog target.
		Element firstExtMask = getFirstExtMask(screenXml);
		if (firstExtMask != null)
		{
			// The result describes where the mask lies relative to the target. Only an exact
			// PRECEDING value passes, so elements after the mask qualify, while the mask's own
			// descendants, which also get the CONTAINS bit, do not.
			short relPosition = target.compareDocumentPosition(firstExtMask);
			return relPosition == Node.DOCUMENT_POSITION_PRECEDING;
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialogBounds(com.obvelor.lisa.mobile.appium.ScreenXml)
	 */
	@Override
	public Rectangle getDialogBounds(ScreenXml screenXml)
	{
		Rectangle result = null;

		Element firstExtMask = getFirstExtMask(screenXml);
		if (firstExtMask != null)
		{
			// The element just before the mask is taken to be the dialog's tree; if the mask has
			// no such sibling, null is returned.
			Element dialogTree = DOMTraversal.previousSibling(firstExtMask);
			if (dialogTree != null)
			{
				// Uses the enclosing bounds of that whole tree rather than the bounds of its root
				// element alone.
				result = screenXml.getEnclosingBounds(dialogTree);
			}
		}

		return result;
	}

	private Element getFirstExtMask(ScreenXml screenXml)
	{
		Element result = null;

		// Returns the first div in document order whose id merely contains ext-mask, so ids with
		// extra text around it also match.
		NodeList extMasks = screenXml.findElementsByXPath("//" + DIV + "[contains(@" + ID_ATTR + ",'ext-mask')]"); // NON-NLS
		if (extMasks.getLength() > 0)
		{
			result = (Element) extMasks.item(0);
		}

		return result;
	}
}
