/*
 * Keeps a registry from each requested type to the asset implementations that can represent it,
 * and uses it to build assets from XML, test nodes or VSE carriers and to write them back as XML.
 * Readers try implementations in registration order and fall back to the parent context when
 * nothing here matches. Created assets go into a map keyed by asset equality, so equal assets
 * share one entry whose descriptions merge and whose name is generated once, on first request. The
 * registry lock and each inner map's lock are taken one after the other, never nested.
 */
package com.obvelor.lisa.messaging.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Default AssetContext implementation. Maintains registry of asset classes and
 * creates them from XML content as necessary, along with maintaining the list
 * of created assets.
 */
public class AssetContextImpl implements AssetContext {

    private static Log logger = LogFactory.getLog(AssetContextImpl.class);

    /**
     * Registration recursion returns at these types, so implementations are never filed under such
     * broad types as Object, Serializable or Remote.
     */
    private static Set<Class<?>> ignoreClasses = new HashSet<Class<?>>();

    static
    {
        ignoreClasses.add(Object.class);
        ignoreClasses.add(Serializable.class);
        ignoreClasses.add(Remote.class);
    }

    /**
     * One registration: the XML element name used for both reading and writing, plus the
     * implementation class to instantiate. The same entry object is stored under the registered
     * type and under each of its supertypes.
     */
    private static class AssetRegistryEntry<C> {
        private String                                    xmlElement;
        private Class<? extends Asset<? extends C>>       assetClass;

        public AssetRegistryEntry(String xmlElement, Class<? extends Asset<? extends C>> assetClass) {
            this.xmlElement = xmlElement;
            this.assetClass = assetClass;
        }

        public String getXmlElement() {
            return xmlElement;
        }

        /**
         * Needs an accessible no-arg constructor; reflective failures become LisaException, which
         * the readers log before trying the next entry.
         */
        public Asset<? extends C> createAsset() throws LisaException {
            try {
                return assetClass.newInstance();
            }
            catch (InstantiationException e) { throw new LisaException("Could not instantiate " + assetClass, e); }
            catch (IllegalAccessException e) { throw new LisaException("Could not instantiate " + assetClass, e); }
        }
    }

    /**
     * The name stays null until getAssetName first asks for one.
     */
    private static class AssetEntry {
        private final Asset<?>  asset;
        private String          name;

        public AssetEntry(Asset<?> asset) {
            this.asset = asset;
        }

        public Asset<?> getAsset() {
            return asset;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * The outer key is a type that a lookup may ask for. The inner LinkedHashMap is keyed by
     * implementation class and keeps registration order, which is the order readers try the
     * entries. Re-registering an implementation replaces its entry but keeps its position.
     */
    private final Map<Class<?>, Map<Class<?>, AssetRegistryEntry>>  registry        = new HashMap<Class<?>, Map<Class<?>, AssetRegistryEntry>>();
    /**
     * Keyed by the asset itself, so Asset's equals and hashCode decide which assets count as the
     * same.
     */
    private final Map<Asset<?>, AssetEntry>                         assetMap        = new HashMap<Asset<?>, AssetEntry>();
    /**
     * Generated names to entries; used both to keep names unique and for lookup by name.
     */
    private final Map<String, AssetEntry>                           assetNameMap    = new HashMap<String, AssetEntry>();
    private final Map<String, Object>                               propertyMap     = new HashMap<String, Object>();

    /**
     * Null for a root context; otherwise consulted by the readers and the writer when this
     * registry has no match.
     */
    private final AssetContextImpl                                  parent;

    public AssetContextImpl() {
        this(null);
    }
    public AssetContextImpl(AssetContextImpl parent) {
        this.parent = parent;
    }

    /** Registers an Asset implementation for a particular Asset class. */
    @SuppressWarnings("unchecked")
    public <C> void registerAssetClass(Class<C> clazz, Class<? extends Asset<? super C>> assetClass, String xmlElement) {
        registerAssetClass(clazz, new AssetRegistryEntry(xmlElement, assetClass));
    }
    /**
     * Files the entry under the class, then recurses up the superclass chain and through every
     * interface, so a lookup by any of those supertypes finds the implementation. A null
     * superclass, as for interfaces, ends the recursion.
     */
    private <C> void registerAssetClass(Class<C> clazz, AssetRegistryEntry entry) {
        if (clazz == null || ignoreClasses.contains(clazz)) {
            return;
        }
        Map<Class<?>, AssetRegistryEntry>   map;
        // This lock only guards finding or creating the inner map and is released before the inner
        // map's own lock is taken.
        synchronized (registry) {
            map = registry.get(clazz);
            if (map == null) {
                map = new LinkedHashMap<Class<?>, AssetRegistryEntry>();
                registry.put(clazz, map);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Added asset class for " + clazz.getName() + ": " + entry.assetClass.getName());
                }
            }
        }
        synchronized (map)
        {
            map.put(entry.assetClass, entry);
        }
        registerAssetClass(clazz.getSuperclass(), entry);
        for (Class<?> intf : clazz.getInterfaces())
        {
            registerAssetClass(intf, entry);
        }
    }

