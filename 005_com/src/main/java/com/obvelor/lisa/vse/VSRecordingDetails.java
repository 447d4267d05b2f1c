/*
 * Holds the settings and state of one recording session: identity, status, ISO 8601 timestamps,
 * transport protocol, detected and applied data protocol configs, artifact-generation and save
 * settings, bundle ids and validation messages. asJsonObject gathers these fields into one
 * JSONObject. The instance asJsonString and toString pretty-print that object, and the static
 * asJsonString wraps several of them in a JSON array. isRegenerateRequired and
 * dataProtocolsUpdated compare this instance with another, while getRequestDPH and getResponseDPH
 * filter the applied configs by direction.
 */
package com.obvelor.lisa.vse;

import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures VS recording details.
 *
 */
public class VSRecordingDetails implements Serializable {

    private static final long serialVersionUID =
                                   -5092596997533930132L;

    /**
     * Key names for the JSON form of a recording; asJsonObject writes its output under these keys.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String CLASSNAME = "className";
    public static final String DESCRIPTION = "description";
    public static final String STATUS = "status";
    public static final String STATUS_DESCRIPTION = "statusDescription";
    public static final String CREATE_DATE = "createDate";
    public static final String MODIFY_DATE = "modifyDate";
    public static final String TRANSPORT_PROTOCOL = "transportProtocol";
    public static final String VALIDATION_MESSAGES = "validationMsgs";
    public static final String ARTIFACT_GENERATION = "artifactGeneration";
    public static final String DETECTED_DPH = "detectedDPH";
    public static final String APPLIED_DPH = "appliedDPH";
    public static final String REQUEST_DPH = "requestDPH";
    public static final String RESPONSE_DPH = "responseDPH";
    public static final String SAVE_VS_CONFIG = "saveVsConfig";
    public static final String BUNDLE_IDS = "bundleIds";
    public static final String IS_FOR_EDIT_SESSION = "isForEditSession";

    private static final Log log = 
        LogFactory.getLog(VSRecordingDetails.class.getName());

    public static final String IS_REQUEST = "isRequest";
    public static final String IS_RESPONSE = "isResponse";
    public static final String CONFIG = "config";

    private String name;
    private String description;
    private TransportProtocolConfig transportProtocol;
    private int status;
    private String statusDescription;
    private String id;
    /**
     * Kept as a string; the Date setters store it in ISO 8601 form, and parseCreateDate expects
     * that form back.
     */
    private String createDate;
    private String modifyDate;
    /**
     * Starts empty so addMessage and resetMessages work at once; setMessages can replace it with
     * any list, including null.
     */
    private List<VSRecordingValidationMessage> messages = 
                            new ArrayList<VSRecordingValidationMessage>();
    private ArtifactGeneration artifactGenerationParams =
        new ArtifactGeneration();
    private List<DataProtocolConfig> detectedDPH =
                            new ArrayList<DataProtocolConfig>();
    /**
     * Starts empty; addAppliedDPH, resetAppliedDPH, getRequestDPH, getResponseDPH and
     * dataProtocolsUpdated all use it directly and need it non-null.
     */
    private List<DataProtocolConfig> appliedDPH =
                            new ArrayList<DataProtocolConfig>();
    private SaveVsConfig saveVsConfig;
    /**
     * Starts null; asJsonObject still writes an empty array under BUNDLE_IDS in that case.
     */
    private List<String> bundleIds;
    private boolean forEditSession;
    
