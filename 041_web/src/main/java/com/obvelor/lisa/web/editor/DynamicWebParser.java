/*
 * Finds where the values of recorded web request parameters came from, so that they can be pulled
 * out of earlier responses instead of replayed as fixed text. parseTestCase matches each proxied
 * step to its web node and turns every URL, POST and path parameter into a DynamicParameter
 * through processKey. processKey searches the response of the step before it with
 * parseForParameter, trying HTML tags first, then the Location header, then a raw text search.
 * Data-set keys are then assigned, and parameters that share a key and value are linked, in that
 * order. applyDynamicParameters later writes the chosen filters and data sets into the test case.
 */
package com.obvelor.lisa.web.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.editor.URLTransParams;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.CookieManager;
import com.obvelor.lisa.test.FilterGetRawAttribute;
import com.obvelor.lisa.test.FilterTagByAttributeGetAttribute;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.URLTrans;
import com.obvelor.lisa.web.ModuleHTTPWeb;
import com.obvelor.lisa.web.recorder.ProxyTrans;
import com.obvelor.util.HtmlUtils;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * take a UrlTrans node, divine the parameter dynamic keys
 * add a filter to find the dynamic param 
 * and populate the dataset value with a reference
 */
public class DynamicWebParser {	
	@NonNls public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd. All rights reserved";
	static Logger log = LoggerFactory.getLogger(DynamicWebParser.class);

	/**
	 * @param tc target test case to scan
	 * @param proxyTransList recently proxied steps, only examine these
	 * @return list of all the scanned parameters
	 */
	public static List parseTestCase(TestCaseInfo tc, List proxyTransList) {
		List dpis = new ArrayList();
		// A null or empty proxy list gives an empty result without touching the test case.
		if (proxyTransList == null || proxyTransList.size() == 0) {
			return dpis;
		}

		for (int i=0; i<proxyTransList.size(); i++) {
			try {
				ProxyTrans pt = (ProxyTrans)proxyTransList.get(i);
				// Proxied steps are matched to nodes by name; steps with no node, or whose node is
				// not a web step, add no parameters.
				TestNodeInfo ni = tc.findNode(pt.getName());
				if (ni == null || !isURLTransTypeNode(ni)) {
					log.info("Skipping step {} because it isn't a web step.", pt.getName());
					continue;
				}

				URLTransParams utp = URLTransParams.getURLTransParams(ni);
				// The node's position lets processKey find the step before it; position 0 has
				// none, so its parameters get no filter.
				int niIndex = tc.getNodes().indexOf(ni);
				//parameter types: 1 = URL, 2 = POST, 0 = path
				processParamList(dpis, tc, utp.getURLParams(), niIndex, 1);
				processParamList(dpis, tc, utp.getPOSTParams(), niIndex, 2);
				processParamList(dpis, tc, utp.getPathParams(), niIndex, 0);

			} catch (Throwable ex) {
				log.error(ModuleLegacy.resources.get("editor.urltransparams.badfillautoparse") + " " + ex.getMessage(), ex);
			}									
		}	

		//must come before parent/child key/value
		scanForDataSetKeys(tc, dpis);

		//tie the parent/child together
		connectConsistentParameters(dpis);
		return dpis;
	}


