/*
 * Launches an Android emulator for a named AVD and blocks until it has fully booted, retrying on a
 * fresh port with a restarted adb server when an attempt fails. Each attempt starts the emulator
 * process, then runs up to four threads that share the AndroidEmulatorProcess as both state holder
 * and lock. One thread walks the boot checks, one drains stderr and records the exit, one checks
 * after a minute that adb still knows the device, and one watches for cancellation. Any of them
 * may call notifyAll to wake the waiting caller, which decides from the running and ready flags
 * whether to return, retry or give up.
 */
package com.obvelor.lisa.mobile.android.impl;

import com.obvelor.lisa.mobile.android.Android;
import com.obvelor.lisa.mobile.android.AndroidConstants;
import com.obvelor.lisa.mobile.android.AndroidEmulator;
import com.obvelor.lisa.mobile.android.AndroidEmulatorProcess;
import com.obvelor.lisa.mobile.android.AndroidSdkException;
import com.obvelor.lisa.mobile.utils.ProcessUtils;
import com.obvelor.lisa.mobile.utils.progress.ProgressMonitor;
import com.obvelor.lisa.mobile.utils.progress.ProgressMonitorUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AndroidEmulatorImpl implements AndroidEmulator {
    
    private static final Log LOGGER = LogFactory.getLog(AndroidEmulatorImpl.class);
    
    /**
     * Total progress units that one startup reports: the six step increments below add up to
     * 1+1+3+2+1+1 = 9.
     */
    public static final int WORK_COUNT = 9;
    
    /**
     * Once this is set, every startAndWait call restarts the adb server before launching; an
     * attempt that fails and leads to a retry sets it for good.
     */
    private AtomicBoolean alwaysRestartAdbServer = new AtomicBoolean(false);
    
    public boolean isAlwaysRestartAdbServer() {
        return alwaysRestartAdbServer.get();
    }
    
    /**
     * Kills and then restarts the adb server through the SDK's adb wrapper, passing the same
     * timeout to each step.
     */
    protected void restartAdbServer(long timeoutValue, TimeUnit timeoutUnit) throws AndroidSdkException {
        LOGGER.debug("restartAdbServer: begin");
        
        LOGGER.warn("Restarting adb server...");
        
        Android.INSTANCE.getSdk().getAdb().killServer(timeoutValue, timeoutUnit);
        
        Android.INSTANCE.getSdk().getAdb().startServer(timeoutValue, timeoutUnit);
        
        LOGGER.debug("restartAdbServer: end");
    }
    
    public void setAlwaysRestartAdbServer(boolean value) {
        alwaysRestartAdbServer.set(value);
    }
    
    /**
     * Synchronized on the instance, so at most one startup runs per AndroidEmulatorImpl. If
     * retries is zero, the loop never runs and the final check throws.
     */
    @Override
    public synchronized AndroidEmulatorProcess startAndWait(String avd, long timeoutValue, TimeUnit timeoutUnit, int retries, ProgressMonitor progressMonitor)
                    throws AndroidSdkException {
        LOGGER.debug("startAndWait: begin");
        
        if (alwaysRestartAdbServer.get()) {
            restartAdbServer(timeoutValue, timeoutUnit);
        }
        
        // One process object spans every attempt: clear() resets it at the start of each attempt,
        // and the same object is returned on success.
        final AndroidEmulatorProcess emulator = new AndroidEmulatorProcessImpl();
        
        final List<Integer> worked = new ArrayList<>();
        
        // Progress targets are absolute, offset from the monitor's current worked value: with crt
        // 10 the list becomes 11, 12, 15, 17, 18, 19, for port found, process started, device
        // online, dev.bootcomplete, sys.boot_completed and pm path android.
        int crt = (progressMonitor == null) ? 0 : progressMonitor.getWorked();
        
        int count = 0;
        
        //  Progress values reported after each step.
        worked.add(crt + (++count));
        
        worked.add(crt + (++count));
        
        worked.add(crt + (count += 3));
        
        worked.add(crt + (count += 2));
        
        worked.add(crt + (++count));
        
        worked.add(crt + (++count));
        
        boolean keepTrying = true;
        
        int attempt = 0;
        
        while (keepTrying && attempt < retries) {
            final List<Thread> monitoringThreads = new ArrayList<>();
            
            int port = 0;
            
            // The emulator lock is held while the new attempt is reset and filled in, so a stderr
            // thread left over from an earlier attempt cannot interleave with clear() and
            // setProcess.
            synchronized (emulator) {
                ProgressMonitorUtils.subTask(progressMonitor, "Finding an available port...");
                
                // Always searches from 5554 with a one-minute adb timeout, whatever timeout the
                // caller passed.
                port = Android.INSTANCE.getSdk().getAdb().findAvailablePort(5554, 1, TimeUnit.MINUTES);
                
                emulator.clear();
                
                emulator.setPort(port);
                
                ProgressMonitorUtils.setWorked(progressMonitor, worked.get(0));
                
                //  
                //  Start the emulator.
                //  
                ProgressMonitorUtils.subTask(progressMonitor, "Starting process...");
                
                final String emulatorCmd = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.EMULATOR);
                
                // The console port also forms the adb serial, so the device name set below is
                // emulator- plus this same port.
                final ProcessBuilder processBuilder = new ProcessBuilder(emulatorCmd, "-avd", avd, "-port", "" + emulator.getPort(),
                                "-no-boot-anim");
                
                processBuilder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
                
                try {
                    emulator.setProcess(processBuilder.start());
                    
                    emulator.setRunning(true);
                    
                    emulator.setDevice("emulator-" + port);
                    
                    ProgressMonitorUtils.setWorked(progressMonitor, worked.get(1));
                } catch (IOException e) {
                    throw new AndroidSdkException("The process cannot be started", e);
                }
            }
            
            final String device = emulator.getDevice();
            
            //  
            //  Begin running monitoring threads.
            //  
            monitoringThreads.add(new Thread("monitorReady") {
                @Override
                public void run() {
                    LOGGER.debug("run: begin");
                    
                    Throwable cause = null;
                    
                    try {
                        ProgressMonitorUtils.subTask(progressMonitor, "Waiting for device...");
                        
                        // The checks run in a fixed order: adb must see the device, then
                        // dev.bootcomplete and sys.boot_completed must read 1, then pm path
                        // android must print a package: line. A false result from any check
                        // becomes an AndroidSdkException, so it is recorded as the cause.
                        if (!Android.INSTANCE.getSdk().getAdb().waitForDevice(device, timeoutValue, timeoutUnit)) {
                            throw new AndroidSdkException("A timeout occurred while waiting for device");
                        }
                        
                        ProgressMonitorUtils.setWorked(progressMonitor, worked.get(2));
                        
                        String adbCmd = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ADB);
                        
                        ProgressMonitorUtils.subTask(progressMonitor, "Waiting for boot sequence to complete...");
                        
                        if (!ProcessUtils.runRepeatedlyUntil(ProcessUtils.testOutputEqualToOneOf("1"), timeoutValue, timeoutUnit, adbCmd, "-s", device,
                                        "shell", "getprop", "dev.bootcomplete")) {
                            throw new AndroidSdkException("dev.bootcomplete");
                        }
                        
                        ProgressMonitorUtils.setWorked(progressMonitor, worked.get(3));
                        
                        if (!ProcessUtils.runRepeatedlyUntil(ProcessUtils.testOutputEqualToOneOf("1"), timeoutValue, timeoutUnit, adbCmd, "-s", device,
                                        "shell", "getprop", "sys.boot_completed")) {
                            throw new AndroidSdkException("sys.boot_completed");
                        }
                        
                        ProgressMonitorUtils.setWorked(progressMonitor, worked.get(4));
                        
                        if (!ProcessUtils.runRepeatedlyUntil(ProcessUtils.testOutputStartsWith("package:"), timeoutValue, timeoutUnit, adbCmd, "-s",
                                        device, "shell", "pm", "path", "android")) {
                            throw new AndroidSdkException("pm path android");
                        }
                        
                        ProgressMonitorUtils.setWorked(progressMonitor, worked.get(5));
                    } catch (InterruptedException | IOException e) {
                        //  
                        //  Note that InterruptedException will be thrown when interrupted.  The other
                        //  exceptions are fatal, but we'll allow the emulator to be destroyed by the
                        //  monitorAlive thread.
                        //  
                        cause = e;
                    } catch (AndroidSdkException e) {
                        //  
                        //  We're just going to give up and kill the emulator at this point if we get
                        //  a bad output.
                        //  
                        cause = e;
                    }
                    
                    synchronized (emulator) {
                        //  
                        //  If interrupted, do not notify.  The only time we notify is if we completed
                        //  or an error occurred and the emulator is still running.
                        //  
                        
                        if ((!(cause instanceof InterruptedException)) && emulator.isRunning()) {
                            // Ready is true only when every check passed; a failure still wakes
                            // the main thread, which sees running but not ready, destroys the
                            // process and retries.
                            emulator.setReady(cause == null);
                            
                            //  IMPORTANT: Set the cause before calling notifyAll.
                            emulator.setCause(cause);
                            
                            emulator.notifyAll();
                        } else {
                            LOGGER.debug("run: interrupted", cause);
                        }
                    }
                    
                    LOGGER.debug("run: end");
                }
            });
            
            // Kept so the alive thread can compare it with emulator.getProcess(): after a retry
            // replaces the process, a thread from the old attempt stops adding stderr lines and
            // does not mark the new emulator as stopped.
            final Process process = emulator.getProcess();
            
            // Stderr must be drained or the emulator can block once the pipe buffer fills; stdout
            // is discarded.
            final BufferedReader br = new BufferedReader(new InputStreamReader(emulator.getProcess().getErrorStream()));
            
            monitoringThreads.add(new Thread("monitorAlive") {
                @Override
                public void run() {
                    LOGGER.debug("run: begin");
                    
                    Throwable cause = null;
                    
                    int exitCode = -1;
                    
                    try {
                        String line = null;
                        
                        // Reading continues until the process closes stderr, usually when it exits
                        // or is destroyed; only then is waitFor reached.
                        while ((line = br.readLine()) != null) {
                            synchronized (emulator) {
                                if (emulator.getProcess() == process) {
                                    emulator.getStderr().add(line);
                                }
                            }
                        }
                    } catch (IOException e) {
                        cause = e;
                    }
                    
                    try {
                        // The exit code is stored only when waitFor returns normally; an interrupt
                        // leaves cause as an InterruptedException, and the block below then leaves
                        // the emulator untouched.
                        exitCode = process.waitFor();
                    } catch (InterruptedException e) {
                        cause = e;
                    }
                    
                    synchronized (emulator) {
                        //  
                        //  If interrupted, do not notify.  The only time we notify is if we completed
                        //  or an error occurred and the emulator is still running.
                        //  
                        if ((!(cause instanceof InterruptedException)) && emulator.isRunning() && (emulator.getProcess() == process)) {
                            // An exit while the main thread is waiting wakes it with running
                            // false, which counts as a failed attempt; the exit code and any
                            // stderr read error are left for the caller.
                            emulator.setRunning(false);
                            
                            emulator.setExitCode(exitCode);
                            
                            //  IMPORTANT: Set the cause before calling notifyAll.
                            emulator.setCause(cause);
                            
                            emulator.notifyAll();
                        } else {
                            LOGGER.debug("run: interrupted", cause);
                        }
                    }
                    
                    LOGGER.debug("run: end");
                }
            });
            
            monitoringThreads.add(new Thread("monitorAdbServer") {
                @Override
                public void run() {
                    LOGGER.debug("run: begin");
                    
                    try {
                        //  Wait 1 minute before starting.
                        Thread.sleep(TimeUnit.MINUTES.toMillis(1));
                        
                        String adbCmd = Android.INSTANCE.getSdk().getCmd(AndroidConstants.Cmd.ADB);
                        
                        LOGGER.debug("run: slept 1 minute");
                        
                        //  
                        //  If it doesn't know the device, something has happened with the
                        //  adb server.
                        //  
                        ProcessUtils.Result result = ProcessUtils.run(timeoutValue, timeoutUnit, adbCmd, "-s", device, "get-state");
                        
                        // Any output other than offline, bootloader or device is taken to mean
                        // that the adb server has lost the emulator.
                        if (!ProcessUtils.testOutputEqualToOneOf("offline", "bootloader", "device").apply(result)) {
                            //  Now verify that it is still running and we 
                            //  are still waiting for it to be ready.
                            
                            synchronized (emulator) {
                                if (emulator.isRunning()) {
                                    LOGGER.warn(String.format("The adb server does not know about %s, restarting", device));
                                    
                                    //  If we notify, the main thread will see that
                                    //  the emulator is no longer ready and kill it.
                                    emulator.notifyAll();
                                }
                            }
                        }
                    } catch (AndroidSdkException | InterruptedException | IOException e) {
                        //  Interrupted.
                        LOGGER.debug("run: interrupted", e);
                    }
                    
                    LOGGER.debug("run: end");
                }
            });
            
            //  
            //  If a progress monitor is specified, start a thread
            //  to check if canceled is set.
            //  
            if (progressMonitor != null) {
                // Without a progress monitor there is nothing to cancel, so this thread is not
                // created and only three threads run.
                monitoringThreads.add(new Thread("monitorCancel") {
                    @Override
                    public void run() {
                        LOGGER.debug("run: begin");
                        
                        try {
                            boolean canceled = false;
                            
                            do {
                                //  Wait 1 second before starting/repeating.
                                Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                                
                                canceled = false;
                                
                                synchronized (progressMonitor) {
                                    // The cancel flag is polled once a second under the monitor's
                                    // own lock, the same lock the main thread takes after it
                                    // wakes.
                                    canceled = progressMonitor.isCanceled();
                                }
                            } while (!canceled);
                            
                            //  Now verify that it is still running and we 
                            //  are still waiting for it to be ready.
                            
                            synchronized (emulator) {
                                if (emulator.isRunning()) {
                                    //  If we notify, the main thread will see that
                                    //  the emulator is no longer ready and kill it.
                                    emulator.notifyAll();
                                }
                            }
                        } catch (InterruptedException e) {
                            //  Interrupted.
                            LOGGER.debug("run: interrupted", e);
                        }
                        
                        LOGGER.debug("run: end");
                    }
                });
            }
            
            //  
            //  Start the threads and wait for the emulator to be ready.
            //  
            
            for (Thread t : monitoringThreads) {
                t.start();
            }
            
            synchronized (emulator) {
                try {
                    // Any notifyAll from a monitoring thread ends this wait early; otherwise it
                    // lasts for the caller's timeout. Under Object.wait, a timeout that converts
                    // to 0 ms waits until notified, with no time limit.
                    emulator.wait(TimeUnit.MILLISECONDS.convert(timeoutValue, timeoutUnit));
                    
                    boolean canceled = false;
                    
                    if (progressMonitor != null) {
                        synchronized (progressMonitor) {
                            canceled = progressMonitor.isCanceled();
                        }
                    }
                    
                    // Retries unless the emulator is both running and ready or the monitor was
                    // canceled, so a wake from the adb monitor counts as failure.
                    keepTrying = !canceled && !(emulator.isRunning() && emulator.isReady());
                } catch (InterruptedException ignore) {
                    //  Interrupted.  Finish the monitoring threads
                    //  without attempting another startup.
                    keepTrying = false;
                }
                
                //  Terminate the monitoring threads.
                for (Thread t : monitoringThreads) {
                    // Interrupts every thread of this attempt that is still alive. The sleeps in
                    // the adb and cancel threads end at once, and the ready and alive threads skip
                    // their notification when the interrupt surfaces as an InterruptedException.
                    if ((t != null) && t.isAlive()) {
                        t.interrupt();
                    }
                }
                
                // A process that is running but never became ready is destroyed, whether the cause
                // was a timeout, a failed check, the adb-server warning or cancellation; a ready
                // emulator is left running for the caller.
                if (emulator.isRunning() && (!emulator.isReady()) && (emulator.getProcess() != null)) {
                    //  Destroy the process.
                    emulator.getProcess().destroy();
                }
                
                //  If we are going to try again, restart the adb server.
                if (keepTrying && attempt < retries - 1) {
                    restartAdbServer(timeoutValue, timeoutUnit);
                    
                    //  From now on, restart the adb server before each start.
                    alwaysRestartAdbServer.set(true);
                }
                
                // Counting here means retries is the total number of launches, not the number of
                // extra launches after the first.
                ++attempt;
            }
        }
        
        synchronized (emulator) {
            // Success requires the last attempt's emulator to be both running and ready, whatever
            // ended the loop; exhausted retries or a cancelled, unfinished boot surface here as an
            // exception.
            if ((!emulator.isRunning()) || (!emulator.isReady())) {
                throw new AndroidSdkException("Cannot start the emulator or the emulator is not ready.");
            }
        }
        
        LOGGER.debug(String.format("startAndWait: end, returning %s", emulator));
        
        return emulator;
    }
    
    @Override
    public synchronized void stop(AndroidEmulatorProcess emulator, long timeoutValue, TimeUnit timeoutUnit, ProgressMonitor progressMonitor) {
        //  Does nothing.
    }
    
}
