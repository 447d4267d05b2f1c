package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Monitors VSE catalog.
 */
final class VirtualServiceCatalog implements DirectoryWatchI, FileFilter {

    /** Our logger */
    private static final Log log = LogFactory.getLog(VirtualServiceCatalog.class.getName());

    /** The catalog file name */
    @NonNls
    private static final String catalog = ".services";

    /** The environment serviced by this catalog */
    private VirtualServiceEnvironmentImpl vse;

    /** The catalog file on disk */
    private File catalogFile;

    /** Each entry in the catalog. */
    private Map<String,VSCatalogEntry> catalogEntries;

    /** Synchronizes changes and reads. */
    private Lock catalogLock;

    /** Ignore any state changes. */
    private boolean ignoreStateChanges;

    /** Where we watch for drops. */
    private DirectoryWatcher watcher;

    /** for watcher */
    private Object watcherLock;

    /** Files whose next change we ignore. */
    private List<String> updatesToIgnore;

    /**
     * Constructor
     *
     * @param vseX someone to callback to
     * @param as the service to look at
     */
    VirtualServiceCatalog(VirtualServiceEnvironmentImpl vseX, ServiceName as) {
        this.vse = vseX;
        this.catalogFile = new File(Rules.getVseDeployDirectory(as), catalog);
        this.catalogEntries = new LinkedHashMap<>();
        this.catalogLock = new ReentrantLock();
        this.ignoreStateChanges = false;
        watcherLock = new Object();
        updatesToIgnore = new ArrayList<>();

        // The catalog file may not exist on first start; offline deltas then register every .mar
        // found.
        if (catalogFile.isFile()) {
            readCatalog();
        }
        // Runs before the watcher starts so files changed while stopped are reconciled first.
        handleOfflineDeltas();

        this.watcher = new DirectoryWatcher(catalogFile.getParentFile(), this, this);
    }

    /**
     * Get the file on disk associated with the catalog.
     * @return the File
     */
    File getCatalogFile() {
        return catalogFile;
    }

    /**
     * Get all the service names in the catalog
     * @return the set of services as names
     */
    Set<String> getServiceNames() {
        // Returns the live key set, not a copy, read without the lock.
        return catalogEntries.keySet();
    }

    /**
     * Get a unique name using the model archive info as input.
     * @param ma is the archive
     * @return the name, with a numeric suffix added if necessary.
     */
    String getUniqueName(ModelArchive ma) {

        ModelArchiveInfo mai = ma.getMARInfo();
        String name = mai.getName();
        if (catalogEntries.containsKey(name)) {
            // Appends " 2", " 3", ... until free, e.g. "Svc" becomes "Svc 2".
            for (int i = 2; catalogEntries.containsKey(name = (mai.getName() + ' ' + i)); i++) {
                /* */
            }
        }

        return name;
    }

