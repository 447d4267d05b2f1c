package com.obvelor.lisa.vse.recording;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvelor.lisa.vse.VSRecordingDetails;

import org.junit.jupiter.api.Test;

/**
 * A catalog entry resolves the status its details carry to a state and writes it back.
 */
public class VSRecordingCatalogEntryTest {

    @Test
    void startingStatusResolvesToAState() {
        VSRecordingDetails details = new VSRecordingDetails();
        details.setStatus(VSRecordingCatalogEntry.STATUS_STARTING);

        VSRecordingCatalogEntry entry = VSRecordingCatalogEntry.create(details);

        assertEquals(VSRecordingCatalogEntry.STATUS_STARTING, entry.getState().getStatus());
        assertEquals(VSRecordingCatalogEntry.STATUS_STARTING, entry.getDetails().getStatus());
    }
}
