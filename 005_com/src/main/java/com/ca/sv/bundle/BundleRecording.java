/*
 * Serializable result of a recording: its id, the number of transactions captured and the errors
 * reported.
 */
package com.ca.sv.bundle;

import com.ca.sv.recorder.RecordingError;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BundleRecording implements Serializable {
    private static final long serialVersionUID = -7782785383497171287L;

    private String recordingId;
    private int transactionCount;
    private List<RecordingError> errors = new ArrayList<>();

    public BundleRecording(String recordingId, int transactionCount, List<RecordingError> errors) {
        this.recordingId = recordingId;
        this.transactionCount = transactionCount;
        // Replaces the empty-list initializer with the given list as is, so the caller's list is
        // shared and a null argument leaves errors null.
        this.errors = errors;
    }

    public String getRecordingId() {
        return recordingId;
    }

    public int getTransactionCount() {
        return transactionCount;
    }

    public List<RecordingError> getErrors() {
        return errors;
    }
}