    /**
     * Shallow copy: the message and data protocol lists and the config objects are shared with
     * this instance, so addMessage on the copy also changes this one's list. Bundle ids and the
     * edit-session flag are not carried over, so the copy has null bundle ids and false for
     * forEditSession.
     */
    public VSRecordingDetails copy() {
        VSRecordingDetails copy = new VSRecordingDetails();
        copy.setName(name);
        copy.setDescription(description);
        copy.setTransportProtocol(transportProtocol);
        copy.setStatus(status);
        copy.setStatusDescription(statusDescription);
        copy.setId(id);
        copy.setCreateDate(createDate);
        copy.setModifyDate(modifyDate);
        copy.setMessages(messages);
        copy.setArtifactGenerationParams(artifactGenerationParams);
        copy.setDetectedDPH(detectedDPH);
        copy.setAppliedDPH(appliedDPH);
        copy.setSaveVsConfig(saveVsConfig);
        return copy;
    }
    
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the status
     */
    public int getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the statusDescription
     */
    public String getStatusDescription() {
        return statusDescription;
    }

    /**
     * @param statusDescription
     *            the statusDescription to set
     */
    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Return a JSON string representation
     * 
     * @return the JSON string rep
     */
    public String asJsonString(boolean suppressTransient) {
        // On JSONException the error is logged and its message is returned in place of JSON, so
        // callers can receive a string that is not JSON.
        try {
            JSONObject json = asJsonObject(suppressTransient);
            return json.toString(4);
        }
        catch (JSONException je) {
            log.error("Exception creating json: ", je);
            return je.getMessage();
        }
    }
    /**
     * Builds the JSON without catching JSONException; the public asJsonString wrappers decide how
     * failures are handled.
     */
    private JSONObject asJsonObject(boolean suppressTransient) {
        // With org.json, putting a null value removes the key, so a null name, id, description,
        // status description or date is left out. status is an int and is always written.
        JSONObject json = new JSONObject()
               .put(NAME, name)
               .put(ID,id) 
               .put(DESCRIPTION, description)
               .put(STATUS, status)
               .put(STATUS_DESCRIPTION, statusDescription)
               .put(CREATE_DATE, createDate)
               .put(MODIFY_DATE, modifyDate);
        // Makes sure BUNDLE_IDS is always present. A non-empty list is later replaced by the
        // JSONArray built below, and a non-null empty list stays as written here.
        if (bundleIds == null){
            json.put(BUNDLE_IDS, new ArrayList<String>());
        }else {
            json.put(BUNDLE_IDS, bundleIds);
        }
        // The transport protocol key is left out entirely when no protocol is set.
        if (transportProtocol != null) {
            json.putOpt(TRANSPORT_PROTOCOL, 
	                transportProtocol.toJsonObject(suppressTransient));
        }
        // DETECTED_DPH is always present: an empty array when the list is null, otherwise one
        // object per config in list order.
        if (detectedDPH == null){
            json.put(DETECTED_DPH, new ArrayList<JSONObject>());
        }else {
            List<JSONObject> jsonList = 
                                new ArrayList<JSONObject>(detectedDPH.size());
            for (DataProtocolConfig dpc : detectedDPH) {
                 jsonList.add(dpc.toJsonObject(suppressTransient));
            }
            json.putOpt(DETECTED_DPH, jsonList);
        }
        
        if (artifactGenerationParams != null) {
            json.putOpt(ARTIFACT_GENERATION,
                    artifactGenerationParams.toJsonObject(suppressTransient));
        }
        
        // VALIDATION_MESSAGES is left out when the list is null or empty, so readers must treat a
        // missing key as no messages.
        if (messages != null && !messages.isEmpty()) {
            List<JSONObject> jsonList = 
                                    new ArrayList<JSONObject>(messages.size());
            for (VSRecordingValidationMessage m : messages) {
                 jsonList.add(m.toJsonObject(suppressTransient));
            }
            json.putOpt(VALIDATION_MESSAGES, jsonList);
        } 
        JSONArray appliedDPHArray = new JSONArray();
        // Null entries are skipped, so a list holding only nulls still writes an empty array. A
        // null or empty list leaves the key out.
        if (appliedDPH != null && !appliedDPH.isEmpty()) {
            for (DataProtocolConfig dph : appliedDPH) {
                if (dph != null) {
                    appliedDPHArray.put(dph.toJsonObject(suppressTransient));
                }
            }
            json.putOpt(APPLIED_DPH, appliedDPHArray);
        }
        
        if (saveVsConfig != null) {
            json.putOpt(SAVE_VS_CONFIG,
                    saveVsConfig.toJsonObject(suppressTransient));
        }
        
        // Overwrites the BUNDLE_IDS value put above with a JSONArray of the same ids, in order.
        JSONArray bundleIdsArray = new JSONArray();
        if (bundleIds != null && !bundleIds.isEmpty()){
            for (String bundleId: bundleIds){
                bundleIdsArray.put(bundleId);
            }
            json.putOpt(BUNDLE_IDS, bundleIdsArray);
        }
        
        // The flag is written only when true, so a missing key means false.
        if (isForEditSession()){
        	json.putOpt(IS_FOR_EDIT_SESSION, forEditSession);
        }
        return json;
    }

