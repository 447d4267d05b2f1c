package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TransactionLicensingManager;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.metrics.VSEMetrics;
import com.obvelor.lisa.vse.stateful.LicenseEnforcer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import com.obvelor.lisa.test.TestEvent;

/**
 * Counts VSE transactions for licensing, and gates the processing speed
 * when the license does not allow load.
 */
public class VSETransactionLicensingManager implements TransactionLicensingManager {

    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(VSETransactionLicensingManager.class.getName());
    /**
     * last gating point.
     */
    static Long vsGatingLast = null;

    /**
     * How often can you perform a transaction.
     */
    private static final long GATE_INTERVAL = Environment.isL2w() ? 200L : 100L;

    /**
     * Originating environment.
     */
    private VSETransactionCounter coordinator;

    /**
     * Simple constructor
     * @param coordinatorX is where the transactions are logged
     */
    public VSETransactionLicensingManager(VSETransactionCounter coordinatorX) {
        coordinator = coordinatorX;
    }

    /**
     * We were asked to loop this time around.
     * If we are ending, we totally reset the execution.
     *
     * @param exec The TestExec that the event occurred in
     * @param ending - true if we are bailing -- so they can actually properly cleanup.
     */
    public void onTestLooping(TestExec exec, boolean ending) {
        if (log.isDebugEnabled()) {
            log.debug("onTestLooping , ending=" + ending);
        }

        // Closes off the per-request metrics so each looped request is recorded once.
        RequestMetricInfo rmi = (RequestMetricInfo) exec.getStateObject("lisa.vse.request.metric.info");
        if (rmi != null) {
            rmi.requestComplete(0);
            VSEMetrics.recordMetric(rmi);
            exec.removeState("lisa.vse.request.metric.info");
        }

        /* if we did a complete request, do some accounting */
        Boolean wasRequestReceived = (Boolean) exec.getStateValue("lisa.vse.stateful.request.received");
        // Counts only loops that actually received a request, and clears the marker so it is not
        // counted twice.
        if (wasRequestReceived != null && wasRequestReceived) {
            coordinator.bumpTransactionCount();
            LicenseEnforcer.incrementTransactionCount();
            exec.removeState("lisa.vse.stateful.request.received"); // remove the call marker
        }

        // On a normal loop history is reset so the next request starts fresh; on ending it is left
        // for cleanup.
        if (!ending) {
            exec.clearModelExecHistory(); // we allow loops, but we reset
        }
        exec.raiseEvent(TestEvent.EVENT_VS_TRANSACTION_FINISHED, ModuleVSE.resources.get("autogen.coordinator.VSETransactionLicensingManager.str.0"), (ending) ? "Ending" : ModuleVSE.resources.get("autogen.coordinator.VSETransactionLicensingManager.str.1"));

        // Throttling applies only when the license disallows load.
        if (!FeatureMatrix.canVseDoLoad()) {
            gateVSE();
        }

    }

    /**
     * This will delay a specified period of time if we haven't performed the operation within the time limit.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL_SLEEP_WITH_LOCK_HELD", justification = "Yes, findbugs, I did a Thread.sleep() in a synchronized method on purpose.")
    private static synchronized void gateVSE() {
        // Static and synchronized, so the pace is shared by every thread and instance; the sleep
        // holds the lock so callers queue one at a time.
        long now = System.currentTimeMillis();
        if (vsGatingLast == null) {
            // The first call is treated as already due, so it never waits.
            vsGatingLast = now - GATE_INTERVAL - 1;
        }

        long nextMinTime = vsGatingLast + GATE_INTERVAL;
        // If more than two intervals behind (e.g. interval 100, 350 ms late), skip the backlog
        // instead of letting a burst run unthrottled.
        if (now - nextMinTime > (GATE_INTERVAL * 2)) {
            nextMinTime = now - 1; // catch up if we've fallen far behind
        }

        if (now < nextMinTime) {
            try {
                log.warn("Transaction processing speed is being gated due to licensing restrictions.");
                Thread.sleep(nextMinTime - now);
            }
            catch (InterruptedException ie) { /* */
            }
        }

        // Stores the slot just used, so calls advance one interval apart, e.g. 100 ms.
        vsGatingLast = nextMinTime;
    }
}
