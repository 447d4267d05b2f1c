package com.obvelor.lisa.swing.server.utils;

import com.obvelor.lisa.swing.server.exceptions.ServerRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Runs an external process from a command array, environment and working directory, collecting
 * its standard output and error.
 */
public class ProcessStarter {

    /**
     * Told when the process started by execAsync has ended.
     */
    public interface ProcessTerminatedCallback {
        void processTerminated(boolean processWasDestroyed);
    }

    private String[] cmdarray;
    private String[] envp;
    private File dir;

    private volatile Process process;
    private volatile boolean destroyed;
    private final StringBuffer stdout = new StringBuffer();
    private final StringBuffer stderr = new StringBuffer();

    public String[] getCmdarray() {
        return cmdarray;
    }

    public void setCmdarray(String[] cmdarray) {
        this.cmdarray = cmdarray;
    }

    public String[] getEnvp() {
        return envp;
    }

    public void setEnvp(String[] envp) {
        this.envp = envp;
    }

    public File getDir() {
        return dir;
    }

    public void setDir(File dir) {
        this.dir = dir;
    }

    public boolean isValidDir() {
        return dir == null || dir.isDirectory();
    }

    /**
     * Runs the process and waits for it; returns its exit value.
     */
    public int exec() {
        Thread[] readers = start();
        try {
            int exitValue = process.waitFor();
            for (Thread reader : readers) {
                reader.join();
            }
            return exitValue;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ServerRuntimeException("Interrupted waiting for the process.", e);
        }
    }

    public void execAsync() {
        execAsync(null);
    }

    public void execAsync(final ProcessTerminatedCallback processTerminatedCallback) {
        final Thread[] readers = start();
        final Process started = process;
        Thread waiter = new Thread("ProcessStarter wait") {
            public void run() {
                try {
                    started.waitFor();
                    for (Thread reader : readers) {
                        reader.join();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (ProcessStarter.this) {
                    ProcessStarter.this.notifyAll();
                }
                if (processTerminatedCallback != null) {
                    processTerminatedCallback.processTerminated(destroyed);
                }
            }
        };
        waiter.setDaemon(true);
        waiter.start();
    }

    private Thread[] start() {
        stdout.setLength(0);
        stderr.setLength(0);
        destroyed = false;
        try {
            process = Runtime.getRuntime().exec(cmdarray, envp, isValidDir() ? dir : null);
        } catch (IOException e) {
            throw new ServerRuntimeException("Couldn't start the process.", e);
        }
        return new Thread[] { read(process.getInputStream(), stdout), read(process.getErrorStream(), stderr) };
    }

    private static Thread read(final InputStream in, final StringBuffer buf) {
        Thread t = new Thread("ProcessStarter stream") {
            public void run() {
                char[] chars = new char[4096];
                try (Reader reader = new InputStreamReader(in)) {
                    int n;
                    while ((n = reader.read(chars)) != -1) {
                        buf.append(chars, 0, n);
                    }
                } catch (IOException e) {
                    // the process has gone
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return t;
    }

    public boolean isProcessExecuting() {
        Process p = process;
        return p != null && p.isAlive();
    }

    public void destroyProcess() {
        Process p = process;
        if (p != null) {
            destroyed = true;
            p.destroy();
            try {
                p.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public String getStdout() {
        return stdout.toString();
    }

    public String getStderr() {
        return stderr.toString();
    }
}
