/*
 * Holds the descriptor for a model archive: its name, type, project root, optimized flag,
 * deployment parameters, extra file asset names and notes, written and read as XML under a MarInfo
 * root element. Static factories build descriptors for test, suite and virtual service archives.
 * Each factory strips the primary file's extension to get the name, checks that any configuration
 * or staging file lies in the primary file's project, and stores all of them as project-relative
 * asset names in the parameter list. The in-memory file map pairs archive entry names with objects
 * that can write themselves as XML; every instance puts itself there first under ENTRY_NAME. load,
 * readAsXML and fromXML rebuild an instance from a saved descriptor, and writeXML and save produce
 * one.
 */
package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunDocument;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.FileHelper;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

public final class ModelArchiveInfo implements IWriteXML, Serializable {

    private static final long   serialVersionUID = 8390668011536918495L;
    @NonNls
    public static final String  copyrightNotice  = "Copyright 2013 Example Corp.  All rights reserved";
    /**
     * Root element name; writeXML opens and closes the document with it.
     */
    public static final String  DOC_TAG    = "MarInfo";
    /**
     * Child element names; writeXML writes under these names and fromXML looks up the same ones,
     * so a rename must change both sides together.
     */
    private static final String NAME_TAG            = "name";
    private static final String TYPE_TAG            = "type";
    private static final String PROJECT_ROOT_TAG    = "projectRoot";
    private static final String OPTIMIZED_TAG       = "optimized";
    /**
     * Element that wraps the deployment parameter list, read back in fromXML as a ParameterList.
     */
    private static final String PARAMETERS_TAG      = "deployInfo";
    private static final String EXTRA_FILE_TAG      = "extraFile";
    private static final String NOTES_TAG           = "notes";

    /**
     * Keys into the deployment parameter list, not XML element names; the factories and the
     * quick-stage path set these keys.
     */
    @NonNls
    public static final String PRIMARY_ASSET      = "PrimaryAsset";
    @NonNls
    public static final String CONFIGURATION      = "Configuration";
    @NonNls
    public static final String STAGING_DOCUMENT   = "StagingDocument";
    @NonNls
    public static final String COORD_SERVER_NAME  = "CoordinatorServerName";
    @NonNls
    public static final String IS_QUICK_STAGED    = "IsQuickStaged";
    @NonNls
    public static final String CONCURRENT_CAPACITY = "ConcurrentCapacity";
    @NonNls
    public static final String THINK_TIME_PERCENT  = "ThinkTimePercent";
    @NonNls
    public static final String AUTO_RESTART       = "AutoRestart";
    @NonNls
    public static final String START_ON_DEPLOY    = "StartOnDeploy";
    @NonNls
    public static final String GROUP_TAG          = "GroupTag";
    @NonNls
    public static final String SERVICE_NAME       = "ServiceName";
    @NonNls
    public static final String NOTIFY_EMAIL       = "NotifyEMail";
    @NonNls
    public static final String PRIORITY           = "Priority";
    @NonNls
    public static final String CRON_INFO          = "CRONInfo";
    
    /** The default name for this descriptor file within the archive jar/zip */
    @NonNls
    public static final String ENTRY_NAME = ".marinfo";

    /**
     * Starts with a slash because it is appended directly to the staging document directory name,
     * with no separator added.
     */
    @NonNls
    private static final String QUICK_STAGE_DOC_ENTRY_NAME = "/_quick_stage_document_.stg";

    private String                      name;
    private ModelArchiveInfoType        type;
    private String                      projectRoot;
    /**
     * Defaults to true in the constructor; clearing it also empties the extra file list.
     */
    private boolean                     optimized;
    /**
     * Set only by setPrimaryAsset, so it stays false for descriptors built from file names or
     * loaded from XML.
     */
    private boolean                     primaryAssetInMemory;
    private ParameterList               parameters;
    /**
     * Transient, so Java serialization skips it; the LinkedHashMap keeps entries in insertion
     * order, with this descriptor first.
     */
    private transient Map<String, IWriteXML> inMemoryFiles;
    /**
     * Asset names of extra files, written as one extraFile element each, in list order.
     */
    private List<String>                extras;
    private String                      notes;

