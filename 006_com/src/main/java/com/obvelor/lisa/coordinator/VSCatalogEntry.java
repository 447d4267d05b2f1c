package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.tracking.TrackingStorage;

import java.io.File;

/**
 * A single entry in the VSE service catalog.
 */
public final class VSCatalogEntry {

    /** Copyright notice. */
    @NonNls
    public static final String copyrightNotice = "Copyright 2017 Example Vendor. All rights reserved";

    /* are we handling execution mode/concurrency? */
    private static final boolean REMEMBER_EXECUTION_MODE =
        "true".equalsIgnoreCase(System.getProperty("lisa.vse.remember.execution.mode", "false"));

    /**
     * This names the service.  The public name could be different if there are conflicts.
     * You will need to find the ModelArchiveInfo (with name in it) to get the public name.
     * @see com.obvelor.lisa.model.mar.ModelArchiveInfo#getName()
     */
    private String name;

    /**
     * The base name for storage.
     */
    private String baseName;

    /**
     * The file where the archive will be stored.
     */
    private File archiveFile;

    /**
     * The model archive of this service.
     */
    private ModelArchive archive;

    /**
     * The current state.
     */
    private State state;

    /**
     * Restart the service automatically.
     */
    private boolean autoRestart;

    /**
     * The mode to run this when executing.
     */
    private String executionMode;

    /**
     * The capacity of the service.  null means the default capacity.
     */
    private String capacity;

    /**
     * The think time scale.
     */
    private String thinkScale;

    /**
     * The group tag to use, or null otherwise.
     */
    private String groupTagOverride;

    /**
     * Flag to indicate whether we've learned something.
     */
    private boolean weLearnedSomething;

    /** The tracker for stateful model images. */
    private TrackingStorage trackingStorage;

    /**
     * Create an entry for a model archive.
     * @param name the name for the model archive
     * @param archive the archive to start with.
     */
    public VSCatalogEntry(String name, ModelArchive archive) {
        // The archive must be set before setInfoFromArchive, which reads its deployment parameters
        // and derives baseName.
        this.name = name;
        this.archive = archive;
        state = State.DOWN;
        setInfoFromArchive();
        weLearnedSomething = false; // learning is off by default.
        trackingStorage = null; // no tracking storage.
    }

    /**
     * Internal constructor, which takes a catalog line.
     * @param dir is the directory from which this service is being loaded.  This is needed because
     * the storage form of the catalog entry does not specify a full directory name.
     * @param catalogLine is a line in the catalog
     */
    VSCatalogEntry(File dir, String catalogLine) {

        // Catalog line format:
        // "<marFile>=<STATE>[:<mode>],<capacity>,<thinkScale>,<groupTag>,<autoRestart>,<name>[,<learned>]",
        // the form asStorageString writes.
        int equals = catalogLine.indexOf('=');

        // No '=' or an empty file name leaves name null, which readCatalog treats as "skip this
        // line".
        if (equals <= 0) {
            this.name = null;

            return;
        }

        String[] justTheRest = catalogLine.substring(equals + 1).split(",");

        // Fewer than six fields cannot supply the name, so the line is rejected the same way.
        if (justTheRest.length < 6) {
            this.name = null;

            return;
        }

        try {
            String stateName = justTheRest[0].trim();
            int colon = stateName.indexOf(':');
            if (colon >= 0) {
                // The mode is kept only when REMEMBER_EXECUTION_MODE is on; otherwise the setter
                // stores null.
                setExecutionModeOverride(stateName.substring(colon + 1));
                stateName = stateName.substring(0, colon);
            }

            this.archiveFile = new File(dir, catalogLine.substring(0, equals).trim());
            this.archive = new ModelArchive(archiveFile);
            // valueOf throws on an unknown state, which the catch below turns into a rejected
            // line.
            this.state = State.valueOf(stateName);
            // Read the archive defaults first so the catalog values below override capacity, think
            // scale and group tag.
            setInfoFromArchive();
            // An empty field means no override and is stored as null, matching how asStorageString
            // writes null as empty.
            this.capacity = (justTheRest[1].trim().length() == 0) ? null : justTheRest[1].trim();
            this.thinkScale = (justTheRest[2].trim().length() == 0) ? null : justTheRest[2].trim();
            this.groupTagOverride = (justTheRest[3].trim().length() == 0) ? null : justTheRest[3].trim();
            // Not trimmed, so " true" reads as false; asStorageString never writes a space there.
            this.autoRestart = "true".equalsIgnoreCase(justTheRest[4]);
            this.name = justTheRest[5].trim();

            // The seventh field is optional; asStorageString writes ",true" only when learning
            // happened.
            if (justTheRest.length > 6) {
                this.weLearnedSomething = "true".equalsIgnoreCase(justTheRest[6]);
            }

        }
        catch (Throwable t) {
            // boom - some format error from the line.
            // A null name tells readCatalog to drop this entry; its files are left in place.
            this.name = null;
        }

        trackingStorage = null; // no tracking storage.
    }

