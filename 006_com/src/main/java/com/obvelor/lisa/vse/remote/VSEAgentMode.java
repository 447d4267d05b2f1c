package com.obvelor.lisa.vse.remote;

/**
 * What a remote agent does with the traffic it sees: records it for the VSE, lets the VSE answer
 * it, or passes it through untouched.
 */
public enum VSEAgentMode {
    RECORD,
    PLAYBACK,
    PASSTHROUGH
}
