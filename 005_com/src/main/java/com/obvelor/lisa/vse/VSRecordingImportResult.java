package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures import result of model archive.
 *
 */
public class VSRecordingImportResult implements Serializable {

    /**
     * Holds the same serialVersionUID value as VSRecordingDetails; the two classes are versioned
     * separately despite this.
     */
    private static final long serialVersionUID =
                                   -5092596997533930132L;

    public static final String STATUS_ALL_WENT_WELL = "success";
    public static final String STATUS_HAD_SOME_ISSUES = "partial-success";
    public static final String STATUS_ALL_FAILED = "failure";
    public static final String STATUS_UNKNOWN = "unknown";

    public static final String CATEGORY_BUNDLE_TRANSACTION_IMPORT = "BundleTransactionImport";

    public static final String STATUS = "status";
    public static final String VALIDATION_MESSAGES = "validationMsgs";
    public static final String TOTAL_PROCESSED = "totalProcessed";
    public static final String IMPORTED_COUNT = "importedCount";

    private static final Log log = 
        LogFactory.getLog(VSRecordingImportResult.class.getName());

    /**
     * A new result starts as success; callers must downgrade the status themselves, since nothing
     * here derives it from the counts or messages.
     */
    private String status = STATUS_ALL_WENT_WELL;
    private List<VSRecordingValidationMessage> messages = 
                            new ArrayList<VSRecordingValidationMessage>();
    private int totalProcessed;
    private int importedCount;

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the totalProcessed
     */
    public int getTotalProcessed() {
        return totalProcessed;
    }

    /**
     * @param totalProcessed the totalProcessed to set
     */
    public void setTotalProcessed(int totalProcessed) {
        this.totalProcessed = totalProcessed;
    }

    /**
     * @return the importedCount
     */
    public int getImportedCount() {
        return importedCount;
    }

    /**
     * @param importedCount the importedCount to set
     */
    public void setImportedCount(int importedCount) {
        this.importedCount = importedCount;
    }

    /**
     * Return a JSON string representation
     * 
     * @return the JSON string rep
     */
    public String asJsonString(boolean suppressTransient) {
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
     * Status and both counts are always written, even at zero; validation messages appear only
     * when the list is non-empty.
     */
    private JSONObject asJsonObject(boolean suppressTransient) {
        JSONObject json = new JSONObject()
        	   .put(STATUS, status)
               .put(TOTAL_PROCESSED, totalProcessed)
               .put(IMPORTED_COUNT, importedCount); 
        
        if (messages != null && !messages.isEmpty()) {
            List<JSONObject> jsonList = 
                                    new ArrayList<JSONObject>(messages.size());
            for (VSRecordingValidationMessage m : messages) {
                 jsonList.add(m.toJsonObject(suppressTransient));
            }
            json.putOpt(VALIDATION_MESSAGES, jsonList);
        } 
        return json;
    }

    /**
     * Reset the list of recording validation messages
     * 
     */
    public void resetMessages() {
        // Throws if a null list was set through setMessages.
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
     * String rep is full json output
     */
    @Override
    public String toString() {
        return asJsonString(false);
    }

}