    /**
     * Set deployment values from the archive.
     */
    private void setInfoFromArchive() {
        ModelArchiveInfo mai = archive.getMARInfo();
        String autoRestartArg = mai.getDeploymentParameter("AutoRestart");
        baseName = mai.getDeploymentParameter("PrimaryAsset");
        groupTagOverride = mai.getDeploymentParameter("GroupTag");
        capacity = mai.getDeploymentParameter("ConcurrentCapacity");
        thinkScale = mai.getDeploymentParameter("ThinkTimePercent");

        // Strips the directory and extension, e.g. "dir/my.svc.vsm" gives "my.svc", since x is
        // just past the last slash and y is the last dot.
        int x = baseName.lastIndexOf('/') + 1;
        int y = baseName.lastIndexOf('.');
        // Without a dot in the file part the name runs to its end, e.g. "model" stays "model".
        if (y < x) {
            y = baseName.length();
        }
        baseName = baseName.substring(x, y);
        autoRestart = "true".equalsIgnoreCase(autoRestartArg);
    }

    /**
     * Get our name.
     * @return the name
     */
    String getName() {
        return this.name;
    }

    /**
     * Get the base name of this entry, which is the model name.  It excludes any extension from the name.
     * @return the base name
     */
    String getBaseName() {
        return baseName;
    }

    /**
     * Get the model archive we're wrapping.
     * @return the ModelArchive
     */
    ModelArchive getModelArchive() {
        return this.archive;
    }

    /**
     * Get the current state.
     * @return the State
     */
    State getState() {
        return this.state;
    }

    /**
     * Set the state.
     * @param newState we are now in
     */
    void setState(State newState) {
        if (newState == null) {
            throw new NullPointerException(ModuleVSE.resources.get("autogen.coordinator.VSCatalogEntry.str.0" ));
        }
        this.state = newState;

        // Moving to DOWN closes tracking storage, creating it first if needed, so archiveFile must
        // be set by then.
        if (state == State.DOWN) {
            getTrackingStorage().close(); // close any stateful stuff.
        }
    }

    /**
     * Flag for auto-restart setting
     * @return the setting
     */
    boolean isAutoRestart() {
        return this.autoRestart;
    }

    /**
     * Set the auto restart enabled flag.
     * @param autoRestart the flag
     */
    public void setAutoRestartEnabled(boolean autoRestart) {
        this.autoRestart = autoRestart;
    }

    /**
     * Get the execution override.
     * @return the override
     */
    String getExecutionModeOverride() {
        // With the property off the override always reads as null, so it is never written to the
        // catalog.
        return REMEMBER_EXECUTION_MODE ? executionMode : null;
    }

    /**
     * Set the execution override.
     * @param executionMode the mode
     */
    void setExecutionModeOverride(String executionMode) {
        this.executionMode = REMEMBER_EXECUTION_MODE ? executionMode : null;
    }

    /**
     * Get the capacity override, or null if no override.
     * @return the capacity
     */
    String getCapacityOverride() {
        return this.capacity;
    }

    /**
     * Set the capacity override.
     * @param newCapacity the value
     */
    void setCapacityOverride(String newCapacity) {
        this.capacity = newCapacity;
    }

    /**
     * Get the think time scale override.
     * @return the scale
     */
    String getThinkScaleOverride() {
        return this.thinkScale;
    }

    /**
     * Override the group tag if we need to.
     * @return the group tag override, or an empty string if none.
     */
    String getGroupTagOverride() {
        // Returns "" rather than null so callers need no null check; the field itself stays null
        // for "no override".
        return (groupTagOverride != null) ? groupTagOverride : "";
    }

    /**
     * Set the group tag override.
     * @param override to use
     */
    void setGroupTagOverride(String override) {
        this.groupTagOverride = override;
    }

    /**
     * Set the think time scale.  Null means ignore.
     * @param thinkScale the scale to use
     */
    void setThinkScaleOverride(String thinkScale) {
        this.thinkScale = thinkScale;
    }

    /**
     * getWeLearnedSomething
     * @return the weLearnedSomething
     */
    public boolean isWeLearnedSomething() {
        return weLearnedSomething;
    }

