/*
 * Keeps two name-to-Properties maps, one for RFC destinations and one for servers, and answers the
 * JCo runtime's lookups from them. The static initializer registers the single instance with
 * Environment. Callers fill the maps from properties files in one of two ways. The plain add
 * methods overwrite without checking. The addOrUpdate methods compare the old and new contents and
 * notify the registered JCo listener only when an existing entry changed. Destinations loaded
 * through addOrUpdate have their pool capacity forced to WRITE_POOL_CAPACITY. The maps are
 * concurrent and the listeners sit in atomic references, so lookups, updates and listener changes
 * may come from different threads.
 */
package com.ca.sv.protocol.jcoidoc;

import com.obvelor.util.StrUtil;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.ext.ServerDataEventListener;
import com.sap.conn.jco.ext.ServerDataProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads RFC destinations and server connection data via properties files.
 * Static singleton is used to ensure that only a single instance exists.
 */
public class LisaDestinationAndServerDataProvider implements DestinationDataProvider, ServerDataProvider {
    private static final Logger log = LoggerFactory.getLogger(LisaDestinationAndServerDataProvider.class);
    /**
     * Read once when the class loads, with 10 as the default handed to StrUtil.safeIntValue.
     */
    public static final int WRITE_POOL_CAPACITY = StrUtil.safeIntValue(System.getProperty("lisa.vse.sap.write.pool.size"), 10);

    /**
     * ConcurrentHashMap.put throws NullPointerException for a null value. That is what the plain
     * add methods do when loadPropertiesFromFile returns null for a file that cannot be read.
     */
    private Map<String, Properties> destinationProperties = new ConcurrentHashMap<>();
    private Map<String, Properties> serverProperties = new ConcurrentHashMap<>();
    private AtomicReference<DestinationDataEventListener> destinationListener = new AtomicReference<>();
    private AtomicReference<ServerDataEventListener> serverListener = new AtomicReference<>();

    private LisaDestinationAndServerDataProvider(){}

    private static final LisaDestinationAndServerDataProvider lisaDataProvider = new LisaDestinationAndServerDataProvider();

    static {
        // Running this in the static initializer ties registration to class loading, so the first
        // use of the class, such as getInstance, makes the instance known to JCo. The instance
        // field is declared above this block, so it is already set when the block runs.
        Environment.registerDestinationDataProvider(lisaDataProvider);
        Environment.registerServerDataProvider(lisaDataProvider);
    }

    public static LisaDestinationAndServerDataProvider getInstance() {
        return lisaDataProvider;
    }

    public boolean isDestinationPropertiesRegistered(String destinationName) {
        return destinationProperties.containsKey(destinationName);
    }

    public boolean isServerPropertiesRegistered(String serverName) {
        return serverProperties.containsKey(serverName);
    }

    /**
     * Register an RFC destination
     *
     * @param destinationName RFC destination name, aka destination name
     * @param destinationPropertiesFile RFC destination properties file
     */
    public void addDestinationProperties(String destinationName, String destinationPropertiesFile) {
        destinationProperties.put(destinationName, loadPropertiesFromFile(destinationPropertiesFile));
    }

    /**
     * Register SAP server connection information
     *
     * @param serverName SAP server name
     * @param serverPropertiesFile SAP server properties file
     */
    public void addServerProperties(String serverName, String serverPropertiesFile) {
        serverProperties.put(serverName, loadPropertiesFromFile(serverPropertiesFile));
    }

