/*
 * Recognises Selendroid native page source and reports element geometry for it. A document counts
 * as this dialect when it holds a rect element two levels below a views element. Bounds come from
 * the x, y, width and height attributes of a rect, and the dialect reports no element as a label
 * or a text-entry field.
 */
package com.obvelor.lisa.mobile.appium.pagesource;

import com.obvelor.lisa.mobile.utils.xml.XPathUtils;

import java.awt.Rectangle;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation for Selendroid-Native.
 * <p/>
 * Uses <rect .../> tags and x,y,width,height attributes.
 *
 */
public class SelendroidNativePageSourceTranslator extends DefaultXmlPageSourceTranslator implements SelendroidNativePageSourceConstants {

    /**
     * Matches a rect under any child of a views element, at any depth in the document.
     */
    private static final String UNDERSTANDS_XPATH = "//" + VIEWS + "/*" + "/" + RECT;

    /**
     * General approach would be to based this on serial number or something;
     * this is just a quick and dirty method.
     */
    @Override
    public boolean understands(Document doc) {
        return XPathUtils.docContainsXPath(doc, UNDERSTANDS_XPATH);
    }

    @Override
    public PageSourceDialect getDialect() {
        return PageSourceDialect.SelendroidNative;
    }

    @Override
    public boolean isLabelType(final Element target) {
        // Always false: this dialect offers no way to tell labels apart, so no element is treated
        // as one.
        return false;
    }

    @Override
    public boolean isTextEntryType(final Element target) {
        return false;
    }

    @Override
    public boolean isSecureTextEntryType(final Element target) {
        return false;
    }

    @Override
    public Rectangle getBounds(final Element target) {
        // The bounds are built only when exactly one rect matches; zero matches or several matches
        // give null.
        NodeList nodes = XPathUtils.findElementsByXPath(target, "/" + RECT);
        if (nodes.getLength() == 1) {
            Element rect = (Element) nodes.item(0);
            // Each attribute gets 0 as its fallback, so a rect with no width gives a zero-wide
            // rectangle rather than failing.
            int x = getAttribute(rect, X_ATTR, 0);
            int y = getAttribute(rect, Y_ATTR, 0);
            int width = getAttribute(rect, WIDTH_ATTR, 0);
            int height = getAttribute(rect, HEIGHT_ATTR, 0);
            return new Rectangle(x, y, width, height);
        }
        return null;
    }

}
