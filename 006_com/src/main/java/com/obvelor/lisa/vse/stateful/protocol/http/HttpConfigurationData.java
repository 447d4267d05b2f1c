/*
 * Turns an UnresolvedHttpConfigurationData into settled values for the HTTP protocol handler. Each
 * string setting is run through a TestExec's parseInState and then converted to a string, int or
 * boolean. After construction the values are only read through the getters.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

/**
 * Holds configuration flags / data fields for the HTTP Protocol Handler
 * 
 */
public class HttpConfigurationData {

	/**
	 * These fields are assigned only in the constructor and have no setters, so each instance
	 * keeps the values it was built with.
	 */
	private String keystoreFile;
	private String keystorePassword;
	private int listenPort;
	private String targetHost;
	private int targetPort;
	private boolean useGateway;
	private boolean useSSLToClient;
	private boolean useSSLToServer;

	public HttpConfigurationData(TestExec context,
			UnresolvedHttpConfigurationData unresolvedData) {
		// A null context is replaced by a simple TestExec so that every string setting still
		// passes through parseInState.
		if (context == null) {
			context = TestExec.makeSimpleTestExec();
		}
		keystoreFile = StrUtil.safeString(context.parseInState(unresolvedData
				.getKeystoreFile()));
		keystorePassword = StrUtil.safeString(context
				.parseInState(unresolvedData.getKeystorePassword()));
		// The value -1 is passed as the fallback to safeIntValue, and targetPort below uses the
		// same fallback.
		listenPort = StrUtil.safeIntValue(
				context.parseInState(unresolvedData.getListenPort()), -1);
		targetHost = StrUtil.safeString(context.parseInState(unresolvedData
				.getTargetHost()));
		targetPort = StrUtil.safeIntValue(
				context.parseInState(unresolvedData.getTargetPort()), -1);
		// False is passed as the fallback when converting the gateway setting.
		useGateway = StrUtil.safeBooleanValue(context.parseInState(unresolvedData
				.getUseGateway()),  Boolean.FALSE.booleanValue());
		// The SSL flags are already booleans, so they are copied directly and skip parseInState.
		useSSLToClient = unresolvedData.isUseSSLToClient();
		useSSLToServer = unresolvedData.isUseSSLToServer();
	}

	public String getKeystoreFile() {
		return keystoreFile;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public int getListenPort() {
		return listenPort;
	}

	public String getTargetHost() {
		return targetHost;
	}

	public int getTargetPort() {
		return targetPort;
	}

	public boolean isUseGateway() {
		return useGateway;
	}

	public boolean isUseSSLToClient() {
		return useSSLToClient;
	}

	public boolean isUseSSLToServer() {
		return useSSLToServer;
	}
}
