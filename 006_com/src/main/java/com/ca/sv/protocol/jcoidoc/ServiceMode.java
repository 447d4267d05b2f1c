/*
 * Three listener modes, each carrying a display string from getName that differs from the
 * constant's own name.
 */
package com.ca.sv.protocol.jcoidoc;

/**
 * State for IDoc listener
 */
public enum  ServiceMode {
    RECORDING("Recording"),
    PLAYBACK("Playback"),
    LIVE_INVOCATION("LiveInvocation");

    private String name;

    ServiceMode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
