package com.obvelor.lisa.testing;

import com.obvelor.lisa.coordinator.Coordinator;

import java.rmi.RemoteException;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ends the audited test once it has run for the given number of seconds (0: no limit).
 */
public class RunForTerm extends MonitorTerm {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(RunForTerm.class);

    private int seconds;

    public RunForTerm(int seconds) {
        this.seconds = seconds;
    }

    public int getSeconds() {
        return seconds;
    }

    @Override
    public void setCoordinator(final Coordinator coordinator) {
        super.setCoordinator(coordinator);
        if (coordinator == null || seconds <= 0) {
            return;
        }
        Timer timer = new Timer("Audit run for " + seconds + "s", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    coordinator.endTest(false);
                } catch (RemoteException e) {
                    log.warn("Could not end the test after " + seconds + " seconds", e);
                }
            }
        }, seconds * 1000L);
    }

    @Override
    public String getFailMessage() {
        return "Run for " + seconds + " seconds";
    }

    @Override
    public String toString() {
        return getFailMessage();
    }
}
