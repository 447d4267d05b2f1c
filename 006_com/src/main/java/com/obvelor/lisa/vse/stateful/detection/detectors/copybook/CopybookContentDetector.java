/*
 * Detects copybook-encoded payloads by trying each mapping XML file found under the current
 * project until one yields a payload mapping for the body bytes. The project comes from the
 * setter, the running GUI, or a project root named in an environment property. Its mapping file
 * list is cached per project directory. On a match, the detector records a copybook configuration
 * that holds the mapping file, the directory into which the mapping's copybooks most often
 * resolve, and the payload charset; getDetectedConfig then returns this configuration.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.copybook;

import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.copybook.CopybookDataProtocolConfiguration;
import com.obvelor.util.copybook.PayloadProcessor;
import com.obvelor.util.copybook.beans.mapping.CopybookMapping;
import com.obvelor.util.copybook.beans.mapping.PayloadMapping;
import com.obvelor.util.copybook.beans.mapping.SectionMapping;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Copybook Content Detector class
 */
public class CopybookContentDetector extends ContentDetector {
    private static final Logger log = LoggerFactory.getLogger(CopybookContentDetector.class);
    private Project currentProject;
    /**
     * Set on each successful match and kept until the next one; failed matches and reset leave it
     * unchanged.
     */
    private CopybookDataProtocolConfiguration detectedCopybookConfig = null;

    /**
     * Maps a project directory to the mapping files found there; it is filled on first use and
     * never refreshed, so files added later are not seen by this instance.
     */
    private Map<Path, String[]> projectMappingFiles;

    public CopybookContentDetector() {
        this.projectMappingFiles = new HashMap<>();
    }

    public void setCurrentProject(Project value) {
        this.currentProject = value;
    }

    /**
     * Resolves the project on first use and caches it; if none can be found, it returns null and
     * tries again on the next call.
     */
    private Project getCurrentProject() {
        if (this.currentProject == null) {
            if (LisaFrame.isLoaded()) {
                this.currentProject = LisaFrame.getLisaMainPanel().getCurrentProject();
            } else {
                // Without a loaded GUI, the project root comes from this environment property, and
                // the project is loaded only if that path exists.
                String currentProjectRoot = Environment.getProperty("LISA_RELATIVE_PROJ_ROOT");
                Path projectPath = currentProjectRoot == null ? null : Paths.get(currentProjectRoot);
                if (projectPath != null && Files.exists(projectPath)) {
                    this.currentProject = ProjectManager.loadProject(projectPath.toFile());
                }
            }
        }
        return this.currentProject;
    }

    /**
     * Synchronized so that concurrent detections share one scan per project directory instead of
     * racing on the HashMap.
     */
    private synchronized String[] getMappingFilesForProject(Project project) {
        Path projectPath = project.getProjectDir().toPath();
        if (this.projectMappingFiles.containsKey(projectPath)) {
            return this.projectMappingFiles.get(projectPath);
        }
        String[] files = ProjectManager.addFilesFromParent(projectPath, new MappingFileFilter());
        this.projectMappingFiles.put(projectPath, files);
        return files;
    }

    @Override
    public boolean payloadMatches(BodyCarrier payload) {
        byte[] payloadBytes = payload.getBodyAsByteArray();
        // An empty body never matches and never opens a mapping file, though detect still counts
        // it against the cap.
        if (payloadBytes == null || payloadBytes.length <= 0) {
            return false;
        }

        Project project = getCurrentProject();
        if (project == null) {
            return false;
        }
        String[] mappingFiles = getMappingFilesForProject(project);

        // Files are tried in the order the scan returned them, and the first one that produces a
        // non-null mapping wins; with two matching files, only the earlier one is recorded.
        for (String xmlFilePath : mappingFiles) {
            PayloadProcessor payloadProcessor = PayloadProcessor.getInstance(xmlFilePath, null);
            boolean isResponse = (payload instanceof Response);
            // This call sits outside the try block, so an exception here propagates to the caller
            // instead of being logged and skipped.
            initializePayloadProcessor(payloadProcessor, payload, isResponse);
            try {
                // A parsing exception is caught below and treated as this file not matching, so
                // the loop moves on to the next file.
                PayloadMapping mapping = payloadProcessor.getPayloadMapping(payloadBytes, isResponse);
                if (mapping != null) {
                    // need to extract the copybook file parent dir
                    String mappingFile = ProjectManager.convertPathToPropertyString(xmlFilePath, getCurrentProject().getAbsoluteProjectPath());
                    CopybookPathEntry copybookPathEntry = extractCopybookFileFolder(mapping);
                    // Both paths are stored as property strings relative to the project's absolute
                    // path, not as raw file paths.
                    String copybookDir = ProjectManager.convertPathToPropertyString(copybookPathEntry.path, getCurrentProject().getAbsoluteProjectPath());

                    this.detectedCopybookConfig = new CopybookDataProtocolConfiguration();
                    detectedCopybookConfig.setFileDefinitionMapPathUnparsed(mappingFile);
                    detectedCopybookConfig.setCopybookFileDefinitionFolderUnparsed(copybookDir);
                    detectedCopybookConfig.setEncodingUnparsed(payload.getCharset());
                    return true;
                }


            } catch (Exception e) {
                log.debug("Error parsing mapping file [{}]", xmlFilePath);
                log.debug(e.getMessage(), e);

            }
        }
        return false;
    }

