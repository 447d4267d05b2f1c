/*
 * Mutable holder of the SSL settings read by Proxy's deprecated constructor: both direction flags,
 * the keystore file and the keystore password. Defaults are false and empty strings. Since an
 * empty file name is not null, Proxy takes its SSL branch as soon as either flag is set.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy;

/**
 * @deprecated Pass the SSL settings to the {@code Proxy} constructor directly.
 *
 */
@Deprecated
public class SSLConfig {
	private boolean useSSLToClient = false;
	private boolean useSSLToServer = false;
	private String keyStoreFile = "";
	private String keyStorePassword = "";
	/**
	 * The unparsed file name and char-array password are stored separately; Proxy reads only the
	 * parsed strings.
	 */
	private String keyStoreFileUnparsed = "";
	private char[] keyStorePasswordUnparsed = "".toCharArray();

	public boolean isUseSSLToClient() {
		return useSSLToClient;
	}

	public void setUseSSLToClient(boolean useSSLToClient) {
		this.useSSLToClient = useSSLToClient;
	}

	public boolean isUseSSLToServer() {
		return useSSLToServer;
	}

	public void setUseSSLToServer(boolean useSSLToServer) {
		this.useSSLToServer = useSSLToServer;
	}

	public String getKeyStoreFile() {
		return keyStoreFile;
	}

	public void setKeyStoreFile(String keyStoreFile) {
		this.keyStoreFile = keyStoreFile;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getKeyStoreFileUnparsed() {
		return keyStoreFileUnparsed;
	}

	public void setKeyStoreFileUnparsed(String keyStoreFileUnparsed) {
		this.keyStoreFileUnparsed = keyStoreFileUnparsed;
	}

	public char[] getKeyStorePasswordUnparsed() {
		return keyStorePasswordUnparsed;
	}

	/**
	 * The array is stored as given, so later changes the caller makes to it show through.
	 */
	public void setKeyStorePasswordUnparsed(char[] keyStorePasswordUnparsed) {
		this.keyStorePasswordUnparsed = keyStorePasswordUnparsed;
	}

}
