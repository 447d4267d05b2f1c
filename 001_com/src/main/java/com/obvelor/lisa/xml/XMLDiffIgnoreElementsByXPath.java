package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceListener;
import org.w3c.dom.Node;

/**
 * <code>XMLDiffIgnoreElementsByXPath</code> is a utility class to support DifferenceListener
 * diff method, input is XPath locations that are to be ignored,
 * incoming difference will be checked on Control Element XPath location
 * and Test element XPath location if either or both are equal to the
 * specified XPath in location list then difference is reported
 * as similar thus ignoring.
 */
public class XMLDiffIgnoreElementsByXPath implements DifferenceListener {

    // Loggers
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.xml.AssertXMLDiff");

    /**
     * Entries are compared against the XPath locations xmlunit reports, such as
     * "/order[1]/price[1]". In regex mode the square brackets must be escaped.
     */
    private List<String> names = null;

    @NonNls
    public static final String textDef = "#text";
    private boolean useRegEx=false;
    
    /**
     * Simple Vanilla Case
     * 
     * Input is Element XPATH locations that are
     * to be ignored, incoming difference will be checked on Control XPATH 
     * and Test XPATH location, if either or both are equal to the specified
     * name in location list then difference is reported as similar thus ignoring.
     * 
     * @param elementNames
     */
    public XMLDiffIgnoreElementsByXPath(List<String> elementNames,boolean useRegEx) {
        // The list is kept by reference.
        names = elementNames;
        // Build whole XPATH into string
        StringBuilder xpathExpr = new StringBuilder();
        if (names != null) {
            for (Object name : names) {
                if (xpathExpr.length() > 0) {
                    xpathExpr.append("|");
                }
                xpathExpr.append(name);
            }
        }
        this.useRegEx=useRegEx;
    }

    // Incoming differences report
    public int differenceFound(Difference difference) {

        // Only worry about Node difference, just because user wanted to ignore those elements 
        // not type of difference    diff.DIFFERENT
        
        String controlXpathLocation = difference.getControlNodeDetail().getXpathLocation();        
        String testXpathLocation = difference.getTestNodeDetail().getXpathLocation();
        if ( log.isDebugEnabled() ) {
        	log.debug("differenceFound >> control = "+controlXpathLocation +
        	                     " test = " + testXpathLocation);
        }
        
        // The list must be non-null here. The first matching entry wins. A regex must match the
        // whole location, and an exact entry must equal it. Either the control side or the test
        // side matching is enough.
        for (String name : names) {
        	if ( useRegEx && ( ( testXpathLocation != null && testXpathLocation.matches(name) ) || ( controlXpathLocation != null && controlXpathLocation.matches(name) ) ) ) {
        		if ( log.isDebugEnabled() ) {
        			log.debug("differenceFound >> but ignored so similar");
        		}
        		return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR;

        	}else if ( !useRegEx && ( ( testXpathLocation != null && testXpathLocation.equals(name) ) || ( controlXpathLocation != null && controlXpathLocation.equals(name) ) ) ) {
        		if ( log.isDebugEnabled() ) {
        			log.debug("differenceFound >> but ignored so similar");
        		}
                return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR;
        	}

        }
        if ( log.isDebugEnabled() ) {
        	log.debug("differenceFound >> not ignored");
        }
        // No entry matched, so the difference counts.
        return DifferenceListener.RETURN_ACCEPT_DIFFERENCE;
    }

    // Called whenever comparison skipped
    public void skippedComparison(Node control, Node test) {
        // No need for this
    }

}
