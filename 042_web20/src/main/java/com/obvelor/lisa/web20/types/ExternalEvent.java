package com.obvelor.lisa.web20.types;

/**
 * Event from outside the page, e.g. another program's window.
 */
public class ExternalEvent extends WebEvent implements IExternalEvent {

    protected String Source = "";

    public String getSource() {
        return Source;
    }

    public void setSource(String source) {
        Source = source;
    }

    public String getShortDesc() {
        if (Display != null && Display.length() > 0) {
            return Display;
        }
        return getType() + ("".equals(getSource()) ? "" : " (" + getSource() + ")");
    }

    public String getPath() {
        return null;
    }

    public String getResponse() {
        return null;
    }
}
