package com.obvelor.lisa.xml;

import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.custommonkey.xmlunit.Difference;
import org.custommonkey.xmlunit.DifferenceListener;
import org.w3c.dom.Node;

/**
 * <code>XMLDiffIgnoreElementsByName</code> is a utility class to support DifferenceListener
 * diff method, input is Element Names that are to be ignored,
 * incoming difference will be checked on Control Element Name
 * and Test element Name if either or both are equal to the
 * specified name in elements list then difference is reported
 * as similar thus ignoring.
 */
public class XMLDiffIgnoreElementsByName implements DifferenceListener {

    // Loggers
    protected static Log log = LogFactory.getLog("com.obvelor.lisa.xml.AssertXMLDiff");

    /**
     * A null list means no difference is ever ignored.
     */
    private ArrayList<String> names = null;
    private boolean useRegEx =false;
    @NonNls
    public static final String textDef = "#text";
    

    /**
     * Simple Vanilla Case
     * 
     * Input is Element Names that are
     * to be ignored incoming difference will be checked on Control Element Name
     * and Test element Name if either or both are equal to the specified
     * name in elements list then difference is reported as similar thus ignoring.
     * 
     * @param elementNames
     */
    public XMLDiffIgnoreElementsByName(ArrayList<String> elementNames,boolean useRegEx) {
        // The list is kept by reference, so later changes to it affect matching.
        names = elementNames;    
        this.useRegEx=useRegEx;
    }

    // Incoming differences report
    public int differenceFound(Difference difference) {

        // Only worry about Node difference, just because user wanted to ignore those elements 
        // not type of difference    diff.DIFFERENT

        // lets get control element, wether its a TEXT_VALUE or not.
        Node controlNode = difference.getControlNodeDetail().getNode();
        String controlElementName = controlNode == null ? null : controlNode.getNodeName();
        // Lets get test element, wether its a TEXT VALUE or not.        
        Node testNode = difference.getTestNodeDetail().getNode();
        String testElementName = testNode == null ? null : testNode.getNodeName();

        // A text node is named "#text". Each side is then matched by its parent element's name.
        // For example, a changed value inside a price element is matched as "price", so ignoring
        // an element also ignores its text.
        if ( log.isDebugEnabled() ) {
            log.debug("differenceFound >> controlElementName = " + controlElementName);
            log.debug("differenceFound >> testElementName = " + testElementName );        	
        }
        // Difference Node Type
        // Determine wether control element is TEXT_NODE or not      
        if (textDef.equals(controlElementName)) {
            // Use controls parent Element Name 
        	controlElementName=difference.getControlNodeDetail().getNode().getParentNode().getNodeName();
        	if ( log.isDebugEnabled() ) {
            log.debug("differenceFound TEXTType >> "+textDef+"  = "+controlElementName);        	        	
        	}            
        }

        // Determine wether test element is TEXT_NODE or not
        if (textDef.equals(testElementName)) {
            // Use test parent Element Name 
        	testElementName=difference.getTestNodeDetail().getNode().getParentNode().getNodeName();
        	if ( log.isDebugEnabled() ) {
            log.debug("differenceFound TEXTType >> "+textDef+"  = "+testElementName);        	        	
        	}	        	
        }

        // lets see if Element Name in List?
        if (names != null) {
            for (String name : names) {
            	if(useRegEx) {
                	// String.matches needs the whole name to match. For example, "pri.*" matches
                	// "price" but "ric" does not.
                	if(	   (controlElementName != null && controlElementName.matches(name))
				        || (testElementName != null && testElementName.matches(name))
        				) {        	    
        	        	return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR;
        	    	}                                  
            	}else{ // exact name match
                	// The exact comparison is case-sensitive. A match on either the control or the
                	// test side is enough.
                	if (
      	                (name.equals(controlElementName)) ||
      	                (name.equals(testElementName))
      					) {
      	       	return DifferenceListener.RETURN_IGNORE_DIFFERENCE_NODES_SIMILAR;
      	        }
      	        
              }
            }
        }
        // This is reached when nothing matched or the list is null.
        return DifferenceListener.RETURN_ACCEPT_DIFFERENCE;
    }

    // Called whenever comparison skipped
    public void skippedComparison(Node control, Node test) {
        // No need for this
    }

}