    /**
     * Loads properties from file
     *
     * @param propertiesFile File to load
     * @return Properties from file
     */
    public static Properties loadPropertiesFromFile(String propertiesFile) {
        // Returns null for a null path and for any IOException, including a missing file, after
        // logging it. The addOrUpdate methods treat that null as no change.
        if (propertiesFile == null) return null;
        Properties destProperties = new Properties();
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            destProperties.load(in);
            // The stream is closed even when load throws.
        } catch (IOException e) {
            log.error("Error loading properties for {}", propertiesFile, e);
            return null;
        }
        return destProperties;
    }

    @Override
    public Properties getDestinationProperties(String destinationName) {
        log.debug("Getting properties for " + destinationName);
        return destinationProperties.get(destinationName);
    }

    @Override
    public Properties getServerProperties(String serverName) {
        log.debug("Getting properties for " + serverName);
        return serverProperties.get(serverName);
    }

    public boolean addOrUpdateDestinationProperties(String destinationName, String destinationPropertiesFile) {
        Properties currentProperties = loadPropertiesFromFile(destinationPropertiesFile);
        return addOrUpdateDestinationProperties(destinationName, currentProperties);
    }

    public boolean addOrUpdateDestinationProperties(String destinationName, Properties currentProperties) {
        // The stored entry is read before anything is written so the two can be compared. Going
        // through the getter also logs a debug line.
        Properties prevProperties = getDestinationProperties(destinationName);
        if (currentProperties != null) {
            // The capacity is written into the new Properties before the comparison. For example,
            // if the stored entry came from this method and already holds the same capacity, a
            // file that lacks the key still counts as unchanged. An entry stored by
            // addDestinationProperties lacks the key, so its size differs and it is replaced.
            currentProperties.setProperty("jco.destination.pool_capacity", String.valueOf(WRITE_POOL_CAPACITY));
        }
        // True only when an existing entry was replaced. A first-time name is stored but gives
        // false, so no event is sent for it.
        if (addOrUpdateProperties(prevProperties, currentProperties, destinationName, destinationProperties)) {
            DestinationDataEventListener listener = destinationListener.get();
            if (listener != null) {
                log.debug("Updated properties for " + destinationName);
                listener.updated(destinationName);
                return true;
            } else {
                // With no listener yet, the map already holds the new properties, but the method
                // reports false.
                log.warn("Cannot create event for updated properties for " + destinationName);
            }
        }
        return false;
    }

    public boolean addOrUpdateServerProperties(String serverName, String serverPropertiesFile) {
        // Same flow as the destination variant, but with no pool capacity override.
        Properties prevProperties = getServerProperties(serverName);
        Properties currentProperties = loadPropertiesFromFile(serverPropertiesFile);
        if (addOrUpdateProperties(prevProperties, currentProperties, serverName, serverProperties)) {
            ServerDataEventListener listener = serverListener.get();
            if (listener != null) {
                log.debug("Updated properties for " + serverName);
                listener.updated(serverName);
                return true;
            } else {
                log.warn("Cannot create event for updated properties for " + serverName);
            }
        }
        return false;
    }

    private boolean addOrUpdateProperties(Properties prevProperties,
                                          Properties currentProperties,
                                          String destOrServerName,
                                          Map<String, Properties> mapToUpdate) {
        // A failed load leaves the map untouched.
        if (currentProperties == null) {
            return false;
        } else if (prevProperties == null ||
                prevProperties.size() != currentProperties.size() ||
                arePropertiesDifferent(prevProperties, currentProperties)) {
            // put returns the replaced entry, so a name seen for the first time yields false.
            // Example: stored {a=1,b=2} and new {a=1,b=3} have equal sizes, the value for b
            // differs, so the new set is stored and true is returned.
            Properties previousEntry = mapToUpdate.put(destOrServerName, currentProperties);
            return previousEntry != null;
        } else {
            return false;
        }
    }

    private static boolean arePropertiesDifferent(Properties prevProperties, Properties loadedProperties) {
        // Walks only the new keys. The caller has already checked that the sizes are equal, so a
        // key present only in the old set means some new key is absent from it. getProperty then
        // gives null for that key, and equals returns false on null.
        for (String key : loadedProperties.stringPropertyNames()) {
            String loadedValue = loadedProperties.getProperty(key);
            String prevValue = prevProperties.getProperty(key);
            if (!loadedValue.equals(prevValue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supportsEvents() {
        // Always true, which advertises that the listener setters below are supported.
        return true;
    }

    /**
     * Allows for listening if the destination data changes
     * 
     * @param destinationListener Event listener for destination data
     */
    @Override
    public void setDestinationDataEventListener(DestinationDataEventListener destinationListener) {
        log.debug("Setting destination data event listener");
        // A later call replaces the earlier listener. After a null, updates are still stored but
        // no events are sent.
        this.destinationListener.set(destinationListener);
    }

    /**
     * Allows for listening if the server data changes
     *
     * @param serverListener Event listener for server data
     */
    @Override
    public void setServerDataEventListener(ServerDataEventListener serverListener) {
        log.debug("Setting server data event listener");
        this.serverListener.set(serverListener);
    }

}
