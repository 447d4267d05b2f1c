/*
 * Checks an HTTP transport configuration before a recording session or deployment uses it. Each
 * rule failure throws an IllegalArgumentException whose message is looked up by key in
 * ModuleVSE.resources, so only the first failed rule is reported.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.StrUtil;

public class HttpTransportProtocolUiHelper {
	
	/**
	 * Rules are checked in order: required ports and gateway target, listen port range, target
	 * port upper bound, listen port already bound, then server-facing and client-facing keystore
	 * file and password.
	 */
	public static void validate(RecordingSession recordingSession, HttpTransportProtocolConfiguration protocolInfo, TestExec testExec) {
		// With a gateway, an empty target host or a target port below 1, such as the -1 from an
		// empty value, gives the same missing-info message as a missing listen port.
		if(protocolInfo.getListenPortParsed(testExec) < 1) {
			throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpTransportProtocolUiHelper.Error.cnxn.missing.info"));
		} else if(protocolInfo.isUseGatewayParsed(testExec)
				&& ("".equals(protocolInfo.getTargetHostParsed(testExec)) || protocolInfo.getTargetPortParsed(testExec) < 1)) {
			throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpTransportProtocolUiHelper.Error.cnxn.missing.info"));
		}		
		if(protocolInfo.getListenPortParsed(testExec) > 65535 || protocolInfo.getListenPortParsed(testExec) < 1) {
			throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpTransportProtocolUiHelper.Error.Bad.Port"));			
		}
		// The target port's upper bound is checked when a recording session is given or a gateway is used.
		if((recordingSession != null || protocolInfo.isUseGatewayParsed(testExec)) && protocolInfo.getTargetPortParsed(testExec) > 65535) {
			throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpTransportProtocolUiHelper.Error.Bad.Port"));	
		}		
		// the listen port only has to be free when no session exists or the session will really record
		if((recordingSession == null || recordingSession.willActuallyRecord()) && 
				HttpProtocolHandler.portInUse(protocolInfo.getListenPortParsed(testExec))) {
			throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpProtocolHandler.Error.Port.In.Use", protocolInfo.getListenPortParsed(testExec)));	
		}		
		// The server-facing keystore is needed only when SSL to the server is initiated, and the
		// file is checked before the password.
		if(protocolInfo.isInitiateSSLToServerParsed(testExec)) {
			String keystorePath = protocolInfo.getServerFacingKeyStoreFileParsed(testExec);
			if(StrUtil.isEmpty(keystorePath)) {
				throw new IllegalArgumentException(ModuleVSE.resources.get(
						"HttpTransportProtocolUiHelper.Error.SSL.Client.Keystore.Path"));				
			}		
			String keystorePassword = protocolInfo.getServerFacingKeyStorePasswordParsed(testExec);
			if(StrUtil.isEmpty(keystorePassword)) {
				throw new IllegalArgumentException(ModuleVSE.resources.get(
				"HttpTransportProtocolUiHelper.Error.SSL.Client.Keystore.Password"));				
			}		
		}		
		// The client-facing keystore is needed only when clients are expected to use SSL, with the
		// same file-then-password order.
		if(protocolInfo.isExpectSSLFromClientsParsed(testExec)) {
			String keystorePath = protocolInfo.getClientFacingKeyStoreFileParsed(testExec);
			if(StrUtil.isEmpty(keystorePath)) {
				throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpTransportProtocolUiHelper.Error.SSL.Server.Keystore.Path"));				
			}		
			String keystorePassword = protocolInfo.getClientFacingKeyStorePasswordParsed(testExec);
			if(StrUtil.isEmpty(keystorePassword)) {
				throw new IllegalArgumentException(ModuleVSE.resources.get(
					"HttpTransportProtocolUiHelper.Error.SSL.Server.Keystore.Password"));				
			}		
		}
	}
}
