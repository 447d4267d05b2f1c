/*
 * Static helpers that create, lay out, inspect, rename and delete project directories on disk, on
 * top of an abstract base whose subclasses name several version-dependent subdirectories. One
 * shared instance, chosen by setCurrentProjectVersion and read through getInstance, supplies those
 * names whenever a static helper needs them, so project creation sets it to the latest version
 * before building any directories. Creation runs in a fixed order: marker file, Configs and
 * .settings, then the optional content directories, then the Project object, then the default
 * config, staging, audit and suite files. Renaming moves a file together with its sibling response
 * file and assets directory, then rewrites the name stored inside the XML. Path helpers convert
 * between absolute paths and {{...}} property tokens in both directions.
 */
package com.obvelor.lisa.repo;

import com.ca.l2w.gui.AppUtils;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.PropertiesEditor;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.IControlPanel;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ProjectTreePanel;
import com.obvelor.lisa.gui.exception.FileAlreadyExistsException;
import com.obvelor.lisa.gui.exception.RenameFileException;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.SuiteEditor;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.utils.RenamedFileDetails;
import com.obvelor.util.FileHelper;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Abstract so that each project layout version can name its own VS model, staging, suite,
 * subprocess and audit directories; every other member is static and reaches those names through
 * the shared current instance or a project's own manager.
 */
public abstract class ProjectManager {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    /**
     * Shared by every static helper; copy and directory-listing failures are logged here and
     * reported through return values rather than thrown.
     */
    static Log log = LogFactory.getLog(ProjectManager.class);

    /**
     * Built once when the class loads from Environment.getAppDataDir, so a later change to that
     * directory does not change this value.
     */
    @NonNls
    public static final String DEFAULT_PATH_FOR_PROJECTS = Environment.getAppDataDir() + File.separator + "Projects";
    /**
     * Checked first by createDefaultProject, defaultProjectExists and getDefaultProject; the
     * development location below is only a fallback.
     */
    @NonNls
    public static final String LISA_EXAMPLES_DIR = Environment.getAppDataDir() + File.separator + "examples";
    /**
     * Read only when LISA_EXAMPLES_DIR is missing; the relative suffix is appended to the
     * LISA_HOME system property exactly as it stood at class load.
     */
    @NonNls
    public static final String LISA_EXAMPLES_DIR_DEV = System.getProperty("LISA_HOME") + "../../examples";

    public static final String PROJECT_PREFILL_KEY = "Projects";

    // file types and names
    @NonNls
    public static final String MARI_DIR = "MARInfos";
    @NonNls
    public static final String BASELINE_DIR = "Baselines";
    /**
     * Fixed directory names, unlike the version-dependent ones returned by the abstract getters;
     * isStandardProjectDirectory and isStandardProjectDirectoryType compare paths built from both
     * kinds.
     */
    @NonNls
    public static final String TEST_DIR = "Tests";
    @NonNls
    public static final String CONFIGURATION_DIR = "Configs";
    @NonNls
    public static final String MONITORS_DIR = "Monitors";
    @NonNls
    public static final String SETUP_DIR = "Setup";
    @NonNls
    public static final String DATA_DIR = "Data";
    @NonNls
    public static final String BUILD_DIR = "Build";
    @NonNls
    public static final String KEYSTORES_DIR = "keystores";
    @NonNls
    public static final String IMAGES_DIR = "Images";
    @NonNls
    public static final String VSCENARIOS_DIR = "VRScenarios";
    @NonNls
    public static final String SUITES_DIR = "Suites";
    @NonNls
    public static final String VSSUITES_DIR = "VSSuites";
    @NonNls
    public static final String STAGING_DOCS = "StagingDocs";
    @NonNls
    public static final String AUDIT_DOCS = "AuditDocs";
    /**
     * Created with the standard directories on every new project, and also named in
     * LISA_PROJECT_IGNORE.
     */
    @NonNls
    public static final String SETTINGS_DIR = ".settings";
    /**
     * Marker file: a directory counts as a project exactly when this file sits directly inside it,
     * which is what isAProject, getProjectRoot, defaultProjectExists and the project map scan test
     * for.
     */
    @NonNls
    public static final String DOT_PROJECT_FILE = "lisa.project";
    /**
     * Created empty in Configs for every new project; isDefaultProjectConfig recognises it by
     * comparing the full path against Configs plus this name.
     */
    @NonNls
    public static final String DEFAULT_CONFIG_FILE = "project.config";
    @NonNls
    public static final String TRANSBUNDLE_FILE_EXTENSION = ".bundle";
    @NonNls
    public static final String MARI_FILE_EXTENSION = ".mari";
    @NonNls
    public static final String MAR_FILE_EXTENSION = ".mar";
    @NonNls
    public static final String TEST_FILE_EXTENSION = ".tst";
    /**
     * Test and VSM files have a sibling with this extension and the same base name, e.g. a/b.tst
     * pairs with a/b.rsp; it is deleted and renamed along with them.
     */
    @NonNls
    public static final String RESPONSE_FILE_EXTENSION = ".rsp";
    @NonNls
    public static final String VSM_FILE_EXTENSION = ".vsm";
    @NonNls
    public static final String VSI_FILE_EXTENSION = ".vsi";
    @NonNls
    public static final String VRS_FILE_EXTENSION = ".vrs";
    @NonNls
    public static final String VR2_FILE_EXTENSION = ".vr2";
    @NonNls
    public static final String SUITE_FILE_EXTENSION = ".ste";
    @NonNls
    public static final String STAGING_DOC_FILE_EXTENSION = ".stg";
    @NonNls
    public static final String AUDIT_DOC_FILE_EXTENSION = ".aud";
    @NonNls
    public static final String CONFIG_FILE_EXTENSION = ".config";
    /**
     * A config X.config may own a sibling directory X.assets, which deleteProjectFile and
     * attemptToRenameFile treat as part of the config.
     */
    @NonNls
    public static final String ASSETS_DIR_EXTENSION = ".assets";
    @NonNls
    public static final String JSON_DOC_FILE_EXTENSION = ".json";
    @NonNls
    public static final String XML_FILE_EXTENSION = ".xml";

    /**
     * Extensions whose files store their own document name inside the XML;
     * checkForDependentXMLRename rewrites that name only for these, so .config, .vrs and .vr2
     * files are renamed on disk alone. Entries include the leading dot and are matched exactly.
     */
    private static final List<String> NEEDS_INTERNAL_RENAME = Arrays.asList(MARI_FILE_EXTENSION, TEST_FILE_EXTENSION,
            RESPONSE_FILE_EXTENSION, VSM_FILE_EXTENSION, VSI_FILE_EXTENSION, SUITE_FILE_EXTENSION,
            STAGING_DOC_FILE_EXTENSION, AUDIT_DOC_FILE_EXTENSION);

    /**
     * Property tokens: convertPathToPropertyString writes the relative-root, LISA_HOME and
     * user.home forms, and convertPropertyStringToPath expands them back; the double braces are
     * what containsLisaProperty looks for.
     */
    @NonNls
    public static final String CURLY_LISA_HOME = "{{LISA_HOME}}";
    public static final String CURLY_LISA_RELATIVE_PROJ = "{{LISA_RELATIVE_PROJ_ROOT}}";
    public static final String CURLY_LISA_RELATIVE_PROJ_PATH = "{{LISA_RELATIVE_PROJ_PATH}}";
    public static final String CURLY_LISA_RELATIVE_PROJ_URL = "{{LISA_RELATIVE_PROJ_URL}}";
    /**
     * Expanded by convertPropertyStringToPath like the relative root token, but
     * convertPathToPropertyString never produces it.
     */
    public static final String CURLY_LISA_PROJ = "{{LISA_PROJ_ROOT}}";
    public static final String CURLY_LISA_PROJ_PATH = "{{LISA_PROJ_PATH}}";
    public static final String CURLY_LISA_PROJ_URL = "{{LISA_PROJ_URL}}";
    @NonNls
    public static final String CURLY_USER_HOME = "{{user.home}}";
    public static final String CURLY_LISA_TC_PATH = "{{LISA_TC_PATH}}";

    /**
     * Loaded from the legacy module resources when the class initialises.
     */
    public static final Icon PROJECT_ICON = ModuleLegacy.resources.getIcon("project.icon");


    /**
     * The same nine extensions that projectFilesFilter accepts; response (.rsp) and .mar files are
     * not among them.
     */
    public static final String[] VALID_PROJECT_FILE_EXTENSIONS = new String[]{ MARI_FILE_EXTENSION, TEST_FILE_EXTENSION,
            VSM_FILE_EXTENSION, VSI_FILE_EXTENSION, VRS_FILE_EXTENSION, SUITE_FILE_EXTENSION, STAGING_DOC_FILE_EXTENSION,
            AUDIT_DOC_FILE_EXTENSION, CONFIG_FILE_EXTENSION};

    @NonNls
    public static final String DEF_AUDIT_DOC_BASENAME = "DefaultAudit";
    /**
     * Base name of the default staging document; addDefaultStagingDocToProject also writes a
     * second copy whose name adds "PF" before the extension.
     */
    @NonNls
    public static final String DEF_STAGING_DOC_BASENAME = "Run1User1Cycle";
    /**
     * Base name of the suite written by addDefaultSuiteToProject, giving AllTestsSuite.ste in the
     * suite directory.
     */
    @NonNls
    public static final String ALL_TESTS_SUITE_BASENAME = "AllTestsSuite";

    public static final String LAST_PROJECT_PATH_KEY = "lisa.project.lastPath";
    public static final String CURRENT_PROJECT_KEY = "lisa.project.current";
    public static final String MAR_LIST_KEY = "lisa.project.marList";
    /**
     * A single regular expression whose alternatives, separated by '|', are the marker file, the
     * settings directory and any name ending in .rsp.
     */
    public static final String LISA_PROJECT_IGNORE = "lisa.project|.settings|.*\\.rsp";

    /**
     * fixupXMLUid sets this attribute on every Node element, adding it where missing.
     */
    public static final String TESTCASE_XML_ELEMENT_UID = "uid";
    /**
     * Both spellings are tried because DOM element names are case-sensitive; the first element
     * found for each spelling gets a new id.
     */
    public static final String[] TESTCASE_XML_ELEMENT_ID = new String[]{"id", "Id"};

