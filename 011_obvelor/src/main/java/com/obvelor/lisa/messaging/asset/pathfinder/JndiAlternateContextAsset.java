/*
 * Holds an ordered list of interchangeable JNDI context assets and forwards test-node and
 * VSE-carrier work to one preferred member: the first remotely accessible one, else the first.
 * Reading XML collects each Context child that yields a JndiContextAsset, and writing emits each
 * member wrapped in a Context element. With an empty list, creating a test node returns null and
 * the write operations do nothing. The asset is never populated from a test node or VSE carrier.
 * equals and hashCode look only at the preferred member, while equalsInstance compares the whole
 * list position by position.
 */
package com.obvelor.lisa.messaging.asset.pathfinder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.asset.JndiContextAsset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;

import org.w3c.dom.Element;

/**
 * A JNDI context which is intended to be interchangeable with others on the same Wire.
 * This class has no child assets, except instances of JndiContextAssets only.
 * Essentially this class is a container for alternative JndiContextAssets.
 * Any meaningful operation will use the first remotely accessible JndiContextAsset, or else
 * the first one, as found via #getPreferredContext().
 *
 */
public class JndiAlternateContextAsset implements Asset<Context> {
    public static final String TAG = "Alternate";

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<JndiContextAsset> getContextList() {
        return contextList;
    }

    private static final String TAG_CONTEXT = "Context";
    /**
     * Order matters here: it decides the preferred context and how equalsInstance pairs entries.
     * readFromXml appends without clearing, so reading twice into one instance keeps the earlier
     * entries.
     */
    private final List<JndiContextAsset> contextList = new LinkedList<JndiContextAsset>();
    /**
     * Neither readFromXml nor writeToXml touches this field, so it does not survive an XML round
     * trip.
     */
    private String description;

    @Override
    public Class<? extends Context> getAssetType() {
        return Context.class;
    }

    @Override
    public String getNamePrefix(AssetContext assetContext) {
        return "alt";
    }

    /**
     * For [A local, B remote, C remote] this returns B, for [A local, B local] it returns A, and
     * for an empty list it returns null.
     */
    private Asset<? extends Context> getPreferredContext() {
        if (this.contextList.isEmpty())
            return null;
        for (JndiContextAsset asset : this.contextList) {
            if (asset.isRemotelyAccessible())
                return asset;
        }
        return this.contextList.get(0);
    }

    @Override
    public void readFromXml(AssetContext assetContext, Element element) throws LisaException {
        List<Element> children = XMLUtils.getChildNodeList(element, TAG_CONTEXT);
        for (Element child : children) {
            // Children that read back as another kind of Context asset, or as null, fail the
            // instanceof test and are dropped without error.
            Asset<? extends Context> asset = assetContext.readAssetFromXml(child, Context.class);
            if (asset instanceof JndiContextAsset) {
                this.contextList.add((JndiContextAsset) asset);
            }
        }
    }

    @Override
    public void writeToXml(AssetContext assetContext, PrintWriter printWriter) {
        // Each context is written under its asset tag and wrapped in its own Context element, the
        // form readFromXml looks for.
        for (JndiContextAsset asset : this.contextList) {
            XMLUtils.streamOpenTag(printWriter, TAG_CONTEXT);
            assetContext.writeAssetToXml(printWriter, asset);
            XMLUtils.streamCloseTag(printWriter, TAG_CONTEXT);
        }
    }

    @Override
    public boolean readFromTestNode(AssetContext assetContext, TestNode testNode, TestExec testExec) {
        return false;
    }

    @Override
    public TestNode createTestNode(AssetContext assetContext) {
        Asset<? extends Context> preferredContext = getPreferredContext();
        if (preferredContext != null)
            return preferredContext.createTestNode(assetContext);
        return null;
    }

    @Override
    public void writeToTestNode(AssetContext assetContext, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        // Without a preferred context, this method and writeToVseCarrier return quietly and leave
        // the node or carrier untouched.
        Asset<? extends Context> preferredContext = getPreferredContext();
        if (preferredContext != null)
            preferredContext.writeToTestNode(assetContext, testNode, config, dataset);
    }

    @Override
    public void writeToVseCarrier(AssetContext assetContext, IBodyCarrier bodyCarrier, ParameterList config) throws LisaException {
        Asset<? extends Context> preferredContext = getPreferredContext();
        if (preferredContext != null)
            preferredContext.writeToVseCarrier(assetContext, bodyCarrier, config);
    }

    @Override
    public boolean readFromVseCarrier(AssetContext assetContext, IBodyCarrier bodyCarrier, TestExec testExec) {
        return false;
    }

    @Override
    public boolean equalsInstance(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JndiAlternateContextAsset that = (JndiAlternateContextAsset) o;
        Iterator<JndiContextAsset> thisIter = this.contextList.iterator();
        Iterator<JndiContextAsset> thatIter = that.contextList.iterator();
        JndiContextAsset thisAsset, thatAsset;
        // Both lists are walked in step and entries are paired by position, so the same contexts
        // in a different order compare unequal.
        while (thisIter.hasNext() && thatIter.hasNext()) {
            thisAsset = thisIter.next();
            thatAsset = thatIter.next();
            if (!thisAsset.equalsInstance(thatAsset))
                return false;
        }
        // The lists are equal only if both iterators run out together; two lists whose first two
        // entries match, but with three entries against two, are unequal.
        if (!thisIter.hasNext() && !thatIter.hasNext())
            return true;
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JndiAlternateContextAsset that = (JndiAlternateContextAsset) o;
        // Only preferred contexts are compared, so alternates with different fallback members but
        // the same preferred one are equal here, though equalsInstance tells them apart.
        Asset<? extends Context> thisContext = getPreferredContext();
        Asset<? extends Context> thatContext = that.getPreferredContext();
        if (thisContext != null ? !thisContext.equals(thatContext) : thatContext != null) return false;
        return true;
    }

    @Override
    public int hashCode() {
        Asset<? extends Context> thisContext = getPreferredContext();
        // This hashes the same preferred context that equals compares, keeping the two consistent;
        // an empty list hashes to 0.
        return thisContext != null ? thisContext.hashCode() : 0;
    }
}
