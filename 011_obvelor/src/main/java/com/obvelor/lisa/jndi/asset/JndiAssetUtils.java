/*
 * Walks a JNDI naming tree recursively and saves an asset for each bound object whose class
 * matches a registered lookup-asset entry. The lookup and provider registries it reads are built
 * once, in the static initializer, from extension metadata. The public runDiscovery starts at the
 * root name with a shared cache of unloadable class names and a deferred list; the private
 * overload lists one name, splits its children into subcontexts and leaf objects, and recurses
 * with a slice of the progress range. Preferred assets are saved as soon as they are found,
 * non-preferred ones only after the whole walk ends.
 */
package com.obvelor.lisa.jndi.asset;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi.JndiLookupAssetClassInfo;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.jndi.JndiProviderClassInfo;
import com.obvelor.lisa.jndi.ModuleJndi;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.GraphUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static methods for use with JNDI assets
 */
public class JndiAssetUtils {

    private static final Log logger =  LogFactory.getLog(JndiAssetUtils.class);

    /**
     * Runs discovery on the given JNDI context, saving assets back to the database
     *
     * @param context           The asset context
     * @param jndiAsset         The JNDI context asset
     * @param jndi              The context
     * @param progress          The ProgressCallback, to display discovery progress
     * @param entry             The JndiProviderEntry for the context
     * @throws LisaException    Something went wrong during discovery
     * @throws InterruptedException The discovering thread was interrupted
     */
    public static void runDiscovery(AssetContext context, Asset<? extends Context> jndiAsset, Context jndi,
                                    ProgressCallback progress, JndiProviderEntry entry)
            throws LisaException, InterruptedException {
        // Non-preferred assets are collected across the entire tree and saved here only after
        // every level has been walked, while preferred ones are saved as they are found.
        List<Asset<?>> nonPreferredAssets = new LinkedList<Asset<?>>();
        // The empty path lists the root of the context. The class-name set is shared by every
        // level, so each unloadable class is tried only once per discovery.
        runDiscovery(context, jndiAsset, jndi, entry, "", new HashSet<String>(), nonPreferredAssets, progress);
        if (!nonPreferredAssets.isEmpty()) {
            for (Asset<?> asset : nonPreferredAssets) {
                context.getAssetDatabase().saveAsset(context, asset);
            }
        }
    }

    private static void runDiscovery(AssetContext context, Asset<? extends Context> jndiAsset, Context jndi,
                                     JndiProviderEntry entry, String path, Set<String> notFoundClasses,
                                     List<Asset<?>> nonPreferredAssets, ProgressCallback progress)
            throws LisaException, InterruptedException {
        // Interruption is checked on entry and again for each listed name, so a long walk stops
        // promptly by throwing InterruptedException.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        List<String> subDirs = new LinkedList<String>();
        try {
            if (progress != null) {
                progress.setDeterminate(0.0);
                progress.setStatus(ModuleJndi.resources.get("autogen.jndi.asset.JndiAssetUtils.str.0", path));
            }
            NamingEnumeration<NameClassPair> ne;
            try {
                // A name that is not a context ends this branch silently. Any other listing
                // failure is only logged at debug level and also ends the branch, so one
                // unreadable subtree does not abort the whole discovery.
                ne = jndi.list(path);
            } catch (NotContextException nce) {
                return;
            } catch (NamingException ne2) {
                if (logger.isDebugEnabled()) {
                    logger.debug(ModuleJndi.resources.get("autogen.jndi.asset.JndiAssetUtils.str.1",
                            AssetUtils.getAssetName(context, jndiAsset), path), ne2);
                }
                return;
            }

            try {
            while (ne.hasMore()) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                NameClassPair ncp = ne.next();
                String lookupName = ncp.getName();
                // Relative names are joined to the current path with a slash, except at the root,
                // where the path is empty. For example, child "jms" under path "env" becomes
                // "env/jms".
                if (ncp.isRelative() && !"".equals(path)) {
                    lookupName = path + "/" + lookupName;
                }
                String className = ncp.getClassName();
                Class<?> lookupClass = null;
                // Class names that already failed to load are not retried. They keep lookupClass
                // null, which sends them to the subdirectory list below.
                if (!notFoundClasses.contains(className)) {
                    try {
                        lookupClass = Class.forName(className, true, Dependencies.getClassLoader());
                    } catch (ClassNotFoundException cnfe) {
                        notFoundClasses.add(className);
                        lookupClass = null;
                    }
                }
                // Unknown classes are treated like contexts and queued for listing. If the name
                // turns out not to be a context, the recursive list throws NotContextException and
                // that call returns quietly.
                if (lookupClass == null || Context.class.isAssignableFrom(lookupClass)) {
                    subDirs.add(lookupName);
                } else {
                    createJndiLookupAsset(context, jndiAsset, nonPreferredAssets, lookupName, lookupClass);
                }
            }
            } finally {
                try {
                    // Closing in finally releases the enumeration even when the loop throws
                    // InterruptedException or a NamingException. A failure to close is only
                    // logged.
                    ne.close();
                } catch (NamingException nce) {
                    logger.debug("Unable to close JNDI listing for " + path, nce);
                }
            }
        } catch (NamingException ne) {
            throw new LisaException(ModuleJndi.resources.get("autogen.jndi.asset.JndiAssetUtils.str.1",
                    AssetUtils.getAssetName(context, jndiAsset), path), ne);
        }

