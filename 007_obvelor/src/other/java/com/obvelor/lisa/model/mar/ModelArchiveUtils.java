package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.LisaDocInfo;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.SiteProperties;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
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

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A collection of static utility methods for working with MAR files.
 */
public final class ModelArchiveUtils {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved"; //$NON-NLS-1$

    private static final Log log = LogFactory.getLog (ModelArchiveUtils.class.getName ());
    
	@NonNls
	private static final String LISA_TC_PATH = "{{LISA_TC_PATH}}"; //$NON-NLS-1$

	@NonNls
	private static final String LISA_TC_URL = "{{LISA_TC_URL}}"; //$NON-NLS-1$

	/**
	 * Placeholders that mark the start of a file reference in a project document;
	 * findFileReferences() scans for any of them.
	 */
	private static final String[] STARTERS = new String[] {
		"{{LISA_PROJ_ROOT}}", //$NON-NLS-1$
		"{{LISA_PROJ_PATH}}", //$NON-NLS-1$
		"{{LISA_PROJ_URL}}", //$NON-NLS-1$
		LISA_TC_PATH,
		LISA_TC_URL
	};

    /**
     * A file reference ends at the first of these markers: the start of a closing XML tag, a
     * comma, a line break, or an escaped ampersand inside XML text.
     */
    @NonNls
	private static final String[] ENDERS = new String[] { "</", //$NON-NLS-1$
        ",", //$NON-NLS-1$
        "\r", //$NON-NLS-1$
        "\n", //$NON-NLS-1$
        "&amp;", //$NON-NLS-1$
	};

