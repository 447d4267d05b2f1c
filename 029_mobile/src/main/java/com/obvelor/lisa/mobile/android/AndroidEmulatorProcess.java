/*
 * Mutable state of one emulator run, passed from AndroidEmulator.startAndWait to stop: whether it
 * is running and ready, its OS process and port, and how it ended.
 */
package com.obvelor.lisa.mobile.android;

import java.util.List;

public interface AndroidEmulatorProcess {
    boolean isReady();

    void setReady(boolean ready);

    boolean isRunning();

    void setRunning(boolean running);

    Process getProcess();

    void setProcess(Process process);

    String getDevice();

    void setDevice(String device);

    int getPort();

    void setPort(int port);

    int getExitCode();

    void setExitCode(int exitCode);

    Throwable getCause();

    void setCause(Throwable cause);

    List<String> getStderr();

    void setStderr(List<String> stderr);

    void clear();
}
