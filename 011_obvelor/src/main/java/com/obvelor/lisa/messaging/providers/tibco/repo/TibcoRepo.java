/*
 * Collects a project's TIBCO repository files into an in-memory model and turns that model into
 * assets on demand. addFile routes each file by its path suffix. Substitution-variable files and
 * TIBCO.xml fill the variables map, shared-resource XML becomes entries in resources keyed by
 * path, and each starter and activity in a process file is appended to activities. Each entry's
 * repo object is created by reflection from resourceTypeMap and reads its own config element.
 * Later, extractActivityAssets or getAssetsFromResource converts each entry once, caching the
 * saved assets in the entry under a per-entry lock that also rejects reentrant conversion from the
 * same thread.
 */
package com.obvelor.lisa.messaging.providers.tibco.repo;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.messaging.providers.tibco.ModuleTibco;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class TibcoRepo {

    private static final Log          logger          = LogFactory.getLog(TibcoRepo.class);
    /**
     * Maps the resourceType text of an XML element to its implementing class.
     * createTibcoRepoObject ignores any type missing from this map, so supporting a new type means
     * adding one line to populateResourceTypeMap.
     */
    private static final Map<String, Class<? extends TibcoRepoObject>> resourceTypeMap = new HashMap<>();

    @NonNls
    private static void populateResourceTypeMap() {
        // These are activity types found inside process files. Keys must match the resourceType
        // text exactly, because lookup is a plain HashMap get.
        resourceTypeMap.put("ae.activities.JMSQueueEventSource", JMSQueueEventSource.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSTopicEventSource", JMSTopicEventSource.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSReplyActivity", JMSReplyActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSQueueRequestReplyActivity", JMSQueueRequestReplyActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSTopicRequestReplyActivity", JMSTopicRequestReplyActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSQueueSendActivity", JMSQueueSendActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSTopicPublishActivity", JMSTopicPublishActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSTopicSignalInActivity", JMSTopicSignalInActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSQueueGetMessageActivity", JMSQueueGetMessageActivity.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.activities.JMSQueueSignalInActivity", JMSQueueSignalInActivity.class); //$NON-NLS-1$

        // These are shared-resource types, read from standalone files whose root element is
        // BWSharedResource.
        resourceTypeMap.put("ae.shared.JNDISharedConfiguration", JNDISharedConfiguration.class); //$NON-NLS-1$
        resourceTypeMap.put("ae.shared.JMSConnectionKey", JMSConnectionKey.class); //$NON-NLS-1$
    }

    static {
        // The map is filled once at class load and no shown code writes to it afterwards, so
        // createTibcoRepoObject reads it without synchronizing.
        populateResourceTypeMap();
    }


    /**
     * This is used to reference static and substitution vars
     */
    private final Map<String, Map<String, String>> variables       = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Keyed by file path, not by resource name, so callers of getAssetsFromResource must pass the
     * path. A second file with the same path replaces the earlier entry. Access is guarded by
     * synchronizing on the map itself.
     */
    private final Map<String, TibcoRepoObjectEntry> resources       = new HashMap<>();
    /**
     * Holds entries in read order, with a process's starter before its activities. Two activities
     * with the same name in one process become separate entries.
     */
    private final List<TibcoRepoObjectEntry>              activities      = new LinkedList<>();

    /**
     * Converts every activity entry and returns true if at least one conversion yields a non-empty
     * list. Entries converted earlier return their cached list, so a repeated call reports the
     * same result without generating the assets again.
     */
    public boolean extractActivityAssets(AssetContext context) throws LisaException {
        boolean assetsAdded = false;
        for (TibcoRepoObjectEntry entry : activities) {
            List<Asset<?>> assets = getAssetsFromEntry(context, entry, "Activity");
            // A null or empty result leaves the flag unchanged, and one non-empty result keeps it
            // true.
            assetsAdded |= (assets == null || assets.isEmpty()) ? false : true;
        }
        return assetsAdded;
    }

    /**
     * Looks up the entry by the file path it was added under. An unknown path logs a warning and
     * returns null. Otherwise the method returns the cached or freshly generated list, which is
     * itself null if the object produced none.
     */
    public List<Asset<?>> getAssetsFromResource(AssetContext context, String name) throws LisaException {
        String resource = "Resource";
        TibcoRepoObjectEntry entry;
        // Only the map lookup holds the map's monitor. Conversion then uses the entry's own lock,
        // so different resources can convert at the same time.
        synchronized (resources) {
            entry = resources.get(name);
        }
        if (entry==null) {
            logger.warn("Unknown resource references: " + name);
            return null;
        }
        return getAssetsFromEntry(context, entry, resource);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP", justification = "Findbugs has lost its mind")
    private List<Asset<?>> getAssetsFromEntry(AssetContext context, TibcoRepoObjectEntry entry, String type)
            throws LisaException {
        // toAssets receives this repo and can call back into getAssetsFromResource. If that chain
        // reaches the same entry on this thread, the reentrant lock would be reacquired and the
        // entry converted again from inside its own conversion. A reference cycle therefore fails
        // here with a LisaException naming the type and the entry.
        if (entry.lock.isHeldByCurrentThread()) {
            throw new LisaException(ModuleTibco.resources.get("autogen.messaging.providers.tibco.repo.TibcoRepo.str.0", new String[] {type, entry.name}), null);
        }
        entry.lock.lock();
        try {
            // A null cache means the entry has not been converted yet. If toAssets returns null,
            // the cache stays null and the next call tries again.
            if (entry.assets == null) {
                List<? extends Asset<?>> assets = entry.tibcoRepoObject.toAssets(this, context);
                if (assets!=null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(type + " " + entry.name + " generated " + assets.size() + " asset(s).");
                    }
                    List<Asset<?>> saved = new ArrayList<>(assets.size());
                    for (Asset<?> asset : assets) {
                        // Null assets are dropped, and each remaining asset is replaced by the
                        // instance saveAsset returns. The cache therefore holds the saved objects,
                        // not the generated ones.
                        if (asset!=null) {
                            asset = context.getAssetDatabase().saveAsset(context, asset);
                            saved.add(asset);
                        }
                    }
                    // The cache is set only after every save returns. If a save throws, the
                    // finally block still releases the lock and the entry stays unconverted.
                    entry.assets = saved;
                }
            }
            return entry.assets;
        }
        finally {
            entry.lock.unlock();
        }
    }

    /**
     * @param path the relative path of this file in the project
     *
     * @return true if successfully imported, or false if an error occurred
     */
    @NonNls
    public boolean addFile(String path, InputStream in) {
        try {
            // Suffixes are tested in order, and any path that matches none of them falls through
            // to the catch-all resource read. For example, "Processes/Order.process" goes to
            // readTibcoProcess. ".sharedjmscon" and ".sharedjndiconfig" files are read as
            // resources with parse errors logged.
            if (path.endsWith(".substvar")) { //$NON-NLS-1$
                return readDefaultVarsFile(in);
            } else if (path.endsWith("/TIBCO.xml")) { //$NON-NLS-1$
                return readTibcoDotXml(in);
            } else if (path.endsWith(".process")) { //$NON-NLS-1$
                return readTibcoProcess(path, in);
            } else if (path.endsWith(".sharedjmscon")) { //$NON-NLS-1$
                return readTibcoResource(path, in);
            } else if (path.endsWith(".sharedjndiconfig")) { //$NON-NLS-1$
                return readTibcoResource(path, in);
            } else if (path.endsWith("/.folder") || path.endsWith(".archive") || path.endsWith(".aeschema")) { //$NON-NLS-1$
                return false;
            } else {
                // Unlike the explicit resource suffixes above, a read or parse failure here
                // returns false without a warning.
                try {
                    return readTibcoResource(path, in);
                }
                catch (IOException | SAXException e) {
                    // May be some other type of resource
                    return false;
                }
            }
        } catch (IOException e) {
            logger.warn("Could not read file " + path + ": " + e.getMessage(), e);
        } catch (SAXException e) {
            logger.warn("Could not parse file " + path + ": " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * Group names are matched case-insensitively through the TreeMap comparator. Names within a
     * group use a plain HashMap, so they are case-sensitive, and a repeated name overwrites the
     * earlier value.
     */
    private void setVariable(String groupName, String name, String value) {
        Map<String, String> map;
        // The get-or-create is synchronized so two threads adding to a new group cannot each
        // create their own map for it.
        synchronized(variables) {
            map = variables.get(groupName);
            if (map==null) {
                map = new HashMap<>();
                variables.put(groupName, map);
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Set Tibco Repo variable in group " + groupName + ": " + name + " = " + value);
        }
        map.put(name, value);
    }

    @NonNls
    private boolean readDefaultVarsFile(InputStream in) throws IOException, SAXException {
        Document doc = XMLUtils.openXMLDoc(in, false);
        // Returns false only when the root has no globalVariables child. Otherwise it returns
        // true, even if no variable was stored.
        Element gvElement = XMLUtils.findChildElement(doc.getDocumentElement(), "globalVariables"); //$NON-NLS-1$
        if (gvElement==null) {
            return false;
        }
        Element[] gvars = XMLUtils.findChildElements(gvElement, "globalVariable"); //$NON-NLS-1$
        if (gvars != null) {
            for (Element gvar : gvars) {
                String name = XMLUtils.findChildGetItsText(gvar, "name"); //$NON-NLS-1$
                String value = XMLUtils.findChildGetItsText(gvar, "value"); //$NON-NLS-1$
                // Entries missing a name or value child are skipped, and all others go into the
                // fixed group "Global Variables".
                if (name!=null && value!=null) {
                    setVariable("Global Variables", name, value);
                }
            }
        }
        return true;
    }

    @NonNls
    private boolean readTibcoDotXml(InputStream in) throws IOException, SAXException {
        Document doc = XMLUtils.openXMLDoc(in, false);
        // Each NameValuePairs block becomes a group named by its own name child. For example, a
        // block named "global variables" holding name Port and value 7222 merges into the same
        // group the substvar reader fills, because group lookup ignores case. The method returns
        // true once the document parses.
        Element[] nvpsList = XMLUtils.findChildElements(doc.getDocumentElement(), "NameValuePairs"); //$NON-NLS-1$
        if (nvpsList != null) {
            for (Element nvps : nvpsList) {
                String nvpsName = XMLUtils.findChildGetItsText(nvps, "name"); //$NON-NLS-1$
                Element[] nvpList = XMLUtils.findChildElements(nvps, "NameValuePair"); //$NON-NLS-1$
                if (nvpList != null) {
                    for (Element nvp : nvpList) {
                        String name = XMLUtils.findChildGetItsText(nvp, "name"); //$NON-NLS-1$
                        String value = XMLUtils.findChildGetItsText(nvp, "value"); //$NON-NLS-1$
                        if (nvpsName!=null && name!=null && value!=null) {
                            // A NameValuePairs block without a name child is skipped.
                            setVariable(nvpsName, name, value);
                        }
                    }
                }
            }
        }
        return true;
    }

    @NonNls
    private boolean readTibcoResource(String path, InputStream in) throws IOException, SAXException {
        Document doc = XMLUtils.openXMLDoc(in, false);
        Element root = doc.getDocumentElement();
        // Only BWSharedResource roots are accepted. Any other XML reaching here through the
        // catch-all in addFile logs a warning and returns false.
        if (!"BWSharedResource".equals(root.getNodeName())) { //$NON-NLS-1$
            logger.warn("Unknown resource root element: " + root.getNodeName());
            return false;
        }
        String name = XMLUtils.findChildGetItsText(root, "name"); //$NON-NLS-1$
        String resourceType = XMLUtils.findChildGetItsText(root, "resourceType"); //$NON-NLS-1$
        // Returns null for an unmapped or absent resourceType, so unsupported resources are
        // dropped with only a debug message.
        TibcoRepoObject tro = createTibcoRepoObject(path, name, resourceType);
        if (tro==null) {
            return false;
        }
        Element configElement = XMLUtils.findChildElement(root, "config"); //$NON-NLS-1$
        if (configElement==null) {
            return false;
        }
        // The object decides whether its config is usable. On false, the object is discarded and
        // no entry is stored.
        if (!tro.readFromXml(path, configElement)) {
            logger.warn("Could not read resource \"" + name + "\", type " + resourceType + " in " + path);
            return false;
        }
        tro.setDescription("Resource " + path + ", name: " + name + ", type: " + resourceType);
        synchronized(resources) {
            // The entry name joins path and resource name, e.g. "Shared/Conn.sharedjmscon:Conn",
            // and appears in the reentrancy error. The map key is the path alone.
            resources.put(path, new TibcoRepoObjectEntry(path + ":" + name, tro));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully read resource \"" + name + "\", type " + resourceType + " in " + path);
        }
        return true;
    }

    @NonNls
    private boolean readTibcoProcess(String path, InputStream in) throws IOException, SAXException {
        Document doc = XMLUtils.openXMLDoc(in, false);
        Element root = doc.getDocumentElement();
        // The prefix stays empty when no namespace matches, and unprefixed element names are then
        // expected.
        String prefix = ""; //$NON-NLS-1$
        try {
            Map<String, String> nsMap = XMLUtils.getPrefixToNamespaceUriMap(root);
            for (Map.Entry<String, String> entry : nsMap.entrySet()) {
                // Any prefix bound to a URI under the process namespace is used, and if several
                // match, the last one iterated wins. For example, prefix "pd" leads to a check for
                // "pd:ProcessDefinition", "pd:starter" and "pd:activity".
                if (entry.getValue().startsWith("http://xmlns.tibco.com/bw/process/")) {
                    prefix = entry.getKey() + ":"; //$NON-NLS-1$
                    if (logger.isDebugEnabled()) {
                        logger.debug("Found Namespace " + entry.getKey() + " for " + entry.getValue());
                    }
                }
            }
        } catch (XPathExpressionException e) {
            // A namespace lookup failure only logs, and the root is still checked using the empty
            // prefix.
            logger.warn("Could not get XML namespace map from Tibco process file: " + e.getMessage());
        }
        if (!(prefix+"ProcessDefinition").equals(root.getNodeName())) { //$NON-NLS-1$
            logger.warn("Unknown process definition root element: " + root.getNodeName());
            return false;
        }
        // The file counts as read if the starter or any activity was stored. Unsupported
        // activities do not fail the file.
        boolean foundUsableRepoObject = false;
        Element starterElement = XMLUtils.findChildElement(root, prefix + "starter"); //$NON-NLS-1$
        if (starterElement!=null) {
            foundUsableRepoObject = readActivity(path, prefix, starterElement);
        }
        Element[] activityElements = XMLUtils.findChildElements(root, prefix+"activity"); //$NON-NLS-1$
        if (activityElements != null) {
            for (Element activityElement : activityElements) {
                foundUsableRepoObject |= readActivity(path, prefix, activityElement);
            }
        }
        return foundUsableRepoObject;
    }

    @NonNls
    private boolean readActivity(String path, String prefix, Element element) throws SAXException {
        // The activity name comes from an attribute and its resourceType from a prefixed child
        // element. The config child is looked up without the prefix.
        String name = element.getAttribute("name"); //$NON-NLS-1$
        String resourceType = XMLUtils.findChildGetItsText(element, prefix+"resourceType"); //$NON-NLS-1$
        TibcoRepoObject tro = createTibcoRepoObject(path, name, resourceType);
        if (tro==null) {
            return false;
        }
        Element configElement = XMLUtils.findChildElement(element, "config"); //$NON-NLS-1$
        if (configElement==null) {
            return false;
        }
        if (!tro.readFromXml(path, configElement)) {
            logger.warn("Could not read activity \"" + name + "\", type " + resourceType + " in " + path);
            return false;
        }
        tro.setDescription("Process " + path + ", activity: " + name + ", type: " + resourceType);
        synchronized(activities) {
            // The list is appended under its own monitor, matching how resources are stored.
            activities.add(new TibcoRepoObjectEntry(path + ":" + name, tro));
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Successfully read activity \"" + name + "\", type " + resourceType + " in " + path);
        }
        return true;
    }

    @NonNls
    private static TibcoRepoObject createTibcoRepoObject(String path, String name, String resourceType) {
        // A null resourceType also finds no class, so elements lacking that child are ignored the
        // same way as unknown types.
        Class<? extends TibcoRepoObject> troClass = resourceTypeMap.get(resourceType);
        if (troClass==null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Ignoring object \"" + name + "\", type " + resourceType + " in " + path);
            }
            return null;
        }
        try {
            // Requires an accessible no-argument constructor. Any failure is logged and null is
            // returned, so callers treat the object as unsupported.
            return troClass.newInstance();
        }
        catch (Exception e) {
            logger.warn("Error instantiating " + troClass + " for object \"" + name + "\", type " + resourceType + " in " + path + ": " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Pairs a repo object with its display name, a lock and a lazily filled asset cache. Only
     * getAssetsFromEntry reads or writes the cache, and only while holding the lock.
     */
    private static class TibcoRepoObjectEntry {

        /**
         * A ReentrantLock is used because isHeldByCurrentThread lets getAssetsFromEntry detect
         * recursion on the same entry.
         */
        private ReentrantLock           lock            = new ReentrantLock();
        private final String            name;
        private final TibcoRepoObject  tibcoRepoObject;
        private List<Asset<?>> assets;

        public TibcoRepoObjectEntry(String name, TibcoRepoObject tibcoRepoObject) {
            this.name = name;
            this.tibcoRepoObject = tibcoRepoObject;
        }
    }
}