    /**
     * setWeLearnedSomething
     * @param weLearnedSomething the weLearnedSomething to set
     */
    public void setWeLearnedSomething(boolean weLearnedSomething) {
        this.weLearnedSomething = weLearnedSomething;
    }

    /**
     * Save the underlying model archive.
     * @param marFile the mar file we are saving
     */
    void saveArchive(File marFile) {
        archive.writeModelArchive(marFile);
        // The file is recorded only after the write returns, so a failed write leaves the old
        // location.
        setArchiveFile(marFile);
    }

    /**
     * Get the archive file.
     * @return the archive file
     */
    File getArchiveFile() {
        return archiveFile;
    }

    /**
     * Set the archive file name.
     * @param archiveFile the archive file
     */
    void setArchiveFile(File archiveFile) {
        this.archiveFile = archiveFile;
    }

    /**
     * Lazy creation of the storage directory.
     * @return the storage
     */
    synchronized TrackingStorage getTrackingStorage() {

        if (trackingStorage == null) {
            // Storage lives beside the archive as "<marName>.tracking", e.g. "a.mar" gives
            // "a.mar.tracking".
            String dirName = "" + archiveFile.getName() + ".tracking";
            trackingStorage = new TrackingStorage(new File(archiveFile.getParentFile(), dirName));
        }
        return trackingStorage;
    }

    /**
     * Safely change the model archive, using the catalog to reflect the change.
     * @param archiveX is the archive to start using
     * @param save should operate as an update method or not
     */
    synchronized void startUsingModelArchive(ModelArchive archiveX, boolean save) {
        this.archive = archiveX;
        // New archive defaults replace the old ones before the overrides below are cleared.
        setInfoFromArchive();
        if (save) {
            archiveX.writeModelArchive(archiveFile);
        }

        // Catalog overrides and the learned flag belong to the old archive, so they are reset.
        capacity = null; // reset old parms.
        thinkScale = null;
        weLearnedSomething = false;

        if (trackingStorage != null) {
            // Old tracking data is for the previous model; it is destroyed and recreated lazily on
            // next use.
            trackingStorage.destroy();
            trackingStorage = null;
        }
    }

    /**
     * Generate a catalog file line for this service
     * @return the line
     */
    String asStorageString() {
        StringBuilder sb = new StringBuilder();
        // Must stay in step with the catalog-line constructor: field order, empty for null,
        // optional ":mode" and trailing ",true".
        sb.append(archiveFile.getName()).append('=').append(state);

        if (getExecutionModeOverride() != null) {
            sb.append(':').append(getExecutionModeOverride());
        }
        sb.append(',');

        if (capacity != null) {
            sb.append(capacity);
        }
        sb.append(',');

        if (thinkScale != null) {
            sb.append(thinkScale);
        }
        sb.append(',');

        if (groupTagOverride != null) {
            sb.append(groupTagOverride);
        }

        // A comma inside name or any override would shift fields when the line is read back.
        sb.append(',').append(autoRestart).append(',').append(name);
        if (weLearnedSomething) {
            sb.append(",true");
        }

        return sb.toString();
    }

    /**
     * Discard this from the environment.  We do make sure we "try" to remove the service.
     */
    void destroy() {
        int trys = 3;

        // getTrackingStorage creates storage if none exists, so destroy always has something to
        // act on.
        getTrackingStorage().destroy();

        // At most three delete attempts, 25 ms apart; a file that still will not go is left, and
        // the entry is marked DEAD regardless.
        while ((trys-- > 0) && archiveFile.isFile() && !archiveFile.delete()) {
            // wait a little before trying the delete again.
            try {
                Thread.sleep(25);
            }
            catch (InterruptedException ie) {
            }
        }

        this.archive = null;
        this.state = State.DEAD;
    }

    /**
     * Possible states.
     */
    enum State {
        /** This service is up and available to be called. */
        UP(ModuleVSE.resources.get("vse.state.up")),
        /** This service is down. */
        DOWN(ModuleVSE.resources.get("vse.state.down")),
        /** This service was totally killed off. */
        DEAD(ModuleVSE.resources.get("vse.state.dead"));

        private String name;

        /**
         * Create one with this name
         * @param name is the name
         */
        State(String name) {
            this.name = name;
        }

        /**
         * Get the name.
         * @return the name.
         */
        public String getName() {
            return name;
        }
    }

    @Override
    public String toString() {
        return ModuleVSE.resources.get("autogen.coordinator.VSCatalogEntry.str.1",
                                 new Object[] { name, baseName, archiveFile, archive, state, autoRestart, executionMode,
                                                groupTagOverride, capacity, thinkScale, trackingStorage });
    }
}
