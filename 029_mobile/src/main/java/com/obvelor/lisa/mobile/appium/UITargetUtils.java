/*
 * Reads a JSON screen description of a mobile UI and turns its elements into UITarget objects,
 * both by hit-testing a screen point and by finding one element by cpath, spath, xpath or label.
 * Walks start with buildReverseOrderChildList, which writes a "lisa.xpath" into each element and
 * reverses each sibling list, and each walker recurses into an element's children before building
 * that element's target with uiTargetFromJSONScreenElement. The path methods rebuild "xpath(...)"
 * strings segment by segment, mapping each node type through ScreenJson's short or full type
 * names. Several public entry points are synchronized on the class, and each call parses its own
 * ScreenJson, so no screen state is kept between calls.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.util.StrUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class UITargetUtils
{
    @NonNls
    public static final String copyrightNotice = "Copyright 2015 Example Software Ltd.  All rights reserved" ;

	private static final Log LOGGER = LogFactory.getLog(UITargetUtils.class);

	/**
	 * Stamps each valid child with parentPath/type[n], where n is a 1-based count per type kept in
	 * nodeCounts, and collects the children in reverse order. Callers pass a fresh map for each
	 * sibling list, so numbering restarts under every parent. Example: under "/x[1]", children of
	 * types A, B, A get "/x[1]/A[1]", "/x[1]/B[1]" and "/x[1]/A[2]", and the list ends as A[2],
	 * B[1], A[1].
	 */
	public static void buildReverseOrderChildList(String xpathSoFar, ScreenJson screenJson, Iterator<JSONObject> i,
			ConcurrentHashMap<String, AtomicInteger> nodeCounts, List<JSONObject> childrenInReverseOrder)
	{
		while (i.hasNext())
		{
			JSONObject screenElement = null;
			try
			{
				// The cast to JSONObject happens here, so any entry that is not a JSON object is
				// skipped and never appears in the output list.
				screenElement = i.next();
			}
			catch (ClassCastException ex)
			{
				continue;
			}

			if (screenJson.isValid(screenElement))
			{
				String type = screenJson.getElementType(screenElement);
				if (LOGGER.isTraceEnabled())
				{
					LOGGER.trace("Found json object of type " + type);
				}
				// putIfAbsent followed by get makes every element of the same type increment one
				// shared counter.
				nodeCounts.putIfAbsent(type, new AtomicInteger(0));
				AtomicInteger count = nodeCounts.get(type);
				count.incrementAndGet();

				StringBuilder mxpb = new StringBuilder(xpathSoFar);
				mxpb.append("/").append(type).append("[").append(count.get()).append("]");
				String myXPath = mxpb.toString();
				LOGGER.trace(myXPath);
				// The path is written into the JSON element itself; the recursive walkers read it
				// back as the parent path and uiTargetFromJSONScreenElement copies it into the
				// target.
				screenElement.put("lisa.xpath", myXPath);
			}
			else
			{
				// Not a valid element, so give it the parent's xpath
				screenElement.put("lisa.xpath", xpathSoFar);
			}
			// Inserting at index 0 reverses the order, so the last sibling is visited first.
			childrenInReverseOrder.add(0, screenElement);
		}
	}

	/**
	 * @return path by itself if it was already compressed or if could not find
	 *         match, or compressed path if converted
	 */
	public static String convertTo018XPath(String path, String screenDesc)
	{
		if (!shouldConvertPath(path))
		{
			return path;
		}
		JSONObject json = ScreenJson.getJsonObject(screenDesc);
		ScreenJson screenJson = new ScreenJson(json);

		// Android paths keep every segment; the other branch drops UIAApplication segments.
		if (screenJson.isAndroidJson())
		{
			StringBuffer sb = new StringBuffer("/");
			String[] nodes = XPathHelper.getSPath(path).split("/");
			// A segment must end in "[...]" to match; segments without an index are silently
			// dropped. Each kept segment appends "/type[index]" after the initial "/", so segments
			// A[1] and B[3] with no short type give "xpath(//A[1]/B[3])".
			Pattern pathElementRegex = Pattern.compile("(.*)\\[(.*)\\]");
			for (String node : nodes)
			{
				if (!StringUtils.isEmpty(node))
				{
					Matcher matcher = pathElementRegex.matcher(node);
					if (matcher.matches())
					{
						String nodeType = matcher.group(1);
						String nodeIndex = matcher.group(2);
						// A null short type means no mapping is known, so the type is kept as
						// written.
						String shortType = screenJson.getShortType(nodeType);
						if (shortType == null)
						{
							shortType = nodeType;
						}						
						sb.append("/");
						sb.append(shortType);
						sb.append("[");
						sb.append(nodeIndex);
						sb.append("]");
					}
				}
			}
			return "xpath(" + sb.toString() + ")";
		}
		
		StringBuffer sb = new StringBuffer("/");
		String[] nodes = XPathHelper.getSPath(path).split("/");
		Pattern pathElementRegex = Pattern.compile("(.*)\\[(.*)\\]");
		for (String node : nodes)
		{
			if (!StringUtils.isEmpty(node))
			{
				Matcher matcher = pathElementRegex.matcher(node);
				if (matcher.matches())
				{
					String nodeType = matcher.group(1);
					String nodeIndex = matcher.group(2);
					String shortType = screenJson.getShortType(nodeType);
					if (shortType == null)
					{
						shortType = nodeType;
					}
					if (!nodeType.equals("UIAApplication"))
					{
						sb.append("/");
						sb.append(shortType);
						sb.append("[");
						sb.append(nodeIndex);
						sb.append("]");
					}
				}
			}
		}
		return "xpath(" + sb.toString() + ")";
	}

	public static int countOccurrences(char find, String string)
	{
		// Every occurrence is counted, including one at index 0; "/a/b" yields 2.
		return com.obvelor.lisa.remote.utils.StringUtils.countOccurrences(string, find);
	}

	public synchronized static List<UITarget> getAllTargets(String jsonScreenDescriptor)
	{
		if (jsonScreenDescriptor == null)
			return Collections.emptyList();

		// Any collected targets are discarded if the walk throws; the caller then gets an empty
		// list.
		JSONObject json = ScreenJson.getJsonObject(jsonScreenDescriptor);
		ScreenJson screenJson = new ScreenJson(json);
		JSONArray children = screenJson.getRootElements(json);

		// Create this as it is required by this method
		ConcurrentHashMap<String, AtomicInteger> nodeNames = new ConcurrentHashMap<String, AtomicInteger>();
		ConcurrentHashMap<String, AtomicInteger> nodeLabels = new ConcurrentHashMap<String, AtomicInteger>();
		ConcurrentHashMap<String, AtomicInteger> nodeIds = new ConcurrentHashMap<String, AtomicInteger>();
		ConcurrentHashMap<String, AtomicInteger> nodeValues = new ConcurrentHashMap<String, AtomicInteger>();

		screenJson.scanForDuplicates(children, nodeNames, nodeLabels, nodeIds, nodeValues);

		try
		{
			ArrayList<UITarget> targets = new ArrayList<UITarget>();
			// getUITargetFromChildren2 adds every element that has a rectangle, descendants before
			// their ancestors.
			UITargetUtils.getUITargetFromChildren2("/", children, screenJson, targets);
			return targets;
		}
		catch (Exception ex)
		{
			LOGGER.warn("Failed to collect targets from screen description", ex);
			return Collections.emptyList();
		}
	}

	public static String getCurrentUITargetPath(String recordPath, String recordScreenDesc, String playbackScreenDesc)
	{
		// Same early exit as convertTo018XPath; the target screen only decides between the Android
		// and UIA rewrite rules below.
		if (!shouldConvertPath(recordPath))
		{
			return recordPath;
		}

		JSONObject playbackJson = ScreenJson.getJsonObject(playbackScreenDesc);
		ScreenJson playbackScreenJson = new ScreenJson(playbackJson);
		if (playbackScreenJson.isAndroidJson())
		{
			boolean compressXPath = false;
			// With a recorded description, the element at recordPath is looked up there and
			// matched in the playback screen, and the playback element's own "lisa.xpath" is
			// returned directly. If the recorded element cannot be found, the recorded path is
			// returned unchanged.
			if (recordScreenDesc != null) {
				ScreenJson recordedScreenJson = new ScreenJson(ScreenJson.getJsonObject(recordScreenDesc));
				JSONObject recordElement = recordedScreenJson.findElementByXPath(recordPath);
				if (recordElement == null)
				{
					LOGGER.warn("Could not find element in recorded JSON.");
					return recordPath;
				}
				JSONObject playbackElement = playbackScreenJson.findElementByElement(recordElement);
				if (playbackElement != null)
				{
					String xPath = playbackScreenJson.getString(playbackElement, "lisa.xpath");
					if (xPath != null) {
						return "xpath(" + xPath + ")";
					}
				}
			}
			// Fallback for Android: rebuild the path from recordPath, replacing each segment's
			// type by the playback screen's full type name where one is known.
			StringBuffer sb = new StringBuffer("/");
			String[] nodes = XPathHelper.getSPath(recordPath).split("/");
			Pattern pathElementRegex = Pattern.compile("(.*)\\[(.*)\\]");				
			for (String node : nodes)
			{
				if (!StringUtils.isEmpty(node))
				{
					Matcher matcher = pathElementRegex.matcher(node);
					if (matcher.matches())
					{
						String nodeType = matcher.group(1);
						String nodeIndex = matcher.group(2);
						String fullType = playbackScreenJson.getFullType(nodeType);
						if (fullType == null)
						{
							fullType = nodeType;
						}
						boolean ignore = false;
						if (compressXPath) {
							if (sb.length() > 1) {
								ignore = fullType.endsWith("Layout");
							}
							else {
								ignore = fullType.endsWith("Layout") && !fullType.endsWith("FrameLayout");
								if (!ignore) {
									nodeIndex = "1";
								}
							}
						}
						if (!ignore) {
							sb.append("/");
							sb.append(fullType);
							sb.append("[");
							sb.append(nodeIndex);
							sb.append("]");
						}
					}
				}
			}
			return "xpath(" + sb.toString() + ")";
		}

		// UIA paths get a "//UIAApplication[1]" prefix unless the recorded path already uses "//",
		// in which case the prefix is cleared.
		StringBuffer sb = new StringBuffer("//UIAApplication[1]");
		if (recordPath.contains("//"))
		{
			sb.setLength(0);
		}

		String[] nodes = XPathHelper.getSPath(recordPath).split("/");
		Pattern pathElementRegex = Pattern.compile("(.*)\\[(.*)\\]");

		// skip the first path node
		nodes = Arrays.copyOfRange(nodes, 1, nodes.length);

		for (String node : nodes)
		{
			// An empty segment comes from "//" and re-emits the extra '/', keeping the descendant
			// step.
			if (StringUtils.isEmpty(node))
			{
				sb.append("/");
			}
			else
			{
				Matcher matcher = pathElementRegex.matcher(node);
				if (matcher.matches())
				{
					String nodeType = matcher.group(1);
					String nodeIndex = matcher.group(2);
					String fullType = playbackScreenJson.getFullType(nodeType);
					if (fullType == null)
					{
						fullType = nodeType;
					}
					// UIAApplication segments are left out because the prefix already supplies the
					// application node.
					if (!fullType.equals("UIAApplication"))
					{
						sb.append("/");
						sb.append(fullType);
						sb.append("[");
						sb.append(nodeIndex);
						sb.append("]");
					}
					// Stop at text fields
					if (fullType.equalsIgnoreCase("UIATextField"))
					{
						break;
					}
				}
				else
				{
					// Segments without an index are copied verbatim.
					sb.append("/");
					sb.append(node);
				}
			}
		}
		return "xpath(" + sb.toString() + ")";
	}

	/**
	 * Hit-tests point p against the element tree, children before parents. With addAllTargets,
	 * every element whose rectangle contains p is added to targets and the method returns null;
	 * the duplicate flags use the counts filled in by scanForDuplicates.
	 */
	public static UITarget getUITargetFromChildren(boolean addAllTargets, Point p, String xpathSoFar,
			JSONArray children, boolean isTopLevel, ConcurrentHashMap<String, AtomicInteger> nodeNames,
			ConcurrentHashMap<String, AtomicInteger> nodeLabels,
			ConcurrentHashMap<String, AtomicInteger> nodeIds, ConcurrentHashMap<String, AtomicInteger> nodeValues,
			ScreenJson screenJson, ScreenXml screenXml, ArrayList<UITarget> targets)
	{

		if (children == null)
			return null;

		// Search the children in reverse order, so that leaf elements are
		// looked at before the containers whose bounds enclose them. The
		// xpath type counts are built while collecting the list.

		Iterator<JSONObject> i = children.iterator();
		ConcurrentHashMap<String, AtomicInteger> nodeCounts = new ConcurrentHashMap<String, AtomicInteger>();
		List<JSONObject> childrenInReverseOrder = new ArrayList<JSONObject>();

		buildReverseOrderChildList(xpathSoFar, screenJson, i, nodeCounts, childrenInReverseOrder);

		if (LOGGER.isTraceEnabled())
		{
			LOGGER.trace("Toplevel: " + isTopLevel + " num nodes to look at:" + childrenInReverseOrder.size());
		}

		for (JSONObject screenElement : childrenInReverseOrder)
		{
			String name = screenJson.getElementName(screenElement);
			String label = screenJson.getElementLabel(screenElement);
			String id = screenJson.getElementId(screenElement);
			// Reuses the parameter for this element's children; the recursion takes the element's
			// own "lisa.xpath" as its parent path.
			children = screenJson.getChildElements(screenElement);
			if (children != null && children.size() > 0)
			{
				if (LOGGER.isTraceEnabled())
				{
					LOGGER.trace("Has children");
				}
				// The recursive return value is ignored; hits reach the caller only through the
				// shared targets list.
				getUITargetFromChildren(addAllTargets, p, screenElement.getString("lisa.xpath"), children, false, nodeNames, nodeLabels, nodeIds, nodeValues, screenJson, screenXml, targets);
			}

			// Fetch the attributes of this UI element
			UITarget uiTarget = null;
			try
			{
				// An element whose attributes cannot be read is logged and skipped.
				uiTarget = uiTargetFromJSONScreenElement(p, screenElement, screenJson, screenXml);
			}
			catch (Exception ex)
			{
				LOGGER.debug(ex, ex);
			}
			if (uiTarget != null && uiTarget.getRect() != null)
			{
				if (LOGGER.isTraceEnabled())
				{
					LOGGER.trace("Inspecting a " + uiTarget.getType() + " name " + name + " " + uiTarget + " point " + p);
				}
				// Does this rectangle contain the x,y coordinate?
				if (uiTarget.getRect().contains(p))
				{
					if (addAllTargets) {
						targets.add(uiTarget);
					}
					if (LOGGER.isTraceEnabled())
					{
						LOGGER.trace("HIT " + screenElement.get("type") + " name " + name);
					}
					// A count above 1 means another element on the screen shares this name, so a
					// name alone would be ambiguous; labels, ids and values are flagged the same
					// way.
					if (nodeNames.get(name).get() > 1)
					{
						uiTarget.setDuplicateName(true);
					}
					if (null != uiTarget.getValue() && nodeValues.containsKey(uiTarget.getValue()) && nodeValues.get(uiTarget.getValue()).get() > 1)
					{
						uiTarget.setDuplicateValue(true);
					}
					if (nodeLabels.get(label).get() > 1)
					{
						uiTarget.setDuplicateLabel(true);
					}
					if (nodeIds.get(id).get() > 1)
					{
						uiTarget.setDuplicateId(true);
					}
					if (addAllTargets) {
						// In collect-all mode, none of the single-result logic below applies.
						continue;
					}
					// Below the top level, a hit is returned at once only when it has no spath;
					// otherwise the search goes on.
					if (!isTopLevel)
					{
						// A hit below the top level is collected
						LOGGER.trace("midlevel kid, gotcha");
						if (!addAllTargets) {
							targets.add(uiTarget);
						}
						if (uiTarget.getSpath() == null)
						{
							// No spath for this element, so return it.
							return uiTarget;
						}
						continue;
					}
					// The identity check compares against the last element of the reversed list,
					// which is the first top-level child in document order; only that child ends
					// the search with a return.
					if (isTopLevel && screenElement != childrenInReverseOrder.get(childrenInReverseOrder.size() - 1))
					{
						// A top-level hit that is not the last child examined;
						// keep looking so the last successful hit wins
						LOGGER.trace("Not the last top level kid, keep searching");
						continue;
					}
					LOGGER.trace("last top level kid, returning object");
					return addAllTargets ? null : uiTarget;
				}
			}
		}

		// nothing found
		return null;
	}

	/**
	 * Collects a target for every element that has a rectangle, in the same order as
	 * getUITargetFromChildren but without hit-testing or duplicate flags.
	 */
	public static UITarget getUITargetFromChildren2(String xpathSoFar,
			JSONArray children,
			ScreenJson screenJson, List<UITarget> targets)
	{

		if (children == null)
			return null;

		// Search the children in reverse order, so that leaf elements are
		// looked at before the containers whose bounds enclose them. The
		// xpath type counts are built while collecting the list.

		Iterator<JSONObject> i = children.iterator();
		ConcurrentHashMap<String, AtomicInteger> nodeCounts = new ConcurrentHashMap<String, AtomicInteger>();
		List<JSONObject> childrenInReverseOrder = new ArrayList<JSONObject>();

		buildReverseOrderChildList(xpathSoFar, screenJson, i, nodeCounts, childrenInReverseOrder);

		for (JSONObject screenElement : childrenInReverseOrder)
		{
			children = screenJson.getChildElements(screenElement);
			if (children != null && children.size() > 0)
			{
				UITarget r = getUITargetFromChildren2(
						screenElement.getString("lisa.xpath"), children,
						screenJson, targets);
				if (r != null && r.getSpath() == null)
				{
					// No spath for this element, so return it.
					return r;
				}
			}

			// Fetch the attributes of this UI element
			UITarget uiTarget = null;
			try
			{
				// Exceptions while building a target are swallowed and the element is left out.
				uiTarget = UITargetUtils.uiTargetFromJSONScreenElement(null,
						screenElement, screenJson);
			}
			catch (Exception ex)
			{
			}
			if (uiTarget != null && uiTarget.getRect() != null) {
				targets.add(uiTarget);
			}
		}
		return null;
	}

	public static UITarget locateUITargetByLabel(String label, String jsonScreenDescriptor)
	{
		UITarget result = null;
		// A null or empty descriptor, or an empty label, yields null.
		if (StrUtil.isEmpty(jsonScreenDescriptor) || label.isEmpty())
			return null;
		JSONObject json = ScreenJson.getJsonObject(jsonScreenDescriptor);
		ScreenJson screenJson = new ScreenJson(json);
		List<UITarget> targets = new ArrayList<UITarget>();
		UITargetUtils.getUITargetFromChildren2("/", screenJson.getRootElements(json), screenJson, targets);
		// The label match is a substring test, and the first match in walk order wins; that order
		// puts descendants before ancestors and later siblings first.
		for (UITarget target : targets)
		{
			if (target.getLabel() != null && target.getLabel().contains(label)) {
				return target;
			}
		}
		// If no collected target matches, ScreenJson's own label search is tried.
		JSONObject element = screenJson.findElementByLabel(label);
		if (element != null)
		{
			result = UITargetUtils.uiTargetFromJSONScreenElement(null, element, screenJson);
		}
		return result;
	}

	public synchronized static UITarget locateUITargetFromCPath(String cpath, String jsonScreenDescriptor) {
		UITarget result = null;
		if (StrUtil.isEmpty(jsonScreenDescriptor)) {
			return null;
		}
		JSONObject json = ScreenJson.getJsonObject(jsonScreenDescriptor);
		ScreenJson screenJson = new ScreenJson(json);
		JSONObject element = screenJson.findElementByCPath(cpath);
		if (element != null) {
			result = UITargetUtils.uiTargetFromJSONScreenElement(null, element, screenJson);
		}
		return result;
	}
	
	public static UITarget locateUITargetFromPath(String path, String jsonScreenDescriptor)
	{
		// Formats are checked in order cpath, spath, xpath; anything else is treated as a label.
		if (XPathHelper.isCPath(path)) {
			return UITargetUtils.locateUITargetFromCPath(XPathHelper.getCPath(path), jsonScreenDescriptor);
		}
		if (XPathHelper.isSPath(path))
		{
			return UITargetUtils.locateUITargetFromSPath(XPathHelper.getSPath(path), jsonScreenDescriptor);
		}
		if (XPathHelper.isXpath(path))
		{
			return UITargetUtils.locateUITargetFromXPath(path, jsonScreenDescriptor);
		}
		if (path.startsWith("path="))
		{
			// Strips the five-character "path=" prefix, then keeps the text between "@label='" and
			// the next quote, so "path=//x[@label='OK']" becomes "OK".
			path = path.substring(5);
		}
		if (path.contains("@label='"))
		{
			path = path.substring(path.indexOf("@label='") + 8);
			path = path.substring(0, path.indexOf("'"));
		}
		return locateUITargetByLabel(path, jsonScreenDescriptor);
	}

	public synchronized static UITarget locateUITargetFromScreenshotPosition(Point p, String jsonScreenDescriptor, String xmlScreenDescriptor, AbstractScreenHierarchyTracker webviewTracker)
	{

		if (StrUtil.isEmpty(jsonScreenDescriptor))
			return null;

		ScreenXml screenXml = null;
		// An unparsable XML description is logged and the search continues with screenXml null.
		if (xmlScreenDescriptor != null)
		{
			try
			{
				screenXml = new ScreenXml(xmlScreenDescriptor);
			}
			catch (SAXException ex)
			{
				LOGGER.error("Failed to parse ScreenXml", ex);
			}
		}
		JSONObject json = ScreenJson.getJsonObject(jsonScreenDescriptor);
		ScreenJson screenJson = new ScreenJson(json);
		// When the point lies over a web view, the active browser's JSON replaces the native
		// screen description.
		if (webviewTracker != null && webviewTracker.isOverWebview(p)) {
			jsonScreenDescriptor = webviewTracker.getActiveBrowserScreenJson();
			json = ScreenJson.getJsonObject(jsonScreenDescriptor);
			screenJson = new ScreenJson(json);			
		}
		
		JSONArray children = screenJson.getRootElements(json);

		// Create this as it is required by this method
		ConcurrentHashMap<String, AtomicInteger> nodeNames = new ConcurrentHashMap<String, AtomicInteger>();
		ConcurrentHashMap<String, AtomicInteger> nodeLabels = new ConcurrentHashMap<String, AtomicInteger>();
		ConcurrentHashMap<String, AtomicInteger> nodeIds = new ConcurrentHashMap<String, AtomicInteger>();
		ConcurrentHashMap<String, AtomicInteger> nodeValues = new ConcurrentHashMap<String, AtomicInteger>();

		try
		{
			// Duplicate-count failures are only logged; the hit test still runs.
			screenJson.scanForDuplicates(children, nodeNames, nodeLabels, nodeIds, nodeValues);
		}
		catch (Exception ex)
		{
			LOGGER.debug(ex, ex);
		}
		try
		{
			ArrayList<UITarget> targets = new ArrayList<UITarget>();
			UITargetUtils.getUITargetFromChildren(true, p, "/", children, true, nodeNames, nodeLabels, nodeIds,
													nodeValues, screenJson, screenXml, targets);
			// Picks one target from all hits. Any exception, including one from an empty hit list
			// reaching setBrowser, makes the method return null.
			UITarget target = UITargetUtils.selectNearTarget(p, targets.toArray(new UITarget[targets.size()]));
			if (webviewTracker != null && webviewTracker.getActiveBrowser() != null) {
				target.setBrowser(webviewTracker.getActiveBrowser());
			}
			return target;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public static UITarget locateUITargetFromSPath(String spath, String jsonScreenDescriptor)
	{
		UITarget result = null;
		if (StrUtil.isEmpty(jsonScreenDescriptor))
			return null;
		JSONObject json = ScreenJson.getJsonObject(jsonScreenDescriptor);
		ScreenJson screenJson = new ScreenJson(json);
		JSONObject element = screenJson.findElementBySPath(spath);
		if (element != null)
		{
			result = UITargetUtils.uiTargetFromJSONScreenElement(null, element, screenJson);
		}
		return result;
	}

	public static UITarget locateUITargetFromXPath(String path, String jsonScreenDescriptor)
	{
		UITarget result = null;
		if (StrUtil.isEmpty(jsonScreenDescriptor) || path.isEmpty())
			return null;
		JSONObject json = ScreenJson.getJsonObject(jsonScreenDescriptor);
		ScreenJson screenJson = new ScreenJson(json);
		JSONObject element = screenJson.findElementByXPath(path);
		if (element != null)
		{
			result = UITargetUtils.uiTargetFromJSONScreenElement(null, element, screenJson);
		}
		return result;
	}

	/**
	 * The first target decides the rule. In spath mode, a visible target replaces the current pick
	 * when its zIndex is higher, or equal with an area no larger. Example: equal zIndex and areas
	 * 100, 40, 40 select the last one. In the other mode, depth is the number of '/' in the xpath.
	 */
	public static UITarget selectNearTarget(Point p, UITarget[] targets) {
		if (targets.length == 0) {
			return null;
		}		
		UITarget res = targets[0];
		if (res.getSpath() != null && XPathHelper.isSPath(res.getSpath())) {
			// Starting at Integer.MAX_VALUE lets the first visible target with an equal zIndex
			// replace targets[0], which may be invisible.
			double resArea = Integer.MAX_VALUE;
			for (UITarget curr : targets) {
				if (!curr.isVisible()) {
					continue;
				}
				Dimension size = curr.getRect().getSize();
				double area = size.getHeight() * size.getWidth();
				if (curr.getZIndex() > res.getZIndex() || (curr.getZIndex() == res.getZIndex() && area <= resArea)) {
					res = curr;
					resArea = area;
				}
			}
		}
		else {
			// resDepth starts at 0, not at targets[0]'s depth, and only ever rises. Example:
			// xpaths "/A[1]" and "/A[1]/B[1]" give depths 1 and 2, so the deeper one wins.
			int resDepth = 0; 
			for (UITarget curr : targets) {
				if (!curr.isVisible()) {
					continue;
				}
				int currDepth = countOccurrences('/', curr.getXpath()); 
				// Replacement happens on a higher zIndex, when the current pick strictly encloses
				// the candidate, or on greater depth unless checkEditMenu blocks it.
				if (curr.getZIndex() > res.getZIndex() || 
					(res.getRect().contains(curr.getRect()) && !curr.getRect().contains(res.getRect())) || 
					(currDepth > resDepth && !checkEditMenu(res, curr))) {
					res = curr;
					if (resDepth < currDepth) {
						resDepth = currDepth;
					}
				}
			}
		}
		return res;
	}
	
	/**
	 * True when target's xpath contains "editmenu" and test's does not; selectNearTarget then
	 * keeps an edit-menu pick against a deeper non-edit-menu element.
	 */
	private static boolean checkEditMenu(UITarget target, UITarget test) {
		boolean em = false;
		if (target.getXpath().contains("editmenu") && !test.getXpath().contains("editmenu")) {
			em = true;
		}
		return em;
	}
	
	public static boolean shouldConvertPath(String path)
	{
		// Example: "OK" has no '/' and is not converted; "/a[1]/b[2]" is converted unless
		// XPathHelper reports it as an spath.
		if ((path == null) || (!path.contains("/")) || (path.contains("text()=")) || path.startsWith("xpath(//*[") || XPathHelper.isSPath(path))
			return false;		
		return true;
	}
	
	public static UITarget uiTargetFromJSONScreenElement(Point p, JSONObject jsonObject, ScreenJson screenJson)
	{
		// Builds the target without XML screen data.
		return uiTargetFromJSONScreenElement(p, jsonObject, screenJson, null);
	}

	// Factory method for creating UITarget objects from a screen element
	public static UITarget uiTargetFromJSONScreenElement(Point p, JSONObject jsonObject, ScreenJson screenJson, ScreenXml screenXml)
	{

		// Copies the element's state, names and paths from the JSON element into a new UITarget;
		// nothing is cached.
		UITarget uiTarget = new UITarget();
		uiTarget.setScreenXml(screenXml);
		uiTarget.setScreenJson(screenJson);

		boolean visible = screenJson.isVisible(jsonObject);
		boolean valid = screenJson.isValid(jsonObject);
		boolean enabled = screenJson.isEnabled(jsonObject);
		uiTarget.setRect(screenJson.getObjectRect(jsonObject));
		uiTarget.setEnabled(enabled);
		uiTarget.setValid(valid);
		uiTarget.setVisible(visible);

		uiTarget.setName(screenJson.getElementName(jsonObject));
		// ScreenJson can return the literal text "null"; this is turned into a real null for name,
		// type, label and value, but not for id or the paths.
		if ("null".equals(uiTarget.getName())) {
            uiTarget.setName(null);
        }
		uiTarget.setType(screenJson.getElementType(jsonObject));
        if ("null".equals(uiTarget.getType())) {
            uiTarget.setType(null);
        }		
		uiTarget.setTopElementType(screenJson.getTopElementType());
		uiTarget.setLabel(screenJson.getElementLabel(jsonObject));
		if ("null".equals(uiTarget.getLabel())) {
            uiTarget.setLabel(null);
        }
		uiTarget.setValue(screenJson.getString(jsonObject, "value"));
		if ("null".equals(uiTarget.getValue())) {
            uiTarget.setValue(null);
        }
		if (p != null) {
			// The point is cloned, so later changes to the caller's Point do not move the stored
			// one.
			uiTarget.setPoint((Point) p.clone());
		}
		uiTarget.setJsonDescriptor(jsonObject);
		// Reads the "lisa.xpath" key that buildReverseOrderChildList writes into elements during a
		// walk.
		uiTarget.setXpath(screenJson.getString(jsonObject, "lisa.xpath"));
		uiTarget.setSpath(screenJson.getString(jsonObject, "spath"));
		uiTarget.setCpath(screenJson.getString(jsonObject, "cpath"));
		uiTarget.setZIndex(screenJson.getInteger(jsonObject, "zindex"));
		uiTarget.setSys(screenJson.getBoolean(jsonObject, "sys"));
		uiTarget.setId(screenJson.getString(jsonObject, "id"));
		
		return uiTarget;
	}
}
