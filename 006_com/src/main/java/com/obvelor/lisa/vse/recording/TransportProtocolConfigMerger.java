package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

/**
 * Implemented by transport config classes that can copy a live transport's settings into recording
 * details.
 */
public interface TransportProtocolConfigMerger {

    /**
     * Merges the <param>aTransportProtocol</param> configuration into <param>anVSRecordingDetails</param> configuration
     * @param aTransportProtocol The Recording Transport Protocol object that needs to be taken care of
     * @param anVSRecordingDetails The Recording Details object that needs to be affected
     */
    void doMerger(TransportProtocol aTransportProtocol, VSRecordingDetails anVSRecordingDetails);

    /**
     * helper method that is a useful to generalise some of assignments from the TransportProtocol to
     * TransportProtocolConfig.
     * @param atc   The receiver of the TransportProtocol configuration
     * @param aTransportProtocol    The Recording Transport Protocol object
     */
    default void mergeToTransportProtocolConfig(TransportProtocolConfig atc, TransportProtocol aTransportProtocol) {
        // A null transport or transport config leaves atc untouched.
        if (aTransportProtocol != null && aTransportProtocol.getConfig() != null) {
            // Boolean parsing gives true only for "true" in any case; anything else, null
            // included, sets false.
            atc.setDeidentifyTxn(new Boolean(aTransportProtocol.getConfig().getDesensitizeUnparsed()));
            atc.setStatelessTxns(new Boolean(aTransportProtocol.getConfig().getAllAreStatelessUnparsed()));
        }
    }
}