	/**
	 * Length of the longest starter or ender, used by matches() to take only as many characters as
	 * any candidate could need before testing startsWith.
	 */
	private static final int LONGEST_STARTER;
	private static final int LONGEST_ENDER;
	static {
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

    // TestCase or VSM file shorter than this is definitely missing the TC root element
    private static final int TC_FILE_MIN_LENGTH = 50;

    /**
     * Given an asset path, return the absolute filesystem path to it.
     * <p>
     * <b>Note:</b> This method will convert any forward slashes in the
     * given filename to backslashes if {@link File#separator} yields a
     * backslash. Thus, this method should only be used for converting
     * assets to filenames.
     * 
     * @param projectRoot the absolute path of the project root folder
     * @param asset the asset path; can be any valid asset string,
     * e.g., "model/unittest/TestCase.tst".
     * @return a filesystem path to the asset
     */
    public static final String asFileName(String projectRoot, String asset) {
        // convert any asset, assumed to be delimited by FS_SEP = /, to
        // filesystem delimiting whenever these characters are not equal
        if (!File.separator.equals("/")) { //$NON-NLS-1$
            asset = asset.replace ("/", File.separator); //$NON-NLS-1$
        }
        // now concatenate with the project root
        return projectRoot + File.separator + asset;
    }

    /**
     * Given an asset path, return the corresponding <code>File</code> object,
     * which points to the same object in the filesystem.
     * <p>
     * <b>Note</b>: This method will convert any forward slashes in
     * the given asset to backslashes if {@link File#separator} yields
     * a backslash. Thus, this method is suitable for converting
     * assets to files.
     * 
     * @param project the project
     * @param asset the asset path
     * @return a <code>File</code> object representing the asset
     * @see #asAsset(Project,File)
     */
    public static final File asFile(Project project, String asset) {
        return new File(asFileName(project.getAbsoluteProjectPath(), asset));
    }

    /**
     * Given an asset path, return the corresponding <code>File</code> object,
     * which points to the same object in the filesystem.
     * <p>
     * <b>Note</b>: This method will convert any forward slashes in
     * the given asset to backslashes if {@link File#separator} yields
     * a backslash. Thus, this method is suitable for converting
     * assets to files.
     * 
     * @param project the project directory
     * @param asset the asset path
     * @return a <code>File</code> object representing the asset
     * @see #asAsset(Project,File)
     */
    public static final File asFile(File project, String asset) {
        return new File(asFileName(project.getAbsolutePath(), asset));
    }

    /**
     * Given a filesystem file, return the asset path to it.
     * <p>
     * <b>Note:</b> This method will convert any backslashes in
     * the path name to forward slashes--the default file separator
     * within asset paths. Furthermore, this method <em>only</em> works
     * for files contained within the given project.
     * 
     * @param project the project to which the file belongs
     * @param file the file belonging to the project
     * @return the asset path to the file
     */
    public static final String asAsset(Project project, File file) {
        return asAsset(project.getAbsoluteProjectPath(), file.getAbsolutePath(), false);
    }

    /**
     * Given a filesystem file, return the asset path to it.
     * <p>
     * <b>Note:</b> This method will convert any backslashes in
     * the path name to forward slashes--the default file separator
     * within asset paths. Furthermore, this method <em>only</em> works
     * for files contained within the given project.
     * 
     * @param project the project to which the file belongs
     * @param file the file belonging to the project
     * @return the asset path to the file
     */
    public static final String asAsset(Project project, File file, boolean forbidOutsideFiles) {
        return asAsset(project.getAbsoluteProjectPath(), file.getAbsolutePath(), forbidOutsideFiles);
    }

    /**
     * Given a filesystem file, return the asset path to it.
     * <p>
     * <b>Note:</b> This method will convert any backslashes in
     * the path name to forward slashes--the default file separator
     * within asset paths. Furthermore, this method <em>only</em> works
     * for files contained within the given project.
     * 
     * @param projectRoot the path name to the project, must be of
     * the format <code>folder/project/</code>
     * @param fileName the file pathname
     * @return the asset path to the file
     */
    public static final String asAsset(String projectRoot, String fileName) {
        return asAsset(projectRoot, fileName, false);
    }

    /**
     * Given a filesystem file, return the asset path to it.
     * <p>
     * <b>Note:</b> This method will converts any backslashes in
     * the path name to forward slashes--the default file separator
     * within asset paths. 
     * 
     * @param projectRoot the path name to the project, must be of
     * the format <code>folder/project/</code>
     * @param fileName the file pathname
     * @return the asset path to the file
     */
    public static final String asAsset(String projectRoot, String fileName, boolean forbidOutsideFiles) {

        // ensure projectRoot is contained in fileName
        if (forbidOutsideFiles && !FileHelper.arePathsEqual(projectRoot, ProjectManager.getProjectRoot(fileName))) {
            throw new IllegalArgumentException(ModuleCore.resources.get ("autogen.model.mar.ModelArchiveUtils.str.2", 
                    new String [] {projectRoot,fileName} ));
        }

        if (log.isDebugEnabled()) {
            log.debug("asAsset() - projectRoot='"+projectRoot+"' fileName='"+fileName+"'");
        }

        if (FileHelper.arePathsEqual(fileName, projectRoot)) {
            // short-circuit for the project root folder
            return ""; //$NON-NLS-1$
        }

        // now, convert any backslashes in the name to forward slashes
        if (!File.separator.equals("/")) { //$NON-NLS-1$
            fileName = fileName.replace(File.separator, "/"); //$NON-NLS-1$
            projectRoot = projectRoot.replace (File.separator, "/"); //$NON-NLS-1$
        }
        // strip projectRoot from fileName
        if (fileName.startsWith(projectRoot)) {
            fileName = fileName.substring(projectRoot.length());

            // disregard any leading '/' on fileName
            while (fileName.startsWith("/")) //$NON-NLS-1$
                fileName = fileName.substring("/".length()); //$NON-NLS-1$
        }
        return fileName;
    }

    /**
     * Return a list containing all files belonging to this project.
     * <p>
     * <b>Note:</b> This method will include all files belonging to the
     * project root as well as all subfolders; <code>lisa.project</code>
     * in the project folder is excluded unless requested.
     * 
     * @param project the project to build the file list for
     * @param includeDotProject if <code>true</code> include the
     * <code>lisa.project</code> file
     * @return a complete list of all files belonging to the project
     */
    public static final List<File> getFullFileList(Project project, boolean includeDotProject) {
        List<File> files = new ArrayList<File>();
        gatherAllFiles(project.getProjectDir(), files);

        if (!includeDotProject) {
            files.remove(new File(project.getProjectDir(), "lisa.project")); //$NON-NLS-1$
        }
        return files;
    }

    /**
     * Add all files within <code>directory</code> and its subfolders to the
     * given list.
     * 
     * @param directory the folder to process
     * @param files the list to add the folder's files to
     */
    private static final void gatherAllFiles(File directory, List<File> files) {
        for (File file : directory.listFiles ()) {
            if (file.isFile ()) {
                files.add (file);

            } else if (file.isDirectory ()) {
                gatherAllFiles (file, files);
            }
        }
    }

    /**
     * Return a list containing the default files required by the given
     * deployment. The in-memory files of the MAR info are files that
     * eventually have XML representations, hence, the reason they are
     * specially handled.
     * 
     * @param project the project whose required files need to be
     * computed
     * @param marInfo the MAR info describing the deployment
     * @param includeDotProject if <code>true</code> the
     * <code>lisa.project</code> file under the project
     * folder is included in the list
     * @return a list containing all files required by the given
     * deployment.
     */
    public static final List<File> determineRequiredFiles(Project project,
            ModelArchiveInfo marInfo,
            boolean includeDotProject) {

        String assetName = marInfo.getDeploymentParameter("PrimaryAsset"); //$NON-NLS-1$
        // An in-memory primary asset has no file on disk, so it is scanned through the in-memory
        // map instead.
        File asset = ((assetName != null) && !marInfo.isPrimaryAssetInMemory()) ? asFile(project, assetName) : null;

        String stagingDocument = marInfo.getDeploymentParameter("StagingDocument"); //$NON-NLS-1$

        String configuration = marInfo.getDeploymentParameter("Configuration"); //$NON-NLS-1$

        List<File> files = determineRequiredFiles(project, asset, configuration, marInfo.getInMemoryFiles());

        // make sure the lisa.project file is included in the files list
        if (includeDotProject) {
            File file = new File(project.getProjectDir(), "lisa.project"); //$NON-NLS-1$
            if (!files.contains(file)) { files.add(file); }
        }

        // Add staging doc (and it's refs) if exists.
        if (stagingDocument != null) {
            File file = ModelArchiveUtils.asFile(project, stagingDocument);
            // The staging document is only scanned when it exists as a file and has not already
            // been collected.
            if (!files.contains(file) && file.isFile()) {
                gatherDependentFiles(file, new ProjectInfo(project), files);
            }
        }

        // Sorting gives a stable order, so the same project yields the same list and the same
        // archive layout.
        Collections.sort(files);
        return files;
    }


    private static List<File> determineRequiredFiles (Project project, File primaryAsset, String configuration, Map<String,IWriteXML> inMemoryFiles) {
        ProjectInfo projectInfo = new ProjectInfo(project);

        File defaultConfig =new File(project.getDefaultConfigFile());
        File settingsDir =new File(project.getProjectDir(),".settings");

        List<File> dependencies = new ArrayList<File>();
        // The default, the active and any selected configuration are each scanned both for the
        // files they reference and for their asset folder.
        gatherDependentFiles (defaultConfig, projectInfo, dependencies);
        gatherDependentConfigFiles (defaultConfig, projectInfo, dependencies);
        
        File activeConfig =new File(project.getActiveConfig().getLocation());
        gatherDependentFiles (activeConfig, projectInfo, dependencies);
        gatherDependentConfigFiles (activeConfig, projectInfo, dependencies);
        
        if (configuration != null) {
            File selectedConfig = asFile (project, configuration);
            gatherDependentFiles (selectedConfig, projectInfo, dependencies);
            gatherDependentConfigFiles (selectedConfig, projectInfo, dependencies);
        }

        if (primaryAsset != null) {
            gatherDependentFiles (primaryAsset, projectInfo, dependencies);
        }

        // Add entire settings folder.
        if (settingsDir.isDirectory()) {
            processFileReference(settingsDir, null, false, projectInfo, dependencies, false);
        }

        // In-memory files have no real location, so their asset name's parent folder under the
        // project root stands in as the base for test-case relative references; "model/a.tst"
        // gives "<root>/model".
        for (Map.Entry<String,IWriteXML> entry : inMemoryFiles.entrySet()) {
            String name = entry.getKey ();
            IWriteXML inMemoryFile = entry.getValue ();

            int lastSlash = name.lastIndexOf ('/');
            String parentPath = lastSlash < 0 ? "" : name.substring (0, lastSlash); //$NON-NLS-1$
            
            gatherDependentFiles (inMemoryFile, projectInfo, 
                    projectInfo.getProjectRoot() + File.separator + parentPath, dependencies);
        }

        // Add site.properties refs
        try {
            Properties siteProps = SiteProperties.getSiteProperties ();
            StringWriter writer = new StringWriter();
            if (siteProps != null) {
                siteProps.store (writer, null);
                gatherDependentFiles (writer.toString(), projectInfo, (primaryAsset != null) ? primaryAsset.getParent() : "", //$NON-NLS-1$
                        dependencies);
            }
        } catch (IOException e) {
            log.error("unable to load site.properties",e); //$NON-NLS-1$
        }
        return dependencies;
    }


    private static void gatherDependentFiles (File file, ProjectInfo projectInfo, List<File> dependencies) {
        // The file is added before it is read, so two documents that reference each other end the
        // recursion instead of looping forever.
        if (dependencies.contains (file)) return;
        
        dependencies.add (file);
        // Any failure while reading or scanning is only printed, so one unreadable dependency does
        // not stop the archive from being assembled; the file itself stays in the list.
        try (FileInputStream in = new FileInputStream (file)) {
            gatherDependentFiles (asCharSequence (in), projectInfo, file.getParent(), dependencies);
        } catch (Throwable th) {
            th.printStackTrace ();
        }
    }

    private static void gatherDependentConfigFiles (File configFile, ProjectInfo projectInfo, List<File> dependencies) {
        File assetDir = AssetUtils.getAssetDirForConfig(configFile);
        if (assetDir.exists()) {
            processFileReference(assetDir, null, false, projectInfo, dependencies, false);
        }
    }

    private static CharSequence asCharSequence (FileInputStream in) throws IOException {
        FileChannel channel = in.getChannel ();
        // The whole file is mapped read-only and decoded as UTF-8; the size is cast to int, so
        // files of 2 GB or more are not handled here.
        ByteBuffer buffer = channel.map (FileChannel.MapMode.READ_ONLY, 0L, (int) channel.size ());
        return Charset.forName ("UTF-8").newDecoder ().decode (buffer); //$NON-NLS-1$
    }

    private static void gatherDependentFiles (IWriteXML file, ProjectInfo projectInfo, String parentPath,
            List<File> dependencies) {
        try {
            gatherDependentFiles(asCharSequence (file), projectInfo, parentPath, dependencies);
        } catch (Throwable th) {
            th.printStackTrace ();
        }
    }

    private static void gatherDependentFiles (CharSequence sequence, ProjectInfo projectInfo, String parentPath,
            List<File> dependencies) {

        List<String> refs = findFileReferences (sequence);
        
        List<String> dirTreeFiles = getDirTreeSuiteEntries(sequence);
        // Data set dir trees are treated the same as suite dir trees.
        dirTreeFiles.addAll(getDirTreeDataSetEntries(sequence));
        List<String[]> dirOrDirTreeFiles = getDirOrDirTreeSuiteEntries(sequence, projectInfo.getProject());

        
        for (String ref : refs) {
            
            boolean takeEntireDirectoryTree = dirTreeFiles.contains(ref);
            String filespec = null;
            // Suite dir entries are taken in document order: the first pending entry is consumed
            // only when its spec equals the current reference, so references and suite entries
            // must appear in the same order for the right filespec to be paired.
            if (!dirOrDirTreeFiles.isEmpty() && dirOrDirTreeFiles.size() > 0) {
            	String[] values = dirOrDirTreeFiles.get(0);
            	if(ref.equals(values[0])) {
            		filespec = values[1];
            		dirOrDirTreeFiles.remove(0);
            	}
            }

            // The test-case placeholders are replaced by the folder of the document being scanned,
            // so the reference resolves relative to that document; the project placeholders
            // resolve against the project root, path or URL instead.
            if (ref.startsWith (LISA_TC_URL)) {
                ref = parentPath + ref.substring (LISA_TC_URL.length ());
            } else if (ref.startsWith (LISA_TC_PATH)) {
                ref = parentPath + ref.substring (LISA_TC_PATH.length ());
            } else if (ref.startsWith ("{{LISA_PROJ_ROOT}}")) { //$NON-NLS-1$
                ref = ProjectManager.convertPropertyStringToPath (ref, projectInfo.getProjectRoot());
            } else if (ref.startsWith ("{{LISA_PROJ_PATH}}")) { //$NON-NLS-1$
                ref = projectInfo.getProjectPath() + ref.substring ("{{LISA_PROJ_PATH}}".length ()); //$NON-NLS-1$
            } else if (ref.startsWith ("{{LISA_PROJ_URL}}")) { //$NON-NLS-1$
                ref = projectInfo.getProjectURL() + ref.substring ("{{LISA_PROJ_URL}}".length ()); //$NON-NLS-1$
            }

            // Detect and strip out dangling/orphaned {{PROPNAME}} tags.
            if (ref.trim().endsWith("}}") && ref.contains("{{")) {
                log.debug("stripping ending from " + ref); //$NON-NLS-1$
                ref = ref.substring (0, ref.lastIndexOf("{{")); //$NON-NLS-1$
                log.debug("                   to " + ref); //$NON-NLS-1$
            }

            // Detect and strip out unresolved properties and everything after them.
            if (ref.contains("{{") && ref.substring(ref.indexOf("{{")).contains("}}")) {
                log.debug("stripping middle and end from " + ref); //$NON-NLS-1$
                ref = ref.substring (0, ref.indexOf("{{")); //$NON-NLS-1$
                log.debug("                           to " + ref); //$NON-NLS-1$
            }

            // Detect and strip out * wildcard characters. 
            if (ref.trim().endsWith("*")) {
                log.debug("stripping * wildcardmiddle from " + ref); //$NON-NLS-1$
                ref = ref.trim().substring (0, ref.lastIndexOf("*")); //$NON-NLS-1$
                log.debug("                             to " + ref); //$NON-NLS-1$
            }

            // With no filespec the pattern stays null; the filter is then left to
            // SuiteEntry.isFileTypeMatchRegex.
            Pattern pattern = StrUtil.isEmpty(filespec) ? null : Pattern.compile(filespec);
            boolean patternMatchFileExt = SuiteEntry.isStringSuffixAsTstOrMar(filespec);

            processFileReference(new File(ref),
            		pattern, 
            		patternMatchFileExt, 
            		projectInfo, 
            		dependencies, 
            		takeEntireDirectoryTree);
			}
		}
			
			private static final CharSequence asCharSequence (IWriteXML in) throws IOException {
            if (in instanceof XMLString) {
                return ((XMLString) in).getXml ();
            } else {
                StreamHelp.BufferWriter writer = new StreamHelp.BufferWriter (8192,null);
            
                in.writeXML (writer.getPW ());
            
                return writer.close ();
            }
        }
        
    
	private static final void processFileReference(File dependent,
			Pattern pattern,
			boolean patternMatchFileExt,
			ProjectInfo projectInfo,
			List<File> dependencies,
			boolean takeEntireDirectoryTree) {
		if (log.isDebugEnabled()) log.debug("Processing file '" + dependent + "'"); //$NON-NLS-1$ //$NON-NLS-2$

		// Detect rel paths and convert to absoluts.
		try {
			// Canonical form resolves "..", "." and relative parts so the project-root prefix test
			// in storeDependentFile compares like with like; if that fails the plain absolute path
			// is used.
			dependent = dependent.getCanonicalFile();
		} catch (IOException ioe) {
			dependent = dependent.getAbsoluteFile();
		}

		// Add folders.
		if (dependent.isDirectory()) {
			storeDependentFile(dependent, projectInfo, dependencies);
			for(File child:dependent.listFiles()) {
				if (child.isFile()) {
					// Add the dependent file
					if(SuiteEntry.isFileTypeMatchRegex(pattern, patternMatchFileExt, child.getName())) {
						storeDependentFile(child, projectInfo, dependencies);
					}
				} else if(takeEntireDirectoryTree) {
					// Recurse into sub-dirs for dirtree entries.
					processFileReference(child,
							pattern,
							patternMatchFileExt,
							projectInfo, 
							dependencies,
							takeEntireDirectoryTree);					
				}
			}
		}
		// Add single file refs
		else if (dependent.isFile()) {
			storeDependentFile(dependent, projectInfo, dependencies);
		} else {
			// If the reference doesn't exist but its parent folder does, add the parent.
			if(!dependent.exists() && dependent.getParentFile() != null && dependent.getParentFile().exists()) {
				storeDependentFile(dependent.getParentFile(), projectInfo, dependencies);
			}
			if (log.isDebugEnabled()) log.debug("Skipping addition of non-existent file reference " + dependent); //$NON-NLS-1$
		}
	}

    /* matched LISA_PROJ_ROOT, LISA_PROJ_PATH, LISA_PROJ_URL, LISA_TC_PATH, LISA_TC_URL */
    private static final List<String> findFileReferences (CharSequence sequence) {
        List<String> result = new ArrayList<String> ();
        // The loop stops one short of the end so that the two-character "{{" test can read
        // charAt(loop + 1) without running past the sequence; a starter in the very last character
        // cannot begin a reference anyway.
        int max = sequence.length () - 1;
        int start = -1;
        for (int loop = 0; loop < max; loop++) {
            if (start >= 0) {
                if (matches (sequence, loop, ENDERS, LONGEST_ENDER)) {
                    result.add (grabFileReference(sequence, start, loop));
                    start = -1;
                }
            } else {
                // Checking for "{{" first is a cheap filter; the full starter comparison only runs
                // at positions that can actually begin a placeholder.
                if (sequence.charAt (loop) == '{'&& sequence.charAt (loop + 1) == '{') {
                    if (matches (sequence, loop, STARTERS, LONGEST_STARTER)) {
                        start = loop;
                    }
                }
            }
        }
        // A reference still open when the text ends runs to the end of the sequence, so a file
        // ending in "{{LISA_PROJ_PATH}}/data.csv" with no closing tag or newline is still
        // captured.
        if (start >= 0)
            result.add (grabFileReference (sequence, start, sequence.length()));
        return result;
    }
    
    private static final List<String> getDirTreeSuiteEntries(CharSequence sequence) {
    	List<String> fileReferences = new ArrayList<String>();
    	
    	if(sequence == null) {
    		return fileReferences;
    	}
    	
    	String stringSequence = sequence.toString();
    	
    	// Only text containing "<Suite>" in any case is parsed; a parse failure just means it was
    	// not a suite document.
    	if(!StringUtils.containsIgnoreCase(stringSequence, "<Suite>")) { //$NON-NLS-1$
    		return fileReferences;
    	}
    	
    	try {
			Document suiteDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
			SuiteInfo suiteInfo = new SuiteInfo(suiteDoc);
			List<SuiteEntry> suiteEntries = suiteInfo.getEntries();
			if(suiteEntries != null) {
				for (SuiteEntry suiteEntry:suiteEntries) {
					if(suiteEntry.isTypeDirTree()) {
						fileReferences.add(suiteEntry.getSpec());
					}
				}
			}
		} catch (IOException | SAXException | TestDefException e) {
			// The sequence may contain <Suite> without being a suite document.
			if(log.isInfoEnabled()) {
				log.info("Failed to parse suite file, but it's possible that the charsequence had <Suite> in it, but doesn't represent a suite: " + e); //$NON-NLS-1$
			}
		}
    	
    	return fileReferences;
    }

    private static final List<String[]> getDirOrDirTreeSuiteEntries(CharSequence sequence, Project project) {
    	List<String[]> fileReferences = new ArrayList<String[]>();
    	
    	if(sequence == null) {
    		return fileReferences;
    	}
    	
    	String stringSequence = sequence.toString();
    	
    	if(!StringUtils.containsIgnoreCase(stringSequence, "<Suite>")) { //$NON-NLS-1$
    		return fileReferences;
    	}
    	
    	try {
			Document suiteDoc = XMLUtils.openXMLDocFromStrBuffer(stringSequence, false);
			SuiteInfo suiteInfo = new SuiteInfo(suiteDoc);
			suiteInfo.addProjectConfigPropsToLaunchState(project);

			List<SuiteEntry> suiteEntries = suiteInfo.getEntries();
			if(suiteEntries != null) {
				for (SuiteEntry suiteEntry:suiteEntries) {
					if(suiteEntry.isTypeDir() || suiteEntry.isTypeDirTree()) {
						// Property placeholders in the filespec are resolved against the suite's
						// launch state, which first receives the project configuration properties.
						String value = TestExec.parseInState(suiteEntry.getFileSpec(),suiteInfo.getLaunchState());
						if(!StrUtil.isEmpty(value) && value.contains("{{") &&  value.contains("}}")) { //$NON-NLS-1$ //$NON-NLS-2$
							log.error("Failed to resolve regular expression for property : " +value); //$NON-NLS-1$
						}
						
						fileReferences.add(new String[]{suiteEntry.getSpec(), value});
					}

				}
			}
		} catch (IOException | SAXException | TestDefException e) {
			// The sequence may contain <Suite> without being a suite document.
			if(log.isInfoEnabled()) {
				log.info("Failed to parse suite file, but it's possible that the charsequence had <Suite> in it, but doesn't represent a suite: " + e); //$NON-NLS-1$
			}
		}
    	
    	return fileReferences;
    }
    
    private static final List<String> getDirTreeDataSetEntries(CharSequence sequence) {
        List<String> fileReferences = new ArrayList<String>();

    	// Text shorter than TC_FILE_MIN_LENGTH cannot be a test case or VSM, and the header
    	// substring below needs at least that many characters.
    	if(sequence == null || sequence.length() < TC_FILE_MIN_LENGTH) {
    		return fileReferences;
    	}
    	
    	String stringSequence = sequence.toString();

    	String header = stringSequence.substring(0, TC_FILE_MIN_LENGTH);
    	if(!header.contains("<TestCase") && !header.contains("<VSModel")) { //$NON-NLS-1$ //$NON-NLS-2$
    	    return fileReferences;
    	}

    	try
    	{
	    	ChildTextContext childTextContext = 
	    					new ChildTextContext(new String[]{
	    										 	"file-dirPath", //$NON-NLS-1$
	    										 	"includeSubDirs"}); //$NON-NLS-1$
	    	Map<String,String> attrToMatch = new HashMap<String,String>();
	    	attrToMatch.put("type", "com.obvelor.lisa.test.DirectoryFilesDataSet");  //$NON-NLS-1$ //$NON-NLS-2$
	    	ForwardingContext dataSetContext = new ForwardingContext("DataSet", attrToMatch, childTextContext);  //$NON-NLS-1$
	    	
    	
	    	DocumentParser parser = new DocumentParser();
	    	parser.parse(new StringReader(stringSequence), dataSetContext);
	    	
	    	List<String> dirPathList = childTextContext.getTexts("file-dirPath"); //$NON-NLS-1$
	    	List<String> subDirsList = childTextContext.getTexts("includeSubDirs"); //$NON-NLS-1$
	    	
	    	// Dir-path and include-subdirs values are paired by position, so each data set must
	    	// supply both children in the same order.
	    	for (int i=0; i < subDirsList.size(); i++) {
				if (Boolean.parseBoolean(subDirsList.get(i))) {
					fileReferences.add(dirPathList.get(i));
				}
			}
    	}
    	catch (SAXException e) {
    		// This can catch a non-XML file, where these values won't be found.
    		log.debug("Tried to parse a file that wasn't XML", e); //$NON-NLS-1$
    	}
    	catch (ParserConfigurationException | IOException e) {
    		log.warn("Problem attempting to parse test case while building MAR file",e); //$NON-NLS-1$
    	}
    	
    	return fileReferences;
    }


    
    private static final boolean matches (CharSequence sequence, int offset, String [] strings, int maxLen) {
        // The comparison window is clipped to the sequence length, so near the end a shorter slice
        // is tested and a starter or ender that would run past the end never matches.
        int end = Math.min (offset + maxLen, sequence.length());
        String test = sequence.subSequence (offset, end).toString ();
        for (String string : strings) {
            if (test.startsWith (string)) return true;
        }
        return false;
    }

    private static String grabFileReference (CharSequence sequence, int start, int end) {
        String name = sequence.subSequence (start, end).toString ().trim ();

        int percentIndex = name.indexOf ('%');

        if (percentIndex >= 0) {
            try {
                // References with a percent sign are URL-decoded first; a decoding failure is
                // logged and the raw text kept.
                name = URLDecoder.decode (name, "ASCII"); //$NON-NLS-1$
            } catch (Throwable th) {
                log.info ("Failed to decode "+name, th); //$NON-NLS-1$
            }
        }

        // XML entities are decoded last, so "&amp;" inside a path is returned as "&".
        name = XMLUtils.decodeString (name);
        
        return name;
    }

    private static final void storeDependentFile(File file,
            ProjectInfo projectInfo,
            List<File> dependencies) {
        // The name is lowercased before the path changes, so the extension checks below ignore
        // case.
        String name = file.getName().toLowerCase();

        // Make relative.
        file = FileHelper.getRelativePath(file, new File(projectInfo.getProjectRoot()), 1);
        String projectRoot = projectInfo.getProjectRoot();

        // Files outside the project root are logged and skipped, so the archive only holds project
        // content.
        if(!file.getAbsolutePath().startsWith(projectRoot)) {
			log.warn("The file " + file + " does not belong to the " + projectInfo + " project and will be skipped.");
			log.warn("   comparing " + projectRoot + " to " + file.getAbsolutePath());
            return;
        }

        // Files ending in .rsp are never added.
        if (name.endsWith(".rsp")) { //$NON-NLS-1$
            return;
        }

        // In case the Primary Asset is a MAR.
        if (name.endsWith(".mari")) { //$NON-NLS-1$
            gatherMARInfoDependencies(file,projectInfo,dependencies);
        } else if (name.endsWith(".tst") || name.endsWith(".vsm") || name.endsWith(".ste") || name.endsWith(".xml")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            gatherDependentFiles(file, projectInfo, dependencies);
        } else {
            if (!dependencies.contains(file)) {
                dependencies.add(file);

                // Selenium files need to register their auxillary file as a dependency.
                if (name.endsWith(".json")) {
                    gatherSeleniumJSONDependencies(file, projectInfo, dependencies);
                }
            }
        }
    }

    private final static void gatherMARInfoDependencies(File file, ProjectInfo projectInfo, List<File> dependencies) {
        // Same add-first guard as gatherDependentFiles, to stop repeated or circular visits.
        if (dependencies.contains(file)) return;

        dependencies.add(file);

        Iterable<Parameter> parameters = null;
        List<String> extras = null;
        try {
            ModelArchiveInfo marInfo = ModelArchiveInfo.load(file);
            parameters = marInfo.getDeploymentParameters();
            extras = marInfo.getExtraFileNames();
        } catch (Throwable th) {
            log.warn("Unable to load MAR info file " + file.getAbsolutePath(), th); //$NON-NLS-1$
        }

        // The parameters and extras stay null if the MAR info couldn't be loaded.
        if (parameters != null) {
            for (Parameter parameter : parameters) {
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

    private final static void gatherSeleniumJSONDependencies(File file, ProjectInfo projectInfo, List<File> dependencies) {
        try {
            // Read JSON file's scripts.
            String jsonContent = readSeleniumJSON(file);
            JSONObject scriptO = new JSONObject(new JSONTokener(jsonContent));
            if (!scriptO.has("type")) return; //$NON-NLS-1$
            if (!scriptO.has("scripts")) return; //$NON-NLS-1$
    
            // Only suites have extra scripts.
            String type = scriptO.getString("type"); //$NON-NLS-1$
            if (!type.equals("suite")) return;  //$NON-NLS-1$

            JSONArray scriptLocations = scriptO.getJSONArray("scripts"); //$NON-NLS-1$
            for (int i = 0; i < scriptLocations.length(); i++) {
                JSONObject script = scriptLocations.getJSONObject(i);
                if (!script.has("path")) continue; //$NON-NLS-1$
                String path = script.getString("path"); //$NON-NLS-1$
                if (StrUtil.isEmpty(path)) continue;
                
                // Convert the Selenium path to something usable.
                // Paths with folders outside the project root are ignored.
                if (path.startsWith("{{LISA_PROJ_ROOT}}")) { //$NON-NLS-1$
                    path = ProjectManager.convertPropertyStringToPath(path, projectInfo.getProjectRoot());
                }
                // A path holding a separator is kept only when it starts with the project root;
                // bare file names are resolved next to the JSON file.
                if ((path.contains("/") || path.contains("\\")) &&  //$NON-NLS-1$ //$NON-NLS-2$
                    (projectInfo.getProjectRoot() == null || !path.startsWith (projectInfo.getProjectRoot()))) { 
                    continue;
                }
                dependencies.add(isFullPath(path) ? new File(path) : new File(file.getParentFile(), path));
            }
        } catch (FileNotFoundException fex) {
            log.warn("Cannot find script file " + file.getAbsolutePath(), fex); //$NON-NLS-1$
            return;
        } catch (IOException ex) {
            log.warn("Error accessing script file : " + file.getAbsolutePath(), ex); //$NON-NLS-1$
        } catch (JSONException ex) {
            log.warn("Error parsing script file : " + file.getAbsolutePath(), ex); //$NON-NLS-1$
        }
       
    }

    public static boolean isFullPath(String s) {
        // Needs at least three characters, so "C:" or "/a" alone is not treated as a full path.
        if (   s.length()>2
            && (   s.charAt(1)==':' // Looks like "C:\" or "C:/"
                || s.charAt(0)=='/' // Looks like "/etc/stuff"
                || (   s.charAt(0)=='\\' 
                    && s.charAt(1)=='\\'))) { // Looks like UNC; "\\server\path" 
            return true;
        }
        return false;
    }

    public final static String readSeleniumJSON(File file) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            String jsonContent = sb.toString();
            // return all content from first curly brace.
            if (jsonContent.indexOf('{') > 0) {
                jsonContent = jsonContent.substring(jsonContent.indexOf('{'));
            }
            return jsonContent;
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException ioe) {
                log.warn("Error closing JSON script file : " + file.getAbsolutePath(), ioe); //$NON-NLS-1$
            }
        }
    }
    

    /**
     * Creates and returns a byte array representing the given model archive, suitable for writing to disk.
     * 
     * @param project the project whose model archive needs to be created
     * @param auditInfo the audit information to be stored in the model archive
     * @param marInfo the deployment information to be stored in the model archive
     * @param files the project files to be stored in the model archive
     * @return the byte array suitable for writing to disk
     */
    static final byte [] createArchive (Project project, ModelArchiveAuditInfo auditInfo, ModelArchiveInfo marInfo, List<File> files) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream (64*1024);
        ZipOutputStream out = new ZipOutputStream (baos);

        // The list is sorted in place, so callers see their list reordered.
        Collections.sort (files);
        
        // track written files, to keep out duplicates
        Set<File> written = new HashSet<File> ();

        try {
            // write out the audit info, then the MAR project info, then the regular
            // project files
            writeAuditInfo (out, auditInfo);
            writeMARInfo (out, marInfo);
            
            for (File file : files) {
                if (file.getName().endsWith (".maraudit")) continue; //$NON-NLS-1$
                if (file.getName().endsWith(".marinfo")) continue; //$NON-NLS-1$

                // A missing file is only logged; writeFile then fails to open it and the whole
                // archive build ends in a RuntimeException.
                if (!file.exists()) {
                    log.error ("Missing File: " + file); //$NON-NLS-1$
                }
                
                // ensure each file is published only once
                if ( !written.contains (file) ) {
                    writeFile (out, project, file);
                    written.add (file);
                }
            }
        } 
        catch (IOException ioe) {
            throw new RuntimeException (ModuleCore.resources.get("autogen.model.mar.ModelArchiveUtils.str.3", new String[] {}), ioe); //$NON-NLS-1$
        }
        finally {
            try {
                out.close ();
            } catch (IOException ioe) {
                throw new RuntimeException (ModuleCore.resources.get ("autogen.model.mar.ModelArchiveUtils.str.4", new String[] {}), ioe); //$NON-NLS-1$
            }
        }
        return baos.toByteArray ();
    }

