package com.obvelor.lisa.web20.types;

/**
 * Event on an ActiveX control of a page.
 */
public class ActiveXEvent extends WebEvent implements IActiveXEvent {

    protected String ProgId = "";
    protected String XPath = "";
    protected String Value = "";

    public String getProgId() {
        return ProgId;
    }

    public void setProgId(String progId) {
        ProgId = progId;
    }

    public String getXPath() {
        return XPath;
    }

    public void setXPath(String xpath) {
        XPath = xpath;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getShortDesc() {
        if (Display != null && Display.length() > 0) {
            return Display;
        }
        return getType() + " " + getProgId() + ("".equals(getValue()) ? "" : " (" + getValue() + ")");
    }

    public String getPath() {
        return getXPath();
    }

    public String getResponse() {
        return null;
    }
}