    /**
     * Generate json out of a list of VSRecordingDetails objects
     * 
     * @param recordingDetailsList list to generate from
     * @return the json as a string
     */
    public static String asJsonString(
            Collection<VSRecordingDetails> recordingDetailsList, 
            boolean suppressTransient) {
        // Each element adds its own object in iteration order. JSONException is not caught here,
        // unlike the instance asJsonString, and the collection must be non-null.
        JSONArray recordingDetailsJson = new JSONArray();
        for (VSRecordingDetails recordingDetails : recordingDetailsList) {
           recordingDetailsJson.put(recordingDetails.asJsonObject(suppressTransient));
        }
        return recordingDetailsJson.toString(4);
    }
    
    /**
     * @return the createDate
     */
    public String getCreateDate() {
        return createDate;
    }

    /**
     * @param protocol sets the protocol to be used for the transaction
     */
    public void setTransportProtocol(TransportProtocolConfig protocol) {
        this.transportProtocol = protocol;
    }

    /**
     * @return the protocol which's transactions need to be recorded
     */
    public TransportProtocolConfig getTransportProtocol() {
        return transportProtocol;
    }

    /**
     * @return list of applicable DataProtocolConfig's for this recording.
     */
    public List<DataProtocolConfig> getDetectedDPH() {
        return detectedDPH;
    }

    /**
     * @param applicableDataProtocols
     *            the applicableDataProtocols to set
     */
    public void setDetectedDPH(
            List<DataProtocolConfig> applicableDataProtocols) {
        this.detectedDPH = applicableDataProtocols;
    }

    /**
     * @param d the createDate to set
     */
    public void setCreateDate(Date d) {
        // The Date goes through a Calendar in the default time zone before DateUtils renders it as
        // ISO 8601. Calendar.setTime needs a non-null Date.
        Calendar cal = (GregorianCalendar.getInstance());
        cal.setTime(d);
        setCreateDate(DateUtils.ISO8601FromCalendar(cal));
    }

    /**
     * @param createDate the createDate to set
     */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * @return the modifyDate
     */
    public String getModifyDate() {
        return modifyDate;
    }

    /**
     * @param d the modifyDate to set
     */
    public void setModifyDate(Date d) {
        Calendar cal = (GregorianCalendar.getInstance());
        cal.setTime(d);
        setModifyDate(DateUtils.ISO8601FromCalendar(cal));
    }

    /**
     * @return the ArtifactGenerationParameters
     */
    public ArtifactGeneration getArtifactGenerationParams() {
        return artifactGenerationParams;
    }

    /**
     * @param artifactGenerationParams
     *            the ArtifactGenerationParameters to set
     */
    public void setArtifactGenerationParams(
            ArtifactGeneration artifactGenerationParams) {
        this.artifactGenerationParams = artifactGenerationParams;
    }

    /**
     * @param modifyDate the modifyDate to set
     */
    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * @return the saveVsConfig
     */
    public SaveVsConfig getSaveVsConfig() {
        return saveVsConfig;
    }