    @Override
    public DataProtocolConfiguration getDetectedConfig(){
        return this.detectedCopybookConfig;
    }

    /**
     * Rebuilt for every payload: the encoding always comes from the payload; a response
     * contributes only its metadata, while a request also supplies its operation name, arguments
     * and attributes.
     */
    private void initializePayloadProcessor(PayloadProcessor payloadProcessor, BodyCarrier payload, boolean isResponse) {
        payloadProcessor.setCopybookDefCacheTTL(-1L);
        payloadProcessor.setValidateFieldLengths(false);

        payloadProcessor.setEncoding(payload.getCharset());
        if (isResponse) {
            Response response = (Response) payload;
            payloadProcessor.setMetaData(response.getMetaData());
        } else {
            Request request = (Request) payload;
            payloadProcessor.setOperationName(request.getOperation());
            payloadProcessor.setArguments(request.getArguments());
            payloadProcessor.setAttributes(request.getAttributes());
            payloadProcessor.setMetaData(request.getMetaData());
        }
    }

    /**
     * Picks one directory for the mapping's copybooks by counting, across all sections, how many
     * copybook references resolve into each candidate path returned by findFilePath.
     */
    private CopybookPathEntry extractCopybookFileFolder(PayloadMapping mapping) {
        Map<String, CopybookPathEntry> entries = new HashMap<>();
        for (SectionMapping section : mapping.getSectionMappings()) {
            for (CopybookMapping copybook : section.getCopybooks()) {
                Path copybookFilePath = Paths.get(copybook.getFile()).normalize();
                List<String> foundCopybookPaths = ProjectManager.findFilePath(this.currentProject, copybookFilePath);
                for (String foundCopybookPath : foundCopybookPaths) {
                    CopybookPathEntry entry = entries.get(foundCopybookPath);
                    if (entry == null) {
                        entry = new CopybookPathEntry();
                        entry.path = foundCopybookPath;
                        // An absolute copybook path is checked directly; a relative one is first
                        // resolved against the found directory, then checked for a copybook root
                        // element.
                        if (copybookFilePath.isAbsolute()) {
                            entry.xmlFile = MappingFileFilter.matchRootElement(copybookFilePath, "copybook");
                        } else {
                            entry.xmlFile = MappingFileFilter.matchRootElement(Paths.get(foundCopybookPath, copybookFilePath.toString()), "copybook");
                        }

                        entries.put(foundCopybookPath, entry);
                    }
                    // Counted once per reference, so a directory holding three of the mapping's
                    // copybooks scores 3 against another holding one.
                    entry.count.incrementAndGet();
                }
            }
        }

        // The TreeSet orders by count only, so entries with equal counts collapse into one, and
        // which one survives depends on HashMap iteration order. last() gives the highest count
        // and throws if no copybook path was found, which payloadMatches catches as a non-match.
        SortedSet<CopybookPathEntry> sortedEntries = new TreeSet<>(entries.values());
        return sortedEntries.last();
    }


    /**
     * A candidate copybook directory with the number of copybook references that resolved to it;
     * equality and hashing use the path, while ordering uses only the count.
     */
    private static class CopybookPathEntry implements Comparable<CopybookPathEntry> {
        String path;
        boolean xmlFile = false;
        AtomicInteger count = new AtomicInteger(0);

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            CopybookPathEntry other = (CopybookPathEntry) o;

            return path != null ? path.equals(other.path) : other.path == null;
        }

        @Override
        public int hashCode() {
            return path != null ? path.hashCode() : 0;
        }

        @Override
        public int compareTo(CopybookPathEntry other) {
            // We compare them by count value
            return Integer.valueOf(this.count.get()).compareTo(Integer.valueOf(other.count.get()));
        }
    }
}
