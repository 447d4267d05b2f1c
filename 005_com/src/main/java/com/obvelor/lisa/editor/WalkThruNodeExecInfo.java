package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.http.html.HtmlResponseWrapper;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * One step of an interactive test run: the step, the properties before and after it ran, its result
 * (and the viewer made for it), the events it raised and the Pathfinder data of its transaction.
 */
public class WalkThruNodeExecInfo {

	private static final Log cat = LogFactory.getLog(WalkThruNodeExecInfo.class);

	@NonNls
	private static final String TAG = "NodeExec";
	@NonNls
	private static final String INIT_STATE = "InitState";
	@NonNls
	private static final String POST_STATE = "PostState";
	@NonNls
	private static final String RESULT = "Result";
	@NonNls
	private static final String EVENTS = "Events";

	/** the interactive run */
	public WalkThruInfo wi;
	/** the step */
	public TestNode node;
	/** the properties before the step ran */
	public Map<String, Object> initState;
	/** the properties after the step ran */
	public Map<String, Object> postState;
	/** whether the step has run */
	public boolean executedYet;
	/** the step's response */
	public Object result;
	/** the charset of the response */
	public String resultCharset;
	/** the viewer made for the result (kept so the result is shown again in the same viewer) */
	public Object resultViewerObj;
	/** the events the step raised */
	public Vector<TestEvent> events = new Vector<TestEvent>();
	/** the Pathfinder data of the step's transaction */
	public PathfinderSupport.PathHolder pathfinderStamp;
	/** the URL the step called (URL and REST steps) */
	public String parsedURL;

	private HtmlResponseWrapper resultWrapper;

	/** the response parsed as HTML, when a viewer made it */
	public HtmlResponseWrapper getResultWrapper() {
		return resultWrapper;
	}

	public void setResultWrapper(HtmlResponseWrapper resultWrapper) {
		this.resultWrapper = resultWrapper;
	}

	/** Drops the result and its viewer. */
	public void destroy() {
		result = null;
		resultWrapper = null;
		resultViewerObj = null;
	}

	@Override
	public String toString() {
		return node == null ? "" : node.getName();
	}

	/**
	 * Writes the steps of a run (to save it): the step's name, whether it ran, the properties before
	 * and after, the response as text and the events.
	 */
	public static void writeAll(PrintWriter pw, List<?> history) {
		for (Object o : history) {
			WalkThruNodeExecInfo nei = (WalkThruNodeExecInfo) o;
			Map<String, String> attribs = new HashMap<String, String>();
			attribs.put("node", nei.node == null ? "" : nei.node.getName());
			attribs.put("executed", Boolean.toString(nei.executedYet));
			if (nei.resultCharset != null) {
				attribs.put("resultCharset", nei.resultCharset);
			}
			if (nei.parsedURL != null) {
				attribs.put("parsedURL", nei.parsedURL);
			}
			XMLUtils.streamOpenTag(pw, TAG, attribs);
			if (nei.initState != null) {
				XMLUtils.streamOpenTag(pw, INIT_STATE);
				XMLUtils.streamMap(pw, nei.initState);
				XMLUtils.streamCloseTag(pw, INIT_STATE);
			}
			if (nei.postState != null) {
				XMLUtils.streamOpenTag(pw, POST_STATE);
				XMLUtils.streamMap(pw, nei.postState);
				XMLUtils.streamCloseTag(pw, POST_STATE);
			}
			if (nei.result != null) {
				XMLUtils.streamTagAndChild(pw, RESULT, nei.result.toString());
			}
			if (nei.events != null && !nei.events.isEmpty()) {
				try {
					XMLUtils.streamObject(pw, EVENTS, new Vector<TestEvent>(nei.events));
				} catch (IOException e) {
					cat.warn("The events of step " + nei + " are not saved", e);
				}
			}
			XMLUtils.streamCloseTag(pw, TAG);
		}
	}

	/**
	 * Reads back the steps of a saved run (of the run's test case; steps it no longer has are
	 * skipped).
	 */
	@SuppressWarnings("unchecked")
	public static List<WalkThruNodeExecInfo> readAll(WalkThruInfo wi, Element parent) {
		List<WalkThruNodeExecInfo> result = new ArrayList<WalkThruNodeExecInfo>();
		for (Element e : XMLUtils.getChildNodeList(parent, TAG, true)) {
			WalkThruNodeExecInfo nei = new WalkThruNodeExecInfo();
			nei.wi = wi;
			String name = e.getAttribute("node");
			nei.node = wi.getTest() == null ? null : wi.getTest().getNode(name);
			if (nei.node == null) {
				continue;
			}
			nei.executedYet = Boolean.parseBoolean(e.getAttribute("executed"));
			nei.resultCharset = e.hasAttribute("resultCharset") ? e.getAttribute("resultCharset") : null;
			nei.parsedURL = e.hasAttribute("parsedURL") ? e.getAttribute("parsedURL") : null;
			Element init = XMLUtils.findChildElement(e, INIT_STATE);
			if (init != null) {
				nei.initState = new HashMap<String, Object>(XMLUtils.readHashtable(init));
			}
			Element post = XMLUtils.findChildElement(e, POST_STATE);
			if (post != null) {
				nei.postState = new HashMap<String, Object>(XMLUtils.readHashtable(post));
			}
			Element res = XMLUtils.findChildElement(e, RESULT);
			if (res != null) {
				nei.result = XMLUtils.getChildText(res);
			}
			Element ev = XMLUtils.findChildElement(e, EVENTS);
			if (ev != null) {
				try {
					nei.events = (Vector<TestEvent>) XMLUtils.readObject(ev);
				} catch (Exception ex) {
					cat.warn("The events of step " + name + " could not be read", ex);
				}
			}
			result.add(nei);
		}
		return result;
	}
}