    /**
     * @param saveVsConfig
     *            the saveVsConfig to set
     */
    public void setSaveVsConfig(SaveVsConfig saveVsConfig) {
        this.saveVsConfig = saveVsConfig;
    }
    
    /**
     * Parse this iso8601 time stamp into a Date
     * 
     * @return the Date
     * @throws ParseException
     * @see DateUtils#ISO8601toCalendar(String)
     */
    public Date parseCreateDate() throws ParseException {
        // Reverses the Date setter; the ParseException in the signature covers a stored string
        // that cannot be parsed.
        return DateUtils.ISO8601toCalendar(createDate).getTime();
    }

    /**
     * Parse this iso8601 time stamp into a Date
     * 
     * @return the Date
     * @throws ParseException
     * @see DateUtils#ISO8601toCalendar(String)
     */
    public Date parseModifyDate() throws ParseException {
        return DateUtils.ISO8601toCalendar(modifyDate).getTime();
    }
    
    /**
     * Add a recording validation message
     * @param msg
     */
    public void addMessage(VSRecordingValidationMessage msg) {
        // Null messages are ignored; the list itself must be non-null, which setMessages does not
        // guarantee.
        if (msg != null) {
            messages.add(msg);
        }
    }
    
    /**
     * Reset the list of recording validation messages
     * 
     */
    public void resetMessages() {
        messages.clear();
    }

    /**
     * @return the list of recording validation messages
     */
    public List<VSRecordingValidationMessage> getMessages() {
        return messages;
    }

    /**
     * @param messages the list of recording validation messages to set
     */
    public void setMessages(List<VSRecordingValidationMessage> messages) {
        this.messages = messages;
    }

    /**
     * Add an applied DataProtocolConfig
     * @param dph the dph
     */
    public void addAppliedDPH(DataProtocolConfig dph) {
        // Null configs are ignored here, which keeps the getRequestDPH and getResponseDPH loops
        // free of null entries added this way.
        if (dph != null) {
            appliedDPH.add(dph);
        }
    }

    /**
     * Reset the list of applied DataProtocolConfigs
     * 
     */
    public void resetAppliedDPH() {
        appliedDPH.clear();
    }

    /**
     * @return the list of applied DataProtocolConfigs
     */
    public List<DataProtocolConfig> getAppliedDPH() {
        return appliedDPH;
    }

    /**
     * @param appliedDPH
     *            the applied DataProtocolConfigs to set
     */
    public void setAppliedDPH(
            List<DataProtocolConfig> appliedDPH) {
        this.appliedDPH = appliedDPH;
    }

    /**
     * Gets the subset of applied DataProtocolConfigs which are applied to the
     * Request
     * 
     * @return the list request DataProtocolConfigs
     */
    public List<DataProtocolConfig> getRequestDPH() {
        // Returns a new list each call, filtered on the isRequest field in applied order. A config
        // with both isRequest and isResponse set appears in this list and in getResponseDPH.
        List<DataProtocolConfig> appliedReqDPH = new ArrayList<DataProtocolConfig>();
        for (DataProtocolConfig config : this.appliedDPH) {
            if (config.isRequest) {
                appliedReqDPH.add(config);
            }
        }
        return appliedReqDPH;
    }

    /**
     * Gets the subset of applied DataProtocolConfigs which are applied to the
     * Response
     * 
     * @return the list response DataProtocolConfigs
     */
    public List<DataProtocolConfig> getResponseDPH() {
        List<DataProtocolConfig> appliedRspDPH = new ArrayList<DataProtocolConfig>();
        for (DataProtocolConfig config : this.appliedDPH) {
            if (config.isResponse) {
                appliedRspDPH.add(config);
            }
        }
        return appliedRspDPH;
    }
    
