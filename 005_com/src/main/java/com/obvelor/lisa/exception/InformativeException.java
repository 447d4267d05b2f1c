package com.obvelor.lisa.exception;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * An exception whose message is meant for the user as it is (no stack trace is shown). The
 * message is a resource key, resolved with its substitutions when the exception is made.
 */
public class InformativeException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String key;

    public InformativeException(String key, Throwable cause, String[] substitutions) {
        super(ModuleLegacy.resources.get(key, substitutions == null ? new String[0] : substitutions), cause);
        this.key = key;
    }

    public InformativeException(String key, Throwable cause) {
        this(key, cause, null);
    }

    public String getKey() {
        return key;
    }
}
