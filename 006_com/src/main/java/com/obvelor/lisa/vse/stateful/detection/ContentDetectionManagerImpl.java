/*
 * Turns requests and responses into DetectionTask jobs on a task manager pool named by
 * TASK_POOL_NAME. Each task is given its side's detected-entry list and the shared context. When
 * results are saved, each side's entries go through a fresh SelectionRulesProcessor, and the
 * resulting data protocols are added to the container only if it has none on that side yet. The
 * lookup methods scan the same lists for the first entry whose DPHInfo matches. resetState cancels
 * all tasks, resets the detectors for the session sentinel and swaps in empty lists.
 */
package com.obvelor.lisa.vse.stateful.detection;

import com.ca.sv.vsbuilder.DataProtocolContainer;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.processors.persistence.DPHInfo;
import com.obvelor.lisa.concurrent.TaskManager;
import com.obvelor.lisa.concurrent.TaskManagers;
import com.obvelor.lisa.vse.extensions.utils.ContentDetectorExtensionUtils;
import com.obvelor.lisa.vse.stateful.detection.rules.SelectionRulesProcessor;
import com.obvelor.lisa.vse.stateful.detection.tasks.DetectionTask;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.recorder.NullDataProtocolHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * The ContentDetectionManager is designed to streamline content detection independent
 * of where the data is coming from. For example, when content is being detected from
 * recording, the data is coming from the recording session in SV-Studio or the CLI. When
 * a Virtual Service is being recorded, the TransportProtocol in question can be thought
 * of as a recording session, in which the ContentDetectionManager is still used.
 */
public final class ContentDetectionManagerImpl implements ContentDetectionManager {

    @NonNls
    private static final String TASK_POOL_NAME = "contentDetection";

    private ContentDetectionContext cdContext;
    private List<DetectedEntry> detectedRequestEntries;
    private List<DetectedEntry> detectedResponseEntries;

    private TaskManager<DetectionTask> taskManager;

    public ContentDetectionManagerImpl(ContentDetectionContext cdContext) {
        this.cdContext = cdContext;
        this.detectedRequestEntries = new ArrayList<DetectedEntry>();
        this.detectedResponseEntries = new ArrayList<DetectedEntry>();
        this.taskManager = TaskManagers.<DetectionTask>getConfiguredManager(TASK_POOL_NAME);
    }

    //**************************************//
    // ContentDetectionManager Control Flow //
    //**************************************//

    @Override
    public void addRequestForConsideration(Request request) {
        // The task keeps a reference to the list as it is now; after resetState replaces the list,
        // tasks created earlier still point at the old one.
        addTask(new DetectionTask(request, detectedRequestEntries, cdContext));
    }

    @Override
    public void addResponseForConsideration(Response response) {
        addTask(new DetectionTask(response, detectedResponseEntries, cdContext));
    }

    private void addTask(DetectionTask task) {
        taskManager.submitTask(task);
    }

    @Override
    public void startProcessing() {
        taskManager.startProcessing();
    }

    @Override
    public void stopProcessing() {
        taskManager.stopProcessing();
    }

    @Override
    public void stopProcessingNow() {
        taskManager.stopAndCancelAllTasks();
    }

    @Override
    public void resetState() {
        // Tasks are cancelled before the lists are replaced, so the new lists start empty for the
        // next run.
        taskManager.stopAndCancelAllTasks();
        ContentDetectorExtensionUtils.resetDetectors(cdContext.getSessionSentinel());
        detectedRequestEntries = new ArrayList<>();
        detectedResponseEntries = new ArrayList<>();
    }

    @Override
    public void saveResultsToTransportProtocol(DataProtocolContainer tph) {
        // Processing is halted before the entry lists are read by the selection rules.
        stopProcessing();
        applyRequestDPHToTransportProtocol(tph);
        applyResponseDPHToTransportProtocol(tph);
    }

    //****************************************************//
    // TransportProtocol applications for detected content//
    //****************************************************//

    private void applyRequestDPHToTransportProtocol(DataProtocolContainer tph) {
        // If nothing was detected on this side, the selection rules are skipped and the container
        // is left unchanged.
        if (!getDetectedRequestEntries().isEmpty()) {
            List<DataProtocol> dph = processSelectionRules(getDetectedRequestEntries());
            addRequestDataProtocolIfNonePresent(tph, dph);
        }
    }

    private void addRequestDataProtocolIfNonePresent(DataProtocolContainer tph, List<DataProtocol> dphs) {
        // Existing request-side protocols take priority. For example, if the container already
        // holds one request protocol, every detected one is ignored. A null result from the rules
        // adds nothing, and NullDataProtocolHandler results are always skipped.
        if (tph.getDataProtocols(true).size() == 0 && dphs != null) {
            for (DataProtocol dph : dphs) {
                if (!(dph instanceof NullDataProtocolHandler)) {
                    tph.addDataProtocol(dph, true);
                }
            }
        }
    }

    private void applyResponseDPHToTransportProtocol(DataProtocolContainer tph) {
        if (!getDetectedResponseEntries().isEmpty()) {
            List<DataProtocol> dph = processSelectionRules(getDetectedResponseEntries());
            addResponseDataProtocolIfNonePresent(tph, dph);
        }
    }

    private void addResponseDataProtocolIfNonePresent(DataProtocolContainer tph, List<DataProtocol> dphs) {
        // Same rule as the request side, applied with the flag false: nothing is added if any
        // response protocol is present, and null handlers are skipped.
        if (tph.getDataProtocols(false).size() == 0 && dphs != null) {
            for (DataProtocol dph : dphs) {
                if (!(dph instanceof NullDataProtocolHandler)) {
                    tph.addDataProtocol(dph, false);
                }
            }
        }
    }

    /**
     * A new processor is built on every call, so no rule state carries over between the two sides.
     */
    private List<DataProtocol> processSelectionRules(List<DetectedEntry> detectedEntries) {
        SelectionRulesProcessor srs = new SelectionRulesProcessor(detectedEntries);
        return srs.process();
    }

    @Override
    public DataProtocolConfiguration findRequestSideDetectedDPHConfig(DPHInfo dph) {
        return findDetectedDPHConfig(getDetectedRequestEntries(), dph);
    }

    @Override
    public DataProtocolConfiguration findResponseSideDetectedDPHConfig(DPHInfo dph) {
        return findDetectedDPHConfig(getDetectedResponseEntries(), dph);
    }

    /**
     * The lookup is linear and returns the first entry whose DPHInfo equals the argument; it
     * returns null when nothing matches or the list is empty.
     */
    private DataProtocolConfiguration findDetectedDPHConfig(List<DetectedEntry> detectedEntries, DPHInfo dph) {
        for (DetectedEntry detectedEntry : detectedEntries) {
            if (detectedEntry.getDPHInfo().equals(dph)) {
                return detectedEntry.getDetectedConfig();
            }
        }
        return null;
    }

    private List<DetectedEntry> getDetectedRequestEntries() {
        return detectedRequestEntries;
    }

    private List<DetectedEntry> getDetectedResponseEntries() {
        return detectedResponseEntries;
    }
}
