/*
 * Connects a transport protocol's transaction stream to a content detection manager, so detection
 * can be started, paused, finalized or abandoned as one unit. Each constructor builds a context
 * from a sentinel object and the two static candidate lists, wraps it in a manager, and makes a
 * transaction delegate that feeds that manager. startDetection attaches the delegate to the
 * transport protocol's delegate chain and pauseDetection detaches it. finalizeDetection writes the
 * detected protocols into the data protocol container. The started, disabled and resetOnNextStart
 * flags decide when a start really begins and when old results are cleared.
 */
package com.obvelor.lisa.vse.stateful.detection;

import com.ca.sv.vsbuilder.DataProtocolContainer;
import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.vse.extensions.VseExtensionMetaData;
import com.obvelor.lisa.vse.recording.IRecordingSession;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;

import java.util.List;

/**
 * ContentDetectionFacade is used to simplify the operation of the Content Detection subsystem.
 *
 * <p>
 * The facade interface is used to start, pause, finalize, and abandon content detection.
 */
public final class ContentDetectionFacade {

    /**
     * Request-side DPHs that are candidates for Content Detection.
     */
    public static final List<DPHInfo> requestCandidates = VseExtensionMetaData.findRequestSideDetectableDPHs();

    /**
     * Response-side DPHs that are candidates for Content Detection.
     */
    public static final List<DPHInfo> responseCandidates = VseExtensionMetaData.findResponseSideDetectableDPHs();

    static {
        // In the L2w environment, the default chains built from the request candidates are
        // appended to that same list, so the chains become request candidates too.
        if (Environment.isL2w()) {
            setupDPHInfoChainingCandidates();
        }
    }

    static void setupDPHInfoChainingCandidates() {
        requestCandidates.addAll(DPHInfoChain.generateDefaultDPHInfoChains(requestCandidates));
    }

    private ContentDetectionManager manager;
    private ContentDetectionTransactionDelegate delegate;

    private TransportProtocol tph;
    private DataProtocolContainer dpContainer;

    private boolean disabled = false;
    private boolean started = false;
    private boolean resetOnNextStart = false;

    public ContentDetectionFacade(IRecordingSession recordingSession) {
        this.tph = recordingSession.getTransportProtocol();
        // TransportProtocol is used directly as the container that finalizeDetection saves results
        // into.
        this.dpContainer = tph;
        // The recording session becomes the session sentinel, which resetState later passes to the
        // detector reset.
        this.manager = new ContentDetectionManagerImpl(new ContentDetectionContext(
                recordingSession,
                requestCandidates,
                responseCandidates));
        this.delegate = new ContentDetectionTransactionDelegate(this.manager);
        reset();
    }

    public ContentDetectionFacade(TransportProtocol tph, DataProtocolContainer dpContainer) {
        this.tph = tph;
        this.dpContainer = dpContainer;
        this.manager = new ContentDetectionManagerImpl(new ContentDetectionContext(
            tph,
            requestCandidates,
            responseCandidates));
        this.delegate = new ContentDetectionTransactionDelegate(this.manager);
        reset();

        // Transactions the protocol already holds are replayed through the delegate in one
        // start/stop cycle, so their detections exist before startDetection is called.
        if (tph.getTransactionCount() > 0) {
            manager.startProcessing();
            List<Transaction> transactions = tph.getRawTransactions();
            for (Transaction txn : transactions) {
                delegate.doPublish(txn);
            }
            manager.stopProcessing();
        }
    }

    //*****************************************//
    // ContentDetectionFacade Control Methods  //
    //*****************************************//

    public void startDetection() {
        if (!disabled && !started) {
            // After a finalize, the old detected entries are kept until the next start, so lookups
            // still work; they are cleared only here.
            if (resetOnNextStart) { reset(); }
            manager.startProcessing();
            // The delegate is appended at the end of the chain, so it sees each transaction after
            // the delegates already registered.
            tph.getTransactionDelegate().addLast(delegate);
            started = true;
        }
    }

    public void pauseDetection() {
        // Only the delegate is detached; the manager's task processing is not stopped here.
        tph.getTransactionDelegate().remove(delegate);
        started = false;
    }

    public void abandonDetection() {
        pauseDetection();
        // Queued tasks are cancelled instead of drained, and reset then clears any partial
        // results.
        manager.stopProcessingNow();
        reset();
    }

    public void finalizeDetection() {
        pauseDetection();
        manager.stopProcessing();
        manager.saveResultsToTransportProtocol(dpContainer);
        // Results stay readable through the find methods until the next startDetection clears
        // them.
        resetOnNextStart = true;
    }

    public void disableDetection() {
        // The flag is set before cleanup, so startDetection does nothing until enableDetection is
        // called.
        disabled = true;
        abandonDetection(); // cleanup immediately.
    }

    public void enableDetection() {
        disabled = false;
    }

    public DataProtocolConfiguration findRequestSideDetectedDPHConfig(DPHInfo dph) {
        return manager.findRequestSideDetectedDPHConfig(dph);
    }

    public DataProtocolConfiguration findResponseSideDetectedDPHConfig(DPHInfo dph) {
        return manager.findResponseSideDetectedDPHConfig(dph);
    }

    private void reset() {
        manager.resetState();
        resetOnNextStart = false;
    }

}
