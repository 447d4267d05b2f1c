package com.obvelor.lisa.vse.stateful.protocol.pcap;

import com.obvelor.lisa.vse.stateful.protocol.InputStreamConsumer;

/**
 * <p>
 * Specialized {@link InputStreamConsumer} for PCAP-originated flows.
 * </p>
 */
public interface PCAPInputStreamConsumer extends InputStreamConsumer {

    /**
     * Host of the PCAP flow being consumed.
     */
    String getHost();

    /**
     * Port of the PCAP flow being consumed.
     */
    int getPort();
    
}
