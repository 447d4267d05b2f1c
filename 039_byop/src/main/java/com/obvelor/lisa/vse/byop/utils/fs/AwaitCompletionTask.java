/*
 * Its call returns the event once the file checks pass, or null if the wait is abandoned. It
 * returns immediately for deletions and overflows. The three checks run in a fixed order (size and
 * timestamp stability, then locking, then the optional predicate) and share one budget of waits.
 * So time used in an earlier check shortens the later ones.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import com.google.common.base.Predicate;
import com.obvelor.lisa.annotations.NonNls;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.attribute.FileTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Delays reporting a created or modified file until it looks fully written: its size and timestamp
 * stop changing, it can be locked (for writing, unless the file is read-only), and an optional caller check passes.
 */
class AwaitCompletionTask extends CompletionTask {

    private static final Logger log = LoggerFactory.getLogger(AwaitCompletionTask.class);
    /**
     * With 25 checks of 1000 ms each, a task waits about 25 seconds in total across all phases
     * before giving up.
     */
    private static final int CHECK_INTERVAL_MS = 1000;
    private static final int MAX_CHECKS = 25;

    private final CompletionWatchEvent event;
    private final Predicate<CompletionWatchEvent> typeSpecificCompletionTest;
    /**
     * Never reset, so each task instance supports one wait only.
     */
    private int completedChecks = 0;

    AwaitCompletionTask(final CompleteEventStore store, final CompletionWatchEvent event) {
        this(store, event, null);
    }

    AwaitCompletionTask(final CompleteEventStore store, final CompletionWatchEvent event, final Predicate<CompletionWatchEvent> typeSpecificCompletionTest) {
        super(store);
        this.event = event;
        this.typeSpecificCompletionTest = typeSpecificCompletionTest;
    }

    @Override
    @SuppressWarnings("ReturnOfNull")
    @NonNls
    public CompletionWatchEvent call() throws Exception {
        log.debug("Will wait for completion of event: " + event);
        // Deleted files and overflow events have no file left to inspect, so they are reported
        // without waiting.
        if (!isSkipableEvent() && !waitForCompletion()) {
            log.warn("Gave up waiting for completion.  Event will be ignored: {}", event);
            return null;
        }

        log.debug("{} waiting.  Run with it.", isSkipableEvent() ? "Skipped" : "Completed");
        return event;
    }

    private boolean isSkipableEvent() {
        return StandardWatchEventKinds.OVERFLOW.equals(event.getKind()) || StandardWatchEventKinds.ENTRY_DELETE.equals(event.getKind());
    }

    private boolean waitForCompletion() throws IOException {
        return waitForStabilization() && tryToOpenForWrite() && typeSpecificCheck();
    }

    private boolean waitForStabilization() throws IOException {
        log.debug("Waiting for stabilization of {}", event.getPath());
        // If the file is already gone, toRealPath throws and call fails instead of returning null.
        Path realPath = event.getPath().toRealPath();
        while (true) {
            final FileTime lastTimestamp = Files.getLastModifiedTime(realPath);
            final long size = Files.size(realPath);
            log.trace("size: {}, last modified: {}", size, lastTimestamp);
            // The budget is checked before each sleep. For example, after 24 completed checks one
            // more sleep brings the count to 25; if the file still changed, the next pass returns
            // false.
            if (doneChecking()) {
                return false;
            }
            waitOrFinish();
            // The file counts as stable only when both timestamp and size are the same after a
            // full interval.
            if (lastTimestamp.equals(Files.getLastModifiedTime(realPath)) && size == Files.size(realPath)) {
                break;
            }
        }
        log.debug("Stabilized");
        return true;
    }

    private boolean tryToOpenForWrite() {
        log.debug("Attempt to open {} for writing.", event.getPath());
        // Read once before the loop. The open mode follows it because FileChannel.tryLock needs a
        // writable channel for an exclusive lock and a readable channel for a shared lock.
        final boolean writable = Files.isWritable(event.getPath());
        while (true) {
            // A write lock (a shared lock for a read-only file) can only be taken once no other process holds the file; a null lock or
            // an IOException both mean retry.
            try (RandomAccessFile file = new RandomAccessFile(event.getPath().toFile(), writable ? "rw" : "r"); FileChannel channel = file.getChannel(); FileLock lock = channel.tryLock(0L, Long.MAX_VALUE, !writable)) {
                if (lock != null) {
                    log.debug("Successfully opened for write.");
                    return true;
                }
            } catch (IOException ignore) {
                // This will happen if it's still being written.
            }
            // Sleeps first and then checks the budget, so once the budget is spent no further lock
            // attempt is made.
            waitOrFinish();
            if (doneChecking()) {
                log.debug("Couldn't open it for writing, giving up.");
                return false;
            }
        }
    }

    /**
     * With no predicate, this phase passes without using any budget.
     */
    private boolean typeSpecificCheck() {
        if ( typeSpecificCompletionTest == null) {
            return true;
        }

        log.debug("Running type specific check for {}", event.getPath());
        while (true) {
            if (typeSpecificCompletionTest.apply(event)) {
                return true;
            }
            waitOrFinish();
            if (doneChecking()) {
                log.debug("Check didn't succeed, giving up.");
                return false;
            }
        }
    }

    /**
     * An interrupted sleep clears the thread's interrupt status, so the count is forced to the
     * maximum to end every loop. doneChecking also reads the interrupt flag, which catches
     * interrupts that arrive outside the sleep.
     */
    private void waitOrFinish() {
        try {
            log.trace("We've completed {} of {} possible checks. Wait {}ms before trying again.", completedChecks + 1, MAX_CHECKS, CHECK_INTERVAL_MS);
            Thread.sleep(CHECK_INTERVAL_MS);
            ++completedChecks;
        } catch (InterruptedException e) {
            log.debug("We've been interrupted.");
            log.trace("Setting completed checks to max.");
            completedChecks = MAX_CHECKS;
        }
    }

    private boolean doneChecking() {
        return completedChecks >= MAX_CHECKS || Thread.currentThread().isInterrupted();
    }

}
