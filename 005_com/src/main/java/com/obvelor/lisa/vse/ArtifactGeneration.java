package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper implementation to encapsulate the configuration for the artifact generation steps.
 */
public class ArtifactGeneration implements Serializable, RecordingConfigComponent {
    @NonNls
    private static final String BASE_PATH = "basePath";
    @NonNls
    private static final String ALLOW_DUP_SPECIFIC_TXNS = "allowDupSpecificTxns";
 // support old name:
    @NonNls
    private static final String DEFAULT_NON_LEAF_NAVIGATION__DEPRECATED = "defaultNavigation";
    @NonNls
    private static final String DEFAULT_NON_LEAF_NAVIGATION = "defaultNonLeafNavigation";
    @NonNls
    private static final String DEFAULT_LEAF_NAVIGATION__DEPRECATED = "leafNavigation";
    @NonNls
    private static final String DEFAULT_LEAF_NAVIGATION = "defaultLeafNavigation";
    @NonNls
    private static final String VSM_STYLE = "vsmStyle";

	@NonNls
    public static final String WIDE = "WIDE";
    @NonNls
    public static final String LOOSE = "LOOSE";
    @NonNls
    public static final String CLOSE = "CLOSE";

    @NonNls
    public static final String EFFICIENT = "efficient";
    @NonNls
    public static final String FLEXIBLE = "flexible";
    
    @NonNls
    private static final String EXPORT_FILE = "exportFile";
    
    private static final Log log = LogFactory.getLog(ArtifactGeneration.class.getName());
    
	private String basePath = "/";
    private boolean allowDupSpecificTransactions = false;
    /**
     * Navigation defaults are stored uppercase; the setters uppercase any value, so comparisons
     * elsewhere can match exactly.
     */
    private String defaultNonLeafNavigation = WIDE;
    private String defaultLeafNavigation = LOOSE;
    /**
     * The default is lowercase "efficient" while setVsmStyle stores uppercase, so the stored form
     * depends on whether it was ever set; isEfficientStyle ignores case to cover both.
     */
    private String vsmStyle = EFFICIENT;
    
    protected String exportFile = null;
	
    /**
	 * Empty constructor
	 */
	public ArtifactGeneration() {
		super();
	}
	
    /**
     * Returns the base path. Defaults to "/".
     *
     * @return a base path to be used for naming grouping step names in the test case
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Sets the base path.
     * @param basePath the new value for the base path
     */
    public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	/**
	 * Returns if duplicate specific transactions are allowed.
	 *
	 * @return boolean the allowDuplicate flag
	 */
	public boolean isAllowDuplicateSpecificTransactions() {
		return allowDupSpecificTransactions;
	}
	/**
	 * Sets the allowDuplicate. This defaults to <code>false</code>
	 * @param duplicateSpecificTransactions the allowDuplicate to set
	 */
	public void setAllowDuplicateSpecificTransactions(boolean duplicateSpecificTransactions) {
		this.allowDupSpecificTransactions = duplicateSpecificTransactions;
	}

	/**
	 * The way to navigate between intermediate VSM nodes: WIDE, LOOSE, or CLOSE
	 * @return the VSMNavigation
	 */
	public String getDefaultNonLeafNavigation() {
		return defaultNonLeafNavigation;
	}
	/**
	 * Set the way to navigate between intermediate VSM nodes: WIDE, LOOSE, or CLOSE
	 * @param defaultNavigation the VSMNavigation to set
	 */
	public void setDefaultNonLeafNavigation(String defaultNavigation) {
		// Null is ignored and keeps the previous value; any other string is accepted without
		// checking it against WIDE, LOOSE or CLOSE.
		if (defaultNavigation!=null) {
			this.defaultNonLeafNavigation = defaultNavigation.toUpperCase();
		}
	}
	
	/**
	 * The default leaf node way to navigate method. Defaults to LOOSE
	 * 
	 * @return the VSMNavigation
	 */
	public String getDefaultLeafNavigation() {
		return defaultLeafNavigation;
	}

	/**
	 * Set the way to navigate to a leaf node in the VSM. valid values are WIDE, CLOSE, and LOOSE
	 * @param defaultLeafNavigation the leaf navigation to be set
	 */
	public void setDefaultLeafNavigation(String defaultLeafNavigation) {
		if (defaultLeafNavigation!=null) {
			this.defaultLeafNavigation = defaultLeafNavigation.toUpperCase();
		}
	}
	
