/*
 * Resolves the APPC agent's settings by checking a system environment variable first, then a key
 * in lisa-sna-appc.properties, then a default held here. The properties are loaded once, by the
 * static initializer. The file is taken from the directory named by APPC_AGENT_HOME when it exists
 * there; otherwise it is looked up through the system class loader. Load failures are only logged,
 * and the getters then fall back to their defaults. Getters parse numeric settings on each call:
 * the queue getters replace bad values with defaults, while the others let parse errors propagate.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In order of preference look for values in differnt places.
 * 
 * 1. System Env Variables
 * 2. lisa-sna-appc properties file.
 * 3. Defauls in this file.
 * 
 */
public class AppcAgentProperties {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
    
    private static Logger log = LoggerFactory.getLogger(AppcAgentProperties.class);
    
    public static final String DEF_APPC_AGENT_NAME = "APPC-Agent";
    public static final String APPC_AGENT_HOME_ENV_PROP = "APPC_AGENT_HOME";
    /**
     * Also the lower bound for the message-queue wait timeout: getMessageQueueTimeout replaces any
     * value below 500 with its default.
     */
    public static final long LOOKUP_REMOTE_SERVER_WAIT_TIME_MILLIS = 500;
    public static final long TOTAL_LOOKUP_TIME_MILLIS = 2000;
    /**
     * These state labels carry a leading and a trailing space, so any comparison against them must
     * keep the padding.
     */
    public static final String STATE_RECORDING = " Recording ";
    public static final String STATE_PLAYBACK = " Playback ";
    public static final String STATE_PASSTHROUGH = " Passthrough ";
    
    
    /**
     * Each setting below is a group of an environment variable name, a property key and usually a
     * default. REGISTRY has no default, so getRegistryValue can return null.
     */
    public static final String LIVE_DESTINATION_ENV_PROP = "LIVE_DESTINATION";
    public static final String LIVE_DESTINATION_PROP = "lisa.sna.appc.agent.live.destination";
    public static final String DEFAULT_LIVE_DESTINATION_VALUE = "CPICTEST";
    
    public static final String REGISTRY_ENV_PROP = "VSE_REGISTRY";
    public static final String REGISTRY_PROP =  "lisa.sna.appc.agent.vse.registry";
    
    public static final String LAB_ENV_PROP = "VSE_LAB";
    public static final String LAB_PROP = "lisa.sna.appc.agent.vse.lab.name";
    public static final String DEFAULT_LAB_NAME = "Default";
    
    public static final String PLAYBACK_WAIT_TIME_ENV_PROP = "PLAYBACK_WAITTIME";
    public static final String PLAYBACK_WAIT_TIME_PROP = "lisa.sna.appc.agent.vse.playback.waittime.millis";
    /**
     * Defaults are kept as strings because they are handed to Properties.getProperty as the
     * fallback and parsed afterwards, just like file or environment values.
     */
    public static final String DEFAULT_PLAYBACK_WAIT_TIME_MILLIS = "5000";
    
    public static final String VSE_SERVICE_NAME_PROP = "lisa.sna.appc.vse.service.name";
    
    public static final String VSE_SERVICE_NAME_SUFFIX = "_VSE_SERVICE";
    
    public static final String AGENT_SERVICE_PORT_ENV_PROP = "APPC_AGENT_PORT";
    public static final String AGENT_SERVICE_PORT_PROP = "lisa.sna.appc.agent.port";
    public static final String DEFAULT_AGENT_SERVICE_PORT = "9000";
    
    public static final String AGENT_SERVICE_NAME_PROP = "lisa.sna.appc.agent.service.name";
    /**
     * Appended to the live destination by getAgentServiceValue, giving "CPICTEST_AGENT" when
     * nothing overrides the destination.
     */
    public static final String APPC_AGENT_SUFFIX = "_AGENT";
    
    public static final String LISA_SNA_APPC_PROPS_FILE = "lisa-sna-appc.properties";
    public static final String APPC_AGENT_LOG_PROPS_FILE = "appc-agent-logging.properties";
    
    public static final String REGISTRY_PING_TIMEOUT_ENV_PROP = "REGISTRY_PING_TIMEOUT_SECONDS";
    public static final String REGISTRY_PING_TIMEOUT_PROP = "lisa.sna.appc.agent.registry.ping.timeout.seconds";
    public static final String DEFAULT_REGISTRY_PING_TIMEOUT_SECONDS = "5";
    
