package com.obvelor.lisaint.webmethods;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.webmethods.idata.IDataWrapper;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.FilterInterface;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.lisaint.PathfinderSupport;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * IntegrationServerFilter class is a LISA post-filter that is used to inspect
 * a response sent from an IntegrationServer service.  It first looks for a
 * Pathfinder 2 transaction recorded for the current node and otherwise for a
 * 1st generation Pathfinder integration object carried in the returned IData
 * document under the LISAINT2 key.
 */
public class IntegrationServerFilter extends LisaIntFilterBase 
{
	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.webMethods.IntegrationServerFilter");
	public static final String LISA_INT_KEY = "lisa.int";

    /**
     * Returns the type name for the filter.
     * @return type name
     */
    public String getTypeName() {
        return Strings.get("editor.filteri.instisserver");
    }
    
    /**
     * Post filter that extracts relevant data .
     * @param testExec TestExec
     * @exception TestRunException
     * @return boolean if the filter was applied
     */
    public boolean subPostFilter(TestExec testExec) throws TestRunException 
    {
    	if (!FeatureMatrix.canLisaInt()) { return false; }
    	Integrator integrator = getPF2Integrator(testExec);
    	if (integrator == null)
    	{
    		integrator = getPF1Integrator(testExec);
    	}
    	
    	if (integrator == null)
    	{
    		return false;
    	}
    	
    	try {
			return postFilter(testExec, integrator);
		}
    	catch (Exception e)
    	{
    		LOGGER.error("Error extracting Pathfinder data: "+e.getMessage(), e);
    		return false;
    	}
    }

    private Integrator getPF1Integrator(TestExec testExec) 
    {
    	LOGGER.debug("Looking for IS integration property in the document return.");
         
    	// get last response from the test
   		Object lastRespObj = testExec.getLastResponse();
   		
        if (lastRespObj == null)
        {
        	LOGGER.debug("We did not get an Integrator in the response,  we do nothing.");
        	return null;
        }
        
    	IData document = null;
        if (lastRespObj instanceof IDataWrapper)
        {
        	document = ((IDataWrapper)lastRespObj).getIdata();
        }
        else if (lastRespObj instanceof IData)
        {
        	document = (IData)lastRespObj;
        }
        else
        {
        	if (LOGGER.isDebugEnabled())
        	{
        		LOGGER.debug("Expected a Document Message object but found a " + lastRespObj.getClass().getName());
        	}
        	return null;
        }
        
        // the integration property name is hardcoded
        String tag = "LISAINT2";
        try
        {
        	IDataCursor cursor = document.getCursor();
        	Object lint = IDataUtil.get(cursor, tag);
        	cursor.destroy();
        	if (lint == null)
        	{
        		if (LOGGER.isDebugEnabled())
        		{
        			LOGGER.debug("Didn't see a LISAINT2 property in the message " + document);
        		}
        		return null;
        	}
        	String encodedCompressedXML = ((String)lint);
        	return PathfinderOneSupport.getPF1IntegratorFromResponse(encodedCompressedXML);
        }
        catch (Exception e)
        {
        	LOGGER.error(lastRespObj, e);
        	return null;
        }
	}

	
    private Integrator getPF2Integrator(TestExec testExec) 
    {
    	TestNode node = testExec.getCurrentNode();
     	PathfinderSupport.PathHolder holder = PathfinderSupport.getLastPathHolder(testExec, node);
    	
    	if (holder == null)
    	{
    		if (LOGGER.isDebugEnabled())
    		{
    			LOGGER.debug("No pathfinder 2.0 transaction was found for node " + node);
    		}
    		return null;
    	}
    	
    	return PathfinderSupport.getIntegratorFromHolder(holder);
    }
    /**
     * Pre filter method.
     * @param ts TestExec
     * @exception TestRunException
     * @return true if the filter was applied
     */
    public boolean preFilterExtend(TestExec ts) throws TestRunException {
        return false;
    }
    
    ///////////////////////////////
    // utility methods go here
    ///////////////////////////////
    
    /**
     * Determines if an IntegrationServerFilter is configured for the test or for the named node.
     * @param ts TestExec
     * @param nodeName String
     * @return true if such a filter was found
     */
    public static boolean isLisaIntFilterInTest(TestExec ts, String nodeName) {
        if (ts == null) return false;
        
        // first, check tree
		Iterator i = null;
        if (ts.getDesignTimeInfo()!=null) {
			i=ts.getDesignTimeInfo().getFilters().iterator();
			while (i.hasNext()) {
				Object f = i.next();
				if (f instanceof FilterController && ((FilterController)f).getType().indexOf(".IntegrationServerFilter")>0) return true;
			}

			// in case it is node level, we should check that also
			TestNodeInfo tn = ts.getDesignTimeInfo().findNode(nodeName);
			if (tn!=null) {
				i=tn.getFilters().iterator();
				while (i.hasNext()) {
					Object f = i.next();
					if (f instanceof FilterController && ((FilterController)f).getType().indexOf(".IntegrationServerFilter")>0) return true;
				}
			}
        }

        // this is runtime,  check test case
 		for(FilterInterface f : ts.getTestCase().getFiltersAsList()) {
			if(f instanceof com.obvelor.lisaint.webmethods.IntegrationServerFilter) return true;
		}
        
		// check filters by node, if there is a current node
        if (ts.getCurrentNode() != null) {
         	for(FilterInterface f : ts.getCurrentNode().getFiltersAsList()) {
	    		if(f instanceof com.obvelor.lisaint.webmethods.IntegrationServerFilter) return true;
    		}
        }

		// not found (this is a runtime)
		return false;
    }
}
