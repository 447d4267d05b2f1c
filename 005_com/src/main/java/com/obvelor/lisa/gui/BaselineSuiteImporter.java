package com.obvelor.lisa.gui;

import com.obvelor.lisa.repo.NewProjectPanel;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.resources.Strings;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.awt.Component;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports baseline projects with Pathfinder
 */
public class BaselineSuiteImporter {
	
	public static final String PATHFINDER_IMPORT_EXTENSION = ".pfi";
	
	private static Log LOGGER = LogFactory.getLog("com.obvelor.lisa.gui.BaselineSuiteImporter");
	
	/** the component that will be parent to any dialogs we create */
	private Component parent;
	
	/** the target lisa project */
	private Project project;
		
	/** the file to import */
	private File sourceFile;
	
	/** the target project's root location */
	private File projectRootDirectory;
	
	/** the base name of the baseline suite */
	private String baselineSuiteName;
	
	/** the imported name for the baseline suite */
	private String uniqueBaselineSuiteName;

	/**
	 * Create an importer for the specified project/file
	 * 
	 * @param parent The parent component we'll be putting dialogs on
	 * @param project The project we're importing into
	 * @param sourceFile The source baseline exports
	 */
	public BaselineSuiteImporter(Component parent, Project project, File sourceFile) {
		super();
		this.parent = parent;
		this.project = project;
		this.sourceFile = sourceFile;
		this.projectRootDirectory = project.getProjectDir();
	}
	
	/**
	 * Execute the import
	 * 
	 * @return True if nothing (caught) failed
	 */
	public boolean execute() {
		boolean imported = false;
		try {
			findBaselineSuiteName();
			importFiles();
			imported = true;
		} catch (Exception e) {
			LOGGER.error(e, e);
			imported = false;
		}
		return imported;
	}

	/**
	 * Import all files from the archive
	 * 
	 * @throws IOException
	 */
	private void importFiles() throws IOException, TestDefException {
	    ZipFile zipFile = null;
	    try {
	        zipFile = new ZipFile(sourceFile);
	        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
	        while (enumeration.hasMoreElements()) {
	            ZipEntry zipEntry = enumeration.nextElement();
	            String zipName = zipEntry.getName();

	            // When a suite was found, every entry path containing the old suite name is
	            // rewritten to the unique name. Example: "a/Base.ste" becomes "a/CopyOfBase.ste".
	            if (baselineSuiteName != null) {
	                zipName = StrUtil.replaceString(zipName, baselineSuiteName, uniqueBaselineSuiteName);
	            }

	            File location = new File(projectRootDirectory, zipName);
	            // Checked before any directory or file is made, so an entry such as "../x" that
	            // resolves outside the project root aborts the import.
	            ensureInsideProject(location);
	            if (zipEntry.isDirectory()) {
	                if (!location.exists() && !location.mkdirs()) {
	                    throw new IOException("Failed to create directory " + location);
	                }
	            } else {
	                // Parent folders are created for file entries too, since an archive need not
	                // list directory entries before their files.
	                File dir = new File(FilenameUtils.getFullPath(location.getAbsolutePath()));
	                if (!dir.exists() && !dir.mkdirs()) {
	                    throw new IOException("Failed to create directory " + dir);
	                }

	                // A ".config" entry is merged with the default config instead of being copied
	                // as a file.
	                if (FilenameUtils.getExtension(location.getAbsolutePath()).equals("config")) {
	                    importConfig(zipFile.getInputStream(zipEntry), location);
	                } else {
	                    copyInputStream(zipFile.getInputStream(zipEntry), new BufferedOutputStream(new FileOutputStream(location.getAbsolutePath())));
	                    // Only files the project counts as test files are registered with it after
	                    // copying.
	                    if (ProjectManager.isValidProjectTestFile(location.getAbsolutePath(), project)) {
	                        NewProjectPanel.projectizeTheseFiles(project, new String[] { location.getAbsolutePath() }, true);
	                    }
	                }
	            }
	        }
	    } finally {
	        if (zipFile != null) {
                zipFile.close();
            }
	    }
	}