    public static final String MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_ENV_PROP = "QUEUE_WAIT_TIMEOUT";
    public static final String MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_PROP = "lisa.sna.appc.agent.queue.wait.timeout.millis";
    /**
     * 180000 milliseconds is three minutes.
     */
    public static final String MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_DEFAULT = "180000";
    
    public static final String MESSAGE_QUEUE_CAPACITY_ENV_PROP = "APPC_MESSAGE_QUEUE_CAPACITY";
    public static final String MESSAGE_QUEUE_CAPACITY_PROP = "lisa.sna.appc.agent.message.queue.capacity";
    public static final String MESSAGE_QUEUE_CAPACITY_DEFAULT = "100"; //at most 100 stored messages
    
    /**
     * Filled only by initAppcProperties during class initialisation and read by every getter. It
     * stays empty when no file is found or loading fails.
     */
    private static Properties lisaSnaAppcProps;
    
    static {
        // Runs before any static getter can be called, so the getters never see a null property
        // set.
        initAppcProperties();
    }
    
    private static void initAppcProperties() {
        lisaSnaAppcProps = new Properties();
        String agentHome = System.getenv( APPC_AGENT_HOME_ENV_PROP );
        if ( agentHome != null ) {
            final Path propsFilePath = Paths.get( agentHome, LISA_SNA_APPC_PROPS_FILE );
            final File propsFile = propsFilePath.toFile();

            // When the file exists but fails to load, the error is logged and the classpath is not
            // tried. The classpath fallback is used only when the file is absent.
            if(propsFile.exists()){
	            try ( FileInputStream fis = new FileInputStream( propsFile ) ) {
	                lisaSnaAppcProps.load( fis );
	            } catch ( IOException e ) {
	                log.error( "Error loading property file " + propsFilePath );
	            }
            }
            else{
            	log.warn( "Property file not found. Will try to load from classpath "+LISA_SNA_APPC_PROPS_FILE );
            	loadPropertiesFromClasspath();
            }
        } else{
        	log.info( "Environment Variable for agent home "+APPC_AGENT_HOME_ENV_PROP+" not found will try to load the property file "+LISA_SNA_APPC_PROPS_FILE+" from classpath." );
        	loadPropertiesFromClasspath();
        }
    }

	/**
	 * Looks the file up through the system class loader. If it is missing, a warning is logged and
	 * the properties stay empty. The opened stream is closed after loading.
	 */
	private static void loadPropertiesFromClasspath() {
		final URL propsUrl = ClassLoader.getSystemResource( LISA_SNA_APPC_PROPS_FILE );
		// One catch covers both opening the resource stream and parsing it, and logs the exception
		// with its stack trace.
		try {
			if ( propsUrl != null ) {
			    try ( InputStream is = propsUrl.openStream() ) {
			        lisaSnaAppcProps.load( is );
			    }
			} else{
				log.warn( "The property file "+LISA_SNA_APPC_PROPS_FILE+" not found in classpath. Will use env variables where possible.");
			}
		} catch ( IOException e ) {
		    log.error( "Error loading "+LISA_SNA_APPC_PROPS_FILE, e );
		}
	}
    
    /**
     * Only builds the path and does not check that the file exists. Without APPC_AGENT_HOME it
     * returns null, so callers must handle that.
     */
    public static Path getAgentLogPropertyFilePath(){
	    String agentHome = System.getenv( APPC_AGENT_HOME_ENV_PROP );
	    if ( agentHome != null ) {
	        final Path propsFilePath = Paths.get( agentHome, APPC_AGENT_LOG_PROPS_FILE );
	        return propsFilePath;
	    }
    	return null;
    }
    
    /**
     * Any value of the environment variable, even an empty one, wins over the file. With neither
     * set, the result is "CPICTEST".
     */
    public static String getLiveDestination() {
        String liveDestination = System.getenv( LIVE_DESTINATION_ENV_PROP );
        return liveDestination != null ? liveDestination : lisaSnaAppcProps.getProperty( LIVE_DESTINATION_PROP, DEFAULT_LIVE_DESTINATION_VALUE );
    }
    
    /**
     * Parses with Long.valueOf, so a non-numeric value from any source throws
     * NumberFormatException instead of falling back to 5000.
     */
    public static long getPlaybackWaitTimeMillis() {
    	String playbackWaitTime = System.getenv( PLAYBACK_WAIT_TIME_ENV_PROP );
        playbackWaitTime = playbackWaitTime != null ? playbackWaitTime : lisaSnaAppcProps.getProperty( PLAYBACK_WAIT_TIME_PROP, DEFAULT_PLAYBACK_WAIT_TIME_MILLIS );
        return Long.valueOf( playbackWaitTime );
    }

