/*
 * Rewrites element locators recorded against Appium element trees into XPath locators that
 * Perfecto playback can resolve. translateToPerfectoPlayback is the entry point and picks one of
 * three routes. Paths containing "/window" but not "/device" are rewritten token by token on iOS.
 * On Android the same paths are resolved by walking the recorded screen JSON to the referenced
 * element and emitting its Perfecto-style path. Paths containing "android.widget.", "@" or "UIA"
 * are parsed into segments whose tags and predicates are rewritten. All routes share the three
 * static name dictionaries, filled once in the static initializer and read through
 * translatePathToken.
 */
package com.obvelor.lisa.mobile.perfecto;

import com.obvelor.lisa.mobile.appium.ScreenJson;
import com.obvelor.lisa.mobile.utils.ActionUtils;
import com.obvelor.lisa.mobile.utils.xml.XPathParser;
import com.obvelor.lisa.mobile.utils.xml.XPathSegment;
import com.obvelor.lisa.util.Tuple2;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class PerfectoTranslator {
	/**
	 * Element-name dictionary used when the session is not Android; it holds both lowercase Appium
	 * names and UIA class names.
	 */
	private static final Map<String, String> appiumToPerfectoNames = new HashMap<String, String>();
	/**
	 * Element-name dictionary used for Android sessions, keyed by both short names and full
	 * android.widget class names.
	 */
	private static final Map<String, String> appiumAndroidToPerfectoNames = new HashMap<String, String>();
	/**
	 * Consulted instead of the platform dictionary for tokens inside a webview, on either
	 * platform.
	 */
	private static final Map<String, String> webviewToPerfectoNames = new HashMap<String, String>();

	static {
		// Each token is looked up once and never chained, so "textview" becomes "textfield" and is
		// not mapped on to "text".
		appiumToPerfectoNames.put("textview", "textfield"); 
		appiumToPerfectoNames.put("tableview", "table");
		appiumToPerfectoNames.put("textfield", "text");
		appiumToPerfectoNames.put("UIATextField", "textfield");
		appiumToPerfectoNames.put("UIASecureTextField", "secure");
		appiumToPerfectoNames.put("UIAButton", "button");
		appiumToPerfectoNames.put("UIAStaticText", "text");
		appiumToPerfectoNames.put("UIATableView", "tableview");
		appiumToPerfectoNames.put("UIATableCell", "cell");
		
		appiumAndroidToPerfectoNames.put("linear", "group");
		appiumAndroidToPerfectoNames.put("view", "group");
		appiumAndroidToPerfectoNames.put("window", "group");
		appiumAndroidToPerfectoNames.put("radio", "radiobutton");
		appiumAndroidToPerfectoNames.put("scroll", "scrollview");
		appiumAndroidToPerfectoNames.put("toggle", "switch");
		appiumAndroidToPerfectoNames.put("spinner", "pickerwheel");
		appiumAndroidToPerfectoNames.put("android.widget.Switch", "switch");
		appiumAndroidToPerfectoNames.put("android.widget.TableLayout", "table");
		appiumAndroidToPerfectoNames.put("android.widget.TableRow", "row");
		appiumAndroidToPerfectoNames.put("android.widget.RelativeLayout", "group");
		appiumAndroidToPerfectoNames.put("android.widget.TextView", "text");
		appiumAndroidToPerfectoNames.put("android.widget.Checkbox", "checkbox");
		appiumAndroidToPerfectoNames.put("android.widget.EditText", "textfield");
		appiumAndroidToPerfectoNames.put("android.widget.RadioButton", "radiobutton");
		appiumAndroidToPerfectoNames.put("android.widget.Spinner", "pickerwheel");
		appiumAndroidToPerfectoNames.put("android.widget.CheckedTextView", "checkbox");
		appiumAndroidToPerfectoNames.put("android.widget.CheckBox", "checkbox");
		appiumAndroidToPerfectoNames.put("android.widget.Button", "button");

		
		webviewToPerfectoNames.put("textfield", "view");
	}
	
	/**
	 * "/window" marks an Appium-style path and "/device" one that is already in Perfecto form, so
	 * "xpath(/window[1]/button[1])" qualifies and "//device/view/window[1]" does not.
	 */
	public static boolean requiresTranslationToPerfecto(String originPath) {
		return (originPath.contains("/window") && !originPath.contains("/device"));
	}

	private static boolean isPerfectoAndroidXPath(String originPath) {
		return (originPath.contains("/group"));
	}
	
	/**
	 * Paths that match neither the old-style test nor the new-style test come back unchanged. A
	 * path that was wrapped in "xpath(...)" is rewrapped on the way out.
	 */
	public static String translateToPerfectoPlayback(String originPath, PerfectoMobileSession session, String jsonRecordedReference, String truncatedJson) {
		String translation = originPath;
		boolean removedPreambule = false;
		if (requiresTranslationToPerfecto(originPath)) {
			// Strips the "xpath(" prefix and drops the last character, assuming it is the closing
			// parenthesis.
			if (originPath.startsWith("xpath(")) {
				removedPreambule = true;
				originPath = originPath.replaceFirst("xpath\\(", "");
				originPath = originPath.substring(0, originPath.length() - 1);
			}
			// The iOS branch always returns an "xpath(...)" wrapped result, whether or not the
			// input had the wrapper.
			if (!session.isAndroid()) {
				// The first character is dropped. translateIOSPath skips empty tokens, so a
				// leading slash would have been ignored anyway.
				String translatedPath = translateIOSPath(session, originPath.substring(1));
				if (translatedPath.startsWith("/view")) {
					return "xpath(" + "//device" + translatedPath + ")";
				}
				else if (translatedPath.startsWith("/window[")) {
					translatedPath = translatedPath.substring(translatedPath.indexOf("]") + 1);
					return "xpath(/" + translatedPath + ")";
				}
				else
					return "xpath(//device" + "/view" + translatedPath + ")";
			}

			// A result already rooted at "/device" gets one extra slash to become "//device...".
			// Any other result is anchored under "//device".
			translation = buildPerfectoPlaybackPathAlt(originPath, session, jsonRecordedReference, truncatedJson);
			if (translation.startsWith("/device")) {
				translation = "/" + translation;
			}
			else {
				translation = "//device" + buildPerfectoPlaybackPathAlt(originPath, session, jsonRecordedReference, truncatedJson);
			}
			if (removedPreambule)
				translation = "xpath(" + translation + ")";
		}
		else if (isNewStyleXPath(originPath)) {
			// New-style paths carry class names or attribute predicates, and they are rewritten
			// segment by segment.
			translation = translateNewStyleXpath(originPath, session);
		}
		
		return translation;
	}
	
	public static String translateNewStyleXpath(String origin, PerfectoMobileSession session) {
		boolean removedPreambule = false;
		if (origin.startsWith("xpath(")) {
			removedPreambule = true;
			origin = ActionUtils.stripXPathWrapper(origin);
		}
	
		// "/group" marks a path already written in Perfecto Android terms. It is only re-anchored
		// so that it starts with "//device".
		if (isPerfectoAndroidXPath(origin)) {
			String translationstr = origin;
			if (!translationstr.startsWith("//device")) {
				translationstr = "//device" + translationstr.substring(1);
			}
			if (removedPreambule)
				translationstr = "xpath(" + translationstr + ")";
			return translationstr;
		}
		
		StringBuffer translation = new StringBuffer();
	
		XPathParser parser = new XPathParser(origin);
	
		for (XPathSegment segment : parser) {
			translation.append(segment.getPathOperator());
			String tag = segment.getTag();
	
			// Only a tag that is itself "webview" uses the webview dictionary here.
			// translateIOSPath instead keeps the webview flag on for every later token.
			String translatedTag = translatePathToken(session, tag, tag.equals("webview"));
			translation.append(translatedTag);
			if (segment.getPredicates() == null)
				continue;
				
			for (String predicate : segment.getPredicates()) {
				// On Android "@text='OK'" becomes "text()='OK'". On iOS a "@label=" predicate
				// becomes a text match.
				if (session.isAndroid() && predicate.startsWith("@text")) 
					predicate = predicate.replace("@text=", "text()=");
				else
				if (session.isIOS() && predicate.startsWith("@label")) {
					// For iOS versions starting with "7", "@label='OK'" becomes
					// "contains(text(),'OK')". Other versions get an exact "text()='OK'".
					if (session.getVersion().startsWith("7")) {
						predicate = predicate.replace("@label=", "contains(text(),");
						predicate = predicate + ")";
					}
					else 
						predicate = predicate.replace("@label=", "text()=");
				} 
				translation.append("[").append(predicate).append("]");
			}
		}
	
		if (removedPreambule) {
			translation.insert(0, "xpath(");
			translation.append(")");
		}
	
		return translation.toString();
	}

	private static boolean isNewStyleXPath(String originPath) {
		return (originPath.contains("android.widget.")) || originPath.contains("@") || originPath.contains("UIA");
	}

	private static String translateIOSPath(PerfectoMobileSession session, String originPath) {
		// Splitting on "/", "[" and "]" turns "window[1]/button[@label='OK']" into window, 1,
		// button and @label='OK'. On iOS that produces "/window[1]/button[contains(text,'OK')]".
		String[] paths = originPath.split("/|\\[|\\]");
		boolean inWebView = false;
		StringBuffer sb = new StringBuffer();
		for (String path : paths) {
			if (path == null || path.isEmpty())
				continue;
			// Integer and attribute tokens are appended as predicates on the preceding name token
			// instead of as new steps.
			if (isInteger(path) || path.startsWith("@")) {
				if (session.isAndroid() && path.startsWith("@text")) 
					path = path.replace("@text=", "text()=");
				else
				if (session.isIOS() && path.startsWith("@label")) {
					path = path.replace("@label=", "contains(text,");
					path = path + ")";
				} 
				sb.append("[").append(path).append("]");
				continue;
			}
			// Once a webview token is seen, every later token in the path is translated with the
			// webview dictionary.
			if (path.equals("webview")) 
				inWebView = true;
			String translatedToken = translatePathToken(session, path, inWebView);
			sb.append("/").append(translatedToken);
		}
		return sb.toString();
	}

	/**
	 * A path mentioning "view" is never treated as long form, and otherwise only a path mentioning
	 * "relative" is.
	 */
	private static boolean isAppiumLongForm(String originPath, String jsonReference) {
		if (originPath.contains("view"))
			return false;
		if (originPath.contains("relative")) {
			return true;
		}
		return false;
	
	}

	private static String buildPerfectoPlaybackPathAlt(String originPath, PerfectoMobileSession session,
			String jsonRecordedReference, String truncatedJson) {
		// The long-form route uses the truncated JSON and a fixed "/view/group[1]" prefix. Every
		// other case resolves against the recorded reference JSON.
		if (truncatedJson != null && isAppiumLongForm(originPath, truncatedJson)) {
			return "/view/group[1]" + translateAppiumLongFormPath(originPath, session, truncatedJson);
		}
		return translateAppiumShortFormPath(originPath, session, jsonRecordedReference);
	}
	

	/**
	 * Flattens layout containers (e.g. RelativeLayouts, LinearLayouts) by replacing them with their children
	 */
	private static JSONObject truncateJson(JSONObject root, ScreenJson screenJson) {
		JSONObject current = root;
		boolean rearrangedChildren = false;
		// The scan restarts after every splice, because replacing a child shifts the indices.
		// Grandchildren that are themselves layouts are flattened on a later pass, which ends only
		// when a full pass finds none.
		do {
			JSONArray children = screenJson.getChildElements(current);
			if (children == null)
				return current;
			rearrangedChildren = false;
			for (int cindex = 0; cindex < children.size(); cindex++) {
				JSONObject currentChild = (JSONObject) children.get(cindex);
				// For example, children [A, Linear(B, C), D] become [A, B, C, D], keeping document
				// order.
				if (isAppiumLongFormNode(current, currentChild, screenJson)) {
					// need to flatten.
				
					JSONArray grandchildren = screenJson.getChildElements(currentChild);
					JSONArray newChildren = new JSONArray();
					int nindex = 0;
					for (int index = 0; index < cindex; index++) {
						newChildren.add(nindex++, children.get(index));
					}
					if (grandchildren != null)
						for (int index = 0; index < grandchildren.size(); index++) {
							newChildren.add(nindex++, grandchildren.get(index));
						}
					for (int index = cindex + 1; index < children.size(); index++) {
						newChildren.add(nindex++, children.get(index));
					}
					// The tree is modified in place, and the returned object is the same root that
					// was passed in.
					current.put("children", newChildren);
					rearrangedChildren = true;
					break;
				}
			}
		} while (rearrangedChildren);
		
		// Descends only after this level has no flattenable children left, so every surviving
		// subtree is flattened in turn.
		JSONArray children = screenJson.getChildElements(current);
		for (int index = 0; index < children.size(); index++) {
			JSONObject child = (JSONObject) children.get(index);
			truncateJson(child, screenJson);
		}
		
		return current;	
	}

	/**
	 * Update each element with state derived from its ancestors, e.g. 'path' value
	 */
	private static void assignPathAttributes(String nodePath, JSONObject node, ScreenJson screenJson) {
		// Element types are counted per parent, 1-based. Children typed text, button, text get
		// ".../text[1]", ".../button[1]" and ".../text[2]".
		Map<String, Integer> childnamecounts = new HashMap<String, Integer>();
		// An existing "path" is kept, so a repeated call does not overwrite paths assigned
		// earlier.
		if (!node.has("path")) 
			node.put("path", nodePath);
		JSONArray children = screenJson.getChildElements(node);
		if (children == null)
			return;
		
		for (int index = 0; index < children.size(); index++) {
			JSONObject childNode = (JSONObject) children.get(index);
			String childName = screenJson.getElementType(childNode);
			if (!childnamecounts.containsKey(childName)) {
				childnamecounts.put(childName, 1);
			}
			else {
				childnamecounts.put(childName, childnamecounts.get(childName) + 1);
			}
			String childPath = nodePath + "/" + childName + "[" + String.valueOf(childnamecounts.get(childName)) + "]";
			assignPathAttributes(childPath, childNode, screenJson);
		}
	}
	
	/**
	 * A child counts as a layout container to flatten when its originClass contains
	 * RelativeLayout, LinearLayout, view.View, RadioGroup, TableLayout or TableRow. A missing
	 * originClass, FrameLayout and every other class return false.
	 */
	private static boolean isAppiumLongFormNode(JSONObject parent, JSONObject currentChild, ScreenJson screenJson) {
		String type = screenJson.getString(currentChild, "originClass");
		if (type == null)
			return false;
		if (type.contains("RelativeLayout")) {
			return true;
		}
		if (type.contains("LinearLayout")) {
			return true;
		}
		if (type.contains("view.View")) {
				return true;			
		}
		if (type.contains("RadioGroup")) {
			return true;
		}
		if (type.contains("TableLayout")) {
			return true;
		}
		if (type.contains("TableRow")) {
			return true;
		}
		
		String parentType = screenJson.getString(parent, "originClass");
		if (type.contains("FrameLayout")) {
				return false;
		}
					
		return false;
	}
	
	/**
	 * Returns the "path" attribute of the element that the Appium path leads to, or null when the
	 * walk ends on no element.
	 */
	private static String translateAppiumShortFormPath(String originPath, PerfectoMobileSession session, String jsonRecordedReference) {
		String[] paths = originPath.split("/");
		boolean inWebView = false;	
		JSONObject refJson = ScreenJson.getJsonObject(jsonRecordedReference);
		ScreenJson screenJson = new ScreenJson(refJson);
		// Paths are assigned before flattening, so the returned path describes the element's
		// position in the unflattened hierarchy, while matching runs on the flattened tree.
		assignPathAttributes("", refJson, screenJson);
		refJson = truncateJson(refJson, screenJson);
		
		// A new ScreenJson is built over the flattened tree before the walk starts at its first
		// root element.
		screenJson = new ScreenJson(refJson);
		JSONObject currentElement = (JSONObject) screenJson.getRootElements(refJson).get(0);
		
		for (String path : paths) {
			// Empty, pure-integer and "linear" tokens are skipped, because layouts were flattened
			// out of the tree.
			if (path == null || path.isEmpty() || path.contains("linear") || isInteger(path))
				continue;
		
			if (path.equals("webview")) 
				inWebView = true;
			
			currentElement = findNextPathElement2(session, currentElement, screenJson, path, inWebView);
		}
		if (currentElement == null)
			return null;
		
		return currentElement.get("path").toString();
	}
	
	
	/**
	 * Parses a token such as "button[2]" into name "button" and index 2. Without brackets the
	 * index stays 0, which the 1-based counter below never equals.
	 */
	private static JSONObject findNextPathElement2(PerfectoMobileSession session, JSONObject parentElement, ScreenJson screenJson, String pathToken, boolean inWebView) {
		JSONArray children = screenJson.getChildElements(parentElement);
		if (children == null)
			return null;
		
		String[] pathElements = pathToken.split("\\[|\\]");
		String pathElement = pathElements[0];
		int pathIndex = 0;
		if (pathElements.length > 1)
			pathIndex = Integer.parseInt(pathElements[1]);
		
		String translatedPathToken = translatePathToken(session, pathElement, inWebView);
		
		String parentType = screenJson.getString(parentElement, "originClass");
		
		int index = 1;
		for (int cindex = 0; cindex < children.size(); cindex++) {
			JSONObject currentChild = (JSONObject) children.get(cindex);
			String type = screenJson.getString(currentChild, "originClass");
			String name = screenJson.getElementType(currentChild);
			// Hidden children are skipped and take no part in the index count.
			boolean hidden = screenJson.getBoolean(currentChild, "hidden");
			if (hidden)
				continue;

			// Under a FrameLayout parent, any FrameLayout child is searched first for the same
			// token, so nested frames are looked through.
			if (!pathElement.equals("window") && !pathElement.equals("view") && parentType != null && parentType.contains("FrameLayout")) {
				if (type.contains("FrameLayout")) {
					JSONObject found = findNextPathElement2(session, currentChild, screenJson, pathToken, inWebView);
					if (found != null) 
						return found;
				}
			}
			
			// For a "window" token, non-FrameLayout children are searched recursively, and the
			// first hit is returned.
			if (pathElement.equals("window") && !type.equals("android.widget.FrameLayout")) {
				JSONObject found = findNextPathElement2(session, currentChild, screenJson, pathToken, inWebView);
				if (found != null) 
					return found;
			}
			
			// FrameLayout children count as windows. The pathIndex-th one is returned, and if the
			// last child is reached without a match it is searched recursively.
			if (pathElement.equals("window") && type.equals("android.widget.FrameLayout")) {
				if (pathIndex == index) {
					return currentChild;
				}
				if (cindex + 1 != children.size()) {
					index++;
					continue;
				}
				JSONObject found = findNextPathElement2(session, currentChild, screenJson, pathToken, inWebView);
				if (found != null) 
					return found;
			}
			
			// Matching is on the translated name, so "android.widget.Button[2]" selects the second
			// visible child whose type is "button".
			if (translatedPathToken.equals(name)) {
				if (index == pathIndex) 
					return currentChild;
				index++;
			}
		}
		return null;
	}
	

	
	/**
	 * Builds the playback path while walking, pairing each accumulated path string with its
	 * element in a Tuple2. Only the first "linear" token is skipped.
	 */
	private static String buildPerfectoPlaybackPath(String originPath, PerfectoMobileSession session, String jsonRecorded) {
		String[] paths = originPath.split("/");
		boolean inWebView = false;	
		boolean trimPath = false;
		JSONObject refJson = ScreenJson.getJsonObject(jsonRecorded);
		ScreenJson screenJson = new ScreenJson(refJson);
		JSONObject currentElement = (JSONObject) screenJson.getRootElements(refJson).get(0);
		
		Tuple2<String, JSONObject> currentTuple = new Tuple2("", currentElement);
		
		for (String path : paths) {
			if (!trimPath && path.contains("linear"))
				trimPath = true;
			else if (path != null && !path.isEmpty() && !isInteger(path)) {
				if (path.equals("webview")) 
					inWebView = true;
				
				currentTuple = findNextPathElement(session, currentTuple, screenJson, path, inWebView);
			}
		}
		if (currentElement == null)
			return null;
		
		return currentTuple.getFirst();
	}
	

	/**
	 * The candidate path adds "/name[index]" using the running counter for the current token, not
	 * a count per child type.
	 */
	private static Tuple2<String, JSONObject> findNextPathElement(PerfectoMobileSession session, Tuple2<String, JSONObject> parentElement, ScreenJson screenJson, String pathToken, boolean inWebView) {
		JSONArray children = screenJson.getChildElements(parentElement.getSecond());
		if (children == null)
			return null;
		
		String[] pathElements = pathToken.split("\\[|\\]");
		String pathElement = pathElements[0];
		int pathIndex = 0;
		if (pathElements.length > 1)
			pathIndex = Integer.parseInt(pathElements[1]);
		
		String translatedPathToken = translatePathToken(session, pathElement, inWebView);
		
		int index = 1;
		for (Object child : children) {
			JSONObject currentChild = (JSONObject) child;
			String type = screenJson.getString(currentChild, "originClass");
			String name = screenJson.getElementType(currentChild);
			
			String currentPath = parentElement.getFirst() + "/" +  name + "[" + String.valueOf(index) + "]";
			Tuple2<String, JSONObject> currentTuple = new Tuple2(currentPath, currentChild);
			
			// For "window", the first non-FrameLayout child is descended into at once, and its
			// result is returned even when that result is null.
			if (pathElement.equals("window") && !type.equals("android.widget.FrameLayout")) {
				return findNextPathElement(session, currentTuple, screenJson, pathToken, inWebView);
			}
			
			if (pathElement.equals("window") && type.equals("android.widget.FrameLayout")) {
				if (pathIndex == index) {
					return currentTuple;
				}
				index++;
				continue;
			}
			
			// The first RelativeLayout or LinearLayout child is descended into at once, with the
			// same token.
			if (type.contains("RelativeLayout") || type.contains("LinearLayout")) {
				return findNextPathElement(session, currentTuple, screenJson, pathToken, inWebView);	
			}
			
			if (translatedPathToken.equals(name)) {
				if (index == pathIndex) 
					return currentTuple;
				index++;
			}
		}
		return null;
	}
	
	
	/**
	 * Tokens with no dictionary entry are returned unchanged. For example, on Android
	 * "android.widget.EditText" becomes "textfield", and inside a webview "textfield" becomes
	 * "view".
	 */
	private static String translatePathToken(PerfectoMobileSession session, String pathToken, boolean inWebView) {	
		Map<String, String> dictionaryMap = session.isAndroid() ? appiumAndroidToPerfectoNames : appiumToPerfectoNames;
		String translatedToken = pathToken;
		if (!inWebView) {
			if (dictionaryMap.containsKey(pathToken)) 
				translatedToken = translatedToken.replace(pathToken, dictionaryMap.get(pathToken));
		}
		else {
			if (webviewToPerfectoNames.containsKey(pathToken)) 
				translatedToken = translatedToken.replace(pathToken, webviewToPerfectoNames.get(pathToken));		
		}
		return translatedToken;
	}
	
	/**
	 * Accepts any value that Integer.parseInt accepts, including a sign such as "-3", and rejects
	 * values beyond int range.
	 */
	private static boolean isInteger(String s) {
	  try { 
	    Integer.parseInt(s); 
	  } catch(NumberFormatException e) { 
	    return false; 
	  }
	  // only got here if we didn't return false
	  return true;
	}

	private static String translateAppiumLongFormPath(String originPath, PerfectoMobileSession session, String jsonRecordedReference) {
		String[] paths = originPath.split("/");
		boolean inWebView = false;
		JSONObject refJson = ScreenJson.getJsonObject(jsonRecordedReference);
		ScreenJson screenJson = new ScreenJson(refJson);
		JSONArray children = screenJson.getRootElements(refJson);
		// The walk starts from the children of the first root element, not from the roots
		// themselves.
		children = screenJson.getChildElements((JSONObject)children.get(0));	
	
		StringBuilder perfectoPathSb = new StringBuilder();
		
		for (String path : paths) {
			if (path == null || path.isEmpty() || isInteger(path)) 
				continue;

			if (path.equals("webview")) 
				inWebView = true;
			
			Tuple2<String, JSONObject> translatedTuple = translatePathElement(path, children, screenJson, session, inWebView);
			// A token that matches no child is appended raw, without a separating slash, and the
			// walk stays at the same level.
			if (translatedTuple == null) {
				perfectoPathSb.append(path);
			}
			else {
				// A match that carries no element makes the method give up and return the
				// untranslated path.
				if (translatedTuple.getSecond() == null)
					return originPath;
				perfectoPathSb.append("/" + translatedTuple.getFirst());
				children = screenJson.getChildElements(translatedTuple.getSecond());
			}
		}	
	
		return perfectoPathSb.toString();
	}
	

	/**
	 * Converts an Appium index into a Perfecto index. Siblings whose raw type differs but
	 * translates to the same Perfecto name raise both counters. Given token
	 * "android.widget.CheckBox[1]" and children [CheckedTextView, CheckBox], the first child
	 * raises index to 1 and pathIndex to 2, and the second reaches 2, giving "checkbox[2]".
	 */
	private static Tuple2<String, JSONObject> translatePathElement(String path, JSONArray children, ScreenJson screen, PerfectoMobileSession session, boolean inWebView) {
		String[] pathElements = path.split("\\[|\\]");
		String pathElement = pathElements[0];
		int pathIndex = 0;
		if (pathElements.length > 1)
			pathIndex = Integer.parseInt(pathElements[1]);
		
		String translatedPath = translatePathToken(session, pathElement, inWebView);		
	
		JSONObject current = null;
		int index = 0;
		for (int i = 0; i < children.size(); i++) {
			// secureIndex is reset for every child, so it is 1 only when the matched child is
			// itself a password field.
			int secureIndex = 0;
			current = (JSONObject) children.get(i);
			// Once any password child is seen, the output name becomes "secure" for the rest of
			// the scan.
			if (isPasswordField(current, screen)) {
				translatedPath = "secure";
				secureIndex++;
			}
			
			String name = screen.getElementType(current);
			String translatedName = translatePathToken(session, name, inWebView);
			// Raw type equality counts toward the requested index. A missing index of 0 can never
			// be reached, so such a token returns null.
			if (pathElement.equals(name)) {
				index++;
				if (index == pathIndex) {
					if (translatedPath.equals("secure")) {
						index = secureIndex;	
					}
					translatedPath += "[" + String.valueOf(index) + "]";
					return new Tuple2<String, JSONObject>(translatedPath, current);
				}
			}
			else if (translatedPath.equals(translatedName)) {
				index++;
				pathIndex++;
			}
		}
		return null;
	}


	private static boolean isPasswordField(JSONObject current, ScreenJson screenJson) {
		String isPassword = screenJson.getString(current, "@password");
		if (isPassword == null || isPassword.isEmpty())
			return false;
		return isPassword.equalsIgnoreCase("true");
	}
}
