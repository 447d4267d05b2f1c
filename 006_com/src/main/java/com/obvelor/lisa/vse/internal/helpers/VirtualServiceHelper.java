/*
 * Manages virtual-service edit sessions that are kept in a recording catalog. It unpacks a model
 * archive into a new recording directory, builds recording details from the model inside,
 * registers a catalog entry, writes a .vr2 file and, when the archive names a .vts transaction
 * store, replays those transactions through a recording manager. Finishing a session follows one
 * of two paths. A plain recording gets a freshly built archive. An edit session gets its original
 * Project.mar patched: the model is updated, the vr2 is swapped in, the service image and configs
 * are optionally regenerated, and the archive is rewritten. Every path is derived from the
 * catalog's recording directory plus the recording id, and several steps force the latest project
 * version on ProjectManager before resolving project paths.
 */
package com.obvelor.lisa.vse.internal.helpers;

import com.ca.sv.vseditor.VsRawTransactionsProvider;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.model.mar.VSEMariBuilder;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectUtils;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingImportResult;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.recording.IRecordingSession;
import com.obvelor.lisa.vse.recording.RecordingParameterException;
import com.obvelor.lisa.vse.recording.VSERecordingCatalog;
import com.obvelor.lisa.vse.recording.VSRecordingCatalogEntry;
import com.obvelor.lisa.vse.recording.VSRecordingManager;
import com.obvelor.lisa.vse.recording.VSRecordingManagerResult;
import com.obvelor.lisa.vse.recording.VSRecordingProcessor;
import com.obvelor.lisa.vse.recording.VSRecordingSession;
import com.obvelor.lisa.vse.recording.VSRecordingSessionProcesser;
import com.obvelor.lisa.vse.stateful.VSProcessorFileProvider;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.protocol.TransactionStore;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.UnsupportedProtocolException;
import com.obvelor.util.GUID;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Its only state is the catalog, and every file location it touches is computed from that catalog
 * and a recording id.
 */
public class VirtualServiceHelper {

    private static final Logger log = LoggerFactory.getLogger(VirtualServiceHelper.class.getName());
    /**
     * Appended to the recording id, so id "abc" yields "<recordingDir>/abc/Project", and
     * findMarFile looks for Project.mar in the "abc" directory above it.
     */
    private static final String PROJECT_DIR = "/Project";

    /**
     * Owns the recording directories, the catalog entries and the active-recording list that this
     * class reads and updates.
     */
    private VSERecordingCatalog recordingCatalog;

    public VirtualServiceHelper(final VSERecordingCatalog recordingCatalog) {
        this.recordingCatalog = recordingCatalog;
    }

    /**
     * Returns details with an "unsupportedTransportProtocol" INFO message, and no catalog entry,
     * when the model's protocol is unsupported. Otherwise it registers an edit-session entry,
     * writes the vr2 and imports any stored traffic. It throws RecordingParameterException for an
     * archive whose project root escapes the session directory, is not a directory, or has no
     * entries.
     */
    public VSRecordingDetails createRecordingSessionFromMar(final ModelArchive mar) throws IOException {

        // The new GUID names the session directory and the catalog entry, so every later lookup by
        // id (vr2 path, data directory, Project.mar) resolves under it.
        String recordingId = GUID.newGUID();

        // Extract mar into the recording's directory and write the archive next to the Project directory
        File newProjectDir = new File(recordingCatalog.getRecordingDirectory(),
                recordingId + PROJECT_DIR);
        // forceMkdir also creates the recording directory and the "<id>" parent if they are
        // missing.
        FileUtils.forceMkdir(newProjectDir);
        mar.extractTo(newProjectDir.getParentFile());
        mar.writeModelArchive(newProjectDir);

        // The MAR may embed a projectRoot directory
        // if the MAR embeds a project root, we move all items up from that directory to the project directory root

        String marProjectName = mar.getMARInfo().getProjectRoot();
        // The project root name comes from the archive itself, so it is resolved against the
        // "<id>" directory and validated before anything is moved.
        File marProjDir = new File(newProjectDir.getParent(), marProjectName);
        // A root such as "../other" canonicalizes outside "<id>" and is rejected here, before any
        // file move can reach outside the session.
        if (!isWithinDirectory(newProjectDir.getParentFile(), marProjDir)) {
            throw new RecordingParameterException("Invalid MAR file");
        }
        // listFiles returns null when the path is not a readable directory, which the next check
        // treats as an invalid archive.
        File[] allFilesInMar = marProjDir.listFiles();

        if (allFilesInMar == null) {
            throw new RecordingParameterException("Invalid MAR file");
        }
        for (File file : allFilesInMar) {
            // Flattens the embedded root, e.g. "<id>/MyProj/Configs" becomes
            // "<id>/Project/Configs". createDestDir is false because Project was created above.
            FileUtils.moveToDirectory(file, newProjectDir, false);
        }

        String[] marEntries = mar.getEntryNames();
        if (marEntries == null || marEntries.length == 0) {
            throw new RecordingParameterException("Invalid MAR file");
        }
        // load the VSM from the mar
        TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.VS_MODEL);
        TestCase vsm;

