package com.obvelor.lisa.remote.vse;

/**
 * An object graph is larger than the agent may serialize for VSE.
 */
public class VSESizeExceededException extends VSEException {
    private static final long serialVersionUID = 1L;

    public VSESizeExceededException(String className, Throwable cause) {
        super("Serialized form of " + className + " exceeds the maximum size", cause);
    }
}