    /**
     * String rep is full json output
     */
    @Override
    public String toString() {
        return asJsonString(false);
    }
    /**
     * True only when a transport protocol is set, name and id are both non-empty by
     * StrUtil.isEmpty, and the protocol itself reports recordable. With no protocol it is false
     * whatever the name and id.
     */
    public boolean isRecordable() {
        if(this.transportProtocol != null) {
            return (!StrUtil.isEmpty(name) && 
                    !StrUtil.isEmpty(id) && 
                    transportProtocol.isRecordable());
        }
        return false;
    }
    
    /**
     * True exactly when a transport protocol is set and its protocol id is non-null.
     */
    public boolean isODPSession(){
        if (this.getTransportProtocol() != null &&
        		this.getTransportProtocol().getProtocolId() != null) {
        	this.getTransportProtocol().getProtocolId();
        	
        	return true;
        	
        }
        return false;
    }

	public List<String> getBundleIds() {
		return bundleIds;
	}

	public void setBundleIds(List<String> bundleIds) {
		this.bundleIds = bundleIds;
	}
	
	public boolean isForEditSession() {
		return forEditSession;
	}
	
	public void setForEditSession(boolean forEditSession) {
		this.forEditSession = forEditSession;
	}

	/**
	 * If only one side has a transport protocol, the answer is true at once. Otherwise the
	 * transport comparison, done only when both are set, is ORed with the artifact-generation
	 * comparison. That needs artifactGenerationParams non-null on this instance and otherDetails
	 * non-null.
	 */
	public boolean isRegenerateRequired(VSRecordingDetails otherDetails){
		if ((this.transportProtocol == null && otherDetails.transportProtocol != null) ||
				(this.transportProtocol != null && otherDetails.transportProtocol == null)){
			return true;
		}
		// When neither side has a transport protocol, this stays false and only the
		// artifact-generation result counts.
		boolean transportProtocolRegeneration = false;
		if (this.transportProtocol != null && otherDetails.getTransportProtocol() != null){
			transportProtocolRegeneration = this.transportProtocol.isRegenerateRequired(otherDetails.getTransportProtocol());
		}
		boolean artifactGenerationRegeneration = this.artifactGenerationParams.isRegenerateRequired(otherDetails.getArtifactGenerationParams());
		
		return transportProtocolRegeneration || artifactGenerationRegeneration;
	}

	/**
	 * First compares total applied counts, then the request subsets and then the response subsets,
	 * position by position, by class name. Example: [A request, C request] against [C request, A
	 * request] gives request lists [A, C] and [C, A]; index 0 differs, so the result is true. [A
	 * request, B response] against [B response, A request] yields equal subsets, so the result is
	 * false. A change in order between request and response entries goes unnoticed.
	 */
	public boolean dataProtocolsUpdated(VSRecordingDetails other) {
		if (this.appliedDPH.size() != other.appliedDPH.size()){
			return true;
		}
		
		List<DataProtocolConfig> requestDphs = this.getRequestDPH();
		List<DataProtocolConfig> otherRequestDphs = other.getRequestDPH();
		if (requestDphs.size() != otherRequestDphs.size()){
			return true;
		}
		for (int i = 0; i < requestDphs.size(); i++){
			// Entries are matched by index, so the same class names in a different order count as
			// an update. The class name on this side must be non-null.
			if (!requestDphs.get(i).getClassName().equals(otherRequestDphs.get(i).getClassName())){
				return true;
			}
		}
		
		List<DataProtocolConfig> responseDphs = this.getResponseDPH();
		List<DataProtocolConfig> otherResponseDphs = other.getResponseDPH();
		if (responseDphs.size() != otherResponseDphs.size()){
			return true;
		}
		for (int i = 0; i < responseDphs.size(); i++){
			if (!responseDphs.get(i).getClassName().equals(otherResponseDphs.get(i).getClassName())){
				return true;
			}
		}
		
		return false;
	}
}