        // Archive entry names always use "/": root "MyProj" and primary asset "svc.vsm" give
        // "MyProj/svc.vsm".
        String vsmFilePath = mar.getMARInfo().getProjectRoot() + "/" + mar.getMARInfo().getPrimaryAsset();
        // try-with-resources closes the entry stream even when parsing the model fails.
        try (InputStream stream = mar.openEntry(vsmFilePath)) {
            vsm = TestCaseInfo.createTestCase(stream, vsmFilePath, tctData);
        } catch (TestDefException e) {
            log.error(e.getMessage(), e);
            throw new RecordingParameterException("Exception during vr2 file creation.", e);
        }

        // Load the project
        Project project = getProject(newProjectDir.getAbsolutePath());

        VSRecordingDetails returnedDetails = createRecordingFromService(vsm, recordingId,
                project, mar);

        if (returnedDetails == null) {
            // The createRecordingFromService will return null if the VSM contains unsupported protocols
            VSRecordingDetails details = new VSRecordingDetails();
            // These fallback details carry only name, id and a message; no catalog entry is
            // created for this id.
            details.setName(vsm.getName());
            details.setId(recordingId);
            VSRecordingValidationMessage msg = new VSRecordingValidationMessage("INFO",
                    "unsupportedTransportProtocol", "This transport protocol is not supported in portal VS editor");
            details.getMessages().add(msg);

            // We won't really need recording session if the protocol is not supported
            // delete the session directory
            File sessionDir = newProjectDir.getParentFile();
            try {
                // Removing "<id>" also discards the extracted files. A failure is only logged, so
                // the caller still receives the details.
                FileUtils.deleteDirectory(sessionDir);
            } catch (IOException e) {
                log.warn("Tried to cleanup session directory ({}) after detecting unsupported TPH, but couldn't.",
                        sessionDir, e);
            }
            return details;
        }

        returnedDetails.setForEditSession(true);
        returnedDetails.setId(recordingId);

        // The edit-session flag on the entry is what makes finishRecordingAndGetMar choose
        // processUpdateVsMar instead of processFinishRecording.
        VSRecordingCatalogEntry entry = VSRecordingCatalogEntry.create(returnedDetails, recordingCatalog.getRecordingDirectory());
        entry.setForEditSession(true);
        recordingCatalog.addEntry(entry);

        // write the vr2 file into the project's VR scenarios directory
        File origVr2File = getProjVr2File(recordingId);
        FileUtils.forceMkdir(origVr2File.getParentFile());

        // This vr2 snapshot is what processUpdateVsMar later reads back as the old details when it
        // decides whether the service image must be regenerated.
        StreamHelp.writeFileOfString(origVr2File.getAbsolutePath(), returnedDetails.toString());

