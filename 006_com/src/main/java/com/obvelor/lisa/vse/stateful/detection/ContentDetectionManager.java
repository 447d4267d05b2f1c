package com.obvelor.lisa.vse.stateful.detection;

import com.ca.sv.vsbuilder.DataProtocolContainer;
import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;

/**
 * The ContentDetectionManager is designed to streamline content detection independent
 * of where the data is coming from. For example, when content is being detected from
 * recording, the data is coming from the recording session in SV-Studio or the CLI. When
 * a Virtual Service is being recorded, the TransportProtocol in question can be thought
 * of as a recording session, in which the ContentDetectionManager is still used.
 */
public interface ContentDetectionManager {

    //**************************************//
    // ContentDetectionManager Control Flow //
    //**************************************//

    void addRequestForConsideration(Request request);

    /**
     * Each response of a transaction is offered separately, after its request.
     */
    void addResponseForConsideration(Response response);

    void startProcessing();

    void stopProcessing();

    /**
     * Unlike stopProcessing, pending tasks are cancelled rather than completed.
     */
    void stopProcessingNow();

    /**
     * Discards detected entries and detector state so a new run starts empty.
     */
    void resetState();

    /**
     * Applies detected handlers to the container; implementations may stop processing first so all
     * results are in.
     */
    void saveResultsToTransportProtocol(DataProtocolContainer dpContainer);


    /**
     * Returns the configuration detected for the given handler, or null when it was not detected.
     */
    DataProtocolConfiguration findRequestSideDetectedDPHConfig(DPHInfo dph);

    DataProtocolConfiguration findResponseSideDetectedDPHConfig(DPHInfo dph);

}