    /**
     * Returns a list of assets of a certain type.
     * @param includeSubClasses true if subclasses of the asset classes should be returned also
     * @param assetClasses the classes of assets desired
     * @return a list of assets (empty if none).
     */
    public List<Asset<?>> getAssetsByType(boolean includeSubClasses, Class<?> ... assetClasses) {
        List<Asset<?>>  list = new LinkedList<Asset<?>>();
        synchronized (assetMap) {
            for (Map.Entry<Asset<?>, AssetEntry>   entry : assetMap.entrySet())
            {
                AssetEntry assetEntry = entry.getValue();
                // The break keeps an asset that matches several requested classes from being added
                // twice; with no classes given, the list stays empty.
                for (Class<?> assetClass : assetClasses)
                {
                    // With includeSubClasses, a requested class matches any asset whose type it is
                    // assignable from; otherwise the asset's type must equal it exactly.
                    if (includeSubClasses
                            ? assetClass.isAssignableFrom(assetEntry.getAsset().getAssetType())
                            :assetEntry.getAsset().getAssetType() == assetClass)
                    {
                        list.add(assetEntry.getAsset());
                        break;
                    }
                }
            }
        }
        return list;
    }

    /** Reads an asset XML file. */
    public Asset<?> readAssetFromFile(InputStream in) throws IOException, SAXException, ClassNotFoundException {
        Document    doc = XMLUtils.openXMLDoc(in, false);
        Element     assetElement = doc.getDocumentElement();
        return readAssetFromAssetElement(assetElement);
    }

    /** Reads an asset from its root XML element. */
    public Asset<?> readAssetFromAssetElement(Element assetElement) throws SAXException, ClassNotFoundException {
        // Checks that the root tag is Asset and that it has a Type attribute, then loads that
        // class. The body is then searched for among the root's children, using the registry for
        // that type.
        Class<?>    typeClass = AssetUtils.readAssetElement(assetElement);
        Asset<?>    asset = readAssetFromXml(assetElement, typeClass);
        if (asset == null)
        {
            // Null means that no registered element, here or in any parent, was found under the
            // root.
            throw new SAXException("Unsupported Asset class: " + typeClass.getName());
        }
        return addAsset(asset);
    }

    /** Writes an asset to an XML file. */
    public void writeAssetToFile(OutputStream out, Asset<?> asset) {
        // The PrintWriter buffers, so the flush is needed; the stream is left open for the caller.
        PrintWriter ps = new PrintWriter(out);
        writeAssetToPrintStream(ps, asset);
        ps.flush();
    }
    /**
     * Produces the Asset root with Version and Type attributes around the body, which is the shape
     * readAssetFromAssetElement expects.
     */
    public void writeAssetToPrintStream(PrintWriter ps, Asset<?> asset) {
        AssetUtils.streamAssetOpenTag(ps, asset);
        writeAssetToXml(ps, asset);
        AssetUtils.streamAssetCloseTag(ps);
    }

    public <C> Asset<? extends C> readAssetFromXml(Element parent, Class<C> clazz) {
        // Passing this context as the original one lets nested reads inside readFromXml resolve
        // through this context, even when a parent's registry supplies the implementation.
        return addAsset(readAssetFromXml(this, parent, clazz));
    }

    /** Adds an asset to the context, merging similar assets. */
    public <C> Asset<C> addAsset(Asset<C> asset) {
        // A null passes through, so a failed read can be handed here directly.
        if (asset == null)
        {
            return null;
        }
        synchronized (assetMap) {
            Asset<C>    resultAsset;
            // An equal but distinct object finds the earlier entry here.
            AssetEntry entry = assetMap.get(asset);
            if (entry != null)
            {
                @SuppressWarnings("unchecked")
                Asset<C>  originalAsset = (Asset<C>)entry.getAsset();
                // When equalsInstance holds, the caller gets the stored instance back. Otherwise
                // the new object is returned but not stored, so it still shares the original's
                // entry and generated name.
                if (originalAsset.equalsInstance(asset))
                    resultAsset = originalAsset;
                else
                    resultAsset = asset;
                // Only the stored original receives the merged text. For example, "queue" and
                // "queue, durable" merge to "queue, durable", while two unrelated texts are joined
                // with a newline.
                originalAsset.setDescription(AssetUtils.mergeDescriptions(originalAsset.getDescription(), asset.getDescription()));
            }
            else
            {
                resultAsset = asset;
                entry = new AssetEntry(asset);
                assetMap.put(asset, entry);
            }
            return resultAsset;
        }
    }

