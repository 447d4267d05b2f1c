package com.obvelor.lisa.pathfinder.builders;

import com.ca.lisa.apptest.json.AssertJSONEquals2;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.XMLResultsCache;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.AssertDiffEngine;
import com.obvelor.lisa.test.Assertion;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.testing.SuiteEntry;
import com.obvelor.lisa.testing.SuiteInfo;
import com.obvelor.lisa.utils.Meta;
import com.obvelor.lisa.utils.MetaUtils;
import com.obvelor.lisa.vse.stateful.common.VSEDateUtil;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.xml.xmldiff.assertion.GraphicalXMLDiffAssertion;
import com.obvelor.util.EncodingUtils;
import com.obvelor.util.ParameterList;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class represent PFI file with proper zip output stream to write necessary data.
 * 
 */
public final class PfiFile {
	
	/** keeps the copyright statement */		
	@NonNls    
    public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved"; //$NON-NLS-1$
	
	private static final Log log = LogFactory.getLog(PfiFile.class);
	
	/** Keeps the reasonable size of byte array */
    private static final int INITIAL_SIZE = 5 * 1024;

    public static final String PATHFINDER_IMPORT_EXTENSION = ".pfi";
    
    /** Local PFI name */
    private String name;
    
    /** Underlying file output stream */
    private ByteArrayOutputStream baos;
    
    /** Zip output stream */
    private ZipOutputStream out;
    
    /** Assets manipulator */
    private Manipulator manipulator;
    
    /** Holds whether the PFI contains assets for LISA VSE or no  */
    private boolean deployableToVSE;
    
    /** Holds whether the PFI contains assets for LISA SIM or no  */
    private boolean deployableToSim;

    /** Single test case name */
    private String testCaseName;

    /** Test suite name */
    private String testSuiteName;
    
    /** Storage configuration name */
    private String configName;

    /** User name */
    private String user;
    
    /** Source data */
    private String source;
    
    private boolean isAgentArtifact;
    private Set<String> addedAssetNames;
    private Map<String, SuiteInfo> addedSuites;
    private Map<String, Configuration> addedConfigs;

	/**
	 * @return the configName
	 */
	public String getConfigName() {
		return configName;
	}

	/**
	 * @param configName the configName to set
	 */
	public void setConfigName(String configName) {
		this.configName = configName;
	}

	/**
	 * @return the testCaseName
	 */
	public String getTestCaseName() {
		return testCaseName;
	}

	/**
	 * @param testCaseName the testCaseName to set
	 */
	public void setTestCaseName(String testCaseName) {
		this.testCaseName = testCaseName;
	}

	/**
	 * @return the testSuiteName
	 */
	public String getTestSuiteName() {
		return testSuiteName;
	}

