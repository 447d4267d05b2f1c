/*
 * Keeps an in-memory map from recording id to catalog entry. The map is first filled from the
 * recording-extension files in a per-service recording directory, and after that a directory
 * watcher calling dirContentsChanged keeps it current. Entries saved in the recording status are
 * restarted on one background thread once the environment reports running. Each recording's
 * folders follow recordingId/Project/..., and the folder getters create the recording folder and
 * attach a loaded or new project to the entry on first use, so the id must already be cataloged.
 * Transaction queries use the live recording manager while a recording is active and otherwise
 * read the transaction store in the Data folder; every change to the catalog map goes through
 * catalogLock.
 */
package com.obvelor.lisa.vse.recording;

import com.ca.sv.opaque.OpaqueTransactionsHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironmentImpl;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.TransactionStore;
import com.obvelor.util.DirectoryWatchI;
import com.obvelor.util.DirectoryWatcher;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the catalog of the VSE recordings found in the recording directory and watches
 * that directory for added and removed recordings.
 */
public class VSERecordingCatalog
        implements DirectoryWatchI, FileFilter {

    /**
     * Name of the project folder inside each recording folder; it is also passed as the project
     * name when ensureRecordingDirectory creates a new project.
     */
    @NonNls
    public static final String PROJECT_DIR = "Project";
    private static final Logger log = LoggerFactory.getLogger(VSERecordingCatalog.class.getName());

    /**
     * One thread, so restart tasks queued by buildCatalog run one after another in queue order;
     * shutdown stops it with shutdownNow.
     */
    private ExecutorService restartRecordingExec = Executors.newSingleThreadExecutor();

    private VirtualServiceEnvironmentImpl vse;
    private File recordingDirectory;
    /**
     * Keyed by recording id; insertion order is kept, so findEntry scans entries in the order they
     * were added.
     */
    private Map<String, VSRecordingCatalogEntry> catalog;
    /**
     * Held around every put and remove on the catalog map and around the snapshot and state
     * methods; released in finally blocks so an exception cannot leave it held.
     */
    private Lock catalogLock;
    private DirectoryWatcher watcher;
    /**
     * Handed out by getLock for the DirectoryWatchI contract; nothing in this class synchronizes
     * on it.
     */
    private Object watcherLock;



    /**
     * Creates recordingDirectory/recordingId if needed, then attaches a project to the entry if it
     * has none: it loads an existing Project folder, warns if a plain file named Project is in the
     * way, or otherwise creates and saves a new project. The directory is made before getEntry
     * runs, so an unknown id still leaves a folder behind and then throws
     * IllegalArgumentException. Once a project is attached, later calls skip the disk checks.
     */
    private File ensureRecordingDirectory(String recordingId) {

        File recordingDir =  new File(getRecordingDirectory(), recordingId);
        Rules.ensureDirectoryExists(recordingDir);

        VSRecordingCatalogEntry entry = getEntry(recordingId);
        Project project = entry.getProject();
        if (project == null) {
            File projectDir = new File(recordingDir, PROJECT_DIR);

            if (projectDir.exists() && projectDir.isDirectory()) {
                //Detected a saved VSE recording, now attempt to load the Project directory.
                project = ProjectManager.loadProject(projectDir);
                if (log.isWarnEnabled()) {
                    if (project == null) {
                        log.warn("Trouble loading project directory from " + projectDir.getAbsolutePath());
                    } else {
                        log.warn("loaded project from " + project.getAbsoluteProjectPath());
                    }
                }
            }

            else if (projectDir.exists() && ! projectDir.isDirectory()) {
                if (log.isWarnEnabled()) {
                    log.warn("Project must be a directory: " + recordingDir.getAbsolutePath());
                }
            }

            else {
                if (log.isTraceEnabled()) {
                    log.trace("Creating the Project directory in {}", recordingDir.getAbsolutePath());
                }
                // The name and parent path given here are the same two parts getProjectDirectory
                // joins, recordingDir plus PROJECT_DIR.
                project = ProjectManager.createNewProject(PROJECT_DIR, recordingDir.getAbsolutePath());
                if (project != null) {
                    // The version is set before the first save, so the saved project already
                    // carries V2.
                    project.setVersion(ProjectVersion.V2);
                    project.saveProject();
                }

                else if (log.isWarnEnabled()) {
                    log.warn("Trouble creating the project directory in " + recordingDir.getAbsolutePath());
                }
            }

            // Only a non-null project is stored, so after a failed load or create the entry stays
            // projectless and the next call through here tries again.
            if (project != null) {
                entry.setProject(project);
            }
        }

        return recordingDir;
    }



    /**
     * Every folder getter below goes through here, so asking for any sub-folder creates the
     * recording folder and attaches the project as a side effect; the returned sub-folder itself
     * is not created. For example, id r1 under recording directory D gives D/r1/Project.
     */
    public File getProjectDirectory(String recordingId) {
        return new File(ensureRecordingDirectory(recordingId), PROJECT_DIR);
    }

    public File getConfigDirectory(String recordingId) {
        return new File(getProjectDirectory(recordingId), "Configs");
    }

    public File getModelDirectory(String recordingId) {
        // The model, image and VRS folder names come from the ProjectManager singleton, not from
        // constants in this class.
        return new File(getProjectDirectory(recordingId), ProjectManager.getInstance().getVSModelDir());
    }

    public File getSIDirectory(String recordingId) {
        return new File(getProjectDirectory(recordingId), ProjectManager.getInstance().getVSImageDir());
    }

    public File getVRScenariosDirectory(String recordingId) {
        return new File(getProjectDirectory(recordingId), ProjectManager.getInstance().getVSVRSDir());
    }

    public File getDataDirectory(String recordingId) {
        return new File(getProjectDirectory(recordingId), "Data");
    }

    public File getKeystoreDirectory(String recordingId) {
        return new File(getDataDirectory(recordingId), "keystores");
    }

    /**
     * The transaction library lives directly in the Data folder, not in a sub-folder of it.
     */
    public File getTransactionLibraryDirectory(String recordingId) {
        return getDataDirectory(recordingId);
    }

    /**
     * Returns null when Data is not a directory; otherwise returns whatever
     * findDefaultTxnStoreInDir finds there.
     */
    public File getTransactionLibraryFile(String recordingId) {
        File dir = getTransactionLibraryDirectory(recordingId);
        if (! dir.isDirectory())
            return null;

        return TransactionStore.findDefaultTxnStoreInDir(dir);
    }

    /**
     * Builds recordingFolder/recordingId/Project/Data from strings, without a catalog lookup and
     * without creating folders; for example folder D and id r1 give D/r1/Project/Data. A null
     * argument throws IllegalArgumentException before anything is logged.
     */
    public static File getTransactionLibraryDirectory(File recordingFolder, String recordingId) {
        if (recordingFolder == null)
            throw new IllegalArgumentException("A null File handle for the recordingFolder was given.");

        if (recordingId == null)
            throw new IllegalArgumentException("A null recordingId was given.");

        log.debug("(getTransactionLibraryDirectory) recordingFolder: {}", recordingFolder.getAbsolutePath());
        log.debug("(getTransactionLibraryDirectory) recordingId    : {}", recordingId);

        String subdir = recordingId +
                "/" +
                PROJECT_DIR +
                "/" +
                "Data";

        File f = new File(recordingFolder, subdir);

        log.debug("(getTransactionLibraryDirectory) returning path: {}", f.getAbsolutePath());

        return f;
    }

    /**
     * Same rule as the instance version: null when the Data path is not a directory, otherwise the
     * default store found in it.
     */
    public static File getTransactionLibraryFile(File recordingFolder, String recordingId) {

        File dir = getTransactionLibraryDirectory(recordingFolder, recordingId);
        if (! dir.isDirectory())
            return null;

        return TransactionStore.findDefaultTxnStoreInDir(dir);
    }


    /**
     * Does not go through ensureRecordingDirectory, so this returns null until one of the folder
     * getters has attached a project; an unknown id throws IllegalArgumentException.
     */
    public Project getProject(String recordingId) {
        return getEntry(recordingId).getProject();
    }


    /**
     * accept lowercases the file name before matching, so a name ending in .VR2 is also taken as a
     * recording.
     */
    @NonNls
    public static final String RECORDING_EXT = ".vr2";


    /**
     * Order matters: the map and locks exist before buildCatalog fills the map and queues
     * restarts, and the watcher is made last, so its callbacks meet a filled catalog. An
     * IOException from buildCatalog is logged and construction goes on with whatever entries were
     * added.
     */
    public VSERecordingCatalog (VirtualServiceEnvironmentImpl vse, ServiceName serviceName) {
        this.vse = vse;
        recordingDirectory = Rules.getVseRecordingDirectory(serviceName);

        catalog = new LinkedHashMap<String, VSRecordingCatalogEntry>();
        catalogLock = new ReentrantLock();
        watcherLock = new Object();
        try {
            buildCatalog();
        } catch(IOException e) {
            log.error("Error attempting to build the recording catalog", e);
            e.printStackTrace();
        }

        watcher = new DirectoryWatcher(recordingDirectory, this, this);
    }

    /**
     * Matches against the snapshot from getRecordingNames, so names of edit-session entries never
     * match; the comparison is exact and case-sensitive.
     */
    public boolean hasName(String name) {
        for (String currentName : getRecordingNames()) {
            if (currentName.equals(name)) {
                return true;
            }
        }

        return false;
    } // hasName()


    /**
     * Characters rejected by StreamHelp are removed first, and any space left afterwards becomes
     * an underscore.
     */
    public static String cleanse(String name) {
        // replace spaces with underscore too.
        return StreamHelp.stripBadFileChars(name).replace(' ', '_');
    }


    public File getRecordingDirectory() {
        return recordingDirectory;
    }

    /**
     * Unlike the no-argument getter, this creates the recording folder and attaches the project,
     * and it throws for an unknown id.
     */
    public File getRecordingDirectory(String recordingId) {
        return ensureRecordingDirectory(recordingId);
    }


    /**
     * Builds a new set under the lock, so the caller can iterate it while the catalog changes;
     * edit-session entries are left out, and entries that share a name collapse into one element.
     */
    public Set<String> getRecordingNames() {
        catalogLock.lock();
        try {
            Set<String> set = new HashSet<String>(catalog.size());
            for (VSRecordingCatalogEntry entry : catalog.values()) {
                if (! entry.isForEditSession()) {
                    set.add(entry.getName());
                }
            }

            return set;
        }
        finally {
            catalogLock.unlock();
        }
    }


    /**
     * Same snapshot rule as getRecordingNames, but it collects ids, which are the map keys.
     */
    public Set<String> getRecordingIds() {
        catalogLock.lock();
        try {
            Set<String> set = new HashSet<String>(catalog.size());
            for (VSRecordingCatalogEntry entry : catalog.values()) {
                if (! entry.isForEditSession()) {
                    set.add(entry.getRecordingId());
                }
            }

            return set;
        }
        finally {
            catalogLock.unlock();
        }
    }

    
    /**
     * An unknown id throws IllegalArgumentException from getEntry; the lock is still released by
     * the finally block.
     */
    public VSRecordingCatalogEntry.State getState(String recordingId) {
        catalogLock.lock();
        try {
            VSRecordingCatalogEntry entry = getEntry(recordingId);
            return entry.getState();
        }
        finally {
            catalogLock.unlock();
        }
    }

    void setState(String recordingId, VSRecordingCatalogEntry.State newState) {
        catalogLock.lock();
        try {
            VSRecordingCatalogEntry entry = getEntry(recordingId);
            entry.setState(newState);
        }
        finally {
            catalogLock.unlock();
        }
    }

    /**
     * A plain map lookup that takes no lock.
     */
    public boolean hasEntry(String recordingId) {
        return catalog.containsKey(recordingId);
    }

    /**
     * Never returns null: an unknown id throws IllegalArgumentException whose message comes from
     * the module resources with the id as its argument.
     */
    public VSRecordingCatalogEntry getEntry(String recordingId) {
        VSRecordingCatalogEntry entry = catalog.get(recordingId);
        if (entry == null) {
            throw new IllegalArgumentException(
                    ModuleVSE.resources.get("vse.recording.VSERecordingCatalog.str.1",
                                            new String[] {recordingId}));
        }

        return entry;
    }


    /**
     * An existing entry keeps its identity and only gets new details. An unknown id gets a new
     * entry built from the details' JSON in the recording directory. Synchronized on this object,
     * and the map is read and changed under catalogLock.
     */
    public synchronized void updateEntry(String recordingId, VSRecordingDetails details) throws IOException {
        catalogLock.lock();
        try {
            if (hasEntry(recordingId)) {
                VSRecordingCatalogEntry entry = getEntry(recordingId);
                entry.setDetails(details);
            }
            else {
                // A new entry is built from the JSON of the given details, so details must not be
                // null.
                catalog.put(recordingId, VSRecordingCatalogEntry.create(details.asJsonString(false), getRecordingDirectory()));
            }
        }
        finally {
            catalogLock.unlock();
        }
    }



    /**
     * Linear scan that compares canonical paths, so relative or differently spelled paths to the
     * same file still match. An IOException on one entry is logged and the scan moves on; returns
     * null when nothing matches. Both callers hold catalogLock around it.
     */
    VSRecordingCatalogEntry findEntry(File recordingFile) {


        for (VSRecordingCatalogEntry entry : catalog.values()) {
            try {
                if (! recordingFile.getCanonicalPath().equals(entry.getRecordingFile().getCanonicalPath()))
                    continue;

                // found it
                return entry;
            } catch (IOException e) {
                log.error("Error searching VSE recording catalog" + e);
            }
        }

        return null;
    }


    /**
     * An entry with the same recording id replaces the old one.
     */
    public void addEntry(VSRecordingCatalogEntry entry) {
        catalogLock.lock();
        try {
            catalog.put(entry.getRecordingId(), entry);
        }
        finally {
            catalogLock.unlock();
        }
    }


    /**
     * The lookup comes first, so an unknown id throws before anything changes. Then the default
     * store is cleared with alsoDelete set to true, the active-recording record is dropped, the
     * map entry is removed, and the entry is destroyed last.
     */
    public void removeEntry(String recordingId) {
        catalogLock.lock();
        try {
            VSRecordingCatalogEntry entry = getEntry(recordingId);
            clearTransactionLibraryFileIfNeeded(recordingId, true);
            removeActiveRecording(recordingId);
            catalog.remove(recordingId);
            entry.destroy();
        }
        finally {
            catalogLock.unlock();
        }
    }


    /**
     * A file that fails to load is logged and skipped, so one bad file does not stop the rest of
     * the scan. Restarts are queued only after the loop, so every entry is in the map before any
     * restart task runs.
     */
    private void buildCatalog() throws IOException {
        List<String> autoStart = new ArrayList<String>();

        // Note: Only files with the RECORDING_EXT extension are included (see this.accept(File)).
        for (File file : recordingDirectory.listFiles(this)) {
            try {
                VSRecordingCatalogEntry entry = VSRecordingCatalogEntry.createDuringInit(file);
                addEntry(entry);
                // recordings saved in status 2 are restarted once the VSE is up
                if (entry.getState().getStatus() == VSRecordingCatalogEntry.STATUS_RECORDING) {
                    autoStart.add(entry.getRecordingId());
                }
            }
            catch (Exception e) {
                // Holds the path for the error message; the nested catch puts the first
                // exception's message in its place if even the path cannot be read.
                String fileInError = "";
                try {
                  fileInError = file.getAbsolutePath();
                }
                catch (Exception e2) {
                   fileInError = " (catalog entry name unavailable due to exception="+e.getMessage()+")";
                }
                log.error(
                    "Unable to build a catalog entry for catalog file "+fileInError,
                     e);
            }
        }

        // Only queues a task per id; the sessions start later on the executor thread.
        for (String id : autoStart) {
            spinUpRecording(id);
        }
    } // buildCatalog()


    /**
     * The task checks the environment status every 100 ms and calls startRecordingSession once the
     * status is STATUS_RUNNING. Any Throwable from the status check or the start ends the task
     * with an info log and no retry. With one executor thread, the next queued recording waits
     * until this task ends.
     */
    private void spinUpRecording(String recordingId) {
        restartRecordingExec.execute(new Runnable() {
            @Override
            public void run() {
                boolean done = false;
                while (! done) {
                    try {
                        Thread.sleep(100);
                        // wait until the VSE reports status 2 before starting the session
                        if (vse.getStatus() == VirtualServiceEnvironment.STATUS_RUNNING) {
                            vse.startRecordingSession(recordingId);
                            done = true;
                        }
                    }

                    catch (InterruptedException ignored) {}

                    catch (Throwable t) {
                        log.info("Unable to start Recording Session on startup: {}", t.getMessage());
                        done=true;
                    }
                }
            }
        });
    } // spinUpRecording()


    /**
     * The watcher is stopped first so no new callbacks arrive; shutdownNow then drops restart
     * tasks that have not started yet.
     */
    void shutdown() {
        watcher.stopWatching();
        restartRecordingExec.shutdownNow();
    }


    // ////////////////////////////////////////////////////////////////////////////////
    //
    // DirectoryWatchI
    //
    // ////////////////////////////////////////////////////////////////////////////////

    public void dirContentsChanged(List<String> added, List<String> changed, List<String> removed) {
        // The three lists are handled in order: added, then changed, then removed, and each name
        // is wrapped in a File as given.
        log.debug("(dirContentsChanged) VSE recording directory change detected");
        log.debug("(dirContentsChanged) new directory is {}", recordingDirectory.getAbsolutePath());

        for (String fileName : added) {
            handleNewFile(new File(fileName));
        }

        for (String fileName : changed) {
            handleFileUpdated(new File(fileName));
        }

        for (String fileName : removed) {
            handleFileRemoved(new File(fileName));
        }
    } // dirContentsChanged()


    /**
     * The lock is held only for the lookup and released before addRecording, so a file already in
     * the catalog is ignored. If adding fails in any way, the dropped file is deleted, and a
     * failed delete only logs a warning.
     */
    private void handleNewFile(File file) {
        if (log.isTraceEnabled())
            log.trace("(handleNewFile) VSE new recording detected: {}", file.getName());

        catalogLock.lock();
        try {
            VSRecordingCatalogEntry entry = findEntry(file);
            if (entry != null) {
                return;
            }
        }
        finally {
            catalogLock.unlock();
        }

        try {
            vse.addRecording(file);
        }
        catch(Throwable th) {
            log.error("Unable to add a new service via hot drop in our directory.  The file " +
                    file +
                    " will be deleted.", th);
            if (! file.delete()) {
                log.warn("--> The file could not be deleted.");
            }
        }
    } // handleNewFile()


    /**
     * Changes to a cataloged recording file do not update its entry.
     */
    private void handleFileUpdated(File file) {
        // nothing is done when a recording file changes
    } // handleFileUpdated()


    /**
     * A file not found in the catalog is ignored. The lock covers only the lookup, and removal
     * goes through vse.removeRecording outside it; a failure is logged and the catalog is not
     * touched here.
     */
    private void handleFileRemoved(File file) {
        log.debug("(handleFileRemoved) VSE recording removed: {}", file.getAbsolutePath());
        VSRecordingCatalogEntry entry = null;
        catalogLock.lock();
        try {
            entry = findEntry(file);
            if (entry == null) {
                return;
            }
        }
        finally {
            catalogLock.unlock();
        }

        try {
            log.debug("(handleFileRemoved) Removing recording {}", entry);
            vse.removeRecording(entry.getRecordingId());
            log.debug("(handleFileRemoved) Removed recording {}", entry);
        }
        catch(Throwable t) {
            log.error("Unable to remove the "+entry.getName()+" recording via hot undrop in our directory.", t);
        }
    } // handleFileRemoved()


    /**
     * Returns the monitor object made in the constructor; callers of DirectoryWatchI get the same
     * object every time.
     */
    public Object getLock() {
        return watcherLock;
    }



    // ////////////////////////////////////////////////////////////////////////////////
    //
    // FileFilter
    //
    // ////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean accept(File file) {

        // Both checks must pass: directories are rejected whatever their name, and only the
        // lowercased name is matched.
        String name = file.getName().toLowerCase();
        return file.isFile() && name.endsWith(RECORDING_EXT);
    }


    /**
     * Same two steps as cleanse, producing the same result for the same input.
     */
    public static String cleanseFileName(String name) {
        // replace spaces with underscore too.
        return StreamHelp.stripBadFileChars(name).replace(' ', '_');
    }



    /**
     * Keyed by the manager's recording id; kept apart from the catalog and not guarded by
     * catalogLock. Adding twice for one id keeps only the latest record.
     */
    private final HashMap<String, ActiveRecording> activeRecordings = new HashMap<String, ActiveRecording>();

    /**
     * The raw Future goes into the typed ActiveRecording field by unchecked conversion.
     */
    public void addActiveRecording(VSRecordingManager recordingMgr, Future future) {
        activeRecordings.put(recordingMgr.getRecordingId(), new ActiveRecording(future,recordingMgr));
    }

    public void removeActiveRecording(String recordingId) {
        activeRecordings.remove(recordingId);
    }

    public boolean isRecordingActive(String recordingId) {
        return activeRecordings.containsKey(recordingId);
    }

    /**
     * Returns null when the id has no active record.
     */
    public VSRecordingManager getRecordingManager(String recordingId) {
        if (isRecordingActive(recordingId)) {
            return activeRecordings.get(recordingId).getRecordingManager();
        }

        return null;
    }

    /**
     * Returns null when the id has no active record.
     */
    public Future<VSRecordingManagerResult> getFuture(String recordingId) {
        if (isRecordingActive(recordingId)) {
            return activeRecordings.get(recordingId).getRecordingFuture();
        }

        return null;
    }

    /**
     * Returns the list of transactions for a recording.
     * If the recording hasn't been loaded, then an empty list will be returned.
     * @param recordingId The recording ID to return the transactions for.
     * @return list of transaction
     * @throws java.io.IOException
     */
    public List<Transaction> getTransactionList(String recordingId, int startTxnIndex, int maxTxnCount, boolean applyDPH)
            throws IOException {
        // The entry's own details object is passed on unchanged; an unknown id throws before any
        // transaction is read.
        VSRecordingDetails recordingDetails = getEntry(recordingId).getDetails();
        return getTransactionsForRecordingId(recordingId, startTxnIndex, maxTxnCount, applyDPH, recordingDetails);
    } // getTransactionList()

    /**
     * Returns the list of transactions for a recording that might have different numbers of reqDPH and respDPH.
     * If the recording hasn't been loaded, then an empty list will be returned.
     * @param recordingId The recording ID to return the transactions for.
     * @param numRequestDPHToApply Integer - number of reqDPH being provided
     * @param numResponseDPHToApply  Integer - number of responseDPH being provided
     * @return list of transactions with numReqDPH and numResponseDPH applied
     * @throws java.io.IOException
     */
    public List<Transaction> getTransactionList(String recordingId, int startTxnIndex, int maxTxnCount, boolean applyDPH, Integer numRequestDPHToApply, Integer numResponseDPHToApply)
            throws IOException {
        // setAppliedDPH below is called on the copy, not on the details held by the entry.
        VSRecordingDetails recordingDetails = getEntry(recordingId).getDetails(); // get the real details
        VSRecordingDetails recordingDetailsCopy = recordingDetails.copy();  // copy them, then change dph
        List<DataProtocolConfig> newAppliedDPH = new ArrayList<DataProtocolConfig>();

        // Takes the first numRequestDPHToApply request handlers and then the first
        // numResponseDPHToApply response handlers, each capped at the list size; both Integer
        // counts are unboxed, so null throws. Example: with 3 request and 2 response handlers,
        // counts 5 and 1 give req0, req1, req2, resp0.
        for (int i=0; i < numRequestDPHToApply; i++) {
            if (i+1 <= recordingDetailsCopy.getRequestDPH().size())
                newAppliedDPH.add(recordingDetailsCopy.getRequestDPH().get(i));
        }
        for (int i=0; i < numResponseDPHToApply; i++) {
            if (i+1 <= recordingDetailsCopy.getResponseDPH().size())
                newAppliedDPH.add(recordingDetailsCopy.getResponseDPH().get(i));
        }
        recordingDetailsCopy.setAppliedDPH(newAppliedDPH);

        return getTransactionsForRecordingId(recordingId, startTxnIndex, maxTxnCount, applyDPH, recordingDetailsCopy);
    } // getTransactionList()


    /**
     * While a recording is active, its manager's live list is returned, and recordingDetails and
     * applyDPH are not used on that path. Otherwise the list is read from the default store with
     * the recording's project, or a new empty list is returned when there is no store.
     */
    private List<Transaction> getTransactionsForRecordingId(String recordingId, int startTxnIndex, int maxTxnCount, boolean applyDPH, VSRecordingDetails recordingDetails) {
        if (isRecordingActive(recordingId)) {
            return getRecordingManager(recordingId).getTransactionList(startTxnIndex, maxTxnCount);
        }
        else {
            File txStore = getTransactionLibraryFile(recordingId);
            if (txStore != null)
                return TransactionStore.getTransactionList(txStore, recordingDetails, applyDPH, getProject(recordingId), startTxnIndex, maxTxnCount);
            else
                return new ArrayList<Transaction>();
        }
    } // getTransactionsForRecordingId()

    /**
     * Returns a list of all transactions that might be clustered.
     * @param recordingId
     * @param startTxnIndex int - which txn to start at.
     * @param maxTxnCount int - how many txns to return, beginning at startIdx
     * @return List<Transaction>
     * @throws java.io.IOException
     */
    public List<Transaction> getODPTransactionList(String recordingId, int startTxnIndex, int maxTxnCount) throws IOException {
        // Details are fetched first, so an unknown id throws even when the recording is active.
        // The active path returns the live list, not clustered data.
        VSRecordingDetails recordingDetails = getEntry(recordingId).getDetails();
        if (isRecordingActive(recordingId)) {
            return getRecordingManager(recordingId).getTransactionList(startTxnIndex, maxTxnCount);
        }
        else {
            File txStore = getTransactionLibraryFile(recordingId);
            if (txStore != null)
                return OpaqueTransactionsHelper.getODPTransactionList(txStore, startTxnIndex, maxTxnCount, recordingDetails);
            else
                return new ArrayList<Transaction>();
        }
    } // getODPTransactionList()

    /**
     * Returns a list of the first transactions in clusters of ODP transactions.
     * @param recordingId The recording ID to return the transactions for.
     * @param numClusters int - number of clusters to return.
     * @return list of transactions
     * @throws java.io.IOException
     */
    public List<Transaction> getODPClusterList(String recordingId, int numClusters) throws IOException {
        VSRecordingDetails recordingDetails = getEntry(recordingId).getDetails();
        if (isRecordingActive(recordingId)) {
            // For an active recording, numClusters is used as a plain count of transactions from
            // index 0.
            return getRecordingManager(recordingId).getTransactionList(0, numClusters);
        }
        else {
            File txStore = getTransactionLibraryFile(recordingId);
            if (txStore != null)
                return OpaqueTransactionsHelper.getODPClusterList(txStore, numClusters, recordingDetails);
            else
                return new ArrayList<Transaction>();
        }
    } // getODPClusterList()

    /**
     * Returns a list of transactions that belong to a particular ODP cluster.
     * @param recordingId
     * @param clusterId The id of the cluster to get transactions for.
     * @return list of transactions in the cluster.
     * @throws java.io.IOException
     */
    public List<Transaction> getODPClusterTransactionList(String recordingId, String clusterId)
            throws IOException {
        // An active recording returns its first 10 transactions and clusterId is not used.
        // Otherwise the Data directory, not a store file, goes to the helper with no check that it
        // exists.
        VSRecordingDetails recordingDetails = getEntry(recordingId).getDetails();

        return isRecordingActive(recordingId) ?
                getRecordingManager(recordingId).getTransactionList(0, 10) :
                OpaqueTransactionsHelper.getODPClusterTransactionList(getTransactionLibraryDirectory(recordingId), clusterId, recordingDetails);
    } // getODPClusterTransactionList()


    /**
     * An active recording is cleared through its manager. Otherwise the traffic file named after
     * the recording's details name, not its id, is deleted from Data; for example name orders
     * gives .../Project/Data/orders.xml. The default store is then cleared but not deleted.
     */
    public void clearTransactionList(String recordingId) throws IOException {
        if (isRecordingActive(recordingId)) {
            getRecordingManager(recordingId).clearTransactionList();
        }
        else {
            VSRecordingDetails recordingDetails = getEntry(recordingId).getDetails();
            File trafficFile = new File(getDataDirectory(recordingId).getCanonicalPath(), recordingDetails.getName() + ".xml");
            if (trafficFile.exists()) {
                trafficFile.delete();
            }

            clearTransactionLibraryFileIfNeeded(recordingId, false);
        }
    }

    /**
     * Clears out the Transaction data within the default transaction store file, if need be.
     *
     * @param recordingId The recording to clear the default transaction store for.
     */
    public void clearTransactionLibraryFileIfNeeded(String recordingId, boolean alsoDelete) {

        // Does nothing when there is no Data directory or no default store in it.
        File txStore = getTransactionLibraryFile(recordingId);
        if (txStore != null) {
            TransactionStore.clearTransactionFile(txStore, alsoDelete);
        }
    }


    /**
     * Pairs the future of a running recording with its manager; both fields are final and set once
     * in the constructor.
     */
    private class ActiveRecording {
        private final Future<VSRecordingManagerResult> recordingFuture;
        private final VSRecordingManager recordingManager;

        public ActiveRecording(Future<VSRecordingManagerResult> recordingFuture, VSRecordingManager recordingManager) {
            this.recordingFuture = recordingFuture;
            this.recordingManager = recordingManager;
        }

        public Future<VSRecordingManagerResult> getRecordingFuture() {
            return recordingFuture;
        }

        public VSRecordingManager getRecordingManager() {
            return recordingManager;
        }
    }

} // class VSERecordingCatalog
