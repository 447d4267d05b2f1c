package com.obvelor.lisa.mobile.query;

/**
 * Specifies predicates based on which a suitable match from a list of web elements can be found
 * (in the lack of definitive selectors).
 */
public enum WebElementPredicateType {

	/**
	 * Match an arbitrary attribute, defined by name and value. Parameter is the attribute name.
	 */
	Attribute,
	
	/**
	 * Match a CSS value, defined by name and value. Parameter is the CSS attribute name.
	 */
	CssValue,
	
	/**
	 * Matches displayed elements.
	 */
	Displayed,
	
	/**
	 * Matches enabled elements.
	 */
	Enabled,
	
	/**
	 * Matches elements by location. The location is defined as minimum/maximum x and y values, thus allowing
	 * ranges.
	 */
	Location,
	
	/**
	 * Matches elements which are selected.
	 */
	Selected,
	
	/**
	 * Matches elements by size (width and height). As with location, size is specified as minimum/maximum
	 * values, which allows defining ranges.
	 */
	Size,
	 
	/**
	 * Matches the tag name of the web element.
	 */
	TagName,
	
	/**
	 * Matches the text within the element. This is the text between the opening/closing tags.
	 */
	Text;
	
}