    /**
     * Get the current state of a certain named service.
     *
     * @param serviceName is the name of the service - they can be a little odd.
     * @return the current state of the service.
     */
    VSCatalogEntry.State getState(String serviceName) {
        catalogLock.lock();
        try {
            return getEntry(serviceName).getState();
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Set state.
     * @param serviceName is the service managed by this entry
     * @param state is the new state
     */
    void setState(String serviceName, VSCatalogEntry.State state) {
        if (!ignoreStateChanges) {
            catalogLock.lock();
            try {
                getEntry(serviceName).setState(state);
            }
            finally {
                catalogLock.unlock();
            }
        }
    }

    /**
     * isAutoRestart flag
     * @param serviceName the service we are interested in
     * @return then auto-restart flag
     */
    boolean isAutoRestart(String serviceName) {
        catalogLock.lock();
        try {
            return getEntry(serviceName).isAutoRestart();
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Get the entry with the specified service name.
     * @param serviceName the service we are interested in
     * @return the entry
     * @throws IllegalArgumentException if there is no entry
     */
    VSCatalogEntry getEntry(String serviceName) {

        VSCatalogEntry entry = catalogEntries.get(serviceName);

        if (entry == null) {
            throw new IllegalArgumentException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceCatalog.str.6", new String[] { serviceName }));
        }

        return entry;
    }

    /**
     * Find a catalog entry by model archive file.
     * @param marFile the mar file to match
     * @return the entry in the catalog matching that model.
     */
    VSCatalogEntry findEntry(File marFile) {

        for (VSCatalogEntry e : catalogEntries.values()) {
            try {
                // Compares canonical paths so different spellings of the same file match; one bad
                // path is logged and skipped.
                if (marFile.getCanonicalPath().equals(e.getArchiveFile().getCanonicalPath())) {
                    return e;
                }
            }
            catch (IOException io) {
                log.error("Error searching VSE catalog" + io);
            }
        }
        return null;
    }

    /**
     * Add a completed service to the catalog.
     * @param vsce is an entry in the catalog.
     * @param marFile the mar file for the service being added, or null to make one up.
     */
    void addEntry(VSCatalogEntry vsce, File marFile) {
        catalogLock.lock();
        try {
            if (marFile == null) {
                /* try to get bald name */
                String baseName = vsce.getBaseName();
                File parentDir = catalogFile.getParentFile();
                marFile = new File(parentDir, baseName + ".mar");

                // Picks the first free name, e.g. "svc.mar", then "svc_2.mar", "svc_3.mar".
                if (marFile.exists()) {
                    /* add numbers */
                    for (int n = 2; (marFile = new File(parentDir, baseName + "_" + n + ".mar")).exists(); n++) {
                        /* */
                    }
                }
                vsce.saveArchive(marFile);
            }
            else {
                vsce.setArchiveFile(marFile);
            }

            // Keyed by entry name; an existing entry with the same name is replaced.
            catalogEntries.put(vsce.getName(), vsce);
            writeCatalog();
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Fill in the image to the service specified.
     * @param entry the entry to receive the image
     * @param ma the model archive we are going to serialize over
     * @param fullName the full name of the image
     * @param image the new service image to use for this entry.
     */
    void updateLearningServiceEntry(VSCatalogEntry entry, ModelArchive ma, String fullName, ServiceImage image) {
        if (ma.replaceEntry(fullName, image)) {
            // Registered before writing so the watcher's next change report skips this file.
            updatingFileExternally(entry.getArchiveFile()); // don't make the catalog reload this.
            ma.writeModelArchive(entry.getArchiveFile());
            entry.setWeLearnedSomething(true);
            save();
        }
    }

    /**
     * Safely update an entry in the catalog.
     * @param oldEntry the entry to start using.
     * @param newArchive is the updated comprehensive service
     * @param newArchiveFile whether the archive file is rewritten.
     */
    void updateEntry(VSCatalogEntry oldEntry, ModelArchive newArchive, boolean newArchiveFile) {
        catalogLock.lock();
        try {
            if (newArchiveFile) {
                // Only when the file is rewritten; otherwise a watcher-detected change is what
                // triggered this update.
                updatingFileExternally(oldEntry.getArchiveFile()); // don't make the watcher reload this.
            }
            oldEntry.startUsingModelArchive(newArchive, newArchiveFile);
            writeCatalog();
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Totally remove this catalog entry.
     * @param name of the service
     */
    void removeEntry(String name) {
        catalogLock.lock();
        try {
            VSCatalogEntry entry = getEntry(name);
            // Removed from the map before destroy, so the catalog written afterwards no longer
            // lists it.
            catalogEntries.remove(name);
            entry.destroy();
            writeCatalog();
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Set the service state in the catalog, and synchronize the catalog to disk.
     * If state changes are being ignored, nothing happens.
     *
     * @param serviceName is the name of the service - they can be a little odd.
     * @param newState is the new state
     */
    void setServiceState(String serviceName, VSCatalogEntry.State newState) {
        catalogLock.lock();
        try {
            if (!ignoreStateChanges) {
                getEntry(serviceName).setState(newState);
                writeCatalog();
            }
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Ignore state changes.
     * @param as is the state to set
     */
    void setIgnoreStateChanges(boolean as) {
        catalogLock.lock();
        try {
            this.ignoreStateChanges = as;
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Write self out to disk.
     */
    void save() {
        catalogLock.lock();
        try {
            writeCatalog();
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * Mark an updated archive file as something we can ignore on our next directory scan.
     * No need to react to something we already handled.
     * @param updatedArchiveFile is the MAR file we are about to update
     */
    private void updatingFileExternally(File updatedArchiveFile) {
        synchronized (updatesToIgnore) {
            try {
                // Stored in canonical form where possible, to match the watcher's reported names.
                updatesToIgnore.add(updatedArchiveFile.getCanonicalPath());
            } catch (IOException io) {
                updatesToIgnore.add(updatedArchiveFile.getAbsolutePath());
            }
        }
    }

    /**
     * Reads the catalog on disk, and adds the entries to memory.
     */
    private void readCatalog() {
        File dir = catalogFile.getParentFile();
        BufferedReader catalogReader = null;
        @NonNls String line = null;
        VSCatalogEntry entry;

        try {
            catalogReader = new BufferedReader(new FileReader(catalogFile));

            while ((line = catalogReader.readLine()) != null) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    entry = new VSCatalogEntry(dir, line);
                    String name = entry.getName();
                    if (name != null) {
                        catalogEntries.put(name, entry);
                    }
                }
            }
        }
        catch (Throwable t) {
            // Any failure while reading aborts catalog construction; individual bad lines are
            // skipped quietly instead.
            throw new RuntimeException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceCatalog.str.9", new Object[] { catalogFile }), t);
        }
        finally {
            StreamHelp.close(catalogReader);
        }
    }

    /**
     * Handle offline deltas, where we catch the case it files were dropped into the directory
     * while the VSE was off.
     */
    private void handleOfflineDeltas() {
        Set<File> existingFiles = new LinkedHashSet<>();
        for (VSCatalogEntry entry : catalogEntries.values()) {
            existingFiles.add(entry.getArchiveFile());
        }

        File[] filesX = catalogFile.getParentFile().listFiles(this);

        /* go through the existing files, and move from left to right */
        for (File file : filesX) {
            // Matches on File equality, so the catalog and listing paths must be spelled alike.
            if (!existingFiles.contains(file)) {
                /* this is a new file - we don't know about this - we don't even know where it came from */
                ModelArchive ma = new ModelArchive(file);
                String fn = getUniqueName(ma);
                VSCatalogEntry newCatalogEntry = new VSCatalogEntry(fn, ma);
                newCatalogEntry.setArchiveFile(file);
                // Setting UP does not touch tracking storage; only DOWN closes it.
                newCatalogEntry.setState(VSCatalogEntry.State.UP);
                newCatalogEntry.getTrackingStorage(); // ensure it exists - if it needs to.

                this.catalogEntries.put(newCatalogEntry.getName(), newCatalogEntry);
            }
            else {
                // Whatever remains in existingFiles after this loop is listed in the catalog but
                // missing on disk.
                existingFiles.remove(file);
            }
        }

        // they don't exist.
        for (File f: existingFiles) {
            VSCatalogEntry vsce = findEntry(f);
            System.out.println(f + ": " + vsce);
            if (vsce != null) {
                catalogEntries.remove(vsce.getName());
                vsce.destroy();
            }
        }

        // Runs even with no changes, so the file always reflects memory after startup.
        writeCatalog(); // insync.
    }

    /**
     * Commit our version of the catalog to the disk as the catalog of choice.
     */
    private void writeCatalog() {
        FileWriter fw = null;

        try {
            // Truncates the file at once; if writing fails later the catalog on disk may be
            // partial.
            fw = new FileWriter(catalogFile);
        }
        catch (IOException ioe) {
            throw new RuntimeException(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceCatalog.str.10", new Object[] { catalogFile }), ioe);
        }

        PrintWriter pw = new PrintWriter(fw);
        pw.println(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceCatalog.str.11"));
        pw.println(ModuleVSE.resources.get("autogen.coordinator.VirtualServiceCatalog.str.12"));
        pw.println();

        for (VSCatalogEntry vse : catalogEntries.values()) {
            pw.println(vse.asStorageString());
        }

        pw.close();
    }

    /** Shutdown this. */
    void shutdown() {
        watcher.stopWatching();
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.util.DirectoryWatchI#dirContentsChanged(java.util.List, java.util.List, java.util.List)
     */
    public void dirContentsChanged(List<String> added, List<String> modified, List<String> deleted) {

        // Skips only modifications this catalog itself caused; the ignore list is cleared each
        // scan whether or not it matched.
        synchronized (updatesToIgnore) {
            modified.removeAll(updatesToIgnore);
            updatesToIgnore.clear();
        }

        if (added.isEmpty() && modified.isEmpty() && deleted.isEmpty()) {
            return;
        }

        log.info("VSE autodeploy directory change detected");

        for (String afilename : added) {
            handleNewFile(new File(afilename));
        }

        for (String afilename : modified) {
            handleFileUpdated(new File(afilename));
        }

        for (String afilename : deleted) {
            handleFileRemoved(new File(afilename));
        }
    }

    /**
     * New .mar file was dropped in.
     * @param file the file
     */
    private void handleNewFile(File file) {

        log.info("VSE new mar detected:" + file);

        catalogLock.lock();
        try {
            // A file already in the catalog (e.g. written by addEntry) is not added again.
            VSCatalogEntry vsce = findEntry(file);

            if (vsce != null) {
                return;
            }
        }
        finally {
            // The lock is released before addService, which takes it itself through addEntry.
            catalogLock.unlock();
        }

        try {
            vse.addService(new ModelArchive(file), file);
        }
        catch (Throwable e) {
            log.error("Unable to add a new service via hot drop in our directory.  The file " + file + " will be deleted.", e);

            if (!file.delete()) {
                log.warn("--> The file could not be deleted.");
            }
        }
    }

    /**
     * This .mar file was updated - handle it
     * @param file the file
     */
    private void handleFileUpdated(File file) {

        VSCatalogEntry vsce = null;

        log.info("VSE mar updated:" + file);

        catalogLock.lock();
        try {
            vsce = findEntry(file);

            if (vsce == null) {

                // An unknown modified file is deleted rather than adopted.
                log.error("The VSE catalog is in an odd state and does not know the updated file " + file + ".  It will be deleted.");

                if (!file.delete()) {
                    log.warn("--> The file could not be deleted.");
                }
                return;
            }
        }
        finally {
            catalogLock.unlock();
        }

        try {
            log.info("updating service " + vsce);

            // false: the file is already in place, so the watcher is not told to ignore a rewrite.
            vse.updateService(vsce.getName(),
                              new ModelArchive(file),
                              false); // the file is already in place,
                                      // we don't need to rewrite it.
            log.info("updated service " + vsce);
        }
        catch (Throwable e) {
            log.error("Unable to update the " + vsce.getName() + " service via hot drop in our directory.", e);
        }
    }

    /**
     * This .mar file was removed entirely
     * @param file the file
     */
    private void handleFileRemoved(File file) {
        log.info("VSE mar removed:" + file);

        VSCatalogEntry vsce = null;

        catalogLock.lock();
        try {
            vsce = findEntry(file);

            if (vsce == null) {
                return;
            }
        }
        finally {
            catalogLock.unlock();
        }

        try {
            log.info("Removing service " + vsce);

            vse.removeService(vsce.getName());

            log.info("Removed service " + vsce);
        }
        catch (Throwable e) {
            log.error("Unable to remove the " + vsce.getName() + " service via hot undrop in our directory.", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.obvelor.util.DirectoryWatchI#getLock()
     */
    public Object getLock() {
        return this.watcherLock;
    }

    /**
     * @see java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File pathname) {
        /* only plain .mar files count, not directories */
        String name = pathname.getName().toLowerCase();
        // Case-insensitive: "A.MAR" is accepted too.
        return pathname.isFile() && (name.endsWith(".mar"));
    }
}
