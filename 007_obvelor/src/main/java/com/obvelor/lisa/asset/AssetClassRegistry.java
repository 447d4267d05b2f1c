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

/**
 * The registered asset classes by type, and the reading and writing of assets with them.
 */
public interface AssetClassRegistry {

    /**
     * Makes an asset of the type from the configuration of a step: the first portable asset class
     * of the type that can read it.
     *
     * @return the asset, or null if none can read the step.
     */
    <C> PortableAsset<? extends C> readAssetFromNode(AssetContext context, TestNode node, @Nullable TestExec testExec, String type);

    /**
     * Makes an asset of the type from a virtual service carrier.
     *
     * @return the asset, or null if none can read the carrier.
     */
    <C> PortableAsset<? extends C> readAssetFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec, String type);

    /**
     * Reads the asset written in the element (the element of a registered asset tag, or an element
     * that contains one).
     */
    Asset<?> readAssetFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException;

    /**
     * Reads the asset of the given type written in a child element of the parent.
     *
     * @return the asset, or null if the parent holds none of the type.
     */
    <C> Asset<? extends C> readAssetFromXml(AssetContext context, Element parent, String type);

    /**
     * @return the entries of the classes that make the type, in search order.
     */
    List<AssetClassEntry> getRegisteredEntriesForType(String type);

    /**
     * @return the entries of the classes of the category (shown name) that make the type.
     */
    Set<AssetClassEntry> getRegisteredEntriesForCategoryAndType(String category, String type);

    /**
     * @return the entries by category and by type.
     */
    Map<String, Map<String, Set<AssetClassEntry>>> getRegisteredTree();

    /**
     * @return the entry of the asset's class, or null.
     */
    AssetClassEntry getRegisteredEntryForAsset(Asset<?> asset);

    /**
     * @return the entry of the asset class (by class name), or null.
     */
    default AssetClassEntry getRegisteredEntryForAssetClass(String assetClassName) {
        for (Map<String, Set<AssetClassEntry>> byType : getRegisteredTree().values()) {
            for (Set<AssetClassEntry> entries : byType.values()) {
                for (AssetClassEntry entry : entries) {
                    if (entry.getClassName().equals(assetClassName)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes the asset as the element of its class's tag.
     *
     * @return the asset written.
     */
    <C> Asset<? extends C> writeAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset);

    /**
     * Writes the asset with all its parameter assets in place.
     *
     * @return the asset written.
     */
    <C> Asset<? extends C> writeFullAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset);
}