        // A null entry counts as a non-flat provider, so the walk recurses. A flat provider stops
        // after the root listing.
        if (subDirs.isEmpty() || entry != null && entry.getJndiProvider().isFlat()) {
            return;
        }

        int count = 1;
        for (String subDir : subDirs) {
            // With n subdirectories, subdirectory k of n (counting from 1) gets the progress slice
            // from k/(n+1) to (k+1)/(n+1). For n = 3, max is 4 and the slices are 0.25–0.5,
            // 0.5–0.75 and 0.75–1.0, leaving 0–0.25 to this level's own listing.
            double max = subDirs.size() + 1;
            double d = count / max;
            count++;
            runDiscovery(context, jndiAsset, jndi, entry, subDir, notFoundClasses, nonPreferredAssets,
                    ProgressUtils.wrap(progress, d, count / max));
        }
    }

    private static void createJndiLookupAsset(AssetContext context, Asset<? extends Context> jndiAsset,
                                              List<Asset<?>> nonPreferredAssets, String lookupName, Class<?> lookupClass)
            throws LisaException {
        List<JndiLookupAssetClassEntry> foundEntries = new ArrayList<JndiLookupAssetClassEntry>(1);

        // Entries are scanned in the order of lookupEntries. A matching internal entry stops the
        // scan, so later entries are never considered, but matches found before it are kept.
        for (JndiLookupAssetClassEntry entry : lookupEntries) {
            Class<?> lookupBaseClass = entry.getLookupBaseClass();
            if (lookupBaseClass != null && lookupBaseClass.isAssignableFrom(lookupClass)) {
                if (entry.isInternal()) {
                    break;
                } else {
                    foundEntries.add(entry);
                }
            }
        }
        // When three or more entries match, each pair whose base classes are unrelated by
        // assignability is removed. The later index is removed first so that index i stays valid,
        // and --i with break restarts the inner scan at the element that shifted into i. For
        // example, matches [A, B, C] with A and B unrelated leave [C], while exactly two unrelated
        // matches are both kept.
        if (foundEntries.size() > 1) {
            for (int i = 0; i < foundEntries.size(); ++i) {
                Class<?> clazz1 = foundEntries.get(i).getLookupBaseClass();
                for (int j = i + 1; j < foundEntries.size(); ++j) {
                    Class<?> clazz2 = foundEntries.get(j).getLookupBaseClass();
                    if (clazz1.isAssignableFrom(clazz2) || clazz2.isAssignableFrom(clazz1)) {
                        continue;
                    }
                    if (foundEntries.size() > 2) {
                        foundEntries.remove(j);
                        foundEntries.remove(i);
                        --i;
                        break;
                    }
                }
            }
        }
        if (foundEntries.isEmpty()) {
            return;
        }

        // The first remaining match decides the asset type.
        JndiLookupAssetClassEntry entry = foundEntries.get(0);
        try {
            @SuppressWarnings("unchecked")
            JndiLookupAsset<?> asset = (JndiLookupAsset) entry.getAssetClassEntry().newInstance();
            asset.setJndiContextAsset(jndiAsset);
            asset.setLookupName(lookupName);

            // Non-preferred assets go to the caller's deferred list and are saved only after the
            // whole walk finishes.
            if (!entry.isPreferred()) {
                nonPreferredAssets.add(asset);
            } else {
                context.getAssetDatabase().saveAsset(context, asset);
            }
        } catch (LisaException le) {
            logger.warn("Unable to create asset " + entry.getAssetClassEntry().getTypeModelClass().getName() +
                    " for JNDI object " + lookupName + " under " + AssetUtils.getAssetName(context, jndiAsset), le);
        }
    }

    /**
     * Initialized at its declaration, which comes before the static block in the source, so the
     * list already exists when the block adds to it.
     */
    private static List<JndiLookupAssetClassEntry> lookupEntries = new LinkedList<JndiLookupAssetClassEntry>();
    private static List<JndiProviderEntry> providerEntries;
    private static Map<String, JndiProviderEntry> factoryToProviderEntry;
    static {
        Set<JndiLookupAssetClassInfo> infos =
                ExtensionMetaData.getExtensionMetaData().getInfosForType(JndiLookupAssetClassInfo.class);
        for (JndiLookupAssetClassInfo info : infos) {
            try {
                 // Entries that fail to build are logged and left out, and the rest are still
                 // registered.
                 GraphUtils.addBeforeAfter(lookupEntries, new JndiLookupAssetClassEntry(info));
            } catch (LisaException le) {
                logger.warn("Error processing JNDI lookup asset " + info.getAnnotatedClass() + ": "
                        + le.getMessage(), le);
            }
        }

        providerEntries = new LinkedList<JndiProviderEntry>();
        factoryToProviderEntry = new HashMap<String, JndiProviderEntry>();
        Set<JndiProviderClassInfo> infos1 =
                ExtensionMetaData.getExtensionMetaData().getInfosForType(JndiProviderClassInfo.class);
        for (JndiProviderClassInfo info : infos1) {
            try {
                JndiProviderEntry entry = new JndiProviderEntry(info);
                // Internal providers are left out of the public list but still go into the factory
                // map below, so getJndiProviderEntry can return them.
                if (!entry.isInternal()) {
                    providerEntries.add(entry);
                }
                for (String factory : entry.getJndiFactories()) {
                    // When two providers claim the same factory, the one put last replaces the
                    // earlier one and a warning is logged.
                    if (factoryToProviderEntry.put(factory, entry) != null) {
                        logger.warn("JNDI factory " + factory + " has multiple registered JNDI providers");
                    }
                }
            } catch (LisaException le) {
                logger.warn("Error processing JNDI provider " + info.getAnnotatedClass() + ": "
                        + le.getMessage(), le);
            }
        }
    }

    /**
     * Returns a list of JndiProviderEntry for all registered JNDI providers
     *
     * @return The list of JndiProviderEntry for all registered JNDI providers
     */
    public static List<JndiProviderEntry> getJndiProviderEntries() {
        // Returns the shared static list itself, not a copy.
        return providerEntries;
    }

    /**
     * Returns the JndiProviderEntry to use for a given JNDI factory class
     *
     * @param jndiFactoryClass The factory class to use
     * @return The JndiProviderEntry to use for the given JNDI factory class
     */
    public static JndiProviderEntry getJndiProviderEntry(String jndiFactoryClass) {
        // Returns null for a factory class name that no provider registered.
        return factoryToProviderEntry.get(jndiFactoryClass);
    }

}
