/*
 * Interprets page source from a device-level document, accepted when it contains a device element.
 * Bounds come from separate x, y, width and height attributes, and visibility is the inverse of a
 * hidden attribute. Scrolling is decided by comparing the class attribute with the Android
 * scrollable class names. Enabled state, name attribute, value, labels and the empty dialog set
 * all come from the default translator.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.awt.Rectangle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Perfecto page source translator.
 */
public class PerfectoXmlPageSourceTranslator extends DefaultXmlPageSourceTranslator
{
	/**
	 * Holds the element's widget class name, which is matched against the scrollable names.
	 */
	private static final String CLASS_ATTR    = "class";                                                // NON-NLS
	private static final String HIDDEN_ATTR   = "hidden";                                               // NON-NLS

	private static final String X_ATTR        = "x";                                                    // NON-NLS
	private static final String Y_ATTR        = "y";                                                    // NON-NLS
	private static final String WIDTH_ATTR    = "width";												// NON-NLS
	private static final String HEIGHT_ATTR   = "height";												// NON-NLS

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#understands(org.w3c.dom.Document)
	 */
	@Override
	public boolean understands(Document doc)
	{
		// Any device element anywhere in the document is enough for acceptance.
		return XPathUtils.docContainsXPath(doc, "//device"); // NON-NLS
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getDialect()
	 */
	@Override
	public PageSourceDialect getDialect()
	{
		return PageSourceDialect.Perfecto;
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isScrollable(org.w3c.dom.Element)
	 */
	@Override
	public boolean isScrollable(Element target)
	{
		// Reads the class attribute directly, without the prefixed fallback, and matches it
		// exactly against the Android ListView and ScrollView names.
		String typeName = target.getAttribute(CLASS_ATTR);
		return AndroidXmlPageSourceTranslator.SCROLLABLE_TYPES.contains(typeName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#getBounds(org.w3c.dom.Element)
	 */
	@Override
	public Rectangle getBounds(Element target)
	{
		// As in the other coordinate-based translators, absent or unparsable values become 0,
		// which gives an empty rectangle rather than null.
		int x = getAttribute(target, X_ATTR, 0);
		int y = getAttribute(target, Y_ATTR, 0);
		int width = getAttribute(target, WIDTH_ATTR, 0);
		int height = getAttribute(target, HEIGHT_ATTR, 0);

		return new Rectangle(x, y, width, height);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.DefaultXmlPageSourceTranslator#isVisible(org.w3c.dom.Element)
	 */
	@Override
	public boolean isVisible(Element target)
	{
		// Missing or empty hidden defaults to false, so the element is then reported visible.
		return !getAttribute(target, HIDDEN_ATTR, false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.obvelor.lisa.mobile.appium.pagesource.IXmlPageSourceTranslator#isLabelType(org.w3c.dom.Element)
	 */
	@Override
	public boolean isLabelType(Element target)
	{
		// No element is ever classed as a label, text entry or secure text entry here.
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
