/*
 * One watch event in resolved form: its kind, the directory watched, and the absolute path of the
 * affected entry. Value equality over all three fields lets event sets drop duplicates.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import com.google.common.base.Objects;
import com.obvelor.lisa.annotations.NonNls;

import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;

public class CompletionWatchEvent {

    private final Path eventPath;
    private final Path watchedPath;
    private final WatchEvent.Kind<Path> eventKind;

    CompletionWatchEvent(Path watchedPath, WatchEvent<Path> event) {
        eventKind = event.kind();

        this.watchedPath = watchedPath;

        // Overflow events have no file context, so their path is the watched directory itself.
        if (StandardWatchEventKinds.OVERFLOW.equals(eventKind)) {
            this.eventPath = watchedPath;
        }
        else {
            // The watch context is relative. For example, a watched "/in" with context "a.zip"
            // gives "/in/a.zip".
            this.eventPath = watchedPath.resolve(event.context());
        }
    }

    public Path watched() {
        return watchedPath;
    }

    public Path getPath() {
        return eventPath;
    }

    public WatchEvent.Kind<Path> getKind() {
        return eventKind;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CompletionWatchEvent)) {
            return false;
        }
        CompletionWatchEvent other = (CompletionWatchEvent) o;
        return Objects.equal(eventKind, other.eventKind)
                && Objects.equal(eventPath, other.eventPath)
                && Objects.equal(watchedPath, other.watchedPath);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(eventKind, eventPath, watchedPath);
    }

    @Override
    @NonNls
    public String toString() {
        // The watched directory is left out of the text, so two events differing only in that
        // field print the same.
        return Objects.toStringHelper(this)
                .add("eventKind", eventKind)
                .add("path", eventPath)
                .toString();
    }

}
