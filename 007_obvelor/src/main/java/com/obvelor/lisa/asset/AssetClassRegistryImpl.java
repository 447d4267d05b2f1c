package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.GraphUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The registry of the asset classes that the plug-ins declare ({@code @AssetClass}, read back from
 * the extension metadata). An asset is written in XML as the element of its class's tag; the
 * attributes carry its {@link AssetInfo}, the content its configuration.
 */
public class AssetClassRegistryImpl implements AssetClassRegistry {

    private static final Log logger = LogFactory.getLog(AssetClassRegistryImpl.class);

    public static final String ATTR_URL = "url";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_RUNTIME_SCOPE = "runtimeScope";
    public static final String ATTR_TYPE = "type";
    /**
     * The tag of a reference to a stored asset ({@link RefAsset}).
     */
    public static final String TAG_REF_ASSET = "RefAsset";

    private final Map<String, List<AssetClassEntry>> entriesByType = new LinkedHashMap<String, List<AssetClassEntry>>();
    private final Map<Class<?>, AssetClassEntry> entriesByClass = new LinkedHashMap<Class<?>, AssetClassEntry>();

    /**
     * Registers the asset classes of the extension metadata.
     */
    public AssetClassRegistryImpl() {
        this(declaredInfos());
    }

    /**
     * @return the infos the extension metadata declares; none if the metadata cannot be read.
     */
    private static java.util.Set<AssetClassInfo> declaredInfos() {
        try {
            return ExtensionMetaData.getExtensionMetaData().getInfosForType(AssetClassInfo.class);
        } catch (IllegalStateException e) {
            logger.error("Cannot read the extension metadata: " + e.getMessage(), e);
            return Collections.emptySet();
        }
    }

    /**
     * Registers the asset classes of the given infos; a class that cannot be loaded is left out.
     */
    public AssetClassRegistryImpl(Collection<AssetClassInfo> infos) {
        for (AssetClassInfo info : infos) {
            try {
                register(new AssetClassEntry(info));
            } catch (LisaException e) {
                logger.warn("Asset class " + info.getAnnotatedClass() + " left out: " + e.getMessage());
            }
        }
    }

    /**
     * Adds an entry under its type and sub types, in search order.
     */
    public synchronized void register(AssetClassEntry entry) {
        if (entriesByClass.containsKey(entry.getTypeModelClass())) {
            return;
        }
        entriesByClass.put(entry.getTypeModelClass(), entry);
        for (String type : entry.getTypes()) {
            List<AssetClassEntry> list = entriesByType.get(type);
            if (list == null) {
                list = new ArrayList<AssetClassEntry>();
                entriesByType.put(type, list);
            }
            try {
                GraphUtils.addBeforeAfter(list, entry);
            } catch (IllegalStateException e) {
                logger.warn("Search order of asset class " + entry.getClassName() + " ignored: " + e.getMessage());
                list.add(entry);
            }
        }
    }

    public synchronized List<AssetClassEntry> getRegisteredEntriesForType(String type) {
        List<AssetClassEntry> list = entriesByType.get(type);
        return list == null ? Collections.<AssetClassEntry>emptyList() : new ArrayList<AssetClassEntry>(list);
    }

    public synchronized Set<AssetClassEntry> getRegisteredEntriesForCategoryAndType(String category, String type) {
        Set<AssetClassEntry> set = new LinkedHashSet<AssetClassEntry>();
        for (AssetClassEntry entry : getRegisteredEntriesForType(type)) {
            if (category == null ? entry.getCategory() == null : category.equals(entry.getCategory())) {
                set.add(entry);
            }
        }
        return set;
    }

    public synchronized Map<String, Map<String, Set<AssetClassEntry>>> getRegisteredTree() {
        Map<String, Map<String, Set<AssetClassEntry>>> tree = new LinkedHashMap<String, Map<String, Set<AssetClassEntry>>>();
        for (AssetClassEntry entry : entriesByClass.values()) {
            String category = entry.getCategory() == null ? "" : entry.getCategory();
            Map<String, Set<AssetClassEntry>> byType = tree.get(category);
            if (byType == null) {
                byType = new LinkedHashMap<String, Set<AssetClassEntry>>();
                tree.put(category, byType);
            }
            Set<AssetClassEntry> set = byType.get(entry.getType());
            if (set == null) {
                set = new LinkedHashSet<AssetClassEntry>();
                byType.put(entry.getType(), set);
            }
            set.add(entry);
        }
        return tree;
    }

