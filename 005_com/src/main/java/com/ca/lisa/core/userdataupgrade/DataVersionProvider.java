package com.ca.lisa.core.userdataupgrade;

import com.obvelor.lisa.test.Environment;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Data version provider class
 */
public class DataVersionProvider {
    /**
     * Comparator to compare the version from file to the current version
     */
    private final VersionComparator versionComparator;

    /**
     * Constructor
     */
    public DataVersionProvider() {
        this.versionComparator = new VersionComparator();
    }

    /**
     * Checks whether the version file present in the data directory is matching devtest version
     *
     * @return true if the version file is upto date, else return false
     */
    public boolean isUptoDate() {
        try {
            // read() never returns null, so the null check only matters for the version.
            DataVersion dataVersion = new DataVersion(Environment.getAppDataDir()).read();
            if (dataVersion == null || dataVersion.getVersion() == null) {
                return false;
            }
            // Only an exact match under the comparator counts as up to date. Both an older and a
            // newer data version return false.
            return versionComparator.compare(dataVersion.getVersion(), Environment.getVersionNumber()) == 0;
        } catch (Exception e) {
            DataVersionProvider.cat.error("Error While reading data directory version", e);
            return false;
        }
    }

    /**
     * Updates the data directory version file with current application version
     */
    public void updateDataVersionFile() {
        try {
            new DataVersion(Environment.getAppDataDir(), Environment.getVersionNumber()).write();
        } catch (IOException e) {
            // A failed write is only logged, so the next isUptoDate call will still report false.
            DataVersionProvider.cat.error("Error While writing data directory version", e);
        }
    }

    private static final Log cat = LogFactory.getLog(DataVersionProvider.class.getName());
}
