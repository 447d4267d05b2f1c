package com.obvelor.util;

import java.util.List;

/**
 * Receiver of the changes a {@link DirectoryWatcher} finds in its directory.
 */
public interface DirectoryWatchI {

    /**
     * @return the object the watcher synchronizes on while it scans and reports
     */
    Object getLock();

    /**
     * Called with the absolute paths of the files added, changed and removed since the last scan.
     */
    void dirContentsChanged(List<String> added, List<String> changed, List<String> removed);
}
