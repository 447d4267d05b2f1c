/*
 * Interprets Android page-source XML: a document is accepted when it has a hierarchy element, and
 * elements are then classified by their widget class name and read through attributes. Visibility
 * is taken from the enabled attribute, and the element's name is read from its text attribute.
 * Bounds come from a single bounds string holding two corner points. Anchor filtering rejects
 * index, state and identity attributes. Everything else, including dialog lookup, comes from the
 * default translator through the dialog set declared here.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.awt.Rectangle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Android page source translator, which provides Android-specific dialect constants.
 */
@NonNls
public class AndroidXmlPageSourceTranslator extends DefaultXmlPageSourceTranslator implements AndroidPageSourceConstants
{
	/**
	 * Any hierarchy element anywhere in the document, not only at the root, makes this translator
	 * accept it.
	 */
	private static final String UNDERSTANDS_XPATH =
		"//hierarchy";                                                         // NON-NLS
	private static final String BOUNDS_ATTR       = "bounds";                  // NON-NLS
	private static final String PASSWORD_ATTR     = "password";                // NON-NLS
	private static final String TEXT_ATTR         = "text";                    // NON-NLS

	/**
	 * Matches any text holding at least four runs of digits, taking them in order as left, top,
	 * right and bottom; matches() must cover the whole string, which the lazy gaps allow.
	 */
	private static final Pattern BOUNDS_REGEX =
		Pattern.compile(".*?(\\d+).*?(\\d+).*?(\\d+).*?(\\d+).*?");           // NON-NLS
	/**
	 * Returned by getDialogTargetTypes, so the inherited isDialogTarget and getDialogBounds look
	 * only for these two tags.
	 */
	private static final Set<String> DIALOG_TYPES =
		ArrayUtils.asSet(POPUP_MENU,
						 POPUP_WINDOW);

	/**
	 * Attributes that are never used as XPath anchors, leaving text and other attributes free to
	 * anchor. Password is listed too, but isBadXPathAttribute exempts it on TextView elements.
	 */
	private static final Set<String> BAD_ANCHOR_ATTRIBUTES =
		ArrayUtils.asSet(new String[]
						 {
							 "index",                                          // NON-NLS
							 "NAF",                                            // NON-NLS
							 "resource-id",                                    // NON-NLS
							 "class",                                          // NON-NLS
							 "package",                                        // NON-NLS
							 "checkable",                                      // NON-NLS
							 "checked",                                        // NON-NLS
							 "clickable",                                      // NON-NLS
							 "enabled",                                        // NON-NLS
							 "focusable",                                      // NON-NLS
							 "focused",                                        // NON-NLS
							 "scrollable",                                     // NON-NLS
							 "long-clickable",                                 // NON-NLS
							 "selected",                                       // NON-NLS
							 PASSWORD_ATTR,
							 "instance"                                        // NON-NLS
						 });

	/**
	 * Public so the Perfecto translator can test class attribute values against the same two
	 * names.
	 */
	public static final Set<String> SCROLLABLE_TYPES =
		ArrayUtils.asSet(LIST_VIEW,
						 SCROLL_VIEW);

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#understands(org.w3c.dom.Document)
	 */
	@Override
	public boolean understands(Document doc)
	{
		// A document without any hierarchy element is rejected.
		return XPathUtils.docContainsXPath(doc, UNDERSTANDS_XPATH);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialect()
	 */
	@Override
	public PageSourceDialect getDialect()
	{
		return PageSourceDialect.Android;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isVisible(org.w3c.dom.Element)
	 */
	@Override
	public boolean isVisible(Element target)
	{
		// Android has no 'visible' concept, just 'enabled' ...
		return super.isEnabled(target);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isScrollable(org.w3c.dom.Element)
	 */
	@Override
	public boolean isScrollable(Element target)
	{
		// The type is taken from the node name alone; the scrollable attribute is not read.
		String tagName = target.getNodeName();
		return SCROLLABLE_TYPES.contains(tagName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialogTargetTypes()
	 */
	@Override
	public Set<String> getDialogTargetTypes()
	{
		return DIALOG_TYPES;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getBounds(org.w3c.dom.Element)
	 */
	@Override
	public Rectangle getBounds(Element target)
	{
		Rectangle result = null;
		// Goes through the inherited lookup, so a missing bounds attribute falls back to _bounds.
		// If both are absent the DOM gives an empty string, the match fails and null is returned.
		String bounds = getAttribute(target, BOUNDS_ATTR);
		Matcher matcher = BOUNDS_REGEX.matcher(bounds);
		if (matcher.matches())
		{
			int x0 = Integer.parseInt(matcher.group(1));
			int y0 = Integer.parseInt(matcher.group(2));
			int x1 = Integer.parseInt(matcher.group(3));
			int y1 = Integer.parseInt(matcher.group(4));
			// Converts corners to origin plus size; for example "[10,20][110,220]" gives x 10, y
			// 20, width 100, height 200.
			result = new Rectangle(x0, y0, x1 - x0, y1 - y0);
		}

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.DefaultXmlPageSourceTranslator#isBadXPathAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isBadXPathAttribute(String tagName, String attr)
	{
		// The exemption is checked first, so a TextView's password attribute is accepted even
		// though password is in the rejected set.
		if (tagName.equals(TEXT_VIEW)
			&& attr.equals(PASSWORD_ATTR))
		{
			return false;
		}
		// For every other tag and attribute pair, membership in the rejected set alone decides.
		return BAD_ANCHOR_ATTRIBUTES.contains(attr);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getNameAttribute()
	 */
	@Override
	public String getNameAttribute()
	{
		// Android elements keep their displayed text in the text attribute, so that attribute is
		// used as the element's name instead of the default label attribute.
		return TEXT_ATTR;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isLabelType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isLabelType(Element target)
	{
		// Android elements are never classed as labels, text entries or secure text entries by
		// this translator.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isTextEntryType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isTextEntryType(Element target)
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isSecureTextEntryType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isSecureTextEntryType(Element target)
	{
		return false;
	}

}
