package com.obvelor.lisa.ext.amoebacode.ftp;

/** A reply of the FTP server: its code and its text. */
public class FTPServerResponse {
	private final int responseCode;
	private final String fullResponse;

	public FTPServerResponse(int responseCode, String fullResponse) {
		this.responseCode = responseCode;
		this.fullResponse = fullResponse == null ? "" : fullResponse.trim();
	}

	public int getResponseCode() {
		return responseCode;
	}

	/** The reply without its leading code. */
	public String getResponseMessage() {
		String s = fullResponse;
		if (s.length() >= 4 && s.startsWith(String.valueOf(responseCode)))
			s = s.substring(4);
		return s.trim();
	}

	public String getFullResponse() {
		return fullResponse;
	}

	/** 450, 550 and 553: the requested action was not taken. */
	public boolean isActionNotTaken() {
		return responseCode == 450 || responseCode == 550 || responseCode == 553;
	}

	/** The directory to make is there already (521, or 550 saying so). */
	public boolean isDirectoryExistsError() {
		return responseCode == 521 || (responseCode == 550 && getResponseMessage().toLowerCase().indexOf("exists") >= 0);
	}

	public boolean isPositiveCompletion() {
		return responseCode >= 200 && responseCode < 300;
	}

	public String toString() {
		return fullResponse;
	}
}
