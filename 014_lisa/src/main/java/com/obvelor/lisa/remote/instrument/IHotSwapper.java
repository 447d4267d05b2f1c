package com.obvelor.lisa.remote.instrument;

/**
 * Changes the bytecode of loaded classes: adds interceptions and virtualizations, or swaps in
 * new bytecode.
 */
public interface IHotSwapper {

    void intercept(String className, String method, String signature);

    void intercept(String dispatcher, String className, String method, String signature);

    void virtualize(String className);

    /** Drops the virtualize rule of the class, so it is no longer virtualized when it loads. */
    default void unvirtualize(String className) {
        Rules.getVirtualizes().remove(className);
    }

    void virtualizeOneMethod(String className, String method, String signature);

    void hotSwap(String className, String method, String signature, String bcBefore, String bcAfter);

    void fastTrack();

    void fastReset();
}
