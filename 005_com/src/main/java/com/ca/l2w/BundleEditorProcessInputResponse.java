/*
 * Collects the names of files that failed and of files that were processed, as two lists that
 * callers fill through the getters.
 */
package com.ca.l2w;

import java.util.ArrayList;
import java.util.List;

public class BundleEditorProcessInputResponse {

    private List<String> failedFiles;
    private List<String> processedFiles;

    public List<String> getFailedFiles() {
        // The list is created on first use, so the getter never returns null and a caller's
        // additions go into this stored list.
        if (failedFiles == null) {
            failedFiles = new ArrayList<>();
        }

        return failedFiles;
    }

    public List<String> getProcessedFiles() {
        if (processedFiles == null) {
            processedFiles = new ArrayList<>();
        }

        return processedFiles;
    }
}