    public synchronized AssetClassEntry getRegisteredEntryForAsset(Asset<?> asset) {
        return asset == null ? null : entriesByClass.get(asset.getClass());
    }

    @Override
    public synchronized AssetClassEntry getRegisteredEntryForAssetClass(String assetClassName) {
        for (AssetClassEntry entry : entriesByClass.values()) {
            if (entry.getClassName().equals(assetClassName)) {
                return entry;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <C> PortableAsset<? extends C> readAssetFromNode(AssetContext context, TestNode node, @Nullable TestExec testExec, String type) {
        for (AssetClassEntry entry : getRegisteredEntriesForType(type)) {
            if (!PortableAsset.class.isAssignableFrom(entry.getTypeModelClass())) {
                continue;
            }
            try {
                PortableAsset<? extends C> asset = (PortableAsset<? extends C>) entry.newInstance();
                if (asset.readFromTestNode(context, node, testExec)) {
                    return asset;
                }
            } catch (LisaException e) {
                logger.warn("Cannot read asset " + entry.getClassName() + " from step: " + e.getMessage(), e);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <C> PortableAsset<? extends C> readAssetFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec, String type) {
        for (AssetClassEntry entry : getRegisteredEntriesForType(type)) {
            if (!PortableAsset.class.isAssignableFrom(entry.getTypeModelClass())) {
                continue;
            }
            try {
                PortableAsset<? extends C> asset = (PortableAsset<? extends C>) entry.newInstance();
                if (asset.readFromVseCarrier(context, carrier, testExec)) {
                    return asset;
                }
            } catch (LisaException e) {
                logger.warn("Cannot read asset " + entry.getClassName() + " from carrier: " + e.getMessage(), e);
            }
        }
        return null;
    }

    public Asset<?> readAssetFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException {
        if (TAG_REF_ASSET.equals(parent.getNodeName())) {
            return readRefAsset(context, parent);
        }
        AssetClassEntry entry = findEntryForTag(parent.getNodeName(), null);
        Element element = parent;
        if (entry == null) {
            for (Node child : XMLUtils.getChildNodeList(parent, true)) {
                if (child instanceof Element) {
                    entry = findEntryForTag(child.getNodeName(), null);
                    if (entry != null) {
                        element = (Element) child;
                        break;
                    }
                }
            }
        }
        if (entry == null) {
            throw new ClassNotFoundException("No asset class is registered for element " + parent.getNodeName());
        }
        try {
            return readAsset(context, entry, element);
        } catch (LisaException e) {
            throw new SAXException("Cannot read asset " + entry.getClassName() + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public <C> Asset<? extends C> readAssetFromXml(AssetContext context, Element parent, String type) {
        if (parent == null) {
            return null;
        }
        for (Node child : XMLUtils.getChildNodeList(parent, true)) {
            if (!(child instanceof Element)) {
                continue;
            }
            if (TAG_REF_ASSET.equals(child.getNodeName())) {
                String refType = attr((Element) child, ATTR_TYPE);
                if (refType == null || refType.equals(type) || getRegisteredEntriesForType(type).isEmpty()) {
                    return readRefAsset(context, (Element) child);
                }
                continue;
            }
            AssetClassEntry entry = findEntryForTag(child.getNodeName(), type);
            if (entry != null) {
                try {
                    return (Asset<? extends C>) readAsset(context, entry, (Element) child);
                } catch (LisaException e) {
                    logger.error("Cannot read asset " + entry.getClassName() + ": " + e.getMessage(), e);
                    return null;
                }
            }
        }
        return null;
    }

    public <C> Asset<? extends C> writeAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset) {
        return writeFullAssetToXml(context, ps, asset);
    }

    public <C> Asset<? extends C> writeFullAssetToXml(AssetContext context, PrintWriter ps, Asset<C> asset) {
        if (asset == null) {
            return null;
        }
        String tag = asset instanceof RefAsset<?> ? TAG_REF_ASSET : getTag(asset);
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        AssetInfo info = asset.getInfo();
        if (asset instanceof RefAsset<?> && info != null) {
            putIfSet(attrs, ATTR_TYPE, info.getType());
        }
        if (info != null) {
            putIfSet(attrs, ATTR_URL, info.getUrl());
            putIfSet(attrs, ATTR_NAME, info.getName());
            putIfSet(attrs, ATTR_DESCRIPTION, info.getDescription());
            if (info.getRuntimeScope() != null) {
                attrs.put(ATTR_RUNTIME_SCOPE, info.getRuntimeScope().name());
            }
        }
        XMLUtils.streamOpenTag(ps, tag, attrs);
        asset.writeToXml(context, ps);
        XMLUtils.streamCloseTag(ps, tag);
        return asset;
    }

    private String getTag(Asset<?> asset) {
        AssetClassEntry entry = getRegisteredEntryForAsset(asset);
        if (entry != null && !StrUtil.isEmpty(entry.getTag())) {
            return entry.getTag();
        }
        com.obvelor.lisa.api.annotations.asset.AssetClass ac = asset.getClass().getAnnotation(com.obvelor.lisa.api.annotations.asset.AssetClass.class);
        if (ac != null) {
            return ac.tag();
        }
        return asset.getClass().getSimpleName();
    }

    private static void putIfSet(Map<String, String> attrs, String name, String value) {
        if (value != null) {
            attrs.put(name, value);
        }
    }

    /**
     * @return the entry whose tag is the given name, among the entries of the type (all entries if
     *         the type is null).
     */
    private synchronized AssetClassEntry findEntryForTag(String tag, @Nullable String type) {
        Collection<AssetClassEntry> entries = type == null ? entriesByClass.values() : getRegisteredEntriesForType(type);
        for (AssetClassEntry entry : entries) {
            if (tag.equals(entry.getTag())) {
                return entry;
            }
        }
        return null;
    }

    private Asset<?> readAsset(AssetContext context, AssetClassEntry entry, Element element) throws LisaException {
        Asset<?> asset = entry.newInstance();
        AssetInfo info = asset.getInfo();
        if (info == null) {
            info = new AssetInfo();
            asset.setInfo(info);
        }
        info.setUrl(attr(element, ATTR_URL));
        info.setName(attr(element, ATTR_NAME));
        info.setDescription(attr(element, ATTR_DESCRIPTION));
        String scope = attr(element, ATTR_RUNTIME_SCOPE);
        if (scope != null) {
            try {
                info.setRuntimeScope(RuntimeScope.valueOf(scope));
            } catch (IllegalArgumentException e) {
                logger.warn("Unknown runtime scope " + scope + " of asset " + entry.getClassName());
            }
        }
        info.setType(asset.getType());
        info.setClassName(asset.getClass().getName());
        asset.readFromXml(context, element);
        if (asset instanceof ReadXmlResolveTypeModel<?, ?>) {
            TypeModel resolved = ((ReadXmlResolveTypeModel<?, ?>) asset).readXmlResolve(context);
            if (resolved instanceof Asset<?>) {
                asset = (Asset<?>) resolved;
            }
        }
        return asset;
    }

    private static <C> RefAsset<C> readRefAsset(AssetContext context, Element element) {
        AssetInfo info = new AssetInfo();
        if (context != null) {
            info.setSource(context.getAssetDatabase());
        }
        info.setUrl(attr(element, ATTR_URL));
        info.setName(attr(element, ATTR_NAME));
        info.setDescription(attr(element, ATTR_DESCRIPTION));
        info.setType(attr(element, ATTR_TYPE));
        String scope = attr(element, ATTR_RUNTIME_SCOPE);
        if (scope != null) {
            try {
                info.setRuntimeScope(RuntimeScope.valueOf(scope));
            } catch (IllegalArgumentException e) {
                logger.warn("Unknown runtime scope " + scope + " of asset reference " + info.getUrl());
            }
        }
        return new RefAsset<C>(info);
    }

    private static String attr(Element element, String name) {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
