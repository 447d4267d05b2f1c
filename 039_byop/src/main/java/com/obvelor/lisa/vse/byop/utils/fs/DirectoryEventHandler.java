/*
 * Callback that receives a batch of completed directory events.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import java.util.Set;

public interface DirectoryEventHandler {

    void processEvents(Set<CompletionWatchEvent> events);

}
