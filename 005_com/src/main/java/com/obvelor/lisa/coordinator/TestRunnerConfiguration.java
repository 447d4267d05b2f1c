package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.test.TestEventListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains attributes pertaining to a test-run (a set of test cases).
 */
public class TestRunnerConfiguration {
	/** Default test update interval */
	public static int DEFAULT_TEST_UPDATE_INTERVAL = 1;

	/** Default staging document name */
	public static final String DEFAULT_STAGING_DOCUMENT = "com.obvelor.lisa.files.1user1cycle.stg";

    /** name of application **/
    private String appName;
    /**
     * Set only through the two-argument constructor.
     */
    private int appId;

    // MAR stuff
    private String mariFile;
    private String marFile;
    /**
     * Defaults to false, so a MAR is only built and the run ended when a caller asks for it.
     */
    private boolean makeMarAndExit = false;
    private String makeMarOutputPath;

	// staging document name
	private String stagingDocument = DEFAULT_STAGING_DOCUMENT;
	// test document name
	private String testDocument;
	// virtual service model path name
	private String virtualServiceModel;
	// config file name
	private String configFile;
	// test registry name
	private String testRegistryName;
	// Coordinator server name
	private String coordinatorServerName;
	// suite file name
	private String suiteFile;
	// TestRegistry holder
	private TestRegistry testRegistry;
	// auto-start test run flag
	private boolean autoStart;
	// test update interval
	private int testUpdateInterval = DEFAULT_TEST_UPDATE_INTERVAL;
	// name of plugin class
	private String pluginClassName;
	// name of HTML report output path
	private String htmlReportPath;
	// current lab name
	private String labName = "Default";
	// username to log in with
	private String user;
	// password for given username
	private String password;
	// set of attributes to add to environment
	private Map<String, String> attrs = new HashMap<>();
	/**
	 * Listener receives test events; the filter array is stored as given, so a caller that later
	 * modifies the array changes the filter seen here.
	 */
	private TestEventListener customListener;
	private int[] customListenerEventFilter;

    /**
     * Leaves appName null and appId zero; those two fields have no setters, so only the other
     * constructor can give them values.
     */
    public TestRunnerConfiguration() {
    }
    public TestRunnerConfiguration(String appName, int appId) {
      this.appName = appName;
      this.appId = appId;
    }

    public String getAppName() {
      return appName;
    }

    public int getAppId() {
      return appId;
    }

    public String getMariFile() {
        return mariFile;
    }

    public void setMariFile(String mariFile) {
        this.mariFile = mariFile;
    }

    public boolean isMakeMarAndExit() {
        return makeMarAndExit;
    }

    public void setMakeMarAndExit(boolean makeMarAndExit) {
        this.makeMarAndExit = makeMarAndExit;
    }

    public String getMakeMarOutputPath() {
        return makeMarOutputPath;
    }

    public void setMakeMarOutputPath(String makeMarOutputPath) {
        this.makeMarOutputPath = makeMarOutputPath;
    }

    public String getMarFile() {
        return marFile;
    }

    public void setMarFile(String marFile) {
        this.marFile = marFile;
    }

    /**
	 * @return Returns the stagingDocument.
	 */
	public String getStagingDocument() {
		return stagingDocument;
	}

	/**
	 * @param stagingDocument The stagingDocument to set.
	 */
	public void setStagingDocument(String stagingDocument) {
		this.stagingDocument = stagingDocument;
	}

	/**
	 * @return Returns the testDocument.
	 */
	public String getTestDocument() {
		return testDocument;
	}

	/**
	 * @return Returns the virtualServiceModel.
	 */
	public String getVirtualServiceModel() {
		return virtualServiceModel;
	}

	/**
	 * @param testDocument The testDocument to set.
	 */
	public void setTestDocument(String testDocument) {
		this.testDocument = testDocument;
	}

	/**
	 * @param virtualServiceModel The virtualServiceModel to set.
	 */
	public void setVirtualServiceModel(String virtualServiceModel) {
		this.virtualServiceModel = virtualServiceModel;
	}
	
