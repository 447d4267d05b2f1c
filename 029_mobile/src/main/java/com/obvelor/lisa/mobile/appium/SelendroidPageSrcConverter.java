/*
 * Turns a Selendroid XML page source into a JSON tree and asks the WebDriver for the on-screen
 * rectangle of each shown element. convertPageSrc resets the shared path counters and frame
 * rectangle, wraps the top-level views under a synthetic "Application" root, then recurses through
 * parseElement and parseElementData. Each node's xpath is built so Selenium can locate the same
 * element again. The first rectangle found becomes the frame that later rectangles and the public
 * point and rectangle conversions are measured against.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;

public class SelendroidPageSrcConverter {
	
	protected static Log log = LogFactory.getLog(SelendroidPageSrcConverter.class);

	 
	@NonNls public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
    
    /*
     * map of counters for making the xpaths on the jdom parse
     * in order to then to find the elements again with selenium
     * when need to get another bounding rectangle and have
     * two elements with same name/ path; the second and later
     * ones get an index predicate, e.g. "FrameLayout[2]"
     */
    private static Hashtable<String, Integer> xpcounts_ = new Hashtable<String, Integer>();
    
    /**
     * Origin and size of the first element that got a rect during the last conversion; the convert
     * methods read it, so they are only meaningful after convertPageSrc has set it.
     */
    private static Rectangle frameRect_;

    /**
     * Synchronized because the path counters and frame rectangle are static and are cleared at the
     * start of every conversion. Returns null if the XML cannot be parsed.
     */
    public static synchronized JSONObject convertPageSrc(String pageSrc, WebDriver driver)
    {
        xpcounts_.clear();
        frameRect_ = null;
    
        StringReader sr = new StringReader(pageSrc);
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities or DTDs in the page source
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document jdomDoc = null;
        
        try
        {
            jdomDoc = builder.build(sr);
        }
        catch(Exception ex)
        {
            log.error(ex, ex);
            return null;
        }
        if (jdomDoc == null)
            return null;

        // parse the xml for root element
        Element root = jdomDoc.getRootElement();
 
        // The XML root element itself becomes the fixed "Application" node; only its children are
        // converted, and the driver is not used for it.
        JSONObject rootJSON = makeRootJSONNode(root, driver);
        
        rootJSON.put("children",  new JSONArray());
        // parse each child and accumulate
        List<Element> views = root.getChildren();
        for (Element view : views)
        {
            // Starting from "/" makes top-level paths begin with "//", e.g. "//DecorView", and
            // every top-level view starts out as shown.
            JSONObject childJson = parseElement(view, driver, "/", true);
            rootJSON.accumulate("children",  childJson);
        }

        return rootJSON;
    }
    
    /**
     * Returns null when the element has no "rect" key, so parseElement keeps trying on later
     * elements until one has a location.
     */
    private static Rectangle computeFrameRect(JSONObject rootJSON)
    {
        JSONObject rectJson = null;
        try
        {
            rectJson = rootJSON.getJSONObject("rect");
        }
        catch(Exception ex)
        {
            return null;
        }
        JSONObject originJson = rectJson.getJSONObject("origin");
        JSONObject sizeJson = rectJson.getJSONObject("size");
        return new Rectangle(originJson.getInt("x"), originJson.getInt("y"), sizeJson.getInt("width"), sizeJson.getInt("height"));
    }
    
    /**
     * Subtracts the frame origin, e.g. screen (10,100) with a frame at (0,75) gives (10,25);
     * convertFrameToScreen reverses this.
     */
    public static Rectangle convertScreenToFrame(Rectangle rect)
    {
        return new Rectangle(rect.x - frameRect_.x, rect.y - frameRect_.y, rect.width, rect.height);
    }
    
    public static Point convertFrameToScreen(Point point)
    {
        return new Point(point.x + frameRect_.x, point.y + frameRect_.y);
    }

    public static Point convertScreenToFrame(Point point)
    {
        return new Point(point.x - frameRect_.x, point.y - frameRect_.y);
    }

    private static JSONObject parseElement(Element element, WebDriver driver, String xpath, boolean parentShown) 
    {
        JSONObject elemJSON = parseElementData(element, driver, xpath, parentShown);
        // Once this element is marked not shown, its whole subtree is parsed with parentShown
        // false, so no descendant is located through the driver.
        if (!elemJSON.optBoolean("shown", true))
            parentShown = false;
        if (elemJSON == null)
            return null;
        
        // The first element to receive a rect was located while the frame was still null, so its
        // rect is in raw screen coordinates and defines the frame for all that follow.
        if (frameRect_ == null)
        {
            // take the frame from the first element that has a rect
            frameRect_ = computeFrameRect(elemJSON);
        }
        // Children extend this element's own path, including any index it got, so descendants of
        // "FrameLayout[2]" stay under that branch.
        String parentXpath = elemJSON.getString("xpath");
        List<Element> children = element.getChildren();
        elemJSON.put("children",  new JSONArray());
        for (Element child : children)
        {
            JSONObject newChild = parseElement(child, driver, parentXpath, parentShown);
            elemJSON.accumulate("children",  newChild);
        }
        return elemJSON;
    }

    @SuppressWarnings("unchecked")
    private static JSONObject parseElementData(Element element, WebDriver driver,
            String xpath, boolean parentShown) {
        JSONObject newJson = new JSONObject();
        newJson.put("name",  element.getName());
        // Repeated paths are counted: the first "//DecorView/FrameLayout" keeps the bare path, the
        // second becomes "//DecorView/FrameLayout[2]", the third "[3]". The counter is keyed by
        // the path without the index.
        String elemXpath = xpath + "/" + element.getName();
        if (!xpcounts_.containsKey(elemXpath))
            xpcounts_.put(elemXpath, 1);
        else
        {
            Integer index = xpcounts_.remove(elemXpath) + 1;
            xpcounts_.put(elemXpath, index);
            elemXpath += "[" + index.toString() + "]";
        }
        newJson.put("xpath", elemXpath);
        
        // unclutter attributes
        List<Attribute> attrs = element.getAttributes();
        for (Attribute attr : attrs)
        {
            // The "name" key already holds the tag name, so an XML "name" attribute is skipped
            // rather than allowed to overwrite it.
            if (attr.getName().equals("name"))
                continue;
            newJson.put(attr.getName(), attr.getValue());
        }
        if (elemXpath.equals("//DecorView/LinearLayout/FrameLayout/TabHost/RelativeLayout/FrameLayout/DecorView"))
        {int x = 0;}
        // check if can get location
        Attribute shown = element.getAttribute("shown");
        try 
        {
            if (shown != null)
            {
                // An element is only located when it and all its ancestors are shown; a false
                // "shown" attribute or a hidden ancestor stores "shown" as "false".
                if (parentShown && shown.getBooleanValue())
                {
                    try
                    {
                        // Elements whose tag ends in "Layout" are never located, so they keep no
                        // rect and cannot supply the frame.
                        if (!element.getName().endsWith("Layout"))
                            addSizeAndLocation(newJson, driver, elemXpath); 
                    }
                    catch(WebDriverException ex)
                    {
                        // don't consider this shown
                        newJson.put("shown",  "false");
                        // The element is kept without a rect and marked not shown.
                        log.debug(ex, ex);
                    }
                }
                else
                {
                    newJson.put("shown",  "false");
                }
            }
        } catch (DataConversionException e) {
            e.printStackTrace();
        }
        return newJson;
    }

    private static void addSizeAndLocation(JSONObject newJson,
            WebDriver driver, String elemXpath) {
        WebElement webElement = null;
        webElement = driver.findElement(By.xpath(elemXpath));
        if (webElement != null)
        {
            org.openqa.selenium.Point pt = webElement.getLocation();
            Dimension sz = webElement.getSize();
            if (pt != null && sz != null)
            {
                JSONObject rectJson = new JSONObject();
                JSONObject locJson = new JSONObject();
                // Location is stored relative to the frame origin; with no frame yet the offset is
                // zero.
                locJson.put("x",  pt.getX() - (frameRect_ != null ? frameRect_.x : 0));
                locJson.put("y",  pt.getY() - (frameRect_ != null ? frameRect_.y : 0));
                rectJson.put("origin",  locJson);
                JSONObject szJson = new JSONObject();
                szJson.put("width", sz.getWidth());
                szJson.put("height", sz.getHeight());
                rectJson.put("size", szJson);
                newJson.put("rect", rectJson);
                // Flags the element with "sys" when the frame origin is more than 50 pixels from
                // the screen edge on either axis.
                if (frameRect_ != null && (frameRect_.x > 50 || frameRect_.y > 50))
                    newJson.put("sys", true);
            }
        }
    }
    
    /**
     * Builds the fixed top node of the JSON tree with constant name, type and label values and all
     * state flags true.
     */
    private static JSONObject makeRootJSONNode(Element rootNode, WebDriver driver)
    {
        JSONObject root = new JSONObject();
        root.put("SelendroidPageSource", "");
        root.put("name", "Application");
        root.put("type", "UIApplication");
        root.put("label", "Application");
        root.put("value",  null);
        root.put("rect",   null);
        root.put("dom",	   null);
        root.put("enabled",   true);
        root.put("valid",   true);
        root.put("visible",    true);
        return root;
    }
    
}
