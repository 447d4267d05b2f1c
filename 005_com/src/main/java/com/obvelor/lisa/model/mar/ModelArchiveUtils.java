package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.SiteProperties;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.DocumentParser;
import com.obvelor.util.FileHelper;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.documentparser.ChildTextContext;
import com.obvelor.util.documentparser.ForwardingContext;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nullable;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The Class ModelArchiveUtils.
 */
public final class ModelArchiveUtils {

    /** The Constant copyrightNotice. */
    public static final @NonNls String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";

    private static final Log log =
        LogFactory.getLog(ModelArchiveUtils.class.getName());

    private static final @NonNls String LISA_TC_PATH="{{LISA_TC_PATH}}";
    private static final @NonNls String LISA_TC_URL="{{LISA_TC_URL}}";
    private static final @NonNls String SUBPROCESS_TAG = "Subprocess";

    private static final String[] STARTERS = new String[] {
        "{{LISA_PROJ_ROOT}}",
        "{{LISA_PROJ_PATH}}",
        "{{LISA_PROJ_URL}}",
        "{{LISA_RELATIVE_PROJ_ROOT}}",
        "{{LISA_RELATIVE_PROJ_PATH}}",
        "{{LISA_RELATIVE_PROJ_URL}}",
        LISA_TC_PATH,
        LISA_TC_URL
    };

    /**
     * "&amp;" ends a reference because references are read out of XML text, where a literal
     * ampersand appears escaped.
     */
    private static final @NonNls String[] ENDERS = new String[] { "</", ",", "\r", "\n", "&amp;" };

    /**
     * LONGEST_STARTER and LONGEST_ENDER bound the window matches() copies; they must be at least
     * as long as every entry of STARTERS and ENDERS or longer entries never match.
     */
    private static final int LONGEST_STARTER;
    private static final int LONGEST_ENDER;
    private static final int TC_FILE_MIN_LENGTH = 50;
    static {
        // build some useful constants
        int sl = 0;
        int el = 0;
        
        for (String string : STARTERS) {
            sl = StrictMath.max(sl, string.length());
        }
        
        for (String string : ENDERS) {
            el = StrictMath.max(el, string.length());
        }
        
        LONGEST_STARTER = sl;
        LONGEST_ENDER = el;
    }
    
    /**
     * As file name.
     *
     * @param projectRoot the project root
     * @param asset the asset
     * @return the string
     */
    public static String asFileName(String projectRoot, String asset) {
        if (!File.separator.equals("/")) asset = asset.replace("/", File.separator);  // unix
        return(projectRoot + File.separator + asset);
    }

    /**
     * As file.
     *
     * @param project the project
     * @param asset the asset
     * @return the file
     */
    public static File asFile(Project project, String asset) {
        return(new File(asFileName(project.getAbsoluteProjectPath(), asset)));
    }

    /**
     * As file.
     *
     * @param project the project
     * @param asset the asset
     * @return the file
     */
    public static File asFile(File project, String asset) {
        return(new File(asFileName(project.getAbsolutePath(), asset)));
    }

    /**
     * As asset.
     *
     * @param project the project
     * @param file the file
     * @return the string
     */
    public static String asAsset(Project project, File file) {
        return(asAsset(project.getAbsoluteProjectPath(), file.getAbsolutePath(), false));
    }

    /**
     * As asset.
     *
     * @param project the project
     * @param file the file
     * @param forbidOutsideFiles the forbid outside files
     * @return the string
     */
    public static String asAsset(Project project, File file, boolean forbidOutsideFiles) {
        return(asAsset(project.getAbsoluteProjectPath(), file.getAbsolutePath(), forbidOutsideFiles));
    }

    /**
     * As asset.
     *
     * @param projectRoot the project root
     * @param fileName the file name
     * @return the string
     */
    public static String asAsset(String projectRoot, String fileName) {
        return asAsset(projectRoot, fileName, false);
    }

    /**
     * As asset.
     *
     * @param projectRoot the project root
     * @param fileName the file name
     * @param forbidOutsideFiles the forbid outside files
     * @return the string
     */
    public static String asAsset(String projectRoot, String fileName, boolean forbidOutsideFiles) {

        if (forbidOutsideFiles && !FileHelper.arePathsEqual(projectRoot,ProjectManager.getProjectRoot(fileName))) {
            throw new IllegalArgumentException(ModuleCore.resources.get(
                    "autogen.model.mar.ModelArchiveUtils.str.2", projectRoot, fileName));
        }

        if (log.isDebugEnabled()) log.debug("asAsset() - projectRoot='" + projectRoot + "' fileName='" + fileName + "'");

        if (FileHelper.arePathsEqual(fileName, projectRoot)) return("");

        if (!File.separator.equals("/")) { // un-normalize paths beacuse we're searching for text
            fileName = fileName.replace(File .separator, "/");
            projectRoot = projectRoot.replace(File .separator, "/");
        }

        if (fileName.startsWith(projectRoot)) {
            fileName = fileName.substring(projectRoot.length());
            while (fileName.startsWith("/")) fileName = fileName.substring("/".length());
        } else {
            // the file belongs to another project; make it relative to that project's parent folder
            projectRoot = ProjectManager.getProjectRoot(fileName);
            if (projectRoot!=null && fileName.startsWith(projectRoot)){
                File basepath = new File(projectRoot);
                int len = basepath.getParent().length();
                fileName =  fileName.substring(len);
                while (fileName.startsWith("/")) fileName = fileName.substring("/".length());
            }
        }
        return(fileName);
    }