    /**
     * Also parsed without a fallback: a malformed value throws NumberFormatException. The default
     * is 5 seconds.
     */
    public static int getRegistryPingTimeoutSeconds() {
    	String registryPingTimeout = System.getenv( REGISTRY_PING_TIMEOUT_ENV_PROP );
    	registryPingTimeout = registryPingTimeout != null ? registryPingTimeout : lisaSnaAppcProps.getProperty( REGISTRY_PING_TIMEOUT_PROP, DEFAULT_REGISTRY_PING_TIMEOUT_SECONDS );
        return Integer.valueOf( registryPingTimeout );
    }

    /**
     * Parses through getSafeInt, so "abc" becomes 100. A parsed zero is also replaced by the
     * default, so "0" gives 100, while "250" gives 250.
     */
    public static int getMessageQueueCapacity() {
    	String queueCapacity = System.getenv( MESSAGE_QUEUE_CAPACITY_ENV_PROP );
    	queueCapacity = queueCapacity != null ? queueCapacity : lisaSnaAppcProps.getProperty( MESSAGE_QUEUE_CAPACITY_PROP, MESSAGE_QUEUE_CAPACITY_DEFAULT );
    	int capacity = getSafeInt( queueCapacity, MESSAGE_QUEUE_CAPACITY_DEFAULT );
    	if(capacity==0){
    		return getSafeInt( MESSAGE_QUEUE_CAPACITY_DEFAULT, MESSAGE_QUEUE_CAPACITY_DEFAULT );
    	}
    	return capacity;
    }

	/**
	 * Unparsable values and any value below 500 fall back to 180000. For example, "200" and "x"
	 * both give 180000, while "600" gives 600.
	 */
	public static int getMessageQueueTimeout() {
		String queueWaitTimeout = System.getenv( MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_ENV_PROP );
		queueWaitTimeout = queueWaitTimeout != null ? queueWaitTimeout : lisaSnaAppcProps.getProperty( MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_PROP, MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_DEFAULT );
		int timeout = getSafeInt( queueWaitTimeout, MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_DEFAULT );
		if(timeout < AppcAgentProperties.LOOKUP_REMOTE_SERVER_WAIT_TIME_MILLIS){
			return getSafeInt( MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_DEFAULT, MESSAGE_QUEUE_WAIT_TIMEOUT_MILLIS_DEFAULT );
		}
		return timeout;
	}
    
    /**
     * Returns "Default" when neither the environment variable nor the property is set.
     */
    public static String getLabName() {
        String labName = System.getenv( LAB_ENV_PROP );
        return labName != null ? labName : lisaSnaAppcProps.getProperty( LAB_PROP, DEFAULT_LAB_NAME );
    }

    /**
     * Has no built-in default: when neither VSE_REGISTRY nor the property is present, null is
     * returned. Only a value taken from the environment is logged.
     */
    public static String getRegistryValue() {
    	String systemRegistry = System.getenv( REGISTRY_ENV_PROP );
        if(systemRegistry != null){
        	log.debug("Got system environment value : "+systemRegistry);
        }
        return systemRegistry != null ? 
        		systemRegistry : lisaSnaAppcProps.getProperty( REGISTRY_PROP );
    }
    
    /**
     * Defaults to 9000. A non-numeric value throws NumberFormatException from Integer.valueOf.
     */
    public static int getAgentPortValue() {
    	String agentPort = System.getenv( AGENT_SERVICE_PORT_ENV_PROP );
    	agentPort = agentPort != null ? agentPort : lisaSnaAppcProps.getProperty( AGENT_SERVICE_PORT_PROP, DEFAULT_AGENT_SERVICE_PORT );
    	return Integer.valueOf( agentPort );
    }
    
    
    /**
     * Builds on getLiveDestination, so it follows the same environment, file and default order: a
     * destination "CICS1" gives "CICS1_AGENT".
     */
    public static String getAgentServiceValue() {
    	return new StringBuffer(getLiveDestination()).append(APPC_AGENT_SUFFIX).toString();
    }
    
    /**
     * Falls back to parsing defInt. Callers pass numeric constants here, so that second parse
     * succeeds for them.
     */
    private static int getSafeInt( String sInt, String defInt ) {
        try {
            return Integer.valueOf( sInt );
        } catch ( NumberFormatException e ) {
            return Integer.valueOf( defInt );
        }
    }
}
