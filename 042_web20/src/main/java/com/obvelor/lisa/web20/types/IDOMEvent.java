/*
 * Declares DOM events on top of IWebEvent: the page URL, a short and a long XPath, tag and
 * sub-tag, a value, and links to a load event and a trigger event. EventsList rewrites these URLs
 * through getUrl and setUrl.
 */
package com.obvelor.lisa.web20.types;

import com.obvelor.lisa.annotations.NonNls;

public interface IDOMEvent extends IWebEvent {
    @NonNls
    static String BACK = "Back"; // Back Button
    @NonNls
    static String FORWARD = "Forward"; // Forward Button
    @NonNls
    static String RELOAD = "Reload"; // Reload Button

    String getUrl();

    void setUrl(String url);

    String getXPath();

    void setXPath(String xpath);

    String getXPathLong();

    void setXPathLong(String xpathLong);

    String getTag();

    void setTag(String tag);

    String getSubTag();

    void setSubTag(String subTag);

    String getValue();

    void setValue(String value);

    boolean isTriggerEvent();

    IDOMEvent getLoadEvent();

    DOMEvent getTriggerEvent();

}
