/*
 * Base class for detectors that each test a request or response body for one kind of content, with
 * a per-instance cap on how many payloads are examined. Callers go through detect, which checks
 * the cap through the subclass hooks and then delegates to payloadMatches. matchAll requires every
 * detector in a list to match, and matchAny collects the detectors that do.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors;

import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * An abstract content detector. It has one test method that, given a BodyCarrier, determines whether 
 * this object matches the requested content type.
 *
 */
public abstract class ContentDetector {
    private static final Logger log = LoggerFactory.getLogger(ContentDetector.class);
    /**
     * Shared cap, read once when the class loads; subclasses can replace it by overriding
     * numberOfTransactionsToProcess.
     */
    private static final int MAX_TRANSACTIONS = Rules.getDefaultTransactionLimitForDetection();
    /**
     * Payloads examined since construction or the last reset; once it reaches the cap, detect
     * returns false without calling payloadMatches.
     */
    private int transactionCount = 0;

    /**
     * Returns null here; a subclass that builds a configuration while matching overrides this to
     * hand it back.
     */
    public DataProtocolConfiguration getDetectedConfig(){
        return null;
    }

    public void reset() {
        this.transactionCount = 0;
    }

    public boolean detect(BodyCarrier payload) {
        if(this.transactionCount >= numberOfTransactionsToProcess()){
            return false;
        }
        boolean result = payloadMatches(payload);
        // The count rises whether or not the payload matched, so with a cap of 3 the fourth call
        // returns false even if all three earlier calls failed to match.
        if (limitTransactionsProcessed()) {
            this.transactionCount++;
        }
        return result;
    }

    /**
     * A subclass returning false examines payloads without limit, because the counter then never
     * advances.
     */
    protected boolean limitTransactionsProcessed() {
        return true;
    }

    protected int numberOfTransactionsToProcess() {
        return MAX_TRANSACTIONS;
    }

    protected abstract boolean payloadMatches(BodyCarrier payload);

    public static boolean matchAll(BodyCarrier payload, List<ContentDetector> detectors) {
        // Stays false for an empty list, so no detectors means no match.
        boolean result = false;
        try {
            for (ContentDetector detector : detectors) {
                // can short-circuit the evaluation as soon as any detector does not match
                result = detector.detect(payload);

                // The first failing detector ends the loop, so later detectors are not called and
                // their counters do not advance.
                if (!result) {
                    log.debug("No matching detector found (in list: {}) for payload: {}", detectors, payload);
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception from a detector is logged with the payload and the list, then rethrown
            // as an unchecked exception.
            String msg = ModuleVSE.resources.get("contentDetection.ContentDetector.err", new Object[] {payload, detectors});
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }

        return result;
    }

    public static List<ContentDetector> matchAny(BodyCarrier payload, List<ContentDetector> detectors) {
        List<ContentDetector> result = new ArrayList<>();
        try {
            for (ContentDetector detector : detectors) {
                // Every detector is asked, so each detector's counter advances on every call.
                boolean detectionResult = detector.detect(payload);

                if (detectionResult) {
                    result.add(detector);
                }
            }


        } catch (Exception e) {
            String msg = ModuleVSE.resources.get("contentDetection.ContentDetector.err", new Object[] {payload, detectors});
            log.error(msg, e);
            throw new RuntimeException(msg, e);
        }

        return result;
    }
}
