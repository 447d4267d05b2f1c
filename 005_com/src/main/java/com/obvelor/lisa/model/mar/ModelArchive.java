package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.IWriteXML;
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
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public final class ModelArchive implements Serializable {
    private static final long serialVersionUID = -6656591202642999604L;
    @NonNls
	public static final String copyrightNotice = "Copyright 2014 Acme Software Ltd.  All rights reserved";
    private static final Logger log = Logger.getLogger(ModelArchive.class);

    @NonNls
    public static final String SUBDIR = "lads";
    @NonNls
    public static final String MAR_EXT = ".mar";

    public static final String MAR_FILES_PREFILL_KEY = "lisa.model.archive.files";

    public static final SimpleFileFilter MAR_FILES = new SimpleFileFilter(new String[] {
    "mar" }, ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.2"));

    // staging directory for the given id, under the "lads" folder of the temp dir
    public static String asProjectRoot(String uniqueStagingId) {
        return new File(new File(Environment.getTempDir(), SUBDIR), uniqueStagingId).getAbsolutePath();
    }

    /**
     * adds the relative project root above
     */
    public static String asProjectRoot(String uniqueStagingId, String relativeProjectRoot) {
        // An empty relative root gives the bare staging directory rather than a path ending in a
        // separator.
        if (StrUtil.isEmpty(relativeProjectRoot)) {
            return asProjectRoot(uniqueStagingId);
        }

        return new File(asProjectRoot(uniqueStagingId), relativeProjectRoot).getAbsolutePath();
    }

    private File file;
    private byte[] archive;
    private ModelArchiveAuditInfo auditInfo;
    private String submitterId;

    /**
     * create new mar, given the name of a mari (creates archive in memory)
     */
    public ModelArchive(String marInfoFileName) {
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(marInfoFileName));
        String projectRoot = ProjectManager.getProjectRoot(marInfoFileName);
        // The mari file must sit inside a project, since the project is loaded from this root.
        if (projectRoot == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.3"));
        }

        Project project = Project.loadProject(new File(projectRoot));
        buildArchive(project, marInfo, LisaSecurityManager.getCurrentUser());
    }

    /**
     * create new mar from a project and an already-prepared mari
     */
    public ModelArchive(Project project, ModelArchiveInfo marInfo) {
        buildArchive(project, marInfo, LisaSecurityManager.getCurrentUser());
    }

    private void buildArchive(Project project, ModelArchiveInfo marInfo, User user) {
        File projectDir = project.getProjectDir();
        // The audit file is looked for in the project directory first, then its parent. Any
        // failure to read it falls back to fresh audit info for the current user rather than
        // failing the build.
        File parentAuditInfoFile = new File(projectDir, ".maraudit");
        if (!parentAuditInfoFile.exists()) {
            parentAuditInfoFile = new File(projectDir.getParent(), ".maraudit");
        }
        if (parentAuditInfoFile.exists()) {
            try {
                this.auditInfo = new ModelArchiveAuditInfo(parentAuditInfoFile, project.getAbsoluteProjectPath());
            } catch (SAXException e) {
                log.warn(ModuleCore.resources.get("model.mar.ModelArchive.buildArchive.1", parentAuditInfoFile), e);
                this.auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), user);
            } catch (Exception e) {
                log.warn(ModuleCore.resources.get("model.mar.ModelArchive.buildArchive.1", parentAuditInfoFile), e);
                this.auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), user);
            }
        } else {
            this.auditInfo = new ModelArchiveAuditInfo(project.getAbsoluteProjectPath(), user);
        }

        // An empty project root in the mari is filled with the project name. This changes the
        // caller's ModelArchiveInfo object.
        if (StrUtil.isEmpty(marInfo.getProjectRoot())) {
            marInfo.setProjectRoot(project.getName());
        }

        this.submitterId = (user == null ? null : user.getUniqueId());

        ParameterList props = new ParameterList();
        project.getProjectConfigProps(props);
        // The project property forces a full archive and overrides the mari's optimized setting.
        if (Boolean.parseBoolean(props.get("lisa.never.optimize.mar"))) {
        	buildFullArchive(project, marInfo);
        } else {
        	if (marInfo.isOptimized()) {
        		buildOptimizedArchive(project, marInfo);
        	} else {
        		buildFullArchive(project, marInfo);
        	}
        }
    }

    /**
     * load a mar from an archive file on disk
     */
    public ModelArchive(File file) {
        // Both loading constructors need a ".maraudit" entry in the archive. Without it init
        // throws IllegalArgumentException.
        readFileBytes(file);
        init();
    }

    /**
     * create new mar, given a byte array
     * @param bytes the archive
     */
    public ModelArchive(byte[] bytes) {
        this.archive = bytes;
        init();
    }

    private void init() {
        User user = LisaSecurityManager.getCurrentUser();
        this.submitterId = (user == null ? null : user.getUniqueId());

        InputStream in = openEntry(".maraudit");
        if (in == null) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4"));
        }
        try {
            this.auditInfo = new ModelArchiveAuditInfo(in);
        } catch (Exception ex) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.4"));
        }
    }

    private void readFileBytes(File file) {
        if (!file.isFile()) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.5", file));
        }

        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            // The int cast limits archives to under 2 GB. Reads loop because read may return fewer
            // bytes than asked.
            int size = (int) file.length();
            int offs = 0;
            this.archive = new byte[size];
            while (size > 0) {
                int read = in.read(this.archive, offs, size);
                // A negative read means the file shrank after its length was taken.
                if (read < 0) {
                    throw new EOFException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.6"));
                }

                offs += read;
                size -= read;
            }
            // The file is recorded only after a complete read, so getFile stays null for
            // byte-array or built archives.
            this.file = file;
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.7", file), ioe);
        } finally {
            StreamHelp.close(in);
        }
    }

    public File getFile() {
        return this.file;
    }

    private void buildOptimizedArchive(Project project, ModelArchiveInfo marInfo) {
        // Extra files are appended only when not already listed. A missing extra is logged but
        // still passed on to createArchive.
        List<File> files = ModelArchiveUtils.determineRequiredFiles(project, marInfo, true);
        List<String> extras = marInfo.getExtraFileNames();

        if (extras.size() > 0) {
            for (String string : extras) {
                File f = ModelArchiveUtils.asFile(project, string);
                if (!f.exists()) {
                    log.error("Missing File= " + f);
                }
                if (!files.contains(f)) {
                    files
                        .add(f);
                }
            }
        }

        this.archive = ModelArchiveUtils.createArchive(project, auditInfo, marInfo, files);
    }

    private void buildFullArchive(Project project, ModelArchiveInfo marInfo) {
        List<Project> subProjectList = new ArrayList<Project>();
        ModelArchiveUtils.getSubprojectProjectList(project, subProjectList);
        // Subproject files are appended after the main project's files with no duplicate check.
        List<File> fullFileList = ModelArchiveUtils.getFullFileList(project, true);
        // add files in subprojects
        for (Project subProject : subProjectList) {
            List<File> projectFileList = ModelArchiveUtils.getFullFileList(subProject, true);
            if (!projectFileList.isEmpty()) {
                fullFileList.addAll(projectFileList);
            }
        }
        this.archive = ModelArchiveUtils.createArchive(project, auditInfo, marInfo, fullFileList);
    }

    /**
     * the raw archive bytes; don't modify.
     */
    public byte[] getBytes() {
        return this.archive;
    }

    /**
     * @return submitter user id
     */
    public String getSubmitter() {
        return this.submitterId;
    }

    /**
     * @return the audit info from this mar
     */
    public ModelArchiveAuditInfo getAuditInfo() {
        return this.auditInfo;
    }

    ModelArchiveInfo mari = null;

    /**
     * get the marinfo info
     */
    public ModelArchiveInfo getMARInfo() {
        // The parsed mari is cached after the first success. A failed parse is retried on the next
        // call.
        if (this.mari != null) {
            return this.mari;
        }

        InputStream in = openEntry(".marinfo");
        if (in == null) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.9"));
        }

        try {
            mari = ModelArchiveInfo.readAsXML(in);
            return mari;
        } catch (Throwable t) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.9"), t);
        }
    }

    /**
     * adds the audit info of this mar to the launch state
     * @param launchState the launch state to hook data to
     */
    public void addToLaunchState(Map<String, Object> launchState) {
        this.auditInfo.addToLaunchState(launchState);
    }

    /**
     * unarchive the contents to a temporary folder, and return its full path. the id is for reference-counting.
     */
    public String extractToTmp(String uniqueStagingId) throws LisaException {
        // This must match asProjectRoot(uniqueStagingId), because removeFromTmp deletes through
        // that method.
        File directory = new File(new File(Environment.getTempDir(), ModelArchive.SUBDIR), uniqueStagingId);

        // Locking on the class serialises extraction within this class loader, so two callers with
        // the same id do not both extract. Only the first caller whose directory does not yet
        // exist extracts; the rest only add a reference.
        synchronized (getClass()) {
            // see if it already exists; extract if not.
            // we use reference counting here to know when to clean up the dir when we go
            ReferenceCounter counter = new ReferenceCounter(directory);
            if (!directory.isDirectory()) {
                try {
                    if (!directory.mkdirs()) {
                        throw new IOException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.10", directory.getAbsolutePath()));
                    }
                    // The count is taken after extracting. If extraction fails, the directory is
                    // removed so that a later caller extracts again.
                    extractTo(directory);
                    counter.increment();
                } catch (Throwable th) {
                    try {
                        StreamHelp.removeDirectory(directory.getAbsolutePath());
                    } catch (Throwable t) {
                        log.info("Could not clean up temporary extracted MAR: " + uniqueStagingId, t);
                    }
                    throw new LisaException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.11"), th);
                }
            } else {
                counter.increment();
            }
        }

        return directory.getAbsolutePath();
    }

    /**
     * the partner to extractToTmp. call to free up references and clean up
     */
    public void removeFromTmp(String uniqueStagingId) {
        try {
            File directory = new File(new File(Environment.getTempDir(), ModelArchive.SUBDIR), uniqueStagingId);
            synchronized (getClass()) {
                ReferenceCounter counter = new ReferenceCounter(directory);
                if (counter.decrement()) {
                    StreamHelp.removeDirectory(asProjectRoot(uniqueStagingId));
                }
            }
        } catch (Throwable t) {
            log.info("Could not clean up temporary extracted MAR: " + uniqueStagingId, t);
        }
    }

    /**
     * copy the contents to a new root
     * @param directory where to copy out the contents
     */
    public void extractTo(File directory) {
        ModelArchiveUtils.unzip(this.archive, directory);
    }

    /**
     * open a named entry for reading.
     * @param entryName name of the entry to open
     * @return the input stream, maybe
     */
    public InputStream openEntry(String entryName) {
        return ModelArchiveUtils.openEntry(this.archive, entryName);
    }

    /**
     * rewrite the named entry to contain the specified content.
     * @param entryName name of entry to rewrite or supplant
     * @param iwx an object, writable to XML, that provides the content
     * @return true if the entry was replaced
     */
    public boolean replaceEntry(String entryName, IWriteXML iwx) {
        byte[] newArchive = ModelArchiveUtils.addOrReplaceEntry(this.archive, entryName, iwx);
        // A null result leaves the archive unchanged and returns false.
        if (newArchive != null) {
            archive = newArchive;
        }
        return (newArchive != null);
    }

    /**
     * rewrite the named entry to contain the specified content.
     * @param entryName name of entry to rewrite or supplant
     * @param contents a stream that provides replacement content
     * @return true if the entry was replaced
     */
    public boolean replaceEntry(final String entryName, final InputStream contents) {
        byte[] newArchive = ModelArchiveUtils.addOrReplaceEntry(this.archive, entryName, contents);
        if (newArchive != null) {
            archive = newArchive;
        }

        return (newArchive != null);
    }

    /**
     * get a list of the files in the zip
     * @return the names
     * @see ModelArchiveUtils#getEntryNames(byte[])
     */
    public String[] getEntryNames() {
        return ModelArchiveUtils.getEntryNames(this.archive);
    }

    /**
     * write the contents to disk, as a mar file. if mar extension not specified, we will add it.
     * @param file the name of the file to which we write
     */
    public void writeModelArchive(File file) {
        String name = file.getName();
        // The extension check ignores case. Otherwise ".mar" is appended, so "out" is written as
        // "out.mar".
        if (!name.toLowerCase().endsWith(MAR_EXT)) {
            file = new File(file.getParentFile(), name + MAR_EXT);
        }

        try(FileOutputStream out = new FileOutputStream(file);) {
            out.write(this.archive);
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.12"), ioe);
        }
    }

    @Override
    public String toString() {
        return ModuleCore.resources.get("autogen.model.mar.ModelArchive.str.13", auditInfo);
    }

    public String findEntry(String query) {
    		String result=null;
    		for(String s:getEntryNames()){
    			Path file = new File(s).toPath();
    			// Returns the first entry, in archive order, whose last path part contains the
    			// query as a substring, or null if none does.
    			if(file.getFileName()!=null && file.getFileName().toString().contains(query)){
    				result = s;
    				break;
    			}
    		}
    		return result;
    }

}
