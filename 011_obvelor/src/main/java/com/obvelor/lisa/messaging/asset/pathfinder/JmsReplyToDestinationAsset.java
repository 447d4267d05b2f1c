/*
 * Extends a destination asset with an optional integer identity hash code that is saved as a
 * HashCode child element next to the inherited XML content. The asset cannot be read from a test
 * node and does not create one. Writing to a test node is left to the superclass. Plain equality
 * and hashing are also the superclass's, while equalsInstance additionally requires matching hash
 * codes.
 */
package com.obvelor.lisa.messaging.asset.pathfinder;

import com.obvelor.lisa.messaging.asset.AbstractDestinationAsset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Tags a destination asset as being the wire-path for a reply node which uses the
 * tagged destination encountered on the request path.
 *
 */
public class JmsReplyToDestinationAsset extends AbstractDestinationAsset {
    public static final String TAG = "ReplyToDestination";

    public int getIdentityHashcode() {
        return identityHashcode;
    }

    private static final String TAG_HASHCODE = "HashCode";
    /**
     * Null means no hash code was read or set, and writeToXml then leaves the element out, so null
     * survives a round trip.
     */
    private Integer identityHashcode;	// used by Pathfinder to tag the destination asset in the Wire.

    @Override
    public String getNamePrefix(AssetContext assetContext) {
        return "replyto";
    }

    @Override
    public String toString() {
        return "replyto:" + identityHashcode;
    }

    @Override
    public void readFromXml(AssetContext assetContext, Element element) throws LisaException {
        super.readFromXml(assetContext, element);
        String text;
        // The superclass content is read first. A missing HashCode child resets the field to null,
        // and non-numeric text makes Integer.parseInt throw NumberFormatException.
        if ((text = XMLUtils.findChildGetItsText(element, TAG_HASHCODE)) != null)
            this.identityHashcode = Integer.parseInt(text);
        else
            this.identityHashcode = null;
    }

    @Override
    public void writeToXml(AssetContext assetContext, PrintWriter printWriter) {
        // The HashCode element is written before the superclass content.
        if (this.identityHashcode != null)
            XMLUtils.streamTagAndChild(printWriter, TAG_HASHCODE, this.identityHashcode.toString());
        super.writeToXml(assetContext, printWriter);
    }

    @Override
    public boolean readFromTestNode(AssetContext assetContext, TestNode testNode, TestExec testExec) {
        return false;
    }

    @Override
    public TestNode createTestNode(AssetContext assetContext) { return null; }

    @Override
    public void writeToTestNode(AssetContext assetContext, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        super.writeToTestNode(assetContext, testNode, config, dataset);
    }

    @Override
    public boolean equalsInstance(Object o) {
        if (!this.equals(o))
            return false;
        JmsReplyToDestinationAsset that = (JmsReplyToDestinationAsset) o;
        // Two null hash codes count as equal, while a null and a set value do not.
        if (identityHashcode != null ? !identityHashcode.equals(that.identityHashcode) : that.identityHashcode != null) return false;
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode cannot see the private hash code, so assets differing only in it are
        // equal but not equalsInstance.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
