/*
 * Mutable record of one emulator launch: port, adb device serial, the OS process, running and
 * ready flags, exit code, captured stderr lines and the throwable that ended it. It has no locking
 * of its own; the emulator starter shown reads and writes it only while synchronized on the
 * instance, and also waits and notifies on it. clear() resets every field, so one object can be
 * reused for each launch attempt.
 */
package com.obvelor.lisa.mobile.android.impl;

import com.obvelor.lisa.mobile.android.AndroidEmulatorProcess;

import java.util.ArrayList;
import java.util.List;

public class AndroidEmulatorProcessImpl implements AndroidEmulatorProcess {
    
    private Throwable cause;
    
    private String device;
    
    private int exitCode;
    
    private int port;
    
    private Process process;
    
    private boolean ready;
    
    private boolean running;
    
    private List<String> stderr;
    
    public AndroidEmulatorProcessImpl() {
        clear();
    }
    
    @Override
    public void clear() {
        cause = null;
        
        device = null;
        
        // The -1 values for exit code and port mean not yet set; both the constructor and each
        // reset go through clear().
        exitCode = -1;
        
        port = -1;
        
        process = null;
        
        ready = false;
        
        running = false;
        
        // Each reset creates a new list; getStderr hands out this same list, so lines appended
        // through it land here directly.
        stderr = new ArrayList<>();
    }
    
    @Override
    public Throwable getCause() {
        return cause;
    }
    
    @Override
    public String getDevice() {
        return device;
    }
    
    @Override
    public int getExitCode() {
        return exitCode;
    }
    
    @Override
    public int getPort() {
        return port;
    }
    
    @Override
    public Process getProcess() {
        return process;
    }
    
    @Override
    public List<String> getStderr() {
        return stderr;
    }
    
    @Override
    public boolean isReady() {
        return ready;
    }
    
    @Override
    public boolean isRunning() {
        return running;
    }
    
    @Override
    public void setCause(Throwable cause) {
        this.cause = cause;
    }
    
    @Override
    public void setDevice(String device) {
        this.device = device;
    }
    
    @Override
    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }
    
    @Override
    public void setPort(int port) {
        this.port = port;
    }
    
    @Override
    public void setProcess(Process process) {
        this.process = process;
    }
    
    @Override
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    
    @Override
    public void setRunning(boolean running) {
        this.running = running;
    }
    
    @Override
    public void setStderr(List<String> stderr) {
        this.stderr = stderr;
    }
    
}
