/*
 * Holds a model archive as an in-memory byte array, together with its audit info and the id of the
 * submitting user. An archive is either built from a project, zipping a full or an optimised file
 * list with the audit info through ModelArchiveUtils, or loaded from a file or bytes, in which
 * case the audit entry must be present. Entries can be read, the bytes written to a .mar file, or
 * unpacked into a shared staging directory under the temp dir's lads folder. A ReferenceCounter
 * there lets several callers share one extraction until the last one releases it, and both extract
 * and remove synchronise on the class object.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public final class ModelArchive implements Serializable {
    private static final long serialVersionUID = -6656591202642999604L;
    private static final Logger log = Logger.getLogger(ModelArchive.class);
    @NonNls
    public static final String SUBDIR = "lads";
    @NonNls
    public static final String MAR_EXT = ".mar";
    public static final String MAR_FILES_PREFILL_KEY = "lisa.model.archive.files"; //$NON-NLS-1$
    public static final SimpleFileFilter MAR_FILES = new SimpleFileFilter(new String[] { "mar" }, //$NON-NLS-1$
            ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.2")); //$NON-NLS-1$

    /**
     * Zip bytes of the archive; every entry read, listing and unzip works on this array.
     */
    private byte[] archive;
    private ModelArchiveAuditInfo auditInfo;
    private String submitterId;

    /**
     * Gives the same path extractToTmp uses, e.g. id "abc" becomes <temp>/lads/abc.
     */
    public static final String asProjectRoot(String uniqueStagingId) {
        return new File(new File(Environment.getTempDir(), SUBDIR), uniqueStagingId).getAbsolutePath();
    }

    /**
     * An empty relative root returns the staging root itself; "proj" with id "abc" gives
     * <temp>/lads/abc/proj.
     */
    public static final String asProjectRoot(String uniqueStagingId, String relativeProjectRoot) {
        if (StrUtil.isEmpty(relativeProjectRoot)) {
            return asProjectRoot(uniqueStagingId);
        }
        else {
            return new File(asProjectRoot(uniqueStagingId), relativeProjectRoot).getAbsolutePath();
        }
    }

    /**
     * Both the archive info and the project root are derived from the given path; if no project
     * root is found, the constructor throws before any project is loaded.
     */
    public ModelArchive(String marInfoFileName) {
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(marInfoFileName));
        String projectRoot = ProjectManager.getProjectRoot(marInfoFileName);
        if (projectRoot == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.3")); //$NON-NLS-1$
        }
        Project project = Project.loadProject(new File(projectRoot));
        buildArchive(project, marInfo, LisaSecurityManager.getCurrentUser());
    }

    public ModelArchive(Project project, ModelArchiveInfo marInfo) {
        buildArchive(project, marInfo, LisaSecurityManager.getCurrentUser());
    }

    /**
     * An existing audit record in the project directory, or failing that its parent, is reused,
     * keeping its original author, host and date, and gets this project's path as suite root. If
     * it cannot be read, or none exists, a fresh record is made with the project path as source
     * root.
     */
    private void buildArchive(Project project, ModelArchiveInfo marInfo, User user) {
        File projectDir = project.getProjectDir();
        File parentAuditInfoFile = new File(projectDir, ModelArchiveAuditInfo.ENTRY_NAME);
        if (!parentAuditInfoFile.exists()) {
            parentAuditInfoFile = new File(projectDir.getParent(), ModelArchiveAuditInfo.ENTRY_NAME);
        }
        if (parentAuditInfoFile.exists()) {
            try {
                auditInfo = new ModelArchiveAuditInfo(parentAuditInfoFile, project.getAbsoluteProjectPath());
            }
            catch (Exception e) {
                log.warn(ModuleCore.resources.get("model.mar.ModelArchive.buildArchive.1"), e);
                auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), user);
            }
        }
        else {
            auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), user);
        }

        // This fills in the caller's ModelArchiveInfo in place, so the caller sees the project
        // name afterwards.
        if (StrUtil.isEmpty(marInfo.getProjectRoot())) {
            marInfo.setProjectRoot(project.getName());
        }

        // Record the submitter
        submitterId = (user == null ? null : user.getUniqueId());

        // Determine what we should build
        ParameterList props = new ParameterList();
        project.getProjectConfigProps(props);
        // parseBoolean of a missing property is false, so only an explicit "true" overrides the
        // optimised flag in marInfo.
        if (Boolean.parseBoolean(props.get("lisa.never.optimize.mar"))) { //$NON-NLS-1$
            // Always full
            buildFullArchive(project, marInfo);
        }
        else if (marInfo.isOptimized()) {
            // Project asks to only send required files
            buildOptimizedArchive(project, marInfo);
        }
        else {
            // Normal behavior is everything
            buildFullArchive(project, marInfo);
        }
    }

    public ModelArchive(File file) {
        readFileBytes(file);
        init();
    }

    /**
     * The caller's array is kept as is, so later changes to it change this archive.
     */
    public ModelArchive(byte[] bytes) {
        archive = bytes;
        init();
    }

    /**
     * The submitter here is whoever is logged in at load time, not the author stored in the audit
     * entry. A missing audit entry or any parse failure ends in the same IllegalArgumentException.
     */
    private final void init() {
        User user = LisaSecurityManager.getCurrentUser();
        submitterId = (user == null ? null : user.getUniqueId());
        InputStream in = openEntry(ModelArchiveAuditInfo.ENTRY_NAME);
        if (in == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4")); //$NON-NLS-1$
        }
        try {
            auditInfo = new ModelArchiveAuditInfo(in);
        }
        catch (IOException ioe) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4")); //$NON-NLS-1$
        }
        catch (Exception e) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4")); //$NON-NLS-1$
        }
    }

    /**
     * A path that is not a regular file is rejected up front. The loop is needed because read may
     * return fewer bytes than asked for: for a 10-byte file, a first read of 6 leaves read=6 and
     * remaining=4. A premature end of stream becomes an EOFException, which is rethrown wrapped in
     * a RuntimeException.
     */
    private void readFileBytes(File file) {
        if (!file.isFile()) {
            throw new IllegalArgumentException(
                    ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.5", new Object[] { file })); //$NON-NLS-1$
        }
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            int remaining = (int) file.length();
            int read = 0;
            int expected = 0;
            archive = new byte[remaining];
            while (remaining > 0) {
                expected = in.read(archive, read, remaining);
                if (expected < 0) {
                    throw new EOFException(
                            ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.6")); //$NON-NLS-1$
                }
                read += expected;
                remaining -= expected;
            }
        }
        catch (IOException ioe) {
            throw new RuntimeException(
                    ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.7", new Object[] { file }), ioe); //$NON-NLS-1$
        }
        finally {
            StreamHelp.close(in);
        }
    }

    /**
     * The extra files are added even when they do not exist, after an error is logged. contains
     * uses File equality, which compares paths, so an extra already listed is not added twice.
     */
    private final void buildOptimizedArchive(Project project, ModelArchiveInfo marInfo) {
        // Start with the files deemed required by the project
        List<File> files = ModelArchiveUtils.determineRequiredFiles(project, marInfo, true);

        // Add any user provided files as backup
        String[] extras = marInfo.getExtraFileNames();
        for (int i = 0; i < extras.length; i++) {
            File f = ModelArchiveUtils.asFile(project, extras[i]);
            if (!f.exists()) {
                log.error("Missing File= " + f); //$NON-NLS-1$
            }
            if (!files.contains(f)) {
                files.add(f);
            }
        }

        // Build the archive
        archive = ModelArchiveUtils.createArchive(project, auditInfo, marInfo, files);
    }

    private final void buildFullArchive(Project project, ModelArchiveInfo marInfo) {
        archive = ModelArchiveUtils.createArchive(project, auditInfo, marInfo,
                ModelArchiveUtils.getFullFileList(project, true));
    }

    public byte[] getBytes() {
        return archive;
    }

    public String getSubmitter() {
        return submitterId;
    }

    public ModelArchiveAuditInfo getAuditInfo() {
        return auditInfo;
    }

    /**
     * Lazily filled by getMARInfo and then reused for later calls.
     */
    ModelArchiveInfo mari = null;

    /**
     * Reads the .marinfo entry. A missing entry or any throwable while parsing becomes an
     * IllegalStateException, and only a successful parse is cached.
     */
    public ModelArchiveInfo getMARInfo() {
        if (mari != null) {
            return mari;
        }
        InputStream in = openEntry(".marinfo"); //$NON-NLS-1$
        if (in == null) {
            throw new IllegalStateException(
                    ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.9")); //$NON-NLS-1$
        }
        try {
            mari = ModelArchiveInfo.readAsXML(in);
            return mari;
        }
        catch (Throwable t) {
            throw new IllegalStateException(
                    ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.9"), t); //$NON-NLS-1$
        }
    }

    /**
     * auditInfo is set by every constructor that completes, so this delegation has a target once
     * construction has succeeded.
     */
    public void addToLaunchState(Map<String, Object> launchState) {
        auditInfo.addToLaunchState(launchState);
    }

    /**
     * Returns the same absolute path as asProjectRoot(uniqueStagingId); the count only falls
     * through removeFromTmp, so each successful call needs a matching removal for the directory
     * ever to be deleted.
     */
    public String extractToTmp(String uniqueStagingId) throws LisaException {
        File directory = new File(new File(Environment.getTempDir(), SUBDIR), uniqueStagingId);
        synchronized (getClass()) {
            // Only the first user of a staging directory extracts the archive; later users just count themselves in
            ReferenceCounter counter = new ReferenceCounter(directory);
            // The directory's existence marks whether extraction has already happened, so only the
            // caller that creates it unzips, and every later caller just increments the count. If
            // extraction fails after mkdirs, the count is lowered again and the directory removed.
            if (!directory.isDirectory()) {
                boolean counted = false;
                try {
                    // A failed mkdirs lands in the catch below with counted still false, so no
                    // decrement happens for a count that never rose.
                    if (!directory.mkdirs()) {
                        throw new IOException(
                                ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.10", //$NON-NLS-1$
                                        new String[] { directory.getAbsolutePath() }));
                    }
                    counter.increment();
                    counted = true;
                    extractTo(directory);
                }
                catch (Throwable t) {
                    try {
                        if (counted) {
                            counter.decrement();
                        }
                        if (directory.isDirectory()) {
                            StreamHelp.removeDirectory(directory.getAbsolutePath());
                        }
                    }
                    catch (Throwable cleanup) {
                        log.info("Could not clean up temporary extracted MAR: " + uniqueStagingId, cleanup); //$NON-NLS-1$
                    }
                    // A cleanup failure is only logged; the original error is what gets wrapped
                    // and rethrown.
                    throw new LisaException(
                            ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.11"), t); //$NON-NLS-1$
                }
            }
            else {
                counter.increment();
            }
        }
        return directory.getAbsolutePath();
    }

    /**
     * Deletes the staging directory only when decrement reports true. Every failure is logged at
     * info level and never thrown to the caller.
     */
    public void removeFromTmp(String uniqueStagingId) {
        try {
            File directory = new File(new File(Environment.getTempDir(), SUBDIR), uniqueStagingId);
            ReferenceCounter counter = new ReferenceCounter(directory);
            synchronized (getClass()) {
                if (counter.decrement()) {
                    StreamHelp.removeDirectory(asProjectRoot(uniqueStagingId));
                }
            }
        }
        catch (Throwable t) {
            log.info("Could not clean up temporary extracted MAR: " + uniqueStagingId, t); //$NON-NLS-1$
        }
    }

    /**
     * Unzips straight into the given directory, with no reference counting or locking.
     */
    public void extractTo(File directory) {
        ModelArchiveUtils.unzip(archive, directory);
    }

    public String[] getEntryNames() {
        return ModelArchiveUtils.getEntryNames(archive);
    }

    public InputStream openEntry(String entryName) {
        return ModelArchiveUtils.openEntry(archive, entryName);
    }

    /**
     * The extension check ignores case, so "model" becomes "model.mar" in the same parent
     * directory while "Model.MAR" is kept as given.
     */
    public void writeModelArchive(File file) {
        String name = file.getName();
        FileOutputStream out = null;
        if (!name.toLowerCase().endsWith(MAR_EXT)) {
            file = new File(file.getParentFile(), name + MAR_EXT);
        }
        try {
            out = new FileOutputStream(file);
            out.write(archive);
        }
        catch (IOException ioe) {
            throw new RuntimeException(
                    ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.12"), ioe); //$NON-NLS-1$
        }
        finally {
            StreamHelp.close(out);
        }
    }

    @Override
    public String toString() {
        // The text comes from a resource pattern filled with the audit info's own toString.
        return ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.13", new Object[] { auditInfo }); //$NON-NLS-1$
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$
}
