/*
 * Fluent builder for a callback watch service. Each setter records one option, and build applies
 * only the options that differ from the service's defaults, then returns a new
 * OnCompletionCallbackWatchService.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.obvelor.lisa.vse.byop.ModuleVseByop;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallbackWatchServiceBuilder {

    private static final Logger log = LoggerFactory.getLogger(CallbackWatchServiceBuilder.class);

    private Predicate<CompletionWatchEvent> completionTest;
    private Predicate<Path> eventFilter;
    /**
     * 0 means "use the service's own interval"; build passes only positive values on.
     */
    private int callbackInterval = 0;
    /**
     * By default events are held until they are judged complete.
     */
    private boolean waitForEventCompletion = true;

    private CallbackWatchServiceBuilder() {
    }

    public static CallbackWatchServiceBuilder newBuilder() {
        return new CallbackWatchServiceBuilder();
    }

    public CallbackWatchServiceBuilder setCallbackInterval(int intervalSeconds)  {
        // Zero is accepted but behaves the same as defaultCallbackInterval, because build ignores
        // values that are not positive.
        Preconditions.checkArgument(intervalSeconds > -1, ModuleVseByop.resources.get("CallbackWatchServiceBuilder.IAE.positiveInterval"));
        log.debug("Using {} second interval in builder.", intervalSeconds);
        callbackInterval = intervalSeconds;
        return this;
    }

    public CallbackWatchServiceBuilder defaultCallbackInterval() {
        log.debug("Using default interval in builder.");
        callbackInterval = 0;
        return this;
    }

    public CallbackWatchServiceBuilder doNotWaitForEventCompletion() {
        log.debug("Will not wait for event completion.");
        waitForEventCompletion = false;
        return this;
    }

    public CallbackWatchServiceBuilder waitForEventCompletion() {
        log.debug("Will wait for event completion.");
        waitForEventCompletion = true;
        return this;
    }

    public CallbackWatchServiceBuilder useEventCompletionTest(final Predicate<CompletionWatchEvent> completionTest) {
        log.debug("Using completion predicate in builder: {}", completionTest);
        this.completionTest = completionTest;
        return this;
    }

    public CallbackWatchServiceBuilder filterEvents(Predicate<Path> eventFilter) {
        log.debug("Using event filter in builder: {}", eventFilter);
        this.eventFilter = eventFilter;
        return this;
    }

    /**
     * Each call creates a separate service, so one builder can produce several. A null completion
     * test or filter is passed through unchanged.
     */
    public CallbackWatchService build() {
        log.debug("Building");
        OnCompletionCallbackWatchService ws = new OnCompletionCallbackWatchService();
        if (callbackInterval > 0) {
            ws.setUpdateInterval(callbackInterval);
        }
        if (!waitForEventCompletion) {
            ws.setCompleteEventsImmediately();
        }
        ws.setCompletionTest(completionTest);
        ws.setEventFilter(eventFilter);
        return ws;
    }

}