    /** Returns the name of the asset, generating a unique one for managed assets. */
    public String getAssetName(Asset<?> asset) {
        if (asset == null)
        {
            return null;
        }
        AssetEntry entry;
        synchronized (assetMap) {
            entry = assetMap.get(asset);
        }
        // Unmanaged assets get the bare prefix, and it is not reserved in assetNameMap.
        if (entry == null)
        {
            return asset.getNamePrefix(this);
        }
        // Picks the lowest free counter after the prefix. For example, with "Queue1" and "Queue2"
        // taken, i runs 1, 2, 3, and "Queue3" is set.
        if (entry.getName() == null)
        {
            String              base = entry.getAsset().getNamePrefix(this);
            StringBuilder       buffer = new StringBuilder(base.length() + 3);
            buffer.append(base);
            // The search and the put happen under one lock, so two entries cannot claim the same
            // name. A thread that raced past the null check finds the name already set and just
            // re-puts the same mapping.
            synchronized (assetNameMap) {
                int                 i = 1;
                while (entry.getName() == null)
                {
                    // Cuts the buffer back to the prefix before appending the next counter.
                    buffer.setLength(base.length());
                    buffer.append(i);
                    String name = buffer.toString();
                    if (!assetNameMap.containsKey(name))
                    {
                        entry.setName(name);
                    }
                    i ++;
                }
                assetNameMap.put(entry.getName(), entry);
            }
        }
        return entry.getName();
    }

    /**
     * Finds only assets that have already been named through getAssetName.
     */
    public Asset<?> getAssetByName(String name) {
        synchronized (assetNameMap) {
            AssetEntry entry = assetNameMap.get(name);
            return entry != null ? entry.getAsset() : null;
        }
    }

    /** Returns a map that can be used for storing arbitrary (non-asset) data for the context. */
    public Map<String, Object> getPropertyMap() {
        // Returns the live map; this class takes no lock around it.
        return propertyMap;
    }

    /**
     * Tries the entries in registration order, each looking for its own element name among the
     * children of parent; the first one found and read successfully wins. A LisaException from
     * creating or reading the asset is logged and the next entry is tried. Unlike the public
     * wrapper, this does not call addAsset.
     */
    protected <C> Asset<C> readAssetFromXml(AssetContext originalContext, Element parent, Class<C> clazz) {
        Map<Class<?>, AssetRegistryEntry>  map;
        synchronized (registry) {
            map = registry.get(clazz);
        }
        if (map != null)
        {
            // Iterates over a copy, so registrations made during the read cannot disturb the loop.
            for (AssetRegistryEntry entry : entriesOf(map))
            {
                Element element = XMLUtils.findChildElement(parent, entry.getXmlElement());
                if (element != null)
                {
                    try
                    {
                        @SuppressWarnings("unchecked")
                        Asset<C>    asset = entry.createAsset();
                        asset.readFromXml(originalContext, element);
                        AssetUtils.readDescription(element, asset);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Read asset for " + clazz.getName() + ": " + asset.getClass().getName());
                        }
                        return asset;
                    }
                    catch (LisaException e) { logger.error("Unable to create asset for element " + entry.getXmlElement(), e); }
                }
            }
        }
        if (this.parent != null)
        {
            // The original context is passed down, so nested reads still start from the context
            // that was first asked.
            return this.parent.readAssetFromXml(originalContext, parent, clazz);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Unable to read asset for " + clazz.getName() + " under element " + parent.getNodeName());
        }
        return null;
    }

    public <C> Asset<? extends C> readAssetFromNode(final TestNode testNode, final TestExec testExec, final Class<C> clazz) {
        return readAssetFromNode(this, testNode, testExec, clazz);
    }

