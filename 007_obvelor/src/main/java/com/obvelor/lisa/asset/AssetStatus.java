package com.obvelor.lisa.asset;

/**
 * The state of an open asset instance in an {@link AssetRuntime}.
 */
public enum AssetStatus {
    /**
     * The instance is being opened.
     */
    OPENING,
    /**
     * The instance is open and idle.
     */
    OPEN,
    /**
     * The instance is open and in use.
     */
    ACTIVE,
    /**
     * The instance is going from in use to idle.
     */
    INACTIVATING,
    /**
     * The instance is being closed.
     */
    CLOSING,
    /**
     * The instance is closed.
     */
    CLOSED,
    /**
     * The asset's error handler is working on an error of the instance.
     */
    ERROR_HANDLING,
    /**
     * The instance had an error and waits for a retry.
     */
    ERROR_WAITING,
    /**
     * The instance failed.
     */
    ERROR;
}
