/*
 * Represents a session-bound temporary destination that is fixed as temporary. The constructor
 * records temp through the superclass, and the overrides report it as always set and ignore
 * attempts to change it. Like the reply-to asset, it carries an optional identity hash code stored
 * as a HashCode XML element ahead of the inherited content. equalsInstance checks that hash code
 * on top of the superclass equality. The asset cannot be read from a test node.
 */
package com.obvelor.lisa.messaging.asset.pathfinder;

import com.obvelor.lisa.messaging.asset.AbstractSessionDestinationAsset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Tags a temporary destination asset as being a session-managed temporary
 * queue, eg, one that will be destroyed when its owning session is closed.
 *
 */
public class JmsTempDestinationAsset extends AbstractSessionDestinationAsset {
    public static final String TAG = "TemporaryDestination";

    public int getIdentityHashcode() {
        return identityHashcode;
    }

    private static final String TAG_HASHCODE = "HashCode";
    private Integer identityHashcode;	// used by Pathfinder to tag the destination asset in the Wire.

    public JmsTempDestinationAsset() {
        // This calls the superclass setter directly, because the override below discards every
        // value, so the inherited state also records temp.
        super.setTemp(true);
    }

    @Override
    public String toString() {
        // With no session asset attached, this prints "Temp@null".
        return "Temp@" + (this.getSessionAsset() != null ? this.getSessionAsset().toString() : "null");
    }

    @Override
    public boolean isTemp() {
        return true;
    }

    @Override
    public void setTemp(boolean temp) {
        // We will always be temp, so can ignore the setting.
    }

    @Override
    public boolean readFromTestNode(AssetContext assetContext, TestNode testNode, TestExec testExec) {
        return false;
    }

    @Override
    public void readFromXml(AssetContext assetContext, Element element) throws LisaException {
        super.readFromXml(assetContext, element);
        String text;
        // Parsing runs after the superclass has read its part. An absent element yields null, and
        // non-numeric text throws NumberFormatException.
        if ((text = XMLUtils.findChildGetItsText(element, TAG_HASHCODE)) != null)
            this.identityHashcode = Integer.parseInt(text);
        else
            this.identityHashcode = null;
    }

    @Override
    public void writeToXml(AssetContext assetContext, PrintWriter printWriter) {
        // A null hash code is omitted, so reading the output back restores null.
        if (this.identityHashcode != null)
            XMLUtils.streamTagAndChild(printWriter, TAG_HASHCODE, this.identityHashcode.toString());
        super.writeToXml(assetContext, printWriter);
    }

    @Override
    public boolean equalsInstance(Object o) {
        if (!this.equals(o))
            return false;
        JmsTempDestinationAsset that = (JmsTempDestinationAsset) o;
        // Null on both sides matches, and null against a value does not.
        if (identityHashcode != null ? !identityHashcode.equals(that.identityHashcode) : that.identityHashcode != null) return false;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // The hash code plays no part here or in hashCode, so equalsInstance is the stricter test.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