	/**
	 * Gets the VSM style, either EFFICIENT or FLEXIBLE
	 * @return String vsmStyle
	 */
	public String getVsmStyle() {
		return vsmStyle;
	}

	public boolean isEfficientStyle() {
		return vsmStyle.equalsIgnoreCase(EFFICIENT);
	}
	
	/**
	 * Sets the VSM generation style
	 * @param vsmStyle The vsm builder style (efficient/flexible)
	 */
	public void setVsmStyle(String vsmStyle) {
		if (vsmStyle!=null) {
			this.vsmStyle = vsmStyle.toUpperCase();
		}
	}
	
	/**
	 * Gets the Export location
	 * @return the export file
	 */
	public String getExportFile() {
		return exportFile;
	}
	
	public void setExportFile(String exportFile) {
	    this.exportFile = exportFile;
	}

	public void mergeFromJSONString(String config) throws JSONException {
		// Only keys present in the string overwrite fields; absent keys keep their current values.
		initialize(new JSONObject(config));
		}

	public void initialize(JSONObject json) throws JSONException {
		// A null object leaves every field unchanged.
		if (json == null) {
			return;
		}
		try {
	        if (json.has(BASE_PATH))
	            setBasePath(json.optString(BASE_PATH));
	        if (json.has(ALLOW_DUP_SPECIFIC_TXNS))
	        	setAllowDuplicateSpecificTransactions(json.optBoolean(ALLOW_DUP_SPECIFIC_TXNS));
	        if (json.has(DEFAULT_NON_LEAF_NAVIGATION__DEPRECATED))
	            setDefaultNonLeafNavigation(json.optString(DEFAULT_NON_LEAF_NAVIGATION__DEPRECATED));
	        // The current key is applied after the deprecated one, so when both are present the
	        // current key wins.
	        if (json.has(DEFAULT_NON_LEAF_NAVIGATION))
	            setDefaultNonLeafNavigation(json.optString(DEFAULT_NON_LEAF_NAVIGATION));
	        if (json.has(DEFAULT_LEAF_NAVIGATION__DEPRECATED))
	        	setDefaultLeafNavigation(json.optString(DEFAULT_LEAF_NAVIGATION__DEPRECATED));
	        // As above, the current leaf key overrides the deprecated "leafNavigation".
	        if (json.has(DEFAULT_LEAF_NAVIGATION)) 
		           setDefaultLeafNavigation(json.optString(DEFAULT_LEAF_NAVIGATION));
	        if (json.has(VSM_STYLE))
	        	setVsmStyle(json.optString(VSM_STYLE));
	        if (json.has(EXPORT_FILE))
	            setExportFile(json.optString(EXPORT_FILE));
	    } catch(Throwable t) {
	    	// The failure is logged here and rethrown unchanged to the caller.
	    	log.error(t);
	    	throw t;
	    }
	}

	@Override
	public JSONObject toJsonObject(boolean suppressTransients) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(BASE_PATH, 					getBasePath());
		obj.put(ALLOW_DUP_SPECIFIC_TXNS, 	isAllowDuplicateSpecificTransactions());
		// Only the current key names are written, so saved configs drop the deprecated spellings.
		obj.put(DEFAULT_NON_LEAF_NAVIGATION, getDefaultNonLeafNavigation());
		obj.put(DEFAULT_LEAF_NAVIGATION, 	getDefaultLeafNavigation());
		obj.put(VSM_STYLE, 		getVsmStyle());
        obj.put(EXPORT_FILE, getExportFile());
		return obj;
	}
	
	public boolean isRegenerateRequired(ArtifactGeneration artifactGeneration) {
		// Only navigation and duplicate-transaction settings decide regeneration; base path, style
		// and export file changes do not. Nulls are accepted by CompareToBuilder.
		int compareResult = new CompareToBuilder().
				append(this.getDefaultNonLeafNavigation(), artifactGeneration.getDefaultNonLeafNavigation()).
				append(this.getDefaultLeafNavigation(), artifactGeneration.getDefaultLeafNavigation()).
				append(this.isAllowDuplicateSpecificTransactions(), artifactGeneration.isAllowDuplicateSpecificTransactions()).
				toComparison();
		return compareResult !=0;
	}
}