    /**
     * Evaluated once at class load; project creation calls ProjectVersion.getLatest directly
     * instead of reading this field.
     */
    @Deprecated
    public static final ProjectVersion LATEST_VERSION = ProjectVersion.getLatest();

    /**
     * Returns the current project manager.
     *
     * @return the current project manager
     * @throws NullPointerException if no project manager has been set
     */
    public static ProjectManager getInstance() {
        // Throws rather than returning null, so any helper that needs a version-dependent
        // directory name fails at once when no version has been chosen; createNewProject and
        // createNewProjectFromDir set one themselves, other callers must call
        // setCurrentProjectVersion first.
        if (currentProjectManager == null) {
            throw new NullPointerException(ModuleCore.resources.get("repo.ProjectManager.nullProjectManager"));
        }

        return currentProjectManager;
    }

    /**
     * Replaces the one shared instance for the whole process, not per project; a null version,
     * such as one read from a project without a version, falls back to V1.
     */
    public static void setCurrentProjectVersion(ProjectVersion pv) {
        if (pv == null) {
            pv = ProjectVersion.V1;
        }
        log.debug("setting currentProjectManager version to " + pv.getProjectManager().getClass().getSimpleName());
        currentProjectManager = pv.getProjectManager();
    }

    /**
     * Accepts by name suffix alone and ignores the directory argument, so a directory whose name
     * ends in one of these extensions also passes.
     */
    public static final FilenameFilter projectFilesFilter = new FilenameFilter() {
        public boolean accept(File dir, String fileName) {
            return (fileName.endsWith(ProjectManager.MARI_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.TEST_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.VSM_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.VSI_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.VRS_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.SUITE_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.STAGING_DOC_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.CONFIG_FILE_EXTENSION)
                    || fileName.endsWith(ProjectManager.AUDIT_DOC_FILE_EXTENSION));
        }
    };

    /**
     * FilenameFilter receives only the bare name, so it is resolved against dir before testing
     * whether it is a directory.
     */
    public static final FilenameFilter directoriesFilter = new FilenameFilter() {
        public boolean accept(File dir, String fileName) {
            return (new File(dir, fileName).isDirectory());
        }
    };

    /**
     * Drives the recursive project scan: directories are accepted so they can be descended, and
     * the marker file is accepted so its parent can be recorded as a project.
     */
    private static FileFilter projectOrFolderFilter = new FileFilter() {
        public boolean accept(File pathname) {
            return pathname.isDirectory()
                    || (pathname.isFile() && pathname.getName().equals(ProjectManager.DOT_PROJECT_FILE));
        }
    };

    /**
     * singleton for getInstance() to hang off of.
     */
    private static ProjectManager currentProjectManager;

    /**
     * Each abstract getter returns a path relative to the project directory; the VS model
     * directory is also the parent of the image, scenario and VS suite directories built below.
     */
    public abstract String getVSModelDir();

    public abstract String getStagingDocDir();

    public abstract String getSuiteDir();

    public abstract String getSubprocessesDir();

    public abstract String getAuditDocDir();

    public abstract String getStagingDocName();

    public abstract String getSuiteName();

    public abstract String getSubprocessesName();

    public abstract String getAuditDocName();

    /**
     * Joined with a forward slash whatever the platform; callers pass the result to new
     * File(projectDir, ...), so a model directory M gives M/Images under the project.
     */
    public String getVSImageDir() {
        return getVSModelDir() + "/" + IMAGES_DIR;
    }

    public String getVSVRSDir() {
        return getVSModelDir() + "/" + VSCENARIOS_DIR;
    }

    public String getVSSuitesDir() {
        return getVSModelDir() + "/" + VSSUITES_DIR;
    }

    /**
     * Returns a property string, not a real path; with staging directory S it is
     * {{LISA_RELATIVE_PROJ_ROOT}}/S/Run1User1Cycle.stg, which convertPropertyStringToPath later
     * turns into a path under the project root.
     */
    public String getDefaultStagingDoc() {
        return CURLY_LISA_RELATIVE_PROJ + "/" + getStagingDocDir() + "/" + DEF_STAGING_DOC_BASENAME +
                STAGING_DOC_FILE_EXTENSION;
    }

    /**
     * Same form as the default staging document, e.g.
     * {{LISA_RELATIVE_PROJ_ROOT}}/A/DefaultAudit.aud for audit directory A.
     */
    public String getDefaultAuditDoc() {
        return CURLY_LISA_RELATIVE_PROJ + "/" + getAuditDocDir() + "/" + DEF_AUDIT_DOC_BASENAME +
                AUDIT_DOC_FILE_EXTENSION;
    }

    /**
     * Creates a default project using the examples from the examples directory
     */
    public static Project createDefaultProject() throws IllegalArgumentException {
        // Prefers the installed examples, then the development location, and returns null when
        // neither exists; passing true adds every directory and default document, where config,
        // staging and audit defaults are created only if missing but the AllTestsSuite file is
        // rewritten.
        if (new File(LISA_EXAMPLES_DIR).exists()) {
            return createNewProjectFromDir(LISA_EXAMPLES_DIR, true);
        }

        return (new File(LISA_EXAMPLES_DIR_DEV).exists()) ? createNewProjectFromDir(LISA_EXAMPLES_DIR_DEV, true) : null;
    }

    /**
     * Recursive copy; a null argument does nothing, an existing target directory is reused, a
     * directory that cannot be created skips only that subtree, and individual file copy failures
     * are logged by copy and otherwise ignored.
     */
    public static void copyFiles(File[] files, File toDir) {
        if (files == null || toDir == null) {
            return;
        }

        for (File file : files) {
            if (file.isFile()) {
                copy(file, new File(toDir, file.getName()));
            } else if (file.isDirectory()) {
                File dir = new File(toDir, file.getName());
                if ((!dir.isDirectory() && !dir.mkdir())) // error when we try to create the directory
                {
                    log.debug("Count not create the " + dir + " directory.");
                    continue;
                }

                // listFiles returns null for an unreadable directory, which the null guard at the
                // top of the recursive call absorbs.
                copyFiles(file.listFiles(), dir);
            }
        }
    }

    /**
     * Opens the source by name through StreamHelp.fileOpener, which is how the default staging and
     * audit templates are fetched; returns false and logs at debug level on IOException.
     */
    static boolean copy(String source, File target) {
        try {
            InputStream in = StreamHelp.fileOpener(source);
            OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
            StreamHelp.copy(in, out);
        } catch (IOException e) {
            log.debug("Couldn't copy the " + source + " file " + target, e);
            return false;
        }

        return true;
    }

    /**
     * File-to-file variant with the same contract: true on success, false with a debug log on
     * IOException.
     */
    static boolean copy(File source, File target) {
        try {
            StreamHelp.copy(source, target);
        } catch (IOException e) {
            log.debug("Couldn't copy the " + source + " file " + target, e);
            return false;
        }
        return true;
    }

    /**
     * Creates a default project.
     *
     * @param projectName --- name of the base project directory.
     * @param projectPath --- path where the base project directory will be created
     */
    public static Project createNewProject(String projectName, String projectPath) throws IllegalArgumentException {
        // A null or empty path is rejected before anything touches the disk.
        if (StrUtil.isEmpty(projectPath)) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.22"));
        }

        projectPath = TestExec.parseInState(projectPath, Environment.lisaProps);

