/*
 * Pairs a detection candidate with the configuration detected for it, and exposes the pair's first
 * and second values through named getters.
 */
package com.obvelor.lisa.vse.stateful.detection;

import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.util.types.ImmutablePair;

public class DetectedEntry extends ImmutablePair<DPHInfo, DataProtocolConfiguration> {

    public DetectedEntry(DPHInfo dphInfo, DataProtocolConfiguration detectedConfig) {
        super(dphInfo, detectedConfig);
    }

    public DPHInfo getDPHInfo() { return getOne(); }

    public DataProtocolConfiguration getDetectedConfig() { return getTwo(); }
}
