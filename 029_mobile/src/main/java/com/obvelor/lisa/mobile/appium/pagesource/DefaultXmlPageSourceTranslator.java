/*
 * Base behaviour shared by the page-source translators. It reads booleans and integers from
 * element attributes with fallbacks, uses a dialog lookup driven by whatever tag set a subclass
 * returns, and builds exact attribute XPaths for anchors. Every attribute read goes through one
 * lookup that tries the plain name first and then the name with the non-DOM prefix. Subclasses
 * override the classification and bounds methods, and inherit the rest.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.mobile.appium.ScreenXml;
import com.obvelor.lisa.mobile.utils.ArrayUtils;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 *  Default page source translator implementation that provides sensible generics.
 */
public abstract class DefaultXmlPageSourceTranslator implements IXmlPageSourceTranslator
{
	// Prefix for non-DOM attributes
	public static final String NON_DOM_PREFIX = "_";

	/**
	 * Only the element's text is listed as a candidate anchor source by default. The array is
	 * returned as is by getAttributePriority.
	 */
	private static final String[] ATTRIBUTE_PRIORITY = new String[] { "text()" };

	/**
	 * Label is the default name attribute. Visible and enabled are the default state attributes,
	 * read through the boolean lookup with false as the fallback.
	 */
	protected static final String LABEL_ATTR      = "label";
	protected static final String VISIBLE_ATTR    = "visible";
	protected static final String ENABLED_ATTR    = "enabled";
	protected static final String SCROLLABLE_ATTR = "scrollable";

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getValue(org.w3c.dom.Element)
	 */
	@Override
	public String getValue(Element target)
	{
		// Returns the concatenated text of the element and all of its descendants, not only its
		// direct text.
		return target.getTextContent();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getLabel(org.w3c.dom.Element)
	 */
	@Override
	public String getLabel(Element target)
	{
		// Defaults to an empty string rather than null, so callers can treat the label as text
		// without a null check.
		return ""; //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getNameAttribute()
	 */
	@Override
	public String getNameAttribute()
	{
		return LABEL_ATTR;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isVisible(org.w3c.dom.Element)
	 */
	@Override
	public boolean isVisible(Element target)
	{
		// A missing or empty visible attribute makes the element count as not visible.
		return getAttribute(target, VISIBLE_ATTR, false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isEnabled(org.w3c.dom.Element)
	 */
	@Override
	public boolean isEnabled(Element target)
	{
		// A missing or empty enabled attribute makes the element count as disabled.
		return getAttribute(target, ENABLED_ATTR, false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isKeyboardType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isKeyboardType(Element target)
	{
		// By default no element is classed as a keyboard or as scrollable, and every slider
		// position is zero.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isScrollable(org.w3c.dom.Element)
	 */
	@Override
	public boolean isScrollable(Element target)
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getSliderPosition(org.w3c.dom.Element)
	 */
	@Override
	public double getSliderPosition(Element target)
	{
		return 0.0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialogTargetTypes()
	 */
	@Override
	public Set<String> getDialogTargetTypes()
	{
		// An empty set, so unless a subclass overrides this, isDialogTarget is always false and
		// getDialogBounds always returns null.
		return ArrayUtils.asSet();
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isDialogTarget(com.obvelor.lisa.mobile.appium.ScreenXml, org.w3c.dom.Element)
	 */
	@Override
	public boolean isDialogTarget(ScreenXml screenXml,
								  Element target)
	{
		// The check uses only the element's own tag name; the screen argument is not consulted
		// here.
		return getDialogTargetTypes().contains(target.getNodeName());
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialogBounds(com.obvelor.lisa.mobile.appium.ScreenXml)
	 */
	@Override
	public Rectangle getDialogBounds(ScreenXml screenXml)
	{
		Rectangle result = null;
		// Tags are tried in the set's iteration order, and the first tag that has any matching
		// element decides the bounds.
		for (String tag : getDialogTargetTypes())
		{
			Element dialog = screenXml.findElementByXPath("//" + tag);
			if (dialog != null)
			{
				// Bounds are measured through the screen object rather than by calling getBounds
				// directly.
				result = screenXml.getTargetBounds(dialog);
				break;
			}
		}
		return result;
	}

	/**
	 * Boolean lookup: an empty or missing value yields the fallback. Otherwise
	 * Boolean.parseBoolean applies, so only "true" in any letter case gives true, and a value such
	 * as "yes" gives false rather than the fallback.
	 */
	protected boolean getAttribute(Element target,
								   String key,
								   boolean alternate)
	{
		boolean result = alternate;
		String value = getAttribute(target, key);
		if (!StringUtils.isEmpty(value))
		{
			result = Boolean.parseBoolean(value);
		}
		return result;
	}

	/**
	 * Integer lookup that accepts decimal text and rounds it; for example "12.5" gives 13 and
	 * "abc" gives the fallback.
	 */
	protected int getAttribute(Element target,
							   String key,
							   int alternate)
	{
		int result = alternate;
		String value = getAttribute(target, key);
		if (!StringUtils.isEmpty(value))
		{
			try
			{
				// Parsing as a double first lets fractional coordinates work. Math.round yields a
				// long, which is then narrowed to int.
				result = (int) Math.round(Double.parseDouble(value));
			}
			catch (NumberFormatException e)
			{
				// ignored
			}
		}
		return result;
	}

	/**
	 * Tries the plain attribute first and, when it is empty, the same name with the non-DOM
	 * prefix, so "bounds" falls back to "_bounds". Because the DOM returns an empty string for a
	 * missing attribute, the result is empty rather than null when neither is present.
	 */
	protected String getAttribute(Element target,
								  String key)
	{
		String value = target.getAttribute(key);
		if (StringUtils.isEmpty(value))
		{
			value = target.getAttribute(NON_DOM_PREFIX + key);
		}
		return value;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isBadXPathAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isBadXPathAttribute(String tagName,
									   String attr)
	{
		// By default no attribute is rejected as an anchor and none is primary.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isPrimaryAnchorAttribute(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean isPrimaryAnchorAttribute(String nodeName,
											String attr)
	{
		return false;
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
		// Produces at most one path. When the quoting helper returns null the list is empty, so
		// callers must allow for no paths.
		List<String> result = new ArrayList<String>();
		String quotedValue = XPathUtils.getQuotedXPathValue(value);
		if (quotedValue != null)
		{
			// Builds an exact-match predicate; for tag Button, attribute text and a quoted value
			// 'OK' this gives //Button[@text='OK'].
			String xpath = "//" + tagName + "[@" + attrName + "=" + quotedValue + "]"; // NON-NLS
			result.add(xpath);
		}
		return result;
	}
}
