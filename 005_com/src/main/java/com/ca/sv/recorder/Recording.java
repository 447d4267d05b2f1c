/*
 * Serializable record of one recording's session key, recording key, transaction and session
 * counts, and its list of errors. getJSONConfig and initFromJSON move only the two keys and the
 * two counts through LisaJSON; the errors travel only with the object itself.
 */
package com.ca.sv.recorder;

import com.ca.lisa.core.json.LisaJSON;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Recording implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sessionKey;
    private String recKey;
    private int transactionCount;
    private int sessionCount;

    /**
     * Property names shared by getJSONConfig and initFromJSON; a round trip works only while both
     * use the same names.
     */
    public static String SESSION_KEY = "SessionKey";
    private static String RECORDING_KEY = "RecordingKey";
    private static String TRANSACTIONCOUNT_KEY = "TransactionCount";
    private static String SESSIONCOUNT_KEY = "SessionCount";

    /**
     * The constructor replaces this with its argument, so the list held is the caller's own
     * object, null if null was passed.
     */
    private List<RecordingError> errors = new ArrayList<RecordingError>();

    public Recording(String recKey, int transactionCount, int sessionCount,
        List<RecordingError> errors, String sessionKey) {
        this.recKey = recKey;
        this.transactionCount = transactionCount;
        this.sessionCount = sessionCount;
        this.errors = errors;
        this.sessionKey = sessionKey;
    }

    /**
     * @return the sessionKey
     */
    public String getSessionKey() {
        return sessionKey;
    }

    /**
     * @return the recKey
     */
    public String getRecordingKey() {
        return recKey;
    }

    /**
     * @return the transactionCount
     */
    public int getTransactionCount() {
        return transactionCount;
    }

    /**
     * @return the sessionCount
     */
    public int getSessionCount() {
        return sessionCount;
    }

    /**
     * @return the errors
     */
    public List<RecordingError> getErrors() {
        // Returns the held list itself, so changes made through it change this recording.
        return errors;
    }

    /**
     * Counts are written as numbers and read back by initFromJSON through their text; errors are
     * not written.
     */
    public LisaJSON getJSONConfig() {

        LisaJSON recordingJson = LisaJSON.builder().build();
        recordingJson.put(SESSION_KEY, getSessionKey());
        recordingJson.put(RECORDING_KEY, getRecordingKey());
        recordingJson.put(TRANSACTIONCOUNT_KEY, getTransactionCount());
        recordingJson.put(SESSIONCOUNT_KEY, getSessionCount());

        return recordingJson;
    }

    /**
     * Overwrites the four fields and leaves errors as they are; counts are parsed from each
     * value's text, so anything that is not a decimal int throws NumberFormatException.
     */
    public void initFromJSON(LisaJSON json){
        sessionKey = json.get(SESSION_KEY).toString();
        recKey = json.get(RECORDING_KEY).toString();
        transactionCount = Integer.parseInt(json.get(TRANSACTIONCOUNT_KEY).toString());
        sessionCount = Integer.parseInt(json.get(SESSIONCOUNT_KEY).toString());
    }
}
