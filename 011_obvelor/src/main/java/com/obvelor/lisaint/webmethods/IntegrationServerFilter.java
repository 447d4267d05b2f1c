/*
 * Pulls integration data out of a test step's result and hands the resulting Integrator to the
 * inherited postFilter. It first looks for a Pathfinder 2.0 path holder recorded for the current
 * node. If there is none, it falls back to a LISAINT2 string field in an IData response. A static
 * helper reports whether this filter is configured at design time, on the test case, or on the
 * current node.
 */
package com.obvelor.lisaint.webmethods;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.esb.webmethods.idata.IDataWrapper;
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
 * Filter to dig the integration info out of the incoming
 * response.
 */
@Filter(nameKey = "com.obvelor.lisaint.webmethods.IntegrationServerFilter.name", descriptionKey = "com.obvelor.lisaint.webmethods.IntegrationServerFilter.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "pathfinder", controller = "com.obvelor.lisaint.webmethods.IntegrationServerFilterController", editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class IntegrationServerFilter extends LisaIntFilterBase {

	/** used to log events */
	private static Logger LOGGER = Logger.getLogger("com.obvelor.lisaint.webMethods.IntegrationServerFilter");

	public static final String LISA_INT_KEY = "lisa.int";

	/**
	 * @return The type name of this filter
	 */
	public String getTypeName() {
		// The display name is looked up in the legacy module's resource bundle by key.
		return ModuleLegacy.resources.get("editor.filteri.instisserver");		
	}

	/**
	 * Returns false when the feature is disabled or neither source yields an Integrator; any
	 * exception thrown by postFilter is logged and also becomes false instead of propagating.
	 */
	public boolean subPostFilter(TestExec testExec) throws TestRunException {
		if (!FeatureMatrix.canLisaInt()) {
			return false;
		}

		// Pathfinder 2.0 data takes priority, so the response is only inspected when no path
		// holder exists for the current node.
		Integrator integrator = getPF2Integrator(testExec);
		if (integrator == null) {
			integrator = getPF1Integrator(testExec);
		}
		if (integrator == null) {
			return false;
		}
		try {
			return postFilter(testExec, integrator);
		} catch (Exception ex) {
			LOGGER.error("Error extracting Pathfinder data: " + ex.getMessage(), ex);
			return false;
		}
	}

	private Integrator getPF1Integrator(TestExec testExec) {
		LOGGER.debug("Looking for IS integration property in the document return.");

		Object lastRespObj = testExec.getLastResponse();
		if (lastRespObj == null) {
			LOGGER.debug("We did not get an Integrator in the response,  we do nothing.");
			return null;
		}

		IData document = null;
		// A wrapper is unwrapped to its IData, a raw IData is used directly, and any other
		// response type yields null.
		if (lastRespObj instanceof IDataWrapper) {
			document = ((IDataWrapper) lastRespObj).getIdata();
		} else if (lastRespObj instanceof IData) {
			document = (IData) lastRespObj;
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Expected a Document Message object but found a " + lastRespObj.getClass().getName());
			}
			return null;
		}

		String tag = "LISAINT2";
		String encodedCompressedXML;
		try {
			IDataCursor cursor = document.getCursor();
			Object lint = IDataUtil.get(cursor, tag);
			// The cursor is released right after the single lookup, before the value is examined.
			cursor.destroy();

			if (lint == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Didn't see a " + tag + " property in the message " + document);
				}
				return null;
			}
			// A non-String value makes this cast throw; the catch below logs it and the method
			// returns null.
			encodedCompressedXML = (String) lint;

			return PathfinderOneSupport.getPF1IntegratorFromResponse(encodedCompressedXML);
		} catch (Exception ex) {
			LOGGER.error(lastRespObj, ex);
		}
		return null;
	}

	private Integrator getPF2Integrator(TestExec testExec) {
		TestNode node = testExec.getCurrentNode();
		// The holder is found using both the execution and its current node; a missing holder
		// means no Pathfinder 2.0 transaction for that node.
		PathfinderSupport.PathHolder pathHolder = PathfinderSupport.getLastPathHolder(testExec, node);
		if (pathHolder == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("No pathfinder 2.0 transaction was found for node " + node);
			}
			return null;
		}

		return PathfinderSupport.getIntegratorFromHolder(pathHolder);
	}

	public boolean preFilterExtend(TestExec ts) throws TestRunException {
		return false;
	}

	/**
	 * Checks to see if the IntegrationServerFilter is injected into the test or node
	 *
	 * @param ts
	 *            a TestExec
	 * @param nodeName
	 *            the name of the node
	 * @return true if it exists, false otherwise
	 */
	public static boolean isLisaIntFilterInTest(TestExec ts, String nodeName) {
		// A null execution counts as not present, so callers need no null check.
		if (ts == null) {
			return false;
		}

		// check designtime first
		Iterator i = null;
		if (ts.getDesignTimeInfo() != null) {
			i = ts.getDesignTimeInfo().getFilters().iterator();
			while (i.hasNext()) {
				Object f = i.next();
				// The match needs the substring after position zero: for a type
				// "com.x.IntegrationServerFilter", indexOf gives 5 and matches, but a type
				// starting with ".IntegrationServerFilter" gives 0 and does not.
				if (f instanceof FilterController && ((FilterController) f).getType().indexOf(".IntegrationServerFilter") > 0) {
					return true;
				}
			}

			// Node-level design-time filters are searched only when a node with this name is
			// found.
			TestNodeInfo tn = ts.getDesignTimeInfo().findNode(nodeName);
			if (tn != null) {
				i = tn.getFilters().iterator();
				while (i.hasNext()) {
					Object f = i.next();
					if (f instanceof FilterController && ((FilterController) f).getType().indexOf(".IntegrationServerFilter") > 0) {
						return true;
					}
				}
			}
		}

		// now check the actual test itself
		for(FilterInterface f : ts.getTestCase().getFiltersAsList()){
			// The runtime checks use instanceof, so subclasses of this filter also count.
			if (f instanceof IntegrationServerFilter) {
				return true;
			}
		}

		// check the current node
		if (ts.getCurrentNode() != null) {
			for(FilterInterface f : ts.getCurrentNode().getFiltersAsList()){
				if (f instanceof IntegrationServerFilter) {
					return true;
				}
			}
		}
		// False is returned only after design-time, test-case and current-node filters have all
		// been searched.
		return false;
	}
}