    /**
     * Write out the project audit information to the archive.
     * @param zos the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    private static final void writeAuditInfo (ZipOutputStream zos, ModelArchiveAuditInfo auditInfo)
        throws IOException 
    {
        ZipEntry entry = new ZipEntry (".maraudit"); //$NON-NLS-1$
        zos.putNextEntry (entry);

        PrintWriter out = new PrintWriter (zos);
        auditInfo.writeXML (out);
        out.flush ();
    }

    /**
     * Write out the in-memory MAR project info to the archive.
     *
     * @param zos the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    private static final void writeMARInfo (ZipOutputStream zos, ModelArchiveInfo marInfo)
        throws IOException {
        for (String asset : marInfo.getInMemoryFiles ().keySet ()) {
            IWriteXML thing = marInfo.getInMemoryFiles ().get (asset);
            
            ZipEntry entry = new ZipEntry (asset);
            zos.putNextEntry (entry);

            PrintWriter out = new PrintWriter (zos);
            thing.writeXML (out);
            out.flush ();
        }
    }
    
    /**
     * Write out an externalized project file to the archive. This file may be a text file or a
     * binary file.
     *
     * @param zos the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    private static final void writeFile (ZipOutputStream zos, Project project, File file)
        throws IOException
    {
        // the asset name need only be relative to the project's parent folder,
        // e.g., the pathname is of the form <project>/<folders>/filename
        //
        String asset;
        try {
            // Assets are made relative to the project's parent folder, so every entry starts with
            // the project folder name.
            String projectRoot = project.getProjectDir().getParentFile().getAbsolutePath();
            asset = asAsset(projectRoot, file.getCanonicalPath(), false);
        }
        catch (IllegalArgumentException iae) {
            log.warn(iae.getMessage() + "\nThe file is being ignored."); //$NON-NLS-1$
            return;
        }

        // A trailing slash marks the entry as a folder to ZIP readers and gets no content.
        if (file.isDirectory() && !asset.endsWith("/")) { //$NON-NLS-1$
            asset += "/"; //$NON-NLS-1$
        }

        if (log.isDebugEnabled ()) {
            log.debug ("Adding " + asset + " to "+project.getName());
        }
        
        ZipEntry entry = new ZipEntry (asset);
        zos.putNextEntry (entry);

        if (!file.isDirectory ()) {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
                // just cat the file
                copy (in, zos);
            }
        }
    }

    /**
     * Returns a list containing the names of all entries within the given
     * byte array representing a model archive.
     * 
     * @param archive the byte array representing the archive
     * @return a list of entry names
     */
    static final String [] getEntryNames (byte [] archive) {
        List<String> work = new ArrayList<String> ();
        ByteArrayInputStream bais = new ByteArrayInputStream (archive);
        ZipInputStream in = new ZipInputStream (bais);
        ZipEntry entry = null;
        try {
            while ((entry = in.getNextEntry ()) != null) {
                work.add (entry.getName ());
            }
        } catch (IOException ioe) {
            // ignore
        } finally {
            StreamHelp.close (in);
        }
        String [] result = new String [work.size ()];
        work.toArray (result);
        return result;
    }
    