        // A null store is allowed as a try resource; in that case close is skipped and the else
        // branch records the INFO message.
        try (TransactionStore txSrc = getTransactionStoreFromMar(recordingId, mar)) {
            if (txSrc != null && txSrc.hasTransactions()) {
                TestExec testExec = ProjectUtils.createTestExec(project);
                VSRecordingImportResult importResult = addTransactionsToRecordingSession(recordingId, txSrc, testExec);
                // Any status other than "success", including the "unknown" produced on recording
                // errors, aborts. The entry and files written above are left in place.
                if (!importResult.getStatus().equals("success")) {
                    throw new RecordingParameterException("Error populating traffic in the edit session. \n"
                            + " importResults: \n" + importResult.asJsonString(false));
                }
            } else {
                VSRecordingValidationMessage msg = new VSRecordingValidationMessage("INFO", "regenNotSupported",
                        "This service does not have raw transaction store, so regeneration would not be supported.");
                returnedDetails.getMessages().add(msg);
            }
        }
        return returnedDetails;
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a sibling from
     * matching: base "/r/abc" has prefix "/r/abc/", so "/r/abcd/x" is rejected while "/r/abc/x"
     * passes.
     */
    private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.equals(basePath) || filePath.startsWith(basePrefix);
    }

    /**
     * Precondition: recordingId has a catalog entry. The result is "<VR scenarios dir>/<cleansed
     * entry name>.vr2", and no file is created.
     */
    File getProjVr2File(String recordingId) {
        // force 'latest' when accessing ProjectManager
        ProjectManager.setCurrentProjectVersion(ProjectVersion.getLatest());
        VSRecordingCatalogEntry catalogEntry = recordingCatalog.getEntry(recordingId);

        String artifactName = VSERecordingCatalog.cleanseFileName(catalogEntry.getName());
        File projVr2File = new File(recordingCatalog.getVRScenariosDirectory(recordingId), artifactName + ".vr2");
        return projVr2File;
    }

    /**
     * Builds a catalog entry from an existing vr2 file and returns its details without adding that
     * entry to the catalog.
     */
    private VSRecordingDetails createRecordingFromVr2(File vr2File) throws RecordingParameterException, IOException {
        if (log.isTraceEnabled()) {
            log.trace("addRecording file=" + vr2File.getAbsolutePath());
        }

        VSRecordingCatalogEntry entry = VSRecordingCatalogEntry.create(vr2File);
        return entry.getDetails();
    }

    /**
     * Builds recording details for the project; returns null if its transport protocol is unsupported.
     */
    private VSRecordingDetails createRecordingFromService(TestCase vsmFile, String recordingId, Project vsProject,
            final ModelArchive mar) {

        try {
            VSProcessorFileProvider vsProcessorFileProvider = new VSProcessorFileProvider();
            // Set the active config from the MAR's deployment parameters
            setActiveConfigFromMar(vsProject, mar);
            VSRecordingDetails details = vsProcessorFileProvider.initializeRecordingDetails(vsProject);
            details.setId(recordingId);
            return details;

        } catch (ClassNotFoundException | IOException | SAXException | LisaException e) {
            log.error("Unable to create VSRecordingDetails");
            // Checked failures become unchecked. Only UnsupportedProtocolException maps to the
            // null result.
            throw new RuntimeException(e);
        } catch (UnsupportedProtocolException e) {

            // Just let the editSession continue w/o Params.
            log.error("Unsupported Transport Protocol", e);
            return null;
        }
    }

    private Project getProject(final String projDir) {
        Project vsProject = Project.loadProject(new File(projDir));
        return vsProject;
    }

    /**
     * Reads the "Configuration" deployment parameter and makes it the project's active config. A
     * non-empty value is first converted to a file name under the project directory; an empty one
     * is passed to loadConfig unchanged.
     */
    private void setActiveConfigFromMar(final Project vsProject, final ModelArchive mar) {
        String config = mar.getMARInfo().getDeploymentParameter("Configuration");

        // Resolve the MAR's configuration setting to a file name within the project
        if (! StrUtil.isEmpty(config)) {
            config = ModelArchiveUtils.asFileName(vsProject.getProjectDir().getPath(), config);
        }
        vsProject.setActiveConfig(Configuration.loadConfig(vsProject.getProjectDir().getPath(), config, null));
    }

    /**
     * Rejects a null id and any recording the catalog still lists as active. It then routes on the
     * entry's edit-session flag, and every exception from either path is rethrown as
     * RecordingParameterException.
     */
    public ModelArchive finishRecordingAndGetMar(final String recordingId, final boolean preserveImage) {
        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) entered for {}", recordingId);
        }

        if (recordingId == null) {
            throw new IllegalArgumentException("recording session id can not be null");
        } else if (recordingCatalog.isRecordingActive(recordingId)) {
            throw new RecordingParameterException("Active Recording may not be finalized");
        }

        try {

            VSRecordingCatalogEntry catalogEntry = recordingCatalog.getEntry(recordingId);
            ModelArchive modelArchive;
            if (!catalogEntry.isForEditSession()) {
                modelArchive = processFinishRecording(recordingId);
            } else {
                modelArchive = processUpdateVsMar(recordingId, preserveImage);
            }
            return  modelArchive;

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RecordingParameterException("Exception during mar file creation.", e);
        }
    }

    /**
     * Processes the recording, copies its vr2 into the project, and builds new archive info from
     * "<config dir>/project.config" and "<model dir>/<cleansed name>.vsm".
     */
    ModelArchive processFinishRecording(final String recordingId) {
        String name;

        Project project = recordingCatalog.getProject(recordingId);

        name = VSERecordingCatalog.cleanseFileName(recordingCatalog.getEntry(recordingId).getName());

        // The recording processor runs, and the vr2 is copied into the project, before the archive
        // builder reads the config and model paths.
        runRecordingProcessorForFinish(recordingId, project);

        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) create mariBuilder...");
        }
        VSEMariBuilder builder = VSEMariBuilder.newBuilder();
        File configFile = new File(recordingCatalog.getConfigDirectory(recordingId), "project.config");

        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) startOnDeploy...");
        }
        builder.configFile(configFile.getAbsolutePath());
        builder.startOnDeploy(false);
        File modelFile = new File(recordingCatalog.getModelDirectory(recordingId), name + ".vsm");
        ModelArchiveInfo marInfo = builder.build(modelFile.getAbsolutePath());
        ModelArchive modelArchive = new ModelArchive(project, marInfo);

        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) marking recording as 'finished'");
        }

        // The finished state is set only after build succeeds; any exception thrown earlier leaves
        // the entry's state as it was.
        recordingCatalog.getEntry(recordingId).setState(VSRecordingCatalogEntry.State.STATE_FINISH);
        return modelArchive;
    }

    /**
     * Patches the session's own Project.mar instead of building a new one, and returns it after it
     * has been written back to disk.
     */
    ModelArchive processUpdateVsMar(final String recordingId, final boolean preserveImage) {

        // Same path as the Project directory created by createRecordingSessionFromMar for this id.
        String projDir = recordingCatalog.getRecordingDirectory() + File.separator
                + recordingId + PROJECT_DIR;

        ModelArchive mar = getModelArchive(recordingId);
        File origVr2File = getProjVr2File(recordingId);

        // Read before copyVr2ToMar below, which overwrites this project vr2 with the recording's
        // current vr2. Reading it afterwards would compare the details with themselves.
        VSRecordingDetails oldRecordingDetails = VSRecordingManager.fromFile(origVr2File);

        VSRecordingCatalogEntry catalogEntry = recordingCatalog.getEntry(recordingId);
        boolean regenerateRequired = isRegenerateRequired(oldRecordingDetails, catalogEntry);
        //Data protocol updates also need to be checked
        boolean dataProtocolsUpdated = dataProtocolsUpdated(oldRecordingDetails, catalogEntry);
        //Need a flag for model update purposes to indicate whether a regenerate is required or not
        regenerateRequired = regenerateRequired ? regenerateRequired : dataProtocolsUpdated;

        Project project = getProject(projDir);

        updateModel(catalogEntry.getDetails(), mar, project, dataProtocolsUpdated);

        copyVr2ToMar(recordingId, mar);

        // preserveImage true keeps the archive's existing service image and configs even when
        // regeneration is required.
        if (!preserveImage && regenerateRequired) {
            regenerateSiAndConfig(recordingId, mar, project);
        }

        // The archive is written once, after every entry replacement above.
        updateModelArchive(recordingId, mar);

        return mar;
    }

    /**
     * Always returns "<recordingDir>/<id>/Project.mar" and does not check that the file exists.
     */
    File findMarFile(String recordingId) {
        File projectDir = new File(recordingCatalog.getRecordingDirectory(), recordingId +
                PROJECT_DIR);
        File marFile = new File(projectDir.getParentFile(), "Project.mar");
        if (marFile == null) {
            throw new RecordingParameterException("No MAR Found.");
        }
        return marFile;
    }

    ModelArchive getModelArchive(String recordingId) {
        return new ModelArchive(findMarFile(recordingId));
    }

    /**
     * The existing file is deleted before the in-memory archive is written to the same path.
     */
    void updateModelArchive(String recordingId, ModelArchive mar) {
        File marFile = findMarFile(recordingId);
        marFile.delete();
        mar.writeModelArchive(marFile);
    }

    /**
     * Copies the recording's vr2 into the project and puts it into the archive. If an entry ending
     * in ".vr2" exists it is replaced. Otherwise the entry path is derived from the project file:
     * ".../Project/dir/svc.vr2" with root "MyProj" becomes "MyProj/dir/svc.vr2".
     */
    void copyVr2ToMar(String recordingId, ModelArchive mar) {
        File projVr2File = copyRecordingParamsToProject(recordingId);
        // Add vr2 file to mar
        String vr2Entry = mar.findEntry(".vr2");
        try {
            if (vr2Entry != null && projVr2File != null) {
                mar.replaceEntry(vr2Entry, new FileInputStream(projVr2File));
            } else {
                String projVr2Path = projVr2File.getPath();
                String newVr2Entry = projVr2Path.substring(projVr2Path.indexOf("Project"), projVr2Path.length())
                        .replace(File.separator, "/")
                        .replaceFirst("Project", mar.getMARInfo().getProjectRoot());
                mar.replaceEntry(newVr2Entry, new FileInputStream(projVr2File));
            }
        } catch (FileNotFoundException e) {
            // A missing vr2 only gets logged; the archive keeps its previous vr2 entry, if any.
            log.error("Unable to update/add the vr2 to model archive");
        }
    }

    /**
     * Replays the archive's stored transactions into the recording, reprocesses it, swaps in the
     * new service image and merges the config files. addTransactionsToRecordingSession throws
     * IllegalArgumentException when the archive has no .vts store or the store is empty.
     */
    void regenerateSiAndConfig(String recordingId, ModelArchive mar, Project project) {
        if (mar == null) {
            throw new IllegalArgumentException("mar can not be null");
        }

        TestExec testExec = ProjectUtils.createTestExec(project);

        VSRecordingImportResult importResult;

        // The store is closed as soon as the import returns, before the status is checked.
        try (TransactionStore txSrc = getTransactionStoreFromMar(recordingId, mar)) {
            importResult = addTransactionsToRecordingSession(recordingId, txSrc, testExec);
        }

        if (!importResult.getStatus().equals("success")) {
            throw new RecordingParameterException("Error regeneration SI transactions. \n"
                    + " importResults: \n" + importResult.asJsonString(false));
        }

        // Now recording has been updated to have the image based on regenerated SI
        // Get a processor
        VSRecordingProcessor recordingProcessor = createRecordingProcessor(recordingId, project);
        // process updated recording to regenerate SI for mar
        recordingProcessor.call();
        // The processor's call above must finish before the session holds the regenerated image.
        ServiceImage image = recordingProcessor.getRecordingSession().getServiceImage();

        // Replace vsi file in mar with serviceimage in recording session
        String siEntry = null;
        // Loop through mar entries, to see if we've got a vsi file
        for (String entry : mar.getEntryNames()) {
            if (entry.endsWith(".vsi")) {
                // Found a vsi
                siEntry = entry;
                break;
            }
        }

        // When there is no .vsi entry or no image, the archive keeps its old image without any
        // error, and configs are still merged.
        if (siEntry != null && image != null) {
            mar.replaceEntry(siEntry, image);

        }

        // Add/update config files into mar
        mergeConfigs(mar, recordingCatalog.getConfigDirectory(recordingId));
    }

    /**
     * The project directory is stored as LISA_RELATIVE_PROJ_ROOT on the session's TestExec before
     * call, so processing sees it. The vr2 copy follows processing.
     */
    private VSRecordingProcessor runRecordingProcessorForFinish(String recordingId, Project project) {
        VSRecordingProcessor recordingProcessor = createRecordingProcessor(recordingId, project);
        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) recordingProcessor.call...");
        }
        recordingProcessor.getRecordingSession().getTestExec().setStateObject("LISA_RELATIVE_PROJ_ROOT",
                                                                              project.getProjectDir());
        recordingProcessor.call();
        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) copyRecordingParamsToProject...");
        }
        copyRecordingParamsToProject(recordingId);
        return recordingProcessor;
    }

    /**
     * The session processor takes its style and default leaf and non-leaf navigation from the
     * entry's artifact-generation parameters. Each processor gets its own TestExec for the
     * project.
     */
    private VSRecordingProcessor createRecordingProcessor(String recordingId, Project project) {
        VSRecordingCatalogEntry catalogEntry = recordingCatalog.getEntry(recordingId);
        VSRecordingDetails recordingDetails = catalogEntry.getDetails();
        ArtifactGeneration genParams = recordingDetails.getArtifactGenerationParams();
        VSRecordingProcessor recordingProcessor = new VSRecordingProcessor(
                new VSRecordingSessionProcesser(
                        genParams.isEfficientStyle(),
                        genParams.getDefaultLeafNavigation(),
                        genParams.getDefaultNonLeafNavigation()));
        if (log.isTraceEnabled()) {
            log.trace("(finishRecordingSession) recordingProcessor.initialize...");
        }
        recordingProcessor.initialize(recordingId, recordingCatalog, ProjectUtils.createTestExec(project));
        return recordingProcessor;
    }

    /**
     * Copies "<recordingDir>/<id>.vr2" over the project vr2, replacing any existing file, and
     * returns the project copy. Every failure, including a missing source, becomes
     * RecordingParameterException.
     */
    private File copyRecordingParamsToProject(String recordingId) {

        // force 'latest' when accessing ProjectManager
        ProjectManager.setCurrentProjectVersion(ProjectVersion.getLatest());

        File projVr2File = getProjVr2File(recordingId);

        File vr2File = new File(recordingCatalog.getRecordingDirectory(), recordingId + ".vr2");

        try {
            if (!vr2File.exists()) {
                throw new IOException("Unable to copy vr2 file to project directory: vr2 file not found");
            }
            if (!projVr2File.getParentFile().exists()) {
                // mkdirs is checked only when the parent is missing, since it returns false for a
                // directory that already exists.
                if (!projVr2File.getParentFile().mkdirs()) {
                    throw new IOException(
                            "Unable to copy vr2 file to project directory: failed creating parent directory");
                }
            }

            Files.copy(vr2File.toPath(), projVr2File.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            throw new RecordingParameterException("Exception while saving the recording session.", ex);
        }
        return projVr2File;
    }

    /**
     * Checks for presence of any updates that would require an update to the Service Image and hence regenerate
     * @return true if regeneration required, false otherwise
     */
    boolean isRegenerateRequired(VSRecordingDetails old, VSRecordingCatalogEntry entry) {
        // With no entry or no details there is nothing to compare against, so no regeneration is
        // requested.
        if (entry == null || entry.getDetails() == null) {
            return false;
        }

        return entry.getDetails().isRegenerateRequired(old);
    }

    boolean dataProtocolsUpdated(VSRecordingDetails old, VSRecordingCatalogEntry entry) {
        // Same null handling as isRegenerateRequired: no entry or details means no data-protocol
        // change.
        if (entry == null || entry.getDetails() == null) {
            return false;
        }

        return entry.getDetails().dataProtocolsUpdated(old);
    }

    /**
     * Merge the updated config file(s) into existing config file(s) within the MAR,
     * or add the new file(s) if it does not exist.
     */
    private void mergeConfigs(ModelArchive mar, File configDir) {
        // Only names ending in ".config" are picked up; other files in the config directory are
        // ignored.
        String[] configFiles = configDir.list((dir, name) -> {
            if (name.endsWith(".config")) {
                return true;
            } else {
                return false;
            }
        });

        // Each file is merged on its own, so an I/O failure or rejected entry for one file is
        // logged and the remaining files are still processed.
        for (String configFile : configFiles) {
            try (InputStream updatedConfigStream = new FileInputStream(new File(configDir, configFile))) {
                ParameterList updatedConfigList = new ParameterList();
                updatedConfigList.readPropertyStream(updatedConfigStream);
                boolean mergeResult = mergeConfig(mar, configFile, updatedConfigList);
                // A false replaceEntry result is turned into an IOException so that the same catch
                // logs it.
                if (!mergeResult) {
                    throw new IOException("Error occurred while adding or updating MAR entry for config file: "
                            + configFile);
                }
            } catch (IOException i) {
                // log the error and continue with the next config file
                log.error("Error occurred while processing config file: " + configFile, i);
            }
        }
    }

    private boolean mergeConfig(ModelArchive mar, String configFileName, ParameterList updatedConfigList)
            throws IOException {
        // check if config file exists
        String marConfigEntry = mar.findEntry(configFileName);
        // With no existing entry, the path is built from the deployment configuration's directory:
        // "Configs/project.config" with root "MyProj" and file "dev.config" gives
        // "MyProj/Configs/dev.config".
        if (marConfigEntry == null) {
            // No existing config within mar, build the entry path from the deployment configuration
            String configuration = mar.getMARInfo().getDeploymentParameter("Configuration");
            // Remove the version snapshot from the config name
            configuration = configuration.substring(0, configuration.lastIndexOf("/"));
            String projRoot = mar.getMARInfo().getProjectRoot();
            marConfigEntry = projRoot + "/" + configuration + "/" + configFileName;
        }

        ParameterList origConfigList = new ParameterList();
        InputStream marConfigStream = mar.openEntry(marConfigEntry);
        // A null stream means the entry is new, so merging starts from an empty list.
        if (marConfigStream != null) {
            try {
                origConfigList.readPropertyStream(marConfigStream);
            } finally {
                marConfigStream.close();
            }
        }

        // The archive's original parameters are loaded first, and the updated list is then added
        // to them.
        origConfigList.addAll(updatedConfigList, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(baos);
        origConfigList.writePropertyFile(pw);
        // writePropertyFile flushes the PrintWriter, so everything it buffered reaches the stream.
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        // The result is passed up so that mergeConfigs can report an entry that could not be added
        // or updated.
        return mar.replaceEntry(marConfigEntry, bais);
    }

    /**
     * Rebuilds the model through the transport protocol chosen from the details. It copies any
     * extra files the protocol names from the project on disk into the archive, then replaces the
     * model entry. Missing extra files are skipped with a warning, and any other failure becomes a
     * RuntimeException.
     */
    void updateModel(
            VSRecordingDetails details, ModelArchive mar, Project project, boolean dataProtocolsUpdated) {
        InputStream stream = null;
        try {
            String vsmFilePath = mar.getMARInfo().getProjectRoot() + "/"
                    + mar.getMARInfo().getPrimaryAsset();
            stream = mar.openEntry(vsmFilePath);
            TransportProtocol tp = VSProcessorFileProvider.getTransportProtocol(details);
            // The protocol needs its TestExec before updateModel runs.
            tp.setTestExec(ProjectUtils.createTestExec(project));

            TestCase tc = tp.updateModel(details, stream, vsmFilePath, dataProtocolsUpdated);

            List<String> extraFiles = tp.getExtraFiles();
            String marProjectRoot = mar.getMARInfo().getProjectRoot();

            for (String extraFile : extraFiles) {
                // The same property string is resolved twice: against the project's absolute path
                // to find the file, and against the archive root to name the entry, so the two
                // mirror each other.
                String fullFilePath = ProjectManager.convertPropertyStringToPath(extraFile, project.getAbsoluteProjectPath());
                String fullEntryPath = ProjectManager.convertPropertyStringToPath(extraFile, marProjectRoot);
                File fileToCopy = new File(fullFilePath);
                if (!fileToCopy.exists()) {
                    log.warn("Could not copy extra file into MAR.  File not found!  File: " + fileToCopy.getAbsolutePath());
                    continue;
                }

                log.debug("Copying extra file into MAR.  File: " + fileToCopy.getAbsolutePath());
                mar.replaceEntry(fullEntryPath, new FileInputStream(fileToCopy));
            }

            // The model entry is replaced last, after all of its extra files are in the archive.
            mar.replaceEntry(vsmFilePath, tc);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // eat the exception
                }
            }
        }

    }

    /**
     * Waits for accumulation and import to be finished before returning.
     */
    public VSRecordingImportResult addTransactionsToRecordingSession(final String recordingId,
            final TransactionStore txSource, final TestExec testExec) {
        // Blocks until the recording manager's call returns. Throws IllegalArgumentException for a
        // null id or a missing or empty store.
        log.trace("startRecordingSession entered for {}", recordingId);

        if (recordingId == null) {
            throw new IllegalArgumentException("recording session id can not be null");
        } else if (txSource == null || !txSource.hasTransactions()) {
            throw new IllegalArgumentException("There aren't any transactions in the transaction store of this VS");
        }

        VSRecordingImportResult importResult;

        IRecordingSession session = new VSRecordingSession();
        VSRecordingManager recordingMgr = new VSRecordingManager(session);
        // The manager is bound to this id and catalog, so the imported transactions land in this
        // recording session.
        recordingMgr.initialize(recordingId, recordingCatalog, testExec, false);

        if (log.isDebugEnabled()) {
            log.debug("addTransactionsToRecordingSession(): set the transaction provider");
        }

        recordingMgr.setTransactionProvider(new VsRawTransactionsProvider(txSource));

        if (log.isDebugEnabled()) {
            log.debug("addTransactionsToRecordingSession(): starting recording manager");
        }
        // While registered, isRecordingActive reports this id as active, which is why
        // finishRecordingAndGetMar refuses ids during an import.
        recordingCatalog.addActiveRecording(recordingMgr, null);

        // call and block
        VSRecordingManagerResult recordingResult = recordingMgr.call();

        // Stop the recording
        session.stopRecording();
        // Remove recording from active list
        recordingCatalog.removeActiveRecording(recordingId);

        if (log.isDebugEnabled()) {
            log.debug("addTransactionsToRecordingSession(): recording manager done");
        }

        // A recording exception is converted into a result with status "unknown" and an ERROR
        // message. Callers that test for "success" therefore treat it as a failure.
        if (recordingResult.getException() != null) {
            String msg = recordingResult.getMessage();
            log.error(msg, recordingResult.getException());
            importResult = new VSRecordingImportResult();
            VSRecordingValidationMessage errorMessage = new VSRecordingValidationMessage("ERROR", "VSEditSession", msg);
            importResult.getMessages().add(errorMessage);
            importResult.setStatus("unknown");
        } else {
            importResult = recordingResult.getImportResult();
        }

        return importResult;
    }

    /**
     * Only the file name of the first entry ending in ".vts" is used. The store is opened from the
     * recording's data directory, not from the archive, and null is returned when no such entry
     * exists.
     */
    private TransactionStore getTransactionStoreFromMar(String recordingId, ModelArchive mar) {

        String[] marEntries = mar.getEntryNames();

        if (marEntries == null || marEntries.length == 0) {
            throw new RecordingParameterException("Invalid MAR file");
        }
        File vtsFile = null;
        for (String marEntry : marEntries) {
            // The File is used only to take the last path segment of the entry name.
            File aFile = new File(marEntry);
            if (aFile.getName().endsWith(".vts")) {
                vtsFile = aFile;
                break;
            }
        }

        if (vtsFile == null) {
            return null;
        }

        // locate the vts file in the recording's data directory
        File projVtsFile = getProjVtsFile(recordingId, vtsFile.getName());

        return TransactionStore.Factory.getExistingStore(projVtsFile);
    }

    /**
     * Resolves "<data dir of recording>/<name>" after forcing the latest project version; the file
     * is not checked for existence.
     */
    private File getProjVtsFile(String recordingId, String name) {

        // force 'latest' when accessing ProjectManager
        ProjectManager.setCurrentProjectVersion(ProjectVersion.getLatest());

        return new File(recordingCatalog.getDataDirectory(recordingId), name);
    }

}
