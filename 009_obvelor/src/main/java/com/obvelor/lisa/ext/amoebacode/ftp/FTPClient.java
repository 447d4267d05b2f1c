package com.obvelor.lisa.ext.amoebacode.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * FTP client of the FTP step, over Apache commons-net. A reply that is not a positive completion
 * throws an IllegalFTPResponseException carrying the server's response.
 */
public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

	private FTPServerResponse lastResponse() {
		return new FTPServerResponse(ftp.getReplyCode(), ftp.getReplyString());
	}

	private void check(boolean ok) throws IllegalFTPResponseException {
		FTPServerResponse r = lastResponse();
		if (!ok || !r.isPositiveCompletion())
			throw new IllegalFTPResponseException(r);
	}

	public void openConnection(String host, int port) throws IOException {
		ftp.connect(host, port);
		check(true);
	}

	public void login(String username, String password) throws IOException {
		check(ftp.login(username, password));
		ftp.enterLocalPassiveMode();
	}

	public void closeConnection() throws IOException {
		if (!ftp.isConnected())
			return;
		try {
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	public void changeDirectory(String path) throws IOException {
		check(ftp.changeWorkingDirectory(path));
	}

	public String getCurrentDirectory() throws IOException {
		String dir = ftp.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	/** The names in the current directory. */
	public String[] getNameArray() throws IOException {
		String[] names = ftp.listNames();
		if (names == null)
			throw new IllegalFTPResponseException(lastResponse());
		return names;
	}

	public void downloadFile(String serverPath, String localPath) throws IOException {
		OutputStream out = new FileOutputStream(localPath);
		try {
			check(ftp.retrieveFile(serverPath, out));
		} finally {
			out.close();
		}
	}

	public void uploadFile(String serverPath, String localPath) throws IOException {
		InputStream in = new FileInputStream(localPath);
		try {
			check(ftp.storeFile(serverPath, in));
		} finally {
			in.close();
		}
	}

	public void deleteFile(String name) throws IOException {
		check(ftp.deleteFile(name));
	}

	public void executeSiteCommand(String arguments) throws IOException {
		check(ftp.sendSiteCommand(arguments));
	}

	public FTPServerResponse getLastResponse() {
		return lastResponse();
	}
}
