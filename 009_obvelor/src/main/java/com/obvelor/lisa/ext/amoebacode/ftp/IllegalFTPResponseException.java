/*
 * Checked IOException that carries an FTP server response: the full response text becomes the
 * exception message, and the code, message and error-kind checks are answered by the stored
 * response.
 */
package com.obvelor.lisa.ext.amoebacode.ftp;

import java.io.IOException;

public class IllegalFTPResponseException extends IOException {

	private static final long serialVersionUID = 4543775432929885969L;
	private FTPServerResponse _response;
	

	/**
	 * Protected, so only this package or subclasses can raise it.
	 */
	protected IllegalFTPResponseException(FTPServerResponse response) {
		super(response.getFullResponse());
		this._response = response;
	}
	 
	public int getResponseCode() {
		return this._response.getResponseCode();
	}
	
	public String getResponseMessage() {
		return this._response.getResponseMessage();
	}

	public boolean isDirectoryExistsError() {
		return this._response.isDirectoryExistsError();
	}

	public boolean isActionNotTaken() {
		return this._response.isActionNotTaken();
	}

}
