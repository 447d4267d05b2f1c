package com.obvelor.lisa.vse;

import java.io.Serializable;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for protocol handling components 
 */
public abstract class TransportProtocolConfig implements Serializable, RecordingConfigComponent {

  // Standard fields supported by all protocols
  public static final String PROTOCOL_ID = "protocolId";
  public static final String PROTOCOL_VERSION = "protocolVersion";
  public static final String PROTOCOL_CONFIG = "protocolConfig";
  public static final String UNKNOWN_PROTOCOL_VERSION = "0.0";
  public static final String DEIDENTIFY_TXN = "deidentifyTxn";
  public static final String STATELESS_TXNS = "statelessTxns";
  

  protected String protocolId;
  /**
   * Stays "0.0" when the JSON has no version, and that value is what gets passed to
   * getConfigProperties.
   */
  protected String protocolVersion = UNKNOWN_PROTOCOL_VERSION;
  private boolean deidentifyTxn;
  private boolean statelessTxns;

  /**
   * checks to see whether the handler protocol has been properly configured for recording
   * @return true if the protocol can be recorded
   */
  public abstract boolean isRecordable();
  
  public abstract String getResource();

  

  public String getProtocolId() {
    return protocolId;
  }


  public void setProtocolId(String protocolId) {
    this.protocolId = protocolId;
  }


  public String getProtocolVersion() {
    return protocolVersion;
  }


  public void setProtocolVersion(String protocolVersion) {
    this.protocolVersion = protocolVersion;
  }


  public boolean isDeidentifyTxn() {
    return deidentifyTxn;
  }


  public void setDeidentifyTxn(boolean deidentifyTxn) {
    this.deidentifyTxn = deidentifyTxn;
  }


  public boolean isStatelessTxns() {
    return statelessTxns;
  }


  public void setStatelessTxns(boolean statelessTxns) {
    this.statelessTxns = statelessTxns;
  }


  /* (non-Javadoc)
   * @see com.obvelor.lisa.vse.RecordingConfigComponent#toJsonObject(boolean)
   */
  @Override
  public JSONObject toJsonObject(boolean suppressTransient) throws JSONException {
    // Note that all protocol configurations store their own type
    // version and configuration properties as subcomponents in the overall recording config.
    return new JSONObject()
      .put(PROTOCOL_ID, getProtocolId())
      .put(PROTOCOL_VERSION, getProtocolVersion())
      .put(DEIDENTIFY_TXN, isDeidentifyTxn())
      .put(STATELESS_TXNS, isStatelessTxns())
      .put(PROTOCOL_CONFIG, getConfigProperties(suppressTransient, getProtocolVersion()));
  }


  /**
   * gets an object used to store the protocol's "private" configuration 
   * @param suppressTransient whether transient settings are left out
   * @param protocolVersion non-null version of the protocol configuration
   * @return JSON representation of protocols configuration
   */
  protected abstract JSONObject  getConfigProperties(boolean suppressTransient, String protocolVersion) throws JSONException;

  /**
   * initializes the protocol's internal type and version attributes 
   * @param json containing requested settings
   * @throws JSONException
   */
  protected void initTypeAndVersion(JSONObject json) throws JSONException {
  	
		// check parameter
		if (json == null) {
			return;
		}

		// Get type
		if (json.has(PROTOCOL_ID)) {
			setProtocolId(json.optString(PROTOCOL_ID));
		}
		
		// Get version
		if (json.has(PROTOCOL_VERSION)) {
			setProtocolVersion(json.optString(PROTOCOL_VERSION));
		} 
	
	}


  /**
   * initializes the protocol's configuration 
   * @param protocolConfigJson config to initialize
   * @param parent that the protocol will need to access.
   * @throws JSONException
   */
  protected abstract void initConfig(JSONObject protocolConfigJson, VSRecordingDetails parent) throws JSONException;


  /** 
   * initializes the protocol's core public properties 
   * @param json containing requested settings
   * @param parent that the protocol will need to access.
   * @throws JSONException
   */
  public void  initialize(JSONObject json, VSRecordingDetails parent) throws JSONException {
  	
		// check parameter
		if (json == null) {
			return;
		}

		// Init protocol type and version
		initTypeAndVersion(json);

		// Get deidentify transaction option
		if (json.has(DEIDENTIFY_TXN)) {
			setDeidentifyTxn(json.optBoolean(DEIDENTIFY_TXN));
		}

		// Get stateless transaction  option
		if (json.has(STATELESS_TXNS)) {
			setStatelessTxns(json.optBoolean(STATELESS_TXNS));
		} 
	
		// load the detailed config for the associated protocol
		if (json.has(PROTOCOL_CONFIG)) {
			// optJSONObject yields null when the value is not an object, so initConfig has to
			// handle a null config.
			JSONObject jsonConfig = json.optJSONObject(PROTOCOL_CONFIG);
			initConfig(jsonConfig, parent);
		} 
	
  }


  /**
   * Indicates whether a plan regeneration is required when saving the specified changes made to this recording config 
   * @param newConfig will be replacing
   * @return true if the deidentify or stateless transaction settings differ
   */
  public boolean isRegenerateRequired(TransportProtocolConfig newConfig) {
      
    // build up an ordered compare set of only those
    // config elements that may require regen.
    int result = 
      new CompareToBuilder()
        .append(this.isDeidentifyTxn(), newConfig.isDeidentifyTxn())
        .append(this.isStatelessTxns(), newConfig.isStatelessTxns())
        .toComparison();
            
    return (result != 0);
  }

}