    /**
     * Opens the given entry within the given archive and returns a stream from
     * which the entry may read or <code>null</code> if the entry couldn't be
     * found or if I/O error occurred.
     * 
     * @param archive the byte array representing the archive
     * @param entryName the name of the entry to open
     * @return a stream for reading from the entry or <code>null</code> if the
     * entry was not be found or if an I/O error occurred
     */
    static final InputStream openEntry (byte [] archive, String entryName) {
        ByteArrayInputStream bais = new ByteArrayInputStream (archive);
        ZipInputStream in = new ZipInputStream (bais);

        ZipEntry entry = null;
        boolean ok = false;
        // Entry names always use "/", so a native-separator name is converted before comparing.
        if (File.separatorChar != '/') {
            entryName = entryName.replace(File.separator, "/"); //$NON-NLS-1$
        }
        try {
            while ((entry = in.getNextEntry ()) != null) {
                if (entry.getName ().equals (entryName)) {
                    // On a match the stream is returned open and positioned at that entry; the
                    // caller must close it. On no match or an error it is closed here.
                    ok = true;
                    return in;
                }
            }
        } catch (IOException ioe) {
            // ignore, and fall through
        } finally {
            if (!ok) {
                StreamHelp.close (in);
            }
        }
        return null;
    }

    /**
     * UNZIP the contents of a general MAR to a local directory.
     * 
     * @param archive the byte array representing the archive
     * @param directory the existing directory to extract into
     */
    static final void unzip (byte[] archive, File directory) {
        if (!directory.isDirectory ()) {
            throw new IllegalArgumentException (ModuleCore.resources.get ("autogen.model.mar.ModelArchiveUtils.str.5", new Object[] { directory })); //$NON-NLS-1$
        }

        String root = directory.getAbsolutePath ();
        ByteArrayInputStream bais = new ByteArrayInputStream (archive);
        ZipInputStream in = new ZipInputStream (bais);

        try {
            ZipEntry entry = null;
            while ((entry = in.getNextEntry ()) != null) {
                File file = new File (asFileName (root, entry.getName ()));

                // Every entry is checked against the target folder after canonicalising, so names
                // with ".." cannot write outside it.
                if (!isWithinDirectory (directory, file)) {
                    throw new IOException ("Archive entry lies outside of the target folder: " + entry.getName ()); //$NON-NLS-1$
                }

                // ensure the parent folder exists, if not, something is wrong
                // with the material
                File parent = file.getParentFile ();

                if (!parent.isDirectory () && !parent.mkdirs ()) {
                    throw new IOException (ModuleCore.resources.get ("autogen.model.mar.ModelArchiveUtils.str.6", new Object[] { parent })); //$NON-NLS-1$
                }

                if (entry.isDirectory ()) {
                    // A folder entry that cannot be created is only logged; for an already
                    // existing folder mkdirs also returns false.
                    if (!file.mkdirs ()) {
    	                log.error (ModuleCore.resources.get ("autogen.model.mar.ModelArchiveUtils.str.8", new Object [] {file})); //$NON-NLS-1$
                    }
                } else {
                    // write the file
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream (file);
                        copy (in, out);
                    }
                    finally {
                        StreamHelp.close (out);
                    }
                }
            }
        } catch (IOException ioe) {
            throw new RuntimeException (ModuleCore.resources.get ("autogen.model.mar.ModelArchiveUtils.str.7", new Object[] { directory }), ioe); //$NON-NLS-1$
        } finally {
            StreamHelp.close (in);
        }
    }
    
    private static boolean isWithinDirectory (File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath ();
        String filePath = file.getCanonicalPath ();
        // Adding the separator to the prefix stops "/out/dir2" from counting as inside "/out/dir".
        String prefix = basePath.endsWith (File.separator) ? basePath : basePath + File.separator;
        return filePath.equals (basePath) || filePath.startsWith (prefix);
    }

	private static final void copy (InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024 * 8];
		int count = 0;
		while ((count = in.read(buffer)) >= 0) {
			// A zero-length read writes nothing; only a negative count ends the copy.
			if (count > 0) {
				out.write(buffer, 0, count);
			}
		}
    }
    
    private ModelArchiveUtils () {}
    
    /**
     * Project root, path and URL are worked out once per scan and reused for every placeholder
     * substitution.
     */
    private static class ProjectInfo {
        private Project project;
        private String projectRoot;
        private String projectPath;
        private String projectURL;
        public ProjectInfo(Project project)
        {
            this.project = project;
            this.projectRoot = LisaDocInfo.calculateProjectRoot(project);
            this.projectPath = LisaDocInfo.calculateProjectPath(projectRoot);
            this.projectURL = LisaDocInfo.calculateProjectURL(projectRoot);
        }

        /**
         * @return the project
         */
        public Project getProject() {
            return project;
        }
       
        /**
         * @return the projectRoot
         */
        public String getProjectRoot() {
            return projectRoot;
        }

        /**
         * @return the projectPath
         */
        public String getProjectPath() {
            return projectPath;
        }

        /**
         * @return the projectURL
         */
        public String getProjectURL() {
            return projectURL;
        }

        @Override
        public String toString() {
            return projectRoot;
        }
    }
}