    /**
     * Collects, recursively, the projects referenced by Subprocess calls
     * in the test cases of the given project.
     *
     * @param project Top level project being audited for files to be archived
     * @param subProjectList full list of new subprocess projects to be examined
     * for their subprocess files that should also be archived.
     */
    public static void getSubprojectProjectList(Project project, List<Project> subProjectList){

        // Subprocess paths are resolved against this project's root, path and URL, in the same way
        // as gatherDependentFiles.
        ProjectInfo projInfo = new ProjectInfo(project);
        List<File> projectFileList = getFullFileList(project, false);
        for (File file : projectFileList) {
            try {
                if (file.isFile() && file.getName().endsWith(".tst")) {
                    List<String> subs;
                    try (FileInputStream in = new FileInputStream(file)) {
                        subs = getSubprocessEntries(asCharSequence(in));
                    }
                    for (String subprocess : subs) {
                        // Only references starting with a project property are rewritten; other
                        // forms are passed to getProjectRoot as written.
                        if (subprocess.startsWith("{{LISA_PROJ_ROOT}}")) {
                            subprocess = ProjectManager.convertPropertyStringToPath(subprocess, projInfo.getProjectRoot());
                        } else if (subprocess.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) {
                            subprocess = ProjectManager.convertPropertyStringToPath(subprocess, projInfo.getProjectRoot());
                        } else if (subprocess.startsWith("{{LISA_PROJ_PATH}}")) {
                            subprocess = projInfo.getProjectPath() + subprocess.substring("{{LISA_PROJ_PATH}}".length());
                        } else if (subprocess.startsWith("{{LISA_RELATIVE_PROJ_PATH}}")) {
                            subprocess = projInfo.getProjectPath() + subprocess.substring("{{LISA_RELATIVE_PROJ_PATH}}".length());
                        } else if (subprocess.startsWith("{{LISA_PROJ_URL}}")) {
                            subprocess = projInfo.getProjectURL()  + subprocess.substring("{{LISA_PROJ_URL}}".length());
                        } else if (subprocess.startsWith("{{LISA_RELATIVE_PROJ_URL}}")) {
                            subprocess = projInfo.getProjectURL()  + subprocess.substring("{{LISA_RELATIVE_PROJ_URL}}".length());
                        }

                        String rootPath = ProjectManager.getProjectRoot(subprocess);
                        if (rootPath != null) {
                            File projRoot = new File(rootPath);
                            String projRootPath = projRoot.getCanonicalPath();
                            // A reference back into this same project is skipped, which with the
                            // containment check keeps the recursion from looping on self
                            // references.
                            if (projRootPath != null
                                    && !projRootPath.equalsIgnoreCase(projInfo
                                            .getProjectRoot())) {
                                // Check if this project is already there in the list.
                                // The project list should contain only unique project
                                // data.
                                Project subProject = Project
                                        .loadProject(projRoot);
                                // The project folder decides uniqueness (Project has no equals);
                                // the recursion runs only for a project not yet in the list.
                                boolean listed = false;
                                for (Project p : subProjectList)
                                    listed = listed || projRootPath.equalsIgnoreCase(p.getProjectDir().getCanonicalPath());
                                if (!listed) {
                                    subProjectList.add(subProject);
                                    getSubprojectProjectList(subProject,
                                            subProjectList);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                log.warn("Failed to extract dependent subprocess files " + e);
                // subprocess references that cannot be read are skipped
            }
        }
        // On Windows, mapped file buffers can keep files locked until collected, which can block
        // later moves or deletes.
        if (OSUtils.isWindows()) {
            System.gc(); // try to unlock some abandoned files.
        }
    }
    
    /**
     * Gets all the project files.
     *
     * @param project Project being audited for files to be archived
     * @param includeDotProject should the .project file be included in the list?
     * @return list of files rooted at the given project (including sub-folders).
     */
    public static List<File> getFullFileList(Project project, boolean includeDotProject) {
        List<File> files = new ArrayList<File>();

        gatherAllFiles(project.getProjectDir(), files);

        // The project file is removed by File equality, so it must match the path gatherAllFiles
        // produced.
        if (!includeDotProject) files.remove(new File(project.getProjectDir(), "lisa.project"));

        return(files);
    }


    /**
     * Gather all files in the specified directory.
     *
     * @param directory the directory
     * @param files the files
     */
    private static void gatherAllFiles(File directory, List<File> files) {
        File[] children = directory.listFiles();

        if (children != null) for (File file : children) {
            if (file.isFile()) {
                files.add(file);
            } else if (file.isDirectory()) {
                gatherAllFiles(file, files);
            }
        }
    }

    /**
     * Determine required files.
     *
     * @param project            Project being audited for files to be archived
     * @param marInfo            The source information to build the mar
     * @param includeDotProject should the .project file be included in the list?
     * @return list of files to be archived for this project (including sub-folders).
     */
    public static List<File> determineRequiredFiles(Project project, ModelArchiveInfo marInfo, boolean includeDotProject) {
        String assetName = marInfo.getDeploymentParameter("PrimaryAsset");
        // An asset held in memory has no file on disk, so only its in-memory XML is scanned.
        File asset = (assetName!=null && !marInfo.isPrimaryAssetInMemory()) ? asFile(project, assetName) : null;
        String stagingDocument = marInfo.getDeploymentParameter( "StagingDocument" );
        String configuration = marInfo.getDeploymentParameter("Configuration");

        List<File> files = determineRequiredFiles(project, asset, configuration, marInfo.getInMemoryFiles());
        if (includeDotProject) {
            File file = new File(project.getProjectDir(), "lisa.project");
            if (!files.contains(file)) files.add(file);
        }
        if (stagingDocument != null) {
            File file = asFile(project, stagingDocument);
            // The staging document is scanned only if it exists and was not already collected.
            if (!files.contains(file) && file.isFile()) {
                gatherDependentFiles(file, new ProjectInfo(project), files);
            }
        }

        // Sorting gives a stable order for the archive entries.
        Collections.sort(files);
        if (OSUtils.isWindows()) {
            System.gc(); // try to unlock some abandoned files.
        }

        return(files);
    }

    /**
     * Determine required files.
     *
     * @param project the project
     * @param file the file
     * @param configuration the configuration
     * @param inMemoryFiles the in memory files
     * @return the list
     */
    private static List<File> determineRequiredFiles(Project project, File file, @Nullable String configuration,
            Map<String, IWriteXML> inMemoryFiles) {

        MobileHelper mobileHelper = null;
        try{
            // The mobile helper may be absent; any RuntimeException while fetching it leaves it
            // null and mobile context is skipped.
            mobileHelper = ModuleUtils.getModuleHelper(MobileHelper.class);
        }  catch (RuntimeException ignored) {
        }
        ProjectInfo projectInfo = new ProjectInfo(project);
        File defaultConfig = new File(project.getDefaultConfigFile());
        File selectedConfig = (configuration == null) ? null : asFile(project, configuration);
        File settingsDir = new File(project.getProjectDir(), ".settings");
        File activeConfig;
        List<File> dependencies = new ArrayList<File>();
        try {
            if (mobileHelper != null)
                mobileHelper.setMobileContext(project, selectedConfig);

            // Default, active and selected configs are scanned in that order; a config already
            // collected is not parsed again.
            gatherDependentFiles(defaultConfig, projectInfo, dependencies);
            gatherDependentConfigFiles(defaultConfig, projectInfo, dependencies);

            activeConfig = new File(project.getActiveConfig().getLocation());
            gatherDependentFiles(activeConfig, projectInfo, dependencies);
            gatherDependentConfigFiles(activeConfig, projectInfo, dependencies);

            if (configuration != null) {
                gatherDependentFiles(selectedConfig, projectInfo, dependencies);
                gatherDependentConfigFiles(selectedConfig, projectInfo, dependencies);
            }

            if (file != null)
                gatherDependentFiles(file, projectInfo, dependencies);

            if (settingsDir.isDirectory())
                processFileReference(settingsDir, null, false, projectInfo, dependencies, false);

            // In-memory files resolve {{LISA_TC_PATH}} against their asset folder under the
            // project root, e.g. "Tests/a.tst" uses root/Tests.
            for (Map.Entry<String, IWriteXML> entry : inMemoryFiles.entrySet()) {
                String name = entry.getKey();
                IWriteXML inMemoryFile = entry.getValue();
                int p = name.lastIndexOf('/');
                String parentPath = (p < 0) ? "" : name.substring(0, p);
                gatherDependentFiles(inMemoryFile, projectInfo, projectInfo.getProjectRoot() + File.separator + parentPath, dependencies);
            }

            try {
                Properties siteProps = SiteProperties.getSiteProperties();
                StringWriter sw = new StringWriter();
                if (siteProps != null){
                    siteProps.store(sw, null);
                    // Site properties are serialised and scanned as text for references; with no
                    // primary file their TC paths resolve against an empty parent.
                    gatherDependentFiles(sw.toString(), projectInfo, (file!= null) ? file.getParent() : "", dependencies);
                }
            } catch (IOException e) {
                log.error("unable to load site.properties",e);
            }
        } finally {
            if (mobileHelper !=null)
                mobileHelper.clearMobileContext();
        }

        return(dependencies);
    }

    /**
     * Gather dependent files.
     *
     * @param file the file
     * @param projectInfo the projectInfo
     * @param dependencies the dependencies
     */
    private static void gatherDependentFiles(File file, ProjectInfo projectInfo, List<File> dependencies) {
        // Adding the file before parsing it stops cycles: two files that reference each other are
        // each parsed once.
        if (dependencies.contains(file))
            return; // don't re-parse

        dependencies.add(file);

        try (FileInputStream in = new FileInputStream(file)) {
            gatherDependentFiles(asCharSequence(in), projectInfo, file.getParent(), dependencies);
        } catch (Throwable th) {
            log.warn("Failed to scan " + file + " for dependent files", th);
        }
    }

    /**
     * Gather dependent config files.
     *
     * @param file a file
     * @param projectInfo the projectInfo
     * @param dependencies the dependencies
     */
    private static void gatherDependentConfigFiles(File file, ProjectInfo projectInfo, List<File> dependencies) {
        File assetDir = AssetUtils.getAssetDirForConfig(file);

        if(assetDir.exists()){
            processFileReference(assetDir, null, false, projectInfo, dependencies, false);
        }
    }

    /**
     * Returns the UTF-8 decoded contents of the provided open input stream.
     * Does not close the provided input stream
     *
     * @param in the open input stream to read
     * @return the string contents of the provided stream
     * @throws IOException Signals that an I/O exception has occurred
     */
    private static CharSequence asCharSequence(FileInputStream in) throws IOException {
        FileChannel channel = in.getChannel();
        // The whole file is memory-mapped; the cast to int means a file of 2 GB or more gets a
        // wrong size, and decoding fails on bytes that are not valid UTF-8.
        ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0L, (int) channel.size());
        return Charset.forName("UTF-8").newDecoder().decode(buffer);
    }

    /**
     * Gather dependent files.
     *
     * @param file a file
     * @param projectInfo the projectInfo
     * @param parentPath parentPath
     * @param dependencies the dependencies
     */
    private static void gatherDependentFiles(IWriteXML file, ProjectInfo projectInfo, String parentPath, List<File> dependencies) {
        try{
            gatherDependentFiles(asCharSequence(file), projectInfo, parentPath, dependencies);
        }
        catch (Throwable th){
            // Any failure writing or scanning an in-memory file is printed and ignored so the rest
            // of the archive is still built.
            th.printStackTrace();
        }
    }

    /**
     * Gather dependent files in the given file.
     *
     * @param sequence a sequence with file references
     * @param projectInfo the projectInfo
     * @param parentPath parentPath
     * @param dependencies the dependencies
     */
    private static void gatherDependentFiles(CharSequence sequence, ProjectInfo projectInfo, String parentPath, List<File> dependencies) {
        List<String> subs = getSubprocessEntries(sequence);
        List<String> refs = findFileReferences(sequence);
        List<String> dirTreeFiles = getDirTreeSuiteEntries(sequence);
        dirTreeFiles.addAll(getDirTreeDataSetEntries(sequence));
        List<String[]> dirOrDirTreeFiles = getDirOrDirTreeSuiteEntries(sequence, projectInfo.getProject());


        try {
            MobileHelper mobileHelper = ModuleUtils.getModuleHelper(MobileHelper.class);
            mobileHelper.gatherDependentAppFiles(projectInfo.getProject().getProjectDir(), sequence, dependencies);
        }
        catch (RuntimeException ignored) {
        }

        for (String ref : refs) {
            boolean takeEntireDirectoryTree = dirTreeFiles.contains(ref);
            boolean isSubprocess = subs.contains(ref);
            ProjectInfo currentProjectInfo = projectInfo;
            String filespec = null;

            // Suite directory entries pair up with references in document order; only the head of
            // the list is compared, and it is removed once used so a later reference to the same
            // path is matched against the next entry.
            if (!dirOrDirTreeFiles.isEmpty()){
                if (dirOrDirTreeFiles.size() > 0) {
                    String[] values = dirOrDirTreeFiles.get(0);
                    if (ref.equals(values[0])) {
                        filespec = values[1];
                        dirOrDirTreeFiles.remove(0); // so that if the same file is used as 
                        // a different method to parse the files, it will proceed correctly.
                    }
                }
            }

            // {{LISA_TC_PATH}} and {{LISA_TC_URL}} resolve against the directory of the file that
            // holds the reference, not the project root.
            if (ref.startsWith(LISA_TC_URL)) ref = parentPath + ref.substring(LISA_TC_URL.length());
            else if (ref.startsWith(LISA_TC_PATH)) ref = parentPath + ref.substring(LISA_TC_PATH.length());
            else if (ref.startsWith("{{LISA_PROJ_ROOT}}")) { ref = ProjectManager.convertPropertyStringToPath(ref, projectInfo.getProjectRoot()); }
            else if (ref.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) { ref = ProjectManager.convertPropertyStringToPath(ref, projectInfo.getProjectRoot());}
            else if (ref.startsWith("{{LISA_PROJ_PATH}}")) ref = projectInfo.getProjectPath() + ref.substring("{{LISA_PROJ_PATH}}".length());
            else if (ref.startsWith("{{LISA_RELATIVE_PROJ_PATH}}")) ref = projectInfo.getProjectPath() + ref.substring("{{LISA_RELATIVE_PROJ_PATH}}".length());
            else if (ref.startsWith("{{LISA_PROJ_URL}}")) ref = projectInfo.getProjectURL() + ref.substring("{{LISA_PROJ_URL}}".length());
            else if (ref.startsWith("{{LISA_RELATIVE_PROJ_URL}}")) ref = projectInfo.getProjectURL() + ref.substring("{{LISA_RELATIVE_PROJ_URL}}".length());

            // A trailing property, as in data/{{FILE}}, cannot be resolved here, so the reference
            // is cut back to its fixed prefix and the whole tree under it is taken.
            if (ref.trim().endsWith("}}") && ref.contains("{{")) {
                log.debug("stripping ending from " + ref);
                ref = ref.substring(0, ref.lastIndexOf("{{"));
                takeEntireDirectoryTree = true;
                log.debug("                   to " + ref);
            }

            // A property in the middle, as in a/{{X}}/b.txt, cuts the reference at the first {{;
            // if that prefix does not end in a separator it is trimmed back to the last one, e.g.
            // a/pre{{X}} becomes a.
            if (ref.contains("{{") && ref.substring(ref.indexOf("{{")).contains("}}")) {
                log.debug("stripping middle and end from " + ref);
                ref = ref.substring(0, ref.indexOf("{{"));
                if (!ref.endsWith("/") && !ref.endsWith("\\")) {
                    log.debug(" [" + ref + "] does not end with \\ or /, so remove the extra characters.");

                    String replaceWith = "/";
                    int endIndex = ref.lastIndexOf(replaceWith);// look for / first
                    if (endIndex > 0) {
                        ref = ref.substring(0, endIndex);
                    } else { // then try \
                        replaceWith = "\\";
                        endIndex = ref.lastIndexOf(replaceWith);// look for \
                        // With no separator the reference names no folder and is skipped.
                        if (endIndex < 0) continue;
                        ref = ref.substring(0, endIndex);
                    }
                }
                takeEntireDirectoryTree = true;
                log.debug("                           to " + ref);
            }

            if (ref.trim().endsWith("*")) {
                log.debug("stripping * wildcardmiddle from " + ref);
                // The index comes from the untrimmed ref but is applied to the trimmed one;
                // leading spaces shift the cut.
                ref = ref.trim().substring(0, ref.lastIndexOf("*"));
                takeEntireDirectoryTree = true;//  because it's implied within this code take the whole tree
                log.debug("                             to " + ref);
            }
            if (isSubprocess){
                // A subprocess in another project also needs that project's lisa.project
                // and configurations in the MAR; processFileReference() below adds the
                // subprocess file itself.
                String rootPath = ProjectManager.getProjectRoot(ref);
                if (rootPath != null) {
                    File projRoot = new File(rootPath);
                    try {
                        String projRootPath = projRoot.getCanonicalPath();
                        // The comparison ignores case and uses the canonical path, so the same
                        // project reached by a differently written path is not treated as another
                        // project.
                        if (projRootPath != null && !projRootPath.equalsIgnoreCase(projectInfo.getProjectRoot())) {

                            // Files found from here on are made relative to the subprocess
                            // project, so its lisa.project and configs land in the archive under
                            // that project.
                            currentProjectInfo = new ProjectInfo(new File(projRootPath).getAbsolutePath());

                            // we need to do the following so that the project is also added to the MAR
                            File file = new File(projRootPath, "lisa.project");
                            if (file.exists()){
                                if (!dependencies.contains(file)) {
                                    dependencies.add(file);
                                }
                            }

                            // next, we'll add its default config
                            Project subprocProj = currentProjectInfo.getProject();
                            File defaultConfig = new File(subprocProj.getDefaultConfigFile());
                            gatherDependentFiles(defaultConfig, currentProjectInfo, dependencies);
                            gatherDependentConfigFiles(defaultConfig, currentProjectInfo, dependencies);

                            // next, we'll add its active config
                            File activeConfig = new File(subprocProj.getActiveConfig().getLocation());
                            gatherDependentFiles(activeConfig, currentProjectInfo, dependencies);
                            gatherDependentConfigFiles(activeConfig, currentProjectInfo, dependencies);

                        }
                    } catch (IOException e) {
                        log.warn("Failed to get subprocess project path " + e);
                    }
                }
            }

            // An empty or null filespec means no filter; otherwise filespec is compiled as a
            // regular expression and a bad pattern throws PatternSyntaxException out of this
            // method.
            Pattern pattern = StrUtil.isEmpty(filespec) ? null : Pattern.compile(filespec);
            boolean SuiteEntrySuffix = SuiteEntry.isStringSuffixAsTstOrMar(filespec);
            processFileReference(new File(ref), pattern,SuiteEntrySuffix, currentProjectInfo, dependencies, takeEntireDirectoryTree);
        }
    }

    /**
     * Returns the XML of the given object as a character sequence.
     *
     * @param in the object to write
     * @return the XML contents of the provided object
     * @throws IOException Signals that an I/O exception has occurred
     */
    private static CharSequence asCharSequence(IWriteXML in) throws IOException {
        // Optimized case, just grab the XML off the XMLString
        // and return it directly as the char sequence
        if(in instanceof XMLString){
            // An XMLString already holds its XML, so it is returned without writing it out again.
            return ((XMLString) in).getXml();
        }
        else{
            StreamHelp.BufferWriter writer = new StreamHelp.BufferWriter(8192, null);
            in.writeXML(writer.getPW());
            return writer.close();
        }
    }

    /**
     * Process file.
     *
     * @param dependent the dependent
     * @param pattern, the dependent could be a directory and hence the MAR may need specific
     * types of files and it wastes space to put every single file in the MAR match a pattern.
     * @param SuiteEntrySuffix TRUE if DirTree Suite entry suffix was * except for mar
     * @param projectInfo the projectInfo
     * @param dependencies, the dependent could be a directory and not a file reference.
     * @param takeEntireDirectoryTree TRUE if we should take the entire directory tree.
     */
    private static void processFileReference(File dependent,Pattern pattern , boolean SuiteEntrySuffix,
    		ProjectInfo projectInfo,
            List<File> dependencies, boolean takeEntireDirectoryTree) {
        if (log.isDebugEnabled()) log.debug("Processing file '" + dependent + "'");
         // Mobile app bundles are directories that must be archived whole, so their tree is always
         // taken.
         if (dependent.toString().endsWith(".app") || dependent.toString().endsWith(".ipa")) {
                log.debug(dependent + " will gather everything");
                takeEntireDirectoryTree = true;
        }
        // The canonical form is used so the same file reached through different paths compares
        // equal in the dependency list; the absolute form is the fallback.
        try {
            dependent = dependent.getCanonicalFile();
        } catch (IOException ioe) {
            dependent = dependent.getAbsoluteFile();
        }
        if (dependent.isDirectory()) {
            // The directory itself is stored so it becomes a zip directory entry even when no
            // child matches the pattern.
            storeDependentFile(dependent, projectInfo, dependencies);
            // Files directly in the directory are filtered by the pattern; subdirectories are only
            // entered when the whole tree is wanted.
            for (File child : dependent.listFiles()) {
                if(child.isFile())
                {
                	String name= child.getName();
                    if(SuiteEntry.isFileTypeMatchRegex(pattern, SuiteEntrySuffix,name))
                    	storeDependentFile(child, projectInfo, dependencies);
                }
                else if(takeEntireDirectoryTree)
                {
                    processFileReference(child, pattern, SuiteEntrySuffix, projectInfo, dependencies, takeEntireDirectoryTree);
                }
            }
        } else if (dependent.isFile())
        {
            storeDependentFile(dependent, projectInfo, dependencies);
        } else {
        	        // If the directory doesn't exist, but the parent actually does...
                if (!dependent.exists()) {
                    if (dependent.getParentFile() != null && dependent.getParentFile().exists()) {
                        storeDependentFile(dependent.getParentFile(), projectInfo, dependencies);
                    }
                }
                if (log.isDebugEnabled())
                {
                    log.debug("Skipping addition of non-existent file reference " + dependent);
                }
        }
    }


    /**
     * Finds the refs.
     *
     * @param sequence containing asset reference
     * @return list of string of asset references found in the sequence
     */
    private static List<String> findFileReferences(CharSequence sequence) {
        List<String> result = new ArrayList<String>();
        int max = sequence.length() - 1;
        int start = -1;

        // The scan stops one short of the end so charAt(loop + 1) stays in range; a reference
        // still open at the end is closed after the loop with the full length.
        for (int loop = 0; loop < max; loop++) {
            if (start >= 0) {
                // A reference ends at the first ender found, so a path such as
                // {{LISA_PROJ_PATH}}/a,b.txt is cut at the comma and becomes {{LISA_PROJ_PATH}}/a.
                if (matches(sequence, loop, ENDERS, LONGEST_ENDER)) {
                    result.add(grabFileReference(sequence, start, loop));
                    start = -1;
                }
            } else if (sequence.charAt(loop) == '{' &&
                sequence.charAt(loop + 1) == '{' && matches(sequence, loop, STARTERS, LONGEST_STARTER)) {
                start = loop;
            }
        }

        // A reference that runs to the end of the sequence is still taken, ending at
        // sequence.length().
        if (start >= 0) result.add(grabFileReference(sequence, start, sequence.length()));

        return(result);
    }

    /**
     * Gets all the subprocess file names.
     *
     * @param sequence containing asset reference
     * @return list of subprocess asset names
     */
    private static List<String> getSubprocessEntries(CharSequence sequence) {
        List<String> fileReferences = new ArrayList<String>();
        if(sequence == null){
            return fileReferences;
        }
        String stringSequence = sequence.toString();

        // Documents without a subprocess element skip XML parsing; the check ignores case but the
        // element lookup uses "Subprocess" exactly.
        if(!StringUtils.containsIgnoreCase(stringSequence, "<subprocess>")) {
            return fileReferences;
        }

        try
        {
            Document subprocessDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
            NodeList nList = subprocessDoc.getElementsByTagName(SUBPROCESS_TAG);

            for (int x=0; x < nList.getLength(); x++) {
                Node node = nList.item(x);
                String subprocessName = node.getTextContent();
                if(subprocessName != null){
                    fileReferences.add(subprocessName);
                }
            }
        }
        catch (IOException | SAXException e){
            log.warn("Failed to parse subprocess file " + e);
        }
        return fileReferences;
    }

    /**
     * Gets all the Suite file names that have Directory Tree type entries.
     *
     * @param sequence containing asset reference
     * @return list of directory tree suite entry asset names
     */
    private static List<String> getDirTreeSuiteEntries(CharSequence sequence) {
        List<String> fileReferences = new ArrayList<String>();
        if(sequence == null){
            return fileReferences;
        }
        String stringSequence = sequence.toString();

        // A cheap text check avoids parsing every file as a suite.
        if(!StringUtils.containsIgnoreCase(stringSequence, "<Suite>")) {
            return fileReferences;
        }

        try
        {
            Document suiteDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
            SuiteInfo suiteInfo = new SuiteInfo(suiteDoc);
            List<SuiteEntry> suiteEntries = suiteInfo.getEntries();

            if(suiteEntries != null){
                for(SuiteEntry suiteEntry : suiteEntries){
                    if(suiteEntry.isTypeDirTree()){
                            fileReferences.add(suiteEntry.getSpec());
                    }
                }
            }
        }
        catch (IOException | SAXException | TestDefException e){
            // Consuming exception -- allowing this to fail as sometimes the sequence mentions <Suite>
            // without being a suite
            log.info("Failed to parse suite file, but it's possible that the charsequence had <Suite> in it, but doesn't represent a suite: " + e);
        }
        return fileReferences;
    }

    /**
     * Gets all the Suite file names that have Directory or
     * Directory Tree type entries.
     *
     * @param sequence containing asset reference
     * @param project
     * @return list of string array of suite information (each string array contains file, filter)
     */
    private static List<String[]> getDirOrDirTreeSuiteEntries(CharSequence sequence, Project project) {
        List<String[]> fileReferences = new ArrayList<String[]>();
        if(sequence == null){
            return fileReferences;
        }
        String stringSequence = sequence.toString();

        if(!StringUtils.containsIgnoreCase(stringSequence, "<Suite>")) {
            return fileReferences;
        }

        try
        {
            Document suiteDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
            SuiteInfo suiteInfo = new SuiteInfo(suiteDoc);
            // Project config properties are loaded into the launch state so {{...}} in file specs
            // can be expanded below.
            suiteInfo.addProjectConfigPropsToLaunchState(project);

            List<SuiteEntry> suiteEntries = suiteInfo.getEntries();

            if(suiteEntries != null){
                for(SuiteEntry suiteEntry : suiteEntries){
                    if (suiteEntry.isTypeDir() || suiteEntry.isTypeDirTree()){
                        String value = TestExec.parseInState(suiteEntry.getFileSpec(), suiteInfo.getLaunchState());

                        if (!StrUtil.isEmpty(value)) {
                            // check for {{..}}'s that missed the parsing phase..
                            if (value.contains("{{") && value.contains("}}")) {
                                log.error("Failed to resolve regular expression for property : " + value);
                            }
                        }
                        
                        String[] values = new String[2];
                        values[0] = suiteEntry.getSpec();
                        values[1] = value;
                        
                        fileReferences.add(values);
                    }
                }
            }
        }
        catch (IOException | SAXException | TestDefException e){
            // Consuming exception -- allowing this to fail as sometimes the sequence mentions <Suite>
            // without being a suite
            log.info("Failed to parse suite file, but it's possible that the charsequence had <Suite> in it, but doesn't represent a suite: " + e);
        }
        return fileReferences;
    }
    
    /**
     * Gets all the Dataset filenames that have directory tree type entries.
     *
     * @param sequence containing asset reference
     * @return list of directory tree dataset asset names
     */
    private static List<String> getDirTreeDataSetEntries(CharSequence sequence){
        List<String> fileReferences = new ArrayList<String>();
        // Under 50 characters the header cannot be taken, and substring below would throw.
        if(sequence == null || sequence.length() < TC_FILE_MIN_LENGTH){
            // Undersized files won't be valid TST or VSM files, so don't even try to parse them, if they are tests.
            return fileReferences;
        }
        String stringSequence = sequence.toString();

        // Only the first 50 characters are searched, so a root element placed later is not
        // recognised.
        String header = stringSequence.substring(0, TC_FILE_MIN_LENGTH);  // most likely is at <TestCase or VsModel directly after the xml header
        if(!(header.contains("<TestCase") || header.contains("<VSModel"))){
            // Not a test or a vsm file, so don't use this to search for dependencies
            return fileReferences;
        }

        try {
            ChildTextContext childTextContext = new ChildTextContext(new String[] { "file-dirPath", "includeSubDirs" } );
            Map<String, String> attrToMatch = new HashMap<String, String>();
            attrToMatch.put("type", "com.obvelor.lisa.test.DirectoryFilesDataSet");

            ForwardingContext dataSetContext = new ForwardingContext("DataSet", attrToMatch, childTextContext);
            DocumentParser parser = new DocumentParser();
            parser.parse(new StringReader(stringSequence), dataSetContext);

            List<String> dirPathList = childTextContext.getTexts("file-dirPath");
            List<String> subDirsList = childTextContext.getTexts("includeSubDirs");

            // The two text lists are paired by index; a dataset missing its dirPath would shift
            // the pairing and can throw IndexOutOfBoundsException.
            for(int i = 0; i < subDirsList.size(); i++){
                // If includeSubDirs was true, add the file to the archive
                if(Boolean.parseBoolean(subDirsList.get(i))){
                    fileReferences.add(dirPathList.get(i));
                }
            }

        } catch (SAXException e) { // The stringSequence was not well-formed XML if we get a parse exception
            log.debug("Tried to parse a file that wasn't XML", e);
        } catch (ParserConfigurationException | IOException e) {
            log.warn("Problem attempting to parse test case while building MAR file", e);
        }

        return fileReferences;
    }

    /**
     * String matches.
     *
     * @param sequence the sequence
     * @param offset the offset
     * @param strings the strings
     * @param maxLen the max length
     * @return true, if successful
     */
    private static boolean matches(CharSequence sequence, int offset, String[] strings, int maxLen) {
        // The window is capped at maxLen characters, or fewer near the end of the sequence, so
        // only a prefix as long as the longest candidate is compared.
        int end = StrictMath.min(offset + maxLen, sequence.length());
        String test = sequence.subSequence(offset, end).toString();

        for (String string : strings) {
            if (test.startsWith(string)) return (true);
        }

        return (false);
    }

    /**
     * Parse filenames from sequence.
     *
     * @param sequence the sequence
     * @param start the start
     * @param end the end
     * @return the string
     */
    private static String grabFileReference(CharSequence sequence, int start, int end) {
        String name = sequence.subSequence(start, end).toString().trim();

        // URL decoding is applied only when a '%' is present, so a plain name containing '+' keeps
        // its plus sign; a failed decode keeps the raw name.
        int p = name.indexOf('%');
        if (p >= 0) {
            try
            {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Throwable th) {
                log.info("Failed to decode " + name, th);
            }
        }

        // XML entity decoding runs after URL decoding, so a name is URL-decoded first and then
        // XML-unescaped.
        name = XMLUtils.decodeString(name);

        return (name);
    }

    /**
     * Store a dependent file with we believe is part of the given AssetReference.
     *
     * @param file the file
     * @param projectInfo the projectInfo
     * @param dependencies the dependencies
     */
    private static void storeDependentFile(File file, ProjectInfo projectInfo, List<File> dependencies) {
        String name = file.getName().toLowerCase();
        
        // if it doesn't start with the project root, we will have to appropriately strip path pieces...

        file = FileHelper.getRelativePath(file, new File(projectInfo.getProjectRoot()), 1);
        
        String projectRoot = projectInfo.getProjectRoot();
        // This is a plain prefix test, so a sibling folder whose name starts with the project
        // folder name also passes.
        if (!file.getAbsolutePath().startsWith(projectRoot)) {
            log.warn("The file " + file + " does not belong to the " + projectInfo + " project and will be skipped.");
            log.warn("   comparing " + projectRoot + " to " + file.getAbsolutePath());
            return;
        }

        // Files ending .rsp are never added, even when referenced directly.
        if (!name.endsWith(".rsp")) { // never add .rsp files
            if (name.endsWith(".mari")) {
                gatherMARInfoDependencies(file, projectInfo, dependencies);
            } else if (!name.endsWith(".tst") && !name.endsWith(".vsm") &&
               !name.endsWith(".ste") && !name.endsWith(".xml") && !name.endsWith(".vsi")) {
                if (!dependencies.contains(file)) {
                    dependencies.add(file);
                    // Only a JSON file added for the first time is scanned for Selenium script
                    // dependencies.
                    if (name.endsWith(".json")) {
                        gatherSeleniumJSONDependencies(file, projectInfo, dependencies);
                    }
                }
            } else {
                gatherDependentFiles(file, projectInfo, dependencies);
            }
        }
    }

    /**
     * Gather the dependent files as defined by the MAR parameters list.
     *
     * @param file the file
     * @param projectInfo the projectInfo
     * @param dependencies the dependencies
     */
    private static void gatherMARInfoDependencies(File file, ProjectInfo projectInfo, List<File> dependencies) {
        // As with gatherDependentFiles, the .mari file is recorded before loading so a cycle
        // through its parameters ends here.
        if (dependencies.contains(file)) return; // don't re-parse

        dependencies.add(file);

        Iterable<Parameter> parameters = null;
        List<String> extras = null;
        
        try {
            // Any failure loading the .mari leaves parameters and extras null, so only the .mari
            // file itself is kept.
            ModelArchiveInfo marInfo = ModelArchiveInfo.load(file);
            parameters = marInfo.getDeploymentParameters();
            extras = marInfo.getExtraFileNames();
        } catch (Throwable th){
            log.warn("Unable to load MAR info file " + file.getAbsolutePath(), th);
        }

        if (parameters !=null) {
            for (Parameter parameter : parameters) {
                // Parameter values are taken as project-relative asset names; values that are not
                // existing files, such as plain settings, are skipped by isFile().
                File child = new File(asFileName(projectInfo.getProjectRoot(), parameter.getValue()));
                if (child.isFile()) {
                    storeDependentFile(child, projectInfo, dependencies);
                }
            }
        }
        
        if (extras != null) {
            for (String extra : extras) {
                File child = new File(asFileName(projectInfo.getProjectRoot(), extra));
                if (child.isFile()) {
                    storeDependentFile(child, projectInfo, dependencies);
                }
            }
        }
    }

    /**
     * Gather the dependent files for an SS script.
     *
     * @param file the script file
     * @param projectInfo the projectInfo
     * @param dependencies the dependencies
     */
    private static void gatherSeleniumJSONDependencies(File file, ProjectInfo projectInfo, List<File> dependencies) {
        
        String jsonContent;
        
        try {
            jsonContent = readSeleniumJSON(file);
         
            JSONObject scriptO;
            try {
                scriptO = new JSONObject(new JSONTokener(jsonContent));
            } catch (JSONException e) {
                // simple test file with no dependency info?
                return;
            }
            if (! (scriptO.has("type") && scriptO.has("scripts"))) {
                // Nothing much to hope for here, i guess
                return;
            }
            
            String type = scriptO.getString("type");
            
            // Only suite files have any chance of a dependent file. For now
            if (!type.equals("suite")) return; 
            
            JSONArray scriptLocations = scriptO.getJSONArray("scripts");
            
            for (int i=0; i<scriptLocations.length(); i++) {
                JSONObject script = scriptLocations.getJSONObject(i);
                
                if (!script.has("path")) continue;
                
                String path = script.getString("path");
                if (StrUtil.isEmpty(path)) continue;
                
                if (path.startsWith("{{LISA_PROJ_ROOT}}") || path.startsWith("{{LISA_RELATIVE_PROJ_ROOT}}")) {
                    path = ProjectManager.convertPropertyStringToPath(path, projectInfo.getProjectRoot());
                }
                
                // A path with a separator that lies outside the project root is skipped; a relative
                // path is resolved next to the script file.
                File child = isFullPath(path) ? new File(path) : new File(file.getParentFile(), path);
                if ((path.contains("/") || path.contains("\\")) && 
                    (projectInfo.getProjectRoot() == null || !child.toPath().normalize().toString().startsWith(projectInfo.getProjectRoot()))) {
                    // outside of the project
                    continue;
                }
                
                if (child.isFile()) dependencies.add(child);
            }
            
            return;
            
        } catch (FileNotFoundException e) {
            log.warn("Cannot find script file " + file.getAbsolutePath(), e);
            return;
        } catch (IOException e) {
            log.warn("Error accessing script file : " + file.getAbsolutePath(), e);
            return;
        }  catch (JSONException e) {
            log.warn("Error parsing script file : " + file.getAbsolutePath(), e);
            return;
        }
        
    }
    
    public static boolean isFullPath(String s) {
        
        // Strings of two characters or fewer are never full paths, so "C:" or "/a" return false.
        if (s.length() <= 2) return false;
        
        // A drive letter, a leading slash or a UNC prefix of two backslashes counts as a full
        // path.
        if (s.charAt(1) == ':' || s.charAt(0) == '/' || (s.charAt(0) == '\\' && s.charAt(1) == '\\'))
            return true;
        
        return false;
    }
    
    public static String readSeleniumJSON(File file) throws IOException{

        BufferedReader br = null;
        
        try{

            br = new BufferedReader(new FileReader(file));    
            String jsonContent;       

            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }

            jsonContent = sb.toString();
            
            // Text before the first '{' is dropped so a prefix before the JSON object does not
            // break parsing; lines are joined without line breaks.
            if (jsonContent.indexOf('{')>0) {
                jsonContent = jsonContent.substring(jsonContent.indexOf('{'));
            }   
            return jsonContent;
        } finally {
            try {
                if (br != null) {br.close(); } }catch (IOException e) {
                log.warn("Error closing JSON script file : "+ file.getAbsolutePath(), e);
            }}    }

    /**
     * Write assets to zip.
     *
     * @param project the project
     * @param auditInfo the auditInformation
     * @param marInfo the marInfo
     * @param files the files to write
     * @return the byte[]
     */
    static byte[] createArchive(Project project, ModelArchiveAuditInfo auditInfo, ModelArchiveInfo marInfo, List<File> files) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 64);
        ZipOutputStream out = new ZipOutputStream(baos);
        // The list passed in is sorted in place.
        Collections.sort(files);
        Set<File> written = new HashSet<File>();

        try {
            // Audit info and in-memory files go first, so disk files with the same name would be
            // written as duplicate entries and make putNextEntry throw ZipException.
            writeAuditInfo(out, auditInfo);
            writeMARInfo(out, marInfo);

            for (File file : files) {
                boolean skip = false;
                // Stored audit and info files are skipped because fresh ones are written from
                // auditInfo and marInfo.
                skip = skip || file.getName().endsWith(".maraudit"); // obviously, this should not be included in the MAR! ;-)
                skip = skip || file.getName().endsWith(".marinfo"); // likewise

                if (skip) continue;

                // A missing file is only logged; writeFile then fails opening it and the whole
                // archive fails with RuntimeException.
                if(!file.exists()){
                    log.error("Missing File: " + file);
                }

                if (!written.contains(file)) {
                    writeFile(out, project, file);
                    written.add(file);
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get(
                    "autogen.model.mar.ModelArchiveUtils.str.3"), ioe);
        } finally {
            try {
                out.close();
            } catch (IOException ioe) {
                throw new RuntimeException(ModuleCore.resources.get(
                        "autogen.model.mar.ModelArchiveUtils.str.4"), ioe);
            }
        }

        return(baos.toByteArray());
    }

    /**
     * Write the ModelArchiveAuditInfo to the ZipOutputStream.
     *
     * @param zos a zip output stream
     * @param auditInfo the auditInfo
     * @throws IOException Signals that an I/O exception has occurred
     */
    private static void writeAuditInfo(ZipOutputStream zos, ModelArchiveAuditInfo auditInfo) throws IOException {
        ZipEntry entry = new ZipEntry(".maraudit");
        zos.putNextEntry(entry);
        // The writer is flushed but not closed, since closing it would close the zip stream.
        PrintWriter out = new PrintWriter(zos);
        auditInfo.writeXML(out);
        out.flush();
    }

    /**
     * Write MAR assets out to zip.
     *
     * @param zos the zos
     * @param marInfo the marInfo
     * @throws IOException Signals that an I/O exception has occurred
     */
    private static void writeMARInfo(ZipOutputStream zos, ModelArchiveInfo marInfo) throws IOException {
        for (String asset : marInfo.getInMemoryFiles().keySet()) {
            IWriteXML thing = marInfo.getInMemoryFiles().get(asset);

            ZipEntry entry = new ZipEntry(asset);
            zos.putNextEntry(entry);
            write(zos, thing);
        }
    }

    /**
     * Write IWriteXML to the zip outpustream
     *
     * @param zos the zip outputstream
     * @param thing the thing to be written, must implement IWriteXML.
     */
    private static void write(ZipOutputStream zos, IWriteXML thing) {
        // close() is disabled so the XML writer cannot close the zip stream before later entries
        // are added.
        PrintWriter out = new PrintWriter(zos) { public void close() { /* don't allow */  } };
        thing.writeXML(out);
        out.flush();
    }

    /**
     * Simple write of inputStream.  Closes the inputStream.
     *
     * @param zos the outputstream
     * @param is the inputstream
     */
    private static void write(ZipOutputStream zos, InputStream is) {
        byte[] buffer = new byte[4096];
        try{
            int count;
            while ((count = is.read(buffer)) >= 0) {
                if (count > 0) zos.write(buffer, 0, count);
            }
        }
        catch(IOException ioe){
            throw new UncheckedIOException("Error writing from inputStream", ioe);
        }
        finally{
            try {
                is.close();
            } catch (IOException ignore) {
                //nothign to do here...
            }
        }
    }

     /**
     * Write file.
     *
     * @param zos the zos
     * @param project the project
     * @param file the file
     * @throws IOException Signals that an I/O exception has occurred
     */
    private static void writeFile(ZipOutputStream zos, Project project, File file) throws IOException {
        String asset;
        try {
            // Entry names are relative to the parent of the project folder, so each begins with
            // the project folder name and files from several projects can share one archive.
            asset = asAsset(project.getProjectDir().getParentFile().getAbsolutePath(), file.getCanonicalPath(), false);
        } catch (IllegalArgumentException iae) {
            log.warn(iae.getMessage() + "\nThe file is being ignored.");
            return;
        }
        // Zip marks directory entries by a trailing slash.
        if (file.isDirectory() && !asset.endsWith("/")) asset += "/";

        if (log.isDebugEnabled()) log.debug("Adding " + asset + " to " + project.getName());

        ZipEntry entry = new ZipEntry(asset);
        zos.putNextEntry(entry);

        if (!file.isDirectory()) {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                copy(in, zos);
            }
        }
    }

    /**
     * Retrieve the entry names from the MAR ZIP archive
     *
     * @param archive the byte[] that is the archive itself
     * @return an array of entry names, or an array of length zero if none found
     */
    static String[] getEntryNames(byte[] archive){
        List<String> work = new ArrayList<String>();

        ByteArrayInputStream bais = new ByteArrayInputStream(archive);
        ZipInputStream in = new ZipInputStream(bais);
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                work.add(entry.getName());
            }
        } catch (IOException ignore){ /* nothing to do here */
        } finally {
            StreamHelp.close(in);
        }

