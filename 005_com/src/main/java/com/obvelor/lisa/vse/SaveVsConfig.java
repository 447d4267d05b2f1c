package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic object used to store recording properties independently of Protocol Handlers
 * 
 */
public class SaveVsConfig implements Serializable, RecordingConfigComponent {
  private static final Logger log = LoggerFactory.getLogger(SaveVsConfig.class);
  

  // JSON property names
  @NonNls
  private static final String SAVE_OPTION = "saveOption";
  @NonNls
  private static final String ALLOW_DUP_SPECIFIC = "allowDupSpecific";
  @NonNls
  private static final String CREATE_BASELINE = "createBaseline";
  @NonNls
  private static final String VSM_STYLE = "vsmStyle";
  @NonNls
  private static final String DEFAULT_NAVIGATION = "defaultNavigation";
  @NonNls
  private static final String LEAF_NAVIGATION = "leafNavigation";
  @NonNls
  private static final String GROUP_TAG = "groupTag";
  @NonNls
  private static final String CONCURRENT_CAPACITY = "concurrentCapacity";
  @NonNls
  private static final String THINK_TIME = "thinkTime";
  

  
  private String saveOption = "saveClose";
  private boolean allowDupSpecific = false;
  private boolean createBaseline = false;
  private String vsmStyle = "efficient"; 
  private String defaultNavigation = "Wide";
  private String leafNavigation = "Loose";
  private String groupTag = "";
  private int concurrentCapacity = 1;
  private int thinkTime = 100;

  
  public SaveVsConfig() {
	  super();
  }



  /**
   * @return the saveOption
   */
  public String getSaveOption() {
    return saveOption;
  }



  /**
   * @param saveOption the saveOption to set
   */
  public void setSaveOption(String saveOption) {
    this.saveOption = saveOption;
  }



	/**
	 * @return the allowDupSpecific
	 */
	public boolean isAllowDupSpecific() {
		return allowDupSpecific;
	}



	/**
	 * @param allowDupSpecific the allowDupSpecific to set
	 */
	public void setAllowDupSpecific(boolean allowDupSpecific) {
		this.allowDupSpecific = allowDupSpecific;
	}



	/**
	 * @return the createBaseline
	 */
	public boolean isCreateBaseline() {
		return createBaseline;
	}



	/**
	 * @param createBaseline the createBaseline to set
	 */
	public void setCreateBaseline(boolean createBaseline) {
		this.createBaseline = createBaseline;
	}



	/**
	 * @return the vsmStyle
	 */
	public String getVsmStyle() {
		return vsmStyle;
	}



	/**
	 * @param vsmStyle the vsmStyle to set
	 */
	public void setVsmStyle(String vsmStyle) {
		this.vsmStyle = vsmStyle;
	}



	/**
	 * @return the defaultNavigation
	 */
	public String getDefaultNavigation() {
		return defaultNavigation;
	}



	/**
	 * @param defaultNavigation the defaultNavigation to set
	 */
	public void setDefaultNavigation(String defaultNavigation) {
		this.defaultNavigation = defaultNavigation;
	}



	/**
	 * @return the leafNavigation
	 */
	public String getLeafNavigation() {
		return leafNavigation;
	}



	/**
	 * @param leafNavigation the leafNavigation to set
	 */
	public void setLeafNavigation(String leafNavigation) {
		this.leafNavigation = leafNavigation;
	}



	/**
	 * @return the groupTag
	 */
	public String getGroupTag() {
		return groupTag;
	}



	/**
	 * @param groupTag the groupTag to set
	 */
	public void setGroupTag(String groupTag) {
		this.groupTag = groupTag;
	}



	/**
	 * @return the concurrentCapacity
	 */
	public int getConcurrentCapacity() {
		return concurrentCapacity;
	}


	/**
	 * @param concurrentCapacity the concurrentCapacity to set
	 */
	public void setConcurrentCapacity(int concurrentCapacity) {
		this.concurrentCapacity = concurrentCapacity;
	}


	/**
	 * @return the thinkTime
	 */
	public int getThinkTime() {
		return thinkTime;
	}



	/**
	 * @param thinkTime the thinkTime to set
	 */
	public void setThinkTime(int thinkTime) {
		this.thinkTime = thinkTime;
	}



	/**
	 * Only keys present in the JSON overwrite fields; the rest keep their current values, starting
	 * from the field defaults.
	 */
	public void initialize(JSONObject json) throws JSONException {

		// check parameter
		if (json == null) {
			return;
		}
		
		// Any failure is logged and then rethrown unchanged, so callers still see the original
		// exception.
		try {
			// Get save options
			if (json.has(SAVE_OPTION)) {
				setSaveOption(json.optString(SAVE_OPTION));
			}
			
			// Get allow duplicate specific option
			if (json.has(ALLOW_DUP_SPECIFIC)) {
			 // optBoolean yields false for a value that is not a boolean, so a present but
			 // malformed key clears the flag.
			 setAllowDupSpecific(json.optBoolean(ALLOW_DUP_SPECIFIC));
			}

			// Get create baseline option
			if (json.has(CREATE_BASELINE)) {
				setCreateBaseline(json.optBoolean(CREATE_BASELINE));
			}
			
			// Get vsm style
			if (json.has(VSM_STYLE)) {
				setVsmStyle(json.optString(VSM_STYLE));
			} 
			
			// Get default navigation
			if (json.has(DEFAULT_NAVIGATION)) {
				setDefaultNavigation(json.optString(DEFAULT_NAVIGATION));
			}
			
			// Get leaf navigation
			if (json.has(LEAF_NAVIGATION)) {
				setLeafNavigation(json.optString(LEAF_NAVIGATION));
			}			
			
			// Get group tag
			if (json.has(GROUP_TAG)) {
				setGroupTag(json.optString(GROUP_TAG));
			}
			
			// Get concurrent capacity
			if (json.has(CONCURRENT_CAPACITY)) {
				// A present but non-numeric value turns into 0 through optInt, replacing the
				// default of 1.
				setConcurrentCapacity(json.optInt(CONCURRENT_CAPACITY));
			}
			
			// Get think time
			if (json.has(THINK_TIME)) {
				// Same for think time: a bad value becomes 0 rather than the default of 100.
				setThinkTime(json.optInt(THINK_TIME));
			}
			
		} catch(Throwable t) {
			log.error("Error occurred during initialize!", t);
			throw t;
		}		
	}

	/* (non-Javadoc)
	 * @see com.obvelor.lisa.vse.RecordingConfigComponent#toJsonObject(boolean)
	 */
	@Override
	public JSONObject toJsonObject(boolean suppressTransient) throws JSONException {
		JSONObject obj = new JSONObject();
		
		obj.put(SAVE_OPTION, getSaveOption());
		obj.put(ALLOW_DUP_SPECIFIC, isAllowDupSpecific());
		obj.put(CREATE_BASELINE, isCreateBaseline());
		obj.put(VSM_STYLE, getVsmStyle());
		obj.put(DEFAULT_NAVIGATION, getDefaultNavigation());
		obj.put(LEAF_NAVIGATION, getLeafNavigation());
		obj.put(GROUP_TAG, getGroupTag());
		obj.put(CONCURRENT_CAPACITY, getConcurrentCapacity());
		obj.put(THINK_TIME, getThinkTime());
		
		return obj;
	}
}
