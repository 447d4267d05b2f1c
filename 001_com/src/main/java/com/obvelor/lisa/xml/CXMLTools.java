package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.util.XMLObjectSerialization;

import org.apache.commons.lang.StringUtils;

/**
 * Utility methods to be used by an XML View
 * 
 */
public class CXMLTools {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 CA, Inc. All rights reserved";

    /**
	 * Identifier used to check if XML already has an XML declaration, this is actually the first part
	 * of the XML declaration with a space following, an example XML declaration is:
	 * '<?xml version="1.0" encoding="UTF-8"?>'
	 */
	@NonNls
	private static final String XML_DECLARATION_IDENTIFIER = "<?xml ";

    /**
     * Returns the XML form of a response or property object: XML result caches and strings are
     * used as they are, HTML responses give their body and other objects are serialized to XML.
     */
    public static String getXMLFromRspPropObject(Object object) {
        String xml;
        if  ( object instanceof XMLResultsCache) {
            XMLResultsCache x = (XMLResultsCache)object;
            xml = x.getXMLString();
        } else if (object instanceof String) {
        	xml = (String)object;
        } else {
        	Object oo = null;
			if (object instanceof ComplexObj) {
				try {
					oo = ((ComplexObj)object).getValue();
				} catch (Throwable e) {
					/* TODO: should log this or not ? */
				}
			} else {
				oo = object;
			}
			if (oo !=null) {
				// This tests the unwrapped value, so an HTML wrapper inside a ComplexObj
				// returns its body.
				if (oo instanceof HtmlResponseWrapper) { // We'll use what's already there
                    xml = ((HtmlResponseWrapper)oo).getBody() ;
                } else {
                    xml = XMLObjectSerialization.safeObjectToXML(oo);
                }
			} else {
				// If the ComplexObj value is null or getValue throws, the result is null.
				xml = null;
			}
        }
       return xml;
    }

    /**
     * @param text
     * @return true is the text is likely HTML
     */
    public static boolean isHTML(String text) {
    	// The match is case-sensitive and looks anywhere in the text, so only these exact
    	// spellings count as HTML.
    	if (text.indexOf("<html")>-1)return true;
    	/* Dont altar HTML messages */
    	if (text.indexOf("<HTML")>-1)return true;
    	if (text.indexOf("<!DOCTYPE html")>-1) return true;
    	if (text.indexOf("<!DOCTYPE HTML")>-1) return true;
    	return false;
	}

	/**
    	 * try to add an xml declaration to a string represenation of xml that is missing one.
    	 *  
    	 * @return string input with xml declartion added if needed
    	 */
    	public static String addXMLDeclarationIfMissing(final String xmlString)
    	{
    		String output = xmlString;
    		if (missingXMLDeclaration(output))
    		{
    		    // Nothing is checked before the prolog is prepended, so a string with text ahead
    		    // of its first tag still gets the declaration at the very front.
    		    output =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+ output + "";
    		}
    		return output;
    	}
    	
    	/**
    	 * Checks if the passed in xml (String) is missing an xml declaration.
    	 */
    	public static boolean missingXMLDeclaration(final String xmlString)
    	{
    		boolean missingDeclaration = false;
    		if (!StringUtils.isEmpty(xmlString))
    		{
    			//only check the 1st opening tag
    			int firstTagIdx = xmlString.indexOf("<");
    			// Text shorter than the six characters of "<?xml " counted from the first '<', or
    			// text with no '<' at all, is treated as not missing a declaration.
    			if (firstTagIdx != -1 && xmlString.length() >= firstTagIdx
    								  + XML_DECLARATION_IDENTIFIER.length())
    			{
    				/* Skip pass the first element tag and a ? then its likely an declaration */
    				missingDeclaration = !XML_DECLARATION_IDENTIFIER
    					.equalsIgnoreCase(xmlString.substring(firstTagIdx, firstTagIdx
    									  + XML_DECLARATION_IDENTIFIER.length()));
    					// HTML never gets a declaration added, even though its first tag is not
    					// one.
    					if (missingDeclaration) {
    						/* early exit */
    						if (isHTML(xmlString)) return false;
    					}
    			} 
    			else {
    				missingDeclaration = false;
    			}
    		}
    		return missingDeclaration;
    	}

}