	/**
	 * @param testSuiteName the testSuiteName to set
	 */
	public void setTestSuiteName(String testSuiteName) {
		this.testSuiteName = testSuiteName;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @param user the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @param source the source to set
	 */
	public void setSource(String source) {
		this.source = source;
	}

	public PfiFile(final String name) {
        this.name = name;

        this.baos = new ByteArrayOutputStream(INITIAL_SIZE);
        this.out = new ZipOutputStream(baos);
        this.manipulator = null;
    }
	
	/**
	 * Gets the name of this {@code PfiFile}
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Checks whether the PFI contains assets deployable to VSE
	 * 
	 * @return {@code true} if the PFI is deployable, otherwise {@code false}
	 */
	public boolean isDeployableToVSE() {
		return deployableToVSE;
	}

	public boolean isDeployableToSim() {
		return deployableToSim;
	}
	
	/**
	 * Sets the new {@link Manipulator} object. All assets will be changed 
	 * according to the changes made by this manipulator
	 * 
	 * @param manipulator {@link Manipulator} object to set
	 */
	public void setManipulator(Manipulator manipulator) {
		this.manipulator = manipulator;
	}
	
	/**
	 * Adds a {@link Configuration} object to the pfi file
	 * 
	 * @param configuration the {@link Configuration} object to write
	 * @return the path of the configuration inside the PFI
	 * @throws IOException
	 */
    public String addConfiguration(final String name, 
    		final Configuration configuration) throws IOException {
    	if (this.isAgentArtifact()) {
    		this.addedConfigs.put(name, configuration);
    		return fullPath("Configs", name + ".config");
    	}
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
        configuration.saveExternalConfig(baos);
        baos.close();
        this.setConfigName(name);
        return addAsset("Configs", name + ".config", baos.toByteArray());
    }
    
    /**
     * Adds a new {@code SuiteInfo} object to the PFI file
     * 
     * @param suite
     * @return the path of the suite inside the PFI file
     * @throws IOException if I/O error occurs
     */
    public String addSuite(final SuiteInfo suite) throws IOException {
    	String dir = ProjectManager.getInstance().getSuiteDir();
    	if (this.isAgentArtifact()) {
    		String name = suite.getName();
    		if (!this.addedSuites.containsKey(name)) {
    			this.addedSuites.put(name, suite);
    		} else {
    			SuiteInfo exsistsSuite = this.addedSuites.get(name);
    			for (SuiteEntry entry: suite.getEntries()) {
    				exsistsSuite.addSuiteEntry(entry);
    			}
    		}
    		return fullPath(dir, name + ".ste");
    	}
    	this.deployableToSim = true;
        String name = suite.getName() + ".ste";
        this.setTestSuiteName(name);
    	return addAsset(dir, name, suite);
    }

    /**
     * Adds the new {@code TestCase} object to the PFI file. 
     * The response file isn't included at this time
     * 
     * @param testCase {@link TestCase} object to write
     * @return the path of the test case inside the PFI file
     * @throws IOException if I/O error occurs
     * 
     * @see #addTestCase(TestCase, boolean)
     */
    public String addTestCase(final TestCase testCase) throws IOException {
    	return this.addTestCase(testCase, false);
    }
    
    /**
     * Adds the new {@code TestCase} object to the PFI file 
     * 
     * @param testCase {@link TestCase} object to write
     * @param writeResponse {@code boolean} flag indicates whether the response file 
     * will be written to the PFI file or no. If {@code true} then the response file
     * will be written, otherwise the response file will be ommited  
     * @return the path of the test case inside the PFI file 
     * @throws IOException if I/O error occurs
     */
    public String addTestCase(final TestCase testCase, boolean writeResponse) 
    		throws IOException {
        return addTestCase("Tests", testCase, writeResponse);
    }
    
    /**
     * Adds the new {@code TestCase} object to the specified path inside the PFI file 
     * 
     * @param path path where the new case will be written
     * @param testCase {@link TestCase} object to write
     * @param writeResponse {@code boolean} flag indicates whether the response file 
     * will be written to the PFI file or no. If {@code true} then the response file
     * will be written, otherwise the response file will be ommited  
     * @return the path of the test case inside the PFI file 
     * @throws IOException if I/O error occurs
     */
    public String addTestCase(final String path, final TestCase testCase, 
    		boolean writeResponse) throws IOException {
    	this.deployableToSim = true;
        String user = this.getUser() == null ? "" : this.getUser();
        String source = this.getSource()  == null ? "" : this.getSource();
        if (!user.isEmpty() || !source.isEmpty()) {
          //Set the meta.user and meta.source tags so that they can be accessed in reporting later on
          Meta meta = MetaUtils.getInstance().createNewMeta();
          meta.getCreateVersion().setAuthor(user);
          meta.getCreateVersion().setSource(source);
          testCase.setMeta(meta);
        }
    	adjustTestcaseName(testCase, path);
    	String fullPath = addAsset(path, testCase.getName() + ".tst", testCase);
        
        if (writeResponse) {
        	List<String> stepNames = new ArrayList<String>();
        	List<Object> returnValues = new ArrayList<Object>();
        	
        	gatherResponseFileInfo(testCase, stepNames, returnValues);
    		ByteArrayOutputStream baos = new ByteArrayOutputStream(3 *1024);
    		PrintWriter out = new PrintWriter(baos);
    		TestCaseInfo.saveResults(out, testCase.getName(), stepNames, returnValues);
    		out.close();
    		this.addAsset(path, testCase.getName() + ".rsp" , baos.toByteArray());
        }
        this.setTestCaseName(testCase.getName());
        return fullPath;
    }
    
    private void gatherResponseFileInfo(TestCase testCase, 
    		List<String> stepNames, List<Object> returnValues) {
        for (Map.Entry<String, TestNode> entry: testCase.getNodes().entrySet()) {
			for (Assertion assertion : entry.getValue().getAssertions()) {
				if (assertion instanceof AssertDiffEngine) {
					stepNames.add(entry.getValue().getName());
					returnValues.add(((AssertDiffEngine)assertion).getParams()[0]);
				} else if (assertion instanceof GraphicalXMLDiffAssertion) {
					stepNames.add(entry.getValue().getName());	
					ParameterList parameterList = assertion.getCustomParameters();
					// grab XML the Diff Assertion is currently referencing
					String xml = GraphicalXMLDiffAssertion.getControlXML(parameterList);
					XMLResultsCache results = new XMLResultsCache(xml);
					returnValues.add(results);
				} else if (assertion instanceof AssertJSONEquals2) {
					stepNames.add(entry.getValue().getName());
					returnValues.add(((AssertJSONEquals2)assertion).getExpectedValue());
				}
			}
        }        
    }

    /**
     * Adds the new VSE model
     * 
     * @param model {@code TestCase} representing the model, must be passed 
     * to this method as a test case
     * @return the path of the VS model inside the PFI file 
     * @throws IOException if I/O error occurs
     */
    public String addVSModel(final TestCase model) 
            throws IOException {
        deployableToVSE = true;
        String user = this.getUser() == null ? "" : this.getUser();
        String source = this.getSource()  == null ? "" : this.getSource();
        if (!user.isEmpty() || !source.isEmpty()) {
          //Set the meta.user and meta.source tags so that they can be accessed in reporting later on
          Meta meta = MetaUtils.getInstance().createNewMeta();
          meta.getCreateVersion().setAuthor(user);
          meta.getCreateVersion().setSource(source);
          model.setMeta(meta);
        }
        String name = model.getName() + ".vsm";
        return addAsset(ProjectManager.getInstance().getVSModelDir(), 
                name, model);
    }

    /**
     * Adds the new Virtual service image 
     * 
     * @param image the image itself
     * @return the path of the image inside the PFI
     * @throws IOException if I/O error occurs
     */
    public String addVSImage(final ServiceImage image) throws IOException {
        deployableToVSE = true;
        String name = image.getName() + ".vsi";
        return addAsset(ProjectManager.getInstance().getVSImageDir(), name, image);
    }
    
    /**
     * Adds the data file including its content
     * @param name the name of data file 
     * @param asset the data file content
     * @return the path of the data file inside the PFI file
     * @throws IOException if I/O error occurs
     */
    public String addDataFile(final String name, final byte[] asset) 
            throws IOException {
        return addAsset("Data", name, asset);
    }
    
    /**
     * Adds the asset inside the specified directory
     * 
     * @param path the directory path
     * @param name the asset name
     * @param asset the {@link IWriteXML} object to write
     * @return the path of the asset inside the PFI file
     * @throws IOException if I/O error occurs
     */
    public String addAsset(final String path, final String name, 
    		final IWriteXML asset) 
            throws IOException {
    	final StringWriter sw = new StringWriter();
    	final PrintWriter pw = new PrintWriter(sw);
		asset.writeXML(pw);
		pw.close();
		String text = sw.toString();
    	if (manipulator != null) {
    		text = manipulator.applyUpdates(name, text);
    	}
        return addAsset(path, name, text.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Adds the new asset inside the PFI file. The asset will be written inside the specified 
     * directory using the specified name.
     * 
     * @param path the directory path
     * @param name the asset name
     * @param asset the actual content of asset
     * @return the path of the asset inside the PFI
     * @throws IOException if I/O error occurs
     */
    public String addAsset(final String path, final String name, 
    		final byte[] asset) throws IOException {
    	final String fullName = fullPath(path, name);
        final ZipEntry entry = new ZipEntry(fullName);
        this.out.putNextEntry(entry);
        this.out.write(asset);
        this.out.closeEntry();
        return fullName;
    }
    
    /**
     * Translates the short asset name to full name including path prefix 
     * 
     * @param path the asset prefix
     * @param name the asset name 
     * @return the full path of the asset, e.g. Tests/test.tst
     */
    private static String fullPath(final String path, String name) {
        final int p = name.lastIndexOf('.');
        String ext = p < 0 ? "" : name.substring(p);
        if (p >= 0) {
            name = name.substring(0, p);
        }
        name = name.replaceAll("[/$\\\\|:;\"'*&!`<>\\[\\](){}.?+]", "_") + ext;
        if (path != null) {
            if (path.length() > 0 && !path.endsWith("/")) {
                name = path + "/" + name;
            } else {
                name = path + name;
            }
        }
        return name;
    }
    
    /**
     * Publishes the created PFI, but doesn't store it anywhere on the server side
     * 
     * @param request
     * @param response
     * @throws IOException
     */
    public void publish(HttpServletRequest request,
           HttpServletResponse response) throws IOException {
        final OutputStream out = response.getOutputStream();
        final String fileNameAttr = EncodingUtils.getFileNameAsHTTPAttr(request.getHeader("User-Agent"), name);
        
        this.close();
        
        response.setContentType("application/x-octet-stream");
        response.setContentLength(baos.size());
        response.setHeader("Content-Disposition", "attachment;" + fileNameAttr); 

        out.write(baos.toByteArray());
        out.flush();
        out.close();
    }
    
    /**
     * Stores the PFI to the file system
     * 
     * @param directory target folder for PFI file. So the baseline file
     * will be stored at this folder using the local {@link #name} 
     * 
     * @throws IOException if I/O error occurs
     */
    public void save(File directory) throws IOException {
        final File file = new File(directory, name);
        
        this.close();
        
        try (BufferedOutputStream out = new BufferedOutputStream(
                        Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE,
                                StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))) {
            out.write(this.baos.toByteArray());
        } 
    }

    /** 
     * Closes the zip output stream 
     */
    public void close() {
    	if (this.isAgentArtifact() && this.out != null) {
    		this.deployableToSim = true;
    		String dir = ProjectManager.getInstance().getSuiteDir();
    		for (String sname: this.addedSuites.keySet()) {
    			SuiteInfo si = this.addedSuites.get(sname);
    			try {
    				this.addAsset(dir, sname + ".ste", si);
    			}
    			catch(IOException e) {
    				log.error("error while create suite " + sname, e);
    			}
    		}
    		for (String cname: this.addedConfigs.keySet()) {
    			try {
    				Configuration configuration = this.addedConfigs.get(cname);
    				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
    				configuration.saveExternalConfig(baos);
    				baos.close();
    				this.setConfigName(cname);
    				addAsset("Configs", cname + ".config", baos.toByteArray());
    			}
    			catch(IOException e) {
    				log.error("error while create config " + cname, e);
    			}
    		}
    	}

    	if (this.out != null ) {
            try {
            	this.out.close();
                this.baos.close(); // no-op for ByteArrayOutputStream
                this.out = null;
            } catch (IOException ioe) {
            	log.error("Error closing the PFI file.", ioe);
            }
        }
    }
    
    /**
     * Gets the actual content of PFI file. 
     * 
     * @return the {@code byte} array containing data
     */
    public byte[] toByteArray() {
    	return this.baos.toByteArray();
    }
    
    public void setName(String pfiname) {
    	// It should be used with extreme precaution!!!!!!
    	this.name = pfiname;
    }

	public boolean isAgentArtifact() {
		return isAgentArtifact;
	}

	public void setAgentArtifact(boolean isAgentArtifact) {
		this.isAgentArtifact = isAgentArtifact;
		if (isAgentArtifact) {
    		this.addedAssetNames = new HashSet<String>();		
    		this.addedSuites = new HashMap<String, SuiteInfo>();		
    		this.addedConfigs = new HashMap<String, Configuration>();		
		}
	}
	
    /**
     * change the name of the testcase, if it is being used by more than one Testcase
     * @param testcase
     * @param path
     */
    public void adjustTestcaseName(TestCase testcase, String path) {
    	if (!this.isAgentArtifact()) return;
        String caseName = testcase.getName();
        String fullName = fullPath(path, caseName);
        if (this.addedAssetNames.contains(fullName)) {
            String caseNamePrefix = caseName;
            String caseNameSuffix = "";
            int dotIndex = caseName.lastIndexOf('.');
            if (dotIndex >= 0) {
                caseNameSuffix = caseName.substring(dotIndex);
                caseNamePrefix = caseName.substring(0, dotIndex);
            }

            int caseNum = 1;
            while (this.addedAssetNames.contains(fullName)) {
                caseName = caseNamePrefix + "_" + (caseNum) + caseNameSuffix;
                fullName = fullPath(path, caseName);
                caseNum++;
            }
        }
        this.addedAssetNames.add(fullName);
        testcase.setName(caseName);
    }

    /**
     * Interface to handle the generation of modified baseline and response files
     */
    public static interface Manipulator {
        /**
         * Submits the {@code text} (either a TC or a VSM)
         * and returns the modified text
         * @param name either a TC or VSM file name (with extension)
         * @param text as input; as output, depending on this object's behavior
         */
        String applyUpdates(String name, String text);
        
    }

    /**
     * Generalizes the dates found after the meta section of test cases.
     */
    public static class MagicDateManipulator implements Manipulator {
        
        private static final String END_META = "</meta>";

        @Override
        public String applyUpdates(String name, String text) {
            if (name.endsWith(".tst")) { //this is a test.
                String header = text.substring(0, text.indexOf(END_META));
                String body = text.substring(text.indexOf(END_META));
                body = VSEDateUtil.generalizeDates(body);
                text = header + body;
            }
            return text;        
        }
        
    }

}
