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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Writes an XML document to a .marinfo file embedded in a MAR file.
 */
public final class ModelArchiveInfo implements IWriteXML, Serializable {

	/** Do not change without giving serious thought */
	private static final long serialVersionUID = 8390668011536918495L;

	/** The copyright notice */
	@NonNls
	public static final String	copyrightNotice = "Copyright 2013 Sample Vendor Co.  All rights reserved"; //$NON-NLS-1$


	/** The root element of the document. */
	public static final String DOC_TAG = "MarInfo"; //$NON-NLS-1$

	/** What the archive is called */
	static final String NAME_TAG = "name"; //$NON-NLS-1$

	/** What to tell people is in it. */
	static final String DISPLAY_NAME_TAG = "displayName"; //$NON-NLS-1$
	
	/** The kind of archive */
	static final String TYPE_TAG = "type"; //$NON-NLS-1$

	/** The project root (first directory from package path) of the archive */
	static final String PROJECT_ROOT_TAG = "projectRoot"; //$NON-NLS-1$
	
	/** True if unused files are stripped out */
	static final String OPTIMIZED_TAG = "optimized"; //$NON-NLS-1$

	/** State information (name/value pairs) */
	static final String PARAMETERS_TAG = "deployInfo"; //$NON-NLS-1$

	/** Anything extra included */
	static final String EXTRA_FILE_TAG = "extraFile"; //$NON-NLS-1$

	/** Any notes about this thing */
	static final String NOTES_TAG = "notes"; //$NON-NLS-1$

	/** The primary executable */
	@NonNls
	public static final String PRIMARY_ASSET = "PrimaryAsset"; //$NON-NLS-1$

	/** The optional configuration asset name */
	@NonNls
	public static final String CONFIGURATION = "Configuration"; //$NON-NLS-1$

	/** The optional deployment document to use for the test case */
	@NonNls
	public static final String STAGING_DOCUMENT = "StagingDocument"; //$NON-NLS-1$

	/** The name of the Coordinator */
	@NonNls
	public static final String COORD_SERVER_NAME = "CoordinatorServerName"; //$NON-NLS-1$

	/** The is quick staged flag parameter */
	@NonNls
	public static final String IS_QUICK_STAGED = "IsQuickStaged"; //$NON-NLS-1$

	/** Virtual Service Metadata - concurrent capacity */
	@NonNls
	public static final String CONCURRENT_CAPACITY = "ConcurrentCapacity"; //$NON-NLS-1$

	/** Virtual Service Metadata - think time */
	@NonNls
	public static final String THINK_TIME_PERCENT = "ThinkTimePercent"; //$NON-NLS-1$

	/** Virtual Service Metadata - auto restart */
	@NonNls
	public static final String AUTO_RESTART = "AutoRestart"; //$NON-NLS-1$

	/** Virtual Service Metadata - autostart on deployment */
	@NonNls
	public static final String START_ON_DEPLOY = "StartOnDeploy"; //$NON-NLS-1$

	/** Virtual Service Metadata - group tag */
	@NonNls
	public static final String GROUP_TAG = "GroupTag"; //$NON-NLS-1$

	/** Virtual Service Metadata - stub execution service name */
	@NonNls
	public static final String SERVICE_NAME = "ServiceName"; //$NON-NLS-1$
	
	/** The e-mail addresses to send to Parameter. */
	@NonNls
	public static final String NOTIFY_EMAIL = "NotifyEMail"; //$NON-NLS-1$

	/** The priority of this test Parameter. */
	@NonNls
	public static final String PRIORITY = "Priority"; //$NON-NLS-1$

	/** The CRON Schedule string */
	@NonNls
	public static final String CRON_INFO = "CRONInfo"; //$NON-NLS-1$

	/** What this file will be in the MAR */
	@NonNls
	public static final String ENTRY_NAME = ".marinfo"; //$NON-NLS-1$
	
	/** The name to put the quick stage in an embedded MAR */
	@NonNls
	private static final String QUICK_STAGE_DOC_ENTRY_NAME = "/_quick_stage_document_.stg"; //$NON-NLS-1$

	/** The archive name */
	private String name;

	/** What to tell people is in it */
	private String displayName;
	
	/** The project root of the archive */
	private String          projectRoot;

	/** The kind of thing we are */
	private ModelArchiveInfoType type;

	/** True iff the archive should be stripped of unused items */
	private boolean         optimized;

	/** True iff the primary asset is stored in memory. */
	private boolean primaryAssetInMemory;
	