        // May need to make this directory to store the project
        File dir = new File(projectPath);
        // The parent path is made with mkdirs so missing ancestors are created too, while the
        // project directory below uses mkdir, which also returns false when a directory of that
        // name already exists, so an existing project fails with the permission message.
        if (!dir.exists()) {
            boolean fileCreated = dir.mkdirs();

            if (!fileCreated) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.23",
                        new String[]{dir.getPath()}));
            }
        }

        // need to create the project directory.
        File projectDir;
        try {
            projectDir = new File(dir, projectName);
            boolean fileCreated = projectDir.mkdir();

            if (!fileCreated) {
                throw new SecurityException(ModuleLegacy.resources.get("editor.tced.noFilePermMsg") + " " +
                        projectDir.getPath());
            }

            // Must happen before the subdirectories are made, because several of them take their
            // names from getInstance.
            setCurrentProjectVersion(ProjectVersion.getLatest());

            // create the standard project directories
            createStandardProjectSubDirectories(projectDir);

            // create additional project dirs
            createOtherProjectSubDirectories(projectDir);
        } catch (SecurityException exp) {
            // A permission failure keeps its own message; every other failure, including the
            // RuntimeException from createProjectDir, is wrapped under one generic message.
            throw exp;
        } catch (Exception exp) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.24"), exp);
        }

        // Built only after the directories exist; the default-document helpers then resolve
        // directories through project.getProjectManager(), which has to agree with the instance
        // used to create them.
        Project project = Project.createNewProject(projectDir);

        // add the default configuration
        addDefaultConfigToProject(project);

        // add the default staging doc and audit doc
        addDefaultStagingDocToProject(project);
        addDefaultAuditDocToProject(project);

        // Added last; the suite names the default staging and audit documents by property string
        // and points its one entry at the Tests directory.
        addDefaultSuiteToProject(project);

        return project;
    }

    /**
     * Creates a default project in a specific directory.
     *
     * @param projectPath   --- full path to the project dir.
     * @param createSubDirs - whether or not to create the additional directories and add the default audit doc,
     *                      staging docs and suite
     */
    public static Project createNewProjectFromDir(String projectPath, boolean createSubDirs)
            throws IllegalArgumentException {
        // Unlike createNewProject this accepts an existing directory and reuses it; a missing one
        // is made with mkdir, so its parent must already exist.
        if (StrUtil.isEmpty(projectPath)) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.22"));
        }

        projectPath = TestExec.parseInState(projectPath, Environment.lisaProps);
        File projectDir = new File(projectPath);

        try {
            if (!projectDir.exists()) {
                boolean fileCreated = projectDir.mkdir();

                if (!fileCreated) {
                    throw new SecurityException(ModuleLegacy.resources.get("editor.tced.noFilePermMsg") + " " +
                            projectDir.getPath());
                }
            }

            // Set before the standard directories for the same reason as in createNewProject.
            setCurrentProjectVersion(ProjectVersion.getLatest());

            // create the standard project directories
            createStandardProjectSubDirectories(projectDir);

            // With createSubDirs false the project gets only the marker file, Configs, .settings
            // and the default config.
            if (createSubDirs) {
                // create additional project dirs
                createOtherProjectSubDirectories(projectDir);
            }

        } catch (SecurityException exp) {
            throw exp;
        } catch (Exception exp) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.24"), exp);
        }

        Project project = Project.createNewProject(projectDir);

        // add the default configuration
        addDefaultConfigToProject(project);

        if (createSubDirs) {
            // add the default staging doc and audit doc
            addDefaultStagingDocToProject(project);
            addDefaultAuditDocToProject(project);
            addDefaultSuiteToProject(project);
        }
        return project;
    }

    /**
     * Marker file first; its IOException is wrapped by both callers into the generic creation
     * error.
     */
    private static void createStandardProjectSubDirectories(File projectDir) throws IOException {
        createDotProjectFile(projectDir);
        createConfigsDir(projectDir);
        createSettingsDir(projectDir);
    }

    /**
     * Every call goes through createProjectDir, which uses mkdirs, so nested directories such as
     * images under the model directory work in any order. The VS suites, MARInfos, Monitors, Setup
     * and Build directories are not created here.
     */
    private static void createOtherProjectSubDirectories(File projectDir) {
        createVSModelsDir(projectDir);
        createVSImagesDir(projectDir);
        createVSScenariosDir(projectDir);
        createTestsDir(projectDir);
        createSubprocessesDir(projectDir);
        createAuditDocsDir(projectDir);
        createSuitesDir(projectDir);
        createStagingDocsDir(projectDir);
        createDataDir(projectDir);
    }

    private static void createSettingsDir(File projectDir) {
        createProjectDir(projectDir, SETTINGS_DIR);
    }

    private static void createSuitesDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getSuiteDir());
    }

    static void createStagingDocsDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getStagingDocDir());
    }

    static void createAuditDocsDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getAuditDocDir());
    }

    private static void createVSModelsDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getVSModelDir());
    }

    static void createVSImagesDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getVSImageDir());
    }

    static void createVSScenariosDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getVSVRSDir());
    }

    private static void createDataDir(File projectDir) {
        createProjectDir(projectDir, DATA_DIR);
    }

    private static void createTestsDir(File projectDir) {
        createProjectDir(projectDir, TEST_DIR);
    }

    private static void createSubprocessesDir(File projectDir) {
        createProjectDir(projectDir, getInstance().getSubprocessesDir());
    }

    private static void createConfigsDir(File projectDir) {
        createProjectDir(projectDir, CONFIGURATION_DIR);
    }

    /**
     * Any existing entry with that name, file or directory, counts as done; when mkdirs fails a
     * RuntimeException carries the absolute path of the directory that could not be made.
     */
    private static void createProjectDir(File projectDir, String newDirPath) {
        File newDir = new File(projectDir, newDirPath);

        if (!newDir.exists()) {
            boolean fileCreated = newDir.mkdirs();

            if (!fileCreated) {
                throw new RuntimeException(ModuleLegacy.resources.get("project.directory.create.error",
                        new String[]{newDir.getAbsolutePath()}));
            }
        }
    }

    /**
     * Joins with Paths.get, giving platform separators and the absolute project path; findFiles
     * compares directory entries against this exact string when excluding the Data directory.
     */
    private static String buildProjDir(Project project, String newDirPath) {
        return buildProjDir(project.getAbsoluteProjectPath(), newDirPath);
    }

    private static String buildProjDir(String projectDir, String newDirPath) {
        return Paths.get(projectDir, newDirPath).toString();
    }


    /**
     * The marker is an empty file; an existing one is kept as it is.
     */
    private static void createDotProjectFile(File projectDir) throws IOException {
        File metaFile = new File(projectDir, ProjectManager.DOT_PROJECT_FILE);

        if (!metaFile.exists()) {
            boolean fileCreated = metaFile.createNewFile();

            if (!fileCreated) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.25"));
            }
        }
    }

    /**
     * getConfigsPath builds Configs from the project directory with the platform separator.
     */
    private static void addDefaultConfigToProject(Project project) {
        File defaultConfig = new File(getConfigsPath(project), DEFAULT_CONFIG_FILE);
        addConfigFileToProject(defaultConfig);
    }

    /**
     * Creates an empty file only if missing and never overwrites; the exception thrown inside the
     * try is itself caught and rewrapped, so callers see the same message either way, with a cause
     * attached.
     */
    private static void addConfigFileToProject(File config) {
        try {
            if (!config.exists() && !config.createNewFile()) {
                // error when we try to create the file
                throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.8"));
            }
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.gui.ProjectTreePanel.str.8"), e);
        }
    }

    /**
     * Creates the default configuration for a project. This is used primarily during
     * project creation.
     *
     * @param projectRoot
     */
    public static File addDefaultConfigToProject(String projectRoot) {
        // Joins with string concatenation and creates Configs with mkdir, so projectRoot must
        // already exist; returns the config file whether it was just created or was already there.
        File configDir = new File(projectRoot + File.separator + CONFIGURATION_DIR);
        if (!configDir.exists()) {
            boolean fileCreated = configDir.mkdir();

            if (!fileCreated) {
                throw new RuntimeException(
                        ModuleCore.resources.get("autogen.repo.ProjectManager.str.26", new String[]{configDir.toString()}));
            }
        }

        File defaultConfig = new File(configDir, DEFAULT_CONFIG_FILE);
        addConfigFileToProject(defaultConfig);

        return defaultConfig;
    }

    /**
     * Serialises the suite before touching the disk; an existing suite file is overwritten, while
     * a failed createNewFile returns silently without the prefill entry.
     */
    private static void addDefaultSuiteToProject(Project project) {
        File dir = new File(getSuitesPath(project));
        SuiteInfo si = new SuiteInfo();
        String name = ALL_TESTS_SUITE_BASENAME;
        File suiteFile = new File(dir, name + ".ste");

        setSuiteDefaults(project, si, name);

        String s = SuiteEditor.writeToString(si);

        try {
            if (!suiteFile.exists()) {
                boolean fileCreated = suiteFile.createNewFile();

                if (!fileCreated) {
                    // error when we try to create the file
                    return;
                }
            }
            StreamHelp.writeFileOfString(suiteFile.getPath(), s);

        } catch (IOException e) {
            // An IOException is only logged at debug level, and the prefill entry below is still
            // added.
            log.debug("Couldn't add default suite to project " + project.getProjectDir(), e);
        }

        // In GUI mode the suite path joins the "Suite" prefill history kept in the preferences
        // object.
        if (AppUtils.isGUI()) {
            PrefillCombo.addPrefillEntry("Suite", LisaPrefs.getLisaPrefsObj(), suiteFile.getPath());
        }
    }

    /**
     * Sets the "default" values of the passed in suite information object.
     *
     * @param project project where the suite resides
     * @param si      suite infro
     * @param name    name of the suite
     */
    public static void setSuiteDefaults(Project project, SuiteInfo si, String name) {
        // Staging and audit defaults come from getInstance, the current shared version, not from
        // project.getProjectManager().
        si.setName(name);
        si.setProjectRoot(project.getProjectDir().getPath());
        si.setDefStaging(getInstance().getDefaultStagingDoc());
        si.setDefAudit(getInstance().getDefaultAuditDoc());

        SuiteEntry entry = new SuiteEntry();
        entry.setType("dirTree");
        // The single dirTree entry points at Tests relative to the project root; for root /p,
        // /p/Tests becomes {{LISA_RELATIVE_PROJ_ROOT}}/Tests, and on Windows C:\p\Tests with root
        // C:\p gives the same forward-slash form.
        entry.setSpec(convertPathToPropertyString(getTestsPath(project), project.getAbsoluteProjectPath()));
        si.addSuiteEntry(entry);
    }

    /**
     * Two templates are copied, each only when its target is not already a regular file; a failed
     * copy returns false and is ignored here.
     */
    static void addDefaultStagingDocToProject(Project project) {
        File dir = new File(getStagingDocsPath(project));
        String name = ProjectManager.DEF_STAGING_DOC_BASENAME + ".stg"; // one thread - one run - one cycle
        File target = new File(dir, name);

        if (!target.isFile()) {
            copy("com.obvelor.lisa.files.Run1User1Cycle.stg", target);
        }

        name = ProjectManager.DEF_STAGING_DOC_BASENAME + "PF.stg";
        target = new File(dir, name);

        if (!target.isFile()) {
            copy("com.obvelor.lisa.files.Run1User1CyclePF.stg", target);
        }
    }

    /**
     * Copied only when no regular file of that name exists, so a customised audit document
     * survives.
     */
    static void addDefaultAuditDocToProject(Project project) {
        File dir = new File(getAuditDocsPath(project));
        String name = ProjectManager.DEF_AUDIT_DOC_BASENAME + ".aud";
        File target = new File(dir, name);

        if (!target.isFile()) {
            copy("com.obvelor.lisa.files.DefaultAudit.aud", target);
        }
    }

    /**
     * Creates a new configuration for the project. The file created is tied to
     * the specified name.
     *
     * @param project
     * @param name
     * @return the configuration file
     */
    public static File addNewConfigToProject(Project project, String name) {
        // Appends the extension only when missing, e.g. "qa" becomes qa.config and "qa.config"
        // stays as it is; an existing file is returned without being overwritten.
        File configFile = new File(getConfigsPath(project), name + (name.endsWith(CONFIG_FILE_EXTENSION) ? "" :
                                                                   CONFIG_FILE_EXTENSION));
        addConfigFileToProject(configFile);

        return configFile;
    }

    /**
     * Checks to see if the default project exists or not.
     *
     * @return true if the default project exists. False otherwise.
     */
    public static boolean defaultProjectExists() {
        // Requires both the directory and its marker file, and checks the two locations in the
        // same order as getDefaultProject.
        File file = new File(LISA_EXAMPLES_DIR);
        boolean exists = file.exists() && file.isDirectory() && new File(file, ProjectManager.DOT_PROJECT_FILE).exists();

        if (!exists) {
            file = new File(LISA_EXAMPLES_DIR_DEV);
            exists = file.exists() && file.isDirectory() && new File(file, ProjectManager.DOT_PROJECT_FILE).exists();
        }

        return exists;
    }

    /**
     * Fetches the default project.
     *
     * @param hardOpen if <true> we load the project using the hard load process.
     * @return default project.
     */
    public static Project getDefaultProject(boolean hardOpen) {
        // With hardOpen the project goes through ProjectManager.loadProject, which migrates
        // versionless or V1 projects; otherwise Project.loadProject is called directly. Returns
        // null when neither location holds a marker file.
        File file = new File(LISA_EXAMPLES_DIR);

        if (file.isDirectory() && new File(LISA_EXAMPLES_DIR, ProjectManager.DOT_PROJECT_FILE).exists()) {
            return hardOpen ? ProjectManager.loadProject(file) : Project.loadProject(file);
        }

        file = new File(LISA_EXAMPLES_DIR_DEV);
        if (file.isDirectory() && new File(file, ProjectManager.DOT_PROJECT_FILE).exists()) {
            return hardOpen ? ProjectManager.loadProject(file) : Project.loadProject(file);
        }

        return null;
    }


    public static boolean deleteProjectFile(File file, Project project) {
        // The companion paths are worked out before the delete because the validity checks behind
        // them require the file to exist as a regular file.
        File responseFile = convertTestFileToResponseFile(project, file);
        File assetDir = convertConfigFileToAssetFile(project, file);
        boolean fileDeleted = file.delete();

        if (fileDeleted) {
            if (log.isDebugEnabled()) {
                log.debug("File " + file.getAbsolutePath() + " successfully deleted");
            }
        } else {
            log.error("Couldn't delete file: " + file.getAbsolutePath());
        }

        // Companions are touched only after the main file is gone; their failures are logged but
        // do not change the returned result.
        if (fileDeleted && responseFile != null) {
            boolean responseFileDeleted = responseFile.delete();

            if (responseFileDeleted) {
                if (log.isDebugEnabled()) {
                    log.debug("File " + responseFile.getAbsolutePath() + " successfully deleted");
                }
            } else {
                log.error("Couldn't delete response file: " + responseFile.getAbsolutePath());
            }
        }

        // The assets directory is removed through StreamHelp.delete only when it exists.
        if (fileDeleted && assetDir != null && Files.exists(assetDir.toPath())) {
            if (!StreamHelp.delete(assetDir)) {
                log.error("Couldn't delete asset directory: " + assetDir.getAbsolutePath() + " for config " + file.getAbsolutePath());
            }
        }

        return fileDeleted;
    }

    /**
     * Only a .config file that exists inside Configs, at any depth, maps to a sibling X.assets;
     * anything else gives null.
     */
    public static File convertConfigFileToAssetFile(Project project, File file) {
        if (ProjectManager.isValidProjectConfigFile(file, project)) {
            return new File(file.getParentFile(), getFileNameNoExtension(file) + ASSETS_DIR_EXTENSION);
        }

        return null;
    }

    /**
     * A .tst or .vsm file that exists anywhere under the project maps to a sibling with the same
     * base name and .rsp, e.g. a/b.tst gives a/b.rsp; anything else gives null.
     */
    public static File convertTestFileToResponseFile(Project project, File file) {
        if (ProjectManager.isValidProjectTestFile(file, project) || ProjectManager.isValidProjectVSMFile(file, project)) {
            return new File(file.getParentFile(), getFileNameNoExtension(file) + RESPONSE_FILE_EXTENSION);
        }

        return null;
    }

    /**
     * Moves the project directory to a sibling named newName; Files.move fails if that name
     * already exists, and every failure is wrapped in one RuntimeException.
     */
    public static void renameProject(Project project, String newName) {
        try {
            Path projectDir = project.getProjectDirPath();
            Path newProjectDir = projectDir.getParent().resolve(newName);

            //rename the folder
            Files.move(projectDir, newProjectDir);
            //check and rename the associated configuration
            checkAndSetConfig(project, newProjectDir.toFile());
            //set project directory
            project.setProjectDir(newProjectDir.toFile());
            //save project
            project.saveProject();
        } catch (Exception e) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.28"), e);
        }
    }

    /**
     * Only an active config whose location starts with the old directory path and holds no {{...}}
     * token is moved, e.g. /w/old/Configs/project.config becomes /w/new/Configs/project.config.
     */
    private static void checkAndSetConfig(Project project, File newDir) {
        Configuration conf = project.getActiveConfig();
        if (conf != null) {
            File oldDir = project.getProjectDir();
            String confLocation = conf.getLocation();
            if (!containsLisaProperty(confLocation)
                    && confLocation.startsWith(oldDir.getPath())) {
                confLocation = confLocation.replace(oldDir.getPath(), newDir.getPath());
                conf.setLocation(confLocation);
                project.setActiveConfig(conf);
            }
        }
    }

    //we need this check so if a user change the project root, (which would effectively rename the project), and if
    //his configuration already points to some LISA property, do nothing        
    private static boolean containsLisaProperty(String str) {
        // True when "{{" occurs and "}}" occurs at or after it: "a{{X}}b" gives true, "}}{{" gives
        // false; str must not be null.
        int indexOfOpenBraces = 0;
        if ((indexOfOpenBraces = str.indexOf("{{")) != -1 && str.substring(indexOfOpenBraces).indexOf("}}") != -1) {
            return true;
        }
        return false;
    }

    /**
     * newName is a base name without extension; each file keeps its own extension, so renaming
     * a.tst to "b" also moves a.rsp to b.rsp and never touches the extension.
     */
    public static boolean attemptToRenameFile(Project project, File selFile, String newName) {
        if (selFile == null) {
            return false;
        }

        // Companion paths are resolved before anything moves, since the checks behind them need
        // the selected file to still exist.
        File rspFile = ProjectManager.convertTestFileToResponseFile(project, selFile);
        File assetDir = ProjectManager.convertConfigFileToAssetFile(project, selFile);

        RenamedFileDetails selFileDetails = buildRenamedFileDetails(selFile, newName);

        // Renaming to the current name is reported as success without touching the disk.
        if (selFileDetails.getOriginalFile() != null && selFileDetails.getOriginalFile().equals(selFileDetails.getNewFile())) {
            return true;
        }

        RenamedFileDetails rspFileDetails = buildRenamedFileDetails(rspFile, newName);
        RenamedFileDetails assetDirDetails = buildRenamedFileDetails(assetDir, newName);

        // All three targets are checked before any file moves, so a clash stops the whole rename
        // and the exception lists every clashing path, one per line.
        List<String> existingNewFiles = collectExistingNewFiles(selFileDetails, rspFileDetails, assetDirDetails);

        if (!existingNewFiles.isEmpty()) {
            String allExistingFiles = SystemUtils.LINE_SEPARATOR + StringUtils.join(existingNewFiles, SystemUtils.LINE_SEPARATOR);
            throw new FileAlreadyExistsException(ModuleLegacy.resources.get("common.rename.dupnameMsg") + allExistingFiles);
        }

        // The selected file is always renamed; companions follow only when they exist.
        renameProjectFile(selFileDetails);

        if (rspFileDetails.originalFileExists()) {
            renameProjectFile(rspFileDetails);
        }

        if (assetDirDetails.originalFileExists()) {
            renameProjectFile(assetDirDetails);
        }

        return true;
    }

    private static List<String> collectExistingNewFiles(RenamedFileDetails... rfds) {
        List<String> res = new ArrayList<String>(rfds.length);
        for (RenamedFileDetails rdf : rfds) {
            if (rdf.newFileExists()) {
                res.add(rdf.getNewFile().getAbsolutePath());
            }
        }
        return res;
    }

    /**
     * Tries a plain renameTo first and falls back to copy-and-delete; in both cases the internal
     * XML name is rewritten afterwards.
     */
    private static void renameProjectFile(RenamedFileDetails rfd) {
        File originalFile = rfd.getOriginalFile();
        File newFile = rfd.getNewFile();
        String extension = rfd.getFileExtension();

        if (originalFile.renameTo(newFile)) {
            checkForDependentXMLRename(newFile, extension);
        } else {
            renameFileByCopyingContent(originalFile, newFile, extension);
        }
    }

    /**
     * Throws when the copy fails or the original cannot be deleted; if the copy worked but the
     * delete did not, both files remain. A directory such as an assets folder cannot take this
     * route, since copyFile fails on it.
     */
    private static void renameFileByCopyingContent(File originalFile, File newFile, String extension) {
        if (copyFile(originalFile, newFile) && originalFile.delete()) {
            checkForDependentXMLRename(newFile, extension);
        } else {
            throw new RenameFileException(ModuleCore.resources.get("autogen.repo.ProjectManager.str.29"));
        }
    }

    /**
     * For /t/a.tst and "b" the new file is /t/b.tst; a null file yields details holding only the
     * new name.
     */
    private static RenamedFileDetails buildRenamedFileDetails(File file, String newName) {
        RenamedFileDetails rfd = new RenamedFileDetails();
        rfd.setNewName(newName);

        if (file != null) {
            String extension = getFileExtension(file);
            rfd.setOriginalFile(file);
            rfd.setFileExtension(extension);
            rfd.setNewFile(new File(file.getParentFile(), newName + extension));
        }

        return rfd;
    }

    /**
     * Gives a document fresh identities: the first id or Id element below the root gets a new hex
     * GUID as the value of its first child, and every Node element gets a new uid attribute,
     * created where absent.
     */
    public static void fixupXMLUid(Document doc) throws IOException, SAXException {
        Element domElement = doc.getDocumentElement();

        //Update Document ID if exists
        for (String id : TESTCASE_XML_ELEMENT_ID) {
            NodeList idList = domElement.getElementsByTagName(id);
            if (idList != null && idList.getLength() > 0) {
                Element idElement = (Element) idList.item(0);
                idElement.getChildNodes().item(0).setNodeValue(GUID.newGUIDHex());
            }
        }

        //Update all node UIDs
        NodeList nodeList = domElement.getElementsByTagName("Node");
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node node = nodeList.item(i);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) node;
                    Node uidAttribute = element.getAttributeNode(TESTCASE_XML_ELEMENT_UID);

                    if (uidAttribute != null) {
                        uidAttribute.setNodeValue(GUID.newGUID());
                    } else {
                        Attr newUidAttr = doc.createAttribute(TESTCASE_XML_ELEMENT_UID);
                        newUidAttr.setNodeValue(GUID.newGUID());
                        element.setAttributeNode(newUidAttr);
                    }
                }
            }
        }
    }

    /**
     * Checks to see if there are any internal XML file elements specific to the
     * file type that need to be changed.  For cases such as config and user files
     * no change is made.
     *
     * @param file
     * @param extension
     */
    public static void checkForDependentXMLRename(File file, String extension) {
        // Same as the three-argument form with uid regeneration off.
        checkForDependentXMLRename(file, extension, false);
    }

    /**
     * Checks to see if there are any internal XML file elements specific to the
     * file type that need to be changed.  For cases such as config and user files
     * no change is made.
     *
     * @param file
     * @param extension
     * @param fixUid
     */
    public static void checkForDependentXMLRename(File file, String extension, boolean fixUid) {
        // extension must include the dot, e.g. ".tst", and is compared exactly; a missing file
        // does nothing. The stored name becomes the file name up to its last dot, so b.v2.tst
        // gives "b.v2".
        if (NEEDS_INTERNAL_RENAME.contains(extension)) {
            if (file.exists()) {
                String fileName = file.getName();
                String newDocName = fileName.substring(0, fileName.lastIndexOf('.'));
                List<String> nodeNames = new ArrayList<String>();
                List<String> attrNames = new ArrayList<String>();

                // Some types keep their name as a root attribute, others as element text; for .vsi
                // both name and serviceInfo are tried.
                if (extension.equals(MARI_FILE_EXTENSION)) {
                    nodeNames.add("name");
                } else if (extension.equals(TEST_FILE_EXTENSION)) {
                    attrNames.add("name");
                } else if (extension.equals(RESPONSE_FILE_EXTENSION)) {
                    attrNames.add("name");
                } else if (extension.equals(VSM_FILE_EXTENSION)) {
                    attrNames.add("name");
                } else if (extension.equals(VSI_FILE_EXTENSION)) {
                    attrNames.add("name");
                    attrNames.add("serviceInfo");
                } else if (extension.equals(SUITE_FILE_EXTENSION)) {
                    nodeNames.add("Name");
                } else if (extension.equals(STAGING_DOC_FILE_EXTENSION)) {
                    attrNames.add("name");
                } else if (extension.equals(AUDIT_DOC_FILE_EXTENSION)) {
                    nodeNames.add("Name");
                }

                // Write the new document name into the first matching attribute and element
                try {
                    Document doc = XMLUtils.openXMLDoc(file.getAbsolutePath(), false);
                    Element domElement = doc.getDocumentElement();

                    // Only the first listed attribute present on the root element is changed.
                    for (String attrName : attrNames) {
                        Node nameAttribute = domElement.getAttributeNode(attrName);

                        if (nameAttribute != null) {
                            nameAttribute.setNodeValue(newDocName);
                            break;
                        }
                    }

                    // getElementsByTagName searches the whole tree below the root, so the first
                    // matching element anywhere in the document takes the new name.
                    for (String nodeName : nodeNames) {
                        Node node = domElement.getElementsByTagName(nodeName).item(0);
                        if (node != null) {
                            node.setTextContent(newDocName);
                            break;
                        }
                    }

                    if (fixUid) {
                        fixupXMLUid(doc);
                    }

                    // The whole document is written back from the root element even when no name
                    // was found to change.
                    StreamHelp.writeFileOfString(file.getAbsolutePath(), XMLUtils.toXML(domElement, false));

                } catch (Exception e) {
                    // Failures never propagate: GUI mode shows an error dialog, otherwise the
                    // error is logged, and the file keeps its new name on disk either way.
                    String message = ModuleLegacy.resources.get("project.file.rename.document.error", new String[]{fileName,
                            newDocName});
                    if (LicenseHelper.isGUI()) {
                        LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get(
                                "project.file.rename.prompt.title"), message, e);
                    } else {
                        log.error(message, e);
                    }
                }
            }
        }
    }

    /**
     * Copies byte by byte through buffered streams, overwriting any existing target; returns false
     * on IOException or when source and target lengths differ afterwards, after an attempt to
     * delete the target.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        try (FileInputStream in = new FileInputStream(fromFile);
             FileOutputStream out = new FileOutputStream(toFile);
             BufferedInputStream inBuffer = new BufferedInputStream(in);
             BufferedOutputStream outBuffer = new BufferedOutputStream(out)) {

            int theByte;
            while ((theByte = inBuffer.read()) > -1) {
                outBuffer.write(theByte);
            }

            // Closed explicitly so buffered bytes reach the target before its length is compared;
            // the later automatic close does no harm.
            outBuffer.close();

            if (fromFile.length() != toFile.length()) {
                // need t delete the bad file
                if (toFile.delete()) {
                    return false;
                } else {
                    return false;
                }
            }
        } catch (IOException e) {
            // The streams are closed on every path, including an IOException part way through.
            return false;
        }
        return true;
    }

    /**
     * Includes the dot and starts from the last one: a.b.tst gives ".tst", ".settings" gives
     * ".settings", and a name without a dot or a null file gives "".
     */
    public static String getFileExtension(File file) {
        if (file == null || file.getName() == null || file.getName().lastIndexOf('.') == -1) {
            return "";
        } else {
            return file.getName().substring(file.getName().lastIndexOf('.'), file.getName().length());
        }
    }

    /**
     * Cuts at the last dot of the name only, so a.b.tst gives "a.b" and ".settings" gives ""; dots
     * in parent directories never matter.
     */
    public static String getFileNameNoExtension(File file) {
        if (file == null || file.getName() == null) {
            return "";
        } else if (file.getName().lastIndexOf('.') == -1) {
            return file.getName();
        } else {
            return file.getName().substring(0, file.getName().lastIndexOf('.'));
        }
    }

    /**
     * Accepts either the marker file itself, returning its directory, or a directory that directly
     * contains the marker, returning that directory; anything else gives null.
     */
    public static File isAProject(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        if (file.isFile() && file.getName().equals(ProjectManager.DOT_PROJECT_FILE)) {
            return file.getParentFile();
        } else if (file.isDirectory()) {
            return new File(file, ProjectManager.DOT_PROJECT_FILE).exists() ? file : null;
        } else {
            return null;
        }
    }

    /**
     * Checks to see whether or not the specified file is a standard project directory.
     *
     * @param file    file to the tested
     * @param project project where the file (supposedly) resides.
     * @return true or false depending on whether or no the file is a standard project directory.
     */
    public static boolean isStandardProjectDirectory(File file, Project project) {
        // Matches exact paths only, so a subdirectory of Tests is not standard; the comparison
        // uses getPath strings, so file must be built from the same form of project directory.
        // Needs a current version set for getInstance.
        String path = file.getPath();
        File projectDir = project.getProjectDir();
        ProjectManager pm = ProjectManager.getInstance();

        return file.isDirectory() && (
                path.equals((new File(projectDir, MARI_DIR)).getPath()) ||
                path.equals((new File(projectDir, TEST_DIR)).getPath()) ||
                path.equals((new File(projectDir, MONITORS_DIR)).getPath()) ||
                path.equals((new File(projectDir, SETUP_DIR)).getPath()) ||
                path.equals((new File(projectDir, pm.getVSModelDir())).getPath()) ||
                path.equals((new File(projectDir, pm.getVSImageDir())).getPath()) ||
                path.equals((new File(projectDir, pm.getVSVRSDir())).getPath()) ||
                path.equals((new File(projectDir, pm.getVSSuitesDir())).getPath()) ||
                path.equals((new File(projectDir, pm.getStagingDocDir())).getPath()) ||
                path.equals((new File(projectDir, pm.getSuiteDir())).getPath()) ||
                path.equals((new File(projectDir, pm.getSubprocessesDir())).getPath()) ||
                path.equals((new File(projectDir, CONFIGURATION_DIR)).getPath()) ||
                path.equals((new File(projectDir, pm.getAuditDocDir())).getPath()) ||
                path.equals((new File(projectDir, DATA_DIR)).getPath()) ||
                path.equals((new File(projectDir, BUILD_DIR)).getPath()));
    }

    /**
     * Fetches the directory type of the specified file. This is the best way to see if it
     * is a setup file, test file, data file, etc.
     *
     * @param file    file to check
     * @param project project where the file (supposedly) resides.
     * @return the proper single-word standard direcory name or <code>null</code> if the file is
     *         not one of the standard types.
     */
    public static String isStandardProjectDirectoryType(File file, Project project) {
        // Delegates with the project's directory as the root.
        return isStandardProjectDirectoryType(file, project.getProjectDir());
    }

    /**
     * Fetches the directory type of the specified file. This is the best way to see if it
     * is a setup file, test file, data file, etc.
     *
     * @param file        file to check
     * @param projectRoot where the file (supposedly) resides.
     * @return the proper single-word standard direcory name or <code>null</code> if the file is
     *         not one of the standard types.
     */
    public static String isStandardProjectDirectoryType(File file, File projectRoot) {
        // Matching uses hasDirInPath, so any directory below a standard one returns the standard
        // name. The order decides ties; the images, scenarios and suites directories are checked
        // before the VS model directory because they lie inside it.
        if (!file.isDirectory()) {
            // A file inside Tests still gets null; only directories are classified.
            return null;
        }

        ProjectManager pm = ProjectManager.getInstance();
        // Each test compares getPath strings while walking up the parents, so file and projectRoot
        // must be in the same form, both absolute or both relative, for any match.
        if (hasDirInPath(file, new File(projectRoot, ProjectManager.SETUP_DIR))) {
            return ProjectManager.SETUP_DIR;
        }

        if (hasDirInPath(file, new File(projectRoot, ProjectManager.MONITORS_DIR))) {
            return ProjectManager.MONITORS_DIR;
        }

        if (hasDirInPath(file, new File(projectRoot, ProjectManager.MARI_DIR))) {
            return ProjectManager.MARI_DIR;
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getAuditDocDir()))) {
            return pm.getAuditDocDir();
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getSubprocessesDir()))) {
            return pm.getSubprocessesDir();
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getStagingDocDir()))) {
            return pm.getStagingDocDir();
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getSuiteDir()))) {
            return pm.getSuiteDir();
        }

        if (hasDirInPath(file, new File(projectRoot, ProjectManager.TEST_DIR))) {
            return ProjectManager.TEST_DIR;
        }

        if (hasDirInPath(file, new File(projectRoot, ProjectManager.CONFIGURATION_DIR))) {
            return ProjectManager.CONFIGURATION_DIR;
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getVSImageDir()))) {
            return pm.getVSImageDir();
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getVSVRSDir()))) {
            return pm.getVSVRSDir();
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getVSSuitesDir()))) {
            return pm.getVSSuitesDir();
        }

        if (hasDirInPath(file, new File(projectRoot, pm.getVSModelDir()))) {
            return pm.getVSModelDir();
        }

        if (hasDirInPath(file, new File(projectRoot, ProjectManager.DATA_DIR))) {
            return ProjectManager.DATA_DIR;
        }

        if (hasDirInPath(file, new File(projectRoot, ProjectManager.BUILD_DIR))) {
            return ProjectManager.BUILD_DIR;
        }

        // if something else, it's no way in our directory structure.
        return null;
    }

    /**
     * Checks to see if the specified file object represents a valid project file or not.
     * This method looks at the file extension and the path to determine the validity.
     *
     * @param file     - File to check
     * @param rootProj - root project in question
     * @return #true if the file is valid, #false otherwise.
     */
    public static boolean isValidProjectFile(File file, File rootProj) {
        // True for any of the nine types lying anywhere under rootProj, except a config, which
        // must lie under rootProj/Configs; the file must exist, and .rsp or .mar files never
        // count.
        return (isValidProjectMARIFile(file, rootProj) || isValidProjectTestFile(file, rootProj) || isValidProjectConfigFile(
                file, rootProj) || isValidProjectVSMFile(file, rootProj) || isValidProjectVSIFile(file, rootProj) ||
                isValidProjectSuiteFile(file, rootProj) || isValidProjectStagingDocFile(file, rootProj) ||
                isValidProjectAuditDocFile(file, rootProj) || isValidProjectVRSFile(file, rootProj));
    }

    /**
     * Walks the parent chain comparing path strings without resolving them: /p/Tests/a.tst reaches
     * /p after two steps; a path equal to dirToCheck matches, and a relative path never matches an
     * absolute one.
     */
    public static boolean hasDirInPath(File file, File dirToCheck) {
        return file != null && (file.getPath().equals(dirToCheck.getPath()) || hasDirInPath(file.getParentFile(), dirToCheck));
    }

    public static boolean isDefaultProjectConfig(String configFilePath, Project project) {
        return configFilePath != null && isDefaultProjectConfig(new File(configFilePath), project);
    }

    /**
     * True only for an existing regular file whose path equals the project's Configs path plus
     * project.config, character for character.
     */
    public static boolean isDefaultProjectConfig(File configFile, Project project) {
        return configFile != null && configFile.exists() && configFile.isFile() &&
                configFile.getPath().equals(getConfigsPath(project) + File.separator + ProjectManager.DEFAULT_CONFIG_FILE);
    }

    /**
     * Path.startsWith compares whole name elements, so /p2/x.mari is not under /p; unlike the File
     * overloads, these String forms do not require the file to exist.
     */
    public static boolean isValidProjectMARIFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());

        return (pathOfFile.startsWith(pathOfProj) && file.endsWith(MARI_FILE_EXTENSION));
    }

    /**
     * Uses .mar, which a .mari name does not end with, so the two kinds stay apart.
     */
    public static boolean isValidProjectMARFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());

        return (pathOfFile.startsWith(pathOfProj) && file.endsWith(MAR_FILE_EXTENSION));
    }

    public static boolean isValidProjectTestFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());

        return (pathOfFile.startsWith(pathOfProj) && file.endsWith(TEST_FILE_EXTENSION));
    }

    public static boolean isValidProjectVSMFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());

        return (pathOfFile.startsWith(pathOfProj) && file.endsWith(VSM_FILE_EXTENSION));
    }

    public static boolean isValidProjectVSIFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());

        return (pathOfFile.startsWith(pathOfProj) && file.endsWith(VSI_FILE_EXTENSION));
    }

    public static boolean isValidProjectVRSFile(String file, Project project) {
        Path pathOfFile = Paths.get(file);
        Path pathOfProj = Paths.get(project.getProjectDir().getPath());

        return (pathOfFile.startsWith(pathOfProj) && file.endsWith(VRS_FILE_EXTENSION));
    }

    public static boolean isValidProjectConfigFile(File file, Project project) {
        return isValidProjectConfigFile(file, project.getProjectDir());
    }

    /**
     * The search root is the Configs directory, not the project directory, so a config elsewhere
     * in the project is not valid.
     */
    public static boolean isValidProjectConfigFile(File file, File projectDir) {
        return isValidProjectFile(file, new File(projectDir, CONFIGURATION_DIR),
                ProjectManager.CONFIG_FILE_EXTENSION);
    }

    /**
     * File overloads go through the private isValidProjectFile, which needs an existing regular
     * file anywhere under the project with the given suffix.
     */
    public static boolean isValidProjectMARIFile(File file, Project project) {
        return isValidProjectMARIFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectMARIFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, MARI_FILE_EXTENSION);
    }

    public static boolean isValidProjectMARFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, MAR_FILE_EXTENSION);
    }

    public static boolean isValidProjectTestFile(File file, Project project) {
        return isValidProjectTestFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectTestFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, TEST_FILE_EXTENSION);
    }

    public static boolean isValidProjectVSMFile(File file, Project project) {
        return isValidProjectVSMFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectVSMFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, VSM_FILE_EXTENSION);
    }

    public static boolean isValidProjectVSIFile(File file, Project project) {
        return isValidProjectVSIFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectVSIFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, VSI_FILE_EXTENSION);
    }

    public static boolean isValidProjectVRSFile(File file, Project project) {
        return isValidProjectVRSFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectVRSFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, VRS_FILE_EXTENSION);
    }

    public static boolean isValidProjectSuiteFile(File file, Project project) {
        return isValidProjectSuiteFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectSuiteFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, SUITE_FILE_EXTENSION);
    }

    public static boolean isValidProjectStagingDocFile(File file, Project project) {
        return isValidProjectStagingDocFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectStagingDocFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, STAGING_DOC_FILE_EXTENSION);
    }

    public static boolean isValidProjectAuditDocFile(File file, Project project) {
        return isValidProjectAuditDocFile(file, project.getProjectDir());
    }

    public static boolean isValidProjectAuditDocFile(File file, File projectDir) {
        return isValidProjectFile(file, projectDir, AUDIT_DOC_FILE_EXTENSION);
    }

    /**
     * Any path under projectDir counts, with no existence or extension check.
     */
    public static boolean isValidDataFile(File file, File projectDir) {
        return hasDirInPath(file, projectDir);
    }

    private static boolean isValidProjectFile(File file, File projectDir, String extension) {
        // isFile comes first, so a path that does not exist or is a directory is rejected before
        // the parent walk.
        return file.isFile() && hasDirInPath(file, projectDir) && file.getName().endsWith(extension);
    }

    /**
     * Null when the project or its directory is null; fixed directories such as Tests, Configs,
     * Data and .settings are joined with string concatenation, while version-dependent ones use
     * the project's own manager rather than the shared instance.
     */
    public static String getTestsPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ? project.getProjectDir().getPath() + File
                .separator + TEST_DIR : null;
    }

    public static String getVSModelsPath(Project project) {
        return (project != null) && (project.getProjectDir() != null) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getVSModelDir())).getPath() : null;
    }

    public static String getVSImagesPath(Project project) {
        return (project != null) && (project.getProjectDir() != null) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getVSImageDir())).getPath() : null;
    }

    public static String getVSScenariosPath(Project project) {
        return (project != null) && (project.getProjectDir() != null) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getVSVRSDir())).getPath() : null;
    }

    public static String getVSSuitesPath(Project project) {
        return (project != null) && (project.getProjectDir() != null) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getVSSuitesDir())).getPath() : null;
    }

    public static String getSuitesPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getSuiteDir())).getPath() : null;
    }

    public static String getStagingDocsPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getStagingDocDir())).getPath() : null;
    }

    public static String getAuditDocsPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ?
               (new File(project.getProjectDir().getPath(), project.getProjectManager().getAuditDocDir())).getPath() : null;
    }

    public static String getConfigsPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ? project.getProjectDir().getPath() + File
                .separator + CONFIGURATION_DIR : null;
    }

    public static String getDataPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ? project.getProjectDir().getPath() + File.separator +
                DATA_DIR : null;
    }

    public static String getSettingsPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ? project.getProjectDir().getPath() + File.separator +
                SETTINGS_DIR : null;
    }

    public static String getDotProjectPath(Project project) {
        return ((project != null) && (project.getProjectDir() != null)) ? project.getProjectDir().getPath() + File.separator +
                DOT_PROJECT_FILE : null;
    }

    /**
     * Each getAll method searches the whole project tree, skipping the Data directory, and returns
     * paths in directory-stream order, which is not sorted.
     */
    public static String[] getAllMARInfos(Project project) {
        return findFiles(project, MARI_FILE_EXTENSION, true);
    }

    public static String[] getAllTests(Project project) {
        return findFiles(project, TEST_FILE_EXTENSION, true);
    }

    public static String[] getAllVSModels(Project project) {
        return findFiles(project, VSM_FILE_EXTENSION, true);
    }

    public static String[] getAllVSImages(Project project) {
        return findFiles(project, VSI_FILE_EXTENSION, true);
    }

    public static String[] getAllVSSessions(Project project) {
        return findFiles(project, VRS_FILE_EXTENSION, true);
    }

    public static String[] getAllSuites(Project project) {
        return findFiles(project, SUITE_FILE_EXTENSION, true);
    }

    public static String[] getAllAuditDocs(Project project) {
        return findFiles(project, AUDIT_DOC_FILE_EXTENSION, true);
    }

    public static String[] getAllStagingDocs(Project project) {
        return findFiles(project, STAGING_DOC_FILE_EXTENSION, true);
    }

    /**
     * Searches only the Configs subtree; the Data path is passed but has no effect because
     * exclusion is off in that overload.
     */
    public static String[] getAllConfigs(Project project) {
        return findFiles(project.getAbsoluteProjectPath(), CONFIGURATION_DIR, CONFIG_FILE_EXTENSION,
                buildProjDir(project, DATA_DIR));
    }

    public static String[] getAllConfigs(String projectRoot) {
        return findFiles(projectRoot, CONFIGURATION_DIR, CONFIG_FILE_EXTENSION,
                buildProjDir(projectRoot, DATA_DIR));
    }

    private static String[] findFiles(String projectRoot, String dirType, String ext, String dataDir) {
        return findFiles(Paths.get(projectRoot, dirType), ext, dataDir);
    }

    /**
     * Searches the whole tree including Data.
     */
    public static String[] findFiles(Project project, String ext) {
        return findFiles(project.getProjectDir().toPath(), ext, false, buildProjDir(project, DATA_DIR));
    }

    public static String[] findFiles(Project project, String ext, boolean excludeData) {
        return findFiles(project.getProjectDir().toPath(), ext, excludeData, buildProjDir(project, DATA_DIR));
    }

    public static String[] findFiles(Path dir, String ext, String dataDir) {
        return findFiles(dir, ext, false, dataDir);
    }

    /**
     * The filter lets every directory through, except the Data directory when excludeData is set,
     * plus any entry whose path ends with ext; exclusion needs dataDir to equal the entry's path
     * string exactly, and it is built from the absolute project path while entries come from
     * getProjectDir().
     */
    public static String[] findFiles(Path dir, final String ext, final boolean excludeData, final String dataDir) {
        DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
            public boolean accept(Path entry) throws IOException {
                return (Files.isDirectory(entry) && !excludeData) ||
                        (Files.isDirectory(entry) && excludeData && !dataDir.equals(entry.toString())) ||
                        entry.toString().endsWith(ext);
            }
        };

        return addFilesFromParent(dir, filter);
    }

    /**
     * Directories that pass the filter are descended rather than listed, so only files reach the
     * result.
     */
    public static String[] addFilesFromParent(Path dir, DirectoryStream.Filter<Path> filter) {
        List<String> files = new ArrayList<String>();
        addFilesFromParent(files, dir, filter);

        return files.toArray(new String[files.size()]);
    }

    /**
     * Walks the whole project and records every directory d for which d.resolve(filePath) exists,
     * e.g. "Data/a.csv" records the root when root/Data/a.csv exists; an absolute filePath
     * resolves to itself, so every directory is recorded if it exists.
     */
    public static List<String> findFilePath(Project project, final Path filePath) {
        final List<String> foundPaths = new ArrayList<String>();
        Path projectPath = project.getProjectDir().toPath();

        try {
            Files.walkFileTree(projectPath, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    if (Files.exists(dir.resolve(filePath))) {
                        foundPaths.add(dir.toString());
                    }
                    return super.preVisitDirectory(dir, attrs);
                }
            });
        } catch (IOException e) {
            // A walk failure is logged at debug level and the directories found so far are still
            // returned.
            log.debug(e.getMessage(), e);
        }

        return foundPaths;
    }

    /**
     * A failure in one directory ends only that directory's listing; each recursive call handles
     * its own exceptions, so sibling directories are still visited.
     */
    private static void addFilesFromParent(List<String> files, Path dir, DirectoryStream.Filter<Path> filter) {
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir, filter)) {
            for (Path file : paths) {
                if (Files.isDirectory(file)) {
                    addFilesFromParent(files, file, filter);
                } else {
                    files.add(file.toString());
                }
            }
        } catch (IOException e) {
            log.error("Unable to stream directory " + dir, e);
        }
    }

    /**
     * Lists every directory at any depth in pre-order, excluding the project directory itself but
     * including Data and .settings.
     */
    public static String[] findDirectories(Project project) {
        List<String> directories = new ArrayList<String>();

        addDirectoriesFromParent(directories, project.getProjectDir().listFiles());

        return directories.toArray(new String[directories.size()]);
    }

    private static void addDirectoriesFromParent(List<String> dirs, File[] allFiles) {
        if (allFiles != null) {
            for (File file : allFiles) {
                if (file.isDirectory()) {
                    dirs.add(file.getPath());
                    addDirectoriesFromParent(dirs, file.listFiles());
                }
            }
        }
    }


    /**
     * This method looks into the root directory of all the projects.
     * From each of the directories, it reads the projects names under that directory.
     * It then refreshes the projectsNameFileMap
     *
     * @param projectsNameFileMap - Map<project name, path>
     * @param root                 - The root under which we need to find Projects
     */
    public static void getAllProjectNameFileMap(HashMap<String, String> projectsNameFileMap, String root) {
        // The map is cleared only after root is found to be a directory, so invalid input leaves
        // earlier contents in place.
        if (root == null) {
            ProjectManager.log.info("Projects root is null"); //not internationalizing these log messages
            return;
        } else if (projectsNameFileMap == null) {
            ProjectManager.log.info("Projects name to path map is null");
            return;
        }

        File rootDir = new File(root);
        if (!rootDir.exists() || !rootDir.isDirectory()) {
            ProjectManager.log.info("The projects root " + rootDir + " is not a valid directory");
            return;
        }

        projectsNameFileMap.clear();

        File[] files = rootDir.listFiles(projectOrFolderFilter);

        if (files == null || files.length == 0) {
            ProjectManager.log.info("There are no projects in the projects root directory");

        } else {
            // Keyed by folder name, so two projects with the same folder name in different
            // subfolders keep only the one found last; a marker directly in root adds root itself.
            addProjectsFromArray(projectsNameFileMap, files);
            if (projectsNameFileMap.size() == 0) {
                ProjectManager.log.info("No projects found");
            }
        }
    }

    /**
     * Recursion continues below a project directory as well, so projects nested inside other
     * projects are also found.
     */
    private static void addProjectsFromArray(HashMap<String, String> projectsNameFileMap, File[] allFiles) {
        if ((allFiles != null) && (allFiles.length != 0)) {
            for (File file : allFiles) {

                try {
                    if (file.isFile()) {
                        File project = file.getParentFile();
                        // Paths are stored with forward slashes, e.g. C:\w\p becomes C:/w/p.
                        projectsNameFileMap.put(project.getName(), replaceBackSlashes(project.getAbsolutePath())); //store the path with forward slashes
                        ProjectManager.log.debug("Added Project " + project.getName() + " , " + "Path: " + project
                                .getAbsolutePath());
                    } else if (file.isDirectory()) {
                        addProjectsFromArray(projectsNameFileMap, file.listFiles(projectOrFolderFilter));
                    }
                } catch (Exception exp) {
                    ProjectManager.log.debug("Exception while trying to add project name/path entry for " +
                            file.getAbsolutePath(), exp);
                }
            }
        }
    }

    /**
     * Replaces the backslashes in the path with forward slashes.
     *
     * @param path
     * @return the path with forward slashes, or the path itself if it is null or empty
     */
    public static String replaceBackSlashes(String path) {
        // Every backslash becomes a forward slash, e.g. C:\a\b gives C:/a/b; null and "" are
        // returned unchanged.
        if ((path == null) || (path.length() == 0)) {
            return path;
        }
        String escapedPath = StringUtils.replace(path, "\\", "/");
        return StringUtils.replace(escapedPath, "\\\\", "/");
    }

    /**
     * This method gets the project name based on the path
     *
     * @param path
     * @return the last path element, or null if the path has no separator
     */
    public static String getProjectNameFromPath(String path)
    {
        // A backslash, if present, decides the split before any slash: "/w/p" gives "p", "/w/p/"
        // gives "", "C:\w/p" gives "w/p", and "p" gives null.
        int index = path.lastIndexOf("\\");
        if (index == -1)
        {
            index = path.lastIndexOf("/");
        }
        if (index > -1)
        {
            return path.substring(index + 1, path.length());
        }
        else
        {
            return null;
        }
    }

    /**
     * configFile must be spelled exactly as new File(projectRoot, "Configs").getPath() plus
     * separator and project.config; an equivalent path written differently returns false.
     */
    public static boolean isDefaultProjectConfig(String projectRoot, String configFile) {
        File configDir = new File(projectRoot, CONFIGURATION_DIR);
        File file = new File(configFile);

        return configDir.exists() && configDir.isDirectory() && file.exists() && file.isFile() && configFile.equals(configDir
                .getPath() + File.separator + ProjectManager.DEFAULT_CONFIG_FILE);
    }

    /**
     * Null, empty and relative paths give null; a path starting with "/" is accepted even where
     * isAbsolute says otherwise.
     */
    public static String getProjectRoot(String filePath) {
        if (filePath == null || filePath.length() == 0) {
            return null;
        }
        String projectRoot = null;
        File file = new File(filePath);
        if (!file.isAbsolute() && !file.getPath().startsWith("/")) {
            return null;
        }
        // The search starts at the path's parent, so the nearest enclosing marker wins:
        // /w/p/Tests/a.tst checks /w/p/Tests, then /w/p. Passing a project directory itself checks
        // only its ancestors.
        while (file.getParentFile() != null) {
            File dotProject = new File(file.getParentFile(), ProjectManager.DOT_PROJECT_FILE);
            if (dotProject.exists()) {
                projectRoot = file.getParentFile().getAbsolutePath();
                break;
            }
            file = file.getParentFile();
        }
        if (projectRoot != null) {
            // The found root goes through FileHelper.getPlatformNeutralPath before being returned.
            projectRoot = FileHelper.getPlatformNeutralPath(projectRoot);
        }
        return projectRoot;
    }

    /**
     * Uses the project open in the main window, so it works only with a GUI and otherwise throws
     * UnsupportedOperationException.
     */
    public static String convertPathToPropertyString(String filePath) {
        if (LicenseHelper.isGUI()) {
            return ProjectManager.convertPathToPropertyString(filePath, LisaFrame.getLisaMainPanel().getCurrentProject());
        } else {
            String msg = "This method is only supported when there is a GUI.";
            throw new UnsupportedOperationException(msg);
        }
    }

    public static String convertPathToPropertyString(String filePath, Project project) {
        String projPath;
        try {
            // The canonical path resolves links and "..", and the absolute path is the fallback on
            // IOException; filePath is compared to it as text, so it must be in the same form.
            projPath = project.getProjectDir().getCanonicalPath();
        } catch (IOException e) {
            projPath = project.getAbsoluteProjectPath();
        }

        return ProjectManager.convertPathToPropertyString(filePath, projPath);
    }

    public static String convertPathToPropertyString(String filePath, String projectRoot) {
        return convertPathToPropertyString(filePath, projectRoot, false);
    }

    /**
     * Replaces a known prefix with a token and makes every separator a forward slash: the project
     * root, then its parent with "/.." added, and only when projectRoot is null, LISA_HOME and
     * then user.home. /w/p/Tests/a.tst with root /w/p gives
     * {{LISA_RELATIVE_PROJ_ROOT}}/Tests/a.tst; /w/shared/x.csv gives
     * {{LISA_RELATIVE_PROJ_ROOT}}/../shared/x.csv.
     */
    public static String convertPathToPropertyString(String filePath, String projectRoot, boolean doUrl) {
        if (filePath == null) {
            return null;
        }

        //First turn this to an escaped string
        String escapedPath = StringUtils.replace(filePath, "\\", "\\\\");

        //Next declare the path to replace and what it is to be replaced with
        String escapedSubString = null;
        String replacement = null;

        if (projectRoot != null) {
            // In URL mode the root is first turned into the project URL and the URL token is used.
            String root = (doUrl ? LisaDocInfo.calculateProjectURL(projectRoot) : projectRoot);

            if (root != null) {
                String projectRootParent = null;
                int idx = Math.max(root.lastIndexOf("/"), root.lastIndexOf("\\"));

                // A root like /p has its last separator at index 0, so no parent is tried for it.
                if (idx > 0) {
                    projectRootParent = root.substring(0, idx);
                }
                String token = (doUrl ? CURLY_LISA_RELATIVE_PROJ_URL : CURLY_LISA_RELATIVE_PROJ);

                if (filePath.contains(root)) {
                    escapedSubString = StringUtils.replace(root, "\\", "\\\\"); //escaped to match escapedPath
                    replacement = token;
                } else if (StringUtils.replace(filePath, "\\", "/").contains(root)) {
                    escapedSubString = root;
                    escapedPath = StringUtils.replace(escapedPath, "\\\\", "/"); //normalize separators to forward slashes
                    replacement = token;
                } else if ((projectRootParent != null) && filePath.contains(projectRootParent)) {
                    escapedSubString = StringUtils.replace(projectRootParent, "\\",
                            "\\\\"); //escaped to match escapedPath
                    // In both modes the parent match gets the token followed by a "/.." suffix.
                    replacement = token + "/..";
                } else if ((projectRootParent != null) && StringUtils.replace(filePath, "\\", "/").contains(
                        projectRootParent)) {
                    escapedSubString = projectRootParent;
                    escapedPath = StringUtils.replace(escapedPath, "\\\\", "/"); //normalize separators to forward slashes
                    replacement = token + "/..";
                }
            }
        } else if (filePath.contains(Environment.LISA_HOME)) {
            escapedSubString = StringUtils.replace(Environment.LISA_HOME, "\\", "\\\\"); //escaped to match escapedPath
            replacement = CURLY_LISA_HOME;
        } else if (filePath.contains(Environment.lisaProps.getProperty("user.home"))) {
            escapedSubString = StringUtils.replace(Environment.lisaProps.getProperty("user.home"), "\\",
                    "\\\\"); //escaped to match escapedPath
            replacement = CURLY_USER_HOME;
        }

        //Now do the replacement and transform the path
        if ((escapedSubString != null) && (replacement != null)) {
            // String.replace substitutes every occurrence of the prefix, not just the first; a
            // path matching nothing only has its separators turned into forward slashes.
            filePath = escapedPath.replace(escapedSubString, replacement);
        } else {
            filePath = escapedPath;
        }

        //Finally replace the double slashes with single slashes
        return StringUtils.replace(filePath, "\\\\", "/");
    }

    /**
     * Expands at most one kind of token, the first found in this order; the project tokens need a
     * non-null projectRoot, else the check falls through to LISA_HOME and user.home.
     * {{LISA_RELATIVE_PROJ_ROOT}}/../shared/x.csv with root /w/p gives /w/p/../shared/x.csv.
     */
    public static String convertPropertyStringToPath(String propString, String projectRoot) {
        String filePath = propString;
        if (filePath == null) {
            return null;
        }

        if (propString.contains(CURLY_LISA_RELATIVE_PROJ_URL) && (projectRoot != null)) {
            String projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
            filePath = filePath.replace(CURLY_LISA_RELATIVE_PROJ_URL, projectURL);
        } else if (propString.contains(CURLY_LISA_RELATIVE_PROJ) && (projectRoot != null)) {
            filePath = filePath.replace(ProjectManager.CURLY_LISA_RELATIVE_PROJ, projectRoot);
        } else if (propString.contains(CURLY_LISA_PROJ) && (projectRoot != null)) {
            filePath = filePath.replace(ProjectManager.CURLY_LISA_PROJ, projectRoot);
        } else if (filePath.contains(CURLY_LISA_HOME)) {
            filePath = filePath.replace(CURLY_LISA_HOME, Environment.LISA_HOME);
        } else if (filePath.contains(CURLY_USER_HOME)) {
            filePath = filePath.replace(CURLY_USER_HOME, Environment.lisaProps.getProperty("user.home"));
        }

        return filePath;
    }

    /**
     * Searches the project tree for the passed path, starting with its last element alone and
     * adding one leading element at a time until the full path has been tried. The first match
     * is returned as a property string. If nothing is found, the same path is returned.
     *
     * @param path        String path to search for
     * @param projectRoot root of the project to search
     * @return the "corrected" path if found
     */

    public static String parsePathAndFindInProjectRoot(String path, String projectRoot) {
        String transformedPath = path;
        // Splits on both separator kinds, so a/b/c.tst is tried as root/c.tst, then root/b/c.tst,
        // then root/a/b/c.tst.
        String[] pathSteps = path.split("\\\\|\\/");
        boolean matched = false;
        File f = null;
        // f keeps the last candidate; when nothing exists it holds the full path joined to the
        // root, but only a match is converted.
        for (int j = pathSteps.length - 1; !matched && j >= 0; j--) {
            f = new File(projectRoot);

            for (int k = j; k < pathSteps.length; k++) {
                f = new File(f, pathSteps[k]);
                System.out.println("Looking for " + f);
            }

            matched = f.exists();

        }
        if (matched) {
            // A match is returned as a property string relative to projectRoot; otherwise the
            // input comes back unchanged.
            transformedPath = convertPathToPropertyString(f.getAbsolutePath(), projectRoot);
        }

        return transformedPath;
    }

    /**
     * Activates the specified configuration.
     *
     * @param project
     * @param configFilename
     */
    public static void activateConfig(Project project, String configFilename) {
        // A null name does nothing; project.getActiveConfig() must be non-null and a main window
        // must exist.
        if (configFilename == null) {
            return;
        }

        String oldConfigLocation = project.getActiveConfig().getLocation();
        //only reset the config if it was different
        if (!oldConfigLocation.equals(configFilename)) {
            File oldConfigFile = new File(oldConfigLocation);
            PropertiesEditor oldPropertiesEditor = PropertiesEditor.findExistingEditor(oldConfigFile);
            LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();

            project.setActiveConfig(Configuration.loadConfig(project.getProjectDir().getPath(), configFilename, null));
            if (oldPropertiesEditor != null) {
                IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
                controlPanel.setIconFor(oldPropertiesEditor, ProjectTreePanel.getConfigIcon(project, oldConfigFile));
                controlPanel.repaintTabs();
            }

            File newConfigFile = new File(configFilename);
            PropertiesEditor newPropertiesEditor = PropertiesEditor.findExistingEditor(newConfigFile);
            if (newPropertiesEditor != null) {
                IControlPanel controlPanel = LisaFrame.getLisaMainPanel().getControlPanel();
                controlPanel.setIconFor(newPropertiesEditor, ProjectTreePanel.getConfigIcon(project, newConfigFile));
                controlPanel.repaintTabs();
            }
        }

        // Runs whether or not the config changed, pushing the active config into every test case
        // editor that is a direct child of the control panel.
        for (Component comp : LisaFrame.getLisaMainPanel().getControlPanel().getComponents()) {
            if (comp instanceof TestCaseEditor) {
                TestCaseEditor tce = (TestCaseEditor) comp;
                tce.getTestCaseInfo().setConfig(project.getActiveConfig());
            }
        }
    }

    /**
     * A null result passes through; projects without a version or at V1 are migrated by
     * ProjectMigrator before being returned.
     */
    public static Project loadProject(File projectDir) {
        Project project = Project.loadProject(projectDir);
        if (project != null && (project.getVersion() == null || ProjectVersion.V1.equals(project.getVersion()))) {
            ProjectMigrator.migrate(project);
        }

        return project;
    }

    /**
     * Manual entry point: creates a sample project under a fixed directory and prints its Tests
     * path.
     */
    @NonNls
    public static void main(String[] args) {
        System.out.println("creating.....");
        Project project = ProjectManager.createNewProject("MyProject4", "/Users/sampleuser/Projects/TempProjects");
        System.out.println("done.");

        System.out.println("Test Dir = " + ProjectManager.getTestsPath(project));
    }

    /**
     * Maps X.assets to the sibling X.config; the reverse helper below maps X.config to X.assets.
     */
    public static Path convertAssetDirPathToConfigFilePath(Path path) {
        return swapExtension(path, ASSETS_DIR_EXTENSION, CONFIG_FILE_EXTENSION);
    }

    public static Path convertConfigFileToAssetDirPath(File srcFile) {
        return swapExtension(srcFile.toPath(), CONFIG_FILE_EXTENSION, ASSETS_DIR_EXTENSION);
    }

    /**
     * srcExtension comes from the caller, e.g. ".vsm" turns b.vsm into b.rsp.
     */
    public static Path convertTestFileToResponseFile(File srcFile, String srcExtension) {
        return swapExtension(srcFile.toPath(), srcExtension, RESPONSE_FILE_EXTENSION);
    }

    /**
     * The tail is cut by the length of srcExtension alone, so the name must really end with it,
     * and the path must have a parent directory: qa.config with ".config" and ".assets" gives
     * qa.assets.
     */
    private static Path swapExtension(Path path, String srcExtension, String targetExtension) {
        String name = path.getFileName().toString();
        return path.getParent().resolve(name.substring(0, name.length() - srcExtension.length()) + targetExtension);
    }

    /**
     * Converts the file path to use the relative project root property of the project containing it.
     */
    public static String convertFileToUseRelativeProjectPath(String file) {

        // Finds the enclosing project by its marker file and tokenises relative to it; with no
        // enclosing project the root is null and the conversion tries LISA_HOME, then user.home.
        if (file == null) {
            return null;
        }

        String projectRoot = getProjectRoot(file);

        return ProjectManager.convertPathToPropertyString(file, projectRoot);
    }
}
