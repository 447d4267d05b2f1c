/*
 * Connects to a remote test registry for the APPC agent. getTestRegistry builds a registry service
 * name from a url and the default APP_REGISTRY port, pings the server with a configured timeout,
 * and returns the client only if the ping succeeds. The nested service-name type fixes the
 * protocol to tcp and chooses the host name to use from a system property.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestRegistryProvider {

	@NonNls
	public static final String			copyrightNotice	= "Copyright 2013 Example Corp.  All rights reserved";
	
	private static Logger log = LoggerFactory.getLogger(TestRegistryProvider.class);

	/**
	 * Passed to NetConstants.getDefaultPort to look up the registry's default port.
	 */
	public static final int APP_REGISTRY = 3;

	private static class CPICServiceName extends ServiceName {
		public CPICServiceName(String fullName) {
	        super(fullName);
	    }
	    public CPICServiceName(String url, int defaultPort) {
	        super(url, defaultPort);
	    }

	    public String getDefaultProto() {
	        return "tcp";
	    }

	    /**
	     * Get the port to use when booting our service.
	     */
	    public int getOurPort() {
	        return getPort();
	    }

	    /**
	     * Figure out the hostname to use for our services. 
	     */
	    public String getOurHostName() {
	        // An unset or empty lisa.net.bindToAddress property, or the wildcard bind address,
	        // falls back to the host taken from the service name; any other value is used as
	        // given.
	        String extIP = System.getProperty("lisa.net.bindToAddress", "");
	        if (StrUtil.isEmpty(extIP) || extIP.equals("0.0.0.0")) {
	            return getHost();
	        } else {
	            return extIP;
	        }
	    }
	}
	
	public static TestRegistry getTestRegistry(final String url) throws IOException {
		
	    TestRegistry		testRegistry	= null;
		
		// A null url is rejected before any network work starts.
		if (url == null) {
			throw new IllegalArgumentException("url parameter is null");
		}
	    ServiceName sn = new CPICServiceName(url, NetConstants.getDefaultPort(APP_REGISTRY));
	    RegistryClient registryClient = new RegistryClient(sn);

	    //configure timeout for a ping to the Registry
	    int timeout = AppcAgentProperties.getRegistryPingTimeoutSeconds();

	    log.info("Pinging Registry {} pinging with timeout {} seconds", url, timeout);

	    // Blocks for up to the configured number of seconds; a false result becomes a
	    // RemoteException carrying a localized message that includes the url.
	    boolean worked = registryClient.pingServerWithTimeout(timeout);

	    if (!worked) {
	        log.error("Problem in connecting to registry {}", url);
	        throw new RemoteException(ModuleCore.resources.get("autogen.test.Environment.str.52", new String[] { url }));
	    }

	    // The RegistryClient itself serves as the TestRegistry.
	    testRegistry = registryClient;
	    return testRegistry;
	}

	
	
}