    /**
     * Builds a test descriptor from an in-memory test case; stagingDocument must be non-null
     * because its file name is read at once. When that document has no file name, it is stored in
     * the archive as a quick-stage entry instead of being referenced by path.
     */
    public static final ModelArchiveInfo createTestMARInfo(Project project,
            String testCaseAsset, IWriteXML testCase, String configurationFileName,
            RunDocument stagingDocument) {
        String name = StreamHelp.stripNameAway(testCaseAsset, ".tst");

        // A staging document that was never saved has no file name, and that null later selects
        // the quick-stage branch.
        String stagingFileName = (stagingDocument.getFileName() == null ? null : stagingDocument.getPathAndFile());

        String tcProjectPath = project.getAbsoluteProjectPath();
        // The project roots are looked up from the paths as given, before they are made absolute
        // below.
        String cfgProjectPath = StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);
        String stgProjectPath = StrUtil.isEmpty(stagingFileName) ? null : ProjectManager.getProjectRoot(stagingFileName);

        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.TEST);
        // Only the last directory name of the project is kept, not its full path.
        marInfo.projectRoot = project.getProjectDir().getName();

        // make configuration/staging documents absolute
        if(configurationFileName != null)
            configurationFileName = new File(configurationFileName).getAbsolutePath();

        if(stagingFileName != null)
            stagingFileName = new File(stagingFileName).getAbsolutePath();

        // The configuration must live in the same project as the test case. This check and the
        // staging check below compare paths with FileHelper.arePathsEqual.
        if (cfgProjectPath != null) {
            if (!FileHelper.arePathsEqual(tcProjectPath, cfgProjectPath))
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.14", new String[] {testCaseAsset, configurationFileName}));
            // From here the configuration is held as an asset name relative to the test case's
            // project, which is the form stored in the parameters.
            configurationFileName = ModelArchiveUtils.asAsset(tcProjectPath, configurationFileName);
        }
        if (stgProjectPath != null) {
            if (!FileHelper.arePathsEqual(tcProjectPath, stgProjectPath))
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.15", new String[] {testCaseAsset, stagingFileName}));
            stagingFileName = ModelArchiveUtils.asAsset(tcProjectPath, stagingFileName);
        }

        marInfo.setName(name);
        // setPrimaryAsset builds its entry key from getProjectRoot(), so projectRoot must already
        // be set, as it is above.
        marInfo.setPrimaryAsset(testCaseAsset, testCase);
        // A configuration name that resolved to no project root gets no CONFIGURATION parameter
        // and no project check.
        if (cfgProjectPath != null)
            marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
        // Example, assuming a staging directory named "Stg" and project "Demo": the entry key is
        // "Demo/Stg/_quick_stage_document_.stg", while STAGING_DOCUMENT holds
        // "Stg/_quick_stage_document_.stg", without the project prefix.
        if (StrUtil.isEmpty(stagingFileName)) {
            try {
                marInfo.addInMemoryFile(project.getName() + "/" +
                        ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME, new RunInfo(stagingDocument));
                marInfo.setDeploymentParameter(STAGING_DOCUMENT, ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME);
                marInfo.setDeploymentParameter(IS_QUICK_STAGED, "true");
            }
            catch (TestDefException tde) {
                // A TestDefException from wrapping the staging document in a RunInfo is rethrown
                // as IllegalArgumentException with the cause kept.
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.16", new String[0]), tde);
            }
        }
        else {
            marInfo.setDeploymentParameter(STAGING_DOCUMENT, stagingFileName);
        }
        return marInfo;
    }

    /**
     * The project name is the last path element of the test case's project root, which the
     * overload below uses as the quick-stage entry prefix.
     */
    public static final ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName,
            RunDocument stagingDocument) {
        return createTestMARInfo(testCaseFileName, configurationFileName, stagingDocument, new File(ProjectManager.getProjectRoot(testCaseFileName)).getName());
    }

    public static final ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName,
            RunDocument stagingDocument, String projectName) {
        // Both paths are normalized before any project lookup; the staging path taken from the
        // document is not.
        testCaseFileName = FileHelper.getPlatformNeutralPath(testCaseFileName);
        configurationFileName = FileHelper.getPlatformNeutralPath(configurationFileName);

        String stagingFileName = (stagingDocument.getFileName() == null ? null : stagingDocument.getPathAndFile());

        // The string overload does the project checks and sets PRIMARY_ASSET only as a parameter,
        // so the test case is not kept in memory here.
        ModelArchiveInfo marInfo = createTestMARInfo(testCaseFileName, configurationFileName, stagingFileName);
        // Only the unsaved staging document case is handled here; a named staging file was already
        // stored by the delegate.
        if (stagingFileName == null) {
            try {
                marInfo.addInMemoryFile(projectName + "/" +
                        ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME, new RunInfo(stagingDocument));
                marInfo.setDeploymentParameter(STAGING_DOCUMENT, ProjectManager.getInstance().getStagingDocDir() + QUICK_STAGE_DOC_ENTRY_NAME);
                marInfo.setDeploymentParameter(IS_QUICK_STAGED, "true");
            }
            catch (TestDefException tde) {
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.16", new String[0]), tde);
            }
        }
        return marInfo;
    }

    /**
     * Builds a test descriptor purely from file names and throws IllegalArgumentException when the
     * test case lies in no project. The project checks here use String.equals, so the paths must
     * match character for character.
     */
    public static final ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName,

            String stagingFileName) {
        String name                        = StreamHelp.stripNameAway(testCaseFileName, ".tst");

        String tcProjectPath = ProjectManager.getProjectRoot(testCaseFileName);
        String cfgProjectPath = StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);
        String stgProjectPath = StrUtil.isEmpty(stagingFileName) ? null : ProjectManager.getProjectRoot(stagingFileName);

        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.TEST);
        if(tcProjectPath == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.17", new String[] {testCaseFileName}));
        // Keeps the text after the last '/': "/work/Demo" gives "Demo". A root with no '/' gives
        // index -1 + 1 = 0, so the whole string is kept.
        marInfo.projectRoot = tcProjectPath.substring(tcProjectPath.lastIndexOf("/") + 1);

        // make configuration/staging documents absolute
        if(!StrUtil.isEmpty(testCaseFileName))
            testCaseFileName = new File(testCaseFileName).getAbsolutePath();

        if(!StrUtil.isEmpty(configurationFileName))
            configurationFileName = new File(configurationFileName).getAbsolutePath();

        // Staging names starting with this prefix are left as they are; all other names are made
        // absolute.
        if(!StrUtil.isEmpty(stagingFileName) && !stagingFileName.startsWith("com.obvelor.lisa.files."))
            stagingFileName = new File(stagingFileName).getAbsolutePath();

        if (cfgProjectPath != null) {
            if (!tcProjectPath.equals(cfgProjectPath))
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.14", new String[] {testCaseFileName, configurationFileName}));
            // Converted only after the equality check, so the stored value is relative to the test
            // case's project.
            configurationFileName = ModelArchiveUtils.asAsset(tcProjectPath, configurationFileName);
        }
        if (stgProjectPath != null) {
            if (!tcProjectPath.equals(stgProjectPath))
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.15", new String[] {testCaseFileName, stagingFileName}));
            stagingFileName = ModelArchiveUtils.asAsset(tcProjectPath, stagingFileName);
        }
        marInfo.setName(name);
        // The primary asset is stored as a parameter only, so primaryAssetInMemory stays false.
        marInfo.setDeploymentParameter(PRIMARY_ASSET, ModelArchiveUtils.asAsset(tcProjectPath, testCaseFileName));
        if (cfgProjectPath != null)
            marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
        if (!StrUtil.isEmpty(stagingFileName))
            marInfo.setDeploymentParameter(STAGING_DOCUMENT, stagingFileName);
        return marInfo;
    }

    /**
     * Builds a suite descriptor with the same project check as the test factories but with no
     * staging document. It throws IllegalArgumentException when the suite lies in no project or
     * the configuration lies in a different one.
     */
    public static final ModelArchiveInfo createSuiteMARInfo(String suiteFileName, String configurationFileName) {
        String name = StreamHelp.stripNameAway(suiteFileName, ".ste");
        String suiteProjectPath = ProjectManager.getProjectRoot(suiteFileName);
        String cfgProjectPath = StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);
        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.SUITE);
        if (suiteProjectPath == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.18", new String[] {suiteFileName}));
        // Same last-segment rule as for test descriptors: "/work/Demo" gives "Demo".
        marInfo.projectRoot = suiteProjectPath.substring(suiteProjectPath.lastIndexOf("/") + 1);
        if (cfgProjectPath != null) {
            if (!suiteProjectPath.equals(cfgProjectPath))
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.19", new String[] {suiteFileName, configurationFileName}));
            configurationFileName = ModelArchiveUtils.asAsset(suiteProjectPath, configurationFileName);
            }
        marInfo.setName(name);
        marInfo.setDeploymentParameter(PRIMARY_ASSET, ModelArchiveUtils.asAsset(suiteProjectPath, suiteFileName));
        if (cfgProjectPath != null)
            marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
        return marInfo;
    }

    /**
     * Convenience overload: startOnDeploy is false and the group tag is "", which the full
     * overload treats as no tag.
     */
    public static final ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName,
        int capacity, int thinkScale, boolean autoRestart) {
        return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, false, "");
    }

    /**
     * Keeps startOnDeploy false and passes the given group tag through.
     */
    public static final ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName,
            int capacity, int thinkScale, boolean autoRestart, String groupTag) {
        return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, false, groupTag);
    }

    /**
     * Passes a null group tag, so no GROUP_TAG parameter is set.
     */
    public static final ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName,
        int capacity, int thinkScale, boolean autoRestart, boolean startOnDeploy) {
        return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, startOnDeploy, null);
    }
    
    /**
     * Builds a virtual service descriptor and stores the numeric and boolean settings as strings
     * in the parameter list. No range check is applied: capacity 5 and thinkScale 100 become "5"
     * and "100".
     */
    public static final ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName,
        int capacity, int thinkScale, boolean autoRestart, boolean startOnDeploy, String groupTag) {
        String name = StreamHelp.stripNameAway(vsModelFileName, ".vsm");
        String vsProjectPath = ProjectManager.getProjectRoot(vsModelFileName);
        String cfgProjectPath = StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);
        ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.VIRTUAL_SERVICE);
        // A model file outside any project is rejected only after the instance is built, so no
        // partly built descriptor escapes.
        if (vsProjectPath == null)
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.20", new String[] {vsModelFileName}));
        marInfo.projectRoot = vsProjectPath.substring(vsProjectPath.lastIndexOf("/") + 1);
        if (cfgProjectPath != null) {
            if (!vsProjectPath.equals(cfgProjectPath))
                throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.21", new String[] {vsModelFileName, configurationFileName}));
            configurationFileName = ModelArchiveUtils.asAsset(vsProjectPath, configurationFileName);
        }
        marInfo.setName(name);
        marInfo.setDeploymentParameter(PRIMARY_ASSET, ModelArchiveUtils.asAsset(vsProjectPath, vsModelFileName));
        if (cfgProjectPath != null)
            marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
        marInfo.setDeploymentParameter(CONCURRENT_CAPACITY, Integer.toString(capacity));
        marInfo.setDeploymentParameter(THINK_TIME_PERCENT, Integer.toString(thinkScale));
        // Booleans are stored as the literal strings "true" and "false".
        marInfo.setDeploymentParameter(AUTO_RESTART, autoRestart ? "true" : "false");
        marInfo.setDeploymentParameter(START_ON_DEPLOY, startOnDeploy ? "true" : "false");
        
        // A null or blank tag sets no parameter. Otherwise the tag is lowercased and trimmed, so "
        // Blue " is stored as "blue".
        if (StringUtils.trimToNull(groupTag) != null)
        	marInfo.setDeploymentParameter(GROUP_TAG, StringUtils.trimToNull(groupTag.toLowerCase()));

        
        return marInfo;
    }

    /**
     * Reads and parses the whole descriptor file just to get its type; any failure comes from load
     * as IllegalArgumentException.
     */
    public static final ModelArchiveInfoType getType(String fileName) {
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(fileName));
        return marInfo.getType();
    }

    /**
     * Like getType, this parses the full file and then reads one parameter.
     */
    public static final String getPrimaryAsset(String fileName) {
        ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(fileName));
        return marInfo.getDeploymentParameter(PRIMARY_ASSET);
    }

    /**
     * Catches Throwable, so I/O errors, XML errors and a bad type name all surface as
     * IllegalArgumentException naming the file. The finally block closes the stream on both paths
     * and ignores a failed close.
     */
    public static final ModelArchiveInfo load(File file) {
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            return readAsXML(in);
        } catch (Throwable th) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.22", file), th);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing useful to do if closing fails
                }
            }
        }
    }

    /**
     * Package-private entry point that parses a whole stream and hands its root element to
     * fromXML.
     */
    static final ModelArchiveInfo readAsXML(InputStream in) throws Exception {
        return fromXML(XMLUtils.openXMLDoc(in, false).getDocumentElement());
    }

    /**
     * type must match an enum constant name exactly as writeXML writes it with name(); otherwise
     * valueOf throws. The constructor call registers the new instance under ENTRY_NAME, as for any
     * other instance.
     */
    static final ModelArchiveInfo fromXML(Element element) {
        String name = XMLUtils.findChildGetItsText(element, NAME_TAG);
        ModelArchiveInfoType type = ModelArchiveInfoType.valueOf(XMLUtils.findChildGetItsText(element, TYPE_TAG));
        ModelArchiveInfo mari = new ModelArchiveInfo(name, type);
        // Set directly, unlike notes, which go through setNotes so that empty text becomes null.
        mari.projectRoot = XMLUtils.findChildGetItsText(element, PROJECT_ROOT_TAG);
        // true is passed as the second argument, matching the constructor's default for this flag.
        mari.optimized = StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, OPTIMIZED_TAG), true);
        mari.parameters.addAll(new ParameterList(XMLUtils.findChildElement(element, PARAMETERS_TAG)));
        // Extra file names are appended in document order, so the list order survives a save and
        // load.
        for(Element child : XMLUtils.getChildNodeList(element, EXTRA_FILE_TAG))
            mari.extras.add(XMLUtils.getChildText(child));
        mari.setNotes(XMLUtils.findChildGetItsText(element, NOTES_TAG));
        return mari;
    }

    /**
     * Private, so instances come only from the static factories and fromXML. Registering itself
     * under ENTRY_NAME makes the descriptor the first entry of the in-memory file map.
     */
    private ModelArchiveInfo(String name, ModelArchiveInfoType type) {
        this.name = name;
        this.type = type;
        this.optimized = true;
        this.parameters = new ParameterList(false);
        this.inMemoryFiles = new LinkedHashMap<String, IWriteXML>();
        this.extras = new LinkedList<String>();
        this.notes = null;
        addInMemoryFile(ENTRY_NAME, this);
    }

    public String getName() {
        return name;
    }

    /**
     * An empty name is stored as null; the constructor and fromXML assign the field directly and
     * skip this rule.
     */
    public void setName(String name) {
        this.name = StrUtil.isEmpty(name) ? null : name;
    }

    public String getProjectRoot() {
        return projectRoot;
    }

    public void setProjectRoot(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    public ModelArchiveInfoType getType() {
        return type;
    }

    /**
     * Null is rejected because writeXML calls type.name() and would fail later without this check.
     */
    public void setType(ModelArchiveInfoType type) {
        if (type == null)
            throw new NullPointerException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.23", new String[0]));
        this.type = type;
    }

    public boolean isOptimized() {
        return optimized;
    }

    /**
     * Turning optimization off drops all extra file names, and turning it back on does not restore
     * them.
     */
    public void setOptimized(boolean optimized) {
        this.optimized = optimized;
        if(!optimized)
            extras.clear();
    }

    boolean isPrimaryAssetInMemory() {
        return primaryAssetInMemory;
    }

    /**
     * Package-private. The entry key is projectRoot + "/" + assetName: projectRoot "Demo" and
     * asset "Tests/a.tst" give "Demo/Tests/a.tst".
     */
    void setPrimaryAsset(String assetName, IWriteXML asset) {
        setDeploymentParameter(PRIMARY_ASSET, assetName);
        addInMemoryFile(getProjectRoot() + "/" + assetName, asset);
        primaryAssetInMemory = true;
    }

    public String getPrimaryAsset() {
        return getDeploymentParameter(PRIMARY_ASSET);
    }

    public void clearDeploymentParameters() {
        parameters.clear();
    }

    /**
     * Returns the field itself, so callers see later parameter changes and can change it through
     * this reference.
     */
    public Iterable<Parameter> getDeploymentParameters() {
        return parameters;
    }

    public String getDeploymentParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Null or empty values remove the key, so no parameter is ever stored with an empty value.
     */
    public void setDeploymentParameter(String name, String value) {
        if (StrUtil.isEmpty(value))
            parameters.removeParameter(name);
        else
            parameters.put(name, value);
    }

    /**
     * The live map, including this descriptor under ENTRY_NAME.
     */
    public Map<String, IWriteXML> getInMemoryFiles() {
        return inMemoryFiles;
    }

    /**
     * A null name or object is ignored. A repeated name replaces the earlier object but keeps its
     * original position in the LinkedHashMap.
     */
    public void addInMemoryFile(String entryName, IWriteXML file) {
        if(entryName == null || file == null)  
            return;
        inMemoryFiles.put(entryName, file);
    }

    /**
     * The live list; changes made through it appear in the next writeXML.
     */
    public List<String> getExtraFileNames() {
        return extras;
    }

    /**
     * Appends without a duplicate check and ignores the optimized flag, so the same file added
     * twice is written twice.
     */
    public void addExtraFile(Project project, File file) {
        extras.add(ModelArchiveUtils.asAsset(project, file));
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String newNotes) {
        notes = StrUtil.isEmpty(newNotes) ? null : newNotes;
    }


    /**
     * Failures to open or write the file are reported. PrintWriter does not throw IOException while
     * writing, so its error state is checked after closing.
     */
    public void save(File file) {
        FileWriter writer = null;
        try {
            // FileWriter replaces any existing file at this path and writes in the platform's
            // default character set.
            writer = new FileWriter(file);
        }
        catch (IOException ioe) {
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.24", file), ioe);
        }
        PrintWriter out = new PrintWriter(writer);
        writeXML(out);
        out.close();
        if (out.checkError())
            throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.24", file));
    }

    /**
     * Resolves the primary asset against the given project and throws RuntimeException when no
     * file exists at that path.
     */
    public void checkUsable(Project currentProject) {
        String primaryAsset = getDeploymentParameter(PRIMARY_ASSET);
        File primaryAssetFile = ModelArchiveUtils.asFile(currentProject, primaryAsset);
        if(!primaryAssetFile.exists())
            throw new RuntimeException(ModuleCore.resources.get("model.mar.ModelArchiveInfo.not.usable", new String[0]));
    }
    
    /**
     * Writes the elements in the order name, type, projectRoot, optimized, deployInfo, the
     * extraFile elements, then notes. notes is written only when it is non-empty.
     */
    @Override
    public void writeXML(PrintWriter out) {
        XMLUtils.streamXMLHeader(out);
        XMLUtils.streamOpenTag(out, DOC_TAG);
        XMLUtils.streamTagAndChild(out, NAME_TAG, name);
        // name() gives the exact constant text that fromXML hands to valueOf, so the type survives
        // a round trip.
        XMLUtils.streamTagAndChild(out, TYPE_TAG, type.name());
        XMLUtils.streamTagAndChild(out, PROJECT_ROOT_TAG, projectRoot);
        XMLUtils.streamTagAndChild(out, OPTIMIZED_TAG, String.valueOf(optimized));
        XMLUtils.streamOpenTag(out, PARAMETERS_TAG);
        // Writes the parameters inside the deployInfo element at indent 4, where fromXML reads
        // them back as a ParameterList.
        parameters.writeSimpleUnsafeXML(out, 4);
        XMLUtils.streamCloseTag(out, PARAMETERS_TAG);
        for(String extraFile : extras)
            XMLUtils.streamTagAndChild(out, EXTRA_FILE_TAG, extraFile);
        if(!StrUtil.isEmpty(notes))
            XMLUtils.streamTagAndChild(out, NOTES_TAG, notes);
        XMLUtils.streamCloseTag(out, DOC_TAG);
    }
}
