/*
 * Describes one UI element captured from a device screen and turns it into the locator string that
 * addresses it in a script, along with a highlight color and checks on what input the element
 * accepts. Its fields are filled through setters by the code that builds the screen snapshot.
 * getTarget then picks the first locator those fields allow, in a fixed order: Perfecto xpath,
 * lookup in an attached XML screen, spath, id, button name, label, name, and finally the raw
 * xpath. When a ScreenXml is attached, the first successful lookup registers this object with that
 * screen and caches the result, so later calls, toString and menuLabel all return the same string.
 */
package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.mobile.perfecto.PerfectoHelper;
import com.obvelor.lisa.mobile.ui.appium.ImagePanel;
import com.obvelor.lisa.mobile.utils.xml.XPathParser;
import com.obvelor.lisa.mobile.utils.xml.XPathSegment;
import com.obvelor.util.StrUtil;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Iterator;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class UITarget
    implements UITargetConstants
{

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private String browser;
    private String cpath;
    /**
     * Set when another element on the same screen shares this id, label, name or value. A set flag
     * makes the locator methods skip that attribute; duplicateValue is read only by
     * getHighlightingColor.
     */
    private boolean duplicateId;
    private boolean duplicateLabel;
    private boolean duplicateName;
    private boolean duplicateValue;
    private boolean enabled;
    private String id;
    private JSONObject jsonDescriptor;
    private String label;
    private String name;
    /**
     * Cached "xpath(...)" locator built by getTarget from screenXml. Once set it is returned
     * unchanged, so later changes to xpath or spath do not affect getTarget while screenXml is
     * attached.
     */
    private String newXPath;
    private Point point;
    private String postValue;
    private Rectangle rect;
    /**
     * Optional screen snapshots: screenJson supplies full type names for getFullTypeXPath, and a
     * non-null screenXml switches getTarget and getAssertTarget to document lookup.
     */
    private ScreenJson screenJson;
    private ScreenXml screenXml;
    private String spath;
    private boolean sys;
    private String topElementType;
    private String type;
    private boolean valid;
    private String value;
    private boolean visible;
    private String xpath;
    private int zIndex;
    private static final Log LOGGER = LogFactory.getLog(UITarget.class);

    /**
     * Booleans not assigned here, such as enabled, valid, visible and sys, keep Java's default of
     * false.
     */
    public UITarget()
    {
        screenJson = null;
        screenXml = null;
        newXPath = null;
        browser = null;
        spath = null;
        cpath = null;
        xpath = null;
        duplicateId = false;
        duplicateLabel = false;
        duplicateName = false;
        duplicateValue = false;
        zIndex = 0;
    }

    /**
     * Unlike canSetValue, plain "text" is accepted here. Only picker wheels and sliders are
     * refused, and an unset type refuses everything.
     */
    public boolean canEnterText()
    {
        if(StrUtil.isEmpty(type))
            return false;
        if(isHybridTextArea())
            return true;
        switch(type)
        {
        case "pickerwheel": 
        case "slider": 
        case "UIAPickerWheel": 
        case "UIASlider": 
            return false;
        }
        return true;
    }

    public boolean canScrollTo()
    {
        return label != null;
    }

    /**
     * Works as an allow list: editable fields, pickers, sliders and hybrid textareas return true,
     * while plain "text" and any unknown type return false.
     */
    public boolean canSetValue()
    {
        if(StrUtil.isEmpty(type))
            return false;
        if(isHybridTextArea())
            return true;
        switch(type)
        {
        case "text": 
            return false;

        case "pickerwheel": 
        case "slider": 
        case "UIAPickerWheel": 
        case "UIASlider": 
        case "textfield": 
        case "textview": 
        case "secure": 
        case "searchbar": 
        case "UIATextField": 
        case "UIATextView": 
        case "UIASearchBar": 
        case "UIASecureTextField": 
        case "EditText": 
            return true;
        }
        return false;
    }

    /**
     * Once an XML screen is attached, this defers fully to getTarget. Otherwise id is checked
     * before spath, and spath is used as is, without the name or cpath text rules. The id branch
     * puts sys:: outside xpath( ), while the spath branch puts it inside.
     */
    public String getAssertTarget()
    {
        if(screenXml != null)
            return getTarget();
        if(id != null)
            if(id.isEmpty() || duplicateId)
                return (sys ? "sys::" : "") + "xpath(" + xpath + ")";
            else
                return (sys ? "sys::" : "") + "id(" + id + ")";
        if(spath != null && spath.length() > 0)
            return (new StringBuilder()).append("xpath(").append(sys ? "sys::" : "").append(browser != null ? browser + "::" : "").append(spath).append(")").toString();
        if(("UIAKey".equals(type) || "UIAButton".equals(type) || "button".equals(type)) && StrUtil.isNotEmpty(name) && !duplicateName)
            return name;
        else
            return (new StringBuilder()).append("xpath(").append(xpath).append(")").toString();
    }

    /**
     * Reads from a copy converted with ScreenJsonDiff's bounds config, not from the stored
     * descriptor. It returns null when no descriptor is set or getString throws, because the
     * exception is swallowed.
     */
    public String getAttribute(String attrName)
    {
        String attrValue = null;
        if(jsonDescriptor != null)
        {
            JSONObject jsonObject = (JSONObject)JSONSerializer.toJSON(jsonDescriptor, ScreenJsonDiff.createJsonConfigForBounds());
            try
            {
                attrValue = jsonObject.getString(attrName);
            }
            catch(Exception ex) { }
        }
        return attrValue;
    }

    public String getBrowser()
    {
        return browser;
    }

    public String getCpath()
    {
        return cpath;
    }

    /**
     * Rebuilds xpath segment by segment, swapping each tag for the full type name screenJson knows
     * for it and keeping the path operator before the tag and the predicate after it. screenJson
     * must be set before calling, or the lookup throws a NullPointerException.
     */
    public String getFullTypeXPath()
    {
        StringBuffer sb = new StringBuffer();
        XPathSegment xpathsegment;
        // The predicate is appended in the loop's update step, so it lands after the tag written
        // in the body.
        for(Iterator iterator = (new XPathParser(xpath)).iterator(); iterator.hasNext(); sb.append(xpathsegment.getPredicateString()))
        {
            xpathsegment = (XPathSegment)iterator.next();
            sb.append(xpathsegment.getPathOperator());
            String fullType = screenJson.getFullType(xpathsegment.getTag());
            sb.append(fullType == null ? xpathsegment.getTag() : fullType);
        }

        return sb.toString();
    }

    /**
     * Without spath the color depends on label alone: dark green when it is unique, orange when it
     * is duplicated, red when it is missing. With spath, an id gives dark green. Otherwise a
     * usable name (not "null", under 32 characters, not flagged duplicate by name or value) gives
     * dark green if cpath has text and red if it does not, and an unusable name gives plain green.
     */
    public Color getHighlightingColor()
    {
        if(spath == null)
            if(label == null || duplicateLabel)
                if(label != null)
                    return Color.ORANGE;
                else
                    return Color.RED;
            else
                return ImagePanel.DARK_GREEN;
        if(id != null)
            return ImagePanel.DARK_GREEN;
        if(name != null && !name.equals("null") && name.length() < 32 && !duplicateName && !duplicateValue)
        {
            if(cpath != null && cpath.length() > 0)
                return ImagePanel.DARK_GREEN;
            else
                return Color.RED;
        } else
        {
            return Color.GREEN;
        }
    }

    public String getId()
    {
        return id;
    }

    public JSONObject getJsonDescriptor()
    {
        return jsonDescriptor;
    }

    public String getLabel()
    {
        return label;
    }

    public String getName()
    {
        return name;
    }

    public String getPerfectoTarget()
    {
        return "xpath(" + xpath + ")";
    }

    public Point getPoint()
    {
        return point;
    }

    public String getPostValue()
    {
        return postValue;
    }

    public Rectangle getRect()
    {
        return rect;
    }

    public ScreenJson getScreenJson()
    {
        return screenJson;
    }

    public ScreenXml getScreenXml()
    {
        return screenXml;
    }

    public String getSpath()
    {
        return spath;
    }

    public String getTarget()
    {
        if(PerfectoHelper.isPerfectoXpath(xpath))
            return getPerfectoTarget();
        // The lookup uses spath if it is present, else the xpath rewritten with full type names.
        // The element found is re-described by ScreenXml's best xpath. If no element is found, the
        // string rules below decide.
        if(screenXml != null)
        {
            if(newXPath != null)
                return newXPath;
            String trueXPath = !StrUtil.isEmpty(spath) ? spath : getFullTypeXPath();
            Element targetElement = screenXml.findElementByXPath(trueXPath);
            if(targetElement != null)
            {
                String bestXPath = screenXml.getBestXPath(targetElement);
                // Registration happens only on the first successful lookup, since newXPath
                // short-circuits every later call.
                screenXml.registerUITarget(bestXPath, targetElement, this);
                newXPath = (new StringBuilder()).append("xpath(").append(bestXPath).append(")").toString();
                return newXPath;
            }
        }
        // A name is unusable here when it is null, the literal "null", 32 characters or longer, or
        // duplicated; in that case spath is wrapped directly.
        if(spath != null && spath.length() > 0)
            if(name == null || name.equals("null") || name.length() >= 32 || duplicateName)
            {
                return (new StringBuilder()).append("xpath(").append(sys ? "sys::" : "").append(browser != null ? browser + "::" : "").append(spath).append(")").toString();
            } else
            {
                if(cpath == null || cpath.length() <= 0)
                    return (new StringBuilder()).append("xpath(").append(sys ? "sys::" : "").append(browser != null ? browser + "::" : "").append("//*[text()='").append(name).append("'])").toString();
                if(name.startsWith("//*[@name="))
                    return (new StringBuilder()).append("xpath(").append(name).append(")").toString();
                int index = cpath.indexOf("/..");
                String text = "";
                String tail = "";
                if(index < 0)
                    text = cpath;
                else
                {
                    text = cpath.substring(0, index - 1);
                    tail = cpath.substring(index);
                }
                if(!text.equals("null"))
                    return (new StringBuilder()).append("xpath(").append(sys ? "sys::" : "").append(browser != null ? browser + "::" : "").append("//*[text()='").append(text).append("']").append(tail).append(")").toString();
            }
        if(id != null)
            if(id.isEmpty() || duplicateId)
                return (sys ? "sys::" : "") + "xpath(" + xpath + ")";
            else
                return (sys ? "sys::" : "") + "id(" + id + ")";
        // Button-like types are addressed by bare name when that name is non-empty and unique.
        if(("UIAKey".equals(type) || "UIAButton".equals(type) || "button".equals(type)) && StrUtil.isNotEmpty(name) && !duplicateName)
            return name;
        // Under a UIA-typed top element, the label is wrapped in an @label xpath; otherwise the
        // bare label is the locator.
        if(label != null && label.length() > 0 && !duplicateLabel)
        {
            if(topElementType != null && topElementType.startsWith("UIA"))
                return (new StringBuilder()).append("xpath(//*[@label='").append(label).append("'])").toString();
            else
                return label;
        }
        if(name != null && name.length() > 0 && !duplicateName)
            return (new StringBuilder()).append("name(").append(name).append(")").toString();
        else
            return (new StringBuilder()).append("xpath(").append(xpath).append(")").toString();
    }

    public String getTopElementType()
    {
        return topElementType;
    }

    /**
     * Never returns null; an unset type reads as an empty string.
     */
    public String getType()
    {
        return type != null ? type : "";
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Never returns null; an unset xpath reads as an empty string.
     */
    public String getXpath()
    {
        return xpath != null ? xpath : "";
    }
    public int getZIndex()
    {
        return zIndex;
    }

    public boolean isDuplicateId()
    {
        return duplicateId;
    }

    public boolean isDuplicateLabel()
    {
        return duplicateLabel;
    }

    public boolean isDuplicateName()
    {
        return duplicateName;
    }

    public boolean isDuplicateValue()
    {
        return duplicateValue;
    }

    
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Counts as a textarea when the type says so, or when a "text" element's spath ends in a
     * TEXTAREA step. The regex folds "/TEXTAREA[n]" into "TEXTAREA", so "/HTML/BODY/TEXTAREA[2]"
     * becomes "/HTML/BODYTEXTAREA" and matches. Regex failures are logged and treated as false.
     */
    private boolean isHybridTextArea()
    {
        if("textarea".equalsIgnoreCase(type))
            return true;
        if("text".equals(type) && spath != null && spath.length() > 4)
            try
            {
                String s = spath.replaceAll("/TEXTAREA\\[[0-9]+\\]", "TEXTAREA");
                if(s.endsWith("TEXTAREA"))
                    return true;
            }
            catch(Throwable e)
            {
                LOGGER.warn("", e);
            }
        return false;
    }

    public boolean isSys()
    {
        return sys;
    }
    /**
     * Stricter than isSys, because an id must also be set.
     */
    public boolean isSystem()
    {

        return id != null && sys;
    }
    public boolean isValid()
    {
        return valid;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Screen-wide verbs have no element, so only their name is shown. Every other verb appends the
     * quoted target from getTarget, which may trigger the XML lookup and registration.
     */
    public String menuLabel(Verb verb)
    {
        switch(verb)
        {
        case Wait:
        case Comment:
        case Script:
        case ChangeOrientation:
        case PinchClose:
        case PinchOpen:
        case LongTapScreen:
        case SwipeScreen:
        case Shake:
        case Back:
        case Background:
            return verb.getName();
        }
        return verb.getName() + " '" + getTarget() + "'";
    }

    public void setBrowser(String browser)
    {
        this.browser = browser;
    }

    public void setCpath(String cpath)
    {
        this.cpath = cpath;
    }

    public void setDuplicateId(boolean duplicateId)
    {
        this.duplicateId = duplicateId;
    }

    public void setDuplicateLabel(boolean duplicateLabel)
    {
        this.duplicateLabel = duplicateLabel;
    }

    public void setDuplicateName(boolean duplicateName)
    {
        this.duplicateName = duplicateName;
    }

    public void setDuplicateValue(boolean duplicateValue)
    {
        this.duplicateValue = duplicateValue;
    }

    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setJsonDescriptor(JSONObject jsonDescriptor)
    {
        this.jsonDescriptor = jsonDescriptor;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setPoint(Point point)
    {
        this.point = point;
    }

    public void setPostValue(String postValue)
    {
        this.postValue = postValue;
    }

    public void setRect(Rectangle rect)
    {
        this.rect = rect;
    }

    public void setScreenJson(ScreenJson screenJson)
    {
        this.screenJson = screenJson;
    }

    public void setScreenXml(ScreenXml screenXml)
    {
        this.screenXml = screenXml;
    }

    public void setSpath(String spath)
    {
        this.spath = spath;
    }

    public void setSys(boolean sys)
    {
        this.sys = sys;
    }

    public void setTopElementType(String topElementType)
    {
        this.topElementType = topElementType;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public void setXpath(String xpath)
    {
        this.xpath = xpath;
    }
    public void setZIndex(int zIndex)
    {
        this.zIndex = zIndex;
    }

    /**
     * Delegates to getTarget, so printing or logging this object can register it with its
     * ScreenXml and fix its cached locator.
     */
    @Override
    public String toString()
    {
        return getTarget();
    }


}
