/*
 * Merges each DetectionTask's returned entries into one shared results list, adding an entry only
 * if no equal entry is already present; handleFailure does nothing.
 */
package com.obvelor.lisa.vse.stateful.detection.tasks;

import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.vse.stateful.detection.DetectedEntry;

import java.util.List;

/**
 * Detection task completer
 *
 */
public class DetectionTaskCompleter extends TaskCompleter<DetectionTask, List<DetectedEntry>> {

    private List<DetectedEntry> results;

    /**
     * Constructor
     *
     * @param task task
     * @param results list the detected entries are collected into
     */
    public DetectionTaskCompleter(DetectionTask task, List<DetectedEntry> results) {
        super(task);
        this.results = results;
    }

    @Override
    protected void complete(List<DetectedEntry> detectedEntries) {
        for (DetectedEntry entry: detectedEntries) {
            // contains relies on DetectedEntry.equals and scans the whole list, so duplicates
            // within a batch or across batches are dropped.
            if (!results.contains(entry)) results.add(entry);
        }
    }

    protected void handleFailure(Throwable t) {
    }
}