	/** What the deployment/run-time stuff is */
	private ParameterList   parameters;

	/** Items to dump in the archive */
	private transient Map<String, IWriteXML> inMemoryFiles;

	/** File names to include */
	private List<String> extras;

	/** Assorted notes */
	private String notes;

	/**
	 * Create a model archive info for a TestCase.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param testCaseAsset    Test case name as an Asset.
	 * @param testCase         The test case itself.
	 * @param configurationFileName The configuration file name in development, or null.
	 * @param stagingDocument  The staging document to use for run-time in the deployment.
	 * @param project          The project this thing belongs to.
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	static ModelArchiveInfo createTestMARInfo(Project project, String testCaseAsset, IWriteXML testCase, String configurationFileName, RunDocument stagingDocument) {
		String name= StreamHelp.stripNameAway(testCaseAsset, ".tst"); //$NON-NLS-1$
		// A staging document that has no file name is treated as unsaved; its name stays null and
		// it is embedded below as a quick-stage document.
		String stagingFileName = stagingDocument.getFileName() == null ? null : stagingDocument.getPathAndFile();
		String  tcProjectPath= project.getAbsoluteProjectPath();
		String  cfgProjectPath= StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);
		String  stgProjectPath= StrUtil.isEmpty(stagingFileName) ? null : ProjectManager.getProjectRoot(stagingFileName);

		ModelArchiveInfo marInfo= new ModelArchiveInfo(name, ModelArchiveInfoType.TEST);
		// The project root here comes from the Project directory name rather than from the file
		// path, unlike the file-name based builders.
		marInfo.projectRoot= project.getProjectDir().getName();
		if( configurationFileName != null ) {
			// Paths are made absolute only after their project roots have been worked out, so that
			// asAsset receives a full path under the project.
			configurationFileName = new File( configurationFileName ).getAbsolutePath();
		}
		if( stagingFileName != null ) {
			stagingFileName = new File( stagingFileName ).getAbsolutePath();
		}

		if( cfgProjectPath != null ) {
			// The configuration root is compared with arePathsEqual here, as is the staging root
			// below.
			if( !FileHelper.arePathsEqual(tcProjectPath, cfgProjectPath) ) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.14", new String[] {testCaseAsset, configurationFileName})); //$NON-NLS-1$
			}
			configurationFileName= ModelArchiveUtils.asAsset(tcProjectPath, configurationFileName);
		}
		if( stgProjectPath != null ) {
			if( !FileHelper.arePathsEqual(tcProjectPath, stgProjectPath) ) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.15", new String[] {testCaseAsset, stagingFileName})); //$NON-NLS-1$
			}
			stagingFileName= ModelArchiveUtils.asAsset(tcProjectPath, stagingFileName);
		}

		marInfo.setName(name);
		// The test case is stored in memory, so PRIMARY_ASSET names an entry that is written into
		// the archive rather than copied from disk.
		marInfo.setPrimaryAsset(testCaseAsset, testCase);

		if( cfgProjectPath != null ) {
			marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
		}

		// This branch is taken whenever the staging name is null or empty, including when the
		// document had no file name.
		if( StrUtil.isEmpty(stagingFileName) ) {
			try {
				// Unlike the file-name builder, the entry is placed under project.getName(), which
				// may differ from projectRoot set above.
				marInfo.addInMemoryFile(project.getName()+"/"+ProjectManager.getInstance().getStagingDocDir()+QUICK_STAGE_DOC_ENTRY_NAME, new RunInfo(stagingDocument)); //$NON-NLS-1$
				marInfo.setDeploymentParameter(STAGING_DOCUMENT, ProjectManager.getInstance().getStagingDocDir()+QUICK_STAGE_DOC_ENTRY_NAME);
				marInfo.setDeploymentParameter(IS_QUICK_STAGED, "true"); //$NON-NLS-1$
			} catch(TestDefException tde) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.16", new String[0]), tde); //$NON-NLS-1$
			}
		} else {
			marInfo.setDeploymentParameter(STAGING_DOCUMENT, stagingFileName);
		}

		return marInfo;
	}

	/**
	 * Create a model archive info for a TestCase.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param testCaseFileName    Test case file name in development.
	 * @param configurationFileName The configuration file name in development.
	 * @param stagingDocument     The staging document to use for run-time in the deployment.
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	static ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName, RunDocument stagingDocument) {		
		// The project name used in the archive defaults to the last directory of the test case's
		// project root.
		String projectRootPath = ProjectManager.getProjectRoot(testCaseFileName);
		if (projectRootPath == null) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.17", new String[] {testCaseFileName})); //$NON-NLS-1$
		}
		return ModelArchiveInfo.createTestMARInfo(testCaseFileName, configurationFileName, stagingDocument, (new File(projectRootPath)).getName());		
	}

	/**
	 * Create a model archive info for a TestCase.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param testCaseFileName    Test case file name in development.
	 * @param configurationFileName The configuration file name in development.
	 * @param stagingDocument     The staging document to use for run-time in the deployment.
	 * @param projectName         The name of the project to use in the MAR
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	static ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName, RunDocument stagingDocument, String projectName) {
		// Paths are made platform neutral before the shared builder runs, because it compares
		// project roots with String.equals and splits on "/".
		testCaseFileName = FileHelper.getPlatformNeutralPath(testCaseFileName);
		configurationFileName = FileHelper.getPlatformNeutralPath(configurationFileName);
		String  stagingFileName = stagingDocument.getFileName() == null ? null : stagingDocument.getPathAndFile();		
		// The shared builder sets STAGING_DOCUMENT only when a staging file name exists; the
		// quick-stage branch below covers the case where there is none.
		ModelArchiveInfo marInfo = ModelArchiveInfo.createTestMARInfo(testCaseFileName, configurationFileName, stagingFileName);	
		
		// With no staging file on disk, the staging document is serialized into the archive under
		// the project name plus the staging directory, and the parameter records the path relative
		// to the project.
		if( stagingFileName == null ) {
			try {
				// The entry name is prefixed with projectName while the STAGING_DOCUMENT value
				// below is not, because entries are stored under the project folder and the
				// parameter is resolved from inside it.
				marInfo.addInMemoryFile(projectName+"/"+ProjectManager.getInstance().getStagingDocDir()+QUICK_STAGE_DOC_ENTRY_NAME, new RunInfo(stagingDocument)); //$NON-NLS-1$
				marInfo.setDeploymentParameter(STAGING_DOCUMENT, ProjectManager.getInstance().getStagingDocDir()+QUICK_STAGE_DOC_ENTRY_NAME);
				marInfo.setDeploymentParameter(IS_QUICK_STAGED, "true"); //$NON-NLS-1$
			} catch(TestDefException tde) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.16", new String[0]), tde); //$NON-NLS-1$
			}
		}
		
		return marInfo;
	}
	
	/**
	 * Create a model archive info for a TestCase.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param testCaseFileName    Test case file name in development.
	 * @param configurationFileName The configuration file name in development, or null.
	 * @param stagingFileName     The staging document file name in development, or null.
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	static ModelArchiveInfo createTestMARInfo(String testCaseFileName, String configurationFileName, String stagingFileName) {
		String name = StreamHelp.stripNameAway(testCaseFileName, ".tst"); //$NON-NLS-1$
		String tcProjectPath = ProjectManager.getProjectRoot(testCaseFileName);
		String cfgProjectPath = StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);
		String stgProjectPath = StrUtil.isEmpty(stagingFileName) ? null : ProjectManager.getProjectRoot(stagingFileName);

		ModelArchiveInfo marInfo = new ModelArchiveInfo(name, ModelArchiveInfoType.TEST);
		// A test case outside any project cannot be archived because every asset path is made
		// relative to its project root.
		if (tcProjectPath == null) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.17", new String[] {testCaseFileName})); //$NON-NLS-1$
		} else {
			// Keeps only the last path segment as the project root, e.g. "/work/projects/Demo"
			// gives "Demo"; this relies on the path using forward slashes.
			marInfo.projectRoot = tcProjectPath.substring(tcProjectPath.lastIndexOf("/") + 1); //$NON-NLS-1$
		}
		
		if (!StrUtil.isEmpty(testCaseFileName)) {
			testCaseFileName = new File(testCaseFileName).getAbsolutePath();
		}
		
		if (!StrUtil.isEmpty(configurationFileName)) {
			configurationFileName = new File(configurationFileName).getAbsolutePath();
		}
		
		// Values starting with "com.obvelor.lisa.files." are left as they are rather than turned into
		// absolute paths, since resolving them against the working directory would change them.
		if( !StrUtil.isEmpty(stagingFileName) && !stagingFileName.startsWith("com.obvelor.lisa.files.") ) {
			stagingFileName = new File(stagingFileName).getAbsolutePath();
		}

		// The configuration must be in the same project as the test case; otherwise asset paths
		// relative to one root would not resolve.
		if (cfgProjectPath != null) {
			if (!tcProjectPath.equals(cfgProjectPath)) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.14", new String[] {testCaseFileName, configurationFileName})); //$NON-NLS-1$
			}
			configurationFileName = ModelArchiveUtils.asAsset(tcProjectPath, configurationFileName);
		}
		if (stgProjectPath != null) {
			if (!tcProjectPath.equals(stgProjectPath)) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.15", new String[] {testCaseFileName, stagingFileName})); //$NON-NLS-1$
			}
			stagingFileName = ModelArchiveUtils.asAsset(tcProjectPath, stagingFileName);
		}

		marInfo.setName(name);
		// PRIMARY_ASSET is always set here as a path relative to the project, unlike the
		// Project-based builder which stores the asset in memory.
		marInfo.setDeploymentParameter(PRIMARY_ASSET, ModelArchiveUtils.asAsset(tcProjectPath, testCaseFileName));

		if (cfgProjectPath != null) {
			marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
		}

		if (!StrUtil.isEmpty(stagingFileName)) {
			marInfo.setDeploymentParameter(STAGING_DOCUMENT, stagingFileName);
		}
		return marInfo;
	}


	/**
	 * Create a model archive info for a TestSuite.
	 * This assumes that the test suite and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param suiteFileName       Test suite file name in development.
	 * @param configurationFileName The configuration file name in development.
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	public static ModelArchiveInfo createSuiteMARInfo(String suiteFileName, String configurationFileName) {
		String  name= StreamHelp.stripNameAway(suiteFileName, ".ste"); //$NON-NLS-1$
		String  suiteProjectPath= ProjectManager.getProjectRoot(suiteFileName);
		String  cfgProjectPath = StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);

		ModelArchiveInfo marInfo= new ModelArchiveInfo(name, ModelArchiveInfoType.SUITE);
		if( suiteProjectPath == null ) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.18", new String[] {suiteFileName})); //$NON-NLS-1$
		} else {
			// Same last-segment rule as for test cases; a suite outside any project has already
			// been rejected above.
			marInfo.projectRoot= suiteProjectPath.substring(suiteProjectPath.lastIndexOf("/")+1); //$NON-NLS-1$
		}
		
		if( cfgProjectPath != null ) {
			if( !suiteProjectPath.equals(cfgProjectPath) ) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.19", new String[] {suiteFileName, configurationFileName})); //$NON-NLS-1$
			}
			configurationFileName= ModelArchiveUtils.asAsset(suiteProjectPath, configurationFileName);
		}

		marInfo.setName(name);
		marInfo.setDeploymentParameter(PRIMARY_ASSET, ModelArchiveUtils.asAsset(suiteProjectPath, suiteFileName));

		if( cfgProjectPath != null ) {
			marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
		}

		return marInfo;
	}

	/**
	 * Create a model archive info for a Virtual Service Model.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param vsModelFileName      Virtual Service Model file name in development.
	 * @param configurationFileName  The configuration file name in development.
	 * @param capacity             Concurrent capacity of Virtual Service.
	 * @param thinkScale           Think Time Percent of Virtual Service.
	 * @param autoRestart          Flag to determine if auto restart is on or off.
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	@Deprecated
	public static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart) {
		// An empty group tag is trimmed to null in the full builder, so this call and one passing
		// null behave the same way.
		return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, false, ""); //$NON-NLS-1$
	}
	/**
	 * Create a model archive info for a Virtual Service Model.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param vsModelFileName      Virtual Service Model file name in development.
	 * @param configurationFileName  The configuration file name in development.
	 * @param capacity             Concurrent capacity of Virtual Service.
	 * @param thinkScale           Think Time Percent of Virtual Service.
	 * @param autoRestart          Flag to determine if auto restart is on or off.
	 * @param groupTag             The group tag of this Virtual Service
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	@Deprecated
	public static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart, String groupTag) {
		return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, false, groupTag);
	}
	/**
	 * Create a model archive info for a Virtual Service Model.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param vsModelFileName      Virtual Service Model file name in development.
	 * @param configurationFileName  The configuration file name in development.
	 * @param capacity             Concurrent capacity of Virtual Service.
	 * @param thinkScale           Think Time Percent of Virtual Service.
	 * @param autoRestart          Flag to determine if auto restart is on or off.
	 * @param startOnDeploy        Flag to determine if starts after deployment
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	@Deprecated
	public static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart, boolean startOnDeploy) {
		return createVSMARInfo(vsModelFileName, configurationFileName, capacity, thinkScale, autoRestart, startOnDeploy, null);
	}
	
	/**
	 * Create a model archive info for a Virtual Service Model.
	 * This assumes that the test case and any additional files are all
	 * in more or less standard places with standard names.
	 *
	 * @param vsModelFileName        Virtual Service Model file name in development.
	 * @param configurationFileName  The configuration file name in development.
	 * @param capacity               Concurrent capacity of Virtual Service.
	 * @param thinkScale             Think Time Percent of Virtual Service.
	 * @param autoRestart            Flag to determine if auto restart is on or off.
	 * @param startOnDeploy          Flag to determine if starts after deployment
	 * @param groupTag               The group tag (if any), may be null if not needed
	 * @return The new ModelArchiveInfo.
	 * @throws IllegalArgumentException if anything can't be matched up.
	 */
	static ModelArchiveInfo createVSMARInfo(String vsModelFileName, String configurationFileName, int capacity, int thinkScale, boolean autoRestart, boolean startOnDeploy, String groupTag) {
		String  name= StreamHelp.stripNameAway(vsModelFileName, ".vsm"); //$NON-NLS-1$
		String  vsProjectPath= ProjectManager.getProjectRoot(vsModelFileName);
		String  cfgProjectPath=   StrUtil.isEmpty(configurationFileName) ? null : ProjectManager.getProjectRoot(configurationFileName);

		ModelArchiveInfo marInfo= new ModelArchiveInfo(name, ModelArchiveInfoType.VIRTUAL_SERVICE);
		if( vsProjectPath == null ) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.20", new String[] {vsModelFileName})); //$NON-NLS-1$
		} else {
			marInfo.projectRoot= vsProjectPath.substring(vsProjectPath.lastIndexOf("/")+1); //$NON-NLS-1$
		}
		if( cfgProjectPath != null ) {
			if( !vsProjectPath.equals(cfgProjectPath) ) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.21", new String[] {vsModelFileName, configurationFileName})); //$NON-NLS-1$
			}
			configurationFileName= ModelArchiveUtils.asAsset(vsProjectPath, configurationFileName);
		}

		marInfo.setName(name);
		marInfo.setDeploymentParameter(PRIMARY_ASSET, ModelArchiveUtils.asAsset(vsProjectPath, vsModelFileName));
		if( cfgProjectPath != null ) {
			marInfo.setDeploymentParameter(CONFIGURATION, configurationFileName);
		}

		// Capacity and think time are stored as decimal strings with no range check, e.g. capacity
		// 5 and think time 100 give "5" and "100".
		marInfo.setDeploymentParameter(CONCURRENT_CAPACITY, Integer.toString(capacity));
		marInfo.setDeploymentParameter(THINK_TIME_PERCENT, Integer.toString(thinkScale));
		marInfo.setDeploymentParameter(AUTO_RESTART, autoRestart ? "true" : "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		marInfo.setDeploymentParameter(START_ON_DEPLOY, startOnDeploy ? "true" : "false" ); //$NON-NLS-1$ //$NON-NLS-2$
		
		// If there is a group tag,
		// Set it in a Parameter
		if( StringUtils.trimToNull(groupTag) != null ) {
			marInfo.setDeploymentParameter(GROUP_TAG, StringUtils.trimToNull(groupTag.toLowerCase()));
		}
		
		return marInfo;
	}

	/**
	 * Gets the type of the MAR from a filename.
	 *
	 * @param fileName    The file to load.
	 * @return The MAR type.
	 * @throws IllegalArgumentException if there is a problem loading the file.
	 */
	public static ModelArchiveInfoType getType(String fileName) {
		// Parses the whole file only to read its type; a load failure comes out as
		// IllegalArgumentException.
		ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(fileName));
		return marInfo.getType();
	}
	
	/**
	 * Gets the primary asset from a file.
	 *
	 * @param fileName    The file to load.
	 * @return The MAR primary asset.
	 * @throws IllegalArgumentException if there is a problem loading the file.
	 */
	public static String getPrimaryAsset(String fileName) {
		ModelArchiveInfo marInfo = ModelArchiveInfo.load(new File(fileName));
		return marInfo.getDeploymentParameter(ModelArchiveInfo.PRIMARY_ASSET);
	}

	/**
	 * Loads a .marinfo file from anywhere.
	 *
	 * @param file    The file to load.
	 * @return The MAR info.
	 * @throws IllegalArgumentException if there is a problem loading the file.
	 */
	public static ModelArchiveInfo load(File file) {
		try (FileInputStream fis = new FileInputStream(file)) {
			return ModelArchiveInfo.load(fis);
		} catch (Throwable th) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.22", new Object[] {file}), th); //$NON-NLS-1$
		}
	}

	/**
	 * Loads a .marinfo file.
	 *
	 * @param is    The stream to load.
	 * @return The MAR info.
	 * @throws Exception on i/o or parse errors.
	 */
	public static ModelArchiveInfo load(InputStream is) throws Exception {
		// Closing the buffered wrapper also closes the caller's stream.
		try (BufferedInputStream in = new BufferedInputStream(is)) {
			return readAsXML(in);
		}
	}

	/**
	 * Read the XML version.
	 */
	static ModelArchiveInfo readAsXML(InputStream in) throws Exception {
		return fromXML(XMLUtils.openXMLDoc(in, false).getDocumentElement());
	}

	/**
	 * From some fancy XML
	 */
	static ModelArchiveInfo fromXML(Element element) {
		String name= XMLUtils.findChildGetItsText(element, NAME_TAG);
		// valueOf throws IllegalArgumentException if the type element is missing or names an
		// unknown constant, so a file without a valid type cannot be loaded.
		ModelArchiveInfoType type= ModelArchiveInfoType.valueOf(XMLUtils.findChildGetItsText(element, TYPE_TAG));
		ModelArchiveInfo mari= new ModelArchiveInfo(name, type);
		
		String displayName = XMLUtils.findChildGetItsText(element, DISPLAY_NAME_TAG);
		if (displayName != null) {
			mari.setDisplayname(displayName);
		}
		
		mari.projectRoot= XMLUtils.findChildGetItsText(element, PROJECT_ROOT_TAG);
		
		// A missing or unparseable optimized element defaults to true, matching the constructor
		// default, so older files load as optimized.
		mari.optimized= StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, OPTIMIZED_TAG), true);
        // Parameters are appended to the empty list made by the constructor rather than replacing
        // it, so the list field set up in the constructor stays the one in use.
        mari.parameters.addAll(new ParameterList(XMLUtils.findChildElement(element, PARAMETERS_TAG)));

		for( Element child : XMLUtils.getChildNodeList(element, EXTRA_FILE_TAG) ) {
			mari.extras.add(XMLUtils.getChildText(child));
		}
		mari.setNotes(XMLUtils.findChildGetItsText(element, NOTES_TAG));

		return mari;
	}

	/**
	 * Create something empty.
	 * A name and type are required.
	 */
	private ModelArchiveInfo(String name, ModelArchiveInfoType type) {
		this.name= name;
		this.type= type;
		this.optimized= true;
		this.parameters= new ParameterList(false);
		this.inMemoryFiles= new LinkedHashMap<String, IWriteXML>();
		this.extras= new LinkedList<String>();
		this.notes= null;
		// The instance registers itself as the ".marinfo" entry, so every archive built from this
		// object carries its own info file first in the insertion-ordered map; removing this
		// leaves archives without a .marinfo.
		this.addInMemoryFile(ENTRY_NAME, this);
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name    The new name. If null or blank, the name will be set to null.
	 */
	public void setName(String name) {
		this.name= StrUtil.isEmpty(name) ? null : name;
	}
	
	/**
	 * Returns the display name.
	 * 
	 * If the display name hasn't been set, return the name
	 */
	public String getDisplayName() {
		// Falls back to the name, so callers get a label even when no display name was stored.
		return displayName != null ? displayName : getName();
	}
	
	/**
	 * Sets the display name.
	 * 
	 * @param displayName The new display name. If null or blank, the display name will be null
	 */
	public void setDisplayname(String displayName) {
		this.displayName = StrUtil.isEmpty(displayName) ? null : displayName;
	}

	/**
	 * Returns the project root.
	 * May be null for something old.
	 */
	public String getProjectRoot() {
		return projectRoot;
	}

	/**
	 * Sets the the project root.
	 *
	 * @param projectRoot    The new project root.
	 */
	public void setProjectRoot(String projectRoot) {
		this.projectRoot= projectRoot;
	}

	/**
	 * Returns the type of the thing.
	 */
	public ModelArchiveInfoType getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type    The new type.
	 * @throws NullPointerException if the type is null.
	 */
	public void setType(ModelArchiveInfoType type) {
		if( type == null ) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.23", new String[0])); //$NON-NLS-1$
		}
		this.type = type;
	}

	/**
	 * Returns true iff this archive is optimized (stripped down).
	 */
	public boolean isOptimized() {
		return optimized;
	}

	/**
	 * Sets the optimized flag.
	 * If false, clears the extras
	 *
	 * @param optimized    True if the archive is optimized. Defaults to true.
	 */
	public void setOptimized(boolean optimized) {
		this.optimized= optimized;
		// Turning optimization off drops the extra files, which are not put back if it is turned
		// on again.
		if( !optimized ) {
			this.extras.clear();
		}
	}

	/**
	 * Returns true iff the primary asset is in memory.
	 */
	boolean isPrimaryAssetInMemory() {
		return primaryAssetInMemory;
	}

	/**
	 * Set the primary asset to be stored in memory.
	 *
	 * @param assetName    The name of the asset in the project.
	 * @param asset        The asset to write to memory.
	 */
	void setPrimaryAsset(String assetName, IWriteXML asset) {
		setDeploymentParameter(PRIMARY_ASSET, assetName);
		// The entry path is built from the current project root, so the project root must be set
		// before this is called or the entry name begins with "null/".
		addInMemoryFile(getProjectRoot() + "/" + assetName, asset); //$NON-NLS-1$
		primaryAssetInMemory = true;
	}

	/**
	 * Returns the primary asset name.
	 * Shortcut for <code>getDeploymentParameter(PRIMARY_ASSET)</code>.
	 *
	 * @return The primary asset name, or null if there isn't one.
	 */
	public String getPrimaryAsset() {
		return getDeploymentParameter(PRIMARY_ASSET);
	}

	/**
	 * Remove all deployment parameters.
	 */
	public void clearDeploymentParameters() {
		parameters.clear();
	}

	/**
	 * Returns the deployment parameters.
	 *
	 * @return An iterable which can be used to iterate over the parameters.
	 */
	public Iterable<Parameter> getDeploymentParameters() {
		return parameters;
	}

	/**
	 * Returns a specific deployment parameter.
	 *
	 * @param name    The name to retrieve.
	 * @return Value of the parameter, or null if it isn't there (or it was set null).
	 */
	public String getDeploymentParameter(String name) {
		return parameters.get(name);
	}

	/**
	 * Sets a specific deployment parameter.
	 *
	 * @param name     The name of the parameter.
	 * @param value    The value of the parameter. If null or empty, the parameter is deleted.
	 */
	public void setDeploymentParameter(String name, String value) {
		// Null or empty values remove the parameter, so an empty string can never be stored and
		// reads back as null.
		if( StrUtil.isEmpty(value) ) {
			parameters.removeParameter(name);
		} else {
			parameters.put(name, value);
		}
	}

	/**
	 * Returns the in-memory files.
	 *
	 * @return A map of name to IWriteXML. May not be null.
	 */
	public Map<String, IWriteXML> getInMemoryFiles() {
		return inMemoryFiles;
	}

	/**
	 * Add an in-memory file.
	 *
	 * @param entryName    The name of the file inside the archive.
	 * @param file         The in memory file.
	 */
	public void addInMemoryFile(String entryName, IWriteXML file) {
		// Null names or files are silently ignored; a repeated name replaces the earlier file but
		// keeps its original place in the order.
		if( entryName != null && file != null ) {
			inMemoryFiles.put(entryName, file);
		}
	}

	/**
	 * Returns the list of additional file names (on disk)
	 *
	 * @return List of asset file names. Won't be null.
	 */
	public List<String> getExtraFileNames() {
		return extras;
	}

	/**
	 * Add an extra file.
	 *
	 * @param proj    The project the file is in.
	 * @param file    The file to get added.
	 */
	public void addExtraFile(Project proj, File file) {
		extras.add(ModelArchiveUtils.asAsset(proj, file));
	}

	/**
	 * Add an extra file.
	 *
	 * @param proj     The project the file is in.
	 * @param filename The name of the file to be added
	 */
	public void addExtraFile(Project proj, String filename) {
		extras.add(ModelArchiveUtils.asAsset(proj.getAbsoluteProjectPath(), filename));
	}

	/**
	 * Returns the notes (if any).
	 *
	 * @return The notes, or null if there aren't any.
	 */
	public String getNotes() {
		return notes;
	}

	/**
	 * Sets the notes.
	 *
	 * @param newNotes    New notes.
	 */
	public void setNotes(String newNotes) {
		this.notes= StrUtil.isEmpty(newNotes) ? null : newNotes;
	}

	/**
	 * Write out as an XML file to the specified file.
	 *
	 * @param file    The file to rewrite.
	 * @throws RuntimeException if anything goes wrong.
	 */
	public void save(File file) {
		// Opening the file is wrapped here; failures while writing are recorded by the PrintWriter
		// and checked once it is closed.
		FileWriter writer = null;
		try {
			writer= new FileWriter(file);
		} catch (IOException ioe) {
			throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.24", new Object[] {file}), ioe); //$NON-NLS-1$
		}

		PrintWriter out= new PrintWriter(writer);
		writeXML(out);
		out.close();
		if (out.checkError()) {
			throw new RuntimeException(ModuleCore.resources.get("autogen.model.mar.ModelArchiveInfo.str.24", new Object[] {file})); //$NON-NLS-1$
		}
	}
	
	/**
	 * Check if this mar is usable from this project
	 * On failure, it throws an exception
	 * 
	 * @param currentProject
	 */
	public void checkUsable( Project currentProject ) {
		String primaryAsset = this.getDeploymentParameter(PRIMARY_ASSET);
		// Resolves the stored asset path against the given project; the archive is usable only if
		// that file exists there.
		File primaryAssetFile = ModelArchiveUtils.asFile(currentProject, primaryAsset);
		if( ! primaryAssetFile.exists() ) {
			throw new RuntimeException(ModuleCore.resources.get("model.mar.ModelArchiveInfo.not.usable", new String[0])); //$NON-NLS-1$
		}
	}

	/**
	 * Writes the laundry list.
	 */
	@Override
	public void writeXML(PrintWriter out) {
		XMLUtils.streamXMLHeader(out);
		XMLUtils.streamOpenTag(out, DOC_TAG);

		XMLUtils.streamTagAndChild(out, NAME_TAG, name);
		
		// The display name is written only when set explicitly, so a round trip keeps
		// getDisplayName falling back to the name.
		if (displayName != null) {
			XMLUtils.streamTagAndChild(out, DISPLAY_NAME_TAG, displayName);			
		}
		
		// Type is written by enum name, which fromXML reads back with valueOf; renaming a constant
		// breaks loading of existing files.
		XMLUtils.streamTagAndChild(out, TYPE_TAG, type.name());
		XMLUtils.streamTagAndChild(out, PROJECT_ROOT_TAG, projectRoot);
		XMLUtils.streamTagAndChild(out, OPTIMIZED_TAG, String.valueOf(optimized));
		XMLUtils.streamOpenTag(out, PARAMETERS_TAG);
		// Values are written raw at indent 4 inside the deployInfo element that fromXML reads back
		// as a ParameterList.
		parameters.writeSimpleUnsafeXML(out, 4);
		XMLUtils.streamCloseTag(out, PARAMETERS_TAG);
		for( String extraFile : extras ) {
			XMLUtils.streamTagAndChild(out, EXTRA_FILE_TAG, extraFile);
		}
		// Notes are omitted when empty, matching setNotes, which stores empty notes as null.
		if( !StrUtil.isEmpty(notes) ) {
			XMLUtils.streamTagAndChild(out, NOTES_TAG, notes);
		}

		XMLUtils.streamCloseTag(out, DOC_TAG);
	}
	
	/**
     * Convenience method to convert deployment parameters into a map.
     * <p>
     * As a convenience, certain parameters used by the MAR (such as PrimaryAsset,
     * Configuration, StagingDocument, and CoordinatorServerName) will not be
     * included in the resulting map.
     *
     * @param attrMap  destination for the attributes; if <code>null</code>, nothing is done
     */
    public <T> void getDeploymentAttributes(Map<String,T> attrMap) {
        if (attrMap == null) {
            return;
        }

        // These MAR bookkeeping parameters are left out; every other parameter, including the
        // virtual service settings, is copied.
        String[] ignoreParams = { PRIMARY_ASSET, CONFIGURATION, STAGING_DOCUMENT, COORD_SERVER_NAME };
        List<String> ignoreParmList = Arrays.asList(ignoreParams);

        for (Parameter p : getDeploymentParameters()) {
            if (ignoreParmList.contains(p.getKey())) {
                continue;
            }
            // The cast is unchecked; values are Strings, so a map with a non-String value type can
            // fail later when its values are read.
            attrMap.put(p.getKey(), (T)p.getValue());
        }
    }
}
