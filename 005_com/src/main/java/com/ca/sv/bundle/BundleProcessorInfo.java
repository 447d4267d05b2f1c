/*
 * Serializable record of one processor run: session key, processor key, status, transaction and
 * session counts, and a list of recording errors. The constructor normalizes its input, while
 * getJSONConfig and initFromJSON convert the keys, status and counts to and from a LisaJSON object
 * using the same key constants, so the two stay in step. The status travels as its display text,
 * and the error list is not part of the JSON form.
 */
package com.ca.sv.bundle;

import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.recorder.RecordingError;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BundleProcessorInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	public static String SESSION_KEY = "sessionId";
	private static String PROCESSOR_KEY = "processorKey";
	private static String STATUS = "status";
	private static String TRANSACTION_COUNT = "transactionCount";
	private static String SESSION_COUNT = "sessionCount";
	
	private String sessionKey;
	private String processorKey;
	private ProcessorStatus status;
	private int transactionCount;
	private int sessionCount;
	private List<RecordingError> errors;

	/**
	 * A null status becomes NOT_STARTED, negative counts become 0 and the errors are copied.
	 */
	public BundleProcessorInfo(String processorKey, ProcessorStatus status, int transactionCount, int sessionCount, 
			List<RecordingError> errors, String sessionKey) {
		// Guava checkNotNull throws NullPointerException, so both keys are required; the other
		// arguments are normalized instead, for example a transactionCount of -3 is stored as 0.
		Preconditions.checkNotNull(sessionKey);
		Preconditions.checkNotNull(processorKey);
		this.sessionKey = sessionKey;
		this.processorKey = processorKey;
		this.status = status == null ? ProcessorStatus.NOT_STARTED : status;
		this.transactionCount = transactionCount < 0 ? 0 : transactionCount;
		this.sessionCount = sessionCount < 0 ? 0 : sessionCount;
		// Copying means later changes to the caller's list do not reach this object.
		this.errors = errors == null ? new ArrayList<RecordingError>() : new ArrayList<>(errors);
	}

	public String getSessionKey() {
		return sessionKey;
	}
	
	public String getProcessorKey() {
		return processorKey;
	}

	public int getTransactionCount() {
		return transactionCount;
	}

	public int getSessionCount() {
		return sessionCount;
	}
	
	public ProcessorStatus getStatus() {
		return status;
	}
	
	public List<RecordingError> getErrors() {
		// Read-only view over the internal copy, so callers cannot change the stored errors.
		return Collections.unmodifiableList(this.errors);
	}
	
	/**
	 * The possible states that a processor can use.
	 */
	public static enum ProcessorStatus{
		NOT_STARTED("Not Started"),
		IN_PROCESS("In Progress"),
		FINISHED("Finished");
		
		private final String value;
		
		private ProcessorStatus(String value){
			this.value = value;
		}
		
		public String getValue(){
			return this.value;
		}
		
		/**
		 * Matches the display text, not the constant name: "In Progress" gives IN_PROCESS, while
		 * "IN_PROCESS" or null gives null.
		 */
		public static ProcessorStatus getProcessorStatus(String status){
			for(ProcessorStatus s : ProcessorStatus.values()){
				if(s.getValue().equals(status)){
					return s;
				}
			}
			return null; 
		}
	}

	
	public LisaJSON getJSONConfig(){
		LisaJSON bundleProcessorJson = LisaJSON.builder().build();
		bundleProcessorJson.put(SESSION_KEY, this.getSessionKey());
		bundleProcessorJson.put(PROCESSOR_KEY, this.getProcessorKey());
		// Status is never null here, since initFromJSON maps a missing or unknown status string
		// to NOT_STARTED.
		bundleProcessorJson.put(STATUS, this.getStatus().getValue());
		bundleProcessorJson.put(TRANSACTION_COUNT, this.getTransactionCount());
		bundleProcessorJson.put(SESSION_COUNT, this.getSessionCount());
		return bundleProcessorJson;
	}
	
	public void initFromJSON(LisaJSON json) {
        sessionKey = json.optString(SESSION_KEY);
        processorKey = json.optString(PROCESSOR_KEY);
        // Reads back the display text written by getJSONConfig; the errors list is left as it was,
        // since the JSON carries none.
        status = ProcessorStatus.getProcessorStatus(json.optString(STATUS));
        if (status == null) {
            status = ProcessorStatus.NOT_STARTED;
        }
        transactionCount = json.optInt(TRANSACTION_COUNT);
        sessionCount = json.optInt(SESSION_COUNT);
    }
}
