package com.obvelor.lisa.vse.stateful.detection.tasks;

import com.obvelor.lisa.concurrent.Task;
import com.obvelor.lisa.concurrent.TaskCompleter;
import com.obvelor.lisa.vse.stateful.detection.ContentDetectionContext;
import com.obvelor.lisa.vse.stateful.detection.DetectedEntry;
import com.obvelor.lisa.vse.stateful.detection.rules.DetectionRulesProcessor;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;

import java.util.List;

/**
 * Responsible for performing detection, upon all available
 * <b>DetectionRule</b> processors.
 *
 */
public final class DetectionTask extends Task<List<DetectedEntry>> {
    private BodyCarrier payload;
    private List<DetectedEntry> results;
    private ContentDetectionContext context;


    /**
     * Constructor
     *
     * @param payload body carrier to run detection on
     * @param results resulted detected entries
     * @param context detection context
     */
    public DetectionTask(BodyCarrier payload, List<DetectedEntry> results, ContentDetectionContext context) {

        this.payload = payload;
        this.results = results;
        this.context = context;
    }

    /**
     * See super.
     */
    @Override
    public List<DetectedEntry> call() {
        // The processor is built fresh per call, so nothing from one detection run carries into
        // the next; the entries are handed back, not written to results here.
        DetectionRulesProcessor drs = new DetectionRulesProcessor(payload, context);
        return drs.process();
    }

    @Override
    public TaskCompleter<? extends Task<List<DetectedEntry>>, List<DetectedEntry>> getCompleter() {
        // The completer, not call(), merges the returned entries into the shared results list.
        return new DetectionTaskCompleter(this, results);
    }
}
