package com.obvelor.util;

import java.io.Serializable;

/**
 * A store of named values kept for the user's session (last paths, prefill entries and the like).
 */
public interface ISessionState {

    /**
     * @return the value stored under the key, or null
     */
    Object getObjectFromState(String key);

    /**
     * Stores the value under the key.
     */
    void putObjectInState(String key, Serializable value);
}
