package com.obvelor.lisa.api.annotations.asset.payload;

/**
 * Enumeration to specify the various Lisa-specific uses of a PayloadClass.
 */
public enum PayloadClassUsage {
    /**
     * The payload class is offered at the top of the payload selection.
     */
    SELECT_TOP,
    /**
     * The payload class is offered when a specific payload type is asked for.
     */
    SELECT_SPECIFIC,
    /**
     * The payload class is offered for inline payloads.
     */
    SELECT_INLINE,
    /**
     * The payload class is offered where a path payload is selected.
     */
    SELECT_PATH,
    /**
     * The payload class is offered in virtual service images.
     */
    SELECT_VSI,
    /**
     * The payload type can be detected from content.
     */
    AUTODETECT,
    /**
     * The payload can be converted to and from other payloads.
     */
    CONVERTIBLE,
    /**
     * The payload can be ported to another system.
     */
    PORTABLE,
    /**
     * The payload class is available for use, but still in an experimental state.
     */
    EXPERIMENTAL;
}
