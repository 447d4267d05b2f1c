// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

public class TibrvException extends Exception {

    public TibrvException(String message) {
        super(message);
    }
}
