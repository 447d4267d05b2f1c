/*
 * Scores how different two screen-hierarchy JSON captures are: 0 means equal, larger integers mean
 * more change. difference parses each text with a config that blanks ignored keys and normalizes
 * bounds. traverseJson and processNode then walk the visible elements into a map keyed by a dotted
 * path such as $[0].window.children[2].button. compareJson visits each recorded node of the
 * current capture, finds a counterpart in the reference capture, and adds penalties from
 * compareNodes in units of HALF_WAY. Failures push the score above
 * ImageDifference.DIFFERENCE_THRESHOLD, so callers treat the screens as different.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.helpers.ImageDifference;
import com.obvelor.lisa.mobile.utils.NotSupportedException;

import java.awt.Rectangle;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 Compares JSON page sources pulled from IOS or Android.
 */
public class ScreenJsonDiff {
    private static final Log logger = LogFactory.getLog(ScreenJsonDiff.class);

    /**
     * Returns a value that is related to the degree of difference between two JSON trees assuming a priori knowledge
     * of the type
     *
     * @param referenceJSon A JSON tree in String format
     * @param currJson      A JSON tree in String format
     * @param ignoredKeys   Any keys that should be ignored
     * @return a value that is related to the degree of difference; ImageDifference.DIFFERENCE_THRESHOLD + 1 if none
     *         could be extracted
     */
    public static int difference(String referenceJSon, String currJson, String... ignoredKeys) {
        // Starts above the threshold, so null input or a parse failure caught below reports the
        // screens as different rather than equal.
        int diffValue = ImageDifference.DIFFERENCE_THRESHOLD + 1;
        if (referenceJSon == null || currJson == null) {
            return diffValue;
        }
        // Both captures must agree on whether they contain this marker string. If one has it and
        // the other does not, NotSupportedException is thrown before any parsing.
        boolean referencePerfecto = referenceJSon.contains("PerfectoPageSource");
        boolean currentPerfecto = currJson.contains("PerfectoPageSource");
        if (referencePerfecto != currentPerfecto) {
            throw new NotSupportedException();
        }
        if (referenceJSon.equals(currJson))
            return 0;
        // Only the current capture is tested for hybrid content. The flag later lets compareJson
        // score nodes that have no type.
        boolean isHybrid = ScreenJsonDiff.testForHybrid(currJson);
        try {
            ScreenJsonDiff prevJ = new ScreenJsonDiff(referenceJSon, ignoredKeys);
            ScreenJsonDiff currJ = new ScreenJsonDiff(currJson, ignoredKeys);
            // Both trees are walked from the same root path, so equal positions produce equal keys
            // in the two node maps.
            String path = "$";
            prevJ.traverseJson(prevJ.getRootElements(), path);
            currJ.traverseJson(currJ.getRootElements(), path);
            diffValue = ScreenJsonDiff.compareJson(prevJ, currJ, isHybrid);
        } catch (JSONException jsx) {
            if (logger.isDebugEnabled()) {
                logger.debug(jsx.toString());
            }
        }
        // At trace level both inputs are saved to temporary files that are deleted at JVM exit.
        // Any write error is only logged, so tracing never changes the returned value.
        if (logger.isTraceEnabled()) {
            try {
                File f1 = File.createTempFile("reference", ".json");
                File f2 = File.createTempFile("runtime", ".json");
                f1.deleteOnExit();
                f2.deleteOnExit();
                FileUtils.write(f1, referenceJSon);
                FileUtils.write(f2, currJson);
                logger.trace("Wrote json to " + f1 + " and " + f2 + " diff is " + diffValue);
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
        return diffValue;
    }

    /**
     * Penalty unit: a missing counterpart, a changed label, a changed value or non-overlapping
     * bounds each add this much, and partial overlap adds a fraction of it.
     */
    private static int HALF_WAY = 501;

    /**
     * Sums penalties over every scored node of the right-hand (current) tree; left-hand nodes with
     * no right-hand counterpart add nothing. Any Throwable ends the loop and the result is raised
     * to at least ImageDifference.DIFFERENCE_THRESHOLD + 1, so it is reported as "different".
     */
    private static int compareJson(ScreenJsonDiff left, ScreenJsonDiff right, boolean isHybrid) {
        int variance = 0;
        try {
            // The type key and the diff filter both come from the reference (left) capture, so the
            // reference decides which element types are scored.
            final String typeKey = left.getScreenJson().getTypeKey();
            ScreenJson leftJson = left.getScreenJson();
            ScreenJson rightJson = right.getScreenJson();
            List<String> diffFilter = leftJson.getDiffFilter();
            for (String rightPath : right.getNodes().keySet()) {
                JSONObject rightNode = right.getNodes().get(rightPath);
                String rightType = rightJson.getString(rightNode, typeKey);
                // Outside hybrid screens, untyped nodes and types absent from the diff filter are
                // skipped and add nothing.
                if ((rightType == null) && (!isHybrid))
                    continue;
                // Hybrid Ios may not have type keys
                if (!isHybrid) {
                    if (!diffFilter.contains(rightType)) {
                        continue;
                    }
                }
                // match a node from the left hand side
                JSONObject leftNode = leftJson.findElementByElement(rightNode);
                // If no element match is found, fall back to the node at the same path in the
                // reference map.
                if (leftNode == null && left.getNodes().containsKey(rightPath)) {
                    leftNode = left.getNodes().get(rightPath);
                }
                if (leftNode != null) {
                    int diff = compareNodes(rightJson, rightNode, leftJson, leftNode);
                    if(diff  > 0) {
                        // maybe it is in a list and when sorted no longer exists/different.
                        boolean match = false;
                        int index = 0;
                        // With no '[' in the path, lastIndexOf gives -1, so the prefix is empty;
                        // with no ']', substring(-1) throws and the outer catch reports the
                        // screens as different.
                        String leftPathPre = rightPath.substring(0,rightPath.lastIndexOf('[')+1);
                        String leftPathPost = rightPath.substring(rightPath.lastIndexOf(']'));
                        // Tries sibling indices 0, 1, 2 and so on until the reference map has no
                        // node at the built path. For $[0].list.children[3].text the candidates
                        // are $[0].list.children[0].text, $[0].list.children[1].text and onward,
                        // including index 3 itself.
                        while ((leftNode = left.getNodes().get(leftPathPre+index+leftPathPost)) != null) {
                            int arrayDiff = compareNodes(rightJson, rightNode, leftJson, leftNode);
                            if(arrayDiff == 0) {
                                match = true;
                                break;
                            }
                            index++;
                        }
                        // Only the first, same-position score is added, whatever the sibling
                        // scores were.
                        if(!match)
                            variance += diff;
                    }
                } else {
                    // A current node with no reference counterpart costs one HALF_WAY.
                    variance += HALF_WAY;
                }
            }
        } catch (Throwable ex) {
            logger.warn(ex, ex);
            // Keeps a partial sum that is already above the threshold; otherwise raises it to
            // threshold plus one.
            variance = Math.max(variance, ImageDifference.DIFFERENCE_THRESHOLD + 1);
        }
        if (logger.isDebugEnabled()) {
            logger.debug("compareJson Variance:" + variance);
        }
        return variance;
    }

    /**
     * Scores the difference between two matched nodes by their bounds, labels and values.
     *
     * @return 0 if either node has no bounds
     */
    private static int compareNodes(ScreenJson rightJson, JSONObject rightNode, ScreenJson leftJson, JSONObject leftNode) {
        int variance = 0;
        Rectangle leftRect = leftJson.getObjectRect(leftNode);
        Rectangle rightRect = rightJson.getObjectRect(rightNode);
        if (leftRect == null || rightRect == null) {
            return 0;
        }
        // When the bounds differ, a label change adds HALF_WAY and the overlap is scored against
        // the current rectangle's area. Example: reference (0,0,100,100) and current
        // (50,0,100,100) intersect in 50x100 = 5000 of 10000, a ratio of 0.5, adding 250.5. With a
        // changed label, the compound assignment truncates 501 + 250.5 to 751.
        if (!leftRect.equals(rightRect)) {
            String leftLabel = leftJson.getElementLabel(leftNode);
            String rightLabel = rightJson.getElementLabel(rightNode);
            leftLabel = (leftLabel == null) ? "" : leftLabel;
            rightLabel = (rightLabel == null) ? "" : rightLabel;
            if (!leftLabel.equals(rightLabel)) {
                variance += HALF_WAY;
            }
            // how much intersection?
            Rectangle intersect = (Rectangle)leftRect.createIntersection(rightRect);
            if (intersect.isEmpty()) {
                variance += HALF_WAY;
            } else {
                // The area comes from the current rectangle only, so the score is not symmetric: a
                // small current element lying wholly inside a larger reference one has ratio 1 and
                // adds 0.
                float ratio = ((float) (intersect.width * intersect.height)) / (rightRect.width * rightRect.height);
                variance += HALF_WAY * (1.0 - ratio);
            }
        } else {
            // When the bounds are equal, only the text matters. It is taken from value, falling
            // back to the label, and a missing value and the literal string "null" both count as
            // empty, so they compare equal.
            String leftValue = leftJson.getString(leftNode, "value");
            String rightValue = rightJson.getString(rightNode, "value");
            leftValue = (leftValue == null) ? leftJson.getElementLabel(leftNode) : leftValue;
            rightValue = (rightValue == null) ? rightJson.getElementLabel(rightNode) : rightValue;
            leftValue = ("null".equals(leftValue)) ? "" : leftValue;
            rightValue = ("null".equals(rightValue)) ? "" : rightValue;
            leftValue = (leftValue == null) ? "" : leftValue;
            rightValue = (rightValue == null) ? "" : rightValue;
            if (!leftValue.equals(rightValue)) {
                variance += HALF_WAY;
            }
        }
        return variance;
    }

    /**
     * Maps area of an object to the screen pixel coordinates returning the area ratio to the screen size, scaled by 4
     *
     * @param oRect      Rectangle
     * @param screenRect Rectangle
     * @return scaled area ratio; 0 for an empty screen
     */
    static float getScreenPctOfObjectRect(Rectangle oRect, Rectangle screenRect) {
        if (screenRect.isEmpty()) {
            return 0;
        }
        // Example: a 100x100 object on a 1000x1000 screen gives 10000 / 1000000 * 4 = 0.04. Both
        // areas are multiplied as ints before conversion, so huge sides can overflow.
        float oPixels = oRect.width * oRect.height;
        float sPixels = screenRect.width * screenRect.height;
        return (oPixels / sPixels) * 4;
    }

    public static JsonConfig createJsonConfigForBounds(String... ignoredKeys) {
        JsonConfig cfg = new JsonConfig();
        Set<String> ignored = new HashSet<String>(Arrays.asList(ignoredKeys));
        for (String key : ignored) {
            cfg.registerJsonValueProcessor(key, new JsonValueProcessor() {
                @Override
                public Object processArrayValue(Object o, JsonConfig jsonConfig) {
                    return "";
                }

                @Override
                public Object processObjectValue(String s, Object o, JsonConfig jsonConfig) {
                    return "";
                }
            });

        }
        String boundsKey = "@bounds";
        if (!ignored.contains(boundsKey)) {
            cfg.registerJsonValueProcessor("@bounds", new JsonValueProcessor() {
                @Override
                public Object processArrayValue(Object o, JsonConfig jsonConfig) {
                    return null;
                }

                @Override
                public Object processObjectValue(String s, Object o, JsonConfig jsonConfig) {
                    if (!(o instanceof String)) {
                        return null;
                    }
                    String boundsStr = (String) o;
                    // Bracketed corners become one comma list. In "[0,0][1080,1920]" the first ']'
                    // is at index 4, giving "0,0" + "," + "1080,1920" = "0,0,1080,1920", the
                    // four-number form that ScreenJsonHelper.getObjectRect splits. Text with no
                    // ']' after position 0 only has its quotes stripped.
                    int index = boundsStr.indexOf(']');
                    if (index > 0) {
                        boundsStr = boundsStr.substring(0, index + 1).replaceAll("\\[|\\]", "") + "," + boundsStr.substring(index + 1).replaceAll("\\[|\\]", "");
                    }
                    if (boundsStr.indexOf('"') >= 0) {
                        boundsStr = boundsStr.replaceAll("\"", "");
                    }
                    JSONObject test = new JSONObject();
                    test.accumulate("key", boundsStr);
                    return boundsStr;
                }
            });

        }
        return cfg;
    }

    private JSONObject jsonTop;

    /**
     * Visible nodes keyed by traversal path. The map is filled only by traverseJson and
     * processNode, and the first node recorded for a path is kept.
     */
    private HashMap<String, JSONObject> jNodes = new HashMap<String, JSONObject>();

    private Rectangle screenRect;

    private ScreenJson screenJson;

    /**
     * The node map stays empty until traverseJson is called, normally with getRootElements().
     */
    private ScreenJsonDiff(String jsonStr, String... ignoredKeys) {
        JsonConfig cfg = createJsonConfigForBounds(ignoredKeys);
        jsonTop = (JSONObject)JSONSerializer.toJSON(jsonStr, cfg);
        screenJson = new ScreenJson(jsonTop);
        // get screen rectangle
        screenRect = screenJson.getDeviceRect();
    }

    public JSONObject getTopJson() {
        return jsonTop;
    }

    public HashMap<String, JSONObject> getNodes() {
        return jNodes;
    }

    public Rectangle getScreenRect() {
        return screenRect;
    }

    public ScreenJson getScreenJson() {
        return screenJson;
    }

    public JSONArray getRootElements() {
        return screenJson.getRootElements(jsonTop);
    }

    /**
     * Records each array element under path[i]. Input that is not a JSONArray, including null, is
     * ignored, and each element is cast to JSONObject.
     */
    public void traverseJson(Object jsonObject,String path) {
        if (jsonObject == null) return;
        if (jsonObject instanceof  JSONArray) {
                JSONArray jsonArr = (JSONArray) jsonObject;
                for (int i = 0; i < jsonArr.size(); i++){
                    Object val = jsonArr.get(i);
                    JSONObject jo = (JSONObject)val;
                    processNode(jo,path,i);
                }
        }
    }

    /**
     * Builds this node's path, records it, then recurses into its children. Example: at $ with
     * index 0 and type window the key is $[0].window, and a child at array position 2 of type
     * button becomes $[0].window.children[2].button. A node without a type uses its xpath as its
     * whole path, and a single child object (index -1) gets no bracket.
     */
    private void processNode(JSONObject jo,String path,int index) {
        // record visible nodes by path
        String theType = screenJson.getString(jo,screenJson.getTypeKey());
        // Invisible nodes are not recorded, but their children are still walked below, so a
        // visible child of a hidden parent gets a path that includes that parent.
        if(screenJson.isVisible(jo)) {
            if(theType == null) {
                path=screenJson.getString(jo,"xpath");
            } else {
                if(index != -1)
                    path +="["+index+"]";
                path += "."+theType;
            }
            if(path != null) {
                if (!jNodes.containsKey(path)) {
                    jNodes.put(path, jo);
                }
            }
        }
        // descend into children
        String childKey=screenJson.getChildrenKey();
        Object child=null;
        if(jo.containsKey(childKey)) {
            // The children key may hold one object or an array. A JSONException from getJSONObject
            // signals the array form.
            try {
                child = jo.getJSONObject(childKey);
            } catch(JSONException jx) {
                child = jo.getJSONArray(childKey);
            }
        }

        if (child != null) {
            if (child instanceof JSONArray) {
                String last=path;
                path += "."+childKey;
                traverseJson(child,path);
                path = last;
            } else if (child instanceof JSONObject) {
                String last=path;
                path += "."+childKey;
                processNode((JSONObject)child,path,-1);
                path = last;
            }
        }
    }


    Set<String> getKeys(JSONObject jsonObject) {
        Set<String> keys = new TreeSet<String>();
        Iterator<?> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            keys.add((String) iterator.next());
        }
        return keys;
    }

    /**
     * Detects hybrid content by literal substring search, so the spacing must match exactly: no
     * space after the colon for spath, one space for xpath.
     */
    private static boolean testForHybrid(String jsonStr) {
        boolean isHybrid = false;
        if (jsonStr.contains("\"spath\":\"//HTML[1]")) {
            isHybrid = true;
        } else if (jsonStr.contains("\"xpath\": \"//DecorView")) {
            isHybrid = true;
        }
        return isHybrid;
    }
}