	public String getConfigFile() {
		return configFile;
	}
	
	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * @return Returns the testRegistryName.
	 */
	public String getTestRegistryName() {
		return testRegistryName;
	}

	/**
	 * @param testRegistryName The testRegistryName to set.
	 */
	public void setTestRegistryName(String testRegistryName) {
		this.testRegistryName = testRegistryName;
	}

	/**
	 * @return Returns the coordinatorServerName.
	 */
	public String getCoordinatorServerName() {
		return coordinatorServerName;
	}

    public String getPluginClassName() {
        return pluginClassName;
    }

    public void setPluginClassName(String pluginClassName) {
        this.pluginClassName = pluginClassName;
    }

	/**
	 * @param coordinatorServerName The coordinatorServerName to set.
	 */
	public void setCoordinatorServerName(String coordinatorServerName) {
		this.coordinatorServerName = coordinatorServerName;
	}

	/**
	 * @return Returns the suiteFile.
	 */
	public String getSuiteFile() {
		return suiteFile;
	}

	/**
	 * @param suiteFile The suiteFile to set.
	 */
	public void setSuiteFile(String suiteFile) {
		this.suiteFile = suiteFile;
	}

	/**
	 * @return Returns the testRegistry.
	 */
	public TestRegistry getTestRegistry() {
		return testRegistry;
	}

	/**
	 * @param testRegistry The testRegistry to set.
	 */
	public void setTestRegistry(TestRegistry testRegistry) {
		this.testRegistry = testRegistry;
	}

	/**
	 * @return Returns the autoStart.
	 */
	public boolean getAutoStart() {
		return autoStart;
	}

	/**
	 * @param autoStart The autoStart to set.
	 */
	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	/**
	 * @param testUpdateInterval The testUpdateInterval to set.
	 */
	public void setTestUpdateInterval(int testUpdateInterval) {
		this.testUpdateInterval = testUpdateInterval;
	}

	/**
	 * @return Returns the testUpdateInterval.
	 */
	public int getTestUpdateInterval() {
		return testUpdateInterval;
	}

	/**
	 * @param htmlReportPath The htmlReportPath to set.
	 */
	public void setHtmlReportPath(String htmlReportPath) {
		this.htmlReportPath = htmlReportPath;
	}

	/**
	 * @return Returns the htmlReportPath.
	 */
	public String getHtmlReportPath() {
		return htmlReportPath;
	}

    /**
     * A single run is valid only if it names a MAR file, both a staging and a test document, or a
     * virtual service model. When a coordinator server name is set, a test registry must also be
     * set, or the result is false whatever else is present.
     */
    public boolean isExecSingleConfigValid() {
        if (getCoordinatorServerName() != null) {
            if (getTestRegistry() == null) {
                return false;
            }
        }
        // Staging document defaults to a non-null name, so in practice a test document alone
        // satisfies the second alternative unless the staging document was explicitly set to null.
        return  getMarFile() != null ||
                (getStagingDocument() != null && getTestDocument() != null) ||
                getVirtualServiceModel() != null;
    }

    public void setLabName(String labName) {
        this.labName  = labName;
    }

    public String getLabName() {
        return labName;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns the live map, not a copy; changes made by callers go straight into this
     * configuration.
     */
    public Map<String, String> getAttributes() {
        return attrs;
    }

    /**
     * A repeated key replaces the earlier value; HashMap accepts a null key or value.
     */
    public void addAttribute(String key, String value) {
        attrs.put(key, value);
    }

    public TestEventListener getCustomListener() {
        return customListener;
    }

    public void setCustomListener(TestEventListener customListener) {
        this.customListener = customListener;
    }

    public int[] getCustomListenerEventFilter() {
        return customListenerEventFilter;
    }

    public void setCustomListenerEventFilter(int[] customListenerEventFilter) {
        this.customListenerEventFilter = customListenerEventFilter;
    }
}
