package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.mobile.appium.ScreenXml;

import java.awt.Rectangle;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface for page source translator implementations.
 */
public interface IXmlPageSourceTranslator
{
	/**
	 * Candidate translators in this order; if the caller picks the first one whose understands
	 * returns true, this order decides which one wins when a document matches several.
	 */
	Class<? extends IXmlPageSourceTranslator>[] IMPLEMENTATIONS =
		new Class[]
		{
			IOSXmlPageSourceTranslator.class,
			AndroidXmlPageSourceTranslator.class,
			HTMLPageSourceTranslator.class,
			SelendroidNativePageSourceTranslator.class,
			PerfectoXmlPageSourceTranslator.class,
		};

	/**
	 * Whether the translator understands the specified document.
	 */
	boolean understands(Document doc);

	/**
	 * Get the dialect.
	 */
	PageSourceDialect getDialect();

	/**
	 * Is the specified target visible?
	 */
	boolean isVisible(Element target);

	/**
	 * Is the specified target enabled?
	 */
	boolean isEnabled(Element target);

	/**
	 * Is the specified target a scrollable target?
	 */
	boolean isScrollable(Element target);

	/**
	 * Is the specified target a label target?
	 */
	boolean isLabelType(Element target);
	/**
	 * Is the specified target a text entry target?
	 */
	boolean isTextEntryType(Element target);
	/**
	 * Is the specified target a secure text entry target?
	 */
	boolean isSecureTextEntryType(Element target);

	/**
	 * Is the specified target a keyboard target?
	 */
	boolean isKeyboardType(Element target);

	/**
	 * Is the specified target a potential dialog box target?
	 */
	boolean isDialogTarget(ScreenXml screenXml,
						   Element target);

	/**
	 * Get the specified target value.
	 */
	String getValue(Element target);

	/**
	 * Get the specified target label.
	 */
	String getLabel(Element target);

	/**
	 * Get the name of the attribute used as the target's 'name'.
	 */
	String getNameAttribute();

	/**
	 * Get the target types that should be considered as potential dialog targets.
	 */
	Set<String> getDialogTargetTypes();

	/**
	 * Get the bounds of the specified target.
	 */
	Rectangle getBounds(Element target);

	/**
	 * Get the slider position of the specified target.
	 */
	double getSliderPosition(Element target);

	/**
	 * Get the bounds of a potential dialog.
	 */
	Rectangle getDialogBounds(ScreenXml screenXml);


	/**
	 * Returns true if the specified attribute of the specified tag is considered by the translator as a 'bad' anchor
	 * attribute.
	 */
	boolean isBadXPathAttribute(String tagName,
								String attr);

	/**
	 * Returns true if the specified attribute of the specified tag is considered to be the 'primary' anchor attribute
	 * for that tag.
	 */
	boolean isPrimaryAnchorAttribute(String nodeName,
									 String attr);

	/**
	 * Attribute names in the order they should be tried as anchors; "text()" stands for element
	 * text.
	 */
	String[] getAttributePriority();

	/**
	 * Convert an attribute-value pair to XPaths.
	 */
	List<String> getAnchorPathsForAttribute(String tagName,
											String attrName,
											String value);
}
