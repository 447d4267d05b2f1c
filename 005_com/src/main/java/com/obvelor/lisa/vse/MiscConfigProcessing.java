/*
 * Hook that lets an implementer apply extra processing to recording details.
 */
package com.obvelor.lisa.vse;

public interface MiscConfigProcessing {
    void miscProcessing(VSRecordingDetails details);
}
