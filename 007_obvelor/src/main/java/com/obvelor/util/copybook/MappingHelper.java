/*
 * Caches parsed payload mapping documents by file path and looks up payload definitions in them.
 * getInstance reads and deserializes a file once, stores the helper in a shared static map, and
 * registers the file's directory with one WatchService. A daemon thread takes watch keys and drops
 * any cached entry whose file is modified or deleted, so the next getInstance call reads it again.
 * When the cache becomes empty, the watcher is closed and marked invalid, and the next
 * registration builds a new one. Lookups walk the parsed mapping list in order and return the
 * first definition that matches.
 */
package com.obvelor.util.copybook;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.obvelor.util.ParameterList;
import com.obvelor.util.copybook.beans.mapping.CopybookMapping;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping.MatchType;
import com.obvelor.util.copybook.beans.mapping.PayloadMappingDoc;
import com.obvelor.util.copybook.beans.mapping.SectionMapping;
import com.obvelor.util.copybook.xstream.XStreamer;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods for searching through a payload mapping XML file for the required information
 */
public class MappingHelper {

    private static final Logger log = LoggerFactory.getLogger(MappingHelper.class);

    /**
     * Keyed by the Path built from the caller's string without normalizing, so "a.xml" and
     * "./a.xml" are separate entries; it is only touched inside synchronized static methods.
     */
    private static final Map<Path, MappingHelper> copybookMaps = new HashMap<>();

    /**
     * Cleared when the cache empties; this ends the watcher loop and makes the next registration
     * create a new WatchService.
     */
    private static boolean watcherIsValid = true;
    private static Thread watcherThread;
    private static WatchService mappingFileWatcher;
    static {
        try {
            mappingFileWatcher = FileSystems.getDefault().newWatchService();
        } catch (IOException e) {
            // With no watch service, registerMappingPathWatch does nothing, so cached entries are
            // never dropped for file changes.
            mappingFileWatcher = null;
        }
    }

    /**
     * The whole lookup, parse included, runs under the class lock. A parse failure propagates
     * before put, so nothing is cached. Because put comes before registration, a registration
     * IOException leaves the helper cached even though this call throws.
     */
    public static synchronized MappingHelper getInstance(String mappingFilePath) throws Exception {
        Path mappingFile = Paths.get(mappingFilePath);
        if (copybookMaps.containsKey(mappingFile)) {
            log.debug("Found previously parsed mapping file, so using that.");
            return copybookMaps.get(mappingFile);
        } else {
            log.debug("Mapping file either hasn't been parsed or has changed, so pulling it in from file.");
            MappingHelper mappingHelper = new MappingHelper(mappingFile);
            copybookMaps.put(mappingFile, mappingHelper);
            registerMappingPathWatch(mappingFile);
            return mappingHelper;
        }
    }

    private static synchronized void registerMappingPathWatch(Path mappingFilePath) throws IOException {
        if (mappingFileWatcher != null) {
            if (!watcherIsValid) {
                log.debug("Watcher was previously invalidated, so constructing a new one.");
                try {
                    mappingFileWatcher = FileSystems.getDefault().newWatchService();
                    watcherIsValid = true;
                } catch (IOException e) {
                    mappingFileWatcher = null;
                    return;
                }
            }
            log.debug("Registering [{}] with watch service.", mappingFilePath);
            // getParent() is null for a bare file name with no directory part, so the working
            // directory is watched through an empty path, which keeps resolved event paths equal
            // to the cache key.
            Path mapFileDir = mappingFilePath.getParent();
            if (mapFileDir == null) {
                mapFileDir = Paths.get("");
            }
            // Only modify and delete events are requested; a newly created file in the directory
            // raises no event.
            mapFileDir.register(mappingFileWatcher, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);

            startWatcherThread();
        }
    }

