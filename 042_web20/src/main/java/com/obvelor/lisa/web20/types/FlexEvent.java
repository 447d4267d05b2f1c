/*
 * Records one event on a Flex control: the page URL, a DOM XPath, the Flex hierarchy path, the
 * control's label, its value, an image as bytes and the control's size. It extends WebEvent, and
 * getPath answers with the Flex path. Code that compares events by path, such as the focusin check
 * in EventsList, therefore uses the Flex hierarchy.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.web20.ModuleWeb20;
import com.thoughtworks.xstream.XStream;

public class FlexEvent extends WebEvent implements IFlexEvent {

    protected String Url = "";                 // always present
    protected String XPath = "";               // DOM Model: XPath
    protected String FlexPath = "";            // Flex Model: Hierarchical Path
    protected String FlexControl = "";         // Flex Control: Label or Button Text
    protected String Value = "";               // Flex Control: Value if any
    /**
     * Starts as an empty array, not null.
     */
    protected byte[] Binary = new byte[0];     // Flex Control: An Image
    protected int Width = 0;                   // Flex Model: Width
    protected int Height = 0;                  // Flex Model: Height


    /**
     * Returns the Display text when it is set. Otherwise it formats a resource string from the
     * type, the control label and the value in parentheses, which is included only when non-empty.
     * For example, type click, control OK and value 5 pass click, OK and " (5)".
     */
    public String getShortDesc() {
        if (Display != null && Display.length() > 0) return Display;
        return ModuleWeb20.resources.get("autogen.web20.types.AppletEvent.str.0", new String[]{getType(),
                getFlexControl(),
                "".equals(getValue()) ? "" : " (" + getValue() + ")"
        });   //$NON-NLS-1$                                                                      
    }

    public String getPath() {
        return getFlexPath();
    }

    /**
     * No response is kept for Flex events, so this always returns null.
     */
    public String getResponse() {
        return null;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        Url = url;
    }

    public String getXPath() {
        return XPath;
    }

    public void setXPath(String xpath) {
        XPath = xpath;
    }

    public String getFlexPath() {
        return FlexPath;
    }

    public void setFlexPath(String flexPath) {
        FlexPath = flexPath;
    }

    public String getFlexControl() {
        return FlexControl;
    }

    public void setFlexControl(String flexControl) {
        FlexControl = flexControl;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public byte[] getBinary() {
        return Binary;
    }

    public void setBinary(byte[] binary) {
        Binary = binary;
    }

    public int getWidth() {
        return Width;
    }

    public void setWidth(int width) {
        Width = width;
    }

    public int getHeight() {
        return Height;
    }

    public void setHeight(int height) {
        Height = height;
    }


    /**
     * Serializes this one event with a fresh XStream in which only FlexEvent gets a short alias,
     * apart from the alias set that EventsList uses.
     */
    public String toXML() {
        XStream xs = new XStream();
        xs.alias("FlexEvent", FlexEvent.class);
        return xs.toXML(this);
    }
}