	/**
	 * apply the filters and datasets
	 */
	public static void applyDynamicParameters(List dpis) throws LisaException {
		try {
			// For each parameter the filters are applied before its data set.
			Iterator i = dpis.iterator(); 
			DynamicParameter dpi = null;
			while (i.hasNext()) {
				dpi = (DynamicParameter)i.next();
				dpi.applyFiltersToTestCase();
				dpi.applyDataSetToTestCase();
			}
			//if we had any dynamic parameters, we need to make sure we recycle the data sets before running.
			if (dpi != null) {
				dpi.getNode().getTestCaseInfo().refreshInitStateIntoTestExec();
			}
		} catch (Throwable tw) {
			// Any failure, including runtime errors, is wrapped in a LisaException that carries
			// the original message.
			throw new LisaException(ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.0", new String[]{ tw.getMessage() }), tw);
		}


	}
	

	/**
	 * Gives each parameter a data-set key, numbering repeats of the same key. Example with no
	 * existing nodes: two "sid" parameters get "sid" and "sid2". "sid2" is only four characters,
	 * so only the numbered list stops it from being overwritten when the outer loop reaches it.
	 */
	private static void scanForDataSetKeys(TestCaseInfo tc, List dpis) {
		boolean existingNodes = doesTCHaveExistingNodes(tc);
		int count;
		List numbered = new ArrayList();
		for (int from=0; from<dpis.size(); from++) {
			DynamicParameter base = (DynamicParameter)dpis.get(from);
			// A data-set value longer than four characters counts as already assigned and is kept;
			// shorter ones are overwritten with the derived key unless numbered earlier in this pass.
			if (StrUtil.safeString(base.getDataSetValue()).length() > 4 || numbered.contains(base)) continue; //already set
			String key = base.getParameter().getKey();
			// When existing nodes are present the key is prefixed, e.g. node "Login" and key "sid"
			// give "Login_sid". The inner loop still compares later parameters' raw keys against
			// this prefixed key.
			if (existingNodes) key = base.getNodeName() + "_" + key; //prepend node name
			base.setDataSetValue(key);
			count = 2;
			//walk around, find people with exactly this key and change it
			for (int i=from+1; i<dpis.size(); i++) {
				DynamicParameter check = (DynamicParameter)dpis.get(i);
				if (check.getParameter().getKey().equals(key)) {
					check.setDataSetValue(key + count);
					numbered.add(check);
					count++;
				}
			}
		}
	}


	/**
	 * Returns true at the first node that is not an end-type node; an empty node list gives false.
	 */
	private static boolean doesTCHaveExistingNodes(TestCaseInfo tc) {
		Iterator i = tc.getNodes().iterator();
		while (i.hasNext()) {
			TestNodeInfo ni = (TestNodeInfo)i.next();
			if (!ni.isNodeEndType()) return true;
		}
		return false;
	}


	/**
	 * Only a parameter that can filter, is consistent and has no parent can act as a parent. Each
	 * later entry with the same key and an equal observed value becomes its child, and both are
	 * marked to filter. A child cannot become a parent later in the pass, which keeps the links
	 * one level deep.
	 */
	private static void connectConsistentParameters(List dpis) {
		//single pass should do it.
		//outer loop walks parent
		//then walks looking for parent/child pairs, child follows parent
		//parameters that already have a parent are skipped as parents
		for (int from=0; from<dpis.size()-1; from++) {
			DynamicParameter base = (DynamicParameter)dpis.get(from);
			if (!base.canFilter() || !base.isConsistent() || base.getParent() != null) continue;
			//walk around, find people with exactly this key and value
			for (int i=from+1; i<dpis.size(); i++) {
				DynamicParameter check = (DynamicParameter)dpis.get(i);
				if (base.getParameter().getKey().equals(check.getParameter().getKey()) &&
					base.getObservedValue().equals(check.getObservedValue())) {
					check.setParent(base);
					check.setFilter(true);
					base.setFilter(true);
				}
			}
		}
	}
	
	
	
	private static void processParamList(List dpis, TestCaseInfo tci, ParameterList pl, int index, int type) {
		// Path lists can be null, so a missing list adds nothing.
		if (pl == null) return;
		Enumeration e = pl.terms();
		while (e.hasMoreElements()) {
			Parameter p = (Parameter)e.nextElement();
			// Every term yields an entry, including ones for which no filter is found.
			DynamicParameter dpi = processKey(tci, p, index, type);
			dpis.add(dpi);
		}
	}


	private static DynamicParameter processKey(TestCaseInfo tci, Parameter p, int index, int type) {
		List nodes = tci.getNodes();
		TestNodeInfo node = (TestNodeInfo)nodes.get(index);
		DynamicParameter dpi = new DynamicParameter((TestNodeInfo)nodes.get(index), p, type);
		//if singleton or no index or value is blank, no filter 
		if (index == 0 || p.isSingle() || p.getValue().length() == 0) return dpi;

		//use the referrer node if present, otherwise assume it must be the previous step
		TestNodeInfo homeNode;
		// A recorded referrer takes precedence over the step just before.
		if (node.getReferrerNode() != null) homeNode = node.getReferrerNode();
		else homeNode = (TestNodeInfo)nodes.get(index-1);

		String newValueKey = genKeyName(node, p);
		FilterDiscoveryInfo fdi = parseForParameter(homeNode, p, newValueKey);
		// Index 0 has already returned above, so this retries the previous step only when the
		// referrer was tried first and is a different node.
		if (fdi == null && index > 0 && homeNode != nodes.get(index-1)) {
			//if earlier check used referrer and failed, try for previous, we have backward branching
			homeNode = (TestNodeInfo)nodes.get(index-1);
			fdi = parseForParameter(homeNode, p, newValueKey);
		}

		// With no source found, the home node, key and consistency are still recorded, but with no
		// filters and no message.
		if (fdi == null) {
			//presumably its static, leave it as is
			dpi.setFilterInfo(null, null, homeNode, newValueKey, isParameterConsistent(tci, p));
		} else {
			FilterController[] filters = fdi.getFilters();
			if (filters != null) {
				for (int i=0; i<filters.length; i++) {
					// Filters read the home node's response, so they are attached to that node
					// rather than to the step that sends the parameter.
					filters[i].setEditorTarget(homeNode.getTestCaseInfo(), homeNode);
				}
			}
			dpi.setFilterInfo(filters, fdi.getExplainMsg(), homeNode, newValueKey, isParameterConsistent(tci, p));
		}
		if (fdi == null && log.isDebugEnabled()) {
			log.debug("We couldn't figure out a way to parse {} and get param {}", homeNode.toString(), p);
		}
		return dpi;
	}


	/**
	 * A parameter is consistent only when no web step sends a different value for its key and at
	 * least two steps send the same value. Example: "sid=42" in steps 2 and 5 gives 2, so true; in
	 * one step only gives false; "sid=43" anywhere gives false.
	 */
	private static boolean isParameterConsistent(TestCaseInfo tci, Parameter p) {
		int count = 0;
		for (int i=0; i<tci.getNodes().size(); i++) {
			TestNodeInfo ni = tci.getNodes().get(i);
			if (!isURLTransTypeNode(ni)) continue;
			int check = consistentOrNotThere(ni, p);
			if (check < 0) return false;
			count += check;
		}
		if (count > 1) return true;
		return false;
	}


	private static int consistentOrNotThere(TestNodeInfo ni, Parameter p) {
		URLTransParams utp = URLTransParams.getURLTransParams(ni);
		// The URL list is checked first, then POST, then path. The first list that holds the key
		// decides the result, and 0 means the key is not present.
		if (utp.getURLParams().getParameter(p.getKey()) != null) {
			return tryThisList(utp.getURLParams(), p);
		} else if (utp.getPOSTParams().getParameter(p.getKey()) != null) {
			return tryThisList(utp.getPOSTParams(), p);
		} else {
			ParameterList pathParams = utp.getPathParams();
			if (pathParams != null && pathParams.getParameter(p.getKey()) != null) {
				return tryThisList(utp.getPathParams(), p);
			}
		}
		return 0;
	}


	private static int tryThisList(ParameterList pl, Parameter p) {
		Parameter test = pl.getParameter(p.getKey());
		//a value that is already a property reference doesn't count
		if (test.getValue().startsWith("{{")) return 0;
		// 1 means the same parameter according to Parameter.equals, and -1 means a conflicting
		// one.
		return test.equals(p) ? 1 : -1;
	}


	private static boolean isURLTransTypeNode(TestNodeInfo ni) {
		// Web steps are recognised by comparing the node's type string with the URLTrans class
		// name.
		return ni.getType().equals(URLTrans.class.getName());
	}
	

	private static String genKeyName(TestNodeInfo ni, Parameter p) {
		// Example: key "sid" on node "Login Page" gives "sidLogin_Page" followed by the configured
		// suffix.
		String newValueKey = p.getKey() + ni.getName() + ModuleLegacy.resources.get("editor.urltransparams.keysuffix");
		//for XML, change spaces to underscore
		newValueKey = newValueKey.replace(' ', '_');
		return newValueKey;
	}


	/**
	 * calculate if we can get a filterinitializer list back to ni from the results
	 */
	public static FilterDiscoveryInfo parseForParameter(TestNodeInfo ni, Parameter p, String newValueKey) {
		// Without a recorded response there is nothing to search.
		if (ni.getRet() == null) return null; //cant divine :-(
		String resp = ni.getRet().toString();
		try {
			Document doc = ni.getHTMLDOMOnResult();
			FilterDiscoveryInfo fdi = lookForDynParam(doc, p, newValueKey, resp);
			if (fdi != null) return fdi;
			//if not found, try again with the value encoded
			p = (Parameter)p.clone();
			p.setValue(HtmlUtils.encodeDecodeString(p.getValue(), 0, (String)ni.getAttribute("URLTRANS.REQUEST.CHARSET"), true));
			fdi = lookForDynParam(doc, p, newValueKey, resp);
			return fdi;
		} catch (Exception ex) {
			// Parse errors are logged and reported as not found.
			log.error(ModuleLegacy.resources.get("editor.urltransparams.badpraseresponse") + " " + ex.getMessage(), ex);
		}
		return null;
	}


	private static FilterDiscoveryInfo lookForDynParam(Document doc, Parameter p, String newValueKey, String resp) throws IOException {
		FilterDiscoveryInfo fdi = null;

		//try to parse out URL values
		NodeList nl = doc.getDocumentElement().getElementsByTagName("*");
		for (int i=0; i<nl.getLength(); i++) {
			Element tag = (Element)nl.item(i);
			String tagName = tag.getTagName();
			//href
			if (tagName.equalsIgnoreCase("a")) {
				fdi = processURLAttribute(p, tag, "href", doc, newValueKey);
			} else if (tagName.equalsIgnoreCase("form")) {
				fdi = processURLAttribute(p, tag, "action", doc, newValueKey);
			} else if (tagName.equalsIgnoreCase("frame")) {
				//assume right now frame is the only one to cover src
				fdi = processURLAttribute(p, tag, "src", doc, newValueKey);
			} else if (tagName.equalsIgnoreCase("input")) {
				fdi = processINPUT(p, tag, doc, newValueKey);
			} else if (tagName.equalsIgnoreCase("meta")) {
				fdi = handleMetaRefreshTag(p, tag, doc, newValueKey);
			}

			if (fdi != null) break;
		}
		if (fdi != null) return fdi;

		//try to parse out location=
		StringReader reader = new StringReader(resp);
		// The first line is the status line; the header loop then stops at the blank line that
		// ends the headers.
		CommTrans.readLine(reader); //eat the header
		String line;
		while ((line = CommTrans.readLine(reader)) != null) {
			if (line.length() == 0) break;
			// The parsed header line holds the name at index 0 and the value at index 1.
			String v[] = CookieManager.parseHeaderLine(line);
			if (v[0].equalsIgnoreCase("Location")) {
				fdi = processLocation(p, v[1], newValueKey);
				if (fdi != null) break;
			}
		}
		if (fdi != null) return fdi;

		// The raw text search runs last, only when neither tags nor a Location header matched.
		fdi = performContentParse(p, resp, newValueKey);
		return fdi;
	}


	/**
	 * Only the first generated filter is targeted at the node and added to its filter list. An
	 * editor that is open is refreshed so the new filter shows.
	 */
	public static boolean performContentParse(TestNodeInfo ni, Parameter p, String resp, String newValueKey) {
		FilterDiscoveryInfo fdi = performContentParse(p, resp, newValueKey);
		if (fdi == null) return false;
		fdi.getFilters()[0].setEditorTarget(ni.getTestCaseInfo(), ni);
		ni.filters.add(fdi.getFilters()[0]);
		//poke the editor if present
		if (TestCaseEditor.getShowingInstance() != null) {
			TestCaseEditor.getShowingInstance().getModelEditor().refresh();
		}
		return true;
	}
	

	private static FilterDiscoveryInfo performContentParse(Parameter p, String resp, String newValueKey) {
		// The occurrence count of the key and value pair is passed to the generated filter; a
		// count below 1 means the pair is not in the response.
		int count = FilterGetRawAttribute.findCountOfAttribute(resp, p.getKey(), p.getValue());
		if (count < 1) {
			return null;
		}
		FilterController f = FilterController.generateFilterGetRawAttribute(newValueKey, p.getKey(), count);
		log.debug("Generated content parse filter for {}", p);
		FilterDiscoveryInfo fdi = new FilterDiscoveryInfo(f,  
				ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.11")
		);
		return fdi;
	}


	private static FilterDiscoveryInfo handleMetaRefreshTag(Parameter p, Element tag, Document doc, String newValueKey) {
		String ref = tag.getAttribute("http-equiv");
		// Only meta tags whose http-equiv is "refresh" are considered, in any case.
		if (ref == null || !ref.equalsIgnoreCase("refresh")) return null;
		String v = tag.getAttribute("content");
		// The "URL=" marker is matched exactly as written, case included.
		if (v == null || v.indexOf("URL=") == -1) return null;
		// The text after "URL=" is taken; content without "URL=" was rejected above.
		v = v.substring(v.indexOf("URL=") + "URL=".length());

		//can miss, typical PeopleSoft has just URL=https://stuff
		StringTokenizer st = new StringTokenizer(v, " ;", false);
		if (!st.hasMoreTokens()) return null;
		String surl = st.nextToken();

		LisaURL url = new LisaURL(surl, true);
		// Query parameters are searched first, and path parameters only if the query has no match.
		Parameter found = url.getQueryParameterList().getMatchingParameter(p);
		if (found == null) {
			ParameterList pathParams = url.getPathParameterList();
			if (pathParams != null) found = pathParams.getMatchingParameter(p);
		}
		if (found == null) {
			log.debug("We didn't find the right param {} on meta/refresh= {}", p, surl);
			return null;
		}

		// The filter reads the tag's content attribute and parses the parameter out of that value.
		FilterController f = FilterController.generateFilterGetAttributeAndParse(newValueKey, doc, tag, "content", true, p.getKey(), p.getValue());
		log.debug("Generated META/refresh filter for {}", p);
		FilterDiscoveryInfo fdi = new FilterDiscoveryInfo(f, ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.17"));
		return fdi;
	}


	private static FilterDiscoveryInfo processLocation(Parameter p, String locationValue, String newValueKey) {
		LisaURL url = new LisaURL(locationValue, true);
		ParameterList pathParms = url.getPathParameterList();
		boolean pathHasMatching = pathParms != null && pathParms.hasMatchingParameter(p);
		// The parameter must appear in the redirect URL's query or path parameters.
		if (!url.getQueryParameterList().hasMatchingParameter(p) && !pathHasMatching) {
			return null;
		}
		// Two filters are chained: the first stores the whole Location header under the key plus
		// "_WHOLE", and the second parses the parameter out of that property into the key itself.
		FilterController fi1 = FilterController.generateHTTPHeaderFilter("Location", ""+newValueKey + "_WHOLE");
		FilterController fi2 = FilterController.generateFilterParseProp(""+newValueKey+"_WHOLE", true, p.getKey(), newValueKey);
		FilterDiscoveryInfo fdi = new FilterDiscoveryInfo(new FilterController[]{fi1, fi2},
			ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.19")
		);
		return fdi;
	}



	private static FilterDiscoveryInfo processINPUT(Parameter p, Element tag, Document doc, String newValueKey) {
		String name = tag.getAttribute("name");
		String typ = tag.getAttribute("type");
		String val = tag.getAttribute("value");

		// Name and value are compared ignoring case, and only hidden inputs qualify.
		if (StrUtil.isEmpty(name) || !name.equalsIgnoreCase(p.getKey())) return null;
		if (StrUtil.isEmpty(typ) || !typ.equalsIgnoreCase("hidden")) return null;
		if (StrUtil.isEmpty(val) || !val.equalsIgnoreCase(p.getValue())) return null;

		//just to get the instance number
		int count = FilterTagByAttributeGetAttribute.findTagCount(doc, null, tag.getTagName(), "name", p.getKey(), "value", p.getValue());
		if (count == -1) {
			log.debug("Unexpectedly couldn't count the search/match tags");
			return null;
		}
		FilterController f1 = FilterController.generateFilterTagByAttributeGetAttribute(
			newValueKey, tag, "name", p.getKey(), "value", count);
		FilterDiscoveryInfo fdi = new FilterDiscoveryInfo(f1, "");
		// The check above accepts "hidden" in any case. Only the lowercase spelling takes the
		// first message, so "HIDDEN", for example, takes the second.
		if (typ.equals("hidden")) {
			fdi.setExplainMsg(ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.24"));
		} else {
			fdi.setExplainMsg(ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.25"));
		}
		return fdi;
	}


	/**
	 * Handles anchor href, form action and frame src attributes.
	 */
	private static FilterDiscoveryInfo processURLAttribute(
		Parameter p, Element tag, String attribute, Document parser, String newValueKey) {
		String surl = tag.getAttribute(attribute);
		// A tag without the attribute cannot carry the parameter.
		if (StrUtil.isEmpty(surl)) {
			log.debug("Weird, {} tag didn't have an {}", tag.getTagName(), attribute);
			return null;
		}

		LisaURL url = new LisaURL(surl, true);
		Parameter found = url.getQueryParameterList().getMatchingParameter(p);
		if (found == null) {
			ParameterList pathParams = url.getPathParameterList();
			if (pathParams != null) found = pathParams.getMatchingParameter(p);
		}

		if (found == null) {
			log.debug("We didn't find the right param {} on {} = {}", new Object[] { p, attribute, surl });
			return null;
		}

		// The filter reads the same attribute at run time and parses the parameter's current value
		// out of it.
		FilterController f = FilterController.generateFilterGetAttributeAndParse(newValueKey, parser, tag, attribute, true, p.getKey(), p.getValue());
		log.debug("Generated {}(href/frame) filters for {}", attribute, p);
		FilterDiscoveryInfo fdi = new FilterDiscoveryInfo(f, ModuleHTTPWeb.resources.get("autogen.web.editor.DynamicWebParser.str.26"));
		return fdi;
	}


}
