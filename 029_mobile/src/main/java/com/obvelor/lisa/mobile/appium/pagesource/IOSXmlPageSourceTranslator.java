/*
 * Interprets iOS page source, made of UIA element types with bounds held in x, y, width and height
 * attributes. Text and secure text fields, static text, keyboards and dialog types such as alerts
 * are recognised by their exact node name. Value and label come directly from attributes, and a
 * slider's position is parsed from a percentage value. For visibility, a text field reported as
 * hidden is checked again through its first child when that child has the same type. Anchors are
 * chosen from label first, then text, and name, geometry and state attributes are rejected.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.awt.Rectangle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * iOS page source translator, which provides iOS-specific dialect constants.
 */
@NonNls
public class IOSXmlPageSourceTranslator extends DefaultXmlPageSourceTranslator implements IOSPageSourceConstants
{
	/**
	 * Attribute names for this dialect. Label, enabled and visible hide the base constants of the
	 * same name and hold the same values.
	 */
	private static final String NAME_ATTR     = "name";													// NON-NLS
	private static final String LABEL_ATTR    = "label";												// NON-NLS
	private static final String VALUE_ATTR    = "value";												// NON-NLS
	private static final String X_ATTR        = "x";                                                    // NON-NLS
	private static final String Y_ATTR        = "y";                                                    // NON-NLS
	private static final String WIDTH_ATTR    = "width";												// NON-NLS
	private static final String HEIGHT_ATTR   = "height";												// NON-NLS
	private static final String ENABLED_ATTR  = "enabled";												// NON-NLS
	private static final String PATH_ATTR     = "path";												// NON-NLS
	private static final String VISIBLE_ATTR  = "visible";                                              // NON-NLS
	private static final String VALID_ATTR    = "valid";                                                // NON-NLS

	/**
	 * Label is preferred over element text when choosing anchors.
	 */
	private static final String[] ATTRIBUTE_PRIORITY =
		new String[] { LABEL_ATTR, "text()" };															// NON-NLS

	/**
	 * Action sheets, alerts and popovers are the tags that the inherited dialog lookup searches
	 * for.
	 */
	private static final Set<String> DIALOG_TYPES   = ArrayUtils.asSet(ACTION_SHEET,
																	   ALERT,
																	   POPOVER);

	/**
	 * Name is rejected as an anchor while label is not, which matches label being first in the
	 * attribute priority.
	 */
	private static final Set<String> BAD_ANCHOR_ATTRIBUTES = ArrayUtils.asSet(NAME_ATTR, X_ATTR, Y_ATTR,
																			  WIDTH_ATTR, HEIGHT_ATTR,
																			  ENABLED_ATTR, PATH_ATTR,
																			  VISIBLE_ATTR, VALID_ATTR);
	/**
	 * A slider value must be digits followed directly by a percent sign, with nothing before or
	 * after.
	 */
	private static final Pattern SLIDER_VALUE_REGEX               = Pattern.compile("(\\d+)%"); // NON-NLS

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getBounds(org.w3c.dom.Element)
	 */
	@Override
	public Rectangle getBounds(Element target)
	{
		// Missing or unparsable coordinates become 0 through the inherited integer lookup, which
		// also tries the prefixed attribute names.
		int x = getAttribute(target, X_ATTR, 0);
		int y = getAttribute(target, Y_ATTR, 0);
		int width = getAttribute(target, WIDTH_ATTR, 0);
		int height = getAttribute(target, HEIGHT_ATTR, 0);

		return new Rectangle(x, y, width, height);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#understands(org.w3c.dom.Document)
	 */
	@Override
	public boolean understands(Document doc)
	{
		// The document is accepted when a UIAApplication element appears anywhere in it.
		return XPathUtils.docContainsXPath(doc, "//" + APPLICATION);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialect()
	 */
	@Override
	public PageSourceDialect getDialect()
	{
		return PageSourceDialect.iOS;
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
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isLabelType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isLabelType(Element target)
	{
		// Each type check is an exact, case-sensitive comparison of the node name with one UIA
		// constant.
		return STATIC_TEXT.equals(target.getNodeName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isTextEntryType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isTextEntryType(Element target)
	{
		return TEXT_FIELD.equals(target.getNodeName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isSecureTextEntryType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isSecureTextEntryType(Element target)
	{
		return SECURE_TEXT_FIELD.equals(target.getNodeName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isKeyboardType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isKeyboardType(Element target)
	{
		return KEYBOARD.equals(target.getNodeName());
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
	 * @see com.obvelor.lisa.mobile.appium.pagesource.DefaultXmlPageSourceTranslator#isVisible(org.w3c.dom.Element)
	 */
	@Override
	public boolean isVisible(Element target)
	{
		// Starts from the inherited check, which treats a missing visible attribute as false.
		boolean result = super.isVisible(target);
		if (!result
			&& (isTextEntryType(target)
				|| isSecureTextEntryType(target)))
		{
			// See if 'visible' shows on the inner element of the same type...
			Element child = DOMTraversal.firstChild(target);
			// Only the first child element is examined, and only when it has the same type; other
			// descendants are not searched.
			if (child != null
				&& child.getNodeName().equals(target.getNodeName()))
			{
				result = super.isVisible(child);
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getValue(org.w3c.dom.Element)
	 */
	@Override
	public String getValue(Element target)
	{
		// Reads the value attribute directly, without the prefixed fallback, so a missing
		// attribute gives an empty string.
		return target.getAttribute(VALUE_ATTR);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.DefaultXmlPageSourceTranslator#getLabel(org.w3c.dom.Element)
	 */
	@Override
	public String getLabel(Element target)
	{
		// Reads label directly too, again with no prefixed fallback.
		return target.getAttribute(LABEL_ATTR);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.DefaultXmlPageSourceTranslator#getSliderPosition(org.w3c.dom.Element)
	 */
	@Override
	public double getSliderPosition(Element target)
	{
		double result = 0.0;
		String value = getValue(target);
		// Parses the value text; for example "75%" gives 0.75, while "75" or "75 %" fails the
		// match and gives 0.0.
		Matcher matcher = SLIDER_VALUE_REGEX.matcher(value);
		if (matcher.matches())
		{
			// There is no upper limit, so "150%" yields 1.5.
			result = Integer.parseInt(matcher.group(1)) / 100.0;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.DefaultXmlPageSourceTranslator#isBadXPathAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isBadXPathAttribute(String tagName,
									   String attr)
	{
		// The value attribute of text fields is never used as an anchor
		if ((tagName.equals(TEXT_FIELD)
			 || tagName.equals(SECURE_TEXT_FIELD))
			&& attr.equals(VALUE_ATTR))
		{
			// This check runs before the set lookup because value is not in the rejected set and
			// would otherwise be accepted.
			return true;
		}

		// For any other tag and attribute pair, membership in the rejected set alone decides.
		return BAD_ANCHOR_ATTRIBUTES.contains(attr);
	}
}
