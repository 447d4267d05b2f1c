/*
 * Declares the controls and state queries of a model run, including restaging a bundle file.
 */
package com.ca.l2w.gui;

import com.obvelor.lisa.coordinator.Coordinator;

import java.io.File;

public interface ModelRun {
    void startRun();

    void stopRun();

    boolean close();

    void restageMarFile(File marBundle) throws Exception;

    boolean isStopped();

    boolean isRunning();

    boolean isReady();

    Coordinator getCoordinator();

    /**
     * Both listener methods default to doing nothing.
     */
    default void addEventListener(ModelRunEventListener eventListener) {
    }

    default void removeEventListener(ModelRunEventListener eventListener) {
    }
}
