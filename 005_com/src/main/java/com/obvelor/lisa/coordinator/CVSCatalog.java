/*
 * Keeps an index of monitor archives (.mar files) in one deploy directory and persists it to a
 * catalog file in that same directory. Two maps are kept in step under one lock: archive file to
 * CVSMonitor, and service/monitor name pair to archive file. Construction resolves or creates the
 * directory, loads the catalog file if present, indexes any archives not yet listed, and then
 * starts a DirectoryWatcher with this object as both listener and file filter. The archive-based
 * add, update and remove methods only write or delete files and pulse the watcher. The watcher
 * callback then drives the file-based methods, which change the maps, rewrite the catalog and call
 * the ScheduleManager.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.DirectoryWatchI;
import com.obvelor.util.DirectoryWatcher;
import com.obvelor.util.StreamHelp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

final class CVSCatalog implements DirectoryWatchI, FileFilter {

    private static final Log                  log                         = LogFactory.getLog(CVSCatalog.class.getName());

    /**
     * Key in Environment.lisaProps that, when set, gives the deploy directory and overrides the
     * default location under the app data directory.
     */
    private static final String               DEPLOY_DIRECTORY_PROPERTY   = "lisa.cvs.monitors.dir";

    private static final @NonNls String      DEPLOY_DIRECTORY            = "cvsMonitors";
    /**
     * Name of the catalog file, kept next to the archives; it does not end in .mar, so accept()
     * never reports it as a monitor archive.
     */
    private static final @NonNls String      CATALOG                     = ".monitors";

    private ScheduleManager                   manager;
    private File                              catalogFile;
    /**
     * Insertion-ordered, so writeCatalog emits monitors in the order they were first indexed;
     * re-putting an existing file keeps its position.
     */
    private Map<File, CVSMonitor>             catalog;
    /**
     * Holds one entry per makeKey value; must point only at files present in catalog, so
     * getMonitor can resolve key to file to monitor.
     */
    private Map<String, File>                 keyToFile;
    /**
     * Guards both maps; the file-based add, update and remove hold it across the map change, the
     * catalog write and the scheduling call.
     */
    private Lock                              catalogLock;

    private DirectoryWatcher                  watcher;
    /**
     * Plain object handed out through getLock().
     */
    private Object                            watcherLock;

    /**
     * Uses the property value, canonicalized, when it is set; otherwise uses DEPLOY_DIRECTORY
     * under the app data directory, which must already exist. Either way the final directory is
     * created if missing, and every failure surfaces as a RuntimeException with a localized
     * message.
     */
    private static final File ensureDeployDirectory() {
        String dirStr = Environment.lisaProps.getProperty(DEPLOY_DIRECTORY_PROPERTY);
        File dir;
        if (dirStr == null) {
            File appDataDir = new File(Environment.getAppDataDir());
            if (!appDataDir.isDirectory()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.2", new String[0]));
            }
            dir = new File(appDataDir, DEPLOY_DIRECTORY);
        } else {
            dir = new File(dirStr);
            try {
                // Canonicalizing gives the directory one fixed absolute form, and every archive
                // File derived from it shares that form.
                dir = dir.getCanonicalFile();
            } catch (Throwable t) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.3", new Object[] { dir }), t);
            }
        }
        ensureDirectory(dir);
        return dir;
    }

    /**
     * Passes if dir is already a directory. Throws if the path exists as something else, such as a
     * plain file, or if mkdirs fails; mkdirs also creates any missing parents.
     */
    private static final void ensureDirectory(File dir) {
        if (!dir.isDirectory()) {
            if (dir.exists()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.4", new Object[] { dir }));
            }
            if (!dir.mkdirs()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.5", new Object[] { dir }));
            }
        }
    }

    private static final String makeKey(CVSMonitorInfo minfo) {
        return makeKey(minfo.getServiceName(), minfo.getName());
    }

    /**
     * The char 1 separator keeps pairs apart. ("a_b","c") and ("a","b_c") give two distinct keys,
     * but joined with "_" both would read "a_b_c".
     */
    private static final @NonNls String makeKey(String serviceName, String monitorName) {
        return serviceName + (char) 1 + monitorName + "";
    }

    CVSCatalog(ScheduleManager manager) {
        this.manager = manager;

        // MUST ensure directory first!
        this.catalogFile = new File(ensureDeployDirectory(), CATALOG);

        this.catalog = new LinkedHashMap<File, CVSMonitor>();
        this.keyToFile = new LinkedHashMap<String, File>();
        this.catalogLock = new ReentrantLock();
        this.watcherLock = new Object();
        // The catalog file is optional; on a first run only the directory scan below fills the
        // maps.
        if (catalogFile.isFile()) {
            readCatalog();
        }
        syncFileList();
        // Created only after both maps are filled. Passing this object as the filter means only
        // .mar files are reported.
        this.watcher = new DirectoryWatcher(catalogFile.getParentFile(), this, this);
    }

    private void syncFileList() {
        // NOTE, this is not called with the catalog lock, but must occur
        // after the construction of the catalog. Otherwise, it would not
        // pick up the initial monitors.
        File[] filez = catalogFile.getParentFile().listFiles(this);
        // listFiles returns null if the directory cannot be listed; in that case nothing is added.
        if (filez != null) {
            for (File f : filez) {
                // Check to see if the file is known
                if (catalog.containsKey(f)) continue;

                // It is not known, store it back to the key sets.
                if (storeNewMonitor(f, false) == null) {
                    // It was not added, notify?
                    log.error("Unable to add monitor from new archive " + f + ".  The monitor already exists.");
                    // When a name pair is already indexed, the first archive seen keeps it and the
                    // later one is deleted from disk. Among archives not in the catalog file,
                    // listing order decides which is first.
                    if (f.delete()) {
                        log.info("The file has been deleted.");
                    } else {
                        log.info("Could not delete the errant monitor archive.");
                    }
                }

                // No reschedule, we're just starting up.

            }
        }
    }

    /**
     * Parses the archive into a CVSMonitor and indexes it in both maps. With override false, a
     * name pair already in keyToFile returns null and leaves the maps untouched. With true, the
     * key is remapped to f. Does no locking itself.
     */
    private CVSMonitor storeNewMonitor(File f, boolean override) {
        CVSMonitor mon = new CVSMonitor(f);
        String key = makeKey(mon.getMonitorInfo());

        if (!override && keyToFile.containsKey(key)) {
            return null;
        }

        catalog.put(f, mon);
        keyToFile.put(key, f);
        return mon;
    }

    CVSMonitor getMonitor(CVSMonitorInfo monitorInfo) {
        return getMonitor(makeKey(monitorInfo));
    }

    CVSMonitor getMonitor(String serviceName, String name) {
        return getMonitor(makeKey(serviceName, name));
    }

    /**
     * Two-step lookup, key to file and then file to monitor; gives null when the name pair is
     * unknown.
     */
    private CVSMonitor getMonitor(String key) {
        catalogLock.lock();
        try {
            File f = keyToFile.get(key);
            return f == null ? null : catalog.get(f);
        } finally {
            catalogLock.unlock();
        }
    }

    Collection<CVSMonitor> getMonitors() {
        // Returns a copy taken under the lock, so later changes are not seen by callers.
        catalogLock.lock();
        try {
            return new ArrayList<CVSMonitor>(catalog.values());
        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * An unknown monitor yields null rather than an exception.
     */
    CVSMonitor.State getState(CVSMonitorInfo monitorInfo) {
        CVSMonitor mon = getMonitor(monitorInfo);
        return mon == null ? null : mon.getState();
    }

    /**
     * The lookup takes and releases the lock before it is taken again here. An unknown monitor is
     * ignored silently. The whole catalog file is rewritten after each state change.
     */
    void setState(CVSMonitorInfo monitorInfo, CVSMonitor.State state) {
        CVSMonitor mon = getMonitor(monitorInfo);
        if (mon == null) return;
        catalogLock.lock();
        try {
            mon.setState(state);
            writeCatalog();
        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * Throws IllegalArgumentException before writing anything if the name pair is taken. Otherwise
     * it only writes a new archive file and leaves both maps unchanged; indexing happens when the
     * watcher reports the file and handleNewFile calls addMonitor(File).
     */
    void addMonitor(ModelArchive marc) {
        CVSMonitorInfo minfo = new CVSMonitorInfo(marc.getMARInfo());
        catalogLock.lock();
        try {
            if (keyToFile.containsKey(makeKey(minfo))) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.7", new String[0]));
            }
            File targetFile = createUniqueFile(minfo.getServiceName() + "_" + minfo.getName());
            marc.writeModelArchive(targetFile);
        } finally {
            catalogLock.unlock();
        }

        watcher.pulse(); // let the system know about the change
    }

    /**
     * Example: "svc_My Mon" becomes "svc_My_Mon" and tries svc_My_Mon.mar first. Because i starts
     * at 1 and is pre-incremented, the next tries are svc_My_Mon_2.mar, then _3, and so on. Only
     * isFile is checked, so the name is free just at the time of the check.
     */
    private File createUniqueFile(String name) {
        File dir = catalogFile.getParentFile();
        name = StreamHelp.stripBadFileChars(name).replace(' ', '_');
        File f = new File(dir, name + ".mar");
        int i = 1;
        while (f.isFile()) {
            f = new File(dir, name + "_" + (++i) + ".mar");
        }
        return f;
    }

    /**
     * Reached from handleNewFile once a new archive has passed the duplicate check.
     */
    void addMonitor(File f) {
        // do not need to the control the init/dir file adding, so NO PULSE()
        catalogLock.lock();
        try {

            // Any existing mapping for the same service/monitor names is overwritten.
            CVSMonitor mon = storeNewMonitor(f, true);
            writeCatalog();

            // Schedule the newly added monitor...
            try {
                // A scheduling failure is logged, not rethrown, so the monitor stays indexed and
                // in the catalog file even if it could not be scheduled.
                manager.scheduleMonitor(mon);
            } catch (Throwable t) {
                log.error("Unable to schedule the new monitor in file " + f, t);
            }

        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * Overwrites the current monitors archive.
     * <p>
     * The naming structure of the archive must match, or an exception thrown
     */
    void updateMonitor(ModelArchive marc) {
        // Rewrites the existing file in place; the maps are refreshed only when the watcher
        // reports the modification and updateMonitor(File) runs. An unknown name pair throws
        // before anything is written.
        CVSMonitorInfo minfo = new CVSMonitorInfo(marc.getMARInfo());
        catalogLock.lock();
        try {
            File targetFile = keyToFile.get(makeKey(minfo));
            if (targetFile == null) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.8", new String[0]));
            }
            marc.writeModelArchive(targetFile);
        } finally {
            catalogLock.unlock();
        }

        watcher.pulse(); // let the system know about the change
    }

    void updateMonitor(File f) {
        // do not need to the control the init/dir file adding, so NO
        // PULSE()
        catalogLock.lock();
        try {

            // Drop the old name mapping before the new one is stored
            removeNameMapping(f);

            // Read after the old name mapping is dropped but before storeNewMonitor replaces f's
            // entry, so rescheduleMonitor receives both the old and the new monitor. If the
            // archive's names changed, the old key would otherwise stay pointing at f.
            CVSMonitor oldM = catalog.get(f);

            CVSMonitor newM = storeNewMonitor(f, true);
            writeCatalog();

            // Reschedule the updated monitor...
            try {
                manager.rescheduleMonitor(oldM, newM);
            } catch (Throwable t) {
                log.error("Unable to reschedule the updated monitor in file " + f, t);
            }

        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * Only deletes the archive; the maps are cleared when the watcher reports the deletion and
     * removeMonitor(File) runs. Returns false for an unknown monitor or a failed delete, and in
     * the second case it logs the user and host.
     */
    boolean removeMonitor(CVSMonitorInfo monitorInfo) {
        File fd = null;
        catalogLock.lock();
        try {
            fd = keyToFile.get(makeKey(monitorInfo));
        } finally {
            catalogLock.unlock();
        }
        // The delete and the pulse happen after the lock is released.
        if (fd != null) {
            if (fd.delete()) {
                watcher.pulse(); // let the system know about the change
                return true;
            } else {
                try {
                    log.warn("removeMonitor--> The file could not be deleted.  User: '" + System.getProperty("user.name") + "' Host Name: '" + InetAddress.getLocalHost().getHostName() + "'");
                } catch (UnknownHostException e) {
                    log.warn("removeMonitor--> The file could not be deleted.  User: '" + System.getProperty("user.name") + "' UNKNOWN HOST...");
                }
            }
        }

        return false;
    }

    void removeMonitor(File f) {
        // do not need to the control the init/dir file adding, so NO
        // PULSE()
        catalogLock.lock();
        try {
            // Order is: unmap, destroy, persist the shrunken catalog, then unschedule. An
            // unschedule failure is only logged.
            CVSMonitor mon = catalog.remove(f);
            removeNameMapping(f);
            // Stop the monitor from doing any other work before it loses
            // external contact
            mon.destroy();
            writeCatalog();

            try {
                manager.unscheduleMonitor(mon);
            } catch (Throwable t) {
                log.error("Unable to unschedule the monitor in file " + f, t);
            }

        } finally {
            catalogLock.unlock();
        }
    }

    /**
     * Linear scan that removes at most the first entry mapped to f. The break matters because
     * continuing a LinkedHashMap iteration after a direct remove throws
     * ConcurrentModificationException.
     */
    private void removeNameMapping(File f) {
        for (Map.Entry<String, File> en : keyToFile.entrySet()) {
            if (en.getValue().equals(f)) {
                keyToFile.remove(en.getKey());
                break;
            }
        }
    }

    /**
     * Each trimmed line that is not blank and does not start with # is handed, with the directory,
     * to CVSMonitor. Entries with a null name are skipped, and a later line with the same name
     * pair overwrites the earlier key mapping. Any failure aborts construction as a
     * RuntimeException wrapping the cause.
     */
    private void readCatalog() {
        File parentDir = catalogFile.getParentFile();
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new FileReader(catalogFile));
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.length() <= 0 || line.startsWith("#")) continue;
                CVSMonitor mon = new CVSMonitor(parentDir, line);
                String nom = mon.getName();
                if (nom == null) {
                    // Entries without a monitor name are skipped
                    continue;
                }
                catalog.put(mon.getArchiveFile(), mon);
                keyToFile.put(makeKey(mon.getMonitorInfo()), mon.getArchiveFile());
            }
        } catch (Throwable t) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.9", new Object[] { catalogFile }), t);
        } finally {
            StreamHelp.close(br);
        }
    }

    /**
     * Truncates and rewrites the whole file. It writes two localized header lines and a blank
     * line, then one storage string per monitor in catalog order, one per line as readCatalog
     * reads them.
     */
    private void writeCatalog() {
        FileWriter fw = null;
        try {
            fw = new FileWriter(catalogFile);
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.10", new Object[] { catalogFile }), ioe);
        }
        PrintWriter pw = new PrintWriter(fw);
        pw.println(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.11", new String[0]));
        pw.println(ModuleCore.resources.get("autogen.coordinator.CVSCatalog.str.12", new String[0]));
        pw.println();
        for (CVSMonitor mon : catalog.values()) {
            pw.println(mon.asStorageString());
        }
        pw.close();
    }

    void shutdown() {
        // Only stops the watcher; the maps and monitors are left as they are.
        watcher.stopWatching();
    }


    /**
     * Called by the DirectoryWatcher when directory contents change. If the change was a deletion, remove from the
     * catalog.
     */
    @Override
    public void dirContentsChanged(List<String> newnames, List<String> modnames, List<String> delnames) {
        // Process new first
        for (String nn : newnames) handleNewFile(new File(nn));
        // Then process updates
        for (String mn : modnames) handleFileUpdated(new File(mn));
        // Then process removes
        for (String dn : delnames) handleFileRemoved(new File(dn));

        // Drop catalog entries whose files have disappeared.
        for (File f : new ArrayList<File>(catalog.keySet())) {
            // Catches files that vanished without appearing in delnames. Iterating a copy of the
            // key set matters because removeMonitor(File) removes from catalog during the loop.
            if (!f.exists()){
                try {
                    log.warn("dirContentsChanged--> File : '" + f.getAbsolutePath() + "' Does not exist. Removing from catalog.  User: '" + System.getProperty("user.name") + "'  Host Name: '" + InetAddress.getLocalHost().getHostName() + "'");
                } catch (UnknownHostException e) {
                    log.warn("dirContentsChanged--> File : '" + f.getAbsolutePath() + "' Does not exist. Removing from catalog.  User: '" + System.getProperty("user.name") + "'  UNKNOWN HOST...");
                }
                handleFileRemoved(f);
            }
        }
        
    }

    /**
     * Already-indexed files are ignored, so a repeated report is harmless. A name clash with
     * another archive deletes the new file and pulses the watcher. The lock is released before
     * addMonitor(File) takes it again.
     */
    private void handleNewFile(File f) {
        catalogLock.lock();
        try {
            // Check to see if it is already known
            CVSMonitor mon = catalog.get(f);
            if (null != mon) return; // it is known...

            // Parses the archive just to read its names; a parse failure propagates to the watcher
            // callback.
            ModelArchive marc = new ModelArchive(f);
            CVSMonitorInfo minfo = new CVSMonitorInfo(marc.getMARInfo());

            // Is the file name already known?
            if (keyToFile.containsKey(makeKey(minfo))) {
                log.error("There is already a monitor known by the service/monitor names from " + f + ".  The new file will be deleted.");
                // Since it exists, we just delete.
                if (!f.delete()){
                    try {
                        log.warn("handleNewFile--> File : '" + f.getAbsolutePath() + "' The file could not be deleted.  User: '" + System.getProperty("user.name") + "'  Host Name: '" + InetAddress.getLocalHost().getHostName() + "'");
                    } catch (UnknownHostException e) {
                        log.warn("handleNewFile--> File : '" + f.getAbsolutePath() + "' The file could not be deleted.  User: '" + System.getProperty("user.name") + "'  UNKNOWN HOST...");
                    }
                }else {
                    watcher.pulse();
                }
                return;
            }
        } finally {
            catalogLock.unlock();
        }

        addMonitor(f);
    }

    /**
     * A modification to a file that is not indexed is treated as an inconsistent state, and the
     * file is deleted rather than added.
     */
    private void handleFileUpdated(File f) {
        catalogLock.lock();
        try {
            // Check to see if it in the catalog
            CVSMonitor mon = catalog.get(f);
            if (null == mon) {
                log.error("The CVS catalog is in an odd state and does not know the updated file " + f + ".  It will be deleted.");

                // Oddly, the system doesn't know the monitor yet, reset
                if (!f.delete()){
                    try {
                        log.warn("handleFileUpdated--> File : '" + f.getAbsolutePath() + "' The file could not be deleted.  User: '" + System.getProperty("user.name") + "' Host Name: '" + InetAddress.getLocalHost().getHostName() + "'");
                    } catch (UnknownHostException e) {
                        log.warn("handleFileUpdated--> File : '" + f.getAbsolutePath() + "' The file could not be deleted.  User: '" + System.getProperty("user.name") + "'  UNKNOWN HOST...");
                    }
                }else {
                    watcher.pulse();
                }
                return;
            }
        } finally {
            catalogLock.unlock();
        }

        // Perform the update!
        updateMonitor(f);
    }

    /**
     * Files already gone from the catalog are skipped, so the missing-file sweep and delnames can
     * both report the same file safely.
     */
    private void handleFileRemoved(File f) {
        catalogLock.lock();
        try {
            // Check to see if it is already known
            CVSMonitor mon = catalog.get(f);
            if (null == mon) return; // it is not known, no deletes to do
        } finally {
            catalogLock.unlock();
        }

        removeMonitor(f);
    }

    public Object getLock() {
        return watcherLock;
    }

    /**
     * FileFilter implementation: accepts .mar files.
     */
    @Override
    public boolean accept(File pathname) {
        // Matching is case-insensitive, so "Mon.MAR" is accepted. The isFile check rejects a
        // directory named like "x.mar".
        String lowercase = pathname.getName().toLowerCase();
        return pathname.isFile() && lowercase.endsWith(".mar");
    }

}