    /**
     * Every entry is instantiated and asked in turn, since there is no element name to filter by;
     * the first whose readFromTestNode returns true is kept.
     */
    protected <C> Asset<? extends C> readAssetFromNode(AssetContext originalContext, final TestNode testNode, final TestExec testExec, final Class<C> clazz) {
        Map<Class<?>, AssetRegistryEntry>  map;
        synchronized (registry) {
            map = registry.get(clazz);
        }
        if (map != null)
        {
            for (AssetRegistryEntry entry : entriesOf(map))
            {
                try
                {
                    @SuppressWarnings("unchecked")
                    Asset<C>    asset = entry.createAsset();
                    if (asset.readFromTestNode(originalContext, testNode, testExec))
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Read asset for " + clazz.getName() + ": " + asset.getClass().getName() + " from node " + testNode.getClass());
                        }
                        // This is addAsset on whichever context's registry matched, so a match
                        // found in a parent is stored in the parent's map.
                        return addAsset(asset);
                    }
                }
                catch (LisaException e) { logger.error("Unable to create asset for element " + entry.getXmlElement(), e); }
            }
        }
        if (parent != null)
        {
            return parent.readAssetFromNode(originalContext, testNode, testExec, clazz);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Unable to read asset for " + clazz.getName() + " fron node " + testNode.getClass());
        }
        return null;
    }
    
    public <C> Asset<? extends C> readAssetFromVseCarrier(final BodyCarrier carrier, final TestExec testExec, final Class<C> clazz) {
        return readAssetFromVseCarrier(this, carrier, testExec, clazz);
    }

    /**
     * Same scheme as readAssetFromNode, with readFromVseCarrier deciding acceptance.
     */
    protected <C> Asset<? extends C> readAssetFromVseCarrier(AssetContext originalContext, final BodyCarrier carrier, final TestExec testExec, final Class<C> clazz) {
        Map<Class<?>, AssetRegistryEntry>  map;
        synchronized (registry) {
            map = registry.get(clazz);
        }
        if (map != null)
        {
            for (AssetRegistryEntry entry : entriesOf(map))
            {
                try {
                    @SuppressWarnings("unchecked")
                    Asset<C>    asset = entry.createAsset();
                    if (asset.readFromVseCarrier(originalContext, carrier, testExec))
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("Read asset for " + clazz.getName() + ": " + asset.getClass().getName() + " from Vse Carrier");
                        }
                        // As with nodes, the asset is stored in the context whose registry
                        // matched.
                        return addAsset(asset);
                    }
                }
                catch (LisaException e) { logger.error("Unable to create asset for element " + entry.getXmlElement(), e); }
            }
        }
        if (parent != null)
        {
            return parent.readAssetFromVseCarrier(originalContext, carrier, testExec, clazz);
        }
        if (logger.isDebugEnabled())
        {
            logger.debug("Unable to read asset for " + clazz.getName() + " fron VSE carrier");
        }
        return null;
    }
    
    /**
     * Writes the registered element name, the description and the body. Without a match it defers
     * to the parent, and at the root it writes a generic AssetImpl tag that carries the
     * implementation class name.
     */
    public void writeAssetToXml(PrintWriter ps, Asset<?> asset) {
        AssetRegistryEntry  entry = getEntryForAsset(asset);
        if (entry != null)
        {
            XMLUtils.streamOpenTag(ps, entry.getXmlElement());
            AssetUtils.streamDescription(ps, asset);
            asset.writeToXml(this, ps);
            XMLUtils.streamCloseTag(ps, entry.getXmlElement());
        }
        else
        {
            if (parent != null)
            {
                parent.writeAssetToXml(ps, asset);
            }
            else
            {
                AssetUtils.streamAssetImplOpenTag(ps, asset);
                AssetUtils.streamDescription(ps, asset);
                asset.writeToXml(this, ps);
                AssetUtils.streamAssetImplCloseTag(ps);
            }
        }
    }

    /**
     * A copy of the map's entries taken under its lock, so they can be walked while others
     * register.
     */
    private static List<AssetRegistryEntry> entriesOf(Map<Class<?>, AssetRegistryEntry> map)
    {
        // The copy is taken under the map's lock, which writers in registerAssetClass also hold.
        synchronized (map) {
            return new LinkedList<AssetRegistryEntry>(map.values());
        }
    }

    /**
     * Found only under the asset's declared type and exact class.
     */
    private AssetRegistryEntry getEntryForAsset(Asset<?> asset)
    {
        // Because the inner map is keyed by exact class, a subclass of a registered implementation
        // finds no entry here.
        Map<Class<?>, AssetRegistryEntry>  map;
        synchronized (registry) {
            map = registry.get(asset.getAssetType());
        }
        if (map == null)
        {
            return null;
        }
        synchronized (map) {
            return map.get(asset.getClass());
        }
    }
}
