/*
 * Forwards every registry call unchanged to the AssetClassRegistryImpl passed to the constructor,
 * returning its result and letting its exceptions through. The class is package-private, so only
 * code in this package can extend it, and a subclass can override single calls while all others
 * still pass through.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class AbstractDelegatingAssetClassRegistry implements AssetClassRegistry {

    /**
     * Set once by the constructor; no shown code replaces it, and a null delegate would fail on
     * the first call.
     */
    private AssetClassRegistryImpl delegate;

    AbstractDelegatingAssetClassRegistry(AssetClassRegistryImpl delegate) {
        this.delegate = delegate;
    }

    public <C> PortableAsset<? extends C> readAssetFromNode(AssetContext context, TestNode node, @Nullable TestExec testExec, String type) {
        return delegate.readAssetFromNode(context, node, testExec, type);
    }

    public <C> PortableAsset<? extends C> readAssetFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec,
                                                                  String type) {
        return delegate.readAssetFromVseCarrier(context, carrier, testExec, type);
    }

    /**
     * Unlike the typed overload below, this form declares SAXException and ClassNotFoundException,
     * which reach the caller as thrown by the delegate.
     */
    public Asset<?> readAssetFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException {
        return delegate.readAssetFromXml(context, parent);
    }

    public <C> Asset<? extends C> readAssetFromXml(AssetContext context, Element parent, String type) {
        return delegate.readAssetFromXml(context, parent, type);
    }

    public List<AssetClassEntry> getRegisteredEntriesForType(String type) {
        return delegate.getRegisteredEntriesForType(type);
    }

    public Set<AssetClassEntry> getRegisteredEntriesForCategoryAndType(String category, String type) {
        return delegate.getRegisteredEntriesForCategoryAndType(category, type);
    }

    @Override
    public Map<String, Map<String, Set<AssetClassEntry>>> getRegisteredTree() {
        return delegate.getRegisteredTree();
    }

    public AssetClassEntry getRegisteredEntryForAsset(Asset<?> asset) {
        return delegate.getRegisteredEntryForAsset(asset);
    }

    public <C> Asset<? extends C> writeAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset) {
        return delegate.writeAssetToXml(context, ps, asset);
    }

    public <C> Asset<? extends C> writeFullAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset) {
        return delegate.writeFullAssetToXml(context, ps, asset);
    }
}
