package com.obvelor.lisa.vse.stateful.protocol.appc.packet;

/**
 * Message direction.
 */
public enum SNAEEDirection {

    /**
     * Direction: forward.
     */
    FORWARD,
    /**
     * Direction: backward.
     */
    BACKWARD
}