    private static synchronized void startWatcherThread() {
        if (watcherThread == null) {
            log.debug("Building new watcher thread.");
            watcherThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (watcherIsValid) {
                            // Blocks until a key is signalled; when removeIfPresentAndCleanup
                            // closes the service, take throws ClosedWatchServiceException and the
                            // thread ends.
                            WatchKey key = mappingFileWatcher.take();
                            log.trace("File system event triggered for [{}]", key.watchable());
                            for (WatchEvent<?> watchEvent : key.pollEvents()) {
                                WatchEvent.Kind<?> kind = watchEvent.kind();
                                log.trace("{} Event for [{}]", kind.name(), watchEvent.context());

                                if (kind == StandardWatchEventKinds.ENTRY_MODIFY || kind == StandardWatchEventKinds.ENTRY_DELETE) {
                                    Path dir = (Path) key.watchable();
                                    // The event context is relative to the watched directory, so
                                    // resolving it against that directory rebuilds the path in the
                                    // same form used as the cache key. Events for unrelated files
                                    // in the directory remove nothing.
                                    Path mapFile = dir.resolve((Path) watchEvent.context());
                                    log.debug("File [{}] has been {}.", mapFile, (kind == StandardWatchEventKinds.ENTRY_MODIFY ? "modified" : "deleted"));
                                    removeIfPresentAndCleanup(mapFile);
                                }
                            }
                            // Without reset the key stays signalled-but-unready and the directory
                            // delivers no further events.
                            key.reset();
                        }
                    } catch (IOException | ClosedWatchServiceException | InterruptedException e) {
                        log.debug(e.getMessage(), e);
                    }
                }
            });
            watcherThread.setDaemon(true);
            watcherThread.start();
        } else if (!watcherThread.isAlive()) {
            log.debug("Restarting watcher thread.");
            watcherThread.start();
        }
    }

    /**
     * Runs on the watcher thread under the class lock, so it cannot interleave with getInstance.
     * Removing the last entry closes the service and clears the thread reference, so a later
     * registration builds both anew.
     */
    private static synchronized void removeIfPresentAndCleanup(Path mapFile) throws IOException {
        copybookMaps.remove(mapFile);
        if (copybookMaps.isEmpty()) {
            watcherIsValid = false;
            mappingFileWatcher.close();
            watcherThread = null;
        }
    }

    /**
     * Fixed for the life of the helper; a changed file is picked up by constructing a new helper,
     * not by updating this one.
     */
    private final PayloadMappingDoc mappingFile;

    /**
     * Reads the whole file as UTF-8 and casts the deserialized root; a root of another type fails
     * the cast. Any failure is logged and rethrown.
     */
    private MappingHelper(Path mappingFilePath) throws Exception {
        try {
            XStreamer xstreamer = XStreamer.getInstance();
            String mappingFileStr = new String(Files.readAllBytes(mappingFilePath), Charsets.UTF_8);
            mappingFile = (PayloadMappingDoc) xstreamer.fromXML(mappingFileStr);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Searches through the payload mappings to find a payload match.
     * @param payload The payload string to find
     */
    public PayloadMapping findPayloadDefinition(String payload) throws Exception {
        // Searches request definitions (isResponse false) with no parameter lists, so only
        // operation and payload matching can succeed.
        return findPayloadDefinition(payload, (String) null);
    }

    /**
     * Searches through the payload mappings to find a payload match.
     * @param payload The payload string to find
     * @param operationName The operation to match by
     */
    public PayloadMapping findPayloadDefinition(String payload, String operationName) throws Exception {
        return findPayloadDefinition(payload, operationName, null, null, null, false);
    }

    /**
     * Searches through the payload mappings to find a payload match.
     * @param payload The payload string to find
     * @param isResponse Whether the payload is a response or not
     */
    public PayloadMapping findPayloadDefinition(String payload, boolean isResponse) throws Exception {
        return findPayloadDefinition(payload, null, null, null, null, isResponse);
    }

    /**
     * Searches through the payload mappings to find a payload match.
     * @param payload The payload body string to match by
     * @param attributes The attributes of the current VSE test case
     * @param arguments The arguments of the current VSE test case
     * @param operationName The operation used in the current VSE test case
     * @param metaData The metaData described in the payload file
     * @param isResponse Whether the payload is a response or not
     */
    public PayloadMapping findPayloadDefinition(String payload, String operationName, ParameterList arguments, ParameterList attributes, ParameterList metaData, boolean isResponse) throws Exception {
        log.trace("Looking for payload definition for payload: {}", payload);
        // Definitions are tried in document order and the first match wins, so an earlier broad
        // definition shadows later ones.
        List<PayloadMapping> payloadDefs = getPayloadDefinitionMap();
        for (PayloadMapping payloadDef : payloadDefs) {
            if (isResponse == payloadDef.isResponse()) {
                // A definition with no match type is matched against the payload body.
                PayloadMapping.MatchType matchType = payloadDef.getMatchType() != null ? payloadDef.getMatchType() : MatchType.PAYLOAD;
                String key = Strings.nullToEmpty(payloadDef.getKey());
                String value = Strings.nullToEmpty(payloadDef.getValue());
                // For ALL, the value is what the operation and body are compared with; for a
                // single type, the key is. Example: ALL with key "acct" and value "123" matches
                // argument acct equal to "123", an operation named "123", or a body containing
                // "123".
                String opAndBodyComparator = matchType == MatchType.ALL ? value : key;

                // ALL tries every enum constant in declaration order; the ALL constant itself has
                // no case below, so it never matches on its own.
                List<PayloadMapping.MatchType> matchTypes = matchType == MatchType.ALL ? Arrays.asList(PayloadMapping.MatchType.values()) : Arrays.asList(new PayloadMapping.MatchType[] { matchType });
                for (PayloadMapping.MatchType type : matchTypes) {
                    boolean foundDef = false;
                    switch (type) {
                        case ARGUMENT:
                            // If get returns null, equalsIgnoreCase yields false, so a missing
                            // parameter is no match.
                            foundDef = arguments != null && value.equalsIgnoreCase(arguments.get(key));
                            break;
                        case ATTRIBUTE:
                            foundDef = attributes != null && value.equalsIgnoreCase(attributes.get(key));
                            break;
                        case META_DATA:
                            foundDef = metaData != null && value.equalsIgnoreCase(metaData.get(key));
                            break;
                        case OPERATION:
                            // A null operation name never matches.
                            foundDef = opAndBodyComparator.equalsIgnoreCase(operationName);
                            break;
                        case PAYLOAD:
                            // Case-insensitive substring test on the part of the payload chosen by
                            // the definition; an empty key makes contains("") true, so such a
                            // definition matches any payload.
                            foundDef = payloadDef.getKeySearchArea(payload).toUpperCase().contains(opAndBodyComparator.toUpperCase());
                            break;
                    }
                    if (foundDef) {
                        log.trace("Found: '{}' by matching against the {} with [{}:{}]", payloadDef.getName(), type.getValue(), key, value);
                        return payloadDef;
                    }
                }
            }
        }
        // Null means no definition of the requested direction matched.
        return null;
    }

    public List<PayloadMapping> getPayloadDefinitionMap() {
        // Returns the document's own list, in document order.
        return mappingFile.getPayloadMappings();
    }

    public PayloadMapping getPayloadDefinitionByName(String name, boolean isResponse) {
        log.trace("Fetching payload definition by name: {} isResponse? {}", name, isResponse);
        for (PayloadMapping payloadMapping : getPayloadDefinitionMap()) {
            // A null name becomes empty and matches only a definition whose name is empty; a
            // definition with a null name never matches.
            if (payloadMapping.isResponse() == isResponse && Strings.nullToEmpty(name).equalsIgnoreCase(payloadMapping.getName())) {
                return payloadMapping;
            }
        }
        return null;
    }

    public List<CopybookMapping> getAllCopybooks() {
        // Collects copybooks from every section of every definition, in order, keeping duplicates.
        List<CopybookMapping> copybooks = Lists.newArrayList();
        for (PayloadMapping payload : getPayloadDefinitionMap()) {
            for (SectionMapping section : payload.getSectionMappings()) {
                copybooks.addAll(section.getCopybooks());
            }
        }
        return copybooks;
    }
}
