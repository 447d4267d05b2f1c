package com.obvelor.lisa.vse.stateful.protocol;

/**
 * How a protocol's request operations are validated. Possible values are: <ul> <li> {@link #NONE}: no request operation values are offered
 * </li> <li> {@link #FIXED}: a closed list of values supplied by the protocol </li> <li> {@link #OPEN}: a list of suggestions that also
 * allows any value to be entered </li> </ul>
 */
public enum RequestOperationValidationStyle {
    /**
     * Do not show a combo box for request operation values.
     */
    NONE,

    /**
     * A field whose list comes from the plugin, and cannot be changed.
     */
    FIXED,

    /**
     * A open-ended field with a dropdown that can fill the list.
     */
    OPEN;
}
