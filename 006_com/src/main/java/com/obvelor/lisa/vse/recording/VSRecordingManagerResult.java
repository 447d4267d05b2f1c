package com.obvelor.lisa.vse.recording;

import com.obvelor.lisa.vse.VSRecordingImportResult;

/**
 * What a recording manager run ended with: a message, the exception that stopped it (if any) and
 * the import result of the transactions it processed (if any).
 */
public class VSRecordingManagerResult {

	private String message;
	private Throwable exception;
	private VSRecordingImportResult importResult;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public VSRecordingImportResult getImportResult() {
		return importResult;
	}

	public void setImportResult(VSRecordingImportResult importResult) {
		this.importResult = importResult;
	}
}
