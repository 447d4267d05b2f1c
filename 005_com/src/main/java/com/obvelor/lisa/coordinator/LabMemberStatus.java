package com.obvelor.lisa.coordinator;

/**
 * Whether the server program of a lab member is up.
 */
public enum LabMemberStatus {
    /** The member's server program is not (yet) up. */
    Stopped,
    /** The member's server program is up and answers. */
    Running
}
