package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

/**
 * SNA-EE port type.
 */
public enum SNAEEPortType {

    /**
     * Signal port type.
     */
    SIGNAL,
    /**
     * Network port type.
     */
    NETWORK,
    /**
     * Low port type.
     */
    LOW,
    /**
     * Medium port type.
     */
    MEDIUM,
    /**
     * High port type.
     */
    HIGH
}