        String[] result = new String[work.size()];
        work.toArray(result);
        return result;
    }

    /**
     * Opens the provided entryName for read from a zip archive in memory
     * Note: The provided ZipInputStream must be closed by calling StreamHelp.close(stream)
     *
     * @param archive the byte[] containing the archive data
     * @param entryName the name of the entry to open
     * @return the open ZipInputStream, or null if an error occurred
     */
    static InputStream openEntry(byte[] archive, String entryName) {
        ByteArrayInputStream bais = new ByteArrayInputStream(archive);
        ZipInputStream in = new ZipInputStream(bais);
        boolean ok = false;

        // Zip entry names always use '/', so a local separator is converted before comparing.
        if (File.separatorChar != '/') entryName = entryName.replace(File.separator, "/");

        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.getName().equals(entryName)) {
                    ok = true;
                    // ok stops the finally block closing the stream, which is left positioned at
                    // the entry's data for the caller.
                    return in;
                }
            }

            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            if (!ok) StreamHelp.close(in);
        }
    }

    /**
     * Adds or replaces a file into a given archive
     * 
     * @param archive the archive to add the file into
     * @param entryName the name of the entry to be added to the zip file
     * @param file the file to add
     * @return the new archive byte[] well include the entryName/file or null if any error is encountered
     */
    static byte[] addOrReplaceEntry(byte[] archive, String entryName, IWriteXML file) {
        return addOrReplaceEntry(archive, entryName, file, (out, content) -> write(out, (IWriteXML)content));
    }

    /**
     * Adds or replaces a file into a given archive
     * 
     * @param archive the archive to modify
     * @param entryName the name of the file to add to the archive
     * @param is the inputStream contents to write to the file
     * @return the new archive
     */
    static byte[] addOrReplaceEntry(byte[] archive, String entryName, InputStream is){
        return addOrReplaceEntry(archive, entryName, is, (out, content) -> write(out,(InputStream)content));
    }

    /**
     * Adds or replaces a file into a given archive
     *
     * @param <T> the base IWriteXML or InputStream depending on the addOrReplaceEntry method called
     * @param archive the archive to modify
     * @param entryName the name of the file to add to the archive
     * @param newContent the contents to be written to the archive
     * @param writer the strategy for writing the content to the archive
     * @return the new archive
     */
    private static <T> byte[] addOrReplaceEntry(byte[] archive, String entryName, T newContent,
            IZipEntryWriter writer) {
        ByteArrayInputStream bais = new ByteArrayInputStream(archive);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean updatedEntry = false;
        try {
            try (ZipInputStream in = new ZipInputStream(bais);
                 ZipOutputStream out = new ZipOutputStream(baos)) {
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.getName().equals(entryName)) {
                        // put the new entry into the zip
                        out.putNextEntry(new ZipEntry(entry.getName()));
                        writer.write(out, newContent);
                        updatedEntry = true;
                    } else {
                        // put the current state into the zip
                        out.putNextEntry(new ZipEntry(entry));

                        if (!entry.isDirectory()) copy(in, out);
                    }

                    in.closeEntry();
                    out.closeEntry();
                }

                // If no entry had the name, the new content is appended at the end.
                if (!updatedEntry) {
                    ZipEntry newEntry = new ZipEntry(entryName);
                    out.putNextEntry(newEntry);
                    writer.write(out, newContent);
                    out.closeEntry();
                }

            }
        } catch (IOException | UncheckedIOException ioe) {
            log.error("Unable to add/replace entry " + entryName + " in an archive.", ioe);
            // Null signals failure; the input array is left as it was.
            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Extract the archive to a location.
     *
     * @param archive the byte[] that is the archive itself
     * @param directory the directory to extract
     */
    static void unzip(byte[] archive, File directory) {
        if (!directory.isDirectory()) {
            throw new IllegalArgumentException(ModuleCore
                    .resources.get("autogen.model.mar.ModelArchiveUtils.str.5", directory));
        }
        
        String root;

        try{
            root = directory.getCanonicalPath();
        }
        catch( IOException ex ){
            root = directory.getAbsolutePath();
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(archive);
        ZipInputStream in = new ZipInputStream(bais);
        try {
            ZipEntry entry;

            while ((entry = in.getNextEntry()) != null) {
                try{
                    // The entry name is joined to the root with the local separator before the
                    // containment check.
                    File file = new File(asFileName(root, entry.getName()));

                    // entries such as ../../<some asset path> that would land outside the root are skipped
                    if(isValidPath(file, root)){
                        File parent = file.getParentFile();
                        if (!parent.isDirectory()) {
                            if (!parent.mkdirs()) {
                                throw new IOException(ModuleCore
                                      .resources.get("autogen.model.mar.ModelArchiveUtils.str.6", parent));
                            }
                        }
                        if (entry.isDirectory()) {
                            if (!file.mkdirs()) {
                                log.error(ModuleCore
                                        .resources.get("autogen.model.mar.ModelArchiveUtils.str.8", file));
                            }
                        } else {
                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(file);
                                copy(in, out);
                            } finally {
                                StreamHelp.close(out);
                            }
                        }
                    }
                }
                catch ( SecurityException | IOException ignore ){
                    // entries that cannot be extracted are skipped
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException(ModuleCore
                    .resources.get("autogen.model.mar.ModelArchiveUtils.str.7", directory), ioe);
        } finally {
            StreamHelp.close(in);
        }
    }

    /**
     * Returns true if the candidateFile lies within extractionDir by
     * verifying the canonical path representation starts with the
     * extraction directory
     * @param candidateFile the file we will test
     * @param extractionDir the canonical path of the extraction directory
     * @return true if the candidateFile lies within extractionDir
     * @throws IOException on an IO error processing the File instance
     */
    private static boolean isValidPath(File candidateFile, String extractionDir) throws IOException{
        String candidatePath = candidateFile.getCanonicalPath();
        String prefix = extractionDir.endsWith(File.separator) ? extractionDir : extractionDir + File.separator;

        if( candidatePath.equals( extractionDir ) || candidatePath.startsWith( prefix ) ){
            return true;
        }

        return false;
    }    /**
     * Copy the contents of the InputStream to the OutputStream.  Note: only copies;
     * the streams are left open.
     *
     * @param in the in
     * @param out the out
     * @throws IOException Signals that an I/O exception has occurred
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count = 0;

        // A read of zero bytes is allowed and skipped; only -1 ends the copy.
        while ((count = in.read(buffer)) >= 0) {
            if (count > 0) out.write(buffer, 0, count);
        }
    }

    public static ModelArchiveInfoType getMarType(File marFile){
        ModelArchiveInfoType marType = null;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(marFile))) {
            ZipEntry entry;

            while ((entry = zipIn.getNextEntry()) != null) {
                // Only the .marinfo entry is read, and the scan stops once it is found; an archive
                // without one, or any error, gives null.
                if (".marinfo".equals(entry.getName())) {
                    ModelArchiveInfo marInfo = ModelArchiveInfo.readAsXML(zipIn);
                    marType = marInfo.getType();
                    break;
                }
            }
        } catch (Exception e) {
            // an unreadable archive has no type
        }
        return marType;
    }

    /**
     * Prevent external instantiation.
     */
    private ModelArchiveUtils() {
        // prevent external instantiation
    }

    private static class ProjectInfo {

        private Project project;
        private String projectRoot;
        private String projectPath;
        private String projectURL;

        public ProjectInfo(Project project) {
            this.project = project;
            this.projectRoot = LisaDocInfo.calculateProjectRoot(project);
            this.projectPath = LisaDocInfo.calculateProjectPath(projectRoot);
            this.projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
        }

        /**
         * Built from a path only; the Project is loaded on first getProject() call.
         */
        public ProjectInfo(String projectRoot) {
            this.projectRoot = projectRoot;
            this.projectPath = LisaDocInfo.calculateProjectPath(projectRoot);
            this.projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
            this.project = null;
        }

        public Project getProject(){
            if(project == null){
                project = Project.loadProject(new File(projectRoot));
            }
            return project;
        }

        public String getProjectRoot() {
            return projectRoot;
        }

        public String getProjectPath() {
            return projectPath;
        }

        public String getProjectURL() {
            return projectURL;
        }

        @Override
        public String toString(){
            return projectRoot;
        }
    }
}
