package com.obvelor.lisa.mobile.appium.pagesource;

/**
 *  Page source constants for HTML.
 */
public interface HTMLPageSourceConstants
{
	/**
	 * Upper-case tag names; comparisons elsewhere in the HTML translator are case-insensitive for
	 * INPUT but exact for XPath queries.
	 */
	String BODY   = "BODY";       // NON-NLS
	String DIV    = "DIV";        // NON-NLS
	String HTML   = "HTML";       // NON-NLS
	String IFRAME = "IFRAME";     // NON-NLS
	String INPUT  = "INPUT";      // NON-NLS
	String LI     = "LI";         // NON-NLS
	String P      = "P";          // NON-NLS
	String SPAN   = "SPAN";       // NON-NLS
	String UL     = "UL";         // NON-NLS

	/**
	 * Attribute names used for HTML anchors and bounds.
	 */
	String TYPE_ATTR   = "type";    // NON-NLS
	String ID_ATTR     = "id";      // NON-NLS
	String NAME_ATTR   = "name";    // NON-NLS
	String CLASS_ATTR  = "class";   // NON-NLS
	String X_ATTR      = "x";       // NON-NLS
	String Y_ATTR      = "y";       // NON-NLS
	String WIDTH_ATTR  = "width";   // NON-NLS
	String HEIGHT_ATTR = "height";  // NON-NLS
}