	/**
	 * Make sure the given location lies within the project's root directory
	 * 
	 * @param location The location to check
	 * @throws IOException if the location is outside the project directory
	 */
	private void ensureInsideProject(File location) throws IOException {
		// Both paths are made canonical so ".." and symbolic links are resolved before the prefix
		// check. Path.startsWith compares whole name parts, so "/proj2" is not taken as inside
		// "/proj".
		File base = projectRootDirectory.getCanonicalFile();
		File target = location.getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath())) {
			throw new IOException("Archive entry is outside the project directory: " + location);
		}
	}

	/**
	 * Importing config is a special case
	 * 
	 * For now simply check if the imported config is identical to the target
	 * default/active config. If it is, then don't import it. If not, then
	 * save it off and activate it.
	 * 
	 * @param inputStream The config stream from the source file
	 * @param location The save location
	 * @throws TestDefException 
	 * @throws IOException 
	 */
	private void importConfig(InputStream inputStream, File location) throws IOException, TestDefException  {
		ParameterList defaultProps = project.getDefaultConfig().getProps(null);
		
		ParameterList baselineProps = new ParameterList();
		baselineProps.readPropertyStream(inputStream);

		boolean modifiedActiveConfig = false;
		
		// Loops over a clone because entries are removed from baselineProps during the loop.
		for (Parameter p : (ParameterList)baselineProps.clone()) {
			Parameter check = defaultProps.getParameter(p.getKey());
			
			if (check == null) {
				//key is not in default config, so add key/value to projects active config
				defaultProps.addParameter(p);
				modifiedActiveConfig = true;
				
				//remove the key from the baseline props for saving off, as we've already saved it to
				//the active config
				baselineProps.removeParameter(p.getKey());
			} else if (check.getValue().equals(p.getValue())) {
				//key is already in default config with value -- don't bother writing out for baseline
				baselineProps.removeParameter(p.getKey());
			} 
		}
		
		if (modifiedActiveConfig) {
			project.getActiveConfig().saveExternalConfig();
		}
		
		//save off what's left in baseline props
		
		if (baselineProps.size() > 0) {
			baselineProps.writePropertyFile(new PrintWriter(location));
			
			Configuration configuration = new Configuration();
			configuration.setProps(baselineProps);
	
			//activate the baseline config
			project.setActiveConfig(configuration);
			ProjectManager.activateConfig(project, location.getAbsolutePath());
		}
	}

	/**
	 * Copy a stream, and close it when done
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static final void copyInputStream(final InputStream in, final OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		try {
			// read returns -1 at end of stream; a read of 0 bytes just loops again.
			while((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);

			}
		} finally {
			// Both streams are closed whether or not an exception occurs.
			try {
				in.close();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Search the file for the base name of the baseline suite (stored in
	 * the name of the .ste file). If the file can't be found, then
	 * uniqueBaselineSuiteName will be the same as baselineSuiteName
	 * 
	 * @throws IOException
	 */
	private void findBaselineSuiteName() throws IOException {
	    ZipFile zipFile = null;
	    try {
	        zipFile = new ZipFile(sourceFile);
	        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
	        while (enumeration.hasMoreElements()) {
	            ZipEntry zipEntry = enumeration.nextElement();

	            String zipName = zipEntry.getName();
	            // With no dot, lastIndexOf gives -1, so the whole name is used as the extension.
	            String ext = zipName.substring(zipName.lastIndexOf('.') + 1, zipName.length());

	            if (ext != null && ext.equals("ste")) {
	                baselineSuiteName = FilenameUtils.getBaseName(zipName);
	                uniqueBaselineSuiteName = ensureUniqueSuiteName(zipName);
	                // Only the first ".ste" entry sets the suite name; if there is none, the names
	                // stay null and paths are not renamed.
	                break;
	            }
	        }
	    } finally {
	        if (zipFile != null) {
	            zipFile.close();
	        }
	    }
	}

	/**
	 * Ensures the new baseline suite has a unique suite name, prompting the user
	 * if necessary.
	 * 
	 * @param filename The desired filename (relative to project)
	 * @return The unique name for the project
	 * 
	 * @throws IOException 
	 */
	private String ensureUniqueSuiteName(String filename) throws IOException {
		File destFile = new File(projectRootDirectory, filename);
		
		if (destFile.exists()) {
			String suiteDir = FilenameUtils.getPath(filename);
			String suiteFile = FilenameUtils.getName(filename);
			
			// The user's name keeps the original folder, and the check repeats until no file of
			// that name exists.
			filename = LisaGuiPanel.getTextField(parent, 
					Strings.get("project.tree.import.baseline.dupe.title"), 
					Strings.get("project.tree.import.baseline.dupe.request"), 
					"CopyOf" + suiteFile);
			
			// An empty or cancelled answer stops the whole import.
			if (StrUtil.isEmpty(filename)) {
				throw new IOException("Baseline Suite already exists, can't import...");
			}
			
			filename = ensureUniqueSuiteName(suiteDir + filename);
		}
		
		// Only the base name is returned. Example: "dir/CopyOfBase.ste" gives "CopyOfBase".
		filename = FilenameUtils.getBaseName(filename);
		
		return filename;
	}
}
