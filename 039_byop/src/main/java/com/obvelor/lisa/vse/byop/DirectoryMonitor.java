/*
 * Watches one directory for readable, visible zip files and queues a CreateServiceFromZip task for
 * each on a task manager. startMonitoring starts the manager, queues every matching file already
 * in the directory, and then registers this object for creation events with a callback watch
 * service. The watch service calls processEvents with batches of events. An overflow triggers a
 * full rescan of the directory, and a creation queues the file. stopMonitoring unregisters and
 * then waits for the manager to finish. The manager is static, so every monitor in the process
 * shares it.
 */
package com.obvelor.lisa.vse.byop;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.concurrent.TaskManager;
import com.obvelor.lisa.concurrent.TaskManagers;
import com.obvelor.lisa.vse.byop.utils.fs.CallbackWatchService;
import com.obvelor.lisa.vse.byop.utils.fs.CallbackWatchServiceBuilder;
import com.obvelor.lisa.vse.byop.utils.fs.CompletionWatchEvent;
import com.obvelor.lisa.vse.byop.utils.fs.DirectoryEventHandler;
import com.obvelor.lisa.vse.byop.utils.servicegen.CreateServiceFromZip;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardWatchEventKinds;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DirectoryMonitor implements DirectoryEventHandler {

    private static final Logger log = LoggerFactory.getLogger(DirectoryMonitor.class);

    @NonNls
    private static final String TASK_MANAGER_NAME = "vServiceCreator";
    /**
     * Looked up once per class by name, so starting or stopping it through any monitor acts on the
     * same manager.
     */
    private static final TaskManager<CreateServiceFromZip> creationTaskManager = TaskManagers.getConfiguredManager(TASK_MANAGER_NAME);

    private final Path monitoredDirectory;

    private final CallbackWatchService dirWatcher;

    /**
     * Rejects any path that cannot be shown to be a visible, readable, regular file. An
     * IOException from a file check counts as a rejection, so one bad entry does not stop a
     * listing.
     */
    private final Predicate<Path> dirEventFilter = new Predicate<Path>() {
        @Override
        public boolean apply(final Path path) {
            Preconditions.checkNotNull(path);
            // The glob is matched against the file name alone because "*" in a glob does not cross
            // directory separators. "a.zip" matches, but a full path such as "/in/a.zip" would
            // not.
            final PathMatcher zipGlobber = path.getFileSystem().getPathMatcher("glob:*.zip");
            try {
                log.trace("For {}:", path);
                log.trace("--Hidden? {}", Files.isHidden(path));
                log.trace("--Regular? {}", Files.isRegularFile(path));
                log.trace("--Readable? {}", Files.isReadable(path));
                log.trace("--Globber matches? {}", zipGlobber.matches(path.getFileName()));

                return !Files.isHidden(path) && Files.isRegularFile(path) && Files.isReadable(path) && zipGlobber.matches(path.getFileName());
            } catch (IOException e) {
                log.error("Filter test failed unexpectedly: " + e.getMessage(), e);
                return false;
            }
        }
    };

    public DirectoryMonitor(Path watchDirectory) {
        monitoredDirectory = watchDirectory;
        // Only the filter is set, so the builder's defaults apply: the service waits for each
        // event to complete and uses its own update interval.
        dirWatcher = CallbackWatchServiceBuilder.newBuilder().filterEvents(dirEventFilter).build();
    }

    public void startMonitoring() throws IOException {
        log.debug("Registering {} with watch service.", monitoredDirectory);
        // The existing-file scan runs before registration because the watch registration only
        // reports entries created after it.
        creationTaskManager.startProcessing();
        processExisting();
        dirWatcher.register(monitoredDirectory, this, StandardWatchEventKinds.ENTRY_CREATE);
    }

    public void stopMonitoring() {
        log.debug("Unregistering {} from watch service.", monitoredDirectory);
        // The handler is removed before the manager is stopped and drained.
        dirWatcher.unregister(this);
        log.trace("Waiting for creation tasks to finish.");
        creationTaskManager.stopProcessing();
        log.trace("Creation tasks finished.  Done shutting down the monitor.");
    }

    @Override
    public void processEvents(Set<CompletionWatchEvent> events) {
        for (CompletionWatchEvent event : events) {
            log.debug("Handling completion event: {}", event);
            processEvent(event);
        }
    }

    /**
     * Only ENTRY_CREATE is registered, so any kind other than OVERFLOW or ENTRY_CREATE is logged
     * and dropped.
     */
    private void processEvent(CompletionWatchEvent event) {
        if (StandardWatchEventKinds.OVERFLOW.equals(event.getKind())) {
            handleOverflow();
        } else if (StandardWatchEventKinds.ENTRY_CREATE.equals(event.getKind())) {
            submitCreationTask(event.getPath());
        } else {
            log.warn("Unexpected event type {} for path {}", event.getKind(), event.getPath());
        }
    }

    /**
     * Overflow means some events were lost, so the whole directory is listed again. That rescan
     * queues every matching file, including ones already submitted. The IOException is logged here
     * because this runs inside an event callback.
     */
    private void handleOverflow() {
        try {
            processExisting();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Lists only the direct entries of the directory, not subdirectories. The stream is closed
     * when the loop ends or throws.
     */
    private void processExisting() throws IOException {
        log.debug("Processing existing files in {}.", monitoredDirectory);

        // Adapts the Guava predicate to the filter type that newDirectoryStream expects.
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            @Override
            public boolean accept(Path entry) throws IOException {
                log.debug("Will accept {}? {}", entry, dirEventFilter.apply(entry));
                return dirEventFilter.apply(entry);
            }
        };

        try (DirectoryStream<Path> paths = Files.newDirectoryStream(monitoredDirectory, filter)) {
            for (Path path : paths) {
                submitCreationTask(path);
            }
        }
    }

    /**
     * Each call submits a new task, so a path reported twice is submitted twice.
     */
    private void submitCreationTask(Path zip) {
        log.debug("Submitting creation task for {}", zip);
        creationTaskManager.submitTask(new CreateServiceFromZip(zip));
    }

}
