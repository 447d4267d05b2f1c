package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.vse.VSRecordingDetails;

/**
 * Responsible for merging the configuration properties from different
 * sources and setting into the VSRecordingDetails
 */
public interface RecordingDetailsMerger {
    /**
     * May return a different object than the one passed in; callers must use the returned details.
     */
    public abstract VSRecordingDetails doMerge(VSRecordingDetails anVSRecordingDetails, Object mergeWith);
}
